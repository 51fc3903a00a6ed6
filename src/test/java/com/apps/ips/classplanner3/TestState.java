/*
 * Helpers shared by the Robolectric tests. reset() is meant to run before each test. put writes
 * database values directly, while read goes through a one-shot listener and idles the app so the
 * answer arrives before it returns. The view helpers walk the tree depth-first, so "first" always
 * means first in that order. The dialog helpers act on whatever dialog Robolectric saw shown last.
 */
package com.apps.ips.classplanner3;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.datepicker.DateSelector;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Static state outlives a test in one JVM: each test starts from an empty database, signed out, unpaid.
 * Also the helpers the tests share: the database, the view tree and the latest dialog.
 */
final class TestState {
    /** Where the app keeps the signed-in user's data. */
    static final String USER = "users/localUser/";

    private TestState() {
    }

    /**
     * Resets each static the app keeps between tests: database, sign-in, GlobalVar's lists,
     * config, flags, counter and week types. A field left out here carries over into the next
     * test.
     */
    static void reset() {
        FirebaseDatabase.clearAll();
        FirebaseAuth.getInstance().signOut();
        GlobalVar.names.clear();
        GlobalVar.labels.clear();
        GlobalVar.sharedConfig = null;
        GlobalVar.enabled = false;
        GlobalVar.ready = false;
        GlobalVar.count = 0;
        // weekTypes keeps its length; only its entries go back to 0.
        Arrays.fill(GlobalVar.weekTypes, 0);
        // FileProvider keeps the roots of the first application it served; each test has its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * Writes without idling the app, unlike read.
     */
    static void put(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    /** The value stored at path, read through the database as a screen reads it. */
    static Object read(String path) {
        // A one-slot array because the anonymous listener cannot assign a local variable; it stays
        // null if the listener never fires.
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
        // Runs queued work so onDataChange has been called before the value is returned; a
        // cancelled read is ignored and also gives null.
        AppStart.idle();
        return value[0];
    }

    /** A class as ClassInfo stores it: meeting days Sunday first, one time for every day. */
    static void addClass(String key, String name, long creation, String days, int start, int end) {
        // For key k1, every field lands under users/localUser/classInfo/k1/.
        String path = USER + "classInfo/" + key + "/";
        put(path + "className", name);
        put(path + "creationTime", creation);
        put(path + "classColorHex", "3F51B5");
        put(path + "daysMeetWeek1", days);
        put(path + "sameTimeWeek1", true);
        // The seven day slots stay -1 and only the eighth entry holds the time, so start 540 gives
        // "-1,-1,-1,-1,-1,-1,-1,540".
        put(path + "startTimeWeek1", "-1,-1,-1,-1,-1,-1,-1," + start);
        put(path + "endTimeWeek1", "-1,-1,-1,-1,-1,-1,-1," + end);
    }

    /** SettingsMain started with the extras its tests use: scale 2, font size 15, a phone. */
    static SettingsMain settingsMain() {
        // Same extras as the subscription test's start().
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsMain.class);
        intent.putExtra("scale", 2f);
        intent.putExtra("fontSize", 15);
        intent.putExtra("deviceType", "phone");
        return Robolectric.buildActivity(SettingsMain.class, intent).setup().get();
    }

    /** The views of that type under root, root included, parents before their children. */
    static <T extends View> List<T> findAll(View root, Class<T> type) {
        // Pre-order, depth-first: root, then each child's subtree in child-index order; the list
        // is empty when nothing matches.
        List<T> found = new ArrayList<>();
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** The first view of that type under root, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        List<T> found = findAll(root, type);
        // Builds the full list first, so it walks the whole tree even when root itself matches.
        return found.isEmpty() ? null : found.get(0);
    }

    /** The first TextView under root showing exactly text, or null. */
    static View findText(View root, String text) {
        // Exact, case-sensitive match on the current text.
        for (TextView view : findAll(root, TextView.class))
            if (view.getText().toString().equals(text))
                return view;
        return null;
    }

    /** The texts of the TextViews under root, in tree order. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        // Buttons are TextViews too, so their labels appear in the list.
        for (TextView view : findAll(root, TextView.class))
            texts.add(view.getText().toString());
        return texts;
    }

    static AlertDialog dialog() {
        // Null when no dialog has been shown; a ClassCastException if the latest one is not an
        // androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(Dialog dialog) {
        // Reads the standard android.R.id.message view, and throws NullPointerException if the
        // dialog has no such view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps the positive button of the latest dialog. */
    static void confirm() {
        // Idles after the click so whatever the button starts has run before the test goes on.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
    }

    /** Selects the given UTC-midnight dates in the open Material date picker (none: keep its selection) and confirms. */
    static void pickDates(FragmentActivity activity, long... dates) throws Exception {
        // Lets the pending fragment transaction finish so the picker tagged "date" can be found.
        AppStart.idle();
        MaterialDatePicker<?> picker = (MaterialDatePicker<?>) activity.getSupportFragmentManager().findFragmentByTag("date");
        // The picker keeps its selection in a private field, which is reached by reflection to
        // change the selection of a picker already shown.
        Field field = MaterialDatePicker.class.getDeclaredField("dateSelector");
        field.setAccessible(true);
        for (long date : dates)
            ((DateSelector<?>) field.get(picker)).select(date);
        // Taps the picker's confirm button so the selection reaches the screen, then idles.
        picker.requireView().findViewById(com.google.android.material.R.id.confirm_button).performClick();
        AppStart.idle();
    }
}
