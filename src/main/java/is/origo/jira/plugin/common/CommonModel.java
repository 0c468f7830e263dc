package is.origo.jira.plugin.common;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CommonModel {

    private static final Logger log = Logger.getLogger(CommonModel.class);

    /**
     * A number for display with at most two decimals and no trailing zeros: 1.5 gives "1.5", 25
     * gives "25" and 0 gives "0".
     */
    public static String parseTime(double value) {
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(value);
    }

    /**
     * The stored setting as an int; text that is no whole number gives 0.
     */
    public static int getIntValue(String value) {
        try {
            return Integer.parseInt(StringUtils.trim(value));
        } catch (NumberFormatException e) {
            log.warn("Not a number: " + value);
            return 0;
        }
    }
}
