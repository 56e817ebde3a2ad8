package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.project.Project;

import java.util.List;
import java.util.stream.Collectors;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public class FieldLayout {
    private final List<OrderableField> fields;

    public FieldLayout(List<OrderableField> fields) {
        this.fields = fields;
    }

    /** Every field of this layout is visible, whatever the project and issue types. */
    public List<FieldLayoutItem> getVisibleLayoutItems(Project project, List<String> issueTypeIds) {
        return fields.stream().map(FieldLayoutItem::new).collect(Collectors.toList());
    }
}
