/*
 * Builds the root of the page tree. It keeps page references in the order they are added, gives
 * each page a number starting at 1, and writes /Count and /Kids. Outside compatibility mode it
 * also writes one shared MediaBox, from the image size in twips converted to points. Each
 * PdfReference calls differsFrom to decide whether it needs its own MediaBox.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.report.renderer.pdf.image.ImageData;
import com.inet.report.util.UnitConverter;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.List;

public class PdfPages extends PdfObject {

	private List<byte[]> pageReferences;
	private int width;
	private int height;
	private final ImageData image;

	protected PdfPages(PdfDocument doc, ImageData image) {
		super(doc, PdfAnnotationKind.Mode.INDIRECT_FOOT);
		this.image = image;
		this.pageReferences = new ArrayList<byte[]>(1);
		this.width = image.getWidth();
		this.height = image.getHeight();
	}

	public void addPage(PdfReference ref) {
		// The page number is the list size before the append, plus one, so the first page added
		// gets 1 and the second gets 2.
		ref.setPageNumber(pageReferences.size() + 1);
		pageReferences.add(ref.getReference());
	}

	@Override
	protected final void writeDictionary(MemoryStream out) {
		out.write(PdfTokens.COUNT_KEY);
		// /Count is the number of references added so far, so addPage calls must all happen before
		// writing.
		out.writeIntAsString(pageReferences.size());
		out.write(PdfTokens.KIDS_KEY);
		for (byte[] pageEntry : pageReferences) {
			out.write(pageEntry);
		}
		out.write(']');

		// in compatibility mode every page writes its own MediaBox
		if (!getDocument().getOptions().isCompatibilityMode()) {
			out.write(PdfTokens.MEDIA_BOX_KEY);
			out.writeFloatAsString((float) UnitConverter.twipsToPoints(width));
			out.write(' ');
			out.writeFloatAsString((float) UnitConverter.twipsToPoints(height));
			out.write(']');
		}
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}

	/**
	 * @param width the width of a page
	 * @param height the height of a page
	 * @return true, if a individual MediaBox has to be set
	 */
	boolean differsFrom(int width, int height) {
		// The check uses the size captured at construction. For example, with a parent of
		// 12240x15840, a page of 15840x12240 returns true.
		return width != this.width || height != this.height;
	}

	public void setPage(int pageNumber, PdfReference pageRef) {
		// Replaces the entry at list index pageNumber. The index must already exist, or List.set
		// throws IndexOutOfBoundsException.
		pageReferences.set(pageNumber, pageRef.getReference());
	}

}
