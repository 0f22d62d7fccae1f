package com.inet.report.formula;

import com.inet.report.FormulaField;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;

import java.util.ArrayList;

/**
 * The parser that create control structures like if, for, while, select, assignments
 */
final class ControlFlowParser extends BaseParser {

	/**
	 * Registers the typed variable keywords so the parser treats them as reserved words, and
	 * switches the index delimiters to square brackets for this syntax.
	 */
	ControlFlowParser( FormulaEngine _engine ) {
		super( _engine );

		keywords.put( "numbervar", "numbervar" );
		keywords.put( "currencyvar", "currencyvar" );
		keywords.put( "booleanvar", "booleanvar" );
		keywords.put( "datevar", "datevar" );
		keywords.put( "stringvar", "stringvar" );
		keywords.put( "datetimevar", "datetimevar" );
		keywords.put( "timevar", "timevar" );

		openBracket = "[";
		closeBracket = "]";
	}

	/**
	 * Parse If-Statment
	 */
	final Expression parseIf( char[] input, int[] position ) throws ReportException {
		// parse if ... then ... else
		int posThen, posElse, lastPos;
		String iif;
		// search "then" keyword
		if( ( posThen = findKeyword( input, position[0], "then" ) ) < 0 ) {
			throw engine.formulaState.error( "If_Without_Then" );
		}
		// search "else" keyword
		posElse = findKeyword( input, posThen, "else" );
		// statement after then
		lastPos = posThen;
		// A nested "if" before the found "else" owns that "else", so skip to the next one; each
		// nested "if" met before the current "else" pushes the match one "else" further.
		while( posElse > 0 ) {
			lastPos = findKeyword( input, lastPos, "if" );
			if( lastPos < 0 || lastPos > posElse ) {
				break;
			}
			posElse = findKeyword( input, posElse, "else" );
		}

		// condition of if
		iif = new String( input, position[0], posThen - 4 - position[0] );

		BranchExpression branchExpr = new BranchExpression( 0 );
		localMode = true;
		branchExpr.setCondition( parseValue( FormulaErrors.normalize( iif ) ) ); // parse the if value
		// The whole rest of the input is consumed here, because the then and else branches below
		// run to the end of the input.
		position[0] = input.length; // update input position so the calling function know that
									// we processed the IF keyword

		String expr;
		// Without an "else" the then branch runs to the end of the input; otherwise it stops
		// before the 4 characters of "else".
		if( posElse < 0 ) {
			expr = new String( input, posThen, input.length - posThen );
		} else {
			expr = new String( input, posThen, posElse - 4 - posThen );
		}
		localMode = true;
		branchExpr.setThenExpr( parseValue( expr ) ); // parse the if expression

		if( posElse > 0 ) {
			expr = new String( input, posElse, input.length - posElse );
			localMode = true;
			branchExpr.setElseExpr( parseValue( expr ) ); // parse the else expression
		}
		return branchExpr; // return the result to the parser
	}

	/**
	 * parse a for loop
	 */
	final Expression parseFor( char[] strInput, int[] position ) throws ReportException {
		// Loop kind 2 marks a for loop; the counter must already be declared, since the parser
		// refuses to create it implicitly.
		LoopNode loop = new LoopNode( 2, engine.location );
		String _name;

		skipWhitespace( strInput, position );
		// search "to" keyword
		int posTo;
		if( ( posTo = findKeyword( strInput, position[0], "to" ) ) < 0 ) {
			throw engine.formulaState.error( "For_Missing_To" );
		}
		// search assignment in the loop
		int posAssign = findChar( strInput, position[0], ':' );
		// The ':' must be directly followed by '=' and must come before "to", otherwise the text
		// is not a counter assignment.
		if( posAssign < 0 || strInput[( posAssign + 1 )] != '=' || posAssign > posTo ) {
			throw engine.formulaState.error( "For_Missing_Assignement" );
		}
		_name = new String( strInput, position[0], posAssign - position[0] ).toLowerCase(); // get the name of the loop
		_name = FormulaErrors.normalize( _name );
		AssignNode _start;
		// find the loop counter variable in the formula
		if( engine.currentFormula.localvar != null ) {
			loop.setLoopVariable( engine.currentFormula.localvar.getVariable( _name ) );
		}
		// if we didn't found it throw an error because we don't want to generate the variable
		if( loop.getLoopVariable() == null ) {
			throw engine.formulaState.error( "For_Missing_Declaration", _name );
		}
		int posEnd = findStatementEnd( strInput, position[0] );
		// A statement end before "to" means "to" belongs to a later statement, so this for loop
		// has none.
		if( posEnd < posTo ) {
			throw engine.formulaState.error( "For_Missing_To" );
		}
		// parse the start value. Done in one step so that the syntax <1 can be used
		Expression start = parseExpression( new String( strInput, position[0], posTo - 2 - position[0] ) );
		if( start == null ) {
			throw engine.formulaState.error( "For_Missing_Counter_Value" );
		}
		// and assign the counters start value to the counter variable
		_start = new AssignNode( loop.getLoopVariable(), start, engine.location );
		loop.setStart( _start ); // set the start
		position[0] = posTo;
		skipWhitespace( strInput, position );
		int posValue;
		int posStep;
		// Holds the length of the keyword that ends the limit expression: 4 for "step", or 2 for
		// "do" when no step is given.
		int lenKeyword = 4;
		posValue = findKeyword( strInput, position[0], "step" );
		if( posValue < 0 ) {
			// if there is no "step" keyword
			posValue = findKeyword( strInput, position[0], "do" );
			if( posValue < 0 ) {
				throw engine.formulaState.error( "For_Missing_Do" );
			}
			posStep = -1;
			lenKeyword = 2;
		} else {
			// if there is a step keyword
			posStep = posValue;
		}
		loop.setLimit( parseExpression( new String( strInput, position[0], posValue - lenKeyword - position[0] ) ) ); // parse the end limit and set it to the loop node
		position[0] = posValue;
		skipWhitespace( strInput, position );
		// default step 1
		loop.setStep( new FormulaValue( new Integer( 1 ), 6, engine.location ) );
		if( posStep != -1 ) {
			posValue = findKeyword( strInput, position[0], "do" );
			if( posValue < 0 ) {
				throw engine.formulaState.error( "For_Missing_Do" );
			}
			// we have a step and parse the step expression
			loop.setStep( parseExpression( new String( strInput, position[0], posValue - 2 - position[0] ) ) );
		}
		position[0] = posValue;
		skipWhitespace( strInput, position );
		// parse the body of the loop
		int posBodyEnd = findExpressionEnd( strInput, position[0] );
		localMode = true;
		Expression body = parseValue( new String( strInput, position[0], posBodyEnd - position[0] ) );
		position[0] = posBodyEnd;
		loop.setBody( body );

		return loop;
	}

	/**
	 * Parse a while loop.
	 */
	final Expression parseWhile( char[] strInput, int[] position ) throws ReportException {
		// Loop kind 1 marks a while loop whose condition is checked before the body.
		LoopNode condition = new LoopNode( 1, engine.location );
		skipWhitespace( strInput, position );
		int posStart = position[0];
		int posDo;
		posDo = findKeyword( strInput, position[0], "do" );
		if( posDo < 0 ) {
			throw engine.formulaState.error( "While_Missing_Do" );
		}
		position[0] = posDo;
		// skip whitespaces to the body.
		skipWhitespace( strInput, position );
		// find end of body.
		int posEnd = findExpressionEnd( strInput, position[0] );
		if( posEnd < 0 ) {
			throw engine.formulaState.error( "While_Missing_Expression" );
		}
		position[0] = posEnd;
		localMode = true;
		// The condition is the text before "do"; subtracting 2 drops the keyword.
		condition.setCondition( parseValue( new String( strInput, posStart, posDo - 2 - posStart ) ) );
		position[0] = posDo;
		skipWhitespace( strInput, position );
		int start = position[0];
		position[0] = posEnd;
		localMode = true;
		condition.setBody( parseValue( new String( strInput, start, posEnd - start ) ) );
		return condition;
	}

	/**
	 * parse a Do-While loop
	 */
	final Expression parseDoWhile( char[] strInput, int[] position ) throws ReportException {
		// Loop kind 0 with variant 2 marks a do-while loop whose body runs before the condition is
		// tested.
		LoopNode condition = new LoopNode( 0, engine.location );
		condition.setVariant( 2 );
		skipWhitespace( strInput, position );
		int posStart = position[0];
		int posWhile;
		posWhile = findKeyword( strInput, position[0], "while" );
		if( posWhile < 0 ) {
			throw engine.formulaState.error( "Do_Missing_While" );
		}
		position[0] = posWhile;
		skipWhitespace( strInput, position );
		int posEnd = findExpressionEnd( strInput, position[0] );
		if( posEnd < 0 ) {
			throw engine.formulaState.error( "Do_Missing_Condition" );
		}
		position[0] = posEnd;
		localMode = true;
		// Subtracting 5 drops the "while" keyword from the body text.
		condition.setBody( parseValue( new String( strInput, posStart, posWhile - 5 - posStart ) ) ); // -5 = while
		localMode = true;
		condition.setCondition( parseValue( new String( strInput, posWhile, posEnd - posWhile ) ) );
		return condition;
	}

	/**
	 * parse a Select statement
	 */
	final Expression parseSelect( char[] strInput, int[] position ) throws ReportException {
		BranchExpression result = new BranchExpression( 1 );
		int posCase, posValue, endCase;
		String expr;
		skipWhitespace( strInput, position );
		// search first case keyword
		posCase = findKeyword( strInput, position[0], "case" );
		if( posCase < 0 ) {
			throw engine.formulaState.error( "Select_Without_Case" );
		}
		expr = new String( strInput, position[0], posCase - 4 - position[0] );
		result.setCondition( parseExpression( expr ) ); // parse select expression

		position[0] = posCase;
		// findChar returns -1 when there is no colon, so after adding 1 the missing case shows as
		// 0, not -1, and this check never fires for that case.
		posValue = findChar( strInput, position[0], ':' ) + 1; // position after the colon of the first case
		if( posValue == -1 ) {
			throw engine.formulaState.error( "Select_Case_Without_:" );
		}
		int posMulti = 0;
		int posColon = 0;
		ArrayList conditions = new ArrayList();
		ArrayList cases = new ArrayList();
		Expression element = null;
		while( position[0] < strInput.length ) {
			// A comma before the colon separates several values of one case; each value becomes
			// its own condition entry.
			if( ( posMulti = findChar( strInput, position[0], ',' ) ) != -1 && posMulti <= posValue ) {
				posColon = posMulti + 1;
			} else {
				posColon = posValue;
			}
			conditions.add( parseExpression( new String( strInput, position[0], posColon - 1 - position[0] ) ) ); // parse condition
			position[0] = posColon;
			// check for more body statements
			endCase = findKeyword( strInput, posValue, "case" );
			// endValue is the length of the token that ends the case body: 4 for "case", 7 for
			// "default", 1 for ';', or 0 when the body runs to the end of the input.
			int endValue = 4;
			if( endCase == -1 ) {
				endCase = findKeyword( strInput, posValue, "default" );
				endValue = 7;
				if( endCase == -1 ) {
					endCase = findStatementEnd( strInput, posValue );
					endValue = 1;
					if( endCase == strInput.length ) {
						endValue = 0;
					}
				}
			}
			if( endCase != -1 ) {
				cases.add( parseStatement( new String( strInput, posValue, endCase - endValue - posValue ) ) ); // parse body
			}
			// Only after the last value of a case (its colon reached) does the parser move on to
			// the next case or default.
			if( posColon == posValue ) { // check for : condition
				posCase = findKeyword( strInput, posValue, "case" );
				if( posCase != -1 ) {
					posValue = findChar( strInput, posCase, ':' ) + 1;
					position[0] = posCase;
				} else {
					posCase = findKeyword( strInput, position[0], "default" );
					if( posCase == -1 ) {
						break;
					}
					position[0] = findChar( strInput, posCase, ':' ) + 1;
					endCase = findStatementEnd( strInput, position[0] );
					result.setDefaultExpr( parseExpression( new String( strInput, position[0], endCase - position[0] ) ) );
					position[0] = endCase;
					break;
				}
			}
		}
		// Skip past the terminating ';'; findChar gives -1 when none exists, which turns into 0
		// and means the whole input was consumed.
		position[0] = findChar( strInput, position[0], ';' ) + 1;
		if( position[0] == 0 ) {
			position[0] = strInput.length;
		}
		result.setConditions( new Expression[conditions.size()] );
		for( int i = 0; i < conditions.size(); i++ ) {
			element = (Expression)conditions.get( i );
			result.getConditions()[i] = element;
		}
		result.setResults( new Expression[cases.size()] );
		for( int i = 0; i < cases.size(); i++ ) {
			element = (Expression)cases.get( i );
			result.getResults()[i] = element;
		}
		return result;
	}

	/**
	 * Parse a Date or Time or DateTime literal
	 */
	final Expression parseDateTimeLiteral( char[] strInput, int[] position ) throws ReportException {
		skipWhitespace( strInput, position );
		String tmpInput = FormulaErrors.normalize( new String( strInput, position[0], strInput.length - position[0] ) );
		// The literal ends at the next '#'; the leading '#' is expected to have been consumed by
		// the caller.
		int pos = tmpInput.indexOf( "#" );
		if( pos < 0 ) {
			throw engine.formulaState.error( "DateTime-Literal_Without_#" );
		} else {
			pos = pos + position[0];
		}
		FunctionCall result;
		String temp = FormulaErrors.normalize( new String( strInput, position[0], pos - position[0] ) );
		position[0] = pos + 1;
		// Function id 1105 receives the literal text as a value of type code 11 and converts it at
		// evaluation time.
		result = new FunctionCall( 1105, new Expression[]{new FormulaValue( temp, 11, engine.location )}, engine.location );
		return result;
	}

	/**
	 * if an assignment operator := follows, parse the assigned value
	 */
	public final Expression parseAssignment( char[] input, int[] position, boolean loop, Variable var, Expression loopvar ) throws ReportException {
		Expression value;
		// Returns null unless ":=" starts exactly at the current position, so the caller can treat
		// it as "no assignment".
		if( ( input.length <= ( position[0] + 1 ) ) || ( input[position[0]] != ':' ) || ( input[( position[0] + 1 )] != '=' ) ) {
			return null;
		}
		position[0] += 2;
		int posEnd;
		if( loop ) {
			// In a loop context the value takes the rest of the input; otherwise it stops at the
			// statement end and the ';' is skipped.
			value = parseValue( new String( input, position[0], input.length - position[0] ) );
			position[0] = input.length;
		} else {
			posEnd = findStatementEnd( input, position[0] );
			value = parseExpression( new String( input, position[0], posEnd - position[0] ) );

			position[0] = posEnd + 1;
		}
		if( loopvar == null ) {
			return new AssignNode( var, value, engine.location );
		}
		return new AssignNode( var, value, loopvar, engine.location );
	}

	/**
	 * Declares or reuses a variable in the scope 0 (formula), 1 (report) or 2 (global), handling
	 * optional "range" and "array" modifiers before the name.
	 */
	final Expression parseVariableDeclaration( String type, char[] input, int[] position, int scope ) throws ReportException {
		FormulaVariables varContainer;
		switch( scope ) {
			case 0:
				varContainer = engine.currentFormula.localvar;
				break;
			case 1:
				varContainer = engine.getScopes().getReportScope();
				break;
			case 2:
				varContainer = engine.getScopes().getGlobalScope();
				break;
			default:
				throw engine.formulaState.error( "Unknown scope: " + scope ); //$NON-NLS-1$
		}
		Variable var = null;
		String name;
		int end;
		Expression loopvar;
		boolean isArray = false;
		boolean isRange = false;

		skipWhitespace( input, position );
		end = position[0];
		for( ; ( end < input.length ) && Character.isJavaIdentifierPart( input[end] ); ++end ) {
			// nothing to do
		}
		name = new String( input, position[0], end - position[0] ).toLowerCase();
		position[0] = end;
		if( name.equals( "array" ) ) {
			isArray = true;
		}
		if( name.equals( "range" ) ) {
			isRange = true;
		}
		// "range" and "array" may precede the name in either form "array name" or "range array
		// name"; each prefix moves the name one word further.
		if( isArray || isRange ) {
			for( ; ( end < input.length ) && ( input[end] == ' ' ); ++end ) {
				// do nothing
			}
			position[0] = end;
			for( ; ( end < input.length ) && Character.isJavaIdentifierPart( input[end] ); ++end ) {
				// nothing to do
			}
			name = new String( input, position[0], end - position[0] ).toLowerCase();
			position[0] = end;
			if( name.equals( "array" ) ) {
				isArray = true;
			}
			if( isRange && isArray ) {
				for( ; ( end < input.length ) && ( input[end] == ' ' ); ++end ) {
					// nothing to do
				}
				position[0] = end;
				for( ; ( end < input.length ) && Character.isJavaIdentifierPart( input[end] ); ++end ) {
					// nothing to do
				}
				name = new String( input, position[0], end - position[0] ).toLowerCase();
				position[0] = end;
			}
		}
		// A variable already declared in this formula must match scope and type, otherwise
		// redeclaration is an error.
		var = engine.currentFormula.localvar.getVariable( name ); // first lookup in current Formula
		if( var == null ) {
			var = varContainer.getVariable( name );
			String isType = type;
			if( isRange ) {
				isType += " range"; // $NON-NLS-1$
			}
			if( isArray ) {
				isType += " array"; // $NON-NLS-1$
			}

			// reuse variable if possible
			if( ( var == null ) || ( var.getType() != typeOf( isType ) ) ) {
				if( ( var != null ) && ( var.getItems().size() == 0 ) ) {
					// old variable is unused, then remove from memory
					varContainer.removeVariable( name );
				}
				// use always lower case for variables names
				if( isArray ) {
					var = new Variable( typeOf( isType ), name, true, scope );
				} else {
					var = new Variable( typeOf( isType ), name, false, scope );
				}
				varContainer.addVariable( var );
			}
			engine.currentFormula.localvar.addVariable( var ); // add local on current formula
			FormulaField currentFormula = engine.currentFormula;
			// The formula is recorded as a user of the variable once, and only when both formula
			// and variable have names.
			if( currentFormula != null && !var.getItems().contains( currentFormula ) && currentFormula.getName() != null && var.getName() != null
							&& var.getName().length() > 0 ) {
				var.getItems().add( currentFormula );
			}
		} else {
			if( ( var.getKind() != scope ) || ( var.getType() != typeOf( type ) ) ) {
				throw ReportExceptionFactory.createReportException( engine.report.getContext(), "VariableAlreadyDefined", name );
			}
		}
		loopvar = parseVariableAssignment( input, position, null, var );
		if( loopvar != null ) {
			AssignmentExpression assignment = new AssignmentExpression();
			assignment.setTarget( var );
			assignment.setValue( loopvar );
			return assignment;
		}
		// initialize the variable if it has no dimension yet
		if( var.getDimension() == null ) { // else is already initialized.
			if( var.isArray() ) {
				// define an array with first dimension 1 (1 can be done directly here)
				var.setDimension( parseDimension( 0, new char[]{'1'}, new int[]{0} ) );
			}
			var.initValue( engine );
		}
		return var;
	}

	/**
	 * @param input the input char array
	 * @param position receives the end position of the IF condition
	 * @param start the start position of the IF condition
	 * @param lc the input formula normalized as lower case characters
	 * @return null if clause is not found, normalized expression of the IF condition otherwise
	 */
	final String parseIfClause( char[] input, int[] position, int start, String lc ) {
		String result;
		if( lc.startsWith( "if " ) ) {
			position[0] = findExpressionEnd( input, start );
			result = FormulaErrors.normalize( new String( input, start, position[0] - start ) );
		} else {
			result = null;
		}
		return result;
	}

	final Expression parseBracketedIndex( String type, char[] strInput, int[] position, Expression var, StringBuffer oarg ) throws ReportException {
		Object rableWithIndex = keywords.get( type.toLowerCase() );
		Expression result = null;
		// Reference comparison: only the value "[" stored for this keyword matches, not an equal
		// string built elsewhere.
		if( rableWithIndex == "[" ) {
			int posTo = -1;
			// With a variable given and no "to" keyword, posTo becomes 0 so the index is still
			// applied below.
			if( var != null && ( posTo = findKeyword( strInput, position[0], "to" ) ) == -1 ) {
				posTo = 0;
			}
			if( position[0] < strInput.length ) {
				if( strInput[position[0]] == '[' ) {
					// index on variable
					position[0]++;
					int bracketCount = 0;
					// Nested brackets inside the index are counted so only the matching ']' ends
					// it; e.g. "[a[1]]" yields "a[1]".
					while( position[0] < strInput.length && ( strInput[position[0]] != ']' || bracketCount != 0 ) ) {
						// check for array in index
						switch( strInput[position[0]] ) {
							case '[':
								bracketCount++;
								break;
							case ']':
								bracketCount--;
								break;
						}
						oarg.append( strInput[position[0]++] );
					}
					if( position[0] < strInput.length ) {
						position[0]++;
					}

					if( posTo != -1 ) {
						// index on the given variable
						Expression index = parseExpression( oarg.toString() );
						result = new OperatorNode( 134, index, var, (ExpressionOptions)engine.location.clone() );
					}
				}
			}
		}
		return result;
	}

	/**
	 * find the next ';' on the current position, Strings and braces are expected
	 */
	protected final int findStatementEnd( char[] input, int position ) {
		int braceCount = 0;
		int parenCount = 0;
		char inString = 0;

		// A ';' ends the statement only outside quotes, parentheses and braces; a quote closes
		// only a string opened with the same quote character.
		while( position < input.length ) {
			switch( input[position] ) {
				case '"':
				case '\'':
					if( inString == 0 ) {
						inString = input[position];
					} else if( inString == input[position] ) {
						inString = 0;
					}
					break;
				case '(':
					if( inString == 0 ) {
						parenCount++;
					}
					break;
				case ')':
					if( inString == 0 ) {
						parenCount--;
					}
					break;
				case ';':
					if( inString == 0 && braceCount == 0 && parenCount == 0 ) {
						return position;
					}
					break;
				case '{':
					if( inString == 0 ) {
						braceCount++;
					}
					break;
				case '}':
					if( inString == 0 ) {
						braceCount--;
					}
					break;
			}
			position++;
		}
		// With no terminating ';' the statement runs to the end of the input.
		return input.length;
	}
}
