/*
 * Checks how search requests become Elasticsearch aggregations and how aggregate results come back
 * as bucket lists. Plain aggFields become terms aggregations named field_agg, with text fields
 * aimed at their keyword subfield. aggConfigs choose the aggregation kind by type and get a
 * generated name when none is given. Each aggregation is checked through the client's JSON
 * rendering, and only the JSON tail is compared, hence endsWith. The parse test deserializes a
 * hand-written response with typed keys and reads the results back under the request's names.
 */
package com.weldanex.search.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import co.elastic.clients.elasticsearch._types.aggregations.Aggregate;
import co.elastic.clients.elasticsearch._types.aggregations.Aggregation;
import co.elastic.clients.elasticsearch.core.SearchResponse;
import co.elastic.clients.json.JsonpDeserializer;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;

import com.weldanex.search.dto.AggBucket;
import com.weldanex.search.dto.AggConfig;
import com.weldanex.search.dto.FilterCondition;
import com.weldanex.search.dto.SearchReqDTOV2;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AggregationBuilderTest {

    private final AggregationBuilder builder = new AggregationBuilder();

    /**
     * Sets only name, type and field. A null name lets the builder generate one.
     */
    private static AggConfig agg(String name, String type, String field) {
        AggConfig c = new AggConfig();
        c.setName(name);
        c.setType(type);
        c.setField(field);
        return c;
    }

    @Test
    void buildsTermsFromAggFieldsWithFieldMapping() {
        SearchReqDTOV2 req = new SearchReqDTOV2();
        // With neither aggFields nor aggConfigs the builder returns null, not an empty map.
        assertThat(builder.buildAggregation(req)).isNull();

        // The unknown field is dropped without an error.
        req.setAggFields(List.of("diagnosisName", "visitType", "未知字段"));
        Map<String, Aggregation> aggs = builder.buildAggregation(req);

        assertThat(aggs).containsOnlyKeys("diagnosisName_agg", "visitType_agg");
        // diagnosisName goes to its keyword subfield with size 20, while visitType keeps its own
        // field with size 10, so both the mapping and the size depend on the field.
        assertThat(aggs.get("diagnosisName_agg").toString())
                .endsWith("{\"terms\":{\"field\":\"diagnosisName.keyword\",\"size\":20}}");
        assertThat(aggs.get("visitType_agg").toString()).endsWith("{\"terms\":{\"field\":\"visitType\",\"size\":10}}");
    }

    @Test
    void buildsAdvancedAggregationsByType() {
        AggConfig range = agg("ageGroup", "range", "ageAtVisit");
        AggConfig.RangeDef youth = new AggConfig.RangeDef();
        youth.setKey("青年");
        youth.setFrom(18.0);
        youth.setTo(40.0);
        range.setRanges(List.of(youth));
        AggConfig filter = agg("outpatient", "filter", null);
        filter.setFilter(FilterCondition.builder().field("visitType").value("门诊").build());
        // With no name, the key is built as field_type. This gives pages_nested here and
        // ageAtVisit_stats for the unnamed stats config.
        AggConfig nested = agg(null, "nested", "pages");
        AggConfig topHits = agg("latest", "top_hits", "docTitle");
        topHits.setSize(2);
        nested.setSubAggs(List.of(topHits));
        SearchReqDTOV2 req = new SearchReqDTOV2();
        // Two of these configs must disappear: noFilter, a filter with no filter condition, and
        // bad, whose percentiles type is not built. The key set checked below shows both are gone.
        req.setAggConfigs(List.of(range, agg("patients", "terms", "patientName"),
                agg("monthly", "date_histogram", "createTime"), agg(null, "stats", "ageAtVisit"),
                filter, agg("noFilter", "filter", "visitType"), agg("bad", "percentiles", "ageAtVisit"), nested));

        Map<String, Aggregation> aggs = builder.buildAggregation(req);

        assertThat(aggs).containsOnlyKeys("ageGroup", "patients", "monthly", "ageAtVisit_stats", "outpatient", "pages_nested");
        assertThat(aggs.get("ageGroup").toString())
                .endsWith("{\"range\":{\"field\":\"ageAtVisit\",\"ranges\":[{\"from\":\"18.0\",\"key\":\"青年\",\"to\":\"40.0\"}]}}");
        // A terms config on patientName also maps to the keyword subfield and takes the default
        // size of 10.
        assertThat(aggs.get("patients").toString()).endsWith("{\"terms\":{\"field\":\"patientName.keyword\",\"size\":10}}");
        // With no interval or format given, the date histogram defaults to month and yyyy-MM-dd.
        // min_doc_count 0 keeps empty months as buckets.
        assertThat(aggs.get("monthly").toString()).endsWith("{\"date_histogram\":{\"calendar_interval\":\"month\","
                + "\"field\":\"createTime\",\"format\":\"yyyy-MM-dd\",\"min_doc_count\":0}}");
        assertThat(aggs.get("ageAtVisit_stats").toString()).endsWith("{\"stats\":{\"field\":\"ageAtVisit\"}}");
        assertThat(aggs.get("outpatient").toString()).endsWith("{\"filter\":{\"term\":{\"visitType\":{\"value\":\"门诊\"}}}}");
        // The nested aggregation carries its sub-aggregations. The top_hits field becomes a
        // _source include list with the configured size of 2.
        assertThat(aggs.get("pages_nested").toString()).endsWith("{\"aggregations\":{\"latest\":{\"top_hits\":"
                + "{\"size\":2,\"_source\":{\"includes\":[\"docTitle\"]}}}},\"nested\":{\"path\":\"pages\"}}");
    }

    @Test
    void mapsDateHistogramIntervals() {
        // Only listed strings map to calendar units. 1H gives hour, but 2h is not recognised and
        // falls back to month.
        Map<String, String> expected = Map.of("1H", "hour", "1d", "day", "7d", "week", "1M", "month",
                "1q", "quarter", "1y", "year", "2h", "month");
        expected.forEach((interval, calendar) -> {
            AggConfig c = agg("h", "date_histogram", "createTime");
            c.setInterval(interval);
            c.setFormat("yyyy-MM");
            SearchReqDTOV2 req = new SearchReqDTOV2();
            req.setAggConfigs(List.of(c));
            // A configured format replaces the default yyyy-MM-dd.
            assertThat(builder.buildAggregation(req).get("h").toString())
                    .contains("\"calendar_interval\":\"" + calendar + "\"", "\"format\":\"yyyy-MM\"");
        });
    }

    @Test
    void parsesEachAggregateTypeIntoBuckets() {
        // Keys use the type#name form that Elasticsearch returns with typed keys, which the client
        // needs in order to pick each aggregate's variant.
        String json = """
            {"took":1,"timed_out":false,"_shards":{"total":1,"successful":1,"failed":0},"hits":{"hits":[]},
             "aggregations":{
              "sterms#visitType_agg":{"buckets":[{"key":"门诊","doc_count":3},{"key":"住院","doc_count":1}]},
              "range#ageGroup":{"buckets":[{"key":"青年","from":18.0,"to":40.0,"doc_count":2}]},
              "date_histogram#createTime_date_histogram":{"buckets":[{"key_as_string":"2026-03","key":1772323200000,"doc_count":4}]},
              "stats#ageAtVisit_stats":{"count":2,"min":20.0,"max":41.0,"avg":30.5,"sum":61.0},
              "filter#outpatient":{"doc_count":3,"sterms#dept":{"buckets":[{"key":"心内科","doc_count":3}]}},
              "nested#byDept":{"doc_count":5,"sterms#agg":{"buckets":[{"key":"心内科","doc_count":2,
                 "top_hits#latest":{"hits":{"hits":[{"_index":"i","_id":"d1","_source":{"docTitle":"门诊病历"}}]}}}]}},
              "stats#wrongKind":{"count":0,"min":null,"max":null,"avg":null,"sum":0.0}
             }}""";
        JacksonJsonpMapper mapper = new JacksonJsonpMapper();
        // Building the response through the client's own deserializer yields real typed Aggregate
        // objects.
        Map<String, Aggregate> aggs = SearchResponse.createSearchResponseDeserializer(JsonpDeserializer.of(Object.class))
                .deserialize(mapper.jsonProvider().createParser(new StringReader(json)), mapper).aggregations();
        AggConfig filter = agg("outpatient", "filter", "visitType");
        filter.setSubAggs(List.of(agg("dept", "terms", "creatorDeptName")));
        SearchReqDTOV2 req = new SearchReqDTOV2();
        // docType is requested but absent from the response, so its entry is an empty list rather
        // than a missing key.
        req.setAggFields(List.of("visitType", "docType"));
        // wrongKind is configured as terms but answered as stats, so the parser yields an empty
        // list for it.
        req.setAggConfigs(List.of(agg("ageGroup", "range", "ageAtVisit"), agg(null, "date_histogram", "createTime"),
                agg(null, "stats", "ageAtVisit"), filter, agg("byDept", "nested", "pages"), agg("wrongKind", "terms", "x")));

        Map<String, List<AggBucket>> result = builder.parseAggregationResult(aggs, req);

        assertThat(result.get("visitType")).extracting(AggBucket::getKey, AggBucket::getCount)
                .containsExactly(tuple("门诊", 3L), tuple("住院", 1L));
        assertThat(result.get("docType")).isEmpty();
        assertThat(result.get("ageGroup")).extracting(AggBucket::getKey, AggBucket::getCount).containsExactly(tuple("青年", 2L));
        // Date histogram buckets are keyed by key_as_string, not by epoch milliseconds.
        assertThat(result.get("createTime")).extracting(AggBucket::getKey, AggBucket::getCount).containsExactly(tuple("2026-03", 4L));
        // Stats turn into five buckets. count holds a long, and min, max, avg and sum hold doubles
        // in the count slot.
        assertThat(result.get("ageAtVisit")).extracting(AggBucket::getKey, AggBucket::getCount).containsExactly(
                tuple("count", 2L), tuple("min", 20.0), tuple("max", 41.0), tuple("avg", 30.5), tuple("sum", 61.0));
        // A filter yields a match_count bucket with its doc_count, followed by the buckets of its
        // sub-aggregation.
        assertThat(result.get("outpatient")).extracting(AggBucket::getKey, AggBucket::getCount)
                .containsExactly(tuple("match_count", 3L), tuple("心内科", 3L));
        // The nested aggregate is unwrapped to its inner terms buckets. Each top hit's _source
        // becomes a sub-bucket's data.
        assertThat(result.get("byDept")).singleElement().satisfies(b -> {
            assertThat(b.getKey()).isEqualTo("心内科");
            assertThat(b.getSubList()).extracting(AggBucket::getData).containsExactly(Map.of("docTitle", "门诊病历"));
        });
        assertThat(result.get("wrongKind")).isEmpty();
        // Null aggregates give an empty map.
        assertThat(builder.parseAggregationResult(null, req)).isEmpty();
    }
}
