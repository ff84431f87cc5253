/*
 * Downloads a version number as text and compares it with the installed version from
 * Resources.getFormattedVersion. If the remote number is higher, it posts a notification that
 * opens the app's store page. The comparison runs inside the downloader's result callback, and any
 * parse or lookup failure is swallowed.
 */
package ru.ixtelor.dubsteponline.tools;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ru.albera.radio.R;
import ru.ixtelor.dubsteponline.Resources;

public class UpdateChecker {
	public static void checkForUpdates() {
		HttpDownloader.getPage("http://updates.example/files/version_dl.txt", new HttpDownloader.OnResultListener() {
			
			@Override
			public void onResult(String result) {
				int newVersion = 0, currVersion = 0;
				try {
					// Integer.parseInt throws on any non-digit text, such as a trailing newline.
					// The new version then stays 0, so a reply like "42\n" never triggers the
					// notice.
					newVersion = Integer.parseInt(result);
				} catch (Throwable e) {}
				try {
					currVersion = Resources.getFormattedVersion();
					if (newVersion > currVersion)
						notifyAboutUpdate();
				} catch (Throwable e) {}
			}
		});
	}
	
	private static void notifyAboutUpdate() {
		Context context = Resources.mAppContext;
		NotificationManager notificationManager = (NotificationManager) Resources.mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(android.R.drawable.stat_sys_download_done, null, 0);
        Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
        notificationIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=ru.albera.radio"));
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        notification.setLatestEventInfo(context, context.getText(R.string.app_name_pro),
        		context.getText(R.string.new_ver), contentIntent);
        // The fixed id 123 makes each repeat notification replace the previous one instead of
        // adding another.
        notificationManager.notify(123, notification);
	}
}
