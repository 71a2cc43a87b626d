/*
 * Registers the app's notification channels with the system on Android 8.0 (API 26) and above, and
 * does nothing on older versions. createNotificationChannels asks one private builder per channel
 * for a configured NotificationChannel and collects the non-null results. It then deletes the
 * channel under the retired audio id and registers the list in one call. Each builder pairs one
 * public id constant with a name and description from string resources, plus its own importance,
 * light and vibration settings.
 */
package com.belvinix.bookshelf.v4;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.belvinix.bookshelf.R;

import java.util.ArrayList;
import java.util.List;

public class DbNotificationChannels {

	/**
	 * Id of an audio channel that createNotificationChannels deletes on every run;
	 * AUDIO_CHANNEL_ID is a different string, so the audio channel built here is separate from the
	 * deleted one.
	 */
	private static final String DEPRECATED_AUDIO_CHANNEL_ID = "audio_channel_id";

	/**
	 * Channel ids are stable keys: the system stores the user's per-channel settings under them,
	 * so changing a value here creates a new channel rather than renaming the old one.
	 */
	public static final String DOWNLOADING_BOOKS_CHANNEL_ID = "downloading_books_channel_id";
	public static final String PUSH_NOTIFICATIONS_CHANNEL_ID = "push_notifications_channel_id";
	public static final String AUDIO_CHANNEL_ID = "audio_channel_id_v1";
	public static final String LOCATION_CHANNEL_ID = "location_channel_id";
	public static final String DAILY_QUOTE_CHANNEL_ID = "daily_quote_channel_id";
	public static final String STUDY_PLAN_NOTIFICATION_CHANNEL_ID = "study_plan_notification_channel_id";

	/**
	 * Can run on every start: for ids that already exist, the system keeps the user's settings and
	 * only updates the name and description.
	 */
	static void createNotificationChannels(Context appContext) {

		// Create notification channels only on API 26+.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return;

		NotificationManager notificationManager =
				(NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

		List<NotificationChannel> channels = new ArrayList<>();

		NotificationChannel downloadedBooksNotificationChannel = getDownloadedBooksNotificationChannel(appContext);
		// The builders return null only below API 26, which the early return above already rules
		// out, so all six channels are added.
		if (downloadedBooksNotificationChannel != null)
			channels.add(downloadedBooksNotificationChannel);

		NotificationChannel dailyQuoteNotificationChannel = getDailyQuoteNotificationChannel(appContext);
		if (dailyQuoteNotificationChannel != null)
			channels.add(dailyQuoteNotificationChannel);

		NotificationChannel audioNotificationChannel = getAudioNotificationChannel(appContext);
		if (audioNotificationChannel != null)
			channels.add(audioNotificationChannel);

		NotificationChannel locationNotificationchannel = getLocationNotificationChannel(appContext);
		if (locationNotificationchannel != null)
			channels.add(locationNotificationchannel);

		NotificationChannel pushNotificationChannel = getPushNotificationChannel(appContext);
		if (pushNotificationChannel != null)
			channels.add(pushNotificationChannel);

		NotificationChannel studyPlanChannel = getStudyPlanNotificationChannel(appContext);
		if (studyPlanChannel != null)
			channels.add(studyPlanChannel);

		// Removes the retired audio channel, together with any settings the user gave it, before
		// the current channels are registered.
		notificationManager.deleteNotificationChannel(DEPRECATED_AUDIO_CHANNEL_ID);

		notificationManager.createNotificationChannels(channels);
	}


	private static NotificationChannel getDownloadedBooksNotificationChannel(
			Context appContext) {
		// Create channels only on API 26+ or Android 8+
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return null;

		String channelName = appContext.getString(R.string.downloading_books_channel_name);
		String channelDesc = appContext.getString(R.string.downloading_books_channel_description);

		// IMPORTANCE_DEFAULT lets these notifications make sound but not appear as heads-up;
		// lights are turned off for download notices.
		NotificationChannel notificationChannel = new NotificationChannel(
				DOWNLOADING_BOOKS_CHANNEL_ID,
				channelName,
				NotificationManager.IMPORTANCE_DEFAULT);

		notificationChannel.setDescription(channelDesc);
		notificationChannel.enableLights(false);

		return notificationChannel;
	}

	private static NotificationChannel getDailyQuoteNotificationChannel(Context appContext) {
		// Create channels only on API 26+ or Android 8+
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return null;

		String channelName = appContext.getString(R.string.quote_of_the_day_channel_name);
		String channelDesc = appContext.getString(R.string.quote_of_the_day_channel_description);

		NotificationChannel notificationChannel = new NotificationChannel(
				DAILY_QUOTE_CHANNEL_ID,
				channelName,
				NotificationManager.IMPORTANCE_DEFAULT);

		notificationChannel.setDescription(channelDesc);
		notificationChannel.enableLights(true);
		notificationChannel.setLightColor(Color.GREEN);
		notificationChannel.enableVibration(true);

		return notificationChannel;
	}

	private static NotificationChannel getAudioNotificationChannel(Context appContext) {
		// Create channels only on API 26+ or Android 8+
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return null;

		String channelName = appContext.getString(R.string.audio_notification_name);
		String channelDesc = appContext.getString(R.string.audio_notification_description);

		// IMPORTANCE_LOW shows notifications without sound, and setSound(null, ...) also clears
		// the channel sound while keeping its current audio attributes, so audio notices stay
		// silent.
		NotificationChannel notificationChannel = new NotificationChannel(
				AUDIO_CHANNEL_ID,
				channelName,
				NotificationManager.IMPORTANCE_LOW);

		notificationChannel.setDescription(channelDesc);
		notificationChannel.enableLights(false);
		notificationChannel.setSound(null, notificationChannel.getAudioAttributes());
		return notificationChannel;
	}

	private static NotificationChannel getLocationNotificationChannel(Context appContext) {
		// Create channels only on API 26+ or Android 8+
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return null;

		String channelName = appContext.getString(
				R.string.location_channel_name);
		String channelDesc = appContext.getString(
				R.string.location_channel_description);

		// The only channel built with IMPORTANCE_HIGH, which allows heads-up display, together
		// with a green light and vibration.
		NotificationChannel notificationChannel = new NotificationChannel(
				LOCATION_CHANNEL_ID,
				channelName,
				NotificationManager.IMPORTANCE_HIGH);

		notificationChannel.setDescription(channelDesc);
		notificationChannel.enableLights(true);
		notificationChannel.setLightColor(Color.GREEN);
		notificationChannel.enableVibration(true);

		return notificationChannel;
	}

	private static NotificationChannel getPushNotificationChannel(Context appContext) {
		// Create channels only on API 26+ or Android 8+
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return null;

		String channelName = appContext.getString(R.string.push_notifications_channel_name);
		String channelDesc = appContext.getString(R.string.push_notifications_channel_description);

		// The push and study plan channels share the same settings: default importance and a green
		// light, with vibration not enabled, unlike the daily quote channel.
		NotificationChannel notificationChannel = new NotificationChannel(
				PUSH_NOTIFICATIONS_CHANNEL_ID,
				channelName,
				NotificationManager.IMPORTANCE_DEFAULT);

		notificationChannel.setDescription(channelDesc);
		notificationChannel.enableLights(true);
		notificationChannel.setLightColor(Color.GREEN);

		return notificationChannel;
	}

	private static NotificationChannel getStudyPlanNotificationChannel(Context appContext) {
		// Create channels only on API 26+ or Android 8+
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return null;

		String channelName = appContext.getString(R.string.study_plan_notifications_channel_name);
		String channelDesc = appContext.getString(R.string.study_plan_notifications_channel_description);

		NotificationChannel notificationChannel = new NotificationChannel(
				STUDY_PLAN_NOTIFICATION_CHANNEL_ID,
				channelName,
				NotificationManager.IMPORTANCE_DEFAULT);

		notificationChannel.setDescription(channelDesc);
		notificationChannel.enableLights(true);
		notificationChannel.setLightColor(Color.GREEN);

		return notificationChannel;
	}
}
