package com.apps.ips.classplanner3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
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

import java.util.ArrayList;
import java.util.List;

import app.schedule.ScheduleSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsGeneralTest {
    private static final String SETTINGS = "users/localUser/settings";
    private static final String MON_FRI = "false,true,true,true,true,true,false,";

    private ActivityController<SettingsGeneral> controller;
    private SettingsGeneral activity;

    @Before
    public void setUp() {
        TestState.reset();
        FirebaseAuth.getInstance().signInAnonymously();
        // The settings node and the shared config as ClassCalendar's loader leaves them.
        FirebaseDatabase.getInstance().getReference(SETTINGS + "/expireDate").setValue(System.currentTimeMillis() / 1000 + 30L * 86400);
        FirebaseDatabase.getInstance().getReference(SETTINGS + "/visibleDays").setValue(MON_FRI);
        GlobalVar.sharedConfig = new ScheduleSettings("Google");
        GlobalVar.sharedConfig.standardTitle = "Standard";
        GlobalVar.sharedConfig.lessonNotesTitle = "Lesson notes";
        GlobalVar.sharedConfig.homeworkTitle = "Homework";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsGeneral.class);
        intent.putExtra("scale", 2f);
        intent.putExtra("deviceType", "phone");
        controller = Robolectric.buildActivity(SettingsGeneral.class, intent).setup();
        activity = controller.get();
        AppStart.idle();
    }

    @After
    public void tearDown() {
        Purchases.setEntitlementActiveForTest("Premium", false);
    }

    @Test
    public void twoWeekScheduleIsSavedWhereTheCalendarReadsIt() {
        activity.scheduleTypeView.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((View) find(dialog.getWindow().getDecorView(), activity.getString(R.string.two_weeks)).getParent()).performClick();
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
        boxes.get(6).setChecked(true);
        clickOk();

        assertEquals("false,false,true,true,true,true,true,", read(SETTINGS + "/visibleDays"));
        assertArrayEquals(new boolean[]{false, false, true, true, true, true, true}, GlobalVar.sharedConfig.visibleDays);
        assertTrue(activity.visibleDaysView.getText().toString().startsWith(activity.shortWeekdays[2]));
    }

    @Test
    public void untickingEveryDayKeepsTheDaysAndSaysSo() {
        for (CheckBox box : openDaysDialog())
            box.setChecked(false);
        clickOk();

        assertEquals(activity.getString(R.string.min_one), ShadowToast.getTextOfLatestToast());
        assertEquals(MON_FRI, read(SETTINGS + "/visibleDays"));
        assertArrayEquals(new boolean[]{false, true, true, true, true, true, false}, GlobalVar.sharedConfig.visibleDays);
    }

    @Test
    public void noteTitlesAreSavedWhereTheCalendarReadsThem() {
        activity.titlesView.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), EditText.class, fields);
        fields.get(0).setText("Goals");
        fields.get(1).setText("Plan");
        fields.get(2).setText("Tasks");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();

        assertEquals("Goals", read(SETTINGS + "/standardTitle"));
        assertEquals("Plan", read(SETTINGS + "/lessonNotesTitle"));
        assertEquals("Tasks", read(SETTINGS + "/homeworkTitle"));
        assertEquals("Plan", GlobalVar.sharedConfig.lessonNotesTitle);
        assertEquals("Goals\nPlan\nTasks", activity.titlesView.getText().toString());
    }

    @Test
    public void planCheckOnStartFollowsTheEntitlement() {
        assertFalse(activity.isPremium);

        Purchases.setEntitlementActiveForTest("Premium", true);
        controller.pause().stop().restart().start().resume();
        AppStart.idle();

        assertTrue(activity.isPremium);
    }

    private List<CheckBox> openDaysDialog() {
        activity.visibleDaysView.performClick();
        List<CheckBox> boxes = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), CheckBox.class, boxes);
        return boxes;
    }

    private static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view))
            found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), type, found);
    }

    private static View find(View view, String text) {
        List<TextView> views = new ArrayList<>();
        collect(view, TextView.class, views);
        for (TextView textView : views)
            if (textView.getText().toString().equals(text))
                return textView;
        return null;
    }

    /** The value stored at path, read through the database as the calendar's loader reads it. */
    static Object read(String path) {
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        AppStart.idle();
        return value[0];
    }
}
