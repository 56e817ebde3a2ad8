package com.bramenia.jira.listener;

import com.bramenia.jira.scheduler.JobScheduler;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Registers with the event publisher and ties the scheduling of the sync jobs
 * to the lifecycle of this plugin.
 */
@Scanned

public class SynackListener implements InitializingBean, DisposableBean {


    private static final Logger LOGGER = LoggerFactory.getLogger(SynackListener.class);
    private static final String PLUGIN_KEY = "com.bramenia.jira.synack-integration";

    @ComponentImport
    @Autowired
    private EventPublisher eventPublisher;

    @Inject
    private JobScheduler jobScheduler;

    /**
     * Undoes both setup steps: it stops event delivery and removes the scheduled jobs.
     */
    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
        jobScheduler.unScheduleJobs();
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // This only subscribes to events. Jobs are scheduled later, when this plugin's enable
        // event arrives.
        eventPublisher.register(this);
    }

    /**
     * Initializes and schedules the sync jobs once this plugin has been enabled.
     *
     * @param pluginEnabledEvent PluginEnabledEvent object that could be related to our plugin
     */
    @EventListener
    public void onPluginEnabledEvent(PluginEnabledEvent pluginEnabledEvent) {
        // Enable events for every plugin reach this listener, so only the one whose key equals
        // PLUGIN_KEY starts the jobs.
        if (PLUGIN_KEY.equals(pluginEnabledEvent.getPlugin().getKey())) {
            jobScheduler.init();
            jobScheduler.scheduleJobs();
        }
    }

}
