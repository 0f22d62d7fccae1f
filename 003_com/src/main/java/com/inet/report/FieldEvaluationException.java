package com.inet.report;

import com.inet.lib.list.ObjectList;

/**
 * Thrown if the total page count is needed but not known yet.
 * It remembers the state of the renderer so that the element can be rendered later with {@link #write(int)}.
 */
public class FieldEvaluationException extends RuntimeException
{
  private static final long serialVersionUID = -3915032063952167054L;

  /**
   * the element that is rendered later
   */
  Element element;

  /**
   * saved value of the renderer
   */
  int savedPage;

  private int savedFlag;

  /**
   * page to use instead of the page given to write, -1 if not set
   */
  int forcedPage = -1;

  private int savedOffset;

  private int savedIndex;

  private ReportRenderer context;

  private int yPosition;

  Object pendingData;

  /**
   * Create an exception and remember the current state of the renderer.
   * 
   * @param renderer the renderer
   */
  public FieldEvaluationException( ReportRenderer renderer )
  {
    // The constructor registers this object with the renderer's deferred list and marks
    // pagination, even if the exception is never thrown.
    super( "Total Page Count not supported in this context." );
    if( renderer.getDeferredErrors() == null )
    {
      renderer.setDeferredErrors( new ObjectList() );
    }
    renderer.getDeferredErrors().addElement( this );
    renderer.setPaginationTriggered( true );
    // The page, offset, row and counter are saved so that write can restore them later.
    savedPage = renderer.maxPage;
    savedFlag = renderer.pageCount;
    savedOffset = renderer.currentY;
    context = renderer;
    savedIndex = renderer.getDataCursor().getCurrentRow();
  }

  void write( int page ) throws ReportException
  {
    // Nothing is rendered until element has been set.
    if( element == null )
    {
      return;
    }
    context.maxPage = savedPage;
    context.currentY = savedOffset;
    context.pageCount = savedFlag;
    context.getDataCursor().setCurrentRow( savedIndex );
    context.updateFormulaFields( context.formulaFields, 0 );
    // forcedPage takes precedence over the page passed in.
    context.setPageOffset( forcedPage != -1 ? forcedPage : page );

    if( element.canGrow )
    {
      // Example: printPass 1000, savedOffset 300 and y 50 give 650.
      yPosition = context.printPass - savedOffset - element.y;
    }
    else
    {
      yPosition = element.height;
    }

    // Only type 35 (Text) and type 36 (FieldElement) are laid out; other types do nothing.
    switch( element.type )
    {
      case 35:
        context.layoutText( (Text)element, yPosition );
        break;

      case 36:
        context.layoutFieldElement( (FieldElement)element, yPosition );
        break;

      default:
        break;
    }
    element.rendered = false;
  }
}
