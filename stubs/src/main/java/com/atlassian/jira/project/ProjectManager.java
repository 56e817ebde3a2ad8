package com.atlassian.jira.project;

import java.util.List;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public interface ProjectManager {
    List<Project> getProjects();

    Project getProjectByCurrentKey(String key);

    Project getProjectObj(Long id);
}
