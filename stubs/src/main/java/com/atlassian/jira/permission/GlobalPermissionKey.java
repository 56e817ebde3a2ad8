package com.atlassian.jira.permission;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public class GlobalPermissionKey {
    public static final GlobalPermissionKey ADMINISTER = new GlobalPermissionKey();
}
