/*
 * Builds the RemoteViews for the playback notification. It shows the given track name, takes
 * colours from NotificationStyler, and adds a stop button that sends a DubstepService.ACTION_STOP
 * broadcast. Resources.mAppContext must be set before any call.
 */
package ru.ixtelor.dubsteponline.service;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import ru.albera.radio.R;
import ru.ixtelor.dubsteponline.Resources;
import ru.ixtelor.dubsteponline.tools.NotificationStyler;

public class NotifyBuilder {

    @SuppressLint("NewApi")
	public static RemoteViews buildNotify(String track_name) {
        final String package_name = Resources.mAppContext.getPackageName();

        RemoteViews rv = new RemoteViews(package_name, R.layout.custom_notification);
        rv.setTextViewText(R.id.notif_track_name, track_name);
        // The styler only recolours views whose colours its static probe found, so the layout's
        // own colours remain the fallback.
        NotificationStyler.applyStyle(rv);

        //Stop
        Intent stop_intent = new Intent(DubstepService.ACTION_STOP);
        // Limits the broadcast to this app's package, so only its own receivers can get the stop
        // action.
        stop_intent.setPackage(package_name);

        // With a fixed request code of 1 and FLAG_UPDATE_CURRENT, each rebuild reuses the same
        // PendingIntent and refreshes its intent instead of piling up new ones.
        PendingIntent stop_action = PendingIntent.getBroadcast(
                Resources.mAppContext,
                1,
                stop_intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Below Jelly Bean the stop button container is hidden instead of getting a click
        // intent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            rv.setViewVisibility(R.id.notif_stop_btn_container, View.GONE);
        } else {
            rv.setOnClickPendingIntent(R.id.notif_stop_btn, stop_action);
        }

        return rv;
    }

}
