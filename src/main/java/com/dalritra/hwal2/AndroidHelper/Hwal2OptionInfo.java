package com.dalritra.hwal2.AndroidHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One option name with its integer value, read from and written to the JSON shape Hwal2Option
 * stores. New entries start at 1, the same value GetOption returns for unknown names.
 */
public class Hwal2OptionInfo {
    public Hwal2OptionInfo(String option)
    {
        OptionName = option;
        Data = 1;
    }
    public String OptionName;
    public int Data;


    public static Hwal2OptionInfo fromJson(JSONObject json) throws JSONException {
        // The null name is overwritten at once. getString and getInt throw JSONException when a
        // key is missing or its value cannot be converted.
        Hwal2OptionInfo instance = new Hwal2OptionInfo(null);
        instance.OptionName = json.getString(Hwal2Option.OPTION_NAME);
        instance.Data = json.getInt(Hwal2Option.DATA);
        return instance;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(Hwal2Option.OPTION_NAME, OptionName);
        json.put(Hwal2Option.DATA, Data);
        return json;
    }
}
