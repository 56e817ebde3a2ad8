package com.atlassian.scheduler.config;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public enum RunMode {
    RUN_ONCE_PER_CLUSTER
}
