/*
 * Builds one ODS graphic style named "gr" plus an index, holding stroke, fill, dash and opacity
 * settings set by whichever constructor is used. writeStyleProperties writes them as a
 * style:graphic-properties element, and the GraphicKind decides which attributes go into it. The
 * stroke constructors register a dash style with the writer for dotted or dashed borders, while
 * the other constructors turn the stroke off. equals and hashCode cover every setting on top of
 * the superclass, so contexts built with identical settings are equal and hash alike.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.ValueFormatter;
import com.inet.report.renderer.od.ods.BorderStyle.BorderType;

import javax.xml.stream.XMLStreamException;

/**
 * Graphic style describing the stroke and fill properties of drawing shapes.
 */
class RenderContext extends OdsElement {

	/**
	 * Selects which attribute set writeStyleProperties emits inside the graphic-properties
	 * element.
	 */
	enum GraphicKind {
		DRAW, FILL_SOLID, FILL_GRADIENT, FILL_BITMAP, FILL_IMAGE, TEXT
	}

	private float strokeWidth = 0.01F;
	private int color = 0;
	private GraphicKind kind = GraphicKind.DRAW;
	private String fillName;
	/**
	 * Percentages on a 0 to 100 scale; the stroke constructor resets opacity to 0, while the other
	 * constructors keep 100.
	 */
	private float opacity = 100;
	private float strokeOpacity = 100;
	private boolean hasStroke = true;
	private DashStyle dashStyle;

	/**
	 * Stroke constructor: size becomes the stroke width, and a dash style is built only for DOTTED
	 * or DASHED borders, so any other border type draws a solid line.
	 */
	RenderContext(OdsXmlWriter w, GraphicKind kind, BorderType border,
			float size, int color) {
		super(w, "graphic");
		this.kind = kind;
		if (border != BorderType.DOTTED && border != BorderType.DASHED) {
			dashStyle = null;
		} else {
			dashStyle = w.createDashStyle(border, size);
			// The instance returned by registerDashStyle replaces the created one, and its name is
			// what DRAW writes as draw:stroke-dash.
			dashStyle = w.registerDashStyle(dashStyle);
		}
		strokeWidth = size;
		this.color = color;
		opacity = 0;
		strokeOpacity = 100;
	}

	RenderContext(OdsXmlWriter w, GraphicKind kind, float size, int color) {
		// Passes SINGLE, so no dash style is created.
		this(w, kind, BorderType.SINGLE, size, color);
	}

	/**
	 * This and the next two constructors turn the stroke off and keep the default stroke width of
	 * 0.01.
	 */
	RenderContext(OdsXmlWriter w, GraphicKind kind, int color) {
		super(w, "graphic");
		this.kind = kind;
		this.color = color;
		hasStroke = false;
	}

	RenderContext(OdsXmlWriter w, GraphicKind kind, String name) {
		super(w, "graphic");
		this.kind = kind;
		this.fillName = name;
		hasStroke = false;
	}

	RenderContext(OdsXmlWriter w, GraphicKind kind) {
		super(w, "graphic");
		this.kind = kind;
		hasStroke = false;
	}

	@Override
	void applyIndex(int number) {
		// For example, index 3 gives the style name "gr3".
		setName("gr" + number);
	}

	@Override
	void writeStyleProperties() throws XMLStreamException, ReportException {
		super.writeStyleProperties();
		final OdsXmlWriter w = getWriter();
		w.writeStartElement("style:graphic-properties");
		if (!hasStroke) {
			w.writeAttribute("draw:stroke", "none");
		}
		switch (kind) {
		case TEXT:
			w.writeAttribute("svg:stroke-color", ValueFormatter.toHexColor(color));
			// Text box geometry
			w.writeAttribute("draw:auto-grow-height", "false");
			w.writeAttribute("draw:auto-grow-width", "false");
			w.writeAttribute("draw:fill", "none");
			break;
		case DRAW:
			w.writeAttribute("svg:stroke-width",
					ValueFormatter.formatTwipsCmFloat(strokeWidth));
			w.writeAttribute("svg:stroke-color", ValueFormatter.toHexColor(color));
			w.writeAttribute("draw:opacity", ValueFormatter.formatPercentFloat(opacity));
			// Stroke opacity is written only below 100, so the default writes nothing, while
			// setStrokeOpacity(50) adds svg:stroke-opacity.
			if (strokeOpacity < 100) {
				w.writeAttribute("svg:stroke-opacity",
						ValueFormatter.formatPercentFloat(strokeOpacity));
			}
			if (dashStyle != null) {
				w.writeAttribute("draw:stroke", "dash");
				w.writeAttribute("draw:stroke-dash", dashStyle.getName());
			}
			// Fixed text area alignment
			w.writeAttribute("draw:textarea-horizontal-align", "left");
			w.writeAttribute("draw:textarea-vertical-align", "top");
			break;
		case FILL_SOLID:
			// A color of -1 means no fill
			if (color != -1) {
				w.writeAttribute("draw:fill-color", ValueFormatter.toHexColor(color));
			} else {
				w.writeAttribute("draw:fill", "none");
			}
			break;
		case FILL_GRADIENT:
			w.writeAttribute("draw:fill", "gradient");
			w.writeAttribute("draw:fill-gradient-name", fillName);
			break;
		case FILL_BITMAP:
			w.writeAttribute("draw:fill", "bitmap");
			w.writeAttribute("draw:fill-image-name", fillName);
			break;
		case FILL_IMAGE:
			// Writes no fill plus fixed neutral image settings: no colour shifts, no clipping,
			// full image opacity and no mirroring.
			w.writeAttribute("draw:fill", "none");
			w.writeAttribute("draw:color-mode", "standard");
			w.writeAttribute("draw:luminance", "0%");
			w.writeAttribute("draw:contrast", "0%");
			w.writeAttribute("draw:gamma", "100%");
			w.writeAttribute("draw:red", "0%");
			w.writeAttribute("draw:green", "0%");
			w.writeAttribute("draw:blue", "0%");
			w.writeAttribute("fo:clip", "rect(0cm, 0cm, 0cm, 0cm)");
			w.writeAttribute("draw:image-opacity", "100%");
			w.writeAttribute("style:mirror", "none");
			break;
		}
		w.writeEndElement();
	}

	/**
	 * The only setter after construction; it changes equals and hashCode, so two contexts
	 * differing only here are not equal.
	 */
	void setStrokeOpacity(float strokeOpacity) {
		this.strokeOpacity = strokeOpacity;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + color;
		result = prime * result + (hasStroke ? 1231 : 1237);
		// Floats are hashed by bit pattern to match equals, which also compares floatToIntBits, so
		// 0.0 and -0.0 differ while NaN equals itself.
		result = prime * result + Float.floatToIntBits(opacity);
		result = prime * result + ((fillName == null) ? 0 : fillName.hashCode());
		result = prime * result
				+ ((dashStyle == null) ? 0 : dashStyle.hashCode());
		result = prime * result + ((kind == null) ? 0 : kind.hashCode());
		result = prime * result + Float.floatToIntBits(strokeOpacity);
		result = prime * result + Float.floatToIntBits(strokeWidth);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		// Exact class match, so a subclass instance is never equal to a RenderContext even with
		// the same settings.
		if (getClass() != obj.getClass()) {
			return false;
		}
		RenderContext other = (RenderContext) obj;
		if (color != other.color) {
			return false;
		}
		if (hasStroke != other.hasStroke) {
			return false;
		}
		if (Float.floatToIntBits(opacity) != Float
				.floatToIntBits(other.opacity)) {
			return false;
		}
		if (fillName == null) {
			if (other.fillName != null) {
				return false;
			}
		} else if (!fillName.equals(other.fillName)) {
			return false;
		}
		if (dashStyle == null) {
			if (other.dashStyle != null) {
				return false;
			}
		} else if (!dashStyle.equals(other.dashStyle)) {
			return false;
		}
		if (kind != other.kind) {
			return false;
		}
		if (Float.floatToIntBits(strokeOpacity) != Float
				.floatToIntBits(other.strokeOpacity)) {
			return false;
		}
		if (Float.floatToIntBits(strokeWidth) != Float
				.floatToIntBits(other.strokeWidth)) {
			return false;
		}
		return true;
	}
}
