package com.inet.pdfc.textselection;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.util.LocationUtils;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Tool class to help create {@link TextInfo} instances from a {@link WordElement} and to merge them.
 */
@InternalApi
public class TextInfoFactory {

  /**
   * Transforms a {@link WordElement} to a {@link TextInfo}.
   * @param word word element to be transformed
   * @param isLeft whether or not the text is left oriented (yes in most instances)
   * @return {@link TextInfo} from wordElement with given orientation
   */
  public static TextInfoImpl createTextInfo(WordElement word, boolean isLeft) {
    // The label drops every U+EFFF character before it is stored, but the char widths below are
    // still taken from the unfiltered label, so after removal the width array can be longer than
    // the text.
    TextInfoImpl textElement = new TextInfoImpl(word.getLabel().replace(Character.toString((char)0xefff), ""), isLeft, (short)word.getPageIndex(), word.getElementID());
    textElement.setX((float)word.getStartPoint().getX());
    textElement.setY((float)word.getStartPoint().getY());
    textElement.setHeight((float)word.getBounds().getHeight());
    // A rotated word is measured by rotating its bounds about the origin; the rotated box height
    // becomes the line height.
    if (word.getRotation() != 0) {
      AffineTransform at = AffineTransform.getRotateInstance(-word.getRotation());
      Rectangle bounds = LocationUtils.getBounds(word);
      bounds.x = 0;
      bounds.y = 0;
      Rectangle rotatedBounds = at.createTransformedShape(bounds).getBounds();
      textElement.setHeight((float)rotatedBounds.getHeight());
      // Within about 0.01 radians of -PI/2 the start point lies at the bottom left, so the top is
      // found by subtracting the rotated width.
      if (Math.abs(word.getRotation() + Math.PI/2d) < 0.01) {
        textElement.setY((float)word.getStartPoint().getY() - rotatedBounds.getWidth()); // Starting point is bottom left, not top left
      }
    } else {
      // Without rotation Y is the bottom edge (max Y) of the word bounds, not the start point's Y.
      textElement.setY((float)LocationUtils.getMaxY(word.getBounds()));
    }
    // The scaled whitespace width is stored times 20 in a short; for example 2.5 becomes 50.
    textElement.setWswidth((short)(word.getStyle().getWsWidthScaled()*20));
    textElement.setRotation((float)(word.getRotation()));
    
    String text = word.getLabel();
    float[] charWidth = new float[text.length()];
    // Assumes getCharWidths() has at least as many entries as the unfiltered label has characters.
    for (int i=0; i<text.length(); i++) {
      charWidth[i] = (float)word.getCharWidths()[i];
    }
    textElement.setCharWidth(charWidth);

    // A negative height is turned positive by moving Y up by that height; for example y=100 and
    // h=-12 give y=88 and h=12.
    if (textElement.getHeight() < 0) {
      textElement.setY(textElement.getY() + textElement.getHeight());
      textElement.setHeight((float)-textElement.getHeight());
    }
    
    //font info
    if(word.getFillPaint() instanceof Color) {
      textElement.setColor((Color)word.getFillPaint());
    } else {
      textElement.setColor(Color.BLACK);
    }
    textElement.setFontname(word.getStyle().getFont().getFontName());
    textElement.setFontSize(word.getStyle().getFontSize());
    textElement.setFontStyle(word.getStyle().getFont().getStyle());

    return textElement;
  }

  /**
   * Retrieves a list of {@link TextInfo} from the given drawable elements.<br>
   * Will return all {@link WordElement} in flat structure (the text element are in the structure tree whereas the words are not).
   *
   * @param elements list of elements from which to serialize {@link TextInfo}
   * @param pageIndex the page index
   * @param isLeft orientation
   * @return list of {@link TextInfo} objects
   */
  public static List<TextInfoImpl> getTextInfos(List<DrawableElement> elements, int pageIndex, boolean isLeft) {
    // Flatten all text elements from model tree
    List<DrawableElement> los = new ArrayList<>();
    // The dummy container only lets serialize flatten the tree; only WordElement entries are kept
    // below.
    StructureElement elementContainer = new StructureElement(ElementType.Text, null, elements, pageIndex, ElementID.DUMMY);
    elementContainer.serialize(los);

    List<TextInfoImpl> los2 = new ArrayList<>();
    for (DrawableElement element : los) {
      if (element instanceof WordElement) {
        los2.add(createTextInfo((WordElement)element, isLeft));
      }
    }
    return los2;
  }

  // merges two text infos into one, optionally separated by a space
  public static TextInfoImpl mergeTextInfos(TextInfoImpl textInfo1, TextInfoImpl textInfo2, boolean space) {
    // Bounds run from the left edge of the first text to the right edge of the second; height is
    // the larger of the two, and Y comes from the first.
    String mergedText = textInfo1.getText()+ (space ? " " : "")+textInfo2.getText();
    double mergedX = textInfo1.getBounds().getX();
    double mergedY = textInfo1.getBounds().getY();
    double mergedWidth = textInfo2.getBounds().getMaxX() - textInfo1.getBounds().getX();
    double mergedHeight = Math.max(textInfo1.getBounds().getHeight(), textInfo2.getBounds().getHeight());
    final Rectangle2D.Double mergedBounds = new Rectangle2D.Double(mergedX, mergedY, mergedWidth, mergedHeight);
    
    TextInfoImpl ti = new TextInfoImpl(textInfo1) {
      private float[] charWidths = null;
      @Override
      public Rectangle2D getBounds() {
        return mergedBounds;
      }
      
      @Override
      public String getText() {
        return mergedText;
      }
      
      @Override
      public String getLabel() {
        return mergedText;
      }
      
      @Override
      public float[] getCharWidth() {
        if(charWidths==null){
          // Char widths are built lazily on first call and then cached; with a space, one slot
          // between the two texts is kept for it.
          charWidths = new float[textInfo1.getCharWidth().length+textInfo2.getCharWidth().length+(space?1:0)];
          System.arraycopy(textInfo1.getCharWidth(), 0, charWidths, 0, textInfo1.getCharWidth().length);
          System.arraycopy(textInfo2.getCharWidth(), 0, charWidths, textInfo1.getCharWidth().length + (space ? 1 : 0), textInfo2.getCharWidth().length);
          double sum = 0d;
          for (float value : charWidths) {
            sum += value;
          }
          if(space){
            // The space takes whatever width is left over between the summed char widths and the
            // merged width, never less than zero.
            float spaceWidth = (float)(mergedWidth - sum);
            if(spaceWidth < 0f){
              spaceWidth = 0f;
            }
            charWidths[textInfo1.getCharWidth().length ] = spaceWidth;
          }else{
            //add the difference to the last char of the first text to match the bounds
            charWidths[textInfo1.getCharWidth().length -1]+=mergedWidth - sum;
          }
        }
        return charWidths;
      }
    };
    return ti;
  }

  // appends text with the given width to a text info
  public static TextInfoImpl mergeTextInfos(TextInfoImpl textInfo1, double additionalWidth, String text) {
    String mergedText = textInfo1.getText() + text;
    double mergedX = textInfo1.getBounds().getX();
    double mergedY = textInfo1.getBounds().getY();
    double mergedWidth = textInfo1.getBounds().getWidth() +  additionalWidth;
    double mergedHeight = textInfo1.getBounds().getHeight();
    final Rectangle2D.Double mergedBounds = new Rectangle2D.Double(mergedX, mergedY, mergedWidth, mergedHeight);

    TextInfoImpl ti = new TextInfoImpl(textInfo1) {
      private float[] charWidths = null;

      @Override
      public Rectangle2D getBounds() {
        return mergedBounds;
      }

      @Override
      public String getText() {
        return mergedText;
      }

      @Override
      public String getLabel() {
        return mergedText;
      }

      @Override
      public float[] getCharWidth() {
        if (charWidths == null) {
          // The added width is split evenly over the appended characters; for example 30 over
          // "abc" gives 10 each. An empty text divides by zero.
          charWidths = new float[textInfo1.getCharWidth().length + text.length()];
          System.arraycopy(textInfo1.getCharWidth(), 0, charWidths, 0, textInfo1.getCharWidth().length);
          double value = additionalWidth/(double)text.length();
          for (int j = textInfo1.getCharWidth().length; j < charWidths.length; j++) {
            charWidths[j] = (float)value;
          }
        }
        return charWidths;
      }
    };
    return ti;
  }

}
