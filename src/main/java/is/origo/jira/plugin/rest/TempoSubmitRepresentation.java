/*
 * The XML answer to a worklog form submit: a validity flag and the field errors, which JAXB reads
 * and writes through the fields directly.
 */
package is.origo.jira.plugin.rest;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The answer of a worklog form submit: valid is "true" when there are no errors.
 */
@XmlRootElement(name = "submit")
@XmlAccessorType(XmlAccessType.FIELD)
public class TempoSubmitRepresentation {

    @XmlElement
    private String valid;

    /**
     * Written as one repeated error element per entry, with no wrapping element around the list.
     */
    @XmlElement(name = "error")
    private List<TempoErrorRepresentation> errors = Lists.newArrayList();

    public TempoSubmitRepresentation() {
    }

    public TempoSubmitRepresentation(String valid, Collection<TempoErrorRepresentation> errors) {
        this.valid = valid;
        // Copied into a new list, so later changes to the caller's collection do not reach this
        // answer; errors must not be null.
        this.errors = Lists.newArrayList(errors);
    }
}
