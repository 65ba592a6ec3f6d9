package com.weldanex.api.dto;

import java.util.List;

import lombok.Data;

/**
 * 用户数据范围
 */
@Data
public class DataScopeDTO {

    /**
     * Plain carrier for a user's scope. dataScopeRedisTemplate stores it as JSON.
     */
    private String userId;

    /** 可见科室编码，含 "*" 表示全部科室 */
    private List<String> visibleDeptCodes;

    /** 单独授权的文档 ID */
    private List<String> grantedDocIds;

    /** 可调阅的外院文档 ID */
    private List<String> foreignDocIds;

    /** 全量访问权限 */
    private boolean hasFullAccess;
}
