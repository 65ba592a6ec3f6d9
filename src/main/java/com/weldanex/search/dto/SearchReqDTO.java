/*
 * Flat V1 search request: keyword, string time range, fixed filter fields, an optional vector and
 * paging.
 */
package com.weldanex.search.dto;

import lombok.Data;

/**
 * 检索请求 V1
 */
@Data
public class SearchReqDTO {

    private String keyword;
    private String startTime;
    private String endTime;
    private String diagnosisCode;
    private String visitType;
    private String patientId;
    private String patientName;
    private String deptCode;
    private String docType;
    /**
     * Null when the request carries no vector.
     */
    private float[] vector;
    /**
     * Boxed, so absent paging values arrive as null.
     */
    private Integer pageNum;
    private Integer pageSize;
}
