package com.bramenia.jira.scheduler;

import com.bramenia.jira.scheduler.dao.ScheduleDAO;
import com.atlassian.scheduler.config.Schedule;

import java.util.Date;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class ScheduleFactory {

    @Inject
    private ScheduleDAO scheduleDAO;

    /**
     * The stored value is a plain number of minutes; for example 15 gives 15 * 1000 * 60 = 900000
     * ms. The first run is due right away, since the start date is now.
     */
    public Schedule getSyncSchedule() {
        // configured interval is in minutes
        long intervalInMilliseconds = scheduleDAO.getSyncIntervalInMinutes() * 1000 * 60;
        return Schedule.forInterval(intervalInMilliseconds, new Date());
    }

}
