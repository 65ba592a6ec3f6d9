/*
 * Recursive condition group: the group's logic joins its own filters and its nested groups. The
 * helpers report which parts are present.
 */
package com.weldanex.search.dto;

import java.util.List;

import lombok.Data;

/**
 * 条件组：组内条件与子组按 logic 组合
 */
@Data
public class ConditionGroup {

    private LogicOperator logic;
    private List<FilterCondition> filters;
    private List<ConditionGroup> groups;

    public boolean hasFilters() {
        return filters != null && !filters.isEmpty();
    }

    public boolean hasGroups() {
        return groups != null && !groups.isEmpty();
    }

    /**
     * True when both lists are null or empty, e.g. a group holding only a logic value.
     */
    public boolean isEmpty() {
        return !hasFilters() && !hasGroups();
    }
}
