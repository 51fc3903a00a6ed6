/*
 * Shows and edits one class from the shared list in GlobalVar: its name, colour, linked standard,
 * date range and weekly schedule. Changes to name, colour, standard and dates go both into the
 * in-memory entry and into the user's Firebase Realtime Database tree under users/<uid>. onCreate
 * builds the whole view tree in code and keeps the views that change later in fields. onStart then
 * fills the tab names, starts a one-time read of the standards and calls refreshSchedule, which
 * redraws everything for classIndex. Switching class through the side tabs, the bottom bar or a
 * popup changes classIndex and calls refreshSchedule again, and onStart rebuilds the activity if
 * the two-week setting differs from the one the layout was built with.
 */
package com.apps.ips.classplanner3;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.icu.util.TimeZone;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.navigation.NavigationBarView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * This class displays the info of the currently chosen class
 */
public class ClassInfo extends AppCompatActivity {

    //UI elements
    public TextView titleText, standardText, dateText;

    public Calendar calendar;

    /**
     * Base spacing unit in pixels, set in onCreate to 5 × scale and multiplied (×2, ×3) for the
     * padding of most views; e.g. scale 2.0 gives 10 px.
     */
    public int padding;

    /**
     * Position of the shown class in globals.names. Every read of the current class goes through
     * globals.names.get(classIndex), so it must stay between 0 and size−1. The tab, popup and
     * bottom-bar handlers change it and then call refreshSchedule, and it survives recreation
     * under the key "classID".
     */
    public int classIndex;

    /**
     * Size multiplier taken from the launching intent; every pixel size here is a base number
     * times scale, and it is passed on as an extra to each screen this one starts.
     */
    public float scale;
    /**
     * Taken from the intent; onCreate compares it with "phone" and "stablet" to choose the tab
     * height, so it must not be null.
     */
    public String deviceType;
    /**
     * Fixed at 16 in onCreate; used as the tab text size and passed to the subscription screen.
     */
    public int fontSize;

    /**
     * Opened in onCreate on the private "UserDB" preferences file, with an editor ready for
     * writes.
     */
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public int prefsMode = Activity.MODE_PRIVATE;

    //Firebase variables
    public FirebaseDatabase database;
    /**
     * This is the twoWeekSchedule seen when the layout was built. onStart compares against it to decide
     * whether to recreate the screen.
     */
    public boolean builtTwoWeekSchedule;
    /**
     * Its getUid() starts every database path used here, users/<uid>/…, so all reads and writes
     * stay within that user's subtree.
     */
    public FirebaseAuth auth;

    //UI controls
    public ImageView editNameButton;
    /**
     * Cards for week one and week two. refreshSchedule empties and refills both on each call, and
     * scheduleLayout2 is attached to the screen only when twoWeekSchedule was on at build time.
     */
    public LinearLayout scheduleLayout, scheduleLayout2;
    /**
     * Opens EditClassSchedule under the same access check as tapping either schedule card.
     */
    public ImageView editScheduleButton;
    /**
     * Visible only while the class has both a start and an end date; refreshSchedule, the date
     * picker and its own click handler keep that in step.
     */
    public ImageView clearDatesButton;

    //Color picker control
    public LinearLayout colorLayout;
    /**
     * Shared by colorLayout; opens the picker for the class at classIndex at the moment of the
     * tap.
     */
    public View.OnClickListener colorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //Display color picker
            showColorPicker();
        }
    };
    /**
     * Screen size in pixels, read once in onCreate; width drives screenWidthDp and the widths of
     * the content column and the two-week columns. Inside refreshSchedule a local named height
     * hides this field.
     */
    public int width;
    public int height;
    /**
     * width / scale, compared with 600 (bottom bar), 650 (side tabs and their highlighting) and
     * 850 (weeks side by side). E.g. 1600 px at scale 2.0 gives 800: side tabs shown, weeks
     * stacked.
     */
    public int screenWidthDp;
    public Toolbar toolbar;
    public String marketName;
    /**
     * Holds the tab column. onCreate later declares a local of the same name for the main content,
     * so this field keeps the tab column, which onStart scrolls to the selected tab.
     */
    public ScrollView scrollView;
    /**
     * One tab per class, indexed like globals.names. The array has 20 slots and the loops in
     * onCreate, onStart and highlightSelectedTab index it up to globals.names.size()−1, so the
     * list must hold at most 20 classes.
     */
    public TextView[] classTabs = new TextView[20];
    /**
     * Tabs carry the tag position + 50, so subtracting 50 recovers the class index; e.g. tag 53
     * selects class 3. Without access or a trial the click does nothing, though tab 0 is still
     * shown.
     */
    public View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (hasAccess || hasTrial) {
                clearPendingEdits();
                classIndex = (int) v.getTag() - 50;
                refreshSchedule();
                if (screenWidthDp > 650) {
                    highlightSelectedTab();
                }
            }
        }
    };

    /**
     * Shared object returned by GlobalVar.getInstance(); its names list holds the classes and
     * sharedConfig holds the two-week setting. Edits made here change those entries in place.
     */
    public GlobalVar globals = GlobalVar.getInstance();
    /**
     * Both are set once in onCreate from globals.isReady() and isEnabled(); either one unlocks the
     * full tab list, tab clicks, the bottom bar and schedule editing.
     */
    public boolean hasAccess = false;
    public boolean hasTrial = false;

    /**
     * Titles and presence flags for standard slots 0–6, filled by loadStandards. A class links to
     * one slot through standardIndex, where −1 means none.
     */
    public String[] standardTitles = new String[7];
    public boolean[] standardEnabled = new boolean[7];


    /**
     * This function displays a dialog message to the user
     *
     * @param title   - the title of the message
     * @param message - the text of the message
     */
    public void showMessage(String title, String message) {
        //Display normal message
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Not cancelable, so the Cancel button is the only way out; its empty handler just lets
        // the dialog dismiss.
        builder.setTitle(title).setMessage(message).setCancelable(false);

        builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        //Show the dialog
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Offers to open SettingsSubscription; it appears when schedule editing is refused, and it
     * passes the same size extras the other screens get.
     */
    public void showSubscriptionPrompt(String message) {
        //Offer to open the subscription settings
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.app_name)).setMessage(message).setCancelable(true);

        builder.setPositiveButton(getString(R.string.subscription_manage), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(ClassInfo.this, SettingsSubscription.class);
                intent.putExtra("scale", scale);
                intent.putExtra("fontSize", fontSize);
                intent.putExtra("deviceType", deviceType);
                startActivity(intent);
            }
        });

        builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //Do nothing
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Lists every class name with its list position as the menu item id, so the chosen id becomes
     * classIndex directly.
     */
    public void selectClassPopup(View v) {
        //Display popup
        PopupMenu popup = new PopupMenu(ClassInfo.this, v);

        //Add options
        for (int i = 0; i < globals.names.size(); i++) {
            popup.getMenu().add(Menu.NONE, i, Menu.NONE, globals.names.get(i).className);
        }

        //Attach click listener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                clearPendingEdits();
                classIndex = item.getItemId();
                refreshSchedule();
                if (screenWidthDp > 650) {
                    highlightSelectedTab();
                }
                return true;
            }
        });

        popup.show();
    }

    /**
     * Reads users/<uid>/standards once. Each slot 0–6 present as "standard<i>" is marked enabled
     * and takes its sTitle, falling back to the standards_standard string plus i+1 when the title
     * is missing or empty; e.g. an untitled standard2 shows as "Standard 3". If the node does not
     * exist, every title is set to an empty string. Finally standardText is rewritten, since
     * refreshSchedule may already have set it from earlier titles.
     */
    public void loadStandards() {
        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    // A slot absent from the snapshot is marked disabled, so selectStandardPopover
                    // leaves it out.
                    for (int i = 0; i < 7; i++) {
                        standardEnabled[i] = false;
                        if (snapshot.hasChild("standard" + i)) {
                            standardEnabled[i] = true;
                            DataSnapshot standardNode = snapshot.child("standard" + i);
                            if (standardNode.hasChild("sTitle")) {
                                standardTitles[i] = standardNode.child("sTitle").getValue().toString();
                                if (standardTitles[i].isEmpty()) {
                                    standardTitles[i] = getString(R.string.standards_standard) + " " + (i + 1);
                                }
                            } else {
                                standardTitles[i] = getString(R.string.standards_standard) + " " + (i + 1);
                            }
                        }
                    }
                } else {
                    // Only the titles are reset here; standardEnabled keeps the values from any
                    // earlier load.
                    for (int i = 0; i < 7; i++) {
                        standardTitles[i] = "";
                    }
                }
                // Uses classIndex as it is when the read completes, so a class switch made while
                // the read was pending still gets the right label.
                if (globals.names.get(classIndex).standardIndex == -1) {
                    standardText.setText(getString(R.string.class_standard_none));
                } else {
                    // standardIndex indexes standardTitles directly, so it must be −1 or 0–6.
                    standardText.setText(standardTitles[globals.names.get(classIndex).standardIndex]);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        // addListenerForSingleValueEvent delivers one snapshot and then detaches, so later
        // database changes reach this screen only when onStart calls this again.
        database.getReference("users/" + auth.getUid() + "/standards").addListenerForSingleValueEvent(valueEventListener);
    }

    /**
     * Redraws everything that depends on classIndex: title, colour swatch, standard label, date
     * range and both schedule cards. Day rows come from meetsWeek1 and meetsWeek2, with times from
     * slot 7 when one time is shared and from the day's own slot otherwise. The views it writes to
     * are created in onCreate, so it must not run before that, and callers set classIndex first.
     */
    public void refreshSchedule() {
        // Both cards are emptied first, so repeated calls replace the rows rather than stacking
        // them.
        scheduleLayout.removeAllViews();
        scheduleLayout2.removeAllViews();

        //Get localised version of weekday name
        String[] weekDays =
                DateFormatSymbols.getInstance().getShortWeekdays();

        //Set class name
        titleText.setText(globals.names.get(classIndex).className);
        // colorHex is kept without "#", so one is prepended; e.g. "3366CC" becomes "#3366CC".
        // MULTIPLY tints the swatch drawable with that colour.
        colorLayout.getBackground().setColorFilter(Color.parseColor("#" + globals.names.get(classIndex).colorHex), PorterDuff.Mode.MULTIPLY);

        //Set standard name if selected
        if (globals.names.get(classIndex).standardIndex == -1) {
            standardText.setText(getString(R.string.class_standard_none));
        } else {
            standardText.setText(standardTitles[globals.names.get(classIndex).standardIndex]);
        }

        //Set date range
        if (globals.names.get(classIndex).startDate != 0 && globals.names.get(classIndex).endDate != 0) {
            // One pattern (day, short month name, four-digit year) formats both ends; startDate
            // and endDate are milliseconds, and 0 in either means no range is shown.
            Format formatter = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
            dateText.setText(formatter.format(globals.names.get(classIndex).startDate) + " - " + formatter.format(globals.names.get(classIndex).endDate));
            clearDatesButton.setVisibility(View.VISIBLE);
        } else {
            dateText.setText(getString(R.string.class_no_date));
            clearDatesButton.setVisibility(View.GONE);
        }

        //Sizes of the schedule columns
        int widthIn = (int) (80 * scale);
        // The day-name column is 80 × scale wide, the time column 200 × scale, and each row 30 ×
        // scale high.
        int widthOut = (int) (200 * scale);
        int height = (int) (30 * scale);

        scheduleLayout.setBackgroundResource(R.drawable.border);
        scheduleLayout.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.cardBackground), PorterDuff.Mode.MULTIPLY);
        // The second week's card is styled only when it will be filled, which happens only with
        // twoWeekSchedule on.
        if (globals.sharedConfig.twoWeekSchedule) {
            scheduleLayout2.setBackgroundResource(R.drawable.border);
            scheduleLayout2.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.cardBackground), PorterDuff.Mode.MULTIPLY);
        }

        //Add heading for week one if enabled
        if (globals.sharedConfig.twoWeekSchedule) {
            TextView titleText = new TextView(this);
            titleText.setText(getString(R.string.class_schedule_week_one));
            titleText.setGravity(Gravity.CENTER_HORIZONTAL);
            titleText.setTextSize(18);
            titleText.setTextColor(ContextCompat.getColor(this, R.color.cardText));
            titleText.setPadding(padding, 0, padding, padding * 2);
            //Add to layout
            scheduleLayout.addView(titleText);
        }

        //Iterate through all days of week
        for (int i = 0; i < 7; i++) {
            //Check whether day used
            if (globals.names.get(classIndex).meetsWeek1[i]) {
                //Display
                TextView weekDayText = new TextView(this);
                // getShortWeekdays is indexed by the Calendar day constants, Sunday = 1 to
                // Saturday = 7, with index 0 unused, so i + 1 maps meetsWeek1[0] to Sunday and
                // meetsWeek1[6] to Saturday.
                weekDayText.setText(weekDays[i + 1]);
                weekDayText.setTextSize(15);
                weekDayText.setHeight(height);
                weekDayText.setWidth(widthIn);
                weekDayText.setTextColor(ContextCompat.getColor(this, R.color.cardText));
                //Add to layout
                LinearLayout line = new LinearLayout(this);
                line.setOrientation(LinearLayout.HORIZONTAL);
                // A day the class meets always gets its name; the time column is added only when
                // both start and end are set, so a day without times shows its name alone.
                line.addView(weekDayText);

                if (globals.names.get(classIndex).sameTimeWeek1) {
                    // When sameTimeWeek1 is set, slot 7 holds one shared start and end used for every
                    // day, so these arrays need at least 8 slots. A value of -1 means no time has
                    // been set. In that case the row shows only the day name.
                    if (globals.names.get(classIndex).startTimeWeek1[7] != -1 && globals.names.get(classIndex).endTimeWeek1[7] != -1) {
                        //Display times
                        TextView dayTimesText = new TextView(this);
                        dayTimesText.setText(weekDays[i + 1]);
                        dayTimesText.setTextColor(ContextCompat.getColor(this, R.color.cardText));
                        dayTimesText.setWidth(widthOut);
                        dayTimesText.setTextSize(15);
                        dayTimesText.setHeight(height);
                        dayTimesText.setText(formatTimeRange(globals.names.get(classIndex).startTimeWeek1[7], globals.names.get(classIndex).endTimeWeek1[7]));
                        //Add to layout
                        line.addView(dayTimesText);
                    }
                } else {
                    // With per-day times each row reads its own slot; e.g. startTimeWeek1[2] = 540
                    // and endTimeWeek1[2] = 600 appear on Tuesday's row as "9:00 - 10:00 AM" in
                    // 12-hour mode.
                    if (globals.names.get(classIndex).startTimeWeek1[i] != -1 && globals.names.get(classIndex).endTimeWeek1[i] != -1) {
                        //Display times
                        TextView dayTimesText = new TextView(this);
                        dayTimesText.setText(weekDays[i + 1]);
                        dayTimesText.setTextColor(ContextCompat.getColor(this, R.color.cardText));
                        dayTimesText.setTextSize(15);
                        dayTimesText.setWidth(widthOut);
                        dayTimesText.setHeight(height);
                        dayTimesText.setText(formatTimeRange(globals.names.get(classIndex).startTimeWeek1[i], globals.names.get(classIndex).endTimeWeek1[i]));
                        //Add to layout
                        line.addView(dayTimesText);
                    }
                }
                //Add to layout
                scheduleLayout.addView(line);
            }
        }

        //Add heading for week two if enabled
        if (globals.sharedConfig.twoWeekSchedule) {
            TextView title2Text = new TextView(this);
            title2Text.setText(getString(R.string.class_schedule_week_two));
            title2Text.setGravity(Gravity.CENTER_HORIZONTAL);
            title2Text.setTextSize(18);
            title2Text.setTextColor(ContextCompat.getColor(this, R.color.cardText));
            title2Text.setPadding(padding, 0, padding * 2, padding * 2);
            //Add to layout
            scheduleLayout2.addView(title2Text);
        } else {
            // When twoWeekSchedule is off, only week one is built, and scheduleLayout2 is left with no
            // rows.
            return;
        }

        //Iterate through all days of week
        for (int i = 0; i < 7; i++) {
            //Check whether day used
            if (globals.names.get(classIndex).meetsWeek2[i]) {
                //Display
                TextView weekDayText2 = new TextView(this);
                weekDayText2.setText(weekDays[i + 1]);
                weekDayText2.setWidth(widthIn);
                weekDayText2.setHeight(height);
                weekDayText2.setTextSize(15);
                weekDayText2.setTextColor(ContextCompat.getColor(this, R.color.cardText));
                //Add to layout
                LinearLayout line2 = new LinearLayout(this);
                line2.setOrientation(LinearLayout.HORIZONTAL);
                line2.addView(weekDayText2);

                // Same rule as week one: slot 7 holds the shared time when sameTimeWeek2 is set, and
                // -1 marks an unset time.
                if (globals.names.get(classIndex).sameTimeWeek2) {
                    if (globals.names.get(classIndex).startTimeWeek2[7] != -1 && globals.names.get(classIndex).endTimeWeek2[7] != -1) {
                        //Display times
                        TextView dayTimesText2 = new TextView(this);
                        dayTimesText2.setTextColor(ContextCompat.getColor(this, R.color.cardText));
                        dayTimesText2.setWidth(widthOut);
                        dayTimesText2.setHeight(height);
                        dayTimesText2.setTextSize(15);
                        dayTimesText2.setText(formatTimeRange(globals.names.get(classIndex).startTimeWeek2[7], globals.names.get(classIndex).endTimeWeek2[7]));
                        //Add to layout
                        line2.addView(dayTimesText2);
                    }
                } else {
                    if (globals.names.get(classIndex).startTimeWeek2[i] != -1 && globals.names.get(classIndex).endTimeWeek2[i] != -1) {
                        //Display times
                        TextView dayTimesText2 = new TextView(this);
                        dayTimesText2.setTextColor(ContextCompat.getColor(this, R.color.cardText));
                        dayTimesText2.setWidth(widthOut);
                        dayTimesText2.setHeight(height);
                        dayTimesText2.setTextSize(15);
                        dayTimesText2.setText(formatTimeRange(globals.names.get(classIndex).startTimeWeek2[i], globals.names.get(classIndex).endTimeWeek2[i]));
                        //Add to layout
                        line2.addView(dayTimesText2);
                    }
                }
                //Add to layout
                scheduleLayout2.addView(line2);
            }
        }
    }

    /**
     * Turns two times given in minutes after midnight into display text; e.g. 540 and 630 become
     * "9:00 - 10:30" in 24-hour mode. Each value is set on today's date in a Calendar and
     * formatted with one of three patterns, chosen by the device clock setting and by whether both
     * times fall on the same side of noon. refreshSchedule filters out −1 before calling, so
     * values are expected in 0–1439.
     */
    public String formatTimeRange(int startMinutes, int endMinutes) {
        // Splits the minutes into hours and minutes; e.g. 810 gives 13 and 30.
        int startHours = startMinutes / 60;
        int startMins = startMinutes % 60;
        int endHours = endMinutes / 60;
        int endMins = endMinutes % 60;

        Calendar calendarStart = Calendar.getInstance();
        calendarStart.set(Calendar.HOUR_OF_DAY, startHours);
        calendarStart.set(Calendar.MINUTE, startMins);

        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.set(Calendar.HOUR_OF_DAY, endHours);
        calendarEnd.set(Calendar.MINUTE, endMins);

        // "H:mm" is the 24-hour form, "h:mm" a 12-hour time without the AM/PM marker, and "h:mm a"
        // one with it.
        DateFormat simpleDateFormat = new SimpleDateFormat("H:mm", Locale.getDefault());
        DateFormat simpleDateFormat1 = new SimpleDateFormat("h:mm", Locale.getDefault());
        DateFormat simpleDateFormat2 = new SimpleDateFormat("h:mm a", Locale.getDefault());

        String text;
        if (is24HourFormat(Locale.getDefault())) {
            text = simpleDateFormat.format(new java.util.Date(calendarStart.getTimeInMillis())) + " - " + simpleDateFormat.format(new java.util.Date(calendarEnd.getTimeInMillis()));
        } else {
            // 720 minutes is 12:00. When both times fall in the morning or both in the afternoon,
            // the marker appears once at the end, e.g. 540 and 630 give "9:00 - 10:30 AM" in an
            // English locale. A range across noon, such as 690 to 780, marks both ends: "11:30 AM
            // - 1:00 PM".
            if ((startMinutes < 720 && endMinutes < 720) || (startMinutes >= 720 && endMinutes >= 720)) {
                text = simpleDateFormat1.format(new java.util.Date(calendarStart.getTimeInMillis())) + " - " + simpleDateFormat2.format(new java.util.Date(calendarEnd.getTimeInMillis()));
            } else {
                text = simpleDateFormat2.format(new java.util.Date(calendarStart.getTimeInMillis())) + " - " + simpleDateFormat2.format(new java.util.Date(calendarEnd.getTimeInMillis()));
            }
        }
        return text;
    }

    /**
     * Reads the device's 12/24-hour clock setting through this activity's context.
     */
    public boolean is24HourFormat(Locale locale) {
        return android.text.format.DateFormat.is24HourFormat(this);
    }

    /**
     * Called before each class switch, when state is saved and when leaving; the body is empty, so
     * these calls have no effect.
     */
    public void clearPendingEdits() {
        //Nothing to clear
    }

    /**
     * Opens the colour dialog preset to the class colour. On OK the alpha byte is masked off and
     * the six hex digits are stored without "#" in the class entry and under
     * classInfo/<dataKey>/classColorHex, and the swatch and selected tab are repainted; e.g.
     * 0xFF3366CC becomes "3366CC". Cancel changes nothing.
     */
    public void showColorPicker() {
        int color = Color.parseColor("#" + globals.names.get(classIndex).colorHex);
        new AmbilWarnaDialog(ClassInfo.this, color, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialog dialog, int selectedColor) {
                //Indicate which color has been selected
                String hexColor = String.format("#%06X", (0xFFFFFF & selectedColor));
                Log.e("error", hexColor);
                globals.names.get(classIndex).colorHex = hexColor.replaceAll("#", "");
                int color = Color.parseColor("#" + globals.names.get(classIndex).colorHex);
                colorLayout.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                // Writes the same "#"-less string as the in-memory entry, so both use one format.
                database.getReference("users/" + auth.getUid() + "/classInfo/" + globals.names.get(classIndex).dataKey + "/classColorHex").setValue(hexColor.replaceAll("#", ""));
                // Re-highlighting repaints the selected tab, whose background is tinted with the
                // class colour.
                if (screenWidthDp > 650) {
                    highlightSelectedTab();
                }

            }

            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
                //Do nothing, user may cancel process if desired
            }
        }).show();
    }

    /**
     * Shows a single-line text dialog prefilled with the class name. Save writes the typed text,
     * without any check, to the title, to the side tab on wide screens, to the class entry and to
     * classInfo/<dataKey>/className. Both buttons hide the keyboard.
     */
    public void showEditNameDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.class_enter_name));

        // Use a LinearLayout to set the padding
        final LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(padding*2,padding,padding*2,padding);

        // Set up the input
        final EditText input = new EditText(this);
        //Add hint
        input.setHint(getString(R.string.class_name_hint));
        //Set automatically to text
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        //Display current class name
        input.setText(globals.names.get(classIndex).className);
        input.setMaxLines(1);
        input.setSingleLine(true);
        linearLayout.addView(input);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Brings up the soft keyboard as the dialog opens, without waiting for a tap on the field.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        builder.setView(linearLayout);

        // Set up the buttons
        builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String className = input.getText().toString();
                titleText.setText(className);
                // Tabs are on screen only above 650, so only there is the tab text updated at
                // once; onStart rewrites all tab names from globals.names in any case.
                if (screenWidthDp > 650) {
                    //Update name to be displayed on tab too
                    classTabs[classIndex].setText(className);
                }
                //Update name in collection
                globals.names.get(classIndex).className = className;
                //Update database
                database.getReference("users/" + auth.getUid() + "/classInfo/" + globals.names.get(classIndex).dataKey).child("className").setValue(className);
                //Close keyboard
                InputMethodManager imm = (InputMethodManager) ClassInfo.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Close keyboard
                InputMethodManager imm = (InputMethodManager) ClassInfo.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });

        input.requestFocus();

        //Resize for keyboard
        AlertDialog alertDialog = builder.create();
        // SOFT_INPUT_ADJUST_RESIZE shrinks the dialog window while the keyboard is up, so the
        // field and buttons stay visible.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        alertDialog.show();
    }

    /**
     * Opens a date range picker preset to the stored range, or to today and the next day when none
     * is stored. The picker works in UTC midnights while the class stores local midnights, so the
     * selection is shifted by the zone offset on the way in and back on the way out. The chosen
     * range is kept in milliseconds in the class entry and saved in seconds under
     * classInfo/<dataKey>/classStart and classEnd.
     */
    public void showDatePicker() {
        long today = Calendar.getInstance().getTimeInMillis();

        long startDate;
        long endDate;
        //Default to today and the following day
        if (globals.names.get(classIndex).startDate != 0) {
            startDate = globals.names.get(classIndex).startDate;
        } else {
            startDate = today;
        }
        // 86,400,000 ms is one day, so without a usable stored end the range defaults to one day
        // past the start.
        endDate = startDate + 86400000;
        // A stored end is used only when it is after the start; e.g. with a start set and an end
        // of 0, the default of start plus one day remains.
        if (globals.names.get(classIndex).endDate != 0 && globals.names.get(classIndex).endDate > startDate) {
            endDate = globals.names.get(classIndex).endDate;
        }

        //Display calendar dialog and add listener
        // Date range picker dialog
        CalendarConstraints constraints = new CalendarConstraints.Builder()
                .setStart(1672636320000L)
                .setEnd(1798651200000L)
                .build();
        // The constraints fix the earliest and latest months the picker can show. Adding each
        // value's own zone offset turns stored local midnight into the UTC midnight the picker
        // expects; e.g. at UTC+10 local midnight is 14:00 UTC the day before, and adding
        // 36,000,000 ms lands on 00:00 UTC of the same calendar day.
        MaterialDatePicker picker = MaterialDatePicker.Builder.dateRangePicker()
                .setSelection(new Pair<>(startDate + TimeZone.getDefault().getOffset(startDate), endDate + TimeZone.getDefault().getOffset(endDate)))
                .setTitleText(getString(R.string.class_select_date))
                .setCalendarConstraints(constraints)
                .build();
        // The listener is attached after show(); it still runs because it fires only when the user
        // confirms.
        picker.show(getSupportFragmentManager(), "date");
        picker.addOnPositiveButtonClickListener(selection -> {
            //Get offset of system
            TimeZone tz = TimeZone.getDefault();
            // The picker returns each chosen day as midnight UTC in milliseconds. Negating the
            // zone offset and adding it moves that instant to local midnight. For example, at
            // UTC+10 the offset is 36,000,000, so adding -36,000,000 gives 14:00 UTC on the
            // previous day, which is local midnight of the chosen day. The offset is taken for
            // each chosen day, so a day in another daylight-saving period gets its own.
            Format formatter = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
            //Set the chosen start date and end date
            globals.names.get(classIndex).startDate = (Long) ((Pair) selection).first - tz.getOffset((Long) ((Pair) selection).first);
            globals.names.get(classIndex).endDate = (Long) ((Pair) selection).second - tz.getOffset((Long) ((Pair) selection).second);
            DatabaseReference ref = database.getReference("users/" + auth.getUid() + "/classInfo/" + globals.names.get(classIndex).dataKey);
            // The database gets whole seconds (ms / 1000) while memory keeps milliseconds; e.g.
            // 86,400,000 ms is saved as 86,400.
            ref.child("/classStart").setValue(globals.names.get(classIndex).startDate / 1000);
            ref.child("/classEnd").setValue(globals.names.get(classIndex).endDate / 1000);

            Log.e("CP3", "sTime: " + globals.names.get(classIndex).startDate + " " + System.currentTimeMillis());

            //Display at bottom
            if (globals.names.get(classIndex).startDate != 0 && globals.names.get(classIndex).endDate != 0) {
                // Repeats refreshSchedule's date section, so the text and the clear button match
                // without a full redraw.
                dateText.setText(formatter.format(globals.names.get(classIndex).startDate) + " - " + formatter.format(globals.names.get(classIndex).endDate));
                clearDatesButton.setVisibility(View.VISIBLE);
            } else {
                dateText.setText(getString(R.string.class_no_date));
                clearDatesButton.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Asks first, then removes both users/<uid>/data/<dataKey> and users/<uid>/classInfo/<dataKey>
     * and closes the screen.
     */
    public void confirmDeleteClass() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        //Ask before deleting the class
        builder.setTitle(getString(R.string.class_delete_title)).setMessage(getString(R.string.class_delete_message)).setCancelable(true);

        builder.setPositiveButton(getString(R.string.deleteHeading), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //Delete data from database
                database.getReference("users/" + auth.getUid() + "/data/" + globals.names.get(classIndex).dataKey).removeValue();
                //Delete class information
                database.getReference("users/" + auth.getUid() + "/classInfo/" + globals.names.get(classIndex).dataKey).removeValue();

                // Closes this screen, whose class record has just been removed.
                finish();
            }
        });

        builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //Do nothing
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Asks first, then removes only users/<uid>/data/<dataKey>, leaving classInfo/<dataKey> in
     * place, and closes the screen.
     */
    public void confirmDeleteData() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        //Ask before deleting the class data
        builder.setTitle(getString(R.string.class_clear_data)).setMessage(getString(R.string.class_delete_all_attendance)).setCancelable(true);

        builder.setPositiveButton(getString(R.string.deleteHeading), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //Delete class data
                database.getReference("users/" + auth.getUid() + "/data/" + globals.names.get(classIndex).dataKey).removeValue();

                // The Toast is shown through the application context, which stays valid after
                // finish().
                finish();

                //Display message, as a toast since this screen is closing
                Toast.makeText(getApplicationContext(), getString(R.string.class_attendance_deleted), Toast.LENGTH_LONG).show();
            }
        });

        builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //Do nothing
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reads the access flags, Firebase handles, size extras and class index, then builds the whole
     * interface in code: toolbar, optional bottom bar, the class tab column and the scrolling
     * column of name, standard, duration and schedule sections. Only views that change later are
     * kept in fields, and their contents are filled by onStart and refreshSchedule rather than
     * here. Layout choices use screenWidthDp and the two-week setting as they are at this moment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        //Call back constructor
        super.onCreate(savedInstanceState);

        //Load global variables
        hasAccess = globals.isReady();
        hasTrial = globals.isEnabled();

        marketName = GlobalVar.getStore();

        // MODE_PRIVATE limits the preferences file to this app.
        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();

        //Access Firebase resources
        database = FirebaseDatabase.getInstance();
        auth = FirebaseAuth.getInstance();

        // Captured before any layout is built; onStart compares it with the current setting.
        builtTwoWeekSchedule = globals.sharedConfig.twoWeekSchedule;

        TypedValue value = new TypedValue();
        // Resolves the theme's selectableItemBackground; its resourceId becomes the touch-feedback
        // background of the edit, standard, date and delete controls.
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);

        //Load current class
        Bundle bundle = getIntent().getExtras();
        // getExtras() is used without a check, so this activity must be started with extras
        // carrying "scale", "deviceType" and "classId"; a missing "scale" reads as 0, making every
        // size derived from it 0.
        scale = bundle.getFloat("scale");
        deviceType = bundle.getString("deviceType");
        fontSize = 16;
        // After recreation the saved "classID" takes precedence over the intent's "classId", so a
        // class picked on this screen survives rotation and the recreate() in onStart.
        if (savedInstanceState != null) {
            //Restore previous state
            classIndex = savedInstanceState.getInt("classID");
        } else {
            classIndex = bundle.getInt("classId");
        }

        padding = (int) (5 * scale);

        //Get current date/time
        calendar = Calendar.getInstance();

        // Display size in pixels, taken once; the screen is not measured again on later size
        // changes.
        Display display = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        width = screenSize.x;
        height = screenSize.y;

        screenWidthDp = (int) (width / scale);

        // This is a comma-separated list of 18 resolved colour ints, split and parsed back into
        // classColors below.
        String joinedColors = ContextCompat.getColor(this, R.color.sRed1) + "," + ContextCompat.getColor(this, R.color.sRed2)
                + "," + ContextCompat.getColor(this, R.color.sYellow1) + "," + ContextCompat.getColor(this, R.color.sYellow2) + "," +
                ContextCompat.getColor(this, R.color.sBlue1) + "," + ContextCompat.getColor(this, R.color.sBlue2) + "," +
                ContextCompat.getColor(this, R.color.sGreen1) + "," + ContextCompat.getColor(this, R.color.sGreen2) + "," +
                ContextCompat.getColor(this, R.color.sOrange1) + "," + ContextCompat.getColor(this, R.color.mIndigo1) + "," +
                ContextCompat.getColor(this, R.color.mRed1) + "," + ContextCompat.getColor(this, R.color.mYellow1) + "," +
                ContextCompat.getColor(this, R.color.mPink1) + "," + ContextCompat.getColor(this, R.color.mGreen1) + "," +
                ContextCompat.getColor(this, R.color.mOrange1) + "," + ContextCompat.getColor(this, R.color.mPurple1) + "," +
                ContextCompat.getColor(this, R.color.mBlue1) + "," + ContextCompat.getColor(this, R.color.mBrown1);
        // Splitting gives back 18 strings, which the loop below parses into classColors in the
        // same order as the resources above.
        String[] classColorsStr = joinedColors.split(",");
        // The bound of 18 must equal both the number of colours joined above and the size of
        // classColors. Colour ints can be negative, which Integer.parseInt accepts.
        for (int i = 0; i < 18; i++) {
            //Store
            classColors[i] = Integer.parseInt(classColorsStr[i]);
        }

        //Set layout to display
        setContentView(R.layout.drawer_layout);

        // root_layout in drawer_layout receives, in vertical order, the toolbar and then either
        // the tab row with content or the content alone.
        LinearLayout allLayout = findViewById(R.id.root_layout);
        allLayout.setOrientation(LinearLayout.VERTICAL);
        allLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.background));

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottomNav);
        bottomNavigationView.setBackgroundColor(ContextCompat.getColor(this, R.color.navBack));
        bottomNavigationView.setElevation(20);
        bottomNavigationView.inflateMenu(R.menu.bottomnavmenu);
        // Group 0 is the default menu group; making its items non-checkable lets the arrows act as
        // buttons without staying highlighted.
        bottomNavigationView.getMenu().setGroupCheckable(0, false, true);
        bottomNavigationView.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Next and previous stay within 0 to size−1 and show a message at either end;
                // returning false leaves no item selected, while other items return true.
                switch (item.getItemId()) {
                    case R.id.nextClass:
                        if (classIndex < globals.names.size() - 1) {
                            clearPendingEdits();
                            classIndex++;
                            refreshSchedule();
                            if (screenWidthDp > 650) {
                                highlightSelectedTab();
                            }
                        } else {
                            showMessage(getString(R.string.app_name), getString(R.string.class_last));
                        }
                        break;
                    case R.id.prevClass:
                        if (classIndex > 0) {
                            clearPendingEdits();
                            classIndex--;
                            refreshSchedule();
                            if (screenWidthDp > 650) {
                                highlightSelectedTab();
                            }
                        } else {
                            showMessage(getString(R.string.app_name), getString(R.string.class_first));
                        }
                        break;
                    default:
                        return true;
                }
                return false;
            }
        });
        // The bottom bar stays only when the user has access or a trial and the screen is under
        // 600 wide; otherwise it is hidden and the content frame's margins are zeroed so the frame
        // fills the space the bar used.
        if ((hasAccess || hasTrial) && screenWidthDp < 600) {
            //Enable bottom nav
        } else {
            //Hide bottom nav
            bottomNavigationView.setVisibility(View.GONE);

            //Adjust frame layout to reclaim nav bar space
            FrameLayout frameLayout = findViewById(R.id.content_frame);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) frameLayout.getLayoutParams();
            params.setMargins(0,0,0,0);
            frameLayout.setLayoutParams(params);
        }

        //Set up toolbar
        toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.background));
        // The toolbar becomes the support action bar, which supplies the up arrow
        // (android.R.id.home) and the menu from onCreateOptionsMenu, with its title hidden.
        setSupportActionBar(toolbar);
        toolbar.setTitle("");
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        allLayout.addView(toolbar);

        // Pushes the toolbar down by the system bars' top inset so it sits below the status bar.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Log.e("TAP4", barInsets.top + "");
            Log.e("TAP4", insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom + "");
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.topMargin = barInsets.top;
            v.setLayoutParams(mlp);
            return WindowInsetsCompat.CONSUMED;
        });

        // Horizontal row used only on wide screens: the tab column on the left, the content on the
        // right.
        LinearLayout innerLayout = new LinearLayout(this);
        innerLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout leftLayout = new LinearLayout(this);
        leftLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.background));
        leftLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Vertical list of tabs, each followed by a 1-px separator, inside the tab column's scroll
        // view.
        LinearLayout innerInnerLayout = new LinearLayout(this);
        innerInnerLayout.setOrientation(LinearLayout.VERTICAL);
        innerInnerLayout.setPadding(padding * 2, padding * 2, padding * 2, padding);

        scrollView = new ScrollView(this);
        scrollView.setBackgroundResource(R.drawable.list_border);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scrollView.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.listBackground), PorterDuff.Mode.MULTIPLY);
        scrollView.addView(innerInnerLayout);

        leftLayout.addView(scrollView);

        int maxHeight;
        // Tabs are 50 × scale tall on "phone" and "stablet" devices and 60 × scale otherwise;
        // adding 0.5 before the cast rounds to the nearest pixel, e.g. 2.75 × 50 = 137.5 becomes
        // 138.
        if (deviceType.equals("phone") || deviceType.equals("stablet")) {
            maxHeight = (int) ((scale * 50) + 0.5f);
        } else {
            maxHeight = (int) ((scale * 60) + 0.5f);
        }
        // The tab width of 200 × scale is the same amount subtracted from the screen width for the
        // content column and the two-week columns.
        int maxWidth = (int) (200 * scale);

        //Iterate through classes
        for (int i = 0; i < globals.names.size(); i++) {
            // Tabs are created for every class, so onStart and highlightSelectedTab can index any
            // position, but without access or a trial only tab 0 is added to the column.
            classTabs[i] = new TextView(this);
            // The offset of 50 is undone in tabClickListener.
            classTabs[i].setTag(i + 50);
            classTabs[i].setBackgroundResource(R.drawable.list_border);
            classTabs[i].setHeight(maxHeight);
            classTabs[i].setWidth(maxWidth);
            classTabs[i].setMaxLines(2);
            classTabs[i].setTextSize(fontSize);
            classTabs[i].setGravity(Gravity.CENTER);

            classTabs[i].setOnClickListener(tabClickListener);

            LinearLayout fLine = new LinearLayout(this);
            ViewGroup.LayoutParams lp1 = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 1);
            fLine.setLayoutParams(lp1);
            fLine.setBackgroundColor(ContextCompat.getColor(this, R.color.cardSeparator));

            //Will always allow access to the first class
            if (i == 0 || hasAccess || hasTrial) {
                //Add to layout
                innerInnerLayout.addView(classTabs[i]);
                innerInnerLayout.addView(fLine);
            }
        }

        LinearLayout linearLayoutMain = new LinearLayout(this);
        linearLayoutMain.setOrientation(LinearLayout.VERTICAL);
        // On wide screens the content column gets the width left beside the 200 × scale tab
        // column; e.g. 1600 px at scale 2.0 leaves 1200 px.
        if (screenWidthDp > 650) {
            //Reduce size
            linearLayoutMain.setLayoutParams(new LinearLayout.LayoutParams(
                    width - (int) (200 * scale), ViewGroup.LayoutParams.MATCH_PARENT));
        }

        //Center details
        linearLayoutMain.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayoutMain.setPadding(padding * 2, 0, padding * 2, padding * 2);
        linearLayoutMain.setClipToPadding(false);

        //Add linear layout to main layout
        ScrollView scrollView = new ScrollView(this);
        // This local scroll view holds the content column, while the field of the same name keeps
        // the tab column.
        scrollView.addView(linearLayoutMain);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Wide screens place tabs and content side by side; narrower ones show only the content,
        // so the tabs exist but are never attached.
        if (screenWidthDp > 650) {
            innerLayout.addView(leftLayout);
            innerLayout.addView(scrollView);
            innerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            allLayout.addView(innerLayout);
        } else {
            //Add scroll view directly to all layout
            allLayout.addView(scrollView);
        }

        // Fixes the title width at 250 × scale beside the colour swatch and the edit button.
        int maxWidth2 = (int) (250 * scale);

        titleText = new TextView(this);
        titleText.setTextSize(18);
        titleText.setPadding(padding * 3, padding, padding * 3, padding);
        titleText.setWidth(maxWidth2);
        titleText.setTextColor(ContextCompat.getColor(this, R.color.cardText));

        editNameButton = new ImageView(this);
        editNameButton.setImageResource(R.drawable.baseline_edit_24);
        editNameButton.setBackgroundResource(value.resourceId);
        editNameButton.setColorFilter(ContextCompat.getColor(this, R.color.textButtonPrimary), PorterDuff.Mode.MULTIPLY);
        editNameButton.setPadding(padding, padding, padding, padding);
        editNameButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showEditNameDialog();
            }
        });

        LinearLayout topLayout = new LinearLayout(this);
        topLayout.setPadding(padding, padding, padding, padding * 3);
        topLayout.setOrientation(LinearLayout.HORIZONTAL);
        topLayout.setGravity(Gravity.CENTER);

        // The colour swatch; refreshSchedule and the picker tint its color_select background with
        // the class colour.
        colorLayout = new LinearLayout(this);
        colorLayout.setPadding(padding * 3, padding * 3, padding * 3, padding * 3);
        colorLayout.setBackgroundResource(R.drawable.color_select);
        colorLayout.setOnClickListener(colorClickListener);

        topLayout.addView(colorLayout);

        topLayout.addView(titleText);
        topLayout.addView(editNameButton);

        LinearLayout standardsLayout = new LinearLayout(this);
        standardsLayout.setOrientation(LinearLayout.VERTICAL);
        standardsLayout.setGravity(Gravity.CENTER);
        standardsLayout.setBackgroundResource(R.drawable.drop_shadow);

        LinearLayout standardsLayoutInner = new LinearLayout(this);
        standardsLayoutInner.setOrientation(LinearLayout.HORIZONTAL);
        standardsLayoutInner.setGravity(Gravity.CENTER);

        TextView standardsText = new TextView(this);
        standardsText.setText(getString(R.string.standards_standard));
        standardsText.setTextSize(18);
        standardsText.setTextColor(ContextCompat.getColor(this, R.color.cardText));
        standardsText.setWidth((int) (120 * scale));

        // Opens SettingsStandardsView with "standardsInt" set to 0 and the usual size extras.
        ImageView standardsButton = new ImageView(this);
        standardsButton.setImageResource(R.drawable.baseline_edit_24);
        standardsButton.setPadding(padding, padding, padding, padding);
        standardsButton.setBackgroundResource(value.resourceId);
        standardsButton.setColorFilter(ContextCompat.getColor(this, R.color.textButtonSecondary), PorterDuff.Mode.MULTIPLY);
        standardsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Open standards editor
                Intent i = new Intent(ClassInfo.this, SettingsStandardsView.class);
                i.putExtra("scale", scale);
                i.putExtra("standardsInt", 0);
                i.putExtra("deviceType", deviceType);
                startActivity(i);
            }
        });

        standardsLayoutInner.addView(standardsText);
        standardsLayoutInner.addView(standardsButton);

        standardsLayout.addView(standardsLayoutInner);

        // Shows the linked standard's title, set by refreshSchedule, loadStandards and the
        // popover; tapping it opens the selector.
        standardText = new TextView(this);
        standardText.setTextSize(18);
        standardText.setGravity(Gravity.CENTER_HORIZONTAL);
        standardText.setPadding(0, padding, 0, padding);
        standardText.setTextColor(ContextCompat.getColor(this, R.color.textButtonPrimary));
        standardText.setBackgroundResource(value.resourceId);
        standardText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Open standard selector
                selectStandardPopover(v);
            }
        });
        standardsLayout.addView(standardText);

        LinearLayout durationLayout = new LinearLayout(this);
        durationLayout.setOrientation(LinearLayout.HORIZONTAL);
        durationLayout.setGravity(Gravity.CENTER);
        durationLayout.setPadding(padding, padding * 3, padding, padding * 2);

        //Add duration layout
        ImageView durationImage = new ImageView(this);
        durationImage.setImageResource(R.drawable.baseline_date_range_24);
        durationImage.setBackgroundResource(value.resourceId);
        durationImage.setColorFilter(ContextCompat.getColor(this, R.color.textButtonPrimary), PorterDuff.Mode.MULTIPLY);
        durationImage.setPadding(padding, padding, padding, padding);
        // The date icon only explains the duration setting; the range itself is picked by tapping
        // dateText.
        durationImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Display duration information
                showMessage(getString(R.string.class_duration_title), getString(R.string.class_duration_message));
            }
        });

        TextView durationText = new TextView(this);
        durationText.setText(getString(R.string.class_duration) + ":");
        durationText.setWidth((int) (100 * scale));
        durationText.setTextSize(18);

        dateText = new TextView(this);
        dateText.setWidth((int) (200 * scale));
        dateText.setTextSize(18);
        dateText.setTextColor(ContextCompat.getColor(this, R.color.textButtonPrimary));
        dateText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDatePicker();
            }
        });

        clearDatesButton = new ImageView(this);
        clearDatesButton.setImageResource(R.drawable.baseline_delete_24);
        clearDatesButton.setBackgroundResource(value.resourceId);
        clearDatesButton.setColorFilter(ContextCompat.getColor(this, R.color.textButtonPrimary), PorterDuff.Mode.MULTIPLY);
        clearDatesButton.setPadding(padding,padding,padding,padding);
        // Clears the range in memory, where 0 means unset, removes classStart and classEnd from
        // the database, then shows the no-date text and hides this button.
        clearDatesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                globals.names.get(classIndex).startDate = 0;
                globals.names.get(classIndex).endDate = 0;
                //Remove date range
                DatabaseReference ref = database.getReference("users/" + auth.getUid() + "/classInfo/" + globals.names.get(classIndex).dataKey);
                ref.child("/classStart").removeValue();
                ref.child("/classEnd").removeValue();
                dateText.setText(getString(R.string.class_no_date));
                clearDatesButton.setVisibility(View.GONE);
            }
        });

        durationLayout.addView(durationImage);
        durationLayout.addView(durationText);
        durationLayout.addView(dateText);
        durationLayout.addView(clearDatesButton);

        //Add schedule title
        LinearLayout scheduleTitleLayout = new LinearLayout(this);
        scheduleTitleLayout.setOrientation(LinearLayout.HORIZONTAL);
        scheduleTitleLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        scheduleTitleLayout.setPadding(padding, padding * 3, padding, padding);

        TextView scheduleText = new TextView(this);
        scheduleText.setText(getString(R.string.class_schedule));
        scheduleText.setTextSize(18);
        scheduleText.setTextColor(ContextCompat.getColor(this, R.color.cardText));
        scheduleText.setPadding(padding, padding, padding * 3, padding);

        editScheduleButton = new ImageView(this);
        editScheduleButton.setImageResource(R.drawable.baseline_edit_24);
        editScheduleButton.setBackgroundResource(value.resourceId);
        editScheduleButton.setColorFilter(ContextCompat.getColor(this, R.color.textButtonPrimary), PorterDuff.Mode.MULTIPLY);
        editScheduleButton.setPadding(padding, padding, padding, padding);
        // Editing is allowed when globals.count is 0 or more, or the user has access or a trial;
        // otherwise the subscription prompt appears. The card click handlers below repeat the same
        // check and extras.
        editScheduleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Check whether schedule editing is allowed
                if (globals.count >= 0 || hasAccess || hasTrial) {
                    //Open class editor
                    Intent i = new Intent(ClassInfo.this, EditClassSchedule.class);
                    i.putExtra("scale", scale);
                    i.putExtra("deviceType", deviceType);
                    // EditClassSchedule receives the list position as "classID".
                    i.putExtra("classID", classIndex);
                    startActivity(i);
                } else {
                    showSubscriptionPrompt(getString(R.string.freeTrialMessage));
                }
            }
        });

        scheduleTitleLayout.addView(scheduleText);
        scheduleTitleLayout.addView(editScheduleButton);


        //Add schedule layout
        scheduleLayout = new LinearLayout(this);
        scheduleLayout.setOrientation(LinearLayout.VERTICAL);
        scheduleLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        scheduleLayout.setPadding(padding * 2, padding * 2, 0, padding);
        scheduleLayout.setBackgroundResource(R.drawable.border);
        scheduleLayout.setClipToOutline(true);
        scheduleLayout.setElevation(10);
        // Cards are 250 × scale wide, and MATCH_PARENT makes them fill their row's height.
        scheduleLayout.setLayoutParams(new LinearLayout.LayoutParams((int) (250 * scale), ViewGroup.LayoutParams.MATCH_PARENT));
        scheduleLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Check whether schedule editing is allowed
                if (globals.count >= 0 || hasAccess || hasTrial) {
                    //Open class editor
                    Intent i = new Intent(ClassInfo.this, EditClassSchedule.class);
                    i.putExtra("scale", scale);
                    i.putExtra("deviceType", deviceType);
                    i.putExtra("classID", classIndex);
                    startActivity(i);
                } else {
                    showSubscriptionPrompt(getString(R.string.freeTrialMessage));
                }
            }
        });

        // The second-week card is built the same way; whether it is attached at all depends on the
        // two-week setting below.
        scheduleLayout2 = new LinearLayout(this);
        scheduleLayout2.setOrientation(LinearLayout.VERTICAL);
        scheduleLayout2.setPadding(padding * 2, padding * 2, 0, padding);
        scheduleLayout2.setLayoutParams(new LinearLayout.LayoutParams((int) (250 * scale), ViewGroup.LayoutParams.MATCH_PARENT));
        scheduleLayout2.setBackgroundResource(R.drawable.border);
        scheduleLayout2.setClipToOutline(true);
        scheduleLayout2.setElevation(10);
        scheduleLayout2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Check whether schedule editing is allowed
                if (globals.count >= 0 || hasAccess || hasTrial) {
                    //Open class editor
                    Intent i = new Intent(ClassInfo.this, EditClassSchedule.class);
                    i.putExtra("scale", scale);
                    i.putExtra("deviceType", deviceType);
                    i.putExtra("classID", classIndex);
                    startActivity(i);
                } else {
                    showSubscriptionPrompt(getString(R.string.freeTrialMessage));
                }
            }
        });

        //Add to linear layout
        linearLayoutMain.addView(topLayout);
        linearLayoutMain.addView(standardsLayout);
        linearLayoutMain.addView(durationLayout);
        linearLayoutMain.addView(scheduleTitleLayout);

        // Above 850 with two weeks on, the cards sit side by side, each in a column half the width
        // left after the tab column; e.g. 2000 px at scale 2.0 gives (2000 − 400) / 2 = 800 px per
        // column.
        if (screenWidthDp > 850 && globals.sharedConfig.twoWeekSchedule) {
            //Display in rows
            int widthSchedule = (width - (int) (200 * scale)) / 2;
            LinearLayout scheduleRow1 = new LinearLayout(this);
            scheduleRow1.setOrientation(LinearLayout.VERTICAL);
            scheduleRow1.setGravity(Gravity.CENTER_HORIZONTAL);
            scheduleRow1.setPadding(padding, padding, padding, padding);
            scheduleRow1.setClipToPadding(false);
            scheduleRow1.setLayoutParams(new LinearLayout.LayoutParams(widthSchedule, ViewGroup.LayoutParams.MATCH_PARENT));
            scheduleRow1.addView(scheduleLayout);

            LinearLayout scheduleRow2 = new LinearLayout(this);
            scheduleRow2.setOrientation(LinearLayout.VERTICAL);
            scheduleRow2.setGravity(Gravity.CENTER_HORIZONTAL);
            scheduleRow2.setPadding(padding, padding, padding, padding);
            scheduleRow2.setClipToPadding(false);
            scheduleRow2.setLayoutParams(new LinearLayout.LayoutParams(widthSchedule, ViewGroup.LayoutParams.MATCH_PARENT));
            scheduleRow2.addView(scheduleLayout2);

            LinearLayout scheduleRow = new LinearLayout(this);
            scheduleRow.setOrientation(LinearLayout.HORIZONTAL);
            scheduleRow.setPadding(padding, padding, padding, padding);
            scheduleRow.addView(scheduleRow1);
            scheduleRow.addView(scheduleRow2);

            linearLayoutMain.addView(scheduleRow);
        } else {
            // Narrower screens stack the weeks vertically, and the second week is added only when
            // twoWeekSchedule is on.
            linearLayoutMain.addView(scheduleLayout);
            if (globals.sharedConfig.twoWeekSchedule) {
                // A blank two-line TextView that separates the stacked cards.
                TextView spacerText = new TextView(this);
                spacerText.setText(" \n ");
                linearLayoutMain.addView(spacerText);
                linearLayoutMain.addView(scheduleLayout2);
            }
        }
    }

    /**
     * Saves classIndex so that onCreate can restore the same class after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.e("CCPlanner", "saveState");
        clearPendingEdits();

        outState.putInt("classID", classIndex);
    }

    /**
     * Brings the screen up to date on each start, including returns from the editors. It recreates
     * the activity if the two-week setting changed, rewrites the tab names from globals.names,
     * starts the standards read and redraws the class with refreshSchedule. On wide screens it
     * also highlights the selected tab and scrolls to it.
     */
    @Override
    public void onStart() {
        super.onStart();

        //Check whether two-week mode changed
        if (builtTwoWeekSchedule != globals.sharedConfig.twoWeekSchedule) {
            // The layout built in onCreate depends on twoWeekSchedule, through the second schedule and
            // the column split. A change made elsewhere therefore rebuilds the whole screen.
            recreate();
        }

        //Set the class names
        for (int i = 0; i < globals.names.size(); i++) {
            //Display on tabs too
            classTabs[i].setText(globals.names.get(i).className);
        }

        loadStandards();

        //Refresh all fields
        refreshSchedule();

        if (screenWidthDp > 650) {
            highlightSelectedTab();

            //Move selected class into view
            final Handler handler = new Handler();
            // The 250 ms delay lets the tab column lay out first, since getY() stays 0 until
            // layout has run.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // pos ends equal to classIndex when that is a valid position and stays 0
                    // otherwise.
                    int pos = 0;
                    for (int i = 0; i < globals.names.size(); i++) {
                        if (i == classIndex) {
                            pos = i;
                        }
                    }
                    // Scrolls the tab column so the selected tab's top sits at the top of the view
                    // where the content allows.
                    scrollView.smoothScrollTo(0, (int) classTabs[pos].getY());
                }
            }, 250);
        }
    }

    /**
     * Filled in onCreate with the 18 colours in resource order.
     */
    public int[] classColors = new int[18];

    /**
     * Resets every tab to the secondary text colour, normal weight and no tint, then gives the
     * selected one white bold text on the class colour. It must run after onCreate has built the
     * tabs, with one tab per entry in globals.names.
     */
    public void highlightSelectedTab() {
        int pos = 0;
        for (int i = 0; i < globals.names.size(); i++) {
            if (i == classIndex) {
                pos = i;
            }
        }

        //Highlight selected tab
        for (int i = 0; i < globals.names.size(); i++) {
            classTabs[i].setTextColor(ContextCompat.getColor(this, R.color.cardTextSecondary));
            classTabs[i].getBackground().setColorFilter(0, PorterDuff.Mode.MULTIPLY);
            classTabs[i].setTypeface(null, Typeface.NORMAL);
        }
        classTabs[pos].setTextColor(Color.WHITE);
        classTabs[pos].getBackground().setColorFilter(Color.parseColor("#" + globals.names.get(classIndex).colorHex), PorterDuff.Mode.MULTIPLY);
        classTabs[pos].setTypeface(null, Typeface.BOLD);
    }

    @Override
    //Configure icons on action bar from menu XML
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu resource
        MenuInflater menuInflater = getMenuInflater();
        // classinfomenu supplies the settings, calendar and delete items handled below.
        menuInflater.inflate(R.menu.classinfomenu, menu);
        return true;
    }

    @Override
    //Function to handle clicks on action bar items
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        //Get ids of items pressed
        int id = item.getItemId();
        Intent i;
        switch (id) {
            // home is the toolbar's up arrow; it closes the screen just like back.
            case android.R.id.home:
                clearPendingEdits();
                finish();
                break;
            case R.id.settings:
                //Open settings view
                i = new Intent(ClassInfo.this, SettingsGeneral.class);
                i.putExtra("scale", scale);
                i.putExtra("deviceType", deviceType);
                startActivity(i);
                break;
            case R.id.deleteData:
                confirmDeleteData();
                break;
            case R.id.deleteClass:
                confirmDeleteClass();
                break;
            case R.id.calendar:
                i = new Intent(ClassInfo.this, ViewClassSchedule.class);
                i.putExtra("scale", scale);
                i.putExtra("deviceType", deviceType);
                startActivity(i);
                break;
        }
        // Every case falls through to the superclass call, because handled cases break instead of
        // returning true.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tints the settings, delete and calendar icons with cardTextSecondary each time the menu is
     * prepared.
     */
    @Override
    //Tint the menu icons
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.settings).getIcon().setColorFilter(ContextCompat.getColor(this, R.color.cardTextSecondary), PorterDuff.Mode.MULTIPLY);
        menu.findItem(R.id.delete).getIcon().setColorFilter(ContextCompat.getColor(this, R.color.cardTextSecondary), PorterDuff.Mode.MULTIPLY);
        menu.findItem(R.id.calendar).getIcon().setColorFilter(ContextCompat.getColor(this, R.color.cardTextSecondary), PorterDuff.Mode.MULTIPLY);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        clearPendingEdits();
        finish();
    }

    /**
     * Item id 0 stands for no standard, and each enabled slot i gets id i + 1, so id 3 selects
     * slot 2 and id 0 stores −1. The choice updates the class entry, standardText and
     * classInfo/<dataKey>/standardInt.
     */
    public void selectStandardPopover(View v) {
        PopupMenu popup = new PopupMenu(ClassInfo.this, v);

        //Add option for no standard
        popup.getMenu().add(Menu.NONE, 0, Menu.NONE, getString(R.string.class_standard_none));
        //Add names from standards
        for (int i = 0; i < 7; i++) {
            // Disabled slots are left out, so the ids can skip numbers; e.g. with only slots 0 and
            // 4 enabled the ids are 0, 1 and 5.
            if (standardEnabled[i]) {
                //Will display standard
                popup.getMenu().add(Menu.NONE, i+1, Menu.NONE, standardTitles[i]);
            }
        }

        //Attach click listener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId()==0) {
                    //None selected
                    globals.names.get(classIndex).standardIndex = -1;
                    standardText.setText(getString(R.string.class_standard_none));
                } else {
                    //Standard will be selected
                    globals.names.get(classIndex).standardIndex = item.getItemId()-1;
                    // standardIndex is now 0–6, and that slot was enabled when the menu was built,
                    // so its title is set.
                    standardText.setText(standardTitles[globals.names.get(classIndex).standardIndex]);

                }
                //Save in database
                database.getReference("users/" + auth.getUid() + "/classInfo/" + globals.names.get(classIndex).dataKey+ "/standardInt").setValue(globals.names.get(classIndex).standardIndex);
                return true;
            }
        });

        popup.show();
    }
}
