/*
 * Builds the Swing widgets the views share, as static factory methods. Labels and text fields use
 * the same 15-point font, buttons get white text with no painted border or focus ring, and boxes
 * are left-aligned horizontal rows with a fixed preferred size. Text fields built here drop typed
 * characters that are not digits.
 */
package cn.zentarix.printer.view;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ViewUtils {

	public static JLabel getLabel(String title) {
		Font font = new Font("宋体", Font.PLAIN, 15);
		JLabel label = new JLabel(title);
		label.setFont(font);
		return label;
	}

	// 获得按钮
	public static JButton getButton(String txt) {
		JButton btn = new JButton(txt);
		btn.setFocusPainted(false);
		btn.setBorderPainted(false);
		btn.setForeground(Color.white);
		btn.setBackground(Color.BLUE);
		// With opacity off, the blue background set above need not be filled, so the button can
		// show its parent's color.
		btn.setOpaque(false);
		return btn;
	}
	
	//获得水平布局容器
	public static Box getBox(int width,int height) {
		Box oneBox = Box.createHorizontalBox();
		oneBox.setPreferredSize(new Dimension(width, height));
		oneBox.setAlignmentX(Box.LEFT_ALIGNMENT);
		return oneBox;
	}
	
	public static JTextField getTextField() {
		Font font = new Font("宋体", Font.PLAIN, 15);
		JTextField field = new JTextField();
		field.setForeground(Color.blue);
		field.setFont(font);
		field.addKeyListener(new KeyListener(){

			@Override
			public void keyTyped(KeyEvent e) {
				int keyChar = e.getKeyChar();  
	            // VK_0 to VK_9 have the same codes as the characters '0' to '9', so '7' (55) is
	            // kept while 'a' (97) is consumed and never inserted.
	            if (keyChar < KeyEvent.VK_0 || keyChar > KeyEvent.VK_9) {  
	                   e.consume(); // 关键，屏蔽掉非法输入  
	            }
			}

			@Override
			public void keyPressed(KeyEvent e) {
				
			}

			@Override
			public void keyReleased(KeyEvent e) {
				
			}

			
			
		});
		return field;
	}
}
