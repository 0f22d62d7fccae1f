/*
 * Implements FormulaHost for a report renderer by handing out FormulaEvaluator instances bound to
 * the renderer, to one shared FormulaCalendar and to a FunctionFactory built on first use, and by
 * caching one parser per syntax. Formula creation runs createFormulaWithNullBehavior, then
 * createAndParseFormula, then createFormula, so evaluate gets a parsed engine with null behavior
 * 0. The host owns the variable tables of its LocalVariableProvider and keeps their formula-field
 * references in step. It records the summary fields created during parsing and the strings indexed
 * as translation keys. Static helpers turn type codes and evaluate-time codes into readable names.
 */
package com.inet.report.formula;

import com.inet.report.ArgumentErrors;
import com.inet.report.BaseUtils;
import com.inet.report.Field;
import com.inet.report.Fields;
import com.inet.report.FormulaField;
import com.inet.report.Group;
import com.inet.report.ImageFactory;
import com.inet.report.ReferenceHolderContainer;
import com.inet.report.ReportException;
import com.inet.report.ReportRenderer;
import com.inet.report.SummaryField;
import com.inet.report.formula.highlighter.Descriptor;
import com.inet.report.formula.highlighter.Highlighter;
import com.inet.report.formula.parser.FormulaParser2;
import com.inet.report.formula.parser.FunctionFactory;
import com.inet.report.formula.parser.ParserToken;
import com.inet.report.formula.parser.SignaturesAndMapping;
import com.inet.report.formula.parser.Tokenizer;
import com.inet.report.formula.userfunctions.UserFunctionDefinition;
import com.inet.report.i18n.ErrorCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Serializable, yet trueParser, falseParser and formulaParser are transient; their null checks
 * rebuild them on first use after deserialization.
 */
public class FormulaTypeNames implements FormulaHost, Serializable
{
    private static final long serialVersionUID = 3070364327435303738L;

    /**
     * Source of fields, groups, locales and the engine, and passed to every FormulaEvaluator built
     * here.
     */
    private final ReportRenderer reportSettings;

    /**
     * One calendar per host, handed to every evaluator this host creates.
     */
    private final FormulaCalendar formulaStore;

    /**
     * Parser for SQL syntax, created on the first getParser(true) call.
     */
    private transient FormulaParser2 trueParser;

    /**
     * Parser for the non-SQL syntax, created on the first getParser(false) call.
     */
    private transient FormulaParser2 falseParser;

    /**
     * Liste alle Summenfelder die innerhalb der Formelevaluation erzeugt bzw. verwendet werden
     */
    private final ArrayList<SummaryField> summaryFields = new ArrayList<SummaryField>();

    /**
     * Beschreibt den Gueltigkeitsbereich einer Variablen
     */
    private final LocalVariableProvider variableStorage;

    /**
     * Speichert alle Strings, die als Uebersetzungsschluessel indiziert wurden
     */
    private Set<String> translationKeys;

    /**
     * Created once by getEvalContext and then reused; createEvalContext instead builds a new
     * evaluator on each call.
     */
    private EvalContext sharedEvalContext;

    /**
     * Factory fuer Funktionen ueber deren Namen
     */
    private transient FunctionFactory formulaParser;

    /**
     * erzeugt alles noetige fuer jedwede Formelevaluation
     * 
     * @param reportSettings {@link ReportRenderer}
     */
    public FormulaTypeNames(ReportRenderer reportSettings)
    {
        // Defaults the variable storage to a new VariableScopes.
        this(reportSettings, new VariableScopes());
    }

    public FormulaTypeNames(ReportRenderer reportSettings, LocalVariableProvider variableStorage)
    {
        this.reportSettings = reportSettings;
        this.variableStorage = variableStorage;
        // The calendar receives this host while it is still being constructed; reportSettings and
        // variableStorage are already assigned by then.
        this.formulaStore = new FormulaCalendar(this);
    }

    /**
     * Finds the phase of an EvaluationPhase: a NamedFormula is unwrapped once, a CompoundFormula
     * yields the phase of its first EvaluationPhase element, and null or no match gives -1.
     */
    public static int indexOfField(Formula inFormula)
    {
        int index = -1;

        if (inFormula == null)
        {
            return -1;
        }

        if (inFormula instanceof NamedFormula)
        {
            inFormula = ((NamedFormula)inFormula).getFormula();
        }

        if (inFormula instanceof EvaluationPhase)
        {
            index = ((EvaluationPhase)inFormula).phase;
        }
        else if (inFormula instanceof CompoundFormula)
        {
            CompoundFormula compoundFormula = (CompoundFormula)inFormula;

            // Elements are checked as they are, so an EvaluationPhase wrapped in a NamedFormula
            // inside the compound is not found.
            for (int i = 0; i < compoundFormula.size(); i++)
            {
                if (compoundFormula.getElements()[i] instanceof EvaluationPhase)
                {
                    index = ((EvaluationPhase)compoundFormula.getElements()[i]).phase;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Removes the field from the formula-field list of every variable in the global, shared and
     * private tables, skipping any table that is null.
     */
    public void removeVariableReferences(FormulaField field)
    {
        LocalVariableTable globalVariables = variableStorage.getGlobalVariables();
        LocalVariableTable sharedVariables = variableStorage.getSharedVariables();
        LocalVariableTable privateVariables = variableStorage.getPrivateVariables();

        if (globalVariables != null)
        {
            for (VariableDeclaration var : globalVariables.values())
            {
                var.getFormulaFields().remove(field);
            }
        }

        if (sharedVariables != null)
        {
            for (VariableDeclaration var : sharedVariables.values())
            {
                var.getFormulaFields().remove(field);
            }
        }

        if (privateVariables != null)
        {
            for (VariableDeclaration var : privateVariables.values())
            {
                var.getFormulaFields().remove(field);
            }
        }
    }

    /**
     * Builds and parses a new evaluator on every call, with formula type 0 and null behavior 0,
     * then returns its result; parse and evaluation errors propagate as ReportException.
     */
    public Object evaluate(String formulaString, boolean sqlFormula, Field fld, Object formulaObject) throws ReportException
    {
        return createFormulaWithNullBehavior(formulaString, sqlFormula, 0, formulaObject, fld).getResult();
    }

    /**
     * Codes 0, 1 and 2 get fixed names; any other code, e.g. 5, gives "unknown evaluate time 5".
     */
    public static String getEvaluateTimeName(int value)
    {
        String evalTime;
        switch (value)
        {
            case 0:
                evalTime = "before reading records";
                break;
            case 1:
                evalTime = "while reading records";
                break;
            case 2:
                evalTime = "while printing records";
                break;
            default:
                evalTime = "unknown evaluate time " + value;
        }
        return evalTime;
    }

    /**
     * The low byte, plus bit 0x400 for object types, selects the base type, and bits 0x80 and 0x100 add a Range or Array suffix. For
     * example 6|0x100 = 262 gives "NumberArray" and 6|0x180 = 390 gives "NumberRangeArray". Field
     * types return without a suffix. An unlisted low byte with no flags gives "".
     */
    public static String getTypeName(int type)
    {
        String typeName = "";
        if (type == -1)
        {
            // -1 wird verwendet um einen nicht gesetzten Typen zu repraesentieren
            return "UNKNOWN TYPE";
        }

        // Object types (bit 0x400 set) switch on the value with only bits 0x80 and 0x100 cleared,
        // so 1280 (0x400|0x100) reaches case 1024 and ends as "ObjectArray"; all other types
        // switch on the low byte alone.
        switch ((type & 0x400) != 0 ? type & ~0x180 : type & 0xFF)
        {
            // A low byte of 0 names only the suffix, e.g. 256 gives "Array", while a plain 0 gives
            // "No return value".
            case 0:
                if (isRangeArrayType(type))
                {
                    return "RangeArray";
                }
                if (isArrayType(type))
                {
                    return "Array";
                }
                if (isRangeType(type))
                {
                    return "Range";
                }
                return "No return value";
            case 6:
                typeName += "Number";
                break;
            case 7:
                typeName += "Currency";
                break;
            case 8:
                typeName += "Boolean";
                break;
            case 9:
                typeName += "Date";
                break;
            case 10:
                typeName += "Time";
                break;
            case 11:
                typeName += "String";
                break;
            case 14:
                typeName += "Binary";
                break;
            case 15:
                typeName += "Datetime";
                break;
            case 20:
                return "Field";
            case 26:
                return "Number Field";
            case 27:
                return "Currency Field";
            case 28:
                return "Boolean Field";
            case 29:
                return "Date Field";
            case 30:
                return "Time Field";
            case 31:
                return "String Field";
            case 35:
                return "Datetime Field";
            case 1024:
                typeName += "Object";
                break;
            case 1044:
                return "Object Field";
            // Unlisted codes leave typeName empty, so the result is just the suffix, if there is
            // one.
            default:
                break;
        }
        // Range-array is tested first because bits 0x180 would also pass the single array and
        // range tests.
        if (isRangeArrayType(type))
        {
            typeName += "RangeArray";
        }
        else if (isArrayType(type))
        {
            typeName += "Array";
        }
        else if (isRangeType(type))
        {
            typeName += "Range";
        }
        return typeName;
    }

    /**
     * ArrayType?
     */
    static final boolean isArrayType(int type)
    {
        // -1 wird verwendet um einen nicht gesetzten Typen zu repraesentieren
        if (type == -1)
        {
            return false;
        }
        // Any type with bit 0x100 counts, range arrays included, e.g. 256 or 384.
        return (type & 0x100) > 0;
    }

    /**
     * range Type?
     */
    static final boolean isRangeType(int type)
    {
        // -1 wird verwendet um einen nicht gesetzten Typen zu repraesentieren
        if (type == -1)
        {
            return false;
        }
        // Any type with bit 0x80 counts, range arrays included, e.g. 128 or 384.
        return (type & 0x80) > 0;
    }

    /**
     * True only when bits 0x80 and 0x100 are both set; -1 has every bit set, which is why each of
     * these checks excludes it first.
     */
    static final boolean isRangeArrayType(int type)
    {
        // -1 wird verwendet um einen nicht gesetzten Typen zu repraesentieren
        if (type == -1)
        {
            return false;
        }
        return (type & 0x180) == 384;
    }

    /**
     * Exports the host's global and shared variable tables into the pair's tables; private
     * variables take no part.
     */
    public void addReferences(VariablePair variablePair)
    {
        variableStorage.getGlobalVariables().exportTo(variablePair.globalVariables);
        variableStorage.getSharedVariables().exportTo(variablePair.sharedVariables);
    }

    /**
     * Imports the pair's global and shared tables into the host's tables, the opposite direction
     * of addReferences.
     */
    public void removeReferences(VariablePair variablePair)
    {
        variableStorage.getGlobalVariables().importFrom(variablePair.globalVariables);
        variableStorage.getSharedVariables().importFrom(variablePair.sharedVariables);
    }

    /**
     * Hands the global variable table a fresh evaluator with no formula object or field, together
     * with scope code 1.
     */
    public void addEvaluatorBeforeRead() throws ReportException
    {
        variableStorage.getGlobalVariables().updateScopeVariables(
                new FormulaEvaluator(this, reportSettings, formulaStore, getFormulaParser(), null, null), 1);
    }

    /**
     * Same as addEvaluatorBeforeRead, but for the shared variable table and scope code 2.
     */
    public void addEvaluatorWhilePrinting() throws ReportException
    {
        variableStorage.getSharedVariables().updateScopeVariables(
                new FormulaEvaluator(this, reportSettings, formulaStore, getFormulaParser(), null, null), 2);
    }

    /**
     * Gathers the formula fields that reference a variable of this name in the global, shared and
     * private tables, in that order, then drops fields no longer in the report; a field listed in
     * more than one table appears once per table.
     */
    public FormulaField[] getVariableReferences(String name)
    {
        ArrayList<FormulaField> formulas = new ArrayList<FormulaField>();
        // All three tables must be non-null here, since find is called on them without the checks
        // that removeVariableReferences makes.
        VariableDeclaration var = variableStorage.getGlobalVariables().find(name);
        if (var != null)
        {
            formulas.addAll(var.getFormulaFields());
        }
        var = variableStorage.getSharedVariables().find(name);
        if (var != null)
        {
            formulas.addAll(var.getFormulaFields());
        }
        var = variableStorage.getPrivateVariables().find(name);
        if (var != null)
        {
            formulas.addAll(var.getFormulaFields());
        }
        // remove removed fields
        for (int i = formulas.size() - 1; i >= 0; i--)
        {
            FormulaField field = formulas.get(i);
            // A field is kept if the report still has a formula field of its name or the field
            // belongs to a property formula; walking backwards keeps the remaining indices valid
            // while removing.
            if (reportSettings.getFields().getFormulaField(field.getName()) == null
                && field.getElementOfPropertyFormula() == null)
            {
                formulas.remove(i);
            }
        }
        FormulaField[] result = new FormulaField[formulas.size()];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = formulas.get(i);
        }
        return result;
    }

    public LocalVariableProvider getVariableStorage()
    {
        return variableStorage;
    }

    /**
     * Returns an existing summary field that matches type, field, second field, group, nth value
     * and flags; otherwise it resolves the fields, builds a new summary field and registers it in
     * summaryFields, so only new fields are registered.
     */
    public SummaryField createSummaryField(FieldRef fieldRef, SourceSpan position) throws ReportException
    {
        String fieldName;
        String refName;
        // A Field reference gives its name and ref name directly; a String reference is itself the
        // ref name, and its name is that string passed through trimPrefix.
        if (fieldRef.getFieldRef() instanceof Field)
        {
            fieldName = ((Field)fieldRef.getFieldRef()).getName();
            refName = ((Field)fieldRef.getFieldRef()).getRefName();
        }
        else
        {
            fieldName = trimPrefix((String)fieldRef.getFieldRef(), ReportRenderer.getFieldTypeFromPrefix((String)fieldRef.getFieldRef()));
            refName = (String)fieldRef.getFieldRef();
        }
        SummaryField summaryField = null;
        Fields fields = reportSettings.getFields();

        String tableAliasName = fieldRef.getTableAlias();
        String groupName = fieldRef.getQualifier();

        // The trimmed alias and group names are used for matching and naming; the untrimmed ones
        // are used below for field lookup.
        String tableAliasNameTmp = trimPrefix(tableAliasName, ReportRenderer.getFieldTypeFromPrefix(tableAliasName));
        String groupNameTmp = trimPrefix(groupName, ReportRenderer.getFieldTypeFromPrefix(groupName));

        int groupType = fieldRef.getGroupType();
        // The inner formula supplies the nth value, which is 0 when the formula is absent, is not
        // a number or fails to evaluate.
        int summaryNth = evalIntValue(fieldRef.getInner());
        int flags = fieldRef.getFlags();
        String name = generateUniqueName(fieldRef.getGroupType(), fields, refName, tableAliasNameTmp, groupNameTmp);

        summaryField = fields.sumFieldExists(fieldRef.getGroupType(), fieldName, tableAliasNameTmp, groupNameTmp, summaryNth, flags);
        if (summaryField == null)
        {
            // A missing referenced, second or grouping field throws FieldRequired at the given
            // position; a grouping field without a matching group throws GroupRequired.
            Field field1st = reportSettings.findFieldByName(true, refName, true, true);
            if (field1st == null)
            {

                throw FormulaException.create(ErrorCode.FieldRequired, position);
            }
            Field field2nd = null;
            if (tableAliasName != null)
            {
                field2nd = reportSettings.findFieldByName(true, tableAliasName, true, true);
                if (field2nd == null)
                {
                    throw FormulaException.create(ErrorCode.FieldRequired, position);
                }
            }

            Field groupingFld = null;
            Group group = null;
            if (groupName != null)
            {
                groupingFld = reportSettings.findFieldByName(true, groupName, true, true);
                if (groupingFld == null)
                {
                    throw FormulaException.create(ErrorCode.FieldRequired, position);
                }
                // The flags value is compared with each group's getSectionWillBePrinted in
                // findGroup.
                group = findGroup(reportSettings, groupingFld, flags);
                if (group == null)
                {
                    throw FormulaException.create(ErrorCode.GroupRequired, position);
                }
            }

            // Created with the resolved field, group type and unique name; the nth value, second
            // field and group are set afterwards.
            summaryField = fields.addSummaryField(field1st, groupType, name);
            summaryField.setSummaryNth(summaryNth);
            if (field2nd != null)
            {
                summaryField.setField2nd(field2nd);
            }
            if (group != null)
            {
                summaryField.setGroup(group);
            }
            registerSummaryField(summaryField);
        }
        return summaryField;
    }

    /**
     * Appends without checking for duplicates; getSummaryFields returns this same list.
     */
    public void registerSummaryField(SummaryField field)
    {
        this.summaryFields.add(field);
    }

    /**
     * Returns null for a null name or a type below 1, the name unchanged for type 14, and
     * otherwise the name without its first character, so "xTotal" becomes "Total".
     */
    private String trimPrefix(String name, int type)
    {
        if (type < 1 || name == null)
        {
            return null;
        }
        else if (type == 14)
        {
            return name;
        }
        return name.substring(1);
    }

    /**
     * Evaluates in a fresh evaluator; a non-number result or any exception gives 0, and a number
     * is truncated by intValue, e.g. 2.7 gives 2.
     */
    private int evalIntValue(Formula field)
    {
        if (field == null)
        {
            return 0;
        }
        try
        {
            Object o = field.eval(new FormulaEvaluator(this, reportSettings, formulaStore, getFormulaParser(), null, null));
            if (!(o instanceof Number))
            {
                return 0;
            }
            return ((Number)o).intValue();
        }
        catch (Exception ignore)
        {
            return 0;
        }
    }

    /**
     * Tries the generated base name first, then the base with " #1", " #2" and so on until no name
     * of kind 11 matches; e.g. if base and base #1 are taken, base #2 is returned.
     */
    private String generateUniqueName(int type, Fields fds, String refName, String refName2nd, String refNameInGroup)
    {
        int i = 0;
        String name = null;
        do
        {
            name = SummaryField.generateName(refName, refNameInGroup, type, refName2nd) + (i == 0 ? "" : (" #" + i));
            i++;
        }
        while (fds.checkIfNameExists(11, name));
        return name;
    }

    /**
     * Zugehoerige Gruppe naechst des SumField suchen
     */
    private Group findGroup(ImageFactory renderer, Field inGroup, int subIndex) throws ReportException
    {
        // Scans groups in index order and returns the first whose field equals inGroup and whose
        // getSectionWillBePrinted equals subIndex, skipping null groups and groups without a
        // field; returns null if none matches.
        if (inGroup == null)
        {
            return null;
        }
        for (int i = 0; i < renderer.getGroupCount(); i++)
        {
            Group grp = renderer.getGroup(i);
            if (grp == null)
            {
                continue;
            }
            if (grp.getField() == null)
            {
                continue;
            }
            if (grp.getField().equals(inGroup) && grp.getSectionWillBePrinted() == subIndex)
            {
                return grp;
            }
        }

        return null;
    }

    public ArrayList<SummaryField> getSummaryFields()
    {
        // Returns the live list, so callers see later registrations.
        return summaryFields;
    }

    public FormulaCalendar getFormulaStore()
    {
        return this.formulaStore;
    }

    /**
     * Only ConstantFormula nodes are indexed: each is evaluated in a fresh context and a String
     * result goes into a set created on first use; evaluation failures are logged as a warning
     * when warnings are enabled and otherwise ignored.
     */
    public void indexTranslationKey(Formula inFormula)
    {
        if (inFormula != null)
        {
            if (inFormula instanceof ConstantFormula)
            {
                try
                {
                    Object transResult = ((ConstantFormula)inFormula).eval(createEvalContext());
                    if (transResult != null && transResult instanceof String)
                    {
                        if (translationKeys == null)
                        {
                            translationKeys = new HashSet<String>();
                        }
                        translationKeys.add((String)transResult);
                    }
                }
                catch (ReportException ignore)
                {
                    if (BaseUtils.isWarn())
                    {
                        BaseUtils.warning("Could not index translation key '" + inFormula + "'");
                    }
                }
            }
        }
    }

    public Set<String> getTranslationKeys()
    {
        // Null until the first key is indexed; the set itself is returned.
        return translationKeys;
    }

    /**
     * Binds a new evaluator to the formula object and field, gives it the formula data and parses
     * it before returning it, so parse errors surface here.
     */
    public final Formula2 parseFormula(IFormulaData data, Object formulaObject, Field curField) throws ReportException
    {
        FormulaEngine formula = new FormulaEvaluator(this, reportSettings, formulaStore, getFormulaParser(), formulaObject, curField);
        formula.setFormulaData(data);
        formula.parse();
        return formula;
    }

    /**
     * Returns an evaluator configured with type, syntax, text and null behavior but not yet
     * parsed; createAndParseFormula adds the parse step.
     */
    public final FormulaEngine createFormula(String formulaString, boolean useSqlFormulaSyntax, int formulaType, int nullBehavior,
                                             Object formulaObject, Field curField) throws ReportException
    {
        FormulaEvaluator formulaEngine = new FormulaEvaluator(this, reportSettings, formulaStore, getFormulaParser(), formulaObject, curField);
        formulaEngine.setFormulaType(formulaType);
        formulaEngine.setSqlSyntax(useSqlFormulaSyntax);
        formulaEngine.setFormulaString(formulaString);
        formulaEngine.setNullBehavior(nullBehavior);

        return formulaEngine;
    }

    public final Formula2 createAndParseFormula(String formulaString, boolean useSqlFormulaSyntax, int formulaType, int nullBehavior,
                                                Object formulaObject, Field curField) throws ReportException
    {
        Formula2 parsedOne = createFormula(formulaString, useSqlFormulaSyntax, formulaType, nullBehavior, formulaObject, curField);
        parsedOne.parse();
        return parsedOne;
    }

    public final Formula2 createFormulaWithNullBehavior(String formulaString, boolean useSqlFormulaSyntax, int formulaType, Object formulaObject,
                                                        Field curField) throws ReportException
    {
        // Null behavior is fixed at 0.
        return createAndParseFormula(formulaString, useSqlFormulaSyntax, formulaType, 0, formulaObject, curField);
    }

    /**
     * Gives a new evaluator without formula object or current field on each call, unlike the
     * cached getEvalContext.
     */
    protected EvalContext createEvalContext()
    {
        return new FormulaEvaluator(this, reportSettings, formulaStore, getFormulaParser(), null, null);
    }

    /**
     * Synchronized so concurrent first calls cannot create two shared contexts.
     */
    public synchronized EvalContext getEvalContext()
    {
        if (sharedEvalContext == null)
        {
            sharedEvalContext = new FormulaEvaluator(this, reportSettings, formulaStore, getFormulaParser(), null, null);
        }
        return sharedEvalContext;
    }

    /**
     * One parser per syntax is cached, created on first request with code 1002 for SQL syntax and
     * 1001 otherwise.
     */
    public final FormulaParser2 getParser(boolean useSqlFormulaSyntax)
    {
        if (useSqlFormulaSyntax)
        {
            if (trueParser == null)
            {
                trueParser = FormulaParser2.create(1002, this);
            }
            return trueParser;
        }
        else
        {
            if (falseParser == null)
            {
                falseParser = FormulaParser2.create(1001, this);
            }
            return falseParser;
        }
    }

    @Override
    public Locale getUserLocale()
    {
        // Taken from the renderer's defaultLocale.
        return reportSettings.defaultLocale;
    }

    @Override
    public Locale getFormulaLocale()
    {
        // Taken from the renderer's fallbackLocale.
        return reportSettings.fallbackLocale;
    }

    @Override
    public Locale getDatabaseLocale()
    {
        // Taken from the renderer's locale field.
        return reportSettings.locale;
    }

    @Override
    public UserFunctionDefinition getUserFunction(String name)
    {
        // The cast expects every function the report's fields return to be a
        // UserFunctionDefinition; a null result passes through as null.
        return (UserFunctionDefinition)reportSettings.getFields().getFunction(name);
    }

    /**
     * @param name of the field
     */
    public void validateName(String name)
    {
        if (name == null || name.length() == 0)
        {
            ArgumentErrors.invalidArgumentException("null", "name", null);
        }
        try
        {
            // The name must tokenize to exactly two tokens, the first of type 301, under both of
            // the tokenizer codes that getParser uses for its two syntaxes.
            List<ParserToken> tokens = Tokenizer.create(1001).tokenize(name);

            if (tokens.size() != 2 || tokens.get(0).getType() != 301)
            {
                throw ArgumentErrors.invalidArgumentException(name, "name", null);
            }
            tokens = Tokenizer.create(1002).tokenize(name);

            if (tokens.size() != 2 || tokens.get(0).getType() != 301)
            {
                throw ArgumentErrors.invalidArgumentException(name, "name", null);
            }

        }
        catch (FormulaParserException error)
        {
            // A name the tokenizer cannot read at all is rejected the same way.
            throw ArgumentErrors.invalidArgumentException(name, "name", null);
        }
        // Names of built-in functions and names that SignaturesAndMapping maps to a symbol are
        // rejected as well.
        if (getFormulaParser().lookupFunction(name) != null)
        {
            throw ArgumentErrors.invalidArgumentException(name, "name", null);
        }
        if (SignaturesAndMapping.getSymbolForIdentifier(name) >= 0)
        {
            throw ArgumentErrors.invalidArgumentException(name, "name", null);
        }
    }

    /**
     * Built on first use; because it is transient, it is rebuilt after deserialization.
     */
    public FunctionFactory getFormulaParser()
    {
        if (formulaParser == null)
        {
            formulaParser = new FunctionFactory(this);
        }
        return formulaParser;
    }

    /**
     * For each holder that is formula data, highlights its formula and replaces every
     * user-function span whose text equals oldName, ignoring case, with newName; the formula is
     * written back only if something changed.
     */
    public void renameUserFunctionReferences(String oldName, String newName, ReferenceHolderContainer referenceHolderSource)
    {
        for (Object holder : referenceHolderSource.getReferenceHolders())
        {
            if (holder instanceof IFormulaData)
            {
                IFormulaData data = (IFormulaData)holder;
                Highlighter highlighter = Highlighter.getHighlighter(reportSettings.getEngine());
                List<Descriptor> decritors = highlighter.getHighlights(data, null);
                String formulaString = data.getFormula();
                boolean changed = false;
                int offset = 0;
                // Spans refer to the unchanged text, so offset adds up the length change of
                // earlier replacements; this needs descriptors in ascending start order, e.g.
                // renaming f to foo moves each later span by 2 per earlier replacement.
                int addLength = newName.length() - oldName.length();
                for (final Descriptor descriptor : decritors)
                {
                    if (descriptor.getType() == Descriptor.TYPE.userFunction
                        && oldName.equalsIgnoreCase(formulaString.substring(descriptor.getStart() + offset, descriptor.getStart() + descriptor.getLength() + offset)))
                    {
                        // replace
                        formulaString = formulaString.substring(0, descriptor.getStart() + offset) + newName
                            + formulaString.substring(descriptor.getStart() + descriptor.getLength() + offset);
                        offset += addLength;
                        changed = true;
                    }
                }
                if (changed)
                {
                    data.setFormula(formulaString);
                }

            }
        }
    }

}
