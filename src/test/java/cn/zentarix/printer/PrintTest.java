/*
 * Sends print jobs to the running program and checks the PDF printer's output, the log and
 * /printResult. Setup saves two settings. The Label printer gets 100*150 with a 5 mm left margin
 * and page numbers, and the Missing printer gets 70*50. Results read "1" for printed, "2" for
 * failed and "0" for an unknown postId. The program's main window is also used to print a test
 * page.
 */
package cn.zentarix.printer;

import static cn.zentarix.printer.Desktop.http;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.zentarix.printer.utils.PrintConfig;
import cn.zentarix.printer.utils.PrintConfigUtils;
import cn.zentarix.printer.utils.ServerUtils;

import java.awt.image.BufferedImage;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PrintTest {

	@BeforeAll
	static void start() throws Exception {
		Desktop.start();
		// Settings are looked up by label size, so labelSize=100*150 selects this one.
		PrintConfig label = setting(100, 150, "Label");
		label.setLeft(5);
		label.setPageNo(true);
		label.setPrintNum("yes");
		PrintConfigUtils.getInstance().createPrintConfig(label);
		PrintConfigUtils.getInstance().createPrintConfig(setting(70, 50, "Missing"));
	}

	private static PrintConfig setting(int width, int height, String printer) {
		PrintConfig config = new PrintConfig();
		config.setWidth(width);
		config.setHeight(height);
		config.setPrintname(printer);
		return config;
	}

	private static void print(String postId, String params) throws Exception {
		// The postId goes first, and the reply must match this text exactly.
		assertEquals("{succces:'0'}", http("POST", "/print", "postId=" + postId + "&" + params));
	}

	private static String html(String text) throws Exception {
		return "content=" + URLEncoder.encode("<div><h2>" + text + "</h2></div>", "UTF-8");
	}

	private static String result(String postId) throws Exception {
		return http("GET", "/printResult?postId=" + postId, null);
	}

	@Test
	void htmlLabelPrintsOnTheSettingOfItsSizeWithItsMarginOnOnePage() throws Exception {
		long before = Desktop.printedCount();
		print("H1", "labelSize=100*150&" + html("label H1"));
		Path printed = Desktop.printed(before);
		assertArrayEquals(new long[] { 100, 150 }, Desktop.pageSize(printed));
		try (PDDocument document = PDDocument.load(printed.toFile())) {
			assertEquals(1, document.getNumberOfPages());
			// At 254 dpi one millimetre is 10 pixels.
			BufferedImage page = new PDFRenderer(document).renderImageWithDPI(0, 254);
			// Finds the first column with a dark pixel (blue channel below 128) within the top 200
			// pixels, that is 20 mm. A left margin at x = 50 gives 50 / 10 = 5 mm.
			int left = IntStream.range(0, page.getWidth()).filter(x -> IntStream.range(0, 200)
					.anyMatch(y -> (page.getRGB(x, y) & 0xff) < 128)).findFirst().getAsInt();
			assertEquals(5, Math.round(left / 10.0), "left margin in mm");
		}
		Desktop.waitFor(() -> Desktop.log().contains("[100*150]打印成功--包裹号:H1"));
		assertEquals("printHandler('1')", result("H1"));
	}

	@Test
	void htmlJobsSentBackToBackBothPrintOnTheirOwnSettings() throws Exception {
		long before = Desktop.printedCount();
		print("B1", "labelSize=100*150&" + html("label B1"));
		// B2 gives no labelSize, so it prints on the default setting of 100*100.
		print("B2", html("label B2"));
		// The sizes are sorted, so the check does not depend on which job finishes first.
		List<String> sizes = Desktop.printed(before, 2).stream().map(p -> {
			try {
				long[] size = Desktop.pageSize(p);
				return size[0] + "*" + size[1];
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}).sorted().collect(Collectors.toList());
		assertEquals(List.of("100*100", "100*150"), sizes);
		// B2's log line is awaited before both results are read.
		Desktop.waitFor(() -> Desktop.log().contains("打印成功--包裹号:B2"));
		assertEquals("printHandler('1')", result("B1"));
		assertEquals("printHandler('1')", result("B2"));
	}

	@Test
	void pdfLabelPrintsThroughPrintpdfAndThroughPdfbox() throws Exception {
		String pdf = "pdf=" + URLEncoder.encode(Desktop.servePdf("two.pdf", 2), "UTF-8");
		long before = Desktop.printedCount();
		print("P1", "labelSize=100*150&" + pdf);
		Path printed = Desktop.printed(before);
		assertArrayEquals(new long[] { 100, 150 }, Desktop.pageSize(printed));
		Desktop.waitFor(() -> Desktop.log().contains("[100*150]打印成功--包裹号:P1"));
		assertEquals("printHandler('1')", result("P1"));

		print("P2", "printType=pdfbox&" + pdf);
		// Waits for one file more than the P1 check had counted.
		Desktop.printed(before + 1);
		Desktop.waitFor(() -> Desktop.log().contains("打印成功--包裹号:P2"));
		assertEquals("printHandler('1')", result("P2"));
	}

	@Test
	void missingPrinterOrAddressFailsAndUnknownPostIdIsUnknown() throws Exception {
		// F1 selects the setting whose printer does not exist. F2's address is not served, so its
		// download gets a 404.
		print("F1", "labelSize=70*50&" + html("label F1"));
		print("F2", "pdf=" + URLEncoder.encode("http://localhost/files/none.pdf", "UTF-8"));
		// A job without a labelSize is named [默认] in the log.
		Desktop.waitFor(() -> Desktop.log().contains("[默认]打印失败-包裹号:F2"));
		assertEquals("printHandler('2')", result("F1"));
		assertEquals("printHandler('2')", result("F2"));
		assertEquals("printHandler('0')", result("nothing"));
		Desktop.waitFor(() -> Desktop.log().contains("失败-包裹号:F1 未找到打印机"));
	}

	@Test
	void htmlLabelOnAPrinterThatRefusesJobsFails() throws Exception {
		label("cupsreject");
		try {
			print("R1", "labelSize=100*150&" + html("label R1"));
			// A job that JavaFX leaves waiting for its page is given up by PrinterRun after 60 s.
			Desktop.waitFor(() -> Desktop.log().contains("包裹号:R1"), 90);
		} finally {
			// The printer is made to accept jobs again even when the wait fails, so later tests
			// can print.
			label("cupsaccept");
		}
		assertEquals("printHandler('2')", result("R1"));
		Desktop.waitFor(() -> Desktop.log().contains("[100*150]打印失败-包裹号:R1"));
	}

	/** Runs cupsreject or cupsaccept on Label, and has Java read the printer's state again. */
	private static void label(String command) throws Exception {
		// inheritIO shows the command's output in the test output, and waitFor makes sure the
		// command finishes before the next step.
		new ProcessBuilder(command, "Label").inheritIO().start().waitFor();
		// Asking for the attributes makes Java read the printer's state again.
		ServerUtils.getPrintService("Label").getAttributes();
	}

	@Test
	void testButtonPrintsTestPageOnTheChosenRow() throws Exception {
		JTable table = Desktop.find(Desktop.frame, JTable.class, t -> true);
		// Selects the first row of the settings table in the main window.
		SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
		long before = Desktop.printedCount();
		// The button is found by its tooltip text.
		Desktop.click(Desktop.find(Desktop.frame, JButton.class, b -> "打印测试".equals(b.getToolTipText())));
		// The first row must be the 100*100 setting.
		assertArrayEquals(new long[] { 100, 100 }, Desktop.pageSize(Desktop.printed(before)));
		Desktop.waitFor(() -> Desktop.log().contains("打印成功--包裹号:测试打印"));
	}
}
