// Stand-in for Microsoft Clarity (session-recording cloud service, not served here): tags are kept in memory, nothing is sent.
package com.microsoft.clarity;

import java.util.HashMap;
import java.util.Map;

public class Clarity {

    private static final Map<String, String> customTags = new HashMap<>();

    public static synchronized void setCustomTag(String key, String value) {
        customTags.put(key, value);
    }
}
