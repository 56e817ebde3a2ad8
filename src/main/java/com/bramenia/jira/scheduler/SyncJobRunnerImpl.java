/*
 * Runs one sync pass when the scheduler fires. It reports success only when every per-issue result
 * succeeded, and uses the result map's text as the message.
 */
package com.bramenia.jira.scheduler;

import com.bramenia.jira.service.SyncService;
import com.bramenia.jira.validator.Result;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SyncJobRunnerImpl implements SyncJobRunner {

    private static final Logger LOGGER = LoggerFactory.getLogger(SyncJobRunnerImpl.class);

    /**
     * Derived from the class name, and JobConfigFactory uses this same key so scheduled jobs reach
     * this runner.
     */
    public static JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(SyncJobRunnerImpl.class.getName());

    @Inject
    SyncService syncService;

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        try {
            LOGGER.debug("Running Sync");
            Map<Integer, Result> resultSync = syncService.syncIssues();
            // allMatch is true for an empty map, so a pass with no vulnerabilities reports
            // success.
            if(resultSync.values().stream().allMatch(r -> r.getResult())) {
                return JobRunnerResponse.success(resultSync.toString());
            } else {
                return JobRunnerResponse.failed(resultSync.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return JobRunnerResponse.failed(e.getMessage());
        }
    }

    @Override
    public JobRunnerKey getJobRunnerKey() {
        return JOB_RUNNER_KEY;
    }
}
