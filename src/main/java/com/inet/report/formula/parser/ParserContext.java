package com.inet.report.formula.parser;

import com.inet.report.ExceptionFactory;
import com.inet.report.FormulaField;
import com.inet.report.ReportException;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.IFormulaRunner;
import com.inet.report.formula.VariableReference;
import com.inet.report.formula.Variables;
import com.inet.report.formula.ast.IVariable;
import com.inet.report.formula.ast.Variable;
import com.inet.report.formula.parser.profiles.ParserProfileFactory;
import com.inet.report.formula.parser.profiles.ParserProfileImpl;
import com.inet.report.i18n.ErrorCode;

import java.util.HashMap;
import java.util.List;

/**
 * Context for the parser.
 *
 */
public class ParserContext
{
    private IFormulaRunner formula;

    private FunctionFactory functionFactory;

    private HashMap<String, Variable> declaredVars;

    private List<Token> tokens;
    
    private Lexer lexer;
    
    private ParserProfileImpl profile = ParserProfileFactory.FORMULA_DEFAULT;

    
    /**
     * Creates a new parser context.
     *
     * @param formula the formula runner, see <code>Variable</code>
     * @param functionFactory the math functions, for example +,-.
     * @param profile the profile, or null for the default profile
     */
    public ParserContext(IFormulaRunner formula, FunctionFactory functionFactory, ParserProfileImpl profile )
    {
        this.formula = formula;
        // A null profile falls back to FORMULA_DEFAULT.
        this.profile = profile == null ? ParserProfileFactory.FORMULA_DEFAULT : profile;
        if (functionFactory == null)
        {
            // The result of this call is not thrown, so a null functionFactory still gets stored.
            ExceptionFactory.createArgumentIsEmptyException( "functionFactory", null );
        }
        this.functionFactory = functionFactory;
        // Every new context starts with the formula runner's local variables cleared, so nothing
        // from a previous parse remains.
        formula.clearLocalVariables();
    }

    /**
     * Remove context informations after a parser run.
     */
    public void clearContext()
    {
        if( this.declaredVars != null ) {
            declaredVars.clear();
        }
        formula.clearLocalVariables();

    }

    /**
     * @return the formula
     */
    public IFormulaRunner getFormula()
    {
        return formula;
    }

    public List<Token> getTokenList() {
        return tokens;
    }
    /**
     * @param tokens the tokens to set
     */
    public void setTokens( List<Token> tokens )
    {
        this.tokens = tokens;
    }
    
    public void setLexer( Lexer lexer )
    {
        this.lexer = lexer;
    }
    
    public Lexer getUsedLexer()
    {
        return lexer;
    }

    /**
     * Declare a new Variable
     *
     * @param mod  the declare modifier token
     * @param type the type token
     * @param dim  if it is a array
     * @param dimTokens the dim tokens for performance and errortokens
     * @param priv true if variable is private
     * @param nameToken  the token with the variable name
     * @return the declared Variable
     * @throws FormulaException on error
     */
    public IVariable declareVariable( int mod, int type, boolean dim, Evaluable dimTokens, boolean priv,
                                    Token nameToken ) throws FormulaException {
        return declareVariable( mod, type, dim, dimTokens, priv, nameToken, false, false );
    }

    /**
     * Declare a new Variable
     *
     * @param mod  the declare modifier token
     * @param type the type token
     * @param dim  if it is a array
     * @param dimTokens the dim tokens for performance and errortokens
     * @param priv true if variable is private
     * @param nameToken  the token with the variable name
     * @param replace if true, a variable already declared in this context is an error
     * @param doNotChangeCase if true then the variablename is not changed
     * @return the declared Variable
     * @throws FormulaException on error
     */
    public IVariable declareVariable( int mod, int type, boolean dim, Evaluable dimTokens, boolean priv,
                                    Token nameToken, boolean replace, boolean doNotChangeCase )
                                                                       throws FormulaException {
        String name;
        if( doNotChangeCase ) {
            name = nameToken.getContent();
        } else {
            // Variable names are case-insensitive by default and are stored lower-cased, so "X"
            // and "x" are the same variable.
            name = nameToken.getContent().toLowerCase();
        }

        int scope = 0;
        // Shared (600) maps to scope 2, global (601) to 1, local (602) to 0; other modifiers keep
        // scope 0.
        switch( mod ) {
        case 600 :
            scope = 2;
            break;
        case 601 :
            scope = 1;
            break;
        case 602 :
            scope = 0;
            break;
        }

        int ccType = getCCTypeForToken( type );

        if( priv ) {
            // The flags are added on top of the base type: +128 marks private, +256 marks an
            // array; for example a private array of type 6 gives 390.
            ccType += 128;
        }

        if( dim ) {
            ccType += 256;
        }

        Variables variables = null;
        switch( mod ) {
        case 600:
            variables = formula.getVariableReferences().getShared();
            break;
        case 601:
            variables = formula.getVariableReferences().getGlobal();
            break;
        // Any modifier other than shared or global declares into the formula's local variables.
        default:
            variables = formula.getLocalVariables();
            break;
        }

        if( declaredVars != null ) {
            /*
             * check if declared in context, throw exception if
             * - scope of last declare is different from this declare
             * - type of last declare is different from this declare
             */
            Variable var = declaredVars.get( name );
            if( var != null ) {
                // A name already declared in this parse is a redeclaration; it is rejected when
                // replace is set or when scope or type differ, and otherwise the earlier variable
                // is reused.
                if( replace ) {
                    throw FormulaParserException.create( ErrorCode.AlreadyDeclared, false, nameToken,
                            nameToken.getContent() );

                }
                if( var.getScope() != scope ) {
                    throw FormulaParserException.create( ErrorCode.AlreadyDeclaredScope, false, nameToken,
                            nameToken.getContent() );

                }
                try {
                    if( var.getValueType( formula ) != ccType ) {
                        throw FormulaParserException
                                .create( ErrorCode.AlreadyDeclaredType, false, nameToken, nameToken.getContent() );
                    }
                    return var;
                } catch (ReportException e) {
                    throw FormulaParserException.create(e.getMessage(), false, nameToken, e.getErrorCode());
                }
            }
        }

        // A stored variable with another type and no formula fields is dropped here, so it is
        // created again with the new type.
        Variable var = checkRemoveVar( name, variables, ccType );
        try {
            // A type of 0 (unknown token type) skips the check; the message names the first
            // formula field that uses the variable.
            if( var != null && ccType != 0 && var.getValueType( formula ) != ccType ) {
                throw FormulaParserException.create( ErrorCode.AlreadyDeclaredTypeGS, false, nameToken, nameToken
                        .getContent(), var.getFormulaFields().get( 0 ).getName() );
            }
        } catch(ReportException e) {
            // Other ReportExceptions thrown while reading the type are ignored here.
            if(e instanceof FormulaParserException) {
                throw (FormulaParserException)e;
            }
        }

        if( var == null ) {
            var = new Variable( ccType, name, dim, scope );
            if( dimTokens != null ) {
                var.setDim( dimTokens, formula );
            }
            try {
                var.init( formula );
            } catch(ReportException e) {
                throw FormulaParserException.create(e.getMessage(), false, nameToken, e.getErrorCode());
            }
            variables.put( var );
        }

        FormulaField fmField = formula.getCurrentFmField();
        // The current formula field is linked once and only when it has a name; this link also
        // keeps checkRemoveVar from dropping the variable later.
        if( fmField != null && !var.getFormulaFields().contains( fmField ) && fmField.getName() != null ) {
            var.getFormulaFields().add( fmField );
        }

        getProfile().allowesVariable( var );

        if( declaredVars == null ) {
            declaredVars = new HashMap<String, Variable>();
        }
        declaredVars.put( name, var );
        // With variable references turned on, a new positioned reference is returned, not the
        // stored Variable.
        if( formula.useVariableReferences() ) {
            VariableReference varRef = new VariableReference( ccType, name, scope );
            varRef.setPosition(nameToken.getPosition());
            return varRef;
        } else {
            return var;
        }
    }

    /**
     * Convert the Token type into a CC Variable type
     *
     * @param toktype the tokentype
     * @return the CC Variable type
     */
    public int getCCTypeForToken( int toktype )
    {
        // Token types without a mapping give 0, which declareVariable reads as unknown and does
        // not type-check.
        switch( toktype ) {
        case 610 :
            return 11;
        case 611 :
            return 6;
        case 612 :
            return 7;
        case 613 :
            return 9;
        case 614 :
            return 10;
        case 615 :
            return 15;
        case 616 :
            return 8;
        default :
            return 0;
        }
    }

    /**
     * remove variable with name if value type is not equals type and no assigned formulafields.
     *
     * @param name the variable name
     * @param variables the variables to remove form
     * @param type the type to compare
     * @return the existing variable, or null if it was not found or has been removed
     */
    private Variable checkRemoveVar( String name, Variables variables, int type )
    {
        Variable var = variables.get( name );
        if( var != null ) {
            // Variables still used by a formula field are never removed, even when their type
            // differs.
            if (var.getFormulaFields().size() == 0 && var.getValueType(null ) != type) {
                variables.remove( name );
                var = null;
            }
        }
        return var;
    }

    /**
     * get the variable
     *
     * @param nameToken the token with the variablename
     * @param doNotChangeCase if true, then the variablename is not changed
     * @return the variable object
     * @throws FormulaParserException if variable is not found, or not declared
     */
    public IVariable getVariable( Token nameToken, boolean doNotChangeCase )
                                                     throws FormulaParserException
    {
        // Only variables declared earlier in this parse can be read; a global or shared variable
        // must be declared before use even if it already exists.
        if( declaredVars == null ) {
            throw FormulaParserException.create( ErrorCode.UnknownVariable, false, nameToken, nameToken.getContent() );

        }
        String name;
        if( doNotChangeCase ) {
            name = nameToken.getContent();
        } else {
            name = nameToken.getContent().toLowerCase();
        }

        Variable var = declaredVars.get( name );
        if( var != null ) {
            if( formula.useVariableReferences() ) {
                return new VariableReference( var.getValueType( formula ), name, var.getScope() );
            } else {
                return var;
            }
        }

        var = formula.getVariableReferences().getGlobal().get( name );
        if( var != null ) {
            throw FormulaParserException.create( ErrorCode.GlobaVariableHasToBeDeclared, false, nameToken, nameToken
                    .getContent() );

        }
        var = formula.getVariableReferences().getShared().get( name );
        if( var != null ) {
            throw FormulaParserException.create( ErrorCode.SharedVariableHasToBeDeclared, false, nameToken, nameToken
                    .getContent() );

        }
        throw FormulaParserException.create( ErrorCode.UnknownVariable, false, nameToken, nameToken.getContent() );

    }

    /**
     * @return the functionFactory
     */
    public FunctionFactory getFunctionFactory()
    {
        return functionFactory;
    }
    
    /**
     * @return the profile
     */
    public ParserProfileImpl getProfile()
    {
        return profile;
    }

    /**
     * @return the default variable scope of the formula
     * @see IFormulaRunner#getVariableDefaultScope()
     */
    public int getVariableDefaultScope() {
        return formula.getVariableDefaultScope();
    }
}
