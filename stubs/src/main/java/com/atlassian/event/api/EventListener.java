package com.atlassian.event.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
@Retention(RetentionPolicy.RUNTIME)
public @interface EventListener {
}
