package com.inet.report;

import com.inet.report.i18n.ErrorCode;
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
 * This class contains information about the link between sub- and mainreport.
 * The link has three parts:
 * <li> The field of the mainreport (the from-field).
 *
 * <li> The field of the subreport.
 *
 * <li> The prompt field of the subreport, which can be generated when setting the from-field.
 *
 */
public class SubreportLink implements Serializable, ReferenceHolder, NodeParser {

    private static final long serialVersionUID = 487678907376591368L;

    /**
     * Property code handled in readProperties. The value is read as a numeric id or as a reference
     * name, depending on the file version.
     */
    public final static String SUBFIELD_SYMBOL = "subreportField";
    public final static  int SUBFIELD = 4127;

    public final static String SUBFIELD_TYPE_SYMBOL = "subreportFieldType";
    public final static  int SUBFIELD_TYPE = 41271;

    /**
     * the subreport of this link.
     */
    private final Subreport subreport;

    /**
     * the new field for the prompt-link.
     */
    PromptField prompt;

    /**
     * the subreportfield for the link.
     */
    Field subreportDBField;
    
    /**
     * the id, reference name and type of the subreportfield as loaded from XML, used to find the field later
     */
    private Integer subreportDBFieldId = null;
    private String subreportDBFieldRefName = null;
    /**
     * -1 means no type was loaded. getSubField resolves a loaded id or name only when this is >=
     * 0.
     */
    private int subreportDBFieldType = -1;

    /**
     * the mainreportDBField for the link.
     */
    Field from;

    /**
     * the link number for setting the prompt field after loading from xml.
     */
    private Integer promptId = null;

    /**
     * Creates a new object of this class.
     * @param sub the subreport
     */
    SubreportLink(Subreport sub) {
        subreport = sub;
    }

    /**
     * get the mainreport.
     * @return the mainreport
     */
    public Engine getMainEngine() {
        return subreport.mainReport.getEngine();
    }

    /**
     * get the engine of the subreport.
     * @return the engine of the subreport, or null if it could not be obtained.
     */
    public Engine getSubEngine() {
        // Failures are printed and swallowed, so callers get null instead of an exception.
        Engine eng = null;
        try {
            eng = subreport.getEngine();
        } catch (Exception e) {
        	BaseUtils.printStackTrace(e);
        }

        return eng;
    }

    /**
     * get the field of the mainreport, that is used in the subreportlink.
     * @return the field, that is the from-field in the join of sub- and mainreport.
     */
    public Field getMainField() {
        return from;
    }

    /**
     * set a mainreportfield to join.
     * @param from the main-field
     * @param createPrompt <code>true</code> to create a prompt field automatically,
     *        <code>false</code> to disable the automatic generation of a prompt field.
     * @return the prompt field
     * @throws ReportException if the prompt field could not be generated
     */
    public PromptField setMainField(Field from, boolean createPrompt) throws ReportException {
        RendererBase rb = getMainEngine().renderer;
        int mainFieldType = from.getType();
        
        // check parameter
        if (mainFieldType == 12) {
            // Fields of this type are not compared by name; only the index lookup runs.
            rb.getFieldIndexOfField(true, from);
        } else {
            // For any other type, the field must be the very instance the main report resolves by
            // this name. Type 10 is exempt from that identity check.
            Field triedField = Fields.getField(from.getName(), mainFieldType, -1, rb);
            if (triedField != from && mainFieldType != 10) {
                throw new IllegalArgumentException("The parameter field doesnt exist in main report!");
            }
        }

        // remove references for old field
        if (this.from != null) {
            // Detach from the old field before replacing it, so the old field no longer lists this
            // link.
            this.from.removeReferenceHolder(this);
        }

        // set the new from-field
        this.from = from;

        // the prompt field
        if (createPrompt && prompt == null) {
            setPromptField(generatePromptField(this.from));
        }

        // add the references
        this.from.addReferenceHolder(this);

        // May be null when createPrompt is false and no prompt existed before.
        return prompt;
    }

    /**
     * set a mainreportfield to join.
     *
     * @param link the main-field in the subreport-link
     * @throws ReportException See {@link #setMainField(Field, boolean)}
     */
    public void setMainField(Field link) throws ReportException {
        // Always generates a prompt if none exists yet.
        setMainField(link, true);
    }

    /**
     * set the field of the subreport, that is used in the subreportlink.
     *
     * @param subField the field of the subreport
     */
    public void setSubField(Field subField) {
        // remove references for old field
        if (this.subreportDBField != null) {
            // A refresh is fired for both the old and the new field, so dependents of each see the
            // change.
            Fields.initiateRefreshEvent(getSubEngine().renderer, this.subreportDBField, 2);
            this.subreportDBField.removeReferenceHolder(this);
        }

        this.subreportDBField = subField;
        // With the type reset to -1, a later getSubField does not resolve stale loaded data, even
        // when subField is null.
        this.subreportDBFieldId = null;
        this.subreportDBFieldType = -1;

        // add the references
        if (this.subreportDBField != null) {
            Fields.initiateRefreshEvent(getSubEngine().renderer, this.subreportDBField, 2);
            this.subreportDBField.addReferenceHolder(this);
        }
    }

    /**
     * get the field of the subreport, that is used in the subreportlink.<br>
     * If the field was loaded only by id or reference name, it is searched
     * in the fields of the subreport on the first call of this method.
     * @return the field, that is the subreportDBField-field in the join of sub- and mainreport.
     * @throws ReportException if the link is broken. In this case the link is removed from the subreport.
     */
    public Field getSubField() throws ReportException {
        // Resolves a prompt that was loaded only by id before it is checked below.
        getPromptField(); // set promptLink from promptId

        // On a broken link this object is removed from the subreport before the exception, so
        // callers must not keep using it.
        if (from == null || prompt == null) {
            // this is no compatible with the new link concept
            subreport.removeSubreportLink(indexOf()); // this call removes also this object
            throw ReportExceptionFactory.createReportException(ErrorCode.BrokenSubrepLink);
        }

        // Prompt not named "Pm-" plus the main field name. Outside isCCFormat the stored field is
        // returned as is, even null. In that format only a set field is returned, and otherwise
        // the resolution below runs.
        if (!prompt.name.startsWith("Pm-") || !prompt.name.endsWith(from.getName())) {
            if (!from.renderer.getEngine().getReportProperties().isCCFormat()) {
                return subreportDBField;
            }
            if (subreportDBField != null) {
                return subreportDBField;
            }
        }

        // Resolve only when nothing is resolved yet, an id or name was loaded, and a type was
        // loaded.
        if (subreportDBField == null && (subreportDBFieldId != null || subreportDBFieldRefName !=  null) && subreportDBFieldType >= 0) { // set subreportDBField from id
            Field[] fields = null;
            switch (this.subreportDBFieldType) {
                case 11:
                    fields = subreport.getEngine().renderer.summaryFields;
                    break;
                case 12:
                    fields = subreport.getEngine().renderer.grFields;
                    break;
                case 13:
                    fields = subreport.getEngine().renderer.fmFields;
                    break;
                case 14:
                    fields = subreport.getEngine().renderer.getDbFields().toArray();
                    break;
                case 17:
                    fields = subreport.getEngine().renderer.sqlFields;
                    break;
                default:
                    // Other types cannot be resolved. Null is returned and the loaded data is
                    // kept.
                    return null;
            }
            // A loaded reference name takes precedence over the id. There is no break, so with
            // several matches the last one wins. With no match, null is returned but the loaded
            // data is still cleared, so no later call retries.
            if (this.subreportDBFieldRefName != null) {
                for (int i = 0; i < fields.length; i++) {
                    if (fields[i].getRefName().equals(this.subreportDBFieldRefName)) {
                        this.subreportDBField = fields[i];
                    }
                }
                // reset info data
                this.subreportDBFieldId = null;
                this.subreportDBFieldType = -1;
                this.subreportDBFieldRefName = null;

                return this.subreportDBField;
            }
            int compareId = subreportDBFieldId.intValue();
            // The id is accepted if some field carries it as idForXMLParser, or if it is a valid
            // index. For example, id 3 with 5 fields and no field carrying id 3 falls back to
            // fields[3].
            if (compareId >= 0 && (existsID(fields, subreportDBFieldId) || compareId < fields.length)) {
                // first try to find by idForXMLParser
                for (int i = 0; i < fields.length; i++) {
                    if (fields[i].idForXMLParser == compareId) {
                        this.subreportDBField = fields[i];
                        break;
                    }
                }
                // if the ID search fails, use the id as index
                if (this.subreportDBField == null) {
                    this.subreportDBField = fields[compareId];
                }

                // reset info data
                this.subreportDBFieldId = null;
                this.subreportDBFieldType = -1;

                return this.subreportDBField;
            } else {
                // this is no compatible with the new link concept
                subreport.removeSubreportLink(indexOf()); // this call removes also this object
                throw ReportExceptionFactory.createReportException(ErrorCode.BrokenSubrepLink);
            }
        } else {
            return subreportDBField;
        }
    }

    private static boolean existsID(Field[] fields, int compareId) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].idForXMLParser == compareId) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method can be useful if we have no field, but only the id of the field itself.
     * With the help of this id we can found the field in {@link SubreportLink#getSubField()}
     * @param id the id of the field
     */
    void setSubFieldId(Integer id) {
        this.subreportDBFieldId = id;
        // Clearing the field lets getSubField resolve from the loaded data. A type must also be
        // set through setSubFieldType.
        this.subreportDBField = null;
    }


    /**
     * This method can be useful if we have no field, but only the reference-name of
     * the field itself. With the help of this name we can found the field in
     * {@link SubreportLink#getSubField()}
     * 
     * @param refName the reference name of the field
     */
    void setSubFieldRefName(String refName) {
        this.subreportDBFieldRefName = refName;
        this.subreportDBField = null;
    }
    
    /**
     * This method can be useful if we have no field, but only the type of
     * the field itself. With the help of this type we can found the
     * collection of fields in {@link SubreportLink#getSubField()}
     * @param type the type of the field
     */
    void setSubFieldType(int type) {
        this.subreportDBFieldType = type;
        this.subreportDBField = null;
    }

    /**
     * set the new promptfield.
     *
     * @param link the new promptfield
     */
    public void setPromptField(PromptField link) {
        // remove references for old prompt
        if (this.prompt != null) {
            this.prompt.removeReferenceHolder(this);

            // must be here
            this.prompt.subReportLinkCount--;

            // call change event
            Fields.initiateRefreshEvent(getSubEngine().renderer, prompt, 2);
        }

        // set the new promptfield and the prompt-links
        this.prompt = link;
        // Clearing promptId stops getPromptField from replacing this prompt with one looked up by
        // a loaded id.
        this.promptId = null;

        // add the references
        if (link != null) {
            Fields.initiateRefreshEvent(getSubEngine().renderer, prompt, 2);
            prompt.addReferenceHolder(this);
            // Paired with the decrement above. subReportLinkCount stays balanced only when prompts
            // are changed through this method.
            prompt.subReportLinkCount++;
        }
    }

    /**
     * this method take place for fast read-write access to the promptID.
     * Later we have to add the new PromptField to the Engine.
     *
     * @param propertyValue the id of the promptfield
     */
    void setPromptId(int propertyValue) {
        // Any current prompt is dropped. It is looked up lazily in getPromptField.
        this.promptId = new Integer(propertyValue);
        // this call takes place instead of setting the promptField, so we have to reset it.
        this.prompt = null;
    }

    /**
     * this method sets the prompt field, if there is a prompt with the given link id in the prompts list.
     *
     * @param promptId the link id of the prompt.
     * @param prompts the list of the prompts.
     */
    void setPromptField(int promptId, PromptField[] prompts) {
        // Only the first prompt with a matching linkID is used. With no match nothing changes, and
        // the lookup repeats on the next getPromptField call.
        for (int i = 0; i < prompts.length; i++) {
            if (prompts[i].linkID != null && prompts[i].linkID.intValue() == promptId) {
                setPromptField(prompts[i]);
                break;
            }
        }
    }

    /**
     * get the promptfield of the subreport.
     * @return the new field, that is the promptfield in the join of sub- and mainreport.
     */
    public PromptField getPromptField() {
        if (prompt == null && promptId != null) {
            setPromptField(promptId.intValue(), subreport.getEngine().renderer.getPrompts());
        }
        return prompt;
    }

    /**
     * generate a new prompt field, that will be added into the subreport.
     *
     * @param field the field thats a subreportlink changed and needs a prompt.
     * @return the new prompt field
     * @throws ReportException thrown by addPromptField
     */
    PromptField generatePromptField(Field field) throws ReportException {
        RendererBase rb = subreport.getEngine().renderer;
        Fields fields = rb.getFields();

        // remove the old prompt field from list (of parameters)
        if (this.prompt != null) {
            // The old prompt is removed from the subreport parameters before a new one is made.
            fields.removePromptField(prompt.indexOf());
        }

        // generate a new prompt or use an existing one with the same name
        String name = "Pm-" + field.getName();
        // A main field "Customer" gives the prompt "Pm-Customer". An existing prompt of that name
        // is reused, so links on same-named fields share one prompt.
        if (!Fields.checkNameExists(rb.getPrompts(), name)) {
            prompt = fields.addPromptField(name, name, field.valueType); // add a new prompt
        } else {
            prompt = (PromptField) rb.getFieldByName(false, 16, name);
        }

        // load the settings from the promptfield.
        if (field instanceof PromptField) {
            PromptField oldField = (PromptField) field;
            prompt.setAllowMultipleValues(oldField.getAllowMultipleValues());
            prompt.setDefaultValues(oldField.getDefaultValues());
            prompt.setDescriptionOnly(oldField.isDescriptionOnly());
            prompt.setDiscreteOrRangeType(oldField.getDiscreteOrRangeType());
            prompt.setEditable(oldField.isEditable());
            // Range bounds are copied only when a range is used and the value type is one of those
            // listed.
            if (oldField.getUseRange() && (oldField.getValueType() == 6 || oldField.getValueType() == 10
                    || oldField.getValueType() == 7 || oldField.getValueType() == 11 || oldField.getValueType() == 9
                    || oldField.getValueType() == 15)) {
                prompt.setMinMaxRangeValues(oldField.getMinRangeValue(), oldField.getMaxRangeValue());
            }
            prompt.setPasswordField(oldField.isPasswordField());
            prompt.setPromptText(oldField.getPromptText());
            prompt.setPromptValueDescriptions(oldField.getPromptValueDescriptions());
            prompt.setUseRange(oldField.getUseRange());
        }

        // this counter must be non zero (>0) if a subreport uses this prompt as link prompt.
        prompt.subReportLinkCount++;
        return prompt;
    }

    /**
     * check if two links are the same. The links must have the same subreport,
     * the same main field, the same subreport field and the same prompt field.
     *
     * @param obj the other object.
     * @return <code>true</code>, if the object uses the same subreport and the same fields.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof SubreportLink)) {
            return false;
        }
        SubreportLink l = (SubreportLink) obj;

        // All four parts are compared by identity, not by equals.
        if (this.subreport != l.subreport ) {
            return false;
        }
        if (this.from != l.from) {
            return false;
        }
        if (this.subreportDBField != l.subreportDBField) {
            return false;
        }
        if (this.prompt != l.prompt) {
            return false;
        }
        return true;
    }

    /**
     * get the index of this SubreportLink in the links of the subreport.
     */
    public int indexOf() {
        // Identity search; -1 if this link is not in the subreport's links.
        for (int i = 0; i < subreport.links.length; i++) {
            if (subreport.links[i] == this) {
                return i;
            }
        }
        return -1;
    }

    /**
     * write xml code to print writer.
     */
    void saveXML2(PrintWriter pw, int indent) {
        String ind = BaseUtils.getIndent(indent);
        indent++;
        StringBuilder sb = new StringBuilder();
        pw.print(ind + "<" + "SubreportLink" + ">" + "\n");

        // Read back by parseElement as a Reference named "id".
        if (from != null) {
            CoderXML.writeFieldReferenceXML2(sb, indent, this.from, "id");
        }
        // Any failure while reading the prompt, including a missing prompt, leaves 0 as the
        // written id.
        int promptLinkID = 0;
        try {
            if (this.getPromptField().linkID != null) {
                promptLinkID = this.getPromptField().linkID.intValue();
            }
        } catch (Exception e) {
        	BaseUtils.printStackTrace(e);
        }
        CoderXML.printAttributeXML2(sb, indent, Tags.Id.name(), CoderXML.printInteger(promptLinkID));
        if (this.subreportDBField != null) {
            // The reference name and type are written instead of the field. getSubField resolves
            // them after loading.
            CoderXML.printAttributeXML2(sb, indent, Tags.SubreportField.name(), this.subreportDBField.getRefName());
            CoderXML.printAttributeXML2(sb, indent, Tags.SubreportFieldType.name(), CoderXML.printInteger(this.subreportDBField.type));
        }
        if (sb.length() > 0) {
            pw.print(sb);
        }
        // end of the field
        pw.print(ind + "<" + "/" + "SubreportLink" + ">" + "\n");
    }

    /**
     * parse the value for the coded property to release all parameters that was stored during saving.
     * this method should be extended, if we add a new parameter to save.
     */
    void readProperties(int subProp, String subArg, ParserXML sax) {
        switch (subProp) {
            case 214:
                // the value of the id is stored here in the local field promptId.
                try {
                    setPromptId(Integer.parseInt(subArg));
                } catch (Exception th) {
                    // Parse errors are stored on the parser, and reading of further properties
                    // continues.
                    sax.storeException(th);
                }
                break;
            case SUBFIELD:
                try {
                    // Files before major version 6 store the subreport field as a numeric id;
                    // later files store its reference name.
                    if (sax.majorVersionOfXMLFile < 6) { // before Vers 6.0
                        setSubFieldId(new Integer(subArg));
                    } else { // Vers >= 6.0
                        setSubFieldRefName(subArg);
                    }
                } catch (Exception th) {
                    sax.storeException(th);
                }
                break;
            case SUBFIELD_TYPE:
                try {
                    setSubFieldType(Integer.parseInt(subArg));
                } catch (Exception th) {
                    sax.storeException(th);
                }
                break;
            default:
                break;
        }
    }

    /**
     * change all aliases of the subreportlinks.
     * @param source the old alias
     * @param dest the new alias
     * @throws ReportException
     */
    void changeAllAliasesSub(String source, String dest, Datasource ds) throws ReportException {
        try {
            // Resolves loaded id or name data first, so the alias change reaches the actual field.
            // A broken link is only printed here.
            getSubField();
            if (this.subreportDBField != null) {
                this.subreportDBField.changeAllAliases(source, dest, ds);
            }
        } catch(Exception e) {
        	BaseUtils.printStackTrace(e);
        }
    }

    /**
     * All ReferenceHolder methods below delegate to this holder.
     */
    private DefaultReferenceHolder defaultHolder = new DefaultReferenceHolder(this);

    @Override
    public final void addReferencedObject(ReferencedObject c) {
        defaultHolder.addReferencedObject(c);
    }

    @Override
    public final void removeReferencedObject(ReferencedObject c) {
        defaultHolder.removeReferencedObject(c);
    }

    @Override
    public final int getRealReferencedObjectCount() {
        return defaultHolder.getRealReferencedObjectCount();
    }

    @Override
    public final int getReferencedObjectCount() {
        return defaultHolder.getReferencedObjectCount();
    }

    @Override
    public final ReferencedObject[] getReferencedObjects() {
        return defaultHolder.getReferencedObjects();
    }

    @Override
    public final void resetReferences() {
        defaultHolder.resetReferences();
    }


    /**
     * Adds this SubreportLink as reference holder to the main field,
     * the subreport field and the prompt field, if they are set.
     */
    @Override
    public final void setReferences() {
        if (from != null) {
            from.addReferenceHolder(this);
        }
        try {
            // Resolving may remove this link and throw. The prompt is then left unregistered.
            getSubField();
            if (subreportDBField != null) {
                subreportDBField.addReferenceHolder(this);
            }
            getPromptField();
            if (prompt != null) {
                prompt.addReferenceHolder(this);
            }
        } catch (Exception e) {
            BaseUtils.printStackTrace(e);
        }

    }

    enum Tags {
        Reference,
        Id,
        SubreportField,
        SubreportFieldType,
        
        /** 
         * the unknown XML tag
         */
        Unknown;
        
        /**
         * Names missing from this map resolve to Unknown, which parseElement ignores.
         */
        static private HashMap<String, Tags> map = new HashMap<String, Tags>();
        static {
            map.put("Reference", Reference);
            map.put("Id", Id);
            map.put("SubreportField", SubreportField);
            map.put("SubreportFieldType", SubreportFieldType);
        }
        static private Tags getValueOf(String sValue) {
            Tags key = map.get(sValue);
            if (key == null) {
                key = Unknown;
            }
            return key;
        }
    }

    /**
     * @see com.inet.report.parser.NodeParser#isDOMParser()
     */
    @Override
    public boolean isDOMParser() {
        return false;
    }

    /**
     * @see com.inet.report.parser.NodeParser#parseDOM(org.w3c.dom.Node, java.util.Map)
     */
    @Override
    public void parseDOM(Node node, Map<String, Object> context) throws FatalParserException {
        // nothing to do here
    }

    /**
     * @see com.inet.report.parser.NodeParser#parseElement(com.inet.report.parser.XMLTag, java.lang.String, org.xml.sax.Attributes, java.util.Map)
     */
    @Override
    public NodeParser parseElement(XMLTag parent, String qName, Attributes attributes, Map<String, Object> context) throws FatalParserException {
        Tags tag = Tags.getValueOf(qName);
        switch (tag) {
            case Reference:
                String ref = attributes.getValue("value");
                try {
                    // The reference may be wrapped in braces.
                    if (ref != null && ref.charAt(0) == '{') {
                        // strip the surrounding braces
                        ref = ref.substring(1, ref.length() - 1);
                    }
                    String name = attributes.getValue("name");
                    if ("SubreportParam".equals(name)) {
                        this.setPromptField((PromptField) subreport.getEngine().renderer.getFieldByRefName(false, ref));
                    } else if ("id".equals(name)) {
                        // createPrompt is false, so loading never generates a prompt and keeps the
                        // one given by SubreportParam or Id.
                        this.setMainField(Fields.extractField(attributes, subreport.renderer), false);
                    }
                } catch (ReportException e) {
                    throw new FatalParserException(qName, attributes, e.getMessage(), e.messageId);
                }
                break;
            case Id:
                // A non-numeric value throws NumberFormatException out of this method.
                this.setPromptId(Integer.valueOf(attributes.getValue("value")));
                break;
            case SubreportField:
                this.setSubFieldRefName(attributes.getValue("value"));
                break;
            case SubreportFieldType:
                this.setSubFieldType(Integer.valueOf(attributes.getValue("value")));
                break;
        }
        // No child parser; nested elements are handled by this object.
        return null;
    }

    /**
     * @see com.inet.report.parser.NodeParser#parseEndElement(com.inet.report.parser.XMLTag, java.lang.String, java.util.Map)
     */
    @Override
    public void parseEndElement(XMLTag parentNode, String nodeName, Map<String, Object> context) throws FatalParserException {
        // nothing to do here
    }

    @Override
    public void parseText(String s, Map<String, Object> context) {
        // nothing to do here
    }


}
