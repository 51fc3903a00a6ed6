/*
 * Drives the weekly class planner screen. onCreate builds a header row and a 20-by-7 grid of
 * reusable cell views once, and the signed-in user's realtime database data fills that grid later.
 * Loading runs as a chain of listeners: onStart calls listenSettings, whose callback calls
 * listenClasses, which calls listenHolidays, which runs loadClassData class by class and ends in
 * renderCalendar. weekDates holds the seven days of the shown week from Sunday on, and the
 * navigation methods move it and then reload that week's notes before rendering. Classes,
 * settings, week types and holidays live in GlobalVar, while per-week notes live in this
 * activity's arrays indexed by class and weekday column. onStop detaches the listeners, and the
 * next onStart runs the chain again.
 */
package com.apps.ips.classplanner3;

import app.schedule.LabelCount;
import app.schedule.ObservableScrollView;
import schedule.ScheduleEntry;
import app.schedule.ScheduleHelper;
import app.schedule.ScheduleSettings;
import app.schedule.ScheduleWidget;
import app.schedule.ScrollListener;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationBarView;
import com.google.common.io.BaseEncoding;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DateFormatSymbols;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Activity state is kept in public fields that the anonymous listeners below read and write
 * directly. The static accessors further down take the activity as an argument and are called from
 * inner classes with ClassCalendar.this.
 */
public class ClassCalendar extends AppCompatActivity {

    //Calendar Layout Variables
    public int maxWeeks = 325;
    /**
     * Day of year of the current date, set in onStart. highlightToday compares only this number
     * with each shown day's DAY_OF_YEAR.
     */
    public int todayOfYear;
    public LinearLayout weekTypeContainer;
    public LinearLayout dayHeaderLayout;
    /**
     * Button whose text updateMonthLabel sets to one month, or two months joined by a slash, plus
     * the year; clicking it opens the date picker.
     */
    public MaterialButton monthLabel;

    //Instance State Variables
    public boolean tutorialShowing = false;
    /**
     * Version marker read from preferences in onStart. 0 means the app has not run before and
     * shows the tutorial. A value below currentFirstRunVersion runs the preference migrations and
     * opens WhatsNew. In both cases the stored value is then set to currentFirstRunVersion.
     */
    public int firstRunInt;
    /**
     * Mode of the "UserDB" preferences opened in onCreate.
     */
    public int prefsMode = MODE_PRIVATE;
    public int currentFirstRunVersion = 2;
    public long lastBackupTimeMs = 0;
    public boolean isSetupDone = false;

    public FloatingActionButton addClassFab;
    public LinearLayout fabContainer;
    public LinearLayout classGrid;
    public TextView upgradeHint;

    public FirebaseAuth auth;
    public FirebaseDatabase database;

    public GlobalVar globals = GlobalVar.getInstance();
    /**
     * Each database reference is kept next to its listener. The next call of the same listen
     * method, and onStop, can then detach the old listener before a new one is attached, so
     * repeated calls do not stack callbacks.
     */
    public DatabaseReference settingsRef;
    public ValueEventListener settingsListener;
    public DatabaseReference holidaysRef;
    public ValueEventListener holidaysListener;
    public Query classesQuery;
    public ValueEventListener classesListener;
    public DatabaseReference connectedRef;
    public ValueEventListener connectedListener;
    /**
     * Parallel lists: position k holds the query and listener for class k in the shown week.
     * loadClassData needs both lists to hold exactly k entries when it adds class k, so they are
     * always trimmed or cleared together.
     */
    public List<Query> dataQueries = new ArrayList<>();
    public List<ValueEventListener> dataListeners = new ArrayList<>();

    /**
     * Store name from GlobalVar.getStore(). It chooses the rating link, the header elevation, and
     * whether the purchase entitlement check runs in onStart.
     */
    public String marketName = "";
    public boolean hasLifetimeAccess = false;
    /**
     * Set from GlobalVar.isEnabled() in onStart and updated by the entitlement callback. Together
     * with hasLifetimeAccess it raises the class limit, removes the PDF watermark and keeps notes
     * editable after the trial count goes negative.
     */
    public boolean hasPremium = false;

    /**
     * Number of true entries in the stored visibleDays, counted in listenSettings when settings
     * exist. On wide windows renderCalendar divides the screen width by it to size the columns.
     */
    public int visibleDayCount;

    //Top Bar Layout Variables
    public ObservableScrollView topScrollView = null;
    /**
     * topScrollView holds the day header row and bottomScrollView holds the class grid. Each one's
     * scroll listener copies its position to the other.
     */
    public ObservableScrollView bottomScrollView = null;
    /**
     * Shows week 1 or week 2 for the shown week. renderCalendar makes it visible only in two-week
     * mode, and clicking it opens weekTypePopup.
     */
    public TextView weekTypeLabel;

    //Config Variables
    public int maxClassCount = 30;

    /**
     * One of "phone", "mtablet" or "ltablet", chosen in onCreate from the smaller screen side in
     * dp. It is passed as an extra to most of the screens this activity starts and is also read by
     * showTutorial.
     */
    public String deviceType;
    /**
     * Base text size; header and cell views use offsets from it. For example, a phone's 15 gives
     * titles of 12 and times of 9.
     */
    public int fontSize;
    /**
     * Multiplier for the minimum column width in renderCalendar, which is 120 dp times this value.
     */
    public double fontScale;

    /**
     * Window size in pixels, plus the same size in dp obtained by dividing by density;
     * onConfigurationChanged recomputes both. widthDp decides whether the arrow and Today buttons
     * are added and how columns are sized.
     */
    public int screenHeightPx;
    public int screenWidthPx;
    public float density;
    public int widthDp;
    public int heightDp;


    /**
     * 5 dp in pixels, set in onCreate. Most paddings and sizes are multiples of it; for example
     * the 15-unit header is 150 px at density 2.
     */
    public int unitPadding;

    /**
     * Resolved selectableItemBackground attribute; its resourceId gives clickable views the
     * theme's touch ripple.
     */
    public TypedValue rippleBackground;
    /**
     * The "UserDB" preferences and one editor that every write here reuses. Values reach storage
     * on each commit() call.
     */
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;

    /**
     * Which note kinds renderCalendar joins into a cell's visible text. Each is read from
     * preferences in onCreate and defaults to true.
     */
    public boolean showStandardNotes = true;
    public boolean showLessonNotes = true;
    public boolean showHomeworkNotes = true;

    /**
     * Notes copied from a cell with item 4 of showNoteMenu. A non-empty value in any of the three
     * makes the paste item appear.
     */
    public String copiedStandardNote = "";
    public String copiedLessonNote = "";
    public String copiedHomeworkNote = "";

    //Dates & Time Variables

    public int[] weekDayNumbers = new int[7];
    /**
     * The seven shown days, with index 0 on Sunday and 6 on Saturday. Each is set by stepping back
     * DAY_OF_WEEK - 1 days from a date and then adding one day at a time. Column i of every view
     * array and note array matches index i here.
     */
    public Calendar[] weekDates = new Calendar[7];
    /**
     * Short month names, refilled from DateFormatSymbols on every updateMonthLabel call.
     */
    public String[] monthNames = new String[12];

    /**
     * Set by checkDocsInstalled. exportPdf uses googleDocsInstalled to direct the PDF view intent
     * to that docs package.
     */
    public boolean docsCheckStarted;
    public boolean googleDocsInstalled;

    public Calendar todayCalendar;

    /**
     * Database key of each class's entry for each shown weekday, or "" when the day has no entry.
     * The row index is the class index in GlobalVar.names, not the display row. loadClassData
     * fills it, and showNoteMenu uses it to write into the existing entry.
     */
    public String[][] dayEntryKeys = new String[maxClassCount][7];
    /**
     * Note text per class and weekday for the shown week. loadClassData sets a class's seven slots
     * to "" before filling them, so a day without a stored entry reads as empty.
     */
    public String[][] standardNotes = new String[maxClassCount][7];
    public String[][] lessonNotes = new String[maxClassCount][7];
    public String[][] homeworkNotes = new String[maxClassCount][7];

    /**
     * View arrays are indexed [display row][weekday column]. onCreate builds views only for rows 0
     * to 19, and renderCalendar puts the j-th class of a day into row j. Each classCells cell
     * holds dayCellBackgrounds (a header row with time and edit icon, then the title) above
     * cellDetailTexts.
     */
    public LinearLayout[][] dayCellBackgrounds = new LinearLayout[maxClassCount][7];
    public LinearLayout[][] cellHeaderRows = new LinearLayout[maxClassCount][7];
    public LinearLayout[][] classCells = new LinearLayout[maxClassCount][7];
    public LinearLayout[][] cellSpacers = new LinearLayout[maxClassCount][7];

    public ImageView[][] editIcons = new ImageView[maxClassCount][7];
    public TextView[][] cellDetailTexts = new TextView[maxClassCount][7];
    public TextView[][] cellTitleTexts = new TextView[maxClassCount][7];
    public ImageView[] classInfoIcons = new ImageView[maxClassCount];
    public TextView[][] cellTimeTexts = new TextView[maxClassCount][7];
    public ImageView[] classEditIcons = new ImageView[maxClassCount];
    /**
     * Parts of each day header: dayHeaderCells[i] holds dayNameViews[i] above dayNumberViews[i]
     * and carries tag 80 + i for dayHeaderClickListener.
     */
    public TextView[] dayNameViews = new TextView[7];
    public TextView[] dayNumberViews = new TextView[7];
    public LinearLayout[] dayHeaderCells = new LinearLayout[7];

    /**
     * One vertical column per weekday. renderCalendar adds spacers and class cells to it, then
     * adds the column to classGrid.
     */
    public LinearLayout[] dayColumns = new LinearLayout[7];

    /**
     * Index into GlobalVar.weekTypes for the shown week, taken from weekDates[1]. goNextWeek and
     * goPrevWeek step it by one only in two-week mode; other code recomputes it.
     */
    public int currentWeekIndex;


    /**
     * Reads the window size again when a configuration change reaches the activity, then
     * re-renders so column widths follow the new size. density is kept from onCreate.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidthPx = size.x;
        screenHeightPx = size.y;

        // Example: 1080 px wide at density 2.625 gives 411 dp.
        widthDp = (int) (screenWidthPx / density);
        heightDp = (int) (screenHeightPx / density);

        renderCalendar();
    }

    //Builds the calendar layout and its widgets
    @Override
    public void onCreate(Bundle savedInstanceState) {
        //Instantiate the layout and widgets

        super.onCreate(savedInstanceState);
        // Builds every view once: the toolbar, the navigation buttons, the day header cells and a
        // 20-by-7 grid of reusable class cells. It loads no data. weekDates is either restored or
        // set to the current week, and onStart later starts the listener chain that fills and
        // renders the grid.
        GlobalVar.setReady(hasLifetimeAccess);
        marketName = GlobalVar.getStore();
        // A new ScheduleSettings for this store replaces GlobalVar.sharedConfig, so values from an
        // earlier instance are gone until listenSettings fills them in again.
        GlobalVar.sharedConfig = new ScheduleSettings(marketName);

        Log.e("CC3", "oncreate");


        // After recreation the seven days come from the millis that onSaveInstanceState stored.
        // Because weekDates[0] is then no longer null, the default-week block later in onCreate
        // does nothing.
        if (savedInstanceState != null) {
            Log.e("CC3", "load saved state");

            weekDates[0] = Calendar.getInstance();
            weekDates[1] = Calendar.getInstance();
            weekDates[2] = Calendar.getInstance();
            weekDates[3] = Calendar.getInstance();
            weekDates[4] = Calendar.getInstance();
            weekDates[5] = Calendar.getInstance();
            weekDates[6] = Calendar.getInstance();

            weekDates[0].setTimeInMillis(savedInstanceState.getLong("cal0"));
            weekDates[1].setTimeInMillis(savedInstanceState.getLong("cal1"));
            weekDates[2].setTimeInMillis(savedInstanceState.getLong("cal2"));
            weekDates[3].setTimeInMillis(savedInstanceState.getLong("cal3"));
            weekDates[4].setTimeInMillis(savedInstanceState.getLong("cal4"));
            weekDates[5].setTimeInMillis(savedInstanceState.getLong("cal5"));
            weekDates[6].setTimeInMillis(savedInstanceState.getLong("cal6"));


        }

        rippleBackground = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, rippleBackground, true);
        //Layout and settings loading

        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();
        lastBackupTimeMs = prefs.getLong("lastBackupTimeMS", 0);

        showStandardNotes = prefs.getBoolean("showStandard", true);
        showLessonNotes = prefs.getBoolean("showLesson", true);
        showHomeworkNotes = prefs.getBoolean("showHomework", true);


        todayCalendar = Calendar.getInstance();

        createBackupFolders();

        // Pixels per dp, for example 2.625; every dp size below is multiplied by it.
        density = getResources().getDisplayMetrics().density;

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidthPx = size.x;
        screenHeightPx = size.y;

        widthDp = (int) (screenWidthPx / density);
        heightDp = (int) (screenHeightPx / density);


        // getRealMetrics includes the system bars, unlike getSize above, so the device class comes
        // from the full physical screen.
        DisplayMetrics dm = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        int screenWidthDp = (int) (dm.widthPixels / density), screenHeightDp = (int) (dm.heightPixels / density);

        // Taking the smaller side keeps the device class the same in both orientations.
        int smallestWidth = screenWidthDp;
        if (screenHeightDp < smallestWidth)
            smallestWidth = screenHeightDp;

        //Sets up the device type and font properties
        if (smallestWidth < 480) {
            deviceType = "phone";
            fontSize = 15;
            fontScale = 1.1;
        } else if (smallestWidth < 720){

            deviceType = "mtablet";
            fontSize = 16;
            fontScale = 1.3;

        }
        else {
            deviceType = "ltablet";
            fontSize = 18;
            fontScale = 1.3;
        }

        unitPadding = (int) (5 * density);

        // Created before setContentView. It is the horizontal row that renderCalendar fills with
        // the dayColumns.
        classGrid = new LinearLayout(this);
        classGrid.setOrientation(LinearLayout.HORIZONTAL);
        classGrid.setBackgroundColor(ContextCompat.getColor(this, R.color.cal_grid_background));


        setContentView(R.layout.activity_class_calendar);



        LinearLayout backgroundLayout = findViewById(R.id.backgroundLayout);
        backgroundLayout.setOrientation(LinearLayout.VERTICAL);
        backgroundLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.cal_day_header_background));

        // Bottom bar with the previous, next and current-week actions, used for week navigation.
        BottomNavigationView bottomNav = findViewById(R.id.bottomNavBar);
        bottomNav.setBackgroundColor(ContextCompat.getColor(this, R.color.nav_bar_background));
        bottomNav.setElevation(20);

        // Making group 0 non-checkable keeps a tapped item from staying highlighted.
        bottomNav.inflateMenu(R.menu.bottom_menu);
        bottomNav.getMenu().setGroupCheckable(0,false,true);

        bottomNav.setOnItemSelectedListener(
                new NavigationBarView.OnItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        // Week navigation items return false so the bar does not mark them as
                        // selected; any other item returns true.
                        int clickIndex = item.getItemId();
                        if (clickIndex == R.id.action_next_week) {
                            goNextWeek();
                            return false;
                        } else if (clickIndex == R.id.action_prev_week) {
                            goPrevWeek();
                            return false;
                        } else if (clickIndex == R.id.action_go_to_current_week) {
                            goToCurrentWeek();
                            return false;
                        }

                        // Return true to display the item as the selected item
                        return true;
                    }
                }
        );
        //Button shows the month and year for the current calendar week and opens a date picker when clicked
        monthLabel = new MaterialButton(this);
        // The button is 220 dp wide, so one-month and two-month labels take the same space.
        monthLabel.setTextSize(20);
        monthLabel.setGravity(Gravity.CENTER);
        monthLabel.setWidth((int) (density * 220));
        monthLabel.setTextColor(Color.WHITE);
        monthLabel.setPadding(unitPadding, unitPadding, unitPadding, unitPadding);
        monthLabel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });


        //The layout parameter for each of the week change and today buttons to be displayed on larger screens

        LinearLayout.LayoutParams navWideParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        navWideParams.setMargins(2 * unitPadding, 0, 2 * unitPadding, 0);

        //Button that goes to the previous calendar week
        MaterialButton btnPrevWeek = new MaterialButton(this, null, com.google.android.material.R.attr.materialIconButtonStyle);
        btnPrevWeek.setIcon(getDrawable(R.drawable.left_arrow_icon));
        btnPrevWeek.setIconPadding(0);

        // Width and height of 10 units, for example 100 px at density 2.
        btnPrevWeek.setWidth(10 * unitPadding);
        btnPrevWeek.setHeight(10 * unitPadding);
        btnPrevWeek.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_TOP);
        btnPrevWeek.setOnClickListener(prevWeekListener);
        btnPrevWeek.setLayoutParams(navWideParams);

        //Button that goes to the next calendar week
        MaterialButton btnNextWeek  = new MaterialButton(this, null, com.google.android.material.R.attr.materialIconButtonStyle);
        btnNextWeek.setIcon(getDrawable(R.drawable.right_arrow_icon));
        btnNextWeek.setIconPadding(0);
        btnNextWeek.setPadding(unitPadding, unitPadding, unitPadding, unitPadding);

        btnNextWeek.setWidth(10 * unitPadding);
        btnNextWeek.setHeight(10 * unitPadding);
        btnNextWeek.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_TOP);
        btnNextWeek.setOnClickListener(nextWeekListener);
        btnNextWeek.setLayoutParams(navWideParams);


        // The Today button is added only to wide windows, next to the arrows.
        MaterialButton btnToday = new MaterialButton(this);
        btnToday.setText(getString(R.string.navigation_label_today));
        btnToday.setTextColor(Color.WHITE);
        btnToday.setTextSize(17);
        btnToday.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Same steps as goToCurrentWeek except that the previous note listeners are not
                // removed here; loadClassData(0) trims and reattaches them itself.
                Calendar today = Calendar.getInstance();
                int todayDayOfWeekInt = today.get(Calendar.DAY_OF_WEEK);

                // Stepping back DAY_OF_WEEK - 1 days lands on Sunday. For example, a Wednesday has
                // DAY_OF_WEEK 4, so 3 days are subtracted.
                weekDates[0] = Calendar.getInstance();
                weekDates[0].add(Calendar.DATE, -todayDayOfWeekInt + 1);

                int startDayInt = weekDates[0].get(Calendar.DATE);
                dayNumberViews[0].setText("" + startDayInt);

                for (int i = 1; i < 7; i++) {
                    // Each later day is copied from the previous one and moved forward one day, so
                    // month ends roll over; for example, a Sunday on the 30th of a 30-day month
                    // gives 1 for Monday.
                    weekDates[i].setTime(weekDates[i-1].getTime());
                    weekDates[i].add(Calendar.DATE, 1);

                    int dayInt = weekDates[i].get(Calendar.DATE);
                    dayNumberViews[i].setText("" + dayInt);
                }
                // currentWeekIndex is recomputed from Monday (weekDates[1]) only in two-week mode.
                // In other modes renderCalendar recomputes it before it is used.
                if (GlobalVar.sharedConfig.twoWeekSchedule) {

                    ScheduleHelper helper = new ScheduleHelper();
                    currentWeekIndex = helper.getWeekIndex(weekDates[1]);
                    if (GlobalVar.weekTypes[currentWeekIndex] == 0)
                        weekTypeLabel.setText(getString(R.string.cal_setting_week) + " 1");
                    else
                        weekTypeLabel.setText(getString(R.string.cal_setting_week) + " 2");
                }
                highlightToday();

                // With no classes there are no notes to load, so the grid renders at once.
                // Otherwise rendering happens at the end of the load chain.
                if (GlobalVar.names.size() > 0) {
                    loadClassData(0);
                } else renderCalendar();


            }
        });

        //Layout holding the week type label and its buttons

        weekTypeContainer = new LinearLayout(this);
        weekTypeContainer.setOrientation(LinearLayout.VERTICAL);
        weekTypeContainer.setGravity(Gravity.CENTER);

        weekTypeLabel = new TextView(this);
        weekTypeLabel.setTextSize(15);
        weekTypeLabel.setGravity(Gravity.CENTER);
        // The label is clickable and shows the theme ripple; it uses the primary color like the
        // two icons beside it.
        weekTypeLabel.setBackgroundResource(rippleBackground.resourceId);
        weekTypeLabel.setTextColor(ContextCompat.getColor(this, R.color.primary));
        weekTypeLabel.setPadding(unitPadding, unitPadding, unitPadding, unitPadding);
        weekTypeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                weekTypePopup(weekTypeLabel);
            }
        });

        //Button that opens the calendar layout settings (class order by time, lesson size)
        ImageView btnLayout = new ImageView(this);
        btnLayout.setImageResource(R.drawable.arrow_down_icon);
        btnLayout.setBackgroundResource(rippleBackground.resourceId);
        btnLayout.setColorFilter(ContextCompat.getColor(this, R.color.primary), PorterDuff.Mode.MULTIPLY);
        btnLayout.setPadding(unitPadding, unitPadding, unitPadding, unitPadding);
        btnLayout.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                showLayoutSettings();
            }
        });

        //Settings button which opens the general settings activity page
        ImageView btnSettings = new ImageView(this);
        btnSettings.setImageResource(R.drawable.gear_icon);
        btnSettings.setBackgroundResource(rippleBackground.resourceId);
        btnSettings.setColorFilter(ContextCompat.getColor(this, R.color.primary), PorterDuff.Mode.MULTIPLY);
        btnSettings.setPadding(unitPadding, unitPadding, unitPadding * 3, unitPadding);
        btnSettings.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                // Like the other screens started here, settings receives density as "scale" and
                // the device class.
                Intent intent = new Intent(ClassCalendar.this, SettingsGeneral.class);
                intent.putExtra("scale", density);
                intent.putExtra("deviceType", deviceType);
                startActivity(intent);
            }
        });

        // Row order: week label, then the settings gear, then the arrow that opens the layout
        // settings.
        LinearLayout weekTypeButtonLayout = new LinearLayout(this);
        weekTypeButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
        weekTypeButtonLayout.setGravity(Gravity.START);
        weekTypeButtonLayout.addView(weekTypeLabel);
        weekTypeButtonLayout.addView(btnSettings);
        weekTypeButtonLayout.addView(btnLayout);

        weekTypeContainer.addView(weekTypeButtonLayout);

        //Bar with the week navigation buttons and the month label
        LinearLayout dayBar = new LinearLayout(this);
        // Top bar: the week controls on the left, then the month button, with the arrow buttons
        // around it on wide windows.
        dayBar.setOrientation(LinearLayout.HORIZONTAL);
        dayBar.setGravity(Gravity.CENTER);

        dayBar.addView(weekTypeContainer);

        // The arrow and Today buttons are added only when the window is at least 600 dp wide.
        // Narrower windows change weeks through the bottom bar.
        if (widthDp >= 600) {
            dayBar.addView(btnPrevWeek);
        }
        dayBar.addView(monthLabel);

        if (widthDp >= 600) {
            dayBar.addView(btnNextWeek);
            dayBar.addView(btnToday);
        }

        LinearLayout layoutForDayRow = findViewById(R.id.layoutForDayRow);
        layoutForDayRow.addView(dayBar);

        //Toolbar contains the main options and menus for the class calendar
        Toolbar toolbar = findViewById(R.id.toolbar_mainMenu);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.cal_day_header_background));

        // The title is emptied; the toolbar only carries the options menu.
        setSupportActionBar(toolbar);
        toolbar.setTitle("");
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setElevation(10);

        // Moves the toolbar down by the status bar inset. Returning CONSUMED keeps the insets from
        // reaching the toolbar's children.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            insets.getInsets(WindowInsetsCompat.Type.displayCutout());

            // The toolbar is moved down by the height of the status bar
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            lp.topMargin = systemBars.top; // the margin equals the status bar height
            v.setLayoutParams(lp);

            return WindowInsetsCompat.CONSUMED;
        });

        // Lesson size is a per-device value read from preferences, not from the database;
        // showLayoutSettings writes it back.
        GlobalVar.sharedConfig.lessonSize = prefs.getString("lessonSize", "medium");

        // Row of header cells. It is scrolled by topScrollView so it stays aligned with the grid
        // columns.
        dayHeaderLayout = new LinearLayout(this);
        dayHeaderLayout.setOrientation(LinearLayout.HORIZONTAL);

        dayHeaderLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.cal_day_header_background));

        LinearLayout headerLayout = findViewById(R.id.headerLayout);
        // The header is 15 units tall, for example 150 px at density 2.
        headerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, unitPadding * 15));
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.cal_day_header_background));
        headerLayout.setClipToPadding(false);

        if (marketName.equals("Amazon"))
            headerLayout.setElevation(2);
        else
            headerLayout.setElevation(10);


        // Vertical wrapper around bottomScrollView, itself wrapped in a horizontal layout; the
        // stack is placed in regularClassScrollView further down.
        LinearLayout regularClassLayout = new LinearLayout(this);
        regularClassLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout regularClassLayoutHoriz = new LinearLayout(this);
        regularClassLayoutHoriz.setOrientation(LinearLayout.HORIZONTAL);

        // Scroll view from the layout file. It receives periodLabelLayout, and with it the whole
        // grid, near the end of onCreate.
        NestedScrollView regularClassScrollView = findViewById(R.id.regularClassScrollView);

        topScrollView = new ObservableScrollView(this);
        topScrollView.setClipToPadding(false);
        topScrollView.setScrollbarFadingEnabled(false);
        topScrollView.setHorizontalScrollBarEnabled(false);

        bottomScrollView = new ObservableScrollView(this);
        bottomScrollView.setScrollbarFadingEnabled(false);
        bottomScrollView.setHorizontalScrollBarEnabled(false);

        //Keeps the day header and the class grid scrolled together
        topScrollView.setScrollViewListener(new ScrollListener() {
            @Override
            public void onScrolled(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                getBottomScroll(ClassCalendar.this).scrollTo(x, y);
            }
        });
        bottomScrollView.setScrollViewListener(new ScrollListener() {
            @Override
            public void onScrolled(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                getTopScroll(ClassCalendar.this).scrollTo(x, y);
            }
        });


        TableRow.LayoutParams innerColTableParams = new TableRow.LayoutParams();
        innerColTableParams.setMargins(1, 1, 1, 1);

        // Builds the seven header cells. Tag 80 + i lets dayHeaderClickListener recover column i
        // by subtracting 80; for example tag 83 is column 3, Wednesday.
        for (int i = 0; i < 7; i++) {
            dayHeaderCells[i] = new LinearLayout(this);
            dayHeaderCells[i].setOrientation(LinearLayout.VERTICAL);
            dayHeaderCells[i].setTag(80 + i);
            dayHeaderCells[i].setPadding(0, 0, 0, unitPadding);
            dayHeaderCells[i].setBackgroundResource(R.drawable.cell_border);
            dayHeaderCells[i].setOnClickListener(dayHeaderClickListener);
            dayNameViews[i] = new TextView(this);
            dayNameViews[i].setTextColor(ContextCompat.getColor(this, R.color.text_default));
            dayNameViews[i].setGravity(Gravity.CENTER);
            dayNameViews[i].setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            // Day names use fontSize - 2 and day numbers fontSize + 4, for example 13 and 19 on a
            // phone.
            dayNameViews[i].setTextSize(fontSize - 2);
            dayNameViews[i].setPadding(0, unitPadding, 0,unitPadding);

            dayNumberViews[i] = new TextView(this);
            dayNumberViews[i].setTextSize(fontSize + 4);
            dayNumberViews[i].setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            dayNumberViews[i].setGravity(Gravity.CENTER);

            dayHeaderCells[i].addView(dayNameViews[i]);
            dayHeaderCells[i].addView(dayNumberViews[i]);
        }


        //Creates a row with the info and edit buttons for each class
        for (int j = 0; j < GlobalVar.names.size(); j++) {

            LinearLayout classBtnLayout = new LinearLayout(this);
            classBtnLayout.setOrientation(LinearLayout.HORIZONTAL);
            classBtnLayout.setGravity(Gravity.START);
            classBtnLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 7 * unitPadding));

            classInfoIcons[j] = new ImageView(this);
            classInfoIcons[j].setImageResource(R.drawable.gear_icon);
            classInfoIcons[j].setMaxWidth(unitPadding * 6);
            classInfoIcons[j].setMaxHeight(unitPadding * 6);
            classInfoIcons[j].setPadding(unitPadding, unitPadding * 3 / 2, unitPadding, unitPadding * 3 / 2);
            classInfoIcons[j].setBackgroundResource(rippleBackground.resourceId);



            // A final copy of j, so each click listener keeps the class index its row was built
            // for.
            final int index = j;
            classInfoIcons[index].setOnClickListener(new View.OnClickListener(){
                public void onClick(View view) {
                    Intent intent = new Intent(ClassCalendar.this, ClassInfo.class);
                    intent.putExtra("scale", density);
                    intent.putExtra("deviceType", deviceType);
                    intent.putExtra("classId", index);
                    startActivity(intent);
                }
            });

            LinearLayout classEditBtnLayout = new LinearLayout(this);
            classEditBtnLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            classEditBtnLayout.setGravity(Gravity.END);

            classEditIcons[j] = new ImageView(this);
            classEditIcons[j].setImageResource(R.drawable.bars_icon);
            classEditIcons[j].setMaxWidth(unitPadding * 5);
            classEditIcons[j].setMaxHeight(unitPadding * 5);

            classEditIcons[j].setPadding(unitPadding, unitPadding, unitPadding, unitPadding);
            classEditIcons[j].setBackgroundResource(rippleBackground.resourceId);
            classEditIcons[index].setOnClickListener(new View.OnClickListener(){
                public void onClick(View view) {
                }
            });

            classBtnLayout.addView(classInfoIcons[j]);
            classEditBtnLayout.addView(classEditIcons[j]);
            classBtnLayout.addView(classEditBtnLayout);
        }

        //Initializes the main content area of the calendar
        for (int i = 0; i < 7; i++) {

            dayHeaderLayout.addView(dayHeaderCells[i]);

            dayColumns[i] = new LinearLayout(this);
            dayColumns[i].setOrientation(LinearLayout.VERTICAL);
        }

        // 4 dp rounded to the nearest pixel; for example 4 × 2.625 + 0.5 gives 11 px.
        int extraSmallPadding = (int) (4 * density + 0.5f);
        // One helper shared by all the edit icon listeners created in the loop below.
        ScheduleHelper helper = new ScheduleHelper();

        //Loop through each class row
        for (int j = 0; j < 20; j++) {

            //Loop through each day in the week
            for (int i = 0; i < 7; i++) {

                //Creates the title, time, edit icon and notes views of each class cell
                cellTitleTexts[j][i] = new TextView(this);
                cellTitleTexts[j][i].setPadding(unitPadding, 0, unitPadding, 0);
                cellTitleTexts[j][i].setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                cellTitleTexts[j][i].setTextSize(fontSize - 3);
                cellTitleTexts[j][i].setGravity(Gravity.CENTER);
                cellTitleTexts[j][i].setTextColor(Color.WHITE);
                cellTitleTexts[j][i].setSingleLine(true);

                cellTimeTexts[j][i] = new TextView(this);
                cellTimeTexts[j][i].setPadding(unitPadding, 0, unitPadding, 0);
                cellTimeTexts[j][i].setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                cellTimeTexts[j][i].setTextSize(fontSize - 6);
                cellTimeTexts[j][i].setGravity(Gravity.CENTER);
                cellTimeTexts[j][i].setTextColor(Color.WHITE);
                cellTimeTexts[j][i].setSingleLine(true);

                editIcons[j][i] = new ImageView(this);
                editIcons[j][i].setImageResource(R.drawable.bars_icon);
                editIcons[j][i].setPadding(unitPadding, 0, unitPadding, 0);
                editIcons[j][i].setBackgroundResource(rippleBackground.resourceId);
                editIcons[j][i].setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                editIcons[j][i].setOnClickListener(new View.OnClickListener(){
                    public void onClick(View view) {
                        // renderCalendar tags the icon with class × 10 + column + 100. The class
                        // index is the tens part after removing 100, and the column is the last
                        // digit; for example tag 223 gives class 12 and column 3. The column's
                        // date supplies the absolute day number for the note menu.
                        int classInt = ((int) view.getTag() - 100) / 10;
                        int dayInt = ((int) view.getTag() - 100) % 10;
                        int fullDayInt = helper.getAbsoluteDay(weekDates[dayInt]);

                        showNoteMenu(view, classInt, dayInt, fullDayInt);
                    }
                });

                cellDetailTexts[j][i] = new TextView(this);
                cellDetailTexts[j][i].setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
                // A click on the notes area behaves like a click on the whole cell.
                cellDetailTexts[j][i].setOnClickListener(dayCellClickListener);


                cellDetailTexts[j][i].setTextSize(fontSize - 4);

                cellDetailTexts[j][i].setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                cellDetailTexts[j][i].setPadding(extraSmallPadding, extraSmallPadding, extraSmallPadding, extraSmallPadding);
                cellDetailTexts[j][i].setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {

                        // Tag 1000 marks a holiday cell, which has no notes. Long press does
                        // nothing there but still consumes the event by returning true.
                        if ((int) view.getTag() != 1000) {

                            int classInt = ((int) view.getTag() - 100) / 10;
                            int dayInt = ((int) view.getTag() - 100) % 10;

                            // Notes come from the arrays for the shown week, indexed by the
                            // decoded class and column.
                            String standardNotes = ClassCalendar.this.standardNotes[classInt][dayInt];
                            String lessonNotes = ClassCalendar.this.lessonNotes[classInt][dayInt];
                            String homeworkNotes = ClassCalendar.this.homeworkNotes[classInt][dayInt];

                            ScrollView notesScrollView = new ScrollView(ClassCalendar.this);

                            LinearLayout txtMainLayout = new LinearLayout(ClassCalendar.this);
                            txtMainLayout.setOrientation(LinearLayout.VERTICAL);
                            txtMainLayout.setPadding(unitPadding * 2, unitPadding * 2, unitPadding * 2, unitPadding * 2);

                            TextView txtNotesHeader = new TextView(ClassCalendar.this);
                            txtNotesHeader.setText(GlobalVar.sharedConfig.standardTitle);

                            txtNotesHeader.setTypeface(null, Typeface.BOLD);
                            txtNotesHeader.setTextSize(15);

                            TextView txtNotes = new TextView(ClassCalendar.this);
                            // Stored newlines become <br> so Html.fromHtml keeps the line breaks.
                            // Other HTML in a note is rendered as markup too.
                            txtNotes.setText(Html.fromHtml(standardNotes.replace("\n", "<br>")));
                            txtNotes.setPadding(unitPadding, 0, 0, 0);
                            txtNotes.setTextSize(13);

                            TextView txtLessonNotesHeader = new TextView(ClassCalendar.this);
                            txtLessonNotesHeader.setText("\n" + GlobalVar.sharedConfig.lessonNotesTitle);
                            txtLessonNotesHeader.setTypeface(null, Typeface.BOLD);
                            txtLessonNotesHeader.setTextSize(15);

                            TextView txtLessonNotes = new TextView(ClassCalendar.this);
                            txtLessonNotes.setText(Html.fromHtml(lessonNotes.replace("\n", "<br>")));
                            txtLessonNotes.setPadding(unitPadding, 0, 0, 0);
                            txtLessonNotes.setTextSize(13);

                            TextView txtHomeworkHeader = new TextView(ClassCalendar.this);
                            txtHomeworkHeader.setText("\n" + GlobalVar.sharedConfig.homeworkTitle);
                            txtHomeworkHeader.setTypeface(null, Typeface.BOLD);
                            txtHomeworkHeader.setTextSize(15);

                            TextView txtHomework = new TextView(ClassCalendar.this);
                            txtHomework.setText(Html.fromHtml(homeworkNotes.replace("\n", "<br>")));
                            txtHomework.setPadding(unitPadding, 0, 0, 0);
                            txtHomework.setTextSize(13);

                            txtMainLayout.addView(txtNotesHeader);
                            txtMainLayout.addView(txtNotes);
                            txtMainLayout.addView(txtLessonNotesHeader);
                            txtMainLayout.addView(txtLessonNotes);
                            txtMainLayout.addView(txtHomeworkHeader);
                            txtMainLayout.addView(txtHomework);

                            notesScrollView.addView(txtMainLayout);

                            // The dialog title is empty; the bold headers inside the scroll view
                            // name each note kind.
                            showViewDialog("", notesScrollView);

                        }

                        return true;
                    }
                });
                classCells[j][i] = new LinearLayout(this);
                classCells[j][i].setOrientation(LinearLayout.VERTICAL);
                classCells[j][i].setClipToPadding(false);
                classCells[j][i].setBackgroundResource(R.drawable.cell_border);
                // Provisional tag built from the row index. renderCalendar replaces it with the
                // class index before a class is shown in the cell.
                classCells[j][i].setTag(j * 10 + i + 100);
                classCells[j][i].setOnClickListener(dayCellClickListener);

                // Spacer placed above a cell when classes are ordered by time. Its height stands
                // for the gap since the previous class ended.
                cellSpacers[j][i] = new LinearLayout(this);
                cellSpacers[j][i].setOrientation(LinearLayout.VERTICAL);





                // The header row packs the time text and the edit icon against the end edge.
                cellHeaderRows[j][i] = new LinearLayout(this);
                cellHeaderRows[j][i].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                cellHeaderRows[j][i].setPadding(0, 0, 0, 0);
                cellHeaderRows[j][i].setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                cellHeaderRows[j][i].setClipToOutline(true);
                cellHeaderRows[j][i].addView(cellTimeTexts[j][i]);
                cellHeaderRows[j][i].addView(editIcons[j][i]);



                dayCellBackgrounds[j][i] = new LinearLayout(this);
                dayCellBackgrounds[j][i].setOrientation(LinearLayout.VERTICAL);
                // renderCalendar tints this drawable per class with a MULTIPLY color filter, and
                // with the holiday color on holidays.
                dayCellBackgrounds[j][i].setBackgroundResource(R.drawable.background_cell);
                dayCellBackgrounds[j][i].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                dayCellBackgrounds[j][i].setPadding(unitPadding, 0, unitPadding, unitPadding);

                dayCellBackgrounds[j][i].addView(cellHeaderRows[j][i]);
                dayCellBackgrounds[j][i].addView(cellTitleTexts[j][i]);



                // The colored block sits above the notes text. renderCalendar stretches the notes
                // text over the rest of the cell height.
                classCells[j][i].addView(dayCellBackgrounds[j][i]);
                classCells[j][i].addView(cellDetailTexts[j][i]);

            }
        }

        // The header row scrolls in topScrollView and the grid in bottomScrollView. Their mirrored
        // listeners keep the columns under their headers.
        headerLayout.addView(topScrollView);
        topScrollView.addView(dayHeaderLayout);

        bottomScrollView.addView(classGrid);

        regularClassLayout.addView(bottomScrollView);
        regularClassLayoutHoriz.addView(regularClassLayout);

        upgradeHint = new TextView(this);
        upgradeHint.setText(getString(R.string.two_week_upgrade_hint));
        upgradeHint.setPadding( 2 * unitPadding, 2 * unitPadding, 2 * unitPadding, unitPadding);

        LinearLayout periodLabelLayout = new LinearLayout(this);
        periodLabelLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.cal_grid_background));
        periodLabelLayout.setOrientation(LinearLayout.VERTICAL);


        periodLabelLayout.addView(regularClassLayoutHoriz);

        //Initializes the week dates to the current week if they were not restored
        if (weekDates[0] == null) {
            // Without restored state the week starts on the Sunday on or before today. Day i moves
            // i + 1 - DAY_OF_WEEK days from today; for example on a Wednesday (4), day 0 moves -3
            // and day 6 moves +3.
            Calendar today = Calendar.getInstance();

            weekDates[0] = Calendar.getInstance();
            weekDates[1] = Calendar.getInstance();
            weekDates[2] = Calendar.getInstance();
            weekDates[3] = Calendar.getInstance();
            weekDates[4] = Calendar.getInstance();
            weekDates[5] = Calendar.getInstance();
            weekDates[6] = Calendar.getInstance();

            weekDates[0].add(Calendar.DATE, -today.get(Calendar.DAY_OF_WEEK) + 1);
            weekDates[1].add(Calendar.DATE, -today.get(Calendar.DAY_OF_WEEK) + 2);
            weekDates[2].add(Calendar.DATE, -today.get(Calendar.DAY_OF_WEEK) + 3);
            weekDates[3].add(Calendar.DATE, -today.get(Calendar.DAY_OF_WEEK) + 4);
            weekDates[4].add(Calendar.DATE, -today.get(Calendar.DAY_OF_WEEK) + 5);
            weekDates[5].add(Calendar.DATE, -today.get(Calendar.DAY_OF_WEEK) + 6);
            weekDates[6].add(Calendar.DATE, -today.get(Calendar.DAY_OF_WEEK) + 7);
        }

        regularClassScrollView.addView(periodLabelLayout);

        // Container for the add button, aligned to the bottom end and not clipping the button's
        // shadow.
        fabContainer = new LinearLayout(this);
        fabContainer.setOrientation(LinearLayout.HORIZONTAL);
        fabContainer.setGravity(Gravity.BOTTOM | Gravity.END);
        fabContainer.setClipChildren(false);
        fabContainer.setClipToPadding(false);

        // Windows wider than 720 dp get more end and bottom padding around the button.
        if (widthDp > 720)
            fabContainer.setPadding(unitPadding, unitPadding, unitPadding * 5, unitPadding * 6);
        else
            fabContainer.setPadding(unitPadding, unitPadding, unitPadding * 3, unitPadding * 3);


        addClassFab = new FloatingActionButton(this);
        Drawable addIcon = getDrawable(R.drawable.plus_icon);

        addClassFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.secondary)));
        // The icon's color filter is set before the drawable is attached to the button.
        addIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        addClassFab.setImageDrawable(addIcon);
        addClassFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddMenu();
            }
        });

        // Layout from the layout file that holds the floating add button above the grid.
        LinearLayout fabBackground = findViewById(R.id.fabBackground);
        fabBackground.setOrientation(LinearLayout.VERTICAL);
        fabBackground.setGravity(Gravity.BOTTOM | Gravity.END);

        fabContainer.addView(addClassFab);
        fabBackground.addView(fabContainer);


    }

    /**
     * getAuth returns null until onStart has set auth, so the inner listeners that call it run
     * after that.
     */
    public static FirebaseAuth getAuth(ClassCalendar cal) {
        return cal.auth;
    }

    public static ObservableScrollView getBottomScroll(ClassCalendar cal) {
        return cal.bottomScrollView;
    }

    public static ObservableScrollView getTopScroll(ClassCalendar cal) {
        return cal.topScrollView;
    }

    /**
     * Shows a long toast, centered on screen, through the given instance.
     */
    public static void showToastFor(ClassCalendar cal, String message) {
        cal.showToast(message);
    }

    /**
     * Moves all seven days forward by seven in place and refreshes the header numbers and the
     * today mark. Callers update the week type and reload the data.
     */
    public void shiftWeekForward() {
        for (int i = 0; i < 7; i++) {
            weekDates[i].add(Calendar.DATE, 7);
            weekDayNumbers[i] = weekDates[i].get(Calendar.DATE);
            dayNumberViews[i].setText("" + weekDayNumbers[i]);
        }

        highlightToday();
    }

    //--------------------------------------------------------------
    public void renderCalendar() {

        // Redraws the shown week from data already in memory. It clears the grid, resolves the
        // week type, fills the headers, then for each visible day places either one holiday cell
        // or that day's classes, sized by time when set. It reads the note arrays as they are, so
        // loadClassData must have filled them for this week first.
        if (GlobalVar.sharedConfig.twoWeekSchedule)
            weekTypeLabel.setVisibility(View.VISIBLE);
        else
            weekTypeLabel.setVisibility(View.GONE);

        // A view must leave its old parent before it can be added again. resetGridViews detaches
        // all the reused cells, otherwise the addView calls below would fail.
        resetGridViews();

        if (hasLifetimeAccess|| hasPremium) {
            upgradeHint.setVisibility(View.GONE);
        }

        //Short weekday names for the day headers
        String[] weekDayNames = DateFormatSymbols.getInstance().getShortWeekdays();


        // Same default week as onCreate, in case no week has been set yet.
        if (weekDates[0] == null) {
            Calendar today = Calendar.getInstance();

            weekDates[0] = Calendar.getInstance();
            weekDates[1] = Calendar.getInstance();
            weekDates[2] = Calendar.getInstance();
            weekDates[3] = Calendar.getInstance();
            weekDates[4] = Calendar.getInstance();
            weekDates[5] = Calendar.getInstance();
            weekDates[6] = Calendar.getInstance();

            weekDates[0].add(Calendar.DATE, -today.get(Calendar.DAY_OF_WEEK) + 1);
            weekDates[1].add(Calendar.DATE, -today.get(Calendar.DAY_OF_WEEK) + 2);
            weekDates[2].add(Calendar.DATE, -today.get(Calendar.DAY_OF_WEEK) + 3);
            weekDates[3].add(Calendar.DATE, -today.get(Calendar.DAY_OF_WEEK) + 4);
            weekDates[4].add(Calendar.DATE, -today.get(Calendar.DAY_OF_WEEK) + 5);
            weekDates[5].add(Calendar.DATE, -today.get(Calendar.DAY_OF_WEEK) + 6);
            weekDates[6].add(Calendar.DATE, -today.get(Calendar.DAY_OF_WEEK) + 7);

        }

        ScheduleHelper helper = new ScheduleHelper();
        // The week index is taken from Monday and is computed even outside two-week mode, because
        // the six-day branch below reads weekTypes with it.
        currentWeekIndex = helper.getWeekIndex(weekDates[1]);
        int currentWeekType = 0;

        if (GlobalVar.sharedConfig.twoWeekSchedule) {
            // weekTypes holds 0 for week 1 and any other value for week 2. In one-week mode
            // currentWeekType stays 0, so week 1 meeting days and times are used.
            currentWeekType = GlobalVar.weekTypes[currentWeekIndex];
            if (currentWeekType == 0) {
                weekTypeLabel.setText(getString(R.string.cal_setting_week) + " 1");
            } else
                weekTypeLabel.setText(getString(R.string.cal_setting_week) + " 2");
        }

        for (int i = 0; i < 7; i++) {
            weekDayNumbers[i] = weekDates[i].get(Calendar.DAY_OF_MONTH);
        }

        for (int i = 0; i < 7; i++) {
            dayNumberViews[i].setText("" + weekDayNumbers[i]);
        }

        for (int i = 0; i < 7; i++) {
            dayNameViews[i].setText(weekDayNames[i+1].toUpperCase(Locale.getDefault()));
        }

        highlightToday();

        updateMonthLabel();

        // Pixels per minute per dp: small 2.5, medium 3.5 and large 4.5. Any other stored value
        // uses 2.5.
        double unitLessonSize;
        if (GlobalVar.sharedConfig.lessonSize.equals("medium"))
            unitLessonSize = 3.5;
        else if (GlobalVar.sharedConfig.lessonSize.equals("large"))
            unitLessonSize = 4.5;
        else
            unitLessonSize = 2.5;

        // Minutes since midnight; 1440 is one past the day's last minute and stays as is when no
        // visible day has a timed class.
        int earliestStartTimeInt= 1440;
        int startTimeInt;
        List<Integer> classList;
        // Absolute day number of the Sunday. Day i of the week is this value plus i, which indexes
        // the holiday arrays and the date range checks.
        int absoluteStartDay = helper.getAbsoluteDay(weekDates[0]);



        //Finds the earliest start time among the first classes of the visible days

        for (int i = 0; i < 7; i++) {
            // Only the first class of each day is checked. getClassesForDay returns timed classes
            // in ascending order with untimed ones (-1) last, so a -1 in first place means the day
            // has no timed class.
            if (GlobalVar.sharedConfig.visibleDays[i]) {
                if (GlobalVar.sharedConfig.sixDaySchedule) {
                    classList = getClassesForDay(i, GlobalVar.weekTypes[currentWeekIndex], helper.getAbsoluteDay(weekDates[0]) + i);
                } else {
                    classList = getClassesForDay(i, currentWeekType, absoluteStartDay + i);
                }

                if (!classList.isEmpty()) {
                    for (int j = 0; j < classList.size(); j++) {
                        startTimeInt = helper.getStartTime(classList.get(j), absoluteStartDay + i);
                        if (j == 0)
                            Log.e("CP3", "sTime: " + GlobalVar.names.get(classList.get(j)).className + " " + startTimeInt);
                        if (j == 0 && startTimeInt != -1) {
                            if (startTimeInt < earliestStartTimeInt) {
                                earliestStartTimeInt = startTimeInt;
                            }
                        }
                    }
                }
            }
        }

        //Gets the minimum number of pixels for the cell width
        int minWidthPx = (int) (density * 120 * fontScale + 0.5);
        int columnWidth;

        // Wide windows share the screen width among the visible days but never go below the
        // minimum; for example 2560 px over 5 days gives 512 px. Narrow windows use the minimum
        // and rely on scrolling.
        if (widthDp > 500) {
            columnWidth = screenWidthPx / visibleDayCount;
        }
        else
            columnWidth = minWidthPx;

        if (columnWidth < minWidthPx)
            columnWidth = minWidthPx;




        // One params object shared by every notes text, so the text fills the rest of its cell.
        LinearLayout.LayoutParams cellLayoutParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        for (int i = 0; i < 7; i++) {

            // Every header cell gets the column width, but resetGridViews adds only the visible
            // ones to the header row.
            dayHeaderCells[i].setLayoutParams(new LinearLayout.LayoutParams(columnWidth, LinearLayout.LayoutParams.MATCH_PARENT));
            // A visible day without classes keeps its column width, so later columns stay under their headers.
            dayColumns[i].setLayoutParams(new LinearLayout.LayoutParams(GlobalVar.sharedConfig.visibleDays[i] ? columnWidth : 0, LinearLayout.LayoutParams.WRAP_CONTENT));
            if (GlobalVar.sharedConfig.visibleDays[i]) {

                // isHoliday and holidayNames are indexed by absolute day number. A holiday replaces
                // the whole day with one cell in row 0.
                if (GlobalVar.isHoliday[absoluteStartDay + i]) {
                    // Row 0 views are reused for the holiday cell. The time is cleared, the title
                    // shows the holiday label, the name goes below, the cell gets the holiday
                    // tint, and tag 1000 makes clicks open the holiday settings instead of the
                    // note editor.
                    cellTimeTexts[0][i].setText("");

                    cellTitleTexts[0][i].setText(getText(R.string.cal_label_holiday));
                    cellDetailTexts[0][i].setText(GlobalVar.holidayNames[absoluteStartDay + i]);
                    cellDetailTexts[0][i].setGravity(Gravity.CENTER);

                    dayCellBackgrounds[0][i].getBackground().setColorFilter(ContextCompat.getColor(this, R.color.holiday_cell), PorterDuff.Mode.MULTIPLY);

                    cellDetailTexts[0][i].setTag(1000);
                    editIcons[0][i].setVisibility(View.INVISIBLE);

                    // A holiday cell has a fixed height of 20 units, for example 200 px at density
                    // 2.
                    classCells[0][i].setLayoutParams(new LinearLayout.LayoutParams(columnWidth, unitPadding * 20));

                    dayColumns[i].addView(classCells[0][i]);
                } else {
                    if (GlobalVar.sharedConfig.sixDaySchedule) {
                        classList = getClassesForDay(i, GlobalVar.weekTypes[currentWeekIndex], helper.getAbsoluteDay(weekDates[0]) + i);
                    } else {
                        classList = getClassesForDay(i, currentWeekType, absoluteStartDay + i);
                    }

                    // endTimeInt starts at the week's earliest start, so the first spacer of every
                    // day measures from the same top line. For example, earliest 480 and a class
                    // at 540 give (540 - 480) × 2 × 3.5 = 420 px at density 2 and medium size.
                    int endTimeInt = earliestStartTimeInt;

                    for (int j = 0; j < classList.size(); j++) {
                        cellTitleTexts[j][i].setText(GlobalVar.names.get(classList.get(j)).className);

                        // Tints the row's background with the class color; colorHex holds six hex
                        // digits without "#".
                        dayCellBackgrounds[j][i].getBackground().setColorFilter(Color.parseColor("#" + GlobalVar.names.get(classList.get(j)).colorHex), PorterDuff.Mode.MULTIPLY);
                        cellDetailTexts[0][i].setGravity(Gravity.START);

                        // The cell, its notes and its edit icon are tagged with the class index,
                        // not the row; for example class 4 in column 2 gets 142. The click
                        // handlers decode this tag.
                        cellDetailTexts[j][i].setTag(classList.get(j) * 10 + i + 100);
                        classCells[j][i].setTag(classList.get(j) * 10 + i + 100);
                        editIcons[j][i].setTag(classList.get(j) * 10 + i + 100);

                        // A negative GlobalVar.count without paid access hides the edit icon;
                        // listenSettings sets count to the trial days left.
                        if (GlobalVar.count < 0 && !hasLifetimeAccess && !hasPremium)
                            editIcons[j][i].setVisibility(View.INVISIBLE);
                        else
                            editIcons[j][i].setVisibility(View.VISIBLE);

                        // The time text uses the type of the shown week and the weekday column.
                        String classTimeText = getClassTimeText(classList.get(j), i, currentWeekType);
                        cellTimeTexts[j][i].setText(classTimeText);

                        // Joins the enabled note kinds with newlines, skipping the separator while
                        // the text is still empty. For example, an empty standard note with lesson
                        // L and homework H gives "L\nH".
                        String displayedText = "";

                        if (showStandardNotes)
                            displayedText = standardNotes[classList.get(j)][i];
                        if (showLessonNotes) {
                            if (!displayedText.equals(""))
                                displayedText += "\n";
                            displayedText += lessonNotes[classList.get(j)][i];
                        }
                        if (showHomeworkNotes) {
                            if (!displayedText.equals(""))
                                displayedText += "\n";
                            displayedText += homeworkNotes[classList.get(j)][i];
                        }

                        cellDetailTexts[j][i].setText(Html.fromHtml(displayedText.replace("\n", "<br>")));

                        // When ordered by time, a spacer the size of the gap since the previous
                        // class ended goes above each cell, so cells line up with clock time
                        // across days. endTimeInt then moves to this class's end.
                        if (GlobalVar.sharedConfig.classOrderByTime) {
                            //Spacer
                            ViewGroup.LayoutParams cellSpacerParams;

                            int spacerHeight = (int) ((helper.getStartTime(classList.get(j), absoluteStartDay + i) - endTimeInt) * density * unitLessonSize);
                            cellSpacerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, spacerHeight);
                            cellSpacers[j][i].setLayoutParams(cellSpacerParams);

                            dayColumns[i].addView(cellSpacers[j][i]);

                            endTimeInt = helper.getEndTime(classList.get(j), absoluteStartDay + i);
                        }

                        dayColumns[i].addView(classCells[j][i]);

                        // Example: a 45 minute class at density 2 and "medium" is 45 * 2 * 3.5 =
                        // 315 px tall. Not sized by time, every lesson is as tall as one without times.
                        int cellHeight = (int) ((GlobalVar.sharedConfig.lessonSizeByTime ? helper.getDuration(classList.get(j), i, currentWeekType) : ScheduleHelper.UNTIMED_DURATION) * density * unitLessonSize);

                        classCells[j][i].setLayoutParams(new LinearLayout.LayoutParams(columnWidth, cellHeight));

                        cellDetailTexts[j][i].setLayoutParams(cellLayoutParameters);
                    }
                }
            }
            // Every column is added, including hidden days, whose width is 0.
            classGrid.addView(dayColumns[i]);
        }
    }

    //Checks whether Google Docs is installed
    public void checkDocsInstalled() {
        // getApplicationInfo throws NameNotFoundException when the package is absent, which leaves
        // googleDocsInstalled false; finding the package sets it to true.
        docsCheckStarted = false;
        googleDocsInstalled = false;
        try {
            getPackageManager().getApplicationInfo("com.google.android.apps.docs", 0);
            googleDocsInstalled = true;
        }
        catch (PackageManager.NameNotFoundException e) {

        }

    }

    //-----------------------------------------------------------
    public void showReviewPrompt() {
        // Each button stores a lastReviewPromptMS value that onStart compares against a 60-day
        // wait, so the choice decides when the prompt returns. The dialog is not cancelable, so
        // one of the three buttons must be picked.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.a_message_rating_request_title))
                .setMessage(getString(R.string.a_message_rating_request_body))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.a_message_btn_app_rate_now), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores a time 180 days ahead. onStart's day difference stays negative
                        // until then, so the prompt can return after 180 + 60 = 240 days.
                        prefsEditor.putLong("lastReviewPromptMS", System.currentTimeMillis() + ((long) 180 * 24 * 60 * 60 * 1000));
                        prefsEditor.commit();

                        Uri marketUri;

                        // The store link is chosen by store name; any value other than the first
                        // two gets the third link.
                        if (marketName.equals("Google"))
                            marketUri = Uri.parse("market://details?id=com.apps.ips.classplanner3");
                        else if (marketName.equals("Amazon"))
                            marketUri = Uri.parse("amzn://apps/android?p=com.apps.ips.classplanner3");
                        else
                            marketUri = Uri.parse("samsungapps://ProductDetail/com.apps.ips.classplanner3");

                        Intent rateIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                        startActivity(rateIntent);

                        if (marketName.equals("Google"))
                            showToastFor(ClassCalendar.this, getString(R.string.cal_message_may_suggest_new_features_before_rate));
                    }
                })
                .setNeutralButton(getString(R.string.shared_label_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //If "No" is clicked in the dialog, set the lastReviewPromptMS to current time + 365 days
                        prefsEditor.putLong("lastReviewPromptMS", System.currentTimeMillis() + ((long) 365 * 24 * 60 * 60 * 1000));
                        // Combined with onStart's 60-day wait, the next prompt comes after 425
                        // days.
                        prefsEditor.commit();
                    }
                })
                .setNegativeButton(getString(R.string.a_message_btn_app_rate_later), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        //Resets the timer for the review prompt
                        prefsEditor.putLong("lastReviewPromptMS", System.currentTimeMillis());
                        // Because onStart needs more than 60 whole days, the prompt returns after
                        // 61 days at the earliest.
                        prefsEditor.commit();

                    }
                });
        final AlertDialog alert = dialog.create();
        alert.show();
    }

    //Menu that appears when the "plus" FAB is pressed, allowing the user to add a class or a holiday
    public void showAddMenu() {
        // Menu items are matched by their title text, not by id, so the titles must stay distinct.
        PopupMenu addMenu = new PopupMenu(this, addClassFab);
        addMenu.getMenu().add(0, 0, 0, getString(R.string.cal_label_add_class));
        addMenu.getMenu().add(0, 1, 0, getString(R.string.cal_label_add_holiday));
        addMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getTitle().toString().equals(getString(R.string.cal_label_add_class))) {
                    // Paid users may add a class while fewer than 19 exist, free users while fewer
                    // than 2. Past that, paid users see a message and free users the subscribe
                    // dialog.
                    if (hasPremium || hasLifetimeAccess) {
                        if (GlobalVar.names.size() < 19)
                            showAddClassDialog();
                        else
                            showMessage(getString(R.string.a_message_dialog_title_canceled), getString(R.string.add_msg_error_only_23_classes));
                    }
                    else {
                        if (GlobalVar.names.size() < 2)
                            showAddClassDialog();
                        else
                            showSubscribeDialog(getString(R.string.add_msg_error_only_2_classes_free));
                    }
                }
                if (item.getTitle().toString().equals(getString(R.string.cal_label_add_holiday))) {
                    Intent intent = new Intent(ClassCalendar.this, SettingsHolidays.class);
                    intent.putExtra("scale", density);
                    intent.putExtra("deviceType", deviceType);
                    startActivity(intent);
                }
                if (item.getTitle().toString().equals(getString(R.string.cal_menu_item_clear_schedule))) {


                }
                return true;
            }
        });
        addMenu.show();
    }

    //When given integers that represent minutes since midnight (ex. 10:30 AM represented by 630),
    //returns time row in format set by user (either 24 hr or 12 hr)
    public String formatTimeRange(int startTime, int endTime) {
        // Splits minutes into hours and minutes; for example 630 gives 10 and 30. Only the time
        // fields of today's Calendar are set, and the formats print only the time.
        int startHour = startTime / 60;
        int startMin = startTime % 60;

        int endHour = endTime / 60;
        int endMin = endTime % 60;

        Calendar startCal = Calendar.getInstance();
        startCal.set(Calendar.HOUR_OF_DAY, startHour);
        startCal.set(Calendar.MINUTE, startMin);

        Calendar endCal = Calendar.getInstance();
        endCal.set(Calendar.HOUR_OF_DAY, endHour);
        endCal.set(Calendar.MINUTE, endMin);

        SimpleDateFormat hrFormat = new SimpleDateFormat("H:mm", Locale.getDefault());
        SimpleDateFormat hrFormat2 = new SimpleDateFormat("h:mm", Locale.getDefault());
        SimpleDateFormat amtpmFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());


        // The device setting picks 24-hour "H:mm" output. In 12-hour mode the am/pm marker is
        // written once when both ends fall on the same side of noon (720 minutes) and on both ends
        // otherwise. For example 630 to 675 gives "10:30 - 11:15" with one marker, and 690 to 780
        // gives a marker after each time.
        if (is24HourFormat(Locale.getDefault())) {
            return hrFormat.format(new Date(startCal.getTimeInMillis())) + " - " + hrFormat.format(new Date(endCal.getTimeInMillis()));
        } else {
            if ((startTime < 720 && endTime < 720) || (startTime >= 720 && endTime >= 720))
                return hrFormat2.format(new Date(startCal.getTimeInMillis())) + " - " + amtpmFormat.format(new Date(endCal.getTimeInMillis()));
            else
                return amtpmFormat.format(new Date(startCal.getTimeInMillis())) + " - " + amtpmFormat.format(new Date(endCal.getTimeInMillis()));
        }
    }

    /**
     * CSS classes used by buildPdfHtml: rounded corner variants for cells and a fixed, rotated,
     * translucent watermark layer.
     */
    public String getHtmlStyle() {
        String styleText = "";
        styleText += "<style>\n" +
                "td.orange {background-color: #ff9933;}\n" +
                "th.roundRight {border-radius: 0 10px 0 0;\n" +
                "    color: #FFFFFF}\n" +
                "th.roundLeft {border-radius: 10px 0 0 0;\n" +
                "color: #FFFFFF}\n" +
                "th.roundLR {border-radius: 10px 10px 0 0;\n" +
                "    color: #FFFFFF}\n" +
                "td.roundAll {border-radius: 10px 10px 10px 10px}\n" +
                "td.roundBottomRight {border-radius: 0 0 10px 0}\n" +
                "td.roundBottomLeft {border-radius: 0 0 0 10px}\n" +
                ".watermark {\n" +
                "    position: fixed;\n" +
                "    color: #929292;\n" +
                "    opacity: 0.25;\n" +
                "    font-size: 130;\n" +
                "    transform: rotate(-15deg);\n" +
                "    width: 100%;\n" +
                "    top: 10%;    \n" +
                "    text-align: center;\n" +
                "    background-repeat: repeat-y;\n" +
                "    z-index: 0;\n" +
                "}";
        styleText += "</style>\n\n";

        return styleText;

    }

    /**
     * Builds one HTML table of the shown week: an optional logo and header lines, a watermark for
     * free users, then one column per visible day with either the holiday name or each class with
     * its time and non-empty notes. It reads the same note arrays and header texts as the screen,
     * so the export matches the last load.
     */
    public String buildPdfHtml() {
        ScheduleHelper helper = new ScheduleHelper();
        StringBuilder strPdfBuilder = new StringBuilder();
        String strSubHeader = "";

        // The logo and the header text are both optional. With a logo, both go into a two-cell
        // table; with only text, the lines are written directly.
        File logoFile = new File(getExternalFilesDir(null) + "/Logo.png");
        String headerText = prefs.getString("pdfHeaderText", "");

        if (logoFile.exists()) {

            strSubHeader += "<TABLE BORDER=\"0\">" +
                    "<TR>";

            try {
                BitmapDrawable bmpLogo = new BitmapDrawable(getResources(), getExternalFilesDir(null) + "/Logo.png");
                Bitmap b = bmpLogo.getBitmap();
                // Width for a 50 px tall image that keeps the aspect ratio. The bitmap is scaled
                // to four times the shown size; for example a 300 × 150 logo gives bWidth 100, a
                // 400 × 200 bitmap displayed at 100 × 50.
                int bWidth = b.getWidth() * 50 / b.getHeight();
                Bitmap bitmapResized = Bitmap.createScaledBitmap(b, bWidth * 4, 200, true);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmapResized.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] imageBytes = baos.toByteArray();
                // The PNG bytes are embedded as a base64 data URI, so the HTML needs no file
                // access.
                String base64Image = BaseEncoding.base64().encode(imageBytes);

                strSubHeader += "<TD><img src=" + "\"data:image/png;base64," + base64Image + "\" width=\"" + bWidth + "\" height=\"50\">" + "</TD>";
            }
            catch (Exception e) {

            }

            strSubHeader += "<TD><I><FONT SIZE=1>";

            // In the stored header text, "#!" separates lines and "*!" stands for a comma. For
            // example "School#!Room 5*! Floor 2" gives two lines, the second being "Room 5, Floor
            // 2".
            String[] lines = headerText.split("#!");

            for (int j = 0; j < lines.length; j++) {
                strSubHeader += lines[j].replace("*!", ",") + "<BR>";
            }
            strSubHeader += "</I></TD>" +
                    "</TR>";

            strSubHeader += "</TABLE>";
            strSubHeader += "<BR><BR>";

        }
            
        else if (!headerText.equals("")) {
            String[] lines = headerText.split("#!");
            for (int j = 0; j < lines.length; j++) {
                strSubHeader += lines[j].replace("*!",",") + "<BR>";
            }
            strSubHeader += "<BR><BR>";
        }

        strPdfBuilder.append(strSubHeader);

        // page-break-inside: avoid keeps a class row from being split across PDF pages.
        strPdfBuilder.append("<html>" + "<head><style type=" +
                "\"text/css\">\n" +
                "tr { page-break-inside:avoid }" +
                "</style>" + getHtmlStyle() + "</head>");


        if (!hasLifetimeAccess&&!hasPremium) {
            strPdfBuilder.append("<div class = " + "\"watermark\"><I>" + getString(R.string.cal_label_free_version) + "</I></div>");
        }
        
        // Example: five visible days give columns of 1000 / 5 = 200 px.
        int numVisibleDays = 0;
        for (int i = 0; i < 7; i++) {
            if (GlobalVar.sharedConfig.visibleDays[i])
                numVisibleDays++;
        }

        int dayColumnWidth = 1000 / numVisibleDays;

        strPdfBuilder.append("<table width=\"100%\" border=0><tr>");

        for (int i = 0; i < 7; i++) {
            if (GlobalVar.sharedConfig.visibleDays[i]) {
                // Absolute day of this column, used for the holiday check, the class date ranges
                // and the time text.
                int fullDayInt = helper.getAbsoluteDay(weekDates[i]);

                // One week type for the whole shown week; it is 0 outside two-week mode.
                int weekType = 0;
                if (GlobalVar.sharedConfig.twoWeekSchedule)
                    weekType = GlobalVar.weekTypes[currentWeekIndex];

                List<Integer> classList;

                if (GlobalVar.isHoliday[fullDayInt]) {
                    strPdfBuilder.append("<td valign=\"top\"><table cellpadding=\"4\">");

                    // Short month name followed by the day number already shown in the header.
                    Format formatter = new SimpleDateFormat("MMM", Locale.getDefault());

                    strPdfBuilder.append("<tr><td style=\"" + " text-align:center;" + " width:" + dayColumnWidth + "px; max-width:" + dayColumnWidth + "px\">" + "<font size = " + "\"2\">"
                            + dayNameViews[i].getText().toString() + "<br><FONT SIZE = " + "\"1\">"
                            + formatter.format(weekDates[i].getTimeInMillis()) + " " + dayNumberViews[i].getText().toString() + "</font></td></tr>");

                    strPdfBuilder.append("<tr><td width=\"" + dayColumnWidth + "px\" style=\"" +
                            " text-align:center;" +
                            " width:" + dayColumnWidth + "px; max-width:100px; overflow: hidden; word-break: normal;" + "\"" +
                            " class=\"roundAll\" bgcolor=\"F0F0F0\"" + "><FONT COLOR = \"797979\"><FONT SIZE = " + "\"2\"" + ">" + GlobalVar.holidayNames[fullDayInt] + "</font>");

                    strPdfBuilder.append("</td></tr>");


                } else {
                    classList = getClassesForDay(i, weekType, fullDayInt);

                    strPdfBuilder.append("<td valign=\"top\"><table cellpadding=\"4\">");

                    Format formatter = new SimpleDateFormat("MMM", Locale.getDefault());

                    strPdfBuilder.append("<tr><td style=\"" + " text-align:center;" + " width:" + dayColumnWidth + "px; max-width:" + dayColumnWidth + "px\">" + "<font size = " + "\"2\">"
                            + dayNameViews[i].getText().toString() + "<br><FONT SIZE = " + "\"1\">"
                            + formatter.format(weekDates[i].getTimeInMillis()) + " " + dayNumberViews[i].getText().toString() + "</font></td></tr>");

                    for (int j = 0; j < classList.size(); j++) {
                        // The class name is drawn in its own hex color inside a light, rounded
                        // cell.
                        strPdfBuilder.append("<tr><td width=\"" + dayColumnWidth + "px\" style=\"" +
                                " text-align:center;" +
                                " width:" + dayColumnWidth + "px; max-width:100px; overflow: hidden; word-break: normal;" + "\"" +
                                " class=\"roundAll\" bgcolor=\"F0F0F0\"" + "><FONT COLOR = \"" + GlobalVar.names.get(classList.get(j)).colorHex + "\"><FONT SIZE = " + "\"2\"" + ">" + GlobalVar.names.get(classList.get(j)).className + "</font>");

                        // The time comes from ScheduleHelper's formatter for this date, not from
                        // formatTimeRange in this class.
                        strPdfBuilder.append("<br><FONT SIZE = " + "\"1\">" + helper.formatTimeRange(this, classList.get(j), fullDayInt) + "<br><br></font>");

                        // Each non-empty note kind becomes a left-aligned block headed by its
                        // configured title. A <br> follows each kind whether or not it was
                        // written.
                        String displayedText = "<FONT COLOR = \"212121\">";

                        if (!standardNotes[classList.get(j)][i].equals(""))
                            displayedText += "<div align=" + "\"left\">" +

                                    "<FONT SIZE = " + "\"1\"" + "><B>" + GlobalVar.sharedConfig.standardTitle + ":&nbsp" + "</font></B><FONT SIZE = " + "\"1\"" + ">" +
                                    standardNotes[classList.get(j)][i].replace("\n", "<br>") + "</font>" + "</div>";

                        displayedText += "<br>";

                        if (!lessonNotes[classList.get(j)][i].equals(""))
                            displayedText += "<div align=" + "\"left\">" +

                                    "<FONT SIZE = " + "\"1\"" + "><B>" + GlobalVar.sharedConfig.lessonNotesTitle + ":&nbsp" + "</font></B><FONT SIZE = " + "\"1\"" + ">" +
                                    lessonNotes[classList.get(j)][i].replace("\n", "<br>") + "</font>" + "</div>";

                        displayedText += "<br>";

                        if (!homeworkNotes[classList.get(j)][i].equals(""))
                            displayedText += "<div align=" + "\"left\">" +

                                    "<FONT SIZE = " + "\"1\"" + "><B>" + GlobalVar.sharedConfig.homeworkTitle + ":&nbsp</B>" + "</font><FONT SIZE = " + "\"1\"" + ">" +
                                    homeworkNotes[classList.get(j)][i].replace("\n", "<br>") + "</font>" + "</div>";

                        strPdfBuilder.append(displayedText);

                        strPdfBuilder.append("</td></tr>");
                    }
                }

                strPdfBuilder.append("</table></td>");
            }
        }

        strPdfBuilder.append("</tr></table>");

        return strPdfBuilder.toString();
    }

    //Returns a list of index values indicating the classes that meet (or have notes) on a certain day of the week
    public List<Integer> getClassesForDay(int dayOfWeek, int weekType, int dayNumber) {
        // Returns indexes into GlobalVar.names for one day: timed classes in ascending start
        // order, then untimed ones (start -1). dayOfWeek is the weekday index, 0 for Sunday to 6
        // for Saturday, and also the column in the note arrays. dayNumber is the absolute day
        // number. weekType 0 selects week 1 meeting days; any other value selects week 2.
        ScheduleHelper helper = new ScheduleHelper();
        Calendar cal = Calendar.getInstance();
        // Calendar set to the absolute day's millis, which is compared with each class's date
        // range.
        cal.setTimeInMillis(helper.getDayMillis(dayNumber));

        List<Integer> classList = new ArrayList<>();
        List<Integer> timeList = new ArrayList<>();

        if (weekType == 0) {
            for (int i = 0; i < GlobalVar.names.size(); i++) {

                // The start bound is moved one day earlier, so a day whose millis fall up to 24
                // hours before startDate still counts; endDate is used as it is.
                long startTime = GlobalVar.names.get(i).startDate - (long) 24 * 60 * 60 * 1000;
                long endTime = GlobalVar.names.get(i).endDate;
                // A startDate of 0 means no date range, so the class is listed on every date.
                if ((GlobalVar.names.get(i).startDate == 0 || (startTime <= cal.getTimeInMillis() && endTime >= cal.getTimeInMillis()))) {
                    // A class is listed when it meets on this weekday or has any note in this
                    // column of the shown week, so notes written on other days stay visible.
                    if (GlobalVar.names.get(i).meetsWeek1[dayOfWeek] || hasNotes(i, dayOfWeek)) {
                        classList.add(i);
                        timeList.add(helper.getStartTime(i, dayNumber));
                    }
                }
            }
        } else {
            for (int i = 0; i < GlobalVar.names.size(); i++) {
                long startTime = (GlobalVar.names.get(i).startDate - (long)24 * 60 * 60 * 1000);
                long endTime = (GlobalVar.names.get(i).endDate);

                if ((GlobalVar.names.get(i).startDate == 0 || (startTime <= cal.getTimeInMillis() && endTime >= cal.getTimeInMillis()))) {
                    if (GlobalVar.names.get(i).meetsWeek2[dayOfWeek] || hasNotes(i, dayOfWeek)) {
                        classList.add(i);
                        timeList.add(helper.getStartTime(i, dayNumber));
                    }
                }
            }
        }


        int listSwapTotal;

        //Sorts the classes by their start time
        if (classList.size() > 0) {

            // Two bubble passes. The first sorts times in descending order, which moves every -1
            // to the end. The second sorts ascending, swapping only pairs where neither time is
            // -1. Example: [-1, 600, 480] becomes [600, 480, -1], then [480, 600, -1].
            listSwapTotal = 1;
            while (listSwapTotal != 0) {
                listSwapTotal = 0;
                for (int j = 0; j < classList.size() - 1; j++) {
                    if (timeList.get(j) < timeList.get(j + 1)) {
                        int tempID = classList.get(j);
                        classList.set(j, classList.get(j + 1));
                        classList.set(j + 1, tempID);

                        int tempTime = timeList.get(j);
                        timeList.set(j, timeList.get(j + 1));
                        timeList.set(j + 1, tempTime);
                        listSwapTotal++;
                    }
                }
            }

            listSwapTotal = 1;
            while (listSwapTotal != 0) {
                listSwapTotal = 0;
                for (int j = 0; j < classList.size() - 1; j++) {
                    if (timeList.get(j) != -1 && timeList.get(j + 1) != -1) {
                        if (timeList.get(j) > timeList.get(j + 1)) {
                            int tempID = classList.get(j);
                            classList.set(j, classList.get(j + 1));
                            classList.set(j + 1, tempID);

                            int tempTime = timeList.get(j);
                            timeList.set(j, timeList.get(j + 1));
                            timeList.set(j + 1, tempTime);
                            listSwapTotal++;
                        }
                    }
                }
            }
        }
        return classList;
    }

    //--------------------------
    //Returns the formatted start and end time of the class on the given day of the week,
    //or an empty string if no time is set
    public String getClassTimeText(int classID, int dayOfWeek, int weekType) {
        // Index 7 of each time array holds the shared time used when sameTime is set for that
        // week; indexes 0 to 6 are per weekday with 0 on Sunday. A -1 at either end means no time
        // and returns "". For example, 480 and 525 format as 8:00 to 8:45.
        String classTimeText;

        int classStartTime;
        int classEndTime;

        if (weekType == 0) {
            if (GlobalVar.names.get(classID).sameTimeWeek1) {
                classStartTime = GlobalVar.names.get(classID).startTimeWeek1[7];
                classEndTime = GlobalVar.names.get(classID).endTimeWeek1[7];

                if (classStartTime != -1 && classEndTime != -1) {
                    classTimeText = formatTimeRange(classStartTime, classEndTime);
                }
                else
                    return "";
            }
            else {
                classStartTime = GlobalVar.names.get(classID).startTimeWeek1[dayOfWeek];
                classEndTime = GlobalVar.names.get(classID).endTimeWeek1[dayOfWeek];

                if (classStartTime != -1 && classEndTime != -1) {
                    classTimeText = formatTimeRange(classStartTime, classEndTime);


                } else {
                    return "";
                }
            }
        } else {
            if (GlobalVar.names.get(classID).sameTimeWeek2) {
                classStartTime = GlobalVar.names.get(classID).startTimeWeek2[7];
                classEndTime = GlobalVar.names.get(classID).endTimeWeek2[7];

                if (classStartTime != -1 && classEndTime != -1) {
                    classTimeText = formatTimeRange(classStartTime, classEndTime);


                } else {
                    return "";
                }
            } else {
                classStartTime = GlobalVar.names.get(classID).startTimeWeek2[dayOfWeek];
                classEndTime = GlobalVar.names.get(classID).endTimeWeek2[dayOfWeek];

                if (classStartTime != -1 && classEndTime != -1) {
                    classTimeText = formatTimeRange(classStartTime, classEndTime);


                } else {
                    return "";

                }
            }
        }

        return classTimeText;
    }

//-------------------------------------------
    //Launches IndividualClassView activity, passing in classID and deviceType, starting new activity

    public void openClassView(int classIndex) {
        // Both open methods take an index into GlobalVar.names. The class view receives it under
        // "classID", while ClassInfo receives it under "classId".
        Intent winClassView = new Intent(ClassCalendar.this, IndividualClassView.class);
        winClassView.putExtra("scale", density);
        winClassView.putExtra("classID", classIndex);
        winClassView.putExtra("deviceType", deviceType);
        startActivity(winClassView);
    }
    //-------------------------------------------
    //Launches ClassInfo activity, passing in classID and deviceType, starting new activity

    public void openClassInfo(int classIndex) {
        Intent winClassInfo = new Intent(ClassCalendar.this, ClassInfo.class);
        winClassInfo.putExtra("scale", density);
        winClassInfo.putExtra("deviceType", deviceType);
        winClassInfo.putExtra("classId", classIndex);
        startActivity(winClassInfo);
    }
    //Goes forward one week in the weekly display grid
    //If twoWeekSchedule is enabled, updates the week type label for the new week
    public void goNextWeek() {
        // Moves one week forward only while the last shown day is before a fixed year; otherwise a
        // message is shown and nothing changes. In two-week mode the index steps by one, since the
        // next week is the next index. The old note listeners are detached and both lists emptied
        // before the new week loads.
        if (weekDates[6].get(Calendar.YEAR) < 2026) {
            if (GlobalVar.sharedConfig.twoWeekSchedule) {
                currentWeekIndex++;

                if (GlobalVar.weekTypes[currentWeekIndex] == 0)
                    weekTypeLabel.setText(getString(R.string.cal_setting_week) + " 1");
                else
                    weekTypeLabel.setText(getString(R.string.cal_setting_week) + " 2");
            }

            shiftWeekForward();

            if (GlobalVar.names.size() > 0) {
                for (int i = 0; i< dataQueries.size(); i++) {
                    dataQueries.get(i).removeEventListener(dataListeners.get(i));
                }
                dataQueries = new ArrayList<>();
                dataListeners = new ArrayList<>();

                loadClassData(0);
            } else renderCalendar();
        } else
            showMessage(getString(R.string.a_message_dialog_title_canceled), getString(R.string.add_msg_error_cant_go_to_after_2025));
    }

    //Goes back one week in the weekly display grid
    //If twoWeekSchedule is enabled, updates the week type label for the new week
    public void goPrevWeek() {
        // Moves back only while the first shown day's year is above a fixed year and its absolute
        // day number is above 1, which keeps the day numbers and the week index from going below
        // their start; otherwise a message is shown.
        ScheduleHelper helper = new ScheduleHelper();

        int currentYearInt = weekDates[0].get(Calendar.YEAR);
        int firstDayNumber = helper.getAbsoluteDay(weekDates[0]);
        if (currentYearInt > 2022 && firstDayNumber > 1) {

            if (GlobalVar.sharedConfig.twoWeekSchedule) {
                currentWeekIndex--;
                if (GlobalVar.weekTypes[currentWeekIndex] == 0)
                    weekTypeLabel.setText(getString(R.string.cal_setting_week) + " 1");
                else
                    weekTypeLabel.setText(getString(R.string.cal_setting_week) + " 2");
            }

            shiftWeekBack();

            if (GlobalVar.names.size() > 0) {
                for (int i = 0; i< dataQueries.size(); i++) {
                    dataQueries.get(i).removeEventListener(dataListeners.get(i));
                }
                dataQueries = new ArrayList<>();
                dataListeners = new ArrayList<>();

                loadClassData(0);
            } else renderCalendar();
        } else
            showMessage(getString(R.string.a_message_dialog_title_canceled), getString(R.string.add_msg_error_cant_go_to_before_2022));
    }

    //Navigates to the current week, based on the current date of the device
    public void goToCurrentWeek() {
        // Resets to the Sunday-based week that contains today, as the Today button does, and also
        // detaches the old note listeners before reloading.
        Calendar today = Calendar.getInstance();
        int todayDayOfWeekInt = today.get(Calendar.DAY_OF_WEEK);

        weekDates[0] = Calendar.getInstance();


        weekDates[0].add(Calendar.DATE, -todayDayOfWeekInt + 1);

        int startDayInt = weekDates[0].get(Calendar.DATE);
        dayNumberViews[0].setText("" + startDayInt);

        for (int i = 1; i < 7; i++) {
            weekDates[i].setTime(weekDates[i-1].getTime());
            weekDates[i].add(Calendar.DATE, 1);

            int dayInt = weekDates[i].get(Calendar.DATE);
            dayNumberViews[i].setText("" + dayInt);
        }
        if (GlobalVar.sharedConfig.twoWeekSchedule) {

            ScheduleHelper helper = new ScheduleHelper();
            currentWeekIndex = helper.getWeekIndex(weekDates[1]);
            if (GlobalVar.weekTypes[currentWeekIndex] == 0)
                weekTypeLabel.setText(getString(R.string.cal_setting_week) + " 1");
            else
                weekTypeLabel.setText(getString(R.string.cal_setting_week) + " 2");
        }
        highlightToday();

        if (GlobalVar.names.size() > 0) {
            for (int i = 0; i< dataQueries.size(); i++) {
                dataQueries.get(i).removeEventListener(dataListeners.get(i));
            }
            dataQueries = new ArrayList<>();
            dataListeners = new ArrayList<>();

            loadClassData(0);
        } else renderCalendar();
    }

    /**
     * The answer comes from the device's 12/24-hour setting for this context.
     */
    public boolean is24HourFormat(Locale locale) {
        return android.text.format.DateFormat.is24HourFormat(ClassCalendar.this);
    }



    //Returns true if any notes exist for the given class number and day of the week, false if empty
    public boolean hasNotes(int classID, int dayOfWeek) {
        // dayOfWeek is a column of the shown week, so the check reflects only the week currently
        // loaded; any non-empty kind is enough.
        if (!standardNotes[classID][dayOfWeek].isEmpty())
            return true;
        else if (!lessonNotes[classID][dayOfWeek].isEmpty())
            return true;
        else if (!homeworkNotes[classID][dayOfWeek].isEmpty())
            return true;
        else
            return false;
    }




    //Loads the notes of the given class for the displayed week from "users/(user's UID)/data",
    //then continues with the next class, and renders the calendar after the last one
    public void loadClassData(int classID) {
        // Loads classes one at a time. Each class's listener fills that class's notes on its first
        // result and then calls the next class, and the last class calls renderCalendar. Listeners
        // stay attached, so a later change in class k fires again, reloads every class after k and
        // re-renders.
        ScheduleHelper helper = new ScheduleHelper();

        Log.e("CP3", classID + " - " + dataQueries.size() + " query size before");

        // Listeners from position classID onward belong to an earlier round. They are removed from
        // the end until exactly classID remain, so the new query lands at position classID. For
        // example, three loaded classes and a repeated call for class 1 remove positions 2 and 1,
        // leaving one.
        if (dataQueries.size() > classID) {

            int querySize = dataQueries.size();
            for (int i = classID; i < querySize; i++) {


                dataQueries.get(dataQueries.size() - 1).removeEventListener(dataListeners.get(dataQueries.size() - 1));
                dataQueries.remove(dataQueries.size() - 1);
                dataListeners.remove(dataListeners.size() - 1);

                Log.e("CP3", classID + " - " + dataQueries.size() + " query during removal");
                Log.e("CP3", classID + " - " + dataListeners.size() + " listener during removal");

            }
        }
        //Finds the day number at the beginning of the week
        int loadDayNumber = helper.getAbsoluteDay(weekDates[0]);

        Log.e("CP3", classID + " - " + dataQueries.size() + " query size after");

        Log.e("CP3", loadDayNumber + " loadDayNumber");
        // Fetches only the entries whose dayInt runs from the Sunday's absolute day to six days
        // later, which is the shown week. The user's uid forms the path, so auth must hold a
        // signed-in user.
        Query dataQuery = database.getReference().child("users").child(auth.getUid()).child("data/" + GlobalVar.names.get(classID).dataKey).orderByChild("dayInt").startAt(loadDayNumber).endAt(loadDayNumber + 6);
        dataQueries.add(dataQuery);

        int finalClassID = classID;
        ValueEventListener dataListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Clears this class's slots first, so days whose entry was removed read as empty.
                for (int i = 0; i < 7; i++) {
                    dayEntryKeys[finalClassID][i] = "";
                    standardNotes[finalClassID][i] = "";
                    lessonNotes[finalClassID][i] = "";
                    homeworkNotes[finalClassID][i] = "";
                }

                if (snapshot.exists()) {
                    Log.e("CP3", "has data");
                    for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                        if (dataSnapshot.hasChild("dayInt")) {
                            int dayInt = Integer.parseInt(dataSnapshot.child("dayInt").getValue().toString());

                            // The offset from the week start is the column; for example, week
                            // start 400 and dayInt 403 fill column 3, Wednesday.
                            dayEntryKeys[finalClassID][dayInt - loadDayNumber] = dataSnapshot.getKey();

                            // Children s, n and hw hold the standard, lesson and homework notes; a
                            // missing child leaves its slot empty.
                            if (dataSnapshot.hasChild("s")) {
                                String standardText = dataSnapshot.child("s").getValue().toString();
                                standardNotes[finalClassID][dayInt - loadDayNumber] = standardText;
                            }

                            if (dataSnapshot.hasChild("n")) {

                                String lessonNoteText = dataSnapshot.child("n").getValue().toString();
                                lessonNotes[finalClassID][dayInt - loadDayNumber] = lessonNoteText;
                            }

                            if (dataSnapshot.hasChild("hw")) {
                                String homeworkText = dataSnapshot.child("hw").getValue().toString();
                                homeworkNotes[finalClassID][dayInt - loadDayNumber] = homeworkText;
                            }
                        }
                    }
                }
                else
                    Log.e("CP3", "has no data");

                // Goes on to the next class or, after the last one, renders; with N classes the
                // first full round renders once after N results.
                if (finalClassID < GlobalVar.names.size() - 1) {
                    loadClassData(finalClassID + 1);
                }
                else {

                    Log.e("CP3", dataQueries.size() + " data query");

                    renderCalendar();
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };
        dataListeners.add(dataListener);
        // Uses position classID, which the trimming above made equal to the new query's position.
        dataQueries.get(classID).addValueEventListener(dataListeners.get(classID));
    }

    //Pulls holiday labels from the Firebase path "users/(user's UID)/holidays"
    //The data is then loaded into the GlobalVar.isHoliday[x], GlobalVar.holidayNames[x],
    //and GlobalVar.labels variables
    public void listenHolidays() {

        // Each holiday child is keyed by its day number, with the name as its value. All arrays
        // are cleared first, so removed holidays disappear. The callback continues the chain with
        // loadClassData(0), or renders directly when there are no classes.
        if (holidaysRef != null && holidaysListener != null)
            holidaysRef.removeEventListener(holidaysListener);
        holidaysRef = database.getReference("users/" + auth.getUid() + "/holidays");
        holidaysListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                GlobalVar.labels = new ArrayList<>();
                for (int i = 0; i < GlobalVar.dayCount; i++) {
                    GlobalVar.isHoliday[i] = false;
                    GlobalVar.holidayNames[i] = "";
                }
                if (snapshot.exists()) {

                    //Iterates through all of the holidays recorded in the database
                    for (DataSnapshot holidaySnapshot : snapshot.getChildren()) {
                        int dayInt = Integer.parseInt(holidaySnapshot.getKey());

                        LabelCount labelCount = new LabelCount(holidaySnapshot.getValue().toString(), dayInt);
                        GlobalVar.labels.add(labelCount);

                        //All labels are loaded into GlobalVar.labels, only those with a positive day number
                        //are loaded into GlobalVar.holidayNames and GlobalVar.isHoliday
                        if (dayInt > 0) {
                            GlobalVar.holidayNames[dayInt] = holidaySnapshot.getValue().toString();
                            GlobalVar.isHoliday[dayInt] = true;
                        }
                    }
                }
                // Sorted ascending by day; for example days 300, 12 and 45 become 12, 45 and 300.
                GlobalVar.labels.sort(new Comparator<LabelCount>() {
                    @Override
                    public int compare(LabelCount t1, LabelCount t2) {
                        return Integer.compare(t1.date, t2.date);
                    }
                });
                // Rebuilds the options menu, whose items depend on the loaded data.
                invalidateOptionsMenu();

                if (GlobalVar.names.size() > 0)
                    loadClassData(0);
                else
                    renderCalendar();

            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };
        holidaysRef.addValueEventListener(holidaysListener);
    }

    //Clears the day header row and the day columns so they can be populated with a new set of classes
    public void resetGridViews() {
        // The header row is rebuilt with the visible days only, in order. Class cells and spacers
        // leave their columns here, which must happen before renderCalendar adds them again.
        dayHeaderLayout.removeAllViews();
        for (int i = 0; i < 7; i++) {
            if (GlobalVar.sharedConfig.visibleDays[i])
                dayHeaderLayout.addView(dayHeaderCells[i]);
        }


        classGrid.removeAllViews();

        for (int i = 0; i < 7; i++) {
            dayColumns[i].removeAllViews();
        }
    }

    //Loads the settings from "users/(user's UID)/settings", then starts listening to the classes
    public void listenSettings() {
        // First link of the load chain. Every settings change rewrites GlobalVar.sharedConfig and
        // weekTypes, then calls listenClasses, which restarts the whole reload. A missing settings
        // node gets a fresh trial: count 30, an expiry 30 days ahead, Monday-to-Friday days and
        // alternating week types.
        if (settingsRef != null && settingsListener != null)
            settingsRef.removeEventListener(settingsListener);
        settingsRef = database.getReference("users/" + auth.getUid() + "/settings");
        settingsListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (!snapshot.exists()) {
                    int daysTillFive = 30;
                    GlobalVar.count = daysTillFive;
                    // expireDate is stored in seconds since the epoch: now / 1000 + 30 × 86400.
                    settingsRef.child("expireDate").setValue(System.currentTimeMillis() / 1000 + (long) daysTillFive * 24 * 60 * 60);
                    GlobalVar.sharedConfig.twoWeekSchedule = false;
                    GlobalVar.sharedConfig.sixDaySchedule = false;
                    GlobalVar.sharedConfig.classOrderByTime = true;
                    GlobalVar.sharedConfig.lessonSizeByTime = true;
                    GlobalVar.sharedConfig.visibleDays[0] = false;
                    GlobalVar.sharedConfig.visibleDays[1] = true;
                    GlobalVar.sharedConfig.visibleDays[2] = true;
                    GlobalVar.sharedConfig.visibleDays[3] = true;
                    GlobalVar.sharedConfig.visibleDays[4] = true;
                    GlobalVar.sharedConfig.visibleDays[5] = true;
                    GlobalVar.sharedConfig.visibleDays[6] = false;

                    // Default week types alternate 0, 1, 0, 1 from index 0 up to maxWeeks - 1.
                    for (int i = 0; i < maxWeeks; i++) {
                        if (i % 2 == 0)
                            GlobalVar.weekTypes[i] = 0;
                        else
                            GlobalVar.weekTypes[i] = 1;
                    }
                    boolean connected = GlobalVar.sharedConfig.connected;
                }
                else {

                    if (snapshot.hasChild("expireDate")) {
                        // Days left from the stored expiry in seconds, truncated toward zero. For
                        // example, an expiry 10.5 days ahead gives 10, and an expiry less than a
                        // day past gives 0 rather than a negative number.
                        double expireDate = Double.parseDouble(snapshot.child("expireDate").getValue().toString());
                        int dateDiffDays = (int) ((1000.0 * expireDate - System.currentTimeMillis()) / (1000.0 * 60 * 60 * 24));
                        GlobalVar.count = dateDiffDays;

                        // When the trial has ended and the stored value is above the fixed
                        // constant, both the count and the stored value are set from that
                        // constant. Later reads then no longer enter this branch.
                        if (dateDiffDays < 0 && expireDate > 946713600.0) {
                            GlobalVar.count = (int) ((946713600000.0 - System.currentTimeMillis()) / (1000.0 * 60 * 60 * 24));
                            settingsRef.child("expireDate").setValue(946713600.0);
                        }
                    } else {
                        int initialDays = 30;
                        GlobalVar.count = initialDays;
                        settingsRef.child("expireDate").setValue(System.currentTimeMillis() / 1000 + (long) initialDays * 24 * 60 * 60);
                    }

                    // Flags may arrive as any type and are parsed from their text; a missing key
                    // means false.
                    if (snapshot.hasChild("twoWeekSchedule")) {
                        Object scheduleTypeObject = snapshot.child("twoWeekSchedule").getValue();
                        GlobalVar.sharedConfig.twoWeekSchedule = Boolean.valueOf(scheduleTypeObject.toString());
                    } else
                        GlobalVar.sharedConfig.twoWeekSchedule = false;

                    if (snapshot.hasChild("sixDaySchedule")) {
                        Object sixDaysObject = snapshot.child("sixDaySchedule").getValue();
                        GlobalVar.sharedConfig.sixDaySchedule = Boolean.valueOf(sixDaysObject.toString());
                    } else
                        GlobalVar.sharedConfig.sixDaySchedule = false;

                    if (snapshot.hasChild("classOrderByTime")) {
                        Object classOrderObject = snapshot.child("classOrderByTime").getValue();
                        GlobalVar.sharedConfig.classOrderByTime = Boolean.valueOf(classOrderObject.toString());
                    } else
                        GlobalVar.sharedConfig.classOrderByTime = false;

                    if (snapshot.hasChild("classOrderByTime")) {
                        Object classOrderObject = snapshot.child("classOrderByTime").getValue();
                        GlobalVar.sharedConfig.classOrderByTime = Boolean.valueOf(classOrderObject.toString());
                    } else
                        GlobalVar.sharedConfig.classOrderByTime = false;

                    if (snapshot.hasChild("lessonSizeByTime")) {
                        Object lessonSizeObject = snapshot.child("lessonSizeByTime").getValue();
                        GlobalVar.sharedConfig.lessonSizeByTime = Boolean.valueOf(lessonSizeObject.toString());
                    } else
                        GlobalVar.sharedConfig.lessonSizeByTime = false;

                    // Week types are stored as text that starts with a placeholder element (see
                    // weekTypePopup), so week i is element i + 1. Stored entries are read only
                    // while the array is longer than i + 3; the remaining weeks fall back to
                    // alternation.
                    if (snapshot.hasChild("twoWeekIntString")) {
                        String[] twoWeekStringArray = snapshot.child("twoWeekIntString").getValue().toString().split(",");

                        for (int i = 0; i < maxWeeks; i++) {
                            if (twoWeekStringArray.length > i + 3) {
                                GlobalVar.weekTypes[i] = Integer.parseInt(twoWeekStringArray[i+1]);
                            } else {
                                if (i % 2 == 0)
                                    GlobalVar.weekTypes[i] = 0;
                                else
                                    GlobalVar.weekTypes[i] = 1;
                            }
                        }
                    } else {
                        for (int i = 0; i < maxWeeks; i++) {
                            if (i % 2 == 0)
                                GlobalVar.weekTypes[i] = 0;
                            else
                                GlobalVar.weekTypes[i] = 1;
                        }
                    }

                    if (snapshot.hasChild("sixDayIntString")) {
                        snapshot.child("sixDayIntString").getValue();
                    }

                    // Seven "true"/"false" values from Sunday to Saturday, and visibleDayCount
                    // counts the true ones. For example "false,true,true,true,true,true,false"
                    // gives 5.
                    if (snapshot.hasChild("visibleDays")) {
                        String[] visibleDaysStringArray = snapshot.child("visibleDays").getValue().toString().split(",");

                        visibleDayCount = 0;
                        for (int i = 0; i < 7; i++) {
                            if (visibleDaysStringArray[i].equals("true")) {
                                GlobalVar.sharedConfig.visibleDays[i] = true;
                                visibleDayCount++;
                            } else
                                GlobalVar.sharedConfig.visibleDays[i] = false;
                        }
                    } else {
                        visibleDayCount = 5;
                        GlobalVar.sharedConfig.visibleDays[0] = false;
                        GlobalVar.sharedConfig.visibleDays[1] = true;
                        GlobalVar.sharedConfig.visibleDays[2] = true;
                        GlobalVar.sharedConfig.visibleDays[3] = true;
                        GlobalVar.sharedConfig.visibleDays[4] = true;
                        GlobalVar.sharedConfig.visibleDays[5] = true;
                        GlobalVar.sharedConfig.visibleDays[6] = false;
                    }

                    if (snapshot.hasChild("eventColor")) {
                        Object eventColorObject = snapshot.child("eventColor").getValue();
                        GlobalVar.sharedConfig.eventColor = eventColorObject.toString();
                    }

                    // Note titles fall back to the app's strings when they are not stored. They
                    // head the notes in the long-press dialog and in the PDF.
                    if (snapshot.hasChild("standardTitle")) {
                        Object standardTitleObject = snapshot.child("standardTitle").getValue();
                        GlobalVar.sharedConfig.standardTitle = standardTitleObject.toString();
                    } else
                        GlobalVar.sharedConfig.standardTitle = getString(R.string.shared_label_standard_note);


                    if (snapshot.hasChild("lessonNotesTitle")) {
                        Object lessonNotesTitleObject = snapshot.child("lessonNotesTitle").getValue();
                        GlobalVar.sharedConfig.lessonNotesTitle = lessonNotesTitleObject.toString();
                    } else
                        GlobalVar.sharedConfig.lessonNotesTitle = getString(R.string.button_label_lesson_notes);

                    if (snapshot.hasChild("homeworkTitle")) {
                        Object homeworkNotesTitleObject = snapshot.child("homeworkTitle").getValue();
                        GlobalVar.sharedConfig.homeworkTitle = homeworkNotesTitleObject.toString();
                    } else
                        GlobalVar.sharedConfig.homeworkTitle = getString(R.string.cp1_label_homework);

                    if (snapshot.hasChild("pdfHeaderText")) {
                        Object pdfHeaderTextObject = snapshot.child("pdfHeaderText").getValue();
                        GlobalVar.sharedConfig.pdfHeaderText = pdfHeaderTextObject.toString();
                    }
                }
                invalidateOptionsMenu();
                // Settings first, then classes: every settings change calls listenClasses again,
                // which replaces its listener.
                listenClasses();
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };
        settingsRef.addValueEventListener(settingsListener);
    }

    /**
     * Rebuilds GlobalVar.names from scratch on each change, ordered by creationTime, and skips
     * children without className. Each entry's index is its position in the list, which the note
     * arrays and cell tags use. It then starts listenHolidays.
     */
    public void listenClasses() {
        if (classesQuery != null && classesListener != null)
            classesQuery.removeEventListener(classesListener);
        classesQuery = database.getReference("users/" + auth.getUid() + "/classInfo").orderByChild("creationTime");
        classesListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                GlobalVar.names = new ArrayList<>();
                //loop through class data

                if (snapshot.hasChildren()) {
                    for (DataSnapshot classSnapshot : snapshot.getChildren()) {

                        String childID = classSnapshot.getKey();

                        if (classSnapshot.hasChild("className")) {

                            String className = classSnapshot.child("className").getValue().toString();
                            ScheduleEntry newClass = new ScheduleEntry(className, childID);

                            if (classSnapshot.hasChild("classColorHex")) {
                                newClass.colorHex = classSnapshot.child("classColorHex").getValue().toString();
                            }

                            if (classSnapshot.hasChild("creationTime")) {
                                // creationTime may be stored with decimals, so it is parsed as a
                                // double and truncated.
                                newClass.creationTime = (int) Double.valueOf(classSnapshot.child("creationTime").getValue().toString()).doubleValue();
                            }

                            if (classSnapshot.hasChild("visible")) {
                                newClass.visible = Boolean.parseBoolean(classSnapshot.child("visible").getValue().toString());
                            }

                            if (classSnapshot.hasChild("standardInt")) {
                                newClass.standardIndex = Integer.parseInt(classSnapshot.child("standardInt").getValue().toString());
                            }

                            if (classSnapshot.hasChild("sameTimeWeek1")) {
                                newClass.sameTimeWeek1 = Boolean.parseBoolean(classSnapshot.child("sameTimeWeek1").getValue().toString());
                            }

                            String[] daysWeekDay1Array = null;

                            if (classSnapshot.hasChild("daysMeetWeek1")) {
                                // Meeting days are seven comma-separated booleans starting on
                                // Sunday; each time array holds eight integers, index 7 being the
                                // shared time.
                                daysWeekDay1Array = classSnapshot.child("daysMeetWeek1").getValue().toString().split(",");

                                for (int i = 0; i < 7; i++) {

                                    if (daysWeekDay1Array[i].equals("true")) {
                                        newClass.meetsWeek1[i] = true;
                                    } else
                                        newClass.meetsWeek1[i] = false;
                                }
                            }

                            if (classSnapshot.hasChild("startTimeWeek1")) {
                                String[] startTimesWeek1Array = classSnapshot.child("startTimeWeek1").getValue().toString().split(",");

                                for (int i = 0; i < 8; i++) {
                                    newClass.startTimeWeek1[i] = Integer.parseInt(startTimesWeek1Array[i]);
                                }
                            }

                            if (classSnapshot.hasChild("endTimeWeek1")) {
                                String[] endTimesWeek1Array = classSnapshot.child("endTimeWeek1").getValue().toString().split(",");

                                for (int i = 0; i < 8; i++) {
                                    newClass.endTimeWeek1[i] = Integer.parseInt(endTimesWeek1Array[i]);
                                }
                            }

                            if (classSnapshot.hasChild("sameTimeWeek2")) {
                                newClass.sameTimeWeek2 = Boolean.parseBoolean(classSnapshot.child("sameTimeWeek2").getValue().toString());
                            }

                            if (classSnapshot.hasChild("daysMeetWeek2")) {
                                String[] daysWeek2Array = classSnapshot.child("daysMeetWeek2").getValue().toString().split(",");
                                for (int i = 0; i < 7; i++) {
                                    if (daysWeek2Array[i].equals("true")) {
                                        newClass.meetsWeek2[i] = true;
                                    } else
                                        newClass.meetsWeek2[i] = false;
                                }
                            }

                            if (classSnapshot.hasChild("startTimeWeek2")) {
                                String[] startTimesWeek2Array = classSnapshot.child("startTimeWeek2").getValue().toString().split(",");

                                for (int i = 0; i < 8; i++) {
                                    newClass.startTimeWeek2[i] = Integer.parseInt(startTimesWeek2Array[i]);
                                }
                            }

                            if (classSnapshot.hasChild("endTimeWeek2")) {
                                String[] endTimesWeek2Array = classSnapshot.child("endTimeWeek2").getValue().toString().split(",");

                                for (int i = 0; i < 8; i++) {
                                    newClass.endTimeWeek2[i] = Integer.parseInt(endTimesWeek2Array[i]);
                                }
                            }

                            if (classSnapshot.hasChild("sameTime6Days")) {
                                Object sixDaysTime = classSnapshot.child("sameTime6Days").getValue();
                            }

                            if (classSnapshot.hasChild("daysMeet6Days")) {
                                Object sixDaysMeet = classSnapshot.child("daysMeet6Days").getValue();
                            }

                            if (classSnapshot.hasChild("startTime6Days")) {
                                Object sixDaysStart = classSnapshot.child("startTime6Days").getValue();
                            }

                            if (classSnapshot.hasChild("endTime6Days")) {
                                Object sixDaysEnd = classSnapshot.child("endTime6Days").getValue();
                            }

                            if (classSnapshot.hasChild("semesterStart")) {
                                double semesterStartDouble = Double.parseDouble(classSnapshot.child("semesterStart").getValue().toString());
                                // Stored in seconds and kept here in milliseconds, like startDate
                                // and endDate below.
                                newClass.semesterStart = (long) (semesterStartDouble * 1000);
                            }

                            if (classSnapshot.hasChild("semesterEnd")) {
                                double semesterEndDouble = Double.parseDouble(classSnapshot.child("semesterEnd").getValue().toString());
                                newClass.semesterEnd = (long) (semesterEndDouble * 1000);
                            }

                            // classStart and classEnd become startDate and endDate in
                            // milliseconds, which getClassesForDay compares with each shown date.
                            if (classSnapshot.hasChild("classStart")) {
                                double classStartDouble = Double.parseDouble(classSnapshot.child("classStart").getValue().toString());
                                newClass.startDate = (long) (classStartDouble * 1000);
                            }

                            if (classSnapshot.hasChild("classEnd")) {
                                double classEndDouble = Double.parseDouble(classSnapshot.child("classEnd").getValue().toString());
                                newClass.endDate = (long) (classEndDouble * 1000);
                            }

                            // index equals the list position, the same number the note arrays and
                            // cell tags use.
                            newClass.index = GlobalVar.names.size();
                            GlobalVar.names.add(newClass);
                        }
                    }
                }
                // Holidays load after classes because their callback starts the note loading,
                // which needs GlobalVar.names.
                listenHolidays();
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };
        classesQuery.addValueEventListener(classesListener);
    }

    //Moves the notes of the class on the class days after startDayInt back by one class day,
    //up to the last day with notes, and clears the notes of that last day
    public void pasteNotesForward(int startDayInt, int classID) {
        // Works on notes read and written through ScheduleHelper's stored-value methods with
        // prefsEditor, not on the database arrays. A class day here is a non-holiday on which the
        // class meets for that week's type, or one that already holds notes. The method reloads
        // the shown week at the end.
        ScheduleHelper helper = new ScheduleHelper();

        String standardStr;
        String lessonNotesStr;
        String homeWorkStr;

        int lastNoteDayInt = startDayInt;

        // Scans every later day up to GlobalVar.dayCount for the last one that holds any note of
        // this class. When there is none, lastNoteDayInt stays startDayInt.
        for (int i = startDayInt + 1; i < GlobalVar.dayCount; i++) {
            standardStr = helper.getStoredValue(this, i, classID, "standard");
            lessonNotesStr = helper.getStoredValue(this, i, classID, "lesson");
            homeWorkStr = helper.getStoredValue(this, i, classID, "hw");

            if (!standardStr.equals("") || !lessonNotesStr.equals("") || !homeWorkStr.equals("")) {
                lastNoteDayInt = i;
            }
        }

        Log.e("CP2", "lastNoteInt: " + lastNoteDayInt);

        // Slot 0 is startDayInt itself, whose notes are dropped; slots 1 and up collect each later
        // class day's day number and notes.
        String[] standardNotesStringArray = new String[GlobalVar.dayCount];
        String[] lessonNotesStringArray = new String[GlobalVar.dayCount];
        String[] homeworkNotesStringArray = new String[GlobalVar.dayCount];
        int[] dayIntArray = new int[GlobalVar.dayCount];

        dayIntArray[0] = startDayInt;
        int noteCount = 1;

        // Absolute day i is taken as i days after the fixed base date set here, so tempCal follows
        // day i's date. It advances once per loop pass, holidays included.
        Calendar tempCal = Calendar.getInstance();
        tempCal.set(2020, Calendar.DECEMBER, 31);
        tempCal.add(Calendar.DATE, startDayInt + 1);

        for (int i = startDayInt + 1; i < lastNoteDayInt + 1; i++) {
            if (!GlobalVar.isHoliday[i]) {
                // DAY_OF_WEEK - 1 gives 0 for Sunday, matching the meeting arrays.
                int currentDayOfWeek = tempCal.get(Calendar.DAY_OF_WEEK) - 1;
                standardStr = helper.getStoredValue(this, i, classID, "standard");
                lessonNotesStr = helper.getStoredValue(this, i, classID, "lesson");
                homeWorkStr = helper.getStoredValue(this, i, classID, "hw");

                if (!GlobalVar.sharedConfig.twoWeekSchedule) {
                    if (!standardStr.equals("") || !lessonNotesStr.equals("") || !homeWorkStr.equals("") || GlobalVar.names.get(classID).meetsWeek1[currentDayOfWeek]) {
                        standardNotesStringArray[noteCount] = standardStr;
                        lessonNotesStringArray[noteCount] = lessonNotesStr;
                        homeworkNotesStringArray[noteCount] = homeWorkStr;
                        dayIntArray[noteCount] = i;
                        noteCount++;
                    }
                } else {
                    int weekIndex = helper.getWeekIndex(tempCal);

                    if (GlobalVar.weekTypes[weekIndex] == 0) {
                        if (!standardStr.equals("") || !lessonNotesStr.equals("") || !homeWorkStr.equals("") || GlobalVar.names.get(classID).meetsWeek1[currentDayOfWeek]) {
                            standardNotesStringArray[noteCount] = standardStr;
                            lessonNotesStringArray[noteCount] = lessonNotesStr;
                            homeworkNotesStringArray[noteCount] = homeWorkStr;
                            dayIntArray[noteCount] = i;
                            noteCount++;
                        }
                    } else {
                        if (!standardStr.equals("") || !lessonNotesStr.equals("") || !homeWorkStr.equals("") || GlobalVar.names.get(classID).meetsWeek2[currentDayOfWeek]) {
                            standardNotesStringArray[noteCount] = standardStr;
                            lessonNotesStringArray[noteCount] = lessonNotesStr;
                            homeworkNotesStringArray[noteCount] = homeWorkStr;
                            dayIntArray[noteCount] = i;
                            noteCount++;
                        }
                    }
                }
            }
            tempCal.add(Calendar.DATE, 1);
        }

        Log.e("CP2", "noteCount: " + noteCount);

        // Each slot's day receives the next slot's notes. For example, class days 10, 12 and 15
        // holding A, B and C end as B, C and empty, and A is dropped.
        for (int i = 0; i < noteCount - 1; i++) {
            helper.saveValue(this, dayIntArray[i], classID, standardNotesStringArray[i+1], "standard", prefsEditor);
            helper.saveValue(this, dayIntArray[i], classID, lessonNotesStringArray[i+1], "lesson", prefsEditor);
            helper.saveValue(this, dayIntArray[i], classID, homeworkNotesStringArray[i+1], "hw", prefsEditor);
        }


        // The last collected day is cleared. When no later class day exists, noteCount is 1 and
        // startDayInt itself is cleared.
        helper.saveValue(this, dayIntArray[noteCount-1], classID, "", "standard", prefsEditor);
        helper.saveValue(this, dayIntArray[noteCount-1], classID, "", "lesson", prefsEditor);
        helper.saveValue(this, dayIntArray[noteCount-1], classID, "", "hw", prefsEditor);
        prefsEditor.commit();

        if (GlobalVar.names.size() > 0) {
            loadClassData(0);
        }
    }

    //Moves the notes of the class from startDayInt onward forward by one class day,
    //into the next free class day after the last note, and clears the notes of startDayInt

    public void pasteNotesBackward(int startDayInt, int classID) {
        // Slot 0 is startDayInt with its notes, the next slots are the later class days up to the
        // last noted day, and one more free class day is added after them. Each day then takes the
        // previous slot's notes, and startDayInt is emptied.
        ScheduleHelper helper = new ScheduleHelper();

        String standardStr;
        String lessonNotesStr;
        String homeWorkStr;

        int lastNoteDayInt = startDayInt;
        for (int i = startDayInt + 1; i < GlobalVar.dayCount; i++) {
            standardStr = helper.getStoredValue(this, i, classID, "standard");
            lessonNotesStr = helper.getStoredValue(this, i, classID, "lesson");
            homeWorkStr = helper.getStoredValue(this, i, classID, "hw");

            if (!standardStr.equals("") || !lessonNotesStr.equals("") || !homeWorkStr.equals("")) {
                lastNoteDayInt = i;
            }
        }

        String[] standardNotesStringArray = new String[GlobalVar.dayCount];
        String[] lessonNotesStringArray = new String[GlobalVar.dayCount];
        String[] homeworkNotesStringArray = new String[GlobalVar.dayCount];
        int[] dayIntArray = new int[GlobalVar.dayCount];

        dayIntArray[0] = startDayInt;

        standardNotesStringArray[0] = helper.getStoredValue(this, startDayInt, classID, "standard");
        lessonNotesStringArray[0] = helper.getStoredValue(this, startDayInt, classID, "lesson");
        homeworkNotesStringArray[0] = helper.getStoredValue(this, startDayInt, classID, "hw");

        int noteCount = 1;

        Calendar tempCal = Calendar.getInstance();
        tempCal.set(2020, Calendar.DECEMBER, 31);
        tempCal.add(Calendar.DATE, startDayInt + 1);

        for (int i = startDayInt + 1; i < lastNoteDayInt + 1; i++) {
            if (!GlobalVar.isHoliday[i]) {
                int currentDayOfWeek = tempCal.get(Calendar.DAY_OF_WEEK) - 1;
                standardStr = helper.getStoredValue(this, i, classID, "standard");
                lessonNotesStr = helper.getStoredValue(this, i, classID, "lesson");
                homeWorkStr = helper.getStoredValue(this, i, classID, "hw");

                if (!GlobalVar.sharedConfig.twoWeekSchedule) {
                    if (!standardStr.equals("") || !lessonNotesStr.equals("") || !homeWorkStr.equals("") || GlobalVar.names.get(classID).meetsWeek1[currentDayOfWeek]) {
                        standardNotesStringArray[noteCount] = standardStr;
                        lessonNotesStringArray[noteCount] = lessonNotesStr;
                        homeworkNotesStringArray[noteCount] = homeWorkStr;
                        dayIntArray[noteCount] = i;
                        noteCount++;
                    }
                } else {
                    int weekIndex = helper.getWeekIndex(tempCal);

                    if (GlobalVar.weekTypes[weekIndex] == 0) {
                        if (!standardStr.equals("") || !lessonNotesStr.equals("") || !homeWorkStr.equals("") || GlobalVar.names.get(classID).meetsWeek1[currentDayOfWeek]) {
                            standardNotesStringArray[noteCount] = standardStr;
                            lessonNotesStringArray[noteCount] = lessonNotesStr;
                            homeworkNotesStringArray[noteCount] = homeWorkStr;
                            dayIntArray[noteCount] = i;
                            noteCount++;
                        }
                    } else {
                        if (!standardStr.equals("") || !lessonNotesStr.equals("") || !homeWorkStr.equals("") || GlobalVar.names.get(classID).meetsWeek2[currentDayOfWeek]) {
                            standardNotesStringArray[noteCount] = standardStr;
                            lessonNotesStringArray[noteCount] = lessonNotesStr;
                            homeworkNotesStringArray[noteCount] = homeWorkStr;
                            dayIntArray[noteCount] = i;
                            noteCount++;
                        }
                    }
                }
            }
            tempCal.add(Calendar.DATE, 1);
        }

        tempCal = Calendar.getInstance();
        tempCal.set(2020, Calendar.DECEMBER, 31);
        tempCal.add(Calendar.DATE, lastNoteDayInt + 1);

        boolean reachedEnd = false;

        // Finds the first non-holiday day after the last note on which the class meets for that
        // week's type; reachedEnd stops at the first one, though the loop runs on to dayCount. If
        // none is found, the last noted day's notes are not carried any further.
        for (int i = lastNoteDayInt + 1; i < GlobalVar.dayCount; i++) {
            int currentDayOfWeek = tempCal.get(Calendar.DAY_OF_WEEK) - 1;

            if (!reachedEnd) {
                if (!GlobalVar.sharedConfig.twoWeekSchedule) {
                    if (!GlobalVar.isHoliday[i] && GlobalVar.names.get(classID).meetsWeek1[currentDayOfWeek]) {
                        standardNotesStringArray[noteCount] = "";
                        lessonNotesStringArray[noteCount] = "";
                        homeworkNotesStringArray[noteCount] = "";
                        dayIntArray[noteCount] = i;
                        noteCount++;

                        Log.e("CC2", "last free day: " + i);
                        reachedEnd = true;
                    }
                } else {
                    int weekIndex = helper.getWeekIndex(tempCal);

                    if (GlobalVar.weekTypes[weekIndex] == 0) {
                        if (!GlobalVar.isHoliday[i] && GlobalVar.names.get(classID).meetsWeek1[currentDayOfWeek]) {
                            standardNotesStringArray[noteCount] = "";
                            lessonNotesStringArray[noteCount] = "";
                            homeworkNotesStringArray[noteCount] = "";
                            dayIntArray[noteCount] = i;
                            noteCount++;
                            reachedEnd = true;
                        }
                    } else {
                        if (!GlobalVar.isHoliday[i] && GlobalVar.names.get(classID).meetsWeek2[currentDayOfWeek]) {
                            standardNotesStringArray[noteCount] = "";
                            lessonNotesStringArray[noteCount] = "";
                            homeworkNotesStringArray[noteCount] = "";
                            dayIntArray[noteCount] = i;
                            noteCount++;
                            reachedEnd = true;
                        }
                    }
                }

            }

            tempCal.add(Calendar.DATE, 1);
        }

        helper.saveValue(this, dayIntArray[0], classID, "", "standard", prefsEditor);
        helper.saveValue(this, dayIntArray[0], classID, "", "lesson", prefsEditor);
        helper.saveValue(this, dayIntArray[0], classID, "", "hw", prefsEditor);

        // Example: class days 10, 12 and 15 with notes A, B and C, plus free class day 17, end as
        // empty, A, B and C.
        for (int i = 1; i < noteCount; i++) {
            helper.saveValue(this, dayIntArray[i], classID, standardNotesStringArray[i-1], "standard", prefsEditor);
            helper.saveValue(this, dayIntArray[i], classID, lessonNotesStringArray[i-1], "lesson", prefsEditor);
            helper.saveValue(this, dayIntArray[i], classID, homeworkNotesStringArray[i-1], "hw", prefsEditor);
        }

        prefsEditor.commit();
        if (GlobalVar.names.size() > 0) {
            loadClassData(0);
        }
    }

    //Merges the old "w" notes of each day into the "d" notes and removes the old entries
    public void migrateOldNotes() {

        // Converts per-day preference strings "w" + day into "d" + day. Both hold a placeholder
        // followed by 20 comma-separated class slots. A non-empty old slot is appended to the
        // matching new slot after "#!", with each "|" in it turned into "#!". The "w" key is
        // removed even when it held no notes.
        List<String> notesList;
        String notesText;

        for (int i = 0; i < GlobalVar.dayCount; i++) {
            if (prefs.contains("w" + i)) {
                notesText = prefs.getString("w" + i, "new");

                if (!notesText.equals("new")) {
                    notesList = Arrays.asList(notesText.split(","));
                    boolean hasNotes = false;
                    for (int j = 0; j < 20; j++) {
                        // Element 0 is a placeholder, so class j is element j + 1.
                        if (!notesList.get(j+1).equals("")) {
                            hasNotes = true;
                        }
                    }

                    if (hasNotes == true) {
                        List<String> standardNotesList = new ArrayList<>();
                        // The default value is the empty layout: a placeholder, empty slots and a
                        // trailing space.
                        List<String> noteList = Arrays.asList(prefs.getString("d" + i, " ,,,,,,,,,,,,,,,,,,,,, ").split(","));

                        for (int k = 0; k < 20; k++) {
                            standardNotesList.add(noteList.get(k + 1));
                        }

                        // Written as " ," plus each slot followed by a comma, ending with a space.
                        // The trailing space keeps split(",") from dropping empty final slots on
                        // the next read.
                        String savedNote = " ,";

                        for (int j = 0; j < 20; j++) {
                            if (!notesList.get(j+1).equals("")) {
                                // Example: a new slot "Read ch. 2" and an old slot "Quiz|Bring
                                // notes" become "Read ch. 2#!Quiz#!Bring notes".
                                standardNotesList.set(j, standardNotesList.get(j) + "#!" + notesList.get(j + 1).replace("|", "#!"));
                            }

                            savedNote += standardNotesList.get(j) + ",";
                        }
                        prefsEditor.putString("d" + i, savedNote + " ");
                    }
                }
                prefsEditor.remove("w" + i);
            }
        }

        prefsEditor.commit();
    }

    //Dialog that asks for the name of a new class, saves it to Firebase and opens its ClassInfo page
    public void showAddClassDialog() {
        // Asks for a name. On Add it writes the class under a new push key, adds it to
        // GlobalVar.names at once and opens ClassInfo for the last index. The classInfo listener
        // later rebuilds the list from the database.
        AlertDialog.Builder newClassAlert = new AlertDialog.Builder(this);
        LinearLayout inputLinearLayout = new LinearLayout(this);
        inputLinearLayout.setOrientation(LinearLayout.VERTICAL);
        inputLinearLayout.setPadding(unitPadding * 2, unitPadding, unitPadding * 2, unitPadding );

        final EditText newClassEditText = new EditText(this);

        newClassEditText.setHint(getString(R.string.addclasshint));
        newClassEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        newClassEditText.setSingleLine(false);
        inputLinearLayout.addView(newClassEditText);

        newClassAlert.setView(inputLinearLayout);
        newClassAlert.setTitle(getString(R.string.cal_label_add_class)).setCancelable(false)
                .setPositiveButton(getString(R.string.a_message_btn_add), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String newClassText = newClassEditText.getText().toString().trim();
                        // The trimmed name must be non-empty; otherwise a message is shown and
                        // nothing is written.
                        if (newClassText.length() > 0) {
                            DatabaseReference classRef = database.getReference("users/" + ClassCalendar.getAuth(ClassCalendar.this).getUid() + "/classInfo");

                            // push().getKey() creates a unique, time-ordered child key on the
                            // client without writing anything.
                            String key = classRef.push().getKey();

                            // The palette colors are joined and split again to get one array of
                            // their int values as text.
                            String[] colorArray = (ContextCompat.getColor(ClassCalendar.this, R.color.p_color_red) + "," +
                                    ContextCompat.getColor(ClassCalendar.this, R.color.p_color_deep_orange) + "," +
                                    ContextCompat.getColor(ClassCalendar.this, R.color.p_color_orange) + "," +
                                    ContextCompat.getColor(ClassCalendar.this, R.color.p_color_yellow) + "," +
                                    ContextCompat.getColor(ClassCalendar.this, R.color.p_color_light_green) + "," +
                                    ContextCompat.getColor(ClassCalendar.this, R.color.p_color_green) + "," +
                                    ContextCompat.getColor(ClassCalendar.this, R.color.p_color_green_blue) + "," +
                                    ContextCompat.getColor(ClassCalendar.this, R.color.p_color_teal) + "," +
                                    ContextCompat.getColor(ClassCalendar.this, R.color.p_color_blue) + "," +
                                    ContextCompat.getColor(ClassCalendar.this, R.color.p_color_light_blue) + "," +
                                    ContextCompat.getColor(ClassCalendar.this, R.color.p_color_blue_purple) + "," +
                                    ContextCompat.getColor(ClassCalendar.this, R.color.p_color_purple) + "," +
                                    ContextCompat.getColor(ClassCalendar.this, R.color.p_color_dark_purple) + "," +
                                    ContextCompat.getColor(ClassCalendar.this, R.color.p_color_light_gray) + "," +
                                    ContextCompat.getColor(ClassCalendar.this, R.color.p_color_gray) + "," +
                                    ContextCompat.getColor(ClassCalendar.this, R.color.p_color_dark_gray) + "," +
                                    ContextCompat.getColor(ClassCalendar.this, R.color.p_color_brown) + "," +
                                    ContextCompat.getColor(ClassCalendar.this, R.color.p_color_pink)).split(",");

                            //Colors repeat when there are more classes than colors
                            String hexColor = String.format("#%06X", (0xFFFFFF & Integer.parseInt(colorArray[GlobalVar.names.size() % colorArray.length])));
                            // The mask drops alpha and %06X writes six hex digits, for example
                            // 0xFF123456 gives "123456". The "#" is then removed because colorHex
                            // is kept without it. The palette index is the class count modulo 18,
                            // so the 19th class reuses the first color.
                            hexColor = hexColor.replace("#", "");

                            classRef.child(key + "/className").setValue(newClassText);
                            // creationTime in seconds decides this class's place in the list that
                            // listenClasses builds.
                            classRef.child(key + "/creationTime").setValue(System.currentTimeMillis() / 1000);
                            classRef.child(key + "/classColorHex").setValue(hexColor);

                            ScheduleEntry newScheduleEntry = new ScheduleEntry(newClassText, key);
                            newScheduleEntry.colorHex = hexColor;
                            newScheduleEntry.creationTime = System.currentTimeMillis()/1000;

                            GlobalVar.names.add(newScheduleEntry);

                            Intent winClassInfo = new Intent(ClassCalendar.this, ClassInfo.class);
                            winClassInfo.putExtra("scale", density);
                            winClassInfo.putExtra("deviceType", deviceType);
                            // The new class is last in GlobalVar.names, so its index is size - 1.
                            winClassInfo.putExtra("classId", GlobalVar.names.size() - 1);
                            startActivity(winClassInfo);
                        } else {
                            showMessage(getString(R.string.a_message_dialog_title_canceled), getString(R.string.add_msg_error_class_requires_name));
                        }
                        // The keyboard is hidden on both buttons because the dialog closes while
                        // the field has focus.
                        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(newClassEditText.getWindowToken(), 0);

                    }
                }).setNegativeButton(getString(R.string.a_message_btn_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        //Cancels creation of new class if the "Cancel" button is hit
                        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(newClassEditText.getWindowToken(), 0);
                    }
                });

        Dialog dialog = newClassAlert.create();
        // ADJUST_RESIZE keeps the dialog above the keyboard, and requesting focus lets the field
        // take input at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
        newClassEditText.requestFocus();

    }



    //Popup menu of a class cell with options to view the class, open its notes,
    //and copy, paste or clear the notes of that day
    public void showNoteMenu(View anchor, int classNum, int dayInt, int fullDayInt) {
        // anchor is the view the popup is anchored to. The three note strings are captured when the
        // menu opens. Item ids: 0 opens ClassInfo, 1 the class view, 4 copy, 5 paste, 6 clear.
        ScheduleHelper helper = new ScheduleHelper();

        String standardNoteStr = standardNotes[classNum][dayInt];
        String lessonNotesStr = lessonNotes[classNum][dayInt];
        String homeworkNotesStr = homeworkNotes[classNum][dayInt];



        PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenu().add(0, 0, 0, getString(R.string.cal_view_class));
        menu.getMenu().add(0, 1, 0, getString(R.string.premium_tab_notes));


        // Copy and clear appear only when the day has a note; paste appears only when something
        // has been copied.
        if (!standardNoteStr.equals("") || !lessonNotesStr.equals("") || !homeworkNotesStr.equals(""))
            menu.getMenu().add(0, 4, 0, getString(R.string.share_settings_label_copy_notes));

        if (!copiedStandardNote.equals("") || !copiedLessonNote.equals("") || !copiedHomeworkNote.equals(""))
            menu.getMenu().add(0, 5, 0, getString(R.string.cal_paste_notes));

        if (!standardNoteStr.equals("") || !lessonNotesStr.equals("") || !homeworkNotesStr.equals(""))
            menu.getMenu().add(0, 6, 0, getString(R.string.share_settings_label_clear_notes));




        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == 0) {
                Intent winClassInfo = new Intent(ClassCalendar.this, ClassInfo.class);
                winClassInfo.putExtra("scale", density);
                winClassInfo.putExtra("deviceType", deviceType);
                winClassInfo.putExtra("classId", classNum);
                startActivity(winClassInfo);

            }
            if (item.getItemId() == 1) {
                openClassView(classNum);
            }
            if (item.getItemId() == 2) {
                pasteNotesBackward(fullDayInt, classNum);
            }
            if (item.getItemId() == 3) {
                pasteNotesForward(fullDayInt, classNum);
            }

            if(item.getItemId() == 4) {
                copiedStandardNote = standardNoteStr;
                copiedLessonNote = lessonNotesStr;
                copiedHomeworkNote = homeworkNotesStr;
            }

            if (item.getItemId() == 5) {
                // Paste writes under the class's dataKey. When the day has no entry, one is
                // created first with dayInt set, so the week query on dayInt finds it. The class's
                // note listener then fires and the grid reloads.
                DatabaseReference dataRef = database.getReference("users/" + ClassCalendar.getAuth(ClassCalendar.this).getUid() + "/data/" + GlobalVar.names.get(classNum).dataKey);

                if (dayEntryKeys[classNum][dayInt].equals(""))
                {
                    dayEntryKeys[classNum][dayInt] = dataRef.push().getKey();
                    dataRef.child(dayEntryKeys[classNum][dayInt] + "/dayInt").setValue(fullDayInt);
                }

                //Sets the day's entry in the Firebase realtime database to the copied notes
                //If a copied note is empty, the matching value is removed from the database
                if (copiedStandardNote.isEmpty())
                    dataRef.child(dayEntryKeys[classNum][dayInt] + "/s").removeValue();
                else
                    dataRef.child(dayEntryKeys[classNum][dayInt] + "/s").setValue(copiedStandardNote);

                if (copiedLessonNote.isEmpty())
                    dataRef.child(dayEntryKeys[classNum][dayInt] + "/n").removeValue();
                else
                    dataRef.child(dayEntryKeys[classNum][dayInt] + "/n").setValue(copiedLessonNote);

                if (copiedHomeworkNote.isEmpty())
                    dataRef.child(dayEntryKeys[classNum][dayInt] + "/hw").removeValue();
                else
                    dataRef.child(dayEntryKeys[classNum][dayInt] + "/hw").setValue(copiedHomeworkNote);

            }

            if (item.getItemId() == 6) {
                DatabaseReference dataRef = database.getReference("users/" + ClassCalendar.getAuth(ClassCalendar.this).getUid() + "/data/" + GlobalVar.names.get(classNum).dataKey);

                // Clear removes only the three note children; the entry and its dayInt stay.
                // Nothing is written when the day has no entry.
                if (!dayEntryKeys[classNum][dayInt].equals(""))
                {
                    dataRef.child(dayEntryKeys[classNum][dayInt] + "/s").removeValue();
                    dataRef.child(dayEntryKeys[classNum][dayInt] + "/n").removeValue();
                    dataRef.child(dayEntryKeys[classNum][dayInt] + "/hw").removeValue();
                }
            }

            return true;
            }
        });
        menu.show();
    }


    //Updates the month button text for the displayed week
    //Cases for one month and for two months in the calendar week
    public void updateMonthLabel() {

        // The months come from Monday and Friday and the year from Tuesday, so weekend days in
        // another month do not change the label. For example, a week whose Friday is in the next
        // month shows "Jan/Feb" followed by the year.
        Calendar startDay = weekDates[1];
        Calendar endDay = weekDates[5];

        int startMonth = startDay.get(Calendar.MONTH);
        int endMonth = endDay.get(Calendar.MONTH);
        int year = weekDates[2].get(Calendar.YEAR);

        DateFormatSymbols dateFormat = new DateFormatSymbols();
        String[] monthLabels = dateFormat.getShortMonths();

        for (int i = 0; i < monthNames.length; i++) {
            monthNames[i] = monthLabels[i];
        }

        //Case for days in one month for current week
        if (startMonth == endMonth) {
            monthLabel.setText(monthNames[startMonth] + " " + year);
        }
        //Case for days between two months for current week
        else
            monthLabel.setText(monthNames[startMonth] + "/" + monthNames[endMonth] + " " + year);
    }

    //Creates the UserBackup, AutoBackup, CloudBackup and PDF folders if they are not present on the device
    public void createBackupFolders() {

        // Folders under the app's external files directory; mkdirs also creates missing parents,
        // and exportPdf writes into PDF.
        File directory1 = new File(getExternalFilesDir(null) + "/UserBackup");
        File directory2 = new File(getExternalFilesDir(null) + "/AutoBackup");
        File directory3 = new File(getExternalFilesDir(null) + "/CloudBackup");
        File directory4 = new File(getExternalFilesDir(null) + "/PDF");

        if (!directory1.exists())
            directory1.mkdirs();

        if (!directory2.exists())
            directory2.mkdirs();

        if (!directory3.exists())
            directory3.mkdirs();
        if (!directory4.exists())
            directory4.mkdirs();
    }
    //Basic dialog that shows title and message along with a single dismiss button,
    //used in several methods
    public void showMessage(String title, String line1) {
        // The dialog is not cancelable, and its only button closes it.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title)
                .setMessage(line1)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.a_message_btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        final AlertDialog alert = dialog.create();
        alert.show();

    }
    //showViewDialog() method displays another View (primarily ScrollView)
    //using an AlertDialog object
    public void showViewDialog(String title, View innerView) {
        // Shows any view as the dialog body. It cannot be dismissed by tapping outside, so OK
        // closes it.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title)
                .setView(innerView)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.a_message_btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        final AlertDialog alert = dialog.create();

        alert.show();


    }

    //Opens a DatePicker menu that allows user to change the weekly date of the timetable
    public void showDatePicker() {

        // Opens preselected on Monday of the shown week, within fixed bounds. The chosen date
        // becomes the Sunday of its week, except that a Saturday moves to the following Sunday.
        MaterialDatePicker picker =
                MaterialDatePicker.Builder.datePicker()
                        .setSelection(weekDates[1].getTimeInMillis())
                        .setTitleText(getString(R.string.select_a_date))
                        .setCalendarConstraints(
                                new CalendarConstraints.Builder()
                                        .setStart(1672636320000L)
                                        .setEnd(1798651200000L)
                                        .build())
                        .build();
        picker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener() {
            @Override
            public void onPositiveButtonClick(Object selection) {
                Long selectedDate = (Long) selection;
                Calendar selectedDayCal = Calendar.getInstance();
                selectedDayCal.setTimeInMillis(selectedDate);
                int day = selectedDayCal.get(Calendar.DAY_OF_WEEK);
                // Example: a Saturday has DAY_OF_WEEK 7, so +7 and then -6 gives the next day. A
                // Thursday (5) moves back 4 days to its Sunday.
                if (day == Calendar.SATURDAY) {
                    selectedDayCal.add(Calendar.DATE, 7);
                }
                // The picker's Calendar becomes weekDates[0], and the other six are updated in
                // place from it.
                weekDates[0] = selectedDayCal;
                weekDates[0].add(Calendar.DATE, -day + 1);
                int startDayInt = weekDates[0].get(Calendar.DATE);
                dayNumberViews[0].setText("" + startDayInt);

                for (int i = 1; i < 7; i++) {
                    weekDates[i].setTimeInMillis(weekDates[i - 1].getTimeInMillis());
                    weekDates[i].add(Calendar.DATE, 1);

                    int dayInt = weekDates[i].get(Calendar.DATE);

                    dayNumberViews[i].setText("" + dayInt);
                }

                if (GlobalVar.sharedConfig.twoWeekSchedule) {

                    ScheduleHelper helper = new ScheduleHelper();
                    currentWeekIndex = helper.getWeekIndex(weekDates[1]);
                    if (GlobalVar.weekTypes[currentWeekIndex] == 0)
                        weekTypeLabel.setText(getString(R.string.cal_setting_week) + " 1");
                    else
                        weekTypeLabel.setText(getString(R.string.cal_setting_week) + " 2");

                    Log.e("CP2", "WOY: " + currentWeekIndex);
                }
                highlightToday();

                if (GlobalVar.names.size() > 0) {
                    loadClassData(0);
                } else renderCalendar();
            }
        });
        picker.show(ClassCalendar.this.getSupportFragmentManager(), "date");
    }

    //Dialog menu where user can change the sort configuration of the class calendar and the lesson size
    public void showLayoutSettings() {
        // Keeps the original values so that Done can tell whether only the lesson size changed.
        // The checkbox values go to the database settings, while the lesson size goes only to
        // preferences.
        String originalLessonSize = GlobalVar.sharedConfig.lessonSize;
        boolean originalClassOrder = GlobalVar.sharedConfig.classOrderByTime;
        boolean originalLessonSizeByTime = GlobalVar.sharedConfig.lessonSizeByTime;

        AlertDialog.Builder calendarLayoutAlertDialog = new AlertDialog.Builder(ClassCalendar.this);

        LinearLayout settingsLayout = new LinearLayout(ClassCalendar.this);
        settingsLayout.setOrientation(LinearLayout.VERTICAL);
        settingsLayout.setPadding(unitPadding, unitPadding, unitPadding, unitPadding);
        LinearLayout[] containerLayouts = new LinearLayout[2];
        TextView[] labelTextViews = new TextView[2];
        CheckBox[] checkBoxes = new CheckBox[2];

        // Two rows: checkbox 0 orders classes by time, and checkbox 1 sizes lessons by time.
        for (int i = 0; i < 2; i++) {

            containerLayouts[i] = new LinearLayout(ClassCalendar.this);
            containerLayouts[i].setOrientation(LinearLayout.HORIZONTAL);
            containerLayouts[i].setPadding(unitPadding, unitPadding * 2, unitPadding, unitPadding * 2);

            labelTextViews[i] = new TextView(ClassCalendar.this);
            labelTextViews[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);

            checkBoxes[i] = new CheckBox(ClassCalendar.this);

            containerLayouts[i].addView(checkBoxes[i]);
            containerLayouts[i].addView(labelTextViews[i]);

            settingsLayout.addView(containerLayouts[i]);

        }

        labelTextViews[0].setText(getString(R.string.cal_layout_label_class_order_time));
        labelTextViews[1].setText(getString(R.string.cal_layout_label_lesson_size_time));

        if (GlobalVar.sharedConfig.classOrderByTime)
            checkBoxes[0].setChecked(true);

        else
            checkBoxes[0].setChecked(false);

        if (GlobalVar.sharedConfig.lessonSizeByTime)
            checkBoxes[1].setChecked(true);

        else
            checkBoxes[1].setChecked(false);


        LinearLayout buttonLayoutsLayout = new LinearLayout(ClassCalendar.this);
        buttonLayoutsLayout.setOrientation(LinearLayout.VERTICAL);
        buttonLayoutsLayout.setPadding(unitPadding, unitPadding * 2, unitPadding, unitPadding * 2);

        TextView lessonSizeTextView = new TextView(ClassCalendar.this);
        lessonSizeTextView.setText(getString(R.string.cal_layout_label_lesson_size));
        lessonSizeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);



        MaterialButtonToggleGroup buttonToggleGroup = new MaterialButtonToggleGroup(ClassCalendar.this,null, com.google.android.material.R.attr.materialButtonToggleGroupStyle);
        buttonToggleGroup.setGravity(Gravity.CENTER);
        buttonToggleGroup.setSingleSelection(true);
        buttonToggleGroup.setSelectionRequired(true);

        buttonLayoutsLayout.addView(lessonSizeTextView);
        buttonLayoutsLayout.addView(buttonToggleGroup);

        settingsLayout.addView(buttonLayoutsLayout);

        // Button ids 1, 2 and 3 stand for small, medium and large, and Done reads the selection
        // through them.
        MaterialButton smallBtn = new MaterialButton(ClassCalendar.this,null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
        smallBtn.setText(getString(R.string.cal_layout_label_small));
        smallBtn.setId(1);

        MaterialButton mediumBtn = new MaterialButton(ClassCalendar.this,null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
        mediumBtn.setText(getString(R.string.cal_layout_label_medium));
        mediumBtn.setId(2);

        MaterialButton largeBtn = new MaterialButton(ClassCalendar.this,null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
        largeBtn.setText(getString(R.string.cal_layout_label_large));
        largeBtn.setId(3);

        buttonToggleGroup.addView(smallBtn);
        buttonToggleGroup.addView(mediumBtn);
        buttonToggleGroup.addView(largeBtn);


        // Any stored size other than small or medium checks large.
        if (GlobalVar.sharedConfig.lessonSize.equals("small"))
            buttonToggleGroup.check(1);
        else if (GlobalVar.sharedConfig.lessonSize.equals("medium"))
            buttonToggleGroup.check(2);
        else
            buttonToggleGroup.check(3);

        calendarLayoutAlertDialog.setTitle(getString(R.string.shared_label_calendar_layout));
        calendarLayoutAlertDialog.setView(settingsLayout);
        calendarLayoutAlertDialog.setPositiveButton(getString(R.string.a_message_btn_done), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (checkBoxes[0].isChecked())
                    GlobalVar.sharedConfig.classOrderByTime = true;
                else
                    GlobalVar.sharedConfig.classOrderByTime = false;

                if (checkBoxes[1].isChecked())
                    GlobalVar.sharedConfig.lessonSizeByTime = true;
                else
                    GlobalVar.sharedConfig.lessonSizeByTime = false;

                if (buttonToggleGroup.getCheckedButtonId() == 1)
                    GlobalVar.sharedConfig.lessonSize = "small";
                else if (buttonToggleGroup.getCheckedButtonId() == 2)
                    GlobalVar.sharedConfig.lessonSize = "medium";
                else
                    GlobalVar.sharedConfig.lessonSize = "large";

                prefsEditor.putString("lessonSize", GlobalVar.sharedConfig.lessonSize);
                prefsEditor.commit();
                // Only the two checkboxes are written to the database; the lesson size stays on
                // the device.
                DatabaseReference settingRef = database.getReference("users/" + ClassCalendar.getAuth(ClassCalendar.this).getUid() + "/settings/");
                settingRef.child("classOrderByTime").setValue(GlobalVar.sharedConfig.classOrderByTime);
                settingRef.child("lessonSizeByTime").setValue(GlobalVar.sharedConfig.lessonSizeByTime);

                //Changed checkboxes re-render through the settings listener, only a changed lesson size is rendered here
                if (!originalLessonSize.equals(GlobalVar.sharedConfig.lessonSize) && originalClassOrder == GlobalVar.sharedConfig.classOrderByTime && originalLessonSizeByTime == GlobalVar.sharedConfig.lessonSizeByTime) {
                    renderCalendar();
                }
            }
        });
        calendarLayoutAlertDialog.setNegativeButton(getString(R.string.a_message_btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        calendarLayoutAlertDialog.show();

    }



//Opens the tutorial overlay that displays info about and directs the user to various sections of the calendar
    public void showTutorial() {

        // Covers the whole activity with a translucent layer through addContentView. Tapping the
        // layer hides it and clears tutorialShowing, which the menu checks so it does not open a
        // second layer. The layer is hidden, not removed.
        tutorialShowing = true;

        int topRowHeight;

        int midRowHeight;

        int bottomRowHeight;

        int lowRowHeight;

        topRowHeight = (int) (50 * density);
        midRowHeight = (int) (40 * density);
        bottomRowHeight = (int) (60 * density);
        lowRowHeight = (int) (40 * density);

        int extraLeftMargin;
        int extraRightMargin;

        int textSize = 12;

        // The text column width depends on orientation and device class. For example, a portrait
        // phone at density 2 gets 600 px, and the rest of the width goes to the filler beside it.
        if (screenWidthPx < screenHeightPx) {
            if (deviceType.equals("ltablet")) {
                extraLeftMargin = (int) (450 * density);
                extraRightMargin = screenWidthPx - extraLeftMargin;
                textSize = 16;
            }
            else if (deviceType.equals("mtablet")) {
                extraLeftMargin = (int) (450 * density);
                extraRightMargin = screenWidthPx - extraLeftMargin;
                textSize = 16;
            }
            else {
                extraLeftMargin = (int) (300 * density);
                extraRightMargin = screenWidthPx - extraLeftMargin;
            }
        }
        else {
            if (deviceType.equals("ltablet")) {
                extraLeftMargin = (int) (450 * density);
                extraRightMargin = screenWidthPx - extraLeftMargin;
                textSize = 16;
            }
            else if (deviceType.equals("mtablet")) {
                extraLeftMargin = (int) (450 * density);
                extraRightMargin = screenWidthPx - extraLeftMargin;
                textSize = 16;
            }
            else {
                extraLeftMargin = (int) (400 * density);
                extraRightMargin = screenWidthPx - extraLeftMargin;
            }
        }

        LinearLayout.LayoutParams fillScreenParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        LinearLayout keyTextViewLayout = new LinearLayout(ClassCalendar.this);
        keyTextViewLayout.setOrientation(LinearLayout.VERTICAL);
        keyTextViewLayout.setBackgroundColor(getResources().getColor(R.color.transparent_black));
        keyTextViewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyTextViewLayout.setVisibility(View.GONE);
                tutorialShowing = false;
            }
        });

        LinearLayout firstPositionLayout = new LinearLayout(ClassCalendar.this);
        firstPositionLayout.setOrientation(LinearLayout.HORIZONTAL);
        firstPositionLayout.setGravity(Gravity.TOP);

        TextView firstPositionTextView = new TextView(ClassCalendar.this);
        firstPositionTextView.setText("\u2B06" + "\n" + "1. " + getString(R.string.cal_tutorial_info_hamburger));
        firstPositionTextView.setTextSize(textSize);
        firstPositionTextView.setTextColor(Color.WHITE);
        firstPositionTextView.setGravity(Gravity.CENTER);
        firstPositionTextView.setWidth(extraLeftMargin);
        firstPositionTextView.setHeight(topRowHeight);

        TextView leftPadding = new TextView(ClassCalendar.this);
        leftPadding.setText("");
        leftPadding.setTextSize(textSize);
        leftPadding.setTextColor(Color.WHITE);
        leftPadding.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        leftPadding.setWidth(extraRightMargin);
        leftPadding.setHeight(topRowHeight);

        firstPositionLayout.addView(leftPadding);
        firstPositionLayout.addView(firstPositionTextView);

        LinearLayout monthWeekPositionLayout = new LinearLayout(ClassCalendar.this);
        monthWeekPositionLayout.setOrientation(LinearLayout.HORIZONTAL);
        monthWeekPositionLayout.setGravity(Gravity.CENTER);

        TextView monthPositionTextView = new TextView(ClassCalendar.this);
        monthPositionTextView.setText("\u25CF" + "\n" + "4. " + getString(R.string.cal_tutorial_info_label_to_change_month));
        monthPositionTextView.setTextSize(textSize);
        monthPositionTextView.setTextColor(Color.WHITE);
        monthPositionTextView.setGravity(Gravity.CENTER);
        monthPositionTextView.setWidth(screenWidthPx / 2 - 1);
        monthPositionTextView.setHeight(midRowHeight);

        TextView weekPositionTextView = new TextView(ClassCalendar.this);
        weekPositionTextView.setText("\u25CF" + "\n" + "4. " + getString(R.string.my_schedule_label_to_previous_next_week));
        weekPositionTextView.setTextSize(textSize);
        weekPositionTextView.setTextColor(Color.WHITE);
        weekPositionTextView.setGravity(Gravity.CENTER);
        weekPositionTextView.setWidth(screenWidthPx / 2 - 1);
        weekPositionTextView.setHeight(midRowHeight);

        monthWeekPositionLayout.addView(monthPositionTextView);
        monthWeekPositionLayout.addView(weekPositionTextView);



        LinearLayout classInfoPositionLayout = new LinearLayout(ClassCalendar.this);
        classInfoPositionLayout.setOrientation(LinearLayout.HORIZONTAL);
        classInfoPositionLayout.setGravity(Gravity.CENTER);

        TextView classInfoPositionTextView = new TextView(ClassCalendar.this);
        classInfoPositionTextView.setText("\u25CF" + "\n" + "5. " + getString(R.string.cp1_label_to_class_information));
        classInfoPositionTextView.setTextSize(textSize);
        classInfoPositionTextView.setTextColor(Color.WHITE);
        classInfoPositionTextView.setGravity(Gravity.CENTER);
        classInfoPositionTextView.setHeight(bottomRowHeight);

        classInfoPositionLayout.addView(classInfoPositionTextView);



        LinearLayout editClassPositionLayout = new LinearLayout(ClassCalendar.this);
        editClassPositionLayout.setOrientation(LinearLayout.HORIZONTAL);
        editClassPositionLayout.setGravity(Gravity.TOP | Gravity.START);

        TextView addClassPositionTextView = new TextView(ClassCalendar.this);
        addClassPositionTextView.setText("\u25CF" + "\n" + "2. " + getString(R.string.cal_tutorial_info_add_class) + "     ");
        addClassPositionTextView.setTextSize(textSize);
        addClassPositionTextView.setTextColor(Color.WHITE);
        addClassPositionTextView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        addClassPositionTextView.setHeight(lowRowHeight);

        TextView updateCalPositionTextView = new TextView(ClassCalendar.this);
        updateCalPositionTextView.setText("\u25CF" + "\n" + "3. " + getString(R.string.cal_tutorial_info_add_holiday));
        updateCalPositionTextView.setTextSize(textSize);
        updateCalPositionTextView.setTextColor(Color.WHITE);
        updateCalPositionTextView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        updateCalPositionTextView.setHeight(lowRowHeight);

        editClassPositionLayout.addView(addClassPositionTextView);
        editClassPositionLayout.addView(updateCalPositionTextView);

        int textPointerMargin = (int) (10 * density);

        LinearLayout textMainLayout = new LinearLayout(ClassCalendar.this);
        textMainLayout.setOrientation(LinearLayout.VERTICAL);
        textMainLayout.setGravity(Gravity.CENTER);
        textMainLayout.setPadding(unitPadding * 2, unitPadding * 8, unitPadding * 2, unitPadding);

        TextView mView = new TextView(ClassCalendar.this);
        mView.setText(getString(R.string.shared_label_tutorial_menu));
        mView.setTextSize(18);
        mView.setTextColor(Color.WHITE);
        mView.setGravity(Gravity.CENTER);
        mView.setPadding(unitPadding * 2, unitPadding * 2, unitPadding * 2, unitPadding * 2);

        textMainLayout.addView(mView);

        LinearLayout videoLayout = new LinearLayout(ClassCalendar.this);
        videoLayout.setPadding(unitPadding * 2, textPointerMargin * 4, unitPadding * 2, unitPadding * 2);
        videoLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView videoTextView = new TextView(ClassCalendar.this);
        videoTextView.setText(getString(R.string.cal_label_see_a_video));
        videoTextView.setTextSize(24);
        videoTextView.setTextColor(Color.WHITE);
        videoTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent watchVideoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/playlist?list=PLAYLIST_ID"));
                startActivity(watchVideoIntent);
            }
        });
        videoLayout.addView(videoTextView);

        LinearLayout lastTextLayout = new LinearLayout(ClassCalendar.this);
        lastTextLayout.setOrientation(LinearLayout.HORIZONTAL);
        lastTextLayout.setGravity(Gravity.CENTER);
        lastTextLayout.setPadding(textPointerMargin * 2, textPointerMargin, textPointerMargin * 2, textPointerMargin);

        TextView tapToClose = new TextView(ClassCalendar.this);
        tapToClose.setText(getString(R.string.cal_tutorial_tap_anywhere_close));
        tapToClose.setTextSize(textSize);
        tapToClose.setTextColor(Color.WHITE);
        tapToClose.setGravity(Gravity.START);
        tapToClose.setPadding((int) (density * 10), 0, 0, 0);
        tapToClose.setBackgroundResource(R.drawable.rounded_corner_border);

        lastTextLayout.addView(tapToClose);

        LinearLayout firstTextLayout = new LinearLayout(ClassCalendar.this);
        firstTextLayout.setOrientation(LinearLayout.HORIZONTAL);

        keyTextViewLayout.addView(textMainLayout);
        keyTextViewLayout.addView(videoLayout);

        // On windows wider than 800 dp the title block is padded by a fifth of the screen width on
        // each side.
        if (widthDp > 800) {
            textMainLayout.setPadding(screenWidthPx / 5, 14 * unitPadding, screenWidthPx / 5, unitPadding);
        }

        ClassCalendar.this.addContentView(keyTextViewLayout, fillScreenParams);
    }


    //---------------------------------------------------------------
    //Prompts user for a subscription if they attempt to use part of the paid service
    public void showSubscribeDialog(String message) {
        // Cancelable. Subscribe opens the subscription screen with scale, font size and device
        // class, and OK only closes the dialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.a_message_dialog_title_canceled))
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.subscribe_btn_text), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(ClassCalendar.this, SettingsSubscription.class);
                        intent.putExtra("scale", density);
                        intent.putExtra("fontSize", fontSize);
                        intent.putExtra("deviceType", deviceType);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(getString(R.string.a_message_btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        final AlertDialog alert = dialog.create();
        alert.show();
    }


    //Opens the note entry of the clicked class cell, or the holiday settings for a holiday
    public View.OnClickListener dayCellClickListener = new View.OnClickListener() {
        // Tag 1000 (a holiday cell) or a holiday date opens the holiday settings. Otherwise the
        // tag gives the class and column, for example 142 gives class 4 in column 2. The note
        // editor then opens for that class and absolute day, unless the free trial has run out.
        @Override
    public void onClick(View v) {

            if ((int)v.getTag() == 1000) {
                Intent settingsIntent = new Intent(ClassCalendar.this, SettingsHolidays.class);
                settingsIntent.putExtra("scale", density);
                settingsIntent.putExtra("deviceType", deviceType);
                startActivity(settingsIntent);
            }
            else {
                int classInt = ((int) v.getTag() - 100) / 10;
                int dayInt = ((int) v.getTag() - 100) % 10;
                int fullDayInt = new ScheduleHelper().getAbsoluteDay(weekDates[dayInt]);

                if (GlobalVar.isHoliday[fullDayInt]) {
                    Intent settingsIntent = new Intent(ClassCalendar.this, SettingsHolidays.class);
                    settingsIntent.putExtra("scale", density);
                    settingsIntent.putExtra("deviceType", deviceType);
                    startActivity(settingsIntent);
                } else {
                    // A negative day count without paid access means the trial has ended.
                    if (GlobalVar.count < 0 && !hasLifetimeAccess&&!hasPremium) {
                        showSubscribeDialog(getString(R.string.premium_add_msg_free_notes_expired));


                    } else {
                        Intent dataEntryIntent = new Intent(ClassCalendar.this, DataEntry.class);
                        dataEntryIntent.putExtra("scale", density);
                        dataEntryIntent.putExtra("deviceType", deviceType);
                        dataEntryIntent.putExtra("loadDayInt", fullDayInt);
                        dataEntryIntent.putExtra("classInt", classInt);
                        startActivity(dataEntryIntent);
                    }
                }
            }
    }
    };

    //Listener that changes the week using goNextWeek()
    public View.OnClickListener nextWeekListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            goNextWeek();
        }
    };

    //Listener that changes the week using goPrevWeek()
    public View.OnClickListener prevWeekListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            goPrevWeek();
        }
    };

    /**
     * Subtracting 80 gives the column. The day view receives the absolute day, a 0-based weekday
     * and the Sunday's millis.
     */
    public View.OnClickListener dayHeaderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int dayInt = (int) view.getTag() - 80;
            int absoluteDayInt = new ScheduleHelper().getAbsoluteDay(weekDates[dayInt]);

            Intent intent = new Intent(ClassCalendar.this, IndividualDayView.class);
            intent.putExtra("scale", density);
            intent.putExtra("fontSize", fontSize);
            intent.putExtra("dayID", absoluteDayInt);
            intent.putExtra("dayOfWeek", weekDates[dayInt].get(Calendar.DAY_OF_WEEK) - 1);
            intent.putExtra("deviceType", deviceType);
            intent.putExtra("timeInMs", weekDates[0].getTimeInMillis());
            startActivity(intent);
        }
    };

    /**
     * onPrepareOptionsMenu sets item visibility and titles each time the menu is invalidated.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.calendar_menu, menu);
        return true;
    }

    //When onOptionsItemSelected() is called, decide action depending on the resource ID of the item selected (menu item, etc.)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            // Maps each menu id to one action. Class items 0 to 3 are handled by explicit
            // branches, and items 4 to 19 through the array below.
            int itemId = item.getItemId();

            if (itemId == R.id.action_days_left) {
                // A count of 0 or more means trial days remain.
                if (GlobalVar.count >= 0)
                    showSubscribeDialog(getString(R.string.cal_message_trial_info) + "\n" + getString(R.string.cal_message_trial_remaining));
                else
                    showSubscribeDialog(getString(R.string.cal_message_trial_info) + "\n" + getString(R.string.cal_message_trial_ended));
            }
            else if (itemId == R.id.action_share) {
                exportDifferentTimePdf();
            }
            else if (itemId == R.id.action_youtube) {
                Intent watchVideoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/playlist?list=PLAYLIST_ID"));
                startActivity(watchVideoIntent);
            }
            else if (itemId == R.id.action_drop_down_forms) {
                Uri webLink = Uri.parse("https://docs.google.com/forms/d/e/FORM_ID/viewform");
                Intent webLinkIntent = new Intent(Intent.ACTION_VIEW, webLink);
                startActivity(webLinkIntent);
            }
            else if (itemId == R.id.action_settings) {
                Intent winSettings = new Intent(ClassCalendar.this, SettingsMain.class);
                winSettings.putExtra("scale", density);
                winSettings.putExtra("fontSize", fontSize);
                winSettings.putExtra("deviceType", deviceType);
                startActivity(winSettings);
            }
            else if (itemId == R.id.action_other_apps) {
                Intent otherAppsIntent = new Intent(ClassCalendar.this, OtherApps.class);
                otherAppsIntent.putExtra("deviceType", deviceType);
                otherAppsIntent.putExtra("scale", density);
                startActivity(otherAppsIntent);
            }
            else if (itemId == R.id.action_rate) {

                Uri marketUri;
                if (marketName.equals("Google"))
                    marketUri = Uri.parse("market://details?id=com.apps.ips.classplanner3");
                else
                    marketUri = Uri.parse("amzn://apps/android?p=com.apps.ips.classplanner3");

                Intent rateIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                startActivity(rateIntent);
            }

            else if (itemId == R.id.action_whats_new) {
                Intent winWhatsNew = new Intent(ClassCalendar.this, WhatsNew.class);
                startActivity(winWhatsNew);
            }
            else if (itemId == R.id.action_open_class_0) {
                openClassView(0);

            }
            else if (itemId == R.id.action_open_class_1) {
                openClassView(1);
            }
            else if (itemId == R.id.action_open_class_2) {
                openClassView(2);
            }
            else if (itemId == R.id.action_open_class_3) {
                openClassView(3);
            }
            else if (itemId == R.id.action_info_class_0) {
                openClassInfo(0);
            }
            else if (itemId == R.id.action_info_class_1) {
                openClassInfo(1);
            }
            else if (itemId == R.id.action_info_class_2) {
                openClassInfo(2);
            }
            else if (itemId == R.id.action_info_class_3) {
                openClassInfo(3);
            }
            else if (itemId == R.id.action_info_class_4) {
                openClassInfo(4);
            }
            else if (itemId == R.id.action_info_class_5) {
                openClassInfo(5);
            }
            else if (itemId == R.id.action_info_class_6) {
                openClassInfo(6);
            }
            else if (itemId == R.id.action_info_class_7) {
                openClassInfo(7);
            }
            else if (itemId == R.id.action_info_class_8) {
                openClassInfo(8);
            }
            else if (itemId == R.id.action_info_class_9) {
                openClassInfo(9);
            }
            else if (itemId == R.id.action_info_class_10) {
                openClassInfo(10);
            }
            else if (itemId == R.id.action_info_class_11) {
                openClassInfo(11);
            }
            else if (itemId == R.id.action_info_class_12) {
                openClassInfo(12);
            }
            else if (itemId == R.id.action_info_class_13) {
                openClassInfo(13);
            }
            else if (itemId == R.id.action_info_class_14) {
                openClassInfo(14);
            }
            else if (itemId == R.id.action_info_class_15) {
                openClassInfo(15);
            }
            else if (itemId == R.id.action_info_class_16) {
                openClassInfo(16);
            }
            else if (itemId == R.id.action_info_class_17) {
                openClassInfo(17);
            }
            else if (itemId == R.id.action_info_class_18) {
                openClassInfo(18);
            }
            else if (itemId == R.id.action_info_class_19) {
                openClassInfo(19);
            }
            else if (itemId == R.id.action_tutorial) {
                if (!tutorialShowing) {
                    showTutorial();
                }
            }
            // Array position i stands for class i + 4; for example action_open_class_6 is at
            // position 2 and opens class 6.
            int[] openClassIds = {R.id.action_open_class_4, R.id.action_open_class_5, R.id.action_open_class_6, R.id.action_open_class_7, R.id.action_open_class_8, R.id.action_open_class_9, R.id.action_open_class_10, R.id.action_open_class_11,
                    R.id.action_open_class_12, R.id.action_open_class_13, R.id.action_open_class_14, R.id.action_open_class_15, R.id.action_open_class_16, R.id.action_open_class_17, R.id.action_open_class_18, R.id.action_open_class_19};
            for (int i = 0; i < openClassIds.length; i++)
                if (itemId == openClassIds[i])
                    openClassView(i + 4);

        return super.onOptionsItemSelected(item);
    }

    //onStart checks the signed-in user and starts loading the settings from Firebase
    @Override
    public void onStart() {
        // Runs on each start. It refreshes paid status and sends signed-out users to SignIn. For a
        // signed-in user it adds the connection and entitlement listeners, handles first-run
        // versions and the review prompt, and starts the load chain with listenSettings.
        super.onStart();

        hasPremium = GlobalVar.isEnabled();

        if (hasLifetimeAccess || hasPremium)
            upgradeHint.setVisibility(View.GONE);

        auth = FirebaseAuth.getInstance();

        // When signed out, SignIn opens and no listeners are attached; the chain starts on a later
        // onStart when a user is signed in.
        if (auth.getCurrentUser() == null) {
            Intent signInIntent = new Intent(ClassCalendar.this, SignIn.class);
            signInIntent.putExtra("market", marketName);
            startActivity(signInIntent);
        }
        else {
            long now = System.currentTimeMillis();
            final Calendar todayCal = Calendar.getInstance();
            todayCal.setTimeInMillis(now);
            todayOfYear = todayCal.get(Calendar.DAY_OF_YEAR);

            // A stored restart flag is cleared and the activity restarts with its own intent; the
            // rest of onStart still runs on this instance.
            if (prefs.getBoolean("restart", false)) {
                prefsEditor.putBoolean("restart", false);
                prefsEditor.commit();
                Intent recreateIntent = getIntent();
                finish();
                startActivity(recreateIntent);
            }

            database = FirebaseDatabase.getInstance();

            // .info/connected is the database's own path that reports whether this client is
            // connected. Its value drives the connecting label in the options menu.
            connectedRef = database.getReference(".info/connected");
            connectedListener = connectedRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    boolean connected = Boolean.TRUE.equals(snapshot.getValue(Boolean.class));
                    if (connected) {
                        Log.d("TAP4", "connected");
                        GlobalVar.sharedConfig.connected = true;
                    } else {
                        Log.d("TAP4", "not connected");
                        GlobalVar.sharedConfig.connected = false;
                    }
                    ClassCalendar.this.invalidateOptionsMenu();

                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    Log.w("TAP4", "Listener was cancelled");
                }
            });

            // Entitlements are checked only for the first two store values. If "Premium 30"
            // exists, only its active state counts; otherwise "Premium" is checked. Paid access is
            // turned off only when neither exists.
            if (marketName.equals("Google") || marketName.equals("Amazon")) {
                Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback() {
                    @Override
                    public void onReceived(CustomerInfo customerInfo) {
                        if (customerInfo.getEntitlements().get("Premium 30") != null) {
                            if (customerInfo.getEntitlements().get("Premium 30").isActive()) {
                                GlobalVar.setEnabled(true);
                                hasPremium = true;
                            }
                        } else if (customerInfo.getEntitlements().get("Premium") != null) {
                            if (customerInfo.getEntitlements().get("Premium").isActive()) {
                                GlobalVar.setEnabled(true);
                                hasPremium = true;
                            }
                        } else {
                            hasPremium = false;
                            GlobalVar.setEnabled(false);
                        }
                    }

                    @Override
                    public void onError(PurchasesError error) {

                    }
                });
            }

            firstRunInt = prefs.getInt("firstRunInt", 0);

            //Shows the tutorial on the first run
            if (firstRunInt == 0) {
                firstRunInt = currentFirstRunVersion;

                prefsEditor.putInt("firstRunInt", firstRunInt);
                prefsEditor.commit();

                showTutorial();
            } else if (firstRunInt < currentFirstRunVersion) {
                // Stored versions below 41 and below 43 run these preference migrations before the
                // stored version is updated.
                if (firstRunInt < 41) {
                    migrateOldNotes();
                }

                //Migrates the earlier lesson template to the new template entries
                if (firstRunInt < 43) {
                    // A non-empty old template becomes the first template entry, titled with the
                    // numbered template label.
                    if (prefs.contains("lessonTemplateText")) {
                        String oldTemplateString = prefs.getString("lessonTemplateText", "");

                        if (!oldTemplateString.equals("")) {
                            prefsEditor.putString("lTemplateTitle0", getString(R.string.settings_label_template) + " 1");
                            prefsEditor.putString("lTemplateData0", oldTemplateString);
                        }
                    }
                }

                firstRunInt = currentFirstRunVersion;

                prefsEditor.putInt("firstRunInt", firstRunInt);
                prefsEditor.commit();

                Intent whatsNewIntent = new Intent(ClassCalendar.this, WhatsNew.class);
                startActivity(whatsNewIntent);
            }
                //Shows the review prompt if more than 60 days have passed since lastReviewPromptMS,
                //or stores the current time if no prompt time was saved yet
            else {
                // Only paid users see the prompt. -100 is the default that marks no saved time.
                // Days use whole-day integer division, so 60.9 days count as 60 and do not prompt.
                if (hasPremium) {
                    long lastReviewMS = prefs.getLong("lastReviewPromptMS", -100);
                    long currentTimeMS = System.currentTimeMillis();

                    if (lastReviewMS != -100) {
                        long daysSinceReview = (currentTimeMS - lastReviewMS) / (long) (24 * 60 * 60 * 1000);

                        if (daysSinceReview > 60) {
                            showReviewPrompt();
                        }
                    } else {
                        prefsEditor.putLong("lastReviewPromptMS", System.currentTimeMillis());
                        prefsEditor.commit();
                    }
                }
            }
            // listenSettings removes its previous listener first, so calling it on every start
            // does not stack listeners.
            listenSettings();
        }
    }

    /**
     * Detaches every listener of the chain and the connection listener, so no callbacks render
     * into the stopped activity. dataQueries is not cleared here.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (settingsRef != null && settingsListener != null)
            settingsRef.removeEventListener(settingsListener);
        if (holidaysRef != null && holidaysListener != null)
            holidaysRef.removeEventListener(holidaysListener);
        if (classesQuery != null && classesListener != null)
            classesQuery.removeEventListener(classesListener);
        if (connectedRef != null && connectedListener != null)
            connectedRef.removeEventListener(connectedListener);
        for (int i = 0; i< dataQueries.size(); i++) {
            dataQueries.get(i).removeEventListener(dataListeners.get(i));
        }
    }

    /**
     * Broadcasts an update to every ScheduleWidget instance, passing all their ids, so home screen
     * widgets refresh whenever this screen pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        Intent weekLayoutIntent = new Intent(this, ScheduleWidget.class);

        weekLayoutIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(getApplication()).
                getAppWidgetIds(new ComponentName(getApplication(), ScheduleWidget.class));

        weekLayoutIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(weekLayoutIntent);
    }

    /**
     * weekDates already exists here because onCreate built it from the same bundle; this sets the
     * same millis again.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {

            weekDates[0].setTimeInMillis(savedInstanceState.getLong("cal0"));
            weekDates[1].setTimeInMillis(savedInstanceState.getLong("cal1"));
            weekDates[2].setTimeInMillis(savedInstanceState.getLong("cal2"));
            weekDates[3].setTimeInMillis(savedInstanceState.getLong("cal3"));
            weekDates[4].setTimeInMillis(savedInstanceState.getLong("cal4"));
            weekDates[5].setTimeInMillis(savedInstanceState.getLong("cal5"));
            weekDates[6].setTimeInMillis(savedInstanceState.getLong("cal6"));
        }

    }

    /**
     * Saves the seven days as millis under cal0 to cal6, which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putLong("cal0", weekDates[0].getTimeInMillis());
        savedInstanceState.putLong("cal1", weekDates[1].getTimeInMillis());
        savedInstanceState.putLong("cal2", weekDates[2].getTimeInMillis());
        savedInstanceState.putLong("cal3", weekDates[3].getTimeInMillis());
        savedInstanceState.putLong("cal4", weekDates[4].getTimeInMillis());
        savedInstanceState.putLong("cal5", weekDates[5].getTimeInMillis());
        savedInstanceState.putLong("cal6", weekDates[6].getTimeInMillis());
    }






    //onPrepareOptionsMenu, updates the overflow options menu by changing the visibility of
    //menu items based on the connection state, the count value and number of classes

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Runs after each invalidateOptionsMenu call from the listeners. Rate is hidden for free
        // users. When connected, days-left shows for free users only with 15 or fewer days left,
        // or as an expired label when the count is negative. When not connected, a connecting
        // label shows and settings is hidden.
        MenuItem itemTrialMode = menu.findItem(R.id.action_trial_mode);
        MenuItem itemDaysLeft = menu.findItem(R.id.action_days_left);
        MenuItem itemDropDown = menu.findItem(R.id.action_drop_down);
        MenuItem itemHelpFAQ = menu.findItem(R.id.action_help_faq);
        MenuItem itemSettings = menu.findItem(R.id.action_settings);
        MenuItem itemRate = menu.findItem(R.id.action_rate);

        if (!hasLifetimeAccess&&!hasPremium)
            itemRate.setVisible(false);


        if (GlobalVar.sharedConfig.connected) {
            itemTrialMode.setVisible(false);
            itemDaysLeft.setVisible(false);

            if (!hasPremium && !hasLifetimeAccess) {
                if (GlobalVar.count >= 0) {
                    if (GlobalVar.count > 15)
                        itemDaysLeft.setVisible(false);
                    else {
                        itemDaysLeft.setVisible(true);
                        SpannableString spanString = new SpannableString(GlobalVar.count + " days");
                        spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.text_default)), 0, spanString.length(), 0);
                        itemDaysLeft.setTitle(spanString);
                    }
                } else {
                    itemDaysLeft.setVisible(true);

                    SpannableString spanString = new SpannableString(getString(R.string.cal_label_daily_notes_expired));
                    spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.priority_note)), 0, spanString.length(), 0);
                    itemDaysLeft.setTitle(spanString);
                }
            }
        }
        else {
            itemTrialMode.setVisible(true);

            SpannableString spanString = new SpannableString(getString(R.string.cal_label_connecting));
            spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.priority_note)), 0, spanString.length(), 0);
            itemTrialMode.setTitle(spanString);

            itemSettings.setVisible(false);
            itemDaysLeft.setVisible(false);

        }

        // For each existing class up to the 20th, both its info item and its open item are shown
        // and titled with the class name. Items for higher indexes are left as they are.
        if (GlobalVar.names.size() > 0) {
            MenuItem currentClassView = menu.findItem(R.id.action_info_class_0);
            currentClassView.setVisible(true);
            currentClassView.setTitle(GlobalVar.names.get(0).className);

            MenuItem currentClassEdit = menu.findItem(R.id.action_open_class_0);
            currentClassEdit.setVisible(true);
            currentClassEdit.setTitle(GlobalVar.names.get(0).className);
        }
        if (GlobalVar.names.size() > 1) {
            MenuItem currentClassView = menu.findItem(R.id.action_info_class_1);
            currentClassView.setVisible(true);
            currentClassView.setTitle(GlobalVar.names.get(1).className);

            MenuItem currentClassEdit = menu.findItem(R.id.action_open_class_1);
            currentClassEdit.setVisible(true);
            currentClassEdit.setTitle(GlobalVar.names.get(1).className);
        }
        if (GlobalVar.names.size() > 2) {
            MenuItem currentClassView = menu.findItem(R.id.action_info_class_2);
            currentClassView.setVisible(true);
            currentClassView.setTitle(GlobalVar.names.get(2).className);

            MenuItem currentClassEdit = menu.findItem(R.id.action_open_class_2);
            currentClassEdit.setVisible(true);
            currentClassEdit.setTitle(GlobalVar.names.get(2).className);
        }
        if (GlobalVar.names.size() > 3) {
            MenuItem currentClassView = menu.findItem(R.id.action_info_class_3);
            currentClassView.setVisible(true);
            currentClassView.setTitle(GlobalVar.names.get(3).className);

            MenuItem currentClassEdit = menu.findItem(R.id.action_open_class_3);
            currentClassEdit.setVisible(true);
            currentClassEdit.setTitle(GlobalVar.names.get(3).className);
        }
        if (GlobalVar.names.size() > 4) {
            MenuItem currentClassView = menu.findItem(R.id.action_info_class_4);
            currentClassView.setVisible(true);
            currentClassView.setTitle(GlobalVar.names.get(4).className);

            MenuItem currentClassEdit = menu.findItem(R.id.action_open_class_4);
            currentClassEdit.setVisible(true);
            currentClassEdit.setTitle(GlobalVar.names.get(4).className);
        }
        if (GlobalVar.names.size() > 5) {
            MenuItem currentClassView = menu.findItem(R.id.action_info_class_5);
            currentClassView.setVisible(true);
            currentClassView.setTitle(GlobalVar.names.get(5).className);

            MenuItem currentClassEdit = menu.findItem(R.id.action_open_class_5);
            currentClassEdit.setVisible(true);
            currentClassEdit.setTitle(GlobalVar.names.get(5).className);
        }
        if (GlobalVar.names.size() > 6) {
            MenuItem currentClassView = menu.findItem(R.id.action_info_class_6);
            currentClassView.setVisible(true);
            currentClassView.setTitle(GlobalVar.names.get(6).className);

            MenuItem currentClassEdit = menu.findItem(R.id.action_open_class_6);
            currentClassEdit.setVisible(true);
            currentClassEdit.setTitle(GlobalVar.names.get(6).className);
        }
        if (GlobalVar.names.size() > 7) {
            MenuItem currentClassView = menu.findItem(R.id.action_info_class_7);
            currentClassView.setVisible(true);
            currentClassView.setTitle(GlobalVar.names.get(7).className);

            MenuItem currentClassEdit = menu.findItem(R.id.action_open_class_7);
            currentClassEdit.setVisible(true);
            currentClassEdit.setTitle(GlobalVar.names.get(7).className);
        }
        if (GlobalVar.names.size() > 8) {
            MenuItem currentClassView = menu.findItem(R.id.action_info_class_8);
            currentClassView.setVisible(true);
            currentClassView.setTitle(GlobalVar.names.get(8).className);

            MenuItem currentClassEdit = menu.findItem(R.id.action_open_class_8);
            currentClassEdit.setVisible(true);
            currentClassEdit.setTitle(GlobalVar.names.get(8).className);
        }
        if (GlobalVar.names.size() > 9) {
            MenuItem currentClassView = menu.findItem(R.id.action_info_class_9);
            currentClassView.setVisible(true);
            currentClassView.setTitle(GlobalVar.names.get(9).className);

            MenuItem currentClassEdit = menu.findItem(R.id.action_open_class_9);
            currentClassEdit.setVisible(true);
            currentClassEdit.setTitle(GlobalVar.names.get(9).className);
        }
        if (GlobalVar.names.size() > 10) {
            MenuItem currentClassView = menu.findItem(R.id.action_info_class_10);
            currentClassView.setVisible(true);
            currentClassView.setTitle(GlobalVar.names.get(10).className);

            MenuItem currentClassEdit = menu.findItem(R.id.action_open_class_10);
            currentClassEdit.setVisible(true);
            currentClassEdit.setTitle(GlobalVar.names.get(10).className);
        }
        if (GlobalVar.names.size() > 11) {
            MenuItem currentClassView = menu.findItem(R.id.action_info_class_11);
            currentClassView.setVisible(true);
            currentClassView.setTitle(GlobalVar.names.get(11).className);

            MenuItem currentClassEdit = menu.findItem(R.id.action_open_class_11);
            currentClassEdit.setVisible(true);
            currentClassEdit.setTitle(GlobalVar.names.get(11).className);
        }
        if (GlobalVar.names.size() > 12) {
            MenuItem currentClassView = menu.findItem(R.id.action_info_class_12);
            currentClassView.setVisible(true);
            currentClassView.setTitle(GlobalVar.names.get(12).className);

            MenuItem currentClassEdit = menu.findItem(R.id.action_open_class_12);
            currentClassEdit.setVisible(true);
            currentClassEdit.setTitle(GlobalVar.names.get(12).className);
        }
        if (GlobalVar.names.size() > 13) {
            MenuItem currentClassView = menu.findItem(R.id.action_info_class_13);
            currentClassView.setVisible(true);
            currentClassView.setTitle(GlobalVar.names.get(13).className);

            MenuItem currentClassEdit = menu.findItem(R.id.action_open_class_13);
            currentClassEdit.setVisible(true);
            currentClassEdit.setTitle(GlobalVar.names.get(13).className);
        }
        if (GlobalVar.names.size() > 14) {
            MenuItem currentClassView = menu.findItem(R.id.action_info_class_14);
            currentClassView.setVisible(true);
            currentClassView.setTitle(GlobalVar.names.get(14).className);

            MenuItem currentClassEdit = menu.findItem(R.id.action_open_class_14);
            currentClassEdit.setVisible(true);
            currentClassEdit.setTitle(GlobalVar.names.get(14).className);
        }
        if (GlobalVar.names.size() > 15) {
            MenuItem currentClassView = menu.findItem(R.id.action_info_class_15);
            currentClassView.setVisible(true);
            currentClassView.setTitle(GlobalVar.names.get(15).className);

            MenuItem currentClassEdit = menu.findItem(R.id.action_open_class_15);
            currentClassEdit.setVisible(true);
            currentClassEdit.setTitle(GlobalVar.names.get(15).className);
        }
        if (GlobalVar.names.size() > 16) {
            MenuItem currentClassView = menu.findItem(R.id.action_info_class_16);
            currentClassView.setVisible(true);
            currentClassView.setTitle(GlobalVar.names.get(16).className);

            MenuItem currentClassEdit = menu.findItem(R.id.action_open_class_16);
            currentClassEdit.setVisible(true);
            currentClassEdit.setTitle(GlobalVar.names.get(16).className);
        }
        if (GlobalVar.names.size() > 17) {
            MenuItem currentClassView = menu.findItem(R.id.action_info_class_17);
            currentClassView.setVisible(true);
            currentClassView.setTitle(GlobalVar.names.get(17).className);

            MenuItem currentClassEdit = menu.findItem(R.id.action_open_class_17);
            currentClassEdit.setVisible(true);
            currentClassEdit.setTitle(GlobalVar.names.get(17).className);
        }
        if (GlobalVar.names.size() > 18) {
            MenuItem currentClassView = menu.findItem(R.id.action_info_class_18);
            currentClassView.setVisible(true);
            currentClassView.setTitle(GlobalVar.names.get(18).className);

            MenuItem currentClassEdit = menu.findItem(R.id.action_open_class_18);
            currentClassEdit.setVisible(true);
            currentClassEdit.setTitle(GlobalVar.names.get(18).className);
        }
        if (GlobalVar.names.size() > 19) {
            MenuItem currentClassView = menu.findItem(R.id.action_info_class_19);
            currentClassView.setVisible(true);
            currentClassView.setTitle(GlobalVar.names.get(19).className);

            MenuItem currentClassEdit = menu.findItem(R.id.action_open_class_19);
            currentClassEdit.setVisible(true);
            currentClassEdit.setTitle(GlobalVar.names.get(19).className);
        }

        // The two icons are tinted again each time the menu is prepared.
        itemHelpFAQ.getIcon().setColorFilter(ContextCompat.getColor(this, R.color.text_secondary), PorterDuff.Mode.MULTIPLY);
        itemDropDown.getIcon().setColorFilter(ContextCompat.getColor(this, R.color.text_secondary), PorterDuff.Mode.MULTIPLY);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Mirror of shiftWeekForward, moving each day by -7.
     */
    public void shiftWeekBack() {
        for (int i = 0; i < 7; i++) {
            weekDates[i].add(Calendar.DATE, -7);
            weekDayNumbers[i] = weekDates[i].get(Calendar.DATE);
            dayNumberViews[i].setText("" + weekDayNumbers[i]);
        }

        highlightToday();

    }

    public final void showToast(String toastText) {
        Toast errorToast = Toast.makeText(ClassCalendar.this, toastText, Toast.LENGTH_LONG);
        errorToast.setGravity(Gravity.CENTER, 0, 0);
        errorToast.show();
    }

    /**
     * Compares only the day of year with todayOfYear, which onStart sets. Today's number gets
     * white text on a circular drawable of the primary color, 8 units across; the other days get
     * the normal text color and a clear background.
     */
    public void highlightToday() {
        for (int i = 0; i < 7; i++) {
            if (weekDates[i].get(Calendar.DAY_OF_YEAR) == todayOfYear) {
                dayNumberViews[i].setTextColor(Color.WHITE);

                int circleSize = unitPadding * 8;
                Bitmap centerBitmap = Bitmap.createBitmap(circleSize, circleSize, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(centerBitmap);

                c.drawColor(ContextCompat.getColor(this, R.color.primary));
                c.drawBitmap(centerBitmap, 0, 0, null);
                RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), centerBitmap);
                roundedBitmapDrawable.setCircular(true);
                dayNumberViews[i].setBackground(roundedBitmapDrawable);
            } else {
                dayNumberViews[i].setTextColor(ContextCompat.getColor(this, R.color.text_good_contrast));
                dayNumberViews[i].setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Renders buildPdfHtml in an offscreen WebView sized 1400 × 1000 px. Once the page has loaded,
     * PdfExporter writes PDF/Weekly_Summary.pdf, after any old file has been deleted. On success
     * the file opens through the app's FileProvider with read permission, in the docs app when it
     * is installed.
     */
    public void exportPdf(String format) {
        File file = new File(getExternalFilesDir(null) + "/PDF/Weekly_Summary.pdf");

        if (file.exists()) {
            file.delete();
        }

        WebView wv;
        wv = new WebView(this);

        wv.setPadding(unitPadding * 2, unitPadding * 2, unitPadding * 2, unitPadding * 2);
        // The view is never attached to a window, so its layout is set by hand to give the page a
        // size.
        wv.layout(0, 0, 1400, 1000);

        wv.getSettings().setLoadWithOverviewMode(true);
        wv.getSettings().setUseWideViewPort(true);
        wv.loadDataWithBaseURL(null, buildPdfHtml(), "text/HTML", "UTF-8", null);

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView web, WebResourceRequest request) {
                return false;
            }

            @Override
            public void onPageFinished(WebView web, String url) {
                PdfExporter.createPdf(ClassCalendar.this, wv, getExternalFilesDir(null), "/PDF/Weekly_Summary.pdf", true, new PdfExporter.PdfCallback() {
                    @Override
                    public void onSuccess(String filePath) {
                        File newFile = new File(getExternalFilesDir(null) + "/PDF/Weekly_Summary.pdf");
                        Uri pdfURI = FileProvider.getUriForFile(ClassCalendar.this, getApplicationContext().getPackageName() + ".provider", newFile);

                        checkDocsInstalled();

                        Intent shareIntent = new Intent(Intent.ACTION_VIEW);
                        shareIntent.setDataAndType(pdfURI, "application/pdf");
                        if (googleDocsInstalled) {
                            shareIntent.setPackage("com.google.android.apps.docs");
                        }

                        // The read grant lets the viewing app open the content URI.
                        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(shareIntent);
                    }

                    @Override
                    public void onFailure() {
                    }
                });
            }
        });
    }

    public void exportDifferentTimePdf() {
        exportPdf("differentTime");
    }

    /**
     * Item id 0 or 1 becomes the week type of the shown week. Later weeks then alternate, starting
     * with the other type; for example setting index 10 to 1 gives 11 = 0 and 12 = 1, up to index
     * maxWeeks - 1.
     */
    public void weekTypePopup(View buttonClicked) {

        PopupMenu weekTypePopup = new PopupMenu(this, buttonClicked);
        weekTypePopup.getMenu().add(0, 0, 0, getString(R.string.cal_setting_week) + " 1");
        weekTypePopup.getMenu().add(0, 1, 0, getString(R.string.cal_setting_week) + " 2");
        weekTypePopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                GlobalVar.weekTypes[currentWeekIndex] = item.getItemId();

                int nextWeekType;
                if (item.getItemId() == 0) {
                    weekTypeLabel.setText(getString(R.string.cal_setting_week) + " 1");
                    nextWeekType = 1;
                } else {
                    weekTypeLabel.setText(getString(R.string.cal_setting_week) + " 2");
                    nextWeekType = 0;
                }

                //Alternates the week types of all following weeks
                for (int i = 0; i < maxWeeks - currentWeekIndex - 1; i++) {
                    if (i % 2 == 0)
                        GlobalVar.weekTypes[currentWeekIndex + i + 1] = nextWeekType;
                    else
                        GlobalVar.weekTypes[currentWeekIndex + i + 1] = item.getItemId();
                }

                // The text is " ," followed by each value and a comma, for example " ,0,1,0,...,",
                // so element 0 after a split is the placeholder that listenSettings skips. Writing
                // it fires the settings listener, which reloads and re-renders.
                String twoWeekIntString = " ,";
                for (int i = 0; i < maxWeeks; i++) {
                    twoWeekIntString += GlobalVar.weekTypes[i] + ",";
                }

                database.getReference("users/" + ClassCalendar.getAuth(ClassCalendar.this).getUid() + "/settings/twoWeekIntString").setValue(twoWeekIntString);

                return true;
            }
        });
        weekTypePopup.show();
    }


}
