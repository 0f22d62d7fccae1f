/*
 * Supplies plot shapes from the JFreeChart default shape sequence: either one fixed shape picked
 * by shape type and scaled once at construction, or, when none is chosen, each inherited shape
 * scaled on request. The scale level maps to a factor, and level 2 leaves shapes unchanged.
 */
package com.inet.report.chart.jfree;

import org.jfree.chart.plot.DefaultDrawingSupplier;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

/**
 * A supplier for line and shape properties for a plot which scales the supplied shapes.
 */
public final class ScaledDrawingSupplier extends DefaultDrawingSupplier {

	private int scale = 2;

	/**
	 * Types 1, 4, 8 and 5 pick the first four default shapes; -1 and any other value give null.
	 */
	static Shape shapeForSeries(int shapeType) {
		Shape result = null;
		switch (shapeType) {
			case 1:
				result = DEFAULT_SHAPE_SEQUENCE[0];
				break;
			case 4:
				result = DEFAULT_SHAPE_SEQUENCE[1];
				break;
			case 8:
				result = DEFAULT_SHAPE_SEQUENCE[2];
				break;
			case 5:
				result = DEFAULT_SHAPE_SEQUENCE[3];
				break;
			case -1:
				result = null;
				break;
		}
		return result;
	}

	// scale 2 keeps the shape unscaled
	static private Shape scaleShape(Shape shape, int scale) {
		if (scale != 2) {
			AffineTransform transformer = null;
			double scaleFactor = scaleFactor(scale);
			transformer = AffineTransform.getScaleInstance(scaleFactor, scaleFactor);
			shape = transformer.createTransformedShape(shape);
		}
		return shape;
	}

	/**
	 * Levels 0, 1, 3 and 4 give 0.5, 0.75, 1.5 and 2.0, any other gives 1.0; e.g. level 3 makes a
	 * 6-unit wide shape 9 units wide.
	 */
	private static double scaleFactor(int scale) {
		double result = 1.0;
		switch (scale) {
			case 0:
				result = 0.5;
				break;
			case 1:
				result = 0.75;
				break;
			case 3:
				result = 1.5;
				break;
			case 4:
				result = 2.0;
				break;
		}
		return result;
	}

	/**
	 * Null when no fixed shape exists, so getNextShape steps through the parent sequence instead.
	 */
	final private Shape scaledShape;

	public ScaledDrawingSupplier(int scale, int shapeType) {
		super();
		this.scale = scale;
		Shape shape = shapeForSeries(shapeType);
		scaledShape = scaleShape(shape, scale);
	}

	/**
	 * scale keeps its default 2, so shapes come back unscaled.
	 */
	public ScaledDrawingSupplier(Paint[] paints) {
		super(paints, DEFAULT_OUTLINE_PAINT_SEQUENCE, DEFAULT_STROKE_SEQUENCE, DEFAULT_OUTLINE_STROKE_SEQUENCE, DEFAULT_SHAPE_SEQUENCE);
		this.scaledShape = null;
	}

	public ScaledDrawingSupplier(int scale, int shapeType, Paint[] paints) {
		super(paints, DEFAULT_OUTLINE_PAINT_SEQUENCE, DEFAULT_STROKE_SEQUENCE, DEFAULT_OUTLINE_STROKE_SEQUENCE, DEFAULT_SHAPE_SEQUENCE);
		this.scale = scale;
		Shape shape = shapeForSeries(shapeType);
		scaledShape = scaleShape(shape, scale);
	}

	@Override
    public final Shape getNextShape() {
		if (scaledShape == null) {
			return scaleShape(super.getNextShape(), scale);
		} else {
			return scaledShape;
		}
	}

}
