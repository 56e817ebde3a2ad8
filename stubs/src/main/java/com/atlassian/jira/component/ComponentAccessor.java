package com.atlassian.jira.component;

import org.springframework.beans.factory.BeanFactory;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public class ComponentAccessor {
    private static BeanFactory components;

    /** Called by the host once its services are up. */
    public static void initialise(BeanFactory hostComponents) {
        components = hostComponents;
    }

    public static <T> T getComponentOfType(Class<T> type) {
        return components.getBean(type);
    }
}
