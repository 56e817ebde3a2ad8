/*
 * REST endpoints for status mappings, mirroring the field endpoints: every write is forced to type
 * "status" before reaching MappingDAO. Each mapping goes back as a map of its id, source and
 * target, and lists include only rows of this type.
 */
package com.bramenia.jira.rest;

import com.bramenia.jira.db.dao.MappingDAO;
import com.bramenia.jira.db.entity.MappingEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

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

@Named
@Path("/status")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class StatusResource {
    private static final String STATUS = "status";
    private static final String TYPE = "type";

    @Inject
    MappingDAO mappingDAO;

    @GET
    @Path("/{id}")
    public Response getStatus(@PathParam("id") int id) {
        // Reads one mapping by its id, whatever its stored type.
        return Response.ok(fromMappingEntityToMap(mappingDAO.get(id))).build();
    }

    @GET
    @Path("/all")
    public Response getAllStatus() {
        // Lists only rows whose type is "status", converting each to the same three-key map.
        return Response.ok(mappingDAO.getAll(STATUS).stream().map(entity -> fromMappingEntityToMap(entity)).collect(Collectors.toList())).build();
    }

    @PUT
    @Path("{id}")
    public Response updateStatus(@PathParam("id") int id, Map<String, String> status) throws Exception {
        // Replaces any client-supplied type, so this endpoint cannot write a field mapping or any
        // other type.
        status.put(TYPE, STATUS);
        return Response.ok(fromMappingEntityToMap(mappingDAO.update(id, status))).build();
    }

    @POST
    public Response createStatus(Map<String, String> status) {
        status.put(TYPE, STATUS);
        // Because the type is always set here, the DAO's empty-type check never rejects a create
        // from this endpoint.
        return Response.ok(fromMappingEntityToMap(mappingDAO.create(status))).build();
    }

    @DELETE
    @Path("/{id}")
    public Response delete(@PathParam("id") int id) throws Exception {
        // For an unknown id the DAO throws SQLException, which leaves this method uncaught.
        mappingDAO.delete(id);
        return Response.ok().build();
    }

    // The reply omits the type, and the id is sent as a string.
    private Map<String, String> fromMappingEntityToMap(MappingEntity mappingEntity) {

        Map<String, String> status = new HashMap<>();
        status.put("id", Integer.toString(mappingEntity.getID()));
        status.put("source", mappingEntity.getSource());
        status.put("target", mappingEntity.getTarget());

        return status;
    }
}
