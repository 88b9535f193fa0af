/*
 * Drives the preview window through HTTP posts and its buttons. Each test posts /preview, finds
 * the ViewDialog that opens, and checks the rendered page through JavaFX scripts. Print and save
 * are pressed, and the dialogs they open are answered. The dialog is disposed after each test.
 * Order fixes the sequence, so later tests run with the settings saved by earlier ones in the same
 * JVM.
 */
package cn.zentarix.printer;

import static cn.zentarix.printer.Desktop.http;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.zentarix.printer.utils.ServerUtils;
import cn.zentarix.printer.view.ViewDialog;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.web.WebView;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PreviewTest {
	/**
	 * Set by preview and disposed by close, so one dialog is open per test.
	 */
	private ViewDialog view;

	@BeforeAll
	static void start() throws Exception {
		Desktop.start();
	}

	@AfterEach
	void close() throws Exception {
		SwingUtilities.invokeAndWait(view::dispose);
	}

	private ViewDialog preview(String params) throws Exception {
		// The reply must match this text exactly, spelling included.
		assertEquals("{succces:'0'}", http("POST", "/preview", params));
		view = Desktop.showing(ViewDialog.class, v -> true);
		return view;
	}

	private void button(String text) {
		Desktop.click(Desktop.find(view, JButton.class, b -> text.equals(b.getText())));
	}

	private Object script(String js) throws Exception {
		WebView web = Desktop.webView(view);
		return Desktop.fx(() -> web.getEngine().executeScript(js));
	}

	/**
	 * Script errors count as not yet, so waitFor keeps polling while the page is still loading.
	 */
	private boolean shows(String js, Object value) {
		try {
			return value.equals(script(js));
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	@Order(1)
	void pdfPreviewShowsEveryPageSavesAndWantsAPrinter() throws Exception {
		preview("pdf=" + URLEncoder.encode(Desktop.servePdf("preview.pdf", 2), "UTF-8"));
		assertTrue(view.getPreviewUrl().startsWith("http://localhost:10099/pdfview?url="));
		// One canvas is drawn for each of the two PDF pages.
		Desktop.waitFor(() -> shows("document.querySelectorAll('canvas').length", 2));

		button("打印");
		// The print press must bring up the 未找到打印机 message, which is closed with OK.
		Desktop.answer("未找到打印机", JOptionPane.OK_OPTION);

		File folder = Files.createTempDirectory("save").toFile();
		button("保存");
		Desktop.choose(folder);
		Desktop.answer("文件保存成功", JOptionPane.OK_OPTION);
		// The saved file must be byte for byte the PDF that was served.
		assertArrayEquals(Files.readAllBytes(Desktop.served.resolve("preview.pdf")), Files.readAllBytes(folder.listFiles()[0].toPath()));
	}

	@Test
	@Order(2)
	void htmlPreviewFollowsItsSettingsPrintsAndSaves() throws Exception {
		preview("content=" + URLEncoder.encode("<div>preview label</div>", "UTF-8"));
		// The HTML preview starts at a body width of 100 mm.
		Desktop.waitFor(() -> shows("document.body.style.width", "100mm"));

		button("设置");
		JDialog settings = Desktop.showing(JDialog.class, d -> d.getOwner() == view);
		@SuppressWarnings("unchecked")
		JList<String> printers = Desktop.find(settings, JList.class, l -> true);
		@SuppressWarnings("unchecked")
		JComboBox<String> papers = Desktop.find(settings, JComboBox.class, c -> true);
		// The choices are set on the event thread before the settings dialog's own save button is
		// clicked.
		SwingUtilities.invokeAndWait(() -> {
			printers.setSelectedValue("PDF", false);
			papers.setSelectedItem("A6");
		});
		Desktop.click(Desktop.find(settings, JButton.class, b -> "保存".equals(b.getText())));
		// A6 paper is 105 by 148 mm, so the body width becomes 105 mm and the stored height "148".
		Desktop.waitFor(() -> shows("document.body.style.width", "105mm"));
		assertEquals("148", ServerUtils.preview.getProperty("printer.h"));

		long before = Desktop.printedCount();
		button("打印");
		Desktop.answer("打印成功", JOptionPane.OK_OPTION);
		// The page the PDF printer writes must have the chosen A6 size.
		assertArrayEquals(new long[] { 105, 148 }, Desktop.pageSize(Desktop.printed(before)));
		// The job's name in the log is the chosen size, and it has no postId.
		Desktop.waitFor(() -> Desktop.log().contains("[105*148]打印成功--包裹号:null"));

		File folder = Files.createTempDirectory("save").toFile();
		button("保存");
		Desktop.choose(folder);
		Desktop.answer("文件保存成功", JOptionPane.OK_OPTION);
		Path saved = folder.listFiles()[0].toPath();
		// The saved file's name must end in _p.pdf and keep the A6 size.
		assertTrue(saved.getFileName().toString().endsWith("_p.pdf"), saved.toString());
		assertArrayEquals(new long[] { 105, 148 }, Desktop.pageSize(saved));
	}

	@Test
	@Order(3)
	void pdfPreviewPrintsWithPdfbox() throws Exception {
		preview("pdf=" + URLEncoder.encode(Desktop.servePdf("preview.pdf", 2), "UTF-8"));
		long before = Desktop.printedCount();
		button("打印");
		Desktop.answer("打印成功", JOptionPane.OK_OPTION);
		// PDFBox keeps the source pages' size of 100 by 150 mm.
		assertArrayEquals(new long[] { 100, 150 }, Desktop.pageSize(Desktop.printed(before)));
	}
}
