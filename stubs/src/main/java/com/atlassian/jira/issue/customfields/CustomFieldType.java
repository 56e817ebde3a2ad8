package com.atlassian.jira.issue.customfields;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public interface CustomFieldType<T, S> {
}
