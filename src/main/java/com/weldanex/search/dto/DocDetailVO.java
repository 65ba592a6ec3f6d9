/*
 * Full view of one document for the detail endpoint, with patient, author, visit and diagnosis
 * fields plus a combined full text.
 */
package com.weldanex.search.dto;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 文档详情
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocDetailVO {

    private String docId;
    private String docTitle;
    private String docType;
    private String orgId;
    private String patientId;
    private String patientName;
    private String genderCode;
    private Integer ageAtVisit;
    private String creatorName;
    private String creatorDeptName;
    private String visitType;
    private String diagnosisCode;
    private String diagnosisName;
    private String chiefComplaint;
    private String summaryConclusion;
    /**
     * Written as text in this pattern instead of Jackson's default date form.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime createTime;
    /**
     * Boxed, so an absent flag stays null.
     */
    private Boolean isForeign;
    private String sourceOrgId;

    /** 主诉、诊断、小结拼接的全文 */
    private String fullContent;
}
