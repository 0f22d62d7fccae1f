package com.inet.report.adhoc.designer;

import com.inet.annotations.JsonData;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A rendered element of a page or the page itself.
 */
@JsonData
public class RenderedElement {


  /**
   * Unique within the document. It is also the CSS class name of the element's style, so renaming
   * it detaches the style.
   */
  @Nonnull
  private String rendererID;

  @Nullable
  private String parentRendererID;

  @Nonnull
  private String html;


  /**
   * Creates a identifier for a page at the provided index.
   *
   * @param pageIndex
   *          the zero based index of the page
   * @return the identifier for a page at the provided index
   */
  @Nonnull
  public static String createRendererID( int pageIndex ) {
    // Page IDs have the form page_<index>; for example, index 3 gives "page_3".
    return String.format( "page_%d", pageIndex );
  }

  /**
   * Creates a identifier for an element of a record on a page.
   *
   * @param reportPart
   *          the designer id of the element
   * @param record
   *          the record index the element belongs to
   * @param pageIndex
   *          the index of the page
   * @return the identifier for the element
   */
  @Nonnull
  public static String createRendererID( @Nonnull String reportPart, int record, int pageIndex ) {
    // For example, part "text1", record 5 and page 2 give "text1_5_2".
    return String.format( "%s_%d_%d", reportPart, record, pageIndex );
  }

  /**
   * Creates a identifier for a subreport element.
   *
   * @param parentOfSubReportRendererID
   *          the identifier of the element that contains the subreport
   * @param subreportPart
   *          the designer id of the element
   * @param record
   *          the record index the element belongs to
   * @param pageIndex
   *          the index of the page
   * @return the identifier for a subreport element
   */
  @Nonnull
  public static String createRendererID( @Nonnull String parentOfSubReportRendererID, @Nonnull String subreportPart, int record, int pageIndex ) {
    // Appends everything from the first underscore of the parent ID, so the subreport ID carries
    // the parent's suffix. For example, parent "box_5_2", part "sub", record 0 and page 2 give
    // "sub_0_2" + "_5_2" = "sub_0_2_5_2". The parent ID must contain an underscore; otherwise
    // indexOf returns -1 and substring throws.
    String subreportID = createRendererID( subreportPart, record, pageIndex ) +
      parentOfSubReportRendererID.substring( parentOfSubReportRendererID.indexOf( '_' ) );
    return subreportID;
  }


  /**
   * Create a new rendered element for a rendered page.
   *
   * @param pageIndex
   *          the zero based index within the document
   * @return a new rendered element for a rendered page.
   */
  @Nonnull
  public static RenderedElement forPage( int pageIndex ) {
    String rendererID = createRendererID( pageIndex );
    // The ID is used as both the element id and its CSS class, matching the class name that
    // RenderedElementStyle derives from the same ID.
    String html = String.format( "<div id='%s' class='%s'></div>", rendererID, rendererID );
    // A page is created with a null parent; forElement always passes a parent ID.
    return new RenderedElement( null, rendererID, html );
  }

  /**
   * Create a new rendered element.
   *
   * @param parentRendererID
   *          the id of the parent rendered element
   * @param rendererID
   *          the id that identifies the rendered element within the document
   * @param html
   *          the html to render this
   * @return a new rendered element.
   */
  @Nonnull
  public static RenderedElement forElement( @Nonnull String parentRendererID, @Nonnull String rendererID, @Nonnull String html ) {
    return new RenderedElement( parentRendererID, rendererID, html );
  }

  /**
   * For serialization purpose. Do not use directly.
   */
  @SuppressWarnings("unused")
  private RenderedElement() {

  }

  /**
   * Create a new rendered element.
   *
   * @param parentRendererID
   *          the id of the parent rendered element, <code>null</code> for a page
   * @param rendererID
   *          the unique id of this element
   * @param html
   *          the html to create this element
   */
  private RenderedElement( @Nullable String parentRendererID, @Nonnull String rendererID, @Nonnull String html ) {
    this.parentRendererID = parentRendererID;
    this.rendererID = rendererID;
    this.html = html;
  }

  /**
   * The id of the parent rendered element.
   *
   * @return the id of the parent rendered element, <code>null</code> for a page
   */
  @Nullable
  public String getParentRendererID() {
    return parentRendererID;
  }

  /**
   * The id that identifies the rendered element within the document.
   *
   * @return the rendererID the id that identifies the rendered element within the document
   */
  @Nonnull
  public String getRendererID() {
    return rendererID;
  }

  /**
   * Get the generated html for this element
   *
   * @return the html
   */
  @Nonnull
  public String getHTML() {
    return html;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    // All three fields take part, so elements with equal IDs but different HTML are not equal.
    return Objects.hash( html, parentRendererID, rendererID );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals( @Nullable Object obj ) {
    if( this == obj ) {
      return true;
    }
    if( obj == null ) {
      return false;
    }
    if( getClass() != obj.getClass() ) {
      return false;
    }
    RenderedElement other = (RenderedElement)obj;
    return Objects.equals( html, other.html )
      && Objects.equals( parentRendererID, other.parentRendererID )
      && Objects.equals( rendererID, other.rendererID );
  }
}
