package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.status.Status;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public class Issue {
    public final Map<String, Object> values = new LinkedHashMap<>();
    public Long id;
    public String key;
    public Status status;

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Reads the values map by field id; in Jira, Issue is an interface.
     */
    public Object getCustomFieldValue(CustomField customField) {
        return values.get(customField.getId());
    }
}
