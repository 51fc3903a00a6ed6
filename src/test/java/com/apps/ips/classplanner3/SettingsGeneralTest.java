/*
 * Tests that the general settings screen writes each choice both to the user's settings node,
 * where the calendar loads it, and to GlobalVar.sharedConfig for screens that are already open.
 * setUp seeds the settings node and shared config the way the calendar's loader leaves them, then
 * builds the activity through a controller so one test can cycle its lifecycle. Each test opens a
 * dialog, edits it, confirms, idles and then checks the stored value, the shared config and the
 * summary text.
 */
package com.apps.ips.classplanner3;

import static com.apps.ips.classplanner3.TestState.confirm;
import static com.apps.ips.classplanner3.TestState.findAll;
import static com.apps.ips.classplanner3.TestState.findText;
import static com.apps.ips.classplanner3.TestState.put;
import static com.apps.ips.classplanner3.TestState.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.revenuecat.purchases.Purchases;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.schedule.ScheduleSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsGeneralTest {
    private static final String SETTINGS = "users/localUser/settings";
    /**
     * The stored day string keeps a trailing comma, and the saved values below keep the same
     * format.
     */
    private static final String MON_FRI = "false,true,true,true,true,true,false,";

    private ActivityController<SettingsGeneral> controller;
    private SettingsGeneral activity;

    @Before
    public void setUp() {
        TestState.reset();
        // An anonymous sign-in gives the screen a current user to save settings for.
        FirebaseAuth.getInstance().signInAnonymously();
        // The settings node and the shared config as ClassCalendar's loader leaves them.
        put(SETTINGS + "/expireDate", System.currentTimeMillis() / 1000 + 30L * 86400);
        put(SETTINGS + "/visibleDays", MON_FRI);
        GlobalVar.sharedConfig = new ScheduleSettings("Google");
        GlobalVar.sharedConfig.standardTitle = "Standard";
        GlobalVar.sharedConfig.lessonNotesTitle = "Lesson notes";
        GlobalVar.sharedConfig.homeworkTitle = "Homework";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsGeneral.class);
        intent.putExtra("scale", 2f);
        intent.putExtra("deviceType", "phone");
        // The controller is kept so planCheckOnStartFollowsTheEntitlement can pause and restart
        // the same activity.
        controller = Robolectric.buildActivity(SettingsGeneral.class, intent).setup();
        activity = controller.get();
        AppStart.idle();
    }

    @After
    public void tearDown() {
        // The test entitlement is switched off again so that premium does not carry over into
        // later tests.
        Purchases.setEntitlementActiveForTest("Premium", false);
    }

    @Test
    public void twoWeekScheduleIsSavedWhereTheCalendarReadsIt() {
        activity.scheduleTypeView.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((View) findText(dialog.getWindow().getDecorView(), activity.getString(R.string.two_weeks)).getParent()).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();

        assertEquals(Boolean.TRUE, read(SETTINGS + "/twoWeekSchedule"));
        assertTrue(GlobalVar.sharedConfig.twoWeekSchedule);
        assertEquals(activity.getString(R.string.two_weeks), activity.scheduleTypeView.getText().toString());
    }

    @Test
    public void visibleDaysAreSavedWhereTheCalendarReadsIt() {
        List<CheckBox> boxes = openDaysDialog();
        boxes.get(1).setChecked(false);
        // Box i controls day i with Sunday at 0, so this unticks Monday and ticks Saturday.
        boxes.get(6).setChecked(true);
        confirm();

        assertEquals("false,false,true,true,true,true,true,", read(SETTINGS + "/visibleDays"));
        assertArrayEquals(new boolean[]{false, false, true, true, true, true, true}, GlobalVar.sharedConfig.visibleDays);
        // The summary starts with the first ticked day; after the change that is index 2.
        assertTrue(activity.visibleDaysView.getText().toString().startsWith(activity.shortWeekdays[2]));
    }

    @Test
    public void untickingEveryDayKeepsTheDaysAndSaysSo() {
        for (CheckBox box : openDaysDialog())
            box.setChecked(false);
        // If every box is unticked the change is rejected: a min_one toast appears and both the
        // stored value and the shared config keep Monday to Friday.
        confirm();

        assertEquals(activity.getString(R.string.min_one), ShadowToast.getTextOfLatestToast());
        assertEquals(MON_FRI, read(SETTINGS + "/visibleDays"));
        assertArrayEquals(new boolean[]{false, true, true, true, true, true, false}, GlobalVar.sharedConfig.visibleDays);
    }

    @Test
    public void noteTitlesAreSavedWhereTheCalendarReadsThem() {
        activity.titlesView.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = findAll(dialog.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText("Goals");
        fields.get(1).setText("Plan");
        fields.get(2).setText("Tasks");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();

        assertEquals("Goals", read(SETTINGS + "/standardTitle"));
        assertEquals("Plan", read(SETTINGS + "/lessonNotesTitle"));
        assertEquals("Tasks", read(SETTINGS + "/homeworkTitle"));
        assertEquals("Plan", GlobalVar.sharedConfig.lessonNotesTitle);
        // The summary lists the three titles on separate lines, in the order standard, lesson
        // notes, homework.
        assertEquals("Goals\nPlan\nTasks", activity.titlesView.getText().toString());
    }

    @Test
    public void planCheckOnStartFollowsTheEntitlement() {
        assertFalse(activity.isPremium);

        Purchases.setEntitlementActiveForTest("Premium", true);
        // A full stop and restart runs onStart again, which re-checks the entitlement that was
        // switched on above.
        controller.pause().stop().restart().start().resume();
        AppStart.idle();

        assertTrue(activity.isPremium);
    }

    private List<CheckBox> openDaysDialog() {
        activity.visibleDaysView.performClick();
        // The boxes come back in layout order, which the tests treat as Sunday first.
        return findAll(ShadowDialog.getLatestDialog().getWindow().getDecorView(), CheckBox.class);
    }
}
