/*
 * Builds Jira in memory from one JSON file and serves the plug-in's service calls and a person's
 * REST calls from the same lists and maps, so an issue the plug-in creates can be read, commented
 * on or moved over REST. Unlike Jira, every project and issue type shares one workflow and one
 * field layout, and events and notifications are never sent.
 */
package stubs;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.jira.workflow.IssueWorkflowManager;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.query.Query;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ResultDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Stand-in for Jira itself (not to be had here): an in-memory Jira filled from a JSON file (users,
 * projects with their issue types, the workflow's statuses and transitions, the layout's fields), that
 * offers the plug-in Jira's services, and a person the REST calls of Jira's issue view under
 * /jira/rest/api/2/issue. Its sign-in is plain: a REST call names its user and password with Basic
 * credentials, as in the data file.
 */
@Path("issue")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class InMemoryJira implements ProjectManager, WorkflowManager, IssueWorkflowManager, CustomFieldManager,
        FieldLayoutManager, IssueService, CommentManager, LabelManager, LocaleManager, JiraAuthenticationContext,
        UserManager, AttachmentManager, SearchService, PermissionManager, GlobalPermissionManager {

    /** The format Jira reads date-time fields in, in the user's locale. */
    private static final String DATE_TIME_FORMAT = "dd/MMM/yy h:mm a";
    private final Map<String, ApplicationUser> users = new LinkedHashMap<>();
    private final List<Project> projects = new ArrayList<>();
    private final List<OrderableField> fields = new ArrayList<>();
    private final JiraWorkflow workflow;
    private final List<Issue> issues = new CopyOnWriteArrayList<>();
    private final Map<Long, List<Comment>> comments = new ConcurrentHashMap<>();
    private final Map<Long, Set<String>> labels = new ConcurrentHashMap<>();
    private final Map<Long, List<Map<String, Object>>> attachments = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(10000);
    private final Map<String, String> passwords = new HashMap<>();
    private final Set<String> administrators = new HashSet<>();
    /** As in Jira, the user is that of the request or job that the thread runs. */
    private final ThreadLocal<ApplicationUser> loggedInUser = new ThreadLocal<>();

    @SuppressWarnings("unchecked")
    public InMemoryJira(File data) throws IOException {
        JsonNode root = new ObjectMapper().readTree(data);
        for (JsonNode user : root.get("users")) {
            String name = user.get("name").asText();
            users.put(name, new ApplicationUser(name, user.get("displayName").asText(), new Locale(user.get("locale").asText())));
            passwords.put(name, user.get("password").asText());
            if (user.path("administrator").asBoolean()) {
                administrators.add(name);
            }
        }
        for (JsonNode project : root.get("projects")) {
            List<IssueType> types = new ArrayList<>();
            project.get("issueTypes").forEach(t -> types.add(new IssueType(t.get("id").asText(), t.get("name").asText())));
            projects.add(new Project(project.get("id").asLong(), project.get("key").asText(), types));
        }
        for (JsonNode field : root.get("fields")) {
            String id = field.get("id").asText();
            String name = field.get("name").asText();
            String type = field.path("type").asText();
            fields.add(!id.startsWith("customfield_") ? new OrderableField(id, name) : new CustomField(id, name,
                    "date".equals(type) ? new DateCFType() : "datetime".equals(type) ? new DateTimeCFType() : null));
        }
        List<Status> statuses = new ArrayList<>();
        List<StepDescriptor> steps = new ArrayList<>();
        for (JsonNode status : root.get("statuses")) {
            statuses.add(new Status(status.get("id").asText(), status.get("name").asText()));
            StepDescriptor step = new StepDescriptor();
            step.setId(steps.size() + 1);
            step.setName(status.get("name").asText());
            step.getMetaAttributes().put(JiraWorkflow.STEP_STATUS_ID, status.get("id").asText());
            steps.add(step);
        }
        workflow = new JiraWorkflow(statuses, steps);
        for (JsonNode transition : root.get("transitions")) {
            ActionDescriptor action = new ActionDescriptor();
            action.setId(transition.get("id").asInt());
            action.setName(transition.get("name").asText());
            ResultDescriptor result = new ResultDescriptor();
            result.setStep(stepOf(transition.get("to").asText()).getId());
            action.setUnconditionalResult(result);
            stepOf(transition.get("from").asText()).getActions().add(action);
        }
    }

    private StepDescriptor stepOf(String statusId) {
        return workflow.getLinkedStep(workflow.getLinkedStatusObjects().stream().filter(s -> s.getId().equals(statusId)).findFirst().get());
    }

    /* Users, projects, fields and the workflow */

    @Override
    public ApplicationUser getUserByName(String name) {
        return name == null ? null : users.get(name);
    }

    @Override
    public Locale getLocaleFor(ApplicationUser user) {
        return user == null ? Locale.getDefault() : user.locale;
    }

    @Override
    public ApplicationUser getLoggedInUser() {
        return loggedInUser.get();
    }

    @Override
    public void setLoggedInUser(ApplicationUser user) {
        loggedInUser.set(user);
    }

    /** Signs a REST call's user in from its Basic credentials; without valid ones Jira answers 401. */
    public void signIn(String authorization) {
        String[] credentials = authorization == null || !authorization.startsWith("Basic ") ? new String[0]
                : new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        if (credentials.length < 2 || !credentials[1].equals(passwords.get(credentials[0]))) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }
        setLoggedInUser(users.get(credentials[0]));
    }

    @Override
    public boolean hasPermission(GlobalPermissionKey permission, ApplicationUser user) {
        // Only the administer key is known here and any other gives false, where Jira checks each
        // key against its permission settings.
        return permission == GlobalPermissionKey.ADMINISTER && user != null && administrators.contains(user.name);
    }

    @Override
    public List<Project> getProjects() {
        return projects;
    }

    @Override
    public Project getProjectByCurrentKey(String key) {
        return projects.stream().filter(p -> p.getKey().equals(key)).findFirst().orElse(null);
    }

    @Override
    public Project getProjectObj(Long id) {
        return projects.stream().filter(p -> p.getId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public FieldLayout getFieldLayout(Long projectId, String issueTypeId) {
        // The same layout of all loaded fields comes back for any project and issue type, where
        // Jira picks it by field configuration scheme.
        return new FieldLayout(fields);
    }

    @Override
    public Collection<CustomField> getCustomFieldObjectsByName(String name) {
        return fields.stream().filter(f -> f instanceof CustomField && f.getName().equals(name)).map(f -> (CustomField) f).collect(Collectors.toList());
    }

    @Override
    public JiraWorkflow getWorkflow(Long projectId, String issueTypeId) {
        return workflow;
    }

    @Override
    public JiraWorkflow getWorkflow(Issue issue) {
        return workflow;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<ActionDescriptor> getAvailableActions(Issue issue, ApplicationUser user) {
        // Every action leaving the issue's status is offered whatever the user, where Jira drops
        // actions whose conditions fail for that user.
        return new ArrayList<>(workflow.getLinkedStep(issue.getStatus()).getActions());
    }

    /* Issues */

    @Override
    public IssueInputParameters newIssueInputParameters() {
        return new IssueInputParameters();
    }

    @Override
    public CreateValidationResult validateCreate(ApplicationUser user, IssueInputParameters parameters) {
        Map<String, String> errors = new LinkedHashMap<>();
        Issue issue = new Issue();
        Project project = getProjectObj(parameters.projectId);
        // Only a signed-in caller and a known reporter are checked, not Jira's permission to
        // create issues in the project.
        if (user == null || getUserByName(parameters.reporterId) == null) {
            errors.put("reporter", "You do not have the permission to create issues in this project.");
        }
        if (project == null) {
            errors.put("pid", "No project with id " + parameters.projectId + ".");
        } else if (project.getIssueTypes().stream().noneMatch(t -> t.getId().equals(parameters.issueTypeId))) {
            errors.put("issuetype", "The issue type selected is invalid.");
        } else {
            issue.key = project.getKey();
        }
        if (parameters.values.get("summary") == null) {
            errors.put("summary", "You must specify a summary of the issue.");
        }
        // New issues start in the first status of the data file, not in the status reached by the
        // workflow's initial action as in Jira.
        issue.status = workflow.getLinkedStatusObjects().get(0);
        setValues(issue, parameters, user, errors);
        return new CreateValidationResult(issue, errors);
    }

    @Override
    public IssueResult create(ApplicationUser user, CreateValidationResult result) {
        Issue issue = result.getIssue();
        String projectKey = issue.key;
        // The number is one more than the project's issues so far, so a third issue in project ABC
        // becomes ABC-3; Jira keeps a counter per project.
        issue.key = projectKey + "-" + (issues.stream().filter(i -> i.key.startsWith(projectKey + "-")).count() + 1);
        issue.id = ids.incrementAndGet();
        issues.add(issue);
        return new IssueResult(issue, result.getErrorCollection());
    }

    @Override
    public UpdateValidationResult validateUpdate(ApplicationUser user, Long issueId, IssueInputParameters parameters) {
        Map<String, String> errors = new LinkedHashMap<>();
        Issue issue = issueById(issueId);
        if (user == null || issue == null) {
            errors.put("issue", "No issue with id " + issueId + " that " + user + " may edit.");
        } else if ("".equals(parameters.values.get("summary"))) {
            errors.put("summary", "You must specify a summary of the issue.");
        } else {
            setValues(new Issue(), parameters, user, errors);
        }
        return new UpdateValidationResult(issue, errors, parameters);
    }

    @Override
    public IssueResult update(ApplicationUser user, UpdateValidationResult result) {
        setValues(result.getIssue(), result.parameters, user, new LinkedHashMap<>());
        return new IssueResult(result.getIssue(), result.getErrorCollection());
    }

    /** Copies the given values onto the issue, with date fields read in the user's locale as Jira does. */
    private void setValues(Issue issue, IssueInputParameters parameters, ApplicationUser user, Map<String, String> errors) {
        parameters.values.forEach((id, value) -> {
            boolean date = fields.stream().anyMatch(f -> f.getId().equals(id) && f instanceof CustomField
                    && ((CustomField) f).getCustomFieldType() != null);
            // Date and date-time fields are both read in the date-time format, where Jira reads
            // date fields without a time.
            if (!date || value == null || "".equals(value)) {
                issue.values.put(id, value);
                return;
            }
            try {
                SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_FORMAT, getLocaleFor(user));
                format.setLenient(false);
                issue.values.put(id, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").format(format.parse(value.toString())));
            } catch (ParseException e) {
                errors.put(id, "Invalid date format. Please enter the date in the format \"" + DATE_TIME_FORMAT + "\".");
            }
        });
    }

    @Override
    public TransitionValidationResult validateTransition(ApplicationUser user, Long issueId, int actionId, IssueInputParameters parameters) {
        Map<String, String> errors = new LinkedHashMap<>();
        Issue issue = issueById(issueId);
        ActionDescriptor action = issue == null ? null : getAvailableActions(issue, user).stream()
                .filter(a -> a.getId() == actionId).findFirst().orElse(null);
        if (action == null) {
            errors.put("workflow", "Transition " + actionId + " is not valid for the current state of issue " + issueId + ".");
            return new TransitionValidationResult(issue, errors, null);
        }
        return new TransitionValidationResult(issue, errors, workflow.getLinkedStatusObjects().stream()
                .filter(s -> workflow.getLinkedStep(s).getId() == action.getUnconditionalResult().getStep()).findFirst().get());
    }

    @Override
    public IssueResult transition(ApplicationUser user, TransitionValidationResult result) {
        // Only the status changes; no post functions, history or events run, unlike a Jira
        // transition.
        result.getIssue().status = result.destination;
        return new IssueResult(result.getIssue(), result.getErrorCollection());
    }

    /** A `~` clause is a text search: the issues whose value contains the text, oldest first. */
    @Override
    public SearchResults searchOverrideSecurity(ApplicationUser user, Query query, PagerFilter pager) {
        // Matches a plain, case-sensitive substring of the field's text, where Jira's ~ matches
        // words in the indexed text.
        return new SearchResults(issues.stream().filter(i -> query.like != null
                && String.valueOf(i.values.get("customfield_" + query.customFieldId)).contains(query.like)).collect(Collectors.toList()));
    }

    private Issue issueById(Long id) {
        return issues.stream().filter(i -> i.id.equals(id)).findFirst().orElse(null);
    }

    /* Comments, labels and attachments */

    @Override
    public List<Comment> getComments(Issue issue) {
        return new ArrayList<>(comments.getOrDefault(issue.getId(), new ArrayList<>()));
    }

    @Override
    public Comment getCommentById(Long id) {
        return comments.values().stream().flatMap(List::stream).filter(c -> c.getId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Comment create(Issue issue, ApplicationUser author, String body, boolean dispatchEvent) {
        Comment comment = new Comment(ids.incrementAndGet(), author, body);
        comments.computeIfAbsent(issue.getId(), id -> new CopyOnWriteArrayList<>()).add(comment);
        return comment;
    }

    @Override
    public Set<Label> getLabels(Long issueId) {
        return labels.getOrDefault(issueId, new TreeSet<>()).stream().map(Label::new).collect(Collectors.toSet());
    }

    @Override
    public Label addLabel(ApplicationUser user, Long issueId, String label, boolean sendNotification) {
        labels.computeIfAbsent(issueId, id -> new TreeSet<>()).add(label);
        return new Label(label);
    }

    /** Reads the file's bytes now, since the caller may delete it once this returns. */
    @Override
    public ChangeItemBean createAttachment(CreateAttachmentParamsBean bean) throws IOException {
        Map<String, Object> attachment = new LinkedHashMap<>();
        attachment.put("id", ids.incrementAndGet());
        attachment.put("filename", bean.filename);
        attachment.put("mimeType", bean.contentType);
        // Only the size is kept, not the bytes, so the content can't be read back.
        attachment.put("size", Files.readAllBytes(bean.file.toPath()).length);
        attachments.computeIfAbsent(bean.issue.getId(), id -> new CopyOnWriteArrayList<>()).add(attachment);
        return new ChangeItemBean(attachment.get("id").toString());
    }

    /* Jira's issue view, for a person */

    @GET
    @Path("{key}")
    public Response getIssue(@PathParam("key") String key) {
        Issue issue = issues.stream().filter(i -> i.key.equals(key)).findFirst().orElse(null);
        if (issue == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // The answer is a flat map holding the status name and comments as text, not Jira's nested
        // field objects.
        Map<String, Object> view = new LinkedHashMap<>(issue.values);
        view.put("status", issue.status.getName());
        view.put("labels", labels.getOrDefault(issue.id, new TreeSet<>()));
        view.put("comments", getComments(issue).stream().map(c -> c.getAuthorApplicationUser().getDisplayName() + ": " + c.getBody())
                .collect(Collectors.toList()));
        view.put("attachments", attachments.getOrDefault(issue.id, new ArrayList<>()));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("key", issue.key);
        answer.put("fields", view);
        return Response.ok(answer).build();
    }

    @POST
    @Path("{key}/comment")
    public Response addComment(@PathParam("key") String key, Map<String, String> comment) {
        Issue issue = issues.stream().filter(i -> i.key.equals(key)).findFirst().get();
        // The author is the first user of the data file, not the REST caller as in Jira; the
        // transition below runs as that user too.
        Comment created = create(issue, users.values().iterator().next(), comment.get("body"), true);
        return Response.status(Response.Status.CREATED).entity(created.getId()).build();
    }

    @POST
    @Path("{key}/transitions")
    public Response transition(@PathParam("key") String key, Map<String, Map<String, Object>> transition) {
        Issue issue = issues.stream().filter(i -> i.key.equals(key)).findFirst().get();
        ApplicationUser person = users.values().iterator().next();
        TransitionValidationResult result = validateTransition(person, issue.id,
                Integer.parseInt(transition.get("transition").get("id").toString()), null);
        if (!result.isValid()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(result.getErrorCollection()).build();
        }
        transition(person, result);
        return Response.noContent().build();
    }
}
