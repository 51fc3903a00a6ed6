/*
 * Checks the holidays settings screen, which lists named days from users/localUser/holidays as
 * cards and adds, replaces and deletes them. Days are stored under numbered keys with the name as
 * value. setUp seeds four such days both in the store and in GlobalVar.labels. Tests add dates
 * through the add button's dialogs and a date picker driven by TestState.pickDates, then check the
 * stored map and the card texts. Keys count from JAN_1_2025 as 1462, so JAN_1_2025 + n days is key
 * 1462 + n. Default locale and zone are restored after each test because two tests change them.
 */
package com.apps.ips.classplanner3;

import static com.apps.ips.classplanner3.TestState.find;
import static com.apps.ips.classplanner3.TestState.pickDates;
import static com.apps.ips.classplanner3.TestState.put;
import static com.apps.ips.classplanner3.TestState.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import app.schedule.LabelCount;

@RunWith(RobolectricTestRunner.class)
public class SettingsHolidaysTest {
    private static final String HOLIDAYS = "users/localUser/holidays";
    /**
     * One day in milliseconds; JAN_1_2025 + n * DAY_MS is the picker value for key 1462 + n, e.g.
     * n = 4 gives 5 Jan 2025 at key 1466.
     */
    private static final long DAY_MS = 86400000L;
    // UTC midnight of 1 Jan 2025 (day 1462), as the Material picker returns dates.
    private static final long JAN_1_2025 = 1735689600000L;

    /**
     * Captured when the test instance is built, before a test changes them, so tearDown can put
     * them back.
     */
    private final Locale locale = Locale.getDefault();
    private final TimeZone zone = TimeZone.getDefault();
    private SettingsHolidays activity;

    @Before
    public void setUp() {
        TestState.reset();
        FirebaseAuth.getInstance().signInAnonymously();
        // Holidays as the app stores them, and GlobalVar.labels as ClassCalendar's loader fills it.
        holiday(1159, "Teacher day");
        holiday(1792, "Thanksgiving");
        holiday(1793, "Thanksgiving");
        holiday(1820, "Christmas*! family");
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        TimeZone.setDefault(zone);
    }

    /**
     * Writes both places the screen reads from, so the store and GlobalVar.labels agree.
     */
    private static void holiday(int day, String name) {
        put(HOLIDAYS + "/" + day, name);
        GlobalVar.labels.add(new LabelCount(name, day));
    }

    private void start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsHolidays.class);
        intent.putExtra("scale", 2f);
        intent.putExtra("deviceType", "phone");
        activity = Robolectric.buildActivity(SettingsHolidays.class, intent).setup().get();
        // Lets the pending store reads finish so holidayList is filled before a test inspects it.
        AppStart.idle();
    }

    @Test
    public void listGroupsConsecutiveDaysOfOneNameIntoOneCard() {
        start();
        // Two cards and the bottom padding; days before 2025 are not listed.
        assertEquals(3, activity.holidayList.getChildCount());
        // Days 1792 and 1793 share a name and are adjacent, so they make one card showing a date
        // range; cards are ordered by date, as datesAddedOverHolidaysReplaceThem also shows.
        assertEquals("27 Nov 2025 - 28 Nov 2025|Thanksgiving", card(0));
        assertEquals("25 Dec 2025|Christmas, family", card(1));
    }

    @Test
    public void singleDateIsAddedOnlyWithAName() throws Exception {
        start();
        // The first tap opens the add menu and shows its single-date label; the second tap opens
        // the single-date dialog.
        activity.addFab.performClick();
        assertEquals(activity.getString(R.string.addsingle), activity.addLabel.getText().toString());
        activity.addFab.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        activity.singleLabel.performClick();
        AppStart.idle();
        // Picks key 1462 + 4 = 1466, shown as 5 Jan 2025.
        pickDates(activity, JAN_1_2025 + 4 * DAY_MS);
        assertEquals("5 Jan 2025", activity.singleLabel.getText().toString());
        // Confirming with an empty name stores nothing at 1466.
        done(dialog);
        assertNull(read(HOLIDAYS + "/1466"));

        addSingleDate(JAN_1_2025 + 4 * DAY_MS, "Snow day");

        assertEquals("Snow day", read(HOLIDAYS + "/1466"));
        assertEquals("5 Jan 2025|Snow day", card(0));
    }

    @Test
    public void pickedDateKeepsItsDayAcrossADaylightSavingChange() throws Exception {
        // Sydney is on summer time on 4 March 2024 and on standard time on 1 July 2025.
        TimeZone.setDefault(TimeZone.getTimeZone("Australia/Sydney"));
        start();
        // 181 days after JAN_1_2025 is 1 Jul 2025, key 1643; the stored key must match the picked
        // UTC date even with the Sydney zone as default.
        addSingleDate(JAN_1_2025 + 181 * DAY_MS, "Winter fair");

        assertEquals("Winter fair", read(HOLIDAYS + "/1643"));
        assertEquals("1 Jul 2025|Winter fair", card(0));
    }

    @Test
    public void dateRangeIsAddedDayByDayAsOneCard() throws Exception {
        start();
        activity.addFab.performClick();
        // After one tap the add menu is open with the range label shown; addRange starts from that
        // open menu.
        assertEquals(activity.getString(R.string.addmultiplecaps), activity.rangeFabLabel.getText().toString());
        // 29 Dec 2025 (day 1824) to 2 Jan 2026 (day 1828).
        addRange(JAN_1_2025 + 362 * DAY_MS, JAN_1_2025 + 366 * DAY_MS, "Winter break");

        // Each day of the range is stored as its own key.
        Map<?, ?> stored = (Map<?, ?>) read(HOLIDAYS);
        for (int day = 1824; day <= 1828; day++)
            assertEquals("Winter break", stored.get(String.valueOf(day)));
        // The four seeded days plus the five days 1824 to 1828.
        assertEquals(4 + 5, stored.size());
        // Card 2 because the Thanksgiving and Christmas cards come earlier by date.
        assertEquals("29 Dec 2025 - 2 Jan 2026|Winter break", card(2));
    }

    @Test
    public void datesAddedOverHolidaysReplaceThem() throws Exception {
        start();
        // 358 days after JAN_1_2025 is 1820, the seeded Christmas day, so the new name replaces
        // it.
        addSingleDate(JAN_1_2025 + 358 * DAY_MS, "Party");
        // 26 to 28 Nov 2025, over both Thanksgiving days.
        activity.addFab.performClick();
        // Keys 1791 to 1793 cover both Thanksgiving days, which take the new name; the list keeps
        // two cards plus the padding, three children.
        addRange(JAN_1_2025 + 329 * DAY_MS, JAN_1_2025 + 331 * DAY_MS, "Break");

        assertEquals("Party", read(HOLIDAYS + "/1820"));
        assertEquals(3, activity.holidayList.getChildCount());
        assertEquals("26 Nov 2025 - 28 Nov 2025|Break", card(0));
        assertEquals("25 Dec 2025|Party", card(1));
    }

    @Test
    public void deletingACardRemovesEveryDayOfIt() {
        start();
        // Child 1 of a card opens its popup menu; item 0 deletes every day the card spans, here
        // both 1792 and 1793.
        ViewGroup firstCard = (ViewGroup) activity.holidayList.getChildAt(0);
        firstCard.getChildAt(1).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        AppStart.idle();

        Map<?, ?> stored = (Map<?, ?>) read(HOLIDAYS);
        assertFalse(stored.containsKey("1792"));
        assertFalse(stored.containsKey("1793"));
        // Only 1159 and 1820 remain; the list holds one card and the bottom padding.
        assertEquals(2, stored.size());
        assertEquals(2, activity.holidayList.getChildCount());
        assertEquals("25 Dec 2025|Christmas, family", card(0));
    }

    @Test
    public void defaultHolidaysFillOnlyFreeDates() {
        start();
        // The add-defaults item is visible with the default locale, in contrast to the French test
        // below.
        assertTrue(activity.toolbar.getMenu().findItem(R.id.addholidays).isVisible());
        activity.toolbar.getMenu().performIdentifierAction(R.id.addholidays, 0);
        AppStart.idle();

        Map<?, ?> stored = (Map<?, ?>) read(HOLIDAYS);
        // Eight default days were added; 1820 keeps its own name because defaults only fill days
        // with no holiday, and 1481 (20 Jan 2025) becomes the first card.
        assertEquals(4 + 8, stored.size());
        assertEquals("Martin Luther King Jr. Day", stored.get("1481"));
        assertEquals("Christmas*! family", stored.get("1820"));
        assertEquals("20 Jan 2025|Martin Luther King Jr. Day", card(0));
    }

    @Test
    public void defaultHolidaysAreNotOfferedOutsideEnglish() {
        Locale.setDefault(Locale.FRANCE);
        start();
        // With Locale.FRANCE the add-defaults item is hidden.
        assertFalse(activity.toolbar.getMenu().findItem(R.id.addholidays).isVisible());
    }

    /** Adds the picked date under the given name through the add button's single-date dialog. */
    private void addSingleDate(long date, String text) throws Exception {
        // Two taps: the first opens the add menu, the second the single-date dialog, which is
        // fetched before the picker opens over it.
        activity.addFab.performClick();
        activity.addFab.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        activity.singleLabel.performClick();
        AppStart.idle();
        pickDates(activity, date);
        name(dialog, text);
        done(dialog);
    }

    /** Adds the picked range under the given name through the open add menu's range dialog. */
    private void addRange(long from, long to, String text) throws Exception {
        // Expects the add menu already open; both callers open it with one addFab tap first.
        activity.rangeRow.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        activity.rangeLabel.performClick();
        AppStart.idle();
        pickDates(activity, from, to);
        name(dialog, text);
        done(dialog);
    }

    private static void name(AlertDialog dialog, String text) {
        // The name field is found by its type within the dialog's view tree.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
    }

    private static void done(AlertDialog dialog) {
        // Idling after confirming lets the store write and the list rebuild finish before the
        // caller reads them.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
    }

    /** "date|name" of the card at index. */
    private String card(int index) {
        // A card's child 0 is a layout whose first two TextViews hold the date and the name.
        ViewGroup texts = (ViewGroup) ((ViewGroup) activity.holidayList.getChildAt(index)).getChildAt(0);
        return ((TextView) texts.getChildAt(0)).getText() + "|" + ((TextView) texts.getChildAt(1)).getText();
    }
}
