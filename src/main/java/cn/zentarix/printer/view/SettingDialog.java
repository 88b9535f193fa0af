/*
 * Modal dialog that edits one print setting: paper, width and height, four margins, page
 * numbering, the default flag, orientation, scaling and a printer chosen from those found on the
 * system. With type 0 it creates or updates a PrintConfig through PrintConfigUtils and mirrors the
 * change into the main window's table model. With any other type it loads and saves the preview
 * properties held by ServerUtils and then asks the owning ViewDialog to reload. The constructor
 * calls init to build the widgets before filling them from the config, and callers open it through
 * showDialog.
 */
package cn.zentarix.printer.view;

import cn.zentarix.printer.utils.PrintConfig;
import cn.zentarix.printer.utils.PrintConfigUtils;
import cn.zentarix.printer.utils.ServerUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Vector;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerNumberModel;

import org.apache.commons.lang.StringUtils;

public class SettingDialog extends JDialog  {

	private static final long serialVersionUID = 1L;
	private JTextField printWidth;
	private JTextField printHeight;
	private JTextField printML;
	private JTextField printMR;
	private JTextField printMB;
	private JTextField printMT;
	private JCheckBox printNum;
	private JButton okButton;
	private JButton cancelButton;
	/**
	 * Printer names in the same order as printServices, so a selected list index maps directly to
	 * a PrintService.
	 */
	private JList<String> listview;
	private Vector<String> listdata = new Vector<String>();
	private JComboBox<String> comboBox;
	private JComboBox<String> orientationComboBox;
	/**
	 * Printers are looked up once, when the dialog is created; the list and the save handler both
	 * index into this array.
	 */
	PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
	/**
	 * Set only when an existing config is edited with type 0; while it stays empty, saving creates
	 * a new config.
	 */
	private String configId;
	/**
	 * 0 means the dialog edits stored PrintConfig entries; any other value means it edits the
	 * preview properties.
	 */
	private int type;
	private Frame owner;

	/**
	 * The passed config is only used when type is 0; otherwise it is replaced by the config read
	 * from the preview properties.
	 */
	private SettingDialog(Frame owner,boolean modal, int type, PrintConfig updatingConfig) {
		super(owner,modal);
		this.owner = owner;
		this.type = type;
		if (type == 0) {
			if (null == updatingConfig) {
				// A blank PrintConfig supplies the initial field values when a new setting is
				// being added.
				updatingConfig = new PrintConfig();
				setTitle("添加打印设置");
			} else {
				configId = updatingConfig.getId();
				setTitle("修改打印设置");
			}
		} else {
			updatingConfig = ServerUtils.getPrintConfig(ServerUtils.preview);
			setTitle("修改打印设置");
		}
		// 设置对话框的大小
		this.setSize(670, 350);
		// 设置对话框不可改变大小
		this.setResizable(false);
		// 设置对话框居中显示
		int x = (int) (this.getToolkit().getScreenSize().getWidth() - this
				.getWidth()) / 2;
		// Centres the dialog on screen; for example, a 1920x1080 screen and the 670x350 dialog
		// give x=625 and y=365.
		int y = (int) (this.getToolkit().getScreenSize().getHeight() - this
				.getHeight()) / 2;
		this.setLocation(x, y);
		// 初始化组件
		init(updatingConfig);
		// Starts at 0, so the first printer is selected when no printer name matches the config.
		int select = 0;
		for (int i=0; i<printServices.length; i++) {
			PrintService s = printServices[i];
			listdata.add(s.getName());
			if(s.getName().equals(updatingConfig.getPrintname())) {
				select = i;
			}
		}
		listview.setListData(listdata);
		if(select>=0) {
			listview.setSelectedIndex(select);
		}
		
		// Text fields are filled only here, after init has created them; calling these before init
		// would hit null fields.
		printMT.setText(String.valueOf(updatingConfig.getTop()));
		printML.setText(String.valueOf(updatingConfig.getLeft()));
		printMR.setText(String.valueOf(updatingConfig.getRight()));
		printMB.setText(String.valueOf(updatingConfig.getBottom()));
		printWidth.setText(String.valueOf(updatingConfig.getWidth()));
		printHeight.setText(String.valueOf(updatingConfig.getHeight()));
		// The index matches the item order added in init: 0 is 横向 and 1 is 纵向.
		orientationComboBox.setSelectedIndex(updatingConfig.getOrientation());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	/**
	 * List renderer that paints the selected entry, or the current drop target, blue on white text
	 * and every other entry black on white. Because it is opaque, the background colour is
	 * actually painted.
	 */
	private class MyRender extends JButton implements ListCellRenderer {

		public MyRender() {
			setBorderPainted(false);
			setFocusPainted(false);
			setHorizontalAlignment(JButton.LEFT);
			setOpaque(true);
		}
		
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {

			setText(value.toString());
		    Color	background;
			Color	foreground;
	 
			// 检查此 index 是否为拖放目标位置
			JList.DropLocation dropLocation = list.getDropLocation();
			if (dropLocation != null && !dropLocation.isInsert() && dropLocation.getIndex() == index) {
			  background = Color.blue;
			  foreground = Color.white;
			}
			else if (isSelected) {
			  background = Color.blue;
			  foreground = Color.white;
			}
			else {
			  background = Color.WHITE;
			  foreground = Color.BLACK;
			}
			setBackground(background);
			setForeground(foreground);
			return this;
		}

	}
	/**
	 * 初始化组件
	 */
	private void init(PrintConfig updatingConfig) {
		// Builds three rows of fields, the printer list and the button bar, and wires their
		// listeners. It reads the config only for the paper, checkbox and scaling widgets; the
		// constructor fills the text fields and orientation afterwards.
		Container c = this.getContentPane();
		c.setLayout(new BorderLayout());//设置布局为边界 布局
		JPanel baseBox = new JPanel();
		baseBox.setAlignmentX(0);
		getContentPane().add(baseBox);
		// Each row is a box as wide as the dialog and 30 pixels high.
		Box one = ViewUtils.getBox(this.getWidth(), 30);
		baseBox.add(one);
		Box two = ViewUtils.getBox(this.getWidth(), 30);
		baseBox.add(two);
		Box thr = ViewUtils.getBox(this.getWidth(), 30);
		baseBox.add(thr);
		////////////////////////////////////////////////////////////////////////////
		///---设置纸张宽高部分---------------------------------->
		one.add(ViewUtils.getLabel("   纸张："));
		comboBox = new JComboBox<>();
		comboBox.setPreferredSize(new Dimension(78,20));
		String paper = updatingConfig.getPaper();
		// Counts the position of each paper while the combo box is filled, so the paper stored in
		// the config can be selected by index.
		int i = 0;
		for (String s : ServerUtils.getPapers()) {
			comboBox.addItem(s);
			if(StringUtils.equals(s, paper)) {
				comboBox.setSelectedIndex(i);
			}
			i++;
		}
		one.add(comboBox);
		// The listener is added after the combo box is filled, so the initial selection does not
		// fire it while printWidth and printHeight are still null.
		comboBox.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				String key = comboBox.getSelectedItem().toString();
				// Looks up the paper's size as "width,height", for example "210,297", and copies
				// the two parts into the fields; any other format leaves the fields unchanged.
				String value = ServerUtils.paper.getProperty(key);
				if (value != null
						&& value.split(",").length == 2) {
					printWidth.setText(value.split(",")[0]);
					printHeight.setText(value.split(",")[1]);
				}
			}
		});
		 
		one.add(ViewUtils.getLabel("   纸张宽："));
		one.add(printWidth = ViewUtils.getTextField());
		one.add(ViewUtils.getLabel("mm"));
		one.add(ViewUtils.getLabel(" 纸张高："));
		one.add(printHeight = ViewUtils.getTextField());
		one.add(ViewUtils.getLabel("mm"));
		one.add(Box.createHorizontalStrut(180));
		////////////////////////////////////////////////////////////////////////////
		/////---------边界部分------------------------------------->
		two.add(ViewUtils.getLabel(" 左边距："));
		two.add(printML = ViewUtils.getTextField());
		two.add(ViewUtils.getLabel("mm"));
		two.add(ViewUtils.getLabel(" 右边距："));
		two.add(printMR = ViewUtils.getTextField());
		two.add(ViewUtils.getLabel("mm"));
		two.add(ViewUtils.getLabel(" 上边距："));
		two.add(printMT = ViewUtils.getTextField());
		two.add(ViewUtils.getLabel("mm"));
		two.add(ViewUtils.getLabel(" 下边距："));
		two.add(printMB = ViewUtils.getTextField());
		two.add(ViewUtils.getLabel("mm  "));
		////////////////////////////////////////////////////////////////////////////
		////---------复选框部分---------------------------->
		printNum = new JCheckBox("");
		thr.add(ViewUtils.getLabel(" 打印页码:"));
		thr.add(printNum);
		printNum.setSelected(updatingConfig.isPageNo());
		final JCheckBox dft = new JCheckBox("");
		thr.add(ViewUtils.getLabel("  默认设置:"));
		thr.add(dft);
		dft.setSelected(updatingConfig.isDefaultSetting());
		// A config that is already the default cannot be un-marked here; the box is disabled.
		if(updatingConfig.isDefaultSetting()) {
			dft.setEnabled(false);
		}
		
		thr.add(ViewUtils.getLabel("  打印方向："));
		orientationComboBox = new JComboBox<>();
		orientationComboBox.addItem("横向");
		orientationComboBox.addItem("纵向");
		thr.add(orientationComboBox);
		
		////////////////////////////////////////////////////////////////////////////
		thr.add(ViewUtils.getLabel("  缩放(%)："));
		final JComboBox<String> scalingComboBox = new JComboBox<>();
		scalingComboBox.addItem("实际大小");
		scalingComboBox.addItem("等比缩放");
		thr.add(scalingComboBox);
		// Selects 等比缩放 (index 1) only when the stored scaling value is above 1, and 实际大小
		// otherwise.
		scalingComboBox.setSelectedIndex(updatingConfig.getPrinterScaling() > 1 ? 1:0);
		
		// The spinner allows 1 to 100 in steps of 1; SpinnerNumberModel throws
		// IllegalArgumentException if the stored rate falls outside that range.
		final JSpinner scalingRate = new JSpinner(new SpinnerNumberModel(updatingConfig.getPrinterScalingRate(), 1, 100, 1));
		thr.add(scalingRate);
		// The rate spinner is shown only while 等比缩放 is selected, both at start and whenever the
		// listener below sees a change.
		if(scalingComboBox.getSelectedIndex() != 1) {
			scalingRate.setVisible(false);
		}
		scalingComboBox.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				@SuppressWarnings({ "unchecked" })
				JComboBox<String> jcb = (JComboBox<String>) e.getSource();
				if(jcb.getSelectedIndex() == 1) {
					scalingRate.setVisible(true);
				}else {
					scalingRate.setVisible(false);
				}
			}
		});
		
		
		thr.add(Box.createHorizontalStrut(this.getWidth()));
		 
		 
		////////////////////////////////////////////////////////////////////////////
		listview = new JList<String>();
		listview.setBackground(Color.white);
		listview.setCellRenderer(new MyRender());
		JScrollPane ps = new JScrollPane(listview);
		// The list fills the space left under the rows; with the 670x350 dialog it is 655x175.
		ps.setPreferredSize(new Dimension(this.getWidth()-15, this.getHeight()-175));
		baseBox.add(ps,BorderLayout.CENTER);
////////////////////////////////////////////////////////////////////////////
		
		JPanel p = new JPanel();
		FlowLayout fl = new FlowLayout();
		fl.setHgap(12);
		p.setLayout(fl);
		
		okButton = new JButton("保存");
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String print = null;
				try {
					// No selection gives index -1, and the resulting array exception is caught
					// below so the user gets the "pick a printer" warning instead.
					print = printServices[listview.getSelectedIndex()].getName();
					if(print==null) {
						throw new Exception();
					}
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(SettingDialog.this,
							"请选择打印机", "提示", JOptionPane.WARNING_MESSAGE);
					return;
				} 
				// Only blank fields are caught here; text that is not an integer fails later in
				// parseInt and reaches the NumberFormatException handler.
				if ("".equals(printWidth.getText().trim())
						|| "".equals(printHeight.getText().trim())
						|| "".equals(printMB.getText().trim())
						|| "".equals(printML.getText().trim())
						|| "".equals(printMT.getText().trim())
						|| "".equals(printMR.getText().trim())) {
					JOptionPane.showMessageDialog(SettingDialog.this,
							"请填写完整", "提示", JOptionPane.WARNING_MESSAGE);
					return;
				} else try {
					if (type == 0) {
						// A fresh PrintConfig is built from the widgets every time; when editing,
						// configId decides which stored entry it replaces.
						PrintConfig p = new PrintConfig();
						p.setPrintname(print);
						p.setWidth(Integer.parseInt(printWidth.getText()));
						p.setHeight(Integer.parseInt(printHeight.getText()));
						p.setLeft(Integer.parseInt(printML.getText()));
						p.setRight(Integer.parseInt(printMR.getText()));
						p.setTop(Integer.parseInt(printMT.getText()));
						p.setBottom(Integer.parseInt(printMB.getText()));
						p.setPaper(comboBox.getSelectedItem().toString());
						p.setPageNo(printNum.isSelected());
						p.setPrintNum(printNum.isSelected() ? "yes" : "no");
						p.setOrientation(orientationComboBox.getSelectedIndex());
						p.setDefaultSetting(dft.isSelected());
						
						p.setPrinterScaling(scalingComboBox.getSelectedIndex());
						if(scalingComboBox.getSelectedIndex() == 1) {
							// The rate is stored only for proportional scaling; otherwise the new
							// config keeps its own default rate.
							p.setPrinterScalingRate((int)scalingRate.getValue());
						}
						// The table row is added or replaced only after the store accepts the
						// config. A false result, reported as a duplicate width and height, keeps
						// the dialog open.
						if(StringUtils.isEmpty(configId)) {
							boolean success = PrintConfigUtils.getInstance().createPrintConfig(p);
							if(!success) {
								JOptionPane.showMessageDialog(SettingDialog.this,
										"保存失败,当前纸张宽和高已存在，请重新设置!", "出错了", JOptionPane.WARNING_MESSAGE);
								return;
							}
							MainFrame.main.getTableModel().addRow(p);
						} else {
							boolean isSuccess = PrintConfigUtils.getInstance().updatePrintConfig(p, configId);
							if (!isSuccess) {
								JOptionPane.showMessageDialog(SettingDialog.this,
										"保存失败,当前纸张宽和高已存在，请重新设置!", "出错了", JOptionPane.WARNING_MESSAGE);
								return;
							}
							 MainFrame.main.getTableModel().updateRow(p, configId);
						}
						// Saving a default setting can change the default flag on other stored
						// configs, so every other row is redrawn from the freshly listed configs.
						if(p.isDefaultSetting()) {//刷新其他行默认设置
							List<PrintConfig> list = PrintConfigUtils.getInstance().list();
							for (PrintConfig pc : list) {
								if(!pc.getId().equals(p.getId()))
									MainFrame.main.getTableModel().updateRow(pc, pc.getId());
							}
						}
					}else {
						// Preview mode writes the raw field text straight into the preview
						// properties without parsing it, then saves them and reloads the owner.
						// The owner must therefore be a ViewDialog.
						ServerUtils.preview.setProperty("printer.n", print);
						ServerUtils.preview.setProperty("printer.w", printWidth.getText());
						ServerUtils.preview.setProperty("printer.h", printHeight
							.getText());
						ServerUtils.preview.setProperty("printer.l", printML.getText());
						ServerUtils.preview.setProperty("printer.r", printMR.getText());
						ServerUtils.preview.setProperty("printer.t", printMT.getText());
						ServerUtils.preview.setProperty("printer.b", printMB.getText());
						ServerUtils.preview.setProperty("printer.paper", comboBox.getSelectedItem().toString());
						ServerUtils.preview.setProperty("printer.orien", orientationComboBox.getSelectedIndex() + "");
						if (printNum.isSelected()) {
							ServerUtils.preview.setProperty("printer.num", "yes");
						} else {
							ServerUtils.preview.setProperty("printer.num", "no");
						}
						ServerUtils.preview.setProperty("printer.dftprt", dft.isSelected()?"y":"n");
						ServerUtils.preview.setProperty("printer.scal", scalingComboBox.getSelectedIndex() + "");
						if(scalingComboBox.getSelectedIndex() == 1) {
							ServerUtils.preview.setProperty("printer.rate", scalingRate.getValue() + "");
						}
						ServerUtils.savePreviewProperties();
						((ViewDialog)owner).reload();
					}
					// Reached only after a successful save; every failure path above returns or
					// throws first, leaving the dialog open for correction.
					SettingDialog.this.dispose();
				} catch (NumberFormatException ex) {
					JOptionPane.showMessageDialog(SettingDialog.this,
							"请填写整数", "提示", JOptionPane.WARNING_MESSAGE);
				}
			}
		});
		cancelButton = new JButton("关闭");
		cancelButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				SettingDialog.this.dispose();
			}
		});
		p.add(okButton);
		p.add(cancelButton);
		c.add(p,BorderLayout.SOUTH);
	}
		
		/**
		 * The dialog is modal, so this call blocks until the dialog is disposed.
		 */
		public static void showDialog(Frame owner, int type, PrintConfig config) {
			SettingDialog d = new SettingDialog(owner,true, type, config);
			d.setVisible(true);
		}
}
