/*
 * Edits a file or directory property as a text box, which may hold several comma-separated
 * entries, next to a folder button that opens a file chooser. The text box is built in
 * createTextComponent and kept in a field, so getEnteredValue and the chooser handler both read
 * it. The property type decides whether only directories can be picked. The property's multi-value
 * flag decides whether a pick replaces the text or is appended to it. A confirmed pick writes the
 * resulting text straight back into the property.
 */
package com.inet.report.configuration.renderer;

import com.inet.lib.swing.ButtonFactory;
import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.properties.DirectoryProperty;
import com.inet.report.config.structure.model.properties.FileProperty;
import com.inet.report.config.structure.model.properties.MultiLineTextProperty;
import com.inet.report.configuration.icons.ConfigIcons;
import com.inet.report.configuration.util.CommaLineBreakKeyAdapter;
import com.inet.report.configuration.util.FormattedTextBox;
import com.inet.report.configuration.view.CategoryView;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;

/**
 * The renderer for the file property {@link FileProperty}. Renderes the file entries as
 * textarea.
 * 
 * @see FormattedTextBox
 * 
 */
public class FileAndDirectoryRenderer extends AbstractInputBoxRenderer<String> implements ActionListener
{

    /**
     * Set by createTextComponent and null until that method has run.
     */
    private FormattedTextBox textBox;

    /**
     * Creates a new renderer
     * 
     * @param property the property to render
     * @param presenter The parent presenter
     */
    public FileAndDirectoryRenderer(FileProperty property, CategoryView.Presenter presenter)
    {
        super(property, presenter);
    }

    /**
     * Creates a new renderer
     * 
     * @param property the property to render
     * @param presenter The parent presenter
     */
    public FileAndDirectoryRenderer(DirectoryProperty property, CategoryView.Presenter presenter)
    {
        super(property, presenter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected FormattedTextBox createTextComponent()
    {
        // Both accepted property types are cast to MultiLineTextProperty, here and in createButton
        // and actionPerformed, to read the multi-value flag.
        boolean multiValue = ((MultiLineTextProperty) getProperty()).isMultiValue();
        textBox = new FormattedTextBox(multiValue);
        textBox.addKeyListener(new CommaLineBreakKeyAdapter());
        textBox.setText(getProperty().getValue());
        return textBox;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getEnteredValue()
    {
        return textBox.getText();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Component createButton()
    {
        // The renderer itself handles the click, through actionPerformed.
        JButton btn = ButtonFactory.createPlainButton(ConfigIcons.getIcon("button_folder_16.png"));
        btn.addActionListener(this);
        boolean directory = getProperty() instanceof DirectoryProperty;
        boolean multiValue = ((MultiLineTextProperty) getProperty()).isMultiValue();
        // The tooltip is one of four message keys, chosen by directory versus file and by add
        // (multi value) versus set (single value); the dialog title below uses the same choice.
        if (directory)
        {
            if (multiValue)
            {
                btn.setToolTipText(MsgAdmin.getInstance().getMsg("filechooser.add.directory"));
            }
            else
            {
                btn.setToolTipText(MsgAdmin.getInstance().getMsg("filechooser.set.directory"));
            }
        }
        else
        {
            if (multiValue)
            {
                btn.setToolTipText(MsgAdmin.getInstance().getMsg("filechooser.add.file"));
            }
            else
            {
                btn.setToolTipText(MsgAdmin.getInstance().getMsg("filechooser.set.file"));
            }
        }
        return btn;
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed(ActionEvent e)
    {
        JFileChooser fc = new JFileChooser();
        boolean directory = getProperty() instanceof DirectoryProperty;
        boolean multiValue = ((MultiLineTextProperty) getProperty()).isMultiValue();
        if (directory)
        {
            if (multiValue)
            {
                fc.setDialogTitle(MsgAdmin.getInstance().getMsg("filechooser.add.directory"));
            }
            else
            {
                fc.setDialogTitle(MsgAdmin.getInstance().getMsg("filechooser.set.directory"));
            }
        }
        else
        {
            if (multiValue)
            {
                fc.setDialogTitle(MsgAdmin.getInstance().getMsg("filechooser.add.file"));
            }
            else
            {
                fc.setDialogTitle(MsgAdmin.getInstance().getMsg("filechooser.set.file"));
            }
        }
        fc.setDialogType(JFileChooser.OPEN_DIALOG);
        if (directory)
        {
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        }
        else
        {
            // A file property may pick both files and directories; only a directory property is
            // restricted to directories.
            fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        }
        // For a single value, the chooser starts near the current entry by walking up parents
        // until a path exists. For example, "/data/out/x.pdf" with only "/data" present ends at
        // "/data". An empty entry does not exist and has no parent, so no start directory is set.
        if (!multiValue)
        {
            File f = new File(getEnteredValue());
            while (!f.exists())
            {
                if (f.getParentFile() != null)
                {
                    f = f.getParentFile();
                }
                else
                {
                    break;
                }
            }
            if ((f.exists()) && (f.isDirectory()))
            {
                fc.setCurrentDirectory(f);
            }
        }
        // Even multi-value properties pick one entry per dialog, and each pick is appended.
        fc.setMultiSelectionEnabled(false);
        int ret = fc.showDialog(this, MsgAdmin.getInstance().getMsg("filechooser.select"));
        File selected = fc.getSelectedFile();
        switch (ret)
        {
            case JFileChooser.APPROVE_OPTION :
                if (!multiValue)
                {
                    // Replaces the whole text. A directory gets a trailing separator, so choosing
                    // /tmp gives "/tmp/" on a Unix-like system.
                    textBox.setText(selected.getPath() + (selected.isDirectory() ? File.separator : ""));
                }
                else
                {
                    // For example, text "/a/b.txt" plus a picked directory /c gives
                    // "/a/b.txt,\n/c/"; with empty text the result is just "/c/".
                    String text = getEnteredValue().trim();
                    if (!text.isEmpty())
                    {
                        text += ",\n";
                    }
                    String separator = (selected.isDirectory() ? File.separator : "");
                    text += selected.getPath() + separator;
                    textBox.setText(text);
                }
                // Runs only on approval, since cancel or error falls out of the switch. The
                // property receives the text box content directly, not through
                // BaseRenderer.setValue.
                this.getProperty().setValue(getEnteredValue());
        }
    }
}
