package com.pelvarix.plugin;

import org.json.JSONArray;

public class SharedPreferencesPlugin {
    public static JSONArray shareVideojson = null;
}
