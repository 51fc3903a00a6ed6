package com.apps.ips.classplanner3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

    /** Opened from the settings menu, with the extras its row gives. */
    private static ActivityController<SettingsNotesTemplate> openFromSettingsMenu() {
        GlobalVar.sharedConfig = new ScheduleSettings("Google");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsMain.class);
        intent.putExtra("scale", 2f);
        intent.putExtra("fontSize", 15);
        intent.putExtra("deviceType", "phone");
        SettingsMain menu = Robolectric.buildActivity(SettingsMain.class, intent).setup().get();
        find(menu.getWindow().getDecorView(), menu.getString(R.string.settings_main_notes_template)).performClick();
        ActivityController<SettingsNotesTemplate> controller =
                Robolectric.buildActivity(SettingsNotesTemplate.class, shadowOf(menu).getNextStartedActivity()).setup();
        AppStart.idle();
        return controller;
    }

    @Test
    public void switchingTemplatesSavesEachAndShowsTheChosenOne() {
        FirebaseDatabase.getInstance().getReference(TEMPLATES + "/template0/number").setValue(0);
        FirebaseDatabase.getInstance().getReference(TEMPLATES + "/template0/title").setValue("Lab day");
        FirebaseDatabase.getInstance().getReference(TEMPLATES + "/template0/data").setValue("Goggles");
        SettingsNotesTemplate activity = openFromSettingsMenu().get();
        assertEquals("Lab day", activity.titleEdit.getText().toString());
        assertEquals("Goggles", activity.dataEdit.getText().toString());

        // Switch to template 3, give it a title and a bold word, leave with Up.
        activity.templateToggle.check(3);
        assertEquals("", activity.titleEdit.getText().toString());
        activity.titleEdit.setText("Quiz");
        activity.dataEdit.requestFocus();
        activity.dataEdit.setText("Bring pencils");
        activity.dataEdit.setSelection(6, 13);
        find(activity.getWindow().getDecorView(), "B").performClick();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        AppStart.idle();

        Map<?, ?> saved = (Map<?, ?>) read(TEMPLATES + "/template2");
        assertEquals(2L, saved.get("number"));
        assertEquals("Quiz", saved.get("title"));
        assertEquals("Bring <B>pencils</B>", saved.get("data"));
        assertEquals("Lab day", ((Map<?, ?>) read(TEMPLATES + "/template0")).get("title"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clearedTemplateIsRemovedAndTheChosenButtonSurvivesRotation() {
        FirebaseDatabase.getInstance().getReference(TEMPLATES + "/template1/number").setValue(1);
        FirebaseDatabase.getInstance().getReference(TEMPLATES + "/template1/title").setValue("Old");
        ActivityController<SettingsNotesTemplate> controller = openFromSettingsMenu();
        controller.get().templateToggle.check(2);
        controller.recreate();
        SettingsNotesTemplate activity = controller.get();
        assertEquals(2, activity.templateToggle.getCheckedButtonId());
        assertEquals("Old", activity.titleEdit.getText().toString());

        activity.titleEdit.setText("");
        activity.onBackPressed();
        AppStart.idle();
        assertNull(read(TEMPLATES + "/template1"));
    }

    private static Object read(String path) {
        Object[] value = new Object[1];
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

    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
