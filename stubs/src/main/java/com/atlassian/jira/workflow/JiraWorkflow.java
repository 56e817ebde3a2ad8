package com.atlassian.jira.workflow;

import com.atlassian.jira.issue.status.Status;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;

import java.util.List;
import java.util.stream.Collectors;

/** Stand-in for the host's API (Jira is not to be had here): only what the plug-in calls. */
public class JiraWorkflow {
    /** The meta attribute that links a step to the id of its status, as in Jira. */
    public static final String STEP_STATUS_ID = "jira.status.id";
    private final List<Status> statuses;
    private final List<StepDescriptor> steps;

    public JiraWorkflow(List<Status> statuses, List<StepDescriptor> steps) {
        this.statuses = statuses;
        this.steps = steps;
    }

    public List<Status> getLinkedStatusObjects() {
        return statuses;
    }

    public StepDescriptor getLinkedStep(Status status) {
        return steps.stream().filter(s -> status.getId().equals(s.getMetaAttributes().get(STEP_STATUS_ID))).findFirst().orElse(null);
    }

    @SuppressWarnings("unchecked")
    public List<ActionDescriptor> getActionsWithResult(StepDescriptor step) {
        return steps.stream().flatMap(s -> ((List<ActionDescriptor>) s.getActions()).stream())
                .filter(a -> a.getUnconditionalResult().getStep() == step.getId()).collect(Collectors.toList());
    }

}
