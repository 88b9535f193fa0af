/*
 * Returns the inspection HTML page, streamed from the file named by the inspect_html property or
 * by default resources/inspect.html under the application path; non-GET requests get an empty
 * reply.
 */
package cn.zentarix.printer.http.handler;

import cn.zentarix.printer.utils.ServerUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.log4j.Logger;

/**
 * 插件检测页面
 */
public class InspectHandler implements HttpHandler {
	private static Logger logger = Logger.getLogger(InspectHandler.class);


	@Override
	public void handle(HttpExchange exchange) throws IOException {

		String method = exchange.getRequestMethod();

		if(!"get".equalsIgnoreCase(method)) {

			try {
				ServerUtils.sendResp(exchange,"");
			} catch (Exception e) {
				logger.error("InspectHandler 测试错误",e);
			}
			exchange.close();
			return;
		}

		exchange.getResponseHeaders().set("charset","utf-8");
		exchange.getResponseHeaders().set("Content-Type","text/html");

		//返回检测用的 html 页面

		String inspectHtml = ServerUtils.props.getProperty("inspect_html",
				ServerUtils.getAppPath().getAbsolutePath() + File.separator + "resources" +File.separator+"inspect.html");


		// A missing file throws here, before any response is sent, and the exception leaves
		// handle.
		RandomAccessFile aFile = new RandomAccessFile(inspectHtml, "r");
		try {
			FileChannel inChannel = aFile.getChannel();

			// The file length is sent as the fixed content length, so the loop must write exactly
			// that many bytes.
			exchange.sendResponseHeaders(200, aFile.length());
			ByteBuffer buf = ByteBuffer.allocate(1024);
			int bytesRead = inChannel.read(buf);

			while (bytesRead != -1) {
				// flip turns the filled buffer for reading, and clear readies it for the next
				// 1024-byte read.
				buf.flip();
				byte[] content = new byte[buf.remaining()];
				buf.get(content);
				exchange.getResponseBody().write(content);
				buf.clear();
				bytesRead = inChannel.read(buf);
			}
			exchange.getResponseBody().flush();
		} finally {
			aFile.close();
			exchange.close();
		}
	}

}
