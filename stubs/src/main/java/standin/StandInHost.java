// Stand-in for the issue tracker host: serves the plug-in on http://localhost:2990/jira.
package standin;

import com.atlassian.jira.ManagerFactory;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jdom.Element;

/**
 * The start: the plug-in's REST resources under /rest/tempo-rest/1.0, its web actions under
 * /secure/Alias!command.jspa and its servlets under /plugins/servlet. The user named by the
 * os_username parameter (kept in the session) is the logged-in user; REST calls without one get 401.
 */
public class StandInHost {
    private static final Logger log = Logger.getLogger(StandInHost.class);

    private static final String SESSION_USER = "standin.username";

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.INFO);
        // JAXB's optimized accessors define classes in a way Java 17 refuses; plain reflection is used instead.
        System.setProperty("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true");
        final PluginContainer container = PluginContainer.start();
        final Server server = new Server(Integer.getInteger("standin.port", 2990));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/jira");
        context.addFilter(new FilterHolder(new SignInFilter(container)), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new ActionServlet(container)), "/secure/*");
        for (Element rest : PluginContainer.children(container.getDescriptor(), "rest")) {
            DefaultResourceConfig config = new DefaultResourceConfig();
            for (Element pkg : PluginContainer.children(rest, "package")) {
                for (Class<?> resource : findResources(pkg.getTextTrim())) {
                    config.getSingletons().add(container.getComponent(resource));
                }
            }
            config.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, Boolean.TRUE);
            String path = "/rest" + rest.getAttributeValue("path") + "/" + rest.getAttributeValue("version") + "/*";
            context.addServlet(new ServletHolder(new ServletContainer(config)), path);
        }
        for (Element servlet : PluginContainer.children(container.getDescriptor(), "servlet")) {
            Servlet instance = (Servlet) container.create(Class.forName(servlet.getAttributeValue("class")));
            for (Element pattern : PluginContainer.children(servlet, "url-pattern")) {
                context.addServlet(new ServletHolder(instance), "/plugins/servlet" + pattern.getTextTrim());
            }
        }
        server.setHandler(context);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    server.stop();
                } catch (Exception e) {
                    log.error("Could not stop the server", e);
                }
                container.stop();
            }
        });
        server.start();
        ManagerFactory.getScheduler().start();
        log.info("Serving on " + server.getURI());
        server.join();
    }

    /**
     * The @Path classes of the package and its sub-packages, from the class folders on the class path.
     */
    private static List<Class<?>> findResources(String pkg) throws Exception {
        List<Class<?>> found = Lists.newArrayList();
        Enumeration<URL> folders = StandInHost.class.getClassLoader().getResources(pkg.replace('.', '/'));
        while (folders.hasMoreElements()) {
            URL folder = folders.nextElement();
            if ("file".equals(folder.getProtocol())) {
                scan(new File(folder.toURI()), pkg, found);
            }
        }
        return found;
    }

    private static void scan(File folder, String pkg, List<Class<?>> found) throws ClassNotFoundException {
        for (File file : folder.listFiles()) {
            if (file.isDirectory()) {
                scan(file, pkg + "." + file.getName(), found);
            } else if (file.getName().endsWith(".class") && !file.getName().contains("$")) {
                Class<?> type = Class.forName(pkg + "." + StringUtils.removeEnd(file.getName(), ".class"));
                if (type.isAnnotationPresent(Path.class)) {
                    found.add(type);
                }
            }
        }
    }

    /**
     * Sign-in stand-in: keeps os_username in the session and logs that user in for the request.
     */
    static class SignInFilter implements Filter {
        private final PluginContainer container;

        SignInFilter(PluginContainer container) {
            this.container = container;
        }

        public void init(FilterConfig config) {
        }

        public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
            HttpServletRequest request = (HttpServletRequest) req;
            // The name alone signs a user in here: no os_password is read or checked, whereas the
            // host accepts os_username only together with the matching os_password.
            String username = request.getParameter("os_username");
            if (username != null) {
                request.getSession(true).setAttribute(SESSION_USER, username);
            }
            // Without an os_username on this or an earlier request of the session, login gets null
            // and every REST path then gets 401, even for a resource marked @AnonymousAllowed,
            // which the Atlassian REST module would let through without a user.
            container.login((String) request.getSession(true).getAttribute(SESSION_USER));
            // Like the host, the plug-in's REST resources answer signed-in users only.
            if (request.getServletPath().startsWith("/rest")
                    && container.getComponent(JiraAuthenticationContext.class).getLoggedInUser() == null) {
                ((HttpServletResponse) resp).sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            ExecutingHttpRequest.set(request);
            try {
                chain.doFilter(req, resp);
            } finally {
                ExecutingHttpRequest.set(null);
                container.login(null);
            }
        }

        public void destroy() {
        }
    }

    /**
     * Runs /secure/Alias!command.jspa: a fresh action, the parameters set as bean properties,
     * do&lt;Command&gt;() (or execute()), then a redirect or the result's view.
     */
    static class ActionServlet extends HttpServlet {
        private final PluginContainer container;

        ActionServlet(PluginContainer container) {
            this.container = container;
        }

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            String[] name = StringUtils.split(StringUtils.removeEnd(StringUtils.removeStart(request.getPathInfo(), "/"), ".jspa"), "!");
            Object action = name == null || name.length == 0 ? null : container.createAction(name[0]);
            if (action == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "No action " + request.getPathInfo());
                return;
            }
            for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
                try {
                    if (PropertyUtils.isWriteable(action, parameter.getKey())) {
                        String[] values = parameter.getValue();
                        BeanUtils.setProperty(action, parameter.getKey(), values.length == 1 ? values[0] : values);
                    }
                } catch (Exception e) {
                    log.debug("Parameter " + parameter.getKey() + " not set", e);
                }
            }
            String command = name.length > 1 ? "do" + StringUtils.capitalize(name[1]) : "execute";
            String result;
            try {
                Method method = action.getClass().getMethod(command);
                ((JiraWebActionSupport) action).setRequest(request);
                result = (String) method.invoke(action);
            } catch (NoSuchMethodException e) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "No command " + command + " in " + name[0]);
                return;
            } catch (InvocationTargetException e) {
                throw new ServletException(command + " of " + name[0] + " failed", e.getCause());
            } catch (IllegalAccessException e) {
                throw new ServletException(e);
            }
            if (result != null && result.startsWith("redirect:")) {
                String url = StringUtils.removeStart(result, "redirect:");
                response.sendRedirect(url.startsWith("/") ? request.getContextPath() + url : url);
                return;
            }
            String view = container.getView(name[0], result);
            if (view == null) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No view for result " + result + " of " + name[0]);
                return;
            }
            Map<String, Object> velocity = Maps.newHashMap();
            velocity.put("action", action);
            velocity.put("i18n", container.getComponent(JiraAuthenticationContext.class).getI18nHelper());
            velocity.put("baseurl", StringUtils.removeEnd(request.getRequestURL().toString(), request.getRequestURI()) + request.getContextPath());
            velocity.put("req", request);
            response.setContentType("text/html;charset=UTF-8");
            try {
                container.getComponent(TemplateRenderer.class).render(view, velocity, response.getWriter());
            } catch (Exception e) {
                throw new ServletException("Could not render " + view, e);
            }
        }
    }
}
