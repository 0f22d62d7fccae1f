package com.inet.html.views;

import com.inet.html.ViewPainter;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Segment;
import javax.swing.text.View;

/**
 *
 * This view implements style <html>content:</html> inserts to the document DOM tree. The children of
 * this element are ignored.
 * <h2>Note:</h2>
 * The {@link #setStartAndEndOffset(int, int)} is still used so that the view covers one offset of the document.
 *
 */
public class InsertedContentView extends ContentView implements Cloneable
{

  /** The inserted content element. */
  private String newContent;

  /**
   * Creates a new {@link InsertedContentView}.
   *
   * @param elem the content element
   */
  public InsertedContentView( Element elem )
  {
    super( elem );

    int offset = elem.getStartOffset();
    // The generated text is not in the document, so the view is given a single character of model
    // space at the element start.
    setStartAndEndOffset( offset, offset + 1 );
  }

  /**
   * Creates a new InsertedContentView object.
   *
   * @param insert The element that is the parent of this view and carries the content input objects.
   * @param painter The custom painter for this element. The painter and style will be linked together in the
   *          {@link InetHtmlDocument}
   */
  public InsertedContentView( Element insert, ViewPainter painter )
  {
    super( insert, painter );

    int offset = insert.getStartOffset();
    setStartAndEndOffset( offset, offset + 1 );
  }

  /**
   * Create a new {@link InsertedContentView} using a content painter.
   *
   * @param elem The element the should be used for attributes and other content sources.
   * @param painter The painter for the style.
   * @param contentPainter The painter that is used for this view.
   */
  public InsertedContentView( Element elem, ViewPainter painter, ContentPainter contentPainter )
  {
    super( elem, painter, contentPainter );

    int offset = elem.getStartOffset();
    setStartAndEndOffset( offset, offset + 1 );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setParent( View parent )
  {
    super.setParent( parent );
    if( parent != null )
    {
      // Pre-layout runs as soon as the view is attached, so the inserted text is measured on the
      // first layout.
      performPreLayout();
    }
  }

  /**
   * Sets the value given by the method <html>content(some-value)</html> that should be added to this element.
   *
   * @param content The value for <html>content()</html>
   */
  public void setNewContent( String content )
  {
    // The content is trimmed on storage; a null argument throws here.
    newContent = content.trim();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getText() throws BadLocationException
  {
    // An empty string is returned before any content is set, so text painting never sees null.
    return newContent != null ? newContent : "";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Segment getSegment() throws BadLocationException
  {
    // Each call builds a new character array from the current content, so the segment never shares
    // state with the view.
    return new Segment( getText().toCharArray(), 0, getText().length() );
  }

  /**
   * Returns the preferred span as minimum span.
   *
   * @see javax.swing.text.View#getMinimumSpan(int)
   */
  @Override
  public float getMinimumSpan( int axis )
  {
    // The minimum span equals the preferred span, so the inserted text is never shrunk or wrapped
    // by layout.
    return getPreferredSpan( axis );
  }

  @Override
  public String toString()
  {
    return "InsertedContent \"" + newContent + "\"";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getTextLength()
  {
    // This length counts the inserted text, not the one-character document range; it fails with a
    // null pointer before any content is set.
    return newContent.length();
  }

}
