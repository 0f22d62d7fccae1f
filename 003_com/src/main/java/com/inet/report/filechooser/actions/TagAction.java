/*
 * Lets the user edit the keywords of the selected files in a KeywordDialog and writes them back
 * file by file. actionPerformed picks a parent component and returns early without a selection. It
 * builds a ResultHandler that commits the KeywordArea's input on the event thread, applies each
 * file's tags and fires a files-selected event. The handler returns an access-denied message
 * naming files whose keywords could not be set, and truncateText wraps and shortens that name
 * list.
 */
package com.inet.report.filechooser.actions;

import com.inet.report.filechooser.i18n.Messages;
import com.inet.report.filechooser.keywords.KeywordArea;
import com.inet.report.filechooser.manage.KeywordDialog;
import com.inet.report.filechooser.manage.ResultHandler;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.selection.SelectionModel;
import com.inet.report.filechooser.structure.FileStructure;
import com.inet.report.filechooser.utils.FileChooserUtils;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class TagAction extends AbstractAction
{

    private static final long serialVersionUID = 1L;

    /**
     * Chunk width that truncateText uses for inserting line breaks.
     */
    private static final int TEXT_LENGTH = 70;

    final SelectionModel selectionModel;

    final FileStructure folderStructure;

    /**
     * @param selectionModel the model for the selected items.
     * @param folderStructure the folder structure.
     */
    public TagAction(SelectionModel selectionModel, FileStructure folderStructure)
    {
        this.selectionModel = selectionModel;
        this.folderStructure = folderStructure;
    }

    @Override
    public Object getValue(String key)
    {
        if ("ShortDescription".equals(key))
        {
            return Messages.getMsg("action.tagging.tooltip");
        }
        if ("Name".equals(key))
        {
            return Messages.getMsg("action.tagging.name");
        }
        if ("SmallIcon".equals(key))
        {
            return FileChooserUtils.getIcon("tag_16.gif");
        }
        // The accelerator is the menu shortcut mask plus K.
        if (Action.ACCELERATOR_KEY.equals(key))
        {
            return KeyStroke.getKeyStroke(KeyEvent.VK_K,
                                          Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
        }
        return super.getValue(key);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();
        Component parentComponent = (Component)source;
        // For an item in a popup menu, the component that opened the popup becomes the dialog
        // parent; otherwise the source itself is the parent. The source must be a Component, or
        // the cast fails.
        if (parentComponent.getParent() instanceof JPopupMenu)
        {
            parentComponent = ((JPopupMenu)parentComponent.getParent()).getInvoker();
        }
        else
        {
            parentComponent = (Component)source;
        }
        IFile[] files = selectionModel.getFiles();
        // No dialog opens without at least one selected file.
        if (files == null)
        {
            return;
        }
        if (files.length < 1)
        {
            return;
        }


        ResultHandler resultHandler = new ResultHandler()
        {
            @Override
            public String call() throws Exception
            {
                Object retunedValue = getValue();
                // Only a KeywordArea result is processed; any other value makes the handler return
                // null.
                if (getValue() != null && retunedValue instanceof KeywordArea)
                {
                    final KeywordArea keywordArea = (KeywordArea)retunedValue;

                    // submitInput runs on the event dispatch thread, and invokeAndWait blocks
                    // until it finishes before the tags are read.
                    SwingUtilities.invokeAndWait(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            keywordArea.submitInput();
                        }
                    });

                    StringBuilder uneditableFileNames = new StringBuilder();
                    boolean firstFileFaulty = true;

                    // The selection is read again here, so the files selected at this moment are
                    // the ones processed.
                    for (IFile file : selectionModel.getFiles())
                    {
                        List<String> keywords = keywordArea.getTagsForFile(file);
                        // A null tag list leaves that file unchanged. A false return from
                        // setKeywords adds its name to the comma-separated list, with no comma
                        // before the first name.
                        if (keywords != null)
                        {
                            if (!file.setKeywords(keywords))
                            {
                                if (firstFileFaulty)
                                {
                                    uneditableFileNames.append(file.getName());
                                    firstFileFaulty = false;
                                }
                                else
                                {
                                    uneditableFileNames.append(", " + file.getName());
                                }
                            }
                        }
                    }

                    // The event is fired after all files are processed, whether or not some of
                    // them failed.
                    folderStructure.fireFilesSelected(this, selectionModel.getFolder(), selectionModel.getFiles());

                    // A non-empty list yields the access-denied message followed by the truncated
                    // names; otherwise the handler returns null.
                    if (uneditableFileNames.toString().length() > 0)
                    {
                        return Messages.getMsg("action.tagging.error.accessDenied") + "\n" + truncateText(uneditableFileNames)
                                + "\n\n";
                    }
                }
                return null;
            }
        };

        new KeywordDialog(Messages.getMsg("action.tagging.head"), Messages.getMsg("action.tagging.text"),
                          parentComponent, resultHandler, selectionModel);

    }

    /**
     * Edits the given builder in place. While the remaining count exceeds 70, a newline goes in at
     * index TEXT_LENGTH * addedNewlines + addedNewlines. For 150 characters, newlines go in at 71
     * and then 142; the remainder falls to 10 and the loop ends.
     */
    final String truncateText(StringBuilder uneditableFileNames)
    {
        int length = uneditableFileNames.length();
        int addedNewlines = 1;

        while (length > TEXT_LENGTH)
        {
            uneditableFileNames.insert(TEXT_LENGTH * addedNewlines + addedNewlines, "\n");
            length = length - TEXT_LENGTH;

            // The fourth break, at index 284, deletes the rest of the text and appends "\n...";
            // this happens only for inputs longer than 280 characters. Later passes insert and
            // delete at the same index and leave the same result.
            if (addedNewlines < 4)
            {
                addedNewlines++;
            }
            else
            {
                uneditableFileNames.delete(TEXT_LENGTH * addedNewlines + addedNewlines, uneditableFileNames.length());
                uneditableFileNames.append("\n...");
            }
        }

        return uneditableFileNames.toString();
    }




}
