package com.atlassian.plugin.spring.scanner.annotation.component;

/** Stand-in for the spring-scanner annotation (the host's, not to be had here); it marks, and does nothing. */
public @interface Scanned {
}
