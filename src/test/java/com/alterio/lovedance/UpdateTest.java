/*
 * Robolectric tests of the update flow; each changes AppTest's ver map or the served files before
 * launching. They cover refusals that end in a message box, server sections, the first-run pack,
 * APK download with MD5 check and install, resource packs taken one at a time or as a whole pack,
 * and resuming from a saved Config. The install shows up as an ACTION_VIEW intent whose file must
 * match the expected bytes.
 */
package com.alterio.lovedance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.alterio.autoupdate.AutoUpdate;
import com.alterio.autoupdate.Config;
import com.alterio.autoupdate.ConfigFactory;
import com.alterio.autoupdate.Piece;
import com.ztgame.zghwd.R;

import java.io.File;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The update: version check, server choice, first-run pack, APK and resource updates, resume, game start. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends AppTest {
	@Test
	public void oneSectionGoesStraightToTheGame() throws Exception {
		LoveDanceActivity activity = launchToGame();
		String ini = read(new File(data, "config/Servers.ini"));
		// The section's address and the upload and download endpoints from the version XML all end
		// up in Servers.ini.
		assertTrue(ini, ini.contains("serverIp=127.0.0.1"));
		assertTrue(ini, ini.contains("UploadIp=127.0.0.2"));
		assertTrue(ini, ini.contains("DownloadPort=8002"));
		assertEquals("一区", activity.getServerInfo());
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}

	@Test
	public void versionCheckFailuresShowTheirBox() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		launch();
		assertEquals(string(R.string.l5_no_sdcard), box());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// <2 makes the served XML malformed, which is reported like an unreachable server.
		ver.put("apkver", "<2");
		launch();
		assertEquals(string(R.string.l5_server_connection_failed), box());

		ver.put("apkver", "1");
		// With the server stopped the version file cannot be fetched at all.
		server.stop();
		launch();
		assertEquals(string(R.string.l5_server_connection_failed), box());
	}

	@Test
	public void firstRunCleansStaleDownloads() throws Exception {
		// Leftover packs, a partial file and a download config from an earlier run; only keep.txt
		// matches none of them and is expected to survive.
		for (String name : new String[] { "1.zip", "2.zip_", "2.zip_config", "keep.txt" }) {
			write(new File(data, "config/" + name), new byte[1]);
		}
		launchToGame();
		assertEquals(Arrays.asList("Servers.ini", "clean.txt", "isFirst9.txt", "keep.txt", "urlxml.txt", "version8.txt"),
				Arrays.asList(new File(data, "config").list()).stream().sorted().toList());
	}

	@Test
	public void apkFarAheadOfTheServerSwitchesToTheTestVersionUrl() throws Exception {
		// Served before ver changes, so test8.xml keeps apkver 1 and iver 100, while version8.xml
		// served at launch carries apkver 0 and iver 1.
		serve("test8.xml", xml());
		ver.put("apkver", "0");
		ver.put("iver", "1");
		// The first launch stops at the storage box; the check then runs again directly against
		// test8.xml's URL.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		LoveDanceActivity activity = launch();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new AutoUpdate(activity, R.drawable.app_icon, "", server.getUrl() + "test8.xml", activity).Check();
		waitFor(() -> inGame(activity));
	}

	@Test
	public void severalSectionsLetThePlayerChoose() throws Exception {
		ver.put("section", "2");
		ver.put("sectionname2", "二区");
		ver.put("sectionip2", "127.0.0.9");
		LoveDanceActivity activity = launch();
		ShadowActivity shadow = shadowOf(activity);
		waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
		Intent list = shadow.getNextStartedActivityForResult().intent;
		// With two sections the app opens the server list for a result and passes the section
		// count.
		assertEquals(2, list.getIntExtra("section", 0));

		SelectServerActivity select = Robolectric.buildActivity(SelectServerActivity.class, list).setup().get();
		ListView rows = select.getListView();
		assertEquals(2, rows.getAdapter().getCount());
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		Intent chosen = shadowOf(select).getResultIntent();
		assertEquals("127.0.0.9", chosen.getStringExtra("serverIp"));
		// The choice is also stored as the last server.
		assertEquals("二区", select.getTLastServer("tLastServer"));

		// Passing the list's result back lets the update go on to the game with the chosen server.
		shadow.receiveResult(list, Activity.RESULT_OK, chosen);
		waitFor(() -> inGame(activity));
		assertTrue(read(new File(data, "config/Servers.ini")).contains("serverIp=127.0.0.9"));
		assertEquals("二区", activity.getServerInfo());
	}

	@Test
	public void serverListArrowsLastServerAndBack() throws Exception {
		// The arrays are indexed from 1 with slot 0 unused, matching the section numbers in the
		// version XML.
		Intent list = new Intent().putExtra("section", 2).putExtra("sectionIp", new String[] { null, "127.0.0.1", "127.0.0.9" })
				.putExtra("sectionName", new String[] { null, "一区", "二区" });
		SelectServerActivity first = Robolectric.buildActivity(SelectServerActivity.class, list).setup().get();
		View rows = first.findViewById(R.id.ddl_activity_lauout);
		// With no last server stored, the full list is open at first.
		assertEquals(View.VISIBLE, rows.getVisibility());
		first.findViewById(R.id.activity_images).performClick();
		assertEquals(View.GONE, rows.getVisibility());
		first.findViewById(R.id.ddl_sel_ser_list_back).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(first).getResultCode());

		// A stored last server makes the next list open collapsed with that server's row shown;
		// the arrow toggles between the two.
		first.saveTLastServer("二区", "127.0.0.9");
		SelectServerActivity again = Robolectric.buildActivity(SelectServerActivity.class, list).setup().get();
		rows = again.findViewById(R.id.ddl_activity_lauout);
		View last = again.findViewById(R.id.activity_select_service);
		assertEquals(View.GONE, rows.getVisibility());
		again.findViewById(R.id.ddl_activity_images).performClick();
		assertEquals(Arrays.asList(View.VISIBLE, View.GONE), Arrays.asList(rows.getVisibility(), last.getVisibility()));
		again.findViewById(R.id.ddl_activity_images).performClick();
		assertEquals(Arrays.asList(View.GONE, View.VISIBLE), Arrays.asList(rows.getVisibility(), last.getVisibility()));
		last.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
		assertEquals("127.0.0.9", shadowOf(again).getResultIntent().getStringExtra("serverIp"));
		assertEquals("二区", shadowOf(again).getResultIntent().getStringExtra("serverName"));
	}

	@Test
	public void closedServersShowTheirMessage() throws Exception {
		ver.put("ismaintain", "1");
		launch();
		assertEquals("服务器维护中", box());

		ver.put("ismaintain", "0");
		ver.put("isopen", "0");
		LoveDanceActivity activity = launch();
		assertEquals("服务器未开放", box());
		// Servers.ini is already written when the not-open box shows, yet the game does not start.
		assertTrue(new File(data, "config/Servers.ini").exists());
		assertFalse(inGame(activity));
	}

	@Test
	public void firstRunUnpacksTheBuiltInPack() throws Exception {
		// Removing the first-run flag makes the app unpack the built-in pack; the flag is written
		// again afterwards.
		new File(data, "config/isFirst9.txt").delete();
		launchToGame();
		assertEquals("placeholder resource pack\n", read(new File(data, "readme.txt")));
		assertTrue(new File(data, "config/isFirst9.txt").exists());
	}

	@Test
	public void newApkIsDownloadedCheckedAndInstalled() throws Exception {
		// 150000 random bytes from seed 1, served as the new APK and matched by their MD5.
		byte[] apk = bytes(150000, 1);
		serve("game.apk", apk);
		ver.put("apkver", "2");
		ver.put("md5apk", md5(apk));
		LoveDanceActivity activity = launch();
		assertEquals(string(R.string.l5_new_version_why), box());
		click(R.id.l5_dialog_yes);
		assertInstalled(activity, apk);
	}

	@Test
	public void apkUpdateRefusals() throws Exception {
		// Only 10 free and available blocks, too few for the APK.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 10, 10);
		ver.put("apkver", "2");
		launch();
		assertEquals(string(R.string.l5_storage_space_short), box());

		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		byte[] apk = bytes(50000, 2);
		ver.put("md5apk", md5(apk));
		// Serves bytes other than the ones md5apk describes, so the first download fails its check
		// and shows the download error box.
		serve("game.apk", bytes(50000, 3));
		LoveDanceActivity activity = launch();
		box();
		click(R.id.l5_dialog_yes);
		waitFor(() -> string(R.string.l5_down_error).equals(message()));
		// Once the right bytes are served, yes on the same box retries and installs.
		serve("game.apk", apk);
		click(R.id.l5_dialog_yes);
		assertInstalled(activity, apk);
	}

	@Test
	public void resourcePacksAreFetchedOneAfterAnother() throws Exception {
		byte[] one = zip("a.txt", "一");
		byte[] two = zip("b.txt", "二");
		serve("res/1.zip", one);
		serve("res/2.zip", two);
		ver.put("resver", "2");
		// One MD5 key per resource version, numbered from 1.
		ver.put("md5res1", md5(one));
		ver.put("md5res2", md5(two));
		LoveDanceActivity activity = launch();
		assertEquals(string(R.string.l5_new_res_why), box());
		click(R.id.l5_dialog_yes);
		waitFor(() -> inGame(activity));
		assertEquals("一", read(new File(data, "a.txt")));
		// version8.txt ends at the last pack's version, and the finished pack is removed from
		// config.
		assertEquals("2", read(new File(data, "config/version8.txt")));
		assertFalse(new File(data, "config/2.zip").exists());
	}

	@Test
	public void farBehindTakesTheWholePack() throws Exception {
		byte[] all = zip("all.txt", "全部");
		serve("res/all.zip", all);
		// With allresver 2 set, the test expects all.zip to be fetched instead of numbered packs
		// and the local version to end at resver 3.
		ver.put("resver", "3");
		ver.put("allresver", "2");
		ver.put("md5allres", md5(all));
		LoveDanceActivity activity = launch();
		box();
		click(R.id.l5_dialog_yes);
		waitFor(() -> inGame(activity));
		assertEquals("全部", read(new File(data, "all.txt")));
		assertEquals("3", read(new File(data, "config/version8.txt")));
	}

	@Test
	public void brokenDownloadResumesWithoutAPrompt() throws Exception {
		byte[] local = bytes(200000, 4);
		byte[] remote = bytes(200000, 5);
		// The expected file keeps the first 100000 local bytes and takes the rest from the server,
		// which shows that only the missing ranges are fetched.
		byte[] expected = Arrays.copyOf(local, 200000);
		System.arraycopy(remote, 100000, expected, 100000, 100000);
		serve("game.apk", remote);
		ver.put("apkver", "2");
		ver.put("md5apk", md5(expected));
		String save = new File(data, "config/game.apk").getPath();
		// The partial download is the save path plus an underscore.
		write(new File(save + "_"), Arrays.copyOf(local, 100000));
		Config config = ConfigFactory.createConfig("2", "game", server.getUrl() + "game.apk", save, 200000, 3);
		// The first piece is finished because its pos is past its end; the other two are untouched
		// and cover 100000 to 199999.
		config.savePieces(Arrays.asList(new Piece(0, 100000, 99999), new Piece(100000, 100000, 189999),
				new Piece(190000, 190000, 199999)));
		// No yes click is needed, because the saved config makes the download resume on launch.
		LoveDanceActivity activity = launch();
		assertInstalled(activity, expected);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// None of the shown dialogs is a message box, so no prompt appeared.
			assertNull(d.findViewById(R.id.l5_dialog_message));
		}
	}

	private void assertInstalled(LoveDanceActivity activity, byte[] apk) throws Exception {
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent points at the saved APK, whose bytes must equal the expected ones.
		assertArrayEquals(apk, java.nio.file.Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	private static byte[] bytes(int size, long seed) {
		byte[] b = new byte[size];
		new Random(seed).nextBytes(b);
		return b;
	}
}
