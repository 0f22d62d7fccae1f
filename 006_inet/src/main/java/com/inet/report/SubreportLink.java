package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * A {@link SubreportLink} object contains a link between a subreport {@link Field} and the main {@link Field}.
 */
@PublicApi
public class SubreportLink implements ReferenceHolder, NodeParser, Serializable
{
    /** XML Name for SubreportField . */
    public static final String SUBFIELD_SYMBOL = "subreportField";

    /** XML id for SubreportField . */
    public static final int SUBFIELD = 4127;

    /** XML Name for SubreportField type. */
    public static final String SUBFIELD_TYPE_SYMBOL = "subreportFieldType";

    /** XML id for SubreportField type. */
    public static final int SUBFIELD_TYPE = 41271;

    /** The subreport. */
    private final Subreport subreport;

    /** MainField. */
    Field mainField;

    /** PromptField. */
    PromptField promptField;
    private Integer promptFieldId = null;

    /** SubField. */
    Field subField;
    private Integer subFieldId = null;
    private String subFieldName = null;
    private int subFieldType = -1;

    /**
     * Standard constructor.
     * 
     * @param subrep the {@link Subreport} object that has this object as one of its links .
     */
    SubreportLink( Subreport subrep )
    {
        this.subreport = subrep;
    }

    /**
     * Gets the main {@link Engine} object.
     * 
     * @return an {@link Engine} object.
     */
    public Engine getMainEngine()
    {
        return this.subreport.parent.getEngine();
    }

    /**
     * Gets the {@link Engine} object of the subreport.
     * 
     * @return an {@link Engine} object.
     */
    public Engine getSubEngine()
    {
        try
        {
            return this.subreport.getEngine();
        }
        catch( Exception e )
        {
            BaseUtils.printStackTrace( e );
        }

        return null;
    }

    /**
     * Gets the main {@link Field} of this object.
     * 
     * @return a {@link FormulaField} , {@link ParameterField} or {@link PromptField}
     */
    public Field getMainField()
    {
        return this.mainField;
    }

    /**
     * Sets the main {@link Field} of this object. The {@link Field} can be a {@link FormulaField} , {@link ParameterField} or {@link PromptField}.
     * The given {@link Field} must exist in the main document which contains the subreport!
     * If generatePrompt is true and no {@link PromptField} is set yet, a {@link PromptField} named "Pm-" followed by the name of the
     * {@link Field} is used in the subreport and created if it does not exist.
     * 
     * @param mainField a {@link ParameterField} or {@link FormulaField} or {@link PromptField} to link.
     * @param generatePrompt false if no promptfield should be created.
     * @return the {@link PromptField} of this link
     * @throws ReportException thrown if the {@link Field} doesn't exist.
     */
    public PromptField setMainField( Field mainField, boolean generatePrompt ) throws ReportException
    {
        AbstractReportEngine reportEngine = getMainEngine().reportEngine;
        int newType = mainField.getType();
        // Type 12 is checked through the engine's own field check; other types must be the very
        // instance found by name and type in the main report, with type 10 exempt from that
        // lookup.
        if( newType == 12 )
        {
            reportEngine.checkField( true, mainField );
        }
        else if( Fields.lookupField( mainField.getName(), newType, -1, reportEngine ) != mainField && newType != 10 )
        {
            throw new IllegalArgumentException( "The parameter field doesnt exist in main report!" );
        }
        // The old main field must drop this holder first, otherwise it keeps a stale back
        // reference after the switch.
        if( this.mainField != null )
            this.mainField.removeReferenceHolder( this );
        this.mainField = mainField;
        // An existing prompt field is kept, so changing the main field does not rename or replace
        // an already linked prompt.
        if( generatePrompt && promptField == null )
        {
            setPromptField( createPromptField( this.mainField ) );
        }

        this.mainField.addReferenceHolder( this );
        return this.promptField;
    }

    /**
     * Sets the main {@link Field} of this object and creates a {@link PromptField} for it if none is set yet. The {@link Field} can be a
     * {@link FormulaField} , {@link ParameterField} or {@link PromptField} .
     * The given {@link Field} must exist in the main document which contains the subreport!
     * 
     * @param mainField a {@link ParameterField} or {@link FormulaField} or {@link PromptField} to link.
     * @throws ReportException thrown if the {@link Field} doesn't exist.
     */
    public void setMainField( Field mainField ) throws ReportException
    {
        setMainField( mainField, true );
    }

    /**
     * Sets the subfield of this object. The {@link Field} can be a {@link FormulaField} , {@link ParameterField} or {@link PromptField}.
     * 
     * @param subField a {@link ParameterField} or {@link FormulaField} or {@link PromptField}.
     */
    public void setSubField( Field subField )
    {
        // Both the old and the new subfield are notified, so dependents of either field see the
        // change.
        if( this.subField != null )
        {
            Fields.notifyFieldChanged( getSubEngine().reportEngine, this.subField, 2 );
            this.subField.removeReferenceHolder( this );
        }
        this.subField = subField;
        // Clearing the pending id and type stops getSubField from resolving over the field set
        // here.
        this.subFieldId = null;
        this.subFieldType = -1;
        if( this.subField != null )
        {
            Fields.notifyFieldChanged( getSubEngine().reportEngine, this.subField, 2 );
            this.subField.addReferenceHolder( this );
        }
    }

    /**
     * Gets the {@link Field} of the subreport connected with this {@link SubreportLink}. The {@link Field} can be a {@link FormulaField} , {@link ParameterField} or
     * {@link PromptField}.If the link between the main and subfield is broken,
     * the method <b>removes this link</b> from the subreport (calls {@link Subreport#removeSubreportLink(int)}) and throws a {@link ReportException}.
     * 
     * @return the {@link Field}
     * @throws ReportException thrown if the field doesn't exist.
     */
    public Field getSubField() throws ReportException
    {
        // Called for its side effect: it resolves a pending prompt id into promptField before the
        // checks below read it.
        getPromptField();

        if( this.mainField != null && this.promptField != null )
        {
            // A prompt named "Pm-" plus the main field's name marks a generated prompt; any other
            // prompt means the subfield was chosen explicitly, so outside ccformat the stored
            // subfield is returned as is, even when still null.
            if( !this.promptField.name.startsWith( "Pm-" ) || !this.promptField.name.endsWith( this.mainField.getName() ) )
            {
                // only on ccformat an unresolved subfield is looked up here
                if( !this.mainField.reportEngine.getEngine().getReportProperties().isCCFormat() )
                {
                    return this.subField;
                }
                if( this.subField != null )
                {
                    return this.subField;
                }
            }
            // Lazy resolution runs only when no subfield object is held yet and parsing left a
            // name or an id together with a non-negative type; setSubField resets the type to -1,
            // so a field set directly is never re-resolved.
            if( this.subField == null && ( this.subFieldId != null || this.subFieldName != null ) && this.subFieldType >= 0 )
            {
                Field[] subfields = null;
                switch( this.subFieldType )
                {
                    case 11:
                        subfields = subreport.getEngine().reportEngine.formulaFields;
                        break;
                    case 12:
                        subfields = subreport.getEngine().reportEngine.parameterFields;
                        break;
                    case 13:
                        subfields = subreport.getEngine().reportEngine.summaryFields;
                        break;
                    case 14:
                        subfields = subreport.getEngine().reportEngine.getFieldList().toArray();
                        break;
                    case 17:
                        subfields = subreport.getEngine().reportEngine.groupNameFields;
                        break;
                    default:
                        // An unrecognized type yields null without removing the link and without
                        // clearing the pending name, id or type, so the next call tries again.
                        return null;
                }
                // A name lookup wins over an id; when several fields share the reference name the
                // last match is kept, and when none matches the pending state is still cleared and
                // null is returned.
                if( this.subFieldName != null )
                {
                    // resolve the subfield by its reference name
                    for( int i = 0; i < subfields.length; i++ )
                    {
                        if( subfields[i].getRefName().equals( this.subFieldName ) )
                            this.subField = subfields[i];
                    }
                    this.subFieldId = null;
                    this.subFieldType = -1;
                    this.subFieldName = null;
                    return this.subField;
                }

                // the second possibility is the subfieldId
                if( subFieldId >= 0 && ( hasField( subfields, subFieldId ) || subFieldId < subfields.length ) )
                {
                    int realSubFieldID = subFieldId;

                    for( int i = 0; i < subfields.length; i++ )
                    {
                        if( subfields[i].fieldId == realSubFieldID )
                        {
                            this.subField = subfields[i];
                            break;
                        }
                    }
                    // Reached only when no fieldId matched, so the id is used as a plain index;
                    // the guard above keeps it inside the array bounds.
                    if( this.subField == null )
                    {
                        // try to use the field number
                        this.subField = subfields[realSubFieldID];
                    }
                    this.subFieldId = null;
                    this.subFieldType = -1;
                    return this.subField;
                }
                // remove the wrong link to the report because the subfield can't be asigned. 
                subreport.removeSubreportLink( indexOf() );
                throw ReportExceptionFactory.createReportException( ReportErrorCode.BrokenSubrepLink, new Object[0] );
            }
            return this.subField;
        }
        // remove the link because the main field or the prompt field is missing
        subreport.removeSubreportLink( indexOf() );
        throw ReportExceptionFactory.createReportException( ReportErrorCode.BrokenSubrepLink, new Object[0] );
    }

    private static boolean hasField( Field[] fields, final int id )
    {
        for( int i = 0; i < fields.length; i++ )
        {
            if( fields[i].fieldId == id )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the subfield Id. The subfield is resolved lazily in {@link #getSubField()}.
     * 
     * @param subFieldId the field id.
     */
    void setSubFieldId( Integer subFieldId )
    {
        this.subFieldId = subFieldId;
        this.subField = null;
    }

    /**
     * Sets the subfield name. The subfield is resolved lazily by this name in {@link #getSubField()}.
     * 
     * @param subFieldName the field name
     */
    void setSubFieldName( String subFieldName )
    {
        this.subFieldName = subFieldName;
        this.subField = null;
    }

    /**
     * Sets the subfield type. The subfield is resolved lazily in {@link #getSubField()}.
     * 
     * @param subFieldType the field type.
     */
    void setSubFieldType( int subFieldType )
    {
        this.subFieldType = subFieldType;
        this.subField = null;
    }

    /**
     * Sets the {@link PromptField} of this object.
     * 
     * @param promptField the {@link PromptField} object
     * @see #setPromptFieldId
     */
    public void setPromptField( PromptField promptField )
    {
        // The old prompt's holder entry and usage count are released before replacement, so counts
        // stay balanced across repeated calls.
        if( this.promptField != null )
        {
            this.promptField.removeReferenceHolder( this );
            this.promptField.usageCount--;
            Fields.notifyFieldChanged( getSubEngine().reportEngine, this.promptField, 2 );
        }
        this.promptField = promptField;
        // A directly set prompt overrides any pending id so getPromptField will not look it up
        // again.
        this.promptFieldId = null;
        if( promptField != null )
        {
            Fields.notifyFieldChanged( getSubEngine().reportEngine, promptField, 2 );
            promptField.addReferenceHolder( this );
            promptField.usageCount++;
        }
    }

    /**
     * Sets the prompt field id. The {@link PromptField} object is lazy loaded by id when get by {@link #getPromptField() }.
     * 
     * @param promptFieldId the prompt field id.
     */
    void setPromptFieldId( int promptFieldId )
    {
        this.promptFieldId = new Integer( promptFieldId );
        this.promptField = null;
    }

    /**
     * Selects the prompt field by its id.
     * 
     * @param id the id.
     * @param prompts all prompts to select by.
     */
    void selectPromptField( int id, PromptField[] prompts )
    {
        for( int idxPrompt = 0; idxPrompt < prompts.length; idxPrompt++ )
        {
            // Prompts without a promptId are skipped; only the first prompt with a matching id is
            // taken, and if none matches the prompt field stays null.
            if( prompts[idxPrompt].promptId != null )
            {
                if( prompts[idxPrompt].promptId.intValue() == id )
                {
                    setPromptField( prompts[idxPrompt] );
                    break;
                }
            }
        }
    }

    /**
     * Gets the {@link PromptField} object of this object.
     * 
     * @return the {@link PromptField} object
     */
    public PromptField getPromptField()
    {
        // Lookup happens only while no object is held; setPromptFieldId clears the object so the
        // next call re-resolves by id.
        if( this.promptField == null && this.promptFieldId != null )
        {
            selectPromptField( this.promptFieldId, subreport.getEngine().reportEngine.getPromptFields() );
        }
        return this.promptField;
    }

    /**
     * Creates a promptfield for a given {@link Field}. If no promptfield named "Pm-" followed by the field name exists in the subreport, a new one is
     * created. If the given field is a {@link PromptField}, its values are copied.
     * 
     * @param field the field to create a promptfield for
     * @return a {@link PromptField} object object
     * @throws ReportException cant create promptfields.
     */
    PromptField createPromptField( Field field ) throws ReportException
    {
        AbstractReportEngine reportEngine = subreport.getEngine().reportEngine;
        Fields fields = reportEngine.getFields();
        // An existing prompt of this link is removed from the subreport before a replacement is
        // created or looked up.
        if( this.promptField != null )
        {
            fields.removePromptField( this.promptField.indexOf() );
        }
        String promptFieldName = "Pm-" + field.getName();
        // An existing prompt of the same "Pm-" name is reused rather than duplicated, e.g. field
        // "Year" maps to prompt "Pm-Year".
        if( !Fields.containsPromptField( reportEngine.getPromptFields(), promptFieldName ) )
        {
            this.promptField = fields.addPromptField( promptFieldName, promptFieldName, field.valueType );
        }
        else
        {
            this.promptField = (PromptField)reportEngine.findFieldByType( false, 16, promptFieldName );
        }

        if( field instanceof PromptField )
        {
            PromptField promtparam = (PromptField)field;
            this.promptField.setAllowMultipleValues( promtparam.getAllowMultipleValues() );
            this.promptField.setDefaultValues( promtparam.getDefaultValues() );
            this.promptField.setDescriptionOnly( promtparam.isDescriptionOnly() );
            this.promptField.setDiscreteOrRangeType( promtparam.getDiscreteOrRangeType() );
            this.promptField.setEditable( promtparam.isEditable() );

            // Min and max are copied only when the source uses a range and its value type is one
            // of the listed range-capable types.
            if( promtparam.getUseRange() )
            {
                if( promtparam.getValueType() == 6
                    || promtparam.getValueType() == 10
                    || promtparam.getValueType() == 7
                    || promtparam.getValueType() == 11
                    || promtparam.getValueType() == 9
                    || promtparam.getValueType() == 15 )
                {
                    this.promptField.setMinMaxRangeValues( promtparam.getMinRangeValue(), promtparam.getMaxRangeValue() );
                }
            }
            this.promptField.setPasswordField( promtparam.isPasswordField() );
            this.promptField.setPromptText( promtparam.getPromptText() );
            // The value descriptions of the source prompt are carried over to the new prompt.
            this.promptField.setPromptValueDescriptions( promtparam.getPromptValueDescriptions() );
            this.promptField.setUseRange( promtparam.getUseRange() );
        }

        // Counted here in addition to the increment in setPromptField, which the caller in
        // setMainField also triggers.
        this.promptField.usageCount++;
        return this.promptField;
    }

    /**
     * Compares this object with the supplied subreport link and reports whether they are equal.
     *
     * @param obj the object to compare this object with.
     */
    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof SubreportLink ) )
        {
            return false;
        }
        SubreportLink link = (SubreportLink)obj;

        // Equality is by identity of the subreport and of all three fields, not by field names.
        if( subreport != link.subreport )
            return false;

        if( mainField != link.mainField )
            return false;
        if( subField != link.subField )
            return false;
        if( promptField != link.promptField )
            return false;
        return true;
    }

    /**
     * Returns the index of this link in its subreport.
     * 
     * @return the index or -1 if this link is not found
     */
    public int indexOf()
    {
        for( int i = 0; i < subreport.links.length; i++ )
        {
            if( subreport.links[i] == this )
                return i;
        }
        return -1;
    }

    /**
     * Write the XML description of this SubreportLink.
     * 
     * @param pw Target of the generated XML description.
     * @param nIndent Current indentation level
     */
    void writeXml( PrintWriter pw, int nIndent )
    {
        String sIndent = BaseUtils.getIndent( nIndent );
        nIndent++;
        StringBuilder sb = new StringBuilder();
        pw.print( sIndent + "<" + "SubreportLink" + ">\n" );
        if( mainField != null )
        {
            XmlWriteUtil.appendFieldReference( sb, nIndent, mainField, "id" );
        }
        // A prompt id of 0 is written when there is no prompt or it has no id; the exception from
        // a null prompt is caught and only printed.
        int promptId = 0;
        try
        {
            if( getPromptField().promptId != null )
            {
                promptId = getPromptField().promptId.intValue();
            }
        }
        catch( Exception e )
        {
            BaseUtils.printStackTrace( e );
        }
        XmlWriteUtil.appendElement( sb, nIndent, LinkTag.Id.name(), XmlWriteUtil.formatInt( promptId ) );

        // Only a resolved subfield is written; a still pending name or id is not saved.
        if( this.subField != null )
        {
            XmlWriteUtil.appendElement( sb, nIndent, LinkTag.SubreportField.name(), subField.getRefName() );
            XmlWriteUtil.appendElement( sb, nIndent, LinkTag.SubreportFieldType.name(), XmlWriteUtil.formatInt( subField.type ) );
        }
        if( sb.length() > 0 )
        {
            pw.print( sb );
        }
        pw.print( sIndent + "<" + "/" + "SubreportLink" + ">\n" );
    }

    /**
     * Sets the value of the attribute with id.
     * 
     * @param id Attribute id of the attribute.
     * @param value Value of the attribute.
     * @param pctx Context of the parsing.
     */
    void setAttribute( int id, String value, ParseContext pctx )
    {
        switch( id )
        {
            case SUBFIELD:
                try
                {
                    // Files older than version 6 store the subfield by numeric id, newer ones by
                    // reference name.
                    if( pctx.version < 6 )
                        setSubFieldId( new Integer( value ) );
                    else
                    {
                        setSubFieldName( value );
                    }
                }
                catch( Exception e )
                {
                    pctx.addError( e );
                }
                break;
            case SUBFIELD_TYPE:
                try
                {
                    setSubFieldType( Integer.parseInt( value ) );
                }
                catch( Exception e )
                {
                    pctx.addError( e );
                }
                break;
            case 214:
                try
                {
                    setPromptFieldId( Integer.parseInt( value ) );
                }
                catch( Exception e )
                {
                    pctx.addError( e );
                }
                break;
            default :
                break;
        }
    }

    /**
     * Changes all aliases in the subreportFields.
     * 
     * @param oldAlias the old alias.
     * @param newAlias the new alias.
     * @param ds the datasource
     * @throws ReportException -
     */
    void changeAliases( String oldAlias, String newAlias, Datasource ds ) throws ReportException
    {
        try
        {
            getSubField();
            // getSubField may throw and remove this link; the exception is caught and printed
            // here, so alias changes continue for other links.
            if( this.subField != null )
            {
                subField.changeAllAliases( oldAlias, newAlias, ds );
            }
        }
        catch( Exception e )
        {
            BaseUtils.printStackTrace( e );
        }
    }

    /** Holds the objects referenced by this link. */
    private ReferenceSet references = new ReferenceSet(this);

    @Override
    public final void addReferencedObject( ReferencedObject obj )
    {
        references.addReferencedObject( obj );
    }

    @Override
    public final void removeReferencedObject( ReferencedObject obj )
    {
        references.removeReferencedObject( obj );
    }

    @Override
    public final int getRealReferencedObjectCount()
    {
        return references.getRealReferencedObjectCount();
    }

    @Override
    public final int getReferencedObjectCount()
    {
        return references.getReferencedObjectCount();
    }

    @Override
    public final ReferencedObject[] getReferencedObjects()
    {
        return references.getReferencedObjects();
    }

    @Override
    public final void resetReferences()
    {
        references.resetReferences();
    }

    @Override
    public final void setReferences()
    {
        // Re-registers this link with all three fields after the references are rebuilt; resolving
        // may throw, which is only printed.
        if( mainField != null )
        {
            mainField.addReferenceHolder( this );
        }
        try
        {
            getSubField();
            if( subField != null )
            {
                subField.addReferenceHolder( this );
            }
            getPromptField();
            if( promptField != null )
            {
                promptField.addReferenceHolder( this );
            }
        }
        catch( Exception e )
        {
            BaseUtils.printStackTrace( e );
        }
    }

    /**
     * XML tags for validation and parsing.
     * 
     */
    enum LinkTag
    {
        /** XML definition for a field referenced by this subreport link */
        Reference,
        /** XML definition for the promptfield of this subreport link */
        Id,
        /** XML definition for the subfield of this subreport link */
        SubreportField,
        /** XML definition for the type of the subfield */
        SubreportFieldType,
        /** Value to define an attribute as not known */
        Unknown;

        /**
         * Tags absent from this map resolve to Unknown and are ignored by parseElement.
         */
        private static HashMap<String, LinkTag> byTag = new HashMap<String, LinkTag>();
        static
        {
            byTag.put( "Reference", Reference );
            byTag.put( "Id", Id );
            byTag.put( "SubreportField", SubreportField );
            byTag.put( "SubreportFieldType", SubreportFieldType );
        }

        /**
         * Map function for an attribute string to LinkTag.
         * 
         * @param tag name of an attribute
         * @return LinkTag
         */
        private static LinkTag fromTag( String tag )
        {
            LinkTag lt = byTag.get( tag );
            if( lt == null )
            {
                lt = Unknown;
            }
            return lt;
        }
    }

    @Override
    public boolean isDOMParser()
    {
        return false;
    }

    @Override
    public void parseDOM( Node node, Map<String, Object> parserContext ) throws FatalParserException
    {
    }

    @Override
    public NodeParser parseElement( XMLTag parent, String tag, Attributes atts, Map<String, Object> parserContext )
            throws FatalParserException
    {
        LinkTag link = LinkTag.fromTag( tag );
        switch( link )
        {
            case Reference :
            {
                String id = atts.getValue( "value" );
                try
                {
                    // A value wrapped in braces has its first and last character stripped, e.g.
                    // "{Pm-Year}" becomes "Pm-Year"; an empty value would throw at charAt.
                    if( id != null && id.charAt( 0 ) == '{' )
                    {
                        id = id.substring( 1, id.length() - 1 );
                    }
                    String refName = atts.getValue( "name" );
                    if( "SubreportParam".equals( refName ) )
                    {
                        setPromptField( (PromptField)subreport.getEngine().reportEngine.findField( false, id ) );
                    }
                    else if( "id".equals( refName ) )
                    {
                        // generatePrompt is false because the prompt comes from its own Reference
                        // or Id element while parsing.
                        setMainField( Fields.parseFieldReference( atts, subreport.reportEngine ), false );
                    }
                }
                catch( ReportException e )
                {
                    throw new FatalParserException( tag, atts, e.getMessage(), e.getErrorCode() );
                }
            }
                break;
            case SubreportField :
                setSubFieldName( atts.getValue( "value" ) );
                break;
            case SubreportFieldType :
                // A missing or non-numeric value throws NumberFormatException out of the parser,
                // unlike setAttribute, which records it as an error.
                setSubFieldType( Integer.valueOf( atts.getValue( "value" ) ).intValue() );
                break;
            case Id :
                setPromptFieldId( Integer.valueOf( atts.getValue( "value" ) ).intValue() );
                break;
            default :
                break;
        }
        // Returning null means child elements of these tags are not parsed by a nested parser.
        return null;
    }

    @Override
    public void parseEndElement( XMLTag parent, String tag, Map<String, Object> parserContext )
            throws FatalParserException
    {
    }

    @Override
    public void parseText( String text, Map<String, Object> parserContext )
    {
    }

}
