/*
 * REST endpoints for field mappings: a thin layer over MappingDAO that pins every write to type
 * "field" and returns each mapping as a map of id, source and target. Field mappings share the
 * mapping table with status mappings and are told apart only by that type.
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
@Path("/field")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class FieldResource {
    private static final String FIELD = "field";
    private static final String TYPE = "type";

    @Inject
    MappingDAO mappingDAO;

    @GET
    @Path("/{id}")
    public Response getField(@PathParam("id") int id) {
        return Response.ok(fromMappingEntityToMap(mappingDAO.get(id))).build();
    }

    @GET
    @Path("/all")
    public Response getAllFields() {
        // Lists only rows whose type is "field".
        return Response.ok(mappingDAO.getAll(FIELD).stream().map(entity -> fromMappingEntityToMap(entity)).collect(Collectors.toList())).build();
    }

    @PUT
    @Path("{id}")
    public Response updateField(@PathParam("id") int id, Map<String, String> field) throws Exception {
        // Overwrites any type the client sent, so PUT and POST can write only field mappings.
        field.put(TYPE, FIELD);
        return Response.ok(fromMappingEntityToMap(mappingDAO.update(id, field))).build();
    }

    @POST
    public Response createField(Map<String, String> field) {
        field.put(TYPE, FIELD);
        return Response.ok(fromMappingEntityToMap(mappingDAO.create(field))).build();
    }

    @DELETE
    @Path("/{id}")
    public Response delete(@PathParam("id") int id) throws Exception {
        // For a missing id the DAO throws SQLException, which propagates out of this method.
        mappingDAO.delete(id);
        return Response.ok().build();
    }

    // The type is not included in the reply, and the numeric id is converted to a string.
    private Map<String, String> fromMappingEntityToMap(MappingEntity mappingEntity) {

        Map<String, String> field = new HashMap<>();
        field.put("id", Integer.toString(mappingEntity.getID()));
        field.put("source", mappingEntity.getSource());
        field.put("target", mappingEntity.getTarget());

        return field;
    }
}
