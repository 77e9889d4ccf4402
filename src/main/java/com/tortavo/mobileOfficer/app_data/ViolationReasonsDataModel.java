package com.tortavo.mobileOfficer.app_data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to hold one violation reason sent by the server.
 */
public class ViolationReasonsDataModel {

    private String statute_code;
    private String description;
    private String external_description;

    /**
     * A JSON null is read as the text "null". A missing key stops reading there and is only
     * printed, so the later fields stay null.
     */
    public ViolationReasonsDataModel(JSONObject reason) {
        try {
            statute_code = reason.getString("statute_code");
            description = reason.getString("description");
            external_description = reason.getString("external_description");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getStatute_code() {
        return statute_code;
    }

    public String getDescription() {
        return description;
    }

    public String getExternal_description() {
        return external_description;
    }
}
