/*
 * SubreportLink ties a field of the parent report (mainField) to a prompt field inside a
 * subreport, and optionally to a field of the subreport itself (subField). When read from XML, a
 * link first holds only pending keys (a prompt id, a sub field index or name, and a type code);
 * getPromptField and getSubField resolve these lazily against the subreport engine's state, cache
 * the result and clear the keys. The public setters keep reference-holder registrations and the
 * prompt's linkCount in step, so assignments should go through them. writeXml and writeTaggedXml
 * emit the main field reference, the prompt id and the sub field's ref name and type, which
 * applyAttribute or parseElement read back. A link that cannot be resolved is removed from its
 * subreport and a BrokenSubrepLink exception is thrown.
 */
package com.inet.report;

import com.inet.report.parser.ElementParseException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElement;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * Implements ReferenceHolder so the fields it points to can track it, and NodeParser so it reads
 * its own child elements of the tagged XML form.
 */
public class SubreportLink implements Serializable, ReferenceHolder, NodeParser {

    /**
     * Property name under which writeXml stores the sub field's ref name; SUBFIELD_TYPE_SYMBOL
     * names its type.
     */
    public static final String SUBFIELD_SYMBOL = "subreportField";

    /**
     * Attribute keys dispatched in applyAttribute, together with SUBFIELD_TYPE.
     */
    public static final int SUBFIELD = 4127;

    public static final String SUBFIELD_TYPE_SYMBOL = "subreportFieldType";

    public static final int SUBFIELD_TYPE = 41271;

    private final Subreport subreport;

    /**
     * Pending prompt id from parsing; cleared whenever a PromptField is assigned through
     * setPromptField, and resolved on demand by getPromptField.
     */
    private Integer promptFieldId = null;

    Field mainField;

    Field subField;

    PromptField promptField;

    /**
     * Pending lookup keys for the sub field; a subFieldType of -1 means no type is known, and
     * getSubField only resolves when it is 0 or greater.
     */
    private Integer subFieldIndex = null;

    private String subFieldName = null;

    private int subFieldType = -1;

    /**
     * only for internal use
     * 
     * @param subreport the subreport
     */
    SubreportLink(Subreport subreport) {
        // The subreport never changes; every lookup goes through its engine, and indexOf searches
        // its subreportLinks array.
        this.subreport = subreport;
    }

    /**
     * Return the main Report Engine for the Subreport.
     * 
     * @return the main Report Engine
     */
    public Engine getMainEngine() {
        return subreport.engineRef.getEngine();
    }

    /**
     * Return the Sub Engine.
     * 
     * @return the Sub Engine
     */
    public Engine getSubEngine() {
        // Any exception from getEngine is printed and turned into a null return, so callers such
        // as the notifyFieldChange calls receive null instead of an exception.
        try {
            return subreport.getEngine();
        } catch (Exception e) {
            BaseUtils.printStackTrace(e);
            return null;
        }
    }

    public Field getMainField() {
        return mainField;
    }

    /**
     * Detaches from the previous main field before switching, and creates a prompt only when
     * createPrompt is true and no prompt exists yet. f must not be null because addReferenceHolder
     * is called on it. The return value is the current prompt, which is null when createPrompt is
     * false and none was set.
     */
    public PromptField setMainField(Field f, boolean createPrompt) throws ReportException {
        if (mainField != null) {
            mainField.removeReferenceHolder(this);
        }
        mainField = f;
        if (createPrompt) {
            if (promptField == null) {
                this.setPromptField(createPromptField(mainField));
            }
        }
        mainField.addReferenceHolder(this);
        return promptField;
    }

    public void setMainField(Field f) throws ReportException {
        setMainField(f, true);
    }

    /**
     * Sends the change notification with code 2 for the old field before detaching it and for the
     * new one after attaching it. The pending index and type are cleared so a later getSubField
     * keeps this explicit field; null is accepted and leaves no sub field.
     */
    public void setSubField(Field f) {
        if (subField != null) {
            Fields.notifyFieldChange(getSubEngine(), subField, 2);
            subField.removeReferenceHolder(this);
        }
        subField = f;
        subFieldIndex = null;
        subFieldType = -1;
        if (subField != null) {
            Fields.notifyFieldChange(getSubEngine(), subField, 2);
            subField.addReferenceHolder(this);
        }
    }

    /**
     * Resolves the prompt first and needs both mainField and promptField, otherwise the link is
     * removed and an exception thrown. The prompt counts as created for the main field when its
     * name starts with "Pm-" and ends with the main field's short name or full name. For example,
     * main field "Sales" with prompt "Pm-Sales" matches, while prompt "Region" does not. When
     * there is no match, the cached subField is returned, even if null, unless the report is in CC
     * format and subField is still null, in which case lazy resolution proceeds.
     */
    public Field getSubField() throws ReportException {
        getPromptField();
        if (mainField != null && promptField != null) {
            if (!promptField.fieldName.startsWith("Pm-")
                    || (mainField.shortName == null || !promptField.fieldName.endsWith(mainField.shortName))
                            && !promptField.fieldName.endsWith(mainField.getName())) {
                // the prompt was not created for the main field
                if (!mainField.report.getEngine().getReportProperties().isCCFormat()) {
                    return subField;
                }
                if (subField != null) {
                    return subField;
                }
            }
            // Lazy resolution runs only when nothing is cached, a name or index is pending, and a
            // type code is known.
            if (subField == null && (subFieldIndex != null || subFieldName != null) && subFieldType >= 0) {
                Field fields[] = null;
                Field retval = null;

                // The type code selects which engine state array to search; any other code returns
                // null and leaves the pending keys in place.
                switch (subFieldType) {
                    case 11:
                        fields = subreport.getEngine().engineState.specialFields;
                        break;
                    case 12:
                        fields = subreport.getEngine().engineState.groupNameFields;
                        break;
                    case 13:
                        fields = subreport.getEngine().engineState.formulaFields;
                        break;
                    case 14:
                        fields = subreport.getEngine().engineState.getDatabaseFieldList().getFields();
                        break;
                    case 17:
                        fields = subreport.getEngine().engineState.summaryFields;
                        break;
                    default:
                        return null;
                }

                // Name lookup has no break, so the last field with a matching ref name wins. The
                // pending keys are cleared even if nothing matched, which leaves subField null.
                if (subFieldName != null) {
                    for (int i = 0; i < fields.length; i++) {
                        if (fields[i].getRefName().equals(subFieldName)) {
                            retval = fields[i];
                        }
                    }
                    subFieldIndex = null;
                    subFieldType = -1;
                    subFieldName = null;
                } else if (subFieldIndex.intValue() >= 0
                        && (hasFieldWithIndex(fields, subFieldIndex.intValue()) || subFieldIndex.intValue() < fields.length)) {
                    // The index is matched against the sequence of the fields first.
                    // If the subreportLink does not fit to any sequence we interpret the
                    // index as position in the fields-array
                    int index = subFieldIndex.intValue();
                    // A field whose sequence equals the index is preferred. Failing that, the
                    // index is taken as an array position: index 3 with no sequence 3 among 5
                    // fields yields fields[3]. The guard above ensures one of these applies.
                    for (int i = 0; i < fields.length; i++) {
                        if (fields[i].sequence == index) {
                            retval = fields[i];
                            break;
                        }
                    }
                    if (retval == null) {
                        retval = fields[index];
                    }
                    // subFieldName is already null in this branch, so only the index and type need
                    // clearing.
                    subFieldIndex = null;
                    subFieldType = -1;
                } else {
                    // Reached for a negative index, or one matching no sequence and lying beyond
                    // the array.
                    subreport.removeSubreportLink(indexOf());
                    throw EngineReportExceptionFactory.createReportException(getMainEngine(), "BrokenSubrepLink");
                }

                // Caches the result so later calls skip the lookup.
                subField = retval;
            }
            return subField;
        }
        // Reached when the main field or the prompt is missing.
        subreport.removeSubreportLink(indexOf());
        throw EngineReportExceptionFactory.createReportException(getMainEngine(), "BrokenSubrepLink");
    }

    /**
     * True when any field's sequence equals index; this is a sequence match only, not an array
     * position.
     */
    private static boolean hasFieldWithIndex(Field[] fields, int index) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].sequence == index) {
                return true;
            }
        }
        return false;
    }

    /**
     * These package setters, used while parsing, drop the cached sub field so the next getSubField
     * resolves the new keys; they do not touch reference-holder registrations.
     */
    void setSubFieldIndex(Integer index) {
        subFieldIndex = index;
        subField = null;
    }

    void setSubFieldName(String name) {
        subFieldName = name;
        subField = null;
    }

    void setSubFieldType(int type) {
        subFieldType = type;
        subField = null;
    }

    /**
     * Detaches the old prompt and lowers its linkCount, then clears the pending id, notifies with
     * the new value (possibly null) and attaches the new prompt, raising its count.
     */
    public void setPromptField(PromptField f) {
        if (promptField != null) {
            promptField.removeReferenceHolder(this);
            promptField.linkCount--;
        }
        promptField = f;
        promptFieldId = null;
        Fields.notifyFieldChange(getSubEngine(), promptField, 2);
        if (promptField != null) {
            promptField.addReferenceHolder(this);
            promptField.linkCount++;
        }
    }

    /**
     * Stores a pending id and drops the current prompt directly, without detaching it or changing
     * its linkCount.
     */
    void setPromptFieldId(int id) {
        promptFieldId = new Integer(id);
        promptField = null;
    }

    /**
     * Search for a prompt with the given id in the given prompt-array and if existing 
     * set the found prompt as remote-link
     * 
     * @param id the id of the prompt
     * @param prompts the prompts to search in
     */
    void linkPromptFieldById(int id, PromptField[] prompts) {
        // Links the first prompt whose promptId equals id. If none matches, both promptField and
        // promptFieldId stay as they were, so the next getPromptField tries again.
        for (int i = 0; i < prompts.length; i++) {
            if (prompts[i].promptId != null && prompts[i].promptId.intValue() == id) {
                setPromptField(prompts[i]);
                break;
            }
        }
    }

    /**
     * @return the promptField
     */
    public PromptField getPromptField() {
        // Resolution happens only when no prompt is cached and an id is pending.
        if (promptField == null && promptFieldId != null) {
            // verify if the referenced PromptField Exists
            linkPromptFieldById(promptFieldId.intValue(), subreport.getEngine().engineState.getPromptFields());
        }
        return promptField;
    }

    /**
     * only internal use
     * @param f the main field
     * @return PromptField
     */
    PromptField createPromptField(Field f) throws ReportException {
        // check if a PromptField already exists for this SubReport.
        // If we have already created one, then remove it
        Fields fields = subreport.getEngine().getFields();
        // Removes the prompt already held by this link from the subreport's fields before a new
        // one is made or looked up.
        if (promptField != null) {
            fields.removePromptField(promptField.indexOf());
        }
        // The name "Pm-" plus the main field name matches the prefix test in getSubField; a main
        // field "Amount" gives "Pm-Amount". An existing prompt field with that name is reused
        // instead of being added again.
        String name = "Pm-" + f.getName();
        if (!Fields.containsField(subreport.getEngine().engineState.getPromptFields(), name)) {
            promptField = fields.addPromptField(name, name, f.valueType);
        } else {
            promptField = (PromptField) subreport.getEngine().engineState.getField(false, 16, name);
        }

        // When the main field is itself a prompt, its settings are copied onto the subreport
        // prompt.
        if (f instanceof PromptField) {
            PromptField oldPF = (PromptField) f;
            // copy the values from PromptField
            promptField.setAllowMultipleValues(oldPF.getAllowMultipleValues());
            promptField.setDefaultPromptValues(oldPF.getDefaultPromptValues());
            promptField.setDescriptionOnly(oldPF.isDescriptionOnly());
            promptField.setDiscreteOrRangeType(oldPF.getDiscreteOrRangeType());
            promptField.setEditable(oldPF.isEditable());
            // Range bounds are copied only when ranges are used and the value type is one of the
            // six listed codes.
            if (oldPF.getUseRange()
                    && (oldPF.getValueType() == 6 || oldPF.getValueType() == 10 || oldPF.getValueType() == 7
                            || oldPF.getValueType() == 11 || oldPF.getValueType() == 9 || oldPF.getValueType() == 15)) {
                promptField.setMinMaxRangeValues(oldPF.getMinRangeValue(), oldPF.getMaxRangeValue());
            }
            promptField.setPasswordField(oldPF.isPasswordField());
            promptField.setPromptText(oldPF.getPromptText());
            promptField.setPromptValueDescriptions(oldPF.getPromptValueDescriptions());
            promptField.setUseRange(oldPF.getUseRange());
        }
        // The count is raised here without setPromptField. setMainField then passes the same
        // object to setPromptField, which lowers and raises it once each, so the net gain stays
        // one.
        promptField.linkCount++;
        return promptField;
    }

    /**
     * Compares the subreport and the three resolved objects by identity; pending ids, names and
     * indices are not considered.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SubreportLink)) {
            return false;
        }
        SubreportLink sl = (SubreportLink) o;
        if (subreport != sl.subreport) {
            return false;
        }
        if (mainField != sl.mainField) {
            return false;
        }
        if (subField != sl.subField) {
            return false;
        }
        if (promptField != sl.promptField) {
            return false;
        }
        return true;
    }

    /**
     * Search in the subreport for the index of this SubreportLink
     * 
     * @return The index of this SubreportLink in the subreport
     */
    public int indexOf() {
        // Identity search; returns -1 when this link is not in the subreport's array.
        for (int i = 0; i < subreport.subreportLinks.length; i++) {
            if (subreport.subreportLinks[i] == this) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Write the xml.
     * 
     * @param xmlWriter  the XmlWriter
     * @param indent the indent
     */
    void writeXml(PrintWriter xmlWriter, int indent) {
        // Child properties are gathered in sb2 at the deeper indent and printed between the
        // opening and closing SubreportLink lines.
        String indentString = BaseUtils.getIndent(indent);
        ++indent;

        StringBuffer sb2 = new StringBuffer();
        xmlWriter.print(indentString + "<" + "SubreportLink" + ">\n");
        if (mainField != null) {
            XmlWriter.writeReference(sb2, indent, this.mainField, "id");
        }
        // The id stays 0 when the prompt has no promptId; if getPromptField returns null, the
        // exception raised inside the try is printed and 0 is kept.
        int id = 0;
        try {
            if (getPromptField().promptId != null) {
                id = getPromptField().promptId.intValue();
            }
        } catch (Exception e) {
            BaseUtils.printStackTrace(e);
        }
        XmlWriter.writeProperty(sb2, indent, "id", XmlWriter.toXmlValue(id));
        // Only a cached sub field is written; getSubField is not called, so keys still pending are
        // not written.
        if (subField != null) {
            XmlWriter.writeProperty(sb2, indent, SUBFIELD_SYMBOL, subField.getRefName());
            XmlWriter.writeProperty(sb2, indent, SUBFIELD_TYPE_SYMBOL, XmlWriter.toXmlValue(subField.type));
        }
        if (sb2.length() > 0) {
            xmlWriter.print(sb2);
        }
        xmlWriter.print(indentString + "<" + "/" + "SubreportLink" + ">\n");
    }

    /**
     * Write the xml with tagged attributes.
     * 
     * @param xmlWriter  the XmlWriter
     * @param indent the indent
     */
    void writeTaggedXml(PrintWriter xmlWriter, int indent) {
        // Same layout as writeXml, but the element names come from the Tags enum that parseElement
        // maps back.
        String indentString = BaseUtils.getIndent(indent);
        ++indent;

        StringBuffer sb2 = new StringBuffer();
        xmlWriter.print(indentString + "<" + "SubreportLink" + ">\n");
        if (mainField != null) {
            XmlWriter.writeTaggedReference(sb2, indent, this.mainField, "id");
        }
        int id = 0;
        try {
            if (getPromptField().promptId != null) {
                id = getPromptField().promptId.intValue();
            }
        } catch (Exception e) {
            BaseUtils.printStackTrace(e);
        }
        XmlWriter.writeTaggedProperty(sb2, indent, Tags.Id.name(), XmlWriter.toXmlValue(id));
        if (subField != null) {
            XmlWriter.writeTaggedProperty(sb2, indent, Tags.SubreportField.name(), subField.getRefName());
            XmlWriter.writeTaggedProperty(sb2, indent, Tags.SubreportFieldType.name(),
                    XmlWriter.toXmlValue(subField.type));
        }
        if (sb2.length() > 0) {
            xmlWriter.print(sb2);
        }
        xmlWriter.print(indentString + "<" + "/" + "SubreportLink" + ">\n");
    }

    /**
     * Key 214 carries the prompt id. The SUBFIELD value is read as an index for versions below 6
     * and as a ref name from 6 on, so "3" in version 5 becomes index 3. Parse failures go to the
     * context's handler instead of propagating.
     */
    void applyAttribute(int key, String value, ParseContext e) {
        switch (key) {
            case 214: {
                try {
                    setPromptFieldId(Integer.parseInt(value));
                } catch (Exception ex) {
                    e.handleException(ex);
                }
                break;
            }
            case SUBFIELD: {
                try {
                    if (e.version < 6) {
                        setSubFieldIndex(new Integer(value));
                    } else {
                        setSubFieldName(value);
                    }
                } catch (Exception ex) {
                    e.handleException(ex);
                }
                break;
            }
            case SUBFIELD_TYPE: {
                try {
                    setSubFieldType(Integer.parseInt(value));
                } catch (Exception ex) {
                    e.handleException(ex);
                }
                break;
            }
            default: {
                break;
            }
        }

    }

    /**
     * Resolves the sub field first so pending keys take effect, then replaces database references
     * in it; any exception is printed rather than thrown.
     */
    void setDatasourceValue(String oldDB, String newDB, Datasource d) throws ReportException {
        try {
            getSubField();
            if (subField != null) {
                subField.replaceReferences(oldDB, newDB, d);
            }
        } catch (Exception e) {
            BaseUtils.printStackTrace(e);
        }
    }

    // @see ReferenceHolder
    private final HashMap referencedObjects = new HashMap();

    /**
     * see ReferenceHolder.addReferencedObject()
     */
    public final void addReferencedObject(ReferenceTarget u) {
        // Keeps one counter per target; the first add stores a count of 1.
        ReferenceCount c = (ReferenceCount) referencedObjects.get(u);
        if (c == null) {
            referencedObjects.put(u, new ReferenceCount(1));
        } else {
            c.increment();
        }
    }

    /**
     * see ReferenceHolder.removeReferencedObject()
     */
    public final void removeReferencedObject(ReferenceTarget u) {
        // Drops the entry once its count reaches zero; targets that are not registered are
        // ignored.
        ReferenceCount c = (ReferenceCount) this.referencedObjects.get(u);
        if (c != null) {
            if (c.decrement() == 0) {
                referencedObjects.remove(u);
            }
        }
    }

    /**
     * see ReferenceHolder.getRealReferencedObjectCount()
     */
    public final int getRealReferencedObjectCount() {
        // Sums the per-target counts, whereas getReferencedObjectCount counts distinct targets:
        // mainField added twice and a prompt once give 3 here and 2 there.
        int r = 0;
        Object o[] = getReferencedObjects();
        for (int i = 0; i < o.length; i++) {
            r += ((ReferenceCount) referencedObjects.get(o[i])).getCount();
        }
        return r;
    }

    public final int getReferencedObjectCount() {
        return referencedObjects.size();
    }

    /**
     * see ReferenceHolder.getReferencedObjects()
     */
    public final Object[] getReferencedObjects() {
        return referencedObjects.keySet().toArray();
    }

    /**
     * see ReferenceHolder#resetReferences()
     */
    public final void resetReferences() {
        // Calls removeReferenceHolder on a target repeatedly until its entry has left
        // referencedObjects; the inner loop exits only through that removal.
        Object o[] = getReferencedObjects();
        for (int i = 0; i < o.length; i++) {
            while (true) {
                Object b = referencedObjects.get(o[i]);
                if (b != null) {
                    ((ReferenceTarget) o[i]).removeReferenceHolder(this);
                } else {
                    break;
                }
            }
        }
    }

    /**
     * see ReferenceHolder#setReferences()
     */
    public final void setReferences() {
        // Re-registers with every linked field. getSubField may resolve pending keys, or remove a
        // broken link and throw; the exception is printed, and then the prompt registration is
        // skipped.
        if (mainField != null) {
            mainField.addReferenceHolder(this);
        }
        try {
            getSubField(); // reload of the subfield if needed
            if (subField != null) {
                subField.addReferenceHolder(this);
            }
            getPromptField();
            if (promptField != null) {
                promptField.addReferenceHolder(this);
            }
        } catch (Exception e) {
            BaseUtils.printStackTrace(e);
        }
    }

    /**
     * Element names of the tagged XML form; Unknown stands for any name not in nameMap.
     */
    enum Tags {
        Reference, Id, SubreportField, SubreportFieldType, Unknown;

        private static HashMap nameMap = new HashMap();

        static {
            nameMap.put("Reference", Reference);
            nameMap.put("Id", Id);
            nameMap.put("SubreportField", SubreportField);
            nameMap.put("SubreportFieldType", SubreportFieldType);
        }

        /**
         * Names not in the map yield Unknown, which parseElement ignores.
         */
        private static Tags fromName(String name) {
            Tags retval = (Tags) nameMap.get(name);
            if (retval == null) {
                retval = Unknown;
            }
            return retval;
        }
    }

    /**
     * @see NodeParser
     */
    @Override
    public boolean isDOMParser() {
        // Reports that elements are handled through parseElement rather than parseDOM.
        return false;
    }

    /**
     * @see NodeParser
     */
    @Override
    public void parseDOM(Node node, Map context) throws ElementParseException {
        // not supported
    }

    /**
     * @see NodeParser
     */
    @Override
    public NodeParser parseElement(ReportElement elementData, String localName, Attributes attributes, Map context) throws ElementParseException {
        // A Reference value wrapped in braces has them stripped, so "{Customer.Name}" becomes
        // "Customer.Name". The name attribute "SubreportParam" sets the prompt from the subreport
        // engine, while "id" sets the main field from the parent engine state without creating a
        // prompt.
        Tags tag = Tags.fromName(localName);
        switch (tag) {
            case Reference: {
                String ref = attributes.getValue("value");
                try {
                    if (ref != null && ref.charAt(0) == '{') {
                        ref = ref.substring(1, ref.length() - 1);
                    }
                    String name = attributes.getValue("name");
                    if ("SubreportParam".equals(name)) {
                        setPromptField((PromptField) subreport.getEngine().engineState.getFieldByRefName(false, ref, false, false));
                    } else if ("id".equals(name)) {
                        setMainField(subreport.parentEngineState.getFieldByRefName(false, ref, false, false), false);
                    }
                } catch (ReportException e) {
                    throw new ElementParseException(localName, attributes, e.getMessage(), e.messageId);
                }
                break;
            }
            case SubreportField: {
                setSubFieldName(attributes.getValue("value"));
                break;
            }
            case SubreportFieldType: {
                // Integer.valueOf is not guarded here, so a non-numeric value throws
                // NumberFormatException out of parseElement.
                setSubFieldType(Integer.valueOf(attributes.getValue("value")).intValue());
                break;
            }
            case Id: {
                setPromptFieldId(Integer.valueOf(attributes.getValue("value")).intValue());
                break;
            }
            default: {
                // ignore
                break;
            }
        }
        // Returns null for every tag.
        return null;
    }

    /**
     * @see NodeParser
     */
    @Override
    public void parseEndElement(ReportElement element, String qName, Map context) throws ElementParseException {
        // nothing to do
    }

    /**
     * Element text carries nothing for a link and is ignored.
     */
    public void parseText(String text, Map context) {
        // nothing to do
    }

}
