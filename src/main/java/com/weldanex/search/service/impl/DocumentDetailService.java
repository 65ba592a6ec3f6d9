/*
 * Serves one medical document by id and a list of documents related to it, each gated by the
 * user's data scope from DataScopeCacheService. For the detail view, the document is fetched by
 * id, checked with hasPermission and mapped to DocDetailVO with assembled full content. For
 * related documents, a kNN search on the source's clinicalVector is used when a vector exists.
 * Otherwise a text multi_match is built from its diagnosis, complaint and summary. Permission
 * filtering runs after retrieval in both paths, so fewer than limit results can come back. The
 * detail and kNN paths turn IOException into BizException, while the text fallback returns an
 * empty list.
 */
package com.weldanex.search.service.impl;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch._types.SortOrder;
import co.elastic.clients.elasticsearch.core.GetResponse;
import co.elastic.clients.elasticsearch.core.SearchResponse;

import com.weldanex.api.dto.DataScopeDTO;
import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.search.dto.DocDetailVO;
import com.weldanex.search.es.EsDocMapper;
import com.weldanex.search.service.DataScopeCacheService;
import com.weldanex.search.vo.DocSearchResultVO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 文档详情 + 相关文档推荐服务
 *
 * <p>功能: 文档详情查询(按DocId) + 语义相似度相关文档推荐
 * <p>相似度算法: 基于clinicalVector的kNN向量相似度, 返回Top-N个最相似文档
 *
 * <p>推荐策略:
 * <ol>
 *   <li>首选: 向量语义相似度 (clinicalVector kNN)</li>
 *   <li>降级: 主诉/小结/诊断名称/标题的文本匹配 (文本相似)</li>
 * </ol>
 */
@Service
public class DocumentDetailService {

    private static final Logger log = LoggerFactory.getLogger(DocumentDetailService.class);

    /**
     * Same index name as the suggestion service; get and search calls here all target it.
     */
    private static final String INDEX_NAME = "medical_doc_index";

    private final ElasticsearchClient esClient;
    private final DataScopeCacheService dataScopeCacheService;

    public DocumentDetailService(ElasticsearchClient esClient,
                                 DataScopeCacheService dataScopeCacheService) {
        this.esClient = esClient;
        this.dataScopeCacheService = dataScopeCacheService;
    }

    /**
     * 获取文档详情: 根据DocId查询ES中的完整文档信息
     *
     * <p>处理流程:
     * <ol>
     *   <li>根据DocId从ES获取文档</li>
     *   <li>校验用户数据域权限 (防止越权访问)</li>
     *   <li>转换为DocDetailVO返回</li>
     * </ol>
     *
     * @param docId  文档唯一标识
     * @param userId 当前用户ID (用于权限校验)
     * @return 文档详情VO
     * @throws BizException 文档不存在、越权访问或ES查询失败
     */
    public DocDetailVO getDocumentDetail(String docId, String userId) {
        long startTime = System.currentTimeMillis();

        try {
            // 1. 根据DocId直接查询ES (精确查找)
            GetResponse<EsDocMapper> getResponse = esClient.get(g -> g
                            .index(INDEX_NAME)
                            .id(docId),
                    EsDocMapper.class
            );

            // A missing id is reported with ES_SEARCH_ERROR, distinct from the
            // FOREIGN_TOKEN_INVALID used for an out-of-scope document.
            if (getResponse == null || !getResponse.found()) {
                log.warn("[DocDetail] 文档不存在: docId={}", docId);
                throw new BizException(ErrorCode.ES_SEARCH_ERROR, "文档不存在: " + docId);
            }

            EsDocMapper doc = getResponse.source();

            // 2. 校验用户数据域权限 (防止通过直接传入docId绕过数据过滤)
            DataScopeDTO scope = dataScopeCacheService.getDataScope(userId);
            // The permission check runs after the fetch, so a document that exists but is outside
            // the user's scope is rejected here and is never mapped.
            if (!hasPermission(doc, scope)) {
                log.warn("[DocDetail] 无权限访问文档: docId={}, userId={}", docId, userId);
                throw new BizException(ErrorCode.FOREIGN_TOKEN_INVALID, "无权限访问该文档");
            }

            // 3. 转换为DocDetailVO
            DocDetailVO detail = convertToDetailVO(doc);

            long costTime = System.currentTimeMillis() - startTime;
            log.info("[DocDetail] 文档详情获取完成: docId={}, cost={}ms", docId, costTime);

            return detail;

        } catch (IOException e) {
            log.error("[DocDetail] ES查询异常: docId={}, error={}", docId, e.getMessage(), e);
            // Only IOException is wrapped here; the BizExceptions thrown above are not
            // IOExceptions and reach the caller unchanged.
            throw new BizException(ErrorCode.ES_SEARCH_ERROR, "查询文档详情失败: " + e.getMessage(), e);
        }
    }

    /**
     * 获取相关文档推荐: 基于clinicalVector语义相似度
     *
     * <p>算法流程:
     * <ol>
     *   <li>获取源文档的clinicalVector向量</li>
     *   <li>使用ES kNN查询索引, 召回向量空间最近邻文档</li>
     *   <li>结合数据域权限过滤, 仅返回用户可见的相关文档</li>
     *   <li>按相似度得分降序排列, 返回Top-N</li>
     * </ol>
     *
     * <p>降级策略: 如果源文档无向量数据, 降级为文本匹配推荐
     *
     * @param docId     源文档ID
     * @param userId    当前用户ID
     * @param limit     返回数量限制
     * @return 相关文档列表 (简化版VO)
     */
    public List<DocSearchResultVO> getRelatedDocuments(String docId, String userId, int limit) {
        long startTime = System.currentTimeMillis();

        // In the kNN request below, the source is excluded inside the kNN filter, and size(limit)
        // caps the hits. Example: limit 5 gives k = 15 and numCandidates = max(25, 15) = 25; limit
        // 1 gives k = 11 and numCandidates = max(5, 11) = 11.
        try {
            // 1. 获取源文档的向量 (用于kNN查询)
            EsDocMapper sourceDoc = fetchSourceDocument(docId);
            // fetchSourceDocument returns null both for a missing document and for an IOException,
            // so either case goes to the text path.
            if (sourceDoc == null || sourceDoc.getClinicalVector() == null) {
                // 降级: 使用文本匹配策略
                log.info("[Related] 源文档无向量数据，使用文本相似度: docId={}", docId);
                // The text path fetches the source again; if it is still missing, the result is an
                // empty list rather than an exception.
                return getRelatedByText(docId, userId, limit);
            }

            // 2. 构建kNN查询
            SearchResponse<EsDocMapper> response = esClient.search(s -> s
                            .index(INDEX_NAME)
                            // kNN向量搜索
                            .knn(k -> k
                                    .field("clinicalVector")
                                    .queryVector(convertToFloatList(sourceDoc.getClinicalVector()))
                                    .k(limit + 10)  // 多召回一些
                                    .numCandidates(Math.max(limit * 5, limit + 10))
                                    // 排除源文档自身
                                    .filter(q -> q.bool(b -> b
                                            .mustNot(mn -> mn.ids(i -> i.values(List.of(docId))))
                                    ))
                            )
                            .size(limit)
                            .sort(so -> so.score(sc -> sc.order(SortOrder.Desc)))
                            .trackTotalHits(t -> t.enabled(true)),
                    EsDocMapper.class
            );

            // 3. 转换结果并按用户数据域权限过滤
            DataScopeDTO scope = dataScopeCacheService.getDataScope(userId);
            // Hits are filtered after the search, so out-of-scope documents reduce the count.
            // Example: with limit 5 and two hits the user may not see, three results return, and a
            // null scope drops every hit.
            List<DocSearchResultVO> results = response.hits().hits().stream()
                    .map(hit -> {
                        EsDocMapper doc = hit.source();
                        if (doc != null && scope != null && hasPermission(doc, scope)) {
                            DocSearchResultVO vo = convertToSimpleVO(doc);
                            // The kNN similarity score is carried into the simplified VO; the
                            // mapper itself never sets a score.
                            vo.setScore(hit.score());
                            return vo;
                        }
                        return null;
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

            long costTime = System.currentTimeMillis() - startTime;
            log.info("[Related] 相关文档推荐完成: sourceDocId={}, resultCount={}, cost={}ms",
                    docId, results.size(), costTime);

            return results;

        } catch (IOException e) {
            log.error("[Related] ES查询异常: docId={}, error={}", docId, e.getMessage(), e);
            throw new BizException(ErrorCode.ES_SEARCH_ERROR, "查询相关文档失败: " + e.getMessage(), e);
        }
    }

    /**
     * 基于文本相似度的相关文档推荐 (向量数据不可用时的降级方案)
     *
     * <p>匹配维度: 主诉、小结、诊断名称、文档标题的文本匹配
     *
     * @param docId  源文档ID
     * @param userId 当前用户ID
     * @param limit  返回数量限制
     * @return 相关文档列表
     */
    private List<DocSearchResultVO> getRelatedByText(String docId, String userId, int limit) {
        // Repeats the get done by the caller, so this method can also run on its own.
        try {
            EsDocMapper sourceDoc = fetchSourceDocument(docId);
            if (sourceDoc == null) {
                return List.of();
            }

            // 使用源文档的关键信息构建文本查询
            String queryText = buildQueryText(sourceDoc);

            // must_not on the source id keeps the document from matching itself. Complaint x3 and
            // summary x2 outweigh diagnosis and title, and fuzziness AUTO tolerates spelling
            // variation.
            SearchResponse<EsDocMapper> response = esClient.search(s -> s
                            .index(INDEX_NAME)
                            .query(q -> q.bool(b -> b
                                    .mustNot(mn -> mn.ids(i -> i.values(List.of(docId))))
                                    .must(m -> m.multiMatch(mm -> mm
                                            .fields("chiefComplaint^3", "summaryConclusion^2",
                                                    "diagnosisName^1.5", "docTitle^1")
                                            .query(queryText)
                                            .fuzziness("AUTO")))
                            ))
                            .size(limit)
                            .sort(so -> so.score(sc -> sc.order(SortOrder.Desc)))
                            .trackTotalHits(t -> t.enabled(true)),
                    EsDocMapper.class
            );

            // 按用户数据域权限过滤
            DataScopeDTO scope = dataScopeCacheService.getDataScope(userId);
            // Same post-filtering as the kNN path: hits lacking a source or outside the user's
            // scope are dropped.
            return response.hits().hits().stream()
                    .map(hit -> {
                        EsDocMapper doc = hit.source();
                        if (doc != null && scope != null && hasPermission(doc, scope)) {
                            DocSearchResultVO vo = convertToSimpleVO(doc);
                            vo.setScore(hit.score());
                            return vo;
                        }
                        return null;
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

        } catch (IOException e) {
            // Unlike the kNN path, a failure here is logged and answered with an empty list rather
            // than a BizException.
            log.error("[RelatedByText] 查询异常: docId={}", docId, e);
            return List.of();
        }
    }

    /**
     * 从ES获取源文档 (仅用于相关推荐场景)
     */
    private EsDocMapper fetchSourceDocument(String docId) {
        try {
            GetResponse<EsDocMapper> getResponse = esClient.get(g -> g
                            .index(INDEX_NAME)
                            .id(docId),
                    EsDocMapper.class
            );
            // A response that is null or not found maps to null, which callers treat as no source
            // document.
            return (getResponse != null && getResponse.found()) ? getResponse.source() : null;
        } catch (IOException e) {
            log.error("[fetchSource] 获取源文档失败: docId={}", docId, e);
            return null;
        }
    }

    /**
     * 根据源文档构建文本查询字符串
     */
    private String buildQueryText(EsDocMapper doc) {
        // Concatenates diagnosis, complaint and summary, each followed by a space, then trims the
        // trailing space. The title is not included even though it is searched, and when all three
        // fields are null the result is an empty string.
        StringBuilder sb = new StringBuilder();
        if (doc.getDiagnosisName() != null) {
            sb.append(doc.getDiagnosisName()).append(" ");
        }
        if (doc.getChiefComplaint() != null) {
            sb.append(doc.getChiefComplaint()).append(" ");
        }
        if (doc.getSummaryConclusion() != null) {
            // 取前200字 (避免查询过长)
            String summary = doc.getSummaryConclusion();
            // Example: a 350-char summary contributes only its first 200 chars; length counts
            // UTF-16 units, not words.
            if (summary.length() > 200) {
                summary = summary.substring(0, 200);
            }
            sb.append(summary).append(" ");
        }
        return sb.toString().trim();
    }

    /**
     * 校验用户对文档的访问权限
     */
    private boolean hasPermission(EsDocMapper doc, DataScopeDTO scope) {
        // 拥有全部访问权限
        if (scope.isHasFullAccess()) {
            // Access is granted by any one of three checks, tried in order: full access, an
            // explicit document id grant, or the creator department being visible.
            return true;
        }
        // 在指定文档白名单内
        if (scope.getGrantedDocIds() != null && scope.getGrantedDocIds().contains(doc.getDocId())) {
            return true;
        }
        // 文档创建科室在可见范围内
        if (scope.getVisibleDeptCodes() != null
                && doc.getCreatorDept() != null
                && scope.getVisibleDeptCodes().contains(doc.getCreatorDept())) {
            return true;
        }
        // Reached only when none of the three grants applies.
        return false;
    }

    /**
     * 将ES实体转换为完整的文档详情VO
     */
    private DocDetailVO convertToDetailVO(EsDocMapper doc) {
        // Detail mapping carries the creator name and department name but not creatorId or
        // creatorDept, which only the list VO sets.
        return DocDetailVO.builder()
                .docId(doc.getDocId())
                .docTitle(doc.getDocTitle())
                .docType(doc.getDocType())
                .orgId(doc.getOrgId())
                .patientId(doc.getPatientId())
                .patientName(doc.getPatientName())
                .genderCode(doc.getGenderCode())
                .ageAtVisit(doc.getAgeAtVisit())
                .creatorName(doc.getCreatorName())
                .creatorDeptName(doc.getCreatorDeptName())
                .visitType(doc.getVisitType())
                .diagnosisCode(doc.getDiagnosisCode())
                .diagnosisName(doc.getDiagnosisName())
                .chiefComplaint(doc.getChiefComplaint())
                .summaryConclusion(doc.getSummaryConclusion())
                .createTime(doc.getCreateTime())
                .isForeign(doc.getIsForeign())
                .sourceOrgId(doc.getSourceOrgId())
                // 组合全文内容 (由主诉、诊断、小结拼接)
                .fullContent(buildFullContent(doc))
                .build();
    }

    /**
     * 组合文档全文内容 (用于前端展示)
     */
    private String buildFullContent(EsDocMapper doc) {
        // Sections are appended in the order complaint, diagnosis, summary, each ending in a blank
        // line, and null fields are omitted. Example: diagnosis X with code Y yields a "## 诊断"
        // line followed by "X (Y)"; when all three are null the result is an empty string.
        StringBuilder content = new StringBuilder();
        if (doc.getChiefComplaint() != null) {
            content.append("## 主诉\n").append(doc.getChiefComplaint()).append("\n\n");
        }
        if (doc.getDiagnosisName() != null) {
            content.append("## 诊断\n").append(doc.getDiagnosisName());
            // The code is appended only alongside a diagnosis name; a code without a name is not
            // shown.
            if (doc.getDiagnosisCode() != null) {
                content.append(" (").append(doc.getDiagnosisCode()).append(")");
            }
            content.append("\n\n");
        }
        if (doc.getSummaryConclusion() != null) {
            content.append("## 小结\n").append(doc.getSummaryConclusion()).append("\n\n");
        }
        return content.toString();
    }

    /**
     * 将ES实体转换为简化VO (用于列表展示)
     */
    private DocSearchResultVO convertToSimpleVO(EsDocMapper doc) {
        // The score is not set here; both related-document paths set it from the hit afterwards.
        DocSearchResultVO vo = new DocSearchResultVO();
        vo.setDocId(doc.getDocId());
        vo.setDocTitle(doc.getDocTitle());
        vo.setDocType(doc.getDocType());
        vo.setOrgId(doc.getOrgId());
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
        return vo;
    }

    /**
     * float[]转List<Float> (ES Java Client kNN API需要)
     */
    private List<Float> convertToFloatList(float[] arr) {
        // Null yields an empty vector, but the kNN caller only gets here after checking the vector
        // is non-null.
        if (arr == null) return List.of();
        // Boxes each float in order so vector dimensions keep their positions.
        List<Float> result = new ArrayList<>(arr.length);
        for (float v : arr) {
            result.add(v);
        }
        return result;
    }
}
