/*
 * One aggregation bucket: a key, a count, optional top-hits document data and nested sub-buckets.
 */
package com.weldanex.search.dto;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 聚合桶
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AggBucket {

    /**
     * Bucket key, e.g. a department name or a range key such as young.
     */
    private String key;
    /** 文档数；stats 聚合时为对应统计值（可带小数） */
    @Builder.Default
    private Number count = 0L;

    /** top_hits 命中的文档内容 */
    private Map<String, Object> data;

    /** 子聚合的桶 */
    private List<AggBucket> subList;
}
