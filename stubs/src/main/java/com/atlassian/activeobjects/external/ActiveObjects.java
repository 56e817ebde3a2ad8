package com.atlassian.activeobjects.external;

import net.java.ao.Query;
import net.java.ao.RawEntity;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public interface ActiveObjects {
    <T extends RawEntity<K>, K> T get(Class<T> type, K key);

    <T extends RawEntity<K>, K> T[] find(Class<T> type);

    <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query);

    <T extends RawEntity<K>, K> T create(Class<T> type);

    void delete(RawEntity<?>... entities);
}
