/*
 * Highlighting options: the tags placed around matches, fragment count and size, and the fields to
 * highlight.
 */
package com.weldanex.search.dto;

import java.util.List;

import lombok.Data;

/**
 * 高亮配置
 */
@Data
public class HighlightConfig {

    /**
     * Primitive ints, so a request that omits them yields 0.
     */
    private int numberOfFragments;
    private int fragmentSize;
    private String preTag;
    private String postTag;
    private List<String> fields;
}
