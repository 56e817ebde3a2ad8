package com.atlassian.jira.issue.fields.layout.field;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public interface FieldLayoutManager {
    FieldLayout getFieldLayout(Long projectId, String issueTypeId);
}
