package com.inet.report.formula.highlighter;

import com.inet.report.Engine;
import com.inet.report.ReportStartup;
import com.inet.report.formula.IFormulaData;
import com.inet.report.formula.FormulaTypes;
import com.inet.report.formula.SymbolTables;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.Token;
import com.inet.report.formula.parser.FunctionParser;
import com.inet.report.formula.parser.LexerBase;
import com.inet.report.formula.ReferenceManager;
import com.inet.report.formula.userfunctions.UserFunction;
import com.inet.report.formula.userfunctions.FormulaUserFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link Highlighter} is a utility class to analyze any kind of formula. It presents finding informations as list of
 * {@link Descriptor}s. These descriptors announce the position and length of the found element and the type of the
 * element.
 * 
 * @see Descriptor
 */
public class Highlighter
{

    private FunctionParser parser;

    private SymbolTables symbolTables;

    private Highlighter(Engine engine)
    {
        // Without an engine there are no symbol tables, so global and shared variables are never
        // resolved.
        if (engine != null)
        {
            FormulaTypes formulaContext = ReportStartup.getEngineFormulaContext(engine);
            parser = formulaContext.getFunctionParser();
            symbolTables = formulaContext.getSymbolTables();
        }
        else
        {
            parser = new FunctionParser(null);
        }
    }

    /**
     * Create a new highlighter to analyze formulas for a given engine.
     * 
     * @param engine the report engine
     * @return the highlighter
     */
    public static Highlighter getHighlighter(Engine engine)
    {
        return new Highlighter(engine);
    }

    /**
     * Get highlight information for formula or report element.
     * 
     * @param formula the formula source that may containe multiple lines
     * @param syntax the syntax of the formula
     * @param localVars known function variables
     * @param useGlobalVars true to also resolve global and shared variables of the engine
     * @return list of found elements
     */
    public List<Descriptor> getHighlights(String formula, int syntax, ReferenceManager localVars, boolean useGlobalVars)
    {
        // No default text is given, and the return variable keyword is "formula".
        return highlight(formula, syntax, null, localVars, useGlobalVars, "formula");
    }

    /**
     * Get highlight information for formula or report element.
     * 
     * @param fieldWithFormula formula field data or report component
     * @param defaultText a default value, not used for highlighting
     * @return list of found elements
     */
    public List<Descriptor> getHighlights(IFormulaData fieldWithFormula, Object defaultText)
    {
        return highlight(fieldWithFormula.getFormula(), fieldWithFormula.getSyntax(), defaultText,
                         fieldWithFormula.getLocalVariables(), true, "formula");
    }

    /**
     * Get highlight information for formula or report element.
     * 
     * @param fieldWithFormula formula field data or report component
     * @param formula the formula source that may containe multiple lines
     * @param defaultText a default value, not used for highlighting
     * @return list of found elements
     */
    public List<Descriptor> getHighlights(IFormulaData fieldWithFormula, String formula, Object defaultText)
    {
        return highlight(formula, fieldWithFormula.getSyntax(), defaultText, fieldWithFormula.getLocalVariables(),
                         true, "formula");
    }

    /**
     * Get highlight information for {@link UserFunction}.
     * 
     * @param function the user defined function
     * @return list of found elements
     */
    public List<Descriptor> getHighlights(UserFunction function)
    {
        ReferenceManager localVars = null;
        if (function instanceof FormulaUserFunction)
        {
            localVars = ((FormulaUserFunction)function).getLocalVariables();
        }
        // User functions never resolve engine variables; their own lowercase name acts as the
        // return variable in syntax 1002.
        return highlight(function.getFormula(), function.getSyntax(), null, localVars, false, function.getName()
            .toLowerCase());
    }

    /**
     * Get highlight information for formula or report element.
     * 
     * @param formula the formula source that may containe multiple lines
     * @param syntax the syntax of the formula
     * @param defaultText a default value, not used for highlighting
     * @param localVars known function variables
     * @param isSection true to also resolve global and shared variables of the engine
     * @param returnKeyword the identifier that is treated as return variable in syntax 1002
     * @return list of found elements
     */
    private List<Descriptor> highlight(String formula, int syntax, Object defaultText, ReferenceManager localVars,
            boolean isSection, String returnKeyword)
    {
        // global and shared variables can only be resolved if symbol tables exist
        isSection &= symbolTables != null;

        List<Descriptor> list = new ArrayList<Descriptor>();

        LexerBase lexer = LexerBase.createLexer(syntax, true);
        List<Token> tokenList;
        try
        {
            // A lexer error does not stop highlighting; the tokens read up to the error are still
            // used.
            tokenList = lexer.tokenize(formula);
        }
        catch (FormulaParserException fpe)
        {
            // use the tokens that were read before the error
            tokenList = lexer.getTokens();
        }

        for (Token token : tokenList)
        {
            // Token type 1000 ends the scan; no descriptor is created for it or any later token.
            if (token.getType() == 1000)
            {
                break;
            }
            // In syntax 1002, tokens of type 59 are left out of the result.
            if (token.getType() == 59 && syntax == 1002)
            {
                continue;
            }
            Descriptor.TYPE t = Descriptor.TYPE.reservedWord;

            int type = token.getType();
            // Types below 255, plus 708, 710 and 711, are reported as operators.
            if (type >= 255 && type != 710 && type != 711 && type != 708 && type != 710)
            {
                if (type == 2000)
                {
                    t = Descriptor.TYPE.comment;
                }
                else if (type == 261)
                {
                    t = Descriptor.TYPE.number;
                }
                else if (type == 263)
                {
                    t = Descriptor.TYPE.string;
                }
                else if (type == 264)
                {
                    t = Descriptor.TYPE.dateTime;
                }
                else if (type == 300)
                {
                    t = Descriptor.TYPE.fieldReference;
                }
                else if (type == 301)
                {
                    // Identifiers are matched in lowercase, against both the return keyword and
                    // the parser's references.
                    String cont = token.getContent().toLowerCase();
                    if (syntax == 1002 && cont.equals(returnKeyword))
                    {
                        t = Descriptor.TYPE.returnVariable;
                    }
                    else
                    {
                        FunctionParser.FunctionReference ref = parser.findReference(cont);
                        if (ref != null)
                        {
                            switch (ref.getKind())
                            {
                                case buildIn:
                                    // Built-in references with an index of 2000 or more are shown
                                    // as constants, lower ones as functions.
                                    t = (ref.getIndex() < 2000)
                                            ? Descriptor.TYPE.function
                                            : Descriptor.TYPE.constant;
                                    break;
                                case userFunction:
                                    t = Descriptor.TYPE.userFunction;
                                    break;
                                case userJavaFunction:
                                    t = Descriptor.TYPE.userJavaFunction;
                                    break;
                                case userConstant:
                                    t = Descriptor.TYPE.constant;
                                    break;
                                default:
                                    break;
                            }
                        }
                        else if (localVars != null && localVars.get(cont) != null)
                        {
                            t = Descriptor.TYPE.variable;
                        }
                        else if (isSection && symbolTables.getGlobalVariables().get(cont) != null)
                        {
                            t = Descriptor.TYPE.variable;
                        }
                        else if (isSection && symbolTables.getSharedVariables().get(cont) != null)
                        {
                            t = Descriptor.TYPE.variable;
                        }
                        else
                        {
                            t = Descriptor.TYPE.unknown;
                        }
                    }
                }
                else
                {
                    t = Descriptor.TYPE.reservedWord;
                }
            }
            else
            {
                t = Descriptor.TYPE.operator;
            }
            // The descriptor keeps the token's own offset, length and row, so the caller maps them
            // back onto the source text.
            list.add(new Descriptor(token.getIndex(), token.getLength(), token.getRow(), t));
        }

        return list;
    }

}
