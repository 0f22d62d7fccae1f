package com.inet.report.formula;

import com.inet.report.FormulaField;
import com.inet.report.ReportException;
import com.inet.report.ReportMessageBundle;

/**
 * Exception class that is thrown when the formula cannot be evaluated. It extends the class
 * ReportException.
 */

public class FormulaException extends ReportException {

    // Parameter Count
    /** Parameters of function {0} - {1} / function without parameters */
    public static final String INVALID_PARAMETER_COUNT = "InvalidParaCount";
    /** Parameters of function {0} - minimum {1} */
    public static final String INVALID_PARAMETER_COUNT_MIN = "InvalidParaCountMin";
    /** Parameters of function {0} - minimum {1} and even number! */
    public static final String INVALID_PARAMETER_COUNT_MIN_EVEN = "InvalidParaCountMinEven";
    /** No type for function {0} found */
    public static final String NO_TYPE_FUNCTION_FOUND = "NoTypeForFunctionFound";
    /** Function {0} requires parameter of type {1} - not {2} */
    public static final String FUNCTION_TYPE_REQUIRED = "FunctionTypeRequired";
    /** Division by zero in Function {0} */
    public static final String DIV_ZERO = "DivZero";
    /** Wrong parameter format in function {0} */
    public static final String WRONG_PARAM_FORMAT = "WrongParameterFormat";
    /** MIRR needs one positive and one negative parameter */
    public static final String MIRR_POS_NEG = "MIRRposNeg";
    /** Format {0} in database or formula not supported */
    public static final String FORMAT_NOT_SUPPORTED = "FormatNotSupported";
    /** No connection with database */
    public static final String NO_CONNECTION = "NoConnection";
    /** Variable {0} not found */
	public static final String VAR_NOT_FOUND = "VarNotFound";
	/** Not implemented so far */
	public static final String NOT_IMPLEMENTED = "NotImplemented";
	/** CurrentField referencing only possible via CurrentFieldValue */
	public static final String CURRENT_FIELD = "CurrentField";
    /** InitFormula: The field {0} is required! */
    public static final String FIELD_REQUIRED = "FieldRequired";
    /** InitFormula: The group {0} is required! */
    public static final String GROUP_REQUIRED = "GroupRequired";
    /** Parameter of function has wrong type */
    public static final String PARAM_ERROR = "ParamTypeError";
    /** Could not find a Timezone in evaluateNumberInTimezone */
	public static final String NO_TIMEZONE_FOUND = "NoTimezoneFound";
    /** An assignment node requires a value on the RIGHT side */
	public static final String RIGHT_VALUE_REQ = "RightValueReq";
    /** Formula function f() returns unsupported type {1}. */
	public static final String UNSUPP_VALUE_TYPE = "UnsupportedValueType";
	/** Formula function f() accepts only type {1}. */
	public static final String TYPE_ACCEPTED = "TypeAccepted";
	/** A value on the RIGHT side is required for DIM assignments */
	public static final String VALUE_REQ = "ValueRequired";
	/** An index on the LEFT side is required for this assignment */
	public static final String ARRAYINDEX_REQ = "ArrayIndexReq";
	/** The array index {0} is out of bounds */
	public static final String ARRAYINDEX_OOB = "ArrayIndexOOB";

	/** IIf: Missing a conditions. Fix: insert 1st argument. */
    public static final String MISSINGCONDITION = "IfMissingCondition";
	/** IIf: Missing a value. Fix: insert 2nd argument. */
    public static final String IFMISSINGTHEN = "IfMissingThen";
    /** IIf: Missing a value. Fix: insert 3rd argument. */
	public static final String IFMISSINGELSE = "IfMissingElse";
    /** IIf: Different value types. Fix: adjust 2nd and 3rd argument/type. */
	public static final String IFDIFFERENTVALUETYPE = "IfDifferentValueType";
    /** ?: Boolean condition required. Fix: adjust 1st argument. */
	public static final String BOOLEANCONDITIONREQ = "BooleanConditionReq";
    /** Unsupported use of {0} somewhere, eg byReference */
	public static final String UNSUPPORTEDUSEOF = "UnsupportedUseOf";
    /** The CFV function with a field as parameter can be only used in properties formula */
	public static final String INPROPERTIESONLY = "InPropertiesOnly";
    /** DA: CFV function can be only used in UserFunctions */
	public static final String USERFORMULAONLY = "UserFormulaOnly";
    /** Multiplication with Currency, eg $(a * b) not possible. Fix: $a * $b  */
	public static final String CURRENCYMULTIPLY = "CurrencyMultiply";
	/** Missing operand right of the {0} operator */
	public static final String MISSINGOPERAND = "MissingOperand";
	/** Missing operand left or right of the {0} operator */
	public static final String MISSINGOPERANDLR = "MissingOperandLR";
    /** Comparision has a type missmatch */
	public static final String TYPEMISSMATCH = "TypeMissmatch";
    /** #{0}: {1} values found, but only {2} left */
	public static final String VALUEMISSING = "ValueMissing";

    /**
     * Like the other constants, this is a message bundle key. Changing a value changes which
     * bundle entry and error number are looked up.
     */
    public static final String NO_DEFAULT_AVAILABLE = "NoDefaultAvailable";

    /** Null (missing database field) encountered in Formula {0} */
    public static final String NULL_VALUE_OCCURRED = "NullValueOccurred";

    public static final String SUMMARY_EXEC_TIME_ERROR = "SummayExecTimeError";
    /** Warning null (missing field data) encountered in submit formula */
    public static final String WARN_NULL_ABORT = "WarningOnNullAbort";

    public static final String ERROR_SELF_REFERENCE = "ErrorSelfReference";

    public static final String EVAL_TIME_ERROR = "EvalTimeError";
    public static final String MISSING_FORMULA_ASSINGMENT = "MissingFormulaAssignment";

    public static final String ABUSE_OF_GROUPNAME = "AbuseOfGroupName";

    /**
     * When this is null, every position getter returns -1.
     */
    private TextRange expression = null;
    private String formulaName;
   
    FormulaException(String sMsg, int errorid ) {
        super( sMsg, errorid );
    }

    FormulaException(String sMsg, int errorid, TextRange expression ) {
        super( sMsg, errorid );
        this.expression = expression;
    }
    
    /**
     * Keeps the wrapped exception's message and error code and records it as the cause. Only the
     * location comes from the new range.
     */
    FormulaException(ReportException e, TextRange expression) {
        super(e.getMessage(), e.getErrorCode());
        setCause(e);
        this.expression = expression;
    }

    /**
     * Creates a new FormulaException 
     * @param messageKey A message key or the message test. If a message key is supported, then the message will be localize.
     * @param expression location information about the origin
     * @return the created exception
     */
    public static FormulaException create(String messageKey, TextRange expression, Object... arguments) {
        // Without a bundle instance, the key itself becomes the message text.
        String msg = messageKey;
        ReportMessageBundle rmb = ReportMessageBundle.getStaticInstance();
        if( rmb != null ) {
            msg = rmb.getInstance().getMsg(messageKey, arguments);
        }
        // The error code is looked up from the key even when no bundle is available to localize
        // the text.
        int errorCode = ReportMessageBundle.getMsgNumber(messageKey);
        FormulaException fe = new FormulaException(msg, errorCode);
        fe.expression = expression;
        return fe;
    }

    /**
     * @return row where the error occurred
     */
    public int getRow() {
        // -1 means no location is known. The other position getters use the same value.
        if( expression!=null ) {
            return expression.getStartLine();
        }
        return -1;
    }

    /**
     * @return column where the error occurred.
     */
    public int getColumn() {
        if( expression!=null ) {
            return expression.getStartColumn();
        }
        return -1;
    }

    /**
     * @return last row where the error occurred
     */
    public int getEndRow() {
        if( expression!=null ) {
            return expression.getEndLine();
        }
        return -1;
    }

    /**
     * @return last column where the error occurred
     */
    public int getEndColumn() {
        if( expression!=null ) {
            return expression.getEndColumn();
        }
        return -1;
    }

    /**
    * @return start index of the error in formula text
    */
    public int getStartIndex() {
        if( expression!=null ) {
            return expression.getStartOffset();
        }
        return -1;
    }

    /**
    * @return length of the error in formula text
    */
    public int getLength() {
        if( expression!=null ) {
            return expression.getLength();
        }
        return -1;
    }

    /**
     * The suffix is added on each call and is not stored, so repeated calls do not stack it.
     */
    public String getMessage() {
        String msg = super.getMessage();
        if( formulaName != null ) {
            msg += " in formula \"" + formulaName +"\"";
        }
        return msg;
    }

    /**
     * Use the formula field of the given context as name of the formula.
     * @param field the context whose field should be used as location information.
     */
    public void setFormulaField(EvalContext field) {
        // A null context is ignored.
        if( field != null ) {
            setFormulaField(field.formulaField);
        }
    }

    /**
     * Use the given field as name of the formula.
     * @param field the field that should be used as location information.
     */
    public void setFormulaField(FormulaField field) {
        // Unlike setFormulaName, this replaces a name that is already set.
        if( field != null ) {
            formulaName = field.getName();
        }
    }

    /**
     * Use the given name. This name will be added to the message text. This method only works on the initial exception.
     * Later calls has no effect.
     * @param formulaName the name of the formula
     */
    public void setFormulaName(String formulaName) {
        // Only the first name is kept. Later calls leave it unchanged.
        if( this.formulaName == null ) {
            this.formulaName = formulaName;
        }
    }

    /**
     * resetPosition runs first so that a subclass drops its own location source, such as a token.
     * The new range is then what the getters report.
     */
    public void setPosition( TextRange position ) {
        resetPosition();
        this.expression = position;
    }

    /**
     * A hook for subclasses. It does nothing here.
     */
    protected void resetPosition() {
    }
    /**
     * Adds the same formula name suffix as getMessage.
     */
    public String toString() {
        String msg = super.toString();
        if( formulaName != null ) {
            msg += " in formula \"" + formulaName +"\"";
        }
        return msg;
    }
}
