/*
 * Checks updates against the version file served by Desktop. At startup a newer version must have
 * been offered with its title and description. Versions that are the same or older must offer
 * nothing. The installer must download into today's folder and move the progress bar to its full
 * length.
 */
package cn.zentarix.printer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import cn.zentarix.printer.utils.ServerUtils;
import cn.zentarix.printer.utils.Version;
import cn.zentarix.printer.view.MainFrame;

import com.google.gson.Gson;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JProgressBar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UpdateTest {
	private static Version served;

	@BeforeAll
	static void start() throws Exception {
		Desktop.start();
		// Gson fills Version from the same bytes the server answers at startup.
		served = new Gson().fromJson(new String(Desktop.versionFile, StandardCharsets.UTF_8), Version.class);
	}

	@Test
	void newerVersionAtStartIsOfferedWithItsTitleAndDescription() {
		assertEquals(served.getTitle(), Desktop.updateTitle);
		assertEquals(served.getDesc(), Desktop.updateMessage);
	}

	@Test
	void sameOrOlderVersionOffersNothing() throws Exception {
		byte[] newer = Desktop.versionFile;
		// updateVersion is private, so it is called by reflection.
		Method check = MainFrame.class.getDeclaredMethod("updateVersion");
		check.setAccessible(true);
		try {
			// Each version in turn is served in place of the newer one.
			for (String version : new String[] { "2.0.1", "1.10.0" }) {
				Desktop.versionFile = ("{\"version\": \"" + version + "\"}").getBytes(StandardCharsets.UTF_8);
				Thread thread = new Thread(() -> {
					try {
						check.invoke(Desktop.frame);
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException(e);
					}
				});
				thread.start();
				// An offer would block the thread in a dialog, so a thread still alive after 10 s
				// means that version was offered.
				thread.join(10000);
				assertFalse(thread.isAlive(), version + " was offered");
			}
		} finally {
			// The newer version is served again, so other tests see the original file.
			Desktop.versionFile = newer;
		}
	}

	@Test
	void installerIsDownloadedIntoTodaysFolderWithTheBarMoving() throws Exception {
		byte[] installer = Files.readAllBytes(Paths.get(System.getProperty("basedir"), "stubs", "update", "app", "setup.exe"));
		JProgressBar bar = new JProgressBar();
		String file = ServerUtils.getTodayFilePath("setup.exe");
		// The url comes from the served version file.
		ServerUtils.download(bar, served.getUrl(), file);
		assertArrayEquals(installer, Files.readAllBytes(Paths.get(file)));
		// The bar's maximum must be the installer's size, and its final value must reach it.
		assertEquals(installer.length, bar.getMaximum());
		assertEquals(installer.length, bar.getValue());
	}
}
