package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.beans.ErrorJavaBean;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.list.ListHelper;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.renderer.base.RenderCell;
import com.inet.report.renderer.base.RenderItem;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * A Section is a group of Elements inside a Report.
 * <p>
 * Each Element is in a certain Section. Several Elements can overlay in one Section.
 * </p>
 * 
 * @see com.inet.report.Element Element
 * @see com.inet.report.Report Report
 */
@PublicApi
public class Section extends Region implements ElementContainer
{
    /**
     * Modfication of Suppress property for empty sections.
     */
    private boolean suppressIfBlank;

    /**
     * Holds the formula suppressIfBlank.
     */
    private FormulaField suppressIfBlankFormula;

    private boolean underlayFollow;
    private FormulaField underlayFollowFormula;

    private final ElementContainer elementContainer;
    private int sectionIndex = -1;

    boolean[] visibleFlags;

    /** default height of empty sections */
    public static final int DEFAULT_HEIGHT = 375;

    private boolean useColor;

    /**
     * Constructs a new Section with the given type.
     * 
     * @param type the type of the Section
     * @param renderer the instance of ReportContext
     */
    Section( int type, ReportContext renderer )
    {
        super( type, renderer );
        elementContainer = new SectionElementContainer( renderer, this );
    }

    /**
     * Maps the section type code to the area that holds the section. Group header and footer types
     * are resolved by searching the groups; all other types read a fixed area field of the report
     * context.
     */
    public Object getParent() throws IllegalStateException
    {
        Area a;
        switch( type )
        {
            case 25:
                a = reportContext.pageHeaderArea;
                break;
            case 26:
                a = reportContext.pageFooterArea;
                break;
            case 28:
                a = reportContext.reportHeaderArea;
                break;
            case 29:
                a = reportContext.reportFooterArea;
                break;
            case 31:
                a = findOwningGroupArea( false );
                break;
            case 32:
                a = findOwningGroupArea( true );
                break;
            case 34:
                a = reportContext.detailArea;
                break;
            default:
                // Any type code outside the seven handled ones has no owning area and is rejected.
                throw new IllegalStateException( "Illegal Section type: " + type );// $NON-NLS-1$
        }
        // A known type can still have no area, for example when the context field is unset or no
        // group contains this section. That case is also an IllegalStateException, never a null
        // return.
        if( a == null )
        {
            throw new IllegalStateException( "Parent for Section not available. Type: " + type );
        }
        return a;
    }

    /**
     * Searches the group area that contains this section.
     * 
     * @param footer true to search the group footers, false to search the group headers
     * @return the area or null if not found
     */
    private Area findOwningGroupArea( boolean footer )
    {
        // Null group entries are skipped. A group without the requested area, or whose area has no
        // sections, is skipped too, and the search moves on to the next group.
        for( int i = 0; i < reportContext.getGroups().length; i++ )
        {
            Group pe = reportContext.getGroups()[i];
            if( pe == null )
            {
                continue;
            }
            Area a = null;
            if( footer )
            {
                a = pe.footer;
            }
            else
            {
                a = pe.header;
            }
            if( a == null || a.sections == null )
            {
                continue;
            }
            for( int j = 0; j < a.sections.length; j++ )
            {
                if( a.sections[j] == this )
                {
                    return a;
                }
            }
        }
        return null;// not found
    }

    /**
     * Calculates the nesting level depending on the section type. Sections of the same Group in different areas have the
     * same nesting level.
     * 
     * @return the nesting level
     */
    int getNestingLevel()
    {
        boolean footer = true;
        switch( type )
        {
            case 25:
            case 26:
            case 28:
            case 29:
                return 0;
            case 31:
                footer = false;
            // No break after case 31: it sets footer to false and falls through into the group
            // search that case 32 uses, so the search reads headers instead of footers.
            case 32:
                // The scan starts at index 2, so the first two entries of getGroups() never count
                // as owning groups. A match at index i yields nesting level i - 1, so the group at
                // index 2 gets level 1.
                for( int i = 2; i < reportContext.getGroups().length; i++ )
                {
                    Group pe = reportContext.getGroups()[i];
                    Area a = null;
                    if( footer )
                    {
                        a = pe.footer;
                    }
                    else
                    {
                        a = pe.header;
                    }
                    // The footer or header area is dereferenced without a null check here, unlike
                    // findOwningGroupArea. Each group from index 2 onward must therefore have both
                    // areas with a sections array.
                    for( int j = 0; j < a.sections.length; j++ )
                    {
                        if( a.sections[j] == this )
                        {
                            return i - 1;
                        }
                    }
                }
                // The Section was found in no Group Header or Footer.
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "csv export: section " + this + " proceeded with lev 0" );// $NON-NLS-1$ //$NON-NLS-2$
                }
                return 0;
            case 34:
                // Detail sections sit below every group, so their level is the group count minus
                // the two leading entries. With 5 entries this gives 3.
                return reportContext.getGroups().length - 2;
            default:
                return 0;
        }
    }

    /**
     * Returns a short description of this section.
     * 
     * @see com.inet.report.Element#paramString()
     */
    @Override
    public String paramString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append( "Section type:" ).append( getTypeAsString() ).append( '(' ).append( type ).append( ") indexOf:" ); // $NON-NLS-1$//$NON-NLS-2$
        int i;
        // indexOf throws if the parent area is missing or lacks this section. The description must
        // still build, so -1 stands in for the index.
        try
        {
            i = indexOf();
        }
        catch( Exception ex )
        {
            i = -1;
        }
        sb.append( i );
        return sb.toString();
    }

    /**
     * Connects the Element with this Section and adds it to the element list.
     * 
     * @param el The Element that should be connected with this Section.
     */
    void attachElement( Element el )
    {
        // Sets the back reference and appends without touching the section height, unlike
        // placeElement. Callers use it when they set the geometry themselves.
        el.parentSection = this;
        getElementList().add( el );
    }

    /**
     * Pastes an {@link Element} into this Section and returns it.
     * 
     * @param copy the copied element
     * @return the created element
     * @throws ReportException if the element can not be pasted
     */
    @Override
    public Element pasteElement( Object copy ) throws ReportException
    {
        return elementContainer.pasteElement( copy );
    }

    /**
     * Places an Element in this Section and enlarges the Section if the Element does not fit.
     * 
     * @param el Element that should be placed.
     * @param addToList Attach the <code>Element</code> to this <code>Section</code>
     * @throws ReportException
     */
    void placeElement( Element el, boolean addToList ) throws ReportException
    {
        // A line grows the section only when its start y lies below the current height, and then
        // height is raised to that y. Other elements grow the
        // section to their bottom edge. For example, y 100 and height 50 in a section of height
        // 120 raises the height to 150.
        if( el instanceof AbstractLineElement )
        {
            if( ( (AbstractLineElement)el ).getY() > height )
            {
                height = ( (AbstractLineElement)el ).getY();
            }
            el.parentSection = this;
        }
        else
        {
            if( ( el.getHeight() + el.y ) > height )
            {
                height = el.getHeight() + el.y;
            }
            el.parentSection = this;
        }
        if( addToList )
        {
            getElementList().add( el );
        }
    }

    /**
     * Places the Element in this Section and logs any error instead of throwing it.
     * 
     * @param el the Element to add
     */
    void addElementSafely( Element el )
    {
        // Placement errors are logged and swallowed, so callers such as createFieldElement and the
        // XML parser keep going. The element may then not be in the list.
        try
        {
            placeElement( el, true );
        }
        catch( Exception e )
        {
            BaseUtils.info( e.getMessage() );
            BaseUtils.printStackTrace( e );
        }
    }

    /**
     * Moves the Element <code>elem</code> to the given <code>Section</code> dest.
     * 
     * @throws ReportException
     */
    public void moveElement( Element elem, Section dest ) throws ReportException
    {
        elementContainer.moveElement( elem, dest.elementContainer );
    }

    /**
     * Returns all Elements of this Section.
     * 
     * @return the Elements of this Section.
     */
    @Override
    public Vector<Element> getElementsV()
    {
        return elementContainer.getElementsV();
    }

    /**
     * Returns all Elements of this Section.
     * 
     * @return the Elements of this Section.
     */
    @Override
    public Element[] getElements()
    {
        return elementContainer.getElements();
    }

    /**
     * Resets the render state of the elements of this section and of the subreports.
     * 
     * @param context the report context with the subreports
     * @param cell the section RenderCell
     */
    void prepareRendering( FieldRegistry context, RenderCell cell )
    {
        // Clears the cell state before the item loop so the cell is printed again from scratch.
        cell.setPrinted( false );
        cell.setFinished( false );
        int elementCount = cell.getElementCount();
        for( int i = 0; i < elementCount; i++ )
        {
            RenderItem item = cell.getItem( i );
            item.reset();
            Element el = item.getElement();
            el.rendered = false;
            // Each element goes back to its default implicit formulas, dropping any that were set
            // during the previous render pass.
            el.implicitFormulas = el.defaultImplicitFormulas;// implizite Formeln
        }

        // Subreport elements are marked unrendered too. A subreport that started but did not
        // finish is finished here, so the next render pass does not resume a half-run subreport.
        if( context.subreports != null )
        {
            for( int i = 0; i < context.subreports.size(); i++ )
            {
                ReportContext ca = context.subreports.get( i );
                ArrayList al = ca.getSections();
                if( al.size() > 0 )
                {
                    for( int j = 0; j < al.size(); j++ )
                    {
                        Element[] aelement = ( ( Section )al.get( j ) ).getElements();
                        int len = aelement.length;
                        for( int k = 0; k < len; k++ )
                        {
                            aelement[k].rendered = false;
                        }
                    }
                }
                if( !ca.isFinished() && ca.isStarted() )
                {
                    ca.finish();
                }
            }
        }
    }

    /**
     * Adds a FieldElement to the Section. Binary fields can not be used in a FieldElement.
     * 
     * @param field the field to show
     * @param xpos x position
     * @param ypos y position
     * @param objwidth width
     * @param objheight height
     * 
     * @return the added FieldElement.
     * @throws ReportException if the field is a binary field.
     * @throws IllegalArgumentException if the field is <code>null</code>.
     * @see Field#getValueType()
     * @see com.inet.report.FieldElement#getValueType()
     */
    @Override
    public FieldElement addFieldElement( Field field, int xpos, int ypos, int objwidth, int objheight )
            throws ReportException
    {
        if( field == null )
        {
            throw new IllegalArgumentException( "Parameter 'field' is null." );
        }
        // Value type 14 is rejected because binary fields can not be shown in a FieldElement, as
        // the method contract states.
        if( field.getValueType() == 14 )
        {
            throw ReportExceptionFactory.createReportException( ErrorCode.NoBinaryFieldElement, new Object[0] );
        }
        return elementContainer.addFieldElement( field, xpos, ypos, objwidth, objheight );
    }

    /**
     * Creates a FieldElement object and places it in the Section.
     * 
     * @param field Field which appears in the document.
     * @param x x position
     * @param y y position
     * @param width width
     * @param height height
     * @return the created FieldElement.
     */
    private FieldElement createFieldElement( Field field, int x, int y, int width, int height )
    {
        // Unlike addFieldElement, this skips the null and binary checks; the parser calls it with
        // a null field. init runs after the element is placed and attached.
        FieldElement el = new FieldElement( reportContext, this );
        el.setField( field );
        el.x = x;
        el.y = y;
        el.width = width;
        el.height = height;
        addElementSafely( el );
        el.init();
        return el;
    }

    /**
     * Adds a Picture to the Section which is filled while printing with the value of the field
     * <code>field</code>. If an error occurs <code>null</code> is returned.
     * 
     * @param field a blob field, which may be filled with a picture during the printout process.
     * @param xpos x position
     * @param ypos y position
     * @param objwidth width
     * @param objheight height
     * @return the added DatabasePicture;
     */
    @Override
    public DatabasePicture addDatabasePicture( Field field, int xpos, int ypos, int objwidth, int objheight )
    {
        // Any failure, including a checked one from the container, is only logged, and the caller
        // receives null.
        DatabasePicture im = null;
        try
        {
            im = elementContainer.addDatabasePicture( field, xpos, ypos, objwidth, objheight );
        }
        catch( Exception ex )
        {
            BaseUtils.printStackTrace( ex );
        }
        return im;
    }

    /**
     * Adds a Box element to the Section.
     * 
     * <p>
     * This method is useful if a Box should be added at a certain position with a certain size.
     * </p>
     * 
     * @param xpos position of box on x axis
     * @param ypos position of box on y axis
     * @param objwidth width of box
     * @param objheight height of box
     * @return the created Box.
     */
    @Override
    public Box addBox( int xpos, int ypos, int objwidth, int objheight )
    {
        return elementContainer.addBox( xpos, ypos, objwidth, objheight );
    }

    /**
     * Adds a Box element to the Section.
     * 
     * <p>
     * This method is useful if a Box should be added at a certain position with a certain size.
     * </p>
     * 
     * @param xpos x position
     * @param ypos y position
     * @param objwidth width
     * @param objheight height
     * @param y2 the y position of the bottom of the box in the end section
     * @param endSection the section in which the box ends
     * @return the created Box.
     */
    @Override
    public Box addBox( int xpos, int ypos, int objwidth, int objheight, int y2, Section endSection )
    {
        return elementContainer.addBox( xpos, ypos, objwidth, objheight, y2, endSection );
    }

    /**
     * Adds a CrossTab to this section at the given position.
     */
    @Override
    public CrossTab addCrossTab( int xpos, int ypos, SummaryField field )
    {
        return elementContainer.addCrossTab( xpos, ypos, field );
    }

    /**
     * Adds a Chart2 to the Section.
     * 
     * <p>
     * This method is useful if a Chart2 should be added at a certain position with a certain size.
     * </p>
     * 
     * @param style the chart style
     * @param xpos x position
     * @param ypos y position
     * @param objwidth width
     * @param objheight height
     * @return the created Chart2.
     */
    @Override
    public Chart2 addChart2( ChartStyle style, int xpos, int ypos, int objwidth, int objheight )
    {
        return elementContainer.addChart2( style, xpos, ypos, objwidth, objheight );
    }

    /**
     * Adds a horizontal Line to the Section.
     * 
     * <p>
     * This method is useful if a horizontal Line should be added at a certain position with a certain length.
     * </p>
     * 
     * @return the created Line.
     */
    @Override
    public Line addHorizontalLine( int xpos, int ypos, int objwidth )
    {
        return elementContainer.addHorizontalLine( xpos, ypos, objwidth );
    }

    @Override
    public JavaBean addJavaBean( String className, int xpos, int ypos, int objwidth, int objheight )
            throws ReportException
    {
        return elementContainer.addJavaBean( className, xpos, ypos, objwidth, objheight );
    }

    /**
     * Adds a vertical Line to the Section.
     * 
     * @param xpos x position
     * @param ypos y position
     * @param objheight height
     * @return the created Line.
     */
    @Override
    public Line addVerticalLine( int xpos, int ypos, int objheight )
    {
        return elementContainer.addVerticalLine( xpos, ypos, objheight );
    }

    /**
     * Adds a vertical Line to the Section.
     * 
     * @param xpos x position
     * @param ypos y position
     * @param y2 the y position of the end of the line in the end section
     * @param endSection the section in which the line ends
     * 
     * @return the created Line.
     */
    @Override
    public Line addVerticalLine( int xpos, int ypos, int y2, Section endSection )
    {
        return elementContainer.addVerticalLine( xpos, ypos, y2, endSection );
    }

    /**
     * Adds a Picture to the Section. The Picture appears at the desired position.
     * 
     * @param xpos x position
     * @param ypos y position
     * @param objwidth width
     * @param objheight height
     * @param fileName filename of the Picture to be added.
     * @return the created Picture.
     */
    @Override
    public Picture addPicture( int xpos, int ypos, int objwidth, int objheight, String fileName ) throws ReportException
    {
        return elementContainer.addPicture( xpos, ypos, objwidth, objheight, fileName );
    }

    /**
     * Adds a Picture to the Section. The Picture appears at the desired position.
     * 
     * @param xpos the x position of the picture
     * @param ypos the y position of the picture
     * @param objwidth the width of the picture
     * @param objheight the height of the picture
     * @param file the picture file
     * @return the created picture
     * @throws ReportException
     */
    @Override
    public Picture addPicture( int xpos, int ypos, int objwidth, int objheight, File file ) throws ReportException
    {
        return elementContainer.addPicture( xpos, ypos, objwidth, objheight, file );
    }

    /**
     * Adds a Picture to the Section that will be stored in the report.
     * 
     * @param xpos x position
     * @param ypos y position
     * @param objwidth width
     * @param objheight height
     * @param buffer the image data.
     * @return the created Picture.
     */
    @Override
    public Picture addPicture( int xpos, int ypos, int objwidth, int objheight, int[] buffer ) throws ReportException
    {
        return elementContainer.addPicture( xpos, ypos, objwidth, objheight, buffer );
    }

    /**
     * Adds a Picture to the Section that will be stored in the report.
     * 
     * @param xpos x position
     * @param ypos y position
     * @param objwidth width
     * @param objheight height
     * @param buffer the image data.
     * @return the created Picture.
     */
    @Override
    public Picture addPicture( int xpos, int ypos, int objwidth, int objheight, byte[] buffer ) throws ReportException
    {
        return elementContainer.addPicture( xpos, ypos, objwidth, objheight, buffer );
    }

    /**
     * Adds a Picture to the Section and stores the Picture in the report.
     * 
     * @param xpos x position
     * @param ypos y position
     * @param objwidth width
     * @param objheight height
     * @param im The Image that should be showen on the Picture.
     * @return the created Picture.
     */
    @Override
    public Picture addPicture( int xpos, int ypos, int objwidth, int objheight, java.awt.image.BufferedImage im )
            throws ReportException
    {
        return elementContainer.addPicture( xpos, ypos, objwidth, objheight, im );
    }

    /**
     * Returns the next id for embeddings.
     * 
     * @param context the report context with the embeddings
     * @return the next id
     */
    static final int nextEmbeddingId( ReportContext context )
    {
        // Embedding keys have the form "embedding N". The result is one more than the largest N,
        // or 1 when there are none, so keys "embedding 2" and "embedding 5" give 6.
        int i = 0;
        for( String key : context.getEmbeddings().keySet() )
        {
            if( key.startsWith( "embedding " ) )
            {
                // A key with the prefix but a non-numeric suffix makes parseInt throw
                // NumberFormatException out of this method.
                int substring = Integer.parseInt( key.substring( "embedding ".length() ) );
                if( substring > i )
                {
                    i = substring;
                }
            }
        }
        return i + 1;
    }

    /**
     * Copies the content of the Section <code>source</code> to this Section.
     * 
     * @param source Section whose Elements are to be copied.
     */
    public void copyContent( Section source )
    {
        elementContainer.copyContent( source.elementContainer );
    }

    /**
     * Adds a Subreport to the Section. The Subreport will be positioned at the desired position with the desired size
     * and loads the document <code>filename</code>.
     * 
     * @param xpos the x-position of the subreport
     * @param ypos the y-position of the subreport
     * @param objwidth the width of the subreport
     * @param objheight the height of the subreport
     * @param filename the name of the file to be loaded into the subreport
     * @return the created Subreport
     * @throws ReportException if the subreport can not be created
     * @throws MalformedURLException if the <code>filename</code> parameter is a malformed URL
     * @throws FileNotFoundException if the file referenced by <code>filename</code> can not be opened
     */
    @Override
    public Subreport addSubreport( int xpos, int ypos, int objwidth, int objheight, String filename ) throws ReportException,
            MalformedURLException, FileNotFoundException
    {
        return elementContainer.addSubreport( xpos, ypos, objwidth, objheight, filename );
    }

    /**
     * Adds a Subreport to the Section. The Subreport is positioned at the desired position with the desired size.
     * 
     * @param xpos x position
     * @param ypos y position
     * @param objwidth width
     * @param objheight height
     * @return the created Subreport
     */
    @Override
    public Subreport addSubreport( int xpos, int ypos, int objwidth, int objheight )
    {
        return elementContainer.addSubreport( xpos, ypos, objwidth, objheight );
    }

    /**
     * Adds a Text to the Section.
     * 
     * @param xpos x position of the Text Element
     * @param ypos y position of the Text Element
     * @param objwidth width of the size of the Text Element
     * @param objheight height of the Text Element
     * @return the created Text Element
     */
    @Override
    public Text addText( int xpos, int ypos, int objwidth, int objheight )
    {
        return elementContainer.addText( xpos, ypos, objwidth, objheight );
    }

    /**
     * Add a Form Field Element.
     * 
     * @param xpos x position of the Form Field Element
     * @param ypos y position of the Form Field Element
     * @param objwidth width of the size of the Form Field Element
     * @param objheight height of the Form Field Element
     * @return the created Form Field Element
     */
    @Override
    public FormFieldElement addFormField( int xpos, int ypos, int objwidth, int objheight )
    {
        return elementContainer.addFormField( xpos, ypos, objwidth, objheight );
    }

    /**
     * Add a Interactive Sorting Element to the Section.
     */
    @Override
    public InteractiveSorting addInteractiveSorting( Field field, int xpos, int ypos, int objwidth, int objheight )
    {
        return elementContainer.addInteractiveSorting( field, xpos, ypos, objwidth, objheight );
    }

    /**
     * Removes the Element <code>elem</code> from the Section and from the Report. After this operation the Element is
     * not connected with the Section.
     * 
     * @param elem The Element to be removed.
     * @throws IllegalArgumentException if the Element is <code>null</code> or not in this Section.
     */
    @Override
    public void remove( Element elem )
    {
        if( elem == null )
        {
            throw new IllegalArgumentException( "Parameter 'elem' is null" );// $NON-NLS-1$
        }
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( Msg.getMsg( "removing", elem.paramString() ) );// $NON-NLS-1$
        }
        // The element must be in this section's own list; a null element or one held elsewhere
        // raises IllegalArgumentException before any cleanup runs.
        if( !getElementList().remove( elem ) )
        {
            throw new IllegalArgumentException( "Element not found" );// $NON-NLS-1$
        }

        // Type 46 pictures share embeddings by image number. The embedding entry is dropped only
        // when no remaining picture in this section has the same number. Pictures in other
        // sections are not checked.
        if( elem.type == 46 )
        {
            // remove the embedding if no other picture of this section uses it
            int imageNumber = ( (Picture)elem ).imageNumber;
            boolean exist = false;
            for( int i = 0; i < getElementList().size(); i++ )
            {
                Element el = (Element)getElementList().get( i );
                if( el.type == 46 && ( (Picture)el ).imageNumber == imageNumber )
                {
                    exist = true;
                    break;
                }
            }
            if( !exist )
            {
                // remove embedding
                String key = "embedding " + imageNumber;
                reportContext.getEmbeddings().remove( key );
            }
        }
        else if( elem.type == 39 )
        {
            int subreportId = ( (Subreport)elem ).subreportId;
            for( int i = 0; i < reportContext.subreports.size(); i++ )
            {
                ReportContext sub = reportContext.subreports.get( i );
                if( sub.id == subreportId )
                {
                    reportContext.subreports.remove( i );
                    break;
                }
            }

        }

        // The back reference is cleared before resetReferences and onRemove run, so those calls
        // already see a detached element.
        elem.parentSection = null;
        elem.resetReferences();
        elem.onRemove();

        // Formulas are refreshed last, after the element is gone, so references to removed fields
        // are recomputed.
        Fields.refreshFormulas( reportContext, null, 3 );
    }

    /**
     * Returns the letter code for the given section number. For internal use only.
     * 
     * @param number index.
     * @return letters for setion name.
     * @throws ReportException if the number is negative
     */
    public String getSectionNameByNumber( int number ) throws ReportException
    {
        String value = ""; // $NON-NLS-1$
        int tens = 0;
        int ones = 0;

        // Negative numbers throw. Zero and above map to a bijective base-26 code: 0 is "a", 25 is
        // "z", 26 is "aa", 27 is "ab" and 701 is "zz".
        if( number < 0 )
        {
            throw ReportExceptionFactory.createReportException( ErrorCode.outOfRange, new Object[0] );
        }
        tens = number / 26;
        ones = number % 26;

        if( tens != 0 )
        {
            // The recursion uses tens - 1 because there is no zero digit: 26 gives tens 1 and ones
            // 0, and the recursion on 0 gives "a", so the result is "aa".
            value += getSectionNameByNumber( tens - 1 );
        }
        value += letters[ones];
        return value;
    }

    private static final char[] letters = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l',
                                           'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x',
                                           'y', 'z' };

    /**
     * Returns the name of this Section.
     * 
     * @return the name of this Section.
     * @throws ReportException
     */
    public String getName() throws ReportException
    {
        // The name is the area prefix, plus a letter code for the position in the area when the
        // area holds more than one section. Group names also carry the group index plus one, for
        // example "GH2b".
        int sectionNumber = 0;
        // if only one section in an area then use only the area letters as name
        boolean oneSectionWithinArea = false;
        switch( type )
        {
            case 25:
                // Page header and footer sections of a subreport context, meaning id not 0, get an
                // empty name.
                if( reportContext.id != 0 )
                {
                    // for sub reports, only id==0 is printed out
                    return ""; // $NON-NLS-1$
                }
                sectionNumber = reportContext.pageHeaderArea.indexOfSection( this );
                int secCount = reportContext.pageHeaderArea.getSectionCount();
                // A section that is both at index 0 and the last index is alone in its area, so no
                // letter is appended.
                if( sectionNumber == 0 && sectionNumber == secCount - 1 )
                {
                    oneSectionWithinArea = true;
                }
                if( oneSectionWithinArea )
                {
                    // if only one section -> don't append a letter
                    return "PH"; //$NON-NLS-1$
                }
                return "PH" + getSectionNameByNumber( sectionNumber ); //$NON-NLS-1$
            case 26:
                if( reportContext.id != 0 )
                {
                    // for sub reports, only id==0 is printed out
                    return ""; // $NON-NLS-1$
                }
                sectionNumber = reportContext.pageFooterArea.indexOfSection( this );
                secCount = reportContext.pageFooterArea.getSectionCount();
                if( sectionNumber == 0 && sectionNumber == secCount - 1 )
                {
                    oneSectionWithinArea = true;
                }
                if( oneSectionWithinArea )
                {
                    // if only one section -> don't append a letter
                    return "PF"; //$NON-NLS-1$
                }
                return "PF" + getSectionNameByNumber( sectionNumber ); //$NON-NLS-1$
            case 28:
                // find index for report header section
                sectionNumber = reportContext.reportHeaderArea.indexOfSection( this );
                secCount = reportContext.reportHeaderArea.getSectionCount();
                if( sectionNumber == 0 && sectionNumber == secCount - 1 )
                {
                    oneSectionWithinArea = true;
                }
                if( oneSectionWithinArea )
                {
                    // if only one section -> don't append a letter
                    return "RH"; // $NON-NLS-1$
                }
                return "RH" + getSectionNameByNumber( sectionNumber ); //$NON-NLS-1$
            case 29:
                // find index for report footer section
                sectionNumber = reportContext.reportFooterArea.indexOfSection( this );
                secCount = reportContext.reportFooterArea.getSectionCount();
                if( sectionNumber == 0 && sectionNumber == secCount - 1 )
                {
                    oneSectionWithinArea = true;
                }
                if( oneSectionWithinArea )
                {
                    // if only one section -> don't append a letter
                    return "RF"; // $NON-NLS-1$
                }
                return "RF" + getSectionNameByNumber( sectionNumber ); //$NON-NLS-1$
            case 31:
                // find group header section
                int pe_index = 0;
                Area a;
                // The group search starts at index 2, as in getNestingLevel. When no group holds
                // this section, pe_index and sectionNumber stay 0 and the name comes out as
                // "GH1a".
                outer: for( int i = 2; i < reportContext.getGroups().length; i++ )
                {
                    Group e = reportContext.getGroups()[i];
                    a = e.header;
                    for( int j = 0; j < a.getSectionCount(); j++ )
                    {
                        if( a.getSection( j ) == this )
                        {
                            pe_index = e.indexOf();
                            sectionNumber = a.indexOfSection( this );
                            if( sectionNumber == 0 && j == a.getSectionCount() - 1 )
                            {
                                // one section within area ==> no letter
                                oneSectionWithinArea = true;
                            }
                            break outer;
                        }
                    }
                }
                if( oneSectionWithinArea )
                {
                    return "GH" + ( pe_index + 1 ); // $NON-NLS-1$
                }
                return "GH" + ( pe_index + 1 ) + getSectionNameByNumber( sectionNumber );// $NON-NLS-1$

            case 32:
                // find group footer section
                pe_index = 0;
                outer: for( int i = 2; i < reportContext.getGroups().length; i++ )
                {
                    Group e = reportContext.getGroups()[i];
                    a = e.footer;
                    // Footer areas can be null here, so they are checked, whereas the header loop
                    // above assumes every header exists.
                    if( a != null )
                    {
                        for( int j = 0; j < a.getSectionCount(); j++ )
                        {
                            if( a.getSection( j ) == this )
                            {
                                pe_index = e.indexOf();
                                sectionNumber = a.indexOfSection( this );
                                if( sectionNumber == 0 && j == a.getSectionCount() - 1 )
                                {
                                    // one section within area ==> no letter
                                    oneSectionWithinArea = true;
                                }
                                break outer;
                            }
                        }
                    }
                }
                if( oneSectionWithinArea )
                {
                    return "GF" + ( pe_index + 1 ); // $NON-NLS-1$
                }
                return "GF" + ( pe_index + 1 ) + getSectionNameByNumber( sectionNumber );// $NON-NLS-1$

            case 34:
                sectionNumber = reportContext.detailArea.indexOfSection( this );
                secCount = reportContext.detailArea.getSectionCount();
                if( sectionNumber == 0 && sectionNumber == secCount - 1 )
                {
                    oneSectionWithinArea = true;
                }
                if( oneSectionWithinArea )
                {
                    // if only one section -> don't append a letter
                    return "D"; //$NON-NLS-1$
                }
                return "D" + getSectionNameByNumber( sectionNumber ); //$NON-NLS-1$
            default:
                return ""; // $NON-NLS-1$
        }
    }

    /**
     * Sets whether this section is suppressed if it is empty.
     * 
     * @param newValue true to suppress empty sections
     */
    public void setSuppressIfBlank( boolean newValue )
    {
        this.suppressIfBlank = newValue;
    }

    /**
     * Gets the modification of Suppress property for empty sections.
     * 
     * @return value of flag that determines whether empty sections are suppressed
     */
    public boolean getSuppressIfBlank()
    {
        return this.suppressIfBlank;
    }

    /**
     * Sets the Formula for suppression of empty sections. If <code>newFormula</code> is <code>null</code>, it is
     * removed.
     * 
     * @param newFormula the new formula
     */
    public void setSuppressIfBlankFormula( FormulaField newFormula )
    {
        // The previous formula is released before the new one is prepared. 1087 is the property id
        // that setPropertyFormula and the XML writer also use for suppress-if-blank.
        FormulaField.release( this.suppressIfBlankFormula );
        this.suppressIfBlankFormula = preparePropertyFormula( newFormula, 1087, "suppress empty section" );
    }

    /**
     * Returns the Formula that decides whether this Section is suppressed if it is empty.
     * 
     * @return the Formula that decides whether this Section is suppressed if it is empty.
     */
    public FormulaField getSuppressIfBlankFormula()
    {
        // Never returns null for an unset formula; it returns a property default built from the
        // boolean flag, which getPropertyFormulas relies on.
        return PropertyConstants.setPropertyDefault( this.suppressIfBlankFormula, this.suppressIfBlank );
    }

    /**
     * Sets whether this section underlays the following sections.
     * 
     * @param newValue true to underlay the following sections
     */
    public void setUnderlayFollow( boolean newValue )
    {
        this.underlayFollow = newValue;
    }

    /**
     * Gets whether this section underlays the following sections.
     * 
     * @return whether this section underlays the following sections.
     */
    public boolean getUnderlayFollow()
    {
        return this.underlayFollow;
    }

    /**
     * Sets the Formula that decides whether this section underlays the following sections. If
     * <code>newFormula</code> is <code>null</code>, it is removed.
     * 
     * @param newFormula the new formula
     */
    public void setUnderlayFollowFormula( FormulaField newFormula )
    {
        // Same pattern as the suppress formula, keyed by property id 1086.
        FormulaField.release( this.underlayFollowFormula );
        this.underlayFollowFormula = preparePropertyFormula( newFormula, 1086,
                                                   "underlay following section" );
    }

    /**
     * Returns the Formula that decides whether this section underlays the following sections.
     * 
     * @return the Formula that decides whether this section underlays the following sections.
     */
    public FormulaField getUnderlayFollowFormula()
    {
        return PropertyConstants.setPropertyDefault( this.underlayFollowFormula, this.underlayFollow );
    }

    @Override
    public int getReportElementsCount()
    {
        return elementContainer.getReportElementsCount();
    }

    @Override
    public Element getReportElement( int idx )
    {
        return elementContainer.getReportElement( idx );
    }

    /**
     * Writes an XML representation of this Section to <code>pw</code>.
     * 
     * @param pw PrintWriter that represents the XML file.
     * @param tab the indent depth
     */
    void writeXml( PrintWriter pw, int tab )
    {
        String tabStr = BaseUtils.getIndent( tab );
        pw.print( tabStr
                  + "<"
                  + "Section"
                  + ReportXmlWriter.attribute( "type", getTypeAsString() )
                  + ReportXmlWriter.attribute( "width", ReportXmlWriter.toIntString( width ) )
                  + ReportXmlWriter.attribute( "height", ReportXmlWriter.toIntString( height ) )
                  + ">\n" );
        // Properties are written before the elements, and the element order in the file follows
        // the list order.
        writeSectionProperties( pw, tab + 1 );
        for( int i = 0; i < getElementList().size(); i++ )
        {
            ( (Element)getElementList().get( i ) ).writeXml( pw, tab + 1 );
        }
        pw.print( tabStr + "<" + "/" + "Section" + ">\n" );
    }

    /**
     * Writes the section properties to pw
     * 
     * @param pw the writer
     * @param tab the tabulator count
     */
    void writeSectionProperties( PrintWriter pw, int tab )
    {
        String tabStr = BaseUtils.getIndent( tab );
        tab += 1;
        StringBuilder sb = new StringBuilder();
        appendProperties( sb, tab );
        // The SectionProperties wrapper is written only when at least one property differs from
        // its default or a formula is set; otherwise the tag is omitted entirely.
        if( sb.length() > 0 )
        {
            pw.print( tabStr + "<" + "SectionProperties" + ">\n" );
            pw.print( sb.toString() );
            pw.print( tabStr + "<" + "/" + "SectionProperties" + ">\n" );
        }
    }

    /**
     * Sorts the elements of this section by position and filters out elements that are not printed.
     * 
     * @param accuracy the tolerance for equal positions
     * @param write_sub whether subreports are kept
     * @param makeFilteredList whether the kept elements are returned
     * @return the kept elements in their original order, or null if makeFilteredList is false
     */
    public List<Element> sortAndFilterSectionElements( int accuracy, boolean write_sub, boolean makeFilteredList )
    {
        // Builds a list of kept elements ordered by row and then by x. Elements whose y values are
        // within accuracy of each other count as one row and are snapped to the same y. This
        // mutates element coordinates and replaces the section's element list.
        List<Element> synthetic_list = new ArrayList<Element>();
        List<Element> sort_list = null;
        if( makeFilteredList )
        {
            sort_list = new ArrayList<Element>();
        }
        for( int i = 0; i < getElementList().size(); i++ )
        {
            Element el = (Element)getElementList().get( i );
            // Elements at negative x are always dropped from both the sorted and the filtered
            // result.
            if( el.x < 0 )
            {
                continue;
            }
            // true for horizontal lines, whose end follows the aligned y position
            boolean compound = false;
            switch( el.type )
            {
                case 35:
                case 36:
                    // Types 35 and 36 are dropped when they are statically suppressed with no
                    // formula and have a field whose type is not 13. In sortByPosition a null
                    // field counts as droppable, but here it keeps the element.
                    if( el.isSuppress() && el.getSuppressFormula() == null && el.getField() != null
                        && el.getField().type != 13 )
                    {
                        continue;
                    }
                    break;
                case 37:
                {
                    boolean v = false;
                    Line l = (Line)el;

                    if( l.x == l.getX2() )
                    {
                        v = true;
                    }

                    // A line is compound when it starts and ends on the same y in its own section,
                    // which makes it horizontal. When it is also vertical it has zero length and
                    // is dropped. Otherwise it is normalized so that x is less than or equal to
                    // x2.
                    if( el.y == l.getY2() && l.getEndSection() == el.parentSection )
                    {
                        compound = true;
                    }

                    if( compound )
                    {
                        if( v )
                        {
                            continue;
                        }
                        if( l.x > l.getX2() )
                        {
                            int hilf = l.getX2();
                            l.setX2( l.x );
                            l.x = hilf;
                        }
                        break;
                    }
                    // Vertical lines ending in this section are flipped so that y is less than or
                    // equal to y2.
                    if( v && this == l.getEndSection() && l.y > l.getY2() )
                    {
                        int y2 = l.getY2();
                        l.setY2( l.y );
                        l.y = y2;
                    }
                    break;
                }
                case 38:
                case 42:
                case 46:
                case 48:
                case 49:
                case 68:
                    break;
                case 39:
                {
                    if( !write_sub )
                    {
                        continue;
                    }
                    ReportContext subRpt = null;
                    // A subreport element is kept only if a subreport context with its id exists;
                    // the loop resets subRpt so that a miss leaves it null.
                    for( int k = 0; k < reportContext.subreports.size(); k++ )
                    {
                        subRpt = reportContext.subreports.get( k );
                        if( subRpt.id == ( (Subreport)el ).subreportId )
                        {
                            break;
                        }
                        subRpt = null; // set to null if no subreport was found
                    }
                    if( subRpt == null )
                    {
                        continue;
                    }
                    break;
                }
                // Every type not listed above is dropped from the sorted list.
                default:
                    continue;
            }

            // Insertion walks backwards through the sorted list. An element more than accuracy
            // below a compared one goes after it. Within accuracy it takes that row's y and goes
            // after it if its x is not smaller by more than accuracy. Otherwise the walk continues
            // upward.
            int j = synthetic_list.size() - 1;
            for( ; j >= 0; j-- )
            {
                Element el2 = (Element)synthetic_list.get( j );
                if( el.y > el2.y - accuracy )
                {
                    if( el.y > el2.y + accuracy )
                    {
                        // place between
                        if( j == synthetic_list.size() - 1 )
                        {
                            synthetic_list.add( el );
                        }
                        else
                        {
                            synthetic_list.add( j + 1, el );
                        }
                        break;
                    }
                    el.y = el2.y; // align to the row of the compared element
                    // A compound horizontal line must keep y2 equal to its snapped y, or it would
                    // become slanted.
                    if( compound )
                    {
                        ( (AbstractLineElement)el ).setY2( el.y );
                    }
                    if( el.x > el2.x - accuracy )
                    {
                        if( j == synthetic_list.size() - 1 )
                        {
                            synthetic_list.add( el );
                        }
                        else
                        {
                            synthetic_list.add( j + 1, el );
                        }
                        break;
                    }
                }
            }
            // An element that is above every sorted element, or that precedes them all within the
            // first row, goes to the front.
            if( j == -1 )
            {
                synthetic_list.add( 0, el ); // no sample found: place to top, y
                                             // minimal
            }

            // sort_list keeps the original list order of the kept elements, not the sorted order.
            if( makeFilteredList )
            {
                sort_list.add( el );
            }
        }
        // The section list now holds only the kept elements, in sorted order.
        setElements( synthetic_list );
        return sort_list;
    }

    /**
     * Sorts the field and text elements of this section by position. Suppressed elements, lines and boxes are dropped;
     * all other elements are appended after the sorted ones if there are any sorted elements.
     * 
     * @param accurancy the tolerance for equal positions
     */
    void sortByPosition( int accurancy )
    {
        List<Element> otherElements = new ArrayList<Element>();
        List<Element> synthetic_list = new ArrayList<Element>();
        for( int i = 0; i < getElementList().size(); i++ )
        {
            Element el = (Element)getElementList().get( i );
            if( el.x < 0 )
            {
                continue;
            }
            switch( el.type )
            {
                case 35:
                case 36:
                {
                    // Unlike sortAndFilterSectionElements, a suppressed field or text element with
                    // a null field is dropped here too.
                    if( el.isSuppress() && el.getSuppressFormula() == null
                        && ( el.getField() == null || el.getField().type != 13 ) )
                    {
                        break;
                    }
                    int j = synthetic_list.size() - 1;
                    for( ; j >= 0; j-- )
                    {
                        Element el2 = (Element)synthetic_list.get( j );
                        if( el.y > el2.y - accurancy )
                        {
                            if( el.y > el2.y + accurancy )
                            {
                                // place between
                                if( j == synthetic_list.size() - 1 )
                                {
                                    synthetic_list.add( el );
                                }
                                else
                                {
                                    synthetic_list.add( j + 1, el );
                                }
                                break;
                            }
                            el.y = el2.y; // align to the row of the compared element
                            if( el.x > el2.x - accurancy )
                            {
                                if( j == synthetic_list.size() - 1 )
                                {
                                    synthetic_list.add( el );
                                }
                                else
                                {
                                    synthetic_list.add( j + 1, el );
                                }
                                break;
                            }
                        }
                    }
                    if( j == -1 )
                    {
                        synthetic_list.add( 0, el ); // no sample found: place to top, y
                                                     // minimal
                    }
                    break;
                }
                // Lines and boxes are discarded entirely here.
                case 37:
                case 38:
                    break;
                default:
                    otherElements.add( el );
                    break;
            }
        }
        // Other elements are appended only when at least one field or text element was sorted.
        // Otherwise the list becomes empty, dropping them as well.
        if( synthetic_list.size() != 0 )
        {
            for( int i = 0; i < otherElements.size(); i++ )
            {
                synthetic_list.add( otherElements.get( i ) );
            }
        }
        setElements( synthetic_list );
    }

    /**
     * determine the position of this section in its Area.
     * 
     * @return the position
     * @throws IllegalStateException if the section has no parent area or if the area does not contain this section
     */
    @Override
    public int indexOf()
    {
        // getParent never returns null; it throws, so the null check below does not fire for a
        // missing area.
        Area a = (Area)getParent();
        if( a == null )
        {
            throw new IllegalStateException( "Parent area of section not found." );
        }
        for( int i = 0; i < a.getSectionCount(); i++ )
        {
            if( a.sections[i] == this )
            {
                return i;
            }
        }
        throw new IllegalStateException( "Section not found in parent area." );
    }

    /**
     * Sorts all Elements of this Section: first boxes, then lines, then all others.
     */
    void reorderElements()
    {
        // Rebuilds the list as boxes, then lines, then everything else in original order, so boxes
        // come first in list order.
        int size = getElementList().size();
        // build for each type an array
        List<Element> lines = new ArrayList<Element>();
        List<Element> boxes = new ArrayList<Element>();
        List<Element> infraEls = new ArrayList<Element>();
        List<Element> hyperLinkEds = new ArrayList<Element>();

        for( int i = 0; i < size; i++ )
        {
            Element el = (Element)getElementList().get( i );
            switch( el.type )
            {
                case 37:
                    lines.add( el );
                    break;
                case 38:
                    boxes.add( el );
                    break;
                // Subreports, type 39, go into the same group as all other elements, so they keep
                // their relative order. hyperLinkEds is always empty.
                case 39:
                    infraEls.add( el );
                    break;
                default:
                    infraEls.add( el );
                    break;
            }
        }
        // write all data back in order: first boxes, then lines and at last the rest
        List<Element> al = getElementList();
        for( int i = al.size() - 1; i >= 0; i-- )
        {
            al.remove( i );
        }

        getElementList().addAll( boxes );
        getElementList().addAll( lines );
        getElementList().addAll( infraEls );
        getElementList().addAll( hyperLinkEds );
    }

    /**
     * Moves the Element to a new position in the list. If this Section does not contain the Element, the description
     * section of its parent CrossTab is used.
     * 
     * @param element the element to move
     * @param newPosition the new position in the list
     */
    void moveElementTo( Element element, int newPosition )
    {
        // An element not in this section is searched for in the description section of its parent
        // CrossTab. The null check only runs on that path, because contains(null) is simply false.
        if( this.getElementList().contains( element ) )
        {
            getElementList().remove( element );
            // newPosition is an index into the list after removal and must be within 0 to size, or
            // add throws.
            getElementList().add( newPosition, element );
        }
        else
        {
            if( element == null )
            {
                throw new IllegalArgumentException( "Element is null." );
            }
            if( element.parentElement instanceof CrossTab )
            {
                ( (CrossTab)element.parentElement ).getDescriptionSection().moveElementTo( element, newPosition );
            }
            else
            {
                throw new IllegalStateException( "Parent section does not contain this element." );
            }
        }
    }

    @Override
    void setPaintFlags( boolean paint, boolean onDemand )
    {
        this.paintEnabled = paint;
    }

    /**
     * Updates all Aliases of the Elements of this Section from Alias <code>oldAlias</code> to <code>newAlias</code>.
     * 
     * @param oldAlias old Alias of Table.
     * @param newAlias new Alias of Table.
     * @param dc the datasource
     * @throws ReportException during parsing formula.
     */
    @Override
    void changeAllAliases( String oldAlias, String newAlias, Datasource dc ) throws ReportException
    {
        super.changeAllAliases( oldAlias, newAlias, dc );
        for( int i = 0; i < getElementList().size(); i++ )
        {
            ( (Element)getElementList().get( i ) ).changeAllAliases( oldAlias, newAlias, dc );
        }
    }

    @Override
    public void setReferences()
    {
        super.setReferences();
        for( int i = 0; i < getElementList().size(); i++ )
        {
            ( getElementList().get( i ) ).setReferences();
        }
    }

    @Override
    public void resetReferences()
    {
        super.resetReferences();
        for( int i = 0; i < getReportElementsCount(); i++ )
        {
            getReportElement( i ).resetReferences();
        }
    }

    @Override
    public List<FormulaField> getPropertyFormulas()
    {
        // Both section formulas are always appended, using property defaults in place of null, so
        // the list length is stable for callers.
        List<FormulaField> list = super.getPropertyFormulas();
        // always return a value - return the property default in case of null
        // (means it is unused)
        list.add( getSuppressIfBlankFormula() );
        list.add( getUnderlayFollowFormula() );
        return list;
    }

    /**
     * Checks if this section contains the element
     * 
     * @param el the element
     * @return true, if this element is contained
     */
    boolean contains( Element el )
    {
        return getElementList().indexOf( el ) != -1;
    }

    public void setUseColor( boolean newValue )
    {
        useColor = newValue;
    }

    public boolean getUseColor()
    {
        return useColor;
    }

    @Override
    public int getWidth()
    {
        try
        {
            // masterReport or same size like master report
            if( reportContext.id == 0 || reportContext.getEngine().getSubReportElement().isOnDemand() )
            {
                ReportProperties properties = reportContext.getEngine().getReportProperties();
                return properties.getPaperWidth() - properties.getMarginLeft() - properties.getMarginRight();
            }
            // if the subreport is not "on demand" we can use the same size as the subreport definition
            return reportContext.getEngine().getSubReportElement().getWidth();
        }
        catch( ReportException e )
        {
            return super.getWidth();
        }
    }

    /**
     * Removes this section's elements and every line or box in other sections whose end lies in
     * this section. The element vectors are read before the removals start.
     */
    void removeFromAllSections() throws ReportException
    {
        Engine engine = reportContext.getEngine();
        int areaCount = engine.getAreaCount();
        for( int iA = 0; iA < areaCount; iA++ )
        {
            Area area = engine.getArea( iA );
            if( area != null )
            {
                int sectionCount = area.getSectionCount();
                for( int iS = 0; iS < sectionCount; iS++ )
                {
                    Section section = area.getSection( iS );
                    Vector<Element> elements = section.getElementsV();
                    for( Element el : elements )
                    {
                        // Removes this section's own elements through remove so that embeddings,
                        // subreport contexts and formulas get cleaned up.
                        if( section == this )
                        {
                            remove( el );
                        }
                        else if( el instanceof AbstractLineElement )
                        {
                            if( ( (AbstractLineElement)el ).getEndSection() == this )
                            {
                                section.remove( el );
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public NodeParser parseElement( XMLTag group, String tag, Attributes atts, Map<String, Object> parserMap )
            throws FatalParserException
    {
        NodeParser parser = null;
        // Tags map to area attributes. SectionProperties is only a wrapper and needs no parser.
        // PropertyFormula goes to the region. Element creates a child by type. Everything else is
        // a simple property value.
        Area.AreaAttribute attribute = Area.AreaAttribute.fromName( tag );
        switch( attribute )
        {
            case SectionProperties:
                break;
            case PropertyFormula:
                parser = super.parseElement( group, tag, atts, parserMap );
                break;
            case Element:
                String typeS = atts.getValue( "type" );
                if( typeS != null )
                {
                    Element.ElementType type;
                    try
                    {
                        // An unknown element type is recorded as a report error and the tag is
                        // skipped, so loading continues.
                        type = Element.ElementType.valueOf( typeS );
                    }
                    catch( IllegalArgumentException ex )
                    {
                        reportContext.addError( ex );
                        break;
                    }

                    switch( type )
                    {
                        case Line:
                        case Box:
                            parser = parseLineOrBox( type, atts );
                            break;
                        default:
                            int[] positions = com.inet.report.util.ReportParsingUtils.parsePositionAttributes( atts );
                            // Elements with any negative position value are skipped silently and
                            // no parser is returned.
                            if( com.inet.report.util.ReportParsingUtils.allNonNegative( positions ) )
                            {
                                switch( type )
                                {
                                    case Text:
                                        parser = addText( positions[0], positions[1], positions[2], positions[3] );
                                        break;
                                    case FieldElement:
                                        parser = createFieldElement( null, positions[0], positions[1], positions[2],
                                                                     positions[3] );
                                        break;
                                    case Picture:
                                    {
                                        // Create the picture without the image data
                                        Picture pic = new Picture( reportContext, this ); // not use the add Method in Report
                                        pic.x = positions[0];
                                        pic.y = positions[1];
                                        pic.width = positions[2];
                                        pic.height = positions[3];
                                        attachElement( pic );
                                        parser = pic;
                                    }
                                        break;
                                    case BlobField:
                                        parser = addDatabasePicture( null, positions[0], positions[1], positions[2],
                                                                     positions[3] );
                                        break;
                                    case Subreport:
                                        parser = addSubreport( positions[0], positions[1], positions[2], positions[3] );
                                        break;
                                    case Diagram:
                                        parser = addChart2( Chart2.DEFAULT_CHART_STYLE, positions[0], positions[1],
                                                            positions[2], positions[3] );
                                        break;
                                    case Crosstab:
                                        CrossTab crosstab = new CrossTab( reportContext, this );
                                        crosstab.x = positions[0];
                                        crosstab.y = positions[1];
                                        crosstab.width = positions[2];
                                        crosstab.height = positions[3];
                                        // Crosstabs read from XML start with the grid shown; later
                                        // attributes may change that.
                                        crosstab.getOptions().setShowGrid( true );
                                        attachElement( crosstab );
                                        parser = crosstab;
                                        break;
                                    case JavaBean:
                                        parser = parseJavaBean( atts, positions );
                                        break;
                                    case SignatureForm:
                                        parser = addSignatureForm( positions[0], positions[1], positions[2],
                                                                   positions[3] );
                                        break;
                                    case FormFieldElement:
                                        parser = addFormField( positions[0], positions[1], positions[2],
                                                               positions[3] );
                                        break;
                                    case InteractiveSorting:
                                        parser = addInteractiveSorting( null, positions[0], positions[1],
                                                                        positions[2], positions[3] );
                                        break;
                                    default:
                                        reportContext.addError( new RuntimeException( "Not implemented element type: " + type ) );
                                }
                            }
                            break;
                    }
                }
                break;
            default:
                applyProperty( attribute, atts );
                break;
        }
        return parser;
    }

    @Override
    public void parseEndElement( XMLTag group, String tag, Map<String, Object> parserMap ) throws FatalParserException
    {
        // just override
    }

    @Override
    public void parseText( String text, Map<String, Object> parserMap )
    {
        // just override
    }

    private NodeParser parseLineOrBox( Element.ElementType type, Attributes atts )
    {
        AbstractLineElement element = null;
        int x = 0;
        int y = 0;
        int width = 0;
        int height = 0;
        int x2 = 0;
        int y2 = 0;
        // A malformed number stops parsing at that attribute. Values read so far are kept and the
        // rest stay 0.
        try
        {
            String value = null;
            value = atts.getValue( com.inet.report.util.ReportParsingUtils.ElementAttribute.x_position.name() );
            if( value != null )
            {
                x = Integer.parseInt( value );
            }
            value = atts.getValue( com.inet.report.util.ReportParsingUtils.ElementAttribute.y_position.name() );
            if( value != null )
            {
                y = Integer.parseInt( value );
            }
            value = atts.getValue( com.inet.report.util.ReportParsingUtils.ElementAttribute.width.name() );
            if( value != null )
            {
                width = Integer.parseInt( value );
            }
            value = atts.getValue( com.inet.report.util.ReportParsingUtils.ElementAttribute.height.name() );
            if( value != null )
            {
                height = Integer.parseInt( value );
            }
            value = atts.getValue( com.inet.report.util.ReportParsingUtils.ElementAttribute.x2_position.name() );
            if( value != null )
            {
                x2 = Integer.parseInt( value );
            }
            value = atts.getValue( com.inet.report.util.ReportParsingUtils.ElementAttribute.y2_position.name() );
            if( value != null )
            {
                y2 = Integer.parseInt( value );
            }
        }
        catch( IllegalArgumentException e )
        {
            // keep the values parsed so far
        }
        Fields fields = null;
        try
        {
            fields = reportContext.getFields();
        }
        catch( Exception e )
        {
            // ignore, fields not loaded
        }
        switch( type )
        {
            case Line:
                // A line with a positive width is horizontal. Otherwise it is built from x, y, x2
                // and y2 with zero offsets.
                if( width > 0 )
                {
                    element = addHorizontalLine( x, y, width );
                }
                else
                {
                    final Line line = new Line( reportContext, this );
                    line.x = x;
                    line.y = y;
                    line.setX2( x2 );
                    line.setY2( y2 );
                    line.startOffset = 0;
                    line.endOffset = 0;
                    addElementSafely( line );
                    element = line;
                }
                // Parsed lines and boxes are registered with the fields' lineElements when that
                // list exists, so their end sections can be resolved after loading.
                if( fields != null && fields.lineElements != null )
                {
                    fields.lineElements.add( (Line)element );
                }
                break;
            case Box:
                // The box width is taken as x2 - x rather than from the width attribute, and the
                // end section is passed as null.
                element = addBox( x, y, x2 - x, height, y2, null );
                if( fields != null && fields.lineElements != null )
                {
                    fields.lineElements.add( (Box)element );
                }
                break;
            default:
                // nothing to set
                break;
        }
        return element;
    }

    private NodeParser parseJavaBean( Attributes atts, int[] positions )
    {
        JavaBean element = null;
        if( com.inet.report.util.ReportParsingUtils.allNonNegative( positions ) )
        {
            String className = ""; //$NON-NLS-1$
            final String classNameValue = atts.getValue( "classname" );
            if( classNameValue != null )
            {
                className = classNameValue;
            }
            try
            {
                // A bean class that fails to load is replaced by the error bean, which remembers
                // the original class name so the report can still be saved with it.
                element = addJavaBean( className, positions[0], positions[1], positions[2], positions[3] );
            }
            catch( ReportException ex )
            {
                // load the ErrorJavaBean
                reportContext.addError( ex );
                try
                {
                    element = addJavaBean( ErrorJavaBean.CLASS_NAME, positions[0], positions[1], positions[2],
                                           positions[3] );
                    Properties map = new Properties();
                    map.put( "ErrorJavaBean.originalClassName", className );
                    element.setBeanProperty( "properties", map );
                }
                catch( ReportException nope )
                {
                    BaseUtils.error( nope );
                }
            }
            final String paintToImageValue = atts.getValue( "paintToImage" );
            if( paintToImageValue != null )
            {
                // If both addJavaBean attempts failed, element is still null and this call throws
                // NullPointerException.
                element.setPaintToImage( Boolean.valueOf( paintToImageValue ) );
            }
        }
        return element;
    }

    @Override
    public SignatureForm addSignatureForm( int xpos, int ypos, int objwidth, int objheight )
    {
        return elementContainer.addSignatureForm( xpos, ypos, objwidth, objheight );
    }

    /**
     * Copys the properties of the given section
     * 
     * @param source the section with properties
     */
    public void copyProperties( Section source )
    {
        super.copyRegionProperties( source );

        setSuppressOnDrillDown( source.isSuppressOnDrillDown() );
        setSuppressOnDrillDownFormula( source.getSuppressOnDrillDownFormula() );

        setAtBottomOfPage( source.isAtBottomOfPage() );
        setAtBottomOfPageFormula( source.getAtBottomOfPageFormula() );

        setNewPageBefore( source.isNewPageBefore() );
        setNewPageBeforeFormula( source.getNewPageBeforeFormula() );

        setNewPageAfter( source.isNewPageAfter() );
        setNewPageAfterFormula( source.getNewPageAfterFormula() );

        setResetPageNumber( source.isResetPageNumber() );
        setResetPageNumberFormula( source.getResetPageNumberFormula() );

        // The formulas are shared with the source section, not copied, unlike the setters used for
        // the region properties above.
        this.suppressIfBlank = source.suppressIfBlank;
        this.suppressIfBlankFormula = source.suppressIfBlankFormula;

        this.underlayFollow = source.underlayFollow;
        this.underlayFollowFormula = source.underlayFollowFormula;
    }

    void setElements( List<Element> list )
    {
        ( (AbstractElementContainer)elementContainer ).setElements( list );
    }

    List<Element> getElementList()
    {
        return ( (AbstractElementContainer)elementContainer ).getElementList();
    }

    @Override
    public void copyContent( SimpleElementContainer source )
    {
        elementContainer.copyContent( source );
    }

    @Override
    public void moveElement( Element elem, SimpleElementContainer dest ) throws ReportException
    {
        elementContainer.moveElement( elem, dest );
    }

    /**
     * reduces the amount of elements in Section during data export. Keeps only visible field elements, sorted by
     * position.
     * 
     * @return new element count
     */
    public int cleanForDataExport()
    {
        // Keeps only type 36 elements that are visible, plus those whose field has type 13, sorted
        // by x and then by y. Special fields of kinds 7, 9 and 17 are always dropped.
        List<Element> newEls = new ArrayList<Element>();
        for( int i = 0; i < getElementList().size(); i++ )
        {
            Element el = (Element)getElementList().get( i );
            switch( el.getType() )
            {
                case 36:
                    boolean keep = true;
                    FormulaField supForm = el.getSuppressFormula();
                    if( supForm == null )
                    {
                        keep = !el.isSuppress();
                    }
                    else
                    {
                        Field f = el.getField();
                        if( f != null && f.getType() == 10 )
                        {
                            // those special fields are left out
                            switch( ( (SpecialField)f ).specialType )
                            {
                                case 7:
                                case 9:
                                case 17:
                                    continue;
                            }
                        }
                        try
                        {
                            // evaluate the select suppress formula
                            if( supForm.getEvaluateTimeReal() == 0 )
                            {
                                Object rs = reportContext.getEvaluator().evaluate( false, supForm );
                                if( rs instanceof Boolean )
                                {
                                    keep = !( (Boolean)rs ).booleanValue();
                                }
                                else
                                {
                                    // this might be a "null" Element type
                                    rs = supForm.evaluateValue( null, null );
                                    if( rs instanceof Boolean )
                                    {
                                        keep = !( (Boolean)rs ).booleanValue();
                                    }
                                }
                            }
                        }
                        catch( ReportException e )
                        {
                            BaseUtils.error( e );
                        }
                    }
                    if( keep || ( el.getField() != null && el.getField().type == 13 ) )
                    {
                        Field f = el.getField();
                        if( f != null && f.getType() == 10 )
                        {
                            // those special fields are left out
                            switch( ( (SpecialField)f ).specialType )
                            {
                                case 7:
                                case 9:
                                case 17:
                                    continue;
                            }
                        }
                        // position in list
                        int x = el.getX();
                        int y = el.getY();
                        // place new element at appropriate position
                        boolean lastPos = false;
                        for( int j = 0; j < newEls.size(); j++ )
                        {
                            Element el2 = (Element)newEls.get( j );
                            // The ordering is by column first. An element goes before the first
                            // one with a larger x, or the same x and a larger y. Equal positions
                            // keep insertion order.
                            if( x < el2.getX() || x == el2.getX() && y < el2.getY() )
                            {
                                // smaller than elem at spot j - place before
                                newEls.add( j, el );
                                lastPos = true;
                                break;
                            }
                        }
                        if( !lastPos )
                        {
                            newEls.add( el );
                        }
                    }
                    break;
                default:
                    break; // leave Elements out!
            }
        }
        setElements( newEls );
        return getElementList().size();
    }

    /**
     * Appends the section properties that differ from the defaults to the XML buffer.
     * 
     * @param sb the buffer
     * @param tab the indent depth
     */
    @Override
    void appendProperties( StringBuilder sb, int tab )
    {
        super.appendProperties( sb, tab );
        // Booleans are written only when they differ from the default for property ids 1087 and
        // 1086, which keeps the XML short.
        if( !propertyDefaults.isDefault( 1087, suppressIfBlank ) )
        {
            ReportXmlWriter.appendValueElement( sb, tab, Area.AreaAttribute.SuppressEmptySection.name(),
                                                ReportXmlWriter.printBoolean( suppressIfBlank ) );
        }
        if( !propertyDefaults.isDefault( 1086, underlayFollow ) )
        {
            ReportXmlWriter.appendValueElement( sb, tab, Area.AreaAttribute.UnderlayFollowingSection.name(),
                                                ReportXmlWriter.printBoolean( underlayFollow ) );
        }
        if( suppressIfBlankFormula != null )
        {
            suppressIfBlankFormula.appendXml( sb, tab, "suppress empty section" );
        }
        if( underlayFollowFormula != null )
        {
            underlayFollowFormula.appendXml( sb, tab, "underlay following section" );
        }
    }

    @Override
    void applyProperty( Area.AreaAttribute tag, Attributes atts )
    {
        // Attributes without a value are ignored completely, including by the superclass handling.
        String value = atts.getValue( "value" ); //$NON-NLS-1$
        if( value == null )
        {
            return;
        }
        super.applyProperty( tag, atts );
        switch( tag )
        {
            case SuppressEmptySection:
                suppressIfBlank = Boolean.valueOf( value );
                break;
            case UnderlayFollowingSection:
                this.underlayFollow = Boolean.valueOf( value );
                break;
            default:
                // nothing to do
                break;
        }
    }

    @Override
    void setPropertyFromString( int property, String value )
    {
        switch( property )
        {
            case 1086:
                this.underlayFollow = Boolean.valueOf( value );
                break;
            case 1087:
                this.suppressIfBlank = Boolean.valueOf( value );
                break;
            default:
                super.setPropertyFromString( property, value );
                break;
        }
    }

    @Override
    void setPropertyFormula( int property, FormulaField formula )
    {
        switch( property )
        {
            case 1086:
                this.setUnderlayFollowFormula( formula );
                break;
            case 1087:
                this.setSuppressIfBlankFormula( formula );
                break;
            default:
                super.setPropertyFormula( property, formula );
                break;
        }
    }

    void setSectionIndex( int sectionIndex )
    {
        this.sectionIndex = sectionIndex;
    }
    
    int getSectionIndex()
    {
        return sectionIndex;
    }

    private static final ListHelper propertyDefaults = new ListHelper();

    @Override
    public List<Element> getSubComponents()
    {
        return Arrays.asList( elementContainer.getElements() );
    }
}
