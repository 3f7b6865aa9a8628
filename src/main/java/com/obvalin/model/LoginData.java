/*
 * Holds what the login call returns: the per-fleet info list, which setFleetInfo can replace after
 * the reply is read, and the update popup.
 */
package com.obvalin.model;

import java.util.List;

/**
 * The login reply: the agent's fleet info (one entry per fleet) and the app-update popup.
 */
public class LoginData {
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
