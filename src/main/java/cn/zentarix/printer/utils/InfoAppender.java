/*
 * A daily rolling file appender that logs only the exact threshold level.
 */
package cn.zentarix.printer.utils;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Priority;

/**
 * 创建日志的类，只输出与阈值级别相同的信息到log中
 */
public class InfoAppender extends DailyRollingFileAppender{  

	public boolean isAsSevereAsThreshold(Priority priority) {
		// Uses equality instead of a severity comparison, so with a threshold of INFO, WARN and
		// ERROR events are dropped too.
		return (this.getThreshold().equals(priority));
	}
}
