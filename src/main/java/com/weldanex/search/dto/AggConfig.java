/*
 * Describes one named aggregation of a given type on a field; only the settings suited to that
 * type apply, and subAggs nest further configs recursively.
 */
package com.weldanex.search.dto;

import java.util.List;

import lombok.Data;

/**
 * 高级聚合配置
 */
@Data
public class AggConfig {

    /**
     * The name keys the result in SearchResultVOV2.aggregations, e.g. "ages" appears as
     * aggregations.ages.
     */
    private String name;
    private String field;

    /** nested / terms / range / date_histogram / stats / filter / top_hits */
    private String type;
    /**
     * Date-histogram settings, e.g. interval "1m" with format "yyyy-MM" in the controller test.
     */
    private String format;
    private String interval;
    private Integer size;
    private FilterCondition filter;
    private List<RangeDef> ranges;
    private List<AggConfig> subAggs;

    /**
     * False for both null and empty lists.
     */
    public boolean hasSubAggs() {
        return subAggs != null && !subAggs.isEmpty();
    }

    /**
     * 范围定义
     */
    @Data
    public static class RangeDef {
        private String key;
        /**
         * Either bound may be null for an open range, as in {"key":"young","to":50}.
         */
        private Double from;
        private Double to;
    }
}
