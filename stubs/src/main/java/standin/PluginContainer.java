// Stand-in for the issue tracker host: the plug-in container that loads the descriptor and injects components.
package standin;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.PluginAccessor;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Path;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Loads the plug-in from /atlassian-plugin.xml: creates each component by injecting its greediest
 * public constructor by type, registers it in ComponentAccessor under its class and interfaces, and
 * creates REST resources, web actions and servlets the same way.
 */
public class PluginContainer {
    private static final Logger log = Logger.getLogger(PluginContainer.class);

    private final Element descriptor;
    private final Map<String, Element> pending = Maps.newLinkedHashMap();
    private final Set<String> creating = Sets.newHashSet();
    private final List<Object> components = Lists.newArrayList();
    private final Map<Class<?>, Object> resources = Maps.newHashMap();
    private final Map<String, Element> actions = Maps.newHashMap();

    private PluginContainer(Element descriptor) {
        this.descriptor = descriptor;
    }

    /**
     * Installs the host services (clearing the registry), starts the plug-in's components and
     * enables the plug-in in the host's plug-in registry.
     */
    public static PluginContainer start() {
        HostServices.install();
        try (InputStream in = PluginContainer.class.getResourceAsStream("/atlassian-plugin.xml")) {
            PluginContainer container = new PluginContainer(new SAXBuilder().build(in).getRootElement());
            container.load();
            container.getComponent(PluginAccessor.class).enablePlugin(container.descriptor.getAttributeValue("key"));
            return container;
        } catch (Exception e) {
            throw new IllegalStateException("The plug-in could not be started", e);
        }
    }

    private void load() throws Exception {
        for (Element component : children(descriptor, "component")) {
            pending.put(component.getAttributeValue("key"), component);
        }
        for (Element webwork : children(descriptor, "webwork1")) {
            for (Element action : children(webwork.getChild("actions"), "action")) {
                actions.put(action.getAttributeValue("alias"), action);
            }
        }
        while (!pending.isEmpty()) {
            createComponent(pending.values().iterator().next());
        }
        for (Object component : components) {
            if (component instanceof InitializingBean) {
                ((InitializingBean) component).afterPropertiesSet();
            }
        }
    }

    private Object createComponent(Element component) throws Exception {
        String key = component.getAttributeValue("key");
        if (!creating.add(key)) {
            throw new IllegalStateException("Constructor cycle through component " + key);
        }
        Class<?> type = Class.forName(component.getAttributeValue("class"));
        Object instance = create(type);
        pending.remove(key);
        components.add(instance);
        ComponentAccessor.register(type, instance);
        for (Class<?> iface : interfaces(component)) {
            ComponentAccessor.register(iface, instance);
        }
        return instance;
    }

    private static List<Class<?>> interfaces(Element component) throws ClassNotFoundException {
        List<Class<?>> result = Lists.newArrayList();
        for (Element iface : children(component, "interface")) {
            result.add(Class.forName(iface.getTextTrim()));
        }
        return result;
    }

    /**
     * A registered instance of the type, else a plug-in component of that type not created yet.
     */
    private Object resolve(Class<?> type) throws Exception {
        Object found = ComponentAccessor.getOSGiComponentInstanceOfType(type);
        if (found != null) {
            return found;
        }
        for (Element component : Lists.newArrayList(pending.values())) {
            Class<?> candidate = Class.forName(component.getAttributeValue("class"));
            boolean match = type.isAssignableFrom(candidate);
            for (Class<?> iface : interfaces(component)) {
                match |= type.isAssignableFrom(iface);
            }
            if (match) {
                return createComponent(component);
            }
        }
        throw new IllegalStateException("No component of type " + type.getName());
    }

    /**
     * A new instance of the class, its greediest public constructor injected by type.
     */
    public <T> T create(Class<T> type) {
        Constructor<?> greediest = null;
        for (Constructor<?> constructor : type.getConstructors()) {
            if (greediest == null || constructor.getParameterCount() > greediest.getParameterCount()) {
                greediest = constructor;
            }
        }
        if (greediest == null) {
            throw new IllegalStateException(type.getName() + " has no public constructor");
        }
        try {
            Class<?>[] parameterTypes = greediest.getParameterTypes();
            Object[] arguments = new Object[parameterTypes.length];
            for (int i = 0; i < parameterTypes.length; i++) {
                arguments[i] = resolve(parameterTypes[i]);
            }
            return type.cast(greediest.newInstance(arguments));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Could not create " + type.getName(), e);
        }
    }

    /**
     * The registered component of the type; a REST resource class (@Path) is created on first
     * request and kept. Null when there is none.
     */
    public synchronized <T> T getComponent(Class<T> type) {
        T component = ComponentAccessor.getOSGiComponentInstanceOfType(type);
        if (component == null && type.isAnnotationPresent(Path.class)) {
            if (!resources.containsKey(type)) {
                resources.put(type, create(type));
            }
            component = type.cast(resources.get(type));
        }
        return component;
    }

    /**
     * Makes the user of that name the logged-in user; null (or an unknown name) logs out.
     */
    public void login(String username) {
        User user = username == null ? null : getComponent(UserManager.class).getUser(username);
        getComponent(JiraAuthenticationContext.class).setLoggedInUser(user);
    }

    /**
     * A fresh instance of the web action with that alias, null when there is none.
     */
    public Object createAction(String alias) {
        Element action = actions.get(alias);
        if (action == null) {
            return null;
        }
        try {
            return create(Class.forName(action.getAttributeValue("name")));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No action class for " + alias, e);
        }
    }

    /**
     * The view template of the action's result, null when the descriptor has none.
     */
    public String getView(String alias, String result) {
        Element action = actions.get(alias);
        if (action != null) {
            for (Element view : children(action, "view")) {
                if (view.getAttributeValue("name").equals(result)) {
                    return view.getTextTrim();
                }
            }
        }
        return null;
    }

    public Element getDescriptor() {
        return descriptor;
    }

    /**
     * Destroys the DisposableBean components; the host's shared scheduler keeps running for the next start.
     */
    public void stop() {
        for (Object component : components) {
            if (component instanceof DisposableBean) {
                try {
                    ((DisposableBean) component).destroy();
                } catch (Exception e) {
                    log.error("Could not stop " + component.getClass().getName(), e);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    static List<Element> children(Element parent, String name) {
        return parent == null ? Lists.<Element>newArrayList() : (List<Element>) parent.getChildren(name);
    }
}
