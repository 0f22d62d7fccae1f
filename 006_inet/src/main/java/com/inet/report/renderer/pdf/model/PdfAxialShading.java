/*
 * Writes an axial (type 2) shading dictionary in DeviceRGB. The colour changes along the axis from
 * (x0,y0) to (x1,y1) and comes from the given PdfFunction over the domain t0..t1. The object is
 * created in DIRECT mode.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

public class PdfAxialShading extends PdfObject {

	private double x0;
	private double y0;
	private double x1;
	private double y1;
	/**
	 * The domain stays 0..1 unless setDomain is called before the dictionary is written.
	 */
	private double t0 = 0.0;
	private double t1 = 1.0;
	private PdfFunction function;

	public PdfAxialShading(PdfDocument document, double x0, double y0, double x1, double y1, PdfFunction function) {
		super(document, PdfAnnotationKind.Mode.DIRECT);
		this.x0 = x0;
		this.y0 = y0;
		this.x1 = x1;
		this.y1 = y1;
		this.function = function;
	}

	public void setDomain(double t0, double t1) {
		this.t0 = t0;
		this.t1 = t1;
	}

	@Override
	protected void writeDictionary(MemoryStream out) {
		out.writeASCII("  /ShadingType 2\n  /ColorSpace /DeviceRGB\n  /Coords [ ");
		out.writeDoubleAsString(x0, 6);
		out.write(' ');
		out.writeDoubleAsString(y0, 6);
		out.write(' ');
		out.writeDoubleAsString(x1, 6);
		out.write(' ');
		out.writeDoubleAsString(y1, 6);
		out.write(' ');
		out.writeASCII(" ]\n  /Domain [");
		out.writeDoubleAsString(t0, 6);
		out.write(' ');
		out.writeDoubleAsString(t1, 6);
		out.write(' ');
		out.writeASCII("] \n");
		// Both flags are true, so the end colours continue past the start and end of the axis.
		out.writeASCII("  /Extend [ true true ]\n");

		out.writeASCII("  /Function ");
		// The function writes itself as the value of the /Function key, after all fixed entries.
		function.writeValue(out);

	}

}
