/*
 * Replaces the printable-area calculation of JavaFX's J2D printer, and returns every area in
 * inches. Papers named custom or user (trimmed, any case) get a small fixed side margin and no top
 * or bottom margin. All other papers go to myPrintableArea. That method asks the print service for
 * a supported MediaPrintableArea for the matching media size. If there is none, it centres an
 * inset box computed from the paper size.
 */
package cn.zentarix.printer.utils;

import cn.zentarix.printer.Main;

import com.sun.prism.j2d.print.J2DPrinter;

import javafx.geometry.Rectangle2D;
import javafx.print.Paper;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;

import org.apache.log4j.Logger;

/**
 * 自定义打印机 
 */
public class MyPrinter extends J2DPrinter {

    private static Logger logger  = Logger.getLogger(Main.class);
	/**
     * Creates an {@link J2DPrinter} wrapper based on the
     * specified {@link PrintService}.
     *
     * @param printService The service to base this on
	 */
	public MyPrinter(PrintService printService) {
		super(printService);
	}

	/***
	 * 纸张尺寸以Point为单位，除以72换算为英寸。
	 * 自定义纸张（custom/user）左右各留少量边距，其它纸张按打印服务支持的可打印区域计算。
	 */
	@Override
	public Rectangle2D printableArea(Paper paper) {
		logger.info("paper is ="+paper.toString());
		// The name is trimmed and compared without case, so " Custom " also takes this branch.
		if("custom".equalsIgnoreCase(paper.getName().trim()) || "user".equalsIgnoreCase(paper.getName().trim())){
			double pw = paper.getWidth()/72;
			double ph = paper.getHeight()/72;
			// This is 1/18 inch, which equals 4 points, on each side. For a 288-point-wide custom
			// paper, pw is 4, so the rectangle starts at x≈0.056 and is about 3.889 inches wide at
			// full height.
			double xf =	0.05555555555555555555555555555556;
			Rectangle2D rect = new Rectangle2D(xf,0,pw-xf*2,ph);
			logger.info("custom paper: " + rect.toString());
			return rect;
		}
		return myPrintableArea(paper);
	}

	private Rectangle2D myPrintableArea(Paper paper) {
		int micronsPerInch = 25400;
		Rectangle2D area = null;
		// The unit is 25400/72 truncated to 352 microns, so findMedia reads the point sizes as
		// approximate microns when it looks up the nearest standard media.
		MediaSizeName mediaSize = MediaSize.findMedia(
				(float) (paper.getWidth()), (float) paper.getHeight(),
				(int) (micronsPerInch / 72.0));
		if (mediaSize != null) {
			HashPrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
			attrs.add(mediaSize);
			// The media size is passed as context, so the service reports areas valid for that
			// media, and only the first one is used.
			MediaPrintableArea[] printableAreas = (MediaPrintableArea[]) super.getService()
					.getSupportedAttributeValues(MediaPrintableArea.class,
							null, attrs);
			if (printableAreas != null && printableAreas.length > 0
					&& printableAreas[0] != null) {
				// A unit of 25400 microns per inch converts the service's area into inches,
				// matching the other branches.
				area = new Rectangle2D(printableAreas[0].getX(micronsPerInch),
						printableAreas[0].getY(micronsPerInch),
						printableAreas[0].getWidth(micronsPerInch),
						printableAreas[0].getHeight(micronsPerInch));
			}
		}
		// This runs when there is no matching media or no supported area. For a 288×432-point
		// paper (4×6 in), w is 2.5, h is 4.5 and x = y = 0.75. A side under 3 in is scaled to 75%
		// instead, so a 2 in side gives 1.5 with a 0.25 offset.
		if (area == null) {
			final double pw = paper.getWidth() / 72;
			final double ph = paper.getHeight() / 72;
			final double w;
			if(pw < 3){
				w = pw * 0.75;
			}else{
				w = pw - 1.5;
			}
			final double h;
			if(ph < 3){
				h = ph * 0.75;
			}else{
				h = ph - 1.5;
			}
			final double x = (pw - w) / 2;
			final double y = (ph - h) / 2;
			area = new Rectangle2D(x, y, w, h);
		}
		return area;
	}
}
