package com.inet.report.formula.ast;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.ToSQLResult;
import com.inet.report.formula.userfunctions.AbortException;
import com.inet.report.i18n.Msg;
import com.inet.report.i18n.ReportErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Knoten, der einen internen Knoten auswertet und optional den Wert einer lokalen Variable liefert
 *
 */
public class DelegatingNode extends Expression
{

    /**
     * Der eigentliche Knoten
     */
    private Evaluable value;

    /**
     * Der Typ - ist der Wert optimistisch schon gesetzt
     */
    private int valueType = Integer.MIN_VALUE;

    /**
     * Ist der Knoten schon optimiert
     */
    private boolean optimized = false;

    /**
     * Die optionale lokale Variable
     */
    private LocalVariable localVariable;

    private final String variableName;

    /**
     * Erzeugt den Knoten
     *
     * @param position
     *            Position des Auftretens
     * @param variableName
     *            Name der Variable, darf null sein
     */
    public DelegatingNode( SourcePosition position, String variableName )
    {
        super( position );
        // The name is stored lower-cased, and eval uses this form as the key for the local
        // variable lookup.
        this.variableName = variableName == null ? null : variableName.toLowerCase();
    }

    /**
     * Setzt den auszuwertenden Knoten
     *
     * @param value
     *            der Knoten
     */
    public void setValue( Evaluable value )
    {
        this.value = value;
    }

    /**
     * Prüft den Kontext des internen Knotens
     */
    @Override
    public void checkContext( EvalContext formula, int formulaType ) throws ReportException
    {
        if( value != null )
        {
            value.checkContext( formula, formulaType );
        }
    }

    /**
     * Wertet den delegierten Knoten aus und liefert ggf. den Wert der lokalen Variable
     *
     * @return das Ergebnis
     * @throws ReportException
     *             bei Fehlern in der Auswertung oder wenn die lokale Variable nicht gesetzt wurde
     */
    @Override
    public Object eval( EvalContext formula ) throws ReportException
    {
        Object valued = null;
        if( value != null )
        {
            // The current result is saved before the inner node runs and is put back in the
            // finally block, so evaluating this node never leaves a changed result behind, even
            // when an exception propagates.
            Object result = formula.getResult( true );
            try
            {
                valued = AstFactory.evaluateWithDebug( value, getPosition(), valueType, formula );
            }
            catch( ErrorCodeException ece )
            {
                // A null-return abort is only logged and not rethrown; valued stays null unless an
                // assigned local variable supplies a value below.
                BaseUtils.info( Msg.getMsg( ReportErrorCode.WarningOnNullAbort.name(),
                        formula.getFormulaField() != null ? formula.getFormulaField().getName() : "(unnamed formula)" ) );
                // this is a null return value abort -> only set the result back to 'result' field
            }
            catch( AbortException ea )
            {
                // the result is restored in the finally block
            }
            finally
            {
                formula.setResult( result );
            }
        }
        else if( valueType != Integer.MIN_VALUE )
        {
            // With no inner node but a known type, an optimized context returns null at once and
            // skips the local variable lookup entirely.
            if( formula.isOptimized() )
            {
                return null;
            }
            valued = AstFactory.defaultValueFor( valueType, getPosition(), true, formula );
        }
        if( variableName != null )
        {
            // A variable set through setLocalVariable takes priority over the lookup by name.
            LocalVariable hv = localVariable != null ? localVariable : formula.getLocalVariables().get( variableName );
            // An assigned variable replaces the node's result. An unassigned one is an error only
            // in a constant formula; otherwise the node's result is kept.
            if( hv != null && hv.isAssigned() )
            {
                valued = hv.getValue( formula );
            }
            else if( formula.isConstant() )
            {
                throw ReportExceptionFactory.createReportException( ReportErrorCode.MissingFormulaAssignment );
            }
        }
        // The null sentinels are turned into a plain Java null, so callers never see them.
        if( valued == Node2.NULL_RESULT || valued == Constant.NULL_VALUE )
        {
            valued = null;
        }
        return valued;

    }

    /**
     * Ermittelt die Auswertezeit des internen Knotens
     */
    @Override
    public int getEvaluateTime( EvalContext formula ) throws ReportException
    {
        if( value != null )
        {
            return value.getEvaluateTime( formula );
        }
        return 0;
    }

    /**
     * Gibt den Wertetyp entweder der Lokalen Variable oder des Knotens zurück
     */
    @Override
    public int getValueType( EvalContext formula ) throws ReportException
    {
        // The cached type is reused unless the formula is constant; then it is recomputed on every
        // call.
        if( valueType == Integer.MIN_VALUE || formula.isConstant() )
        {
            if( value != null )
            {
                valueType = value.getValueType( formula );
            }
            else
            {
                // This fallback type is used when there is no inner node.
                valueType = 11;
            }

            if( formula.isBasicSyntax() )
            {
                // In basic syntax, the variable named "formula" decides the type when it is
                // referenced, not the variable given by variableName.
                LocalVariable hv = this.localVariable != null ? this.localVariable : formula.getLocalVariables()
                        .get( "formula" );
                if( hv != null && hv.isReferenced() )
                {
                    valueType = hv.getValueType( formula );
                }
                else if( formula.isConstant() )
                {
                    // The cache is reset before throwing, so the next call recomputes the type
                    // instead of returning the stale one.
                    valueType = Integer.MIN_VALUE;
                    throw FormulaException.create( ReportErrorCode.MissingFormulaAssignment,
                            new SourcePosition( 0, 0, 1, 0 ) );
                }
            }
            return valueType;
        }
        return valueType;
    }

    /**
     * Setzt den Wertetyp
     *
     * @param type
     *            der Typ
     */
    public void setValueType( int type )
    {
        valueType = type;
    }

    /**
     * Optimiert den internen Knoten
     *
     * @param formula
     *            Formulafeld
     * @return der optimierte knoten
     * @throws ReportException
     *             alle Varianten
     */
    @Override
    Evaluable optimizeNode( EvalContext formula ) throws ReportException
    {

        if( !this.optimized )
        {
            // Wertetyp vorab ermitteln, wenn ein Null-Verhalten gesetzt ist
            if( this.valueType == Integer.MIN_VALUE && formula.getNullBehavior() != 0 )
            {
                this.getValueType( formula );
            }
            if( value != null )
            {
                this.value = value.optimize( formula );
            }
            // The flag makes repeated calls a no-op, so the inner node is optimized at most once
            // per node.
            this.optimized = true;
        }

        return this;
    }

    @Override
    Expression copy()
    {
        // This is a shallow copy: the inner node and the local variable are shared with the
        // original.
        DelegatingNode copy = new DelegatingNode( getPosition(), variableName );
        copy.localVariable = localVariable;
        copy.optimized = optimized;
        copy.value = value;
        copy.valueType = valueType;
        return copy;
    }

    @Override
    public void setReferencing( EvalContext formula ) throws ReportException
    {
        if( value != null )
        {
            value.setReferencing( formula );
        }
    }

    /**
     * Liefert den SQL-String des internen Knotens
     */
    @Override
    public String toSql( EvalContext formula, SqlSyntax syntax, boolean isPlaceholder, boolean isTopLevel )
            throws ReportException
    {
        String toSql = null;
        if( value != null )
        {
            toSql = value.toSql( formula, syntax, isPlaceholder, isTopLevel );
        }
        // Only at top level does a missing SQL become the syntax's false literal; nested calls
        // pass null through.
        return toSql == null && isTopLevel ? syntax.convertToBoolean( false ) : toSql;
    }

    public ToSQLResult toSqlResult( EvalContext formula, SqlSyntax sSyntaxType, boolean datetimeInString,
            boolean boolToNumber ) throws ReportException
    {
        // Kopie des Knotens für das Ergebnis
        DelegatingNode copy = new DelegatingNode( getPosition(), null );
        copy.localVariable = localVariable;
        copy.optimized = optimized;
        copy.value = value;
        copy.valueType = valueType;

        ToSQLResult result = new ToSQLResult( sSyntaxType, copy );
        if( value != null )
        {

            List<Evaluable> collection = new ArrayList<>();
            // Nested operator-112 nodes are flattened. For example, ((a op b) op c) gives [a, b,
            // c].
            collectOperands( value, collection );
            if( collection.size() > 1 )
            {
                StringBuilder answer = new StringBuilder( "(" );
                List<Evaluable> sqlResultNodes = new ArrayList<>();
                for( Evaluable e : collection )
                {
                    try
                    {
                        String partSQL = e.toSql( formula, sSyntaxType, datetimeInString, boolToNumber );
                        // A length above 1 means a part follows the opening "(". For example,
                        // parts "x=1" and "y=2" give "(x=1) AND (y=2)"; a failed part adds
                        // nothing.
                        if( answer.length() > 1 )
                        {
                            answer.append( ") AND (" );
                        }
                        answer.append( partSQL != null ? partSQL : sSyntaxType.convertToBoolean( false ) );
                    }
                    catch( ReportException ex )
                    {
                        // Only error code -150 is tolerated per part, and that part stays for
                        // local evaluation. Any other error aborts the whole conversion.
                        if( ex.getErrorCode() == -150 )
                        {
                            result.addPartExceptions( ex );
                            sqlResultNodes.add( e );
                        }
                        else
                        {
                            throw ex;
                        }
                    }
                }
                answer.append( ')' );
                // If no part was translated, value stays unchanged and no SQL result is set.
                if( sqlResultNodes.size() == collection.size() )
                {
                    // Keine Verbesserung
                    return result;
                }
                // die nicht nach SQL übersetzbaren Teile bleiben im Knoten
                switch( sqlResultNodes.size() )
                {
                case 0:
                    // Every part went to SQL, so the node reduces to a constant TRUE.
                    value = new Constant( Boolean.TRUE, 8, new SourcePosition( 0, 0, 0, 0 ) );
                    break;
                case 1:
                    value = sqlResultNodes.get( 0 );
                    break;
                default:
                    // The remaining parts are chained right-nested in their original order. For
                    // example, [a, b, c] gives a op (b op c).
                    Evaluable last = sqlResultNodes.get( sqlResultNodes.size() - 1 );
                    for( int i = sqlResultNodes.size() - 2; i >= 0; i-- )
                    {
                        last = new BinaryNode( 112, sqlResultNodes.get( i ), last, new SourcePosition( 0, 0, 0, 0 ) );
                    }
                    value = last;
                }

                result.setSqlResult( answer.toString() );
            }
            else
            {
                try
                {
                    // With a single operand, every ReportException is recorded rather than only
                    // -150, and nothing is rethrown.
                    result.setSqlResult( toSql( formula, sSyntaxType, datetimeInString, boolToNumber ) );
                }
                catch( ReportException ex )
                {
                    result.addPartExceptions( ex );
                }
            }
        }
        return result;
    }

    private void collectOperands( Evaluable e, List<Evaluable> collection )
    {
        // "and combined" elemente sollen nicht auf Nodes stehen sondern in der Liste der Collection
        // die Left/Right-Operanden müssen ebenfalls untersucht werden ob sie AndNodes sind
        if( e instanceof BinaryNode && ((BinaryNode)e).getOperator() == 112 )
        {
            final BinaryNode and = (BinaryNode)e;
            collectOperands( and.getLeft(), collection );
            collectOperands( and.getRight(), collection );
        }
        else
        {
            collection.add( e );
        }
    }

    /**
     * Liefert den internen Knoten
     */
    public Evaluable getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return value != null ? value.toString() : "null";
    }

    /**
     * Setzen der LokalenVariable
     *
     * @param localVariable
     *            die lokale Variable
     */
    public void setLocalVariable( LocalVariable localVariable )
    {
        this.localVariable = localVariable;
    }

    @Override
    public Node2[] getChildren()
    {
        List coll = new ArrayList<>();
        this.collectChildren( this.value, coll );
        if( coll.size() > 0 )
        {
            // When there are no children, the method returns null rather than an empty array.
            return (Node2[])coll.toArray( new Node2[coll.size()] );
        }
        return null;
    }
}
