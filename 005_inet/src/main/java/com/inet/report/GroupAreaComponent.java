package com.inet.report;

import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;
import com.inet.report.util.XmlAttributeUtils;

import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * A pseudo-component that looks like a Group Area for xml parsing and nothing else.
 */
class GroupAreaComponent extends ReportComponent {

    /**
     * Only used for area type 30, where it picks the n-th matching group counting from 1; -1
     * matches none.
     */
    private final int groupOrdinal;
    
    /**
     * Create component.
     */
    GroupAreaComponent(int type, ReportContext2 controller) {
        this(type, controller, -1);
    }
    
    /**
     * Create component.
     */
    GroupAreaComponent(int type, ReportContext2 controller, int groupOrdinal) {
        super(type, controller);
        this.groupOrdinal = groupOrdinal;
    }
    
    @Override
    public int indexOf() throws ReportException {
        // Always reports index 0.
        return 0;
    }

    @Override
    public List<? extends ReportComponent> getSubComponents() {
        return null;
    }

    @Override
    public void parseText(String text, Map<String, Object> state) {
    }

    @Override
    public NodeParser parseElement(ReportElementType elementType, String qName, Attributes attributes, Map<String, Object> state) throws FatalParserException {
        Area a = null;
        
        // Element names are resolved from qName, not from the elementType argument; unknown names
        // are skipped.
        ReportElementType rElementType = ReportElementType.fromName(qName);
        if (rElementType == ReportElementType.Unknown) {
            return null;
        }
        Group g = findGroup();
        switch(rElementType) {
        case Area:
            if (g != null) {
                switch (XmlAttributeUtils.readAreaType(attributes)) {
                // Header area types map to the group's header and footer types to its footer; any
                // other area type is ignored.
                case 25:
                case 28:
                case 31:
                case 34:
                    a = g.headerArea;
                    break;
                case 26:
                case 29:
                case 32:
                    a = g.footerArea;
                    break;
                default:
                    return null;
                }
            }
            break;
            
        case AreaPairProperties:
            // Pair properties are parsed by the group itself.
            return g;
            
        default:
            break;
            
        }
        return a;
    }

    /**
     * Get the group that this group area is for. For the area type 30 the group ordinal selects the group.
     * @return the group, or null if there is no group for it
     */
    private Group findGroup() {
        Group group = null;
        int ordinal = 0;
        final Group[] groupList = controller.getGroupArray();
        for (int i = 0; i < groupList.length; i++) {
            // The ordinal is only counted for type-30 groups, so other types take the first group
            // with the matching area type.
            if (groupList[i].getGroupAreaType() == type && (groupList[i].getGroupAreaType() != 30 || groupOrdinal == ++ordinal)) {
                group = groupList[i];
                break;
            }
        }
        return group;
    }

    @Override
    public void parseEndElement(ReportElementType elementType, String qName, Map<String, Object> state) throws FatalParserException {
        ReportElementType rElementType = ReportElementType.fromName(qName);
        // When a type-30 area ends, its group must have a field; otherwise the exception is
        // turned into a load warning by the parser and parsing goes on.
        if (rElementType == ReportElementType.Area && (type == 30)) {
            Group group = findGroup();
            if (group != null) {
                if (group.getField() == null) {
                    throw new IllegalStateException("Warning: Group detected without a field!");
                }
            }
        }
    }
}
