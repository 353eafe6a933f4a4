/*
 * Small helpers shared by the screens and tasks: images and resources from the classpath, panel
 * sizing and transparency, date parsing and formatting with a pattern, and zipping a directory
 * tree or unpacking a zip into one.
 */
package com.brirevan.cougar.utils.form16signer.misc;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.commons.io.IOUtils;

public final class Utils {

	/** The size of the frame's content, which the login and application cards fill. */
	private static final Dimension FULL_PANEL_SIZE = new Dimension(724, 452);

	private Utils() {
	}

	/**
	 * Reads an image from the classpath. A missing resource throws; a resource in a format the
	 * platform cannot decode, such as a Windows icon, gives null.
	 */
	public static BufferedImage getImage(String path) throws IOException {
		try (InputStream is = getResourceAsStream(path)) {
			return ImageIO.read(is);
		}
	}

	public static InputStream getResourceAsStream(String path) throws IOException {
		InputStream is = Utils.class.getClassLoader().getResourceAsStream(path);
		if (is == null) {
			throw new IOException("Resource not found: " + path);
		}
		return is;
	}

	public static void setFullPanelSize(JPanel panel) {
		panel.setPreferredSize(FULL_PANEL_SIZE);
	}

	public static void setTransparentBg(JComponent component) {
		component.setOpaque(false);
	}

	public static Date parseDate(String value, String pattern) throws ParseException {
		return new SimpleDateFormat(pattern).parse(value);
	}

	public static String formatDate(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * Zips every file under dir, named by its path relative to dir, and keeps the comment (the
	 * file passwords as JSON) as the zip's comment.
	 */
	public static void zipDir(File dir, File zip, String comment) throws IOException {
		Path base = dir.toPath();
		List<Path> files;
		try (Stream<Path> walk = Files.walk(base)) {
			files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
		}
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.setComment(comment);
			for (Path file : files) {
				out.putNextEntry(new ZipEntry(base.relativize(file).toString().replace(File.separatorChar, '/')));
				Files.copy(file, out);
				out.closeEntry();
			}
		}
	}

	/**
	 * Unpacks zip into dir; an entry whose path would leave dir is refused.
	 */
	public static void unzip(File zip, File dir) throws IOException {
		Path base = dir.toPath().toAbsolutePath().normalize();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				Path target = base.resolve(entry.getName()).normalize();
				if (!target.startsWith(base)) {
					throw new IOException("Zip entry outside the target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					Files.createDirectories(target);
				} else {
					Files.createDirectories(target.getParent());
					try (FileOutputStream out = new FileOutputStream(target.toFile())) {
						IOUtils.copy(in, out);
					}
				}
			}
		}
	}
}
