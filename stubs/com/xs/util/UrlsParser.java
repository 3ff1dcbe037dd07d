// Stand-in for the SingSound SDK's entry-config parser (com.xs.util), proprietary: JSON keys named as the entities' fields.
package com.xs.util;

import com.core.entity.BasicUrlsEntity;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class UrlsParser {

    /** The entry configuration, or null when it can't be read. */
    public static BasicUrlsEntity parse(String json) {
        try {
            return new Gson().fromJson(json, BasicUrlsEntity.class);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
