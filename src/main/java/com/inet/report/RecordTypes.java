/*
 * Gives names to BIFF record type ids as integer constants and adds a table of known record ids
 * stored as ranges. Both are compile-time constants of an interface, so they are implicitly
 * public, static and final, and a class that implements the interface can use the names without
 * qualifying them. Nothing here reads or writes records; the interface only holds values for other
 * code to compare record ids against.
 */
package com.inet.report;

/** 
 * BIFF record definitions.
 * 
 * <hr>
 * <b> WARNING: Non-public API - subject to change in further releases. </b>
 * <hr> 
 */
public interface RecordTypes {

    /**
     * Each name maps to one record id, written in hex so it can be compared with the ranges in
     * RECORD_INTS, which are decimal. Every id declared here falls inside one of those ranges. For
     * example, BIFF_FORMAT is 0x001e, which is 30, the upper end of the range 3 to 30. BIFF_HLINK
     * is 0x01b8, which is 440, the upper end of the range 437 to 440. The list runs in ascending
     * id order, with blank lines splitting it into gaps between groups. The ids are not all
     * consecutive, so a loop over the values can't be used to reach every name; code has to refer
     * to the names directly. The range table also lists pairs in ascending order, and a single id
     * appears as a pair with equal ends, such as 47, 47. A lookup there checks whether an id falls
     * between the first and second value of any pair.
     */
    public final static int
    BIFF_DIMENSIONS                = 0x0000,
    BIFF_BLANK                     = 0x0001,
    BIFF_NUMBER                    = 0x0003,
    BIFF_LABEL                     = 0x0004,
    BIFF_BOOLERR                   = 0x0005,
    BIFF_FORMULA                   = 0x0006,
    BIFF_STRING                    = 0x0007,
    BIFF_ROW                       = 0x0008,
    BIFF_BOF                       = 0x0009,
    BIFF_EOF                       = 0x000a,
    BIFF_INDEX                     = 0x000b,
    BIFF_CALCCOUNT                 = 0x000c,
    BIFF_CALCMODE                  = 0x000d,  // stores if user has set manual/auto re-calc mode
    BIFF_PRECISION                 = 0x000e,  // stores settings of 'full formula precision' checkbox
    BIFF_REFMODE                   = 0x000f,  // stores values: RANGE==A1
    
    BIFF_DELTA                     = 0x0010,
    BIFF_ITERATION                 = 0x0011,
    BIFF_PROTEC                    = 0x0012,
    BIFF_PASSWORD                  = 0x0013,
    BIFF_HEADER                    = 0x0014,
    BIFF_FOOTER                    = 0x0015,
    
    BIFF_WINDOWPROTECT             = 0x0019,
    
    BIFF_FORMAT                    = 0x001e,
    BIFF_1904                      = 0x0022,
    BIFF_DEFAULTROWHEIGHT          = 0x0025,
    BIFF_LEFT_MARGIN               = 0x0026,
    BIFF_RIGHT_MARGIN              = 0x0027,
    BIFF_TOP_MARGIN                = 0x0028,
    BIFF_BOTTOM_MARGIN             = 0x0029,
    BIFF_PRINTHEADERS              = 0x002a,
    BIFF_PRINTGRIDLINES            = 0x002b,
    BIFF_FONT                      = 0x0031,
    BIFF_CONTINUE                  = 0x003c,
    BIFF_WINDOW1                   = 0x003d,
    BIFF_WINDOW2                   = 0x003e,
    BIFF_BACKUP                    = 0x0040,
    BIFF_CODEPAGE                  = 0x0042,
    BIFF_XF_OLD                    = 0x0043,
    
    BIFF_DEFCOLWIDTH               = 0x0055,
    BIFF_OBJ                       = 0x005d,
    
    BIFF_SAVERECALC                = 0x005f,
    
    BIFF_COLINFO                   = 0x007d,
    BIFF_RK                        = 0x007e,
    BIFF_GUTS                      = 0x0080,
    BIFF_WSBOOL                    = 0x0081,
    BIFF_GRIDSET                   = 0x0082,
    BIFF_HCENTER                   = 0x0083,
    BIFF_VCENTER                   = 0x0084,
    BIFF_BOUNDSHEET                = 0x0085,
    BIFF_COUNTRY                   = 0x008c,
    BIFF_HIDEOBJ                   = 0x008d,
    
    BIFF_PALETTE                   = 0x0092,
    BIFF_STYLE                     = 0x0093,
    BIFF_FNGROUPCOUNT              = 0x009c,
    
    BIFF_SETUP                     = 0x00a1,
    
    BIFF_MULBLANK                  = 0x00be,
    
    BIFF_MMS                       = 0x00c1,
    
    BIFF_DBCELL                    = 0x00d7,
    
    BIFF_BOOKBOOL                  = 0x00da,
    BIFF_XF                        = 0x00e0,
    
    BIFF_INTERFACEHDR              = 0x00e1,
    BIFF_INTERFACEEND              = 0x00e2,
    BIFF_MERGECELLS                = 0x00e5,
    
    BIFF_MS_O_DRAWING_GROUP        = 0x00eb,
    BIFF_MS_O_DRAWING              = 0x00ec,
    BIFF_MS_O_DRAWING_SELECTION    = 0x00ed,
    BIFF_SST                       = 0x00fc,
    BIFF_LABELSST                  = 0x00fd,
    BIFF_EXTSST                    = 0x00ff,
    
    BIFF_TABID                     = 0x013d,
    
    BIFF_USESELFS                  = 0x0160,
    
    BIFF_DSF                       = 0x0161,
    BIFF_PROT4REV                  = 0x01af,
    
    BIFF_REFRESHALL                = 0x01b7,  // (Excel 97+ only) refresh all Pivot Table records
    
    BIFF_HLINK                     = 0x01b8,  // (Excel 97+ only) hyperlink
    
    BIFF_PROT4REVPASS              = 0x01bc;


    
    
    // known record ids as ranges, each given by its first and last id
    public final static int[]  RECORD_INTS        = {
        0, 1, 3, 30, 33, 43, 47, 47, 49, 49, 51, 51, 54, 54, 60, 62, 64, 67, 77, 77, 80, 82, 85, 85,
        89, 96, 99, 99, 125, 137, 140, 141, 144, 150, 152, 161, 169, 169, 171, 171, 174, 178, 180, 182, 184, 185,
        188, 190, 193, 195, 197, 198, 205, 205, 208, 211, 213, 215, 218, 218, 220, 227, 229, 229, 234, 237, 240,
        242, 246, 249, 251, 253, 255, 256, 259, 259, 290, 290, 317, 317, 352, 354, 421, 421, 425, 427, 429, 431,
        433, 434, 437, 440, 442, 444, 446, 446, 2064, 2064
    };
}
