/*
 * Read-only incentive report built from nested types. PlanInfo holds the list of bulk targets and
 * the single per-task target, and the report adds counts, amounts, currency and a list of
 * WeeklyReport days. No type has setters, so all values are filled reflectively. Lists and nested
 * objects read null when absent, while currency starts as "" and reads empty rather than null
 * unless it is filled.
 */
package com.obvalin.model.incentive;

import java.util.ArrayList;
import java.util.List;

/**
 * The agent's incentive report: the plan (bulk targets and the per-task incentive), the tasks
 * completed, the amounts earned and the weekly history.
 */
public class IncentiveData {

    private PlanInfo planInfo;
    private int completedTasks;
    private double amount;
    private double perTaskAmount;
    private String currency = "";
    private ArrayList<WeeklyReport> weeklyReport;

    public PlanInfo getPlanInfo() {
        return planInfo;
    }

    public int getCompletedTasks() {
        return completedTasks;
    }

    public double getAmount() {
        return amount;
    }

    public double getPerTaskAmount() {
        return perTaskAmount;
    }

    public String getCurrency() {
        return currency;
    }

    public ArrayList<WeeklyReport> getWeeklyReport() {
        return weeklyReport;
    }

    public static class PlanInfo {
        private List<BulkTaskTarget> bulkTaskTarget;
        private PertaskTarget pertaskTarget;

        public List<BulkTaskTarget> getBulkTaskTarget() {
            return bulkTaskTarget;
        }

        public PertaskTarget getPertaskTarget() {
            return pertaskTarget;
        }
    }

    /** Reaching targetTask completed tasks earns incentive. */
    public static class BulkTaskTarget {
        /**
         * Both are held as text, unlike PertaskTarget.incentive, so comparing targetTask with
         * getCompletedTasks requires parsing it first.
         */
        private String targetTask;
        private String incentive;

        public String getTargetTask() {
            return targetTask;
        }

        public String getIncentive() {
            return incentive;
        }
    }

    /** Each task from startFromTask on earns incentive. */
    public static class PertaskTarget {
        /**
         * startFromTask is text, so it needs parsing before any comparison with a task count;
         * incentive is already a number.
         */
        private String startFromTask;
        private double incentive;

        public String getStartFromTask() {
            return startFromTask;
        }

        public double getIncentive() {
            return incentive;
        }
    }
}
