/*
 * Names the record type ids of enhanced metafiles as public static final int constants; the class
 * holds no state and no methods. The values run without gaps from 1 to 122, except that 69 is left
 * out. Each field is a compile-time constant, so Java copies its value into any class that uses
 * it. Changing a number here therefore has no effect on that class until it is recompiled. The
 * constants can also serve as switch case labels.
 */
package com.inet.report.encode;

/**
 * Record type ids of enhanced metafiles.
 */
public class EmfRecordTypes {

    /**
     * Lowest id in the table; no constant here is 0, so an id of 0 matches none of these names.
     */
    public final static int EMR_HEADER = 1;

    /**
     * Ids 2 to 8 have 16-suffixed counterparts exactly 83 higher at 85 to 91, for example
     * EMR_POLYGON 3 and EMR_POLYGON16 86. EMR_POLYDRAW 56 and EMR_POLYDRAW16 92 do not follow this
     * offset.
     */
    public final static int EMR_POLYBEZIER = 2;
    public final static int EMR_POLYGON = 3;
    public final static int EMR_POLYLINE = 4;
    public final static int EMR_POLYBEZIERTO = 5;
    public final static int EMR_POLYLINETO = 6;
    public final static int EMR_POLYPOLYLINE = 7;
    public final static int EMR_POLYPOLYGON = 8;
    /**
     * Window and viewport settings take 9 to 12, while the scale ids for the same two come later
     * at 31 and 32, with the viewport id first there.
     */
    public final static int EMR_SETWINDOWEXTEX = 9;
    public final static int EMR_SETWINDOWORGEX = 10;
    public final static int EMR_SETVIEWPORTEXTEX = 11;
    public final static int EMR_SETVIEWPORTORGEX = 12;
    public final static int EMR_SETBRUSHORGEX = 13;
    /**
     * EMR_EOF is 14, inside the numbering rather than at its top value of 122, so the largest id
     * is not the end-of-file id.
     */
    public final static int EMR_EOF = 14;
    public final static int EMR_SETPIXELV = 15;
    public final static int EMR_SETMAPPERFLAGS = 16;
    public final static int EMR_SETMAPMODE = 17;
    public final static int EMR_SETBKMODE = 18;
    public final static int EMR_SETPOLYFILLMODE = 19;
    public final static int EMR_SETROP2 = 20;
    public final static int EMR_SETSTRETCHBLTMODE = 21;
    public final static int EMR_SETTEXTALIGN = 22;
    public final static int EMR_SETCOLORADJUSTMENT = 23;
    public final static int EMR_SETTEXTCOLOR = 24;
    public final static int EMR_SETBKCOLOR = 25;
    public final static int EMR_OFFSETCLIPRGN = 26;
    public final static int EMR_MOVETOEX = 27;
    public final static int EMR_SETMETARGN = 28;
    public final static int EMR_EXCLUDECLIPRECT = 29;
    public final static int EMR_INTERSECTCLIPRECT = 30;
    public final static int EMR_SCALEVIEWPORTEXTEX = 31;
    public final static int EMR_SCALEWINDOWEXTEX = 32;
    /**
     * EMR_SAVEDC and EMR_RESTOREDC take adjacent ids 33 and 34.
     */
    public final static int EMR_SAVEDC = 33;
    public final static int EMR_RESTOREDC = 34;
    public final static int EMR_SETWORLDTRANSFORM = 35;
    public final static int EMR_MODIFYWORLDTRANSFORM = 36;
    public final static int EMR_SELECTOBJECT = 37;
    public final static int EMR_CREATEPEN = 38;
    public final static int EMR_CREATEBRUSHINDIRECT = 39;
    public final static int EMR_DELETEOBJECT = 40;
    public final static int EMR_ANGLEARC = 41;
    public final static int EMR_ELLIPSE = 42;
    public final static int EMR_RECTANGLE = 43;
    public final static int EMR_ROUNDRECT = 44;
    public final static int EMR_ARC = 45;
    public final static int EMR_CHORD = 46;
    public final static int EMR_PIE = 47;
    public final static int EMR_SELECTPALETTE = 48;
    public final static int EMR_CREATEPALETTE = 49;
    public final static int EMR_SETPALETTEENTRIES = 50;
    public final static int EMR_RESIZEPALETTE = 51;
    public final static int EMR_REALIZEPALETTE = 52;
    public final static int EMR_EXTFLOODFILL = 53;
    public final static int EMR_LINETO = 54;
    public final static int EMR_ARCTO = 55;
    public final static int EMR_POLYDRAW = 56;
    public final static int EMR_SETARCDIRECTION = 57;
    public final static int EMR_SETMITERLIMIT = 58;
    /**
     * The path ids form one unbroken block from 59 to 68, so a range check of 59 <= id <= 68
     * covers exactly these ten constants and no others.
     */
    public final static int EMR_BEGINPATH = 59;
    public final static int EMR_ENDPATH = 60;
    public final static int EMR_CLOSEFIGURE = 61;
    public final static int EMR_FILLPATH = 62;
    public final static int EMR_STROKEANDFILLPATH = 63;
    public final static int EMR_STROKEPATH = 64;
    public final static int EMR_FLATTENPATH = 65;
    public final static int EMR_WIDENPATH = 66;
    public final static int EMR_SELECTCLIPPATH = 67;
    public final static int EMR_ABORTPATH = 68;
    //RESERVED 69
    public final static int EMR_GDICOMMENT = 70;
    public final static int EMR_FILLRGN = 71;
    public final static int EMR_FRAMERGN = 72;
    public final static int EMR_INVERTRGN = 73;
    public final static int EMR_PAINTRGN = 74;
    public final static int EMR_EXTSELECTCLIPRGN = 75;
    public final static int EMR_BITBLT = 76;
    public final static int EMR_STRETCHBLT = 77;
    public final static int EMR_MASKBLT = 78;
    public final static int EMR_PLGBLT = 79;
    public final static int EMR_SETDIBITSTODEVICE = 80;
    public final static int EMR_STRETCHDIBITS = 81;
    public final static int EMR_EXTCREATEFONTINDIRECTW = 82;
    /**
     * Ids ending in A and W come in adjacent pairs, with A always the lower value: 83 and 84 here,
     * then 96 and 97, then 112 and 113.
     */
    public final static int EMR_EXTTEXTOUTA = 83;
    public final static int EMR_EXTTEXTOUTW = 84;
    public final static int EMR_POLYBEZIER16 = 85;
    public final static int EMR_POLYGON16 = 86;
    public final static int EMR_POLYLINE16 = 87;
    public final static int EMR_POLYBEZIERTO16 = 88;
    public final static int EMR_POLYLINETO16 = 89;
    public final static int EMR_POLYPOLYLINE16 = 90;
    public final static int EMR_POLYPOLYGON16 = 91;
    public final static int EMR_POLYDRAW16 = 92;
    public final static int EMR_CREATEMONOBRUSH = 93;
    public final static int EMR_CREATEDIBPATTERNBRUSHPT = 94;
    public final static int EMR_EXTCREATEPEN = 95;
    public final static int EMR_POLYTEXTOUTA = 96;
    public final static int EMR_POLYTEXTOUTW = 97;
    public final static int EMR_SETICMMODE = 98;
    public final static int EMR_CREATECOLORSPACE = 99;
    public final static int EMR_SETCOLORSPACE = 100;
    public final static int EMR_DELETECOLORSPACE = 101;
    public final static int EMR_GLSRECORD = 102;
    public final static int EMR_GLSBOUNDEDRECORD = 103;
    public final static int EMR_PIXELFORMAT = 104;
    /**
     * The EMR_RESERVED_ constants fill 105 to 110, 117, 119 and 120. With them, each value from 70
     * to 122 has a name, and 69 is the only value in 1 to 122 without one.
     */
    public final static int EMR_RESERVED_105 = 105;
    public final static int EMR_RESERVED_106 = 106;
    public final static int EMR_RESERVED_107 = 107;
    public final static int EMR_RESERVED_108 = 108;
    public final static int EMR_RESERVED_109 = 109;
    public final static int EMR_RESERVED_110 = 110;
    public final static int EMR_COLORCORRECTPALETTE = 111;
    public final static int EMR_SETICMPROFILEA = 112;
    public final static int EMR_SETICMPROFILEW = 113;
    public final static int EMR_ALPHABLEND = 114;
    public final static int EMR_SETLAYOUT = 115;
    public final static int EMR_TRANSPARENTBLT = 116;
    public final static int EMR_RESERVED_117 = 117;
    public final static int EMR_GRADIENTFILL = 118;
    public final static int EMR_RESERVED_119 = 119;
    public final static int EMR_RESERVED_120 = 120;
    public final static int EMR_COLORMATCHTOTARGETW = 121;
    /**
     * The highest id is 122; any larger value matches no constant in this class.
     */
    public final static int EMR_CREATECOLORSPACEW = 122;
}
