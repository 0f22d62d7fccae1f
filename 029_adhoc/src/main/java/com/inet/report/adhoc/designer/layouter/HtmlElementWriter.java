package com.inet.report.adhoc.designer.layouter;

import com.inet.font.layout.FontContext;
import com.inet.lib.util.ColorUtils;
import com.inet.lib.util.StringFunctions;
import com.inet.report.adhoc.designer.RenderedElement;
import com.inet.report.adhoc.designer.RenderedElementStyle;
import com.inet.report.layout.HyperlinkChunk;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.html.HtmlFontMapper;
import com.inet.report.renderer.html.HtmlUtils;
import com.inet.shared.utils.MemoryStream;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Generates the HTML of a single rendered element
 */
public class HtmlElementWriter {

  @Nonnull
  private final MemoryStream stream;

  @Nonnull
  private final String rendererID;

  private final int contentWidth;
  private final int contentHeight;

  private final int width;
  private final int height;

  @Nonnull
  private final Adornment adornment;

  @Nullable
  private final String bookmark;

  @Nullable
  private final String hyperlink;

  private final int contentStart;

  /**
   * Is currently a list item open
   */
  private boolean listItemOpen;

  /**
   * Type of the current list or null when not in a list.
   */
  private ListStyleType listStyle;

  /**
   * Paragraph alignment
   */
  private Integer alignment;

  /**
   * Current Font tag
   */
  private FontTag fontTag;

  /**
   * Current font style tag
   */
  private FontStyleTag fontStyleTag;

  /**
   * Was an empty line skipped
   */
  private boolean emptyLineSkipped;

  /**
   * Which type of line spacing was used to render the last line.
   * 0: None
   * 1: Proportional line spacing (as factor)
   * 2: Absolute line spacing
   */
  private int savedLineMode;

  /**
   * The value of {@link #spacing} that was used in the last line
   */
  private int savedSpacing;

  /**
   * The value of {@link #lineHeight} that was used in the last line
   */
  private double savedLineHeight;

  /**
   * 0: None,
   * 1: Proportional line spacing (as factor),
   * 2: Absolute line spacing
   */
  private int lineMode;

  /**
   * The line spacing if {@code != Integer.MIN_VALUE} else {@link #lineHeight} is used.
   */
  private int spacing;

  /**
   * The line spacing changed to a factor
   */
  private double lineHeight;

  @Nonnull
  private final List<@Nonnull RenderedElement> elements = new ArrayList<>();
  @Nonnull
  private final List<@Nonnull RenderedElementStyle> styles = new ArrayList<>();

  private static int computeLineMode(int lineSpacing, double lineHeight) {
    int lineMode = 0;
    // Integer.MIN_VALUE marks the absence of an absolute spacing, which then falls back to the
    // proportional factor.
    if (lineSpacing == Integer.MIN_VALUE) {
      // Factors within 0.05 of 1 are treated as normal spacing, so 1.04 yields mode 0 and no
      // line-height style.
      if (Math.abs(lineHeight - 1) > 0.05) {
        lineMode = 1;
      }
    } else {
      lineMode = 2;
    }
    return lineMode;
  }

  private HtmlElementWriter(@Nonnull String rendererID, int widthTw, int heightTw, int width, int height, @Nonnull Adornment adornment,
                            int alignment, @Nullable String bookmark, @Nullable String hyperlink, boolean useMargin) {
    this.stream = new MemoryStream();
    int lineWidth = HtmlUtils.round(adornment.getLineWidth());
    int widthL = HtmlUtils.getBorderWidth(lineWidth, adornment.getLeftStyle());
    int widthT = HtmlUtils.getBorderWidth(lineWidth, adornment.getTopStyle());
    int widthR = HtmlUtils.getBorderWidth(lineWidth, adornment.getRightStyle());
    int widthB = HtmlUtils.getBorderWidth(lineWidth, adornment.getBottomStyle());
    int hasLeft = widthL != 0 ? 1 : 0;
    int hasTop = widthT != 0 ? 1 : 0;
    int hasRight = widthR != 0 ? 1 : 0;
    int hasBottom = widthB != 0 ? 1 : 0;
    // The content size is the twip size reduced by one per present border plus that border's pixel
    // width.
    int x = widthTw - (hasLeft + HtmlUtils.twipsToPixel(widthL));
    int y = heightTw - (hasTop + HtmlUtils.twipsToPixel(widthT));
    // Padding is adjusted on the adornment before it is stored and passed into the element style
    // below.
    HtmlUtils.setPaddingIfNotZero(adornment, hasLeft, hasTop, hasRight, hasBottom);

    this.rendererID = rendererID;
    this.contentWidth = x;
    this.contentHeight = y;
    this.width = width;
    this.height = height;
    this.adornment = adornment;
    this.bookmark = bookmark;
    this.hyperlink = hyperlink;

    Map<String, String> style = new HashMap<>();
    // With a margin the element flows in the document; otherwise it is placed absolutely at the
    // computed offsets.
    if (useMargin) {
      style.put("margin-left", x + "px");
    } else {
      style.put("position", "absolute");
      style.put("left", x + "px");
      style.put("top", y + "px");
    }
    style.put("background-color", ColorUtils.convertAbgrToHtmlColor(adornment.getBackColor()));
    style.put("width", width + "px");
    style.put("height", height + "px");

    // Only values 2 and 3 set vertical content alignment; any other value leaves the default.
    switch (alignment) {
      case 2:
        style.put("align-content", "center");
        break;

      case 3:
        style.put("align-content", "end");
        break;

      default:
        break;
    }

    RenderedElementStyle rs = RenderedElementStyle.forElement(rendererID, style, adornment);
    styles.add(rs);

    stream.writeASCII("<div id='");
    stream.writeASCII(rendererID);
    stream.writeASCII("' class='");
    stream.writeASCII(rs.getClassName());
    stream.writeASCII("'>");

    // Records the position right after the opening div, used by appendLineBreak to detect that no
    // content was written yet.
    contentStart = stream.size();
  }

  public static HtmlElementWriter create(@Nonnull String rendererID, int widthTw, int heightTw, int width, int height,
                                         @Nonnull Adornment adornment, int alignment, @Nullable String bookmark,
                                         @Nullable String hyperlink, boolean useMargin) {
    return new HtmlElementWriter(rendererID, widthTw, heightTw, width, height, adornment, alignment, bookmark, hyperlink, useMargin);
  }

  /**
   * Close all elements
   */
  public void close() {
    // Closes in reverse order of opening: font inside font style inside paragraph, keeping the
    // tags properly nested.
    closeFont();
    closeFontStyle();
    closeParagraph();
    stream.writeASCII("</div>");
  }

  /**
   * Create cache RenderedElement
   *
   * @param key used to identify the element
   * @return RenderedElement with the generated HTML
   */
  @Nonnull
  public RenderedElement toElement(@Nonnull String key) {
    String html = stream.toString();
    return RenderedElement.forElement(key, rendererID, html);
  }

  /**
   * Get the nested RenderedElements
   *
   * @return List of RenderedElement
   */
  @Nonnull
  public List<@Nonnull RenderedElement> getElements() {
    return Collections.unmodifiableList(elements);
  }

  @Nonnull
  public List<@Nonnull RenderedElementStyle> getStyles() {
    return Collections.unmodifiableList(styles);
  }

  /**
   * Set a new line spacing
   *
   * @param lineSpacing  The absolute line spacing in twips or MIN_VALUE to use the proportional spacing
   * @param proportional The proportional spacing, used when lineSpacing is MIN_VALUE
   */
  public void setLineSpacing(int lineSpacing, double proportional) {
    lineMode = computeLineMode(lineSpacing, proportional);
    spacing = lineSpacing;
    lineHeight = proportional;
  }

  /**
   * Append a ColorText-Element
   *
   * @param text           The text to render
   * @param fontLayout     The font to use for rendering
   * @param paragraphAlign The alignment of the paragraph
   */
  public void appendText(String text, FontContext fontLayout, int paragraphAlign) {
    openParagraph(paragraphAlign);
    openFontStyle(fontLayout);
    openFont(fontLayout);
    stream.writeUTF8(StringFunctions.encodeXML(text));
  }

  /**
   * Append an image with specified size
   *
   * @param image          The image to append
   * @param width          The width
   * @param height         The height
   * @param paragraphAlign The alignment of the paragraph
   */
  public void appendImage(BufferedImage image, int width, int height, int paragraphAlign) {
    openParagraph(paragraphAlign);
    Rectangle bounds = new Rectangle(width, height);
    Adornment adornment = new Adornment(-1);
    new ImageElement("", image, null, bounds, bounds, adornment, null, null);
  }

  /**
   * Open a HTML link
   * <p>
   * NOTE: Must be closed by {@link #closeLink()}
   * NOTE: Does nothing when this is a bookmark
   *
   * @param link      The URL of the link
   * @param fontColor The color to use for the link URL or HyperlinkChunk.DEFAULT_FONT_COLOR to use no color
   */
  public void openLink(String link, int fontColor) {
    // With a bookmark no anchor is written, so closeLink must apply the same check to keep tags
    // balanced.
    if (bookmark != null) {
      // HTML does not support Report bookmarks
      return;
    }
    stream.writeASCII("<a href='");
    stream.writeUTF8(StringFunctions.encodeXML(link));
    if (fontColor != HyperlinkChunk.DEFAULT_FONT_COLOR) {
      stream.writeASCII("' style='color:");

      ColorUtils.appendHtmlColor(stream, fontColor);
    }
    // The attribute quote is closed here for both branches, whether or not a style attribute was
    // added.
    stream.writeASCII("' target='_blank'>");
  }

  /**
   * Close a HTML link
   * <p>
   * NOTE: Does nothing when this is a bookmark
   */
  public void closeLink() {
    if (bookmark != null) {
      // HTML does not support Report bookmarks
      return;
    }
    stream.writeASCII("</a>");
  }

  /**
   * Check if the line spacing changed compared to the last line
   *
   * @return true when the line spacing needs to be set
   */
  private boolean isLineChanged() {
    // A change of mode always forces a new paragraph; within the same mode only the value used by
    // that mode is compared.
    if (savedLineMode != lineMode)
      return true;

    switch (lineMode) {
      case 2:
        return savedSpacing != spacing;
      case 1:
        return savedLineHeight != lineHeight;
      default:
        return false;
    }
  }

  /**
   * Open a HTML paragraph <div style="alignContent; lineHeight">
   * <p>
   * NOTE: Must be closed by {@link #closeParagraph()} <br>
   * NOTE: Nothing is done when alignment/line height match those of the last used line
   *
   * @param align The alignment of the paragraph
   */
  private void openParagraph(int align) {
    boolean changedLine = isLineChanged();
    // Paragraphs are reused: a new div is only written when the alignment or the line spacing
    // differs from the open paragraph, so consecutive text runs with equal settings share one div.
    if (this.alignment != null) {
      if (align == this.alignment && !changedLine) {
        // same paragraph
        return;
      }
      closeFont();
      closeFontStyle();
      stream.writeASCII("</div>");
      this.alignment = null;
    }
    String alignStyle = "";
    if (align == 2) {
      alignStyle = "text-align: center";
    } else if (align == 3) {
      alignStyle = "text-align: right";
    } else if (align == 4) {
      alignStyle = "text-align: justify";
    }
    // With no line spacing and left or default alignment no div is written and alignment stays
    // null, so the next call compares against nothing and closeParagraph writes no closing tag.
    if (lineMode == 0 && alignStyle.isEmpty()) {
      return;
    }
    closeFont();
    closeFontStyle();
    stream.writeASCII("<div style='");
    stream.writeASCII(alignStyle);
    if (lineMode != 0) {
      if (!alignStyle.isEmpty())
        stream.write(';');
      if (lineMode == 2) {
        // Spacing is in twips; integer division by 15 happens before rounding, so 300 twips gives
        // 20px and 299 twips gives 19px.
        int px = Math.round(spacing / 15);
        // lineHeight needs to be set
        stream.writeASCII("line-height:");
        stream.writeIntAsString(px);
        stream.writeASCII("px");
      } else if (lineMode == 1) {
        double factor = lineHeight;
        // A factor that rounds to 1 is written unchanged; any other factor is scaled by 1.2, so
        // 2.0 is written as 2.4 and 1.3 as 1.3.
        if (Math.round(factor) != 1) {
          factor = lineHeight * 1.2;
        }
        stream.writeASCII("line-height:");
        stream.writeDoubleAsString(factor, 3);
      }
    }
    stream.writeASCII("'>");
    // Saving the spacing values here is what isLineChanged compares against; they are only updated
    // when a div is actually written.
    this.alignment = align;
    savedLineMode = lineMode;
    savedSpacing = spacing;
    savedLineHeight = lineHeight;
  }

  /**
   * Close a previously opened paragraph or do nothing if there is none open
   */
  private void closeParagraph() {
    if (alignment == null) {
      return;
    }
    stream.writeASCII("</div>");
    this.alignment = null;
  }

  /**
   * Open a HTML font tag
   * <p>
   * NOTE: Must be closed with {@link #closeFont()}
   *
   * @param fontLayout The font properties to set
   */
  private void openFont(FontContext fontLayout) {
    FontTag tag = new FontTag(fontLayout);
    // An equal font tag is kept open so consecutive runs with the same font produce a single tag.
    if (fontTag != null) {
      if (fontTag.equals(tag)) {
        return;
      }
      fontTag.writeClose(stream);
    }
    tag.writeOpen(stream);
    fontTag = tag;
  }

  /**
   * Close a previously opened font tag or do nothing when none is open
   */
  private void closeFont() {
    if (fontTag == null) {
      return;
    }
    fontTag.writeClose(stream);
    fontTag = null;
  }

  /**
   * Open a HTML font style elements [bold],[italic],[strike],[underline] for all style properties enabled by fontLayout
   * <p>
   * NOTE: Must be closed with {@link #closeFontStyle()}
   *
   * @param fontLayout The font style to set
   */
  private void openFontStyle(FontContext fontLayout) {
    // Style tags are compared as a whole; any difference closes all open style tags and reopens
    // the new set.
    FontStyleTag tag = new FontStyleTag(fontLayout);
    if (fontStyleTag != null) {
      if (fontStyleTag.equals(tag)) {
        return;
      }
      closeFont();
      fontStyleTag.writeCloseTags(stream);
    }
    tag.writeOpenTags(stream);
    this.fontStyleTag = tag;
  }

  /**
   * Close all opened [bold],[italic],[strike],[underline] or do nothing when none are open
   */
  private void closeFontStyle() {
    if (fontStyleTag == null) {
      return;
    }
    fontStyleTag.writeCloseTags(stream);
    fontStyleTag = null;
  }

  /**
   * Append text that is safe to display in HTML
   *
   * @param text The text to append
   */
  public void appendSafeText(@Nonnull String text) {
    // The zero-width space is written in addition to the empty text, so empty lines still produce
    // selectable content.
    if (text.isEmpty()) {
      // use zero-width space to enable selection of empty lines in client html
      stream.writeASCII("&#8203;");
    }
    // do not encode saved text
    stream.writeUTF8(text);
  }

  /**
   * Append a line break
   */
  public void appendLineBreak() {
    // Only the first line break before any content is dropped, and only once per writer.
    if (!emptyLineSkipped && stream.size() == contentStart) {
      // skip one line because the <div> object generates one empty line
      emptyLineSkipped = true;
      return;
    }
    stream.writeASCII("<br>");
  }

  /**
   * Append spaces (meant for indenting lines in a HTML paragraph)
   * <p/>
   * NOTE: these spaces need to be safe to display and cannot use {@link #appendSafeText(String)}
   */
  public void appendSpaces() {
    stream.writeUTF8("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
  }

  /**
   * Start a numbered or bulleted HTML list
   * <p>
   * NOTE: must be closed by {@link #endList()}
   *
   * @param type      The list type to start
   * @param alignment The alignment of the list
   */
  public void beginList(ListStyleType type, int alignment) {
    // An open list item and font are closed first so the list tags do not nest inside them.
    closeListItem();
    closeFont();
    openParagraph(alignment);
    switch (type) {
      case SQUARE:
      case CIRCLE:
        stream.writeASCII("<ul type='");
        stream.writeASCII(type.getCssType());
        stream.writeASCII("'>");
        break;
      case NUMERIC:
      case U_ROMAN:
      case L_ROMAN:
      case U_ALPHA:
      case L_ALPHA:
        stream.writeASCII("<ol type='");
        stream.writeASCII(type.getCssType());
        stream.writeASCII("'>");
        break;
      default:
        stream.writeASCII("<ul>");
        break;
    }
    listStyle = type;
  }

  /**
   * Start a new list item
   *
   * @param number    The number of the list item
   * @param type      The list style used
   * @param alignment The alignment of the list
   */
  public void addListItem(int number, ListStyleType type, int alignment) {
    closeListItem();
    openParagraph(alignment);
    // Numbered items write their number as value, so numbering does not depend on item order in
    // the HTML.
    switch (type) {
      case SQUARE:
      case CIRCLE:
        stream.writeASCII("<li type='");
        stream.writeASCII(type.getCssType());
        stream.writeASCII("'>");
        break;
      case NUMERIC:
      case U_ROMAN:
      case L_ROMAN:
      case U_ALPHA:
      case L_ALPHA:
        stream.writeASCII("<li type='");
        stream.writeASCII(type.getCssType());
        stream.writeASCII("' value='");
        stream.writeIntAsString(number);
        stream.writeASCII("'>");
        break;
      default:
        stream.writeASCII("<li>");
        break;
    }
    listItemOpen = true;
  }

  /**
   * End the current list or do nothing when none is open
   */
  public void endList() {
    closeListItem();
    // Called with no open list only closes a pending list item.
    if (listStyle == null) {
      return;
    }
    if (listStyle.isNumbered()) {
      stream.writeASCII("</ol>");
    } else {
      stream.writeASCII("</ul>");
    }
    listStyle = null;
  }

  private void closeListItem() {
    if (listItemOpen) {
      stream.writeASCII("</li>");
      listItemOpen = false;
    }
  }

  /**
   * Class for rendering/comparing font tags
   */
  private static class FontTag {

    private final int color;
    private final String name;
    private final int fontSize;

    /**
     * Create a new font tag from a FontLayout
     *
     * @param fontLayout The font properties used by this tag
     */
    public FontTag(FontContext fontLayout) {
      this.color = fontLayout.getColor();
      String name = fontLayout.getFontLayout().getName();
      // A mapped HTML font name replaces the report font name when one exists; otherwise the
      // original name is used.
      String mapped = HtmlFontMapper.getMappingFontName(name);
      if (mapped != null) {
        name = mapped;
      }
      this.name = name;
      this.fontSize = fontLayout.getFontLayout().getSizePoints();
    }

    /**
     * Write a HTML start tag <font ...> using the set properties
     */
    public void writeOpen(MemoryStream stream) {
      stream.writeASCII("<font color='");
      ColorUtils.appendHtmlColor(stream, color);
      stream.writeASCII("' face='");
      stream.writeUTF8(StringFunctions.encodeXML(name));
      stream.writeASCII("' style='font-size: ");
      stream.writeIntAsString(fontSize);
      stream.writeASCII("pt'>");
    }

    /**
     * Write a HTML close tag </font>
     */
    public void writeClose(MemoryStream stream) {
      stream.writeASCII("</font>");
    }

    @Override
    public int hashCode() {
      return Objects.hash(color, name, fontSize);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      FontTag other = (FontTag)obj;
      // Equality decides whether openFont reuses the current tag, so it must cover every property
      // written in writeOpen.
      return color == other.color && Objects.equals(name, other.name) && fontSize == other.fontSize;
    }
  }

  /**
   * Class for writing/comparing HTML elements that represent font styles
   */
  private static class FontStyleTag {

    private final boolean bold;
    private final boolean italic;
    private final boolean strikethrough;
    private final boolean underline;

    public FontStyleTag(FontContext fontLayout) {
      this.bold = fontLayout.isBold();
      this.italic = fontLayout.isItalic();
      this.strikethrough = fontLayout.isStrikethrough();
      this.underline = fontLayout.isUnderline();
    }

    public void writeOpenTags(MemoryStream stream) {
      if (bold) {
        stream.writeASCII("<b>");
      }
      if (italic) {
        stream.writeASCII("<i>");
      }
      if (strikethrough) {
        stream.writeASCII("<s>");
      }
      if (underline) {
        stream.writeASCII("<u>");
      }
    }

    public void writeCloseTags(MemoryStream stream) {
      // Close tags are written in reverse order of writeOpenTags so that nesting stays valid.
      if (underline) {
        stream.writeASCII("</u>");
      }
      if (strikethrough) {
        stream.writeASCII("</s>");
      }
      if (italic) {
        stream.writeASCII("</i>");
      }
      if (bold) {
        stream.writeASCII("</b>");
      }
    }

    @Override
    public int hashCode() {
      return Objects.hash(bold, italic, strikethrough, underline);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      FontStyleTag other = (FontStyleTag)obj;
      return bold == other.bold && italic == other.italic && strikethrough == other.strikethrough && underline == other.underline;
    }
  }
}
