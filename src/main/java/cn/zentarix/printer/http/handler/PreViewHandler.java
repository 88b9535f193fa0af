/*
 * Builds a print preview from one form-encoded line of POST body. A pdf parameter downloads the
 * PDF into today's folder, and a content parameter writes the content twice, once with print.js
 * and once with preview.js appended. The resulting print URL, PDF path and preview URL go to
 * MainFrame.main.showPreview on the JavaFX thread, and the reply is {succces:'0'}, or
 * {succces:'1'} on failure.
 */
package cn.zentarix.printer.http.handler;

import cn.zentarix.printer.utils.ServerUtils;
import cn.zentarix.printer.view.MainFrame;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

import javafx.application.Platform;

import org.apache.log4j.Logger;

/**
 * 打印预览
 */
public class PreViewHandler implements HttpHandler {
    private static Logger logger = Logger.getLogger(PreViewHandler.class);

    @Override
    public void handle(HttpExchange http) throws IOException {

        OutputStream os = http.getResponseBody();
        InputStreamReader is = new InputStreamReader(http.getRequestBody(), "utf-8");
        String printUrl = null;
        String previewUrl = null;
        String printPdf = null;
        try {
            BufferedReader br = new BufferedReader(is);
            // Only the first body line is read, so all parameters must be on it; an empty body
            // gives null and the failure reply.
            String query = br.readLine();

            for (String s : query.split("&")) {
                String[] arg = s.split("=");
                if ("pdf".equals(arg[0])) {
                    // The current time in milliseconds names the file, e.g. 123.pdf; only that
                    // name goes into the preview URL, giving <printer.pdf>?url=123.pdf.
                    String name = System.currentTimeMillis() + ".pdf";
                    printPdf = ServerUtils.getTodayFilePath(name);
                    try {
                        fetchPdf(URLDecoder.decode(arg[1], "UTF-8"), printPdf);
                    } catch (Exception e) {
                        logger.error("", e);
                        // Rethrowing sends the failure reply; the content branch below only logs,
                        // so its URLs stay null and success is still replied.
                        throw e;
                    }
                    previewUrl = ServerUtils.props.getProperty("printer.pdf") + "?url=" + name;
                } else if ("content".equals(arg[0])) {
                    long time = System.currentTimeMillis();
                    // One timestamp names both files, so 123.html pairs with 123_p.html.
                    String htmlFile = ServerUtils.getTodayFilePath(time + ".html");
                    String previewhtmlFile = ServerUtils.getTodayFilePath(time + "_p.html");
                    try {
                        writeLabel(htmlFile, URLDecoder.decode(arg[1], "UTF-8"), "print.js");
                        writeLabel(previewhtmlFile, URLDecoder.decode(arg[1], "UTF-8"), "preview.js");
                        printUrl = "file:" + htmlFile;
                        previewUrl = "file:" + previewhtmlFile + "?model=preview";
                    } catch (Exception e) {
                        logger.error("", e);
                    }


                }
            }
            // The anonymous Runnable can capture only effectively final locals, and these three
            // are reassigned, so final copies are made.
            final String viewUrl = previewUrl;
            final String prtUrl = printUrl;
            final String realPdf = printPdf;

            // runLater queues the call on the JavaFX thread and returns at once, so the reply does
            // not wait for showPreview.
            Platform.runLater(new Runnable() {

                @Override
                public void run() {
                    MainFrame.main.showPreview(prtUrl, realPdf, viewUrl);
                }
            });
            // Without this, JavaFX would exit once its last window closes, and later previews
            // could not run.
            Platform.setImplicitExit(false);
            ServerUtils.sendJsonResp(http, "{succces:'0'}");
        } catch (Exception e) {
            logger.error("", e);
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

    /**
     * 下载 pdf 到指定文件
     */
    public static void fetchPdf(String address, String file) throws IOException {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            int read = 0;
            URL url = new URL(address);
            URLConnection conn = url.openConnection();
            // The 60-second limit covers connecting; reads use the connection's default timeout.
            conn.setConnectTimeout(60000);
            in = conn.getInputStream();

            out = new FileOutputStream(file);
            byte[] buffer = new byte[1204];
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            if (in != null)
                in.close();
            if (out != null)
                out.close();
        }
    }

    /**
     * 写面单文件: 内容, breakTable.js 和指定的脚本
     */
    public static void writeLabel(String file, String content, String js) throws IOException {
        // Writes the content, then breakTable.js, then the given script, all as UTF-8 into a new
        // or truncated file, so both scripts follow the content.
        PrintStream ps = null;
        try {
            ps = new PrintStream(new FileOutputStream(new File(file)));
            ps.write(content.getBytes("utf-8"));
            ps.write(ServerUtils.readCallJs("breakTable.js").getBytes("utf-8"));
            ps.write(ServerUtils.readCallJs(js).getBytes("utf-8"));
            ps.flush();
        } finally {
            if (ps != null)
                ps.close();
        }
    }
}
