/*
 * Evaluates and type-checks one formula assignment in three forms chosen by the constructor: plain
 * v := x, a DIM resize of an array variable, and a[x] := y into one array slot. getValueType runs
 * during type checking. It reconciles the target variable's type with the value expression's type
 * and stores the resolved code in valueType, which eval later passes to
 * FormulaFunctions.evalWithNullCheck. At run time, checkValue tests each plainly assigned value
 * against the target's type code and reports mismatches through the context's error handler
 * instead of throwing. inferTargetType lets an undeclared target adopt the value's type under the
 * advanced syntax, and eval repeats that inference because optimize may not have run.
 */
package com.inet.report.formula;

import com.inet.report.Database;
import com.inet.report.FormulaCurrency;
import com.inet.report.FormulaField;
import com.inet.report.FormulaRange;
import com.inet.report.Report;
import com.inet.report.ReportException;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Time;

/**
 * A {@link FormulaNode node} to assign a value to a {@link Variable variable}.
 * Type codes: 6 number, 7 currency, 8 boolean, 9 date, 10 time, 11 string, 15 datetime;
 * 256 is added for arrays, 128 for ranges.
 */
public class AssignmentNode implements LocatedFormula, Serializable {

	private Variable target;
	private FormulaNode value;
	  /**@serial */
    private Object cachedValue;
    /**@serial */
    private int kind; // 0 = assignment v := x
    						// 1 = resize of a DIM variable
    						// 2 = assignment of an array slot, a[x] := y
    private boolean preserveOnResize; // only for kind==1
    private FormulaNode index; // only for kind==2
    /**@serial */
    private TextRange position;
    /** Type of the assignment. {@link Integer#MIN_VALUE} means undefined.
     * It will be set by {@link #getValueType(EvalContext)}. */
    private int valueType = Integer.MIN_VALUE;
    /** marks that {@link #getValueType(EvalContext)} is called. If this is <code>false</code> then the type must be infered. */
    private boolean typeChecked=false;

	/**
	 * Plain assignment. The other two constructors delegate here and then overwrite kind, so
	 * target, value and position are set the same way for every kind.
	 */
	public AssignmentNode( Variable target, FormulaNode value, TextRange patternRange ) {
		this.target = target;
		this.value = value;
		this.position = patternRange;
		kind = 0;
	}

	/**
	 * DIM resize: value is the new size expression, and preserveOnResize keeps existing slots up
	 * to the smaller of the old and new lengths.
	 */
	public AssignmentNode( Variable target, FormulaNode value, boolean preserveOnResize, TextRange patternRange ) {
		this( target, value, patternRange );
		kind = 1;
		this.preserveOnResize = preserveOnResize;
	}

	/**
	 * Slot assignment. A null index is accepted here and resolved in eval, where an array value
	 * replaces the whole variable and anything else raises ARRAYINDEX_REQ.
	 */
	public AssignmentNode(Variable target, FormulaNode value, FormulaNode index, TextRange patternRange) {
		this( target, value, patternRange );
		kind = 2;
		this.index = index;
	}

    /**
     * Infers the type of the target from the assigned value if the target type is still undefined (0 or -1).
     * This is only done with the advanced syntax.
     * @param context
     * @return true if the information was not available, but now it is available
     * @throws ReportException error
     */
    private boolean inferTargetType( EvalContext context ) throws ReportException {
        // Both 0 and -1 count as an undeclared type, and a target whose type is already set is
        // left unchanged.
        if( target!=null && context!=null && context.isAdvancedSyntax() ) {
            int type = target.getType();
            if( type==0 || type==-1 ) {
                target.setType( value.getValueType( context ) );
                return true;
            }
        }
        return false;
    }

    /**
     * Testing nested arrays or ranges of arrays is not implemented so far.
     * @param type
     * @param value
     * @return true if the value fits the type. only false if it is known not to fit.
     */
    private boolean checkValue( int type, Object value, EvalContext context ) throws ReportException {
        if( value==null ) {
            // NULL fits everywhere
            return true;
        }
        // When inference just happened, the target type was taken from the value expression, so
        // the value is accepted without further checks.
        if( inferTargetType(context) ) {
            return true;
        }// range & array should be tested before all other types. so the fall through mechanism works correctly
		if( EvalContext.isRangeArrayType( type ) ) { // Range Array
			boolean isValid = true;
			// Each element must be a FormulaRange whose two ends are checked against the element
			// type. For example, target type 390 (384 + 6) checks from and to as numbers; a
			// failing end is reported by the recursive call, and the whole value is reported again
			// below.
			for( int i=0; i<((Object[])value).length; i++ ) {
				FormulaRange currentValue = (FormulaRange)((Object[])value)[i];
                int subType = target.getType() - 384;
				isValid &= checkValue( subType, currentValue.getFrom(), context  ) && checkValue( subType, currentValue.getTo(), context );
			}
			if( !isValid ) {
				context.getErrorHandler().reportTypeMismatch( target.getType(), value, this );
				return false;
			}
			return true;
		} else if( EvalContext.isArrayType( type ) ) {
			boolean isValid = true;
            // A single non-array value is wrapped in a one-element array, so the loop checks it
            // like any array and the wrapped array is what gets reported on a mismatch.
            if( !(value instanceof Object[]) ) {
                Object old = value;
                value = new Object[1];
                ((Object[]) value)[0] = old;
            }
			for( int i=0; i<((Object[])value).length; i++ ) {
                Object currentValue = ((Object[])value)[i];
                // For example, target type 262 (256 + 6) checks every element as a number.
                int subType = target.getType() - 256;
				isValid &= checkValue( subType, currentValue, context  );
			}
			if( !isValid ) {
				context.getErrorHandler().reportTypeMismatch( target.getType(), value, this );
				return false;
			}
			return true;
		} else if( EvalContext.isRangeType( type ) ) {
			boolean isValid = true;
            // A range may arrive as one FormulaRange or as an array of them. For example, type 135
            // (128 + 7) checks both ends as currency, which also accepts a plain Number.
            int subType = target.getType() - 128;
            if( value instanceof Object[] ) {
                for( int i=0; i<((Object[])value).length; i++ ) {
                    FormulaRange currentValue = (FormulaRange)((Object[])value)[i];
                    isValid &= checkValue( subType, currentValue.getFrom(), context  ) && checkValue( subType, currentValue.getTo(), context );
                }
            } else {
                isValid &= checkValue( subType, ((FormulaRange)value).getFrom(), context  ) && checkValue( subType, ((FormulaRange)value).getTo(), context );
            }
			if( !isValid ) {
				context.getErrorHandler().reportTypeMismatch( target.getType(), value, this );
				return false;
			}
			return true;
		}
		// Scalar types: a value that matches no case, or a type code not listed, falls through to
		// the mismatch report below.
		switch( type ) {
		case 6: // number
		    // FormulaCurrency is excluded, so a currency value is rejected for a number target,
		    // while case 7 accepts both.
		    if( value instanceof Number && !(value instanceof FormulaCurrency) ) {
		        return true;
		    }
		    break;
		case 7: // currency
            if( value instanceof FormulaCurrency || value instanceof Number) {
		        return true;
		    }
		    break;
		case 8: // boolean
            if( value instanceof Boolean ) {
		        return true;
            }
            break;
		case 9: // date
            // Only java.sql.Date passes here, whereas case 15 accepts any java.util.Date, which
            // includes java.sql.Date and java.sql.Time.
            if( value instanceof Date ) {
                return true;
            }
            break;
		case 10: // time
            if( value instanceof Time ) {
		        return true;
		    }
		    break;
		case 11: // string
            if( value instanceof String ) {
		        return true;
		    }
		    break;
		case 15: // datetime
		    if( value instanceof java.util.Date ) {
		        return true;
		    }
		    break;
		default:
		    break;
		}
        context.getErrorHandler().reportTypeMismatch( target.getType(), value, this );
        return false;
	}

	public Object eval( EvalContext context ) throws ReportException {
		// Null behavior 2 turns a missing target or value into a positioned NullValueOccurred
		// error before anything is evaluated.
		if (context.getFormulaField2().getNullBehavior() == 2) {
			if (target == null) {
                throw FormulaErrors.createPositioned("NullValueOccurred", FormulaFunctions.nodeLocation(target, position) );
			}
			if (value == null) {
                throw FormulaErrors.createPositioned("NullValueOccurred", FormulaFunctions.nodeLocation(value, position) );
			}
		}
        inferTargetType( context );// optimize may be not called
		switch( kind ) {
		case 0:
			// Passes the type resolved by getValueType, such as 7 for a number assigned to a
			// currency variable, or Integer.MIN_VALUE if type checking never ran.
			cachedValue = FormulaFunctions.evalWithNullCheck(value, position, valueType, context );
			if( checkValue( target.getType(), cachedValue, context ) ) {
				target.setValue( cachedValue );
				return cachedValue;
			} // a rejected value was reported and is not assigned
			return null;
		// target must hold a non-null array, and value must evaluate to a Number.
		case 1: {
			// The current array is read before the new size is evaluated. With old length 5 and
			// preserve set, a new size of 3 copies slots 0 to 2, and a new size of 8 copies all 5
			// slots and leaves 5 to 7 null.
			Object[] cachedDimension = (Object[])target.getValue(); 
			int oldDimension = cachedDimension.length;
			int newDimension = ((Number) FormulaFunctions.evalWithNullCheck(value, position, valueType, context )).intValue();
			// Zero is rejected as well as negative sizes.
			if( newDimension<=0 ) {
                throw new NumberFormatException("array dimension negative" + newDimension);
			}
			Object newValue[] = new Object[newDimension];
			if( preserveOnResize ) {
				int oldDimensionCount = Math.min(oldDimension, newDimension);
				System.arraycopy(target.getValue(), 0, newValue, 0, oldDimensionCount);
				target.setValue(newValue);
			} else {
				// Without preserve, the variable's initializer is temporarily replaced by the size
				// expression so that initialize fills the new array. The original initializer is
				// restored afterwards.
				target.setValue(newValue);
                FormulaNode init = target.getInitializer();
                target.setInitializer( value );
                target.initialize( context );
                target.setInitializer( init );
			}
			return target.getValue();
		}
		case 2:
			cachedValue = FormulaFunctions.evalWithNullCheck( value, position, valueType, context );
			// With no index, an array value replaces the whole variable; any other value needs an
			// index.
			if( cachedValue instanceof Object[] && index == null) {
			    target.setValue( cachedValue );
            } else {
                if( index==null ) {
                    throw FormulaException.create( FormulaException.ARRAYINDEX_REQ, position );
                }
    			// Formula indexes are 1-based: index 1 writes slot 0, while index 0 gives i = -1
    			// and raises ARRAYINDEX_OOB with the original index 0.
    			int i = ((Number)index.eval( context )).intValue() - 1;
    			if( i<0 ) {
    				throw FormulaException.create( FormulaException.ARRAYINDEX_OOB, position, i+1 );
    			}
    			// An index past the end triggers one re-initialization of the variable. If the
    			// array is still too short, for example length 3 with index 5 (i = 4), the index
    			// is out of bounds.
    			if (target.getValue() != null && ((Object[])target.getValue()).length - 1 < i) {
    				target.initialize( context ); // ensure array has the correct shape
    				if (target.getValue() != null && ((Object[])target.getValue()).length - 1 < i) {
    					throw FormulaException.create( FormulaException.ARRAYINDEX_OOB, position, i+1 );
    				}
    			}
    			((Object[])target.getValue())[i] = cachedValue;
            }
			// A slot assignment returns the assigned value, not the array.
			return cachedValue;
		}
		return null;
	}

	/**
	 * Resolves the assignment's type and sets typeChecked, which makes optimize skip its own call.
	 * A null value is accepted only when valueType was set earlier, and that stored type is then
	 * reused.
	 */
	public int getValueType( EvalContext context ) throws ReportException {
		if( target==null ) {
			throw FormulaFunctions.newEngineException( context.getReport().getEngine(), "A variable is required for assignments.", this );
		}
		if( value==null && valueType==Integer.MIN_VALUE ) {
			throw FormulaFunctions.newEngineException( context.getReport().getEngine(), "An expression is required for assignments.", this );
		}
        typeChecked=true;
		int targetType = target.getValueType( context );
        target.setInitialized();
		int valueType;
		if( value!=null ) {
		    valueType = value.getValueType( context );
		    this.valueType = valueType;
		} else {
		    valueType = this.valueType;
		}
        switch( kind ) {
        case 0: // propagate type from right node to target
            // An undeclared target (0 or -1) takes the value's type, and matching types pass
            // unchanged.
            if( targetType==0 || targetType==-1 ) {
                target.setType( valueType );
                return valueType;
            } else if( targetType == valueType ) {
                return targetType;
            } else if( targetType == 7 && valueType == 6 ) { // currency := number
                this.valueType = 7;
                return 7;
            } else if( targetType == 15 && (valueType == 10 || valueType == 9) ) { // datetime := time or date
                this.valueType = 15;
                return 15;
            } else if( EvalContext.isArrayType( targetType ) && EvalContext.isArrayType( valueType ) ) {
                if( targetType - 256 == 7 && valueType - 256 == 6 ) {
                    this.valueType = 263;
                    return 263;
                } else if( targetType - 256 == valueType - 256 || valueType == 256
                        || targetType - 256 == 15 && (valueType - 256 == 10 || valueType - 256 == 9) ) {
                    this.valueType = targetType;
                    return targetType;
                }
            } else if( (EvalContext.isArrayType( targetType ) && (targetType-256) == valueType ) ||
            		((targetType-256) == 7 && valueType == 6)) {
            	this.valueType = targetType;
            	return targetType;
            } else if( EvalContext.isRangeType( targetType ) ) {
                if( targetType-128 == 7 && valueType-128 == 6 ) {
                    this.valueType = targetType;
                    return targetType;
                } else if( targetType-128 == 15 && (valueType-128 == 9
                        || valueType-128 == 10) ) {
                    this.valueType = targetType;
                    return targetType;
                }
            }
            throw FormulaFunctions.newEngineException( context.getReport().getEngine(), "Expression "+value+" does not have the type "+EvalContext.describeType( target.getValueType( context ) ), value );
        case 1: // propagate type from target, assign constant to target
            // DIM takes the target's type, and the size expression is not checked against it here.
            this.valueType = targetType;
            return targetType;
        case 2: // assign expr to array index / sub list, propagate type to target
            // The index must be absent or a number. The value must then have exactly the element
            // type, such as 6 for target 262, with no currency widening.
            if( index==null || index.getValueType( context ) == 6 ) {
                if( EvalContext.isArrayType( targetType ) ) {
                    if( valueType == (targetType-256) ) {
                        return valueType;
                    } else {
                        throw FormulaFunctions.newEngineException( context.getReport().getEngine(), "A "+EvalContext.describeType( targetType-256 )+"is required.", this );
                    }
                } else {
                    throw FormulaFunctions.newEngineException( context.getReport().getEngine(), "An array is required.", value );
                }
            } else {
                throw FormulaFunctions.newEngineException( context.getReport().getEngine(), "Array index must be a number.", index );
            }
        }
        throw FormulaFunctions.newEngineException( context.getReport().getEngine(), "type of assignment not known.", this );
    }

	public void checkContext( EvalContext context, int t ) throws ReportException {
		// nothing to check
	}

	/**
	 * The assignment runs at the latest evaluation time of its target, value and index, and
	 * missing parts count as 0.
	 */
	public int getEvaluateTime(EvalContext context) throws ReportException {
		int targetTime = 0, valueTime = 0, indexTime = 0;
		if (target != null) {
			targetTime = target.getEvaluateTime(context);
		}
		if (value != null) {
			valueTime = value.getEvaluateTime(context);
		}
		if (index != null) {
			indexTime = index.getEvaluateTime(context);
		}
		return Math.max(Math.max(targetTime, valueTime), indexTime);
	}

	public String toString() {
		switch( kind ) {
		case 0:
			return "("+target+" := "+value+")";
		case 1:
			return "("+target+" := DIM "+value+":"+preserveOnResize+")";
		case 2:
			return "("+target+"["+index+"] := "+value+")";
		default:
			return super.toString();
		}
	}

	public String toSql(EvalContext context, Database database, boolean subquery, boolean expectTable) throws ReportException {
		throw FormulaFunctions.newNotExecutableException();
	}

    public FormulaNode optimize( EvalContext context ) throws ReportException {
        // Under non-normal null behavior, type checking is forced here if it has not run yet;
        // otherwise only the target type is inferred. value must be non-null, because it is
        // optimized unconditionally afterwards.
        if( !typeChecked && !context.isNullBehaviorNormal() ) {
            getValueType( context ); // throws a suitable exception.
        } else {
            inferTargetType( context );
        }
        value = value.optimize( context );
        return this;
    }

	public void setReferencing( EvalContext context, FormulaField referencingField, Report report ) throws ReportException {
		if( target != null ) {
			target.setReferencing( context, referencingField, report );
		}
		if( value != null ) {
			value.setReferencing( context, referencingField, report );
		}
		if( index != null ) {
			index.setReferencing( context, referencingField, report );
		}
	}

    public TextRange getLocation() {
        return position;
    }
    public void setLocation(TextRange loc) {
        position=loc;
    }
}
