/*
 * Lets the user link a Google account for Google Classroom access and shows which account is
 * linked. onCreate builds the screen in code, along with a credential seeded from the account name
 * stored in the "UserDB" preferences. Tapping the account row opens the account picker when no
 * account is set, and a long press clears the stored name and replaces the credential.
 * onActivityResult saves the picked name, builds the Classroom service and starts a
 * CourseFetchTask that lists courses behind a spinner, while onStart rebuilds the service for an
 * already-stored account. The credential, classroomService, prefs editor and accountText are
 * shared across these callbacks, so onCreate must run before any of them.
 */
package com.apps.ips.classplanner3;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.classroom.Classroom;
import com.google.api.services.classroom.model.Course;
import com.google.api.services.classroom.model.ListCoursesResponse;
import com.revenuecat.purchases.Purchases;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsGoogleClassroom extends AppCompatActivity
        implements EasyPermissions.PermissionCallbacks {
    /**
     * Preferences key for the chosen account name: read in onCreate, chooseAccount and onStart,
     * written after the picker returns and removed on long press.
     */
    private static final String PREF_ACCOUNT_NAME = "classRoomAccountName";
    /**
     * Request codes for startActivityForResult and the Play Services error dialog;
     * onActivityResult acts only on REQUEST_ACCOUNT_PICKER, and REQUEST_PERMISSION_GET_ACCOUNTS
     * ties the EasyPermissions callback to chooseAccount.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 1000;
    private static final int REQUEST_AUTHORIZATION = 1001;
    private static final int REQUEST_PLAY_SERVICES = 1002;
    private static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1003;

    public SharedPreferences prefs;
    /**
     * One editor shared by every write in this activity; each change is followed by commit(),
     * which writes synchronously before returning.
     */
    public SharedPreferences.Editor prefsEditor;
    /**
     * Both credential constructions, in onCreate and after a long press, use this list, so a
     * change applies to the initial credential and the post-forget one alike.
     */
    public static final String[] SCOPES = { "https://www.googleapis.com/auth/classroom.courses.readonly",
    "https://www.googleapis.com/auth/classroom.announcements",
    "https://www.googleapis.com/auth/classroom.coursework.me",
    "https://www.googleapis.com/auth/classroom.coursework.students"
    };
    public int prefsMode = MODE_PRIVATE;
    public int unitPadding;
    public float scale;
    public String selectedAccount;
    /**
     * Holds the selected account and scopes; it is replaced wholesale on long press, so
     * classroomService must be built from the current instance before use.
     */
    public GoogleAccountCredential credential;
    /**
     * Created once per activity and reused, together with the JSON factory, by each
     * Classroom.Builder call.
     */
    public final HttpTransport httpTransport = new NetHttpTransport();
    public final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
    /**
     * Null until an account is picked or onStart finds a stored one, and set back to null on long
     * press; CourseFetchTask dereferences it, so the task is only started after the service has
     * been built.
     */
    public Classroom classroomService;
    public TextView accountText;
    public int screenWidth;
    public int screenHeight;
    /**
     * Comes from the launching intent; "ltablet" and "mtablet" allow rotation and get side
     * padding, and any other value locks portrait.
     */
    public String deviceType;

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    /**
     * Raw AsyncTask that lists the signed-in account's courses on a background thread while a
     * non-cancelable spinner covers the screen; as an inner class it reaches the activity's
     * classroomService and dialog helpers directly.
     */
    public class CourseFetchTask extends AsyncTask {
        /**
         * Created with the task and shown in onPreExecute; dismissProgress nulls it so a second
         * dismiss does nothing.
         */
        public ProgressDialog progressDialog = new ProgressDialog(SettingsGoogleClassroom.this);

        // Async Method List Courses
        public String fetchCourses(String...params) {
            // Errors are turned into UI actions instead of being thrown: missing Play Services
            // shows the error dialog, a recoverable auth error launches its intent under
            // REQUEST_AUTHORIZATION, and anything else becomes a toast, with the helpers posting
            // to the UI thread because this runs in doInBackground.
            try {
                // Get a reference to the list of courses.
                ArrayList<String> courseInfo = new ArrayList<>();
                // A page size of 0 leaves the size to the server, and no page token is passed, so
                // only the first page of the response is read.
                ListCoursesResponse response = classroomService.courses().list()
                        .setPageSize(0) // for unspecified page size
                        .execute();
                List<Course> courses = response.getCourses(); // make a courses list
                if (courses != null) {
                    // courseInfo holds a count followed by name/id pairs; two courses give ["2",
                    // name1, id1, name2, id2], and when getCourses() is null the list stays empty.
                    courseInfo.add(courses.size() + "");
                    for (Course c : courses) {
                        courseInfo.add(c.getName());
                        courseInfo.add(c.getId());
                    }
                } // courses not null
            } catch (GooglePlayServicesAvailabilityIOException services) {
                showPlayServicesErrorDialog(services.getConnectionStatusCode());
            } catch (UserRecoverableAuthIOException authIOException) {
                startActivityForResult(authIOException.getIntent(), REQUEST_AUTHORIZATION);
            } catch (Exception e) {
                showErrorMessage("The following error occurred:\n" + e.getMessage());
            } // catch
            return null;
        }

        @Override
        public Object doInBackground(Object[] objects) {
            // The array given to execute arrives here as Object[]; onActivityResult passes a
            // String[], so the cast holds for that caller.
            return fetchCourses((String[]) objects);
        }

        public void dismissProgress(String results) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            } // dismiss the progress dialog
        } // dismissProgress

        @Override
        public void onPreExecute() {
            // do pre-loading work - initialize progress dialog
            super.onPreExecute();
            // Runs on the UI thread before doInBackground; setCancelable(false) keeps the spinner
            // up until onPostExecute dismisses it, which happens even after a failed fetch because
            // fetchCourses catches every Exception.
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.progress_dialog_loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public void onPostExecute(Object result) {
            // dismiss progress dialog
            dismissProgress((String) result);
        }
    }

    /**
     * The annotation lets EasyPermissions call this method again once the request under
     * REQUEST_PERMISSION_GET_ACCOUNTS is granted.
     */
    @AfterPermissionGranted(REQUEST_PERMISSION_GET_ACCOUNTS)
    private void chooseAccount() {
        // The account name comes from UserDB, where the picker's result is saved. If none is stored
        // there, the picker is opened instead.
        String accountName = prefs
                .getString(PREF_ACCOUNT_NAME, null);
        // With a stored name no picker is shown: the name is set on the credential and sent as the
        // CAccount attribute on the shared Purchases instance, without rebuilding
        // classroomService; otherwise the picker's result is handled in onActivityResult under
        // REQUEST_ACCOUNT_PICKER.
        if (accountName != null) {
            credential.setSelectedAccountName(accountName);

            // update record in cloud
            Map<String, String> classroomAccount = new HashMap<>();
            classroomAccount.put("CAccount", accountName);
            Purchases.getSharedInstance().setAttributes(classroomAccount);
        } else {
            // start a dialog from which the user can choose an account
            startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
        }
    }

    /**
     * Toasts must be shown on the UI thread, which is why code in CourseFetchTask goes through
     * showErrorMessage instead of calling this directly.
     */
    private void showToast(String inputText) {
        Toast.makeText(this, inputText, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns true only when Play Services reports SUCCESS; a user-recoverable status shows the
     * resolution dialog and returns false, and any other failure returns false without a dialog.
     */
    public final boolean checkPlayServices() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
            showPlayServicesErrorDialog(status);
            return false;
        }
        return status == ConnectionResult.SUCCESS;
    } // checkPlayServices

    /**
     * Posts to the UI thread so CourseFetchTask can call it from its background thread; the
     * dialog's result is delivered with REQUEST_PLAY_SERVICES.
     */
    public void showPlayServicesErrorDialog(final int status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog d = GooglePlayServicesUtil.getErrorDialog(
                        status, SettingsGoogleClassroom.this,
                        REQUEST_PLAY_SERVICES);
                d.show();
            }
        });
    } // showPlayServicesErrorDialog

    /**
     * Same thread hop as the dialog helper, for toasts raised from fetchCourses.
     */
    public void showErrorMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(message);
            } // run
        });
    } // showErrorMessage

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ACCOUNT_PICKER:
                // A canceled picker or an empty result leaves the credential, the stored name and
                // the label unchanged.
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    String accountname = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountname != null) {
                        credential.setSelectedAccountName(accountname);
                        prefsEditor.putString(PREF_ACCOUNT_NAME, accountname);
                        prefsEditor.commit();
                        // onStart skips building the service while no account is selected, so it
                        // is built here as soon as one is picked.
                        classroomService = new Classroom.Builder(httpTransport, jsonFactory, credential)
                                .setApplicationName(getString(R.string.app_name))
                                .build();

                        // test list courses
                        accountText.setText(" "+accountname);
                        accountText.setTextColor(ContextCompat.getColor(this, R.color.teal_700));
                        // A new task is created for each pick, since an AsyncTask instance can
                        // only be executed once.
                        CourseFetchTask myTask=new CourseFetchTask();
                        myTask.execute(new String[]{"hi", null, null});
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolves the theme's selectable-item background so the account row shows the standard
        // touch feedback when tapped or long-pressed.
        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();
        // The credential starts with whatever name is stored, or null, and the row's click handler
        // and onStart test that name to decide whether an account is linked.
        credential = GoogleAccountCredential.usingOAuth2(
                        getApplicationContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff())
                .setSelectedAccountName(prefs.getString(PREF_ACCOUNT_NAME, null));

        // The launching intent must carry "scale" and "deviceType" extras, because b and
        // deviceType are dereferenced without null checks.
        Bundle b = getIntent().getExtras();
        scale = b.getFloat("scale");
        deviceType = b.getString("deviceType");
        // With a scale of 2.0 this gives 10 pixels, so the instructions text gets padding of 20,
        // 40, 10 and 10.
        unitPadding = (int) (5 * scale);

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        // Phones are locked to portrait; only the two tablet types may rotate.
        if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        /** initialize main layout objects **/
        LinearLayout parentLayout = new LinearLayout(this);
        parentLayout.setOrientation(LinearLayout.VERTICAL);
        parentLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.next_level_0));

        // add content layout
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        if (deviceType.equals("ltablet") || deviceType.equals("mtablet")) {
            // Tablets in portrait get a tenth of the width on each side and in landscape a
            // quarter; a 1600-pixel-wide landscape screen gets 400 per side, leaving 800 for
            // content.
            if (screenWidth < screenHeight) {
                content.setPadding(screenWidth/10, 0, screenWidth/ 10, 0);
            } // if width < height
            else {
                content.setPadding(screenWidth / 4, unitPadding, screenWidth / 4, unitPadding);

            }
        }

        // add toolbar
        Toolbar tb = new Toolbar(this);
        tb.setBackgroundColor(ContextCompat.getColor(this, R.color.next_level_0));
        // setSupportActionBar must come before the getSupportActionBar calls, which would
        // otherwise return null here.
        setSupportActionBar(tb);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // The up arrow is handled in onOptionsItemSelected, which finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.google_classroom_title));
        parentLayout.addView(tb);

        // handle toolbar insets
        ViewCompat.setOnApplyWindowInsetsListener(tb, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Log.e("TAP4", ""+systemBars.top);
            Log.e("TAP4", ""+insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.topMargin = systemBars.top;
            v.setLayoutParams(mlp);
            return WindowInsetsCompat.CONSUMED;
        });

        // login instructions
        TextView text = new TextView(this);
        text.setTextSize(16);
        text.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
        text.setText(getString(R.string.google_classroom_login));
        text.setPadding(unitPadding*2,unitPadding*4,unitPadding,unitPadding);

        // section layout
        LinearLayout section = new LinearLayout(this);
        section.setOrientation(LinearLayout.HORIZONTAL);
        section.setGravity(Gravity.CENTER_VERTICAL);
        section.setPadding(unitPadding*3, unitPadding*2, unitPadding, unitPadding*3);

        LinearLayout columnIcon = new LinearLayout(this);
        columnIcon.setOrientation(LinearLayout.VERTICAL);

        LinearLayout columnContent = new LinearLayout(this);
        columnContent.setOrientation(LinearLayout.VERTICAL);
        columnContent.setGravity(Gravity.CENTER_VERTICAL);
        columnContent.setPadding(unitPadding*3, unitPadding*2, unitPadding, unitPadding*2);
        columnContent.setClickable(true);
        columnContent.setBackgroundResource(outValue.resourceId);
        // With no account selected, the picker path runs only if Play Services is available; with
        // one selected, a tap only shows a toast.
        columnContent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (credential.getSelectedAccountName() == null) {
                    if (checkPlayServices()) {
                        chooseAccount();
                    } else {
                        showToast("Google Play Services required: " +
                                        "after installing, close and relaunch this app.");
                    }
                } else {
                    showToast(getString(R.string.google_classroom_logged_in));
                    // remove the account with long click
                }
            }
        });
        // Forgets the account: the stored name is removed, the credential is replaced by one with
        // no account, and the service is cleared, so the next tap takes the picker path again;
        // returning true consumes the press so the click handler does not also fire.
        columnContent.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                accountText.setText(getString(R.string.google_coursework_forget_account));
                prefsEditor.remove(PREF_ACCOUNT_NAME);
                selectedAccount = null;
                prefsEditor.commit();
                accountText.setTextColor(Color.RED);
                credential = GoogleAccountCredential.usingOAuth2(
                        getApplicationContext(), Arrays.asList(SCOPES))
                        .setBackOff(new ExponentialBackOff());
                classroomService = null;
                showToast("Account has been removed.");
                return true;
            }
        });

        TextView googleLabel = new TextView(this);
        googleLabel.setText(getString(R.string.google));
        googleLabel.setTextSize(20);
        googleLabel.setTextColor(ContextCompat.getColor(this, R.color.text_primary));

        // Starts with the forget-account text in grey; onStart and the picker result overwrite it
        // with the account name in teal.
        accountText = new TextView(this);
        accountText.setText(getString(R.string.google_coursework_forget_account));
        accountText.setTextSize(18);
        accountText.setTextColor(Color.rgb(120, 120, 120));

        columnContent.addView(googleLabel);
        columnContent.addView(accountText);

        content.addView(text);
        content.addView(columnContent);
        parentLayout.addView(content);
        setContentView(parentLayout);
    } // onCreate

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_goal_select, menu);

        return true;
    } // onCreateOptionsMenu

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            // The up arrow closes this screen, and the event is still passed to super afterward.
            case android.R.id.home: finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    } // onOptionsItemSelected

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Sends the permission result on to the handler that also receives the onPermissionsGranted
        // and onPermissionsDenied callbacks above.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onStart() {
        // Runs on every return to this screen, so the service is rebuilt each time while an
        // account is set; the label shows the stored preference value, which matches the
        // credential's name because the two are always set and cleared together.
        super.onStart();
        // show the saved account and rebuild the service
        if (credential.getSelectedAccountName() != null) {
            accountText.setText(" "+prefs.getString(PREF_ACCOUNT_NAME, null));
            accountText.setTextColor(ContextCompat.getColor(this, R.color.teal_700));

            classroomService = new Classroom.Builder(httpTransport, jsonFactory, credential)
                    .setApplicationName(getString(R.string.app_name))
                    .build();
        }
    } // onStart

} // SettingsGoogleClassroom
