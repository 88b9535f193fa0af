/*
 * Returns a UTF-8 text file from today's folder, named by the url query parameter, with each line
 * ended by a newline; the name goes through resolveInFolder first, and failures are only logged.
 */
package cn.zentarix.printer.http.handler;

import cn.zentarix.printer.utils.ServerUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;

import org.apache.log4j.Logger;

/**
 * htm 处理器
 */
public class HtmlHandler implements HttpHandler {
    private static Logger logger = Logger.getLogger(HtmlHandler.class);

    @Override
    public void handle(HttpExchange http) throws IOException {
        OutputStream os = http.getResponseBody();
        InputStreamReader read = null;
        String folder = ServerUtils.getTodayFolder();
        //解析参数
        try {
            String query = http.getRequestURI().toString();
            // With no '?' in the URI, indexOf gives -1, so the whole URI is parsed as the query.
            query = query.substring(query.indexOf("?") + 1, query.length());
            String path = null;
            for (String s : query.split("&")) {
                String[] arg = s.split("=");
                if ("url".equals(arg[0])) {
                    path = URLDecoder.decode(arg[1], "UTF-8");
                }
            }

            read = new InputStreamReader(new FileInputStream(resolveInFolder(folder, path)), "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(read);
            String lineTxt = null;
            StringBuffer str = new StringBuffer();
            // readLine drops the terminators, so CRLF input comes back as LF and a final newline
            // is always added.
            while ((lineTxt = bufferedReader.readLine()) != null) {
                str.append(lineTxt).append("\n");

            }

            read.close();
            ServerUtils.sendResp(http, str.toString());
        } catch (Exception e) {
            logger.error("", e);
        } finally {
            os.close();
            if (read != null)
                read.close();
        }


    }

    /**
     * Joins folder and path by plain concatenation, so folder must end with a separator, then
     * canonicalizes and requires the result to start with the folder plus a separator; e.g. folder
     * /d/ and path ../x.html give /x.html, which is rejected.
     */
    private static File resolveInFolder(String folder, String path) throws IOException {
        File base = new File(folder.isEmpty() ? "." : folder).getCanonicalFile();
        File file = new File(folder + path).getCanonicalFile();
        String prefix = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
        if (!file.getPath().startsWith(prefix)) {
            throw new IOException("invalid path: " + path);
        }
        return file;
    }
}
