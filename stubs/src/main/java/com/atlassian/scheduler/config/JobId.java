package com.atlassian.scheduler.config;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public class JobId {
    private final String id;

    public JobId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
