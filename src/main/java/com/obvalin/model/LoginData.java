package com.obvalin.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The login reply: the agent's fleet info (one entry per fleet) and the app-update popup.
 */
public class LoginData {
    @SerializedName("fleet_info")
    private List<FleetInfo> fleetInfo;
    private Popup popup;

    public List<FleetInfo> getFleetInfo() {
        return fleetInfo;
    }

    public void setFleetInfo(List<FleetInfo> fleetInfo) {
        this.fleetInfo = fleetInfo;
    }

    public Popup getPopup() {
        return popup;
    }
}
