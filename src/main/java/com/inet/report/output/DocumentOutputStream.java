/*
 * Streams page bytes straight to an OutputStream as addPage receives them, keeping only a page
 * counter and the last group tree in memory. Pages can only be appended: reading or replacing page
 * data, clearing, and adding, setting or reading fonts all throw UnsupportedOperationException.
 * setGroupTree, setErrorData and stop each end the output through close(), which closes the stream
 * only when autoClose was requested.
 */
package com.inet.report.output;

import com.inet.annotations.PublicApi;
import com.inet.report.BaseUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A document output that writes the page data to an OutputStream.
 */
@PublicApi
public class DocumentOutputStream implements DocumentOutput {

    private OutputStream output;

    /**
     * Counts only pages whose bytes were written without an IOException; it never goes down
     * because clear is unsupported.
     */
    private int pageCount;

    /**
     * When false, close() does nothing and the caller keeps ownership of the stream.
     */
    private boolean autoClose;

    /**
     * Kept only for getGroupTree; these bytes are never written to the stream.
     */
    private byte[] groupTree;

    /**
     * @param output OutputStream to write
     * @param autoClose close OutputStream if completed
     */
    public DocumentOutputStream(OutputStream output, boolean autoClose) {
        this.output = output;
        this.autoClose = autoClose;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPageCount() {
        return pageCount;
    }

    /**
     * {@inheritDoc}
     *
     * @throws UnsupportedOperationException
     */
    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     *
     * @throws UnsupportedOperationException
     */
    @Override
    public byte[] getPageData(int i) throws ArrayIndexOutOfBoundsException {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getGroupTree() {
        return groupTree;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPage(byte[] data) throws IllegalStateException {
        // The count is raised only after write returns, so a failed write leaves pageCount
        // unchanged; the IOException is wrapped because the interface method declares none.
        try {
            output.write(data);
            pageCount++;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @throws UnsupportedOperationException
     */
    @Override
    public void setPageData(byte[] data, int i) throws IllegalStateException {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setGroupTree(byte[] data) throws IllegalStateException {
        this.groupTree = data;
        close();
    }

    /**
     * Shared end step for setGroupTree, setErrorData and stop; a failure to close is logged
     * instead of thrown, so those callers never see an IOException.
     */
    private void close() {
        if (autoClose) {
            try {
                output.close();
            } catch (IOException e) {
                BaseUtils.error(e);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setErrorData(byte[] data) throws IllegalStateException {
        // The error bytes are not written or kept; only the stream is closed.
        close();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop(String problem) {
        close();
    }

    /**
     * {@inheritDoc}
     *
     * @throws UnsupportedOperationException
     */
    @Override
    public void addFontData(byte[] fontData) throws IllegalStateException {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     *
     * @throws UnsupportedOperationException
     */
    @Override
    public void setFontData(byte[] fontData, int fontId) throws IllegalStateException {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     *
     * @throws UnsupportedOperationException
     */
    @Override
    public byte[] getFontData(int fontId) throws ArrayIndexOutOfBoundsException {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFontCount() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPageLimitExceeded() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPageLimitExceeded() {
        // Page limits are not tracked here: setPageLimitExceeded has no effect and this always
        // returns false.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUsingTotalPage() {
    }

}
