package com.inet.report.formula.parser.profiles;

import com.inet.report.Field;
import com.inet.report.ReportContext;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ast.FieldRef;
import com.inet.report.formula.ast.FormulaVariable;
import com.inet.report.formula.ast.FunctionCall;
import com.inet.report.formula.ast.RowHeaderElement;
import com.inet.report.formula.ast.UserFunction2;
import com.inet.report.formula.ast.UserFunctionCall;
import com.inet.report.formula.parser.profiles.FormulaProfile.ElementKind;
import com.inet.report.i18n.Msg;

/**
 * Checks for a given AST element with {@link #check(Evaluable)} if the element is allowed and throws a {@link FormulaException} if an
 * element is not allowed.
 *
 * @see FormulaProfile
 */
public class ProfileChecker
{

    /**
     * All allow decisions, error codes and the profile name in messages come from this profile.
     */
    private final FormulaProfile profile;

    /**
     * Creates a new checker.
     *
     * @param profile the profile which rules checks
     */
    public ProfileChecker( FormulaProfile profile )
    {
        this.profile = profile;
    }

    /**
     * @param evaluable
     * @throws FormulaException iff calls of the specified function type are not allowed.
     */
    public void checkFunction( Evaluable evaluable ) throws FormulaException
    {
        // This method is public and takes any Evaluable, so elements that are not function calls
        // are ignored rather than rejected.
        if( !( evaluable instanceof FunctionCall ) )
        {
            return;
        }
        FunctionCall functionCall = (FunctionCall)evaluable;
        if( !this.profile.isFunctionAllowed( functionCall.getFunctionCode() ) )
        {
            // The message arguments are the function name and the profile name, so the user sees
            // which call is blocked and under which profile.
            throw FormulaException.create( this.profile.getErrorCode( ElementKind.Function ), functionCall.getPosition(), functionCall.getName(),
                                           this.profile.getTypeName() );
        }
    }

    /**
     * @param variable
     * @throws FormulaException iff variables in scope are not allowed.
     */
    public void checkVariable( FormulaVariable variable ) throws FormulaException
    {
        if( !this.profile.isScopeAllowed( variable.getScope() ) )
        {
            throw FormulaException.create( this.profile.getErrorCode( ElementKind.Variable ), variable.getPosition(), Msg.getMsg( "Variables" ),
                                           this.profile.getTypeName() );
        }
    }

    /**
     * @param loop
     * @throws FormulaException iff loops are not allowed.
     */
    public void checkLoop( RowHeaderElement loop ) throws FormulaException
    {
        if( !this.profile.isLoopAllowed() )
        {
            throw FormulaException.create( this.profile.getErrorCode( ElementKind.Loop ), loop.getPosition(), loop.getTypeString(),
                                           this.profile.getTypeName() );
        }
    }

    /**
     * @param udfCall
     * @throws FormulaException iff call of user defined functions are not allowed.
     */
    public void checkUdfCall( UserFunction2 udfCall ) throws FormulaException
    {
        if( !this.profile.isUdfCallAllowed() )
        {
            throw FormulaException.create( this.profile.getErrorCode( ElementKind.UDFCall ), udfCall.getPosition(), Msg.getMsg( "UserDefinedFunction" ),
                                           this.profile.getTypeName() );
        }
    }

    /**
     * @param userFunctionCall
     * @throws FormulaException iff call of user functions are not allowed.
     */
    public void checkUserFunctionCall( UserFunctionCall userFunctionCall ) throws FormulaException
    {
        if( !this.profile.isUserFunctionCallAllowed() )
        {
            throw FormulaException.create( this.profile.getErrorCode( ElementKind.UserFunctionCall ), userFunctionCall.getPosition(),
                                           Msg.getMsg( "UserDefined" ), this.profile.getTypeName() );
        }
    }

    /**
     * @param fieldRef
     * @throws FormulaException iff reference to fields with the type as {@code fieldRef} are not allowed.
     */
    public void checkFieldRef( FieldRef fieldRef ) throws FormulaException
    {
        // type used when the referenced object is neither a Field nor a field name
        int fieldType = 14;
        // A Field object gives its own type. A String is resolved through ReportContext. Any other
        // object keeps the fallback type 14.
        if( fieldRef.getField2() instanceof Field )
        {
            fieldType = ( (Field)fieldRef.getField2() ).getType();
        }
        if( fieldRef.getField2() instanceof String )
        {
            fieldType = ReportContext.getFieldType( (String)fieldRef.getField2() );
        }

        // Type 14 matches no case in the switch, so when it is rejected the message shows
        // "DATABASE FIELD".
        if( !this.profile.isFieldTypeAllowed( fieldType ) )
        {
            // This is the label for any type not listed below, including types below 10 and the
            // fallback 14.
            String fieldKindName = "DATABASE FIELD";
            switch( fieldType )
            {
                case 10 :
                    fieldKindName = "SPECIAL FIELD";
                    break;
                case 11 :
                    fieldKindName = "SUMMARY FIELD";
                    break;
                case 12 :
                    fieldKindName = "GROUP FIELD";
                    break;
                case 13 :
                    fieldKindName = "FORMULA FIELD";
                    break;
                case 15 :
                    fieldKindName = "SORT FIELD";
                    break;
                case 16 :
                    fieldKindName = "PROMPT FIELD";
                    break;
                case 17 :
                    fieldKindName = "SQL FIELD";
                    break;
            }
            // The label is a fixed English string, while the profile name comes from Msg.
            throw FormulaException.create( this.profile.getErrorCode( ElementKind.FieldRef ), fieldRef.getPosition(), fieldKindName, this.profile.getTypeName() );
        }
    }

    /**
     * Checks a {@link FunctionCall}, {@link FormulaVariable}, {@link FieldRef}, {@link UserFunction2}, {@link UserFunctionCall} and
     * {@link RowHeaderElement} by delegating to {@link #checkFunction(Evaluable)}, {@link #checkVariable(FormulaVariable)},
     * {@link #checkFieldRef(FieldRef)}, {@link #checkUdfCall(UserFunction2)}, {@link #checkUserFunctionCall(UserFunctionCall)} and
     * {@link #checkLoop(RowHeaderElement)}
     *
     * @throws FormulaException iff a element is not allowed.
     */
    public void check( Evaluable evaluable ) throws FormulaException
    {
        // The order of these tests matters if one AST class extends another: only the first
        // matching check runs. Elements of any other class always pass.
        if( evaluable instanceof FunctionCall )
        {
            checkFunction( evaluable );
        }
        else if( evaluable instanceof FormulaVariable )
        {
            checkVariable( (FormulaVariable)evaluable );
        }
        else if( evaluable instanceof FieldRef )
        {
            checkFieldRef( (FieldRef)evaluable );
        }
        else if( evaluable instanceof UserFunction2 )
        {
            checkUdfCall( (UserFunction2)evaluable );
        }
        else if( evaluable instanceof UserFunctionCall )
        {
            checkUserFunctionCall( (UserFunctionCall)evaluable );
        }
        else if( evaluable instanceof RowHeaderElement )
        {
            checkLoop( (RowHeaderElement)evaluable );
        }
    }

}
