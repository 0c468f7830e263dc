// Stand-in for the issue tracker host: creates the host services and loads the seed data.
package standin;

import com.atlassian.jira.ComponentAccessor;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.search.IssuePickerSearchService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.bc.issue.worklog.WorklogService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.UserIssueHistoryManager;
import com.atlassian.jira.user.UserPreferencesManager;
import com.atlassian.jira.user.UserProjectHistoryManager;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.InputStream;

public class HostServices {

    private static final String SEED = "/standin/seed.xml";

    /** Clears the component registry, registers a fresh instance of every host service under its class and loads the seed. */
    public static void install() {
        // The host builds its services in its own container and reads its data from the database,
        // but each install here empties the registry and starts from new objects and the seed
        // file, so state from an earlier start is lost.
        ComponentAccessor.clear();
        Object[] services = {new OfBizDelegator(), new UserManager(), new UserPropertyManager(), new UserPreferencesManager(),
                new UserIssueHistoryManager(), new UserProjectHistoryManager(), new ProjectManager(), new IssueManager(),
                new CustomFieldManager(), new PermissionManager(), new JiraAuthenticationContext(), new ApplicationProperties(),
                new PluginSettingsFactory(), new TimeZoneManager(), new TimeTrackingConfiguration(), new SearchProvider(),
                new SearchService(), new SearchRequestService(), new IssuePickerSearchService(), new IssueService(),
                new WorklogManager(), new WorklogService(), new XsrfTokenGenerator(), new WebResourceManager(),
                new MailServerManager(), new TemplateRenderer(), new PluginAccessor()};
        for (Object service : services) {
            ComponentAccessor.register(service.getClass(), service);
        }
        try (InputStream in = HostServices.class.getResourceAsStream(SEED)) {
            new Seed().load(in);
        } catch (Exception e) {
            throw new IllegalStateException("The seed data " + SEED + " could not be loaded", e);
        }
    }
}
