package com.pelretro.bpointservice;

import com.bpoint.bluetooth.le.R;

/**
 * Aliases of the app's resource ids used by the service package.
 */
public final class Res {
	public static final class layout {
		public static final int apex_alarm_notification = R.layout.apex_alarm_notification;
		public static final int ormate_alarm_notification = R.layout.ormate_alarm_notification;
		public static final int air_notify_dialog = R.layout.air_notify_dialog;
		public static final int arky_lucky_cookie = R.layout.arky_lucky_cookie;
	}

	public static final class id {
		public static final int apex_alarm_snooze = R.id.apex_alarm_snooze;
		public static final int apex_alarm_stop = R.id.apex_alarm_stop;
		public static final int apex_alarm_time = R.id.apex_alarm_time;
		public static final int ok = R.id.ok;
		public static final int message = R.id.message;
		public static final int check_layout = R.id.check_layout;
		public static final int uncheck_layout = R.id.uncheck_layout;
		public static final int uncheck_icon = R.id.uncheck_icon;
		public static final int check_icon = R.id.check_icon;
		public static final int lucky_cookie_uncheck_text = R.id.lucky_cookie_uncheck_text;
		public static final int lucky_cookie_text = R.id.lucky_cookie_text;
	}

	public static final class string {
		public static final int comfort_co2_alarm_message = R.string.comfort_co2_alarm_message;
		public static final int comfort_voc_alarm_message = R.string.comfort_voc_alarm_message;
		public static final int arky_notification_feeding_title = R.string.arky_notification_feeding_title;
		public static final int arky_notification_temperature_title = R.string.arky_notification_temperature_title;
		public static final int arky_notification_lucky_title = R.string.arky_notification_lucky_title;
		public static final int arky_notification_temperature_high_hint = R.string.arky_notification_temperature_high_hint;
		public static final int arky_notification_temperature_low_hint = R.string.arky_notification_temperature_low_hint;
		public static final int arky_notification_lucky_hint = R.string.arky_notification_lucky_hint;
	}

	public static final class drawable {
		public static final int arky_image_lucky_cookie_open_2 = R.drawable.arky_image_lucky_cookie_open_2;
		public static final int arky_app_icon_withe = R.drawable.arky_app_icon_withe;
		public static final int arky_app_icon_withe_128x128 = R.drawable.arky_app_icon_withe_128x128;
	}
}
