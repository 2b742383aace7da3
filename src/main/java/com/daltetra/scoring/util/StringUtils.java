package com.daltetra.scoring.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class StringUtils {

    /**
     * Percent-encodes a name for a URL path segment (UTF-8, a space as %20), so that the folder
     * found through the URL carries the plain name: "New York" gives "New%20York", "FR|2023-11"
     * gives "FR%7C2023-11".
     */
    public static String escape(String name) {
        return URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
