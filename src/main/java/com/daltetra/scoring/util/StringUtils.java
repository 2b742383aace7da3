package com.daltetra.scoring.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StringUtils {

    /**
     * Percent-encodes a name for a URL path segment (UTF-8, a space as %20), so that the folder
     * found through the URL carries the plain name: "New York" gives "New%20York", "FR|2023-11"
     * gives "FR%7C2023-11".
     */
    public static String escape(String name) {
        try {
            return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
