/*
 * Serves the one fixed file resources/js/pdf.worker.js under the application path as JavaScript;
 * the request URI and body are not read.
 */
package cn.zentarix.printer.http.handler;

import cn.zentarix.printer.utils.ServerUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * pdf 专用
 */
public class JSWorkerHandler  implements HttpHandler {
	private static Logger logger = Logger.getLogger(JSWorkerHandler.class);

	@Override
	public void handle(HttpExchange http) throws IOException {

		OutputStream os = http.getResponseBody();
		FileInputStream read = null;


		File dir =  ServerUtils.getAppPath();
		String path = String.join(File.separator, dir.getAbsolutePath(), "resources", "js", "pdf.worker.js");
		http.getResponseHeaders().set("charset","utf-8");
		http.getResponseHeaders().set("Content-Type","text/javascript");

		try {

			File file = new File(path);
			// A missing file throws here, before headers are sent; the error is logged and only
			// the response stream is closed.
			read = new FileInputStream(file);

			int len = 0;
			byte[] buffer = new byte[1024];

			// The content length comes from file.length(), and the loop copies 1024-byte chunks
			// until read returns -1.
			http.sendResponseHeaders(200, file.length());
			while ((len = read.read(buffer)) > 0) {
				http.getResponseBody().write(buffer, 0, len);
			}

			http.getResponseBody().flush();


		} catch (Exception e) {
			logger.error("", e);
		}finally {
			os.close();
			if (read != null)
				read.close();
		}


	}

}
