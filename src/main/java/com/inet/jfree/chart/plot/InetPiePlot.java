package com.inet.jfree.chart.plot;

import java.awt.Paint;

import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PiePlotState;
import org.jfree.data.general.PieDataset;

/**
 * A 2D pie plot whose sections can be filled through a pie painter and whose legend can show the
 * amount and the percentage of a section in columns of their own.
 */
public class InetPiePlot extends PiePlot {

    /** The painter that turns the section colors into gradients; null fills the plain colors. */
    private GradientPiePainter piePainter;

    /** The generator of the legend columns; null keeps the plain legend labels. */
    private PieLegendGenerator multiColumnLegendLabelGenerator;

    /**
     * Creates a new plot.
     *
     * @param dataset the dataset, null permitted
     */
    public InetPiePlot(PieDataset dataset) {
        super(dataset);
    }

    /**
     * Sets the painter that fills the sections and redraws the plot.
     *
     * @param painter the painter, null to fill the sections with their plain paint
     */
    public void setPiePainter(GradientPiePainter painter) {
        this.piePainter = painter;
        fireChangeEvent();
    }

    /**
     * Returns the painter that fills the sections.
     *
     * @return the painter, or null if the plain paints are used
     */
    public GradientPiePainter getPiePainter() {
        return piePainter;
    }

    /**
     * Sets the generator of the legend columns. It also becomes the legend label generator, so a
     * legend that shows one text per item gets all columns in one line.
     *
     * @param generator the generator, null to keep the plain legend labels
     */
    public void setMultiColumnLegendLabelGenerator(PieLegendGenerator generator) {
        this.multiColumnLegendLabelGenerator = generator;
        if(generator != null) {
            setLegendLabelGenerator(generator);
        } else {
            fireChangeEvent();
        }
    }

    /**
     * Returns the generator of the legend columns.
     *
     * @return the generator, or null if none is set
     */
    public PieLegendGenerator getMultiColumnLegendLabelGenerator() {
        return multiColumnLegendLabelGenerator;
    }

    /**
     * Returns the paint of a section; with a pie painter the painter derives it from the section
     * paint and the pie area.
     */
    @Override
    protected Paint lookupSectionPaint(Comparable key, PiePlotState state) {
        Paint paint = super.lookupSectionPaint(key, state);
        if(piePainter != null && state != null) {
            paint = piePainter.getSectionPaint(paint, state.getPieArea());
        }
        return paint;
    }
}
