/*
 * Chunk of type 2 that marks a break and carries layout flags and the paragraph properties it was
 * created with. LayoutContainer.addParagraphBreak creates one from the container's properties.
 * absorbText lets it take over a text item's string and format. Its indent and spacing getters
 * fall back to fixed defaults when no properties were given.
 */
package com.inet.report.layout;

import com.inet.report.ParagraphProperties;

public final class BreakMarker extends Chunk {
    /**
     * Starts empty, so getText returns an empty string until absorbText runs.
     */
    private String text = "";
	private TextRun format;
	private boolean singleBreak = false, needsSpace, pendingBreak = false,
	        keepWithNext, lastInParagraph;
    private ParagraphProperties properties;

    public BreakMarker(ParagraphProperties p) {
		super();
		chunkType = 2;
		this.properties = p;
	}
    
	public final String getText() {
	    return text;
	}
	
	/**
	 * Copies the item's current string and format; a later setText or appendText on the item does
	 * not reach this marker.
	 */
	public final void absorbText(LayoutTextItem item) {
	    text = item.getText();
	    format = item.getFormat();
	}

	public final TextRun getFormat() {
	    return format;
	}	
	
	public final boolean isNeedsSpace() {
        return needsSpace;
    }

	public final void setNeedsSpace(boolean needsSpace) {
        this.needsSpace = needsSpace;
    }

	public final void setSingleBreak(boolean single) {
        this.singleBreak = single;
    }
	public final boolean isSingleBreak() {
		return this.singleBreak;
	}
	public final String toString() {
	    // Debug text made of a backslash and an n, once for a single break and twice otherwise;
	    // LayoutContainer.toString prints it for each chunk.
	    return singleBreak ? "\\n" : "\\n\\n";
	}
	public final boolean isPendingBreak() {
        return pendingBreak;
    }
	/**
     * Sets the <code>pendingBreak</code> flag.
     *
     * @param pendingBreak new pendingBreak setting
     */
	public final void setPendingBreak(boolean pendingBreak) {
        this.pendingBreak = pendingBreak;
    }
	public final boolean isKeepWithNext() {
		return keepWithNext;
	}
    public final boolean isLastInParagraph() {
		return lastInParagraph;
	}
    public final void setKeepWithNext(boolean keepWithNext) {
        this.keepWithNext = keepWithNext;
    }
    public final void setLastInParagraph(boolean lastInParagraph) {
        this.lastInParagraph = lastInParagraph;
    }
    public final int getFirstLineIndent() {
        if (properties == null) {
            return 0;
        }

        return properties.getFirstLineIndent();
    }
    public final int getLeftIndent() {
        if (properties == null) {
            return 0;
        }
        return properties.getLeftIndent();
    }
    public final int getLineSpacingAbsolute() {
        if (properties == null) {
            // Integer.MIN_VALUE means no absolute spacing, the same sentinel
            // LayoutContainer.getLineSpacing checks.
            return Integer.MIN_VALUE;
        }
        return properties.getLineSpacingAbsolute();
    }
    public final double getLineSpacingRelative() {
        if (properties == null) {
            return 1.0;
        }

        return properties.getLineSpacingRelative();
    }
    public final int getRightIndent() {
        if (properties == null) {
            return 0;
        }
        return properties.getRightIndent();
    }
}
