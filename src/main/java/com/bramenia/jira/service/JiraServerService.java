/*
 * Keeps Jira issues in step with vulnerability records held by a remote service reached through
 * synackService. createOrUpdateIssue finds the issue whose mapped Id custom field equals the
 * record's Id. It fills IssueInputParameters from the field mapping, then creates or updates the
 * issue and follows with comment, attachment, label and status sync. refreshLists caches the
 * mapping tables and configuration in instance fields and must run before createOrUpdateIssue,
 * because the field and status maps stay null until then. attachmentsValidationSteps and
 * valueLabelsArray carry values from field parsing to the steps that run after create or update,
 * so calls on one instance share that state. The project, issue type, status and field lookups
 * return id-to-name maps, or null when nothing is found.
 */
package com.bramenia.jira.service;

import com.bramenia.jira.db.dao.ConfigurationDAO;
import com.bramenia.jira.db.dao.MappingDAO;
import com.bramenia.jira.db.entity.MappingEntity;
import com.bramenia.jira.utils.ParseFieldsUtil;
import com.bramenia.jira.validator.Result;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.IssueService.CreateValidationResult;
import com.atlassian.jira.bc.issue.IssueService.IssueResult;
import com.atlassian.jira.bc.issue.IssueService.TransitionValidationResult;
import com.atlassian.jira.bc.issue.IssueService.UpdateValidationResult;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.jira.util.BuildUtilsInfoImpl;
import com.atlassian.jira.util.mime.MimeManager;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.jira.workflow.IssueWorkflowManager;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.modzdetector.IOUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JiraServerService implements JiraService {

	@Autowired
	@ComponentImport
	private ProjectManager projectManager;
	@Autowired
	@ComponentImport
	private WorkflowManager workflowManager;
	@Autowired
	@ComponentImport
	private CustomFieldManager customFieldManager;
	@Autowired
	@ComponentImport
	private FieldLayoutManager fieldLayoutManager;
	@Autowired
	@ComponentImport
	private IssueService issueService;
	@Autowired
	@ComponentImport
	IssueWorkflowManager issueWorkflowManager;
	@Autowired
	@ComponentImport
	CommentManager commentManager;
	@Inject
	MappingDAO mappingDAO;
	@Inject
	ConfigurationDAO configurationDAO;
	@Inject
	SynackService synackService;
	@Autowired
	@ComponentImport
	LabelManager labelManager;
	@Autowired
	@ComponentImport
	LocaleManager localeManager;
	@Autowired
	@ComponentImport
	JiraAuthenticationContext jiraAuthenticationContext;
	@Autowired
	@ComponentImport
	AttachmentManager attachmentManager;
	@Autowired
	@ComponentImport
	GlobalPermissionManager globalPermissionManager;
	
	/**
	 * FIELD, STATUS, COMMENT and ATTACHMENT select mapping rows in mappingDAO.getAll; TYPE, SOURCE
	 * and TARGET are the keys of the payload maps passed to mappingDAO.create and update.
	 */
	private static final String FIELD = "field";
	private static final String SOURCE="source";
	private static final String TARGET="target";
	private static final String STATUS = "status";
	private static final String TYPE = "type";
	private static final String COMMENT = "comment";
	private static final String ATTACHMENT = "attachment";
	/**
	 * Keys of fieldsValues as sent by the remote side; VALIDATION_STEPS, TAG_LIST, LISTING,
	 * CATEGORY and EXPLOITABLE_LOCATIONS also pick the conversion in setIssueInputParameter.
	 */
	private static final String VULNERABILITY_STATUS = "Vulnerability Status";
	private static final String ID = "Id";
	private static final String USERNAME = "username";
	private static final String SOURCE_OF_TRUTH = "sourceOfTruth";
	private static final String COMMENT_SYNC_MODE = "commentSyncMode";
	private static final String COMMENT_SYNC_MODE_SYNACK_TO_JIRA = "synack_to_jira";
	private static final String COMMENT_SYNC_MODE_BOTH_WAYS = "both_ways";
	private static final String JIRA = "jira";
	private static final String DATE_TIME_IDENTIFIER = "At";
	private static final String TAG_LIST = "Tag List";
	private static final String LISTING = "Listing";
	private static final String CATEGORY = "Category";
	private static final String EXPLOITABLE_LOCATIONS = "Exploitable Locations";
	/**
	 * Reads raw remote date values shaped like yyyy-MM-ddTHH:mm:ss before they are reformatted for
	 * Jira date custom fields.
	 */
	private static final SimpleDateFormat parseDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	/**
	 * Output pattern for date custom field values; it is not final because init replaces it with
	 * the same pattern in the configured user's locale, so month abbreviations match that user.
	 */
	private static SimpleDateFormat formatDateFormat =  new SimpleDateFormat("dd/MMM/yy h:mm a", Locale.ENGLISH);
	private static final String VALIDATION_STEPS = "Validation Steps";
	private static final String SUMMARY = "Summary";


	private static final Logger LOGGER = LoggerFactory.getLogger(JiraServerService.class);

	/**
	 * Cached attachment mappings: target is the remote attachment key, source is the issue key
	 * joined with the Jira attachment id; createAttachment reads this list, and refreshLists
	 * reloads it.
	 */
	private List<MappingEntity> attachmentIdList = new ArrayList<MappingEntity>();
	/**
	 * Cached comment mappings: source is the Jira comment id and target is the remote comment id;
	 * both comment sync methods append new rows here so later checks in the same run see them.
	 */
	private List<MappingEntity> commentsIdList = new ArrayList<MappingEntity>();
	/**
	 * Jira field name to remote field name; fieldsMapInverted goes the other way.
	 */
	private Map<String,String> fieldsMap;
	private Map<String,String> fieldsMapInverted;
	private String sourceOfTruth;
	private String commentSyncMode;
	/**
	 * Jira status name to remote status name; statusMappedInverted maps a remote status to the
	 * Jira status name to transition to.
	 */
	private Map<String,String> statusMapped;
	private Map<String,String> statusMappedInverted;
	/**
	 * Attachments parsed out of the Validation Steps field, keyed by remote attachment id with
	 * values of the form url|filename; filled while parameters are set and cleared after create or
	 * update.
	 */
	private Map<Integer,String> attachmentsValidationSteps = new HashMap<>();
	/**
	 * Compared against exact version strings in createIssue.
	 */
	private final String jiraVersion = new BuildUtilsInfoImpl().getVersion();

	/**
	 * Runs once after injection; with no username configured it returns early and formatDateFormat
	 * keeps the English locale.
	 */
	@PostConstruct
	public void init() {
		if (configurationDAO.findByName(USERNAME) == null) {
			return;
		}
		String username = configurationDAO.findByName(USERNAME).getValue();
		ApplicationUser user = UserUtils.getUser(username);
		Locale userLocale = localeManager.getLocaleFor(user);
		formatDateFormat = new SimpleDateFormat("dd/MMM/yy h:mm a", userLocale);
	}

	@Override
	public void refreshLists() {
		attachmentIdList = mappingDAO.getAll(ATTACHMENT);
		commentsIdList = mappingDAO.getAll(COMMENT);
		fieldsMap = mappingDAO.getAll(FIELD).stream().collect(Collectors.toMap(MappingEntity::getSource, MappingEntity::getTarget,(e1,e2) -> e1));
		fieldsMapInverted = mappingDAO.getAll(FIELD).stream().collect(Collectors.toMap(MappingEntity::getTarget, MappingEntity::getSource,(e1,e2) -> e1));
		sourceOfTruth = configurationDAO.findByName(SOURCE_OF_TRUTH).getValue();
		commentSyncMode = configurationDAO.findByName(COMMENT_SYNC_MODE).getValue();
		statusMapped = mappingDAO.getAll(STATUS).stream().collect(Collectors.toMap(MappingEntity::getSource, MappingEntity::getTarget,(e1,e2) -> e1));
		statusMappedInverted = mappingDAO.getAll(STATUS).stream().collect(Collectors.toMap(MappingEntity::getTarget, MappingEntity::getSource,(e1,e2) -> e1));
	}

	@Override
	public boolean isAdministrator() {
		// True only when the user currently in the authentication context holds the global
		// ADMINISTER permission.
		return globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, jiraAuthenticationContext.getLoggedInUser());
	}

	/**
	 * Returns project id to key, or null rather than an empty map when there are no projects, so
	 * callers must check for null.
	 */
	@Override
	public Map<Long,String> findAllProjects() {
		List<Project> projects = projectManager.getProjects();

		if(CollectionUtils.isNotEmpty(projects)) {
			return projects.stream().collect(Collectors.toMap(Project::getId, Project::getKey));
		}

		LOGGER.error("No projects found");
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Map<String,String> findAllIssueTypesByProjectKey(String projectKey) {
		Project project = projectManager.getProjectByCurrentKey(projectKey);
		if(project != null) {
			Collection<IssueType> issueTypes = project.getIssueTypes();
			if(CollectionUtils.isNotEmpty(issueTypes)){
				return issueTypes.stream().collect(Collectors.toMap(IssueConstant::getId, IssueConstant::getName));
			}
		}

		LOGGER.error("No issues type found");
		return null;
	}
	
	@Override
	public Map<String,String> findAllStatusByProjectAndIssueType(Long projectId, String issueTypeId) {

		@SuppressWarnings("deprecation")
		JiraWorkflow workflow = workflowManager.getWorkflow(projectId, issueTypeId);

		if(workflow != null) {
			List<Status> statuses = workflow.getLinkedStatusObjects();
			if(CollectionUtils.isNotEmpty(statuses)){
				return statuses.stream().collect(Collectors.toMap(Status::getId, Status::getName));
			}
		}

		LOGGER.error("No Jira status found");
		return null;
	}

	@Override
	public Map<String,String> findAllFieldsByProjectAndIssueType(Long projectId, String issueTypeId){
		FieldLayout fieldLayout =fieldLayoutManager.getFieldLayout(projectId, issueTypeId);
		Project project = projectManager.getProjectObj(projectId);

		List<FieldLayoutItem> visibleItems =  fieldLayout.getVisibleLayoutItems(project,Arrays.asList(issueTypeId));

		return visibleItems.stream().collect(Collectors.toMap(p-> p.getOrderableField().getId(), p-> p.getOrderableField().getName()));
	}

	@Override
	public Result createOrUpdateIssue(Long projectId,String issueTypeId, Map<String,String> fieldsValues) throws Exception {

		String username = configurationDAO.findByName(USERNAME).getValue();
		ApplicationUser user = UserUtils.getUser(username);
		// Sets the user into the authentication context as well as passing it explicitly, so Jira
		// services that read the context act as the same user.
		jiraAuthenticationContext.setLoggedInUser(user);

		// fieldsMapInverted.get(ID) turns the remote Id field into the Jira custom field name that
		// stores it; that field's value links the record to its issue.
		Issue issue = findExistentIssue(user, projectId, issueTypeId, fieldsMapInverted.get(ID), fieldsValues.get(ID));

		IssueInputParameters issueInputParameters = issueService.newIssueInputParameters();
		issueInputParameters.setProjectId(projectId)
		.setIssueTypeId(issueTypeId)
		.setReporterId(username);

		// Cleared before parsing because the Validation Steps conversion may refill it with this
		// record's attachments; leftovers from an earlier record would otherwise be attached here.
		attachmentsValidationSteps.clear();
		setIssueInputParameters(issueInputParameters,fieldsMap, fieldsValues);

		// Lets fields that are not on the create or edit screen still be set.
		issueInputParameters.setSkipScreenCheck(true);

		// The remote status is parsed only when present; a null status makes updateStatus report
		// it as unmapped instead of transitioning.
		String status= fieldsValues.get(VULNERABILITY_STATUS) == null ? null : ParseFieldsUtil.parseStatus(fieldsValues.get(VULNERABILITY_STATUS));
		if(issue != null && issue.getId()>0) {
			// When Jira is the source of truth, the status is replaced by the remote name mapped
			// from the issue's current Jira status, which updateIssue then pushes to the remote
			// side.
			if(JIRA.equals(sourceOfTruth)) {
				status = statusMapped.get(issue.getStatus().getName());
			}
			return updateIssue(user, issueInputParameters, issue.getId(), status, fieldsValues.get(ID));
		}else {
			return createIssue(user, issueInputParameters, status, fieldsValues.get(ID));
		}
	}

	/**
	 * Requires at least one custom field named customFieldName, because iterator().next() throws
	 * on an empty collection. The JQL text match can return candidates whose value only partly
	 * matches, so each one is compared with synackId as an exact string. With no exact match it
	 * returns null and the caller creates a new issue.
	 */
	private Issue findExistentIssue(ApplicationUser user, Long projectId, String issueTypeId, String customFieldName, String synackId) throws Exception {
		Collection<CustomField> customFieldList = customFieldManager.getCustomFieldObjectsByName(customFieldName);
		CustomField customField = customFieldList.iterator().next();

		SearchService searchService = ComponentAccessor.getComponentOfType(SearchService.class);
		JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();

		builder.where().customField(customField.getIdAsLong()).like(synackId);
		SearchResults results = searchService.searchOverrideSecurity(user, builder.buildQuery(), PagerFilter.getUnlimitedFilter() );

		List<Issue> issues = processSearchResult(results);
		if(issues!=null && !issues.isEmpty()) {

			for (Issue issue : issues) {
				if(issue.getCustomFieldValue(customField).toString().equals(synackId)) {
					return issue;
				}
			}

		}
		LOGGER.debug("No issue found for vulnerability id: "+synackId);
		return null;
	}
	 
	/**
	 * Looks up getIssues first and falls back to getResults, so one build runs against
	 * SearchResults classes exposing either name. If neither exists, the reflection failure
	 * reaches the outer catch. The RuntimeException thrown for a null method is caught by the
	 * generic catch as well. Every failure path therefore ends in an empty list, which
	 * findExistentIssue treats as no match.
	 */
	private List<Issue> processSearchResult(SearchResults results)
    {
        try
        {
            Method newGetMethod = null;
            try
            {
                newGetMethod = SearchResults.class.getMethod("getIssues");
            }
            catch (NoSuchMethodException e)
            {
                try
                {
                	if(LOGGER.isInfoEnabled())
                		LOGGER.info("SearchResults.getIssues does not exist - trying to use getResults!");
                    newGetMethod = SearchResults.class.getMethod("getResults");
                }
                catch (NoSuchMethodError e2)
                {
                	LOGGER.error("SearchResults.getResults does not exist!");
                }
            }
            if (newGetMethod != null)
            {
                    return (List<Issue>) newGetMethod.invoke(results);
            }
            else
            {
            	LOGGER.error("ERROR NO METHOD TO GET ISSUES !");
            	throw new RuntimeException("ICT: SearchResults Service from JIRA NOT AVAILABLE (getIssue / getResults)");
            }
        }
        catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
        {
        		LOGGER.error("Jql Helper can net get search result (ICT)", e);
        } catch (Exception e) {
        	LOGGER.error("Jql Helper can net get search result - other exception (ICT)", e);
        }
        return Collections.emptyList();
    }
	
	/**
	 * Only for a non-null synackId does creation go on to labels, remote comments, Validation
	 * Steps attachments and a status transition. The overall Result takes its success flag from
	 * the transition, so an issue created with an unmapped status still reports false.
	 */
	private Result createIssue(ApplicationUser user, IssueInputParameters issueInputParameters, String synackStatus, String synackId) throws Exception {

		// Only for these two exact version strings are Jira defaults filled in for parameters not
		// supplied.
		if("8.4.0".equals(jiraVersion) || "8.4.1".equals(jiraVersion)) {
			issueInputParameters.setApplyDefaultValuesWhenParameterNotProvided(true);
		}
		
		CreateValidationResult createValidationResult = issueService.validateCreate(user, issueInputParameters);
		if (!createValidationResult.isValid()) {
			LOGGER.error("Error validating issue on create: "+synackId+", "+createValidationResult.getErrorCollection().toString());
			return new Result(false, "Error validating issue: "+createValidationResult.getErrorCollection().toString());
		}

		IssueResult createResult = issueService.create(user, createValidationResult);
		if (!createResult.isValid()) {
			LOGGER.error("Error creating  issue: "+createResult.getErrorCollection().toString());
			return new Result(false, createResult.getErrorCollection().toString());
		}

		Issue issue = createResult.getIssue();
		// Without a remote id there are no comments or status to fetch, so it stops after the
		// plain create.
		if (synackId == null) {
			return new Result(true, "Issue created: "+issue.getKey());
		}
		createLabels(issue, user);
		createJiraComments(issue, user, synackId);
		createAttachment(attachmentsValidationSteps, issue, user);
		// Cleared right after use so the next record starts without these attachments.
		attachmentsValidationSteps.clear();
		Result updateStatusResult = updateStatus(synackStatus, issue, user);
		String message = "Issue created: "+issue.getKey()+". Status: "+updateStatusResult.getMessage();
		LOGGER.debug(message);
		return new Result(updateStatusResult.getResult(), message);
	}

	/**
	 * Remote comments are imported before Jira comments are pushed. Comments just imported are
	 * already mapped by their new Jira id, so createSynackComments skips them and does not echo
	 * them back.
	 */
	private Result updateIssue(ApplicationUser user, IssueInputParameters issueInputParameters, Long issueId, String status, String synackId) throws Exception {

		UpdateValidationResult updateValidationResult = issueService.validateUpdate(user, issueId, issueInputParameters);

		if (!updateValidationResult.isValid()) {
			LOGGER.error("Error validating issue on update: "+synackId+", "+updateValidationResult.getErrorCollection().toString());
			return new Result(false, "Error validating issue: "+updateValidationResult.getErrorCollection().toString());
		}

		IssueResult updateResult = issueService.update(user, updateValidationResult);
		if (!updateResult.isValid()) {
			LOGGER.error("Error creating  issue: "+updateResult.getErrorCollection().toString());
			return new Result(false, updateResult.getErrorCollection().toString());
		}

		Issue issue = updateResult.getIssue();
		createJiraComments(issue, user, synackId);

		// Jira comments go to the remote side only in both_ways mode; in the other modes comments
		// flow only into Jira.
		if(COMMENT_SYNC_MODE_BOTH_WAYS.equals(commentSyncMode)) {
			createSynackComments(issue, synackId);
		}

		createAttachment(attachmentsValidationSteps, issue, user);
		attachmentsValidationSteps.clear();

		Result statusUpdateReturn;
		// With Jira as source of truth, status here is already the remote name derived in
		// createOrUpdateIssue, and all current Jira labels replace the remote tags. Otherwise the
		// remote labels are added to Jira and the issue is transitioned to the mapped Jira status.
		if(JIRA.equals(sourceOfTruth)) {
			statusUpdateReturn = synackService.updateStatus(synackId, status);
			synackService.updateTags(synackId, labelManager.getLabels(issueId).stream().map(p -> p.getLabel()).collect(Collectors.toList()));
		}else {
			createLabels(issue, user);
			statusUpdateReturn = updateStatus(status, issue, user);
		}

		String message = "Issue updated: "+issue.getKey()+". Status: "+statusUpdateReturn.getMessage();
		LOGGER.debug(message);
		return new Result(statusUpdateReturn.getResult(), message);
	}

	/**
	 * Maps the remote status to a Jira status name, then returns early when it is unmapped (false)
	 * or already current (true). Otherwise it runs the first transition that is available and
	 * leads to that status, with empty input parameters. For example, if Fixed maps to Done and
	 * the issue is In Progress, it looks for an action from In Progress whose result step is Done.
	 */
	private Result updateStatus(String synackStatus, Issue issue, ApplicationUser user) throws Exception {

		String destinationJiraStatusName = statusMappedInverted.get(synackStatus);
		if(destinationJiraStatusName == null) {
			String message = "status not mapped: "+synackStatus+", "+issue.getKey();
			LOGGER.debug(message);
			return new Result(false, message);
		}

		Status sourceStatus = issue.getStatus();

		if(destinationJiraStatusName.equals(sourceStatus.getName())){
			String message= "status equals on Jira and Synack, no update needed";
			LOGGER.debug(message);
			return new Result(true, message);
		}

		ActionDescriptor actionToExecute = findTransitionToExecute(issue, destinationJiraStatusName, user);
		if (actionToExecute == null) {
			String message = "transition to Status is not available: "+destinationJiraStatusName+", "+issue.getKey();
			LOGGER.error(message);
			return new Result(false, message);
		}

		IssueInputParameters issueInputParameters = issueService.newIssueInputParameters();
		TransitionValidationResult validationResult = issueService.validateTransition(user, 
				issue.getId(), actionToExecute.getId(), issueInputParameters);

		if (!validationResult.isValid()) {
			String message = "Failed to transition "+issue.getKey()+": "+validationResult.getErrorCollection().toString();
			LOGGER.error(message);
			return new Result(false, message);
		}
		IssueResult transitionResult = issueService.transition(user, validationResult);

		if (!transitionResult.isValid()) {
			LOGGER.debug(transitionResult.getErrorCollection().toString());
			return new Result(false,transitionResult.getErrorCollection().toString());
		}

		return new Result(true,transitionResult.getIssue().getKey()+" transitioned to "+transitionResult.getIssue().getStatus().getName());

	}

	/**
	 * Resolves the destination status by name among the workflow's linked statuses and takes its
	 * step. It keeps only the actions the user can run now that end in that step. When several
	 * remain, the first in the collection's iteration order is used; null means no status, no step
	 * or no usable action.
	 */
	private ActionDescriptor findTransitionToExecute(Issue issue, String destinationJiraStatusName, ApplicationUser user) {

		JiraWorkflow workflow = workflowManager.getWorkflow(issue);
		List<Status> allStatuses = workflow.getLinkedStatusObjects();
		Status destinationStatus = allStatuses.stream().filter(s -> s.getName().equals(destinationJiraStatusName)).findFirst().orElse(null);

		if( destinationStatus == null) {
			return null;
		}
		Collection<ActionDescriptor> availableActions = issueWorkflowManager.getAvailableActions(issue, user);
		StepDescriptor destinationStep = workflow.getLinkedStep(destinationStatus);

		if(destinationStep != null) {
			Collection<ActionDescriptor> actionsWithResult = workflow.getActionsWithResult(destinationStep);
			availableActions.retainAll(actionsWithResult);

			if(!availableActions.isEmpty()) {
				return availableActions.iterator().next();
			}
		}
		return null;
	}

	/**
	 * Pushes each Jira comment with no mapping row (matched on source, the Jira comment id) to the
	 * remote side as "<author display name> (Jira): <body>". The returned remote comment id
	 * becomes the mapping target, so createJiraComments later finds that comment already mapped
	 * and does not import it. A null response stops the loop, and the remaining comments are
	 * retried on a later sync.
	 */
	private void createSynackComments(Issue issue, String vulnerabilityId) throws Exception {

		List<Comment> comments =  commentManager.getComments(issue);

		for (Comment jiraComment : comments) {
			boolean nonExistentComment = !commentsIdList.stream().anyMatch(p -> p.getSource().equals(jiraComment.getId().toString()));
			if(nonExistentComment) {
				String synackCommentResponse = synackService.createCommentByVulnerabilityId(vulnerabilityId,jiraComment.getAuthorApplicationUser().getDisplayName()+" (Jira): "+jiraComment.getBody());
				if(synackCommentResponse == null) {
					LOGGER.error("Synack comment create response is null. VulnerabilityId: "+vulnerabilityId);
					return;
				}
				String synackCommentId = ParseFieldsUtil.parseCommentId(synackCommentResponse);
				Map<String,String> commentsPayloadMap = new HashMap<>();
				commentsPayloadMap.put(TYPE, COMMENT);
				commentsPayloadMap.put(SOURCE, jiraComment.getId().toString());
				commentsPayloadMap.put(TARGET, synackCommentId);
				MappingEntity commentEntity = mappingDAO.create(commentsPayloadMap);
				commentsIdList.add(commentEntity);
			}
		}
	}

	/**
	 * Each remote comment id maps to a map holding at least the comment text and an attachments
	 * map. A comment is imported when it has no mapping, or when its mapped Jira comment no longer
	 * exists; in that case it is recreated and the existing row is updated instead of adding a
	 * second one. Attachment thumbnail tags are appended to the body so images show inline.
	 */
	private void createJiraComments(Issue issue, ApplicationUser user, String vulnerabilityId) throws Exception {

		Map<Integer, Map<String,Object>> synackCommentsMap = synackService.findAllCommentsByVulnerabilityId(vulnerabilityId);

		for (Integer synackCommentKey : synackCommentsMap.keySet()) {	
			
			MappingEntity commentIdMappingEntity = commentsIdList.stream().filter(p -> p.getTarget().equals(synackCommentKey.toString())).findFirst().orElse(null);

			boolean isCommentNew = commentIdMappingEntity == null || null == commentManager.getCommentById(Long.parseLong(commentIdMappingEntity.getSource()));
			if(isCommentNew) {
				
				@SuppressWarnings("unchecked")
				Map<Integer,String> attachments = (Map<Integer, String>) synackCommentsMap.get(synackCommentKey).get("attachments");
				String attachmentsTag = createAttachment(attachments, issue, user);
				
				Comment jiraComment= commentManager.create(issue, user, synackCommentsMap.get(synackCommentKey).get(COMMENT).toString()+attachmentsTag, true);
				
				Map<String,String> commentsPayloadMap = new HashMap<>();
				commentsPayloadMap.put(TYPE, COMMENT);
				commentsPayloadMap.put(SOURCE, jiraComment.getId().toString());
				commentsPayloadMap.put(TARGET, synackCommentKey.toString());

				if(commentIdMappingEntity==null) {
					commentIdMappingEntity = mappingDAO.create(commentsPayloadMap);
					commentsIdList.add(commentIdMappingEntity);
				}else {
					mappingDAO.update(commentIdMappingEntity.getID(), commentsPayloadMap);
				}
				
			}
		}
	}

	/**
	 * Handed to ParseFieldsUtil.parseLabels when the Tag List field is set; createLabels applies
	 * its entries to the issue.
	 */
	List<String> valueLabelsArray = new ArrayList<String>();
	/**
	 * Jira labels cannot contain spaces, so each space becomes an underscore, for example "SQL
	 * Injection" becomes "SQL_Injection". A failing label is logged and the rest are still added.
	 */
	private void createLabels(Issue issue, ApplicationUser user){


		for (String label : valueLabelsArray) {
			try {
				labelManager.addLabel(user, issue.getId(), label.replace(" ", "_"), false);
			} catch (Exception e) {
				LOGGER.error("Error creating label: "+label+", issue: "+issue.getKey());
			}
		}
	}

	/**
	 * Only mapped fields whose remote value is present are set; a remote field absent from
	 * fieldsValues leaves the Jira field out of the parameters, so an update keeps its current
	 * value.
	 */
	private void setIssueInputParameters(IssueInputParameters issueInputParameters, Map<String,String> fieldsMap, Map<String,String> fieldsValues) throws Exception{
		for (String jiraFieldName : fieldsMap.keySet()) {
			String synackFieldName = fieldsMap.get(jiraFieldName);
			if(synackFieldName!=null && fieldsValues.get(synackFieldName) != null) {
				String value = fieldsValues.get(synackFieldName);
				setIssueInputParameter(issueInputParameters, jiraFieldName, synackFieldName, value);
			}
		}
	}
	/**
	 * Sets one value in three stages: field-specific trimming, a setter on IssueInputParameters
	 * for system fields, and otherwise a custom field found by name with remote-field-specific
	 * conversion.
	 */
	@SuppressWarnings("unchecked")
	private void setIssueInputParameter(IssueInputParameters issueInputParameters, String jiraFieldName, String synackFieldName, String value) throws Exception {

		String valueToSet = value;

		//Setting others optional parameters used in JIRA Server
		switch (jiraFieldName) {
		case SUMMARY:
			// Keeps the summary under Jira's 255 character limit: a 300 character value becomes
			// its first 250 characters plus "...", 253 in total.
			if(valueToSet.length() >= 255) {
				valueToSet = value.substring(0, 250)+"...";
			}
			break;
		default:
			break;
		}

		//Setting default parameters used in JIRA Server
		try {
			// Builds a setter name from the Jira field name, so "Summary" calls
			// setSummary(String). When such a setter exists the value is a system field and the
			// method returns without the custom field path.
			Method method = issueInputParameters.getClass().getMethod("set"+jiraFieldName, String.class);
			if(method!=null) {
				method.invoke(issueInputParameters, valueToSet);
				return;
			}
		}catch (NoSuchMethodException e) {
		} catch (Exception e) {
			LOGGER.trace("Error setting parameter: "+jiraFieldName+" with value: "+valueToSet);
		}

		//Setting custom fields parameters used in JIRA Server
		switch (synackFieldName) {
		case VALIDATION_STEPS:
			Map<String, Object> validationStepsMap = ParseFieldsUtil.parseValidationSteps(value);
			valueToSet = validationStepsMap.get("display").toString();
			attachmentsValidationSteps = (Map<Integer, String>) validationStepsMap.get("attachments");
			break;
		case TAG_LIST:
			valueToSet = ParseFieldsUtil.parseLabels(value, valueLabelsArray);
			break;
		case LISTING:
			valueToSet = ParseFieldsUtil.parseListing(value);
			break;
		case CATEGORY:
			valueToSet = ParseFieldsUtil.parseCategory(value);
			break;
		case EXPLOITABLE_LOCATIONS:
			valueToSet = ParseFieldsUtil.parseExploitableLocations(value);
		default:
			break;
		}

		try {
			if(valueToSet != null) {
				// Takes the first custom field carrying the Jira field name; with none found the
				// value is dropped and an error logged.
				Collection<CustomField> customFields = customFieldManager.getCustomFieldObjectsByName(jiraFieldName);

				if (!customFields.isEmpty()) {

					CustomField customField = customFields.iterator().next();

					CustomFieldType<?, ?> customFieldType = customField.getCustomFieldType();
					// Date fields are parsed from the raw value, not the converted one, and
					// reformatted with formatDateFormat; an empty value or the text "null" clears
					// the field.
					if(customFieldType instanceof DateCFType || customFieldType instanceof DateTimeCFType) {
						if(StringUtils.isNotEmpty(value) && !"null".equals(value)) {
							Date dateParsed = parseDateFormat.parse(value);
							valueToSet = formatDateFormat.format(dateParsed);
							LOGGER.debug("Date field value: "+jiraFieldName+", value: "+value);
						}else {
							valueToSet = null;
						}
					}
					// Custom field values are passed as a one-element string array; a null entry
					// clears a date field.
					issueInputParameters.addCustomFieldValue(customField.getId(), new String[] { valueToSet });
					
				} else {
					LOGGER.error("Could not find a custom field with a name: "+jiraFieldName);
				}
			}

		}catch(Exception e) {
			LOGGER.error("Error setting custom field: "+jiraFieldName+", value: "+valueToSet);
			e.printStackTrace();
		}
	}

	/**
	 * Each entry maps a remote attachment key to "url|filename". An attachment is uploaded when it
	 * has no mapping, or when its mapping's source lacks this issue's key, meaning it was stored
	 * on another issue. The returned wiki markup has one tag per uploaded entry, for example
	 * "<url>|shot.png" adds "\n\n!shot.png|thumbnail!". Empty or null input, or a null issue,
	 * returns "".
	 */
	public String createAttachment(Map<Integer,String> attachments,Issue issue,ApplicationUser user) {
		
		if(MapUtils.isEmpty(attachments) || issue == null) {
			return "";
		}
		
		StringBuilder attachmentsTags = new StringBuilder();
		
		String jiraAttachmentId;
		try {					
			for (Integer attachmentKey : attachments.keySet()) {
				
				MappingEntity attachmentIdMappingEntity = attachmentIdList.stream().filter(p -> p.getTarget().equals(attachmentKey.toString())).findFirst().orElse(null);
				
				boolean isAttachmentNew = attachmentIdMappingEntity == null || !attachmentIdMappingEntity.getSource().contains(issue.getKey());
				if(isAttachmentNew) {
					
					// The pipe is wrapped in a character class because a bare "|" is regex
					// alternation and would not split on the literal pipe.
					String[] urlAndFileName = attachments.get(attachmentKey).split("[|]");
					
					jiraAttachmentId = addAttachmentToJira(new URL(urlAndFileName[0]), issue, urlAndFileName[1], user);
					
					// The tag is appended whether or not an id came back; only a non-empty id is
					// written to mappingDAO, replacing the row when one already exists.
					attachmentsTags.append("\n\n!").append(urlAndFileName[1]).append("|thumbnail!");
	
					if(StringUtils.isNotEmpty(jiraAttachmentId)) {
	
						Map<String,String> attachmentsPayloadMap = new HashMap<>();
						attachmentsPayloadMap.put(TYPE, ATTACHMENT);
						attachmentsPayloadMap.put(SOURCE, issue.getKey()+jiraAttachmentId);
						attachmentsPayloadMap.put(TARGET, attachmentKey.toString());
												
						if(attachmentIdMappingEntity==null) {
							mappingDAO.create(attachmentsPayloadMap);
						}else {
							mappingDAO.update(attachmentIdMappingEntity.getID(), attachmentsPayloadMap);
						}
					
					}
				}
			}
		}catch (Exception e) {
			LOGGER.error("AttachmentError '" + e.getMessage());
			e.printStackTrace();
			return attachmentsTags.toString();
		}

		return (attachmentsTags.length()>0)?attachmentsTags.toString():"";
	}

	/**
	 * Accepts only http and https URLs and returns null for any other protocol or failure. On
	 * success it returns the change item's "to" value, which createAttachment stores as the Jira
	 * attachment id.
	 */
	public String addAttachmentToJira(URL url, Issue issue, String filename, ApplicationUser user) {
		
		String protocol = url.getProtocol();
		if(!"https".equalsIgnoreCase(protocol) && !"http".equalsIgnoreCase(protocol)) {
			LOGGER.error("AttachmentError unsupported protocol: " + protocol);
			return null;
		}
		
		File tempFile;
		try {
			// The millisecond timestamp in the prefix, together with the unique suffix
			// createTempFile adds, keeps concurrent downloads apart.
			tempFile = File.createTempFile("attachment"+new Date().getTime(),null);
		}catch(Exception e) {
			LOGGER.error("AttachmentError " + e.getMessage());
			e.printStackTrace();
			return null;
		}
		String result=null;
		
		// The URL is opened twice: one stream fills the temp file, and the other is wrapped for
		// MimeManager to guess the content type.
		try (FileOutputStream out = new FileOutputStream(tempFile); InputStream download = url.openStream();
				BufferedInputStream in = new BufferedInputStream(url.openStream())) {
			
			IOUtils.copy(download, out);

			MimeManager mm = new MimeManager(in);
			CreateAttachmentParamsBean.Builder builder = new CreateAttachmentParamsBean.Builder();
			builder.file(tempFile);
			builder.filename(filename);
			builder.contentType(mm.getSuggestedMimeType(filename));
			builder.author(user);
			builder.issue(issue);
			// Asks Jira to copy the file, which lets the finally block delete the temp file once
			// the attachment is stored.
			builder.copySourceFile(true);
			
			CreateAttachmentParamsBean bean = builder.build();
			
			ChangeItemBean changeItemBean = attachmentManager.createAttachment(bean);
			
			result = changeItemBean.getTo();
			
		} catch (Exception e) {
			LOGGER.error("AttachmentError " + e.getMessage());
			e.printStackTrace();
			return result;
		} finally {
			// The temp file is removed on success and on failure alike.
			tempFile.delete();
		}

		return result;
	}
}
