/*
 * Turns each incoming Google Cloud Messaging intent into a single status-bar notification.
 * onHandleIntent reads the message type and, for send-error, deleted and regular messages with
 * non-empty extras, passes the extras bundle to sendNotification. sendNotification shows the
 * bundle's "title" and "message" strings and, when tapped, opens IntroActivity on the notification
 * screen. Every notification is posted under the same id, so a new message replaces the previous
 * one. The two static key/value lists are kept ordered by last update and are not touched by the
 * message path.
 */
package ee.almefen.android;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;
import java.util.List;

public class GcmIntentService extends IntentService {
	/**
	 * Notification ids; both notify calls below use NOTIFICATION_VOICE, which is why each message
	 * overwrites the last.
	 */
	public static final int NOTIFICATION_VOICE   = 1;
	public static final int NOTIFICATION_TASK   = 2;
	public static final int NOTIFICATION_QUOTA   = 3;

	/**
	 * Static, so these lists are shared by every instance of the service in the process and
	 * outlive each handled intent. Filled through the setters below, they hold at most one (id,
	 * text) pair per id.
	 */
	public static List<Pair<String, String>> mNotifications = new ArrayList<Pair<String, String>>();
	public static List<Pair<String, String>> mNotificationsTasks = new ArrayList<Pair<String, String>>();
	Notification.Builder mBuilder;
	private NotificationManager mNotificationManager;
	private static final String ALERT_ID = "alert_id";
	private String mText = new String();

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		// Intents with no extras post nothing, and message types other than the three checked are
		// ignored too.
		if (!extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				sendNotification(extras);

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				sendNotification(extras);

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				sendNotification(extras);
				Log.i("notif", "Received: " + extras.toString());
			}
		}
		// Runs for every intent, whether or not a notification was posted, so the wakeful start
		// made by the receiver is always completed.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	@SuppressLint("NewApi")
	private void sendNotification(Bundle msg) {
		// The manager and builder are rebuilt on each call and kept in fields; nothing in this
		// class reads them between calls.
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new Notification.Builder(this);

		PendingIntent resultPendingIntent;
		Intent resultIntent;

		resultIntent = new Intent(this, IntroActivity.class);
		resultIntent.putExtra("SetFragment", "NotificationFragment");
		// CLEAR_TOP with NEW_TASK lets an existing IntroActivity be reused when started from the
		// notification, which lies outside any activity.
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// The stack builder object will contain an artificial back stack for the started Activity.
		// This ensures that navigating backward from the Activity leads out of your application to the Home screen.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(IntroActivity.class);
		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(resultIntent);
		// FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0, so the tap
		// always carries this intent's extras.
		resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification;
		mBuilder.setSmallIcon(R.drawable.ic_launcher).setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher));
		mBuilder.setContentIntent(resultPendingIntent);
		mBuilder.setAutoCancel(true);

		// From API 16 the big-text style shows the full message when expanded, and the content
		// text shows the collapsed line. A missing "title" or "message" key yields null text.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mBuilder.setContentTitle(msg.getString("title")).
			setStyle(new Notification.BigTextStyle().bigText(msg.getString("message"))).
			setContentText(msg.getString("message"));
			// LED timing is written onto the built notification: 300 ms on, then 1000 ms off.
			notification = mBuilder.build();
			notification.ledOnMS = 300;
			notification.ledOffMS = 1000;
			mNotificationManager.notify(NOTIFICATION_VOICE, notification);
		} else {
			// Below API 16 no title or text is taken from the bundle; the notification carries
			// only the icons, the tap action and auto-cancel.
			notification = mBuilder.getNotification();
			notification.ledOnMS = 300;
			notification.ledOffMS = 1000;
			mNotificationManager.notify(NOTIFICATION_VOICE, notification);
		}
	}

	/**
	 * Linear search of the list by key. Returns -1 when the key is absent, and alert_id must be
	 * non-null for contentEquals.
	 */
	private int indexKey(List<Pair<String, String>> list, String alert_id) {
		for(int i = 0; i < list.size(); i++) {
			Pair<String, String> pair = list.get(i);
			if (pair.first.contentEquals(alert_id)) return i;
		}
		return -1;
	}

	/**
	 * Replaces by id: an existing pair is removed and the new one appended, so the list stays
	 * ordered by last update. For example, [(a,x),(b,y)] after setNotifications(a,z) becomes
	 * [(b,y),(a,z)].
	 */
	@SuppressWarnings("unused")
	private void setNotifications(String alert_id, String text) {
		Pair<String, String> pair;
		if (indexKey(mNotifications, alert_id) == -1) {
			pair = new Pair<String, String>(alert_id, text);
			mNotifications.add(pair);
		} else {
			mNotifications.remove(indexKey(mNotifications, alert_id));
			pair = new Pair<String, String>(alert_id, text);
			mNotifications.add(pair);
		}
	}

	/**
	 * Uses the same remove-and-append scheme as setNotifications, applied to the task list.
	 */
	@SuppressWarnings("unused")
	private void setNotificationsTasks(String task_id, String text) {
		Pair<String, String> pair;
		if (indexKey(mNotificationsTasks, task_id) == -1) {
			pair = new Pair<String, String>(task_id, text);
			mNotificationsTasks.add(pair);
		} else {
			mNotificationsTasks.remove(indexKey(mNotificationsTasks, task_id));
			pair = new Pair<String, String>(task_id, text);
			mNotificationsTasks.add(pair);
		}
	}
}
