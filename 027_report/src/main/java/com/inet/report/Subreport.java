package com.inet.report;

import com.inet.report.list.AttributeList;
import com.inet.report.list.IntMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;

/**
 * Report element that embeds a subreport. The subreport's own context is found through reportId
 * among the owner's subreport contexts. links pairs main report fields with subreport fields.
 */
public class Subreport extends AbstractFontElement implements SubreportProperties, TextProperties, ReferenceHolder {
	ReportContext owner = null;

	ReportContext subreportSection = null;

	FormulaField onDemandLinkLabel = null;

	FormulaField onDemandTabLabel = null;

	int reportId;

	boolean onDemand;

	SubreportLink[] links;

	transient int pendingIndex;

	private int glyphOrientation = 0;

	private int textRotation;

	private static final AttributeList defaults = new AttributeList();

	Subreport(final ReportContext owner, final Section section, final boolean appendToSection) {
		super(39, owner, section);
		// An element created for appending to a section can grow and gets line style 1 on all four
		// sides.
		if (appendToSection) {
			canGrow = true;
			leftLineStyle = 1;
			rightLineStyle = 1;
			topLineStyle = 1;
			bottomLineStyle = 1;
		}
		this.owner = owner;
	}

	/**
	 * Returns a byte[] rather than a Subreport. It holds this element's XML followed by the whole
	 * subreport definition, encoded as UTF-8.
	 */
	public Object copy() throws ReportException {
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			OutputStreamWriter writer = new OutputStreamWriter(bo, "UTF8");
			PrintWriter writer2 = new PrintWriter(writer);
			writeElement(writer2, 0);
			XmlUtil.writeReport(writer2, getEngine());
			writer2.flush();
			return bo.toByteArray();
		} catch (IOException io) {
			throw new ReportIOException(io);
		}
	}

	/**
	 * Get the related subreport engine object
	 * 
	 * @return The related subreport engine object
	 */
	public Engine getEngine() {
		// The matching context is looked up on first use and cached. If several share reportId,
		// the last one wins. If none matches, null is returned and the search repeats on the next
		// call.
		if (subreportSection == null) {
			for (int i = 0; i < owner.subreportContexts.size(); i++) {
				ReportContext v = owner.subreportContexts.get(i);
				if (v.reportId == reportId) {
					subreportSection = v;
				}
			}
		}
		if (subreportSection == null) {
			return null;
		} else {
			return subreportSection.getEngine();
		}
	}

	/**
	 * Adds a new link between a field in the main report and a special field in the subreport.
	 * 
	 * @param mainCol Field in the main report.
	 * @param subCol Special field in the subreport.
	 * @return Link between the main field and the field in the subreport.
	 * @throws ReportException If the given field {@link Field} in the main report is {@code null} or no database field
	 *             {@link DatabaseField}.
	 */
	public SubreportLink addSubreportLink(final Field mainCol, final Field subCol) throws ReportException
	/**************************************************************************/
	{
		return addSubreportLink(mainCol, subCol, true);
	}

	public SubreportLink addSubreportLink(final Field mainCol, final Field subCol, final boolean useSubField)
			throws ReportException
	/**************************************************************************/
	{
		// The main field is set before the subfield. useSubField is passed only to setMainField.
		SubreportLink newLink = new SubreportLink(this);
		newLink.setMainField(mainCol, useSubField);
		newLink.setSubField(subCol);

		// links stays null until the first link is added. removeSubreportLink and getSubreportLink
		// read it without a null check.
		if ((links == null) || (links.length == 0)) {
			links = new SubreportLink[1];
			links[0] = newLink;
		} else {
			SubreportLink[] nL = new SubreportLink[links.length + 1];
			System.arraycopy(links, 0, nL, 0, links.length);
			nL[links.length] = newLink;
			links = nL;
		}
		return newLink;
	}

	/**
	 * Remove/Delete a link between a field in the main report and a special field in the subreport. The link is
	 * addressed by an index.
	 * 
	 * @param index Array position of the link in the links.
	 */
	public void removeSubreportLink(int index) {
		// An out-of-range index is ignored without an error.
		if ((index < 0) || (index >= links.length)) {
			return;
		}
		SubreportLink oldLink = links[index];
		// The removed link's references are released before it is dropped from the array.
		oldLink.resetReferences();

		SubreportLink[] nL = new SubreportLink[links.length - 1];
		System.arraycopy(links, 0, nL, 0, index);
		// nL.length - index equals the number of links after the removed one.
		System.arraycopy(links, index + 1, nL, index, nL.length - index);
		links = nL;
		return;
	}

	/**
	 * Get the properties object of one link between a field in the main report and a special field in the subreport.
	 * The link is addressed by an index.
	 * 
	 * @param index Array position of the link in the links.
	 * @return The properties object of one link.
	 */
	public SubreportLink getSubreportLink(int index) {
		return links[index];
	}

	/**
	 * Get the number of existing links between fields in the main report and special fields in the subreport
	 * 
	 * @return The number of existing links
	 */
	public int getSubreportLinkCount() {
		return links == null ? 0 : links.length;
	}

	final void writeSubreportLinks(PrintWriter pw, int indent) {
		String stab = XmlUtil.indent(indent);
		indent++;
		pw.println(stab + "<" + "SubreportLinks" + XmlUtil.attributeXml("count", XmlUtil.intToString(getSubreportLinkCount())) + ">");
		for (int l = 0; l < getSubreportLinkCount(); l++) {
			links[l].writeTo(pw, indent);
		}
		pw.println(stab + "<" + "/" + "SubreportLinks" + ">");
	}

	/**
	 * Determines whether the subreport will be displayed as inline-new-page subreport or as a on-demand subreport.
	 * <p/>
	 * For the inline-new-page subreport, a format string will be applied, for the on-demand subreport hover texts and
	 * labels.
	 * 
	 * @param flag false if the subreport is to be an inline-new-page subreport, true if it is a on-demand subreport.
	 */
	public void setOnDemand(boolean flag) {
		// If no label has been set, it defaults to the subreport's title, or to its file when
		// there is no title. This happens whether the flag is true or false.
		if (this.label == null) {
			this.label = getEngine().reportState.summaryInfo.getReportTitle();
			if (this.label == null)
				this.label = getEngine().reportState.reportLocation.getFile();
		}
		this.onDemand = flag;
	}

	/**
	 * Determines whether the subreport will be displayed on-demand or inline.
	 * 
	 * @return true if it is a on-demand subreport, false otherwise.
	 */
	public boolean getOnDemand() {
		return isOnDemand();
	}

	/**
	 * Determines whether the subreport will be displayed on-demand or inline.
	 * 
	 * @return true if it is a on-demand subreport, false otherwise.
	 */
	public boolean isOnDemand() {
		return onDemand;
	}

	/**
	 * Sets the text that is to appear in the link by which the subreport can be called in the design mode if the
	 * subreport is a on-demand subreport. The text is used as the formula of the label's property formula field.
	 * <p/>
	 * An example is "[This subreport shows '{sum(1,"+"{fields.city}"+")}' People.]".
	 * 
	 * @param label Link text
	 * @see #setOnDemandLinkLabel(FormulaField)
	 * @see #setOnDemand
	 */
	public void setOnDemandLinkLabel(String label) {
		if (onDemandLinkLabel == null) {
			try {
				// The first call creates a property formula in the owner's engine named "on demand
				// link label" plus reportId. If that fails, the error is logged and the label
				// stays null.
				FormulaField dbf = owner.getEngine().getFields().addFormulaField("on demand link label" + reportId, label, 3);
				onDemandLinkLabel = attachFormula(dbf, 1200,
					"on demand link label");
			} catch (Exception e) {
				ReportLogger.logTrace(e);
			}
		} else {
			// setFormula may change the value type, so it is saved and restored around the call.
			int tempValueType = onDemandLinkLabel.valueType;
			onDemandLinkLabel.setFormula(label);
			onDemandLinkLabel.valueType = tempValueType; // keep the value type
		}
	}

	/**
	 * Sets the text that is to appear in the link by which the subreport can be called in the design mode if the
	 * subreport is a on-demand subreport. This method uses the given expression.
	 * <p/>
	 * An example is "[This subreport shows '{sum(1,"+"{fields.city}"+")}' People.]".
	 * 
	 * @param field Link text
	 * @see #setOnDemandLinkLabel(String)
	 * @see #setOnDemand
	 */
	public void setOnDemandLinkLabel(FormulaField field) {
		// The previous formula's references are cleared before it is replaced; a null previous
		// value is passed through as well.
		FormulaField.clearReferences(onDemandLinkLabel);
		onDemandLinkLabel = attachFormula(field, 1200, "on demand link label");
	}

	/**
	 * Gets the expression by which the label for the on-demand subreport link is defined. If there is no valid
	 * expression defined, null is returned.
	 * 
	 * @return Link text
	 */
	public FormulaField getOnDemandLinkLabel() {
		return onDemandLinkLabel;
	}

	/**
	 * Sets the text that is to appear in the tool tip for a subreport link if the subreport is a on-demand subreport.
	 * The text is used as the formula of the tool tip's property formula field.
	 * <p/>
	 * An example is "[This subreport shows '{sum(1,"+"{fields.city}"+")}' People.]".
	 * 
	 * @param label Tool tip text
	 * @see #setOnDemandTabLabel(FormulaField)
	 * @see #setOnDemand
	 */
	public void setOnDemandTabLabel(String label) {
		if (onDemandTabLabel == null) {
			try {
				// Same as the link label, but under property code 1084 and the name "on demand tab
				// label" plus reportId.
				FormulaField dbf = owner.getEngine().getFields().addFormulaField("on demand tab label" + reportId, label, 3);
				onDemandTabLabel = attachFormula(dbf, 1084,
					"on demand tab label");
			} catch (Exception e) {
				ReportLogger.logTrace(e);
			}
		} else {
			int tempValueType = onDemandTabLabel.valueType;
			onDemandTabLabel.setFormula(label);
			onDemandTabLabel.valueType = tempValueType; // keep the value type
		}
	}

	/**
	 * Sets the text that is to appear in the tool tip for a subreport link if the subreport is a on-demand subreport.
	 * This method uses the given expression.
	 * 
	 * @param field Tool tip text
	 * @see #setOnDemandTabLabel(String)
	 * @see #setOnDemand
	 */
	public void setOnDemandTabLabel(FormulaField field) {
		FormulaField.clearReferences(onDemandTabLabel);
		onDemandTabLabel = attachFormula(field, 1084, "on demand tab label");
	}

	/**
	 * Gets the expression by which the tool tip for the on-demand subreport link is defined. If there is no valid
	 * expression defined, null is returned.
	 * 
	 * @return Tool tip text
	 */
	public FormulaField getOnDemandTabLabel() {
		return onDemandTabLabel;
	}

	static void registerNames(final IntMap dst) {
		dst.put(SubreportLink.SUBFIELD_SYMBOL, 4127);
		dst.put(SubreportLink.SUBFIELD_TYPE_SYMBOL, 41271);
	}

	public List getPropertyFormulas() {
		// Adds the two on-demand label formulas, when present, to the inherited property formulas.
		List f = super.getPropertyFormulas();
		if (onDemandLinkLabel != null)
			f.add(onDemandLinkLabel);
		if (onDemandTabLabel != null)
			f.add(onDemandTabLabel);
		return f;
	}

	final void writeSubreportProperties(PrintWriter pw, int indent) {
		String stab = XmlUtil.indent(indent);
		indent++;
		StringBuffer output = new StringBuffer();
		// Only values that differ from the defaults are written. The SubreportProperties element
		// is omitted when it would be empty.
		if (!defaults.equalsBoolean(1083, onDemand))
			XmlUtil.appendAttributeElement(output, indent, "on demand", XmlUtil.booleanToString(onDemand));
		if (!defaults.equalsInt(1085, reportId))
			XmlUtil.appendAttributeElement(output, indent, "report id", XmlUtil.intToString(reportId));
		if (onDemandLinkLabel != null)
			onDemandLinkLabel.appendXml(output, indent, "on demand link label");
		if (onDemandTabLabel != null)
			onDemandTabLabel.appendXml(output, indent, "on demand tab label");
		if (output.length() > 0) {
			pw.println(stab + "<" + "SubreportProperties" + ">");
			pw.print(output.toString());
			pw.println(stab + "<" + "/" + "SubreportProperties" + ">");
		}
	}

	final void setProperty(final int code, final String val) {
		switch (code) {
			case 1083: {
				// Any value other than "true", ignoring case, gives false.
				onDemand = Boolean.valueOf(val).booleanValue();
				break;
			}
			case 1085: {
				// A non-numeric value throws NumberFormatException. Codes other than 1083 and 1085
				// are ignored.
				reportId = Integer.parseInt(val);
				break;
			}
		}
	}

	final void writeElement(PrintWriter pw, int indent) throws ReportException {
		String stab = XmlUtil.indent(indent);
		indent++;
		pw.println(stab + "<" + "Element" + XmlUtil.attributeXml("type", getTypeAsString()) + getPositionAttributes()
				+ ">");
		writeCommonProperties(pw, indent, defaults);
		writeBorderProperties(pw, indent, defaults);
		// Subreport properties and links come after the border properties and before the font and
		// text properties. The label is written last as CDATA.
		writeSubreportProperties(pw, indent);
		writeSubreportLinks(pw, indent);
		writeFontProperties(pw, indent);
		CellUtil.writeTextProperties(this, pw, indent);
		if (label != null) {
			pw.println(stab + XmlUtil.cdataString(label));
		}
		pw.println(stab + "<" + "/" + "Element" + ">");
	}

	final void assignFormula(final FormulaField dbf) {
		// Property codes 1084 and 1200 are the on-demand tab and link labels. All other formulas
		// go to the superclass.
		final int type = dbf.propertyTypeCode;
		switch (type) {
			case 1084:
				setOnDemandTabLabel(dbf);
				return;

			case 1200:
				setOnDemandLinkLabel(dbf);
				return;
		}
		super.assignFormula(dbf);
	}

	/**
	 * @y.exclude
	 */
	public final void setReferences() {
		super.setReferences();
		if (links != null)
			for (int i = 0; i < links.length; i++)
				links[i].setReferences();
	}

	/**
	 * @y.exclude
	 */
	public final void resetReferences() {
		super.resetReferences();
		if (links != null)
			for (int i = 0; i < links.length; i++)
				links[i].resetReferences();
	}

	/**
	 * Returns text orientation for cells.
	 * 
	 * @return Textorientation: >= 0 -- the same as text direction; <0 determine automatically
	 */
	public int getGlyphOrientation() {
		return glyphOrientation;
	}

	/**
	 * Sets text orientation for cells.
	 * 
	 * @param orientation Textorientation: >= 0 -- the same as text direction; <0 determine automatically
	 */
	public void setGlyphOrientation(int orientation) {
		CellUtil.checkGlyphOrientation(report, orientation);
		this.glyphOrientation = orientation;
	}

	/**
	 * @param textRotation the textRotation
	 */
	public void setTextRotation(int textRotation) {
		CellUtil.checkTextRotation(report, textRotation);
		this.textRotation = textRotation;
	}

	/**
	 * @return the textRotation
	 */
	public int getTextRotation() {
		return textRotation;
	}

	static {
		// Defaults shared by all Subreport instances. The font element defaults are copied first
		// so the five entries below override them.
		defaults.putAll(AbstractFontElement.defaultProperties);
		defaults.put(1004, Boolean.TRUE);
		defaults.put(1069, new Integer(1));
		defaults.put(1070, new Integer(1));
		defaults.put(1071, new Integer(1));
		defaults.put(1072, new Integer(1));
	}

	transient boolean dirty = false;
}
