package com.inet.report.renderer.doc.layout.report;

import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.renderer.doc.layout.LayouterShape;

/**
 * The LayouterShape for the description section of a crosstab. The section lies in the top left
 * corner of the crosstab, so its bounds are relative to the {@link CrosstabShape}; the shapes of
 * its elements are added as children.
 */
public class CrossTabDescriptionSectionShape extends LayouterShape {

    private final CrossTabDescriptionSection section;

    /**
     * @param parent the shape of the crosstab
     * @param section the description section
     */
    public CrossTabDescriptionSectionShape( CrosstabShape parent, CrossTabDescriptionSection section ) {
        super( parent, false, true );
        this.section = section;
    }

    @Override
    public int getX1() {
        return 0;
    }

    @Override
    public int getY1() {
        return 0;
    }

    @Override
    public int getX2() {
        return section.getWidth();
    }

    @Override
    public int getY2() {
        return section.getHeight();
    }
}
