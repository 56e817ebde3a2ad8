/*
 * Active Objects entity that stores one named configuration setting as a name and a string value.
 */
package com.bramenia.jira.db.entity;

import net.java.ao.Entity;

public interface ConfigurationEntity extends Entity {
    String getName();

    void setName(String name);

    String getValue();

    void setValue(String value);

}
