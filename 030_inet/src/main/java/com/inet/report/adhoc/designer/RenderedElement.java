package com.inet.report.adhoc.designer;

import com.inet.annotations.JsonData;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Object passed to the client with the HTML of a rendered element.
 */
@JsonData
public class RenderedElement
{
    /**
     * Creates the renderer ID of a page.
     *
     * @param page the page
     * @return the renderer ID
     */
    public static @Nonnull String createRendererID( int page )
    {
        // Page IDs look like "page_3"; the underscore is what the nested form below searches for.
        return String.format( "page_%d", page );
    }

    /**
     * Creates the renderer ID of a report component.
     *
     * @param designerID the designer ID of the component
     * @param recordIndex the record index
     * @param page the page
     * @return the renderer ID
     */
    public static @Nonnull String createRendererID( @Nonnull String designerID, int recordIndex,
                                                    int page )
    {
        // Example: designer ID "id7", record 2, page 0 gives "id7_2_0".
        return String.format( "%s_%d_%d", designerID, recordIndex, page );
    }

    /**
     * Creates the renderer ID of a report component within a subreport. The part of the parent's renderer ID starting
     * with the first underscore is appended.
     *
     * @param parentOfSubReportRendererID the renderer ID of the parent of the subreport
     * @param designerID the designer ID of the component
     * @param recordIndex the record index
     * @param page the page
     * @return the renderer ID
     */
    public static @Nonnull String createRendererID( @Nonnull String parentOfSubReportRendererID, @Nonnull String designerID,
                                                    int recordIndex, int page )
    {
        // Example: parent "id4_1_0", designer ID "id9", record 0, page 0 gives "id9_0_0" + "_1_0"
        // = "id9_0_0_1_0".
        String currentRenderID = createRendererID( designerID, recordIndex, page );
        // The cut is at the first underscore in the parent ID; if there is none, indexOf returns
        // -1 and substring throws.
        String suffixOfNested = parentOfSubReportRendererID.substring( parentOfSubReportRendererID.indexOf( '_' ) );
        return currentRenderID + suffixOfNested;
    }

    /**
     * Creates the element of a page.
     *
     * @param pageIndex the page
     * @return the element
     */
    public static @Nonnull RenderedElement forPage( int pageIndex )
    {

        String pageID = createRendererID( pageIndex );
        // A page has no parent and is never placed after parent content; its ID is used both as
        // the element id and as its class.
        return new RenderedElement( null, pageID, String.format( "<div id='%s' class='%s'></div>", pageID, pageID ),
                                    false );
    }

    /**
     * Creates the element of a report component.
     *
     * @param parentRendererID the renderer ID of the parent element
     * @param rendererID the renderer ID of the element
     * @param html HTML code of the element
     * @param afterParentContent whether the element is placed after the contents of its parent
     * @return the element
     */
    public static @Nonnull RenderedElement forElement( @Nonnull String parentRendererID,
                                                       @Nonnull String rendererID, @Nonnull String html,
                                                       boolean afterParentContent )
    {
        return new RenderedElement( parentRendererID, rendererID, html, afterParentContent );
    }

    /**
     * The renderer ID of the element that holds this element. This field is null if this element is a page.
     */
    @Nullable
    private String parentRendererID;

    /**
     * The renderer ID for this element. Pages have "page_&lt;page number&gt;". Report components have the designer
     * element id plus "_&lt;record index&gt;_&lt;page number&gt;".
     */
    @Nonnull
    private String rendererID;

    /**
     * HTML code of this element.
     */
    @Nonnull
    private String html;

    /**
     * If true, the element should be placed after the contents of its parent.
     */
    private boolean afterParentContent;

    /**
     * For JSON deserialization
     */
    @SuppressWarnings("unused")
    private RenderedElement()
    {
    }

    /**
     * Creates a new instance with the given properties.
     * 
     * @param parentRendererID the renderer ID of the element that contains this element
     * @param rendererID unique id of the element
     * @param html HTML code of the element
     * @param afterParentContent whether the element is placed after the contents of its parent
     */
    private RenderedElement( @Nullable String parentRendererID, @Nonnull String rendererID, @Nonnull String html,
                             boolean afterParentContent )
    {
        this.parentRendererID = parentRendererID;

        this.rendererID = rendererID;

        this.html = html;

        this.afterParentContent = afterParentContent;
    }

    public @Nullable String getParentRendererID()
    {
        return parentRendererID;
    }

    public @Nonnull String getRendererID()
    {
        return rendererID;
    }

    public @Nonnull String getHTML()
    {
        return html;
    }

    public boolean isAfterParentContent()
    {
        return afterParentContent;
    }

    @Override
    public int hashCode()
    {
        // Every field takes part in the hash, matching equals; the boolean is boxed for
        // Objects.hash.
        return Objects.hash( html, parentRendererID, rendererID, Boolean.valueOf( afterParentContent ) );
    }

    @Override
    public boolean equals( @Nullable Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj == null )
        {
            return false;
        }
        // Comparing exact classes means a subclass instance is never equal to a RenderedElement.
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        RenderedElement other = (RenderedElement)obj;
        return Objects.equals( html, other.html ) && Objects.equals( parentRendererID, other.parentRendererID )
               && Objects.equals( rendererID, other.rendererID ) && afterParentContent == other.afterParentContent;
    }
}
