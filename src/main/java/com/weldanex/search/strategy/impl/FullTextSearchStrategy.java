/*
 * Turns a search request and the caller's data scope into one Elasticsearch bool query for keyword
 * search. buildQuery passes a single BoolQuery.Builder through the protected steps in a fixed
 * order: permission filter, flat filter conditions, nested condition groups, date range, then the
 * keyword clauses. Later steps therefore add to the should list and the minimum_should_match that
 * earlier ones set. buildSingleFilter converts one FilterCondition into a term, terms, range or
 * match query, and both flat filters and groups use it. buildVectorFilterQuery reuses the same
 * filter steps, adds a category term filter and swaps keyword scoring for a near-constant
 * match_all. Subclasses reuse these steps to build their own queries.
 */
package com.weldanex.search.strategy.impl;

import cn.hutool.core.util.StrUtil;

import co.elastic.clients.elasticsearch._types.FieldValue;
import co.elastic.clients.elasticsearch._types.query_dsl.BoolQuery;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.TextQueryType;
import co.elastic.clients.json.JsonData;

import com.weldanex.api.client.vector.EmbeddingService;
import com.weldanex.api.dto.DataScopeDTO;
import com.weldanex.search.dto.ConditionGroup;
import com.weldanex.search.dto.FilterCondition;
import com.weldanex.search.dto.LogicOperator;
import com.weldanex.search.dto.SearchReqDTOV2;
import com.weldanex.search.strategy.SearchStrategy;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class FullTextSearchStrategy implements SearchStrategy {

    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * Used only when a keyword is present, to add a kNN clause over page vectors; its isEnabled()
     * check comes first.
     */
    @Autowired
    private EmbeddingService embeddingService;

    @Override
    public String getStrategyName() {
        return "FULL_TEXT";
    }

    @Override
    public boolean supports(SearchReqDTOV2 req) {
        // A keyword request that also carries a vector is not handled here.
        return req.hasKeyword() && !req.hasVector();
    }

    @Override
    public Query buildQuery(SearchReqDTOV2 req, DataScopeDTO dataScope) {
        log.debug("[FullTextStrategy] 构建全文检索查询: keyword={}, category={}", 
            req.getKeyword(), req.getSearchCategory());

        // The permission, group and date steps add only filter clauses, which restrict hits
        // without scoring. Scores come from the keyword step and from OR filter conditions placed
        // in should. The category term filter is not part of this chain.
        return Query.of(q -> q.bool(b -> {
            buildPermissionFilter(b, dataScope);
            buildConditionFilters(b, req);
            buildConditionGroups(b, req);
            buildDateRangeFilter(b, req);
            buildFullTextMustClause(b, req);
            return b;
        }));
    }

    protected void buildPermissionFilter(BoolQuery.Builder b, DataScopeDTO dataScope) {
        // Full access returns before any clause is built, so the scope's department list and
        // granted ids are ignored.
        if (dataScope.isHasFullAccess()) {
            log.debug("[FullTextStrategy] 用户拥有全量访问权限，跳过权限过滤");
            return;
        }

        List<Query> permissionQueries = new ArrayList<>();

        // A "*" entry means departments are unrestricted, so no department clause is added. If
        // there are also no granted ids, the list stays empty and the method adds no permission
        // filter at all. A non-null list without "*" adds a terms clause even when it is empty.
        if (dataScope.getVisibleDeptCodes() != null && !dataScope.getVisibleDeptCodes().contains("*")) {
            permissionQueries.add(Query.of(q -> q.terms(t -> t
                .field("creatorDept")
                .terms(tq -> tq.value(
                    dataScope.getVisibleDeptCodes().stream()
                        .map(FieldValue::of)
                        .toList()
                ))
            )));
            log.debug("[FullTextStrategy] 添加科室权限过滤: deptCount={}", dataScope.getVisibleDeptCodes().size());
        }

        // Granted ids are matched against the document _id, so a document outside the visible
        // departments is still returned when its id is listed.
        if (dataScope.getGrantedDocIds() != null && !dataScope.getGrantedDocIds().isEmpty()) {
            permissionQueries.add(Query.of(q -> q.ids(i -> i
                .values(dataScope.getGrantedDocIds())
            )));
            log.debug("[FullTextStrategy] 添加文档ID白名单: docCount={}", dataScope.getGrantedDocIds().size());
        }

        // Department and granted-ID clauses are ORed: a document passes if either matches. A user
        // without full access who has neither sees no document, unless the department list has "*".
        if (!permissionQueries.isEmpty()) {
            b.filter(f -> f.bool(bf -> bf
                .should(permissionQueries)
                .minimumShouldMatch("1")
            ));
        } else if (dataScope.getVisibleDeptCodes() == null) {
            // Reached only when the scope has no department list at all and no granted ids;
            // match_none then hides every document.
            b.filter(f -> f.matchNone(mn -> mn));
        }
    }

    /**
     * The category value goes into a term query, which is not analyzed, so it must equal the
     * stored docCategory value exactly. buildVectorFilterQuery and the subclasses call this;
     * buildQuery here does not.
     */
    protected void buildCategoryFilter(BoolQuery.Builder b, SearchReqDTOV2 req) {
        if (StrUtil.isNotBlank(req.getSearchCategory())) {
            b.filter(f -> f.term(t -> t
                .field("docCategory")
                .value(req.getSearchCategory())
            ));
            log.debug("[FullTextStrategy] 添加分类过滤: category={}", req.getSearchCategory());
        }
    }

    protected void buildConditionFilters(BoolQuery.Builder b, SearchReqDTOV2 req) {
        if (!req.hasFilters()) {
            return;
        }

        // Each condition is converted on its own. A null result is dropped without error: a
        // missing field or value, or an in/not_in value that is not a List.
        for (FilterCondition filter : req.getFilters()) {
            Query filterQuery = buildSingleFilter(filter);
            if (filterQuery != null) {
                // An OR filter becomes a top-level should; minimum_should_match 1 makes at least
                // one should clause required, an OR filter or a keyword clause added later.
                if (LogicOperator.OR == filter.getLogic()) {
                    b.should(filterQuery);
                    b.minimumShouldMatch("1");
                } else {
                    // Conditions whose logic is AND or unset become required filters.
                    b.filter(filterQuery);
                }
            }
        }
        // The logged count is the number of conditions received, including any that were dropped.
        log.debug("[FullTextStrategy] 添加条件过滤器: filterCount={}", req.getFilters().size());
    }

    private Query buildSingleFilter(FilterCondition filter) {
        // Returning null tells both callers to skip this condition.
        if (filter.getField() == null || filter.getValue() == null) {
            return null;
        }
        Query query;
        String field = filter.getField();
        Object value = filter.getValue();
        // A missing operator defaults to equality, and an unknown operator falls through to the
        // same term query in the default branch.
        String operator = filter.getOperator() != null ? filter.getOperator() : "eq";

        switch (operator) {
            case "eq":
                // Values are compared as strings via toString(), so the number 5 becomes the term
                // "5".
                query = Query.of(q -> q.term(t -> t.field(field).value(FieldValue.of(value.toString()))));
                break;
            case "ne":
                // ne wraps the term in must_not inside its own bool, so documents that lack the
                // field also pass.
                query = Query.of(q -> q.bool(b -> b.mustNot(mn ->
                    mn.term(t -> t.field(field).value(FieldValue.of(value.toString())))
                )));
                break;
            case "in":
                // in and not_in need a List value. Any other type, including a single string,
                // causes the condition to be dropped.
                if (value instanceof List) {
                    List<?> list = (List<?>) value;
                    List<String> values = list.stream().map(Object::toString).toList();
                    query = Query.of(q -> q.terms(t -> t
                        .field(field)
                        .terms(tq -> tq.value(values.stream()
                            .map(FieldValue::of).toList()))
                    ));
                } else {
                    query = null;
                }
                break;
            case "not_in":
                if (value instanceof List) {
                    List<?> list = (List<?>) value;
                    List<String> values = list.stream().map(Object::toString).toList();
                    query = Query.of(q -> q.bool(b -> b.mustNot(mn ->
                        mn.terms(t -> t.field(field).terms(tq -> tq.value(values.stream()
                            .map(FieldValue::of).toList())))
                    )));
                } else {
                    query = null;
                }
                break;
            case "gt":
                // Range bounds are also sent as strings, and Elasticsearch parses them according
                // to the field's mapping, so "10" compares numerically on a numeric field.
                query = Query.of(q -> q.range(r -> r.field(field).gt(JsonData.of(value.toString()))));
                break;
            case "gte":
                query = Query.of(q -> q.range(r -> r.field(field).gte(JsonData.of(value.toString()))));
                break;
            case "lt":
                query = Query.of(q -> q.range(r -> r.field(field).lt(JsonData.of(value.toString()))));
                break;
            case "lte":
                query = Query.of(q -> q.range(r -> r.field(field).lte(JsonData.of(value.toString()))));
                break;
            case "like":
                // like is a full-text match with AUTO fuzziness, not a wildcard, so the value is
                // analyzed and close misspellings also hit.
                query = Query.of(q -> q.match(m -> m
                    .field(field)
                    .query(value.toString())
                    .fuzziness("AUTO")
                ));
                break;
            case "range":
                // range takes its bounds from params, not from value, though value must still be
                // non-null to get here. For example, params gte 1 and lt 10 give the range [1,
                // 10). Sub-operators other than the four listed are ignored, and a repeated one
                // overwrites the earlier bound.
                query = Query.of(q -> q.range(r -> {
                    r.field(field);
                    filter.getParams().forEach(subf -> {
                        switch (subf.getOperator()) {
                            case "gt":
                                r.gt(JsonData.of(subf.getValue().toString()));
                                break;
                            case "gte":
                                r.gte(JsonData.of(subf.getValue().toString()));
                                break;
                            case "lt":
                                r.lt(JsonData.of(subf.getValue().toString()));
                                break;
                            case "lte":
                                r.lte(JsonData.of(subf.getValue().toString()));
                                break;
                        }
                    });
                    return r;
                }));
                break;
            default:
                query = Query.of(q -> q.term(t -> t.field(field).value(FieldValue.of(value.toString()))));
        }

        // 字段名含"."时视为嵌套对象字段，按首段路径包装为nested查询
        if (query != null && field.indexOf(".") > 0) {
            // For example, "pages.content" is wrapped in a nested query on path "pages", and
            // "a.b.c" uses path "a". A field starting with "." is left unwrapped because indexOf
            // returns 0. The inner filter keeps the full field name.
            String[] fieldArr = field.split("\\.");
            // This copy is needed because query is reassigned, and the lambda can only capture an
            // effectively final variable.
            Query finalQuery = query;
            query = Query.of(q -> q.nested(nq -> nq
                    .path(fieldArr[0])
                    .query(nqq -> nqq.bool(nqqb -> nqqb.filter(finalQuery)))));
        }

        return query;
    }

    /**
     * Maps camelCase request names to snake_case index names. patientName maps to its keyword
     * subfield, deptCode and creatorDept share one target, and any other name passes through
     * unchanged.
     */
    private String mapFieldName(String field) {
        return switch (field) {
            case "diagnosisCode" -> "diagnosis_code";
            case "visitType" -> "visit_type";
            case "patientId" -> "patient_id";
            case "patientName" -> "patient_name.keyword";
            case "deptCode", "creatorDept" -> "creator_dept";
            case "docType" -> "doc_type";
            case "docCategory" -> "doc_category";
            case "createTime" -> "create_time";
            default -> field;
        };
    }

    protected void buildFullTextMustClause(BoolQuery.Builder b, SearchReqDTOV2 req) {
        // A blank keyword still needs a scoring clause. match_all with a low boost keeps every
        // filtered document and gives them near-equal scores, and minimum_should_match stays as
        // earlier steps left it.
        if (StrUtil.isBlank(req.getKeyword())) {
            b.must(m -> m.matchAll(ma -> ma.boost(0.1f)));
            return;
        }

        String keyword = req.getKeyword().trim();

        // With a category, an extra should clause scores the keyword against fields weighted for
        // that category. It sits beside the general clauses, so it raises rank but does not
        // restrict hits.
        if (StrUtil.isNotBlank(req.getSearchCategory())) {
            b.should(m -> m.multiMatch(mm -> mm
                .fields(getCategoryFields(req.getSearchCategory()))
                .query(keyword)
                .type(TextQueryType.BestFields)
                .fuzziness("AUTO")
            ));
        }

        // Without this, any filter clause already in the bool would make the should clauses
        // optional, and documents without the keyword would match.
        b.minimumShouldMatch("1");

        // The title gets the highest weight: a docTitle hit is scaled by 10 × 5 = 50 against its
        // raw field score. best_fields keeps only the best-scoring field per document.
        b.should(m -> m.multiMatch(mm -> mm
            .fields(List.of(
                "docTitle^10",
                "orgName^9",
                "patientName^8",
                "creatorName^8",
                "creatorDeptName^8",
                "diagnosisName^7"
            ))
            .query(keyword)
            .boost(5.0f)
            .type(TextQueryType.BestFields)
            .fuzziness("AUTO")
        ));

        // Page text lives in nested page objects, so it needs a nested query. The matching pages'
        // scores are combined into the parent's (averaged by default) and then boosted by 5.
        b.should(n -> n.nested(ne -> ne
            .path("pages")
            .boost(5.0f)
            .query(nq -> nq.bool(nqb -> nqb.should(nqbs -> nqbs.match(sm -> sm
                    .field("pages.content")
                    .query(keyword)))))
        ));

        if (embeddingService.isEnabled()) {
            Float[] keywordVector = embeddingService.getVector(keyword);
            // A null vector leaves out the semantic clause; the keyword clauses still apply.
            if (keywordVector != null) {
                // The kNN query takes the 20 nearest pages from 50 candidates per shard. It sits
                // inside a nested query on pages with boost 2, lower than the text clauses.
                Query knnQuery = Query.of(q -> q.knn(k -> k
                    .field("pages.contentVector")
                    .queryVector(Arrays.asList(keywordVector))
                    .k(20L)
                    .numCandidates(50L)
                ));

                b.should(n -> n.nested(ne -> ne
                        .path("pages")
                        .boost(2.0f)
                        .query(knnQuery)
                        .innerHits(ih -> ih
                                .name("content")
                                .size(1)
                                .source(sc -> sc.filter(scf -> scf.includes("pages.content"))))
                ));
            }
        }

        log.debug("[FullTextStrategy] 全文检索关键词: keyword={}", keyword);
    }

    /**
     * Boosts rank field weight per category; for "CLINICAL", chiefComplaint at ^4 outweighs
     * docTitle at ^1 fourfold. Unknown categories use the default list.
     */
    private List<String> getCategoryFields(String category) {
        return switch (category) {
            case "CLINICAL" -> List.of(
                "chiefComplaint^4",
                "summaryConclusion^3",
                "diagnosisName^2",
                "docTitle^1"
            );
            case "REPORT" -> List.of(
                "summaryConclusion^4",
                "chiefComplaint^3",
                "diagnosisName^2",
                "docTitle^1"
            );
            case "PRESCRIPTION" -> List.of(
                "summaryConclusion^3",
                "diagnosisName^3",
                "docTitle^2"
            );
            case "DISCHARGE" -> List.of(
                "summaryConclusion^4",
                "chiefComplaint^3",
                "diagnosisName^2",
                "docTitle^1"
            );
            default -> List.of(
                "chiefComplaint^3",
                "summaryConclusion^2",
                "diagnosisName",
                "docTitle"
            );
        };
    }

    private JsonData toJsonData(String value) {
        return JsonData.of(value);
    }

    protected void buildConditionGroups(BoolQuery.Builder b, SearchReqDTOV2 req) {
        if (!req.hasConditionGroups()) {
            return;
        }

        // Each top-level group is added as a required filter, so groups are ANDed with each other
        // and with the flat conditions, whatever their own logic.
        for (ConditionGroup group : req.getConditionGroups()) {
            Query groupQuery = buildConditionGroupQuery(group);
            if (groupQuery != null) {
                b.filter(groupQuery);
            }
        }
        log.debug("[FullTextStrategy] 添加条件组: groupCount={}", req.getConditionGroups().size());
    }

    private Query buildConditionGroupQuery(ConditionGroup group) {
        // Empty groups yield null, and the callers skip them, so an empty subgroup never becomes a
        // clause.
        if (group.isEmpty()) {
            return null;
        }

        return Query.of(q -> q.bool(b -> {
            if (group.hasFilters()) {
                for (FilterCondition filter : group.getFilters()) {
                    Query filterQuery = buildSingleFilter(filter);
                    if (filterQuery != null) {
                        // Inside a group, logic OR puts children in should and any other value
                        // puts them in must, with the same rule for filters and subgroups. For
                        // example, an OR group with filters A and B and subgroup C matches when
                        // any one of A, B or C matches.
                        if (LogicOperator.OR == group.getLogic()) {
                            b.should(filterQuery);
                        } else {
                            b.must(filterQuery);
                        }
                    }
                }
            }

            if (group.hasGroups()) {
                for (ConditionGroup subGroup : group.getGroups()) {
                    // Recursion has no depth limit and ends at groups without subgroups.
                    Query subQuery = buildConditionGroupQuery(subGroup);
                    if (subQuery != null) {
                        if (LogicOperator.OR == group.getLogic()) {
                            b.should(subQuery);
                        } else {
                            b.must(subQuery);
                        }
                    }
                }
            }

            if (LogicOperator.OR == group.getLogic()) {
                // This makes at least one child required explicitly. AND groups leave it unset
                // because all their children are in must.
                b.minimumShouldMatch("1");
            }

            return b;
        }));
    }

    protected void buildDateRangeFilter(BoolQuery.Builder b, SearchReqDTOV2 req) {
        // Either bound alone is enough; a missing bound leaves that side open.
        if (StrUtil.isBlank(req.getStartTime()) && StrUtil.isBlank(req.getEndTime())) {
            return;
        }

        // Both bounds are inclusive and are sent as the request's strings. A value in neither
        // listed format is rejected by Elasticsearch when the search runs.
        b.filter(f -> f.range(r -> {
            r.field("createTime");
            if (StrUtil.isNotBlank(req.getStartTime())) {
                r.gte(toJsonData(req.getStartTime()));
            }
            if (StrUtil.isNotBlank(req.getEndTime())) {
                r.lte(toJsonData(req.getEndTime()));
            }
            // 支持多种日期格式：完整时间戳、纯日期
            r.format("yyyy-MM-dd HH:mm:ss||yyyy-MM-dd");
            return r;
        }));
        log.debug("[FullTextStrategy] 添加日期范围过滤: startTime={}, endTime={}", req.getStartTime(), req.getEndTime());
    }

    @Override
    public Query buildVectorFilterQuery(SearchReqDTOV2 req, DataScopeDTO dataScope) {
        // Carries the same restrictions as buildQuery plus a category term filter, but no keyword
        // clauses. The must match_all with boost 0.01 gives every remaining document an almost
        // flat score.
        return Query.of(q -> q.bool(b -> {
            buildPermissionFilter(b, dataScope);
            buildCategoryFilter(b, req);
            buildConditionFilters(b, req);
            buildConditionGroups(b, req);
            buildDateRangeFilter(b, req);
            b.must(m -> m.matchAll(ma -> ma.boost(0.01f)));
            return b;
        }));
    }

}
