/*
 * Application base that the apps build on: it owns shared helpers, configuration filled in by
 * initConfig, and the activity now on screen. Locale and keep-screen-on changes apply to the app
 * at once and to that activity when one is attached. The screen-on wish is remembered, so an
 * activity attached later gets it. Banner ads follow showAds(), while interstitials follow the
 * stored remove-ads status in Settings.
 */
package com.splendapps.core;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.splendapps.core.util.TimeHelper;
import com.splendapps.core.util.ValueParser;
import com.splendapps.shared.PermissionCallback;

import java.text.DateFormat;
import java.util.Locale;

/**
 * The application base of the library's apps: configuration, resources, toasts, permissions,
 * locale, screen-on and ads.
 */
public class BaseApp extends Application {
    public int appCode;
    /**
     * Empty until a subclass's initConfig sets them.
     */
    public String marketUrl = "", removeAdsSku = "", adMobAppId = "";
    public String licenseKey = "";
    public long lastLicenseCheck = 0;
    public DateFormat dateFormat;
    public TimeHelper timeHelper = new TimeHelper();
    public ValueParser valueParser = new ValueParser();
    public boolean ratingPromptShown = false;
    /**
     * Set by attachActivity, and null until then, which the locale and screen-on code checks for.
     */
    Activity activity;
    /**
     * The wanted keep-screen-on state, kept even when no activity is attached.
     */
    boolean screenOn = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // initConfig runs before anything else here, so a subclass's values are ready once
        // onCreate returns.
        initConfig();
        // Short date and time in the device locale at start-up; a later applyLocale does not
        // rebuild it.
        dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    }

    /**
     * Hook for subclasses; the base sets nothing.
     */
    public void initConfig() {
    }

    public boolean showAds() {
        return true;
    }

    /**
     * Free and ad-showing are the same answer unless a subclass overrides one of them.
     */
    public boolean isFreeVersion() {
        return showAds();
    }

    public String getStringRes(int resId) {
        return getResources().getString(resId);
    }

    public int colorOf(int resId) {
        return ContextCompat.getColor(this, resId);
    }

    public void showToast(int resId) {
        // Shown as a long toast, the same as an error.
        showError(getStringRes(resId));
    }

    public void showError(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    public int dpToPx(int dp) {
        // Rounded to the nearest pixel: 8 dp at density 2.75 is 22.0, so 22 px; at density 1.5, 3
        // dp is 4.5 and rounds to 5.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * True when every permission is granted; an empty array gives true.
     */
    public boolean hasPermissions(String[] permissions) {
        for (String permission : permissions)
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        return true;
    }

    /**
     * The answer reaches the activity's onRequestPermissionsResult under requestCode. Where the
     * system says an explanation is due, the rationale comes first, and declining it is a denial.
     */
    public void requestPermissions(final String[] permissions, String title, String rationale, final PermissionCallback callback, final Activity activity, final int requestCode) {
        // A rationale is due when the system asks for one for any of the permissions, so all of
        // them are checked.
        boolean explain = false;
        for (String permission : permissions)
            explain |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);

        if (!explain) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
            return;
        }

        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity, permissions, requestCode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling the rationale skips the system request and reports the denial
                        // straight to the callback.
                        callback.onDenied();
                    }
                })
                .show();
    }

    /**
     * English, or the device's own language, for the app's resources and the attached activity's.
     */
    @SuppressWarnings("deprecation")
    public void applyLocale(boolean english) {
        Configuration config = new Configuration(getResources().getConfiguration());
        // The device language is read from the system resources, because the app's own
        // configuration may already hold English from an earlier call.
        config.locale = english ? Locale.ENGLISH : Resources.getSystem().getConfiguration().locale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        if (activity != null)
            activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
    }

    /**
     * The activity now on screen takes the app's screen-on state.
     */
    public void attachActivity(Activity activity) {
        this.activity = activity;
        // Reapplies the remembered state, so a new activity's window gets the flag without another
        // setKeepScreenOn call.
        setKeepScreenOn(screenOn);
    }

    public void setKeepScreenOn(boolean on) {
        screenOn = on;
        // With no activity the state is only stored, and attachActivity applies it later.
        if (activity == null)
            return;
        if (on)
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The maker's other apps are offered only where a store app can show them.
     */
    public boolean isMoreAppsEnabled() {
        return moreAppsIntent().resolveActivity(getPackageManager()) != null;
    }

    public void showMoreApps() {
        Intent intent = moreAppsIntent();
        // Started from the application context, which has no task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    Intent moreAppsIntent() {
        // The maker's apps share the package prefix before the app's own name.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + getPackageName().replaceAll("\\.[^.]*$", "")));
    }

    public void initBanner(AdView adView) {
        adView.setVisibility(showAds() ? View.VISIBLE : View.GONE);
    }

    public void initInterstitial(InterstitialAd interstitialAd, Settings settings) {
        // Status 1 means the purchase is owned, so no interstitial is loaded then.
        if (settings.removeAdsStatus != 1)
            interstitialAd.loadAd();
    }

    /**
     * A shown interstitial is replaced by a new one for the next time.
     */
    public void showInterstitial(InterstitialAd interstitialAd, Settings settings) {
        // Nothing is shown until a load has finished; an unloaded ad is skipped, not waited for.
        if (settings.removeAdsStatus != 1 && interstitialAd.isLoaded()) {
            interstitialAd.show();
            interstitialAd.loadAd();
        }
    }
}
