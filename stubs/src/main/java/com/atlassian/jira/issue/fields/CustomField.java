package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.customfields.CustomFieldType;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public class CustomField extends OrderableField {
    private final CustomFieldType<?, ?> customFieldType;

    public CustomField(String id, String name, CustomFieldType<?, ?> customFieldType) {
        super(id, name);
        this.customFieldType = customFieldType;
    }

    public Long getIdAsLong() {
        return Long.valueOf(getId().replace("customfield_", ""));
    }

    public CustomFieldType<?, ?> getCustomFieldType() {
        return customFieldType;
    }
}
