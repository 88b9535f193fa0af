/*
 * Runs one print job on its own thread, from a PDF address or from HTML content. A PDF is
 * downloaded into today's folder and printed either through PDFBox or by pushToPrint. HTML is
 * written to a file and loaded into the main window's WebView, and this thread waits on a
 * semaphore until the window reports that the page is printed. The outcome is stored as "yes" or
 * "no" in PrinterHandler.finish under the job's postId, and is also logged and shown to the user.
 */
package cn.zentarix.printer.utils;

import cn.zentarix.printer.http.handler.PreViewHandler;
import cn.zentarix.printer.http.handler.PrinterHandler;
import cn.zentarix.printer.view.MainFrame;

import java.awt.print.PrinterJob;
import java.io.File;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;

/**
 * 打印任务: pdf 地址或 html 内容, 结果按包裹号记录在 PrinterHandler.finish
 */
public class PrinterRun implements Runnable {
	private static Logger logger = Logger.getLogger(PrinterRun.class);

	/**
	 * 等待 html 页面打印完成的最长秒数
	 */
	private static final int PRINT_TIMEOUT = 60;

	private PrintConfig conf;

	public PrinterRun(PrintConfig conf) {
		this.conf = conf;
	}

	@Override
	public void run() {
		// An earlier result for the same postId is dropped first, so a repeated job is not
		// answered with the old outcome while it runs.
		if (conf.getPostId() != null) {
			PrinterHandler.finish.remove(conf.getPostId());
		}
		try {
			// A non-empty pdf address takes priority over content; only when it is empty is the
			// HTML path used.
			if (StringUtils.isNotEmpty(conf.getPdf())) {
				finish(printPdf());
			} else if (!printHtml()) {
				finish(false);
			}
		} catch (Exception e) {
			// Any failure in either path, including a failed download, is recorded as a failure
			// for the postId.
			logger.error("", e);
			finish(false);
		}
	}

	/**
	 * 由 MainFrame 的 WebView 打印, MainFrame.print 记录结果并释放信号量
	 * @return 页面是否在限定时间内打印完
	 */
	private boolean printHtml() throws Exception {
		String file = ServerUtils.getTodayFilePath(System.currentTimeMillis() + ".html");
		PreViewHandler.writeLabel(file, conf.getContent(), "print.js");
		// No permits at the start, so tryAcquire blocks until the window's print step releases
		// one.
		Semaphore semaphore = new Semaphore(0);
		// The semaphore and config are handed over before the page starts to load, so the window
		// finds them when the page asks to print.
		MainFrame.main.setSemaphore(semaphore);
		MainFrame.main.setConfig(conf);
		MainFrame.main.loadWeb("file:" + file);
		// After 60 s without a release the job counts as failed, and run records "no".
		if (!semaphore.tryAcquire(PRINT_TIMEOUT, TimeUnit.SECONDS)) {
			return false;
		}
		if (conf.getPostId() != null) {
			// putIfAbsent keeps a result the window has already stored and only fills in "no" when
			// there is none.
			PrinterHandler.finish.putIfAbsent(conf.getPostId(), "no");
		}
		return true;
	}

	private boolean printPdf() throws Exception {
		String file = ServerUtils.getTodayFilePath(System.currentTimeMillis() + ".pdf");
		PreViewHandler.fetchPdf(conf.getPdf(), file);
		// The job's own tool wins, and the pdf_tool property applies only when the job gives none.
		String pdfTool = StringUtils.defaultIfEmpty(conf.getPdfTool(), ServerUtils.props.getProperty("pdf_tool"));
		// Any other value, including null, sends the file to pushToPrint, whose boolean becomes
		// the result.
		if (!"pdfbox".equalsIgnoreCase(pdfTool)) {
			return ServerUtils.pushToPrint(conf, file);
		}
		PrinterJob job = PrinterJob.getPrinterJob();
		// The print service is looked up by the job's printer name.
		job.setPrintService(ServerUtils.getPrintService(conf.getPrintname()));
		// The document stays open only for the print call, and the page sizes come from the PDF
		// itself.
		try (PDDocument document = PDDocument.load(new File(file))) {
			job.setPageable(new PDFPageable(document));
			job.print();
		}
		return true;
	}

	private void finish(boolean printed) {
		if (conf.getPostId() != null) {
			// Jobs without a postId leave the map untouched, but they are still logged.
			PrinterHandler.finish.put(conf.getPostId(), printed ? "yes" : "no");
		}
		// A null postId is formatted as "null", so a job named 105*148 logs
		// "[105*148]打印成功--包裹号:null".
		String logMsg = String.format(printed ? "[%s]打印成功--包裹号:%s" : "[%s]打印失败-包裹号:%s", conf.getName(), conf.getPostId());
		logger.info(logMsg);
		ServerUtils.printMsg(logMsg);
	}
}
