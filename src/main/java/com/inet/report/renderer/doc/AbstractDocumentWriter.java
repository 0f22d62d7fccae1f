/*
 * Enforces the call order of a document writer with a small state machine. setOutput must come
 * first: it stores the page list once and moves the writer to the before-page state. Setup calls
 * and startDocument are allowed only in that state. startPage and endPage switch between the
 * before-page and in-page states, and endDocument leaves a final state. Each method checks the
 * state with checkState, which throws IllegalStateException on a wrong call order. Subclasses read
 * the stored pages and metadata through the protected getters.
 */
package com.inet.report.renderer.doc;

import com.inet.report.ReportException;
import com.inet.report.list.PagesList;

import java.util.Properties;

/**
 * Basic implementation of DocumentWriter interface
 */
public abstract class AbstractDocumentWriter implements DocumentWriter {

    /**
     * Assigned only once by setOutput; a second assignment is rejected.
     */
    private PagesList pages;

    /**
     * The current state (one of STATE_* constants)
     */
    private int state;

    /**
     * Desired state before the page is started
     */
    protected static final int STATE_BEFORE_PAGE = 1;

    /**
     * Desired state inside the page
     */
    protected static final int STATE_IN_PAGE = 2;

    /**
     * Desired state at the document end
     */
    protected static final int STATE_DOC_END = 5;

    private DocumentMetaData metaData;

    @Override
	public void setOutput( PagesList pages ) throws ReportException {
        if (pages == null) {
            throw new IllegalArgumentException("parameter pages is null");
        }
        if (this.pages != null) {
            throw new IllegalStateException("pages already set");
        }
        this.pages = pages;
        state = STATE_BEFORE_PAGE;
    }

    @Override
    public void setUserProperties( Properties properties ) {
        checkState(STATE_BEFORE_PAGE);
    }

    @Override
    public void setMetaData( DocumentMetaData metaData ) {
        // The metadata is stored before the state check, so a call in the wrong state keeps the
        // new value and then throws.
        this.metaData = metaData;
        checkState(STATE_BEFORE_PAGE);
    }

    protected DocumentMetaData getMetaData() {
        return this.metaData;
    }

    @Override
    public void setPageLayout( int layout, int paperSize, boolean landscape, int leftMargin, int topMargin, int rightMargin, int bottomMargin ) {
        checkState(STATE_BEFORE_PAGE);
    }

    @Override
	public void startDocument() throws ReportException {
        checkState(STATE_BEFORE_PAGE);
    }

    @Override
	public void startPage() throws ReportException {
        checkState(STATE_BEFORE_PAGE);
        // A second startPage without endPage fails, because the state is no longer before-page.
        state = STATE_IN_PAGE;
    }

    @Override
	public void endPage() throws ReportException {
        checkState(STATE_IN_PAGE);
        state = STATE_BEFORE_PAGE;
    }

    @Override
	public void endDocument() throws ReportException {
        // Requires every started page to be ended first. Once the end state is set, every checked
        // method throws from then on.
        checkState(STATE_BEFORE_PAGE);
        state = STATE_DOC_END;
    }

    @Override
	public void clean() {
        // do nothing
    }

    /**
     * Compares for exact equality, so each caller names the single state it accepts.
     */
    protected void checkState( int desiredState ) throws IllegalStateException {
        if (state != desiredState) {
            throw new IllegalStateException("method is called in an invalid state: " + state);
        }
    }

    protected PagesList getPages() {
        return pages;
    }

}
