/*
 * Builds the HTML for one report section. The constructor registers a CSS style for a relatively
 * positioned block with the given width, minimum height and optional background. The add methods
 * then collect the rendered elements and styles of tables, images, cells, subreport rows, lines
 * and boxes placed inside it, and register each child under the container's link ID, or under its
 * renderer ID when there is none. toRenderedElement produces the section's own div. It adds an
 * outer wrapper and a spacer when the section starts more than one pixel below baseTop, or when it
 * is inline without a separate link. The static helpers for divs, locations and line or box styles
 * are also called from TableLayout and SubreportLayout.
 */
package com.inet.report.adhoc.designer.layouter;

import com.inet.lib.util.ColorUtils;
import com.inet.report.adhoc.designer.RenderedElement;
import com.inet.report.adhoc.designer.RenderedElementStyle;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.html.HtmlUtils;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Layouts a section.
 */
public class ContainerLayout
{

  /**
   * Used as the id of the wrapper div, as the key of the container style, and as the parent ID of
   * children when no link ID is set.
   */
  @Nonnull
  private final String rendererId;
  /**
   * Null for create; set to rendererId itself by createInline, and to the given ID by the two
   * WithLink factories; being non-null decides hasLink, being another ID decides hasDistinctLink.
   */
  @Nullable
  private final String linkId;
  /**
   * Reference position compared against top; their difference is the height of the blank area
   * above the section.
   */
  private final int baseTop;
  /**
   * Top of the section; with height it gives getBottom, and it is the margin-top of the location
   * div when the link is distinct.
   */
  private final int top;
  private final int width;
  private final int height;
  /**
   * Set only by the two Inline factories; an inline container without a distinct link always gets
   * the wrapper div in toRenderedElement.
   */
  private final boolean inline;
  /**
   * CSS class of the container style from the constructor, written on the inner section div.
   */
  @Nonnull
  private final String className;

  /**
   * Child elements in the order they were added; exposed only as a read-only view.
   */
  @Nonnull
  private final List<@Nonnull RenderedElement> elements = new ArrayList<>();
  /**
   * The first entry is always the container's own style, followed by the styles of its children in
   * the order they were added.
   */
  @Nonnull
  private final List<@Nonnull RenderedElementStyle> styles = new ArrayList<>();

  private ContainerLayout( @Nonnull String rendererId,
                           @Nullable String linkId,
                           int baseTop,
                           int leftMargin,
                           int top,
                           int width,
                           int height,
                           int backColor,
                           boolean inline)
  {
    this.rendererId = rendererId;
    this.linkId = linkId;
    this.baseTop = baseTop;
    this.top = top;
    this.width = width;
    this.height = height;
    this.inline = inline;

    Map<String,String> containerStyle = new HashMap<>();
    containerStyle.put( "position", "relative" );
    containerStyle.put( "width", width + "px" );
    // min-height rather than height lets the section grow taller than the given height when its
    // content needs more room.
    containerStyle.put( "min-height", height + "px" );
    // -1 means no background color, so the property is left out.
    if( backColor != -1 )
    {
      containerStyle.put( "background-color", ColorUtils.convertAbgrToHtmlColor( backColor ) );
    }
    RenderedElementStyle containerStyleElement = RenderedElementStyle.forElement( this.rendererId, containerStyle );
    styles.add( containerStyleElement );
    // Taken from the generated style so that the section div written later references exactly this
    // style.
    className = containerStyleElement.getClassName();
  }

  @Nonnull
  public static ContainerLayout create( @Nonnull String rendererId,
                                        int baseTop,
                                        int leftMargin,
                                        int top,
                                        int width,
                                        int height,
                                        int backColor )
  {
    // A plain container has no link ID and is not inline.
    return new ContainerLayout( rendererId,
                                null,
                                baseTop, leftMargin,
                                top,
                                width,
                                height,
                                backColor,
                                false );
  }

  @Nonnull
  public static ContainerLayout createWithLink( @Nonnull String rendererId,
                                                @Nonnull String linkId,
                                                int baseTop,
                                                int leftMargin,
                                                int top,
                                                int width,
                                                int height,
                                                int backColor )
  {
    return new ContainerLayout( rendererId, linkId, baseTop, leftMargin, top, width, height, backColor, false );
  }

  @Nonnull
  public static ContainerLayout createInline( @Nonnull String rendererId,
                                              int baseTop,
                                              int leftMargin,
                                              int top,
                                              int width,
                                              int height,
                                              int backColor )
  {
    // The renderer ID doubles as the link ID, so hasLink is true but hasDistinctLink is false.
    return new ContainerLayout( rendererId, rendererId, baseTop, leftMargin, top, width, height, backColor, true );
  }

  @Nonnull
  public static ContainerLayout createInlineWithLink( @Nonnull String rendererId, @Nonnull String linkId,
                                                      int baseTop,
                                                      int leftMargin,
                                                      int top,
                                                      int width,
                                                      int height,
                                                      int backColor )
  {
    return new ContainerLayout( rendererId, linkId, baseTop, leftMargin, top, width, height, backColor, true );
  }

  public void finish()
  {
    // no op
  }

  /**
   * @return The top position if the container has a link and is not standalone, otherwise 0
   */
  public int getIndent()
  {
    // Example: a createInline container with baseTop 100 and top 101 is standalone, so this
    // returns 0; with top 130 the gap is 30, it is not standalone, and this returns 130.
    return hasLink() && !isStandalone() ? top : 0;
  }

  private boolean hasDistinctLink()
  {
    // True only when a link ID is set and it is not the renderer ID, which createInline passes as
    // the link.
    return linkId != null && linkId != rendererId;
  }

  @Nonnull
  private String getLinkId()
  {
    // Parent ID under which every child element from the add methods is registered.
    return linkId != null ? linkId : rendererId;
  }

  public boolean hasLink()
  {
    return linkId != null;
  }

  @Nonnull
  public String getRendererID()
  {
    return rendererId;
  }

  public int getBottom()
  {
    // Example: top 130 and height 40 give 170; SubreportLayout feeds this value into its
    // PageContent height.
    return top + height;
  }

  private boolean isStandalone()
  {
    // A gap of 0 or 1 pixel counts as no area above.
    boolean hasAreaAbove = top - baseTop > 1;
    return !hasAreaAbove && inline && !hasDistinctLink();
  }

  @Nonnull
  public RenderedElement toRenderedElement( @Nonnull String elementId, boolean hidePage )
  {
    String html;
    // Example: baseTop 100 and top 130 give indent 30, so there is area above and a wrapper is
    // needed; top 101 gives 1, which needs a wrapper only for an inline container without a
    // distinct link.
    int indent = top - baseTop;
    boolean hasAreaAbove = indent > 1;
    boolean needsWrapper = hasAreaAbove || inline && !hasDistinctLink();

    if( !needsWrapper )
    {
      MemoryStream height = new MemoryStream();
      // With a distinct link, the renderer ID goes on a location div offset by top, which holds
      // the section div; the other branch writes no location div and so no margin.
      if( hasDistinctLink() )
      {
        writeLocation( height, rendererId, top, "sec" );
        writeLink( height, null, className, null, null );
        height.writeASCII( "</div>" );
      }
      else
      {
        // the section div itself carries the renderer ID
        String divClassName = "sec " + className;
        writeLink( height, rendererId, divClassName, null, null );
      }
      html = height.toString();
    }
    else
    {
      MemoryStream stream = new MemoryStream();
      // The wrapper carries the renderer ID and reserves indent plus height, for example 30 + 40
      // gives min-height 70px; vertical overflow scrolls, horizontal overflow is clipped.
      stream.writeASCII( "<div id='" );
      stream.writeASCII( rendererId );
      stream.writeASCII( "' style='min-height:" );
      stream.writeIntAsString( indent + height );
      stream.writeASCII( "px;" );
      stream.writeASCII( "overflow-y:auto;" );
      stream.writeASCII( "overflow-x:hidden" );
      stream.writeASCII( "'>" );

      if( hasAreaAbove )
      {
        // The spacer fills the blank area above with a block of the container's width and the
        // indent's height, inside its own location div.
        writeLocation( stream, null, 0, "sec" );
        writeSpacer( stream, width, indent );
        stream.writeASCII( "</div>" );
      }
      // The spacer already covers any area above, so the margin-top is 0.
      writeLocation( stream, null, 0, "sec" );
      writeLink( stream, null, className, null, null );
      // The first tag closes the location div, the second the outer wrapper opened above.
      stream.writeASCII( "</div>" );
      stream.writeASCII( "</div>" );
      html = stream.toString();
    }
    // hidePage is passed negated as the element's flag.
    return RenderedElement.forElement( elementId, rendererId, html, !hidePage );
  }

  /**
   * Writes an empty div of class sec whose width and min-height reserve space; toRenderedElement
   * passes the indent here, not the container height.
   */
  private void writeSpacer( @Nonnull MemoryStream stream, int width, int height )
  {
    stream.writeASCII( "<div class='" );
    stream.writeASCII( "sec" );
    stream.writeASCII( "' style='width:" );
    stream.writeIntAsString( width );
    stream.writeASCII( "px; min-height:" );
    stream.writeIntAsString( height );
    stream.writeASCII( "px;'></div>" );
  }

  @Nonnull
  public List<@Nonnull RenderedElement> getElements()
  {
    // Read-only view, so elements added later also show through it.
    return Collections.unmodifiableList( elements );
  }

  @Nonnull
  public List<@Nonnull RenderedElementStyle> getStyles()
  {
    return Collections.unmodifiableList( styles );
  }

  public void addTable( @Nonnull TableLayout table )
  {
    // The table's HTML is taken as written so far, so closeTable must have run first, or the
    // table, anchor and location tags stay open.
    elements.add( table.toRenderedElement( getLinkId(), hasLink() ) );
    styles.addAll( table.getStyles() );
  }

  public void addFragment( @Nonnull ImageLayout fragment )
  {
    elements.add( fragment.toRenderedElement( getLinkId(), hasLink() ) );
    styles.add( fragment.getStyle() );
  }

  public void addCell( @Nonnull HtmlBoxBuilder cellLayout )
  {
    // The cell's own element goes before the elements nested in it.
    elements.add( cellLayout.toRenderedElement( getLinkId(), hasLink() ) );
    elements.addAll( cellLayout.getRenderedElements() );
    styles.addAll( cellLayout.getElementStyles() );
  }

  public void addRow( @Nonnull SubreportLayout subreportLayout )
  {
    // The subreport's positioned div goes first, then the elements of the sections added to it.
    elements.add( subreportLayout.getResultElement() );
    elements.addAll( subreportLayout.getElements() );
    styles.addAll( subreportLayout.getStyles() );
  }

  public void addLine( @Nonnull String id,
                       int left,
                       int top,
                       int width,
                       int height,
                       @Nonnull Adornment adornment )
  {
    // The style holds left, width and height; top is applied as the margin-top of the location div
    // instead.
    RenderedElementStyle style = createLineStyle( id, left, width, height, adornment );
    styles.add( style );

    String lineHtml = renderDiv( id, top, style.getClassName(), null, null, "ln" );
    // Lines are registered under the container's link ID, like the other children.
    RenderedElement line = RenderedElement.forElement( getLinkId(), id, lineHtml, hasLink() );
    elements.add( line );
  }

  @Nonnull
  static RenderedElementStyle createLineStyle(
                                               @Nonnull String id,
                                               int left,
                                               int width,
                                               int height,
                                               @Nonnull Adornment adornment )
  {
    Map<String,String> lineStyle = new HashMap<>();
    lineStyle.put( "margin-left", left + "px" );
    lineStyle.put( "width", width + "px" );
    lineStyle.put( "height", height + "px" );
    // Clips anything that would exceed the given width and height.
    lineStyle.put( "overflow", "hidden" );
    return RenderedElementStyle.forElement( id, lineStyle, adornment );
  }

  public void addBox( @Nonnull String id,
                      int left,
                      int top,
                      int width,
                      int height,
                      @Nonnull Adornment adornment,
                      @Nullable String href,
                      @Nullable String target )
  {
    RenderedElementStyle style = createBoxStyle( id, left, width, height, adornment );
    styles.add( style );

    String boxHtml = renderDiv( id, top, style.getClassName(), href, target, "box" );
    RenderedElement box = RenderedElement.forElement( getLinkId(), id, boxHtml, hasLink() );
    elements.add( box );
  }

  @Nonnull
  static RenderedElementStyle createBoxStyle( @Nonnull String id,
                                              int left,
                                              int width,
                                              int height,
                                              @Nonnull Adornment adornment )
  {
    int horizontalBorders;
    int verticalBorders;
    {
      // Border widths are derived in twips from the adornment's line width and each side's style,
      // summed per axis, and converted to pixels below.
      int lineWidth = HtmlUtils.round( adornment.getLineWidth() );
      int borderLeft = HtmlUtils.getBorderWidth( lineWidth, adornment.getLeftStyle() );
      int borderTop = HtmlUtils.getBorderWidth( lineWidth, adornment.getTopStyle() );
      int borderRight = HtmlUtils.getBorderWidth( lineWidth, adornment.getRightStyle() );
      int borderBottom = HtmlUtils.getBorderWidth( lineWidth, adornment.getBottomStyle() );
      horizontalBorders = borderLeft + borderRight;
      verticalBorders = borderTop + borderBottom;
    }

    // Subtracting the borders keeps the outer size at width by height, since CSS width and height
    // exclude borders by default; if the borders convert to 2 pixels, a width of 100 becomes 98.
    int calWidth = width - HtmlUtils.twipsToPixel( horizontalBorders );
    int calHeight = height - HtmlUtils.twipsToPixel( verticalBorders );

    Map<String,String> adornmentStyle = new HashMap<>();
    adornmentStyle.put( "overflow", "hidden" );
    adornmentStyle.put( "margin-left", left + "px" );
    adornmentStyle.put( "width", calWidth + "px" );
    adornmentStyle.put( "height", calHeight + "px" );
    int backColor = adornment.getBackColor();
    if( backColor != -1 )
    {
      adornmentStyle.put( "background-color", ColorUtils.convertAbgrToHtmlColor( backColor ) );
    }

    return RenderedElementStyle.forElement( id, adornmentStyle, adornment );
  }

  @Nonnull
  static String renderDiv( @Nonnull String id,
                           int top,
                           @Nonnull String className,
                           @Nullable String href,
                           @Nullable String target,
                           @Nullable String divClass )
  {
    // Returns writeDiv's output as a string for callers that store the HTML in a RenderedElement.
    MemoryStream stream = new MemoryStream();
    writeDiv( stream, id, top, className, href, target, divClass );
    return stream.toString();
  }

  static void writeDiv( @Nonnull MemoryStream stream,
                        @Nonnull String id,
                        int top,
                        @Nonnull String className,
                        @Nullable String href,
                        @Nullable String target,
                        @Nullable String divClass )
  {
    // A location div with id, margin-top and class loc plus divClass wraps the inner styled div,
    // which is optionally inside a link; the last tag closes the location div.
    writeLocation( stream, id, top, divClass );
    writeLink( stream, null, className, href, target );
    stream.writeASCII( "</div>" );
  }

  private static void writeLink( @Nonnull MemoryStream stream,
                                 @Nullable String id,
                                 @Nonnull String className,
                                 @Nullable String href,
                                 @Nullable String target )
  {
    // With an href the id goes on the anchor and the div gets none; without one, any id goes on
    // the div. For example, id and href both null give a bare div with only the class.
    boolean hasLink = href != null;
    boolean hasId = id != null;
    if( hasLink )
    {
      stream.writeASCII( "<a" );
      if( hasId )
      {
        stream.writeASCII( " id='" );
        stream.writeASCII( id );
        stream.write( '\'' );
      }
      stream.writeASCII( " href='" );
      writeAttributeValue( stream, href );
      // The anchor always opens in a new window through _blank; the target parameter is instead
      // written below as the title tooltip.
      stream.writeASCII( "' style='text-decoration:none' target='_blank'>" );
    }

    stream.writeASCII( "<div" );
    if( hasId && !hasLink )
    {
      stream.writeASCII( " id='" );
      stream.writeASCII( id );
      stream.write( '\'' );
    }
    stream.writeASCII( " class='" );
    stream.writeASCII( className );
    if( target != null )
    {
      stream.writeASCII( "' title='" );
      writeAttributeValue( stream, target );
    }
    stream.writeASCII( "'></div>" );

    if( hasLink )
    {
      stream.writeASCII( "</a>" );
    }
  }

  /**
   * Escapes the characters that could end or break a quoted attribute value; for example a&b'c
   * becomes a&amp;b&#39;c. The output is UTF-8, so other characters pass through unchanged.
   */
  private static void writeAttributeValue( @Nonnull MemoryStream stream, @Nonnull String value )
  {
    StringBuilder builder = new StringBuilder( value.length() );
    for( int i = 0; i < value.length(); i++ )
    {
      char c = value.charAt( i );
      switch( c )
      {
        case '&':
          builder.append( "&amp;" );
          break;
        case '<':
          builder.append( "&lt;" );
          break;
        case '>':
          builder.append( "&gt;" );
          break;
        case '\'':
          builder.append( "&#39;" );
          break;
        case '"':
          builder.append( "&quot;" );
          break;
        default:
          builder.append( c );
      }
    }
    stream.writeUTF8( builder.toString() );
  }

  static void writeLocation( @Nonnull MemoryStream stream,
                             @Nullable String id, int top,
                             @Nullable String className )
  {
    // Opens a div of class loc plus an optional class, offset by margin-top, and leaves it open
    // for the caller to close. Example: id null, top 0 and class sec give <div class='loc sec'
    // style='margin-top:0px'>.
    stream.writeASCII( "<div" );
    if( id != null )
    {
      stream.writeASCII( " id='" );
      stream.writeASCII( id );
      stream.write( '\'' );
    }
    stream.writeASCII( " class='" );
    stream.writeASCII( "loc" );
    if( className != null )
    {
      stream.write( ' ' );
      stream.writeASCII( className );
    }
    stream.writeASCII( "' style='margin-top:" );
    stream.writeIntAsString( top );
    stream.writeASCII( "px" );
    stream.writeASCII( "'>" );
  }

}
