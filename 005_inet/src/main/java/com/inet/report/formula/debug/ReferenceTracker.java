package com.inet.report.formula.debug;

import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FormulaEngines;
import com.inet.report.FormulaRange;
import com.inet.report.ReportException;
import com.inet.report.SpecialField;
import com.inet.report.formula.EvaluationContext;
import com.inet.report.formula.Expression;
import com.inet.report.formula.FormulaEngine;
import com.inet.report.formula.FormulaEvaluator2;
import com.inet.report.formula.FormulaIterator;
import com.inet.report.formula.FormulaReferenceMap;
import com.inet.report.formula.ParameterReference;
import com.inet.report.formula.ast.Assignable;
import com.inet.report.formula.ast.FieldNode;
import com.inet.report.formula.ast.FunctionNode;
import com.inet.report.formula.ast.ParameterList;
import com.inet.report.formula.ast.VariableNode;
import com.inet.report.formula.number.NumberArithmetic;
import com.inet.report.formula.userfunctions.UserFunction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A reference tracker to find variables and other references used by a formula or function.
 */
public class ReferenceTracker implements Serializable
{

    /**
     * The kind of the reference found.
     */
    public static enum ReferenceKind
    {
        /** A variable. */
        variable,

        /** A database field. */
        databaseField,

        /** A formula field. */
        formula,

        /** A group field. */
        group,

        /** A prompt field. */
        prompt,

        /** A summary field. */
        summary,

        /** An SQL field. */
        sqlField,

        /** A special field like page number or print date. */
        special,
    }

    /**
     * Observe the reference list and get notified after a scan of a formula.
     */
    public interface ReferenceObserver
    {
        /**
         * Called by a {@link ReferenceTracker} when a scan added no new reference.
         */
        void onReferenceDeactivated();

        /**
         * Called by a {@link ReferenceTracker} when a scan added a new reference.
         */
        void onReferenceActivated();
    }

    /**
     * Returned by a {@link TrackedReference} whose value is not available.
     */
    public static final Object UNSET = new Object();

    /**
     * Transient and filled lazily by getFormulaEngine, so it is rebuilt after deserialization.
     */
    private transient FormulaEvaluator2 formulaEngine;

    /**
     * Only the key set is used. The field is transient, so it is null after deserialization and
     * notifyListeners then does nothing.
     */
    private transient Map<ReferenceObserver, Object> listeners;

    /**
     * The references that we have found. The key is built from the kind and the name of the reference. This removes duplicate references to same
     * node or usage in several formulas (like global variables).
     */
    private Map<String, TrackedReference> references = new HashMap<>();

    /**
     * The engine of the formulas.
     */
    private Engine engine;

    /**
     * Read the serialized state.
     * 
     * @param in {@link ObjectInputStream}
     * @throws ClassNotFoundException if a class of the serialized state is not found
     * @throws IOException if reading fails
     */
    private void readObject( ObjectInputStream in ) throws ClassNotFoundException, IOException
    {
        in.defaultReadObject();
    }

    /**
     * Write the serialized state.
     * 
     * @param in {@link ObjectOutputStream}
     * @throws IOException if writing fails
     */
    private void writeObject( ObjectOutputStream in ) throws IOException
    {
        in.defaultWriteObject();
    }

    /**
     * Notify all listeners about reference state change.
     * 
     * @param used Whether new references were added.
     */
    private void notifyListeners( boolean used )
    {
        // The listener map may be absent, for example after deserialization.
        if( listeners == null )
        {
            return;
        }
        for( ReferenceObserver obs : listeners.keySet() )
        {
            if( used )
            {
                obs.onReferenceActivated();
            }
            else
            {
                obs.onReferenceDeactivated();
            }
        }
    }

    private FormulaEvaluator2 getFormulaEngine()
    {
        if( formulaEngine == null )
        {
            formulaEngine = FormulaEngines.getEvaluator( engine );
        }
        return formulaEngine;
    }

    /**
     * Extract references from a formula and add them to the reference tracker. All references are marked as unused first, so if info is
     * <code>null</code> all references are unused.
     * 
     * @param info the aggregation of all formula information from which we can take out formula, type, null and context as well as the function.
     */
    public void updateFromFormula( FormulaInfo info )
    {
        // Every reference is reset to unused first. A null info, or a ReportException below,
        // therefore leaves all references unused and notifies no listener.
        for( TrackedReference ref : references.values() )
        {
            ref.used = false;
        }
        if( info == null )
        {
            return;
        }
        try
        {
            FormulaEngine f = getFormulaEngine().createFormulaContext( info.getFormula(), info.isSpecialSyntax(), info.getFormulaType(), info.getNullBehavior(),
                    info.getContext(), info.getCurrentField() );
            f.setFlagged( true );
            f.setOptimizerOverride( info.getFunction() );
            // For an optimized function the stored tree is dropped, so parseFormula builds a new
            // tree whose value types are then resolved before scanning.
            if( info.getFunction().isOptimized() )
            {
                info.getFunction().setFormulaTree( null );
                f.parseFormula();
                f.resolveValueType( false );
            }
            collectReferences( f, info.getName(), f.getFormulaTree() );
        }
        catch( ReportException re )
        {
            // we ignore errors here.
        }
    }

    /**
     * Add all references found on this formula and adds them to this reference list.
     * 
     * @param context the context for the current formula or functions.
     * @param formulaName name of the current formula.
     * @param expr the formula to search in.
     * @throws ReportException in the case of an error.
     */
    protected void collectReferences( EvaluationContext context, String formulaName, Expression expr ) throws ReportException
    {
        // Holds nodes and fields already handled in this scan, so a variable or field used several
        // times is tracked once.
        Set<Object> found = new HashSet<>();
        if( expr == null )
        {
            return;
        }
        FormulaIterator it = new FormulaIterator<>( expr, Assignable.class );
        boolean listenerUpdatePending = false;
        while( it.hasNext() )
        {
            Assignable a = (Assignable)it.nextMatch();
            if( found.contains( a ) )
            {
                continue;
            }
            // Variables with scope 0 and parameter references are keyed with the formula name.
            // getReference must apply the same rule to find them again.
            listenerUpdatePending |= trackReference( a, (a instanceof VariableNode && ((VariableNode)a).getScope() == 0)
                    || a instanceof ParameterReference, formulaName, context );
            found.add( a );
        }
        // Parameter references are scanned only when there is no context or the context declares
        // parameters.
        if( context == null || context.hasParameters() )
        {
            it = new FormulaIterator<>( expr, ParameterReference.class );
            while( it.hasNext() )
            {
                ParameterReference a = (ParameterReference)it.nextMatch();
                if( found.contains( a ) )
                {
                    continue;
                }
                listenerUpdatePending |= trackReference( a, true, formulaName, context );
                found.add( a );
            }
        }
        // now check for field references.
        it = new FormulaIterator<>( expr, FieldNode.class );
        while( it.hasNext() )
        {
            FieldNode f = (FieldNode)it.nextMatch();
            // An unresolved field node holds only a name. Asking for its value type resolves it,
            // and the cast below relies on that.
            if( !(f.getFieldOrName() instanceof Field) )
            {
                f.getValueType( context ); // force field resolving.
            }
            Field field = (Field)f.getFieldOrName();
            if( found.contains( field ) )
            {
                continue;
            }
            listenerUpdatePending |= trackField( found, field, buildFieldKey( field ) );
        }
        // now check for special fields hidden in function calls.
        it = new FormulaIterator<>( expr, FunctionNode.class );
        while( it.hasNext() )
        {
            Field field = findSpecialField( (FunctionNode)it.nextMatch() );
            if( field != null && !found.contains( field ) )
            {
                listenerUpdatePending |= trackField( found, field, buildFieldKey( field ) );
            }
        }

        // Listeners are called once per scan: activated if any new key was added, otherwise
        // deactivated.
        notifyListeners( listenerUpdatePending );
    }

    /**
     * Track a field reference found in the formula.
     * 
     * @param found the list of references we've scanned to search for local variable references.
     * @param field the field.
     * @param key the key of this field.
     * @return <code>true</code> when a new field was added. This flags our caller to notify its listeners.
     */
    @SuppressWarnings( "unchecked" )
    private boolean trackField( Set<Object> found, Field field, String key )
    {
        boolean updated = false;
        TrackedReference ref = references.get( key );
        updated = ref == null;
        if( ref != null )
        {
            Object oldValue = ref.resolveValue( null );
            int oldValueType = ref.getValueType();
            // bindField resets the value to a type default and clears hasValue. The previous value
            // is restored only if the type is unchanged and a value was available.
            ref.bindField( field );
            if( ref.valueType == oldValueType && oldValue != ref.value && oldValue != UNSET )
            {
                ref.assignValue( oldValue, null );
            }
        }
        else
        {
            ref = new TrackedReference();
            ref.bindField( field );
        }
        ref.used = true;
        references.put( key, ref );
        found.add( field );
        return updated;
    }

    /**
     * Collect and set references for the given parameters and context.
     * 
     * @param parameters the parameter list for the current context.
     * @param formulaName name of the (probably empty) formula we're evaluating.
     * @param context the context in which we are currently operating.
     */
    void refreshReferences( ParameterList parameters, String formulaName, EvaluationContext context )
    {
        // A non-function context passes null, so all references are first marked unused and
        // nothing is scanned by updateFromFormula.
        UserFunction fu = context.getUserFunction();
        updateFromFormula( fu != null ? new FormulaInfo( fu ) : null );
        try
        {
            // The context must be a FormulaEngine, otherwise this cast fails.
            collectReferences( context, formulaName, ((FormulaEngine)context).getFormulaTree() );
            if( fu != null )
            {
                collectReferences( context, formulaName, fu.getFormulaTree() );
            }
        }
        catch( ReportException e )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( e );
            }
        }
        boolean listenerPending = false;
        for( ParameterList.Parameter param : parameters.getParameters() )
        {
            // Removing the key forces a fresh binding, so a parameter keeps no value from an
            // earlier call. trackReference then reports it as added, and listeners are activated
            // whenever there is at least one parameter.
            references.remove( buildVariableKey( param.getVariable(), true, formulaName ) );
            listenerPending |= trackReference( param.getVariable(), true, formulaName, context );
        }
        notifyListeners( listenerPending );
    }

    /**
     * Track a reference found in a formula and add or update it.
     * 
     * @param node the node to track
     * @param local whether this node is a local or global reference (local = specific to formula).
     * @param formulaName name of the current formula.
     * @param context the context for the formula or function being scanned.
     * @return <code>true</code> when a new variable reference was added. This flags our caller to notify its listeners.
     */
    @SuppressWarnings( "unchecked" )
    private boolean trackReference( Assignable node, boolean local, String formulaName, EvaluationContext context )
    {
        boolean added = false;
        String key = buildVariableKey( node, local, formulaName );
        TrackedReference ref = references.get( key );
        added = ref == null;
        if( ref != null )
        { // keep the old value if the value type did not change
            // The old value and hasValue are read before bind, which replaces both node and type.
            Object oldValue = ref.resolveValue( context );
            boolean hasValue = ref.hasValue;
            int oldValueType = ref.getValueType();
            ref.bind( node, context );
            if( ref.valueType == oldValueType && hasValue )
            {
                ref.assignValue( oldValue, context );
            }
        }
        else
        {
            ref = new TrackedReference();
            ref.bind( node, context );
            // Only new local variables are prepared. Failures are only logged in debug mode, and
            // the reference is kept anyway.
            if( local && !(node instanceof ParameterReference) )
            {
                try
                {
                    node.prepare( context );
                }
                catch( ReportException e )
                {
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( e );
                    }
                }
            }
        }
        ref.used = true;
        references.put( key, ref );
        return added;
    }

    /**
     * Get the special field that a function call stands for.
     * 
     * @param fn the function node.
     * @return the special field, <code>null</code> if the function does not stand for a special field.
     */
    private Field findSpecialField( FunctionNode fn )
    {
        // Maps function symbols to special field indexes of this engine. Unknown symbols and
        // lookup errors give null.
        int functionSymbol = fn.getFunctionSymbol();
        try
        {
            switch( functionSymbol )
            {
                case 1225:
                    return engine.getFields().getSpecialField( 7 );
                case 1226:
                    return engine.getFields().getSpecialField( 9 );
                case 1227:
                    return engine.getFields().getSpecialField( 17 );
                case 1228:
                    return engine.getFields().getSpecialField( 6 );
                case 1229:
                    return engine.getFields().getSpecialField( 8 );
                case 1230:
                    return engine.getFields().getSpecialField( 12 );
                case 1231:
                    return engine.getFields().getSpecialField( 13 );
                case 1235:
                    return engine.getFields().getSpecialField( 18 );
                case 1240:
                    return engine.getFields().getSpecialField( 0 );
                case 1241:
                    return engine.getFields().getSpecialField( 1 );
                case 1242:
                    return engine.getFields().getSpecialField( 2 );
                case 1243:
                    return engine.getFields().getSpecialField( 3 );
                case 1244:
                    return engine.getFields().getSpecialField( 4 );
                case 1245:
                    return engine.getFields().getSpecialField( 5 );
                case 1246:
                    return engine.getFields().getSpecialField( 10 );
                case 1247:
                    return engine.getFields().getSpecialField( 11 );
                case 1248:
                    return engine.getFields().getSpecialField( 14 );
                case 1249:
                    return engine.getFields().getSpecialField( 15 );
                case 1250:
                    return engine.getFields().getSpecialField( 16 );
            }
        }
        catch( ReportException e )
        {
            return null;
        }
        return null;
    }

    /**
     * Get the tracked reference for given expression. If the reference is not in our list, do nothing.
     * 
     * @param expr the expression (variable or field) to query
     * @param formulaName name of the current formula, <code>null</code> for global or field.
     * @return The TrackedReference for that field, null if not found.
     */
    public TrackedReference getReference( Expression expr, String formulaName )
    {
        if( expr instanceof ParameterReference )
        {
            return references.get( buildVariableKey( (ParameterReference)expr, true, formulaName ) );
        }
        if( expr instanceof VariableNode )
        {
            VariableNode node = (VariableNode)expr;
            // Uses the same local/global rule as collectReferences, so the keys match.
            return references.get( buildVariableKey( node, node.getScope() == 0, formulaName ) );
        }
        if( expr instanceof FieldNode )
        {
            // Assumes the field node was already resolved to a Field, as collectReferences does.
            return references.get( buildFieldKey( (Field)((FieldNode)expr).getFieldOrName() ) );
        }
        if( expr instanceof FunctionNode )
        {
            Field f = findSpecialField( (FunctionNode)expr );
            if( f != null )
            {
                return references.get( buildFieldKey( f ) );
            }
        }
        return null;
    }

    /**
     * Create a <code>String</code> key uniquely identifying a field.
     * 
     * @param f the field.
     * @return the key for the field, excluding the use count
     */
    private String buildFieldKey( Field f )
    {
        ReferenceKind kind;
        // Type codes map as in bindField, and any type not listed counts as a database field. The
        // key looks like "formula_##_Total".
        switch( f.getType() )
        {
            case 13:
                kind = ReferenceKind.formula;
                break;
            case 16:
                kind = ReferenceKind.prompt;
                break;
            case 11:
                kind = ReferenceKind.summary;
                break;
            case 10:
                kind = ReferenceKind.special;
                break;
            case 17:
                kind = ReferenceKind.sqlField;
                break;
            case 12:
                kind = ReferenceKind.group;
                break;
            default:
                kind = ReferenceKind.databaseField;
        }
        return kind.name() + "_##_" + f.getName();
    }

    /**
     * Create a <code>String</code> key uniquely identifying a variable.
     * 
     * @param local whether this is a query for local or global variable.
     * @param node the node to track.
     * @param formulaName name of the current formula, <code>null</code> for global (except for parameters which are local).
     * @return the key for the variable, excluding the use count
     */
    private String buildVariableKey( Assignable node, boolean local, String formulaName )
    {
        // Local keys include the formula name, so same-named locals of two formulas stay apart, as
        // in "variable_##_F1_##_x" versus "variable_##_x". A null formula name is written as
        // "null".
        if( local )
        {
            return ReferenceKind.variable + "_##_" + formulaName + "_##_" + node.getName();
        }
        return ReferenceKind.variable + "_##_" + node.getName();
    }

    /**
     * Build a <code>String</code> listing the used references.
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        for( Map.Entry<String, TrackedReference> entry : references.entrySet() )
        {
            // Only references marked used in the last scan are listed.
            if( entry.getValue().used )
            {
                if( builder.length() > 0 )
                {
                    builder.append( '\n' );
                }
                builder.append( entry.getValue().getName() ).append( " = " ).append( entry.getKey() );
            }
        }
        return builder.length() > 0 ? builder.toString() : "No active references";
    }

    /**
     * Represents the tracking information for one single reference. This can be either a local variable, global, a db field or a special field like page number, etc.
     */
    public class TrackedReference implements Serializable, Comparable
    {
        private ReferenceKind kind;

        private int valueType;

        private int specialType;

        private String name;

        private Object value;

        private Assignable node;

        private boolean used = true;

        private boolean hasValue = false;

        /**
         * Bind the reference to a variable instance.
         * 
         * @param node the variable or parameter node.
         * @param context the context to use.
         */
        @SuppressWarnings( "unchecked" )
        private void bind( Assignable node, EvaluationContext context )
        {
            kind = ReferenceKind.variable;
            valueType = node.getValueType( context );
            name = node.getName();
            this.node = node;
            // Reads the current value of the new node right away.
            resolveValue( context );
        }

        /**
         * Bind the reference to a field value.
         * 
         * @param field The field.
         */
        private void bindField( Field field )
        {
            switch( field.getType() )
            {
                case 13:
                    kind = ReferenceKind.formula;
                    break;
                case 16:
                    kind = ReferenceKind.prompt;
                    break;
                case 11:
                    kind = ReferenceKind.summary;
                    break;
                case 10:
                    kind = ReferenceKind.special;
                    specialType = ((SpecialField)field).getSpecialType();
                    break;
                case 17:
                    kind = ReferenceKind.sqlField;
                    break;
                case 12:
                    kind = ReferenceKind.group;
                    break;
                case 14:
                    kind = ReferenceKind.databaseField;
                    break;

            }
            valueType = field.getValueType();
            name = field.getName();
            // A field's default value is only a placeholder for its type. getValue reports nothing
            // until a value is assigned.
            hasValue = false;
            // Flag 0x80 yields a range and 0x100 an array, and both together an array of ranges.
            // For example type 0x186 gives an array holding one range of base type 6.
            if( (valueType & 0x180) == 0x180 )
            { // array of ranges
                value = new Object[] { new FormulaRange( defaultValue( valueType ), defaultValue( valueType ) ) };
            }
            else if( (valueType & 0x80) != 0 )
            {
                value = new FormulaRange( defaultValue( valueType ), defaultValue( valueType ) );
            }
            else if( (valueType & 0x100) != 0 )
            {
                value = new Object[] { defaultValue( valueType ) };
            }
            else
            {
                value = defaultValue( valueType );
            }
        }

        /**
         * Get the default value for the type represented by this reference.
         * 
         * @return the default value
         */
        private Object defaultValue( int type )
        {
            // The mask drops the range and array flags, so for example 0x186 and 6 get the same
            // default.
            switch( valueType & 0x7f )
            {
                case 6:
                    return NumberArithmetic.createNumber( 0.0, false );
                case 7:
                    return NumberArithmetic.createNumber( 0.0, true );
                case 8:
                    return Boolean.TRUE;
                case 9:
                    return new Date();
                case 10:
                    return new java.sql.Date( new Date().getTime() );
                case 11:
                    return "";
                case 14:
                    return new byte[0];
                case 15:
                    return new Timestamp( 0L );
                case 1024:
                    return null;
            }
            return null;
        }

        /**
         * Return the value type of this field.
         * 
         * @return the value type
         */
        public int getValueType()
        {
            return valueType;
        }

        /**
         * Return the name of the field.
         * 
         * @return the name
         */
        public String getName()
        {
            return name;
        }

        /**
         * Return the reference kind represented by this tracked reference.
         * 
         * @return The kind of the reference.
         */
        public ReferenceKind getKind()
        {
            return kind;
        }

        /**
         * Sort by usage first, then sort by kind, then by name.
         * 
         * @param o2 reference to compare with, must be another {@link TrackedReference} instance.
         * @return an integer < 0 if this one is less than the other, 0 if they are equal, > 0 if this is greater than the other.
         */
        public int compareWith( TrackedReference o2 )
        {
            if( o2.used != used )
            {
                // Negated so that used references sort before unused ones.
                return -Boolean.compare( used, o2.used );
            }
            int c = Integer.compare( kind.ordinal(), o2.kind.ordinal() );
            if( c != 0 )
            {
                return c;
            }
            return name.compareTo( o2.name );
        }

        /**
         * Get the current value of this reference (if any), or <code>null</code> if no value is available.
         * 
         * @return the value of this reference, or <code>null</code>.
         */
        public Object getValue()
        {
            // Returns null rather than UNSET when no value is available.
            return hasValue ? resolveValue( null ) : null;

        }

        /**
         * Resolve the current value of the referenced variable.
         * 
         * @param context The context to use.
         * @return the value for the variable, {@link ReferenceTracker#UNSET} if no value is available.
         */
        @SuppressWarnings( "unchecked" )
        Object resolveValue( EvaluationContext context )
        {
            // A VariableNode is reread on every call, but its value is returned only once hasValue
            // is set.
            if( node instanceof VariableNode )
            {
                value = node.getValue( context );
            }
            else if( context != null && getKind() == ReferenceKind.variable )
            {
                // A local value is fetched from the context only once. Later calls return the
                // cached value.
                if( !hasValue )
                {
                    FormulaReferenceMap locals = context.getLocalVariables();
                    if( locals == null )
                    {
                        // Inside this branch hasValue is false, so a context without local
                        // variables yields null, not UNSET.
                        return hasValue ? value : null;
                    }
                    VariableNode var = locals.get( node.getName() );
                    if( var != null )
                    {
                        value = var.getValue( context );
                        hasValue = true;
                    }
                }
            }
            return hasValue ? value : UNSET;
        }

        /**
         * Set a new value for this variable.
         * 
         * @param value The value to assign to the variable.
         */
        public void setValue( Object value )
        {
            assignValue( value, null );
        }

        /**
         * Effectively assign the value (if possible) to the node.
         * 
         * @param value The new value.
         * @param context the context to use.
         */
        @SuppressWarnings( { "rawtypes", "unchecked" } )
        void assignValue( Object value, EvaluationContext context )
        {
            // Set before any target is found, so the value counts as available even if no local
            // variable receives it.
            hasValue = true;
            if( node instanceof VariableNode )
            {
                // Variable nodes are written without a context. Other references keep the value
                // themselves and push it into a local variable of the same name if the context has
                // one.
                node.setValue( value, null );
            }
            else
            {
                this.value = value;
                if( context == null || getKind() != ReferenceKind.variable )
                    return;
                FormulaReferenceMap locals = context.getLocalVariables();
                if( locals == null )
                    return;
                VariableNode var = locals.get( node.getName() );
                if( var != null )
                {
                    var.setValue( value, context );
                }
            }
        }

        /**
         * True if this variable is used in a formula.
         * 
         * @return true if used.
         */
        public boolean isUsed()
        {
            return used;
        }

        @Override
        public int hashCode()
        {
            // Consistent with equals, because equal references share kind and name. used is not
            // part of the hash.
            return name.hashCode() + kind.hashCode();
        }

        @Override
        public boolean equals( Object obj )
        {
            if( !(obj instanceof TrackedReference) )
            {
                return false;
            }
            // Equality follows compareWith, so two references differing only in used are not
            // equal.
            return compareWith( (TrackedReference)obj ) == 0;
        }

        /**
         * Build a <code>String</code> describing this {@link TrackedReference}.
         */
        @Override
        public String toString()
        {
            return "Ref to " + getKind() + " \"" + getName() + "\", " + (isUsed() ? "used" : "unused") + ", value = " + getValue();
        }

        @Override
        public int compareTo( Object o )
        {
            return compareWith( (TrackedReference)o );
        }
    }
}
