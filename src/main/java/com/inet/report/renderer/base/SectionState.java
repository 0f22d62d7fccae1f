package com.inet.report.renderer.base;

import com.inet.report.AbstractPictureElement;
import com.inet.report.CrossTab;
import com.inet.report.Element;
import com.inet.report.FieldElement;
import com.inet.report.FormulaField;
import com.inet.report.Hack;
import com.inet.report.InteractiveSorting;
import com.inet.report.Paragraph;
import com.inet.report.PropertiesUtils;
import com.inet.report.Section;
import com.inet.report.Text;
import com.inet.report.renderer.thread.SessionLocator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The render state of a section, prepared in {@link SectionPreparer#prepareSection(Section)}.
 */
public class SectionState extends BandState
{

    private final AreaState parent;

    private final Section section;

    private final ElementState<? extends Element>[] elements;

    private boolean isReset;

    private boolean wasLastInstance;

    private int neededHeight;

    private boolean writeNotFinish;

    private boolean hasDynamicContent;

    private boolean printOnlyCrossTab;

    /**
     * Init a {@link SectionState} for the {@link Section}.
     * 
     * @param parent the parent area state.
     * @param section the section.
     */
    public SectionState( AreaState parent, Section section )
    {
        super( section );
        this.parent = parent;
        this.section = section;
        Element[] es = section.getElements();
        // One state per element, in the same order as section.getElements().
        elements = new ElementState[es.length];
        if( elements.length > 0 )
        {
            // Only looked up when elements exist. The states register in the current session's
            // element map.
            RenderSession current = SessionLocator.getCurrent();
            for( int i = 0; i < es.length; i++ )
            {
                Element e = es[i];
                elements[i] = createElementState( current, this, e );
            }
        }
    }

    /**
     * Creates the state for an element, registers it at the session and marks the parent as dynamic if the element
     * has dynamic content.
     * 
     * @param data the current session
     * @param parent the parent section state or null
     * @param e the element
     * @return the created state
     */
    @Nonnull
    public static ElementState<? extends Element> createElementState( @Nonnull RenderSession data,
                                                                      @Nullable SectionState parent,
                                                                      @Nonnull Element e )
    {
        ElementState<?> state;
        switch( e.getType() )
        {
            // A text marks the section as dynamic only if one of its parts has type 60. The break
            // only leaves the inner loop, so the outer loop keeps scanning paragraphs.
            case 35: // text
                state = new TextState( parent, (Text)e );
                Text text = (Text)e;
                for( int i = 0; i < text.getParagraphCount(); i++ )
                {
                    Paragraph p = text.getParagraph( i );
                    for( int j = 0; j < p.getPartCount(); j++ )
                    {
                        if( p.getPart( j ).getType() == 60 )
                        {
                            setDynamicContent( parent );
                            break;
                        }
                    }
                }
                break;
            // Field elements always make the section dynamic.
            case 36: // field element
                state = new FieldElementState( parent, (FieldElement)e );
                setDynamicContent( parent );
                break;
            case 37:
            case 38:
            case 70:
            case 71:
                state = new ElementState<>( parent, e );
                break;
            case 39:
            case 42:
            case 68:
                state = new ElementState<>( parent, e );
                setDynamicContent( parent );
                break;
            // Type 48 marks the section as dynamic and then falls through, so it shares the
            // PictureState creation with type 46.
            case 48:
                setDynamicContent( parent ); //$FALL-THROUGH$
            case 46:
                state = new PictureState( parent, (AbstractPictureElement)e );
                break;
            case 49: // cross tab
                state = new CrossTabState( parent, (CrossTab)e );
                setDynamicContent( parent );
                break;
            case 72: // interactive sorting
                state = new InteractiveSortingState( parent, (InteractiveSorting)e );
                break;
            default:
                // Any unlisted element type fails here, so new element types must be added to this
                // switch.
                throw new IllegalStateException( "Unknown elment type: " + e.getType() );
        }
        // The state is registered before it is returned, replacing any earlier state for the same
        // element.
        data.putElementState( e, state );
        return state;
    }

    private static void setDynamicContent( @Nullable SectionState state )
    {
        if( state != null )
        {
            state.hasDynamicContent = true;
        }
    }

    AreaState getParent()
    {
        return parent;
    }

    public Section getModel()
    {
        return section;
    }

    /**
     * Get an Element State by Index
     * 
     * @param i the index in this section
     * @return the state
     */
    public ElementState<? extends Element> getElement( int i )
    {
        return elements[i];
    }

    /**
     * number of elements in the section
     * 
     * @return number of elements in the section
     */
    public int getElementCount()
    {
        return elements.length;
    }

    /**
     * Get the needed Height to render the section.
     * 
     * @return needed height of section
     */
    public int getNeededHeight()
    {
        return neededHeight;
    }

    /**
     * @param neededHeight the new neededHeight to store to the section
     */
    public void setNeededHeight( int neededHeight )
    {
        this.neededHeight = neededHeight;
    }

    /**
     * @return the isReset
     */
    public boolean isReset()
    {
        return isReset;
    }

    /**
     * @param isReset the isReset to set
     */
    public void setReset( boolean isReset )
    {
        this.isReset = isReset;
    }

    /**
     * Underlay-follow is off whenever the section is printed at the bottom of the page.
     */
    public boolean evalUnderlayFollow()
    {
        return PropertiesUtils.evalBooleanProperty( section.getUnderlayFollowFormula(), section.getUnderlayFollow(),
                                                    null ) && !evalAtBottomOfPage();
    }

    public boolean evalSuppressBlank()
    {
        return PropertiesUtils.evalBooleanProperty( section.getSuppressIfBlankFormula(), section.getSuppressIfBlank(),
                                                    null );
    }

    public int evalColor()
    {
        return PropertiesUtils.evalIntegerProperty( section.getBackColorFormula(), section.getBackColor(), null );
    }

    /**
     * If the area has several sections, a section flag is ignored when the whole area is already
     * at the bottom. If the area has only one section, the area's flag applies to it.
     */
    @Override
    public boolean evalAtBottomOfPage()
    {
        if( super.evalAtBottomOfPage() )
        { // check more than one section
            if( parent.getSectionCount() > 1 )
            {
                if( parent.evalAtBottomOfPage() )
                {
                    return false;
                }
            }
            return true;
        }
        return parent.getSectionCount() == 1 && parent.evalAtBottomOfPage();
    }

    /**
     * see {@link #isWriteFinish()}
     * 
     * @see #isWriteFinish()
     * @param writeNotFinish true if the writing of this section is not finished
     */
    public void setWriteNotFinish( boolean writeNotFinish )
    {
        this.writeNotFinish = writeNotFinish;
    }

    /**
     * @return true if the writing of this section is not finished
     */
    @Deprecated
    public boolean isWriteNotFinish()
    {
        return writeNotFinish;
    }

    public boolean isWriteFinish()
    {
        return !writeNotFinish;
    }

    public boolean isDynamicContent()
    {
        return hasDynamicContent;
    }

    /**
     * see {@link #isWasLastInstance()}
     * 
     * @param wasLastInstance see {@link #isWasLastInstance()}
     */
    public void setWasLastInstance( boolean wasLastInstance )
    {
        this.wasLastInstance = wasLastInstance;
    }

    /**
     * If this section was the last instance on this page, unless more fragements are written. Only valid during
     * rendering, and should be set if this section will be cut in sub sections.
     * 
     * @return true if this section was the last instance on current page.
     * @see #setWasLastInstance(boolean)
     */
    public boolean isWasLastInstance()
    {
        return wasLastInstance;
    }

    /**
     * Clears the remembered last values, so the next record is not suppressed as a duplicate of an
     * earlier one. Cached lines are cleared only for texts that can suppress duplicates.
     */
    void resetLastValues()
    {
        for( ElementState<? extends Element> state : elements )
        {
            Element e = state.getModel();
            switch( e.getType() )
            {
                case 35: // text
                    Text text = (Text)e;
                    FormulaField suppressFormula = text.getSuppressIfDuplicatedFormula();
                    boolean suppressDuplicate =
                        text.isSuppressIfDuplicated() || ( suppressFormula != null && !suppressFormula.isEmpty() );
                    for( int i2 = 0; i2 < text.getParagraphCount(); i2++ )
                    {
                        Paragraph p = text.getParagraph( i2 );
                        for( int l = 0; l < p.getPartCount(); l++ )
                        {
                            Hack.setLastValue( p.getPart( l ), null );
                        }
                        if( suppressDuplicate )
                        {
                            Hack.clearCacheLines( p );
                        }
                    }
                    break;
                case 36: // field element
                    Hack.setLastValue( e, null );
                    break;
                default:
                    break;
            }
        }
    }

    public void setPrintOnlyCrossTab( boolean printOnlyCrossTab )
    {
        this.printOnlyCrossTab = printOnlyCrossTab;
    }

    public boolean isPrintOnlyCrossTab()
    {
        return printOnlyCrossTab;
    }
}
