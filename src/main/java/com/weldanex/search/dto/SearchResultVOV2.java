/*
 * V2 result page adding aggregations, keyed by config name or facet field, each a list of buckets,
 * e.g. aggregations.creatorDeptName in the controller test.
 */
package com.weldanex.search.dto;

import com.weldanex.search.vo.DocSearchResultVO;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 检索结果 V2（含聚合）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SearchResultVOV2 {

    private long total;
    private Integer pageNum;
    private Integer pageSize;
    private List<DocSearchResultVO> records;
    private long costTimeMs;
    private Map<String, List<AggBucket>> aggregations;
}
