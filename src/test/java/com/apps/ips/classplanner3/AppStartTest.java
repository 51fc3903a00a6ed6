/*
 * Checks the path of adding a first class from end to end. After AppStart signs in, the test opens
 * the add menu from the calendar's floating button, fills the dialog's name field and confirms. It
 * then expects ClassInfo to be the next started screen, GlobalVar.names to hold exactly the new
 * class, and the toolbar's first per-class entry to be visible with its name.
 */
package com.apps.ips.classplanner3;

import static com.apps.ips.classplanner3.TestState.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() {
        TestState.reset();
    }

    @Test
    public void startsSignedInAndShowsAClassAddedThroughTheAddClassDialog() throws Exception {
        Activity calendar = AppStart.startSignedIn().get();
        assertTrue(calendar instanceof ClassCalendar);

        // The floating add button opens a popup menu, and its listener is called directly with the
        // first item, the add-class entry.
        FloatingActionButton add = ((ClassCalendar) calendar).addClassFab;
        add.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = find(dialog.getWindow().getDecorView(), EditText.class);
        name.setText("Biology");
        // Confirming the name saves the class and starts ClassInfo; idle lets the queued work
        // finish before the checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();

        Intent classInfo = shadowOf(calendar).getNextStartedActivity();
        assertEquals(ClassInfo.class.getName(), classInfo.getComponent().getClassName());
        assertEquals(1, GlobalVar.names.size());
        assertEquals("Biology", GlobalVar.names.get(0).className);

        // The toolbar carries a set of per-class entries, and the first one now shows the new
        // class.
        Menu menu = ((Toolbar) calendar.findViewById(R.id.toolbar_mainMenu)).getMenu();
        assertTrue(menu.findItem(R.id.action_open_class_0).isVisible());
        assertEquals("Biology", menu.findItem(R.id.action_open_class_0).getTitle().toString());
    }
}
