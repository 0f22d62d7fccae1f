package com.inet.report;

import com.inet.report.util.MemoryStream;

import java.util.ArrayList;

import static com.inet.report.DrawingProperty.DrawingPropsEnum.*;

/**
 * Class for one Drawing property from DPG (Drawing group)
 *
 */
public class DrawingProperty {

    enum DrawingPropsEnum{

	    LOCK_AGAINTS_GROUP (0x007f , false , false ), //  geometryShapeFlags.IinvisibleToMachine, fLockAgainstGrouping
	    FIT_TEXT_TO_SHAPE (0x00BF , false , false ),
        PIB( 0x0104, false, true), // pib - blipId = 0 , key = 0, fComplex = 0, fBid =1
        PIBNAME( 0x0105, true, true), // pibName fComplex = 1, fBid =1
	    PICTURE_ACTIVE ( 0x013F , false , false ),
	    FILL_COLOR ( 0x0181 , false , false ), //  value = background RGBA little-endian color - 0xFFFFFF00)
	    FILL_BACK_COLOR ( 0x0182 , false	, false ),  //  value = background RGBA little-endian color - 0xFFFFFF00)
	    HIT_TEST ( 0x01BF   , false    	, false ),	//  0x00100010 - geometryShapeFlags.fPathHasFillD
	    LINE_COLOR ( 0x01C0 , false	, false ),	//  value = outline RGBA little-endian color - default 0x08000000
	    LINE_WIDTH ( 0x01CB , false	, false ),	//  width - default 0x000025A6 - 9654 EMU
	    LINE_STYLE ( 0x01CD , false	, false ),	//  style - default 0
	    LINE_DASHING ( 0x01CE , false	, false),	//  value - default 0
	    DRAW_DASH ( 0x01FF , false	, false ),  //  0x00080008. 0x00080000 - geometryShapeFlags.fOk
	    SHADOW_COLOR ( 0x0201, false	, false ),	//  value = shadow RGBA little-endian color - default 0x08000000
	    SHADOW_OPACITY ( 0x0204, false	, false ), //  value = opacity - default 0x00010000
	    SHADOW_OFFSETX ( 0x0205, false	, false ), //  value = in EMU - default 0x0001ACCD 1.1 point (12700*1.1=13970.0)
	    SHADOW_OFFSETY ( 0x0206, false	, false ), //  value = in EMU - default 0x0001ACCD 1.1 point (12700*1.1=13970.0)
	    SHADOW_ORIGINX ( 0x0210, false	, false ), //  value = percent - default 0x00000000
	    SHADOW_ORIGINY ( 0x0211, false	, false ), //  value = percent - default 0x00000000
	    DRAW_ANY_SHADOW ( 0x023e , false	, false ), //  fshadowObscured, fUsefShadowOK. Shapes can cast shadows and render shadows
	    SHADOW_OBSCURED ( 0x023F , false	, false ), //  0x00020002. // geometryShapeFlags.IinvisibleToMachine;	fshadowObscured
	    SHADOW_BACKGROUND ( 0x033F , false	, false ), // 0x00180010 geometryShapeFlags.deletedShape, fshadowObscured
        SHADOW_PRINT ( 0x03BF , false	, false ); // 0x00020000 geometryShapeFlags.IinvisibleToMachine

        private int		id;
        /**
         * When true, the constructor requires byte[] or String complex data and writes it after
         * the fixed entries.
         */
        private boolean	complex; //If true the complex data follows each 	 property
        private boolean extraFlag; //If true there is 15-th bit (0x4000) in FOPT ID

        DrawingPropsEnum( int id, boolean complex, boolean extraFlag){
            this.id = id;
            this.complex = complex;
            this.extraFlag = extraFlag;
        }

        private boolean isComplex() {
            return complex;
        }

        private boolean hasExtraFlag() {
            return extraFlag;
        }
    }

	private int propId;
    private int flags;

    private int value;
    private byte[] complexData; // non-null for complex properties
    private boolean extraFlag;
    private boolean complex;

	/**
	 * complexData is only read for complex properties; simple ones ignore it, so callers pass
	 * null.
	 */
	DrawingProperty(DrawingPropsEnum property, int value, Object complexData){
        this.propId = property.id;
		flags = property.id;
		this.value = value;
        this.extraFlag = property.hasExtraFlag();
        this.complex = property.isComplex();
        if (this.complex) {
		    // Bit 0x8000 of the ID marks a complex property, whose extra bytes are written after
		    // the fixed table.
		    flags = flags | 0x8000;
            if (complexData instanceof byte[] ) this.complexData = (byte[])complexData;
            else if (complexData instanceof String ) {
                this.complexData = BaseUtils.getBytes((String) complexData);
            }else if (complexData == null) {
                // A complex property with no payload cannot be written, because getSize and
                // writeTo would dereference complexData.
                throw new RuntimeException("complex data for prop " + flags + " are not found");
            }else throw new RuntimeException("this type of complex data: " + complexData.getClass()
                        + " is not implemented");
		}

        // Bit 0x4000 is set only for enum entries flagged extraFlag (PIB and PIBNAME); it is added
        // after the complex bit so both can be present.
        if(this.extraFlag) flags = flags | 0x4000;
	}

	/**
    *		Writes the record on buffer.
    */
    void writeTo(MemoryStream out, MemoryStream complOut) {
       // Header is the 2-byte ID with flag bits, then the 4-byte value; complex payloads go to a
       // separate buffer so all fixed 6-byte entries stay together ahead of the variable data.
       out.writeShort(flags);
       out.writeInt(value);
       if(complex) {
	    	complOut.write(complexData);
	    }
	}

	int getSize(){
	   // Each entry takes 6 bytes in the fixed table (2 for the ID, 4 for the value), plus the
	   // payload length for complex properties.
	   return complex ? 6 + complexData.length: 6;
	}

    boolean isComplex() {
        return complex;
    }

    int getPropId() {
        return propId;
    }

    /**
     * Hardcoded creator of Drawing properties
     * most of them are writen as simple (not complex) properties
     * @return arraylist of properties
     */
    static ArrayList createProperties(boolean hasLine, int lineColor, int lineType, int borderWidth, int rgb,  boolean hasShadow) {

        // Properties are added in ascending ID order, and the optional ones are skipped rather
        // than written with defaults.
        ArrayList fopt = new ArrayList();
        int value ;
        int lineStyle = 0;
        int dashStyle = 0;

            //Default MS Excel properties when autoshape is inserted using UI
            value = borderWidth * 12700 / 20; // line width in EMU
            // dashStyle == 0 - solid line, 1 - dash line, 2 - dot line
            switch (lineType){
                // Type 1 and any unlisted type keep a solid line at the computed width.
                case 1: break;
                // Type 2 forces a fixed 38100 EMU (3 pt) width with line style 1, ignoring
                // borderWidth.
                case 2:  lineStyle = 1; value = 38100; break;
                case 3: dashStyle = 1; break;
                case 4: dashStyle = 2; break;
            }

            // An rgb of -1 means no fill, so FILL_COLOR is omitted and HIT_TEST loses its 0x10
            // bit.
            boolean hasFillColor = rgb != -1;
            fopt.add(new DrawingProperty(LOCK_AGAINTS_GROUP, 0x1FB0080, null)); //  0x01FB0080 geometryShapeFlags.IinvisibleToMachine, fLockAgainstGrouping
            fopt.add(new DrawingProperty(FIT_TEXT_TO_SHAPE, 0x00040004, null));
            fopt.add(new DrawingProperty(PICTURE_ACTIVE, 0x00060000, null));
            fopt.add(new DrawingProperty(HIT_TEST, 0x00100000 | (hasFillColor ? 0x10 : 0) , null));	//  0x00100010 with fill color

            if(hasFillColor) fopt.add(new DrawingProperty(FILL_COLOR, rgb, null)); // rgb value with alpha
 	  	    if (hasLine) {
                fopt.add(new DrawingProperty(LINE_COLOR, lineColor, null)); // rgb value with alpha
                // A 1 pt solid line is left out, but any dashed line always writes its width.
                if(value != 12700 || dashStyle != 0) fopt.add(new DrawingProperty(LINE_WIDTH, value, null)); // line width - in EMU
                if(lineStyle != 0) fopt.add(new DrawingProperty(LINE_STYLE, lineStyle, null));
                if(dashStyle != 0) fopt.add(new DrawingProperty(LINE_DASHING, dashStyle, null));
                fopt.add(new DrawingProperty(DRAW_DASH, 0x00080008, null)); // 0x00080008. 0x00080000 - geometryShapeFlags.fOk
	  	    }
            if(hasShadow) {
                // The shadow reuses the line color, even when hasLine is false.
                fopt.add(new DrawingProperty(SHADOW_COLOR, lineColor, null));		//  value = shadow RGBA little-endian color - default 0x08000000
                fopt.add(new DrawingProperty(SHADOW_OFFSETX, 26941, null));		//  value = in EMU - default 0x0001ACCD 1.1 point (12700*1.1=13970.0)
                fopt.add(new DrawingProperty(SHADOW_OFFSETY, 26941, null));		//  value = in EMU - default 0x0001ACCD 1.1 point (12700*1.1=13970.0)
                // These shadow origin values are written as -32768, not the 0 default noted beside
                // the enum.
                fopt.add(new DrawingProperty(SHADOW_ORIGINX, -32768, null));	//  value = percent - default 0x00000000
                fopt.add(new DrawingProperty(SHADOW_ORIGINY, -32768, null)); 	//  value = percent - default 0x00000000
                fopt.add(new DrawingProperty(SHADOW_OBSCURED, 0x20002, null));	//  0x00020002. // geometryShapeFlags.IinvisibleToMachine, fshadowObscured
                fopt.add(new DrawingProperty(SHADOW_BACKGROUND, 0x00180010, null));  // 0x00180010 geometryShapeFlags.deletedShape, fshadowObscured
                fopt.add(new DrawingProperty(SHADOW_PRINT, 0x20000, null)); // 0x00020000 geometryShapeFlags.IinvisibleToMachine
            }
        return fopt;
    }

}
