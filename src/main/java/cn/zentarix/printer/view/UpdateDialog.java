/*
 * Modal, always-on-top dialog that downloads a new program version while showing progress in a
 * bar. A background thread started by the constructor runs the download and then launches the
 * file. The dialog listens to its own window events, and closing it exits the whole application.
 */
package cn.zentarix.printer.view;

import cn.zentarix.printer.utils.ServerUtils;
import cn.zentarix.printer.utils.Version;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.apache.log4j.Logger;

public class UpdateDialog extends JDialog implements WindowListener {

	private static Logger logger = Logger.getLogger(UpdateDialog.class);
	private static final long serialVersionUID = 1L;
	private Version vs;
	private JProgressBar bar;

	/**
	 * 构造器
	 * @param owner
	 */
	private UpdateDialog(Frame owner,Version vs) {
		// 设置为模式对话框
		super(owner,true);
		// Supplies the download URL and the version text used in the local file name.
		this.vs=vs;
		// 设置对话框标题
		this.setTitle("升级中");
		// 设置对话框的大小
		this.setSize(400, 90);
		// 设置对话框不可改变大小
		this.setResizable(false);
		// 设置对话框居中显示
		int x = (int) (this.getToolkit().getScreenSize().getWidth() - this
				.getWidth()) / 2;
		int y = (int) (this.getToolkit().getScreenSize().getHeight() - this
				.getHeight()) / 2;
		this.setLocation(x, y);
		// 初始化组件
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		this.addWindowListener(this);
		this.setAlwaysOnTop(true);
		
		Container c = this.getContentPane();
		c.setLayout(new BorderLayout());//与borderlayout结合
		JPanel baseBox = new JPanel();
		getContentPane().add(baseBox);
		Box two = ViewUtils.getBox(this.getWidth(), 27);
		two.setAlignmentX(0.5f);
		baseBox.add(two);
		Box one = ViewUtils.getBox(this.getWidth(), 30);
		baseBox.add(one);
		JLabel lab = ViewUtils.getLabel("                 升级中,请耐心等候");
		two.add(lab);
		bar = new JProgressBar();
		bar.setStringPainted(true);
		bar.setBackground(Color.LIGHT_GRAY);
		bar.setForeground(Color.decode("#0089CF"));
		one.add(bar);
		// The download runs on its own thread because the modal setVisible call in showDialog
		// blocks the caller; the thread starts even before the dialog is shown.
		new Thread(){
			public void run(){
				startDownload();
			}
		}.start();
	}
	
	private void startDownload(){
		// The file goes into today's folder, named from the current milliseconds, then the
		// version, then ".exe", so repeated downloads do not collide.
		String file=ServerUtils.getTodayFolder()+System.currentTimeMillis()+vs.getVersion()+".exe";
		try{
			ServerUtils.download(bar, vs.getUrl(),file);
			// On success the downloaded program is started and this application exits at once.
			Runtime.getRuntime().exec(file);
			System.exit(0);
		}catch(Exception e){
			logger.info("更新下载失败"+vs.getUrl(),e);
			// After a failure the dialog stays open; closing it then ends the application through
			// windowClosed.
			JOptionPane.showConfirmDialog(this, "更新失败，重新下载", "提示", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
		}
	}

	public static void showDialog(Frame owner, Version vs) {
		logger.info("start update" + vs.getUrl());
		new UpdateDialog(owner,vs).setVisible(true);
	}

	@Override
	public void windowActivated(WindowEvent e) {
		System.out.println(0);
		
	}

	@Override
	public void windowClosed(WindowEvent e) {
		logger.info("exit update");
		// Any disposal of this dialog, including the close button under DISPOSE_ON_CLOSE, ends the
		// whole application.
		System.exit(0);
	}

	@Override
	public void windowClosing(WindowEvent e) {
		
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
		
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
		
	}

	@Override
	public void windowIconified(WindowEvent e) {
		
	}

	@Override
	public void windowOpened(WindowEvent e) {
		
	}
}
