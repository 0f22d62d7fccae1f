/*
 * Numeric token codes, a four-byte signature and the protocol version of the viewer's token
 * stream, held as interface constants. Values are grouped by purpose into hexadecimal ranges with
 * gaps between them: document structure, current drawing state, clipping and links, drawing
 * primitives, search, fonts, images, prompts, group tree, graphics context and transforms, and
 * status messages. Implementing classes can use the names unqualified.
 */
package com.inet.viewer;

/**
 * Interface fields are implicitly public, static and final, so these are compile-time constants.
 */
public interface ViewerTokenConstants
{
    static final int    TOKEN_VERSION              = 0x00;
    static final int    TOKEN_ERROR_MESSAGE        = 0x01;
    static final int    TOKEN_PAGES                = 0x04;
    static final int    TOKEN_REPORT_INFO          = 0x05;
    static final int    TOKEN_PAGE_INFO            = 0x06;

    static final int    TOKEN_FONTS                = 0x0A;

    static final int    TOKEN_ADORNMENTS           = 0x0C;
    static final int    TOKEN_FONT                 = 0x0D;
    static final int    TOKEN_ADORNMENT            = 0x0F;

    /**
     * Codes in this block set the current font, colors, adornment and paints used by later drawing
     * tokens.
     */
    static final int    TOKEN_SETCURRFONT          = 0x10;
    static final int    TOKEN_SETCURRDRAWCOLOR     = 0x11;
    static final int    TOKEN_SETCURRFILLCOLOR     = 0x12;
    static final int    TOKEN_SETCURRADORNMENT     = 0x13;
    static final int    TOKEN_SETCURRDRAWPAINT     = 0x14;
    static final int    TOKEN_SETCURRFILLPAINT     = 0x15;

    static final int    TOKEN_RESET_CLIP           = 0x1C;
    static final int    TOKEN_HYPERLINK            = 0x1D;
    static final int    TOKEN_CLIP                 = 0x1E;
    static final int    TOKEN_DRAW_STRING          = 0x1F;

    /**
     * Drawing primitives use the range 0x20 to 0x2F, with 0x30 following for a smoothed rectangle
     * fill.
     */
    static final int    TOKEN_DRAW_LINE            = 0x20;
    static final int    TOKEN_DRAW_RECT            = 0x21;
    static final int    TOKEN_DRAW_FILL_RECT       = 0x22;
    static final int    TOKEN_FILL_RECT            = 0x23;
    static final int    TOKEN_DRAW_IMAGE           = 0x24;
    static final int    TOKEN_DRAW_POLYLINE        = 0x25;
    static final int    TOKEN_DRAW_POLYGON         = 0x26;
    static final int    TOKEN_FILL_POLYGON         = 0x27;
    static final int    TOKEN_DRAW_FILL_POLYGON    = 0x28;
    static final int    TOKEN_DRAW_OVAL            = 0x29;
    static final int    TOKEN_FILL_OVAL            = 0x2A;
    static final int    TOKEN_DRAW_ARC             = 0x2B;
    static final int    TOKEN_FILL_ARC             = 0x2C;
    static final int    TOKEN_DRAW_LINE_ELEMENT    = 0x2D;
    static final int    TOKEN_DRAW_ROUNDRECT       = 0x2E;
    static final int    TOKEN_FILL_ROUNDRECT       = 0x2F;

    static final int    TOKEN_FILL_RECT_SMOOTH     = 0x30;

    static final int    TOKEN_SEARCH_RESULT        = 0x32;
    static final int    TOKEN_SEARCH_STATUS        = 0x33;

    /**
     * Font identity, revision and data tokens sit next to the search tokens, separate from the
     * font-list tokens at 0x0A and 0x0D.
     */
    static final int    TOKEN_FONT_ID              = 0x34;
    static final int    TOKEN_FONT_REV             = 0x35;
    static final int    TOKEN_FONT_DATA            = 0x36;

    static final int    TOKEN_IMAGE                = 0x4E;

    static final int    TOKEN_PROMPTS              = 0x50;
    static final int    TOKEN_PROMPT               = 0x51;

    static final int    TOKEN_GROUPTREE            = 0x5A;
    static final int    TOKEN_GROUPTREE_NODE       = 0x5B;

    /**
     * Codes from 0x64 to 0x6D cover graphics-context creation, disposal, transforms, clip shapes,
     * shapes, stroke and composite.
     */
    static final int    TOKEN_CREATE               = 0x64;

    static final int    TOKEN_DISPOSE              = 0x65;

    static final int    TOKEN_CHANGE_GRAPHICS      = 0x66;

    static final int    TOKEN_TRANSFORM            = 0x67;

    static final int    TOKEN_SET_TRANSFORM        = 0x68;

    static final int    TOKEN_SET_CLIP_SHAPE       = 0x69;

    static final int    TOKEN_DRAW_SHAPE           = 0x6A;
    static final int    TOKEN_FILL_SHAPE           = 0x6B;

    static final int    TOKEN_SETSTROKE            = 0x6C;

    static final int    TOKEN_SETCOMPOSITE         = 0x6D;

    static final int    TOKEN_PING_INFO            = 0x78;
    static final int    TOKEN_PAGE_LIMIT           = 0x79;

    /**
     * Four fixed bytes held in a mutable array; any writer that changes an element changes it for
     * every user.
     */
    final static byte[] SIGNATURE                  = new byte[] { 0x1A, 0x58, 0x4D, 0x4C };
    /**
     * The same protocol version appears both as a string and as a double, so any change must
     * update both.
     */
    final static String PROTOCOL_VERSION           = "2.1";
    final static double VIEWER_PROTOCOL_VERSION    = 2.1;
}
