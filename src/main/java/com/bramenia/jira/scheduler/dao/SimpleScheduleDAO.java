/*
 * Reads the sync interval from the stored "refreshInterval" configuration entry.
 */
package com.bramenia.jira.scheduler.dao;

import com.bramenia.jira.db.dao.ConfigurationDAO;

import javax.inject.Inject;

import org.springframework.stereotype.Repository;

@Repository
public class SimpleScheduleDAO implements ScheduleDAO {

    private static final String REFRESH_INTERVAL = "refreshInterval";

    @Inject
    ConfigurationDAO configurationDAO;

    @Override
    public Long getSyncIntervalInMinutes() {
        String refreshInterval = configurationDAO.findByName(REFRESH_INTERVAL).getValue();
        // The stored text must be a plain decimal integer such as "15". Anything else, including
        // surrounding spaces, throws NumberFormatException.
        return Long.parseLong(refreshInterval);
    }

}
