/*
 * Serves document search over one Elasticsearch index and keeps that index in step with
 * single-document writes and deletes. A search resolves the user's data scope, picks the first
 * strategy that accepts the request, and builds the query, highlight and optional aggregations
 * from it. It then runs either one search (text or kNN) or a text search plus a vector search
 * fused by RrfFusionUtil. Both paths yield a SearchResponse that is turned into result objects, a
 * total and aggregation buckets. The legacy search entry rewrites its request into the V2 form and
 * copies shared fields back. Foreign-document viewing gets a token from the permission client,
 * reads the source org from the index, and streams the remote file into the servlet response.
 */
package com.weldanex.search.service.impl;

import cn.hutool.core.util.StrUtil;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch._types.KnnQuery;
import co.elastic.clients.elasticsearch._types.SortOptions;
import co.elastic.clients.elasticsearch._types.SortOrder;
import co.elastic.clients.elasticsearch._types.aggregations.Aggregate;
import co.elastic.clients.elasticsearch._types.aggregations.Aggregation;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch.core.GetResponse;
import co.elastic.clients.elasticsearch.core.SearchResponse;
import co.elastic.clients.elasticsearch.core.search.Highlight;
import co.elastic.clients.elasticsearch.core.search.Hit;
import co.elastic.clients.elasticsearch.core.search.InnerHitsResult;
import co.elastic.clients.elasticsearch.core.search.TotalHitsRelation;

import com.weldanex.api.client.PermFeignClient;
import com.weldanex.api.dto.DataScopeDTO;
import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.common.result.Result;
import com.weldanex.search.dto.AggBucket;
import com.weldanex.search.dto.DocDetailVO;
import com.weldanex.search.dto.FilterCondition;
import com.weldanex.search.dto.LogicOperator;
import com.weldanex.search.dto.SearchReqDTO;
import com.weldanex.search.dto.SearchReqDTOV2;
import com.weldanex.search.dto.SearchResultVO;
import com.weldanex.search.dto.SearchResultVOV2;
import com.weldanex.search.dto.SortConfig;
import com.weldanex.search.es.EsDocMapper;
import com.weldanex.search.service.AggregationBuilder;
import com.weldanex.search.service.DataScopeCacheService;
import com.weldanex.search.service.DocSearchService;
import com.weldanex.search.service.HighlightBuilder;
import com.weldanex.search.service.IndexService;
import com.weldanex.search.strategy.SearchStrategy;
import com.weldanex.search.util.RrfFusionUtil;
import com.weldanex.search.vo.DocSearchResultVO;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * 文档检索服务实现 V2
 *
 * 核心功能：
 * 1. 多字段排序（sorts数组 + 旧sort单字段兼容）
 * 2. 聚合统计
 * 3. 双路查询融合（RRF）
 * 4. 跨院文档调阅（Feign Token 获取 + RestTemplate 流式传输）
 */
@Service
public class DocSearchServiceImpl implements DocSearchService {

    private static final Logger log = LoggerFactory.getLogger(DocSearchServiceImpl.class);

    /**
     * Every search, get, exists, update, index and delete call in this class targets this single
     * index.
     */
    private static final String INDEX_NAME = "medical_doc_index";

    /**
     * Upper bound applied by normalizePageSize, so a requested size of 250 is cut to 100.
     */
    private static final int MAX_PAGE_SIZE = 100;

    private final ElasticsearchClient esClient;
    private final PermFeignClient permClient;
    private final IndexService indexService;
    private final RestTemplate restTemplate;
    private final DataScopeCacheService dataScopeCacheService;
    /**
     * Checked in list order by selectStrategy, and the first whose supports() accepts the request
     * wins. The order of this injected list therefore decides which strategy runs when several
     * match.
     */
    private final List<SearchStrategy> strategies;
    private final HighlightBuilder highlightBuilder;
    private final AggregationBuilder aggregationBuilder;
    private final DocumentDetailService documentDetailService;

    /**
     * Format pattern with one %s slot that viewForeignDocument fills with the document's source
     * org id to build the remote base URL.
     */
    @Value("${foreign.org.base-url-pattern:https://%s.clinic.example}")
    private String foreignOrgBaseUrlPattern;

    @Value("${search.hybrid.rrf-k:60}")
    private int defaultRrfK;

    @Value("${search.vector.default-k:20}")
    private int defaultVectorK;

    @Value("${search.vector.default-num-candidates:100}")
    private int defaultVectorNumCandidates;

    public DocSearchServiceImpl(
            ElasticsearchClient esClient,
            PermFeignClient permClient,
            IndexService indexService,
            RestTemplate restTemplate,
            DataScopeCacheService dataScopeCacheService,
            List<SearchStrategy> strategies,
            HighlightBuilder highlightBuilder,
            AggregationBuilder aggregationBuilder,
            DocumentDetailService documentDetailService) {
        this.esClient = esClient;
        this.permClient = permClient;
        this.indexService = indexService;
        this.restTemplate = restTemplate;
        this.dataScopeCacheService = dataScopeCacheService;
        this.strategies = strategies;
        this.highlightBuilder = highlightBuilder;
        this.aggregationBuilder = aggregationBuilder;
        this.documentDetailService = documentDetailService;
        log.info("[DocSearchService] 初始化完成: strategyCount={}, rrfK={}, vectorK={}",
                strategies.size(), defaultRrfK, defaultVectorK);
    }

    /**
     * Legacy entry point that rewrites the request as a V2 request, runs it through searchV2, and
     * copies back only total, paging, records and timing. Any aggregations in the V2 result are
     * not carried into this result type.
     */
    @Override
    public SearchResultVO search(SearchReqDTO req, String userId) {
        SearchReqDTOV2 v2Req = convertToV2Request(req);
        SearchResultVOV2 v2Result = searchV2(v2Req, userId);

        SearchResultVO legacyResult = new SearchResultVO();
        legacyResult.setTotal(v2Result.getTotal());
        legacyResult.setPageNum(v2Result.getPageNum());
        legacyResult.setPageSize(v2Result.getPageSize());
        legacyResult.setRecords(v2Result.getRecords());
        legacyResult.setCostTimeMs(v2Result.getCostTimeMs());
        return legacyResult;
    }

    /**
     * The steps run in a fixed order. The data scope comes first because the strategy builds its
     * query from it, followed by strategy, query, highlight and optional aggregations, and then
     * one of two execution paths. An IOException from Elasticsearch, or any other non-business
     * exception, is wrapped as an ES_SEARCH_ERROR BizException.
     */
    public SearchResultVOV2 searchV2(SearchReqDTOV2 req, String userId) {
        long startTime = System.currentTimeMillis();

        log.info("[Search] 收到检索请求: userId={}, keyword={}, category={}, hasVector={}, hasFilters={}",
                userId, req.getKeyword(), req.getSearchCategory(), req.hasVector(), req.hasFilters());

        // 数据权限：按用户解析
        DataScopeDTO dataScope = resolveDataScope(userId);

        // A missing page number means the first page.
        int pageNum = req.getPageNum() != null ? req.getPageNum() : 1;
        // The page size is clamped to the range 1..MAX_PAGE_SIZE, and a missing or non-positive
        // size falls back to 20. An aggregation-only request asks for no records.
        int pageSize = req.isAggOnly() ? 0 : normalizePageSize(req.getPageSize());

        try {
            SearchStrategy strategy = selectStrategy(req);
            log.info("[Search] 选择策略: strategyName={}", strategy.getStrategyName());

            // The same query serves several roles: the main query for a text search, the kNN
            // filter for a vector search in executeSingleSearch, and the text path of a hybrid
            // search.
            Query query = strategy.buildQuery(req, dataScope);

            boolean hasVector = req.hasVector();

            Highlight highlight = highlightBuilder.buildFullHighlight(req);

            // 构建聚合
            Map<String, Aggregation> aggregationMap = null;
            // Aggregations are requested only when enabled. Otherwise the map stays null and both
            // executors send an empty map instead.
            if (req.getAggEnabled()) {
                aggregationMap = aggregationBuilder.buildAggregation(req);
            }

            SearchResponse<EsDocMapper> response;
            // Hybrid requests run text and vector searches separately and fuse them in memory. All
            // other requests run one Elasticsearch search.
            if (req.isHybridSearch()) {
                response = executeHybridSearch(req, query, strategy, dataScope, pageNum, pageSize, highlight, aggregationMap);
            } else {
                response = executeSingleSearch(req, query, hasVector, strategy, pageNum, pageSize, highlight, aggregationMap);
            }

            // Before mapping, inner-hit page text and highlight fragments are written over the
            // source fields of each hit.
            List<DocSearchResultVO> results = convertHits(response.hits().hits());

            long total = extractTotal(response);

            // 解析聚合结果
            Map<String, List<AggBucket>> aggregations = aggregationBuilder.parseAggregationResult(response.aggregations(), req);

            long costTime = System.currentTimeMillis() - startTime;

            SearchResultVOV2 result = SearchResultVOV2.builder()
                    .total(total)
                    .pageNum(pageNum)
                    .pageSize(pageSize)
                    .records(results)
                    .costTimeMs(costTime)
                    .aggregations(aggregations)
                    .build();

            log.info("[Search] 检索完成: userId={}, strategy={}, total={}, cost={}ms, aggKeys={}",
                    userId, strategy.getStrategyName(), total, costTime,
                    aggregations != null ? aggregations.keySet() : "N/A");

            return result;

        } catch (IOException e) {
            log.error("[Search] ES检索异常: userId={}, error={}", userId, e.getMessage(), e);
            throw new BizException(ErrorCode.ES_SEARCH_ERROR, "检索失败: " + e.getMessage(), e);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            log.error("[Search] 检索未知异常: userId={}, error={}", userId, e.getMessage(), e);
            throw new BizException(ErrorCode.ES_SEARCH_ERROR, "检索服务异常: " + e.getMessage(), e);
        }
    }

    /**
     * Runs one search: a plain query when there is no vector, or a kNN clause with that query as
     * its filter when there is one. The pages field is excluded from the returned source, so page
     * text in results can only come from inner hits or highlights. Paging uses from = (pageNum -
     * 1) * pageSize, so page 3 of size 20 starts at 40. With pageSize 0 (aggregation only), no
     * hits come back, but the total and aggregations still do.
     */
    private SearchResponse<EsDocMapper> executeSingleSearch(SearchReqDTOV2 req, Query query,
            boolean hasVector, SearchStrategy strategy, int pageNum, int pageSize, Highlight highlight,
            Map<String, Aggregation> aggregationMap) throws IOException {
        log.debug("[Search] 执行单路检索: hasVector={}, pageNum={}, pageSize={}", hasVector, pageNum, pageSize);

        return esClient.search(s -> s
                .index(INDEX_NAME)
                .source(sc -> sc.filter(scv -> scv
                        .excludes("pages")
                ))
                // A vector search runs as kNN on clinicalVector, restricted by the strategy's query.
                .query(hasVector ? null : query)
                .knn(hasVector ? List.of(KnnQuery.of(k -> k
                        .field("clinicalVector")
                        .queryVector(convertToFloatList(req.getVector()))
                        .k(strategy.getDefaultK())
                        .numCandidates(strategy.getDefaultNumCandidates())
                        .filter(query))) : List.of())
                .from((pageNum - 1) * pageSize)
                .size(pageSize)
                .sort(buildSortOptions(req))
                .highlight(highlight)
                .aggregations(aggregationMap != null ? aggregationMap : Map.of())
                .trackTotalHits(t -> t.enabled(true)),
                EsDocMapper.class);
    }

    /**
     * Runs a text search and a kNN vector search, each from offset 0, fuses the two hit lists in
     * Java with the strategy's RRF constant, and slices the requested page from the fused list.
     * Because paging happens after fusion, each path must fetch at least up to the end of the
     * requested page, which is why fetchSize grows with pageNum. For example, page 5 of size 20
     * gives max(140, 40) = 140 per path, and the slice is fused positions 80 to 99.
     */
    private SearchResponse<EsDocMapper> executeHybridSearch(
            SearchReqDTOV2 req,
            Query baseQuery,
            SearchStrategy strategy,
            DataScopeDTO dataScope,
            int pageNum,
            int pageSize,
            Highlight highlight,
            Map<String, Aggregation> aggregationMap) throws IOException {

        log.debug("[Search] 执行混合检索(RRF): k={}, vectorK={}, numCandidates={}",
                strategy.getRrfConstant(), strategy.getDefaultK(), strategy.getDefaultNumCandidates());

        // Each path fetches enough hits to cover the requested page and two more before fusion. For
        // example, with pageSize 20, page 1 and a strategy k of 20, fetchSize is max(60, 40) = 60.
        int fetchSize = Math.max(pageSize * (pageNum + 2), strategy.getDefaultK() * 2);

        long textStartTime = System.currentTimeMillis();
        // The text path is sorted by score and carries the highlight and aggregations. For hybrid
        // search, its aggregations are the only ones returned.
        SearchResponse<EsDocMapper> textResponse = esClient.search(s -> s
                .index(INDEX_NAME)
                .query(baseQuery)
                .from(0)
                .size(fetchSize)
                .sort(SortOptions.of(so -> so.score(sc -> sc.order(SortOrder.Desc))))
                .highlight(highlight)
                .aggregations(aggregationMap != null ? aggregationMap : Map.of())
                .trackTotalHits(t -> t.enabled(true)),
                EsDocMapper.class);
        long textCost = System.currentTimeMillis() - textStartTime;

        long vectorStartTime = System.currentTimeMillis();
        // The vector path uses its own filter query from the strategy, built from the same request
        // and data scope. The kNN clause supplies the similarity ranking, and this query, as the
        // kNN filter, restricts which documents qualify.
        Query vectorFilterQuery = strategy.buildVectorFilterQuery(req, dataScope);
        // The vector path requests no highlight and no aggregations. A fused hit found only by
        // this path therefore gets an empty highlight map below.
        SearchResponse<EsDocMapper> vectorResponse = esClient.search(s -> s
                .index(INDEX_NAME)
                .knn(k -> k
                        .field("clinicalVector")
                        .queryVector(convertToFloatList(req.getVector()))
                        .k(strategy.getDefaultK())
                        .numCandidates(strategy.getDefaultNumCandidates())
                        .filter(vectorFilterQuery))
                .from(0)
                .size(fetchSize)
                .sort(SortOptions.of(so -> so.score(sc -> sc.order(SortOrder.Desc))))
                .trackTotalHits(t -> t.enabled(true)),
                EsDocMapper.class);
        long vectorCost = System.currentTimeMillis() - vectorStartTime;

        log.info("[Search] RRF双路查询完成: textCost={}ms({}hits), vectorCost={}ms({}hits)",
                textCost, textResponse.hits().hits().size(),
                vectorCost, vectorResponse.hits().hits().size());

        // The fused list is the one that gets paged, and its order is whatever RrfFusionUtil.fuse
        // returns.
        List<RrfFusionUtil.FusedHit<EsDocMapper>> fusedHits = RrfFusionUtil.fuse(
                textResponse.hits().hits(),
                vectorResponse.hits().hits(),
                strategy.getRrfConstant());

        // These are the slice bounds into the fused list. With 45 fused hits, page 3 of size 20
        // gives from 40 and to min(60, 45) = 45, so five hits. When from is past the end, the loop
        // adds nothing and the page is empty.
        int fromIndex = (pageNum - 1) * pageSize;
        int toIndex = Math.min(fromIndex + pageSize, fusedHits.size());

        // Highlights come only from the text path and are keyed by document id so they can be
        // reattached to fused hits that share that id.
        Map<String, Map<String, List<String>>> textHighlights = new HashMap<>();
        textResponse.hits().hits().forEach(hit -> textHighlights.put(hit.id(), hit.highlight()));
        List<Hit<EsDocMapper>> pagedHits = new ArrayList<>();
        for (int i = fromIndex; i < toIndex; i++) {
            RrfFusionUtil.FusedHit<EsDocMapper> fused = fusedHits.get(i);
            // Fused entries without a source are skipped, so a page can hold fewer than pageSize
            // hits.
            if (fused.getSource() != null) {
                // The rebuilt hit carries the fused RRF score, which convertHits later copies into
                // the result's score.
                pagedHits.add(new Hit.Builder<EsDocMapper>()
                        .index(INDEX_NAME)
                        .id(fused.getId())
                        .score(fused.getRrfScore())
                        .source(fused.getSource())
                        .highlight(textHighlights.getOrDefault(fused.getId(), Map.of()))
                        .build());
            }
        }

        // The reported total is the larger of the two path totals, not the size of their union.
        // For example, a text total of 120 and a vector total of 20 report 120.
        long total = Math.max(
                textResponse.hits().total() != null ? textResponse.hits().total().value() : 0L,
                vectorResponse.hits().total() != null ? vectorResponse.hits().total().value() : 0L);

        log.info("[Search] RRF融合完成: fusedTotal={}, paged={}, totalEstimate={}",
                fusedHits.size(), pagedHits.size(), total);

        // The fused page is wrapped in a SearchResponse so that searchV2 can convert hits and read
        // the total and the text path's aggregations the same way for both search paths.
        return createFusedResponse(pagedHits, total, textResponse.aggregations());
    }

    /**
     * Returns the first strategy whose supports() accepts the request. If none does, it falls back
     * to the one named FULL_TEXT, and failing that to the first in the list. An empty list makes
     * that last fallback throw IndexOutOfBoundsException.
     */
    private SearchStrategy selectStrategy(SearchReqDTOV2 req) {
        for (SearchStrategy strategy : strategies) {
            if (strategy.supports(req)) {
                return strategy;
            }
        }
        log.warn("[Search] 无匹配策略，回退到默认全文策略");
        return strategies.stream()
                .filter(s -> "FULL_TEXT".equals(s.getStrategyName()))
                .findFirst()
                .orElse(strategies.get(0));
    }

    /**
     * The data scope is read through the cache service keyed by user id. evictUserCache removes
     * the same entry.
     */
    private DataScopeDTO resolveDataScope(String userId) {
        return dataScopeCacheService.getDataScope(userId);
    }

    /**
     * Sort precedence is the sorts array when it yields at least one non-blank field, then the
     * single sort config, then score descending. Any order other than a case-insensitive "desc"
     * becomes ascending, so a null or misspelt order sorts ascending. Blank fields in the array
     * are skipped, and if all of them are blank the method falls through to the single sort.
     */
    private List<SortOptions> buildSortOptions(SearchReqDTOV2 req) {
        if (req.hasMultiSort()) {
            List<SortOptions> sortOptions = new ArrayList<>();
            for (SortConfig sc : req.getSorts()) {
                if (StrUtil.isNotBlank(sc.getField())) {
                    SortOrder order = "desc".equalsIgnoreCase(sc.getOrder()) ? SortOrder.Desc : SortOrder.Asc;
                    sortOptions.add(SortOptions.of(so -> so.field(f -> f
                            .field(mapSortField(sc.getField()))
                            .order(order))));
                }
            }
            if (!sortOptions.isEmpty()) {
                log.debug("[Sort] 多字段排序: fieldCount={}", sortOptions.size());
                return sortOptions;
            }
        }

        SortConfig sortConfig = req.getSortConfig();
        if (sortConfig != null && StrUtil.isNotBlank(sortConfig.getField())) {
            SortOrder order = "desc".equalsIgnoreCase(sortConfig.getOrder()) ? SortOrder.Desc : SortOrder.Asc;
            return List.of(SortOptions.of(so -> so.field(f -> f
                    .field(mapSortField(sortConfig.getField()))
                    .order(order))));
        }

        // Both fallbacks sort by score descending. A vector request without a keyword uses the
        // score sort form, and every other request sorts on the _score field.
        if (req.hasVector() && !req.hasKeyword()) {
            return List.of(SortOptions.of(so -> so.score(sc -> sc.order(SortOrder.Desc))));
        }
        return List.of(SortOptions.of(so -> so.field(f -> f.field("_score").order(SortOrder.Desc))));
    }

    /**
     * Maps request sort names to index fields, for example docTitle to docTitle.keyword and
     * reference to referenceCount. Text fields go to their keyword subfield for sorting. Unknown
     * names pass through unchanged, so callers must send names that are already index fields.
     */
    private String mapSortField(String field) {
        return switch (field) {
            case "reference" -> "referenceCount";
            case "popularity" -> "popularityScore";
            case "createTime" -> "createTime";
            case "docTitle" -> "docTitle.keyword";
            case "patientName" -> "patientName.keyword";
            case "diagnosisName" -> "diagnosisName.keyword";
            case "creatorName" -> "creatorName";
            case "ageAtVisit" -> "ageAtVisit";
            default -> field;
        };
    }

    /**
     * For each hit, the first inner hit of the content inner-hits result is written into the first
     * page, and highlight fragments then overwrite the matching fields. A pages.content highlight
     * therefore replaces inner-hit text. Hits whose source is null are left out of the result
     * list.
     */
    private List<DocSearchResultVO> convertHits(List<Hit<EsDocMapper>> hits) {
        List<DocSearchResultVO> results = new ArrayList<>(hits.size());
        for (Hit<EsDocMapper> hit : hits) {
            EsDocMapper doc = hit.source();

            Map<String, InnerHitsResult> innerHitsResultMap = hit.innerHits();
            if (innerHitsResultMap != null && innerHitsResultMap.size() > 0) {
                InnerHitsResult pageContentResult = innerHitsResultMap.get("content");
                if (pageContentResult != null && pageContentResult.hits().hits().size() > 0) {
                    // The inner-hit source is read as a plain map, and only its content key is
                    // used.
                    Map<String, String> pageData = pageContentResult.hits().hits().get(0).source().to(Map.class);
                    List<EsDocMapper.PageContent> pageContentList = doc.getPages();
                    // The pages list can be null here, since executeSingleSearch excludes pages
                    // from the source. A list with one empty page is created to hold the snippet.
                    if (pageContentList == null) {
                        pageContentList = new LinkedList<>();
                        doc.setPages(pageContentList);
                    }
                    if (pageContentList.isEmpty()) {
                        pageContentList.add(new EsDocMapper.PageContent());
                    }
                    pageContentList.get(0).setContent(pageData.get("content"));
                }
            }

            Map<String, List<String>> highlights = hit.highlight();
            if (highlights != null && !highlights.isEmpty()) {

                for (Map.Entry<String, List<String>> entry : highlights.entrySet()) {

                    // Multiple fragments for one field are joined with no separator, so two
                    // fragments "a" and "b" become "ab".
                    String value = String.join("", entry.getValue());
                    // Only these five fields and pages.content are applied. Highlights on any
                    // other field are ignored.
                    switch (entry.getKey()) {
                        case "docTitle":
                            doc.setDocTitle(value);
                            break;
                        case "orgName":
                            doc.setOrgName(value);
                            break;
                        case "patientName":
                            doc.setPatientName(value);
                            break;
                        case "creatorName":
                            doc.setCreatorName(value);
                            break;
                        case "creatorDeptName":
                            doc.setCreatorDeptName(value);
                            break;
                        case "pages.content": {
                            List<EsDocMapper.PageContent> pageContentList = doc.getPages();
                            if (pageContentList == null) {
                                pageContentList = new LinkedList<>();
                                doc.setPages(pageContentList);
                            }
                            if (pageContentList.isEmpty()) {
                                pageContentList.add(new EsDocMapper.PageContent());
                            }
                            pageContentList.get(0).setContent(value);
                            break;
                        }
                    }
                }
            }

            if (doc != null) {
                DocSearchResultVO vo = convertToVO(doc);
                // This is the Elasticsearch score for single searches, or the fused RRF score for
                // hybrid hits.
                vo.setScore(hit.score());
                results.add(vo);
            }
        }
        return results;
    }

    /**
     * Copies scalar fields one to one and keeps only the first page, as a one-entry map from page
     * index to content. It also flattens the metadata and tags lists of key/value maps into plain
     * maps.
     */
    private DocSearchResultVO convertToVO(EsDocMapper doc) {
        DocSearchResultVO vo = new DocSearchResultVO();
        vo.setDocId(doc.getDocId());
        vo.setDocTitle(doc.getDocTitle());
        vo.setDocType(doc.getDocType());
        vo.setDocCategory(doc.getDocCategory());
        vo.setOrgId(doc.getOrgId());
        vo.setOrgName(doc.getOrgName());
        vo.setPatientId(doc.getPatientId());
        vo.setPatientName(doc.getPatientName());
        vo.setGenderCode(doc.getGenderCode());
        vo.setAgeAtVisit(doc.getAgeAtVisit());
        vo.setDiagnosisCode(doc.getDiagnosisCode());
        vo.setDiagnosisName(doc.getDiagnosisName());
        vo.setChiefComplaint(doc.getChiefComplaint());
        vo.setSummaryConclusion(doc.getSummaryConclusion());
        vo.setCreatorId(doc.getCreatorId());
        vo.setCreatorName(doc.getCreatorName());
        vo.setCreatorDept(doc.getCreatorDept());
        vo.setCreatorDeptName(doc.getCreatorDeptName());
        vo.setVisitType(doc.getVisitType());
        vo.setCreateTime(doc.getCreateTime());
        vo.setIsForeign(doc.getIsForeign());
        vo.setSourceOrgId(doc.getSourceOrgId());

        // 默认加载第一页的内容
        List<EsDocMapper.PageContent> pageContentList = doc.getPages();
        if (pageContentList != null && pageContentList.size() > 0) {
            Map<String, String> pageData = new HashMap<>();
            EsDocMapper.PageContent page1 = pageContentList.get(0);
            // The page index is turned into a string key, so a page with index 1 becomes a map
            // from "1" to its content.
            pageData.put("" + page1.getPageIndex(), page1.getContent());
            vo.setPages(Arrays.asList(pageData));
        }

        List<Map<String, Object>> metaListData = doc.getMetadata();
        Map<String, Object> metaData = new HashMap<>();
        if (metaListData != null) {
            metaListData.forEach(metaItem -> {
                // Entries that are null or have no key are skipped. A repeated key keeps the last
                // value, and a null value is stored as null.
                if (metaItem != null && metaItem.get("key") != null) {
                    metaData.put(metaItem.get("key").toString(), metaItem.get("value"));
                }
            });
        }
        vo.setMetadata(metaData);

        List<Map<String, Object>> tagsListData = doc.getTags();
        Map<String, Object> tagsData = new HashMap<>();
        if (tagsListData != null) {
            tagsListData.forEach(tagItem -> {
                // The same rules as metadata apply here: keyless entries are skipped and the last
                // duplicate key wins.
                if (tagItem != null && tagItem.get("key") != null) {
                    tagsData.put(tagItem.get("key").toString(), tagItem.get("value"));
                }
            });
        }
        vo.setTags(tagsData);

        return vo;
    }

    /**
     * Returns 0 when the response has no hits section or no total.
     */
    private long extractTotal(SearchResponse<EsDocMapper> response) {
        if (response.hits() == null || response.hits().total() == null) {
            return 0L;
        }
        return response.hits().total().value();
    }

    private Map<String, Map<String, List<String>>> extractHighlights(List<Hit<EsDocMapper>> hits) {
        Map<String, Map<String, List<String>>> allHighlights = new LinkedHashMap<>();
        for (Hit<EsDocMapper> hit : hits) {
            if (hit.highlight() != null && !hit.highlight().isEmpty()) {
                allHighlights.put(hit.id(), hit.highlight());
            }
        }
        return allHighlights;
    }

    /**
     * Turns each non-blank legacy filter field into an "eq" condition joined by AND, mapping
     * deptCode to the index field creatorDept. The filters list is set only when it is non-empty,
     * so a request with no filters leaves the V2 default in place. Keyword, vector, time range and
     * paging are copied across unchanged, while sort and aggregation settings are not set.
     */
    private SearchReqDTOV2 convertToV2Request(SearchReqDTO req) {
        List<FilterCondition> filters = new ArrayList<>();
        if (StrUtil.isNotBlank(req.getDiagnosisCode())) {
            filters.add(FilterCondition.builder()
                    .field("diagnosisCode")
                    .operator("eq")
                    .value(req.getDiagnosisCode())
                    .logic(LogicOperator.AND)
                    .build());
        }
        if (StrUtil.isNotBlank(req.getVisitType())) {
            filters.add(FilterCondition.builder()
                    .field("visitType")
                    .operator("eq")
                    .value(req.getVisitType())
                    .logic(LogicOperator.AND)
                    .build());
        }
        if (StrUtil.isNotBlank(req.getPatientId())) {
            filters.add(FilterCondition.builder()
                    .field("patientId")
                    .operator("eq")
                    .value(req.getPatientId())
                    .logic(LogicOperator.AND)
                    .build());
        }
        if (StrUtil.isNotBlank(req.getPatientName())) {
            filters.add(FilterCondition.builder()
                    .field("patientName")
                    .operator("eq")
                    .value(req.getPatientName())
                    .logic(LogicOperator.AND)
                    .build());
        }
        if (StrUtil.isNotBlank(req.getDeptCode())) {
            filters.add(FilterCondition.builder()
                    .field("creatorDept")
                    .operator("eq")
                    .value(req.getDeptCode())
                    .logic(LogicOperator.AND)
                    .build());
        }
        if (StrUtil.isNotBlank(req.getDocType())) {
            filters.add(FilterCondition.builder()
                    .field("docType")
                    .operator("eq")
                    .value(req.getDocType())
                    .logic(LogicOperator.AND)
                    .build());
        }

        SearchReqDTOV2 v2 = new SearchReqDTOV2();
        v2.setKeyword(req.getKeyword());
        v2.setVector(req.getVector());
        v2.setStartTime(req.getStartTime());
        v2.setEndTime(req.getEndTime());
        v2.setPageNum(req.getPageNum());
        v2.setPageSize(req.getPageSize());
        if (!filters.isEmpty()) {
            v2.setFilters(filters);
        }
        return v2;
    }

    /**
     * For example, null or -5 gives 20, 50 stays 50, and 250 gives 100.
     */
    private int normalizePageSize(Integer pageSize) {
        if (pageSize == null || pageSize <= 0) {
            return 20;
        }
        return Math.min(pageSize, MAX_PAGE_SIZE);
    }

    /**
     * Checks existence first, then sends a partial update for an existing id or a full index call
     * for a new one. With the update, fields absent from docData keep their indexed values.
     * Failures of either the check or the write surface as an ES_SYNC_ERROR BizException.
     */
    @Override
    public void syncDocument(String docId, Object docData) {
        try {
            boolean exists = checkDocumentExists(docId);

            if (exists) {
                esClient.update(u -> u
                        .index(INDEX_NAME)
                        .id(docId)
                        .doc(docData),
                        EsDocMapper.class);
                log.info("[Sync] 文档索引更新: docId={}", docId);
            } else {
                esClient.index(i -> i
                        .index(INDEX_NAME)
                        .id(docId)
                        .document(docData));
                log.info("[Sync] 文档索引创建: docId={}", docId);
            }
        } catch (IOException e) {
            log.error("[Sync] 文档同步到ES失败: docId={}", docId, e);
            throw new BizException(ErrorCode.ES_SYNC_ERROR, "ES同步失败: " + e.getMessage(), e);
        }
    }

    /**
     * An IOException is logged as a warning and not rethrown, so the caller carries on as if the
     * delete had run.
     */
    @Override
    public void deleteDocument(String docId) {
        try {
            esClient.delete(d -> d.index(INDEX_NAME).id(docId));
            log.info("[Sync] 文档从ES删除: docId={}", docId);
        } catch (IOException e) {
            log.warn("[Sync] ES删除文档失败: docId={}", docId, e);
        }
    }

    /**
     * All checks run before the body is returned. A missing token or a missing source org fails
     * the request with a BizException before any bytes are written. The content type and header
     * set here are defaults; the streaming callback later replaces status and content type with
     * those of the remote response.
     */
    @Override
    public StreamingResponseBody viewForeignDocument(String docId, String userId, HttpServletResponse response) {
        log.info("[Foreign] 跨院文档调阅请求: docId={}, userId={}", docId, userId);

        Result<String> tokenResult = permClient.getForeignToken(docId, userId);
        // A null result, an unsuccessful result, and a null or blank token all count as no access.
        if (tokenResult == null || !tokenResult.isSuccess() || tokenResult.getData() == null || tokenResult.getData().isBlank()) {
            throw new BizException(ErrorCode.FOREIGN_TOKEN_INVALID, "外院访问令牌不存在或已过期");
        }

        String accessToken = tokenResult.getData();

        // The source org comes from the indexed document, not from the request. A missing document
        // or a failed lookup yields null and the request is rejected here.
        String sourceOrgId = lookupSourceOrgId(docId);
        if (sourceOrgId == null || sourceOrgId.isBlank()) {
            throw new BizException(ErrorCode.ES_SEARCH_ERROR, "无法获取文档来源机构信息: docId=" + docId);
        }

        String remoteBaseUrl = String.format(foreignOrgBaseUrlPattern, sourceOrgId);
        String remoteUrl = remoteBaseUrl + "/api/storage/stream?docId=" + docId;
        log.info("[Foreign] 请求源机构文件流: sourceOrgId={}, url={}", sourceOrgId, remoteUrl);

        response.setContentType("application/octet-stream");
        // Carriage returns, newlines, tabs and quotes are removed from the id before it is placed
        // in the header. This keeps it from ending the quoted filename or starting a new header
        // line.
        String safeFilename = docId.replaceAll("[\\r\\n\\t\"']", "");
        response.setHeader("Content-Disposition", "inline; filename=\"" + safeFilename + "\"");

        // The returned body runs later, when Spring writes the response. The remote call and the
        // copy both happen inside it, after this method has returned.
        return outputStream -> {
            try {
                restTemplate.execute(
                        remoteUrl,
                        HttpMethod.GET,
                        (ClientHttpRequest request) -> {
                            // The token from the permission client is sent to the remote org as a
                            // bearer token.
                            request.getHeaders().set("Authorization", "Bearer " + accessToken);
                        },
                        (ClientHttpResponse clientHttpResponse) -> {
                            // The remote status and content type are copied before any body bytes
                            // are written, because they cannot change once the servlet response is
                            // committed.
                            response.setStatus(clientHttpResponse.getStatusCode().value());
                            String contentType = clientHttpResponse.getHeaders().getContentType() != null
                                    ? clientHttpResponse.getHeaders().getContentType().toString()
                                    : "application/octet-stream";
                            response.setContentType(contentType);
                            InputStream body = clientHttpResponse.getBody();
                            if (body != null) {
                                // The remote body is copied to the client as it is read, instead
                                // of being loaded into memory as a whole.
                                body.transferTo(outputStream);
                            }
                            return null;
                        }
                );
                outputStream.flush();
                log.info("[Foreign] 跨院文档调阅完成: docId={}, userId={}", docId, userId);
            } catch (Exception e) {
                log.error("[Foreign] 跨院文档调阅异常: docId={}, error={}", docId, e.getMessage(), e);
                throw new BizException(ErrorCode.FOREIGN_DOC_FETCH_ERROR, "获取外院文档失败: " + e.getMessage());
            }
        };
    }

    /**
     * Reads the document by id and returns its sourceOrgId. It returns null when the document is
     * absent, has no source, or the read throws an IOException.
     */
    private String lookupSourceOrgId(String docId) {
        try {
            GetResponse<EsDocMapper> getResponse = esClient.get(g -> g
                    .index(INDEX_NAME)
                    .id(docId),
                    EsDocMapper.class);
            
            if (getResponse == null || !getResponse.found() || getResponse.source() == null) {
                return null;
            }
            return getResponse.source().getSourceOrgId();
        } catch (IOException e) {
            log.error("[Foreign] 从ES查询来源机构失败: docId={}", docId, e);
            return null;
        }
    }

    /**
     * An IOException here becomes an ES_SYNC_ERROR BizException directly, so syncDocument's own
     * IOException catch never sees it.
     */
    private boolean checkDocumentExists(String docId) {
        try {
            return esClient.exists(e -> e.index(INDEX_NAME).id(docId)).value();
        } catch (IOException e) {
            throw new BizException(ErrorCode.ES_SYNC_ERROR, "ES同步失败: " + e.getMessage(), e);
        }
    }

    /**
     * Builds a minimal SearchResponse so hybrid results flow through the same conversion as single
     * searches. Took, timedOut and the shard counts are fixed values rather than measured ones.
     * The total is marked exact (Eq) even though it is the larger of the two path totals.
     */
    private SearchResponse<EsDocMapper> createFusedResponse(List<Hit<EsDocMapper>> hits, long total,
            Map<String, Aggregate> aggregations) {
        return SearchResponse.of(s -> s
                .hits(h -> h
                        .hits(hits)
                        .total(t -> t.value(total).relation(TotalHitsRelation.Eq)))
                .aggregations(aggregations)
                .took(0)
                .timedOut(false)
                .shards(sh -> sh.total(1).successful(1).skipped(0).failed(0)));
    }

    /**
     * Detail and related-document lookups are passed unchanged to DocumentDetailService.
     */
    public DocDetailVO getDocumentDetail(String docId, String userId) {
        log.info("[Detail] 委托获取文档详情: docId={}, userId={}", docId, userId);
        return documentDetailService.getDocumentDetail(docId, userId);
    }

    public List<DocSearchResultVO> getRelatedDocuments(String docId, String userId, int limit) {
        log.info("[Related] 委托获取相关文档: docId={}, userId={}, limit={}", docId, userId, limit);
        return documentDetailService.getRelatedDocuments(docId, userId, limit);
    }

    /**
     * Returns the data-scope cache statistics as reported by the cache service.
     */
    public DataScopeCacheService.CacheStats getCacheStats() {
        return dataScopeCacheService.getStats();
    }

    /**
     * Removes the user's cached data scope, so the next search resolves it again through the cache
     * service.
     */
    public void evictUserCache(String userId) {
        log.info("[Cache] 清除用户缓存: userId={}", userId);
        dataScopeCacheService.evict(userId);
    }

    /**
     * Boxes the vector for the kNN builder, so {0.1f, 0.2f} becomes [0.1, 0.2]. A null array
     * becomes an empty list.
     */
    private List<Float> convertToFloatList(float[] arr) {
        if (arr == null) return List.of();
        List<Float> result = new ArrayList<>(arr.length);
        for (float v : arr) result.add(v);
        return result;
    }
}
