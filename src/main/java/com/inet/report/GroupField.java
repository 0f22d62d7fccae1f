package com.inet.report;

import com.inet.report.chart.format.FormatingProperties;
import com.inet.report.formula.FormulaUtils;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.util.ParserUtils;

import java.io.PrintWriter;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Special field that represents a Group-header or Group-footer.
 *
 */
public class GroupField extends Field implements ReferenceHolder, Validatable {

    /**
     * Fixed so serialized reports stay readable as long as fields are compatible.
     */
    private static final long serialVersionUID = -6090858177252624617L;

    /**
     * Group position read from the report file; the group itself is linked after parsing finishes.
     */
    private int groupNumber;

    private DefaultReferenceHolder defaultHolder = new DefaultReferenceHolder( this );

    /**
     * Default constructor only for creating a empty group field.
     *
     * @param renderer
     */
    GroupField( RendererBase renderer ) {
        if( renderer == null ) {
            throw new IllegalStateException( "no renderer" );
        }
        // 12 is the field type code used for group fields.
        type = 12; // group field type
        this.renderer = renderer;
    }

    GroupField( RendererBase renderer, Group group ) {
        if( renderer == null ) {
            throw new IllegalStateException( "no renderer" );
        }
        type = 12; // group field type
        this.renderer = renderer;

        setGroup( group );
        // Back link: the group's name field is this instance.
        group.groupName = this;
    }

    /**
     * The name of a GroupField can't be set.
     *
     * @param name
     * @throws ReportException always
     */
    public void setName( String name ) throws ReportException {
        throw ReportExceptionFactory.createReportException( ErrorCode.CantSetGroupFieldName );
    }

    /**
     * reutrn the group for this field or <code>null</code> if it was not set.
     *
     * @return the group or <code>null</code>.
     */
    public Group getGroup() {
        return super.getGroup();
    }

    /**
     * Gets the group number type of this field.
     *
     * @return Returns the groupNumberType.
     */
    public int getGroupType() {
        return groupNumberType;
    }

    /**
     * Returns the field that represents the content of this group field.
     *
     * @return the field.
     */
    public Field getField() {
        if( getGroup() != null ) {
            return getGroup().getField();
        }
        return null;
    }

    /**
     * Sets a field that represents the content of this group field.
     *
     * @param f the filed
     */
    public void setField( Field f ) {
        Group grp = getGroup();
        if( grp != null ) {
            grp.setField( f );
        }
    }

    /**
     * Creates a GroupField array.
     *
     * @param for_data required Field-count
     * @return array
     */
    Field[] newFields( int for_data )
    {
        return new GroupField[for_data];
    }

    /**
     * Saves the XML for this GroupField.
     *
     * @param writer
     * @param level
     */
    @Override
    protected void saveFieldXML2( PrintWriter writer, int level )
    {
        StringBuilder sb = new StringBuilder();
        CoderXML.printAttributeXML2( sb, level, "GroupNumberType", CoderXML.printInteger( groupNumberType ) );

        Group grp = getGroup();
        if( grp != null )
        {
            // indexOf() is 1-based; the file stores a 0-based group number, so the first group is
            // written as 0.
            CoderXML.printAttributeXML2( sb, level, "GroupNumber", CoderXML.printInteger( grp.indexOf() - 1 ) );

            // If neither header nor footer links the group, the group is saved inline here.
            // Otherwise only a reference to the group's field is written, so the group appears
            // once in the file.
            if( ( grp.headerLink == null ) && ( grp.footerLink == null ) )
            {
                grp.saveXML2( writer, level, true );
            }
            else
            {
                CoderXML.writeFieldReferenceXML2( sb, level, grp.getField(), "id" );
            }
        }
        if( sb.length() > 0 )
        {
            writer.print( sb );
        }
    }

    @Override
    void readFieldProps( int tag, String content, ParserXML p ) {
        switch( tag ) {
            case 202: // group order
                setGroupNumber( Integer.parseInt( content ) );
                // Queued so the number can be resolved to a Group once all groups are parsed.
                p.fields.linkGroupWhenFinish.addElement( this );
                break;
            default:
                super.readFieldProps( tag, content, p );
                break;
        }
    }

    /**
     * Returns the value type from the calculated value.
     *
     * @return int value type
     * @see ValueFormat
     */
    public int getValueType() {
        Group currentGroup = getGroup();
        Field nameField;
        // Throws NullPointerException if no group is set, and also if the selected name field is
        // null.
        switch( currentGroup.getCustomizeGroupNameField() )
        {
            case 1: // database field
                nameField = currentGroup.getGroupNameDbField();
                return nameField.getValueType();
            case 2: // group name formula
                nameField = currentGroup.getGroupNameFormula();
                return nameField.getValueType();
            default: // grouped field
                nameField = currentGroup.getField();
                return nameField.getValueType();
        }
    }

    /**
     * Returns the name of the field or a unique name.
     *
     * @see com.inet.report.Field#getName()
     */
    public String getName() {
        // Case 1 here differs from getValueType(): it uses getGroupNameField(), falling back to
        // the field's inner field name, and on null also stores the name.
        switch( getGroup().getCustomizeGroupNameField() ) {
            case 0: // grouped field
                if( getGroup().getGroupNameDbField() != null ) {
                    return getGroup().getGroupNameDbField().getName();
                }
                return getGroup().getField().getName();
            case 1: // database field
                Field field = getGroup().getGroupNameField();
                if( field != null ) {
                    if( field.getField() != null ) {
                        return field.getField().getName();
                    }
                    return field.getName();
                }
                // Assigns as well as returns, so the inherited name field is overwritten.
                return name = getField().getName();
            case 2: // group name formula
                return getGroup().getGroupNameFormula().getFormula();
            default:
                return "unknown group name";
        }
    }

    public final void addReferencedObject( ReferencedObject ro ) {
        defaultHolder.addReferencedObject( ro );
    }

    /**
     * used to update the references for this field.
     */
    public final ReferencedObject[] getReferencedObjects() {
        return defaultHolder.getReferencedObjects();
    }

    /**
     * @return Returns the realCount.
     */
    public final int getRealReferencedObjectCount() {
        return defaultHolder.getRealReferencedObjectCount();
    }

    /**
     * @return Returns the count.
     */
    public final int getReferencedObjectCount() {
        // Returns the real count, so this always equals getRealReferencedObjectCount().
        return defaultHolder.getRealReferencedObjectCount();
    }

    public final void removeReferencedObject( ReferencedObject ro ) {
        defaultHolder.removeReferencedObject( ro );
    }

    public final void resetReferences() {
        defaultHolder.resetReferences();
    }

    public final void setReferences() {
        if( getGroup() != null ) {
            // The group registers this field as a holder, so group changes can update references.
            getGroup().addReferenceHolder( this );
        }
    }

    protected void saveXML2GroupField( PrintWriter w, int l )
    {
        StringBuilder sb = new StringBuilder();
        Group g = getGroup();
        if( g != null )
        {
            // Inside a cross table the group number is not written, and the group is saved with
            // the flag false.
            if( !inCrossTable )
            {
                CoderXML.printAttributeXML2( sb, l, "group_number", CoderXML.printInteger( g.indexOf() - 1 ) );
            }
            if( ( g.headerLink == null ) && ( g.footerLink == null ) )
            {
                g.saveXML2( w, l, !inCrossTable );
            }
        }
        if( sb.length() > 0 )
        {
            w.print( sb );
        }
    }

    public NodeParser parseElement( XMLTag tag, String name, Attributes attributes,
                                    Map<String, Object> createFlagMap ) throws FatalParserException
    {
        NodeParser result = null;
        XMLTag xmlTag = XMLTag.getValueOf( name );
        switch( xmlTag )
        {
            case AreaPair :
                int nType = ParserUtils.getType( attributes );
                // Type 30 marks the group area pair; its children are parsed by the group.
                if( nType == 30 ) // group type
                {
                    result = getGroup();
                }
                break;
            case PropertyFormula :
                String propertyType = attributes.getValue( "propertyType" );
                try
                {
                    if( propertyType != null && propertyType.equals( "SortDirectionFormula" ) )
                    {
                        FormulaField formula = new FormulaField( renderer );
                        formula.setFormulaType( 3 );
                        // A placeholder formula is stored while the sort direction formula is
                        // registered, then cleared so it is not evaluated.
                        formula.setFormulaWithoutParsing( "0 // default value" );
                        String type = attributes.getValue( "propertyType" );
                        if( type != null )
                        {
                            formula.propertyType = PropertyConstants.toToken( type );
                            getGroup().readGroupPropsFormulas( formula.propertyType, formula, null, false );

                        }
                        // An empty formula disables it, but the parsed result is still returned to
                        // collect child content.
                        formula.setFormulaWithoutParsing( "" ); //disable formula
                        result = formula;
                    }

                }
                catch( IllegalStateException e )
                {
                    BaseUtils.printStackTrace( e );
                }
                break;
            default :
                readFieldProps( name, attributes );
                break;
        }
        return result;
    }

    /**
     * Helper type for the {@link GroupField#readFieldProps(String,Attributes)} method.
     *
     */
    private enum GroupFieldAttributeTag
    {
        /**
         * The default attribute tag
         */
        DefaultAttribute,
        GroupNumber,
        Reference,
        PropertyFormula,
        Indentation
    }

    @Override
    void readFieldProps( String name, Attributes att )
    {
        String content = att.getValue( "value" );
        // Attributes without a value are ignored, including Reference entries.
        if( content == null )
        {
            return;
        }
        GroupFieldAttributeTag tag = GroupFieldAttributeTag.DefaultAttribute;
        try
        {
            // Names that are not constants of the enum fall back to DefaultAttribute and go to the
            // superclass.
            tag = GroupFieldAttributeTag.valueOf( name );
        }
        catch( IllegalArgumentException e )
        {
            // not a group field specific attribute
        }
        switch( tag )
        {
            case Reference :
                try
                {
                    String type = att.getValue( "name" );
                    if( "id".equals( type ) )
                    {
                        Field field = Fields.getField( att, renderer );
                        // A group is created for the referenced field and linked both ways, and
                        // the field's group is kept when already set.
                        Group grp = renderer.getEngine().createAndAddGroupPair( field );
                        grp.groupName = this;
                        if( field.getGroup() == null )
                        {
                            field.setGroup( grp );
                        }
                        extractReference( att );

                        String printSection = att.getValue( "printSection" );
                        if( printSection != null )
                        {
                            grp.setSectionWillBePrinted( Integer.valueOf( printSection ) );
                        }
                        setGroup( grp );
                    }
                }
                catch( ReportException e )
                {
                    BaseUtils.printStackTrace( e );
                }
                break;
            case GroupNumber :
                setGroupNumber( Integer.parseInt( content ) );
                // The parser identifies this field by its group number.
                idForXMLParser = getGroupNumber(); //id contains this group number
                break;
            case Indentation :
                // Throws NullPointerException if the group is not yet linked.
                getGroup().setIndentation( Integer.parseInt( content ) );
                break;
            default :
                try
                {
                    super.readFieldProps( name, att );
                }
                catch( Exception e )
                {
                    // ignore the exception, it should be other tags
                }
                break;
        }
    }

    void setGroupNumber( int groupNumber )
    {
        this.groupNumber = groupNumber;
    }

    /**
     * @return this group number, the group number is only set by the parser and has no meaning beyond that.
     */
    int getGroupNumber()
    {
        return groupNumber;
    }

    /**
     * This method checks all fundamental parts of a group. These are the database field to which is grouped, the output field and the
     * parent data field (if {@link Group#getHierarchicalGrouping()} is <code>true</code>).
     */
    public Validity validate()
    {
        Validity result;
        Group group = getGroup();
        if( group == null )
        {
            result = new Validity( Validity.States.ERROR, null );
        }
        else
        {
            // check field to group by
            if( getField() == null )
            {
                result = new Validity( Validity.States.ERROR, null );
            }
            else
            {
                result = Utils.checkFieldValidity( getField() );
            }
            // Returns early on the first failing check, so the parent field is checked only when
            // the grouped field is valid.
            if( !result.getState().equals( Validity.States.VALID ) )
            {
                return result;
            }

            // check parent field of a hierarchical group
            if( group.getHierarchicalGrouping() )
            {
                result = Utils.checkFieldValidity( group.getParentField() );
                if( !result.getState().equals( Validity.States.VALID ) )
                {
                    return result;
                }
            }
        }
        return result;
    }

    /* 
     * @see com.inet.report.Field#getValue()
     */
    Object getValue() throws ReportException {
        ReportDataHandler pc = renderer.getDataProvider();
        Group currentGroup = getGroup();

        // group by specified order?
        if( currentGroup.getSortDirection() == 3 ) {
            SpecifiedOrder order = currentGroup.getSpecifiedOrder();
            for( int i = 0; i < order.getCount(); i++ ) {
                if( order.getFormulaField( i ) != null ) {
                    Object o = renderer.getFormulaResult( order.getFormulaField( i ), currentGroup.getField() );
                    if( o != null && ( o instanceof Boolean ) && ( (Boolean)o ).booleanValue() ) {
                        return order.getName( i );
                    }
                }
            }
            // With other type 0 the leftover rows are named with the "others" name; otherwise the
            // normal value follows.
            if( order.getOtherType() == 0 ) {
                return order.getOtherName();
            }
        }

        // group by summary value?
        if( currentGroup.getSortDirection() == 4 && pc.hasSummaryData() ) {
            BySummaryOrder order = currentGroup.getBySummaryOrder();
            if( order.getCalculatedSummaryValues() == null ) {
                order.sortSummaries( pc.getGroupIndex( this ) - 1);

            }
            // A String entry marks a row grouped under "others".
            if (order.getCalculatedSummaryValues()[pc.getRowPosition() - 1] instanceof String)
            {
                return order.getOtherName();
            }
        }

        // distinguish between using the value of a group-field, 
        // a database field, or a formula
        if( currentGroup.customizeGroupNameField > 0 ) {
            FormulaField formula = currentGroup.groupNameFormula;
            if( formula == null )
            {
                return null;
            }

            Field field = currentGroup.getField();
            return renderer.getFormulaResult( formula, field );
        }

        Object value = ( pc.getFieldValueByField( true, currentGroup.getField() ) );
        FormulaUtils utils = renderer.getFormula().getFormulaUtils();
        // The raw value is converted to the current group value using the report's time zone,
        // locale and numeral language.
        return currentGroup
                .getCurrentGroupValue( value, new FormatingProperties( renderer.getTimeZone(),
                        renderer.clientLocale, renderer.getNumeralLanguage() ), utils, true );
    }

}
