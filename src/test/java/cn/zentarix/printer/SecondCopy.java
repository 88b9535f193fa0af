package cn.zentarix.printer;

import cn.zentarix.printer.view.MainFrame;

import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;

/**
 * The program started a second time beside the tests' copy: prints its window's log once it
 * reports the busy port, then chooses 关闭 in its tray menu.
 */
public class SecondCopy {
	public static void main(String[] args) throws Exception {
		Main.main(args);
		Desktop.frame = MainFrame.main;
		Desktop.waitFor(() -> Desktop.log().contains("服务端口被占用"));
		System.out.println(Desktop.log());
		MenuItem close = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu().getItem(1);
		close.getActionListeners()[0].actionPerformed(new ActionEvent(close, ActionEvent.ACTION_PERFORMED, ""));
	}
}
