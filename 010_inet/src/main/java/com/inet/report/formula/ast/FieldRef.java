/*
 * Formula node that refers to a field, either by a name String resolved lazily through
 * FormulaContext lookups or by the Field found for it. Resolution overwrites the stored name, so
 * later calls reuse the Field. Evaluation, type checks, evaluate time, SQL generation and
 * optimization all resolve first and then branch on the field's type code. A per-thread evaluating
 * flag, shared by getValueType and optimize, reports cycles as self-reference errors. Optimization
 * works on a copy and replaces references to formulas or prompts whose values are known early with
 * constant or deferred nodes.
 */
package com.inet.report.formula.ast;

import com.inet.report.BaseUtils;
import com.inet.report.DatabaseField;
import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.SQLField;
import com.inet.report.SummaryField;
import com.inet.report.Validity;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaEvalHelper;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.FormulaTypes;
import com.inet.report.formula.IFormulaData;
import com.inet.report.formula.SymbolTable;
import com.inet.report.formula.ToSQLResult;
import com.inet.report.i18n.ErrorCode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * This Evaluable class represents a field reference in a formula. On evaluation
 * the state of the formula context is pushed and restored afterwards.
 */

public class FieldRef extends FormulaNode implements Serializable {

    private String tableName;
    private String group;
    /**
     * nth is -1 for a plain name lookup. Any other value makes resolveField use the indexed lookup
     * with table, group, index and the value of nthExpr.
     */
    private final int nth;
    private final Evaluable nthExpr;
    private int index;
    /**
     * When set, a null result or a failed evaluation yields ConstantValue.NULL_VALUE instead of
     * null or the exception.
     */
    private boolean nullAsDefault = false;
    /**
     * Holds the name String until resolveField succeeds, then the Field it found. With null, eval
     * returns null, getEvaluateTime returns 0 and toString returns just "field ".
     */
    private Object field;
    private int valueType;
    /**
     * Transient because ThreadLocal is not serializable; readObject and copy create a fresh one.
     * Checks compare against Boolean.TRUE, so a thread that never set it counts as not evaluating.
     */
    private transient ThreadLocal<Boolean> evaluating = new ThreadLocal<Boolean>();
    /**
     * Caches the simplified tree of a referenced formula. It is set to this node itself when that
     * formula cannot be reduced to a constant.
     */
    private Evaluable optimizedTree;

    public FieldRef( Object field, FormulaPosition position ) {
        super( position );
        this.field = field;
        group = null;
        nth = -1;
        nthExpr = null;
        index = -1;
        // Only the constructing thread sees FALSE. Other threads read null, which the ==
        // Boolean.TRUE checks treat the same way.
        evaluating.set(Boolean.FALSE);
    }

    public FieldRef( Object field, String tableName, String group, int nth, FormulaPosition position, Evaluable nthExpr, int index ) {
        super( position );
        this.field = field;
        this.tableName = tableName;
        this.nth = nth;
        this.group = group;
        this.nthExpr = nthExpr;
        this.index = index;
        evaluating.set(Boolean.FALSE);
    }

    @Override
    public Object eval( FormulaContext formula ) throws ReportException {
        // State is pushed before any field evaluation and popped in finally. This restores the
        // context even when evaluation throws or the name cannot be resolved.
        Object savedState = formula.pushState( true );
        try {
            if( getField2() instanceof Field ) {
                try {
                    Object value = formula.evaluateField( true, (Field)getField2() );
                    if( nullAsDefault && value == null ) {
                        value = ConstantValue.NULL_VALUE;
                    }
                    return value;
                } catch( ReportException ex ) {
                    if( ex instanceof FormulaException ) {
                        Field field2 = (Field)getField2();
                        // For a referenced formula (type 13, cast elsewhere to FormulaField), the
                        // error is relabelled with that formula's name and this reference's
                        // position.
                        if( field2.getType() == 13 ) {
                            FormulaException fe = (FormulaException)ex;
                            fe.setFormulaName( field2.getName() );
                            fe.setPosition( getPosition() );
                        }
                    }
                    // The exception is swallowed only in null-as-default mode; otherwise it
                    // propagates after any relabelling.
                    if( nullAsDefault ) {
                        return ConstantValue.NULL_VALUE;
                    }
                    throw ex;
                }
            } else if( getField2() instanceof String ) {
                // An unknown name is only logged and gives null. Once the name is resolved, the
                // recursive call takes the Field branch with a second pushed state.
                if( !resolveField( formula ) ) {
                    if( BaseUtils.isWarning() ) {
                        BaseUtils.warning( "Field: " + getField2() + " not found." );
                    }
                    return null;
                }
                return eval( formula );
            }
        } finally {
            formula.popState( savedState );
        }
        // Reached when field is neither a Field nor a String, for example null.
        return null;
    }

    /**
     * Looks up the Field for the stored name. On success it replaces the name with that Field,
     * which mutates this node so the lookup happens once; on failure the name is kept and false is
     * returned.
     */
    boolean resolveField( FormulaContext formula ) throws ReportException {
        Field field2;
        if( getNth() != -1 ) {
            // The nth value stays 0 when nthExpr is absent, evaluates to a non-Number, or throws.
            // An evaluation error is only logged.
            int i = 0;
            try {
                if( getNthExpr() != null ) {
                    Object nthValue = getNthExpr().eval( formula );
                    if( nthValue instanceof Number ) {
                        i = ((Number)nthValue).intValue();
                    }
                }
            } catch( ReportException e ) {
                if( BaseUtils.isWarning() ) {
                    BaseUtils.warning( "Failed to determine 'nth' for " + this + " : " + e.getMessage() );
                }
            }
            field2 = formula.lookupField( true, getNth(), (String)getField2(), tableName, group, index, i );
        } else {
            try {
                // The plain lookup trims the name, unlike setReferencing. A lookup error becomes a
                // FormulaException carrying this node's position.
                field2 = formula.lookupField( true, ((String)getField2()).trim(), false );
            } catch( ReportException e ) {
                throw new FormulaException( e, getPosition() );
            }
        }
        if( field2 != null ) {
            this.field = field2;
            return true;
        }
        return false;
    }

    @Override
    public int getValueType( FormulaContext formula ) throws ReportException {
        Object field3field = getField2();
        if( field3field instanceof String ) {
            // The resolve result is ignored here; an unresolved name falls through to the
            // FieldRequired error below.
            resolveField( formula );
        }
        // If this thread is already inside getValueType or optimize of this same node, the
        // reference has looped back to itself. This check sits before the try, so the outer call's
        // finally is what clears the flag.
        if( evaluating.get() == Boolean.TRUE ) {
            throw FormulaException.create( ErrorCode.ErrorSelfReference, getPosition(), (Object[])null );
        }
        evaluating.set(Boolean.TRUE);
        try {
            if( !(getField2() instanceof Field) ) {
                throw FormulaException.create( ErrorCode.FieldRequired, getPosition() );
            }

            // Type 12 fields report value type 11 directly, without the formula checks below.
            if( ((Field)getField2()).getType() == 12 ) {
                return 11;
            }
            // A formula field with a formula type other than 0 cannot be referenced here.
            if( ((Field)getField2()).getType() == 13 && ((FormulaField)getField2()).getFormulaType() != 0 ) {
                throw FormulaException.create( ErrorCode.UserFormulaOnly, getPosition() );
            }
            // Validate the referenced formula if it was not already validated.
            if( getField2() instanceof FormulaField ) {
                // A formula referring to the formula currently being processed is a direct
                // self-reference.
                if (getField2() == formula.getCurrentField())
                {
                    FormulaException e = FormulaException.create(ErrorCode.ErrorSelfReference, getPosition(), (Object[])null);
                    e.setFormulaField(formula.getCurrentField());
                    throw e;
                }
                FormulaField formulaField = (FormulaField)getField2();
                // Validation runs while the context is validating, or when the formula still
                // reports value type -1.
                if ( formula.isValidating() || formulaField.getValueType() == -1 )
                {
                    Validity valid = formulaField.validate();
                    // Only an error stored as a Throwable is rethrown. A FormulaException is
                    // rebuilt with this reference's position and the formula's name, a
                    // ReportException is rethrown as is, and anything else is wrapped.
                    if( valid.hasState( Validity.States.ERROR, Validity.States.DEPENDING_ERROR ) && valid.getErrorData() instanceof Throwable ) {
                        Throwable error = (Throwable)valid.getErrorData();
                        if( error instanceof FormulaException ) {
                            FormulaException fe = (FormulaException)error;
                            FormulaException fe2 = new FormulaException( error.getMessage(), ((FormulaException)error).getErrorCode(), getPosition() );
                            fe2.setFormulaName( formulaField.getName() );
                            throw fe2;
                        } else if( error instanceof ReportException ) {
                            throw (ReportException)error;
                        } else {
                            throw ReportExceptionFactory.createReportExceptionWithCause( error );
                        }
                    }
                }
            }

            // The value type is cached in the node so copy can carry it over.
            valueType = ((Field)getField2()).getValueType();
            return this.valueType;
        } finally {
            evaluating.set(Boolean.FALSE);
                    }
    }

    @Override
    public void checkContext( FormulaContext formula, int formulaType ) throws ReportException {
        // Only the nth expression has a context to check; the referenced field itself is not
        // checked here.
        if( nthExpr != null ) {
            nthExpr.checkContext( formula, formulaType );
        }
    }

    /**
     * Rejects a summarized formula that needs phase 2 (WhilePrintingRecords in RecordPhase's
     * naming). The caller makes this check only while the context reads records.
     */
    private void checkEvaluateTime( Object field ) throws ReportException {
        if( field != null && field instanceof FormulaField ) {
            FormulaField ff = (FormulaField)field;
            if( ff.getEvaluateTime() == 2 ) {
                throw FormulaException.create( ErrorCode.SummayExecTimeError, getPosition(), ff.getName() );
            }
        }
    }

    @Override
    public int getEvaluateTime( FormulaContext formula ) throws ReportException {
        // Maps the field type to an evaluate time using the phase numbers RecordPhase names: 0
        // before reading, 1 while reading and 2 while printing records. A formula reference
        // returns its formula's own time.
        if( getField2() instanceof Field ) {
            Field field = (Field)getField2();
            try {
                switch( field.getType() ) {
                    case 11:
                        if( field instanceof SummaryField ) {
                            Field field1 = ((SummaryField)field).getField();
                            Field field2 = ((SummaryField)field).getField2nd();
                            // A summary whose two fields are both prompts gets phase 0. Every
                            // other summary is phase 2.
                            if( field1 != null && field1 instanceof PromptField && field2 != null && field2 instanceof PromptField ) {
                                return 0;
                            }
                        }
                        if( formula.isReadingRecords() ) {
                            checkEvaluateTime( field.getField() );
                        }
                        return 2;
                    case 12:
                        return 2;
                    case 16:
                        return 0;
                    case 13:
                        FormulaField ff = (FormulaField)field;
                        return ff.getEvaluateTime();
                    case 14:
                        return 1;
                    case 17:
                        return 1;
                    default:
                        // Other field types have no evaluate time and are rejected with the
                        // field's name.
                        throw FormulaException.create( ErrorCode.UnsupportedUseOf, getPosition(), "field", field.getName() );
                }
            } catch( ReportException ex ) {
                // As in eval, errors from a referenced formula are relabelled with its name and
                // this position.
                if( ex instanceof FormulaException && field.getType() == 13 ) {
                    FormulaException fe = (FormulaException)ex;
                    fe.setFormulaName( field.getName() );
                    fe.setPosition( getPosition() );
                }
                throw ex;
        }
        } else if( getField2() instanceof String ) {
            if( !resolveField( formula ) ) {
                // An unresolvable name is given the latest phase, 2, rather than 0.
                return 2;
            }
            return getEvaluateTime( formula );
        }
        return 0;
    }

    @Override
    public String toString() {
        // For example, an unresolved name x with table t, group g and nthExpr e yields "field x,
        // field t, field g, e". Resolved fields print only their name plus the nth expression.
        String s = "field ";
        if( getField2() == null ) {
            return s;
        }
        if( getField2() instanceof String ) {
            s += getField2();
            if( tableName != null ) {
                s += ", field " + tableName;
            }
            if( group != null ) {
                s += ", field " + group;
            }
        } else if( getField2() instanceof Field ) {
            s += ((Field)getField2()).getName();
        }
        if( nthExpr != null ) {
            s += ", " + nthExpr.toString();
        }
        return s;
    }

    @Override
    public String toSql( FormulaContext formula, SqlSyntax syntax, boolean placeholder, boolean isTopLevel ) throws ReportException {
        // Names are resolved first; an unknown name has no SQL form.
        if( getField2() instanceof String ) {
            if( !resolveField( formula ) ) {
                throw AstErrors.sqlNotSupported( getPosition() );
            }
        }

        Field field = (Field)getField2();
        // A reference with value type 8 at top level is wrapped by convertToBoolean for database
        // and SQL fields.
        boolean isCostantBoolean = field.getValueType() == 8 && isTopLevel;
        switch( field.getType() ) {
            case 11:
                // Summary, database and SQL fields must pass the context's field filter before any
                // SQL is produced for them.
                if( formula.getFieldFilter().accepts( field ) == false ) {
                    throw AstErrors.sqlNotSupported( getPosition() );
                }
                SummaryField sfield = (SummaryField)field;
                // A summary with a second field breaks out of the switch and ends in the
                // sqlNotSupported error after it.
                if( sfield.getField2nd() != null ) {
                    break;
                }
                if( sfield.getGroup() != null ) {
                    throw FormulaException.create( ErrorCode.GroupingForbiddenInRSF, getPosition(), sfield.getName() );
                }
                String op = "";
                // Only operations 0, 1, 4, 5 and 6 have SQL aggregates. For example, operation 4
                // on a field named price gives MAX (price), using the raw field name without
                // identifier conversion.
                switch( sfield.getSummaryOperation() ) {
                    case 0:
                        op = "SUM";
                        break;
                    case 1:
                        op = "AVG";
                        break;
                    case 4:
                        op = "MAX";
                        break;
                    case 5:
                        op = "MIN";
                        break;
                    case 6:
                        op = "COUNT";
                        break;
                    default:
                        throw AstErrors.sqlNotSupported( getPosition() );
                }
                return op + " (" + sfield.getField().getName() + ')';
            case 13:
                try {
                    ToSQLResult result = ((FormulaField)field).toSql( syntax, formula.getFieldFilter(), false );
                    // A formula with no SQL result yields an empty string, and one with a
                    // non-database part fails with its first part exception. Otherwise the SQL is
                    // parenthesized so it stays one operand.
                    if( result == null ) {
                        return "";
                    }
                    if( result.hasNonDBPart() ) {
                        //non-db part of formula makes impossible to express formula in SQL
                        throw (ReportException)result.getPartExceptions().get( 0 );
                    }
                    return '(' + result.getSqlResult() + ')';
                } catch( FormulaException ex ) {
                    ex.setFormulaName( ((FormulaField)field).getName() );
                    ex.setPosition( getPosition() );
                    throw ex;
                }
            case 14:
                if( formula.getFieldFilter().accepts( field ) == false ) {
                    throw AstErrors.sqlNotSupported( getPosition() );
                }
                if( isCostantBoolean ) {
                    return syntax.convertToBoolean( syntax.convertIdentifier( null, ((DatabaseField)field).getName() ), false );
                }
                return syntax.convertIdentifier( null, ((DatabaseField)field).getName() );
            case 16:
                // With placeholders requested, the prompt's placeholder name is emitted; otherwise
                // its current value is rendered as a SQL literal.
                if( placeholder ) {
                    return field.getPlaceholderName();
                }
                try {
                    Object value = ((PromptField)field).getPromptValue();
                    return ConstantValue.convertToSql( value, formula, syntax );
                } catch( FormulaException ex ) {
                    ex.setPosition( getPosition() );
                    throw ex;
                }
            case 17:
                if( formula.getFieldFilter().accepts( field ) == false ) {
                    throw AstErrors.sqlNotSupported( getPosition() );
                }
                if( isCostantBoolean ) {
                    return '(' + syntax.convertToBoolean( ((SQLField)field).getSQLExpression(), false ) + ')';
                }
                return '(' + ((SQLField)field).getSQLExpression() + ')';
        }
        // Type 12 and any type without a case reach this error.
        throw AstErrors.sqlNotSupported( getPosition() );
    }

    @Override
    public Evaluable optimize( FormulaContext formula ) throws ReportException {
        try {
            // Shares the evaluating flag with getValueType, so re-entering optimize on this
            // instance on the same thread is a self-reference.
            if( evaluating.get() == Boolean.TRUE ) {
                throw FormulaException.create( ErrorCode.ErrorSelfReference, getPosition(), (Object[])null );
            }
            evaluating.set(Boolean.TRUE);
            // Simplification runs on a copy. The copy may resolve its own name and cache an
            // optimized tree, while this node keeps its own state.
            return this.copy().simplify( formula );
        } catch( FormulaException ex ) {
            ex.setPosition( getPosition() );
            // Errors are tagged with this position and, when the field is formula data, with the
            // field itself.
            if( getField2() instanceof IFormulaData ) {
                ex.setFormulaField( (IFormulaData)getField2() );
            }
            throw ex;
        } finally {
            evaluating.set(Boolean.FALSE);
            
        }
    }

    @Override
    FormulaNode copy() {
        // The copy shares the field, nthExpr and position. optimizedTree is not copied, so the
        // copy redoes simplification, and it gets its own ThreadLocal so its in-progress flag is
        // separate.
        FieldRef f = new FieldRef( this.field, this.tableName, this.group, this.nth, this.getPosition(), this.nthExpr, this.index );
        f.nullAsDefault = this.nullAsDefault;
        f.evaluating = new ThreadLocal<Boolean>();
        f.valueType = this.valueType;
        return f;
    }

    @Override
    Evaluable simplify( FormulaContext formula ) throws ReportException {
        try {
            // An unresolvable name, or a null field, leaves the node as it is.
            if( getField2() instanceof String ) {
                if( !resolveField( formula ) ) {
                    return this;
                }
            }
            Field f = (Field)getField2();
            if( f == null ) {
                return this;
            }
            switch( f.getType() ) {
                case 13:
                    // A cached tree is returned without repeating the work. This includes this
                    // node itself when the formula was found not to be constant.
                    if( optimizedTree != null ) {
                        return optimizedTree;
                    }
                    FormulaField formulaField = (FormulaField)f;
                    // The referenced formula is parsed on demand if it has no tree yet.
                    if( formulaField.getFormulaTree() == null ) {
                        formula.ensureParsed( formulaField );
                    }
                    Evaluable tree = formulaField.getFormulaTree();
                    FormulaVariable formulaVar = null;
                    // For syntax 1002, the local variable named formula is taken as the result
                    // variable of a FunctionNode tree.
                    if( formulaField.getSyntax() == 1002 && formulaField.getLocalVariables() != null ) {
                        formulaVar = formulaField.getLocalVariables().get( "formula" );
                    }
                    if( tree != null ) {
                        // The optimized tree is stored back into the FormulaField and the field is
                        // marked optimized, so later references skip this step.
                        if( formulaField.isOptimized() == false && formula.isOptimizeAllowed( (FormulaField)f ) ) {
                            try {
                                tree = tree.optimize( formula );
                            } catch( FormulaException ex ) {
                                ex.setFormulaField( formulaField );
                                throw ex;
                            }
                            formulaField.setFormulaTree( tree );
                            formulaField.setOptimized();
                        }
                        optimizedTree = tree;
                        if( optimizedTree instanceof FunctionNode ) {
                            ((FunctionNode)optimizedTree).setResultVariable( formulaVar );
                        }
                        int valTime;
                        int treeEvalTime = FormulaTypes.findEvaluateTime( optimizedTree );
                        try {
                            valTime = optimizedTree.getEvaluateTime( formula );
                        } catch( FormulaException ex ) {
                            ex.setFormulaName( formulaField.getName() );
                            ex.setPosition( getPosition() );
                            throw ex;
                    }
                        int evaltime;
                        // The tree's own time is combined with the reported one. With no tree time
                        // (-1), any nonzero reported time becomes 2; otherwise the larger wins, so
                        // 1 and 0 give 1.
                        if( treeEvalTime == -1 ) {
                            evaltime = valTime == 0 ? 0 : 2;
                        } else {
                            evaltime = Math.max( treeEvalTime, valTime );
                        }
                        // Only a phase-0 formula is inlined. It is deferred instead if it reads a
                        // prompt during pre-evaluation, uses a global, shared or formula variable,
                        // or contains a DefaultNode; otherwise it is evaluated now into a
                        // ConstantValue.
                        if( evaltime == 0 ) {
                            boolean hasPrompt = hasPromptInTree( formulaField, formula );
                            boolean hasExternalVariable = hasExternalVariables( formulaField, formula );
                            boolean hasValueNode = hasValueNodeInTree( formulaField );
                            if( (hasPrompt && formula.isPreEvaluation()) || hasExternalVariable || hasValueNode ) {
                                return new DeferredNode( optimizedTree, getPosition() );
                            }
                            return new ConstantValue( formula.evaluateField( true, formulaField ), this.getValueType( formula ), getPosition() );
                        }
                        // Later calls on this node then return this node via the cache.
                        optimizedTree = this;
                    }
                    return this;
                case 16:
                    PromptField prompt = (PromptField)f;
                    // During pre-evaluation, prompt references are kept as they are.
                    if( formula.isPreEvaluation() ) {
                        return this;
                    }
                    if( formula.isReadingRecords() && !prompt.isValueSet() ) {
                        return new DefaultNode( f.getValueType() ); //prompt has no value, used to check if the value node can be optimized
                    }
                if( prompt.isValueSet() ) {
                    // A set prompt with a RangeNode AST becomes a constant holding the range, and
                    // another AST is optimized in its place. A plain value becomes a constant of
                    // the prompt's value type.
                    if( prompt.getFormulaAst() != null ) {
                        if( prompt.getFormulaAst() instanceof RangeNode ) {
                            RangeNode rangenode = (RangeNode)prompt.getFormulaAst();
                            return new ConstantValue( rangenode, rangenode.getValueType( formula ), rangenode.getPosition() );
                        }
                        Evaluable optimizedNode = prompt.getFormulaAst().optimize( formula );
                        return optimizedNode;
                    }
                    return new ConstantValue( prompt.getPromptValue(), prompt.getValueType(), this.getPosition() );
                }
            }
        } finally {
            // Clears this node's flag whichever branch returns or throws.
            evaluating.set(Boolean.FALSE);
        }
        // Prompts without a value outside record reading, and other field types, stay unchanged.
        return this;
    }

    private boolean hasPromptInTree( FormulaField formula, FormulaContext context ) throws ReportException {
        // Resolves each FieldRef in the referenced formula's tree as it goes, which mutates those
        // nodes, and stops at the first one that is a prompt.
        FormulaEvalHelper<FieldRef> fnodes = new FormulaEvalHelper<FieldRef>( formula.getFormulaTree(), FieldRef.class, true );
        while( fnodes.hasNext() ) {
            FieldRef node = fnodes.nextNode();
            if( node.getField2() instanceof String ) {
                node.resolveField( context );
            }
            if( node.getField2() instanceof PromptField ) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param formula the formula field to search
     * @return true if the tree contains a DefaultNode. DefaultNodes are the result of prompt fields without a value.
     */
    private boolean hasValueNodeInTree( FormulaField formula ) {
        FormulaEvalHelper<DefaultNode> fnodes = new FormulaEvalHelper<DefaultNode>( formula.getFormulaTree(), DefaultNode.class, true );
        // hasNext alone is enough, since any single match decides the answer.
        return fnodes.hasNext();
    }

    private boolean hasExternalVariables( FormulaField formulaField, FormulaContext formula ) {
        FormulaEvalHelper<NamedVariable> fnodes = new FormulaEvalHelper<NamedVariable>( formulaField.getFormulaTree(), NamedVariable.class, true );
        SymbolTable list = formula.getSymbolTable();
        while( fnodes.hasNext() ) {
            NamedVariable var = fnodes.nextNode();
            //first local variable
            if( formulaField.getLocalVariables().get( var.getName() ) != null ) {
                continue;
            } else if( list.getGlobalVariables().get( var.getName() ) != null ) {
                return true;
            } else if( list.getSharedVariables().get( var.getName() ) != null ) {
                return true;
            } else if( list.getFormulaVariables().get( var.getName() ) != null ) {
                return true;
            }
        }
        return false;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public void setReferencing( FormulaContext formula ) throws ReportException {
        // Registers the context's current field as a holder of a reference to this node's field. A
        // name is resolved first, case-insensitively when the context is not case sensitive, and
        // the result is kept.
        if( getField2() == null ) {
            return;
        }

        Field f = null;

        if( getField2() instanceof Field ) {
            f = (Field)getField2();
        } else {
            try {
                f = formula.lookupField( false, (String)getField2(), !formula.isCaseSensitive() );
            } catch( ReportException e ) {
                throw new FormulaException( e, getPosition() );
        }
            // An unknown name is not an error here; nothing is registered.
            if( f == null ) {
                return;
    }

            this.field = f;
        }

        if( formula.getCurrentField() != null ) {
            f.addReferenceHolder( formula.getCurrentField() );
        }
    }

    public String getTableName()
    {
        return tableName;
    }

    public String getGroup()
    {
        return group;
    }

    public void enableNullAsDefault()
    {
        nullAsDefault = true;
    }

    public Object getField2()
    {
        return field;
    }

    public int getNth()
    {
        return nth;
    }

    public Evaluable getNthExpr()
    {
        return nthExpr;
    }

    @Override
    public ChildNode[] children()
    {
        return null;
    }

    public void setIndex( int index ) {
        this.index = index;

    }

    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Deserialization leaves the transient ThreadLocal null, so it is recreated before the
        // node can be used.
        evaluating = new ThreadLocal<Boolean>();
    }

}
