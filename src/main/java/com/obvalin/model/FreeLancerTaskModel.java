/*
 * Holds a day's freelancer jobs as Gson reads them. Data wraps the job list, and each
 * FreelancerTask pairs its pickup and delivery lists with two values that the list fills in
 * itself. A job's kind is read from which of its two lists hold tasks. Its sorting time goes in as
 * a server time through setTimeForSorting and comes out reformatted through getTimeForSorting, so
 * the setter must run first.
 */
package com.obvalin.model;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.obvalin.appdata.Dependencies;
import com.obvalin.utility.DateUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The reply of get_freelancer_job_for_date: the open jobs of the day, each a linked group of
 * pickups and deliveries.
 */
public class FreeLancerTaskModel {

    public static class Data {
        private ArrayList<FreelancerTask> freelancerTasks;

        public ArrayList<FreelancerTask> getFreelancerTasks() {
            return freelancerTasks;
        }
    }

    /**
     * One job: its pickup and delivery tasks. The list sorts jobs by a time and a point it sets
     * here (the pickup's, or the delivery's when there is no pickup).
     */
    public static class FreelancerTask {
        private ArrayList<NewTask> pickups;
        private ArrayList<NewTask> deliveries;
        /**
         * Transient, so Gson leaves this and the point below null when reading the reply; only the
         * setters fill them.
         */
        private transient String timeForSorting;
        private transient LatLng distanceOfTaskFromUser;

        public ArrayList<NewTask> getPickups() {
            return pickups;
        }

        public ArrayList<NewTask> getDeliveries() {
            return deliveries;
        }

        /**
         * A null list counts as empty, so a job with neither list filled is none of the three
         * kinds.
         */
        public boolean isPickUpOnly() {
            return has(pickups) && !has(deliveries);
        }

        public boolean isDeliveryOnly() {
            return has(deliveries) && !has(pickups);
        }

        public boolean isPickupAndDelivery() {
            return has(pickups) && has(deliveries);
        }

        /** A server time ("yyyy-MM-dd HH:mm:ss"). */
        public void setTimeForSorting(String timeForSorting) {
            this.timeForSorting = timeForSorting;
        }

        /** The sorting time in the fleet's date-and-time format, English names; "" if unreadable. */
        public String getTimeForSorting(Context context) {
            String time = DateUtils.getInstance().parseDateAs(timeForSorting, "yyyy-MM-dd HH:mm:ss",
                    Dependencies.getDateAndTimeFormat(context), Locale.ENGLISH);
            // An unset or unreadable time gives "", never null.
            return time == null ? "" : time;
        }

        public LatLng getDistanceOfTaskFromUser() {
            return distanceOfTaskFromUser;
        }

        public void setDistanceOfTaskFromUser(LatLng distanceOfTaskFromUser) {
            this.distanceOfTaskFromUser = distanceOfTaskFromUser;
        }

        private static boolean has(ArrayList<NewTask> tasks) {
            return tasks != null && !tasks.isEmpty();
        }
    }
}
