/*
 * Keeps a table of everything a formula under debug refers to (variables, variable references,
 * report fields and special-field functions) so a debugger can show and edit their values. update
 * or updateOnRunner walks a parsed formula tree, registers each item under a string key built by
 * the getKey methods, and marks it as used in the current formula. Entries stay in the map across
 * formulas; only their used flag is reset, and a value seen earlier is kept when the value type is
 * unchanged. Registered listeners are told after each scan whether entries were added or only
 * values may have changed.
 */
package com.inet.report.formula.debug;

import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.FormulaRange;
import com.inet.report.Report;
import com.inet.report.ReportException;
import com.inet.report.SpecialField;
import com.inet.report.formula.ASTIterator;
import com.inet.report.formula.AbstractFormulaRunner;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.Formula;
import com.inet.report.formula.IFormulaEngine;
import com.inet.report.formula.IFormulaRunner;
import com.inet.report.formula.VariableReference;
import com.inet.report.formula.Variables;
import com.inet.report.formula.ast.Field;
import com.inet.report.formula.ast.Function;
import com.inet.report.formula.ast.IVariable;
import com.inet.report.formula.ast.UserFunctionDeclaration;
import com.inet.report.formula.ast.Variable;
import com.inet.report.formula.number.FormulaNumber;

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

public class DebugReferences implements Serializable {

    public static final String ENGINE_META_KEY = "ReferencesTable";

    /**
     * Sentinel meaning "value never read", so a real null value can be told apart from a value not
     * fetched yet.
     */
    private static final Object UNSET = new Object();

    public interface ReferencesChangeListener {
        /**
         * The value of one of the reference has changed.
         */
        void valueChanged();

        /**
         * The list of references has been changed.
         */
        void structureChanged();
    }

    /**
     * The declaration order is also the sort order used by FormulaReference.compareTo and by
     * getReferences.
     */
    public static enum REFERENCE_TYPE {
        variable, databaseField, formula, group, prompt, summary, sqlField, special
    }

    // do not change the order of the ENUMS, the numbering is used for sorting

    public class FormulaReference implements Comparable<FormulaReference>, Serializable {
        /**
         * Set by one of the two update methods; getKey uses the same type names, so a reference
         * and its map key agree on the kind.
         */
        private REFERENCE_TYPE refType;

        /**
         * Bit field: the low seven bits hold the base type, bit 0x80 marks a range and bit 0x100
         * marks an array.
         */
        private int valueType;

        /**
         * Only filled for special fields (field type 10); for other kinds it keeps its previous
         * value.
         */
        private int specialType;

        private String name;

        private Object value = UNSET;

        /**
         * Only set for variable references; field references leave it null, so getValue and
         * setValue treat them as plain stored values.
         */
        private IVariable var;

        /**
         * Cleared for all entries at the start of update and set again for each entry found in the
         * scanned tree.
         */
        private boolean isUsedInCurrentFormula = true;

        /**
         * Resets the cached value to UNSET and reads it again, so the reference shows the value
         * the variable has in the given runner.
         */
        private void update(IVariable var, IFormulaRunner runner) {
            this.refType = REFERENCE_TYPE.variable;
            this.valueType = var.getValueType( runner );
            this.name = var.getName();
            this.var = var;
            value = UNSET;
            getValue( runner );
        }

        private void update(com.inet.report.Field field) {
            // The field type codes are mapped by hand; a type not listed here leaves refType as it
            // was, which is null for a new reference.
            switch( field.getType() ) {
                case 10:
                    this.refType = REFERENCE_TYPE.special;
                    this.specialType = ((SpecialField)field).getSpecialType();
                    break;
                case 11:
                    this.refType = REFERENCE_TYPE.summary;
                    break;
                case 12:
                    this.refType = REFERENCE_TYPE.group;
                    break;
                case 13:
                    this.refType = REFERENCE_TYPE.formula;
                    break;
                case 14:
                    this.refType = REFERENCE_TYPE.databaseField;
                    break;
                case 16:
                    this.refType = REFERENCE_TYPE.prompt;
                    break;
                case 17:
                    this.refType = REFERENCE_TYPE.sqlField;
                    break;
            }

            this.valueType = field.getValueType();
            this.name = field.getName();

            // Both the range and array bits set gives an array holding one range; for example
            // 0x186 becomes an array with one range whose ends are both the default for base type
            // 6.
            if( (valueType & 0x180) == 0x180 ) {
                value=new Object[]{new FormulaRange(this.getDefault( valueType ), this.getDefault( valueType ))};
            } else if( (valueType & 0x80) != 0 ) {
                value=new FormulaRange(this.getDefault( valueType ), this.getDefault( valueType ));
            } else if( (valueType & 0x100) != 0 ) {
                value=new Object[]{this.getDefault( valueType )};
            } else {
                value=this.getDefault( valueType );
            }

        }

        /**
         * Switches on the low seven bits of the reference's own valueType field, not on the
         * parameter, giving a placeholder value of the matching Java type for a field that has no
         * runtime value yet.
         */
        private Object getDefault(int valueType2) {
            switch( (valueType & 0x7F) ) {
                case 6:
                    return FormulaNumber.get(0., false);
                case 7:
                    return FormulaNumber.get(0., true);
                case 14:
                    return new byte[0];
                case 8:
                    return Boolean.TRUE;
                case 15:
                    return new Timestamp(0);
                case 9:
                    return new Date();
                case 10:
                    return new java.sql.Date(new Date().getTime());
                case 11:
                    return "";
                case 1024:
                    return null;
            }
            return null;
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
         * Orders used references first, then by REFERENCE_TYPE ordinal, then by name; equals and
         * sorting in getReferences both depend on this order.
         */
        @Override
        public int compareTo(FormulaReference o) {
            if( (o.isUsedInCurrentFormula != this.isUsedInCurrentFormula)) {
                // sort used refs on top
                return -Boolean.compare( isUsedInCurrentFormula, o.isUsedInCurrentFormula );
            }
            int refcomp = Integer.compare( refType.ordinal(), o.refType.ordinal() );
            if( refcomp != 0 ) {
                return refcomp;
            }
            return name.compareTo( o.name );
        }

        /**
         * @return the value
         */
        public Object getValue() {
            // With no runner, a variable that is not a Variable instance only gives the cached
            // value, or null if nothing was read yet.
            return getValue( null );
        }

        /**
         * Gets the current value, as variable may be uninitiated it will check current context and
         * try to get the value directly.
         * 
         * @param runner the current runner, may be null
         * @return the value
         */
        Object getValue(IFormulaRunner runner) {
            // A Variable instance is always read live, so the cache is refreshed on each call.
            if( var instanceof Variable ) {
                this.value = var.getValue( runner );
            } else {
                // Only a variable reference that has never been read and has a runner goes on to
                // look up the runner's local variables by name.
                if( this.value != UNSET || runner == null || getRefType() != REFERENCE_TYPE.variable ) {
                    return this.value == UNSET ? null : this.value;
                }
                Variables localVariables = runner.getLocalVariables();
                if( localVariables == null ) {
                    return this.value == UNSET ? null : value;
                }
                Variable variable = localVariables.get( this.var.getName() );
                if( variable != null ) {
                    this.value = variable.getValue( runner );
                }

            }
            return this.value == UNSET ? null : this.value;
        }

        /**
         * Sets the current value. If the reference is a variable it will update the value.
         * 
         * @param value the new value
         */
        public void setValue(Object value) {
            setValue( value, null );
        }

        /**
         * Sets the current value. If the reference is a variable it will update the value, if it is not initiated
         * it will try to use local variable.
         * 
         * @param value the new value
         * @param runner the current runner, may be null
         */
        void setValue(Object value, IFormulaRunner runner) {
            // The value is cached first, so getValue returns it even when no backing variable can
            // be written.
            this.value = value;
            if( var instanceof Variable ) {
                // Writes through with a null runner, while the local-variable branch below passes
                // the runner along.
                var.setValue( value, null );
            } else if( runner != null && getRefType() == REFERENCE_TYPE.variable ) {
                Variables localVariables = runner.getLocalVariables();
                if( localVariables == null ) {
                    return;
                }
                Variable variable = localVariables.get( this.var.getName() );
                if( variable != null ) {
                    variable.setValue( value,runner  );
                }
            }
        }

        /**
         * Returns true if this reference is used within the current formula.
         * 
         * @return true or false
         */
        public boolean isUsed() {
            return isUsedInCurrentFormula;
        }

        @Override
        public int hashCode() {
            // Uses the same two parts that make compareTo return nonzero for different entries, so
            // equal references hash alike.
            return name.hashCode() + refType.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if( !(obj instanceof FormulaReference) ) {
                return false;
            }
            // Equality also counts the used flag, so the same reference before and after update
            // can compare unequal.
            return compareTo( (FormulaReference)obj ) == 0;
        }

        /**
         * Turns text typed by the user into a formula literal, evaluates it and stores the result
         * only when its type matches the reference; an empty string stores null without parsing.
         */
        public void parseValue(String textValue) throws ReportException {
            if( textValue.length() == 0 ) {
                value = null;
                return;
            }
            int type = getValueType();
            switch( type ) {
                // Date, time and datetime text is lower-cased and wrapped in # unless it already
                // starts with #, date or time; for example abc becomes #abc#.
                case 9:
                case 10:
                case 15:
                    textValue = textValue.trim().toLowerCase();
                    if( !textValue.startsWith( "#" ) && !textValue.startsWith( "date" ) && !textValue.startsWith( "time" ) ) {
                        textValue = '#' + textValue + '#';
                    }
                    break;
                // Text is wrapped in single quotes with each inner quote doubled, so O'Neil
                // becomes 'O''Neil'; text already in quotes is left as it is.
                case 11:
                    // only if value is not yet quoted
                    if( !(textValue.startsWith( "'" ) && textValue.endsWith( "'" ) && textValue.length() >= 2) ) {
                        textValue = '\'' + textValue.replace( "'", "''" ) + '\'';
                    }
                    break;
            }
            // The literal is parsed and evaluated with the report's own formula engine, so any
            // formula expression of the right type is accepted, not only constants.
            IFormulaEngine parsedValue = getFormula().createFormulaRunner( textValue, false, 0, null, null );
            parsedValue.parse();
            int evaluatedType = parsedValue.getValueType( false );
            // A datetime result is also accepted for a date reference; any other mismatch,
            // including an array or range bit that differs, leaves the value unchanged.
            if( evaluatedType == type || (type == 9 && evaluatedType == 15) ) {
                setValue( parsedValue.eval(), null );
            } else {
                System.err.println( "Invalid Valuetype!" );
            }

        }

        @Override
        public String toString() {
            return "Ref to " + getRefType() + " " + getName() + ", " + (isUsed() ? "used" : "unused");
        }

    }

    /**
     * Weak keys mean a listener that is no longer referenced elsewhere drops out by itself; the
     * map values are unused markers. Being transient, the map is null after deserialization until
     * addChangeListener creates it again.
     */
    private transient Map<ReferencesChangeListener, Object> listeners;

    /**
     * Keyed by the strings from getKey, so each kind and name (and, for locals, each formula)
     * holds one entry.
     */
    private Map<String, FormulaReference> references = new HashMap<String, FormulaReference>();

    private Engine e;

    /**
     * Transient and filled lazily by getFormula, so a deserialized instance looks up the formula
     * object again from the engine.
     */
    private transient Formula reportConnection;

    /**
     * @param e the engine the references belong to
     */
    public DebugReferences(Engine e) {
        this.e = e;
    }

    public void addChangeListener(ReferencesChangeListener l) {
        if( listeners == null ) {
            this.listeners = new WeakHashMap<ReferencesChangeListener, Object>();
        }
        this.listeners.put( l, new Object() );
    }

    public void removeChangeListener(ReferencesChangeListener l) {
        if( this.listeners == null ) {
            return;
        }
        this.listeners.remove( l );
    }

    /**
     * Notify listeners of event.
     * 
     * @param structureChange true if the list of references changed, false if only values changed
     */
    private void fireChange(boolean structureChange) {
        if( listeners == null ) {
            return;
        }
        // Each listener gets exactly one callback per event: structureChanged if entries were
        // added, else valueChanged.
        for( ReferencesChangeListener listener : listeners.keySet() ) {
            if( structureChange ) {
                listener.structureChanged();
            } else {
                listener.valueChanged();
            }
        }
    }

    private Formula getFormula() {
        if( reportConnection == null ) {
            reportConnection = Report.getFormula( e );
        }
        return reportConnection;
    }

    /**
     * Updates the references for the field.
     * 
     * @param context the formula context, may be null
     */
    public void update(FormulaContext context) {
        // All entries are marked unused before the scan; a null context therefore only clears the
        // used flags, which updateOnFunction relies on.
        for( FormulaReference ref : this.references.values() ) {
            ref.isUsedInCurrentFormula = false;
        }
        if( context == null ) {
            return;
        }

        try {
            // A fresh raw runner is built from the context so the scan uses its own parse tree;
            // prompts are left in place rather than resolved.
            AbstractFormulaRunner runner = getFormula().createFormulaRunnerRaw(
                    context.getFormula(), context.isBasic(), context.getFormulaType(), context.getNullType(),
                    context.getDefaultAttribute(), context.getCurrentField() );
            runner.setLeavePrompts( true );
            runner.setCurrentFmField( context.getSource() );
            // An optimized formula field has its stored tree dropped and is parsed again before
            // the tree is read.
            if( context.getSource().isOptimized() ) {
                context.getSource().setFormulaTree( null );
                runner.parse();
            }

            updateOnRunner( runner, context.getName(), runner.getFormulaTree() );

        } catch( ReportException e ) {
            // ignore
        }
    }

    /**
     * Update the references, given a parsed Runner and its formula tree.
     *  
     * @param runner the runner, may be null
     * @param currentFormula the name of the current formula
     * @param formulaTree the formula tree to scan
     * @throws ReportException if a error happens during evaluating the refs.
     */
    protected void updateOnRunner(IFormulaRunner runner, String currentFormula, Evaluable formulaTree) throws ReportException {

        // Collects the AST objects and fields already registered in this pass, so a name used many
        // times in one formula is handled once.
        Set<Object> doneset = new HashSet<Object>();
        if( formulaTree == null ) {
            return;
        }
        // first variable
        ASTIterator<Variable> itvar = new ASTIterator<Variable>( formulaTree, Variable.class );
        boolean changed = false;
        while( itvar.hasNext() ) {
            Variable var = itvar.next();
            if( doneset.contains( var ) ) {
                continue;
            }
            // A variable with scope 0 is keyed as local to the current formula; any other scope is
            // keyed by name alone.
            changed |= registerVariable( var, var.getScope() == 0, currentFormula, runner );
            doneset.add( var );
        }
        // then varref
        if( (runner == null || runner.useVariableReferences()) ) {
            ASTIterator<VariableReference> itvar2 = new ASTIterator<VariableReference>( formulaTree, VariableReference.class );
            while( itvar2.hasNext() ) {
                VariableReference var = itvar2.next();
                if( doneset.contains( var ) ) {
                    continue;
                }
                changed |= registerVariable( var, true, currentFormula, runner );
                doneset.add( var );
            }
        }

        // then field
        ASTIterator<Field> itfield = new ASTIterator<Field>( formulaTree, Field.class );
        while( itfield.hasNext() ) {
            Field fieldRef = itfield.next();
            // When the AST node does not yet hold a report Field, asking for its value type
            // resolves it first, so the cast below can succeed.
            if( !(fieldRef.getField() instanceof com.inet.report.Field) ) {
                fieldRef.getValueType( runner );
            }
            com.inet.report.Field field = (com.inet.report.Field)fieldRef.getField();
            if( doneset.contains( field ) ) {
                continue;
            }
            changed |= registerField( doneset, field, getKey( field ) );
        }

        // then special fields
        ASTIterator<Function> itfunc = new ASTIterator<Function>( formulaTree, Function.class );
        while( itfunc.hasNext() ) {
            Function funcRef = itfunc.next();
            // Only functions that stand for a special field become references; all others map to
            // null and are skipped.
            com.inet.report.Field field = functionToSPField( funcRef );
            if( field == null ) {
                continue;
            }
            if( doneset.contains( field ) ) {
                continue;
            }
            changed |= registerField( doneset, field, getKey( field ) );
        }
        
        // changed is true only when at least one new key was added; otherwise listeners just hear
        // that values may have changed.
        fireChange( changed );

    }

    /**
     * Returns true only for a new key. For an existing entry the value is rebuilt from the field,
     * and the value shown before is put back when the value type did not change.
     */
    private boolean registerField(Set<Object> doneset, com.inet.report.Field field, String key) {
        FormulaReference reference = this.references.get( key );
        boolean structureChanged = reference == null;
        if( reference != null ) {
            Object value = reference.getValue( null );
            int valueType = reference.getValueType();
            reference.update( field );
            if( reference.valueType == valueType ) {
                // update replaced the value with a fresh default, so the identity check restores
                // the earlier value unless it is the very same object.
                if( value != reference.value ) {
                    reference.setValue( value );
                }
            }
        } else {
            reference = new FormulaReference();
            reference.update( field );
        }
        reference.isUsedInCurrentFormula = true;
        references.put( key, reference );
        doneset.add( field );
        return structureChanged;
    }

    /**
     * Registers the name and valuetype of the function parameters within the current references.
     * 
     * @param fd the function declaration
     * @param currentFormula the name of the current formula
     * @param runner the current runner
     */
    void updateOnFunction(UserFunctionDeclaration fd, String currentFormula, IFormulaRunner runner) {
        // Clears every used flag; each parameter entry is then removed and registered again, so
        // each parameter counts as new and listeners get a structure change.
        update(null); // mark all references as unused
        boolean changed = false;
        for( UserFunctionDeclaration.Parameter p : fd.getFunctionParameters() ) {
            this.references.remove( getKey( p.getVariable(), true, currentFormula ) );
            changed |= registerVariable( p.getVariable(), true, currentFormula, runner );
        }
        fireChange( changed );
    }

    /**
     * Returns true only for a new key. An existing entry keeps its earlier value when the
     * variable's value type is the same; otherwise the value read from the runner stays.
     */
    private boolean registerVariable(IVariable var, boolean isLocal, String currentFormula, IFormulaRunner runner) {
        String key = getKey( var, isLocal, currentFormula );
        FormulaReference reference = this.references.get( key );
        boolean structureChanged = reference == null;
        if( reference != null ) {

            Object value = reference.getValue( runner );
            int valueType = reference.getValueType();
            reference.update( var, runner );
            if( reference.valueType == valueType ) {
                // Writing the earlier value back also pushes it into the variable, so an edit made
                // in the debugger survives the rescan.
                reference.setValue( value, runner );
            }
        } else {
            reference = new FormulaReference();
            reference.update( var, runner );
            // only Variable objects are initialized here, VariableReference objects are not
            if( isLocal && !(var instanceof VariableReference) ) {
                try {
                    // A failed initialization is only logged in debug mode; the reference is
                    // registered anyway.
                    var.init( runner );
                } catch( ReportException e ) {
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( e );
                    }
                }

            }
        }
        reference.isUsedInCurrentFormula = true;
        references.put( key, reference );
        return structureChanged;
    }

    /**
     * Maps a function constant of a special field function to the matching special field.
     */
    private com.inet.report.Field functionToSPField(Function funcRef) {
        // Each listed function constant maps to a fixed special-field index of the engine; a
        // constant not listed, or a lookup that throws, gives null.
        int tokenIndex = funcRef.getFunctionConstant();
        try {
            switch( tokenIndex ) {
                case 1225:
                    return e.getFields().getSpecialField( 7 );
                case 1226:
                    return e.getFields().getSpecialField( 9 );
                case 1227:
                    return e.getFields().getSpecialField( 17 );
                case 1228:
                    return e.getFields().getSpecialField( 6 );
                case 1229:
                    return e.getFields().getSpecialField( 8 );
                case 1230:
                    return e.getFields().getSpecialField( 12 );
                case 1231:
                    return e.getFields().getSpecialField( 13 );
                case 1235:
                    return e.getFields().getSpecialField( 18 );
                case 1240:
                    return e.getFields().getSpecialField( 0 );
                case 1241:
                    return e.getFields().getSpecialField( 1 );
                case 1242:
                    return e.getFields().getSpecialField( 2 );
                case 1243:
                    return e.getFields().getSpecialField( 3 );
                case 1244:
                    return e.getFields().getSpecialField( 4 );
                case 1245:
                    return e.getFields().getSpecialField( 5 );
                case 1246:
                    return e.getFields().getSpecialField( 10 );
                case 1247:
                    return e.getFields().getSpecialField( 11 );
                case 1248:
                    return e.getFields().getSpecialField( 14 );
                case 1249:
                    return e.getFields().getSpecialField( 15 );
                case 1250:
                    return e.getFields().getSpecialField( 16 );
                default:
                    return null;
            }
        } catch( ReportException e ) {
            return null;
        }
    }

    /**
     * Returns a sorted copy, so callers can change the list without touching the table, and used
     * entries come first.
     */
    public List<FormulaReference> getReferences() {
        ArrayList<FormulaReference> list = new ArrayList<DebugReferences.FormulaReference>( references.values() );
        Collections.sort( list );
        return list;
    }

    /**
     * Returns the reference for an AST Object (will search for key).
     * 
     * @param token the AST object
     * @param currentFormula the name of the current formula
     * @return the reference or maybe null.
     */
    public FormulaReference getReferenceFor(Evaluable token, String currentFormula) {
        // Each branch builds its key the same way registration did, so a token not seen in an
        // earlier scan gives null.
        if( token instanceof VariableReference ) {
            return this.references.get( getKey( (VariableReference)token, true, currentFormula ) );
        } else if( token instanceof Variable ) {
            Variable variable = (Variable)token;
            return this.references.get( getKey( variable, variable.getScope() == 0, currentFormula ) );
        } else if( token instanceof Field ) {
            return this.references.get( getKey( (com.inet.report.Field)((Field)token).getField() ) );
        } else if( token instanceof Function ) {
            com.inet.report.Field field = functionToSPField( (Function)token );
            if( field != null ) {
                return this.references.get( getKey( field ) );
            }
        }
        return null;
    }

    /**
     * Any field type not listed here falls back to databaseField, which matches the type-14
     * mapping in FormulaReference.update.
     */
    private String getKey(com.inet.report.Field field) {
        REFERENCE_TYPE refType;
        switch( field.getType() ) {
            case 17:
                refType = REFERENCE_TYPE.sqlField;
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
            case 10:
                refType = REFERENCE_TYPE.special;
                break;
            case 11:
                refType = REFERENCE_TYPE.summary;
                break;
            default:
                refType = REFERENCE_TYPE.databaseField;
                break;
        }
        // For example a formula field named Total gets the key formula_##_Total.
        return refType.name() + "_##_" + field.getName();
    }

    /**
     * A local variable x in formula F gets the key variable_##_F_##_x; a global one gets
     * variable_##_x, so globals are shared across formulas.
     */
    private String getKey(IVariable var, boolean isLocalOrFunction, String currentFormula) {
        if( isLocalOrFunction ) {
            return REFERENCE_TYPE.variable + "_##_" + currentFormula + "_##_" + var.getName();
        } else {
            return REFERENCE_TYPE.variable + "_##_" + var.getName();
        }
    }

    /**
     * Builds a readable label from the base type and the flag bits; for example 0x106 gives
     * "NUMBER, ARRAY" and 0x186 gives "NUMBER, ARRAY, RANGE".
     */
    public static String getValueTypeString(int valueType) {
        StringBuilder ret = new StringBuilder();
        // Checked before masking, because -1 has every bit set and would otherwise get the ARRAY
        // and RANGE suffixes too.
        if( valueType == -1 ) {
            return "UNKNOWN";
        }
        switch( (valueType & 0x7F) ) {
            case 6:
                ret.append( "NUMBER" );
                break;
            case 7:
                ret.append( "CURRENCY" );
                break;
            case 14:
                ret.append( "BINARY" );
                break;
            case 8:
                ret.append( "BOOLEAN" );
                break;
            case 15:
                ret.append( "DATETIME" );
                break;
            case 9:
                ret.append( "DATE" );
                break;
            case 10:
                ret.append( "TIME" );
                break;
            case 11:
                ret.append( "STRING" );
                break;
            case -10:
                ret.append( "CURSOR" );
                break;
            default:
                ret.append( "UNKNOWN" );
        }
        if( (valueType & 0x100) != 0 ) {
            ret.append( ", ARRAY" );
        }
        if( (valueType & 0x80) != 0 ) {
            ret.append( ", RANGE" );
        }
        return ret.toString();
    }

    /**
     * Default deserialization leaves the transient listeners and reportConnection null; both are
     * created again lazily when first needed.
     */
    private void readObject(ObjectInputStream stream) throws ClassNotFoundException, IOException {
        stream.defaultReadObject();
    }

    /**
     * Writes the engine and the reference map; listeners are not saved because that field is
     * transient.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.defaultWriteObject();
    }

}
