package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.Collection;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public interface CustomFieldManager {
    Collection<CustomField> getCustomFieldObjectsByName(String name);
}
