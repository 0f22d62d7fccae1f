package com.inet.report.formula;

import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.EngineInfo;
import com.inet.report.Field;
import com.inet.report.Fields;
import com.inet.report.FieldErrors;
import com.inet.report.FormulaField;
import com.inet.report.FormulaInstance;
import com.inet.report.Group;
import com.inet.report.ReferenceHolder;
import com.inet.report.ReferenceHolderRegistry;
import com.inet.report.ReportComponent;
import com.inet.report.ReportComponentUtils;
import com.inet.report.ReportContext;
import com.inet.report.ReportDataSource;
import com.inet.report.ReportException;
import com.inet.report.ReportGroups;
import com.inet.report.Section;
import com.inet.report.SummaryField;
import com.inet.report.formula.ast.AstErrors;
import com.inet.report.formula.ast.FieldReference;
import com.inet.report.formula.ast.FormulaVariable;
import com.inet.report.formula.ast.LiteralNode;
import com.inet.report.formula.ast.LocalScopeNode;
import com.inet.report.formula.ast.LoopNode;
import com.inet.report.formula.ast.PhaseConstant;
import com.inet.report.formula.highlighter.Descriptor;
import com.inet.report.formula.highlighter.Highlighter;
import com.inet.report.formula.javafunctions.ConfigBasedMethodProvider;
import com.inet.report.formula.javafunctions.MethodProvider;
import com.inet.report.formula.parser.FormulaExpressionParser;
import com.inet.report.formula.parser.FormulaLexer;
import com.inet.report.formula.parser.FormulaParser;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.SignaturesAndMapping;
import com.inet.report.formula.parser.Token;
import com.inet.report.formula.userfunctions.FormulaUserFunction;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.renderer.thread.RenderSessionHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Contains all type information for a ReportContext. Is used to verify all used variables and to evaluate them.
 */
public class ValueTypes implements FormulaContext, Serializable {

    private final ReportContext<?> reportContext;

    private final AstErrors formulaTree;

    /**
     * Transient parser, created on first request, so it is null again after deserialization until
     * requested.
     */
    private transient FormulaParser fullParser;

    private transient FormulaParser basicParser;

    /**
     * Internal summary fields created through this context, each held once (see
     * trackSummaryField).
     */
    private final ArrayList<SummaryField> summaryFields = new ArrayList<>();

    private final VariableScopes symbolTables;

    /**
     * Stays null until the first translation key is indexed.
     */
    private Set<String> translationKeys;
    
    /**
     * Built lazily under the lock of getEvalContext and then reused.
     */
    private EvalContext cachedEvalContext;
    
    /**
     * Transient; getParseContext recreates it when it is null.
     */
    private transient FormulaExpressionParser parseContext;

    private MethodProvider methodProvider;
    
    /**
     * Service classes handed to the method provider. The try keeps Engine registered even when the
     * servlet classes cannot be loaded.
     */
    public static final Set<Class<?>> serviceClasses = new HashSet<Class<?>>(){{
       add(Engine.class);
       try {
           add(HttpSession.class);
           add(HttpServletRequest.class);
       } catch( Throwable t) {}
    }};
    
    /**
     * @param parent the report context
     * @param symbolTable the symbol table to use
     */
    public ValueTypes(ReportContext<?> parent, VariableScopes symbolTable) {
        this.reportContext = parent;
        this.symbolTables = symbolTable;
        // The formula tree is bound to this context and is shared by every engine created here.
        this.formulaTree = new AstErrors(this);
        
        // Default provider. setMethodProvider(null) rebuilds the same default.
        this.methodProvider = new ConfigBasedMethodProvider(EngineInfo.getConfig(), serviceClasses);
    }

    /**
     * Gets the expected evaluation time for an parsed AST evaluable node.
     */
    public static int getEvaluateTimeOf(Evaluable eval) {
        // Returns -1 for null input, for a node without a phase constant, or when reading the
        // constant fails.
        if (eval == null) {
            return -1;
        }
        
        // A local scope is unwrapped once, so the check below looks at its expression.
        if(eval instanceof LocalScopeNode) {
            eval = ((LocalScopeNode)eval).getExpression();
        }
        
        if (eval instanceof PhaseConstant) {
            try {
                return eval.getEvaluateTime(null);
            } catch (ReportException e) {
                return -1;
            }
        }

        if (eval instanceof LoopNode) {
            LoopNode loop = (LoopNode) eval;
            // Only the first PhaseConstant child counts. The children after it are never looked
            // at.
            for (int c = 0; c < loop.size(); c++) {
                if (loop.getChildren()[c] instanceof PhaseConstant) {
                    try {
                        return loop.getChildren()[c].getEvaluateTime(null);
                    } catch (ReportException e) {
                        return -1;
                    }
                }
            }
        }

        return -1;
    }

    @Override
    public void removeFormulaReferences(FormulaField formulaField) {
        // Any scope may be null and is then skipped. Only the field's back-references are removed;
        // the variables themselves stay.
        LocalVariableMap formulaScope = symbolTables.getFormulaScope();
        LocalVariableMap groupScope = symbolTables.getGroupScope();
        LocalVariableMap summaryScope = symbolTables.getSummaryScope();
        if (formulaScope != null) {
            for (FormulaVariable variable : formulaScope.values()) {
                variable.getReferencingFields().remove(formulaField);
            }
        }
        if (groupScope != null) {
            for (FormulaVariable variable : groupScope.values()) {
                variable.getReferencingFields().remove(formulaField);
            }
        }
        if (summaryScope != null) {
            for (FormulaVariable variable : summaryScope.values()) {
                variable.getReferencingFields().remove(formulaField);
            }
        }

    }

    /**
     * Parses and evaluates a formula text.
     *
     * @param formulaField Text of the formula
     * @param basicSyntax true if formula should be evaluated with basic syntax rules
     * @param field Field object of the formula, can be <code>null</code>.
     * @param data other data needed to execute the formula
     * @return evaluated formula
     * @throws ReportException thrown in case of evaluation errors
     */
    public Object evaluateFormula(String formulaField, boolean basicSyntax, Field field, Object data) throws ReportException {
        // Parses the text anew on every call, with evaluate time 0 and null behaviour 0.
        return parseFormulaWithDefaults(formulaField, basicSyntax, 0, data, field).eval();
    }

    /**
     * Convert the evaluate time into a user readable string.
     */
    public static String getEvaluateTimeString(int evaluateTime) {
        switch (evaluateTime) {
        case 0:
            return "before reading records";
        case 1:
            return "while reading records";
        case 2:
            return "while printing records";
        default:
            return "unknown evaluate time " + evaluateTime;
        }
    }

    /**
     * Convert a value type int into its string representation.
     */
    public static String getValueTypeString(int valueType) {
        // -1 has every bit set, so it must be handled before masking.
        if (valueType == -1)
            return "UNKNOWN TYPE";

        String res = "";
        // The range and array flags are masked off to pick the base name and appended
        // afterwards. For example, 0x106 gives "NumberArray", 0x186 gives "NumberRangeArray" and
        // 0x180 gives "RangeArray". Field type names are returned without a suffix.
        switch ((valueType) & 0xC7F) {
        case 0:
            if (ValueTypes.isRangeArrayType(valueType)) {
                return "RangeArray";
            }
            if (ValueTypes.isArrayType(valueType)) {
                return "Array";
            }
            if (ValueTypes.isRangeType(valueType)) {
                return "Range";
            }
            return "No return value";
        case 6:
            res += "Number";
            break;
        case 7:
            res += "Currency";
            break;
        case 8:
            res += "Boolean";
            break;
        case 9:
            res += "Date";
            break;
        case 10:
            res += "Time";
            break;
        case 11:
            res += "String";
            break;
        case 14:
            res += "Binary";
            break;
        case 15:
            res += "Datetime";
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
            res += "Object";
            break;
        case 1044:
            return "Object Field";
        case 2048:
            res += "Null";
            break;
        default:
            break;
        }

        // A range array also sets the array bit, so the combined case must be tested first.
        if (ValueTypes.isRangeArrayType(valueType)) {
            res += "RangeArray";
        } else if (ValueTypes.isArrayType(valueType)) {
            res += "Array";
        } else if (ValueTypes.isRangeType(valueType)) {
            res += "Range";
        }
        return res;
    }

    /**
     * convenience for getValueType() 
     * @param valueType the type 
     * @return true if the value is an Array
     */
    public static final boolean isArrayType(int valueType) {
        // The explicit -1 check is needed because -1 & 0x100 is non-zero.
        if (valueType == -1) {
            return false;
        }
        return (valueType & 0x100) > 0;
    }

    /**
     * convenience for getValueType() 
     * @param valueType the type 
     * @return true if the value is a range
     */
    public static final boolean isRangeType(int valueType) {
        // The explicit -1 check is needed because -1 & 0x80 is non-zero.
        if (valueType == -1) {
            return false;
        }
        return (valueType & 0x80) > 0;
    }

    /**
     * convenience for getValueType() 
     * @param valueType the type
     * @return true if the value is a range and an array
     */
    public static final boolean isRangeArrayType(int valueType) {
        if (valueType == -1) {
            return false;
        }
        // 384 is 0x180, so both the range bit and the array bit must be set.
        return (valueType & 0x180) == 384;
    }
    

    /**
     * Registers the variables of the update in the formula and group scope.
     */
    public void registerSymbols(SymbolTableUpdate symbolTableUpdate){
        // Unlike removeFormulaReferences, this expects both scopes to be non-null.
        symbolTables.getFormulaScope().addVariables(symbolTableUpdate.formulaVariables);
        symbolTables.getGroupScope().addVariables(symbolTableUpdate.groupVariables);
    }

    /**
     * Removes the variables of the update from the formula and group scope.
     */
    public void unregisterSymbols(SymbolTableUpdate symbolTableUpdate){
        symbolTables.getFormulaScope().removeVariables(symbolTableUpdate.formulaVariables);
        symbolTables.getGroupScope().removeVariables(symbolTableUpdate.groupVariables);
    }
    
    /**
     * Registers a formula context as handler in the formula scope.
     * 
     * @throws ReportException if the registration fails
     */
    public void registerFormulaHandler() throws ReportException{
        // The handler context is created without data and without a field.
        symbolTables.getFormulaScope().addHandler(createFormulaForParser(getParseContext(), null, null), 1);
    }
    

    /**
     * Gets a list containing all fields that referenced a FormulaVariable.
     */
    public FormulaField[] getVariableReferences(String name) {
        // Collects from all three scopes, so a field that references same-named variables in
        // several scopes appears more than once.
        ArrayList<FormulaField> fields = new ArrayList<>();
        FormulaVariable formulaTable = symbolTables.getFormulaScope().getVariable(name);
        if (formulaTable != null) {
            fields.addAll(formulaTable.getReferencingFields());
        }

        formulaTable = symbolTables.getGroupScope().getVariable(name);
        if (formulaTable != null) {
            fields.addAll(formulaTable.getReferencingFields());
        }

        formulaTable = symbolTables.getSummaryScope().getVariable(name);
        if (formulaTable != null) {
            fields.addAll(formulaTable.getReferencingFields());
        }

        ArrayList<Section> sections = null;
        // remove all referencing fields that are no formula fields and whose element is no longer in the report
        for (int i = fields.size() - 1; i >= 0; i--) {
            FormulaField formulaField = fields.get(i);
            if (reportContext.getFields().getFormulaField(formulaField.getName()) == null) {
                // Sections are fetched at most once, and only when a non-report formula is met.
                if (sections == null) {
                    sections = reportContext.getSections();
                }
                // the formula field is not one of the report's formula fields, so it must be a property formula
                // which is kept only if its element is still in the report
                ReportComponent elementOfFormula = formulaField.getElementOfPropertyFormula(); 
                // indexOf covers property formulas of sections themselves. containsElement covers
                // elements placed directly in a section.
                if (sections.indexOf(elementOfFormula) > -1 || 
                        (elementOfFormula instanceof Element && containsElement(sections, (Element)formulaField.getElementOfPropertyFormula()))) {
                    // found the property formula still in the report
                    // so we keep it
                    continue;
                }
                // not found remove it from the list
                fields.remove(i);
            }
        }

        return fields.toArray(new FormulaField[fields.size()]);
    }

    /*
     * checks if the passed element is contained in the list of sections
     */
    private boolean containsElement(ArrayList<Section> sections, Element element) {
        // Only each section's direct getElements() are searched.
        for (Section section : sections) {
            // look on each section if we have the element in the list
            Element[] sectionElements = section.getElements();
            for (Element sectionElement : sectionElements) {
                if (element.equals(sectionElement)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    @Override
    public VariableScopes getVariableScopes() {
        return symbolTables;
    }

    @Override
    public SummaryField createSummaryField(FieldReference fieldReference, FormulaEnvironment environment) throws ReportException {
        String fieldName;
        String fieldRefPrefixed;
        // The second field is either a Field object or a prefixed name string.
        if (fieldReference.getField2() instanceof Field) {
            fieldName = ((Field) fieldReference.getField2()).getName();
            fieldRefPrefixed = ((Field) fieldReference.getField2()).getRefName();
        } else {
            fieldName = trimFieldPrefix((String)fieldReference.getField2(), ReportContext.getFieldType((String)fieldReference.getField2()));
            fieldRefPrefixed = (String)fieldReference.getField2();
        }
        Fields fields = reportContext.getFields();
        String table2ndRefPrefixed = fieldReference.getTableName();
        String groupRefPrefixed = fieldReference.getGroup();
        String table2ndRef = trimFieldPrefix(table2ndRefPrefixed, ReportContext.getFieldType(table2ndRefPrefixed));
        String groupRef = trimFieldPrefix(groupRefPrefixed, ReportContext.getFieldType(groupRefPrefixed));
        int dataSource = fieldReference.getDataSource();
        // The index expression is evaluated now. A failing or non-numeric result becomes 0, and
        // 2.7 becomes 2.
        int summaryNth = evaluateSummaryNth(fieldReference.getIndexExpression());
        int nth = fieldReference.getNth();
        // The name is generated before the existence check, even when an existing summary field
        // ends up being reused.
        String baseName = generateUniqueName(fieldReference.getDataSource(), fields, fieldRefPrefixed, table2ndRef, groupRef);

        ReportException groupException = null;
        Group group = null;
        // A failed group lookup is deferred. It is thrown only when a new summary field has to be
        // created, so an existing match is still returned.
        try {
            group = findGroup(environment, groupRefPrefixed, nth);
        } catch (ReportException ex) {
            // thrown only if a new summary field has to be created
            groupException = ex;
        }
        if(group!=null) {
            // The found group's section replaces nth both in the field reference and in the lookup
            // below.
            fieldReference.setNth(group.getSectionWillBePrinted());
            nth = group.getSectionWillBePrinted();
        }
        
        // A summary field is reused only if datasource, field name, second table, group,
        // summaryNth and nth all match.
        SummaryField summaryField = fields.sumFieldExists(fieldReference.getDataSource(), fieldName, table2ndRef, groupRef, summaryNth, nth);
        if (summaryField == null) {
            // The field checks come before the deferred group error, so a missing field is
            // reported first.
            Field field = reportContext.findField(true, fieldRefPrefixed);
            if (field == null) {
                throw FormulaException.create(ErrorCode.FieldRequired, environment);
            }

            Field table2nd = null;
            if (table2ndRefPrefixed != null) {
                table2nd = reportContext.findField(true, table2ndRefPrefixed);

                if (table2nd == null) {
                    throw FormulaException.create(ErrorCode.FieldRequired, environment);
                }
            }

            if (groupException != null) {
                throw groupException;
            }
            
            summaryField = fields.addSummaryField(field, dataSource, baseName);
            summaryField.setSummaryNth(summaryNth);
            
            if (table2nd != null) {
                summaryField.setField2nd(table2nd);
            }
            if (group != null) {
                summaryField.setGroup(group);
            }
            ReportComponentUtils.setSummaryEnabled(summaryField, true);
        }
        // Only internal summary fields are tracked in summaryFields.
        if (summaryField.isInternalField()) {
            trackSummaryField(summaryField);
        }

        return summaryField;
    }

    private Group findGroup(FormulaEnvironment environment, String groupRefPrefixed, int nth) throws ReportException {
        Group group = null;
        // Without a group name the result is null and no error is raised.
        if (groupRefPrefixed != null) {
            Field groupField = reportContext.findField(true, groupRefPrefixed);

            if (groupField == null) {
                throw FormulaException.create(ErrorCode.FieldRequired, environment);
            }
            // look for a group of this field with the given section
            group = findGroupWithSection(reportContext, groupField, nth);
            if (group == null) {
                // without a section the field must belong to exactly one group,
                // otherwise an exception is thrown
                List<Group> groups = findGroupsForField(reportContext, groupField);
                // Exactly one group with nth -1 is used directly. Several groups with nth -1 need
                // a type. A given nth that matched no group, or no group at all, raises a
                // group-required error.
                if (groups.size() == 1 && nth == -1) {
                    group = groups.get(0);
                } else if (groups.size() > 1 && nth == -1) {
                    throw FormulaException.create(ErrorCode.GroupTypeRequired, environment, groupField.getName());
                } else {
                    if (nth != -1) {
                        String groupNthString = getGroupConditionName(nth);
                        throw FormulaException.create(ErrorCode.GroupRequiredWithType, environment, groupField.getName(), groupNthString);
                    } else {
                        throw FormulaException.create(ErrorCode.GroupRequired, environment, groupField.getName());
                    }
                }
            }
        }
        return group;
    }
    
    private String getGroupConditionName(int conditionType) {
        // Reverse lookup: the first entry with this value wins, and "Unknown" is returned when
        // none matches.
        for (Map.Entry<String, Integer> entry : SignaturesAndMapping.GROUP_CONDITION.entrySet()) {
            if (entry.getValue() == conditionType) {
                return entry.getKey();
            }
        }
        return "Unknown";
    }

    private void trackSummaryField(SummaryField field) {
        // The linear contains check keeps the list free of duplicates.
        if (!summaryFields.contains(field)) {
            summaryFields.add(field);
        }
    }
    
    private String trimFieldPrefix(String fieldName, int fieldType) {
        // A type below 1 or a null name gives null. Type 14 names are kept whole; any other name
        // loses its first character.
        if (fieldType < 1 || fieldName == null) {
            return null;
        } 
        if (fieldType == 14) {
            return fieldName;
        }
        // Strip "fieldtypeprefix"
        return fieldName.substring(1);
    }

    /**
     * A null expression and any evaluation failure both give 0.
     */
    private int evaluateSummaryNth(Evaluable indexExpression) {
        if (indexExpression == null) {
            return 0;
        }
        try {
            FormulaContextImpl ctx = createFormulaForParser(getParseContext(), null, null);
            Object result = indexExpression.eval(ctx);
            if (result instanceof Number == false) {
                return 0;
            }
            return ((Number) result).intValue();
        } catch(Exception ex) {
            return 0;
        }
    }

    private String generateUniqueName(int datasource, Fields fields, String baseNameField, String table2ndRef, String groupRef) {
        int run = 0;
        String baseName = null;
        String suffix = null;
        // Tries the plain name first, then appends " #1", " #2" and so on. For example, if "S" and
        // "S #1" exist, the result is "S #2".
        do {
            suffix = run == 0 ? "" : " #" + run;
            baseName = SummaryField.generateName(baseNameField, groupRef, datasource, table2ndRef) + suffix;
            run++;
        } while (fields.checkIfNameExists(11, baseName));

        return baseName;
    }

    private Group findGroupWithSection(ReportGroups groups, Field field, int section) throws ReportException {
        if (field == null) {
            return null;
        }

        for (int i = 0; i < groups.getGroupCount(); i++) {
            Group group = groups.getGroup(i);
            // The section must equal getSectionWillBePrinted, so nth -1 matches only groups whose
            // value is -1.
            if (group != null && group.getField() != null && group.getField().equals(field) && group.getSectionWillBePrinted() == section) {
                return group;
            }
        }
        return null;
    }

    private List<Group> findGroupsForField(ReportGroups groups, Field field) throws ReportException {
        List<Group> result = new ArrayList<>();
        if (field == null) {
            return result;
        }
        for (int i = 0; i < groups.getGroupCount(); i++) {
            Group group = groups.getGroup(i);
            if (group != null && group.getField() != null && group.getField().equals(field)) {
                result.add(group);
            }
        }
        return result;
    }

    /**
     * Gets all summary fields used by this context.
     */
    public ArrayList<SummaryField> getSummaryFields() {
        return summaryFields;
    }

    /**
     * Gets the formula tree for this ValueTypes.
     * @return the formula tree
     */
    public FormulaTree getFormulaTree() {
        return formulaTree;
    }

    @Override
    public void indexTranslationKey(Evaluable eval) {
        // Only literal nodes are indexed; each is evaluated in a fresh eval context. Non-string
        // results are ignored, and failures are only logged as a warning.
        if (eval != null && eval instanceof LiteralNode) {
            try {
                Object result = ((LiteralNode) eval).eval(createEvalContext());
                if (result != null && result instanceof String) {
                    if (translationKeys == null) {
                        translationKeys = new HashSet<>();
                    }
                    translationKeys.add((String)result);
                }
            } catch (ReportException e) {
                if(BaseUtils.isWarning()) {
                    BaseUtils.warning("Could not index translation key '"+eval+"'");
                }
            }
        }
    }

    public Set<String> getTranslationKeys() {
        return translationKeys;
    }

    @Override
    public final FormulaEvaluation parseFormula(IFormulaData formulaData, Object data, Field field) throws ReportException {
        ReportDataSource rds;
        // The data source of the render session is preferred whenever one exists.
        if(RenderSessionHolder.exists()) {
            rds = RenderSessionHolder.getSession().getDataSource(reportContext);
        } else {
            rds = reportContext.getDataSource();
        }
        // A new instance per call. It is bound before parsing, so the parse works on the bound
        // formula data.
        FormulaEngine fi = new FormulaInstance(rds, reportContext, field, data);
        fi.bind(formulaData);
        fi.parse();
        return fi;
    }
    
    /**
     * Create a new FormulaEngine Object with specific setting and bind a Object to it.
     * @param formulaText text of the formula
     * @param basicSyntax true if the engine should use BasicSyntax
     * @param evaluateTime if present the evaluate time for this FormulaEngine
     * @param nullBehavior the null behavior of this formula engine
     * @param data other data needed to execute the formula
     * @param field Field object this formula should be bound to, can be <code>null</code>.
     * @return the new FormulaEngine with set type and flags.
     * @throws ReportException if the formula engine could not be created
     */
    public final FormulaEngine createFormulaInstance(String formulaText, boolean basicSyntax, int evaluateTime, int nullBehavior, Object data, Field field) throws ReportException {
        // A fresh engine each call, sharing this context's formula tree and parse context.
        FormulaContextImpl formula = new FormulaContextImpl(this, reportContext, formulaTree, getParseContext(), data, field);
        formula.setFormulaType(evaluateTime);
        formula.setBasicSyntax(basicSyntax);
        formula.setFormulaText2(formulaText);
        formula.setNullBehavior(nullBehavior);
        return formula;
    }

    /**
     * Create a new FormulaEngine Object with specific setting and bind a Object to it, then parse the formula and return the evaluable to evaluate the formula object.
     * @param formulaText text of the formula
     * @param basicSyntax true if the engine should use BasicSyntax
     * @param evaluateTime if present the evaluate time for this FormulaEngine
     * @param nullBehavior the null behavor of this formula engine
     * @param data other data needed to execute the formula
     * @param field Field object this formula should be bound to, can be <code>null</code>.
     * @return the new FormulaEngine with set type and flags
     * @throws ReportException if the formula could not be parsed
     */    
    public final FormulaEvaluation parseFormulaInstance(String formulaText, boolean basicSyntax, int evaluateTime, int nullBehavior, Object data, Field field) throws ReportException {
        FormulaEvaluation foi = createFormulaInstance(formulaText, basicSyntax, evaluateTime, nullBehavior, data, field);
        foi.parse();
        return foi;
    }
        
    /**
     * parse the formula text and return the evaluable to evaluate the formula object.
     * @param formulaText text of the formula
     * @param basicSyntax true if the engine should use BasicSyntax
     * @param evaluateTime if present the evaluate time for this FormulaEngine
     * @param data other data needed to execute the formula
     * @param field Field object this formula should be bound to, can be <code>null</code>.
     * @return the new FormulaEngine with set type and flags.
     * @throws ReportException if the formula could not be parsed
     */
    public final FormulaEvaluation parseFormulaWithDefaults(String formulaText, boolean basicSyntax, int evaluateTime, Object data, Field field) throws ReportException {
        // Null behaviour 0 is the default here.
        return parseFormulaInstance(formulaText, basicSyntax, evaluateTime, 0, data, field);
    }

    
    public FormulaContextImpl createFormulaForParser(FormulaExpressionParser formulaExpressionParser, Object data, Field field){
        return new FormulaContextImpl(this, reportContext, formulaTree, formulaExpressionParser, data, field);
    }

    /**
     * Create a new EvalContext Object with basic setting.
     * @return the new EvalContext 
     */
    protected EvalContext createEvalContext() {
        // Unlike getEvalContext, this returns a new context on every call.
        return new FormulaContextImpl(this, reportContext, formulaTree, getParseContext(), null, null);
    }
    
    @Override
    public synchronized EvalContext getEvalContext() {
        // The lock ensures only one cached context is ever created.
        if(cachedEvalContext==null) {
            cachedEvalContext = new FormulaContextImpl(this, reportContext, formulaTree, getParseContext(), null, null);
        }
        return cachedEvalContext;
    }

    @Override
    public final FormulaParser getFormulaParser(boolean basic) {
        if (basic) {
            if (fullParser == null) {
                fullParser = FormulaParser.create(1002, this);
            }
            return fullParser;
        } else {
            if (basicParser == null) {
                basicParser = FormulaParser.create(1001, this);
            }
            return basicParser;
        }
    }
    
    @Override
    public Locale getReportLocale() {
        return reportContext.reportLocale;
    }

    @Override
    public Locale getNumberLocale() {
        return reportContext.numberLocale;
    }

    @Override
    public Locale getDateLocale() {
        return reportContext.dateLocale;
    }

    @Override
    public FormulaUserFunction getUserFunction(String formulaUserFunctionName) {
        return (FormulaUserFunction)reportContext.getFields().getFunction(formulaUserFunctionName);
    }

    @Override
    public void validateFunctionName(String name) {
        if (name == null || name.length() == 0) {
            FieldErrors.createArgumentError("null", "name", null);
        }
        try {
            // The name must lex to exactly two tokens, the first of type 301, under both lexer
            // versions 1001 and 1002. A lexer failure is reported as an argument error.
            List tokens = FormulaLexer.forVersion(1001).tokenize(name);
            if (tokens.size() != 2 || ((Token)tokens.get(0)).getType() != 301) {
                throw FieldErrors.createArgumentError(name, "name", null);
            }
            tokens = FormulaLexer.forVersion(1002).tokenize(name);
            if (tokens.size() != 2 || ((Token)tokens.get(0)).getType() != 301) {
                throw FieldErrors.createArgumentError(name, "name", null);
            }
        } catch (FormulaParserException e) {
            throw FieldErrors.createArgumentError(name, "name", null);
        }
        // The name must also not clash with an existing function or a known symbol.
        if(getParseContext().findFunction(name)!=null) {
            throw FieldErrors.createArgumentError(name, "name", null);
        }
        if(SignaturesAndMapping.getSymbolForIdentifier(name)>=0) {
            throw FieldErrors.createArgumentError(name, "name", null);
        }        
    }

    public FormulaExpressionParser getParseContext() {
        // Created lazily, because the field is transient and null after deserialization.
        if(parseContext==null) {
            parseContext = new FormulaExpressionParser(this);
        }
        return parseContext;
    }

    @Override
    public void replaceUserFunctionName(String oldName, String newName, ReferenceHolderRegistry registry) {
        for (ReferenceHolder holder : registry.getReferenceHolders()) {
            if (holder instanceof IFormulaData) {
                IFormulaData data = (IFormulaData)holder;
                List<Descriptor> list = Highlighter.getHighlighter(reportContext.getEngine()).getHighlights(data, null);
                String text = data.getFormula();
                // Highlight positions refer to the original text. delta adds up the length changes
                // of earlier replacements, which relies on the highlights being ordered by start.
                // For example, renaming "foo" to "foobar" moves the next match from 10 to 13.
                int lengthDelta = newName.length() - oldName.length();
                int delta = 0;
                boolean isChanged = false;
                for (Descriptor d : list) {
                    if (d.getType() == Descriptor.TYPE.userFunction) {
                        String name = text.substring(d.getStart() + delta, d.getStart() + d.getLength() + delta);
                        if (oldName.equalsIgnoreCase(name)) { // note: user function names are case-insensitive, so
                                                              // the function name might not exactly match
                            text = text.substring(0, d.getStart() + delta) + newName + text.substring(d.getStart() + d.getLength() + delta);
                            delta += lengthDelta;
                            isChanged = true;
                        }
                    }
                }
                // The formula is written back only when at least one name was replaced.
                if (isChanged) {
                    data.setFormula(text);
                }
            }
        }
    }

    /**
     * set a new Method provider, if it is null the default {@link ConfigBasedMethodProvider} is used
     * @param methodProvider the methodProvider to use or null for the default
     */
    public void setMethodProvider(MethodProvider methodProvider) {
        if(methodProvider!=null)  {
            this.methodProvider = methodProvider;
        } else {
            this.methodProvider = new ConfigBasedMethodProvider(EngineInfo.getConfig(), serviceClasses);
        }
        reportContext.setMethodProvider(methodProvider);
    }

    @Override
    public MethodProvider getMethodProvider() {
        return methodProvider;
    }
    
}
