/*
 * Answers each request with the pdfview.html page from the resources folder under the application
 * path, sent as UTF-8 HTML with status 200, whatever the request's path or query. A failure while
 * sending is logged, and the response body is closed in every case, so the client always gets an
 * end to the response.
 */
package cn.zentarix.printer.http.handler;

import cn.zentarix.printer.utils.ServerUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.log4j.Logger;

/**
 * pdf 预览页面
 */
public class PDFPreviewHandler implements HttpHandler {
	private static Logger logger = Logger.getLogger(PDFPreviewHandler.class);

	@Override
	public void handle(HttpExchange http) throws IOException {
		// The page is read from disk on every request, so an edit to the file shows on the next
		// load without a restart.
		File file = new File(ServerUtils.getAppPath().getAbsolutePath() + File.separator + "resources" + File.separator + "pdfview.html");
		http.getResponseHeaders().set("charset", "utf-8");
		http.getResponseHeaders().set("Content-Type", "text/html");
		try {
			// The length comes from the file itself; for a missing file it is 0, which HttpServer
			// takes as a body of unknown length.
			http.sendResponseHeaders(200, file.length());
			Files.copy(file.toPath(), http.getResponseBody());
		} catch (Exception e) {
			// Only logged: the status has already gone out, so no error status can be sent from
			// here.
			logger.error("", e);
		} finally {
			// Closing the body ends the exchange even after a failure, so the client is not left
			// waiting.
			http.getResponseBody().close();
		}
	}

}
