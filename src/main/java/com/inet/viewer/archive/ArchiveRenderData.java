package com.inet.viewer.archive;

import com.inet.viewer.RenderData;
import com.inet.viewer.ViewerException;
import com.inet.viewer.archive.search.SearchHandler;
import com.inet.viewer.i18n.MessageLookup;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The ArchiveRenderData stores all data needed for reproducing a report document at a later date.
 *
 */
public class ArchiveRenderData implements RenderData {

    /**
     * This is shared by all instances so that each new object gets a different "random" property.
     */
    private static final Random randomSource = new Random();

    private HashMap<String,ArchiveSection> entries = new HashMap<String,ArchiveSection>();
    private Properties properties = new Properties();
    private String reportTitle = null;


    /**
     * Create a new ArchiveRenderData with default values.
     */
    ArchiveRenderData() {
        // Properties are never written by writeArchive, so a loaded archive gets a new random
        // value and any report properties set earlier are not kept.
        properties.put("random", new Long(randomSource.nextLong()).toString());
    }


    /**
     * Create a new ArchiveRenderData using the provided RenderData object. This will collect all data from the
     * report for which RenderData has been requested and saves it.
     *
     * @param data - the provided RenderData object
     * @throws IOException - if an IO error occurs
     * @throws ViewerException - if any error occurs
     */
    ArchiveRenderData(RenderData data) throws IOException, ViewerException {
        // The this() call is needed so the converted archive also gets its "random" property.
        this();
        String iocVersion = null;
        int maxFontID = -1;

        // read the pages, the CC version, and determine the max font ID
        ViewerException error = null;
        boolean prompts = false;
        // Pages are collected first because the CC version, errors, prompts and the font count are
        // all derived from the page tokens.
        PagesSection ps = new PagesSection(data);
        entries.put(ps.getName(), ps);
        // Page numbers are 1-based. If several pages report a value, the last page that reports it
        // wins for the error, while maxFontID keeps the highest value.
        for (int i = 1; i <= ps.getPageCount(); i++) {
            PageTokenLoader loader = new PageTokenLoader(ps.getPageData(i));
            loader.readTokens();
            if (loader.getCCVersion() != null) {
                iocVersion = loader.getCCVersion();
            }
            if (loader.getError() != null) {
                error = loader.getError();
            }
            if (loader.hasPrompts()) {
                prompts = true;
            }
            if (loader.getMaxValue() != -1) {
                maxFontID = Math.max(maxFontID, loader.getMaxValue());
            }
        }

        // The error is thrown only after all pages were read, so a failing source has still served
        // every page once.
        if (error != null)
            throw error;

        // Prompt values cannot be answered from stored data, so a report with prompts cannot be
        // archived.
        if (prompts) {
            // there are prompts; the archive cannot be used for them
            throw new ViewerException(MessageLookup.getMessage("ArchiveRenderData.needPrompts"));
        }

        // set the CC version and the archive version
        InfoSection is = new InfoSection(iocVersion, ArchiveFactory.getArchiveVersion());
        entries.put(is.getName(), is);

        // save the group tree
        GroupTreeSection gs = new GroupTreeSection(data);
        entries.put(gs.getName(), gs);

        // save the fonts
        FontSection fs = new FontSection(data, maxFontID);
        entries.put(fs.getName(), fs);
    }

    /**
     * Return the data for the font with the specified index. The value -1 is wrong, all other values for fontIndex must
     * be equal or greater as 1 and less as the value returned from getFontCount().
     *
     * @param fontIndex the index of the font to return.
     * @return The raw binary data of the font or <code>null</code> if there is no font for the index.
     */
    public byte[] getFontData(int fontIndex) {
        // Each section is looked up by the same name its constructor passes to ArchiveSection. The
        // range check below lets FontSection index its list without going out of range.
        ArchiveSection section = entries.get("fonts");
        if (section == null)
            return null;

        if (fontIndex < 1)
            return null;

        // Index getFontCount() itself is still accepted here; it maps to the last stored font.
        if (fontIndex > ((FontSection)section).getFontCount())
            return null;

        return ((FontSection)section).getFontData(fontIndex);
    }

    /**
     * Returns the data which is for the group tree.
     *
     * @return the group tree data
     * @throws ViewerException if creating the group tree fails.
     */
    public byte[] getGroupTree() throws ViewerException {
        ArchiveSection section = entries.get("grouptree");
        if (section == null)
            return null;
        return ((GroupTreeSection)section).getGroupTree();
    }


    /**
     * Returns the count of pages of the document.
     *
     * @return The page count or 0 if no pages are stored.<br>
     * @throws ViewerException if creating the data to get the content fails.
     */
    public int getPageCount() throws ViewerException {
        ArchiveSection section = entries.get("pages");
        if (section == null)
            return 0;

        return ((PagesSection)section).getPageCount();
    }

    /**
     * Get if there is a limitation for page export.
     *
     * @return if there is a limitation for page export.
     */
    public boolean isPageLimitExceeded() {
        return false;
    }

    /**
     * Returns the data which is for the page with the given pageNumber.
     *
     * @param pageNumber the number of the page for the data. The first page number is 1.
     * @return the page data
     * @throws ViewerException if creating the data to get the content fails.
     */
    public byte[] getPageData(int pageNumber) throws ViewerException {
        ArchiveSection section = entries.get("pages");
        if (section == null)
            return null;

        // Out-of-range page numbers give null instead of an exception from the list.
        if (pageNumber < 1)
            return null;

        if (pageNumber > ((PagesSection)section).getPageCount())
            return null;

        return ((PagesSection)section).getPageData(pageNumber);
    }

    /**
     * Get a copy of this object; not supported, always returns <code>null</code>.
     *
     * @return <code>null</code>
     */
    public RenderData getCopy() {
        return null;
    }

    /**
     * Get the count of sections needed for export.
     *
     * @param exportProperties the properties for export
     * @return the count
     */
    public int getExportChunkCount(Properties exportProperties) {
        return 0;
    }

    /**
     * Get the next export data.
     *
     * @return the export data
     */
    public byte[] getNextExportChunk() {
        return null;
    }

    /**
     * Get the properties of this object.
     *
     * @return the properties of this object.
     */
    public Properties getProperties() {
        return properties;
    }

    /**
     * Return a location of this object on the server.
     *
     * @return a location of this object on the server.
     */
    public String getReportLocation() {
        return "";
    }

    /**
     * return a property returned from report engine.
     *
     * @param key the key of the property
     * @return a property returned from report engine or null if the property is not set.
     */
    public String getReportProperty(String key) {
        return properties.getProperty(key);
    }

    /**
     * return the title of the report.
     *
     * @return the title of the report.
     */
    public String getReportTitle() {
        return reportTitle;
    }

    /**
     * Get if this RenderData object support refresh of the data.
     *
     * @return if this RenderData object support refresh of the data.
     */
    public boolean isPromptOnRefresh() {
        return false;
    }

    /**
     * Refreshing is not supported; always returns <code>null</code>.
     *
     * @param pageNumber the number of the page for the data. The first page number is 1.
     * @return <code>null</code>
     * @throws ViewerException if creating the data to get the content fails.
     */
    public byte[] refreshPageData(int pageNumber) throws ViewerException {
        return null;
    }

    /**
     * Search for a string through all pages and return all rectangles and pages of found occurrences.
     *
     * @param phrase the text to search
     * @param start  passed on to the search handler
     * @param flags  passed on to the search handler
     * @return the data which can be used to show found results
     */
    public byte[] search(String phrase, int start, int flags) {
        return new SearchHandler(this).search(phrase, start, flags);
    }


    /**
     * Archived data has no server cache, so calling this always fails.
     */
    public void resetServerCacheTimeout() {
        throw new ViewerException("resetting does not work for ArchiveRenderData. You should not see this error.");
    }

    /**
     * Set if this RenderData object can refresh the data.
     *
     * @param b if this RenderData object can refresh the data.
     */
    public void setPromptOnRefresh(boolean b) {
    }

    /**
     * Set a location of this object on the server; ignored.
     *
     * @param reportLocation a location of this object on the server
     */
    public void setReportLocation(String reportLocation) {
    }

    /**
     * Set a report property; a <code>null</code> value removes it.
     *
     * @param key   the key of the property
     * @param value the value of the property
     */
    public void setReportProperty(String key, String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    /**
     * Set the title of the report.
     *
     * @param reportTitle the report title
     */
    public void setReportTitle(String reportTitle) {
        this.reportTitle = reportTitle;
    }

    /**
     * Free all resources which are held by this object.
     */
    public void stop() {
        // nothing to stop for this object
    }

    /**
     * Entries may come in any order, and names that are not section names are skipped. Reading a
     * section consumes only the current entry.
     */
    static RenderData load(InputStream in) throws IOException {
        ArchiveRenderData dat = new ArchiveRenderData();
        ZipInputStream zin = new ZipInputStream(in);
        ZipEntry e;
        while ((e = zin.getNextEntry()) != null) {
            ArchiveSection section = ArchiveSection.createSection(e.getName());
            if (section != null) {
                section.read(new DataInputStream(zin));
                dat.entries.put(section.getName(), section);
            } else if (e.getName().equals("data.jra")) {
                return load(zin);
            }
        }
        // At least the pages section must be present; the other sections are optional when
        // loading.
        if (dat.entries.get("pages") == null) {
            throw new ViewerException(MessageLookup.getMessage("ArchiveRenderData.noData"));
        }
        return dat;
    }

    static void writeArchive(OutputStream out, ArchiveRenderData data) throws IOException {
        // The info section is required here, which holds for objects built from RenderData. A
        // loaded archive has one only if its zip contained one.
        InfoSection info = (InfoSection)data.entries.get("info");
        StringBuffer comment = new StringBuffer();
        comment.append("CCVersion=");
        comment.append(info.getCcVersion());
        comment.append(';');
        comment.append("ArchiveVersion=");
        comment.append(info.getArchiveVersion());
        String cmt = comment.toString();

        ZipOutputStream zout = new ZipOutputStream(out);
        zout.setMethod(ZipOutputStream.DEFLATED);
        zout.setLevel(Deflater.BEST_COMPRESSION);
        // The entries are written in HashMap order, so the file layout has no fixed section order.
        // load does not depend on it.
        String[] keys = data.entries.keySet().toArray(new String[data.entries.size()]);
        for (int i = 0; i < keys.length; i++) {
            ArchiveSection section = data.entries.get(keys[i]);
            ZipEntry e = new ZipEntry(section.getName());
            // The versions are repeated in each entry comment, so they can be read from the zip
            // directory without parsing the info section.
            e.setComment(cmt);
            zout.putNextEntry(e);
            section.write(new DataOutputStream(zout));
            zout.closeEntry();
        }
        // finish, not close, leaves the caller's stream open. copyJarWithData relies on this to
        // add further JAR data after the nested archive.
        zout.finish();
    }
}
