package com.inet.remote.gui.modules.repositorybrowser.manage;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.directorytree.RepositoryDirectoryPane;
import com.inet.report.repository.Folder;

import echopointng.LabelEx;
import echopointng.TextFieldEx;

import java.util.HashMap;
import java.util.Map;

import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.SplitPane;

/**
 * Dialog to choose a directory for renaming.
 */
public class RenameDialog extends InputDialog
{

    private RepositoryDirectoryPane directoryTree;

    private LabelEx messageOutputField;

    private LabelEx nameOutputField;

    private TextFieldEx nameField;

    private Map<String, Object> map = new HashMap<String, Object>();

    private MessageBundle messages;

    private static final String NAME = "name";

    private static final String PATH = "path";

    /**
     * Creates a new instance of the dialog.
     * 
     * @param title Title for the dialog.
     * @param message Message to show.
     * @param name Name of the object to rename.
     * @param type Type of the object, shown before the name.
     * @param nameLabel Message for the name.
     * @param messages {@link MessageBundle} to use.
     * @param validator {@link Validator} to check the changes.
     */
    public RenameDialog(String title, String message, String name, String type, String nameLabel,
                        MessageBundle messages, Validator validator)
    {
        // Passing null as the initial value keeps the base class from seeding any text. The real
        // name is filled in below.
        super(title, message, null, validator);
        this.messages = messages;

        // The labels are filled here because buildContent ran during super(), before messages was
        // assigned.
        messageOutputField.setText(message);
        nameOutputField.setText(nameLabel);
        // The name field starts as the type, a space, and the name. For example "Folder" and "a"
        // give "Folder a".
        nameField.setText(type + " " + name);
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
        // The same map instance is reused and overwritten on each call, so callers keeping an
        // earlier result see it change.
        map.put(PATH, directoryTree.getSelectedRepository());
        map.put(NAME, nameField.getText().trim());
        return map;
    }

    @Override
    protected void buildContent(ContentPane contentPane)
    {
        SplitPane nSplitPane = new SplitPane(5, new Extent(30));

        SplitPane mSplitPane = new SplitPane(5, new Extent(30));
        // This horizontal split gives the name label a 120-wide column.
        SplitPane lSplitPane = new SplitPane(3, new Extent(120));

        messageOutputField = new LabelEx();
        messageOutputField.setIntepretNewlines(true);
        nameOutputField = new LabelEx();
        nameField = new TextFieldEx();
        nameField.setWidth(new Extent(98, Extent.PERCENT));
        // messages is still null at this point, because the field is assigned after super()
        // returns.
        directoryTree = new RepositoryDirectoryPane(null, false, messages);

        lSplitPane.add(nameOutputField);
        lSplitPane.add(nameField);
        nSplitPane.add(lSplitPane);

        mSplitPane.add(messageOutputField);
        mSplitPane.add(directoryTree.getTree());

        directoryTree.expandToLevel(2);

        nSplitPane.add(mSplitPane);
        contentPane.add(nSplitPane);
    }

    @Override
    protected Extent getPaneHeight()
    {
        return new Extent(400, Extent.PX);
    }

    /**
     * Sets a default repository.
     * 
     * @param rep the folder to select
     */
    public void setRepository(Folder rep)
    {
        directoryTree.onRepositoryAction(rep, rep);
    }

}
