package com.inet.report.formula.parser;

import com.inet.report.ArgumentErrors;
import com.inet.report.FormulaField;
import com.inet.report.ReportException;
import com.inet.report.formula.Expression;
import com.inet.report.formula.EvaluationContext;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaReferenceMap;
import com.inet.report.formula.VariableReference;
import com.inet.report.formula.ast.Assignable;
import com.inet.report.formula.ast.VariableNode;
import com.inet.report.formula.parser.profiles.ProfileRegistry;
import com.inet.report.formula.parser.profiles.ProfileValidator;
import com.inet.report.i18n.ReportErrorCode;

import java.util.HashMap;
import java.util.List;

/**
 * Context that is used for parsing
 */
public class ParseContext {

    private HashMap<String, VariableNode> variables;

    private EvaluationContext context;

    private List<ParseContext2> tokens;

    private Tokenizer tokenizer;

    private FunctionResolver functionFactory;

    private ProfileValidator profile = ProfileRegistry.defaultProfile;

    /**
     * @param context evaluation context (to resolve variable types)
     * @param functionFactory resolver for functions
     * @param profile profile used for code verification, null for default profile
     */
    public ParseContext(EvaluationContext context, FunctionResolver functionFactory, ProfileValidator profile)
    {
        this.context = context;
        // A null profile falls back to the default one. The context must not be null, because it
        // is used right away.
        this.profile = profile != null ? profile : ProfileRegistry.defaultProfile;
        if( functionFactory == null )
        {
            ArgumentErrors.checkNotNull("functionFactory", null);
        }
        this.functionFactory = functionFactory;
        // Each new parse starts with no local variables left in the evaluation context.
        context.clearLocalVariables();
    }

    /**
     * Get evaluation context.
     *
     * @return context
     */
    public EvaluationContext getContext()
    {
        return context;
    }

    /**
     * @return the tokens
     */
    public List<ParseContext2> getTokens()
    {
        return tokens;
    }

    /**
     * @param tokens the tokens to set
     */
    public void setTokens( List<ParseContext2> tokens )
    {
        this.tokens = tokens;
    }

    /**
     * Set the tokenizer that is in use for the parsing.
     *
     * @param tokenizer tokenizer (null if none)
     */
    public void setTokenizer( Tokenizer tokenizer )
    {
        this.tokenizer = tokenizer;
    }

    /**
     * @return the tokenizer or null
     */
    public Tokenizer getTokenizer()
    {
        return tokenizer;
    }

    /**
     * @return functionFactory for functions
     */
    public FunctionResolver getFunctionFactory()
    {
        return functionFactory;
    }

    /**
     * @return the profile
     */
    public ProfileValidator getProfile()
    {
        return profile;
    }

    /**
     * @return the context behavior flags
     */
    public int getContextFlags()
    {
        return context.getFlags();
    }

    /**
     * Adds the Variable to the variables list of the document (global) or the context (local and shared).
     *
     * @param scope scope type
     * @param valueType type of variable
     * @param boolAsNumber emulate number variable as boolean
     * @param def default value expression
     * @param datetimeAsString emulate datetime variable as string
     * @param token parser token
     * @return Assignable Variable
     * @throws FormulaException if the variable is already exists with another type.
     */
    public Assignable declareVariable( int scope, int valueType, boolean boolAsNumber, Expression def, boolean datetimeAsString, ParseContext2 token ) throws FormulaException
    {
        return declareVariable( scope, valueType, boolAsNumber, def, datetimeAsString, token, false, false );
    }

    /**
     * Adds the Variable to the variables list of the document (global) or the context (local and shared).
     *
     * @param scope scope type
     * @param valueType type of variable
     * @param boolAsNumber emulate number variable as boolean
     * @param def default value expression
     * @param datetimeAsString emulate datetime variable as string
     * @param token parser token
     * @param errorOnDouble throw error if variable already declared
     * @param caseSensitive true to keep the case of the variable name
     * @return Assignable Variable
     * @throws FormulaException if the variable is already exists with another type.
     */
    public Assignable declareVariable( int scope, int valueType, boolean boolAsNumber, Expression def, boolean datetimeAsString, ParseContext2 token, boolean errorOnDouble, boolean caseSensitive ) throws FormulaException
    {
        String name;
        // Unless caseSensitive, names are lowercased, so "Total" and "total" are the same
        // variable.
        if( caseSensitive )
            name = token.getText();
        else
            name = token.getText().toLowerCase();
        int scopeId;
        switch( scope )
        {
            case 600: // shared
                scopeId = 2;
                break;
            case 601: // global
                scopeId = 1;
                break;
            case 602:
                scopeId = 0;
                break;
            default:
                scopeId = 0;
        }
        // The datetimeAsString and boolAsNumber flags are added on top of the type code. For 612
        // with both set, 7 + 128 + 256 gives 391. Any redeclaration must match this combined
        // value.
        int executionType = typeCodeOf( valueType );
        if( datetimeAsString )
        {
            executionType += 128;
        }
        if( boolAsNumber )
        {
            executionType += 256;
        }
        VariableNode oldVar = null;
        FormulaReferenceMap vars = null;
        switch( scope )
        {
            case 600: // shared
                vars = context.getVariableStore().getSharedVariables();
                break;
            case 601: // global
                vars = context.getVariableStore().getGlobalVariables();
                break;
            default:
                // local
                vars = context.getLocalVariables();
        }
        // Redeclaring in the same formula reuses the first node, but only if the scope and
        // combined type match. With errorOnDouble, any redeclaration is an error.
        if( variables != null ) // variables already declared in this formula
        {
            oldVar = variables.get( name );

            if( oldVar != null )
            {
                if( errorOnDouble )
                {
                    throw ParseErrors.fromErrorCode( ReportErrorCode.AlreadyDeclared, false, token, token.getText() );
                }
                if( oldVar.getScope() != scopeId )
                {
                    throw ParseErrors.fromErrorCode( ReportErrorCode.AlreadyDeclaredScope, false, token, token.getText() );
                }
                try
                {
                    if( oldVar.getValueType( context ) != executionType )
                    {
                        throw ParseErrors.fromErrorCode( ReportErrorCode.AlreadyDeclaredType, false, token, token.getText() );
                    }
                    return oldVar;
                }
                catch( ReportException e )
                {
                    throw ParseErrors.fromMessage( e.getMessage(), false, token, e.getErrorCode() );
                }
            }
        }
        // This may remove a stale entry of another type from the store (see findVariable), so a
        // fresh node is created below.
        VariableNode v = findVariable( name, vars, executionType );

        try
        {
            // Type code 0, from an unmapped type, skips the check against a variable already in
            // the store.
            if( v != null && executionType != 0 )
            {
                if( v.getValueType( context ) != executionType )
                {
                    // The message names the first formula field that uses the conflicting
                    // variable.
                    throw ParseErrors.fromErrorCode( ReportErrorCode.AlreadyDeclaredTypeGS, false, token, token.getText(), v.getFormulaFields().get( 0 ).getName() );
                }
            }
        }
        catch( ReportException e )
        {
            // ignore all other exceptions here
            if( e instanceof ParseErrors )
            {
                // Other ReportExceptions from the type lookup are ignored, and the existing
                // variable is used.
                throw (ParseErrors)e;
            }
        }

        if( v == null )
        {
            // The default expression is set before prepare. The node is added to the store only if
            // prepare succeeds.
            v = new VariableNode( executionType, name, boolAsNumber, scopeId );
            if( def != null )
            {
                v.setExpression( def, context );
            }
            try
            {
                v.prepare( context );
            }
            catch( ReportException e )
            {
                throw ParseErrors.fromMessage( e.getMessage(), false, token, e.getErrorCode() );
            }
            vars.add( v );
        }
        FormulaField field = context.getFormulaField();
        // The current formula field is recorded once per variable. The contains check keeps
        // repeated declarations from adding duplicates.
        if( field != null && !v.getFormulaFields().contains( field ) )
        {
            v.getFormulaFields().add( field );
        }
        // The profile check runs on every successful declaration, including ones that reuse an
        // existing variable.
        getProfile().checkVariable( v );
        if( variables == null )
        {
            variables = new HashMap<String, VariableNode>();
        }
        variables.put( name, v ); //add local
        // In reference mode the caller gets a reference positioned at the token, while the node
        // itself is still registered.
        if( context.isReferenceMode() )
        {
            VariableReference ref = new VariableReference( executionType, name, scopeId );
            ref.setLocation( token.toRange() );
            return ref;
        }
        return v;
    }

    /**
     * An entry is replaced only when no formula field uses it and its type differs. Entries in use
     * are returned even with a different type, so the caller can report the conflict.
     */
    private VariableNode findVariable( String name, FormulaReferenceMap variables, int executionType )
    {
        VariableNode v = variables.get( name );
        if( v != null )
        {
            if( v.getFormulaFields().size() == 0 && v.getValueType( null ) != executionType )
            {
                variables.remove( name );
                v = null;
            }
        }
        return v;
    }

    /**
     * Method that returns the execution type of the given primitive value. @see VariableNode
     *
     * @param type primitive type
     *
     * @return soft converted type code
     */
    public int typeCodeOf( int type )
    {
        // Unlisted type ids map to 0. For example, 610 gives 11 and 616 gives 8.
        int executionType = 0;
        switch( type )
        {
            case 610:
                executionType = 11;
                break;
            case 611:
                executionType = 6;
                break;
            case 612:
                executionType = 7;
                break;
            case 613:
                executionType = 9;
                break;
            case 614:
                executionType = 10;
                break;
            case 615:
                executionType = 15;
                break;
            case 616:
                executionType = 8;
                break;
        }
        return executionType;
    }

    /**
     * @param token the token with the variable name
     * @param caseSensitive true to keep the case of the variable name
     * @return the variable node
     * @throws ParseErrors an error to tell that the Variable could not found
     */
    public Assignable resolveVariable( ParseContext2 token, boolean caseSensitive ) throws ParseErrors
    {
        // Only variables declared earlier in this same formula resolve, including global and
        // shared ones.
        if( variables == null )
            throw ParseErrors.fromErrorCode( ReportErrorCode.UnknownVariable, false, token, token.getText() );
        String name;
        if( caseSensitive )
            name = token.getText();
        else
            name = token.getText().toLowerCase();
        VariableNode var = variables.get( name );
        if( var != null )
        {
            if( context.isReferenceMode() )
            {
                VariableReference v = new VariableReference( var.getValueType( context ), name, var.getScope() );
                return v;
            }
            else
            {
                return var;
            }
        }
        // A global or shared variable known to the store still has to be declared in this formula.
        // It gets its own error instead of UnknownVariable.
        if( context.getVariableStore().getGlobalVariables().get( name ) != null )
        {
            throw ParseErrors.fromErrorCode( ReportErrorCode.GlobaVariableHasToBeDeclared, false, token, token.getText() );
        }
        if( context.getVariableStore().getSharedVariables().get( name ) != null )
        {
            throw ParseErrors.fromErrorCode( ReportErrorCode.SharedVariableHasToBeDeclared, false, token, token.getText() );
        }
        throw ParseErrors.fromErrorCode( ReportErrorCode.UnknownVariable, false, token, token.getText() );
    }

}
