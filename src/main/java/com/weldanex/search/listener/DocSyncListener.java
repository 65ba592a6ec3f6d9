/*
 * Consumes two RabbitMQ queues of Map messages and keeps the search index in step with documents.
 * Archive messages carry docId, an optional action and sourceData, and are routed to indexing or
 * deletion through DocSearchService. Generation messages are always indexed. Indexing runs
 * convertToEsDoc, which copies values from the nested patient, provider and clinical maps and from
 * top-level keys into a fresh EsDocMapper, then hands it to syncDocument under the same id. The
 * class holds no state beyond the injected logger and service.
 */
package com.weldanex.search.listener;

import cn.hutool.core.date.LocalDateTimeUtil;

import com.alibaba.fastjson2.JSON;
import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.search.config.SearchRabbitMqConfig;
import com.weldanex.search.es.EsDocMapper;
import com.weldanex.search.service.DocSearchService;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.stereotype.Component;

/**
 * 文档同步事件处理者
 * <p>
 * 职责：
 * 1. 处理文档归档、生成等同步消息。
 * 2. 完成业务数据到搜索索引实体（Elasticsearch EsDocMapper）的模型转换。
 * 3. 驱动 Elasticsearch 索引数据的同步与删除操作。
 * </p>
 */
@Component
public class DocSyncListener {

    private static final Logger log = LoggerFactory.getLogger(DocSyncListener.class);

    /**
     * Every index write and delete goes through this one service; the listener itself only reads
     * messages and converts them.
     */
    private final DocSearchService searchService;

    public DocSyncListener(DocSearchService searchService) {
        this.searchService = searchService;
    }

    /**
     * 处理文档归档同步事件
     *
     * @param message 消息数据，预期包含 docId、action 和 sourceData
     */
    @RabbitListener(queues = SearchRabbitMqConfig.DOC_ARCHIVED_QUEUE)
    public void handleDocArchived(Map<String, Object> message) {
        // A null payload is logged and the method returns without throwing, so it ends like a
        // handled message rather than a failed one.
        if (message == null) {
            log.warn("收到空的消息体");
            return;
        }

        try {
            Object docIdObj = message.get("docId");
            // A missing docId also ends processing without an exception, and the whole message is
            // serialized into the warning so it can be inspected.
            if (docIdObj == null) {
                log.warn("消息中缺少 docId: message={}", JSON.toJSONString(message));
                return;
            }
            String docId = docIdObj.toString();

            // 确定操作类型，默认为同步更新
            Object actionObj = message.get("action");
            String action = (actionObj != null) ? actionObj.toString() : "SYNC_INDEX";

            log.info("接收到文档归档同步事件: docId={}, action={}", docId, action);

            // Matching is exact and case-sensitive, so a value such as "sync_index" falls to the
            // default branch, where it is only logged and nothing is thrown.
            switch (action) {
                case "SYNC_INDEX":
                    // sourceData is read only on this branch; a delete needs nothing but the id
                    // and ignores any payload.
                    syncToEs(docId, message.get("sourceData"));
                    break;
                case "DELETE_INDEX":
                    searchService.deleteDocument(docId);
                    break;
                default:
                    log.warn("未知的同步操作: action={}", action);
            }

        } catch (BizException e) {
            // A BizException from the service or conversion is logged and rethrown unchanged, so
            // its own error code reaches the caller.
            log.error("处理文档同步事件失败(BizException): message={}", JSON.toJSONString(message), e);
            throw e;
        } catch (Exception e) {
            log.error("处理文档同步事件失败: message={}", JSON.toJSONString(message), e);
            // Any other failure is rethrown as BizException with ES_SYNC_ERROR, keeping the
            // original as the cause. This includes a cast error from a metadata, tags or pages
            // value of the wrong type, or a NumberFormatException from a bad pageIndex.
            throw new BizException(ErrorCode.ES_SYNC_ERROR, "文档同步处理异常: " + e.getMessage(), e);
        }
    }

    /**
     * 处理文档生成完成事件
     */
    @RabbitListener(queues = SearchRabbitMqConfig.DOC_GENERATED_QUEUE)
    public void handleDocGenerated(Map<String, Object> message) {
        // Unlike the archive handler, there is no action field and no try/catch here. Every
        // message with a docId key is indexed, and conversion or service exceptions propagate to
        // the listener container as they are.
        if (message != null && message.containsKey("docId")) {
            String docId = message.get("docId").toString();
            log.info("接收到文档生成事件: docId={}", docId);

            syncToEs(docId, message.get("sourceData"));
        } else {
            log.warn("收到无效的文档生成消息");
        }
    }

    /**
     * 将源业务数据转换为 ES 模型并执行持久化
     *
     * @param docId      文档ID
     * @param sourceData 源业务数据对象（通常为 Map）
     */
    private void syncToEs(String docId, Object sourceData) {
        // 1. 模型转换：Business Object -> ES VO
        EsDocMapper esDoc = convertToEsDoc(docId, sourceData);

        // 2. 调用服务进行索引
        searchService.syncDocument(docId, esDoc);
    }

    /**
     * 模型转换逻辑：将通用数据结构映射为 Elasticsearch 文档实体
     * <p>
     * 注意：此处采用 Map 入参进行弱类型转换，字段名称需与上游发送时保持一致。
     * </p>
     */
    public EsDocMapper convertToEsDoc(String indexId, Object sourceData) {
        // The document starts with only the index id. A sourceData that is not a Map, including
        // null, therefore still produces a document carrying just indexId, and that document is
        // indexed.
        EsDocMapper esDoc = new EsDocMapper();
        esDoc.setIndexId(indexId);

        if (!(sourceData instanceof Map)) {
            return esDoc;
        }

        Map<?, ?> dataMap = (Map<?, ?>) sourceData;

        // The extractors write disjoint sets of fields, and each reads dataMap directly rather
        // than values already set on esDoc, so their relative order does not change the result.
        extractPatientInfo(esDoc, dataMap);
        extractProviderInfo(esDoc, dataMap);
        extractClinicalInfo(esDoc, dataMap);

        extractIdentityInfo(esDoc, dataMap);

        extractForeignInfo(esDoc, dataMap);

        extractMetaInfo(esDoc, dataMap);

        return esDoc;
    }

    /**
     * 提取其他元数据与标签信息
     */
    private void extractMetaInfo(EsDocMapper esDoc, Map<?, ?> dataMap) {
        // When present, metadata must be a Map. Each entry becomes a {key, value} map in the
        // source map's iteration order; for example, {dept: ICU} becomes [{key: dept, value:
        // ICU}].
        Object metaDataObj = dataMap.get("metadata");
        if (metaDataObj != null) {
            Map<String, Object> metaData = (Map<String, Object>) metaDataObj;
            List<Map<String, Object>> metaListData = new LinkedList<>();
            for (Map.Entry<String, Object> entry : metaData.entrySet()) {
                Map<String, Object> metaItem = new HashMap<>();
                metaItem.put("key", entry.getKey());
                metaItem.put("value", entry.getValue());
                metaListData.add(metaItem);
            }
            esDoc.setMetadata(metaListData);
        }

        // tags get the same key/value flattening. An empty tags map yields an empty list rather
        // than leaving the field unset.
        Object tagsDataObj = dataMap.get("tags");
        if (tagsDataObj != null) {
            Map<String, Object> tagsData = (Map<String, Object>) tagsDataObj;
            List<Map<String, Object>> tagListData = new LinkedList<>();
            for (Map.Entry<String, Object> entry : tagsData.entrySet()) {
                Map<String, Object> tagItem = new HashMap<>();
                tagItem.put("key", entry.getKey());
                tagItem.put("value", entry.getValue());
                tagListData.add(tagItem);
            }
            esDoc.setTags(tagListData);
        }
    }

    /**
     * 映射患者档案字段
     */
    private void extractPatientInfo(EsDocMapper esDoc, Map<?, ?> dataMap) {
        // A patient value that is not a Map, such as a string, is skipped silently and leaves
        // every patient field, age included, null.
        Object patient = dataMap.get("patient");
        if (patient instanceof Map) {
            Map<?, ?> patientMap = (Map<?, ?>) patient;
            esDoc.setPatientId(getStringValue(patientMap, "patientId"));
            esDoc.setPatientName(getStringValue(patientMap, "patientName"));
            esDoc.setGenderCode(getStringValue(patientMap, "genderCode"));

            // 处理出生日期与年龄
            Object birthDate = patientMap.get("birthDate");
            if (birthDate != null) {
                // Age is computed at the document's createTime (today when it has none), and is null
                // when birthDate is not ISO yyyy-MM-dd; e.g. 2000-06-15 gives 23 on 2024-01-01.
                esDoc.setAgeAtVisit(calculateAge(birthDate.toString(), dataMap));
            }
        }
    }

    /**
     * 映射文档创建者信息
     */
    private void extractProviderInfo(EsDocMapper esDoc, Map<?, ?> dataMap) {
        // The upstream key creatorDeptCode is stored in the creatorDept field; only these five
        // provider keys are read.
        Object provider = dataMap.get("provider");
        if (provider instanceof Map) {
            Map<?, ?> providerMap = (Map<?, ?>) provider;
            esDoc.setCreatorId(getStringValue(providerMap, "creatorId"));
            esDoc.setCreatorName(getStringValue(providerMap, "creatorName"));
            esDoc.setCreatorDept(getStringValue(providerMap, "creatorDeptCode"));
            esDoc.setCreatorDeptName(getStringValue(providerMap, "creatorDeptName"));
            esDoc.setSignerTitle(getStringValue(providerMap, "signerTitle"));
        }
    }

    /**
     * 映射临床上下文信息
     */
    private void extractClinicalInfo(EsDocMapper esDoc, Map<?, ?> dataMap) {
        Object clinical = dataMap.get("clinical");
        if (clinical instanceof Map) {
            Map<?, ?> clinicalMap = (Map<?, ?>) clinical;
            esDoc.setVisitType(getStringValue(clinicalMap, "visitType"));
            esDoc.setDiagnosisCode(getStringValue(clinicalMap, "diagnosisCode"));
            esDoc.setDiagnosisName(getStringValue(clinicalMap, "diagnosisName"));
            esDoc.setChiefComplaint(getStringValue(clinicalMap, "chiefComplaint"));
            esDoc.setSummaryConclusion(getStringValue(clinicalMap, "summaryConclusion"));
            // Only a List is accepted, and every element must be a Number. For example, [0.25, 1]
            // becomes {0.25f, 1.0f}, an empty list gives an empty array, and a null or string
            // element throws and fails the whole conversion. Double values are narrowed to float
            // precision.
            if (clinicalMap.get("clinicalVector") instanceof List<?> vector) {
                float[] clinicalVector = new float[vector.size()];
                for (int i = 0; i < clinicalVector.length; i++) {
                    clinicalVector[i] = ((Number) vector.get(i)).floatValue();
                }
                esDoc.setClinicalVector(clinicalVector);
            }
        }
    }

    /**
     * 映射文档身份信息
     */
    private void extractIdentityInfo(EsDocMapper esDoc, Map<?, ?> dataMap) {
        // This docId comes from sourceData and is independent of the indexId passed in, so it may
        // differ from it or be null.
        esDoc.setDocId(getStringValue(dataMap, "docId"));
        esDoc.setDocTitle(getStringValue(dataMap, "docTitle"));
        esDoc.setDocType(getStringValue(dataMap, "docType"));
        esDoc.setDocCategory(getStringValue(dataMap, "docCategory"));
        esDoc.setOrgId(getStringValue(dataMap, "orgId"));
        esDoc.setOrgName(getStringValue(dataMap, "orgName"));
        esDoc.setVisitId(getStringValue(dataMap, "visitId"));
        esDoc.setSourceFormat(getStringValue(dataMap, "sourceFormat"));

        // This is set unconditionally, so documents arriving from the generation queue are also
        // stored as ARCHIVED.
        esDoc.setArchiveStatus("ARCHIVED");

        // Unlike calculateAge, which swallows parse errors, an unparseable createTime here throws
        // out of convertToEsDoc.
        esDoc.setCreateTime(getLocalDateTimeValue(dataMap, "createTime"));

        // pages must be a List of maps, and each item needs pageIndex and content. pageIndex must
        // parse as an int: 3 or "3" gives 3, while 3.0 throws NumberFormatException.
        Object pagesDataObj = dataMap.get("pages");
        if (pagesDataObj != null) {
            List<Map<String, Object>> pagesData = (List<Map<String, Object>>) pagesDataObj;
            List<EsDocMapper.PageContent> pageContents = new LinkedList<>();
            pagesData.forEach(item -> {
                EsDocMapper.PageContent pageContent = new EsDocMapper.PageContent();
                pageContent.setPageIndex(Integer.parseInt(item.get("pageIndex").toString()));
                pageContent.setContent(item.get("content").toString());
                // contentVector is stored as the raw list, unlike clinicalVector, which is
                // converted to float[]. coverImage may be absent and then stays null.
                pageContent.setContentVector((List<?>) item.get("contentVector"));
                pageContent.setCoverImage(getStringValue(item, "coverImage"));
                pageContents.add(pageContent);
            });
            esDoc.setPages(pageContents);
        }
    }

    /**
     * 计算年龄辅助方法
     */
    private Integer calculateAge(String birthDateStr, Map<?, ?> dataMap) {
        // Period.getYears counts completed years only. A birth date after the visit date gives a
        // negative value, for example -1 for 2025-03-01 against 2024-01-01. A createTime that
        // fails to parse also lands in the catch and yields null.
        try {
            LocalDate birthDate = LocalDate.parse(birthDateStr);
            LocalDateTime visitTime = getLocalDateTimeValue(dataMap, "createTime");
            LocalDate visitDate = visitTime != null ? visitTime.toLocalDate() : LocalDate.now();
            return Period.between(birthDate, visitDate).getYears();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * isForeign is true only for a value whose text is "true" in any letter case, so "yes" or 1
     * become false rather than staying unset.
     */
    private void extractForeignInfo(EsDocMapper esDoc, Map<?, ?> dataMap) {
        // 是否外来档案
        Object isForeignObj = dataMap.get("isForeign");
        if (isForeignObj != null) {
            esDoc.setIsForeign(Boolean.parseBoolean(isForeignObj.toString()));
        }

        // 来源机构ID
        Object sourceOrgId = dataMap.get("sourceOrgId");
        if (sourceOrgId != null) {
            esDoc.setSourceOrgId(sourceOrgId.toString());
        }

        // An explicit foreignStatus always wins. Otherwise ACTIVE is filled only when isForeign
        // was set to true just above, and an absent or false flag leaves the status null.
        Object foreignStatus = dataMap.get("foreignStatus");
        if (foreignStatus != null) {
            esDoc.setForeignStatus(foreignStatus.toString());
        } else {
            // 默认值
            if (esDoc.getIsForeign() != null && esDoc.getIsForeign()) {
                esDoc.setForeignStatus("ACTIVE");
            }
        }
    }

    /**
     * 从 Map 中安全获取 String 类型值
     * @param map 数据源
     * @param key 键
     * @return 值的字符串表示，若不存在则返回 null
     */
    private String getStringValue(Map<?, ?> map, String key) {
        // Any non-null value is converted with toString, so numbers and nested maps come back in
        // that form; for example, 42 gives "42".
        Object value = map.get(key);
        return value != null ? value.toString() : null;
    }

    /**
     * 从 Map 中获取 LocalDateTime 类型值
     * @param map 数据源
     * @param key 键
     * @return 解析后的时间，若不存在则返回 null
     */
    private LocalDateTime getLocalDateTimeValue(Map<?, ?> map, String key) {
        // Null or absent gives null. Anything else is passed as its toString to Hutool's
        // LocalDateTimeUtil.parse, and parse exceptions are not caught here.
        Object value = map.get(key);
        return value != null ? LocalDateTimeUtil.parse(value.toString()) : null;
    }
}
