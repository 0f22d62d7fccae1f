package com.inet.report.formula.parser;

import com.inet.report.FormulaField;
import com.inet.report.ReportException;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.Variable;
import com.inet.report.formula.VariableMap;

import java.util.HashMap;
import java.util.List;

/**
 * This class represents all context information which come with the
 * tokens on the current parsing state. In detail this includes:
 * <ul>
 *   <li>The evaluation context.</li>
 *   <li>The syntax.</li>
 *   <li>The localy declared variables.</li>
 * </ul>
 */
public class ParseContext {

    /**
     * The function builder passed in by the parser.
     */
    private FunctionBuilder constants;
    /**
     * This formula is needed for the evaluation context.
     */
    private EvalContext formula;

    /**
     * This variables are declared in this script or formula parsing state.
     */
    private HashMap variables;

    /**
     * The syntax used.
     */
    private Tokenizer syntax;

    /**
     * The tokens of the text.
     */
    private List tokens;

    /**
     * Creates a new parse context. The evaluation context is used to
     * register the new variables. 
     * @param formula The evaluation context.
     */
    ParseContext( EvalContext formula, Tokenizer syntax, FunctionBuilder constants )
    {
        this.formula = formula;
        this.syntax = syntax;
        this.constants = constants;
        // Makes sure the formula has a local variable map, because local declarations are stored
        // there.
        if( this.formula.formulaField.localvar == null )
        {
            this.formula.formulaField.localvar = new VariableMap();
        }
        this.variables = new HashMap();
    }

    /**
     * Resets the context to enable parsing next formula.
     */
    public void reset()
    {
        // Clears both the declarations of this parse and the formula's local variables, so the
        // next formula starts empty.
        variables.clear();
        if( formula.formulaField.localvar != null )
        {
            formula.formulaField.localvar.clear2();
        }
        else
        {
            formula.formulaField.localvar = new VariableMap();
        }
    }

    /**
     * Parses <code>text</code> and fills tokens of this context with the result.
     * @param text The text to parse.
     * @throws FormulaParserException if some thing went wrong.
     */
    public void parse( String text ) throws FormulaParserException
    {
        // The tokenizer is replaced with a new one of the same syntax on every parse, so no line
        // or token state carries over.
        if( syntax instanceof FormulaLexer )
        {
            this.syntax = Tokenizer.create( 1001 );
        }
        else
        {
            this.syntax = Tokenizer.create( 1002 );
        }
        tokens = syntax.tokenize( text );
    }

    /**
     * @return the formula, never <code>null</code>.
     */
    public EvalContext getFormula()
    {
        return formula;
    }

    /**
     * @return the syntax
     */
    public Tokenizer getSyntax()
    {
        return syntax;
    }

    /**
     * Returns the tokens, filled by {@link #parse(String)}.
     */
    public List getTokens()
    {
        return tokens;
    }

    /**
     * @return the constants
     */
    public FunctionBuilder getConstants()
    {
        return constants;
    }

    /**
     * Delegates to {@link #declareVariable(int, int, boolean, FormulaNode, boolean, Token, boolean, boolean)} with
     * <code>checkNotExists</code> and <code>caseSensitive</code> set to <code>false</code>.
     */
    public Variable declareVariable( final int scope, final int type, final boolean isArray,
                                     final FormulaNode value, boolean initialized, Token token )
            throws FormulaParserException
    {
        return declareVariable( scope, type, isArray, value, initialized, token, false, false );
    }

    /**
     * Declares a variable in the given scope. If the variable was already declared in this context with the same
     * scope and type, the existing variable is returned.
     * 
     * @param scope the variable scope
     * @param type the variable type
     * @param isArray <code>true</code> by arrays
     * @param value the initial value, can be <code>null</code> - e.g. if the variable will be assigned later 
     * @param initialized whether the declaration is an assignment as well
     * @param token token that initialized the declaration - it's required for error messages
     * @param checkNotExists if <code>true</code> an error occurs if the variable was already declared, otherwise it's an error if the scope or type
     *        differs
     * @param caseSensitive whether variable names are case sensitive
     * @return The variable, never <code>null</code>.
     * @throws FormulaParserException
     */
    public Variable declareVariable( final int scope, final int type, final boolean isArray,
                                     final FormulaNode value, boolean initialized, Token token, boolean checkNotExists,
                                     boolean caseSensitive ) throws FormulaParserException
    {
        final String name;
        if( caseSensitive )
        {
            name = token.getText();
        }
        else
        {
            // Unless caseSensitive is set, names are lower-cased, so "X" and "x" are the same
            // variable.
            name = token.getText().toLowerCase();
        }
        final int varScope;
        // Token scope 600 maps to 2 (shared), 601 to 1 (global), and everything else to 0 (local).
        switch( scope )
        {
            case 600 :
                varScope = 2;
                break;
            case 601 :
                varScope = 1;
                break;
            case 602 :
                varScope = 0;
                break;
            default :
                varScope = 0;
                break;
        }
        final int varType;
        switch( type )
        {
            case 610 :
                varType = 11;
                break;
            case 611 :
                varType = 6;
                break;
            case 612 :
                varType = 7;
                break;
            case 613 :
                varType = 9;
                break;
            case 614 :
                varType = 10;
                break;
            case 615 :
                varType = 15;
                break;
            case 616 :
                varType = 8;
                break;
            default :
                varType = 0;
                break;
        }
        // The type code is built by flags: 128 is added when the declaration is also an
        // assignment, and 256 for arrays. For example, an initialized array of token type 611
        // gives 6 + 128 + 256 = 390.
        final int modifiedType;
        if( initialized )
        {
            modifiedType = varType + 128;
        }
        else
        {
            modifiedType = varType;
        }
        final int modType;
        if( isArray )
        {
            // convert <type> into <type>[]
            modType = modifiedType + 256;
        }
        else
        {
            // no array
            modType = modifiedType;
        }
        final VariableMap map;
        switch( scope )
        {
            case 600 :
                map = formula.getVariableScopes().getSharedVariables();
                break;
            case 601 :
                map = formula.getVariableScopes().getGlobalVariables();
                break;
            default :
                map = formula.formulaField.localvar;
                break;
        }

        // check 1st if the variable has already been declared for the given scope
        Variable var = (Variable)variables.get( name );
        // A second declaration in the same parse is allowed only with the same scope and type
        // code. In that case the existing variable is returned.
        if( var != null ) // throw error
        {
            if( checkNotExists )
            {
                throw FormulaParserException.create( "AlreadyDeclared", false, token, new Object[]{ token.getText()} ); //$NON-NLS-1$
            }
            else if( var.getScope() != varScope )
            {
                throw FormulaParserException.create( "AlreadyDeclaredScope", false, token, new Object[]{ token.getText()} ); //$NON-NLS-1$
            }
            else
            {
                try
                {
                    if( var.getValueType( formula ) != modType )
                    {
                        throw FormulaParserException.create( "AlreadyDeclaredType", false, token,
                                                             new Object[]{ token.getText()} ); //$NON-NLS-1$
                    }
                    else
                    // do not register it again
                    {
                        return var;
                    }
                }
                catch( ReportException e )
                {
                    throw FormulaParserException.create( e.getMessage(), false, token, e.getErrorCode() );
                }
            }
        }

        // check if a variable with the same name is already known in the map
        Variable knownType = null;
        // An existing variable in the target map must have the same type code. Unreferenced
        // variables with a different type are dropped by findVariable instead.
        knownType = findVariable( name, map, modType );
        try
        {
            if( knownType != null )
            {
                int valueType = knownType.getValueType( formula );
                if( valueType != modType )
                {
                    // There already exist a global or script variable!
                    // Type differs, throw error
                    throw FormulaParserException.create( "AlreadyDeclaredTypeGS", false, token,
                                                         new Object[]{ token.getText(),
                                                                      ( (FormulaField)knownType.getReferences().get( 0 ) ).getName() } ); //$NON-NLS-1$
                }
            }
        }
        catch( ReportException e )
        {
            // Can't calculate type now, ignore
            if( e instanceof FormulaParserException )
            {
                // Throw the given exception instead of general type
                throw ( (FormulaParserException)e );
            }
        }

        // No such variable, create and register a new one
        if( knownType == null )
        {
            knownType = new Variable( modType, name, isArray, varScope );
            if( value != null )
            {
                knownType.setInitializer( value );
            }
            try
            {
                knownType.initialize( formula );
            }
            catch( ReportException e )
            {
                throw FormulaParserException.create( e.getMessage(), false, token, e.getErrorCode() );
            }
            map.put( knownType );
        }

        // register the current formula as a reference of the variable
        FormulaField ff = formula.formulaField;
        // Only named formulas are recorded as references, and never twice.
        if( ff != null && !knownType.getReferences().contains( ff ) && ff.getName() != null )
        {
            knownType.getReferences().add( ff );
        }

        // Remembers the declaration for this parse so that resolveVariable can find it.
        variables.put( name, knownType );
        return knownType;
    }

    /**
     * Find variable with name. Check the values type to value_type;
     * @param name
     * @param map
     * @param value_type
     * @return null if an unreferenced variable's value_type does not match or no variable with name found.
     */
    private Variable findVariable( String name, VariableMap map, int value_type )
    {
        Variable var = map.getVariable( name );
        try
        {
            // Only a variable that no formula references may be dropped, and only when its type
            // differs.
            if( var != null && var.getReferences().size() == 0 )
            {
                int valueType = var.getValueType( null );
                if( valueType != value_type )
                {
                    // does not exist in this context, remove unused variable.
                    map.remove2( name );
                    var = null;
                }
            }
        }
        catch( ReportException e )
        {
            // Can't calculate type now, ignore
        }

        return var;
    }

    /**
     * Searches a variable with the given token content.
     * 
     * @param token The token to resolve (also this tokens text is used)
     * @param caseSensitive Variable names are case sensitive
     * @return The found variable, never <code>null</code>.
     * @throws FormulaParserException if no such variable was found.
     */
    public Variable resolveVariable( Token token, boolean caseSensitive ) throws FormulaParserException
    {
        // 1st look for a local variable
        final String name;
        if( caseSensitive )
        {
            name = token.getText();
        }
        else
        {
            name = token.getText().toLowerCase();
        }
        // Only variables declared in the current parse resolve. Global and shared variables must
        // be declared again first, and get a dedicated error if they are not.
        Variable var = (Variable)variables.get( name );
        if( var != null )
        {
            return var;
        }

        // 2nd check, whether a matching global / shared variable exists, but hasn't been declared
        VariableMap vmap = formula.getVariableScopes().getGlobalVariables();
        if( vmap.getVariable( name ) != null )
        {
            throw FormulaParserException.create( "GlobaVariableHasToBeDeclared", false, token,
                                                 new Object[]{ token.getText()} ); //$NON-NLS-1$
        }
        vmap = formula.getVariableScopes().getSharedVariables();
        if( vmap.getVariable( name ) != null )
        {
            throw FormulaParserException.create( "SharedVariableHasToBeDeclared", false, token,
                                                 new Object[]{ token.getText()} ); //$NON-NLS-1$
        }

        // no variable registered
        throw FormulaParserException.create( "UnknownVariable", false, token, new Object[]{ token.getText()} ); //$NON-NLS-1$
    }

}
