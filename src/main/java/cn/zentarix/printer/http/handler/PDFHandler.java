package cn.zentarix.printer.http.handler;

import cn.zentarix.printer.utils.ServerUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;

import org.apache.log4j.Logger;

/**
 * pdf 专用
 */
public class PDFHandler implements HttpHandler {
    private static Logger logger = Logger.getLogger(PDFHandler.class);

    @Override
    public void handle(HttpExchange http) throws IOException {

        OutputStream os = http.getResponseBody();
        FileInputStream read = null;
        String folder = ServerUtils.getTodayFolder();
        http.getResponseHeaders().set("charset", "utf-8");
        http.getResponseHeaders().set("Content-Type", "application/pdf");

        //解析参数
        try {
            String query = http.getRequestURI().toString();
            // Without a '?' the whole URI is parsed; the last url pair wins.
            query = query.substring(query.indexOf("?") + 1, query.length());
            String path = null;
            for (String s : query.split("&")) {
                String[] arg = s.split("=");
                if ("url".equals(arg[0])) {
                    path = URLDecoder.decode(arg[1], "UTF-8");
                }
            }

            // Paths such as ../other.pdf canonicalize outside the folder and throw, which is
            // logged, with no response headers sent.
            File file = resolveInFolder(folder, path);
            read = new FileInputStream(file);

            int len = 0;
            byte[] buffer = new byte[1024];

            // The header carries the exact file length before the 1024-byte copy loop.
            http.sendResponseHeaders(200, file.length());
            while ((len = read.read(buffer)) > 0) {
                http.getResponseBody().write(buffer, 0, len);
            }

            http.getResponseBody().flush();


        } catch (Exception e) {
            logger.error("", e);
        } finally {
            os.close();
            if (read != null)
                read.close();
        }


    }

    /**
     * Because folder and path are joined by concatenation, the folder must end in a separator for
     * valid names to pass the prefix test.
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
