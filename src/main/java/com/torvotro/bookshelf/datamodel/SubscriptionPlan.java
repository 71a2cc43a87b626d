/*
 * Turns plan lists, kept as JSON array text in AppSettings, into maps of SubscriptionPlan objects
 * keyed by plan id. An instance made with the public constructor acts as a loader: each map getter
 * parses the settings text again and replaces that map. The private constructor builds one entry
 * from a plan's name, id, priority and options. Parsing stops at the first error and prints the
 * exception, so a returned map may be only partly filled. If the array text itself fails to parse,
 * the getter returns the map left by an earlier call, or null.
 */
package com.torvotro.bookshelf.datamodel;

import com.torvotro.bookshelf.settings.AppSettings;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscriptionPlan {
    private        String                       name                    = null;
    private        String                       id                      = null;
    private        int                          priority;
    private        boolean                      showBanner              = false;
    private        Map<String, SubscriptionPlan> subscriptionPlansMap    = null;
    private        Map<String, SubscriptionPlan> allSubscriptionPlansMap = null;
    /**
     * Set only when the plan JSON has an options object, and then it holds just the showBanner
     * flag under the key "showBanner"; otherwise it stays null.
     */
    private        Map<Object, Object>          options;

    public SubscriptionPlan() {
    }

    private SubscriptionPlan(String name, String id, int priority, JSONObject options) {
        this.name = name;
        this.id = id;
        this.priority = priority;
        if (options != null) {
            this.options = new HashMap<>();
            // optBoolean yields false when show_banner is missing.
            this.showBanner = options.optBoolean("show_banner");
            this.options.put("showBanner", showBanner);
        }
        else {
            this.showBanner = false;
        }
    }

    public        Map<String, SubscriptionPlan> getUserSubscriptionPlans() {
        parseUserSubscriptionPlans();
        return this.subscriptionPlansMap;
    }

    public        Map<String, SubscriptionPlan> getAllSubscriptionPlans() {
        parseAllSubscriptionPlans();
        return this.allSubscriptionPlansMap;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isShowBanner() {
        return showBanner;
    }

    public Map<Object, Object> getOptions() {
        return options;
    }

    private void parseUserSubscriptionPlans() {
        String data = AppSettings.getInstance().getSubscriptionPlan();
        try {
            JSONArray jsonArray = new JSONArray(data);
            subscriptionPlansMap = new HashMap<>();
            for (int index = 0; index < jsonArray.length(); index++) {
                JSONObject subscriptionPlansJSON = jsonArray.optJSONObject(index);
                String  name     = subscriptionPlansJSON.optString("name");
                String  planId   = subscriptionPlansJSON.optString("id");
                int     priority = subscriptionPlansJSON.optInt("priority");
                JSONObject options  = subscriptionPlansJSON.optJSONObject("options");
                // Plans that share an id, including ones whose id is missing, overwrite each other
                // here, so the later array entry wins.
                subscriptionPlansMap.put(planId, new SubscriptionPlan(name, planId, priority, options));
            }
        }
        catch (Exception e) {
            //noinspection CallToPrintStackTrace
            e.printStackTrace();
        }
    }

    private void parseAllSubscriptionPlans() {
        // Parses the same way as parseUserSubscriptionPlans, but reads the list of all available
        // subscriptions and fills the separate allSubscriptionPlansMap.
        String data = AppSettings.getInstance().getAllAvailableSubscriptions();
        try {
            JSONArray jsonArray = new JSONArray(data);
            allSubscriptionPlansMap = new HashMap<>();
            for (int index = 0; index < jsonArray.length(); index++) {
                JSONObject subscriptionPlansJSON = jsonArray.optJSONObject(index);
                String  name     = subscriptionPlansJSON.optString("name");
                String  planId   = subscriptionPlansJSON.optString("id");
                int     priority = subscriptionPlansJSON.optInt("priority");
                JSONObject options  = subscriptionPlansJSON.optJSONObject("options");
                allSubscriptionPlansMap.put(planId, new SubscriptionPlan(name, planId, priority, options));
            }
        }
        catch (Exception e) {
            //noinspection CallToPrintStackTrace
            e.printStackTrace();
        }
    }
}
