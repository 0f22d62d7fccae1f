package com.inet.report.configuration.renderer;

import com.inet.lib.swing.ButtonFactory;
import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.properties.DirectoryProperty;
import com.inet.report.config.structure.model.properties.FileProperty;
import com.inet.report.config.structure.model.properties.MultiLineTextProperty;
import com.inet.report.configuration.icons.ConfigIcons;
import com.inet.report.configuration.util.InputKeyListener;
import com.inet.report.configuration.util.ValidatedTextField;
import com.inet.report.configuration.view.CategoryView.DialogContext;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.Serializable;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * A renderer for properties represented by a file or directory. It uses a simple text field with a file chooser as
 * editor.
 */
public class FileRenderer extends TextBoxRenderer implements ActionListener {

    private ValidatedTextField textField;

    /**
     * Creates a new instance.
     *
     * @param property the property to display. This is also used to determine the selectable file types. When the
     *            property is a {@link FileProperty} the user can select files and directories and when the property
     *            is a {@link DirectoryProperty} the user has to select an directory.
     */
    public FileRenderer( FileProperty property, DialogContext editorContext ) {
        super( property, editorContext );
    }

    /**
     * Creates a new instance.
     *
     * @param property the property to display. This is also used to determine the selectable file types. When the
     *            property is a {@link FileProperty} the user can select files and directories and when the property
     *            is a {@link DirectoryProperty} the user has to select an directory.
     */
    public FileRenderer( DirectoryProperty property, DialogContext editorContext ) {
        super( property, editorContext );
    }

    @SuppressWarnings( { "unchecked", "rawTypes" } )
    protected ValidatedTextField createTextField() {
        // Works for both constructors only if the property is a MultiLineTextProperty, otherwise
        // the cast throws.
        textField = new ValidatedTextField( ((MultiLineTextProperty)getProperty()).isMultiValue() );
        textField.addKeyListener(new InputKeyListener());
        textField.setText( (String)getProperty().getValue() );
        return textField;
    }

    protected String getTextValue() {
        return textField.getText();
    }

    @Override
    public Component createAuxComponent() {
        JButton selectFileButton = ButtonFactory.createPlainButton(ConfigIcons.getIcon("button_folder_16.png"));
        selectFileButton.addActionListener( this );

        // The tooltip depends on the kind (directory or file) and on single or multiple values,
        // giving four message keys.
        boolean isDir = getProperty() instanceof DirectoryProperty;
        boolean isMultiLine = ((MultiLineTextProperty) getProperty()).isMultiValue();
        if (isDir) {
            if (isMultiLine) {
                selectFileButton.setToolTipText( MsgAdmin.getInstance().getMsg( "filechooser.add.directory") );
            } else {
                selectFileButton.setToolTipText( MsgAdmin.getInstance().getMsg( "filechooser.set.directory") );
            }
        } else {
            if (isMultiLine) {
                selectFileButton.setToolTipText( MsgAdmin.getInstance().getMsg( "filechooser.add.file") );
            } else {
                selectFileButton.setToolTipText( MsgAdmin.getInstance().getMsg( "filechooser.set.file") );
            }
        }


        return selectFileButton;
    }

    @Override
    public void actionPerformed( ActionEvent e ) {
        JFileChooser chooser = new JFileChooser();
        boolean isDir = getProperty() instanceof DirectoryProperty;
        boolean isMultiLine = ((MultiLineTextProperty) getProperty()).isMultiValue();
        if(isDir) {
            if(isMultiLine) {
                chooser.setDialogTitle( MsgAdmin.getInstance().getMsg( "filechooser.add.directory") );
            } else {
                chooser.setDialogTitle( MsgAdmin.getInstance().getMsg( "filechooser.set.directory") );
            }
        } else {
            if(isMultiLine) {
                chooser.setDialogTitle( MsgAdmin.getInstance().getMsg("filechooser.add.file") );
            } else {
                chooser.setDialogTitle( MsgAdmin.getInstance().getMsg("filechooser.set.file") );
            }
        }
        chooser.setDialogType( JFileChooser.OPEN_DIALOG );
        if( isDir ) {
            chooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
        } else {
            // Properties that are not DirectoryProperty allow selecting files and directories.
            chooser.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );
        }

        // Single values only: the chooser opens at the nearest existing ancestor of the typed
        // path. Example: "/data/rpt/x.rpt" with only "/data" existing opens "/data". An empty path
        // has no parent, so the chooser default is kept.
        if(!isMultiLine) {
            File current = new File(getTextValue());
            while(!current.exists() && current.getParentFile() != null) {
                current = current.getParentFile();
            }
            if(current.exists() && current.isDirectory()) {
                chooser.setCurrentDirectory(current);
            }
        }

        chooser.setMultiSelectionEnabled( false );
        int retval = chooser.showDialog( this, MsgAdmin.getInstance().getMsg("filechooser.select") );
        // Read before the switch but used only on approve.
        File selectedFile = chooser.getSelectedFile();

        switch( retval ) {
            case JFileChooser.APPROVE_OPTION:
                if(!isMultiLine) {
                    // Directories get a trailing separator, e.g. "/data" becomes "/data/".
                    textField.setText( selectedFile.getPath() + (selectedFile.isDirectory() ? File.separator : "") );
                } else {
                    // Multiple values are appended with ",\n", without a leading separator when
                    // the field is empty. Example: "a" plus directory "/b" gives "a,\n/b/".
                    String currentValue = getTextValue().trim();
                    if(!currentValue.isEmpty()) {
                        currentValue+=",\n";
                    }
                    currentValue+=selectedFile.getPath() + (selectedFile.isDirectory() ? File.separator : "");
                    textField.setText( currentValue );
                }
                // Writes the property directly. It does not call valueChanged or notifyChanged.
                getProperty().setValue( getTextValue() );
                break;
        }
    }

    @Override
    protected Serializable getEditorValue() {
        return getTextValue();
    }

    @Override
    protected JComponent createEditor2() {
        return createTextField();
    }
}
