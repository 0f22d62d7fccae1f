package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.IFormulaRunner;
import com.inet.report.i18n.ErrorCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sequence of {@link Evaluable}s where the result is the last . Also known as (a, b; c, d; e)
 * 
 * @see Loop
 */
public class Sequence extends EvaluableBase implements Serializable {

    private Evaluable[] lines;
    private Object value;
    private boolean exit;
    /**
     * Holds one type per line, at the same index as lines. eval reads it for each line outside
     * basic syntax.
     */
    private int[] recentValueTypes;
    /**
     * MIN_VALUE means the type is not yet computed. -1 means it was computed and is unknown.
     */
    private int recentEffectiveType = Integer.MIN_VALUE;
    private boolean isInLoop;

    /**
     * create a new sequence
     */
    public Sequence() {
        super( null );
        lines = new Evaluable[0];
        recentValueTypes = new int[0];
        value = null;
        exit = false;
    }

    /**
     * Append a line to this sequence.
     * 
     * @param line the line to append
     */
    public void append( Evaluable line ) {
        // The array grows by exactly one per append, copying all existing lines.
        Evaluable[] tmp = new Evaluable[lines.length + 1];
        System.arraycopy( lines, 0, tmp, 0, lines.length );
        tmp[lines.length] = line;
        lines = tmp;
        // no need to copy the values. the types will be set new from getValueType
        recentValueTypes = new int[lines.length];
        Arrays.fill( recentValueTypes, 0, recentValueTypes.length, Integer.MIN_VALUE );
        recentEffectiveType = Integer.MIN_VALUE;
    }

    /**
     * Determines the value types of all lines. The type of this sequence is the type of the last line
     * that does not have the null type.
     * 
     * @param runner {@inheritDoc}
     */
    @Override
    public int getValueType( IFormulaRunner runner ) throws ReportException {
        // In the design environment the types are recomputed on every call instead of using the
        // cache.
        if( recentEffectiveType == Integer.MIN_VALUE || runner.isDesignEnvironment() ) {
            int effective = -1;
            // Set before the loop, so an early return leaves the cache at unknown (-1) rather than
            // at "not computed".
            recentEffectiveType = effective;
            Evaluable assignmentOperation = null;
            boolean mergedTypes = false; // need to check if hidden value assignments can be allowed
            for( int i = 0; i < lines.length; i++ ) {
                if( lines[i] == null ) {
                    return -1;
                }
                int type = lines[i].getValueType( runner );
                recentValueTypes[i] = type;
                // The first line's type seeds the result even when it is 0, so a sequence of only
                // null-typed lines reports 0.
                if( effective == -1 ) {
                    effective = type;
                }
                if( type == -1 ) { // invalid component, type is unknown
                    return -1;
                }
                if( type != 0 ) { // ignore null components
                    // A non-null line after a void comparison means the comparison's boolean
                    // result would be hidden by a later value.
                    if( assignmentOperation != null ) {
                        mergedTypes = true;
                    }
                    effective = type;
                }
                if( runner.isDesignEnvironment() && type == 8 && ASTUtils.isVoidComparison( lines[i] ) ) {
                    assignmentOperation = lines[i];
                }
            }

            // A void comparison is rejected when a later line overrides its result, or when the
            // sequence runs inside a loop.
            if( assignmentOperation != null && (mergedTypes || isInLoop) ) {
                throw FormulaException.create( ErrorCode.AssignmentTypo, ((Operation)assignmentOperation).getPosition() );
            }
            // No lines means type 0, regardless of the -1 seed.
            if( lines.length == 0 ) {
                // Sequence without content is an empty operation which can be an if then or an FOR loop
                effective = 0;
            }
            recentEffectiveType = effective;
        }
        return recentEffectiveType;
    }

    /**
     * Returns the number of elements in this sequence.
     * 
     * @return the number of elements in this sequence.
     */
    public int size() {
        return lines.length;
    }

    /**
     * {@inheritDoc}
     * 
     * @return the value of the last {@link #append(Evaluable)}
     */
    @Override
    public Object eval( IFormulaRunner runner ) throws ReportException {
        exit = false;
        Object ret = null;
        // Fills recentValueTypes before they are indexed below. This step is skipped under default
        // null behavior.
        if( recentEffectiveType == Integer.MIN_VALUE && !runner.isDefaultNullBehavior() ) {
            getValueType( runner );
        }
        // i advances only while exit is unset. Once exit is set, the loop ends through the break.
        for( int i = 0; i < lines.length; ) {
            Evaluable line = lines[i];
            if( !exit ) {
                if( line != null ) {
                    if( runner.isBasicSyntax() ) {
                        ret = line.eval( runner );
                    } else {
                        // basic syntax has a more direct number handling
                        ret = ASTUtils.getEvalValue( line,
                                line instanceof EvaluableInternal ? ((EvaluableInternal)line).getPosition() : this.getPosition(),
                                recentValueTypes[i], runner );
                    }
                }
                // a line that returns NOTHING keeps the previous value
                if( ret != Objekt.NOTHING ) {
                    // value is a field, so it persists across eval calls. If every line yields
                    // NOTHING, the result of the previous eval is returned.
                    value = ret;
                }
                i++;
                continue;
            }
            exit = false; // it is ok to exit the formula completely
            for( int j = 0; j < lines.length; j++ ) {
                // need to reset the flags in the exited loops or IFs
                if( line instanceof Loop ) {
                    ((Loop)line).setExit( false );
                }
                if( line instanceof Sequence ) {
                    ((Sequence)line).exit = false;
                }
            }
            break;
        }
        return value;
    }

    @Override
    public void checkContext(IFormulaRunner runner, int referencePoint ) throws ReportException {
        if( lines != null ) {
            for( Evaluable line : lines ) {
                line.checkContext(runner, referencePoint );
            }
        }
    }

    @Override
    public int getEvaluateTime(IFormulaRunner runner ) throws ReportException {
        if( lines == null ) {
            return 0;
        }
        int time = 0;
        for( int i = 0, size = lines.length; i < size; i++ ) {
            if( lines[i] != null ) {
                int evaluateTime = lines[i].getEvaluateTime(runner );
                if( evaluateTime > time ) {
                    time = evaluateTime;
                }
                // 2 is the highest evaluate time, so the maximum cannot grow further.
                if( time == 2 ) { // highest evaluate time, no need to check further
                    break;
                }
            }
        }
        return time;
    }

    /**
     * @return the text of this formula
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append( '(' );
        for( int i = 0; i < lines.length; i++ ) {
            sb.append( lines[i] ).append( ";\n" );
        }
        sb.append( ')' );
        return sb.toString();
    }

    @Override
    public String toSql(IFormulaRunner runner, SqlSyntax syntax, boolean userComment, boolean isNativeSql ) throws ReportException {
        String res = "";
        for( int i = 0; i < lines.length; i++ ) {
            // Each line overwrites res, so only the last line's SQL is returned.
            res = lines[i].toSql(runner, syntax, userComment, false );
        }
        return res;
    }

    @Override
    Evaluable optimizeInternal(IFormulaRunner runner ) throws ReportException {
        int length = lines.length;
        // Makes sure the type cache is filled before the lines are replaced by their optimized
        // forms.
        if( recentEffectiveType == Integer.MIN_VALUE && !runner.isDefaultNullBehavior() ) {
            getValueType( runner );
        }
        boolean returnValue = false;
        for( int i = 0; i < length; i++ ) {
            Evaluable line = lines[i];
            if( line != null ) {
                lines[i] = line.optimize(runner );
                if( lines[i] != null ) {
                    returnValue = false;
                }
            }
        }
        return returnValue ? null : this;
    }

    @Override
    EvaluableBase duplicate() {
        Sequence sequence = new Sequence();
        sequence.exit = exit;
        // Shallow copy: the duplicate gets its own array but shares the line objects.
        sequence.lines = lines != null ? Arrays.copyOf(lines, lines.length ) : null;
        sequence.recentEffectiveType = recentEffectiveType;
        sequence.recentValueTypes = recentValueTypes != null ? Arrays.copyOf(recentValueTypes, recentValueTypes.length ) : null;
        sequence.value = value;
        return sequence;
    }

    @Override
    public void setReferencing(IFormulaRunner runner) throws ReportException {
        if( lines == null ) {
            return;
        }
        for( int i = 0; i < lines.length; i++ ) {
            lines[i].setReferencing(runner);
        }
    }

    /**
     * @return the lines
     */
    public Evaluable[] getLines() {
        return lines;
    }

    /**
     * @param exit the exit to set
     */
    void setExit( boolean exit ) {
        this.exit = exit;
    }

    @Override
    public EvaluableInternal[] getParameters() {
        List<EvaluableInternal> list = new ArrayList<>();
        addEvaluables( lines, list );
        if( list.size() > 0 ) {
            return list.toArray( new EvaluableInternal[list.size()] );
        }
        // Returns null rather than an empty array when no line contributes an evaluable.
        return null;
    }

    /**
     * Marks this sequence as part of a {@link Loop}.
     * @param forLoop not evaluated, the sequence is always marked
     */
    public void setInForLoop(boolean forLoop) {
        isInLoop = true;
    }
    
}
