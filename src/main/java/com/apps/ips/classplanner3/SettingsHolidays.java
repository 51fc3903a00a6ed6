/*
 * Activity that lists, adds and deletes the user's holidays, which are the entries of the shared
 * globals.labels list whose day offset is above 1461. Each edit changes two things: a value set or
 * removed under users/{uid}/holidays/{offset} in Firebase Realtime Database, and the matching
 * entry in globals.labels. After an edit the code runs sortHolidays, then computeGroups, which
 * copies the holidays into the parallel holidayNames and holidayDates arrays and splits them into
 * runs in groupSizes. renderHolidayList then builds one card per run from those arrays. The
 * floating button opens a two-item menu that leads to a single-date dialog or a date-range dialog,
 * and each dialog fills startDate and endDate through a Material date picker before its Done
 * button saves.
 */
package com.apps.ips.classplanner3;

import app.schedule.LabelCount;

import android.app.Service;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.icu.util.TimeZone;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * All state sits in public fields shared by the lifecycle methods, click listeners, dialog buttons
 * and picker callbacks, and all of these run on the main thread.
 */
public class SettingsHolidays extends AppCompatActivity {

    public FirebaseDatabase database;
    public FirebaseAuth auth;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public int prefsMode = MODE_PRIVATE;

    /**
     * Pixels per dp, read from the launching Intent; every size below is a dp value times this, so
     * padding of 5 dp at scale 2.0 becomes 10 px.
     */
    public float scale;
    public Calendar today;

    /**
     * Singleton whose labels list is the in-memory copy of the user's labels; this screen edits it
     * directly alongside each database write.
     */
    public GlobalVar globals = GlobalVar.getInstance();

    public Toolbar toolbar;
    public ScrollView scrollView;
    public LinearLayout holidayList;
    public LinearLayout rangeContainer;

    public TextView rangeLabel;
    public TextView singleLabel;

    public FloatingActionButton addFab;
    public FloatingActionButton rangeFab;
    public TextView rangeFabLabel;
    public TextView addLabel;
    public LinearLayout fabOverlay;
    public LinearLayout rangeRow;
    public LinearLayout addContainer;
    /**
     * True while the FAB menu is open; the first FAB tap sets it, and resetOverlay clears it when
     * the menu closes by any path.
     */
    public boolean expanded = false;

    /**
     * Resolved theme attribute for the ripple background; its resourceId is set as the background
     * of each card's date text and edit icon.
     */
    public TypedValue rippleValue;

    /**
     * Loaded once in onCreate and reused by showMenu and hideMenu on every open and close.
     */
    public Animation showLabelAnim;
    public Animation hideLabelAnim;
    public Animation showRowAnim;
    public Animation hideRowAnim;

    /**
     * Parallel arrays rebuilt by computeGroups: index i holds the i-th holiday in list order, with
     * names copied forward along grouped runs. They are sized for 400 entries and are written
     * without a bound check.
     */
    public String[] holidayNames = new String[400];
    public int[] holidayDates = new int[400];
    public int holidayCount;
    public int groupCount = 0;
    /**
     * groupSizes[g] is how many consecutive entries of holidayDates make up card g; the first
     * groupCount values add up to holidayCount, which is how renderHolidayList and dateMorePopup
     * find the first entry of a group.
     */
    public int[] groupSizes = new int[400];
    /**
     * Number of labels at or below offset 1461, the ones this screen neither shows nor edits.
     */
    public int nonHolidayCount = 0;
    public int padding;

    /**
     * Day offsets chosen in the pickers, with -1 meaning nothing picked; each dialog resets them
     * when it opens and its Done handler saves nothing while they are -1. The single-date flow
     * uses only startDate.
     */
    public int startDate = -1;
    public int endDate = -1;

    public int screenWidth;
    public int screenHeight;
    public int dpWidth;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        database = FirebaseDatabase.getInstance();
        auth = FirebaseAuth.getInstance();

        rippleValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, rippleValue, true);

        showLabelAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.show_label);
        hideLabelAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hide_label);
        showRowAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.show_row);
        hideRowAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hide_row);

        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();

        // getExtras() returns null when the Intent carries no extras, so the activity has to be
        // started with a "scale" float extra or this line throws.
        scale = getIntent().getExtras().getFloat("scale");
        today = Calendar.getInstance();

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // Width in dp picks the padding set below; for example 1440 px at scale 2.0 gives 720,
        // which is not above 720 and so gets the smaller padding.
        dpWidth = (int) (screenWidth / scale);

        padding = (int) (5 * scale);


        LinearLayout backGround = new LinearLayout(this);
        backGround.setOrientation(LinearLayout.VERTICAL);
        backGround.setBackgroundColor(getColor(R.color.bgcolor));
        backGround.setGravity(Gravity.CENTER_HORIZONTAL);

        scrollView = new ScrollView(this);

        // Toolbar

        toolbar = new Toolbar(this);
        toolbar.setTitleTextColor(getColor(R.color.fontcolor1));
        toolbar.setBackgroundColor(getColor(R.color.bgcolor));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        backGround.addView(toolbar);

        // Pushes the toolbar below the status bar by setting its top margin to the system-bar
        // inset; returning CONSUMED stops the insets from reaching other views.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Log.e("TAP4", "" + systemBars.top);
            Insets navBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            Log.e("TAP4", "" + navBars.bottom);
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.topMargin = systemBars.top;
            v.setLayoutParams(mlp);
            return WindowInsetsCompat.CONSUMED;
        });

        // Holidays List

        holidayList = new LinearLayout(this);
        holidayList.setOrientation(LinearLayout.VERTICAL);
        holidayList.setGravity(Gravity.CENTER_HORIZONTAL);

        scrollView.addView(holidayList);
        backGround.addView(scrollView);

        // FAB One

        addContainer = new LinearLayout(this);
        addContainer.setOrientation(LinearLayout.HORIZONTAL);
        addContainer.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        addContainer.setClipChildren(false);
        addContainer.setClipToPadding(false);

        // Screens wider than 720 dp get larger right and bottom padding so the button sits further
        // in from the corner.
        if (dpWidth > 720) {
            addContainer.setPadding(padding, padding, padding * 5, padding * 6);
        } else {
            addContainer.setPadding(padding, padding, padding * 3, padding * 3);
        }

        addFab = new FloatingActionButton(this);
        Drawable addFabIcon = getDrawable(R.drawable.add);
        addFabIcon.setColorFilter(getColor(R.color.additemicon), PorterDuff.Mode.MULTIPLY);
        addFab.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.additem)));
        addFab.setImageDrawable(addFabIcon);
        // The first tap opens the menu and tints the overlay; a tap while open closes the menu and
        // goes straight to the single-date dialog.
        addFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (expanded == false) {
                    expanded = true;
                    fabOverlay.setClickable(true);
                    fabOverlay.setBackgroundColor(getColor(R.color.additemclear));
                    showMenu();
                } else {
                    resetOverlay();
                    showSingleDateDialog();
                }
            }
        });

        addLabel = new TextView(this);
        addLabel.setText(getString(R.string.addsingle));
        addLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        addLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        addLabel.setTextColor(getColor(R.color.fontcolor1));
        addLabel.setPadding(padding, padding, padding, padding);
        addLabel.setClickable(false);
        addLabel.setElevation(3);
        // Same two-step behaviour as addFab, so tapping the label works like tapping the button.
        addLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (expanded == false) {
                    expanded = true;
                    fabOverlay.setClickable(true);
                    fabOverlay.setBackgroundColor(getColor(R.color.additemclear));
                    showMenu();
                } else {
                    resetOverlay();
                    showSingleDateDialog();
                }
            }
        });

        // Empty TextView used only as a fixed 5-padding spacer between the label and the button.
        TextView labelAdjust = new TextView(this);
        labelAdjust.setText("");
        labelAdjust.setPadding(0, 0, padding * 5, 0);

        addContainer.addView(addLabel);
        addContainer.addView(labelAdjust);
        addContainer.addView(addFab);

        // Hold in a centering row

        LinearLayout rowContainerOne = new LinearLayout(this);
        rowContainerOne.setOrientation(LinearLayout.HORIZONTAL);
        rowContainerOne.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        rowContainerOne.addView(addContainer);

        // FAB Two

        rangeRow = new LinearLayout(this);
        rangeRow.setOrientation(LinearLayout.HORIZONTAL);
        rangeRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        if (dpWidth > 720) {
            rangeRow.setPadding(padding, padding, padding * 6, padding * 4);
        } else {
            rangeRow.setPadding(padding, 0, padding * 4, padding * 4);
        }
        rangeRow.setClipToPadding(false);
        rangeRow.setClipChildren(false);
        // The whole row is the tap target for the range dialog; resetOverlay closes the menu
        // before the dialog opens.
        rangeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                resetOverlay();

                showRangeDialog();
            }
        });

        rangeContainer = new LinearLayout(this);
        rangeContainer.setOrientation(LinearLayout.HORIZONTAL);
        rangeContainer.setGravity(Gravity.BOTTOM | Gravity.END);
        rangeContainer.addView(rangeRow);

        rangeFab = new FloatingActionButton(this);
        Drawable rangeFabIcon = getDrawable(R.drawable.event);
        rangeFab.setImageDrawable(rangeFabIcon);
        rangeFabIcon.setColorFilter(getColor(R.color.fontcolor2), PorterDuff.Mode.MULTIPLY);
        rangeFab.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.additem)));
        rangeFab.setSize(FloatingActionButton.SIZE_MINI);
        // Made non-clickable so taps on the mini button are handled by rangeRow's listener.
        rangeFab.setClickable(false);

        rangeFabLabel = new TextView(this);

        rangeFabLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        rangeFabLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        rangeFabLabel.setText(getString(R.string.addmultiplecaps));
        // Capped at two thirds of the screen width so a long label wraps instead of pushing the
        // button off screen.
        rangeFabLabel.setMaxWidth((screenWidth * 2) / 3);
        rangeFabLabel.setTextColor(getColor(R.color.fontcolor1));
        rangeFabLabel.setPadding(padding, padding, padding, padding);
        rangeFabLabel.setElevation(3);

        TextView labelAdjust2 = new TextView(this);
        labelAdjust2.setText("");
        labelAdjust2.setPadding(0, 0, padding * 6, 0);

        rangeRow.addView(rangeFabLabel);
        rangeRow.addView(labelAdjust2);
        rangeRow.addView(rangeFab);

        // FrameLayout gives this overlay match-parent size, and it is added after backGround, so
        // it sits over the whole list; while open it is clickable and tinted, so a tap outside the
        // menu closes it.
        fabOverlay = new LinearLayout(this);
        fabOverlay.setOrientation(LinearLayout.VERTICAL);
        fabOverlay.setGravity(Gravity.BOTTOM | Gravity.END);
        fabOverlay.setClipToPadding(false);
        fabOverlay.setClipChildren(false);
        fabOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (expanded) {
                    expanded = false;

                    resetOverlay();
                }
            }
        });

        // Must come after setOnClickListener, because setting a click listener makes a view
        // clickable; while closed, the overlay has to let touches through to the list underneath.
        fabOverlay.setClickable(false);

        fabOverlay.addView(rangeContainer);
        fabOverlay.addView(rowContainerOne);

        // Both start hidden; showMenu's animations bring them into view.
        rangeRow.setVisibility(View.INVISIBLE);
        addLabel.setVisibility(View.INVISIBLE);

        FrameLayout mainFrame = new FrameLayout(this);
        mainFrame.addView(backGround);
        mainFrame.addView(fabOverlay);

        // computeGroups has to run before renderHolidayList, which reads the arrays it fills. No
        // sort runs first, so runs are found in whatever order globals.labels has when the screen
        // opens.
        computeGroups();
        renderHolidayList();

        setContentView(mainFrame);
    }

    // Compute Holiday Groups

    public void computeGroups() {

        // First pass copies every label whose offset is above 1461 into the parallel arrays in
        // list order; the others only count toward nonHolidayCount.
        holidayCount = 0;
        for (int iCntr1 = 0; iCntr1 < globals.labels.size(); iCntr1++) {
            if (globals.labels.get(iCntr1).date > 1461) {
                holidayNames[holidayCount] = globals.labels.get(iCntr1).label;
                holidayDates[holidayCount] = globals.labels.get(iCntr1).date;

                holidayCount++;
            }
        }

        nonHolidayCount = globals.labels.size() - holidayCount;

        groupCount = 0;

        // Second pass walks adjacent pairs and closes a group whenever the chain breaks. Example:
        // offsets 1500, 1501, 1502, 1510 named A, blank, A, B give groupSizes [3, 1], because the
        // first three are consecutive with a blank or matching name and 1510 stands alone.
        if (holidayCount > 1) {

            int run = 0;
            boolean grouping = false;
            for (int iCntr2 = 0; iCntr2 < holidayCount - 1; iCntr2++) {

                // Two entries join when the next one is exactly one day later and its name is
                // blank or the same as the current one.
                if ((holidayDates[iCntr2 + 1] - holidayDates[iCntr2] == 1) &&
                        (holidayNames[iCntr2 + 1].equals("") ||
                                holidayNames[iCntr2 + 1].equals(holidayNames[iCntr2]))) {

                    run++;
                    grouping = true;

                    // A blank name takes the run's name, so later comparisons and the card show
                    // it; only the array copy changes, not globals.labels.
                    holidayNames[iCntr2 + 1] = holidayNames[iCntr2];

                    // A run that lasts to the last pair is closed here. run counts links, not
                    // entries, so one is added: two links mean three days.
                    if (iCntr2 == holidayCount - 2) {
                        groupSizes[groupCount] = run + 1;
                        groupCount++;
                    }
                } else {

                    // A broken chain closes an open run the same way, by turning its link count
                    // into an entry count; an entry that was never in a run becomes a group of 1.
                    if (grouping == true) {
                        run++;
                        groupSizes[groupCount] = run;
                        groupCount++;

                        run = 0;
                        grouping = false;
                    } else {
                        groupSizes[groupCount] = 1;
                        groupCount++;
                    }
                    // When the last pair breaks, the final entry has no later partner, so it is
                    // written as its own group of 1.
                    if (iCntr2 == holidayCount - 2) {
                        groupSizes[groupCount] = 1;
                        groupCount++;
                    }
                }
            }

        } else if (holidayCount <= 1) {

            // With 0 holidays there are no groups and nothing is drawn; with 1 there is a single
            // group of size 1.
            groupCount = holidayCount;
            groupSizes[0] = holidayCount;
        }
    }

    // Default Holidays

    public void addDefaultHolidays() {

        // After the split, element 0 and the last element are the padding spaces, and name/offset
        // pairs sit between them: the name at 2i+1 and the offset at 2i+2. The 24 elements give
        // (24-2)/2 = 11 pairs. Names must not contain commas, since commas separate the fields.
        String[] holidays = (" ,Martin Luther King Jr. Day," + 1481 + ",Presidents' Day," + 1509 + ",Memorial Day,"
                + 1607 + ",Juneteenth," +
                1631 + ",Independence Day," + 1646 + ",Labor Day," + 1705 + ",Columbus Day / Indigenous People's Day," +
                1747 + ",Veterans Day," + 1776 + ",Thanksgiving," + 1792 + ",Thanksgiving," + 1793 + ",Christmas Day," +
                1820 + ", ").split(",");

        List<LabelCount> tempList;

        int tempCntr = 0;
        int tempInt;

        for (int iCntr3 = 0; iCntr3 < ((holidays.length - 2) / 2); iCntr3++) {

            // tempCntr advances with iCntr3, so pair i is read on iteration i.
            tempInt = Integer.parseInt(holidays[(tempCntr * 2) + 2]);
            // The lambda needs an effectively final copy of the offset.
            int finalTempInt = tempInt;
            tempList = globals.labels.stream()
                    .filter(l -> l.date == finalTempInt)
                    .collect(Collectors.toList());

            // Only offsets with no label yet are written, so repeating the action neither
            // duplicates entries nor overwrites a name already stored.
            if (tempList.isEmpty()) {
                database.getReference("users/" + auth.getUid() + "/holidays/" + tempInt)
                        .setValue(holidays[(tempCntr * 2) + 1]);
                globals.labels.add(new LabelCount(holidays[(tempCntr * 2) + 1],
                        tempInt));
            }

            tempCntr++;
        }

        // The new labels were appended at the end, so sorting comes before grouping; the two
        // consecutive offsets 1792 and 1793 share a name and so appear as one two-day card.
        sortHolidays();
        computeGroups();
        renderHolidayList();
    }

    // Sort Holidays

    public void sortHolidays() {
        // Ascending date order is what computeGroups needs in order to see consecutive days next
        // to each other.
        globals.labels.sort(new Comparator<LabelCount>() {
            @Override
            public int compare(LabelCount l1, LabelCount l2) {
                return Integer.compare(l1.date, l2.date);
            }
        });
    }

    // FAB Menu

    public void showMenu() {
        // Marks the button as selected, then makes the single-date label and the range row
        // clickable as their entry animations start.
        addFab.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.additemselected)));
        Drawable addFabIcon = getDrawable(R.drawable.add);
        addFabIcon.setColorFilter(getColor(R.color.accenth), PorterDuff.Mode.MULTIPLY);
        addFab.setImageDrawable(addFabIcon);

        addLabel.setClickable(true);
        addLabel.startAnimation(showLabelAnim);

        rangeRow.setClickable(true);
        rangeRow.startAnimation(showRowAnim);

    }

    /**
     * Reverses showMenu: both items stop taking taps and the button goes back to its normal
     * colours.
     */
    public void hideMenu() {
        addLabel.startAnimation(hideLabelAnim);
        addLabel.setClickable(false);

        Drawable addFabIcon = getDrawable(R.drawable.add);
        addFab.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.additem)));
        addFabIcon.setColorFilter(getColor(R.color.additemicon), PorterDuff.Mode.MULTIPLY);
        addFab.setImageDrawable(addFabIcon);
        rangeRow.startAnimation(hideRowAnim);
        rangeRow.setClickable(false);
    }

    /**
     * Common path for closing the menu: clears the flag, lets touches pass through the overlay
     * again and removes its tint.
     */
    public void resetOverlay() {
        expanded = false;

        fabOverlay.setClickable(false);
        fabOverlay.setBackgroundColor(Color.TRANSPARENT);

        hideMenu();
    }

    // Add Holiday Range

    public void addHolidayRange(String input, int start, int end) {
        // Adds every day from start to end inclusive, with one database write and one local label
        // per day, replacing any label those days had. Being consecutive with one name, these days
        // then form a single group.
        globals.labels.removeIf(l -> l.date >= start && l.date <= end);
        // Example: start 1500 and end 1502 first drop any labels at 1500 to 1502, then write and
        // add 1500, 1501 and 1502.
        int iCntr4 = start;

        // Comparing against end + 1 makes the end day inclusive.
        while (iCntr4 < end + 1) {
            database.getReference("users/" + auth.getUid() + "/holidays/" + iCntr4).setValue(input);
            globals.labels.add(new LabelCount(input, iCntr4));
            iCntr4++;
        }

        // The new days were appended, so the list is sorted again before grouping.
        sortHolidays();
        computeGroups();
        renderHolidayList();
    }

    // Render Holiday List

    public void renderHolidayList() {

        // Each call rebuilds every card from the current arrays, so earlier views are dropped
        // first.
        holidayList.removeAllViews();

        // Sized by label count but indexed by group number; groupCount is never more than the
        // label count, so the indexes fit.
        LinearLayout[] cardContainer = new LinearLayout[globals.labels.size()];
        LinearLayout[] cardGroup = new LinearLayout[globals.labels.size()];
        TextView[] holidayDate = new TextView[globals.labels.size()];
        TextView[] holidayName = new TextView[globals.labels.size()];
        ImageView[] holidayEdit = new ImageView[globals.labels.size()];

        DateFormat dateFormat = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());

        int entryCntr = 0;

        int dateWidth = (int) (280 * scale);
        int nameWidth = (int) (280 * scale);


        // One card per group, not per label: a run of days shows as a single card with a date
        // range.
        for (int iCntr5 = 0; iCntr5 < groupCount; iCntr5++) {

            cardGroup[iCntr5] = new LinearLayout(this);
            cardGroup[iCntr5].setOrientation(LinearLayout.HORIZONTAL);
            cardGroup[iCntr5].setPadding(padding, padding, padding, padding);
            cardGroup[iCntr5].setGravity(Gravity.CENTER);
            cardGroup[iCntr5].setClipToPadding(false);
            cardGroup[iCntr5].setBackgroundColor(getColor(R.color.bgcolor));

            cardContainer[iCntr5] = new LinearLayout(this);
            cardContainer[iCntr5].setOrientation(LinearLayout.VERTICAL);
            cardContainer[iCntr5].setGravity(Gravity.CENTER);
            cardContainer[iCntr5].setBackgroundResource(R.drawable.cardbox);

            cardContainer[iCntr5].getBackground().setColorFilter(getColor(R.color.bgcolorcardbox2), PorterDuff.Mode.MULTIPLY);

            // Elevation is added only in light mode.
            if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
                cardContainer[iCntr5].setElevation(10);
            }

            // Stored dates are day offsets from 31 Dec 2020
            Calendar firstDay = Calendar.getInstance();
            firstDay.set(2020, Calendar.DECEMBER, 31);
            // A separate calendar for the last day of a run, since firstDay is moved by its own
            // offset.
            Calendar lastDay = Calendar.getInstance();
            lastDay.set(2020, Calendar.DECEMBER, 31);

            holidayDate[iCntr5] = new TextView(this);
            holidayDate[iCntr5].setTextSize(15f);
            holidayDate[iCntr5].setPadding(padding, padding, padding, 0);
            holidayDate[iCntr5].setBackgroundResource(rippleValue.resourceId);
            holidayDate[iCntr5].setWidth(dateWidth);

            // A group of one shows a single date; the -1 check shows the set-date prompt in the
            // accent colour.
            if (groupSizes[iCntr5] == 1) {
                if (holidayDates[entryCntr] == -1) {
                    holidayDate[iCntr5].setText(getString(R.string.setdate));
                    holidayDate[iCntr5].setTextColor(getColor(R.color.accent));
                } else {
                    // The offset is added as whole days onto the base day set above.
                    firstDay.add(Calendar.DATE, holidayDates[entryCntr]);
                    String sDate1 = dateFormat.format(firstDay.getTime());
                    holidayDate[iCntr5].setText(sDate1);
                    holidayDate[iCntr5].setTextColor(getColor(R.color.fontcolor3));
                }
            } else {
                firstDay.add(Calendar.DATE, holidayDates[entryCntr]);
                String sDate1 = dateFormat.format(firstDay.getTime());

                // Index of the run's last day; for example entryCntr 4 with a group size of 2
                // gives 5.
                int lastEntry = entryCntr + groupSizes[iCntr5] - 1;

                lastDay.add(Calendar.DATE, holidayDates[lastEntry]);
                String sDate2 = dateFormat.format(lastDay.getTime());
                holidayDate[iCntr5].setText(sDate1 + " - " + sDate2);
                holidayDate[iCntr5].setTextColor(getColor(R.color.fontcolor3));
            }

            holidayName[iCntr5] = new TextView(this);
            holidayName[iCntr5].setTextColor(getColor(R.color.fontcolor3));
            holidayName[iCntr5].setTextSize(17f);
            holidayName[iCntr5].setPadding(padding * 3, 0, padding, padding);
            holidayName[iCntr5].setWidth(nameWidth);
            // Commas are stored escaped as "*!"
            holidayName[iCntr5].setText(holidayNames[entryCntr].replace("*!", ","));

            holidayEdit[iCntr5] = new ImageView(this);
            holidayEdit[iCntr5].setImageResource(R.drawable.more);
            holidayEdit[iCntr5].setPadding(padding, padding, padding, padding);
            holidayEdit[iCntr5].setBackgroundResource(rippleValue.resourceId);
            // The tag carries the group index so dateMorePopup knows which card was tapped.
            holidayEdit[iCntr5].setTag(iCntr5);
            holidayEdit[iCntr5].setColorFilter(getColor(R.color.fontcolor2), PorterDuff.Mode.MULTIPLY);
            holidayEdit[iCntr5].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dateMorePopup(view);
                }
            });

            cardContainer[iCntr5].addView(holidayDate[iCntr5]);
            cardContainer[iCntr5].addView(holidayName[iCntr5]);
            cardGroup[iCntr5].addView(cardContainer[iCntr5]);
            cardGroup[iCntr5].addView(holidayEdit[iCntr5]);
            holidayList.addView(cardGroup[iCntr5]);

            // Moves to the next group's first entry; sizes [3, 1, 2] give starting entries 0, 3
            // and 4.
            entryCntr = entryCntr + groupSizes[iCntr5];
        }

        // Bottom Padding

        TextView bottomPad = new TextView(this);
        bottomPad.setText("");
        // 80 dp of empty space lets the last card scroll clear of the floating button.
        bottomPad.setHeight((int) (80 * scale));
        holidayList.addView(bottomPad);
    }

    // Date Edit Popup

    public void dateMorePopup(View v) {

        // The popup has only a Delete item, so any item click deletes the tapped group.
        PopupMenu popupMenu = new PopupMenu(this, v);

        // Group index set by renderHolidayList, not a position in globals.labels.
        int position = (int) v.getTag();

        popupMenu.getMenu().add(Menu.NONE, 0, 0, getString(R.string.delete));

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                int iCntr1 = 0;
                int pos1 = 0;
                // Adds up the sizes of earlier groups to get the group's first index in
                // holidayDates; sizes [3, 1, 2] and position 2 give 4.
                while (iCntr1 < position) {
                    pos1 = pos1 + groupSizes[iCntr1];
                    iCntr1++;
                }

                // A multi-day group deletes each of its days; pos2 comes out the same way as pos1.
                if (groupSizes[position] > 1) {

                    int iCntr2 = 0;
                    int pos2 = 0;
                    while (iCntr2 < position) {
                        pos2 = pos2 + groupSizes[iCntr2];
                        iCntr2++;
                    }

                    iCntr2 = 0;

                    while (iCntr2 < groupSizes[position]) {
                        // holidayDates is not rebuilt until computeGroups runs after this loop, so
                        // pos2 + iCntr2 still points at the right day while labels are removed.
                        database.getReference("users/" + auth.getUid() + "/holidays/" + holidayDates[pos2 + iCntr2]).removeValue();

                        int deleteIndex = -1;
                        // The scan keeps the last matching index and removes after it ends, so the
                        // list never changes while it is being walked.
                        for (int tempCntr = 0; tempCntr < globals.labels.size(); tempCntr++) {
                            Log.e("CP3", "hDate: " + globals.labels.get(tempCntr).date + "  deleteDate: " + pos2 + iCntr2);
                            if (globals.labels.get(tempCntr).date == holidayDates[pos2 + iCntr2]) {
                                deleteIndex = tempCntr;
                            }
                        }

                        if (deleteIndex != -1) {
                            Log.e("CP3", deleteIndex + " delete");
                            globals.labels.remove(deleteIndex);
                        }

                        iCntr2++;
                    }

                    computeGroups();
                    renderHolidayList();

                } else {
                    // A single-day group removes one stored value and one local label.
                    database.getReference("users/" + auth.getUid() + "/holidays/" + holidayDates[pos1]).removeValue();

                    int deleteIndex = -1;
                    for (int tempCntr = 0; tempCntr < globals.labels.size(); tempCntr++) {
                        if (globals.labels.get(tempCntr).date == holidayDates[pos1]) {
                            deleteIndex = tempCntr;
                        }
                    }

                    // The list is regrouped and redrawn only when a local label was actually found
                    // and removed.
                    if (deleteIndex != -1) {
                        globals.labels.remove(deleteIndex);

                        computeGroups();
                        renderHolidayList();
                    }
                }

                return true;
            }
        });

        popupMenu.show();
    }

    // Back Action and other Options

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // Up navigation closes the screen; the default-holiday item adds the built-in list. Both
        // also go to the superclass handler.
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.addholidays) {
            addDefaultHolidays();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.holidays_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // All six items are looked up, but only the default-holiday item's visibility is set
        // below.
        MenuItem holidayPicker = menu.findItem(R.id.addholiday);
        MenuItem addDefaultHolidays = menu.findItem(R.id.addholidays);
        MenuItem dateAsc = menu.findItem(R.id.dateAsc);
        MenuItem dateDesc = menu.findItem(R.id.dateDesc);
        MenuItem eventAsc = menu.findItem(R.id.eventAsc);
        MenuItem eventDesc = menu.findItem(R.id.eventDesc);

        // Default holidays are offered only for English; other languages hide them.
        if (Locale.getDefault().getLanguage().equals("en")) {
            addDefaultHolidays.setVisible(true);
        } else {
            addDefaultHolidays.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Date Range Picker

    public void showRangeDialog() {

        // Clears any earlier picks so a new dialog cannot save a range chosen in a previous one.
        startDate = -1; endDate = -1;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LinearLayout linear = new LinearLayout(this);
        linear.setOrientation(LinearLayout.VERTICAL);
        linear.setPadding(padding * 3, padding, padding, padding * 3);

        int editWidth = (int) (230 * scale);
        int labelWidth = (int) (120 * scale);

        EditText eventTitle = new EditText(this);
        eventTitle.setHint(getString(R.string.event));
        eventTitle.setSingleLine(true);
        eventTitle.setWidth(editWidth);
        eventTitle.setText("");
        eventTitle.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        LinearLayout dateRangeComponent = new LinearLayout(this);
        dateRangeComponent.setOrientation(LinearLayout.HORIZONTAL);

        TextView dateRangeLabel = new TextView(this);
        dateRangeLabel.setText(getString(R.string.date) + ":");
        dateRangeLabel.setPadding(padding, padding, padding * 4, padding);
        dateRangeLabel.setWidth(labelWidth);

        // Kept in a field so the pickDateRange callback can show the chosen range here.
        rangeLabel = new TextView(this);
        rangeLabel.setText(getString(R.string.setdaterange));
        rangeLabel.setPadding(padding, padding, padding, padding);
        rangeLabel.setTextColor(getColor(R.color.accent));
        rangeLabel.setTextSize(16);

        rangeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                pickDateRange();
            }
        });

        dateRangeComponent.addView(dateRangeLabel);
        dateRangeComponent.addView(rangeLabel);

        linear.addView(dateRangeComponent);
        linear.addView(eventTitle);

        builder.setTitle(getString(R.string.addevent));

        InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
        // Forces the keyboard up as the dialog opens; both buttons hide it again through the title
        // field's window token.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        builder.setView(linear);

        builder.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String textlabel = eventTitle.getText().toString();

                // A blank title or an unset day closes the dialog without saving anything.
                if (!(textlabel.trim().equals(""))) {

                    if ((startDate != -1) && (endDate != -1)) {

                        // Inclusive day count: start 1500 and end 1528 give 29 and are saved,
                        // while end 1529 gives 30 and shows the range message. Equal start and end
                        // fail the start < end test and show the second message.
                        int range = endDate - startDate + 1;

                        if (startDate < endDate) {
                            if (range < 30) {

                                addHolidayRange(textlabel, startDate, endDate);
                            } else {
                                showMessage(getString(R.string.range), getString(R.string.rangemessage));
                            }
                        } else {
                            showMessage(getString(R.string.range), getString(R.string.rangemessage2));
                        }

                        // Runs whether or not the range was saved.
                        sortHolidays();
                        computeGroups();
                        renderHolidayList();
                    }
                }

                InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(eventTitle.getWindowToken(), 0);
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(eventTitle.getWindowToken(), 0);
            }
        });

        AlertDialog alertDialog = builder.create();

        // Resize mode makes the dialog shrink above the keyboard rather than be covered by it.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        alertDialog.show();

        eventTitle.requestFocus();
    }

    public void pickDateRange() {

        CalendarConstraints.Builder calendarConstraints = new CalendarConstraints.Builder();
        // Fixed bounds in epoch milliseconds limit which days the picker offers.
        calendarConstraints.setStart(1735773780000L);
        calendarConstraints.setEnd(1798651200000L);

        MaterialDatePicker.Builder<Pair<Long, Long>> builder =
                MaterialDatePicker.Builder.dateRangePicker();

        builder.setTitleText(getString(R.string.selectadaterange));
        builder.setCalendarConstraints(calendarConstraints.build());

        MaterialDatePicker<Pair<Long, Long>> picker = builder.build();

        picker.show(getSupportFragmentManager(), "date");

        picker.addOnPositiveButtonClickListener(selection -> {

            Calendar startDateTemp = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
            Calendar endDateTemp = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));

            // The picker returns UTC midnight of the picked days, so they are read in UTC
            startDateTemp.setTimeInMillis(selection.first);
            endDateTemp.setTimeInMillis(selection.second);

            // Convert to day offsets from 31 Dec 2020
            if (startDateTemp.get(Calendar.YEAR) == 2025) {
                // Only the two checked years are mapped; for example day-of-year 45 gives 1461 +
                // 45 = 1506 in the first year, and 1461 + 365 + 45 = 1871 in the second. A day in
                // any other year leaves the field unchanged.
                startDate = 1461 + startDateTemp.get(Calendar.DAY_OF_YEAR);
            } else if (startDateTemp.get(Calendar.YEAR) == 2026) {
                startDate = 1461 + 365 + startDateTemp.get(Calendar.DAY_OF_YEAR);
            }

            if (endDateTemp.get(Calendar.YEAR) == 2025) {
                endDate = 1461 + endDateTemp.get(Calendar.DAY_OF_YEAR);
            } else if (endDateTemp.get(Calendar.YEAR) == 2026) {
                endDate = 1461 + 365 + endDateTemp.get(Calendar.DAY_OF_YEAR);
            }

            Log.e("CP3", "multi: " + startDate + " - " + endDate);

            SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
            // Formatting in UTC shows the day that was picked; in local time, UTC midnight would
            // read as the day before in zones west of UTC.
            format.setTimeZone(startDateTemp.getTimeZone());
            String startText = format.format(startDateTemp.getTimeInMillis());
            String endText = format.format(endDateTemp.getTimeInMillis());

            // The label takes the normal text colour once a range has been chosen.
            rangeLabel.setText(startText + " - " + endText);
            rangeLabel.setTextColor(getColor(R.color.fontcolor2));
        });
    }


    // Date Picker

    public void pickSingleDate() {

        CalendarConstraints.Builder calendarConstraints = new CalendarConstraints.Builder();
        calendarConstraints.setStart(1735773780000L);
        calendarConstraints.setEnd(1798651200000L);

        MaterialDatePicker.Builder<Long> builder =
                MaterialDatePicker.Builder.datePicker();
        builder.setTitleText(getString(R.string.setdate));
        builder.setCalendarConstraints(calendarConstraints.build());

        MaterialDatePicker<Long> picker = builder.build();

        // The selection arrives as Object and is cast to long, the UTC midnight of the picked day.
        picker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener<Object>() {
            @Override
            public void onPositiveButtonClick(Object selection) {

                Calendar pickerDate = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));

                pickerDate.setTimeInMillis((long) selection);
                // Same offset mapping as the range picker, but only startDate is set.
                if (pickerDate.get(Calendar.YEAR) == 2026) {
                    startDate = 1461 + 365 + pickerDate.get(Calendar.DAY_OF_YEAR);
                } else if (pickerDate.get(Calendar.YEAR) == 2025) {
                    startDate = 1461 + pickerDate.get(Calendar.DAY_OF_YEAR);
                }

                SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
                format.setTimeZone(pickerDate.getTimeZone());
                String dateText = format.format(pickerDate.getTimeInMillis());
                // Updates the label of the most recently opened single-date dialog.
                singleLabel.setText(dateText);

                singleLabel.setTextColor(getColor(R.color.fontcolor2));
            }
        });

        picker.show(getSupportFragmentManager(), "date");
    }

    // Single Date Picker

    public void showSingleDateDialog() {

        // Clears an earlier pick so Done saves nothing until a day is chosen in this dialog.
        startDate = -1;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LinearLayout linear = new LinearLayout(this);
        linear.setOrientation(LinearLayout.VERTICAL);
        linear.setPadding(padding * 3, padding * 3, padding, padding * 3);

        int editWidth = (int) (230 * scale);

        EditText eventTitle = new EditText(this);
        eventTitle.setHint(getString(R.string.event));
        eventTitle.setSingleLine(true);
        eventTitle.setWidth(editWidth);
        eventTitle.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        singleLabel = new TextView(this);
        singleLabel.setText(getString(R.string.setdate));
        singleLabel.setPadding(padding, padding, padding, padding);
        singleLabel.setTextColor(getColor(R.color.accent));
        singleLabel.setTextSize(16);

        singleLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                pickSingleDate();
            }
        });

        linear.addView(singleLabel);
        linear.addView(eventTitle);

        builder.setTitle(getString(R.string.addevent));

        builder.setView(linear);

        builder.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String textlabel = eventTitle.getText().toString();

                // A blank title or an unset day closes the dialog without saving anything.
                if (!(textlabel.trim().equals(""))) {

                    if (startDate != -1) {

                        // The date keeps one stored name, so the new label replaces any local one.
                        database.getReference("users/" + auth.getUid() + "/holidays/" + startDate).setValue(textlabel);
                        globals.labels.removeIf(l -> l.date == startDate);
                        globals.labels.add(new LabelCount(textlabel,startDate));

                        sortHolidays();
                        computeGroups();
                        renderHolidayList();
                    }
                }

                InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(eventTitle.getWindowToken(), 0);
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(eventTitle.getWindowToken(), 0);
            }
        });

        AlertDialog alertDialog = builder.create();

        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        alertDialog.show();
        // Focus goes to the title so typing starts there right away.
        eventTitle.requestFocus();

    }

    // Show Message

    public void showMessage(String title, String message) {

        // Non-cancelable, so only the OK button closes it; the empty listener relies on the dialog
        // dismissing itself when a button is pressed.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
