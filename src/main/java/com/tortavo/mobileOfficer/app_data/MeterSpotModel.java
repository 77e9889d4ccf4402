package com.tortavo.mobileOfficer.app_data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to hold one parking spot of a meter. Spot lists are stored serialized in the
 * meter table, so the fields and serialVersionUID must stay compatible with stored rows.
 */
public class MeterSpotModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private int meterId;
    private int meterGroupId;

    /**
     * A spot that belongs to no meter, such as "No parking meter". Its meter id is 0.
     */
    public MeterSpotModel(String name) {
        this.name = name;
    }

    /**
     * A missing "name" is only printed and leaves the name null.
     */
    public MeterSpotModel(JSONObject spot, int meterId, int meterGroupId) {
        this.meterId = meterId;
        this.meterGroupId = meterGroupId;
        try {
            name = spot.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getName() {
        return name;
    }

    public int getMeterId() {
        return meterId;
    }
}
