/*
 * Each public method builds one Intent and starts it. The store methods all go through openStore,
 * which uses a market: link when some app handles it and otherwise falls back to the store's web
 * address. reportProblem fills the mail with the installed version name from versionName.
 */
package com.caltavo.weather.forecast.radar.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.caltavo.weather.forecast.radar.R;

/**
 * The drawer's outward actions: share, store pages (the store app, else its web page) and the
 * problem-report e-mail.
 */
public class AppActions {
    private static final String STORE_WEB = "https://play.google.com/store/";

    public static void shareApp(Activity activity) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // The shared text carries the web link to this package's store page, which works for
        // people without the store app.
        send.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_app_text,
                STORE_WEB + "apps/details?id=" + activity.getPackageName()));
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.lbl_share_app)));
    }

    public static void rateApp(Activity activity) {
        openStore(activity, "details?id=" + activity.getPackageName());
    }

    public static void openMoreApps(Activity activity) {
        // Encoded so a publisher name with spaces or symbols stays a single query value.
        openStore(activity, "search?q=pub:" + Uri.encode(activity.getString(R.string.publisher_name)));
    }

    /** The full version's store page (package name + ".pro"). */
    public static void getFullVersion(Context context) {
        openStore(context, "details?id=" + context.getPackageName() + ".pro");
    }

    public static void reportProblem(Context context) {
        // SENDTO with a mailto address limits the choice to mail apps.
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.support_email)));
        String version = versionName(context);
        mail.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.report_problem_subject, version));
        // The body gets the app version and the Android release.
        mail.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.report_problem_body, version, Build.VERSION.RELEASE));
        Intent chooser = Intent.createChooser(mail, null);
        // NEW_TASK because the context passed in may not be an activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /** market://PATH when a store app answers it, else the store's web page for PATH. */
    private static void openStore(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + path));
        // resolveActivity returns null when no installed app handles market: links.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            // Details pages live under "apps/": "details?id=x" becomes
            // ".../store/apps/details?id=x", while "search?q=..." stays ".../store/search?q=...".
            intent.setData(Uri.parse(STORE_WEB + (path.startsWith("details") ? "apps/" : "") + path));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static String versionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives an empty version in the report.
            return "";
        }
    }
}
