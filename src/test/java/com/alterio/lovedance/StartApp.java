/*
 * A single Robolectric run from launch to the game that prints the log and the written
 * Servers.ini, meant for reading by eye rather than for checking details.
 */
package com.alterio.lovedance;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The README's start: a fresh app from launch to the Unity view, printing what it goes through. */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTest {
	@Test
	public void start() throws Exception {
		// Sends Robolectric's log to standard out, so the app's own log lines appear in the run.
		ShadowLog.stream = System.out;
		System.out.println("version server: " + server.getUrl() + "version8.xml");
		System.out.println("launch LoveDanceActivity");
		LoveDanceActivity activity = launch();
		waitFor(() -> inGame(activity));
		System.out.println("config/Servers.ini:\n" + read(new File(data, "config/Servers.ini")));
		System.out.println("game started: the Unity player's view is on screen, server " + activity.getServerInfo());
		assertTrue(inGame(activity));
	}
}
