package com.inet.report;

import com.inet.config.ConfigValue;
import com.inet.lib.list.StringList;
import com.inet.config.ConfigKey;
import com.inet.report.database.DataFactory;
import com.inet.report.database.DatabaseUtils;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.ASTIterator;
import com.inet.report.formula.AbstractFormulaRunner;
import com.inet.report.formula.DefaultFormulaRunner;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FieldFilter;
import com.inet.report.formula.Formula;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.IFormulaData;
import com.inet.report.formula.IFormulaEngine;
import com.inet.report.formula.IFormulaRunner;
import com.inet.report.formula.Position;
import com.inet.report.formula.ToSQLResult;
import com.inet.report.formula.VariableReferencesFiltered;
import com.inet.report.formula.Variables;
import com.inet.report.formula.highlighter.Descriptor;
import com.inet.report.formula.highlighter.Highlighter;
import com.inet.report.formula.parser.FunctionFactory;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

/**
 * This class represents a formula field
 */
public class FormulaField extends Field implements ReferenceHolder, Validatable, IFormulaData {

    private static final ConfigValue<Integer> COMPATIBILITY_LEVEL = new ConfigValue<Integer>(ConfigKey.COMPATIBILITY_LEVEL);

    private static final long serialVersionUID = 1656566205658148711L;

    /**
     * formula type of user defined formula
     */
    public static final int FORMULA_USER = 0;

    /**
     * record selection formula
     */
    public static final int FORMULA_RECORD_SELECTION = 1;

    /**
     * grouping formula
     */
    public static final int FORMULA_GROUP_SELECTION = 2;

    /**
     * report property formula
     */
    public static final int FORMULA_PROPERTY = 3;

    /**
     * Null is treated as valid value
     */
    public static final int TREAT_NULL_AS_NULL = 0;

    /**
     * Null is treated as valid value only in Non-DB parts
     */
    public static final int TREAT_NULL_BY_DEFAULT = 1;

    /**
     * Null is throws an Exception
     */
    public static final int TREAT_NULL_BY_EXCEPTION = 2;

    /**
     * Unspecified time
     */
    public static final int UNSPECIFIED_EVALUATE_TIME = -1;

    /**
     * Evaluate before reading records (i.e. formula without references to DB-Fields, Summary Fields etc)
     */
    public static final int BEFORE_READING_RECORDS = 0;

    /**
     * Evaluate while reading records (i.e. formula references to DB-Fields or Summary Fields)
     */
    public static final int WHILE_READING_RECORDS = 1;

    /**
     * Evaluate while printing records (i.e. formula references to another Formula, that is evaluated while printing
     * records)
     */
    public static final int WHILE_PRINTING_RECORDS = 2;

    /** Crystall syntax */
    public static final int SYNTAX_CRYSTAL = 1001;

    /**
     * Basic syntax
     */
    public static final int SYNTAX_BASIC = 1002;

    private HashMap<ReferencedObject, MutableCounter> referencedObjects = new HashMap<ReferencedObject, MutableCounter>();

    private int syntax = SYNTAX_CRYSTAL;

    private String formula = "";

    private Variables localvars;

    private int nullBehavior = TREAT_NULL_AS_NULL;

    private int evaluateTime = -1;

    /**
     * Set to false if formula should not be written to xml ( I.e. optimized formula)
     */
    boolean saveToXML = true;

    private boolean isSettingReferences = false;

    private boolean isSetFormulaPending = false;

    private transient boolean isOptimize;

    private transient Evaluable fmTree;

    private transient Object lastValue;

    private transient int lastRowPosition;

    private transient boolean lastValueIsValid;

    private transient Object valueCache;

    @Deprecated
    public int loopCount;

    private Field currentField;

    private Object defaultAttribute;

    private int requiredValueType = -1;

    private Object beforeReadingResult;

    private Object[] whileReadingResults;

    /**
     * Type of Formula
     * 
     * @see #FORMULA_PROPERTY
     * @see #FORMULA_USER
     * @see #FORMULA_GROUP_SELECTION
     * @see #FORMULA_RECORD_SELECTION
     */
    @Deprecated
    int formulaType;

    /**
     * Statement to assign a property of a ReportElement or group
     */
    @Deprecated
    int propertyType;

    /**
     * Group or Element that references that formula
     */
    @Deprecated
    ReportComponent referencedByProperty;

    private boolean clean = false;

    private transient ThreadLocal<Boolean> isInCheck = new ThreadLocal<Boolean>();

    private transient ThreadLocal<Boolean> isInTimeCheck = new ThreadLocal<Boolean>();

    private boolean isUsedPending = false;

    private Validity validity;

    private boolean loopChecked = false;

    private boolean hasLoop;

    private Position loopPosition;

    /**
     * Constructor for FormulaField
     *
     * @param engine the renderer this field belongs to
     */
    FormulaField(RendererBase<?> engine) {
        type = 13;
        renderer = engine;
        // The field itself marks "no result before reading records yet", so a real null result can
        // be told apart from it.
        beforeReadingResult = this;
    }

    /**
     * Return the element this Formula is referenced by, if defined as property formula . Else <code>null</code> will be returned
     * @return ReportComponent
     */
    public ReportComponent getElementOfPropertyFormula() {
        return referencedByProperty;
    }

    /**
     * Evaluate this formula and return the result
     *
     * @param _currentField The field that content this formula
     * @param attribute attribute of the evaluated field ( i.e. if this formula is performed by a chart, this may be the
     *            chart )
     * @return Object
     * @throws ReportException
     */
    Object eval(final Field _currentField, Object attribute) throws ReportException {
        setDefaultAttribute(attribute);
        setCurrentField(_currentField);
        return eval(_currentField, attribute, renderer.getFormula().createFormulaRunner(this, attribute, getCurrentField()));
    }

    /**
     * Evaluate this formula and return the result
     *
     * @param _currentField The field that content this formula
     * @param attribute attribute of the evaluated field ( i.e. if this formula is performed by a chart, this may be the
     *            chart )
     * @return Object
     * @throws ReportException
     */
    Object eval(final Field _currentField, Object attribute, IFormulaEngine engine) throws ReportException {
        try {
            setDefaultAttribute(attribute);
            setCurrentField(_currentField);

            // without a formula tree the evaluate time must be determined again
            if (getFormulaTree() == null) {
                evaluateTime = UNSPECIFIED_EVALUATE_TIME;
            }

            // optimize the formula only once before evaluation
            if (!isOptimize && getFormulaTree() != null) {
                // The value type is fixed before optimizing, but only when nulls are not treated
                // as null. checkLoop runs first, so a self-referencing formula throws a
                // self-reference error and does not recurse while its type is being worked out.
                if (valueType < 0 && getNullBehavior() != TREAT_NULL_AS_NULL) {
                    checkLoop();
                    valueType = engine.getValueType(true);
                }
                // Prompts are left in place in subreports, that is, whenever the renderer is not
                // the main one.
                engine.setLeavePrompts(!renderer.isMain());
                // optimize formula ones
                engine.optimize();
                isOptimize = true;
            }
            try {
                // This is called silently and with optimizing enabled, and it fills evaluateTime,
                // which the branches below read. Below compatibility level 9 an evaluate-time
                // conflict is swallowed, and evaluation goes on with whatever evaluateTime holds.
                getEvaluateTimeReal(true, true);
            } catch (FormulaException e) {
                if (COMPATIBILITY_LEVEL.get() < 9) {
                    // older compatibility levels ignore errors of the evaluate time check
                } else {
                    throw e;
                }
            }
            IDataProvider dataProvider = ((IFormulaRunner)engine).getDataProvider();
            if (evaluateTime == FormulaField.BEFORE_READING_RECORDS && !dataProvider.isEvaluateNewWhileReading()) {
                // A value computed before reading records does not depend on any row, so it is
                // evaluated once and then served from valueCache until the cache is reset.
                if (valueCache == null) {
                    valueCache = engine.eval();
                    if (valueCache == null) {
                        valueCache = this;
                    }
                }
                // The cache uses the field itself as a marker for a null result. A real null
                // result is then stored once and not evaluated again, and callers still get null
                // back, because a null entry in the cache means "not evaluated yet".
                if (valueCache == this) {
                    return null;
                }
                return valueCache;
            } else if (dataProvider.isUseLastValueCache() && evaluateTime == WHILE_READING_RECORDS && !dataProvider.isEvaluateNewWhileReading()) {
                // Row positions from the data provider start at 1, so one is subtracted to get an
                // array index. Out-of-range indexes are then clamped into the array, so a position
                // of 0 or a position past the row count reuses the first or last slot instead of
                // failing. For example, with 5 rows, position 7 maps to index 4.
                int rowPos = dataProvider.getRowPosition() - 1;
                if (valueCache == null) {
                    int rowCount = dataProvider.getRowCount();
                    // An empty result set would give an array of length 0, and every index would
                    // fail. One slot is always allocated, so the clamping below always finds a
                    // valid index.
                    if (rowCount == 0) {
                        rowCount = 1;
                    }
                    // The cache holds one entry per row. It is sized from the row count when it is
                    // first used, and is only replaced after resetValueCache with a positive type
                    // or resetCache.
                    valueCache = new Object[rowCount];
                }
                if (rowPos < 0) {
                    rowPos = 0;
                }
                if (rowPos >= ((Object[])valueCache).length) {
                    rowPos = ((Object[])valueCache).length - 1;
                }
                Object value = ((Object[])valueCache)[rowPos];
                if (value == null) {
                    // cache field values once per record
                    value = engine.eval();
                    if (value == null) {
                        // marker instead of null ( null is no real marker )
                        value = this;
                    }
                    ((Object[])valueCache)[rowPos] = value;
                }
                if (value == this) {
                    return null;
                }
                return value;
            } else if (!dataProvider.isUseLastValueCache()) {
                return engine.eval();
            } else {
                int rowPos = dataProvider.getRowPosition();
                // The last value is reused only while the row position stays the same. A property
                // formula never marks its value valid, so it is evaluated again on every call,
                // even for the same row.
                if (!lastValueIsValid || lastRowPosition != rowPos) {
                    lastValue = engine.eval();
                    lastRowPosition = rowPos;
                    // property formula must always evaluate
                    if (formulaType != FORMULA_PROPERTY) {
                        lastValueIsValid = true;
                    }
                }
                return lastValue;
            }
        } catch (FormulaException e) {
            // always add Formula Field
            // this way the renderer is able to show the correct error
            // information at the Formula in the design mode
            e.setFormulaField(this);
            throw e;
        }
    }

    /**
     * Invalidates the last value; a positive type also drops the value cache
     */
    final void resetValueCache(int type) {
        lastValueIsValid = false;
        // A type of 0 or less only invalidates the per-row last value. A positive type also drops
        // the cached result from before or while reading.
        if (type > 0) {
            valueCache = null;
        }
    }

    /**
     * Rename this field to the new name
     *
     * @param newName
     * @throws ReportException
     */
    @Override
    public void rename(String newName) throws ReportException {
        if (newName == null || newName.trim().length() == 0) {
            throw ReportExceptionFactory.createReportException(ErrorCode.EmptyFieldNameForbidden);
        }
        // A name containing "}" or "@" is refused.
        if (newName.matches(".*[\\}@].*")) {
            throw ReportExceptionFactory.createReportException(ErrorCode.illegalCharInAliasname, "}, @");
        }
        super.rename(newName);
    }

    /**
     * Function for setting the name of the field.
     *
     * @param name A <code>String</code> object that corresponds to the new name.
     */
    @Override
    public void setName(String name) {
        // Only user formulas need a unique, non-empty name. Other formula types take any name
        // directly.
        if (formulaType != FORMULA_USER) {
            this.name = name;
        } else {
            if (name == null || name.trim().length() == 0) {
                throw new IllegalArgumentException(Msg.getMsg(ErrorCode.EmptyFieldNameForbidden.name()));
            }
            if (name.equals(this.name)) {
                // nothing to do, this is not an error
                return;
            }
            // While reference resolving the formula is parsed. If the formula
            // parser calls this method the field does not exist at this point
            // of time, what leads to an infinit loop
            if (renderer == null) {
                // field does not exist to the result must be the same
                return;
            }
            if (renderer.getFields().checkIfNameExists(13, name)) {
                throw ExceptionFactory.createNameAlreadyExistsException("FormulaField", name, null);
            }
            try {
                rename(name);
            } catch (ReportException e) {
                // this should never happens, since we have catched the exceptions before
                throw new IllegalArgumentException("Name not allowed", e);
            }
        }
    }

    /**
     * Return the formula of this formula field
     *
     * @return <code>String</code>
     */
    @Override
    public String getFormula() {
        return formula;
    }

    /**
     * Set the formula of this formula field
     *
     * @param formula <code>String</code>
     */
    @Override
    public void setFormula(String formula) {
        // This guards against re-entry. Changing the formula re-sets dependent formulas, and they
        // can call back into this one through references. A nested call while one is already
        // running is ignored.
        if (isSetFormulaPending) {
            return;
        }
        isSetFormulaPending = true;
        try {
            if (formula == null) {
                formula = "";
            }
            // The old value type and validity are kept so that, after the new formula is applied,
            // dependents are refreshed only if either one changed.
            int oldValueType = valueType;
            Validity oldValidity = validity;
            try {
                if (getFormulaTree() != null) {
                    oldValueType = getValueType();
                }
            } catch (StackOverflowError e) {
                // loop protection for Formulas like {1.x}
            }
            this.formula = formula;
            resetReferences();
            setReferences();
            getValueType();
            // If the new formula yields no value type while a tree exists, the previous type is
            // kept rather than leaving it undetermined.
            if (valueType == -1 && getFormulaTree() != null) {
                valueType = oldValueType;
            }
            isOptimize = false; // formula should be optimized again
            evaluateTime = UNSPECIFIED_EVALUATE_TIME;
            try {
                checkLoop();
            } catch (ReportException e) {
                validity = new Validity(Validity.States.ERROR, e);
            }
            // getting a deepcopy of the references, preventing a CME here
            ReferenceHolder[] referenceHolders = getReferenceHolders();
            // this functionality is not only necessary if the value-type has changed but also if the
            // validity has changed ERROR <-> NO ERROR
            com.inet.report.Validity.States oldState = oldValidity != null ? oldValidity.getState() : null;
            com.inet.report.Validity.States newState = validity != null ? validity.getState() : null;
            // Dependents are refreshed when the value type changes and also when validity switches
            // between error and no error. Dependent formulas are re-set with their own text, which
            // cascades through the reference chain.
            if (oldValueType != valueType || oldState != newState) {
                for (int i = 0; i < referenceHolders.length; i++) {
                    if (referenceHolders[i] instanceof FormulaField) {
                        FormulaField formulaField = (FormulaField)referenceHolders[i];
                        formulaField.setFormula(formulaField.getFormula());
                    }
                    if (referenceHolders[i] instanceof Group) {
                        Group group = (Group)referenceHolders[i];
                        renderer.getFields().initiateRefreshEvent(group.getGroupNameField(), 2);
                    }
                    /**
                     * All summary should also be refreshed if any FormulaField is changed this can affect a
                     * runningTotalfield or/and a group in a Crosstab
                     */
                    if (referenceHolders[i] instanceof SummaryField) {
                        SummaryField summaryField = (SummaryField)referenceHolders[i];
                        renderer.getFields().initiateRefreshEvent(summaryField, 2);
                    }
                }
            }
            renderer.getFields().initiateRefreshEvent(this, 2);
        } catch (Exception e) {
            // errors while setting the formula are ignored
        } finally {
            // The flag is cleared in finally so that an exception cannot block all later calls.
            isSetFormulaPending = false;
        }
    }

    /**
     * get the formula syntax of this formula field
     *
     * @return {@link #SYNTAX_CRYSTAL} or {@link #SYNTAX_BASIC}
     */
    @Override
    public int getSyntax() {
        return syntax;
    }

    /**
     * set the formula syntax
     *
     * @param syntax syntax
     */
    @Override
    public void setSyntax(int syntax) {
        switch (syntax) {
            case FormulaField.SYNTAX_BASIC:
            case FormulaField.SYNTAX_CRYSTAL:
                this.syntax = syntax;
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Returns the formula type
     *
     * @return <code>int</code>
     */
    public int getFormulaType() {
        return formulaType;
    }

    /**
     * Sets the formula type
     *
     * @param type <code>int</code>
     */
    public void setFormulaType(int type) {
        if (type == FORMULA_RECORD_SELECTION || type == FORMULA_GROUP_SELECTION || type == FORMULA_USER
                || type == FORMULA_PROPERTY) {
            formulaType = type;
        } else {
            throw ExceptionFactory.createInvalidArgumentException(type, "formula type", null);
        }
    }

    /**
     * Returns the type of the formula as string
     *
     * @param type
     * @return the name of the formula type
     */
    static final String formulaTypeToString(int type) {
        switch (type) {
            case FORMULA_USER:
                return "User Formula";
            case FORMULA_RECORD_SELECTION:
                return "Record Selection Formula";
            case FORMULA_GROUP_SELECTION:
                return "Group Selection Formula";
            case FORMULA_PROPERTY:
                return "Property Formula";
            default:
                return Integer.toString(type);
        }
    }

    /**
     * Checks the formula and returns a formula return type identifier. This value is independent from the formula type.
     * I.e. it is possible to return strings in a user formula.<br>
     * <br>
     * Please note: The method throws the same errors which are listed for checkFormula() in the corresponding formula
     * engine
     *
     * @param formulaString The formula text
     * @param basic Indicates whether the formula would be crystal (false) or basic (true)
     * @param engine Engine that should check the formula
     * @return <code>int</code> The return type indentifier
     * @throws ReportException
     */
    public static int checkFormula(String formulaString, boolean basic, Engine engine) throws ReportException {
        return checkFormula(formulaString, basic, engine, null, null);
    }

    /**
     * Checks the formula and returns a formula return type value. This value is independent from the formula type. I.e.
     * it is possible to return strings in a user formula.<br>
     * <br>
     * Please note: The method throws the same errors which are listed for checkFormula() in the corresponding formula
     * engine
     *
     * @param formulaString The formula text
     * @param basic Indicates whether the formula would be crystal (false) or basic (true)
     * @param engine Engine that should check the formula
     * @param defaultRef Reference to the default field
     * @param defaultAttribute Attribute of the default field
     * @return <code>int</code> The return type value
     * @throws ReportException
     */
    public static int checkFormula(String formulaString, boolean basic, Engine engine, Field defaultRef,
            Object defaultAttribute) throws ReportException {
        return checkFormula(formulaString, basic, engine, defaultRef, defaultAttribute, FormulaField.FORMULA_USER,
                TREAT_NULL_AS_NULL);
    }

    /**
     * Checks the formula and returns a formula return type value. This value is independent from the formula type. I.e.
     * it is possible to return strings in a user formula.<br>
     * <br>
     * Please note: The method throws the same errors which are listed for checkFormula() in the corresponding formula
     * engine
     *
     * @param formulaString The formula text
     * @param basic Indicates whether the formula would be crystal (false) or basic (true)
     * @param engine Engine that should check the formula
     * @param defaultRef Reference to the default field
     * @param defaultAttribute Attribute of the default field
     * @param formulaType The formula type constant
     * @return <code>int</code> The return type value
     * @throws ReportException
     */
    public static int checkFormula(String formulaString, boolean basic, Engine engine, Field defaultRef,
            Object defaultAttribute, int formulaType) throws ReportException {
        return checkFormula(formulaString, basic, engine, defaultRef, defaultAttribute, formulaType, TREAT_NULL_AS_NULL);
    }

    /**
     * Checks the formula and returns a formula return type value. This value is independent from the formula type. I.e.
     * it is possible to return strings in a user formula.<br>
     * <br>
     * Please note: The method throws the same errors which are listed for checkFormula() in the corresponding formula
     * engine
     *
     * @param formulaString The formula text
     * @param basic Indicates whether the formula would be crystal (false) or basic (true)
     * @param engine Engine that should check the formula
     * @param defaultRef Reference to the default field
     * @param defaultAttribute Attribute of the default field
     * @param formulaType The formula type constant
     * @param nullBehavior how Null is treated in the Formula
     * @return <code>int</code> The return type value
     * @throws ReportException
     */
    public static int checkFormula(String formulaString, boolean basic, Engine engine, Field defaultRef,
            Object defaultAttribute, int formulaType, int nullBehavior) throws ReportException {
        Formula formula = engine.renderer.getFormula();
        AbstractFormulaRunner engineNE =
                formula.createFormulaRunnerRaw(formulaString, basic, formulaType, nullBehavior, defaultAttribute, defaultRef);
        engineNE.setDesignEnvironment(true);
        return checkFormulaInternal(engine, formulaType, formula, engineNE, null);
    }

    /**
     * Parses and checks the formula of the given runner and removes unused auto generated summary fields afterwards.
     *
     * @param engine the report engine
     * @param formulaType the formula type constant
     * @param formula the formula of the renderer
     * @param engineNE the runner to check
     * @param field the formula field to check for loops, may be <code>null</code>
     * @return the value type of the formula
     * @throws ReportException
     */
    private static int checkFormulaInternal(Engine engine, int formulaType, Formula formula, AbstractFormulaRunner engineNE, FormulaField field)
            throws ReportException {
        try {
            engineNE.parse();
            int vt = engineNE.getValueType(true);
            engineNE.checkContext();
            if (formulaType == FORMULA_RECORD_SELECTION) {
                // An empty record selection formula is accepted and returns 8 without being
                // optimized or translated.
                if (engineNE.isEmpty()) {
                    return 8;
                }
                engineNE.optimize();
                DatabaseTables dbt = engine.getDatabaseTables();
                ToSQLResult result = null;
                // Only the last data source that uses a JDBC driver decides the result. A part
                // that cannot be turned into SQL is reported through its first exception.
                for (int i = 0; i < dbt.getDatasourceCount(); i++) {
                    Datasource ds = dbt.getDatasource(i);
                    DataFactory df = ds.getDataFactory(false);
                    if (DatabaseUtils.useJdbcDriver(df)) {
                        result = engineNE.toSql((Database)df, false, true, new FieldFilter(ds));
                    }
                }
                if (result != null && result.hasNonDBPart()) {
                    throw result.getPartExceptions().get(0);
                }
            } else {
                if (field != null) {
                    Map<ReferenceHolder, com.inet.report.formula.ast.Field> rhMap = getFieldRefMap(engineNE);
                    final ReferencedObject[] referencedObjects;
                    referencedObjects = rhMap.keySet().toArray(new ReferencedObject[rhMap.size()]);
                    // A loop is reported at the first place in the text where the holder that
                    // starts the cycle is referenced.
                    ReferenceHolder refs = checkLoopImpl(field, referencedObjects, new HashSet<ReferenceHolder>());
                    if (refs != null) {
                        com.inet.report.formula.ast.Field formulaField = rhMap.get(refs);
                        Position p = formulaField.getPosition();
                        FormulaException e = FormulaException.create(ErrorCode.ErrorSelfReference, p, (Object[])null);
                        e.setFormulaField(field);
                        throw e;
                    }
                }
                engineNE.optimize();
            }
            return vt;
        } catch (ReportException e) {
            throw e;
        } finally {
            // Parsing for a check can create summary fields automatically. They are removed in
            // finally, whether the check succeeds or fails, so a trial check does not leave fields
            // in the report. The list is copied first because removeIfAutoGenerated changes it.
            ArrayList<SummaryField> autoSummaries = formula.getAutomaticallyGeneratedSummaryFields();
            if (autoSummaries != null && autoSummaries.size() > 0) {
                List<SummaryField> toCheck = new ArrayList<SummaryField>();
                toCheck.addAll(autoSummaries);
                for (SummaryField sf : toCheck) {
                    removeIfAutoGenerated(sf, engine.renderer);
                }
            }
        }
    }

    /**
     * Maps every reference holder used in the formula tree to its first field node.
     *
     * @param engineNE the runner with the parsed formula tree
     * @return map of reference holder to field node
     * @throws ReportException
     */
    private static Map<ReferenceHolder, com.inet.report.formula.ast.Field> getFieldRefMap(AbstractFormulaRunner engineNE) throws ReportException {
        Evaluable formulaTree = engineNE.getFormulaTree();
        ASTIterator<com.inet.report.formula.ast.Field> it =
                new ASTIterator<com.inet.report.formula.ast.Field>(formulaTree, com.inet.report.formula.ast.Field.class);
        Map<ReferenceHolder, com.inet.report.formula.ast.Field> rhToRef = new HashMap<ReferenceHolder, com.inet.report.formula.ast.Field>();
        while (it.hasNext()) {
            com.inet.report.formula.ast.Field f = it.next();
            Object fieldObj;
            fieldObj = f.getField();
            // A field node may store only a reference name, and that name is resolved through the
            // runner. Only the first node per holder is kept, so positions point to the first use.
            if (fieldObj instanceof String) {
                fieldObj = engineNE.getFieldByRefName(false, (String)fieldObj, false);
            }
            if (fieldObj instanceof ReferenceHolder) {
                ReferenceHolder rh = (ReferenceHolder)fieldObj;
                if (!rhToRef.containsKey(rh)) {
                    rhToRef.put(rh, f);
                }
            }
        }
        return rhToRef;
    }

    /**
     * Check if the formula has no errors
     *
     * @param formulaString
     * @param basic
     * @param nullBehavior
     * @return <code>int</code>
     * @throws ReportException
     */
    public int checkFormula(String formulaString, boolean basic, int nullBehavior) throws ReportException {
        Formula formula = renderer.getFormula();
        AbstractFormulaRunner engineNE =
                formula.createFormulaRunnerRaw(formulaString, basic, formulaType, nullBehavior, defaultAttribute, currentField);
        engineNE.setDesignEnvironment(true);
        if (engineNE instanceof DefaultFormulaRunner) {
            DefaultFormulaRunner der = (DefaultFormulaRunner)engineNE;
            der.setCurrentFmField(this);
            // The referencing types are read while this field is set as current and then kept
            // after it is unset. The checked runner therefore keeps this field's context without
            // being tied to the field itself.
            Set cr = der.getReferencingTypes();
            der.setCurrentFmField(null);
            der.setReferencingTypes(cr);
            der.setVariableReferences(new VariableReferencesFiltered(formula.getVariableReferences(), this));
        }
        return checkFormulaInternal(renderer.getEngine(), formulaType, renderer.getFormula(), engineNE, this);
    }

    /**
     * Return the resulttype of the formula<br>
     * <br>
     * Defined result types:<br>
     * <li><code>com.inet.report.Types.StringType</code><li>
     * <li><code>com.inet.report.Types.BooleanType</code><li>
     * <li><code>com.inet.report.Types.DateType</code><li>
     * <li><code>com.inet.report.Types.IntegerType</code><li>
     * <li><code>com.inet.report.Types.DoubleType</code><li>
     * <li><code>com.inet.report.Types.TimeType</code><li>
     * <li><code>com.inet.report.Types.BinaryType</code><li>
     *
     * @return <code>int</code> return type
     */
    @Override
    public int getValueType() {
        if (isInCheck == null) {
            isInCheck = new ThreadLocal<Boolean>();
        }
        try {
            // This is a re-entrant call on the same thread, so it is a cyclic reference. The type
            // is reported as -1 instead of recursing.
            if (isInCheck.get() == Boolean.TRUE) {
                valueType = -1;
            } else {
                isInCheck.set(Boolean.TRUE);
                if (valueType == -1) {
                    // The type is only computed while it is -1. setReferences, resetReferences and
                    // validate clear it so that it is computed again.
                    valueType =
                            renderer.getFormula().createFormulaRunner(this, getDefaultAttribute(), getCurrentField()).getValueType(
                                    false);
                    checkLoop();
                }
            }
        } catch (ReportException e) {
            // this check is done to avoid a loop
            valueType = -1;
        } finally {
            // The flag is reset in finally even on error, otherwise this thread would report -1
            // from then on.
            isInCheck.set(Boolean.FALSE);
        }
        return valueType;
    }

    /**
     * Checks the Context of this formula, Errors may be returned as ReportException for the methods ( i.e. Crosstab
     * yconverter ) that need to reference the formula result.
     *
     * @throws ReportException
     */
    public void checkContext() throws ReportException {
        if (renderer != null && renderer.getFormula() != null) {
            IFormulaEngine engineNE =
                    renderer.getFormula().createFormulaRunner(this, getDefaultAttribute(), getCurrentField());
            engineNE.setDesignEnvironment(true);
            engineNE.checkContext();
        }
    }

    /**
     * Check if the compiled fomula is empty ( this does not check if the last time the formula was compiled, it was not
     * empty )
     *
     * @param formulaString
     * @param basic
     * @param engine Report engine
     * @return <code>boolean</code>
     * @throws ReportException
     */
    public static boolean isEmpty(String formulaString, boolean basic, Engine engine) throws ReportException {
        return isEmpty(formulaString, basic, engine, null, null);
    }

    /**
     * Check if this formula is empty
     *
     * @return <code>true</code> if the formula is empty, <code>false</code> also if the check failed
     */
    public boolean isEmpty() {
        try {
            // Once optimized, the text is no longer parsed again. The formula counts as empty if
            // it has no tree and its text without comments is empty. Note that removeLayout
            // overwrites the stored text.
            if (isOptimized()) {
                boolean r = getFormulaTree() == null;
                if (r) {
                    String text = removeLayout(this);
                    r = text == null || text.length() == 0;
                }
                return r;
            }
            return isEmpty(formula, getSyntax() == SYNTAX_BASIC, renderer, currentField, defaultAttribute);
        } catch (ReportException e) {
            // A failed check counts as not empty.
            return false;
        }
    }

    /**
     * Check if the fomula is empty ( this does not check if the last time the formula was compiled, it was not empty )
     *
     * @param formulaString
     * @param basic
     * @param engine Report engine
     * @param defaultRef
     * @param defaultAttribute
     * @return <code>boolean</code>
     * @throws ReportException
     */
    public static boolean isEmpty(String formulaString, boolean basic, Engine engine, Field defaultRef,
            Object defaultAttribute) throws ReportException {
        return isEmpty(formulaString, basic, engine.getRenderer(), defaultRef, defaultAttribute);
    }

    /**
     * Very basic implementation of the check if the report formula is empty
     *
     * @param formulaString the formula text
     * @param basic the syntax of the formula
     * @param renderer the engine of the formula
     * @param defaultRef the default field
     * @param defaultAttribute The default attribute
     * @return <code>boolean</code>
     * @throws ReportException
     */
    private static boolean isEmpty(String formulaString, boolean basic, RendererBase<?> renderer, Field defaultRef,
            Object defaultAttribute) throws ReportException {
        if (formulaString == null || formulaString.trim().length() == 0) {
            return true;
        }
        IFormulaEngine formulaEngine =
                renderer.getFormula().createFormulaRunner(formulaString, basic, 0, defaultAttribute,
                        defaultRef);
        return formulaEngine.isEmpty();
    }

    /**
     * @see com.inet.report.Field#newFields(int)
     */
    @Override
    Field[] newFields(int length) {
        return new FormulaField[length];
    }

    /**
     * Write Attributes of field to String representation
     *
     * @return String
     */
    @Override
    public String paramString() {
        StringBuilder buf = new StringBuilder(super.paramString());
        buf.append(Msg.getMsg("ofType", '\'' + formulaTypeToString(formulaType) + '\''));
        buf.append(Msg.getMsg("withBody", '\'' + formula + '\''));
        buf.append(Msg.getMsg("returnType", '\'' + getValueTypeString() + '\''));
        return buf.toString();
    }

    /** Parse usage of this Field in a property formula */
    void parsePropertyFormula(Properties props, ParserXML parser) {
        formulaType = FORMULA_PROPERTY;
        valueType = parser.getIntegerProperty(props, "valueType", -1);
        // A stored value type of 0 is treated as undetermined (-1), so the type is computed when
        // it is next needed.
        if (valueType == 0) {
            valueType = -1;
        }
        name = ParserXML.getStringProperty(props, "propertyType", "");
        propertyType = PropertyConstants.toToken(name);
    }

    /** Set this Field as source of a property in the element/group */
    void addToElementOrGroup(Object compGroup) {
        if (compGroup instanceof ReportComponent) {
            ((ReportComponent)compGroup).setPropertyFormulaNew(this);
        } else if (compGroup instanceof Group) {
            ((Group)compGroup).setPropertyFormulaNew(this);
        } else if (compGroup instanceof SortField) {
            SortField sf = ((SortField)compGroup);
            try {
                sf.setSortDirectionFormula(this);
            } catch (ReportException e) {
            }
        }
    }

    /**
     * Try to get a SQL statement for this formula.
     *
     * @param sqlSyntax the SQL syntax
     * @param ignoreStartParts the field filter, a new one is used if <code>null</code>
     * @param designEnvironment indicates if we are in design mode
     * @return SQL result of this formula or <code>null</code> if there is no formula tree
     * @throws ReportException
     */
    public ToSQLResult toSql(SqlSyntax sqlSyntax, FieldFilter ignoreStartParts, boolean designEnvironment)
            throws ReportException {
        IFormulaEngine engine =
                renderer.getFormula().createFormulaRunner(this, getDefaultAttribute(), getCurrentField());
        engine.setDesignEnvironment(designEnvironment);
        // The runner is created before this check. A null tree means there is nothing to
        // translate, and the method returns null.
        if (getFormulaTree() == null) {
            return null;
        }
        if (ignoreStartParts == null) {
            ignoreStartParts = new FieldFilter();
        }
        if (renderer.isMain()) {
            engine.optimize();
            // The main report optimizes the stored tree permanently. Subreports translate without
            // keeping any change, and the tree and the optimize flag are restored afterwards.
            this.isOptimize = true;
            return engine.toSql(sqlSyntax, false, false, ignoreStartParts);
        } else {
            // do not optimize subreports; restore the formula tree and the optimize state afterwards
            Evaluable formulaTree = getFormulaTree();
            boolean lastOptimize = this.isOptimize;
            try {
                return engine.toSql(sqlSyntax, false, false, ignoreStartParts);
            } finally {
                this.isOptimize = lastOptimize;
                setFormulaTree(formulaTree);
            }
        }
    }

    /**
     * Write Field in standard format
     *
     * @param writer the stream to be written
     * @param ident the formatation ident ( should be 0 for zero level )
     */
    @Override
    protected void saveFieldXML2(PrintWriter writer, int ident) {
        String tab = BaseUtils.getIndent(ident);
        StringBuilder sb = new StringBuilder();
        CoderXML.printAttributeXML2(sb, ident, "FormulaType", CoderXML.printInteger(formulaType));
        CoderXML.printAttributeXML2(sb, ident, FormulaAttributes.BasicSyntax.name(),
                CoderXML.printInteger(getSyntax()));
        // The null behaviour is written only when it differs from the default, so reading it back
        // without the attribute restores TREAT_NULL_AS_NULL.
        if (nullBehavior != TREAT_NULL_AS_NULL) {
            CoderXML.printAttributeXML2(sb, ident, FormulaAttributes.NullBehavior.name(),
                    CoderXML.printInteger(nullBehavior));
        }
        sb.append(tab + CoderXML.printTextData(formula) + "\n");
        if (getGroup() != null && getGroup().headerLink == null && getGroup().footerLink == null && inCrossTable) {
            getGroup().saveXML2(writer, ident, false);
        }
        if (sb.length() > 0) {
            writer.print(sb);
        }
    }

    /**
     * @see com.inet.report.Field#readFieldProps(int, String, ParserXML)
     */
    @Override
    void readFieldProps(int propertyID, String value, ParserXML parser) {
        switch (propertyID) {
            // Formula type is read from the file, but a formula that the renderer holds as its
            // record or group selection formula always takes that type.
            case 224:
                formulaType = Integer.parseInt(value);
                // check if this formula is a selection formula
                if (renderer.getRecordSelectionFormula() == this) {
                    formulaType = FormulaField.FORMULA_RECORD_SELECTION;
                } else if (renderer.getGroupSelection() == this) {
                    formulaType = FormulaField.FORMULA_GROUP_SELECTION;
                }
                break;
            case 225:
                setSyntax(Boolean.parseBoolean(value) ? SYNTAX_BASIC : SYNTAX_CRYSTAL);
                break;
            default:
                super.readFieldProps(propertyID, value, parser);
        }
    }

    /**
     * Returns the evaluate time of this formula
     *
     * @param optimize should the formula be optimized first
     * @return the evaluate time
     * @throws ReportException
     */
    int getEvaluateTimeReal(boolean optimize) throws ReportException {
        return getEvaluateTimeReal(optimize, false);
    }

    /**
     * Returns the evaluate time of this formula
     *
     * @param optimize should the formula be optimized first
     * @param silent if a conflicting evaluate time should throw an exception
     * @return the evaluate time
     * @throws ReportException
     */
    int getEvaluateTimeReal(boolean optimize, boolean silent) throws ReportException {
        // A cached evaluate time is returned at once. Callers that change the formula or its
        // references must set it back to UNSPECIFIED_EVALUATE_TIME, as setFormula, setReferences
        // and resetReferences do.
        if (evaluateTime != UNSPECIFIED_EVALUATE_TIME) {
            return evaluateTime;
        }
        try {
            IFormulaEngine engine = null;
            if (getFormulaTree() == null) {
                engine =
                        renderer.getFormula().createFormulaRunner(this, getDefaultAttribute(), getCurrentField());
            }
            // be sure that formula is checked and optimized before first
            // evaluation
            if (optimize && !isOptimize && getFormulaTree() != null) {
                // The value type is determined before optimizing when nulls are not treated as
                // null, in the same way as in eval.
                if (valueType <= -1 && getNullBehavior() != TREAT_NULL_AS_NULL) {
                    getValueType();
                }
                if (engine == null) {
                    engine = renderer.getFormula().createFormulaRunner(this,
                            getDefaultAttribute(), getCurrentField());
                }
                engine.setLeavePrompts(!renderer.isMain());
                // optimize formula ones
                engine.optimize();
                isOptimize = true;
            }
            evaluateTime = getEvaluateTimeRealImpl(silent);
            return evaluateTime;
        } catch (FormulaException e) {
            // add always formulaField, Renderer is able to mark the error at
            // the
            // formula
            e.setFormulaField(this);
            throw e;
        }
    }

    /**
     * Returns the evaluate time of this formula without optimizing it first
     *
     * @return int
     * @throws ReportException Description of the Exception
     */
    public int getEvaluateTimeReal() throws ReportException {
        return getEvaluateTimeReal(false);
    }

    /**
     * Computes the evaluate time of this formula
     *
     * @param silent if a conflicting evaluate time should throw an exception
     * @return int
     * @throws ReportException Description of the Exception
     */
    private final int getEvaluateTimeRealImpl(boolean silent) throws ReportException {
        IFormulaEngine engine = renderer.getFormula().createFormulaRunner(this, getDefaultAttribute(), getCurrentField());
        if (getFormulaTree() == null) {
            return FormulaField.BEFORE_READING_RECORDS;
        }
        // This is the evaluate time that the formula text itself asks for. Selection and property
        // formulas ignore it and get a fixed time from their formula type.
        int formulaTimeReal = Formula.getDefaultEvaluateTime(getFormulaTree());
        if (formulaType == FORMULA_PROPERTY) {
            return FormulaField.WHILE_PRINTING_RECORDS;
        } else if (formulaType == FORMULA_RECORD_SELECTION) {
            return FormulaField.WHILE_READING_RECORDS;
        } else if (formulaType == FORMULA_GROUP_SELECTION) {
            return FormulaField.WHILE_PRINTING_RECORDS;
        }
        // convert to complexer model
        int formulaTimeAPI = engine.getEvaluateTime();
        // Check if evaluate time is compatible with the value defined in the
        // formula
        if (formulaTimeReal != UNSPECIFIED_EVALUATE_TIME && formulaTimeReal < formulaTimeAPI) {
            if (!silent && (renderer == null || renderer.getFormula() == null || !engine.isDesignEnvironment())) {
                return UNSPECIFIED_EVALUATE_TIME;
            }
            FormulaException e =
                    FormulaException.create(ErrorCode.EvalTimeError, null, evaluateTimeToString(formulaTimeAPI),
                            evaluateTimeToString(formulaTimeReal));
            // add always formulaField, Renderer is able to mark the error at
            // the formula
            e.setFormulaField(this);
            throw e;
        }
        if (formulaTimeReal != UNSPECIFIED_EVALUATE_TIME) {
            evaluateTime = formulaTimeReal;
            return formulaTimeReal;
        }
        // Formula with constants only
        if (formulaTimeAPI == FormulaField.BEFORE_READING_RECORDS) {
            evaluateTime = FormulaField.BEFORE_READING_RECORDS;
            return FormulaField.BEFORE_READING_RECORDS;
        }
        // Formula with references to the print process
        if (formulaTimeAPI == FormulaField.WHILE_PRINTING_RECORDS) {
            evaluateTime = FormulaField.WHILE_PRINTING_RECORDS;
            return FormulaField.WHILE_PRINTING_RECORDS;
        }
        /*
         * This formula is used within a running total or a summary, but is not the group level, then this must evaluated on
         * records read
         */
        evaluateTime = FormulaField.WHILE_PRINTING_RECORDS;
        try {
            for (ReferenceHolder f : getReferenceHolders()) {
                if (f instanceof SummaryField && !((SummaryField)f).isUsedByCrosstabOrChart()) {
                    evaluateTime = WHILE_READING_RECORDS;
                    break;
                }
                // This recurses through referencing formulas without a guard. A reference cycle
                // ends in an error that is caught and logged below.
                if (f instanceof FormulaField && ((FormulaField)f).getEvaluateTimeRealImpl(silent) == WHILE_READING_RECORDS) {
                    evaluateTime = WHILE_READING_RECORDS;
                    break;
                }
            }
        } catch (Throwable th) {
            BaseUtils.printStackTrace(th);
        }
        return evaluateTime;
    }

    /**
     * Returns a readable description of an evaluate time
     *
     * @param time the evaluate time constant
     * @return the description
     */
    private static String evaluateTimeToString(int time) {
        switch (time) {
            case BEFORE_READING_RECORDS:
                return "before reading records";
            case WHILE_READING_RECORDS:
                return "while reading records";
            case WHILE_PRINTING_RECORDS:
                return "while printing records";
            default:
                return "unknown evaluate time " + time;
        }
    }

    /**
     * Get the Time when this formula should be evaluated.
     *
     * @return The Time value.
     * @exception ReportException
     * @see #getEvaluateTimeReal
     */
    public int getEvaluateTime() throws ReportException {
        // The ThreadLocal fields are transient. After deserialization they are null and are
        // created on first use.
        if (isInTimeCheck == null) {
            isInTimeCheck = new ThreadLocal<Boolean>();
        }
        // A per-thread flag that is already set means this formula's evaluate time is asked for
        // again while being computed, which can only come from a self-reference. This raises
        // ErrorSelfReference instead of recursing forever.
        if (isInTimeCheck.get() == Boolean.TRUE) {
            // this check is done to avoid an loop
            FormulaException e = FormulaException.create(ErrorCode.ErrorSelfReference, null, (Object[])null);
            // add always formulaField, Renderer is able to mark the error at the
            // formula
            e.setFormulaField(this);
            throw e;
        }
        try {
            isInTimeCheck.set(Boolean.TRUE);
            IFormulaEngine engine =
                    renderer.getFormula().createFormulaRunner(this, getDefaultAttribute(), getCurrentField());
            return engine.getEvaluateTime();
        } finally {
            isInTimeCheck.set(Boolean.FALSE);
        }
    }

    private void checkLoop() throws ReportException {
        // The result of the graph walk is cached until setReferences or resetReferences clears
        // loopChecked. Later calls only throw again at the stored position.
        if (loopChecked == false) {
            ReferenceHolder refs = checkLoopImpl(this, getReferencedObjects(), new HashSet<ReferenceHolder>());
            hasLoop = refs != null;
            AbstractFormulaRunner runner = renderer.getFormula().createFormulaRunner(this, getDefaultAttribute(), getCurrentField());
            // The position of the offending reference is looked up in the parsed tree. If refs is
            // null, or the holder has no field node, the error is created without a position.
            com.inet.report.formula.ast.Field f = getFieldRefMap(runner).get(refs);
            if (f != null) {
                loopPosition = f.getPosition();
            }
            loopChecked = true;
        }
        if (hasLoop) {
            FormulaException e = FormulaException.create(ErrorCode.ErrorSelfReference, loopPosition, (Object[])null);
            e.setFormulaField(this);
            throw e;
        }
    }

    /**
     * This is a depth-first search through the reference graph for a path back to field. It
     * returns the direct reference of field that starts the cycle, so the caller can point the
     * error at that reference in the formula text. The checked set stops shared or cyclic
     * sub-graphs from being visited more than once.
     */
    private static ReferenceHolder checkLoopImpl(ReferenceHolder field, ReferencedObject[] referencedObjects,
            Set<ReferenceHolder> checked) {
        if (referencedObjects != null) {
            for (ReferencedObject referencedObject : referencedObjects) {
                // Reaching field itself closes the loop. Deeper levels return their own holder, so
                // the outermost call reports the first step away from field.
                if (referencedObject == field) {
                    return field;
                }
                if (referencedObject instanceof ReferenceHolder) {
                    ReferenceHolder nf = (ReferenceHolder)referencedObject;
                    if (!checked.contains(nf)) {
                        checked.add(nf);
                        ReferenceHolder result = checkLoopImpl(field, nf.getReferencedObjects(), checked);
                        if (result != null) {
                            return nf;
                        }
                        checked.add(nf);
                    }
                }
            }
        }
        return null;
    }

    /**
     * change the converter of a field from a property formula to a user formula
     *
     * @param oldField
     * @return the given field
     */
    static Field convertToUserFormula(Field oldField) {
        // Only property formulas are converted. Any other field is returned unchanged.
        if (oldField instanceof FormulaField && ((FormulaField)oldField).formulaType == FormulaField.FORMULA_PROPERTY) {
            ((FormulaField)oldField).formulaType = FormulaField.FORMULA_USER;
        } else {
            return oldField;
        }

        int i = 0;
        while (true) {
            try {
                // Numbers are appended until setName accepts the name. Each try builds on the
                // current name, so a rejected rename that still changes the name adds digits one
                // after another. For example, "x" can become "x1", then "x12". The loop only ends
                // once a rename goes through.
                oldField.setName(oldField.name + (++i));
                return oldField;
            } catch (ReportException e) {
                // if a field with this name exist, try another name
            } catch (IllegalArgumentException e) {
                // if a field with this name exist, try another name
            }
        }
    }

    /**
     * Alias name of the data source had been renamed:
     *
     * @param oldName Old alias name (case sensitiv)
     * @param newName New alias name
     * @param dataSource
     * @throws ReportException
     */
    void changeAliasName(String oldName, String newName, Datasource dataSource) throws ReportException {
        StringList holder = new StringList();
        if (dataSource != null) {
            holder.addAll(dataSource.getAliasList());
        }
        changeAliasName(oldName, newName, holder);
    }

    /**
     * Compute the alias regular expression for the given alias name or the list of alias names
     *
     * @param oldName Old alias name (case sensitiv)
     * @param holder List of alias name in the data source
     */
    private final String computeAliasesRegex(String oldName, StringList holder) {
        String names = oldName;
        // An empty old name stands for every alias in the list. The result is an alternation group
        // of quoted names. For aliases a and b it is "(\Qa\E|\Qb\E)". With an empty list it
        // becomes "()", which matches an empty alias.
        if (names.length() == 0) {
            names = "(";
            for (int i = 0; i < holder.size(); i++) {
                names += Pattern.quote(holder.elementAt(i));
                if (i < holder.size() - 1) {
                    names += "|";
                }
            }
            names += ")";
        } else {
            names = Pattern.quote(names);
        }
        return names;
    }

    private boolean isInQuotedRange(int start, List<Descriptor> stringBlocks) {
        for (int i = 0; i < stringBlocks.size(); i++) {
            Descriptor d = stringBlocks.get(i);
            if (start >= d.getStart() && start < d.getStart() + d.getLength()) {
                return true;
            }
        }
        return false;
    }

    private void changeAliasName(String oldName, String newName, StringList holder) {
        List<Descriptor> stringBlocks;
        stringBlocks = Highlighter.getHighlighter(renderer.getEngine()).getHighlights(formula, syntax, localvars, true);
        Iterator<Descriptor> it = stringBlocks.iterator();
        while (it.hasNext()) {
            Descriptor d = it.next();
            if (d.getType() != Descriptor.TYPE.string) {
                it.remove();
            }
        }
        String oldNamePrepared = computeAliasesRegex(oldName, holder);
        // In Matcher replacement strings a backslash and a dollar sign are special. They are
        // escaped so that the new alias is inserted literally.
        String newNamePrepared = newName.replace("\\", "\\\\").replace("$", "\\$");
        // This matches "{", optional spaces, then the old alias, but only when followed by
        // optional spaces and "}" or ".". The lookahead leaves the rest of the reference
        // untouched. For example, "{ cust.name}" with old alias "cust" and new alias "c" becomes
        // "{ c.name}".
        String pattern = "\\{(\\s*)" + oldNamePrepared + "(?=\\s*[\\}\\.])";
        String replacement = "\\{$1" + newNamePrepared;
        Matcher m = Pattern.compile(pattern).matcher(formula);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // Matches inside string literals are skipped. Only string descriptors from the
            // highlighter remain in stringBlocks, and the check is made on the start of the match.
            if (!isInQuotedRange(m.start(), stringBlocks)) {
                m.appendReplacement(sb, replacement);
            }
        }
        m.appendTail(sb);
        // The rewritten text goes through setFormula, so references, value type and dependents are
        // updated as well.
        setFormula(sb.toString());
    }

    /**
     * Add an object the formula references
     *
     * @param obj the object
     */
    @Override
    public void addReferencedObject(ReferencedObject obj) {
        MutableCounter count = getReferencedObjectMap().get(obj);
        if (count == null) {
            getReferencedObjectMap().put(obj, new MutableCounter(1));
        } else {
            count.increment();
        }
    }

    HashMap<ReferencedObject, MutableCounter> getReferencedObjectMap() {
        if (referencedObjects == null) {
            referencedObjects = new HashMap<ReferencedObject, MutableCounter>();
        }
        return referencedObjects;
    }

    /**
     * Get all reference objects of this formula
     *
     * @return object[]
     */
    @Override
    public ReferencedObject[] getReferencedObjects() {
        return getReferencedObjectMap().keySet().toArray(new ReferencedObject[0]);
    }

    /**
     * Allow to get the count of objects referenced by this formula field. Not all references to one object.
     *
     * @return <code>Size of the referenced object</code>
     */
    @Override
    public int getReferencedObjectCount() {
        return getReferencedObjectMap().size();
    }

    /**
     * Allow to get the count of references by this formula field.
     * <p>
     * E.g.: {2*3}x+{2*3}y will return 2 whereas getReferencedObjectCount will return 1
     *
     * @return <code>the number of references by this holder</code>
     */
    @Override
    public int getRealReferencedObjectCount() {
        int result = 0;
        ReferencedObject[] objects = getReferencedObjects();
        for (int i = 0; i < objects.length; i++) {
            // Each object adds its reference count. For example, {a}+{a}+{b} gives 3.
            result += getReferencedObjectMap().get(objects[i]).getValue();
        }
        return result;
    }

    /**
     * Remove a reference objects of this formula. This method will take care of the number of references added by this
     * object
     *
     * @param obj object
     */
    @Override
    public void removeReferencedObject(ReferencedObject obj) {
        MutableCounter count = getReferencedObjectMap().get(obj);
        // The object is removed only when its count reaches 0. An object that is not held is
        // ignored.
        if (count != null && count.decrement() == 0) {
            getReferencedObjectMap().remove(obj);
        }
    }

    /**
     * Set all reference objects of this formula
     */
    @Override
    public void setReferences() {
        // This guards against re-entry, because setting references parses the formula, and that
        // can reach this method again.
        if (isSettingReferences) {
            return;
        }
        isSettingReferences = true;
        IFormulaEngine engine = null;
        try {
            engine = renderer.getFormula().createFormulaRunner(this, getDefaultAttribute(), getCurrentField());
            if (engine instanceof AbstractFormulaRunner) {
                ((AbstractFormulaRunner)engine).setReferencing();
            }
            valueType = -1;
            isOptimize = false;
            evaluateTime = UNSPECIFIED_EVALUATE_TIME;
            // Every cached result is tied to the old references and is cleared. A ReportException
            // thrown while referencing is stored as the validity instead of being passed on.
            this.validity = null;
            loopChecked = false;
            hasLoop = false;
        } catch (Throwable e) {
            if (e instanceof ReportException) {
                validity = getValidityFromException((ReportException)e, engine == null ? false : engine.isDesignEnvironment());
            }
        } finally {
            isSettingReferences = false;
        }
    }

    /**
     * Reset all internal references of the formula. All referenced objects are removed.
     * <p>
     * Note: Use this method only if all references (including the referenced object) have to be removed.
     */
    @Override
    public void resetReferences() {
        this.setFormulaTree(null);
        ReferencedObject[] objs = getReferencedObjects();
        for (int i = 0; i < objs.length; i++) {
            // Each call to removeReferenceHolder is expected to lower this formula's count for the
            // object by one. The loop repeats until the object has left the map, so counted
            // references such as {a}+{a} are all removed.
            while (getReferencedObjectMap().get(objs[i]) != null) {
                objs[i].removeReferenceHolder(this);
                if (objs[i] instanceof SummaryField) {
                    removeIfAutoGenerated((SummaryField)objs[i], renderer);
                }
            }
        }
        valueType = -1;
        isOptimize = false;
        evaluateTime = UNSPECIFIED_EVALUATE_TIME;
        this.validity = null;
        loopChecked = false;
        hasLoop = false;
    }

    /**
     * Remove the given object from the formula, if it is a auto generated summary field. Auto generated summary fields
     * may also visible.
     *
     * @param so
     * @param renderer
     */
    private static void removeIfAutoGenerated(SummaryField so, RendererBase<?> renderer) {
        try {
            ArrayList<SummaryField> gens = renderer.getFormula().getAutomaticallyGeneratedSummaryFields();
            if (gens.contains(so)) {
                if (so.getReferenceHolderCount() != 0) {
                    // we don't need to check this if we do not have remaining references
                    ReferenceHolder[] componeFields = so.getReferenceHolders();
                    boolean remove = false;
                    for (ReferenceHolder cnp : componeFields) {
                        if (cnp instanceof FormulaField) {
                            remove = true;
                            break;
                        }
                    }
                    if (remove == false) {
                        gens.remove(so);
                    }
                    return;
                }
                gens.remove(so);
                for (int i = 0; i < renderer.getFields().getSummaryFieldsCount(); i++) {
                    if (renderer.getFields().getSummaryField(i) == so) {
                        renderer.getFields().removeSummaryField(i);
                    }
                }
            }
        } catch (ReportException e1) {
            BaseUtils.printStackTrace(e1);
        }
    }

    /**
     * (non-Javadoc)
     *
     * @see com.inet.report.Field#isUsed()
     */
    @Override
    public boolean isUsed() {
        try {
            // This guards against re-entry while super.isUsed follows references back to this
            // field. A formula that is part of a loop always counts as used.
            if (isUsedPending) {
                return false;
            }
            try {
                checkLoop();
            } catch (ReportException e) {
                return true;
            }
            isUsedPending = true;
            if (getFormulaType() == FormulaField.FORMULA_PROPERTY) {
                return true;
            }
            if (getFormulaType() == FormulaField.FORMULA_GROUP_SELECTION) {
                return true;
            }
            if (getFormulaType() == FormulaField.FORMULA_RECORD_SELECTION) {
                return true;
            }
            return super.isUsed();
        } finally {
            isUsedPending = false;
        }
    }

    /**
     * Mark this formula as optimized and reset the formula tree. Optimization is not done by this method and therefore the
     * result of evaluating this formula is not defined. Use #setOptimized() to call the optimization.
     *
     * @param state set the formula to the optimized state. If set to <code>false</code> the next call of #eval will parse and
     *            optimize the formula again.
     */
    void setOptimized(boolean state) {
        this.isOptimize = state;
        // Clearing the tree forces a fresh parse on next use, while the flag decides whether
        // optimization runs again.
        setFormulaTree(null);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.report.formula.IFormulaData#setOptimized()
     */
    @Override
    public void setOptimized() {
        this.isOptimize = true;
    }

    @Override
    public boolean isOptimized() {
        return this.isOptimize;
    }

    /**
     * Remove all leaved comments from the formula string
     *
     * @param formulaField
     * @return the formula without comments
     */
    final static String removeLayout(FormulaField formulaField) {
        if (formulaField.clean) {
            return formulaField.formula;
        }
        String formula = formulaField.formula;
        // Currently we have no escape notation for string
        StringBuilder sb = new StringBuilder();
        // strBlock holds the character that closes the current string or field reference, or 0
        // outside of one. "//" is treated as a comment start only when outside, so "//" inside
        // quotes or inside {...} is kept. There are no escape sequences, so the next matching
        // quote always ends the block.
        char strBlock = 0;
        char[] fChar = new char[formula.length()];
        formula.getChars(0, fChar.length, fChar, 0);
        for (int i = 0; i < fChar.length; i++) {
            // The closing check comes first, so a quote that matches the open block closes it and
            // does not open a new one.
            if (fChar[i] == strBlock) {
                strBlock = 0;
            } else if (strBlock == 0 && fChar[i] == '\'') {
                strBlock = '\'';
            } else if (strBlock == 0 && fChar[i] == '"') {
                strBlock = '"';
            } else if (strBlock == 0 && fChar[i] == '{') {
                strBlock = '}';
            }
            if (i < fChar.length - 1 && fChar[i] == '/' && fChar[i + 1] == '/' && strBlock == 0) {
                // skip the line comment
                while (i + 1 < fChar.length && fChar[i + 1] != '\n') {
                    i++;
                }
            } else {
                sb.append(fChar[i]);
            }
        }
        // The result replaces the stored formula text, and clean makes later calls return it
        // unchanged.
        formulaField.clean = true;
        return formulaField.formula = sb.toString().trim();
    }

    /**
     * ReInitialisation of old formula field
     *
     * @param formulaField
     */
    static final void resetOldFormulaReferences(FormulaField formulaField) {
        if (formulaField == null) {
            return;
        }
        formulaField.resetReferences();
        formulaField.renderer.getFormula().resetVariableRefs(formulaField);
    }

    void setFormulaWithoutParsing(String formula) {
        isOptimize = false;
        this.formula = formula;
    }

    enum FormulaAttributes {
       DefaultAttribute, Name, ShortName, BasicSyntax, FormulaType, NullBehavior;
    }

    @Override
    public NodeParser parseElement(XMLTag parent, final String type, Attributes attrs, Map<String, Object> model)
            throws FatalParserException {
        try {
            // Unknown tags are logged and skipped.
            FormulaAttributes.valueOf(type);
        } catch (IllegalArgumentException e) {
            BaseUtils.error("Unknown Tag for <Field type=\"FormulaField\">: <" + type + ">");
            return null;
        }
        String defaultValue = "";
        String value = attrs.getValue("value");
        if (value == null) {
            BaseUtils.error("No attribute 'value' for <" + type + ">");
            return null;
        }
        try {
            // Errors from attribute values are ignored, so one bad attribute does not stop the
            // rest of the field from loading.
            readAttributes(type, value);
        } catch (Exception e) {
            // ignore content
        }
        return null;
    }

    @Override
    public void parseEndElement(XMLTag parent, final String type, Map<String, Object> model) throws FatalParserException {
        // The text is gathered in pieces by parseText without parsing. At the end tag it goes
        // through setFormula once, which builds references and the value type.
        setFormula(getFormula());
        switch (formulaType) {
            case FormulaField.FORMULA_PROPERTY:
                if (referencedByProperty != null) {
                    addToElementOrGroup(referencedByProperty);
                }
                break;
            default:
        }
    }

    @Override
    public void parseText(String text, Map<String, Object> model) {
        // The parser may deliver text in several chunks, so each chunk is appended.
        setFormulaWithoutParsing(getFormula().concat(text));
    }

    /**
     * Read the content of a given attribute
     *
     * @param attribute The name of the attribute
     * @param content The content of the attribute
     * @throws ReportException
     */
    private void readAttributes(final String attribute, final String content) throws ReportException {
        FormulaAttributes type = FormulaAttributes.DefaultAttribute;
        try {
            type = FormulaAttributes.valueOf(attribute);
        } catch (IllegalArgumentException e) {
            // ingnore exception since it is a default
        }
        switch (type) {
            case Name:
                setName(content);
                break;
            case FormulaType:
                int formulaType = Integer.parseInt(content);
                // Values outside 0 to 3 are ignored, and the formula type stays as it was.
                if (formulaType < FormulaField.FORMULA_USER || formulaType > FormulaField.FORMULA_PROPERTY) {
                    // not valid accept field name
                    return;
                }
                setFormulaType(formulaType);
                // check if this formula is a selection formula
                if (renderer.getRecordSelectionFormula() == this) {
                    setFormulaType(FormulaField.FORMULA_RECORD_SELECTION);
                } else if (renderer.getGroupSelection() == this) {
                    setFormulaType(FormulaField.FORMULA_GROUP_SELECTION);
                }
                break;
            case BasicSyntax:
                // The syntax falls back to Crystal first. The content is then read as a syntax
                // constant, or else as a boolean where true means Basic.
                setSyntax(FormulaField.SYNTAX_CRYSTAL);
                if (content.length() > 0) {
                    try {
                        setSyntax(Integer.parseInt(content));
                    } catch (NumberFormatException e) {
                        BaseUtils.warning(e);
                        if (Boolean.valueOf(content)) {
                            setSyntax(FormulaField.SYNTAX_BASIC);
                        }
                    }
                }
                break;
            case NullBehavior:
                if (content.length() > 0) {
                    try {
                        int behavior = Integer.parseInt(content);
                        // Null behaviours outside 0 to 2 are ignored with a warning, unlike
                        // setNullBehavior, which clamps them.
                        if (behavior < FormulaField.TREAT_NULL_AS_NULL || behavior > FormulaField.TREAT_NULL_BY_EXCEPTION) {
                            BaseUtils.warning("Invalid Null-Behavior constant was defined for formula field '" + getName()
                                    + "'");
                            // ignore all settings out of the range of
                            // predefined constants
                            break;
                        }
                        setNullBehavior(behavior);
                    } catch (NumberFormatException e) {
                        BaseUtils.warning(e);
                    }
                }
                break;
            default:
        }
    }

    /**
     * save the formula field as report property formula
     *
     * @param sb the string buffer
     * @param ident the formatation depth
     * @param propertyType The property type constant
     */
    void savePropertyFormulaXML2(StringBuilder sb, int ident, String propertyType) {

        switch (formulaType) {
            case FORMULA_USER:
            case FORMULA_RECORD_SELECTION:
            case FORMULA_GROUP_SELECTION:
                // Only property formulas may be saved this way.
                throw new RuntimeException("internal error in FormulaField.save()");
            case FORMULA_PROPERTY:
                // An empty property formula is not written.
                if (getFormula().trim().length() == 0) {// This property formula is empty
                    break;
                }
                String tab = BaseUtils.getIndent(ident);
                ident++;
                StringBuilder sbinner = new StringBuilder();
                if (name != null) {
                    CoderXML.printAttributeXML2(sbinner, ident, FormulaAttributes.Name.name(), name);
                }
                sb.append(tab + "<" + "PropertyFormula" + CoderXML.printParameter("propertyType",
                           propertyType) + ">").append("\n");
                if (sbinner.length() > 0) {
                    sb.append(sbinner);
                }
                CoderXML.printAttributeXML2(sb, ident, FormulaAttributes.BasicSyntax.name(),
                        CoderXML.printInteger(getSyntax()));
                CoderXML.printAttributeXML2(sb, ident, FormulaAttributes.NullBehavior.name(),
                        CoderXML.printInteger(getNullBehavior()));
                sb.append(BaseUtils.getIndent(ident) + CoderXML.printTextData(formula) + "\n");
                sb.append(tab + "<" + "/" + "PropertyFormula" + ">").append("\n");
                break;
            default:
        }
    }

    Object[] getWhileReadingResult() {
        return whileReadingResults;
    }

    void setWhileReadingResults(Object[] whileReadingResults) {
        this.whileReadingResults = whileReadingResults;
    }

    Object getBeforeReadingResult() {
        return beforeReadingResult;
    }

    void setBeforeReadingResult(Object beforeReadingResult) {
        this.beforeReadingResult = beforeReadingResult;
    }

    /**
     * Create a copy of the formula
     *
     * @param name name of the field
     * @return The deep copy of this formula
     */
    @Override
    public Field duplicate(String name) {
        // The copy is created through the field list, so it is registered and parsed. Syntax and
        // null behaviour are copied afterwards without a second parse.
        FormulaField field = renderer.getFields().addFormulaField(name, formula, formulaType);
        field.syntax = syntax;
        field.setCurrentField(currentField);
        field.propertyType = propertyType;
        field.nullBehavior = nullBehavior;
        return field;
    }

    /**
     * This method returns the behavior how null values are treated in expressions.
     *
     * @return {@link #TREAT_NULL_AS_NULL} or {@link #TREAT_NULL_BY_DEFAULT} or {@link #TREAT_NULL_BY_EXCEPTION}
     */
    public int getNullBehavior() {
        return nullBehavior;
    }

    /**
     * This method set the behavior how null values are treated in expressions. Values out of range are clamped.
     *
     * @param nullBehavior The nullBehavior to set.
     */
    public void setNullBehavior(int nullBehavior) {
        // For example, -3 becomes TREAT_NULL_AS_NULL, and 7 becomes TREAT_NULL_BY_EXCEPTION.
        this.nullBehavior = nullBehavior < TREAT_NULL_AS_NULL ? TREAT_NULL_AS_NULL : nullBehavior > TREAT_NULL_BY_EXCEPTION
                ? TREAT_NULL_BY_EXCEPTION : nullBehavior;
    }

    /**
     * searches up and down for a summary field that is not this field
     *
     * @return <code>true</code> if a summary field was found in both directions
     */
    public boolean usesSummaryFields() {
        boolean up = searchSumUP(this, 0);
        boolean down = searchSumDOWN(this, 0);
        // Both directions must find a summary field for the result to be true.
        return up && down;
    }

    /**
     * @param referenceHolder the holder whose referenced objects are searched
     * @param level the current search depth
     * @return <code>true</code> if a summary field was found
     */
    private boolean searchSumDOWN(ReferenceHolder referenceHolder, int level) {
        if (level > 10) {
            // to avoid stack overflow
            return false;
        }
        ReferencedObject[] referencedObjects1 = referenceHolder.getReferencedObjects();
        if (referencedObjects1 != null && referencedObjects1.length > 0) {
            for (ReferencedObject referencedObjects : referencedObjects1) {
                // Reaching this field stops the search at that level without a result.
                if (referencedObjects == this) {
                    return false; // does not count
                }
                if (referencedObjects instanceof SummaryField) {
                    return true;
                }
                if (referencedObjects instanceof ReferenceHolder) {
                    if (searchSumDOWN((ReferenceHolder)referencedObjects, level + 1)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * @param referenceHolder the object whose reference holders are searched
     * @param level the current search depth
     * @return <code>true</code> if a summary field was found
     */
    private boolean searchSumUP(ReferencedObject referenceHolder, int level) {
        if (level > 10) {
            // to avoid stack overflow
            return false;
        }
        ReferenceHolder[] referenceHolders = referenceHolder.getReferenceHolders();
        if (referenceHolders != null && referenceHolders.length > 0) {
            for (Object ro : referenceHolders) {
                if (ro == this) {
                    return false; // does not count
                }
                if (ro instanceof SummaryField) {
                    return true;
                }
                if (ro instanceof ReferencedObject) {
                    if (searchSumUP((ReferencedObject)ro, level + 1)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * @return the translation keys used in this formula or <code>null</code> if there are none
     */
    public Set<String> getTranslationKeys() {
        final List<Evaluable> keys = new ArrayList<Evaluable>();
        FunctionFactory fe = new FunctionFactory(renderer.getFormula()) {
            /*
             * Overridden to collect the first argument of the translation function
             */
            @Override
            public Evaluable getFunction(FunctionReference ref, Evaluable[] args, Token token) throws ReportException {
                // Calls to built-in function 1333 are collected while parsing. Their first
                // argument is evaluated after parsing and added as a key, and keys that evaluate
                // to null are skipped.
                if (ref.getType() == FUNCTION_TYPE.buildIn && ref.getIndex() == 1333) {
                    if (args != null && args.length > 0) {
                        keys.add(args[0]);
                    }
                }
                return super.getFunction(ref, args, token);
            }
        };
        DefaultFormulaRunner runner = renderer.getFormula().createFormulaRunnerRaw(fe, getDefaultAttribute(), getCurrentField());
        try {
            runner.setCurrentFmField(this);
            // The tree is cleared so that parse runs through the collecting factory.
            setFormulaTree(null);
            runner.parse();
            Set<String> result = new HashSet<String>(keys.size());
            for (Evaluable part : keys) {
                try {
                    Object re = part.eval(runner);
                    if (re != null) {
                        result.add(re.toString());
                    }
                } catch (ReportException e) {
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug("Failed to get translation key for " + part);
                        BaseUtils.warning(e);
                    }
                }
            }
            // An empty set is returned as null.
            return result.size() > 0 ? result : null;
        } catch (ReportException e) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("Failed to get translation keys for the formula '" + getName() + "'");
                BaseUtils.warning(e);
            }
            return null;
        }
    }

    /**
     * (non-Javadoc)
     *
     * @see com.inet.report.Validatable#validate()
     */
    @Override
    public Validity validate() {
        // The validity is cached until setReferences or resetReferences clears it, and a failed
        // check in setFormula sets it again.
        if (this.validity != null) {
            return this.validity;
        }
        Formula formula = renderer.getFormula();
        IFormulaEngine engine = null;
        try {
            valueType = -1;
            if (isInCheck == null) {
                isInCheck = new ThreadLocal<Boolean>();
            }
            if (isInCheck.get() == Boolean.TRUE) {
                // this check is done to avoid an loop
                FormulaException e = FormulaException.create(ErrorCode.ErrorSelfReference, null, (Object[])null);
                // add always formulaField, Renderer is able to mark the error
                // at the formula
                e.setFormulaField(this);
                throw e;
            }
            isInCheck.set(Boolean.TRUE);
            engine = formula.createFormulaRunner(this.formula, syntax == SYNTAX_BASIC, formulaType, nullBehavior, defaultAttribute, currentField);
            boolean doParse = true;
            if (engine instanceof DefaultFormulaRunner) {
                DefaultFormulaRunner der = (DefaultFormulaRunner)engine;
                der.setCurrentFmField(this);
                Set cr = der.getReferencingTypes();
                der.setCurrentFmField(null);
                der.setReferencingTypes(cr);
                // An already parsed tree is reused only with a DefaultFormulaRunner. Other engines
                // always parse.
                if (fmTree != null) {
                    doParse = false;
                }
            }
            if (doParse) {
                engine.parse();
            }
            // The context is checked twice, first in design mode and then in runtime mode, so that
            // errors from either mode end up in the validity. The value type is fixed from the
            // first pass.
            valueType = engine.getValueType(true);
            engine.setDesignEnvironment(true);
            engine.checkContext();
            engine.getValueType(true);
            engine.setDesignEnvironment(false);
            engine.checkContext();
            engine.optimize();
            // The 0x100 bit of a positive value type, combined with printing by a field element,
            // gives a WARNING. It is returned without being cached in validity.
            if (valueType > 0 && (valueType & 0x100) > 0) {
                ReferenceHolder[] referenceHolders = this.getReferenceHolders();
                boolean warning = false;
                for (ReferenceHolder ref : referenceHolders) {
                    if (ref instanceof FieldElement) {
                        warning = true;
                        break;
                    }
                }
                if (warning) {
                    return new Validity(Validity.States.WARNING, ReportExceptionFactory.createReportException(ErrorCode.WarningPrintedArray,getName()));
                }
            }
            checkLoop();
            // A successful validation also stores the evaluate time, computed silently so that a
            // conflict in the evaluate time raises EvalTimeError.
            evaluateTime = getEvaluateTimeRealImpl(true);
            validity = new Validity(Validity.States.VALID, null);
        } catch (ReportException e) {
            validity = getValidityFromException(e, engine == null ? false : engine.isDesignEnvironment());
        } finally {
            isInCheck.set(Boolean.FALSE);
        }
        return validity;
    }

    /**
     * Creates the validity for the given exception
     *
     * @param e the exception, may be <code>null</code>
     * @param designEnvironment if we are in design mode
     * @return the validity
     */
    private Validity getValidityFromException(ReportException e, boolean designEnvironment) {
        if (e instanceof FormulaException) {
            FormulaException fe = (FormulaException)e;
            // An error that started in a different formula is marked as a depending error at
            // runtime, and is not shown at all in the design environment.
            if (fe.getCausingFormulaName() != null && !this.getName().equals(fe.getCausingFormulaName())) {
                // this is an error that spanned out of another formula, therefore mark it differtly in the status
                // dialog
                if (designEnvironment) {
                    return new Validity(Validity.States.VALID, null);
                }
                return new Validity(Validity.States.DEPENDING_ERROR, fe);
            }
            // always add Formula Field
            // this way the renderer is able to show the correct error information at the Formula in the design mode
            fe.setFormulaField(this);
            // In the design environment errors are reduced to warnings.
            if (designEnvironment) {
                return new Validity(Validity.States.WARNING, fe);
            }
            return new Validity(Validity.States.ERROR, fe);
        }
        if (e == null) {
            return new Validity(Validity.States.VALID, null);
        }
        if (designEnvironment) {
            return new Validity(Validity.States.WARNING, e);
        }
        return new Validity(Validity.States.ERROR, e);
    }

    @Override
    public Variables getLocalVariables() {
        if (localvars == null) {
            localvars = new Variables();
        }
        return localvars;
    }

    @Override
    public void clearLocalVariables() {
        this.localvars = null;
    }

    /**
     * @param defaultAttribute
     */
    void setDefaultAttribute(Object defaultAttribute) {
        this.defaultAttribute = defaultAttribute;
    }

    /**
     * @return the default attribute
     */
    Object getDefaultAttribute() {
        return defaultAttribute;
    }

    /**
     * @param currentField
     */
    public void setCurrentField(Field currentField) {
        this.currentField = currentField;
    }

    /**
     * @return the current field
     */
    public Field getCurrentField() {
        return currentField;
    }

    /**
     * Assign null to this formulaTree to reevaluate group names and groups ,Expression will automatically create a new
     * formula tree
     */
    @Override
    public void setFormulaTree(Evaluable fmTree) {
        this.fmTree = fmTree;
    }

    @Override
    public Evaluable getFormulaTree() {
        return fmTree;
    }

    void resetCache() {
        valueCache = null;
        // Both cached results go back to their "not computed" state, and the before-reading marker
        // is the field itself again.
        beforeReadingResult = this;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.report.Field#getValue()
     */
    @Override
    Object getValue() throws ReportException {
        // In SQL-value mode the formula is translated to SQL for the first data source instead of
        // being evaluated. A formula with a part that cannot be translated throws the first part
        // exception, and an empty formula or a data source without JDBC gives null.
        if (renderer.getDataProvider().getReturnSQLvalues()) {
            String text = removeLayout(this);
            if (text != null && text.trim().length() > 0) {
                IFormulaEngine engine =
                        renderer.getFormula().createFormulaRunner(text, getSyntax() == SYNTAX_BASIC, FormulaField.FORMULA_USER,
                                null, null);
                engine.setLeavePrompts(!renderer.isMain());
                engine.optimize();
                DataFactory factory = renderer.getDbTables().getDatasource(0).getDataFactory();
                if (DatabaseUtils.useJdbcDriver(factory)) {
                    ToSQLResult sql = engine.toSql((Database)factory, false, false, null);
                    if (sql != null) {
                        if (sql.hasNonDBPart()) {
                            // test only first exception since this is required for valid formula syntax
                            throw sql.getPartExceptions().get(0);
                        }
                        return sql.getSqlResult();
                    }
                }
            }
            return null;
        }
        return renderer.getFormulaResult(this, null);
    }

    /**
     * @param requiredValueType
     */
    void setRequiredValueType(int requiredValueType) {
        this.requiredValueType = requiredValueType;
    }

    /**
     * @return the value type required for the formula type, -1 for user formulas
     */
    int getRequiredValueType() {
        switch (formulaType) {
            case FormulaField.FORMULA_USER:
                return -1; // is user defined
            case FormulaField.FORMULA_RECORD_SELECTION:
            case FormulaField.FORMULA_GROUP_SELECTION:
                return 8;
            default:
                // Property formulas take their required type from their property name. Only if the
                // name has no token is the explicitly set type used.
                int token = PropertyConstants.toToken(name);
                if (token >= 0) {
                    return PropertyConstants.getValueTypeForToken(token);
                }
                return requiredValueType;
        }
    }
}
