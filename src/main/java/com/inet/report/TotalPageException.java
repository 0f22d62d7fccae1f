package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.report.renderer.base.FieldElementState;
import com.inet.report.renderer.base.TextState;

/**
 * Thrown if an element needs the total page count before it is known. The
 * exception registers itself at the renderer, so that the element can be
 * written later with {@link #write(int)}.
 */
public class TotalPageException extends RuntimeException {
    private static final long serialVersionUID = -3915032063952167054L;
    private Element           el;
    private int               page;
    /**
     * -1 means "use the total passed to write"; any other value overrides it.
     */
    int                       totalPageCount   = -1;
    private int               pageOffset;
    private int               maxHeight;
    private int               y_Offset;
    private RendererBase      renderer;
    private int               currentRow;
    private Object            params;

    /** Constructor. Register this Object as a total page element in the renderer. */
    public TotalPageException( RendererBase renderer ) {
        super( "Total Page Count not supported in this context." );
        // Registration happens on construction, so every instance is queued even if it is never
        // thrown.
        if( renderer.getTotalPageElements() == null ) {
            renderer.setTotalPageElements( new ObjectList() );
        }
        renderer.getTotalPageElements().addElement( this );
        //register also to parent
        if( !renderer.isMain() ) {
            // A sub-renderer also marks its parent as using the total page count.
            renderer.getParent().setUsingTotalPage( true );
        }
        renderer.setUsingTotalPage( true );

        // Snapshot of the position, which write restores before re-rendering.
        this.page = renderer.currentPage;
        pageOffset = renderer.pageOffset;
        y_Offset = renderer.getYOffset();
        currentRow = renderer.getDataProvider().getRowPosition();
        this.renderer = renderer;
    }

    /** Writes the element again at its stored position with the given total page count. */
    public void write( int totalPage ) throws ReportException {
        if( el == null ) {
            // Without an element nothing is written and writeNotFinish stays unchanged.
            return;
        }

        // The renderer is moved to the stored state and is not restored afterwards.
        renderer.currentPage = page;
        renderer.setYOffset( y_Offset );
        renderer.pageOffset = pageOffset;
        renderer.getDataProvider().setRowPosition( currentRow );
        renderer.resetFields( renderer.fmFields, 0 );

        renderer.setTotalPageCount( totalPageCount == -1 ? totalPage : totalPageCount );

        if( el.canGrow ) {
            // Example: printHeight_withoutFooter 800, y_Offset 100 and el.y 50 give maxHeight 650.
            maxHeight = renderer.printHeight_withoutFooter - y_Offset - el.y;
        } else {
            maxHeight = el.getHeight();
        }

        // Only Text (35) and FieldElement (36) are re-rendered. Other types are still marked
        // finished below.
        switch( el.type ) {
            case 35:
                renderer.writeLabel( new TextState( null, (Text)el ), maxHeight );
                break;
            case 36:
                renderer.writeField( new FieldElementState( null, (FieldElement)el ), maxHeight );
            default:
                break;
        }

        el.writeNotFinish = false;
    }

    public void setElement( Element ee ) {
        el = ee;
    }

    public Element getElement() {
        return el;
    }

    /**
     * Get the custom parameter. Custom parameters can be used to handle up
     * several fields with this exception.
     * 
     * @return the custom parameter.
     */
    public Object getCustomParameter() {
        return params;
    }

    /**
     * Set the custom parameter. Custom parameters can be used to handle up
     * several fields with this exception.
     * 
     * @param params the custom parameter.
     */
    public void setCustomParameter( Object params ) {
        this.params = params;
    }

    public int getPage() {
        return page;
    }

    void setPageOffset( int offset ) {
        this.pageOffset = offset;
    }
}
