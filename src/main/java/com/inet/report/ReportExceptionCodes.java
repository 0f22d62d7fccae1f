package com.inet.report;

/**
 * Holds all error codes that can be thrown as an exception. The codes are used
 * as the key for localization
 *
 */
public interface ReportExceptionCodes {

	// error code numbers in JDBC have to be < 100

	/**
	 * JDBC-Error: IF-Structure without THEN 1.
	 */
	public static final int ERR_JDBC_IFWITHOUTTHEN = 1;

	/**
	 * JDBC-Error: Invalid data type 2.
	 */
	public static final int ERR_JDBC_INVALIDDATATYPE = 2;

	/**
	 * JDBC-Error: Invalid dbreport 3.
	 */
	public static final int ERR_JDBC_INVALIDDBRPT = 3;

	/**
	 * JDBC-Error: Invalid procedure count 5.
	 */
	public static final int ERR_JDBC_INVALIDPROCCOUNT = 5;

	/**
	 * JDBC-Error: Invalid rpt-File 6.
	 */
	public static final int ERR_JDBC_INVALIDRPT = 6;

	/**
	 * JDBC-Error: Invalid format 7.
	 */
	public static final int ERR_JDBC_INVALIDOUTFMT = 7;

	/**
	 * JDBC-Error: Invalid ResultSet 8.
	 */
	public static final int ERR_JDBC_INVALIDRS = 8;

	/**
	 * JDBC-Error: Invalid Total-Formula 9.
	 */
	public static final int ERR_JDBC_INVALIDTOTALFORM = 9;

	/**
	 * JDBC-Error: Invalid boolean formula 10.
	 */
	public static final int ERR_JDBC_INVALIDFORMBOOLEAN = 10;

	/**
	 * JDBC-Error: Invalid integer formula 11.
	 */
	public static final int ERR_JDBC_INVALIDFORMINTEGER = 11;

	/**
	 * JDBC-Error: Invalid string formula 12.
	 */
	public static final int ERR_JDBC_INVALIDFORMSTRING = 12;

	/**
	 * JDBC-Error: Invalid join 13.
	 */
	public static final int ERR_JDBC_INVALIDJOIN = 13;

	/**
	 * JDBC-Error: Column not found on report definition 14.
	 */
	public static final int ERR_JDBC_NOCOLUMN = 14;

	/**
	 * JDBC-Error: Drivers could not be found at the start of the programm(caused
	 * by a driver exception or there are just no drivers available) 15.
	 */
	public static final int ERR_JDBC_NODRV = 15;

	/**
	 * JDBC-Error: Procedure not found 17.
	 */
	public static final int ERR_JDBC_PRONOTFOUND = 17;

	/**
	 * JDBC-Error: Report not found 18.
	 */
	public static final int ERR_JDBC_RPTNOTFOUND = 18;

	/**
	 * JDBC-Error: Could not parse a CLOB 19.
	 */
	public static final int ERR_JDBC_PARSECLOB = 19;

	/**
	 * JDBC-Error: Could not parse a BLOB 20.
	 */
	public static final int ERR_JDBC_PARSEBLOB = 20;

	/**
	 * JDBC-Error: Oracle driver not support BLOB 21.
	 */
	public static final int ERR_JDBC_ORACLEDRIVERNOTSUPPORTBLOB = 21;

	/**
	 * JDBC-Error: Unknown BLOB data 22.
	 */
	public static final int ERR_JDBC_UNKNOWNBLOBDATA = 22;

	/**
	 * JDBC-error: Unknown join 24.
	 */
	public static final int ERR_JDBC_UNKNOWNJOIN = 24;

	/**
	 * JDBC-error: Unknown OLE type 25.
	 */
	public static final int ERR_JDBC_UNKNOWNOLETYPE = 25;

	/**
	 * JDBC-error: Unknown summary 26.
	 */
	public static final int ERR_JDBC_UNKNOWNSUMMARY = 26;

	/**
	 * JDBC-error: Jdbc-Driver not found 27.
	 */
	public static final int ERR_JDBC_DRVNOTFOUND = 27;

	/**
	 * JDBC-Error: Limit of concurrent connections reached 28.
	 */
	public static final int ERR_JDBC_MAXCLIENTS = 28;

	/**
	 * JDBC-Warning: No jdbc calc possible due to a non crystal report compatible
	 * formula. 29.
	 */
	public static final int ERR_JDBC_SERVLETCR9 = 29;

	/**
	 * JDBC-Error: Foj is disabled. 30.
	 */
	public static final int ERR_JDBC_DISABLEDFOJ = 30;

	/**
	 * JDBC-Error: The foj join has no work around. 31.
	 */
	public static final int ERR_JDBC_UNSUPPORTEDFOJ = 31;

	/**
	 * Error in Formula: FOR misses TO or STEP 100.
	 */
	public static final int ERR_FORMULA_FORMISSINGTO = 100;

	/**
	 * Error in formula: FOR misses counter declaration 101.
	 */
	public static final int ERR_FORMULA_FORMISSINGDECLARATION = 101;

	/**
	 * Error in formula: FOR misses counter's value 102.
	 */
	public static final int ERR_FORMULA_FORMISSINGCOUNTERVALUE = 102;

	/**
	 * Error of formula: FOR misses DO 103.
	 */
	public static final int ERR_FORMULA_FORMISSINGDO = 103;

	/**
	 * Error of formula: WHILE misses DO 104.
	 */
	public static final int ERR_FORMULA_WHILEMISSINGDO = 104;

	/**
	 * Error of formula: WHILE misses expression 105.
	 */
	public static final int ERR_FORMULA_WHILEMISSINGEXPRESSION = 105;

	/**
	 * Error of formula: DO misses WHILE 106.
	 */
	public static final int ERR_FORMULA_DOMISSINGWHILE = 106;

	/**
	 * Error of formula: DO misses condition 107.
	 */
	public static final int ERR_FORMULA_DOMISSINGCONDITION = 107;

	/**
	 * Error of formula: SELECT without CASE 108.
	 */
	public static final int ERR_FORMULA_SELECTWITHOUTCASE = 108;

	/**
	 * Error of formula: SELECT CASE without expression 109.
	 */
	public static final int ERR_FORMULA_SELECTCASEWITHOUT = 109;

	/**
	 * Error of formula: Missing "#" of DateTime literal 110.
	 */
	public static final int ERR_FORMULA_DATETIMELITERALWITHOUTHASH = 110;

	/**
	 * Error of formula: (possibly calculating syntax error) IF without THEN 111.
	 */
	public static final int ERR_FORMULA_IFWITHOUTTHEN = 111;

	/**
	 * Error of formula: (possibly calculating syntax error) SELECT without END
	 * SELECT 112.
	 */
	public static final int ERR_FORMULA_SELECTWITHOUTEND = 112;

	/**
	 * Error of formula: (possibly calculating syntax error) missing assignment
	 * operation 113.
	 */
	public static final int ERR_FORMULA_FORMISSINGASSIGNEMENT = 113;

	/**
	 * Error of formula: FOR misses final value 114.
	 */
	public static final int ERR_FORMULA_FORMISSINGTOVALUE = 114;

	/**
	 * Error of formula: FOR misses step value 115.
	 */
	public static final int ERR_FORMULA_FORMISSINGSTEPVALUE = 115;

	/**
	 * Error of formula: missing NEXT 116.
	 */
	public static final int ERR_FORMULA_FORMISSINGNEXT = 116;

	/**
	 * Error of formula: WHILE without WEND 117.
	 */
	public static final int ERR_FORMULA_WHILEMISSINGWEND = 117;

	/**
	 * Error of formula: no condition in loop 118.
	 */
	public static final int ERR_FORMULA_WHILEMISSINGCONDITION = 118;

	/**
	 * Error of formula: syntax error in loop 119.
	 */
	public static final int ERR_FORMULA_DOLOOPSYNTAXERROR = 119;

	/**
	 * Error of formula: missing END IF 120.
	 */
	public static final int ERR_FORMULA_IFMISSINGENDIF = 120;

	/**
	 * Error of formula: DO without DO WHILE loop or DO UNTIL loop 121.
	 */
	public static final int ERR_FORMULA_DOWITHOUTLOOP = 121;

	/**
	 * Error of formula: syntax error DO 122.
	 */
	public static final int ERR_FORMULA_DOSYNTAXERROR = 122;

	/**
	 * Error of formula: syntax error REDIM 123.
	 */
	public static final int ERR_FORMULA_REDIMSYNTAXERROR = 123;

	/**
	 * Error of formula: no variable for REDIM 124.
	 */
	public static final int ERR_FORMULA_REDIMNOTVARIABLE = 124;

	/**
	 * Error of formula: no arrayvariable for REDIM 125.
	 */
	public static final int ERR_FORMULA_REDIMNOTARRAYVARIABLE = 125;

	/**
	 * Error of formula: unknown operator (translation error) 126.
	 */
	public static final int ERR_FORMULA_UNKNOWNOPERATOR = 126;

	/**
	 * Error of formula: invalid parameter count 127.
	 */
	public static final int ERR_FORMULA_INVALIDPARACOUNT = 127;

	/**
	 * Error of formula: unknown function 128.
	 */
	public static final int ERR_FORMULA_UNKNOWNFUNCTION = 128;

	/**
	 * Error of formula: unsupported summary 129.
	 */
	public static final int ERR_FORMULA_UNSUPPORTEDSUMMARY = 129;

	/**
	 * Error of formula: translation error: invalid varTyp 130.
	 */
	public static final int ERR_FORMULA_UNKNOWNVARTYP = 130;

	/**
	 * Error of formula: java class not found 131.
	 */
	public static final int ERR_FORMULA_CLASSNOTFOUND = 131;

	/**
	 * Error of formula: missing character 132.
	 */
	public static final int ERR_FORMULA_MISSINGCHAR = 132;

	/**
	 * Error of formula: (possibly calculating syntax error) IF without END IF 133.
	 */
	public static final int ERR_FORMULA_ENDMISSINGIF = 133;

	/**
	 * Error of formula: unknown syntax 134.
	 */
	public static final int ERR_FORMULA_UNKNOWNSYNTAX = 134;

	/**
	 * ReportDocument-Utils exception: Unknown cmd 203.
	 */
	public static final int ERR_UTILS_UNKNOWNCMD = 203;

	/**
	 * ReportDocument-Utils-Error: Invalid Boolean prompt 204.
	 */
	public static final int ERR_UTILS_PROMPTBOOLEAN = 204;

	/**
	 * ReportDocument-Utils-Error: Invalid currency prompt 205.
	 */
	public static final int ERR_UTILS_PROMPTCURRENCY = 205;

	/**
	 * ReportDocument-Utils-Error: Invalid date prompt 206.
	 */
	public static final int ERR_UTILS_PROMPTDATE = 206;

	/**
	 * ReportDocument-Utils-Error: Invalid number prompt 207.
	 */
	public static final int ERR_UTILS_PROMPTNUMBER = 207;

	/**
	 * ReportDocument-Utils-Error: Invalid Time prompt 208.
	 */
	public static final int ERR_UTILS_PROMPTTIME = 208;

	/**
	 * ReportDocument-Utils-Error: Invalid DateTime prompt 209.
	 */
	public static final int ERR_UTILS_PROMPTDATETIME = 209;

	/**
	 * Decryption-Error: Invalid Value block number 210.
	 */
	public static final int ERR_UTILS_INVALIDBLNUMCR6 = 210;

	/**
	 * Decryption-Error: invalid value range 211.
	 */
	public static final int ERR_UTILS_INVALIDBLOCKCR6 = 211;

	/**
	 * Decryption-Error: No Value block 212.
	 */
	public static final int ERR_UTILS_NOBLOCKCR6 = 212;

	/**
	 * Decryption-Error: Unknown value block 213.
	 */
	public static final int ERR_UTILS_UNKNOWNBLOCKCR6 = 213;

	/**
	 * WriteBMP exception: Invalid picture 214.
	 */
	public static final int ERR_UTILS_INVALIDBMP = 214;

	/**
	 * CR6E: exception unknown chart 215.
	 */
	public static final int ERR_UTILS_UNKNOWNCHART = 215;

	/**
	 * CR6E: exception unknown datatype 216.
	 */
	public static final int ERR_UTILS_UNKNOWNDATATYPE = 216;

	/**
	 * CR6E: exception unknown embedding 217.
	 */
	public static final int ERR_UTILS_UNKNOWNEMBEDDING = 217;

	/**
	 * Utils exception: No rpt file in zip/rdx file 218.
	 */
	public static final int ERR_UTILS_NORPTFILE = 218;

	/**
	 * Utils exception: PropertyManager cannot load the defined driver (NWA) 219.
	 */
	public static final int ERR_UTILS_PMCANNOTLOADDRIVER = 219;
	/**
	 * Utils exception: PropertyManager login timeout exceeded (NWA) 220.
	 */
	public static final int ERR_UTILS_PMLOGINTIMEOUT = 220;
	/**
	 * Utils exception: one of the PropertyManager properties has a invalid format
	 * or value (NWA) 221.
	 */
	public static final int ERR_UTILS_PMPROPERTYERROR = 221;
	/**
	 * Utils exception: connection URL syntax is invalid (NWA) 222.
	 */
	public static final int ERR_UTILS_PMINVALIDDRVURL = 222;
	/**
	 * Utils exception: catalog not found (NWA) 223.
	 */
	public static final int ERR_UTILS_INVALIDCATALOG = 223;
	/**
	 * Utils exception: invalid login timeout specified (NWA) 224.
	 */
	public static final int ERR_UTILS_INVALIDLOGINTIMEOUT = 224;
	/**
	 * Utils exception: invalid database credentials (NWA) 225.
	 */
	public static final int ERR_UTILS_INVALIDDBCONN = 225;
	/**
	 * Utils exception: invalid query URL used (NWA) 226.
	 */
	public static final int ERR_UTILS_INVALIDQRYURL = 226;
	/**
	 * Utils exception: CR plugin and CR formula language aren't installed or are
	 * disabled 227.
	 */
	public static final int ERR_UTILS_FORMULALANG = 227;
	/**
	 * Utils exception: No rpt file in URL 228.
	 */
	public static final int ERR_UTILS_NORPTFILEINURL = 228;

	/**
	 * Error, that occur when the process are canceled by user 229.
	 */
	public static final int ERR_UTILS_CANCLEDBYUSER = -229;

	/**
	 * Error, that occur when the process are wrapped around an exception 230.
	 */
	public static final int ERR_UTILS_WRAPEXCEPTION = 230;

	/**
	 * Runtime stopped exception. 231.
	 */
	public static final int ERR_UTILS_STOPPED = 231;

	/**
	 * CR6E: exception unknown BluePrint-Section-Number for sort module import 232.
	 */
	public static final int ERR_UTILS_INVALIDBLOCKMSRPT = 232;

	/**
	 * Error, that occur if a crystal reports feature is used and no crystal
	 * reports plug-in is installed 233.
	 */
	public static final int ERR_UTILS_NOCR9INSTALLED = 233;

	/**
	 * Report has already been set for this(runtime-) engine 234.
	 */
	public static final int ERR_UTILS_RPTALREADYSET = 234;

	/**
	 * Exceptions of problems by running the engine, caused by incorrect data
	 * section adjustments 601.
	 */
	public static final int ERR_MISC_NEEDPROMPTS = -601;

	/**
	 * Error: Invalid ReadStream for query 602.
	 */
	public static final int ERR_MISC_QUERYFILENOTMATCH = 602;

	/**
	 * Error: Query not found 603.
	 */
	public static final int ERR_MISC_QUERYFILENOTFOUND = 603;

	/**
	 * Error field not found 604.
	 */
	public static final int ERR_MISC_FIELDNOTFOUND = 604;

	/**
	 * Engine has already finished calculating, but it is tried, to receive nodes or
	 * runtime data 606.
	 */
	public static final int ERR_MISC_ENGINEISFINISHED = 606;

	/**
	 * Own sql query is invalid 607.
	 */
	public static final int ERR_MISC_INVALIDSQLSTATEMENT = 607;

	/**
	 * Illegal argument 608.
	 */
	public static final int ERR_MISC_INVALIDARGUMENT = 608;

	/**
	 * There are no subreports in the report 609.
	 */
	public static final int ERR_MISC_NOSUBREPORTS = 609;

	/**
	 * The selected subreport has no subreports included 610.
	 */
	public static final int ERR_MISC_SUBREPORTNOSUBREPORTS = 610;

	/**
	 * It should try adding subreports, although the engine is active 611.
	 */
	public static final int ERR_MISC_ENGINEEXECUTING = 611;

	/**
	 * An exception was thrown by a runnable under a runtime thread 612.
	 */
	public static final int ERR_MISC_THREADEXCEPTION = 612;

	/**
	 * Engine hasn't been executed yet 613.
	 */
	public static final int ERR_MISC_ENGINENOTEXECUTED = 613;

	/**
	 * User created sql-query returns not a ResultSet 614.
	 */
	public static final int ERR_MISC_SQLNOTSELECT = 614;

	/**
	 * User created sql-query returns an SQLException 615.
	 */
	public static final int ERR_MISC_SQLERROR = 615;

	/**
	 * The prompt number is unknown 616.
	 */
	public static final int ERR_MISC_UNKNOWNPROMPT = 616;

	/**
	 * The layout height of the page header or page footer is to large for the
	 * printable page. 617.
	 */
	public static final int ERR_MISC_PAGEHFTOLARGE = 617;

	/**
	 * Stack overflow by executing translation formula lines 689.
	 */
	public static final int ERR_MISC_TRANSLATIONSTACKOVERFLOW = 689;

	/**
	 * Engine: Out of memory Error. 699.
	 */
	public static final int ERR_MISC_OUTOFMEMORY = 699;

	/**
	 * Exceptions of ReportDocument/RuntimeReportData 1002
	 */
	public static final int ERR_RDC_WRONGSUMMARYTYPE = 1002;

	/**
	 * Wrong special type 1003.
	 */
	public static final int ERR_RDC_WRONGSPECIALTYPE = 1003;

	/**
	 * Wrong parameter type 1004.
	 */
	public static final int ERR_RDC_WRONGPARAMTYPE = 1004;

	/**
	 * Out of quantity bounds 1005.
	 */
	public static final int ERR_RDC_OUTOFRANGE = 1005;

	/**
	 * The Join could not be created. 1006.
	 */
	public static final int ERR_RDC_INVALIDJOIN = 1006;

	/**
	 * Group for area doesn't exist 1007.
	 */
	public static final int ERR_RDC_NOGROUPINAREA = 1007;

	/**
	 * Property name not available 1008.
	 */
	public static final int ERR_RDC_PROPNOAVAILABLE = 1008;

	/**
	 * Try to access an unknown area 1009.
	 */
	public static final int ERR_RDC_UNKNOWNAREA = 1009;

	/**
	 * Section not found 1010.
	 */
	public static final int ERR_RDC_SECTIONNOTFOUND = 1010;

	/**
	 * The droped section set is empty 1011.
	 */
	public static final int ERR_RDC_EMPTYSECTIONSET = 1011;

	/**
	 * Not moveable report footer set 1012.
	 */
	public static final int ERR_RDC_LASTSECTIONNOTRAMOVEABLE = 1012;

	/**
	 * Easy range value set without maximal and minimal values 1014.
	 */
	public static final int ERR_RDC_NOMINMAXVALUES = 1014;

	/**
	 * Range value not between maximal and minimal values 1015.
	 */
	public static final int ERR_RDC_VALUENOBETWEENMINMAX = -1015;

	/**
	 * Database range values are out of range 1016.
	 */
	public static final int ERR_RDC_OUTOFRANGE2 = 1016;

	/**
	 * Range values for boolean prompts not allowed 1017.
	 */
	public static final int ERR_RDC_RANGEONBOOLEAN = 1017;

	/**
	 * No date instance 1018.
	 */
	public static final int ERR_RDC_NODATEINSTANCE = 1018;

	/**
	 * No timestamp instance 1019.
	 */
	public static final int ERR_RDC_NOTIMESTAMPINSTANCE = 1019;

	/**
	 * No time instance 1020.
	 */
	public static final int ERR_RDC_NOTIMEINSTANCE = 1020;

	/**
	 * Wrong prompt type 1021.
	 */
	public static final int ERR_RDC_WRONGPROMPTTYPE = 1021;

	/**
	 * Prompt value belongs to a disabled range constraint 1022.
	 */
	public static final int ERR_RDC_DISABLEDRANGE = 1022;

	/**
	 * Subreport id out of range 1023.
	 */
	public static final int ERR_RDC_SUBREPIDOUTOFRANGE = 1023;

	/**
	 * Wrong page height 1024.
	 */
	public static final int ERR_RDC_PAGEHEIGHT = 1024;

	/**
	 * Wrong group number 1025.
	 */
	public static final int ERR_RDC_WRONGGROUPNUM = 1025;

	/**
	 * Group number less then 1 1026.
	 */
	public static final int ERR_RDC_GRNUMLESSER1 = 1026;

	/**
	 * Sorting field is a constant 1027.
	 */
	public static final int ERR_RDC_INVALIDSORTCONST = 1027;

	/**
	 * Unknown section type 1028.
	 */
	public static final int ERR_RDC_UNKNOWNSECTIONTYPE = 1028;

	/**
	 * Column should reference to a group. Aliases and table names are not allowed.
	 * 1029.
	 */
	public static final int ERR_RDC_MISSINGALIASORTABLENAME = 1029;

	/**
	 * Group can be deleted only by delete sort field. 1030.
	 */
	public static final int ERR_RDC_USEDBYGROUP = 1030;

	/**
	 * Group can be deleted only by deleting the field it belongs to. 1031.
	 */
	public static final int ERR_RDC_USEDBYFIELD = 1031;

	/**
	 * Unexpected end of file. 1032.
	 */
	public static final int ERR_RDC_UNEXPECTEDEOF = 1032;

	/**
	 * Invalid XML header. 1033.
	 */
	public static final int ERR_RDC_MISSINGXMLHEADER = 1033;

	/**
	 * Getting osc or save operation was prepared. 1034.
	 */
	public static final int ERR_RDC_STARTGC = 1034;

	/**
	 * Invalid XML. 1035.
	 */
	public static final int ERR_RDC_INVALIDXML = 1035;

	/**
	 * Invalid report. 1036.
	 */
	public static final int ERR_RDC_INVALIDRPTRDC = 1036;

	/**
	 * Removing field. 1037.
	 */
	public static final int ERR_RDC_REMOVING = 1037;

	/**
	 * Group can only be deleted by deleting the group field it belongs to. 1038.
	 */
	public static final int ERR_RDC_GROUPUSEDBYFIELD = 1038;

	/**
	 * It's impossible to set the type because field name and column type don't
	 * match. 1039.
	 */
	public static final int ERR_RDC_TYPESNOTMATCHING = 1039;

	/**
	 * of type 1040.
	 */
	public static final int ERR_RDC_OFTYPE = 1040;

	/**
	 * with name 1041.
	 */
	public static final int ERR_RDC_WITHNAME = 1041;

	/**
	 * with body 1042.
	 */
	public static final int ERR_RDC_WITHBODY = 1042;

	/**
	 * with field 1043.
	 */
	public static final int ERR_RDC_WITHFIELD = 1043;

	/**
	 * with return type 1044.
	 */
	public static final int ERR_RDC_RETURNTYPE = 1044;

	/**
	 * The subreport has a broken link and no link options can be set. 1045.
	 */
	public static final int ERR_RDC_BROKENSUBREPLINK = 1045;

	/**
	 * The element does not exists. 1046.
	 */
	public static final int ERR_RDC_ELEMENTNOTFOUND = 1046;

	/**
	 * The join does already exists. 1047.
	 */
	public static final int ERR_RDC_JOINALREADYEXISTS = 1047;

	/**
	 * Negative parameter. 1048.
	 */
	public static final int ERR_RDC_NEGATIVEPARAM = 1048;

	/**
	 * Invalid property argument. 1049.
	 */
	public static final int ERR_RDC_INVALIDPROPERTYARGUMENT = 1049;

	/**
	 * Multiple discrete value for non multi value prompt. 1050.
	 */
	public static final int ERR_RDC_WRONGMULTIPLEDISCRETEVALUE = 1050;

	/**
	 * Range value for no range prompt. 1051.
	 */
	public static final int ERR_RDC_WRONGRANGEVALUE = 1051;

	/**
	 * Discrete value for no discrete prompt. 1052.
	 */
	public static final int ERR_RDC_WRONGDISCRETEVALUE = 1052;

	/**
	 * The maximum of the range is less than the minimum. 1053.
	 */
	public static final int ERR_RDC_MAXLESSTHANMIN = 1053;

	/**
	 * Alias or table name is not a known alias or table name. 1054.
	 */
	public static final int ERR_RDC_INVALIDALIASORTABLENAME = 1054;

	/**
	 * Grand total cannot be dropped. 1055.
	 */
	public static final int ERR_RDC_CANTDROPGRANDTOTAL = 1055;

	/**
	 * Group name formula can be set only with setGroupNameField. 1056.
	 */
	public static final int ERR_RDC_CANTSETGROUPFIELDNAME = 1056;

	/**
	 * Cant remove prompt field. 1057.
	 */
	public static final int ERR_RDC_CANTDELETEPROMPTFIELD = 1057;

	/**
	 * Array size is to small. 1058.
	 */
	public static final int ERR_RDC_WRONGARRAYSIZE = 1058;

	/**
	 * Duplicate column names are not allowed. 1059.
	 */
	public static final int ERR_RDC_FOUNDDUPLICATECOLUMNS = 1059;

	/**
	 * Found column with no name. 1060.
	 */
	public static final int ERR_RDC_COLUMNSNONAME = 1060;

	/**
	 * An object with this name already exists. 1061.
	 */
	public static final int ERR_RDC_NAMEALREADYEXISTS = 1061;

	/**
	 * Empty fields are not allowed. 1062.
	 */
	public static final int ERR_RDC_ARGUMENTISEMPTY = 1062;

	/**
	 * Name could not be found. 1062.
	 */
	public static final int ERR_RDC_NAMENOTFOUND = 1062;

	/**
	 * Unknown property. 1063.
	 */
	public static final int ERR_RDC_UNKNOWNBEANPROPERTY = 1063;

	/**
	 * Bean value for "{0}" must not be null. 1064.
	 */
	public static final int ERR_RDC_BEANPROPVALUENULL = 1064;

	/**
	 * Bean: The value of the property "{0}" could not be assigned by the given
	 * setter. 1065.
	 */
	public static final int ERR_RDC_BEANCANNOTASSIGN = 1065;

	/**
	 * Bean: The value '"{0}"' of property "{1}" could not be converted to the type
	 * "{2}". 1066.
	 */
	public static final int ERR_RDC_BEANCANNOTCONVERT = 1066;

	/**
	 * Bean class could not start to initialize. 1067.
	 */
	public static final int ERR_RDC_BEANNOTFOUND = 1067;

	/**
	 * Bean class is not a valid bean. 1068.
	 */
	public static final int ERR_RDC_BEANNOTVALIDBEAN = 1068;

	/**
	 * Bean expression must have public constructor. Class: "{0}". 1069.
	 */
	public static final int ERR_RDC_BEANNOPUBLICCONSTR = 1069;

	/**
	 * Bean expression must use only light weight component Class: "{0}". 1070.
	 */
	public static final int ERR_RDC_BEANNOTCOMPONENT = 1070;

	/**
	 * Bean expression must have min one read+write method Class: "{0}". 1071.
	 */
	public static final int ERR_RDC_BEANNORWMETHOD = 1071;

	/**
	 * Bean expression classes must be light weight component. Class: "{0}". 1072.
	 */
	public static final int ERR_RDC_BEANNOTLIGHTWEIGHT = 1072;

	/**
	 * Initialize ReferenceCounter. 1073.
	 */
	public static final int ERR_RDC_INITREFCOUNTER = 1073;

	/**
	 * A field with this name already exists. 1074.
	 */
	public static final int ERR_RDC_FIELDWITHNAMEALREADYEXISTS = 1074;

	/**
	 * No data or columns are set. 1075.
	 */
	public static final int ERR_RDC_NODATAORCOLUMNSSET = 1075;

	/**
	 * No binary field selected to write into. 1076.
	 */
	public static final int ERR_RDC_NOBINARYFIELDELEMENT = 1076;

	/**
	 * The summary field shouldn't be a sort field. 1077.
	 */
	public static final int ERR_RDC_SUMMARYINSORTFIELD = 1077;

	/**
	 * The group type is unknown. 1078.
	 */
	public static final int ERR_RDC_UNKNOWNGROUPTYPE = 1078;

	/**
	 * The rendering of the report is stopped because the dataset is empty. 1079.
	 */
	public static final int ERR_RDC_STOPRENDERINGNODATASET = 1079;

	/**
	 * This object can not be removed. 1080.
	 */
	public static final int ERR_RDC_CANTREMOVE = 1080;

	/**
	 * Paste of charts is not allowed. 1081.
	 */
	public static final int ERR_RDC_PASTECHARTNOTALLOWED = 1081;

	/**
	 * Paste of crosstabs is not allowed. 1082.
	 */
	public static final int ERR_RDC_PASTECROSSTABNOTALLOWED = 1082;

	/**
	 * Invalid parent group of Group Footer and Header. 1083.
	 */
	public static final int ERR_RDC_INVALIDPARENTOFGROUP = 1083;

	/**
	 * Exceptions in the database-query branch 1200
	 */
	public static final int ERR_DB_FIRSTCHARISNOTALETTER = 1200;

	/**
	 * Invalid character in alias name 1201.
	 */
	public static final int ERR_DB_ILLEGALCHARINALIASNAME = 1201;

	/**
	 * Key words foul as alias names are not allowed 1202.
	 */
	public static final int ERR_DB_KEYWORDSASALIAS = 1202;

	/**
	 * Empty alias names are not allowed: 1203.
	 */
	public static final int ERR_DB_NOEMPTYALIASALLOWED = 1203;

	/**
	 * Empty database item name's not allowed 1204.
	 */
	public static final int ERR_DB_NOEMPTYIDENTIFIERNAMEALLOWED = 1204;

	/**
	 * Invalid column type (only table and function are permitted) 1205.
	 */
	public static final int ERR_DB_INVALIDCOLUMNTYPE = 1205;

	/**
	 * SQL query isn't clean: an element of this item is in its item selection 1206.
	 */
	public static final int ERR_DB_DBFIELDISUSED = 1206;

	/**
	 * No corresponding column for a database item was found 1207.
	 */
	public static final int ERR_DB_CANNOTFINDCORRESPONDING = 1207;

	/**
	 * Only table columns or functions column types are allowed 1208.
	 */
	public static final int ERR_DB_NOTONLYTABLES = 1208;

	/**
	 * The transformation of this database item is only possible if its types are:
	 * table or stored procedure 1209.
	 */
	public static final int ERR_DB_NOTONLYTABLESTOSQL = 1209;

	/**
	 * Duplicate entries in database items aliasses are not allowed 1210.
	 */
	public static final int ERR_DB_DUPLICATEALIASES = 1210;

	/**
	 * Database object is not a command object (e.g. stored procedure, view) 1211.
	 */
	public static final int ERR_DB_NOTACOMMAND = 1211;

	/**
	 * Database field is used in a command element(table, view, stored procedure) 1212.
	 */
	public static final int ERR_DB_FIELDREFERENCED = 1212;

	/**
	 * Database field is marked in an SQL query that is refreshable 1213.
	 */
	public static final int ERR_DB_REFRESHCOLUMNREFERENCED = 1213;

	/**
	 * Database connection is already used in an SQL query that is refreshable 1214.
	 */
	public static final int ERR_DB_CONNECTIONUSED = 1214;

	/**
	 * Command does not work any more, because reports wording can't be transformed
	 * to a sql query language 1215.
	 */
	public static final int ERR_DB_COMMANDDOESNOTWORKANYMORE = 1215;

	/**
	 * Report does not work any more, because reports wording can't be transformed to
	 * a sql query language 1216.
	 */
	public static final int ERR_DB_REPORTDOESNOTWORKANYMORE = 1216;

	/**
	 * You can't have Sql Commands and Sql Relations at the same time 1217.
	 */
	public static final int ERR_DB_DELETESQLS = 1217;

	/**
	 * There are no sql commands available for this report 1218.
	 */
	public static final int ERR_DB_NONEWSQLS = 1218;

	/**
	 * The column name is not a well formed column name. It should be like tableName.[columnName] or [aliasName]. 1219.
	 */
	public static final int ERR_DB_INVALIDCOLUMNNAME = 1219;

	/**
	 * Changing properties of a TopSpeed connection may result in a broken report from another report. 1220.
	 */
	public static final int ERR_DB_TSFROMOTHERREPORT = 1220;

	/**
	 * The property useJDBC must be false for TopSpeed 1221.
	 */
	public static final int ERR_DB_USEJDBCISFALSE = 1221;

	/**
	 * The input values of thw parametrized statement run out. 1222.
	 */
	public static final int ERR_DB_INPUTPARAMSOFDIFFERANTSIZE = 1222;

	/**
	 * Exceptions in the data definition viewer branch 1300
	 */
	public static final int ERR_DSC_DSCNOTDEFINED = 1300;

	/**
	 * Engine has been initialized with a report with no sections. 2000.
	 */
	public static final int ERR_CACHE_EMPTYREPORT = 2000;

	/**
	 * The cached report is not found in the cache. 2001.
	 */
	public static final int ERR_CACHE_KEYNOTFOUND = 2001;

	/**
	 * The requested page is out of range. 2002.
	 */
	public static final int ERR_CACHE_PAGEOUTOFRANGE = 2002;

	/**
	 * The engine and cache couldn't get a page till a specified timeout. 2003.
	 */
	public static final int ERR_CACHE_TIMEOUT = 2003;

	/**
	 * Cache database error. 2004.
	 */
	public static final int ERR_CACHE_CACHEDBERR = 2004;

	/**
	 * It only makes sense to add engines if it is a cached engine. 2005.
	 */
	public static final int ERR_CACHE_CACHEADDENGINE = 2005;

	/**
	 * Invalid cache sub directory type. 2006.
	 */
	public static final int ERR_CACHE_SUBDIRTYPE = 2006;

	/**
	 * Cache version conflict. 2007.
	 */
	public static final int ERR_CACHE_VERSIONCONFLICT = 2007;

	/**
	 * Invalid root directory used for cache. 2008.
	 */
	public static final int ERR_CACHE_ROOTDIR = 2008;

	/**
	 * Engine already exists in cache. 2009.
	 */
	public static final int ERR_CACHE_ENGEXISTSALLREADY = 2009;

	/**
	 * Scheduler error 2050.
	 */
	public static final int ERR_SCHEDULER_FAILEDREPORT = 2050;

	/**
	 * Exceptions of exporting reports, viewing pages and commandline rendering 3000.
	 */
	public static final int ERR_EXPORT_UNKNOWNEXPORTFORMAT = 3000;

	/**
	 * Image format of picture elements is unknown. 3001.
	 */
	public static final int ERR_EXPORT_UNKNOWNPICTUREFORMAT = 3001;

	/**
	 * Export for the viewer is not implemented until now. 3002.
	 */
	public static final int ERR_EXPORT_UNKNOWNVIEWERFORMAT = 3002;

	/**
	 * Commandline error. 3003.
	 */
	public static final int ERR_EXPORT_UNKNOWNCOMMAND = 3003;

	/**
	 * Export format is disabled. 3004.
	 */
	public static final int ERR_EXPORT_EXPORTFORMATDISABLED = 3004;
}
