package is.origo.jira.plugin.rest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One form error: the id of the form field and the translated message.
 */
@XmlRootElement(name = "error")
@XmlAccessorType(XmlAccessType.FIELD)
public class TempoErrorRepresentation {

    @XmlElement
    private String field;

    @XmlElement
    private String message;

    public TempoErrorRepresentation() {
    }

    public TempoErrorRepresentation(String field, String message) {
        this.field = field;
        this.message = message;
    }
}
