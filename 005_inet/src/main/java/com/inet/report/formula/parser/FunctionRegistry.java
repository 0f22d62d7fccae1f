/*
 * Builds, once at class initialisation, a static registry that maps formula names to integer ids,
 * and a table of the integer signatures accepted for each id, plus a separate map of option
 * phrases to small integers. The first static block fills the two name maps through registerName,
 * and the second fills the signature table through addSignature and addSignatures. The signature
 * table is a three-level array indexed by id minus minId, and it grows at the front or the back as
 * ids arrive. Many names share one id, and the same signature array objects are shared by many
 * ids. getId is the read path for names, and all state is static, so every caller sees the same
 * registry.
 */
package com.inet.report.formula.parser;

import com.inet.report.ReportException;

import java.util.HashMap;

/**
 * Maps the names of formula functions and constants to their ids and holds the parameter signatures of each function id.
 */
public class FunctionRegistry {
	
	/**
	 * Lookup from formula name to id. The key is the exact string, so a lookup is case-sensitive.
	 * A later registerName call for the same name replaces the earlier id. This initializer must
	 * stay above the static blocks, because Java runs static initializers in textual order, and
	 * registerName would otherwise hit a null map.
	 */
	private static HashMap<String, Integer> nameToId = new HashMap<>();
	/**
	 * Reverse lookup from id to name. Many names share an id, so the last name registered for that
	 * id wins: for 1100, "currentdate" is replaced by "today". When a name is re-registered under
	 * a new id, the reverse entry for the old id is not removed, so 2210 still maps to
	 * "yearmonthday" after that name moves to 2046.
	 */
	private static HashMap<Integer, String> idToName = new HashMap<>();

	/**
	 * Signature rows indexed by id minus minId. Each slot is null until its first signature is
	 * added, and then holds an array of int arrays, one per accepted signature, in call order. The
	 * table starts empty and must stay declared above the static blocks: if this initializer ran
	 * after them, it would reset the table that the addSignature calls had filled.
	 */
	private static int[][][] signatureTable = new int[0][][];
	
	/**
	 * Id stored at index 0 of signatureTable. It starts at 1000 and only moves down, when
	 * addSignature meets a smaller id. The table therefore always covers ids from minId to minId
	 * plus its length minus one.
	 */
	private static int minId = 1000;
	/**
	 * Number of slots added per growth step. Front growth also pads the total length up to a
	 * multiple of this value.
	 */
	private static int growStep=100;

	/**
	 * Option phrases mapped to small integers, filled at the end of the first static block. The
	 * field reference is final but the map stays mutable. Keys are lowercase phrases that may
	 * contain spaces. Values repeat across the two groups of phrases: "any change" and "daily" are
	 * both 0, so a value alone does not tell which phrase produced it.
	 */
	public final static HashMap<String, Integer> optionValues = new HashMap<>();

	static {
		// Every name in this block is lowercase. Because the maps compare keys exactly, a
		// mixed-case lookup such as getId("Abs") returns -1 unless the caller lowercases the name
		// first.
		registerName("abs", 1000);
		registerName("aged0to30days", 1151);
		registerName("aged31to60days", 1152);
		registerName("aged61to90days", 1153);
		registerName("alldatesfromtoday", 1149);
		registerName("alldatesfromtomorrow", 1150);
		registerName("alldatestotoday", 1147);
		registerName("alldatestoyesterday", 1148);
		registerName("asc", 1091);
		registerName("ascw", 1097);
		registerName("atn", 1009);
		registerName("bytetotext", 1275);
		registerName("bytesfromfile", 1332);
		registerName("cbool", 1190);
		registerName("ccur", 1192);
		registerName("cdate", 1103);
		registerName("cdbl", 1078);
		registerName("cdatetime", 1105);
		registerName("cstr", 1079);
		registerName("ctime", 1104);
		registerName("calendar1stqtr", 1159);
		registerName("calendar2ndqtr", 1160);
		registerName("calendar3rdqtr", 1161);
		registerName("calendar4thqtr", 1162);
		registerName("calendar1sthalf", 1163);
		registerName("calendar2ndhalf", 1164);
		registerName("chr", 1090);
		registerName("chrw", 1096);
		registerName("cos", 1007);
		registerName("currentdate", 1100);
		// Same id as "currentdate". Because it is registered later, idToName for 1100 now yields
		// "today", while both names still resolve to 1100.
		registerName("today", 1100);
		registerName("currenttime", 1101);
		registerName("currentdatetime", 1102);
		registerName("currentdrilldownlevel", 1510);
		registerName("drilldowngrouplevel", 1510);
		registerName("datatime", 1245);
		registerName("datadate", 1244);
		registerName("date", 1103);
		registerName("dateadd", 1124);
		registerName("datediff", 1125);
		registerName("datepart", 1126);
		// Third name for id 1103, after "cdate" and "date"; "datevalue" below adds a fourth.
		registerName("dateserial", 1103);
		registerName("datetime", 1105);
		registerName("datevalue", 1103);
		// This name is registered again on the next line with 1105. Since put replaces the value,
		// getId("datetimevalue") returns 1105, and only idToName keeps 1108 pointing at this name.
		registerName("datetimevalue", 1108);
		registerName("datetimevalue", 1105);
		registerName("datetimewithtimezoneoffset", 1360);
		registerName("timewithtimezoneoffset", 1361);
		registerName("day", 1116);
		registerName("dayofweek", 1117);
		registerName("dateto2000", 1260);
		registerName("debug", 1334);
		registerName("datetimetoseconds", 1304);
		registerName("dtstodate", 1266);
		registerName("dtstodatetime", 1300);
		registerName("dtstoseconds", 1268);
		registerName("dtstotimefield", 1301);
		registerName("dtstotimestring", 1267);
		registerName("dtsto2000", 1261);
		registerName("datetimeto2000", 1299);
		registerName("datetimetodate", 1302);
		registerName("datetimetotime", 1303);
		registerName("escape", 1338);
		// These three names are registered again further down with ids 2046 to 2048. The later put
		// wins in nameToId, so getId returns 2046, 2047 and 2048, while idToName still maps 2210
		// to 2212 to these names.
		registerName("yearmonthday", 2210);
		registerName("daymonthyear", 2211);
		registerName("monthdayyear", 2212);
		registerName("exp", 1012);
		registerName("extractstring", 1272);
		registerName("fileauthor", 1249);
		registerName("filecreationdate", 1250);
		registerName("fileformat", 1251);
		registerName("fix", 1004);
		registerName("filename", 1248);
		registerName("groupnumber", 1229);
		registerName("fraccrecturnover", 1291);
		registerName("frcashflowvstotaldebt", 1284);
		registerName("frcurrentratio", 1276);
		registerName("frdebtequityratio", 1278);
		registerName("frdividendyield", 1294);
		registerName("frearningspercommonshare", 1290);
		registerName("frequityvstotalassets", 1279);
		registerName("frgrossprofitmargin", 1281);
		registerName("frinterestcoverage", 1283);
		registerName("frinventoryturnover", 1292);
		registerName("frnetprofitmargin", 1280);
		registerName("froperatingprofitmargin", 1282);
		registerName("frpriceearningsratio", 1293);
		registerName("frquickratio", 1277);
		registerName("frreturnoncommonequity", 1289);
		registerName("frreturnonequity", 1285);
		registerName("frreturnoninvestedcapital", 1288);
		registerName("frreturnonnetfixedassets", 1286);
		registerName("frreturnontotalassets", 1287);
		registerName("groupselection", 1231);
		registerName("hasvalue", 1521);
		registerName("hour", 1118);
		registerName("indexof", 1335);
		registerName("inrepeatedgroupheader", 1232);
		registerName("instr", 1083);
		registerName("instrrev", 1084);
		registerName("int", 1002);
		registerName("isarray", 1340);
		registerName("isdate", 1111);
		registerName("isdatetime", 1113);
		registerName("isnull", 1222);
		registerName("isnumeric", 1077);
		registerName("istime", 1112);
		registerName("last7days", 1143);
		registerName("lastfullweek", 1145);
		registerName("last4weekstosun", 1144);
		registerName("lastfullmonth", 1146);
		registerName("lastyearmtd", 1165);
		registerName("lastyearytd", 1166);
		registerName("lbound", 1339);
		registerName("left", 1087); // TODO link to substr?
		registerName("length", 1070);
		// Alias of "length". Both resolve to 1070, and idToName for 1070 ends as "len".
		registerName("len", 1070);
		registerName("log", 1013);
		registerName("lookslike", 1297);
		registerName("lowercase", 1075);
		registerName("lcase", 1075);
		registerName("ltrim", 1072);
		registerName("matches", 1520);
		registerName("mid", 1086); // TODO link to substr?
		registerName("minute", 1119);
		registerName("modificationdate", 1242);
		registerName("modificationtime", 1243);
		registerName("month", 1115);
		registerName("monthname", 1121);
		registerName("monthtodate", 1141);
		registerName("next", 1221);
		// Alias pair with "next". Likewise "previousvalue" shares 1220 with "previous".
		registerName("nextvalue", 1221);
		registerName("nextisnull", 1224);
		registerName("next30days", 1155);
		registerName("next31to60days", 1156);
		registerName("next61to90days", 1157);
		registerName("next91to365days", 1158);
		registerName("now", 1295);
		registerName("numerictext", 1077); // equivalent to IsNumeric
		registerName("onfirstrecord", 1233);
		registerName("onlastrecord", 1234);
		registerName("afterlastdetail", 1236);
		registerName("over90days", 1154);
		registerName("pagenumber", 1225);
		registerName("actualpagenumber", 1514);
		registerName("pagenofm", 1227);
		registerName("picture", 1296);
		registerName("previous", 1220);
		registerName("previousvalue", 1220);
		registerName("previousisnull", 1223);
		registerName("printdate", 1240);
		registerName("printtime", 1241);
		registerName("propercase", 1098);
		registerName("recordnumber", 1228);
		registerName("recordcount", 1235);
		registerName("recordselection", 1230);
		registerName("remainder", 1005);
		registerName("replace", 1093);
		registerName("replicatestring", 1081);
		registerName("reportcomments", 1247);
		registerName("reporttitle", 1246);
		registerName("right", 1088);
		registerName("rnd", 1014);
		registerName("round", 1003);
		registerName("ceiling", 1015);
		registerName("floor", 1016);
		registerName("mround", 1017);
		registerName("roundup", 1018);
		registerName("rtrim", 1073);
		registerName("second", 1120);
		registerName("sectionposition", 1237);
		registerName("sgn", 1001);
		registerName("sin", 1006);
		registerName("soundex", 1298);
		registerName("space", 1082);
		registerName("split", 1095);
		registerName("sqr", 1011);
		registerName("servername", 1336);
		registerName("strcmp", 1085);
		registerName("strreverse", 1076);
		registerName("tan", 1008);
		registerName("textfromfile", 1252);
		registerName("time", 1104);
		registerName("timevalue", 1104);
		registerName("timer", 1123);
		registerName("timeserial", 1110);
		registerName("todate", 1362);
		registerName("todatetime", 1364);
		// Shares 1078 with "cdbl", and "totext" below shares 1079 with "cstr". Signature rows are
		// kept per id, so every alias of an id sees the same signatures.
		registerName("tonumber", 1078);
		registerName("totalpagecount", 1226);
		registerName("totext", 1079);
		registerName("totextfixed", 1530);
		registerName("totime", 1363);
		registerName("towords", 1080);
		registerName("translate", 1333);
		registerName("translatefixed", 1341);
		registerName("trim", 1071);
		registerName("trimleft", 1072);
		registerName("trimright", 1073);
		// Same id as "fix" (1004), so both names reach one signature row.
		registerName("truncate", 1004);
		registerName("unixtimestamptodatetime", 1515);
		registerName("unescape", 1337);
		registerName("uppercase", 1074);
		registerName("ucase", 1074);
		registerName("username", 1253);
		registerName("val", 1089);
		registerName("weekday", 1117);
		registerName("weekdayname", 1122);
		registerName("weektodatefromsun", 1140);
		registerName("year", 1114);
		registerName("yeartodate", 1142);
		registerName("defaultcurrencysymbol", 1509);
		registerName("sum", 1020);
		registerName("average", 1021);
		registerName("variance", 1024);
		registerName("stddev", 1022);
		registerName("maximum", 1026);
		registerName("minimum", 1027);
		registerName("count", 1028);
		registerName("populationvariance", 1025);
		registerName("populationstddev", 1023);
		registerName("distinctcount", 1029);
		registerName("median", 1033);
		registerName("nthlargest", 1035);
		registerName("nthsmallest", 1036);
		registerName("mode", 1037);
		registerName("nthmostfrequent", 1038);
		registerName("percentofsum", 1039);
		registerName("percentofaverage", 1040);
		registerName("percentofcount", 1043);
		registerName("percentofdistinctcount", 1044);
		registerName("percentofmaximum", 1041);
		registerName("percentofminimum", 1042);
		registerName("weightedaverage", 1032);
		registerName("covariance", 1031);
		registerName("correlation", 1030);
		registerName("pthpercentile", 1034);
		registerName("ubound", 1171);
		registerName("join", 1094);
		registerName("filter", 1092);
		registerName("iif", 1201);
		registerName("choose", 1200);
		registerName("switch", 1202);
		registerName("ddb", 1050);
		registerName("fv", 1051);
		registerName("pmt", 1057);
		registerName("ppmt", 1058);
		registerName("ipmt", 1052);
		registerName("pv", 1059);
		registerName("npv", 1056);
		registerName("nper", 1055);
		registerName("mirr", 1054);
		registerName("irr", 1053);
		registerName("rate", 1060);
		registerName("sln", 1061);
		registerName("syd", 1062);
		registerName("storenumbervar", 1305);
		registerName("storecurrencyvar", 1308);
		registerName("storebooleanvar", 1309);
		registerName("storedatevar", 1307);
		registerName("storestringvar", 1306);
		registerName("fetchnumbervar", 1310);
		registerName("fetchcurrencyvar", 1313);
		registerName("fetchbooleanvar", 1314);
		registerName("fetchdatevar", 1312);
		registerName("fetchstringvar", 1311);
		registerName("groupname", 1331);
		// Constants in the 2000s are registered both with and without the "cr" prefix, and each
		// pair resolves to the same id.
		registerName("crpi", 2010);
		registerName("pi", 2010);
		registerName("crusesystem", 2011);
		registerName("usesystem", 2011);
		registerName("crsunday", 2020);
		registerName("crmonday", 2021);
		registerName("crtuesday", 2022);
		registerName("crwednesday", 2023);
		registerName("crthursday", 2024);
		registerName("crfriday", 2025);
		registerName("crsaturday", 2026);
		registerName("sunday", 2020);
		registerName("monday", 2021);
		registerName("tuesday", 2022);
		registerName("wednesday", 2023);
		registerName("thursday", 2024);
		registerName("friday", 2025);
		registerName("saturday", 2026);
		// Reuses 2020 to 2022, the ids already given to "crsunday" through "crtuesday". The id
		// alone therefore cannot tell a day constant from one of these constants; only the name
		// that was looked up can.
		registerName("crfirstjan1", 2020);
		registerName("crfirstfourdays", 2021);
		registerName("crfirstfullweek", 2022);
		registerName("firstjan1", 2020);
		registerName("firstfourdays", 2021);
		registerName("firstfullweek", 2022);
		// Also 2020, so idToName for 2020 ends as this name, the last one registered with that id.
		registerName("firstdayofweek", 2020);
		registerName("crwindowslong", 2040);
		registerName("crwindowsshort", 2041);
		registerName("crcustom", 2042);
		registerName("crgregoriancalendar", 2043);
		registerName("crgregorianenglishcalendar", 2044);
		registerName("crjapanesecalendar", 2045);
		registerName("cryearmonthday", 2046);
		registerName("crdaymonthyear", 2047);
		registerName("crmonthdayyear", 2048);
		registerName("crnumericmonth", 2049);
		registerName("crleadingzeromonth", 2050);
		registerName("crshortmonth", 2051);
		registerName("crlongmonth", 2052);
		registerName("crnomonth", 2053);
		registerName("crnumericday", 2054);
		registerName("crleadingzeroday", 2055);
		registerName("crnoday", 2056);
		registerName("crshortyear", 2057);
		registerName("crlongyear", 2058);
		registerName("crnoyear", 2059);
		registerName("crshortera", 2060);
		registerName("crlongera", 2061);
		registerName("crnoera", 2062);
		registerName("crshortdayofweek", 2063);
		registerName("crlongdayofweek", 2064);
		registerName("crnodayofweek", 2065);
		registerName("crdayofweeknotenclosed", 2066);
		registerName("crdayofweekinparentheses", 2067);
		registerName("crdayofweekinfwparentheses", 2068);
		registerName("crdayofweekinsquarebrackets", 2069);
		registerName("crdayofweekinfwsquarebrackets", 2070);
		registerName("crleadingdayofweek", 2071);
		registerName("crtrailingdayofweek", 2072);
		registerName("crtwelvehour", 2073);
		registerName("crtwentyfourhour", 2074);
		registerName("crampmbefore", 2075);
		registerName("crampmafter", 2076);
		registerName("crnohour", 2077);
		registerName("crnumerichour", 2078);
		registerName("crleadingzerohour", 2079);
		registerName("crnominute", 2080);
		registerName("crnumericminute", 2081);
		registerName("crleadingzerominute", 2082);
		registerName("crnosecond", 2083);
		registerName("crnumericsecond", 2084);
		registerName("crleadingzerosecond", 2085);
		registerName("crdatethentime", 2086);
		registerName("crtimethendate", 2087);
		registerName("crdateonly", 2088);
		registerName("crtimeonly", 2089);
		registerName("datethentime", 2086);
		registerName("timethendate", 2087);
		registerName("dateonly", 2088);
		registerName("timeonly", 2089);
		registerName("trueorfalse", 2092);
		registerName("torf", 2093);
		registerName("yesorno", 2094);
		registerName("yorn", 2095);
		registerName("oneorzero", 2096);
		registerName("crtrueorfalse", 2092);
		registerName("crtorf", 2093);
		registerName("cryesorno", 2094);
		registerName("cryorn", 2095);
		registerName("croneorzero", 2096);
		registerName("windowslong", 2040);
		registerName("windowsshort", 2041);
		registerName("custom", 2042);
		registerName("gregoriancalendar", 2043);
		registerName("gregorianenglishcalendar", 2044);
		registerName("japanesecalendar", 2045);
		// Re-registers names first given ids 2210 to 2212, moving their nameToId entries to 2046
		// to 2048.
		registerName("yearmonthday", 2046);
		registerName("daymonthyear", 2047);
		registerName("monthdayyear", 2048);
		registerName("numericmonth", 2049);
		registerName("leadingzeromonth", 2050);
		registerName("shortmonth", 2051);
		registerName("longmonth", 2052);
		registerName("nomonth", 2053);
		registerName("numericday", 2054);
		registerName("leadingzeroday", 2055);
		registerName("noday", 2056);
		registerName("shortyear", 2057);
		registerName("longyear", 2058);
		registerName("noyear", 2059);
		registerName("shortera", 2060);
		registerName("longera", 2061);
		registerName("noera", 2062);
		registerName("shortdayofweek", 2063);
		registerName("longdayofweek", 2064);
		registerName("nodayofweek", 2065);
		registerName("dayofweeknotenclosed", 2066);
		registerName("dayofweekinparentheses", 2067);
		registerName("dayofweekinfwparentheses", 2068);
		registerName("dayofweekinsquarebrackets", 2069);
		registerName("dayofweekinfwsquarebrackets", 2070);
		registerName("leadingdayofweek", 2071);
		registerName("trailingdayofweek", 2072);
		registerName("twelvehour", 2073);
		registerName("twentyfourhour", 2074);
		registerName("ampmbefore", 2075);
		registerName("ampmafter", 2076);
		registerName("nohour", 2077);
		registerName("numerichour", 2078);
		registerName("leadingzerohour", 2079);
		registerName("nominute", 2080);
		registerName("numericminute", 2081);
		registerName("leadingzerominute", 2082);
		registerName("nosecond", 2083);
		registerName("numericsecond", 2084);
		registerName("leadingzerosecond", 2085);
		registerName("color", 1330);
		// Alias of "color", both mapping to 1330. "rgba" uses its own id.
		registerName("rgb", 1330);
		registerName("rgba", 1370);
		registerName("black", 2117);
		registerName("maroon", 2118);
		registerName("green", 2119);
		registerName("olive", 2120);
		registerName("navy", 2121);
		registerName("purple", 2122);
		registerName("teal", 2123);
		registerName("gray", 2124);
		registerName("silver", 2125);
		registerName("red", 2126);
		registerName("lime", 2127);
		registerName("yellow", 2128);
		registerName("blue", 2129);
		registerName("fuchsia", 2130);
		registerName("aqua", 2131);
		registerName("white", 2132);
		registerName("nocolor", 2133);
		// "ascending", "descending" and "original" share ids 2201 to 2203 with the "cr...order"
		// names registered just after.
		registerName("ascending", 2201);
		registerName("descending", 2202);
		registerName("original", 2203);
		registerName("crascendingorder", 2201);
		registerName("crdescendingorder", 2202);
		registerName("croriginalorder", 2203);
		registerName("crblack", 2117);
		registerName("crmaroon", 2118);
		registerName("crgreen", 2119);
		registerName("crolive", 2120);
		registerName("crnavy", 2121);
		registerName("crpurple", 2122);
		registerName("crteal", 2123);
		registerName("crgray", 2124);
		registerName("crsilver", 2125);
		registerName("crred", 2126);
		registerName("crlime", 2127);
		registerName("cryellow", 2128);
		registerName("crblue", 2129);
		registerName("crfuchsia", 2130);
		registerName("craqua", 2131);
		registerName("crwhite", 2132);
		registerName("crnocolor", 2133);
		registerName("crregular", 2160);
		registerName("crbold", 2161);
		registerName("critalic", 2162);
		registerName("crbolditalic", 2163);
		registerName("regular", 2160);
		registerName("bold", 2161);
		registerName("italic", 2162);
		registerName("bolditalic", 2163);
		registerName("crnoline", 2150);
		registerName("crsingleline", 2151);
		registerName("crdoubleline", 2152);
		registerName("crdashedline", 2153);
		registerName("crdottedline", 2154);
		registerName("noline", 2150);
		registerName("singleline", 2151);
		registerName("doubleline", 2152);
		registerName("dashedline", 2153);
		registerName("dottedline", 2154);
		registerName("defaulthoraligned", 2170);
		registerName("leftaligned", 2171);
		registerName("centeredhorizontally", 2172);
		registerName("rightaligned", 2173);
		registerName("justified", 2174);
		registerName("crdefaulthoraligned", 2170);
		registerName("crleftaligned", 2171);
		registerName("crcenteredhorizontally", 2172);
		registerName("crrightaligned", 2173);
		registerName("crjustified", 2174);
		registerName("top", 2175);
		registerName("centeredvertically", 2176);
		registerName("bottom", 2177);
		registerName("cruninterpretedtext", 2180);
		registerName("crrtftext", 2181);
		registerName("crhtmltext", 2182);
		registerName("cradvancedhtmltext", 2183);
		registerName("uninterpretedtext", 2180);
		registerName("rtftext", 2181);
		registerName("htmltext", 2182);
		registerName("advancedhtmltext", 2183);
		registerName("crnocurrencysymbol", 2190);
		registerName("crfixedcurrencysymbol", 2191);
		registerName("crfloatingcurrencysymbol", 2192);
		registerName("crleadingcurrencyinsidenegative", 2193);
		registerName("crleadingcurrencyoutsidenegative", 2194);
		registerName("crtrailingcurrencyinsidenegative", 2195);
		registerName("crtrailingcurrencyoutsidenegative", 2196);
		registerName("crnonegativesign", 2197);
		registerName("crleadingminus", 2198);
		registerName("crtrailingminus", 2199);
		registerName("crbracketednegatives", 2200);
		registerName("crrotate0", 2213);
		registerName("crrotate90", 2214);
		registerName("crrotate180", 2215);
		registerName("crrotate270", 2216);
		registerName("rotate0", 2213);
		registerName("rotate90", 2214);
		registerName("rotate180", 2215);
		registerName("rotate270", 2216);
		registerName("crglyphdefault", 2217);
		registerName("crglyphright", 2219);
		registerName("crglyphleft", 2218);
		registerName("crglyphdown", 2220);
		registerName("crglyphup", 2221);
		registerName("glyphdefault", 2217);
		registerName("glyphright", 2219);
		registerName("glyphleft", 2218);
		registerName("glyphdown", 2220);
		registerName("glyphup", 2221);
		registerName("nocurrencysymbol", 2190);
		registerName("fixedcurrencysymbol", 2191);
		registerName("floatingcurrencysymbol", 2192);
		registerName("leadingcurrencyinsidenegative", 2193);
		registerName("leadingcurrencyoutsidenegative", 2194);
		registerName("trailingcurrencyinsidenegative", 2195);
		registerName("trailingcurrencyoutsidenegative", 2196);
		registerName("nonegativesign", 2197);
		registerName("leadingminus", 2198);
		registerName("trailingminus", 2199);
		registerName("bracketednegatives", 2200);
		// The word "null" is registered like any other name, so getId("null") returns 2400, not
		// -1.
		registerName("null", 2400);
		registerName("inetlog", 1500);
		registerName("inetstop", 1503);
		registerName("inetpagecount", 1504);
		registerName("currentfieldvalue", 1507);
		registerName("contentlocale", 1352);
		registerName("printtimezone", 1350);
		registerName("datatimezone", 1351);
		registerName("selectionlocale", 1353);
		registerName("longtimeformat", 2222);
		registerName("mediumtimeformat", 2223);
		registerName("shorttimeformat", 2224);
		registerName("longdateformat", 2225);
		registerName("mediumdateformat", 2226);
		registerName("shortdateformat", 2227);
		registerName("usecustomformat", 2228);
		registerName("integernumberformat", 2229);
		registerName("fractionalnumberformat", 2230);
		registerName("percentnumberformat", 2231);
		registerName("currencynumberformat", 2232);
		registerName("webusername", 1511);
		registerName("iswebuserinrole", 1512);
		registerName("fireaccessdenied", 1513);
		registerName("systemshort", 2233);
		registerName("systemmedium", 2234);
		registerName("systemlong", 2235);
		registerName("integerformat", 2237);
		registerName("decimalformat", 2238);
		registerName("percentformat", 2239);
		registerName("scientificformat", 2240);
		registerName("engineerformat", 2241);
		// From here on only optionValues is filled. Keys with spaces are not added to nameToId, so
		// getId returns -1 for them.
		optionValues.put("any change", 0);
		optionValues.put("change to yes", 1);
		optionValues.put("change to no", 2);
		optionValues.put("every yes", 3);
		optionValues.put("every no", 4);
		optionValues.put("next is yes", 5);
		optionValues.put("next is no", 6);
		// Starts a second group whose values restart at 0 and overlap the first group's 0 to 6.
		optionValues.put("daily", 0);
		optionValues.put("weekly", 1);
		optionValues.put("biweekly", 2);
		optionValues.put("semimonthly", 3);
		optionValues.put("monthly", 4);
		optionValues.put("quarterly", 5);
		optionValues.put("semiannually", 6);
		optionValues.put("annually", 7);
		optionValues.put("by second", 8);
		optionValues.put("by minute", 9);
		optionValues.put("by hour", 10);
		optionValues.put("by ampm", 11);
	}

	/**
	 * Adds or replaces a mapping in both directions and returns nothing. Duplicate names overwrite
	 * nameToId, and duplicate ids overwrite idToName, without any error. There is no range check,
	 * so any int id is accepted here, independently of the signature table.
	 */
	public static void registerName(String name, int val) {
		// Boxes the id once so the same Integer object is stored in both maps.
		Integer i = new Integer(val);
		nameToId.put(name, i);
		idToName.put(i, name);
	}

	/**
	 * Returns the id registered for the exact name, or -1 when the name was never registered.
	 * HashMap.get(null) yields null, so a null name also gives -1.
	 */
	public static int getId(String s) {
		Integer i = nameToId.get(s);
		// Unboxes the stored id. The -1 sentinel cannot clash with any id registered in this
		// class, because they are all 1000 or more.
		return i != null ? i.intValue() : -1;
	}

	/**
	 * Registers several signatures for a function id.
	 * 
	 * @param id function id
	 * @param signatures signatures
	 */
	public static void addSignatures(int id, int[]... signatures) {
		for (int[] args : signatures) {
			addSignature(id, args);
		}
	}

	/**
	 * Registers a Signature for a function id.
	 * 
	 * @param id function id
	 * @param types signature
	 */
	public static void addSignature(int id, int... types) {
		// Handles an id below the current start. None of the calls in this class use an id under
		// 1000, so in the static block this branch does not run.
		if (id < minId) {
			// grow the table at the front, rounded up to a multiple of the grow step
			int tmp= minId-id;
			if((tmp+signatureTable.length)%growStep!=0) {
				tmp+=growStep-(tmp+signatureTable.length)%growStep;
			}
			// The padding added by the rounding ends up at the back. Old rows are copied to offset
			// minId-id, not tmp, so in the example the row for 1000 lands at index 50, which is
			// 950+50.
			final int[][][] newSignatureTable = new int[tmp+signatureTable.length][][];
			System.arraycopy(signatureTable, 0, newSignatureTable, minId-id, signatureTable.length);
			signatureTable = newSignatureTable;
			// Updated only after the copy, because the copy offset above is computed from the old
			// minId.
			minId = id;
		}
		// Appends growStep null slots per pass until id minus minId is a valid index. A while
		// rather than an if is needed for far ids: with length 400 and minId 1000, id 1503 needs
		// two passes, 400 to 500 and then 500 to 600.
		while(id >= minId+signatureTable.length) {// grow the table at the end until the id fits
			final int[][][] newSignatureTable = new int[signatureTable.length + growStep][][];
			System.arraycopy(signatureTable, 0, newSignatureTable, 0, signatureTable.length);
			signatureTable = newSignatureTable;
		}
		// New row for this id, always one entry longer than the old row.
		final int[][] nCaSigs;
		// At this point id minus minId lies in range, because both growth steps above guarantee
		// minId <= id < minId + length.
		int[][] oldSigs = signatureTable[id-minId];
		if (oldSigs == null) {
			// First signature for this id: a one-element row.
			nCaSigs = new int[1][];
			// Stores the caller's array itself, not a copy. A shared array such as args ends up in
			// many rows, so changing its contents later would change the signature for every id
			// that uses it.
			nCaSigs[nCaSigs.length - 1] = types;
			signatureTable[id-minId] = nCaSigs;
		} else {
			// Copies the old row into an array one longer. Entries keep their call order, and an
			// identical signature added twice is simply appended again, because nothing checks for
			// duplicates.
			nCaSigs= new int[oldSigs.length + 1][];
			System.arraycopy(oldSigs, 0, nCaSigs, 0, oldSigs.length);
			nCaSigs[nCaSigs.length-1] = types;
		}
		// Installs the row for both branches. The slot now points to a new array, so any reference
		// previously taken to the old row still sees the shorter entry list.
		signatureTable[id-minId] = nCaSigs;
	}

	public static void checkSignature(int functionId, int argumentCount, ParserNode node) throws ReportException {
		// no check is done here
	}

	static {
		// Signature arrays created once and reused across many ids. Since addSignature stores
		// references, every id given the same variable shares one array object.
		int[] args;
		args = new int[] { 6 };
		int[] dlArgs = new int[] { 9 };
		int[] timeArgs = new int[] { 10 };
		int[] onlyNowArgs = new int[] { 11 };
		int[] ascendingArgs = new int[] { 8 };
		int[] toText2 = new int[] { 0x89 };

		// First signature added. The table is empty, so the while loop grows it from 0 to 100
		// slots (ids 1000 to 1099), and 1014 goes to index 14.
		addSignature(1014, args);// rnd
		addSignature(1510, args);// drilldown
		// Id 1100 is index 100, equal to the length, so the table grows to 200 slots here.
		addSignature(1100, dlArgs);// currentdate
		addSignature(1101, timeArgs);// currenttime
		addSignature(1102, new int[] { 15 });// currentdatetime
		addSignature(1123, args);// timer
		// One parameter dates
		addSignature(1140, toText2);
		addSignature(1141, toText2);
		addSignature(1142, toText2);
		addSignature(1143, toText2);
		addSignature(1144, toText2);
		addSignature(1145, toText2);
		addSignature(1146, toText2);
		addSignature(1147, toText2);
		addSignature(1148, toText2);
		addSignature(1149, toText2);
		addSignature(1150, toText2);
		addSignature(1151, toText2);
		addSignature(1152, toText2);
		addSignature(1153, toText2);
		addSignature(1154, toText2);
		addSignature(1155, toText2);
		addSignature(1156, toText2);
		addSignature(1157, toText2);
		addSignature(1158, toText2);
		addSignature(1159, toText2);
		addSignature(1160, toText2);
		addSignature(1161, toText2);
		addSignature(1162, toText2);
		addSignature(1163, toText2);
		addSignature(1164, toText2);
		addSignature(1165, toText2);
		addSignature(1166, toText2);
		// The first id of 1200 or more, so the table grows to 300 slots.
		addSignature(1232, ascendingArgs);// inrepeatedgroupheader
		addSignature(1233, ascendingArgs);// onfirstrecord
		addSignature(1234, ascendingArgs);// onlastrecord
		addSignature(1514, args);// actualpagenumber
		addSignature(1225, args);// pagenumber
		addSignature(1226, args);// totalpagecount
		addSignature(1228, args);// recordnumber
		addSignature(1235, args);// recordcount
		addSignature(1229, args);// groupnumber
		addSignature(1237, args);// sectionposition
		addSignature(1230, onlyNowArgs);// recordselection
		addSignature(1231, onlyNowArgs);// groupselection
		addSignature(1227, onlyNowArgs);// pagenofm
		addSignature(1240, dlArgs);// printdate
		addSignature(1242, dlArgs);// modificationdate
		addSignature(1244, dlArgs);// datadate
		addSignature(1250, dlArgs);// filecreationdate
		addSignature(1241, timeArgs);// printtime
		addSignature(1243, timeArgs);// modificationtime
		addSignature(1245, timeArgs);// datatime
		addSignature(1246, onlyNowArgs);// reporttitle
		addSignature(1247, onlyNowArgs);// reporttcomments
		addSignature(1248, onlyNowArgs);// filename
		addSignature(1249, onlyNowArgs);// fileauthor
		addSignature(1251, onlyNowArgs);// fileformat
		addSignature(1295, onlyNowArgs);// now
		// Index 352 exceeds the 300 slots, so the table grows once more, to 400.
		addSignature(1352, onlyNowArgs);// contentlocale
		addSignature(1351, onlyNowArgs);// datatimezone
		addSignature(1350, onlyNowArgs);// printtimezone
		// An int literal passed to the varargs parameter, so Java builds a new one-element array
		// holding 0. This call also takes the table from 400 to 600 slots in two loop passes; the
		// highest id used later, 1530, fits within it.
		addSignature(1503, 0);// inetstop
		addSignature(1504, args);// inetpagecount
		addSignature(1509, onlyNowArgs);// defaultcurrencysymbol
		addSignature(1336, onlyNowArgs);// servername
		// Id 1510 already holds args from an earlier call, so its row now has two entries, both
		// the same array object.
		addSignature(1510, args);// drilldown

		// two parameter
		int[] argsArgs = new int[] { 6, 6 };
		// Multi-element signature arrays follow. They are again shared across the ids that use
		// them.
		int[] ascendingPairArgs = new int[] { 7, 7 };

		int[] argsText = new int[] { 11, 11 };
		int[] textArgs = new int[] { 6, 11 };
		int[] argsOptions = new int[] { 11, 6 };
		int[] argsDrill = new int[] { 6, 9 };
		int[] argsAsc = new int[] { 6, 15 };
		int[] argsTime = new int[] { 6, 10 };
		int[] drillArgs = new int[] { 9, 11 };
		int[] drillPairArgs = new int[] { 9, 6 };
		int[] drillInputPairArgs = new int[] { 9, 9 };
		int[] drillAscArgs = new int[] { 9, 15 };
		int[] timeTextArgs = new int[] { 10, 11 };
		int[] timePairArgs = new int[] { 10, 6 };
		int[] timeDrillAscArgs = new int[] { 10, 15 };
		int[] timeInputPairArgs = new int[] { 10, 10 };
		int[] dlTextArgs = new int[] { 15, 11 };
		int[] dlArgsPair = new int[] { 15, 6 };
		int[] dlDrillArgsPair = new int[] { 15, 9 };
		int[] dlAscArgsPair = new int[] { 15, 15 };
		int[] timeAnyArgs = new int[] { 8, 993 };
		int[] anyAnyArgs = new int[] { 999, 993 };
		int[] optionArgs = new int[] { 6, 256 };

		// addSignatures adds each array in turn through addSignature, so id 1000 gets argsArgs and
		// then ascendingPairArgs as two separate entries.
		addSignatures(1000, argsArgs, ascendingPairArgs);// abs
		addSignatures(1001, argsArgs, ascendingPairArgs);// Sgn
		addSignatures(1002, argsArgs, ascendingPairArgs);// int
		addSignatures(1006, argsArgs, ascendingPairArgs);// sin
		addSignatures(1007, argsArgs, ascendingPairArgs);// cos
		addSignatures(1008, argsArgs, ascendingPairArgs);// tan
		addSignatures(1009, argsArgs, ascendingPairArgs);// atn
		addSignatures(1011, argsArgs, ascendingPairArgs);// sqr
		addSignatures(1012, argsArgs, ascendingPairArgs);// exp
		addSignatures(1013, argsArgs, ascendingPairArgs);// log
		// Rnd already holds args, so its row becomes three entries long: the one-element args,
		// then two two-element arrays. Rows mix signatures of different lengths.
		addSignatures(1014, argsArgs, ascendingPairArgs);// rnd
		addSignatures(1003, argsArgs, ascendingPairArgs);// round
		addSignatures(1015, argsArgs, ascendingPairArgs);// ceiling
		addSignatures(1016, argsArgs, ascendingPairArgs);// floor
		addSignatures(1017, argsArgs, ascendingPairArgs);// mround
		addSignatures(1018, argsArgs, ascendingPairArgs);// roundup
		addSignatures(1004, argsArgs, ascendingPairArgs);// Truncate/Fix
		// Explicit int values go through varargs, so each such call gets its own fresh array
		// rather than a shared one.
		addSignature(1053, 6, 0x106);// irr
		addSignature(1053, 6, 0x107);// irr
		addSignature(1070, textArgs);// len
		// Adds a second entry to the row for 1070; the first came from textArgs on the previous
		// line.
		addSignature(1070, 6, 14);// len
		addSignature(1089, textArgs);// val
		addSignature(1091, textArgs);// asc
		addSignature(1097, textArgs);// ascw
		addSignature(1071, argsText);// trim
		addSignature(1072, argsText);// ltrim
		addSignature(1073, argsText);// rtrim
		addSignature(1074, argsText);// Uppercase
		addSignature(1075, argsText);// Lowercase
		addSignature(1076, argsText);// Strreverse
		addSignature(1095, 0x10b, 11);// Split
		addSignature(1077, 8, 11);// IsNumeric
		addSignature(1078, textArgs);// ToNumber
		addSignature(1078, 6, 7);// ToNumber
		addSignature(1078, argsArgs);// ToNumber
		// First of 27 ToText entries for 1079 in this block, with lengths from two to six. All of
		// them are appended to the single row that both "cstr" and "totext" resolve to.
		addSignature(1079, 11, 0x89);// ToText
		addSignature(1079, 11, 0x8f);// ToText
		addSignature(1079, 11, 0x3de);// ToText
		addSignature(1082, argsOptions);// space
		addSignature(1090, argsOptions);// chr
		addSignature(1096, argsOptions);// chrw
		addSignature(1080, argsOptions);// ToWords
		addSignature(1094, 11, 0x10b);// Join
		addSignature(1098, argsText);// ProperCase

		// No name in the first block maps to 1106, 1107 or 1109, so getId never returns these ids;
		// their rows are reached only by code that already holds the id.
		addSignatures(1103, drillArgs, drillPairArgs, drillAscArgs, drillInputPairArgs);// date
		addSignatures(1106, drillArgs, drillPairArgs, drillAscArgs, drillInputPairArgs);
		addSignatures(1104, timeTextArgs, timePairArgs, timeDrillAscArgs, timeInputPairArgs);// time
		addSignatures(1107, timeTextArgs, timePairArgs, timeDrillAscArgs, timeInputPairArgs);
		// First four of the seven entries that 1105 ends with. The others are added by three later
		// single calls, including one with seven elements at the end.
		addSignatures(1105, dlTextArgs, dlArgsPair, dlAscArgsPair, dlDrillArgsPair);// datetime
		addSignatures(1108, dlTextArgs, dlArgsPair, dlAscArgsPair, dlDrillArgsPair);// datetimevalue

		addSignature(1111, timeAnyArgs);// isdate
		addSignature(1112, timeAnyArgs);// istime
		addSignature(1113, timeAnyArgs);// isdatetime
		addSignatures(1114, textArgs, argsDrill, argsAsc);// year
		addSignatures(1115, textArgs, argsDrill, argsAsc);// month
		addSignatures(1116, textArgs, argsDrill, argsAsc);// day
		addSignatures(1117, argsDrill, argsAsc);// weekday
		addSignatures(1118, textArgs, argsTime, argsAsc);// hour
		addSignatures(1119, textArgs, argsTime, argsAsc);// minute
		addSignatures(1120, textArgs, argsTime, argsAsc);// second
		addSignature(1121, argsOptions);// monthname
		addSignature(1122, argsOptions);// weekdayname

		addSignature(1190, 8, 6);// cbool
		addSignature(1190, 8, 7);// cbool
		addSignature(1190, 8, 8);// cbool
		addSignature(1192, 7, 6);// ccur
		addSignature(1192, 7, 7);// ccur
		addSignature(1192, 7, 11);// ccur
		// Previous and Next share anyAnyArgs. The one-argument null-check ids share timeAnyArgs.
		addSignature(1220, anyAnyArgs);// Previous
		addSignature(1221, anyAnyArgs);// Next
		addSignature(1223, timeAnyArgs);// previousisnull
		addSignature(1224, timeAnyArgs);// nextisnull
		addSignature(1222, timeAnyArgs);// isnull
		addSignature(1340, timeAnyArgs);// isarray
		addSignature(1275, argsOptions);// BytetoText
		addSignature(1298, argsText);// soundex
		addSignature(1331, 11, 0x14);// GroupName
		addSignature(1300, 15, 11);// dtstodatetime
		addSignature(1301, 10, 11);// dtstotimefield
		addSignature(1268, textArgs);// dtstoseconds
		addSignature(1267, argsText);// dtstotimestring
		addSignature(1266, 9, 11);// dtstodate
		addSignature(1302, 9, 15);// datetimetodate
		addSignature(1303, 10, 15);// datetimetotime
		addSignature(1304, 6, 15);// datetimetoseconds
		addSignature(1311, argsText);// fetchstringvar
		addSignature(1310, textArgs);// fetchnumbervar
		addSignature(1312, drillArgs);// fetchdatevar
		addSignature(1313, 7, 11);// fetchcurrencyvar
		addSignature(1314, 8, 11);// fetchbooleanvar
		addSignature(1500, timeAnyArgs);// inetlog
		addSignature(1252, argsText);// textfromfile
		addSignature(1253, argsOptions);// username
		addSignature(1332, 14, 11);// bytesfromfile
		addSignature(1333, argsText);// translate
		addSignature(1338, argsText);// escape
		addSignature(1337, argsText);// unescape
		addSignature(1339, optionArgs);// lbound
		addSignature(1171, optionArgs);// ubound
		addSignature(1334, argsText);// debug

		// three parameter

		int[] arithmeticArgs = new int[] { 6, 6, 6 };
		int[] textArgsArgs = new int[] { 6, 11, 11 };
		int[] argsTextText = new int[] { 11, 11, 6 };
		int[] argsTextTextText = new int[] { 11, 11, 11 };
		int[] fargsText = new int[] { 11, 6, 8 };
		int[] rangeArgs = new int[] { 7, 7, 6 };
		int[] arrayArgs = new int[] { 6, 26, 6 };
		int[] rangeArrayArgs = new int[] { 6, 27, 6 };
		int[] currencyArgs = new int[] { 6, 20, 6 };

		// Adds two more entries to the row for 1003, which already has two, so round ends with
		// four entries.
		addSignatures(1003, arithmeticArgs, rangeArgs);// round
		addSignatures(1015, arithmeticArgs, rangeArgs);// ceiling
		addSignatures(1016, arithmeticArgs, rangeArgs);// floor
		addSignatures(1017, arithmeticArgs, rangeArgs);// mround
		addSignatures(1018, arithmeticArgs, rangeArgs);// roundup
		addSignatures(1004, arithmeticArgs, rangeArgs);// fix
		addSignatures(1005, arithmeticArgs, rangeArgs);// remainder
		addSignatures(1039, arrayArgs, rangeArrayArgs);// PercentOfSum
		addSignatures(1040, arrayArgs, rangeArrayArgs);// PercentOfAverage
		addSignature(1041, currencyArgs);// PercentOfMaximum
		addSignature(1042, currencyArgs);// PercentOfMinimum
		addSignature(1043, currencyArgs);// PercentOfCount
		addSignature(1044, currencyArgs);// PercentOfDistinctCount
		addSignature(1053, 6, 262, 6);// irr
		addSignature(1053, 6, 263, 6);// irr
		addSignature(1056, 6, 6, 262);// Npv
		addSignature(1056, 6, 6, 263);// Npv
		// Each literal call here builds its own three-element array. None of them share an object
		// with the named arrays above.
		addSignature(1079, 11, 6, 6);// ToText
		addSignature(1079, 11, 7, 6);// ToText
		addSignature(1079, 11, 9, 6);// ToText
		addSignature(1079, 11, 10, 6);// ToText
		addSignature(1079, 11, 15, 6);// ToText
		addSignature(1079, 11, 6, 11);// ToText
		addSignature(1079, 11, 7, 11);// ToText
		addSignature(1079, 11, 9, 11);// ToText
		addSignature(1079, 11, 10, 11);// ToText
		addSignature(1079, 11, 15, 11);// ToText
		addSignature(1080, 11, 6, 6);// ToWords

		addSignature(1085, textArgsArgs);// Strcmp
		addSignature(1083, textArgsArgs);// Instr
		addSignature(1084, textArgsArgs);// InstrRev
		addSignature(1086, 11, 11, 6);// Mid
		addSignature(1081, argsTextText);// Replicatestring
		addSignature(1087, argsTextText);// Left
		addSignature(1088, argsTextText);// Right
		addSignature(1092, 11, 0x10b, 11);// Filter
		addSignature(1094, 11, 0x10b, 11);// join
		addSignature(1095, 0x10b, 11, 11);// split
		addSignature(1105, 15, 9, 10);// datetimevalue

		addSignature(1117, 6, 9, 6);// weekday
		addSignature(1121, fargsText);// monthname
		addSignature(1122, fargsText);// weekdayname
		addSignature(1126, 6, 11, 15);// datepart
		addSignature(1126, 6, 11, 9);// datepart

		addSignature(1260, 9, 9, 6);// DateTo2000
		addSignature(1299, 9, 15, 6);// DateTimeTo2000
		addSignature(1261, 11, 15, 6);// DtsTo2000
		addSignature(1261, 11, 9, 6);// DtsTo2000
		addSignature(1276, arithmeticArgs);// Current Ratio
		addSignature(1278, arithmeticArgs);// Debt Equity Ratio
		addSignature(1279, arithmeticArgs);// Equity vs. Total Assets
		addSignature(1280, arithmeticArgs);// Net Profit Margin
		addSignature(1281, arithmeticArgs);// Gross Profit Margin
		addSignature(1282, arithmeticArgs);// Operating Profit Margin
		addSignature(1283, arithmeticArgs);// Interest Coverage
		addSignature(1284, arithmeticArgs);// Cash Flow vs. Total Debt
		addSignature(1285, arithmeticArgs);// Return on Equity
		addSignature(1286, arithmeticArgs);// Return on Net Fixed Assets
		addSignature(1287, arithmeticArgs);// Return on Total Assets
		addSignature(1293, arithmeticArgs);// Price Earnings Ratio
		addSignature(1294, arithmeticArgs);// Dividend Yield

		addSignature(1296, argsTextTextText);// Picture
		addSignature(1297, 8, 11, 11);// LooksLike
		addSignature(1520, 8, 11, 11);// matches

		addSignature(1305, 6, 11, 6);// storenumbervar
		addSignature(1306, argsTextTextText);// storestringvar
		addSignature(1307, 9, 11, 9);// storedatevar
		addSignature(1308, 7, 11, 7);// storecurrencyvar
		addSignature(1309, 8, 11, 8);// storebooleanvar
		addSignature(1252, argsTextTextText);// textfromfile
		addSignature(1335, textArgsArgs);// indexof
		addSignature(1362, 9, 11, 11);// todate
		addSignature(1363, 10, 11, 11);// totime
		addSignature(1364, 15, 11, 11);// todatetime
		// Todatetime ends with two three-element entries, one from each of these two calls.
		addSignature(1364, 11, 11, 0x100);// todatetime
		// The inline array is created for this call alone. 1515 otherwise shares dlArgsPair with
		// the datetime ids.
		addSignatures(1515, dlArgsPair, new int[] { 15, 6, 11 });// unixtimestamptodatetime
		addSignature(1333, 11, 11, 0x10b);// translate
		addSignature(1341, argsTextTextText);// translatefixed

		// four parameter
		int[] arithmeticFourArgs = new int[] { 6, 6, 6, 6 };
		int[] arithmeticFiveTypeArgs = new int[] { 6, 6, 6, 7 };
		int[] arithmeticFiveTypeTwoArgs = new int[] { 6, 6, 7, 7 };
		int[] arithmeticCurrencyArgs = new int[] { 6, 6, 7, 6 };
		int[] arithmeticFiveArgs = new int[] { 6, 7, 7, 6 };
		int[] arithmeticCurrencyRArgs = new int[] { 6, 7, 6, 6 };
		int[] fragsText = new int[] { 6, 11, 11, 6 };
		int[] sFargsText = new int[] { 11, 11, 11, 11 };
		int[] drillOptionsArgs = new int[] { 9, 6, 6, 6 };
		int[] timeOptionsArgs = new int[] { 10, 6, 6, 6 };
		int[] dlOptionsArgs = new int[] { 15, 6, 6, 6 };

		// Id 1183 has no registered name. Its entries are added only through these literal calls,
		// which here and in the five-element section build separate arrays.
		addSignature(1183, 6, 0x100, 6, 6);
		addSignature(1183, 6, 128, 6, 6);
		addSignatures(1051, arithmeticFourArgs, arithmeticFiveTypeArgs);// fv
		addSignatures(1057, arithmeticFourArgs, arithmeticFiveTypeArgs);// pmt
		addSignatures(1059, arithmeticFourArgs, arithmeticFiveTypeArgs);// pv
		addSignatures(1058, arithmeticFourArgs, arithmeticFiveTypeArgs);// ppmt
		addSignature(1054, 6, 0x106, 6, 6);// mirr
		addSignature(1054, 6, 0x107, 6, 6);// mirr
		// Rate and nper each receive the same four array objects here, and keep accumulating
		// entries in the five-, six- and seven-element sections below.
		addSignatures(1060, arithmeticFourArgs, arithmeticFiveTypeArgs, arithmeticFiveTypeTwoArgs, arithmeticCurrencyArgs);// rate
		addSignatures(1055, arithmeticFourArgs, arithmeticFiveTypeArgs, arithmeticFiveTypeTwoArgs, arithmeticCurrencyArgs);// nper
		addSignatures(1061, arithmeticFourArgs, arithmeticCurrencyArgs, arithmeticFiveArgs, arithmeticCurrencyRArgs);// sln

		addSignature(1079, 11, 6, 6, 11);// totext
		addSignature(1079, 11, 6, 11, 6);// totext
		addSignature(1079, 11, 7, 6, 11);// totext
		addSignature(1079, 11, 7, 11, 6);// totext
		addSignature(1079, 11, 10, 11, 11);// totext
		addSignature(1079, 11, 15, 11, 11);// totext

		// The row for 1530 is created here; at index 530 it still fits in the 600-slot table.
		addSignature(1530, 11, 8, 11, 11);// totextfixed
		addSignature(1530, 11, 6, 11, 11);// totextfixed
		addSignature(1530, 11, 7, 11, 11);// totextfixed
		addSignature(1530, 11, 9, 11, 11);// totextfixed
		addSignature(1530, 11, 10, 11, 11);// totextfixed
		addSignature(1530, 11, 15, 11, 11);// totextfixed

		addSignature(1083, 6, 6, 11, 11);// instr
		addSignature(1083, fragsText);// instr
		addSignature(1084, fragsText);// instrrev
		addSignature(1085, fragsText);// strcmp
		addSignature(1086, 11, 11, 6, 6);// mid
		addSignature(1092, 0x10b, 0x10b, 11, 8);// filter
		addSignature(1272, sFargsText);// extractstring
		addSignature(1093, sFargsText);// replace
		addSignature(1095, 0x10b, 11, 11, 6);// split
		addSignature(1103, drillOptionsArgs);// date
		addSignature(1106, drillOptionsArgs);
		addSignature(1109, drillOptionsArgs);
		addSignature(1109, 9, 11, 11, 11);
		addSignature(1104, timeOptionsArgs);// time
		addSignature(1107, timeOptionsArgs);
		addSignature(1110, timeOptionsArgs);// timeserial
		addSignature(1110, 10, 11, 11, 11);// timeserial
		addSignature(1105, dlOptionsArgs);// datetime
		addSignature(1108, dlOptionsArgs);// datetimevalue
		addSignature(1122, 11, 6, 8, 6);// weekdayname
		addSignature(1124, 15, 11, 6, 15);// dateadd
		addSignature(1124, 15, 11, 6, 9);// dateadd
		addSignature(1125, 6, 11, 15, 15);// datediff
		addSignature(1125, 6, 11, 9, 9);// datediff
		addSignature(1126, 6, 11, 15, 6);// datepart
		// The only entry for iif (1201), added by this single call.
		addSignature(1201, 999, 8, 990, 990);// iif
		addSignature(1277, arithmeticFourArgs);// quick
		addSignature(1288, arithmeticFourArgs);// return on invested capital
		addSignature(1289, arithmeticFourArgs);// return on common equity
		addSignature(1290, arithmeticFourArgs);// earnings per share
		addSignature(1291, arithmeticFourArgs);// turnover
		addSignature(1292, arithmeticFourArgs);// inventory
		addSignature(1330, arithmeticFourArgs);// color
		addSignature(1361, 10, 9, 11, 11);// timewithtimezoneoffset
		addSignature(1361, 10, 15, 11, 11);// timewithtimezoneoffset
		addSignature(1361, 10, 10, 11, 11);// timewithtimezoneoffset
		addSignature(1360, 15, 9, 11, 11);// datetimewithtimezoneoffset
		addSignature(1360, 15, 15, 11, 11);// datetimewithtimezoneoffset
		addSignature(1360, 15, 10, 11, 11);// datetimewithtimezoneoffset
		addSignature(1341, 11, 11, 11, 0x10b);// translatefixed
		// five parameter
		int[] fiveArgs = new int[] { 6, 6, 6, 6, 6 };
		int[] fiveTypeArgs = new int[] { 6, 6, 7, 6, 6 };
		int[] fiveTypeTwoArgs = new int[] { 6, 7, 7, 6, 6 };
		int[] fiveArgsRate = new int[] { 6, 7, 6, 6, 6 };
		int[] fiveTypeRateArgs = new int[] { 6, 6, 6, 6, 7 };
		int[] fiveTypeTwoRateArgs = new int[] { 6, 6, 6, 7, 7 };
		int[] currencyRateArgs = new int[] { 6, 6, 6, 7, 6 };
		int[] fiveTypeThreeArgsRate = new int[] { 6, 6, 7, 6, 7 };
		int[] fiveTypeFourArgsRate = new int[] { 6, 6, 7, 7, 7 };
		int[] currencyTwoRateArgs = new int[] { 6, 6, 7, 7, 6 };

		addSignature(1183, 6, 0x100, 0x100, 6, 6);
		addSignature(1183, 6, 128, 0x100, 6, 6);
		addSignature(1183, 6, 0x100, 128, 6, 6);
		addSignature(1183, 6, 128, 128, 6, 6);
		// Ddb gets four five-element entries here. The six-element section below adds four more,
		// built from literal values.
		addSignatures(1050, fiveArgs, fiveTypeArgs, fiveTypeTwoArgs, fiveArgsRate);// ddb
		addSignatures(1062, fiveArgs, fiveTypeArgs, fiveTypeTwoArgs, fiveArgsRate);// syd
		addSignatures(1051, fiveArgs, fiveTypeRateArgs, currencyRateArgs, fiveTypeTwoRateArgs);// fv
		addSignatures(1057, fiveArgs, fiveTypeRateArgs, currencyRateArgs, fiveTypeTwoRateArgs);// pmt
		addSignatures(1058, fiveArgs, fiveTypeRateArgs, currencyRateArgs, fiveTypeTwoRateArgs);// ppmt
		addSignatures(1059, fiveArgs, fiveTypeRateArgs, currencyRateArgs, fiveTypeTwoRateArgs);// pv
		addSignatures(1052, fiveArgs, fiveTypeRateArgs);// ipmt
		// Passes eight arrays in one addSignatures call. Each is appended in order, so nper's row
		// grows by eight entries.
		addSignatures(1055, fiveArgs, fiveTypeRateArgs, currencyRateArgs, fiveTypeTwoRateArgs, fiveTypeThreeArgsRate,
				fiveTypeFourArgsRate, currencyTwoRateArgs, fiveTypeArgs);// nper
		addSignatures(1060, fiveArgs, fiveTypeRateArgs, currencyRateArgs, fiveTypeTwoRateArgs, fiveTypeThreeArgsRate,
				fiveTypeFourArgsRate, currencyTwoRateArgs, fiveTypeArgs);// rate
		addSignature(1079, 11, 6, 6, 11, 11);// totext
		addSignature(1079, 11, 6, 11, 6, 11);// totext
		addSignature(1079, 11, 7, 6, 11, 11);// totext
		addSignature(1079, 11, 7, 11, 6, 11);// totext
		addSignature(1079, 11, 10, 11, 11, 11);// totext
		addSignature(1079, 11, 15, 11, 11, 11);// totext

		addSignature(1083, 6, 6, 11, 11, 6);// instr
		addSignature(1084, 6, 11, 11, 6, 6);// instrrev
		addSignature(1092, 0x10b, 0x10b, 11, 8, 6);// Filter
		// The same five values are added again two lines below. Both calls build separate arrays,
		// and both end up as entries in the row for 1093.
		addSignature(1093, 11, 11, 11, 11, 6);// replace
		addSignature(1095, 0x10b, 11, 11, 6, 6);// split
		addSignature(1093, 11, 11, 11, 11, 6);// replace
		addSignature(1125, 6, 11, 15, 15, 6);// datediff
		addSignature(1126, 6, 11, 15, 6, 6);// datepart

		// six parameter
		int[] sixArgs = new int[] { 6, 6, 6, 6, 6, 6 };

		int[] sixTypeTwoArgs = new int[] { 6, 6, 6, 6, 7, 6 };
		int[] sixTypeThreeArgs = new int[] { 6, 6, 6, 7, 6, 6 };
		int[] sixTypeFiveArgs = new int[] { 6, 6, 6, 7, 7, 6 };

		int[] sixTypeFourArgs = new int[] { 6, 6, 7, 6, 6, 6 };
		int[] sixTypeSixArgs = new int[] { 6, 6, 7, 7, 7, 6 };
		int[] sixTypeSevenArgs = new int[] { 6, 6, 7, 6, 7, 6 };
		int[] sixTypeEightArgs = new int[] { 6, 6, 7, 7, 6, 6 };

		addSignature(1050, 6, 6, 6, 6, 6, 6);// DDB
		addSignature(1050, 6, 7, 6, 6, 6, 6);// DDB
		addSignature(1050, 6, 6, 7, 6, 6, 6);// DDB
		addSignature(1050, 6, 7, 7, 6, 6, 6);// DDB
		addSignatures(1051, sixArgs, sixTypeFiveArgs, sixTypeTwoArgs, sixTypeThreeArgs);// fv
		addSignatures(1057, sixArgs, sixTypeFiveArgs, sixTypeTwoArgs, sixTypeThreeArgs);// pmt
		addSignatures(1058, sixArgs, sixTypeFiveArgs, sixTypeTwoArgs, sixTypeThreeArgs);// ppmt
		addSignatures(1059, sixArgs, sixTypeFiveArgs, sixTypeTwoArgs, sixTypeThreeArgs);// pv
		addSignatures(1055, sixArgs, sixTypeFiveArgs, sixTypeTwoArgs, sixTypeThreeArgs, sixTypeFourArgs,
				sixTypeSixArgs, sixTypeSevenArgs, sixTypeEightArgs);// nper
		addSignatures(1060, sixArgs, sixTypeFiveArgs, sixTypeTwoArgs, sixTypeThreeArgs, sixTypeFourArgs,
				sixTypeSixArgs, sixTypeSevenArgs, sixTypeEightArgs);// rate
		// Ipmt gets single calls here and four seven-element entries below, in addition to its two
		// five-element entries.
		addSignature(1052, sixArgs);// ipmt
		addSignature(1052, sixTypeTwoArgs);// ipmt
		addSignature(1052, 6, 6, 6, 6, 6, 7);// ipmt
		addSignature(1052, 6, 6, 6, 6, 7, 7);// ipmt

		addSignature(1079, 11, 6, 11, 6, 11, 11);// totext
		addSignature(1079, 11, 7, 11, 6, 11, 11);// totext
		// Replace gains a six-element entry here and a seven-element one below, so its row holds
		// entries of lengths four to seven.
		addSignature(1093, 11, 11, 11, 11, 6, 6);// replace

		// seven parameter
		int[] sevenArgs = new int[] { 6, 6, 6, 6, 6, 6, 6 };
		int[] sevenTypeArgs = new int[] { 6, 6, 6, 6, 6, 7, 6 };
		int[] sevenTypeTwoArgs = new int[] { 6, 6, 6, 6, 7, 6, 6 };
		int[] sevenTypeThreeArgs = new int[] { 6, 6, 6, 6, 7, 7, 6 };
		int[] sevenTypeFourArgs = new int[] { 6, 6, 7, 6, 6, 6, 6 };
		int[] sevenTypeSixArgs = new int[] { 6, 6, 7, 6, 7, 6, 6 };
		int[] sevenTypeFiveArgs = new int[] { 6, 6, 7, 7, 6, 6, 6 };
		int[] sevenTypeSevenArgs = new int[] { 6, 6, 7, 7, 7, 6, 6 };
		int[] drillNumOptionsArgs = new int[] { 15, 6, 6, 6, 6, 6, 6 };

		addSignatures(1058, sevenArgs, sevenTypeThreeArgs, sevenTypeArgs, sevenTypeTwoArgs);// ppmt
		addSignatures(1052, sevenArgs, sevenTypeThreeArgs, sevenTypeArgs, sevenTypeTwoArgs);// ipmt
		// Rate receives eight seven-element entries. It is one of the longest rows, and each
		// append copies the whole row.
		addSignatures(1060, sevenArgs, sevenTypeThreeArgs, sevenTypeArgs, sevenTypeTwoArgs, sevenTypeFourArgs,
				sevenTypeSevenArgs, sevenTypeSixArgs, sevenTypeFiveArgs);// rate
		addSignature(1093, 11, 11, 11, 11, 6, 6, 6);// replace

		// The last calls of the block. They give 1105 its seventh entry, and give 1108 the same
		// shared array.
		addSignature(1105, drillNumOptionsArgs);// datetime
		addSignature(1108, drillNumOptionsArgs);// datetimevalue
	}

}
