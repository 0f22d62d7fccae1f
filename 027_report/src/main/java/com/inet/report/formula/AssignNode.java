package com.inet.report.formula;

import com.inet.report.Database;
import com.inet.report.FormulaCurrency;
import com.inet.report.FormulaField;
import com.inet.report.FormulaRange;
import com.inet.report.ReportContext;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Time;

/**
 * Assignment of values to a variable (store)
 */
final class AssignNode implements Expression, Serializable {
	/**
	 * Identifier of the variable
	 */
	private Variable target;

	/**
	 * Expression to calculate the value of
	 */
	private Expression expression;

	/**
	 * Expression to calculate the value of the array index
	 */
	private Expression indexExpression;

	/**
	 * Type of assignment operator 0: Variablewertzuweisung 1: Dimension-zuweisung 2: Indexwertzuweisung
	 */
	private int mode = 0;

	/**
	 * Indicates in a dimension assignment that the content of the array should be retained
	 */
	private boolean preserveContents = false;

	/**
	 * Position of the argument parsed by the Parser
	 */
	private ExpressionOptions position;

	/**
	 * Creates a new command for assigning the value of expression to the variable target
	 *
	 * @param target the variable whose value is to be changed to the result of expression
	 * @param expression the expression which value should be in the variable target
	 * @param position Position of the argument parsed by the Parser
	 */
	public AssignNode( Variable target, Expression expression, ExpressionOptions position ) {
		// Mode 0 is a plain assignment, so indexExpression stays null and preserveContents stays
		// false.
		this.mode = 0;
		this.target = target;
		this.expression = expression;
		this.position = position;
	}

	/**
	 * Creates a new assignment instruction for Dimension assignment from target expression
	 *
	 * @param target the variable whose value is to be changed to the result of expression
	 * @param expression the expression that indicates the size of the array
	 * @param preserveContents logical whether contents of the array should be retained during Dimension assignment
	 * @param position Position of the argument parsed by the Parser
	 */
	public AssignNode( Variable target, Expression expression, boolean preserveContents, ExpressionOptions position ) {
		// Mode 1 resizes the array in target, and expression gives the new size instead of a
		// value.
		this.mode = 1;
		this.target = target;
		this.expression = expression;
		this.preserveContents = preserveContents;
		this.position = position;
	}

	/**
	 * Creates a new assignment command for assigning the value in expression to field index expression from variable target
	 *
	 * @param target the variable in which the value of the field is to be changed
	 * @param expression the value which should be assigned to the field
	 * @param indexExpression the expression that determines the array index to which the value is to be assigned
	 * @param position Position of the argument parsed by the Parser
	 */
	public AssignNode( Variable target, Expression expression, Expression indexExpression, ExpressionOptions position ) {
		// Mode 2 stores into one array slot. With a null indexExpression, eval can only accept a
		// whole array as the value.
		this.mode = 2;
		this.target = target;
		this.expression = expression;
		this.indexExpression = indexExpression;
		this.position = position;
	}

	/**
	 * Checks that the passed value is of the correct type for the value of type.
	 *
	 * @param type Number of the type that the value must have
	 * @param value Value to be checked
	 * @param engine the FormulaEngine that is currently evaluating the formula
	 * @return boolean true if value corresponds to type.
	 * @throws ReportException if the value does not match the type
	 */
	private boolean checkValue( int type, Object value, FormulaEngine engine ) throws ReportException {
		// A null value passes every type, so null can be stored in a variable of any type and
		// never reaches the mismatch report.
		if( value == null ) {
			return true;//inspection of null value always runs successfully
		}
		boolean result = true;
		switch( type ) {
			case -1 :
			case 0 : { // Type is not yet bound to the variable
			           //Set Value itself as a type and return true
				target.setValueType( expression.getValueType( engine ) );
				return true;
			}
			case 6 : // Zahl
				// A FormulaCurrency is rejected for a number variable, while type 7 accepts both
				// kinds, so a number widens to currency but not back.
				if( !( value instanceof Number ) || value instanceof FormulaCurrency ) {
					result = false;
				}
				break;
			case 7 : // Currency
				result = ( value instanceof FormulaCurrency || value instanceof Number );
				break;
			case 11 : //String
				if( !( value instanceof String ) ) {
					result = false;
				}
				break;
			case 8 : //Boolean
				if( !( value instanceof Boolean ) ) {
					result = false;
				}
				break;
			case 10 : //Uhrzeit
				if( !( value instanceof Time ) ) {
					result = false;
				}
				break;
			case 15 : //Datetime
				// java.sql.Date and java.sql.Time extend java.util.Date, so a datetime variable
				// also accepts dates and times.
				if( !( value instanceof java.util.Date ) ) {
					result = false;
				}
				break;
			case 9 : //Datum
				if( !( value instanceof Date ) ) {
					result = false;
				}
				break;
			default : { //CASE ARRAY, RANGE, RANGE ARRAY

				if( FormulaEngine.isRangeArrayType( type ) ) { //type is range array
					result = true;
					// A range array type is the element type plus 384 (256 + 128). For example,
					// 390 checks both bounds of every range as type 6. The offset is taken from
					// target, not from the type argument.
					int singleValueType = target.getType() - 384;
					for( int i = 0; i < ( (Object[])value ).length; i++ ) {
						//Check from value and to value of range 'i'
						result &= checkValue( singleValueType, ( (FormulaRange)( (Object[])value )[i] ).getFrom(), engine )
								&& checkValue( singleValueType, ( (FormulaRange)( (Object[])value )[i] ).getTo(), engine );
					}
				} else if( FormulaEngine.isArrayType( type ) ) { // Typ ist ein ARRAY
					// A single value is wrapped as a one-element array for this check only; the
					// caller still stores the unwrapped value.
					if( !( value instanceof Object[] ) ) {
						Object v = value;
						value = new Object[] { v };
					}
					result = true;

					for( int i = 0; i < ( (Object[])value ).length; i++ ) {
						// Check single element of the array
						result &= checkValue( target.getType() - 256, ( (Object[])value )[i], engine );
					}
				} else if( FormulaEngine.isRangeType( type ) ) { // type is range
					result = true;
					// A range type is the value type plus 128. The value may be one range or an
					// array of ranges, and each element must be a FormulaRange or the cast fails.
					int singleValueType = target.getType() - 128;
					if( value instanceof Object[] ) {
						for( int i = 0; i < ( (Object[])value ).length; i++ ) {
							//Check from value and to value of range 'i'
							result &= checkValue( singleValueType, ( (FormulaRange)( (Object[])value )[i] ).getFrom(), engine )
									&& checkValue( singleValueType, ( (FormulaRange)( (Object[])value )[i] ).getTo(), engine );
						}
					} else {
						//Check from value and to value of the range
						result &= checkValue( singleValueType, ( (FormulaRange)value ).getFrom(), engine )
								&& checkValue( singleValueType, ( (FormulaRange)value ).getTo(), engine );
					}
				} else {
					result = false;
				}
			}
		}
		if( !result ) {
			// The mismatch is reported with this node and its parser position so the message can
			// point into the formula text.
			engine.formulaState.throwTypeMismatch( target.getType(), value, this, position );
		}
		return result;
	}

	/**
	 * @see com.inet.report.formula.Expression#eval(FormulaEngine)
	 */
	public final Object eval( FormulaEngine engine ) throws ReportException {
		Object result = null;
		switch( mode ) {
			case 0 : { // Value Assignment of Stores
				result = expression.eval( engine );
				if( checkValue( target.getType(), result, engine ) ) {
					target.setValue( result );
					return result;
				}
				// a value rejected by the type check continues with the dimension assignment
			}

			case 1 : { //Hands to Dimension
				// Target must already hold an Object[], and its length is read before the new size
				// is evaluated.
				int oldSize = ( ( (Object[])target.getValue() ) ).length;
				// A fractional size is truncated by intValue, for example 2.7 gives 2.
				int newSize = ( (Number)expression.eval( engine ) ).intValue();
				if( newSize <= 0 ) {
					throw new NumberFormatException( "array dimension negative" + newSize );
				}
				Object[] newElements = new Object[newSize];
				if( preserveContents ) {
					// Shrinking drops the trailing elements and growing leaves the new slots null.
					// For example, an old size of 5 and a new size of 3 keeps the first three.
					int minSize = Math.min( oldSize, newSize );
					System.arraycopy( target.getValue(), 0, newElements, 0, minSize );
					target.setValue( newElements );
				} else {
					target.setValue( newElements );
					// The new size expression is set as the dimension only for the initValue call
					// and then restored, so the variable's own dimension is unchanged afterwards.
					Expression oldExpression = target.getDimension();
					target.setDimension( expression );
					target.initValue( engine );
					target.setDimension( oldExpression );
				}
				return target.getValue();
			}

			case 2 : { // Value assignment
				result = expression.eval( engine );

				// A whole array without an index replaces the variable's value instead of one
				// element.
				if( result instanceof Object[] && indexExpression == null ) {
					target.setValue( result );
				} else {
					if( indexExpression == null ) {
						throw ReportExceptionFactory.createReportException( engine.report.getEngine(), "Array index required." );
					}

					// Formula indices start at 1, so index 1 maps to slot 0. A fractional index is
					// truncated.
					int index = ( (Number)indexExpression.eval( engine ) ).intValue() - 1;
					if( index < 0 ) {
						throw ReportExceptionFactory.createReportException( engine.report.getEngine(), "Array index out of bounds: " + ( index + 1 ) );
					}

					// An index beyond the current array triggers one re-initialisation of the
					// variable, and the bound is checked again afterwards.
					if( target.getValue() != null && ( ( (Object[])target.getValue() ).length - 1 ) < index ) {
						target.initValue( engine );
						if( target.getValue() != null && ( ( (Object[])target.getValue() ).length - 1 ) < index ) {
							throw ReportExceptionFactory.createReportException( engine.report.getEngine(), "Array index out of bounds: " + ( index + 1 ) );
						}
					}

					( (Object[])target.getValue() )[index] = result;
				}
				return result;
			}

			default :
				return null;
		}
	}

	/**
	 * @see com.inet.report.formula.Expression#getValueType(FormulaEngine)
	 */
	public final int getValueType( FormulaEngine engine ) throws ReportException {
		if( target == null ) {
			throw ReportExceptionFactory.createReportException( engine.report.getEngine(), "A variable is required for assignments." );
		}
		if( expression == null ) {
			throw ReportExceptionFactory.createReportException( engine.report.getEngine(), "An expression is required for assignments." );
		}

		// Both types are computed before the mode switch, so an invalid expression fails even for
		// a dimension assignment.
		int t = target.getValueType( engine );
		int e = expression.getValueType( engine );

		switch( mode ) {
			case 1 : { // array assignment, the type stays unchanged
				return t;
			}
			case 2 : { // Value assignment
				// The index must be of type 6 (number).
				if( indexExpression != null && indexExpression.getValueType( engine ) != 6 ) {
					throw ReportExceptionFactory.createReportException( engine.report.getEngine(), "Array index must be a number." );
				}
				if( !FormulaEngine.isArrayType( t ) ) {
					throw ReportExceptionFactory.createReportException( engine.report.getEngine(), "An array is required." );
				}
				// The value must match the element type exactly, for example 6 for an array of
				// type 262. Unlike mode 0, there is no widening from number to currency here.
				if( e == t - 256 ) {
					return t;
				}
				throw ReportExceptionFactory.createReportException( engine.report.getEngine(), "A " + FormulaEngine.describeValueType( t - 256 ) + "is required." );
			}
			case 0 : {
				// Checking the type also binds it on first use, so this method changes target.
				if( t == 0 || t == -1 ) { // type is not yet bound to the variable
					this.target.setValueType( e );
					return target.getType();
				}
				if( t == e ) {
					return t;
				}
				// Only number to currency and date or time to datetime widen; the reverse
				// directions fall through to the error.
				if( t == 7 && e == 6 ) { // currency and number
					return 7;
				}
				if( t == 15 && ( e == 10 || e == 9 ) ) { // datetime and time or date
					return 15;
				}

				if( FormulaEngine.isArrayType( t ) && FormulaEngine.isArrayType( e ) ) { //check both types are arrays
					if( t - 256 == 7 && e - 256 == 6 ) {
						return 263;
					}
					if( t - 256 == e - 256 || e == 256
							|| t - 256 == 15 && ( e - 256 == 10 || e - 256 == 9 ) ) {
						return t;
					}
				} else { //check both types arent arrays -> check e is convertible in elements of T
					// A single value matches an array of its own element type, for example 6 into
					// 262. A number also matches a currency array (263).
					if( ( FormulaEngine.isArrayType( t ) && t - 256 == e )
							|| ( t - 256 == 7 && e == 6 ) ) {
						return t;
					}
					//Check Ranges now
					if( FormulaEngine.isRangeType( t ) ) {
						if( t - 128 == 7 && e - 128 == 6 ) {
							return t;
						}
						if( t - 128 == 15 && ( e - 128 == 9
								|| e - 128 == 10 ) ) {
							return t;
						}
					}

				}

				throw ReportExceptionFactory.createReportException( engine.report.getEngine(),
						"Expression " + expression + " does not have the type " + FormulaEngine.describeValueType( target.getValueType( engine ) ) );
			}
			default :
				throw ReportExceptionFactory.createReportException( engine.report.getEngine(), "type of assignment not known." );
		}
	}

	/**
	 * @see com.inet.report.formula.Expression#checkContext(FormulaEngine,int)
	 */
	public final void checkContext( FormulaEngine engine, int expectedContext ) throws ReportException {
	}

	/**
	 * @see com.inet.report.formula.Expression#getEvaluateTime(FormulaEngine)
	 */
	public final int getEvaluateTime( FormulaEngine engine ) throws ReportException {
		// Parts that are absent count as time 0.
		int a1 = 0, a2 = 0, a3 = 0;
		if( target != null ) {
			a1 = target.getEvaluateTime( engine );
		}
		if( expression != null ) {
			a2 = expression.getEvaluateTime( engine );
		}
		if( indexExpression != null ) {
			a3 = indexExpression.getEvaluateTime( engine );
		}

		// The assignment cannot be evaluated earlier than its latest part.
		return Math.max( Math.max( a1, a2 ), a3 ); //Return highest evaluation time
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public final String toString() {
		switch( mode ) {
			case 1 : {
				return "(" + String.valueOf( target ) + " := DIM " + String.valueOf( expression ) + ":" + String.valueOf( preserveContents ) + ")";
			}
			case 2 : {
				return "(" + String.valueOf( target ) + "[" + String.valueOf( indexExpression ) + "] := " + String.valueOf( expression ) + ")";
			}
			case 0 : {
				return "(" + String.valueOf( target ) + " := " + String.valueOf( expression ) + ")";
			}
			default :
				return super.toString();
		}
	}

	/**
	 * @see com.inet.report.formula.Expression#toSql(FormulaEngine, Database, boolean, boolean)
	 */
	public final String toSql( FormulaEngine engine, Database connection, boolean nested, boolean overwritePseudoFields ) throws ReportException {
		// Assignments have no SQL form, so this always throws.
		throw FormulaErrors.createDatabaseException();
	}

	/**
	 * @see com.inet.report.formula.Expression#optimize(FormulaEngine)
	 */
	public final Expression optimize( FormulaEngine engine ) throws ReportException {
		// Only the value expression is optimized; target and index are kept as they are.
		this.expression = expression.optimize( engine );
		return this;
	}

	/**
	 * @see com.inet.report.formula.Expression#setReferencing(FormulaEngine, FormulaField, ReportContext)
	 */
	public final void setReferencing( FormulaEngine engine, FormulaField field, ReportContext refCntx ) throws ReportException {
		if( target != null ) {
			target.setReferencing( engine, field, refCntx );
		}
		if( expression != null ) {
			expression.setReferencing( engine, field, refCntx );
		}
		if( indexExpression != null ) {
			indexExpression.setReferencing( engine, field, refCntx );
		}
	}

}
