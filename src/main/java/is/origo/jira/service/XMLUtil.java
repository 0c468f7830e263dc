package is.origo.jira.service;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class XMLUtil {

    /**
     * The element and its content as compact XML text, without an XML declaration.
     */
    public static String elementToString(Element element) {
        return new XMLOutputter(Format.getCompactFormat()).outputString(element);
    }
}
