/*
 * Copies single files and packs a folder's files into a zip. IO failures are rethrown as
 * UncheckedIOException, so callers need no checked exception.
 */
package cn.zentarix.printer.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * 文件复制与压缩
 */
public class ZIPUtils {

	/**
	 * 复制一个文件
	 */
	public static void transferFile(String src, String dest) {
		try {
			// The destination's parent folders are created by FileUtils if they are missing.
			FileUtils.copyFile(new File(src), new File(dest));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * 把文件夹中的文件压缩到一个zip文件
	 */
	public static void zip(String folder, String zipFile) {
		// Closing the stream writes the end of the archive; after a failure the zip file can be
		// left incomplete.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			// The folder must be an existing directory, since listFiles returns null otherwise.
			// Only its direct regular files are packed; subfolders are skipped.
			for (File file : new File(folder).listFiles()) {
				if (file.isFile()) {
					// Entries take only the file name, so the archive is flat.
					out.putNextEntry(new ZipEntry(file.getName()));
					// The entry is closed after each file so the next putNextEntry begins a new
					// one.
					FileUtils.copyFile(file, out);
					out.closeEntry();
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
