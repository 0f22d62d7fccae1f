package com.inet.report.formula.parser.profiles;

import com.inet.report.AbstractReportEngine;
import com.inet.report.Field;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ast.SummaryNode;
import com.inet.report.formula.ast.FunctionNode;
import com.inet.report.formula.ast.ForLoopNode;
import com.inet.report.formula.ast.UdfCallNode;
import com.inet.report.formula.ast.UserFunctionCall;
import com.inet.report.formula.ast.LocalVariable;
import com.inet.report.formula.parser.profiles.FormulaProfile.FeatureKind;
import com.inet.report.i18n.Msg;

/**
 * Checks formulas for profile-restricted features (such as using UDFs).
 */
public class ProfileChecker
{
    /**
     * Every verdict and error code comes from this profile. The checker keeps no state of its own,
     * so one instance can be shared.
     */
    private final FormulaProfile profile;

    /**
     * Create a new profile checker for the given profile
     * 
     * @param profile
     *            the profile to check
     */
    public ProfileChecker( FormulaProfile profile )
    {
        this.profile = profile;
    }

    /**
     * Checks if the given Evaluable supports using the given function
     * 
     * @param evaluable
     *            the Evaluable
     * @throws FormulaException
     *             if the check fails
     */
    public void checkFunctionCall( Evaluable evaluable ) throws FormulaException
    {
        // Anything that is not a FunctionNode passes silently, so the method can be called on any
        // node.
        if( !( evaluable instanceof FunctionNode ) )
        {
            return;
        }
        FunctionNode functionNode = (FunctionNode)evaluable;
        if( !profile.isFunctionAllowed( functionNode.getFunctionCode() ) )
        {
            // The message arguments are the position, the function name and the profile's display
            // name, in that order. checkVariable, checkLoop, checkUdfCall, checkUserFunctionCall
            // and checkFieldRef pass the same three kinds of argument.
            throw FormulaException.create( profile.getErrorFor( FeatureKind.Function ),
                functionNode.getPosition(),
                functionNode.getName(),
                profile.getDisplayName() );
        }
    }

    /**
     * Checks if the scope of the given variable is allowed.
     * 
     * @param variable
     *            the variable to check
     * @throws FormulaException
     *             if the check fails
     */
    public void checkVariable( LocalVariable variable ) throws FormulaException
    {
        if( !profile.isVariableScopeAllowed( variable.getScope() ) )
        {
            throw FormulaException.create( profile.getErrorFor( FeatureKind.Variable ),
                variable.getPosition(),
                Msg.getMsg( "Variables" ),
                profile.getDisplayName() );
        }
    }

    /**
     * Rejects the given for-loop when the profile forbids loops. The loop's own name is used in
     * the error message.
     */
    public void checkLoop( ForLoopNode loop ) throws FormulaException
    {
        if( !profile.allowsLoops() )
        {
            throw FormulaException.create( profile.getErrorFor( FeatureKind.Loop ),
                loop.getPosition(),
                loop.getLoopName(),
                profile.getDisplayName() );
        }
    }

    /**
     * Checks if UDF calls are allowed
     * 
     * @param udfCall
     *            the UDF call to check
     * @throws FormulaException
     *             if UDF calls are not allowed
     */
    public void checkUdfCall( UdfCallNode udfCall ) throws FormulaException
    {
        if( !profile.allowsUdfCalls() )
        {
            throw FormulaException.create( profile.getErrorFor( FeatureKind.UDFCall ),
                udfCall.getPosition(),
                Msg.getMsg( "UserDefinedFunction" ),
                profile.getDisplayName() );
        }
    }

    /**
     * Checks if UserFunction calls are allowed
     * 
     * @param userFunctionCall
     *            the UserFunction call to check
     * @throws FormulaException
     *             if UserFunction calls are not allowed
     */
    public void checkUserFunctionCall( UserFunctionCall userFunctionCall ) throws FormulaException
    {
        if( !profile.allowsUserFunctionCalls() )
        {
            throw FormulaException.create( profile.getErrorFor( FeatureKind.UserFunctionCall ),
                userFunctionCall.getPosition(),
                Msg.getMsg( "UserDefined" ),
                profile.getDisplayName() );
        }
    }

    /**
     * Checks if the given Evaluable is a valid field reference (via its FieldType)
     * 
     * @param evaluable
     *            the Evaluable to check
     * @throws FormulaException
     *             if the field must not be used
     */
    public void checkFieldRef( SummaryNode evaluable ) throws FormulaException
    {
        // This is the starting type when the reference is neither a Field nor a String, for
        // example when it is null. Under the prompt profile such a reference is always refused,
        // because only 16 passes there.
        int fieldtype = 14;
        if( evaluable.getFieldReference() instanceof Field )
        {
            fieldtype = ( (Field)evaluable.getFieldReference() ).getType();
        }
        // A String reference is mapped through its prefix. If the reference is a String this
        // overrides the value from the Field branch, but both branches cannot be true for one
        // object.
        if( evaluable.getFieldReference() instanceof String )
        {
            fieldtype = AbstractReportEngine.getFieldTypeForPrefix( (String)evaluable.getFieldReference() );
        }

        if( !profile.isFieldTypeAllowed( fieldtype ) )
        {
            // Any type not listed below, including the fallback 14, is reported as "DATABASE
            // FIELD".
            String fieldtypename = "DATABASE FIELD";
            switch( fieldtype )
            {
                case 13 :
                    fieldtypename = "FORMULA FIELD";
                    break;
                case 11 :
                    fieldtypename = "SUMMARY FIELD";
                    break;
                case 10 :
                    fieldtypename = "SPECIAL FIELD";
                    break;
                case 12 :
                    fieldtypename = "GROUP FIELD";
                    break;
                case 17 :
                    fieldtypename = "SQL FIELD";
                    break;
                case 16 :
                    fieldtypename = "PROMPT FIELD";
                    break;
                case 15 :
                    fieldtypename = "SORT FIELD";
                    break;
            }

            throw FormulaException.create( profile.getErrorFor( FeatureKind.FieldRef ),
                evaluable.getPosition(),
                fieldtypename,
                profile.getDisplayName() );
        }
    }

    /**
     * Checks the given Evaluable
     * 
     * @param evaluable
     *            the evaluable to check
     * @throws FormulaException
     *             if something is detected which isn't allowed
     */
    public void check( Evaluable evaluable ) throws FormulaException
    {
        // Dispatches on the node's class and runs only the first check that matches. If a node
        // implemented several of these types, the checks further down would be skipped. Nodes of
        // other types pass unchecked.
        if( evaluable instanceof FunctionNode )
        {
            checkFunctionCall( evaluable );
            return;
        }

        if( evaluable instanceof LocalVariable )
        {
            checkVariable( (LocalVariable)evaluable );
            return;
        }

        if( evaluable instanceof SummaryNode )
        {
            checkFieldRef( (SummaryNode)evaluable );
            return;
        }

        if( evaluable instanceof UdfCallNode )
        {
            checkUdfCall( (UdfCallNode)evaluable );
            return;
        }

        if( evaluable instanceof UserFunctionCall )
        {
            checkUserFunctionCall( (UserFunctionCall)evaluable );
            return;
        }

        if( evaluable instanceof ForLoopNode )
        {
            checkLoop( (ForLoopNode)evaluable );
            return;
        }

    }

}
