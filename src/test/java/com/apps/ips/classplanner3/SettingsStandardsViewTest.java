/*
 * Checks the standards editor, which shows one standard from users/localUser/standards/standardN:
 * its sTitle, its categoryN nodes with a cTitle, and items under numeric keys in each category.
 * setUp writes two standards in one updateChildren call and opens the screen on standard 0 as
 * ClassInfo does. Tests act through popup menus and text dialogs, then check both the store and
 * the view arrays the screen keeps, indexed by category and item. Popup items are picked by their
 * menu ids 0, 1 and 2.
 */
package com.apps.ips.classplanner3;

import static com.apps.ips.classplanner3.TestState.find;
import static com.apps.ips.classplanner3.TestState.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsStandardsViewTest {
    private static final String STANDARD0 = "users/localUser/standards/standard0";

    private SettingsStandardsView activity;

    @Before
    public void setUp() {
        TestState.reset();
        FirebaseAuth.getInstance().signInAnonymously();
        // Standards as this screen stores them.
        Map<String, Object> data = new HashMap<>();
        data.put("/standard0/sTitle", "Math");
        data.put("/standard0/category0/cTitle", "Numbers");
        data.put("/standard0/category0/0", "Count to 10");
        data.put("/standard0/category0/1", "Add within 20");
        data.put("/standard1/sTitle", "Reading");
        data.put("/standard1/category0/cTitle", "Phonics");
        // Keys are paths relative to the standards node, so "/standard0/sTitle" lands at
        // STANDARD0/sTitle.
        FirebaseDatabase.getInstance().getReference("users/localUser/standards").updateChildren(data);
        activity = start(0);
    }

    /** As ClassInfo starts it, on the class's standard. */
    private static SettingsStandardsView start(int standard) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsStandardsView.class);
        intent.putExtra("scale", 2f);
        intent.putExtra("standardsInt", standard);
        intent.putExtra("deviceType", "phone");
        SettingsStandardsView started = Robolectric.buildActivity(SettingsStandardsView.class, intent).setup().get();
        // Idling lets the read of the chosen standard arrive before the views are checked.
        AppStart.idle();
        return started;
    }

    @Test
    public void switchingStandardLoadsIt() {
        assertEquals("Math", activity.titleView.getText().toString());
        // itemViews[0][1] is category 0's item under key 1.
        assertEquals("Add within 20", activity.itemViews[0][1].getText().toString());

        // Button 1 loads standard1, whose one category has no items; that gives contentLayout two
        // children.
        activity.standardToggle.getChildAt(1).performClick();
        AppStart.idle();

        assertEquals("Reading", activity.titleView.getText().toString());
        assertEquals("Phonics", activity.categoryViews[0].getText().toString());
        assertEquals(2, activity.contentLayout.getChildCount());
    }

    @Test
    public void openedOnTheSecondStandardButtonOneLoadsTheFirst() {
        // Opening on standard 1 and then tapping button 0 shows that the button index, not the
        // starting extra, picks the standard.
        activity = start(1);
        assertEquals("Reading", activity.titleView.getText().toString());

        activity.standardToggle.getChildAt(0).performClick();
        AppStart.idle();

        assertEquals("Math", activity.titleView.getText().toString());
    }

    @Test
    public void editedTitleIsSaved() {
        // Title menu item 0 opens a text dialog; confirming writes sTitle and updates the title
        // view.
        popup(activity.titleMenuIcon, 0);
        enter("Algebra");

        assertEquals("Algebra", read(STANDARD0 + "/sTitle"));
        assertEquals("Algebra", activity.titleView.getText().toString());
    }

    @Test
    public void categoriesAreAddedEditedAndDeleted() {
        ((ViewGroup) activity.bottomBar).getChildAt(0).performClick();
        enter("Geometry");
        assertEquals("Geometry", read(STANDARD0 + "/category1/cTitle"));

        // Category menu item 0 edits that category's title in place.
        popup(activity.categoryMenuIcons[1], 0);
        enter("Shapes");
        assertEquals("Shapes", read(STANDARD0 + "/category1/cTitle"));

        // Item 2 deletes category 0; category1 then moves down to category0, so only cTitle
        // "Shapes" is left there and category1 is gone.
        popup(activity.categoryMenuIcons[0], 2);
        assertEquals(Map.of("cTitle", "Shapes"), read(STANDARD0 + "/category0"));
        assertNull(read(STANDARD0 + "/category1"));
        assertEquals("Shapes", activity.categoryViews[0].getText().toString());
        assertEquals(2, activity.contentLayout.getChildCount());
    }

    @Test
    public void itemsAreAddedEditedAndDeleted() {
        // Category menu item 1 adds an item after the keys 0 and 1, at key 2.
        popup(activity.categoryMenuIcons[0], 1);
        enter("Subtract");
        assertEquals("Subtract", read(STANDARD0 + "/category0/2"));

        // Item menu 0 edits an item's text; item menu 1 on item 1 then deletes "Add within 20".
        popup(activity.itemMenuIcons[0][0], 0);
        enter("Count to 100");
        popup(activity.itemMenuIcons[0][1], 1);

        // After the delete, "Subtract" moves from key 2 to key 1, so the keys stay 0 to n-1 with
        // no gap.
        assertEquals(Map.of("cTitle", "Numbers", "0", "Count to 100", "1", "Subtract"), read(STANDARD0 + "/category0"));
        assertEquals("Subtract", activity.itemViews[0][1].getText().toString());
        assertEquals(3, activity.categoryLayouts[0].getChildCount());
    }

    @Test
    public void clipboardLinesBecomeACategoryWithItems() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // A picture's Uri has no lines to import.
        clipboard.setPrimaryClip(ClipData.newRawUri("photo", Uri.parse("content://media/external/images/media/1")));
        // Title menu item 1 imports from the clipboard; a clip holding only a Uri adds nothing.
        popup(activity.titleMenuIcon, 1);
        assertNull(read(STANDARD0 + "/category1"));

        clipboard.setPrimaryClip(ClipData.newPlainText("standards", "Geometry\nName shapes"));
        // The first line becomes the new category's cTitle and each later line an item, stored as
        // category1 after the existing category.
        popup(activity.titleMenuIcon, 1);

        assertEquals(Map.of("cTitle", "Geometry", "0", "Name shapes"), read(STANDARD0 + "/category1"));
        assertEquals("Name shapes", activity.itemViews[1][0].getText().toString());
    }

    @Test
    public void resetEmptiesTheStandard() {
        // Title menu item 2 asks for confirmation, and the positive button deletes the whole
        // standard node.
        popup(activity.titleMenuIcon, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();

        assertNull(read(STANDARD0));
        // With no sTitle, the title falls back to the standard string plus the one-based number, "
        // 1" for standard 0.
        assertEquals(activity.getString(R.string.standard) + " 1", activity.titleView.getText().toString());
        assertEquals(0, activity.contentLayout.getChildCount());
    }

    @Test
    public void pdfOfTheStandardOpensInAViewer() throws Exception {
        // The PDF is written to PDF/Math.pdf in external files, named after the title, and handed
        // to a viewer as application/pdf.
        activity.toolbar.getMenu().performIdentifierAction(R.id.menuPDF, 0);
        AppStart.idle();

        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        File file = new File(activity.getExternalFilesDir(null), "PDF/Math.pdf");
        // The extractor reads the text of page 1 to check that the item is in the document.
        String text = new PdfTextExtractor(new PdfReader(file.getPath())).getTextFromPage(1);
        assertTrue(text, text.contains("Add within 20"));
        // Unpaid: the free version's watermark.
        assertTrue(text, text.contains(activity.getString(R.string.ENG)));
    }

    @Test
    public void helpOpensTheVideo() {
        activity.toolbar.getMenu().performIdentifierAction(R.id.action_help, 0);

        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        // Help starts a view intent on a YouTube watch link.
        assertTrue(video.getDataString().startsWith("http://www.youtube.com/watch"));
    }

    /** Opens the popup menu of the icon and picks the item with the given id. */
    private static void popup(View icon, int itemId) {
        // findItem takes a menu id, so itemId is an id, not a position.
        icon.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        AppStart.idle();
    }

    /** Types text into the open dialog and confirms it. */
    private static void enter(String text) {
        // Acts on the latest dialog, so it must follow the click that opened it; the text field is
        // found by its type.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
    }
}
