/*
 * Shows a print preview in a full-screen Swing window that embeds a JavaFX WebView through a
 * JFXPanel, under a toolbar of print, save and settings buttons. The constructor builds the
 * toolbar, then on the JavaFX thread creates the WebView and loads previewUrl through reload().
 * After each page load it exposes a JSCallBack whose preparePrint calls the page's ttPrint
 * function with the current print settings. print() sends the printPdf file to the configured
 * printer or, with no PDF, hands printUrl to MainFrame.main, and save() copies or converts the
 * document into a chosen folder. WebView access is posted through Platform.runLater so it runs on
 * the JavaFX thread.
 */
package cn.zentarix.printer.view;

import cn.zentarix.printer.utils.JSCallBack;
import cn.zentarix.printer.utils.PrintCall;
import cn.zentarix.printer.utils.PrintConfig;
import cn.zentarix.printer.utils.ServerUtils;
import cn.zentarix.printer.utils.ZIPUtils;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PrinterJob;
import java.io.File;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.paint.Color;
import javafx.scene.web.WebView;

import javax.print.PrintService;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import netscape.javascript.JSObject;

import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;

public class ViewDialog extends JFrame{
	
	private static Logger logger=Logger.getLogger(ViewDialog.class);
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * URL handed to MainFrame.main by print() when there is no PDF to print.
	 */
	private String printUrl;
	private String previewUrl;
	/**
	 * Local PDF path; when it is non-blank, print() and save() use this file instead of the web
	 * pages.
	 */
	private String printPdf;
	private ViewDialog(Frame owner,String viewurl,String printPdf,String printUrl) {
		this.printPdf=printPdf;
		this.previewUrl=viewurl;
		this.printUrl=printUrl;
		setTitle("打印预览");
		setIconImage(getToolkit().getImage(getClass().getResource("/img/logo-small.png")));
		// Uses the whole screen width and 50 pixels less than its height, e.g. 1920x1080 gives
		// 1920x1030.
		setSize(
				(int)Toolkit.getDefaultToolkit().getScreenSize().getWidth()
				, (int)Toolkit.getDefaultToolkit().getScreenSize().getHeight()-50
				);
		setVisible(true); 
		setAlwaysOnTop(true);
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JPanel baseBox = new JPanel();
		baseBox.setAlignmentX(Box.LEFT_ALIGNMENT);
		this.add(baseBox);
		
		//初始化打印菜单
		initToolBar(baseBox);
		
		final JFXPanel fx = new JFXPanel();
		
		baseBox.add(fx);
		Platform.runLater(new Runnable() {
			
			@Override
			public void run() {
				
				Group root = new Group();
				Scene s = new Scene(root, Color.ALICEBLUE);
				
				viewWeb = new WebView();
				
				// Sized to sit below the 25-pixel toolbar inside the shorter window: a
				// 1080-pixel-high screen gives a view 965 high, and 1920 wide gives 1904.
				viewWeb.setPrefHeight(Toolkit.getDefaultToolkit().getScreenSize().getHeight()-115);
				viewWeb.setPrefWidth(Toolkit.getDefaultToolkit().getScreenSize().getWidth()-16);
				root.getChildren().add(viewWeb);
				fx.setScene(s);
				// viewWeb was assigned just above, so the load that reload() posts finds the view
				// ready.
				ViewDialog.this.reload();
				// Runs on every successful load, so the "zentarix" object is set again on each new
				// page's window.
				viewWeb.getEngine().getLoadWorker().stateProperty().addListener(
				          (ov, oldState, newState) -> {
				            if (newState == Worker.State.SUCCEEDED) {
				            	logger.info("preview initiallize");
				              JSObject win = (JSObject) viewWeb.getEngine().executeScript("window");
				              win.setMember("zentarix", callBack = new JSCallBack(new PrintCall(){
				    				@Override
				    				public void save() {
				    				}
				    				
				    				@Override
				    				public void print() {
				    				}

									// Runs when the page calls it, and posts back to the JavaFX
									// thread before touching the engine.
									@Override
									public void preparePrint() {
										
										Platform.runLater(new Runnable() {
											
						    				@Override
						    				public void run() {
						    					PrintConfig conf = ServerUtils.getPrintConfig(ServerUtils.preview);
						    					// Passes page size, the four margins and the copy
						    					// count, with the count quoted as a string; for
						    					// example 100x150 with zero margins and count 1
						    					// gives ttPrint(100,150,0,0,0,0,'1').
						    					String js="ttPrint("+conf.getWidth()+","+conf.getHeight()+","+conf.getLeft()+","+conf.getRight()+","+conf.getTop()+","+conf.getBottom()+",'"+conf.getPrintNum()+"')";
						    					viewWeb.getEngine().executeScript(js);
						    				}
						    			});
										
									}

				    				
				    			})); 
				            
				            }
				          });

				// Page alerts are shown to the user through ServerUtils.printMsg as well as
				// logged.
				viewWeb.getEngine().setOnAlert(event -> {
					ServerUtils.printMsg(event.getData());
					logger.info("alert: " + event.getData());
				});
				viewWeb.getEngine().setOnError(error->{
					logger.info("error:"+error.getMessage());
				});
				
			}
		});
		this.addWindowListener(new WindowAdapter() {   //监听
            public void windowClosing(WindowEvent e) {
            	if(viewWeb!=null){
            		Platform.runLater(new Runnable() {
						
						@Override
						public void run() {
							// Loads an empty page so the current page is released when the window
							// closes; it is posted because the engine must be used on the JavaFX
							// thread.
							viewWeb.getEngine().load("about:blank");
						}
					});
            	}
            	
            	ViewDialog.this.dispose();
            }
        });
		// Replaces the EXIT_ON_CLOSE set earlier, so closing this window disposes it without
		// ending the JVM.
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	}
	
	
	private WebView viewWeb;
	
	/**
	 * The page holds its "zentarix" object only weakly, so it is kept here.
	 */
	private JSCallBack callBack;
	
	private void initToolBar(JPanel parent){
		Box oneBox = ViewUtils.getBox(getWidth(), 25);
		parent.setBackground(java.awt.Color.decode("#404040"));
		parent.add(oneBox);
		oneBox.add(Box.createRigidArea(new Dimension(15, 0)));
		JButton print = ViewUtils.getButton("打印");
		oneBox.add(print);
		
		JButton save = ViewUtils.getButton("保存");
		
		oneBox.add(save);
		
		JButton setting = ViewUtils.getButton("设置");
		oneBox.add(setting);
		setting.addActionListener(e -> SettingDialog.showDialog(this, 1, null));
		
		print.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				ViewDialog.this.print();
			}
		});
		
		save.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				ViewDialog.this.save();
			}
		});
	}
	
	public String getPrintUrl() {
		return printUrl;
	}

	public void setPrintUrl(String printUrl) {
		this.printUrl = printUrl;
	}

	public String getPreviewUrl() {
		return previewUrl;
	}

	public void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl;
	}

	public static void showDialog(Frame owner,String printUrl,String pdf,String viewUrl){
		new ViewDialog(owner,viewUrl,pdf,printUrl);
	}
	
	public void print(){
		PrintConfig conf = ServerUtils.getPrintConfig(ServerUtils.preview);
		
		try{
			// A path that is only spaces counts as absent and takes the web route.
			if(printPdf!=null && !"".equals(printPdf.trim())){
				PDDocument document = null;
				try {
					PrintService ps = ServerUtils.getPrintService(conf.getPrintname());
					// If no printer matches the configured name, an error is shown and the method
					// returns; the finally block still runs with document null.
					if(ps==null){  
						logger.error("未找到打印机："+conf.getPrintname());
						JOptionPane.showMessageDialog(this, "未找到打印机："+conf.getPrintname(),"提示",JOptionPane.ERROR_MESSAGE);
						return;
					}
					PrinterJob job = PrinterJob.getPrinterJob();
					job.setPrintService(ps);
					document = PDDocument.load(new File(printPdf));
					job.setPageable(new PDFPageable(document));
					job.print();
					logger.info("成功-包裹号:"+conf.getPostId());
					JOptionPane.showMessageDialog(this, "打印成功","提示",JOptionPane.INFORMATION_MESSAGE);
				} catch (Exception e) {
					logger.error(e);
					logger.info("失败-包裹号:"+conf.getPostId());
					JOptionPane.showMessageDialog(this, "打印失败","提示",JOptionPane.ERROR_MESSAGE);
				} finally {
					// Closes the PDF whether printing succeeded or threw.
					if (document != null) {
						document.close();
					}
				}
			}else{
				// Without a PDF the configuration and printUrl go to the main frame, which loads
				// the page on the JavaFX thread.
				Platform.runLater(new Runnable() {
					
					@Override
					public void run() {
						MainFrame.main.setConfig(conf);
						MainFrame.main.loadWeb(printUrl);
						
					}
				});
				// Shown as soon as the task is queued, not after the page has loaded.
				JOptionPane.showMessageDialog(this, "打印成功","提示",JOptionPane.INFORMATION_MESSAGE);
			}
			
			
		}catch(Exception e){
			logger.error("失败-包裹号:"+conf.getPostId(),e);
			JOptionPane.showMessageDialog(this, "打印失败","提示",JOptionPane.ERROR_MESSAGE);
		}
		
	}
	
	public void save(){
		 
		JFileChooser  chooser =  new JFileChooser(); 
		chooser.setApproveButtonText("确定"); 
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY); 
		// The folder is asked for before either branch, and cancelling leaves both branches
		// without effect.
		int  returnVal  =  chooser.showOpenDialog(this); 
		
		if(printPdf!=null && !"".equals(printPdf)){
			try {
				if(returnVal==JFileChooser.APPROVE_OPTION){ 
					// Keeps the PDF's own file name in the chosen folder, e.g. /tmp/a/label.pdf
					// saved to /home/u becomes /home/u/label.pdf.
					ZIPUtils.transferFile(printPdf, chooser.getSelectedFile().getAbsolutePath()+File.separator+new File(printPdf).getName());
					JOptionPane.showConfirmDialog(this, "文件保存成功","提示",JOptionPane.DEFAULT_OPTION,JOptionPane.INFORMATION_MESSAGE);
				}
			} catch (Exception e1) {
				logger.error(e1);
				JOptionPane.showMessageDialog(this, "保存失败","提示",JOptionPane.ERROR_MESSAGE);
			}
		}else{
			try{
				if(returnVal==JFileChooser.APPROVE_OPTION){
					// Strips every "file:" and the query string, e.g. file:/tmp/p/label.html?id=3
					// gives /tmp/p/label.html and the name label.pdf; the question mark is escaped
					// because split takes a regex.
					String url = previewUrl.replace("file:", "").split("\\?")[0];
					String name = new File(url).getName().replace(".html", ".pdf");
					ServerUtils.convert(url, chooser.getSelectedFile().getAbsolutePath()+File.separator+name,ServerUtils.getPrintConfig(ServerUtils.preview));
					JOptionPane.showConfirmDialog(this, "文件保存成功","提示",JOptionPane.DEFAULT_OPTION,JOptionPane.INFORMATION_MESSAGE);
				}
			}catch(Exception e){
				logger.error(e);
				JOptionPane.showMessageDialog(this, "保存失败","提示",JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	public void reload(){
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				System.out.println(previewUrl);
				// Needs viewWeb to exist; the constructor's JavaFX task first sets it and then
				// calls this method.
				viewWeb.getEngine().load(previewUrl);
			}
		});
	}
	

}
