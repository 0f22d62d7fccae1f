/*
 * Picks the renderer type for a configuration property by testing its runtime class against a
 * fixed chain of property types, then builds that renderer with the presenter; the first matching
 * test wins. A property that matches none of the types is reported through BaseUtils.error and
 * yields null, so callers must handle a null renderer.
 */
package com.inet.report.configuration.renderer;

import com.inet.report.BaseUtils;
import com.inet.report.config.structure.model.properties.ClassProperty;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.config.structure.model.properties.ConfigPropertyGroup;
import com.inet.report.config.structure.model.properties.DirectoryProperty;
import com.inet.report.config.structure.model.properties.FileProperty;
import com.inet.report.config.structure.model.properties.FontSizeProperty;
import com.inet.report.config.structure.model.properties.IPFilterProperty;
import com.inet.report.config.structure.model.properties.LicenseProperty;
import com.inet.report.config.structure.model.properties.LogLevelProperty;
import com.inet.report.config.structure.model.properties.NumberProperty;
import com.inet.report.config.structure.model.properties.OtherOptionsProperty;
import com.inet.report.config.structure.model.properties.PasswordTextProperty;
import com.inet.report.config.structure.model.properties.SelectConfigProperty;
import com.inet.report.config.structure.model.properties.SimpleBooleanProperty;
import com.inet.report.config.structure.model.properties.SimpleTextProperty;
import com.inet.report.config.structure.model.properties.UnitNumberProperty;
import com.inet.report.config.structure.model.properties.ValidateSettingsProperty;
import com.inet.report.configuration.renderer.license.LicenseRenderer;
import com.inet.report.configuration.view.CategoryView;

import java.io.Serializable;

/**
 * This factory generates renderer class from properties
 */
public class RendererFactory {

    /**
     * Returns a new renderer for the property
     *
     *
     * @param property ConfigProperty which should be rendered
     * @param presenter The presenter of the category
     * @return a Configurabel element refers to object type, or null for no valid object
     */
    public static <T extends Serializable> Renderer get( ConfigProperty<T> property, CategoryView.Presenter presenter ) {

        // Order matters here: a property that is an instance of several listed types gets the
        // renderer of the earliest branch, so more specific types must be tested before the types
        // they extend.
        if( property instanceof ConfigPropertyGroup ){
            return new DefaultPropertyGroupRenderer( (ConfigPropertyGroup) property, presenter );
        } else if (property instanceof IPFilterProperty) {
            return new IPFilterRenderer((IPFilterProperty)property, presenter);
        } else if(property instanceof LicenseProperty) {
            return new LicenseRenderer((LicenseProperty)property, presenter);
        } else if(property instanceof LogLevelProperty) {
            // LogLevelPropertyRenderer passes this property on as a SelectConfigProperty, so a
            // LogLevelProperty is also a SelectConfigProperty. Testing it here, before the select
            // branch, gives it the renderer that keeps the custom log level setting in sync
            // instead of a plain SelectRenderer.
            return new LogLevelPropertyRenderer((LogLevelProperty)property, presenter);
        } else if(property instanceof OtherOptionsProperty) {
            return new OtherOptionsRenderer((OtherOptionsProperty)property, presenter);
        } else if( property instanceof FontSizeProperty ){
            return new FontSizeRenderer( (FontSizeProperty) property, presenter );
        } else if( property instanceof UnitNumberProperty ){
            return new UnitNumberRenderer( (UnitNumberProperty) property, presenter );
        } else if( property instanceof ClassProperty ){
            return new ClassRenderer( (ClassProperty) property, presenter);
        } else if( property instanceof FileProperty ){
            // Files and directories share one renderer class; the two branches differ only in the
            // static type of the cast.
            return new FileAndDirectoryRenderer((FileProperty) property, presenter );
        }  else if( property instanceof DirectoryProperty ){
            return new FileAndDirectoryRenderer( (DirectoryProperty) property, presenter );
        }else if( property instanceof PasswordTextProperty ){
            return new PasswordRenderer((PasswordTextProperty)property, presenter );
        } else if(property instanceof ValidateSettingsProperty) {
            return new ValidateSettingsRenderer((ValidateSettingsProperty) property, presenter);
        } else if( property instanceof SimpleBooleanProperty ){
            return new CheckBoxRenderer( (SimpleBooleanProperty) property, presenter);
        } else if( property instanceof SimpleTextProperty ){
            return new TextBoxRenderer( (SimpleTextProperty) property, presenter);
        } else if( property instanceof NumberProperty ){
            return new NumberRenderer( (NumberProperty) property, presenter );
        } else if( property instanceof SelectConfigProperty ){
            // The renderer is created as a raw type, so its value type is not checked against the
            // property's value type at compile time.
            return new SelectRenderer( (SelectConfigProperty) property, presenter );
        }
        // This line is reached for any unmatched type, including null, since instanceof is false
        // for null; a null property throws a NullPointerException here when getKey is called.
        BaseUtils.error("No renderer found for: " + property.getKey() + ": " + property.getClass().getName());
        // Apart from the logged error, this null return is the only sign that no renderer matched.
        return null;
    }
}
