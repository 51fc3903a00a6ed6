/*
 * Checks the Google Classroom settings screen under Robolectric against a local ClassroomServer
 * that setUp seeds with one active course, so the course check after an account choice has a
 * course to find. Each test opens the screen with the extras SettingsMain gives and taps the
 * account row to start the chooser. It then returns a result carrying ACCOUNT, which the screen
 * saves in the UserDB preferences that later screens read. The server is started fresh for each
 * test and stopped in tearDown.
 */
package com.apps.ips.classplanner3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import classroomserver.ClassroomServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsGoogleClassroomTest {
    private static final String ACCOUNT = "teacher@example.com";
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        // The course check's background work runs at once on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The same UserDB preferences the screen writes, so tests can read and clear the saved
        // account directly.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("UserDB", Context.MODE_PRIVATE);
        // Started for every test so the course check after a choice reaches a server holding the
        // course added below; the root URL it returns is not needed here.
        ClassroomServer.start();
        ClassroomServer.addCourse("Science 7", "ACTIVE");
    }

    @After
    public void tearDown() {
        ClassroomServer.stop();
    }

    /** Opened as SettingsMain opens it. */
    private static SettingsGoogleClassroom start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsGoogleClassroom.class);
        intent.putExtra("scale", 2f);
        intent.putExtra("deviceType", "phone");
        return Robolectric.buildActivity(SettingsGoogleClassroom.class, intent).setup().get();
    }

    /**
     * The account row is the text's parent view, so taps and long presses go to the parent, not to
     * accountText.
     */
    private static View accountRow(SettingsGoogleClassroom screen) {
        return (View) screen.accountText.getParent();
    }

    /** Taps the account row and picks ACCOUNT in the account chooser it opens. */
    private static void chooseAccount(SettingsGoogleClassroom screen) {
        accountRow(screen).performClick();
        // The chooser must be started for a result with request code 1000; the consent request in
        // courseCheckErrorsAreShown uses 1001 instead.
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(GoogleAccountCredential.ACTION_CHOOSE_ACCOUNT, chooser.intent.getAction());
        assertEquals(1000, chooser.requestCode);
        // RESULT_OK with KEY_ACCOUNT_NAME is how the chooser reports a pick; idling afterwards
        // lets the course check and its progress dialog finish before the caller asserts.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        AppStart.idle();
    }

    @Test
    public void chosenAccountIsSavedShownAndForgotten() {
        // Created before the choice, so it holds no account of its own and must fall back to the
        // saved preference when tapped.
        SettingsGoogleClassroom openedBefore = start();
        SettingsGoogleClassroom screen = start();
        chooseAccount(screen);

        assertEquals(ACCOUNT, prefs.getString("classRoomAccountName", null));
        // The label shows the name with one leading space.
        assertEquals(" " + ACCOUNT, screen.accountText.getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());   // the course check finished
        assertNull(ShadowToast.getLatestToast());                 // without an error

        // A screen opened before the choice takes the saved account instead of opening the chooser.
        accountRow(openedBefore).performClick();
        // The first tap starts no chooser; the second then reports the account as logged in.
        assertNull(shadowOf(openedBefore).getNextStartedActivityForResult());
        accountRow(openedBefore).performClick();
        assertEquals(screen.getString(R.string.google_classroom_logged_in), ShadowToast.getTextOfLatestToast());

        // Opened again, the screen shows it; a long press forgets it, and a tap opens the chooser again.
        SettingsGoogleClassroom again = start();
        assertEquals(" " + ACCOUNT, again.accountText.getText().toString());
        // A long press removes classRoomAccountName and puts the forget-account text in the label;
        // chooseAccount then checks that a tap starts the chooser with code 1000 again.
        accountRow(again).performLongClick();
        assertNull(prefs.getString("classRoomAccountName", null));
        assertEquals(again.getString(R.string.google_coursework_forget_account), again.accountText.getText().toString());
        chooseAccount(again);
    }

    @Test
    public void courseCheckErrorsAreShown() throws Exception {
        ClassroomServer.setAccessGranted(false);                  // the account has not granted the scopes
        SettingsGoogleClassroom screen = start();
        chooseAccount(screen);
        // With access denied, the course check asks for consent by starting ACTION_GRANT_ACCESS
        // with request code 1001.
        ShadowActivity.IntentForResult consent = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(GoogleAccountCredential.ACTION_GRANT_ACCESS, consent.intent.getAction());
        assertEquals(1001, consent.requestCode);

        // Starting and then stopping a server gives a root URL with nothing listening; the system
        // property points the client there.
        String rootUrl = ClassroomServer.start();                 // the server is not reachable
        ClassroomServer.stop();
        System.setProperty(ClassroomServer.ROOT_URL_PROPERTY, rootUrl);
        // The saved account is cleared so the new screen's tap opens the chooser rather than
        // reusing it.
        prefs.edit().remove("classRoomAccountName").commit();
        screen = start();
        chooseAccount(screen);
        // A failed request ends in an error toast with the failure message and a dismissed
        // progress dialog.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("The following error occurred"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
