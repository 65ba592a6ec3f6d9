/*
 * AND or OR between conditions, read from JSON by constant name.
 */
package com.weldanex.search.dto;

/**
 * 条件之间的逻辑关系
 */
public enum LogicOperator {
    AND,
    OR
}
