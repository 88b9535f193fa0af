/*
 * Checks print settings. PrintConfig.main must print one config and then a changed clone, and its
 * standard output is captured for that. A page-number choice must read back from a saved
 * properties file. Deleting the default setting must leave a listed setting as the default.
 */
package cn.zentarix.printer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.zentarix.printer.utils.PrintConfig;
import cn.zentarix.printer.utils.PrintConfigUtils;
import cn.zentarix.printer.utils.ServerUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PrintConfigTest {

	@BeforeAll
	static void start() throws Exception {
		Desktop.start();
	}

	@Test
	void mainPrintsAConfigAndItsChangedClone() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for a UTF-8 buffer and restored in finally, even when main throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			PrintConfig.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// \R splits on any line break, so the check works with both Unix and Windows line ends.
		String[] lines = printed.toString(StandardCharsets.UTF_8).split("\\R");
		assertEquals("打印机:Foxprinter,ID:null,宽:100,高:150,左:0,上:0,右:0,下:0,pdf:null,Orien:1", lines[0]);
		assertEquals("打印机:这是测试,ID:null,宽:100,高:100,左:0,上:0,右:0,下:10,pdf:null,Orien:1", lines[1]);
	}

	@Test
	void pageNumberChoiceIsReadBackFromTheSavedSetting() throws Exception {
		PrintConfig config = new PrintConfig();
		config.setWidth(33);
		config.setHeight(44);
		config.setPrintname("PDF");
		config.setPageNo(true);
		assertTrue(PrintConfigUtils.getInstance().createPrintConfig(config));
		Properties saved = new Properties();
		// A setting is saved as config_<width>_<height>.properties under app/config.
		try (InputStream is = new FileInputStream("app/config/config_33_44.properties")) {
			saved.load(is);
		}
		PrintConfig read = ServerUtils.getPrintConfig(saved);
		assertTrue(read.isPageNo());
		// Reading a saved page-number choice also sets printNum to "yes".
		assertEquals("yes", read.getPrintNum());
	}

	@Test
	void aDeletedDefaultSettingIsNoLongerTheDefault() throws Exception {
		PrintConfigUtils utils = PrintConfigUtils.getInstance();
		PrintConfig first = utils.getPrintConfig("100_100");
		PrintConfig config = new PrintConfig();
		config.setWidth(31);
		config.setHeight(41);
		config.setPrintname("PDF");
		config.setDefaultSetting(true);
		assertTrue(utils.createPrintConfig(config));
		try {
			assertTrue(utils.deletePrintConfig("31_41"));
			// Once the default is deleted, the config getPrintConfig(null) returns must still be
			// one of those listed.
			assertTrue(utils.list().contains(utils.getPrintConfig(null)));
		} finally {
			// The 100_100 setting is made the default again, so other tests still find it as the
			// default.
			first.setDefaultSetting(true);
			utils.updatePrintConfig(first, "100_100");
		}
	}
}
