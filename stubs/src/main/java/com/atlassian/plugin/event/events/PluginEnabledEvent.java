package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public class PluginEnabledEvent {
    private final Plugin plugin;

    public PluginEnabledEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
