package com.inet.report.formula.parser.profiles;

import com.inet.report.Field;
import com.inet.report.FieldTypeResolver;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ast.FieldReference;
import com.inet.report.formula.ast.FormulaVariable;
import com.inet.report.formula.ast.FunctionNode;
import com.inet.report.formula.ast.LoopNode2;
import com.inet.report.formula.ast.UDFCall;
import com.inet.report.formula.ast.UserFunctionCall;
import com.inet.report.i18n.Msg;

/**
 * Checker class for profiles to validate if some element matches the profile.
 */
public class ProfileChecker
{

    private final ProfileRules rules;

    /**
     * Create a new checker for an given set of rules.
     * 
     * @param rules the profile rules used to check the elements
     */
    public ProfileChecker( ProfileRules rules )
    {
        this.rules = rules;
    }

    /**
     * Check a function statement against the profile rules
     * 
     * @param element the function call to check
     * @throws FormulaException throws an exception if the function is not
     *             allowed
     */
    public void checkFunction( Evaluable element ) throws FormulaException
    {
        // Anything that is not a FunctionNode passes unchecked, so callers may hand in any
        // Evaluable.
        if( !( element instanceof FunctionNode ) )
        {
            return;
        }

        final FunctionNode function = (FunctionNode)element;
        if( !rules.isFunctionAllowed( function.getFunctionCode() ) )
        {
            // The message arguments are the element position, the function name and the profile
            // name. The other checks follow the same pattern.
            throw FormulaException.create( rules.createError( ProfileRules.ElementType.Function ), function.getPosition(), function.getName(), rules.getTypeName() );
        }
    }

    /**
     * Check a formula variable against the profile rules
     * 
     * @param element the formula variable to check
     * @throws FormulaException throws an exception if the variable is not
     *             allowed
     */
    public void checkVariable( FormulaVariable element ) throws FormulaException
    {
        // Only the scope is checked; the variable's name and type play no part.
        if( !rules.isScopeAllowed( element.getScope() ) )
        {
            throw FormulaException.create( rules.createError( ProfileRules.ElementType.Variable ), element.getPosition(), Msg.getMsg( "Variables" ), rules.getTypeName() );
        }
    }

    /**
     * Check a loop statement against the profile rules
     * 
     * @param element the loop call to check
     * @throws FormulaException throws an exception if loops are not allowed
     */
    public void checkLoop( LoopNode2 element ) throws FormulaException
    {
        if( !rules.allowsLoops() )
        {
            throw FormulaException.create( rules.createError( ProfileRules.ElementType.Loop ), element.getPosition(), element.getTypeString(), rules.getTypeName() );
        }
    }

    /**
     * Check a UDF call against the profile rules
     * 
     * @param element the UDF call to check
     * @throws FormulaException throws an exception if User defined Functions
     *             are not allowed
     */
    public void checkUdfCall( UDFCall element ) throws FormulaException
    {
        if( !rules.allowsUdfCall() )
        {
            throw FormulaException.create( rules.createError( ProfileRules.ElementType.UDFCall ), element.getPosition(), Msg.getMsg( "UserDefinedFunction" ), rules.getTypeName() );
        }
    }

    /**
     * Check a UserFunction call against the profile rules
     *
     * @param element the UserFunction call to check
     * @throws FormulaException throws an exception if User defined Functions
     *             are not allowed
     */
    public void checkUserFunctionCall( UserFunctionCall element ) throws FormulaException
    {
        if( !rules.allowsUserFunctionCall() )
        {
            throw FormulaException.create( rules.createError( ProfileRules.ElementType.UserFunctionCall ), element.getPosition(), Msg.getMsg( "UserDefined" ),
                                           rules.getTypeName() );
        }
    }

    /**
     * Check a field reference against the profile rules
     * 
     * @param element the field reference to check
     * @throws FormulaException throws an exception if the field type is not
     *             allowed
     */
    public void checkFieldRef( FieldReference element ) throws FormulaException
    {
        // Stays 14 if the referenced field is neither a Field nor a String. 14 has no case in the
        // switch below, so such a reference is reported as "DATABASE FIELD".
        int type = 14;
        if( element.getField2() instanceof Field )
        {
            type = ( (Field)element.getField2() ).getType();
        }
        // A String reference is resolved by name through FieldTypeResolver rather than read from a
        // Field object.
        if( element.getField2() instanceof String )
        {
            type = FieldTypeResolver.getFieldType( (String)element.getField2() );
        }
        if( !rules.isFieldTypeAllowed( type ) )
        {
            // This label is used for any type without a case below, including 14.
            String name = "DATABASE FIELD";
            // The switch only picks the label for the error message; the allow decision has
            // already been made by the profile.
            switch( type )
            {
                case 10:
                    name = "SPECIAL FIELD";
                    break;
                case 11:
                    name = "SUMMARY FIELD";
                    break;
                case 12:
                    name = "GROUP FIELD";
                    break;
                case 13:
                    name = "FORMULA FIELD";
                    break;
                case 15:
                    name = "SORT FIELD";
                    break;
                case 16:
                    name = "PROMPT FIELD";
                    break;
                case 17:
                    name = "SQL FIELD";
                    break;
            }
            throw FormulaException.create( rules.createError( ProfileRules.ElementType.FieldRef ), element.getPosition(), name, rules.getTypeName() );
        }
    }

    /**
     * Check a formula element agains the profile
     * 
     * @param element the element to check
     * @throws FormulaException if the element does not match the profile
     */
    public void check( Evaluable element ) throws FormulaException
    {
        // The first matching type wins, so an element matching several of these types is only
        // checked for the first one. Elements of any other type pass without a check.
        if( element instanceof FunctionNode )
        {
            checkFunction( element );
        }
        else if( element instanceof FormulaVariable )
        {
            checkVariable( (FormulaVariable)element );
        }
        else if( element instanceof FieldReference )
        {
            checkFieldRef( (FieldReference)element );
        }
        else if( element instanceof UDFCall )
        {
            checkUdfCall( (UDFCall)element );
        }
        else if( element instanceof UserFunctionCall )
        {
            checkUserFunctionCall( (UserFunctionCall)element );
        }
        else if( element instanceof LoopNode2 )
        {
            checkLoop( (LoopNode2)element );
        }
    }
}
