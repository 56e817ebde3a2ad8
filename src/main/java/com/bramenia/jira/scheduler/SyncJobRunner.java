/*
 * Scheduler job runner that also exposes the key it registers under.
 */
package com.bramenia.jira.scheduler;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.config.JobRunnerKey;

public interface SyncJobRunner extends JobRunner {

    JobRunnerKey getJobRunnerKey();
}
