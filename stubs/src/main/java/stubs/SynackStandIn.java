/*
 * Holds the whole API state as one Jackson tree loaded from the data file. Most GET handlers
 * return its nodes as they are, the synchronized handlers change the tree in place, and the filter
 * checks each request before any handler runs.
 */
package stubs;

import com.sun.jersey.api.container.httpserver.HttpServerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the Synack API (not to be had here): serves the vulnerabilities, statuses, tags, comments
 * and attachment files of a JSON file on http://localhost:PORT, answers only the Bearer token that the
 * file names, and keeps what its callers change in memory. "${base}" in the file stands for its own url.
 *
 * Start: SynackStandIn PORT DATA_FILE
 */
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class SynackStandIn implements ContainerRequestFilter {
    private final ObjectNode data;

    public SynackStandIn(ObjectNode data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        start(port, new String(java.nio.file.Files.readAllBytes(new File(args[1]).toPath()), "UTF-8"));
        LoggerFactory.getLogger(SynackStandIn.class).info("Synack stand-in serves {} at http://localhost:{}", args[1], port);
    }

    public static HttpServer start(int port, String json) throws IOException {
        String base = "http://localhost:" + port;
        DefaultResourceConfig config = new DefaultResourceConfig();
        SynackStandIn synack = new SynackStandIn((ObjectNode) new ObjectMapper().readTree(json.replace("${base}", base)));
        config.getSingletons().add(synack);
        config.getSingletons().add(new JacksonJsonProvider());
        config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
        config.getProperties().put(ResourceConfig.PROPERTY_CONTAINER_REQUEST_FILTERS, synack);
        HttpServer server = HttpServerFactory.create(base + "/", config);
        server.start();
        return server;
    }

    /** Answers 401 to a call without the token; the attachment files need none. */
    @Override
    public ContainerRequest filter(ContainerRequest request) {
        if (!request.getPath().startsWith("files/")
                && !("Bearer " + data.get("token").asText()).equals(request.getHeaderValue("Authorization"))) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }
        return request;
    }

    @GET
    public JsonNode getAccount() {
        return data.get("user");
    }

    @GET
    @Path("files/{name}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public String getFile(@PathParam("name") String name) {
        return found(data.get("files").get(name)).asText();
    }

    @GET
    @Path("v1/vulnerability_statuses")
    public JsonNode getStatuses() {
        return data.get("statuses");
    }

    @GET
    @Path("v1/vulnerability_tags")
    public JsonNode getTags() {
        return data.get("tags");
    }

    @POST
    @Path("v1/vulnerability_tags")
    public synchronized Response addTag(Map<String, String> tag) {
        ObjectNode created = ((ArrayNode) data.get("tags")).addObject();
        created.put("id", nextId(data.get("tags")));
        created.put("name", tag.get("name"));
        return Response.status(Response.Status.CREATED).entity(created).build();
    }

    /** The validation steps' attachments come only with filter[include_attachments]=1. */
    @GET
    @Path("v1/vulnerabilities")
    public JsonNode getVulnerabilities(@QueryParam("filter[include_attachments]") String includeAttachments) throws IOException {
        JsonNode vulnerabilities = data.get("vulnerabilities");
        if (!"1".equals(includeAttachments)) {
            vulnerabilities = new ObjectMapper().readTree(vulnerabilities.toString());
            vulnerabilities.forEach(v -> v.get("validation_steps").forEach(step -> ((ObjectNode) step).remove("attachments")));
        }
        return vulnerabilities;
    }

    /** Sets the status ({"status_id"}) or the tags ({"tags": [ids]}) of a vulnerability. */
    @PUT
    @Path("v1/vulnerabilities/{id}")
    public synchronized JsonNode updateVulnerability(@PathParam("id") String id, Map<String, Object> update) {
        ObjectNode vulnerability = (ObjectNode) vulnerability(id);
        if (update.containsKey("status_id")) {
            JsonNode status = byId(data.get("statuses"), update.get("status_id").toString());
            vulnerability.put("vulnerability_status", found(status));
        }
        if (update.containsKey("tags")) {
            ArrayNode tags = vulnerability.putArray("tag_list");
            for (Object tagId : (Iterable<?>) update.get("tags")) {
                tags.add(found(byId(data.get("tags"), tagId.toString())));
            }
        }
        return vulnerability;
    }

    @GET
    @Path("v1/vulnerabilities/{id}/comments")
    public JsonNode getComments(@PathParam("id") String id) {
        vulnerability(id);
        return data.get("comments").has(id) ? data.get("comments").get(id) : new ObjectMapper().createArrayNode();
    }

    @POST
    @Path("v1/vulnerabilities/{id}/comments")
    public synchronized Response addComment(@PathParam("id") String id, Map<String, String> comment) {
        vulnerability(id);
        ObjectNode comments = (ObjectNode) data.get("comments");
        if (!comments.has(id)) {
            comments.putArray(id);
        }
        int next = 1;
        for (JsonNode list : comments) {
            next = Math.max(next, nextId(list));
        }
        ObjectNode created = ((ArrayNode) comments.get(id)).addObject();
        created.put("id", next);
        created.put("body", comment.get("body"));
        created.putObject("User").put("name", data.get("user").get("name").asText());
        created.putArray("attachments");
        return Response.status(Response.Status.CREATED).entity(created).build();
    }

    private JsonNode vulnerability(String id) {
        return found(byId(data.get("vulnerabilities"), id));
    }

    private static JsonNode byId(JsonNode list, String id) {
        for (Iterator<JsonNode> items = list.getElements(); items.hasNext(); ) {
            JsonNode item = items.next();
            if (item.get("id").asText().equals(id)) {
                return item;
            }
        }
        return null;
    }

    private static JsonNode found(JsonNode node) {
        if (node == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        return node;
    }

    private static int nextId(JsonNode list) {
        int max = 0;
        for (JsonNode item : list) {
            max = Math.max(max, item.get("id").asInt());
        }
        return max + 1;
    }
}
