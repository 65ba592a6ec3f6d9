/*
 * V1 result page: total hits, the paging echo, the records and elapsed milliseconds.
 */
package com.weldanex.search.dto;

import com.weldanex.search.vo.DocSearchResultVO;

import java.util.List;

import lombok.Data;

/**
 * 检索结果 V1
 */
@Data
public class SearchResultVO {

    private long total;
    private Integer pageNum;
    private Integer pageSize;
    private List<DocSearchResultVO> records;
    private long costTimeMs;
}
