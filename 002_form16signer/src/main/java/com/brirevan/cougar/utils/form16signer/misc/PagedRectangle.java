/*
 * A signature box on one page of a PDF: the page number and the box in PDF units.
 */
package com.brirevan.cougar.utils.form16signer.misc;

import com.brirevan.cougar.utils.form16signer.service.SignatureContext;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfReader;

public class PagedRectangle {

	private final int page;
	private final Rectangle rectangle;

	/**
	 * The fallback box from the context's lower-left corner, width and height; page -1 means the
	 * document's last page.
	 */
	public PagedRectangle(SignatureContext ctx, PdfReader reader) {
		this(ctx.getPage() == -1 ? reader.getNumberOfPages() : ctx.getPage(),
				new Rectangle(ctx.getLlx(), ctx.getLly(), ctx.getLlx() + ctx.getWidth(), ctx.getLly() + ctx.getHeight()));
	}

	/**
	 * A box given as a PDF rectangle array [llx lly urx ury], as annotations hold it.
	 */
	public PagedRectangle(int page, PdfArray rect) {
		this(page, new Rectangle(rect.getAsNumber(0).floatValue(), rect.getAsNumber(1).floatValue(),
				rect.getAsNumber(2).floatValue(), rect.getAsNumber(3).floatValue()));
	}

	public PagedRectangle(int page, Rectangle rectangle) {
		this.page = page;
		this.rectangle = rectangle;
	}

	public Rectangle getRectangle() {
		return rectangle;
	}

	public int getPage() {
		return page;
	}

	@Override
	public String toString() {
		return "page " + page + ": [" + rectangle.getLeft() + ", " + rectangle.getBottom() + ", " + rectangle.getRight() + ", "
				+ rectangle.getTop() + "]";
	}
}
