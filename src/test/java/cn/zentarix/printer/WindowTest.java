/*
 * Drives the running printer desktop app through its Swing frame, tray icon and the files under
 * app/config, and checks start-up, adding, modifying and deleting print settings with their
 * refusals, print-mode persistence, the error-report zip, tray handling and a second copy being
 * turned away. Desktop.start runs once, and the shared table is looked up from its frame. Helpers
 * locate components by tooltip, text or title and change Swing state inside invokeAndWait, so each
 * change has happened before the next click. All tests share one app instance and one config
 * folder, so the settings test deletes the rows it creates.
 */
package cn.zentarix.printer;

import static cn.zentarix.printer.Desktop.answer;
import static cn.zentarix.printer.Desktop.click;
import static cn.zentarix.printer.Desktop.find;
import static cn.zentarix.printer.Desktop.frame;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.zentarix.printer.utils.ServerUtils;

import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WindowTest {
	/**
	 * Set once in start and read by row and select; every test sees the same table object.
	 */
	private static JTable table;

	@BeforeAll
	static void start() throws Exception {
		Desktop.start();
		// The predicate accepts any JTable, so this relies on the frame holding a single table.
		table = find(frame, JTable.class, t -> true);
	}

	/**
	 * Re-reads the file on each call, so it shows what the app last wrote; a missing or unreadable
	 * file throws, which the polling lambdas treat as false.
	 */
	private static Properties config(String name) throws Exception {
		Properties props = new Properties();
		try (InputStream is = new FileInputStream(Paths.get("app", "config", name).toFile())) {
			props.load(is);
		}
		return props;
	}

	private static JButton button(String tip) {
		// Calling equals on the expected tip means buttons with no tooltip simply do not match.
		return find(frame, JButton.class, b -> tip.equals(b.getToolTipText()));
	}

	/**
	 * A prefix match lets "100*100" find the default row whose label carries a suffix; returns -1
	 * when no row matches, which tests use to assert removal.
	 */
	private static int row(String size) {
		for (int i = 0; i < table.getRowCount(); i++) {
			if (String.valueOf(table.getValueAt(i, 0)).startsWith(size)) {
				return i;
			}
		}
		return -1;
	}

	private static void select(int row) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// A negative row clears the selection, so modify and delete hit their nothing-selected
			// warnings.
			if (row < 0) {
				table.clearSelection();
			} else {
				table.setRowSelectionInterval(row, row);
			}
		});
	}

	/**
	 * Waits for a showing dialog with this exact title after clicking the toolbar button.
	 */
	private static JDialog dialog(String button, String title) throws Exception {
		click(button(button));
		return Desktop.showing(JDialog.class, d -> title.equals(d.getTitle()));
	}

	private static void save(JDialog dialog) {
		click(find(dialog, JButton.class, b -> "保存".equals(b.getText())));
	}

	@Test
	void startMakesConfigADefaultSettingForTheFirstPrinterAndATrayIcon() throws Exception {
		assertTrue(Desktop.log().contains("打印启动成功"));
		assertEquals("便捷打印V2.0.1", frame.getTitle());
		assertEquals("default", config("config.properties").getProperty("pdf_tool"));
		Properties setting = config("config_100_100.properties");
		// The default setting's printer must be the first name returned by ServerUtils.
		assertEquals(ServerUtils.retrieveAllPrintName().get(0), setting.getProperty("printer.n"));
		assertEquals("y", setting.getProperty("printer.dftprt"));
		assertEquals("100*100(默认)", table.getValueAt(0, 0));
		TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
		assertEquals(1, icons.length);
		assertEquals("便捷打印V2.0.1", icons[0].getToolTip());
	}

	@Test
	void settingsAreAddedModifiedAndDeletedAndRefusedAsTheCodeSays() throws Exception {
		JDialog add = dialog("新增打印设置", "添加打印设置");
		@SuppressWarnings("unchecked")
		JComboBox<String> papers = find(add, JComboBox.class, c -> true);
		List<JTextField> fields = Desktop.findAll(add, JTextField.class);
		// Choosing A5 fills the first two fields, checked below as 148 and 210; emptying field 2
		// makes the first save fail the completeness check.
		SwingUtilities.invokeAndWait(() -> {
			papers.setSelectedItem("A5");
			find(add, JCheckBox.class, c -> true).setSelected(true);
			fields.get(2).setText("");
		});
		assertEquals("148", fields.get(0).getText());
		assertEquals("210", fields.get(1).getText());
		save(add);
		// Field 2 then goes from empty to 2.5 to 2, and each save is refused until the value is a
		// whole number.
		answer("请填写完整", JOptionPane.OK_OPTION);
		SwingUtilities.invokeAndWait(() -> fields.get(2).setText("2.5"));
		save(add);
		answer("请填写整数", JOptionPane.OK_OPTION);
		SwingUtilities.invokeAndWait(() -> fields.get(2).setText("2"));
		save(add);
		Desktop.waitFor(() -> row("148*210") >= 0);
		// Column 4 reflects the ticked check box of the new 148*210 row.
		assertEquals("是", table.getValueAt(row("148*210"), 4));

		JDialog again = dialog("新增打印设置", "添加打印设置");
		SwingUtilities.invokeAndWait(() -> find(again, JComboBox.class, c -> true).setSelectedItem("A5"));
		save(again);
		// Saving the same A5 size again is refused as a duplicate, and the dialog is closed by
		// hand.
		answer("当前纸张宽和高已存在", JOptionPane.OK_OPTION);
		click(find(again, JButton.class, b -> "关闭".equals(b.getText())));

		select(-1);
		click(button("修改打印设置"));
		answer("请先选择要修改的设置!", JOptionPane.OK_OPTION);
		select(row("148*210"));
		JDialog modify = dialog("修改打印设置", "修改打印设置");
		assertTrue(find(modify, JCheckBox.class, c -> true).isSelected());
		// Changing field 1 to 200 turns 148*210 into 148*200: the old row and its config file
		// disappear and the new file stores printer.num as "yes", matching the model's row data.
		SwingUtilities.invokeAndWait(() -> Desktop.findAll(modify, JTextField.class).get(1).setText("200"));
		save(modify);
		Desktop.waitFor(() -> row("148*200") >= 0);
		assertEquals(-1, row("148*210"));
		assertFalse(Files.exists(Paths.get("app", "config", "config_148_210.properties")));
		assertEquals("yes", config("config_148_200.properties").getProperty("printer.num"));
		assertEquals("yes", ((cn.zentarix.printer.view.PrinterTableModel) table.getModel()).getDataByRowNo(row("148*200")).getPrintNum());

		select(-1);
		click(button("删除打印设置"));
		answer("请先选择要删除的设置!", JOptionPane.OK_OPTION);
		// The default row cannot be deleted; only after YES on the confirmation does the 148*200
		// row and its file go away.
		select(row("100*100"));
		click(button("删除打印设置"));
		answer("默认的打印设置不能删除!", JOptionPane.OK_OPTION);
		select(row("148*200"));
		click(button("删除打印设置"));
		answer("你确定是否删除当前设置?", JOptionPane.YES_OPTION);
		Desktop.waitFor(() -> row("148*200") < 0);
		assertFalse(Files.exists(Paths.get("app", "config", "config_148_200.properties")));
	}

	@Test
	void printModeIsKeptInTheUserConfig() throws Exception {
		click(find(frame, JRadioButton.class, b -> "高清打印".equals(b.getText())));
		answer("设置为高清打印后", JOptionPane.OK_OPTION);
		// Polls because the config write may lag the click.
		Desktop.waitFor(() -> {
			try {
				return "pdfbox".equals(config("config.properties").getProperty("pdf_tool"));
			} catch (Exception e) {
				return false;
			}
		});
		click(find(frame, JRadioButton.class, b -> "普通打印".equals(b.getText())));
		Desktop.waitFor(() -> {
			try {
				return "default".equals(config("config.properties").getProperty("pdf_tool"));
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	void errorReportZipsInfoLogIntoTheChosenFolder() throws Exception {
		// A fresh temporary folder means listFiles should hold only the report.
		File folder = Files.createTempDirectory("report").toFile();
		click(button("生成错误报告"));
		Desktop.choose(folder);
		answer("日志已生成，请发送给客服", JOptionPane.OK_OPTION);
		File[] zips = folder.listFiles();
		assertEquals(1, zips.length);
		// The actual file name is passed as the failure message.
		assertTrue(zips[0].getName().endsWith("打印日志2.0.1.zip"), zips[0].getName());
		try (ZipFile zip = new ZipFile(zips[0])) {
			List<String> names = Collections.list(zip.entries()).stream().map(e -> e.getName()).collect(Collectors.toList());
			assertTrue(names.contains("info.log"), names.toString());
		}
	}

	@Test
	void trayOpensTheWindowDoubleClickTogglesItAndMinimisingHidesIt() throws Exception {
		TrayIcon icon = SystemTray.getSystemTray().getTrayIcons()[0];
		MenuItem open = icon.getPopupMenu().getItem(0);
		assertEquals("打开", open.getLabel());
		// Calls the first listener of the first menu item directly on the event thread instead of
		// clicking the tray.
		SwingUtilities.invokeAndWait(() -> open.getActionListeners()[0].actionPerformed(new ActionEvent(open, ActionEvent.ACTION_PERFORMED, "")));
		assertTrue(frame.isVisible());
		// An iconified event hides the frame.
		SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_ICONIFIED)));
		assertFalse(frame.isVisible());

		// A click count of 2 makes this a double click; the first call leaves the frame iconified,
		// the second shows it in normal state.
		MouseEvent doubleClick = new MouseEvent(frame, MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 2, false);
		SwingUtilities.invokeAndWait(() -> icon.getMouseListeners()[0].mouseClicked(doubleClick));
		assertEquals(JFrame.ICONIFIED, frame.getExtendedState());
		SwingUtilities.invokeAndWait(() -> icon.getMouseListeners()[0].mouseClicked(doubleClick));
		assertTrue(frame.isVisible());
		assertEquals(JFrame.NORMAL, frame.getExtendedState());
		// Ends with the frame hidden.
		SwingUtilities.invokeAndWait(() -> frame.setVisible(false));
	}

	@Test
	void secondCopyReportsTheBusyPortAndCloseEndsIt() throws Exception {
		Process copy = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dsun.stdout.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), SecondCopy.class.getName())
				.redirectErrorStream(true).start();
		// readAllBytes returns only once the child closes its output, so the 60-second wait below
		// normally finds it finished.
		String out = new String(copy.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(copy.waitFor(60, TimeUnit.SECONDS));
		assertTrue(out.contains("服务端口被占用,请关闭之前服务,并重启!"), out);
		// Expects exit status 255 and prints the child's output on failure.
		assertEquals(255, copy.exitValue(), out);
	}
}
