package com.inet.report.formula;

import com.inet.report.FormulaField;
import com.inet.report.ReportException;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;

/**
 * Base exception for all formula computing exceptions.
 */
public class FormulaException extends ReportException {

    /**
     * When this is null, all position getters return -1.
     */
    private FormulaEnvironment position;
    private String causingFormulaName;
    /**
     * 0 means the cause is a FormulaField, 1 means any other IFormulaData. This selects the
     * "InFormula" or "InFunction" message key.
     */
    private int causingFormulaKind;

    /**
     * Create a new FormulaException with message
     *
     * @param message String containing the exception's message
     * @param errorCode int containing the exception's error code
     */
    protected FormulaException(String message, int errorCode) {
        super(message, errorCode);
    }

    /**
     * Create a new FormulaException with message
     *
     * @param message String containing the exception's message
     * @param errorCode int containing the exception's error code
     * @param position information about the position within the forumla string
     */
    public FormulaException(String message, int errorCode, FormulaEnvironment position) {
        super(message, errorCode);
        this.position = position;
    }

    /**
     * Creates a new FormulaException from a ReportException
     *
     * @param re ReportException object
     * @param position the position within the formula or null for unpositionally FormulaException
     */
    public FormulaException(ReportException re, FormulaEnvironment position) {
        // The message and error code are copied from re, and re is kept as the cause.
        super(re.getMessage(), re.getErrorCode());
        setCause(re);
        this.position = position;
    }

    /**
     * Creates a new FormulaException with an error code enum
     * @param errorCode The error code enum.
     * @param position the position within the formula or null for un-positional FormulaExceptions
     * @param parameters optional parameters for the creation of the error message
     * @return the new FormulaException
     */
    public static FormulaException create(ErrorCode errorCode, FormulaEnvironment position, Object ... parameters) {
        String name = errorCode.name();
        int errorKey = errorCode.getErrorCodeNumber();
        String msg = Msg.getMsg(name, parameters);
        // The protected constructor is used and the position is assigned directly, so a null
        // position is allowed.
        FormulaException fe = new FormulaException(msg, errorKey);
        fe.position = position;
        return fe;
    }

    /**
     * Start line of the position, or -1 for an exception without a position.
     */
    public int getRow() {
        if (position != null) {
            return position.getLine();
        }
        return -1;
    }

    public int getColumn() {
        if (position != null) {
            return position.getColumn();
        }
        return -1;
    }

    public int getEndRow() {
        if (position != null) {
            return position.getEndLine();
        }
        return -1;
    }

    public int getEndColumn() {
        if (position != null) {
            return position.getEndColumn();
        }
        return -1;
    }

    public int getStartIndex() {
        if (position != null) {
            return position.getStartIndex();
        }
        return -1;
    }

    public int getLength() {
        if (position != null) {
            return position.getLength();
        }
        return -1;
    }

    @Override
    public String getMessage() {
        if (causingFormulaName != null) {
            StringBuilder result = new StringBuilder();
            // Only when a formula name is known is the text wrapped in a localized "in
            // formula/function" message, with the position text appended.
            result.append(Msg.getMsg(causingFormulaKind == 0 ? "InFormula" : "InFunction",
                                     super.toString(), causingFormulaName));
            if (position != null) {
                result.append(position);
            }
            return result.toString();
        } else {
            return super.getMessage();
        }
    }

    @Override
    public String toString() {
        if (causingFormulaName != null) {
            // The localized formula note is appended after the base text rather than replacing it.
            StringBuilder result = new StringBuilder(super.toString());
            result.append(Msg.getMsg(causingFormulaKind == 0 ? "InFormula" : "InFunction",
                                     super.toString(), causingFormulaName));
            return result.toString();
        } else {
            return super.toString();
        }
    }

    public void setFormulaField(EvalContext c) {
        if (c != null) {
            setFormulaField(c.getFormulaField());
        }
    }

    /**
     * A field without a name is ignored and leaves any earlier name and kind in place.
     */
    public void setFormulaField(IFormulaData field) {
        if (field != null && field.getName() != null) {
            causingFormulaName = field.getName();
            causingFormulaKind = field instanceof FormulaField ? 0 : 1;
        }
    }

    /**
     * This only fills in a missing name, so a name set by setFormulaField is never overwritten.
     */
    public void setFormulaName(String name) {
        if (causingFormulaName == null) {
            causingFormulaName = name;
        }
    }

    public String getCausingFormulaName() {
        return causingFormulaName;
    }

    public void setPosition(FormulaEnvironment position) {
        // The hook runs before the field changes, so a subclass still sees the old position
        // through the getters.
        onPositionChanged();
        this.position = position;
    }

    protected void onPositionChanged() {
        // nothing to do
    }

}
