/*
 * Checks the PDF header settings screen: the header text and logo it stores, and how both reach
 * the HTML that ClassCalendar builds for PDFs. Photos are made during the test, written to the
 * cache directory and served at PICKED through the shadow content resolver. They are then chosen
 * by returning PICKED as the result of the picker the screen starts from the logo row's popup.
 * NATIVE graphics mode does actual image encoding and decoding, so saved logo sizes and pixels can
 * be checked.
 */
package com.apps.ips.classplanner3;

import static com.apps.ips.classplanner3.TestState.find;
import static com.apps.ips.classplanner3.TestState.findText;
import static com.apps.ips.classplanner3.TestState.settingsMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.material.textfield.TextInputEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import app.schedule.ScheduleSettings;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsPDFHeaderTest {
    // What the photo picker hands back: a content Uri without a file path.
    private static final Uri PICKED = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/1000");

    @Before
    public void setUp() {
        TestState.reset();
    }

    /** The intent the settings menu's row gives. */
    private static Intent fromSettingsMenu() {
        GlobalVar.sharedConfig = new ScheduleSettings("Google");
        SettingsMain menu = settingsMain();
        findText(menu.getWindow().getDecorView(), menu.getString(R.string.pdfHeader)).performClick();
        return shadowOf(menu).getNextStartedActivity();
    }

    /** An 800x600 JPEG photo, tagged with the given EXIF orientation, offered at PICKED. */
    private static void offerPhoto(int orientation) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File photo = new File(app.getCacheDir(), "photo.jpg");
        // A solid blue 800x600 image saved as JPEG at quality 90; the EXIF orientation tag is then
        // written into that file, so the screen has to read it to turn the picture.
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
        exif.saveAttributes();
        offer(photo);
    }

    /** Offers the file's bytes at PICKED. */
    private static void offer(File photo) {
        // Every open of PICKED gets a new stream on the file, so the screen can read it more than
        // once.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(PICKED, () -> {
            try {
                return new FileInputStream(photo);
            } catch (FileNotFoundException e) {
                // Wrapped because the supplier cannot throw a checked exception.
                throw new RuntimeException(e);
            }
        });
    }

    /** Taps the logo row's ⋮ icon and the popup item with the given title. */
    private static void logoMenu(SettingsPDFHeader activity, int title) {
        // The ⋮ icon is child 1 of the row that holds the logo title.
        View logoTitle = findText(activity.getWindow().getDecorView(), activity.getString(R.string.logo));
        ((ViewGroup) logoTitle.getParent()).getChildAt(1).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Items are matched by title text, and every matching item is clicked.
        for (int i = 0; i < popup.getMenu().size(); i++)
            if (popup.getMenu().getItem(i).getTitle().toString().equals(activity.getString(title)))
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
    }

    /** Picks PICKED with the photo picker the screen launches. */
    private static void pickLogo(SettingsPDFHeader activity) {
        logoMenu(activity, R.string.loadPhoto);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        // The picker result carries PICKED as its data; idling lets the logo load and be saved.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(PICKED));
        AppStart.idle();
    }

    @Test
    public void headerTextAndPickedLogoAreWhatThePdfHeaderShows() throws Exception {
        offerPhoto(ExifInterface.ORIENTATION_NORMAL);
        SettingsPDFHeader activity = Robolectric.buildActivity(SettingsPDFHeader.class, fromSettingsMenu()).setup().get();

        activity.headerView.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextInputEditText input = find(dialog.getWindow().getDecorView(), TextInputEditText.class);
        // A comma and a line break, which the stored text holds as "*!" and "#!", as asserted
        // below.
        input.setText("Room 5, Main St\nMr. Lee");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        pickLogo(activity);
        assertTrue(((BitmapDrawable) activity.logoView.getDrawable()).getBitmap() != null);
        // Back stores the header text; the PDF HTML is then built from a signed-in ClassCalendar.
        activity.onBackPressed();

        assertEquals("Room 5*! Main St#!Mr. Lee",
                activity.getSharedPreferences("UserDB", Context.MODE_PRIVATE).getString("pdfHeaderText", null));
        String html = ((ClassCalendar) AppStart.startSignedIn().get()).buildPdfHtml();
        // The stored form is turned back: the comma returns and the line break becomes <BR>.
        assertTrue(html, html.contains("<TD><I><FONT SIZE=1>Room 5, Main St<BR>Mr. Lee<BR>"));
        // The logo is embedded as a base64 PNG data URI.
        assertTrue(html.contains("<img src=\"data:image/png;base64,"));
    }

    @Test
    public void amazonLogoIsTurnedPerItsExifAndCanBeRemoved() throws Exception {
        offerPhoto(ExifInterface.ORIENTATION_ROTATE_90);
        // The "market" extra replaces the store name the menu row gave.
        SettingsPDFHeader activity = Robolectric.buildActivity(SettingsPDFHeader.class,
                fromSettingsMenu().putExtra("market", "Amazon")).setup().get();
        pickLogo(activity);

        // The logo is saved as Logo.png in the app's external files directory.
        File logo = new File(activity.getExternalFilesDir(null), "Logo.png");
        Bitmap saved = BitmapFactory.decodeFile(logo.getPath());
        // 800x600 is sampled to 400x300, scaled to 666x500 and turned upright.
        assertEquals(500, saved.getWidth());
        assertEquals(666, saved.getHeight());

        // Deleting the logo removes the file and leaves the view's drawable with a null bitmap.
        logoMenu(activity, R.string.deleteLogo);
        assertFalse(logo.exists());
        assertNull(((BitmapDrawable) activity.logoView.getDrawable()).getBitmap());
    }

    @Test
    public void transparentLogoStaysTransparent() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "logo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A new ARGB_8888 bitmap is all transparent pixels, and PNG keeps that alpha.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        offer(photo);
        SettingsPDFHeader activity = Robolectric.buildActivity(SettingsPDFHeader.class, fromSettingsMenu()).setup().get();
        pickLogo(activity);

        Bitmap saved = BitmapFactory.decodeFile(new File(activity.getExternalFilesDir(null), "Logo.png").getPath());
        // The saved logo's corner pixel must still be transparent rather than filled with a
        // background colour.
        assertEquals(Color.TRANSPARENT, saved.getPixel(0, 0));
    }
}
