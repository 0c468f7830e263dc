// Stand-in for the issue tracker host: texts from the plug-in's i18n file.
package com.atlassian.jira.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Reads the classpath file /i18n/timesheet.properties; {0}, {1} are replaced by the arguments and
 * an unknown key gives the key itself.
 */
public class I18nHelper {

    private static final String RESOURCE = "/i18n/timesheet.properties";

    private Properties texts;

    public String getText(String key) {
        return format(key);
    }

    public String getText(String key, Object arg) {
        return format(key, arg);
    }

    public String getText(String key, String arg1, String arg2) {
        return format(key, arg1, arg2);
    }

    private String format(String key, Object... args) {
        String text = texts().getProperty(key, key);
        for (int i = 0; i < args.length; i++) {
            // This is plain text replacement, unlike JIRA's MessageFormat-based helper, so
            // apostrophes are not treated as quotes and forms such as {0,number} stay as written.
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return text;
    }

    private synchronized Properties texts() {
        if (texts == null) {
            Properties loaded = new Properties();
            InputStream in = I18nHelper.class.getResourceAsStream(RESOURCE);
            if (in != null) {
                try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    loaded.load(reader);
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot read " + RESOURCE, e);
                }
            }
            texts = loaded;
        }
        return texts;
    }
}
