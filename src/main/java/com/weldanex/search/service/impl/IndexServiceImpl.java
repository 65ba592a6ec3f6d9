/*
 * Creates and maintains one Elasticsearch index through the injected client. After Spring injects
 * the configuration, init logs the settings and calls initIndex. initIndex asks existsIndex first
 * and sends a create request only when that returns false. The create request carries the
 * settings, analyzers, mapping and write alias. deleteIndex and refreshIndex address the concrete
 * index name rather than the alias. Create and delete turn an IOException into a BizException,
 * while a failed refresh is only logged.
 */
package com.weldanex.search.service.impl;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch.indices.CreateIndexResponse;
import co.elastic.clients.elasticsearch.indices.DeleteIndexResponse;
import co.elastic.clients.elasticsearch.indices.ExistsRequest;
import co.elastic.clients.elasticsearch.indices.RefreshResponse;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.search.service.IndexService;

import jakarta.annotation.PostConstruct;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * ============================================================================
 * 【索引服务实现】IndexServiceImpl
 * ============================================================================
 *
 * 使用固定索引名 "medical_doc_index"（无日期后缀）及写入别名 "medical_doc_alias"。
 */
@Service
public class IndexServiceImpl implements IndexService {

    private static final Logger log = LoggerFactory.getLogger(IndexServiceImpl.class);
    /**
     * Exists checks, creation, deletion and refresh all use this concrete name; the alias is
     * attached only inside the create request.
     */
    private static final String INDEX_NAME = "medical_doc_index";
    /**
     * Created with isWriteIndex(true), so writes sent to the alias are routed to INDEX_NAME.
     */
    private static final String INDEX_ALIAS = "medical_doc_alias";

    /**
     * Shard count, defaulting to 3 and sent as a string in the create settings. It is read only
     * when the index is created, so changing it has no effect on an index that already exists,
     * because initIndex skips creation.
     */
    @Value("${search.index.number-of-shards:3}")
    private int numberOfShards;

    /**
     * Replica count, defaulting to 1, and likewise applied only at creation.
     */
    @Value("${search.index.number-of-replicas:1}")
    private int numberOfReplicas;

    /**
     * Dimension used for both clinicalVector and the nested pages.contentVector. Elasticsearch
     * rejects dense vectors whose length differs from the mapped dims, so the embedding model must
     * output exactly this many values, 1024 by default.
     */
    @Value("${search.index.vector-dims:1024}")
    private int vectorDims;

    /**
     * Separate dimension for titleVector only, so titles can use an embedding size different from
     * clinical and page content.
     */
    @Value("${search.index.title-vector-dims:1024}")
    private int titleVectorDims;

    /**
     * Supplied through the constructor and shared by every index operation in this class.
     */
    private final ElasticsearchClient esClient;

    public IndexServiceImpl(ElasticsearchClient esClient) {
        this.esClient = esClient;
    }

    @PostConstruct
    public void init() {
        // Runs after the @Value fields are injected, so the logged numbers are the configured ones
        // that initIndex will use.
        log.info("[IndexService] 初始化: shards={}, replicas={}, vectorDims={}, titleVectorDims={}",
                numberOfShards, numberOfReplicas, vectorDims, titleVectorDims);
        // A BizException thrown here escapes the @PostConstruct method, so bean creation fails and
        // the service does not start without a usable index.
        initIndex();
    }

    /**
     * 初始化索引，创建 medical_doc_index 及别名 medical_doc_alias。
     *
     * 幂等操作：已存在则跳过，可安全重复调用。
     *
     */
    @Override
    public void initIndex() {
        try {
            // Because existsIndex returns false on an IOException, an unreachable cluster also
            // reaches the create call below; a second IOException there is reported as a
            // BizException.
            if (existsIndex()) {
                log.info("[IndexService] 索引已存在，跳过初始化: index={}", INDEX_NAME);
                return;
            }

            // Mapping rules: keyword for exact-match codes and ids; text for searchable prose,
            // mostly with a keyword subfield for sorting and aggregation; and dense_vector with
            // cosine similarity and HNSW (m=64, efConstruction=100). ik_smart_analyzer and
            // ik_max_word_analyzer are defined in the settings, while plain ik_smart and
            // ik_max_word are the analyzers the IK plugin provides. pages, metadata and tags are
            // nested, so the fields of each element match together. createTime accepts only the
            // "yyyy-MM-dd HH:mm:ss" pattern.
            CreateIndexResponse response = esClient.indices().create(c -> c
                    .index(INDEX_NAME)
                    .aliases(INDEX_ALIAS, a -> a
                            .isWriteIndex(true)
                    )
                    .settings(s -> s
                            .numberOfShards(String.valueOf(numberOfShards))
                            .numberOfReplicas(String.valueOf(numberOfReplicas))
                            .analysis(a -> a
                                    .analyzer("ik_smart_analyzer",
                                            an -> an.custom(ca -> ca.tokenizer("ik_smart")))
                                    .analyzer("ik_max_word_analyzer",
                                            an -> an.custom(ca -> ca.tokenizer("ik_max_word")))
                            )
                    )
                    .mappings(m -> m
                            .properties("indexId", p -> p.keyword(k -> k))
                            .properties("docId", p -> p.keyword(k -> k))
                            .properties("docCode", p -> p.keyword(k -> k))
                            .properties("docTitle", p -> p.text(t -> t.analyzer("ik_max_word_analyzer")
                                    .fields("keyword", f -> f.keyword(kw -> kw))))
                            .properties("titleVector", p -> p.denseVector(dv -> dv
                                    .dims(titleVectorDims)
                                    .index(true)
                                    .similarity("cosine")
                                    .indexOptions(io -> io.type("hnsw").m(64).efConstruction(100))
                            ))
                            .properties("clinicalVector", p -> p.denseVector(dv -> dv
                                    .dims(vectorDims)
                                    .index(true)
                                    .similarity("cosine")
                                    .indexOptions(io -> io.type("hnsw").m(64).efConstruction(100))
                            ))
                            .properties("docType", p -> p.keyword(k -> k))
                            .properties("docCategory", p -> p.keyword(k -> k))
                            .properties("orgId", p -> p.keyword(k -> k))
                            .properties("orgName", p -> p.keyword(k -> k))
                            .properties("visitId", p -> p.keyword(k -> k))
                            .properties("sourceFormat", p -> p.keyword(k -> k))
                            .properties("archiveStatus", p -> p.keyword(k -> k))
                            .properties("createTime", p -> p.date(d -> d
                                    .format("yyyy-MM-dd HH:mm:ss")))
                            .properties("patientId", p -> p.keyword(k -> k))
                            .properties("patientName", p -> p.text(t -> t.analyzer("ik_max_word_analyzer")
                                    .fields("keyword", f -> f.keyword(kw -> kw))))
                            .properties("genderCode", p -> p.keyword(k -> k))
                            .properties("ageAtVisit", p -> p.integer(i -> i))
                            .properties("creatorId", p -> p.keyword(k -> k))
                            .properties("creatorName", p -> p.keyword(k -> k))
                            .properties("creatorDept", p -> p.keyword(k -> k))
                            .properties("creatorDeptName", p -> p.keyword(k -> k))
                            .properties("signerTitle", p -> p.keyword(k -> k))
                            .properties("visitType", p -> p.keyword(k -> k))
                            .properties("diagnosisCode", p -> p.keyword(k -> k))
                            .properties("diagnosisName", p -> p.text(t -> t.analyzer("ik_smart")
                                    .fields("keyword", f -> f.keyword(kw -> kw))))
                            .properties("chiefComplaint", p -> p.text(t -> t.analyzer("ik_smart")))
                            .properties("summaryConclusion", p -> p.text(t -> t.analyzer("ik_smart")))
                            .properties("pages", p -> p.nested(n -> n
                                    .properties("pageIndex", np -> np.integer(v -> v))
                                    .properties("content", np -> np.text(v -> v.analyzer("ik_smart")
                                            .searchAnalyzer("ik_max_word")
                                            .fields("keyword", nf -> nf.keyword(kw -> kw))))
                                    .properties("contentVector", np -> np.denseVector(dv -> dv
                                            .dims(vectorDims)
                                            .index(true)
                                            .similarity("cosine")
                                            .indexOptions(io -> io.type("hnsw").m(64).efConstruction(100))
                                    ))
                                    .properties("coverImage", np -> np.keyword(v -> v))
                            ))
                            .properties("metadata", p -> p.nested(n -> n
                                    .properties("key", np -> np.keyword(v -> v))
                                    .properties("value", np -> np.text(v -> v.analyzer("ik_smart")
                                            .searchAnalyzer("ik_max_word")
                                            .fields("keyword", nf -> nf.keyword(kw -> kw))))
                                    .properties("category", np -> np.keyword(kw -> kw))
                            ))
                            .properties("tags", p -> p.nested(n -> n
                                    .properties("key", np -> np.keyword(v -> v))
                                    .properties("value", np -> np.keyword(v -> v))
                                    .properties("category", np -> np.keyword(kw -> kw))
                            ))
                            .properties("permissionDeptCodes", p -> p.keyword(k -> k))
                            .properties("permissionUserIds", p -> p.keyword(k -> k))
                            .properties("isForeign", p -> p.boolean_(b -> b))
                            .properties("sourceOrgId", p -> p.keyword(k -> k))
                            .properties("foreignStatus", p -> p.keyword(k -> k))
                            .properties("keywords", p -> p.text(t -> t.analyzer("standard")
                                    .fields("keyword", f -> f.keyword(kw -> kw))))
                            .properties("referenceCount", p -> p.integer(i -> i))
                            .properties("popularityScore", p -> p.double_(d -> d))
                            .properties("contentHash", p -> p.keyword(k -> k))
                            .properties("extFields", p -> p.object(o -> o
                                    .enabled(true)
                            ))
                    )
            );

            // acknowledged false means the cluster did not confirm the creation in time; the full
            // response text is included in the exception.
            if (!response.acknowledged()) {
                throw new BizException(ErrorCode.ES_INDEX_ERROR, "索引创建失败: " + response.toString());
            }
            log.info("[IndexService] 索引创建成功: index={}", INDEX_NAME);
        } catch (IOException e) {
            // The original IOException is kept as the cause, so the stack trace still reaches the
            // transport error.
            throw new BizException(ErrorCode.ES_INDEX_ERROR, "索引初始化异常: " + e.getMessage(), e);
        }
    }

    /**
     * 检查索引是否存在
     *
     * @return 存在返回 true
     */
    @Override
    public boolean existsIndex() {
        // Builds an exists request for the concrete name; an alias-only check would need a
        // different request.
        try {
            ExistsRequest request = ExistsRequest.of(e -> e.index(INDEX_NAME));
            // value() is the boolean that the client derives from the HTTP status of the exists
            // call.
            return esClient.indices().exists(request).value();
        } catch (IOException e) {
            // Logs the IOException and returns false, so callers cannot tell a missing index from
            // an unreachable cluster.
            log.error("[IndexService] 检查索引是否存在失败: index={}", INDEX_NAME, e);
            return false;
        }
    }

    /**
     * 删除索引。生产环境需谨慎操作。
     *
     */
    @Override
    public void deleteIndex() {
        try {
            // Deleting the concrete index also removes the alias that points to it, and a later
            // initIndex recreates both.
            DeleteIndexResponse response = esClient.indices().delete(d -> d.index(INDEX_NAME));
            // When acknowledged is false and no exception occurs, nothing is logged and the method
            // returns normally.
            if (response.acknowledged()) {
                log.info("[IndexService] 索引删除成功: index={}", INDEX_NAME);
            }
        } catch (IOException e) {
            // Only IOException is converted; other exceptions thrown by the client propagate
            // unchanged.
            throw new BizException(ErrorCode.ES_INDEX_ERROR, "索引删除异常: " + e.getMessage(), e);
        }
    }

    /**
     * 手动刷新索引，使新写入文档立即可搜索。
     *
     * 刷新会生成新段文件，对写入密集时不建议频繁调用。
     * ES 默认每1秒自动刷新。
     *
     */
    @Override
    public void refreshIndex() {
        try {
            // Only INDEX_NAME is refreshed; documents become searchable without waiting for the
            // periodic refresh.
            RefreshResponse response = esClient.indices().refresh(r -> r.index(INDEX_NAME));
            // Failed shard counts appear only at debug level, so a partial refresh is not visible
            // under default logging.
            log.debug("[IndexService] 索引刷新完成: shardsFailed={}", response.shards().failed());
        } catch (IOException e) {
            // The IOException is logged but not thrown, so callers continue even when newly
            // written documents may not be searchable yet.
            log.warn("[IndexService] 索引刷新失败: index={}", INDEX_NAME, e);
        }
    }
}
