/*
 * One sort instruction: a field plus "asc" or "desc".
 */
package com.weldanex.search.dto;

import lombok.Data;

/**
 * 排序配置
 */
@Data
public class SortConfig {

    private String field;

    /** asc / desc */
    private String order;
}
