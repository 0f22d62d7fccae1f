package com.inet.report.formula.parser;

import com.inet.report.FormulaField;
import com.inet.report.ReportException;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.VariableMap;
import com.inet.report.formula.VariableReference;
import com.inet.report.formula.ast.LocalVariable;
import com.inet.report.formula.ast.NamedVariable;
import com.inet.report.formula.parser.profiles.ProfileChecker;
import com.inet.report.formula.parser.profiles.ProfileRegistry;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.ArgumentErrors;

import java.util.HashMap;
import java.util.List;

/**
 * A context for the parsing.
 */
public class ParserContext {

    private EvalContext context;
    private FormulaParser functionFactory;
    /**
     * Variables declared during this parse, keyed by their possibly lowercased name. It stays null
     * until the first declaration, and resolveVariable treats null as "nothing declared".
     */
    private HashMap<String, LocalVariable> variables;
    private List<Token> tokens;
    private ParserFactory tokenizer;
    private ProfileChecker profile = ProfileRegistry.DEFAULT_CHECKER;

    /**
     * Creates a new instance of ParserContext with all parameters set
     * 
     * @param context with information about variables, return type... which are used while parsing.
     * @param functionFactory to find the function for the FormulaNames.
     * @param profile The profile to use. If null the default mode will be used.
     */
    public ParserContext(EvalContext context, FormulaParser functionFactory, ProfileChecker profile) {
        this.context = context;
        // A null profile falls back to the default checker.
        this.profile = profile != null ? profile : ProfileRegistry.DEFAULT_CHECKER;
        if (functionFactory == null) {
            ArgumentErrors.nullArgument("functionFactory", null);
        }
        this.functionFactory = functionFactory;
        // Each new ParserContext clears the local variables of the EvalContext. The context must
        // not be null.
        context.clearLocalVariables();
    }
    
    /**
     * @return with information about variables, return type... which are used while parsing.
     */
    public EvalContext getContext() {
        return context;
    }

    /**
     * @return the tokens to parse
     */
    public List<Token> getTokens() {
        return tokens;
    }

    /**
     * @param tokens
     *            the tokens to parse
     */
    public void setTokens(List<Token> tokens) {
        this.tokens = tokens;
    }
    
    /**
     * @param tokenizer
     *            the tokenizer which tokenized the formula
     */
    public void setTokenizer(ParserFactory tokenizer) {
        this.tokenizer = tokenizer;
    }
    
    /**
     * @return the tokenizer which tokenized the formula
     */
    public ParserFactory getTokenizer() {
        return tokenizer;
    }

    /**
     * @param storageType
     *            The storage keyword token: SHARED, GLOBAL or LOCAL
     * @param valueType
     *            The variable type keyword token, e.g. STRINGVAR
     * @param array
     *            true if it is an array
     * @param startVal
     *            An initial value or null
     * @param references
     *            true if it is a call by reference
     * @param value
     *            The name of the variable to read
     * @return The declared variable.
     * @throws FormulaException
     *             if an formula error occurred
     */
    public NamedVariable declareVariable(int storageType, int valueType, boolean array, Evaluable startVal, boolean references, Token value) throws FormulaException {
        return declareVariable(storageType, valueType, array, startVal, references, value, false, false);
    }
    
    /**
     * @param storageType
     *            The storage keyword token: SHARED, GLOBAL or LOCAL
     * @param valueType
     *            The variable type keyword token, e.g. STRINGVAR
     * @param array
     *            true if it is an array
     * @param startVal
     *            An initial value or null
     * @param references
     *            true if it is a call by reference
     * @param value
     *            The name of the variable to read
     * @return The declared variable.
     * @param failIfExists if the declaration should fail if the variable exists.
     * @param caseSensitive if the variable is caseSensitive
     * @throws FormulaException
     *             if an formula error occurred
     */
    public NamedVariable declareVariable(int storageType, final int valueType, boolean array, Evaluable startVal, boolean references, Token value, boolean failIfExists, boolean caseSensitive) throws FormulaException {
        final String name;
        if (caseSensitive) {
            name = value.getText();
        } else {
            // toLowerCase() uses the default locale. Declarations and lookups must use the same
            // case-sensitivity setting to find each other.
            name = value.getText().toLowerCase();
        }
        // LOCAL maps to 0, GLOBAL to 1 and SHARED to 2. Any other storage id is treated as local.
        int scope = 0;
        switch (storageType) {
            case 602: // LOCAL
                scope = 0;
                break;
            case 601: // GLOBAL
                scope = 1;
                break;
            case 600: // SHARED
                scope = 2;
                break;
            default:
                scope = 0;
        }
        // Bit 128 marks by-reference and bit 256 marks an array. For example, an array of
        // STRINGVAR gives 11 | 256 = 267. Unknown type keywords give 0 before the flags are added.
        int existingType = valueTypeOf(valueType);

        if (references) {
            existingType = existingType | 128;
        }
        if (array) {
            existingType = existingType | 256;
        }
        LocalVariable existingVar = null;
        final VariableMap map;
        switch (storageType) {
            case 600: // SHARED
                map = context.getVariableScopes().getSharedVariables();
                break;
            case 601: // GLOBAL
                map = context.getVariableScopes().getGlobalVariables();
                break;
            default:
                map = context.getLocalVariables();
        }

        //Find in already declared local vars
        if (variables != null) {
            // A redeclaration in the same parse returns the earlier variable. This happens only
            // when failIfExists is false and the scope and full type, including the flags, match.
            existingVar = variables.get(name);
            if (existingVar != null) {
                if (failIfExists) {
                    throw FormulaParserException.create(ReportErrorCode.AlreadyDeclared, false, value, new Object[] { //
                        value.getText() });
                } else if (existingVar.getScope() != scope) {
                    throw FormulaParserException.create(ReportErrorCode.AlreadyDeclaredScope, false, value, new Object[] { //
                        value.getText() });
                }
                try {
                    if (existingVar.getValueType(context) != existingType) {
                        throw FormulaParserException.create(ReportErrorCode.AlreadyDeclaredType, false, value, new Object[] { //
                            value.getText() });
                    }
                } catch (ReportException e) {
                    throw FormulaParserException.create(e.getMessage(), false, value, e.getErrorCode());
                }
                return existingVar;
            }
        }

        // findVariable may drop an unused entry of another type from the map. In that case a fresh
        // variable is created below.
        LocalVariable existing = null;
        //Variable of the type may already exist
        existing = findVariable(name, map, existingType);
        //Variable exists and is from the same scope group. Type is different. Error.
        try {
            // Reaching this error implies the entry has at least one formula field, because
            // findVariable drops unused mismatching entries. get(0) therefore has an element.
            if (existing != null && existingType != 0 && existing.getValueType(context) != existingType) {
                throw FormulaParserException.create(ReportErrorCode.AlreadyDeclaredTypeGS, false, value, new Object[] {
                    value.getText(), ((FormulaField)existing.getFormulaFields().get(0)).getName() });
            }
        } catch (ReportException e) {
            if (e instanceof FormulaParserException) {
                throw (FormulaParserException)e;
            }
        }
        if (existing == null) {
            existing = new LocalVariable(existingType, name, array, scope);

            //Initial value
            if (startVal != null) {
                // The start value is set before initialize runs.
                existing.setStartValue(startVal, context);
            }
            try {
                // A failure here happens before the variable is added to the map, so the map is
                // left unchanged.
                existing.initialize(context);
            } catch (ReportException e) {
                throw FormulaParserException.create(e.getMessage(), false, value, e.getErrorCode());
            }
            //Put the new variable to the variable map
            map.addVariable(existing);
        }
        final FormulaField field = context.getFormulaField();
        // Records the current formula as a user only once. A used variable is never dropped by
        // findVariable.
        if (field != null && !existing.getFormulaFields().contains(field)) {
            existing.getFormulaFields().add(field);
        }
        // Runs on every declaration, including reuse of an existing shared or global variable.
        getProfile().checkVariable(existing);
        if (variables == null) {
            variables = new HashMap<String, LocalVariable>();
        }
        variables.put(name, existing);
        
        if (context.isInFunction()) {
            // inside a function only a reference with the valueType is returned
            VariableReference writeVar = new VariableReference(existingType, name, scope);
            // The reference gets the position of the name token for error reporting.
            writeVar.setPosition(value.getPosition());
            return writeVar;
        }
        return existing;
    }

    /**
     * @param type
     *            a variable type keyword token, e.g. STRINGVAR
     * @return the valueType for the type.
     */
    public int valueTypeOf(int type) {
        // Type keyword ids outside 610 to 616 give 0.
        int valueType = 0;
        switch (type) { //@formatter:off
            case 610: valueType = 11; break; // STRINGVAR
            case 611: valueType = 6; break; // NUMBERVAR
            case 612: valueType = 7; break; // CURRENCYVAR
            case 613: valueType = 9; break; // DATEVAR
            case 614: valueType = 10; break; // TIMEVAR
            case 615: valueType = 15; break; // DATETIMEVAR
            case 616: valueType = 8; break; // BOOLEANVAR
        } //@formatter:on
        return valueType;
    }

    private LocalVariable findVariable(String name, final VariableMap map, int existingType) {
        LocalVariable existing = map.get(name);
        if (existing != null) {
            // An entry is replaced only if no formula uses it and its type differs. Used entries
            // are kept, so the caller can report the conflict.
            if (existing.getFormulaFields().size() == 0 && existing.getValueType(null) != existingType) {
                //An unused variable of another type is dropped
                map.remove(name);
                existing = null;
            }
        }
        return existing;
    }

    /**
     * @param value with the name of the variable
     * @param caseSensitive if the variable is caseSensitive
     * @throws FormulaParserException
     *             if there is no such variable
     * @return LocalVariable with the name value that is visible for this expression
     */
    public NamedVariable resolveVariable(Token value, boolean caseSensitive) throws FormulaParserException {
        // Only names declared in this parse resolve.
        if (variables == null) {
            throw FormulaParserException.create(ReportErrorCode.UnknownVariable, false, value, new Object[] { //
                value.getText() });
        }
        String name;
        if (caseSensitive) {
            name = value.getText();
        } else {
            name = value.getText().toLowerCase();
        }
        LocalVariable variable = variables.get(name);
        if (variable != null) {
            if (context.isInFunction()) {
                // inside a function only a reference with the valueType is returned
                return new VariableReference(variable.getValueType(context), name, variable.getScope());
            }
            return variable;
        }

        // A global or shared variable that exists elsewhere must still be declared in this
        // formula. Globals are checked first, so a name present in both scopes reports the global
        // error.
        if (context.getVariableScopes().getGlobalVariables().get(name) != null) {
            throw FormulaParserException.create(ReportErrorCode.GlobaVariableHasToBeDeclared, false, value,
                    new Object[] { //
                        value.getText() });
        }
        if (context.getVariableScopes().getSharedVariables().get(name) != null) {
            throw FormulaParserException.create(ReportErrorCode.SharedVariableHasToBeDeclared, false, value,
                    new Object[] { //
                        value.getText() });
        }
        throw FormulaParserException.create(ReportErrorCode.UnknownVariable, false, value, new Object[] { //
            value.getText() });
    }
    
    /**
     * @return the function factory.
     */
    public FormulaParser getFunctionFactory() {
        return functionFactory;
    }

    /**
     * @return the profile to check the formula parser
     */
    public ProfileChecker getProfile() {
        return profile;
    }

    /**
     * @return the mode in which the formula is compiled or evaluated
     */
    public int getEvaluationMode() {
        return this.context.getRecursionDepth();
    }
}
