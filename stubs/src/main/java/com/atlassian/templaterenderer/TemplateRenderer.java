// Stand-in for the issue tracker host: renders Velocity templates from the classpath.
package com.atlassian.templaterenderer;

import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.Log4JLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class TemplateRenderer {

    private VelocityEngine engine;

    /**
     * JIRA's TemplateRenderer is an interface whose render methods declare RenderingException and
     * IOException; this stub class declares neither.
     */
    public void render(String templateName, Writer writer) {
        render(templateName, null, writer);
    }

    public void render(String templateName, Map<String, Object> context, Writer writer) {
        engine().mergeTemplate(templateName, "UTF-8", new VelocityContext(context), writer);
    }

    public String renderFragment(String fragment, Map<String, Object> context) {
        StringWriter writer = new StringWriter();
        engine().evaluate(new VelocityContext(context), writer, "fragment", fragment);
        return writer.toString();
    }

    private synchronized VelocityEngine engine() {
        if (engine == null) {
            Properties properties = new Properties();
            properties.setProperty(RuntimeConstants.RESOURCE_LOADER, "classpath");
            properties.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
            properties.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, Log4JLogChute.class.getName());
            properties.setProperty(Log4JLogChute.RUNTIME_LOG_LOG4J_LOGGER, TemplateRenderer.class.getName());
            properties.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
            engine = new VelocityEngine(properties);
        }
        return engine;
    }
}
