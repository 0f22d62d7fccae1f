package com.inet.report.renderer.html.cssstyles;

import com.inet.report.renderer.html.CssProperty;
import com.inet.report.renderer.html.ViewerAssets;
import com.inet.shared.utils.MemoryStream;

import java.util.HashMap;
import java.util.Map;

/**
 * Responsible for fixing a certain height.
 */
public class HeightStyles extends StyleCacheBase {
    
    private final HashMap<Integer, String> heightStyles = new HashMap<Integer, String>();

    @Override
    public void reset() {
        // The count is raised before clearing so that names handed out later do not repeat the
        // cleared ones.
        this.addCount(heightStyles.size());
        heightStyles.clear();        
    }

    /**
     * Writes the rules of the registered heights.
     * @param buf the buffer for the styles
     */
    public void writeRules(MemoryStream buf) {
        // The leading newline is written even when no height is registered.
        ViewerAssets.writeNewline(buf);

        for (Map.Entry<Integer, String> entry : heightStyles.entrySet()) {
            Integer height = entry.getKey();

            CssProperty.writeSelector(null, entry.getValue(), buf);
            // Each rule holds a single height taken from the Integer key.
            CssProperty.writeHeight(height.intValue(), buf, true);

            buf.write('}');
        }
    }
}
