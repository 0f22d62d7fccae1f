/*
 * Maps a configuration property to the Swing renderer that displays and edits it. The method tests
 * the property against a fixed sequence of property types and builds the renderer for the first
 * type that matches, passing on the dialog context. FileProperty and DirectoryProperty both get a
 * FileRenderer, and ClassProperty gets a plain TextRenderer. A property that matches none of the
 * types is logged as an error, and the method returns null.
 */
package com.inet.report.configuration.renderer;

import com.inet.report.BaseUtils;
import com.inet.report.config.structure.model.properties.ClassProperty;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.config.structure.model.properties.DefaultPropertyGroup;
import com.inet.report.config.structure.model.properties.DirectoryProperty;
import com.inet.report.config.structure.model.properties.FileProperty;
import com.inet.report.config.structure.model.properties.FontSizeProperty;
import com.inet.report.config.structure.model.properties.IPFilterProperty;
import com.inet.report.config.structure.model.properties.LicenseProperty;
import com.inet.report.config.structure.model.properties.NumberProperty;
import com.inet.report.config.structure.model.properties.OtherOptionsProperty;
import com.inet.report.config.structure.model.properties.PasswordTextProperty;
import com.inet.report.config.structure.model.properties.SelectConfigProperty;
import com.inet.report.config.structure.model.properties.SimpleBooleanProperty;
import com.inet.report.config.structure.model.properties.SimpleTextProperty;
import com.inet.report.config.structure.model.properties.UnitNumberProperty;
import com.inet.report.config.structure.model.properties.ValidateSettingsProperty;
import com.inet.report.configuration.renderer.license.LicensePropertyEditor;
import com.inet.report.configuration.view.CategoryView;

import java.io.Serializable;

/**
 * Responsible for providing property renderer.
 */
public class PropertyRendererFactory
{

    /**
     * Creates a property renderer for a given property.
     *
     * @param <T> Type of the property
     * @param property The property
     * @param context Context of the creating dialog.
     * @return The renderer for this property or null for unknown subclasses of {@link ConfigProperty}
     */
    @SuppressWarnings("unchecked")
    public static <T extends Serializable> PropertyRenderer create( ConfigProperty<T> property, CategoryView.DialogContext context )
    {
        // The checks run top to bottom and the first instanceof that matches wins. A property that
        // is an instance of several listed types gets the renderer of the earliest check, so a
        // more specific type must stay above any listed supertype.
        if (property instanceof DefaultPropertyGroup)
        {
            return new DefaultPropertyGroupRenderer( (DefaultPropertyGroup)property, context );
        }
        if (property instanceof IPFilterProperty)
        {
            return new IPFilterRenderer( (IPFilterProperty)property, context );
        }
        if (property instanceof LicenseProperty)
        {
            return new LicensePropertyEditor( (LicenseProperty)property, context );
        }
        if (property instanceof OtherOptionsProperty)
        {
            return new OtherOptionsRenderer( (OtherOptionsProperty)property, context );
        }
        if (property instanceof FontSizeProperty)
        {
            return new FontSizeRenderer( (FontSizeProperty)property, context );
        }
        if (property instanceof UnitNumberProperty)
        {
            return new UnitNumberRenderer( (UnitNumberProperty)property, context );
        }
        if (property instanceof ClassProperty)
        {
            // A class property is edited as plain text. Nothing here browses or checks classes.
            return new TextRenderer( (ClassProperty)property, context );
        }
        if (property instanceof FileProperty)
        {
            return new FileRenderer( (FileProperty)property, context );
        }
        // Directory properties reuse FileRenderer through a second constructor overload, which
        // takes the directory type.
        if (property instanceof DirectoryProperty)
        {
            return new FileRenderer( (DirectoryProperty)property, context );
        }
        if (property instanceof PasswordTextProperty)
        {
            return new PasswordTextRenderer( (PasswordTextProperty)property, context );
        }
        if (property instanceof ValidateSettingsProperty)
        {
            return new ValidateSettingsRenderer( (ValidateSettingsProperty)property, context );
        }
        if (property instanceof SimpleBooleanProperty)
        {
            return new CheckBoxRenderer( (SimpleBooleanProperty)property, context );
        }
        if (property instanceof SimpleTextProperty)
        {
            return new SimpleTextRenderer( (SimpleTextProperty)property, context );
        }
        if (property instanceof NumberProperty)
        {
            return new NumberRenderer( (NumberProperty)property, context );
        }
        if (property instanceof SelectConfigProperty)
        {
            // The cast to SelectConfigProperty<T> is unchecked, which is what the method's
            // @SuppressWarnings covers. It carries the caller's value type T into the renderer so
            // that selected option values keep that type.
            return new SelectRenderer<T>( (SelectConfigProperty<T>)property, context );
        }
        // Reached when no type matches. A null property also fails every instanceof test and ends
        // up here, where property.getKey() throws a NullPointerException before anything is
        // logged.
        BaseUtils.error( "No renderer found for: " + property.getKey() + ": " + property.getClass().getName() );

        return null;
    }

}
