/*
 * Renders each log list entry as a borderless, left-aligned, non-opaque button that shows the
 * entry's toString text. The text colour follows the entry's content. A single instance is
 * returned for every cell, so each call must reset the text and colours it uses.
 */
package cn.zentarix.printer.view;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class LogListRender extends JButton implements ListCellRenderer {

	public LogListRender() {
		setBorderPainted(false);
		setFocusPainted(false);
		setHorizontalAlignment(JButton.LEFT);
		setFont(new Font("宋体",Font.PLAIN,13));
		setOpaque(false);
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
		setBackground(Color.BLUE);
		// Text colour is picked by substring, checked in order: text containing "成功" turns green,
		// otherwise text containing "失败" turns red, and anything else is white.
		if(value.toString().indexOf("成功")!=-1){
			setForeground(Color.green);
		}else if(value.toString().indexOf("失败")!=-1){
			setForeground(Color.red);
		}else{
			setForeground(Color.white);
		}
		return this;
	}

}
