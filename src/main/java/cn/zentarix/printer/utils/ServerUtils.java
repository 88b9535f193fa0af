/*
 * Central helper for a local print service that keeps its settings in properties files, turns HTML
 * into PDF through wkhtmltopdf and sends PDFs to a printer through printpdf.exe. Loading the class
 * picks the application directory, merges the shipped defaults under resources with the user
 * copies under config, writes them back, and reads the paper list. All methods share the static
 * props, preview and paper sets and the chosen directory. A typical job reads a PrintConfig from
 * props with getPrintConfig, renders with convert, prints with pushToPrint and answers the HTTP
 * caller through sendResp or sendJsonResp.
 */
package cn.zentarix.printer.utils;

import cn.zentarix.printer.view.MainFrame;

import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.JProgressBar;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class ServerUtils {

	private static Logger logger = Logger.getLogger(ServerUtils.class);

	/**
	 * Merged contents of config.properties: the user copy overlaid with every shipped key whose
	 * name contains "static". Other methods here read and save it.
	 */
	public static Properties props = new Properties();

	/**
	 * Merged contents of preview.properties, built the same way as props.
	 */
	public static Properties preview = new Properties();

	/**
	 * Loaded only from resources/paper.properties, with no user copy; getPapers returns its keys.
	 */
	public static Properties paper = new Properties();

	public static final String PDF_SUCCESS = "success";

	/**
	 * Application path
	 */
	private static File applicationPath = null;

	static {
		// Any failure here is only logged, so the sets not yet loaded stay empty and callers see
		// no error. Each set is saved right after loading so config holds the merged result before
		// first use.
		try {
			applicationPath = new File("app");
			File temp = new File(applicationPath.getAbsolutePath()
					+ File.separator + "resources");
			if (!temp.exists()) {
				applicationPath = new File("");
			}
			String systemConfigPath = applicationPath.getAbsolutePath() + File.separator + "resources";
			String userConfigPath = applicationPath.getAbsolutePath() + File.separator + "config";
			// Must run before saveProperties, because saving writes the current props over
			// config/config.properties.
			props = loadLatestProperties(systemConfigPath, userConfigPath, "config.properties");
			saveProperties();
			preview = loadLatestProperties(systemConfigPath, userConfigPath, "preview.properties");
			savePreviewProperties();
			String path = applicationPath.getAbsolutePath()
					+ File.separator + "resources" + File.separator + "paper.properties";
			try (FileInputStream fis = new FileInputStream(path)) {
				paper.load(fis);
			}
		} catch (Exception e) {
			logger.error("", e);
		}
	}

	public static String getLibraryPath() {
		File dir = getAppPath();
		return dir.getAbsolutePath() + File.separator + "libs";
	}
	
	public static String getFpxPath() {
		File dir = getAppPath();
		return dir.getAbsolutePath() + File.separator + "resources" + File.separator + "fpx";
	}

	/**
	 * 加载最新的properties占位符集合
	 * 
	 * @param systemConfigPath
	 * @param userConfigPath
	 * @param fileName
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private static Properties loadLatestProperties(String systemConfigPath, String userConfigPath, String fileName)
			throws FileNotFoundException, IOException {
		// The user copy gives the base values and the shipped copy forces the "static" keys.
		// Example: shipped static.ver=2 and user static.ver=1 yield static.ver=2, while a
		// user-only key such as printer.n is kept unchanged.
		Properties latestPropertys = new Properties();
		File systemConfigFile = new File(systemConfigPath + File.separator + fileName);
		File userConfigFile = new File(userConfigPath + File.separator + fileName);
		boolean userConfigFileExists = userConfigFile.exists();
		// On first start the shipped file is copied in whole, so the user copy then holds every
		// shipped key. This throws if the shipped file is also missing.
		if(!userConfigFileExists) { // 用户配置不存在时，复制主程序配置到用户数据配置里
			new File(userConfigPath).mkdirs(); // 创建用户配置目录
			FileUtils.copyFile(systemConfigFile, userConfigFile);
		}
		try (InputStreamReader reader = new InputStreamReader(new FileInputStream(userConfigFile), "utf-8")) {
			latestPropertys.load(reader);
		}

		// 应用主程序中名称包含"static"的配置
		Properties tempProps = new Properties();
		try (InputStreamReader reader = new InputStreamReader(new FileInputStream(systemConfigFile), "utf-8")) {
			tempProps.load(reader);
		}
		for (Map.Entry<Object, Object> prop : tempProps.entrySet()) {
			String propName = (String) prop.getKey();
			// The match is a plain substring test, so a key like "nostatic" is also forced.
			// saveProperties strips only keys containing "static.", so such a key is still written
			// to the user file.
			if (propName.contains("static")) {
				latestPropertys.setProperty(propName, (String) prop.getValue());
			}
		}
		return latestPropertys;
	}

	public static List<String> getPapers() {
		List<String> list = new ArrayList<String>();
		// Entries come from a hash table, so the list follows hash order, not the order of lines
		// in the file.
		Set<Map.Entry<Object, Object>> sets = paper.entrySet();
		Iterator<Map.Entry<Object, Object>> it = sets.iterator();
		while (it.hasNext()) {
			Map.Entry<Object, Object> maps = it.next();
			list.add(maps.getKey().toString());
		}
		return list;
	}

	/**
	 * 当天文件路径
	 * 
	 * @param name
	 * @return
	 */
	public static String getTodayFilePath(String name) {

		String folder = getTodayFolder();
		return folder + name;
	}

	/**
	 * 当天临时文件夹路径，不存在时创建
	 * 
	 * @return
	 */
	public static String getTodayFolder() {
		// One folder per calendar day, "ttp_" plus yyyyMMdd under the temp directory; the path
		// ends with a separator so a file name can be appended directly.
		String folder = System.getProperty("java.io.tmpdir");
		String pf = "ttp_" + new SimpleDateFormat("yyyyMMdd").format(System
				.currentTimeMillis());
		String path = new File(folder, pf).getPath() + File.separator;
		try {
			File f = new File(path);
			if (!f.exists()) {
				f.mkdirs();
			}
		} catch (Exception e) {
			logger.error("", e);
		}
		return path;
	}

	/**
	 * @Title: getPrintConfig
	 * @Description: 获取配置对象
	 * @return PrintConfig 返回类型
	 */
	public static PrintConfig getPrintConfig(Properties pop) {
		// Both printNum and pageNo come from printer.num; pageNo is true only for the exact value
		// "yes".
		PrintConfig conf = new PrintConfig();
		conf.setPrintNum(pop.getProperty("printer.num"));
		conf.setPageNo("yes".equals(pop.getProperty("printer.num")));
		// Each number is parsed in its own try, so a missing key (NullPointerException on trim) or
		// a non-numeric value is logged and that field keeps its PrintConfig default while the
		// rest still load.
		try {
			conf.setLeft(Integer
					.parseInt(pop.getProperty("printer.l").trim()));
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		try {
			conf.setRight(Integer.parseInt(pop.getProperty("printer.r").trim()));
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		try {
			conf.setTop(Integer.parseInt(pop.getProperty("printer.t").trim()));
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		try {
			conf.setBottom(Integer.parseInt(pop.getProperty("printer.b")
					.trim()));
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		try {
			conf.setWidth(Integer
					.parseInt(pop.getProperty("printer.w").trim()));
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		try {
			conf.setHeight(Integer.parseInt(pop.getProperty("printer.h").trim()));
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		try {
			// The last three keys are optional: when absent they are skipped without logging, and
			// only a bad value is logged.
			if (pop.getProperty("printer.orien") != null)
				conf.setOrientation(Integer.parseInt(pop.getProperty(
						"printer.orien").trim()));
		} catch (Exception e) {
			logger.error("get config orien "+e.getMessage());
		}
		try {
			if (pop.getProperty("printer.scal") != null)
				conf.setPrinterScaling(Integer.parseInt(pop.getProperty(
						"printer.scal").trim()));
		} catch (Exception e) {
			logger.error("get config scaling "+e.getMessage());
		}
		try {
			if (pop.getProperty("printer.rate") != null)
				conf.setPrinterScalingRate(Integer.parseInt(pop.getProperty(
						"printer.rate").trim()));
		} catch (Exception e) {
			logger.error("get config scaling rate "+e.getMessage());
		}
		conf.setPrintname(pop.getProperty("printer.n"));
		// Only the exact value "y" marks the default-printer setting; "yes" or "Y" read as false.
		conf.setDefaultSetting("y".equals(pop.getProperty("printer.dftprt")));

		return conf;
	}

	/**
	 * @Title: readCallJs @Description: 读取脚本 @return String 返回类型
	 */
	public static String readCallJs(String name) {

		InputStreamReader read = null;
		try {
			File dir = getAppPath();
			String path = String.join(File.separator, dir.getAbsolutePath(), "resources", name);
			read = new InputStreamReader(new FileInputStream(path), "UTF-8");// 考虑到编码格式
			BufferedReader bufferedReader = new BufferedReader(read);
			String lineTxt = null;
			StringBuffer str = new StringBuffer();
			// readLine drops line breaks, so the lines are joined with no separator between them.
			while ((lineTxt = bufferedReader.readLine()) != null) {
				str.append(lineTxt);
			}
			return str.toString();
		} catch (Exception e) {
			logger.error("", e);
			// Any failure, including a missing file, yields the empty string rather than an
			// exception.
			return "";
		} finally {
			try {
				if (read != null) {
					read.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * @Title: getPrintService @Description: 根据名称获取指定的打印机 @param name @return
	 * PrintService 返回类型
	 */
	public static PrintService getPrintService(String name) {
		PrintService[] printService = PrintServiceLookup.lookupPrintServices(
				null, null);
		for (PrintService p : printService) {
			// The match is exact and case-sensitive; null is returned when no installed printer
			// has that name.
			if (p.getName().equals(name))
				return p;
		}
		return null;
	}

	/**
	 * @Title: retrieveAllPrintName @Description: 获取所有的打印机名称 @return
	 * List<String> 返回类型
	 */
	public static List<String> retrieveAllPrintName() {
		List<String> printNameList = new ArrayList<String>();
		PrintService[] printService = PrintServiceLookup.lookupPrintServices(
				null, null);
		for (PrintService p : printService) {
			printNameList.add(p.getName());
		}
		return printNameList;
	}

	/**
	 * @Title: saveProperties @Description: 保存config.properties @return void 返回类型
	 */
	public static void saveProperties() {
		FileOutputStream fos = null;
		try {
			File dir = getAppPath();
			String path = dir.getAbsolutePath() + File.separator + "config"
					+ File.separator + "config.properties";
			fos = new FileOutputStream(path);
			// Works on a clone so that removing the "static." keys leaves them in the in-memory
			// props. They are not needed on disk because loadLatestProperties reapplies them from
			// the shipped file on every start.
			Properties p = (Properties) props.clone();
			//排除占位符
			for (String key : p.stringPropertyNames()) {
				if (key.indexOf("static.") >= 0) {
					p.remove(key);
				}
			}
			p.store(fos, "");
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * 单独保存某个properties文件
	 */
	public static void saveProperties(String fileName) {
		FileOutputStream fos = null;
		try {
			File dir = getAppPath();
			// Whatever the name, this writes the whole props set, "static." keys included, to
			// config/<fileName>.properties.
			String path = dir.getAbsolutePath() + File.separator + "config"
					+ File.separator + fileName + ".properties";
			System.out.println(path);
			fos = new FileOutputStream(path);
			props.store(fos, "");
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * @Title: savePreviewProperties @Description: 保存preview.properties @return void 返回类型
	 */
	public static void savePreviewProperties() {
		FileOutputStream fos = null;
		try {
			File dir = getAppPath();
			String path = dir.getAbsolutePath() + File.separator + "config"
					+ File.separator + "preview.properties";
			fos = new FileOutputStream(path);
			preview.store(fos, "");
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * @Title: pushToPrint @Description: 调用printpdf打印pdf文件 @param conf @param
	 * pdfFile @return boolean 返回类型
	 */
	public static boolean pushToPrint(PrintConfig conf, String pdfFile) {
		boolean isOK = true;
		File dir = getAppPath();
		Process p = null;
		InputStream is = null;
		BufferedReader reader = null;
		logger.info("pushToPrint-line298 pdf:" + pdfFile);
		try {
			StringBuilder result = new StringBuilder();
			String printerName = conf.getPrintname();
			// Orientation 0 means landscape and any other value portrait; scaling mode 3 appends
			// ",fit".
			String paperParams = (conf.getOrientation() == 0 ? "landscape" : "portrait");
			paperParams += (conf.getPrinterScaling() == 3 ? ",fit" : "");
			List<String> command = new ArrayList<String>();
			command.add(String.join(File.separator, dir.getAbsolutePath(), "resources", "printpdf.exe"));
			command.add("-print-to");
			command.add(printerName);
			command.add("-print-settings");
			// Width and height are multiplied by ten before being passed to printpdf. Example:
			// width 210, height 297, orientation 1 and scaling 3 give
			// "paper=2100*2970,portrait,fit".
			command.add(String.format("paper=%d*%d,%s", conf.getWidth() * 10, conf.getHeight() * 10, paperParams));
			command.add("-silent");
			command.add("-exit-when-done");
			command.add(pdfFile);
			logger.info("pushToPrint-line306 command:" + command);
			System.out.println(command);
			p = Runtime.getRuntime().exec(command.toArray(new String[0]));
			// stderr is drained on another thread while stdout is read here, so a full pipe on
			// either stream cannot stall the process before it exits.
			PrintInterceptor error = new PrintInterceptor(p.getErrorStream());
			error.start();
			is = p.getInputStream();
			reader = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = reader.readLine()) != null) {
				result.append(line + "\n");
			}
			logger.info("pushToPrint-line315 result:" + result);
			// Success requires "GetCommandLineW" in the output at an index above zero; text that
			// starts with it, or output without it, counts as failure.
			if (result.indexOf("GetCommandLineW") <= 0) {
				isOK = false;
			}
			p.waitFor();
			logger.info("pushToPrint-line323 end");
		} catch (Exception e) {
			logger.error("push to print error occurred", e);
			isOK = false;
		} finally {
			// The three cleanup calls share one try, so if an earlier call throws, the later ones
			// are skipped and the error is only logged.
			try {
				is.close();
				reader.close();
				p.destroy();
			} catch (Exception e) {
				logger.error("", e);
			}
		}

		return isOK;
	}
	/**
	 * @Title: printMsg
	 * @Description: 打印日志输出 @param msg
	 */
	public static void printMsg(String msg) {
		if (msg != null) {
			String item = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.format(System.currentTimeMillis())
					+ " " + msg;
			// Requires MainFrame.main to be set before the first non-null message; a null message
			// is ignored.
			MainFrame.main.addPrintLog(item);
		}
	}

	/**
	 * @Title: kill
	 * @Description: 执行netstat -ano @return void 返回类型
	 */
	public static void kill() {
		try {
			// Both output streams are drained by interceptor threads before waitFor, so the child
			// cannot block on a full pipe.
			Process proc = Runtime.getRuntime().exec("netstat -ano");
			ProcessInterceptor error = new ProcessInterceptor(
					proc.getErrorStream());
			ProcessInterceptor output = new ProcessInterceptor(
					proc.getInputStream());
			error.start();
			output.start();
			proc.waitFor();
		} catch (Exception e) {

			logger.error("", e);
		}

	}

	public static void sendResp(HttpExchange http, String content)
			throws Exception {
		http.getResponseHeaders().set("charset", "utf-8");
		http.getResponseHeaders().set("Content-Type", "text/html");
		http.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
		// The length is the UTF-8 byte count, not the character count, so the declared length
		// matches what is written for non-ASCII text. Headers must be set before this call. The
		// body is flushed but not closed here.
		http.sendResponseHeaders(200,
				content.getBytes("UTF-8").length);
		http.getResponseBody().write(content.getBytes("UTF-8"));
		http.getResponseBody().flush();
	}

	public static void sendJsonResp(HttpExchange http, String content)
			throws Exception {
		http.getResponseHeaders().set("charset", "utf-8");
		// Same as sendResp except for the JSON content type.
		http.getResponseHeaders().set("Content-Type", "application/json");
		http.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
		http.sendResponseHeaders(200,
				content.getBytes("UTF-8").length);
		http.getResponseBody().write(content.getBytes("UTF-8"));
		http.getResponseBody().flush();
	}

	public static boolean convert(String srcPath, String destPath,
			PrintConfig conf) {
		// destPath must name a parent directory: getParentFile is used outside the try, so a bare
		// file name throws instead of returning false.
		File file = new File(destPath);
		File parent = file.getParentFile();
		if (!parent.exists()) {
			parent.mkdirs();
		}

		File directory = new File("");// 设定为当前文件夹
		List<String> cmd = new ArrayList<String>();
		// The executable is found from the working directory plus app/resources, not through
		// getAppPath. The empty first element makes join start with a separator.
		cmd.add(directory.getAbsolutePath()
				+ String.join(File.separator, "", "app", "resources", "wkhtmltopdf", "bin", "wkhtmltopdf.exe"));
		cmd.add("--print-media-type");
		cmd.add("--zoom");
		cmd.add("1.0");
		cmd.add("--image-quality");
		cmd.add("100");
		cmd.add("--header-spacing");
		cmd.add("0");
		cmd.add("--footer-spacing");
		cmd.add("0");
		cmd.add("--disable-smart-shrinking");
		cmd.add("--no-background");
		cmd.add("--margin-top");
		// Margins and page sizes are passed as the raw integers from PrintConfig, with no
		// conversion or unit suffix.
		cmd.add(String.valueOf(conf.getTop()));
		cmd.add("--margin-bottom");
		cmd.add(String.valueOf(conf.getBottom()));
		cmd.add("--margin-left");
		cmd.add(String.valueOf(conf.getLeft()));
		cmd.add("--margin-right");
		cmd.add(String.valueOf(conf.getRight()));
		cmd.add("--page-height");
		cmd.add(String.valueOf(conf.getHeight()));
		cmd.add("--page-width");
		cmd.add(String.valueOf(conf.getWidth()));
		cmd.add(srcPath);
		cmd.add(destPath);
		boolean result = true;
		System.out.println(cmd);
		try {
			Process proc = Runtime.getRuntime().exec(cmd.toArray(new String[0]));// 调用外部程序
			final HTPInterceptor error = new HTPInterceptor(
					proc.getErrorStream());
			final HTPInterceptor output = new HTPInterceptor(
					proc.getInputStream());
			error.start();
			output.start();
			// The result reflects only whether the process could be started and awaited; a nonzero
			// exit code still returns true.
			proc.waitFor();
		} catch (Exception e) {
			result = false;
			logger.error("", e);
		}
		return result;
	}

	/**
	 * 请求指定接口
	 * 
	 * @param path
	 * @return
	 */
	public static String postApi(String path) {
		try {
			// The connection keeps HttpURLConnection's default GET method despite this method's
			// name. Any status other than 200, or an IOException, returns null. A null path throws
			// out of this method because trim is called before the try.
			URL url = new URL(path.trim());
			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
			if (HttpURLConnection.HTTP_OK != urlConnection.getResponseCode()) {
				return null;
			}
			InputStream is = urlConnection.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			while (-1 != (len = is.read(buffer))) {
				baos.write(buffer, 0, len);
				baos.flush();
			}
			// The body is decoded as UTF-8 whatever charset the server declares.
			return baos.toString("utf-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @Title: download
	 * @Description: 下载文件 @param bar @param downloadUrl @param fileName @throws
	 * Exception
	 */
	public static void download(JProgressBar bar, String downloadUrl,
			String fileName) throws Exception {
		FileOutputStream fos = null;
		BufferedInputStream bis = null;
		HttpURLConnection httpUrl = null;
		try {
			URL url = null;
			byte[] buf = new byte[1024];
			int size = 0;
			url = new URL(downloadUrl);
			httpUrl = (HttpURLConnection) url.openConnection();
			httpUrl.connect();
			InputStream in = httpUrl.getInputStream();
			bis = new BufferedInputStream(in);

			File file = new File(fileName);
			if (!file.exists()) {
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				file.createNewFile();
			}
			fos = new FileOutputStream(fileName);
			int i = 0;
			// The bar counts bytes. getContentLength returns -1 when the server sends no length,
			// so the maximum is then not a real total.
			bar.setMaximum(httpUrl.getContentLength());
			bar.setValue(i);
			while ((size = bis.read(buf)) != -1) {
				fos.write(buf, 0, size);
				i += size;
				bar.setValue(i);
			}
		} catch (Exception e) {
			// Failures are rethrown to the caller after the finally block closes the stream, the
			// reader and the connection.
			throw e;
		} finally {
			if (fos != null)
				fos.close();
			if (bis != null)
				bis.close();
			if (httpUrl != null)
				httpUrl.disconnect();
		}

	}

	/**
	 * @Title: getAppPath
	 * @Description: Application path @return File 返回类型
	 */
	public static File getAppPath() {
		// Normally just returns the directory chosen in the static block; the fallback repeats the
		// same "app/resources" test.
		if (applicationPath.getAbsoluteFile() == null) {
			File dir = new File("app");
			File temp = new File(dir.getAbsolutePath() + File.separator + "resources");
			if (!temp.exists()) {
				dir = new File("");
			}
			applicationPath = dir;
		}
		return applicationPath;
	}

}
