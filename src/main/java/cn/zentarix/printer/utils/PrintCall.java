/*
 * Actions that JSCallBack runs on the JavaFX thread for page script.
 */
package cn.zentarix.printer.utils;

public interface PrintCall {
	void print();
	void save();
	void preparePrint();
}
