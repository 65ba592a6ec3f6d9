/*
 * One suggestion: display text, its kind and a count score.
 */
package com.weldanex.search.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 搜索建议项
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SuggestionItem {

    private String text;
    private SuggestionType type;

    /** 文档数 */
    private long score;

    public enum SuggestionType {
        SYNONYM,
        QUICK_STAT
    }
}
