/*
 * Shows one day of a class planner. For each class on that day it loads the standard, lesson and
 * homework notes from Firebase Realtime Database, draws them as coloured cards, and steps to the
 * next or previous visible day. onCreate builds the toolbar, date bar and scroll area. onStart
 * starts a chain of per-class database listeners through loadClassData, and the last listener in
 * the chain calls filterClassesForDay and then renderDayList. Listeners fill the note arrays and
 * entryIds by class index, while views, menus and the report reach them through positions in
 * classIndexes. From a card's menu the user can copy, paste or clear notes, which are written
 * straight back to the database, or post a note to a Google Classroom course through three
 * AsyncTasks; the share action renders the day as HTML in an off-screen WebView and turns it into
 * a PDF.
 */
package com.apps.ips.classplanner3;

import app.schedule.ScheduleHelper;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.navigation.NavigationBarView;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.classroom.Classroom;
import com.google.api.services.classroom.model.Announcement;
import com.google.api.services.classroom.model.Course;
import com.google.api.services.classroom.model.CourseWork;
import com.google.api.services.classroom.model.ListCoursesResponse;
import com.google.common.io.BaseEncoding;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Started by an intent whose extras must carry fontSize, scale, deviceType, dayOfWeek, dayID and
 * timeInMs, since onCreate reads the extras Bundle directly.
 */
public class IndividualDayView extends AppCompatActivity {

    /**
     * Weekday index from 0 to 6, used to look up visibleDays, meetsWeek1/meetsWeek2 and the
     * start-time arrays. advanceDay and retreatDay wrap it so it stays in that range.
     */
    public int dayOfWeek;
    /**
     * Day number counted from the fixed base day set on the Calendar in updateDateLabel, so dayId
     * n is n days after that base. It is the value stored as dayInt in each database entry and
     * matched by the query in loadClassData.
     */
    public int dayId;
    /**
     * Text shown in dateView, also printed in each report table title and used in the PDF file
     * name, so every report for the same label goes to the same file.
     */
    public String dateLabel;
    public LinearLayout dayContainer;
    /**
     * Capacity of the per-class arrays below. Class indexes (positions in GlobalVar.names) and
     * on-screen positions must both stay under it. The arrays take their length when the instance
     * is built, so changing this value later does not resize them.
     */
    public int maxClasses = 30;
    public int prefsMode = MODE_PRIVATE;

    /**
     * Report section switches. They are loaded from preferences in onCreate, saved when the report
     * dialog is confirmed, and read by buildReportHtml.
     */
    public boolean includeStandard;
    public boolean includeLessonNotes;
    public boolean includeHomework;
    public boolean docsChecked;
    /**
     * Set by checkDocsAppInstalled just before a finished PDF is opened, so the view intent can be
     * routed to the Docs app.
     */
    public boolean hasDocsApp;


    /**
     * Base spacing in pixels, five density-scaled units. With scale 2.0 it is 10 px, and most
     * paddings in the layout are multiples of it.
     */
    public int padUnit;
    /**
     * Holds the theme's selectableItemBackground, resolved in onCreate. Its resourceId gives the
     * card menu buttons and card bodies the standard touch feedback.
     */
    public TypedValue outValue;
    /**
     * Read from GlobalVar at creation. Either flag removes the report watermark, shows the card
     * menu button and lets a card tap open the entry screen.
     */
    public boolean isTeacher = false;
    public boolean isStudent = false;
    /**
     * View arrays indexed by on-screen position (0 to classIndexes.size() - 1), rebuilt on every
     * renderDayList.
     */
    public LinearLayout[] dayLayouts = new LinearLayout[maxClasses];
    public ImageView[] menuButtons = new ImageView[maxClasses];
    /**
     * Note text per class, indexed by class index rather than by on-screen position.
     * loadClassData's listener resets an entry to empty before filling it, so a class that has
     * been loaded never leaves null here.
     */
    public String[] standardNotes = new String[maxClasses];
    public String[] lessonNotes = new String[maxClasses];
    public String[] homeworkNotes = new String[maxClasses];
    /**
     * Database key of the entry that holds a class's notes for dayId, or empty when the day has
     * none yet. Paste and Clear in the card menu create a key with push() when it is empty.
     */
    public String[] entryIds = new String[maxClasses];
    public TextView dateView;
    /**
     * Filled in onCreate from the comma-separated monthsofyear string resource, which must split
     * into at least twelve items.
     */
    public String[] monthNames = new String[12];
    /**
     * Both counters are reset to zero before each step started from the arrow buttons or the
     * bottom bar.
     */
    public int backSteps;
    public int forwardSteps;
    /**
     * Passed in by the launching intent and kept across recreation through onSaveInstanceState.
     */
    public long timeInMs;
    /**
     * Created once in onCreate and committed when the report dialog is confirmed.
     */
    public SharedPreferences.Editor prefsEditor;
    public SharedPreferences prefs;
    public Toolbar toolbar;

    /**
     * Display size in pixels from onCreate. dpWidth divides the width by scale, and the 600 dp and
     * 700 dp thresholds choose the wide layouts.
     */
    public int screenWidth;
    public int screenHeight;
    public float scale;
    /**
     * Text size of class names on the cards; the time line under each name uses fontSize - 4.
     */
    public int fontSize;
    /**
     * Clipboard for the card menu's Copy and Paste, holding one class's three notes. Paste is
     * offered only while at least one of them is non-empty, and all three are written to saved
     * state.
     */
    public String copiedStandard = "";
    public String copiedLessonNotes = "";
    public String copiedHomework = "";
    /**
     * Short weekday names for the default locale, filled in onCreate.
     */
    public String[] weekdayShort = new String[7];
    /**
     * When true, the report repeats the header for each class and starts a new page between
     * classes. It is set from the report dialog, is not stored in preferences, and so starts false
     * in each new instance.
     */
    public boolean onePerPage = false;

    public FirebaseDatabase database;
    public FirebaseAuth auth;
    //Google Classroom settings
    public String deviceType;
    /**
     * Classroom credential for the scopes below. The account name comes from the
     * classRoomAccountName preference, and while it is null no Classroom service is built and the
     * posting menu items are not offered.
     */
    public GoogleAccountCredential credential;
    /**
     * One of announcement, assignment or question, set from the card menu. It picks the dialog
     * titles, which post task runs and the coursework type.
     */
    public String postType;
    /**
     * Position in courseNames/courseIds picked in the course picker; the post tasks read it on
     * their background thread.
     */
    public int selectedCourseIndex;
    /**
     * Note text to post, with the *! and #! markers already turned into commas and line breaks by
     * showPostTypeDialog.
     */
    public String postText;
    public final HttpTransport httpTransport = new NetHttpTransport();
    public final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
    /**
     * Number of valid entries in courseNames and courseIds. It is reset to zero in
     * LoadCoursesTask.onPreExecute and capped at 100, the array length.
     */
    public int courseCount = 0;
    /**
     * Built in onStart, and only when the credential has an account name.
     */
    public Classroom classroomService;
    public String[] courseNames = new String[100];
    public String[] courseIds = new String[100];

    public ScrollView scrollView;
    public GlobalVar globalVar = GlobalVar.getInstance();
    /**
     * Parallel lists in which queries[i] and listeners[i] belong to class index i. loadClassData
     * trims both back to the index it is about to load, and onStart and onStop walk them together.
     */
    public List queries = new ArrayList();
    public List listeners = new ArrayList();
    /**
     * Class indexes shown on the day, in display order, produced by filterClassesForDay. Views,
     * menus and the report map their position through this list to reach the note arrays.
     */
    public List classIndexes = new ArrayList();
    public int dpWidth;

    /**
     * OAuth scopes requested for the Classroom credential, covering reading courses and writing
     * announcements and coursework.
     */
    public static final String[] classroomScopes =
            {
                    "https://www.googleapis.com/auth/classroom.courses.readonly",
                    "https://www.googleapis.com/auth/classroom.announcements",
                    "https://www.googleapis.com/auth/classroom.coursework.me",
                    "https://www.googleapis.com/auth/classroom.coursework.students"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The role flags are read here, before the cards or the report are built from them.
        isTeacher = GlobalVar.isReady();
        isStudent = GlobalVar.isEnabled();
        outValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();
        database = FirebaseDatabase.getInstance();
        auth = FirebaseAuth.getInstance();
        // The credential retries with exponential back-off and is bound to the stored account
        // name, which is null until an account has been chosen.
        credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(classroomScopes))
                .setBackOff(new ExponentialBackOff())
                .setSelectedAccountName(prefs.getString("classRoomAccountName", null));
        Bundle extras = getIntent().getExtras();
        fontSize = extras.getInt("fontSize");
        scale = extras.getFloat("scale");
        deviceType = extras.getString("deviceType");
        // After recreation the saved state wins over the intent, so the user stays on the day they
        // stepped to. The keys match those written in onSaveInstanceState, and the intent key for
        // the day is dayID rather than dayYearID.
        if (savedInstanceState != null) {
            dayOfWeek = savedInstanceState.getInt("dayOfWeek");
            dayId = savedInstanceState.getInt("dayYearID");
            timeInMs = savedInstanceState.getLong("timeInMs");
        } else {
            dayOfWeek = extras.getInt("dayOfWeek");
            dayId = extras.getInt("dayID");
            timeInMs = extras.getLong("timeInMs");
        }
        padUnit = (int) (5 * scale);
        // Each report section counts as included when its preference has never been saved.
        includeStandard = prefs.getBoolean("reportIncludeStandard", true);
        includeLessonNotes = prefs.getBoolean("reportIncludeLessonNotes", true);
        includeHomework = prefs.getBoolean("reportIncludeHomework", true);

        // getSize gives the display in pixels, and dividing by scale converts it to dp. For
        // example, 1600 px at scale 2.0 is 800 dp, which picks the wide layout.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        dpWidth = (int) (screenWidth / scale);


        setContentView(R.layout.daypager_scroll);
        LinearLayout masterLayout = findViewById(R.id.daypager_scroll);
        masterLayout.setOrientation(LinearLayout.VERTICAL);
        masterLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.m3EmptyListColor));

        BottomNavigationView bot = findViewById(R.id.bottom_nav);
        bot.setBackgroundColor(ContextCompat.getColor(this, R.color.m3BackgroundColor));
        bot.setElevation(20f);
        bot.inflateMenu(R.menu.dataentry_bottom_navigation);
        // Making the group non-checkable lets previous and next act as buttons rather than as
        // tabs.
        bot.getMenu().setGroupCheckable(0, false, true);
        bot.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {

            // Returning false keeps the tapped item from being shown as selected. The current
            // dayOfWeek is passed as the stepsLeft argument.
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {


                    case R.id.navigation_next:
                        forwardSteps = 0;
                        stepForward(dayOfWeek);
                        return false;


                    case R.id.navigation_previous:
                        backSteps = 0;
                        stepBackward(dayOfWeek);
                        return false;

                }
                return true;
            }
        });
        // On screens 600 dp and wider the bottom bar is hidden and the content frame loses its
        // margins, because arrow buttons beside the date take over stepping.
        if (dpWidth >= 600) {
            bot.setVisibility(View.GONE);
            FrameLayout content = findViewById(R.id.content);
            ViewGroup.MarginLayoutParams cParams = (ViewGroup.MarginLayoutParams) content.getLayoutParams();
            cParams.setMargins(0, 0, 0, 0);
            content.setLayoutParams(cParams);

        }

        // The toolbar is built in code, installed as the support action bar so the options menu
        // and the Up arrow appear in it, and added first to masterLayout.
        toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.m3EmptyListColor));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setTitle("");
        masterLayout.addView(toolbar);

        // Gives the toolbar a top margin equal to the system bar inset so it sits below the status
        // bar. Returning CONSUMED stops the insets from passing on to child views.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Log.e("TAP4", "" + barInsets.top);
            Log.e("TAP4", "" + insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
            ViewGroup.MarginLayoutParams mlp =
                    (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.topMargin = barInsets.top;
            v.setLayoutParams(mlp);

            return WindowInsetsCompat.CONSUMED;
        });
        // getShortWeekdays is indexed by Calendar.SUNDAY (1) through Calendar.SATURDAY (7) and
        // leaves slot 0 unused, hence the i + 1.
        DateFormatSymbols dfs = DateFormatSymbols.getInstance();
        String[] shortWeekdays = dfs.getShortWeekdays();
        for (int i = 0; i < weekdayShort.length; i++) {
            weekdayShort[i] = shortWeekdays[i + 1];
        }


        String rawMonths = getString(R.string.monthsofyear);
        String[] findMonths = rawMonths.split(",");
        for (int i = 0; i < monthNames.length; i++) {
            monthNames[i] = findMonths[i];
        }


        // Side panel placed to the left of the scroll view, in the wide layout only.
        LinearLayout selectorSpace = new LinearLayout(this);
        selectorSpace.setBackgroundColor(ContextCompat.getColor(this, R.color.m3BackgroundColor));
        LinearLayout.LayoutParams horizontalParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        selectorSpace.setLayoutParams(horizontalParams);

        LinearLayout leftRightLayout = new LinearLayout(this);
        leftRightLayout.setOrientation(LinearLayout.VERTICAL);


        LinearLayout prevNextLayout = new LinearLayout(this);
        prevNextLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams pLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        prevNextLayout.setLayoutParams(pLayoutParams);


        // Labels the first day of the week that holds dayId. DAY_OF_WEEK is 1 for Sunday, so
        // subtracting currentWeekday - 1 lands on Sunday; a Thursday (5), for example, goes back 4
        // days. onResume then calls updateDateLabel, which sets dateLabel to dayId's own date.
        Calendar calendar = Calendar.getInstance();
        calendar.set(2020, Calendar.DECEMBER, 31);
        calendar.add(Calendar.DATE, dayId);
        int currentWeekday = calendar.get(Calendar.DAY_OF_WEEK);
        calendar.add(Calendar.DATE, -(currentWeekday - 1));
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM", Locale.getDefault());
        dateLabel = sdf.format(calendar.getTime());

        scrollView = new ScrollView(this);
        LinearLayout.LayoutParams boxLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        scrollView.setLayoutParams(boxLayoutParams);
        // fillViewport lets the day column stretch to the full height when it holds only a few
        // cards.
        scrollView.setFillViewport(true);
        LinearLayout scrollChildLayout = new LinearLayout(this);
        scrollChildLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams dayboxLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        scrollChildLayout.setLayoutParams(dayboxLayoutParams);
        scrollChildLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        dayContainer = new LinearLayout(this);
        dayContainer.setOrientation(LinearLayout.VERTICAL);
        dayContainer.setClipToPadding(false);
        // Padding is kept inside the container, and clipToPadding is off, so the cards' elevation
        // shadows are not cut off at the edges.
        dayContainer.setPadding(padUnit * 2, padUnit * 2, padUnit * 2, padUnit * 2);
        dayContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        // Wide screens get a fixed-width column, 200 dp narrower than the screen.
        if (dpWidth >= 600) {
            dayContainer.setLayoutParams(new LinearLayout.LayoutParams(screenWidth - (int) (200 * scale),
                    ViewGroup.LayoutParams.MATCH_PARENT));

        }
        scrollChildLayout.addView(dayContainer);

        scrollView.addView(scrollChildLayout);
        LinearLayout dayPagerLayout = new LinearLayout(this);
        dayPagerLayout.setOrientation(LinearLayout.VERTICAL);
        dayPagerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // Outlined arrow buttons that step like the bottom bar items; they are added only in the
        // wide layout.
        MaterialButton leftButton = new MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
        leftButton.setIcon(getDrawable(R.drawable.ic_chevron_left_black_24dp));
        leftButton.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_TOP);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backSteps = 0;
                stepBackward(dayOfWeek);
            }
        });


        MaterialButton rightButton = new MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
        rightButton.setIcon(getDrawable(R.drawable.ic_chevron_right_black_24pt));
        rightButton.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_TOP);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forwardSteps = 0;
                stepForward(dayOfWeek);
            }
        });

        // Fixed 230 dp width keeps the arrows from shifting as the label length changes.
        dateView = new TextView(this);
        dateView.setTextSize(20f);
        dateView.setWidth((int) (230 * scale));
        dateView.setGravity(Gravity.CENTER);
        dateView.setPadding(padUnit * 6, padUnit, padUnit * 6, padUnit);
        dateView.setTextColor(ContextCompat.getColor(this, R.color.m3Text1Color));
        LinearLayout dateAndArrows = new LinearLayout(this);
        dateAndArrows.setOrientation(LinearLayout.HORIZONTAL);
        dateAndArrows.setGravity(Gravity.CENTER_HORIZONTAL);
        if (dpWidth >= 600) dateAndArrows.addView(leftButton);
        dateAndArrows.addView(dateView);
        if (dpWidth >= 600) dateAndArrows.addView(rightButton);

        dayPagerLayout.addView(dateAndArrows);
        masterLayout.addView(dayPagerLayout);


        // In the wide layout the side panel and scroll view share one horizontal row under the
        // date bar; otherwise the scroll view is added directly. The cards themselves are drawn
        // later, when onStart's data load finishes.
        if (dpWidth >= 600) {
            bot.setVisibility(View.GONE);
            FrameLayout content = findViewById(R.id.content);
            ViewGroup.MarginLayoutParams cParams = (ViewGroup.MarginLayoutParams) content.getLayoutParams();
            cParams.setMargins(0, 0, 0, 0);

            content.setLayoutParams(cParams);
            prevNextLayout.addView(selectorSpace);
            prevNextLayout.addView(scrollView);
            masterLayout.addView(prevNextLayout);
            onLayoutReady();
        } else {
            masterLayout.addView(scrollView);
        }


    }

    /**
     * Hook called only from the wide-layout branch of onCreate, once the views are in place.
     */
    public void onLayoutReady() {

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.main_activity_actions, menu);
        return true;
    }

    /**
     * Up closes the activity and share opens the report dialog. Every item is still passed on to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Take appropriate action for each action item click
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_share: {
                showReportOptions();
                break;
            }
            default:

                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the active courses that the signed-in account teaches and then opens the course
     * picker. The spinner and the courseCount reset happen on the UI thread before the network
     * calls run in doInBackground.
     */
    public class LoadCoursesTask extends AsyncTask<String, Void, String> {

        public ProgressDialog progressDialog = new ProgressDialog(IndividualDayView.this);

        @Override
        public void onPreExecute() {

            super.onPreExecute();
            courseCount = 0;
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            progressDialog.setMessage(getString(R.string.CheckingForCourses));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public String doInBackground(String... arg0) {

            try {
                // Pages hold up to 30 courses, and teacher id me limits the list to courses taught
                // by the signed-in account.
                ListCoursesResponse response = classroomService.courses().list()
                        .setPageSize(30)
                        .setTeacherId("me")
                        .execute();
                List<Course> courses = response.getCourses();
                if (courses != null) {

                    for (Course course : courses) {
                        // Only courses in the ACTIVE state are kept, and the 100 cap keeps writes
                        // inside the arrays.
                        if (course.getCourseState().equals("ACTIVE")) {
                            if (courseCount < 100) {
                                courseNames[courseCount] = course.getName();
                                courseIds[courseCount] = course.getId();
                                courseCount++;
                            }
                        }
                    }
                }
                // Only one further page is requested
                String pageToken = response.getNextPageToken();
                // With two pages of 30, at most 60 courses can be listed.
                if (pageToken != null) {
                    response = classroomService.courses().list()
                            .setPageToken(pageToken)
                            .setPageSize(30)
                            .setTeacherId("me")
                            .execute();
                    courses = response.getCourses();
                    if (courses != null) {

                        for (Course course : courses) {
                            if (courseCount < 100 && course.getCourseState().equals("ACTIVE")) {
                                courseNames[courseCount] = course.getName();
                                courseIds[courseCount] = course.getId();
                                courseCount++;
                            }
                        }
                    }
                }
            } catch (GooglePlayServicesAvailabilityIOException availabilityException) {

                // doInBackground runs off the UI thread, so showPlayServicesError posts its dialog
                // to the UI thread.
                showPlayServicesError(availabilityException.getConnectionStatusCode());

            } catch (UserRecoverableAuthIOException userRecoverableException) {

                // Starts the account consent screen with request code 1001. The picker still opens
                // afterwards with whatever courses were read, possibly none.
                startActivityForResult(userRecoverableException.getIntent(), 1001);

            } catch (Exception e) {
                // Any other failure is only logged, and courseCount keeps the number of courses
                // read before the error.
                Log.e("TAPro33", e.toString());
            }
            return null;
        }


        @Override
        public void onPostExecute(String output) {
            // The dialog is dismissed once and then nulled. showCoursePicker runs whether or not
            // the fetch succeeded.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            showCoursePicker();
        }

    }

    /**
     * Lists the first courseCount course names. Picking one stores its position in
     * selectedCourseIndex and starts the post task that matches postType, and any postType other
     * than announcement or assignment is treated as a question. With no courses it shows the
     * no-courses alert instead.
     */
    public void showCoursePicker() {

        String[] options = new String[courseCount];
        if (courseCount > 0) {
            for (int i = 0; i < options.length; i++) {
                options[i] = courseNames[i];
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (postType.equals("announcement"))
                builder.setTitle(getString(R.string.selectCourseForAnnouncement));
            else if (postType.equals("assignment"))
                builder.setTitle(getString(R.string.selectCourseForAssignment));
            else
                builder.setTitle(getString(R.string.selectCourseForQuestion));
            builder.setItems(options, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    selectedCourseIndex = which;
                    if (postType.equals("announcement")) {
                        new PostAnnouncementTask().execute("hi", null, null);
                    } else if (postType.equals("assignment")) {
                        new PostCourseWorkTask().execute("hi", null, null);

                    } else {
                        new PostCourseWorkTask().execute("hi", null, null);

                    }

                    // The 'which' argument contains the index position
                    // of the selected item
                }
            });
            builder.show();
        } else {
            showAlert(getString(R.string.errorMessage), getString(R.string.noCoursesFound));
        }

    }


    /**
     * Creates one announcement from postText in the chosen course. errorLog stays empty on success
     * and holds the exception text on failure, and that decides the closing alert's message.
     */
    public class PostAnnouncementTask extends AsyncTask<String, Void, String> {

        public ProgressDialog progressDialog = new ProgressDialog(IndividualDayView.this);
        public String errorLog = "";

        @Override
        public void onPreExecute() {

            super.onPreExecute();

            progressDialog.setMessage(getString(R.string.CreatingAnnouncement));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public String doInBackground(String... arg0) {


            Announcement announcement = new Announcement();

            announcement.setText(postText);
            try {
                // courseIds[selectedCourseIndex] must have been filled by LoadCoursesTask; the
                // create request is sent synchronously on the background thread.
                Classroom.Courses.Announcements.Create createRequest = classroomService.courses().announcements().create(courseIds[selectedCourseIndex], announcement);
                createRequest.execute();
                Log.e("TAPro33", "announcmentCreated - " + courseIds[selectedCourseIndex]);
            } catch (Exception e) {
                Log.e("TAPro33", errorLog = e.toString());
            }
            return null;
        }


        @Override
        public void onPostExecute(String output) {
            // The spinner is dismissed only if still shown, and then the result alert is raised on
            // the UI thread.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }


            showAlert(getString(R.string.errorMessage), errorLog.isEmpty() ? getString(R.string.announcementPostCompleted) : errorLog);

        }

    }

    /**
     * Creates coursework from postText in the chosen course: an assignment when postType is
     * assignment, otherwise a short-answer question. Its success and failure are reported through
     * errorLog, as in PostAnnouncementTask.
     */
    public class PostCourseWorkTask extends AsyncTask<String, Void, String> {

        public ProgressDialog progressDialog = new ProgressDialog(IndividualDayView.this);
        public String errorLog = "";

        @Override
        public void onPreExecute() {

            super.onPreExecute();

            progressDialog.setMessage(getString(R.string.CreatingAssignment));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }


        @Override
        public String doInBackground(String... arg0) {

            // First line is the title, the rest is the description
            String[] breakText = postText.split("\n");
            CourseWork courseWork = new CourseWork();
            courseWork.setTitle(breakText[0]);
            // Each following line is appended with a trailing newline. For example, Essay / Read
            // page 4 / Answer 2 gives the title Essay and the description "Read page 4\nAnswer
            // 2\n". A one-line post gets no description.
            if (breakText.length > 1) {
                String descriptionString = "";
                for (int i = 0; i < breakText.length - 1; i++) {
                    descriptionString += breakText[i + 1] + "\n";

                }
                courseWork.setDescription(descriptionString);
            }
            // The work is created with zero max points and in the PUBLISHED state rather than as a
            // draft.
            courseWork.setMaxPoints(0.0);
            if (postType.equals("assignment"))
                courseWork.setWorkType("ASSIGNMENT");
            else
                courseWork.setWorkType("SHORT_ANSWER_QUESTION");
            courseWork.setState("PUBLISHED");
            try {
                Classroom.Courses.CourseWork.Create createRequest = classroomService.courses().courseWork().create(courseIds[selectedCourseIndex], courseWork);
                CourseWork response = createRequest.execute();
                Log.e("TAPRO33", "course created: " + response.getId());
            } catch (Exception e) {
                // Appending keeps errorLog non-empty after any failure, so onPostExecute shows the
                // exception text instead of the success message.
                errorLog = errorLog + e.toString();
                Log.e("TAPRO33", errorLog);
            }

            return null;
        }


        @Override
        public void onPostExecute(String output) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            showAlert(getString(R.string.errorMessage), errorLog.isEmpty() ? getString(R.string.newActiveCourseWork) : errorLog);

        }

    }


    // Methods for Activity Behavior
    public void advanceDay(int stepsLeft) {
        // Moves one day on and keeps dayId and dayOfWeek (0 to 6, with 6 wrapping to 0) in step. A
        // day not marked in visibleDays is skipped by calling stepForward again, so stepping
        // continues to the next school day. Notes for the new day then load asynchronously through
        // loadClassData(0).
        dayId++;
        if (this.dayOfWeek < 6) {
            this.dayOfWeek++;
        } else this.dayOfWeek = 0;
        if (globalVar.sharedConfig.visibleDays[this.dayOfWeek]) {
            updateDateLabel();
            // The label changes immediately, while each class's notes arrive later through its own
            // listener.
            loadClassData(0);
        } else {
            stepForward(stepsLeft);
        }
    }

    /**
     * The mirror of advanceDay: dayOfWeek wraps from 0 to 6, and days not in visibleDays are
     * skipped through stepBackward.
     */
    public void retreatDay(int stepsLeft) {
        dayId--;
        if (this.dayOfWeek > 0) {
            this.dayOfWeek--;
        } else this.dayOfWeek = 6;
        if (globalVar.sharedConfig.visibleDays[this.dayOfWeek]) {
            loadClassData(0);
            updateDateLabel();

        } else {
            stepBackward(stepsLeft);
        }
    }

    /**
     * getApplicationInfo throws NameNotFoundException when the package is absent, which leaves
     * hasDocsApp false.
     */
    public void checkDocsAppInstalled() {
        docsChecked = false;
        hasDocsApp = false;
        try {
            getPackageManager().getApplicationInfo("com.google.android.apps.docs", 0);
            hasDocsApp = true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

    }

    /**
     * Builds the report as one HTML string: an optional header made of a logo and/or text, then
     * one table per class in classIndexes with a coloured title row and the included note
     * sections. It reads the note arrays by class index, so its text is right only after the day's
     * data load has filled them.
     */
    public String buildReportHtml() {
        String logoPath = getExternalFilesDir(null) + "/Logo.png";

        File logoFile = new File(logoPath);
        String headerText = prefs.getString("pdfHeaderText", "");
        String headerHtml = "";


        // With a logo file present, the logo and the header text sit side by side in a one-row
        // table. The text stores line breaks as #! and commas as *!, the same markers that
        // showPostTypeDialog converts.
        if (logoFile.exists()) {
            headerHtml += "";
            headerHtml += "<TABLE BORDER=\"0\">";
            headerHtml += "<TR>";
            try {
                Drawable d = new BitmapDrawable(getResources(), getExternalFilesDir(null) + "/Logo.png");
                Bitmap b = ((BitmapDrawable) d).getBitmap();

                // Width for a 50 px high logo keeping its aspect ratio; a 300x150 image, for
                // example, gives sizeX = 300 * 50 / 150 = 100.
                int sizeX = (b.getWidth() * 50) / b.getHeight();
                int sizeY = 50;
                // The bitmap is drawn at four times the display box (400x200 for a 100x50 box) so
                // it stays sharp when the page is scaled into the PDF. It is embedded as base64
                // PNG data, and any failure here drops only the image cell.
                b = Bitmap.createScaledBitmap(b, sizeX * 4, 200, true);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                b.compress(Bitmap.CompressFormat.PNG, 100, bos);
                byte[] bb = bos.toByteArray();
                headerHtml += "<TD><img src=\"data:image/png;base64," + BaseEncoding.base64().encode(bb) + "\" width=\"" + sizeX + "\" height=\"" + sizeY + "\"></TD>";
            } catch (Exception e) {
            }
            headerHtml += "<TD><I><FONT SIZE=1>";
            String[] breakText = headerText.split("#!");
            for (int i = 0; i < breakText.length; i++) {
                headerHtml += breakText[i].replace("*!", ",") + "<BR>";
            }
            headerHtml += "</I></TD></TR>";
            headerHtml += "</TABLE>";
            headerHtml += "<BR><BR>";
        } else if (!headerText.equals("")) {
            headerHtml += "";
            String[] breakText = headerText.split("#!");
            for (int i = 0; i < breakText.length; i++) {
                headerHtml += breakText[i].replace("*!", ",") + "<BR>";
            }
            headerHtml += "<BR><BR>";
        }

        StringBuilder message = new StringBuilder();


        message.append("<body style='margin:20;'>");
        message.append("<html><head><style type=\"text/css\">\ntable { page-break-inside:avoid }</style>" + getReportStyle() + "</head>");
        // The restricted-use watermark is added when neither role flag is set.
        if (!(isTeacher || isStudent))
            message.append("<div class = \"watermark\"><I><br>" + getString(R.string.restrictedUse) + "</I></div>");

        // Without onePerPage the header appears once at the top; with it, the loop below repeats
        // the header before each class.
        if (!onePerPage)
            message.append(headerHtml);

        // lastItem is the index of the last included section (0 standard, 1 lesson notes, 2
        // homework), because only that section closes the card with a rounded bottom row. For
        // example, standard and lesson notes without homework give lastItem 1.
        int lastItem = 0;
        if (includeLessonNotes)
            lastItem = 1;
        if (includeHomework)
            lastItem = 2;

        ScheduleHelper utils = new ScheduleHelper();

        for (int j = 0; j < classIndexes.size(); j++) {
            if (onePerPage) {
                message.append(headerHtml);
            } else {
                if (j > 0)
                    message.append("<br>");
            }
            message.append("<table width=\"100%\" border=\"0\" cellspacing = \"0\" cellpadding = \"4\">");
            // The alpha byte is masked off so the header colour is #RRGGBB; a colorHex of
            // FF3366CC, for example, becomes #3366CC.
            message.append("<tr><th class=\"roundLR\" bgcolor=\"" + String.format("#%06X", 0xFFFFFF & Color.parseColor("#" + GlobalVar.names.get((int) classIndexes.get(j)).colorHex)) + "\"><FONT SIZE=2>" +
                    GlobalVar.names.get((int) classIndexes.get(j)).className + "<br><FONT SIZE=1>" + dateLabel + "&nbsp&nbsp&nbsp" + utils.formatTimeRange(
                    this, (int) classIndexes.get(j), dayId) + "</th></tr>");
            // Stored line breaks become <br> before the text is parsed as HTML.
            String standardDisplay = standardNotes[(int) classIndexes.get(j)].replace("\n", "<br>");
            String lessonDisplay = lessonNotes[(int) classIndexes.get(j)].replace("\n", "<br>");
            String hwDisplay = homeworkNotes[(int) classIndexes.get(j)].replace("\n", "<br>");
            String backgroundColor = "BGCOLOR=\"#F5F5F5\"";
            // Alternate row colours between the included sections
            int sepCt = 0;
            if (includeStandard) {
                if (sepCt % 2 == 0)
                    backgroundColor = "BGCOLOR=\"#F5F5F5\"";
                else
                    backgroundColor = "BGCOLOR=\"#EBEBEB\"";
                sepCt++;
                // Html.fromHtml, Linkify and Html.toHtml together turn plain URLs in the note into
                // anchor tags, while keeping the markup the note already has.
                Spanned result = Html.fromHtml(standardDisplay);
                SpannableString ss = new SpannableString(result);
                Linkify.addLinks(ss, Linkify.ALL);
                // The last included section ends with a roundBottomBoth row; earlier ones add
                // bottom padding instead.
                if (0 == lastItem) {
                    message.append("<tbody><tr " + backgroundColor + "><td valign=\"top\"><Font size=2><B>&nbsp" + globalVar.sharedConfig.standardTitle + "</B></td></tr>");
                    message.append("<tr " + backgroundColor + "><td style=\"padding-left:20px\"><Font size=2><I>" + Html.toHtml(ss) + "</I></td></tr>");
                    message.append("<tr " + backgroundColor + "><th class=\"roundBottomBoth\"><Font size = 2>&nbsp</th></tr>");
                } else {

                    message.append("<tbody><tr " + backgroundColor + "><td valign=\"top\"><Font size=2><B>&nbsp" + globalVar.sharedConfig.standardTitle + "</B></td>");

                    message.append("<tr " + backgroundColor + "><td style=\"padding-left:20px; padding-bottom:5px\"><Font size=2><I>" + Html.toHtml(ss) + "</I></td></tr>");
                }
            }
            // sepCt counts the sections written so far, so colours alternate by inclusion order:
            // the first included section is #F5F5F5, the second #EBEBEB and the third #F5F5F5
            // again.
            if (includeLessonNotes) {
                if (sepCt % 2 == 0)
                    backgroundColor = "BGCOLOR=\"#F5F5F5\"";
                else
                    backgroundColor = "BGCOLOR=\"#EBEBEB\"";
                sepCt++;
                Spanned result = Html.fromHtml(lessonDisplay);
                SpannableString ss = new SpannableString(result);
                Linkify.addLinks(ss, Linkify.ALL);
                if (1 == lastItem) {
                    message.append("<tr " + backgroundColor + "><td valign=\"top\"><Font size = 2><B>&nbsp" + globalVar.sharedConfig.lessonNotesTitle + "</B></td></tr>");
                    message.append("<tr " + backgroundColor + "><td style=\"padding-left:20px\"><Font size = 2>" + Html.toHtml(ss) + "</td></tr>");
                    message.append("<tr " + backgroundColor + "><th class=\"roundBottomBoth\"><Font size = 2>&nbsp</th></tr>");

                } else {
                    message.append("<tr " + backgroundColor + "><td valign=\"top\"><Font size=2><B>&nbsp" + globalVar.sharedConfig.lessonNotesTitle + "</B></td>");
                    message.append("<tr " + backgroundColor + "><td style=\"padding-left:20px; padding-bottom:5px\"><Font size=2>" + Html.toHtml(ss) + "</td></tr>");
                }
            }
            if (includeHomework) {
                if (sepCt % 2 == 0)
                    backgroundColor = "BGCOLOR=\"#F5F5F5\"";
                else
                    backgroundColor = "BGCOLOR=\"#EBEBEB\"";
                sepCt++;
                Spanned result = Html.fromHtml(hwDisplay);
                SpannableString ss = new SpannableString(result);
                Linkify.addLinks(ss, Linkify.ALL);
                if (2 == lastItem) {
                    message.append("<tr " + backgroundColor + "><td valign=\"top\"><Font size = 2><B>&nbsp" + globalVar.sharedConfig.homeworkTitle + "</B></td></tr>");
                    message.append("<tr " + backgroundColor + "><td style=\"padding-left:20px\"><Font size = 2>" + Html.toHtml(ss) + "</td></tr>");
                    message.append("<tr " + backgroundColor + "><th class=\"roundBottomBoth\">&nbsp</th></tr>");
                } else {
                    message.append("<tr " + backgroundColor + "><td valign=\"top\"><Font size=2><B>&nbsp" + globalVar.sharedConfig.homeworkTitle + "</B></td></tr>");
                    message.append("<tr " + backgroundColor + "><td style=\"padding-left:20px; padding-bottom:5px\"><Font size=2>" + Html.toHtml(ss) + "</td></tr>");
                }


            }
            message.append("</tbody></table>");
            // A page break is inserted between classes but not after the last, so the PDF has no
            // trailing blank page.
            if (onePerPage && j < (classIndexes.size() - 1)) {
                message.append("<P style=\"page-break-before: always\">");

            }
        }
        return message.toString();
    }

    /**
     * Formats dayId as a short weekday, day number and short month in the default locale, counting
     * days from the same base day used throughout this file.
     */
    public void updateDateLabel() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2020, Calendar.DECEMBER, 31);
        calendar.add(Calendar.DATE, dayId);
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM", Locale.getDefault());
        dateLabel = sdf.format(calendar.getTime());
        dateView.setText(dateLabel);
    }


    /**
     * i is a class index. Its three array entries must already be filled, which loadClassData
     * ensures before filterClassesForDay calls this.
     */
    public boolean hasAnyNotes(int i) {
        if (!standardNotes[i].isEmpty()) {
            return true;
        }
        if (!lessonNotes[i].isEmpty()) {
            return true;
        }
        if (!homeworkNotes[i].isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Passes a count one higher to advanceDay, which calls back here when it lands on a hidden
     * day, so the pair keeps moving forward until it reaches a visible day.
     */
    public void stepForward(int stepsLeft) {
        advanceDay(stepsLeft + 1);
    }

    /**
     * The backward twin of stepForward; retreatDay calls it again while the day it reaches is
     * hidden.
     */
    public void stepBackward(int stepsLeft) {
        retreatDay(stepsLeft - 1);
    }

    /**
     * Loads one class per call and chains the rest: the listener for class index calls
     * loadClassData(index + 1) once its data arrives, and only the last class's listener filters
     * and draws the day. queries and listeners are parallel lists in which position i always
     * belongs to class i, so every entry at index and above is dropped before the query for index
     * is added. The listeners stay attached, so a later change to class k runs the chain again
     * from k + 1 onward. With no classes there is nothing to load (day stepping calls it too).
     */
    public void loadClassData(int index) {
        // With no classes the chain has nothing to start from, and onStart draws the empty day
        // directly instead.
        if (globalVar.names.isEmpty()) return;
        //Cancel any currently active listeners

        ScheduleHelper utils = new ScheduleHelper();
        Log.e("CP3", index + " - " + queries.size() + " query size before");
        // Removes listeners from the end until only indexes below index remain. For example, with
        // five queries and index 2, positions 4, 3 and 2 are detached and dropped, leaving two.
        if (queries.size() > index) {
            int querySize = queries.size();
            for (int i = index; i < querySize; i++) {
                ((Query) queries.get(queries.size() - 1)).removeEventListener((ValueEventListener) listeners.get(queries.size() - 1));
                queries.remove(queries.size() - 1);
                listeners.remove(listeners.size() - 1);
                Log.e("CP3", index + " - " + queries.size() + " query during removal");
                Log.e("CP3", index + " - " + listeners.size() + " listener during removal");
            }
        }
        Log.e("CP3", index + " - " + queries.size() + " query size after");
        Log.e("CP3", dayId + " loadDayNumber");

        // Reads the class's entries under users/<uid>/data/<dataKey> whose dayInt equals dayId.
        Query query = database.getReference().child("users")
                .child(auth.getUid()).child("data/" + globalVar.names.get(index).dataKey).orderByChild("dayInt").equalTo(dayId);

        queries.add(query);

        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Clearing first means a day with no entry, or a class whose entry was deleted,
                // shows no notes left over from the previous day.
                entryIds[index] = "";
                standardNotes[index] = "";
                lessonNotes[index] = "";
                homeworkNotes[index] = "";
                Log.e("CP3", "individual class still active");
                if (dataSnapshot.exists()) {
                    Log.e("CP3", "has data");
                    // If several children match dayId, the last one read sets entryIds and each
                    // note field it has.
                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                        if (postSnapshot.hasChild("dayInt")) {
                            Log.e("error", "" + (Integer.parseInt(postSnapshot.child("dayInt").getValue().toString()) - dayId));
                            entryIds[index] = postSnapshot.getKey();
                            if (postSnapshot.hasChild("s"))
                                standardNotes[index] = postSnapshot.child("s").getValue().toString();
                            if (postSnapshot.hasChild("n"))
                                lessonNotes[index] = postSnapshot.child("n").getValue().toString();
                            if (postSnapshot.hasChild("hw"))
                                homeworkNotes[index] = postSnapshot.child("hw").getValue().toString();

                        }

                    }
                } else {
                    Log.e("CP3", "has no data");
                }

                // Only the last class in GlobalVar.names draws the day, so the screen updates once
                // all the note arrays have been filled.
                if (index < globalVar.names.size() - 1) {
                    loadClassData(index + 1);
                } else {

                    Log.e("CP3", queries.size() + " data query");

                    // With rotation on, the week's entry in weekTypes picks the schedule. 0 uses
                    // the normal active days and slots, and any other value uses the alt ones in
                    // filterClassesForDay.
                    int weekIndex = utils.getWeekIndex(utils.getDayCalendar(dayId));
                    int weekType;
                    if (globalVar.sharedConfig.twoWeekSchedule)
                        weekType = globalVar.weekTypes[weekIndex];
                    else
                        weekType = 0;

                    // filterClassesForDay needs the filled note arrays through hasAnyNotes, so it
                    // runs only at the end of the chain.
                    classIndexes = filterClassesForDay(dayOfWeek, weekType, dayId);
                    renderDayList();

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        // Added at the same position as its query, so queries.get(index) and listeners.get(index)
        // pair up.
        listeners.add(valueEventListener);


        ((Query) queries.get(index)).addValueEventListener((ValueEventListener) listeners.get(index));


    }

    /**
     * Returns indexes into GlobalVar.names (class indexes, not list positions) for the classes
     * shown on weekday day (0 to 6), ordered by slot. weekType == 0 reads meetsWeek1/startTimeWeek1 and any
     * other weekType reads meetsWeek2/startTimeWeek2. A class counts when its date range covers the day
     * and it is active that weekday or already has notes, so notes on an inactive day still show.
     */
    public List filterClassesForDay(int day, int weekType, int dayId) {
        // scheduleDay holds the day's time in milliseconds from ScheduleHelper, and the date-range
        // checks compare against it.
        ScheduleHelper utils = new ScheduleHelper();
        Calendar scheduleDay = Calendar.getInstance();
        scheduleDay.setTimeInMillis(utils.getDayMillis(dayId));

        List indexes = new ArrayList<>();
        ArrayList sortedNumber = new ArrayList<>();
        if (weekType == 0) {
            for (int i = 0; i < GlobalVar.names.size(); i++) {

                // Subtracting one day (86400000 ms) widens the start edge, so a class that begins
                // later in the same day as scheduleDay still counts. A startDate of 0 means no
                // range is set, and the class is kept on every day.
                long checkStart = GlobalVar.names.get(i).startDate - 86400000L;
                if (GlobalVar.names.get(i).startDate == 0 || (checkStart <= scheduleDay.getTimeInMillis() && GlobalVar.names.get(i).endDate
                        >= scheduleDay.getTimeInMillis())) {
                    if (GlobalVar.names.get(i).meetsWeek1[day] || hasAnyNotes(i)) {

                        indexes.add(i);
                        // When a class uses one time for every weekday, entry 7 of its start-time
                        // array holds it; otherwise the entry for day is used.
                        if (GlobalVar.names.get(i).sameTimeWeek1)
                            sortedNumber.add(GlobalVar.names.get(i).startTimeWeek1[7]);
                        else
                            sortedNumber.add(GlobalVar.names.get(i).startTimeWeek1[day]);
                    }
                }
            }


        } else {
            for (int i = 0; i < GlobalVar.names.size(); i++) {
                long checkStart = GlobalVar.names.get(i).startDate - 86400000L;
                // && binds tighter than ||, so this reads the same as the bracketed test in the weekType
                // == 0 branch.
                if (GlobalVar.names.get(i).startDate == 0 || checkStart <= scheduleDay.getTimeInMillis() && GlobalVar.names.get(i).endDate >= scheduleDay.getTimeInMillis()) {
                    if (GlobalVar.names.get(i).meetsWeek2[day] || hasAnyNotes(i)) {
                        indexes.add(i);
                        if (GlobalVar.names.get(i).sameTimeWeek2) {
                            sortedNumber.add(GlobalVar.names.get(i).startTimeWeek2[7]);
                        } else {
                            sortedNumber.add(GlobalVar.names.get(i).startTimeWeek2[day]);
                        }
                    }
                }
            }

        }

        // Two bubble passes over indexes and sortedNumber together. For slots 3, -1, 1 the first
        // pass (highest first) gives 3, 1, -1; the second swaps neighbouring slotted pairs into
        // ascending order, giving 1, 3, -1. With slots of -1 or above, slotted classes end up
        // ascending and unslotted ones last.
        if (indexes.size() > 0) {
            boolean changed = true;
            // Sort by slot, highest first
            while (changed) {
                changed = false;
                for (int j = 0; j < indexes.size() - 1; j++) {
                    if ((int) sortedNumber.get(j) < (int) sortedNumber.get(j + 1)) {

                        int temp = (int) indexes.get(j);
                        indexes.set(j, indexes.get(j + 1));
                        indexes.set(j + 1, temp);
                        temp = (int) sortedNumber.get(j);
                        sortedNumber.set(j, sortedNumber.get(j + 1));
                        sortedNumber.set(j + 1, temp);

                        changed = true;
                    }
                }
            }
            changed = true;
            // Then ascending among neighbours that both have a slot (-1 means none)
            while (changed) {
                changed = false;
                for (int j = 0; j < indexes.size() - 1; j++) {
                    if ((int) sortedNumber.get(j) != -1) {
                        if ((int) sortedNumber.get(j + 1) != -1) {
                            if ((int) sortedNumber.get(j) > (int) sortedNumber.get(j + 1)) {

                                int temp = (int) indexes.get(j);
                                indexes.set(j, indexes.get(j + 1));
                                indexes.set(j + 1, temp);
                                temp = (int) sortedNumber.get(j);
                                sortedNumber.set(j, sortedNumber.get(j + 1));
                                sortedNumber.set(j + 1, temp);
                                changed = true;
                            }
                        }
                    }
                }
            }

        }

        return indexes;
    }


    /**
     * Rebuilds every card from classIndexes and the note arrays. Each card has a coloured title
     * bar with the class name, time range and optional menu button, then the non-empty note
     * sections. Tapping the card body or a note opens the entry screen through itemClickListener.
     */
    public void renderDayList() {
        ScheduleHelper utils = new ScheduleHelper();
        int containerPadding = (int) (40 * scale);
        int lbTextWidth;
        // Name width in pixels. For example, at 1080 px and scale 2.5, padUnit is 12 and
        // containerPadding 100; dpWidth is 432, so the width is 1080 - 72 - 100 = 908.
        if (dpWidth < 700) {
            lbTextWidth = ((screenWidth) - (padUnit * 6)) - containerPadding;
        } else {
            lbTextWidth = (screenWidth * 7 / 10) - (padUnit * 4) - containerPadding;
        }

        // Clears the old cards first, so an empty classIndexes leaves an empty day.
        dayContainer.removeAllViews();
        for (int i = 0; i < classIndexes.size(); i++) {
            LinearLayout tlayout = new LinearLayout(this);
            tlayout.setOrientation(LinearLayout.VERTICAL);

            TextView textView1 = new TextView(this);
            textView1.setPadding(padUnit, padUnit, (padUnit * 2), padUnit); // in pixels (left, top, right, bottom)
            textView1.setTextColor(Color.WHITE);
            textView1.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            textView1.setTextSize(fontSize);
            textView1.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            textView1.setLayoutParams(new ViewGroup.LayoutParams(lbTextWidth, ViewGroup.LayoutParams.WRAP_CONTENT));


            TextView textView2 = new TextView(this);
            textView2.setPadding((padUnit * 4), 0, (padUnit * 2), padUnit); // in pixels (left, top, right, bottom)
            textView2.setTextColor(Color.WHITE);
            textView2.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            textView2.setTextSize(fontSize - 4);
            textView2.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);


            tlayout.addView(textView1);
            tlayout.addView(textView2);


            menuButtons[i] = new ImageView(this);
            menuButtons[i].setImageResource(R.drawable.ic_more_vert_black_24pt);
            menuButtons[i].setPadding(padUnit, padUnit, padUnit, padUnit);

            menuButtons[i].setBackgroundResource(outValue.resourceId);
            menuButtons[i].setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);
            // position is the on-screen position; showItemMenu maps it to a class index through
            // classIndexes.
            int position = i;
            menuButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showItemMenu(menuButtons[position], position);
                }
            });

            LinearLayout firstTLayout = new LinearLayout(this);
            firstTLayout.setOrientation(LinearLayout.HORIZONTAL);
            firstTLayout.setPadding((padUnit * 2), padUnit, padUnit, padUnit);
            firstTLayout.setGravity(Gravity.CENTER_VERTICAL);

            firstTLayout.addView(tlayout);
            // The menu appears only when GlobalVar.count is positive or a role flag is set.
            if (globalVar.count > 0 || isTeacher || isStudent) {
                firstTLayout.addView(menuButtons[i]);
            }


            LinearLayout secondTLayout = new LinearLayout(this);
            secondTLayout.setOrientation(LinearLayout.VERTICAL);
            // Tags are on-screen position plus 200; itemClickListener subtracts 200, so both
            // offsets must stay equal.
            secondTLayout.setTag(i + 200);
            secondTLayout.setPadding((padUnit * 5), 0, padUnit, padUnit);
            secondTLayout.setBackgroundResource(outValue.resourceId);
            secondTLayout.setOnClickListener(itemClickListener);


            dayLayouts[i] = new LinearLayout(this);
            dayLayouts[i].setOrientation(LinearLayout.VERTICAL);
            dayLayouts[i].setElevation(5f);
            dayLayouts[i].setBackgroundResource(R.drawable.tabs_rounded_background);

            // Multiplies the rounded card background by a colour resource, and clipToOutline keeps
            // the children inside its rounded corners.
            dayLayouts[i].getBackground().setColorFilter(ContextCompat.getColor(this, 2131099775), PorterDuff.Mode.MULTIPLY);
            dayLayouts[i].setClipToOutline(true);
            // On screens 700 dp and wider cards are 70% of the screen width, matching the name
            // width chosen above.
            if (dpWidth >= 700) {
                dayLayouts[i].setLayoutParams(new LinearLayout.LayoutParams((screenWidth * 7) / 10, ViewGroup.LayoutParams.MATCH_PARENT));

            }

            dayLayouts[i].addView(firstTLayout);
            dayLayouts[i].addView(secondTLayout);

            textView1.setText(globalVar.names.get((int) classIndexes.get(i)).className);

            textView2.setText(utils.formatTimeRange(this, (int) classIndexes.get(i), dayId));
            // Each section is added only when its text is non-empty. Stored line breaks become
            // <br> before HTML parsing, and web URLs are made clickable.
            if (!standardNotes[(int) classIndexes.get(i)].isEmpty()) {
                TextView textView3 = new TextView(this);
                textView3.setTextSize(17);
                textView3.setText(globalVar.sharedConfig.standardTitle);
                textView3.setPadding(padUnit, padUnit, padUnit, 0); // in pixels (left, top, right, bottom)
                textView3.setTypeface(null, Typeface.ITALIC);
                TextView textView4 = new TextView(this);
                textView4.setTextSize(15);
                textView4.setTag(i + 200);
                textView4.setPadding((padUnit * 4), 0, padUnit, 0); // in pixels (left, top, right, bottom)
                textView4.setTypeface(null, Typeface.ITALIC);
                textView4.setText(Html.fromHtml(standardNotes[(int) classIndexes.get(i)].replace("\n", "<br>")));
                Linkify.addLinks(textView4, Linkify.WEB_URLS);
                textView4.setOnClickListener(itemClickListener);
                textView3.setTextColor(ContextCompat.getColor(this, R.color.m3Text1Color));
                textView4.setTextColor(ContextCompat.getColor(this, R.color.m3Text1Color));
                secondTLayout.addView(textView3);
                secondTLayout.addView(textView4);
            }

            if (!lessonNotes[(int) classIndexes.get(i)].isEmpty()) {
                TextView textView5 = new TextView(this);
                textView5.setTextSize(17);
                textView5.setText(globalVar.sharedConfig.lessonNotesTitle);
                textView5.setPadding(padUnit, (padUnit * 2), padUnit, 0); // in pixels (left, top, right, bottom)
                TextView textView6 = new TextView(this);
                textView6.setTag(i + 200);
                textView6.setTextSize(15);
                textView6.setPadding((padUnit * 4), 0, padUnit, 0); // in pixels (left, top, right, bottom)
                textView6.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                textView6.setText(Html.fromHtml(lessonNotes[(int) classIndexes.get(i)].replace("\n", "<br>")));
                Linkify.addLinks(textView6, Linkify.WEB_URLS);
                textView6.setOnClickListener(itemClickListener);
                textView5.setTextColor(ContextCompat.getColor(this, R.color.m3Text1Color));
                textView6.setTextColor(ContextCompat.getColor(this, R.color.m3Text1Color));
                secondTLayout.addView(textView5);
                secondTLayout.addView(textView6);
            }

            if (!homeworkNotes[(int) classIndexes.get(i)].isEmpty()) {
                TextView textView7 = new TextView(this);
                textView7.setTextSize(17);
                textView7.setText(globalVar.sharedConfig.homeworkTitle);
                textView7.setPadding(padUnit, (padUnit * 2), padUnit, 0); // in pixels (left, top, right, bottom)
                TextView textView8 = new TextView(this);
                textView8.setTag(i + 200);
                textView8.setTextSize(15);
                textView8.setPadding((padUnit * 4), 0, padUnit, 0); // in pixels (left, top, right, bottom)
                textView8.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                textView8.setText(Html.fromHtml(homeworkNotes[(int) classIndexes.get(i)].replace("\n", "<br>")));
                Linkify.addLinks(textView8, Linkify.WEB_URLS);
                textView8.setOnClickListener(itemClickListener);
                textView7.setTextColor(ContextCompat.getColor(this, R.color.m3Text1Color));
                textView8.setTextColor(ContextCompat.getColor(this, R.color.m3Text1Color));

                secondTLayout.addView(textView7);
                secondTLayout.addView(textView8);
            }
            // colorHex is stored without the leading # and must be a colour string that
            // Color.parseColor accepts.
            firstTLayout.setBackgroundColor(Color.parseColor("#" + globalVar.names.get((int) classIndexes.get(i)).colorHex));


            // When there are no standard or lesson notes, a 50 dp spacer keeps the card body tall
            // enough to tap.
            if (standardNotes[(int) classIndexes.get(i)].equals("") && lessonNotes[(int) classIndexes.get(i)].equals("")) {
                int emptyNoteSpaceHeight = (int) (50 * scale);
                TextView textView8 = new TextView(this);
                textView8.setText("");
                textView8.setHeight(emptyNoteSpaceHeight);
                secondTLayout.addView(textView8);
            }
            // An 18 sp blank line separates one card from the next.
            TextView makeSpace = new TextView(this);
            makeSpace.setText(" ");
            makeSpace.setTextSize(18);
            dayContainer.addView(dayLayouts[i]);
            dayContainer.addView(makeSpace);
        }
    }

    /**
     * CSS for the report page. buildReportHtml uses roundLR for each class title, roundBottomBoth
     * for the closing row and watermark for the restricted-use banner.
     */
    public String getReportStyle() {
        return "<style>\n" +
                ".zui-table {\n" +
                "    border: solid 1px #DDEEEE;\n" +
                "    border-collapse: collapse;\n" +
                "    border-spacing: 0;\n" +
                "    font: normal 13px Arial, sans-serif;\n" +
                "}\n" +
                ".zui-table thead th {\n" +
                "    background-color: #DDEFEF;\n" +
                "    color: #336B6B;\n" +
                "    padding: 10px;\n" +
                "    text-align: left;\n" +
                "}\n" +
                ".zui-table tbody td {\n" +
                "    border: solid 1px #DDEEEE;\n" +
                "    color: #333;\n" +
                "    padding: 10px;\n" +
                "    text-shadow: 1px 1px 1px #fff;\n" +
                "}\n" +
                ".zui-table-rounded {\n" +
                "    border: none;\n" +
                "}\n" +
                ".zui-table-rounded thead th {\n" +
                "    background-color: #0F73C6 !important;\n" +
                "    border: none;\n" +
                "    color: #FFFFFF\n" +
                "}\n" +
                ".zui-table-rounded thead th:first-child {\n" +
                "    border-radius: 10px 0 0 0;\n" +
                "}\n" +
                ".zui-table-rounded thead th:last-child {\n" +
                "    border-radius: 0 10px 0 0;\n" +
                "}\n" +
                ".zui-table-rounded tbody td {\n" +
                "    border: none;\n" +
                "    border-top: solid 1px #3C3C3C;\n" +
                "    background-color: #EBEBEB !important;\n" +
                "}\n" +
                ".zui-table-rounded tbody tr:last-child td:first-child {\n" +
                "    border-radius: 0 0 0 10px;\n" +
                "}\n" +
                ".zui-table-rounded tbody tr:last-child td:last-child {\n" +
                "    border-radius: 0 0 10px 0;\n" +
                "}\n" +
                "td.orange {" +
                "background-color: #ff9933;" +
                "}\n" +
                "th.roundRight {" +
                "border-radius: 0 10px 0 0;\n" +
                "    color: #FFFFFF" +
                "}\n" +
                "th.roundLeft {border-radius: 10px 0 0 0;\n" +
                "color: #FFFFFF" +
                "}\n" +
                "th.roundLR {border-radius: 10px 10px 0 0;\n" +
                "    color: #FFFFFF" +
                "}\n" +
                "th.roundBottomRight {border-radius: 0 0 10px 0}\n" +
                "th.roundBottomLeft {text-align: left; border-radius: 0 0 0 10px}\n" +
                "th.roundBottomBoth {text-align: left; border-radius: 0 0 10px 10px}\n" +
                ".watermark {\n" +
                "    position: fixed;\n" +
                "    color: #929292;\n" +
                "    opacity: 0.25;\n" +
                "    transform: rotate(-15deg);\n" +
                "    font-size: 130;\n" +
                "    width: 100%;\n" +
                "    top: 10%;    \n" +
                "    text-align: center;\n" +
                "    background-repeat: repeat-y;\n" +
                "    z-index: 0;\n" +
                "}" +
                "</style>\n\n";
    }

    /**
     * Shows checkboxes for the three note sections and one-page-per-class, preset from the current
     * fields. Confirming stores the choices and starts generateReport.
     */
    public void showReportOptions() {
        //Request for report information by popping up a list of checkboxes
        //save the included info into pref

        File exportFile = new File(getExternalFilesDir(null) + "/PDF/" + dateLabel + "_Report.pdf");
        // Any earlier PDF for the same dateLabel is deleted before the new one is built.
        if (exportFile.exists()) {
            exportFile.delete();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        ScrollView scrollView = new ScrollView(this);
        LinearLayout linearLayout = new LinearLayout(this);

        linearLayout.setOrientation(LinearLayout.VERTICAL);

        linearLayout.setPadding(padUnit, padUnit, padUnit, padUnit);
        LinearLayout[] linearLayoutCheckboxes = new LinearLayout[6];
        TextView[] textViewCheckboxTitles = new TextView[6];
        CheckBox[] checkBoxesArr = new CheckBox[6];

        // Four rows are built: three sections plus the one-per-page option.
        for (int i = 0; i < 4; i++) {
            linearLayoutCheckboxes[i] = new LinearLayout(this);
            linearLayoutCheckboxes[i].setOrientation(LinearLayout.HORIZONTAL);
            linearLayoutCheckboxes[i].setPadding(padUnit, padUnit, padUnit, padUnit);

            textViewCheckboxTitles[i] = new TextView(this);
            textViewCheckboxTitles[i].setTextColor(ContextCompat.getColor(this, R.color.m3Text2Color));
            textViewCheckboxTitles[i].setTextSize(17);
            checkBoxesArr[i] = new CheckBox(this);
            linearLayoutCheckboxes[i].addView(checkBoxesArr[i]);
            linearLayoutCheckboxes[i].addView(textViewCheckboxTitles[i]);
            linearLayout.addView(linearLayoutCheckboxes[i]);

        }
        // Extra top padding sets the one-per-page option apart from the section boxes.
        linearLayoutCheckboxes[3].setPadding(padUnit, (padUnit * 3), padUnit, padUnit);
        textViewCheckboxTitles[0].setText(globalVar.sharedConfig.standardTitle);
        textViewCheckboxTitles[1].setText(globalVar.sharedConfig.lessonNotesTitle);
        textViewCheckboxTitles[2].setText(globalVar.sharedConfig.homeworkTitle);
        textViewCheckboxTitles[3].setText(getString(R.string.onePageEach));


        if (includeStandard) {
            checkBoxesArr[0].setChecked(true);
        } else {
            checkBoxesArr[0].setChecked(false);
        }

        if (includeLessonNotes) {
            checkBoxesArr[1].setChecked(true);
        } else {
            checkBoxesArr[1].setChecked(false);
        }

        if (includeHomework) {
            checkBoxesArr[2].setChecked(true);
        } else {
            checkBoxesArr[2].setChecked(false);
        }

        if (onePerPage) {
            checkBoxesArr[3].setChecked(true);
        } else {
            checkBoxesArr[3].setChecked(false);
        }


        scrollView.addView(linearLayout);

        builder.setTitle(getString(R.string.send_report));
        builder.setView(scrollView);

        builder.setPositiveButton(getString(2131886520), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                if (checkBoxesArr[0].isChecked()) {
                    includeStandard = true;
                } else {
                    includeStandard = false;
                }
                if (checkBoxesArr[1].isChecked()) {
                    includeLessonNotes = true;
                } else {
                    includeLessonNotes = false;
                }
                if (checkBoxesArr[2].isChecked()) {
                    includeHomework = true;
                } else {
                    includeHomework = false;
                }
                if (checkBoxesArr[3].isChecked()) {
                    onePerPage = true;
                } else {
                    onePerPage = false;
                }

                // Only the three section choices are saved; commit writes them synchronously
                // before the report is built.
                prefsEditor.putBoolean("reportIncludeStandard", includeStandard);
                prefsEditor.putBoolean("reportIncludeLessonNotes", includeLessonNotes);
                prefsEditor.putBoolean("reportIncludeHomework", includeHomework);
                prefsEditor.commit();


                generateReport();
            }
        });
        builder.setNegativeButton(getString(R.string.v2_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.show();
    }

    /**
     * Loads the report HTML into an off-screen WebView and, once the page has finished loading,
     * hands the view to PdfExporter to write PDF/<dateLabel>_Report.pdf under the app's external
     * files directory. On success it opens the file in a PDF viewer.
     */
    public void generateReport() {


        File exportFile = new File(getExternalFilesDir(null) + "/PDF/" + dateLabel + "_Report.pdf");
        if (exportFile.exists()) {
            exportFile.delete();
        }
        WebView webView = new WebView(this);

        webView.setPadding(padUnit * 2, padUnit * 2, padUnit * 2, padUnit * 2);

        // The WebView is never attached to a window, so it is laid out by hand at 1000x1400 px to
        // give the page a size to render at.
        int width = 1000;
        int height = 1400;
        webView.layout(0, 0, width, height);
        WebSettings webSettings = webView.getSettings();

        // Wide viewport with overview mode fits the whole page width into the view.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        String content = buildReportHtml();
        webView.loadDataWithBaseURL(null, content, "text/HTML", "UTF-8", null);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                // Returning false lets the WebView load any link itself rather than handing it to
                // another app.
                return false;
            }

            // The PDF is made only after the HTML has rendered, so the export sees the finished
            // page.
            @Override
            public void onPageFinished(WebView view, String url) {
                PdfExporter.createPdf(IndividualDayView.this, webView, getExternalFilesDir(null), "/PDF/" + dateLabel + "_Report.pdf", false,
                        new PdfExporter.PdfCallback() {
                            @Override
                            public void onSuccess(String path) {
                                // Open the finished PDF, preferring the Google Docs app when installed

                                File file = new File(getExternalFilesDir(null) + "/PDF/" + dateLabel + "_Report.pdf");

                                // The file is shared through the app's FileProvider authority
                                // (package name plus .provider), and the read-permission flag lets
                                // the viewer open it.
                                Uri uri = FileProvider.getUriForFile(IndividualDayView.this, getApplicationContext().getPackageName() + ".provider", file);

                                checkDocsAppInstalled();
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(uri, "application/pdf");

                                if (hasDocsApp)
                                    intent.setPackage("com.google.android.apps.docs");
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


                                startActivity(intent);

                            }

                            @Override
                            public void onFailure() {

                            }
                        });
            }
        });

    }

    /**
     * Keys here match those read back in onCreate. The copied notes are saved as well.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("dayYearID", dayId);
        savedInstanceState.putLong("timeInMs", timeInMs);
        savedInstanceState.putInt("dayOfWeek", dayOfWeek);
        savedInstanceState.putString("copyStandard", copiedStandard);
        savedInstanceState.putString("copyLessonNote", copiedLessonNotes);
        savedInstanceState.putString("copyHomework", copiedHomework);


    }

    /**
     * Refreshes dateView from dayId each time the screen returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateDateLabel();
    }

    /**
     * Builds the Classroom service when an account is chosen; showItemMenu checks the same
     * condition, so posting is offered only when the service exists. Then it detaches any old
     * listeners and restarts the load chain from class 0.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (credential.getSelectedAccountName() != null) {
            classroomService = new Classroom.Builder(
                    httpTransport, jsonFactory, credential)
                    .setApplicationName(getString(R.string.app_name))
                    .build();

        }

        if (globalVar.names.size() > 0) {
            for (int i = 0; i < queries.size(); i++) {
                ((Query) queries.get(i)).removeEventListener((ValueEventListener) listeners.get(i));

            }
            // Fresh lists make the chain start from position 0, keeping queries[i] paired with
            // class i.
            queries = new ArrayList();
            listeners = new ArrayList();
            loadClassData(0);
        } else {
            // With no classes, the cards are drawn at once from the current classIndexes.
            renderDayList();
        }
    }

    /**
     * Detaches every database listener while the screen is not visible. The lists are kept, and
     * onStart detaches them again before replacing them.
     */
    @Override
    public void onStop() {
        super.onStop();
        for (int i = 0; i < queries.size(); i++) {
            ((Query) queries.get(i)).removeEventListener((ValueEventListener) listeners.get(i));

        }
    }

    /**
     * index is a class index, because the card menu passes classIndexes.get(position). Picking a
     * section stores that section's text in postText, with *! turned into commas and #! into line
     * breaks, and then loads the course list.
     */
    public void showPostTypeDialog(final int index) {

        String[] options = new String[3];
        options[0] = getString(R.string.AnnouncementNote1);
        options[1] = getString(R.string.AnnouncementNote2);
        options[2] = getString(R.string.AnnouncementNote3);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (postType.equals("announcement"))
            builder.setTitle(getString(R.string.PickNotes1));
        else if (postType.equals("assignment"))
            builder.setTitle(getString(2131886406));
        else
            builder.setTitle(getString(2131886419));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    //Standard Notes
                    postText = standardNotes[index].replace("*!", ",").replace("#!", "\n");
                    new LoadCoursesTask().execute("hi", null, null);


                }
                if (which == 1) {
                    //Lesson Notes
                    postText = lessonNotes[index].replace("*!", ",").replace("#!", "\n");
                    new LoadCoursesTask().execute("hi", null, null);

                }
                if (which == 2) {
                    //Homework Notes
                    postText = homeworkNotes[index].replace("*!", ",").replace("#!", "\n");
                    new LoadCoursesTask().execute("hi", null, null);

                }
            }
        });
        builder.show();
    }


    /**
     * Builds the card menu with fixed item ids: 0 copy, 1 paste, 2 to 4 Classroom posts and 5
     * clear. index is the on-screen position, and each branch maps it to a class index through
     * classIndexes.
     */
    public void showItemMenu(View v, final int index) {
        //creating a popup menu

        PopupMenu popup = new PopupMenu(this, v);

        //First copy element
        popup.getMenu().add(0, 0, 0, getString(R.string.v3copy));
        // Paste appears only while the clipboard holds at least one non-empty note.
        if (!copiedStandard.isEmpty() || !copiedLessonNotes.isEmpty() || !copiedHomework.isEmpty()) {

            //Second paste element
            popup.getMenu().add(0, 1, 0, getString(R.string.v3paste));
        }
        // The posting items need a chosen Classroom account, the same condition under which
        // onStart builds the service.
        if (credential.getSelectedAccountName() != null) {
            //Posting to Classroom
            popup.getMenu().add(0, 2, 0, getString(R.string.postAnnouncement));
            popup.getMenu().add(0, 3, 0, getString(R.string.postAssignment));
            popup.getMenu().add(0, 4, 0, getString(R.string.postQuestion));
        }

        //Clear notes
        popup.getMenu().add(0, 5, 0, getString(R.string.clear_notes));
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 0) {
                    copiedStandard = standardNotes[(int) classIndexes.get(index)];
                    copiedLessonNotes = lessonNotes[(int) classIndexes.get(index)];
                    copiedHomework = homeworkNotes[(int) classIndexes.get(index)];
                }
                // Paste updates the arrays and writes all three notes to the class's entry for
                // dayId.
                if (item.getItemId() == 1) {
                    standardNotes[(int) classIndexes.get(index)] = copiedStandard;
                    lessonNotes[(int) classIndexes.get(index)] = copiedLessonNotes;
                    homeworkNotes[(int) classIndexes.get(index)] = copiedHomework;

                    //Add to Firebase
                    DatabaseReference myRef = database.getReference("users/" + auth.getUid() +
                            "/data/" + globalVar.names.get((int) classIndexes.get(index)).dataKey);

                    // With no entry for the day yet, a new push key is created and dayInt is
                    // written so loadClassData's query finds the entry.
                    if (entryIds[(int) classIndexes.get(index)].isEmpty()) {
                        entryIds[(int) classIndexes.get(index)] = myRef.push().getKey();
                        myRef.child(entryIds[(int) classIndexes.get(index)] + "/dayInt").setValue(dayId);
                    }

                    myRef.child(entryIds[(int) classIndexes.get(index)] + "/s").setValue(copiedStandard);
                    myRef.child(entryIds[(int) classIndexes.get(index)] + "/n").setValue(copiedLessonNotes);
                    myRef.child(entryIds[(int) classIndexes.get(index)] + "/hw").setValue(copiedHomework);
                    // Redraws at once from the arrays; the database listener then reloads the
                    // chain when the write is seen.
                    renderDayList();

                }
                if (item.getItemId() == 2) {
                    postType = "announcement";
                    showPostTypeDialog((int) classIndexes.get(index));
                }
                if (item.getItemId() == 3) {
                    postType = "assignment";
                    showPostTypeDialog((int) classIndexes.get(index));
                }
                if (item.getItemId() == 4) {
                    postType = "question";
                    showPostTypeDialog((int) classIndexes.get(index));
                }
                // Clear removes the s, n and hw fields but leaves dayInt, so the entry stays and
                // later pastes reuse its key.
                if (item.getItemId() == 5) {
                    standardNotes[(int) classIndexes.get(index)] = "";
                    lessonNotes[(int) classIndexes.get(index)] = "";
                    homeworkNotes[(int) classIndexes.get(index)] = "";

                    //Add to Firebase
                    DatabaseReference myRef = database.getReference("users/" + auth.getUid() +
                            "/data/" + globalVar.names.get((int) classIndexes.get(index)).dataKey);

                    if (entryIds[(int) classIndexes.get(index)].isEmpty()) {
                        entryIds[(int) classIndexes.get(index)] = myRef.push().getKey();
                        myRef.child(entryIds[(int) classIndexes.get(index)] + "/dayInt").setValue(dayId);
                    }

                    myRef.child(entryIds[(int) classIndexes.get(index)] + "/s").removeValue();
                    myRef.child(entryIds[(int) classIndexes.get(index)] + "/n").removeValue();
                    myRef.child(entryIds[(int) classIndexes.get(index)] + "/hw").removeValue();
                    renderDayList();
                }
                return true;
            }
        });

        popup.show(); //showing popup menu
    }

    // Opens the data entry screen for the tapped class
    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            // Subtracts the 200 offset that renderDayList adds to each tag, turning it back into
            // an on-screen position.
            int index = ((int) v.getTag() - 200);
            // A negative GlobalVar.count with neither role flag shows the feature-lock alert
            // instead of opening the entry screen.
            if (GlobalVar.count < 0 && !(isTeacher || isStudent))
                showAlert(getString(R.string.errorMessage), getString(R.string.featureUnlocking));
            else {
                Intent myIntent = new Intent(IndividualDayView.this, DataEntry.class);
                myIntent.putExtra("scale", scale);
                myIntent.putExtra("deviceType", deviceType);
                myIntent.putExtra("loadDayInt", dayId);
                // DataEntry receives the class index and dayId, so it edits the same entry that
                // loadClassData reads.
                myIntent.putExtra("classInt", (Serializable) classIndexes.get(index));

                IndividualDayView.this.startActivity(myIntent);
            }
        }
    };

    /**
     * Shows a non-cancelable alert with a single OK button, so it closes only when OK is tapped.
     */
    public void showAlert(String title, String message) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.v2_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * Called from LoadCoursesTask's background thread, so the Play Services error dialog is posted
     * to the UI thread, with request code 1002.
     */
    public void showPlayServicesError(int connectionStatusCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, IndividualDayView.this, 1002);
                dialog.show();
            }
        });
    }

}
