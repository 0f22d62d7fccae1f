/*
 * Keeps a table from string keys to FormulaReference entries, so a debugger can show and edit
 * variables and report fields whether or not the current formula uses them. update and
 * refreshReferences first mark every entry unused. They then walk a formula's AST through
 * collectReferences, which registers each variable, summary field and special field it meets and
 * marks it used. Entries that already exist are rebound, and their old value is kept when the
 * value type is unchanged. Change listeners get structureChanged when a walk creates a new key and
 * valueChanged otherwise. Text typed by the user is turned into values through a formula evaluator
 * obtained lazily from the engine.
 */
package com.inet.report.formula.debug;

import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FormulaRange;
import com.inet.report.GroupContainer;
import com.inet.report.ReportException;
import com.inet.report.SpecialField;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.Evaluation;
import com.inet.report.formula.ExpressionEvaluation;
import com.inet.report.formula.FormulaEvaluator;
import com.inet.report.formula.NodeIterator;
import com.inet.report.formula.VariableMap;
import com.inet.report.formula.VariableReference;
import com.inet.report.formula.ast.LocalVariable;
import com.inet.report.formula.ast.NamedVariable;
import com.inet.report.formula.ast.ParameterDeclarations;
import com.inet.report.formula.ast.SpecialFieldNode;
import com.inet.report.formula.ast.SummaryNode;
import com.inet.report.formula.number.FormulaNumber;
import com.inet.report.formula.userfunctions.UserFunction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Holds a table of all report elements and variables so they can be inspected and changed at a debug point, even if not
 * used in the current formula.
 * 
 * Keys for references are the reference type and the name, separated by "_##_".
 * 
 * References are parsed via a shared Evaluator.
 *
 */
public class DebugReferences implements Serializable {

    /**
     * Name of the Engine meta data entry for this table; it differs from the callback's key, so
     * both can be stored side by side.
     */
    public static final String ENGINE_META_KEY = "ReferencesTable";

    /**
     * Sentinel returned by resolveValue when no value has been assigned. It is compared by
     * identity, so it cannot be confused with a real value, including null.
     */
    public static final Object REFERENCE_NOT_SET = new Object();

    /**
     * The declaration order matters: compareTo sorts by ordinal, so variables come before database
     * fields and so on. The constant names also form the first segment of every key.
     */
    public enum REFERENCE_TYPE {
        variable, databaseField, formula, group, prompt, summary, sqlField, special
    }

    /**
     * Implementers are informed when the references change.
     */
    public interface ReferencesChangeListener {
        /**
         * Called if the references were updated without adding new references.
         */
        void valueChanged();

        /**
         * Called if new references were added.
         */
        void structureChanged();
    }

    /**
     * A reference to a variable or report field that formulas can read and change in the debugger, independent of
     * the AST's used in the formulas.
     *
     */
    public class FormulaReference implements Serializable, Comparable<FormulaReference> {
        /**
         * Set by bindNode or by setFromField; together with name it drives hashCode, equals and
         * ordering.
         */
        private REFERENCE_TYPE refType;
        /**
         * The low 7 bits hold the base type named by getValueTypeString; 0x80 flags a range and
         * 0x100 flags an array.
         */
        private int valueType;
        /**
         * Only setFromField assigns this, and only for special fields; other references keep 0.
         */
        private int specialType;
        private String name;
        /**
         * Cached or default value. For LocalVariable nodes the live value sits in the node and is
         * copied here on each resolve.
         */
        private Object value;
        /**
         * Stays null for field references, so the LocalVariable branches in resolveValue and
         * assignValue never apply to them.
         */
        private NamedVariable node;
        /**
         * Starts true, so a reference created during a walk counts as used; update clears it
         * before each new walk.
         */
        private boolean used = true;
        /**
         * Tells an assigned value apart from a default; while false, getValue returns null and
         * resolveValue returns REFERENCE_NOT_SET.
         */
        private boolean valueSet = false;

        /**
         * Turns this into a variable reference for the node, takes type and name from it, and then
         * pulls the current value through the context.
         */
        private void bindNode( NamedVariable node, EvalContext context ) {
            refType = REFERENCE_TYPE.variable;
            valueType = node.getValueType( context );
            this.name = node.getName();
            this.node = node;
            resolveValue( context );
        }

        /**
         * Field type codes not listed in the switch leave refType unchanged. Every call replaces
         * the value with a fresh default shaped by the range and array flags.
         */
        private void setFromField( Field node ) {
            switch( node.getType() ) {
                case 14:
                    refType = REFERENCE_TYPE.databaseField;
                    break;
                case 13:
                    refType = REFERENCE_TYPE.formula;
                    break;
                case 12:
                    refType = REFERENCE_TYPE.group;
                    break;
                case 16:
                    refType = REFERENCE_TYPE.prompt;
                    break;
                case 11:
                    refType = REFERENCE_TYPE.summary;
                    break;
                case 17:
                    refType = REFERENCE_TYPE.sqlField;
                    break;
                case 10:
                    refType = REFERENCE_TYPE.special;
                    specialType = ((SpecialField)node).getSpecialType();
                    break;
                default:
                    break;
            }
            valueType = node.getValueType();
            name = node.getName();
            // Clearing the flag hides the new default; registerFieldReference puts the old value
            // back after this call when the type is unchanged.
            valueSet = false;
            // 0x80 = range, 0x100 = array
            if( (valueType & 0x180) == 0x180 ) {
                // Both flags give an array of ranges. For example, valueType 0x186 (NUMBER with
                // both flags) yields an Object[] holding one FormulaRange from 0 to 0.
                value = new Object[]{ new FormulaRange( defaultValueFor( valueType ), defaultValueFor( valueType ) ) };
            } else if( (valueType & 0x80) != 0 ) {
                value = new FormulaRange( defaultValueFor( valueType ), defaultValueFor( valueType ) );
            } else if( (valueType & 0x100) != 0 ) {
                value = new Object[]{ defaultValueFor( valueType ) };
            } else {
                value = defaultValueFor( valueType );
            }
        }

        /**
         * Picks a default by base type: zero for NUMBER, zero flagged as currency for CURRENCY,
         * TRUE, the current date, the current time as a java.sql.Date, an empty string, a
         * Timestamp at epoch 0 for DATETIME, or empty bytes for BINARY. Any other type gives null.
         */
        private Object defaultValueFor( int valueType ) {
            switch( this.valueType & 0x7f ) {
                case 6:
                    return FormulaNumber.createNumber( 0.0, false );
                case 7:
                    return FormulaNumber.createNumber( 0.0, true );
                case 8:
                    return Boolean.TRUE;
                case 9:
                    return new Date();
                case 10:
                    return new java.sql.Date( new Date().getTime() );
                case 11:
                    return "";
                case 15:
                    return new Timestamp( 0 );
                case 14:
                    return new byte[0];
                case 1024:
                    return null;
                default:
                    return null;
            }
        }

        public int getValueType() {
            return valueType;
        }

        public int getSpecialType() {
            return specialType;
        }

        public String getValueTypeString() {
            return DebugReferences.getValueTypeString( valueType );
        }

        public String getName() {
            return name;
        }

        public REFERENCE_TYPE getRefType() {
            return refType;
        }

        /**
         * Used references sort first, because the negated compare puts true before false. Ties are
         * broken by type ordinal and then by name; for example, a used formula "b" comes before an
         * unused variable "a". The value plays no part.
         */
        @Override
        public int compareTo( FormulaReference o ) {
            if( o.used != used ) {
                return -Boolean.compare( used, o.used );
            }
            int cmp = Integer.compare( refType.ordinal(), o.refType.ordinal() );
            if( cmp != 0 ) {
                return cmp;
            }
            return name.compareTo( o.name );
        }

        /**
         * Returns null until a value is assigned, and otherwise defers to resolveValue without a
         * context.
         */
        public Object getValue() {
            return valueSet ? resolveValue( null ) : null;
        }

        /**
         * Has three paths. A LocalVariable node is read directly into the cache. A variable
         * reference with a context and no value yet copies the value of the same-named local
         * variable from the context and marks itself set. All other cases return the cached value.
         * Whenever valueSet is false the result is REFERENCE_NOT_SET, even after the LocalVariable
         * read.
         */
        Object resolveValue( EvalContext context ) {
            if( node instanceof LocalVariable ) {
                value = node.resolveValue( context );
            } else {
                if( context != null && getRefType() == REFERENCE_TYPE.variable ) {
                    if( !valueSet ) {
                        VariableMap localVars = context.getLocalVariables();
                        if( localVars == null ) {
                            // Here valueSet is false, so with no local variables this returns null
                            // rather than REFERENCE_NOT_SET.
                            return valueSet ? value : null;
                        }
                        LocalVariable lv = localVars.get( node.getName() );
                        if( lv != null ) {
                            value = lv.resolveValue( context );
                            valueSet = true;
                        }
                    }
                } else {
                    // Without a context, or for field references, only the cache is consulted.
                    return valueSet ? value : REFERENCE_NOT_SET;
                }
            }
            return valueSet ? value : REFERENCE_NOT_SET;
        }

        /**
         * The public entry has no context, so for a reference without a LocalVariable node it only
         * updates the cached value.
         */
        public void setValue( Object value ) {
            assignValue( value, null );
        }

        /**
         * The flag is set first, so later resolves report this value. A LocalVariable node
         * receives the value directly. Otherwise the value is cached and, given a context, also
         * written into the same-named local variable, so the running formula sees the change.
         */
        void assignValue( Object value, EvalContext context ) {
            valueSet = true;
            if( node instanceof LocalVariable ) {
                node.assignValue( value, null );
            } else {
                this.value = value;
                if( context != null && getRefType() == REFERENCE_TYPE.variable ) {
                    VariableMap localVars = context.getLocalVariables();
                    if( localVars == null ) {
                        return;
                    }
                    LocalVariable lv = localVars.get( node.getName() );
                    if( lv != null ) {
                        lv.assignValue( value, context );
                    }
                }
            }
        }

        public boolean isUsed() {
            return used;
        }

        @Override
        public int hashCode() {
            // Uses only name and refType, so references that equals treats as equal also share a
            // hash code.
            return name.hashCode() + refType.hashCode();
        }

        @Override
        public boolean equals( Object obj ) {
            if( !(obj instanceof FormulaReference) ) {
                return false;
            }
            // Equality comes from compareTo, so two references are equal only when their used
            // flag, type and name all match.
            return compareTo( (FormulaReference)obj ) == 0;
        }

        /**
         * Turns user text into a value by evaluating it as a formula expression. Empty text stores
         * null. STRING input is quoted, and DATE, DATETIME and TIME input is lowercased and
         * wrapped in '#' unless it already starts with '#', "date" or "time". The result must have
         * the expected type, except that DATE also accepts a DATETIME result.
         */
        public void parseValue( String val ) throws ReportException {
            valueSet = true;
            if( val.length() == 0 ) {
                value = null;
                return;
            }
            int pt = getValueType();
            switch( pt ) {
                case 11:
                    // Text that is not already fully quoted, or a lone quote character, gets
                    // wrapped. For example, it's becomes 'it''s', while 'abc' is left as written.
                    if( !val.startsWith( "'" ) || !val.endsWith( "'" ) || val.length() < 2 ) {
                        // quote the text and escape the contained quotes
                        val = '\'' + val.replace( "'", "''" ) + '\'';
                    }
                    break;
                case 9:
                case 15:
                case 10:
                    // For example, " 12:30 " becomes "#12:30#", whereas text starting with "date"
                    // or "time" goes to the parser unchanged.
                    val = val.trim().toLowerCase();
                    if( !val.startsWith( "#" ) && !val.startsWith( "date" ) && !val.startsWith( "time" ) ) {
                        // force this to be an explicit date/time if it looks like one.
                        val = '#' + val + '#';
                    }
                    break;
            }
            // evaluateStep followed by getEvaluationResult(false) yields the value type code of
            // the parsed expression, the same sequence inlineEvaluate uses.
            ExpressionEvaluation arrayEval = getFormulaParser().createEvaluator( val, false, 0, null, null );
            arrayEval.evaluateStep();
            int result = arrayEval.getEvaluationResult( false );
            // Example: a DATE reference (9) accepts a DATETIME result (15), but a NUMBER reference
            // (6) rejects a STRING result (11) and keeps its previous value.
            if( result != pt && (pt != 9 || result != 15) ) {
                BaseUtils.error( "Invalid Valuetype! Cannot use formula '" + val + "' as a " + FormulaEvaluator.getValueTypeString( pt ) );
                return;
            }
            // Without a context, only the node or the cache is changed, not a same-named local
            // variable of a running formula.
            assignValue( arrayEval.getValue(), null );
        }

        @Override
        public String toString() {
            // getValue here means an unset reference prints "value = null".
            return "Ref to " + getRefType() + " \"" + getName() + "\", " + (isUsed() ? "used" : "unused") + ", value = " + getValue();
        }

        /**
         * Marks the Reference as not having a value.
         */
        public void reset() {
            // The old value stays in place but is hidden until it is assigned again or, for
            // variables with a context, read again from the local variables.
            valueSet = false;
        }
    }

    /**
     * Listeners are weak keys, so one that nothing else references can be dropped; the values are
     * placeholders. Being transient, the map is null after deserialization and is recreated on the
     * next add.
     */
    private transient Map<ReferencesChangeListener, Object> changeListeners;

    /**
     * Keys come from fieldReferenceKey and variableReferenceKey, for example "summary_##_Total".
     */
    private Map<String, FormulaReference> referencesByKey = new HashMap<>();

    /**
     * Transient and created lazily by getFormulaParser, so it is rebuilt after deserialization.
     */
    private transient FormulaEvaluator formulaParser;

    /**
     * Supplies the formula evaluator and the special fields looked up by resolveSpecialField.
     */
    private Engine engine;

    public DebugReferences( Engine engine ) {
        this.engine = engine;
    }

    public void addChangeListener( ReferencesChangeListener changeListener ) {
        if( changeListeners == null ) {
            changeListeners = new WeakHashMap<>();
        }
        // A listener added twice is kept once, because it is a map key.
        changeListeners.put( changeListener, new Object() );
    }

    public void removeChangeListener( ReferencesChangeListener changeListener ) {
        if( changeListeners == null ) {
            return;
        }
        changeListeners.remove( changeListener );
    }

    /**
     * A true argument means at least one new key was created during the walk, and every listener
     * then gets structureChanged instead of valueChanged.
     */
    private void notifyListeners( boolean valueTypeChanged ) {
        if( changeListeners == null ) {
            return;
        }
        for( ReferencesChangeListener listener : changeListeners.keySet() ) {
            if( valueTypeChanged ) {
                listener.structureChanged();
            } else {
                listener.valueChanged();
            }
        }
    }

    private FormulaEvaluator getFormulaParser() {
        // Created on first use, because the field is transient and may be null after
        // deserialization.
        if( formulaParser == null ) {
            formulaParser = GroupContainer.getFormulaEvaluator( engine );
        }
        return formulaParser;
    }

    /**
     * Marks all references as unused and then marks the references used by the given formula.
     * 
     * @param context The new context holding the new formula.
     */
    public void update( FormulaContext context ) {
        // used is cleared before the null check, so a null context leaves every reference marked
        // unused.
        for( FormulaReference ref : referencesByKey.values() ) {
            // reset all referencesByKey before starting to collect what's used again
            ref.used = false;
        }
        if( context == null ) {
            return;
        }
        try {
            // Builds a fresh evaluation with the formula's settings and then points it at the
            // formula source as its root.
            Evaluation evaluation = getFormulaParser().createEvaluation( context.getFormula(), context.isBasic(), context.getFormulaType(), context.getNullType(), context.getDefaultAttribute(), context.getCurrentField() );
            evaluation.setEnabled( true );
            evaluation.setRootNode( context.getSource() );
            // Evaluating once rebuilds the formula tree, which getFormulaTree then returns for the
            // walk.
            if( context.getSource().isOptimized() ) {
                context.getSource().setFormulaTree( null ); // throw away the remembered, optimized tree and create a new one
                evaluation.evaluateStep();
                evaluation.getEvaluationResult( false );
            }
            // The formula name is passed so that formula-scoped variables get keys specific to
            // this formula.
            collectReferences( evaluation, context.getName(), evaluation.getFormulaTree() );
        } catch( ReportException ex ) {
            // an invalid formula leaves the references unused
        }
    }

    /**
     * Walks the AST of the formula and looks for use of variables, summary fields and special fields and
     * marks the references to these as "used".
     *
     * @param evaluation A formula evaluation for resolving some valuetypes
     * @param formulaName The name of the current formula. Needed to create the keys of the variable references.
     * @param rootNode the formula root node.
     * @throws ReportException If anything failed.
     */
    protected void collectReferences( EvalContext evaluation, String formulaName, Evaluable rootNode ) throws ReportException {
        // Tracks nodes and fields already handled in this walk, so repeated uses are registered
        // only once; registerFieldReference adds to it too.
        Set<Object> fields = new HashSet<>();
        if( rootNode == null ) {
            return;
        }
        // First pass: every named variable in the tree.
        NodeIterator<NamedVariable> varEn = new NodeIterator<>( rootNode, NamedVariable.class );
        boolean valueTypeChanged = false;
        while( varEn.hasNext() ) {
            NamedVariable element = varEn.nextNode();
            if( fields.contains( element ) ) continue;
            // Scope-0 local variables and VariableReference nodes get keys that include the
            // formula name; other variables are keyed by name only.
            boolean variableReference = (element instanceof LocalVariable 
                    && (((LocalVariable)element).getScope() == 0)) || element instanceof VariableReference;
            // The OR accumulates whether any call created a new key.
            valueTypeChanged |= registerVariableReference( element, variableReference, formulaName, evaluation );
            fields.add( element );
        }
        // Variable references are collected in a second pass only when there is no evaluation or
        // it is the root context; they always use formula-scoped keys.
        if( evaluation == null || evaluation.isRootContext() ) {
            NodeIterator<VariableReference> varRefEn = new NodeIterator<>( rootNode, VariableReference.class );
            while( varRefEn.hasNext() ) {
                VariableReference element = varRefEn.nextNode();
                if( fields.contains( element ) ) continue;
                valueTypeChanged |= registerVariableReference( element, true, formulaName, evaluation );
                fields.add( element );
            }
        }
        // Summary nodes contribute the field they summarize, not the node itself.
        NodeIterator<SummaryNode> runEn = new NodeIterator<>( rootNode, SummaryNode.class );
        while( runEn.hasNext() ) {
            SummaryNode node = runEn.nextNode();
            if( !(node.getField2() instanceof Field) ) {
                // resolving the value type resolves the referenced field
                node.getValueType( evaluation );
            }
            // After the value type has been resolved above, the referenced object is cast to
            // Field.
            Field element = (Field)node.getField2();
            if( fields.contains( element ) ) continue;
            valueTypeChanged |= registerFieldReference( fields, element, fieldReferenceKey( element ) );
        }
        NodeIterator<SpecialFieldNode> spEn = new NodeIterator<>( rootNode, SpecialFieldNode.class );
        while( spEn.hasNext() ) {
            SpecialFieldNode node = spEn.nextNode();
            // Unknown function ids and failed lookups give null, and such nodes are skipped.
            Field element = resolveSpecialField( node );
            if( element == null || fields.contains( element ) ) continue;
            valueTypeChanged |= registerFieldReference( fields, element, fieldReferenceKey( element ) );
        }
        // Listeners are notified once per walk, not once per reference.
        notifyListeners( valueTypeChanged );
    }

    /**
     * For an existing key, the current value and type are saved and the reference is reloaded from
     * the field, which resets it to a default. The saved value is restored only when the type is
     * unchanged, the value was set, and it differs from the new default. Either way the reference
     * ends up used and stored, and the result is true only for a new key.
     */
    private boolean registerFieldReference( Set<Object> fields, Field element, String key ) {
        FormulaReference ref = referencesByKey.get( key );
        boolean valueTypeChanged = ref == null;
        if( ref != null ) {
            // Without a context this returns the cached value, or REFERENCE_NOT_SET if nothing was
            // assigned.
            Object value = ref.resolveValue( null );
            int vt = ref.getValueType();
            ref.setFromField( element );
            if( ref.valueType == vt ) {
                // Only copy the existing value if the value type hasn't changed. If so the new
                // default values make more sense.
                if( value != ref.value && value != REFERENCE_NOT_SET ) {
                    ref.assignValue( value, null );
                }
            }
        } else {
            ref = new FormulaReference();
            ref.setFromField( element );
        }
        ref.used = true;
        referencesByKey.put( key, ref );
        fields.add( element );
        return valueTypeChanged;
    }

    /**
     * Rebuilds the table at a debug point. update clears the used flags and, inside a user
     * function, marks that function's references. The current evaluation tree and the function
     * tree are then walked, and every declared parameter is registered again under a
     * formula-scoped key. Because each parameter key is removed first, its registration counts as
     * new: with two parameters, both keys are recreated and listeners get structureChanged.
     */
    void refreshReferences( ParameterDeclarations decls, String formulaName, EvalContext context ) {
        UserFunction udf = context.getCurrentUserFunction();
        // Outside a user function, update with null only clears the used flags.
        update( udf != null ? new FormulaContext( udf ) : null );

        try {
            // The context is cast to Evaluation to reach its formula tree.
            collectReferences( context, formulaName, ((Evaluation)context).getFormulaTree() );
            if( udf != null ) {
                collectReferences( context, formulaName, udf.getFormulaTree() );
            }
        } catch( ReportException ex ) {
            // A failure is only logged in debug mode and ends the walks early; the parameters are
            // still registered below.
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( ex );
            }
        }
        boolean valueTypeChanged = false;
        for( ParameterDeclarations.Parameter p : decls.getParameters() ) {
            // remove any old reference to local parameters attached to other scopes and replace them with
            // current values.
            referencesByKey.remove( variableReferenceKey( p.getVariable(), true, formulaName ) );
            valueTypeChanged |= registerVariableReference( p.getVariable(), true, formulaName, context );
        }
        notifyListeners( valueTypeChanged );
    }

    /**
     * For an existing key, the value is read through the context and its set flag noted, and then
     * the reference is rebound, which re-resolves type and value. A value set at runtime is
     * written back, into the local variable as well, only if the type is unchanged. A new
     * reference to a formula-scoped variable that is not a VariableReference is initialized with
     * its default. The result is true only for a new key.
     */
    private boolean registerVariableReference( NamedVariable element, boolean variableReference, String formulaName, EvalContext context ) {
        String key = variableReferenceKey( element, variableReference, formulaName );
        FormulaReference ref = referencesByKey.get( key );
        boolean valueTypeChanged = ref == null;
        if( ref != null ) {
            Object value = ref.resolveValue( context );
            boolean isSet = ref.valueSet; // value was assigned during runtime
            int vt = ref.getValueType();
            ref.bindNode( element, context );
            if( ref.valueType == vt ) {
                // Only copy the existing value if the value type hasn't changed. If so the new
                // default values make more sense.
                if( isSet ) {
                    ref.assignValue( value, context );
                }
            }
        } else {
            ref = new FormulaReference();
            ref.bindNode( element, context );
            if( variableReference && !(element instanceof VariableReference) ) {
                // Make sure the variable is initialized with default value.
                try {
                    // Initialization failures are only logged in debug mode; the reference is
                    // still registered.
                    element.initialize( context );
                } catch( ReportException ex ) {
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( ex );
                    }
                }
            }
        }
        ref.used = true;
        referencesByKey.put( key, ref );
        return valueTypeChanged;
    }

    /**
     * Maps the node's function id to an index into the engine's special fields. Ids not listed, or
     * a ReportException from the lookup, give null, so the caller skips the node.
     */
    private Field resolveSpecialField( SpecialFieldNode node ) {
        Field element;
        try {
            switch( node.getFunctionId() ) {
                case 1225:
                    element = engine.getFields().getSpecialField( 7 );
                    break;
                case 1226:
                    element = engine.getFields().getSpecialField( 9 );
                    break;
                case 1227:
                    element = engine.getFields().getSpecialField( 17 );
                    break;
                case 1228:
                    element = engine.getFields().getSpecialField( 6 );
                    break;
                case 1229:
                    element = engine.getFields().getSpecialField( 8 );
                    break;
                case 1230:
                    element = engine.getFields().getSpecialField( 12 );
                    break;
                case 1231:
                    element = engine.getFields().getSpecialField( 13 );
                    break;
                case 1235:
                    element = engine.getFields().getSpecialField( 18 );
                    break;
                case 1240:
                    element = engine.getFields().getSpecialField( 0 );
                    break;
                case 1241:
                    element = engine.getFields().getSpecialField( 1 );
                    break;
                case 1242:
                    element = engine.getFields().getSpecialField( 2 );
                    break;
                case 1243:
                    element = engine.getFields().getSpecialField( 3 );
                    break;
                case 1244:
                    element = engine.getFields().getSpecialField( 4 );
                    break;
                case 1245:
                    element = engine.getFields().getSpecialField( 5 );
                    break;
                case 1246:
                    element = engine.getFields().getSpecialField( 10 );
                    break;
                case 1247:
                    element = engine.getFields().getSpecialField( 11 );
                    break;
                case 1248:
                    element = engine.getFields().getSpecialField( 14 );
                    break;
                case 1249:
                    element = engine.getFields().getSpecialField( 15 );
                    break;
                case 1250:
                    element = engine.getFields().getSpecialField( 16 );
                    break;
                default:
                    return null;
            }
        } catch( ReportException e ) {
            return null;
        }
        return element;
    }

    /**
     * Returns all references, sorted with the used references first.
     *
     * @return the sorted list of references.
     */
    public List<FormulaReference> getReferences() {
        // The sort runs on a copy, so the map is left untouched; the order follows compareTo, with
        // used references first.
        ArrayList<FormulaReference> refs = new ArrayList<>( referencesByKey.values() );
        Collections.sort( refs );
        return refs;
    }

    /**
     * Returns the reference for the given node of a formula.
     *
     * @param node The evaluable node in the current context.
     * @param formulaName The name of the formula of the node.
     * @return the reference, or null if there is none for the node.
     */
    public FormulaReference getReferenceFor( Evaluable node, String formulaName ) {
        // Keys are built exactly as during registration, so a lookup matches only a reference
        // created by a walk over the same formula name.
        if( node instanceof VariableReference ) {
            return referencesByKey.get( variableReferenceKey( (VariableReference)node, true, formulaName ) );
        } else if( node instanceof LocalVariable ) {
            LocalVariable lv = (LocalVariable)node;
            // A local variable gets a formula-scoped key only when its scope is 0, matching
            // collectReferences.
            return referencesByKey.get( variableReferenceKey( (LocalVariable)node, lv.getScope() == 0, formulaName ) );
        } else if( node instanceof SummaryNode ) {
            return referencesByKey.get( fieldReferenceKey( (Field)((SummaryNode)node).getField2() ) );
        } else if( node instanceof SpecialFieldNode ) {
            Field element = resolveSpecialField( (SpecialFieldNode)node );
            if( element != null ) {
                return referencesByKey.get( fieldReferenceKey( element ) );
            }
        }
        return null;
    }

    /**
     * Uses the same codes as setFromField, but any code not listed, not only 14, falls back to
     * databaseField. For example, a formula field "total" yields "formula_##_total".
     */
    private String fieldReferenceKey( Field element ) {
        REFERENCE_TYPE reftype;
        switch( element.getType() ) {
            case 13:
                reftype = REFERENCE_TYPE.formula;
                break;
            case 12:
                reftype = REFERENCE_TYPE.group;
                break;
            case 16:
                reftype = REFERENCE_TYPE.prompt;
                break;
            case 11:
                reftype = REFERENCE_TYPE.summary;
                break;
            case 17:
                reftype = REFERENCE_TYPE.sqlField;
                break;
            case 10:
                reftype = REFERENCE_TYPE.special;
                break;
            default:
                reftype = REFERENCE_TYPE.databaseField;
        }
        return reftype.name() + "_##_" + element.getName();
    }

    /**
     * For example, variable "x" in formula "f" gives "variable_##_f_##_x" when formula-scoped and
     * "variable_##_x" otherwise.
     */
    private String variableReferenceKey( NamedVariable lv, boolean formulaScope, String formulaName ) {
        if( formulaScope ) {
            // Variables bound to a formula contain the formula name in the key.
            return REFERENCE_TYPE.variable + "_##_" + formulaName + "_##_" + lv.getName();
        } else {
            // Other variables are keyed by their name only.
            return REFERENCE_TYPE.variable + "_##_" + lv.getName();
        }
    }

    /**
     * -1 gives "UNKNOWN". Otherwise the base name comes from the low 7 bits, followed by ", ARRAY"
     * and then ", RANGE" for the flags, so 0x186 gives "NUMBER, ARRAY, RANGE".
     */
    public static String getValueTypeString( int valueType ) {
        StringBuilder str = new StringBuilder();
        if( valueType == -1 ) {
            return "UNKNOWN";
        }
        switch( valueType & 0x7f ) {
            case 6:
                str.append( "NUMBER" );
                break;
            case 7:
                str.append( "CURRENCY" );
                break;
            case 8:
                str.append( "BOOLEAN" );
                break;
            case 9:
                str.append( "DATE" );
                break;
            case 15:
                str.append( "DATETIME" );
                break;
            case 10:
                str.append( "TIME" );
                break;
            case 11:
                str.append( "STRING" );
                break;
            case 14:
                str.append( "BINARY" );
                break;
            case -10:
                str.append( "CURSOR" );
                break;
            default:
                str.append( "UNKNOWN" );
                break;
        }
        if( (valueType & 0x100) != 0 ) {
            str.append( ", ARRAY" );
        }
        if( (valueType & 0x80) != 0 ) {
            str.append( ", RANGE" );
        }
        return str.toString();
    }

    private void readObject( ObjectInputStream aInputStream ) throws ClassNotFoundException, IOException {
        // Default deserialization leaves the transient listener map and parser null; both are
        // recreated lazily.
        aInputStream.defaultReadObject();
    }

    private void writeObject( ObjectOutputStream aOutputStream ) throws IOException {
        aOutputStream.defaultWriteObject();
    }

    @Override
    public String toString() {
        // Lists only used references, one per line as name and key, for example "x =
        // variable_##_f_##_x". An empty result is replaced by "No active references".
        StringBuilder b = new StringBuilder();
        for( Map.Entry<String, FormulaReference> r : referencesByKey.entrySet() ) {
            if( r.getValue().used ) {
                if( b.length() > 0 ) {
                    b.append( '\n' );
                }
                b.append( r.getValue().getName() ).append( " = " ).append( r.getKey() );
            }
        }
        return b.length() > 0 ? b.toString() : "No active references";
    }
}
