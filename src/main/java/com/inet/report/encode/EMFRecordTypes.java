package com.inet.report.encode;

/**
 * EMF record type definitions
 */
public class EMFRecordTypes {
    /**
     * Defines the metafile header
     */
    public static final int EMR_HEADER = 0x00000001;
    
    /**
     * Draws a Bezier curve
     */
    public static final int EMR_POLYBEZIER = 0x00000002;
    
    /**
     * Draws a polygon and fills the interior by using the current polygon fill mode
     */
    public static final int EMR_POLYGON = 0x00000003;
    
    /**
     * Draws one or more line segments
     */
    public static final int EMR_POLYLINE = 0x00000004;
    
    /**
     * Draws a series of Bezier curves
     */
    public static final int EMR_POLYBEZIERTO = 0x00000005;
    
    /**
     * Draws one or more line segments starting at the current position
     */
    public static final int EMR_POLYLINETO = 0x00000006;
    
    /**
     * Draws multiple series of connected line segments
     */
    public static final int EMR_POLYPOLYLINE = 0x00000007;
    
    /**
     *  Paints the specified polygons by using the current polygon fill mode and the current pen.
     */
    public static final int EMR_POLYPOLYGON = 0x00000008;
    
    /**
     * Defines the window extents for the device context.
     */
    public static final int EMR_SETWINDOWEXTEX = 0x00000009;
    
    /**
     * Defines the window origin for the device context.
     */
    public static final int EMR_SETWINDOWORGEX = 0x0000000A;
    
    /**
     * Defines the viewport extents for the device context.
     */
    public static final int EMR_SETVIEWPORTEXTEX = 0x0000000B;
    
    /**
     * Defines the viewport origin for the device context.
     */
    public static final int EMR_SETVIEWPORTORGEX = 0x0000000C;
    
    /**
     * Defines the brush origin for the current brush for the device context.
     */
    public static final int EMR_SETBRUSHORGEX = 0x0000000D;
    
    /**
     * Defines the end of the metafile.
     */
    public static final int EMR_EOF = 0x0000000E;
    
    /**
     * Draws a single pixel.
     */
    public static final int EMR_SETPIXELV = 0x0000000F;
    
    /**
     * Defines the algorithm that is used to translate glyphs into stroke paths. This parameter is 
     * only used for TrueType fonts. A value of 1 indicates that hinting will be applied while a 
     * value of 0 indicates that no hinting is used.
     */
    public static final int EMR_SETMAPPERFLAGS = 0x00000010;
    
    /**
     * Defines the mapping mode in the playback device context for a specified context
     */
    public static final int EMR_SETMAPMODE = 0x00000011;
    
    /**
     * Defines the background mix mode in the playback device context for a specified context.
     */
    public static final int EMR_SETBKMODE = 0x00000012;
    
    /**
     * Sets the polygon fill mode for the playback device context.
     */
    public static final int EMR_SETPOLYFILLMODE = 0x00000013;
    
    /**
     * Sets the foreground mix mode in the playback device context for a specified context.
     */
    public static final int EMR_SETROP2 = 0x00000014;
    
    /**
     * Defines bitmap stretching mode for the StretchBitBlt function
     */
    public static final int EMR_SETSTRETCHBLTMODE = 0x00000015;
    
    /**
     * Defines text alignment for the playback device context
     */
    public static final int EMR_SETTEXTALIGN = 0x00000016;
    
    /**
     * Defines the current color adjustment values for the device context.
     */
    public static final int EMR_SETCOLORADJUSTMENT = 0x00000017;
    
    /**
     * Defines the current text color in the playback device context.
     */
    public static final int EMR_SETTEXTCOLOR = 0x00000018;
    
    /**
     * Defines the background color in the playback device context.
     */
    public static final int EMR_SETBKCOLOR = 0x00000019;
    
    /**
     * Offsets the clipping region in the current device context
     */
    public static final int EMR_OFFSETCLIPRGN = 0x0000001A;
    
    /**
     * Defines the current position in the playback device context
     */
    public static final int EMR_MOVETOEX = 0x0000001B;
    
    /**
     * Defines the intersection of the meta-region in the playback device context with the current 
     * clipping region.
     */
    public static final int EMR_SETMETARGN = 0x0000001C;
    
    /**
     * Excludes the specified rectangle from the current clipping region.
     */
    public static final int EMR_EXCLUDECLIPRECT = 0x0000001D;
    
    /**
     * Intersects the specified rectangle with the current clipping region.
     */
    public static final int EMR_INTERSECTCLIPRECT = 0x0000001E;
    
    /**
     * Redefines the viewport for the device context by using the ratio formed by the specified 
     * multiplicands and divisors. The coordinates of the origin of the viewport are also changed 
     * relative to its current origin, and the dimensions of the new viewport are set to the 
     * product of the current viewport dimensions and the specified multiplicands, divided by the 
     * specified divisors.
     */
    public static final int EMR_SCALEVIEWPORTEXTEX = 0x0000001F;
    
    /**
     * Modifies the window for the device context by using the ratios formed by the specified 
     * multiplicands and divisors. The window for a device context is the bounding rectangle 
     * of a physical device in logical units.
     */
    public static final int EMR_SCALEWINDOWEXTEX = 0x00000020;
    
    /**
     * Saves the current state of the device context by copying state information to a stack.
     */
    public static final int EMR_SAVEDC = 0x00000021;
    
    /**
     * Restores the device context to a specified state. The device context is restored by popping 
     * state information off a stack.
     */
    public static final int EMR_RESTOREDC = 0x00000022;
    
    /**
     * Specifies a two-dimensional linear transformation between world space and page space for 
     * the specified device context. This transformation can be used to scale, rotate, shear, or 
     * translate graphics output.
     */
    public static final int EMR_SETWORLDTRANSFORM = 0x00000023;
    
    /**
     * Modifies the world transformation for a device context using the specified mode.
     */
    public static final int EMR_MODIFYWORLDTRANSFORM = 0x00000024;
    
    /**
     * Specifies an object to be selected into a device context (DC). The new object replaces 
     * the previous object of the same type.
     */
    public static final int EMR_SELECTOBJECT = 0x00000025;
    
    /**
     * Creates a logical pen that has the specified style, width, and color.
     */
    public static final int EMR_CREATEPEN = 0x00000026;
    
    /**
     * Creates a logical brush that has the specified style, color, and pattern
     */
    public static final int EMR_CREATEBRUSHINDIRECT = 0x00000027;
    
    /**
     * Deletes a logical pen, brush, font, bitmap, region, or palette.
     */
    public static final int EMR_DELETEOBJECT = 0x00000028;
    
    /**
     * Draws a line segment and the arc of a circle. The line segment is drawn from the current 
     * position to the beginning of the arc. The arc is drawn along the perimeter of a circle 
     * with the given radius and center. The length of the arc is defined by the given start 
     * and sweep angles.
     */
    public static final int EMR_ANGLEARC = 0x00000029;
    
    /**
     * Draws an ellipse. The center of the ellipse is the center of the specified bounding 
     * rectangle. The current position is neither used nor updated.
     */
    public static final int EMR_ELLIPSE = 0x0000002A;
    
    /**
     * Draws a rectangle using the current pen. The rectangle is filled using the current brush.
     */
    public static final int EMR_RECTANGLE = 0x0000002B;
    
    /**
     * Draws a rectangle with rounded corners, using the current pen. The rectangle is filled 
     * using the current brush. The current position is neither used nor updated.
     */
    public static final int EMR_ROUNDRECT = 0x0000002C;
    
    /**
     * Draws an elliptical arc.
     */
    public static final int EMR_ARC = 0x0000002D;
    
    /**
     * Draws a chord (a region bounded by the intersection of an ellipse and a line segment, or 
     * chord) and fills it by using the current brush.
     */
    public static final int EMR_CHORD = 0x0000002E;
    
    /**
     * Draws a pie-shaped wedge bounded by the intersection of an ellipse and two radials. The 
     * pie is outlined by using the current pen and filled by using the current brush.
     */
    public static final int EMR_PIE = 0x0000002F;
    
    /**
     * Specifies the logical palette to be selected into a device context.
     */
    public static final int EMR_SELECTPALETTE = 0x00000030;
    
    /**
     * Creates a logical palette.
     */
    public static final int EMR_CREATEPALETTE = 0x00000031;
    
    /**
     * Sets RGB values in a range of entries in the logical palette that is currently selected 
     * into a device context.
     */
    public static final int EMR_SETPALETTEENTRIES = 0x00000032;
    
    /**
     * Increases or decreases the size of the specified logical palette by modifying the entries 
     * in a logical palette.
     */
    public static final int EMR_RESIZEPALETTE = 0x00000033;
    
    /**
     * Maps palette entries from the currently selected logical palette to the system palette.
     */
    public static final int EMR_REALIZEPALETTE = 0x00000034;
    
    /**
     * Fills an area of the display surface with the current brush.
     */
    public static final int EMR_EXTFLOODFILL = 0x00000035;
    
    /**
     * This record will draw a line from the current position to the specified point by using 
     * the current pen. The unit of measurement is the particular logical unit defined by the mapping mode.
     */
    public static final int EMR_LINETO = 0x00000036;
    
    /**
     * This record will draw an elliptical arc.
     */
    public static final int EMR_ARCTO = 0x00000037;
    
    /**
     * Draws a set of line segments and Bezier curves.
     */
    public static final int EMR_POLYDRAW = 0x00000038;
    
    /**
     * This record defines the arc drawing direction for the device context.
     */
    public static final int EMR_SETARCDIRECTION = 0x00000039;
    
    /**
     * Specifies the limit of the miter length to line width for the playback device context.
     */
    public static final int EMR_SETMITERLIMIT = 0x0000003A;
    
    /**
     * Opens a path bracket in the playback device context. Subsequent output is accumulated in 
     * the path until it is closed with EMR_ENDPATH. A path consists of at least one figure, 
     * or subpath.
     */
    public static final int EMR_BEGINPATH = 0x0000003B;
    
    /**
     * Closes the path bracket and selects the path into the playback device context.
     */
    public static final int EMR_ENDPATH = 0x0000003C;
    
    /**
     * Closes an open figure in a path.
     */
    public static final int EMR_CLOSEFIGURE = 0x0000003D;
    
    /**
     * Fills the interior of the current path with the current brush.
     */
    public static final int EMR_FILLPATH = 0x0000003E;
    
    /**
     * Strokes the outline of the current path with the current pen and fills the interior of the 
     * path with the current brush.
     */
    public static final int EMR_STROKEANDFILLPATH = 0x0000003F;
    
    /**
     * Renders the current path by using the current pen and deletes the current path from the 
     * playback device context.
     */
    public static final int EMR_STROKEPATH = 0x00000040;
    
    /**
     * Flattens the current path in the current device context. This removes all Bezier curves 
     * from the path, converting each curve into a sequence of line segments.
     */
    public static final int EMR_FLATTENPATH = 0x00000041;
    
    /**
     * Redefines the current path as the area that would be painted if the path were stroked.
     */
    public static final int EMR_WIDENPATH = 0x00000042;
    
    /**
     * Designates the current path as a clipping region for the current playback device context.
     */
    public static final int EMR_SELECTCLIPPATH = 0x00000043;
    
    /**
     * Closes any open paths in the current playback device context and discards them.
     */
    public static final int EMR_ABORTPATH = 0x00000044;
    
    /**
     * Adds a new application-defined comment to an enhanced metafile.
     */
    public static final int EMR_GDICOMMENT = 0x00000046;
    
    /**
     * Fills the specified region by using the specified brush.
     */
    public static final int EMR_FILLRGN = 0x00000047;
    
    /**
     * Draws a border around the specified region by using the specified brush.
     */
    public static final int EMR_FRAMERGN = 0x00000048;
    
    /**
     * Inverts the colors in the specified region.
     */
    public static final int EMR_INVERTRGN = 0x00000049;
    
    /**
     * Paints the specified region by using the brush currently selected into the playback 
     * device context.
     */
    public static final int EMR_PAINTRGN = 0x0000004A;
    
    /**
     * Combines the specified region with the current clipping region using the specified mode.
     */
    public static final int EMR_EXTSELECTCLIPRGN = 0x0000004B;
    
    /**
     * Copies pixels from a specified source bitmap into a destination bitmap according to 
     * the specified raster operation
     */
    public static final int EMR_BITBLT = 0x0000004C;
    
    /**
     * Copies the color data for a rectangle of pixels in a bitmap to the playback device 
     * context. The color data is adjusted as necessary according to the color modes and 
     * palettes of the source and destination bitmaps.
     */
    public static final int EMR_STRETCHBLT = 0x0000004D;
    
    /**
     * Uses a specified mask and raster operation to combine color data from two source bitmaps 
     * into a destination bitmap. One source bitmap is specified by a source rectangle and a 
     * world-to-device transform; the other source bitmap is specified by an offset.
     */
    public static final int EMR_MASKBLT = 0x0000004E;
    
    /**
     * Performs a bit-block transfer of the color data corresponding to a rectangle of pixels 
     * from the specified source device context into a parallelogram in the playback device 
     * context. The color data for each destination pixel is computed as specified by the raster 
     * operation for each named mask.
     */
    public static final int EMR_PLGBLT = 0x0000004F;
    
    /**
     * Sets the pixels in a specified rectangle of a device-independent bitmap compatible bitmap 
     * (DIB) in the playback device context by using a color matrix or output directly to the device.
     */
    public static final int EMR_SETDIBITSTODEVICE = 0x00000050;
    
    /**
     * Copies the color data for a rectangle of pixels in a DIB (or JPG, PNG) to the specified 
     * destination via the playback device context. The color data is adjusted, as necessary, 
     * according to the color modes and palettes of the source and destination bitmaps.
     */
    public static final int EMR_STRETCHDIBITS = 0x00000051;
    
    /**
     * Creates a logical font.
     */
    public static final int EMR_EXTCREATEFONTINDIRECTW = 0x00000052;
    
    /**
     * Draws an ASCII text string using the current font and text color.
     */
    public static final int EMR_EXTTEXTOUTA = 0x00000053;
    
    /**
     * Draws text using the currently-selected font, background color, and text color. 
     * You can optionally provide spacing values to control the placement of characters.
     */
    public static final int EMR_EXTTEXTOUTW = 0x00000054;
    
    /**
     * Draws one or more Bezier curves with 16-bit points. The current position is not used or updated.
     */
    public static final int EMR_POLYBEZIER16 = 0x00000055;
    
    /**
     * This record will paint the bounds of polygons using the current pen and current brush.
     */
    public static final int EMR_POLYGON16 = 0x00000056;
    
    /**
     * Draws one or more straight lines with 16-bit points.
     */
    public static final int EMR_POLYLINE16 = 0x00000057;
    
    /**
     * Draws one or more Bezier curves with 16-bit points.
     */
    public static final int EMR_POLYBEZIERTO16 = 0x00000058;
    
    /**
     * Draws one or more lines with 16-bit points starting at the current position.
     */
    public static final int EMR_POLYLINETO16 = 0x00000059;
    
    /**
     * Draws a set of line segments, using 16-bit data.
     */
    public static final int EMR_POLYPOLYLINE16 = 0x0000005A;
    
    /**
     * Paints the specified polygons using the current polygon fill mode and the current pen.
     */
    public static final int EMR_POLYPOLYGON16 = 0x0000005B;
    
    /**
     * Draws a set of Bezier curves and line segments
     */
    public static final int EMR_POLYDRAW16 = 0x0000005C;
    
    /**
     * Creates a monochrome brush.
     */
    public static final int EMR_CREATEMONOBRUSH = 0x0000005D;
    
    /**
     * Creates a brush with a device-independent bitmap pattern.
     */
    public static final int EMR_CREATEDIBPATTERNBRUSHPT = 0x0000005E;
    
    /**
     * Creates a logical cosmetic or geometric pen that has the specified style, width, 
     * and brush attributes.
     */
    public static final int EMR_EXTCREATEPEN = 0x0000005F;
    
    /**
     * Draws one or more ASCII text strings.
     */
    public static final int EMR_POLYTEXTOUTA = 0x00000060;
    
    /**
     * Draws one or more Unicode text strings.
     */
    public static final int EMR_POLYTEXTOUTW = 0x00000061;
    
    /**
     * Enables or disables image color matching (ICM).
     */
    public static final int EMR_SETICMMODE = 0x00000062;
    
    /**
     * Creates a logical color space.
     */
    public static final int EMR_CREATECOLORSPACE = 0x00000063;
    
    /**
     * Sets the current color space
     */
    public static final int EMR_SETCOLORSPACE = 0x00000064;
    
    /**
     * Deletes a logical color space object.
     */
    public static final int EMR_DELETECOLORSPACE = 0x00000065;
    
    /**
     * Defines a reference to an OpenGL drawing. The drawing is specified only once; 
     * subsequent drawing records can use the same OpenGL drawing to reference a 
     * specified drawing region.
     */
    public static final int EMR_GLSRECORD = 0x00000066;
    
    /**
     * Defines a reference to an OpenGL drawing. The drawing is specified only once; 
     * subsequent drawing records can use the same OpenGL drawing to reference a 
     * specified drawing region and a bounding rectangle.
     */
    public static final int EMR_GLSBOUNDEDRECORD = 0x00000067;
    
    /**
     * Specifies the pixel format for the device context (DC).
     */
    public static final int EMR_PIXELFORMAT = 0x00000068;
    
    
    /**
     * Reserved record type numbers with no drawing meaning given here; kept so the numbering has
     * no gaps.
     */
    public static final int EMR_RESERVED_105 = 0x00000069;
    public static final int EMR_RESERVED_106 = 0x0000006A;
    public static final int EMR_RESERVED_107 = 0x0000006B;
    public static final int EMR_RESERVED_108 = 0x0000006C;
    public static final int EMR_RESERVED_109 = 0x0000006D;
    public static final int EMR_RESERVED_110 = 0x0000006E;
    
    
    /**
     * Maps logical-palette indices in the source logical palette to logical-palette indices 
     * in the logical palette that is currently selected for the playback device context.
     */
    public static final int EMR_COLORCORRECTPALETTE = 0x0000006F;
    
    /**
     * Sets the input color profile of the playback device context.
     */
    public static final int EMR_SETICMPROFILEA = 0x00000070;
    
    /**
     * Set user specified input colour profile to be used for device context ICM action
     */
    public static final int EMR_SETICMPROFILEW = 0x00000071;
    
    /**
     * Draws a bitmap with alpha transparency or blend.
     */
    public static final int EMR_ALPHABLEND = 0x00000072;
    
    /**
     * Set the device surface layout.
     */
    public static final int EMR_SETLAYOUT = 0x00000073;
    
    /**
     * Performs a bit-block transfer of a bitmap treating a specified color as transparent.
     */
    public static final int EMR_TRANSPARENTBLT = 0x00000074;
    
    
    /**
     * Reserved record type number.
     */
    public static final int EMR_RESERVED_117 = 0x00000075;
    
    /**
     * Draws a filled gradient
     */
    public static final int EMR_GRADIENTFILL = 0x00000076;
    
    /**
     * Reserved record type numbers.
     */
    public static final int EMR_RESERVED_119 = 0x00000077; 
    public static final int EMR_RESERVED_120 = 0x00000078;
    
    /**
     * Converts color in the playback device context from source device space to destination color space.
     */
    public static final int EMR_COLORMATCHTOTARGETW = 0x00000079;
    
    /**
     * Defines a logical color space
     */
    public static final int EMR_CREATECOLORSPACEW = 0x0000007A;
}
