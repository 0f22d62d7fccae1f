package com.inet.report.renderer.base;

import com.inet.report.AbstractReportEngine;
import com.inet.report.CrossTab;
import com.inet.report.ReportServerSetup;
import com.inet.report.crosstab.CrossTabLayoutEngine;
import com.inet.report.crosstab.CrossTabListener;
import com.inet.report.renderer.crosstab.CrossTabRenderer;

/**
 * This class stores all state data for rendering a {@link CrossTab} across multiple pages.
 */
public class CrossTabRenderState extends ElementState<CrossTab> {

    private CrossTabLayoutEngine crossTabEngine;

    private CrossTabRenderer layout;

    private boolean suppressedRow;

    private boolean suppressedColumn;

    private int columnOffset;

    private int rowOffset;

    private boolean persistentState;

    /**
     * @param section the {@link SectionRenderState} instance
     * @param element the crosstab instance
     */
    CrossTabRenderState(SectionRenderState section, CrossTab element) {
        super(section, element);

        // Decided once at construction: only a crosstab of the root engine keeps its suppress
        // flags across reset.
        persistentState = ReportServerSetup.getElementContext(element).isRootEngine();
    }

    /**
     * @return the crosstab engine.
     */
    public CrossTabLayoutEngine getCrossTabEngine() {
        // Built lazily on first use. This needs a current RenderSession on the calling thread,
        // otherwise getCurrent throws IllegalStateException.
        if (crossTabEngine == null) {
            CrossTabListener listener = new CrossTabListener(this);
            AbstractReportEngine<?> base = RenderSession.getCurrent().getRendererBase();
            crossTabEngine = new CrossTabLayoutEngine(base, listener, getEngineSettings());
        }
        return crossTabEngine;
    }

    /**
     * @return the current crosstab layout
     */
    public CrossTabRenderer getLayout() {
        return layout;
    }

    /**
     * Sets the current crosstab layout.
     *
     * @param layout the new layout
     */
    public void setLayout(CrossTabRenderer layout) {
        this.layout = layout;
        if (layout == null) {
            // Clearing the layout also drops the engine, so the next getCrossTabEngine builds a
            // fresh one for the new pass.
            this.crossTabEngine = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        super.reset();

        // reset the cached layout
        if (layout != null) {
            // Column and row offsets are not touched by reset.
            setLayout(null);
        }

        // the suppress states are kept only if persistent
        if (!persistentState) {
            // Crosstabs outside the root engine restart with both suppress flags false.
            suppressedRow = false;
            suppressedColumn = false;
        }
    }

    /**
     * @return Returns true if the last row is rendered and is supressed
     */
    public boolean isSuppressedRow() {
        return suppressedRow;
    }

    /**
     * Sets the suppress row state
     *
     * @param suppressed the new state
     */
    public void setSuppressedRow(boolean suppressed) {
        suppressedRow = suppressed;
    }

    /**
     * @return Returns true if the last column is rendered and is supressed
     */
    public boolean isSuppressedColumn() {
        return suppressedColumn;
    }

    /**
     * Sets the suppress column state
     *
     * @param suppressed the new state
     */
    public void setSuppressedColumn(boolean suppressed) {
        suppressedColumn = suppressed;
    }

    /**
     * @param columnOffset The active column offset
     */
    public void setColumnOffset(int columnOffset) {
        this.columnOffset = columnOffset;
    }

    /**
     * @return The active column offset
     */
    public int getColumnOffset() {
        return columnOffset;
    }

    /**
     * @param rowOffset The active row offset
     */
    public void setRowOffset(int rowOffset) {
        this.rowOffset = rowOffset;
    }

    /**
     * @return The active row offset
     */
    public int getRowOffset() {
        return rowOffset;
    }
}
