/*
 * Checks the program's HTTP answers through the running copy started by Desktop.start. The checks
 * cover the banner, the check reply, the printer list and its log line, the PDF viewer page, and
 * files served from today's folder and the scripts folder. They also check that paths leading out
 * of those folders are refused, and how the inspect page answers GET and POST.
 */
package cn.zentarix.printer;

import static cn.zentarix.printer.Desktop.http;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.zentarix.printer.utils.ServerUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpServiceTest {

	@BeforeAll
	static void start() throws Exception {
		Desktop.start();
	}

	@Test
	void rootAnswersBanner() throws Exception {
		assertEquals("zentarix printer server start on 10099", http("GET", "/", null));
	}

	@Test
	void checkAnswersYes() throws Exception {
		assertEquals("checkHandler('yes')", http("GET", "/check", null));
	}

	@Test
	void printersAreListedAndLogged() throws Exception {
		PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
		// The expected reply lists the printers in the order the JDK returns them, each as
		// {name:'…'}.
		String list = Stream.of(services).map(s -> "{name:'" + s.getName() + "'}").collect(Collectors.joining(","));
		// The test system must have at least two printers.
		assertTrue(services.length >= 2);
		assertEquals("getPrintsHandler([" + list + "])", http("GET", "/getPrints", null));
		// The log names the first printer followed by a comma.
		Desktop.waitFor(() -> Desktop.log().contains("获取打印机列表：" + services[0].getName() + ","));
	}

	@Test
	void pdfViewerPageLoadsPdfJs() throws Exception {
		String page = http("GET", "/pdfview?url=a.pdf", null);
		assertTrue(page.contains("/jcs?file=pdf.js") && page.contains("/pdf.worker.js") && page.contains("/pdf?url="));
	}

	@Test
	void filesOfTodaysFolderAndScriptsAreServedAndNothingOutside() throws Exception {
		// The files are written into today's folder, where the program serves them from.
		Files.write(Paths.get(ServerUtils.getTodayFilePath("label.html")), "<p>label</p>\n<p>two</p>".getBytes(StandardCharsets.UTF_8));
		Desktop.servePdf("label.pdf", 1);
		byte[] pdf = Files.readAllBytes(Desktop.served.resolve("label.pdf"));
		Files.write(Paths.get(ServerUtils.getTodayFilePath("label.pdf")), pdf);
		// The reply ends with an added newline after the last line.
		assertEquals("<p>label</p>\n<p>two</p>\n", http("GET", "/html?url=label.html", null));
		try (InputStream is = new URL("http://localhost:10099/pdf?url=label.pdf").openStream()) {
			assertArrayEquals(pdf, is.readAllBytes());
		}
		String js = new String(Files.readAllBytes(Paths.get("app", "resources", "js", "pdf.js")), StandardCharsets.UTF_8);
		assertEquals(js, http("GET", "/jcs?file=pdf.js", null));
		assertTrue(http("GET", "/pdf.worker.js", null).contains("WorkerMessageHandler"));
		// An error status surfaces as IOException, so both path escapes must be refused.
		assertThrows(IOException.class, () -> http("GET", "/html?url=../../etc/hostname", null));
		assertThrows(IOException.class, () -> http("GET", "/jcs?file=../config.properties", null));
	}

	@Test
	void inspectAnswersItsPageToGetOnly() throws Exception {
		assertTrue(http("GET", "/inspect", null).contains("checkHandler"));
		// The inspect page is served for GET only, and a POST gets an empty body.
		assertEquals("", http("POST", "/inspect", "a=b"));
	}
}
