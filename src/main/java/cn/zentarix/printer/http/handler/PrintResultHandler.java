/*
 * Reports a print job's result by looking up the postId query parameter in PrinterHandler.finish:
 * printHandler('0') when the id is missing or not in the map, '1' when its value is "yes", and '2'
 * for any other value.
 */
package cn.zentarix.printer.http.handler;

import cn.zentarix.printer.utils.ServerUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * 打印结果检查
 */
public class PrintResultHandler implements HttpHandler {
    private static Logger logger = Logger.getLogger(PrintResultHandler.class);

    @Override
    public void handle(HttpExchange http) throws IOException {
        // The body is opened only so that it can be closed in the finally block.
        InputStreamReader is = new InputStreamReader(http.getRequestBody(), "utf-8");
        OutputStream os = http.getResponseBody();
        try {
            String postId = null;
            String query = http.getRequestURI().toString();
            query = query.substring(query.indexOf("?") + 1);
            for (String s : query.split("&")) {
                String[] arg = s.split("=");
                // Pairs without a value are skipped and the last postId wins; the id is not
                // URL-decoded, so it must match the map key as sent.
                if ("postId".equals(arg[0]) && arg.length > 1) {
                    postId = arg[1];
                }
            }


            if (postId != null) {
                if (!PrinterHandler.finish.containsKey(postId)) {
                    ServerUtils.sendResp(http, "printHandler('0')");
                } else {
                    if ("yes".equals(PrinterHandler.finish.get(postId))) {
                        ServerUtils.sendResp(http, "printHandler('1')");
                    } else {
                        ServerUtils.sendResp(http, "printHandler('2')");
                    }
                }

            } else {
                // This reply has a trailing semicolon, unlike the '0' above.
                ServerUtils.sendResp(http, "printHandler('0');");
            }


        } catch (Exception e) {
            logger.error("", e);
        } finally {
            is.close();
            os.close();
        }


    }
}
