package is.origo.jira.model;

import java.io.StringReader;
import java.text.SimpleDateFormat;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * The export wrapper of one worklog: what the previous export to the external accounting system
 * reported for it. The previous export is kept as the worklog property
 * "Tempo.PreviousExternalExport", an element such as
 * {@code <export hours="1.5" result="tempo.export.ok" error="false"/>}.
 */
public class TempoWorklog {
    private static final Logger log = Logger.getLogger(TempoWorklog.class);

    private final SAXBuilder saxBuilder;
    private double externalHours;
    private String externalResult;
    private boolean externalError;

    /**
     * saxBuilder is null when the previous export is not read.
     */
    public TempoWorklog(SAXBuilder saxBuilder, SimpleDateFormat dateFormat, boolean exportBilledHours, String rawPreviousExport,
            boolean externalError) {
        this.saxBuilder = saxBuilder;
        this.externalError = externalError;
    }

    /**
     * Reads the previous export; blank text means the worklog was never exported.
     */
    public void setRawPreviousExport(String rawPreviousExport) {
        if (saxBuilder == null || StringUtils.isBlank(rawPreviousExport)) {
            return;
        }
        try {
            Element export = saxBuilder.build(new StringReader(rawPreviousExport)).getRootElement();
            externalHours = Double.parseDouble(StringUtils.defaultIfEmpty(export.getAttributeValue("hours"), "0"));
            externalResult = export.getAttributeValue("result");
            externalError = Boolean.parseBoolean(export.getAttributeValue("error"));
        } catch (Exception e) {
            log.error("Could not read the previous export: " + rawPreviousExport, e);
        }
    }

    public boolean isExternalError() {
        return externalError;
    }

    /**
     * In hours.
     */
    public double getExternalHours() {
        return externalHours;
    }

    /**
     * May be null.
     */
    public String getExternalResult() {
        return externalResult;
    }
}
