package com.inet.report.formula.parser;

import com.inet.report.ErrorFactory;
import com.inet.report.FormulaField;
import com.inet.report.ReportException;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.Formula;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.LocalVariableTable;
import com.inet.report.formula.Variable;
import com.inet.report.formula.VariableDeclaration;
import com.inet.report.formula.VariableReference;
import com.inet.report.formula.parser.profiles.ProfileRegistry;
import com.inet.report.formula.parser.profiles.ProfileValidator;
import com.inet.report.i18n.ErrorCode;

import java.util.HashMap;
import java.util.List;

/**
 * Holds the state of a parser run: the eval context, the variables declared so far, the tokens and the profile.
 */
public class ParseContext
{
    /**
     * Created from the constructor argument and never null afterwards.
     */
    private FunctionFactory functionFactory;
    private EvalContext context;
    private List<ParserToken> tokens;
    private Tokenizer currentField;
    private HashMap<String, VariableDeclaration> variablesByName;
    /**
     * The registry default is non-null, so a profile is always available even before the
     * constructor assigns it.
     */
    private ProfileValidator profile = ProfileRegistry.defaultProfile;

    /**
     * Creates a new ParseContext.
     * 
     * @param context the evaluation context for variables and field settings
     * @param functionFactory the factory for functions
     * @param profile the profile validator to check settings or null
     */
    public ParseContext( EvalContext context, FunctionFactory functionFactory, ProfileValidator profile )
    {
        this.context = context;
        // A null profile falls back to the registry default, so getProfile() never returns null.
        this.profile = (profile != null ? profile : ProfileRegistry.defaultProfile);
        if( functionFactory == null )
        {
            ErrorFactory.argumentEmptyException( "functionFactory", null );
        }
        this.functionFactory = functionFactory;
        // The eval context's local variables are cleared so each parse run starts with no local
        // declarations.
        context.clearLocalVariables();
    }

    /**
     * Clears this context.
     */
    public void clearContext()
    {
        // variablesByName is created on the first declaration, so it can still be null here.
        if( variablesByName != null )
        {
            variablesByName.clear();
        }
        // Only local variables are cleared; the global and shared tables of the variable provider
        // keep their entries.
        context.clearLocalVariables();
    }

    /**
     * @return the eval context
     */
    public EvalContext getContext()
    {
        return context;
    }

    /**
     * @return the list of all parse tokens
     */
    public List<ParserToken> getTokens()
    {
        return tokens;
    }

    /**
     * Set parse tokens.
     * 
     * @param tokens the parse tokens
     */
    public void setTokens( List<ParserToken> tokens )
    {
        this.tokens = tokens;
    }

    /**
     * @param currentField the current field
     */
    public void setCurrentField( Tokenizer currentField )
    {
        this.currentField = currentField;
    }

    /**
     * @return the current field
     */
    public Tokenizer getCurrentField()
    {
        return currentField;
    }

    /**
     * declares Variable
     */
    public Variable declareVariable( int scope, int baseType, boolean isArray, Formula defaultValue,
            boolean isOptional, ParserToken token ) throws FormulaException
    {
        // Case-insensitive declaration that accepts a repeated declaration of the same name, scope
        // and type.
        return declareVariableWithFlags( scope, baseType, isArray, defaultValue, isOptional, token, false, false );
    }

    /**
     * Declare Variable. If a variable with the same names already exist it will be only checked that it is the same.
     * 
     * @param scope the variable scope
     * @param baseType the variable base type
     * @param isArray flag of is array
     * @param defaultValue the default value of
     * @param isOptional flag of are optional
     * @param token the parse token
     * @param failIfAlreadyExists if <code>true</code> a {@link FormulaParserException} if variable with same name already exist.
     * @param keepCase Flag to keep the content with the original case.
     * @return the variable
     * @throws FormulaException FormulaParserException
     */
    public Variable declareVariableWithFlags( int scope, int baseType, boolean isArray, Formula defaultValue,
                                              boolean isOptional, ParserToken token, boolean failIfAlreadyExists,
                                              boolean keepCase ) throws FormulaException
    {
        // Names are lowercased unless keepCase is set, so "Total" and "total" are one variable.
        // Lookups must use the same case rule.
        String name = keepCase ? token.getContent() : token.getContent().toLowerCase();
        // Scope codes used by declarations: shared 2, global 1, local 0. Any other scope value
        // also ends up as 0.
        int scopei = 0;
        switch( scope )
        {
            case ParserToken.SHARED:
                scopei = 2;
                break;
            case ParserToken.GLOBAL:
                scopei = 1;
                break;
            case ParserToken.LOCAL:
                scopei = 0;
                break;
        }
        // Compound type: base value plus 128 when optional and plus 256 when an array. For
        // example, an optional number array gives 6 + 128 + 256 = 390. A mismatch in either flag
        // therefore counts as a type conflict below.
        int type = toValueType( baseType );
        if( isOptional )
        {
            type = type + 128;
        }
        if( isArray )
        {
            type = type + 256;
        }
        VariableDeclaration var = null;
        LocalVariableTable oldVar = null;
        // Any scope other than GLOBAL or SHARED uses the eval context's local table, matching
        // scopei 0 above.
        switch( scope )
        {
            case ParserToken.GLOBAL:
                oldVar = context.getLocalVariableProvider().getGlobalVariables();
                break;
            case ParserToken.SHARED:
                oldVar = context.getLocalVariableProvider().getSharedVariables();
                break;
            default:
                oldVar = context.getLocalVariables();
                break;
        }
        // variables already declared in this parse run
        if( variablesByName != null )
        {
            var = variablesByName.get( name );
            if( var != null )
            {
                if( failIfAlreadyExists )
                {
                    throw FormulaParserException.create( ErrorCode.AlreadyDeclared, false, token, token.getContent() );
                }
                if( var.getScope() != scopei )
                {
                    throw FormulaParserException.create( ErrorCode.AlreadyDeclaredScope, false, token,
                            token.getContent() );
                }
                try
                {
                    if( var.getValueType( context ) != type )
                    {
                        throw FormulaParserException.create( ErrorCode.AlreadyDeclaredType, false, token,
                                token.getContent() );
                    }
                }
                catch( ReportException e )
                {
                    // Rewraps the error with the token so the message points at the declaration in
                    // the source.
                    throw FormulaParserException.create( e.getMessage(), false, token, e.getErrorCode() );
                }
                return var;
            }
        }
        // find variable by name (shared/global or local)
        var = findExistingVariable( name, oldVar, type );

        // the variable is used by another formula field with a different type
        try
        {
            // A surviving entry of another type normally has a formula field using it. The first
            // such field is named in the message.
            if( var != null && var.getValueType( context ) != type )
            {
                throw FormulaParserException.create( ErrorCode.AlreadyDeclaredTypeGS, false, token,
                        token.getContent(), var.getFormulaFields().get( 0 ).getName() );
            }
        }
        catch( ReportException e )
        {
            // Only parser errors propagate. Other ReportExceptions from getValueType are dropped,
            // and the existing variable is reused.
            if( e instanceof FormulaParserException )
            {
                throw (FormulaParserException)e;
            }
        }
        // create new variables
        if( var == null )
        {
            // A new declaration is validated with its default formula before it is added to the
            // scope table. A failing check leaves the table unchanged.
            var = new VariableDeclaration( type, name, isArray, scopei );
            if( defaultValue != null )
            {
                var.setFormula( defaultValue, context );
            }
            try
            {
                var.checkVariable( context );
            }
            catch( ReportException e )
            {
                throw FormulaParserException.create( e.getMessage(), false, token, e.getErrorCode() );
            }
            oldVar.put( var );
        }

        FormulaField ff = context.getFormulaField();
        // Records the current formula field as a user once. Fields without a name are not
        // recorded. A used variable is not discarded by findExistingVariable on a type change.
        if( ff != null && !var.getFormulaFields().contains( ff ) && ff.getName() != null )
        {
            var.getFormulaFields().add( ff );
        }
        // This runs after the table insertion, so a scope rejected by the profile throws while the
        // variable stays in its table.
        getProfile().checkVariable( var );
        if( variablesByName == null )
        {
            variablesByName = new HashMap<String, VariableDeclaration>();
        }
        variablesByName.put( name, var );
        // In local scope a fresh VariableReference carrying the token position is returned instead
        // of the declaration itself.
        if( context.isLocalScope() )
        {
            VariableReference v = new VariableReference( type, name, scopei );
            v.setPosition( token.getPosition() );
            return v;
        }
        return var;
    }

    /**
     * Converts the parse flag for the Value Type in the corresponding Formula ValueType.
     */
    public int toValueType( int baseType )
    {
        // Base types not listed here map to 0.
        int ret = 0;
        switch( baseType )
        {
            case ParserToken.STRINGTYPE:
                ret = 11;
                break;
            case ParserToken.NUMBERTYPE:
                ret = 6;
                break;
            case ParserToken.CURRENCYTYPE:
                ret = 7;
                break;
            case ParserToken.DATETYPE:
                ret = 9;
                break;
            case ParserToken.TIMETYPE:
                ret = 10;
                break;
            case ParserToken.DATETIMETYPE:
                ret = 15;
                break;
            case ParserToken.BOOLEANTYPE:
                ret = 8;
                break;
        }
        return ret;
    }

    /**
     * Searches a variable by name without local declaration.
     * 
     * @param name the name of variable
     * @param table the table to search
     * @param type the current type for the variable
     * @return the variable.
     */
    private VariableDeclaration findExistingVariable( String name, LocalVariableTable table, int type )
    {
        VariableDeclaration var;
        // An entry with no formula fields and a different type is dropped from the table and
        // treated as not found. Its type is read without an eval context.
        var = table.find( name );
        // a variable that no formula field uses and that has another type is removed
        if( var != null && var.getFormulaFields().size() == 0 && var.getValueType( null ) != type )
        {
            table.remove( name );
            var = null;
        }
        return var;
    }

    /**
     * Resolve a variable by name. If no variable could be found an exception FormulaParserException is thrown.
     *
     * @param token The token instance.
     * @param isTypeDecl <code>true</code> to keep the case of the token content
     * @return the variable, never <code>null</code>
     * @throws FormulaParserException Compile exception
     */
    public Variable resolveVariable( ParserToken token, boolean isTypeDecl ) throws FormulaParserException
    {
        // Nothing has been declared in this run yet, so every name is unknown.
        if( variablesByName == null )
        {
            throw FormulaParserException.create( ErrorCode.UnknownVariable, false, token, token.getContent() );
        }
        // The case rule must match the one used at declaration time, otherwise the lookup misses.
        String name = isTypeDecl ? token.getContent() : token.getContent().toLowerCase();
        VariableDeclaration var = variablesByName.get( name );
        if( var != null )
        {
            if( context.isLocalScope() )
            {
                // The reference takes its type and scope from the declaration. Unlike
                // declareVariableWithFlags, no position is set here.
                return new VariableReference( var.getValueType( context ), name, var.getScope() );
            }
            return var;
        }
        // A name known only from the global or shared tables still has to be declared in this
        // parse run. Global is checked first, so a name present in both tables reports the global
        // error.
        if( context.getLocalVariableProvider().getGlobalVariables().find( name ) != null )
        {
            throw FormulaParserException.create( ErrorCode.GlobaVariableHasToBeDeclared, false, token,
                    token.getContent() );
        }
        if( context.getLocalVariableProvider().getSharedVariables().find( name ) != null )
        {
            throw FormulaParserException.create( ErrorCode.SharedVariableHasToBeDeclared, false, token,
                    token.getContent() );
        }
        throw FormulaParserException.create( ErrorCode.UnknownVariable, false, token, token.getContent() );
    }

    /**
     * Get the function factory of this context, it provides the functions.
     *
     * @return the function factory
     */
    public FunctionFactory getFunctionFactory()
    {
        return functionFactory;
    }

    /**
     * Get the currently used profile validator of this context.
     *
     * @return the profile validator
     */
    public ProfileValidator getProfile()
    {
        return profile;
    }

    /**
     * Get the formula depth of the eval context.
     * 
     * @return the formula depth
     */
    public int getScopeDepth()
    {
        return context.getFormulaDepth();
    }
}
