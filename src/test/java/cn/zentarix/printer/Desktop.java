/*
 * Test support shared by all test classes. start() starts the program once per JVM and serves the
 * version file, the update files and the test PDFs over HTTP. It answers the update offer shown at
 * startup and waits for the startup log line. The other methods send HTTP requests to the running
 * program and wait for conditions by polling. They also find Swing components by walking the
 * window tree and answer dialogs on the event thread. Further helpers run code on the JavaFX
 * thread and measure the PDFs the PDF printer writes.
 */
package cn.zentarix.printer;

import cn.zentarix.printer.view.MainFrame;

import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.web.WebView;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * Starts the program once for all tests, in target/test-work with app/resources of the repository,
 * beside a stand-in update server on 127.0.0.1:80 (the hosts file of stubs/update points the version
 * host there), and drives its windows.
 */
public class Desktop {
	/**
	 * Stays null until start has finished; the null check in start relies on this.
	 */
	public static MainFrame frame;
	/**
	 * These hold the update offer captured at startup, so later tests can check it after the
	 * dialog has closed.
	 */
	public static String updateTitle;
	public static Object updateMessage;
	/** The version file the update server answers; files in {@link #served} are under /files/. */
	public static volatile byte[] versionFile;
	/**
	 * A fresh temporary folder for each JVM.
	 */
	public static Path served;

	public static synchronized void start() throws Exception {
		// Together with synchronized, this makes every test class share one started program.
		if (frame != null) {
			return;
		}
		// Settings saved by an earlier run are deleted, so each run starts from the defaults.
		FileUtils.deleteDirectory(new File("app/config"));
		Path resources = Paths.get("app", "resources");
		// NOFOLLOW_LINKS makes an existing link count as present even when its target is missing.
		if (!Files.exists(resources, LinkOption.NOFOLLOW_LINKS)) {
			Files.createDirectories(resources.getParent());
			Files.createSymbolicLink(resources, Paths.get(System.getProperty("basedir"), "app", "resources"));
		}
		Path update = Paths.get(System.getProperty("basedir"), "stubs", "update", "app");
		// Read once; tests may replace it, and it is volatile because the server's threads read
		// it.
		versionFile = Files.readAllBytes(update.resolve("app.version"));
		served = Files.createTempDirectory("served");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/app/", http -> {
			// Only the last path segment is used. app.version comes from memory and every other
			// name from the update stub folder.
			String name = Paths.get(http.getRequestURI().getPath()).getFileName().toString();
			send(http, name.equals("app.version") ? versionFile : Files.readAllBytes(update.resolve(name)));
		});
		server.createContext("/files/", http -> {
			Path file = served.resolve(Paths.get(http.getRequestURI().getPath()).getFileName().toString());
			if (Files.exists(file)) {
				send(http, Files.readAllBytes(file));
			} else {
				// A length of -1 means no body, so the client sees a bare 404.
				http.sendResponseHeaders(404, -1);
				http.close();
			}
		});
		server.start();

		// Main.main runs on its own thread because the update offer it shows blocks until it is
		// answered.
		Thread main = new Thread(() -> Main.main(new String[0]));
		main.start();
		JOptionPane offer = optionPane("");
		// The dialog's title and the pane's message are kept before the answer closes them.
		updateTitle = ((Dialog) SwingUtilities.getWindowAncestor(offer)).getTitle();
		updateMessage = offer.getMessage();
		// Picks the second of the offer's options.
		answer(offer, offer.getOptions()[1]);
		// Main.main returns once the offer is answered; only then is MainFrame.main read.
		main.join();
		frame = MainFrame.main;
		waitFor(() -> log().contains("打印启动成功"));
	}

	/**
	 * The length is sent before the body, and the body is closed to end the exchange.
	 */
	private static void send(com.sun.net.httpserver.HttpExchange http, byte[] body) throws java.io.IOException {
		http.sendResponseHeaders(200, body.length);
		try (OutputStream os = http.getResponseBody()) {
			os.write(body);
		}
	}

	/** A PDF of the given number of 100*150 mm pages, served at the returned address. */
	public static String servePdf(String name, int pages) throws Exception {
		try (PDDocument document = new PDDocument()) {
			for (int i = 0; i < pages; i++) {
				// Millimetres become points at 72 per inch: 100 mm gives 100 / 25.4 * 72 ≈ 283.5
				// pt, and 150 mm gives about 425.2 pt.
				document.addPage(new PDPage(new PDRectangle(100 / 25.4f * 72, 150 / 25.4f * 72)));
			}
			document.save(served.resolve(name).toFile());
		}
		return "http://localhost/files/" + name;
	}

	public static String http(String method, String path, String body) throws Exception {
		// Requests go to the program's own port, 10099.
		HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:10099" + path).openConnection();
		conn.setRequestMethod(method);
		conn.setReadTimeout(60000);
		if (body != null) {
			conn.setDoOutput(true);
			conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		// getInputStream throws IOException for an error status, which tests use to check refused
		// requests.
		try (InputStream is = conn.getInputStream()) {
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static void waitFor(Supplier<Boolean> condition) throws InterruptedException {
		waitFor(condition, 60);
	}

	public static void waitFor(Supplier<Boolean> condition, int seconds) throws InterruptedException {
		// Polls every 100 ms, so 60 seconds allow 600 checks. The check after the loop makes the
		// final state decide.
		for (int i = 0; i < seconds * 10 && !condition.get(); i++) {
			Thread.sleep(100);
		}
		if (!condition.get()) {
			throw new AssertionError("timed out");
		}
	}

	/** The lines of the window's log, newest first. */
	public static String log() {
		// The first JList in the window is taken as the log.
		JList<?> list = find(frame, JList.class, l -> true);
		return IntStream.range(0, list.getModel().getSize()).mapToObj(i -> String.valueOf(list.getModel().getElementAt(i)))
				.collect(Collectors.joining("\n"));
	}

	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
		// The search is depth-first with each parent before its children, and it returns null when
		// nothing matches.
		List<T> found = findAll(root, type);
		return found.stream().filter(match).findFirst().orElse(null);
	}

	public static <T extends Component> List<T> findAll(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(findAll((Container) c, type));
			}
		}
		return found;
	}

	/** Waits for a showing window that is or holds such a component. */
	public static <T extends Component> T showing(Class<T> type, Predicate<T> match) throws InterruptedException {
		Object[] found = new Object[1];
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				// Hidden windows are skipped, and the window itself is tested before the
				// components inside it.
				T c = !w.isShowing() ? null : type.isInstance(w) && match.test(type.cast(w)) ? type.cast(w) : find(w, type, match);
				if (c != null) {
					found[0] = c;
					return true;
				}
			}
			return false;
		});
		return type.cast(found[0]);
	}

	public static JOptionPane optionPane(String text) throws InterruptedException {
		return showing(JOptionPane.class, p -> String.valueOf(p.getMessage()).contains(text));
	}

	/** Waits for a message containing the text and closes it with the given answer. */
	public static void answer(String text, Object value) throws Exception {
		answer(optionPane(text), value);
	}

	public static void answer(JOptionPane pane, Object value) throws Exception {
		// Setting the value on the event thread closes the pane's dialog and hands the value to
		// the code that showed it.
		SwingUtilities.invokeAndWait(() -> pane.setValue(value));
	}

	/** Clicks later, since the click may open a modal dialog. */
	public static void click(AbstractButton button) {
		// invokeAndWait would block here until a modal dialog opened by the click closes.
		SwingUtilities.invokeLater(button::doClick);
	}

	public static void choose(File folder) throws Exception {
		JFileChooser chooser = showing(JFileChooser.class, c -> true);
		// approveSelection closes the chooser as if the user had confirmed the selected folder.
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(folder);
			chooser.approveSelection();
		});
	}

	public static <T> T fx(Callable<T> call) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		// WebView may only be touched on the JavaFX thread; result.get waits for it and wraps a
		// thrown exception in ExecutionException.
		Platform.runLater(() -> {
			try {
				result.complete(call.call());
			} catch (Exception e) {
				result.completeExceptionally(e);
			}
		});
		return result.get();
	}

	public static WebView webView(Window window) {
		// The first child of the JFXPanel's scene root must be the WebView, or the cast fails.
		return (WebView) find(window, JFXPanel.class, p -> true).getScene().getRoot().getChildrenUnmodifiable().get(0);
	}

	public static Path pdfFolder() {
		// The folder in the user's home where the PDF printer writes its output.
		return Paths.get(System.getProperty("user.home"), "PDF");
	}

	public static long printedCount() throws Exception {
		if (!Files.exists(pdfFolder())) {
			return 0;
		}
		try (Stream<Path> files = Files.list(pdfFolder())) {
			return files.count();
		}
	}

	/** Waits until the printers' folder holds the given count of files more; the newest of them. */
	public static List<Path> printed(long before, int count) throws Exception {
		waitFor(() -> {
			try {
				return printedCount() >= before + count;
			} catch (Exception e) {
				return false;
			}
		});
		Thread.sleep(500);
		try (Stream<Path> files = Files.list(pdfFolder())) {
			return files.sorted(Comparator.comparingLong((Path f) -> f.toFile().lastModified()).reversed()).limit(count)
					.collect(Collectors.toList());
		}
	}

	public static Path printed(long before) throws Exception {
		return printed(before, 1).get(0);
	}

	/** Width and height in mm of the first page of a PDF. */
	public static long[] pageSize(Path pdf) throws Exception {
		try (PDDocument document = PDDocument.load(pdf.toFile())) {
			PDRectangle box = document.getPage(0).getMediaBox();
			// Points become millimetres: 283.5 / 72 * 25.4 ≈ 100, then rounded.
			return new long[] { Math.round(box.getWidth() / 72 * 25.4), Math.round(box.getHeight() / 72 * 25.4) };
		}
	}
}
