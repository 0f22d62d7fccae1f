package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

import java.awt.geom.AffineTransform;

/**
 * Tiling pattern whose content stream draws one XObject, scaled to fill one tile.
 */
public class PdfTilingPattern extends PdfContentWriter {

	private XObject xObject;
	private AffineTransform matrix;
	private double xStep;
	private double yStep;
	private double bboxWidth;
	private double bboxHeight;

	/**
	 * @param document the document
	 * @param xObject the XObject of the tile
	 * @param width the width of a tile
	 * @param height the height of a tile
	 * @param transform the pattern matrix, can be null
	 */
	public PdfTilingPattern(PdfDocument document, XObject xObject, double width, double height, AffineTransform transform) {
		super(document, PdfAnnotationKind.Mode.INDIRECT);
		this.xObject = xObject;
		// Steps equal the tile size, so tiles are placed edge to edge with no gap or overlap.
		this.xStep = width;
		this.yStep = height;
		this.bboxWidth = width;
		this.bboxHeight = height;
		this.matrix = transform;
		// write all content into the pattern stream
		beginStream();
		// scale the content to the size of a tile
		concatMatrix(bboxWidth, 0, 0, bboxHeight, 0, 0);
		// draw the XObject into stream
		drawXObject(xObject.getKey());
		endStream();
	}

	@Override
	protected void writeContent(MemoryStream out) {
		out.writeASCII("/Type /Pattern\n");
		out.writeASCII("/PatternType 1\n");
		out.writeASCII("/PaintType 1\n");
		out.writeASCII("/TilingType 1\n");
		out.write('\n');

		out.writeASCII("/BBox [");
		out.writeDoubleAsString(0, 6);
		out.write(' ');
		out.writeDoubleAsString(0, 6);
		out.write(' ');
		out.writeDoubleAsString(bboxWidth, 6);
		out.write(' ');
		out.writeDoubleAsString(bboxHeight, 6);
		out.writeASCII("]\n");

		out.writeASCII("/XStep ");
		out.writeDoubleAsString(xStep, 6);
		out.write('\n');

		out.writeASCII("/YStep ");
		out.writeDoubleAsString(yStep, 6);
		out.write('\n');

		// Without a matrix no /Matrix entry is written, and the default identity applies.
		if (matrix != null) {
			out.writeASCII("/Matrix [");
			out.writeDoubleAsString(matrix.getScaleX(), 8, false);
			out.write(' ');
			out.writeDoubleAsString(matrix.getShearY(), 8, false);
			out.write(' ');
			out.writeDoubleAsString(matrix.getShearX(), 8, false);
			out.write(' ');
			out.writeDoubleAsString(matrix.getScaleY(), 8, false);
			out.write(' ');
			out.writeDoubleAsString(matrix.getTranslateX(), 8, false);
			out.write(' ');
			out.writeDoubleAsString(matrix.getTranslateY(), 8, false);
			out.writeASCII("]\n");
		}

		out.writeASCII("/Resources << /XObject << /" + xObject.getKey() + " ");

		// The XObject is written inline under its own key, so the tile stream can find the name it
		// draws.
		xObject.writeValue(out);
		out.writeASCII("  >> >>\n");
	}

}
