package com.inet.report.formula.highlighter;

import com.inet.report.Engine;
import com.inet.report.EngineInfo;
import com.inet.report.formula.DataContext;
import com.inet.report.formula.IFormulaData;
import com.inet.report.formula.ValueTypes;
import com.inet.report.formula.VariableTable;
import com.inet.report.formula.highlighter.Descriptor.TYPE;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.SymbolTable;
import com.inet.report.formula.parser.Token;
import com.inet.report.formula.parser.TokenParser;
import com.inet.report.formula.userfunctions.FormulaUserFunction;
import com.inet.report.formula.userfunctions.UserFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * The highlighter has the ability to parse expressions and classify with the TYPES it represent. This can used for
 * highlighting.
 * <p>
 * This class is used by the editors and must be used on its own if other editors are implemented for the
 * engines.
 * </p>
 */
public class Highlighter
{

    private SymbolTable symbolTable;

    private DataContext dataContext;

    /**
     * Without an engine there is no data context, so data fields can never be matched and only an
     * empty symbol table is consulted.
     */
    private Highlighter( Engine engine )
    {
        if( engine != null )
        {
            ValueTypes valueTypes = EngineInfo.forEngine( engine );
            symbolTable = valueTypes.getSymbolTable();
            dataContext = valueTypes.getDataContext();
        }
        else
        {
            symbolTable = new SymbolTable( null );
        }
    }

    /**
     * Returns the highlighter which uses the reports symbol table.
     * 
     * @param engine
     *            the report
     * @return the highlighter which uses the reports symbol table
     */
    public static Highlighter getHighlighter( Engine engine )
    {
        // Each call builds a new highlighter, so nothing is cached between calls.
        return new Highlighter( engine );
    }

    /**
     * Returns the highlighted descriptors for <code>formula</code>.
     * 
     * @param formula
     *            the formula to highlight
     * @param syntax
     *            the syntax of the formula
     * @param localVariables
     *            the local variables
     * @param useDataContext
     *            if true use data fields else ignore them
     * @return the highlighted descriptors for <code>formula</code>
     */
    public List<Descriptor> getHighlights( String formula, int syntax, VariableTable localVariables, boolean useDataContext )
    {
        // The return name "formula" lets a formula refer to itself as its return variable.
        return highlight( formula, syntax, null, localVariables, useDataContext, "formula" );
    }

    /**
     * Returns the highlighted descriptors for {@code formulaData}.
     * 
     * @param formulaData
     *            the formula data including the formula and settings to highlights
     * @param trackObject
     *            the tracking object, not used for highlighting
     * @return the highlighted descriptors for <code>formula</code>
     */
    public List<Descriptor> getHighlights( IFormulaData formulaData, Object trackObject )
    {
        return highlight( formulaData.getFormula(), formulaData.getSyntax(), trackObject,
                          formulaData.getLocalVariables(), true, "formula" );
    }

    /**
     * Returns the highlighted descriptors for {@code formula}.
     * 
     * @param formulaData
     *            the formula data including the formula and settings to highlights
     * @param formula
     *            the formula to highlight
     * @param trackObject
     *            the tracking object, not used for highlighting
     * @return the highlighted descriptors for <code>formula</code>
     */
    public List<Descriptor> getHighlights( IFormulaData formulaData, String formula, Object trackObject )
    {
        return highlight( formula, formulaData.getSyntax(), trackObject, formulaData.getLocalVariables(), true,
                          "formula" );
    }

    /**
     * Returns the highlighted descriptors for the user function
     * 
     * @param userFunction
     *            to highlight
     * @return the highlighted descriptors for {@code userFunction}
     */
    public List<Descriptor> getHighlights( UserFunction userFunction )
    {
        VariableTable localVariables = null;
        if( userFunction instanceof FormulaUserFunction )
        {
            localVariables = ( (FormulaUserFunction)userFunction ).getLocalVariables();
        }
        // A user function uses its own lower-cased name as its return variable, and data-context
        // variables are never looked up for it.
        return highlight( userFunction.getFormula(), userFunction.getSyntax(), null, localVariables, false,
                          userFunction.getName().toLowerCase() );
    }

    private List<Descriptor> highlight( String formula, int syntax, Object trackObject, VariableTable localVariables,
                                        boolean useDataContext, String returnName )
    {
        // This forces useDataContext off when no engine was given, so the later dataContext calls
        // cannot dereference null.
        useDataContext = useDataContext & dataContext != null;
        List<Token> tokens;
        List<Descriptor> descriptors = new ArrayList<Descriptor>();
        TokenParser parser = TokenParser.create( syntax, true );
        try
        {
            // If tokenizing fails, the tokens parsed before the error are still highlighted, so a
            // partly written formula keeps its colors.
            tokens = parser.tokenize( formula );
        }
        catch( FormulaParserException e1 )
        {
            // at least use the tokens to highlight
            tokens = parser.getTokens();
        }
        for( Token token : tokens )
        {
            // Token type 1000 stops highlighting completely, so no later tokens get descriptors.
            if( token.getType() == 1000 )
            {
                break;
            }
            if( token.getType() == 59 && syntax == 1002 )
            {
                // semicolons are not highlighted in this syntax
                continue;
            }
            // Any token that no branch below matches, including an unresolved kind of symbol,
            // stays a reserved word.
            TYPE type = TYPE.reservedWord;
            int tokenType = token.getType();
            // Every token type below 255, plus the listed higher codes, counts as an operator;
            // this test runs before the other branches.
            if( tokenType < 255 || tokenType == 710 || tokenType == 711
                || tokenType == 708 || tokenType == 710 )
            {
                type = TYPE.operator;
            }
            else if( tokenType == 2000 )
            {
                type = TYPE.comment;
            }
            else if( tokenType == 261 )
            {
                type = TYPE.number;
            }
            else if( tokenType == 263 )
            {
                type = TYPE.string;
            }
            else if( tokenType == 264 )
            {
                type = TYPE.dateTime;
            }
            else if( tokenType == 300 )
            {
                type = TYPE.fieldReference;
            }
            /* identifiers are resolved against the symbol table and the variables */
            else if( tokenType == 301 )
            {
                // Lookups ignore case, so the symbol table and variable tables are queried with
                // the lower-cased name.
                String name = token.getContent().toLowerCase();
                // The return variable only applies in syntax 1002, and it takes priority over a
                // symbol with the same name.
                if( syntax == 1002 && name.equals( returnName ) )
                {
                    type = TYPE.returnVariable;
                }
                else
                {
                    SymbolTable.Item sti = symbolTable.lookup( name );
                    if( sti != null )
                    {
                        switch( sti.getKind() )
                        {
                            case buildIn :
                                // Built-in indexes below 2000 are functions; built-ins from 2000
                                // up are shown as constants.
                                type = sti.getIndex() < 2000 ? TYPE.function : TYPE.constant;
                                break;
                            case userFunction :
                                type = TYPE.userFunction;
                                break;
                            case userJavaFunction :
                                type = TYPE.userJavaFunction;
                                break;
                            case userConstant :
                                type = TYPE.constant;
                                break;
                            default :
                                break;
                        }
                    }
                    else if( localVariables != null && localVariables.find( name ) != null )
                    {
                        type = TYPE.variable;
                    }
                    else if( useDataContext && dataContext.getGlobalVariables().find( name ) != null )
                    {
                        type = TYPE.variable;
                    }
                    else if( useDataContext && dataContext.getSharedVariables().find( name ) != null )
                    {
                        type = TYPE.variable;
                    }
                    else
                    {
                        type = TYPE.unknown;
                    }
                }
            }
            // Exactly one descriptor is made per token that was not skipped, in token order.
            descriptors.add( new Descriptor( token.getIndex(), token.getLength(), token.getRow(), type ) );
        }
        return descriptors;
    }
}
