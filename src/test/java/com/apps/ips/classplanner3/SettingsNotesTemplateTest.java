/*
 * Checks the notes-template screen, which edits templates stored under
 * users/localUser/settings/templates as templateN nodes with number, title and data. Each test
 * seeds templates, opens the screen with the exact intent the settings menu row starts, and reads
 * the store after leaving by Up or Back. The toggle's button ids run one above the template index,
 * so button 3 edits template2 and button 2 edits template1.
 */
package com.apps.ips.classplanner3;

import static com.apps.ips.classplanner3.TestState.findText;
import static com.apps.ips.classplanner3.TestState.put;
import static com.apps.ips.classplanner3.TestState.read;
import static com.apps.ips.classplanner3.TestState.settingsMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import app.schedule.ScheduleSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsNotesTemplateTest {
    private static final String TEMPLATES = "users/localUser/settings/templates";

    @Before
    public void setUp() {
        TestState.reset();
        FirebaseAuth.getInstance().signInAnonymously();
    }

    /** The intent the settings menu's row gives. */
    private static Intent fromSettingsMenu() {
        GlobalVar.sharedConfig = new ScheduleSettings("Google");
        SettingsMain menu = settingsMain();
        findText(menu.getWindow().getDecorView(), menu.getString(R.string.settings_main_notes_template)).performClick();
        // The intent the menu started is returned unchanged, so the screen gets the same extras as
        // in the app.
        return shadowOf(menu).getNextStartedActivity();
    }

    /** Opened from the settings menu, with the extras its row gives. */
    private static ActivityController<SettingsNotesTemplate> openFromSettingsMenu() {
        ActivityController<SettingsNotesTemplate> controller =
                Robolectric.buildActivity(SettingsNotesTemplate.class, fromSettingsMenu()).setup();
        // Idling lets the screen's read of the templates arrive so its fields are filled.
        AppStart.idle();
        return controller;
    }

    @Test
    public void switchingTemplatesSavesEachAndShowsTheChosenOne() {
        put(TEMPLATES + "/template0/number", 0);
        put(TEMPLATES + "/template0/title", "Lab day");
        put(TEMPLATES + "/template0/data", "Goggles");
        SettingsNotesTemplate activity = openFromSettingsMenu().get();
        assertEquals("Lab day", activity.titleEdit.getText().toString());
        assertEquals("Goggles", activity.dataEdit.getText().toString());

        // Switch to template 3, give it a title and a bold word, leave with Up.
        activity.templateToggle.check(3);
        // template2 holds nothing, so its title field is empty after switching.
        assertEquals("", activity.titleEdit.getText().toString());
        activity.titleEdit.setText("Quiz");
        // Focus and a selection of characters 6 to 13, "pencils", are set so the "B" button wraps
        // that span in bold.
        activity.dataEdit.requestFocus();
        activity.dataEdit.setText("Bring pencils");
        activity.dataEdit.setSelection(6, 13);
        findText(activity.getWindow().getDecorView(), "B").performClick();
        // Up saves the current template and finishes the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        AppStart.idle();

        Map<?, ?> saved = (Map<?, ?>) read(TEMPLATES + "/template2");
        // The number reads back as a Long, 2L, and the bold span is stored as <B> tags.
        assertEquals(2L, saved.get("number"));
        assertEquals("Quiz", saved.get("title"));
        assertEquals("Bring <B>pencils</B>", saved.get("data"));
        // Switching away from template0 leaves its stored title as it was.
        assertEquals("Lab day", ((Map<?, ?>) read(TEMPLATES + "/template0")).get("title"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clearedTemplateIsRemovedAndTheChosenButtonSurvivesRotation() {
        put(TEMPLATES + "/template1/number", 1);
        put(TEMPLATES + "/template1/title", "Old");
        ActivityController<SettingsNotesTemplate> controller = openFromSettingsMenu();
        controller.get().templateToggle.check(2);
        // recreate rebuilds the activity; the checked button id 2 must survive and template1's
        // title is loaded again.
        controller.recreate();
        SettingsNotesTemplate activity = controller.get();
        assertEquals(2, activity.templateToggle.getCheckedButtonId());
        assertEquals("Old", activity.titleEdit.getText().toString());

        // With the title cleared, Back removes the whole template1 node instead of storing an
        // empty one.
        activity.titleEdit.setText("");
        activity.onBackPressed();
        AppStart.idle();
        assertNull(read(TEMPLATES + "/template1"));
    }

    @Test
    public void leavingBeforeTheTemplatesArriveKeepsTheStoredOne() {
        put(TEMPLATES + "/template0/number", 0);
        put(TEMPLATES + "/template0/title", "Lab day");
        // Resumed but not yet shown, so its read of the templates is still pending.
        SettingsNotesTemplate activity =
                Robolectric.buildActivity(SettingsNotesTemplate.class, fromSettingsMenu()).create().start().resume().get();
        // Leaving before idling means the template read has not arrived, so the empty fields must
        // not overwrite template0.
        activity.onBackPressed();
        AppStart.idle();

        assertEquals("Lab day", read(TEMPLATES + "/template0/title"));
    }
}
