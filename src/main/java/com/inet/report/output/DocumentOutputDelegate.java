/*
 * Wraps another DocumentOutput and forwards each method unchanged to it. Each method returns
 * whatever the wrapped output returns and lets its exceptions pass through. No state is kept here
 * apart from the wrapped reference, so page counts, trees, fonts and the page-limit flag all live
 * in the wrapped object. A subclass can override single methods and keep the rest forwarded.
 */
package com.inet.report.output;

/**
 * A {@link DocumentOutput} that passes all calls to another DocumentOutput.
 */
public class DocumentOutputDelegate implements DocumentOutput {

    /**
     * Set once in the constructor; every method reads it and none replaces it.
     */
    private final DocumentOutput delegate;
    
    public DocumentOutputDelegate(DocumentOutput output) {
        this.delegate = output;
    }
    
    @Override
    public int getPageCount() {
        return delegate.getPageCount();
    }

    @Override
    public void clear() {
        delegate.clear();
    }

    @Override
    public byte[] getPageData(int pageNumber) throws ArrayIndexOutOfBoundsException {
        return delegate.getPageData(pageNumber);
    }

    @Override
    public byte[] getGroupTree() {
        return delegate.getGroupTree();
    }

    @Override
    public void addPage(byte[] data) throws IllegalStateException {
        delegate.addPage(data);
    }

    @Override
    public void setPageData(byte[] data, int pageNumber) throws IllegalStateException {
        delegate.setPageData(data, pageNumber);
    }

    @Override
    public void setGroupTree(byte[] data) throws IllegalStateException {
        delegate.setGroupTree(data);
    }

    @Override
    public void setErrorData(byte[] data) throws IllegalStateException {
        delegate.setErrorData(data);
    }

    @Override
    public void stop(String problem) {
        delegate.stop(problem);
    }

    @Override
    public void addFontData(byte[] fontData) throws IllegalStateException {
        delegate.addFontData(fontData);
    }

    @Override
    public void setFontData(byte[] fontData, int fontId) throws IllegalStateException {
        delegate.setFontData(fontData, fontId);
    }

    @Override
    public byte[] getFontData(int fontId) throws ArrayIndexOutOfBoundsException {
        return delegate.getFontData(fontId);
    }

    @Override
    public int getFontCount() {
        return delegate.getFontCount();
    }

    /**
     * The flag is stored by the wrapped output, so a later isPageLimitExceeded call here or on the
     * wrapped object sees the same value.
     */
    @Override
    public void setPageLimitExceeded() {
        delegate.setPageLimitExceeded();
    }

    @Override
    public boolean isPageLimitExceeded() {
        return delegate.isPageLimitExceeded();
    }

    @Override
    public void setUsingTotalPage() {
        delegate.setUsingTotalPage();
    }
}
