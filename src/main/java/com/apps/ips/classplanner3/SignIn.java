/*
 * Builds a small sign-in screen in code: a toolbar, a centred message and one button. The button
 * starts an anonymous FirebaseAuth sign-in and finishes the screen in the same click, without
 * waiting for the sign-in task, so the caller decides what to show next once it is back in the
 * foreground. Back is taken over by a callback registered in onCreate.
 */
package com.apps.ips.classplanner3;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.firebase.auth.FirebaseAuth;

/**
 * Opened by ClassCalendar's onStart while no user is signed in. Signing in finishes this screen,
 * so ClassCalendar's onStart runs again, finds the user and loads the calendar.
 */
public class SignIn extends AppCompatActivity {

    public FirebaseAuth auth;
    public int padding;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        auth = FirebaseAuth.getInstance();
        // Five density-independent pixels as device pixels, the unit for every gap here: at
        // density 2 it is 10, so the content is inset 40 px left and right and 80 px at the top.
        padding = (int) (5 * getResources().getDisplayMetrics().density);

        LinearLayout backGround = new LinearLayout(this);
        backGround.setOrientation(LinearLayout.VERTICAL);
        backGround.setBackgroundColor(ContextCompat.getColor(this, R.color.bgcolor));

        // The toolbar goes in first because a vertical LinearLayout stacks children in the order
        // they are added.
        ScreenToolbar.add(this, backGround, getString(R.string.app_name), false);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(padding * 4, padding * 8, padding * 4, padding * 4);

        TextView message = new TextView(this);
        message.setText(getString(R.string.sign_in_message));
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        message.setTextColor(ContextCompat.getColor(this, R.color.fontcolor1));
        message.setGravity(Gravity.CENTER_HORIZONTAL);
        // Bottom padding alone separates the message from the button below it.
        message.setPadding(0, 0, 0, padding * 4);
        content.addView(message);

        Button signInButton = new Button(this);
        signInButton.setText(getString(R.string.sign_in_button));
        signInButton.setOnClickListener(v -> {
            // The returned task is not kept, and finish() follows at once.
            auth.signInAnonymously();
            finish();
        });
        content.addView(signInButton);

        backGround.addView(content);
        setContentView(backGround);

        // Back without signing in leaves the app; returning to the calendar would open this
        // screen again.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Closes this activity and those below it in the task, the calendar among them.
                // The callback is registered with this activity as owner and enabled from the
                // start, so it handles every Back press while the screen is shown.
                finishAffinity();
            }
        });
    }
}
