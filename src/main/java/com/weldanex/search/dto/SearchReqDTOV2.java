/*
 * V2 search request combining a keyword and/or vector, a category, a time range, flat filters,
 * nested condition groups, sorts, highlighting and aggregations. The has and need helpers fold
 * null and empty checks into one boolean each.
 */
package com.weldanex.search.dto;

import cn.hutool.core.util.StrUtil;

import java.util.List;

import lombok.Data;

/**
 * 检索请求 V2
 */
@Data
public class SearchReqDTOV2 {

    private String keyword;

    /** CLINICAL / REPORT / PRESCRIPTION / DISCHARGE */
    private String searchCategory;
    private String startTime;
    private String endTime;
    private float[] vector;
    private List<FilterCondition> filters;
    private List<ConditionGroup> conditionGroups;
    private Integer pageNum;
    private Integer pageSize;
    private List<SortConfig> sorts;
    private SortConfig sortConfig;
    private HighlightConfig highlight;
    private List<String> aggFields;
    private List<AggConfig> aggConfigs;

    /** 是否计算聚合，默认开启 */
    private boolean aggEnabled = true;

    /** 仅返回聚合结果 */
    private boolean aggOnly;

    /**
     * True unless the request sets aggEnabled to false.
     */
    public boolean getAggEnabled() {
        return aggEnabled;
    }

    /**
     * StrUtil.isNotBlank treats whitespace as absent, so a keyword of "  " gives false.
     */
    public boolean hasKeyword() {
        return StrUtil.isNotBlank(keyword);
    }

    /**
     * An empty array counts as no vector.
     */
    public boolean hasVector() {
        return vector != null && vector.length > 0;
    }

    public boolean hasFilters() {
        return filters != null && !filters.isEmpty();
    }

    public boolean hasConditionGroups() {
        return conditionGroups != null && !conditionGroups.isEmpty();
    }

    /**
     * Checks only the sorts list, not the single sortConfig.
     */
    public boolean hasMultiSort() {
        return sorts != null && !sorts.isEmpty();
    }

    public boolean hasAggConfigs() {
        return aggConfigs != null && !aggConfigs.isEmpty();
    }

    /**
     * Needs both parts, e.g. keyword "头痛" plus a non-empty vector.
     */
    public boolean isHybridSearch() {
        return hasKeyword() && hasVector();
    }

    /**
     * True if either aggFields or aggConfigs is non-empty; aggEnabled and aggOnly are not
     * consulted.
     */
    public boolean needAggregations() {
        return (aggFields != null && !aggFields.isEmpty()) || hasAggConfigs();
    }

    /**
     * A keyword alone is enough, e.g. {"keyword":"头痛"} gives true without highlight settings.
     */
    public boolean needHighlight() {
        return highlight != null || hasKeyword();
    }
}
