/*
 * Holds one flat search record that combines document, patient, author, clinical, permission,
 * external-source, metadata and statistics fields with per-page content. Lombok @Data generates
 * accessors, equals, hashCode and toString for every field. Jackson annotations fix the text form
 * of createTime, and an extra accessor pair covers isForeign.
 */
package com.weldanex.search.es;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;
import lombok.Data;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

/**
 * 宽表映射类
 */
@Data
public class EsDocMapper {
    // 主键
    private String indexId;

    // 基础文档信息
    private String docId;
    private String docCode;
    private String docTitle;
    private String docType;
    private String docCategory;

    private String orgId;

    private String orgName;
    private String visitId;
    private String sourceFormat;
    private String archiveStatus;
    // 日期类型用LocalDateTime，配置时间格式反序列化/序列化
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    private LocalDateTime createTime;

    // 患者信息（4个）
    private String patientId;
    private String patientName;
    private String genderCode;
    private Integer ageAtVisit;

    // 创建信息
    private String creatorId;
    private String creatorName;
    private String creatorDept;
    private String creatorDeptName;
    private String signerTitle;

    // 医疗关键字段（5个）
    private String visitType;
    private String diagnosisCode;
    private String diagnosisName;
    private String chiefComplaint;
    private String summaryConclusion;

    /**
     * Dense embedding held as a primitive array; it stays null until set, and nothing here checks
     * its length.
     */
    private float[] clinicalVector;

    private List<PageContent> pages;
    private float[] titleVector;

    // 权限控制（2个）
    private List<String> permissionDeptCodes;
    private List<String> permissionUserIds;

    // 院外短病历字段（3个）
    private Boolean isForeign;
    private String sourceOrgId;

    private String foreignStatus;

    // 扩展元数据（3个）
    private List<Map<String, Object>> metadata;
    private List<Map<String, Object>> tags;
     private List<String> keywords;

    // 统计信息（3个）
    private Integer referenceCount;
    private Double popularityScore;
    private String contentHash;

    /**
     * Free-form map for values that have no dedicated member; Lombok's equals and hashCode include
     * it like every other field.
     */
    private Map<String, Object> extFields;

    // isForeign 的另一组访问器
    public Boolean getForeign() {
        // Lombok names its pair for a Boolean field getIsForeign/setIsForeign, so this pair also
        // exposes the same value to bean-based mappers under the name foreign.
        return isForeign;
    }

    public void setForeign(Boolean foreign) {
        isForeign = foreign;
    }

    @Data
    public static class PageContent {
        /**
         * Because this is a primitive int, an unset page index reads as 0 rather than null.
         */
        private int pageIndex;
        private String content;
        /**
         * This List has no element type, unlike the outer float[] vectors, so the element type is
         * whatever the filling deserializer produces.
         */
        private List contentVector; // 稠密向量
        private String coverImage;
    }
}
