package com.obrenor.seadroid2.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Seafile library, as listed by api2/repos/.
 */
public class SeafRepo {
    public String id;
    public String name;
    public String root; // the id of the root directory object

    public static SeafRepo fromJson(JSONObject obj) throws JSONException {
        SeafRepo repo = new SeafRepo();
        repo.id = obj.getString("id");
        repo.name = obj.getString("name");
        repo.root = obj.getString("root");
        return repo;
    }

    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRootDirID() {
        return root;
    }
}
