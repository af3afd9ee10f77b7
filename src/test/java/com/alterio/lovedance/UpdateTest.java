package com.alterio.lovedance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends AppTest {
	@Test
	public void oneSectionGoesStraightToTheGame() throws Exception {
		LoveDanceActivity activity = launch();
		waitFor(() -> inGame(activity));
		String ini = read(new File(data, "config/Servers.ini"));
		assertTrue(ini, ini.contains("serverIp=127.0.0.1"));
		assertTrue(ini, ini.contains("UploadIp=127.0.0.2"));
		assertTrue(ini, ini.contains("DownloadPort=8002"));
		assertEquals("一区", activity.getServerInfo());
	}
}
