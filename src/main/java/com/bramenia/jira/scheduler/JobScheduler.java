/*
 * Registers the sync job runner with the Atlassian scheduler and schedules its job. init fills two
 * lists once, with one job config and one runner. scheduleJobs first removes every scheduled job
 * whose runner key matches a held config and unregisters the runners. It then registers the
 * runners again and schedules each config under a generated id. reScheduleJobs rebuilds the config
 * first, so a changed interval setting takes effect.
 */
package com.bramenia.jira.scheduler;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Schedules the periodic sync job.
 */
@Named
@Singleton
public class JobScheduler {

    private static final Logger LOGGER = LoggerFactory.getLogger(JobScheduler.class);

    @Autowired
    @ComponentImport
    private SchedulerService schedulerService;

    @Inject
    private JobConfigFactory jobConfigFactory;

    @Inject
    private SyncJobRunner syncJobRunner;
    /**
     * Both lists start empty, so scheduleJobs and unScheduleJobs act on nothing until init has
     * run.
     */
    private List<JobConfig> jobConfigs = new ArrayList<>();
    private List<SyncJobRunner> jobRunners = new ArrayList<>();

    public void init() {
        LOGGER.debug("JobScheduler.init()");
        // The emptiness check stops repeated init calls from adding the same config and runner a
        // second time.
        if (jobConfigs.isEmpty() && jobRunners.isEmpty()) {
            jobConfigs.add(jobConfigFactory.createSyncJobConfig());
            jobRunners.add(syncJobRunner);
        }
    }

    private void refreshJobConfigs() {
        // Clearing before adding keeps exactly one config, and rebuilding it reads the interval
        // again from stored settings and resets the start date to now.
        jobConfigs.clear();
        jobConfigs.add(jobConfigFactory.createSyncJobConfig());
    }

    public void reScheduleJobs() {
        init();
        refreshJobConfigs();
        scheduleJobs();
    }

    public void scheduleJobs() {
        LOGGER.debug("JobScheduler.scheduleJobs(): " + jobRunners.size());

        // Unscheduling first means a repeated call replaces the existing job instead of adding a
        // second run of it.
        unScheduleJobs();
        registeringJobRunners();

        jobConfigs.stream().map(config -> scheduleJob(config)).collect(Collectors.toList());
    }

    public void unScheduleJobs() {
        // Jobs are found by runner key, because the generated ids returned by scheduleJob are not
        // kept.
        jobConfigs.stream().map(jobConfig -> schedulerService.getJobsByJobRunnerKey(jobConfig.getJobRunnerKey()))
                  .flatMap(Collection::stream).forEach(details -> unScheduleJob(details.getJobId()));

        unRegisteringJobRunners();
    }

    private void registeringJobRunners() {
        LOGGER.debug("Registering job runners." + jobRunners.size());
        jobRunners.forEach(
                jobRunner -> schedulerService.registerJobRunner(jobRunner.getJobRunnerKey(), jobRunner));
    }

    private void unRegisteringJobRunners() {
        LOGGER.debug("Unregistering job runners." + jobRunners.size());
        jobRunners.forEach(jobRunner -> schedulerService.unregisterJobRunner(jobRunner.getJobRunnerKey()));
    }

    private JobId scheduleJob(JobConfig jobConfig) {
        LOGGER.debug("Scheduling job: " + jobConfig);
        JobId jobId = null;
        try {
            // A failure is logged and yields null, and the remaining configs are still scheduled.
            jobId = schedulerService.scheduleJobWithGeneratedId(jobConfig);
            LOGGER.debug("Successfully scheduled job: " + jobConfig);
        }
        catch (SchedulerServiceException e) {
            LOGGER.error("Couldn't schedule job: " + jobConfig, e);
        }
        return jobId;
    }

    private void unScheduleJob(JobId jobID) {
        LOGGER.info("Unscheduling job: " + jobID);
        schedulerService.unscheduleJob(jobID);
        LOGGER.info("Successfully unscheduled job: " + jobID);
    }
}
