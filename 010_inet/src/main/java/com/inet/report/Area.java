package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.ListHelper;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.util.ReportParsingUtils;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * This class contains all sections in this area and holds the properties that
 * are part of the current area.
 */
@PublicApi
public class Area extends Region {

	/** Array of the sections of this area */
	Section[] sections;

    private static final ListHelper listHelper = new ListHelper();
    

	/**
	 * Creates a new area of the specified type.
	 * @param index int type index
	 * @param context the ReportContext of this area
	 */
	Area(int index, ReportContext context) {
		super(index, context);
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getParent() {
		return getGroup();
	}

	/**
	 * Return this area index in the report. This will return this area index in
	 * the area tree of the report. Not on the type index of this area.
	 * 
	 * @return int the area index in the report
	 */
	@Override
	public int indexOf() {
		if (engine != null) {
			int areaType = getType();
			// Types below 5 are the page and report areas, and their type index is also their tree
			// index. Group areas come after them, numbered from 5.
			if (areaType < 5) { // page,report areas
				return areaType;
			}
			int idx = 5;
			// go through the area tree and Group header / footer and count the
			// areas
			for (int i = engine.hasPageGroup() ? 2 : 1; i < engine.getGroupArray().length; i++) {
				if (engine.getGroupArray()[i].header == this) {
					return idx;
				}
				idx++;
				if (engine.getGroupArray()[i].footer == this) {
					return idx;
				}
				idx++;
			}
			// This is reached only when no group's header or footer is this instance.
			throw new IllegalStateException("Area not found in parent engine.");
		} else
			throw new IllegalStateException("Parent engine of area not found.");
	}

	/**
	 * Background color is not allowed for Areas always return -1 (transparent)
	 * @return int always -1
	 */
	@Override
	public int getBackColor() {
		// -1 means transparent; areas never have a background color.
		return -1;
	}

	/**
	 * cand't set a color to the area
	 * @see #getBackColor
	 * @return FormulaField always null
	 */
	@Override
	public FormulaField getBackColorFormula(){
		return null;
	}

	/**
	 * cand't set a color to the area
	 * @see #getBackColor
	 * @param newValue int ignored field
	 */
	@Override
	public void setBackColor(int newValue) {
		// not supported
	}

	/**
	 * cand't set a color to the area
	 * @see #getBackColor
	 * @param newFormula FormulaField ignored field
	 */
	@Override
	public void setBackColorFormula(FormulaField newFormula) {
		// not supported
	}

	/**
	 * Returns a String containing descriptive information
	 * @return String containing descriptive information
	 */
	@Override
	public String paramString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Area type:").append(getTypeAsString()).append('(').append(type).append(") sections=(");
		if (sections != null) {
			boolean element = true;
			for (int i = 0; i < sections.length; i++) {
				if (element)
					element = false;
				else
					sb.append(", ");
				sb.append(sections[i]);
			}
		} else {
			sb.append("null");
		}
		sb.append(")");
		sb.append("[index=");
		// indexOf throws when the area has no engine, so this description needs one.
		sb.append(indexOf());
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Set this area to "Keep Group together" for easy access
	 * @param newKeepTogether boolean true if this area and its asociated group should be printed in one page
	 */
	public void setKeepGroupTogether(boolean newKeepTogether) {
		Group grp = getGroup();
		// The group stores keep-together as an int, with -1 for true and 0 for false. Nothing
		// happens when the area belongs to no group.
		int keepTogether = newKeepTogether ? -1 : 0;
		if (grp != null) {
			grp.setKeepTogether(keepTogether);
		}
	}


    /**
     * Returns the Group for this Area or <code>null</code> if not part of a Group.
     *
     * @return the Group for this Area or <code>null</code> if not part of a Group.
     */
	Group getGroup() {
		for (int i = 0; i < engine.getGroupArray().length; i++) {
			Group g = engine.getGroupArray()[i];
			if (g.header == this || g.footer == this) {
				return g;
			}
		}
		return null;
	}

/* **********************************************************************
 * Section Management                                                   */

    /**
     * Returns the position index of the <code>Section</code> <em>s</em>.
     *
     * @param s the request Section
     * @return the position index of the <code>Section</code> <em>s</em>
     * @throws ReportException if the <code>Section</code> <em>s</em> is not part of this Area.
     */
	int indexOfSection(Section s) throws ReportException {
		for (int i = 0; i < sections.length; i++) {
			if (sections[i] == s)
				return i;
		}
		throw ReportExceptionFactory.createReportException(ErrorCode.sectionNotFound);
	}

  /**
   * Returns the section with the specified index in this area.
   */
  public Section getSection(int idx) throws IndexOutOfBoundsException {
    // A null array counts as zero sections, so every index is out of range.
    int len = (sections==null ? 0 : sections.length);
    if (idx < 0 || idx >= len) {
      throw new IndexOutOfBoundsException("Section index: "+idx+", Secion count: "+len);
    } else {
      return sections[idx];
    }
  }

	/**
	 * Returns the section count in this area.
	 * @return the section count in this area.
	 */
	public int getSectionCount(){
	  if (sections != null) {
	    return sections.length;
	  } else {
	    return 0;
	  }
	}

	/**
	 * Adds an empty section to this area and return it.
	 * @return Section The new created section.
	 */
	public Section addSection() {

		// The new section spans the printable width, which is the paper width minus the left and
		// right margins.
		Section s = new Section(type, engine);
		s.width = engine.getReportProperties().getPaperWidth() - engine
				.getReportProperties().getMarginRight() - engine
				.getReportProperties().getMarginLeft();

		// default section height
		s.height = 375;

		/* add the new section to the array */
		if (sections == null || sections.length == 0) {
			sections = new Section[1];
			sections[0] = s;
		} else {
			// The array is rebuilt one slot longer with the new section appended at the end.
			int nsl = sections.length;
			Section[] sa = new Section[nsl + 1];
			int i;
			for (i = 0; i < nsl; i++) {
				sa[i] = sections[i];
			}
			sa[i] = s;
			sections = sa;
		}
		try {
			// This runs after the array is replaced, so the lookup finds the section at the last
			// position.
			s.setSectionIndex(indexOfSection(s));
		} catch (ReportException e) {
			BaseUtils.error(e);
		}

		/* invalidate the layout */
		engine.invalidateLayout();

		return s;
	}

	/**
	 * Removes the section with the specified index in this area
	 * @param idx int the index of the secion in the array
	 * @return Section the deleted secion
	 * @throws ReportException the last section can't be removed
	 * @throws IndexOutOfBoundsException if the index is out of range
	 */
	public Section removeSection(int idx) throws ReportException, IndexOutOfBoundsException {
	  /* exceptions test */
	  if (sections == null) throw ReportExceptionFactory.createReportException(ErrorCode.emptySectionSet);
	  // An area always keeps at least one section.
	  if (sections.length == 1) throw ReportExceptionFactory.createReportException(ErrorCode.lastSectionNotRemoveable);
	  Section sd = getSection(idx);

	  int nsl = sections.length - 1;
	  // The array is rebuilt one slot shorter, with the entries after idx moved up by one.
	  Section[] sections_ = new Section[nsl];
	  /* copy all sections from 0 to section-index (exclusive) */
	  int i;
	  for (i = 0; i < idx; i++) {
	    sections_[i] = sections[i];
	  }
	  /* copy the rest */
	  for (i = idx; i < sections_.length; i++) {
	    sections_[i] = sections[i+1];
	  }
	  sections = sections_;

	  /* Remove the deleted section from all region's section list */
	  sd.removeFromAllSections();

      // AbstractLineElement needs special handling at section deletion: there may be ending lines referring to the deleted section
	  for (int j=0;j<engine.getGroupArray().length;j++){
	      Area header = engine.getGroupArray()[j].header;
	      if (header!=null){
	          header.removeLinesEndingAt(sd);
	      }
	      Area footer = engine.getGroupArray()[j].footer;
          if (footer!=null){
              footer.removeLinesEndingAt(sd);
          }
	  }
	  /* invalidate the layout */
	  engine.invalidateLayout();

	  // remove all references from the removed section
      sd.resetReferences();
	  return sd;
	}

    /**
     * Remove all line elements, that end at the specified section.
     *
     * @param s the section that is about to be deleted
     */
    private void removeLinesEndingAt( Section s )
    {
        for (int j=0;j<sections.length;j++){
            if (sections[j].getElementList()!=null){
                for (int k=0;k<sections[j].getElementList().size();k++){
                    Element el = sections[j].getElementList().get( k );
                    if (el instanceof AbstractLineElement)
                    {
                        AbstractLineElement curLineElement = (AbstractLineElement) el;
                        if (s==curLineElement.getEndSection()){
                            sections[j].remove(curLineElement);
                            // The removal shifts later elements down by one, so the same index is
                            // checked again.
                            k--;
                        }
                    }
                }
            }
        }
    }

    /**
     * Let all line elements that end at sLower end at sUpper instead, shift
     * line height accordingly (by height of sUpper).
     *
     * @param sUpper the section that remains (and gets enlarged)
     * @param sLower the section that will be deleted
     */ 
    private void adjustLineEndings( Section sUpper, Section sLower )
    {
        for (int j=0;j<sections.length;j++){
            if (sections[j].getElementList()!=null){
                for (int k=0;k<sections[j].getElementList().size();k++){
                    Element el = sections[j].getElementList().get( k );
                    if (el instanceof AbstractLineElement)
                    {
                        AbstractLineElement curLineElement = (AbstractLineElement) el;
                        if (sLower==curLineElement.getEndSection()){
                            // The end section is cleared before Y2 is changed and is set to sUpper
                            // only after the shift. Y2 grows by sUpper's height because the line's
                            // end now counts from the top of sUpper instead of sLower.
                            curLineElement.setEndSection( null );
                            curLineElement.setY2(curLineElement.getY2()+sUpper.height); // shift
                            curLineElement.setEndSection( sUpper );
                        }
                    }
                }
            }
        }
    }

	/**
	 * Merges the section with the specified index with the section below.
	 * @param sectionIndex the index of the section to merge
	 */
	public void mergeSectionBelow(int sectionIndex){
		if (sections == null) throw new IllegalArgumentException("empty section set");
		// The index must have a section below it, so at least two sections are needed. This also
		// keeps removeSection from hitting its last-section rule.
		if ((sectionIndex < 0) || (sectionIndex >= sections.length-1))
			throw new IllegalArgumentException("Invalid argument. " + sectionIndex + " is the last section in set.");

		Section sd=sections[sectionIndex];
		Section sb=sections[sectionIndex+1];

		/* add the elements from the section to delete to the section */
		Element[] elements = sb.getElements();
		// Elements of the lower section are moved into sd and shifted down by sd's height, keeping
		// their place on the page. Line ends (Y2) are shifted by the same amount.
		for (int i = 0; i < elements.length; i++) {
			// shift y coord
			elements[i].y += sd.getHeight();
			// also shift y coord of line elements
			if (elements[i] instanceof AbstractLineElement) {
				((AbstractLineElement) elements[i]).setY2(((AbstractLineElement) elements[i]).getY2()+ sd.getHeight());
			}
			sd.attachElement(elements[i]);
		}
		// for line elements the endSection property of secondSection is replaced by firstSection
		Element[] elements_ = sd.getElements();
        // Lines now inside sd that ended in sb become single-section lines. Their height grows by
        // sd's height, which is read before sd.height is enlarged further down.
        for (int i = 0; i < elements_.length; i++) {
            if (elements_[i] instanceof AbstractLineElement) {
                AbstractLineElement currWr = ((AbstractLineElement) elements_[i]);
                if (currWr.getEndSection()==sb){
                    currWr.setEndSection( null );
                    currWr.setHeight( currWr.getHeight()+sd.getHeight() );
                }
            }
        }
		// all AbstractLineElements in all parent areas that end at secion sb need to be adjusted
        for (int i=0;i<engine.getGroupArray().length;i++){
            Area header = engine.getGroupArray()[i].header;
            if (header!=null){
                header.adjustLineEndings(sd,sb);
            }
            Area footer = engine.getGroupArray()[i].footer;
            if (footer!=null){
                footer.adjustLineEndings(sd,sb);
            }
        }       
		/* remove the section */
		try {
			// sd takes sb's height before sb is removed, so the merged section covers both.
			sd.height += sb.getHeight();
			removeSection(sectionIndex + 1);
		} catch (ReportException re) {
			BaseUtils.printStackTrace(re);
		}
	}

	
	
	/**
	 * Moves one section to a new position and shifts the ones in between by one; the array length
	 * stays the same. For example, moving index 1 to 3 in [A,B,C,D] gives [A,C,D,B], and moving 3
	 * to 1 gives [A,D,B,C]. Equal indices leave the order unchanged.
	 */
	public void moveSection(int fromIndex, int toIndex){
		if (this.sections == null || this.sections.length ==0) throw 
		new IndexOutOfBoundsException("Empty section set.");
		
		if (fromIndex > sections.length )throw 
		new IndexOutOfBoundsException("indizes greater then section count: "+fromIndex);
		
		if (toIndex > sections.length )throw 
		new IndexOutOfBoundsException("indizes greater then section count: "+toIndex);
		
		Section[] sections_ = new Section[sections.length];

		if (fromIndex<toIndex){
            // copy 0 to fromIndex
            for (int i = 0; i < fromIndex; i++) {
                sections_[i] = sections[i];
            }
            // copy from to_
            sections_[toIndex]=sections[fromIndex];

            // copy from+1 to to+1
            for (int i = fromIndex+1; i < toIndex+1; i++) {
                sections_[i-1] = sections[i];
            }

            // copy to+1 to end
            for (int i = toIndex+1; i < sections.length; i++) {
                sections_[i] = sections[i];
            }
            sections = sections_;
		}
		else if (fromIndex>toIndex){
		    // copy 0 to toIndex
            for (int i = 0; i < toIndex; i++) {
                sections_[i] = sections[i];
            }
            // copy from to toIndex
            sections_[toIndex]=sections[fromIndex];

            // copy from to to+1
            for (int i = toIndex; i < fromIndex; i++) {
                sections_[i+1] = sections[i];
            }

            // copy to+1 to end
            for (int i = fromIndex+1; i < sections.length; i++) {
                sections_[i] = sections[i];
            }
            sections = sections_;
		}
		
		
	}
	/* *** end Section Management **************************************** */

    /* **********************************************************************
     * Layout changes                                                       */
    @Override
    void refreshSections(){
        super.refreshSections();
        if (sections != null) {
            for (Section section : sections) {
                section.refreshSections();
            }
        }
    }

	/**
	 * Change all aliases for table-fields and formula fields in this area and its sections.
	 * The 'oldAlias' is replaced with the 'newAlais'.
	 * 
	 * @param dc the Property Ds, to check if the found field is a table field.
	 * @throws ReportException if changing an alias fails
	 */
	@Override
	void changeAllAliases(String oldAlias, String newAlias, Datasource dc) throws ReportException {
		super.changeAllAliases(oldAlias, newAlias, dc);
		if (sections != null && sections.length > 0) {
			for (int i = 0; i < sections.length; i++) {
				sections[i].changeAllAliases(oldAlias, newAlias, dc);
			}
		}
	}

    /**
     * Removes every section of this area from all sections.
     */
    void resetSectionLayout() throws ReportException
    {
        if (sections != null && sections.length > 0)
        {
            for (int i = 0; i < sections.length; i++)
            {
                sections[i].removeFromAllSections();
            }
        }        
    }
    /* *** end Layout changes **********************************************/

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setReferences(){
		super.setReferences();
		if (sections != null) {
			for (int i = 0; i < sections.length; i++) {
				sections[i].setReferences();
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void resetReferences(){
		super.resetReferences();
		// This goes through getSectionCount, so a null sections array is treated as empty.
		for (int i = 0; i < getSectionCount(); i++) {
			getSection(i).resetReferences();
		}
	}
    /* *** unified xml parsing ************************************************ */

    /* valid childs of Area */
    protected enum AreaAttribute {DefaultAttribute, AreaProperties, Section, PropertyFormula, SectionProperties, Element, DrillDown, Suppress, KeepTogether,
        PrintAtBottomOfPage, NewPageBefore, NewPageAfter, ResetPageNumberAfter, SuppressEmptySection, UnderlayFollowingSection, HoldMinimalPagefooterFree,
        BackgroundColor,
        Unknown;

        /**
         * This maps tag names to constants; Unknown is deliberately not in the map.
         */
        private static HashMap<String, AreaAttribute> nameMap = new HashMap<String, AreaAttribute>();
        static {
            nameMap.put(DefaultAttribute.name(), DefaultAttribute);
            nameMap.put(AreaProperties.name(), AreaProperties);
            nameMap.put(Section.name(), Section);
            nameMap.put(PropertyFormula.name(), PropertyFormula);
            nameMap.put(SectionProperties.name(), SectionProperties);
            nameMap.put(Element.name(), Element);
            nameMap.put(DrillDown.name(), DrillDown);
            nameMap.put(Suppress.name(), Suppress);
            nameMap.put(KeepTogether.name(), KeepTogether);
            nameMap.put(PrintAtBottomOfPage.name(), PrintAtBottomOfPage);
            nameMap.put(NewPageBefore.name(), NewPageBefore);
            nameMap.put(NewPageAfter.name(), NewPageAfter);
            nameMap.put(ResetPageNumberAfter.name(), ResetPageNumberAfter);
            nameMap.put(SuppressEmptySection.name(), SuppressEmptySection);
            nameMap.put(UnderlayFollowingSection.name(), UnderlayFollowingSection);
            nameMap.put(HoldMinimalPagefooterFree.name(), HoldMinimalPagefooterFree);
            nameMap.put(BackgroundColor.name(), BackgroundColor);
        }

        /**
         * Unmatched or null names give Unknown, never null.
         */
        protected static AreaAttribute fromName(String elementName){
            AreaAttribute a = nameMap.get(elementName);
            if (a != null){
                return a;
            }
            return Unknown;
        }
	}

    /**
     * {@inheritDoc}
     */
    @Override
	public NodeParser parseElement(XMLTag parentTag, String name, Attributes atts, Map<String, Object> parserMap) throws FatalParserException {
        AreaAttribute aa = AreaAttribute.DefaultAttribute;
        try {
            // fromName returns Unknown for names it does not know, and those fall through to
            // applyAttribute.
            aa = AreaAttribute.fromName(name);
        } catch (IllegalArgumentException iae){
            // leave AreaAttribute.DefaultAttribute 
        }
        switch(aa){
            case AreaProperties:
                break; 
            case PropertyFormula: // formula of a property of this area
                return super.parseElement(parentTag, name, atts, parserMap);
            case Section:
            {
                Section newSection = null;
                try {
                    // The running section counter is kept in the parser map, keyed by engine id,
                    // so areas parsed for different engines do not share a count. The first
                    // Section tag gets 0 and each later one adds 1.
                    Integer idx = (Integer) parserMap.get("currentSectionId"+engine.id);
                    int sectionIdx;
                    if (idx == null){
                        sectionIdx = 0;
                    } else {
                        sectionIdx = idx. intValue() + 1;
                    }
                    parserMap.put("currentSectionId"+engine.id, sectionIdx);

                    // Sections that already exist, such as the one created with the area, are
                    // reused instead of being appended again.
                    if (getSectionCount() > sectionIdx){
                        // section was already created before
                        newSection = getSection(sectionIdx);
                    } else {
                        newSection = addSection();
                    }
                    XMLTag sectionTag = XMLTag.getValueOf(name);
                    if (sectionTag != null) {
                        ReportParsingUtils.applySectionSize(newSection, sectionTag, atts);
                        newSection.setSectionIndex(sectionIdx);
                    }
                } catch (Exception e){
                    // ignored, the section parsed so far is returned
                }
                // This may be null if the failure happened before a section was obtained.
                return newSection;
            }
            default:
                applyAttribute(aa, atts);
                break;
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public void parseText(String text, Map<String, Object> parserMap)  {
		/* Area has no text elements */
	}

    /**
     * {@inheritDoc}
     */
    @Override
	public void parseEndElement(XMLTag parentTag, String name, Map<String, Object> parserMap) throws FatalParserException {
        // Dropping the counter at the end of the area makes the next area's sections start again
        // at 0.
        if (XMLTag.getValueOf(name) == XMLTag.Area) {
            // removes data related to current sectionId
            parserMap.remove("currentSectionId"+engine.id);
        }
	}
    
    /* *** end unified xml parsing ********************************************* */

/* **********************************************************************
 * XML                                                                  */


	void writeAreaProperties(PrintWriter pw, int indent) {
		// The post-increment keeps the wrapper tag at the given indent while its children go one
		// level deeper.
		String elementR = BaseUtils.getIndent(indent++);
		StringBuilder sb = new StringBuilder();
		writeLineProperties(sb, indent);
		// The AreaProperties wrapper is written only when at least one line property was produced.
		if (sb.length() > 0) {
			pw.print(elementR + '<' + AreaAttribute.AreaProperties.name() + ">\n");
			pw.print(sb.toString());
			pw.print(elementR + '<' + '/' + AreaAttribute.AreaProperties.name() + ">\n");
		}
	}

	void writeArea(PrintWriter pw, int indent) {
		String elementR = BaseUtils.getIndent(indent);
		pw.print(elementR + '<'+ XMLTag.Area.name() +ReportXmlWriter.attribute("type", getTypeAsString()) + ">\n");
		
		writeAreaProperties(pw, indent + 1);
		
		// This assumes sections is non-null whenever an area is written.
		for(int i = 0; i < sections.length; i ++){
		    sections[i].writeXml(pw, indent + 1);
		}
		
		pw.print(elementR + '<' + '/' + XMLTag.Area.name() + ">\n");
	}
/* *** end XML *******************************************************/

    @Override
    public java.util.List<Section> getSubComponents()
    {
        // The returned list is backed by the sections array and has a fixed size.
        return java.util.Arrays.asList(sections);
    }

    
    /**
    * {@inheritDoc}
    */
    @Override
	public List<FormulaField> getPropertyFormulas() {
        List<FormulaField> list = super.getPropertyFormulas();
        // The superclass may hold a back color formula, but areas never use a background color, so
        // that formula is left out of the returned list.
        FormulaField backColorFormula = super.getBackColorFormula();
        if(backColorFormula != null){
            list.remove(backColorFormula);
        }
        return list;
    }   
}
