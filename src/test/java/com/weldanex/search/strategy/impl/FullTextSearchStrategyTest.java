/*
 * Unit-tests how FullTextSearchStrategy turns a search request and a user's data scope into an
 * Elasticsearch query. The strategy is made with new rather than by Spring, and a Mockito mock of
 * its embedding service is set into it by reflection. Each test fills a SearchReqDTOV2, calls
 * buildQuery through build and looks for expected JSON fragments in the result. Together the tests
 * cover filter operators, condition groups, permission and date filters, and the vector clause.
 */
package com.weldanex.search.strategy.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.weldanex.api.client.vector.EmbeddingService;
import com.weldanex.api.dto.DataScopeDTO;
import com.weldanex.search.dto.ConditionGroup;
import com.weldanex.search.dto.FilterCondition;
import com.weldanex.search.dto.LogicOperator;
import com.weldanex.search.dto.SearchReqDTOV2;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class FullTextSearchStrategyTest {

    /**
     * JUnit creates a new test instance for each test method, so every test gets a fresh mock and
     * stubbing in one test cannot leak into another.
     */
    private final EmbeddingService embedding = mock(EmbeddingService.class);
    private final FullTextSearchStrategy strategy = new FullTextSearchStrategy();

    FullTextSearchStrategyTest() {
        // Writes the strategy's private field by name; if that field is renamed, setField throws
        // here and every test in the class fails before it runs.
        ReflectionTestUtils.setField(strategy, "embeddingService", embedding);
    }

    private static FilterCondition cond(String field, String op, Object value) {
        return FilterCondition.builder().field(field).operator(op).value(value).build();
    }

    private static DataScopeDTO scope(boolean full, List<String> depts, List<String> docIds) {
        DataScopeDTO scope = new DataScopeDTO();
        scope.setHasFullAccess(full);
        scope.setVisibleDeptCodes(depts);
        scope.setGrantedDocIds(docIds);
        return scope;
    }

    /**
     * The tests match substrings of this string, so they depend on the exact key order and value
     * format of the serialized query.
     */
    private String build(SearchReqDTOV2 req, DataScopeDTO scope) {
        return strategy.buildQuery(req, scope).toString();
    }

    @Test
    void filterOperatorsMapToQueries() {
        SearchReqDTOV2 req = new SearchReqDTOV2();
        // One condition per operator. ne and not_in become must_not clauses, and in turns every
        // list element into a string term, so 2 becomes "2". like becomes a fuzzy match, while
        // contains stays an exact term. range takes its bounds from params and ignores value, and
        // a dotted field under pages is wrapped in a nested query on that path.
        req.setFilters(List.of(
                cond("visitType", "eq", "门诊"),
                cond("genderCode", "ne", "F"),
                cond("docType", "in", List.of("病历", 2)),
                cond("creatorDept", "not_in", List.of("急诊科")),
                cond("ageAtVisit", "gt", 18), cond("ageAtVisit", "lte", 65),
                cond("chiefComplaint", "like", "头痛"),
                FilterCondition.builder().field("popularityScore").operator("range").value("x")
                        .params(List.of(cond(null, "gte", 1), cond(null, "lt", 9))).build(),
                cond("orgName", "contains", "协和医院"),
                cond("pages.pageIndex", "eq", 1),
                cond("diagnosisCode", "eq", null),
                cond("patientName", "in", "张三")));

        // Full access keeps permission clauses out of the query, so only the filters show.
        String q = build(req, scope(true, null, null));

        assertThat(q).contains(
                "{\"term\":{\"visitType\":{\"value\":\"门诊\"}}}",
                "{\"bool\":{\"must_not\":[{\"term\":{\"genderCode\":{\"value\":\"F\"}}}]}}",
                "{\"terms\":{\"docType\":[\"病历\",\"2\"]}}",
                "{\"bool\":{\"must_not\":[{\"terms\":{\"creatorDept\":[\"急诊科\"]}}]}}",
                "{\"range\":{\"ageAtVisit\":{\"gt\":\"18\"}}}",
                "{\"range\":{\"ageAtVisit\":{\"lte\":\"65\"}}}",
                "{\"match\":{\"chiefComplaint\":{\"fuzziness\":\"AUTO\",\"query\":\"头痛\"}}}",
                "{\"range\":{\"popularityScore\":{\"gte\":\"1\",\"lt\":\"9\"}}}",
                "{\"term\":{\"orgName\":{\"value\":\"协和医院\"}}}",
                "{\"nested\":{\"path\":\"pages\",\"query\":{\"bool\":{\"filter\":"
                        + "[{\"term\":{\"pages.pageIndex\":{\"value\":\"1\"}}}]}}}}");
        // missing value and a non-list "in" value drop the condition
        assertThat(q).doesNotContain("diagnosisCode", "patientName", "should");
    }

    @Test
    void orFiltersAndConditionGroupsCombineWithShouldClauses() {
        ConditionGroup inner = new ConditionGroup();
        inner.setLogic(LogicOperator.AND);
        inner.setFilters(List.of(cond("visitType", "eq", "住院"), cond("ageAtVisit", "gte", 60)));
        ConditionGroup orGroup = new ConditionGroup();
        orGroup.setLogic(LogicOperator.OR);
        orGroup.setFilters(List.of(cond("diagnosisCode", "eq", "I10")));
        // The empty group adds no clause: the expected should list below ends right after the
        // inner group.
        orGroup.setGroups(List.of(inner, new ConditionGroup()));
        SearchReqDTOV2 req = new SearchReqDTOV2();
        req.setKeyword("高血压");
        // No operator is set, and the expected term clause shows that a missing operator acts as
        // equality; OR logic puts the clause in the same should list as the keyword's multi_match.
        req.setFilters(List.of(FilterCondition.builder().field("orgId").value("ORG1")
                .logic(LogicOperator.OR).build()));
        req.setConditionGroups(List.of(orGroup));

        String q = build(req, scope(true, null, null));

        // The OR group becomes one filter clause: a should with minimum_should_match 1 holding the
        // group's own filter and the inner AND group as a bool must.
        assertThat(q).contains("\"filter\":[{\"bool\":{\"minimum_should_match\":\"1\",\"should\":["
                + "{\"term\":{\"diagnosisCode\":{\"value\":\"I10\"}}},"
                + "{\"bool\":{\"must\":[{\"term\":{\"visitType\":{\"value\":\"住院\"}}},"
                + "{\"range\":{\"ageAtVisit\":{\"gte\":\"60\"}}}]}}]}}]");
        assertThat(q).contains("\"minimum_should_match\":\"1\",\"should\":[{\"term\":{\"orgId\":{\"value\":\"ORG1\"}}},"
                + "{\"multi_match\":");
    }

    @Test
    void permissionAndDateRangeFilters() {
        SearchReqDTOV2 req = new SearchReqDTOV2();
        // Start is a date only and end has a time; the range's format accepts both patterns.
        req.setStartTime("2026-01-01");
        req.setEndTime("2026-03-31 23:59:59");

        // Full access drops the department and granted-document restrictions even when those lists
        // are given.
        assertThat(build(req, scope(true, List.of("心内科"), List.of("D1"))))
                .contains("{\"range\":{\"createTime\":{\"gte\":\"2026-01-01\",\"lte\":\"2026-03-31 23:59:59\","
                        + "\"format\":\"yyyy-MM-dd HH:mm:ss||yyyy-MM-dd\"}}}")
                .doesNotContain("creatorDept", "ids");
        // A "*" department means every department, so only the granted ids remain in the should
        // clause.
        assertThat(build(req, scope(false, List.of("*", "心内科"), List.of("D1"))))
                .contains("{\"bool\":{\"minimum_should_match\":\"1\",\"should\":[{\"ids\":{\"values\":[\"D1\"]}}]}}")
                .doesNotContain("creatorDept");
        // Without start or end no createTime range is added; departments and granted ids share one
        // should, so a document matching either is visible.
        assertThat(build(new SearchReqDTOV2(), scope(false, List.of("心内科", "儿科"), List.of("D1"))))
                .contains("{\"bool\":{\"minimum_should_match\":\"1\",\"should\":["
                        + "{\"terms\":{\"creatorDept\":[\"心内科\",\"儿科\"]}},{\"ids\":{\"values\":[\"D1\"]}}]}}")
                .doesNotContain("createTime");
        // neither a department list nor granted documents: nothing is visible, unless "*"
        assertThat(build(new SearchReqDTOV2(), scope(false, null, List.of()))).contains("{\"match_none\":{}}");
        assertThat(build(new SearchReqDTOV2(), scope(false, List.of("*"), List.of()))).doesNotContain("match_none");
    }

    @Test
    void keywordAddsNestedKnnClauseOnlyWhenEmbeddingYieldsVector() {
        SearchReqDTOV2 req = new SearchReqDTOV2();
        req.setKeyword(" 胸痛 ");
        when(embedding.isEnabled()).thenReturn(false);
        String disabled = build(req, scope(true, null, null));
        assertThat(disabled).contains("\"query\":\"胸痛\"").doesNotContain("knn");

        when(embedding.isEnabled()).thenReturn(true);
        assertThat(build(req, scope(true, null, null))).doesNotContain("knn"); // no vector returned
        // Stubbed only for the trimmed keyword, so the knn clause appears only if the strategy
        // trims before asking for the vector; the inner hits return the content of one matching
        // page.
        when(embedding.getVector("胸痛")).thenReturn(new Float[] {0.5f, 0.25f});
        assertThat(build(req, scope(true, null, null))).contains("{\"nested\":{\"boost\":2.0,"
                + "\"inner_hits\":{\"name\":\"content\",\"size\":1,\"_source\":{\"includes\":[\"pages.content\"]}},"
                + "\"path\":\"pages\",\"query\":{\"knn\":{\"field\":\"pages.contentVector\","
                + "\"query_vector\":[0.5,0.25],\"k\":20,\"num_candidates\":50}}}}");
    }
}
