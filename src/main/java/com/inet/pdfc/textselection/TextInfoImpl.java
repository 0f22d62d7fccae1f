package com.inet.pdfc.textselection;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A text (i.e. a line) used in the TextSelection feature.
 *
 */
@JsonData
@InternalApi
public class TextInfoImpl extends DrawableElement implements TextInfo, Serializable {

  private String     text;
  /**
   * Scale multiplies every coordinate and size that getShape returns.
   */
  private float      scale = 1;
  private float      x;
  private float      y;
  private float      height;
  private float[]    charWidth;
  private float      rotation;
  /**
   * Y is stored relative to pageOffset; getY adds the offset back.
   */
  private int        pageOffset;
  private boolean    left;
  private short      wswidth;
  private String     fontname;
  private double     fontSize;
  private int        fontStyle;
  private String fontColor;

  /**
   * Create a new {@link TextInfoImpl}
   *
   * @param text the text this TextInfo will represent
   * @param isLeft Whether or not the text is written left to right (yes in most instances)
   * @param pageIndex the pageIndex
   * @param id id of the text
   */
  protected TextInfoImpl(String text, boolean isLeft, int pageIndex, ElementID id) {
    super(pageIndex, id);
    this.text = text;
    this.left = isLeft;
  }
  protected TextInfoImpl() {
    super(0, ElementID.DUMMY);
  }

  protected TextInfoImpl(TextInfoImpl info){
    this(info.text, info.left, info.getPageIndex(), info.getElementID());
    this.scale = info.scale;
    this.x = info.x;
    this.y = info.y;
    this.height = info.height;
    // The char width array is shared with the source, not copied, so later changes to it show up
    // in both.
    this.charWidth = info.charWidth;
    this.rotation = info.rotation;
    this.pageOffset = info.pageOffset;
    this.wswidth = info.wswidth;
    this.fontSize = info.fontSize;
    this.fontStyle = info.fontStyle;
    this.fontname = info.fontname;
    this.fontColor = info.fontColor;
  }
  
  public void setPageOffset(int pageOffset) {
    this.pageOffset = pageOffset;
  }

  @Override
  public List<Rectangle2D> getAreas() {
    List<Rectangle2D> areas = new ArrayList<>(charWidth.length);
    for(int i=0; i<charWidth.length; i++){
      areas.add(getShape(i, i));
    }
    return areas;
  }

  @Override
  public String getText() {
    return text;
  }

  @Override
  public double getX() {
    return x;
  }

  @Override
  public double getY() {
    return y+pageOffset;
  }

  @Override
  public double getHeight() {
    return height;
  }

  @Override
  public boolean isLeft() {
    return left;
  }

  @Override
  public String getLabel() {
    return text;
  }

  @Override
  public void setX(double x) {
    this.x = (float)x;
  }

  @Override
  public void setY(double y) {
    // The offset is removed only when y is greater than it; smaller values are stored as given, so
    // getY then returns y plus the offset.
    if( y > pageOffset ) {
      y -= pageOffset;
    }
    this.y = (float)y;
  }

  @Override
  public int getCompareHash() {
    return text.hashCode();
  }
  
  @Override
  public double getRotation() {
    return rotation;
  }
  @Override
  public int getWhiteSpaceWidth() {
    // When no width is set, it defaults to a quarter of the height times 20 and is cached, so a
    // later change to the height does not update it.
    if(wswidth==0) {
      wswidth = (short)(height/4f*20f);
    }
    return (int)(wswidth*getScale());
  }

  @Override
  public Rectangle2D getBounds() {
    // Returns null when there are no char widths, since getShape rejects endChar -1.
    return getShape(0,charWidth.length-1);
  }
  
  protected Rectangle2D getShape(int startChar, int endChar){
    // Returns null for an invalid or empty range; both ends are inclusive.
    if(startChar < 0 || endChar < startChar || charWidth.length <= endChar){
      return null;
    }
    float off = 0f;
    // off is the summed width of all characters before startChar, giving the horizontal start of
    // the range.
    if(startChar > 0){
      for(int i=0; i<startChar; i++){
        off+=charWidth[i];
      }
    }
    float width = 0f;
    if(endChar > startChar){
      for(int i=startChar; i<=endChar; i++){
        width+=charWidth[i];
      }
    }else{
      width = charWidth[startChar];
    }
    // A rotated range is turned about its own top-left corner, then moved into place; the result
    // is the integer bounding box of the rotated shape.
    if(rotation != 0){
      Rectangle2D.Float rect = new Rectangle2D.Float(0, 0, width*getScale(), height*getScale());
      AffineTransform at = AffineTransform.getRotateInstance(-rotation);
      AffineTransform offset = AffineTransform.getTranslateInstance((this.x+off)*getScale(), (this.y+pageOffset)*getScale());
      return offset.createTransformedShape(at.createTransformedShape(rect)).getBounds();
    }else{
      return new Rectangle2D.Float((this.x+off)*getScale(), (this.y+pageOffset)*getScale(), width*getScale(), height*getScale());
    }
  }
  @Override
  public void setScale(double scale) {
    this.scale = (float)scale;
  }
  @Override
  public float getScale() {
    return scale;
  }
  @Override
  public ElementType getType() {
    return ElementType.TextInfo;
  }
  
  protected void setHeight(float height) {
    this.height = height;
  }

  protected void setCharWidth(float[] charWidth) {
    this.charWidth = charWidth;
  }

  @Override
  public float[] getCharWidth() {
    return charWidth;
  }

  /**
   * sets the color of the info in hex format (example: #ff3300)
   * @param color the color to be used
   */
  public void setColor(Color color) {
    StringBuilder colorHex=new StringBuilder(7);
    colorHex.append('#');
    // Each channel is padded to two hex digits; for example red 5 becomes "05", so the result is
    // always seven characters.
    if(color.getRed() < 0x10) {
      colorHex.append('0');
    }
    colorHex.append(Integer.toHexString(color.getRed()));
    if(color.getGreen() < 0x10) {
      colorHex.append('0');
    }
    colorHex.append(Integer.toHexString(color.getGreen()));
    if(color.getBlue() < 0x10) {
      colorHex.append('0');
    }
    colorHex.append(Integer.toHexString(color.getBlue()));
    this.fontColor = colorHex.toString();
  }

  /**
   * get the color of the info in hex format
   * @return color code
   */
  public String getColor() {
    return fontColor;
  }

  /**
   * get the awt font info
   * @return the awt font of the info
   */
  public Font getFont() {
    // The point size is rounded to an int, because the AWT Font constructor takes an int size.
    return new Font(fontname, fontStyle, (int)Math.round(fontSize));
  }

  /**
   * get the font size of the info
   * @return return size
   */
  public double getFontSize() {
    return fontSize;
  }

  /**
   * get the Font face name of the info
   * @return font name
   */
  public String getFontname() {
    return fontname;
  }

  /**
   * set the name of the font to be used
   * @param fontname new font name to be used
   */
  public void setFontname(String fontname) {
    this.fontname = fontname;
  }

  /**
   * set the font size of the info
   * @param fontSize new font size to be used
   */
  public void setFontSize(double fontSize) {
    this.fontSize = fontSize;
  }

  /**
   * set the Font style of the info
   * @param fontStyle  new font style to be used
   */
  public void setFontStyle(int fontStyle) {
    this.fontStyle = fontStyle;
  }

  protected void setWswidth(short wswidth) {
    this.wswidth = wswidth;
  }
  protected void setRotation(float rotation) {
    this.rotation = rotation;
  }

  /**
   * Used to debug textInfo
   */
  @Override
  public String toString() {
    DecimalFormat df = new DecimalFormat("0.00");
    String _x = df.format(this.getBounds().getX());
    String _y = df.format(this.getBounds().getY());
    String _h = df.format(this.getBounds().getHeight());
    String _w = df.format(this.getBounds().getWidth());
    return "TI \"" + getLabel() + "\" (" + _x + " , " + _y + " , " + _w + " , " + _h + ")";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    TextInfoImpl textInfo = (TextInfoImpl)o;
    // Equality and hashCode compare only x, y and height; text, widths and pageOffset are ignored,
    // and the anonymous merged subclasses never equal a plain instance.
    return Float.compare(textInfo.x, x) == 0 && Float.compare(textInfo.y, y) == 0 && Float.compare(textInfo.height, height) == 0;
  }

  @Override
  public int hashCode() {
    return Objects.hash(x, y, height);
  }

}
