package com.inet.report.renderer.base;

import com.inet.report.Element;
import com.inet.report.FormulaField;
import com.inet.report.Paragraph;
import com.inet.report.ParagraphUpdater;
import com.inet.report.FormulaEvaluator;
import com.inet.report.ReportRenderer;
import com.inet.report.Section;
import com.inet.report.Text;
import com.inet.report.renderer.thread.RenderSessionHolder;

/**
 * Internal rendering of a section.
 */
public class RenderBand extends RegionFormulas {

    private final AreaRenderer sectionGroup;

    private final Section section;

    private final ElementState[] elementRenderers;

    private boolean reset;

    private boolean printedOnce;

    private int position;

    private boolean needsReset;

    private boolean hasSpecialElements;

    /**
     * Creates a new instance.
     * 
     * @param sectionGroup the group this band will belong to.
     * @param section the section.
     */
    public RenderBand( AreaRenderer sectionGroup, Section section ) {
        super( section );
        this.sectionGroup = sectionGroup;
        this.section = section;

        // Each element gets its own ElementState, which is also registered in the current render
        // session keyed by the element.
        final Element[] elements = section.getElements();

        elementRenderers = new ElementState[elements.length];
        // A section without elements never touches the session, so it needs no session to exist.
        if( elements.length > 0 ) {
            RenderState session = RenderSessionHolder.getSession();
            for( int i = 0; i < elements.length; i++ ) {
                Element e = elements[i];
                elementRenderers[i] = new ElementState( this, e );
                session.putElementState( e, elementRenderers[i] );
                // The band is flagged when any element has one of the listed types, or when a text
                // (type 35) has a part of type 60.
                switch( e.getType() ) {
                    case 35:
                        Text text = (Text)e;
                        for( int p = 0; p < text.getParagraphCount(); p++ ) {
                            Paragraph para = text.getParagraph( p );
                            for( int j = 0; j < para.getPartCount(); j++ ) {
                                if( para.getPart( j ).getType() == 60 ) {
                                    hasSpecialElements = true;
                                    // This leaves only the part loop; later paragraphs are still
                                    // scanned, though the flag can no longer change.
                                    break;
                                }
                            }
                        }
                        break;
                    case 36:
                    case 39:
                    case 42:
                    case 48:
                    case 49:
                    case 68:
                        hasSpecialElements = true;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns the group.
     * 
     * @return the group.
     */
    AreaRenderer getSectionGroup() {
        return sectionGroup;
    }

    /**
     * Returns the section.
     * 
     * @return the section.
     */
    public Section getSection() {
        return section;
    }

    /**
     * Returns a renderer for the element at specified <code>index</code>.
     * 
     * @param index the index of the element.
     * @return the renderer.
     */
    public ElementState getElementRenderer( int index ) {
        // The index must lie in 0 to getElementCount() - 1.
        return elementRenderers[index];
    }

    /**
     * Returns the number of elements in this band.
     * 
     * @return the element count.
     */
    public int getElementCount() {
        return elementRenderers.length;
    }

    /**
     * Returns the horizontal layout position this section starts at.
     * 
     * @return the horizontal position.
     */
    public int getPosition() {
        return position;
    }

    /**
     * Sets the horizontal layout position this section starts at.
     * 
     * @param position the horizontal position.
     */
    public void setPosition( int position ) {
        this.position = position;
    }

    /**
     * Resets all elements in the next rendering pass. May be used in wait-for-records mode to reset all state in waiting
     * elements.
     * 
     * @return <code>true</code> when the next rendering pass should reset all element rendering states.
     */
    public boolean isReset() {
        return reset;
    }

    /**
     * Sets whether all elements should be reset in the next rendering pass. May be used in wait-for-records mode to reset
     * all state in waiting elements.
     * 
     * @param reset <code>true</code> when the next rendering pass should reset all element rendering states.
     */
    public void setReset( boolean reset ) {
        this.reset = reset;
    }

    public boolean isUnderlayFollow( ReportRenderer renderer ) {
        // Underlay follow needs both the evaluated setting and the band not being at the bottom of
        // the page.
        return FormulaEvaluator.evaluateBoolean( section.getUnderlayFollowFormula(), section.getUnderlayFollow(),
            null ) && !isAtBottomOfPage( renderer );
    }

    public boolean isSuppressIfBlank( ReportRenderer renderer ) {
        return FormulaEvaluator.evaluateBoolean( section.getSuppressIfBlankFormula(), section.getSuppressIfBlank(),
            null );
    }

    public int getBackColor( ReportRenderer renderer ) {
        return FormulaEvaluator.evaluateInt( section.getBackColorFormula(), section.getBackColor(), null );
    }

    /**
     * Returns <code>true</code> if the band is at the bottom of the page, taking the other sections of its group into
     * account.
     * 
     * @param renderer the renderer.
     */
    @Override
    public boolean isAtBottomOfPage( ReportRenderer renderer ) {
        // At the bottom itself, the band counts as at the bottom unless its group has several
        // sections and the group is also at the bottom.
        if( super.isAtBottomOfPage( renderer ) ) {
            return !( sectionGroup.getSectionCount() > 1 && sectionGroup.isAtBottomOfPage( renderer ) );
        } else {
            // Not at the bottom itself, the band takes the group's state only when it is the
            // group's single section.
            return sectionGroup.getSectionCount() == 1 && sectionGroup.isAtBottomOfPage( renderer );
        }
    }

    public void setNeedsReset( boolean needReset ) {
        this.needsReset = needReset;
    }

    public boolean needsReset() {
        return needsReset;
    }

    public boolean hasSpecialElements() {
        return hasSpecialElements;
    }

    public void setPrintedOnce( boolean printedOnce ) {
        this.printedOnce = printedOnce;
    }

    public boolean isPrintedOnce() {
        return printedOnce;
    }

    /**
     * Clears the cached values of the text parts and field elements of this band.
     */
    void clearFormulas() {
        // Text parts and field values are set to null so they are evaluated again on the next
        // pass.
        for( ElementState element : elementRenderers ) {
            Element e = element.getElement();
            switch( e.getType() ) {
                case 35:
                    Text t = (Text)e;
                    FormulaField suppressIfDuplicatedFormula = t.getSuppressIfDuplicatedFormula();
                    // Paragraph lines are cleared as well when suppress-if-duplicated is set
                    // directly or through a non-empty formula.
                    boolean removeLinesToo = t.isSuppressIfDuplicated()
                            || ( suppressIfDuplicatedFormula != null && !suppressIfDuplicatedFormula.isEmpty() );
                    for( int p = 0; p < t.getParagraphCount(); p++ ) {
                        Paragraph para = t.getParagraph( p );
                        for( int j = 0; j < para.getPartCount(); j++ ) {
                            ParagraphUpdater.setElementValue( para.getPart( j ), null );
                        }
                        if( removeLinesToo ) {
                            ParagraphUpdater.clearParagraphLines( para );
                        }
                    }
                    break;
                case 36:
                    ParagraphUpdater.setElementValue( e, null );
                    break;
                default:
                    break;
            }
        }
    }
}
