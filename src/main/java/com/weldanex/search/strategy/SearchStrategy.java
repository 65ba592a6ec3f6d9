package com.weldanex.search.strategy;

import co.elastic.clients.elasticsearch._types.query_dsl.Query;

import com.weldanex.api.dto.DataScopeDTO;
import com.weldanex.search.dto.SearchReqDTOV2;

/**
 * ============================================================================
 * 【检索策略接口】SearchStrategy
 * ============================================================================
 * 设计模式：策略模式(Strategy Pattern)
 * 作用：定义差异化的检索查询构建策略，不同策略构造不同的ES查询组合
 *
 *
 */
public interface SearchStrategy {

    /**
     * 策略名称（用于日志和调试）
     */
    String getStrategyName();

    /**
     * 判断是否支持当前检索请求
     *
     * @param req 检索请求
     * @return true 表示支持
     */
    boolean supports(SearchReqDTOV2 req);

    /**
     * 构建ES查询DSL
     *
     * @param req      检索请求
     * @param dataScope 权限上下文
     * @return ES Query（可直接传入 SearchRequest）
     */
    Query buildQuery(SearchReqDTOV2 req, DataScopeDTO dataScope);

    /**
     * 获取默认 top-k（可被子类覆盖）
     */
    default int getDefaultK() {
        // Top-k is the number of nearest neighbours returned by vector recall.
        return 10;
    }

    /**
     * 获取默认 num_candidates（可被子类覆盖）
     */
    default int getDefaultNumCandidates() {
        // num_candidates should be at least k; with the defaults each shard considers 50
        // candidates to pick the top 10.
        return 50;
    }

    /**
     * RRF（Reciprocal Rank Fusion）融合常数，默认 60
     */
    default int getRrfConstant() {
        // In reciprocal rank fusion each list adds 1/(constant + rank), so with 60 a first-ranked
        // hit adds 1/61 and a tenth-ranked hit 1/70, which keeps rank differences from dominating
        // the fused score.
        return 60;
    }

    /**
     * 构建向量召回的独立过滤子查询（用于 KNN filter）。
     *
     * @param req       检索请求
     * @param dataScope 权限上下文
     * @return ES Query（bool must match_all，boost 0.01）
     */
    default Query buildVectorFilterQuery(SearchReqDTOV2 req, DataScopeDTO dataScope) {
        // 默认不做过滤，匹配全部文档
        return Query.of(q -> q.bool(b -> b.must(m -> m.matchAll(ma -> ma.boost(0.01f)))));
    }
}
