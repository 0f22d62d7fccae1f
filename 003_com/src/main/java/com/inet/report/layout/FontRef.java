/*
 * Holds a subsetter font with an id and a variant. equals and hashCode use only id, so two refs
 * with the same id are equal whatever their font or variant.
 */
package com.inet.report.layout;

import com.inet.report.config.font.TrueTypeFontSubsetter;

/**
 * A reference to a font, identified by its id.
 */
public class FontRef {
	public TrueTypeFontSubsetter font;
	public int id;
	public int variant;

	public FontRef(TrueTypeFontSubsetter font, int id, int var) {
		this.font = font;
		this.id = id;
		this.variant = var;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof FontRef) && (((FontRef) o).id == id);
	}

	@Override
	public int hashCode() {
		return id;
	}

}
