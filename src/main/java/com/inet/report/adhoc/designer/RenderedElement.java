package com.inet.report.adhoc.designer;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents a html element inserted on a page.
 * Pages have the renderer id page_[page], e.g. page_0.
 * Elements have the renderer id [designerID]_[recordIndex]_[page], e.g. id1 -> id1_0_0.
 * Elements inside a subreport additionally get the part of the parent renderer id that follows its designer id appended.
 * The designerID is the key of the {@link DesignerElement#id DesignerElement}.
 */
@JsonData
public record RenderedElement( @Nullable String parentRendererID, @Nonnull String rendererID, @Nonnull String html, int left, int top, int width, int height, int zIndex, @JsonExcludeNull @Nullable Integer designHeight )
{

    /**
     * Create a id for a page.
     * Page 0 -> page_0.
     *
     * @param page the number of the page.
     * @return the id.
     */
    @Nonnull
    public static String createRendererID( int page )
    {
        // Page IDs start with "page", so extractDesignerID returns "page" for every page.
        return String.format( "page_%d", page );
    }

    /**
     * Creates a id for a element of the main report.
     *
     * @param designerID the id of the DesignerElement id[*], e.g. id1.
     * @param recordIndex the index of the record.
     * @param page the number of the page.
     * @return the id in the format [designerID]_[recordIndex]_[page] e.g. id1 -> id1_0_0
     */
    @Nonnull
    public static String createRendererID( @Nonnull String designerID, int recordIndex, int page )
    {
        // The designer ID must not contain '_', because extractDesignerID cuts at the first
        // underscore.
        return String.format( "%s_%d_%d", designerID, recordIndex, page );
    }

    /**
     * Creates a id for a element inside in a subreport.
     *
     * @param parentOfSubReportRendererID the renderer id of the parent element of the subreport.
     * @param designerID the id of the sub element.
     * @param recordIndex the index of the record.
     * @param page the number of the page.
     * @return the id in the format [designerID]_[recordIndex]_[page] followed by the part of the parent id starting at its first '_'.
     */
    @Nonnull
    public static String createRendererID( @Nonnull String parentOfSubReportRendererID, @Nonnull String designerID, int recordIndex, int page )
    {
        // Appends the parent's suffix from its first '_'. For example, parent id3_0_1 with child
        // id7, record 2, page 1 gives id7_2_1_0_1. A parent ID without '_' makes substring(-1)
        // throw.
        return createRendererID( designerID, recordIndex, page ) + parentOfSubReportRendererID.substring( parentOfSubReportRendererID.indexOf( '_' ) );
    }

    /**
     * Extracts the designer id from a renderer id by stripping everything from the first '_'.
     * For id5_0_0 the designer id is id5.
     *
     * @param rendererID the renderer id.
     * @return the designer id.
     */
    @Nonnull
    public static String extractDesignerID( @Nonnull String rendererID )
    {
        // Cuts at the first underscore, so subreport IDs with longer suffixes still give the
        // leading designer ID. An ID without '_' is returned unchanged.
        int idx = rendererID.indexOf( '_' );
        return idx < 0 ? rendererID : rendererID.substring( 0, idx );
    }

    /**
     * Create a instance for a page.
     *
     * @param pageRendererID the id of the page created by {@link #createRendererID(int)}.
     * @param left the left position in twips.
     * @param top the top position in twips.
     * @param width the width in twips.
     * @param height the height in twips.
     * @param styleClassName the classes of the page style.
     * @return the page instance.
     */
    @Nonnull
    public static RenderedElement forPage( @Nonnull String pageRendererID, int left, int top, int width, int height, @Nonnull String styleClassName )
    {
        // The ID and class are inserted without escaping, so they must not contain quotes.
        String html = String.format( "<div id='%s' class='%s'></div>", pageRendererID, styleClassName );
        // A page has no parent, a z index of 0 and no design height.
        return new RenderedElement( null, pageRendererID, html, left, top, width, height, 0, null );
    }

    /**
     * Create a instance for a element on a page.
     *
     * @param parentRendererID the id of the element that is the direct parent for the element to create. Must not be null.
     * @param rendererID the id of the element created by {@link #createRendererID(String, int, int)}. Must not be null.
     * @param html the html for the element.
     * @param left the left position in twips.
     * @param top the top position in twips.
     * @param width the width in twips.
     * @param height the height in twips.
     * @param zIndex the z index of this element.
     * @return the element instance.
     */
    @Nonnull
    public static RenderedElement forElement( @Nonnull String parentRendererID, @Nonnull String rendererID, @Nonnull String html, int left, int top, int width, int height, int zIndex )
    {
        // These null checks run only when assertions are enabled.
        assert parentRendererID != null;
        assert rendererID != null;
        return new RenderedElement( parentRendererID, rendererID, html, left, top, width, height, zIndex, null );
    }
}
