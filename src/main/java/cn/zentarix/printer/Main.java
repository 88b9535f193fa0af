/*
 * Starts the application by constructing MainFrame and does nothing else.
 */
package cn.zentarix.printer;

import cn.zentarix.printer.view.MainFrame;

/**
 * 程序入口
 */
public class Main {
    public static void main(String[] args) {
        new MainFrame();
    }


}
