/*
 * Replies to every request with one fixed status text; the request itself is not inspected.
 */
package cn.zentarix.printer.http.handler;

import cn.zentarix.printer.utils.ServerUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * 默认提示
 */
public class DefaultHandler implements HttpHandler {
    private static Logger logger = Logger.getLogger(DefaultHandler.class);

    @Override
    public void handle(HttpExchange http) throws IOException {
        InputStream is = http.getRequestBody();
        OutputStream os = http.getResponseBody();
        try {
            // A failure while sending is only logged, and the finally block closes both streams
            // either way, so no separate error reply is sent.
            ServerUtils.sendResp(http, "zentarix printer server start on 10099");

        } catch (Exception e) {
            logger.error("", e);
        } finally {
            is.close();
            os.close();
        }

    }
}
