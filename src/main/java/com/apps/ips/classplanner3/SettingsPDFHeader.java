/*
 * Lets the user edit a multi-line header text and choose a logo image, keeping both for later use
 * by the app. The header is stored in the "UserDB" preferences under "pdfHeaderText" with commas
 * encoded as "*!" and line breaks as "#!". It is decoded for display and editing and re-encoded
 * when the edit dialog is confirmed. A picked image goes through photoPicker to loadLogo, which
 * downsamples it, scales it and may rotate it. loadLogo then writes it as Logo.png in the app's
 * external files directory and shows a fitted copy. The header is saved only when the user leaves
 * through back or the toolbar's up button.
 */
package com.apps.ips.classplanner3;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SettingsPDFHeader extends AppCompatActivity {
    /**
     * Shows the decoded header; the editor's OK button refreshes it directly with the typed text.
     */
    public TextView headerView;
    public ImageView logoView;
    public int prefsMode = MODE_PRIVATE;
    public SharedPreferences preferences;
    public SharedPreferences.Editor prefsEditor;
    /**
     * headerText always holds the encoded form that is written to preferences; market comes from
     * the launching intent and only the value "Amazon" changes behaviour (EXIF rotation in
     * loadLogo).
     */
    public String headerText = "", market;
    /**
     * Size multiplier from the intent extra "scale"; every fixed size in the layout and the logo
     * display height are multiplied by it.
     */
    public float scale;
    public int padUnit; //base padding unit: 5 scaled pixels

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as the
     * Activity Result API requires; the callback gets null when the user closes the picker without
     * choosing.
     */
    public ActivityResultLauncher<PickVisualMediaRequest> photoPicker =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), (uri) -> {
                if (uri != null) {
                    Log.d("PhotoPicker", "Selected URI: " + uri);
                    loadLogo(uri);
                } else {
                    Log.d("PhotoPicker", "No media selected");
                }
            });

    //Takes a large bitmap and downsamples it until it is a lot smaller
    public final Bitmap decodeSampledBitmap(Uri uri) throws IOException {

        // W and H descriptors for the bitmap
        int imageWidth, imageHeight;

        //Sizing ratios
        int scale = 1;
        int sampleSize = 1;

        // The first pass only reads the image dimensions into options without allocating pixels,
        // and each pass opens its own stream because a decoded stream is consumed.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream boundsStream = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream( //Decode the stream just by the bounds
                    boundsStream,
                    null, options);
        }
        //At this point, options holds the original bounds of the bitmap

        imageWidth = options.outWidth;
        imageHeight = options.outHeight;
        // Worked example: a 4000x3000 image halves to 2000x1500, 1000x750 and 500x375 (sampleSize
        // 8), then stops because 250 < 300; an image under 600 on either side keeps sampleSize 1.
        while (imageWidth / 2 >= 300 && imageHeight / 2 >= 300) { //stop before either side drops below 300
            imageWidth /= 2;
            imageHeight /= 2;
            scale *= 2;
            // sampleSize is always a power of two; the local scale here shadows the activity's
            // scale field.
            sampleSize = scale;
        }

        // Fresh options without inJustDecodeBounds, i.e. we are now
        // actually going to proceed to decoding the file into memory
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;

        try (InputStream imageStream = getContentResolver().openInputStream(uri)) {
            // If the stream cannot be decoded this returns null, and loadLogo's bitmap.getWidth()
            // then throws into its outer catch, which shows the error as a toast.
            return BitmapFactory.decodeStream( //Decode again, this time with the downsized bitmap options
                    imageStream,
                    null, options);
        }

    }

    /**
     * Rotates the whole bitmap around its origin with filtering; 90 and 270 degrees swap the
     * output width and height.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix mtx = new Matrix();
        mtx.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Opens a dialog with a multi-line field prefilled with the decoded header; OK re-encodes the
     * text into headerText but does not write preferences, which happens only on leaving the
     * screen.
     */
    public void showHeaderEditor() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(padUnit, padUnit * 2, padUnit, padUnit);
        TextInputLayout textInputLayout = new TextInputLayout(this);
        textInputLayout.setHint(getString(R.string.reportHeader));
        textInputLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);
        final TextInputEditText inputField = new TextInputEditText(this);
        inputField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_CLASS_TEXT);
        inputField.setTextSize(16);
        inputField.setSingleLine(false);
        inputField.setMaxLines(6);
        // Reverses the storage encoding so the user edits real commas and line breaks.
        String input=headerText.replace("*!", ",");
        input=input.replace("#!", "\n");
        inputField.setText(input);
        textInputLayout.addView(inputField);
        inputField.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        container.addView(textInputLayout);
        builder.setTitle(getString(R.string.pdfHeader));
        builder.setView(container);

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Encoding example: "Room 4, Block B" + newline + "Term 1" becomes "Room 4*! Block
                // B#!Term 1", keeping commas and newlines out of the stored string.
                headerText=inputField.getText().toString().replace(",","*!");
                headerText=headerText.replace("\n", "#!") ;
                headerView.setText(inputField.getText().toString());
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);

            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
            }
        });

        Dialog d = builder.create();
        // ADJUST_RESIZE lets the dialog shrink when the keyboard appears so the six-line field
        // stays visible.
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        d.show();
        inputField.requestFocus(); //Show keyboard
    }

    /**
     * Looks up the MediaStore DATA column for the URI and returns its value from the first row.
     */
    public String getPathFromUri(Uri uri) {
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
        int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
        cursor.moveToFirst();

        return cursor.getString(columnIndex);
    }

    /**
     * Decodes the picked image at reduced size, scales it to 500 px high, rotates it when needed
     * and writes it as a PNG. It then reloads that file and shows it in logoView at 200*scale px
     * high. Any exception along the way is reported as a toast and leaves the view unchanged.
     */
    public void loadLogo(Uri imagePath) {
        try {
            String link = imagePath.toString();
            Bitmap bitmap;
            //Google Photos URIs are re-parsed from their string form
            if (link.startsWith("content://com.google.android.apps.photos.content")){
                bitmap = decodeSampledBitmap(Uri.parse(link));
            } else {
                bitmap = decodeSampledBitmap(imagePath);
            }

            //Scale to a fixed height of 500, keeping the aspect ratio
            int width = 500 * bitmap.getWidth() / bitmap.getHeight();

            // The same Logo.png path is read back in onCreate and checked or deleted in
            // showMoreMenu.
            File file = new File(getExternalFilesDir(null) + "/Logo.png");
            bitmap = Bitmap.createScaledBitmap(bitmap, width, 500, true);

            int degree = 0;
            try {
                // EXIF orientation is read from a fresh stream of the original image, not from the
                // decoded bitmap; values 6, 3 and 8 give 90, 180 and 270 degrees, and any other
                // value, including the default 1, leaves 0.
                if (market.equals("Amazon")) { //On Amazon devices, rotate by the EXIF orientation
                    ExifInterface exif = new ExifInterface(getContentResolver().openInputStream(imagePath));
                    int orientation = exif.getAttributeInt("Orientation", 1);
                    switch (orientation) {
                        case 6:
                            degree = 90;
                            break;
                        case 3:
                            degree = 180;
                            break;
                        case 8:
                            degree = 270;
                            break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            Bitmap rotatedBitmap = rotateBitmap(bitmap, degree);

            //Compress and write to the storage
            try {
                OutputStream outs =new FileOutputStream(file);
                // PNG is lossless, so the quality argument 90 has no effect.
                rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 90, outs);
                outs.flush();
                outs.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            //Scale appropriately
            int height=(int)(200* scale);
            // Reading the written file back makes the preview match exactly what was saved,
            // including rotation.
            final BitmapDrawable d = new BitmapDrawable(getResources(), getExternalFilesDir(null)+"/Logo.png");
            width=d.getBitmap().getWidth() * height / d.getBitmap().getHeight();
            bitmap=ThumbnailUtils.extractThumbnail(d.getBitmap(),width,height);
            logoView.setImageBitmap(bitmap);

        } catch (Exception e) {
            showToast(e.toString());
        }
    }

    @Override
    public void onBackPressed() {
        // commit writes synchronously, so the header is stored before the activity finishes.
        prefsEditor.putString("pdfHeaderText", headerText);
        prefsEditor.commit();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // prefsMode is Context.MODE_PRIVATE.
        preferences = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = preferences.edit();

        // The launching intent must supply the extras "scale" and "market"; they feed every size
        // here and the rotation choice in loadLogo.
        Bundle extras = getIntent().getExtras();
        scale = extras.getFloat("scale");
        market = extras.getString("market");

        headerText = preferences.getString("pdfHeaderText", "");
        // Example: scale 2 gives padUnit 10 px; the layout uses it in multiples of one or two.
        padUnit = (int) (5 * this.scale);
        LinearLayout layoutContainer = new LinearLayout(this);
        layoutContainer.setOrientation(LinearLayout.VERTICAL);
        layoutContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        layoutContainer.setBackgroundColor(getColor(R.color.background));
        layoutContainer.setClipToPadding(false);

        Toolbar toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(getColor(R.color.background));
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        layoutContainer.addView(toolbar);
        //Set listener to shift for status bar height
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets statusBar = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Log.e("TAP4",""+statusBar.top);
            Insets navBar = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            Log.e("TAP4",""+navBar.bottom);
            // top margin on the toolbar puts it under the status bar
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            marginParams.topMargin = statusBar.top;
            v.setLayoutParams(marginParams);

            return WindowInsetsCompat.CONSUMED;
        });

        TextView descriptionView = new TextView(this);
        descriptionView.setGravity(Gravity.CENTER_HORIZONTAL);
        descriptionView.setText(getString(R.string.logoMessage));
        descriptionView.setTextSize(16);
        descriptionView.setTextColor(getColor(R.color.gray));
        descriptionView.setPadding(padUnit * 2, padUnit, padUnit * 2, padUnit * 2);

        layoutContainer.addView(descriptionView);

        LinearLayout headerLayout = new LinearLayout(this);

        headerLayout.setPadding(padUnit * 2, padUnit, padUnit * 2, padUnit);
        headerLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        headerView = new TextView(this);
        // Decodes the stored header for display, turning "*!" into commas and "#!" into line
        // breaks.
        String text=headerText.replace("*!", ",");
        headerView.setText(text.replace("#!", "\n"));
        // The preview is a fixed 250x100 box (times scale), whatever the header's length.
        headerView.setHeight((int)(100*scale));
        headerView.setWidth((int)(250*scale));
        headerView.setPadding(padUnit, padUnit, padUnit, padUnit);
        headerView.setTextColor(getColor(R.color.foreground));
        headerView.setBackgroundColor(getColor(2131099768));

        // Tapping the header preview is the only way to open the editor.
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHeaderEditor();
            }
        });

        headerLayout.addView(headerView);

        layoutContainer.addView(headerLayout);

        LinearLayout logoLayout = new LinearLayout(this);
        logoLayout.setPadding(padUnit * 2, padUnit, padUnit * 2, padUnit);

        logoLayout.setOrientation(LinearLayout.HORIZONTAL);
        logoLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView logoTitleView = new TextView(this);
        logoTitleView.setText(getString(R.string.logo));
        logoTitleView.setTextSize(16);
        logoTitleView.setTextColor(getColor(R.color.gray));
        logoTitleView.setPadding(padUnit * 2, padUnit, padUnit * 2, padUnit * 2);

        final ImageView moreIconView = new ImageView(this);
        moreIconView.setImageResource(R.drawable.ic_more_vert_black_24dp);
        moreIconView.setPadding(padUnit, padUnit, padUnit, padUnit);
        moreIconView.setColorFilter(getColor(R.color.divider), PorterDuff.Mode.MULTIPLY);

        moreIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreMenu(moreIconView);
            }
        });

        // logoView is fixed at 600x200 (times scale); height is reused below to fit an existing
        // logo to that box.
        int width = (int) (scale * 600);
        int height = (int) (scale * 200);
        LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(width, height);

        Bitmap bitmap;
        logoView = new ImageView(this);
        logoView.setLayoutParams(layoutParams);
        // Shows a previously saved logo at start, using the same height-fit calculation as
        // loadLogo.
        if (new File(getExternalFilesDir(null) + "/Logo.png").exists()) {
            final BitmapDrawable d = new BitmapDrawable(getResources(), getExternalFilesDir(null) + "/Logo.png");
            bitmap = d.getBitmap();
            // Example: a stored 666x500 logo with scale 1 gives height 200 and width 666*200/500 =
            // 266.
            width = bitmap.getWidth() * height / bitmap.getHeight();
            bitmap = ThumbnailUtils.extractThumbnail(d.getBitmap(), width, height);
            logoView.setImageBitmap(bitmap);
        }
        logoLayout.addView(logoTitleView);
        logoLayout.addView(moreIconView);

        layoutContainer.addView(logoLayout);
        layoutContainer.addView(logoView);

        setContentView(layoutContainer);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings_pdf_header, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            prefsEditor.putString("pdfHeaderText", headerText);
            prefsEditor.commit();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the logo menu each time it opens: "load" (id 0) always and "delete" (id 1) only while
     * Logo.png exists.
     */
    public void showMoreMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.getMenu().add(0, 0, 0, getString(R.string.loadPhoto));
        if (new File(getExternalFilesDir(null) + "/Logo.png").exists()) {
            popup.getMenu().add(0, 1, 0, getString(R.string.deleteLogo));
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                             @Override
                                             public boolean onMenuItemClick(MenuItem item) {
                                                 // Opens the system picker limited to images; the
                                                 // chosen image arrives in photoPicker's callback,
                                                 // which calls loadLogo.
                                                 if (item.getItemId() == 0) {
                                                     photoPicker.launch(new PickVisualMediaRequest.Builder()
                                                             .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                                                             .build());
                                                 }
                                                 // Deletes the stored logo and clears the preview;
                                                 // the header text is not affected.
                                                 if (item.getItemId() == 1) {
                                                     File del = new File(getExternalFilesDir(null) + "/Logo.png");
                                                     if (del.exists()) {
                                                         del.delete();
                                                         logoView.setImageBitmap(null);
                                                     }
                                                 }
                                                 return true;
                                             }
                                         }
        );
        popup.show();
    }
}
