package com.atlassian.event.api;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public interface EventPublisher {
    void register(Object listener);

    void unregister(Object listener);

    void publish(Object event);
}
