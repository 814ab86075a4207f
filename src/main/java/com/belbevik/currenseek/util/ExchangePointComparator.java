package com.belbevik.currenseek.util;

import java.util.Comparator;

import org.json.JSONObject;

/**
 * Orders exchange points (search entries) for the results list: by rate best first (the highest
 * rate, T per 1 F, is best whether the user has or wants an amount, as the service's first entry
 * is), by date newest branch.lastUpdated first, or by distance nearest branch first.
 */
public class ExchangePointComparator implements Comparator<JSONObject> {

    /**
     * What the list is sorted by.
     */
    public enum ExchangeSortField {
        RATE, DATE, DISTANCE
    }

    private final ExchangeSortField sortField;

    public ExchangePointComparator(ExchangeSortField sortField) {
        this.sortField = sortField;
    }

    @Override
    public int compare(JSONObject first, JSONObject second) {
        switch (sortField) {
            case RATE:
                return Double.compare(second.optDouble("rate", 0), first.optDouble("rate", 0));
            case DATE:
                return Long.compare(getLastUpdated(second), getLastUpdated(first));
            default:
                return Double.compare(getDistance(first), getDistance(second));
        }
    }

    /**
     * branch.lastUpdated in epoch ms; 0 (oldest) when absent or unreadable.
     */
    private static long getLastUpdated(JSONObject point) {
        JSONObject branch = point.optJSONObject("branch");
        try {
            return Util.parseDate(branch.getString("lastUpdated")).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * branch.distance in km; farthest when absent or unreadable.
     */
    private static double getDistance(JSONObject point) {
        JSONObject branch = point.optJSONObject("branch");
        return branch == null ? Double.MAX_VALUE : branch.optDouble("distance", Double.MAX_VALUE);
    }
}
