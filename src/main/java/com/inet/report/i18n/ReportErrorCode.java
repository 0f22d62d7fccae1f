/*
 * Maps each named error or warning condition of the reporting framework to a fixed integer code.
 * Every constant passes its number to the constructor, which stores it in a final field that
 * getErrorCodeNumber returns as ErrorCode requires. When the enum class is first initialized, its
 * static block hands the whole class to ErrorCodeHelper. It then passes AccessDenied to
 * addUnauthorizedCode and four constants to addNotFoundCode. Declaration order does not follow the
 * numbers, so a constant's ordinal and its code number are unrelated; only getErrorCodeNumber
 * gives the code.
 */
package com.inet.report.i18n;

import com.inet.annotations.InternalApi;
import com.inet.error.ErrorCode;
import com.inet.error.ErrorCodeHelper;

/**
 * All error and warning codes supported by the reporting framework
 *
 */
@InternalApi
public enum ReportErrorCode implements ErrorCode
{
    /**
     * Each constant states its number explicitly, so reordering constants keeps their codes. The
     * numbers start at 2 and skip 4, 16, 17, 19, 20 and 28, so a code cannot be inferred from its
     * neighbour. No two constants in this enum share a number, so a new constant needs a value not
     * used anywhere below.
     */
    InvalidDataType(2),
    InvalidDbRpt(3),
    InvalidProcCount(5),
    InvalidRpt(6),
    InvalidOutFmt(7),
    InvalidRS(8),
    InvalidTotalForm(9),
    InvalidFormBoolean(10),
    InvalidFormInteger(11),
    InvalidFormString(12),
    InvalidJoin(13),
    NoColumn(14),
    Cr6NotSupported(15),
    RptNotFound(18),
    OracleDriverNotSupportBlob(21),
    UnknownBlobData(22),
    UnknownBlobType(23),
    UnknownJoin(24),
    UnknownOleType(25),
    UnknownSummary(26),
    PictureError(27),
    ServletCR9(29),
    DisabledFOJ(30),
    UnsupportedFOJ(31),
    MissingViewer(32),
    ImgWrtNotFound(33),
    ImgToLarge(34),
    ImgIsZero(35),
    LoadingNewerVersion(36),
    /**
     * After 36 the numbers jump to 66 and then to 83, with nothing in between.
     */
    InvalidMimeType(66),
    GroupingForbiddenInRSF(83),

    /**
     * The numbers run without a gap from 84 here to 149 at FormulaErrorNullReference, so this
     * range has no free value left.
     */
    FunctionExecution(84),
    GroupTypeRequired(85),
    GroupRequiredWithType(86),
    GroupNameOrNthNotAllowedHere(87),
    RecursionCounterExceeded(88),
    DefaultRequiresOptional(89),
    DefaultRequired(90),
    InsufficientParameters(91),
    WarningPrintedArray(92),
    ExitWithoutLoop(93),
    ArithmeticException(94),
    PatternError(95),
    ArrayRangeTypeRequired(96),
    ArrayValueRequired(97),
    IndexWithoutArray(98),
    ArrayIndexMustBeNumeric(99),
    NoTypeForFunctionFound(100),
    FunctionTypeRequired(101),
    DivZero(102),
    WrongParameterFormat(103),
    MIRRposNeg(104),
    FormatNotSupported(105),
    NoConnection(106),
    VarNotFound(107),
    NotImplemented(108),
    CurrentField(109),
    FieldRequired(110),
    GroupRequired(111),
    ParamTypeError(112),
    NoTimezoneFound(113),
    RightValueReq(114),
    UnsupportedValueType(115),
    TypeAccepted(116),
    ForbiddenInGroupOrSum(117),
    ArrayIndexReq(118),
    ArrayIndexOOB(119),
    IfMissingCondition(120),
    IfMissingThen(121),
    IfMissingElse(122),
    IfDifferentValueType(123),
    BooleanConditionReq(124),
    UnsupportedUseOf(125),
    InvalidParaCount(126),
    UnknownFunction(127),
    VariableRequired(128),
    InPropertiesOnly(129),
    UserFormulaOnly(130),
    CurrencyMultiply(131),
    MissingOperand(132),
    TypeMissmatch(133),
    ValueMissing(134),
    UnknownGroupCondition(135),
    NoDefaultAvailable(136),
    NullValueOccurred(137),
    SummayExecTimeError(138),
    WarningOnNullAbort(139),
    ErrorSelfReference(140),
    EvalTimeError(141),
    FormulaError(142),
    MissingFormulaAssignment(143),
    AbuseOfGroupName(144),
    LoopCounterExceeded(145),
    InvalidParaCountMin(146),
    InvalidParaCountMinEven(147),
    MissingOperandLR(148),
    FormulaErrorNullReference(149),
    /**
     * These four constants carry -150 to -153. Those are distinct ints from the positive 150 to
     * 153 declared right after them, so any lookup by number must keep the sign.
     */
    SQLConversionFailed(-150),
    AssignmentTypo(-151),
    NullComparison(-152),
    ServerImplemented(-153),
    /**
     * The numbers from 150 to 182 are consecutive; 183 is skipped before NumberFormatError (184).
     */
    OpenComment(150),
    OpenString(151),
    ReferenceOpen(152),
    DatetimeOpen(153),
    InvalidChar(154),
    TokenMismatch(155),
    ExpressionRequired(156),
    BoolExpressionRequired(157),
    CaseRequired(158),
    LinebreakRequired(159),
    KeywordRequired(160),
    IdentifierRequired(161),
    RangeIndexRequired(162),
    ValueRequired(163),
    TypeDefinitionRequired(164),
    DuplicateParameter(165),
    UnknownVariableOrFunction(166),
    UnfinishedFormula(167),
    RangeWithoutType(168),
    CaseElseOnlyOnce(169),
    LoopVarNotEqual(170),
    AlreadyDeclared(171),
    AlreadyDeclaredScope(172),
    AlreadyDeclaredType(173),
    GlobaVariableHasToBeDeclared(174),
    SharedVariableHasToBeDeclared(175),
    UnknownVariable(176),
    MoreParamsRequired(177),
    IncorrectNumberOfParameters(178),
    CFVforFieldsOnly(179),
    DAforPropertiesOnly(180),
    ConstantWithParams(181),
    FormulaReferenceRequired(182),
    NumberFormatError(184),
    AlreadyDeclaredTypeGS(185),
    ReservedWordForbidden(186),
    FeatureForbiddenUseInject(187),

    /**
     * 188 is followed by 190, leaving 189 unused.
     */
    Parser_MonthExpected(188),
    MissingStartValue(190),
    MissingEndValue(191),
    DifferentTypes(192),
    BooleanRangeForbidden(193),
    RangeValueTypeUnknown(194),
    RequireFormulaVar(195),
    WrongEvalTime(196),
    ReturnValueForbidden(197),
    UnknownReturnType(198),
    FeatureForbidden(199),

    UnknownCmd(203),
    PromptBoolean(204),
    PromptCurrency(205),
    PromptDate(206),
    PromptNumber(207),
    PromptTime(208),
    PromptDateTime(209),
    InvalidBlNumCR6(210),
    InvalidBlockCR6(211),
    NoBlockCR6(212),
    UnknownBlockCR6(213),
    PromptIsUsed(214),
    UnknownChart(215),
    UnknownDatatype(216),
    UnknownImage(217),
    NoRptFile(218),

    /**
     * This block runs 219 to 222, then 224, 226 and 228, so 223, 225 and 227 are unused.
     */
    PM_CannotLoadDriver(219),
    PM_LoginTimeout(220),
    PM_PropertyError(221),
    PM_InvalidDrvUrl(222),
    InvalidLoginTimeout(224),
    InvalidQryURL(226),
    NoRptFileInUrl(228),

    /**
     * -229 is negative, placed between 228 and 230.
     */
    CancledByUser(-229),
    wrapException(230),
    stopped(231),
    InvalidBlockMSRpt(232),
    noCR9installed(233),
    RptAlreadySet(234),
    UsingChartFailed(235),
    NoExportFile(236),
    Interrupted(237),
    FileNotFound(238),
    FormulaIsUsed(240),
    FormulaNotBRR(241),

    /**
     * The numbers jump from 241 to 300, and 302 and 303 are skipped.
     */
    LicenseExpired(300),
    LicenseInvalidIP(301),
    LicenseInvalidCPUcount(304),
    LicenseInvalidVersion(305),
    /**
     * -601 is negative, while the constants around it are positive.
     */
    NeedPrompts(-601),
    FieldNotFound(604),
    EngineIsFinished(606),
    InvalidArgument(608),
    NoSubReports(609),
    SubReport_NoSubReports(610),
    EngineExecuting(611),
    EngineNotExecuted(613),

    SqlNotSelect(614),
    SqlError(615),
    UnknownPrompt(616),
    PageHF_toLarge(617),
    PageAlreadyFinished(618),
    MaxError(619),
    DisabledPrompts(620),
    WrongPromptData(621),
    InvalidPromptValue(622),
    /**
     * 689 and 699 stand apart from the run of 614 to 622 above them.
     */
    translationStackOverflow(689),
    outOfMemory(699),

    /**
     * This block starts at 1002. The numbers 1007 to 1009, 1013, 1014 and 1024 are unused, and
     * 1015 and 1023 appear only as the negatives -1015 and -1023.
     */
    wrongSummaryType(1002),
    groupAlreadyExists(1003),
    wrongParamType(1004),
    outOfRange(1005),
    databaseTables_invalidJoin(1006),
    sectionNotFound(1010),
    emptySectionSet(1011),
    lastSectionNotRemoveable(1012),
    valueNoBetweenMinMax(-1015),
    outOfRange2(1016),
    rangeOnBoolean(1017),
    noDateInstance(1018),
    noTimeStampInstance(1019),
    noTimeInstance(1020),
    wrongPromptType(1021),
    disabledRange(1022),
    valueNoBetweenMinMaxLength(-1023),
    wrongGroupNum(1025),
    grNumLesser1(1026),
    invalidSortConst(1027),
    unknownSectionType(1028),
    missingAliasOrTableName(1029),
    usedByGroup(1030),
    usedByField(1031),
    UnexpectedEOF(1032),
    MissingXmlHeader(1033),
    startGC(1034),
    InvalidXml(1035),
    InvalidRptRDC(1036),
    removing(1037),
    BySummaryOrderIsNull(1038),
    GroupNotFound(1039),
    ofType(1040),
    withName(1041),
    withBody(1042),
    withField(1043),
    returnType(1044),
    BrokenSubrepLink(1045),
    elementNotFound(1046),
    JoinAlreadyExists(1047),
    negativeParam(1048),
    InvalidPropertyArgument(1049),
    WrongMultipleDiscreteValue(1050),
    WrongRangeValue(1051),
    WrongDiscreteValue(1052),
    MaxLessThanMin(1053),
    InvalidAliasOrTableName(1054),
    CantDropGrandTotal(1055),
    CantSetGroupFieldName(1056),
    CantDeletePromptField(1057),
    wrongArraySize(1058),
    ParentFieldNotFound(1059),
    WrongValueType(1060),
    ColumnsNoName(1061),
    NameAlreadyExists(1062),
    UnknownBeanProperty(1063),
    SpecificSortOrderNotDefined(1064),
    BeanCannotAssign(1065),
    BeanCannotConvert(1066),
    BeanNotFound(1067),
    BeanNotValidBean(1068),
    BeanNoPublicConstr(1069),
    BeanNotComponent(1070),
    BeanNoRWMethod(1071),
    BeanNotLightweight(1072),
    initRefCounter(1073),
    fieldWithNameAlreadyExists(1074),
    NoDataOrColumnsSet(1075),
    NoBinaryFieldElement(1076),
    summaryInSortField(1077),
    UnknownGroupType(1078),
    stopRendering_noDataSet(1079),
    cantRemove(1080),
    pasteChartNotAllowed(1081),
    pasteCrosstabNotAllowed(1082),
    InvalidParentOfGroup(1083),
    BeanNotLoaded(1084),
    MinNegativeForString(1085),
    MaxNegativeForString(1086),
    StringLimitIsFractional(1087),
    ArgumentIsEmpty(1088),
    NameNotFound(1089),
    MinMaxNotNumber(1090),
    NoRowSource(1091),
    WrongCountOfRecords(1092),
    ReadOnSummaryInCaluclation(1093),
    UnknownSumOperation(1094),
    NotExecutableOnDB(1095),
    WrongCountOfSortedRecords(1096),
    EmptyFieldNameForbidden(1097),

    firstCharIsNotALetter(1200),
    illegalCharInAliasname(1201),
    keywordsAsAlias(1202),
    noEmptyAliasAllowed(1203),
    noEmptyIdentifierNameAllowed(1204),
    InvalidColumnType(1205),
    DBFieldIsUsed(1206),
    /**
     * 12061 is the largest number in the enum, yet it is declared between 1206 and 1207. Sorting
     * the constants by number would move it to the very end, after 10001.
     */
    DBFieldIsUsedFieldPosition(12061),

    CannotFindCorresponding(1207),
    NotOnlyTables(1208),
    NotOnlyTablesToSQL(1209),
    DuplicateAliases(1210),
    NotACommand(1211),
    FieldReferenced(1212),
    refreshColumnReferenced(1213),
    connectionUsed(1214),
    commandDoesNotWorkAnymore(1215),
    reportDoesNotWorkAnymore(1216),
    deleteSQLs(1217),
    noNewSQLs(1218),
    InvalidColumnName(1219),
    TSFromOtherReport(1220),
    useJDBCIsFalse(1221),
    inputParamsOfDifferentSize(1222),
    DBFieldCanNotBeRemoved(1223),
    noNewSQLs2(1224),

    // BeanDataSource exceptions
    BeanDataSource_IOException(1225),
    BeanDataSource_servletError(1226),
    BeanDataSource_beanNotFound(1227),
    BeanDataSource_beanInfoNotFound(1228),
    BeanDataSource_invalidBeanMethod(1229),

    MultiSqlCols(1230),
    EmptySQLField(1231),
    connectionUsedSQLField(1232),
    DataNotSetForTable(1233),
    TableNotFound(1234),
    NoDataFile(1235),

    dscNotDefined(1300),
    invalidDataSourceFile(1301),

    rowLimit(1400),
    IllegalSprocType(1401),
    executeStatement(1402),
    dataFetching(1403),
    rowLimitReached(1404),

    /**
     * This block holds 1500, 1503 and 1506 to 1509. Only AccessDenied from it is passed to
     * addUnauthorizedCode in the static block.
     */
    AccessDenied(1500),
    RequestLoginData(1503),
    CannotRenderUnsavedRemoteReport(1506),
    WindowsLoginData(1507),
    AccessDeniedUnknownDatasource(1508),
    WrongLoginUrl(1509),

    EmptyReport(2000),
    KeyNotFound(2001),
    /**
     * PageOutOfRange (2002) is one of the four constants passed to addNotFoundCode in the static
     * block.
     */
    PageOutOfRange(2002),
    Timeout(2003),
    CacheDBErr(2004),
    CacheNotInit(2005),
    subdirType(2006),
    versionConflict(2007),
    rootdir(2008),
    engExistsAlready(2009),
    reportNotFoundInCache(2010),
    noExternalDBCache(2011),
    noConnInCache(2012),

    failedReport(2050),
    Cache_getFailureCause(2051),
    OnlyScheduleAccessible(2052),

    ReportReaderConversionFailed(2500),
    ReportReaderNotFound(2501),

    /**
     * Here the numbers run 3000 to 3004, then 3100 on its own, then 3200 to 3206.
     */
    Unknown_export_format(3000),
    Unknown_picture_format(3001),
    Unknown_viewer_format(3002),
    Unknown_command(3003),
    ExportFormatDisabled(3004),

    Parser_Misc_Warning(3100),

    PDFA_CantReplaceFont(3200),
    FontPathNotFound(3201),
    FontNotEmbedded(3202),
    FontNotInFontPath(3203),
    PDFA_fontListCorrupt(3204),
    PDFA_TransparentColorsUsed(3205),
    PDFA_CharacterNotFound(3206),

    minimalBiggerMaximal(4000),
    minimalSmaller(4001),
    maximalBigger(4002),
    onlyNumbers(4003),
    onlyLetter(4004),
    ChartDataMissing(5001),
    ChartDataFailed(5002),
    JCommonNotFound(5003),
    JFreeChartCCNotFound(5004),
    JFreeChartWrongVersion(5005),

    /**
     * The numbers skip from 5005 to 6001, and after 6003 they skip to 7002.
     */
    CrosstabCellLimit(6001),
    CrosstabDataFailed(6002),
    CrosstabTooLarge(6003),

    errorReadingSPParams(7002),
    errorReadingTableStructure(7003),
    errorIOReadingEngine(7004),
    errorURIReadingEngine(7005),
    mailingLabelsZeroWidthHeight(7006),
    mailingLabelsZeroMailingLabelHeight(7007),
    mailingLabelsSmallMailingLabelWidthHeight(7008),
    errorNoResultSet(7009),
    errorConnecting(7011),
    errorConnectingAdHoc(7012),
    errorIOReadingDataview(7013),
    errorAdHocDisabledRemoteWizard(7014),
    errorCreatingStoreHD(7015),
    errorCreatingStoreMissingRepoRoot(7016),
    errorCreatingStoreNoActiveRepo(7017),
    errorCreatingStoreMissingSubFolder(7018),

    errorDatasourcesForbidden(7100),
    errorRemoteWizardForbidden(7101),
    errorRemoteVLForbidden(7102),
    errorNoLayouts(7104),
    plusVersionRequired(7220),

    repositoryTempfileNotSavable(8002),

    UnsupportedWhilePrinting(9000),

    /**
     * 10000 and 10001 come last in declaration order, but they are not the largest numbers,
     * because 12061 above is larger.
     */
    CouldNotFetchData(10000),
    CouldNotFetchDataWithoutWhere(10001);

    /**
     * This field is set once by the constructor and never changed, so each constant keeps its code
     * number for the whole run.
     */
    private final int errorCodeNumber;

    /**
     * Enum constructors are implicitly private, so only the constant list above can create
     * instances and supply numbers. No range check is made, so negative values and 12061 are
     * stored unchanged.
     */
    ReportErrorCode( int number )
    {
        errorCodeNumber = number;
    }

    /*
     * The following methods are needed to fulfill the interface
     */
    @Override
    public int getErrorCodeNumber()
    {
        // Returns the number exactly as declared, sign included. For example, AccessDenied gives
        // 1500 and CancledByUser gives -229.
        return errorCodeNumber;
    }

    /**
     * The constants are declared before this block in the class, so they are constructed first and
     * every constant referenced here is already non-null. The block runs once, when the class is
     * first initialized, for instance on first access to any constant.
     */
    static
    {
        // The whole enum class is passed first; the calls after it each pass a single constant of
        // this enum.
        ErrorCodeHelper.register( ReportErrorCode.class );
        // Only AccessDenied is passed to addUnauthorizedCode. AccessDeniedUnknownDatasource and
        // RequestLoginData are not.
        ErrorCodeHelper.addUnauthorizedCode( AccessDenied );
        // Exactly four constants go to addNotFoundCode: RptNotFound (18), NoRptFile (218),
        // FileNotFound (238) and PageOutOfRange (2002). Other constants whose names contain
        // NotFound, such as TableNotFound or ReportReaderNotFound, are not added.
        ErrorCodeHelper.addNotFoundCode( RptNotFound );
        ErrorCodeHelper.addNotFoundCode( NoRptFile );
        // A missing file is also treated as not found.
        ErrorCodeHelper.addNotFoundCode( FileNotFound );
        ErrorCodeHelper.addNotFoundCode( PageOutOfRange );
    }
}
