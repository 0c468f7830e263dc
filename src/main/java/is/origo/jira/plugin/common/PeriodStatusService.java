package is.origo.jira.plugin.common;

import com.pridedor.TempoServiceFactory;
import com.pridedor.properties.PropertyService;

import java.io.StringReader;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Whether a billing period is open for logging, for users and for admins, from the period status
 * XML {@code <periods><period id="0126" userOpen="false" adminOpen="true"/></periods>}; a period
 * or flag that is not there counts as open.
 */
public class PeriodStatusService {
    private static final Logger log = Logger.getLogger(PeriodStatusService.class);

    private final PropertyService propertyService;
    private final TempoServiceFactory factory;

    public PeriodStatusService(PropertyService propertyService, TempoServiceFactory factory) {
        this.propertyService = propertyService;
        this.factory = factory;
    }

    /**
     * @param admin true for the admins' flag, false for the users' one
     */
    public boolean isPeriodOpen(String period, boolean admin) {
        String xml = propertyService.getPeriodStatusXml();
        if (StringUtils.isBlank(xml) || StringUtils.isBlank(period)) {
            return true;
        }
        try {
            Element periods = new SAXBuilder().build(new StringReader(xml)).getRootElement();
            for (Object child : periods.getChildren("period")) {
                Element element = (Element) child;
                if (period.equals(element.getAttributeValue("id"))) {
                    String open = element.getAttributeValue(admin ? "adminOpen" : "userOpen");
                    return open == null || Boolean.parseBoolean(open);
                }
            }
        } catch (Exception e) {
            log.error("Could not read the period status xml", e);
        }
        return true;
    }

    /**
     * Whether the billing period that contains the date is open.
     */
    public boolean isDateOpen(Date date, boolean admin) {
        return isPeriodOpen(factory.getPeriodConfig().getPeriodNumberByDate(date), admin);
    }
}
