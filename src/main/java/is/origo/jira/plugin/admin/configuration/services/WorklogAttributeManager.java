package is.origo.jira.plugin.admin.configuration.services;

import com.google.common.collect.Lists;
import com.pridedor.properties.PropertyService;

import is.origo.jira.plugin.admin.configuration.model.WorklogAttribute;

import java.io.StringReader;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.ofbiz.core.entity.GenericValue;

/**
 * Reads the worklog attribute configuration, kept as
 * {@code <attributes><attribute key="k" name="Name" type="INPUT_FIELD" required="false"/></attributes>}
 * (document order = display order).
 */
public class WorklogAttributeManager {
    private static final Logger log = Logger.getLogger(WorklogAttributeManager.class);

    private final PropertyService propertyService;

    public WorklogAttributeManager(PropertyService propertyService) {
        this.propertyService = propertyService;
    }

    /**
     * All configured attributes in display order; none when nothing is configured or the
     * configuration cannot be read.
     */
    public List<WorklogAttribute> getWorklogAttributes() {
        List<WorklogAttribute> attributes = Lists.newArrayList();
        GenericValue value = propertyService.getWorklogAttributesXMLFile();
        String xml = value == null ? null : value.getString("value");
        if (StringUtils.isBlank(xml)) {
            return attributes;
        }
        try {
            Document document = new SAXBuilder().build(new StringReader(xml));
            for (Object child : document.getRootElement().getChildren("attribute")) {
                Element element = (Element) child;
                attributes.add(new WorklogAttribute(element.getAttributeValue("key"), element.getAttributeValue("name"),
                        WorklogAttribute.WorklogAttributeType.valueOf(element.getAttributeValue("type")),
                        Boolean.parseBoolean(element.getAttributeValue("required"))));
            }
        } catch (Exception e) {
            log.error("Could not read the worklog attribute configuration", e);
        }
        return attributes;
    }

    public boolean accountAttributeExists() {
        return getAccountAttribute() != null;
    }

    /**
     * The name of the account attribute, or null when none is configured.
     */
    public String getAccountAttributeName() {
        WorklogAttribute attribute = getAccountAttribute();
        return attribute == null ? null : attribute.getName();
    }

    /**
     * The attribute of type ACCOUNT, or null when none is configured.
     */
    public WorklogAttribute getAccountAttribute() {
        for (WorklogAttribute attribute : getWorklogAttributes()) {
            if (attribute.getType() == WorklogAttribute.WorklogAttributeType.ACCOUNT) {
                return attribute;
            }
        }
        return null;
    }
}
