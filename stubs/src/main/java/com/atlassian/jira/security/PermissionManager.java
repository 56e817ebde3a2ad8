package com.atlassian.jira.security;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public interface PermissionManager {
}
