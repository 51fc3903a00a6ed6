/*
 * Shows one class's notes as a month grid and turns them into PDF reports, using the signed-in
 * user's notes under users/<uid>/data/<dataKey> in Firebase Realtime Database. onStart builds the
 * month strip and attaches a live query for the viewed month. That query's listener fills 31
 * day-of-month slots and redraws the grid through buildCalendar, so every month or class change
 * must detach it before loadNotesForMonth attaches a new one. Reports and the note-shifting
 * routines instead call loadDayNotes, which fills arrays indexed by absolute day number and then
 * runs the next step. PDF export builds HTML from those arrays, renders it in an off-screen
 * WebView and opens the file through a FileProvider, while GlobalVar supplies the class list,
 * holidays, week types and shared settings.
 */
package com.apps.ips.classplanner3;

import app.schedule.ScheduleHelper;

import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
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
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.datepicker.MaterialDatePicker;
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
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class IndividualClassView extends AppCompatActivity {
    /**
     * Shared singleton; its names list holds the classes, and every lookup in this activity goes
     * through names.get(classIndex).
     */
    public GlobalVar globalVar = GlobalVar.getInstance();

    /**
     * Screen width in dp, the pixel width divided by displayScale. Above 650 the grid is stretched
     * to fill its parent and the toolbar shows the class name.
     */
    public int screenWidthDp;
    /**
     * docsAppInstalled is set by checkDocsAppInstalled just before the exported PDF is opened, and
     * decides whether the view intent is pinned to one package.
     */
    public boolean docsAppChecked, docsAppInstalled;

    /**
     * Probes for a single package with getApplicationInfo. The lookup throws NameNotFoundException
     * when the package is absent, which leaves docsAppInstalled false. generatePdf calls this
     * right before building its view intent, so the answer reflects the moment of export.
     */
    public void checkDocsAppInstalled() {
        docsAppChecked = false;
        docsAppInstalled = false;
        PackageManager pm = getPackageManager();
        try {
            pm.getApplicationInfo("com.google.android.apps.docs", 0);
            docsAppInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            docsAppInstalled = false;
        }
    }

    /**
     * Fixed stylesheet placed in the head of every report page. buildReportHtml uses the roundLR
     * header cell, the roundBottomLR holiday cell, the roundBottomBoth closing row and the
     * watermark class; rounded corners come from border-radius on the first and last cells.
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
                "td.orange {background-color: #ff9933;}\n" +
                "th.roundRight {border-radius: 0 10px 0 0;\n" +
                "    color: #FFFFFF}\n" +
                "th.roundLeft {border-radius: 10px 0 0 0;\n" +
                "color: #FFFFFF}\n" +
                "td.roundBottomLR {border-radius: 0px 0px 10px 10px;\n" +
                "}\n" +
                "th.roundLR {border-radius: 10px 10px 0 0;\n" +
                "    color: #FFFFFF}\n" +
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
     * Returns one HTML page for the period named by timePeriod: "1week", "nextweek", "month", or
     * anything else for the class's semester range. It reads the absolute-day note arrays, so
     * loadDayNotes must have finished first, as generatePdf arranges. Days run from dayInt up to
     * finalDayInt, exclusive, and each day that is a class day or has a note gets one table. The
     * include flags and breakPagePerDay choose which sections appear and where pages break.
     */
    public String buildReportHtml(String timePeriod) {
        // set up html header
        String header = "";
        // The logo is optional; only when this file exists does the header become a two-cell table
        // of logo and text.
        File imgFile = new File(getExternalFilesDir(null) + "/Logo.png");

        String text;
        // Header text is stored with "#!" between lines and "*!" in place of commas. For example
        // "Room 4*! Block B#!Term 2" prints "Room 4, Block B" and "Term 2" on separate lines.
        text = prefs.getString("pdfHeaderText", "");
        if(imgFile.exists()) {
            header += "<TABLE BORDER=\"0\">";
            header += "<TR>";

            // Any exception while loading, scaling or encoding the logo is swallowed, and the
            // header then has only the text cell.
            try {
                BitmapDrawable bkg = new BitmapDrawable(getResources(), getExternalFilesDir(null) + "/Logo.png");
                Bitmap bitmap = bkg.getBitmap();
                // The display width keeps the logo's aspect ratio at 50 px high, and the bitmap is
                // scaled to four times that size so it stays sharp in print. A 300 × 150 logo
                // gives logoWidth 100, a 400 × 200 PNG, shown at 100 × 50.
                int logoWidth = 50 * bitmap.getWidth() / bitmap.getHeight();
                int width = logoWidth * 4;
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, 200, true);

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                byte[] imgBytes = outputStream.toByteArray();

                // The PNG is embedded as a base64 data URI, so the page carries the image inside
                // its own HTML.
                header += "<TD><img src=\"data:image/png;base64," + BaseEncoding.base64().encode(imgBytes) + "\" width=\"" + logoWidth + "\" height=\"50\"></TD>";
            } catch (Exception e){

            }
            header += "<TD><I><FONT SIZE=1>";

            String[] lines = text.split("#!");
            for (int i = 0; i < lines.length; i++) {
                header += lines[i].replace("*!", ",") + "<BR>";
            }
            header += "</I></TD>";

            header += "</TR>";
            header += "</TABLE>";
            header += "<BR><BR>";
        } else if (!text.equals("")) {
            // Without a logo the text lines are printed on their own. An empty header text adds
            // nothing at all, not even the two line breaks.
            String[] lines = text.split("#!");
            for (int i = 0; i < lines.length; i++) {
                header += lines[i].replace("*!", ",") + "<BR>";
            }
            header += "<BR><BR>";
        }

        StringBuilder reportHTMLBuilder = new StringBuilder();

        // page-break-inside:avoid keeps each day's table together on one printed page where it
        // fits.
        reportHTMLBuilder.append("<html><head><style type=\"text/css\">\n" +
                "table { page-break-inside:avoid }</style>" +
                getReportStyle() + "</head>");

        // The watermark div is added only when the user is neither subscribed nor a free user, as
        // those flags were read in onCreate. Its text comes from a string resource.
        if(!isSubscribed && !isFreeUser) {
            reportHTMLBuilder.append("<div class = \"watermark\"><I><br>" + getString(2131886524) + "</I></div>");
        }

        ScheduleHelper scheduleHelper = new ScheduleHelper();

        // Day 0 is this origin, and day n is the origin plus n days.
        Calendar origin = Calendar.getInstance();
        // getInstance keeps the current time of day and only the date fields are replaced. That is
        // enough because later steps only add whole days and read date fields.
        origin.set(Calendar.DATE, 31);
        origin.set(Calendar.MONTH, Calendar.DECEMBER);
        origin.set(Calendar.YEAR, 2020);

        // With one page per day the header is repeated before each printed day instead of once
        // here.
        if (!breakPagePerDay) {
            reportHTMLBuilder.append(header);
        }

        int dayInt = 0, finalDayInt;
        Calendar currentDay = null;
        switch(timePeriod) {
            case "1week":
                // first day of this week
                currentDay = Calendar.getInstance();
                // DAY_OF_WEEK runs from 1 (Sunday) to 7, so stepping back DAY_OF_WEEK - 1 days
                // lands on this week's Sunday. From a Wednesday (4) that is 3 days back.
                currentDay.add(Calendar.DAY_OF_MONTH, -currentDay.get(Calendar.DAY_OF_WEEK) + 1);
                dayInt = scheduleHelper.getAbsoluteDay(currentDay);
                finalDayInt = dayInt + 7;

                break;
            case "nextweek":
                // first day of next week
                currentDay = Calendar.getInstance();
                // Adding 8 - DAY_OF_WEEK reaches the following Sunday: 4 days ahead from a
                // Wednesday (4), a full 7 from a Sunday (1).
                currentDay.add(Calendar.DAY_OF_MONTH, -currentDay.get(Calendar.DAY_OF_WEEK) + 8);
                dayInt = scheduleHelper.getAbsoluteDay(currentDay);
                finalDayInt = dayInt + 7;

                break;
            case "month":
                // determine first day of the month
                currentDay = Calendar.getInstance();
                currentDay.setTimeInMillis(viewedMonth.getTimeInMillis());
                // viewedMonth is moved back to its first day by subtracting DAY_OF_MONTH - 1. The
                // range covers the month's actual length, so a 30-day month gives finalDayInt =
                // dayInt + 30.
                currentDay.add(Calendar.DAY_OF_MONTH, -viewedMonth.get(Calendar.DAY_OF_MONTH) + 1);
                dayInt = scheduleHelper.getAbsoluteDay(currentDay);
                finalDayInt = dayInt + currentDay.getActualMaximum(Calendar.DAY_OF_MONTH);


                break;
            default:
                Calendar startDate = Calendar.getInstance();
                startDate.setTimeInMillis(globalVar.names.get(classIndex).semesterStart);
                Calendar endDate = Calendar.getInstance();
                endDate.setTimeInMillis(globalVar.names.get(classIndex).semesterEnd);

                // The semester end day is included, hence the + 1 for the exclusive loop bound. A
                // semester from day 100 to day 220 walks 121 days.
                dayInt = scheduleHelper.getAbsoluteDay(startDate);
                finalDayInt = scheduleHelper.getAbsoluteDay(endDate) + 1;
        }

        // currentDay is set one day short of dayInt because the loop adds a day before using it,
        // so the first pass stands on day dayInt itself.
        currentDay = Calendar.getInstance();
        currentDay.setTimeInMillis(origin.getTimeInMillis());
        currentDay.add(Calendar.DATE, dayInt - 1);

        // create table for selected time period
        String standardNote, lessonNote, homeworkNote;
        boolean hasNote;

        int weekInt, weekDay;
        // Reset here because it counts printed days for page breaks within this one report.
        selectedDayCount = 0;
        // i indexes the absolute-day note arrays and GlobalVar.holidayNames directly, so
        // finalDayInt must stay within the 2600 entries of the note arrays and within the
        // GlobalVar day arrays.
        for(int i=dayInt; i<finalDayInt; i++) {
            currentDay.add(Calendar.DAY_OF_MONTH, 1);
            // Outside page-break mode every day after the first adds a <br>, whether or not that
            // day is printed below.
            if (!breakPagePerDay) {
                // space in between days (except for the first day)
                if (i> dayInt) {
                    reportHTMLBuilder.append("<br>");
                }
            }

            // weekInt picks the week's entry in GlobalVar.weekTypes, which matters only when
            // twoWeekSchedule is on.
            weekInt = scheduleHelper.getWeekIndex(currentDay);
            // 0 is Sunday, matching the meetsWeek1 and meetsWeek2 arrays.
            weekDay = currentDay.get(Calendar.DAY_OF_WEEK) - 1;

            boolean hasClass;
            // In cycle mode, weekTypes of the week selects meetsWeek2 (1) or meetsWeek1.
            if(GlobalVar.sharedConfig.twoWeekSchedule) {
                if (GlobalVar.weekTypes[weekInt] == 1) {
                    hasClass = globalVar.names.get(classIndex).meetsWeek2[weekDay];
                } else {
                    hasClass = globalVar.names.get(classIndex).meetsWeek1[weekDay];
                }
            } else {
                hasClass = globalVar.names.get(classIndex).meetsWeek1[weekDay];
            }


            // Notes are read per absolute day, and the "*!" and "#!" markers become commas and
            // <br>, as line breaks do.
            standardNote = dayStandardNotes[i].replace("*!", ",").replace("#!", "<br>").replace("\n", "<br>");
            lessonNote = dayLessonNotes[i].replace("*!", ",").replace("#!", "<br>").replace("\n", "<br>");
            homeworkNote = dayHomeworkNotes[i].replace("*!", ",").replace("#!", "<br>").replace("\n", "<br>");
            // Note presence is judged after marker replacement; only a day where all three texts
            // are empty counts as note-free.
            if (standardNote.equals("") && lessonNote.equals("") && homeworkNote.equals("")) {
                hasNote = false;
            } else {
                hasNote = true;
            }

            // check if the day has classes or has notes
            if(hasClass || hasNote) { //only include if has classes or has notes
                // A second <br> separates printed days when pages are not broken. Because the test
                // is i > 0, it also precedes the first printed day unless dayInt is 0.
                if(!breakPagePerDay) {
                    if (i>0) {
                        reportHTMLBuilder.append("<br>");
                    }
                } else {
                    // selectedDayCount counts the printed days; each after the first starts a new page.
                    if (selectedDayCount++ > 0) {
                        reportHTMLBuilder.append("<P style=\"page-break-before: always\">");
                    }
                    reportHTMLBuilder.append(header);
                }

                // Label of short weekday name, day of month and short month name. DAY_OF_WEEK - 1
                // and MONTH are both 0-based indexes into the arrays filled in onCreate.
                String column1 = weekdayNames[currentDay.get(Calendar.DAY_OF_WEEK) - 1] + ", " + currentDay.get(Calendar.DAY_OF_MONTH) + " " + monthNames[currentDay.get(Calendar.MONTH)];

                // display flag
                if (!GlobalVar.holidayNames[i].equals("")) {
                    // A day with flag text in holidayNames is printed as that text only; its notes
                    // are not shown.
                    reportHTMLBuilder.append("<table width=\"100%\" border=\"0\" cellspacing = \"0\" cellpadding = \"4\">");
                    // The header cell is tinted with the class colour and shows the class name
                    // above the day label; roundLR rounds its top corners.
                    reportHTMLBuilder.append("<tr><th class=\"roundLR\" bgcolor=\"" + globalVar.names.get(classIndex).colorHex + "\"><FONT SIZE=2>" + globalVar.names.get(classIndex).className + "<br><FONT SIZE=1>" + column1 + "</th></tr>");
                    reportHTMLBuilder.append("<tbody><tr><td class=\"roundBottomLR\" align = \"center\" bgcolor = \"#EBEBEB\">&nbsp" + GlobalVar.holidayNames[i] + "</td></tr>");

                    reportHTMLBuilder.append("</tbody></table>");
                } else {

                    // class name and day
                    reportHTMLBuilder.append("<table width=\"100%\" border=\"0\" cellspacing = \"0\" cellpadding = \"4\">");
                    reportHTMLBuilder.append("<tr><th class=\"roundLR\" bgcolor=\"" + globalVar.names.get(classIndex).colorHex + "\"><FONT SIZE=2>" + globalVar.names.get(classIndex).className + "<br><FONT SIZE=1>" + column1 + "</th></tr>");

                    /*notesAdded - 0 for none
                                    1 for lessonNotes
                                    2 for homeworkNotes
                     */
                    int notesAdded = 0;
                    // The last enabled section wins, so notesAdded names the section that closes
                    // the table: homework if it is on, else lesson notes, else 0 for standard
                    // notes alone. With standard and lesson notes on and homework off it is 1.
                    if(includeLessonNotes) {
                        notesAdded = 1;
                    }
                    if(includeHomework) {
                        notesAdded = 2;
                    }

                    // grey tracks the shade of the next section so neighbours alternate. Standard
                    // notes always take #F5F5F5 and set grey, so lesson notes then take #EBEBEB
                    // and homework #F5F5F5. Without standard notes, lesson notes take #F5F5F5 and
                    // homework #EBEBEB.
                    boolean grey = false;
                    // standard notes
                    if(includeStandardNotes) {
                        grey = true;

                        // The note is parsed as HTML, Linkify adds link spans for web addresses,
                        // e-mail addresses and phone numbers, and Html.toHtml writes it back. Such
                        // text therefore becomes anchors in the report.
                        SpannableString linkText = new SpannableString(Html.fromHtml(standardNote));

                        Linkify.addLinks(linkText, Linkify.ALL);

                        // Standard notes end the table with the rounded bottom row only when no
                        // other section follows them.
                        if (notesAdded == 0) {
                            reportHTMLBuilder.append("<tbody><tr BGCOLOR=\"#F5F5F5\"><td valign=\"top\"><Font size=2><B>&nbsp" + GlobalVar.sharedConfig.standardTitle + "</B></td></tr>");
                            reportHTMLBuilder.append("<tr BGCOLOR=\"#F5F5F5\"><td style=\"padding-left:20px\"><Font size=2><I>" + Html.toHtml(linkText) + "</I></td></tr>");
                            reportHTMLBuilder.append("<tr " + "BGCOLOR=\"#F5F5F5\"" + "><th class=\"roundBottomBoth\"><Font size = 2>&nbsp</th></tr>");
                        } else {
                            reportHTMLBuilder.append("<tbody><tr BGCOLOR=\"#F5F5F5\"><td valign=\"top\"><Font size=2><B>&nbsp" + GlobalVar.sharedConfig.standardTitle + "</B></td>");
                            reportHTMLBuilder.append("<tr BGCOLOR=\"#F5F5F5\"><td style=\"padding-left:20px; padding-bottom:5px\"><Font size=2><I>" + Html.toHtml(linkText) + "</I></td></tr>");
                        }
                    }

                    // lesson notes
                    // add if lesson notes is checked
                    if(includeLessonNotes) {
                        SpannableString linkText = new SpannableString(Html.fromHtml(lessonNote));
                        Linkify.addLinks(linkText, Linkify.ALL);

                        String bgColor = "BGCOLOR=\"#F5F5F5\"";
                        if (grey) {
                            bgColor = "BGCOLOR=\"#EBEBEB\"";
                        }

                        // Lesson notes end with the rounded closing row only when homework is off,
                        // since notesAdded is 1 only then.
                        if (notesAdded == 1) {
                            reportHTMLBuilder.append("<tr " + bgColor + "><td valign=\"top\"><Font size = 2><B>&nbsp" + GlobalVar.sharedConfig.lessonNotesTitle + "</B></td></tr>");
                            reportHTMLBuilder.append("<tr " + bgColor + "><td style=\"padding-left:20px\"><Font size = 2>" + Html.toHtml(linkText) + "</td></tr>");
                            reportHTMLBuilder.append("<tr " + bgColor + "><th class=\"roundBottomBoth\"><Font size = 2>&nbsp</th></tr>");
                        } else {
                            reportHTMLBuilder.append("<tr " + bgColor + "><td valign=\"top\"><Font size=2><B>&nbsp" + GlobalVar.sharedConfig.lessonNotesTitle + "</B></td></tr>");
                            reportHTMLBuilder.append("<tr " + bgColor + "><td style=\"padding-left:20px; padding-bottom:5px\"><Font size=2>" + Html.toHtml(linkText) + "</td></tr>");
                        }
                        // Flipped so that homework, if it follows, takes the other shade.
                        grey = !grey;
                    }

                    // homework
                    // add if homework is checked
                    if (includeHomework) {
                        SpannableString linkText = new SpannableString(Html.fromHtml(homeworkNote));
                        Linkify.addLinks(linkText, Linkify.ALL);

                        String bgColor = "BGCOLOR=\"#F5F5F5\"";
                        if (grey) {
                            bgColor = "BGCOLOR=\"#EBEBEB\"";
                        }


                        // Homework, whenever it is included, is the closing section and gets the
                        // rounded row.
                        if (notesAdded == 2)  {
                            reportHTMLBuilder.append("<tr " + bgColor + "><td valign=\"top\"><Font size = 2><B>&nbsp" + GlobalVar.sharedConfig.homeworkTitle + "</B></td></tr>");
                            reportHTMLBuilder.append("<tr " + bgColor + "><td style=\"padding-left:20px\"><Font size = 2>" + Html.toHtml(linkText) + "</td></tr>");
                            reportHTMLBuilder.append("<tr " + bgColor + "><th class=\"roundBottomBoth\">&nbsp</th></tr>");
                        } else {
                            reportHTMLBuilder.append("<tr " + bgColor + "><td valign=\"top\"><Font size=2><B>&nbsp" + GlobalVar.sharedConfig.homeworkTitle + "</B></td></tr>");
                            reportHTMLBuilder.append("<tr " + bgColor + "><td style=\"padding-left:20px; padding-bottom:5px\"><Font size=2>" + Html.toHtml(linkText) + "</td></tr>");
                        }
                    }

                    reportHTMLBuilder.append("</tbody></table>");
                }
            }
        }

        return reportHTMLBuilder.toString();
    }

    /**
     * Returns a path relative to getExternalFilesDir(null), under /PDF/, named from the class and
     * the period. The dialogs' delete step, generatePdf's export and the opening of the finished
     * file all call this with the same timePeriod, so they agree on the name.
     */
    public String buildPdfPath(String timePeriod) {
        String pdfPath = "";

        // set file name
        String cleanedClassName = globalVar.names.get(classIndex).className.replaceAll("[\\\\/?:\"*><|]", "-");

        // The class name above had each of \ / ? : " * > < | replaced with a hyphen, so "Math 7/8"
        // became "Math 7-8". Each case then adds the period in brackets and " Report.pdf".
        switch (timePeriod) {
            case "1week":
                SimpleDateFormat simpleDateFormat =
                        new SimpleDateFormat("d MMM", Locale.getDefault());
                Calendar weekStart = Calendar.getInstance();
                // Back to this week's Sunday, as in buildReportHtml. The end is six days later,
                // Saturday, so the name shows an inclusive range.
                weekStart.add(Calendar.DAY_OF_MONTH, -(weekStart.get(Calendar.DAY_OF_WEEK)-1));
                Calendar weekEnd = Calendar.getInstance();
                weekEnd.setTimeInMillis(weekStart.getTimeInMillis());
                weekEnd.add(Calendar.DAY_OF_MONTH, 6);

                pdfPath = "/PDF/" + cleanedClassName + " (" +
                        simpleDateFormat.format(new Date(weekStart.getTimeInMillis())) + " - " +
                        simpleDateFormat.format(new Date(weekEnd.getTimeInMillis())) +
                        ") Report" + ".pdf";
                break;
            case "nextweek":
                simpleDateFormat =
                        new SimpleDateFormat("d MMM", Locale.getDefault());
                weekStart = Calendar.getInstance();
                // 7 - (DAY_OF_WEEK - 1) days ahead is next Sunday: 4 days from a Wednesday (4), 7
                // from a Sunday (1).
                weekStart.add(Calendar.DAY_OF_MONTH, 7-(weekStart.get(Calendar.DAY_OF_WEEK)-1));
                weekEnd = Calendar.getInstance();
                weekEnd.setTimeInMillis(weekStart.getTimeInMillis());
                weekEnd.add(Calendar.DAY_OF_MONTH, 6);

                pdfPath = "/PDF/" + cleanedClassName + " (" +
                        simpleDateFormat.format(new Date(weekStart.getTimeInMillis())) + " - " +
                        simpleDateFormat.format(new Date(weekEnd.getTimeInMillis())) +
                        ") Report" + ".pdf";
                break;
            case "month":
                simpleDateFormat =
                        new SimpleDateFormat("MMM-yyyy", Locale.getDefault());
                // Monthly files are named after the viewed month in "MMM-yyyy" form.
                pdfPath = "/PDF/" + cleanedClassName + " (" +
                        simpleDateFormat.format(new Date(viewedMonth.getTimeInMillis())) + ")" +
                        " Report" + ".pdf";
                break;
            default:
                // Any other period, such as "all" from showReportDialog, is named after the
                // class's stored semester start and end.
                SimpleDateFormat semesterSimpleDateFormat =
                        new SimpleDateFormat("d MMM", Locale.getDefault());
                Calendar semesterStart = Calendar.getInstance();
                semesterStart.setTimeInMillis(globalVar.names.get(classIndex).semesterStart);
                Calendar semesterEnd = Calendar.getInstance();
                semesterEnd.setTimeInMillis(globalVar.names.get(classIndex).semesterEnd);

                pdfPath = "/PDF/" + cleanedClassName + " (" +
                        semesterSimpleDateFormat.format(new Date(semesterStart.getTimeInMillis())) + " - " +
                        semesterSimpleDateFormat.format(new Date(semesterEnd.getTimeInMillis())) +
                        ") Report" + ".pdf";
        }

        return pdfPath;

    }

    /**
     * Repaints the 48 month buttons, marking the one for viewedMonth. When viewMonth is true it
     * also scrolls the strip so that month is in view. Month button clicks pass false and leave
     * the scroll where it is; buildMonthButtons passes true.
     */
    public void highlightMonth(boolean viewMonth) {
        int thisMonth = 0;
        //determine proper form of month
        int currentYear = viewedMonth.get(Calendar.YEAR);
        int currentMonth = viewedMonth.get(Calendar.MONTH);

        // The button index counts months from the first year in the strip: March of the second
        // year is 1 * 12 + 2 = 14. Only months within the strip's four years map to one of the 48
        // buttons.
        thisMonth = (currentYear - 2023) * 12 + currentMonth;

        // Fresh drawables are made on each call; every button gets the plain one, then only the
        // selected button gets the highlight.
        GradientDrawable roundedRect = new GradientDrawable();
        roundedRect.setColor(ContextCompat.getColor(this, 2131099775));
        roundedRect.setCornerRadius(unitPadding * 3);
        roundedRect.setStroke((int) (1 * displayScale), ContextCompat.getColor(this, 2131099775));
        for (int i=0; i<48; i++) {
            monthButtons[i].setBackground(roundedRect);
            monthButtons[i].setTextColor(ContextCompat.getColor(this, 2131099786));
        }

        GradientDrawable roundedRectHighlight = new GradientDrawable();
        roundedRectHighlight.setColor(ContextCompat.getColor(this, 2131099772));
        roundedRectHighlight.setCornerRadius(unitPadding * 3);
        roundedRectHighlight.setStroke((int) (1 * displayScale), ContextCompat.getColor(this, 2131099772));
        monthButtons[thisMonth].setBackground(roundedRectHighlight);
        monthButtons[thisMonth].setTextColor(Color.WHITE);
        Log.e("CP3", "month: " + (thisMonth - 1));

        //scroll to highlighted month. 60 is the width of each textview button
        if (viewMonth) {
            // Each strip item is 60 dp wide and a year label sits before each year's months, so
            // the count adds one item per year label passed. For March of the second year: (14 - 1
            // + 2) * 60 * scale - 5.
            int offset = (int) ((thisMonth - 1 + currentYear - 2022) * 60 * displayScale) - 5;
            // The row holds 52 items, 48 months and 4 year labels: 52 * 60 dp gives 3120 dp of
            // width, plus 52 * 20 px of margins gives 1040 px. If less than one screen of row
            // would remain to the right, the offset is clamped so the strip ends at the screen
            // edge.
            if (3120 * displayScale + 1040 - offset < screenWidth) {
                offset = (int) (3120 * displayScale + 1040 - screenWidth);
            }
            final int scrollX = offset;
            Log.e("CP3", "screen width: " + screenWidth);
            Log.e("CP3", "offset: " + scrollX);

            // Posted 250 ms later so the newly built row has been laid out; before layout the
            // scroll view has no width to scroll through.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    monthScroller.scrollTo(scrollX, 0);
                }
            }, 250);
        }
    }

    /**
     * Attaches a continuing listener for the viewed month's notes. The listener stays attached, so
     * any later write to these records, from paste, clear, drop or the shift routines, runs
     * onDataChange again and redraws the grid. The previous listener must be removed first, as
     * callers do, or both would write the shared 31-slot arrays.
     */
    public void loadNotesForMonth() {
        ScheduleHelper scheduleHelper = new ScheduleHelper();
        // viewedMonth must be on day 1, as every caller leaves it, so startInt is that day's
        // absolute number. A 31-day month covers startInt to startInt + 30, both ends included by
        // startAt and endAt on the dayInt child.
        final int startInt = scheduleHelper.getAbsoluteDay(viewedMonth);
        final int endInt = startInt + viewedMonth.getActualMaximum(Calendar.DAY_OF_MONTH) - 1;

        notesQuery = firebaseDatabase.getReference().child("users").child(firebaseAuth.getUid()).child("data/" + globalVar.names.get(classIndex).dataKey).orderByChild("dayInt").startAt(startInt).endAt(endInt);

        notesListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // All 31 slots are cleared first, so days whose records vanished, or slots past a
                // shorter month's end, do not keep old notes.
                for (int i=0; i<31; i++) {
                    noteKeys[i] = "";
                    standardNotes[i] = "";
                    lessonNotes[i] = "";
                    homeworkNotes[i] = "";
                }

                if(dataSnapshot.exists()) {
                    Log.e("CP3", "has data");
                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                        if (postSnapshot.hasChild("dayInt")) {
                            // The slot is dayInt - startInt, so the month's first day is slot 0; a
                            // record with dayInt startInt + 4 lands in slot 4, the fifth day.
                            int dayInt = Integer.parseInt(postSnapshot.child("dayInt").getValue().toString());
                            // The record's push key is kept so paste, clear and drop update this
                            // record instead of creating a second one for the same day.
                            noteKeys[dayInt-startInt] = postSnapshot.getKey();

                            if (postSnapshot.hasChild("s")) {
                                standardNotes[dayInt-startInt] = postSnapshot.child("s").getValue().toString();
                            }
                            if (postSnapshot.hasChild("n")) {
                                lessonNotes[dayInt-startInt] = postSnapshot.child("n").getValue().toString();
                            }
                            if (postSnapshot.hasChild("hw")) {
                                homeworkNotes[dayInt-startInt] = postSnapshot.child("hw").getValue().toString();
                            }
                        }
                    }
                } else {
                    Log.e("CP3", "has no data");
                }



                buildCalendar();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        notesQuery.addValueEventListener(notesListener);
    }

    /**
     * Shifts notes one class day earlier, starting at dayInt. The selected day takes the notes of
     * the next class day, that day takes the one after, and so on up to the last day holding
     * notes, which ends up empty. The selected day's own notes are overwritten. Everything goes
     * through DatabaseNotes, the class's notes in the database.
     */
    public void copyNotesForward(int dayInt) {
        String copiedStandardNote, copiedLessonNote, copiedHomeworkNote;

        // DatabaseNotes reads the absolute-day arrays filled by loadDayNotes, which showDayMenu
        // runs first, and writes straight to the class's records in the database.
        ScheduleHelper scheduleHelper = new DatabaseNotes();
        // lastNoteInt ends at the last later day that has any note, or stays dayInt when no later
        // day has one.
        int lastNoteInt = dayInt;

        //find last day with notes, if any
        for (int i=dayInt+1; i<maxDayCount; i++) {
            copiedStandardNote = scheduleHelper.getStoredValue(this, i, classIndex, "standard");
            copiedLessonNote = scheduleHelper.getStoredValue(this, i, classIndex, "lesson");
            copiedHomeworkNote = scheduleHelper.getStoredValue(this, i, classIndex, "hw");
            if (!copiedStandardNote.equals("") || !copiedLessonNote.equals("") || !copiedHomeworkNote.equals("")) {
                lastNoteInt = i;
            }
        }

        Log.e("CP2", "lastNoteInt: " + lastNoteInt);
        int scheduleDay;
        // dayArray holds the slot days in order and the three note arrays hold each slot's notes.
        // Index 0 is the selected day, whose own notes are never read because they are
        // overwritten.
        String[] noteArray2 = new String[maxDayCount];
        String[] noteArray1 = new String[maxDayCount];
        String[] noteArray3 = new String[maxDayCount];
        int[] dayArray = new int[maxDayCount];

        // store original day as first day to copy to
        dayArray[0] = dayInt;

        // set counter to 1, since the first day is already stored in the array
        int counter = 1;

        //begin comparing with next day (current + 1)
        Calendar dbStart = Calendar.getInstance();
        // Day number i is treated as this origin plus i days, so day 1 is the first of January.
        // Starting at dayInt + 1 lines dbStart up with i in the loop below.
        dbStart.set(2020, Calendar.DECEMBER, 31);
        dbStart.add(Calendar.DATE, dayInt + 1);
        int weekIndex;
        // Collects, in order, each non-holiday day that has notes or is a class day for its
        // weekday; these are the slots the notes move through. Holidays in isHoliday never take
        // part and keep their notes.
        for (int i = dayInt + 1; i < lastNoteInt + 1; i++) {
            //only work on schedule days. no holidays
            if (!GlobalVar.isHoliday[i]) {
                scheduleDay = dbStart.get(Calendar.DAY_OF_WEEK) - 1;

                // read stored notes for day: i
                copiedStandardNote = scheduleHelper.getStoredValue(this, i, classIndex, "standard");
                copiedLessonNote = scheduleHelper.getStoredValue(this, i, classIndex, "lesson");
                copiedHomeworkNote = scheduleHelper.getStoredValue(this, i, classIndex, "hw");

                // if it is not cycle day mode, use week schedule
                if (!GlobalVar.sharedConfig.twoWeekSchedule) {
                    // A day is a slot when it already has notes, even on a weekday the class does
                    // not meet, or when the class meets on that weekday.
                    if (!copiedStandardNote.equals("") || !copiedLessonNote.equals("") || !copiedHomeworkNote.equals("") || globalVar.names.get(classIndex).meetsWeek1[scheduleDay]) {
                        noteArray1[counter] = copiedStandardNote;
                        noteArray2[counter] = copiedLessonNote;
                        Log.e("CC2", "day: " + i + "  notes: " + copiedLessonNote + " " + globalVar.names.get(classIndex).meetsWeek1[scheduleDay] + " " + scheduleDay);
                        noteArray3[counter] = copiedHomeworkNote;
                        dayArray[counter] = i;
                        counter++;
                    }
                } else { // if it is cycle day mode, use cycle day schedule
                    weekIndex = scheduleHelper.getWeekIndex(dbStart);
                    if (GlobalVar.weekTypes[weekIndex] == 0) {
                        if (!copiedStandardNote.equals("") || !copiedLessonNote.equals("") || !copiedHomeworkNote.equals("") || globalVar.names.get(classIndex).meetsWeek1[scheduleDay]) {
                            noteArray1[counter] = copiedStandardNote;
                            noteArray2[counter] = copiedLessonNote;
                            noteArray3[counter] = copiedHomeworkNote;
                            dayArray[counter] = i;
                            counter++;
                        }
                    } else {
                        if (!copiedStandardNote.equals("") || !copiedLessonNote.equals("") || !copiedHomeworkNote.equals("") || globalVar.names.get(classIndex).meetsWeek2[scheduleDay]) {
                            noteArray1[counter] = copiedStandardNote;
                            noteArray2[counter] = copiedLessonNote;
                            noteArray3[counter] = copiedHomeworkNote;
                            dayArray[counter] = i;
                            counter++;
                        }
                    }
                }
            }

            dbStart.add(Calendar.DATE, 1);
        }

        Log.e("CP2", "noteCount: " + counter);
        // Each slot takes the notes of the next slot. With slots on days 10, 12 and 14 holding A,
        // B and C, day 10 gets B and day 12 gets C.
        for (int i=0; i<counter-1; i++) {
            scheduleHelper.saveValue(this, dayArray[i], classIndex, noteArray1[i+1], "standard", prefsEditor);
            scheduleHelper.saveValue(this, dayArray[i], classIndex, noteArray2[i+1], "lesson", prefsEditor);
            scheduleHelper.saveValue(this, dayArray[i], classIndex, noteArray3[i+1], "hw", prefsEditor);
        }

        // The last slot is emptied; in the example above day 14 ends empty. When no later day has
        // notes, counter is 1, the loop above does nothing and only the selected day is cleared.
        scheduleHelper.saveValue(this, dayArray[counter-1], classIndex, "", "standard", prefsEditor);
        scheduleHelper.saveValue(this, dayArray[counter-1], classIndex, "", "lesson", prefsEditor);
        scheduleHelper.saveValue(this, dayArray[counter-1], classIndex, "", "hw", prefsEditor);

        // DatabaseNotes ignores the editor it is handed; commit only writes whatever preference
        // edits are pending on the shared editor.
        prefsEditor.commit();

        // Redraws from the month slots now; the live month listener redraws again once the
        // database writes come back.
        buildCalendar();
    }

    /**
     * Shifts notes one class day later from dayInt: the selected day is emptied, each slot takes
     * the previous slot's notes, and the last note day's notes move to the first free class day
     * after it. Slots are chosen as in copyNotesForward, holidays excluded. Example: class days
     * 10, 12 and 14, with A on 10 and B on 12, end as 10 empty, 12 A and 14 B.
     */
    public void copyNotesBackward(int dayInt) {

        // As in copyNotesForward, reads come from the loaded day arrays and writes go to the
        // database; loadDayNotes must have run first.
        ScheduleHelper scheduleHelper = new DatabaseNotes();

        // lastNoteInt becomes the last later day with any note, or stays dayInt when none follow.
        int lastNoteInt = dayInt;

        //find last day with notes, if any
        for (int i=dayInt+1; i<maxDayCount; i++) {
            String copiedStandardNote = scheduleHelper.getStoredValue(this, i, classIndex, "standard");
            String copiedLessonNote = scheduleHelper.getStoredValue(this, i, classIndex, "lesson");
            String copiedHomeworkNote = scheduleHelper.getStoredValue(this, i, classIndex, "hw");
            if (!copiedStandardNote.equals("") || !copiedLessonNote.equals("") || !copiedHomeworkNote.equals("")) {
                lastNoteInt = i;
            }
        }

        String[] noteArray2 = new String[maxDayCount];
        String[] noteArray1 = new String[maxDayCount];
        String[] noteArray3 = new String[maxDayCount];
        int[] dayArray = new int[maxDayCount];

        // store selected day as first day to copy from
        dayArray[0] = dayInt;
        // Unlike the forward shift, the selected day's notes are read here because they move on
        // into the next slot.
        noteArray1[0] = scheduleHelper.getStoredValue(this, dayInt, classIndex, "standard");
        noteArray2[0] = scheduleHelper.getStoredValue(this, dayInt, classIndex, "lesson");
        noteArray3[0] = scheduleHelper.getStoredValue(this, dayInt, classIndex, "hw");

        // set counter to 1, since the day to copy from is already stored in the array
        int counter = 1;

        //begin comparing with next day (current + 1)
        Calendar dbStart = Calendar.getInstance();
        dbStart.set(2020, Calendar.DECEMBER, 31);
        dbStart.add(Calendar.DATE, dayInt + 1);
        int weekIndex;
        String copiedStandardNote;
        String copiedLessonNote;
        String copiedHomeworkNote;
        int scheduleDay;

        for (int i = dayInt + 1; i < lastNoteInt + 1; i++) {
            //only work on schedule days. no holidays
            if (!GlobalVar.isHoliday[i]) {
                scheduleDay = dbStart.get(Calendar.DAY_OF_WEEK) - 1;

                // read stored notes for day: i
                copiedStandardNote = scheduleHelper.getStoredValue(this, i, classIndex, "standard");
                copiedLessonNote = scheduleHelper.getStoredValue(this, i, classIndex, "lesson");
                copiedHomeworkNote = scheduleHelper.getStoredValue(this, i, classIndex, "hw");

                if (!GlobalVar.sharedConfig.twoWeekSchedule) {
                    if (!copiedStandardNote.equals("") || !copiedLessonNote.equals("") || !copiedHomeworkNote.equals("") || globalVar.names.get(classIndex).meetsWeek1[scheduleDay]) {
                        noteArray1[counter] = copiedStandardNote;
                        noteArray2[counter] = copiedLessonNote;
                        noteArray3[counter] = copiedHomeworkNote;
                        dayArray[counter] = i;
                        counter++;
                    }
                } else {
                    // if it is cycle day mode, use cycle day schedule
                    weekIndex = scheduleHelper.getWeekIndex(dbStart);
                    if (GlobalVar.weekTypes[weekIndex] == 0) {
                        if (!copiedStandardNote.equals("") || !copiedLessonNote.equals("") || !copiedHomeworkNote.equals("") || globalVar.names.get(classIndex).meetsWeek1[scheduleDay]) {
                            noteArray1[counter] = copiedStandardNote;
                            noteArray2[counter] = copiedLessonNote;
                            noteArray3[counter] = copiedHomeworkNote;
                            dayArray[counter] = i;
                            counter++;
                        }
                    } else {
                        if (!copiedStandardNote.equals("") || !copiedLessonNote.equals("") || !copiedHomeworkNote.equals("") || globalVar.names.get(classIndex).meetsWeek2[scheduleDay]) {
                            noteArray1[counter] = copiedStandardNote;
                            noteArray2[counter] = copiedLessonNote;
                            noteArray3[counter] = copiedHomeworkNote;
                            dayArray[counter] = i;
                            counter++;
                        }
                    }
                }
            }

            dbStart.add(Calendar.DATE, 1);
        }

        //find the first free class day after the last note
        dbStart = Calendar.getInstance();
        // The appended free day must be a non-holiday class day for its week type. Every day after
        // lastNoteInt is empty, so only the schedule is checked, and freeDayFound makes sure only
        // the first such day is taken.
        dbStart.set(2020, Calendar.DECEMBER, 31);
        dbStart.add(Calendar.DATE, lastNoteInt + 1);
        boolean freeDayFound = false;
        for (int i = lastNoteInt + 1; i < maxDayCount; i++) {
            scheduleDay = dbStart.get(Calendar.DAY_OF_WEEK) - 1;
            if (!freeDayFound) {
                if (!GlobalVar.sharedConfig.twoWeekSchedule) {
                    if (!GlobalVar.isHoliday[i] && globalVar.names.get(classIndex).meetsWeek1[scheduleDay]) {
                        noteArray1[counter] = "";
                        noteArray2[counter] = "";
                        noteArray3[counter] = "";
                        dayArray[counter] = i;
                        counter++;
                        Log.e("CC2", "last free day: " + i);
                        freeDayFound = true;
                    }
                } else {
                    weekIndex = scheduleHelper.getWeekIndex(dbStart);
                    if (GlobalVar.weekTypes[weekIndex] == 0) {
                        if (!GlobalVar.isHoliday[i] && globalVar.names.get(classIndex).meetsWeek1[scheduleDay]) {
                            noteArray1[counter] = "";
                            noteArray2[counter] = "";
                            noteArray3[counter] = "";
                            dayArray[counter] = i;
                            counter++;
                            freeDayFound = true;
                        }
                    } else {
                        if (!GlobalVar.isHoliday[i] && globalVar.names.get(classIndex).meetsWeek2[scheduleDay]) {
                            noteArray1[counter] = "";
                            noteArray2[counter] = "";
                            noteArray3[counter] = "";
                            dayArray[counter] = i;
                            counter++;
                            freeDayFound = true;
                        }
                    }
                }
            }

            dbStart.add(Calendar.DATE, 1);
        }

        //clear the selected day, then shift every note one class day later
        scheduleHelper.saveValue(this, dayArray[0], classIndex, "", "standard", prefsEditor);
        scheduleHelper.saveValue(this, dayArray[0], classIndex, "", "lesson", prefsEditor);
        scheduleHelper.saveValue(this, dayArray[0], classIndex, "", "hw", prefsEditor);

        // Slot i receives slot i - 1's notes, so the free day appended last receives the notes of
        // the last note day.
        for (int i=1; i<counter; i++) {
            scheduleHelper.saveValue(this, dayArray[i], classIndex, noteArray1[i-1], "standard", prefsEditor);
            scheduleHelper.saveValue(this, dayArray[i], classIndex, noteArray2[i-1], "lesson", prefsEditor);
            scheduleHelper.saveValue(this, dayArray[i], classIndex, noteArray3[i-1], "hw", prefsEditor);
        }

        prefsEditor.commit();

        buildCalendar();
    }

    /**
     * Dialog for moving the notes that start at dayInt to a chosen date. semesterStart is reused
     * as the chosen date and reset to 0, meaning none picked. The positive button acts only once
     * it is non-zero; it then loads all notes and calls clearNoteRange from dayInt to the picked
     * day.
     */
    public void showCopyNotesDialog(Integer dayInt) {
        ScheduleHelper scheduleHelper = new ScheduleHelper();
        // The clicked day's time, used to seed the date chooser until another date has been
        // chosen.
        copyTargetTime = scheduleHelper.getDayMillis(dayInt);

        AlertDialog.Builder copyNoteBuilder = new AlertDialog.Builder(this);

        LinearLayout copyNoteLayout = new LinearLayout(this);
        copyNoteLayout.setOrientation(LinearLayout.VERTICAL);
        copyNoteLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = (int) (10 * displayScale);
        copyNoteLayout.setPadding(padding, padding, padding, padding);

        //dialog: date
        semesterStart = 0;

        LinearLayout startDateLayout = new LinearLayout(this);
        startDateLayout.setOrientation(LinearLayout.HORIZONTAL);
        startDateLayout.setGravity(Gravity.CENTER);
        startDateLayout.setPadding(unitPadding * 2, unitPadding * 2, unitPadding, unitPadding);

        startDateView = new TextView(this);
        startDateView.setPadding(unitPadding, unitPadding, unitPadding, unitPadding);
        startDateView.setTextColor(ContextCompat.getColor(this, 2131099673));
        startDateView.setTextSize(18);
        startDateView.setText(getString(2131886410));
        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // showDateChooser writes any field other than "endDate" into semesterStart, so a
                // date picked for "moveXDate" lands there.
                pendingDateField="moveXDate";
                if (semesterStart == 0) {
                    dateChooserCalendar.setTimeInMillis(copyTargetTime);
                } else {
                    dateChooserCalendar.setTimeInMillis(semesterStart);
                }
            }
        });
        startDateLayout.addView(startDateView);
        copyNoteLayout.addView(startDateLayout);

        copyNoteBuilder.setView(copyNoteLayout);
        copyNoteBuilder.setTitle(getString(2131886314));
        copyNoteBuilder.setMessage(getString(2131886312));

        copyNoteBuilder.setCancelable(true).setPositiveButton(getString(2131886306), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (semesterStart != 0) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(semesterStart);
                    // Both ends passed on are absolute day numbers; the picked date is converted
                    // with getAbsoluteDay.
                    loadDayNotes(() -> clearNoteRange(dayInt, scheduleHelper.getAbsoluteDay(cal)));
                }
            }
        }).setNegativeButton(getString(2131886113), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                //do nothing
            }
        });

        AlertDialog copyNoteAlertDialog = copyNoteBuilder.create();
        copyNoteAlertDialog.show();
    }

    /**
     * Moves the run of notes that starts at rangeStart so it starts at rangeEnd instead. Sources
     * run from rangeStart to the last day with notes; targets are taken from rangeEnd onward by
     * the same schedule rule, always skipping holidays. Days from rangeStart to rangeEnd - 1 are
     * cleared, then the collected notes, empty ones for plain class days included, are written to
     * the targets in order. With weekly classes on days 10, 17 and 24, A on 10 and B on 17:
     * sources A, B; targets 17, 24; day 10 cleared, 17 gets A, 24 gets B.
     */
    public void clearNoteRange(int rangeStart, int rangeEnd) {
        // Reads come from the arrays filled by loadDayNotes, which the dialog runs first; writes
        // go to the database.
        ScheduleHelper scheduleHelper = new DatabaseNotes();
        String copiedStandardNote;
        String copiedLessonNote;
        String copiedHomeworkNote;
        int scheduleDay;
        // lastNoteInt becomes the last day after rangeStart with any note, or stays rangeStart.
        int lastNoteInt = rangeStart;

        //find last day with notes, if any
        for (int i=rangeStart+1; i<maxDayCount; i++) {
            copiedStandardNote = scheduleHelper.getStoredValue(this, i, classIndex, "standard");
            copiedLessonNote = scheduleHelper.getStoredValue(this, i, classIndex, "lesson");
            copiedHomeworkNote = scheduleHelper.getStoredValue(this, i, classIndex, "hw");
            if (!copiedStandardNote.equals("") || !copiedLessonNote.equals("") || !copiedHomeworkNote.equals("")) {
                lastNoteInt = i;
            }
        }

        String[] noteArray2 = new String[maxDayCount];
        String[] noteArray1 = new String[maxDayCount];
        String[] noteArray3 = new String[maxDayCount];
        int counter = 0;

        int weekIndex;

        //get copies of notes
        Calendar dbStart = Calendar.getInstance();
        dbStart.set(2020, Calendar.DECEMBER, 31);
        dbStart.add(Calendar.DATE, rangeStart);
        for (int i = rangeStart; i < lastNoteInt + 1; i++) {
            scheduleDay = dbStart.get(Calendar.DAY_OF_WEEK) - 1;

            copiedStandardNote = scheduleHelper.getStoredValue(this, i, classIndex, "standard");
            copiedLessonNote = scheduleHelper.getStoredValue(this, i, classIndex, "lesson");
            copiedHomeworkNote = scheduleHelper.getStoredValue(this, i, classIndex, "hw");

            weekIndex = scheduleHelper.getWeekIndex(dbStart);

            // && binds tighter than ||, so a day with notes is always collected, even a holiday.
            // The holiday test only drops plain class days. Outside cycle mode meetsWeek1
            // decides; in cycle mode weekTypes of the week picks meetsWeek1 (0) or meetsWeek2.
            if (!GlobalVar.sharedConfig.twoWeekSchedule || GlobalVar.weekTypes[weekIndex] == 0) {
                //use week schedule
                if (!copiedStandardNote.equals("") || !copiedLessonNote.equals("") || !copiedHomeworkNote.equals("")
                        || globalVar.names.get(classIndex).meetsWeek1[scheduleDay] && !GlobalVar.isHoliday[i]) {
                    noteArray1[counter] = copiedStandardNote;
                    noteArray2[counter] = copiedLessonNote;
                    noteArray3[counter] = copiedHomeworkNote;
                    counter++;
                }
            } else { //use cycle day
                if (!copiedStandardNote.equals("") || !copiedLessonNote.equals("") || !copiedHomeworkNote.equals("")
                        || globalVar.names.get(classIndex).meetsWeek2[scheduleDay] && !GlobalVar.isHoliday[i]) {
                    noteArray1[counter] = copiedStandardNote;
                    noteArray2[counter] = copiedLessonNote;
                    noteArray3[counter] = copiedHomeworkNote;
                    counter++;
                }
            }
            dbStart.add(Calendar.DATE, 1);
        }

        // Exactly as many targets as collected notes are sought. If the days run out at
        // maxDayCount first, fewer targets are filled and the remaining notes are not written
        // anywhere.
        int[] targetDays = new int[counter];

        int targetCount = 0;

        //find new target days to copy over
        dbStart = Calendar.getInstance();
        dbStart.set(2020, Calendar.DECEMBER, 31);
        dbStart.add(Calendar.DATE, rangeEnd);
        for (int i = rangeEnd; i < maxDayCount; i++) {
            // Target days are judged on the loaded snapshot, so a day counts if it had notes
            // before the move, even when those notes belong to the run being moved.
            if (targetCount < counter && !GlobalVar.isHoliday[i]) {
                scheduleDay = dbStart.get(Calendar.DAY_OF_WEEK) - 1;

                copiedStandardNote = scheduleHelper.getStoredValue(this, i, classIndex, "standard");
                copiedLessonNote = scheduleHelper.getStoredValue(this, i, classIndex, "lesson");
                copiedHomeworkNote = scheduleHelper.getStoredValue(this, i, classIndex, "hw");

                weekIndex = scheduleHelper.getWeekIndex(dbStart);

                if (!GlobalVar.sharedConfig.twoWeekSchedule || GlobalVar.weekTypes[weekIndex] == 0) {
                    //use week schedule
                    if (!copiedStandardNote.equals("") || !copiedLessonNote.equals("") || !copiedHomeworkNote.equals("") || globalVar.names.get(classIndex).meetsWeek1[scheduleDay]) {
                        targetDays[targetCount] = i;
                        targetCount++;
                    }
                } else { //use cycle day
                    if (!copiedStandardNote.equals("") || !copiedLessonNote.equals("") || !copiedHomeworkNote.equals("") || globalVar.names.get(classIndex).meetsWeek2[scheduleDay]) {
                        targetDays[targetCount] = i;
                        targetCount++;
                    }
                }
            }

            dbStart.add(Calendar.DATE, 1);
        }

        // clear notes from rangeStart up to rangeEnd
        for (int i=rangeStart; i<rangeEnd; i++) {
            // Only fields that were non-empty in the snapshot are removed. saveValue does not
            // update the arrays, so these reads still see the notes as loaded.
            copiedStandardNote = scheduleHelper.getStoredValue(this, i, classIndex, "standard");
            copiedLessonNote = scheduleHelper.getStoredValue(this, i, classIndex, "lesson");
            copiedHomeworkNote = scheduleHelper.getStoredValue(this, i, classIndex, "hw");
            if (!copiedStandardNote.equals("")) {
                scheduleHelper.saveValue(this, i, classIndex, "", "standard", prefsEditor);
            }
            if (!copiedLessonNote.equals("")) {
                scheduleHelper.saveValue(this, i, classIndex, "", "lesson", prefsEditor);
            }
            if (!copiedHomeworkNote.equals("")) {
                scheduleHelper.saveValue(this, i, classIndex, "", "hw", prefsEditor);
            }
        }

        // paste to target days
        for (int i=0; i<targetCount; i++) {
            // When rangeEnd lies after rangeStart, every target is at or past rangeEnd, outside
            // the span just cleared, so no pasted note is removed by the clearing above.
            scheduleHelper.saveValue(this, targetDays[i], classIndex, noteArray1[i], "standard", prefsEditor);
            scheduleHelper.saveValue(this, targetDays[i], classIndex, noteArray2[i], "lesson", prefsEditor);
            scheduleHelper.saveValue(this, targetDays[i], classIndex, noteArray3[i], "hw", prefsEditor);
        }

        prefsEditor.commit();

        buildCalendar();
    }

    /**
     * dayIndex is the day's 0-based index in the viewed month, used for the 31-slot arrays; dayInt
     * is its absolute day number. Copy and clear appear only when the day has notes, and paste
     * only when something has been copied. The item id chooses the handler below.
     */
    public void showDayMenu(View view, final int dayInt, int dayIndex) {
        // Items are added with ids 1, 3, 4 and 5, depending on whether the day has notes and
        // whether the copy buffer holds anything.
        PopupMenu popup = new PopupMenu(this, view);
        //add menu, grouping, id, order
        popup.getMenu().add(0, 1, 0, getString(2131886309));
        if (!standardNotes[dayIndex].isEmpty() || !lessonNotes[dayIndex].isEmpty() || !homeworkNotes[dayIndex].isEmpty()) {
            popup.getMenu().add(0, 3, 0, getString(2131886127));
        }
        if (!copiedStandardNote.isEmpty() || !copiedLessonNote.isEmpty() || !copiedHomeworkNote.isEmpty()) {
            popup.getMenu().add(0, 4, 0, getString(2131886365));
        }
        if (!standardNotes[dayIndex].isEmpty() || !lessonNotes[dayIndex].isEmpty() || !homeworkNotes[dayIndex].isEmpty()) {
            popup.getMenu().add(0, 5, 0, getString(2131886153));
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 0) {
                    showCopyNotesDialog(dayInt);
                }
                if (item.getItemId() == 1) {
                    // Item 1 shifts this day's notes and all later ones one class day later,
                    // through the class's notes read from the database.
                    loadDayNotes(() -> copyNotesBackward(dayInt));
                }
                if (item.getItemId() == 2) {
                    loadDayNotes(() -> copyNotesForward(dayInt));
                }
                // Copy only fills the in-memory buffer of three notes. The buffer outlives month
                // and class changes within this activity instance, so notes can be pasted into
                // another class.
                if (item.getItemId() == 3) {
                    copiedStandardNote = standardNotes[dayIndex];
                    copiedLessonNote = lessonNotes[dayIndex];
                    copiedHomeworkNote = homeworkNotes[dayIndex];
                }
                // Paste writes the buffer to this day's record, first creating the record with a
                // push key and its dayInt when the day has none. Empty parts of the buffer remove
                // that field instead of storing an empty string. The live month listener then
                // refreshes the grid.
                if (item.getItemId() == 4) {
                    String uid = firebaseAuth.getUid();
                    DatabaseReference myRef = firebaseDatabase.getReference("users/" + uid + "/data/" + globalVar.names.get(classIndex).dataKey);

                    if (noteKeys[dayIndex].equals("")) {
                        noteKeys[dayIndex] = myRef.push().getKey();
                        myRef.child(noteKeys[dayIndex] + "/dayInt").setValue(dayInt);
                    }

                    if (copiedStandardNote.isEmpty()) {
                        myRef.child(noteKeys[dayIndex] + "/s").removeValue();
                    } else {
                        myRef.child(noteKeys[dayIndex] + "/s").setValue(copiedStandardNote);
                    }
                    if (copiedLessonNote.isEmpty()) {
                        myRef.child(noteKeys[dayIndex] + "/n").removeValue();
                    } else {
                        myRef.child(noteKeys[dayIndex] + "/n").setValue(copiedLessonNote);
                    }

                    if (copiedHomeworkNote.isEmpty()) {
                        myRef.child(noteKeys[dayIndex] + "/hw").removeValue();
                    } else {
                        myRef.child(noteKeys[dayIndex] + "/hw").setValue(copiedHomeworkNote);
                    }

                }
                // Clear removes all three note fields but leaves the record and its dayInt in
                // place.
                if (item.getItemId() == 5) {
                    String uid = firebaseAuth.getUid();
                    DatabaseReference myRef = firebaseDatabase.getReference("users/" + uid + "/data/" + globalVar.names.get(classIndex).dataKey);

                    if (noteKeys[dayIndex].equals("")) {
                        noteKeys[dayIndex] = myRef.push().getKey();
                        myRef.child(noteKeys[dayIndex] + "/dayInt").setValue(dayInt);
                    }

                    myRef.child(noteKeys[dayIndex] + "/s").removeValue();
                    myRef.child(noteKeys[dayIndex] + "/n").removeValue();
                    myRef.child(noteKeys[dayIndex] + "/hw").removeValue();
                }
                return true;
            }
        });

        popup.show();
    }

    /**
     * The month on screen. Navigation, the month buttons and buildCalendar keep it on day 1, and
     * loadNotesForMonth and the drop handler depend on that.
     */
    public Calendar viewedMonth;
    /**
     * The "UserDB" preferences hold the report include flags, the stored view name and the PDF
     * header text.
     */
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public LinearLayout monthButtonRow, calendarGrid, weekdayHeader;
    public TextView startDateView, endDateView, classNameView, monthTitleView;
    /**
     * One button per month over four years, indexed by highlightMonth as years-from-first * 12 +
     * month.
     */
    public TextView[] monthButtons = new TextView[48];
    /**
     * Seed for showDateChooser, set by whichever date field is about to be picked.
     */
    public Calendar dateChooserCalendar;
    /**
     * Which field the date chooser writes: "startDate", "endDate", or "moveXDate" from the move
     * dialog.
     */
    public String pendingDateField;
    public String currentView;
    public int classIndex;
    /**
     * Working dates in milliseconds for the report dialog. showCopyNotesDialog reuses
     * semesterStart for its chosen date, with 0 meaning none.
     */
    public long semesterStart, semesterEnd;
    /**
     * Density factor passed in by the caller; dp values are multiplied by it to get pixels.
     */
    public float displayScale;
    public String deviceType;
    public TypedValue selectableBackground;
    public ScrollView calendarScroll;
    public FirebaseDatabase firebaseDatabase;
    public int fontSize;
    public FirebaseAuth firebaseAuth;
    public Query notesQuery;
    public ValueEventListener notesListener;
    /**
     * Report section switches, loaded from prefs in onCreate and saved whenever a report dialog is
     * confirmed.
     */
    public boolean includeLessonNotes, includeHomework, includeStandardNotes;
    /**
     * One printed page per day; it is not stored in prefs, so it starts false for each new
     * instance.
     */
    public boolean breakPagePerDay = false;
    public Toolbar toolbar;
    public String[] monthNames = new String[12];
    public String[] weekdayNames = new String[7];
    /**
     * Copy buffer for the day menu; when all three are empty the paste item is not offered.
     */
    public String copiedStandardNote = "", copiedLessonNote = "", copiedHomeworkNote = "";
    public int selectedDayCount;
    /**
     * Notes of the viewed month by slot, slot 0 being day 1, filled by the live month listener; ""
     * means no note.
     */
    public String[] standardNotes = new String[31], lessonNotes = new String[31], homeworkNotes = new String[31];
    /**
     * Database push key of each slot's record, "" while the day has no record.
     */
    public String[] noteKeys = new String[31];
    public HorizontalScrollView monthScroller;

    /**
     * Notes of every day by absolute day number, filled by loadDayNotes; the 2600 entries bound
     * the day numbers these arrays can hold.
     */
    public String[] dayStandardNotes = new String[2600], dayLessonNotes = new String[2600], dayHomeworkNotes = new String[2600];
    /**
     * Push keys by absolute day, read and extended by DatabaseNotes.saveValue.
     */
    public String[] dayNoteKeys = new String[2600];

    /**
     * Reads all notes of the class from users/<uid>/data/<dataKey> into the day arrays above,
     * indexed by absolute day ("" where none), then runs next. The reports and the shift routines
     * read the notes from there.
     */
    public void loadDayNotes(final Runnable next) {
        // A single read: the listener fires once with the class's whole notes node and is then
        // removed, so next runs at most once per call.
        firebaseDatabase.getReference("users/" + firebaseAuth.getUid() + "/data/" + globalVar.names.get(classIndex).dataKey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The arrays are refilled from scratch so records deleted since the last load do
                // not linger.
                Arrays.fill(dayStandardNotes, "");
                Arrays.fill(dayLessonNotes, "");
                Arrays.fill(dayHomeworkNotes, "");
                Arrays.fill(dayNoteKeys, "");
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    if (postSnapshot.hasChild("dayInt")) {
                        // Every stored dayInt must lie in 0..2599 to index these arrays.
                        int dayInt = Integer.parseInt(postSnapshot.child("dayInt").getValue().toString());
                        dayNoteKeys[dayInt] = postSnapshot.getKey();
                        if (postSnapshot.hasChild("s"))
                            dayStandardNotes[dayInt] = postSnapshot.child("s").getValue().toString();
                        if (postSnapshot.hasChild("n"))
                            dayLessonNotes[dayInt] = postSnapshot.child("n").getValue().toString();
                        if (postSnapshot.hasChild("hw"))
                            dayHomeworkNotes[dayInt] = postSnapshot.child("hw").getValue().toString();
                    }
                }
                // next runs only after a successful read; a cancelled read leaves the arrays as
                // they were and never runs it.
                next.run();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * The stored values of the shift and move routines are the class's database notes: read from
     * the day arrays filled by loadDayNotes, written to the day's record ("s", "n", "hw"; an empty
     * note is removed), as the grid, paste and DataEntry keep them.
     */
    public class DatabaseNotes extends ScheduleHelper {
        @Override
        public String getStoredValue(Context c, Integer day, Integer info, String type) {
            // The context and class parameters are ignored; values come from the loaded arrays of
            // the current classIndex.
            return type.equals("standard") ? dayStandardNotes[day] : type.equals("lesson") ? dayLessonNotes[day] : dayHomeworkNotes[day];
        }

        @Override
        public void saveValue(Context c, int day, int row, String value, String type, SharedPreferences.Editor editor) {
            // Maps the routines' type names to record fields: standard to s, lesson to n, anything
            // else to hw.
            String field = type.equals("standard") ? "/s" : type.equals("lesson") ? "/n" : "/hw";
            DatabaseReference myRef = firebaseDatabase.getReference("users/" + firebaseAuth.getUid() + "/data/" + globalVar.names.get(classIndex).dataKey);
            // A new push key is stored in dayNoteKeys, so the other fields saved for the same day
            // go into that same record. The note arrays are not updated, so getStoredValue keeps
            // returning the values as loaded.
            if (dayNoteKeys[day].equals("")) {
                dayNoteKeys[day] = myRef.push().getKey();
                myRef.child(dayNoteKeys[day] + "/dayInt").setValue(day);
            }
            if (value.isEmpty())
                myRef.child(dayNoteKeys[day] + field).removeValue();
            else
                myRef.child(dayNoteKeys[day] + field).setValue(value);
        }
    }

    /**
     * Exclusive upper bound for the day loops in the shift and move routines.
     */
    public int maxDayCount = GlobalVar.dayCount;
    public int preferenceMode = MODE_PRIVATE;

    /**
     * 5 dp in pixels; most paddings and sizes in this screen are multiples of it.
     */
    public int unitPadding;

    /**
     * With GlobalVar.count these gate the report watermark, the day menu, dragging notes and
     * opening a day for editing.
     */
    public boolean isSubscribed = false;
    public boolean isFreeUser = false;
    public int screenWidth, screenHeight;

    /**
     * Slot of the note block being dragged, set by DragStartListener and read on drop.
     */
    public int dragDayIndex;
    /**
     * Time of the day opened in showCopyNotesDialog; it seeds the date chooser until a date has
     * been chosen.
     */
    public long copyTargetTime = 0L;

    /**
     * Every configuration change recreates the activity; onSaveInstanceState carries the class and
     * month across.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        recreate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once per creation; these flags do not follow later changes while this instance
        // lives.
        isSubscribed = GlobalVar.isReady();
        isFreeUser= GlobalVar.isEnabled();

        selectableBackground = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectableBackground, true);

        prefs = getSharedPreferences("UserDB", preferenceMode);
        prefsEditor = prefs.edit();

        firebaseDatabase = FirebaseDatabase.getInstance();
        firebaseAuth = FirebaseAuth.getInstance();

        //retrieve intent arguments
        Bundle extras = getIntent().getExtras();
        fontSize = 14;
        // The launching intent supplies the scale, the device type and, on first creation, the
        // class index.
        displayScale = extras.getFloat("scale");
        deviceType = extras.getString("deviceType");

        viewedMonth = Calendar.getInstance();
        int currentDate = viewedMonth.get(Calendar.DATE);
        // Moves today back to day 1 of the current month, the form every user of viewedMonth
        // expects.
        viewedMonth.add(Calendar.DAY_OF_MONTH, -currentDate + 1);

        //determine if activity is being re-initialized
        //after being killed
        if (savedInstanceState != null) { //re-initializing by restoring previous state
            // After a restart the saved class and month replace the intent's values.
            classIndex = savedInstanceState.getInt("classID", classIndex);

            viewedMonth.setTimeInMillis(savedInstanceState.getLong("calendarLong"));
        } else {
            //first initialization
            classIndex = extras.getInt("classID");
        }

        currentView = prefs.getString("currentView", "this week");

        dateChooserCalendar = Calendar.getInstance();

        unitPadding = (int) (5 * displayScale);

        includeStandardNotes = prefs.getBoolean("reportIncludeStandard", true);
        includeLessonNotes = prefs.getBoolean("reportIncludeLessonNotes", true);
        includeHomework = prefs.getBoolean("reportIncludeHomework", true);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        screenWidthDp = (int) (screenWidth/displayScale);

        monthScroller =  new HorizontalScrollView(this);

        setContentView(2131492924);

        LinearLayout calendarBackground = findViewById(2131296667);
        calendarBackground.setOrientation(LinearLayout.VERTICAL);
        calendarBackground.setBackgroundColor(ContextCompat.getColor(this, 2131099767));

        BottomNavigationView navigationView = findViewById(2131296447);
        navigationView.setBackgroundColor(ContextCompat.getColor(this, 2131099770));
        navigationView.setElevation(20);
        navigationView.inflateMenu(2131623937);
        navigationView.getMenu().setGroupCheckable(0, false, true);
        // This listener mirrors the previous and next month buttons, although the navigation view
        // is hidden just below.
        navigationView.setOnItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case 2131296788: {
                    int currentYear = viewedMonth.get(Calendar.YEAR);
                    int currentMonth = viewedMonth.get(Calendar.MONTH);
                    // Going back stops at January of the earliest year checked here, with a
                    // message instead of a move.
                    if (currentYear == 2023 && currentMonth == Calendar.JANUARY) {
                        showMessageDialog(getString(2131886090), getString(2131886335));
                    } else {
                        int dayOfMonth = viewedMonth.get(Calendar.DAY_OF_MONTH);
                        viewedMonth.add(Calendar.DAY_OF_MONTH, -dayOfMonth + 1);
                        viewedMonth.add(Calendar.MONTH, -1);
                        invalidateOptionsMenu();
                        notesQuery.removeEventListener(notesListener);
                        loadNotesForMonth();
                    }

                    break;
                }
                case 2131296743: {
                    int currentYear = viewedMonth.get(Calendar.YEAR);
                    int currentMonth = viewedMonth.get(Calendar.MONTH);
                    if (currentYear == 2024 && currentMonth == Calendar.DECEMBER) {
                        showMessageDialog(getString(2131886090), getString(2131886336));
                    } else {
                        int maxDay = viewedMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
                        int dayOfMonth = viewedMonth.get(Calendar.DAY_OF_MONTH);
                        // Same step as the next-month button: back to day 1, then ahead by the
                        // month's length.
                        viewedMonth.add(Calendar.DAY_OF_MONTH, -dayOfMonth + maxDay + 1);
                        invalidateOptionsMenu();
                        notesQuery.removeEventListener(notesListener);
                        loadNotesForMonth();
                    }

                    break;
                }
                default:
                    return true;
            }

            return false;

        });

        //navigationView hide
        navigationView.setVisibility(View.GONE);
        //navigationBackground margins
        FrameLayout navigationBackground = findViewById(2131296566);
        // With the bottom navigation hidden, its container's margins are zeroed.
        ViewGroup.MarginLayoutParams navigationBMargins = (ViewGroup.MarginLayoutParams) navigationBackground.getLayoutParams();
        navigationBMargins.setMargins(0, 0, 0, 0);
        navigationBackground.setLayoutParams(navigationBMargins);

        //toolbar
        toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, 2131099767));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        calendarBackground.addView(toolbar);

        // push the toolbar below the system bars
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets)-> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Log.e("TAP4", systemBars.top+"");
            Log.e("TAP4", insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom+"");

            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.topMargin = systemBars.top;
            v.setLayoutParams(mlp);

            // Returning CONSUMED stops the insets here, so they are not applied again further down
            // the view tree.
            return WindowInsetsCompat.CONSUMED;
        });

        LinearLayout classNameBox = new LinearLayout(this);
        classNameBox.setOrientation(LinearLayout.VERTICAL);
        classNameBox.setGravity(Gravity.CENTER_HORIZONTAL);
        // 300 dp wide with weight 1, so the class name shares the row's space.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams((int) (300 * displayScale), LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

        classNameView = new TextView(this);
        classNameView.setPadding(unitPadding, unitPadding, unitPadding, unitPadding);
        classNameView.setTextSize(18);
        classNameView.setLayoutParams(buttonParams);
        classNameView.setGravity(Gravity.CENTER_HORIZONTAL);
        classNameView.setText(globalVar.names.get(classIndex).className);
        classNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectClassPopup(classNameView);
            }
        });

        classNameView.setTextColor(ContextCompat.getColor(this, 2131099673));

        classNameBox.addView(classNameView);

        MaterialButton prevMonthButton = new MaterialButton(this, null, 2130969349);
        prevMonthButton.setIcon(getDrawable(2131231030));
        prevMonthButton.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_TOP);
        prevMonthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentYear2 = viewedMonth.get(Calendar.YEAR);
                int currentMonth2 = viewedMonth.get(Calendar.MONTH);
                // Going back stops at the first month of the earliest year and shows a message
                // instead.
                if (currentYear2 == 2023 && currentMonth2 == Calendar.JANUARY) {
                    showMessageDialog(getString(2131886090), getString(2131886335));
                } else {
                    int currentDate2 = viewedMonth.get(Calendar.DAY_OF_MONTH);
                    // Back to day 1, then one month back: from 1 April to 1 March.
                    viewedMonth.add(Calendar.DAY_OF_MONTH, -currentDate2 + 1);
                    viewedMonth.add(Calendar.MONTH, -1);
                    // invalidateOptionsMenu refreshes the month PDF item's title; the old listener
                    // is detached before loadNotesForMonth attaches one for the new month.
                    invalidateOptionsMenu();
                    notesQuery.removeEventListener(notesListener);
                    loadNotesForMonth();
                }
            }
        });

        MaterialButton nextMonthButton = new MaterialButton(this, null, 2130969349);
        nextMonthButton.setIcon(getDrawable(2131231027));
        nextMonthButton.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_TOP);
        nextMonthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentYear2 = viewedMonth.get(Calendar.YEAR);
                int currentMonth2 = viewedMonth.get(Calendar.MONTH);
                // Going forward stops at December of the year checked here.
                if (currentYear2 == 2024 && currentMonth2 == Calendar.DECEMBER) {
                    showMessageDialog(getString(2131886090), getString(2131886336));
                } else {
                    int maxDay = viewedMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
                    int currentDate2 = viewedMonth.get(Calendar.DAY_OF_MONTH);
                    // Adding maxDay - DAY_OF_MONTH + 1 lands on day 1 of the next month: from day
                    // 1 of a 30-day month that is -1 + 30 + 1 = 30 days ahead.
                    viewedMonth.add(Calendar.DAY_OF_MONTH, -currentDate2 + maxDay + 1);
                    invalidateOptionsMenu();
                    notesQuery.removeEventListener(notesListener);
                    loadNotesForMonth();
                }
            }
        });

        monthTitleView = new TextView(this);
        monthTitleView.setTextSize(20);
        monthTitleView.setWidth((int) (230 * displayScale));
        monthTitleView.setGravity(Gravity.CENTER);
        monthTitleView.setPadding(6 * unitPadding, unitPadding, 6 * unitPadding, unitPadding);
        monthTitleView.setTextColor(ContextCompat.getColor(this, 2131099786));


        weekdayHeader = new LinearLayout(this);
        weekdayHeader.setOrientation(LinearLayout.VERTICAL);

        // The box stacks the class name, the month strip and the weekday header above the
        // scrolling grid.
        classNameBox.addView(monthScroller);
        classNameBox.addView(weekdayHeader);

        calendarBackground.addView(classNameBox);

        calendarScroll =  new ScrollView(this);

        calendarGrid = new LinearLayout(this);
        calendarGrid.setOrientation(LinearLayout.VERTICAL);
        calendarGrid.setPadding(unitPadding*2, unitPadding*2, unitPadding*2, unitPadding*2);
        calendarGrid.setClipToPadding(false);
        calendarGrid.setGravity(Gravity.CENTER_HORIZONTAL);
        // On screens wider than 650 dp the grid fills its parent instead of wrapping its content.
        if (screenWidthDp > 650) {
            calendarGrid.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        }
        calendarScroll.addView(calendarGrid);

        LinearLayout calendarRow = new LinearLayout(this);
        calendarRow.setOrientation(LinearLayout.HORIZONTAL);
        calendarRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        calendarBackground.addView(calendarScroll);

        String[] shortWeekdays = DateFormatSymbols.getInstance().getShortWeekdays();
        for(int i=0; i<7; i++) {
            // getShortWeekdays is indexed from 1 for Sunday with an empty entry 0, so shifting by
            // one makes weekdayNames[0] Sunday, matching DAY_OF_WEEK - 1.
            weekdayNames[i] = shortWeekdays[i+1];
        }

        // Short month names, index 0 January, used by the month buttons and the report's day
        // labels.
        String[] shortMonths = new DateFormatSymbols().getShortMonths();
        for(int i=0; i<monthNames.length; i++) {
            monthNames[i] = shortMonths[i];
        }

        if (screenWidthDp > 650) {
            // Wide screens also show the class name as the toolbar title.
            toolbar.setTitle(globalVar.names.get(classIndex).className);
        }
    }

    /**
     * Saves the class and the viewed month, which onCreate restores when the activity is rebuilt.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // save the selected class and month
        savedInstanceState.putInt("classID", classIndex);
        savedInstanceState.putLong("calendarLong", viewedMonth.getTimeInMillis());

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(2131623944, menu);

        return true;
    }

    /**
     * Runs on each invalidateOptionsMenu, so the month item's title follows month changes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //change tutorial icon color to match settings icon
        MenuItem tutorialMenuItem = menu.findItem(2131296271);
        menu.findItem(2131296281).setVisible(false);
        tutorialMenuItem.getIcon().setColorFilter(ContextCompat.getColor(this, 2131099787), PorterDuff.Mode.MULTIPLY);

        // determine month to be displayed as title of the month pdf item
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("MMMM", Locale.getDefault());

        // The month PDF item is titled with the viewed month's full name followed by " PDF".
        menu.findItem(2131296700).setTitle(simpleDateFormat.format(new Date(viewedMonth.getTimeInMillis()))
                + " PDF");

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Home closes the activity; the other ids open the tutorial prompt, the full report dialog, or
     * the PDF options for the viewed month, next week or this week. Every case still passes the
     * item on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case 2131296271:
                showVideoTutorial();
                break;
            case 2131296409:
                showReportDialog();
                break;
            case 2131296700:
                showPdfOptionsDialog("month");
                break;
            case 2131296744:
                showPdfOptionsDialog("nextweek");
                break;
            case 2131296980:
                showPdfOptionsDialog("1week");
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A non-cancelable message with one dismissing button, used for the navigation limits and for
     * an invalid date range.
     */
    public void showMessageDialog(String title, String message) {
        AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this);
        errorBuilder.setTitle(title).setMessage(message).setCancelable(false)
                .setNegativeButton(getString(2131886176), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //just dismiss dialog
                    }
                });

        AlertDialog errorAlertDialog = errorBuilder.create();
        errorAlertDialog.show();
    }

    /**
     * Touch listener of note blocks that hold notes. Pressing starts a drag at once, with the
     * block as shadow and local state, so a quick tap is turned back into a click by
     * DayDropListener when the drag ends. A release seen here also performs the click.
     */
    public final class DragStartListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every touch event resets the drop flag, so the end of the drag can tell whether it
            // was dropped.
            dropHandled = false;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                Calendar now = Calendar.getInstance();
                dragStartTime = now.getTimeInMillis();

                ClipData data = ClipData.newPlainText("", "");
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
                // The dragged view itself is the local state, which the drag-end handler clicks.
                // The ClipData is empty; the source slot travels in dragDayIndex instead.
                v.startDrag(data, shadowBuilder, v, 0);

                v.setVisibility(View.INVISIBLE);
                // The tag is the day's slot in the month arrays, set in buildCalendar.
                dragDayIndex = (int) v.getTag();
                Log.e("CP3", "dragInt: " + dragDayIndex);


                return false;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                Log.e("CP2", "action up");
                v.setVisibility(View.VISIBLE);
                v.performClick(); //perform normal click
                return false;
            } else {
                v.setVisibility(View.VISIBLE);
            }

            return false;
        }
    }

    public long dragStartTime;
    public boolean dropHandled = false;
    /**
     * Drag listener of empty class days: it highlights the day on enter and exit, moves the
     * dragged notes on drop, and turns a short drag without a drop into a click of the dragged
     * block.
     */
    public class DayDropListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            LinearLayout view = (LinearLayout) v;
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    view.setBackgroundColor(ContextCompat.getColor(IndividualClassView.this, 2131099673));
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    view.setBackgroundColor(ContextCompat.getColor(IndividualClassView.this, 2131099775));
                    break;
                case DragEvent.ACTION_DROP:
                    dropHandled = true;

                    // dropInt is the target's slot in the month arrays, not an absolute day
                    // number.
                    int dropInt = (Integer) view.getTag();
                    // Perform action with the dropped data
                    Log.e("CP3", "dropInt: " + dropInt);

                    String uid = firebaseAuth.getUid();
                    DatabaseReference myRef = firebaseDatabase.getReference("users/" + uid + "/data/" + globalVar.names.get(classIndex).dataKey);

                    //generate key for data to be written
                    if (noteKeys[dropInt].equals("")) {
                        noteKeys[dropInt] = myRef.push().getKey();
                        ScheduleHelper sh = new ScheduleHelper();

                        // The new record's absolute day is day 1 of the viewed month plus the
                        // slot; slot 4 of a month starting on day 700 is day 704.
                        int noteDayInt = sh.getAbsoluteDay(viewedMonth);
                        noteDayInt += dropInt;

                        myRef.child(noteKeys[dropInt] + "/dayInt").setValue(noteDayInt);
                    }

                    // Copies the source's three notes, empty ones included, into the target
                    // record.
                    myRef.child(noteKeys[dropInt] + "/s").setValue(standardNotes[dragDayIndex]);
                    myRef.child(noteKeys[dropInt] + "/n").setValue(lessonNotes[dragDayIndex]);
                    myRef.child(noteKeys[dropInt] + "/hw").setValue(homeworkNotes[dragDayIndex]);

                    uid = firebaseAuth.getUid();
                    myRef = firebaseDatabase.getReference("users/" + uid + "/data/" + globalVar.names.get(classIndex).dataKey);
                    // The source fields are removed only when the source slot has a record key.
                    if (!noteKeys[dragDayIndex].equals("")) {
                        myRef.child(noteKeys[dragDayIndex] + "/s").removeValue();
                        myRef.child(noteKeys[dragDayIndex] + "/n").removeValue();
                        myRef.child(noteKeys[dragDayIndex] + "/hw").removeValue();
                    }
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    // a short touch without a drop counts as a click
                    if (Calendar.getInstance().getTimeInMillis() - dragStartTime < 500L && !dropHandled) {
                        ((LinearLayout) event.getLocalState()).performClick();
                        // Every listener that accepted the drag receives ACTION_DRAG_ENDED.
                        // Pushing dragStartTime 1000 ms back makes the others fail the 500 ms
                        // test, so the click happens only once.
                        dragStartTime = Calendar.getInstance().getTimeInMillis() - 1000L;
                    }
                    return false;

                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Rebuilds the month strip inside monthScroller: for each of four years, a year label followed
     * by twelve month buttons, 52 items of 60 dp each. Each button detaches the live listener,
     * sets viewedMonth to day 1 of its month and reloads. highlightMonth(true) at the end marks
     * the viewed month and scrolls to it.
     */
    public void buildMonthButtons() {
        // Clearing first lets onStart rebuild the strip each time the activity starts again.
        monthScroller.removeAllViews();

        monthButtonRow = new LinearLayout(this);
        monthButtonRow.setOrientation(LinearLayout.HORIZONTAL);
        monthButtonRow.setPadding(unitPadding, unitPadding, unitPadding, unitPadding);

        monthScroller.addView(monthButtonRow);

        GradientDrawable roundedRect = new GradientDrawable();
        roundedRect.setColor(ContextCompat.getColor(this, 2131099775));
        roundedRect.setCornerRadius(unitPadding * 3);
        roundedRect.setStroke((int) (1 * displayScale), ContextCompat.getColor(this, 2131099775));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are raw pixels, 10 px on each side of every item, which highlightMonth's 1040 px
        // term counts.
        params.setMargins(10, 10, 10, 10);

        TextView yearText = new TextView(this);
        yearText.setText("2023");
        yearText.setGravity(Gravity.CENTER_HORIZONTAL);
        yearText.setTextColor(ContextCompat.getColor(this, 2131099786));
        yearText.setWidth((int) (60 * displayScale));
        yearText.setPadding(unitPadding, unitPadding, unitPadding, unitPadding);
        yearText.setLayoutParams(params);

        monthButtonRow.addView(yearText);

        for (int i=0; i<12; i++) {
            final int month = i;
            monthButtons[i] = new TextView(this);
            monthButtons[i].setText(monthNames[i]);
            monthButtons[i].setTextColor(ContextCompat.getColor(this, 2131099786));
            monthButtons[i].setWidth((int) (60 * displayScale));
            monthButtons[i].setPadding(unitPadding, unitPadding, unitPadding, unitPadding);
            monthButtons[i].setGravity(Gravity.CENTER_HORIZONTAL);
            monthButtons[i].setLayoutParams(params);
            // All buttons share this one drawable until highlightMonth gives them new ones.
            monthButtons[i].setBackground(roundedRect);
            monthButtons[i].setClickable(true);

            // set onClickListener to listen for button click
            monthButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notesQuery.removeEventListener(notesListener);

                    // Day 1 keeps the first-of-month form that loadNotesForMonth relies on.
                    viewedMonth.set(2023, month, 1);
                    invalidateOptionsMenu();

                    highlightMonth(false);
                    loadNotesForMonth();

                }
            });

            monthButtonRow.addView(monthButtons[i]);
        }

        yearText = new TextView(this);
        yearText.setText("2024");
        yearText.setGravity(Gravity.CENTER_HORIZONTAL);
        yearText.setTextColor(ContextCompat.getColor(this, 2131099786));
        yearText.setWidth((int) (60 * displayScale));
        yearText.setPadding(unitPadding, unitPadding, unitPadding, unitPadding);
        yearText.setLayoutParams(params);

        monthButtonRow.addView(yearText);

        for (int i=0; i<12; i++) {
            final int month = i;
            // Second year: index i + 12, matching highlightMonth's year offset of 12.
            monthButtons[i+12] = new TextView(this);
            monthButtons[i+12].setText(monthNames[i]);
            monthButtons[i+12].setTextColor(ContextCompat.getColor(this, 2131099786));
            monthButtons[i+12].setWidth((int) (60 * displayScale));
            monthButtons[i+12].setPadding(unitPadding, unitPadding, unitPadding, unitPadding);
            monthButtons[i+12].setGravity(Gravity.CENTER_HORIZONTAL);
            monthButtons[i+12].setLayoutParams(params);
            monthButtons[i+12].setBackground(roundedRect);

            // set onClickListener to listen for button click
            monthButtons[i+12].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notesQuery.removeEventListener(notesListener);

                    viewedMonth.set(2024, month, 1);
                    invalidateOptionsMenu();

                    highlightMonth(false);
                    loadNotesForMonth();

                }
            });

            monthButtonRow.addView(monthButtons[i+12]);
        }
        yearText = new TextView(this);
        yearText.setText("2025");
        yearText.setGravity(Gravity.CENTER_HORIZONTAL);
        yearText.setTextColor(ContextCompat.getColor(this, 2131099786));
        yearText.setWidth((int) (60 * displayScale));
        yearText.setPadding(unitPadding, unitPadding, unitPadding, unitPadding);
        yearText.setLayoutParams(params);

        monthButtonRow.addView(yearText);

        for (int i=0; i<12; i++) {
            final int month = i;
            // Third year: index i + 24.
            monthButtons[i+24] = new TextView(this);
            monthButtons[i+24].setText(monthNames[i]);
            monthButtons[i+24].setTextColor(ContextCompat.getColor(this, 2131099786));
            monthButtons[i+24].setWidth((int) (60 * displayScale));
            monthButtons[i+24].setPadding(unitPadding, unitPadding, unitPadding, unitPadding);
            monthButtons[i+24].setGravity(Gravity.CENTER_HORIZONTAL);
            monthButtons[i+24].setLayoutParams(params);
            monthButtons[i+24].setBackground(roundedRect);

            // set onClickListener to listen for button click
            monthButtons[i+24].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notesQuery.removeEventListener(notesListener);

                    viewedMonth.set(2025, month, 1);
                    invalidateOptionsMenu();

                    highlightMonth(false);
                    loadNotesForMonth();

                }
            });

            monthButtonRow.addView(monthButtons[i+24]);
        }

        yearText = new TextView(this);
        yearText.setText("2026");
        yearText.setGravity(Gravity.CENTER_HORIZONTAL);
        yearText.setTextColor(ContextCompat.getColor(this, 2131099786));
        yearText.setWidth((int) (60 * displayScale));
        yearText.setPadding(unitPadding, unitPadding, unitPadding, unitPadding);
        yearText.setLayoutParams(params);

        monthButtonRow.addView(yearText);

        for (int i=0; i<12; i++) {
            final int month = i;
            // Fourth year: index i + 36, the last of the 48 buttons.
            monthButtons[i+36] = new TextView(this);
            monthButtons[i+36].setText(monthNames[i]);
            monthButtons[i+36].setTextColor(ContextCompat.getColor(this, 2131099786));
            monthButtons[i+36].setWidth((int) (60 * displayScale));
            monthButtons[i+36].setPadding(unitPadding, unitPadding, unitPadding, unitPadding);
            monthButtons[i+36].setGravity(Gravity.CENTER_HORIZONTAL);
            monthButtons[i+36].setLayoutParams(params);
            monthButtons[i+36].setBackground(roundedRect);

            // set onClickListener to listen for button click
            monthButtons[i+36].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notesQuery.removeEventListener(notesListener);

                    viewedMonth.set(2026, month, 1);
                    invalidateOptionsMenu();

                    highlightMonth(false);
                    loadNotesForMonth();

                }
            });

            monthButtonRow.addView(monthButtons[i+36]);
        }

        highlightMonth(true);
    }
    /**
     * Each start rebuilds the strip and attaches a fresh month listener, which onStop detaches.
     */
    @Override
    public void onStart() {
        super.onStart();

        buildMonthButtons();
        loadNotesForMonth();

    }

    @Override
    public void onStop() {
        super.onStop();
        // The null checks cover a stop before any listener has been attached.
        if(notesQuery != null && notesListener != null) {
            notesQuery.removeEventListener(notesListener);
        }

    }

    /**
     * Draws the viewed month as six rows of seven columns from the 31 month slots, leaving out
     * weekdays hidden in visibleDays. Each day is tinted by whether the class meets, whether it is
     * a holiday and whether it has notes, and wired for the menu, editing, dragging out or
     * dropping in as its state allows. It runs on each month-listener update and after the shift
     * routines.
     */
    public void buildCalendar() {
        calendarGrid.removeAllViews();
        weekdayHeader.removeAllViews();

        // create date formatter for multiple uses
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        // Determine month to be displayed as title
        Date monthToBeDisplayed = new Date(viewedMonth.getTimeInMillis());
        monthTitleView.setText(simpleDateFormat.format(monthToBeDisplayed));

        // count the weekdays that are enabled
        int cols = 0;
        // cols must come out at least one, since it divides the available width below.
        for (int j=0; j<7; j++) {
            if (GlobalVar.sharedConfig.visibleDays[j]) {
                cols++;
            }
        }

        // is true if the current month is this month
        Calendar date = Calendar.getInstance();
        // Today's circle is drawn only when the viewed month is the current month of the current
        // year.
        int currentDay = date.get(Calendar.DATE);
        boolean isThisMonth;
        int currentYear = date.get(Calendar.YEAR);
        int viewYear = viewedMonth.get(Calendar.YEAR);
        if (currentYear == viewYear) {
            int currentMonth = date.get(Calendar.MONTH);
            int viewMonth = viewedMonth.get(Calendar.MONTH);
            if (currentMonth == viewMonth) {
                isThisMonth = true;
            } else {
                isThisMonth = false;
            }
        } else {
            isThisMonth = false;
        }

        // find first day of month
        Calendar monthStartDate = viewedMonth;
        // monthStartDate is the same object as viewedMonth, so this moves viewedMonth itself to
        // day 1.
        monthStartDate.add(Calendar.DATE, -monthStartDate.get(Calendar.DATE) + 1);

        // determine last day of month and relative position of first day in a week
        int lastDay = monthStartDate.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Weekday of day 1 with Sunday as 0; it is also the number of cells before day 1 in the
        // first row.
        int monthStartDay = monthStartDate.get(Calendar.DAY_OF_WEEK) - 1;

        // determine column width (and row height), based on display scale
        int colWidth = (screenWidth - (int) (40 * displayScale)) / cols;
        // Six rows share the height left after 200 dp, but never less than 100 dp each; the scroll
        // view takes any overflow.
        int rowHeight = (screenHeight - (int) (200 * displayScale)) / 6;
        int rowMin = (int) (100 * displayScale);
        if (rowHeight < rowMin) {
            rowHeight = rowMin;
        }

        //get abbreviated weekday name
        DateFormatSymbols dateFormatSymbols = new DateFormatSymbols();
        String[] abbWeekdayNames = dateFormatSymbols.getShortWeekdays();

        //build header row according to enabled weekdays
        LinearLayout headerRow = new LinearLayout(this);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setPadding(unitPadding*4, unitPadding, unitPadding*4, unitPadding);

        for (int i = 0; i < 7; i++) {
            if (GlobalVar.sharedConfig.visibleDays[i]) {
                TextView headerTextView = new TextView(this);
                headerTextView.setTextSize(14);
                headerTextView.setWidth(colWidth);
                headerTextView.setGravity(Gravity.CENTER);
                headerTextView.setText(abbWeekdayNames[i + 1].toUpperCase());
                headerTextView.setTextColor(ContextCompat.getColor(this, 2131099786));
                headerRow.addView(headerTextView);
            }
        }
        weekdayHeader.addView(headerRow);

        LinearLayout calendarContainer = new LinearLayout(this);
        calendarContainer.setOrientation(LinearLayout.VERTICAL);
        calendarContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ScheduleHelper scheduleHelper = new ScheduleHelper();

        // generate calendar grid: 6 rows of 7 days
        for (int i=0; i<6; i++) {
            // create absoluteDay Calendar for start of the week
            Calendar absoluteDay = Calendar.getInstance();
            absoluteDay.setTimeInMillis(monthStartDate.getTimeInMillis());
            absoluteDay.add(Calendar.DATE, i*7);
            // monthStart + 7 * i always lies in row i, so its week index applies to the whole row.
            int weekIndex = scheduleHelper.getWeekIndex(absoluteDay);

            LinearLayout calendarRow = new LinearLayout(this);
            calendarRow.setOrientation(LinearLayout.HORIZONTAL);

            // Only the first row is right-aligned, so a month starting mid-week fills the
            // right-hand columns of it.
            if (i == 0) {
                calendarRow.setGravity(Gravity.END);
            }

            for (int j=0; j<7; j++) {
                boolean isClass;

                // Class days follow the weekday column j and the row's week type.
                if(GlobalVar.sharedConfig.twoWeekSchedule) {
                    if (GlobalVar.weekTypes[weekIndex] == 1) {
                        isClass = globalVar.names.get(classIndex).meetsWeek2[j];
                    } else {
                        isClass = globalVar.names.get(classIndex).meetsWeek1[j];
                    }
                } else {
                    isClass = globalVar.names.get(classIndex).meetsWeek1[j];
                }

                if (GlobalVar.sharedConfig.visibleDays[j]) {
                    int number = i * 7 + j;

                    // Cells before day 1 and after the last day are left out entirely. For a
                    // 30-day month starting on Wednesday (3), numbers 3 to 32 are drawn, 3 being
                    // day 1.
                    if (number >= monthStartDay && number < lastDay + monthStartDay) {
                        // index of the day within the month
                        final int dayIndex = number - monthStartDay;

                        // determine relative date to the number of days and monthStart
                        Calendar relativeDay = Calendar.getInstance();
                        relativeDay.setTimeInMillis(monthStartDate.getTimeInMillis());
                        relativeDay.add(Calendar.DATE, dayIndex);
                        // dayInt indexes GlobalVar's holiday arrays and is handed to the menu and
                        // DataEntry; dayIndex indexes the month slots.
                        final int dayInt = scheduleHelper.getAbsoluteDay(relativeDay);

                        // layout for date in between
                        LinearLayout divider = new LinearLayout(this);
                        divider.setOrientation(LinearLayout.VERTICAL);
                        divider.setPadding(unitPadding, unitPadding, unitPadding, unitPadding);
                        divider.setClipToPadding(false);
                        divider.setLayoutParams(new LinearLayout.LayoutParams(colWidth,
                                rowHeight));

                        // linear layout for drop shadow
                        LinearLayout noteBlock = new LinearLayout(this);
                        noteBlock.setOrientation(LinearLayout.VERTICAL);
                        noteBlock.setClipToOutline(true);
                        noteBlock.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT));
                        // Drag start and drop both read this slot tag.
                        noteBlock.setTag(dayIndex);

                        noteBlock.setBackgroundResource(2131231036);
                        if (isClass) {
                            // highlight color for date block
                            noteBlock.getBackground().setColorFilter(ContextCompat.getColor(this, 2131099775), PorterDuff.Mode.MULTIPLY);

                            // in light mode, use elevation to create drop shadow
                            if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                                    == Configuration.UI_MODE_NIGHT_NO) {
                                noteBlock.setElevation(5);
                            }

                        } else {
                            noteBlock.getBackground().setColorFilter(ContextCompat.getColor(this, 2131099768), PorterDuff.Mode.MULTIPLY);

                        }

                        //linear layout containing date and menu button
                        LinearLayout numberRow = new LinearLayout(this);
                        numberRow.setOrientation(LinearLayout.HORIZONTAL);

                        final TextView numberCell = new TextView(this);
                        numberCell.setText(number + 1 - monthStartDay + "");
                        numberCell.setWidth((int) (30 * displayScale));
                        numberCell.setPadding(unitPadding, unitPadding, unitPadding, unitPadding);

                        if (isThisMonth && ((number + 1 - monthStartDay) == currentDay)) {
                            numberCell.setTextColor(Color.WHITE);

                            numberCell.setGravity(Gravity.CENTER);

                            // A tiny bitmap filled with one colour becomes the circular background
                            // behind today's number.
                            Bitmap output = Bitmap.createBitmap(2 * unitPadding, 2 * unitPadding, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(output);

                            int color = ContextCompat.getColor(this, 2131099673);
                            canvas.drawColor(color);
                            canvas.drawBitmap(output, 0.0F, 0.0F, null);
                            RoundedBitmapDrawable rb = RoundedBitmapDrawableFactory.create(getResources(), output);

                            rb.setCircular(true);
                            numberCell.setBackground(rb);
                        } else {
                            numberCell.setTextColor(ContextCompat.getColor(this, 2131099786));
                        }

                        // invisible cell to create space to align menuButton to the right
                        TextView blankCellDate = new TextView(this);
                        // Spacer that pushes the menu button to the right: the column width less
                        // 70 dp for the number and the button.
                        blankCellDate.setWidth(colWidth - (int) (70 * displayScale));

                        // add menu button
                        final ImageView menuButton = new ImageView(this);
                        menuButton.setImageResource(2131231025);
                        menuButton.setPadding(unitPadding, unitPadding, unitPadding, unitPadding);
                        menuButton.setBackgroundResource(selectableBackground.resourceId);
                        menuButton.setColorFilter(ContextCompat.getColor(this, 2131099673), PorterDuff.Mode.MULTIPLY);

                        menuButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showDayMenu(menuButton, dayInt, dayIndex);
                            }
                        });

                        // add date and menu button to linear layout
                        numberRow.addView(numberCell);
                        numberRow.addView(blankCellDate);
                        numberRow.addView(menuButton);
                        noteBlock.addView(numberRow);

                        // Holidays show only the holiday name: the menu is hidden and the block
                        // gets no listeners.
                        if(GlobalVar.isHoliday[dayInt]) {
                            //hide source menu button
                            menuButton.setVisibility(View.GONE);

                            //set holiday gray
                            noteBlock.getBackground().setColorFilter(Color.rgb (150,150,150), PorterDuff.Mode.MULTIPLY);

                            //set date to white
                            numberCell.setTextColor(Color.WHITE);

                            // add holiday text in (abbreviated)
                            TextView holidayText = new TextView(this);
                            holidayText.setText(GlobalVar.holidayNames[dayInt]);
                            holidayText.setTextSize(11);
                            holidayText.setWidth((int) (30 * displayScale));
                            holidayText.setPadding(unitPadding, unitPadding, unitPadding, unitPadding);
                            holidayText.setTextColor(Color.rgb(245, 245, 245));
                            holidayText.setHeight(rowHeight - 6 * unitPadding);

                            noteBlock.addView(holidayText);

                        } else {
                            Log.e("CP3", "number " + dayIndex);
                            boolean hasNote;
                            if (standardNotes[dayIndex].isEmpty() && lessonNotes[dayIndex].isEmpty() && homeworkNotes[dayIndex].isEmpty()) {
                                hasNote = false;
                            } else {
                                hasNote = true;
                            }

                            // if not a class and no note, hide menu button
                            if(!isClass && !hasNote) {
                                menuButton.setVisibility(View.GONE);

                            } else { // if class or has note add behaviour

                                // hide menu button if not subscribed
                                if (GlobalVar.count < 0 && !isSubscribed && !isFreeUser) {
                                    // When GlobalVar.count is negative and the user is neither
                                    // subscribed nor free, the menu is hidden, dragging stays off
                                    // and a tap opens the subscription prompt.
                                    menuButton.setVisibility(View.GONE);
                                }

                                String borderColor, displayText;

                                // A day with notes is tinted with the class colour and shows its
                                // notes. Only empty class days get a drop listener, so notes can
                                // be dropped only onto empty days.
                                if (hasNote) {
                                    borderColor = "#" + globalVar.names.get(classIndex).colorHex;
                                    noteBlock.getBackground().setColorFilter(Color.parseColor(borderColor), PorterDuff.Mode.MULTIPLY);
                                    menuButton.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

                                    numberCell.setTextColor(Color.WHITE);

                                    // create textview for notes
                                    final TextView notesText = new TextView(this);
                                    notesText.setTextSize(11);
                                    notesText.setWidth((int) (30 * displayScale));
                                    notesText.setPadding(unitPadding, unitPadding, unitPadding, unitPadding);
                                    notesText.setTextColor(Color.rgb(245, 245, 245));
                                    notesText.setHeight(rowHeight - 4 * unitPadding);

                                    notesText.setBackgroundResource(2131230851);
                                    notesText.getBackground().setColorFilter(Color.parseColor(borderColor), PorterDuff.Mode.MULTIPLY);

                                    // notes can be dragged to other days
                                    if (GlobalVar.count >= 0 || isSubscribed || isFreeUser) {
                                        noteBlock.setOnTouchListener(new DragStartListener());

                                    }

                                    notesText.setTag(dayInt);

                                    displayText = "";

                                    if (!standardNotes[dayIndex].isEmpty()) {
                                        displayText = standardNotes[dayIndex];
                                    }

                                    if (!lessonNotes[dayIndex].isEmpty()) {
                                        if (displayText.isEmpty()) {
                                            displayText = lessonNotes[dayIndex];
                                        } else {
                                            // Sections are joined by a blank line.
                                            displayText = displayText + "\n\n" + lessonNotes[dayIndex];
                                        }
                                    }

                                    if (!homeworkNotes[dayIndex].isEmpty()) {
                                        if (displayText.isEmpty()) {
                                            displayText = homeworkNotes[dayIndex];
                                        } else {
                                            displayText = displayText + "\n\n" + homeworkNotes[dayIndex];
                                        }

                                    }

                                    //convert "\n"
                                    displayText = displayText.replace("\n", "<br>");

                                    // Line breaks become <br> before HTML parsing, so stored
                                    // markup renders and the note's own line breaks survive.
                                    notesText.setText(Html.fromHtml(displayText));

                                    noteBlock.addView(notesText);

                                } else {

                                    noteBlock.setOnDragListener(new DayDropListener());

                                }

                                // A tap opens DataEntry for this absolute day and class.
                                noteBlock.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (GlobalVar.count < 0 && !isSubscribed && !isFreeUser) {
                                            showSubscriptionPrompt(getString(2131886083));
                                        } else {
                                            Intent editNotesIntent = new Intent(IndividualClassView.this, DataEntry.class);
                                            editNotesIntent.putExtra("scale", displayScale);
                                            editNotesIntent.putExtra("deviceType", deviceType);
                                            editNotesIntent.putExtra("loadDayInt", dayInt);
                                            editNotesIntent.putExtra("classInt", classIndex);
                                            IndividualClassView.this.startActivity(editNotesIntent);
                                        }
                                    }
                                });
                            }

                        }

                        divider.addView(noteBlock);

                        calendarRow.addView(divider);

                    }
                }
            }
            calendarContainer.addView(calendarRow);

        }

        calendarGrid.addView(calendarContainer);
    }

    /**
     * Dialog for a report over a chosen date range, starting from the class's semester. Confirming
     * requires start strictly before end, saves the section switches to prefs and the range to the
     * class in memory and in the database, then exports with the "all" period, whose file name
     * uses that range.
     */
    public void showReportDialog() {
        // Any PDF left at the path for the current semester range is deleted before the dialog
        // shows.
        File pdfFile = new File(getExternalFilesDir(null) + buildPdfPath("all"));

        // determine if file exists
        if (pdfFile.exists()) {
           pdfFile.delete();
        }

        AlertDialog.Builder reportBuilder =
                new AlertDialog.Builder(this);
        LinearLayout reportLayout = new LinearLayout(this);
        reportLayout.setOrientation(LinearLayout.VERTICAL);
        reportLayout.setPadding(unitPadding, unitPadding, unitPadding, unitPadding);

        //set up custom layout for creating report
        LinearLayout[] layouts = new LinearLayout[6];
        TextView[] textViews = new TextView[6];
        CheckBox[] checkBoxes = new CheckBox[6];

        // get labels for each note type
        for (int i=0; i<4; i++) {
            // Rows 0 to 2 are the three note sections and row 3 the page-break option.
            layouts[i] = new LinearLayout(this);
            layouts[i].setOrientation(LinearLayout.HORIZONTAL);

            layouts[i].setPadding(unitPadding, unitPadding, unitPadding, unitPadding);

            textViews[i] = new TextView(this);
            textViews[i].setTextColor(ContextCompat.getColor(this, 2131099787));
            textViews[i].setTextSize(17);


            checkBoxes[i] = new CheckBox(this);
            layouts[i].addView(checkBoxes[i]);
            layouts[i].addView(textViews[i]);


            reportLayout.addView(layouts[i]);
        }

        layouts[3].setPadding(unitPadding, unitPadding * 3, unitPadding, unitPadding);

        textViews[0].setText(GlobalVar.sharedConfig.standardTitle);
        textViews[1].setText(GlobalVar.sharedConfig.lessonNotesTitle);
        textViews[2].setText(GlobalVar.sharedConfig.homeworkTitle);

        textViews[3].setText(getString(2131886355));

        if (includeStandardNotes) {
            checkBoxes[0].setChecked(true);
        } else {
            checkBoxes[0].setChecked(false);
        }

        if (includeLessonNotes) {
            checkBoxes[1].setChecked(true);
        } else {
            checkBoxes[1].setChecked(false);
        }

        if (includeHomework) {
            checkBoxes[2].setChecked(true);
        } else {
            checkBoxes[2].setChecked(false);
        }

        if (breakPagePerDay) {
            checkBoxes[3].setChecked(true);
        } else {
            checkBoxes[3].setChecked(false);
        }

        DateFormat dateFormat = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());

        //Date chooser layout/dialog
        semesterStart = globalVar.names.get(classIndex).semesterStart;
        // These are working copies; the date rows edit them and the class itself changes only on
        // confirm.
        semesterEnd = globalVar.names.get(classIndex).semesterEnd;

        int leftRecWidth = (int) (140 * displayScale);

        LinearLayout dateLayout = new LinearLayout(this);
        dateLayout.setOrientation(LinearLayout.HORIZONTAL);

        dateLayout.setPadding(unitPadding * 2, unitPadding * 2, unitPadding, unitPadding);

        TextView dateStatement = new TextView(this);
        dateStatement.setText(getString(2131886474) + ":");
        dateStatement.setWidth(leftRecWidth);
        dateStatement.setPadding(unitPadding, unitPadding, unitPadding * 4, unitPadding);
        dateStatement.setTextSize(16);

        // text showing the start date
        startDateView = new TextView(this);
        startDateView.setText(getString(2131886402));
        startDateView.setPadding(unitPadding, unitPadding, unitPadding, unitPadding);
        startDateView.setTextColor(ContextCompat.getColor(this, 2131099673));
        startDateView.setTextSize(16);

        startDateView.setText(dateFormat.format(new Date(semesterStart)));
        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pendingDateField="startDate";
                dateChooserCalendar.setTimeInMillis(semesterStart);
                showDateChooser();
            }
        });

        dateLayout.addView(dateStatement);
        dateLayout.addView(startDateView);


        // buttons to select date
        LinearLayout dateLayout2 = new LinearLayout(this);
        dateLayout2.setOrientation(LinearLayout.HORIZONTAL);

        dateLayout2.setPadding(unitPadding * 2, unitPadding, unitPadding, unitPadding);

        TextView dateStatement2 = new TextView(this);
        dateStatement2.setText(getString(2131886191) + ":");
        dateStatement2.setWidth(leftRecWidth);
        dateStatement2.setPadding(unitPadding, unitPadding, unitPadding * 4, unitPadding);
        dateStatement2.setTextSize(16);

        // text showing the last day
        endDateView = new TextView(this);
        endDateView.setText(getString(2131886402));
        endDateView.setWidth(leftRecWidth);
        endDateView.setPadding(unitPadding, unitPadding, unitPadding, unitPadding);
        endDateView.setTextColor(ContextCompat.getColor(this, 2131099673));
        endDateView.setTextSize(16);

        endDateView.setText(dateFormat.format(new Date(semesterEnd)));
        endDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pendingDateField="endDate";
                dateChooserCalendar.setTimeInMillis(semesterEnd);
                showDateChooser();
            }
        });


        dateLayout2.addView(dateStatement2);
        dateLayout2.addView(endDateView);

        reportLayout.addView(dateLayout);
        reportLayout.addView(dateLayout2);

        reportBuilder.setTitle(getString(2131886411)).setView(reportLayout).setCancelable(false)
                .setPositiveButton(getString(2131886520), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //semester start and end dates must be valid
                        if (semesterStart < semesterEnd) {
                            // Equal or reversed dates show an error and change nothing, not even
                            // the switches.
                            if (checkBoxes[0].isChecked()) {
                                includeStandardNotes = true;
                            } else {
                                includeStandardNotes = false;
                            }

                            if (checkBoxes[1].isChecked()) {
                                includeLessonNotes = true;
                            } else {
                                includeLessonNotes = false;
                            }

                            if (checkBoxes[2].isChecked()) {
                                includeHomework = true;
                            } else {
                                includeHomework = false;
                            }

                            if (checkBoxes[3].isChecked()) {
                                breakPagePerDay = true;
                            } else {
                                breakPagePerDay = false;
                            }

                            prefsEditor.putBoolean("reportIncludeStandard", includeStandardNotes);
                            prefsEditor.putBoolean("reportIncludeLessonNotes", includeLessonNotes);
                            prefsEditor.putBoolean("reportIncludeHomework", includeHomework);

                            globalVar.names.get(classIndex).semesterStart = semesterStart;
                            globalVar.names.get(classIndex).semesterEnd = semesterEnd;

                            // Kept with the class, in seconds, where the calendar's class loader reads them.
                            DatabaseReference classRef = firebaseDatabase.getReference("users/" + firebaseAuth.getUid() + "/classInfo/" + globalVar.names.get(classIndex).dataKey);
                            // Stored in seconds, so 1,000,000 ms becomes 1000; integer division
                            // drops any leftover milliseconds.
                            classRef.child("semesterStart").setValue(semesterStart / 1000);
                            classRef.child("semesterEnd").setValue(semesterEnd / 1000);

                            prefsEditor.commit();

                            generatePdf("all");
                        } else {
                            //start day must be before end date
                            showMessageDialog(getString(2131886090), getString(2131886475));
                        }
                    }
                }).setNegativeButton(getString(2131886176), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                //do nothing
            }
        });

        AlertDialog reportAlertDialog = reportBuilder.create();
        reportAlertDialog.show();
    }

    /**
     * Opens a date picker on dateChooserCalendar's day. The picked day, at local midnight, goes
     * into semesterEnd and endDateView for "endDate", else into semesterStart and startDateView.
     */
    public void showDateChooser() {
        long seed = dateChooserCalendar.getTimeInMillis();
        // Adding the zone offset makes the UTC-based picker highlight the same calendar day as
        // local time; in UTC+2 that adds 7,200,000 ms.
        MaterialDatePicker<Long> picker = MaterialDatePicker.Builder.datePicker()
                .setSelection(seed + TimeZone.getDefault().getOffset(seed)).build();
        picker.show(getSupportFragmentManager(), "date");
        // The picker gives the day's midnight in UTC.
        picker.addOnPositiveButtonClickListener(selection -> {
            // Subtracting the offset turns the picker's UTC midnight into local midnight of the
            // same date: 00:00 UTC less 2 h is 00:00 in UTC+2.
            long picked = selection - TimeZone.getDefault().getOffset(selection);
            String text = new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(new Date(picked));
            if (pendingDateField.equals("endDate")) {
                semesterEnd = picked;
                endDateView.setText(text);
            } else {
                semesterStart = picked;
                startDateView.setText(text);
            }
        });
    }

    /**
     * Asks before opening a video through an ACTION_VIEW intent.
     */
    public void showVideoTutorial() {
        AlertDialog.Builder videoTutorialBuilder =
                new AlertDialog.Builder(this);
        videoTutorialBuilder.setTitle(getString(2131886507)).setMessage(getString(2131886178)).setCancelable(false)
                .setPositiveButton(getString(2131886541), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=bygdlnADyqo"));
                        startActivity(browserIntent);
                    }
                }).setNegativeButton(getString(2131886176), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                //Do nothing; just dismiss prompt
            }
        });
        AlertDialog videoTutorialAlertDialog = videoTutorialBuilder.create();
        videoTutorialAlertDialog.show();
    }

    /**
     * Same section and page-break choices as the report dialog, for "month", "nextweek" or
     * "1week". Any PDF already at that period's path is deleted first; confirming saves the three
     * section switches and exports.
     */
    public void showPdfOptionsDialog(final String timePeriod) {
        File pdfFile = new File(getExternalFilesDir(null) + buildPdfPath(timePeriod));
        // determine if file exists
        if (pdfFile.exists()) {
            pdfFile.delete();
        }

        AlertDialog.Builder reportBuilder =
                new AlertDialog.Builder(this);

        ScrollView reportLayoutScrollView = new ScrollView(this);

        LinearLayout reportLayout = new LinearLayout(this);
        reportLayout.setOrientation(LinearLayout.VERTICAL);
        reportLayout.setPadding(unitPadding, unitPadding, unitPadding, unitPadding);

        //set up custom layout for creating report
        LinearLayout[] layouts = new LinearLayout[6];
        TextView[] textViews = new TextView[6];
        CheckBox[] checkBoxes = new CheckBox[6];

        // get labels for each note type
        for (int i=0; i<4; i++) {
            layouts[i] = new LinearLayout(this);
            layouts[i].setOrientation(LinearLayout.HORIZONTAL);

            layouts[i].setPadding(unitPadding, unitPadding, unitPadding, unitPadding);

            textViews[i] = new TextView(this);
            textViews[i].setTextColor(ContextCompat.getColor(this, 2131099787));
            textViews[i].setTextSize(17);

            checkBoxes[i] = new CheckBox(this);
            layouts[i].addView(checkBoxes[i]);
            layouts[i].addView(textViews[i]);

            reportLayout.addView(layouts[i]);
        }

        layouts[3].setPadding(unitPadding, unitPadding * 3, unitPadding, unitPadding);

        textViews[0].setText(GlobalVar.sharedConfig.standardTitle);
        textViews[1].setText(GlobalVar.sharedConfig.lessonNotesTitle);
        textViews[2].setText(GlobalVar.sharedConfig.homeworkTitle);

        textViews[3].setText(getString(2131886355));

        if (includeStandardNotes) {
            checkBoxes[0].setChecked(true);
        } else {
            checkBoxes[0].setChecked(false);
        }

        if (includeLessonNotes) {
            checkBoxes[1].setChecked(true);
        } else {
            checkBoxes[1].setChecked(false);
        }

        if (includeHomework) {
            checkBoxes[2].setChecked(true);
        } else {
            checkBoxes[2].setChecked(false);
        }

        if (breakPagePerDay) {
            checkBoxes[3].setChecked(true);
        } else {
            checkBoxes[3].setChecked(false);
        }

        reportLayoutScrollView.addView(reportLayout);

        reportBuilder.setTitle(getString(2131886363));
        reportBuilder.setView(reportLayoutScrollView);

        reportBuilder.setPositiveButton(getString(2131886520), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (checkBoxes[0].isChecked()) {
                    includeStandardNotes = true;
                } else {
                    includeStandardNotes = false;
                }

                if (checkBoxes[1].isChecked()) {
                    includeLessonNotes = true;
                } else {
                    includeLessonNotes = false;
                }

                if (checkBoxes[2].isChecked()) {
                    includeHomework = true;
                } else {
                    includeHomework = false;
                }

                if (checkBoxes[3].isChecked()) {
                    breakPagePerDay = true;
                } else {
                    breakPagePerDay = false;
                }

                prefsEditor.putBoolean("reportIncludeStandard", includeStandardNotes);
                prefsEditor.putBoolean("reportIncludeLessonNotes", includeLessonNotes);
                prefsEditor.putBoolean("reportIncludeHomework", includeHomework);
                prefsEditor.commit();

                generatePdf(timePeriod);
            }
        });

        reportBuilder.setNegativeButton(getString(2131886113), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                //do nothing
            }
        });

        reportBuilder.show();
    }

    /**
     * Lists only visible classes, each item's id being its index in globalVar.names, so the chosen
     * id serves directly as classIndex. Switching detaches the month listener and reloads the same
     * month for the new class.
     */
    public void selectClassPopup(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        // list visible classes
        for (int i=0; i<globalVar.names.size(); i++) {
            if (globalVar.names.get(i).visible) {
                popup.getMenu().add(0, i, 0, globalVar.names.get(i).className);
            }
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                classIndex = item.getItemId();
                classNameView.setText(globalVar.names.get(classIndex).className);
                notesQuery.removeEventListener(notesListener);
                loadNotesForMonth();
                return true;
            }
        });

        popup.show();
    }

    /**
     * Offers the subscription screen, passing the scale, font size and device type it is given.
     */
    public void showSubscriptionPrompt (final String msg) {
        AlertDialog.Builder subscribeBuilder = new AlertDialog.Builder(this);
        subscribeBuilder.setTitle(getString(2131886090)).setMessage(msg).setCancelable(true)
                .setPositiveButton(getString(2131886484), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent subscriptionIntent = new Intent(IndividualClassView.this, SettingsSubscription.class);
                        subscriptionIntent.putExtra("scale", displayScale);
                        subscriptionIntent.putExtra("fontSize", fontSize);
                        subscriptionIntent.putExtra("deviceType",deviceType);
                        startActivity(subscriptionIntent);
                    }
                }).setNegativeButton(getString(2131886176), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                //Just dismiss prompt
            }
        });
        AlertDialog subscribeAlertDialog = subscribeBuilder.create();
        subscribeAlertDialog.show();
    }

    /**
     * Exports the report for timePeriod. The off-screen WebView gets a fixed 1000 × 1400 px layout
     * since it is never attached to a window. All notes are loaded, the HTML is built and loaded,
     * and when the page finishes PdfExporter writes it to pdfPath under the app's external files
     * directory; on success the file is opened with a view intent.
     */
    public void generatePdf(String timePeriod) {
        // Built once so the export and the opening of the file use the same name.
        final String pdfPath = buildPdfPath(timePeriod);

        WebView webview = new WebView(this);
        webview.setPadding(2*unitPadding, 2*unitPadding, 2*unitPadding, 2*unitPadding);
        webview.layout(0, 0, 1000, 1400);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);

        // The HTML is built only inside loadDayNotes's callback, after the day arrays are filled,
        // since buildReportHtml reads them.
        loadDayNotes(() -> webview.loadDataWithBaseURL(null, buildReportHtml(timePeriod), "text/HTML", "UTF-8", null));

        // The database callback arrives later on the main thread, so this client is in place
        // before the page loads.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                PdfExporter.createPdf(IndividualClassView.this,
                        webview,
                        getExternalFilesDir(null),
                        pdfPath,
                        false,
                        new PdfExporter.PdfCallback() {
                            @Override
                            public void onSuccess(String filePath) {

                                File pdfDocument = new File(getExternalFilesDir(null) + pdfPath);

                                // The authority is the package name plus ".provider", which must
                                // match the FileProvider declared for the app.
                                Uri uri = FileProvider.getUriForFile(IndividualClassView.this, getApplicationContext().getPackageName() + ".provider", pdfDocument);

                                checkDocsAppInstalled();
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(uri, "application/pdf");
                                // When that package is installed the viewer is pinned to it;
                                // otherwise the system picks a PDF viewer.
                                if (docsAppInstalled) {
                                    intent.setPackage("com.google.android.apps.docs");
                                }

                                // The read grant lets the chosen viewer open the content URI.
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

}
