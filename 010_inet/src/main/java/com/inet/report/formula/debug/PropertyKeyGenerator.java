/*
 * Walks a report Engine once, at construction, and gives each formula field it reaches a string
 * key. Fields are reached through the report formula fields, the component tree of each area,
 * group formulas and specified orders, formula default values of prompts, sort direction formulas
 * and the two engine fields returned by getSFField and getGFField. Each registration fills four
 * HashMaps keyed by field or by key, so registering again overwrites the earlier entry. The lookup
 * methods return null for anything not registered. A BreadCrumb path records where each field was
 * found, and its last crumb names the referrer.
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
 * This class maps every formula field located somewhere in the engine to a
 * String. This mapping is used to identify formula fields. There is a mapping
 * from field to string and one from string to field
 */
public class PropertyKeyGenerator
{

    /**
     * A field registered twice keeps only its last key here, but its older key still resolves to
     * it in fieldsByKey.
     */
    private Map<FormulaField, String> keysByField = new HashMap<FormulaField, String>();

    /**
     * Holds whichever of component, group or field is set on the last crumb of the field's path;
     * it is null for report formula fields, whose crumb has none of them.
     */
    private Map<FormulaField, Object> referrersByField = new HashMap<FormulaField, Object>();

    /**
     * For component property formulas this is the path from the area down to the owning component;
     * every other source stores a single crumb.
     */
    private Map<FormulaField, BreadCrumb[]> crumbsByField = new HashMap<FormulaField, BreadCrumb[]>();

    private Map<String, FormulaField> fieldsByKey = new HashMap<String, FormulaField>();

    /**
     * 
     * @param e of report
     */
    public PropertyKeyGenerator(Engine e)
    {
        // A ReportException from area, group, prompt, sort or engine lookups ends the whole walk,
        // but fields registered before it stay in the maps.
        try
        {
            // The result is assigned before the inner try, so the prompt and sort loops still have
            // the field list even if the formula-field loop fails.
            Fields fields = e.getFields();

            // A failure here only skips the remaining report formula fields; the walk then
            // continues with the areas.
            try
            {
                fields = e.getFields();
                for (int i = 0; i < fields.getFormulaFieldsCount(); i++)
                {
                    // For example, index 3 with the name Total gives "formulafield3#Total"; the
                    // index keeps keys apart even when names repeat.
                    String s = "formulafield" + i + "#";
                    FormulaField formulaField = fields.getFormulaField(i);
                    // The crumb carries a null field, so the referrer is null and toString falls
                    // back to Object.toString.
                    registerField(s + formulaField.getName(), formulaField, new BreadCrumb((Field)null, i));
                }
            }
            catch (ReportException re)
            {
            }

            for (int i = 0; i < e.getAreaCount(); i++)
            {
                // Area i gets the key "i", and nested components extend it segment by segment, so
                // "0,2,1" is the second child of the third child of area 0.
                registerComponent(new BreadCrumb(e.getArea(i), i), new BreadCrumb[]{}, Integer.toString(i));
            }

            for (int i = 0; i < e.getGroupCount(); i++)
            {
                // getGroup is called with a 1-based number while keys stay 0-based: i = 0 reads
                // group 1 and uses the prefix "group0#".
                Group group = e.getGroup(i + 1);
                String s = "group" + i + "#";
                FormulaField groupDirectionFormula = group.getGroupDirectionFormula();
                if (groupDirectionFormula != null)
                {
                    // Crumb slots within a group are 0 for the direction formula, 1 for the name
                    // formula and 2 + j for specified order entry j.
                    registerField(s + groupDirectionFormula.getName(), groupDirectionFormula, new BreadCrumb(group, 0));
                }
                FormulaField groupNameFormula = group.getGroupNameFormula();
                if (groupNameFormula != null)
                {
                    registerField(s + groupNameFormula.getName(), groupNameFormula, new BreadCrumb(group, 1));
                }
                if (group.getSpecifiedOrder() != null)
                {
                    SpecifiedOrder specifiedOrder = group.getSpecifiedOrder();
                    for (int j = 0; j < specifiedOrder.getCount(); j++)
                    {
                        // Entry keys use only the entry index, so entry 0 of the second group is
                        // "group1#0".
                        registerField(s + j, specifiedOrder.getFormulaField(j), new BreadCrumb(group, 2 + j));
                    }
                }
            }

            for (int i = 0; i < fields.getPromptFieldsCount(); i++)
            {
                PromptField promptField = fields.getPromptField(i);
                for (int j = 0; j < promptField.getDefaultValueCount(); j++)
                {
                    DefaultValue defaultValue = promptField.getDefaultValue(j);
                    if (defaultValue instanceof FormulaDefaultValue)
                    {
                        FormulaField underlyingFormulaField = ((FormulaDefaultValue)defaultValue)
                                .getUnderlyingFormulaField();
                        // Only FormulaDefaultValue entries are registered; the second default of
                        // the third prompt becomes "prompt2#1".
                        registerField("prompt" + i + "#" + j, underlyingFormulaField, new BreadCrumb(promptField, j));
                    }
                }
            }

            for (int i = 0; i < fields.getSortFieldsCount(); i++)
            {
                SortField sortField = fields.getSortField(i);
                if (sortField.getSortDirectionFormula() != null)
                {
                    // Sort keys carry no "#" suffix, so sort field 0 is simply "sort0".
                    registerField("sort" + i, sortField.getSortDirectionFormula(), new BreadCrumb(sortField, 0));
                }
            }

            if (e.getSFField() != null)
            {
                // Here the crumb wraps the formula field itself, so that field is both its own
                // referrer and its crumb's label.
                registerField("rsf#0", e.getSFField(), new BreadCrumb(e.getSFField(), 0));
            }
            if (e.getGFField() != null)
            {
                registerField("gsf#0", e.getGFField(), new BreadCrumb(e.getGFField(), 0));
            }
        }
        catch (ReportException e1)
        {
            // Intentionally left empty.
        }
    }

    /**
     * Register FormulaField and its key.
     * 
     * @param key of formula field
     * @param field FormulaField
     * @param breadCrumbs breadCrumbs
     */
    private void registerField(String key, FormulaField field, BreadCrumb... breadCrumbs)
    {
        keysByField.put(field, key);
        fieldsByKey.put(key, field);
        crumbsByField.put(field, breadCrumbs);
        // The referrer comes from the last crumb, so every caller must pass at least one crumb; an
        // empty array would throw ArrayIndexOutOfBoundsException.
        referrersByField.put(field, breadCrumbs[breadCrumbs.length - 1].getReferrer());
    }

    /**
     * Get all registered fields.
     * 
     * @return the fields.
     */
    public Set<FormulaField> getAllFields()
    {
        // A copy is returned, so callers may change the set without touching the registry.
        return new HashSet<FormulaField>(keysByField.keySet());
    }

    /**
     * Get the key of a field.
     * 
     * @param field FormulaField
     * @return the key.
     */
    public String getKeyForField(FormulaField field)
    {
        return keysByField.get(field);
    }

    /**
     * Get ReportComponent or Object Where the field has been used.
     * 
     * @param field FormulaField
     * @return ReportComponent or Object
     */
    public Object getReferrerForField(FormulaField field)
    {
        return referrersByField.get(field);
    }

    /**
     * Get all parent components to nest the component in more detail.
     * 
     * @param field FormulaField
     * @return the BreadCrumb results.
     */
    public BreadCrumb[] getBreadCrumbsForField(FormulaField field)
    {
        return crumbsByField.get(field);
    }

    /**
     * Get FormulaField.
     * 
     * @param key of formula field
     * @return FormulaField
     */
    public FormulaField getFieldForKey(String key)
    {
        return fieldsByKey.get(key);
    }

    /**
     * Registers the property formulas of a component and recurses into its sub components.
     * 
     * @param parentCrumb parentCrumb
     * @param previousCrumbs previousCrumb
     * @param componentKey componentKey
     */
    private void registerComponent(BreadCrumb parentCrumb, BreadCrumb[] previousCrumbs, String componentKey)
    {
        // A null component stops the recursion for this branch, so nothing below it is registered.
        ReportComponent component = parentCrumb.getComponent();
        if (component == null)
        {
            return;
        }
        // This path is shared by all of this component's property formulas and becomes the prefix
        // for each child. appendCrumb allocates a new array each time, so sibling paths never
        // share storage.
        BreadCrumb[] crumbs = appendCrumb(previousCrumbs, parentCrumb);
        List<FormulaField> propertyFormulas = component.getPropertyFormulas();
        if (propertyFormulas != null)
        {
            for (int i = 0; i < propertyFormulas.size(); i++)
            {
                // Keys stay unique. A component whose key has n segments gives its formulas n + 1
                // segments, and formulas one level deeper get n + 2. For example, "0,1" is a
                // formula of area 0, while "0,1,0" is formula 0 of that area's child 1.
                registerField(componentKey + "," + i, propertyFormulas.get(i), crumbs);
            }
        }
        List<ReportComponent> subComponents = component.getSubComponents();
        if (subComponents != null)
        {
            for (int i = 0; i < subComponents.size(); i++)
            {
                String subKey = componentKey + "," + i;
                ReportComponent subComponent = subComponents.get(i);
                registerComponent(new BreadCrumb(subComponent, i), crumbs, subKey);
            }
        }
    }

    /**
     * 
     * @param crumbs the previous breadcrumbs
     * @param newCrumb the breadcrumb to append
     * @return a new array of the previous crumbs followed by the new crumb
     */
    private BreadCrumb[] appendCrumb(BreadCrumb[] crumbs, BreadCrumb newCrumb)
    {
        // The input array is never modified; with an empty prefix the result holds only the new
        // crumb.
        if (crumbs.length > 0)
        {
            BreadCrumb[] result = new BreadCrumb[crumbs.length + 1];
            System.arraycopy(crumbs, 0, result, 0, crumbs.length);
            result[crumbs.length] = newCrumb;
            return result;
        }
        return new BreadCrumb[]{newCrumb};
    }

    /**
     * Generates a description of a report component.
     * 
     * @param comp The report component.
     * @param index A component index.
     * @return Result describeComponent.
     */
    private static String describeComponent(ReportComponent comp, int index)
    {
        // Labels are 1-based, so index 0 is shown as " #1".
        String idx = " #" + (index + 1);
        if (comp instanceof Section)
        {
            return "Section" + idx;
        }
        else if (comp instanceof Area)
        {
            return ((Area)comp).getTypeAsString() + " Area";
        }
        else if (comp instanceof FieldElement)
        {
            // The FieldElement test comes before the Element test, so a component that is both
            // shows its field's reference name when it has a field.
            FieldElement fe = (FieldElement)comp;
            if (fe.getField() != null)
            {
                return fe.getTypeAsString() + " {" + fe.getField().getRefName() + '}';
            }
            return fe.getTypeAsString() + idx;
        }
        else if (comp instanceof Element)
        {
            Element rc = (Element)comp;
            return rc.getTypeAsString() + idx;
        }
        else if (comp instanceof CrossTabDescriptionSection)
        {
            return "Crosstab Description";
        }

        return "Component " + idx;
    }

    /**
     * One step in a field's location path. Each constructor sets exactly one of component, group
     * or field, and the field constructor may leave all three null.
     */
    public static class BreadCrumb
    {

        private ReportComponent component;

        private Group group;

        private Field field;

        /**
         * Position within the parent: an area or subcomponent index, a group slot, a prompt
         * default index, a sort slot or a report formula field index.
         */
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
         * Returns the component for this breadcrumb.
         *
         * @return the component.
         */
        public ReportComponent getComponent()
        {
            return component;
        }

        private Object getReferrer()
        {
            if (component != null)
            {
                return component;
            }
            // The component wins over the group, and the group over the field; with none set, this
            // returns null.
            return group != null ? group : field;
        }

        @Override
        public String toString()
        {
            if (component != null)
            {
                return describeComponent(component, indexToParent);
            }
            else if (field != null)
            {
                return field.getRefName();
            }
            else if (group != null)
            {
                // Group crumbs are labelled by the reference name of the group's name field, not
                // by the slot index.
                return group.getGroupNameField().getRefName();
            }
            return super.toString();
        }
    }

}
