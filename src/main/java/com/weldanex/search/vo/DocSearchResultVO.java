/*
 * One hit in a result list: indexed document fields, the score, first-page content and free-form
 * metadata and tags maps.
 */
package com.weldanex.search.vo;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 检索结果中的单个文档
 */
@Data
public class DocSearchResultVO {

    private String docId;
    private String docTitle;
    private String docType;
    /**
     * Holds values such as DISCHARGE, which the controller test finds among category suggestions.
     */
    private String docCategory;
    private String orgId;
    private String orgName;
    private String patientId;
    private String patientName;
    private String genderCode;
    private Integer ageAtVisit;
    private String diagnosisCode;
    private String diagnosisName;
    private String chiefComplaint;
    private String summaryConclusion;
    private String creatorId;
    private String creatorName;
    /**
     * Department code, e.g. NEUR; creatorDeptName holds the display name, such as 心内科.
     */
    private String creatorDept;
    private String creatorDeptName;
    private String visitType;
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime createTime;
    private Boolean isForeign;
    private String sourceOrgId;

    /** 相关度得分，按字段排序时为 null */
    private Double score;

    /** 页码 → 页内容（仅第一页） */
    private List<Map<String, String>> pages;
    private Map<String, Object> metadata;
    private Map<String, Object> tags;
}
