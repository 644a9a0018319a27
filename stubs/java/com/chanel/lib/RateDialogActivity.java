// Stand-in for the outside library's com.chanel.lib.RateDialogActivity (the rate question; either answer requests the exit).
package com.chanel.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class RateDialogActivity extends Activity {

    /** SharedPreferences file of the rate counter (RateHelper counts, MainActivity reads). */
    public static String PREFS_NAME = "rate_dialog_prefs";
    /** Int key of the rate counter in PREFS_NAME. */
    public static String KEY_COUNT = "rate_count";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, please take a moment to rate it. Thank you!")
                .setCancelable(false)
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStorePage();
                        answered();
                    }
                })
                .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answered();
                    }
                })
                .show();
    }

    private void openStorePage() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    /** The caller polls ExitStateManager and closes itself once the flag is set. */
    private void answered() {
        ExitStateManager.setExitRequested(true);
        finish();
    }
}
