/*
 * Holds one user-defined formula function: its name, syntax code, source text, description, the
 * parsed tree and the parameter descriptions derived from that tree. Text arrives through
 * setFormula or through XML loading, where parseElement reads the attributes and parseText reads
 * the body. verify() then has the registry's formula executor parse and type-check the text, and
 * it registers references only if that succeeds. On failure it drops the tree and resets valueType
 * to -1. Bookkeeping of referenced objects and referring holders is delegated to ReferenceSupport
 * and ReferenceHolderManager.
 */
package com.inet.report.formula.userfunctions;

import com.inet.report.BaseUtils;
import com.inet.report.ReferenceHolder;
import com.inet.report.ReferenceHolderManager;
import com.inet.report.ReferenceHolderRegistry;
import com.inet.report.ReferenceSupport;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.Validity;
import com.inet.report.Validity.States;
import com.inet.report.formula.AstNodeIterator;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaEngine;
import com.inet.report.formula.FormulaEvaluation;
import com.inet.report.formula.IFormulaData;
import com.inet.report.formula.LocalVariableMap;
import com.inet.report.formula.VariableReference;
import com.inet.report.formula.ast.FormulaVariable;
import com.inet.report.formula.ast.LocalScopeNode;
import com.inet.report.formula.ast.LoopNode;
import com.inet.report.formula.ast.ParameterList;
import com.inet.report.formula.ast.ParameterList.ParameterEntry;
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
 * A user function used in the formula module
 */
public class FormulaUserFunction implements ReferenceHolder, ReferenceHolderRegistry, IFormulaData, UserFunction, NodeParser, Serializable {

    /**
     * Constant names must match XML element names exactly, because parseElement converts qName
     * with valueOf; ShortName has no case in that switch, so such an element is accepted and
     * ignored.
     */
    public static enum UserFunctionAttribute {
        /**
         * the description 
         */
        Description, 
        /**
         * the name
         */
        Name, 
        /**
         * the syntax
         */
        BasicSyntax,
        ShortName
    }
    
    /**
     * Immutable description of one declared parameter, built by setFormulaTree from a
     * ParameterEntry of the parse tree.
     */
    public static class FunctionParameter implements ParameterDescription, Serializable {

        private final String name;
        private final int valueType;
        private final Evaluable defaultValue;

        /**
         * @param name the name of the parameter
         * @param valueType the type of the parameter
         * @param defaultValue the default value, null if the parameter is not optional
         */
        public FunctionParameter( String name, int valueType, Evaluable defaultValue ) {
            this.name = name;
            this.valueType = valueType;
            this.defaultValue = defaultValue;
        }

        /**
         * @return the name
         */
        public String getName() {
            return name;
        }

        /**
         * @return the valueType
         */
        public int getValueType() {
            return valueType;
        }

        /**
         * @return the optional
         */
        public boolean isOptional() {
            // Optionality is not stored separately; a parameter counts as optional exactly when it
            // has a default value.
            return defaultValue != null;
        }

        /**
         * @return the value
         */
        public Evaluable getDefaultValue() {
            return defaultValue;
        }

    }

    private String name;
    private int syntax;
    private String formulaText;
    private String description;
    /**
     * Being transient, the tree is not serialized, so after deserialization it is null until
     * verify runs again.
     */
    private transient Evaluable formulaTree;
    /**
     * -1 marks a function that has not been verified or whose last verify failed.
     */
    private int valueType=-1;
    /**
     * Cleared when the text changes and at the start of verify; only setOptimized sets it.
     */
    private boolean optimized;
    private UserFunctionRegistry registry;
    /**
     * Rebuilt by every setFormulaTree call, which first clears it, so a null tree leaves it empty.
     */
    private List<FunctionParameter> parameterDescriptions=new ArrayList<FormulaUserFunction.FunctionParameter>();
    /**
     * Created lazily by getLocalVariables and dropped by clearLocalVariables.
     */
    private LocalVariableMap localVariables;
    /**
     * Keeps 16384 until a tree with a ParameterList supplies a value; setFormulaTree(null) does
     * not reset it, so it keeps the last value taken from a tree.
     */
    private int parameterLimit=16384;
    
    /**
     * Objects this function refers to; referenceHolders below holds the objects that refer to this
     * function.
     */
    private ReferenceSupport referencedObjects = new ReferenceSupport( this );
    private ReferenceHolderManager referenceHolders = new ReferenceHolderManager(this);
    /**
     * Re-entry guard for setReferences, which can be reached again while the executor is building
     * references.
     */
    private boolean resolvingReferences;

    /**
     * Constructor
     * 
     * @param registry the user function registry
     * @param name the name
     * @param syntax the syntax
     */
    public FormulaUserFunction( UserFunctionRegistry registry, String name, int syntax ) {
        // The name is checked before any field is set, so an invalid name aborts construction; the
        // registry must already have a formula executor.
        registry.getFormulaExecutor().validateName( name );
        this.registry = registry;
        this.name = name;
        this.syntax = syntax;
    }

    /**
     * Constructor
     * 
     * @param registry the user function registry
     */
    public FormulaUserFunction( UserFunctionRegistry registry ) {
        // Used when loading from XML: name and syntax stay unset until parseElement fills them,
        // and no name check is done.
        this.registry = registry;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFormula( String formula ) {
        // Any earlier tree and optimization no longer match the new text, so both are discarded
        // and verify must run again to rebuild them.
        this.formulaText = formula;
        this.optimized = false;
        this.formulaTree = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void verify() throws ReportException {
        try {
            // Clears the old tree, parameter list and referenced objects first, so nothing from a
            // previous formula survives a failing parse.
            resetReferences();
            optimized=false;
            FormulaContext engine = registry.getFormulaExecutor();
            if( engine == null ) {
                throw new IllegalStateException( "Cannot verify a user defined function wihtout a formula executor." );
            }
            // The evaluation is created for this object and parses formulaText; the tree it
            // produces is what the syntax check below scans.
            FormulaEvaluation formulaEvaluation=engine.createEvaluation( this, null, null );
            formulaEvaluation.setParserProfile( "ProfileUserFunction" );
            formulaEvaluation.parse();
            formulaEvaluation.getEvaluateTime();
            valueType = formulaEvaluation.determineValueType( true );
            // 1002 is the code parseElement assigns when BasicSyntax is "true"; under it the tree
            // must contain at least one VariableReference, or verify fails with RequireFormulaVar.
            if( syntax == 1002 ) {
                AstNodeIterator<VariableReference> iterator=new AstNodeIterator<VariableReference>( formulaTree, VariableReference.class );
                if( !iterator.hasNext() ) {
                    throw ReportExceptionFactory.createReportException( ErrorCode.RequireFormulaVar, getName() );
                }
            }
            // References are registered only after parsing, typing and the syntax check have all
            // passed.
            setReferences();
        } catch( ReportException ex ) {
            // Both failure paths put the function back into the unverified state before
            // rethrowing, so callers never see a half-built tree.
            valueType = -1;
            formulaTree = null;
            throw ex;
        } catch( RuntimeException ex ) {
            valueType = -1;
            formulaTree = null;
            throw ex;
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
        return formulaText;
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

    /* (non-Javadoc)
     * @see com.inet.report.formula.IFormulaData#setFormulaTree(com.inet.report.formula.Evaluable)
     */
    @Override
    public void setFormulaTree( Evaluable formulaTree ) {
        // Parameters are taken only from a tree shaped as LocalScopeNode, then LoopNode, then a
        // first child that is a ParameterList; any other shape, or null, leaves the description
        // list empty.
        this.formulaTree = formulaTree;
        parameterDescriptions.clear();
        if( formulaTree instanceof LocalScopeNode ) {
            Evaluable expression = ( (LocalScopeNode)formulaTree ).getExpression();
            if( expression instanceof LoopNode ) {
                Evaluable child = ( (LoopNode)expression ).getChildren()[0];
                if( child instanceof ParameterList ) {
                    List<ParameterEntry> parameters = ( (ParameterList)child ).getParameters();
                    for( ParameterEntry entry : parameters ) {
                        Variable variable = entry.getParameter();
                        // The variable's type is asked with a null argument, so only type
                        // information available without a context is recorded.
                        parameterDescriptions.add( new FunctionParameter( entry.getParameter().getName(), variable.getValueType( null ), entry
                            .getDefaultValue() ) );
                    }
                    // The ParameterList result type becomes the parameter limit that
                    // getParameterLimit reports.
                    parameterLimit = ( (ParameterList)child ).getResultType();
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.IFormulaData#getFormulaTree()
     */
    @Override
    public Evaluable getFormulaTree() {
        return formulaTree;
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

    /* (non-Javadoc)
     * @see com.inet.report.formula.IFormulaData#isOptimized()
     */
    @Override
    public boolean isOptimized() {
        return optimized;
    }

    /* (non-Javadoc)
     * @see com.inet.report.formula.IFormulaData#setOptimized()
     */
    @Override
    public void setOptimized() {
        optimized = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FunctionParameter> getParameterDescriptions() {
        return parameterDescriptions;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LocalVariableMap getLocalVariables() {
        // Created on first request, so callers always get a non-null map even after
        // clearLocalVariables.
        if( localVariables == null ) {
            localVariables = new LocalVariableMap();
        }
        return localVariables;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearLocalVariables() {
        localVariables = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UserFunction duplicate( String name ) {
        // The new name is checked first; createFunction then builds the copy and already adds it
        // to the registry, so the copy is registered before its fields are filled.
        registry.getFormulaExecutor().validateName( name );
        FormulaUserFunction dest = registry.createFunction( name, syntax );
        dest.description = description;
        // The tree reference is assigned, not rebuilt, so both functions point to the same tree
        // until one of them is verified again.
        dest.formulaTree = formulaTree;
        dest.formulaText = formulaText;

        // The copy gets its own map, so adding or clearing variables on one function does not
        // change the other map.
        if( localVariables != null ) {
            dest.localVariables = new LocalVariableMap();
            for( FormulaVariable var : localVariables.values() ) {
                dest.localVariables.add( var );
            }
        }
        dest.name = name;
        dest.optimized = optimized;
        // A new list keeps a later setFormulaTree on one function from clearing the other's list;
        // the shared elements are immutable FunctionParameter objects. parameterLimit and
        // reference bookkeeping are not copied.
        dest.parameterDescriptions = new ArrayList<FormulaUserFunction.FunctionParameter>( parameterDescriptions );
        dest.registry = registry;
        dest.valueType = valueType;
        return dest;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void remove() {
        // The registry drops this function from its list and then resets its references.
        registry.removeFunction( this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void rename( String newName ) {
        // The executor renames with the old name, so the name field may change only after the
        // registry call returns; an invalid name throws before anything is renamed.
        registry.getFormulaExecutor().validateName( newName );
        registry.renameFunction( name, newName, this );
        this.name = newName;
    }

    /**
     * Sets the return value type.
     * 
     * @param valueType the value type
     */
    public void setValueType( int valueType ) {
        this.valueType = valueType;
    }
    
    /**
     * Returns the limit taken from the parameter list of the formula tree.
     * 
     * @return the parameter limit
     */
    public int getParameterLimit() {
        return parameterLimit;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement( XMLTag tag, String qName, Attributes attributes, Map<String, Object> context ) throws FatalParserException {
        try {
            // Every recognised child element carries its content in a "value" attribute; an
            // element without one is logged and skipped.
            String value = attributes.getValue( "value" );

            if( value == null ) {
                BaseUtils.error( "No attribute 'value' for <" + qName + ">" );
                return null;
            }
            // valueOf throws IllegalArgumentException for names outside the enum, and the outer
            // catch turns that into a logged "Unknown Tag" error.
            UserFunctionAttribute ufe=UserFunctionAttribute.valueOf( qName );
            switch( ufe ) {
                case Name:
                    name = value;
                    break;
                case BasicSyntax:
                    // Starts from 1001, so an empty value gives 1001. Numeric text is used as is
                    // ("1002" gives 1002). Other text is read as a boolean: "true" in any case
                    // gives 1002, while "no" keeps 1001.
                    setSyntax( 1001 );
                    if( value.length() > 0 ) {
                        try {
                            setSyntax( Integer.parseInt( value ) );
                        } catch( NumberFormatException ex ) {
                            BaseUtils.warning( ex );
                            if( Boolean.valueOf( value ).booleanValue() ) {
                                setSyntax( 1002 );
                            }
                        }
                    }
                    break;
                case Description:
                    description = value;
                    break;
            }
        } catch( IllegalArgumentException ex ) {
            BaseUtils.error( "Unknown Tag for <Userfunction>: <" + qName + ">" );
        }
        // No child parser is ever returned, so nested elements are not handed to another parser.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseText( String text, Map<String, Object> context ) {
        // Unlike setFormula, this sets the text without clearing the tree or the optimized flag,
        // which suits loading into a fresh object.
        this.formulaText = text;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseEndElement( XMLTag tag, String qName, Map<String, Object> context ) throws FatalParserException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDOMParser() {
        // Returning false selects the element callbacks above instead of parseDOM.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseDOM( Node node, Map<String, Object> context ) throws FatalParserException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addReferenceHolder( ReferenceHolder holder ) {
        referenceHolders.addReferenceHolder( holder );
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void removeReferenceHolder( ReferenceHolder holder ) {
        referenceHolders.removeReferenceHolder( holder );
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int getReferenceHolderCount() {
        return referenceHolders.getReferenceHolderCount();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public ReferenceHolder[] getReferenceHolders() {
        return referenceHolders.getReferenceHolders();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void addReferencedObject( ReferenceHolderRegistry object ) {
        referencedObjects.addReferencedObject( object );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeReferencedObject( ReferenceHolderRegistry object ) {
        referencedObjects.removeReferencedObject( object );
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int getReferencedObjectCount() {
        return referencedObjects.getReferencedObjectCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReferenceHolderRegistry[] getReferencedObjects() {
        return referencedObjects.getReferencedObjects();
    }
    
  
    /**
     * {@inheritDoc}
     */
    @Override
    public void setReferences() {
        // A nested call during resolution returns at once instead of recursing.
        if( resolvingReferences) {
            return; // already resolving, avoid recursion
        }
        try {
            resolvingReferences = true;
            // Only a FormulaEngine builds the reference tree; any other evaluation type leaves
            // references untouched, and every Throwable from this step is swallowed.
            FormulaEvaluation formulaEvaluation=registry.getFormulaExecutor().createEvaluation( this, null, null );
            if( formulaEvaluation instanceof FormulaEngine) {
                ( (FormulaEngine)formulaEvaluation).setReferencingTree();
            }
            
        } catch( Throwable ex ) {
            // errors while resolving the references are ignored
        } finally {
            // Reset in finally so a failed attempt does not block later calls.
            resolvingReferences = false;
        }
    }
    

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetReferences() {
        // Passing null clears both the tree and the parameter descriptions, after which the
        // referenced objects are reset.
        setFormulaTree( null );
        referencedObjects.resetReferences();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRealReferencedObjectCount() {
        return referencedObjects.getRealReferencedObjectCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Validity validate() {
        // Maps verify() outcomes to states; RuntimeExceptions such as a missing executor are not
        // caught and reach the caller.
        try {
            verify();
            return new Validity(States.VALID, null);
        } catch( FormulaParserException ex ) {
            // A parser error without a token is reported as DEPENDING_ERROR, and one with a token
            // as ERROR; this catch must come before the ReportException catch to be reached.
            if( ex.getToken() == null ) {
                //TODO: is enclosed  exception syntax error possible?
                return new Validity(States.DEPENDING_ERROR, ex);
            }
            return new Validity(States.ERROR, ex);
        } catch( ReportException ex ) {
            return new Validity(States.ERROR, ex);
        }
    }

}
