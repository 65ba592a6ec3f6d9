/*
 * Drives the search endpoints end to end through MockMvc, against documents indexed by the base
 * class, for users admin, doc_card and doc_neur whose visible documents differ. Each test sends
 * X-User-Id and checks the Result's code and data with JSON paths. The final test deletes the
 * index and then reindexes it.
 */
package com.weldanex.search.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.everyItem;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldanex.search.support.IndexedDocumentsTestBase;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * mvc, embeddingService, indexService and reindexBeforeNextTest come from
 * IndexedDocumentsTestBase.
 */
class DocSearchControllerTest extends IndexedDocumentsTestBase {

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * A String body goes out verbatim and any other object is serialized with the injected
     * ObjectMapper, so tests pass raw JSON or Maps.
     */
    private ResultActions post(String path, String user, Object body) throws Exception {
        return mvc.perform(MockMvcRequestBuilders.post(path)
                .header("X-User-Id", user)
                .contentType(MediaType.APPLICATION_JSON)
                .content(body instanceof String s ? s : objectMapper.writeValueAsString(body)));
    }

    private ResultActions get(String path, String user) throws Exception {
        return mvc.perform(MockMvcRequestBuilders.get(path)
                .header("X-User-Id", user));
    }

    /**
     * Wraps the Float[] in a List so Jackson writes a JSON array; it needs a non-null vector,
     * since Arrays.asList throws on a null array.
     */
    private Object vectorOf(String text) {
        return Arrays.asList(embeddingService.getVector(text));
    }

    @Test
    void requestWithoutUserHeaderIsRefused() throws Exception {
        // Without the header the answer is code 401 with msg 用户未登录; the same body with a header
        // returns 200.
        mvc.perform(MockMvcRequestBuilders.post("/v2/search")
                        .contentType(MediaType.APPLICATION_JSON).content("{\"keyword\":\"头痛\"}"))
                .andExpect(jsonPath("$.code").value(401))
                .andExpect(jsonPath("$.msg").value("用户未登录"));
        post("/v2/search", "doc_card", "{\"keyword\":\"头痛\"}").andExpect(jsonPath("$.code").value(200));
    }

    @Test
    void fullTextSearchAppliesFiltersGroupsDateRangeSortAndHighlight() throws Exception {
        // Combines an AND filter, an OR group over I10 and G43, a time window, a descending
        // createTime sort and custom tags. Only T-NEUR-1 then T-CARD-1 match, and the first hit's
        // first page must contain <b>.
        post("/v2/search", "admin", """
                {"keyword":"头痛",
                 "filters":[{"field":"visitType","operator":"eq","value":"OUTPATIENT"}],
                 "conditionGroups":[{"logic":"OR","filters":[
                     {"field":"diagnosisCode","operator":"eq","value":"I10"},
                     {"field":"diagnosisCode","operator":"eq","value":"G43"}]}],
                 "startTime":"2026-01-01","endTime":"2026-03-31",
                 "sorts":[{"field":"createTime","order":"desc"}],
                 "highlight":{"preTag":"<b>","postTag":"</b>"}}""")
                .andExpect(jsonPath("$.data.records[*].docId", contains("T-NEUR-1", "T-CARD-1")))
                .andExpect(jsonPath("$.data.records[0].pages[0].*", hasItem(containsString("<b>"))));
    }

    @Test
    void categorySearchRanksTheCategoryFieldsMatch() throws Exception {
        // The category comes from the path; keyword 支架 must rank T-CARD-2 first.
        post("/v2/search/category/discharge", "admin", "{\"keyword\":\"支架\"}")
                .andExpect(jsonPath("$.data.records[0].docId").value("T-CARD-2"));
    }

    @Test
    void legacySearchFiltersByDepartment() throws Exception {
        // V1 endpoint: deptCode NEUR leaves exactly T-NEUR-1.
        post("/search", "admin", "{\"deptCode\":\"NEUR\"}")
                .andExpect(jsonPath("$.data.records[*].docId", contains("T-NEUR-1")));
    }

    @Test
    void departmentScopedUserSeesOnlyTheirDepartment() throws Exception {
        // An empty body still returns one document, from NEUR, so the data scope applies even
        // without filters.
        post("/v2/search", "doc_neur", "{}")
                .andExpect(jsonPath("$.data.records[*].creatorDept", everyItem(is("NEUR"))))
                .andExpect(jsonPath("$.data.total").value(1));
    }

    @Test
    void sortsByAgeAndCreatorName() throws Exception {
        // Accepts both the sorts list and a single sortConfig. Descending age puts T-CARD-1 first,
        // and ascending creatorName returns five names with both 李医生 adjacent.
        post("/v2/search", "admin", "{\"sorts\":[{\"field\":\"ageAtVisit\",\"order\":\"desc\"}]}")
                .andExpect(jsonPath("$.data.records[0].docId").value("T-CARD-1"));
        post("/v2/search", "admin", "{\"sortConfig\":{\"field\":\"creatorName\",\"order\":\"asc\"}}")
                .andExpect(jsonPath("$.data.records[*].creatorName",
                        contains("周医生", "张医生", "李医生", "李医生", "王医生")));
    }

    @Test
    void vectorSearchRanksTheNearestDocumentFirst() throws Exception {
        // A pure vector query ranks T-CARD-2 first. Adding an operator-less OR filter on G43
        // leaves exactly T-NEUR-1.
        post("/v2/search", "admin", Map.of("vector", vectorOf("冠心病胸闷胸痛一周")))
                .andExpect(jsonPath("$.data.records[0].docId").value("T-CARD-2"));
        post("/v2/search", "admin", Map.of("vector", vectorOf("冠心病胸闷胸痛一周"),
                "filters", List.of(Map.of("field", "diagnosisCode", "value", "G43", "logic", "OR"))))
                .andExpect(jsonPath("$.data.records[*].docId", contains("T-NEUR-1")));
    }

    @Test
    void hybridSearchStaysInTheUsersScopeAndAnswersAggregations() throws Exception {
        // Even with a vector from a migraine text, doc_card never gets T-NEUR-1 but does get
        // T-CARD-1, and the facet's first bucket is 心内科.
        post("/v2/search", "doc_card", Map.of("keyword", "头痛", "vector", vectorOf("偏头痛反复头痛一年"),
                "aggFields", new String[] {"creatorDeptName"}))
                .andExpect(jsonPath("$.data.records[*].docId", not(hasItem("T-NEUR-1"))))
                .andExpect(jsonPath("$.data.records[*].docId", hasItem("T-CARD-1")))
                .andExpect(jsonPath("$.data.aggregations.creatorDeptName[0].key").value("心内科"));
    }

    @Test
    void facetAggregationsCountEachValue() throws Exception {
        // OUTPATIENT leads visitType with 4 documents, and 冠心病 appears among the diagnosis names.
        post("/v2/search/aggregations", "admin", "{\"aggFields\":[\"visitType\",\"diagnosisName\"]}")
                .andExpect(jsonPath("$.data.visitType[0].key").value("OUTPATIENT"))
                .andExpect(jsonPath("$.data.visitType[0].count").value(4))
                .andExpect(jsonPath("$.data.diagnosisName[*].key", hasItem("冠心病")));
    }

    @Test
    void advancedAggregationsWithoutRecords() throws Exception {
        // aggOnly yields no records. The age ranges count 2 and 3, summing to ageStats' count of
        // 5. The filters count 1 inpatient and 1 document aged 60 or more. months holds three
        // keys, the nested metadata's first key is ward, and byDept carries one top_hits title
        // beside diagnosis buckets that include I10.
        post("/v2/search/advanced-agg", "admin", """
                {"aggOnly":true,"aggConfigs":[
                  {"name":"ages","field":"ageAtVisit","type":"range","ranges":[{"key":"young","to":50},{"key":"old","from":50}]},
                  {"name":"months","field":"createTime","type":"date_histogram","interval":"1m","format":"yyyy-MM"},
                  {"name":"ageStats","field":"ageAtVisit","type":"stats"},
                  {"name":"inpatient","type":"filter","filter":{"field":"visitType","operator":"eq","value":"INPATIENT"}},
                  {"name":"elderly","type":"filter","filter":{"field":"ageAtVisit","operator":"range",
                   "params":[{"operator":"gte","value":60}]}},
                  {"name":"newest","field":"docTitle","type":"top_hits"},
                  {"name":"wards","field":"metadata","type":"nested","subAggs":[{"name":"agg","field":"metadata.key","type":"terms"}]},
                  {"name":"byDept","field":"creatorDeptName","type":"terms",
                   "subAggs":[{"name":"latest","field":"docTitle","type":"top_hits","size":1},
                              {"name":"dx","field":"diagnosisCode","type":"terms"}]}]}""")
                .andExpect(jsonPath("$.data.records", hasSize(0)))
                .andExpect(jsonPath("$.data.aggregations.ages[*].count", contains(2, 3)))
                .andExpect(jsonPath("$.data.aggregations.months[*].key", contains("2026-01", "2026-02", "2026-03")))
                .andExpect(jsonPath("$.data.aggregations.ageStats[0].count").value(5))
                .andExpect(jsonPath("$.data.aggregations.inpatient[0].count").value(1))
                .andExpect(jsonPath("$.data.aggregations.elderly[0].count").value(1))
                .andExpect(jsonPath("$.data.aggregations.newest[0].data.docTitle").exists())
                .andExpect(jsonPath("$.data.aggregations.wards[0].key").value("ward"))
                .andExpect(jsonPath("$.data.aggregations.byDept[0].subList[*].data.docTitle", hasSize(1)))
                .andExpect(jsonPath("$.data.aggregations.byDept[0].subList[*].key", hasItem("I10")));
    }

    /**
     * Scores are document counts: 原发性高血压 scores 1, size=1 caps the list at one item, hot
     * suggestions start with 心内科 at 4, and categories group values by field.
     */
    @Test
    void suggestionsCarryValuesWithCounts() throws Exception {
        get("/v2/search/suggest?prefix=高血压", "admin")
                .andExpect(jsonPath("$.data[?(@.text=='原发性高血压')].score", contains(1)));
        get("/v2/search/suggest?prefix=高血压&size=1", "admin").andExpect(jsonPath("$.data", hasSize(1)));
        get("/v2/search/suggest/hot", "admin")
                .andExpect(jsonPath("$.data[0].text").value("心内科"))
                .andExpect(jsonPath("$.data[0].score").value(4));
        get("/v2/search/suggest/categories", "admin")
                .andExpect(jsonPath("$.data.docCategory[*].text", hasItem("DISCHARGE")))
                .andExpect(jsonPath("$.data.visitType[0].score").value(4));
    }

    /**
     * doc_card gets a diagnosis section showing name and code, while doc_neur requesting the same
     * document gets code 403.
     */
    @Test
    void documentDetailChecksTheDataScope() throws Exception {
        get("/v2/search/detail/T-CARD-1", "doc_card")
                .andExpect(jsonPath("$.data.fullContent", containsString("## 诊断\n原发性高血压 (I10)")));
        get("/v2/search/detail/T-CARD-1", "doc_neur")
                .andExpect(jsonPath("$.code").value(403));
    }

    /**
     * limit=1 leaves only F-1001. T-NOVEC has no vector, yet related results still come back,
     * without the source itself.
     */
    @Test
    void relatedDocumentsLeaveOutTheSource() throws Exception {
        get("/v2/search/related/T-CARD-1?limit=1", "admin")
                .andExpect(jsonPath("$.data[*].docId", contains("F-1001")));
        // no vector: text similarity
        get("/v2/search/related/T-NOVEC", "admin")
                .andExpect(jsonPath("$.data[*].docId", not(hasItem("T-NOVEC"))))
                .andExpect(jsonPath("$.data[*].docId", hasItem("F-1001")));
    }

    @Test
    void cacheStatsCountTheDataScopeLookups() throws Exception {
        // The same user's scope is looked up twice, so the second lookup can hit the data-scope
        // cache.
        post("/v2/search", "doc_card", "{}");
        post("/v2/search", "doc_card", "{}");
        // Parsed as a plain Map; hitCount and estimatedSize must both be above zero.
        String body = get("/internal/search/cache/stats", "admin").andReturn().getResponse().getContentAsString();
        Map<?, ?> stats = (Map<?, ?>) objectMapper.readValue(body, Map.class).get("data");
        assertThat(((Number) stats.get("hitCount")).longValue()).isPositive();
        assertThat(((Number) stats.get("estimatedSize")).longValue()).isPositive();
    }

    @Test
    void deleteIndexRemovesTheIndex() throws Exception {
        // Sent without X-User-Id, yet code 200 is expected.
        mvc.perform(MockMvcRequestBuilders.delete("/internal/search/index"))
                .andExpect(jsonPath("$.code").value(200));
        assertThat(indexService.existsIndex()).isFalse();
        // Restores the index that later tests share.
        reindexBeforeNextTest();
    }
}
