/*
 * Holds one fleet entry of the login reply as Gson fills it. Most members are plain getters. A few
 * setters let the app record local changes such as registration status, terms acceptance,
 * transport details, team and signup template data. Several getters turn raw codes into answers,
 * such as terms pending, authorization pending, overlay blocking and layout type. The naming
 * getters fall back to localized strings through Restring. Parcelling writes the whole object,
 * nested tasks and custom fields included, as one Gson JSON string and reads it back the same way.
 */
package com.obvalin.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.obvalin.R;
import com.obvalin.appdata.Restring;
import com.obvalin.model.jungleworks.MapConfig;
import com.obvalin.model.userdata.RuleDefinition;

import java.util.ArrayList;

/**
 * The agent and the fleet's settings for the agent, as the login reply gives them (one entry per
 * fleet). registration_status says where the signup stands (1 verified, 3 to start, 4 pending,
 * 5 failed, 6 to redo, 7 successful); terms_and_conditions 1 once the agent has accepted them;
 * location_mode is a Constants.LocationMode type; layoutType is the kind of task the agent
 * creates (0 pickup and delivery, 1 appointment, 2 field workforce, 3 pickup, 4 delivery).
 */
public class FleetInfo implements Parcelable {
    private String access_token;
    private String fleet_id;
    private String user_id;
    private int registration_status;
    /**
     * Kept as a string, unlike the int registration_status, and returned as the raw text.
     */
    private String is_available;
    /**
     * showTermsAndConditions tests for exactly 0, so any other value counts as accepted.
     */
    private int terms_and_conditions;
    private boolean isTNCEnabled;
    private String tncUrl;
    private String transport_type;
    private String transport_desc;
    private String license;
    private String color;
    private String date_format;
    private String time_format;
    private int routingStatus;
    private int invoicingModuleStatus;
    private int app_caching;
    private boolean isUdpEnable;
    private int location_mode;
    /**
     * Arrives as a string and is parsed again on each getLayoutType call.
     */
    private String layoutType;
    private int availability_days_limit;
    private boolean isActiveTask;
    private boolean isSequentialTask;
    private boolean isCreateTaskEnable;
    private boolean isViewSchedule;
    private boolean isEarningsEnable;
    private boolean isAgentHourlyEarningAddonEnabled;
    private boolean isAgentMealEarningAddonEnabled;
    private boolean isOnDemand;
    private boolean isTaskView;
    private boolean isTeamEnabled;
    private boolean isTaxiTask;
    private Task taxiTask;
    private ArrayList<Task> taxiTaskList;
    private boolean isStripeConnect;
    private boolean isBankInfoRequired;
    private boolean isCheckrEnable;
    /** 1 once the agent has signed the background check authorization, 0 while it is pending. */
    private int checkerAuthorization;
    /**
     * Only 1 turns on overlay blocking in isBlockOverlay; 0, an absent value or any other number
     * leaves it off.
     */
    private int block_overlay;
    /**
     * Public as well as returned by isDistanceIn(): the code reads it both ways, and Kotlin reads a
     * String getter named is... only as a function.
     */
    public String isDistanceIn;
    private double distancefactor;
    /**
     * call_fleet_as and call_tasks_as may be null or empty; the getters that take a Context
     * substitute localized defaults in that case.
     */
    private String call_fleet_as;
    private String call_tasks_as;
    private String companyName;
    private CheckerDocumentUrl checkerDocumentUrl;
    private String fleet_signup_info;
    private String admin_action_message;
    private String signup_template_name;
    private String selectedTeam;
    private ArrayList<CustomField> signup_template_data;
    private AppTaskTileColor appTaskTileColor;
    private MapConfig mapConfig;
    /**
     * Map here is a type of this package, not java.util.Map, since ArrayList is the only type
     * imported from java.util.
     */
    private Map map;
    private ArrayList<RuleDefinition> fleet_actions;
    private ArrayList<Rights> fleetRights;

    /**
     * The background-check pages: the check itself (first), the disclosure (second) and the
     * authorization (third).
     */
    public static class CheckerDocumentUrl {
        private String first;
        private String second;
        private String third;

        public String getFirst() {
            return first;
        }

        public String getSecond() {
            return second;
        }

        public String getThird() {
            return third;
        }
    }

    public String getAccess_token() {
        return access_token;
    }

    public String getFleet_id() {
        return fleet_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public int getRegistration_status() {
        return registration_status;
    }

    public void setRegistration_status(int registration_status) {
        // Changes only this object; a stored or parcelled copy keeps its old status until it is
        // written again.
        this.registration_status = registration_status;
    }

    public String getIs_available() {
        return is_available;
    }

    /**
     * Whether the terms and conditions are still to be accepted.
     */
    public boolean showTermsAndConditions() {
        // A reply that lacks the key leaves the int at 0, so the terms show as still to be
        // accepted.
        return terms_and_conditions == 0;
    }

    public void setTermsAndCondition(int termsAndConditions) {
        this.terms_and_conditions = termsAndConditions;
    }

    public boolean isTNCEnabled() {
        return isTNCEnabled;
    }

    public String getTncUrl() {
        return tncUrl;
    }

    public String getTransport_type() {
        return transport_type;
    }

    public void setTransport_type(String transport_type) {
        this.transport_type = transport_type;
    }

    public String getTransport_desc() {
        return transport_desc;
    }

    public void setTransport_desc(String transport_desc) {
        this.transport_desc = transport_desc;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getDate_format() {
        return date_format;
    }

    public String getTime_format() {
        return time_format;
    }

    public int getRoutingStatus() {
        return routingStatus;
    }

    public int getInvoicingModuleStatus() {
        return invoicingModuleStatus;
    }

    public int getApp_caching() {
        return app_caching;
    }

    public boolean isUdpEnable() {
        return isUdpEnable;
    }

    /**
     * Returned raw; no mapping to Constants.LocationMode happens here.
     */
    public int getLocationModeType() {
        return location_mode;
    }

    public int getLayoutType() {
        try {
            // null, empty and non-numeric text all land in the catch and give 0, the
            // pickup-and-delivery layout. "3" gives 3, pickup.
            return Integer.parseInt(layoutType);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setLayoutType(String layoutType) {
        // Stores the raw text, so a value that cannot be parsed reads back as 0 from
        // getLayoutType.
        this.layoutType = layoutType;
    }

    public int getAvailability_days_limit() {
        return availability_days_limit;
    }

    public boolean isActiveTask() {
        return isActiveTask;
    }

    public boolean isSequentialTask() {
        return isSequentialTask;
    }

    public boolean isCreateTaskEnable() {
        return isCreateTaskEnable;
    }

    public boolean isViewSchedule() {
        return isViewSchedule;
    }

    public boolean isEarningsEnable() {
        return isEarningsEnable;
    }

    /** The fleet's hourly earnings addon: the earnings screen's hourly tab and the wallet's hourly balance. */
    public boolean isAgentHourlyEarningAddonEnabled() {
        return isAgentHourlyEarningAddonEnabled;
    }

    /** The fleet's meal earnings addon: the earnings screen's meal tab and the wallet's meal balance. */
    public boolean isAgentMealEarningAddonEnabled() {
        return isAgentMealEarningAddonEnabled;
    }

    public boolean isOnDemand() {
        return isOnDemand;
    }

    public boolean isTaskView() {
        return isTaskView;
    }

    public boolean isTeamEnabled() {
        return isTeamEnabled;
    }

    public boolean isTaxiTask() {
        return isTaxiTask;
    }

    public Task getTaxiTask() {
        return taxiTask;
    }

    public ArrayList<Task> getTaxiTaskList() {
        return taxiTaskList;
    }

    public boolean isStripeConnect() {
        return isStripeConnect;
    }

    public boolean isBankInfoRequired() {
        return isBankInfoRequired;
    }

    public boolean isCheckrEnable() {
        return isCheckrEnable;
    }

    public boolean isCheckerAuthorizationPending() {
        // A reply without the key also leaves 0, so authorization reads as pending until a
        // non-zero value is stored.
        return checkerAuthorization == 0;
    }

    public int getCheckerAuthorization() {
        return checkerAuthorization;
    }

    public void setCheckerAuthorization(int checkerAuthorization) {
        this.checkerAuthorization = checkerAuthorization;
    }

    /**
     * Whether the app refuses touches while another app draws over it.
     */
    public boolean isBlockOverlay() {
        return block_overlay == 1;
    }

    /**
     * The unit distances are shown in: "MILE", or kilometres otherwise.
     */
    public String isDistanceIn() {
        return isDistanceIn;
    }

    public double getDistancefactor() {
        return distancefactor;
    }

    /**
     * What the fleet calls its agents, "Agent" unless it names them.
     */
    public String getCallFleetAs(Context context) {
        // null and empty are treated alike, while whitespace-only text is kept and shown as the
        // name.
        return call_fleet_as == null || call_fleet_as.isEmpty() ? Restring.getString(context, R.string.agent_en) : call_fleet_as;
    }

    /**
     * What the fleet calls its tasks, "Task" unless it names them.
     */
    public String getTaskName(Context context) {
        // Same fallback rule as getCallFleetAs, with the task default string in place of the agent
        // one.
        return call_tasks_as == null || call_tasks_as.isEmpty() ? Restring.getString(context, R.string.task_en) : call_tasks_as;
    }

    public String getCompanyName() {
        return companyName;
    }

    public CheckerDocumentUrl getCheckerDocumentUrl() {
        return checkerDocumentUrl;
    }

    public String getFleet_signup_info() {
        return fleet_signup_info;
    }

    public String getAdmin_action_message() {
        return admin_action_message;
    }

    public void setAdmin_action_message(String admin_action_message) {
        this.admin_action_message = admin_action_message;
    }

    public String getSignup_template_name() {
        return signup_template_name;
    }

    public String getSelectedTeam() {
        // The raw team, possibly null; the overload that takes a Context substitutes the
        // select-your-team prompt for display.
        return selectedTeam;
    }

    /**
     * The agent's team, or the prompt to pick one.
     */
    public String getSelectedTeam(Context context) {
        // A team of only whitespace passes the empty check and is shown as it is.
        return selectedTeam == null || selectedTeam.isEmpty() ? Restring.getString(context, R.string.select_your_team) : selectedTeam;
    }

    public void setSelectedTeam(String selectedTeam) {
        this.selectedTeam = selectedTeam;
    }

    public ArrayList<CustomField> getSignup_template_data() {
        return signup_template_data;
    }

    public void setSignup_template_data(ArrayList<CustomField> signup_template_data) {
        // Stores the caller's list reference itself, so later changes to that list show through
        // this object.
        this.signup_template_data = signup_template_data;
    }

    public AppTaskTileColor getAppTaskTileColor() {
        return appTaskTileColor;
    }

    public MapConfig getMapConfig() {
        return mapConfig;
    }

    public Map getMap() {
        return map;
    }

    public ArrayList<RuleDefinition> getFleet_actions() {
        return fleet_actions;
    }

    public ArrayList<Rights> getFleetRights() {
        return fleetRights;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Gson writes every non-transient field, including the public isDistanceIn and the access
        // token, into the single string that CREATOR reads back.
        dest.writeString(new Gson().toJson(this));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FleetInfo> CREATOR = new Creator<FleetInfo>() {
        @Override
        public FleetInfo createFromParcel(Parcel in) {
            // Gson builds the instance through the implicit no-arg constructor, so every field
            // comes only from the JSON, and absent keys keep Java defaults such as 0, which makes
            // the terms and authorization read as pending.
            return new Gson().fromJson(in.readString(), FleetInfo.class);
        }

        @Override
        public FleetInfo[] newArray(int size) {
            return new FleetInfo[size];
        }
    };
}
