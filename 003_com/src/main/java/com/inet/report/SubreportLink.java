package com.inet.report;

import com.inet.report.i18n.ErrorCode;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * Provides a representation of Subreport links. These links are used to have the linked fields
 * of master report and subreport synched.
 * <br>
 * On Bkd-Side the subreportlink contains <ul>
 * <li> The field of the main engine to lookup linked field
 * <li> The subfield of the subreport engine
 * <li> The promptfield which holds the value of the main field and provides a new value for the
 *      subr.field which should be linked.
 * </ul>
 * <br>
 * The user may add or remove links by the gui. A link has at least main field. If it has prompt and
 * subfield, they belong together.
 * <br>
 * The user may remove the prompt fields from the reports and may change the reference between
 * subfield and promptfield.
 * <br>
 * Read and analyse links from the reportxml, we do not save all these combinations always. see 
 * <ul>
 * <li> {@link #getPromptField}
 * <li> {@link #createPromptField}
 * <li> {@link #getSubField}
 * </ul>
 */
public class SubreportLink implements ReferenceHolder, NodeParser, Serializable
{
    /**
     * <code>serialVersionUID</code>
     */
    private static final long serialVersionUID = 487678907376591368L;

    /**
     * String type constant 'Subreport Field' used by elements.
     * Corresponding int value: SUBFIELD.
     *
     * @see ElementName#SubreportField
     */
    public static final String SUBFIELD_SYMBOL      = "subreportField";
    /**
     * Integer type constant 'Subreport Field' used by elements.
     *
     * @see SubreportLink#SUBFIELD_SYMBOL
     */
    public static final int SUBFIELD                   = 4127;
    
    /**
     * String type constant 'type of a subreport field' used by elements.
     * Corresponding int value: SUBFIELD_TYPE.
     *
     * @see ElementName#SubreportFieldType
     */
    public static final String SUBFIELD_TYPE_SYMBOL = "subreportFieldType";
    /**
     * Integer type constant 'type of a subreport field'.
     *
     * @see SubreportLink#SUBFIELD_TYPE_SYMBOL
     */
    public static final int SUBFIELD_TYPE              = 41271;

    private final Subreport subreport;

    PromptField promptField;
    Field subField;
    Field mainField;

    private Integer promptFieldIndex = null;
    private Integer subFieldIndex = null;
    private String subFieldName = null;
    private int subFieldSource = -1;

    /**
     * Creates a new {@link SubreportLink} object.
     * 
     * @param subreport the {@link Subreport} this {@link SubreportLink} belongs to
     */
    SubreportLink(Subreport subreport )
    {
        this.subreport = subreport;
    }

    /**
     * The engine may be the main engine for direct access.
     * 
     * @return the engine of the main report
     */
    public Engine getMainEngine()
    {
        return subreport.owner.getEngine();
    }

    /**
     * The engine may be the subreport engine for direct access.
     * 
     * @return the subreportEngine, or null if it could not be obtained
     * @see Subreport#getEngine()
     */
    public Engine getSubEngine()
    {
        try
        {
            return subreport.getEngine();
        }
        catch (Exception e)
        {
            BaseUtils.printStackTrace(e);
            return null;
        }
    }

    /**
     * The mainField from main engine.
     * 
     * @return the mainField
     */
    public Field getMainField()
    {
        return mainField;
    }

    /**
     * The subreport maintains only one {@link Field} that belongs to only one {@link SubreportLink}.
     * 
     * @param mainField a new mainfield
     * @param discrete if true, a prompt field is created when this link has none yet
     * @return the prompt field of this link, may be null
     * @throws ReportException if something happens while creating field.
     */
    public PromptField setMainField( Field mainField, boolean discrete ) throws ReportException
    {
        // The previous main field must drop this holder before being replaced, otherwise it keeps
        // counting a reference that no longer exists.
        if (this.mainField!=null)
        {
            // release the prev. field
            this.mainField.removeReferenceHolder(this);
        }
        
        // works always, because there can be one main field in one subreportlink.
        this.mainField = mainField;
        // An existing prompt field is kept, so changing the main field does not rename or rebuild
        // it.
        if (discrete && promptField == null)
        {
            setPromptField(createPromptField(this.mainField));
        }
        // Throws a NullPointerException when mainField is null; callers must pass a field.
        this.mainField.addReferenceHolder(this);
        
        return promptField;
    }

    /**
     * sets the mainField and creates a promptField if not exists
     * @param mainField new mainField
     * @throws ReportException if something happens while creating field.
     */
    public void setMainField( Field mainField ) throws ReportException
    {
        setMainField(mainField, true);
    }

    /**
     * Each {@link SubreportLink} may have one {@link Field} of right engine.
     * 
     * @param field subfield
     */
    public void setSubField( Field field)
    {
        if ( subField != null )
        {
            // Usage is updated on the old field before it is released and again on the new field
            // after assignment, so both fields are recounted.
            Fields.updateFieldUsage( getSubEngine().reportContext, subField, 2 );
            subField.removeReferenceHolder( this );
        }
        subField = field;
        // A directly set field overrides any pending index or source from parsing, so getSubField
        // will not re-resolve it.
        subFieldIndex = null;
        subFieldSource = -1;
        if ( subField != null )
        {
            Fields.updateFieldUsage( getSubEngine().reportContext, subField, 2 );
            subField.addReferenceHolder(this);
        }
    }

    /**
     * 
     * @return the engine field object
     * @throws ReportException when field not found or not allowed one
     */
    public Field getSubField() throws ReportException
    {
        // resolve references
        getPromptField();
        // Unresolvable links are dropped from the subreport before failing, so a link without main
        // or prompt field never survives a call; the next lookup starts from the shortened link
        // list.
        if ( mainField == null || promptField == null )
        {
            subreport.removeSubreportLink( indexOf() );
            throw ReportExceptionFactory.createReportException( ErrorCode.BrokenSubrepLink, new Object[0] );
        }

        // check whether the prompt field was created for the main field
        if ( !(promptField.name.startsWith( "Pm-" )
            && (mainField.shortName != null && promptField.name.endsWith( mainField.shortName ) || promptField.name.endsWith( mainField.getName() ))))
        {
            if ( !mainField.report.getEngine().getReportProperties().isCCFormat() )
            {
                return subField;
            }
            if ( subField != null )
            {
                // if there is already a value return it
                return subField;
            }
        }
        // Lazy resolution of a subfield read from XML: it needs a stored index or reference name
        // plus a known source, and runs once, after which the pending state is cleared.
        if ( subField == null && (subFieldIndex != null || subFieldName != null) && subFieldSource >= 0 )
        {
            Field[] avf = null;
            // The source codes select one field list of the subreport engine; any other value
            // yields null without clearing the pending index or name.
            switch ( subFieldSource )
            {
                case 11:
                    avf = subreport.getEngine().reportContext.incomingFields;
                    break;
                case 12:
                    avf = subreport.getEngine().reportContext.parentFields;
                    break;
                case 13:
                    avf = subreport.getEngine().reportContext.templateFields;
                    break;
                case 14:
                    avf = subreport.getEngine().reportContext.getDatabase().getDatabaseFields();
                    break;
                case 17:
                    avf = subreport.getEngine().reportContext.pageFields;
                    break;
                default:
                    // unknown source
                    return null;
            }
            
            // search subfield by its reference name
            if ( subFieldName != null )
            {
                // No break here, so when several fields share the reference name the last one
                // wins; if none matches, subField stays null and the pending state is still
                // cleared.
                for ( int i = 0; i < avf.length; i++ )
                {
                    if ( avf[i].getRefName().equals( subFieldName ) )
                    {
                        subField = avf[i];
                    }
                }
                subFieldIndex = null;
                subFieldSource = -1;
                subFieldName = null;
                return subField;
            }

            // The stored number is accepted either as an id matched against lastValueType or as a
            // plain array position; negative values, or values that are neither, drop the link and
            // throw.
            if ( subFieldIndex.intValue() < 0 || !(hasFieldWithId( avf, subFieldIndex.intValue() ) || subFieldIndex.intValue() < avf.length) )
            { // index wrong
                subreport.removeSubreportLink( indexOf() );
                throw ReportExceptionFactory.createReportException( ErrorCode.BrokenSubrepLink, new Object[0] );
            }

            // build the subfield
            int id = subFieldIndex.intValue();
            // An id match takes priority over the array position, e.g. id 3 picks the field whose
            // lastValueType is 3 even when it sits at position 0.
            for ( int i = 0; i < avf.length; i++ )
            {
                if ( avf[i].lastValueType == id )
                {
                    subField = avf[i];
                    break;
                }
            }
            if ( subField == null )
            {
                // Reached only when no id matched, so the check above guarantees id is a valid
                // array position here.
                subField = avf[id]; // take directly but not good way, maybe wrong field type.
            }
            subFieldIndex = null;
            subFieldSource = -1;
        }
        return subField;
    }

    /**
     * Checks whether one of the fields has the given id.
     * @param avf the fields to search
     * @param i the id to look for
     * @return true if a field with this id exists
     */
    private static boolean hasFieldWithId( Field[] avf, int i )
    {
        for (int id = 0; id < avf.length; id++)
        {
            if ( avf[id].lastValueType == i )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The parsing operation saves subfield only as index,
     * see {@link #SUBFIELD_SYMBOL} in parsers.
     * 
     * @param index of subfield, assigned to global fields
     * @see #setSubFieldName(String)
     * @see #setSubFieldSource(int)
     */
    void setSubFieldIndex( Integer index )
    {
        subFieldIndex = index;
        subField = null;
    }
    
    /**
     * Sets the reference name of the subfield, resolved later.
     * @param value the subfields name, assigned to fields in {@link ReportRenderer}
     */
    void setSubFieldName( String value )
    {
        subFieldName = value;
        subField = null;
    }

    /**
     * Sets the source of the subfield, used to resolve the subfield from its index or name.
     * @param i the subfields source. see {@code ReportRenderer.incomingFields}
     */
    void setSubFieldSource( int i )
    {
        subFieldSource = i;
        subField = null;
    }

    /**
     * The promptfield may be used anywhere else.
     * 
     * @param field the new prompt field, may be null
     */
    public void setPromptField( PromptField field )
    {
        if ( promptField != null )
        {
            promptField.removeReferenceHolder( this );
            // subreportLinkLevel counts how many links use the prompt field; every increment here
            // has a matching decrement when the field is replaced.
            promptField.subreportLinkLevel--;
        }
        promptField = field;
        promptFieldIndex = null;
        // Called also when field is null, so a link can be cleared.
        Fields.updateFieldUsage( getSubEngine().reportContext, promptField, 2 );
        if ( promptField != null )
        {
            promptField.addReferenceHolder(this);
            promptField.subreportLinkLevel++;
        }
    }
    
    /**
     * The promptfield belongs to this link only.
     *
     * @param i index of promptfield, assigned to global fields during parsing
     * @see #getPromptField()
     */
    void setPromptFieldIndex( int i )
    {
        promptFieldIndex = new Integer( i );
        promptField = null;
    }

    /**
     * This method should be called from when resolving the references.
     * @param symbol value id of the promptfield
     * @param allAvailableFields a local list where we found all allowed promptfields
     */
    void resolvePromptField( int symbol, PromptField[] allAvailableFields )
    {
        for ( int i = 0; i < allAvailableFields.length; i++ )
        {
            // Prompt fields without a linkId are skipped; the first match wins, and if none
            // matches the prompt field stays null.
            if (allAvailableFields[i].linkId!=null && allAvailableFields[i].linkId.intValue()==symbol)
            {
                setPromptField(allAvailableFields[i]);
                return;
            }
        }
    }

    /**
     * Returns the prompt field, resolving it from the stored index if necessary.
     * 
     * @return the engine's promptfield
     */
    public PromptField getPromptField()
    {
        // Resolution happens at most once per stored index, because setPromptField clears
        // promptFieldIndex.
        if ( promptField == null && promptFieldIndex != null )
        {
            resolvePromptField( promptFieldIndex, subreport.getEngine().reportContext.getPromptFields() );
        }
        return promptField;
    }

    /**
     * The promptfield name will get a prefix. If the main field is a prompt field, its settings are copied.
     * If the main field was already used by an other promptfield in subreport, we must use the
     * same.
     * 
     * @param mainField the field of the main report to create the prompt field for
     * @return the created promptfield
     * @throws ReportException if something happens while creating the field.
     */
    PromptField createPromptField( Field mainField ) throws ReportException
    {
        ReportRenderer reportRenderer = subreport.getEngine().reportContext;
        Fields fields = reportRenderer.getFields();
        if ( promptField != null )
        {
            // The old prompt field of this link is removed before a new one is made, so
            // regenerating does not leave stale "Pm-" fields behind.
            fields.removePromptField( promptField.indexOf() );
        }
        String newPromptName = "Pm-" + mainField.getName();

        // A main field already linked by another link reuses the existing "Pm-" prompt field
        // instead of creating a duplicate name.
        if ( !Fields.containsName( reportRenderer.getPromptFields(), newPromptName ) )
        {
            promptField = fields.addPromptField( newPromptName, newPromptName, mainField.valueType );
        }
        else
        {
            promptField = (PromptField)reportRenderer.findFieldByType( false, 16, newPromptName );
        }
        if ( mainField instanceof PromptField )
        {
            PromptField pf = (PromptField)mainField;
            promptField.setAllowMultipleValues( pf.getAllowMultipleValues() );
            promptField.setDefaultValues( pf.getDefaultValues() );
            promptField.setDescriptionOnly( pf.isDescriptionOnly() );
            promptField.setDiscreteOrRangeType( pf.getDiscreteOrRangeType() );
            promptField.setEditable( pf.isEditable() );
            // Min and max range values are copied only for the value types listed here, and only
            // when the source uses a range.
            if ( pf.getUseRange() && (pf.getValueType() == 6 || pf.getValueType() == 10
                || pf.getValueType() == 7 || pf.getValueType() == 11 || pf.getValueType() == 9
                || pf.getValueType() == 15) )
            {
                promptField.setMinMaxRangeValues( pf.getMinRangeValue(), pf.getMaxRangeValue() );
            }
            promptField.setPasswordField( pf.isPasswordField() );
            promptField.setPromptText( pf.getPromptText() );
            promptField.setPromptValueDescriptions( pf.getPromptValueDescriptions() );
            promptField.setUseRange( pf.getUseRange() );
        }
        // Counts this link as a user of the prompt field; setPromptField adds one more and later
        // removes one.
        promptField.subreportLinkLevel++;
         
        return promptField;
    }

    /**
     * @param object matches the linkfields but not the absolute values of link
     * @return true if equal
     */
    @Override
    public boolean equals( Object object )
    {
        // Equality compares fields by identity, not by the stored indexes or names, so two
        // unresolved links may compare equal.
        if ( !(object instanceof SubreportLink) )
        {
            return false;
        }
        SubreportLink link = (SubreportLink)object;
        if ( subreport != link.subreport )
        {
            return false;
        }
        if ( mainField != link.mainField )
        {
            return false;
        }
        if ( subField != link.subField )
        {
            return false;
        }
        if ( promptField != link.promptField )
        {
            return false;
        }
        return true;
    }

    /**
     * The link has only hard reference to main field and not from index
     * @return index of this link in {@link Subreport#subreportLinks}
     */
    public int indexOf()
    {
        // Identity search; returns -1 when the link is not, or no longer, in the subreport's list.
        for (int i=0;i<subreport.subreportLinks.length;i++)
        {
            if (subreport.subreportLinks[i]==this)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes the subreportlink as XML.
     * @param writer the target writer
     * @param tabSize the indent depth
     */
    void writeXml( PrintWriter writer, int tabSize )
    {
        String spaces = BaseUtils.getSpaces( tabSize );
        tabSize++;

        StringBuffer sb = new StringBuffer(); 
        writer.print( spaces + "<" + "SubreportLink" + ">\n" );
        if ( mainField != null )
        {
            XmlWriter.appendFieldReference( sb, tabSize, mainField, "id" );
        }
        // 0 is written when there is no prompt field or no linkId; a null prompt field throws here
        // and is only logged.
        int linkId = 0;
        try
        {
            if (getPromptField().linkId!=null)
            {
                linkId = getPromptField().linkId.intValue();
            }
        }
        catch (Exception e)
        {
            BaseUtils.printStackTrace( e );
        }
        XmlWriter.appendValueElement( sb, tabSize, ElementName.Id.name(), XmlWriter.intToString( linkId ) );
        // A subfield still pending as index or name is not written, because only a resolved
        // subField is serialized.
        if ( subField != null )
        {
            XmlWriter.appendValueElement( sb, tabSize, ElementName.SubreportField.name(), subField.getRefName() );
            XmlWriter.appendValueElement( sb, tabSize, ElementName.SubreportFieldType.name(), XmlWriter.intToString( subField.type ) );
        }
        if ( sb.length() > 0 )
        {
            writer.print( sb );
        }
        writer.print( spaces + "<" + "/" + "SubreportLink" + ">\n" );
    }

    /**
     * Applies a parsed attribute value to this link.
     * @param attrType the attribute type
     * @param attrValue the attribute value
     * @param context the parsing context
     */
    void applyAttribute( int attrType, String attrValue, AttributeContext context )
    {
        switch ( attrType )
        {
            case SUBFIELD:
                try
                {
                    // Files older than format version 6 store the subfield as an index, newer ones
                    // as a reference name.
                    if (context.version<6)
                    {
                        setSubFieldIndex( new Integer( attrValue ) );
                    }
                    else
                    {
                        setSubFieldName( attrValue );
                    }
                }
                catch ( Exception e )
                {
                    context.addException( e );
                }
                break;
            case SUBFIELD_TYPE:
                try
                {
                    setSubFieldSource( Integer.parseInt( attrValue ) );
                }
                catch ( Exception e )
                {
                    context.addException( e );
                }
                break;
            case 214:
                try
                {
                    setPromptFieldIndex( Integer.parseInt( attrValue ) );
                }
                catch ( Exception e )
                {
                    context.addException( e );
                }
                break;
        }
    }

    void changeAliases( String oldAlias, String newAlias, Datasource transferContext ) throws ReportException
    {
        try
        {
            // Forces lazy resolution first, so aliases also change on a subfield that was only
            // stored by name or index.
            getSubField();
            if ( subField != null )
            {
                subField.changeAllAliases( oldAlias, newAlias, transferContext );
            }
        }
        catch ( Exception e )
        {
            BaseUtils.printStackTrace( e );
        }
    }
    
    /**
     * Fast access to referencedObjects
     */
    private final HashMap referencedObjects = new HashMap();

    /**
     * @param obj the object that references this holder
     */
    public final void addReferencedObject( ReferenceHolderContainer obj )
    {
        // Counts are kept per referencing object, so the same container may reference this holder
        // several times.
        ReferenceCount count = (ReferenceCount)referencedObjects.get( obj );
        if ( count == null )
            referencedObjects.put( obj, new ReferenceCount( 1 ) );
        else
            count.increment();
    }

    /**
     * @param obj the object that no longer references this holder
     */
    public final void removeReferencedObject( ReferenceHolderContainer obj )
    {
        ReferenceCount count = (ReferenceCount)referencedObjects.get( obj );
        if ( count != null )
            if ( count.decrement() == 0 )
                referencedObjects.remove( obj );
    }

    /**
     * @return Anzahl der referenzierten Objecte
     */
    public final int getRealReferencedObjectCount()
    {
        int count = 0;
        Object[] objects = getReferencedObjects();
        for ( int i = 0; i < objects.length; i++ )
            count += ( (ReferenceCount)referencedObjects.get( objects[i] ) ).getValue();
        return count;
    }

    /**
     * @return Anzahl der referenzierten Objecte
     */
    public final int getReferencedObjectCount()
    {
        return referencedObjects.size();
    }

    /**
     * @return die Objecte die referenziert werden
     */
    public final Object[] getReferencedObjects()
    {
        return referencedObjects.keySet().toArray();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.ReferenceHolder#resetReferences()
     */
    public final void resetReferences()
    {
        Object[] objects = getReferencedObjects();
        for ( int i = 0; i < objects.length; i++ )
            while ( referencedObjects.get( objects[i] ) != null )
                ( (ReferenceHolderContainer)objects[i] ).removeReferenceHolder( this );
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.ReferenceHolder#setReferences()
     */
    public final void setReferences()
    {
        if ( mainField != null )
        {
            mainField.addReferenceHolder( this );
        }
        try
        {
            // Resolution may throw for a broken link; the error is only logged, and the prompt
            // field is then not registered.
            getSubField();
            if ( subField != null )
            {
                subField.addReferenceHolder( this );
            }
            getPromptField();
            if ( promptField != null )
            {
                promptField.addReferenceHolder( this );
            }
        }
        catch ( Exception e )
        {
            BaseUtils.printStackTrace( e );
        }
    }

    // ###################################################################
    // SAX >> BKD

    /**
     * The SAX parsing name of the <b>subreport link</b>.
     */
    enum ElementName
    {
        Reference,
        Id,
        SubreportField,
        SubreportFieldType,
        Unknown;

        /**
         * Names missing from this map, including "Unknown", resolve to Unknown and are ignored by
         * the parser.
         */
        private static HashMap<String, ElementName> nameMap = new HashMap<String, ElementName> ();

        static
        {
            // initialize name --> enum map
            nameMap.put("Reference", Reference);
            nameMap.put("Id", Id);
            nameMap.put("SubreportField", SubreportField);
            nameMap.put("SubreportFieldType", SubreportFieldType);
        }

        /**
         * Returns the {@link ElementName} enum object which is associated with the specified xml name.
         * 
         * @param elementName a xml element name
         * @return the associated {@link ElementName} enum object or {@link #Unknown} if no association is specified.
         */
        private static ElementName ofName(String elementName)
        {
            ElementName result = nameMap.get(elementName);
            if (result == null)
            {
                result = Unknown;
            }
            return result;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.parser.NodeParser#isDOMParser()
     */
    public boolean isDOMParser()
    {
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.parser.NodeParser#parseDOM(org.w3c.dom.Node, java.util.Map)
     */
    public void parseDOM( Node node, Map<String, Object> parserState ) throws FatalParserException
    {
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.parser.NodeParser#parseElement(com.inet.report.parser.ReportElementType,
     * java.lang.String, org.xml.sax.Attributes, java.util.Map)
     */
    public NodeParser parseElement( ReportElementType elementSetId, String elementName, Attributes attributes,
                                    Map<String, Object> parserState ) throws FatalParserException
    {
        ElementName localName = ElementName.ofName(elementName);

        String value;
        switch (localName)
        {
            case SubreportFieldType:
                setSubFieldSource(Integer.valueOf(attributes.getValue("value")).intValue());
                break;
            case SubreportField:
                setSubFieldName(attributes.getValue("value"));
                break;
            case Id:
                setPromptFieldIndex(Integer.valueOf(attributes.getValue("value")));
                break;
            case Reference:
                value = attributes.getValue("value");
                try
                {
                    // cut field brackets
                    if (value != null && value.charAt(0) == '{')
                    {
                        value = value.substring(1, value.length() - 1);
                    }
                    String nameValue = attributes.getValue("name");
                    if ("SubreportParam".equals(nameValue))
                    {
                        // The prompt parameter is looked up in the subreport engine, while the
                        // main field below comes from the report owning the subreport.
                        setPromptField((PromptField) subreport.getEngine().reportContext.findFieldByName(false, value, false, false));
                    }
                    else if ("id".equals(nameValue))
                    {
                        // Passes false so that parsing never creates a prompt field; the prompt
                        // comes from its own Reference element.
                        setMainField(subreport.reportContext.findFieldByName(false, value, false, false), false);
                    }
                }
                catch (ReportException e)
                {
                    throw new FatalParserException(elementName, attributes, e.getMessage(), e.messageId);
                }
                break;
            default:
                // just ignore
        }

        // Returns null because link elements have no nested parser.
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.parser.NodeParser#parseText(java.lang.String, java.util.Map)
     */
    public void parseText( String text, Map<String, Object> parserState )
    {
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.parser.NodeParser#parseEndElement(com.inet.report.parser.ReportElementType,
     * java.lang.String, java.util.Map)
     */
    public void parseEndElement( ReportElementType elementSetId, String elementName, Map<String, Object> parserState )
            throws FatalParserException
    {
    }
    
    // SAX <<
}
