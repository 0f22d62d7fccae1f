package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

/**
 * Type 3 (radial) shading between two circles, in DeviceRGB, written inline as a direct object.
 */
public class PdfRadialShading extends PdfObject {

	private double x0;
	private double y0;
	private double x1;
	private double y1;
	private double r0;
	private double r1;
	private double t0 = 0.0;
	private double t1 = 1.0;
	private PdfFunction function;

	/**
	 * @param document the document
	 * @param x0 the x of the start circle
	 * @param y0 the y of the start circle
	 * @param r0 the radius of the start circle
	 * @param x1 the x of the end circle
	 * @param y1 the y of the end circle
	 * @param r1 the radius of the end circle
	 * @param function the color function
	 */
	public PdfRadialShading(PdfDocument document, double x0, double y0, double r0, double x1, double y1, double r1,
			PdfFunction function) {
		super(document, PdfAnnotationKind.Mode.DIRECT);
		this.x0 = x0;
		this.y0 = y0;
		this.r0 = r0;
		this.x1 = x1;
		this.y1 = y1;
		this.r1 = r1;
		this.function = function;
	}

	@Override
	protected void writeDictionary(MemoryStream out) {
		// The Coords order is x0 y0 r0 x1 y1 r1, which is not the order the constructor fields are
		// declared in.
		out.writeASCII("  /ShadingType 3\n  /ColorSpace /DeviceRGB\n  /Coords [ ");
		out.writeDoubleAsString(x0, 6);
		out.write(' ');
		out.writeDoubleAsString(y0, 6);
		out.write(' ');
		out.writeDoubleAsString(r0, 6);
		out.write(' ');
		out.writeDoubleAsString(x1, 6);
		out.write(' ');
		out.writeDoubleAsString(y1, 6);
		out.write(' ');
		out.writeDoubleAsString(r1, 6);
		out.write(' ');
		out.writeASCII(" ]\n  /Domain [");
		out.writeDoubleAsString(t0, 6);
		out.write(' ');
		out.writeDoubleAsString(t1, 6);
		out.write(' ');
		out.writeASCII("] \n");
		// Extends the colors beyond both circles, so the area outside them gets the end colors.
		out.writeASCII("  /Extend [ true true ]\n");

		out.writeASCII("  /Function ");
		function.writeValue(out);
	}

}
