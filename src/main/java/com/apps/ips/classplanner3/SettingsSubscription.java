/*
 * Builds, entirely in code, a screen that offers a monthly and an annual subscription through the
 * RevenueCat Purchases library and shows whether the "Premium" entitlement is active. onCreate
 * reads the store name and display scale, lays out the two price cards with manage and restore
 * buttons, and asks RevenueCat for the current offering. That offering fills the price labels and
 * the monthlyProduct and annualProduct fields that the card click handlers later buy. The purchase
 * callbacks, the restore callbacks and onStart apply one rule when the user is entitled: show the
 * Premium label, remove both cards and hide the restore button. onStart runs after onCreate, so it
 * depends on those views already existing.
 */
package com.apps.ips.classplanner3;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.PurchaseParams;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.Callback;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.BillingFeature;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.StoreTransaction;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Currency;
import java.util.Locale;
import java.util.Objects;

/**
 * Activity whose whole view tree is created in onCreate; the later lifecycle methods only change
 * visibility and state.
 */
public class SettingsSubscription extends AppCompatActivity {

    /**
     * Kept as fields so the asynchronous purchase and restore callbacks, and onStart, can hide the
     * cards after the view tree is built.
     */
    public LinearLayout monthlyCard,annualCard;
    /**
     * Empty until the offerings callback fills them; annualMonthlyPrice gets the annual price
     * divided by twelve.
     */
    public TextView monthlyPrice,monthlyPriceAlt,annualMonthlyPrice,annualPrice;
    public TextView premiumLabel;
    public TextView restoreButton;
    /**
     * Null until getOfferings returns a current offering, so a card tapped before that builds its
     * PurchaseParams with a null product.
     */
    public StoreProduct monthlyProduct,annualProduct;

    /**
     * spacing is in pixels, derived from the passed density; baseTextSize is in scaled units and
     * plain setTextSize calls use it as sp.
     */
    public int spacing,baseTextSize;
    public float density;
    public int widthDp,screenWidth,screenHeight;
    /**
     * Private mode keeps the "UserDB" preferences file readable only by this app.
     */
    public int prefsMode = MODE_PRIVATE;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    /**
     * Mirrors the entitlement flag: read from GlobalVar in onCreate and onStart, and set true by a
     * successful purchase or restore.
     */
    public boolean subscribed=false;
    /**
     * store picks the text and the purchase, restore and manage branches; the code tests for
     * "Google", "Amazon" and "SS".
     */
    public String store,deviceType;

    public GlobalVar globals = GlobalVar.getInstance();

    /**
     * Returns true only when an active network exists and reports itself connected; a null active
     * network, as in airplane mode, gives false.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Shows a modal message with a single OK button; purchase, restore and network checks all
     * report their outcome through it.
     */
    public void showAlert(String title, String msg){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);
        // The listener body is empty because AlertDialog dismisses itself after any button press;
        // passing a listener is what adds the OK button.
        alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.show();
    }

        @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            // Initial entitlement state; onStart reads it again and applies it to the views, since
            // the views do not exist yet at this point.
            subscribed = GlobalVar.isEnabled();
            store = GlobalVar.getStore();
            TypedValue outValue = new TypedValue();
            // Resolves the theme's borderless ripple so the manage and restore text buttons give
            // touch feedback like native borderless buttons.
            getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
            // The editor is kept in a field so the restore callbacks can seed "classVisibility"
            // without reopening the preferences.
            prefs = getSharedPreferences("UserDB",prefsMode);
            prefsEditor = prefs.edit();

            // Retrieve the value using the key
            Bundle b = getIntent().getExtras();
            // The launching intent must carry extras: with none, b is null and this line throws.
            // "scale" is the display density the caller measured, and every pixel size below is
            // derived from it.
            density = b.getFloat("scale");
            deviceType = b.getString("deviceType");

            // Base pixel unit for padding: at density 2.0, spacing is 10 px, so 4*spacing gives 40
            // px.
            spacing = (int)(5*density);
            baseTextSize = 15+1;


            Point dim = new Point();
            this.getWindowManager().getDefaultDisplay().getSize(dim);
            screenWidth = dim.x;
            screenHeight = dim.y;
            // Converts the screen width to dp, for example 1600 px at density 2.0 gives 800 dp,
            // which counts as a wide screen below.
            widthDp = (int)(screenWidth/density);

            // Create the base layout
            LinearLayout baseLayout = new LinearLayout(this);
            // Make it vertical
            baseLayout.setOrientation(LinearLayout.VERTICAL);
            baseLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.main));

            LinearLayout baseLayout2 = new LinearLayout(this);
            baseLayout2.setOrientation(LinearLayout.VERTICAL);
            baseLayout2.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
            baseLayout2.setClipToPadding(false);

            // On screens wider than 600 dp the content is held to a 450 dp column by symmetric
            // side padding. With 1600 px and density 2.0, tableWidth is 900 px and each side gets
            // (1600-900)/2 = 350 px.
            if (widthDp > 600){
                int tableWidth = (int)(450*density);
                int pad = (int)((screenWidth-tableWidth)*0.5f);
                baseLayout2.setPadding(pad,spacing,pad,spacing);
            }else {
                // Narrow screens get 4*spacing on each side and no vertical padding, so the
                // content uses almost the full width.
                baseLayout2.setPadding(4 * spacing, 0, 4*spacing, 0);
            }

            Toolbar toolbar = new Toolbar(this);
            toolbar.setBackgroundColor(ContextCompat.getColor(this,R.color.main));
            // The toolbar becomes the action bar so the menu and home-as-up arrow work;
            // onOptionsItemSelected finishes the activity when the arrow is tapped.
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.subscription_settings));
            baseLayout.addView(toolbar);
        // insets for toolbar
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            // Pushes the toolbar down by the system-bar top inset so it sits below the status bar
            // when the content is drawn edge to edge.
            Insets top = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Log.e("TAP4",""+top.top);
            Insets bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            Log.e("TAP4",""+bottom.bottom);
            // The cast holds because the toolbar was added to baseLayout, a LinearLayout, whose
            // layout params carry margins.
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.topMargin = top.top;
            v.setLayoutParams(mlp);
            // Consuming the insets stops them from being passed on, so no other view adds its own
            // padding for the same bars.
            return WindowInsetsCompat.CONSUMED;
        });

        // first text box

        TextView subscriptionText = new TextView(this);
        subscriptionText.setTextSize(baseTextSize+1);
        subscriptionText.setTextColor(ContextCompat.getColor(this,R.color.dark_grey));
            // "Google" and "SS" share the Google wording; any other store value leaves this text
            // empty.
            if (store.equals("Google") || store.equals("SS")){
                subscriptionText.setText(getString(R.string.settings_subscription_text_google));
            }else if (store.equals("Amazon")){
                subscriptionText.setText(getString(R.string.settings_subscription_text_amazon));
            }

        subscriptionText.setPadding(3*spacing, 2*spacing, 3*spacing, 2*spacing);

        int subscribe_color = ContextCompat.getColor(this,R.color.dark_blue);

        LinearLayout subscriptionLayout = new LinearLayout(this);
        subscriptionLayout.setOrientation(LinearLayout.HORIZONTAL);
        subscriptionLayout.setGravity(Gravity.CENTER);
        // The extra bottom padding leaves room for the cards' elevation shadow, and clipToPadding
        // false keeps that shadow from being cut off.
        subscriptionLayout.setPadding(0, spacing, 0, 2*spacing);
        subscriptionLayout.setClipToPadding(false);

        LinearLayout subscribedNowLayout = new LinearLayout(this);
        subscribedNowLayout.setOrientation(LinearLayout.VERTICAL);
        subscribedNowLayout.setGravity(Gravity.CENTER_VERTICAL);
        subscribedNowLayout.setPadding(3*spacing, 2*spacing, spacing, spacing);

            // Starts hidden; a successful purchase or restore, or onStart finding the user
            // entitled, makes it visible.
            premiumLabel = new TextView(this);
                premiumLabel.setText(getString(R.string.premium));
                premiumLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,baseTextSize+2);
        premiumLabel.setPadding(4*spacing,0,0,0);

        int darkGold = ContextCompat.getColor(this, R.color.gold_d);
        premiumLabel.setTextColor(darkGold);

        premiumLabel.setVisibility(View.GONE);

        subscribedNowLayout.addView(premiumLabel);

            // monthly:

        monthlyCard = new LinearLayout(this);
            // The monthly card is one tappable vertical stack; its ripple background and elevation
            // make the whole card the purchase button.
            monthlyCard.setOrientation(LinearLayout.VERTICAL);
            monthlyCard.setBackgroundResource(R.drawable.button_list);
            monthlyCard.setGravity(Gravity.CENTER);
            monthlyCard.setPadding(5*spacing,spacing,5*spacing,spacing);
            monthlyCard.setElevation(5f);
            // A tap checks connectivity, then starts a purchase of monthlyProduct through the
            // store-specific path. The result comes back asynchronously in PurchaseCallback.
            monthlyCard.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Stops before any store call when offline, so the user sees the msg3 alert
                    // instead.
                    if (!isNetworkConnected()) {
                        showAlert(getString(R.string.message), getString(R.string.msg3));
                        return;
                    }

                    // Only the Google path first asks whether the device can buy subscriptions;
                    // the Amazon path purchases directly, and any other store value does nothing
                    // on tap.
                    if (store.equals("Google")) {
                    Purchases.canMakePayments(SettingsSubscription.this, Collections.singletonList(BillingFeature.SUBSCRIPTIONS), new Callback(){

                        @Override
                        public void onReceived(Object o){
                            // canMakePayments hands its answer to this generic Callback as an
                            // Object, so it is cast to Boolean here.
                            if ((Boolean) o) {
                                    // Launch the in-app purchase flow.
                                    PurchaseParams purchaseParams = new PurchaseParams.Builder(SettingsSubscription.this, monthlyProduct).build();
                                    // Launches the store's purchase sheet from this activity;
                                    // onCompleted runs only after the store reports a finished
                                    // transaction.
                                    Purchases.getSharedInstance().purchase(purchaseParams, new PurchaseCallback() {
                                        @Override
                                        public void onCompleted(@NonNull StoreTransaction purchase, @NonNull CustomerInfo customerInfo) {
                                            // update the UI once the purchase is active
                                            if (customerInfo.getEntitlements().get("Premium") == null){
                                            }else if (customerInfo.getEntitlements().get("Premium").isActive()){
                                                // The user has enabled the app
                                                premiumLabel.setVisibility(View.VISIBLE);
                                                // Same unlocked state that onStart applies: both
                                                // offers disappear (GONE frees their space) and
                                                // restore becomes INVISIBLE so the manage button
                                                // keeps its place in the row.
                                                monthlyCard.setVisibility(View.GONE);
                                                annualCard.setVisibility(View.GONE);
                                                restoreButton.setVisibility(View.INVISIBLE);
                                                subscribed = true;
                                                // Updates the shared flag so onStart, and screens
                                                // that read GlobalVar, see the subscription without
                                                // another query.
                                                globals.setEnabled(Boolean.TRUE);
                                            }
                                        }

                                        @Override
                                        public void onError(@NonNull PurchasesError purchasesError, boolean b) {

                                        }
                                    });
                            }else{
                                // Shown when the device reports it cannot make subscription
                                // purchases.
                                showAlert(getString(R.string.message),getString(R.string.play_msg3));
                            }
                        }
                    });
                }else if (store.equals("Amazon")) {

                            // Launch the in-app purchase flow.
                            PurchaseParams purchaseParams = new PurchaseParams.Builder(SettingsSubscription.this, monthlyProduct).build();
                            // Amazon purchase of the monthly product, with the same success
                            // handling as the Google branch.
                            Purchases.getSharedInstance().purchase(purchaseParams, new PurchaseCallback() {
                                @Override
                                public void onCompleted(@NonNull StoreTransaction purchase, @NonNull CustomerInfo customerInfo) {
                                    // update the UI once the purchase is active
                                    if (customerInfo.getEntitlements().get("Premium") == null){
                                    }else if (customerInfo.getEntitlements().get("Premium").isActive()){
                                        // The user has enabled the app
                                        premiumLabel.setVisibility(View.VISIBLE);
                                        monthlyCard.setVisibility(View.GONE);
                                        annualCard.setVisibility(View.GONE);
                                        restoreButton.setVisibility(View.INVISIBLE);
                                        subscribed = true;
                                        globals.setEnabled(Boolean.TRUE);
                                    }
                                }

                                @Override
                                public void onError(@NonNull PurchasesError purchasesError, boolean b) {
                                }
                            });
                    }
                }

            });

            // Card header; the second color call sets the final color to dark blue.
            TextView textMonthly = new TextView(this);
                textMonthly.setTextSize(20);
                textMonthly.setTextColor(ContextCompat.getColor(this, R.color.white));
                textMonthly.setTextColor(ContextCompat.getColor(this, R.color.dark_blue));
                textMonthly.setText(getString(R.string.sub_monthly));
                textMonthly.setGravity(Gravity.CENTER);

                // Large price line, filled with the store-formatted monthly price once offerings
                // arrive.
                monthlyPrice = new TextView(this);
                    monthlyPrice.setTextSize(24);
                    monthlyPrice.setTextColor(Color.BLACK);
                    monthlyPrice.setGravity(Gravity.CENTER);

                // Small price line under the billing note; the offerings callback writes the same
                // formatted monthly price here.
                monthlyPriceAlt = new TextView(this);
                    monthlyPriceAlt.setTextSize(16);
                    monthlyPriceAlt.setTextColor(Color.BLACK);
                    monthlyPriceAlt.setGravity(Gravity.CENTER);

                TextView textPerMonth = new TextView(this);
                    textPerMonth.setTextSize(12);
                    textPerMonth.setTextColor(Color.BLACK);
                    // Upper-cased with the default locale, so the result follows the device's
                    // language rules.
                    textPerMonth.setText(getString(R.string.sub_per_month).toUpperCase());
                    textPerMonth.setGravity(Gravity.CENTER);

            TextView hr1 = new TextView(this);
                hr1.setTextSize(14);
                hr1.setTextColor(Color.BLACK);
                // A run of underscores works as a horizontal rule between the price and the
                // billing note.
                hr1.setText("__________");
                hr1.setGravity(Gravity.CENTER);

        TextView textPlay = new TextView(this);
        textPlay.setTextSize(12);
        textPlay.setTextColor(Color.BLACK);
        textPlay.setText(getString(R.string.sub_play));
        textPlay.setGravity(Gravity.CENTER);

        // Child order sets the reading order: name, price, per-month label, rule, billing note,
        // then repeated price.
        monthlyCard.addView(textMonthly);
        monthlyCard.addView(monthlyPrice);
        monthlyCard.addView(textPerMonth);
        monthlyCard.addView(hr1);
        monthlyCard.addView(textPlay);
        monthlyCard.addView(monthlyPriceAlt);

        // The monthly card goes first, so it appears on the left of the row.
        subscriptionLayout.addView(monthlyCard);

        // annual:

            annualCard = new LinearLayout(this);
        // Built like the monthly card; only the product and the labels differ.
        annualCard.setOrientation(LinearLayout.VERTICAL);
        annualCard.setBackgroundResource(R.drawable.button_list);

        annualCard.setGravity(Gravity.CENTER);
        annualCard.setPadding(5*spacing,spacing,5*spacing,spacing);
        annualCard.setElevation(5f);
        // Same flow as the monthly card handler, but it buys annualProduct and sets the same
        // unlocked state on success.
        annualCard.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (!isNetworkConnected()) {
                        showAlert(getString(R.string.message), getString(R.string.msg3));
                        return;
                    }
                    if (store.equals("Google")) {
                        Purchases.canMakePayments(SettingsSubscription.this, Collections.singletonList(BillingFeature.SUBSCRIPTIONS), new Callback(){

                            @Override
                            public void onReceived(Object o){
                                if ((Boolean) o) {
                                        // Launch the in-app purchase flow.
                                        PurchaseParams purchaseParams = new PurchaseParams.Builder(SettingsSubscription.this, annualProduct).build();
                                        // Uses annualProduct, which stays null until the offerings
                                        // callback has run.
                                        Purchases.getSharedInstance().purchase(purchaseParams, new PurchaseCallback() {
                                            @Override
                                            public void onCompleted(@NonNull StoreTransaction purchase, @NonNull CustomerInfo customerInfo) {
                                                // update the UI once the purchase is active
                                                if (customerInfo.getEntitlements().get("Premium") == null){
                                                }else if (customerInfo.getEntitlements().get("Premium").isActive()){
                                                    // The user has enabled the app
                                                    premiumLabel.setVisibility(View.VISIBLE);
                                                    monthlyCard.setVisibility(View.GONE);
                                                    annualCard.setVisibility(View.GONE);
                                                    restoreButton.setVisibility(View.INVISIBLE);
                                                    subscribed = true;
                                                    globals.setEnabled(Boolean.TRUE);
                                                }
                                            }

                                            @Override
                                            public void onError(@NonNull PurchasesError purchasesError, boolean b) {
                                            }
                                        });
                                } else {
                                    showAlert(getString(R.string.message), getString(R.string.play_msg3));
                                }
                            }
                        });
                    } else if (store.equals("Amazon")) {

                            // Launch the in-app purchase flow.
                            PurchaseParams purchaseParams = new PurchaseParams.Builder(SettingsSubscription.this, annualProduct).build();
                            // Amazon purchase of the annual product, with the same success
                            // handling as the other branches.
                            Purchases.getSharedInstance().purchase(purchaseParams, new PurchaseCallback() {
                                @Override
                                public void onCompleted(@NonNull StoreTransaction purchase, @NonNull CustomerInfo customerInfo) {
                                    // update the UI once the purchase is active
                                    if (customerInfo.getEntitlements().get("Premium") == null){
                                    }else if (customerInfo.getEntitlements().get("Premium").isActive()) {
                                        // The user has enabled the app
                                        premiumLabel.setVisibility(View.VISIBLE);
                                        monthlyCard.setVisibility(View.GONE);
                                        annualCard.setVisibility(View.GONE);
                                        restoreButton.setVisibility(View.INVISIBLE);
                                        subscribed = true;
                                        globals.setEnabled(Boolean.TRUE);
                                    }
                                }

                                @Override
                                public void onError(@NonNull PurchasesError purchasesError, boolean b) {
                                }
                            });
                    }

                }

        });

        TextView textAnnual = new TextView(this);
            textAnnual.setTextSize(20);
            textAnnual.setTextColor(ContextCompat.getColor(this, R.color.dark_blue));
            textAnnual.setText(getString(R.string.sub_annual));
            textAnnual.setGravity(Gravity.CENTER);

        // Shows the annual price spread over twelve months, computed in the offerings callback so
        // the two plans can be compared per month.
        annualMonthlyPrice = new TextView(this);
            annualMonthlyPrice.setTextSize(24);
            annualMonthlyPrice.setTextColor(Color.BLACK);
            annualMonthlyPrice.setGravity(Gravity.CENTER);

        // Full annual price in the store's own formatting, placed under the billing note.
        annualPrice = new TextView(this);
            annualPrice.setTextSize(16);
            annualPrice.setTextColor(Color.BLACK);
            annualPrice.setGravity(Gravity.CENTER);

        TextView textPerMonth2 = new TextView(this);
            textPerMonth2.setTextSize(12);
            textPerMonth2.setTextColor(Color.BLACK);
            textPerMonth2.setText(getString(R.string.sub_per_month).toUpperCase());
            textPerMonth2.setGravity(Gravity.CENTER);

        TextView hr2 = new TextView(this);
            hr2.setTextSize(14);
            hr2.setTextColor(Color.BLACK);
            hr2.setText("__________");
            hr2.setGravity(Gravity.CENTER);

        TextView textPlayAnnual = new TextView(this);
            textPlayAnnual.setTextSize(12);
            textPlayAnnual.setTextColor(Color.BLACK);
            textPlayAnnual.setText(getString(R.string.sub_play_annual));
            textPlayAnnual.setGravity(Gravity.CENTER);

        // Same order as the monthly card, so the two cards line up when shown side by side.
        annualCard.addView(textAnnual);
        annualCard.addView(annualMonthlyPrice);
        annualCard.addView(textPerMonth2);
        annualCard.addView(hr2);
        annualCard.addView(textPlayAnnual);
        annualCard.addView(annualPrice);

            // Six spaces of text act as a fixed gap between the two cards in the horizontal row.
            TextView spaceBetween = new TextView(this);
            spaceBetween.setText("      ");

        // Monthly, gap, annual: the cards sit side by side and are centered by the row's gravity.
        subscriptionLayout.addView(spaceBetween);
        subscriptionLayout.addView(annualCard);

            // Shown whether or not the user is subscribed; it opens the store's own subscription
            // management page.
            TextView manageButton = new TextView(this);
            manageButton.setText(getString(R.string.manage_subscription).toUpperCase(Locale.getDefault()));
            manageButton.setTextSize(17);
            manageButton.setTypeface(null, Typeface.BOLD);
            manageButton.setTextColor(ContextCompat.getColor(this,R.color.dark_blue));
            manageButton.setPadding(3*spacing,2*spacing,3*spacing,2*spacing);
            manageButton.setBackgroundResource(outValue.resourceId);
            manageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The two store checks are separate ifs, and a store value matching neither
                    // leaves the tap with no effect.
                    if (store.equals("Google")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?package=com.apps.ips.classplanner3"));
                        startActivity(intent);
                    }
                    if (store.equals("Amazon")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/library/subscriptions"));
                        startActivity(intent);
                    }
                }

            });

        LinearLayout restoreLayout = new LinearLayout(this);
        restoreLayout.setOrientation(LinearLayout.VERTICAL);
        restoreLayout.setPadding(spacing, 2*spacing, spacing, 2*spacing);

        // Restore asks RevenueCat to match purchases already on the store account with this user;
        // it is hidden once the user is entitled.
        restoreButton = new TextView(this);
            restoreButton.setText(getString(R.string.restore_subscription));
            restoreButton.setTextSize(17);
            restoreButton.setTypeface(null, Typeface.BOLD);
            restoreButton.setTextColor(ContextCompat.getColor(this,R.color.dark_blue));
            restoreButton.setPadding(3*spacing, 2*spacing, 3*spacing, 2*spacing);
            restoreButton.setBackgroundResource(outValue.resourceId);
            // Flow: network check, then for Google a subscription support check, then
            // restorePurchases and a message for every result except onError.
            restoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!isNetworkConnected()) {
                        showAlert(getString(R.string.message), getString(R.string.msg3));
                        return;
                    }

                    if (store.equals("Google")) {
                        Purchases.canMakePayments(SettingsSubscription.this, Collections.singletonList(BillingFeature.SUBSCRIPTIONS), new Callback(){

                            @Override
                            public void onReceived(Object o){
                                if ((Boolean) o) {

                                    // restorePurchases reports the merged CustomerInfo, and the
                                    // "Premium" entitlement in it decides the message.
                                    Purchases.getSharedInstance().restorePurchases(new ReceiveCustomerInfoCallback() {
                                        @Override
                                        public void onError(@NonNull PurchasesError purchasesError) {
                                        }

                                        @Override
                                        public void onReceived(@NonNull CustomerInfo customerInfo) {
                                            // No "Premium" entitlement at all: the user is told
                                            // nothing was found and the shared flag is set false.
                                            if (customerInfo.getEntitlements().get("Premium") == null){
                                                showAlert(getString(R.string.message), getString(R.string.no_subscription));
                                                globals.setEnabled(Boolean.FALSE);

                                            }else{
                                                Log.e("CC2","premium not null");
                                                // An entitlement that exists may still have expired,
                                                // so isActive decides between unlocking and the
                                                // no-subscription message.
                                                if (customerInfo.getEntitlements().get("Premium").isActive()) {
                                                    // The user has enabled the app
                                                    premiumLabel.setVisibility(View.VISIBLE);
                                                    monthlyCard.setVisibility(View.GONE);
                                                    annualCard.setVisibility(View.GONE);
                                                    restoreButton.setVisibility(View.INVISIBLE);
                                                    subscribed = true;
                                                    globals.setEnabled(Boolean.TRUE);
                                                    // Seeds "classVisibility" only when absent, so an
                                                    // existing user choice is kept: ten true entries
                                                    // followed by ten false. commit writes
                                                    // synchronously, so the value is stored before the
                                                    // alert appears.
                                                    if (!prefs.contains("classVisibility")){
                                                        prefsEditor.putString("classVisibility","true,true,true,true,true,true,true,true,true,true,false,false,false,false,false,false,false,false,false,false");
                                                        prefsEditor.commit();
                                                    }

                                                    showAlert(getString(R.string.message), getString(R.string.sub_restored));

                                                }else{
                                                    // The entitlement record exists but is not active,
                                                    // for example after a subscription lapsed.
                                                    showAlert(getString(R.string.message), getString(R.string.no_subscription));
                                                }
                                            }
                                        }
                                    });
                                }else{
                                    showAlert(getString(R.string.message),getString(R.string.play_msg3));
                                }
                            }});

                    }else if (store.equals("Amazon")){

                            // Amazon restore runs without the payment support check; the result
                            // handling matches the Google branch.
                            Purchases.getSharedInstance().restorePurchases(new ReceiveCustomerInfoCallback() {
                                @Override
                                public void onError(@NonNull PurchasesError purchasesError) {
                                }

                                @Override
                                public void onReceived(@NonNull CustomerInfo customerInfo) {
                                    if (customerInfo.getEntitlements().get("Premium") == null){
                                        showAlert(getString(R.string.message), getString(R.string.no_subscription));
                                        globals.setEnabled(Boolean.FALSE);
                                    }else{
                                        Log.e("CC2","premium not null");
                                        if (customerInfo.getEntitlements().get("Premium").isActive()) {
                                            // The user has enabled the app
                                            premiumLabel.setVisibility(View.VISIBLE);
                                            monthlyCard.setVisibility(View.GONE);
                                            annualCard.setVisibility(View.GONE);
                                            restoreButton.setVisibility(View.INVISIBLE);
                                            subscribed = true;
                                            globals.setEnabled(Boolean.TRUE);
                                            if (!prefs.contains("classVisibility")){
                                                prefsEditor.putString("classVisibility","true,true,true,true,true,true,true,true,true,true,false,false,false,false,false,false,false,false,false,false");
                                                prefsEditor.commit();
                                            }
                                            showAlert(getString(R.string.message), getString(R.string.sub_restored));
                                        }
                                        else {
                                            showAlert(getString(R.string.message), getString(R.string.no_subscription));
                                        }
                                    }
                                }
                            });

                    }
                }

            });

        // Help text about cancelling, placed in restoreLayout.
        TextView cancelHelpText = new TextView(this);
            cancelHelpText.setText(getString(R.string.cancel_sub_help));
            cancelHelpText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
            cancelHelpText.setTextColor(ContextCompat.getColor(this,R.color.dark_grey_i));
            cancelHelpText.setPadding(3*spacing,2*spacing,3*spacing,4*spacing);

        restoreLayout.addView(cancelHelpText);

        LinearLayout baseSubscriptionLayout = new LinearLayout(this);
        baseSubscriptionLayout.setGravity(Gravity.CENTER);
        baseSubscriptionLayout.setOrientation(LinearLayout.VERTICAL);
        // MATCH_PARENT in both directions lets the centered card row span the frame's width.
        LinearLayout.LayoutParams baseSL = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        baseSubscriptionLayout.setLayoutParams(baseSL);

        baseSubscriptionLayout.addView(subscriptionLayout);

        // Manage and restore sit on one centered row; restore turns INVISIBLE rather than GONE, so
        // manage keeps its position.
        LinearLayout hlayout = new LinearLayout(this);
        hlayout.setOrientation(LinearLayout.HORIZONTAL);
        hlayout.setGravity(Gravity.CENTER);

        hlayout.addView(manageButton);
        hlayout.addView(restoreButton);

        // Top to bottom: the card row, the Premium label, then the button row.
        LinearLayout subscriptionFrame = new LinearLayout(this);
        subscriptionFrame.setOrientation(LinearLayout.VERTICAL);
        subscriptionFrame.setPadding(0,4*spacing,0,0);

        subscriptionFrame.addView(baseSubscriptionLayout);
        subscriptionFrame.addView(subscribedNowLayout);
        subscriptionFrame.addView(hlayout);

        // The store-specific description comes above the subscription frame.
        baseLayout2.addView(subscriptionText);
        baseLayout2.addView(subscriptionFrame);

        // The scroll view lets the content scroll when it is taller than the screen, such as in
        // landscape on phones.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(baseLayout2);

        baseLayout.addView(scrollView);

        // Offerings are fetched only for "Google" and "Amazon"; with "SS" the price labels stay
        // empty and both products stay null.
        if (store.equals("Google") || store.equals("Amazon")) {
            Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {

                @Override
                public void onReceived(@NonNull Offerings offerings) {
                    // With no current offering configured, nothing is filled and the cards keep
                    // empty prices.
                    if (offerings.getCurrent() != null) {
                        // requireNonNull throws if the current offering has no monthly or annual
                        // package, so both must be configured for this screen.
                        monthlyProduct = Objects.requireNonNull(offerings.getCurrent().getMonthly()).getProduct();
                        annualProduct = Objects.requireNonNull(offerings.getCurrent().getAnnual()).getProduct();

                        // getFormatted gives the store's localized price string, currency symbol
                        // included.
                        monthlyPrice.setText(offerings.getCurrent().getMonthly().getProduct().getPrice().getFormatted());
                        monthlyPriceAlt.setText(offerings.getCurrent().getMonthly().getProduct().getPrice().getFormatted());
                        annualPrice.setText(offerings.getCurrent().getAnnual().getProduct().getPrice().getFormatted());

                        try {
                            // "#,###.00" always shows two decimals, and the minimum integer digit
                            // of 1 turns 0.42 into "0.42" rather than ".42".
                            DecimalFormat df = new DecimalFormat("#,###.00");
                            df.setMinimumIntegerDigits(1);
                            df.setMaximumFractionDigits(2);
                            String amountString = offerings.getCurrent().getAnnual().getProduct().getPrice().getCurrencyCode();
                            // Currency.getInstance throws for an unknown ISO 4217 code; the catch
                            // then leaves the per-month line empty while the other prices stay
                            // set.
                            String currencySymbol = Currency.getInstance(amountString).getSymbol();
                            double multiplier = 1000000;

                            // Prices come in micros. For 23,990,000 micros: /1,000,000 gives
                            // 23.99, /12 gives 1.99916, formatted as "2.00" and prefixed with the
                            // symbol for the default locale.
                            double amount = offerings.getCurrent().getAnnual().getProduct().getPrice().getAmountMicros();
                            amount /= multiplier;
                            amount /= 12;
                            annualMonthlyPrice.setText(currencySymbol + df.format(amount));
                        } catch (Exception ex) {
                        }
                    }
                }

                @Override
                public void onError(@NonNull PurchasesError purchasesError) {

                }
            });
        }

            // Display the view
            setContentView(baseLayout);
        }

    /**
     * Inflates a menu that adds no actions, so only the home-as-up arrow appears in the toolbar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_no_action, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            // The up arrow closes this screen and returns to whatever started it.
            case android.R.id.home:
                finish();
                break;
        }

        // The base class still runs for every item, including home after finish.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        // Runs after onCreate and again each time the screen becomes visible, for example on
        // return from the store's subscription page.
        super.onStart();

        Log.e("CC2","onstart");
        // Re-reads the shared flag every time the screen starts, so an unlock recorded elsewhere
        // is reflected here.
        subscribed = GlobalVar.isEnabled();
        if (subscribed) {
            premiumLabel.setVisibility(View.VISIBLE);
            monthlyCard.setVisibility(View.GONE);
            annualCard.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the restore button's slot, so the manage button
            // does not move.
            restoreButton.setVisibility(View.INVISIBLE);
        }else{
            // When not entitled only the label is hidden; the cards are left as they are, and
            // restore is not made visible again here.
            premiumLabel.setVisibility(View.INVISIBLE);
        }
    }

}
