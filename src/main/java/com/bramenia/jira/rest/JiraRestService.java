/*
 * REST endpoints that expose Jira projects, issue types, statuses and fields through JiraService,
 * and that trigger issue creation and sync. Status and field lists drop entries already used as
 * the source of a stored mapping, so a client choosing new mappings sees only unmapped values.
 * Empty lookups answer 204.
 */
package com.bramenia.jira.rest;

import com.bramenia.jira.db.dao.ConfigurationDAO;
import com.bramenia.jira.db.dao.MappingDAO;
import com.bramenia.jira.db.entity.MappingEntity;
import com.bramenia.jira.service.JiraService;
import com.bramenia.jira.service.SyncService;
import com.bramenia.jira.utils.JiraFieldUtils;
import com.bramenia.jira.validator.Result;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.collections.MapUtils;

@Named
@Path("jira")
public class JiraRestService {

    @Inject
    JiraService jiraService;

    @Inject
    SyncService syncService;

    @Inject
    MappingDAO mappingDAO;

    @Inject
    ConfigurationDAO configurationDAO;

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("projects")
    public Response getProjects() {

        final Map<Long, String> projects = jiraService.findAllProjects();

        if (MapUtils.isNotEmpty(projects)) {
            return Response.ok(projects).build();
        }

        return Response.status(Response.Status.NO_CONTENT).build();
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("issue-types/{project-key}")
    public Response getIssueTypes(@PathParam("project-key") final String projectKey) {

        // The project key is trimmed before lookup, so stray spaces in the path still match.
        final Map<String, String> issueTypes = jiraService.findAllIssueTypesByProjectKey(projectKey.trim());

        if (MapUtils.isNotEmpty(issueTypes)) {

            return Response.ok(issueTypes).build();
        }

        return Response.status(Response.Status.NO_CONTENT).build();
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("statuses/{project-id}/{issue-type-id}")
    public Response getStatuses(@PathParam("project-id") final Long projectId, @PathParam("issue-type-id") final String issueTypeId) {

        final Map<String, String> statuses = jiraService.findAllStatusByProjectAndIssueType(projectId, issueTypeId);

        if (MapUtils.isNotEmpty(statuses)) {
            List<MappingEntity> statusMappingEntityList = mappingDAO.getAll("status");

            // Removes by value: each mapping's source name drops one entry with that name. For
            // example, {"1":"Open","3":"Done"} with a mapping from "Open" leaves {"3":"Done"}.
            statusMappingEntityList.forEach(p -> statuses.values().remove(p.getSource()));

            return Response.ok(statuses).build();
        }

        return Response.status(Response.Status.NO_CONTENT).build();
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("fields/{project-id}/{issue-type-id}")
    public Response getFields(@PathParam("project-id") final Long projectId, @PathParam("issue-type-id") final String issueTypeId) {

        final Map<String, String> fields = jiraService.findAllFieldsByProjectAndIssueType(projectId, issueTypeId);

        if (MapUtils.isNotEmpty(fields)) {
            List<MappingEntity> fieldMappingEntityList = mappingDAO.getAll("field");

            // Applies the same filtering as for statuses, using field mappings, before the
            // JiraFieldUtils helpers shape the result.
            fieldMappingEntityList.forEach(p -> fields.values().remove(p.getSource()));

            return Response.ok(JiraFieldUtils.sortFieldsByNames(JiraFieldUtils.removeIssueType(fields))).build();
        }

        return Response.status(Response.Status.NO_CONTENT).build();
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("issue")
    public Response createIssue() throws Exception {
        // Both the projectKey and issueType settings must exist, and projectKey must hold a
        // numeric project id because it is parsed with Long.parseLong.
        String projectId = configurationDAO.findByName("projectKey").getValue();
        String issueTypeId = configurationDAO.findByName("issueType").getValue();
        Map<String, String> fieldsValues = new HashMap<>();
        // A fixed Description value is the only field sent.
        fieldsValues.put("Description", "Summary Using Description");
        jiraService.refreshLists();
        Result result = jiraService.createOrUpdateIssue(Long.parseLong(projectId), issueTypeId, fieldsValues);

        if (result.getResult()) {
            return Response.ok(result.getMessage()).build();
        }

        // On failure the reply is 500 with the Result message as its body.
        return Response.serverError().entity(result.getMessage()).build();
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("sync")
    public Response syncIssues() throws Exception {
        Map<Integer, Result> resultSync = syncService.syncIssues();

        // Succeeds only if every Result in the map is true; an empty map also counts as success,
        // since allMatch holds when there is nothing to check.
        if (resultSync.values().stream().allMatch(r -> r.getResult())) {
            return Response.ok(resultSync).build();
        }

        // The full map is returned on failure too, so the client can see which entries failed.
        return Response.serverError().entity(resultSync).build();
    }
}
