/*
 * Builds search-box suggestions from Elasticsearch terms aggregations over a single index:
 * completions for a typed prefix, popular terms across all documents, and the values available for
 * each category dimension. Each public method sends one search with size 0, so only aggregation
 * buckets come back. The shared helper flattens those buckets into SuggestionItems scored by
 * document count. The first two methods then merge, sort and trim their lists, while the third
 * keeps one list per dimension. The client is the only state, and an IOException is logged and
 * answered with an empty result instead of being thrown.
 */
package com.weldanex.search.service;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch._types.aggregations.Aggregate;
import co.elastic.clients.elasticsearch._types.aggregations.Aggregation;
import co.elastic.clients.elasticsearch._types.aggregations.StringTermsBucket;
import co.elastic.clients.elasticsearch.core.SearchResponse;

import com.weldanex.search.dto.SuggestionItem;
import com.weldanex.search.es.EsDocMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 智能搜索建议服务
 *
 * <p>功能: 关键词自动补全、热门搜索推荐、分类维度建议
 * <p>基于ES multi_match查询 + terms聚合实现
 *
 * <p>补全场景:
 * <ul>
 *   <li>诊断名称补全</li>
 *   <li>科室补全</li>
 *   <li>文档标题补全</li>
 * </ul>
 */
@Service
public class SearchSuggestService {

    private static final Logger log = LoggerFactory.getLogger(SearchSuggestService.class);

    /**
     * The same index name is used by every query in this class; results depend on fields such as
     * diagnosisName.keyword and creatorDeptName existing there.
     */
    private static final String INDEX_NAME = "medical_doc_index";
    /**
     * Used whenever the caller passes size <= 0.
     */
    private static final int DEFAULT_SUGGESTION_SIZE = 10;

    private final ElasticsearchClient esClient;

    public SearchSuggestService(ElasticsearchClient esClient) {
        this.esClient = esClient;
    }

    /**
     * 关键词补全建议: 根据用户输入前缀实时返回候选词
     *
     * <p>使用ES multi_match (fuzziness=AUTO) 匹配文档, 再聚合高频词, 适用于搜索框auto-complete
     *
     * @param prefix 用户输入的前缀文本 (非空白)
     * @param size   返回条数 (<=0时使用默认值)
     * @return 建议列表 (按频次降序)
     */
    public List<SuggestionItem> getCompletionSuggestions(String prefix, int size) {
        // A null or whitespace-only prefix returns an immutable empty list without contacting
        // Elasticsearch.
        if (prefix == null || prefix.trim().isEmpty()) {
            return List.of();
        }

        // Example: size 0 becomes 10; size 7 stays 7, and the department and title aggregations
        // then ask for max(1, 7/2) = 3 buckets each.
        int suggestSize = size > 0 ? size : DEFAULT_SUGGESTION_SIZE;
        long startTime = System.currentTimeMillis();
        // Filled in place by extractSuggestionFromAgg; the variable may later be replaced by a
        // subList view when trimming.
        List<SuggestionItem> results = new ArrayList<>();

        // The multi_match weights title x3 and diagnosis x2 over complaint and summary, and
        // fuzziness AUTO tolerates typos. Only the matching documents feed the three terms
        // aggregations, so suggestions reflect the prefix and no hits are returned.
        try {
            // 使用 multi_match + 聚合 实现补全建议
            // 从诊断名称、科室、文档标题中聚合高频词作为补全建议
            SearchResponse<EsDocMapper> response = esClient.search(s -> s
                            .index(INDEX_NAME)
                            .query(q -> q
                                    .multiMatch(mm -> mm
                                            .fields("docTitle^3", "diagnosisName^2",
                                                    "chiefComplaint^1", "summaryConclusion^1")
                                            .query(prefix)
                                            .fuzziness("AUTO"))
                            )
                            .size(0)  // 不需要文档结果，只要聚合
                            .aggregations("suggest_diagnosis", Aggregation.of(a -> a
                                    .terms(t -> t
                                            .field("diagnosisName.keyword")
                                            .size(suggestSize)))
                            )
                            .aggregations("suggest_dept", Aggregation.of(a -> a
                                    .terms(t -> t
                                            .field("creatorDeptName")
                                            .size(Math.max(1, suggestSize / 2))))
                            )
                            .aggregations("suggest_title", Aggregation.of(a -> a
                                    .terms(t -> t
                                            .field("docTitle.keyword")
                                            .size(Math.max(1, suggestSize / 2))))
                            ),
                    EsDocMapper.class
            );

            // 解析聚合结果 → 转换为SuggestionItem
            Map<String, Aggregate> aggs = response.aggregations();
            // A response without aggregations leaves results empty instead of failing.
            if (aggs != null) {
                // 诊断名称建议
                extractSuggestionFromAgg(aggs, "suggest_diagnosis", SuggestionItem.SuggestionType.SYNONYM, results);
                // 科室建议
                extractSuggestionFromAgg(aggs, "suggest_dept", SuggestionItem.SuggestionType.QUICK_STAT, results);
                // 标题建议
                extractSuggestionFromAgg(aggs, "suggest_title", SuggestionItem.SuggestionType.SYNONYM, results);
            }

            // 排序(按频次降序)
            results.sort((a, b) -> Long.compare(b.getScore(), a.getScore()));

            // 截取指定数量
            if (results.size() > suggestSize) {
                // Example: with size 10 the three aggregations can yield up to 10 + 5 + 5 = 20
                // candidates; after the descending sort by doc count, only the top 10 remain,
                // mixing diagnoses, departments and titles.
                results = results.subList(0, suggestSize);
            }

        } catch (IOException e) {
            // The error is logged and not rethrown; because the search itself failed, the method
            // returns the still-empty list.
            log.error("[Suggest] 关键词补全建议查询异常: prefix={}, error={}", prefix, e.getMessage(), e);
        }

        // Timing is logged on both success and failure paths.
        long costTime = System.currentTimeMillis() - startTime;
        log.debug("[Suggest] 关键词补全建议: prefix={}, resultCount={}, cost={}ms",
                prefix, results.size(), costTime);

        return results;
    }

    /**
     * 热门搜索推荐: 返回全部文档中的高频诊断名称与科室
     *
     * <p>场景: 搜索框获取焦点时展示, 引导用户发现热门内容
     *
     * @param size 返回条数 (<=0时使用默认值)
     * @return 热门搜索词列表 (按文档数降序)
     */
    public List<SuggestionItem> getHotSearchSuggestions(int size) {
        // Example: size -3 becomes 10 diagnoses and max(1, 10/2) = 5 departments before merging.
        int suggestSize = size > 0 ? size : DEFAULT_SUGGESTION_SIZE;
        long startTime = System.currentTimeMillis();
        List<SuggestionItem> results = new ArrayList<>();

        // match_all means the buckets count over the whole index, independent of any user input.
        try {
            // 基于高频诊断名称 + 科室的聚合, 产生"常见问诊方向"
            SearchResponse<EsDocMapper> response = esClient.search(s -> s
                            .index(INDEX_NAME)
                            .query(q -> q.matchAll(ma -> ma))
                            .size(0)
                            .aggregations("hot_diagnosis", Aggregation.of(a -> a
                                    .terms(t -> t
                                            .field("diagnosisName.keyword")
                                            .size(suggestSize)))
                            )
                            .aggregations("hot_dept", Aggregation.of(a -> a
                                    .terms(t -> t
                                            .field("creatorDeptName")
                                            .size(Math.max(1, suggestSize / 2))))
                            ),
                    EsDocMapper.class
            );

            Map<String, Aggregate> aggs = response.aggregations();
            if (aggs != null) {
                // Both diagnosis and department buckets are tagged QUICK_STAT here, unlike the
                // completion path, which tags diagnoses as SYNONYM.
                extractSuggestionFromAgg(aggs, "hot_diagnosis", SuggestionItem.SuggestionType.QUICK_STAT, results);
                extractSuggestionFromAgg(aggs, "hot_dept", SuggestionItem.SuggestionType.QUICK_STAT, results);
            }

            // Departments and diagnoses compete in one ranking, so a department with many
            // documents can push out diagnoses.
            results.sort((a, b) -> Long.compare(b.getScore(), a.getScore()));
            // Trimming returns a view of the sorted list, capped at suggestSize.
            if (results.size() > suggestSize) {
                results = results.subList(0, suggestSize);
            }

        } catch (IOException e) {
            // On failure, an empty list is returned and no exception reaches the caller.
            log.error("[Suggest] 热门搜索建议查询异常: error={}", e.getMessage(), e);
        }

        long costTime = System.currentTimeMillis() - startTime;
        log.debug("[Suggest] 热门搜索建议: resultCount={}, cost={}ms", results.size(), costTime);
        return results;
    }

    /**
     * 分类维度建议: 返回各分类维度的可选值及其文档数量
     *
     * <p>场景: 用户搜索后展示"可按以下维度缩小范围"
     *
     * @return 分类维度 → 候选值列表 的Map
     */
    public Map<String, List<SuggestionItem>> getCategorySuggestions() {
        long startTime = System.currentTimeMillis();
        // LinkedHashMap keeps the dimensions in insertion order: docType, visitType, docCategory,
        // genderCode.
        Map<String, List<SuggestionItem>> result = new LinkedHashMap<>();

        // Bucket caps are fixed per dimension (20, 10, 10, 5) and do not depend on any parameter.
        try {
            // 一次查询获取所有分类维度的聚合数据 (单次ES查询)
            SearchResponse<EsDocMapper> response = esClient.search(s -> s
                            .index(INDEX_NAME)
                            .query(q -> q.matchAll(ma -> ma))
                            .size(0)
                            .aggregations("cat_doc_type", Aggregation.of(a -> a
                                    .terms(t -> t.field("docType").size(20)))
                            )
                            .aggregations("cat_visit_type", Aggregation.of(a -> a
                                    .terms(t -> t.field("visitType").size(10)))
                            )
                            .aggregations("cat_doc_category", Aggregation.of(a -> a
                                    .terms(t -> t.field("docCategory").size(10)))
                            )
                            .aggregations("cat_gender", Aggregation.of(a -> a
                                    .terms(t -> t.field("genderCode").size(5)))
                            ),
                    EsDocMapper.class
            );

            Map<String, Aggregate> aggs = response.aggregations();
            // Map keys are the document field names, not the aggregation names; without
            // aggregations the map stays empty.
            if (aggs != null) {
                result.put("docType", extractAggToSuggestions(aggs, "cat_doc_type"));
                result.put("visitType", extractAggToSuggestions(aggs, "cat_visit_type"));
                result.put("docCategory", extractAggToSuggestions(aggs, "cat_doc_category"));
                result.put("genderCode", extractAggToSuggestions(aggs, "cat_gender"));
            }

        } catch (IOException e) {
            // A failed query yields an empty map, which callers cannot tell apart from an index
            // with no category data.
            log.error("[Suggest] 分类维度建议查询异常: error={}", e.getMessage(), e);
        }

        long costTime = System.currentTimeMillis() - startTime;
        log.debug("[Suggest] 分类维度建议: dimensionCount={}, cost={}ms", result.size(), costTime);
        return result;
    }

    // ===== 私有辅助方法 =====

    private void extractSuggestionFromAgg(Map<String, Aggregate> aggs, String aggName,
                                          SuggestionItem.SuggestionType type,
                                          List<SuggestionItem> results) {
        // A missing aggregation adds nothing, so callers receive fewer items rather than an error.
        Aggregate aggregate = aggs.get(aggName);
        if (aggregate == null) {
            return;
        }

        try {
            // sterms() assumes a string terms result; any other aggregate kind makes the library
            // throw, and the catch below drops this aggregation.
            List<StringTermsBucket> buckets = aggregate.sterms().buckets().array();
            for (StringTermsBucket bucket : buckets) {
                String key = bucket.key().stringValue();
                // Blank bucket keys would show as empty suggestions, so they are skipped.
                if (key == null || key.isBlank()) {
                    continue;
                }

                // The score is the bucket's document count, which is what every caller sorts by.
                results.add(SuggestionItem.builder()
                        .text(key)
                        .type(type)
                        .score(bucket.docCount())
                        .build());
            }
        } catch (Exception e) {
            // Logged without a stack trace; items added before the failure stay in the results.
            log.warn("[Suggest] 解析聚合结果异常: aggName={}, error={}", aggName, e.getMessage());
        }
    }

    /**
     * Wraps the helper with a fresh list so each category dimension gets its own QUICK_STAT item
     * list.
     */
    private List<SuggestionItem> extractAggToSuggestions(Map<String, Aggregate> aggs, String aggName) {
        List<SuggestionItem> items = new ArrayList<>();
        extractSuggestionFromAgg(aggs, aggName, SuggestionItem.SuggestionType.QUICK_STAT, items);
        return items;
    }
}
