/*
 * Drives the subscription screen under Robolectric, with Purchases.setEntitlementActiveForTest
 * deciding whether the Premium entitlement reads as active. Each test starts from
 * TestState.reset(), so the database is empty, nobody is signed in and GlobalVar.isEnabled() is
 * false. The first test checks the unpaid screen, then a restore once Premium is on. The second
 * follows a free user from the calendar's two-class limit through a purchase and back to the
 * calendar. The third checks where the manage button sends the user. Screens are built from the
 * intents the app starts, because Robolectric only records started activities.
 */
package com.apps.ips.classplanner3;

import static com.apps.ips.classplanner3.TestState.USER;
import static com.apps.ips.classplanner3.TestState.dialog;
import static com.apps.ips.classplanner3.TestState.findText;
import static com.apps.ips.classplanner3.TestState.message;
import static com.apps.ips.classplanner3.TestState.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.revenuecat.purchases.Purchases;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class SettingsSubscriptionTest {

    @Before
    public void setUp() {
        // Clears static state left by earlier tests in the same JVM; without it a premium flag or
        // a stored class from another test would change what these screens show.
        TestState.reset();
    }

    /** The extras ClassCalendar's subscribe dialog gives. */
    private static SettingsSubscription start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsSubscription.class);
        intent.putExtra("scale", 2f);
        intent.putExtra("fontSize", 15);
        intent.putExtra("deviceType", "phone");
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out and clickable before the test touches them.
        return Robolectric.buildActivity(SettingsSubscription.class, intent).setup().get();
    }

    @Test
    public void billingStandInIsUnpaidUntilATestSetsPremiumThenRestoreEnables() {
        SettingsSubscription activity = start();
        // The store answers with an error: no prices, no crash, the plans stay offered.
        assertEquals("", activity.monthlyPrice.getText().toString());
        assertEquals(View.VISIBLE, activity.monthlyCard.getVisibility());
        assertEquals(View.INVISIBLE, activity.premiumLabel.getVisibility());

        // Tapping either plan while the entitlement is inactive must not unlock anything or hide
        // the plans.
        activity.monthlyCard.performClick();
        activity.annualCard.performClick();
        assertFalse(GlobalVar.isEnabled());
        assertEquals(View.VISIBLE, activity.annualCard.getVisibility());

        // Restore with nothing active reports no_subscription in a dialog and leaves the app
        // locked.
        activity.restoreButton.performClick();
        assertEquals(activity.getString(R.string.no_subscription), message(dialog()));
        assertFalse(GlobalVar.isEnabled());

        // From here on the Premium entitlement reads as active, so the same restore tap now
        // succeeds.
        Purchases.setEntitlementActiveForTest("Premium", true);
        activity.restoreButton.performClick();
        assertEquals(activity.getString(R.string.sub_restored), message(dialog()));
        assertTrue(GlobalVar.isEnabled());
        // Once paid, the premium label shows and the plan cards are removed from the layout
        // (GONE), not just hidden.
        assertEquals(View.VISIBLE, activity.premiumLabel.getVisibility());
        assertEquals(View.GONE, activity.monthlyCard.getVisibility());
    }

    @Test
    public void purchaseFromTheCalendarsSubscribeDialogUnlocksMoreClassesAndRemovesTheWatermark() throws Exception {
        // Two classes are seeded, the number at which the free version refuses another one.
        put(USER + "classInfo/c1/className", "Math");
        put(USER + "classInfo/c1/creationTime", 1);
        put(USER + "classInfo/c2/className", "Art");
        put(USER + "classInfo/c2/creationTime", 2);
        ActivityController<?> controller = AppStart.startSignedIn();
        ClassCalendar calendar = (ClassCalendar) controller.get();
        String freeLabel = calendar.getString(R.string.cal_label_free_version);
        // While unpaid, the calendar's PDF HTML carries the free-version label; the same check is
        // reversed after the purchase.
        assertTrue(calendar.buildPdfHtml().contains(freeLabel));

        // A free user with two classes is sent to the subscription screen.
        shadowOf(calendar).clearNextStartedActivities();
        // Started activities were cleared just above, so the intent read after the dialog is the
        // one this tap led to, not one left from starting the calendar.
        tapAddClass(calendar);
        assertEquals(calendar.getString(R.string.add_msg_error_only_2_classes_free), message(dialog()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs queued main-looper work so the activity start requested by the button is recorded.
        AppStart.idle();
        Intent subscribe = shadowOf(calendar).getNextStartedActivity();
        assertEquals(SettingsSubscription.class.getName(), subscribe.getComponent().getClassName());
        // Robolectric only records the started intent, so the screen is built from it by hand and
        // gets the extras the calendar really passed.
        SettingsSubscription screen = Robolectric.buildActivity(SettingsSubscription.class, subscribe).setup().get();

        // Premium is active before the plan tap, so tapping the annual card completes the purchase
        // and unlocks the app.
        Purchases.setEntitlementActiveForTest("Premium", true);
        screen.annualCard.performClick();
        assertTrue(GlobalVar.isEnabled());
        assertEquals(View.VISIBLE, screen.premiumLabel.getVisibility());
        assertEquals(View.GONE, screen.annualCard.getVisibility());

        // Cycles the calendar through pause, stop, restart, start and resume, as when the user
        // comes back from the subscription screen, so it shows the state after the purchase.
        controller.pause().stop().restart().start().resume();
        AppStart.idle();
        assertFalse(calendar.buildPdfHtml().contains(freeLabel));
        tapAddClass(calendar);
        // With the limit lifted, the add-class tap opens the dialog titled cal_label_add_class
        // instead of the two-class message.
        assertEquals(calendar.getString(R.string.cal_label_add_class),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void manageOpensThisAppsPlaySubscriptions() {
        SettingsSubscription activity = start();
        // findText compares the exact text, so the label is looked up in upper case.
        findText(activity.getWindow().getDecorView(), activity.getString(R.string.manage_subscription).toUpperCase()).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The Play subscriptions page is opened through an ACTION_VIEW intent whose package
        // parameter is this app's package name.
        assertEquals("https://play.google.com/store/account/subscriptions?package=" + activity.getPackageName(),
                started.getData().toString());
    }

    /**
     * Taps the floating add button, then calls the popup's item listener directly with the first
     * item, the entry these tests use to add a class.
     */
    private static void tapAddClass(ClassCalendar calendar) {
        calendar.addClassFab.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
    }
}
