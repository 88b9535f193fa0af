/*
 * Serves files from resources/js under the application path, named by the file query parameter, as
 * JavaScript, or as CSS when the request URI ends in .css. The name is checked by resolveInFolder,
 * then the file is streamed with its length as the content length; failures are only logged.
 */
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
 * js css 处理器
 */
public class JCSHandler implements HttpHandler {
    private static Logger logger = Logger.getLogger(JCSHandler.class);

    @Override
    public void handle(HttpExchange http) throws IOException {

        OutputStream os = http.getResponseBody();
        FileInputStream read = null;

        String query = http.getRequestURI().toString();
        File dir = ServerUtils.getAppPath();
        // The trailing empty element makes the folder end with a separator, e.g.
        // /app/resources/js/, which resolveInFolder needs because it appends the name by plain
        // concatenation.
        String folder = String.join(File.separator, dir.getAbsolutePath(), "resources", "js", "");
        http.getResponseHeaders().set("charset", "utf-8");
        http.getResponseHeaders().set("Content-Type", "text/javascript");


        // The test looks at the whole URI, so ?file=a.css matches.
        if (query.endsWith(".css")) {
            http.getResponseHeaders().set("Content-Type", "text/css");
        }


        //解析参数
        try {

            query = query.substring(query.indexOf("?") + 1, query.length());
            String path = null;
            for (String s : query.split("&")) {
                String[] arg = s.split("=");
                if ("file".equals(arg[0])) {
                    path = URLDecoder.decode(arg[1], "UTF-8");
                }
            }

            File file = resolveInFolder(folder, path);
            read = new FileInputStream(file);

            int len = 0;
            byte[] buffer = new byte[1024];

            // Headers must go out before the body; a name that fails the folder check throws
            // earlier, so nothing is sent.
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
     * Canonicalizes folder+path and rejects any result outside the folder, so names with ../
     * cannot leave resources/js.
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
