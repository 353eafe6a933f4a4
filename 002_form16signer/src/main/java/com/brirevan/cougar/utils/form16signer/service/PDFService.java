/*
 * Signs PDF files with a key from KeyStoreService, placing one visible signature in each target
 * area found in a document. signDir turns a plain option map into a SignatureContext, resolves the
 * key, chain and signer name, collects the .pdf files under a directory and calls sign for each,
 * reporting progress through a callback. sign finds the target rectangles, optionally encrypts the
 * file, then applies one incremental signature per rectangle, each pass reading the previous
 * pass's output, and copies the last result to the destination. Target areas come from link
 * annotations pointing at "#signature-element" or, when enabled, from the position of a caption
 * text.
 */
package com.brirevan.cougar.utils.form16signer.service;

import com.brirevan.cougar.utils.form16signer.event.Callback;
import com.brirevan.cougar.utils.form16signer.exception.ApplicationException;
import com.brirevan.cougar.utils.form16signer.misc.PagedRectangle;
import com.brirevan.cougar.utils.form16signer.misc.ProgressResult;
import com.brirevan.cougar.utils.form16signer.misc.Utils;
import com.brirevan.cougar.utils.form16signer.model.FilePassword;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.CMYKColor;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.LineSegment;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.TextMarginFinder;
import com.itextpdf.text.pdf.parser.TextRenderInfo;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.ExternalDigest;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class PDFService.
 */
public class PDFService {

	/** The logger. */
	private Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Supplies the key, certificate chain, provider name and signer name used by signDir.
	 */
	private KeyStoreService keyStoreService;

	/**
	 * Instantiates a new PDF service.
	 *
	 * @param keyStoreService
	 *            the key store service
	 */
	public PDFService(KeyStoreService keyStoreService) {
		this.keyStoreService = keyStoreService;
	}

	/**
	 * Method to Sign PDF file with X509 Certificate and save the file with the
	 * provided destination file Name.
	 *
	 * @param provider
	 *            the provider
	 * @param pk
	 *            the private key.
	 * @param chain
	 *            the Certificate
	 * @param src
	 *            the Source File to be signed
	 * @param dest
	 *            the Destination File
	 * @param ctx
	 *            the signer context.
	 * @param tmp
	 *            the directory for storing temporary files.
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @throws DocumentException
	 *             the document exception
	 * @throws GeneralSecurityException
	 *
	 */
	public void sign(String provider, PrivateKey pk, Certificate[] chain, File src, File dest, SignatureContext ctx,
			File tmp) throws IOException, DocumentException, GeneralSecurityException {

		logger.info("Signing file: {} to create file: {}.", src, dest);
		File source = src;
		int counter = 0;
		File file = null;
		List<PagedRectangle> rectangles;
		// Rectangles are found on the original file before any stamping, and this reader is closed
		// before the signing passes reopen the file.
		try (InputStream is = new FileInputStream(src)) {
			PdfReader reader = null;
			try {
				reader = new PdfReader(is);

				rectangles = getRectangles(ctx, reader);
			} finally {
				if (reader != null) {
					reader.close();
				}
			}
		}

		// Encryption is applied once, before any signature, since the signing passes only append;
		// later passes open the encrypted copy with the password.
		if (ctx.encryptFile()) {
			source = encrypt(src, source, ctx, tmp);
		}

		// Each rectangle gets its own pass writing tmp/<name>.1, <name>.2 and so on; with two
		// rectangles on "a.pdf" the fields are "authorized-signatory" and
		// "authorized-signatory-2", and a.pdf.2 becomes the output.
		for (PagedRectangle rectangle : rectangles) {
			logger.debug("Adding signature at: {}", rectangle);
			file = new File(tmp, src.getName() + "." + (++counter));
			try (InputStream sourceStream = new FileInputStream(source)) {
				PdfReader reader = null;
				if (ctx.encryptFile()) {
					// encrypt set this password as both user and owner password, so it opens the
					// file with full rights; getBytes uses the platform default charset in both
					// places.
					reader = new PdfReader(sourceStream, ctx.getPassword().getBytes());
				} else {
					reader = new PdfReader(sourceStream);
				}

				try {
					try (FileOutputStream os = new FileOutputStream(file)) {

						// '\0' keeps the PDF version, null keeps temporary data in memory and true
						// appends, so each signature is an incremental update and earlier
						// signatures stay valid.
						PdfStamper stamper = PdfStamper.createSignature(reader, os, '\0', null, true);

						Map<String, String> moreInfo = new HashMap<>();
						moreInfo.put("Subject", ctx.getSubject());
						moreInfo.put("Author", ctx.getAuthor());
						moreInfo.put("Title", ctx.getTitle());
						moreInfo.put("Creator", ctx.getCreator());

						stamper.setMoreInfo(moreInfo);

						PdfSignatureAppearance appearance = stamper.getSignatureAppearance();

						appearance.setReason(ctx.getReason());
						appearance.setLocation(ctx.getLocation());
						Calendar signDate = getSignDate(ctx);
						appearance.setSignDate(signDate);

						Rectangle pageRect = rectangle.getRectangle();

						// Field names must differ within one document; the first pass uses the
						// bare name and later passes add "-" and the counter.
						appearance.setVisibleSignature(pageRect, rectangle.getPage(),
								"authorized-signatory" + (counter == 1 ? "" : ("-" + counter)));
						// The default appearance turns off the Acrobat 6 layer mode and lets iText
						// draw its standard text; otherwise setAppearance draws the custom table.
						if (ctx.isDefaultAppearance()) {
							appearance.setAcro6Layers(false);
						} else {
							setAppearance(appearance, ctx);
						}
						// SHA-256 computed through the key store's own provider, so the signing
						// runs in the provider that holds the key.
						ExternalSignature es = new PrivateKeySignature(pk, "SHA-256", provider);
						ExternalDigest digest = new BouncyCastleDigest();
						try {
							// Detached CMS signature with no CRLs, OCSP responses or timestamp; an
							// estimated size of 0 lets iText choose the space reserved for the
							// signature.
							MakeSignature.signDetached(appearance, digest, es, chain, null, null, null, 0,
									MakeSignature.CryptoStandard.CMS);
						} catch (SignatureException e) {
							// A user dismissing the store's password prompt produces this message
							// and is reported with a retry hint; any other signature failure is
							// reported with the temporary file name.
							if (StringUtils.contains(e.getMessage(), "The action was cancelled by the user")) {
								throw new ApplicationException(
										"Unable to sign the documents since you have not entered the password, please try again...",
										e);
							} else {
								throw new ApplicationException(
										"Unknown server error occured when signing the file " + file.getName(), e);
							}
						} finally {
							stamper.close();
						}
					}
				} finally {
					reader.close();
				}
			}
			// The next pass signs this output, so its signature is appended after the ones already
			// applied.
			source = file;
		}

		// getRectangles adds a fallback when nothing is found, so at least one pass runs and file
		// is set here.
		if (file != null) {
			FileUtils.copyFile(file, dest);
		}
		logger.info("File {} signed", dest);
	}

	/**
	 * Writes an encrypted copy named <src name>.enc in tmp, taking the content from source and
	 * only the name from src; the password is both user and owner password, printing is the only
	 * permission, and AES-128 is used with metadata left unencrypted.
	 */
	private File encrypt(File src, File source, SignatureContext ctx, File tmp)
			throws IOException, DocumentException, FileNotFoundException {
		File file = new File(tmp, src.getName() + ".enc");

		try (InputStream is = new FileInputStream(source)) {
			try (FileOutputStream os = new FileOutputStream(file)) {
				PdfReader reader = new PdfReader(is);

				PdfStamper stamper = new PdfStamper(reader, os);
				stamper.setEncryption(ctx.getPassword().getBytes(), ctx.getPassword().getBytes(),
						PdfWriter.ALLOW_PRINTING, PdfWriter.ENCRYPTION_AES_128 | PdfWriter.DO_NOT_ENCRYPT_METADATA);
				stamper.close();
				reader.close();
			}
		}
		return file;
	}

	/**
	 * Gets the sign date.
	 *
	 * @param ctx
	 *            the ctx
	 * @return the sign date
	 */
	protected Calendar getSignDate(SignatureContext ctx) {
		// Defaults to the current time; a date in the context replaces it, and both the signature
		// dictionary and the visible "Date" row use this method.
		Calendar signDate = Calendar.getInstance();
		if (ctx.getDate() != null) {
			signDate.setTime(ctx.getDate());
		}
		return signDate;
	}

	/**
	 * Sets the appearance.
	 *
	 * @param sap
	 *            the sap
	 * @param ctx
	 *            the ctx
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @throws DocumentException
	 *             the document exception
	 */
	protected void setAppearance(PdfSignatureAppearance sap, SignatureContext ctx)
			throws IOException, DocumentException {
		// Layer 2 is the text layer of the Acrobat 6 layer model; its bounding box gets a 1-unit
		// dark grey border on all four sides.
		sap.setAcro6Layers(true);
		PdfTemplate tmpl = sap.getLayer(2);
		tmpl.getBoundingBox().setBorderWidth(1);
		tmpl.getBoundingBox().setBorder(Rectangle.LEFT | Rectangle.TOP | Rectangle.RIGHT | Rectangle.BOTTOM);
		tmpl.getBoundingBox().setBorderColor(CMYKColor.DARK_GRAY);
		tmpl.setLineDash(100);

		BaseFont bf = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, false);

		// Columns come from the box width minus a 10-unit margin: width 200 gives a 190-wide table
		// split 47.5 for captions and 133 for values (25% and 70%).
		PdfPTable table = new PdfPTable(2);
		float tableWidth = ctx.getWidth() - 10;
		table.setTotalWidth(new float[] { (float) (tableWidth * 0.25), (float) (tableWidth * 0.70) });
		table.setLockedWidth(true);

		table.addCell(getCaptionCell("Signed By"));
		table.addCell(getValueCell(ctx.getSigner()));

		// Designation and Location rows appear only when their value is not blank; Signed By and
		// Date rows are always written.
		if (StringUtils.isNotBlank(ctx.getDesignation())) {
			table.addCell(getCaptionCell("Designation"));
			table.addCell(getValueCell(ctx.getDesignation() == null ? "" : ctx.getDesignation()));
		}

		if (StringUtils.isNotBlank(ctx.getLocation())) {
			table.addCell(getCaptionCell("Location"));
			table.addCell(getValueCell(ctx.getLocation() == null ? "" : ctx.getLocation()));
		}

		table.addCell(getCaptionCell("Date"));
		table.addCell(getValueCell(Utils.formatDate(getSignDate(ctx).getTime(), "dd-MMM-yyyy HH:mm:ss z")));

		tmpl.setFontAndSize(bf, 2);
		// All rows are drawn with the table's top-left at x 0 and y equal to height minus 10, e.g.
		// 60 for a height of 70, so the table hangs down from near the top of the box.
		table.writeSelectedRows(0, table.getRows().size(), 0, ctx.getHeight() - 10, tmpl);

	}

	/**
	 * Gets the value cell.
	 *
	 * @param value
	 *            the value
	 * @return the value cell
	 */
	public PdfPCell getValueCell(String value) {
		// Values use 9-point dark grey Times, left aligned, without borders.
		Paragraph p = new Paragraph(value, FontFactory.getFont(FontFactory.TIMES, 9, Font.NORMAL, BaseColor.DARK_GRAY));
		PdfPCell cell = new PdfPCell(p);
		cell.setBorder(PdfPCell.NO_BORDER);
		cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
		cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
		return cell;
	}

	/**
	 * Gets the caption cell.
	 *
	 * @param caption
	 *            the caption
	 * @return the caption cell
	 */
	public PdfPCell getCaptionCell(String caption) {
		// Captions are smaller (7 point) and right aligned with 5 units of padding so they sit
		// close to their value in the next column.
		Paragraph p = new Paragraph(caption,
				FontFactory.getFont(FontFactory.TIMES, 7, Font.NORMAL, BaseColor.DARK_GRAY));
		PdfPCell cell = new PdfPCell(p);
		cell.setBorder(PdfPCell.NO_BORDER);
		cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
		cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
		cell.setPaddingRight(5);
		return cell;
	}

	/**
	 * Signs every PDF file found under the source directory and writes the
	 * signed files to the output directory.
	 *
	 * @param tmp
	 *            the tmp
	 * @param source
	 *            the source
	 * @param ctx
	 *            the ctx
	 * @param pwds
	 *            the pwds
	 * @param out
	 *            the destination directory
	 * @param progressCallback
	 *            the progress callback
	 * @throws ZipException
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws UnrecoverableKeyException
	 * @throws NoSuchAlgorithmException
	 */
	public void signDir(File tmp, File source, Map<String, Object> ctx, Map<String, FilePassword> pwds, File out,
			Callback<ProgressResult> progressCallback)
			throws ZipException, IOException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
		logger.info("Starting to sign {}.", source);

		// Strings and the date are cast straight from the untyped map, so a value of another type
		// throws ClassCastException and an absent key leaves the field null.
		SignatureContext context = new SignatureContext();
		context.setAuthor((String) ctx.get("author"));
		context.setCreator((String) ctx.get("creator"));
		context.setDesignation((String) ctx.get("designation"));
		context.setLocation((String) ctx.get("location"));
		context.setReason((String) ctx.get("reason"));
		context.setSubject((String) ctx.get("subject"));
		context.setTitle((String) ctx.get("title"));
		context.setDate((Date) ctx.get("date"));
		// toBoolean treats a missing flag as false.
		context.setDefaultAppearance(BooleanUtils.toBoolean((Boolean) ctx.get("defaultAppearance")));
		context.setHeight(getFloat(ctx, "height", 45));
		context.setLlx(getFloat(ctx, "llx", 20));
		context.setLly(getFloat(ctx, "lly", 65));
		context.setPage(getInt(ctx, "page", -1));
		context.setWidth(getFloat(ctx, "width", 200));
		context.setLlx(110);
		context.setLly(80);
		context.setWidth(200);
		context.setHeight(70);
		context.setPartASignatureAppearance(BooleanUtils.toBoolean((Boolean) ctx.get("partASignatureAppearance")));

		// The key, chain and provider are read once and reused for every file.
		String alias = (String) ctx.get("key-alias");
		logger.debug("Reading signature: {}", alias);
		PrivateKey pk = keyStoreService.getKey(alias);
		Certificate[] chain = keyStoreService.getCertificateChain(alias);
		String keyStoreProvider = keyStoreService.getProvider();
		String signer = (String) ctx.get("signer");
		// A blank signer option falls back to the common name of the first certificate in the
		// alias's chain.
		if (StringUtils.isBlank(signer)) {
			signer = keyStoreService.getSigner(keyStoreService.getCertificateChain(alias)[0]);
		}

		context.setSigner(signer);

		// Used to mirror the input tree: each output path is the input path with this prefix
		// replaced by out, e.g. src/a/b.pdf becomes out/a/b.pdf.
		String sourceBase = source.getAbsolutePath();

		// An existing output directory is removed first so earlier results are not mixed in; a
		// failed delete stops the run.
		if (out.exists() && !FileUtils.deleteQuietly(out)) {
			throw new ApplicationException("Unable to delete the output directory: " + out);
		}

		out.mkdirs();

		final List<File> files = new ArrayList<>();
		logger.debug("Listing files: {}", source);

		updateProgress(progressCallback, 1, "Searching files..");

		// Collects files at any depth whose name ends in lowercase ".pdf", in the order the file
		// system walk visits them.
		Files.walkFileTree(source.toPath(), new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
				File file = path.toFile();
				logger.debug("Processing file: {}.", file);
				if (StringUtils.endsWith(file.getName(), ".pdf")) {
					files.add(file);
				}
				return FileVisitResult.CONTINUE;
			}
		});

		logger.debug("Signing using {} files context: {}", files.size(), context);
		updateProgress(progressCallback, 5, null);
		int counter = 0;
		int total = files.size();
		// Temporary files from sign go to tmp/signer and are named after each source file, so
		// same-named files overwrite each other's leftovers.
		File tmpSign = new File(tmp, "signer");
		tmpSign.mkdirs();

		for (File file : files) {
			logger.debug("Signing file: {}.", file);
			if (StringUtils.endsWith(file.getName(), ".pdf")) {
				File dest = new File(out, StringUtils.substringAfter(file.getAbsolutePath(), sourceBase));
				try {
					// Progress runs from 5 to just under 100: with 4 files the values are 5,
					// 28.75, 52.5 and 76.25; the increment happens before the message is
					// formatted, so the first message reads "Signing 1/4 files...".
					updateProgress(progressCallback, counter++ / (float) total * 95 + 5,
							String.format("Signing %d/%d files...", counter, total));
					// Passwords are keyed by the file name with "Form16_" and ".pdf" removed, e.g.
					// "Form16_X12.pdf" uses "X12"; without a map the context keeps whatever
					// password it holds.
					if (pwds != null) {
						context.setPassword(pwds
								.get(StringUtils.replaceEach(file.getName(), new String[] { "Form16_", ".pdf" },
										new String[] { "", "" }))
								.getPassword());
					}
					sign(keyStoreProvider, pk, chain, file, dest, context, tmpSign);
				} catch (DocumentException | GeneralSecurityException e) {
					throw new ApplicationException("Error while signing " + file.getAbsolutePath(),
							"Unknown error while signing the documents.", e);
				}
			}
		}
		logger.info("Signing of directory {} complted to create output {}", source, out);
	}

	/**
	 * Update progress.
	 *
	 * @param progressCallback
	 *            the progress callback
	 * @param progress
	 *            the progress
	 * @param msg
	 *            the msg
	 */
	protected void updateProgress(Callback<ProgressResult> progressCallback, float progress, String msg) {
		// A null callback skips progress reporting.
		if (progressCallback != null) {
			progressCallback.handle(new ProgressResult(msg, progress));
		}
	}

	/**
	 * Gets the int.
	 *
	 * @param ctx
	 *            the ctx
	 * @param key
	 *            the key
	 * @param defaultValue
	 *            the default value
	 * @return the int
	 */
	protected int getInt(Map<String, Object> ctx, String key, int defaultValue) {
		// A present value must be an Integer, since it is cast and unboxed; any other type throws
		// ClassCastException.
		return ctx.get(key) == null ? defaultValue : (int) ctx.get(key);
	}

	/**
	 * Gets the float.
	 *
	 * @param ctx
	 *            the ctx
	 * @param key
	 *            the key
	 * @param defaultValue
	 *            the default value
	 * @return the float
	 */
	protected float getFloat(Map<String, Object> ctx, String key, int defaultValue) {
		// Doubles are narrowed to float; null or any other type, such as the String "45", yields
		// the default.
		Object obj = ctx.get(key);
		if (obj != null) {
			if (obj instanceof Double) {
				return ((Double) obj).floatValue();
			} else if (obj instanceof Float) {
				return (Float) obj;
			} else if (obj instanceof Integer) {
				return ((Integer) obj).floatValue();
			}
		}
		return defaultValue;
	}

	/**
	 * Returns a non-empty list: when no marked area is found, a single rectangle built from the
	 * context and reader is used instead.
	 */
	private List<PagedRectangle> getRectangles(SignatureContext ctx, PdfReader reader) {
		List<PagedRectangle> rectangles = getSignerRects(reader, ctx);
		if (CollectionUtils.isEmpty(rectangles)) {
			rectangles.add(new PagedRectangle(ctx, reader));
		}
		return rectangles;
	}

	/**
	 * Scans pages 1 to the page count in order, collecting link-marked areas and, when the part A
	 * option is on, caption-based areas.
	 */
	protected List<PagedRectangle> getSignerRects(PdfReader myReader, SignatureContext ctx) {
		final List<PagedRectangle> list = new ArrayList<PagedRectangle>();

		// Getting the last page number
		final int page = myReader.getNumberOfPages();
		for (int i = 1; i <= page; i++) {
			list.addAll(getSignerRects(myReader, i));
			if (ctx.isPartASignatureAppearance()) {
				list.addAll(getCustomRects(myReader, i));
			}
		}
		return list;
	}

	/**
	 * Finds text chunks containing "Signature of person responsible for deduction", ignoring case,
	 * and places a 225 by 25 box just above the baseline: a baseline starting at (100, 200) gives
	 * [100, 205, 325, 230]. The phrase must sit within one text chunk to match. Read errors are
	 * logged and the areas found so far are returned.
	 */
	private Collection<? extends PagedRectangle> getCustomRects(final PdfReader myReader, final int i) {
		final List<PagedRectangle> list = new ArrayList<PagedRectangle>();
		PdfReaderContentParser parser = new PdfReaderContentParser(myReader);
		logger.debug("Looking for partA Custom signature position in page {}", i);
		try {
			parser.processContent(i, new TextMarginFinder() {

				@Override
				public void renderText(TextRenderInfo renderInfo) {
					super.renderText(renderInfo);
					String renderedText = renderInfo.getText();
					if (StringUtils.containsIgnoreCase(renderedText, "Signature of person responsible for deduction")) {
						LineSegment ls = renderInfo.getBaseline();
						logger.debug("Found at text X: " + ls.getBoundingRectange().getX() + ",  Y: "
								+ ls.getBoundingRectange().getY());
						list.add(new PagedRectangle(i, new PdfArray(new float[] {
								(float) ls.getBoundingRectange().getX(),
								(float) ls.getBoundingRectange().getY() + 5,
								(float) ls.getBoundingRectange().getX() + 225,
								(float) ls.getBoundingRectange().getY() + 30 })));
					}
				}
			});
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
		return list;
	}

	protected static List<PagedRectangle> getSignerRects(PdfReader myReader, int page) {
		List<PagedRectangle> list = new ArrayList<PagedRectangle>();
		PdfDictionary annot = null;
		PdfString ur = null;

		PdfDictionary pageDict = myReader.getPageN(page);
		PdfArray annotations = pageDict.getAsArray(PdfName.ANNOTS);

		if (annotations != null) {
			int numAnnots = annotations.size();
			for (int i = 0; i < numAnnots; i++) {
				annot = annotations.getAsDict(i);
				// Only link annotations whose action URI is exactly "#signature-element" mark a
				// signature area.
				if (annot != null && PdfName.LINK.equals(annot.getAsName(PdfName.SUBTYPE))) {
					PdfDictionary anchor = annot.getAsDict(PdfName.A);
					if (anchor != null) {
						ur = anchor.getAsString(PdfName.URI);
						if (ur != null && StringUtils.equals(ur.toString(), "#signature-element")) {
							list.add(new PagedRectangle(page, annot.getAsArray(PdfName.RECT)));
							annot.remove(PdfName.LINK);
							// Stops at the first match, so a page yields at most one area here.
							return list;
						}
					}

				}

			}
		}
		return list;
	}

	/**
	 * Same search through PdfReader.getLinks, returning the first matching link's rectangle or
	 * null when the page has none.
	 */
	protected static PagedRectangle getSignerRectFromLinks(PdfReader myReader, int page) {
		PagedRectangle linkRect = null;

		ArrayList<PdfAnnotation.PdfImportedLink> links = myReader.getLinks(page);
		for (PdfAnnotation.PdfImportedLink pdfImportedLink : links) {
			Map<PdfName, PdfObject> parameters = pdfImportedLink.getParameters();
			PdfDictionary anchor = (PdfDictionary) parameters.get(PdfName.A);
			if (anchor == null) {
				continue;
			}
			PdfString ur = anchor.getAsString(PdfName.URI);
			if (ur != null && StringUtils.equals(ur.toString(), "#signature-element")) {
				linkRect = new PagedRectangle(page, pdfImportedLink.getRect());
				break;
			}

		}
		return linkRect;
	}

}
