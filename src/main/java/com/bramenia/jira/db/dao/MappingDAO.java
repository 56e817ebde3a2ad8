/*
 * Data access for mapping rows, each tagged with a type so that one table serves several kinds of
 * mapping. create and update both pass through save, which needs a non-empty type, and getAll
 * filters by that type.
 */
package com.bramenia.jira.db.dao;

import com.bramenia.jira.db.entity.MappingEntity;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.inject.Named;

import net.java.ao.Query;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@Named
@Transactional
public class MappingDAO {

    @ComponentImport
    @Autowired
    private ActiveObjects ao;

    public MappingEntity get(int id) {
        return ao.get(MappingEntity.class, id);
    }

    public List<MappingEntity> getAll(String type) {
        // Returns only rows whose type column equals the argument, such as the "status" or "field"
        // values the REST resources pass.
        return Lists.newArrayList(ao.find(MappingEntity.class, Query.select().where("type = ?", type)));
    }

    public MappingEntity create(Map<String, String> payload) {

        MappingEntity mappingEntity = ao.create(MappingEntity.class);

        return save(mappingEntity, payload);
    }

    public MappingEntity update(int id, Map<String, String> payload) throws SQLException {
        MappingEntity mappingEntity = this.get(id);
        if (mappingEntity == null) {
            // A missing id becomes an SQLException rather than a null result.
            throw new SQLException("Report with id = " + id + " does not exist.");
        }

        return save(mappingEntity, payload);
    }

    public void delete(int id) throws SQLException {
        MappingEntity mappingEntity = this.get(id);

        if (mappingEntity == null) {
            throw new SQLException("Mapping with id = " + id + " does not exist.");
        }

        ao.delete(mappingEntity);
    }

    private MappingEntity save(MappingEntity mappingEntity, Map<String, String> payload) {

        // Without a payload or a non-empty type, the row is not saved and null is returned to the
        // caller.
        if (payload == null || StringUtils.isEmpty(payload.get("type"))) {
            return null;
        }

        mappingEntity.setType(payload.get("type"));

        // An empty or missing source or target leaves the stored value in place, so an update may
        // send only the field that changed.
        if (StringUtils.isNotEmpty(payload.get("source"))) {
            mappingEntity.setSource(payload.get("source"));
        }

        if (StringUtils.isNotEmpty(payload.get("target"))) {
            mappingEntity.setTarget(payload.get("target"));
        }

        mappingEntity.save();
        return mappingEntity;
    }
}
