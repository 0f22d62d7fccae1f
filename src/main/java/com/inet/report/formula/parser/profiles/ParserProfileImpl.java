package com.inet.report.formula.parser.profiles;

import com.inet.report.RendererBase;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ast.Field;
import com.inet.report.formula.ast.Function;
import com.inet.report.formula.ast.Loop;
import com.inet.report.formula.ast.UDFWrapper;
import com.inet.report.formula.ast.UserFunctionCall;
import com.inet.report.formula.ast.Variable;
import com.inet.report.i18n.Msg;

/**
 * Interface to the functionality allowed/forbidden to the program.
 */
public class ParserProfileImpl
{

    private final IParserProfile profile;

    /**
     * Internally used constructor.
     * @param profile the profile to wrap
     */
    public ParserProfileImpl( IParserProfile profile )
    {
        this.profile = profile;
    }

    /**
     * Checks whether the profile allows the given function.
     * @param fourth the node to check; ignored if it is no function
     * @throws FormulaException if the function is not allowed
     */
    public void allowesFunction( Evaluable fourth ) throws FormulaException
    {
        // Anything that is not a Function passes without a check. This makes the method safe to
        // call with any node, which the allowes dispatcher does.
        if( !( fourth instanceof Function ) )
        {
            return;
        }
        Function fc = (Function)fourth;
        if( !profile.allowesFunction( fc.getFunctionConstant() ) )
        {
            // Each check throws the error code the profile chooses for this feature. It gives the
            // node's position, the function name and the profile's localized type name, so the
            // message can point to the offending spot.
            throw FormulaException.create( profile.getErrorCodeForFeature( IParserProfile.FEATURE.Function ), fc.getPosition(), fc
                .getName(), profile.getTypeName() );
        }
    }

    /**
     * Checks whether the profile allows the given variable.
     * @param fourth the variable to check
     * @throws FormulaException if the variable is not allowed
     */
    public void allowesVariable( Variable fourth ) throws FormulaException
    {
        // Only the variable's scope is passed to the profile, so a profile can allow some scopes
        // and reject others.
        if( !profile.allowesVariable( fourth.getScope() ) )
        {
            throw FormulaException.create( profile.getErrorCodeForFeature( IParserProfile.FEATURE.Variable ), fourth.getPosition(), Msg
                .getMsg( "Variables" ), profile.getTypeName() );
        }
    }

    /**
     * Checks whether the profile allows loops.
     * @param fourth the loop to check
     * @throws FormulaException if loops are not allowed
     */
    public void allowesLoop( Loop fourth ) throws FormulaException
    {
        // A loop is allowed or refused as a whole. The node itself only supplies the position and
        // type text for the error.
        if( !profile.allowesLoop() )
        {
            throw FormulaException.create(
                profile.getErrorCodeForFeature( IParserProfile.FEATURE.Loop ),
                fourth.getPosition(),
                fourth.getTypeString(),
                profile.getTypeName() );
        }
    }

    /**
     * Checks whether the profile allows UDF calls.
     * @param fourth the UDF call to check
     * @throws FormulaException if UDF calls are not allowed
     */
    public void allowesUDFcall( UDFWrapper fourth ) throws FormulaException
    {
        if( !profile.allowesUDFcall() )
        {
            throw FormulaException.create( profile.getErrorCodeForFeature( IParserProfile.FEATURE.UDFCall ), fourth.getPosition(), Msg
                .getMsg( "UserDefinedFunction" ), profile.getTypeName() );
        }
    }

    /**
     * Checks whether the profile allows user function calls.
     * @param fourth the user function call to check
     * @throws FormulaException if user function calls are not allowed
     */
    public void allowesUserFunctionCall( UserFunctionCall fourth ) throws FormulaException
    {
        if( !profile.allowesUserFunctionCall() )
        {
            throw FormulaException.create(
                profile.getErrorCodeForFeature( IParserProfile.FEATURE.UserFunctionCall ),
                fourth.getPosition(),
                Msg.getMsg( "UserDefined" ),
                profile.getTypeName() );
        }
    }

    /**
     * Checks whether the profile allows a reference to the given field.
     * @param fourth the field reference to check
     * @throws FormulaException if the field type is not allowed
     */
    public void allowesFieldRef( Field fourth ) throws FormulaException
    {
        // defaults to a database field type
        int fieldType = 14;
        // When the field is neither a report Field nor a String, the database field type 14 is
        // kept. For a String, the second check below takes the type from its name.
        if( fourth.getField() instanceof com.inet.report.Field )
        {
            fieldType = ( (com.inet.report.Field)fourth.getField() ).getType();
        }
        if( fourth.getField() instanceof String )
        {
            fieldType = RendererBase.getFieldTypeByName( (String)fourth.getField() );
        }
        if( !profile.allowesFieldRef( fieldType ) )
        {
            String typeText = "DATABASE FIELD";
            // This label only shapes the error message. Any type without its own case, 14
            // included, is reported as "DATABASE FIELD".
            switch( fieldType )
            {
                case 10:
                    typeText = "SPECIAL FIELD";
                    break;
                case 11:
                    typeText = "SUMMARY FIELD";
                    break;
                case 12:
                    typeText = "GROUP FIELD";
                    break;
                case 13:
                    typeText = "FORMULA FIELD";
                    break;
                case 15:
                    typeText = "SORT FIELD";
                    break;
                case 16:
                    typeText = "PROMPT FIELD";
                    break;
                case 17:
                    typeText = "SQL FIELD";
                    break;
                default :
                    break;
            }
            // The exception is thrown only after the label has been chosen, so the message always
            // names the kind of field that was refused.
            throw FormulaException.create( profile.getErrorCodeForFeature( IParserProfile.FEATURE.FieldRef ), fourth.getPosition(), typeText, profile.getTypeName() );
        }
    }

    /**
     * Checks whether the profile allows the given node, dispatching by its kind.
     * @param fourth the node to check
     * @throws FormulaException if the node is not allowed
     */
    public void allowes( Evaluable fourth ) throws FormulaException
    {
        // The instanceof tests run in a fixed order and the first match wins. A node type that
        // matches none of them is accepted without any check.
        if( fourth instanceof Function )
        {
            // The uncast node is passed on, because allowesFunction takes any Evaluable and
            // repeats the Function test itself.
            allowesFunction( fourth );
        }
        else
        {
            if( fourth instanceof Variable )
            {
                allowesVariable( (Variable)fourth );
            }
            else
            {
                if( fourth instanceof Field )
                {
                    allowesFieldRef( (Field)fourth );
                }
                else
                {
                    if( fourth instanceof UDFWrapper )
                    {
                        allowesUDFcall( (UDFWrapper)fourth );
                    }
                    else
                    {
                        if( fourth instanceof UserFunctionCall )
                        {
                            allowesUserFunctionCall( (UserFunctionCall)fourth );
                        }
                        else
                        {
                            if( fourth instanceof Loop )
                            {
                                allowesLoop( (Loop)fourth );
                            }
                        }
                    }
                }
            }
        }
    }
}
