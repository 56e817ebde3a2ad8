package com.atlassian.scheduler;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public class SchedulerServiceException extends Exception {
    public SchedulerServiceException(String message) {
        super(message);
    }
}
