package com.inet.report;
import com.inet.report.formula.Expression;
import com.inet.report.formula.FormulaEngine;
import com.inet.report.list.ByteArrayList;
import com.inet.report.pool.ThreadPool;
import com.inet.report.rowsource.ArrayRowSource;
import com.inet.report.rowsource.BufferRowSource;
import com.inet.report.util.ByteWriter;
import java.sql.Time;
import java.text.NumberFormat;
import java.util.TimeZone;

public abstract class ReportContext extends CalendarFactory implements Runnable, ChartDataSource {

    private boolean finished;
    private boolean dataPreset = false;
    private int currentPage = 0;
    private boolean finished2;
    static final ThreadPool subReportThreadPool = new ThreadPool("SubReportThreadPool", 0);
    static final ThreadPool engineThreadPool = new ThreadPool("EngineThreadPool");
    private int pageCount3;
    private int elementCounter;
    private String connectionKey = null;
    GroupTree groupTree;
    private boolean convertNullValues;
    private boolean allowsGrowth = false;
    private boolean childRunning = false;
    private boolean initialized;
    final ByteWriter lock = new ByteWriter();
    int currentY;
    int depth2;
    int depth3;
    private transient RendererSavePoint[] savePoints;
    private transient RendererSavePoint currentSavePoint;
    transient boolean currentDetailedPageIndex;
    transient int y3 = 0;
    /**
     * Cached start index for linking group sections, -1 until computed
     */
    private int lastGroupIndex = -1;
    /**
     * The exception that was thrown while starting the data fetch of this
     * report as a sub-report.
     */
    private ReportException lastError2;
    private boolean hasGroupOffsets = false;
    private Group currentGroup;
    transient Section currentSection;

    /**
     * Returns the value of the specified Field.
     *
     * @param throwOnError indicates that any error should throw an exception
     * @param field with the field information
     * @param flag whether the value is read with the level raised by one
     * @return the value of the field
     * @throws ReportException if some error occurs
     */
    final Object getFieldValue(boolean throwOnError, Field field, boolean flag) throws ReportException {
        try {
            if (flag) {
                // Raises the level by one for this read. The finally block lowers it again on
                // every exit, including the null-field return and errors, so the two calls must
                // stay paired.
                skipGroup(getFieldCount() + 1);
            }
            if (field == null) {
                return null;
            }
            switch (field.type) {
                case 11:
                    if (((SummaryField) field).isExecutableOnDatabase()) {
                        int index;
                        // A negative sourceIndex means the column is not resolved yet. The
                        // resolved index is cached on the field, so later rows skip the lookup.
                        if ((index = field.sourceIndex) < 0) {
                            index = field.sourceIndex = findColumnIndex(field);
                        }
                        return getRowValue(index);
                    }
                    if (field.getField().type == 16 && (((SummaryField) field).getField2nd() == null || ((SummaryField) field).getField2nd().type == 16)) {
                        final SummaryField summaryField = (SummaryField) field;
                        final PromptField promptField = (PromptField) summaryField.getField();
                        if (!promptField.allowMultipleValues) {
                            return null;
                        }
                        Object[] a = (Object[]) promptField.promptValue; // 1st operator
                        Object[] b = null; // 2nd operator
                        if (summaryField.field2nd != null) {
                            if (summaryField.field2nd.type != 16) {
                                return null;
                            }
                            if (!((PromptField) summaryField.field2nd).allowMultipleValues) {
                                return null;
                            }
                            b = (Object[]) ((PromptField) summaryField.field2nd).promptValue;
                        }
                        // b stays null when the summary has no second field
                        int length = b == null ? a.length : Math.min(a.length, b.length);
                        // The operation covers only the shorter array. With 5 values in the first
                        // prompt and 3 in the second, indices 0 to 2 are used and the extra values
                        // are ignored.
                        return formulaEvaluator.formulaState.evaluateFunction(summaryField.summaryOperation, a, b, 0, length, summaryField.summaryNth);
                    }
                    // Summary values exist only for levels 1 to getGroupCount(). Level 0 or a
                    // level beyond the groups gives null, and the level is passed zero-based.
                    if (getFieldCount() < 1 || getFieldCount() > getGroupCount()) {
                        return null;
                    }
                    return getSummaryValue(field.indexOf(), getFieldCount() - 1);
                case 12:
                    if (field.getGroup().resolveSortDirection() == 3) {
                        SpecifiedOrder specifiedOrder = field.getGroup().getSpecifiedOrder();
                        // The first entry whose formula yields Boolean true names the group, and
                        // entries without a formula are skipped. If none matches, the other name
                        // is returned only when the other type is 0.
                        for (int i1 = 0; i1 < specifiedOrder.getCount(); i1++) {
                            if (specifiedOrder.getFormulaField(i1) != null) {
                                Object ret = specifiedOrder.getFormulaField(i1).evaluate(this, field.getGroup().getField(), null);
                                if (ret != null && ret instanceof Boolean && (Boolean) ret) {
                                    return specifiedOrder.getName(i1);
                                }
                            }
                        }
                        if (specifiedOrder.getOtherType() == 0) {
                            return specifiedOrder.getOtherName();
                        }
                    }
                    if (field.getGroup().resolveSortDirection() == 4 && childRunning && allowsGrowth && field.getGroup().getBySummaryOrder().groupValues[getFieldCount() - 1] instanceof String) {
                        return field.getGroup().getBySummaryOrder().getOtherName();
                    }
                    if (field.getGroup().customizeGroupNameField > 0) {
                        FormulaField formula2 = field.getGroup().groupNameFormula;
                        if (formula2 == null) {
                            return null;
                        }
                        Field currGroupField = null;
                        if (formula2.ownerGroup != null)
                        currGroupField = formula2.ownerGroup.field;
                        return formula2.evaluate(this, currGroupField, null);
                    }
                    // Without a customized name formula, the group name is the value of the
                    // group's own field, read without raising the level.
                    return getFieldValue(throwOnError, field.getGroup().field, false);
                case 17:
                    // Without page sections no rows are available, so the SQL expression text is
                    // returned in parentheses. For the expression a+b the value is "(a+b)".
                    if (pageSections == null) {
                        return "(" + ((SQLField) field).sqlExpression + ")";
                    }
                    // otherwise read from the row source like a database field
                case 14:
                    // Only the column alias is returned here, taken from the field's own
                    // datasource. When the field has no table source, the first datasource is
                    // used.
                    if (pageSections == null) {
                        // only show the name of the column, not the value
                        DatabaseField df = (DatabaseField) field;
                        Database database;
                        if (df.tableSource != null) {
                            database = df.tableSource.getDatasource().getDatabase();
                        } else {
                            database = databaseTables.getDatasource(0).getDatabase();
                        }
                        return database.getSqlIdentifier_Alias(databaseTables, field.name);
                    }

                    int index;
                    if ((index = field.sourceIndex) < 0) {
                        index = field.sourceIndex = findColumnIndex(field);
                    }
                    return getRowValue(index);
                case 13:
                    final FormulaField f = (FormulaField) field;
                    // With page sections the formula is evaluated for the current row. Without
                    // them it is parsed, optimized and translated into SQL text for the first
                    // datasource's database.
                    if (pageSections != null) {
                        return f.evaluate(this, null, null);
                    }
                    final FormulaEngine engine2 = new FormulaEngine(this);
                    String txt = FormulaField.normalizeText(f);
                    // Blank formula text gives null rather than an SQL string.
                    if (txt == null || txt.trim().length() <= 0) {
                        return null;
                    }
                    final Expression rootExp2 = engine2.parseText(txt, f.getSyntax() == 1002, null, null);
                    Expression exp2 = rootExp2.optimize(engine2);
                    return exp2.toSql(engine2, databaseTables.getDatasource(0).getDatabase(), false, false);
                case 16:
                    return ((PromptField) field).getValue();
                case 10:
                    final SpecialField specialField = (SpecialField) field;
                    switch (specialField.specialType) {
                        case 0:
                        case 4:
                            return new java.sql.Date(getDate().getTime());
                        case 1:
                        case 5:
                            return new Time(getDate().getTime());
                        case 2:
                            return new java.sql.Date(summaryInfo.getLastSaved().getTime());
                        case 3:
                            return new Time(summaryInfo.getLastSaved().getTime());
                        case 6:
                            return new Integer(getFieldCount());
                        case 7:
                            // The same difference is shown as the page number in getPageOfText.
                            return new Integer(printWidth - printHeight);
                        case 8:
                            return new Integer(getGroupNumber());
                        case 9:
                            // Reading the page count requires the lock. The resulting
                            // CancelException passes through the catch below unwrapped.
                            if (!isLocked()) {
                                throw new CancelException(this);
                            }
                            return new Integer(pageCount3);
                        case 10:
                            return summaryInfo.getReportTitle();
                        case 11:
                            return summaryInfo.getComments();
                        case 12:
                            return recordFormula != null ? recordFormula.getFormula() : null;
                        case 13:
                            return groupFormula != null ? groupFormula.getFormula() : null;
                        case 14:
                            return baseUrl.getFile();
                        case 15:
                            return summaryInfo.getAuthor();
                        case 16:
                            return new java.sql.Date(summaryInfo.getCreated().getTime());
                        case 17:
                            return getPageOfText();
                        case 18:
                            return new Integer(getGroupCount());
                        case 19:
                            return new Integer(1);
                        case 20:
                            return "";
                        case 21:
                            return new Integer(0);
                        case 22:
                            return "";
                        case 23:
                        case 24:
                            TimeZone tz = TimeZone.getDefault();
                            StringBuffer buf = new StringBuffer(tz.getDisplayName(tz.useDaylightTime(), TimeZone.SHORT, locale));
                            buf.append(", ").append(tz.getDisplayName(tz.useDaylightTime(), TimeZone.LONG, locale));
                            buf.append(", ").append(tz.getID());
                            return buf.toString();
                        case 25:
                            return locale;
                        default:
                            return "Unknown SpecialField: " + specialField.specialType;
                        }
                default:
                    break;
            }
        } catch (CancelException ce) {
            // Cancellation must reach the caller as it is; the Throwable handler below would
            // otherwise turn it into an error message value.
            throw ce;
        } catch (Throwable t) {
            // Without throwOnError the error is logged, the field's value type is set to 11, and
            // the engine's error message is returned as the field value. Callers can therefore
            // receive a String for any field type.
            if (throwOnError) {
                throw ReportExceptionFactory.createWrapException(getEngine(), t);
            }
            if (field != null) {
                field.valueType = 11;
            }
            ReportLogger.logTrace(t);
            getEngine().setErrorMsg(t.getMessage());
            return getEngine().getErrorMsg();
        } finally {
            // Undoes the raise made at the top. It runs even when a value was returned or an
            // exception was turned into an error message.
            if (flag) {
                skipGroup(getFieldCount() - 1);
            }
        }
        // Field types not handled above give null.
        return null;
    }

    /**
     * Returns the text of the form: Page N of M
     *
     * @return the page of text
     */
    public final String getPageOfText() {
        if (!isLocked()) {
            throw new CancelException(this);
        }
        final NumberFormat nf = NumberFormat.getNumberInstance(locale);
        ReportLogger.configureNumberFormat(nf, locale, defaultPage);
        return getEngine().getMsg("PageOf", nf.format(printWidth - printHeight), nf.format(pageCount3));
    }

    /**
     * Get the field type ID from the prefixbyte of a fieldname
     *
     * @param name the fieldname with the prefix
     * @return the type code of the field, -1 for <code>null</code>; if the
     *         name has no prefix a database field (14) is assumed
     */
    public static int getFieldTypeCode(String name) {
        if (name == null) {
            return -1;
        }
        // An empty name throws StringIndexOutOfBoundsException here. For example, "@Total" gives
        // 13, "?Region" gives 16 and "Orders.Id" gives 14.
        switch (name.charAt(0)) {
            case '@':
                return 13;
            case '%':
                return 17;
            case '?':
                return 16;
            case '#':
                return 11;
        }
        return 14;
    }

    /**
     * Find a field by a fieldname. The type is determined by the prefixbyte.
     *
     * @param throwOnError Indicates if an exception is thrown if the field is
     *            not found.
     * @param name The fieldname with the prefix, the prefix is used to
     *            determine the type of the field
     * @param deduceType If a database field is not found, it is searched in
     *        the database fields of the engine.
     * @return the retrieved field
     * @throws ReportException if the field is not found and throwException is
     *             set to true
     */
    public final Field findField(boolean throwOnError, String name, boolean deduceType) throws ReportException {
        int type = getFieldTypeCode(name);
        if (type != 14) {
            name = name.substring(1);
        }
        // Searches without throwing so that the engine-wide fallback below can run first.
        Field f = findFieldOfKind(false, type, name);
        // The fallback is tried only for unprefixed names. Its result is returned directly, so
        // throwOnError is not applied to it.
        if (f == null && type == 14 && deduceType) {
            return getEngine().getFields().getDatabaseField(name);
        }
        if (f == null && throwOnError) {
            throw ReportExceptionFactory.createReportException(getEngine(), "FieldNotFound", name, Field.typeNameOf(type));
        }
        return f;
    }

    /**
     * Find the expert Field by name. The type is determined by the type
     * parameter. The prefix of the name of the field will be removed if it is
     * set.
     *
     * @param throwOnError Indicates if an exception is thrown if the field is
     *            not found.
     * @param type The type code of the field to find
     * @param name The fieldname without the '@', '%' or '?'
     * @return the field found or <code>null</code> if not field is found
     * @throws ReportException if the field is not found and throwException is
     *             set to true
     */
    final Field findFieldOfKind(boolean throwOnError, int type, String name) throws ReportException {
        if (name == null || name.length() == 0) {
            return null;
        }
        Field[] fields = null;
        DatabaseField f0;
        switch (type) {
            case 13:
                // The name is accepted with or without its prefix.
                if (name.startsWith("@")) {
                    name = name.substring(1);
                }
                fields = formulaFields;
                break;
            case 17:
                if (name.startsWith("%")) {
                    name = name.substring(1);
                }
                fields = sqlFields;
                break;
            case 16:
                if (name.startsWith("?")) {
                    name = name.substring(1);
                }
                fields = promptFields;
                break;
            case 11:
                if (name.startsWith("#")) {
                    name = name.substring(1);
                }
                fields = summaryFields;
                break;
            case 14:
                // A database field with a nonzero index is replaced by the field at index - 1 in
                // formulaOptions; index 3 gives the field at position 2. Index 0 returns the named
                // field itself. Database fields never throw here, even with throwOnError.
                if ((f0 = formulaOptions.getFieldByName(name)) != null && f0.index != 0) {
                    return formulaOptions.getField(f0.index - 1);
                }
                return f0;
        }
        // Unknown type codes leave fields null, so they return null without throwing. Matching is
        // case-insensitive and the first match wins.
        if (fields != null) {
            for (int i = 0; i < fields.length; i++) {
                final Field f = fields[i];
                if (name.equalsIgnoreCase(f.name)) {
                    return f;
                }
            }
            if (throwOnError) {
                throw ReportExceptionFactory.createReportException(getEngine(), "FieldNotFound", name, Field.typeNameOf(type));
            }
        }

        return null;
    }

    /**
     * Get the index of the field, if it is a expert field
     *
     * @param throwOnError Indicates if an exception is thrown if the field is
     *            not found.
     * @param f the field
     * @return the index of the field, -1 for the record selection formula, -2
     *         for the group selection formula, or -1 if the field is not found
     * @throws ReportException if the field is not found and throwException is
     *             set to true
     */
    final int indexOfField(boolean throwOnError, Field f) throws ReportException {
        if (f == null) {
            throw new NullPointerException();
        }
        // All comparisons are by identity, so a different object with the same name is not found.
        if (f == recordFormula) {
            return -1;
        }
        if (f == groupFormula) {
            return -2;
        }
        Field[] fields = null;
        switch (f.type) {
            case 13:
                fields = formulaFields;
                break;
            case 11:
                fields = summaryFields;
                break;
            case 16:
                fields = promptFields;
                break;
            case 17:
                fields = sqlFields;
                break;
            case 12:
                fields = groupFields;
                break;
            case 15:
                fields = sortFields;
                break;
            case 14:
                // Database fields are resolved by formulaOptions and never reach the throw below.
                return formulaOptions.indexOf((DatabaseField) f);
        }
        if (fields != null) {
            for (int i = 0; i < fields.length; i++) {
                if (f == fields[i]) {
                    return i;
                }
            }
        }
        if (throwOnError) {
            throw ReportExceptionFactory.createReportException(getEngine(), "FieldNotFound", f.name, Field.typeNameOf(f.type));
        }
        return -1;
    }

    /**
     * Gets the value of field by its combined field name of database field or
     * expert fields
     *
     * @param throwOnError indicates whether the field must be found or an exception should be thrown
     * @param fieldname the combined field name
     * @return the value of the field or an error
     * @throws ReportException if the field field is not found and throwOnError is true
     */
    public final Object getNamedFieldValue(boolean throwOnError, String fieldname) throws ReportException {
        // A null fieldname gives type -1 and is passed on unstripped, so getFieldValueOfKind
        // returns "-1".
        int type = getFieldTypeCode(fieldname);
        if (type != 14) {
            fieldname = fieldname.substring(1);
        }
        return getFieldValueOfKind(throwOnError, type, fieldname);
    }

    /**
     * Gets the value of a given field
     *
     * @param throwOnError indicates whether the field must be found or an exception should be thrown
     * @param type the type of the field which value should be returned
     * @param name the name of the field without special prefix
     * @return the value of the field or the not found message if no field with this type and name is found
     * @throws ReportException on any error
     */
    public final Object getFieldValueOfKind(boolean throwOnError, int type, String name) throws ReportException {
        // A null name returns the type code as text, such as "13", instead of a value.
        if (name == null) {
            return Integer.toString(type);
        }
        if (type == 14 && pageSections == null) {
            DatabaseField f = (DatabaseField) findFieldOfKind(throwOnError, type, name);
            // only show the name of the column, not the value
            Database database;
            if (f.tableSource != null) {
                database = f.tableSource.getDatasource().getDatabase();
            } else {
                database = databaseTables.getDatasource(0).getDatabase();
            }
            return database.getSqlIdentifier_Alias(databaseTables, name);
        }
        Field d = findFieldOfKind(throwOnError, type, name);
        // When the field is not found and throwOnError is false, the localized not-found message
        // is returned as the value.
        if (d == null) {
            String msg = getEngine().getMsg("FieldNotFound", name, Field.typeNameOf(type));
            if (throwOnError) {
                throw ReportExceptionFactory.createReportException(getEngine(), msg);
            }
            return msg;
        }
        return getFieldValue(throwOnError, d);
    }

    /**
     * Find the summary field by some field information
     *
     *
     * @param throwOnError Indicates if an exception is thrown if the field is
     *            not found.
     * @param summaryType the summary operation of the searched summary field
     * @param sumName name of the number field, without field type prefix
     * @param sum2fname optional second field name of the summary field - us
     *            <code>null</code> if there is no second parameter for the
     *            search
     * @param groupname optional group field name of summary field - us
     *            <code>null</code> if there is no group for the search
     * @param will_be_printed Indicates that the group should (or shoud not be)
     *            printed
     * @return the found summary or <code>null</code>, if no summary is found
     * @throws ReportException if some error occurs
     */
    public final Field findSummaryField(boolean throwOnError, int summaryType, String sumName, String sum2fname, String groupname, int will_be_printed) throws ReportException {
        int type1 = getFieldTypeCode(sumName);
        if (type1 != 14) {
            sumName = sumName.substring(1);
        }
        Field sum1fname = findFieldOfKind(throwOnError, type1, sumName);
        // A single-value prompt cannot be summarized, so the prompt field itself is returned
        // instead of a summary field. The same holds for the second field below.
        if (type1 == 16 && sum1fname != null) {
            if (!((PromptField) sum1fname).allowMultipleValues) {
                return findFieldOfKind(throwOnError, type1, sumName);
            }
        }
        Field sum2field = null;
        int type2 = 0;
        if (sum2fname != null) {
            type2 = getFieldTypeCode(sum2fname);
            if (type2 != 14) {
                sum2fname = sum2fname.substring(1);
            }
            sum2field = findFieldOfKind(throwOnError, type2, sum2fname);
            if (type2 == 16 && sum2field != null) {
                if (!((PromptField) sum2field).allowMultipleValues) {
                    return findFieldOfKind(throwOnError, type2, sum2fname);
                }
            }
        }
        int groupfType = 0;
        if (groupname != null) {
            groupfType = getFieldTypeCode(groupname);
            if (groupfType != 14) {
                groupname = groupname.substring(1);
            }
        }
        // The first matching summary field wins. A null summaryFields array gives null.
        for (int i = 0; summaryFields != null && i < summaryFields.length; i++) {
            Field summaryField = summaryFields[i];
            if (summaryType != ((SummaryField) summaryField).summaryOperation) {
                continue;
            }
            Field f1 = ((SummaryField) summaryField).getField();
            Field f2 = ((SummaryField) summaryField).getField2nd();
            if (f1 == null) {
                continue;
            }
            if (!sumName.equalsIgnoreCase(f1.name) || f1.type != type1) {
                continue;
            }
            // The second field is compared only when both the summary and the search name one; if
            // either side is null, the summary is accepted.
            if (f2 != null && sum2fname != null && (!sum2fname.equalsIgnoreCase(f2.name) || f2.type != type2)) {
                continue;
            }
            Group g = ((SummaryField) summaryField).getGroup();
            // A summary without a group matches only a search without a group name. A grouped
            // summary matches a null group name when its group has no field. Otherwise it must
            // match the printing flag, the name (case-insensitive) and the type.
            if (g == null) {
                // summary is over all records
                if (groupname == null) {
                    return summaryField;
                }
            } else {
                Field gf = g.getField();
                if (groupname == null && gf == null) {
                    return summaryField;
                }
                if (groupname != null && gf != null) {
                    if (g.getSectionWillBePrinted() != will_be_printed) {
                        continue;
                    }
                    if (!groupname.equalsIgnoreCase(gf.name) || gf.type != groupfType) {
                        continue;
                    }
                    return summaryField;
                }
            }
        }
        return null;
    }

    /**
     * Starts the engine by adding it to the engine thread pool.
     * @throws ReportException if the engine cannot be started
     */
    public final void startEngine() throws ReportException {
        try {
            ReportLogger.logMessage("engineThreadPool.start(this)");
            engineThreadPool.execute(this);
            return;
        } catch (Throwable t) {
            // Submission failed, so the engine is finished here. Its byte list is trimmed and
            // released, and a failure already recorded is kept rather than replaced by
            // renderFailure.
            ByteArrayList il = getEngine().byteList;
            if (il != null) {
                il.trimToSize();
            }
            getEngine().byteList = null;
            finished2 = true;
            getEngine().finish();
            if (getEngine().failure == null) {
                getEngine().failure = renderFailure;
            }
            // notify() requires the caller to hold the engine's monitor; otherwise it throws
            // IllegalMonitorStateException.
            getEngine().notify();
            throw ReportExceptionFactory.createWrapException(getEngine(), t);
        }
    }

    final void renderSections(int y) {
        // The node at y is always started, and lower levels follow only while they are invalid.
        // For example, y = 3 with level 2 invalid and level 1 valid starts nodes 3 and 2, then
        // stops.
        do {
            groupTree.startNode(y, printWidth, currentY + pageWidth, errorCount + pageWidth, -1);
        } while (--y >= 0 && groupTree.isInvalid(y));
    }

    /**
     * Returns the index of the first group whose sections are linked; it is
     * computed once: 2 for a single pass, else 1.
     * @return the start index
     */
    private int computeRenderMode() {
        // -1 marks the value as not computed. It is fixed on the first call, so later changes to
        // isSinglePass() have no effect.
        if (lastGroupIndex == -1) {
            lastGroupIndex = isSinglePass() ? 2 : 1;
        }
        return lastGroupIndex;
    }

    private void linkSectionPairs() {
        // The last entry of groupsA is never linked, and null entries are skipped.
        for (int j = computeRenderMode(); j < groupsA.length - 1; j++) {
            Group g = groupsA[j];
            if (g == null) {
                continue;
            }
            Area ah = g.header;
            Area af = g.footer;
            Section eh[] = ah.sections;
            Section ef[] = af.sections;

            // A linked header section points to the first footer section, which becomes a link
            // target. Linked footer sections point back to the first header section. Both areas
            // need at least one section when any section is linked.
            for (int i = 0; i < eh.length; i++) {
                if (eh[i].linked) {
                    ef[0].linkTarget = true;
                    eh[i].linkedSection = ef[0];
                }
            }
            for (int i = 0; i < ef.length; i++) {
                if (ef[i].linked) {
                    eh[0].linkTarget = true;
                    ef[i].linkedSection = eh[0];
                }
            }
        }
    }

    private void linkSections() {
        Section ef[] = footerArea.sections;
        // Linked sections of the report footer link to themselves.
        for (int i = 0; i < ef.length; i++) {
            Section f = ef[i];
            if (f.linked) {
                f.linkTarget = true;
                f.linkedSection = f;
            }
        }
    }

    final boolean isSinglePass() {
        return !isBusy() && subreportId == 0;
    }

    private void prepareAndFetchData2() throws ReportException {
        ReportLogger.logMessage("prepareAndFetchData");

        try {
            // Both flags start false, because the check after the first summary pass relies on
            // that.
            allowsGrowth = false;
            childRunning = false;
            autoLayout = false;
            // With preset data the rows come from the existing row source, so no query runs and an
            // empty Database is attached.
            if (pageLayout != null && getRowSource2() != null) {
                databaseTables.getDatasource(0).setDatabase(new Database());
                sortAndGroup(false);
                calcSummaryFields();
                // When both flags are set after the first summary pass, grouping and summaries are
                // computed once more with sortAndGroup(true).
                if (allowsGrowth && childRunning) {
                    sortAndGroup(true);
                    calcSummaryFields();
                }
                applyGroupSelection(groupFormula);
                writeSummaries();
            }
            else if (!hasUsedFields() || databaseTables.getDatasource(0).getDll() == null || databaseTables.getDatasource(0).getDll().length() == 0 || databaseTables.getTableCount() == 0) {
                // no database dll or no database request required
                ReportLogger.logMessage("No database dll or no database request required");
                // pageLayout and pageSections share the same empty row source.
                pageLayout = pageSections = new ArrayRowSource(new Object[0][], this, true);
                databaseTables.getDatasource(0).setDatabase(new Database());
                // Used fields at this point mean the datasource has no dll or no tables, which
                // stops rendering.
                if (hasUsedFields()) {
                    throw ReportExceptionFactory.createReportException(getEngine(), "stopRendering_noDataSet");
                }
                sortAndGroup(true);
            } else {
                // report with database fields in use
                setCurrentPage(0);
                if (ReportLogger.isForceReload()) {
                    DatasourceConnector.executeReport(this, databaseTables.getDatasource(0).getDll());
                } else {
                    startExecute();
                }
                sortAndGroup(false);
                calcSummaryFields();

                if (allowsGrowth && childRunning) {
                    sortAndGroup(true);
                    calcSummaryFields();
                }

                applyGroupSelection(groupFormula);
                writeSummaries();
                databaseTables.getDatasource(0).getDatabase();
                // Connections stay open when the rows are held by a BufferRowSource.
                if (!(pageSections instanceof BufferRowSource)) {
                    Database.closeConnections(databaseTables);
                } 
            }

            if (subReports != null) {
                for (int i = 0; i < subReports.size(); i++) {
                    final ReportContext subReportContext = subReports.get(i);
                    // Sub-reports take the parent's date and last-saved time.
                    subReportContext.setDate(getDate());
                    subReportContext.summaryInfo.setLastSaved(summaryInfo.getLastSaved());
                    if (subReportContext.pageLayout != null && subReportContext.getRowSource2() != null) {
                        subReportContext.dataPreset = true;
                        subReportContext.databaseTables.getDatasource(0).setDatabase(new Database());
                    } else if (subReportContext.databaseTables.getDatasourceCount() == 0 || subReportContext.databaseTables.getDatasource(0).getDll().length() == 0) {
                        // sub-report without database dll
                        ReportLogger.logMessage("No database dll for sub-report.");
                        subReportContext.dataPreset = true;
                        subReportContext.pageLayout = subReportContext.pageSections = new ArrayRowSource(new Object[0][], subReportContext, subReportContext.hasRecordSelection);
                        subReportContext.databaseTables.getDatasource(0).setDatabase(new Database());
                    } else {
                        // sub-report with database dll
                        try {
                            if (!ReportLogger.isForceReload()) {
                                subReportContext.startExecute();
                            } else {
                                DatasourceConnector.executeReport(subReportContext, subReportContext.databaseTables.getDatasource(0).getDll());
                            }

                        } catch (ReportException e) {
                            // A failed sub-report fetch is stored on that sub-report instead of
                            // aborting the main report.
                            subReportContext.lastError2 = e;
                        }
                    }
                }
            }
        } catch (OutOfMemoryError error) {
            // The sub-report id in the message identifies which report ran out of memory.
            throw ReportExceptionFactory.createWrapException(getEngine(), "prepareAndFetchData():" + subreportId, error);
        } finally {
            // autoLayout is restored on every exit, including exceptions.
            autoLayout = true;
        }
    }
}
