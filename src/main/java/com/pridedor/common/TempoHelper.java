package com.pridedor.common;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * URL encoding of query values such as user names and periods.
 */
public class TempoHelper {

    private static final Logger log = Logger.getLogger(TempoHelper.class);

    /**
     * The UTF-8 URL encoding of the value; null gives "".
     */
    public String URLEncode(String value) {
        try {
            return URLEncoder.encode(StringUtils.defaultString(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The decoded value; null for null or for text that cannot be decoded.
     */
    public String URLDecode(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            log.debug("Cannot decode: " + value, e);
            return null;
        }
    }
}
