package com.pridedor;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.lang.reflect.Method;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

import standin.ContainerTest;

/**
 * The start: the host loads the plug-in from its descriptor, and every component the facade hands out,
 * every action and every view the descriptor names is there.
 */
class TempoServiceFactoryTest extends ContainerTest {

    @Test
    void descriptorStartsEveryComponentActionAndView() throws Exception {
        TempoServiceFactory factory = container.getComponent(TempoServiceFactory.class);
        for (Method getter : TempoServiceFactory.class.getDeclaredMethods()) {
            assertNotNull(getter.invoke(factory), getter.getName());
        }
        for (Object webwork : container.getDescriptor().getChildren("webwork1")) {
            for (Object child : ((Element) webwork).getChild("actions").getChildren("action")) {
                Element action = (Element) child;
                assertNotNull(container.createAction(action.getAttributeValue("alias")), action.getAttributeValue("alias"));
                for (Object view : action.getChildren("view")) {
                    String template = ((Element) view).getTextTrim();
                    assertNotNull(getClass().getResource(template), template);
                }
            }
        }
    }
}
