package com.inet.report.formula;

import com.inet.report.FormulaField;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportViewerSupport;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Formula parser for the Basic-like syntax with dim, select case, if/elseif, for/next, while/wend and do/loop
 * statements. It extends the <code>BaseParser</code> class.
 */
final class CrystalFormulaParser extends BaseParser
{
    /** Offset of the closing "end" of a multi-line if block, or -1 for an if on a single line. */
    private int ifEndIndex = 0;
    // loop type number: 0 => do while loop; 1 => do until loop; 2 => loop while loop; 3 => loop until loop
    private int loopType = -1, loopCondPos = 0, loopEndPos = 0, loopBodyEnd;// helper parameters for the do loop


    CrystalFormulaParser( FormulaEngine context )
    {
        super( context );
        // These words become keywords of this syntax, and argument lists use parentheses.
        this.keywords.put( "formula", "formula" );
        this.keywords.put( "dim", "dim" );
        this.keywords.put( "let", "let" );
        this.keywords.put( "rem", "rem" );
        openSymbol = "(";
        closeSymbol = ")";
    }

    /**
     * Parser for select case statement.
     *
     * @param chars
     *            an array of characters to be parsed
     * @param location
     *            the current location in the character array
     * @return the parsed expression node
     * @throws ReportException
     *             if the select case statement is wrongly specified
     */
    final Expression parseSelect( char[] chars, int[] location ) throws ReportException
    {
        BranchExpression selectExpression = new BranchExpression( 1 );
        skipWhitespace( chars, location );
        int e = indexOfKeyword( chars, location[0], "end" );
        if ( e < 0 )
        {
            // The first "end" after select marks the block end; a missing one fails before any
            // case is parsed.
            throw context.formulaState.createException( "Select_Without_End" );
        }
        int c = indexOfKeyword( chars, location[0], "case" );
        if ( c < 0 )
        {
            throw context.formulaState.createException( "Select_Without_Case" );
        }
        location[0] = c;
        skipWhitespace( chars, location );
        int caseEnd = findEnd( chars, location[0] );
        Expression t = parseExpression( new String( chars, c, caseEnd - c ) );
        selectExpression.setCondition( t );
        location[0] = caseEnd + 1;
        skipWhitespace( chars, location );
        int n = indexOfKeyword( chars, location[0], "case" );
        if ( n < 0 )
        {
            throw context.formulaState.createException( "Select_Without_Case" );
        }
        location[0] = n;
        skipWhitespace( chars, location );
        n = findEnd( chars, location[0] );
        ArrayList constList = null;
        ArrayList resultList = null;
        constList = new ArrayList();
        resultList = new ArrayList();
        Expression[] expressionArr;
        int nextCasePos, m;
        // Each pass takes one constant of the current case line and parses that line's result
        // again, so "case 1, 2" yields two conditions and two results and both lists stay
        // parallel.
        while ( location[0] < chars.length )
        {
            m = indexOfChar( chars, location[0], ',' );
            if ( m == -1 || m > n )
            {
                m = n;
            }
            constList.add( parseExpression( new String( chars, location[0], m - location[0] ) ) );
            location[0] = m + 1;
            nextCasePos = indexOfKeyword2( chars, n + 1, "case " );
            // Subtracting 5 steps back over "case ", since indexOfKeyword2 returns the index
            // behind the match; without a further case the result ends before "end".
            nextCasePos = nextCasePos == -1 ? e - 4 : nextCasePos - 5;
            resultList.add( parseExpression( new String( chars, n + 1, nextCasePos - ( n + 1 ) ) ) );
            if ( m == n )
            {
                nextCasePos = indexOfKeyword( chars, n + 1, "case" );
                // No further case ends the select.
                if ( nextCasePos <= 0 )
                {
                    break;
                }
                location[0] = nextCasePos;
                skipWhitespace( chars, location );
                int defOrCasePos = indexOfKeyword( chars, nextCasePos, "case" );
                if ( defOrCasePos > 0 )
                {
                    n = findEnd( chars, location[0] );
                }
                else
                {
                    // A case with no later case is checked for else; its default is a single
                    // statement ending at the next line end or ':'.
                    defOrCasePos = indexOfKeyword( chars, location[0], "else" );
                    if ( defOrCasePos >= 0 )
                    {
                        int defStart = findEnd( chars, defOrCasePos ) + 1;
                        int defEnd = findEnd( chars, defStart );
                        selectExpression.setDefaultExpr( parseExpression( new String( chars, defStart, defEnd - defStart ) ) );
                        break;
                    }
                    n = findEnd( chars, location[0] );
                }
            }
        }
        // The cursor moves past the line holding "end", whatever text lies before it.
        location[0] = findEnd( chars, e );
        expressionArr = new Expression[constList.size()];
        for ( int j = 0; j < constList.size(); j++ )
        {
            expressionArr[j] = (Expression)constList.get( j );
        }
        selectExpression.setConditions( expressionArr );
        expressionArr = new Expression[resultList.size()];
        for ( int j = 0; j < resultList.size(); j++ )
        {
            expressionArr[j] = (Expression)resultList.get( j );
        }
        selectExpression.setResults( expressionArr );
        return selectExpression;
    }

    /**
     * Parser for if statement. This method should be used when extending If statement to more lines.
     *
     * @param chars
     *            the character array to be parsed
     * @param location
     *            the current location in the character array
     * @return the parsed expression node
     * @throws ReportException
     *             if the if statement is wrongly specified
     */
    private Expression skipLine( char[] chars, int[] location ) throws ReportException
    {
        BranchExpression e = new BranchExpression( 2 );
        ArrayList exprArr = new ArrayList();
        ArrayList ruleArr = new ArrayList();
        int i = 0, o = 0;
        int t = indexOfKeyword2( chars, location[0], "then" );
        if ( t < 0 )
        {
            throw context.formulaState.createException( "If_Without_Then" );
        }
        // Only an elseif outside nested if ... end if blocks starts another branch; without one
        // the plain if/else form below is used.
        int n = indexOfOuterKeyword( chars, t, "elseif" );
        Expression expr;
        // As in parseIf, a pending condition keeps "=" from being parsed as an assignment.
        conditionPending = true;
        // The condition stops 5 characters before t: the 4 letters of "then" and the character in
        // front of them.
        expr = parseStatements( new String( chars, location[0], t - 5 - location[0] ) );
        exprArr.add( expr );
        conditionPending = false;
        if ( n < 0 )
        {
            BranchExpression be = new BranchExpression( 0 );
            int l = indexOfKeyword2( chars, t, "else" );
            int e1 = indexOfKeyword2( chars, t, "end " );
            // else or end may belong to a nested if
            int add = indexOfKeyword2( chars, t, "if " );
            if ( add > 0 )
            { // the body contained if keyword
                // When a nested if comes first, the first else and end belong to it, so the next
                // occurrence is taken.
                if ( add < l && l < e1 )
                {
                    l = indexOfKeyword2( chars, l, "else" );
                }
                if ( add < e1 )
                {
                    e1 = indexOfKeyword2( chars, e1, "end " );
                }
            }
            // An else behind the closing end is not part of this if.
            if ( e1 < l )
            {
                l = -1;
            }
            Expression thenexpr, elseexpr;
            if ( l < 0 )
            {
                String s;
                add = indexOfKeyword2( chars, t, "if " );
                // Each further nested if before the chosen end pushes the end to the next "end ".
                while ( add != -1 && add < e1 )
                {
                    n = indexOfKeyword2( chars, e1, "end " );
                    add = indexOfKeyword2( chars, add, "if " );
                    if ( n != -1 )
                    {
                        e1 = n;
                    }
                }
                // The 4 subtracted drops "end " from the then part.
                s = new String( chars, t, e1 - t - 4 );
                inStatementHeader = true;
                thenexpr = parseStatements( s );
                be.setThenExpr( thenexpr );
                be.setCondition( expr );
                location[0] = chars.length;
                return be;
            }
            else
            {
                String s = new String( chars, t, l - 4 - t );
                String lowerCase = FormulaErrors.trimNbsp( s ).toLowerCase();
                // When the then part itself begins with a nested if, that whole nested block
                // becomes the then part and no separate else part is parsed (i becomes 1).
                if ( lowerCase.startsWith( "if " ) ) {
                    int o2 = indexOfKeyword2( chars, l, "end " );
                    if ( o2 != -1 )
                    {
                        s = new String( chars, t, o2 - t + 3 );
                        add = indexOfKeyword2( chars, t, "then" );
                        if ( add > 0 )
                        {
                            String sub = new String( chars, t, add - t + 3 );
                            int[] subLoc = new int[1];
                            // This call rewrites ifEndIndex, but ifEndIndex is read only on the i
                            // == 0 path, which this branch never takes.
                            s = extractIfBlock( ( new String( chars, t, chars.length - t ) ).toCharArray(), subLoc, 0, sub );
                        }
                        i = 1;
                    }
                }
                inStatementHeader = true;
                thenexpr = parseStatements( s );
                be.setThenExpr( thenexpr );
                be.setCondition( expr );
                if ( i == 0 )
                {
                    // ifEndIndex is an offset into the extracted block, so chars must hold that
                    // block from its first character.
                    s = new String( chars, l, ifEndIndex - l - 1 );
                    inStatementHeader = true;
                    elseexpr = parseStatements( s );
                    be.setElseExpr( elseexpr );
                    location[0] = chars.length;
                    return be;
                }
                else
                {
                    location[0] = chars.length;
                    return be;
                }
            }
        }
        // Each elseif adds one result (text up to the 6 letters of "elseif") and one condition (up
        // to "then"), so conditions and results stay equal in number.
        while ( n > 0 )
        {
            inStatementHeader = true;
            expr = parseStatements( new String( chars, t, n - 6 - t ) );
            ruleArr.add( expr );
            t = indexOfKeyword2( chars, n, "then" );
            inStatementHeader = true;
            conditionPending = true;
            expr = parseStatements( new String( chars, n, t - 4 - n ) );
            conditionPending = false;
            exprArr.add( expr );
            n = indexOfOuterKeyword( chars, t, "elseif" );
        }
        Expression rule = null;
        // An outer else becomes the default expression; its text runs to the outer "end if".
        n = indexOfOuterKeyword( chars, t, "else" );
        if ( n > 0 )
        {
            inStatementHeader = true;
            rule = parseStatements( new String( chars, t, n - 4 - t ) );
            ruleArr.add( rule );
            t = indexOfOuterKeyword( chars, n, "end if" );
            inStatementHeader = true;
            expr = parseStatements( new String( chars, n, t - 5 - n ) );
            e.setDefaultExpr( expr );
        }
        else
        {
            int endIf = indexOfOuterKeyword( chars, t, "end if" );
            inStatementHeader = true;
            rule = parseStatements( new String( chars, t, endIf - t - 5 ) );
            ruleArr.add( rule );
        }
        int i1;
        Expression[] common = new Expression[exprArr.size()];
        for ( i1 = 0; i1 < exprArr.size(); i1++ )
        {
            common[i1] = (Expression)exprArr.get( i1 );
        }
        e.setConditions( common );
        common = new Expression[ruleArr.size()];
        for ( i1 = 0; i1 < ruleArr.size(); i1++ )
        {
            common[i1] = (Expression)ruleArr.get( i1 );
        }
        e.setResults( common );
        // The if block is taken to fill chars, so the cursor moves to its end.
        location[0] = chars.length;
        return e;
    }

    /**
     * Searches a keyword that is not part of a nested if ... end if block.
     *
     * @param chars
     *            an array of characters
     * @param start
     *            the index where to start the search
     * @param keyword
     *            the keyword to search for
     * @return the index of keyword in char array
     */
    private int indexOfOuterKeyword( char[] chars, int start, String keyword )
    {
        // skip every nested if block that starts before the keyword
        int end = indexOfKeyword( chars, start, keyword ), indexOfIf = indexOfKeyword( chars, start, "if" );
        // Each "if" found before the keyword is taken to close with "end if"; the search restarts
        // behind that "end if". An "if" at offset 0 or after the keyword stops the skipping.
        while ( indexOfIf > 0 && indexOfIf < end )
        {
            int indexOfEnd = indexOfKeyword( chars, indexOfIf, "end if" );
            end = indexOfKeyword( chars, indexOfEnd, keyword );
            indexOfIf = indexOfKeyword( chars, indexOfEnd, "if" );
        }
        return end;
    }

    /**
     * Parser for if statement.
     *
     * @param chars
     *            the character array to be parsed
     * @param location
     *            the current location in the character array
     * @return the parsed expression node
     * @throws ReportException
     *             if the if statement is wrongly specified
     */
    final Expression parseIf( char[] chars, int[] location ) throws ReportException
    {
        skipWhitespace( chars, location );
        // ifEndIndex is written only by extractIfBlock. It is -1 after a one-line if, the offset
        // of the last "end" after a multi-line one, and 0 before any if was extracted. Values
        // below 1 select the single-line form, so extractIfBlock must have run on the same block
        // first.
        if ( ifEndIndex < 1 )
        {
            BranchExpression branchExpression = new BranchExpression( 0 );
            int t = indexOfKeyword2( chars, location[0], "then" );
            if ( t < 0 )
            {
                throw context.formulaState.createException( "If_Without_Then" );
            }
            int n = indexOfKeyword2( chars, t, "else" );
            Expression thenexpr, elseexpr, expr;
            // While conditionPending is set, parseAssignment returns null, so "=" in the condition
            // is not taken as an assignment.
            conditionPending = true;
            inStatementHeader = true;
            // t is the index behind "then"; subtracting its 4 letters leaves the condition.
            // Example: "x > 1 then y" from 0 gives t = 10 and the condition "x > 1 ".
            expr = parseStatements( new String( chars, location[0], t - 4 - location[0] ) );
            branchExpression.setCondition( expr );
            conditionPending = false;
            int c = findEnd( chars, t );
            location[0] = c + 1;
            inStatementHeader = true;
            // Without else the then part runs to the line end; with else it stops in front of the
            // 4 letters of "else".
            thenexpr = parseStatements( new String( chars, t, n < 0 ? c - t : n - 4 - t ) );
            branchExpression.setThenExpr( thenexpr );
            if ( n < 0 )
            {
                return branchExpression;
            }
            // An else on a later line is accepted: the then part spans up to it, and the else part
            // and the cursor run to the end of the else line.
            if ( c < n )
            {
                c = findEnd( chars, n );
                location[0] = c + 1;
            }
            inStatementHeader = true;
            elseexpr = parseStatements( FormulaErrors.trimNbsp( new String( chars, n, c - n ) ) );
            branchExpression.setElseExpr( elseexpr );
            return branchExpression;
        }
        return skipLine( chars, location );
    }

    /**
     * Parse the for command in header of forloop.
     *
     * @param chars
     *            input chars
     * @param location
     *            position of cursor.
     * @return Expression of loop.
     * @throws ReportException
     *             if the for loop is wrongly specified
     */
    final Expression parseFor( char[] chars, int[] location ) throws ReportException
    {
        skipWhitespace( chars, location );
        int i = indexOfKeyword( chars, location[0], "to" );
        if ( i < 0 )
        {
            throw context.formulaState.createException( "For_Missing_To" );
        }
        int j = indexOfChar( chars, location[0], '=' );
        // '=' must come before "to", otherwise the header has no assignment.
        if ( j < 0 || j > i )
        {
            throw context.formulaState.createException( "For_Missing_Assignement" );
        }
        String varname = FormulaErrors.trimNbsp( new String( chars, location[0], j - location[0] ).toLowerCase() );
        j++;
        LoopNode forExpr = new LoopNode( 2, context.location );
        if ( context.currentFormula.localvar != null )
        {
            forExpr.setLoopVariable( context.currentFormula.localvar.getVariable( varname ) );
        }
        // The loop variable must already be declared in the formula's local variables.
        if ( forExpr.getLoopVariable() == null )
        {
            throw context.formulaState.createException( "For_Missing_Declaration " + varname );
        }
        // The start value is the text between '=' and "to"; the 2 subtracted matches the length of
        // "to".
        forExpr
            .setStart( parseExpression( new String( chars, j, i - 2 - j ) ) );
        if ( forExpr.getStart() == null )
        {
            throw context.formulaState.createException( "For_Missing_Counter_Value" );
        }
        location[0] = i;
        skipWhitespace( chars, location );
        boolean stepexist = true;
        j = indexOfKeyword( chars, location[0], "step" );
        if ( j < 0 )
        {
            stepexist = false;
            j = findEnd( chars, location[0] );
            if ( j < 0 )
            {
                throw context.formulaState.createException( "For_Missing_To_Value" );
            }
            j += 1;
        }

        // With step the limit ends 4 characters before j, the length of "step"; without it, it
        // ends at the line end.
        Expression until = parseExpression( new String( chars, location[0], stepexist ? j - 4 - location[0] : j - 1
            - location[0] ) );
        forExpr.setLimit( until );
        location[0] = j;
        skipWhitespace( chars, location );
        // The step defaults to the integer 1 and is replaced only when a step clause follows.
        forExpr.setStep( new FormulaValue( new Integer( 1 ), 6, context.location ) );
        if ( stepexist )
        {
            int stepend = findEnd( chars, location[0] );
            if ( stepend < 0 )
            {
                throw context.formulaState.createException( "For_Missing_Step_Value" );
            }
            forExpr.setStep( parseExpression( new String( chars, location[0], stepend - location[0] ) ) );
            location[0] = stepend + 1;
            skipWhitespace( chars, location );
        }
        j = indexOfKeyword( chars, location[0], "next" );
        if ( j < 0 )
        {
            throw context.formulaState.createException( "For_Missing_Next" );
        }
        // The body runs from the line after the header up to "next"; the 4 subtracted is its
        // length.
        String s = new String( chars, location[0], j - 4 - location[0] );
        inStatementHeader = true;
        Expression bodyexpr = parseStatements( s );
        forExpr.setBody( bodyexpr );
        location[0] = j;
        skipWhitespace( chars, location );
        // Anything after "next" on its line is skipped.
        int c = findEnd( chars, location[0] );
        location[0] = c + 1;
        return forExpr;
    }

    /**
     * Parser for loop body using while condition.
     *
     * @param chars
     *            the character array to be parsed
     * @param location
     *            the current location in the character array
     * @return the parsed expression node
     * @throws ReportException
     *             if the loop is wrongly specified
     */
    final Expression parseWhile( char[] chars, int[] location ) throws ReportException
    {
        LoopNode whileStatement = new LoopNode( 1, context.location );
        skipWhitespace( chars, location );
        int whilestart = location[0];
        int whileend = findEnd( chars, location[0] );
        if ( whileend < 0 )
        {
            throw context.formulaState.createException( "While_Missing_Condition" );
        }
        location[0] = whileend + 1;
        skipWhitespace( chars, location );
        int j = indexOfKeyword( chars, location[0], "wend" );
        if ( j < 0 )
        {
            throw context.formulaState.createException( "While_Missing_Wend" );
        }
        location[0] = j;
        int c = findEnd( chars, location[0] );
        location[0] = c + 1;
        // j now excludes the 4 letters of "wend" from the body; the cursor is already behind the
        // wend line.
        j -= 4;
        skipWhitespace( chars, location );
        inStatementHeader = true;
        // The condition is the rest of the while line without a trailing carriage return.
        int condEnd = whileend > whilestart && chars[whileend - 1] == '\r' ? whileend - 1 : whileend;
        Expression cond = parseStatements( new String( chars, whilestart, condEnd - whilestart ) );
        whileStatement.setCondition( cond );
        inStatementHeader = true;
        Expression body = parseStatements( new String( chars, whileend + 1, j - ( whileend + 1 ) ) );
        whileStatement.setBody( body );
        AssignmentExpression ae = new AssignmentExpression();
        ae.setExpression( whileStatement );
        // the loop is wrapped in an assignment to the local "formula" variable
        Variable v = context.currentFormula.localvar.getVariable( "formula" );
        // A missing "formula" variable is created with section 0 and added to the formula's
        // locals.
        if ( v == null )
        {
            v = new Variable( 0, "formula", false, 0 );
            context.currentFormula.localvar.addVariable( v );
        }
        ae.setVariable( v );
        return ae;
    }

    /**
     * Parser for do loops with a while or until condition.
     *
     * @param chars
     *            the character array to be parsed
     * @param location
     *            the current location in the character array
     * @return the parsed expression node
     * @throws ReportException
     *             if the loop is wrongly specified
     */
    final Expression parseDo( char[] chars, int[] location ) throws ReportException
    {
        LoopNode doExpression = new LoopNode( 0, context.location );
        // loopType and the positions come from the latest extractLoopBlock for a do block; before
        // one, loopType is -1 and the switch ends in DoLoop_Syntax_Error.
        loopBodyEnd = findEnd( chars, loopCondPos );
        skipWhitespace( chars, location );
        doExpression.setVariant( loopType );
        switch ( loopType )
        {
            case 0: // do while loop
            case 1: // do until loop
                // Skips the keyword: "while" and "until" both have 5 letters.
                loopCondPos += 5;
                inStatementHeader = true;
                doExpression.setCondition( parseStatements( new String( chars, loopCondPos, loopBodyEnd - loopCondPos ) ) );
                // The body lies between the do line and "loop"; the 4 subtracted matches the
                // length of "loop".
                String body = new String( chars, loopBodyEnd + 1, loopEndPos - 4 - ( loopBodyEnd + 1 ) );
                inStatementHeader = true;
                doExpression.setBody( parseStatements( body ) );
                location[0] = loopEndPos + 2;
                break;
            case 2: // loop while loop
            case 3: // loop until loop
                loopBodyEnd = findEnd( chars, loopCondPos );
                inStatementHeader = true;
                // For a condition after loop, loopEndPos already had "loop" subtracted in
                // extractLoopBlock.
                doExpression.setBody( parseStatements( new String( chars, location[0], loopEndPos - location[0] ) ) );
                loopCondPos++;// where loop-cmd ends is first element after condition
                inStatementHeader = true;
                doExpression.setCondition( parseStatements( new String( chars, loopCondPos, loopBodyEnd - loopCondPos ) ) );
                // The cursor stays at the end of the condition line.
                location[0] = loopBodyEnd;
                break;
            default:
                throw context.formulaState.createException( "DoLoop_Syntax_Error" );
        }
        AssignmentExpression ae = new AssignmentExpression();
        ae.setExpression( doExpression );
        // the loop is wrapped in an assignment to the local "formula" variable
        Variable v = context.currentFormula.localvar.getVariable( "formula" );
        if ( v == null )
        {
            v = new Variable( 0, "formula", false, 0 );
            context.currentFormula.localvar.addVariable( v );
        }
        ae.setVariable( v );
        return ae;
    }

    /**
     * Parser for a date-time literal that ends with '#'.
     *
     * @param chars
     *            the character array to be parsed
     * @param location
     *            the current location cursor in the character array
     * @return the parsed expression node
     * @throws ReportException
     *             if the closing '#' is missing
     */
    final Expression parseBlock( char[] chars, int[] location ) throws ReportException
    {
        skipWhitespace( chars, location );
        String str = new String( chars, location[0], chars.length - location[0] );
        str = FormulaErrors.trimNbsp( str );
        int end = str.indexOf( "#" );
        if ( end < 0 )
        {
            throw context.formulaState.createException( "DateTime-Literal_Without_#" );
        }
        // end was found in the trimmed rest and is shifted to an index into chars.
        end += location[0];
        str = new String( chars, location[0], end - location[0] );
        str = FormulaErrors.trimNbsp( str );
        // Parsing goes on after the closing '#'.
        location[0] = end + 1;
        Expression[] args = new Expression[1];
        args[0] = new FormulaValue( str, 11, context.location );
        FunctionCall value = new FunctionCall( 1105, args, context.location );
        return value;
    }

    /**
     * what to do for assignment in Crystal Reports Syntax.
     *
     * @param chars
     *            an array of characters to be parsed
     * @param location
     *            the current location in the character array
     * @param isConditional
     *            flag stating that the statement is conditional: rvalue should be too
     * @param lval
     *            left value
     * @param cond
     *            conditional expression
     * @return the assignment, if successful, or null, if parsing does not result in an assignment
     * @throws ReportException
     */
    public final Expression parseAssignment( char[] chars, int[] location, boolean isConditional, Variable lval, Expression cond ) throws ReportException
    {
        int index = location[0];
        // Only an '=' at the cursor starts an assignment, and none while a condition is pending.
        if ( chars.length <= index || chars[index] != '=' || conditionPending )
        {
            return null;
        }

        location[0]++;
        inStatementHeader = true;
        // The right side is the whole rest of the input; the cursor ends at its length.
        String s = new String( chars, location[0], chars.length - location[0] );
        Expression e = parseStatements( s );
        location[0] = chars.length;

        // The condition is attached only for a conditional statement with a non-null condition.
        if ( isConditional && cond != null )
        {
            return new AssignNode( lval, e, cond, context.location );
        }

        return new AssignNode( lval, e, context.location );
    }

    /**
     * Declares a variable in Crystal Reports Syntax. <br>
     * Looks up or creates the Variable in the given section, reads an optional array dimension and the type after
     * "as".
     *
     * @param s
     *            a string containing the first word
     * @param chars
     *            an array of characters to be parsed
     * @param location
     *            the current location in the character array
     * @param section
     *            used parse section = top or global level
     * @return the declared variable
     * @throws ReportException
     *             if the Dim formula is wrongly specified or the variable is already defined
     */
    public final Expression parseDeclaration( String s, char[] chars, int[] location, int section ) throws ReportException
    {
        FormulaVariables variables;
        // Section 0 stores in the formula's locals, 1 in the main store, 2 in the left store of
        // the scopes.
        switch ( section )
        {
            case 0:
                variables = context.currentFormula.localvar;
                break;
            case 1:
                variables = context.getScopes().getMainStore();
                break;
            case 2:
                variables = context.getScopes().getLeftStore();
                break;
            default:
                throw context.formulaState.createException( "Unknown scope: " + section );
        }
        this.skipWhitespace( chars, location );
        int oldLoc = location[0];
        while ( location[0] < chars.length && Character.isJavaIdentifierPart( chars[location[0]] ) )
        {
            location[0]++;
        }
        String variableName = new String( chars, oldLoc, location[0] - oldLoc );
        variableName = FormulaErrors.trimNbsp( variableName.toLowerCase() );
        if ( variableName.length() == 0 )
        {
            throw context.formulaState.createException( "Dim: Variable Name is missing" );
        }
        skipWhitespace( chars, location );
        int varEnd = findEnd( chars, location[0] );
        int f = FormulaEngine.functionIds.getFunctionId( variableName );
        // A name is rejected only when it is both a keyword and a known function.
        if ( this.keywords.get( variableName ) != null && f > 0 )
        {
            throw context.formulaState.createException( "Dim: Variable Name not allowed >" + variableName + "<" );
        }
        if ( context.currentFormula.localvar.getVariable( variableName ) != null )
        {
            throw ReportExceptionFactory.createReportException(
                context.report.getLocale(),
                "VariableAlreadyDefined",
                variableName );
        }
        // An existing variable of that name in the chosen store is reused; either way it is also
        // added to this formula's locals.
        Variable localvar = variables.getVariable( variableName );
        if ( localvar == null )
        {
            localvar = new Variable( 0, variableName, false, section );
            variables.addVariable( localvar );
        }
        // store the variable in current scope
        context.currentFormula.localvar.addVariable( localvar );
        FormulaField field = context.currentFormula;
        // Each named formula is recorded once in the variable's item list.
        if ( field != null && !localvar.getItems().contains( field ) && field.getName() != null )
        {
            localvar.getItems().add( field );
        }

        Object value = localvar.getValue();
        // A variable that already holds a value keeps it and its type; the rest of the declaration
        // line is skipped.
        if ( value != null )
        {
            location[0] = varEnd + 1;
            return localvar;
        }
        // Nothing follows the name on this line, so the variable is returned without dimension or
        // type.
        if ( location[0] >= varEnd )
        {
            return localvar;
        }
        // Read array declaration
        int i = location[0];
        while ( i < chars.length && chars[i] == ' ' )
        {
            i++;// space directly after variable name is redundat
        }
        location[0] = i;
        localvar.setArray( false );
        if ( chars[location[0]] == '(' )
        {
            location[0]++;
            StringBuffer dimVal = new StringBuffer();
            while ( location[0] < chars.length && chars[location[0]] != ')' )
            {
                dimVal.append( chars[location[0]++] );
            }
            if ( location[0] < chars.length )
            {
                location[0]++;
            }
            // Without a closing ')' the error is only logged and the variable stays a non-array.
            if ( location[0] >= chars.length )
            {
                ReportViewerSupport.logMessage( "Dim (): Variable declaration wrong >  missing \")\" " );
            }
            else
            {
                // An empty or non-positive size becomes 0; text that is not an integer is kept as
                // a dimension expression. Example: "(-3)" gives 0, "(n+1)" stays.
                String d = FormulaErrors.trimNbsp( dimVal.toString() );
                if ( d.length() == 0 )
                {
                    d = "0";
                }
                else
                {
                    try
                    {
                        int di = new Integer( d ).intValue();
                        if ( di <= 0 )
                        {// change size to zero if size is not positive
                            d = "0";
                        }
                    }
                    catch ( NumberFormatException ex )
                    {
                    }
                }
                localvar.setDimension( parseExpression( d ) );
                if ( localvar.getDimension() != null )
                {
                    localvar.setArray( true );
                }
                else
                {
                    localvar.setArray( false );
                }
            }
        }
        // search the "as" keyword that precedes the type name
        i = location[0];
        if ( i <= chars.length - 3 )
        {
            try
            {
                // Looks for "as" preceded by whitespace; an exception during the scan, such as
                // reading past the array end, returns the variable without a type.
                for ( ; i < chars.length; i++ )
                {
                    if ( Character.toLowerCase( chars[i + 1] ) == 's'
                        && Character.toLowerCase( chars[i] ) == 'a'
                        && Character.isWhitespace( chars[i - 1] ) )
                    {
                        break;
                    }
                }
            }
            catch ( Exception e )
            {
                return localvar;
            }
            location[0] = i + 2;
            this.skipWhitespace( chars, location );
            oldLoc = i = location[0];
            while ( i < chars.length && Character.isJavaIdentifierPart( chars[i] ) )
            {
                i++;
            }
            String type = new String( chars, oldLoc, i - oldLoc ).toLowerCase();
            location[0] = i;
            // The lookup key gets " range" before " array", so a range array ends in " range
            // array".
            type = (String)varTypeNames.get( type );
            // match range key word
            int indexOfRange = indexOfKeyword( chars, location[0], "range" );
            if ( indexOfRange != -1 && indexOfRange <= findEnd( chars, location[0] ) )
            {
                location[0] = indexOfRange;
                type += " range";
            }
            if ( localvar.isArray() )
            {
                type += " array";
            }
            location[0] = findEnd( chars, location[0] );
            location[0]++;// behind end of line
            localvar.setValueType( getVarTypeCode( type ) );
            // An unknown type is only logged; the value is still initialised.
            if ( localvar.getType() == -1 )
            {
                ReportViewerSupport.logMessage( "Dim: Variable Type wrong >" + type + "<" );
            }
            if ( value == null )
            {
                localvar.initValue( context );
            }
            else
            {
                localvar.setValue( value );
            }
        }
        return localvar;
    }

    /**
     * Extracts the text of a block statement (select case, if, for, while, do).
     *
     * @param chars
     *            an array of characters to be parsed
     * @param location
     *            the current location in the character array
     * @param start
     *            start location
     * @param firstWord
     *            decide if there is If or while clause.
     * @return substring of whole block, or null if the first word starts no block
     */
    final String parseText( char[] chars, int[] location, int start, String firstWord ) throws ReportException
    {
        if ( firstWord.startsWith( "select " ) )
        {
            return extractSelectBlock( chars, location, start );
        }
        if ( firstWord.startsWith( "if " ) )
        {
            String s = extractIfBlock( chars, location, start, firstWord );
            return s;
        }
        if ( firstWord.startsWith( "for " )
            || firstWord.startsWith( "while " )
            || firstWord.startsWith( "do" ) )
        {
            return extractLoopBlock( chars, location, start, firstWord );
        }
        return null;
    }

    /**
     * Returns the select case block up to the line of its "end".
     */
    private String extractSelectBlock( char[] chars, int[] location, int start ) throws ReportException
    {
        location[0] = indexOfKeyword( chars, start, "end" );
        if ( location[0] < 0 )
        {
            throw context.formulaState.createException( "Select_Without_End" );
        }
        location[0] = findEnd( chars, location[0] );
        return FormulaErrors.trimNbsp( new String( chars, start, location[0] - start ) );
    }

    /**
     * Returns the if block starting at the given position and records the offset of its "end".
     */
    private String extractIfBlock( char[] chars, int[] location, int start, String firstWord ) throws ReportException
    {
        String str = new String( chars );
        str = str.substring( start );
        String block = str.trim();
        String line = firstWord.trim();
        // A first line not ending in " then" is a one-line if: ifEndIndex becomes -1, only that
        // line is returned and location is not moved.
        if ( line.startsWith( "if " ) && !line.endsWith( " then" ) )
        { // the one line block
            this.ifEndIndex = -1;// if statement is only on one line
            return line;
        }
        else
        {
            // Delimiters come back as tokens, so quotes, brackets, spaces and CR/LF can be tracked
            // one by one.
            StringTokenizer st = new StringTokenizer( block, "\"{}()' " + (char)10 + (char)13, true );
            int i = 0, count = 0, br = 0, par = 0;
            boolean elseifcase = false;
            int ifline = 1, thenfound = 0, eol = 0, elseline = 0, apostroph = 0, quote = 0;
            while ( st.hasMoreTokens() )
            {
                String token = st.nextToken();

                if ( token.length() == 1 )
                {
                    switch ( token.charAt( 0 ) )
                    {
                        case '"':
                            // A double quote inside an apostrophe string, and the other way round,
                            // does not toggle.
                            if ( apostroph == 0 )
                            {
                                quote = quote == 0 ? 1 : 0;
                            }
                            break;
                        case '\'':
                            if ( quote == 0 )
                            {
                                apostroph = apostroph == 0 ? 1 : 0;
                            }
                            break;
                        case '{':
                            if ( apostroph == 0 && quote == 0 )
                            {
                                br++;
                            }
                            break;
                        case '}':
                            if ( apostroph == 0 && quote == 0 )
                            {
                                br--;
                            }
                            break;
                        case '(':
                            if ( apostroph == 0 && quote == 0 )
                            {
                                par++;
                            }
                            break;
                        case ')':
                            if ( apostroph == 0 && quote == 0 )
                            {
                                par--;
                            }
                            break;
                        case 10:
                        case 13:

                            // A line holding "then" outside an elseif opens one more block; count
                            // tracks blocks still waiting for end if.
                            if ( thenfound != 0 )
                            {
                                count++;
                            }
                            thenfound = 0;
                            ifline = 0;
                            elseifcase = false;
                            break;
                        default:
                    }
                }
                else
                {
                    if ( quote == 0 && apostroph == 0 && br == 0 && par == 0 )
                    {
                        // Keywords count only outside strings, braces and parentheses.
                        if ( token.equalsIgnoreCase( "then" ) && !elseifcase )
                        {
                            thenfound = 1;
                        }
                        else if ( token.equalsIgnoreCase( "elseif" ) )
                        {
                            // A second elseif before the line break is rejected.
                            if ( elseifcase )
                            {
                                throw context.formulaState.createException( "UnknownFunction", "elseif" );
                            }
                            elseifcase = true;
                        }
                        else if ( token.equalsIgnoreCase( "end" ) )
                        {
                            if ( eol != 0 )
                            {
                                throw context.formulaState.createException( "End_Missing_If" );
                            }
                            // i is the offset of this "end" in the trimmed block; the last one
                            // seen stays in ifEndIndex.
                            ifEndIndex = i; // this is the index of end in case of multiline if statement

                            eol = 1;
                            thenfound = 0;
                            i += token.length();
                            continue;
                        }
                        else if ( token.equalsIgnoreCase( "if" ) )
                        {
                            // An "if" right after "end" closes a block; elsewhere it opens one in
                            // elseline.
                            if ( eol != 0 )
                            {
                                count--;
                                eol = 0;
                                elseline--;
                            }
                            else
                            {
                                elseline++;
                            }
                            thenfound = 0;
                        }
                        else if ( token.equalsIgnoreCase( "select" ) && eol != 0 )
                        {
                            // "end select" closes a nested select case block, not the if.
                            eol = 0;
                        }
                    }
                }
                // After "end" only spaces may come before "if" or "select"; any other token, even
                // a line break, raises End_Missing_If.
                if ( token.charAt( 0 ) != ' ' && eol != 0 )
                {
                    throw context.formulaState.createException( "End_Missing_If" );
                }
                i += token.length();
                // Scanning stops once the first line is done and every opened block is closed; i
                // is then the block length.
                if ( count == 0 && ifline == 0 && elseline == 0 )
                {
                    break;
                }
            }
            // Leftover open blocks and unbalanced quotes, parentheses or braces are reported only
            // after the scan.
            if ( count > 0 )
            {
                throw context.formulaState.createException( "If_Missing_End_If", block );
            }
            if ( quote != 0 )
            {
                throw context.formulaState.createException( "missingChar", "\"" );
            }
            if ( apostroph != 0 )
            {
                throw context.formulaState.createException( "missingChar", "'" );
            }
            if ( par < 0 )
            {
                throw context.formulaState.createException( "UnknownFunction", ")" );
            }
            if ( br < 0 )
            {
                throw context.formulaState.createException( "UnknownFunction", "}" );
            }
            // end of function if block
            location[0] = start + i;
            return block.substring( 0, i );
        }
    }

    /**
     * Returns the text of a for, while or do loop and determines the positions of a do loop.
     */
    private String extractLoopBlock( char[] chars, int[] location, int start, String firstWord ) throws ReportException
    {
        // Outside crystal syntax the cursor is not moved, so the text runs from start to the
        // caller's location.
        if ( context.crystalSyntax )
        {
            if ( firstWord.startsWith( "for " ) )
            {
                location[0] = indexOfKeyword( chars, start, "next" );
                if ( location[0] < 0 )
                {
                    throw context.formulaState.createException( "For_Missing_Next" );
                }
                location[0] = findEnd( chars, location[0] );
            }
            if ( firstWord.startsWith( "while " ) )
            {
                location[0] = indexOfKeyword( chars, start, "wend" );
                if ( location[0] < 0 )
                {
                    throw context.formulaState.createException( "While_Missing_Wend" );
                }
                location[0] = findEnd( chars, location[0] );
            }
            if ( firstWord.startsWith( "do" ) )
            {
                // Reset, so nothing from an earlier do block carries over.
                loopType = -1;
                loopCondPos = 0;
                loopEndPos = indexOfKeyword( chars, start, "loop" );
                if ( loopEndPos < 0 )
                {
                    throw context.formulaState.createException( "Do_Without_Loop" );
                }
                location[0] = findEnd( chars, start );// find end of do xx line
                String helpers = new String( chars, start, location[0] - start );
                helpers = FormulaErrors.trimNbsp( helpers.toLowerCase() );
                // Plain substring search on the lower-cased, trimmed do line, so the offset is
                // relative to that line.
                loopCondPos = helpers.indexOf( "while" );
                // A while or until on the do line wins over one after loop, and while is checked
                // before until.
                if ( loopCondPos > 0 )
                {
                    loopType = 0;// just do while loop
                }
                else
                {
                    loopCondPos = helpers.indexOf( "until" );
                    if ( loopCondPos > 0 )
                    {
                        loopType = 1;
                    }
                    else
                    {
                        loopCondPos = indexOfKeyword( chars, loopEndPos, "while" );
                        if ( loopCondPos > 0 )
                        {
                            loopType = 2;
                        }
                        else
                        {
                            loopCondPos = indexOfKeyword( chars, loopEndPos, "until" );
                            if ( loopCondPos > 0 )
                            {
                                loopType = 3;
                            }
                        }
                    }
                }
                if ( loopType == -1 )
                {
                    throw context.formulaState.createException( "Do_Syntax_Error" );
                }
                // Positions are made relative to start for parseDo. Example: start 10 and loop at
                // 40 give loopEndPos 29.
                if ( loopType == 0 || loopType == 1 )
                {
                    location[0] = findEnd( chars, loopEndPos );
                    loopEndPos -= start + 1;
                }
                // For a condition after loop, loopEndPos also drops the 4 letters of "loop", and
                // the block ends at the condition line.
                if ( loopType == 2 || loopType == 3 )
                {
                    location[0] = findEnd( chars, loopCondPos );
                    loopCondPos -= start + 1;
                    loopEndPos -= start + 1 + 4;
                }
            }
            else if ( !firstWord.startsWith( "for " ) && !firstWord.startsWith( "while " ) )
            {
                location[0] = skipLineEnd( chars, start );
            }
        }
        String line = new String( chars, start, location[0] - start );
        line = FormulaErrors.trimNbsp( line );
        return line;
    }

    /**
     * Parses the parenthesized argument after a keyword that maps to "(" and combines it with the given condition.
     *
     * @param functionName
     *            the name of the keyword
     * @param chars
     *            input string as character array in crystal syntax
     * @param location
     *            position of element in string to begin with parsing
     * @param condExpr
     *            crystal parameter for the function
     * @param sb
     *            buffer that receives the text inside the parentheses
     * @return the parsed expression node, or null
     */
    final Expression parseIdentifier( String functionName, char[] chars, int[] location, Expression condExpr, StringBuffer sb ) throws ReportException
    {
        Object t = keywords.get( functionName.toLowerCase() );
        // The keyword value is compared by reference; it matches when the map holds the literal
        // "(", which Java interns.
        if ( t == "(" && condExpr != null )
        {
            indexOfKeyword( chars, location[0], "to" );
            if ( location[0] < chars.length && chars[location[0]] == '(' )
            {
                location[0]++;
                int par = 0; // no parenthesis
                // par tracks nested parentheses so only the matching ')' ends the argument; the
                // outer pair is not copied to sb.
                while ( location[0] < chars.length && ( chars[location[0]] != ')' || par != 0 ) )
                {
                    switch ( chars[location[0]] )
                    {
                        case '(':
                            par++;
                            break;
                        case ')':
                            par--;
                            break;
                        default:
                    }
                    sb.append( chars[location[0]++] );
                }
                // A missing ')' leaves the cursor at the end of the input.
                if ( location[0] < chars.length )
                {
                    location[0]++;
                }
            }
            Expression arg = parseExpression( sb.toString() );
            return new OperatorNode( 134, arg, condExpr, (ExpressionOptions)context.location
                .clone() );
        }
        return null;
    }

    /**
     * Searches the first end character of this crystal formula.
     *
     * @param chars
     *            the array of characters in crystal syntax
     * @param start
     *            start position
     * @return position of end of line in chars.
     */
    protected final int findEnd( char[] chars, int start )
    {
        char quote = '\0';
        int bracket = 0;// a ':' inside curly brackets does not end the statement
        for ( final int length = chars.length, end = length; start < end; start++ )
        {
            switch ( chars[start] )
            {
                case ':':
                    if ( quote == '\0' && bracket == 0 )
                    {
                        return start;
                    }
                // A ':' inside quotes or brackets falls through to here; the same test fails
                // again, so it only breaks.
                case '\n':
                    if ( quote == '\0' && bracket == 0 )
                    {
                        return start;
                    }
                    break;
                // Single and double quotes each open a string that only the same quote character
                // closes.
                case '\'':
                case '"':
                    if ( quote == '\0' )
                    {
                        quote = chars[start];
                    }
                    else if ( quote == chars[start] )
                    {
                        quote = '\0';// end of string
                    }
                    break;
                case '{':
                    bracket++; // start of tuple / link expressions
                    break;
                case '}':
                    bracket--; // end of tuple / link expressions
                    break;
                case '_':
                    if ( bracket != 0 )
                    {
                        continue;
                    }
                    if ( ( start + 3 < length )
                        && ( chars[start + 1] == 't' || chars[start + 1] == 'T' )
                        && chars[start + 2] == 'o'
                        && ( chars[start + 3] == '_' || chars[start + 3] == ' ' ) )
                    {
                        // With the loop's own increment this skips four characters, so "_to_" or
                        // "_To " inside a name is never taken as a line continuation.
                        start = start + 3; // to_ do not have end symbols
                        continue;
                    }
                    // A "_" that closes a "_to" or " to" sequence is not a continuation either.
                    if ( ( start - 3 > 0 )
                        && ( chars[start - 2] == 't' || chars[start - 2] == 'T' )
                        && chars[start - 1] == 'o'
                        && ( chars[start - 3] == '_' || chars[start - 3] == ' ' ) )
                    {
                        continue;
                    }
                    // A "_" in the last position has nothing to join.
                    if ( start + 1 >= length )
                    {
                        continue;
                    }
                    // "_" before a line break continues the statement; at most two line break characters are joined
                    int index = start;
                    int c = 0;
                    // Example: "x = 1 _\r\n+ 2" becomes "x = 1    + 2", since "_", CR and LF each
                    // turn into a space.
                    while ( index + 1 < chars.length && ( chars[index + 1] == 10 || chars[index + 1] == 13 ) )
                    {
                        // This writes into the caller's array: the "_" and up to two following
                        // CR/LF characters become spaces, so later searches over the same array
                        // see one joined line.
                        chars[start] = ' '; // replace char "_" with space
                        chars[index + 1] = ' ';
                        start++;
                        index++;
                        c++;
                        if ( c != 2 )
                        {
                            continue;
                        }

                        break;
                    }
                    break;
                default:
            }
        }
        // Without a terminator the array length is returned, never a negative value, so callers
        // take the whole rest of the text.
        return chars.length;
    }

    /**
     * Searches a lower case keyword outside of quotes, parentheses and curly brackets.
     *
     * @return the index behind the keyword, or -1 if it was not found
     */
    private int indexOfKeyword2( char[] chars, int start, String keyword )
    {
        boolean isQuote = false;
        char quote = ' ';
        int parenthesis = 0;
        char ch;

        int k = 0;
        int length = keyword.length();
        int i;

        for ( i = start; i < chars.length; i++ )
        {
            ch = Character.toLowerCase( chars[i] );
            switch ( ch )
            {
                case '\'':
                case '"':
                    if ( isQuote )
                    {
                        if ( quote == ch )
                        {
                            isQuote = false;
                            break;
                        }
                        // Inside a string the other quote character is ignored.
                        continue;
                    }
                    quote = ch;
                    isQuote = true;
                    break;

                case '(':
                    if ( !isQuote )
                    {
                        parenthesis += 1;
                    }
                    continue;
                case ')':
                    if ( !isQuote )
                    {
                        parenthesis -= 1;
                    }
                    continue;

                case '{':
                    if ( isQuote )
                    {
                        break;
                    }
                    // Text in curly brackets is skipped up to the next '}' and any partial match
                    // is discarded.
                    while ( ch != '}' && i + 1 < chars.length )
                    {
                        i++;
                        ch = Character.toLowerCase( chars[i] );
                    }
                    k = 0;
                    continue;

                default:
                    if ( !isQuote && parenthesis == 0 && k < length && ch == keyword.charAt( k ) )
                    {
                        if ( ++k == length )
                        {
                            boolean found;
                            if ( i + 1 < chars.length )
                            {
                                // A match counts unless both neighbours are identifier characters;
                                // in "x thenx" the space before "then" is enough.
                                char pre = chars[i - length];
                                char post = chars[i + 1];
                                found = !( Character.isJavaIdentifierPart( pre ) && Character.isJavaIdentifierPart( post ) );
                            }
                            else
                            {
                                // At the very end of the input a match is accepted only in crystal
                                // syntax, and the result is then the index of the keyword's last
                                // character, not one behind it.
                                found = false;
                                if ( context.crystalSyntax )
                                {
                                    found = true;
                                    i--;
                                }
                            }
                            if ( found )
                            {
                                return i + 1;
                            }
                        }
                        continue;
                    }
                    break;
            }
            k = 0; // start again
        }

        return -1;
    }

}
