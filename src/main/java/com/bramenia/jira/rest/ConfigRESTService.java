/*
 * REST endpoints for reading, saving and deleting plugin configuration. Writes require an
 * administrator and must pass the configuration validator before the payload is merged through
 * ConfigurationDAO. The previous refreshInterval value is captured before the merge, so the sync
 * jobs are rescheduled only when it changes. After a successful save, SynackService is initialised
 * again. POST and PUT differ only in how they read the old interval.
 */
package com.bramenia.jira.rest;

import com.bramenia.jira.db.dao.ConfigurationDAO;
import com.bramenia.jira.db.entity.ConfigurationEntity;
import com.bramenia.jira.scheduler.JobScheduler;
import com.bramenia.jira.service.JiraService;
import com.bramenia.jira.service.SynackService;
import com.bramenia.jira.validator.Result;
import com.bramenia.jira.validator.impl.ConfigurationValidator;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.collections.CollectionUtils;

@Named
@Path("configuration")
public class ConfigRESTService {

    @Inject
    ConfigurationDAO configurationDAO;

    @Inject
    ConfigurationValidator configurationValidator;

    @Inject
    SynackService synackService;

    @Inject
    private JobScheduler jobScheduler;

    @Inject
    JiraService jiraService;

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getConfigurations() throws SQLException {
        List<ConfigurationEntity> configurationEntityList = configurationDAO.getAll();

        if (CollectionUtils.isNotEmpty(configurationEntityList)) {
            // Flattens the rows into a name-to-value map for the JSON body; if two rows share a
            // name, the later one in the list wins.
            return Response.ok(configurationEntityList.stream().collect(HashMap::new, (map, entity) -> map.put(entity.getName(), entity.getValue()), HashMap::putAll)).build();
        }

        // When no settings are stored, the reply is 204 rather than an empty object.
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response postConfiguration(Map<String, Object> payload) throws SQLException {
        // The admin check runs before validation, so a non-admin gets 403 whatever the payload
        // holds.
        if (!jiraService.isAdministrator()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        Result result = configurationValidator.validateCreateOrUpdate(payload);

        if (!result.getResult()) {
            // The validator's Result becomes the body, so the client sees why the payload was
            // rejected.
            return Response.status(Response.Status.BAD_REQUEST).entity(result).build();
        }

        // The old value is read before createOrUpdate because the DAO overwrites the stored value
        // in place; read afterwards, it would always equal the new one.
        List<ConfigurationEntity> configurationEntitiesBeforeUpdate = configurationDAO.getAll();
        ConfigurationEntity oldRefreshIntervalEntity = configurationEntitiesBeforeUpdate.stream()
                .filter(ce -> ce.getName().equals("refreshInterval"))
                .findFirst().orElse(null);

        String oldIntervalValue = oldRefreshIntervalEntity == null ? null : oldRefreshIntervalEntity.getValue();

        List<ConfigurationEntity> configurationEntityList = configurationDAO.createOrUpdate(payload);

        reScheduleSyncJobsIfNecessary(oldIntervalValue);

        // The DAO list also contains rows stored earlier, so it is empty only when nothing was
        // stored before and the payload had no keys.
        if (CollectionUtils.isNotEmpty(configurationEntityList)) {
            synackService.init();
            return Response.status(Response.Status.CREATED).build();
        }

        return Response.status(Response.Status.BAD_REQUEST).build();
    }

    private void reScheduleSyncJobsIfNecessary(String oldRefreshIntervalValue) {
        ConfigurationEntity newRefreshInterval = configurationDAO.findByName("refreshInterval");
        // Reschedules only when both values exist and differ, for example old "60" and new "30";
        // setting the interval for the first time (old null) leaves the schedule as it is.
        if (newRefreshInterval != null && oldRefreshIntervalValue != null && ! oldRefreshIntervalValue.equals(newRefreshInterval.getValue())) {
            jobScheduler.reScheduleJobs();
        }
    }

    @PUT
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateConfiguration(Map<String, Object> payload) throws SQLException {
        if (!jiraService.isAdministrator()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        Result result = configurationValidator.validateCreateOrUpdate(payload);

        if (!result.getResult()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(result).build();
        }

        // Same capture as in postConfiguration, done here through findByName, which takes the
        // first row named refreshInterval.
        ConfigurationEntity oldRefreshIntervalEntity = configurationDAO.findByName("refreshInterval");
        String oldIntervalValue = oldRefreshIntervalEntity == null ? null : oldRefreshIntervalEntity.getValue();

        List<ConfigurationEntity> configurationEntityList = configurationDAO.createOrUpdate(payload);

        reScheduleSyncJobsIfNecessary(oldIntervalValue);

        if (CollectionUtils.isNotEmpty(configurationEntityList)) {
            // Answers 201 just as POST does, even when existing settings were only updated.
            synackService.init();
            return Response.status(Response.Status.CREATED).build();
        }

        return Response.status(Response.Status.BAD_REQUEST).build();
    }

    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    @Path("{id}")
    public Response deleteConfiguration(@PathParam("id") final int id) throws SQLException {
        if (!jiraService.isAdministrator()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        try {
            configurationDAO.delete(id);
        } catch (SQLException e) {
            // A missing id produces a 304 response carrying the DAO's message instead of an error
            // status.
            return Response.notModified(e.getMessage()).build();
        }

        // The body is a hand-built JSON string, for example {"Deleted": 7}.
        return Response.ok("{\"Deleted\": " + id + "}").build();
    }
}
