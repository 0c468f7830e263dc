// Stand-in for the issue tracker host: loads the seed data file into the host services.
package standin;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentAccessor;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.IssueType;
import com.atlassian.jira.issue.Status;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.UserIssueHistoryManager;
import com.atlassian.jira.user.UserProjectHistoryManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.query.Query;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.joda.time.LocalDate;

/**
 * Reads the seed file: dedicated elements for host objects (property, user, status, project with
 * version and component, customfield, issue with value, permission, filter with clause, history,
 * mailserver, osproperty, pluginsetting, worklog) and generic typed entity rows
 * (&lt;row entity="TempoTeam" id="long:1" name="Dev Team"/&gt;; prefixes long:, int: and
 * timestamp: type a value, anything else is a String). Elements are read in document order. In
 * osproperty texts, ${lastMonth} stands for the id (MMyy) of the month before the one the host
 * starts in, and ${lastMonthEnd} for that month's last second (yyyy-MM-dd HH:mm:ss).
 */
public class Seed {

    private final Map<String, Status> statuses = Maps.newHashMap();
    private final Map<String, IssueType> issueTypes = Maps.newHashMap();

    /**
     * The host reads this data from its database, but here it is built in memory in one pass over
     * the XML. A status must come before the issues that use it, because statuses.get gives null
     * for a name not yet seen. Users, projects and issues are looked up in the services at the
     * moment each element is read.
     */
    public void load(InputStream in) throws Exception {
        for (Object child : new SAXBuilder().build(in).getRootElement().getChildren()) {
            Element e = (Element) child;
            String kind = e.getName();
            if ("property".equals(kind)) {
                ApplicationProperties properties = service(ApplicationProperties.class);
                if (Boolean.parseBoolean(e.getAttributeValue("default"))) {
                    properties.setDefault(e.getAttributeValue("key"), e.getAttributeValue("value"));
                } else {
                    properties.setString(e.getAttributeValue("key"), e.getAttributeValue("value"));
                }
            } else if ("user".equals(kind)) {
                service(UserManager.class).addUser(new User(e.getAttributeValue("name"), e.getAttributeValue("displayName"), e.getAttributeValue("email")));
            } else if ("status".equals(kind)) {
                statuses.put(e.getAttributeValue("name"), new Status(e.getAttributeValue("name"), Long.valueOf(e.getAttributeValue("sequence")),
                        !"false".equals(e.getAttributeValue("editable"))));
            } else if ("project".equals(kind)) {
                loadProject(e);
            } else if ("customfield".equals(kind)) {
                service(CustomFieldManager.class).addCustomField(new CustomField(Long.valueOf(e.getAttributeValue("id")), e.getAttributeValue("name")));
            } else if ("issue".equals(kind)) {
                loadIssue(e);
            } else if ("permission".equals(kind)) {
                for (String user : list(e, "users")) {
                    for (String project : list(e, "projects")) {
                        for (String id : list(e, "ids")) {
                            service(PermissionManager.class).addPermission(Integer.parseInt(id), project(project), user(user));
                        }
                    }
                }
            } else if ("filter".equals(kind)) {
                List<Query.Clause> clauses = Lists.newArrayList();
                for (Object clause : e.getChildren("clause")) {
                    clauses.add(new Query.Clause(((Element) clause).getAttributeValue("field"), list((Element) clause, "values")));
                }
                service(SearchRequestService.class).addFilter(new SearchRequest(Long.valueOf(e.getAttributeValue("id")), e.getAttributeValue("name"),
                        user(e.getAttributeValue("owner")), Boolean.parseBoolean(e.getAttributeValue("shared")), new Query(clauses)));
            } else if ("history".equals(kind)) {
                if (e.getAttributeValue("issue") != null) {
                    service(UserIssueHistoryManager.class).addIssueToHistory(user(e.getAttributeValue("user")), issue(e.getAttributeValue("issue")));
                } else {
                    service(UserProjectHistoryManager.class).addProjectToHistory(user(e.getAttributeValue("user")), project(e.getAttributeValue("project")));
                }
            } else if ("mailserver".equals(kind)) {
                service(MailServerManager.class).setDefaultSMTPMailServer(new SMTPMailServer(e.getAttributeValue("from")));
            } else if ("osproperty".equals(kind)) {
                loadOSProperty(e);
            } else if ("pluginsetting".equals(kind)) {
                service(PluginSettingsFactory.class).createSettingsForKey(e.getAttributeValue("settings"))
                        .put(e.getAttributeValue("key"), e.getAttributeValue("value"));
            } else if ("worklog".equals(kind)) {
                service(WorklogManager.class).create(issue(e.getAttributeValue("issue")), e.getAttributeValue("author"), e.getAttributeValue("comment"),
                        Timestamp.valueOf(e.getAttributeValue("start")), Long.parseLong(e.getAttributeValue("seconds")), null, null);
            } else if ("row".equals(kind)) {
                Map<String, Object> fields = Maps.newLinkedHashMap();
                for (Object attribute : e.getAttributes()) {
                    if (!"entity".equals(((Attribute) attribute).getName())) {
                        fields.put(((Attribute) attribute).getName(), typed(((Attribute) attribute).getValue()));
                    }
                }
                service(OfBizDelegator.class).createValue(e.getAttributeValue("entity"), fields);
            } else {
                throw new IllegalArgumentException("Unknown seed element: " + kind);
            }
        }
    }

    private void loadProject(Element e) {
        Project project = new Project(Long.valueOf(e.getAttributeValue("id")), e.getAttributeValue("key"), e.getAttributeValue("name"));
        for (Object version : e.getChildren("version")) {
            Element v = (Element) version;
            project.addVersion(new Version(Long.valueOf(v.getAttributeValue("id")), v.getAttributeValue("name"), Boolean.parseBoolean(v.getAttributeValue("archived"))));
        }
        for (Object component : e.getChildren("component")) {
            Element c = (Element) component;
            project.addComponent(new ProjectComponent(Long.valueOf(c.getAttributeValue("id")), c.getAttributeValue("name")));
        }
        service(ProjectManager.class).addProject(project);
    }

    private void loadIssue(Element e) {
        Project project = project(e.getAttributeValue("project"));
        String type = e.getAttributeValue("type");
        if (!issueTypes.containsKey(type)) {
            issueTypes.put(type, new IssueType(type));
        }
        Issue issue = new Issue(Long.valueOf(e.getAttributeValue("id")), e.getAttributeValue("key"), project, issueTypes.get(type),
                statuses.get(e.getAttributeValue("status")));
        issue.setSummary(e.getAttributeValue("summary"));
        issue.setDescription(e.getAttributeValue("description"));
        issue.setResolution(e.getAttributeValue("resolution"));
        issue.setReporter(user(e.getAttributeValue("reporter")));
        issue.setAssignee(user(e.getAttributeValue("assignee")));
        issue.setOriginalEstimate(number(e.getAttributeValue("originalEstimate")));
        issue.setEstimate(number(e.getAttributeValue("estimate")));
        if (e.getAttributeValue("parent") != null) {
            issue.setParentObject(issue(e.getAttributeValue("parent")));
        }
        for (String watcher : list(e, "watchers")) {
            issue.addWatcher(user(watcher));
        }
        for (String version : list(e, "fixVersions")) {
            for (Version v : project.getVersions()) {
                if (v.getName().equals(version)) {
                    issue.addFixVersion(v);
                }
            }
        }
        for (String component : list(e, "components")) {
            for (ProjectComponent c : project.getProjectComponents()) {
                if (c.getName().equals(component)) {
                    issue.addComponent(c);
                }
            }
        }
        for (Object value : e.getChildren("value")) {
            Element v = (Element) value;
            issue.setCustomFieldValue(service(CustomFieldManager.class).getCustomFieldObjectByName(v.getAttributeValue("field")), v.getTextTrim());
        }
        service(IssueManager.class).addIssue(issue);
    }

    /**
     * A property as the plug-in stores them: an OSPropertyEntry row and, under the same id, a
     * value row in the table of its type (6 text, 2 number, else string).
     */
    private void loadOSProperty(Element e) {
        OfBizDelegator delegator = service(OfBizDelegator.class);
        Integer type = Integer.valueOf(e.getAttributeValue("type"));
        Map<String, Object> entry = Maps.newLinkedHashMap();
        entry.put("entityName", e.getAttributeValue("entityName"));
        entry.put("entityId", typed(e.getAttributeValue("entityId")));
        entry.put("propertyKey", e.getAttributeValue("key"));
        entry.put("type", type);
        Map<String, Object> value = Maps.newLinkedHashMap();
        value.put("id", delegator.createValue("OSPropertyEntry", entry).get("id"));
        LocalDate lastMonth = LocalDate.now().minusMonths(1);
        value.put("value", e.getTextTrim().replace("${lastMonth}", lastMonth.toString("MMyy"))
                .replace("${lastMonthEnd}", lastMonth.dayOfMonth().withMaximumValue().toString("yyyy-MM-dd") + " 23:59:59"));
        // In this stub only type 2 goes to OSPropertyNumber and every type other than 2 and 6 goes
        // to OSPropertyString. The host's property set also keeps its other number types, such as
        // long (3) and boolean (1), in the number table.
        delegator.createValue(type == 6 ? "OSPropertyText" : type == 2 ? "OSPropertyNumber" : "OSPropertyString", value);
    }

    private static Object typed(String value) {
        if (value.startsWith("long:")) {
            return Long.valueOf(value.substring(5));
        }
        if (value.startsWith("int:")) {
            return Integer.valueOf(value.substring(4));
        }
        if (value.startsWith("timestamp:")) {
            return Timestamp.valueOf(value.substring(10));
        }
        return value;
    }

    private static List<String> list(Element e, String attribute) {
        String value = e.getAttributeValue(attribute);
        return StringUtils.isBlank(value) ? Lists.<String>newArrayList() : Arrays.asList(value.split("\\s*,\\s*"));
    }

    private static Long number(String value) {
        return value == null ? null : Long.valueOf(value);
    }

    private static User user(String name) {
        return service(UserManager.class).getUser(name);
    }

    private static Project project(String key) {
        return service(ProjectManager.class).getProjectObjByKey(key);
    }

    private static Issue issue(String key) {
        return service(IssueManager.class).getIssueObject(key);
    }

    private static <T> T service(Class<T> type) {
        return ComponentAccessor.getOSGiComponentInstanceOfType(type);
    }
}
