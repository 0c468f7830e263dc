/*
 * Hands out the plug-in's shared components and several host Jira managers by type, resolving each
 * one through ComponentAccessor.getOSGiComponentInstanceOfType at the moment its getter is called.
 * The class holds no fields, so nothing is cached between calls and no getter depends on another.
 * Components such as AccountImportManager, AccountViewHelper and AccountWorkflowService keep a
 * reference to the factory and reach one another through it only while a method runs. Because the
 * lookup happens on every call, a getter used inside a loop repeats the lookup on each pass.
 */
package com.pridedor;

import com.atlassian.jira.ComponentAccessor;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.UserPreferencesManager;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.pridedor.account.AccountCustomFieldManager;
import com.pridedor.account.AccountImportManager;
import com.pridedor.account.AccountViewHelper;
import com.pridedor.account.workflow.AccountWorkflowService;
import com.pridedor.common.TempoHelper;
import com.pridedor.core.holiday.api.HolidayManager;
import com.pridedor.core.tql.search.TqlSearchService;
import com.pridedor.i18n.LocalizationService;
import com.pridedor.issue.InternalService;
import com.pridedor.issue.service.IssueService;
import com.pridedor.license.LicenseService;
import com.pridedor.project.ProjectService;
import com.pridedor.project.config.ProjectConfigService;
import com.pridedor.properties.PropertyService;
import com.pridedor.properties.TempoGlobalConfigService;
import com.pridedor.runtime.RuntimeService;
import com.pridedor.scheduler.TempoSchedulerService;
import com.pridedor.scheme.workload.service.WorkloadService;
import com.pridedor.service.period.config.PeriodConfig;
import com.pridedor.service.roles.TempoRoleService;
import com.pridedor.team.api.TeamService;
import com.pridedor.timesheet.ao.TimesheetWorkflowService;
import com.pridedor.view.TempoViewHelper;
import com.pridedor.worklog.TempoWorklogService;
import com.pridedor.worklog.attribute.WorklogAttributeService;
import com.pridedor.worklog.validation.WorklogValidationService;

import is.origo.jira.plugin.admin.configuration.services.WorklogAttributeManager;
import is.origo.jira.plugin.common.PeriodStatusService;
import is.origo.jira.plugin.common.TempoWorklogManager;

/**
 * The plug-in's facade: each getter looks its component up in the host, so that components which
 * hand the factory on (e.g. TempoViewHelper) do not form construction cycles.
 */
public class TempoServiceFactory {

    /**
     * AccountViewHelper.getIssueFilter uses this to find the custom field whose value on an issue
     * is that issue's account key; it returns no issues when that component reports no field.
     */
    public AccountCustomFieldManager getAccountCustomFieldManager() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(AccountCustomFieldManager.class);
    }

    /**
     * AccountCustomFieldManager.getCurrentAccountModel and AccountViewHelper.getContextModel both
     * go through this getter to reach the account map built from the billing XML.
     */
    public AccountImportManager getAccountImportManager() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(AccountImportManager.class);
    }

    public AccountViewHelper getAccountViewHelper() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(AccountViewHelper.class);
    }

    /**
     * AccountViewHelper asks this service for the status of a single chosen account in the shown
     * period, and AccountWorkflowAction calls its approve and revoke on a POST.
     */
    public AccountWorkflowService getAccountWorkflowService() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(AccountWorkflowService.class);
    }

    /**
     * The lookup goes by the JiraAuthenticationContext type alone, so the shorter getter name
     * plays no part in which component is returned.
     */
    public JiraAuthenticationContext getAuthContext() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(JiraAuthenticationContext.class);
    }

    /**
     * Supplies the configured account custom field id to AccountCustomFieldManager, and the
     * billing-key workflow flag and the show-account-details setting to AccountViewHelper.
     */
    public TempoGlobalConfigService getGlobalConfig() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(TempoGlobalConfigService.class);
    }

    public HolidayManager getHolidayManager() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(HolidayManager.class);
    }

    public InternalService getInternalService() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(InternalService.class);
    }

    /**
     * Host Jira managers such as this one go through the same OSGi type lookup as the plug-in's
     * own components.
     */
    public IssueManager getIssueManager() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(IssueManager.class);
    }

    public IssueService getIssueService() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(IssueService.class);
    }

    public LicenseService getLicenseService() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(LicenseService.class);
    }

    /**
     * Day.getFullDate formats its date through this service, with a weekday pattern placed before
     * the service's default format.
     */
    public LocalizationService getLocalizationService() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(LocalizationService.class);
    }

    public PeriodConfig getPeriodConfig() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(PeriodConfig.class);
    }

    public PeriodStatusService getPeriodStatusService() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(PeriodStatusService.class);
    }

    public PermissionManager getPermissionManager() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(PermissionManager.class);
    }

    public ProjectConfigService getProjectConfigService() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(ProjectConfigService.class);
    }

    public ProjectService getProjectService() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(ProjectService.class);
    }

    /**
     * Holds both the billing XML that AccountImportManager parses into accounts and the per-period
     * account status XML that AccountWorkflowService reads and saves back.
     */
    public PropertyService getPropertyService() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(PropertyService.class);
    }

    public RuntimeService getRuntimeService() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(RuntimeService.class);
    }

    public TempoSchedulerService getSchedulerService() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(TempoSchedulerService.class);
    }

    public SearchRequestService getSearchRequestService() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(SearchRequestService.class);
    }

    /**
     * AccountViewHelper.showAccountDetails relies on this service's isLead check when the global
     * setting does not show account details to every user.
     */
    public TeamService getTeamService() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(TeamService.class);
    }

    public TempoHelper getTempoHelper() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(TempoHelper.class);
    }

    public TempoRoleService getTempoRoleService() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(TempoRoleService.class);
    }

    public TempoWorklogManager getTempoWorklogManager() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(TempoWorklogManager.class);
    }

    public TempoWorklogService getTempoWorklogService() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(TempoWorklogService.class);
    }

    /**
     * Named getTimesheetService, yet the type looked up is TimesheetWorkflowService.
     */
    public TimesheetWorkflowService getTimesheetService() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(TimesheetWorkflowService.class);
    }

    public TqlSearchService getTqlSearchService() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(TqlSearchService.class);
    }

    public UserManager getUserManager() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(UserManager.class);
    }

    public UserPreferencesManager getUserPreferencesManager() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(UserPreferencesManager.class);
    }

    public UserPropertyManager getUserPropertyManager() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(UserPropertyManager.class);
    }

    public TempoViewHelper getViewHelper() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(TempoViewHelper.class);
    }

    public WorkloadService getWorkloadService() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(WorkloadService.class);
    }

    public WorklogAttributeManager getWorklogAttributeManager() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(WorklogAttributeManager.class);
    }

    public WorklogAttributeService getWorklogAttributeService() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(WorklogAttributeService.class);
    }

    public WorklogManager getWorklogManager() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(WorklogManager.class);
    }

    public WorklogValidationService getWorklogValidationService() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(WorklogValidationService.class);
    }
}
