package com.inet.report.renderer.base;

import com.inet.report.AbstractPictureElement;
import com.inet.report.CrossTab;
import com.inet.report.Element;
import com.inet.report.FieldElement;
import com.inet.report.FormulaEvaluator;
import com.inet.report.FormulaField;
import com.inet.report.InteractiveSorting;
import com.inet.report.Paragraph;
import com.inet.report.ReportRenderState;
import com.inet.report.Section;
import com.inet.report.Text;
import com.inet.report.renderer.thread.SessionLocator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One cell on page, filled with the elements of a section
 */
public class RenderCell extends RegionPageFlags {

  /**
   * Holds state data of elements in this cell.
   */
  private final RenderItem<? extends Element>[] elementRenderers;

  /**
   * Owner layout; its section count and bottom-of-page state decide evaluateAtBottomOfPage for
   * this cell.
   */
  private final AreaRenderer layout;

  private final Section section;

  private boolean printed;

  private int groupHeight;

  private boolean hidden;

  // true if we have formulas and need to invalidate the cell for the next run
  // or if we have data bound elements that will change for a second run
  private boolean hasDynamicContent;

  private boolean pendingRefresh;

  /**
   * @param layout the owner layout of this cell
   * @param sr the section source of this cell
   */
  public RenderCell( AreaRenderer layout, Section sr ) {
    // Renderers are built in the order of sr.getElements(), so getElementRenderer(i) matches the
    // i-th element of the section.
    super( sr );
    this.layout = layout;
    this.section = sr;
    Element[] elements = sr.getElements();
    @SuppressWarnings( "unchecked" )
    RenderItem<? extends Element>[] elementHolders = new RenderItem[elements.length];
    this.elementRenderers = elementHolders;
    // The current session is only looked up when there is at least one element to register.
    if( elements.length > 0 ) {
      RenderSession session = SessionLocator.getCurrent();
      for( int i = 0; i < elements.length; i++ ) {
        Element element = elements[i];
        // Passing this as owner lets createElementRenderer set hasDynamicContent while the cell is
        // still being constructed.
        elementHolders[i] = createElementRenderer( session, this, element );
      }
    }
  }

  /**
   * Create an applicable renderer for this element and register it to the session.
   * 
   * @param session the session the element is registered to.
   * @param owner the parent of this renderer
   * @param e the report element
   * @return the renderer
   */
  @Nonnull
  public static RenderItem<? extends Element> createElementRenderer( @Nonnull RenderSession session,
                                                                     @Nullable RenderCell owner,
                                                                     @Nonnull Element e ) {
    RenderItem<? extends Element> elRenderer;
    // Every branch must assign elRenderer; an unlisted element type throws, so a new type needs
    // its own case here.
    switch( e.getType() ) {
      case 36:
        elRenderer = new RenderContext( owner, (FieldElement)e );
        markDynamic( owner );
        break;
      // Falls through to the next case and gets the same renderer, but also marks the owner
      // dynamic.
      case 48:
        // this picture type marks the cell as dynamic too
        markDynamic( owner );
      case 46:
        elRenderer = new RenderElement( owner, (AbstractPictureElement)e );
        break;
      case 49:
        elRenderer = new CrossTabState( owner, (CrossTab)e );
        // Mark cell as dynamic
        markDynamic( owner );
        break;
      case 35:
        TextRenderer state = new TextRenderer( owner, (Text)e );
        elRenderer = state;
        Text text = (Text)e;
        // if any paragraph part is of type 60 we mark the cell as dynamic
        loopParagraphs:
        for( int i = 0; i < text.getParagraphCount(); i++ ) {
          Paragraph paragraph = text.getParagraph( i );
          for( int k = 0; k < paragraph.getPartCount(); k++ ) {
            if( paragraph.getPart( k ).getType() == 60 ) {
              markDynamic( owner );
              break loopParagraphs;
            }
          }
        }
        break;
      case 72:
        elRenderer = new BarcodeRenderer( owner, (InteractiveSorting)e );
        break;
      case 39:
      case 42:
      case 68:
        // These types share the plain renderer but, unlike the next group, mark the cell dynamic.
        elRenderer = new RenderItem<Element>( owner, e );
        //Mark the cell as dynamic
        markDynamic( owner );
        break;
      case 37:
      case 38:
      case 70:
      case 71:
        elRenderer = new RenderItem<Element>( owner, e );
        break;
      default:
        throw new IllegalStateException( "Unknown elment type: " + e.getType() );
    }
    // Registration happens for every renderer, including those created with a null owner.
    session.putElementState( e, elRenderer );
    return elRenderer;
  }

  /**
   * A null owner means the renderer has no cell, so there is nothing to mark.
   */
  private static void markDynamic( @Nullable RenderCell owner ) {
    if( owner != null ) {
      owner.hasDynamicContent = true;
    }
  }

  /**
   * Get the owner layout of this cell.
   * 
   * @return layout
   */
  AreaRenderer getLayout() {
    return layout;
  }

  /**
   * @return the section source of this cell.
   */
  public Section getSection() {
    return section;
  }

  /**
   * @param index index of the element
   * @return the RenderItem of this element
   */
  public RenderItem<? extends Element> getElementRenderer( int index ) {
    return elementRenderers[index];
  }

  /**
   * @return element count
   */
  public int getElementCount() {
    return elementRenderers.length;
  }

  /**
   * @return the overall height of the group field for this cell. 0 if not filled.
   */
  public int getGroupHeight() {
    return groupHeight;
  }

  /**
   * Set the overall height of group fields on this cell.
   * 
   * @param groupHeight the overall height of the group field for this cell. 0 if not filled.
   */
  public void setGroupHeight( int groupHeight ) {
    this.groupHeight = groupHeight;
  }

  public boolean isUnderlayFollow() {
    // Never true while this cell counts as being at the bottom of the page.
    return FormulaEvaluator.evaluateBoolean( section.getUnderlayFollowFormula(), section.getUnderlayFollow(), null )
           && !evaluateAtBottomOfPage();
  }

  public boolean isSuppressIfBlank() {
    return FormulaEvaluator.evaluateBoolean( section.getSuppressIfBlankFormula(), section.getSuppressIfBlank(), null );
  }

  /**
   * @return the section backcolor
   */
  public int getBackColor() {
    return FormulaEvaluator.evaluateInt( section.getBackColorFormula(), section.getBackColor(), null );
  }

  /**
   * @return {@code true} if this cell is at the bottom of the page
   */
  @Override
  public boolean evaluateAtBottomOfPage() {
    // With the section flag set, the cell is at the bottom unless the layout has several sections
    // and the layout itself is already at the bottom. Without the flag, only a single-section
    // layout at the bottom puts the cell there.
    if( super.evaluateAtBottomOfPage() ) {
      if( layout.getSectionCount() > 1 && layout.evaluateAtBottomOfPage() ) {
        return false;
      }
      return true;
    } else {
      return layout.getSectionCount() == 1 && layout.evaluateAtBottomOfPage();
    }

  }

  /**
   * @param hidden if this section is hidden, i.e. does not have any room in the document
   */
  public void setHidden( boolean hidden ) {
    this.hidden = hidden;
  }

  /**
   * @return if this section is hidden, i.e. does not have any room in the document
   * @deprecated use {@link #isVisible()}
   */
  @Deprecated
  public boolean isHidden() {
    return hidden;
  }

  /**
   * @return if this section is visible
   */
  public boolean isVisible() {
    return !hidden;
  }

  /**
   * Check if there is dynamic content that can only be calculated once in this cell.
   * 
   * @return true if we have formulas and need to invalidate the cell for the next run or if we have data bound
   *         elements that will change for a second run.
   */
  public boolean hasDynamicContent() {
    return hasDynamicContent;
  }

  /**
   * @param printed printed something into this cell
   */
  public void setPrinted( boolean printed ) {
    this.printed = printed;
  }

  /**
   * @return printed something into this cell
   */
  public boolean isPrinted() {
    return printed;
  }

  /**
   * Remove all old formula results from a element.
   */
  void applyElementFormulas() {
    // Only text and field elements are reset; all other element types keep their state.
    for( RenderItem<? extends Element> elementState : elementRenderers ) {
      final Element element = elementState.getElement();
      switch( element.getType() ) {
        case 35:
          Text text = (Text)element;
          FormulaField formula = text.getSuppressIfDuplicatedFormula();
          // Paragraph lists are cleared only when suppress-if-duplicated is set directly or by a
          // non-empty formula. Part values are cleared in either case.
          boolean evaluated = text.isSuppressIfDuplicated()
                              || ( formula != null && !formula.isEmpty() );
          for( int i = 0; i < text.getParagraphCount(); i++ ) {
            Paragraph paragraph = text.getParagraph( i );
            for( int k = 0; k < paragraph.getPartCount(); k++ ) {
              ReportRenderState.setElementValue( paragraph.getPart( k ), null );
            }
            if( evaluated ) {
              ReportRenderState.clearParagraphList( paragraph );
            }
          }
          break;
        case 36:
          ReportRenderState.setElementValue( element, null );
          break;
      }
    }
  }

  /**
   * @param pendingRefresh refresh the cell
   */
  public void setPendingRefresh( boolean pendingRefresh ) {
    this.pendingRefresh = pendingRefresh;
  }

  /**
   * @return refresh the cell
   */
  public boolean isPendingRefresh() {
    return pendingRefresh;
  }
}
