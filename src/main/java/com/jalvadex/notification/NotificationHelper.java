/*
 * Builds and posts a notification from an optional title, text, icon, tap intent, action buttons
 * and sound. It always posts with id 0, so each call replaces the previous notification from this
 * helper. NotificationAction bundles an icon, a label and a PendingIntent for one button.
 */
package com.jalvadex.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

public class NotificationHelper {

	public static void display(Context context, String subtext, String subject,
			String message, int delay, Intent intent,
			int iconId, ArrayList<NotificationAction> actions, Uri sound) {

		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// A null intent is replaced by an empty one; request code 0 with FLAG_UPDATE_CURRENT
		// reuses any matching PendingIntent and replaces its extras.
		PendingIntent pi = PendingIntent.getActivity(context, 0,
				(intent == null ? new Intent(): intent),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		int SDK_INT = Build.VERSION.SDK_INT;

		NotificationCompat.Builder nb = new NotificationCompat.Builder(context);

		if (subject != null)
			nb.setContentTitle(subject);

		if (message != null)
			nb.setContentText(message);

		nb.setAutoCancel(true);

		// A value of -1 means no small icon is set.
		if (iconId != -1)
			nb.setSmallIcon(iconId);

		if (pi != null)
			nb.setContentIntent(pi);

		// Action buttons are added only on Jelly Bean and later, so older devices show none.
		if (SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			if (actions != null) {
				for (NotificationAction action : actions) {
					nb.addAction(action.icon, action.text, action.pi);
				}
			}
		}
		
		if (SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
			nb.getNotification();
		} else {
			nb.build();
		}
		
		// Set before the final build below, so the sound is part of the posted notification.
		if (sound != null) {
			nb.setSound(sound);
		}

		Notification n = SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? nb.build() : nb.getNotification();
		nm.notify(0, n);
	}

	public static class NotificationAction {
		private String text;
		private PendingIntent pi;
		private int icon;

		public NotificationAction(int icon, String text, PendingIntent pi) {
			this.icon = icon;
			this.text = text;
			this.pi = pi;
		}

		public NotificationAction(int icon, String text, Context context,
				Intent intent) {
			this.icon = icon;
			this.text = text;
			// Same request code and flags as display(), so this PendingIntent can be shared and its
			// extras overwritten likewise.
			this.pi = PendingIntent.getActivity(context, 0, intent,
	                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}
	}
}
