/*
 * Takes one form-encoded line of POST body, builds a PrintConfig for the requested label size,
 * fills it from the request and queues a PrinterRun on a one-thread executor, replying
 * {succces:'0'} once it is queued. On failure it reports the package id or a missing-setting
 * message through ServerUtils.printMsg and replies {succces:'1'}.
 */
package cn.zentarix.printer.http.handler;

import cn.zentarix.printer.utils.PrintConfig;
import cn.zentarix.printer.utils.PrintConfigUtils;
import cn.zentarix.printer.utils.PrinterRun;
import cn.zentarix.printer.utils.ServerUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 设置打印参数，执行打印
 */
public class PrinterHandler implements HttpHandler {
    private static Logger logger = Logger.getLogger(PrinterHandler.class);
    /**
     * With one thread, queued jobs print one at a time in submission order.
     */
    public static ExecutorService printExecutor = Executors.newFixedThreadPool(1);
    /**
     * PrintResultHandler reads this map by postId and treats the value "yes" as success; a
     * concurrent map allows access from several threads.
     */
    public static ConcurrentHashMap<String, String> finish = new ConcurrentHashMap<String, String>();

    @Override
    public void handle(HttpExchange http) throws IOException {
        OutputStream os = http.getResponseBody();
        InputStreamReader is = new InputStreamReader(http.getRequestBody(), "utf-8");
        PrintConfig conf = null;
        try {
            BufferedReader br = new BufferedReader(is);
            String query = br.readLine();
            Map<String, String> params = new HashMap<String, String>();

            for (String s : query.split("&")) {
                String[] arg = s.split("=");
                // Only pairs with exactly one '=' are kept, so "a=b=c" and "content=" (split drops
                // the empty tail) are both ignored.
                if (arg != null && arg.length == 2)
                    params.put(arg[0], arg[1]);
            }

            String labelSize = params.get("labelSize");
            if (StringUtils.isNotEmpty(labelSize)) {
                // The size key uses '_' where the request uses '*', e.g. 100*150 becomes 100_150.
                labelSize = labelSize.replace('*', '_');
            }
            // The config is cloned so the setters below change this job's copy; if no config comes
            // back, conf stays null and the catch reports the missing setting.
            conf = (PrintConfig) PrintConfigUtils.getInstance().getPrintConfig(labelSize).clone();

            String temp = params.get("content");
            if (temp != null)
                conf.setContent(URLDecoder.decode(temp, "UTF-8"));
            temp = params.get("postId");
            if (temp != null)
                conf.setPostId(URLDecoder.decode(temp, "UTF-8"));
            temp = params.get("pdf");
            if (temp != null)
                conf.setPdf(URLDecoder.decode(temp, "UTF-8"));
            temp = params.get("printType");
            // printType is stored undecoded, unlike the three values above.
            if (temp != null)
                conf.setPdfTool(temp);

            printExecutor.execute(new PrinterRun(conf));
            // The reply only confirms queuing; the print outcome is not known yet.
            ServerUtils.sendJsonResp(http, "{succces:'0'}");

        } catch (Exception e) {
            if (conf == null) {
                ServerUtils.printMsg("打印设置未获取到,请检查设置");
            } else {
                logger.info("失败-包裹号:" + conf.getPostId(), e);
                ServerUtils.printMsg("失败-包裹号:" + conf.getPostId());
            }
            try {
                ServerUtils.sendJsonResp(http, "{succces:'1'}");
            } catch (Exception e1) {
                logger.error("", e1);
            }
        } finally {
            is.close();
            os.close();
        }
    }


}
