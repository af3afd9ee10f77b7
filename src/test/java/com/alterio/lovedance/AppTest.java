/*
 * Base for the Robolectric tests. Before each test it mounts external storage with room, starts a
 * version server over a new temporary folder, and writes the config files the app reads first. The
 * ver map holds every version XML field in insertion order; a test edits it, and launch serves it
 * as version8.xml and then builds the activity. Helpers spin the main looper until a condition
 * holds, read the newest message box, and build payloads such as MD5 sums and one-entry zips.
 */
package com.alterio.lovedance;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;
import com.ztgame.zghwd.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import versionserver.VersionServer;

/** Set-up shared by the tests: a mounted SD card with room, the stubs/ version server, urlxml.txt pointing at it. */
public abstract class AppTest {
	@Rule
	public TemporaryFolder www = new TemporaryFolder();
	protected VersionServer server;
	/** the game's data folder: getExternalFilesDir + dirbase */
	protected File data;
	/** the version XML's values */
	protected Map<String, String> ver = new LinkedHashMap<>();

	@Before
	public void startServer() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers the storage root with equal total, free and available block counts so space
		// checks pass; apkUpdateRefusals registers it again, small.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		server = new VersionServer(www.getRoot());
		data = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "ztgame/zghwd");
		// Points the app at this test's server; urlxml.txt holds the version file's full URL.
		write(new File(data, "config/urlxml.txt"), (server.getUrl() + "version8.xml").getBytes());
		// Tests that want the built-in pack unpacked delete this flag before launching.
		write(new File(data, "config/isFirst9.txt"), "true".getBytes());
		// Name and value pairs; md5apk and md5allres stay empty until a test puts in a real sum,
		// and section 1 means a single server.
		String[] values = { "apkver", "1", "resver", "0", "allresver", "0", "ismaintain", "0", "strmaintain", "服务器维护中",
				"isopen", "1", "stropen", "服务器未开放", "apkurl", server.getUrl() + "game.apk", "resurl", server.getUrl() + "res/",
				"dirbase", "/ztgame/zghwd/", "md5apk", "", "md5allres", "", "section", "1", "sectionname1", "一区",
				"sectionip1", "127.0.0.1", "iver", "100", "uploadip", "127.0.0.2", "uploadport", "8001",
				"downloadip", "127.0.0.3", "downloadport", "8002" };
		for (int i = 0; i < values.length; i += 2) {
			ver.put(values[i], values[i + 1]);
		}
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	/** The version XML of the values in ver. */
	protected byte[] xml() {
		// Values go in unescaped, so apkver <2 yields malformed XML, which
		// versionCheckFailuresShowTheirBox relies on.
		StringBuilder xml = new StringBuilder("<version>");
		for (Map.Entry<String, String> e : ver.entrySet()) {
			xml.append('<').append(e.getKey()).append('>').append(e.getValue()).append("</").append(e.getKey()).append('>');
		}
		return xml.append("</version>").toString().getBytes(StandardCharsets.UTF_8);
	}

	protected LoveDanceActivity launch() throws Exception {
		serve("version8.xml", xml());
		// Closes a box left by an earlier launch, so message() sees only the new activity's
		// dialogs.
		if (ShadowDialog.getLatestDialog() != null) {
			ShadowDialog.getLatestDialog().dismiss();
		}
		return Robolectric.buildActivity(LoveDanceActivity.class).setup().get();
	}

	protected LoveDanceActivity launchToGame() throws Exception {
		LoveDanceActivity activity = launch();
		waitFor(() -> inGame(activity));
		return activity;
	}

	/** Clicks a button of the latest message box. */
	protected static void click(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	protected void serve(String name, byte[] bytes) throws Exception {
		write(new File(www.getRoot(), name), bytes);
	}

	protected static void write(File file, byte[] bytes) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
	}

	protected static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Runs the main looper until the condition holds, for 20 s at most. */
	protected static void waitFor(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Runs tasks posted to the main thread, such as dialog updates sent from download
			// threads, before each check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** Waits for the update's message box and returns its text. */
	protected static String box() throws Exception {
		waitFor(() -> message() != null);
		return message();
	}

	protected static String message() {
		Dialog d = ShadowDialog.getLatestDialog();
		TextView t = d == null ? null : (TextView) d.findViewById(R.id.l5_dialog_message);
		// Null when there is no dialog, it has no message view, or it is hidden, so box() waits
		// for a message box that is actually shown.
		return t == null || !d.isShowing() ? null : t.getText().toString();
	}

	protected static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	protected static boolean inGame(LoveDanceActivity activity) {
		// The game counts as on screen once the content view's first child is the Unity player
		// view.
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer;
	}

	protected static String md5(byte[] bytes) throws Exception {
		// Same lowercase 32-digit form as MD5Util, so test sums compare as plain strings.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
	}

	/**
	 * One entry holding the text as UTF-8, used as a resource pack.
	 */
	protected static byte[] zip(String name, String text) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
		zip.close();
		return out.toByteArray();
	}
}
