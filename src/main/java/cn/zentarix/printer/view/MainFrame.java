/*
 * Swing main window that also runs the local print service: the constructor builds a tray icon, a
 * table of saved print settings and a log list, starts an HTTP server on a background thread, and
 * then checks for a newer version online. Printing follows a fixed order. A caller calls
 * setConfig, and optionally setSemaphore, before loadWeb. initWebView loads the page in a headless
 * WebView and, once loading succeeds, exposes a JSCallBack object, pauses, runs ttPrint in the
 * page and calls print(). print() reads the same config, prints the WebView, and releases the
 * semaphore in its finally block.
 */
package cn.zentarix.printer.view;

import cn.zentarix.printer.Main;
import cn.zentarix.printer.http.handler.CheckHandler;
import cn.zentarix.printer.http.handler.DefaultHandler;
import cn.zentarix.printer.http.handler.GetPrintHandler;
import cn.zentarix.printer.http.handler.HtmlHandler;
import cn.zentarix.printer.http.handler.InspectHandler;
import cn.zentarix.printer.http.handler.JCSHandler;
import cn.zentarix.printer.http.handler.JSWorkerHandler;
import cn.zentarix.printer.http.handler.PDFHandler;
import cn.zentarix.printer.http.handler.PDFPreviewHandler;
import cn.zentarix.printer.http.handler.PreViewHandler;
import cn.zentarix.printer.http.handler.PrintResultHandler;
import cn.zentarix.printer.http.handler.PrinterHandler;
import cn.zentarix.printer.utils.Constants;
import cn.zentarix.printer.utils.JSCallBack;
import cn.zentarix.printer.utils.MyPrinter;
import cn.zentarix.printer.utils.PrintCall;
import cn.zentarix.printer.utils.PrintConfig;
import cn.zentarix.printer.utils.PrintConfigUtils;
import cn.zentarix.printer.utils.PrinterRun;
import cn.zentarix.printer.utils.ServerUtils;
import cn.zentarix.printer.utils.Version;
import cn.zentarix.printer.utils.ZIPUtils;

import com.google.gson.Gson;
import com.sun.javafx.print.PrintHelper;
import com.sun.javafx.print.Units;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.spi.HttpServerProvider;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.print.PageOrientation;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.util.Duration;

import javax.print.PrintService;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

import netscape.javascript.JSObject;

import org.apache.log4j.Logger;

public class MainFrame extends JFrame implements ActionListener, WindowListener, PrintCall {

    private static final long serialVersionUID = -5334023463124374050L;
    /**
     * Keyed to Main's class rather than this one, so these entries are logged under that logger's
     * name.
     */
    private static Logger logger= Logger.getLogger(Main.class);
    /**
     * Assigned at the start of the constructor, so it always refers to the most recently built
     * frame; the delete-setting confirmation uses it as its dialog parent.
     */
    public static MainFrame main;
    private JList<String> listview;
    private JTable tbPrinters;
    private PopupMenu pop;
    /**
     * Permit released once at the end of every print() call; when null, no release happens.
     */
    private Semaphore semaphore = null;
    private MenuItem open;
    private MenuItem close;
    private TrayIcon trayicon;
    private HttpServer server;

    /**
     * Backing list for the log view, kept newest-first by addPrintLog.
     */
    private Vector<String> listdata = new Vector<String>();
    /**
     * Replaced on each initWebView call and set to null when print() finishes; print() reads this
     * field, not a local, so it prints whichever view was created last.
     */
    private WebView webview;
    /**
     * Off-screen host for the WebView scene; it is not added to any container in this class.
     */
    private JFXPanel webBrowser;
    private PrinterTableModel tableModel = null;
    /**
     * Volatile, and also read and written only through synchronized accessors.
     */
    private volatile boolean fpxPrinting =false;
		/**
		 * Read by the load listener to build the ttPrint call and by print() for the printer,
		 * paper and margins; it must be set before loadWeb.
		 */
		private PrintConfig config;

    public PrinterTableModel getTableModel() {
		return tableModel;
	}

	public synchronized boolean isFpxPrinting() {
		return fpxPrinting;
	}

	public synchronized void setFpxPrinting(boolean fpxPrinting) {
		this.fpxPrinting = fpxPrinting;
	}

	public void setConfig(PrintConfig conf) {
		this.config=conf;
	}

	public void setSemaphore(Semaphore sema) {
        this.semaphore = sema;
    }

    public Semaphore getSemaphore() {
        return semaphore;
    }

    /**
     * Inserts at index 0 so the newest message shows at the top, then hands the same Vector back
     * to the JList to refresh it.
     */
    public void addPrintLog(String txt) {
        listdata.add(0, txt);
        this.listview.setListData(listdata);
    }

    public void loadWeb(String url) {
        initWebView(url);
    }

    /**
     * All WebView work must run on the JavaFX thread, so the body is queued with Platform.runLater
     * and returns at once; the actual printing happens later in the load-state listener.
     */
    private void initWebView(final String url) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                logger.info("MainFrame 打印入口-line 151");
                Group root = new Group();
                // A 1x2 scene is enough to give the JFXPanel a scene; the WebView itself is never
                // placed in the group.
                Scene scene = new Scene(root, 1, 2);
                webBrowser.setScene(scene);
                logger.info("MainFrame webBrowser"+webBrowser+"-line 155");
                webview = new WebView();
                final long start = System.currentTimeMillis();
                WebEngine engine = webview.getEngine();
                // Fires on every load-state change. Only SUCCEEDED goes on to print, so on FAILED
                // or CANCELLED only the log line runs and print() is not reached.
                engine.getLoadWorker().stateProperty().addListener((ov, oldState, newState) -> {
                    logger.info("MainFrame 页面加载成功-line 161 url:"+url+" oldState:"+oldState+" newState:"+newState);
                    if (newState == Worker.State.SUCCEEDED) {
                    	logger.info("MainFrame 进入回调-line 164 spent time: "+(System.currentTimeMillis()-start));
                        try{
                        	// Publishes a JSCallBack bound to this frame as window.zentarix, so
                        	// page scripts can call back into Java.
                        	JSObject win = (JSObject) webview.getEngine().executeScript("window");
                        	win.setMember("zentarix", new JSCallBack(MainFrame.this));
                        	
                        	logger.info("js print"+url+", win:"+win);
                        	// Waits web_interval milliseconds (800 if unset) inside a nested event
                        	// loop. This listener blocks, but the FX thread keeps running layout
                        	// and scripts in the meantime. With web_interval=1500 the page gets
                        	// 1.5 s to settle. A non-integer value throws NumberFormatException,
                        	// which the catch below logs.
                        	PauseTransition pause = new PauseTransition(Duration.millis(Integer.parseInt(ServerUtils.props.getProperty("web_interval","800"))));
                        	// Exits with the same key object passed to enterNestedEventLoop, which
                        	// is what lets the blocked call below return.
                        	pause.setOnFinished(done -> Platform.exitNestedEventLoop(pause, null));
                        	pause.play();
                        	Platform.enterNestedEventLoop(pause);
                        	// Page size, margins and copy count are passed to the page's ttPrint
                        	// function. Only printNum is quoted, so it arrives as a JS string:
                        	// width 100, height 150, zero margins and count 1 give
                        	// ttPrint(100,150,0,0,0,0,'1').
                        	String js = "ttPrint(" + config.getWidth() + "," + config.getHeight() + "," + config.getLeft() + "," + config.getRight() + "," + config.getTop() + "," + config.getBottom() + ",'" + config.getPrintNum() + "')";
                        	webview.getEngine().executeScript(js);
                        	logger.info("ttPrint execute");
                        	// Runs synchronously on the FX thread, right after ttPrint has changed
                        	// the page.
                        	print();
                        }catch(Exception e){
                        	logger.error("page load finish but error occurred:", e);
                        	e.printStackTrace();
                        }
                    }
                });
                // Page alert() text goes to the log panel as well as the log file.
                engine.setOnAlert(event -> {
                    ServerUtils.printMsg(event.getData());
                    logger.info(event.getData());
                });
                engine.setOnError(error -> {
                    logger.info(error.getMessage() );
                });
                // Loading is asynchronous; the listener above reacts when the state changes.
                webview.getEngine().load(url);
            }
        });
    }
    
    public void showPreview (String printUrl, String printPdf,String viewurl){
    	ViewDialog.showDialog(this, printUrl, printPdf,viewurl);
    }

    /**
     * Creates new form MainFrame
     */
    public MainFrame() {
        // Set before anything else, so other classes can reach this frame through MainFrame.main
        // during the rest of construction.
        main = this;
        String appName=ServerUtils.props.getProperty("static.app.name","便捷打印");
        this.setTitle(appName+"V"+ServerUtils.props.getProperty("static.version", "2.0.1"));
        this.setResizable(false);
        this.setSize(600, 500);

        this.setIconImage(this.getToolkit().getImage(this.getClass().getResource("/img/logo-small.png")));

        // Centres the frame: on a 1920x1080 screen a 600x500 frame lands at x=660, y=290.
        int x = (int) (this.getToolkit().getScreenSize().getWidth() - this.getWidth()) / 2;
        int y = (int) (this.getToolkit().getScreenSize().getHeight() - this.getHeight()) / 2;
        this.setLocation(x, y);

        // Builds the tray icon and the whole view; tbPrinters, tableModel and listview exist only
        // after this call.
        this.initComponents();
        this.addWindowListener(this);
        //无界面
        webBrowser = new JFXPanel();
        // The server starts on its own thread while updateVersion runs below, so the upgrade
        // branch there may find server still null and skip stopping it.
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpServerProvider provider = HttpServerProvider.provider();
                    // Binds the wildcard address on port 10099 with a backlog of 100 pending
                    // connections.
                    server = provider.createHttpServer(new InetSocketAddress(
                    		10099), 100);
                    // The server picks the context with the longest matching path prefix, so "/"
                    // receives every request not claimed by one of the more specific paths below.
                    server.createContext("/", new DefaultHandler());
                    server.createContext("/pdfview", new PDFPreviewHandler());
                    server.createContext("/html", new HtmlHandler());
                    server.createContext("/pdf", new PDFHandler());
                    server.createContext("/jcs", new JCSHandler());
                    server.createContext("/pdf.worker.js", new JSWorkerHandler());
                    server.createContext("/check", new CheckHandler());
                    server.createContext("/print", new PrinterHandler());
                    server.createContext("/preview", new PreViewHandler());
                    server.createContext("/getPrints", new GetPrintHandler());
                    server.createContext("/printResult", new PrintResultHandler());
                    server.createContext("/inspect", new InspectHandler());
                    // Each request runs on a thread from a cached pool, so several handlers can
                    // run at once.
                    server.setExecutor(Executors.newCachedThreadPool());
                    server.start();
                    ServerUtils.printMsg("打印启动成功");
                    logger.info("打印启动成功");
                } catch (Exception e) {
                    logger.error("打印启动失败", e);
                    ServerUtils.printMsg("服务端口被占用,请关闭之前服务,并重启!");
                   
                }
            }
        }.start();
        // Runs on the constructing thread and can block it for the network call and the upgrade
        // dialog.
        updateVersion();
    }

    /**
     * Fetches the online version, compares it with static.version, and if it is newer offers an
     * upgrade that shuts down the tray and server before opening UpdateDialog. Every exception,
     * including network and parse errors, ends in the single catch, which only logs it.
     */
    private void updateVersion() {
    		// 提示升级
        try {
        	String result=ServerUtils.postApi(Constants.VERSION_URL);
        	// A null result from Gson skips the whole check.
        	Version vs= new Gson().fromJson(result, Version.class);
        	// Unlike the other property reads this has no default, so a missing key throws and the
        	// catch skips the check.
        	String currentVersion=ServerUtils.props.get("static.version").toString().trim();
        	boolean isUpgrade=false;
        	if(vs != null) {
	        	String onlineVersion=vs.getVersion().toLowerCase();
	        	String[] v1=onlineVersion.split("\\.");
	        	String[] v2=currentVersion.split("\\.");
	        	// Compares numeric segments left to right over the online version's length,
	        	// counting missing local segments as 0. Online 2.1.0 against local 2.0.9 gives 1>0
	        	// at the second segment, so it upgrades. Online 2.0 against local 2.0.1 ends with
	        	// equal segments and does not upgrade. A non-numeric segment throws and is caught.
	        	for(int i=0;i<v1.length;i++) {
					int n1=Integer.parseInt(v1[i]);
					int n2=0;
					if(i<v2.length) {
						n2=Integer.parseInt(v2[i]);
					}
					if(n1>n2){
						isUpgrade=true;
						break;
					}
	        	 if(n1<n2) {
					 isUpgrade=false;
					 break;
				 }
				}
		            String title ="打印升级提示";
		            String content ="检测到新版本，请升级";
		            if (isUpgrade) {
		                // Server-supplied title and description replace the defaults only when
		                // they are non-empty.
		                if(vs.getTitle()!=null && !"".equals(vs.getTitle())) {
		            title=vs.getTitle();
		        }
		                if(vs.getDesc()!=null && !"".equals(vs.getDesc())) {
		            content=vs.getDesc();
		        }
		                Object[] options = {"立即升级 ", "下次再说"};
		                // Index 0 is the upgrade button; choosing later or closing the dialog
		                // (result -1) leaves the app running.
		                int n = JOptionPane.showOptionDialog(this,content,title,JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE,null,options,options[0]);
		                if (0 == n) {
		                    // Hides the window, removes the tray icon and stops the server
		                    // immediately before handing control to the update dialog.
		                    this.setVisible(false);
		                    SystemTray.getSystemTray().remove(trayicon);
		                    if (server != null) {
		                        server.stop(0);
		                    }
		                    UpdateDialog.showDialog(this, vs);
		                }	 
	            }	
        	}
            
        } catch (Exception e) {
            
            logger.error("升级失败",e);
        }
    }

    /**
     * Blocks on the warning dialog, then stops the server if it is running and ends the process
     * with status -1.
     */
    public void showExit() {
        JOptionPane.showConfirmDialog(this, "程序启动了多个,此程序即将关闭", "提示",
                JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);
        if (server != null) {
            server.stop(0);
        }
        System.exit(-1);
    }

    /**
     * Creates the open/close popup menu, installs a tray icon only where the system tray is
     * supported, then builds the window contents.
     */
    private void initComponents() {
        this.pop = new PopupMenu();
        this.open = new MenuItem("打开");
        open.addActionListener(this);
        this.close = new MenuItem("关闭");
        close.addActionListener(this);

        this.pop.add(open);
        this.pop.add(close);

        if (SystemTray.isSupported()) {
            SystemTray tray = SystemTray.getSystemTray();
            String appName=ServerUtils.props.getProperty("static.app.name","便捷打印");
            trayicon = new TrayIcon(this.getToolkit().getImage(
                    this.getClass().getResource("/img/logo-small.png")),
                    appName+"V"+ServerUtils.props.getProperty("static.version", "1.5.5"), pop);
            trayicon.addMouseListener(new MouseListener() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // A double-click toggles the window: restored when iconified, otherwise
                    // iconified, which windowIconified turns into hidden.
                    if (e.getClickCount() == 2) {
                        if (MainFrame.this.getExtendedState() == JFrame.ICONIFIED) {
                            MainFrame.this.openFrame();
                        } else {
                            MainFrame.this.setExtendedState(JFrame.ICONIFIED);
                        }
                    }
                }

                @Override
                public void mousePressed(MouseEvent e) {

                }

                @Override
                public void mouseReleased(MouseEvent e) {

                }

                @Override
                public void mouseEntered(MouseEvent e) {

                }

                @Override
                public void mouseExited(MouseEvent e) {

                }

            });
            try {
                // If the tray refuses the icon, the stack trace is printed and the app runs
                // without one.
                tray.add(trayicon);
            } catch (AWTException e) {
                e.printStackTrace();
            }
        }
        this.initView();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == open) {
            this.openFrame();
        }
        if (e.getSource() == close) {
            if (server != null) {
                server.stop(0);
            }
            System.exit(-1);
        }
    }

    /**
     * Always-on-top stays enabled after this call; NORMAL restores the window if it was iconified.
     */
    public void openFrame() {
        this.setVisible(true);
        this.setAlwaysOnTop(true);
        this.setExtendedState(JFrame.NORMAL);
    }

    @Override
    public void windowActivated(WindowEvent event) {
       
    }

    @Override
    public void windowClosed(WindowEvent event) {
        this.dispose();
    }

    @Override
    public void windowClosing(WindowEvent event) {
        
    }

    @Override
    public void windowDeactivated(WindowEvent event) {
       
    }

    @Override
    public void windowDeiconified(WindowEvent event) {
        
    }

    @Override
    public void windowIconified(WindowEvent event) {
        // Minimising hides the frame completely, so it can only be brought back from the tray menu
        // or by double-clicking the tray icon.
        this.setVisible(false);
    }

    @Override
    public void windowOpened(WindowEvent event) {
        
    }

    /**
     * Lays out a toolbar row (title, print-mode radio buttons, add/edit/delete/test/report
     * buttons), then the settings table and the black log list, all sized from the 600x500 frame.
     */
    private void initView() {
        Font font = new Font("宋体", Font.PLAIN, 15);

        JPanel baseBox = new JPanel();
        baseBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        baseBox.setBackground(Color.WHITE);
        this.getContentPane().add(baseBox);

        Box oneBox = Box.createHorizontalBox();
        // 600-10 = 590 pixels wide and 30 high, with 5 pixels of padding on each side.
        oneBox.setPreferredSize(new Dimension(this.getWidth() - 10, 30));
        oneBox.setAlignmentX(Component.CENTER_ALIGNMENT);
        oneBox.setBorder(new EmptyBorder(0, 5, 0, 5));
        baseBox.add(oneBox);

        JLabel lname = new JLabel("打印设置列表", SwingConstants.CENTER);
        Font font1 = new Font("宋体", Font.BOLD, 14);
        lname.setFont(font1);
        oneBox.add(lname);
        oneBox.add(Box.createHorizontalGlue());
        
        ButtonGroup options = new ButtonGroup();
        final JRadioButton generalPrint = new JRadioButton("普通打印");
        generalPrint.setBackground(Color.WHITE);
        generalPrint.setOpaque(false);
        // Each radio button writes pdf_tool ("default" or "pdfbox") and saves the properties at
        // once, so the choice survives restarts.
        generalPrint.addActionListener(l -> {
        		ServerUtils.props.setProperty("pdf_tool", "default");
        		ServerUtils.saveProperties();
        });
        
        final JRadioButton hdPrint = new JRadioButton("高清打印");
        hdPrint.setBackground(Color.WHITE);
        hdPrint.setOpaque(false);
        hdPrint.addActionListener(l -> {
        		JOptionPane.showMessageDialog(this, "设置为高清打印后，有部分面单可能会乱码，\n如出现乱码，请切回普通打印重试 !", "提示", JOptionPane.INFORMATION_MESSAGE);
        		ServerUtils.props.setProperty("pdf_tool", "pdfbox");
        		ServerUtils.saveProperties();
        });
        
        options.add(generalPrint);
        options.add(hdPrint);
        String pdfTool=ServerUtils.props.getProperty("pdf_tool");
        // Only "pdfbox", in any letter case, selects HD mode; a missing or any other value selects
        // normal mode.
        if("pdfbox".equalsIgnoreCase(pdfTool)) {
        		hdPrint.setSelected(true);
        }else {
        		generalPrint.setSelected(true);
        }
        oneBox.add(generalPrint);
        oneBox.add(hdPrint);
        
        
        JButton set = new JButton(new ImageIcon(this.getToolkit().getImage(
                this.getClass().getResource("/img/add.png"))));
        set.setToolTipText("新增打印设置");
        set.setFocusPainted(false);
        set.setBorderPainted(false);
        set.setPreferredSize(new Dimension(35, 35));
        set.setBackground(Color.BLUE);
        set.setOpaque(false);
        set.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A null config opens the dialog to create a new setting.
                SettingDialog.showDialog(MainFrame.this, 0, null);
            }
        });
        oneBox.add(set);

        JButton modify = new JButton(new ImageIcon(this.getToolkit()
                .getImage(this.getClass().getResource("/img/modify.png"))));
        modify.setToolTipText("修改打印设置");
        modify.setFocusPainted(false);
        modify.setBorderPainted(false);
        modify.setPreferredSize(new Dimension(35, 35));
        modify.setBackground(Color.BLUE);
        modify.setOpaque(false);
        oneBox.add(modify);
        modify.addActionListener(l -> {
            // getSelectedRow returns -1 when nothing is selected. No sorter is installed, so the
            // view row is also the model row.
            int selectRow = MainFrame.this.tbPrinters.getSelectedRow();
            if (selectRow == -1) {
                JOptionPane.showMessageDialog(MainFrame.this, "请先选择要修改的设置!", "出错了", JOptionPane.WARNING_MESSAGE);
                return;
            }
            PrintConfig p = MainFrame.this.tableModel.getDataByRowNo(selectRow);
            SettingDialog.showDialog(MainFrame.this, 0, p);
        });

        JButton remove = new JButton(new ImageIcon(this.getToolkit().getImage(
                this.getClass().getResource("/img/remove.png"))));
        remove.setToolTipText("删除打印设置");
        remove.setFocusPainted(false);
        remove.setBorderPainted(false);
        remove.setPreferredSize(new Dimension(35, 35));
        remove.setBackground(Color.BLUE);
        remove.setOpaque(false);
        oneBox.add(remove);
        remove.addActionListener(l -> {
            int selectRow = MainFrame.this.tbPrinters.getSelectedRow();
            if (selectRow == -1) {
                JOptionPane.showMessageDialog(MainFrame.this, "请先选择要删除的设置!",
                        "出错了", JOptionPane.WARNING_MESSAGE);
                return;
            }
            PrintConfig p = MainFrame.this.tableModel
                    .getDataByRowNo(selectRow);
            // Deletion is refused for the default setting and for the last remaining row, and
            // requires a yes answer. The row is removed from the table only after PrintConfigUtils
            // reports the stored entry deleted.
            if (p.isDefaultSetting()) {
                JOptionPane.showMessageDialog(MainFrame.this,
                        "默认的打印设置不能删除!", "出错了", JOptionPane.WARNING_MESSAGE);
                return;
            }
            if (MainFrame.this.tableModel.getRowCount() == 1) {
                JOptionPane.showMessageDialog(MainFrame.this,
                        "至少需要保留一行打印设置", "出错了", JOptionPane.WARNING_MESSAGE);
                return;
            }
            int result = JOptionPane.showConfirmDialog(main,
                    "你确定是否删除当前设置?", "再问一下",
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (JOptionPane.YES_OPTION == result) {
                boolean success = PrintConfigUtils.getInstance()
                        .deletePrintConfig(p.getId());
                if (success) {
                    MainFrame.this.tableModel.removeRow(p.getId());
                } else {
                    JOptionPane.showMessageDialog(MainFrame.this, "删除失败!",
                            "出错了", JOptionPane.WARNING_MESSAGE);
                }
            }
        });

        JButton test = new JButton(new ImageIcon(this.getToolkit().getImage(this.getClass().getResource("/img/print.png"))));
        test.setToolTipText("打印测试");
        test.setBorderPainted(false);
        test.setFocusPainted(false);
        test.setPreferredSize(new Dimension(35, 35));
        test.setBackground(Color.BLUE);
        test.setOpaque(false);
        test.addActionListener(e -> {
            int selectRow = MainFrame.this.tbPrinters.getSelectedRow();
            if (selectRow == -1) {
                JOptionPane.showMessageDialog(MainFrame.this, "请先选择要测试的设置!",
                        "出错了", JOptionPane.WARNING_MESSAGE);
                return;
            }
            PrintConfig p = MainFrame.this.tableModel.getDataByRowNo(selectRow);
            try {
                // These setters change the PrintConfig object returned by the table model, so the
                // test content and label stay on that row's object. The job is then queued on
                // PrinterHandler's executor instead of running on the Swing thread.
                p.setContent(ServerUtils.readCallJs("test.html"));
                p.setPostId("测试打印");
                PrinterHandler.printExecutor.execute(new PrinterRun(p));
            } catch (Exception ex) {
                logger.error("", ex);
            }
        });
        oneBox.add(test);

        JButton error = new JButton(new ImageIcon(this.getToolkit()
                .getImage(this.getClass().getResource("/img/error.png"))));
        error.setToolTipText("生成错误报告");
        error.setBorderPainted(false);
        error.setFocusPainted(false);
        error.setPreferredSize(new Dimension(35, 35));
        error.setBackground(Color.BLUE);
        error.setOpaque(false);
        error.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // An empty File resolves to the working directory, so the source is
                // <cwd>/logs/info/info.log. It is copied into today's folder before the chooser
                // opens, even if the user cancels.
                File directory = new File("");
                String path = String.join(File.separator, directory.getAbsolutePath(), "logs", "info", "info.log");
                ZIPUtils.transferFile(path, ServerUtils.getTodayFolder() + "info.log");
                JFileChooser chooser = new JFileChooser();
                chooser.setApproveButtonText("确定");
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                int returnVal = chooser.showOpenDialog(MainFrame.this);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    String folder = ServerUtils.getTodayFolder();
                    logger.info("临时文件路径：" + folder);
                    // The zip is named with a yyyyMMddHHmmss timestamp, the log label and the
                    // version, and is written into the chosen directory.
                    ZIPUtils.zip(folder, chooser.getSelectedFile()
                            .getAbsolutePath()
                            + File.separator
                            + new SimpleDateFormat("yyyyMMddHHmmss")
                                    .format(System.currentTimeMillis()) + "打印日志"+ServerUtils.props.getProperty("static.version", "1.5.5")+".zip");
                    JOptionPane.showConfirmDialog(MainFrame.this,
                            "日志已生成，请发送给客服", "提示",
                            JOptionPane.DEFAULT_OPTION,
                            JOptionPane.INFORMATION_MESSAGE);
                }
            }
        });
        oneBox.add(error);

        // Settings are loaded once here; later changes reach the table only through the table
        // model's own methods.
        List<PrintConfig> printerList = PrintConfigUtils.getInstance().list();
        this.tableModel = new PrinterTableModel(printerList);
        this.tbPrinters = new JTable(this.tableModel);
        this.tbPrinters.setFont(new Font("宋体", Font.PLAIN, 14));
        this.tbPrinters.getTableHeader().setReorderingAllowed(false);
        Dimension headerSize = this.tbPrinters.getTableHeader().getPreferredSize();
        headerSize.height = 30;
        this.tbPrinters.getTableHeader().setPreferredSize(headerSize);
        this.tbPrinters.getTableHeader().setResizingAllowed(false);
        // Auto-resize is off, so the fixed widths hold: 120+200+120+70+80 = 590 pixels inside a
        // 596-pixel pane. Columns 0 to 4 must exist in the model, or getColumn throws.
        this.tbPrinters.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        this.tbPrinters.getColumnModel().getColumn(0).setPreferredWidth(120);
        this.tbPrinters.getColumnModel().getColumn(1).setPreferredWidth(200);
        this.tbPrinters.getColumnModel().getColumn(2).setPreferredWidth(120);
        this.tbPrinters.getColumnModel().getColumn(3).setPreferredWidth(70);
        this.tbPrinters.getColumnModel().getColumn(4).setPreferredWidth(80);
        this.tbPrinters.setRowHeight(25);
        DefaultTableCellRenderer r = new DefaultTableCellRenderer();
        r.setHorizontalAlignment(JLabel.CENTER);
        // Centers only cells whose column class resolves to Object; columns reporting types such
        // as Number or Boolean keep JTable's own renderers.
        this.tbPrinters.setDefaultRenderer(Object.class, r);
        this.tbPrinters.setRowSelectionAllowed(true);
        this.tbPrinters.setFillsViewportHeight(true);
        this.tbPrinters.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane paneTb = new JScrollPane(this.tbPrinters);
        paneTb.setPreferredSize(new Dimension(this.getWidth() - 4,150));
        baseBox.add(paneTb, BorderLayout.CENTER);

        this.listview = new JList<String>();
        this.listview.setBackground(Color.black);
        this.listview.setCellRenderer(new LogListRender());
        JScrollPane ps = new JScrollPane(this.listview);
        // The log area takes the frame's full width and 500-90 = 410 pixels of height.
        ps.setPreferredSize(new Dimension(this.getWidth(),this.getHeight() - 90));
        baseBox.add(ps, BorderLayout.CENTER);
    }

	@Override
	public void save() {
		
	}

	@Override
	public void print() {
		logger.info("MainFarme 打印开始-line584 , 纸张 "+config.getName());
		try{
            PrintService ps = ServerUtils.getPrintService(config.getPrintname());
            logger.info("MainFarme ps:"+ps);
            if(ps == null){
                logger.error("未找到打印机：" + config.getPrintname()+";失败-包裹号:"+config.getPostId());
                ServerUtils.printMsg("失败-包裹号:"+config.getPostId()+" 未找到打印机");
                return;
            }
            // MyPrinter wraps the chosen javax PrintService so that the JavaFX Printer, and the
            // job created from it, target that specific device.
            Printer p = PrintHelper.createPrinter(new MyPrinter(ps));
            PrinterJob job = PrinterJob.createPrinterJob(p);
            // If no job can be created, nothing is printed and no message is logged, but finally
            // still runs.
            if (job != null) {
                // Margins are converted from millimetres to points with mm*72/25.4, so a 5 mm
                // margin becomes about 14.17 pt.
                job.getJobSettings().setPageLayout(job.getPrinter().createPageLayout(PrintHelper.createPaper("custom", config.getWidth(), config.getHeight(), Units.MM), PageOrientation.PORTRAIT, config.getLeft() * 72 / 25.4, config.getRight() * 72 / 25.4, config.getTop() * 72 / 25.4, config.getBottom() * 72 / 25.4));
                logger.info(job.getJobSettings().getPageLayout());
                webview.getEngine().print(job);
                // A false result from endJob is turned into an exception so that it is reported
                // through the same failure path.
                if (!job.endJob())
                    throw new IllegalStateException("打印任务失败:" + job.getJobStatus());
                // Marks the post id as finished in PrinterHandler.finish; configs without a post
                // id are printed but not recorded there.
                if (config.getPostId() != null)
                    PrinterHandler.finish.put(config.getPostId(), "yes");
                String logMsg =String.format("[%s]打印成功--包裹号:%s", config.getName(),config.getPostId());
                logger.info(logMsg);
                ServerUtils.printMsg(logMsg);
            }
        }catch (Throwable e){
            String logMsg =String.format("[%s]打印失败-包裹号:%s", config.getName(),config.getPostId());
            logger.error(logMsg,e);
            ServerUtils.printMsg(logMsg);
        }finally {
            webview = null;
            if (semaphore != null)
                semaphore.release();
 
        }
	}

	@Override
	public void preparePrint() {
		
	}

}
