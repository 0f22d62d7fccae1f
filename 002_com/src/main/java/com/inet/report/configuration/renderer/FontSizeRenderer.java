/*
 * Edits a font size in pixels through a unit input box that stores its value in twips. Each twips
 * change is converted back to pixels and written to the property straight away. Validation and
 * change notification run when focus leaves the field, after a 500 ms one-shot timer started on
 * focus gain, and on twips changes while this panel owns focus. The editor parts are built only in
 * createEditor, so getComponent must run before they exist.
 */
package com.inet.report.configuration.renderer;

import com.inet.report.config.structure.model.client.Unit;
import com.inet.report.config.structure.model.properties.FontSizeProperty;
import com.inet.report.configuration.util.SwingUtils;
import com.inet.report.configuration.util.ValidatorList;
import com.inet.report.configuration.view.CategoryView.DialogContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.Timer;

/**
 * A renderer for the font size property. It uses a label for the property name and a {@link UnitInputBox} in pixel
 * as editor.
 */
public class FontSizeRenderer extends AbstractPropertyRenderer<Number> {

    /**
     * Same object as the base class property, kept under its concrete type so getValue returns a
     * Number.
     */
    private final FontSizeProperty fontSizeProperty;
    private UnitInputBox sizeField;
    private JLabel label;

    /** delayed validation and change notification while the input field has the focus */
    private Timer focusTimer = new Timer( 500, new ActionListener() {

        /**
         * Shows the validation messages and notifies the change.
         * @param e the action
         */
        @Override
        public void actionPerformed( ActionEvent e ) {
            // Passing true skips the client validators and shows only the asynchronous validation
            // messages.
            showValidation(true);
            notifyChanged();
        }
    } );

    /**
     * creates a new instance.
     *
     * @param property; the {@link FontSizeProperty} that is displayed by this renderer.
     */
    public FontSizeRenderer( FontSizeProperty property, DialogContext editorContext ) {
        super( property, editorContext );
        fontSizeProperty = property;
        // One-shot, so each focus gain schedules at most one delayed update.
        focusTimer.setRepeats( false );

        label = new JLabel( property.getLabel() );
        label.setName("SelectRenderer_lblPropertyName");
    }

    @Override
    protected JComponent createEditor() {
        setLayout( SwingUtils.createLabelValueLayout() );
        sizeField = new UnitInputBox() ;
        sizeField.setUnit( Unit.PIXEL );
        // The stored pixel value is scaled to twips and rounded to an int, because the input box
        // works in whole twips.
        double value = fontSizeProperty.getValue().doubleValue();
        sizeField.setTwips( (int)Math.round( Unit.PIXEL.getTwips() * value ) );

        add( label, "0,0" );
        add( sizeField, "1,0" );

        bind();

        label.setLabelFor( sizeField );

        sizeField.getValueField().setValidator( new ValidatorList<Number>(fontSizeProperty.getClientValidators(), fontSizeProperty) {
            @Override
            public String validate( String value_ ) {
                // The typed text is replaced by the field's current twips converted back to
                // pixels, so client validators always see a pixel number.
                value_ = Double.toString( Unit.PIXEL.convertTwipsToUnit(sizeField.getTwips2()));
                return super.validate( value_ );
            }
        } );

        return this;
    }

    @Override
    public void setEnabled( boolean ena ) {
        super.setEnabled( ena );
        label.setEnabled( ena );
        sizeField.setEnabled( ena );
    }

    @Override
    public void setToolTipText( String text ) {
        super.setToolTipText( text );
        label.setToolTipText( text );
        sizeField.setToolTipText( text );
    }

    @Override
    public JLabel getLabel2() {
        return label;
    }

    private void bind() {
        sizeField.getValueField().addFocusListener( new FocusAdapter() {

            @Override
            public void focusGained( FocusEvent e ) {
                startDelayedUpdate();
            }

            @Override
            public void focusLost( FocusEvent e ) {
                // Cancels any pending delayed update; leaving the field runs the full validation,
                // client validators included, at once.
                focusTimer.stop();
                valueChanged();
                notifyChanged();
            }
        } );

        sizeField.addPropertyChangeListener( "twips", new PropertyChangeListener() {

            @Override
            public void propertyChange( PropertyChangeEvent evt ) {
                Object newValue = evt.getNewValue();
                if( newValue instanceof Integer ) {
                    Integer valueInTwips = (Integer)newValue;
                    // Non-Integer values are skipped, leaving the property unchanged.
                    fontSizeProperty.setValue( (float)Unit.PIXEL.convertTwipsToUnit(valueInTwips) );
                }
                // Checks focus on this panel, not on the inner value field.
                if( isFocusOwner() ) {
                    valueChanged();
                    notifyChanged();
                }
            }
        } );
    }

    /**
     * Starts the delayed update.
     */
    protected void startDelayedUpdate() {
        if( focusTimer.isRunning() ) {
            focusTimer.stop();
        }
        // No timer is started when focus has already moved on; the focus-lost handler covers that
        // case.
        if( !sizeField.getValueField().isFocusOwner() ) {
            return;
        }
        focusTimer.start();
    }
}
