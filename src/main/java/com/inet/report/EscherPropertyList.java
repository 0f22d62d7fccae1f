/*
 * Holds one Escher shape property and builds the property set for a drawn shape. Each instance
 * pairs an id with a 32-bit value and, for complex properties, a byte array. The constructor folds
 * the enum's two flags into the id that writeTo later emits. writeTo splits its output between two
 * streams: the 6-byte id and value pair goes to the header stream and the complex bytes go to a
 * separate stream, while getLength reports both together. buildProperties assembles the list for a
 * shape from its line, fill and shadow settings.
 */
package com.inet.report;

import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;

/**
 * Properties eines Escher Record. Das n&auml;chste Feld-Mapping kann verwendet werden:
 * <br>
 *    <table cellpadding="4" cellspacing="0" border="1">
       <tr><th>Bei pId</th><th>Beschreibung</th><th>complex</th><th>bit flag</th></tr>
       <tr><td>127</td><td>fLockAgainstGrouping</td><td>nein</td><td>nein</td></tr>
       <tr><td>191</td><td>fFitTextToShape</td><td>nein</td><td>nein</td></tr>
       <tr><td>260</td><td>pib</td><td>nein</td><td>ja</td></tr>
       <tr><td>261</td><td>pibName</td><td>ja</td><td>ja</td></tr>
       <tr><td>319</td><td>fPictureActive</td><td>nein</td><td>nein</td></tr>
       <tr><td>385</td><td>fillColor</td><td>nein</td><td>nein</td></tr>
       <tr><td>386</td><td>fillBackColor</td><td>nein</td><td>nein</td></tr>
       <tr><td>447</td><td>fNoHitTestPicture</td><td>nein</td><td>nein</td></tr>
       <tr><td>448</td><td>lineColor</td><td>nein</td><td>nein</td></tr>
       <tr><td>459</td><td>lineWidth</td><td>nein</td><td>nein</td></tr>
       <tr><td>461</td><td>lineStyle</td><td>nein</td><td>nein</td></tr>
       <tr><td>462</td><td>lineDashing</td><td>nein</td><td>nein</td></tr>
       <tr><td>511</td><td>fLine</td><td>nein</td><td>nein</td></tr>
       <tr><td>513</td><td>shadowColor</td><td>nein</td><td>nein</td></tr>
       <tr><td>516</td><td>shadowOpacity</td><td>nein</td><td>nein</td></tr>
       <tr><td>517</td><td>shadowOffsetX</td><td>nein</td><td>nein</td></tr>
       <tr><td>518</td><td>shadowOffsetY</td><td>nein</td><td>nein</td></tr>
       <tr><td>528</td><td>shadowOriginX</td><td>nein</td><td>nein</td></tr>
       <tr><td>529</td><td>shadowOriginY</td><td>nein</td><td>nein</td></tr>
       <tr><td>574</td><td>fShadow</td><td>nein</td><td>nein</td></tr>
       <tr><td>575</td><td>fshadowObscured</td><td>nein</td><td>nein</td></tr>
       <tr><td>831</td><td>fPerspective</td><td>nein</td><td>nein</td></tr>
       <tr><td>959</td><td>fShadowOK</td><td>nein</td><td>nein</td></tr>
       </table>
 *
 */
public class EscherPropertyList
{
    /**
     * Eigenschaften von Escher Shapes
     */
    enum ShapeProperty
    {
        /**
         * Each constant carries the property number, whether it is complex and whether its flag
         * bit is set. Only PIBNAME is complex, and only PIB and PIBNAME set the flag bit.
         */
        LOCK_AGAINTS_GROUP(127,false,false),
        FIT_TEXT_TO_SHAPE(191,false,false),/* fFitTextToShape */

        PIB(260,false,true),/* pib */
        PIBNAME(261,true,true),/* pibName */
        PICTURE_ACTIVE(319,false,false),/* fPictureActive */

        FILL_COLOR(385,false,false),
        FILL_BACK_COLOR(386,false,false),

        HIT_TEST(447,false,false),

        LINE_COLOR(448,false,false),
        LINE_WIDTH(459,false,false),
        LINE_STYLE(461,false,false),
        LINE_DASHING(462,false,false),
        DRAW_DASH(511,false,false),

        SHADOW_COLOR(513,false,false),
        SHADOW_OPACITY(516,false,false),
        SHADOW_OFFSETX(517,false,false),
        SHADOW_OFFSETY(518,false,false),
        SHADOW_ORIGINX(528,false,false),
        SHADOW_ORIGINY(529,false,false),
        DRAW_ANY_SHADOW(574,false,false),
        SHADOW_OBSCURED(575,false,false),
        SHADOW_BACKGROUND(831,false,false),
        SHADOW_PRINT(959,false,false);

        private int id;

        private boolean complexFlag;

        private boolean flagBit;

        ShapeProperty( int pid, boolean complexFlag, boolean flagBit )
        {
            this.id = pid;
            this.complexFlag = complexFlag;
            this.flagBit = flagBit;
        }

        private boolean isComplexFlag()
        {
            return complexFlag;
        }

        private boolean isFlagBit()
        {
            return flagBit;
        }
    }

    /**
     * This is the id as written, with 0x8000 added for complex properties and 0x4000 for flagged
     * ones; baseId keeps the bare enum number.
     */
    private int propertyId;

    private int baseId;

    private boolean flagged;

    private boolean complex;

    private int value;

    /**
     * Set only for complex properties and null otherwise; getLength checks complex first, so it
     * never reads the null.
     */
    private byte[] complexData;

    /**
     * Example: PIB (260, hex 0x104) becomes 0x4104, and PIBNAME (261, hex 0x105) becomes 0xC105
     * because both bits are added. A complex property needs a byte array or a String as
     * complexData; null or any other type throws, and the null message already shows the id with
     * 0x8000 set. For non-complex properties complexData is ignored, so null is accepted.
     */
    EscherPropertyList( ShapeProperty prop, int value, Object complexData )
    {
        this.baseId = prop.id;
        this.propertyId = prop.id;
        this.value = value;
        this.flagged = prop.isFlagBit();
        this.complex = prop.isComplexFlag();
        if( complex )
        {
            propertyId |= 0x8000;
            if( complexData instanceof byte[] )
            {
                this.complexData = (byte[])complexData;
            }
            else if( complexData instanceof String )
            {
                this.complexData = BaseUtils.getBytes( (String)complexData );
            }
            else if( complexData == null )
            {
                throw new RuntimeException( "complex data for prop " + propertyId + " are not found" );
            }
            else
            {
                throw new RuntimeException( "this type of complex data: " + complexData.getClass()
                        + " is not implemented" );
            }
        }
        if( flagged )
        {
            propertyId |= 0x4000;
        }
    }

    void writeTo( MemoryStream headerStream, MemoryStream complexStream )
    {
        // Always 6 bytes here, the id as a short and the value as an int, which matches the 6 in
        // getLength. complexStream is touched only for complex properties.
        headerStream.writeInversShort( propertyId );
        headerStream.writeInverseInt( value );
        if( complex )
        {
            complexStream.write( complexData );
        }
    }

    int getLength()
    {
        // Example: a complex property with 20 data bytes reports 26.
        return complex ? 6 + complexData.length : 6;
    }

    boolean isComplexFlag()
    {
        return complex;
    }

    int getBaseId()
    {
        return baseId;
    }

    /**
     * Eigenschaften-Liste fuer eine Shape bauen, die fuer eine Linie und einen Schatten spezifiziert sind
     * 
     * @param lineOn soll der Rand gezeichnet werden
     * @param lineColor Farbe des Randes
     * @param lineStyle Stil des Randes
     * @param lineWidth Linienbreite
     * @param backColor Hintergrundfarbe
     * @param shadowOn ob Schatten gezeichnet werden soll
     * @return Liste von Eigenschaften
     */
    static ArrayList<EscherPropertyList> buildProperties( boolean lineOn, int lineColor, int lineStyle, int lineWidth,
            int backColor, boolean shadowOn )
    {
        // complex stays null because every property this method adds is non-complex; passing null
        // for a complex property would throw.
        ArrayList<EscherPropertyList> list = new ArrayList<EscherPropertyList>();
        String complex = null;
        boolean filledShape = backColor != -1;
        boolean lineStretch = false;
        int lineFlag = 0;
        int dash = 0;

        // Scales lineWidth by 12700 / 20 = 635 in integer math. lineWidth 20 gives 12700, the
        // width the check below treats as standard, and 30 gives 19050.
        int lineWidthEmu = lineWidth * 12700 / 20;
        int lineWidthEmu2 = lineWidthEmu;
        // die Lock Art
        list.add( new EscherPropertyList( ShapeProperty.LOCK_AGAINTS_GROUP, 0x1FB0080, complex ) );
        // Fit Text to Shape
        list.add( new EscherPropertyList( ShapeProperty.FIT_TEXT_TO_SHAPE, 0x00040004, complex ) );
        // Picture aktiv
        list.add( new EscherPropertyList( ShapeProperty.PICTURE_ACTIVE, 0x60000, complex ) );
        // A filled shape gets a different HIT_TEST value, and only a backColor other than -1 adds
        // a FILL_COLOR entry.
        int shpFlag = filledShape ? 0x100010 : 0x100000;
        list.add( new EscherPropertyList( ShapeProperty.HIT_TEST, shpFlag, complex ) );
        if( filledShape )
        {
            // Hintergrundfarbe und gefuellte Form
            list.add( new EscherPropertyList( ShapeProperty.FILL_COLOR, backColor, complex ) );
        }
        if( lineOn )
        {
            // Style 2 forces width 38100, three times 12700, and LINE_STYLE 1. Styles 3 and 4 set
            // dashing 1 and 2. Any other style keeps a plain line with the computed width.
            switch( lineStyle )
            {
                case 2:
                    lineFlag = 1;
                    lineWidthEmu2 = 38100;
                    break;
                case 3:
                    dash = 1;
                    break;
                case 4:
                    dash = 2;
                    break;
                default:
            }

            list.add( new EscherPropertyList( ShapeProperty.LINE_COLOR, lineColor, complex ) );
            // Example: lineWidth 20 in a plain style adds no LINE_WIDTH because 12700 is the
            // default, but the same width dashed does. Style 2 always adds it because 38100
            // differs from 12700.
            if( lineWidthEmu2 != 12700 || dash != 0 )
            {
                // ist die Linienbreite ist nicht die Standardbreite dann Eigenschaft setzten
                list.add( new EscherPropertyList( ShapeProperty.LINE_WIDTH, lineWidthEmu2, complex ) );
            }
            if( lineFlag != 0 )
            {
                list.add( new EscherPropertyList( ShapeProperty.LINE_STYLE, lineFlag, complex ) );
            }

            if( dash != 0 )
            {
                list.add( new EscherPropertyList( ShapeProperty.LINE_DASHING, dash, complex ) );
            }
            // DRAW_DASH is added for every drawn line, dashed or not. When lineOn is false,
            // nothing from this block is added.
            list.add( new EscherPropertyList( ShapeProperty.DRAW_DASH, 0x80008, complex ) );
        }
        if( shadowOn )
        {
            // The shadow reuses lineColor, so a shadowed shape takes its border color even when
            // lineOn is false.
            list.add( new EscherPropertyList( ShapeProperty.SHADOW_COLOR, lineColor, complex ) );
            list.add( new EscherPropertyList( ShapeProperty.SHADOW_OFFSETX, 0x693D, complex ) );
            list.add( new EscherPropertyList( ShapeProperty.SHADOW_OFFSETY, 0x693D, complex ) );
            list.add( new EscherPropertyList( ShapeProperty.SHADOW_ORIGINX, 0xffff8000, complex ) );
            list.add( new EscherPropertyList( ShapeProperty.SHADOW_ORIGINY, 0xffff8000, complex ) );
            list.add( new EscherPropertyList( ShapeProperty.SHADOW_OBSCURED, 0x20002, complex ) );

            list.add( new EscherPropertyList( ShapeProperty.SHADOW_BACKGROUND, 0x180010, complex ) );
            list.add( new EscherPropertyList( ShapeProperty.SHADOW_PRINT, 0x20000, complex ) );
        }

        // The list keeps insertion order, which is not sorted by id: HIT_TEST (447) comes before
        // FILL_COLOR (385).
        return list;
    }
}
