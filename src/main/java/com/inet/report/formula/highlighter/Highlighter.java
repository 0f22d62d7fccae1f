package com.inet.report.formula.highlighter;

import com.inet.report.Engine;
import com.inet.report.Utils;
import com.inet.report.formula.Formula;
import com.inet.report.formula.IFormulaData;
import com.inet.report.formula.IVariableReferences;
import com.inet.report.formula.Variables;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.FunctionFactory;
import com.inet.report.formula.parser.Lexer;
import com.inet.report.formula.parser.Token;
import com.inet.report.formula.userfunctions.UserFunction;
import com.inet.report.formula.userfunctions.UserFunctionImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The highlighter analyze a formula or user function and create a list of descriptors that describe the range of a token in
 * the formula and the type. If a parser exception are thrown, then the list of tokens before the exception occurs are used.<br><br>
 * to get a highlighter instance use {@link #getHighlighter(com.inet.report.Engine)}
 *
 */
public class Highlighter
{

    private FunctionFactory factory;
    private IVariableReferences references;

    /**
     * Without an engine, references stays null, which later forces checkReferences off, and only
     * keywords can be told apart.
     */
    private Highlighter( Engine engine )
    {
        if( engine != null )
        {
            Formula formula = Utils.getFormula( engine );

            factory = formula.getDefaultFactory();
            references = formula.getVariableReferences();
        }
        else
        {
            factory = new FunctionFactory( null );
        }
    }

    /**
     * Create a ready to use highlighter for a report. If no report are found, then only the keywords
     * are compared and the variables, constants and functions cannot be detected.
     *
     * @param engine an engine instance with a report or <code>null</code>
     * @return a new highlighter instance.
     */
    static public Highlighter getHighlighter( Engine engine )
    {
        return new Highlighter( engine );
    }

    /**
     * Create a list of tokens that describes the position and the type of a token. {@link com.inet.report.formula.highlighter.Descriptor}.
     *
     * @param formula the formula or userfunction.
     * @param syntax the syntax from {@link IFormulaData}.
     * @param localVariables the declared variable in the formula, see {@link Variables}
     * @param checkReferences if <code>true</code> and the link to the report formula global and shared variables are avaible then, variables that are not in the local list can be identified.
     *
     * @return detailed token list for the formula or userfunction
     */
    public List<Descriptor> getHighlights( String formula, int syntax, Variables localVariables, boolean checkReferences )
    {
        // Plain formulas use "formula" as the return variable name.
        return getHighlights( formula, syntax, null, localVariables, checkReferences, "formula" );
    }

    /**
     * Convenient method to {@link #getHighlights(java.lang.String, int, com.inet.report.formula.Variables, boolean)} for a formula data instance.
     *
     * @param formulaData the formula or userfunction and the syntax
     * @param returnVariableName not evaluated
     * @return detailed token list for the formula data
     */
    public List<Descriptor> getHighlights( IFormulaData formulaData, Object returnVariableName )
    {
        return getHighlights( formulaData.getFormula(), formulaData.getSyntax(), returnVariableName, formulaData.getLocalVariables(), true, "formula" );
    }

    /**
     * Convenient method to {@link #getHighlights(java.lang.String, int, com.inet.report.formula.Variables, boolean)} for a formulaData but change the text.
     *
     * @param formulaData the syntax for the text and the report
     * @param formula the text
     * @param returnVariableName not evaluated
     * @return detailed token list for the formula data
     */
    public List<Descriptor> getHighlights( IFormulaData formulaData, String formula, Object returnVariableName )
    {
        return getHighlights( formula, formulaData.getSyntax(), returnVariableName, formulaData.getLocalVariables(), true, "formula" );
    }

    /**
     * Convenient method to {@link #getHighlights(java.lang.String, int, com.inet.report.formula.Variables, boolean)} that used a user function.
     *
     * @param userFunction a user function instance
     * @return detailed token list for the formula data.
     */
    public List<Descriptor> getHighlights( UserFunction userFunction )
    {
        Variables localVariables = null;
        if( userFunction instanceof UserFunctionImpl )
        {
            localVariables = ( (UserFunctionImpl)userFunction ).getLocalVariables();
        }
        // User functions use their own lower-cased name as the return variable name, and global or
        // shared references are not checked.
        return getHighlights( userFunction.getFormula(), userFunction.getSyntax(), null, localVariables, false, userFunction.getName().toLowerCase() );
    }

    /**
     * Create a list of tokens that describes the position and the type of a token. {@link com.inet.report.formula.highlighter.Descriptor}.
     *
     * @param formula the formula or userfunction.
     * @param syntax the syntax from {@link IFormulaData}.
     * @param returnVariableName not evaluated
     * @param localVariables the declared variable in the formula, see {@link Variables}
     * @param checkReferences if <code>true</code> and the link to the report formula global and shared variables are avaible then, variables that are not in the local list can be identified.
     * @param defaultReturnVariableName lower case name of the return variable
     *
     * @return detailed token list for the formula or userfunction
     */
    private List<Descriptor> getHighlights( String formula, int syntax, Object returnVariableName, Variables localVariables, boolean checkReferences, String defaultReturnVariableName )
    {
        // Reference checks need both the caller's request and a report to read variables from.
        checkReferences = checkReferences & references != null;
        List<Descriptor> descriptors = new ArrayList<Descriptor>();
        Lexer analyzer = Lexer.getLexer( syntax, true );
        List<Token> tokens;
        try
        {
            tokens = analyzer.getTokens( formula );
        }
        catch( FormulaParserException e )
        {
            // the formula is not parseable, but we need to be able to highlight it anyway
            tokens = analyzer.getTokenList();
        }
        Descriptor.TYPE type;
        for( Iterator<Token> it = tokens.iterator(); it.hasNext(); )
        {
            Token token = it.next();
            int id = token.getType();

            // end of the token stream
            if( id == 1000 )
            {
                break;
            }
            // Semicolons are not highlighted for this syntax.
            if( id == ';' && syntax == 1002 )
            {
                continue;
            }
            // Default type when no later branch decides.
            type = Descriptor.TYPE.reservedWord;
            // Ids below 255 and the excluded ids are shown as operators.
            if( id >= 255 && id != 710 && id != 711 && id != 708 && id != 710 )
            {
                if( id == 2000 )
                {
                    type = Descriptor.TYPE.comment;
                }
                else if( id == 261 )
                {
                    type = Descriptor.TYPE.number;
                }
                else if( id == 263 )
                {
                    type = Descriptor.TYPE.string;
                }
                else if( id == 264 )
                {
                    type = Descriptor.TYPE.dateTime;
                }
                else if( id == 300 )
                {
                    type = Descriptor.TYPE.fieldReference;
                }
                else if( id == 301 )
                {
                    String name = token.getContent().toLowerCase();
                    // The return variable is recognized only for this syntax, and the comparison
                    // uses the lower-cased token text.
                    if( syntax == 1002 && name.equals( defaultReturnVariableName ) )
                    {
                        type = Descriptor.TYPE.returnVariable;
                    }
                    else
                    {
                        // Functions and constants take precedence over variables: a variable named
                        // like a function is shown as a function.
                        FunctionFactory.FunctionReference functionID = factory.getFunctionDescription( name );
                        if( functionID != null )
                        {
                            switch( functionID.getType() )
                            {
                                case buildIn:
                                    // Built-in entries with an index below 2000 are functions, the
                                    // others constants.
                                    type = functionID.getIndex() < 2000 ? Descriptor.TYPE.function : Descriptor.TYPE.constant;
                                    break;
                                case userFunction:
                                    type = Descriptor.TYPE.userFunction;
                                    break;
                                case userJavaFunction:
                                    type = Descriptor.TYPE.userJavaFunction;
                                    break;
                                case userConstant:
                                    type = Descriptor.TYPE.constant;
                                    break;
                                default:
                                    type = Descriptor.TYPE.reservedWord;
                            }
                        }
                        else if( localVariables != null && localVariables.get( name ) != null )
                        {
                            type = Descriptor.TYPE.variable;
                        }
                        else if( checkReferences && references.getGlobal().get( name ) != null )
                        {
                            type = Descriptor.TYPE.variable;
                        }
                        else if( checkReferences && references.getShared().get( name ) != null )
                        {
                            type = Descriptor.TYPE.variable;
                        }
                        else
                        {
                            type = Descriptor.TYPE.unknown;
                        }
                    }
                }
                else
                {
                    type = Descriptor.TYPE.reservedWord;
                }
            }
            else
            {
                type = Descriptor.TYPE.operator;
            }
            // Offsets, length and row come straight from the lexer token.
            descriptors.add( new Descriptor( token.getIndex(), token.getLength(), token.getRow(), type ) );
        }
        return descriptors;
    }
}
