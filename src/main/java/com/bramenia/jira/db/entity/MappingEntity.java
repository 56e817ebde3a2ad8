/*
 * Active Objects entity for one mapping row: a type label with a source string and a target
 * string.
 */
package com.bramenia.jira.db.entity;

import net.java.ao.Entity;

public interface MappingEntity extends Entity {
    String getType();

    void setType(String type);

    String getSource();

    void setSource(String source);

    String getTarget();

    void setTarget(String target);
}
