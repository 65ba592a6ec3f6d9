/*
 * Exposes the document search HTTP API. Each user-facing endpoint reads the current user from
 * UserContextHolder, rejects the request as unauthorized when there is no user id, and then
 * delegates to a search or suggestion service. The V2 search, category search, aggregation and
 * advanced-aggregation endpoints all call the same searchV2; they differ only in how they adjust
 * the request beforehand or trim the result afterwards. V1 search and the cross-hospital file
 * stream go through the DocSearchService interface, while V2 search, detail, related documents and
 * cache stats use DocSearchServiceImpl directly. The two internal endpoints skip the login check.
 */
package com.weldanex.search.controller;

import com.weldanex.common.audit.OperLog;
import com.weldanex.common.context.UserContext;
import com.weldanex.common.context.UserContextHolder;
import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.common.result.Result;
import com.weldanex.search.dto.AggBucket;
import com.weldanex.search.dto.DocDetailVO;
import com.weldanex.search.dto.SearchReqDTO;
import com.weldanex.search.dto.SearchReqDTOV2;
import com.weldanex.search.dto.SearchResultVO;
import com.weldanex.search.dto.SearchResultVOV2;
import com.weldanex.search.dto.SuggestionItem;
import com.weldanex.search.service.DataScopeCacheService;
import com.weldanex.search.service.DocSearchService;
import com.weldanex.search.service.IndexService;
import com.weldanex.search.service.SearchSuggestService;
import com.weldanex.search.service.impl.DocSearchServiceImpl;
import com.weldanex.search.vo.DocSearchResultVO;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.Valid;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * 医疗文档智能检索控制器 V2
 *
 * 核心检索接口：
 * - POST   /v2/search                   综合检索 V2（全文 + 向量 + RRF + 嵌套 + 多字段排序 + 高亮）
 * - POST   /v2/search/category/{cat}    分类检索（指定单个文档分类）
 * - POST   /search                      综合检索 V1（向后兼容）
 * - POST   /v2/search/aggregations      聚合查询（获取各维度统计）
 * - POST   /v2/search/advanced-agg      高级聚合（范围、日期直方图等）
 * - GET    /v2/search/suggest           关键词补全建议
 * - GET    /v2/search/suggest/hot       热门搜索建议
 * - GET    /v2/search/suggest/categories 分类维度建议
 * - GET    /v2/search/detail/{docId}    文档详情
 * - GET    /v2/search/related/{docId}   相关文档推荐
 *
 * 跨院调阅：
 * - GET    /search/foreign/view/{docId}  跨院文档调阅
 *
 * 内部管理：
 * - DELETE /internal/search/index        删除 ES 索引
 * - GET    /internal/search/cache/stats  缓存统计信息
 */
@RestController
@Tag(name = "医疗文档智能检索", description = "全文检索/向量检索/混合RRF检索/聚合统计/搜索建议/跨院调阅")
public class DocSearchController {

    private static final Logger log = LoggerFactory.getLogger(DocSearchController.class);

    /**
     * Held as the concrete class. The calls made through it (searchV2, getDocumentDetail,
     * getRelatedDocuments, getCacheStats) are a different set from those made through
     * searchServiceLegacy (search, viewForeignDocument).
     */
    private final DocSearchServiceImpl searchService;
    private final DocSearchService searchServiceLegacy;
    private final IndexService indexService;
    private final SearchSuggestService suggestService;

    public DocSearchController(DocSearchServiceImpl searchService,
                                DocSearchService searchServiceLegacy,
                                IndexService indexService,
                                SearchSuggestService suggestService) {
        this.searchService = searchService;
        this.searchServiceLegacy = searchServiceLegacy;
        this.indexService = indexService;
        this.suggestService = suggestService;
    }

    // ==================== V2 综合检索接口 ====================

    /**
     * 综合文档检索 V2（核心入口）
     *
     * 支持：
     * - 全文搜索
     * - 向量检索
     * - 混合检索（RRF 融合）
     * - 嵌套条件组
     * - 多字段排序
     * - 关键词高亮
     * - Facet 聚合统计
     *
     * @param req 检索请求体 SearchReqDTOV2
     * @return Result 包含 SearchResultVOV2
     */
    @PostMapping("/v2/search")
    @Operation(summary = "综合文档检索 V2", description = "支持全文搜索、向量检索、混合RRF融合、嵌套条件组、多字段排序、关键词高亮、Facet聚合统计")
    public Result<SearchResultVOV2> searchV2(@Valid @RequestBody SearchReqDTOV2 req) {
        // The context is read per request from the holder. A missing context and a null user id
        // both end in AUTH_UNAUTHORIZED before any search work starts. Every user-facing endpoint
        // below repeats the same guard.
        UserContext userContext = UserContextHolder.getContext();
        if (userContext == null || userContext.getUserId() == null) {
            throw new BizException(ErrorCode.AUTH_UNAUTHORIZED, "用户未登录");
        }

        String userId = userContext.getUserId();
        log.info("[Controller] 收到V2检索请求: userId={}, keyword={}, category={}, hasVector={}, hasConditionGroups={}, hasMultiSort={}",
                userId, req.getKeyword(), req.getSearchCategory(), req.hasVector(), req.hasConditionGroups(), req.hasMultiSort());

        // The caller's user id travels with the request into the service. The result's total and
        // cost time are then logged before the result is wrapped in a success Result.
        SearchResultVOV2 result = searchService.searchV2(req, userId);

        log.info("[Controller] V2检索响应: userId={}, total={}, cost={}ms",
                userId, result.getTotal(), result.getCostTimeMs());
        return Result.success(result);
    }

    /**
     * 分类检索：按指定文档分类独立检索
     *
     * 支持 CLINICAL（诊疗文档）、REPORT（检查报告）、
     * PRESCRIPTION（处方记录）、DISCHARGE（出院小结）四类
     *
     * @param category 文档分类路径变量
     * @param req      检索请求体
     * @return Result 包含 SearchResultVOV2
     */
    @PostMapping("/v2/search/category/{category}")
    @Operation(summary = "分类检索", description = "按文档分类独立检索 (CLINICAL/REPORT/PRESCRIPTION/DISCHARGE)")
    public Result<SearchResultVOV2> searchByCategory(
            @PathVariable("category") String category,
            @Valid @RequestBody SearchReqDTOV2 req) {
        UserContext userContext = UserContextHolder.getContext();
        if (userContext == null || userContext.getUserId() == null) {
            throw new BizException(ErrorCode.AUTH_UNAUTHORIZED, "用户未登录");
        }

        log.info("[Controller] 分类检索: userId={}, category={}", userContext.getUserId(), category);
        // The path segment overrides any searchCategory in the body and is upper-cased first, so
        // /v2/search/category/report searches with REPORT. The value is not checked against the
        // four listed categories here, so any other string is passed on to searchV2 as it is.
        req.setSearchCategory(category.toUpperCase());
        return Result.success(searchService.searchV2(req, userContext.getUserId()));
    }

    /**
     * 综合文档检索 V1（向后兼容接口）
     *
     * @param req 检索请求体 SearchReqDTO
     * @return Result 包含 SearchResultVO
     */
    @PostMapping("/search")
    @Operation(summary = "综合文档检索 (V1兼容)", description = "向后兼容接口，内部升级为V2处理")
    public Result<SearchResultVO> searchV1(@Valid @RequestBody SearchReqDTO req) {
        UserContext userContext = UserContextHolder.getContext();
        if (userContext == null || userContext.getUserId() == null) {
            throw new BizException(ErrorCode.AUTH_UNAUTHORIZED, "用户未登录");
        }

        log.info("[Controller] V1兼容检索: userId={}, keyword={}", userContext.getUserId(), req.getKeyword());
        // V1 requests go straight to the interface's search with the V1 DTO and user id; this
        // controller does no conversion to SearchReqDTOV2.
        return Result.success(searchServiceLegacy.search(req, userContext.getUserId()));
    }

    // ==================== 分面 Facet 聚合查询接口 ====================

    /**
     * 获取各维度的筛选条件聚合统计
     *
     * 用于前端筛选面板动态展示可选值
     *
     * @param req 检索请求体
     * @return Result 包含各维度的聚合统计数据，无聚合时为空 Map
     */
    @PostMapping("/v2/search/aggregations")
    @Operation(summary = "获取筛选条件聚合统计", description = "返回各维度的文档数量分布，用于侧边栏动态筛选")
    public Result<Map<String, List<AggBucket>>> getAggregations(
            @Valid @RequestBody SearchReqDTOV2 req) {
        UserContext userContext = UserContextHolder.getContext();
        if (userContext == null || userContext.getUserId() == null) {
            throw new BizException(ErrorCode.AUTH_UNAUTHORIZED, "用户未登录");
        }

        // Runs a full V2 search and keeps only its aggregation map. When the service returns no
        // aggregations, the caller gets an empty map rather than null. Any hits that the request's
        // page size asks for are computed but discarded.
        SearchResultVOV2 result = searchService.searchV2(req, userContext.getUserId());
        return Result.success(result.getAggregations() != null ? result.getAggregations() : Collections.emptyMap());
    }

    // ==================== 高级聚合查询接口 ====================

    /**
     * 高级聚合查询：支持范围聚合、日期直方图、统计聚合、过滤聚合和嵌套聚合
     *
     * aggOnly 模式：当 aggOnly=true 时，pageSize 置为 0，仅返回聚合结果
     *
     * @param req 检索请求体（含 aggConfigs 高级聚合配置）
     * @return Result 包含聚合分析结果
     */
    @PostMapping("/v2/search/advanced-agg")
    @Operation(summary = "高级聚合查询", description = "支持范围聚合、日期直方图、统计聚合、过滤聚合和嵌套聚合")
    public Result<SearchResultVOV2> advancedAggregation(
            @Valid @RequestBody SearchReqDTOV2 req) {
        UserContext userContext = UserContextHolder.getContext();
        if (userContext == null || userContext.getUserId() == null) {
            throw new BizException(ErrorCode.AUTH_UNAUTHORIZED, "用户未登录");
        }

        // The config count falls back to 0 when aggConfigs is null, so the log line works even for
        // requests that carry no advanced aggregation settings.
        log.info("[Controller] 高级聚合查询: userId={}, aggConfigCount={}, aggOnly={}",
                userContext.getUserId(),
                req.getAggConfigs() != null ? req.getAggConfigs().size() : 0,
                req.isAggOnly());

        // aggOnly 模式：设置 pageSize=0，不返回 hits，仅返回聚合
        if (req.isAggOnly()) {
            // The request object is changed in place before the search, so the service is asked
            // for zero hits. Without aggOnly, the client's own page size stands and hits come back
            // alongside the aggregations.
            req.setPageSize(0);
        }

        SearchResultVOV2 result = searchService.searchV2(req, userContext.getUserId());
        return Result.success(result);
    }

    // ==================== 搜索建议接口 ====================

    /**
     * 关键词补全建议
     *
     * 基于用户输入前缀，从 ES 索引中提取高频词条作为补全建议
     *
     * @param prefix 搜索前缀关键词
     * @param size   返回建议数量（默认 10）
     * @return Result 包含补全建议列表
     */
    @GetMapping("/v2/search/suggest")
    @Operation(summary = "关键词补全建议", description = "基于用户输入前缀，从ES索引中提取高频词条作为补全建议")
    public Result<List<SuggestionItem>> getSuggestions(
            @Parameter(description = "搜索前缀关键词") @RequestParam String prefix,
            @Parameter(description = "返回建议数量") @RequestParam(defaultValue = "10") int size) {
        UserContext userContext = UserContextHolder.getContext();
        if (userContext == null || userContext.getUserId() == null) {
            throw new BizException(ErrorCode.AUTH_UNAUTHORIZED, "用户未登录");
        }

        log.debug("[Controller] 关键词补全建议: prefix={}, size={}", prefix, size);
        // The prefix and size are passed on without checks, and size is 10 when the parameter is
        // absent. The user id serves only the login check and is not given to the suggestion
        // service, so results do not depend on the caller.
        return Result.success(suggestService.getCompletionSuggestions(prefix, size));
    }

    /**
     * 热门搜索建议
     *
     * 返回最热门的诊断名称、科室等词条，适用于首页搜索框默认推荐
     *
     * @param size 返回建议数量（默认 10）
     * @return Result 包含热门搜索建议列表
     */
    @GetMapping("/v2/search/suggest/hot")
    @Operation(summary = "热门搜索建议", description = "返回最热门的诊断名称、科室等词条，适用于首页搜索框默认推荐")
    public Result<List<SuggestionItem>> getHotSuggestions(
            @Parameter(description = "返回建议数量") @RequestParam(defaultValue = "10") int size) {
        UserContext userContext = UserContextHolder.getContext();
        if (userContext == null || userContext.getUserId() == null) {
            throw new BizException(ErrorCode.AUTH_UNAUTHORIZED, "用户未登录");
        }

        log.debug("[Controller] 热门搜索建议: size={}", size);
        // As with completion, the caller is checked but not passed on, so every logged-in user
        // gets the same hot list for a given size.
        return Result.success(suggestService.getHotSearchSuggestions(size));
    }

    /**
     * 分类维度建议（可用文档分类、就诊类型等维度值）
     *
     * 返回前端筛选面板所需的维度值列表
     *
     * @return Result 包含分类维度建议列表
     */
    @GetMapping("/v2/search/suggest/categories")
    @Operation(summary = "分类维度建议", description = "返回可用的文档分类、就诊类型等维度值列表，用于前端构建筛选面板")
    public Result<Map<String, List<SuggestionItem>>> getCategorySuggestions() {
        UserContext userContext = UserContextHolder.getContext();
        if (userContext == null || userContext.getUserId() == null) {
            throw new BizException(ErrorCode.AUTH_UNAUTHORIZED, "用户未登录");
        }

        log.debug("[Controller] 分类维度建议");
        // Takes no parameters and does not pass the user on; the service alone decides which
        // dimensions and values come back.
        return Result.success(suggestService.getCategorySuggestions());
    }

    // ==================== 文档详情接口 ====================

    /**
     * 文档详情（完整内容 + 元信息）
     *
     * 返回文档完整内容、元信息及格式化展示文本
     *
     * @param docId 文档ID 路径变量
     * @return Result 包含 DocDetailVO
     */
    @GetMapping("/v2/search/detail/{docId}")
    @Operation(summary = "文档详情", description = "获取文档完整内容、元信息及格式化展示文本")
    public Result<DocDetailVO> getDocumentDetail(@PathVariable("docId") String docId) {
        UserContext userContext = UserContextHolder.getContext();
        if (userContext == null || userContext.getUserId() == null) {
            throw new BizException(ErrorCode.AUTH_UNAUTHORIZED, "用户未登录");
        }

        // Unlike the suggestion endpoints, this passes the caller's user id to the service along
        // with the document id.
        return Result.success(searchService.getDocumentDetail(docId, userContext.getUserId()));
    }

    // ==================== V2 相关文档接口 ====================

    /**
     * 相关文档推荐（基于向量相似度）
     *
     * @param docId 文档ID 路径变量
     * @param limit 返回数量（默认 5）
     * @return Result 包含相关文档列表
     */
    @GetMapping("/v2/search/related/{docId}")
    @Operation(summary = "相关文档推荐", description = "基于向量相似度的相关文档推荐")
    public Result<List<DocSearchResultVO>> getRelatedDocuments(
            @PathVariable("docId") String docId,
            @RequestParam(defaultValue = "5") int limit) {
        UserContext userContext = UserContextHolder.getContext();
        if (userContext == null || userContext.getUserId() == null) {
            throw new BizException(ErrorCode.AUTH_UNAUTHORIZED, "用户未登录");
        }
        // 边界校验：非正数取默认 5，上限 50
        if (limit <= 0) limit = 5;
        // For example, limit=0 or limit=-3 becomes 5, limit=200 becomes 50, and any value from 1
        // to 50 passes through unchanged.
        if (limit > 50) limit = 50;
        // The clamped limit goes to the concrete service together with the document id and the
        // caller's user id.
        return Result.success(searchService.getRelatedDocuments(docId, userContext.getUserId(), limit));
    }

    // ==================== 跨院调阅接口 ====================

    /**
     * 跨院文档调阅：通过令牌从源机构拉取外院文档文件流
     *
     * @param docId    文档 ID
     * @param response HTTP 响应对象
     * @return StreamingResponseBody 文件流
     */
    @GetMapping("/search/foreign/view/{docId}")
    @OperLog(title = "跨院文档调阅", businessType = "EXPORT")
    @Operation(summary = "跨院文档调阅", description = "通过令牌从源机构拉取外院文档文件流")
    public StreamingResponseBody viewForeignDocument(@PathVariable("docId") String docId,
                                                      HttpServletResponse response) {
        UserContext userContext = UserContextHolder.getContext();
        if (userContext == null || userContext.getUserId() == null) {
            throw new BizException(ErrorCode.AUTH_UNAUTHORIZED, "用户未登录");
        }

        log.info("[Controller] 跨院文档调阅: docId={}, userId={}", docId, userContext.getUserId());
        // The service receives the raw HttpServletResponse as well as the ids. It returns a
        // StreamingResponseBody, which Spring MVC writes to the response after this method has
        // returned. This means the login check and the log line run before any file bytes are
        // streamed.
        return searchServiceLegacy.viewForeignDocument(docId, userContext.getUserId(), response);
    }

    // ==================== 内部管理接口 ====================

    /** 删除 ES 索引（内部管理用） */
    @DeleteMapping("/internal/search/index")
    @Operation(summary = "删除ES索引")
    public Result<Void> deleteIndex() {
        // Like getCacheStats, this endpoint skips the login check the other endpoints perform; it
        // takes no input and returns an empty success result once deleteIndex returns.
        indexService.deleteIndex();
        return Result.success();
    }

    /**
     * 获取数据范围缓存统计信息
     *
     * 查看数据范围缓存的命中率、大小等指标
     *
     * @return Result 包含 CacheStats
     */
    @GetMapping("/internal/search/cache/stats")
    @Operation(summary = "缓存统计信息", description = "查看数据范围缓存的命中率、大小等指标")
    public Result<DataScopeCacheService.CacheStats> getCacheStats() {
        // Returns the CacheStats object from the concrete service directly as the response body,
        // with no user check and no parameters.
        return Result.success(searchService.getCacheStats());
    }
}
