/*
 * Shows the rating prompt on the way back out of the app. handleBack either shows the dialog or
 * passes the back press on, so the first qualifying back press opens the prompt instead of
 * leaving. Rating saves the answer and opens the store page at app.marketUrl. "Later" only closes
 * the dialog; the app-wide shown flag then keeps the prompt away until the next run.
 */
package com.splendapps.shared;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.belsalor.voicerec.R;
import com.splendapps.core.BaseApp;
import com.splendapps.core.Settings;

/**
 * The rating prompt, due once the app's own rating condition holds until it is answered, and
 * shown at most once a run.
 */
public class AppPrompts {
    public void handleBack(Activity activity, BaseApp app, Settings settings, String folder) {
        if (!showPromptIfDue(activity, app, settings, folder))
            activity.onBackPressed();
    }

    public boolean showPromptIfDue(final Activity activity, final BaseApp app, final Settings settings, String folder) {
        // ratingConditionMet and ratingAnswered come from Settings.load, so they are false until
        // it has run.
        if (!settings.ratingConditionMet || settings.ratingAnswered || app.ratingPromptShown)
            return false;

        // Set before the dialog appears, so a second back press while it is open goes through as a
        // normal back.
        app.ratingPromptShown = true;
        new AlertDialog.Builder(activity)
                .setMessage(R.string.rate_prompt)
                .setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        settings.ratingAnswered = true;
                        settings.saveBoolean("RatingAnswered", true);
                        // The answer is already saved, so it still counts when no app can open
                        // marketUrl and the start throws.
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.marketUrl)));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(R.string.later, null)
                .show();
        return true;
    }
}
