/*
 * Checks that the sign-in screen's button signs a user in through FirebaseAuth and then closes the
 * screen.
 */
package com.apps.ips.classplanner3;

import static com.apps.ips.classplanner3.TestState.find;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @After
    public void tearDown() {
        // Signs out after the test so the user it created does not carry over to later tests
        // sharing the JVM.
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void signInButtonSignsInAndFinishes() {
        // Starts signed out whatever an earlier test left, so the null check below proves the
        // screen did not open signed in.
        FirebaseAuth.getInstance().signOut();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignIn.class);
        intent.putExtra("market", "Google");
        SignIn activity = Robolectric.buildActivity(SignIn.class, intent).setup().get();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // find takes the first Button in view-tree order, so this relies on the sign-in button
        // coming first.
        find(activity.getWindow().getDecorView(), Button.class).performClick();

        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(activity.isFinishing());
    }
}
