package com.inet.report;

import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.util.ReportParsingUtils;

import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Parses an area pair and forwards its areas to the header or footer
 * of the matching group.
 */
class AreaComponent extends ReportComponent {
	
	/**
	 * For pair type 30, the 1-based position among the groups of that type. The default of -1
	 * never matches, so such a component finds no group.
	 */
	private final int id;
	
	AreaComponent( int p_type, ReportContext context ) {
		this(p_type, context, -1);
	}
	
	AreaComponent( int p_type, ReportContext context, int id ) {
        super( p_type, context );
        this.id = id;
	}

    /**
     * Returns the matching group for the area pair properties and the
     * group's header or footer for an area, depending on its type.
     */
    @Override
    public NodeParser parseElement( XMLTag parent, String tag, Attributes atts, Map<String, Object> context ) throws FatalParserException {
    	
    	Area part = null;
    	
    	XMLTag xmlTag = XMLTag.getValueOf(tag);

    	if (xmlTag == XMLTag.Unknown) {
    		return null;
    	}

    	// Looked up for every known tag, since both the pair properties and the areas need it.
    	Group group = findMatchingGroup();
    	
		switch (xmlTag) {
		case AreaPairProperties:
			// May be null when no group matches; the caller gets null then.
			return group;
		case Area:
			if (group != null) {
				// area type codes: footer types first, then header types
				switch (ReportParsingUtils.parseTypeAttribute(atts)) {
					case 25:
					case 28:
					case 31:
					case 34:
						part = group.footer;
						break;
					case 26:
					case 29:
					case 32:
						part = group.header;
						break;
					default:
						// Any other area type is not handled by this component.
						return null;
				}
			}
    		break;
		default:
			break;
    	}
    	
    	return part;
    }
    
    private Group findMatchingGroup() {
		int groupCounter = 0;
		Group group = null;
		Group[] groupsArray = renderer.getGroupsArray();
		for (int j = 0; j < groupsArray.length; j++) {

			// Only groups whose pair type equals the type of this component are candidates.
			if (groupsArray[j].getPairType() != this.type) {
				continue;
			}

			// for type 30 only the pair whose position matches the id counts,
			// for other types the order does not matter
			if (groupsArray[j].getPairType() != 30 || id == ++groupCounter) {
				group = groupsArray[j];
				break;
			}

		}
		
		return group;
	}

    /**
     * Checks that the group of a type 30 area pair has a field.
     */
    @Override
    public void parseEndElement( XMLTag parent, String tag, Map<String, Object> context ) throws FatalParserException {
    	if (XMLTag.getValueOf(tag) == XMLTag.Area && this.type == 30) {
    		Group group = findMatchingGroup();
    		if (group != null) {
    			if ( group.getField() == null ) {
    				// This is an unchecked exception, not a FatalParserException, so it passes
    				// through the parser's declared error type.
    				throw new IllegalStateException("Warning: Group detected without a field!");
    			}
    		}
    	}
    }

    @Override
    public void parseText( String content, Map<String, Object> context ) {
        // there is no text to parse
    }

	@Override
	public int indexOf() throws ReportException {
		// Always 0, whatever the position of this component.
		return 0;
	}

	@Override
	public List<? extends ReportComponent> getSubComponents() {
		// This component has no sub-components and returns null rather than an empty list.
		return null;
	}
}
