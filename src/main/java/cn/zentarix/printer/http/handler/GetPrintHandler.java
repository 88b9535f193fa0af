/*
 * Lists every print service the JVM can see and returns them as a script call such as
 * getPrintsHandler([{name:'A'},{name:'B'}]), also reporting the names through
 * ServerUtils.printMsg. Any failure still yields getPrintsHandler([]), so the caller's callback
 * always receives a list.
 */
package cn.zentarix.printer.http.handler;

import cn.zentarix.printer.utils.ServerUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.apache.log4j.Logger;

/**
 * 获取打印机
 */
public class GetPrintHandler implements HttpHandler {
    private static Logger logger = Logger.getLogger(GetPrintHandler.class);

    @Override
    public void handle(HttpExchange http) throws IOException {

        OutputStream os = http.getResponseBody();
        InputStream is = http.getRequestBody();
        try {
            // Passing null for both flavor and attributes asks for all services with no filtering.
            PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
            StringBuffer sb = new StringBuffer("getPrintsHandler([");
            StringBuffer names = new StringBuffer();

            for (int i = 0; i < printServices.length; i++) {
                // 获得可用的打印机
                PrintService ps = printServices[i];
                // The comma goes before every entry but the first, so two printers give
                // {name:'A'},{name:'B'} with no trailing comma.
                if (i > 0)
                    sb.append(",");
                sb.append("{name:'");
                sb.append(ps.getName());
                sb.append("'");
                sb.append("}");
                // The logged list keeps a trailing comma, e.g. "A,B,".
                names.append(ps.getName()).append(",");
            }


            sb.append("])");
            ServerUtils.sendResp(http, sb.toString());
            ServerUtils.printMsg("获取打印机列表：" + names);


        } catch (Exception e) {
            logger.error("", e);
            try {
                ServerUtils.sendResp(http, "getPrintsHandler([])");
            } catch (Exception e1) {
                logger.error("", e);
            }

        } finally {
            os.close();
            is.close();
        }

    }

}
