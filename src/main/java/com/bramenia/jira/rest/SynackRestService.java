/*
 * REST endpoints for the Synack side: a connection test, plus lists of statuses, fields and
 * vulnerabilities taken from SynackService. The status and field lists drop values already used as
 * the target of a stored mapping, just as the Jira endpoints drop mapped sources. A null from the
 * service becomes a 500.
 */
package com.bramenia.jira.rest;

import com.bramenia.jira.db.dao.MappingDAO;
import com.bramenia.jira.service.JiraService;
import com.bramenia.jira.service.SynackService;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Named
@Path("synack")
public class SynackRestService {

    @Inject
    SynackService synackService;

    @Inject
    MappingDAO mappingDAO;

    @Inject
    JiraService jiraService;

    private static final String STATUS = "status";

    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @Path("test")
    public Response postTestConnection(Map<String, Object> payload) throws Exception {
        // The url is the caller's own, so only an administrator, who may set it anyway, may test one.
        if (!jiraService.isAdministrator()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // The payload must carry both url and token; each is converted with toString, so any JSON
        // value type is accepted.
        HttpRequest request = synackService.getHttpRequest(payload.get("url").toString());
        synackService.setAuthRequestHeader(request, payload.get("token").toString());

        HttpResponse response = request.execute();
        // disconnect releases the connection, and the status code is still read from the
        // HttpResponse afterwards.
        response.disconnect();

        if (200 == response.getStatusCode()) {
            return Response.ok().build();
        }

        // Any non-200 code is passed through unchanged; for example, a remote 401 reaches the
        // client as 401.
        return Response.status(response.getStatusCode()).build();
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("statuses")
    public Response getStatuses() throws Exception {
        Map<Integer, String> result = synackService.findAllStatuses();

        if (result == null) {
            return Response.serverError().build();
        }

        List<String> statusesMappingStringList = mappingDAO.getAll(STATUS).stream().map(p -> p.getTarget()).collect(Collectors.toList());

        for (String value : statusesMappingStringList) {
            // Removes one entry per mapped target, so if two statuses share a name, each mapping
            // drops only one of them.
            result.values().remove(value);
        }

        return Response.ok(result).build();
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("fields")
    public Response getFields() throws Exception {

        List<String> fieldsMappingStringList = mappingDAO.getAll("field").stream().map(p -> p.getTarget()).collect(Collectors.toList());

        // The static map is copied first, so removeAll changes only this reply's map and not the
        // shared one.
        Map<Integer, String> resultMap = new HashMap<>(SynackService.getSynackFields());
        // removeAll drops every entry whose value matches a mapped target, unlike the single
        // removals in getStatuses.
        resultMap.values().removeAll(fieldsMappingStringList);

        return Response.ok(resultMap).build();
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("vulnerabilities")
    public Response getVulnerabilities() throws Exception {

        Map<Integer, Map<String, String>> resultMap = synackService.findAllVulnerabilities();

        // A null result from the service becomes a bare 500; otherwise the map goes out unchanged.
        if (resultMap == null) {
            return Response.serverError().build();
        }

        return Response.ok(resultMap).build();
    }
}
