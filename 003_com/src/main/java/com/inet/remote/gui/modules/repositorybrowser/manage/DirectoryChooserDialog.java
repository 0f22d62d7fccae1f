package com.inet.remote.gui.modules.repositorybrowser.manage;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.directorytree.RepositoryDirectoryPane;
import com.inet.report.repository.Folder;

import echopointng.LabelEx;

import java.util.HashMap;
import java.util.Map;

import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.layout.GridLayoutData;

/**
 * Dialog to choose a directory.
 */
public class DirectoryChooserDialog extends InputDialog
{

    private RepositoryDirectoryPane directoryTree;

    private LabelEx messageOutputField;

    private MessageBundle messages;

    private LabelEx initValueOutputField;

    private TextField nameField;

    /**
     * Creates a new instance of the dialog.
     * 
     * @param title Title for the dialog.
     * @param message Message to show.
     * @param initValueMessage Message for {@link InputDialog#getInitValue()}.
     * @param messages {@link MessageBundle} to use.
     * @param initValue Initial name to use or <code>null</code>.
     * @param validator {@link Validator} to check the changes.
     */
    public DirectoryChooserDialog(String title, String message, String initValueMessage, MessageBundle messages,
                                  String initValue, Validator validator)
    {
        // The superclass constructor has already called buildContent, so the fields used below
        // exist by the time this runs.
        super(title, message, initValue, validator);
        this.messages = messages;
        // The message is set here, not in buildContent, because buildContent runs before the
        // constructor stores its own fields.
        messageOutputField.setText(message);
        if (initValueMessage != null)
        {
            // The label only exists when initValue was non-null. With a null initial value there
            // is nothing to set.
            if (initValueOutputField != null)
            {
                initValueOutputField.setText(initValueMessage);
            }
        }
    }

    /**
     * Returns a {@link Map}:
     * <ul>
     * <li>"name": holds the name as {@link String}</li>
     * <li>"path": holds the selected {@link Folder}</li>
     * </ul>
     * 
     * @return {@link Map}.
     */
    @Override
    protected Object getValue()
    {
        Map<String, Object> map = new HashMap<String, Object>();
        // "path" is always present. "name" is added only when the name field was built.
        map.put("path", directoryTree.getSelectedRepository());
        if (nameField != null)
        {
            // The name is trimmed, so a name made only of blanks becomes the empty string.
            map.put("name", nameField.getText().trim());
        }
        return map;
    }

    @Override
    protected void buildContent(ContentPane contentPane)
    {
        String initValue = getInitValue();

        // The top area is 60 high when the name row is shown, and 30 otherwise.
        SplitPane splitPane = new SplitPane(5, new Extent(
                                                                                                   initValue == null ? 30
                                                                                                                       : 60));

        Grid grid = new Grid(2);
        grid.setInsets(new Insets(5, 0, 5, 5));
        GridLayoutData layoutData = new GridLayoutData();
        layoutData.setColumnSpan(2);
        messageOutputField = new LabelEx();
        messageOutputField.setIntepretNewlines(true);
        messageOutputField.setLayoutData(layoutData);
        grid.add(messageOutputField);

        if (initValue != null)
        {
            initValueOutputField = new LabelEx();
            initValueOutputField.setIntepretNewlines(false);
            grid.add(initValueOutputField);

            nameField = new TextField();
            nameField.setText(initValue);
            nameField.setWidth(new Extent(98, Extent.PERCENT));
            grid.add(nameField);
        }

        splitPane.add(grid);

        // messages is still null here, because buildContent runs inside the superclass constructor
        // before this.messages is assigned.
        directoryTree = new RepositoryDirectoryPane(null, false, messages);
        splitPane.add(directoryTree.getTree());

        directoryTree.expandToLevel(2);

        contentPane.add(splitPane);
    }

    @Override
    protected Extent getPaneHeight()
    {
        return new Extent(400, Extent.PX);
    }

    /**
     * Sets a default {@link Folder}
     * 
     * @param rep the folder to select
     */
    public void setRepository(Folder rep)
    {
        // The folder is passed as both arguments of onRepositoryAction.
        directoryTree.onRepositoryAction(rep, rep);
    }

}
