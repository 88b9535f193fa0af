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
            String query = br.readLine();

            for (String s : query.split("&")) {
                String[] arg = s.split("=");
                if ("pdf".equals(arg[0])) {
                    InputStream in = null;
                    FileOutputStream out = null;
                    String name = System.currentTimeMillis() + ".pdf";
                    printPdf = ServerUtils.getToadyFilePath(name);
                    try {
                        int read = 0;
                        URL url = new URL(URLDecoder.decode(arg[1], "UTF-8"));
                        URLConnection conn = url.openConnection();
                        conn.setConnectTimeout(60000);
                        in = conn.getInputStream();

                        out = new FileOutputStream(printPdf);
                        byte[] buffer = new byte[1204];
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    } catch (Exception e) {
                        logger.error("", e);
                    } finally {
                        if (in != null)
                            in.close();
                        if (out != null)
                            out.close();
                    }
                    previewUrl = ServerUtils.props.getProperty("printer.pdf") + "?url=" + name;
                } else if ("content".equals(arg[0])) {
                    long time = System.currentTimeMillis();
                    String htmlFile = ServerUtils.getToadyFilePath(time + ".html");
                    String previewhtmlFile = ServerUtils.getToadyFilePath(time + "_p.html");
                    PrintStream ps = null;
                    PrintStream psp = null;
                    try {
                        ps = new PrintStream(new FileOutputStream(new File(htmlFile)));
                        ps.write(URLDecoder.decode(arg[1], "UTF-8").getBytes("utf-8"));
                        ps.write(ServerUtils.readCallJs("breakTable.js").getBytes("utf-8"));
                        ps.write(ServerUtils.readCallJs("print.js").getBytes("utf-8"));
                        ps.flush();

                        psp = new PrintStream(new FileOutputStream(new File(previewhtmlFile)));
                        psp.write(URLDecoder.decode(arg[1], "UTF-8").getBytes("utf-8"));
                        psp.write(ServerUtils.readCallJs("breakTable.js").getBytes("utf-8"));
                        psp.write(ServerUtils.readCallJs("preview.js").getBytes("utf-8"));
                        psp.flush();
                        printUrl = "file:" + htmlFile;
                        previewUrl = "file:" + previewhtmlFile + "?model=preview";
                    } catch (Exception e) {
                        logger.error("", e);
                    } finally {
                        if (ps != null)
                            ps.close();
                        if (psp != null)
                            psp.close();

                    }


                }
            }
            final String viewUrl = previewUrl;
            final String prtUrl = printUrl;
            final String realPdf = printPdf;

            Platform.runLater(new Runnable() {

                @Override
                public void run() {
                    MainFrame.main.showPreview(prtUrl, realPdf, viewUrl);
                }
            });
            Platform.setImplicitExit(false);
            ServerUtils.sendJsonResp(http, "{succces:'0'}");
        } catch (Exception e) {
            logger.error("", e);
        } finally {
            is.close();
            os.close();
        }

    }


}
