package standin;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.common.collect.Maps;

import java.io.StringWriter;
import java.util.Map;

import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.apache.commons.lang.StringEscapeUtils;
import org.junit.jupiter.api.AfterEach;
import org.springframework.mock.web.MockHttpServletRequest;

/** Each test runs on the stand-in container, booted from the plug-in's descriptor and stopped after it. */
public abstract class ContainerTest {

    protected final PluginContainer container = PluginContainer.start();

    @AfterEach
    public void stopContainer() {
        container.stop();
    }

    /** A GET request with the parameters (name, value, ...). */
    public static MockHttpServletRequest form(String... params) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/");
        for (int i = 0; i < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
        }
        return request;
    }

    /** The REST answer as the client reads it: the XML the entity's JAXB fields are written to, its text unescaped. */
    public static String body(Response response) throws Exception {
        Marshaller marshaller = JAXBContext.newInstance(response.getEntity().getClass()).createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
        StringWriter xml = new StringWriter();
        marshaller.marshal(response.getEntity(), xml);
        return StringEscapeUtils.unescapeXml(xml.toString());
    }

    /** A form submit's answer: "true", or "false" and each "field: message". */
    public static String answer(Response response) throws Exception {
        return body(response).replace("<field>", " ").replace("<message>", ": ").replaceAll("<[^>]+>", "");
    }

    /** The view of the action's result, rendered as the host's action servlet renders it for the request. */
    public String render(String alias, String result, Object action, Object request) throws Exception {
        Map<String, Object> velocity = Maps.newHashMap();
        velocity.put("action", action);
        velocity.put("i18n", container.getComponent(JiraAuthenticationContext.class).getI18nHelper());
        velocity.put("baseurl", "");
        velocity.put("req", request);
        StringWriter html = new StringWriter();
        container.getComponent(TemplateRenderer.class).render(container.getView(alias, result), velocity, html);
        return html.toString();
    }
}
