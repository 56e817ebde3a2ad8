package com.atlassian.scheduler;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public class JobRunnerResponse {
    private final String text;

    private JobRunnerResponse(String text) {
        this.text = text;
    }

    public static JobRunnerResponse success(String message) {
        return new JobRunnerResponse("SUCCESS: " + message);
    }

    public static JobRunnerResponse failed(String message) {
        return new JobRunnerResponse("FAILED: " + message);
    }

    @Override
    public String toString() {
        return text;
    }
}
