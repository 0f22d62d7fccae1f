/*
 * Builds two static lookup tables when the class is first initialized: names maps integer property
 * ids to readable text, and symbols maps that text back to ids. The first static block fills names
 * through register, and the second fills symbols through registerSymbol. Each helper rejects a
 * repeated key by throwing InternalError, which stops class initialization. lookupName and
 * lookupId are the read side, and lookupName falls back to the decimal id when no text exists. The
 * two blocks are kept in parallel by hand, so a new property must be registered in both with the
 * same id and text, or one direction of lookup will miss it.
 */
package com.inet.report;

import com.inet.report.list.IntMap;
import com.inet.report.list.IntStringMap;

/**
 * Maps property ids to readable names and back. Ids and names are written as given, including
 * their spelling, so existing lookups keep matching.
 */
final class PropertyKeys {
    /**
     * Written only by the first static block. It is read by the duplicate check in register and by
     * lookupName.
     */
    private static final IntStringMap names;
	static {
		// Must be created before the first register call, because register reads names at once.
		// Moving this line below the calls would make class initialization fail with a
		// NullPointerException.
		names = new IntStringMap();
		// Each id may appear only once in this block. The text itself may repeat, because register
		// checks only the id.
		register(1092, "drill down");
		register(1091, "print at bottom of page");
		register(1088, "new page before");
		register(1089, "new page after");
		register(1090, "reset pagenumber after");
		register(1087, "suppress empty section");
		register(1086, "underlay following section");
		register(1093, "hold minimal pagefooter free");
		register(1001, "suppress");
		register(1003, "horizontal align");
		register(1006, "keep together");
		register(1007, "close border on page break");
		register(1004, "can grow");
		register(1005, "can grow count");
		register(1008, "quick info text");
		register(1009, "text rotation");
		register(1002, "suppress if dublicated");
		register(1069, "left border");
		register(1070, "right border");
		register(1071, "top border");
		register(1072, "bottom border");
		register(1075, "eng horizontal");
		register(1076, "drop shadow");
		register(1074, "border color");
		register(1073, "background color");
		register(1012, "font name");
		register(1011, "font size");
		register(1014, "font color");
		register(1013, "font style");
		register(1015, "strikeout");
		register(1016, "underline");
		register(1017, "font number");
        register(1110,"glyph orientation");
		register(1062, "indent first line");
		register(1063, "left indent");
		register(1064, "right indent");
		// The line spacing ids fall far outside the 1000 range used by most keys. The same numbers
		// must be used again in the symbol table below.
		register(121213, "line spacing absolute");
		register(121212, "line spacing relative");
		register(1065, "line distance");
		register(1066, "line distance of");
		register(1067, "line distance normal");
		register(1068, "line distance pts");
		register(1061, "text interpretation");
		register(1018, "use system default format");
		register(1095, "numeral language");
		register(1019, "suppress if zero");
		register(1020, "negative type");
		register(1021, "use thousand seperators");
		register(1022, "use leading zero");
		register(1023, "n decimal places");
		register(1024, "rounding type");
		// 2024 sits outside the 10xx run beside rounding type. The symbols block uses the same
		// 2024, so lookups in both directions agree.
		register(2024, "rounding mode");
		register(1025, "currency symbol type");
		register(1026, "use one currency symbol per page");
		register(1027, "currency position");
		register(1028, "thousand seperators symbol");
		register(1029, "decimal seperators symbol");
		register(1030, "currency symbol");
		register(1033, "zero value string");
		register(1032, "use reverse sign for display");
		register(1031, "allow field clipping");
        register(1303,"currency separator");
		register(1060, "boolean output type");
		register(1034, "date order");
		register(1035, "year type");
		register(1036, "month type");
		register(1037, "day type");
		register(1038, "day of week type");
		register(1039, "date windows default type");
		register(1040, "date era type");
		register(1041, "date calendar type");
		register(1042, "date zero seperator");
		register(1043, "date first seperator");
		register(1044, "date second seperator");
		register(1045, "date third seperator");
		register(1046, "day of week seperator");
		register(1047, "day of week position");
		register(1048, "day of week enclosure");
		register(1049, "time base");
		register(1050, "am pm order");
		register(1051, "hour type");
		register(1052, "minute type");
		register(1053, "second type");
		register(1054, "hour minute seperator");
		register(1055, "minute second seperator");
		register(1056, "am string");
		register(1057, "pm string");
		register(1058, "date time order");
		register(1059, "date time seperator");
        register(1096,"link type");
        register(1097,"target");
        register(1098,"url");
		register(1010, "manual format");
        register(1099,"style");
        register(1102,"line width");
        register(1100,"color");
        register(1101,"expand to bottom of page when printing");
        register(1103,"corner ellipse");
        register(1800, "cropping left");
        register(1801, "cropping right");
        register(1802, "cropping top");
        register(1803, "cropping bottom");
        register(1804,"scale width");
        register(1805,"scale height");
        register(1807,"zoom method");
        register(1808,"scale option");
        register(1806,"vertical align");
        register(1809,"can shrink");
        register(1810,"image location");
        register(1083,"on demand");
        register(1200,"on demand link label");
        register(1084,"on demand tab label");
        register(1085,"report id");
		register(1300, "classname");
		// javaBeanFormula has no matching registerSymbol call. lookupName(1302) gives this text,
		// while lookupId("javaBeanFormula") gets whatever symbols.get returns for an absent name.
		register(1302, "javaBeanFormula");
        
        register(1304, "scale");
		
		// These position and size ids lie below 1000, in their own small range.
		register(183,"x_position");
		register(184,"y_position");
		register(185,"x2_position");
		register(186,"y2_position");
		register(187,"width");
		register(188,"height");
		
		register(270,"group name formula");
		register(271,"which group definition formula");
		register(515,"group oder");
		register(602,"SortDirectionFormula");
		register(449,"suppressColumnGrandTotals");
        // 100291 lies far outside the other ranges but is still an ordinary int key. The symbols
        // block registers ColorFormula with the same number.
        register(100291,"ColorFormula");
	}
	
	static {
		// Static blocks run in textual order, so names is already complete here, though nothing in
		// this block reads it. Each registerSymbol call is keyed on the text. Two texts sharing
		// one id would pass, but the same text given twice throws.
		symbols = new IntMap();
		registerSymbol("drill down", 1092);
		registerSymbol("print at bottom of page", 1091);
		registerSymbol("new page before", 1088);
		registerSymbol("new page after", 1089);
		registerSymbol("reset pagenumber after", 1090);
		registerSymbol("suppress empty section", 1087);
		registerSymbol("underlay following section", 1086);
		registerSymbol("hold minimal pagefooter free", 1093);
		registerSymbol("suppress", 1001);
		registerSymbol("horizontal align", 1003);
		registerSymbol("keep together", 1006);
		registerSymbol("close border on page break", 1007);
		registerSymbol("can grow", 1004);
		registerSymbol("can grow count", 1005);
		registerSymbol("quick info text", 1008);
		registerSymbol("text rotation", 1009);
		registerSymbol("suppress if dublicated", 1002);
		registerSymbol("left border", 1069);
		registerSymbol("right border", 1070);
		registerSymbol("top border", 1071);
		registerSymbol("bottom border", 1072);
		registerSymbol("eng horizontal", 1075);
		registerSymbol("drop shadow", 1076);
		registerSymbol("border color", 1074);
		registerSymbol("background color", 1073);
		registerSymbol("font name", 1012);
		registerSymbol("font size", 1011);
		registerSymbol("font color", 1014);
		registerSymbol("font style", 1013);
		registerSymbol("strikeout", 1015);
		registerSymbol("underline", 1016);
		registerSymbol("font number", 1017);
        registerSymbol("glyph orientation",1110);
		registerSymbol("indent first line", 1062);
		registerSymbol("left indent", 1063);
		registerSymbol("right indent", 1064);
		// These two calls repeat the large ids from the names block. If one differed, for example
		// 121214 here, lookupName(lookupId("line spacing absolute")) would return "121214" instead
		// of the text.
		registerSymbol("line spacing absolute", 121213);
		registerSymbol("line spacing relative", 121212);
		registerSymbol("line distance", 1065);
		registerSymbol("line distance of", 1066);
		registerSymbol("line distance normal", 1067);
		registerSymbol("line distance pts", 1068);
		registerSymbol("text interpretation", 1061);
		registerSymbol("use system default format", 1018);
		registerSymbol("numeral language", 1095);
		registerSymbol("suppress if zero", 1019);
		registerSymbol("negative type", 1020);
		registerSymbol("use thousand seperators", 1021);
		registerSymbol("use leading zero", 1022);
		registerSymbol("n decimal places", 1023);
		registerSymbol("rounding type", 1024);
		registerSymbol("rounding mode", 2024);
		registerSymbol("currency symbol type", 1025);
		registerSymbol("use one currency symbol per page", 1026);
		registerSymbol("currency position", 1027);
		registerSymbol("thousand seperators symbol", 1028);
		registerSymbol("decimal seperators symbol", 1029);
		registerSymbol("currency symbol", 1030);
		registerSymbol("zero value string", 1033);
		registerSymbol("use reverse sign for display", 1032);
		registerSymbol("allow field clipping", 1031);
        registerSymbol("currency separator",1303);
		registerSymbol("boolean output type", 1060);
		registerSymbol("date order", 1034);
		registerSymbol("year type", 1035);
		registerSymbol("month type", 1036);
		registerSymbol("day type", 1037);
		registerSymbol("day of week type", 1038);
		registerSymbol("date windows default type", 1039);
		registerSymbol("date era type", 1040);
		registerSymbol("date calendar type", 1041);
		registerSymbol("date zero seperator", 1042);
		registerSymbol("date first seperator", 1043);
		registerSymbol("date second seperator", 1044);
		registerSymbol("date third seperator", 1045);
		registerSymbol("day of week seperator", 1046);
		registerSymbol("day of week position", 1047);
		registerSymbol("day of week enclosure", 1048);
		registerSymbol("time base", 1049);
		registerSymbol("am pm order", 1050);
		registerSymbol("hour type", 1051);
		registerSymbol("minute type", 1052);
		registerSymbol("second type", 1053);
		registerSymbol("hour minute seperator", 1054);
		registerSymbol("minute second seperator", 1055);
		registerSymbol("am string", 1056);
		registerSymbol("pm string", 1057);
		registerSymbol("date time order", 1058);
		registerSymbol("date time seperator", 1059);
        registerSymbol("link type",1096);
        registerSymbol("target",1097);
        registerSymbol("url",1098);
		registerSymbol("manual format", 1010);
        registerSymbol("style",1099);
        registerSymbol("line width",1102);
        registerSymbol("color",1100);
        registerSymbol("expand to bottom of page when printing",1101);
        registerSymbol("corner ellipse",1103);
        registerSymbol("cropping left",1800);
        registerSymbol("cropping right",1801);
        registerSymbol("cropping top",1802);
        registerSymbol("cropping bottom",1803);
        registerSymbol("scale width",1804);
        registerSymbol("scale height",1805);
        registerSymbol("zoom method",1807);
        registerSymbol("scale option",1808);
        registerSymbol("vertical align",1806);
        registerSymbol("can shrink",1809);
        registerSymbol("image location",1810);
        registerSymbol("on demand",1083);
        registerSymbol("on demand link label",1200);
        registerSymbol("on demand tab label",1084);
        registerSymbol("report id",1085);

		registerSymbol("classname", 1300);
		registerSymbol("scale", 1304);
		
		registerSymbol("x_position",183);
		registerSymbol("y_position",184);
		registerSymbol("x2_position",185);
		registerSymbol("y2_position",186);
		registerSymbol("width",187);
		registerSymbol("height",188);
		
		registerSymbol("group name formula",270);
		registerSymbol("which group definition formula",271);
		registerSymbol("group oder",515);
		registerSymbol("ColorFormula",100291);
		registerSymbol("suppressColumnGrandTotals",449);
		// The crosstab keys from here down are registered only as symbols and not in names.
		// lookupName returns just the number for them.
		registerSymbol("suppressRowGrandTotals",450);
		// Example: lookupId("suppressEmptyColumns") returns 454, but lookupName(454) returns just
		// "454", because names has no entry for it.
		registerSymbol("suppressEmptyColumns",454);
		registerSymbol("suppressEmptyRows",455);
		registerSymbol("columnTotalOnTop",466);
		registerSymbol("rowTotalOnLeft",465);
		registerSymbol("suppressGroupLabel",451);
		registerSymbol("suppressGroupTotal",452);
		// SortDirectionFormula also has an entry in names under 602. So lookupName(602) returns
		// this text rather than "602", unlike the other keys in this group.
		registerSymbol("SortDirectionFormula",602);
	}

	/**
	 * This is a blank final that the static block above assigns. That is allowed because the block
	 * assigns it before anything reads it.
	 */
	static final IntMap symbols;
    
	/**
	 * Any id for which names already returns something other than null counts as registered
	 * twice. Otherwise the name is stored for the id.
	 */
	private static void register(int id, String name) {
		if (names.getString(id) != null) {
			// Throwing from a static initializer aborts it. An Error such as InternalError
			// propagates unchanged, the class is left unusable, and later uses of PropertyKeys
			// fail with NoClassDefFoundError. A repeated id therefore surfaces on the first use of
			// the class, not at lookup time.
			throw new InternalError("Key "+id+" was set 2 times.");
		}
		// Reached only for an id that is not yet stored, so each id keeps the first text given for
		// it.
		names.put(id, name);
	}

	/**
	 * Returns whatever symbols.get gives for a name that was never registered. registerSymbol
	 * shows that put returns -1 when a name was not there before.
	 */
	static final int lookupId(String name) {
		// Example: lookupId("font size") returns 1011. Texts that exist only as symbols resolve
		// here too, so lookupId("rowTotalOnLeft") gives 465 even though lookupName(465) gives back
		// only "465". Callers pass the text exactly as registered, so a name that differs from it
		// is handled as absent.
		return symbols.get(name);
	}

	/**
	 * put must return -1, which means no earlier entry. Any other result means the name is already
	 * in use.
	 */
	private static void registerSymbol(String name, int id) {
		// The check treats -1 as the marker for no earlier entry. An id of -1 registered here
		// would defeat it, because a second call with the same name would see -1 come back and
		// pass. None of the ids above is -1.
		if (symbols.put(name, id) != -1) {
			// Like the error in register, this aborts class initialization, so a doubled name
			// shows up on the first use of the class.
			throw new InternalError("Symbol "+name+" was set 2 times.");
		}
	}

	/**
	 * An id with no name falls back to its decimal text, so the result is never null.
	 */
	static final String lookupName(int id) {
		String name;
		// The assignment inside the condition keeps the result, so getString runs only once per
		// call.
		if ((name = names.getString(id)) == null) {
			// Example: lookupName(450) returns "450", because suppressRowGrandTotals exists only
			// in symbols, while lookupName(1092) returns "drill down". Callers can print the
			// result directly without a null check.
			return Integer.toString(id);
		}
		return name;
	}
}
