/*
 * Data access for named configuration settings stored through Active Objects, run inside
 * transactions per the class-level @Transactional. Reads go through get, getAll and findByName,
 * createOrUpdate merges a map of settings into the stored rows by name, and delete removes one row
 * by id.
 */
package com.bramenia.jira.db.dao;

import com.bramenia.jira.db.entity.ConfigurationEntity;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.inject.Named;

import net.java.ao.Query;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;

@Named
@Transactional
public class ConfigurationDAO {

    @ComponentImport
    @Autowired
    private ActiveObjects ao;

    public ConfigurationEntity get(int id) {
        return ao.get(ConfigurationEntity.class, id);
    }

    public List<ConfigurationEntity> getAll() {
        return Lists.newArrayList(ao.find(ConfigurationEntity.class));
    }

    public List<ConfigurationEntity> createOrUpdate(Map<String, Object> payload) {
        return save(payload);
    }

    public void delete(int id) throws SQLException {
        ConfigurationEntity configurationEntity = this.get(id);
        // A missing row surfaces as an SQLException, which callers turn into an HTTP reply.
        if (configurationEntity == null) {
            throw new SQLException("Configuration with id = " + id + " does not exist.");
        }
        ao.delete(configurationEntity);
    }

    /**
     * Loads every stored row first, so the returned list holds all of them plus each row saved
     * here; it is non-empty whenever any setting exists or the payload has a key.
     */
    private List<ConfigurationEntity> save(Map<String, Object> payload) {

        List<ConfigurationEntity> configurationEntityList = this.getAll();

        for (String key : payload.keySet()) {
            // Matches by exact name, and a key with no stored row gets a new entity; for example,
            // payload {refreshInterval: 30} with no such row creates one named refreshInterval.
            ConfigurationEntity configurationEntity = configurationEntityList.stream().filter(p -> p.getName().equals(key)).findAny().orElse(null);

            if (configurationEntity == null) {
                configurationEntity = ao.create(ConfigurationEntity.class);
                configurationEntity.setName(key);
            }
            // A null payload value keeps the stored value, or leaves a new row without one; any
            // other value is stored through toString.
            if (payload.get(key) != null) {
                configurationEntity.setValue(payload.get(key).toString());
            }

            configurationEntity.save();
            configurationEntityList.add(configurationEntity);
        }

        return configurationEntityList;

    }

    public ConfigurationEntity findByName(String name) {
        ConfigurationEntity[] configArray = ao.find(ConfigurationEntity.class,
                Query.select().where("name = ?", name));
        // Returns the first match if several rows share the name, or null when none does.
        return ArrayUtils.isNotEmpty(configArray) ? configArray[0] : null;
    }
}
