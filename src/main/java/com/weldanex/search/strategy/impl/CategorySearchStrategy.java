/*
 * Handles requests that name a search category and are not hybrid, by building the same query
 * FullTextSearchStrategy builds. On that path the category is not a term filter. It changes
 * ranking only through the category-weighted multi_match that the parent adds when a keyword is
 * present.
 */
package com.weldanex.search.strategy.impl;

import cn.hutool.core.util.StrUtil;

import co.elastic.clients.elasticsearch._types.query_dsl.BoolQuery;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;

import com.weldanex.api.dto.DataScopeDTO;
import com.weldanex.search.dto.SearchReqDTOV2;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class CategorySearchStrategy extends FullTextSearchStrategy {

    @Override
    public String getStrategyName() {
        return "CATEGORY";
    }

    @Override
    public boolean supports(SearchReqDTOV2 req) {
        // The hybrid flag excludes the request even when a category is set; keyword and vector are
        // not checked here.
        return StrUtil.isNotBlank(req.getSearchCategory()) && !req.isHybridSearch();
    }

    @Override
    public Query buildQuery(SearchReqDTOV2 req, DataScopeDTO dataScope) {
        log.debug("[CategoryStrategy] 构建分类检索查询: category={}, keyword={}, hasVector={}",
                req.getSearchCategory(), req.getKeyword(), req.hasVector());

        Query baseQuery = super.buildQuery(req, dataScope);

        log.debug("[CategoryStrategy] 分类检索查询构建完成: category={}", req.getSearchCategory());
        return baseQuery;
    }

    @Override
    protected void buildFullTextMustClause(BoolQuery.Builder b, SearchReqDTOV2 req) {
        super.buildFullTextMustClause(b, req);
    }
}
