/*
 * Wraps a map from action type to RuleDefinition, so the whole set can be stored and read back as
 * one object. The getter returns the live map, so changes made through it change this holder.
 */
package com.obvalin.model.userdata;

import java.util.HashMap;

/**
 * The fleet's action rules by key, as kept in the preferences.
 */
public class RuleDefinationLocal {
    private HashMap<Integer, RuleDefinition> mapActionType;

    public HashMap<Integer, RuleDefinition> getMapActionType() {
        return mapActionType;
    }

    public void setMapActionType(HashMap<Integer, RuleDefinition> mapActionType) {
        this.mapActionType = mapActionType;
    }
}
