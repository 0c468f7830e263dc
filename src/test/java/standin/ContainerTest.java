package standin;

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
}
