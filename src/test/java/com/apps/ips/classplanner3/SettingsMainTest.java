/*
 * Checks the settings menu: each row must start its screen with the extras that screen reads, and
 * a note switch must write its preference. setUp fills GlobalVar.sharedConfig with section titles
 * before building the menu through TestState.settingsMain, because the note switches are found by
 * those titles.
 */
package com.apps.ips.classplanner3;

import static com.apps.ips.classplanner3.TestState.findText;
import static com.apps.ips.classplanner3.TestState.settingsMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.material.switchmaterial.SwitchMaterial;

import app.schedule.ScheduleSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsMainTest {

    private SettingsMain activity;

    @Before
    public void setUp() {
        TestState.reset();
        GlobalVar.sharedConfig = new ScheduleSettings("Google");
        GlobalVar.sharedConfig.standardTitle = "Standard";
        GlobalVar.sharedConfig.lessonNotesTitle = "Lesson notes";
        GlobalVar.sharedConfig.homeworkTitle = "Homework";
        activity = settingsMain();
    }

    @Test
    public void eachEntryStartsItsScreenWithItsExtras() {
        // Each pair is a row's label string and the screen class its tap must start; rows are
        // found by their visible text.
        Object[][] entries = {
                {R.string.app_settings, SettingsGeneral.class},
                {R.string.menu_holidays, SettingsHolidays.class},
                {R.string.standards, SettingsStandardsView.class},
                {R.string.settings_main_notes_template, SettingsNotesTemplate.class},
                {R.string.pdfHeader, SettingsPDFHeader.class},
                {R.string.google_classroom_title, SettingsGoogleClassroom.class},
                {R.string.subscription_settings, SettingsSubscription.class},
        };
        for (Object[] entry : entries) {
            findText(activity.getWindow().getDecorView(), activity.getString((Integer) entry[0])).performClick();
            // getNextStartedActivity takes the intent off the queue, so each pass of the loop sees
            // only the intent from its own tap.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) entry[1]).getName(), started.getComponent().getClassName());
            // Every screen gets scale 2 and deviceType "phone"; the checks below cover extras that
            // only some screens get.
            assertEquals(2f, started.getFloatExtra("scale", 0f), 0f);
            assertEquals("phone", started.getStringExtra("deviceType"));
            // The standards screen opens on standard 0, the PDF header gets the store name from
            // GlobalVar.getStore(), and the subscription screen gets a font size of 15.
            if (entry[1] == SettingsStandardsView.class)
                assertEquals(0, started.getIntExtra("standardsInt", -1));
            if (entry[1] == SettingsPDFHeader.class)
                assertEquals(GlobalVar.getStore(), started.getStringExtra("market"));
            if (entry[1] == SettingsSubscription.class)
                assertEquals(15, started.getIntExtra("fontSize", 0));
        }
    }

    @Test
    public void togglingANoteSwitchWritesThePrefAndRestart() {
        SharedPreferences prefs = activity.getSharedPreferences("UserDB", Context.MODE_PRIVATE);
        SwitchMaterial lessonSwitch = (SwitchMaterial) findText(activity.getWindow().getDecorView(), "Lesson notes");
        // The lesson switch starts checked with fresh preferences.
        assertTrue(lessonSwitch.isChecked());

        lessonSwitch.performClick();

        // Only showLesson turns false; showStandard reads as its default true, and restart is set
        // to true.
        assertFalse(prefs.getBoolean("showLesson", true));
        assertTrue(prefs.getBoolean("showStandard", true));
        assertTrue(prefs.getBoolean("restart", false));
    }
}
