// Stand-in for the issue tracker host: the string helpers it bundles, handed on to commons-lang.
package com.atlassian.gzipfilter.org.apache.commons.lang;

public class StringUtils {

    public static boolean isNotBlank(String str) {
        return org.apache.commons.lang.StringUtils.isNotBlank(str);
    }

    public static boolean isNumeric(String str) {
        return org.apache.commons.lang.StringUtils.isNumeric(str);
    }
}
