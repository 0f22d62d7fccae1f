package com.inet.report.formula.parser.profiles;

import com.inet.report.Field;
import com.inet.report.ReportRenderer;
import com.inet.report.formula.Formula;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ForStatement;
import com.inet.report.formula.FieldRef;
import com.inet.report.formula.TextFunctions;
import com.inet.report.formula.UserDefinedFunction;
import com.inet.report.formula.UserFunctionCall;
import com.inet.report.formula.VariableDeclaration;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.LocalizedMessages;

/**
 * The ProfileValidator is a wrapper class around a profile instance. Checks are done by methods,
 * that use features of a formula class.
 */
public class ProfileValidator
{
    /**
     * Every check delegates to this profile and reports its getTypeName() in the error.
     */
    private final FormulaProfile profile;

    /**
     * Creates a new wrapper for a custom profile instance.
     *
     * @param profile The profile instance.
     */
    public ProfileValidator( FormulaProfile profile )
    {
        this.profile = profile;
    }

    /**
     * Test function.
     * 
     * @param formula the formula to check
     * @throws FormulaException if function is not from allowed type.
     */
    public void checkFunction( Formula formula ) throws FormulaException
    {
        // Formulas other than TextFunctions always pass this check.
        if( !(formula instanceof TextFunctions) )
        {
            return;
        }
        final TextFunctions textFunction = (TextFunctions)formula;
        // Functions are allowed or rejected by their function index.
        if( !profile.isKnownCode( textFunction.getFunctionIndex() ) )
        {
            throw FormulaException.create( ErrorCode.FeatureForbidden, textFunction.getPosition(),
                                           textFunction.getName(), profile.getTypeName() );
        }
    }

    /**
     * Test variable.
     * 
     * @param variable the variable
     * @throws FormulaException if variable is not from allowed scope.
     */
    public void checkVariable( VariableDeclaration variable ) throws FormulaException
    {
        // The scope code checked is the one stored in the declaration: shared 2, global 1, local
        // 0.
        if( !profile.isDefaultArg( variable.getScope() ) )
        {
            throw FormulaException.create( ErrorCode.FeatureForbidden, variable.getPosition(),
                                           LocalizedMessages.getMsg( "Variables" ), profile.getTypeName() );
        }
    }

    /**
     * Test type-literal.
     * 
     * @param literal the forStatement
     * @throws FormulaException if the feature is not allowed by the current profile.
     */
    public void checkTypeLiteral( ForStatement literal ) throws FormulaException
    {
        // This check is governed by the profile's isUserDefined().
        if( !profile.isUserDefined() )
        {
            throw FormulaException.create( ErrorCode.FeatureForbidden, literal.getPosition(), literal.getTypeString(),
                                           profile.getTypeName() );
        }
    }

    /**
     * Test user defined function.
     * 
     * @param userFunction the function
     * @throws FormulaException if the features of user defined function are not allowed by the current profile.
     */
    public void checkUserFunction( UserDefinedFunction userFunction ) throws FormulaException
    {
        // This check is governed by the profile's allowsRange().
        if( !profile.allowsRange() )
        {
            throw FormulaException.create( ErrorCode.FeatureForbidden, userFunction.getPosition(),
                                           LocalizedMessages.getMsg( "UserDefinedFunction" ), profile.getTypeName() );
        }
    }

    /**
     * Test user defined call.
     * 
     * @param fctCall the function call
     * @throws FormulaException if the features of user code call are not allowed by the current profile.
     */
    public void checkUserDefined( UserFunctionCall fctCall ) throws FormulaException
    {
        // This check is governed by the profile's isCustomizable().
        if( !profile.isCustomizable() )
        {
            throw FormulaException.create( ErrorCode.FeatureForbidden, fctCall.getPosition(),
                                           LocalizedMessages.getMsg( "UserDefined" ), profile.getTypeName() );
        }
    }

    /**
     * Test field.
     * 
     * @param field the field
     * @throws FormulaException if field is not from allowed scope.
     */
    public void checkField( FieldRef field ) throws FormulaException
    {
        // 14 is kept when the reference is neither a Field nor a String. Because 14 has no entry
        // in the switch below, a rejection then reports "DATABASE FIELD".
        int type = 14;
        if( field.getFieldRef() instanceof Field )
        {
            type = ((Field)field.getFieldRef()).getType();
        }
        if( field.getFieldRef() instanceof String )
        {
            // String references get their type from the name prefix.
            type = ReportRenderer.getFieldTypeFromPrefix( (String)field.getFieldRef() );
        }
        if( !profile.isSpecialCode( type ) )
        {
            // Types not listed in the switch keep the "DATABASE FIELD" label.
            String typeStr = "DATABASE FIELD";
            switch( type )
            {
                case 16:
                    typeStr = "PROMPT FIELD";
                    break;
                case 13:
                    typeStr = "FORMULA FIELD";
                    break;
                case 10:
                    typeStr = "SPECIAL FIELD";
                    break;
                case 12:
                    typeStr = "GROUP FIELD";
                    break;
                case 11:
                    typeStr = "SUMMARY FIELD";
                    break;
                case 15:
                    typeStr = "SORT FIELD";
                    break;
                case 17:
                    typeStr = "SQL FIELD";
                    break;
            }
            throw FormulaException.create( ErrorCode.FeatureForbidden, field.getPosition(), typeStr, profile.getTypeName() );
        }
    }

    /**
     * Test formula.
     * 
     * @param formula the formula
     * @throws FormulaException if the formula uses a feature that is not allowed.
     */
    public void checkFormula( Formula formula ) throws FormulaException
    {
        // The first matching type wins, so each formula gets at most one check. Formula types not
        // listed here always pass.
        if( formula instanceof TextFunctions )
        {
            checkFunction( formula );
        }
        else if( formula instanceof VariableDeclaration )
        {
            checkVariable( (VariableDeclaration)formula );
        }
        else if( formula instanceof FieldRef )
        {
            checkField( (FieldRef)formula );
        }
        else if( formula instanceof UserDefinedFunction )
        {
            checkUserFunction( (UserDefinedFunction)formula );
        }
        else if( formula instanceof UserFunctionCall )
        {
            checkUserDefined( (UserFunctionCall)formula );
        }
        else if( formula instanceof ForStatement )
        {
            checkTypeLiteral( (ForStatement)formula );
        }
    }
}
