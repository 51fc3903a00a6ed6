/*
 * Holds app-wide state in static fields (store name, ready and enabled flags, holiday and week
 * tables, schedule settings and label lists) and, as the Application subclass, sets up the
 * RevenueCat Purchases SDK when the process starts. Other classes read and write these statics
 * directly or through the static getters and setters, so every caller shares one copy. onCreate
 * picks the Purchases configuration from store: "Google" uses the default builder, "Amazon" uses
 * the Amazon builder, and any other value leaves Purchases unconfigured.
 */
package com.apps.ips.classplanner3;

import android.app.Application;
import android.content.Context;

import app.schedule.LabelCount;
import app.schedule.ScheduleSettings;
import schedule.ScheduleEntry;

import com.revenuecat.purchases.LogLevel;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesConfiguration;
import com.revenuecat.purchases.amazon.AmazonConfiguration;

import java.util.ArrayList;
import java.util.List;

public class GlobalVar extends Application {

    public static String store = "Google";
    public static int dayCount = 2220;
    /**
     * Arrays are sized once, when the class loads. Changing dayCount afterwards does not resize
     * them.
     */
    public static String[] holidayNames = new String[dayCount];
    public static boolean[] isHoliday = new boolean[dayCount];
    public static int[] weekTypes = new int[375];

    public static ScheduleSettings sharedConfig;
    public static boolean ready = false;
    public static boolean enabled;
    public static List<ScheduleEntry> names = new ArrayList<>();
    public static List<LabelCount> labels = new ArrayList<>();
    public static int count = 0;
    public static final GlobalVar instance = new GlobalVar();

    public static boolean isReady() {
        return ready;
    }

    public static GlobalVar getInstance() {
        return instance;
    }

    public static String getStore(){
        return store;
    }
    public static boolean isEnabled() {return enabled;}
    /**
     * The Boolean parameter is unboxed on assignment, so passing null throws a
     * NullPointerException; setEnabled behaves the same way.
     */
    public static void setReady(Boolean isReady){
        ready = isReady;
    }
    public static void setStore(String storeName){
        store = storeName;
    }
    public static void setEnabled(Boolean isEnabled){
        enabled = isEnabled;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        Context context = this;
        setStore(getStore());
        // The comparison is exact and case-sensitive, and only the value store holds at this point
        // decides which configuration is used.
        if(store.equals("Google")) {
            Purchases.setLogLevel(LogLevel.DEBUG);
            Purchases.configure(new PurchasesConfiguration.Builder(context, "goog_REVENUECAT_API_KEY").build());
        }else if(store.equals("Amazon")){
            Purchases.setLogLevel(LogLevel.DEBUG);
            Purchases.configure(new AmazonConfiguration.Builder(context, "amzn_REVENUECAT_API_KEY").build());
        }
    }
}
