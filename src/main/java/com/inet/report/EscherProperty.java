/*
 * Represents one Escher shape property for writing: a 16-bit id code, a 32-bit value and, for
 * complex properties, a byte payload. The nested enum fixes each id and whether it is complex or a
 * blip reference. The constructor turns those flags into bits on the code and captures the payload
 * of complex ones. writeTo writes the 6-byte fixed part to one stream and any payload to a second.
 * createProperties builds the list for a drawn shape from its fill, border and shadow settings.
 */
package com.inet.report;

import com.inet.report.util.MemoryStream;

import java.util.ArrayList;

public class EscherProperty
{

  enum EscherPropertyId {
    // Group Shape Options
    LOCK_AGAINTS_GROUP (0x7F, false, false),

    // Text 
    FIT_TEXT_TO_SHAPE (0xBF, false, false),

    // Blip
    PIB (0x104, false, true),
    PIBNAME (0x105, true, true),

    // Fill Style 
    PICTURE_ACTIVE (0x13F, false, false),
    FILL_COLOR (0x181, false, false),
    FILL_BACK_COLOR (0x182, false, false),

    // Shape
    HIT_TEST (0x1BF, false, false),

    // Line Style
    LINE_COLOR (0x1C0, false, false),
    LINE_WIDTH (0x1CB, false, false),
    LINE_STYLE (0x1CD, false, false),
    LINE_DASHING (0x1CE, false, false),
    DRAW_DASH (0x1FF, false, false),
    
    // Shadow Style 
    SHADOW_COLOR (0x201, false, false),
    SHADOW_OPACITY (0x204, false, false),
    SHADOW_OFFSETX (0x205, false, false),
    SHADOW_OFFSETY (0x206, false, false),
    SHADOW_ORIGINX (0x210, false, false),
    SHADOW_ORIGINY (0x211, false, false),
    DRAW_ANY_SHADOW (0x23E, false, false),
    SHADOW_OBSCURED (0x23F, false, false),

    
    // Shape Boolean Properties 
    SHADOW_BACKGROUND (0x33F, false, false),
    SHADOW_PRINT (0x3BF, false, false),
    ;
    private int id;
    private boolean complex;
    private boolean blip;

    EscherPropertyId(int id, boolean complex, boolean blip) {
      this.id = id;
      this.complex = complex;
      this.blip = blip;
    }

    private boolean isComplex() {
      return complex;
    }

    private boolean isBlip() {
      return blip;
    }
  }
  /**
   * Id with 0x8000 set when complex and 0x4000 when a blip, e.g. PIBNAME becomes 0xC105;
   * propertyId keeps the bare id.
   */
  private int propertyCode; // property id with the blip and complex flags

  private int propertyId;	

  private boolean blip; // fBlipId
  private boolean complex; // fComplex

  private int value;
  private byte[] complexData;

  /**
   * o matters only for complex ids: a byte array is kept as is, a String is converted by
   * BaseUtils.getBytes, and null or any other type throws; for other ids o is ignored.
   */
  EscherProperty(EscherPropertyId propId, int value, Object o) {
    this.propertyId = propId.id;
    propertyCode = propId.id;
    this.value = value;
    blip = propId.isBlip();
    complex = propId.isComplex();
    if (complex) {
      propertyCode |= 0x8000;
      if (o instanceof byte[]) {
        complexData = (byte[])o;
      }
      else if (o instanceof String) {
        complexData = BaseUtils.getBytes((String)o);
      }
      else if (o == null) {
        throw new RuntimeException("complex data for prop " + propertyCode + " are not found");
      }
      else {
        throw new RuntimeException("this type of complex data: " + o.getClass() + " is not implemented");
      }
    }
    if (blip) {
      propertyCode |= 0x4000;
    }
  }

  /**
   * The payload goes to the second stream, not after the fixed part, and its order there follows
   * the order of writeTo calls.
   */
  void writeTo(MemoryStream writer, MemoryStream complexData) {
    writer.writeShort(propertyCode);
    writer.writeInt(value);
    if (complex) {
      complexData.write(this.complexData);
    }
  }

  int getLength() {
    // 6 is the 2-byte code plus the 4-byte value; a complex property adds its payload length, e.g.
    // 16 for a 10-byte payload.
    return complex ? 6 + complexData.length : 6;
  }

  boolean isComplex() {
    return complex;
  }

  int getId() {
    return propertyId;
  }

  /**
   * Adds properties in a fixed order; fillColor -1 means no fill, which leaves out FILL_COLOR and
   * picks the other HIT_TEST value.
   */
  static ArrayList<EscherProperty> createProperties (boolean drawBorder, int borderColor, int solidLineDrawMode, 
      int drawBorderThickInTwips, int fillColor, boolean drawWithShadow) {
    ArrayList<EscherProperty> escherPropList = new ArrayList<EscherProperty>();
    EscherProperty p = null;
    boolean drawWithColor = (fillColor != -1);
    int outerBorder = 0;
    int dashingStyle=0;
    // Scales twips by 12700/20, so 20 twips give 12700 and 40 give 25400.
    int lineWidth = drawBorderThickInTwips * 12700 / 20;
    
    escherPropList.add(new EscherProperty(EscherPropertyId.LOCK_AGAINTS_GROUP, 0x01FB0080, null));
    escherPropList.add(new EscherProperty(EscherPropertyId.FIT_TEXT_TO_SHAPE, 0x00040004, null));
    escherPropList.add(new EscherProperty(EscherPropertyId.PICTURE_ACTIVE, 0x00060000, null));
    if (drawWithColor) {
      p = new EscherProperty(EscherPropertyId.HIT_TEST, 0x00100010, null);
    }
    else {
      p = new EscherProperty(EscherPropertyId.HIT_TEST, 0x00100000, null);
    }
    escherPropList.add(p);
    if (drawWithColor) {
      p = new EscherProperty(EscherPropertyId.FILL_COLOR, fillColor, null);
      escherPropList.add(p);
    }
    if (drawBorder) {
      dashingStyle=0;
      // Mode 2 forces width 38100 plus LINE_STYLE 1; modes 3 and 4 select dashing 1 and 2; any
      // other mode keeps the scaled width with no dashing.
      if (solidLineDrawMode == 2) {
        outerBorder = 1;
        lineWidth = 38100;
      }
      else if (solidLineDrawMode == 3) {
        dashingStyle = 1;
      }
      else if (solidLineDrawMode == 4) {
        dashingStyle = 2;
      }
      p = new EscherProperty(EscherPropertyId.LINE_COLOR, borderColor, null);
      escherPropList.add(p);
      // LINE_WIDTH is left out only for a 12700 width with no dashing, e.g. 20 twips in mode 1.
      if (lineWidth != 12700 || dashingStyle != 0) {
        p = new EscherProperty(EscherPropertyId.LINE_WIDTH, lineWidth, null);
        escherPropList.add(p);
      }
      if (outerBorder != 0) {
        p = new EscherProperty(EscherPropertyId.LINE_STYLE, outerBorder, null);
        escherPropList.add(p);
      }
      if (dashingStyle != 0) {
        p = new EscherProperty(EscherPropertyId.LINE_DASHING, dashingStyle, null);
        escherPropList.add(p);
      }
      p = new EscherProperty(EscherPropertyId.DRAW_DASH, 0x00080008, null);
      escherPropList.add(p);
    }
    if (drawWithShadow) {
      // The shadow takes the border color.
      p = new EscherProperty(EscherPropertyId.SHADOW_COLOR, borderColor, null);
      escherPropList.add(p);
      p = new EscherProperty(EscherPropertyId.SHADOW_OFFSETX, 0x0000693D, null);
      escherPropList.add(p);
      p = new EscherProperty(EscherPropertyId.SHADOW_OFFSETY, 0x0000693D, null);
      escherPropList.add(p);
      p = new EscherProperty(EscherPropertyId.SHADOW_ORIGINX, 0xFFFF8000, null);
      escherPropList.add(p);
      p = new EscherProperty(EscherPropertyId.SHADOW_ORIGINY, 0xFFFF8000, null);
      escherPropList.add(p);
      p = new EscherProperty(EscherPropertyId.SHADOW_OBSCURED, 0x00020002, null);
      escherPropList.add(p);
      p = new EscherProperty(EscherPropertyId.SHADOW_BACKGROUND, 0x00180010, null);
      escherPropList.add(p);
      p = new EscherProperty(EscherPropertyId.SHADOW_PRINT, 0x00020000, null);
      escherPropList.add(p);
    }
    return escherPropList;
  }
}
