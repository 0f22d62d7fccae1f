/*
 * Walks an engine's report and gives every formula found a string key, a trail of breadcrumbs and
 * a referrer, all recorded in four maps. The constructor does all the work, in this order: formula
 * fields, area property formulas (recursively through subcomponents), group formulas, prompt
 * default values, sort directions, and the two selection formulas. Each find goes through
 * addMapping, which fills the maps together, so the getters only read what the constructor stored.
 * A formula reached twice keeps its last key, crumbs and referrer in the field-keyed maps.
 */
package com.inet.report.formula.debug;

import com.inet.report.Area;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.DefaultValue;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.Fields;
import com.inet.report.FormulaDefaultValue;
import com.inet.report.FormulaField;
import com.inet.report.Group;
import com.inet.report.PromptField;
import com.inet.report.ReportComponent;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.SortField;
import com.inet.report.SpecifiedOrder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maps the formulas of a report, including property formulas, to lookup keys and back.
 */
public class PropertyKeyGenerator
{
    /**
     * One step on the path to a formula. Each constructor sets exactly one of component, group or
     * field, plus that step's index in its parent.
     */
    public static class BreadCrumb
    {
        private ReportComponent component;
        private Group group;
        private Field field;
        private int indexToParent;

        private BreadCrumb(ReportComponent component, int indexToParent)
        {
            this.component = component;
            this.indexToParent = indexToParent;
        }

        private BreadCrumb(Group group, int indexToParent)
        {
            this.group = group;
            this.indexToParent = indexToParent;
        }

        private BreadCrumb(Field field, int indexToParent)
        {
            this.field = field;
            this.indexToParent = indexToParent;
        }

        /**
         * @return the component
         */
        public ReportComponent getComponent()
        {
            return component;
        }

        /**
         * @return the referrer
         */
        private Object getReferrer()
        {
            // Because only one reference is set, the order of these checks does not change the
            // result. A crumb built with a null field returns null here.
            if (component != null)
            {
                return component;
            }
            if (group != null)
            {
                return group;
            }
            return field;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString()
        {
            // Crumbs with no reference set, such as the ones built for formula fields, fall back
            // to Object.toString.
            if (component != null)
            {
                return getComponentName(component, indexToParent);
            }
            if (field != null)
            {
                return field.getRefName();
            }
            if (group != null)
            {
                return group.getGroupNameField().getRefName();
            }
            return super.toString();
        }
    }

    private Map<FormulaField, String> fieldToKey = new HashMap<FormulaField, String>();

    private Map<FormulaField, Object> fieldToReferrer = new HashMap<FormulaField, Object>();

    private Map<FormulaField, BreadCrumb[]> fieldToBreadcrumb = new HashMap<FormulaField, BreadCrumb[]>();

    /**
     * Reverse of fieldToKey. If the same key is added twice, the later field replaces the earlier
     * one.
     */
    private Map<String, FormulaField> keyToField = new HashMap<String, FormulaField>();

    /**
     * Create a new {@link PropertyKeyGenerator} instance over an engine.
     * 
     * @param engine The Engine with a report.
     */
    @SuppressWarnings("deprecation")
    public PropertyKeyGenerator( Engine engine )
    {
        try
        {
            Fields fields = engine.getFields();
            // A ReportException here stops only the formula-field loop. The area, group and other
            // scans still run.
            try
            {
                fields = engine.getFields();
                for( int i = 0; i < fields.getFormulaFieldsCount(); i++ )
                {
                    // For example, formula field 3 named Total gets the key "formulafield3#Total".
                    String key = "formulafield" + i + "#";

                    FormulaField ff = fields.getFormulaField( i );
                    // The crumb holds no component, group or field, so this formula's referrer is
                    // stored as null.
                    addMapping( key + ff.getName(), ff, new BreadCrumb( (Field)null, i ) );
                }
            }
            catch( ReportException e )
            {
                // formula fields are skipped
            }
            for( int i = 0; i < engine.getAreaCount(); i++ )
            {
                // The area index becomes the root key, such as "2". Property formulas below it get
                // comma-separated indexes appended.
                findPropertyFormulas( new BreadCrumb( engine.getArea( i ), i ), new BreadCrumb[0], Integer.toString( i ) );
            }

            for( int i = 0; i < engine.getGroupCount(); i++ )
            {
                // getGroup is called with a 1-based number, while the key uses the 0-based loop
                // index. So group number 1 gets the key prefix "group0#".
                Group g = engine.getGroup( i + 1 );
                String key = "group" + i + "#";
                FormulaField ff = g.getGroupDirectionFormula();
                if( ff != null )
                {
                    // Crumb index 0 marks the direction formula, index 1 the name formula and 2+j
                    // the specified-order entries.
                    addMapping( key + ff.getName(), ff, new BreadCrumb( g, 0 ) );
                }
                ff = g.getGroupNameFormula();
                if( ff != null )
                {
                    addMapping( key + ff.getName(), ff, new BreadCrumb( g, 1 ) );
                }

                if( g.getSpecifiedOrder() != null )
                {
                    SpecifiedOrder so = g.getSpecifiedOrder();
                    for( int j = 0; j < so.getCount(); j++ )
                    {
                        // Specified-order keys use the entry index instead of a formula name, for
                        // example "group0#2".
                        addMapping( key + j, so.getFormulaField( j ), new BreadCrumb( g, 2 + j ) );
                    }
                }
            }

            for( int i = 0; i < fields.getPromptFieldsCount(); i++ )
            {
                PromptField pf = fields.getPromptField( i );
                for( int j = 0; j < pf.getDefaultValueCount(); j++ )
                {
                    DefaultValue dv = pf.getDefaultValue( j );
                    // Only default values backed by a formula are mapped. The prompt index and
                    // default-value index form the key, such as "prompt1#0".
                    if( dv instanceof FormulaDefaultValue )
                    {
                        FormulaField ff = ( (FormulaDefaultValue)dv ).getUnderlyingFormulaField();
                        addMapping( "prompt" + i + "#" + j, ff, new BreadCrumb( pf, j ) );
                    }
                }
            }

            for( int i = 0; i < fields.getSortFieldsCount(); i++ )
            {
                SortField sf = fields.getSortField( i );
                if( sf.getSortDirectionFormula() != null )
                {
                    addMapping( "sort" + i, sf.getSortDirectionFormula(), new BreadCrumb( sf, 0 ) );
                }
            }

            if( engine.getSFField() != null )
            {
                // The crumb is built from the selection formula itself, so its referrer is that
                // same formula field.
                addMapping( "rsf#0", engine.getSFField(), new BreadCrumb( engine.getSFField(), 0 ) );
            }

            if( engine.getGFField() != null )
            {
                addMapping( "gsf#0", engine.getGFField(), new BreadCrumb( engine.getGFField(), 0 ) );
            }
        }
        catch( ReportException e )
        {
            // no fields -> no mappings
        }
    }

    /**
     * Callers always pass at least one crumb. An empty array would throw
     * ArrayIndexOutOfBoundsException when the referrer is read from the last crumb.
     */
    private void addMapping( String key, FormulaField field, BreadCrumb... breadCrumbs )
    {
        fieldToKey.put( field, key );
        keyToField.put( key, field );
        fieldToBreadcrumb.put( field, breadCrumbs );
        fieldToReferrer.put( field, breadCrumbs[breadCrumbs.length - 1].getReferrer() );
    }

    /**
     * @return All {@link FormulaField}s which are accessible through this generator.
     */
    public Set<FormulaField> getAllFields()
    {
        // Returns a copy, so changing the set leaves the maps untouched.
        return new HashSet<FormulaField>( fieldToKey.keySet() );
    }

    /**
     * Get key for a {@link FormulaField}.
     * 
     * @param field The {@link FormulaField}.
     * @return The key to the {@link FormulaField}
     */
    public String getKeyForField( FormulaField field )
    {
        return fieldToKey.get( field );
    }

    /**
     * Get the referrer for a {@link FormulaField}. The referrer is the last {@link BreadCrumb}'s referrer.
     * 
     * @param field The {@link FormulaField}
     * @return The referrer for a {@link FormulaField}
     */
    public Object getReferrerForField( FormulaField field )
    {
        return fieldToReferrer.get( field );
    }

    /**
     * Get the {@link FormulaField}'s {@link BreadCrumb}s.
     * 
     * @param field The {@link FormulaField}
     * @return the {@link BreadCrumb}s to the {@link FormulaField}
     */
    public BreadCrumb[] getBreadCrumbsForField( FormulaField field )
    {
        // Returns the stored array itself, not a copy. All property formulas of one component
        // share this same array.
        return fieldToBreadcrumb.get( field );
    }

    /**
     * Get the {@link FormulaField} which is accessible through the key.
     * 
     * @param key Lookup key for a {@link FormulaField}
     * @return the {@link FormulaField}
     */
    public FormulaField getFieldForKey( String key )
    {
        return keyToField.get( key );
    }

    /**
     * Depth-first walk that builds the crumb path from an area down to each nested component. For
     * example, area 1 → subcomponent 0 → subcomponent 2 with property formula 3 gives the key
     * "1,0,2,3", crumbs [area, section, element] and the element as referrer.
     */
    private void findPropertyFormulas( BreadCrumb component, BreadCrumb[] breadCrumbs, String key )
    {
        ReportComponent reportComponent = component.getComponent();
        // Group and field crumbs have no component, so the recursion ends here for them.
        if( reportComponent == null )
        {
            return;
        }

        BreadCrumb[] crumbs = append( breadCrumbs, component );

        // The raw lists must hold FormulaField and ReportComponent objects. Any other element type
        // fails the casts below with ClassCastException.
        List propertyFormulas = reportComponent.getPropertyFormulas();
        if( propertyFormulas != null )
        {
            for( int i = 0; i < propertyFormulas.size(); i++ )
            {
                addMapping( key + "," + i, (FormulaField)propertyFormulas.get( i ), crumbs );
            }
        }
        List subComponents = reportComponent.getSubComponents();
        if( subComponents != null )
        {
            for( int i = 0; i < subComponents.size(); i++ )
            {
                String subKey = key + "," + i;
                ReportComponent subComponent = (ReportComponent)subComponents.get( i );
                findPropertyFormulas( new BreadCrumb( subComponent, i ), crumbs, subKey );
            }
        }
    }

    /**
     * Always builds a new array and never changes the input. This way sibling branches of the
     * recursion do not see each other's crumbs.
     */
    private BreadCrumb[] append( BreadCrumb[] breadCrumbs, BreadCrumb breadCrumb )
    {
        if( breadCrumbs.length > 0 )
        {
            BreadCrumb[] tmp = new BreadCrumb[breadCrumbs.length + 1];
            System.arraycopy( breadCrumbs, 0, tmp, 0, breadCrumbs.length );
            tmp[breadCrumbs.length] = breadCrumb;
            return tmp;
        }
        return new BreadCrumb[]{breadCrumb};
    }

    private static String getComponentName( ReportComponent reportComponent, int indexToParent )
    {
        // The index is shown 1-based, so index 0 displays as " #1".
        String num = " #" + ( indexToParent + 1 );
        String name;
        if( reportComponent instanceof Section )
        {
            name = "Section" + num;
        }
        else if( reportComponent instanceof Area )
        {
            // Area names leave out the index and use the area type text instead.
            name = ( (Area)reportComponent ).getTypeAsString() + " Area";
        }
        else if( reportComponent instanceof FieldElement )
        {
            FieldElement fe = (FieldElement)reportComponent;
            if( fe.getField() != null )
            {
                name = fe.getTypeAsString() + " {" + fe.getField().getRefName() + "}";
            }
            else
            {
                name = fe.getTypeAsString() + num;
            }
        }
        else if( reportComponent instanceof Element )
        {
            name = ( (Element)reportComponent ).getTypeAsString() + num;
        }
        else if( reportComponent instanceof CrossTabDescriptionSection )
        {
            name = "Crosstab Description";
        }
        else
        {
            name = "Component " + num;
        }
        return name;
    }
}
