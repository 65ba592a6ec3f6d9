/*
 * Handles requests that have a vector but no keyword, building only a filtering bool query:
 * permission, category and flat filter conditions, scored by match_all or by keyword clauses. The
 * vector is read only for logging here. The k and candidate counts are exposed through getDefaultK
 * and getDefaultNumCandidates.
 */
package com.weldanex.search.strategy.impl;

import cn.hutool.core.util.StrUtil;

import co.elastic.clients.elasticsearch._types.query_dsl.Query;

import com.weldanex.api.dto.DataScopeDTO;
import com.weldanex.search.dto.SearchReqDTOV2;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class VectorSearchStrategy extends FullTextSearchStrategy {

    @Override
    public String getStrategyName() {
        return "VECTOR";
    }

    @Override
    public boolean supports(SearchReqDTOV2 req) {
        return !req.hasKeyword() && req.hasVector();
    }

    @Override
    public Query buildQuery(SearchReqDTOV2 req, DataScopeDTO dataScope) {
        log.debug("[VectorStrategy] 构建向量检索查询: vectorLength={}, category={}", 
            req.getVector().length, req.getSearchCategory());

        return Query.of(q -> q.bool(b -> {
            buildPermissionFilter(b, dataScope);
            buildCategoryFilter(b, req);
            buildConditionFilters(b, req);

            // With a keyword, the parent's keyword clauses are reused. This also sets
            // minimum_should_match to 1 and may add a kNN clause from the embedding service.
            if (StrUtil.isBlank(req.getKeyword())) {
                b.must(m -> m.matchAll(ma -> ma.boost(0.1f)));
            } else {
                buildFullTextMustClause(b, req);
            }

            return b;
        }));
    }

    @Override
    public int getDefaultK() {
        return 20;
    }

    @Override
    public int getDefaultNumCandidates() {
        return 100;
    }
}
