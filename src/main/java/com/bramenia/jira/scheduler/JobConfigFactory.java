/*
 * Builds the scheduler configuration for the sync job. It pairs the sync runner's key with the
 * interval schedule that ScheduleFactory derives from stored settings.
 */
package com.bramenia.jira.scheduler;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class JobConfigFactory {

    @Inject
    private ScheduleFactory scheduleFactory;

    public JobConfig createSyncJobConfig() {
        return createJobConfig(SyncJobRunnerImpl.JOB_RUNNER_KEY, scheduleFactory.getSyncSchedule());
    }

    /**
     * RUN_ONCE_PER_CLUSTER makes the scheduler start each due run on one node only, not on every
     * node of the cluster.
     */
    private JobConfig createJobConfig(JobRunnerKey jobRunnerKey, Schedule schedule) {
        return JobConfig.forJobRunnerKey(jobRunnerKey)
                        .withSchedule(schedule)
                        .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER);
    }
}
