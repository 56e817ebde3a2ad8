/*
 * Source of the sync interval, in minutes, used to build the job schedule.
 */
package com.bramenia.jira.scheduler.dao;

public interface ScheduleDAO {

    Long getSyncIntervalInMinutes();

}
