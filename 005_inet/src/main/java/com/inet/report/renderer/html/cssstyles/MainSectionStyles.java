package com.inet.report.renderer.html.cssstyles;

import com.inet.report.renderer.html.CssProperty;
import com.inet.report.renderer.html.SectionElement;
import com.inet.report.renderer.html.ViewerAssets;
import com.inet.shared.utils.MemoryStream;

import java.util.HashMap;
import java.util.Map;

/**
 * Responsible for all specified section style elements.<br>
 * The style classes assigned to the sections are thereby assigned unique names.
 */
public class MainSectionStyles extends StyleCacheBase {
    private final HashMap<SectionElement, String> mainSectionStyles = new HashMap<SectionElement, String>();

    /**
     * Gets or sets the style class for the section elements using the given mainSection display style.
     *
     * @param mainSection the main section
     * @return the style class name that should be used.
     */
    public String getMainSectionStyle(SectionElement mainSection) {
        // A section that already carries a class keeps it and is not looked up or added here.
        String className = mainSection.getStyleClass();
        if (className != null) {
            return className;
        }

        className = mainSectionStyles.get(mainSection);
        if (className == null) {
            // Equal sections, as map keys, share one name. The number continues after those
            // cleared by earlier resets.
            className = StylePrefix.MAIN_SECTION_STYLE_PREFIX.format(mainSectionStyles.size() + getCount());
            mainSectionStyles.put(mainSection, className);
        }
        // Storing the name on the section lets repeat calls skip the map.
        mainSection.setStyleClass(className);

        return className;
    }

    @Override
    public void reset() {
        this.addCount(mainSectionStyles.size());
        mainSectionStyles.clear();
    }

    /**
     * Writes the rules of the registered sections.
     * @param buf the buffer for the styles
     */
    public void writeRules(MemoryStream buf) {

        // The shared base rule for the plain section class is written first, even when no section
        // is registered.
        buf.write('.');
        buf.writeASCII("section");
        buf.write('{');
        ViewerAssets.writeNewline(buf);
        buf.writeASCII("position:relative;");
        ViewerAssets.writeNewline(buf);
        buf.write('}');

        for (Map.Entry<SectionElement, String> entry : mainSectionStyles.entrySet()) {
            SectionElement section = entry.getKey();

            // The per-section rules come after the base rule, so on equal properties they win.
            CssProperty.writeSelector("section", entry.getValue(), buf);
            CssProperty.writeSectionStyle(section, buf);

            buf.write('}');
        }
    }
}
