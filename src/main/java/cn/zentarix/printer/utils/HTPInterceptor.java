/*
 * Logs a child process's output under this class's own logger name.
 */
package cn.zentarix.printer.utils;

import java.io.InputStream;

/**
 * 读取子进程的输出流, 见 PrintInterceptor
 */
public class HTPInterceptor extends PrintInterceptor {

	public HTPInterceptor(InputStream is) {
		super(is);
	}
}
