/*
 * Builds one element renderer per element of a section and answers section-level display questions
 * during rendering. The constructor walks the section's elements in order and picks a renderer
 * class by element type code. It registers each renderer in the current session's context under
 * its element, and it raises the interactive flag for some types. Visibility combines the
 * section's own hidden state with its parent group's, while underlay, blank suppression and back
 * color are evaluated from the section's properties. Offset, finished, suppressed and needs-layout
 * are plain flags that are set and read through accessors.
 */
package com.inet.report.renderer.base;

import com.inet.report.AbstractPictureElement;
import com.inet.report.CrossTab;
import com.inet.report.Element;
import com.inet.report.ElementUtils;
import com.inet.report.FieldElement;
import com.inet.report.FormulaField;
import com.inet.report.InteractiveSorting;
import com.inet.report.Paragraph;
import com.inet.report.PropertyEvaluator;
import com.inet.report.Section;
import com.inet.report.Text;
import com.inet.report.renderer.thread.RenderSessionHolder;

public class SectionRenderer extends SectionRendererBase
{

    /**
     * Group that holds this section; isHidden asks it for its section count and hidden state, and
     * PositionTracker.record reads its row index through getParentGroup.
     */
    private final SectionGroup parentGroup;
    private final Section section;
    /**
     * Filled in the constructor in the same order as section.getElements(), so
     * getElementRenderer(i) belongs to element i; for a section without elements the array is
     * empty, not null.
     */
    private final ElementRenderer[] elementRenderers;
    private boolean suppressed;
    private int offset;
    private boolean finished;
    /**
     * Set only in the constructor and never cleared; it becomes true once any element of the
     * flagged types is seen.
     */
    private boolean hasInteractive;
    private boolean needsLayout;

    public SectionRenderer( SectionGroup sg, Section section )
    {
        super( section );
        this.parentGroup = sg;
        this.section = section;
        Element[] elements = section.getElements();
        this.elementRenderers = new ElementRenderer[elements.length];
        // The session context is fetched only when there is an element to register, so a section
        // without elements is built without consulting the session.
        if( elements.length > 0 )
        {
            RenderContext renderContext = RenderSessionHolder.getSession();
            for( int i = 0; i < elements.length; i++ )
            {
                ElementRenderer<?> renderer;
                Element element = elements[i];
                // Each known type code selects a renderer; several codes share the generic
                // ElementRenderer and differ only in whether they raise the interactive flag.
                switch( element.getType() )
                {
                    case 36:
                        renderer = new FieldRenderer( this, (FieldElement)element );
                        this.hasInteractive = true;
                        break;
                    case 37:
                    case 38:
                    case 70:
                    case 71:
                        renderer = new ElementRenderer<>( this, element );
                        break;

                    case 39:
                    case 42:
                    case 68:
                        renderer = new ElementRenderer<>( this, element );
                        this.hasInteractive = true;
                        break;
                    case 35:
                        renderer = new TextRenderer( this, (Text)element );
                        Text text = (Text)element;
                        // Scans every part of every paragraph for part type 60; the break leaves
                        // only the part loop, so later paragraphs are still scanned, which cannot
                        // undo a flag that is already true.
                        for( int j = 0; j < text.getParagraphCount(); j++ )
                        {
                            Paragraph p = text.getParagraph( j );
                            for( int k = 0; k < p.getPartCount(); k++ )
                            {
                                if( p.getPart( k ).getType() == 60 )
                                {
                                    this.hasInteractive = true;
                                    break;
                                }
                            }
                        }
                        break;
                    // Code 48 raises the flag and then falls through, so it shares the picture
                    // wrapper with code 46.
                    case 48:
                        this.hasInteractive = true;
                        // falls through
                    case 46:
                        renderer = new ImageElementWrapper( this, (AbstractPictureElement)element );
                        break;
                    case 49:
                        renderer = new CrossTabRenderer( this, (CrossTab)element );
                        this.hasInteractive = true;
                        break;
                    case 72:
                        renderer = new SortingRenderer( this, (InteractiveSorting)element );
                        break;
                    default:
                        // An unknown code aborts construction, and renderers already made for
                        // earlier elements stay registered in the context.
                        throw new IllegalStateException( "Unknown elment type: " + element.getType() );
                }
                // Registration is keyed by element, so building a second renderer for the same
                // element replaces the first one in the context.
                renderContext.putElementHandler( element, renderer );
                this.elementRenderers[i] = renderer;
            }
        }
    }

    SectionGroup getParentGroup()
    {
        return this.parentGroup;
    }

    /**
     * Gets the section.
     *
     * @return The section
     */
    public Section getSection()
    {
        return this.section;
    }

    /**
     * Gets the element handler.
     *
     * @param index The index of the element handler to return
     * @return The element handler with the specified index
     */
    public ElementRenderer getElementRenderer( int index )
    {
        return this.elementRenderers[index];
    }

    /**
     * Gets the number of elements handlers.
     *
     * @return The number of elements handlers
     */
    public int getElementCount()
    {
        return this.elementRenderers.length;
    }

    /**
     * Gets the value of the offset property
     *
     * @return The value of the offset property
     */
    public int getOffset()
    {
        return this.offset;
    }

    /**
     * Sets the value of the offset property
     *
     * @param value The value the offset property to set
     */
    public void setOffset( int value )
    {
        this.offset = value;
    }

    /**
     * A hidden section never reports underlay-follow, whatever the evaluated property says.
     */
    public boolean isUnderlayFollow()
    {
        return PropertyEvaluator.evaluateBoolean( this.section.getUnderlayFollowFormula(), this.section.getUnderlayFollow(), null ) && !isHidden();
    }

    public boolean isSuppressIfBlank()
    {
        return PropertyEvaluator.evaluateBoolean( this.section.getSuppressIfBlankFormula(), this.section.getSuppressIfBlank(), null );
    }

    public int getBackColor()
    {
        return PropertyEvaluator.evaluateInt( this.section.getBackColorFormula(), this.section.getBackColor(), null );
    }

    /**
     * A group with one section hides the section when either its own or the group's hidden state
     * is set. A group with several sections inverts the group flag against the section's own: a
     * section marked hidden stays visible while the group is hidden. For example, a hidden section
     * in a hidden group of three gives false, and an unmarked section in such a group is never
     * hidden.
     */
    @Override
    public boolean isHidden()
    {
        if( super.isHidden() )
        {
            if( this.parentGroup.getSectionCount() > 1 )
            {
                return !this.parentGroup.isGroupHidden();
            }
            else
            {
                return true;
            }
        }
        else
        {
            return this.parentGroup.getSectionCount() == 1 && this.parentGroup.isGroupHidden();
        }
    }

    public void setFinished( boolean finished )
    {
        this.finished = finished;
    }

    public boolean isFinished()
    {
        return this.finished;
    }

    public boolean hasInteractive()
    {
        return this.hasInteractive;
    }

    public void setSuppressed( boolean suppressed )
    {
        this.suppressed = suppressed;
    }

    public boolean isSuppressed()
    {
        return this.suppressed;
    }

    /**
     * Sets the values of the text and field elements in this section to null.
     */
    void clearSuppressedElements()
    {
        for( ElementRenderer<?> renderer : this.elementRenderers )
        {
            Element element = renderer.getElement();
            switch( element.getType() )
            {
                case 35:
                    Text text = (Text)element;
                    FormulaField suppressIfDuplicatedFormula = text.getSuppressIfDuplicatedFormula();
                    boolean suppressIfDuplicated = text.isSuppressIfDuplicated() || ( suppressIfDuplicatedFormula != null && !suppressIfDuplicatedFormula.isEmpty() );
                    for( int j = 0; j < text.getParagraphCount(); j++ )
                    {
                        Paragraph paragraph = text.getParagraph( j );
                        for( int k = 0; k < paragraph.getPartCount(); k++ )
                        {
                            Element part = paragraph.getPart( k );
                            ElementUtils.setElementValue( part, null );
                        }
                        if( suppressIfDuplicated )
                        {
                            ElementUtils.resetParagraph( paragraph );
                        }
                    }
                    break;
                case 36:
                    ElementUtils.setElementValue( element, null );
                    break;
            }
        }
    }

    public void setNeedsLayout( boolean needsLayout )
    {
        this.needsLayout = needsLayout;
    }

    public boolean isNeedsLayout()
    {
        return this.needsLayout;
    }

}
