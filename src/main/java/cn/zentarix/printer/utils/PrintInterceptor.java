/*
 * Reads a child process's output on its own thread and writes each line as an info log entry, so
 * the child never stalls on a full pipe. Subclasses only pass the stream on and so log under their
 * own class names.
 */
package cn.zentarix.printer.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * 在单独的线程中读完子进程的输出流并写入日志, 避免子进程因管道写满而阻塞 waitFor
 */
public class PrintInterceptor extends Thread {
	/**
	 * getClass gives the runtime class, so each subclass logs under its own name.
	 */
	private Logger logger = Logger.getLogger(getClass());
	private InputStream is;

	public PrintInterceptor(InputStream is) {
		this.is = is;
	}

	@Override
	public void run() {
		// No charset is given, so the platform default is used, and the reader and stream close
		// once reading ends.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
			String line;
			// readLine returns null only at end of stream, when the child closes its output.
			while ((line = reader.readLine()) != null) {
				logger.info(line);
			}
		} catch (IOException e) {
			logger.error("", e);
		}
	}
}
