package com.atlassian.scheduler.status;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public class JobDetails {
    private final JobId jobId;
    private final JobConfig jobConfig;

    public JobDetails(JobId jobId, JobConfig jobConfig) {
        this.jobId = jobId;
        this.jobConfig = jobConfig;
    }

    public JobId getJobId() {
        return jobId;
    }

    public JobConfig getJobConfig() {
        return jobConfig;
    }
}
