/*
 * Robolectric tests of the screens around the download. Most first launch into the game, then call
 * the activity's public entry points directly and check the started intents, the dialogs, the
 * Unity messages read from the log and the files on disk. The repair test swaps in its own handler
 * to record the order of the messages and whether the data folder exists when each one arrives.
 */
package com.alterio.lovedance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alterio.photo.activity.CameraActivity;
import com.ztgame.zghwd.R;

import alterio.phone.message.PhoneGLSurfaceView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The screens and calls around the update: launch, birthday, repair, photo and the calls from Unity. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTest {
	@Test
	public void launchShowsTheGlViewInTheMainLayout() throws Exception {
		// With storage removed the update stops at its storage box, so the layout is checked
		// without running a download.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		LoveDanceActivity activity = launch();
		LinearLayout layout = (LinearLayout) activity.findViewById(R.id.activity_layout);
		assertTrue(layout.getChildAt(0) instanceof PhoneGLSurfaceView);
	}

	@Test
	public void noNetworkAsksToSetItUp() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Saved before clearing, so the test can restore the network later.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		LoveDanceActivity activity = launch();
		assertEquals("网络未连接,请设置网络", box());
		// Here the negative button reads as an exit rather than a cancel.
		assertEquals("退  出", ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.l5_dialog_no)).getText());
		click(R.id.l5_dialog_yes);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_SETTINGS, settings.getAction());

		// the network is set up; the settings screen returns a cancelled result and the update goes on
		shadowOf(connectivity).setActiveNetworkInfo(network);
		// The test expects the update to go on even though settings returns RESULT_CANCELED.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
		waitFor(() -> inGame(activity));
	}

	@Test
	public void birthdaySendsTheDateToUnity() throws Exception {
		LoveDanceActivity activity = launchToGame();
		activity.showBirthdaySet();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		BirthdayActivity birthday = Robolectric.buildActivity(BirthdayActivity.class, intent).setup().get();
		((DatePicker) birthday.findViewById(R.id.dp0)).updateDate(2001, 2, 14);
		birthday.findViewById(R.id.bt0).performClick();
		// updateDate took month 2 counted from 0, so Unity gets month 3; day, month and year are
		// sent in that order.
		assertEquals(Arrays.asList("UnitySendMessage CreateRole.GetAndroidMsgDay(14)",
				"UnitySendMessage CreateRole.GetAndroidMsgMonth(3)", "UnitySendMessage CreateRole.GetAndroidMsgYear(2001)"),
				unityMessages());
		assertTrue(birthday.isFinishing());

		// A fresh activity from the same intent; its other button closes it without sending, so
		// the count stays at 3.
		birthday = Robolectric.buildActivity(BirthdayActivity.class, intent).setup().get();
		birthday.findViewById(R.id.bt1).performClick();
		assertTrue(birthday.isFinishing());
		assertEquals(3, unityMessages().size());
	}

	@Test
	public void birthdayYearsStayIn1900To2012() throws Exception {
		// The calendar is a static field reached by reflection; storing 2020 shows the picker
		// falls back to 1990-01-01 for a date outside its range.
		java.lang.reflect.Field stored = BirthdayActivity.class.getDeclaredField("m_Calendar");
		stored.setAccessible(true);
		((Calendar) stored.get(null)).set(2020, 5, 1);
		BirthdayActivity birthday = Robolectric.buildActivity(BirthdayActivity.class).setup().get();
		DatePicker picker = (DatePicker) birthday.findViewById(R.id.dp0);
		assertEquals(Arrays.asList(1990, 0, 1), Arrays.asList(picker.getYear(), picker.getMonth(), picker.getDayOfMonth()));

		// 2013 is past the last allowed year and the picker wraps to 1900; the label shows a
		// two-digit year and a 1-based month, 00-06-09.
		picker.updateDate(2013, 5, 9);
		assertEquals(1900, picker.getYear());
		assertTrue(((TextView) birthday.findViewById(R.id.tv0)).getText().toString().startsWith("00-06-09"));
	}

	@Test
	public void repairShowsProgressDeletesTheDataThenExits() throws Exception {
		LoveDanceActivity activity = launchToGame();
		List<String> seen = new ArrayList<>();
		// Keeps the app's handler so message 2 can still reach it and open its progress dialog.
		Handler app = activity.mHandler;
		activity.mHandler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				seen.add(msg.what + (data.exists() ? " data" : " deleted"));
				if (msg.what == 2) {
					// Message 1 is only recorded, never passed on to the app's handler.
					app.handleMessage(msg);
				}
			}
		};
		activity.getShowChooseOptions();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancel posts no message and leaves the data folder in place.
		assertTrue(seen.isEmpty() && data.exists());

		activity.getShowChooseOptions();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> seen.size() == 2);
		// Only the number is checked for message 2, since the removal thread may already have run
		// by the time the looper delivers it.
		assertEquals("2", seen.get(0).substring(0, 1));
		assertEquals("1 deleted", seen.get(1));
		// The forwarded message 2 made the app's handler show a ProgressDialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
	}

	@Test
	public void cameraSavesThePictureAsPng() throws Exception {
		LoveDanceActivity activity = launchToGame();
		File png = new File(data, "photo.png");
		// The camera intent carries roleId and the savePath that CameraActivity later writes to.
		activity.captureTexture((byte) 1, "role7", png.getPath());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("role7", intent.getStringExtra("roleId"));

		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
		Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// A cancelled capture finishes at once and writes no file.
		shadowOf(camera).receiveResult(capture, Activity.RESULT_CANCELED, null);
		assertTrue(camera.isFinishing());
		assertFalse(png.exists());

		camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
		Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// The bitmap comes back in the data extra, where CameraActivity reads it.
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", picture));
		assertTrue(png.length() > 0);
	}

	@Test
	public void callsFromUnity() throws Exception {
		LoveDanceActivity activity = launchToGame();
		byte[] photo = { 1, 2, 3 };
		String path = activity.savePhoto(photo, "face.png");
		// savePhoto writes to the external storage root under the given name and returns that
		// path.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "face.png").getPath(), path);
		assertArrayEquals(photo, Files.readAllBytes(new File(path).toPath()));

		activity.showToast("欢迎回来");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("欢迎回来", ShadowToast.getTextOfLatestToast());
		assertEquals("一区", activity.getServerInfo());
		// The SD card path given to Unity is the app's external files folder, not the storage
		// root.
		assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), activity.getSDCardPath());
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("13800000000");
		assertEquals("13800000000", activity.getPlayerPhoneNumber());
	}

	private static List<String> unityMessages() {
		// Unity calls are seen through the UnityPlayer log tag; only UnitySendMessage lines are
		// kept, in order.
		return ShadowLog.getLogsForTag("UnityPlayer").stream().map(l -> l.msg)
				.filter(m -> m.startsWith("UnitySendMessage")).collect(Collectors.toList());
	}
}
