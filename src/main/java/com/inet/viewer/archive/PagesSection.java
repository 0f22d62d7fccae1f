package com.inet.viewer.archive;

import com.inet.viewer.RenderData;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Section that contains all pages of a document.
 *
 */
public final class PagesSection extends ArchiveSection {

    private ArrayList pages;


    public PagesSection() {
        super("pages");
    }

    public PagesSection(RenderData data) {
        super("pages");
        this.pages = new ArrayList();
        // All pages are requested from the source up front and kept in memory, 1-based, so page i
        // is list index i - 1.
        int count = data.getPageCount();
        for (int i = 1; i <= count; i++) {
            this.pages.add(data.getPageData(i));
        }
    }

    /**
     * Get the count of stored pages.
     *
     * @return the page count
     */
    public int getPageCount() {
        return this.pages.size();
    }

    /**
     * Get the data of the given page.
     *
     * @param pageNum the page number, starting with 1
     * @return the page data
     */
    public byte[] getPageData(int pageNum) {
        return (byte[])this.pages.get(pageNum - 1);
    }

    public void write(DataOutputStream out) throws IOException {
        // The layout is the same as in FontSection: an int count, then a length-prefixed byte
        // block for each page.
        out.writeInt(this.pages.size());
        for (int i = 0; i < this.pages.size(); i++) {
            byte[] data = (byte[])this.pages.get(i);
            out.writeInt(data.length);
            out.write(data);
        }
        out.flush();
    }

    public void read(DataInputStream in) throws IOException {
        this.pages = new ArrayList();
        this.pages.clear();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            int size = in.readInt();
            // A negative page length can only come from corrupt data and aborts loading the
            // archive.
            if (size < 0) {
                throw new IOException("Invalid page size: " + size);
            }
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            new StreamCopier(in, bout).copy(size);
            byte[] font = bout.toByteArray();
            this.pages.add(font);
        }
    }
}
