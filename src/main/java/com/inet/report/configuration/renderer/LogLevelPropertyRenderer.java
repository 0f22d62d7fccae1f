package com.inet.report.configuration.renderer;

import com.inet.logging.LogManager;
import com.inet.config.ConfigKey;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.config.structure.model.properties.InvalidTypeException;
import com.inet.report.config.structure.model.properties.LogLevelProperty;
import com.inet.report.config.structure.model.properties.json.JsonProperty;
import com.inet.report.config.structure.util.ConfigUtils;
import com.inet.report.configuration.view.CategoryView;

/**
 * Renderer for the {@link LogLevelProperty}. It makes sure that the custom configuration is in sync with the values changed by the user in this property.
 */
public class LogLevelPropertyRenderer extends SelectRenderer<Number> {

    /**
     * Creates a new instance of this class
     * @param property The defining {@link LogLevelProperty}
     * @param presenter The presenter of the category
     */
    public LogLevelPropertyRenderer(LogLevelProperty property, CategoryView.Presenter presenter)
    {
        super(property, presenter);
    }
    /**
     * Any level other than CUSTOM is also copied as a string into the JSON property under
     * ConfigKey.LOG_LEVELS, so that custom configuration matches the chosen level. value must not
     * be null.
     */
    @Override
    public void setValue(Number value) {
        super.setValue(value);
        if (value.intValue() != LogLevelProperty.CUSTOM.intValue()) {
            ConfigProperty<?> customLogLevelProperty = ConfigUtils.findProperty(getProperty().getParentCategory(), ConfigKey.LOG_LEVELS, JsonProperty.class.getName());
            // findProperty's result is used without a null check, so this category must contain
            // that JSON property.
            try {
                customLogLevelProperty.setStringValue(getProperty().getValueAsString());
            } catch (InvalidTypeException e) {
                // A rejected string is only logged; the selected level itself is already set.
                LogManager.getConfigLogger().error(e);
            }
        }
    }
}
