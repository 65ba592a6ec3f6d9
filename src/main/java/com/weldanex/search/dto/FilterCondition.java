package com.weldanex.search.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 单个过滤条件
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FilterCondition {

    /** 字段名，含 "." 时按 nested 字段处理 */
    private String field;

    /** eq / ne / in / not_in / gt / gte / lt / lte / like / range */
    private String operator;

    /**
     * Untyped so that JSON strings, numbers or lists all bind. A range keeps its bounds in params,
     * e.g. operator range with params [gte 60].
     */
    private Object value;

    /** 与其他条件的关系，默认 AND */
    private LogicOperator logic;

    /** range 操作符的子条件 */
    private List<FilterCondition> params;
}
