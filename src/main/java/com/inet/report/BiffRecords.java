/*
 * Maps BIFF spreadsheet record type numbers, the 16-bit identifier at the start of each record, to
 * named int constants for code that writes or reads records by type. recordRanges is a flat table
 * of inclusive first/last pairs of record types; a pair with equal ends, such as 0x0810, covers a
 * single type, and a value between pairs, such as 0x0002, falls in none. Every constant named here
 * lies inside one of those ranges, so a new constant should be checked against the table too.
 */
package com.inet.report;

/** This Interface contains the record type values of the BIFF file format.
 *
 */

public interface BiffRecords
{
	/**
	 * Constants are listed in ascending order of value, so a new one belongs at its numeric place.
	 */
	public static final int BIFF_DIMENSIONS = 0x0000;
	public static final int BIFF_BLANK = 0x0001;
	public static final int BIFF_NUMBER = 0x0003;
	public static final int BIFF_LABEL = 0x0004;
	public static final int BIFF_BOOLERR = 0x0005;
	public static final int BIFF_FORMULA = 0x0006;
	public static final int BIFF_STRING = 0x0007;
	public static final int BIFF_ROW = 0x0008;
	public static final int BIFF_BOF = 0x0009;		// Beginning Of File
	public static final int BIFF_EOF = 0x000A;		// End Of File
	public static final int BIFF_INDEX = 0x000B;
	public static final int BIFF_CALCCOUNT = 0x000C;
	public static final int BIFF_CALCMODE = 0x000D;
	public static final int BIFF_PRECISION = 0x000E;
	public static final int BIFF_REFMODE = 0x000F;
	public static final int BIFF_DELTA = 0x0010;
	public static final int BIFF_ITERATION = 0x0011;
	public static final int BIFF_PROTEC = 0x0012;
	public static final int BIFF_PASSWORD = 0x0013;
	public static final int BIFF_HEADER = 0x0014;
	public static final int BIFF_FOOTER = 0x0015;
	public static final int BIFF_WINDOWPROTECT = 0x0019;
	public static final int BIFF_FORMAT = 0x001E;
	public static final int BIFF_1904 = 0x0022;
	public static final int BIFF_DEFAULTROWHEIGHT = 0x0025;
	public static final int BIFF_LEFT_MARGIN = 0x0026;
	public static final int BIFF_RIGHT_MARGIN = 0x0027;
	public static final int BIFF_TOP_MARGIN = 0x0028;
	public static final int BIFF_BOTTOM_MARGIN = 0x0029;
	public static final int BIFF_PRINTHEADERS = 0x002A;
	public static final int BIFF_PRINTGRIDLINES = 0x002B;
	public static final int BIFF_FONT = 0x0031;
	/**
	 * BIFF_CONTINUE carries the rest of the preceding record's data when that data exceeds the
	 * maximum record size.
	 */
	public static final int BIFF_CONTINUE = 0x003C;
	public static final int BIFF_WINDOW1 = 0x003D;
	public static final int BIFF_WINDOW2 = 0x003E;
	public static final int BIFF_BACKUP = 0x0040;
	public static final int BIFF_CODEPAGE = 0x0042;
	/**
	 * BIFF_XF_OLD and BIFF_XF are separate type numbers and are not interchangeable.
	 */
	public static final int BIFF_XF_OLD = 0x0043;
	public static final int BIFF_DEFCOLWIDTH = 0x0055;
	public static final int BIFF_OBJ = 0x005D;
	public static final int BIFF_SAVERECALC = 0x005F;
	public static final int BIFF_COLINFO = 0x007D;

	public static final int BIFF_RK = 0x007E;

	public static final int BIFF_GUTS = 0x0080;
	public static final int BIFF_WSBOOL = 0x0081;
	public static final int BIFF_GRIDSET = 0x0082;
	public static final int BIFF_HCENTER = 0x0083;
	public static final int BIFF_VCENTER = 0x0084;
	public static final int BIFF_BOUNDSHEET = 0x0085;
	public static final int BIFF_COUNTRY = 0x008C;
	public static final int BIFF_HIDEOBJ = 0x008D;
	public static final int BIFF_PALETTE = 0x0092;
	public static final int BIFF_STYLE = 0x0093;
	public static final int BIFF_FNGROUPCOUNT = 0x009C;
	public static final int BIFF_SETUP = 0x00A1;
	public static final int BIFF_MULBLANK = 0x00BE;
	public static final int BIFF_MMS = 0x00C1;
	public static final int BIFF_DBCELL = 0x00D7;
	public static final int BIFF_BOOKBOOL = 0x00DA;
	public static final int BIFF_XF = 0x00E0;
	public static final int BIFF_INTERFACEHDR = 0x00E1;
	public static final int BIFF_INTERFACEEND = 0x00E2;

	public static final int BIFF_MERGECELLS = 0x00E5;
	/**
	 * The three drawing record types 0x00EB to 0x00ED all lie in the range 0x00EA to 0x00ED.
	 */
	public static final int BIFF_MS_O_DRAWING_GROUP = 0x00EB;
	public static final int BIFF_MS_O_DRAWING = 0x00EC;
	public static final int BIFF_MS_O_DRAWING_SELECTION = 0x00ED;

	/**
	 * BIFF_LABELSST cells refer by index to strings stored in the BIFF_SST record, and BIFF_EXTSST
	 * indexes into that string table.
	 */
	public static final int BIFF_SST = 0x00FC;
	public static final int BIFF_LABELSST = 0x00FD;
	public static final int BIFF_EXTSST = 0x00FF;
	public static final int BIFF_TABID = 0x013D;
	public static final int BIFF_USESELFS = 0x0160;
	public static final int BIFF_DSF = 0x0161;
	public static final int BIFF_PROT4REV = 0x01AF;
	public static final int BIFF_REFRESHALL = 0x01B7;
	public static final int BIFF_HLINK = 0x01B8;
	public static final int BIFF_PROT4REVPASS = 0x01BC;


	// pairs of first and last record type of a range
	static final int[] recordRanges = {
			0x0000, 0x0001, 0x0003, 0x001E,
			0x0021, 0x002B, 0x002F, 0x002F,
			0x0031, 0x0031, 0x0033, 0x0033,
			0x0036, 0x0036, 0x003C, 0x003E,
			0x0040, 0x0043, 0x004D, 0x004D,
			0x0050, 0x0052, 0x0055, 0x0055,
			0x0059, 0x0060, 0x0063, 0x0063,
			0x007D, 0x0089, 0x008C, 0x008D,
			0x0090, 0x0096, 0x0098, 0x00A1,
			0x00A9, 0x00A9, 0x00AB, 0x00AB,
			0x00AE, 0x00B2, 0x00B4, 0x00B6,
			0x00B8, 0x00B9, 0x00BC, 0x00BE,
			0x00C1, 0x00C3, 0x00C5, 0x00C6,
			0x00CD, 0x00CD, 0x00D0, 0x00D3,
			0x00D5, 0x00D7, 0x00DA, 0x00DA,
			0x00DC, 0x00E3, 0x00E5, 0x00E5,
			0x00EA, 0x00ED, 0x00F0, 0x00F2,
			0x00F6, 0x00F9, 0x00FB, 0x00FD,
			0x00FF, 0x0100, 0x0103, 0x0103,
			0x0122, 0x0122, 0x013D, 0x013D,
			0x0160, 0x0162, 0x01A5, 0x01A5,
			0x01A9, 0x01AB, 0x01AD, 0x01AF,
			0x01B1, 0x01B2, 0x01B5, 0x01B8,
			0x01BA, 0x01BC, 0x01BE, 0x01BE,
			0x0810, 0x0810 };



}
