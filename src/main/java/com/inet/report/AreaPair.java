package com.inet.report;

import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.util.ParserUtils;

import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * <p>The <code>AreaPair</code> is a holder class for linking <code>Area</code>
 * elements (like report header, group footer, etc.) to the report. For example
 * <code>AreaPair</code> may contain the group header and group
 * footer of a group.
 */
class AreaPair extends ReportComponent {

	/** identifier for the <code>AreaPair<code> containing the report header and the report footer */
	public static final int AREA_PAIR_TYPE_REPORT = 1;
	
	/** indentifier for the <code>AreaPair<code> containing the page header and the page footer */
	public static final int AREA_PAIR_TYPE_PAGE = 2;
	
	/** identifier for the <code>AreaPair<code> containing all group related <code>Area<code>s */
	public static final int AREA_PAIR_TYPE_GROUP = 3;
	
	/** identifier for the <code>AreaPair<code> containing the details <code>Area<code> */
	public static final int AREA_PAIR_TYPE_DETAIL = 4;
	
	/**
	 * Creates a new <code>AreaPair</code> without an id.
	 * @param i The type of this <code>AreaPair</code>.
	 * @param rbase The corresponding <code>RendererBase</code>.
	 */
    AreaPair(int i, RendererBase rbase) {
        // -1 marks a pair without an id. Only group pairs are given a real id.
        this(i, rbase, -1);
    }

    /**
     * Creates a new <code>AreaPair</code> with the specified type.
     *
     * @param type The type of this <code>AreaPair</code>.
     * @param rbase The corresponding <code>RendererBase</code>.
     * @param id The id if that <code>AreaPair</code>. Only available for Group <code>AreaPair</code>.
     */
    AreaPair(int type, RendererBase rbase, int id){
        super(type, rbase);
		this.id = id;
    }
    
    /**
     * Helper field to distinguish this pair from other group pairs somewhere in a nested group setting.
     * Only avaliable for Group <code>AreaPair</code>.
     */
    private final int id;

	@Override
    public int indexOf() throws ReportException {
	    // Always 0, regardless of the pair's type.
	    return 0;
    }

	@Override
    public NodeParser parseElement(XMLTag parent, String name, Attributes atts, Map<String, Object> parserData) throws FatalParserException {

		ReportComponent ret = null;
		XMLTag tag = XMLTag.getValueOf(name);
		if(tag == XMLTag.Unknown){
			return null;
		}
		Group cp = getCurrentAreaPair();

		switch (tag){
			case Area:
				if (cp != null) {
					// Area types 25, 28, 31 and 34 resolve to the pair's header, and 26, 29 and 32
					// to its footer. Any other type gives no sub parser, and so does a missing
					// pair.
					switch (ParserUtils.getType(atts)) {
                    case 25:
                    case 28:
                    case 31:
                    case 34:
						ret = cp.headerLink;
						break;
                    case 26:
                    case 29:
                    case 32:
						ret = cp.footerLink;
						break;
                    default:
						return null;
					}
				}
				break;
			case AreaPairProperties:
				// The matching pair parses its own properties. This may be null when no pair of
				// this type exists.
				return cp;
			default:
				break;
		}
		return ret;
	}
	
	/**
	 * Returns the <code>AreaPair</code> for the current tag to parse.
	 * @return The first <code>AreaPair</code> with the same type, for groups the one matching the id.
	 */
	private Group getCurrentAreaPair(){
		Group ret = null;
		int matchCount = 0;
		Group[] pairs = renderer.getAreaPairs();
		for(int i = 0; i < pairs.length; i++) {
			if (pairs[i].getAreaPairType() == this.type) {
			    // for groups the id selects the matching group pair, because several
			    // group pairs of the same type may already exist while parsing
				if(pairs[i].getAreaPairType() != 30 || this.id == ++matchCount){
					ret = pairs[i];
					break;
				}				
			}
		}
		return ret;
	}
	
	@Override
    public void parseEndElement(XMLTag parent, String name, Map<String, Object> parserData) throws FatalParserException {
		// Runs each time an Area closes inside a type-30 pair. A group without a field aborts
		// parsing with an IllegalStateException.
		if(XMLTag.getValueOf(name) == XMLTag.Area  && this.type == 30){
			Group cp = getCurrentAreaPair();
			if(cp != null && cp.getField() == null){
				throw new IllegalStateException("Warning: Group detected without a field!");
			}
		}
    }

	@Override
    public void parseText(String content, Map<String, Object> parserData) {
        //do nothing
    }

	@Override
    public List<? extends ReportComponent> getSubComponents() {
	    // Returns null, not an empty list; callers must handle null.
	    return null;
    }

}
