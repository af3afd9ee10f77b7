package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics SDK: the shell's calls are accepted and nothing is reported.
 */
public class MobclickAgent {
	public static void onEvent(Context context, String eventId) {
	}

	public static void onPause(Context context) {
	}

	public static void onResume(Context context) {
	}
}
