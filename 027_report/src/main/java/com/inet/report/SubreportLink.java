/*
 * Links a field of the main report to a prompt field in the subreport and, optionally, to a field
 * inside the subreport. The prompt and the sub field can be set directly, or can be given as ids,
 * reference names and source codes read by readAttribute. getPromptField and getSubField turn
 * those into real fields on first access, using the subreport engine's field lists, and then clear
 * them. Each linked field gets this link as a reference holder, and referenceCounts keeps a count
 * per target. writeTo writes the link back as XML, and setSubFieldValue passes a datasource into
 * the resolved sub field.
 */
package com.inet.report;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Represents the link of a subreport with the main report. This class only
 * represents the link names with the fields inside the main report and the
 * subreport.
 */
public class SubreportLink implements Serializable, ReferenceHolder {
	/**
	 * Owning subreport: its engine supplies the prompt and sub fields, and its links array gives
	 * this link's index.
	 */
	private final Subreport subreport;

	/**
	 * Stays null until it is set, or until getPromptField binds it from promptFieldId.
	 */
	PromptField promptField;

	/**
	 * The field in this report that is linked to the prompt of the subreport
	 * respectively is linking this report with the subrport.
	 */
	Field subField;

	/**
	 * The field in the main report which value is being passed into the subreport.
	 */
	Field mainField;

	SubreportLink(Subreport subreport) {
		this.subreport = subreport;
	}

	public Engine getMainEngine() {
		// Uses the owner's root engine, so a link inside a nested subreport still reports to the
		// top-level engine.
		return subreport.owner.getRootEngine();
	}

	public Engine getSubEngine() {
		// Any exception from getEngine is logged and turned into null, and that null is then
		// passed on to callers such as Fields.updateFieldUsage.
		try {
			return subreport.getEngine();
		} catch (Exception ex) {
			ExceptionLogger.logTrace(ex);
			return null;
		}
	}

	public Field getMainField() {
		return mainField;
	}

	/**
	 * Creates a copy of the field and returns a reference to this copy as the
	 * promptfield.
	 * 
	 * @return The PromptField.
	 */
	public PromptField setMainField(Field field, boolean createNewPrompt) throws ReportException {
		// Detaches from the old main field before the replacement so the old field no longer lists
		// this link.
		if (mainField != null) {
			mainField.removeReferenceHolder(this);
		}
		mainField = field;
		// A prompt is created only on request and only when none exists, so an existing prompt is
		// kept when the main field changes.
		if (createNewPrompt && promptField == null) {
			setPromptField(createPromptField(mainField));
		}
		// The field must not be null here, since it is dereferenced without a check.
		mainField.addReferenceHolder(this);
		return promptField;
	}

	public void setMainField(Field field) throws ReportException {
		setMainField(field, true);
	}

	public void setSubField(Field subfield) {
		if (this.subField != null) {
			Fields.updateFieldUsage(getSubEngine(), subField, 2);
			subField.removeReferenceHolder(this);
		}
		subField = subfield;
		// Clears the pending id and source so that lazy resolution in getSubField cannot overwrite
		// the field set explicitly.
		subFieldId = null;
		subFieldSource = -1;
		if (subField != null) {
			Fields.updateFieldUsage(getSubEngine(), subField, 2);
			subField.addReferenceHolder(this);
		}
	}

	public Field getSubField() throws ReportException {
		// Called for its side effect of binding promptField from promptFieldId.
		getPromptField();
		if (mainField == null || promptField == null) {
			// A broken link removes itself from the subreport before it throws.
			subreport.removeSubreportLink(indexOf());
			throw ReportExceptionFactory.createReportException(getMainEngine(), "BrokenSubrepLink");
		}
		// Resolution goes on only for an auto-made prompt matching the main field, for example
		// "Pm-Customer" for mainField "Customer", or for an XML-loaded root with no sub field yet.
		// Otherwise the current subField is returned unchanged.
		if (!(promptField.name.startsWith("Pm-") && (mainField.shortName != null && promptField.name.endsWith(mainField.shortName) || promptField.name.endsWith(mainField.getName())))
				&& (!mainField.report.getRootEngine().xml || (subField != null))) {
			return subField;
		}
		// Nothing is pending, or there is no valid source to resolve against.
		if (subField != null || (subFieldId == null && subFieldRefName == null) || subFieldSource < 0) {
			return subField;
		}
		Field[] fields = null;
		// The source code picks which field list of the subreport engine to search; an unknown
		// code returns null and leaves the pending state set.
		switch (subFieldSource) {
		case 11:
			fields = subreport.getEngine().fields.databaseFields;
			break;
		case 12:
			fields = subreport.getEngine().fields.formulaFields;
			break;
		case 13:
			fields = subreport.getEngine().fields.groupNameFields;
			break;
		case 14:
			fields = subreport.getEngine().fields.summaryFields.toArray();
			break;
		case 17:
			fields = subreport.getEngine().fields.sqlFields;
			break;
		default:
			return null;
		}
		// Reference-name lookup has no break, so the last match wins; the pending state is cleared
		// even when nothing matches, which leaves subField null.
		if (subFieldRefName != null) {
			for (int i = 0; i < fields.length; i++) {
				if (fields[i].getRefName().equals(subFieldRefName)) {
					subField = fields[i];
				}
			}
			subFieldId = null;
			subFieldSource = -1;
			subFieldRefName = null;
			return subField;
		}
		// An id is accepted if some field has it as dataIndex or it is a valid array position. Id
		// 3 among 5 fields with no dataIndex 3 gives fields[3]; id 7 breaks the link.
		if (subFieldId >= 0 && (hasFieldWithId(fields, subFieldId) || subFieldId < fields.length)) {
			int id = subFieldId;
			for (int i = 0; i < fields.length; i++) {
				if (fields[i].dataIndex == id) {
					subField = fields[i];
					break;
				}
			}
			if (subField == null) {
				subField = fields[id];
			}
		} else {
			subreport.removeSubreportLink(indexOf());
			throw ReportExceptionFactory.createReportException(getMainEngine(), "BrokenSubrepLink");
		}
		// Clearing the id and source makes the resolution happen once only.
		subFieldId = null;
		subFieldSource = -1;
		return subField;
	}

	private static boolean hasFieldWithId(Field[] fields, int id) {
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].dataIndex == id) {
				return true;
			}
		}
		return false;
	}

	/******************************************************************************************
	 * The ID and source of the field which is a placeholder for the prompt of
	 * the subreport and it's real field in the main engine that will be updated
	 * respectively contain the value.
	 ******************************************************************************************/
	private Integer promptFieldId = null;

	/**
	 * Numeric sub field id from older XML, resolved later in getSubField.
	 */
	private Integer subFieldId = null;

	/**
	 * reference name for subfield - introduced in engine code version 6.
	 */
	private String subFieldRefName = null;

	/**
	 * -1 means no source is pending; getSubField accepts 11, 12, 13, 14 and 17.
	 */
	private int subFieldSource = -1;

	public static String SUBFIELD_SYMBOL = "subreportField";

	/**
	 * Token matched in readAttribute for the sub field attribute.
	 */
	public final static int SUBFIELD = 4127;

	public static String SUBFIELD_TYPE_SYMBOL = "subreportFieldType";

	public final static int SUBFIELD_TYPE = 41271;

	/**
	 * Dropping the current subField makes the next getSubField resolve again.
	 */
	final void setSubFieldId(Integer id) {
		subFieldId = id;
		subField = null;
	}

	final void setSubFieldRefName(String refname) {
		subFieldRefName = refname;
		subField = null;
	}

	final void setSubFieldSource(int src) {
		subFieldSource = src;
		subField = null;
	}

	/******************************************************************************************
	 * The prompt fields are extracted from the inside of the datadefinition of
	 * the subreport.
	 ******************************************************************************************/
	public void setPromptField(PromptField field) {
		// Releases the old prompt and lowers its subreportLinkCount, so that count follows the
		// number of links using the prompt.
		if (promptField != null) {
			promptField.removeReferenceHolder(this);
			promptField.subreportLinkCount--;
		}
		promptField = field;
		// Clearing the id stops getPromptField from rebinding over an explicitly set field.
		promptFieldId = null;
		// Called even when the new prompt is null.
		Fields.updateFieldUsage(getSubEngine(), promptField, 2);
		if (promptField != null) {
			promptField.addReferenceHolder(this);
			promptField.subreportLinkCount++;
		}
	}

	/**
	 * Stores only the id; getPromptField binds the field on demand.
	 */
	final void setPromptFieldId(int id) {
		promptFieldId = new Integer(id);
		promptField = null;
	}

	final void bindPromptField(int linkId, PromptField[] promptFields) {
		for (int i = 0; i < promptFields.length; i++) {
			// Matches by linkId and takes the first match; if nothing matches, the link is left
			// unchanged.
			if (promptFields[i].linkId != null && promptFields[i].linkId == linkId) {
				setPromptField(promptFields[i]);
				return;
			}
		}
	}

	public PromptField getPromptField() {
		if (promptField == null && (promptFieldId != null)) {
			// Binding goes through setPromptField, so the reference holder and link count are
			// updated.
			bindPromptField(promptFieldId, subreport.getEngine().fields.promptFields);
		}
		return promptField;
	}

	/**
	 * Adds a new prompt named with 'Pm-' plus the internal name of the field,
	 * and returns it. If a field with this name already exists, this field will
	 * be returned.
	 * 
	 * @return The PromptField.
	 */
	final PromptField createPromptField(Field fld) throws ReportException {
		Fields subreportfields = subreport.getEngine().getFields();
		if (promptField != null) {
			// Removes the current prompt from the subreport's fields before a new one is made.
			subreportfields.removePromptField(promptField.indexOf());
		}
		String fldName = "Pm-" + fld.getName();
		// Reuses an existing prompt with the same "Pm-" name instead of adding a duplicate.
		if (!Fields.containsName(subreport.getEngine().fields.promptFields, fldName)) {
			promptField = subreportfields.addPromptField(fldName, fldName, fld.valueType);
		} else {
			promptField = (PromptField) subreport.getEngine().fields.findField(false, 16, fldName);
		}
		// A prompt used as the main field passes its settings on to the new prompt.
		if (fld instanceof PromptField) {
			PromptField promptfield = (PromptField) fld;
			promptField.setAllowMultipleValues(promptfield.getAllowMultipleValues());
			promptField.setDefaultPromptValues(promptfield.getDefaultPromptValues());
			promptField.setDescriptionOnly(promptfield.isDescriptionOnly());
			promptField.setDiscreteOrRangeType(promptfield.getDiscreteOrRangeType());
			promptField.setEditable(promptfield.isEditable());
			// Min and max range values are copied only for the listed value types when a range is
			// used.
			if (promptfield.getUseRange()
					&& (promptfield.getValueType() == 6 || promptfield.getValueType() == 10
							|| promptfield.getValueType() == 7 || promptfield.getValueType() == 11 || promptfield
							.getValueType() == 9 || promptfield.getValueType() == 15)) {
				promptField.setMinMaxRangeValues(promptfield.getMinRangeValue(), promptfield.getMaxRangeValue());
			}
			promptField.setPasswordField(promptfield.isPasswordField());
			promptField.setPromptText(promptfield.getPromptText());
			promptField.setPromptValueDescriptions(promptfield.getPromptValueDescriptions());
			promptField.setUseRange(promptfield.getUseRange());
		}
		// When called from setMainField, setPromptField then lowers and raises this same prompt's
		// count, so the net gain is one.
		promptField.subreportLinkCount++;
		return promptField;
	}

	/**
	 * Compares the subreport and all three fields by identity, not by value.
	 */
	public boolean equals(Object link) {
		if (!(link instanceof SubreportLink)) {
			return false;
		}
		SubreportLink otherLink = (SubreportLink) link;
		if (subreport != otherLink.subreport) {
			return false;
		}

		if (mainField != otherLink.mainField) {
			return false;
		}

		if (subField != otherLink.subField) {
			return false;
		}

		if (promptField != otherLink.promptField) {
			return false;
		}

		return true;
	}

	/**
	 * Identity search in the subreport's links; returns -1 if this link is not listed.
	 */
	public int indexOf() {
		for (int i = 0; i < subreport.links.length; i++) {
			if (subreport.links[i] == this) {
				return i;
			}
		}
		return -1;
	}

	final void writeTo(PrintWriter writer, int level) {
		String indent = XmlUtils.indent(level);

		final String nodeName = "SubreportLink";
		level++;
		StringBuffer attrs = new StringBuffer();

		writer.println(indent + "<" + nodeName + ">");

		if (mainField != null) {
			XmlUtils.writeFieldReference(attrs, level, mainField, "id");
		}

		// 0 is written when there is no prompt or no linkId; a null prompt causes a
		// NullPointerException, which is logged.
		int plid = 0;
		try {
			if (getPromptField().linkId != null) {
				plid = getPromptField().linkId;
			}
		} catch (Exception ex) {
			ExceptionLogger.logTrace(ex);
		}

		XmlUtils.appendAttributeElement(attrs, level, "id", XmlUtils.intToString(plid));
		// The sub field is written by reference name and type, matching the version-6 branch of
		// readAttribute.
		if (subField != null) {
			XmlUtils.appendAttributeElement(attrs, level, SUBFIELD_SYMBOL, subField.getRefName());
			XmlUtils.appendAttributeElement(attrs, level, SUBFIELD_TYPE_SYMBOL, XmlUtils.intToString(subField.type));
		}

		if (attrs.length() > 0) {
			writer.print(attrs);
		}

		writer.println(indent + "<" + "/" + nodeName + ">");
	}

	final void readAttribute(int token, String value, XmlParseContext context) {
		switch (token) {
		case 214:
			try {
				setPromptFieldId(Integer.parseInt(value));
			} catch (Exception ex) {
				context.handleError(ex);
			}
			break;

		case SUBFIELD:
			try {
				// Files before major version 6 store a numeric id, and later files store a
				// reference name.
				if (context.majorVersion < 6) {
					setSubFieldId(new Integer(value));
				} else {
					setSubFieldRefName(value);
				}
			} catch (Exception ex) {
				context.handleError(ex);
			}
			break;

		case SUBFIELD_TYPE:
			try {
				setSubFieldSource(Integer.parseInt(value));
			} catch (Exception ex) {
				context.handleError(ex);
			}
			break;

		default:
			return;
		}
	}

	/******************************************************************************************
	 * Set subreportfield value of this link and propagate it to the subreport
	 * engine.
	 ******************************************************************************************/
	final void setSubFieldValue(String name, String group, Datasource value) throws ReportException {
		try {
			// Resolution errors, including broken-link exceptions, are only logged, so the value
			// is then not passed on.
			getSubField();
			if (subField != null) {
				subField.propagateDataSource(name, group, value);
			}
		} catch (Exception ex) {
			ExceptionLogger.logTrace(ex);
		}
	}

	/**
	 * Maps each ReferenceTarget to its ReferenceCount.
	 */
	private final HashMap referenceCounts = new HashMap();

	public final void addReferencedObject(ReferenceTarget ref) {
		ReferenceCount count;
		if ((count = (ReferenceCount) referenceCounts.get(ref)) == null) {
			referenceCounts.put(ref, new ReferenceCount(1));
		} else {
			count.increment();
		}
	}

	public final void removeReferencedObject(ReferenceTarget ref) {
		ReferenceCount count;
		if ((count = (ReferenceCount) referenceCounts.get(ref)) != null) {
			// The entry is removed once its count reaches zero; removing an unknown target is
			// ignored.
			if (count.decrement() == 0) {
				referenceCounts.remove(ref);
			}
		}
	}

	/**
	 * Sums the counts, whereas getReferencedObjectCount counts distinct targets: main field twice
	 * and prompt once give 3 here and 2 there.
	 */
	public final int getRealReferencedObjectCount() {
		int count = 0;
		Object[] references = getReferencedObjects();
		for (int i = 0; i < references.length; i++) {
			count += ((ReferenceCount) referenceCounts.get(references[i])).getValue();
		}
		return count;
	}

	public final int getReferencedObjectCount() {
		return referenceCounts.size();
	}

	public final Object[] getReferencedObjects() {
		return referenceCounts.keySet().toArray();
	}

	public final void resetReferences() {
		Object[] refs = getReferencedObjects();
		for (int i = 0; i < refs.length; i++) {
			// Repeats until the entry is gone from referenceCounts, which happens only when
			// removeReferencedObject brings its count to zero.
			while (referenceCounts.get(refs[i]) != null) {
				((ReferenceTarget) refs[i]).removeReferenceHolder(this);
			}
		}
	}

	public final void setReferences() {
		if (mainField != null) {
			mainField.addReferenceHolder(this);
		}
		// getSubField may throw for a broken link; the exception is logged and the prompt is then
		// not registered.
		try {
			getSubField();
			if (subField != null) {
				subField.addReferenceHolder(this);
			}
			getPromptField();
			if (promptField != null) {
				promptField.addReferenceHolder(this);
			}
		} catch (Exception ex) {
			ExceptionLogger.logTrace(ex);
		}
	}
}
