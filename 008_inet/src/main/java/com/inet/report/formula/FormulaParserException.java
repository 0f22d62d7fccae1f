package com.inet.report.formula;

import com.inet.report.ReportException;
import com.inet.report.ReportMessageBundle;
import com.inet.report.formula.parser.Token;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Exception class that is thrown when the formula cannot be parsed. It extends the class
 * ReportException.
 */
public class FormulaParserException extends FormulaException implements Iterable {

    /**
     * When set, the token takes precedence over the inherited range in every position getter.
     */
    private Token token;
    /**
     * When true, the end position is the token's own line and column and the length is 0. The
     * error then marks a point instead of the token's span.
     */
    private boolean reportSingleToken=false;
    
    /**
     * Created on first append and null until then. Callers should use countInnerExceptions or
     * iterator.
     */
    private ArrayList innerExceptions;

    /**
     * Private, so instances come only from the create methods.
     */
    private FormulaParserException( String sMsg, int errorId, Token token, boolean reportSingleToken ) {
        super( sMsg, errorId );
        this.token = token;
        this.reportSingleToken = reportSingleToken;
    }
    public static final String COMMENT_OPEN = "OpenComment";
    /** Token {0}: String is not closed! */
    public static final String STRING_OPEN = "OpenString";
    /** Token {0}: Reference is not closed! */
    public static final String REFERENCE_OPEN = "ReferenceOpen";
    /** Token {0}: DateTime is not closed! */
    public static final String DATETIME_OPEN = "DatetimeOpen";
    /** Token {0}: Invalid Char [{1}] in expression! */
    public static final String INVALID_CHAR = "InvalidChar";
    /** Token {0} mismatch in expression! */
    public static final String TOKEN_MISMATCH = "TokenMismatch";
    /** expression required */
    public static final String EXPRESSION_REQUIRED = "ExpressionRequired";
    /** boolean expression required */
    public static final String BOOLEAN_EXPRESSION_REQUIRED = "BoolExpressionRequired";
    /** CASE / DEFAULT required! */
    public static final String CASE_REQUIRED = "CaseRequired";
    /** Token {0}: simple statement requires line break or ':' after {1} */
    public static final String LINEBREAK_REQUIRED = "LinebreakRequired";
    /** keyword {1} required - not {0} */
    public static final String KEYWORD_REQUIRED = "KeywordRequired";
    /** Identifier required - not {0} */
    public static final String IDENTIFIER_REQUIRED = "IdentifierRequired";
    /** A range or array index is expected */
    public static final String RANG_OR_INDEX_REQUIRED = "RangeIndexRequired";
    /** value required */
    public static final String VALUE_REQUIRED = "ValueRequired";
    /** Type definition is required so every alias name can be replaced by a datatype ( Type name "alias" = types.... ) */
    public static final String TYPEDEF_REQUIRED = "TypeDefinitionRequired";
    public static final String UNKNOWN_FUNCTION = "UnknownFunction";
    public static final String UNKNOWN_VARIABLE_OR_FUNCTION = "UnknownVariableOrFunction";
    public static final String UNFINISHED_FORMULA = "UnfinishedFormula";
    /** range types require a type definition ( Type name = types.... ) */
    public static final String RANGE_WITHOUT_TYPE = "RangeWithoutType";
    /** CASE ELSE has to be the last case statement.*/
    public static final String CASEELSE_ONLY_ONCE = "CaseElseOnlyOnce";
    /** Loop variable and variables in NEXT have to be equal*/
    public static final String LOOP_VAR_NOT_EQUAL = "LoopVarNotEqual";
    /** Variable {0} is already declared*/
    public static final String ALREADY_DECLARED = "AlreadyDeclared";
    /** Variable {0} is already declared in another scope*/
    public static final String ALREADY_DECLARED_OTHER_SCOPE = "AlreadyDeclaredScope";
    /** Variable {0} is already declared in another scope but with other type*/
    public static final String ALREADY_DECLARED_OTHER_TYPE = "AlreadyDeclaredType";
    /** Variable {0} is already declared in General Section with other type*/
    public static final String ALREADY_DECLARED_OTHER_TYPE_GS = "AlreadyDeclaredTypeGS";
    /** Global Variable {0} has to be declared*/
    public static final String GLOBAL_VAR_HAS_TO_BE_DECLARED = "GlobaVariableHasToBeDeclared";
    /** Shared Variable {0} has to be declared*/
    public static final String SHARED_VAR_HAS_TO_BE_DECLARED = "SharedVariableHasToBeDeclared";
    /** Variable {0} not found in this function scope*/
    public static final String UNKNOWN_VARIABLE = "UnknownVariable";
    /** At least {0} parameters required.*/
    public static final String MORE_PARAMS_REQUIRED = "MoreParamsRequired";
    /** Incorrect number of parameters. {0} parameter required.*/
    public static final String INCORECCT_NR_OF_PARAMS = "IncorrectNumberOfParameters";
    /** CFV/CFVH function has more parameters than fields in the group. Remove some parameters. */
    public static final String CFV_FOR_FIELDS_ONLY = "CFVforFieldsOnly";

    public static final String DA_FOR_PROPETRIES_ONLY = "DAforPropertiesOnly";
    public static final String CONSTANT_WITH_PARAMS = "ConstantWithParams";
    /** Formula reference required at token {0}!*/
    public static final String FORMULA_REF_REQUIRED = "FormulaReferenceRequired";
    public static final String UNKNOWN_GORUP_CONDITION = "UnknownGroupCondition";
    public static final String NUMBER_FORMAT = "NumberFormatError";

    /**
     * The appended line and column are 1-based. For example, a token at line 0, column 4 gives "
     * Line:1 Column:5".
     */
    public static FormulaParserException create(String messageID, boolean reportSingleToken, Token token, Object... values ) {
        String msg = messageID;
        ReportMessageBundle rmb = ReportMessageBundle.getStaticInstance();
        if( rmb != null ) {
            msg = rmb.getInstance().getMsg(messageID, values);
        }
        int errorCode = ReportMessageBundle.getMsgNumber( messageID );
        if( token!=null ) {
            msg += " Line:"+(token.getLine()+1) + " Column:"+(token.getColumn()+1);
        }
        return new FormulaParserException( msg, errorCode, token, reportSingleToken );
    }

    /**
     * A parser exception is returned itself, not copied. A token is attached only if it has none
     * yet, so the first position wins.
     */
    public static FormulaParserException create(ReportException ex, Token token) {
        if (ex instanceof FormulaParserException) {
            FormulaParserException fex = (FormulaParserException) ex;
            if (fex.getToken() == null) {
                // token must not be null here, and also on the error-code-0 path below.
                fex.msg += " Line:" + (token.getLine() + 1) + " Column:" + (token.getColumn() + 1);
                fex.setToken(token);
            }
            return (FormulaParserException) ex;
        }
        // Error code 0: the message goes through the bundle again as a key or text, with the token
        // text as argument {0}.
        if (ex.getErrorCode() == 0) {
            return create(ex.getMessage(), false, token, new Object[] { token.getText() });
        } else {
            // An int matches the int overload before varargs. That keeps the code and appends the
            // position without looking up the text again.
            return create(ex.getMessage(), false, token, ex.getErrorCode());
        }
    }

    /**
     * Creates an exception with the given message text, extended by the position of the token.
     */
    public static FormulaParserException create( String msg, boolean reportSingleToken, Token token, int errorCode ) {
        // Unlike the other create, line and column are appended as stored, without +1, together
        // with the character offset.
        if( token!=null ) {
            msg+= " Token:"+token.getText()+" Line:"+token.getLine()+" Col:"+token.getColumn()+" starts at char nr.:"+token.getOffset();
        }
        return new FormulaParserException( msg, errorCode, token, reportSingleToken );
    }

    /**
     * null is ignored.
     */
    public void appendException( ReportException e ) {
        if( e!=null ) {
            if( innerExceptions==null ) {
                innerExceptions = new ArrayList();
            }
            innerExceptions.add(e);
        }
    }

    public void appendExceptionList( List list ) {
        // A null or empty list is ignored. Elements are added as they are, without a type check.
        if( list!=null && list.size()>0 ) {
            if( innerExceptions==null ) {
                innerExceptions = new ArrayList();
            }
            innerExceptions.addAll(list);
        }

    }
    public int countInnerExceptions() {
        if( innerExceptions!=null ) {
            return innerExceptions.size();
        }
        return 0;
    }
    /**
     * Returns an empty iterator, never null, when nothing was appended.
     */
    public Iterator iterator() {
        if( innerExceptions!=null ) {
            return innerExceptions.iterator();
        }
        return new ArrayList().iterator();
    }

    public Token getToken() {
        return token;
    }
    public void setToken(Token token) {
        this.token = token;
    }
    public int getRow() {
        if( token!=null ) {
            return token.toRange().getStartLine();
        }
        return super.getRow();
    }
    public int getColumn() {
        if( token!=null ) {
            return token.toRange().getStartColumn();
        }
        return super.getColumn();
    }
    public int getEndRow() {
        if( token!=null ) {
            // In single-token mode the end comes straight from the token, not from toRange.
            if( reportSingleToken ) {
                return token.getLine();
            } else {
                return token.toRange().getEndLine();
            }
        }
        return super.getEndRow();
    }
    public int getEndColumn() {
        if( token!=null ) {
            if( reportSingleToken ) {
                return token.getColumn();
            } else {
                return token.toRange().getEndColumn(); 
            }
        }
        return super.getEndColumn();
    }
    public int getStartIndex() {
        if( token!=null ) {
            return token.getOffset();
        }
        return super.getStartIndex();
    }
    public int getLength() {
        if( token!=null ) {
            if( reportSingleToken ) {
                return 0;
            } else {
                return token.getLength();
            }
        }
        return super.getLength();
    }

    /**
     * Called from setPosition, so a range set later replaces the token as the location source.
     */
    @Override
    protected void resetPosition() {
        this.token = null;
        
    }
}
