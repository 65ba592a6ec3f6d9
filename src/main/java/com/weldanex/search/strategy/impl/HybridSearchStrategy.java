/*
 * Builds the lexical part of a hybrid request: a bool query that restricts documents by
 * permission, category and flat filter conditions, and scores them by keyword when one is present.
 * It also supplies the k, the candidate count and the rank constant that the strategy interface
 * asks for.
 */
package com.weldanex.search.strategy.impl;

import cn.hutool.core.util.StrUtil;

import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.TextQueryType;

import com.weldanex.api.dto.DataScopeDTO;
import com.weldanex.search.dto.SearchReqDTOV2;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class HybridSearchStrategy extends FullTextSearchStrategy {

    @Override
    public String getStrategyName() {
        return "HYBRID_RRF";
    }

    @Override
    public boolean supports(SearchReqDTOV2 req) {
        return req.isHybridSearch();
    }

    @Override
    public Query buildQuery(SearchReqDTOV2 req, DataScopeDTO dataScope) {
        log.debug("[HybridStrategy] 构建混合检索(RRF)查询: keyword={}, vectorLength={}, category={}",
                req.getKeyword(), req.getVector().length, req.getSearchCategory());

        return Query.of(q -> q.bool(b -> {
            buildPermissionFilter(b, dataScope);
            buildCategoryFilter(b, req);
            buildConditionFilters(b, req);

            if (StrUtil.isNotBlank(req.getKeyword())) {
                String keyword = req.getKeyword().trim();

                // Uses a fixed field list, whatever the category, with boost 1 and AUTO fuzziness.
                // Documents without the keyword still pass via the match_all clause and differ
                // only by its 0.01 score.
                b.should(s -> s.multiMatch(mm -> mm
                    .fields(List.of(
                        "chiefComplaint^3",
                        "summaryConclusion^2",
                        "diagnosisName^1.5",
                        "docTitle^1"
                    ))
                    .query(keyword)
                    .type(TextQueryType.BestFields)
                    .fuzziness("AUTO")
                    .boost(1.0f)
                ));
            }

            b.should(s -> s.matchAll(ma -> ma.boost(0.01f)));

            // match_all子句保证过滤后的文档都能命中，关键词子句只贡献score
            b.minimumShouldMatch("1");

            return b;
        }));
    }

    /**
     * Same k and candidate count as the vector strategy; 60 is returned as the RRF constant.
     */
    @Override
    public int getDefaultK() {
        return 20;
    }

    @Override
    public int getDefaultNumCandidates() {
        return 100;
    }

    @Override
    public int getRrfConstant() {
        return 60;
    }
}
