package is.origo.jira.plugin.rest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The answer of GET worklogs/issue/{issueKey}: the key, its summary and whether the key is valid
 * ("true"/"false").
 */
@XmlRootElement(name = "issue")
@XmlAccessorType(XmlAccessType.FIELD)
public class IssueRepresentation {

    @XmlElement
    private String key;

    @XmlElement
    private String summary;

    @XmlElement
    private String valid;

    public IssueRepresentation() {
    }

    public IssueRepresentation(String issueKey, String summary, String valid) {
        this.key = issueKey;
        this.summary = summary;
        this.valid = valid;
    }
}
