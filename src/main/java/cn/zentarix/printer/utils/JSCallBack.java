/*
 * Passes print, save and prepare-print requests from page script to a PrintCall. Each method only
 * queues the call with Platform.runLater, so it returns at once and the PrintCall method runs
 * later on the JavaFX application thread.
 */
package cn.zentarix.printer.utils;

import javafx.application.Platform;

public class JSCallBack {
	PrintCall call;

	public JSCallBack(PrintCall call) {
		this.call = call;
	}

	public void print() {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				JSCallBack.this.call.print();
			}
		});
	}

	public void save() {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				JSCallBack.this.call.save();
			}
		});
	}

	public void preparePrint() {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				JSCallBack.this.call.preparePrint();
			}
		});
	}
}
