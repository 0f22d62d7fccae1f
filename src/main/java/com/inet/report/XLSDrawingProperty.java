package com.inet.report;

import com.inet.report.util.MemoryStream;

import java.util.ArrayList;

/**
 * This class represents a DrawingML property e.g. color, text, ....
 */
public class XLSDrawingProperty {
   
   /**
    * The drawing properties based on documentation
    * <pre>
    * PROPID  Meaning                             Value type
    * 127     Lock shape grouping                 Boolean
    * 191     Fit text to shape                   Boolean
    * 260     Pibid                               Blip
    * 261     Name of the picture or texture      WCHAR array
    * 319     Picture data is found in package    Boolean
    * 385     Fill color                          MSOCLR
    * 386     Fill background color               MSOCLR
    * 447     Hit test the shape                  Boolean
    * 448     Line color                          MSOCLR
    * 459     Line width                          UINT32
    * 461     Line style type                     MsoLineStyle
    * 462     Line dash type                      MsoLineDashStyle
    * 511     Drawing dash                        Boolean
    * 513     Shadow color                        MSOCLR
    * 516     Shadow offset x-value               INT32
    * 517     Shadow offset y-value               INT32
    * 528     Shadow origin x-value               FIXED
    * 529     Shadow origin y-value               FIXED
    * 574     Draw shadow                         Boolean
    * 575     Shadow obscured                     Boolean
    * 831     Shadow draws behind background      Boolean
    * 959     Print any shadow object             Boolean
    * </pre>
    */
   enum DrawingPropsEnum {

                              // value
      LOCK_AGAINTS_GROUP      ( 127, false, false ), // boolean
      /**
       * Each constant carries the property id, whether the value is complex (data follows the
       * property table) and whether it refers to a blip; the constructor turns the last two flags
       * into the high bits of the written id.
       */
      FIT_TEXT_TO_SHAPE       ( 191, false, false ), // boolean
      PIB                     ( 260, false, true  ), // blip
      PIBNAME                 ( 261,  true, true  ), // complex
      PICTURE_ACTIVE          ( 319, false, false ), // boolean
      FILL_COLOR              ( 385, false, false ), // MSOCLR
      FILL_BACK_COLOR         ( 386, false, false ), // MSOCLR
      HIT_TEST                ( 447, false, false ), // boolean
      LINE_COLOR              ( 448, false, false ), // MSOCLR
      LINE_WIDTH              ( 459, false, false ), // UINT32
      LINE_STYLE              ( 461, false, false ), // MsoLineStyle
      LINE_DASHING            ( 462, false, false ), // MsoLineDashStyle
      DRAW_DASH               ( 511, false, false ), // boolean
      SHADOW_COLOR            ( 513, false, false ), // MSOCLR
      /**
       * The id written here is 516 while the following offset constants use 517 and 518, so the
       * names and the table above do not line up one to one; the number is what gets written.
       */
      SHADOW_OPACITY          ( 516, false, false ), // INT32
      SHADOW_OFFSETX          ( 517, false, false ), // INT32
      SHADOW_OFFSETY          ( 518, false, false ), // INT32
      SHADOW_ORIGINX          ( 528, false, false ), // FIXED
      SHADOW_ORIGINY          ( 529, false, false ), // FIXED
      DRAW_ANY_SHADOW         ( 574, false, false ), // boolean
      SHADOW_OBSCURED         ( 575, false, false ), // boolean
      SHADOW_BACKGROUND       ( 831, false, false ), // boolean
      SHADOW_PRINT            ( 959, false, false ), // boolean
      ;

      private int   propId;
      private boolean complex;
      private boolean blip;

      DrawingPropsEnum( final int propId, final boolean complex, final boolean blip ) {
         this.propId = propId;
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
    * Builds one fixed-size property entry; propVal is written as is, and complexData is only read
    * when the property is complex, otherwise it is ignored.
    */
   XLSDrawingProperty( DrawingPropsEnum dpe, int propVal, Object complexData ) {
      // netID keeps the plain id without flag bits, so sorting in XLSImageStorage.addProperty
      // orders by the property number alone.
      netID = dpe.propId;
      propertyID = dpe.propId;
      this.propVal = propVal;
      blipFlag = dpe.isBlip();
      complexFlag = dpe.isComplex();

      if( complexFlag ) {
         // Bit 15 marks the entry as complex, e.g. 261 becomes 261 | 32768 = 33029.
         propertyID |= 32768;
         if( complexData instanceof byte[] ) {
            this.byteData = (byte[]) complexData;
         } else if( complexData instanceof String ) {
            this.byteData = BaseUtils.getBytes( (String) complexData );
         } else if( complexData == null ) {
            // A complex property always needs its data, since getLength and writeProperty read
            // byteData.
            throw new RuntimeException( "complex data for prop "+propertyID+" are not found" );
         } else {
            throw new RuntimeException( "this type of complex data: "+complexData.getClass()+" is not implemented" );
         }
      }

      if( blipFlag ) {
         // Bit 14 marks a blip reference, e.g. 260 becomes 260 | 16384 = 16644.
         propertyID |= 16384;
      }
   }

   /**
    * The 6-byte entry goes to out while complex bytes go to cdata, so all entries come first and
    * their data follows in the same order; cdata may be null only when no property is complex.
    */
   void writeProperty( MemoryStream out, MemoryStream cdata ) {
      out.writeInversShort( propertyID );
      out.writeInverseInt( propVal );
      if( complexFlag ) {
         cdata.write( byteData );
      }
   }

   /**
    * Returns the length of the property.
    *
    * @return the length of the property in bytes
    */
   int getLength() {
      // 2 bytes id plus 4 bytes value; complex data adds its own length, because the record length
      // covers the appended data too.
      return complexFlag ? 6+byteData.length : 6;
   }

   boolean isComplex() {
      return complexFlag;
   }

   int getNetID() {
      return netID;
   }

   private int propertyID;
   
   private int   netID;
   private boolean blipFlag;
   private boolean complexFlag;
   private int   propVal;
   private byte[] byteData;

   /**
    * returns an array of XLSDrawingProperty which contains valid  values for
    * drawing line parts.
    *
    * @param lineVisible boolean - draw line if true
    * @param color color of line
    * @param lineStyle line style
    *                  1: SOLID
    *                  2: Long Dashed
    *                  3: dotted
    *                  4: Dashed
    * @param lineWeight line thickness in twips
    * @param fillColor color of fill
    * @param hasShadow draw a shadow if true
    *
    * @return array of XLSDrawingProperty
    */
   static ArrayList<XLSDrawingProperty> getBorderProperties( boolean lineVisible,
                                                    int color,
                                                    int lineStyle,
                                                    int lineWeight,
                                                    int fillColor,
                                                    boolean hasShadow) {
      ArrayList<XLSDrawingProperty> list = new ArrayList<XLSDrawingProperty>();
      DrawingPropsEnum dpe;
      int val;
      // -1 means no fill; any other value, including 0, is written as a fill color.
      boolean fill = fillColor != -1;
      
      // define some basic properties
      dpe = DrawingPropsEnum.LOCK_AGAINTS_GROUP;
      val = 0x01FB0080; // default
      list.add( new XLSDrawingProperty( dpe, val, null ) );
      
      dpe = DrawingPropsEnum.FIT_TEXT_TO_SHAPE;
      val = 0x00040004; // default
      list.add( new XLSDrawingProperty( dpe, val, null ) );
      
      dpe = DrawingPropsEnum.PICTURE_ACTIVE;
      val = 0x00060000; // default
      list.add( new XLSDrawingProperty( dpe, val, null ) );
      
      dpe = DrawingPropsEnum.HIT_TEST;
      val = 0x00100000;  // default
      // Sets an extra bit in the default value when a fill is present, giving 0x00100010.
      if( fill ) val += 0x10; // check fillColor
      list.add( new XLSDrawingProperty( dpe, val, null ) );

      if( fill ) {
         // set fillcolor
         dpe = DrawingPropsEnum.FILL_COLOR;
         list.add( new XLSDrawingProperty( dpe, fillColor, null ) );
      }

      if( lineVisible ) {
         int lineStyleType = 0; // SOLID; Border Style 1
         int LineDashing = 0; // SOLID; Border Style 1
         // Integer arithmetic, e.g. 20 twips gives 20 * 12700 / 20 = 12700 EMU (1 pt); small
         // weights round down, 1 twip gives 635.
         int LWth = lineWeight * 12700 / 20; // twips to EMU (1 pt = 20 twips = 12700 EMU)
         switch( lineStyle ) {
            case 2:
               lineStyleType = 1; // long dash
               // Long dash ignores the given weight and always uses 38100 EMU (3 pt).
               LWth = 38100;
               break;

            case 3:
               LineDashing = 1; // dotted
                break;
            case 4:
               LineDashing = 2; // Dashed
               break;
         }
         // set linecolor
         dpe = DrawingPropsEnum.LINE_COLOR;
         list.add( new XLSDrawingProperty( dpe, color, null ) );
         // 12700 EMU is left out as the default width, but a dotted or dashed line always writes
         // its width.
         if( LWth != 12700 || LineDashing != 0 ) {
            // set linewidth
            dpe = DrawingPropsEnum.LINE_WIDTH;
            list.add( new XLSDrawingProperty( dpe, LWth, null ) );
         }
         
         if( lineStyleType != 0 ) {
            // set line style
            dpe = DrawingPropsEnum.LINE_STYLE;
            list.add( new XLSDrawingProperty( dpe, lineStyleType, null ) );
         }
         
         if( LineDashing != 0 ) {
            // set line dashing
            dpe = DrawingPropsEnum.LINE_DASHING;
            list.add( new XLSDrawingProperty( dpe, LineDashing, null ) );
         }

         dpe = DrawingPropsEnum.DRAW_DASH;
         val = 0x00080008; // default
         list.add( new XLSDrawingProperty( dpe, val, null ) );
      }

      if( hasShadow ) {
         dpe = DrawingPropsEnum.SHADOW_COLOR;
         // The shadow takes the line color even when no line is drawn.
         list.add( new XLSDrawingProperty( dpe, color, null ) );

         int dim = 0x693D;// dimension of shadow
         
         dpe = DrawingPropsEnum.SHADOW_OFFSETX;
         list.add( new XLSDrawingProperty( dpe, dim, null ) );
         
         dpe = DrawingPropsEnum.SHADOW_OFFSETY;
         list.add( new XLSDrawingProperty( dpe, dim, null ) );

         dpe = DrawingPropsEnum.SHADOW_ORIGINX;
         list.add( new XLSDrawingProperty( dpe, -32768, null ) );
         
         dpe = DrawingPropsEnum.SHADOW_ORIGINY;
         list.add( new XLSDrawingProperty( dpe, -32768, null ) );

         dpe = DrawingPropsEnum.SHADOW_OBSCURED;
         list.add( new XLSDrawingProperty( dpe, 0x00020002, null ) );

         dpe = DrawingPropsEnum.SHADOW_BACKGROUND;
         list.add( new XLSDrawingProperty( dpe, 0x180010, null ) );

         dpe = DrawingPropsEnum.SHADOW_PRINT;
         list.add( new XLSDrawingProperty( dpe, 0x00020000, null ) );
      }

      return list;
   }
}
