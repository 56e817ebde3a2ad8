package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.issue.fields.OrderableField;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public class FieldLayoutItem {
    private final OrderableField orderableField;

    public FieldLayoutItem(OrderableField orderableField) {
        this.orderableField = orderableField;
    }

    public OrderableField getOrderableField() {
        return orderableField;
    }
}
