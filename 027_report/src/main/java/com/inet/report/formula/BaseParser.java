package com.inet.report.formula;

import com.inet.report.FormulaCurrency;
import com.inet.report.FormulaField;
import com.inet.report.GroupField;
import com.inet.report.ReportException;
import com.inet.report.ReportViewerSupport;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Base class for all formula parser. This class offers some basic parse functionality
 */
public abstract class BaseParser implements Serializable {
    /**
     * Condition name to code. It is filled once in the static block and only read afterwards.
     */
    private static final Map<String, Integer> groupConditions;

    /**
     * Names of the variable types
     */
    protected static final HashMap<String, String> varTypeNames;

    /*
     * initializes the group conditions and the variable type names
     */
    static {
        // Group condition names in lower case, as resolveGroupCondition matches them. Boolean
        // conditions and timer grouping types reuse the same numbers.
        groupConditions = new HashMap<String, Integer>();

        // conditions for boolean groups
        groupConditions.put( "any change", new Integer( 0 ) );
        groupConditions.put( "change to yes", new Integer( 1 ) );
        groupConditions.put( "change to no", new Integer( 2 ) );
        groupConditions.put( "every yes", new Integer( 3 ) );
        groupConditions.put( "every no", new Integer( 4 ) );
        groupConditions.put( "next is yes", new Integer( 5 ) );
        groupConditions.put( "next is no", new Integer( 6 ) );

        // GroupingTypes for timer groups
        groupConditions.put( "daily", new Integer( 0 ) );
        groupConditions.put( "weekly", new Integer( 1 ) );
        groupConditions.put( "biweekly", new Integer( 2 ) );
        groupConditions.put( "semimonthly", new Integer( 3 ) );
        groupConditions.put( "monthly", new Integer( 4 ) );
        groupConditions.put( "quarterly", new Integer( 5 ) );
        groupConditions.put( "semiannually", new Integer( 6 ) );
        groupConditions.put( "annually", new Integer( 7 ) );
        groupConditions.put( "by second", new Integer( 8 ) );
        groupConditions.put( "by minute", new Integer( 9 ) );
        groupConditions.put( "by hour", new Integer( 10 ) );
        groupConditions.put( "by ampm", new Integer( 11 ) );

        // Maps a type name to its declaration keyword. double is an alias of number, while range
        // and array map to themselves.
        varTypeNames = new HashMap<String, String>();
        varTypeNames.put( "number", "numbervar" );
        varTypeNames.put( "currency", "currencyvar" );
        varTypeNames.put( "boolean", "booleanvar" );
        varTypeNames.put( "date", "datevar" );
        varTypeNames.put( "string", "stringvar" );
        varTypeNames.put( "datetime", "datetimevar" );
        varTypeNames.put( "time", "timevar" );
        varTypeNames.put( "range", "range" );
        varTypeNames.put( "array", "array" );
        varTypeNames.put( "double", "numbervar" );
    }

    /**
     * The delimiters around the size in a redim statement. parseRedim needs both to be set.
     */
    String                openSymbol;

    String                closeSymbol;

    final FormulaEngine   context;

    /**
     * True while a switch or iif condition argument is being parsed.
     */
    boolean               conditionPending = false;

    /**
     * Consumed and reset by the next parseStatements call.
     */
    boolean               inStatementHeader = false;

    /**
     * The keywords of the formula syntax
     */
    protected final HashMap<String, Object> keywords;

    /**
     * @param engine
     *            the formula engine
     */
    BaseParser( FormulaEngine engine ) {

        // the keywords of the syntax
        keywords = new HashMap<String, Object>();

        // parseNamedOperand compares these values with ==, so each must be the same literal that
        // is tested there.
        keywords.put( "redim", "redim" );
        keywords.put( "[", "[" );
        keywords.put( "(", "(" );
        // makearray maps to the same entry as array.
        keywords.put( "makearray", "array" );
        keywords.put( "array", "array" );

        keywords.put( "global", "global" );
        keywords.put( "shared", "shared" );
        keywords.put( "local", "local" );
        keywords.put( "is", "is" );

        keywords.put( "exit", "exit" );
        keywords.put( "do", "do" );
        keywords.put( "for", "for" );
        keywords.put( "while", "while" );
        keywords.put( "select", "select" );
        keywords.put( "if", "if" );
        keywords.put( "then", "then" );
        keywords.put( "else", "else" );
        keywords.put( "switch", "switch" );
        keywords.put( "iif", "iif" );
        keywords.put( "//", "//" );

        keywords.put( "evaluateafter", "evaluateafter" );
        keywords.put( "beforereadingrecords", "beforereadingrecords" );
        keywords.put( "whilereadingrecords", "whilereadingrecords" );
        keywords.put( "whileprintingrecords", "whileprintingrecords" );
        keywords.put( "currentfieldvalue", "currentfieldvalue" );
        keywords.put( "gridrowcolumnvalue", "gridrowcolumnvalue" );
        keywords.put( "defaultattribute", "defaultattribute" );

        context = engine;
        // fieldFlag starts cleared. parseOperatorRhs reads it after each right side and clears it
        // again.
        context.fieldFlag = false;
    }

    /**
     * Parse an if-statement
     * 
     * @param data
     *            the formula
     * @param pos
     *            position in the formula.
     * @return an expression.
     * @throws ReportException
     *             will be thrown on syntax error
     */
    abstract Expression parseIf( char[] data, int[] pos ) throws ReportException;

    /**
     * Parse a select statement
     * 
     * @param text
     *            the formula
     * @param pos
     *            current position in the formula
     * @return an expression.
     * @throws ReportException
     *             will be thrown on syntax error
     */
    abstract Expression parseSelect( char[] text, int[] pos ) throws ReportException;

    /**
     * Parse a do-statement
     * 
     * @param data
     *            the formula
     * @param pos
     *            position in the formula.
     * @return an expression.
     * @throws ReportException
     *             will be thrown on syntax error
     */
    abstract Expression parseDo( char[] data, int[] pos ) throws ReportException;

    /**
     * Parse for
     * 
     * @param text
     *            the formula
     * @param pos
     *            position in the formula.
     * @return an expression.
     * @throws ReportException
     *             will be thrown on syntax error
     */
    abstract Expression parseFor( char[] text, int[] pos ) throws ReportException;

    /**
     * Parse while-loop
     * 
     * @param text
     *            the formula
     * @param pos
     *            position in the formula.
     * @return an expression.
     * @throws ReportException
     *             will be thrown on syntax error.
     */
    abstract Expression parseWhile( char[] text, int[] pos ) throws ReportException;

    /**
     * This will include a list of statements into a group
     * 
     * @param text
     *            the formula
     * @param pos
     *            position in the formula.
     * @return an expression with all subexpressions
     * @throws ReportException
     *             will be thrown on syntax error
     */
    abstract Expression parseBlock( char[] text, int[] pos ) throws ReportException;

    /**
     * Parse an assignment
     * 
     * @param text
     *            the formula
     * @param pos
     *            the current position in the formula
     * @param isArray
     *            is this field an array
     * @param var
     *            the current variable
     * @param index
     *            an expression for array access
     * @return an expression.
     * @throws ReportException
     *             will be thrown on syntax error
     */
    abstract Expression parseAssignment( char[] text, int[] pos, boolean isArray, Variable var, Expression index ) throws ReportException;

    /**
     * Declare a variable
     * 
     * @param arrayType
     *            the variable type name
     * @param data
     *            the formula
     * @param pos
     *            position in the formula.
     * @param scopeCode
     *            the scope code
     * @return return an expression, if the declaration has an assignment.
     * @throws ReportException
     *             will be thrown on syntax error
     */
    abstract Expression parseDeclaration( String arrayType, char[] data, int[] pos, int scopeCode ) throws ReportException;

    /**
     * Give the parser a chance to replace the text of a statement.
     * 
     * @param data
     *            the formula
     * @param pos
     *            position in the formula
     * @param start
     *            the start position of the statement
     * @param statement
     *            the lower case statement
     * @return the replacement statement or null
     * @throws ReportException
     *             will be thrown on syntax error
     */
    abstract String parseText( char[] data, int[] pos, int start, String statement ) throws ReportException;

    /**
     * Identify this string and return a matching expression for code execution
     * 
     * @param name
     *            name of the identifier
     * @param data
     *            the formula
     * @param pos
     *            position in the formula
     * @param op
     *            first function argument
     * @param list
     *            unhandled parameter list
     * @return the expression for this string or null, if it was not found
     * @throws ReportException
     *             will be thrown on syntax error
     */
    abstract Expression parseIdentifier( String name, char[] data, int[] pos, Expression op, StringBuffer list )
            throws ReportException;

    /**
     * Search for next statement delimiter in the string
     * 
     * @param data
     *            Formula to search
     * @param pos
     *            start position
     * @return position of the statement delimiter
     */
    abstract int findEnd( char[] data, int pos );

    /**
     * Skip a line till the end
     * 
     * @param data
     *            the formula
     * @param pos
     *            position in the formula
     */
    private static void skipLine( char data[], int[] pos ) {
        // Leaves pos just after the next '\n'. Without one, pos becomes data.length + 1, so
        // callers test pos < length before using it.
        int pos1 = pos[0];
        while( pos1 < data.length ) {
            if( data[pos1] == '\n' ) {
                break;
            }
            pos1++;
        }
        pos[0] = pos1 + 1;
    }

    /**
     * Skip all spaces.
     * 
     * @param data
     *            the formula
     * @param pos
     *            position in the formula
     */
    private static void skipSpaces( final char[] data, final int[] pos ) {
        // Only ' ' is skipped. If nothing but blanks remains, pos is left where it was.
        int pos1 = pos[0];
        while( pos1 < data.length ) {
            if( data[pos1] != ' ' ) {
                pos[0] = pos1;
                return;
            }
            pos1++;
        }
    }

    /**
     * converts VB statements into formula statements
     * 
     * @param formula
     *            the formula to convert
     * @return the converted formula
     * @exception ReportException
     *                is thrown on syntax errors.
     */
    private String convertVbStatements( String formula ) throws ReportException {
        // Rewrites Basic-style text, line by line, into the form parsed later. A ':' outside
        // quotes and braces becomes a line break, and comment lines starting with ' or rem are
        // dropped. A standalone '_' continues a line, "Dim a, b" becomes one Dim per line, and a
        // one-line "If c Then x" is split and closed with an end if. The tokenizer returns its
        // delimiters as tokens, so every quote, paren, brace, colon, comma and blank arrives as a
        // token of its own.
        formula = formula.trim();
        StringTokenizer tok = new StringTokenizer( formula, "\"{}()\' \t\n:\',\r", true ); //$NON-NLS-1$
        StringBuffer ret = new StringBuffer();
        // doubleQuotes and singleQuotes track open literals, and curly and round track brace and
        // paren depth. Words are recognized only outside all of them. then is set right after a
        // then token until something other than a blank follows. ifDo marks an if that still needs
        // an end if.
        boolean doubleQuotes = false;
        boolean singleQuotes = false;
        int curly = 0;
        int round = 0;
        boolean underScore = false;
        boolean end = false;
        boolean then = false;
        boolean dim = false;
        boolean to = false;
        boolean ifDo = false;
        boolean lineStart = true;
        while( tok.hasMoreTokens() ) {
            String mkn = tok.nextToken();
            if( mkn.length() == 1 ) {
                char c = mkn.charAt( 0 );
                switch( c ) {
                    case ' ':
                    case '\t':
                        // Blanks and tabs at the start of a line are dropped.
                        if( lineStart ) {
                            continue;
                        }
                        break;
                    case '\r':
                    case '\n':
                        // A CR or LF after a '_' continuation is swallowed, so the next line joins
                        // this one.
                        if( underScore ) {
                            continue;
                        }
                        // A string literal may not run over a line break.
                        if( doubleQuotes ) {
                            throw context.formulaState.createException( "missingChar", "\"" );
                        }
                        if( singleQuotes ) {
                            throw context.formulaState.createException( "missingChar", "'" );
                        }
                        lineStart = true;
                        // then was the last token on the line, so this is a block if that carries
                        // its own end if, and none is added.
                        if( then ) {
                            ifDo = false;
                        }
                        // A one-line if ends here and is closed. Example: "If a Then b" becomes
                        // "If a Then", " b" on the next line, then "end if".
                        if( ifDo ) {
                            ifDo = false;
                            mkn = "\nend if\n";
                        }
                        then = dim = to = false;
                        ret.append( mkn );
                        continue;
                    case '\'':
                        // A quote at the start of a line starts a comment. Tokens are dropped up
                        // to a line break that is not preceded by '_', and that line break is
                        // dropped too.
                        if( lineStart ) {
                            // comment line, skip it including continued lines
                            if( tok.hasMoreTokens() ) {
                                mkn = tok.nextToken();
                                while( tok.hasMoreTokens() && !(mkn.equals( "\n" ) && !underScore) ) { //$NON-NLS-1$
                                    if( mkn.equals( "_" ) ) { //$NON-NLS-1$
                                        // Each '_' toggles the continuation, and any other token
                                        // except CR and LF clears it. So only a '_' that ends the
                                        // line carries the comment on to the next one.
                                        underScore = !underScore;
                                    } else {
                                        if( !mkn.equals( "\n" ) && !mkn.equals( "\r" ) ) { //$NON-NLS-1$
                                            underScore = false;
                                        }
                                    }
                                    mkn = tok.nextToken();
                                }
                            }
                            continue;
                        }
                        // A single quote inside a double-quoted string is plain text, and a double
                        // quote inside single-quoted text likewise.
                        if( !doubleQuotes ) {
                            singleQuotes = !singleQuotes;
                        }
                        break;
                    case '\"':
                        if( singleQuotes ) {
                            break;
                        }
                        doubleQuotes = !doubleQuotes;
                        break;
                    case '{':
                        if( singleQuotes || doubleQuotes ) {
                            break;
                        }
                        curly++;
                        break;
                    case '}':
                        if( singleQuotes || doubleQuotes ) {
                            break;
                        }
                        curly--;
                        break;
                    case '(':
                        if( singleQuotes || doubleQuotes ) {
                            break;
                        }
                        round++;
                        break;
                    case ')':
                        if( singleQuotes || doubleQuotes ) {
                            break;
                        }
                        round--;
                        break;
                    case ':':
                        // A ':' outside literals and braces separates statements. It is written as
                        // a line break and ends any Dim list. Parens do not protect it.
                        if( singleQuotes || doubleQuotes || curly != 0 ) {
                            break;
                        }
                        lineStart = true;
                        mkn = "\n"; //$NON-NLS-1$
                        dim = false;
                        break;
                    case '_':
                        // A standalone '_' marks a continuation and is not written. Inside
                        // literals, or right after a to, it is kept.
                        if( singleQuotes || doubleQuotes || to ) {
                            break;
                        }
                        underScore = true;
                        continue;
                    case ',':
                        // Inside a Dim line each comma starts a new declaration, so "Dim a, b"
                        // becomes "Dim a" and "Dim b".
                        if( dim ) {
                            mkn = "\nDim"; //$NON-NLS-1$
                        }
                        break;
                }
            } else {
                // Words are examined only outside literals, braces and parens. Anywhere else they
                // are copied unchanged.
                if( !doubleQuotes && !singleQuotes && curly == 0 && round == 0 ) {
                    // then is written unchanged and remembered. Whether a line break or another
                    // token follows it decides between a block if and a one-line if.
                    if( mkn.equalsIgnoreCase( "then" ) ) { //$NON-NLS-1$
                        then = true;
                        ifDo = true;
                        underScore = to = false;
                        ret.append( mkn );
                        continue;
                    }
                    if( mkn.equalsIgnoreCase( "else" ) ) { //$NON-NLS-1$
                        // else gets a line of its own. After a one-line then it is also followed
                        // by a line break.
                        if( !lineStart ) {
                            mkn = "\n" + mkn;
                        }
                        if( ifDo ) {
                            mkn += "\n";
                        }
                    } else if( mkn.equalsIgnoreCase( "elseif" ) ) { //$NON-NLS-1$
                        // elseif is kept unchanged
                    } else if( mkn.equalsIgnoreCase( "end" ) ) { //$NON-NLS-1$
                        end = true;
                    } else if( mkn.equalsIgnoreCase( "if" ) ) { //$NON-NLS-1$
                        // The if of an "end if" must not be marked as a new one-line if.
                        if( !end ) {
                            ifDo = true;
                        }
                    } else if( mkn.equalsIgnoreCase( "dim" ) ) { //$NON-NLS-1$
                        // Only a Dim at the start of a statement turns the following commas into
                        // new declarations.
                        if( lineStart ) {
                            dim = true;
                        }
                    } else if( mkn.equalsIgnoreCase( "rem" ) ) { //$NON-NLS-1$
                        // In Crystal syntax, rem at the start of a line is a comment. It is
                        // skipped like a ' comment, including continued lines.
                        if( context.crystalSyntax ) {
                            if( lineStart ) {
                                if( tok.hasMoreTokens() ) {
                                    mkn = tok.nextToken();
                                    while( tok.hasMoreTokens() && !(mkn.equals( "\n" ) && !underScore) ) { //$NON-NLS-1$
                                        if( mkn.equals( "_" ) ) { //$NON-NLS-1$
                                            underScore = !underScore;
                                        } else {
                                            if( !mkn.equals( "\n" ) && !mkn.equals( "\r" ) ) { //$NON-NLS-1$
                                                underScore = false;
                                            }
                                        }
                                        mkn = tok.nextToken();
                                    }
                                }
                                continue;
                            }
                        }
                    } else if( mkn.equalsIgnoreCase( "to" ) ) { //$NON-NLS-1$
                        // A to reached directly through a '_' line continuation is written as _to.
                        // parseRangeOperand does not treat _to as the to of a range.
                        if( underScore ) {
                            mkn = "_to"; //$NON-NLS-1$
                        }
                        to = true;
                        ret.append( mkn );
                        continue;
                    }
                }
            }
            // Any token other than a blank ends the state right after then. A blank keeps it, so
            // the first token after a one-line then, blank included, is moved to a new line.
            if( !mkn.equalsIgnoreCase( " " ) ) { //$NON-NLS-1$
                then = false;
            }
            // Line breaks do not count as content. Any other token either opens the new line after
            // then or marks the line as started.
            if( !mkn.equalsIgnoreCase( "\n" ) ) { //$NON-NLS-1$
                if( then ) {
                    mkn = "\n" + mkn; //$NON-NLS-1$
                } else {
                    lineStart = false;
                }
            }
            underScore = to = false;
            ret.append( mkn );
        }
        // A one-line if on the last line has no line break to close it.
        if( ifDo ) {
            ret.append( "\nEnd If" ); //$NON-NLS-1$
        }
        return ret.toString();
    }

    /**
     * Parse a formula string into a list of expressions.
     * 
     * @param inFormula
     *            the fomula to parse
     * @return the result of this formula
     * @exception ReportException
     *                a formula syntax error
     */
    public final Expression parseFormula( final String inFormula ) throws ReportException {
        // Null is parsed as an empty formula. Before parsing, the text is checked for balanced
        // quotes, parens and braces, and // comments are blanked.
        String formula = inFormula;
        if( formula == null ) {
            if( ReportViewerSupport.isDetailEnabled() ) {
                ReportViewerSupport.logDebug( "Formula is null:" + context.currentFormula );
            }
            formula = ""; //$NON-NLS-1$
        }

        // In Crystal syntax the text is first trimmed of non-breaking spaces and converted from
        // Basic statements. The paren stripping and the checks below then see the converted text.
        if( context.crystalSyntax ) {
            formula = FormulaErrors.trimNbsp( formula );
            formula = convertVbStatements( formula );
        }

        // remove outer parens
        formula = stripOuterParens( formula );

        // now begin with parsing the formula
        context.location = new ExpressionOptions( 0, 0 );

        // Test syntax first
        char[] dataSyntax = formula.toCharArray();
        // Pre-check state: text_syntax and text_syntax_single mark open double- and single-quoted
        // text, seg_count is the brace depth and paren_count the paren depth. Parens and braces
        // inside text are not counted.
        boolean text_syntax = false;
        boolean text_syntax_single = false;
        int seg_count = 0;
        int paren_count = 0;
        for( int i_syntax = 0; i_syntax < dataSyntax.length; i_syntax++ ) {
            // A depth that went negative on the previous character is reported here, one character
            // later. A stray ')' or '}' at the very end is caught after the loop.
            if( paren_count < 0 ) {
                throw context.formulaState.createException( "unknownSyntax", ")" );
            }
            if( seg_count < 0 ) {
                throw context.formulaState.createException( "unknownSyntax", "}" );
            }
            switch( dataSyntax[i_syntax] ) {
                case '{':
                    if( !text_syntax && !text_syntax_single ) {
                        seg_count++;
                    }
                    break;
                case '}':
                    if( !text_syntax && !text_syntax_single ) {
                        seg_count--;
                    }
                    break;
                case '(':
                    if( !text_syntax && !text_syntax_single ) {
                        paren_count++;
                    }
                    break;
                case ')':

                    if( !text_syntax && !text_syntax_single ) {
                        paren_count--;
                    }
                    break;
                case '\'':
                    // A single quote opens or closes text only outside braces and double quotes,
                    // so an apostrophe inside a {field name} is allowed.
                    if( seg_count <= 0 && !text_syntax ) {
                        text_syntax_single = !text_syntax_single;
                        if( seg_count == 1 ) {
                            text_syntax_single = false;
                        }
                        if( !text_syntax_single ) {
                            text_syntax = false;
                        }
                    }
                    break;
                case '/':

                    // A // comment outside text is overwritten with blanks up to the line break,
                    // which is kept. The blanked copy is what gets parsed.
                    if( !text_syntax && !text_syntax_single && i_syntax + 1 < dataSyntax.length
                            && dataSyntax[i_syntax + 1] == '/' ) {
                        while( i_syntax < dataSyntax.length ) {
                            if( dataSyntax[i_syntax] == '\n' ) {
                                break;
                            }
                            dataSyntax[i_syntax++] = ' ';
                        }
                    }
                    break;
                case '"':
                    // A double quote inside single-quoted text is plain text.
                    if( !text_syntax_single ) {
                        text_syntax = !text_syntax;
                        if( text_syntax ) {
                            text_syntax_single = false;
                        }
                    }
                    break;
            }
        }
        // Errors are reported in this order: open single quote, open double quote, missing ')',
        // extra ')', extra '}', missing '}'.
        if( text_syntax_single ) {
            throw context.formulaState.createException( "missingChar", "''" );
        }
        if( text_syntax ) {
            throw context.formulaState.createException( "missingChar", "\"" );
        }
        if( paren_count > 0 ) {
            throw context.formulaState.createException( "missingChar", ")" );
        }
        if( paren_count < 0 ) {
            throw context.formulaState.createException( "unknownSyntax", ")" );
        }
        if( seg_count < 0 ) {
            throw context.formulaState.createException( "unknownSyntax", "}" );
        }
        if( seg_count > 0 ) {
            throw context.formulaState.createException( "missingChar", "}" );
        }
        // The copy with comments blanked is parsed, not the original formula text.
        Expression exp = parseStatements( new String( dataSyntax ) );

        if( exp == null ) {
            return null;
        }

        if( ReportViewerSupport.isDetailEnabled() ) {
            if( context == null || context.currentFormula == null ) {
                ReportViewerSupport.logDebug( exp.toString() );
            } else {
                ReportViewerSupport.logDebug( context.currentFormula.getName() + ": " + exp.toString() );
            }
        }
        return exp;
    }

    /**
     * Remove all outer parens. This is for Crystal statements like: ((if bla=blup then x else y/100))
     * 
     * @param inFormula
     *            The formula to remove parens from
     * @return the formula with paren stripped.
     */
    private static String stripOuterParens( final String inFormula ) {
        // Strips as many paren layers as enclose the whole text. count is the current depth. max
        // is the number of leading parens, lowered to the depth at which any later paren opens.
        // openCount is the number of ')' at the very end. Quoted text and braces are skipped whole
        // and count as real content. Examples: ((a+b)) gives a+b. ((a)+(b)) gives (a)+(b), because
        // max drops to 1 when the second inner paren opens. (a)+(b) is unchanged, because max
        // becomes 0.
        String formula = inFormula;
        StringTokenizer tokenizer = new StringTokenizer( formula, " ()\"\'{}\r\n", true ); //$NON-NLS-1$
        int count = 0;
        int max = Integer.MAX_VALUE;
        int openCount = 0;
        boolean pending = true;
        while( tokenizer.hasMoreTokens() ) {
            String token = tokenizer.nextToken();
            // The content of a quote or brace is skipped token by token up to its closing mark. An
            // unclosed one runs to the end without error.
            if( token.equals( "\'" ) ) { //$NON-NLS-1$
                pending = false;
                openCount = 0;
                boolean pending2 = true;
                while( pending2 ) {
                    if( tokenizer.hasMoreTokens() ) {
                        // skip all text
                        if( tokenizer.nextToken().equals( "\'" ) ) { //$NON-NLS-1$
                            pending2 = false;
                        }
                    } else {
                        break;
                    }
                }
                continue;
            } else if( token.equals( "\"" ) ) { //$NON-NLS-1$
                pending = false;
                openCount = 0;
                boolean pending2 = true;
                while( pending2 ) {
                    if( tokenizer.hasMoreTokens() ) {
                        // skip all text
                        if( tokenizer.nextToken().equals( "\"" ) ) { //$NON-NLS-1$
                            pending2 = false;
                        }
                    } else {
                        break;
                    }
                }
                continue;
            } else if( token.equals( "{" ) ) {
                pending = false;
                openCount = 0;
                boolean pending2 = true;
                while( pending2 ) {
                    if( tokenizer.hasMoreTokens() ) {
                        // skip all text
                        if( tokenizer.nextToken().equals( "}" ) ) { //$NON-NLS-1$
                            pending2 = false;
                        }
                    } else {
                        break;
                    }
                }
                continue;
            } else if( token.equals( "(" ) ) { //$NON-NLS-1$
                // Leading parens set max to their depth. A paren opened after other content lowers
                // max to the depth it opens at.
                if( pending ) {
                    count++;
                    max = count;
                } else {
                    max = Math.min( count++, max );
                }
                openCount = 0;
                continue;
            } else if( token.equals( ")" ) ) { //$NON-NLS-1$
                // A ')' counts toward the trailing run. Any later content other than blanks resets
                // that run.
                pending = false;
                count--;
                openCount++;
                continue;
            } else if( token.equals( " " ) || token.equals( "\n" ) || token.equals( "\r" ) ) { //$NON-NLS-1$ //$NON-NLS-2$
                continue;
            } else {
                pending = false;
                openCount = 0;
            }
        }
        // max is still MAX_VALUE when no paren opened at all, and 0 when a paren opens at top
        // level after other content. In both cases nothing is stripped.
        if( max != Integer.MAX_VALUE && max > 0 && openCount > 0 ) {
            for( int i = 0; i < Math.min( openCount, max ); i++ ) {
                // Each pass cuts from the first '(' to the last ')'. This holds because the counts
                // above show those parens enclose everything.
                formula = formula.substring( formula.indexOf( '(' ) + 1, formula.lastIndexOf( ')' ) );
                formula = formula.trim();
            }
        }
        return formula;
    }

    /**
     * Returns true if the formula has an opening paren and a closing paren
     * 
     * @param formula
     *            The formula
     * @return true if the formula has an opening paren and a closing paren
     */
    private static boolean isSingleParenPair( final String formula ) {
        // This only counts parens. It returns true when the text has exactly one '(' and one ')',
        // regardless of their order or whether they sit inside quotes. So (a) is unwrapped by the
        // callers, but (a) + (b) is not.
        char[] data = formula.toCharArray();
        int count = 0;
        int paren = 0;
        for( int i = 0; i < data.length; i++ ) {
            switch( data[i] ) {
                case '(':
                    paren++;
                    break;
                case ')':
                    count++;
                    break;
            }
        }
        if( paren == 1 && count == 1 ) {
            return true;
        }
        return false;
    }

    /**
     * parse a block, that means a list of statements with each other
     * 
     * @param statements
     *            the statements to parse
     * @return the new expression
     * @exception ReportException
     *                is thrown on syntax errors
     */
    protected final Expression parseStatements( String statements ) throws ReportException {
        // Splits the text at the statement ends found by findEnd and parses each part. One
        // statement gives its expression, and several are collected in an AssignmentExpression in
        // order. The result is null when no part gives an expression.
        String data = statements.trim();
        // A caller sets inStatementHeader for the text after a statement header, and it is
        // consumed here. One outer paren pair is dropped if the text looks like a statement: if
        // with then, for with do or next, do with while or loop, or any ';'. The words are matched
        // as substrings anywhere in the text.
        if( inStatementHeader ) {
            String dataCopy = data.toLowerCase();
            if( data.startsWith( "(" ) && data.endsWith( ")" ) //$NON-NLS-1$ //$NON-NLS-2$
                    && (dataCopy.indexOf( "if" ) != -1 && dataCopy.indexOf( "then" ) != -1 //$NON-NLS-1$ //$NON-NLS-2$
                            || dataCopy.indexOf( "for" ) != -1 && dataCopy.indexOf( "do" ) != -1 //$NON-NLS-1$
                            || dataCopy.indexOf( "for" ) != -1 && dataCopy.indexOf( "next" ) != -1 //$NON-NLS-1$
                            || dataCopy.indexOf( "do" ) != -1 && dataCopy.indexOf( "while" ) != -1 //$NON-NLS-1$
                            || dataCopy.indexOf( "do" ) != -1 && dataCopy.indexOf( "loop" ) != -1 || dataCopy.indexOf( ";" ) != -1 ) ) { //$NON-NLS-1$
                data = data.substring( 1, data.length() - 1 );
            }
            inStatementHeader = false;
        } else {
            // Otherwise only a single paren pair around the whole text is dropped, so (a)+(b)
            // keeps its parens.
            if( data.startsWith( "(" ) && data.endsWith( ")" ) && isSingleParenPair( data ) ) { //$NON-NLS-1$ //$NON-NLS-2$
                data = data.substring( 1, data.length() - 1 );
            }
        }
        Expression ret = null;
        char[] chars = data.toCharArray();
        int last = 0;
        int[] pos = new int[1];
        do {
            pos[0] = findEnd( chars, last );
            // Each statement increments the major counter of context.location, so the expressions
            // built for it carry their own location.
            context.location.setMajor( context.location.getMajor() + 1 );

            String part = new String( chars, last, pos[0] - last );
            String partTrim = part.trim();
            // A statement wrapped in one paren pair is re-read from just after its '('. findEnd
            // then runs again from there, so the statement end is searched inside the parens.
            if( partTrim.startsWith( "(" ) && partTrim.endsWith( ")" ) && isSingleParenPair( partTrim ) ) { //$NON-NLS-1$ //$NON-NLS-2$
                final String partTrim2 = partTrim.substring( 1, partTrim.length() - 1 );
                for( int i = last; i < chars.length; i++ ) {
                    if( chars[i] == '(' ) {
                        last = i + 1;
                        break;
                    }
                }
                pos[0] = findEnd( chars, last );
                partTrim = FormulaErrors.trimNbsp( new String( chars, last, pos[0] - last ) );
            }
            String lowerPart = partTrim.toLowerCase();
            // In Crystal syntax, a comment line starting with rem or ' is skipped line by line for
            // as long as each line ends with " _".
            if( context.crystalSyntax && (lowerPart.startsWith( "rem " ) || lowerPart.startsWith( "'" )) ) { //$NON-NLS-1$ //$NON-NLS-2$
                // skip the comment lines including continued lines
                do {
                    pos[0] = last;
                    skipLine( chars, pos );
                    if( pos[0] < chars.length ) {
                        part = FormulaErrors.trimNbsp( new String( chars, last, pos[0] - last ) );
                        last = pos[0];
                    } else {
                        break;
                    }
                } while( part.endsWith( " _" ) ); //$NON-NLS-1$
            } else {
                // The parseText hook may substitute the statement text. A null result keeps the
                // text as it is.
                String tmpPartTrim = parseText( chars, pos, last, lowerPart );
                if( tmpPartTrim != null ) {
                    partTrim = tmpPartTrim;
                }

                if( partTrim.length() > 0 ) {
                    // The second non-empty statement wraps the first in an AssignmentExpression,
                    // and later ones are appended. Statements that parse to null are not added.
                    if( ret != null && (ret instanceof AssignmentExpression) == false ) {
                        AssignmentExpression exp = new AssignmentExpression();
                        exp.add( ret );
                        ret = exp;
                    }
                    if( ret instanceof AssignmentExpression ) {
                        Expression ret2 = parseExpression( partTrim );
                        if( ret2 != null ) {
                            ((AssignmentExpression) ret).add( ret2 );
                        }
                    } else {
                        ret = parseExpression( partTrim );
                    }
                }
                // Step over the statement delimiter.
                last = pos[0] + 1;
            }
        } while( pos[0] < chars.length );
        return ret;
    }

    /**
     * Require an Array expression
     * 
     * @param op
     *            the op object
     * @return the converted operand
     * @throws ReportException
     *             is thrown on syntax errors
     */
    private Expression requireArrayExpr( String op ) throws ReportException {
        // Accepts a Variable flagged as array or a FormulaValue of mode 2300. Anything else ends
        // in an unchecked ArithmeticException, not a ReportException.
        Expression op1 = parseExpression( op );
        if( op1 instanceof Variable ) {
            if( ((Variable) op1).isArray() == true ) {
                return op1;
            }
        } else {
            if( op1 instanceof FormulaValue ) {
                if( ((FormulaValue) op1).mode == 2300 ) {
                    // this is an array
                    return op1;
                }
            }
        }
        throw new java.lang.ArithmeticException( "Array variable required here:" + op ); //$NON-NLS-1$
    }

    /**
     * Parse a single expression. Comments starting with // are blanked before.
     * 
     * @param statement
     *            the string to parse
     * @return a Expression for this string
     * @throws ReportException
     *             is thrown on syntax errors
     */
    public final Expression parseExpression( String statement ) throws ReportException {
        // support comments
        FormulaField currentField = context.currentFormula;
        // Parses one expression. // comments outside quotes are blanked in a char copy, so the
        // statement string itself is not altered and positions stay the same.
        // formulaState.formulaText points at this statement while parsing, and afterwards it is
        // set back to the current formula's text, or to "" without a current formula.
        String currentFormula = (currentField == null) ? "" : currentField.getFormula(); //$NON-NLS-1$
        context.formulaState.formulaText = statement;
        int[] pos = new int[1];
        pos[0] = 0;
        char[] chars = statement.toCharArray();
        int chCount = chars.length;
        // commentLevel counts consecutive slashes outside quotes. At 2, everything from the second
        // slash to the line break is blanked. A single slash followed by anything else drops back
        // to 0 and stays an operator character.
        int commentLevel = 0;
        char quote = 0;
        for( int i = 0; i < chCount; i++ ) {
            switch( chars[i] ) {
                case '/':
                    if( quote != 0 ) {
                        break;
                    }
                    if( commentLevel >= 2 ) {
                        break;
                    }
                    commentLevel++;
                    break;
                case '\"':
                case '\'':
                    // Quotes inside a comment are ignored. Outside a comment, only the quote
                    // character that opened text can close it.
                    if( commentLevel == 2 ) {
                        break;
                    }
                    if( quote == 0 ) {
                        quote = chars[i];
                    } else {
                        if( quote == chars[i] ) {
                            quote = 0;
                        }
                    }
                    // a single slash is not a comment
                    if( commentLevel == 1 ) {
                        commentLevel = 0;
                    }
                    break;
                case '\n':
                    commentLevel = 0;
                    break;
                default:
                    // a single slash is not a comment
                    if( commentLevel == 1 ) {
                        commentLevel = 0;
                    }
                    break;
            }
            // comment suppression
            if( commentLevel == 2 ) {
                chars[i] = ' ';
            }
        }
        Expression ret = parseExpressionLevel( 0, chars, pos );
        context.formulaState.formulaText = currentFormula;
        return ret;
    }

    /**
     * Do the main parsing work in here.
     * 
     * @param level
     *            the operator priority
     * @param data
     *            the formula to parse
     * @param pos
     *            the position to start parsing
     * @return the new expression
     * @exception ReportException
     *                is thrown on syntax errors
     */
    public final Expression parseExpressionLevel( final int level, final char[] data, final int[] pos ) throws ReportException {
        // Precedence climbing over the raw characters. level is the code of the operator whose
        // right side is being read, 0 at the top. An operator found here is applied only if its
        // code divided by 10 is greater than level divided by 10. Otherwise pos is moved back
        // before the operator text and the operand read so far is returned, so the caller applies
        // the operator. Example: inside the right side of code 221, an operator with code 225
        // gives 22 <= 22 and ends this level, so operators in the same group of ten associate to
        // the left. On return pos is on the first character not consumed.
        skipWhitespace( data, pos );
        boolean lastWasOperand = false;

        Expression op = null;
        // expression holds the lower-cased characters of the word or number being read. original
        // holds the same characters as written, because user functions are looked up by that
        // spelling. bottoms holds the operator characters seen since the last operand.
        StringBuffer expression = new StringBuffer();
        StringBuffer bottoms = new StringBuffer();
        StringBuffer original = new StringBuffer();
        while( pos[0] < data.length ) {
            // Control flow: break nextChar skips the separator handling and just advances. break
            // separator runs the separator handling below. A plain break out of the switch reaches
            // the operator-character handling.
            nextChar: {
                char ch = data[pos[0]];
                separator: {
                    switch( ch ) {
                        case '(':
                        case ')':
                        case ';':
                        case ' ':
                        case '\n':
                        case '\t':
                        case '\r':
                        case '\f':
                            break separator;

                        case '\'':
                        case '\"': {
                            // A quoted string directly after operator characters becomes that
                            // operator's right side, and parseOperatorRhs starts reading at the
                            // quote.
                            lastWasOperand = true;
                            if( bottoms.length() > 0 ) {
                                int operator = FormulaEngine.functionNameMap.getCode( bottoms.toString() );
                                if( !isOperatorCode( operator ) ) {
                                    throw context.formulaState.createException( "UnknownOperator", bottoms );
                                }
                                int newLevel = operator;
                                if( newLevel / 10 <= level / 10 ) {
                                    // bottoms is non-empty here only when the operator touches the
                                    // quote, since a blank would have flushed it. Rewinding by its
                                    // length therefore lands exactly on its first character.
                                    pos[0] -= bottoms.length();

                                    return op;
                                }
                                op = parseOperatorRhs( newLevel, data, pos, op );

                                bottoms = new StringBuffer();

                                // put exit criterium to pos[0]
                                pos[0]--;
                                break nextChar;
                            }
                            // Two operands with no operator between them, as in 'a' 'b', are an
                            // error. The second string is parsed only to name it in the message.
                            if( op != null ) {
                                throw context.formulaState.createException( "UnknownOperator", parseQuotedString( data, pos, ch ) );
                            }
                            // parseQuotedString leaves pos on the closing quote, and the pos++ at
                            // the end of the loop steps over it.
                            op = parseQuotedString( data, pos, ch );
                            break nextChar;
                        }
                        case '#':
                        case '$':
                        case '%':
                        case '&':
                        case '*':
                        case '/':
                        case '<':
                        case '=':
                        case '>':
                        case '\\':
                        case '^':
                            // These characters are gathered in bottoms over several iterations, so
                            // a two-character operator such as <= arrives as one text.
                            break;
                        case '-':
                        case '+':
                            // A sign as the very last character has no operand to act on.
                            if( data.length <= pos[0] + 1 ) {
                                throw context.formulaState.createException( "UnknownSyntax" );
                            }
                            // This is treated as a sign only when nothing is buffered and no
                            // operand precedes, so a-1 is still read as an operator between two
                            // operands.
                            if( expression.length() == 0 && bottoms.length() == 0 && !lastWasOperand
                                    && expression.toString().indexOf( "e" ) < 0 ) {
                                // sign of a number
                                char ch2 = data[pos[0] + 1];
                                if( ch2 >= '0' && ch2 <= '9' || ch2 == '$' ) {
                                    // The sign becomes a node with no left operand: code 221 for
                                    // '-' and 220 for '+'. Its right side is read at that level,
                                    // so only operators of a higher group of ten bind inside the
                                    // signed number.
                                    int newLevel = 221;
                                    if( ch == '+' ) {
                                        newLevel = 220;
                                    }
                                    pos[0]++;
                                    Expression add = parseExpressionLevel( newLevel, data, pos );
                                    op = new OperatorNode( newLevel, op, add, (ExpressionOptions) context.location.clone() );
                                    lastWasOperand = true;

                                    // put exit criterium to pos[0]
                                    pos[0]--;
                                    break nextChar;
                                }
                            } else if( expression.toString().toLowerCase().endsWith( "e" ) ) { //$NON-NLS-1$
                                // exponent of a number
                                String number = expression.toString().toLowerCase();
                                // This is the sign of an exponent. With "1.5e" buffered, the
                                // prefix "1.5" parses as a double, so the '-' of 1.5e-3 stays part
                                // of the number instead of ending it. If the prefix is not a
                                // number, the character falls through as an operator.
                                number = number.substring( 0, number.length() - 1 );
                                try {
                                    new Double( number );
                                    expression.append( Character.toLowerCase( ch ) );
                                    original.append( ch );
                                    break nextChar;
                                } catch( Exception e ) {
                                    // not a number
                                }
                            }
                            break;
                        case ':':
                            // The name before ':' is resolved at once with pos on the ':'. This
                            // lets the variable handling see the ':' it searches for when an
                            // assignment follows.
                            op = parseNamedOperand( expression.toString(), data, pos, level, op, original.toString() );
                            lastWasOperand = true;
                            original = new StringBuffer();
                            expression = new StringBuffer();
                            // put exit criterium to pos[0]
                            pos[0]--;
                            break nextChar;
                        case '[':
                            // '[' is kept as part of the word unless an operand is already
                            // followed by operator characters. A word ending in '[' is cut back to
                            // the bare name when it is resolved.
                            if( !lastWasOperand || bottoms.length() <= 0 ) {
                                expression.append( '[' );
                            }
                            // If an operand resolved to null, for example a word that only skipped
                            // a comment line, the bracketed text that follows is discarded up to
                            // the ']'.
                            if( lastWasOperand && op == null ) {
                                // skip the bracket content
                                while( pos[0] < data.length && data[pos[0]] != ']' ) {
                                    pos[0]++;
                                }
                                expression = new StringBuffer();
                                original = new StringBuffer();
                                break nextChar;
                            }
                            break separator;
                        case '{': {
                            // A brace either stands alone as a field reference such as
                            // {Table.Field}, or follows a word or operator characters that apply
                            // to that field.
                            String word;
                            if( expression.length() > 0 ) {
                                word = expression.toString();
                                if( word.endsWith( "[" ) && expression.length() > 1 ) { //$NON-NLS-1$
                                    word = FormulaErrors.trimNbsp( word.substring( 0, word.indexOf( "[" ) ) ); //$NON-NLS-1$
                                }
                                expression = new StringBuffer();
                                original = new StringBuffer();
                            } else {
                                // No word and no operator is pending, so the brace is a field
                                // reference on its own.
                                if( bottoms.length() <= 0 ) {
                                    op = parseBraceLiteral( data, pos );
                                    lastWasOperand = true;
                                    break nextChar;
                                }
                                word = bottoms.toString();
                                bottoms = new StringBuffer();
                            }

                            // The word before the brace is an operator, which then takes the field
                            // as its right side, or a name, which is resolved with pos on the '{'.
                            int operator = FormulaEngine.functionNameMap.getCode( word );
                            if( isOperatorCode( operator ) ) {
                                int newLevel = operator;
                                if( newLevel / 10 <= level / 10 ) {
                                    pos[0] -= word.length();

                                    return op;
                                }
                                op = parseOperatorRhs( newLevel, data, pos, op );
                                lastWasOperand = true;
                            } else {
                                // no operator
                                op = parseNamedOperand( word, data, pos, level, op, original.toString() );
                                lastWasOperand = true;
                                // At level 230 the resolved operand is wrapped in a
                                // FormulaCurrency.
                                if( level == 230 ) {
                                    // the currency
                                    op = new FormulaCurrency( op );
                                    lastWasOperand = true;
                                }
                            }
                            // put exit criterium to pos[0]
                            pos[0]--;
                            break nextChar;
                        }
                        default:
                            // An ordinary character ends a run of operator characters. The
                            // operator is applied first, and the character is then read again as
                            // the start of its right side.
                            if( bottoms.length() > 0 ) {
                                int newLevel = FormulaEngine.functionNameMap.getCode( bottoms.toString() );
                                if( !isOperatorCode( newLevel ) ) {
                                    throw context.formulaState.createException( "UnknownOperator", bottoms );
                                }
                                if( newLevel / 10 <= level / 10 ) {
                                    pos[0] -= bottoms.length();
                                    // If an operator ends this level with nothing read before it,
                                    // there is no left operand for it.
                                    if( op == null ) {
                                        throw context.formulaState.createException( "unknownSyntax", bottoms );
                                    }
                                    return op;
                                }
                                op = parseOperatorRhs( newLevel, data, pos, op );
                                lastWasOperand = true;
                                bottoms = new StringBuffer();
                                // put exit criterium to pos[0]
                                pos[0]--;
                                break nextChar;
                            }
                            // Word and number characters go lower-cased into expression and
                            // unchanged into original.
                            expression.append( Character.toLowerCase( ch ) );
                            original.append( ch );
                            break nextChar;
                    }

                    // operator characters
                    if( expression.length() > 0 ) {
                        // An operator character ends the buffered word. The word is resolved
                        // first, and pos is moved back so the operator character is read again.
                        op = parseNamedOperand( expression.toString(), data, pos, level, op, original.toString() );
                        lastWasOperand = true;
                        expression = new StringBuffer();
                        original = new StringBuffer();
                        // put exit criterium to pos[0]
                        pos[0]--;
                        break nextChar;
                    }
                    // For operator text followed by '$': if the text is an operator code, the '$'
                    // starts its right side. Otherwise the text must have a keyword entry, which
                    // is cast to Integer and used as the code.
                    if( ch == '$' && bottoms.length() > 0 ) {
                        // support $ operands for texts
                        Object instruction = keywords.get( bottoms.toString() );
                        int operator = FormulaEngine.functionNameMap.getCode( bottoms.toString() );
                        if( isOperatorCode( operator ) ) {
                            int newLevel = operator;
                            if( newLevel / 10 <= level / 10 ) {
                                pos[0] -= bottoms.toString().length();

                                return op;
                            }
                            op = parseOperatorRhs( newLevel, data, pos, op );
                            lastWasOperand = true;
                            bottoms = new StringBuffer();
                            // put exit criterium to pos[0]
                            pos[0]--;
                            break nextChar;
                        }
                        if( instruction == null ) {
                            throw context.formulaState.createException( "UnknownOperator", bottoms );
                        }
                        op = parseOperatorRhs( ((Integer) instruction).intValue(), data, pos, op );
                        lastWasOperand = true;
                        bottoms = new StringBuffer();
                        // put exit criterium to pos[0]
                        pos[0]--;
                        break nextChar;
                    }
                    // This handles a sign right after an operator, as in 5+-5. The right side is
                    // read at the operator's own level, so it ends at the next operator that does
                    // not bind tighter.
                    if( (ch == '-' || ch == '+') && bottoms.length() > 0 ) {
                        // test for 5+-5
                        skipSpaces( data, pos );
                        char ch2 = data[pos[0] + 1];
                        if( ch2 >= '0' && ch2 <= '9' || ch2 == '$' ) {

                            int operator = FormulaEngine.functionNameMap.getCode( bottoms.toString() );
                            if( !isOperatorCode( operator ) ) {
                                throw context.formulaState.createException( "UnknownOperator", bottoms );
                            }
                            int newLevel = operator;
                            if( newLevel / 10 <= level / 10 ) {
                                pos[0] -= bottoms.length();

                                return op;
                            }
                            Expression op2 = parseExpressionLevel( newLevel, data, pos );
                            op = new OperatorNode( newLevel, op, op2, (ExpressionOptions) context.location.clone() );
                            lastWasOperand = true;
                            bottoms = new StringBuffer();
                            // put exit criterium to pos[0]
                            pos[0]--;
                            break nextChar;
                        }
                    }
                    bottoms.append( ch );
                    break nextChar;
                }

                // separators
                String name;
                // A separator ends the pending word or operator text. The name taken from it is
                // resolved below, and both buffers start empty again.
                if( expression.length() > 0 ) {
                    name = FormulaErrors.trimNbsp( expression.toString() );
                    if( name.endsWith( "[" ) && expression.length() > 1 ) { //$NON-NLS-1$
                        name = FormulaErrors.trimNbsp( name.substring( 0, name.indexOf( "[" ) ) ); //$NON-NLS-1$
                    }
                    expression = new StringBuffer();
                } else if( bottoms.length() > 0 ) {
                    name = bottoms.toString();
                    bottoms = new StringBuffer();
                } else {
                    // With nothing pending, every separator except '(' is simply skipped.
                    if( ch != '(' ) {
                        break nextChar;
                    }
                    // A '(' with nothing pending opens a group. Its content is collected by
                    // parseNamedOperand under an empty name, and an empty name with one argument
                    // yields that argument, as in (a + b). In Crystal syntax a '(' after an
                    // operand is passed under the name "(" instead.
                    if( context.crystalSyntax && op != null ) {
                        name = "("; //$NON-NLS-1$
                    } else {
                        name = ""; //$NON-NLS-1$
                    }
                }
                // check if the name is an operator
                int expressionType = FormulaEngine.functionNameMap.getCode( name );
                // A name that is an operator code goes through the same precedence test as
                // operator characters.
                if( isOperatorCode( expressionType ) ) {
                    int newLevel = expressionType;
                    if( newLevel / 10 <= level / 10 ) {
                        pos[0] -= name.length();

                        return op;
                    }
                    op = parseOperatorRhs( newLevel, data, pos, op );
                    lastWasOperand = true;
                } else {
                    // no operator
                    if( op != null && (ch != '[' && !context.crystalSyntax || ch != '(' && context.crystalSyntax) ) {
                        // An operand directly after another operand is an error. The only
                        // exceptions are an index: '[' in the non-Crystal syntax, or '(' in
                        // Crystal syntax.
                        throw context.formulaState.createException( "UnknownOperator", parseNamedOperand( name, data, pos,
                                                                                                         level,
                                                                                                         op,
                                                                                                         original.toString() ) );
                    }
                    op = parseNamedOperand( name, data, pos, level, op, original.toString() );
                    lastWasOperand = true;
                    if( level == 230 ) {
                        // the currency
                        op = new FormulaCurrency( op );
                    }
                }
                // put exit criterium to pos[0]
                pos[0]--;
            }

            // Advance to the next character. Every branch above that consumed more than one
            // character has already set pos one short of the next unread one.
            pos[0]++;
        }
        // A word still buffered at the end of the data is the final operand. After an existing
        // operand it has no operator joining it.
        if( expression.length() > 0 ) {
            if( op != null ) {
                throw context.formulaState.createException( "UnknownOperator",
                                                            parseNamedOperand( expression.toString(),
                                                                               data,
                                                                               pos,
                                                                               level,
                                                                               op,
                                                                               original.toString() ) );
            }
            op = parseNamedOperand( expression.toString(), data, pos, level, op, original.toString() );
        }
        return op;
    }

    /**
     * Parse a number constant
     * 
     * @param statement
     *            the statement String
     * @return the number value or null, if it is not a number
     */
    private Expression parseAssignStatement( String statement ) {
        // Parses a number literal, or returns null when the text is not a number. Text without
        // '.', ',', 'e' or 'E' becomes an Integer when it surely fits and a Long otherwise. Any
        // other text becomes a Double. Every parse failure, including names and a Long overflow,
        // gives null.
        try {
            if( statement.length() == 0 ) {
                return null;
            }
            if( statement.indexOf( '.' ) < 0 && statement.indexOf( ',' ) < 0 && statement.indexOf( 'e' ) < 0
                    && statement.indexOf( 'E' ) < 0 ) {
                // Number
                int startPos = 0;
                if( statement.charAt( 0 ) == '-' ) {
                    // negative number
                    startPos = 1;
                }
                // The result is an Integer when the text has at most 10 characters and, at exactly
                // 10, the first digit after an optional '-' is at most 1. So 1999999999 is an
                // Integer, while 2147483647 becomes a Long even though it fits. -123456789 has 10
                // characters with first digit 1 and is an Integer.
                if( statement.length() <= 10
                        && (statement.length() != 10 || Integer.parseInt( statement.substring( startPos, startPos + 1 ) ) <= 1) ) {
                    Integer value = new Integer( statement );
                    return new FormulaValue( value, 6, context.location );
                }
                // too large for an int
                return new FormulaValue( new Long( statement ), 6, context.location );
            }

            // Double

            if( statement.indexOf( ',' ) > 0 ) {
                statement = statement.replace( ',', '.' );
            }
            // Reached for text with '.', ',' or an exponent. Text that Double cannot parse ends in
            // the catch below and yields null.
            return new FormulaValue( new Double( statement ), 6, context.location );
        } catch( Throwable err ) {
            // it was not a valid number
            return null;
        }
    }

    /**
     * Build a specific Function for the current args
     * 
     * @param expressionType
     *            the current expressionType
     * @param argList
     *            the arguments
     * @return the Expression object or null, if no 1:1 mapping was found
     * @exception ReportException
     *                is thrown on syntax error
     */
    final Expression buildFunctionCall( final int expressionType, final String argList[] ) throws ReportException {
        // Maps the group function codes 1020 to 1044, 1092 and 1171 to their builders by argument
        // count. Other codes or counts give null, and parseNamedOperand then builds a generic
        // call.
        switch( expressionType ) {
            case 1020:
                if( argList.length == 1 ) {
                    return buildOp0( argList[0] );
                }
                if( argList.length == 2 ) {
                    return buildOp0( argList[0], argList[1] );
                }
                if( argList.length == 3 ) {
                    return buildOp0( argList[0], argList[1], argList[2] );
                }
                break;
            case 1021:
                if( argList.length == 1 ) {
                    // Code 1021 with one argument goes through buildGroupCall(String), which is
                    // buildOp1 without a group.
                    return buildGroupCall( argList[0] );
                }
                if( argList.length == 2 ) {
                    return buildOp1( argList[0], argList[1] );
                }
                if( argList.length == 3 ) {
                    return buildOp1( argList[0], argList[1], argList[2] );
                }
                break;
            case 1022:
                if( argList.length == 1 ) {
                    return buildOp3( argList[0] );
                }
                if( argList.length == 2 ) {
                    return buildOp3( argList[0], argList[1] );
                }
                if( argList.length == 3 ) {
                    return buildOp3( argList[0], argList[1], argList[2] );
                }
                break;
            case 1023:
                if( argList.length == 1 ) {
                    return buildOp8( argList[0] );
                }
                if( argList.length == 2 ) {
                    return buildOp8( argList[0], argList[1] );
                }
                if( argList.length == 3 ) {
                    return buildOp8( argList[0], argList[1], argList[2] );
                }
                break;
            case 1024:
                if( argList.length == 1 ) {
                    return buildOp2( argList[0] );
                }
                if( argList.length == 2 ) {
                    return buildOp2( argList[0], argList[1] );
                }
                if( argList.length == 3 ) {
                    return buildOp2( argList[0], argList[1], argList[2] );
                }
                break;
            case 1025:
                if( argList.length == 1 ) {
                    return buildOp7( argList[0] );
                }
                if( argList.length == 2 ) {
                    return buildOp7( argList[0], argList[1] );
                }
                if( argList.length == 3 ) {
                    return buildOp7( argList[0], argList[1], argList[2] );
                }
                break;
            case 1026:
                if( argList.length == 1 ) {
                    return buildOp4( argList[0] );
                }
                if( argList.length == 2 ) {
                    return buildOp4( argList[0], argList[1] );
                }
                if( argList.length == 3 ) {
                    return buildOp4( argList[0], argList[1], argList[2] );
                }
                break;
            case 1027:
                if( argList.length == 1 ) {
                    return buildOp5( argList[0] );
                }
                if( argList.length == 2 ) {
                    return buildOp5( argList[0], argList[1] );
                }
                if( argList.length == 3 ) {
                    return buildOp5( argList[0], argList[1], argList[2] );
                }
                break;
            case 1028:
                if( argList.length == 1 ) {
                    return buildOp6( argList[0] );
                }
                if( argList.length == 2 ) {
                    return buildOp6( argList[0], argList[1] );
                }
                if( argList.length == 3 ) {
                    return buildOp6( argList[0], argList[1], argList[2] );
                }
                break;
            case 1029:
                if( argList.length == 1 ) {
                    return buildOp9( argList[0] );
                }
                if( argList.length == 2 ) {
                    return buildOp9( argList[0], argList[1] );
                }
                if( argList.length == 3 ) {
                    return buildOp9( argList[0], argList[1], argList[2] );
                }
                break;
            case 1030:
                if( argList.length == 2 ) {
                    return buildOp10( argList[0], argList[1] );
                }
                if( argList.length == 3 ) {
                    return buildOp10( argList[0], argList[1], argList[2] );
                }
                break;
            case 1031:
                if( argList.length == 2 ) {
                    return buildOp11( argList[0], argList[1] );
                }
                if( argList.length == 3 ) {
                    return buildOp11( argList[0], argList[1], argList[2] );
                }
                break;
            case 1032:
                if( argList.length == 2 ) {
                    // With two arguments, buildOp12 receives a null group index.
                    return buildOp12( argList[0], argList[1], null );
                }
                if( argList.length == 3 ) {
                    return buildOp12( argList[0], argList[1], argList[2] );
                }
                if( argList.length == 4 ) {
                    return buildOp12( argList[0], argList[1], argList[2], argList[3] );
                }
                break;
            case 1033:
                if( argList.length == 1 ) {
                    return buildOp13( argList[0] );
                }
                if( argList.length == 2 ) {
                    return buildOp13( argList[0], argList[1] );
                }
                if( argList.length == 3 ) {
                    return buildOp13( argList[0], argList[1], argList[2] );
                }
                break;
            case 1034:
                if( argList.length == 2 ) {
                    return buildOp14( argList[0], argList[1] );
                }
                if( argList.length == 3 ) {
                    return buildOp14( argList[0], argList[1], argList[2] );
                }
                break;
            case 1035:
                if( argList.length == 2 ) {
                    return buildOp15( argList[0], argList[1] );
                }
                if( argList.length == 3 ) {
                    return buildOp15( argList[0], argList[1], argList[2] );
                }
                if( argList.length == 4 ) {
                    return buildOp15( argList[0], argList[1], argList[2], argList[3] );
                }
                break;
            case 1036:
                if( argList.length == 2 ) {
                    return buildOp16( argList[0], argList[1] );
                }
                if( argList.length == 3 ) {
                    return buildOp16( argList[0], argList[1], argList[2] );
                }
                if( argList.length == 4 ) {
                    return buildOp16( argList[0], argList[1], argList[2], argList[3] );
                }
                break;
            case 1037:
                if( argList.length == 1 ) {
                    return buildOp17( argList[0] );
                }
                if( argList.length == 2 ) {
                    return buildOp17( argList[0], argList[1] );
                }
                if( argList.length == 3 ) {
                    return buildOp17( argList[0], argList[1], argList[2] );
                }
                break;
            case 1038:
                if( argList.length == 2 ) {
                    return buildOp18( argList[0], argList[1] );
                }
                if( argList.length == 3 ) {
                    return buildOp18( argList[0], argList[1], argList[2] );
                }
                if( argList.length == 4 ) {
                    return buildOp18( argList[0], argList[1], argList[2], argList[3] );
                }
                break;
            case 1039:
                if( argList.length == 2 ) {
                    return buildOp1039( argList[0], argList[1] );
                }
                break;
            case 1040:
                if( argList.length == 2 ) {
                    return buildOp1040( argList[0], argList[1] );
                }
                break;
            case 1041:
                if( argList.length == 2 ) {
                    return buildOp1041( argList[0], argList[1] );
                }
                break;
            case 1042:
                if( argList.length == 2 ) {
                    return buildOp1042( argList[0], argList[1] );
                }
                break;
            case 1043:
                if( argList.length == 2 ) {
                    return buildOp1043( argList[0], argList[1] );
                }
                break;
            case 1044:
                if( argList.length == 2 ) {
                    return buildOp1044( argList[0], argList[1] );
                }
                break;
            case 1092:
                if( argList.length == 2 ) {
                    return buildOp1092( argList[0], argList[1] );
                }
                if( argList.length == 3 ) {
                    return buildOp1092( argList[0], argList[1], argList[2] );
                }
                if( argList.length == 4 ) {
                    return buildOp1092( argList[0], argList[1], argList[2], argList[3] );
                }
                break;
            case 1171:
                if( argList.length == 1 ) {
                    return buildOp19( argList[0] );
                }
                break;
        }
        return null;
    }

    /**
     * Search for an existing named string operand and identify the type
     * 
     * @param name
     *            the name of the constant
     * @param data
     *            the current formula to parse
     * @param pos
     *            the current position
     * @param level
     *            the current operator level
     * @param op
     *            the current operand
     * @param original
     *            original written function name
     * @return the expression for this request
     * @exception ReportException
     *                is thrown on any uncorrectable syntax error
     */
    private Expression parseNamedOperand( final String name, char[] data, final int[] pos, final int level, Expression op,
            final String original ) throws ReportException {
        // Resolves a word in this order: comment start, constant code, number literal, statement
        // keyword, the parseIdentifier hook, a parenthesized argument list, group functions, other
        // calls, declarations, remaining keywords and finally variables. Keyword entries are
        // compared with ==, so an entry must be the very literal tested here, not an equal string
        // built at run time.
        String lowerName = name.toLowerCase();
        // A comment word skips the rest of the line and yields no operand.
        if( !context.crystalSyntax && name.startsWith( "//" ) || context.crystalSyntax && name.startsWith( "rem " ) ) { //$NON-NLS-1$ //$NON-NLS-2$
            skipLine( data, pos );
            return null;
        }
        Object correspondingInstruction = keywords.get( lowerName );

        int ret = FormulaEngine.functionNameMap.getCode( lowerName );
        if( ret != -1 && isConstantCode( ret ) ) {
            return new FormulaValue( ret, context.location );
        }
        Expression parse;
        // A number literal is tried only for words that are neither keywords nor known names.
        if( correspondingInstruction == null && ret < 0 && (parse = parseAssignStatement( name )) != null ) {
            if( op == null ) {
                return parse;
            }
            // A number right after a call is reported as a wrong argument count for that call.
            // After any other operand it is reported as bad syntax.
            if( op instanceof FunctionCall ) {
                throw context.formulaState.createException( "InvalidParaCount",
                                                            "" + ((FunctionCall) op).args.length,
                                                            op.toString() );
            }

            throw context.formulaState.createException( "UnknownSyntax" );
        }
        if( correspondingInstruction == "exit" ) {
            return parseExit( data, pos );
        }
        if( correspondingInstruction == "if" ) {
            return parseIf( data, pos );
        }
        if( correspondingInstruction == "for" ) {
            return parseFor( data, pos );
        }
        if( correspondingInstruction == "while" ) {
            return parseWhile( data, pos );
        }
        if( correspondingInstruction == "do" ) {
            return parseDo( data, pos );
        }
        if( correspondingInstruction == "select" ) {
            return parseSelect( data, pos );
        }
        if( correspondingInstruction == "redim" ) {
            return parseRedim( data, pos );
        }
        if( correspondingInstruction == "is" ) {
            // in the end it will act as a comparison
            return parseIsClause( data, pos );
        }

        String[] args;
        StringBuffer list = new StringBuffer();
        // parseIdentifier gets pos on the first non-blank after the word, and it may consume
        // further text.
        skipWhitespace( data, pos );
        Expression exp;
        if( (exp = parseIdentifier( name, data, pos, op, list )) != null ) {
            return exp;
        }

        // The argument list runs to the matching ')', and parens inside quotes are ignored. Quotes
        // inside braces do not toggle, so an apostrophe in a field name cannot hide the ')'. The
        // text between the parens goes into list unparsed.
        if( pos[0] < data.length && data[pos[0]] == '(' ) {
            pos[0]++;

            // There may only be closing parens, if all opening parens are closed too.
            int brackets = 0;
            int curly = 0;
            boolean textSyntax = false;
            boolean textSyntaxSec = false;
            while( pos[0] < data.length && (data[pos[0]] != ')' || brackets != 0 || textSyntax || textSyntaxSec) ) {
                switch( data[pos[0]] ) {
                    case '(':
                        if( !textSyntax && !textSyntaxSec ) {
                            brackets++;
                        }
                        break;
                    case ')':
                        if( !textSyntax && !textSyntaxSec ) {
                            brackets--;
                        }
                        break;
                    case '{':
                        if( !textSyntax && !textSyntaxSec ) {
                            curly++;
                        }
                        break;
                    case '}':
                        if( !textSyntax && !textSyntaxSec ) {
                            curly--;
                        }
                        break;
                    case '\'':
                        if( curly <= 0 ) {
                            textSyntaxSec = !textSyntaxSec;
                        }
                        break;
                    case '\"':
                        if( curly <= 0 ) {
                            textSyntax = !textSyntax;
                        }
                        break;
                }
                list.append( data[pos[0]++] );
            }

            // The closing ')' is consumed when present. If the data ends first, no error is raised
            // here.
            if( pos[0] < data.length ) {
                pos[0]++;
            }
        }

        args = splitArguments( list.toString() );
        // buildFunctionCall handles the group functions. A null result means no builder matched
        // the code and count, and the generic handling below takes over.
        if( (exp = buildFunctionCall( ret, args )) != null ) {
            return exp;
        }

        Expression[] d = new Expression[args.length];

        if( correspondingInstruction == "switch" && context.crystalSyntax ) {
            for( int i = 0; i < d.length; i++ ) {
                // switch arguments alternate between condition and value. Conditions, at even
                // indexes, are parsed with conditionPending set.
                if( (i % 2) == 0 ) {
                    conditionPending = true;
                }
                d[i] = parseExpression( args[i] );
                conditionPending = false;
            }
            return new FunctionCall( 1202, d, context.location );
        }

        // Only the first iif argument is a condition. With any count other than three, the
        // arguments are parsed again below as a plain call.
        if( correspondingInstruction == "iif" && context.crystalSyntax ) {
            for( int i = 0; i < d.length; i++ ) {
                if( i == 0 ) {
                    conditionPending = true;
                }
                d[i] = parseExpression( args[i] );
                conditionPending = false;
            }
            if( args.length == 3 ) {
                return new FunctionCall( 1201, d, context.location );
            }
        }

        // Every argument is parsed on its own. An empty argument list gives an empty array.
        for( int i = 0; i < d.length; i++ ) {
            d[i] = parseExpression( args[i] );
        }

        if( ret == 1506 ) {
            String stringToCheck = (String) ((FormulaValue) d[0]).value;
            final ArrayList<GroupField> groupNameFields = new ArrayList<GroupField>();
            int groupIndex = 0;
            for( int i = 0; i < groupNameFields.size(); i++ ) {
                final GroupField gf = groupNameFields.get( i );

                String groupName = gf.getField().getName();
                if( stringToCheck.startsWith( groupName ) ) {

                    if( stringToCheck.length() > groupName.length() ) {
                        groupIndex = Integer.parseInt( stringToCheck.substring( 0, groupName.length() ) );
                    }
                    if( groupIndex == 0 ) {
                        d[0] = new FieldRef( gf, context );
                        return new FunctionCall( ret, d, context.location );
                    }
                }
            }

            return null;
        }

        if( ret != -1 && isFunctionCode( ret ) ) {
            // Function codes from 1600 up are called untyped, by the name as written.
            if( ret >= 1600 ) {
                // user functions are called untyped
                return buildOperatorCall( original, d );
            }
            return new FunctionCall( ret, d, context.location );
        }

        // Check for support of extended data-types
        if( correspondingInstruction == "numbervar" ||
                                        correspondingInstruction == "currencyvar" ||
                                        correspondingInstruction == "booleanvar" ||
                                        correspondingInstruction == "datevar" ||
                                        correspondingInstruction == "stringvar" ||
                                        correspondingInstruction == "datetimevar" ||
                                        correspondingInstruction == "timevar" ) {
            // Parse a Variable
            return parseDeclaration( (String) correspondingInstruction, data, pos, 1 );
        }
        // The typed declarations just above pass scope code 1, the same code parseDimStatement
        // uses for global. dim, local, global and shared go through parseDimStatement.
        if( correspondingInstruction == "dim" ||
                    correspondingInstruction == "local" ||
                    correspondingInstruction == "global" ||
                    correspondingInstruction == "shared" ) {
            // Parse any ARRAY Declaration
            return parseDimStatement( (String) correspondingInstruction, data, pos );
        }

        // array(...) and makearray(...) share the entry "array". The parsed arguments become the
        // array value.
        if( correspondingInstruction == "array" || correspondingInstruction == "[" ) {
            return new FormulaValue( d, context.location );
        }
        if( correspondingInstruction == "formula" ) {
            return parseFormulaDecl( data, pos );
        }
        if( correspondingInstruction == "currentfieldvalue" ) {
            return new FunctionCall( 1507, null, context.location );
        }
        if( correspondingInstruction == "defaultattribute" ) {
            return new FunctionCall( 1508, null, context.location );
        }

        if( correspondingInstruction == "rem" ) {
            skipLine( data, pos );
            return null;
        }
        if( correspondingInstruction == "let" ) {
            return null;
        }
        if( correspondingInstruction == "beforereadingrecords" ) {
            return new EvaluateTimeMarker( 0 );
        }
        if( correspondingInstruction == "whilereadingrecords" ) {
            return new EvaluateTimeMarker( 1 );
        }
        if( correspondingInstruction == "whileprintingrecords" ) {
            return new EvaluateTimeMarker( 2 );
        }
        if( correspondingInstruction == "evaluateafter" ) {
            // evaluateAfter takes exactly one argument: a field reference whose String value
            // starts with @. That argument is returned as it is. Any other count ends in the
            // parameter count error at the end of this method.
            if( d.length == 1 ) {
                if( (d[0] instanceof FieldRef) && (((FieldRef) d[0]).value instanceof String)
                        && ((String) ((FieldRef) d[0]).value).startsWith( "@" ) ) { //$NON-NLS-1$
                    return d[0];
                }
                throw context.formulaState.createException( "Formula field expected as only parameter of evaluateAfter" );
            }
        } else if( correspondingInstruction == "null" ) {
            return new FormulaValue( 2400, context.location );
        } else {
            // An empty name with one argument is a parenthesized expression.
            if( name.length() == 0 && d.length == 1 ) {
                return d[0];
            }
            // User functions are looked up by the name as written, not lower-cased.
            if( FormulaEngine.userFunctions.get( original ) != null ) {
                Expression fc = buildReflectedCall( original, d );
                if( fc != null ) {
                    return fc;
                }
                throw context.formulaState.createException( "InvalidParaCount", String.valueOf( d.length ), name );
            }
            // Anything left that is not a keyword is taken as a variable of the current formula.
            if( correspondingInstruction == null && name.length() > 0 ) {
                return parseVariableRef( name, data, pos, lowerName, d, list );
            }
            if( correspondingInstruction == null ) {
                throw context.formulaState.createException( "Array constant or array variable expected" );
            }
            throw context.formulaState.createException( "The formula is not supported: " + name );
        }
        throw context.formulaState.createException( "InvalidParaCount", String.valueOf( d.length ), name );
    }

    /**
     * Split up all arguments of a function.
     * 
     * @param list
     *            the argument list
     * @return a list of arguments
     */
    private static String[] splitArguments( final String list ) {
        // Splits at top-level commas, that is, not inside double or single quotes, parens, square
        // brackets or a #...# pair. Leading blanks stay on each part. Example: a, f(b, c), "x,y"
        // gives "a", " f(b, c)" and " \"x,y\"". An empty list gives no arguments, and a trailing
        // comma adds no empty last part.
        boolean quote = false;
        boolean textSyntaxSec = false;
        int summaryBrackets = 0;
        int curly = 0;
        boolean hash = false;
        ArrayList<String> vec = new ArrayList<String>();
        int last = 0;
        for( int i = 0; i < list.length(); i++ ) {
            switch( list.charAt( i ) ) {
                case '\"':
                    if( textSyntaxSec ) {
                        break;
                    }
                    quote = !quote;
                    break;
                case '#':
                    // #...# is grouped like a bracket
                    if( !quote && !textSyntaxSec && curly == 0 ) {
                        // A '#' outside quotes and braces opens a pair on its first occurrence and
                        // closes it on the next. Commas in between do not split.
                        if( !hash ) {
                            hash = true;
                            summaryBrackets++;
                            break;
                        }
                        hash = false;
                        summaryBrackets--;
                    }
                    break;
                case '\'':
                    // A single quote opens or closes text only outside braces and double quotes,
                    // so an apostrophe in a {field name} is not a quote.
                    if( curly == 0 && !quote ) {
                        textSyntaxSec = !textSyntaxSec;
                        if( curly == 1 ) {
                            textSyntaxSec = false;
                        }
                        if( !textSyntaxSec ) {
                            quote = false;
                        }
                    }
                    break;
                case '(':
                case '[':
                    if( quote || textSyntaxSec ) {
                        break;
                    }
                    summaryBrackets++;
                    break;
                case ')':
                case ']':
                    if( quote || textSyntaxSec ) {
                        break;
                    }
                    summaryBrackets--;
                    break;
                case ',':
                    // Braces keep a comma only when the whole list is one brace group starting
                    // with { and ending with }. In any other list a comma inside braces still
                    // splits, and {a}, {b} splits into two because its comma is at depth 0.
                    if( !quote && !textSyntaxSec && curly != 0 && list.trim().startsWith( "{" ) && list.trim().endsWith( "}" )
                            || quote || textSyntaxSec || summaryBrackets != 0 ) {
                        break;
                    }
                    vec.add( list.substring( last, i ) );
                    last = i + 1;
                    break;
                case '{':
                    if( quote || textSyntaxSec ) {
                        break;
                    }
                    curly++;
                    break;
                case '}':
                    if( quote || textSyntaxSec ) {
                        break;
                    }
                    curly--;
                    break;
            }
        }
        // The text after the last comma is the final argument. A list ending in a comma adds
        // nothing here.
        if( last < list.length() ) {
            vec.add( list.substring( last, list.length() ) );
        }
        return vec.toArray( new String[vec.size()] );
    }

    /**
     * Detect this and process the next part of the equation
     * 
     * @param expressionType
     *            the expression type of the operator
     * @param data
     *            the formula data to parse
     * @param pos
     *            the current position in the formula
     * @param op
     *            currentOperand
     * @return the value expression extended by an operator
     * @exception ReportException
     *                is thrown on syntax errors
     */
    protected final Expression parseOperatorRhs( final int expressionType, final char[] data, final int[] pos, Expression op )
            throws ReportException {

        // Builds op <operator> rhs, with the right side read at the operator's own level. Code 135
        // without a left operand consumes the rest of the data and yields the constant 2000. With
        // a left operand it is handled as a range. Code 162 parses a block.
        if( expressionType == 135 ) {
            if( op == null ) {
                pos[0] = data.length;
                return new FormulaValue( 2000, context.location );
            } else {
                return parseRangeOperand( op, data, pos );
            }
        }
        if( expressionType == 162 ) {
            return parseBlock( data, pos );
        }

        Expression rhs = parseExpressionLevel( expressionType, data, pos );
        // If parsing the right side set fieldFlag, the right side replaces the whole node and the
        // left operand is dropped. The flag is cleared for the next operator.
        if( context.fieldFlag ) {
            context.fieldFlag = false;
            return rhs;
        }

        return new OperatorNode( expressionType, op, rhs, (ExpressionOptions) context.location.clone() );
    }

    /**
     * Parse a range Operator
     * 
     * @param op
     *            the first operand
     * @param data
     *            the current formula
     * @param pos
     *            the current position
     * @return the new Expression containing the range tree
     * @exception ReportException
     *                a syntax exception is thrown here
     */
    protected final Expression parseRangeOperand( final Expression op, final char[] data, final int[] pos ) throws ReportException {
        // This is the right side of operator 135. If a standalone "to " follows before any '[' and
        // any "or", and no "_to", "to_" or "upto" appears after pos, the right side is "from to
        // upper" as range node 170. Otherwise it is parsed as a plain operand.
        int toPos = indexOfKeyword( data, pos[0] + 1, "to " ); //$NON-NLS-1$
        int bracketPos = indexOfChar( data, pos[0] + 1, '[' );
        int orPos = indexOfKeyword( data, pos[0] + 1, "or" ); //$NON-NLS-1$
        // A '[' that comes after an "or" does not block the to. The next check still drops the to
        // when the "or" comes first.
        if( bracketPos != -1 && orPos != -1 && orPos < bracketPos ) {
            bracketPos = -1;
        }
        if( toPos != -1 && bracketPos != -1 && bracketPos < toPos ) {
            toPos = -1;
        }
        if( toPos != -1 && orPos != -1 && orPos < toPos ) {
            toPos = -1;
        }
        int underscoreToPos = indexOfKeyword( data, pos[0] + 1, "_to" ); //$NON-NLS-1$
        int toUnderscorePos = indexOfKeyword( data, pos[0] + 1, "to_" ); //$NON-NLS-1$
        int uptoPos = indexOfKeyword( data, pos[0] + 1, "upto" ); //$NON-NLS-1$
        // toPos is the index after "to ", so the lower bound is the text from pos up to the 't'.
        // Example: pos 10 and "to " at 15 to 17 give toPos 18, and the lower bound is the 5
        // characters 10 to 14. The upper bound is read from toPos at level 135.
        if( toPos > -1 && underscoreToPos == -1 && toUnderscorePos == -1 && uptoPos == -1 ) {
            // a range with "to"
            Expression from = parseExpression( new String( data, pos[0], toPos - pos[0] - 3 ) );
            pos[0] = toPos;
            Expression to = parseExpressionLevel( 135, data, pos );
            OperatorNode range = new OperatorNode( 170, from, to, (ExpressionOptions) context.location.clone() );
            return new OperatorNode( 135, op, range, (ExpressionOptions) context.location.clone() );
        }
        Expression rhs = parseExpressionLevel( 135, data, pos );
        return new OperatorNode( 135, op, rhs, (ExpressionOptions) context.location.clone() );
    }

    /**
     * Search for a comparison operator
     * 
     * @param data
     *            the formula
     * @param pos
     *            the current position, is set behind the operator
     * @return the operator code or -1
     */
    private int findComparisonOperator( final char[] data, final int[] pos ) {
        // <= is checked before < and >= before >, so a two-character operator is not taken as its
        // first character. Each search looks anywhere after pos, outside quotes. The operator must
        // not touch a letter or digit, so "is <5" finds nothing while "is < 5" does.
        int found = indexOfKeyword( data, pos[0], "<=" );
        if( found > 0 ) {
            pos[0] = found;
            return 176;
        }
        found = indexOfKeyword( data, pos[0], "<" );
        if( found > 0 ) {
            pos[0] = found;
            return 177;
        }
        found = indexOfKeyword( data, pos[0], ">=" );
        if( found > 0 ) {
            pos[0] = found;
            return 174;
        }
        found = indexOfKeyword( data, pos[0], ">" );
        if( found > 0 ) {
            pos[0] = found;
            return 175;
        }
        return -1;
    }

    /**
     * Parse an "is" clause
     * 
     * @param data
     *            the formula
     * @param pos
     *            the current position
     * @return the comparison expression
     * @throws ReportException
     *             if no comparison operator was found
     */
    private Expression parseIsClause( final char[] data, final int[] pos ) throws ReportException {
        // An "is" clause becomes a comparison node whose left operand is null. Its right side is
        // the text up to the statement end. When no operator is found, pos is moved to the
        // statement end before the exception.
        skipWhitespace( data, pos );
        int operator = findComparisonOperator( data, pos );
        int end = findEnd( data, pos[0] );
        if( operator == -1 ) {
            pos[0] = end;
            throw context.formulaState.createException( "UnknownFunction", "is" );
        }
        Expression rhs = parseExpression( new String( data, pos[0], end - pos[0] ) );
        pos[0] = end;
        return new OperatorNode( operator, null, rhs, (ExpressionOptions) context.location.clone() );
    }

    /**
     * Parse a function extension formula
     * 
     * @param data
     *            the formula to parse
     * @param pos
     *            the start position
     * @return an assignNode Object for this formula extension
     * @exception ReportException
     *                thrown in syntax errors
     */
    private Expression parseFormulaDecl( final char[] data, final int[] pos ) throws ReportException {
        // The local variable "formula" is created on first use. "formula = ..." assigns the whole
        // remaining data, parsed as statements, and consumes it. Without '=' the variable is
        // assigned to itself.
        Variable var = context.currentFormula.localvar.getVariable( "formula" ); //$NON-NLS-1$
        if( var == null ) {
            var = new Variable( 0, "formula", false, 0 ); //$NON-NLS-1$
            context.currentFormula.localvar.addVariable( var );
        }

        skipWhitespace( data, pos );
        int last = pos[0];

        // now check next operator
        Expression exp = null;
        if( data.length > last && data[last] == '=' ) {
            pos[0]++;
            exp = parseStatements( new String( data, pos[0], data.length - pos[0] ) );
            pos[0] = data.length;
        }
        if( exp == null ) {
            exp = var;
        }
        return new AssignNode( var, exp, context.location );
    }

    /**
     * Parse a redim statement
     * 
     * @param data
     *            the formula
     * @param pos
     *            the current position in the formula
     * @return the new redim tree
     * @exception ReportException
     *                syntax error
     */
    private Expression parseRedim( final char[] data, final int[] pos ) throws ReportException {
        // Reads up to the statement end and consumes its delimiter. The word preserve anywhere in
        // it, in any case, sets the preserve flag, and the variable name then starts after that
        // word.
        skipWhitespace( data, pos );
        int pos1 = findEnd( data, pos[0] );
        String statement = new String( data, pos[0], pos1 - pos[0] );
        statement.trim();
        pos[0] = pos1 + 1;
        boolean preserve = false;
        statement.trim();
        int start;
        pos1 = statement.toLowerCase().indexOf( "preserve" ); //$NON-NLS-1$
        if( pos1 == -1 ) {
            pos1 = 0;
        } else {
            pos1 += "preserve".length(); //$NON-NLS-1$
            preserve = true;
        }
        // openSymbol and closeSymbol must both be set before a redim is parsed. The size is the
        // text between the first openSymbol and the first closeSymbol.
        start = statement.indexOf( openSymbol );
        if( start == -1 ) {
            throw context.formulaState.createException( "Redim_Syntax_Error", openSymbol );
        }
        // The name is lower-cased for the lookup and must be an existing array variable of the
        // current formula.
        String name = FormulaErrors.trimNbsp( statement.substring( pos1, start ) ).toLowerCase();
        Variable var = null;
        if( context.currentFormula.localvar != null ) {
            var = context.currentFormula.localvar.getVariable( name );
        }
        if( var == null ) {
            throw context.formulaState.createException( "Redim_Not_Variable", name );
        }
        if( var.isArray() == false ) {
            throw context.formulaState.createException( "Redim_Not_Array_Variable", name );
        }
        int close = statement.indexOf( closeSymbol );
        if( close == -1 ) {
            throw context.formulaState.createException( "Redim_Syntax_Error", closeSymbol );
        }
        Expression op = parseExpression( FormulaErrors.trimNbsp( statement.substring( start + 1, close ) ) );

        return new AssignNode( var, op, preserve, context.location );
    }

    /**
     * Parse a variable declaration after the word dim, local, global or shared
     * 
     * @param name
     *            the keyword
     * @param data
     *            the formula to parse
     * @param pos
     *            the current position
     * @return the declaration expression object
     * @throws ReportException
     *             is thrown on syntax errors
     */
    private Expression parseDimStatement( String name, char[] data, int[] pos ) throws ReportException {
        // Scope codes: dim and local are 0, global is 1, shared is 2. name is compared by
        // identity, so it must be the keyword literal passed in by parseNamedOperand.
        Expression ret = null;
        int type;
        if( name == "dim" || name == "local" ) {
            type = 0;
        } else if( name == "shared" ) {
            type = 2;
        } else {
            type = 1;
        }
        // In Crystal syntax parseDeclaration reads the type itself, so no type name is passed.
        if( context.crystalSyntax ) {
            return parseDeclaration( null, data, pos, type );
        }
        skipWhitespace( data, pos );
        // For non-Crystal local and shared, the identifier after the keyword is read as the type
        // name for parseDeclaration. dim and global instead parse all remaining data as one
        // expression and consume it.
        if( name == "local" || name == "shared" ) {
            int last = pos[0];
            // search for the last character, that is valid in a variable
            while( last < data.length && Character.isJavaIdentifierPart( data[last] ) ) {
                last++;
            }
            StringBuffer statement = new StringBuffer();
            statement.append( data, pos[0], last - pos[0] );
            String arrayName = statement.toString().toLowerCase();
            arrayName = FormulaErrors.trimNbsp( arrayName );
            pos[0] = last;
            ret = parseDeclaration( arrayName, data, pos, type );
        } else {
            String statement = new String( data, pos[0], data.length - pos[0] );
            ret = parseExpression( statement );
            pos[0] = data.length;
        }
        return ret;
    }

    /**
     * Parse a variable or array reference or assignment in a formula
     * 
     * @param text
     *            the formula string of a variable
     * @param pos
     *            the current position as an array
     * @param array
     *            an expression describing an array subscribe
     * @param var
     *            the reference to the variable
     * @exception ReportException
     *                get thrown on syntax errors
     * @return the new expression
     */
    final Expression parseVariableAssignment( char[] text, int[] pos, Expression array, Variable var )
            throws ReportException {
        // Returns null when nothing follows, or when an index is given whose value type is not 6.
        // Callers then treat the text as a read, not an assignment.
        if( pos[0] >= text.length ) {
            return null;
        }
        boolean arrayFlag = var.isArray();

        if( array != null ) {
            if( array.getValueType( context ) != 6 ) {
                return null;
            }
            arrayFlag = true;
        }
        if( arrayFlag ) {
            if( var != null ) {
                // Crystal syntax: pos is moved to the first '=' unless that '=' belongs to <= or
                // >=, so parseAssignment starts at the assignment sign.
                if( context.crystalSyntax ) {
                    if( text[pos[0]] != '=' ) {
                        for( int i = pos[0]; i < text.length; i++ ) {
                            if( text[i] == '=' ) {
                                if( i - 1 >= 0 ) {
                                    if( text[i - 1] != '>' && text[i - 1] != '<' ) {
                                        pos[0] = i;
                                    }
                                }
                                break;
                            }
                        }
                    }
                    return parseAssignment( text, pos, arrayFlag, var, array );
                } else {
                    // Other syntax: pos is moved to the first ':' so parseAssignment starts there.
                    if( text[pos[0]] != ':' ) {
                        for( int i = pos[0]; i < text.length; i++ ) {
                            if( text[i] == ':' ) {
                                pos[0] = i;
                                break;
                            }
                        }
                    }
                    return parseAssignment( text, pos, arrayFlag, var, array );
                }
            }

            // we may have an assignment
            int assign = indexOfChar( text, pos[0], '=' );
            if( assign == -1
                    || (assign > -1 && (text[assign - 2] == '>' || text[assign - 2] == '<')) ) {
                return new OperatorNode( 134, array, var, (ExpressionOptions) context.location.clone() );
            }
        }
        if( arrayFlag ) {
            // obvious this is an array expression
            pos[0] = text.length;
        }

        skipWhitespace( text, pos );
        return parseAssignment( text, pos, arrayFlag, var, null );
    }

    /**
     * Convert a type String into a type code
     * 
     * @param type
     *            the type description
     * @exception ReportException
     *                If any parsing problem occurs
     * @return the value type to use
     */
    protected final int getVarTypeCode( String type ) throws ReportException {
        // first find the type
        int ret = 0;
        // The base code comes from the start of the first word: numbervar 6, currencyvar 7,
        // booleanvar 8, datevar 9, timevar 10, stringvar 11, datetimevar 15. Anything else is an
        // unknown type.
        if( type.startsWith( "numbervar" ) ) { //$NON-NLS-1$
            ret = 6;
        } else if( type.startsWith( "currencyvar" ) ) { //$NON-NLS-1$
            ret = 7;
        } else if( type.startsWith( "booleanvar" ) ) { //$NON-NLS-1$
            ret = 8;
        } else if( type.startsWith( "datevar" ) ) { //$NON-NLS-1$
            ret = 9;
        } else if( type.startsWith( "stringvar" ) ) { //$NON-NLS-1$
            ret = 11;
        } else if( type.startsWith( "datetimevar" ) ) { //$NON-NLS-1$
            ret = 15;
        } else if( type.startsWith( "timevar" ) ) { //$NON-NLS-1$
            ret = 10;
        } else {
            throw context.formulaState.createException( "UnknownVarTyp", type );
        }

        // now look for array and range
        StringTokenizer tok = new StringTokenizer( type );
        // A second word starting with array adds 256. One starting with range adds 128, and a
        // third word starting with array adds another 256. Example: "numbervar range array" is 6 +
        // 128 + 256 = 390.
        if( tok.hasMoreTokens() ) {
            tok.nextToken();
        }
        if( tok.hasMoreTokens() ) {
            String varPart = tok.nextToken();
            if( varPart.startsWith( "array" ) ) { //$NON-NLS-1$
                ret += 256;
            }
            if( varPart.startsWith( "range" ) ) { //$NON-NLS-1$
                ret += 128;
                if( tok.hasMoreTokens() ) {
                    varPart = tok.nextToken();
                    if( varPart.startsWith( "array" ) ) { //$NON-NLS-1$
                        ret += 256;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * parses field identifiers in braces
     * 
     * @param text
     *            the expression to parse
     * @param pos
     *            the position within the equation
     * @return a fieldreference expression for this instance
     */
    protected final Expression parseBraceLiteral( final char[] text, final int[] pos ) {
        // Skips any run of '{', then collects characters up to the '}' and leaves pos on it, so
        // the caller's loop steps over it. No '}' is required at the end of the data.
        StringBuffer ret = new StringBuffer( 50 );

        while( pos[0] < text.length && text[pos[0]] == '{' ) {
            pos[0]++;
        }

        while( pos[0] < text.length && text[pos[0]] != '}' ) {
            ret.append( text[pos[0]] );
            pos[0]++;
        }

        // context.crystalSyntax is saved and restored around the FieldRef construction, so parsing
        // continues with the setting it had before.
        boolean crystal = context.crystalSyntax;
        Expression field = new FieldRef( FormulaErrors.trimNbsp( ret.toString() ), context );
        context.crystalSyntax = crystal;
        return field;
    }

    /**
     * Parse a quoted string. A doubled separator stands for the separator itself.
     * 
     * @param data
     *            the formula
     * @param pos
     *            the current position in the formula
     * @param separator
     *            the quote character
     * @return a FormulaValue object
     */
    protected final Expression parseQuotedString( char[] data, int[] pos, char separator ) {
        // pos starts on the opening quote and ends on the closing one, or at the end of the data
        // without error. A doubled quote is one literal quote, so 'it''s' gives it's.
        StringBuffer sb = new StringBuffer();
        pos[0]++;
        while( true ) {
            if( pos[0] < data.length && data[pos[0]] != separator ) {
                sb.append( data[pos[0]++] );
                continue;
            }
            if( pos[0] + 1 >= data.length || data[pos[0] + 1] != separator ) {
                return new FormulaValue( sb.toString(), 11, context.location );
            }
            pos[0] += 2;
            sb.append( separator );
        }
    }

    /**
     * Skip all whitespaces in the data, do not forget the nonbreakable whitespace
     * 
     * @param data
     *            the complete formula
     * @param pos
     *            the current position
     */
    protected static void skipWhitespace( final char[] data, final int[] pos ) {
        // Skips blanks, non-breaking space (160), CR and LF. Tabs are not skipped. pos ends at
        // data.length when only whitespace is left.
        int p = pos[0];
        while( p < data.length ) {
            switch( data[p] ) {
                case ' ':
                case 160:
                case '\n':
                case '\r':
                    break;
                default:
                    pos[0] = p;
                    return;
            }
            p++;
        }
        pos[0] = p;
    }

    /**
     * Search for a semicolon in this formula. Semicolons in brackets, braces or quotes are ignored.
     * 
     * @param data
     *            the formula to search for semicolon.
     * @param start
     *            the start position of the search
     * @return the index of the semicolon or the length of the data, if none was found
     */
    protected static int findSemicolon( final char[] data, final int start ) {
        // Brace depth is counted even inside quotes, paren depth only outside them. Only the ';'
        // itself must be outside quotes and at depth 0. Returns data.length when there is none.
        int p = start;
        char quoteState = 0;

        int brackets = 0;
        int curly = 0;
        while( p < data.length ) {
            switch( data[p] ) {
                case '\"':
                case '\'':
                    if( quoteState == 0 ) {
                        quoteState = data[p];
                    } else if( quoteState == data[p] ) {
                        quoteState = 0;
                    }
                    break;
                case '(':
                    if( quoteState == 0 ) {
                        brackets++;
                    }
                    break;
                case ')':
                    if( quoteState == 0 ) {
                        brackets--;
                    }
                    break;
                case '{':
                    curly++;
                    break;
                case '}':
                    curly--;
                    break;
                case ';':
                    if( quoteState == 0 && curly == 0 && brackets == 0 ) {
                        return p;
                    }
            }
            p++;
        }
        return data.length;
    }

    /**
     * Search for a char in this formula. Chars in quotes are ignored.
     * 
     * @param data
     *            the formula to search in.
     * @param start
     *            the start position of the search
     * @param c
     *            the char to search for
     * @return the index of the searched <code>c</code> or -1, if none was found
     */
    protected static int indexOfChar( final char[] data, final int start, final char c ) {
        // Only quotes hide c. Parens and braces do not. Returns -1 when c is not found.
        int p = start;
        char quoteState = 0;
        while( p < data.length ) {
            switch( data[p] ) {
                case '\'':
                case '\"':
                    if( quoteState == 0 ) {
                        quoteState = data[p];
                    } else if( quoteState == data[p] ) {
                        quoteState = 0;
                    }
                    break;
                default:
                    if( data[p] == c && quoteState == 0 ) {
                        return p;
                    }
            }
            p++;
        }
        return -1;
    }

    /**
     * Search a keyword outside of quotes, parens and braces.
     * 
     * @param csarchive
     *            the formula to search in
     * @param index
     *            the start position
     * @param word
     *            the lower case word to search for
     * @return the index after the found word or -1.
     */
    protected final int indexOfKeyword( char[] csarchive, int index, String word ) {
        // Finds word outside quotes, outside braces and at the paren depth of index, and returns
        // the position after its last character. The word must stand alone: the character before
        // it and the one after it must not be a letter, a digit, '?' or '@'. Example: searching
        // "to" in "x to 5" from 0 gives 4, while the "to" inside "into" is rejected.
        boolean quote = false;
        char qoutetype = ' ';
        int brackets = 0;
        int j = 0;
        char tmpchar0;
        int wordLength = word.length();
        for( ; index < csarchive.length; index++ ) {
            tmpchar0 = Character.toLowerCase( csarchive[index] );
            switch( tmpchar0 ) {
                case '\"':
                case '\'':
                    // Inside a quote only the same quote character ends it. The other kind is
                    // plain text.
                    if( quote == true ) {
                        if( qoutetype == tmpchar0 ) {
                            quote = false;
                            break;
                        }
                        continue;
                    }
                    qoutetype = tmpchar0;
                    quote = true;
                    break;
                // Depth is relative to index and matches need depth 0. After a ')' that closes a
                // paren opened before index, nothing further can match.
                case '(':
                    if( quote == false ) {
                        brackets++;
                    }
                    continue;
                case ')':
                    if( quote == false ) {
                        brackets--;
                    }
                    continue;
                case '{':
                    // Brace content is skipped whole and any partial match is dropped.
                    if( quote == false ) {
                        while( tmpchar0 != '}' && index + 1 < csarchive.length ) {
                            index++;
                            tmpchar0 = Character.toLowerCase( csarchive[index] );
                        }
                        if( tmpchar0 == '}' ) {
                            tmpchar0 = Character.toLowerCase( csarchive[index] );
                        }
                        j = 0;
                    }
                    continue;
                default:
                    // A character that does not continue the match resets it, and that character
                    // is not tried as a new start.
                    if( quote == false && brackets == 0 && j < word.length() && tmpchar0 == word.charAt( j ) ) {
                        j++;
                        // Match.
                        if( j == wordLength ) {
                            // the word must not be part of a longer word
                            boolean ok = false;
                            if( index + 1 < csarchive.length ) {
                                char c1 = csarchive[index - wordLength];
                                char c2 = csarchive[index + 1];

                                if( (c1 > 96 && c1 < 123) || (c1 > 47 && c1 < 58) || (c1 > 62 && c1 < 91)
                                        || (c2 > 96 && c2 < 123) || (c2 > 47 && c2 < 58)
                                        || (c2 > 62 && c2 < 91) ) {
                                    ok = false;
                                } else {
                                    ok = true;
                                }
                            } else {
                                // A word that ends at the last character is accepted only in
                                // Crystal syntax. The result is then one less than usual, the
                                // index of the word's last character.
                                ok = false;
                                if( context.crystalSyntax ) {
                                    ok = true;
                                    index--;
                                }
                            }
                            if( ok ) {
                                return index + 1;
                            }
                        }
                        continue;
                    }
                    break;
            }
            j = 0;
        }
        return -1;
    }

    /**
     * Search for a function on an object
     * 
     * @param word
     *            the function name
     * @param argList
     *            the argument Expressions
     * @return an Expression or null, if no function call was found
     */
    final Expression buildOperatorCall( String word, Expression[] argList ) {
        // Any positive code gives an untyped call (the true flag). 0 or -1 gives null.
        int function = FormulaEngine.functionNameMap.getCode( word );
        if( function > 0 ) {
            return new FunctionCall( function, argList, true, context.location );
        }
        return null;
    }

    /**
     * Search for the methods of the user defined classes for a specific function
     * 
     * @param funName
     *            the function name
     * @param argList
     *            the argument Expressions
     * @return an Expression or null, if no function call was found
     * @throws ReportException
     *             if an error occurs on creating the call
     */
    final Expression buildReflectedCall( String funName, Expression[] argList ) throws ReportException {
        // Method lists are looked up by the name as written. On a miss, every public method of
        // each user class, inherited ones included, whose name equals funName is collected.
        ArrayList<Method> allMethods = null;
        if( context.userDefinedCache == null ) {
            context.loadUserFunctions();
        }
        allMethods = (ArrayList<Method>) context.userDefinedCache.get( funName );
        if( allMethods == null ) {
            allMethods = new ArrayList<Method>();
            for( int i = 0; i < context.userDefinedClasses.length; i++ ) {
                Method[] methods = context.userDefinedClasses[i].getMethods();
                for( int i2 = 0; i2 < methods.length; i2++ ) {
                    String name = methods[i2].getName();
                    if( name.equals( funName ) ) {
                        allMethods.add( methods[i2] );
                    }
                }
            }
        }
        try {
            // Only non-empty lists are cached, so an unknown name is scanned again on each call.
            // All methods of that name go into the FunctionCall.
            if( allMethods.size() > 0 ) {
                context.userDefinedCache.put( funName, allMethods );
                return new FunctionCall( 1400, argList, allMethods, context.location );
            }
        } catch( Throwable e ) {
            throw context.formulaState.createException( "ClassNotFound", e );
        }
        // missing function
        return null;
    }

    /**
     * Build the expression for a variable reference.
     * 
     * @param parsedName
     *            the name to parse
     * @param data
     *            the formula reference to parse
     * @param pos
     *            the position within the formula
     * @param name
     *            the lower case name of the variable
     * @param ops
     *            all additional operands for this statement
     * @param arg
     *            buffer for the index expression
     * @return a new expression
     * @throws ReportException
     *             if the variable is unknown
     */
    final Expression parseVariableRef( String parsedName, char[] data, int[] pos, String name, Expression[] ops,
            StringBuffer arg ) throws ReportException {
        // The lower-cased name is looked up among the current formula's local variables. An
        // unknown name is reported with the spelling as parsed.
        Variable var = null;
        if( context.currentFormula.localvar != null ) {
            var = context.currentFormula.localvar.getVariable( name );
        }
        if( var != null ) {
            // Crystal syntax: the first parenthesized argument is the index. Without an
            // assignment, the result is the indexed read (134) with that argument.
            if( context.crystalSyntax && ops.length != 0 ) {
                Expression ret = parseVariableAssignment( data, pos, ops[0], var );
                if( ret != null ) {
                    return ret;
                }
                if( ops != null && ops.length > 0 ) {
                    return new OperatorNode( 134, ops[0], var, (ExpressionOptions) context.location.clone() );
                }
                return var;
            }
            // A non-Crystal "[...]" index may contain nested brackets. The closing ']' is consumed
            // when present.
            if( !context.crystalSyntax && pos[0] < data.length && data[pos[0]] == '[' ) {
                // array index
                pos[0]++;
                int brackets = 0;
                int oldPos = 0;
                while( pos[0] < data.length ) {
                    if( data[pos[0]] == ']' && brackets == 0 ) {
                        break;
                    }
                    switch( data[pos[0]] ) {
                        case ']':
                            brackets--;
                            break;
                        case '[':
                            brackets++;
                            break;
                    }
                    arg.append( data[pos[0]++] );
                }
                // Is there an closing bracket?
                if( pos[0] < data.length ) {
                    pos[0]++;
                }

                // Any exception while parsing the index or the assignment, ReportException
                // included, makes this return null.
                try {
                    Expression exp = parseExpression( arg.toString() );
                    oldPos = pos[0];
                    Expression ret = parseVariableAssignment( data, pos, exp, var );
                    if( ret != null ) {
                        // A FunctionCall result is returned alone. Any other assignment is
                        // returned together with the variable in an AssignmentExpression.
                        if( ret instanceof FunctionCall ) {
                            return ret;
                        }
                        AssignmentExpression sb = new AssignmentExpression();
                        sb.add( var );
                        sb.add( ret );
                        return sb;
                    } else {
                        // No assignment follows, so pos goes back to just after the ']' and the
                        // indexed read is returned.
                        pos[0] = oldPos;
                    }
                    return new OperatorNode( 134, exp, var, (ExpressionOptions) context.location.clone() );
                } catch( Exception e ) {
                    return null;
                }
            }
            Expression ret = parseVariableAssignment( data, pos, null, var );
            if( ret != null ) {
                return ret;
            }

            return var;
        }
        throw context.formulaState.createException( "UnknownFunction", parsedName );
    }

    /**
     * generate the grouping function with the code 1
     * 
     * @param name
     *            the field
     * @return a new expression for this grouping request
     * @throws ReportException
     *             get thrown on any data access error
     */
    protected final Expression buildGroupCall( String name ) throws ReportException {
        return buildOp1( name, (String) null );
    }

    /**
     * generate the grouping function with the code 1
     * 
     * @param op1
     *            the field
     * @param arg
     *            the group
     * @return a new expression for this grouping request
     * @throws ReportException
     *             get thrown on any data access error
     */
    protected final Expression buildOp1( String op1, String arg ) throws ReportException {
        // Functions without a value expression get the constant Integer 0 as container. The same
        // holds for the other single-field builders below.
        return buildGroupCall(
                               1,
                               op1,
                               null,
                               arg,
                               new FormulaValue( new Integer( 0 ), 6, context.location ),
                               null );
    }

    /**
     * generate the grouping function with the code 1
     * 
     * @param op1
     *            the field
     * @param arg
     *            the group
     * @param condition
     *            the grouping condition
     * @return a new expression for this grouping request
     * @throws ReportException
     *             get thrown on any data access error
     */
    protected final Expression buildOp1( String op1, String arg, String condition ) throws ReportException {
        return buildGroupCall(
                               1,
                               op1,
                               null,
                               arg,
                               new FormulaValue( new Integer( 0 ), 6, context.location ),
                               condition );
    }

    /**
     * generate the grouping function with the code 6
     * 
     * @param op1
     *            the field
     * @return a new expression for this grouping request
     * @throws ReportException
     *             get thrown on any data access error
     */
    protected final Expression buildOp6( String op1 ) throws ReportException {
        return buildOp6( op1, (String) null );
    }

    /**
     * generate the grouping function with the code 6
     * 
     * @param op1
     *            the field
     * @param arg
     *            the group
     * @return a new expression for this grouping request
     * @throws ReportException
     *             get thrown on any data access error
     */
    protected final Expression buildOp6( String op1, String arg ) throws ReportException {
        return buildGroupCall(
                               6,
                               op1,
                               null,
                               arg,
                               new FormulaValue( new Integer( 0 ), 6, context.location ),
                               null );
    }

    /**
     * generate the grouping function with the code 6
     * 
     * @param op1
     *            the field
     * @param arg
     *            the group
     * @param condition
     *            the grouping condition
     * @return a new expression for this grouping request
     * @throws ReportException
     *             get thrown on any data access error
     */
    protected final Expression buildOp6( String op1, String arg, String condition ) throws ReportException {
        return buildGroupCall(
                               6,
                               op1,
                               null,
                               arg,
                               new FormulaValue( new Integer( 0 ), 6, context.location ),
                               condition );
    }

    /**
     * generate the grouping function with the code 9
     * 
     * @param op1
     *            the field
     * @return a new expression for this grouping request
     * @throws ReportException
     *             get thrown on any data access error
     */
    protected final Expression buildOp9( String op1 ) throws ReportException {
        return buildOp9( op1, null );
    }

    /**
     * generate the grouping function with the code 9
     * 
     * @param op1
     *            the field
     * @param arg
     *            the group
     * @return a new expression for this grouping request
     * @throws ReportException
     *             get thrown on any data access error
     */
    protected final Expression buildOp9( String op1, String arg ) throws ReportException {
        return buildGroupCall(
                               9,
                               op1,
                               null,
                               arg,
                               new FormulaValue( new Integer( 0 ), 6, context.location ),
                               null );
    }

    /**
     * generate the grouping function with the code 9
     * 
     * @param op1
     *            the field
     * @param arg
     *            the group
     * @param condition
     *            the grouping condition
     * @return a new expression for this grouping request
     * @throws ReportException
     *             get thrown on any data access error
     */
    protected final Expression buildOp9( String op1, String arg, String condition ) throws ReportException {
        return buildGroupCall(
                               9,
                               op1,
                               null,
                               arg,
                               new FormulaValue( new Integer( 0 ), 6, context.location ),
                               condition );
    }

    /**
     * generate the function 1092
     * 
     * @param op1
     *            the array
     * @param arg
     *            the second argument
     * @return a new expression for this request
     * @throws ReportException
     *             get thrown on any data access error
     */
    protected final Expression buildOp1092( String op1, String arg ) throws ReportException {
        return buildOp1092( op1, arg, "true", null ); //$NON-NLS-1$
    }

    /**
     * generate the function 1092
     * 
     * @param op1
     *            the array
     * @param arg
     *            the second argument
     * @param arg2
     *            the third argument
     * @return a new expression for this request
     * @throws ReportException
     *             get thrown on any data access error
     */
    protected final Expression buildOp1092( String op1, String arg, String arg2 ) throws ReportException {
        return buildOp1092( op1, arg, arg2, null );
    }

    /**
     * generate the function 1092
     * 
     * @param op1
     *            the array
     * @param arg
     *            the second argument
     * @param arg2
     *            the third argument
     * @param condition
     *            the fourth argument or null
     * @return a new expression for this request
     * @throws ReportException
     *             get thrown on any data access error
     */
    protected final Expression buildOp1092( String op1, String arg, String arg2, String condition )
            throws ReportException {

        // Defaults are "true" for the third argument and Integer 0 for the condition. The argument
        // expressions are parsed before the array check.
        Expression opt1 = parseExpression( arg );
        Expression opt2 = parseExpression( arg2 );

        Object condPar = new Integer( 0 );
        if( condition != null ) {
            condPar = parseExpression( condition );
        }
        Expression[] ops = new Expression[4];
        // The first argument must be an array variable or an array value. Anything else makes
        // requireArrayExpr throw.
        ops[0] = requireArrayExpr( op1 );
        ops[1] = opt1;
        ops[2] = opt2;
        ops[3] = new FormulaValue( condPar, 6, context.location );

        return new FunctionCall( 1092, ops, context.location );
    }

    /**
     * generate the grouping function with the code 16
     * 
     * @param op1
     *            the value expression
     * @param arg
     *            the field
     * @return a new expression for this grouping request
     * @throws ReportException
     *             get thrown on any data access error
     */
    protected final Expression buildOp16( String op1, String arg ) throws ReportException {
        return buildOp16( op1, arg, null );
    }

    /**
     * generate the grouping function with the code 16
     * 
     * @param op1
     *            the value expression
     * @param arg
     *            the field
     * @param arg2
     *            the group
     * @return a new expression for this grouping request
     * @throws ReportException
     *             get thrown on any data access error
     */
    protected final Expression buildOp16( String op1, String arg, String arg2 ) throws ReportException {
        // The argument order differs from buildOp0: the first argument is the value expression,
        // passed as container, and the second is the field.
        return buildGroupCall( 16, arg, null, arg2, parseExpression( op1 ), null );
    }

    /**
     * generate the grouping function with the code 16
     * 
     * @param op1
     *            the value expression
     * @param arg
     *            the field
     * @param arg2
     *            the group
     * @param condition
     *            the grouping condition
     * @return a new expression for this grouping request
     * @throws ReportException
     *             get thrown on any data access error
     */
    protected final Expression buildOp16( String op1, String arg, String arg2, String condition ) throws ReportException {

        Expression parse = parseExpression( op1 );

        return buildGroupCall( 16, arg, null, arg2, parse, condition );
    }

    /**
     * generate the grouping function with the code 15
     * 
     * @param op1
     *            the value expression
     * @param arg
     *            the field
     * @return a new expression for this grouping request
     * @throws ReportException
     *             get thrown on any data access error
     */
    protected final Expression buildOp15( String op1, String arg ) throws ReportException {
        return buildOp15( op1, arg, null );
    }

    /**
     * generate the grouping function with the code 15
     * 
     * @param op1
     *            the value expression
     * @param arg
     *            the field
     * @param arg2
     *            the group
     * @return a new expression for this grouping request
     * @throws ReportException
     *             get thrown on any data access error
     */
    protected final Expression buildOp15( String op1, String arg, String arg2 ) throws ReportException {
        return buildGroupCall( 15, arg, null, arg2, parseExpression( op1 ), null );
    }

    /**
     * generate the grouping function with the code 15
     * 
     * @param op1
     *            the value expression
     * @param arg
     *            the field
     * @param arg2
     *            the group
     * @param condition
     *            the grouping condition
     * @return a new expression for this grouping request
     * @throws ReportException
     *             get thrown on any data access error
     */
    protected final Expression buildOp15( String op1, String arg, String arg2, String condition ) throws ReportException {
        return buildGroupCall( 15, arg, null, arg2, parseExpression( op1 ), condition );
    }

    /**
     * generate the grouping function with the code 4
     * 
     * @param op1
     *            the field
     * @return the new expression for this syntax element
     * @exception ReportException
     *                is thrown on syntax errors
     */
    protected final Expression buildOp4( String op1 ) throws ReportException {
        return buildOp4( op1, (String) null );
    }

    /**
     * generate the grouping function with the code 4
     * 
     * @param op1
     *            the field
     * @param arg
     *            the group
     * @return a new expression for this grouping request
     * @throws ReportException
     *             get thrown on any data access error
     */
    protected final Expression buildOp4( String op1, String arg ) throws ReportException {
        return buildGroupCall(
                               4,
                               op1,
                               null,
                               arg,
                               new FormulaValue( new Integer( 0 ), 6, context.location ),
                               null );
    }

    /**
     * generate the grouping function with the code 4
     * 
     * @param op1
     *            the field
     * @param arg
     *            the group
     * @param condition
     *            the grouping condition
     * @return a new expression for this grouping request
     * @throws ReportException
     *             get thrown on any data access error
     */
    protected final Expression buildOp4( String op1, String arg, String condition ) throws ReportException {
        return buildGroupCall(
                               4,
                               op1,
                               null,
                               arg,
                               new FormulaValue( new Integer( 0 ), 6, context.location ),
                               condition );
    }

    /**
     * generate the grouping function with the code 5
     * 
     * @param op1
     *            the field
     * @return a new expression for this grouping request
     * @throws ReportException
     *             get thrown on any data access error
     */
    protected final Expression buildOp5( String op1 ) throws ReportException {
        return buildOp5( op1, (String) null );
    }

    /**
     * generate the grouping function with the code 5
     * 
     * @param op1
     *            the field
     * @param arg
     *            the group
     * @return a new expression for this grouping request
     * @throws ReportException
     *             get thrown on any data access error
     */
    protected final Expression buildOp5( String op1, String arg ) throws ReportException {
        return buildGroupCall(
                               5,
                               op1,
                               null,
                               arg,
                               new FormulaValue( new Integer( 0 ), 6, context.location ),
                               null );
    }

    /**
     * generate the grouping function with the code 5
     * 
     * @param op1
     *            the field
     * @param arg
     *            the group
     * @param condition
     *            the grouping condition
     * @return a new expression for this grouping request
     * @throws ReportException
     *             get thrown on any data access error
     */
    protected final Expression buildOp5( String op1, String arg, String condition ) throws ReportException {
        return buildGroupCall(
                               5,
                               op1,
                               null,
                               arg,
                               new FormulaValue( new Integer( 0 ), 6, context.location ),
                               condition );
    }

    /**
     * generate the grouping function with the code 13
     * 
     * @param op1
     *            the field
     * @return the expression implementing this description
     * @exception ReportException
     *                is thrown if any syntax error occured
     */
    protected final Expression buildOp13( String op1 ) throws ReportException {
        return buildOp13( op1, (String) null );
    }

    /**
     * generate the grouping function with the code 13
     * 
     * @param op1
     *            the field
     * @param condition
     *            the group
     * @return the expression implementing this description
     * @exception ReportException
     *                is thrown if any syntax error occured
     */
    protected final Expression buildOp13( String op1, String condition ) throws ReportException {
        // The parameter named condition is passed as containerName, like arg in buildOp0. In the
        // three-argument form, the third argument is the grouping condition.
        return buildGroupCall(
                               13,
                               op1,
                               null,
                               condition,
                               new FormulaValue( new Integer( 0 ), 6, context.location ),
                               null );
    }

    /**
     * generate the grouping function with the code 13
     * 
     * @param op1
     *            the field
     * @param condition
     *            the group
     * @param hushFlag
     *            the grouping condition
     * @return the expression implementing this description
     * @exception ReportException
     *                is thrown if any syntax error occured
     */
    protected final Expression buildOp13( String op1, String condition, String hushFlag ) throws ReportException {
        return buildGroupCall(
                               13,
                               op1,
                               null,
                               condition,
                               new FormulaValue( new Integer( 0 ), 6, context.location ),
                               hushFlag );
    }

    /**
     * generate the grouping function with the code 17
     * 
     * @param op1
     *            the field
     * @return the expression implementing this description
     * @exception ReportException
     *                is thrown if any syntax error occured
     */
    protected final Expression buildOp17( String op1 ) throws ReportException {
        return buildOp17( op1, (String) null );
    }

    /**
     * generate the grouping function with the code 17
     * 
     * @param op1
     *            the field
     * @param condition
     *            the group
     * @return the expression implementing this description
     * @exception ReportException
     *                is thrown if any syntax error occured
     */
    protected final Expression buildOp17( String op1, String condition ) throws ReportException {
        return buildGroupCall(
                               17,
                               op1,
                               null,
                               condition,
                               new FormulaValue( new Integer( 0 ), 6, context.location ),
                               null );
    }

    /**
     * generate the grouping function with the code 17
     * 
     * @param op1
     *            the field
     * @param condition
     *            the group
     * @param groupindex
     *            the grouping condition
     * @return the expression implementing this description
     * @exception ReportException
     *                is thrown if any syntax error occured
     */
    protected final Expression buildOp17( String op1, String condition, String groupindex ) throws ReportException {
        return buildGroupCall(
                               17,
                               op1,
                               null,
                               condition,
                               new FormulaValue( new Integer( 0 ), 6, context.location ),
                               groupindex );
    }

    /**
     * generate the grouping function with the code 18
     * 
     * @param op1
     *            the value expression
     * @param condition
     *            the field
     * @return the expression implementing this description
     * @exception ReportException
     *                is thrown if any syntax error occured
     */
    protected final Expression buildOp18( String op1, String condition ) throws ReportException {
        return buildOp18( op1, condition, null );
    }

    /**
     * generate the grouping function with the code 18
     * 
     * @param op1
     *            the value expression
     * @param condition
     *            the field
     * @param groupIndex
     *            the group
     * @return the expression implementing this description
     * @throws ReportException
     *             is thrown if any syntax error occured
     */
    protected final Expression buildOp18( String op1, String condition, String groupIndex ) throws ReportException {
        // As with buildOp16, the first argument is the value expression and the second is the
        // field.
        Expression op = parseExpression( op1 );

        return buildGroupCall( 18, condition, null, groupIndex, op, null );
    }

    /**
     * generate the grouping function with the code 18
     * 
     * @param op1
     *            the value expression
     * @param condition
     *            the field
     * @param groupIndex
     *            the group
     * @param hushFlag
     *            the grouping condition
     * @return the expression implementing this description
     * @throws ReportException
     *             is thrown if any syntax error occured
     */
    protected final Expression buildOp18( String op1, String condition, String groupIndex, String hushFlag )
            throws ReportException {
        Expression op = parseExpression( op1 );

        return buildGroupCall(
                               18,
                               condition,
                               null,
                               groupIndex,
                               op,
                               hushFlag );
    }

    /**
     * generate the grouping function with the code 14
     * 
     * @param op1
     *            the value expression
     * @param ops
     *            the field
     * @return the expression implementing this description
     * @exception ReportException
     *                is thrown if any syntax error occured
     */
    private Expression buildOp14( String op1, String ops ) throws ReportException {
        return buildOp14( op1, ops, null );
    }

    /**
     * generate the grouping function with the code 14
     * 
     * @param op1
     *            the value expression
     * @param ops
     *            the field
     * @param param
     *            the group
     * @return the expression implementing this description
     * @exception ReportException
     *                is thrown if any syntax error occured
     */
    private Expression buildOp14( String op1, String ops, String param ) throws ReportException {
        // The first argument is the value expression and the second is the field.
        Expression op = parseExpression( op1 );

        return buildGroupCall( 14, ops, null, param, op, null );
    }

    /**
     * generate the grouping function with the code 2
     * 
     * @param op1
     *            the field
     * @return the expression implementing this description
     * @exception ReportException
     *                is thrown if any syntax error occured
     */
    protected final Expression buildOp2( String op1 ) throws ReportException {
        return buildOp2( op1, (String) null );
    }

    /**
     * generate the grouping function with the code 2
     * 
     * @param op1
     *            the field
     * @param condition
     *            the group
     * @return the expression implementing this description
     * @exception ReportException
     *                is thrown if any syntax error occured
     */
    protected final Expression buildOp2( String op1, String condition ) throws ReportException {
        return buildGroupCall(
                               2,
                               op1,
                               null,
                               condition,
                               new FormulaValue( new Integer( 0 ), 6, context.location ),
                               null );
    }

    /**
     * generate the grouping function with the code 2
     * 
     * @param op1
     *            the field
     * @param condition
     *            the group
     * @param hushing
     *            the grouping condition
     * @return the expression implementing this description
     * @exception ReportException
     *                is thrown if any syntax error occured
     */
    protected final Expression buildOp2( String op1, String condition, String hushing ) throws ReportException {
        return buildGroupCall(
                               2,
                               op1,
                               null,
                               condition,
                               new FormulaValue( new Integer( 0 ), 6, context.location ),
                               hushing );
    }

    /**
     * generate the grouping function with the code 0
     * 
     * @param op1
     *            the field
     * @return a new expression for this grouping request
     * @throws ReportException
     *             get thrown on any data access error
     */
    protected final Expression buildOp0( String op1 ) throws ReportException {
        return buildOp0( op1, (String) null );
    }

    /**
     * generate the grouping function with the code 0
     * 
     * @param op1
     *            the field
     * @param arg
     *            the group
     * @return a new expression for this grouping request
     * @throws ReportException
     *             get thrown on any data access error
     */
    protected final Expression buildOp0( String op1, String arg ) throws ReportException {
        return buildGroupCall( 0, op1, null, arg, new FormulaValue( new Integer( 0 ), 6, context.location ), null );
    }

    /**
     * generate the grouping function with the code 0
     * 
     * @param op1
     *            the field
     * @param arg
     *            the group
     * @param condition
     *            the grouping condition
     * @return a new expression for this grouping request
     * @throws ReportException
     *             get thrown on any data access error
     */
    protected final Expression buildOp0( String op1, String arg, String condition ) throws ReportException {
        return buildGroupCall( 0, op1, null, arg, new FormulaValue( new Integer( 0 ), 6, context.location ), condition );
    }

    /**
     * generate the grouping function with the code 3
     * 
     * @param op1
     *            the field
     * @return a new expression for this grouping request
     * @throws ReportException
     *             get thrown on any data access error
     */
    protected final Expression buildOp3( String op1 ) throws ReportException {
        return buildOp3( op1, (String) null );
    }

    /**
     * generate the grouping function with the code 3
     * 
     * @param op1
     *            the field
     * @param arg
     *            the group
     * @return a new expression for this grouping request
     * @throws ReportException
     *             get thrown on any data access error
     */
    protected final Expression buildOp3( String op1, String arg ) throws ReportException {
        return buildGroupCall( 3, op1, null, arg, new FormulaValue( new Integer( 0 ), 6, context.location ), null );
    }

    /**
     * generate the grouping function with the code 3
     * 
     * @param op1
     *            the field
     * @param arg
     *            the group
     * @param condition
     *            the grouping condition
     * @return a new expression for this grouping request
     * @throws ReportException
     *             get thrown on any data access error
     */
    protected final Expression buildOp3( String op1, String arg, String condition ) throws ReportException {
        return buildGroupCall( 3, op1, null, arg, new FormulaValue( new Integer( 0 ), 6, context.location ), condition );
    }

    /**
     * generate the grouping function with the code 7
     * 
     * @param op1
     *            the field
     * @return a new expression for this grouping request
     * @throws ReportException
     *             get thrown on any data access error
     */
    protected final Expression buildOp7( String op1 ) throws ReportException {
        return buildOp7( op1, (String) null );
    }

    /**
     * generate the grouping function with the code 7
     * 
     * @param op1
     *            the field
     * @param arg
     *            the group
     * @return a new expression for this grouping request
     * @throws ReportException
     *             get thrown on any data access error
     */
    protected final Expression buildOp7( String op1, String arg ) throws ReportException {
        return buildGroupCall( 7, op1, null, arg, new FormulaValue( new Integer( 0 ), 6, context.location ), null );
    }

    /**
     * generate the grouping function with the code 7
     * 
     * @param op1
     *            the field
     * @param arg
     *            the group
     * @param condition
     *            the grouping condition
     * @return a new expression for this grouping request
     * @throws ReportException
     *             get thrown on any data access error
     */
    protected final Expression buildOp7( String op1, String arg, String condition ) throws ReportException {
        return buildGroupCall( 7, op1, null, arg, new FormulaValue( new Integer( 0 ), 6, context.location ), condition );
    }

    /**
     * generate the grouping function with the code 8
     * 
     * @param op1
     *            the field
     * @return a new expression for this grouping request
     * @throws ReportException
     *             get thrown on any data access error
     */
    protected final Expression buildOp8( String op1 ) throws ReportException {
        return buildOp8( op1, (String) null );
    }

    /**
     * generate the grouping function with the code 8
     * 
     * @param op1
     *            the field
     * @param arg
     *            the group
     * @return a new expression for this grouping request
     * @throws ReportException
     *             get thrown on any data access error
     */
    protected final Expression buildOp8( String op1, String arg ) throws ReportException {
        return buildGroupCall( 8, op1, null, arg, new FormulaValue( new Integer( 0 ), 6, context.location ), null );
    }

    /**
     * generate the grouping function with the code 8
     * 
     * @param op1
     *            the field
     * @param arg
     *            the group
     * @param condition
     *            the grouping condition
     * @return a new expression for this grouping request
     * @throws ReportException
     *             get thrown on any data access error
     */
    protected final Expression buildOp8( String op1, String arg, String condition ) throws ReportException {
        return buildGroupCall( 8, op1, null, arg, new FormulaValue( new Integer( 0 ), 6, context.location ), condition );
    }

    /**
     * generate the grouping function with the code 19
     * 
     * @param op1
     *            the field
     * @return a new expression for this grouping request
     * @throws ReportException
     *             get thrown on any data access error
     */
    protected final Expression buildOp19( String op1 ) throws ReportException {
        return buildGroupCall( 19, op1, null, null, new FormulaValue( new Integer( 0 ), 6, context.location ), null );
    }

    /**
     * generate the grouping function with the code 12
     * 
     * @param op1
     *            the field
     * @param arg1
     *            the group
     * @param arg2
     *            the group index
     * @param arg4
     *            the grouping condition
     * @return a new expression for this grouping request
     * @throws ReportException
     *             get thrown on any data access error
     */
    protected final Expression buildOp12( String op1, String arg1, String arg2, String arg4 ) throws ReportException {
        // Only this four-argument form passes a container. The three-argument form below passes
        // none.
        return buildGroupCall( 12, op1, arg1, arg2, new FormulaValue( new Integer( 0 ),
                                                                      6,
                                                                      context.location ), arg4 );
    }

    /**
     * generate the grouping function with the code 12
     * 
     * @param arg0
     *            the field
     * @param arg1
     *            the group
     * @param arg2
     *            the group index
     * @return a new expression for this grouping request
     * @throws ReportException
     *             get thrown on any data access error
     */
    protected final Expression buildOp12( String arg0, String arg1, String arg2 ) throws ReportException {
        return buildGroupCall( 12, arg0, arg1, arg2, null, null );
    }

    /**
     * generate the grouping function with the code 11
     * 
     * @param op
     *            the field
     * @param arg1
     *            the group
     * @return a expression for this lookup operator or null, if nothing was found
     * @throws ReportException
     *             if incorrect parameter count is present
     */
    protected final Expression buildOp11( String op, String arg1 ) throws ReportException {
        // Here the second argument is passed as groupId, not as containerName, and no container is
        // passed.
        return buildGroupCall( 11, op, arg1, null, null, null );
    }

    /**
     * generate the grouping function with the code 11
     * 
     * @param arg0
     *            the field
     * @param arg1
     *            the group
     * @param arg2
     *            the group index
     * @return a expression for this lookup operator or null, if nothing was found
     * @throws ReportException
     *             if incorrect parameter count is present
     */
    protected final Expression buildOp11( String arg0, String arg1, String arg2 ) throws ReportException {
        return buildGroupCall( 11, arg0, arg1, arg2, null, null );
    }

    /**
     * generate the grouping function with the code 10
     * 
     * @param op
     *            the field
     * @param arg1
     *            the group
     * @return a expression for this lookup operator or null, if nothing was found
     * @throws ReportException
     *             if incorrect parameter count is present
     */
    protected final Expression buildOp10( String op, String arg1 ) throws ReportException {
        // Same layout as buildOp11: the second argument is the groupId and no container is passed.
        return buildGroupCall( 10, op, arg1, null, null, null );
    }

    /**
     * generate the grouping function with the code 10
     * 
     * @param op
     *            the field
     * @param arg1
     *            the group
     * @param arg2
     *            the group index
     * @return a expression for this lookup operator or null, if nothing was found
     * @throws ReportException
     *             if incorrect parameter count is present
     */
    protected final Expression buildOp10( String op, String arg1, String arg2 ) throws ReportException {
        return buildGroupCall( 10, op, arg1, arg2, null, null );
    }

    /**
     * Parses the exit statement and returns an Expression.
     * 
     * @param data
     *            the formula
     * @param pos
     *            the current position
     * @return parsed Expression
     * @throws ReportException
     *             if no for, while or do follows
     */
    final Expression parseExit( final char[] data, final int[] pos ) throws ReportException {
        String keyword;

        // The text up to the statement end must be exactly for, while or do, in any case. On
        // error, pos is moved to the statement end.
        skipWhitespace( data, pos );
        int end = findEnd( data, pos[0] );

        keyword = new String( data, pos[0], end - pos[0] );
        keyword = FormulaErrors.trimNbsp( keyword );
        keyword = keyword.toLowerCase().trim();

        if( (!keyword.equals( "for" )) && !keyword.equals( "while" ) && !keyword.equals( "do" ) ) { //$NON-NLS-1$ //$NON-NLS-2$
            pos[0] = findEnd( data, pos[0] );
            throw context.formulaState.createException( "for, while or do expected" );
        }

        // On success all remaining data is consumed.
        pos[0] = data.length;
        return new ExitStatement();
    }

    /**
     * generate a grouping function
     * 
     * @param functionId
     *            the id of this function
     * @param field
     *            the name of the field, that should be totalled
     * @param groupId
     *            the group reference
     * @param containerName
     *            the group index
     * @param container
     *            the group parameter
     * @param condition
     *            the grouping condition
     * @return a new expression for this grouping request
     * @throws ReportException
     *             get thrown on any data access error
     */
    private Expression buildGroupCall( final int functionId, final String field, final String groupId,
            String containerName, Expression container, String condition ) throws ReportException {
        // Builds a group function call. A null or empty field gives null, which buildFunctionCall
        // passes back so the generic handling takes over. Field references in braces become a
        // FieldRef in function 1020. Other text is parsed as value expressions for function 1183.
        if( field == null || field.length() == 0 ) {
            return null;
        }
        // The condition argument is parsed, and a literal value is used in its string form, so
        // "daily" gives daily.
        if( condition != null ) {
            Object conditionF = parseExpression( condition );
            if( (conditionF instanceof FormulaValue) == false ) {
                context.formulaState.createException( "UnknownGroupCondition", condition );
            } else {
                condition = ((FormulaValue) conditionF).value.toString();
            }
        }
        // A null condition resolves to 0.
        int conFlags = resolveGroupCondition( condition );

        String grField = FormulaErrors.trimNbsp( field );

        if( groupId == null ) {
            if( grField.charAt( 0 ) == '{' ) {
                grField = FormulaErrors.stripBraces( grField );
                // A {?...} reference goes to 1183 with the FieldRef, the function id and the
                // container.
                if( grField.startsWith( "?" ) ) {
                    Expression[] d = new Expression[3];
                    d[0] = new FieldRef( grField, context );
                    d[1] = new FormulaValue( new Integer( functionId ), 6, context.location );
                    d[2] = container;
                    return new FunctionCall( 1183, d, context.location );
                } else {
                    if( containerName != null ) {
                        containerName = FormulaErrors.stripBraces( FormulaErrors.trimNbsp( containerName ) );
                    }
                    Expression[] d = new Expression[1];
                    d[0] = new FieldRef(
                                         grField,
                                         null,
                                         containerName,
                                         functionId,
                                         context,
                                         container,
                                         conFlags );
                    return new FunctionCall( 1020, d, context.location );
                }
            }
            // no field reference, so grField is a value expression
            Expression[] d = new Expression[3];
            // Only the FieldRef paths carry conFlags and containerName. The 1183 paths pass the
            // function id and the container instead.
            d[0] = parseExpression( grField );
            d[1] = new FormulaValue( new Integer( functionId ), 6, context.location );
            d[2] = container;
            return new FunctionCall( 1183, d, context.location );
        }
        grField = FormulaErrors.trimNbsp( grField );
        String grGroup = FormulaErrors.trimNbsp( groupId );
        // With a group, both field and group must be in braces to build a FieldRef. Otherwise both
        // are parsed as expressions, and the 1183 call gets the constant 0 instead of the
        // container.
        if( grField.charAt( 0 ) == '{' && grGroup.charAt( 0 ) == '{' ) {
            // both elements are field names
            grField = FormulaErrors.stripBraces( grField );
            grGroup = FormulaErrors.stripBraces( grGroup );
            if( containerName != null ) {
                containerName = FormulaErrors.stripBraces( FormulaErrors.trimNbsp( containerName ) );
            }

            Expression[] d2 = new Expression[1];
            d2[0] = new FieldRef( grField, grGroup, containerName, functionId, context, null, conFlags );

            return new FunctionCall( 1020, d2, context.location );
        }
        // both elements are value expressions
        Expression[] d = new Expression[4];
        d[0] = parseExpression( grField );
        d[1] = parseExpression( grGroup );
        d[2] = new FormulaValue( new Integer( functionId ), 6, context.location );
        d[3] = new FormulaValue( new Integer( 0 ), 6, context.location );
        return new FunctionCall( 1183, d, context.location );
    }

    /**
     * classify the condition for grouping
     * 
     * @param condition
     *            null or the name of the condition
     * @return the corresponding condition code
     * @throws ReportException
     *             if the condition is unknown
     */
    private int resolveGroupCondition( final String condition ) throws ReportException {
        // A null condition gives 0. The name is matched lower-cased and trimmed. Boolean
        // conditions and timer grouping types share the codes 0 to 6, so the code alone does not
        // tell which list it came from.
        int conFlags = 0;
        if( condition != null ) {

            String condition2 = condition.toLowerCase().trim();
            Object cond = groupConditions.get( condition2 );

            if( cond == null ) {
                throw context.formulaState.createException( "UnknownGroupCondition", condition2 );
            }
            conFlags = ((Integer) cond).intValue();
        }
        return conFlags;
    }

    /**
     * Build the function 1039
     * 
     * @param op
     *            the field
     * @param condition
     *            the group
     * @return the Expression or null, if one of the operands is null
     * @throws ReportException
     *             is thrown if syntax error occured
     */
    protected final Expression buildOp1039( Object op, Object condition ) throws ReportException {
        // Pairs the function built with the given group and the same function built without a
        // group. Returns null if either is null. Both arguments must be Strings.
        String strex = (String) op;
        String cond = (String) condition;
        Expression op1 = buildOp0( strex, cond );
        Expression op2 = buildOp0( strex );
        if( op1 == null || op2 == null ) {
            return null;
        }
        Expression[] d = new Expression[2];
        d[0] = op1;
        d[1] = op2;
        return new FunctionCall( 1039, d, context.location );
    }

    /**
     * Build the function 1040
     * 
     * @param op
     *            the field
     * @param condition
     *            the group
     * @return the Expression or null, if one of the operands is null
     * @exception ReportException
     *                is thrown if any syntax error occured
     */
    protected final Expression buildOp1040( Object op, Object condition ) throws ReportException {
        String strex = (String) op;
        String cond = (String) condition;
        // Same pairing, built on buildOp1. buildGroupCall(String) is buildOp1 without a group.
        Expression op1 = buildOp1( strex, cond );
        Expression op2 = buildGroupCall( strex );
        if( op1 == null || op2 == null ) {
            return null;
        }
        Expression[] d = new Expression[2];
        d[0] = op1;
        d[1] = op2;
        return new FunctionCall( 1040, d, context.location );
    }

    /**
     * Build the function 1043
     * 
     * @param op
     *            the field
     * @param condition
     *            the group
     * @return the Expression or null, if one of the operands is null
     * @exception ReportException
     *                is thrown if any syntax error occured
     */
    protected final Expression buildOp1043( Object op, Object condition ) throws ReportException {
        String strex = (String) op;
        String cond = (String) condition;
        Expression op1 = buildOp6( strex, cond );
        Expression op2 = buildOp6( strex );
        if( op1 == null || op2 == null ) {
            return null;
        }
        Expression[] d = new Expression[2];
        d[0] = op1;
        d[1] = op2;
        return new FunctionCall( 1043, d, context.location );
    }

    /**
     * Build the function 1044
     * 
     * @param op
     *            the field
     * @param condition
     *            the group
     * @return the Expression or null, if one of the operands is null
     * @exception ReportException
     *                is thrown if any syntax error occured
     */
    protected final Expression buildOp1044( Object op, Object condition ) throws ReportException {
        String strex = (String) op;
        String cond = (String) condition;
        Expression op1 = buildOp9( strex, cond );
        Expression op2 = buildOp9( strex );
        if( op1 == null || op2 == null ) {
            return null;
        }
        Expression[] d = new Expression[2];
        d[0] = op1;
        d[1] = op2;
        return new FunctionCall( 1044, d, context.location );
    }

    /**
     * Build the function 1041
     * 
     * @param op
     *            the field
     * @param condition
     *            the group
     * @return the Expression or null, if one of the operands is null
     * @exception ReportException
     *                is thrown if any syntax error occured
     */
    protected final Expression buildOp1041( Object op, Object condition ) throws ReportException {
        String strex = (String) op;
        String cond = (String) condition;
        Expression op1 = buildOp4( strex, cond );
        Expression op2 = buildOp4( strex );
        if( op1 == null || op2 == null ) {
            return null;
        }
        Expression[] d = new Expression[2];
        d[0] = op1;
        d[1] = op2;
        return new FunctionCall( 1041, d, context.location );
    }

    /**
     * Build the function 1042
     * 
     * @param op
     *            the field
     * @param condition
     *            the group
     * @return the Expression or null, if one of the operands is null
     * @exception ReportException
     *                is thrown if any syntax error occured
     */
    protected final Expression buildOp1042( Object op, Object condition ) throws ReportException {
        String strex = (String) op;
        String cond = (String) condition;
        Expression op1 = buildOp5( strex, cond );
        Expression op2 = buildOp5( strex );
        if( op1 == null || op2 == null ) {
            return null;
        }
        Expression[] d = new Expression[2];
        d[0] = op1;
        d[1] = op2;
        return new FunctionCall( 1042, d, context.location );
    }

    /**
     * Check if the code is an operator code
     * 
     * @param operation
     *            the operation code
     * @return true, if the code is between 1 and 999
     */
    static final boolean isOperatorCode( int operation ) {
        // Code ranges: 1 to 999 are operators, 1000 to 1999 functions and 2000 to 2999 constants.
        // -1, used in this class for names without a code, falls in none of them.
        if( operation <= 0 || operation >= 1000 ) {
            return false;
        }
        return true;
    }

    /**
     * Check if the code is a function code
     * 
     * @param operation
     *            the operation code
     * @return true, if the code is between 1000 and 1999
     */
    static final boolean isFunctionCode( int operation ) {
        if( operation < 1000 || operation >= 2000 ) {
            return false;
        }
        return true;
    }

    /**
     * Check if the code is a constant code
     * 
     * @param operation
     *            the operation code
     * @return true, if the code is between 2000 and 2999
     */
    static final boolean isConstantCode( int operation ) {
        if( operation < 2000 || operation >= 3000 ) {
            return false;
        }
        return true;
    }
}
