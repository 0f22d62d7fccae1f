/*
 * Holds one user defined function of a report: its name, formula text, syntax and description,
 * plus the compiled tree and parameter list derived from them. Text arrives either through
 * setFormula or through the XML parser callbacks. verify asks the manager's formula host to parse
 * the function, stores the resulting value type and then marks references, resetting both type and
 * tree if anything fails. setFormulaTree derives the parameter descriptions and maximum length
 * from a compiled tree, while two reference-count maps track both directions of use: containers
 * this function refers to, and holders that refer to it.
 */
package com.inet.report.formula.userfunctions;

import com.inet.report.BaseUtils;
import com.inet.report.ReferenceCount;
import com.inet.report.ReferenceHolder;
import com.inet.report.ReferenceHolderContainer;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.formula.FormulaEngine;
import com.inet.report.formula.FormulaNodeIterator;
import com.inet.report.formula.CompoundFormula;
import com.inet.report.formula.FunctionCall;
import com.inet.report.formula.VariableDeclaration;
import com.inet.report.formula.VariableReference;
import com.inet.report.formula.LocalVariableTable;
import com.inet.report.formula.Formula;
import com.inet.report.formula.NamedFormula;
import com.inet.report.formula.Formula2;
import com.inet.report.formula.FormulaHost;
import com.inet.report.formula.Variable;
import com.inet.report.formula.IFormulaData;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * This class represents a user defined function within a report.
 */
public class UserFunctionDefinition implements ReferenceHolder, ReferenceHolderContainer, IFormulaData, UserFunction,
        NodeParser, Serializable {

    /**
     * Config tags of a user defined function.
     */
    public static enum ConfigTag {

        /**
         * 'Description'-Tag
         */
        Description,

        /**
         * 'Name'-Tag
         */
        Name,

        /**
         * 'BasicSyntax'-Tag
         */
        BasicSyntax,

        /**
         * 'ShortName'-Tag
         */
        ShortName
    }

    /**
     * Set only by the first constructor, duplicate, rename or the Name tag while parsing; the
     * manager's getFunction compares it case-insensitively.
     */
    private String name;

    private String formulaText;

    private String description;

    /**
     * Stays -1 until verify succeeds or setValueType is called, and verify puts it back to -1 on
     * any failure.
     */
    private int valueType = -1;

    private int syntax;

    /**
     * Cleared by setFormula and at the start of verify; only setOptimized sets it.
     */
    private boolean optimized;

    /**
     * Rebuilt in place by setFormulaTree, and getParameterDescriptions hands out this same list,
     * so callers holding it see later changes.
     */
    private List<ParameterDescriptionImpl> parameterDescriptions = new ArrayList<ParameterDescriptionImpl>();

    /**
     * Transient, so a deserialized instance starts without a tree; setFormula drops it so a tree
     * never outlives the text it came from.
     */
    private transient Formula formulaTree;

    private LocalVariableTable localVariables;

    private UserFunctionManager functionManager;

    /**
     * Used until setFormulaTree finds a function call and takes its maximum size from it.
     */
    private int maxLength = 16384;

    /**
     * Containers this function refers to, each with the number of times it is referenced; changed
     * through addReferencedObject and removeReferencedObject.
     */
    private Map<ReferenceHolderContainer, ReferenceCount> referencedObjects =
            new HashMap<ReferenceHolderContainer, ReferenceCount>();

    /**
     * Holders that refer to this function, counted per holder so one holder can be registered
     * several times.
     */
    private Map<ReferenceHolder, ReferenceCount> referenceHolders = new HashMap<ReferenceHolder, ReferenceCount>();

    /**
     * Reentrancy flag for setReferences, cleared again in its finally block.
     */
    private boolean resolvingReferences;

    /**
     * This function create a new userfunction with the name "name" and the syntax type "syntax"
     *
     * @param functionManager a manager for user defined functions
     * @param name the name of the user defined function
     * @param syntax type of the syntax
     */
    public UserFunctionDefinition( UserFunctionManager functionManager, String name, int syntax ) {
        // The name is checked through the formula host before any field is set, so a rejected name
        // never yields an instance.
        functionManager.getFormulaExecutor().validateName( name );
        this.functionManager = functionManager;
        this.name = name;
        this.syntax = syntax;
    }

    /**
     * Create a new empty user defined function.
     *
     * @param functionManager the used user function manager
     */
    public UserFunctionDefinition( UserFunctionManager functionManager ) {
        // Name, formula text and syntax stay unset here until the setters or the parser callbacks
        // below fill them in.
        this.functionManager = functionManager;
    }

    /**
     * Set the formula code.
     *
     * @param formulaText the formula code
     */
    public void setFormula( String formulaText ) {
        this.formulaText = formulaText;
        // New text invalidates the optimized flag and the compiled tree; parameter list and value
        // type keep their old values until the next verify or setFormulaTree.
        this.optimized = false;
        this.formulaTree = null;
    }

    /**
     * Verfy the formula and generate the parameter informations.
     *
     * @throws ReportException if the function may not compiled
     */
    public void verify() throws ReportException {
        try {
            // Cleared first, so a verify that fails never leaves the function marked optimized.
            optimized = false;
            FormulaHost executor = functionManager.getFormulaExecutor();
            if( executor == null ) {
                throw new IllegalStateException( "Cannot verify a user defined function wihtout a formula executor." );
            }
            // The host parses this function; the returned formula is given its own text, parsed
            // again and asked for its value type, which becomes this function's value type.
            Formula2 pfi = executor.parseFormula( this, null, null );
            pfi.setFormulaText( "ProfileUserFunction" );
            pfi.parse();
            pfi.getEvaluateTime();
            valueType = pfi.getValueType( true );
            // With syntax 1002 the current tree must contain at least one variable reference,
            // otherwise verify fails with RequireFormulaVar naming this function; any other syntax
            // skips the check.
            if( syntax == 1002
                && new FormulaNodeIterator<VariableReference>( formulaTree, VariableReference.class ).hasNext() == false ) {
                throw ReportExceptionFactory.createReportException( ErrorCode.RequireFormulaVar, new Object[] {
                    getName()
                } );
            }
            // References are marked only after parsing and the syntax check have passed.
            setReferences();
        } catch( ReportException ex ) {
            // On a report or runtime failure the value type and tree are reset so the function
            // reads as unverified, then the same exception is rethrown to the caller.
            valueType = -1;
            formulaTree = null;
            throw ex;
        } catch( RuntimeException ex ) {
            valueType = -1;
            formulaTree = null;
            throw ex;
        }
    }

    @Override
    public int getValueType() {
        return valueType;
    }

    @Override
    public String getFormula() {
        return formulaText;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription( String description ) {
        this.description = description;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Set a compiled formula tree.
     *
     * @param nf a compiled formula tree
     */
    public void setFormulaTree( Formula nf ) {
        formulaTree = nf;
        // Cleared before inspecting the tree, so null or a tree of another shape leaves no
        // parameters behind.
        parameterDescriptions.clear();

        // Parameters are read only from a named formula wrapping a compound formula whose first
        // element is a function call; a call with parameters x and y, where only y has a default,
        // yields two descriptions with only y optional.
        if( nf instanceof NamedFormula ) {
            final Formula f = ( ( NamedFormula )nf ).getFormula();
            if( f instanceof CompoundFormula ) {
                final Formula[] elements = ( ( CompoundFormula )f ).getElements();
                final Formula formula = elements[0];
                if( formula instanceof FunctionCall ) {
                    for( FunctionCall.ParameterDefinition parameter : ( ( FunctionCall )formula ).getParameters() ) {
                        Variable variable = parameter.getVariable();
                        parameterDescriptions.add( new ParameterDescriptionImpl( parameter.getVariable().getName(),
                                                                                 variable.getValueType( null ),
                                                                                 parameter.getDefaultValue() ) );
                    }
                    // maxLength changes only in this branch; for any other tree shape it keeps its
                    // previous value.
                    maxLength = ( ( FunctionCall )formula ).getMaxSize();
                }
            }
        }
    }

    /**
     * Gets the formula tree of the user user function.
     *
     * @return the compiled formula tree
     */
    public Formula getFormulaTree() {
        return formulaTree;
    }

    @Override
    public int getSyntax() {
        return syntax;
    }

    @Override
    public void setSyntax( int syntax ) {
        this.syntax = syntax;
    }

    /**
     * Get the information whether the user defined function is optimzed.
     *
     * @return true if the formula has been optimized.
     */
    public boolean isOptimized() {
        return optimized;
    }

    /**
     * Mark this formula as optimized.
     */
    public void setOptimized() {
        optimized = true;
    }

    @Override
    public List<ParameterDescriptionImpl> getParameterDescriptions() {
        // The live list, not a copy.
        return parameterDescriptions;
    }

    /**
     * Get the local variables of the user defined function.
     *
     * @return the local variables of the user defined function
     */
    public LocalVariableTable getLocalVariables() {
        // Created lazily, so clearLocalVariables can simply drop the table and a later call starts
        // with an empty one.
        if( localVariables == null ) {
            localVariables = new LocalVariableTable();
        }
        return localVariables;
    }

    /**
     * Remove all local variables.
     */
    public void clearLocalVariables() {
        localVariables = null;
    }

    @Override
    public UserFunction duplicate( String name ) {
        // The name is checked before createFunction, which also appends the new function to the
        // manager's list, so a rejected name adds nothing.
        functionManager.getFormulaExecutor().validateName( name );
        UserFunctionDefinition result = functionManager.createFunction( name, syntax );
        result.description = description;
        // The compiled tree object is shared with the copy rather than rebuilt.
        result.formulaTree = formulaTree;
        result.formulaText = formulaText;
        if( localVariables != null ) {
            // The copy gets its own table holding the same declarations, so adding or removing
            // variables in one table leaves the other unchanged.
            result.localVariables = new LocalVariableTable();
            for( VariableDeclaration variable : localVariables.values() ) {
                result.localVariables.put( variable );
            }
        }
        result.name = name;
        result.optimized = optimized;
        // Only the list is new; its entries are shared, which is harmless because
        // ParameterDescriptionImpl has only final fields.
        result.parameterDescriptions = new ArrayList<ParameterDescriptionImpl>( parameterDescriptions );
        result.functionManager = functionManager;
        result.valueType = valueType;
        // Reference counts and maxLength are not carried over: the copy starts with empty
        // reference maps and the default maximum length.
        return result;
    }

    @Override
    public void remove() {
        functionManager.removeFunction( this );
    }

    @Override
    public void rename( String newName ) {
        functionManager.getFormulaExecutor().validateName( newName );
        // The manager is called while name still holds the old value, passed as oldName so
        // references can be rewritten; the field changes only afterwards.
        functionManager.renameFunction( name, newName, this );
        name = newName;
    }

    /**
     * Set the value type of the formula.
     *
     * @param valueType the value type to set
     */
    public void setValueType( int valueType ) {
        this.valueType = valueType;
    }

    /**
     * Get the max result length.
     *
     * @return the max result length.
     */
    public int getMaxLength() {
        return maxLength;
    }

    /**
     * Parameter definition of a user defined function
     */
    public static class ParameterDescriptionImpl implements UserFunction.ParameterDescription, Serializable {

        private final String name;

        private final int valueType;

        private final Formula defaultExpression;

        /**
         * A null default expression makes the parameter required; any non-null one makes
         * isOptional return true.
         */
        public ParameterDescriptionImpl( String name, int valueType, Formula defaultExpression ) {
            this.name = name;
            this.valueType = valueType;
            this.defaultExpression = defaultExpression;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getValueType() {
            return valueType;
        }

        @Override
        public boolean isOptional() {
            return defaultExpression != null;
        }

        /**
         * Get the default expression of a parameter.
         *
         * @return the default expression
         */
        public Formula getDefaultExpression() {
            return defaultExpression;
        }
    }

    @Override
    public NodeParser parseElement( ReportElementType type, String localName, Attributes atts, Map<String, Object> map )
            throws FatalParserException {
        try {
            // Each recognized tag carries its data in the 'value' attribute; without it the tag is
            // logged and skipped.
            String attValue = atts.getValue( "value" );
            if( attValue == null ) {
                BaseUtils.error( "No attribute 'value' for <" + localName + ">" );
                return null;
            }
            // valueOf throws IllegalArgumentException for an unknown local name, caught below;
            // ShortName is accepted but has no case, so it changes nothing.
            ConfigTag tag = ConfigTag.valueOf( localName );
            switch( tag ) {
                case Name:
                    name = attValue;
                    break;
                case BasicSyntax:
                    // Starts at 1001 and is replaced only if the attribute gives something usable:
                    // "1002" yields 1002, "true" yields 1002, while "", "false" or "abc" keep
                    // 1001.
                    setSyntax( 1001 );
                    if( attValue.length() > 0 ) {
                        try {
                            setSyntax( Integer.parseInt( attValue ) );
                        } catch( NumberFormatException nfe ) {
                            BaseUtils.debug( nfe );
                            // older files store a boolean flag instead of the syntax number
                            if( Boolean.valueOf( attValue ) ) {
                                setSyntax( 1002 );
                            }
                        }
                    }
                    break;
                case Description:
                    description = attValue;
                    break;
            }
        } catch( IllegalArgumentException ex ) {
            BaseUtils.error( "Unknown Tag for <Userfunction>: <" + localName + ">" );
        }
        // No nested parser is returned for any tag, including a missing value or an unknown tag.
        return null;
    }

    @Override
    public void parseEndElement( ReportElementType type, String localName, Map<String, Object> map )
            throws FatalParserException {
    }

    @Override
    public void parseText( String text, Map<String, Object> map ) {
        // Element text replaces the formula text directly, leaving tree, optimized flag and
        // parameters untouched, unlike setFormula.
        formulaText = text;
    }

    @Override
    public boolean isDOMParser() {
        return false;
    }

    @Override
    public void parseDOM( Node node, Map<String, Object> map ) throws FatalParserException {
    }

    @Override
    public void addReferenceHolder( ReferenceHolder referenceHolder ) {
        // Counted per holder: adding holder A twice gives one entry with count 2, so
        // getReferenceHolderCount returns 1 and getRealReferenceCount returns 2.
        ReferenceCount referenceCount = referenceHolders.get( referenceHolder );
        if( referenceCount == null ) {
            referenceHolders.put( referenceHolder, new ReferenceCount( 1 ) );
        } else {
            referenceCount.increment();
        }
        // The holder is told in turn, so both sides record the link.
        referenceHolder.addReferencedObject( this );
    }

    @Override
    public void removeReferenceHolder( ReferenceHolder referenceHolder ) {
        ReferenceCount referenceCount = referenceHolders.get( referenceHolder );
        if( referenceCount != null ) {
            // The entry is removed when its count reaches zero; the holder is informed even if it
            // was never registered here.
            int res = referenceCount.decrement();
            if( res == 0 ) {
                referenceHolders.remove( referenceHolder );
            }
        }
        referenceHolder.removeReferencedObject( this );
    }

    @Override
    public int getReferenceHolderCount() {
        return referenceHolders.size();
    }

    @Override
    public Object[] getReferenceHolders() {
        // Returns a snapshot array, so later map changes do not affect it.
        return referenceHolders.keySet().toArray();
    }

    @Override
    public int getRealReferenceCount() {
        int sum = 0;
        for( ReferenceCount rc : referenceHolders.values() ) {
            sum += rc.getValue();
        }
        return sum;
    }

    @Override
    public void addReferencedObject( ReferenceHolderContainer referencedContainer ) {
        // Same counting scheme as for holders, but without calling back to the container.
        ReferenceCount referenceCount = referencedObjects.get( referencedContainer );
        if( referenceCount == null ) {
            referencedObjects.put( referencedContainer, new ReferenceCount( 1 ) );
        } else {
            referenceCount.increment();
        }
    }

    @Override
    public void removeReferencedObject( ReferenceHolderContainer referencedContainer ) {
        ReferenceCount referenceCount = referencedObjects.get( referencedContainer );
        if( referenceCount != null ) {
            int res = referenceCount.decrement();
            if( res == 0 ) {
                referencedObjects.remove( referencedContainer );
            }
        }
    }

    @Override
    public int getReferencedObjectCount() {
        return referencedObjects.size();
    }

    @Override
    public Object[] getReferencedObjects() {
        return referencedObjects.keySet().toArray();
    }

    /**
     * Set the references to other user defined functions.
     */
    public void setReferences() {
        // A nested call made while references are being marked returns at once instead of parsing
        // again.
        if( resolvingReferences ) {
            return;
        }
        try {
            resolvingReferences = true;
            // Reparses through the host and, when the result is a FormulaEngine, lets it mark
            // referencing; any Throwable is swallowed, and the flag is cleared in finally so later
            // calls still run.
            Formula2 formula2 = functionManager.getFormulaExecutor().parseFormula( this, null, null );
            if( formula2 instanceof FormulaEngine ) {
                ( ( FormulaEngine )formula2 ).markReferencing();
            }
        } catch( Throwable t ) {
            // failures while resolving references are ignored
        } finally {
            resolvingReferences = false;
        }
    }

    @Override
    public void resetReferences() {
        // Passing null also empties the parameter descriptions, since null is not a named formula.
        setFormulaTree( null );
        // Keys are copied into an array first because each removal is expected to shrink this map
        // through removeReferencedObject, as removeReferenceHolder in this class does.
        Object[] referencedObjects = getReferencedObjects();
        for( int i = 0; i < referencedObjects.length; i++ ) {
            Object getReferenced = referencedObjects[i];
            // Repeats once per counted reference until the entry is gone, so a container
            // referenced three times receives three removals.
            while( this.referencedObjects.get( getReferenced ) != null ) {
                ( ( ReferenceHolderContainer )getReferenced ).removeReferenceHolder( this );
            }
        }
    }

    /**
     * Calculate the count of the referenced object, but only based on the reference count and not on the
     * container count.
     *
     * @return the count of references to this user defined function.
     */
    public int getRealReferencedObjectCount() {
        // Sums the counts rather than the entries: two containers referenced once and three times
        // give 4 here, while getReferencedObjectCount gives 2.
        int sum = 0;
        for( ReferenceCount rc : referencedObjects.values() ) {
            sum += rc.getValue();
        }
        return sum;
    }
}
