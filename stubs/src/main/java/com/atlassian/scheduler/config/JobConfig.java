/*
 * The with-methods change this config in place and return it, whereas the library's return a
 * changed copy.
 */
package com.atlassian.scheduler.config;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public class JobConfig {
    private final JobRunnerKey jobRunnerKey;
    private Schedule schedule;
    private RunMode runMode;

    private JobConfig(JobRunnerKey jobRunnerKey) {
        this.jobRunnerKey = jobRunnerKey;
    }

    public static JobConfig forJobRunnerKey(JobRunnerKey jobRunnerKey) {
        return new JobConfig(jobRunnerKey);
    }

    public JobConfig withSchedule(Schedule schedule) {
        this.schedule = schedule;
        return this;
    }

    public JobConfig withRunMode(RunMode runMode) {
        this.runMode = runMode;
        return this;
    }

    public JobRunnerKey getJobRunnerKey() {
        return jobRunnerKey;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    @Override
    public String toString() {
        return "JobConfig[" + jobRunnerKey + ", " + schedule + ", " + runMode + "]";
    }
}
