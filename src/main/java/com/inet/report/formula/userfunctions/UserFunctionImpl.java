/*
 * Holds one user-defined formula function: its name, source text, syntax, description, parsed
 * tree, parameter descriptions and computed result type, and it is owned by a
 * UserFunctionsStoreImpl. verify() clears the old tree and references, has the store's formula
 * renderer build a runner that parses and evaluates this function, takes the result type from that
 * runner and then registers references again. setFormulaTree is where a new tree takes effect: it
 * rebuilds the parameter list and the expected type from the tree's function declaration.
 * Reference bookkeeping goes to two delegates, one for the objects this function refers to and one
 * for the holders that refer to it. When loaded from XML, parseElement fills in the name, syntax
 * and description, and parseText supplies the formula.
 */
package com.inet.report.formula.userfunctions;

import com.inet.report.BaseUtils;
import com.inet.report.DefaultReferenceHolder;
import com.inet.report.DefaultReferencedObject;
import com.inet.report.ReferenceHolder;
import com.inet.report.ReferencedObject;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.Validity;
import com.inet.report.formula.ASTIterator;
import com.inet.report.formula.AbstractFormulaRunner;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.IFormulaEngine;
import com.inet.report.formula.IFormulaRenderer;
import com.inet.report.formula.VariableReference;
import com.inet.report.formula.Variables;
import com.inet.report.formula.ast.FormulaRoot;
import com.inet.report.formula.ast.IVariable;
import com.inet.report.formula.ast.Sequence;
import com.inet.report.formula.ast.UserFunctionDeclaration;
import com.inet.report.formula.ast.Variable;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * A formula function.
 */
public class UserFunctionImpl implements UserFunction, NodeParser, com.inet.report.ReferenceHolder, com.inet.report.ReferencedObject {

    /**
     * Element names that parseElement accepts, matched by exact name through valueOf. ShortName
     * falls to the default branch and so is accepted but has no effect.
     */
    public static enum FunctionAttributes {
        Description, Name, BasicSyntax, ShortName
    }

    private String name;

    private String formula;

    private String description;

    /**
     * Transient, so it is not serialized. It is null until a tree is set, and it is cleared again
     * by setFormula, resetReferences and a failed verify.
     */
    private transient Evaluable fmTree;

    /**
     * -1 means the function has not been verified, or its last verification failed.
     */
    private int valueType = -1;

    private int syntax;

    /**
     * Only setOptimized sets this flag; setFormula and verify clear it.
     */
    private boolean optimized;

    private UserFunctionsStoreImpl store;

    /**
     * Rebuilt on every setFormulaTree call. A null or non-matching tree leaves it empty.
     */
    private List<ParameterDescriptionImpl> parameters = new java.util.ArrayList<ParameterDescriptionImpl>();

    /**
     * Created lazily by getLocalVariables; clearLocalVariables drops it so the next access starts
     * empty.
     */
    private Variables localVariables;

    /**
     * Keeps this starting value until a tree with a UserFunctionDeclaration supplies one. Clearing
     * the tree does not reset it.
     */
    private int expectedValueType = 16384;

    /**
     * Tracks the objects this function references; the holder-side methods below delegate to it.
     */
    private DefaultReferenceHolder defaultHolder = new DefaultReferenceHolder( this );

    /**
     * Tracks the holders that reference this function; the referenced-object methods below
     * delegate to it.
     */
    private DefaultReferencedObject defaultReferencedObject = new DefaultReferencedObject( this );

    /**
     * This flag is used to prevent ectessive calls from setReferences().
     * This call will call a verify, which will set and reset references on this object.
     * The reference mechanism will reset first the holder and then all objects.
     * In this case, we have a recursive call.
     * 
     * @see com.inet.report.formula.AbstractFormulaRunner
     * @see UserFunctionImpl#setReferences()
     */
    private boolean isSettingReferences;

    /**
     * Standard Constructor that creates a new formula function.
     * 
     * @param store
     *            the store which should own this object
     * @param name
     *            the name of the function
     * @param syntax
     *            the syntax (Java, Basic or ...)
     */
    public UserFunctionImpl( UserFunctionsStoreImpl store, String name, int syntax ) {
        // The name is checked before any field is set, so the store must already have its formula
        // renderer when this constructor runs.
        store.getFormulaRef().checkFunctionName( name );
        this.store = store;
        this.name = name;
        this.syntax = syntax;
    }

    /**
     * Creates a new user function
     * 
     * @param store
     *            the store.
     */
    public UserFunctionImpl( UserFunctionsStoreImpl store ) {
        // Skips the name check. Name and syntax stay null and 0 until they are set later, for
        // example by parseElement.
        this.store = store;
    }

    /**
     * Set the formula the function. Reset the optimized state.
     * 
     * @param formula
     *            the formula
     */
    @Override
    public void setFormula( String formula ) {
        this.formula = formula;
        optimized = false;
        // Dropping the tree means a stale parse cannot outlive a changed formula; the next verify
        // parses again.
        fmTree = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void verify() throws ReportException {
        try{
            // Clears the tree, the parameters and the held references first, so nothing from the
            // previous parse survives if parsing fails.
            resetReferences();
            optimized = false;
            IFormulaRenderer formulaRef = store.getFormulaRef();
            if( formulaRef == null ) {
                throw new IllegalStateException( "Cannot verify a user defined function wihtout a formula executor." );
            }
            // create formula cruncher and evaluate the tree
            IFormulaEngine runner = formulaRef.createFormulaRunner( this, null, null );
            runner.setParserProfile( "ProfileUserFunction" );
            runner.parse();
            runner.getEvaluateTime(); // some nodes only take on their valueType now
            // Read only after getEvaluateTime, because the type of some nodes is fixed only during
            // that step.
            valueType = runner.getValueType( true );
            // With syntax 1002 the parsed tree must contain at least one VariableReference node.
            // If it has none, the RequireFormulaVar error is raised, naming this function.
            if( syntax == 1002 && !new ASTIterator<VariableReference>( fmTree, VariableReference.class ).hasNext() ) {
                throw ReportExceptionFactory.createReportException( ErrorCode.RequireFormulaVar, getName() );
            }
            // Reached only after a successful parse. setReferences' guard flag stops it from
            // re-entering itself through the reference mechanism.
            setReferences();
        } catch( ReportException e ) {
            // On any failure, both the type and the tree go back to their unverified state before
            // the exception is rethrown, so getValueType returns -1 afterwards. The
            // RuntimeException branch below does the same.
            valueType = -1;
            fmTree = null;
            throw e;
        } catch( RuntimeException e ) {
            valueType = -1;
            fmTree = null;
            throw e;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getValueType() {
        return valueType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFormula() {
        return formula;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return description;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDescription( String description ) {
        this.description = description;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFormulaTree( Evaluable fmTree ) {
        // A null tree, as passed by resetReferences, only empties the parameter list.
        this.fmTree = fmTree;
        // reread parameters
        parameters.clear();
        if( fmTree instanceof FormulaRoot ) {
            Evaluable subNode = ((FormulaRoot)fmTree).getSubNode();
            if( subNode instanceof Sequence ) {
                // Only the first line of the sequence is inspected for the function declaration.
                Evaluable userFunction = ((Sequence)subNode).getLines()[0];
                if( userFunction instanceof UserFunctionDeclaration ) {
                    for( UserFunctionDeclaration.Parameter parameter : ((UserFunctionDeclaration)userFunction).getFunctionParameters() ) {
                        IVariable var = parameter.getVariable();
                        // Each parameter becomes a description with its name, its type as given by
                        // getValueType(null) and its default value. A non-null default makes the
                        // parameter optional.
                        parameters.add( new ParameterDescriptionImpl( parameter.getVariable().getName(), var.getValueType( null ), parameter.getDefaultValue() ) );
                    }
                    expectedValueType = ((UserFunctionDeclaration)userFunction).getExpectedValueType();
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Evaluable getFormulaTree() {
        return fmTree;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSyntax() {
        return syntax;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSyntax( int syntax ) {
        this.syntax = syntax;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isOptimized() {
        return optimized;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setOptimized() {
        optimized = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ParameterDescriptionImpl> getParameterDescriptions() {
        return parameters;
    }

    /**
     * Get the local Variables of this formula.
     * 
     * @return the local variables
     */
    @Override
    public Variables getLocalVariables() {
        // Lazy creation means callers always get a non-null container.
        if( localVariables == null ) {
            localVariables = new Variables();
        }
        return localVariables;
    }

    /**
     * Clear all local Variables.
     */
    @Override
    public void clearLocalVariables() {
        localVariables = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UserFunction duplicate( String newName ) {
        // createFunction already adds the new function to the store. The fields are then copied:
        // the tree is shared with the original, local variables go into a new container holding
        // the same Variable objects, and the parameter list is new but holds the same
        // descriptions. expectedValueType is not copied.
        store.getFormulaRef().checkFunctionName( newName );
        UserFunctionImpl function = store.createFunction( newName, syntax );
        function.description = description;
        function.fmTree = fmTree;
        function.formula = formula;
        // copy local variables
        if( localVariables != null ) {
            function.localVariables = new Variables();
            for( Variable variable : localVariables.values() ) {
                function.localVariables.put( variable );
            }
        }
        function.name = newName;
        function.optimized = optimized;
        function.parameters = new ArrayList<ParameterDescriptionImpl>( parameters );
        function.store = store;
        function.valueType = valueType;
        return function;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void remove() {
        // The store removes this function from its list and then resets its references.
        store.remove( this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void rename( String newName ) {
        store.getFormulaRef().checkFunctionName( newName );
        // Must run before the field changes, because the old name is passed as the name to replace
        // in referencing functions.
        store.updateFunctionReferences( name, newName, this );
        name = newName;
    }

    /**
     * Internal setter for the value type
     * 
     * @param valueType
     *            the value type
     */
    public void setValueType( int valueType ) {
        this.valueType = valueType;
    }

    /**
     * Get the expected Value Type
     * 
     * @return the value type
     */
    public int getExpectedValueType() {
        return expectedValueType;
    }

    /**
     * Default implementation of {@link ParameterDescription} for {@link UserFunction}s.
     */
    public static class ParameterDescriptionImpl implements UserFunction.ParameterDescription, Serializable {

        private final String name;

        private final int valueType;

        private final Evaluable defaultValue;

        /**
         * Create a parameter description.
         * 
         * @param name
         *            the name
         * @param valueType
         *            the type
         * @param defaultValue
         *            the default value for optional parameters.
         */
        public ParameterDescriptionImpl( String name, int valueType, Evaluable defaultValue ) {
            this.name = name;
            this.valueType = valueType;
            this.defaultValue = defaultValue;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getName() {
            return name;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getValueType() {
            return valueType;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isOptional() {
            // Optional exactly when a default value was declared; for example, a parameter built
            // with a null default is required.
            return defaultValue != null;
        }

        /**
         * Get the default value declared as an {@link Evaluable}.
         * 
         * @return the default value.
         */
        public Evaluable getDefaultValue() {
            return defaultValue;
        }
    }

    /**
     * @see NodeParser#parseElement(com.inet.report.parser.XMLTag, java.lang.String, Attributes, java.util.Map)
     */
    @Override
    public NodeParser parseElement( XMLTag parentTag, String elementName, Attributes attrs, Map<String, Object> userVariables ) throws FatalParserException {
        try {
            // Each element carries its data in a "value" attribute. When it is missing, an error
            // is logged and the element is ignored.
            String value = attrs.getValue( "value" );
            if( value == null ) {
                BaseUtils.error( "No attribute 'value' for <" + elementName + ">" );
                return null;
            }
            // An unknown element name makes valueOf throw IllegalArgumentException, which is
            // logged by the catch below.
            FunctionAttributes element = FunctionAttributes.valueOf( elementName );
            switch( element ) {
                case Name:
                    // Assigned directly, without the name check that the constructors and rename
                    // apply.
                    name = value;
                    break;
                case BasicSyntax:
                    // The syntax is first set to 1001 and then overridden if the value parses.
                    // "1002" gives 1002; "true" fails the integer parse, logs a warning and, read
                    // as a legacy boolean, gives 1002; "false", any other text or an empty value
                    // leave 1001.
                    setSyntax( 1001 );
                    if( value.length() > 0 ) {
                        try {
                            setSyntax( Integer.parseInt( value ) );
                        } catch( NumberFormatException e ) {
                            BaseUtils.warning( e );
                            // legacy boolean value
                            if( Boolean.valueOf( value ) ) {
                                setSyntax( 1002 );
                            }
                        }
                    }
                    break;
                case Description:
                    description = value;
                    break;
                default:
                    break;
            }
            return null;
        } catch( IllegalArgumentException e ) {
            BaseUtils.error( "Unknown Tag for <Userfunction>: <" + elementName + ">" );
            return null;
        }
    }

    /**
     * @see NodeParser#parseText(java.lang.String, java.util.Map)
     */
    @Override
    public void parseText( String text, Map<String, Object> userVariables ) {
        // Sets the field directly, so unlike setFormula it leaves the tree and the optimized flag
        // as they are.
        formula = text;
    }

    /**
     * @see NodeParser#parseEndElement(com.inet.report.parser.XMLTag, java.lang.String, java.util.Map)
     */
    @Override
    public void parseEndElement( XMLTag parentTag, String elementName, Map<String, Object> userVariables ) throws FatalParserException {
    }

    /**
     * @see NodeParser#isDOMParser()
     */
    @Override
    public boolean isDOMParser() {
        // False selects the SAX-style callbacks, so parseDOM, which has no body, does no work
        // here.
        return false;
    }

    /**
     * @see NodeParser#parseDOM(org.w3c.dom.Node, java.util.Map)
     */
    @Override
    public void parseDOM( Node node, Map<String, Object> userVariables ) throws FatalParserException {
    }

    /**
     * @see com.inet.report.ReferenceHolder#addReferenceHolder(com.inet.report.ReferenceHolder)
     */
    @Override
    public void addReferenceHolder( ReferenceHolder h ) {
        defaultReferencedObject.addReferenceHolder( h );
    }

    /**
     * @see com.inet.report.ReferenceHolder#removeReferenceHolder(com.inet.report.ReferenceHolder)
     */
    @Override
    public void removeReferenceHolder( ReferenceHolder h ) {
        defaultReferencedObject.removeReferenceHolder( h );
    }

    /**
     * @see com.inet.report.ReferenceHolder#getReferenceHolderCount()
     */
    @Override
    public int getReferenceHolderCount() {
        return defaultReferencedObject.getReferenceHolderCount();
    }

    /**
     * @see com.inet.report.ReferenceHolder#getReferenceHolders()
     */
    @Override
    public ReferenceHolder[] getReferenceHolders() {
        return defaultReferencedObject.getReferenceHolders();
    }

    /**
     * @see com.inet.report.ReferenceHolder#getRealReferenceCount()
     */
    @Override
    public int getRealReferenceCount() {
        return defaultReferencedObject.getRealReferenceCount();
    }

    /**
     * @see com.inet.report.ReferenceHolder#addReferencedObject(com.inet.report.ReferencedObject)
     */
    @Override
    public void addReferencedObject( ReferencedObject o ) {
        defaultHolder.addReferencedObject( o );
    }

    /**
     * @see com.inet.report.ReferenceHolder#removeReferencedObject(com.inet.report.ReferencedObject)
     */
    @Override
    public void removeReferencedObject( ReferencedObject o ) {
        defaultHolder.removeReferencedObject( o );
    }

    /**
     * @see com.inet.report.ReferenceHolder#getReferencedObjectCount()
     */
    @Override
    public int getReferencedObjectCount() {
        return defaultHolder.getReferencedObjectCount();
    }

    /**
     * @see com.inet.report.ReferenceHolder#getReferencedObjects()
     */
    @Override
    public ReferencedObject[] getReferencedObjects() {
        return defaultHolder.getReferencedObjects();
    }

    /**
     * @see com.inet.report.ReferenceHolder#setReferences()
     */
    @Override
    public void setReferences() {
        // Returns at once while a call is already running, which breaks the verify → setReferences
        // → setReferences cycle.
        if( isSettingReferences ) {
            // there is already the default reference holder working on this or we got some recursion.
            // prevents: verify->setReferences->setReferences
            return;
        }
        try {
            isSettingReferences = true;
            // A fresh runner is built for this function, and only an AbstractFormulaRunner is
            // asked to register references. Any Throwable, such as one from an unparsable formula,
            // is swallowed, so references may simply stay unset.
            IFormulaEngine runner = store.getFormulaRef().createFormulaRunner( this, null, null );
            if( runner instanceof AbstractFormulaRunner ) {
                ((AbstractFormulaRunner)runner).setReferencing();
            }
        } catch( Throwable th ) {
            // we really want to catch no exceptions here.
            // formula might be not parsed
        } finally {
            // Cleared in finally, so a failed attempt does not block later calls.
            isSettingReferences = false;
        }
    }

    /**
     * @see com.inet.report.ReferenceHolder#resetReferences()
     */
    @Override
    public void resetReferences() {
        // The tree and parameters are dropped before the held references are released.
        setFormulaTree( null );
        defaultHolder.resetReferences();
    }

    /**
     * @see com.inet.report.ReferencedObject#getRealReferencedObjectCount()
     */
    @Override
    public int getRealReferencedObjectCount() {
        return defaultHolder.getRealReferencedObjectCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Validity validate() {
        // Maps verify's outcome to a Validity. Success gives VALID, and a parser error without a
        // token gives DEPENDING_ERROR. A parser error with a token, or any other ReportException,
        // gives ERROR. Runtime exceptions, such as the one for a missing formula renderer, are not
        // caught here.
        try {
            verify();
            return new Validity( Validity.States.VALID, null );
        } catch( FormulaParserException e ) {
            if( e.getToken() == null ) {
                return new Validity( Validity.States.DEPENDING_ERROR, e );
            }
            return new Validity( Validity.States.ERROR, e );
        } catch( ReportException e ) {
            return new Validity( Validity.States.ERROR, e );
        }
    }
}
