/*
 * Lets the user edit when one class meets. For week one, and for week two when
 * GlobalVar.sharedConfig.twoWeekSchedule is on, it shows a tick box per weekday, start and end
 * buttons for each day, and a switch that swaps those for one shared start/end pair. All state
 * lives in GlobalVar.names.get(classIndex): times are minutes after midnight, -1 means unset, and
 * index 7 holds the shared pair. Each time button's integer tag names its slot; a tap sets
 * selectedSlot, seeds calendar and opens showTimePicker, and a long press clears the slot through
 * showClearDialog. Leaving, or saving instance state, runs saveSchedule, which writes the record
 * to Firebase Realtime Database.
 */
package com.apps.ips.classplanner3;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Activity that builds its whole view tree in code in onCreate and hands the root to
 * setContentView; it has no layout resource.
 */
public class EditClassSchedule extends AppCompatActivity {

    public boolean isLicensed = false;
    public boolean isTrial = false;

    public FirebaseDatabase database;
    public FirebaseAuth auth;
    /**
     * Position of the edited class in GlobalVar.names, read from the "classID" extra; every read
     * and write of days and times below goes through this index.
     */
    public int classIndex;
    /**
     * Scratch hour and minute filled by setHour/setMinute in the click handlers and read straight
     * back to seed calendar; e.g. a stored 545 becomes hour 9 and minute 5.
     */
    public int hour;
    public int minute;

    /**
     * Only its hour and minute are used: each time-button tap sets them to the slot's stored time,
     * or 0:00 when the slot is unset, and showTimePicker reads them as the picker's starting
     * value.
     */
    public Calendar calendar;
    /**
     * Slot code of the last tapped time button, read by the picker's confirm callback: 100–106 are
     * week-one starts, 110–116 week-one ends, 120–126 week-two starts, 130–136 week-two ends,
     * 300/301 the week-one shared start/end and 302/303 the week-two shared start/end.
     */
    public int selectedSlot;

    public int gridSpacing;
    /**
     * Base spacing in pixels, 5 dp scaled by scale; with scale 2.0 it is 10 px, and most margins
     * and paddings below are multiples of it.
     */
    public int padding;

    /**
     * Pixels per dp as passed in the intent; every size built here is a dp value multiplied by it.
     */
    public float scale;
    public String deviceType;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public int prefsMode = Activity.MODE_PRIVATE;
    public Toolbar toolbar;
    public int screenWidth;
    public int screenHeight;
    /**
     * Window width converted to dp; above 800 dp in two-week mode the two week panels sit side by
     * side instead of stacked.
     */
    public int screenWidthDp;
    /**
     * Week-one shared-time switch and its start/end buttons, tagged 300 and 301. The week-two
     * trio, tagged 302 and 303, is only created in two-week mode and stays null otherwise.
     */
    public SwitchMaterial sameTimeSwitch1;
    public TextView sameTimeStart1;
    public TextView sameTimeEnd1;
    public SwitchMaterial sameTimeSwitch2;
    public TextView sameTimeStart2;
    public TextView sameTimeEnd2;
    /**
     * Per-weekday widgets indexed 0–6 like the record's arrays, where index 0 is the first entry
     * of DateFormatSymbols' short weekday list (Sunday). The week-two arrays are filled only in
     * two-week mode.
     */
    public CheckBox[] dayCheckBoxes1 = new CheckBox[7];
    public TextView[] startTimeViews1 = new TextView[7];
    public TextView[] endTimeViews1 = new TextView[7];
    public CheckBox[] dayCheckBoxes2 = new CheckBox[7];
    public TextView[] startTimeViews2 = new TextView[7];
    public TextView[] endTimeViews2 = new TextView[7];
    public GlobalVar globals = GlobalVar.getInstance();

    /**
     * One listener serves every time button: the view's tag is the same slot code that
     * selectedSlot uses, so any button can be routed to showClearDialog. Returning true marks the
     * long press as handled, so no click follows it.
     */
    public View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        public boolean onLongClick(View v) {

            // Tags are set with int values, which are boxed to Integer, so this cast matches every
            // tag set in onCreate.
            int numTag = (Integer) v.getTag();
            showClearDialog(numTag);

            return true;
        }


    };

    /**
     * Turns minutes after midnight into display text. It puts the hour and minute on a current
     * Calendar and formats it with the device's 12/24-hour choice; e.g. 785 gives 13 h 5 min,
     * shown as "13:05" or, in an English locale, "1:05 PM". Callers pass only values other than
     * -1.
     */
    public String formatTime(int minutes) {

        int hours = minutes / 60;
        int mins = minutes % 60;
        // Only the hour and minute fields are replaced; the date and seconds left from getInstance
        // do not appear in either pattern.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.MINUTE, mins);

        if (is24HourFormat(Locale.getDefault())) {

            // "H" gives an unpadded 0–23 hour, so 545 shows as "9:05".
            SimpleDateFormat sdf = new SimpleDateFormat("H:mm",
                    Locale.getDefault());
            return sdf.format(new Date(cal.getTimeInMillis()));

        } else {

            // "h" with the "a" marker gives a 1–12 hour plus the locale's AM/PM text, so 0 minutes
            // shows as 12:00 with the morning marker.
            SimpleDateFormat sdf = new SimpleDateFormat("h:mm a",
                    Locale.getDefault());
            return sdf.format(new Date(cal.getTimeInMillis()));
        }

    }

    /**
     * Answers from the system 12/24-hour setting for this activity's context, through
     * android.text.format.DateFormat.
     */
    public boolean is24HourFormat(Locale locale) {

        return android.text.format.DateFormat.is24HourFormat(this);
    }

    /**
     * Redraws every time button from the record. A set value shows the formatted time tinted with
     * the dark red colour; an unset one shows the add-start or add-end label tinted with the
     * accent colour. Week-two buttons are touched only in two-week mode, since they exist only
     * then. It runs once at the end of onCreate and after each picker confirmation.
     */
    public void updateTimeViews() {

        int colorPrimary = ContextCompat
                .getColor(EditClassSchedule.this, R.color.colorPrimaryDarkRed);
        // Masks off the alpha byte and builds a six-digit string, so parseColor below always gives
        // a fully opaque tint; e.g. 0x80AB1234 becomes "#AB1234" and parses to 0xFFAB1234.
        String primaryHex = String.format("#%06X", (0xFFFFFF & colorPrimary));

        // Per-day buttons for days 0–6 are refreshed whatever their tick or visibility, so a day
        // that is ticked or shown later already has the right text.
        for (int i = 0; i < 7; i++) {
            if (GlobalVar.names.get(classIndex).startTimeWeek1[i] != -1) {
                startTimeViews1[i].setText(formatTime(GlobalVar.names
                        .get(classIndex).startTimeWeek1[i]));
                // MULTIPLY blends the tint into the drawable's own colours instead of replacing
                // them, so the rounded shape keeps its shading.
                startTimeViews1[i].getBackground().setColorFilter(
                        Color.parseColor(primaryHex), PorterDuff.Mode.MULTIPLY);
            } else {
                startTimeViews1[i].setText(getString(R.string.add_start));
                startTimeViews1[i].getBackground().setColorFilter(ContextCompat.getColor(EditClassSchedule.this, R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
            }

            if (GlobalVar.names.get(classIndex).endTimeWeek1[i] != -1) {
                endTimeViews1[i].setText(formatTime(GlobalVar.names
                        .get(classIndex).endTimeWeek1[i]));
                endTimeViews1[i].getBackground().setColorFilter(
                        Color.parseColor(primaryHex), PorterDuff.Mode.MULTIPLY);
            } else {
                endTimeViews1[i].setText(getString(R.string.add_end));
                endTimeViews1[i].getBackground().setColorFilter(ContextCompat.getColor(EditClassSchedule.this, R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
            }
        }

        // Index 7 is the shared start. It is refreshed even while the same-time switch is off and
        // the view is invisible, so it is current when the switch is turned on.
        if (GlobalVar.names.get(classIndex).startTimeWeek1[7] != -1) {
            sameTimeStart1.setText(formatTime(GlobalVar.names.get(classIndex).startTimeWeek1[7]));
            // The shared start's background is swapped for the rounded-corner drawable before
            // tinting, replacing the rect_round set when the view was built.
            sameTimeStart1.setBackgroundResource(R.drawable.rect_round_corner);
            sameTimeStart1.getBackground().setColorFilter(Color.parseColor(primaryHex), PorterDuff.Mode.MULTIPLY);
        } else {
            sameTimeStart1.setText(getString(R.string.add_start));
            sameTimeStart1.setBackgroundResource(R.drawable.rect_round_corner);
            sameTimeStart1.getBackground().setColorFilter(ContextCompat.getColor(EditClassSchedule.this, R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
        }

        if (GlobalVar.names.get(classIndex).endTimeWeek1[7] != -1) {
            sameTimeEnd1.setText(formatTime(GlobalVar.names.get(classIndex).endTimeWeek1[7]));
            sameTimeEnd1.getBackground().setColorFilter(Color.parseColor(primaryHex), PorterDuff.Mode.MULTIPLY);
        } else {
            sameTimeEnd1.setText(getString(R.string.add_end));
            sameTimeEnd1.getBackground().setColorFilter(ContextCompat.getColor(EditClassSchedule.this, R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
        }

        // Week-two views and arrays are only built in two-week mode, so this whole block must keep
        // the same guard.
        if(GlobalVar.sharedConfig.twoWeekSchedule) {

            for (int i = 0; i < 7; i++) {
                if (GlobalVar.names.get(classIndex).startTimeWeek2[i] != -1) {
                    startTimeViews2[i].setText(formatTime(GlobalVar.names
                            .get(classIndex).startTimeWeek2[i]));
                    startTimeViews2[i].getBackground().setColorFilter(
                            Color.parseColor(primaryHex), PorterDuff.Mode.MULTIPLY);
                } else {
                    startTimeViews2[i].setText(getString(R.string.add_start));
                    startTimeViews2[i].getBackground().setColorFilter(ContextCompat.getColor(EditClassSchedule.this, R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
                }

                if (GlobalVar.names.get(classIndex).endTimeWeek2[i] != -1) {
                    endTimeViews2[i].setText(formatTime(GlobalVar.names
                            .get(classIndex).endTimeWeek2[i]));
                    endTimeViews2[i].getBackground().setColorFilter(
                            Color.parseColor(primaryHex), PorterDuff.Mode.MULTIPLY);
                } else {
                    endTimeViews2[i].setText(getString(R.string.add_end));
                    endTimeViews2[i].getBackground().setColorFilter(ContextCompat.getColor(EditClassSchedule.this, R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
                }
            }

            // Same rule for the week-two shared pair at index 7 of the week-two arrays.
            if (GlobalVar.names.get(classIndex).startTimeWeek2[7] != -1) {
                sameTimeStart2.setText(formatTime(GlobalVar.names.get(classIndex).startTimeWeek2[7]));
                sameTimeStart2.getBackground().setColorFilter(Color.parseColor(primaryHex), PorterDuff.Mode.MULTIPLY);
            } else {
                sameTimeStart2.setText(getString(R.string.add_start));
                sameTimeStart2.setBackgroundResource(R.drawable.rect_round_corner);
                sameTimeStart2.getBackground().setColorFilter(ContextCompat.getColor(EditClassSchedule.this, R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
            }

            if (GlobalVar.names.get(classIndex).endTimeWeek2[7] != -1) {
                sameTimeEnd2.setText(formatTime(GlobalVar.names.get(classIndex).endTimeWeek2[7]));
                sameTimeEnd2.getBackground().setColorFilter(Color.parseColor(primaryHex), PorterDuff.Mode.MULTIPLY);
            } else {
                sameTimeEnd2.setText(getString(R.string.add_end));
                sameTimeEnd2.setBackgroundResource(R.drawable.rect_round_corner);
                sameTimeEnd2.getBackground().setColorFilter(ContextCompat.getColor(EditClassSchedule.this, R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    /**
     * Asks for confirmation before clearing one slot. On confirm it sets that slot to -1 and
     * restores only that button's placeholder text and accent tint, without calling
     * updateTimeViews. Cancel changes nothing. The slot code comes from the long-pressed view's
     * tag.
     */
    public void showClearDialog(final int slot) {

        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // set the title
        builder.setTitle(getString(R.string.add_clear_time));

        // 2. Chain together various setter methods to set the dialog
        // characteristics
        builder.setPositiveButton(getString(R.string.add_confirm),
                new DialogInterface.OnClickListener() {

                    // Runs only when the confirm button is pressed, so the record is unchanged
                    // until then.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Shared slots are tested first because 300–303 would also pass the >= 130
                        // test below. The descending range tests then decode per-day codes: e.g.
                        // 112 fails 130 and 120, passes 110, and clears endTimeWeek1[2].
                        if (slot == 300) {
                            // Clearing the shared start does not touch per-day values; they stay
                            // stored for when the switch is turned off.
                            GlobalVar.names.get(classIndex).startTimeWeek1[7] = -1;
                            sameTimeStart1.setText(getString(R.string.add_start));
                            sameTimeStart1.setBackgroundResource(R.drawable.rect_round_corner);
                            sameTimeStart1.getBackground().setColorFilter(ContextCompat.getColor(EditClassSchedule.this, R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
                        }

                        else if (slot == 301) {
                            GlobalVar.names.get(classIndex).endTimeWeek1[7] = -1;
                            sameTimeEnd1.setText(getString(R.string.add_end));
                            sameTimeEnd1.getBackground().setColorFilter(ContextCompat.getColor(EditClassSchedule.this, R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
                        }

                        else if (slot == 302) {
                            GlobalVar.names.get(classIndex).startTimeWeek2[7] = -1;
                            sameTimeStart2.setText(getString(R.string.add_start));
                            sameTimeStart2.getBackground().setColorFilter(ContextCompat.getColor(EditClassSchedule.this, R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
                        }

                        else if (slot == 303) {
                            GlobalVar.names.get(classIndex).endTimeWeek2[7] = -1;
                            sameTimeEnd2.setText(getString(R.string.add_end));
                            sameTimeEnd2.getBackground().setColorFilter(ContextCompat.getColor(EditClassSchedule.this, R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
                        }

                        else if (slot >= 130) {
                            // 130–136 map to week-two end days 0–6, e.g. 136 clears
                            // endTimeWeek2[6].
                            GlobalVar.names.get(classIndex).endTimeWeek2[slot - 130] = -1;
                            endTimeViews2[slot - 130].setText(getString(R.string.add_end));
                            endTimeViews2[slot - 130].getBackground().setColorFilter(ContextCompat.getColor(EditClassSchedule.this, R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
                        }

                        else if (slot >= 120) {
                            // 120–126 map to week-two start days 0–6.
                            GlobalVar.names.get(classIndex).startTimeWeek2[slot - 120] = -1;
                            startTimeViews2[slot - 120].setText(getString(R.string.add_start));
                            startTimeViews2[slot - 120].getBackground().setColorFilter(ContextCompat.getColor(EditClassSchedule.this, R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
                        }

                        else if (slot >= 110) {
                            // 110–116 map to week-one end days 0–6.
                            GlobalVar.names.get(classIndex).endTimeWeek1[slot - 110] = -1;
                            endTimeViews1[slot - 110].setText(getString(R.string.add_end));
                            endTimeViews1[slot - 110].getBackground().setColorFilter(ContextCompat.getColor(EditClassSchedule.this, R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
                        }

                        else {
                            // Anything left is a week-one start, 100–106, mapped to days 0–6.
                            GlobalVar.names.get(classIndex).startTimeWeek1[slot - 100] = -1;
                            startTimeViews1[slot - 100].setText(getString(R.string.add_start));
                            startTimeViews1[slot - 100].getBackground().setColorFilter(ContextCompat.getColor(EditClassSchedule.this, R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
                        }
                    }
                });

        // Cancel needs no work: the dialog dismisses itself, and neither the record nor the button
        // has been changed.
        builder.setNegativeButton(getString(R.string.add_cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This code will execute if user presses cancel.
                    }
                });

        // 4. Get the AlertDialog from create()
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Copies the checkbox states into the class record and pushes the schedule to Firebase under
     * users/<uid>/classInfo/<dataKey>. Days are written as seven comma-joined booleans, e.g.
     * "false,true,false,true,false,false,false". Times are written as eight comma-joined minute
     * values with the shared slot last, e.g. "-1,540,-1,540,-1,-1,-1,600".
     */
    public void saveSchedule() {

        // Checkbox states are copied into meetsWeek1 here. The record only reflects ticks once a
        // save runs; the same values are appended to the string in day order.
        String allDaysMeet = "";
        for (int i = 0; i < 7; i++) {
            if (i > 0)
                allDaysMeet += ",";
            // Each pass overwrites the day flag from its box, so a tick removed since the last
            // save becomes false.
            if (dayCheckBoxes1[i].isChecked()) {
                GlobalVar.names.get(classIndex).meetsWeek1[i] = true;
            } else
                GlobalVar.names.get(classIndex).meetsWeek1[i] = false;
            allDaysMeet += GlobalVar.names.get(classIndex).meetsWeek1[i];
        }

        String allStartTime = "";
        String allEndTime = "";
        // Eight entries: days 0–6, then the shared slot at index 7. Times of unticked days are
        // kept and written unchanged, so a day ticked again later gets its old time back.
        for (int i = 0; i < 8; i++) {
            if (i > 0) {
                allStartTime += ",";
                allEndTime += ",";
            }
            // Adding an int to a String writes its decimal form, so an unset slot appears as "-1"
            // in the list.
            allStartTime += GlobalVar.names.get(classIndex).startTimeWeek1[i];
            allEndTime += GlobalVar.names.get(classIndex).endTimeWeek1[i];
        }

        // auth.getUid() is the signed-in user's id. Each setValue below is a separate write under
        // this class's dataKey node, and none of them waits for completion.
        String userPath = "users/" + auth.getUid();

        DatabaseReference myRef = database.getReference(userPath + "/" + "classInfo" + "/" + GlobalVar.names.get(classIndex).dataKey);

        myRef.child("daysMeetWeek1").setValue(allDaysMeet);
        // Stored as a boolean value, unlike the days and times, which are comma-joined strings.
        myRef.child("sameTimeWeek1").setValue(GlobalVar.names.get(classIndex).sameTimeWeek1);
        myRef.child("startTimeWeek1").setValue(allStartTime);
        myRef.child("endTimeWeek1").setValue(allEndTime);

        // dayCheckBoxes2 and the week-two record fields are used only in two-week mode, so the
        // week-two keys in Firebase are left as they are otherwise.
        if(GlobalVar.sharedConfig.twoWeekSchedule) {

            // The strings are reset and rebuilt so the week-two values do not carry over week-one
            // text.
            allDaysMeet = "";
            for (int i = 0; i < 7; i++) {
                if (i > 0)
                    allDaysMeet += ",";
                if (dayCheckBoxes2[i].isChecked()) {
                    GlobalVar.names.get(classIndex).meetsWeek2[i] = true;
                } else
                    GlobalVar.names.get(classIndex).meetsWeek2[i] = false;
                allDaysMeet += GlobalVar.names.get(classIndex).meetsWeek2[i];
            }

            allStartTime = "";
            allEndTime = "";
            for (int i = 0; i < 8; i++) {
                if (i > 0) {
                    allStartTime += ",";
                    allEndTime += ",";
                }
                allStartTime += GlobalVar.names.get(classIndex).startTimeWeek2[i];
                allEndTime += GlobalVar.names.get(classIndex).endTimeWeek2[i];
            }

            // Same four keys as week one, with a Week2 suffix.
            myRef.child("daysMeetWeek2").setValue(allDaysMeet);
            myRef.child("sameTimeWeek2").setValue(GlobalVar.names.get(classIndex).sameTimeWeek2);
            myRef.child("startTimeWeek2").setValue(allStartTime);
            myRef.child("endTimeWeek2").setValue(allEndTime);
        }
    }

    /**
     * Shows either the shared pair or the per-day buttons for week two, following sameTimeWeek2.
     * In shared mode all per-day buttons are GONE. Otherwise the shared pair is INVISIBLE, keeping
     * its row's height, and each day's buttons show only if its box is ticked.
     */
    public void updateWeek2Views() {

        if (GlobalVar.names.get(classIndex).sameTimeWeek2) {

            // This can fire the switch listener, which stores the same value and calls back here
            // once. The second setChecked changes nothing, so there is no further callback.
            sameTimeSwitch2.setChecked(true);
            sameTimeStart2.setVisibility(View.VISIBLE);
            sameTimeEnd2.setVisibility(View.VISIBLE);

            for (int i = 0; i < 7; i++) {

                startTimeViews2[i].setVisibility(View.GONE);
                endTimeViews2[i].setVisibility(View.GONE);
            }

        } else {

            sameTimeSwitch2.setChecked(false);
            // INVISIBLE rather than GONE, so the panel does not jump in height when the switch is
            // flipped.
            sameTimeStart2.setVisibility(View.INVISIBLE);
            sameTimeEnd2.setVisibility(View.INVISIBLE);

            for (int i = 0; i < 7; i++) {
                // Relies on the week-two boxes already holding their ticks, which onCreate sets
                // before calling this method.
                if (dayCheckBoxes2[i].isChecked()) {
                    startTimeViews2[i].setVisibility(View.VISIBLE);
                    endTimeViews2[i].setVisibility(View.VISIBLE);
                } else {
                    startTimeViews2[i].setVisibility(View.GONE);
                    endTimeViews2[i].setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Week-one counterpart of updateWeek2Views, driven by sameTimeWeek1 and dayCheckBoxes1.
     * onCreate calls it after the boxes are set, so per-day visibility matches the ticks.
     */
    public void updateWeek1Views() {

        if (GlobalVar.names.get(classIndex).sameTimeWeek1) {

            // Like the week-two switch, a change here fires the listener, which re-enters this
            // method once and then stops.
            sameTimeSwitch1.setChecked(true);
            sameTimeStart1.setVisibility(View.VISIBLE);
            sameTimeEnd1.setVisibility(View.VISIBLE);

            for (int i = 0; i < 7; i++) {

                startTimeViews1[i].setVisibility(View.GONE);
                endTimeViews1[i].setVisibility(View.GONE);
            }

        } else {

            sameTimeSwitch1.setChecked(false);
            sameTimeStart1.setVisibility(View.INVISIBLE);
            sameTimeEnd1.setVisibility(View.INVISIBLE);

            for (int i = 0; i < 7; i++) {
                // Hidden days keep their stored times; only their buttons are removed from the
                // layout.
                if (dayCheckBoxes1[i].isChecked()) {
                    startTimeViews1[i].setVisibility(View.VISIBLE);
                    endTimeViews1[i].setVisibility(View.VISIBLE);
                } else {
                    startTimeViews1[i].setVisibility(View.GONE);
                    endTimeViews1[i].setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Opens a 12-hour MaterialTimePicker starting at calendar's hour and minute, which the tapped
     * button's handler set just before; start only picks the title. The confirm callback decodes
     * selectedSlot with the same ranges as showClearDialog, so selectedSlot must be set before
     * this call. Dismissing without confirming changes nothing.
     */
    public void showTimePicker(boolean start) {

        String title;

        if (start) {
            title = getString(R.string.start_time_title);
        } else
            title = getString(R.string.end_time_title);

        // CLOCK_12H fixes the picker's face, but the chosen hour still comes back as 0–23.
        final MaterialTimePicker picker =
                new MaterialTimePicker.Builder()
                        .setTimeFormat(TimeFormat.CLOCK_12H)
                        .setTitleText(title)
                        .setHour(calendar.get(Calendar.HOUR_OF_DAY))
                        .setMinute(calendar.get(Calendar.MINUTE))
                        .build();

        picker.addOnPositiveButtonClickListener(view -> {

            // These locals shadow the hour and minute fields, so the scratch fields are not
            // changed by a confirmation.
            int hour = picker.getHour();
            int minute = picker.getMinute();

            // Shared slots first, then descending ranges, as in showClearDialog; e.g. selectedSlot
            // 123 fails 130, passes 120, and writes startTimeWeek2[3].
            if(selectedSlot == 300){
                // The choice is stored as minutes after midnight; e.g. 2:30 PM gives hour 14, and
                // 14*60+30 = 870.
                GlobalVar.names.get(classIndex).startTimeWeek1[7] = (hour * 60) + minute;
                // Only this branch resets the rounded-corner background. In the three shared
                // branches below, the assignment inside setText both stores the value and passes
                // it to formatTime.
                sameTimeStart1.setBackgroundResource(R.drawable.rect_round_corner);
                sameTimeStart1.setText(formatTime(GlobalVar.names.get(classIndex).startTimeWeek1[7]));
            }

            else if(selectedSlot == 301)
                sameTimeEnd1.setText(formatTime(GlobalVar.names.get(classIndex).endTimeWeek1[7] = (hour * 60) + minute));

            else if(selectedSlot == 302)
                sameTimeStart2.setText(formatTime(GlobalVar.names.get(classIndex).startTimeWeek2[7] = (hour * 60) + minute));

            else if(selectedSlot == 303)
                sameTimeEnd2.setText(formatTime(GlobalVar.names.get(classIndex).endTimeWeek2[7] = (hour * 60) + minute));

            else if(selectedSlot >= 130){
                // 130–136 select week-two end days 0–6.
                GlobalVar.names.get(classIndex).endTimeWeek2[selectedSlot - 130] = (hour * 60) + minute;
                endTimeViews2[selectedSlot - 130].setText(formatTime(GlobalVar.names.get(classIndex).endTimeWeek2[selectedSlot - 130]));
            }

            else if(selectedSlot >= 120){
                GlobalVar.names.get(classIndex).startTimeWeek2[selectedSlot - 120] = (hour * 60) + minute;
                startTimeViews2[selectedSlot - 120].setText(formatTime(GlobalVar.names.get(classIndex).startTimeWeek2[selectedSlot - 120]));
            }

            else if(selectedSlot >= 110){
                GlobalVar.names.get(classIndex).endTimeWeek1[selectedSlot - 110] = (hour * 60) + minute;
                endTimeViews1[selectedSlot - 110].setText(formatTime(GlobalVar.names.get(classIndex).endTimeWeek1[selectedSlot - 110]));
            }

            else {
                // The remaining codes, 100–106, are week-one starts.
                GlobalVar.names.get(classIndex).startTimeWeek1[selectedSlot - 100] = (hour * 60) + minute;
                startTimeViews1[selectedSlot - 100].setText(formatTime(GlobalVar.names.get(classIndex).startTimeWeek1[selectedSlot - 100]));
            }

            // Redraws every button, which also gives the new value the set-time tint that the
            // branches above do not apply.
            updateTimeViews();

        });

        // The same fragment tag is used for both the start picker and the end picker.
        picker.show(getSupportFragmentManager(), "starttime");
    }

    /**
     * Saves before finishing, since the record's day flags are only updated by saveSchedule.
     */
    @Override
    public void onBackPressed() {
        saveSchedule();
        finish();
    }

    /**
     * Builds the screen in code. It reads the extras, creates the toolbar and scroller, and builds
     * the week-one panel and, in two-week mode, the week-two panel. It then loads ticks from the
     * record and sets visibility and time labels. Last, it places the panels side by side or
     * stacked and calls setContentView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        isLicensed = GlobalVar.isReady();
        isTrial = GlobalVar.isEnabled();

// Process app preferences

        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();


// Gather initial data-----------------------------------------------------------------------------

// Instantiate Firebase objects

        database = FirebaseDatabase.getInstance();
        auth = FirebaseAuth.getInstance();

        TypedValue mTypedValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, mTypedValue, true);

// Extract parcel data from intent

        Bundle extras = getIntent().getExtras();
        // classID selects the record; scale converts dp to pixels for every size below.
        classIndex = extras.getInt("classID");
        scale = extras.getFloat("scale");
        deviceType = extras.getString("deviceType");

// Initialize convenience variables for standard padding and spacing

        gridSpacing = 16;
        padding = (int) (scale * 5);

// Initialize calendar

        calendar = Calendar.getInstance();

// Get app resolution in pixels

        Point size = new Point();
        // Window size in pixels, used only to work out the width in dp below.
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

// Get app resolution in DPs

        screenWidthDp = (int) (screenWidth / scale);

        DateFormatSymbols dfs = DateFormatSymbols.getInstance();
        // getShortWeekdays has eight entries with index 0 unused and 1–7 running Sunday to
        // Saturday, so day i takes allDays[i + 1].
        String[] allDays = dfs.getShortWeekdays();

// Create parent container for app -----------------------------------------------------------------

        LinearLayout parentContainer = new LinearLayout(this);
        parentContainer.setOrientation(LinearLayout.VERTICAL);
        parentContainer.setBackgroundColor(ContextCompat.getColor(EditClassSchedule.this, R.color.colorPrimary));

// Create toolbar for display on top of screen

        toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(ContextCompat.getColor(EditClassSchedule.this, R.color.colorPrimary));
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        parentContainer.addView(toolbar);
        // Pushes the toolbar below the status bar by giving it the system-bar top inset as its top
        // margin. Returning CONSUMED stops those insets from being passed on to other views.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets rootInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());

            Log.e("TAP4", "" + rootInsets.top);
            Log.e("TAP4", "" + insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);

            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.topMargin = rootInsets.top;
            v.setLayoutParams(mlp);

            return WindowInsetsCompat.CONSUMED;
        });

// Create area that contains main body of app

        LinearLayout bodyContainer = new LinearLayout(this);
        bodyContainer.setOrientation(LinearLayout.VERTICAL);
        bodyContainer.setPadding(padding, padding, padding, padding);
        bodyContainer.setClipToPadding(false); // Make children drawable OUTSIDE layout container
        bodyContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        bodyContainer.setGravity(Gravity.CENTER_HORIZONTAL);

// Create vertical scroller for app

        ScrollView appScroller = new ScrollView(this);
        appScroller.addView(bodyContainer);
        appScroller.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        parentContainer.addView(appScroller);

        // Begin class schedule settings -------------------------------------------------

        LinearLayout classSchedule1Layout = new LinearLayout(this);
        classSchedule1Layout.setOrientation(LinearLayout.VERTICAL);
        classSchedule1Layout.setClipToOutline(true);
        // Each panel is a fixed 350 dp wide, with the light primary colour multiplied into its
        // rounded_rect background.
        classSchedule1Layout.setLayoutParams(new LinearLayout.LayoutParams((int) (350 * scale), LinearLayout.LayoutParams.WRAP_CONTENT));
        classSchedule1Layout.setBackgroundResource(R.drawable.rounded_rect);
        classSchedule1Layout.getBackground().setColorFilter(ContextCompat
                .getColor(EditClassSchedule.this, R.color.colorPrimaryLight), PorterDuff.Mode.MULTIPLY);
        classSchedule1Layout.setPadding(4 * padding, padding * 2, 4 * padding, padding * 2);

        TextView classSchedule1Label = new TextView(this);
        classSchedule1Label.setText(getString(R.string.default_sched1));
        classSchedule1Label.setTextSize(20);
        classSchedule1Label.setTextColor(ContextCompat.getColor(EditClassSchedule.this, R.color.textColor));
        classSchedule1Label.setPadding(padding, padding, padding * 2, 0);

        // The week-one heading only appears when a second week exists to tell it apart from.
        if(GlobalVar.sharedConfig.twoWeekSchedule)
            classSchedule1Layout.addView(classSchedule1Label);

        LinearLayout sameTimeLayout1 = new LinearLayout(this);
        sameTimeLayout1.setGravity(Gravity.START);
        sameTimeLayout1.setOrientation(LinearLayout.HORIZONTAL);

        TextView sameTimeText1 = new TextView(this);
        sameTimeText1.setText(getString(R.string.add_same_time));
        sameTimeText1.setTextColor(ContextCompat.getColor(EditClassSchedule.this, R.color.textColor));
        sameTimeText1.setPadding(0, 0, padding * 3, 0);
        sameTimeText1.setTextSize(18);

        sameTimeSwitch1 = new SwitchMaterial(EditClassSchedule.this);

        // Flipping the switch stores the choice in the record at once, unlike day ticks, then
        // swaps between the shared pair and the per-day buttons.
        sameTimeSwitch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    GlobalVar.names.get(classIndex).sameTimeWeek1 = true;
                    updateWeek1Views();
                } else {
                    GlobalVar.names.get(classIndex).sameTimeWeek1 = false;
                    updateWeek1Views();
                }
            }
        });

        sameTimeLayout1.addView(sameTimeText1);
        sameTimeLayout1.addView(sameTimeSwitch1);

        // Sizes in dp times scale; e.g. at scale 2.0, day labels are 160 px wide, time buttons 200
        // px wide and 60 px high.
        int dayLabelWidth = (int) (80 * scale);
        int startEndWidth = (int) (100 * scale);
        int layoutHeight = (int) (30 * scale);

        sameTimeStart1 = new TextView(this);
        sameTimeStart1.setWidth(startEndWidth);
        // Tag 300 lets the shared long-click listener and showClearDialog find the week-one shared
        // start.
        sameTimeStart1.setTag(300);
        sameTimeStart1.setHeight(layoutHeight);
        sameTimeStart1.setTextSize(17);
        sameTimeStart1.setGravity(Gravity.CENTER);
        sameTimeStart1.setTextColor(Color.WHITE);
        sameTimeStart1.setBackgroundResource(R.drawable.rect_round);
        sameTimeStart1.setOnLongClickListener(longClickListener);

        sameTimeStart1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Slot code for the picker's confirm callback; it must be set before
                // showTimePicker runs.
                selectedSlot = 300;

                // Seeds the picker with the stored time split into hours and minutes (e.g. 545
                // gives 9:05), or midnight when the slot is unset.
                if (GlobalVar.names.get(classIndex).startTimeWeek1[7] != -1) {
                    setHour(EditClassSchedule.this, GlobalVar.names.get(classIndex).startTimeWeek1[7] / 60);
                    setMinute(EditClassSchedule.this, GlobalVar.names.get(classIndex).startTimeWeek1[7] % 60);
                    calendar.set(Calendar.HOUR_OF_DAY, getHour(EditClassSchedule.this));
                    calendar.set(Calendar.MINUTE, getMinute(EditClassSchedule.this));
                } else {
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                }
                showTimePicker(true);
            }
        });

        sameTimeEnd1 = new TextView(this);
        sameTimeEnd1.setWidth(startEndWidth);
        sameTimeEnd1.setHeight(layoutHeight);
        sameTimeEnd1.setTextSize(17);
        // Tag 301 marks the week-one shared end.
        sameTimeEnd1.setTag(301);
        sameTimeEnd1.setGravity(Gravity.CENTER);
        sameTimeEnd1.setTextColor(Color.WHITE);
        sameTimeEnd1.setBackgroundResource(R.drawable.rect_round);
        sameTimeEnd1.setOnLongClickListener(longClickListener);

        sameTimeEnd1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectedSlot = 301;

                // Same seeding as the shared start, reading index 7 of the end array.
                if (GlobalVar.names.get(classIndex).endTimeWeek1[7] != -1) {
                    setHour(EditClassSchedule.this, GlobalVar.names.get(classIndex).endTimeWeek1[7] / 60);
                    setMinute(EditClassSchedule.this, GlobalVar.names.get(classIndex).endTimeWeek1[7] % 60);
                    calendar.set(Calendar.HOUR_OF_DAY, getHour(EditClassSchedule.this));
                    calendar.set(Calendar.MINUTE, getMinute(EditClassSchedule.this));
                } else {
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                }
                showTimePicker(false);
            }
        });

        LinearLayout startEndLayout1 = new LinearLayout(this);
        startEndLayout1.setOrientation(LinearLayout.HORIZONTAL);

        startEndLayout1.addView(sameTimeStart1);
        startEndLayout1.addView(sameTimeEnd1);

        classSchedule1Layout.addView(sameTimeLayout1);
        classSchedule1Layout.addView(startEndLayout1);

        // Heading above the seven day rows.
        TextView allDaysMeetTextView1 = new TextView(EditClassSchedule.this);
        allDaysMeetTextView1.setText(getString(R.string.add_weekdays));
        allDaysMeetTextView1.setTextColor(ContextCompat.getColor(EditClassSchedule.this, R.color.textColor));
        allDaysMeetTextView1.setTextSize(18);
        classSchedule1Layout.addView(allDaysMeetTextView1);

        // Begin loop to generate check arrays for week 1---------------------------

// Arrays of views used below

        TextView[] dayLabels = new TextView[7];
        LinearLayout dayRows[] = new LinearLayout[7];

        for (int i = 0; i < 7; i++) {

            // A new box per day; its listener only changes visibility, and only outside shared
            // mode. The tick reaches meetsWeek1 when saveSchedule runs.
            dayCheckBoxes1[i] = new CheckBox(EditClassSchedule.this);

            // Final copy of i so each day's listeners capture their own day.
            final int day = i;

            dayCheckBoxes1[i]
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {

                            // In shared mode per-day buttons stay GONE whatever the tick, matching
                            // updateWeek1Views.
                            if (!GlobalVar.names.get(classIndex).sameTimeWeek1) {

                                if (isChecked) {
                                    startTimeViews1[day].setVisibility(View.VISIBLE);
                                    endTimeViews1[day].setVisibility(View.VISIBLE);
                                } else {
                                    startTimeViews1[day].setVisibility(View.GONE);
                                    endTimeViews1[day].setVisibility(View.GONE);
                                }
                            }
                        }
                    });

            dayLabels[i] = new TextView(EditClassSchedule.this);
            // Day i shows the short weekday name one place further on in the array, so 0 is
            // Sunday.
            dayLabels[i].setText(allDays[i + 1]);
            dayLabels[i].setWidth(dayLabelWidth);

            startTimeViews1[i] = new TextView(EditClassSchedule.this);
            // Tag 100 + day, e.g. Wednesday (i = 3) is 103; the click handler copies it into
            // selectedSlot.
            startTimeViews1[i].setTag(i + 100);
            startTimeViews1[i].setWidth(startEndWidth);
            startTimeViews1[i].setHeight(layoutHeight);
            startTimeViews1[i].setTextSize(17);
            startTimeViews1[i].setGravity(Gravity.CENTER);
            startTimeViews1[i].setTextColor(Color.WHITE);
            startTimeViews1[i].setOnLongClickListener(longClickListener);
            startTimeViews1[i].setBackgroundResource(R.drawable.rect_round);
            startTimeViews1[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    selectedSlot = (Integer) v.getTag();

                    // Seeds calendar from this day's stored start, or midnight if it is -1.
                    if (GlobalVar.names.get(classIndex).startTimeWeek1[day] != -1) {
                        setHour(EditClassSchedule.this, GlobalVar.names.get(classIndex).startTimeWeek1[day] / 60);
                        setMinute(EditClassSchedule.this, GlobalVar.names.get(classIndex).startTimeWeek1[day] % 60);
                        calendar.set(Calendar.HOUR_OF_DAY, getHour(EditClassSchedule.this));
                        calendar.set(Calendar.MINUTE, getMinute(EditClassSchedule.this));
                    } else {
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                    }
                    showTimePicker(true);
                }
            });

            endTimeViews1[i] = new TextView(EditClassSchedule.this);
            // Tag 110 + day marks a week-one end; e.g. Saturday is 116.
            endTimeViews1[i].setTag(i + 110);
            endTimeViews1[i].setWidth(startEndWidth);
            endTimeViews1[i].setHeight(layoutHeight);
            endTimeViews1[i].setTextSize(17);
            endTimeViews1[i].setGravity(Gravity.CENTER);
            endTimeViews1[i].setTextColor(Color.WHITE);
            endTimeViews1[i].setOnLongClickListener(longClickListener);
            endTimeViews1[i].setBackgroundResource(R.drawable.rect_round);
            endTimeViews1[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    selectedSlot = (Integer) v.getTag();

                    // Seeds calendar from this day's stored end, or midnight if it is -1.
                    if (GlobalVar.names.get(classIndex).endTimeWeek1[day] != -1) {
                        setHour(EditClassSchedule.this, GlobalVar.names.get(classIndex).endTimeWeek1[day] / 60);
                        setMinute(EditClassSchedule.this, GlobalVar.names.get(classIndex).endTimeWeek1[day] % 60);
                        calendar.set(Calendar.HOUR_OF_DAY, getHour(EditClassSchedule.this));
                        calendar.set(Calendar.MINUTE, getMinute(EditClassSchedule.this));
                    } else {
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                    }
                    showTimePicker(false);
                }
            });

            // Row order is tick box, day name, start button, end button.
            dayRows[i] = new LinearLayout(EditClassSchedule.this);
            dayRows[i].setOrientation(LinearLayout.HORIZONTAL);
            dayRows[i].addView(dayCheckBoxes1[i]);
            dayRows[i].addView(dayLabels[i]);
            dayRows[i].addView(startTimeViews1[i]);
            dayRows[i].addView(endTimeViews1[i]);
            classSchedule1Layout.addView(dayRows[i]);
        }

        // ---------------------------------------------------------------------------------------

        LinearLayout classSchedule2Layout = new LinearLayout(this);
        classSchedule2Layout.setOrientation(LinearLayout.VERTICAL);
        classSchedule2Layout.setLayoutParams(new LinearLayout.LayoutParams((int) (350 * scale), LinearLayout.LayoutParams.WRAP_CONTENT));
        classSchedule2Layout.setBackgroundResource(R.drawable.rounded_rect);
        classSchedule2Layout.setPadding(4 * padding, padding * 2, 4 * padding, padding * 2);
        classSchedule2Layout.getBackground().setColorFilter(ContextCompat
                .getColor(EditClassSchedule.this, R.color.colorPrimaryLight), PorterDuff.Mode.MULTIPLY);

        // Everything for week two is created inside this guard; outside two-week mode those fields
        // and array entries stay null.
        if(GlobalVar.sharedConfig.twoWeekSchedule) {

            TextView classSchedule2Label = new TextView(this);
            classSchedule2Label.setText(getString(R.string.default_sched2));
            classSchedule2Label.setTextSize(20);
            classSchedule2Label.setTextColor(ContextCompat.getColor(EditClassSchedule.this, R.color.textColor));
            classSchedule2Label.setPadding(padding, padding, padding * 2, 0);

            classSchedule2Layout.addView(classSchedule2Label);

            LinearLayout sameTimeLayout2 = new LinearLayout(this);
            sameTimeLayout2.setGravity(Gravity.START);
            sameTimeLayout2.setOrientation(LinearLayout.HORIZONTAL);

            TextView sameTimeText2 = new TextView(this);
            sameTimeText2.setTextColor(ContextCompat.getColor(EditClassSchedule.this, R.color.textColor));
            sameTimeText2.setText(getString(R.string.add_same_time));
            sameTimeText2.setPadding(0, 0, padding * 3, 0);
            sameTimeText2.setTextSize(18);

            sameTimeSwitch2 = new SwitchMaterial(EditClassSchedule.this);

            // Writes sameTimeWeek2 straight into the record and refreshes week-two visibility.
            sameTimeSwitch2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked) {
                        GlobalVar.names.get(classIndex).sameTimeWeek2 = true;
                        updateWeek2Views();
                    } else {
                        GlobalVar.names.get(classIndex).sameTimeWeek2 = false;
                        updateWeek2Views();
                    }
                }
            });

            sameTimeLayout2.addView(sameTimeText2);
            sameTimeLayout2.addView(sameTimeSwitch2);

            sameTimeStart2 = new TextView(this);
            sameTimeStart2.setWidth(startEndWidth);
            // Tag 302 marks the week-two shared start.
            sameTimeStart2.setTag(302);
            sameTimeStart2.setHeight(layoutHeight);
            sameTimeStart2.setTextSize(17);
            sameTimeStart2.setGravity(Gravity.CENTER);
            sameTimeStart2.setTextColor(Color.WHITE);
            sameTimeStart2.setBackgroundResource(R.drawable.rect_round);
            sameTimeStart2.setOnLongClickListener(longClickListener);

            sameTimeStart2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    selectedSlot = 302;

                    if (GlobalVar.names.get(classIndex).startTimeWeek2[7] != -1) {
                        setHour(EditClassSchedule.this, GlobalVar.names.get(classIndex).startTimeWeek2[7] / 60);
                        setMinute(EditClassSchedule.this, GlobalVar.names.get(classIndex).startTimeWeek2[7] % 60);
                        calendar.set(Calendar.HOUR_OF_DAY, getHour(EditClassSchedule.this));
                        calendar.set(Calendar.MINUTE, getMinute(EditClassSchedule.this));
                    } else {
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                    }
                    showTimePicker(true);
                }
            });

            sameTimeEnd2 = new TextView(this);
            sameTimeEnd2.setWidth(startEndWidth);
            sameTimeEnd2.setHeight(layoutHeight);
            sameTimeEnd2.setTextSize(17);
            // Tag 303 marks the week-two shared end.
            sameTimeEnd2.setTag(303);
            sameTimeEnd2.setGravity(Gravity.CENTER);
            sameTimeEnd2.setTextColor(Color.WHITE);
            sameTimeEnd2.setBackgroundResource(R.drawable.rect_round);
            sameTimeEnd2.setOnLongClickListener(longClickListener);

            sameTimeEnd2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    selectedSlot = 303;

                    if (GlobalVar.names.get(classIndex).endTimeWeek2[7] != -1) {
                        setHour(EditClassSchedule.this, GlobalVar.names.get(classIndex).endTimeWeek2[7] / 60);
                        setMinute(EditClassSchedule.this, GlobalVar.names.get(classIndex).endTimeWeek2[7] % 60);
                        calendar.set(Calendar.HOUR_OF_DAY, getHour(EditClassSchedule.this));
                        calendar.set(Calendar.MINUTE, getMinute(EditClassSchedule.this));
                    } else {
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                    }
                    showTimePicker(false);
                }
            });

            LinearLayout startEndLayout2 = new LinearLayout(this);
            startEndLayout2.setOrientation(LinearLayout.HORIZONTAL);

            startEndLayout2.addView(sameTimeStart2);
            startEndLayout2.addView(sameTimeEnd2);

            classSchedule2Layout.addView(sameTimeLayout2);
            classSchedule2Layout.addView(startEndLayout2);

            TextView allDaysMeetTextView2 = new TextView(EditClassSchedule.this);
            allDaysMeetTextView2.setText(getString(R.string.add_weekdays));
            allDaysMeetTextView2.setTextColor(ContextCompat.getColor(EditClassSchedule.this, R.color.textColor));
            allDaysMeetTextView2.setTextSize(18);
            classSchedule2Layout.addView(allDaysMeetTextView2);

            TextView[] dayLabels2 = new TextView[7];
            LinearLayout dayRows2[] = new LinearLayout[7];

// Begin loop to generate checkbox arrays for week 2----------------------------

            for (int i = 0; i < 7; i++) {

                dayCheckBoxes2[i] = new CheckBox(EditClassSchedule.this);

                final int day = i;

                dayCheckBoxes2[i]
                        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView,
                                                         boolean isChecked) {
                                // In shared mode the week-two per-day buttons stay GONE whatever
                                // the tick, matching updateWeek2Views.
                                if (!GlobalVar.names.get(classIndex).sameTimeWeek2) {
                                    if (isChecked) {
                                        startTimeViews2[day].setVisibility(View.VISIBLE);
                                        endTimeViews2[day].setVisibility(View.VISIBLE);
                                    } else {
                                        startTimeViews2[day].setVisibility(View.GONE);
                                        endTimeViews2[day].setVisibility(View.GONE);
                                    }
                                }
                            }
                        });

                dayLabels2[i] = new TextView(EditClassSchedule.this);
                dayLabels2[i].setText(allDays[i + 1]);
                dayLabels2[i].setWidth(dayLabelWidth);

                startTimeViews2[i] = new TextView(EditClassSchedule.this);
                // Tag 120 + day marks a week-two start; e.g. Monday is 121.
                startTimeViews2[i].setTag(i + 120);
                startTimeViews2[i].setWidth(startEndWidth);
                startTimeViews2[i].setHeight(layoutHeight);
                startTimeViews2[i].setTextSize(17);
                startTimeViews2[i].setGravity(Gravity.CENTER);
                startTimeViews2[i].setTextColor(Color.WHITE);
                startTimeViews2[i].setOnLongClickListener(longClickListener);
                startTimeViews2[i].setBackgroundResource(R.drawable.rect_round);
                startTimeViews2[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        selectedSlot = (Integer) v.getTag();

                        // Seeds calendar from this day's week-two start, or midnight when it is
                        // unset.
                        if (GlobalVar.names.get(classIndex).startTimeWeek2[day] != -1) {
                            setHour(EditClassSchedule.this, GlobalVar.names.get(classIndex).startTimeWeek2[day] / 60);
                            setMinute(EditClassSchedule.this, GlobalVar.names.get(classIndex).startTimeWeek2[day] % 60);
                            calendar.set(Calendar.HOUR_OF_DAY, getHour(EditClassSchedule.this));
                            calendar.set(Calendar.MINUTE, getMinute(EditClassSchedule.this));
                        } else {
                            calendar.set(Calendar.HOUR_OF_DAY, 0);
                            calendar.set(Calendar.MINUTE, 0);
                        }
                        showTimePicker(true);
                    }
                });

                endTimeViews2[i] = new TextView(EditClassSchedule.this);
                // Tag 130 + day marks a week-two end; e.g. Friday is 135.
                endTimeViews2[i].setTag(i + 130);
                endTimeViews2[i].setWidth(startEndWidth);
                endTimeViews2[i].setHeight(layoutHeight);
                endTimeViews2[i].setTextSize(17);
                endTimeViews2[i].setGravity(Gravity.CENTER);
                endTimeViews2[i].setTextColor(Color.WHITE);
                endTimeViews2[i].setOnLongClickListener(longClickListener);
                endTimeViews2[i].setBackgroundResource(R.drawable.rect_round);
                endTimeViews2[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        selectedSlot = (Integer) v.getTag();

                        // Seeds calendar from this day's week-two end, or midnight when it is
                        // unset.
                        if (GlobalVar.names.get(classIndex).endTimeWeek2[day] != -1) {
                            setHour(EditClassSchedule.this, GlobalVar.names.get(classIndex).endTimeWeek2[day] / 60);
                            setMinute(EditClassSchedule.this, GlobalVar.names.get(classIndex).endTimeWeek2[day] % 60);
                            calendar.set(Calendar.HOUR_OF_DAY, getHour(EditClassSchedule.this));
                            calendar.set(Calendar.MINUTE, getMinute(EditClassSchedule.this));
                        } else {
                            calendar.set(Calendar.HOUR_OF_DAY, 0);
                            calendar.set(Calendar.MINUTE, 0);
                        }
                        showTimePicker(false);
                    }
                });

                dayRows2[i] = new LinearLayout(EditClassSchedule.this);
                dayRows2[i].setOrientation(LinearLayout.HORIZONTAL);
                dayRows2[i].addView(dayCheckBoxes2[i]);
                dayRows2[i].addView(dayLabels2[i]);
                dayRows2[i].addView(startTimeViews2[i]);
                dayRows2[i].addView(endTimeViews2[i]);
                classSchedule2Layout.addView(dayRows2[i]);
            }
        }

        // -----------------------------------------------------------------------------------------


// Populate all checkboxes and views for first weekly class schedule

        for (int i = 0; i < 7; i++) {
            // setChecked fires each box's listener, which may show or hide that day's buttons.
            // updateWeek1Views then sets the final visibility from both the ticks and
            // sameTimeWeek1.
            if (GlobalVar.names.get(classIndex).meetsWeek1[i])
                dayCheckBoxes1[i].setChecked(true);
            else
                dayCheckBoxes1[i].setChecked(false);
        }

        updateWeek1Views();

        if(GlobalVar.sharedConfig.twoWeekSchedule) {
// Populate all checkboxes and views for second weekly class schedule

            for (int i = 0; i < 7; i++) {
                // Loads week-two ticks the same way; updateWeek2Views follows so visibility
                // matches the ticks and the switch.
                if (GlobalVar.names.get(classIndex).meetsWeek2[i])
                    dayCheckBoxes2[i].setChecked(true);
                else
                    dayCheckBoxes2[i].setChecked(false);
            }

            updateWeek2Views();
        }

        // Runs after every button exists, since in two-week mode it writes to the week-two buttons
        // too.
        updateTimeViews();

// Class-level editing view -----------------------------------------------------------------------

        TextView classNameText = new TextView(this);
        // The class name heads the body.
        classNameText.setText(GlobalVar.names.get(classIndex).className);
        classNameText.setGravity(Gravity.CENTER_HORIZONTAL);
        classNameText.setTextSize(18);
        classNameText.setTextColor(ContextCompat.getColor(EditClassSchedule.this, R.color.textColor));
        classNameText.setPadding(padding,padding,padding,padding);
        bodyContainer.addView(classNameText);

        // Side by side needs both a second week and more than 800 dp of width; otherwise the
        // panels are stacked with a spacer between them.
        if (screenWidthDp > 800 && GlobalVar.sharedConfig.twoWeekSchedule) {
            LinearLayout dualContainer = new LinearLayout(this);
            dualContainer.setOrientation(LinearLayout.HORIZONTAL);
            dualContainer.setPadding(2 * padding, 2 * padding, 2 * padding, 2 * padding);
            dualContainer.setGravity(Gravity.CENTER_HORIZONTAL);
            dualContainer.setClipToPadding(false); // Make children drawable OUTSIDE layout container

            // Blank text view used as a horizontal gap six paddings wide.
            TextView textView = new TextView(this);
            textView.setText(" ");
            textView.setWidth(padding * 6);

            dualContainer.addView(classSchedule1Layout);
            dualContainer.addView(textView);
            dualContainer.addView(classSchedule2Layout);

            bodyContainer.addView(dualContainer);
        } else {
            bodyContainer.addView(classSchedule1Layout);

            if(GlobalVar.sharedConfig.twoWeekSchedule) {
                // Blank text view used as a vertical gap four paddings high between the stacked
                // panels.
                TextView textView = new TextView(this);
                textView.setText(" ");
                textView.setHeight(padding * 4);
                bodyContainer.addView(textView);

                bodyContainer.addView(classSchedule2Layout);
            }
        }

        // The root is set only after every child is attached.
        setContentView(parentContainer);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflates menu_scheduler; only the home item is handled below.
        getMenuInflater().inflate(R.menu.menu_scheduler, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The home (up) arrow saves and finishes. After that, control still reaches the
            // superclass call below.
            case android.R.id.home:
                saveSchedule();
                finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Also writes the schedule to Firebase whenever the system saves instance state, e.g. on
     * rotation or when the screen goes to the background.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveSchedule();
    }

    /**
     * Static accessors for the hour and minute scratch fields of the given activity. The click
     * handlers pair setHour/setMinute with getHour/getMinute to carry a stored time into calendar.
     */
    public static int getHour(EditClassSchedule schedule) {
        return schedule.hour;
    }

    public static void setHour(EditClassSchedule schedule, int hour) {
        schedule.hour = hour;
    }

    public static int getMinute(EditClassSchedule schedule) {
        return schedule.minute;
    }

    public static void setMinute(EditClassSchedule schedule, int minute) {
        schedule.minute = minute;
    }
}
