package com.inet.report.adhoc.designer.layouter;

import com.inet.lib.util.ColorUtils;
import com.inet.report.adhoc.designer.RenderedElement;
import com.inet.report.adhoc.designer.RenderedElementStyle;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.html.HtmlUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Layouts a subreport.
 */
public class SubreportLayout
{

  @Nonnull
  private final String elementId;
  @Nonnull
  private final ContainerLayout section;
  @Nonnull
  private final RenderedElement resultElement;
  @Nonnull
  private final List<@Nonnull RenderedElement> elements = new ArrayList<>();
  @Nonnull
  private final List<@Nonnull RenderedElementStyle> styles = new ArrayList<>();
  @Nonnull
  private PageContent state;

  /**
   * @param rendererId The renderer ID for the element.
   * @param left The left position of the layouter in pixels.
   * @param top The top position of the layouter in pixels.
   * @param width The width inside of the layouter in pixels.
   * @param height The height inside of the layouter in pixels.
   * @param adornment The adornment for the element.
   * @param linkId An optional link ID, not used for the layout.
   * @param section The section that contains the subreport.
   */
  private SubreportLayout( @Nonnull String rendererId,
                           int left,
                           int top,
                           int width,
                           int height,
                           @Nonnull Adornment adornment,
                           @Nullable String linkId,
                           @Nonnull ContainerLayout section)
  {
    this.elementId = rendererId;
    this.section = section;

    // The page state starts with the subreport ID as the base ID for resolveId.
    state = new PageContent( rendererId );

    // Adjust the top/left position by the left and top border sizes of the adornment.
    int lineWidth = HtmlUtils.round( adornment.getLineWidth() );
    int borderLeft = HtmlUtils.getBorderWidth( lineWidth, adornment.getLeftStyle() );
    int borderTop = HtmlUtils.getBorderWidth( lineWidth, adornment.getTopStyle() );
    // Example: left 50 with a 30 twip left border (2px) gives margin-left 48.
    int subreportLeft = left - HtmlUtils.twipsToPixel( borderLeft );
    int subreportTop = top - HtmlUtils.twipsToPixel( borderTop );

    // Create the element style and produce the HTML element for the top-section.
    {
      Map<String,String> containerStyle = new HashMap<>();
      containerStyle.put( "margin-left", subreportLeft + "px" );
      containerStyle.put( "width", width + "px" );
      containerStyle.put( "min-height", height + "px" );

      int backColor = adornment.getBackColor();
      if( backColor != -1 )
      {
        containerStyle.put( "background-color", ColorUtils.convertAbgrToHtmlColor( backColor ) );
      }
      RenderedElementStyle styleElement = RenderedElementStyle.forElement( elementId,
                                                                           containerStyle, adornment );
      styles.add( styleElement );
      // The div is written at the border-adjusted top, with class "sr".
      String html = ContainerLayout.renderDiv( elementId, subreportTop, styleElement.getClassName(),
                                               null, null, "sr" );
      // Anchored to the containing section's renderer ID, not its link ID, using the section's
      // hasLink() flag.
      resultElement = RenderedElement.forElement( section.getRendererID(), elementId, html, section.hasLink() );
    }
  }

  public static SubreportLayout create( @Nonnull String rendererId,
                                        int left,
                                        int top,
                                        int width,
                                        int height,
                                        @Nonnull Adornment adornment,
                                        @Nullable String linkId,
                                        @Nonnull ContainerLayout section )
  {
    return new SubreportLayout( rendererId, left, top, width, height, adornment, linkId, section );
  }

  @Nonnull
  public RenderedElement getResultElement()
  {
    return resultElement;
  }

  @Nonnull
  public List<@Nonnull RenderedElement> getElements()
  {
    return Collections.unmodifiableList( elements );
  }

  @Nonnull
  public List<@Nonnull RenderedElementStyle> getStyles()
  {
    return Collections.unmodifiableList( styles );
  }

  @Nonnull
  public ContainerLayout getSection()
  {
    return section;
  }

  @Nonnull
  public PageContent getState()
  {
    return state;
  }

  public void addSection( @Nonnull ContainerLayout section )
  {
    // Sections are anchored to the state's current ID, or to the subreport ID when that resolves
    // to the base.
    String anchorId = state.resolveId( section.getRendererID() );
    elements.add( section.toRenderedElement( anchorId, true ) );
    // The section element comes first, followed by its children.
    elements.addAll( section.getElements() );
    styles.addAll( section.getStyles() );
    // Feeds the section bottom (top plus height) into the running height of the page state.
    state.updateHeight( section.getBottom() );
  }

  public void finish()
  {
    // no-op
  }
}
