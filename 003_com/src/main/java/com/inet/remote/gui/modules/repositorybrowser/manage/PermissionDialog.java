/*
 * Edits the permission set of one folder in a modal dialog and tests the edit before accepting it.
 * The constructor swaps the inherited OK handler for one that saves the editor's XML as the
 * folder's permissions, checks whether the folder is still readable, and then saves the initial
 * XML again. buildContent, called by the InputDialog constructor, creates the PermissionEditor
 * that getValue reads; both the OK handler and the validator see that value. The dialog closes
 * after a successful round trip and a passing validator, or after the user confirms the warning
 * shown when the folder became unreadable.
 */
package com.inet.remote.gui.modules.repositorybrowser.manage;

import com.inet.remote.gui.echo2.MessageDialog;
import com.inet.remote.gui.echo2.PermissionEditor;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.report.permissions.PermissionUrlObject;
import com.inet.report.permissions.ReportPermissionsXml;
import com.inet.report.repository.Folder;
import com.inet.report.repository.permission.FolderPermissions;

import echopointng.LabelEx;

import java.io.IOException;
import java.util.Locale;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

/**
 * Dialog to set permissions for a folder.
 */
public class PermissionDialog extends InputDialog
{

    /**
     * Assigned by buildContent while the InputDialog constructor runs; the field has no
     * initializer, so that assignment survives the rest of construction. Until then it is null,
     * which getValue handles.
     */
    private PermissionEditor valueField;

    /**
     * Folder whose permission set the OK handler saves with the edited permissions and then
     * restores.
     */
    final Folder repository;

    /**
     * Supplies the OK handler's error and warning texts; it is set only after super returns, so
     * buildContent cannot use it.
     */
    final MessageBundle messages;

    /**
     * Creates a new instance of the dialog.
     * 
     * @param title Title for the dialog.
     * @param message Message to show.
     * @param messages {@link MessageBundle} to use
     * @param initValue Initial permissions to use.
     * @param repository {@link Folder} in which changes will be made.
     * @param validator {@link Validator} to check the changes.
     */
    public PermissionDialog(String title, String message, MessageBundle messages, String initValue, Folder repository,
                            Validator validator)
    {
        // The superclass builds the window and calls getPaneHeight and buildContent before the two
        // fields below are assigned.
        super(title, message, initValue, validator);
        this.messages = messages;
        this.repository = repository;
        // Replaces the inherited OK listener, which only validates and closes, with the save,
        // check and restore sequence below.
        setOkListener(new ActionListener()
        {
            // Kept so the closing listener can read the answer the user gave in this warning.
            private MessageDialog removeRightsDialog;

            private boolean closeAfterSave = false;

            @Override
            public void actionPerformed(ActionEvent arg0)
            {
                // Reset on every click, so a result left over from an earlier click cannot close
                // the dialog.
                closeAfterSave = false;
                // save folder permissions
                try
                {
                    // When the folder has no permission set, the whole block is skipped,
                    // closeAfterSave stays false and the dialog remains open.
                    FolderPermissions folderSecurity = repository.getPermissionSet();
                    if (folderSecurity != null)
                    {
                        PermissionUrlObject urlObject = null;
                        try
                        {
                            // A parse failure is only printed; urlObject then stays null and is
                            // still passed to setCachedPermissions below.
                            urlObject = ReportPermissionsXml.fromXmlString(getValue().toString());
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        // Loads the stored permissions, then overrides the cached set with the
                        // edited one before saving.
                        folderSecurity.loadPermissions();
                        folderSecurity.setCachedPermissions(urlObject);
                        // A failed save puts the initial XML back into the cached set and throws,
                        // so the catch below shows the localized error and the dialog stays open.
                        if (!folderSecurity.save(null))
                        {

                            try
                            {
                                urlObject = ReportPermissionsXml.fromXmlString(getInitValue());
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            folderSecurity.loadPermissions();
                            folderSecurity.setCachedPermissions(urlObject);
                            throw new IOException(messages.getMsg("error.permission.save"));
                        }

                        // The edited permissions are stored at this point, so this tests whether
                        // the folder counts as readable under them.
                        if (!repository.isReadable())
                        {
                            // Warns before accepting permissions that make the folder unreadable;
                            // the answer arrives later in windowPaneClosing, after the restore
                            // below has already run.
                            removeRightsDialog = new MessageDialog(messages.getMsg("permission.removerights.title"),
                                                                   messages.getMsg("permission.removerights.msg"),
                                                                   2, 650,
                                                                   new WindowPaneListener()
                                                                  {
                                                                      @Override
                                                                      public void windowPaneClosing(WindowPaneEvent event)
                                                                      {
                                                                          // Only a result of 1 continues; any other answer
                                                                          // leaves the permission dialog open. The validator
                                                                          // runs here because the close path at the end of
                                                                          // actionPerformed is skipped in this case.
                                                                          if (removeRightsDialog != null
                                                                              && removeRightsDialog.getResult() == 1)
                                                                          {
                                                                              Object value = getValue();
                                                                              if (validator != null)
                                                                              {
                                                                                  String errorMsg = validator.validate(value);
                                                                                  if (errorMsg != null)
                                                                                  {
                                                                                      new com.inet.remote.gui.dialogs.MessageDialog(messages.getMsg("gui.label.error"),
                                                                                                        errorMsg,
                                                                                                        2);
                                                                                      return;
                                                                                  }
                                                                              }
                                                                              PermissionDialog.this.getWindow().userClose();
                                                                          }
                                                                      }
                                                                  });
                        }
                        else
                        {
                            // Readable folder: the dialog may close once the initial permissions
                            // are restored and the validator passes.
                            closeAfterSave = true;
                        }

                        try
                        {
                            // This runs in both branches, so the round trip leaves the folder with
                            // its initial permissions saved again, and the edit remains only in
                            // the editor value.
                            urlObject = ReportPermissionsXml.fromXmlString(getInitValue());
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        // restore the original permissions
                        folderSecurity.loadPermissions();
                        folderSecurity.setCachedPermissions(urlObject);
                        if (!folderSecurity.save(null))
                        {
                            throw new IOException(messages.getMsg("error.permission.save"));
                        }
                    }
                }
                catch (Throwable e)
                {
                    // Catches parse, save and any other failure, including the IOExceptions thrown
                    // above, shows the message and keeps the dialog open.
                    new com.inet.remote.gui.dialogs.MessageDialog(messages.getMsg("gui.label.error"), e.getMessage(), 2);
                    closeAfterSave = false;
                }
                if (closeAfterSave)
                {
                    // Same check as the inherited OK listener: an error message is shown and the
                    // window stays open, while null lets it close.
                    Object value = getValue();
                    if (validator != null)
                    {
                        String errorMsg = validator.validate(value);
                        if (errorMsg != null)
                        {
                            new com.inet.remote.gui.dialogs.MessageDialog(messages.getMsg("gui.label.error"), errorMsg, 2);
                            return;
                        }
                    }
                    getWindow().userClose();
                }
            }
        });
    }

    /**
     * Returns the value which will be used to set the permissions.
     * 
     * @return the value of the permission editor, or an empty string.
     */
    @Override
    protected Object getValue()
    {
        // Null only before buildContent has run.
        if (valueField != null)
        {
            try
            {
                // An IOException from the editor yields the empty string, the same as having no
                // editor.
                return valueField.getValue(false);
            }
            catch (IOException e)
            {
                return "";
            }
        }
        return "";
    }

    @Override
    protected void buildContent(ContentPane contentPane)
    {
        SplitPane splitPane = new SplitPane(5, new Extent(30));
        ApplicationInstance app = ApplicationInstance.getActive();
        // The editor gets its own bundle from a different resource base, using the active
        // application's locale, or the JVM default when getActive returns null.
        MessageBundle btmessages = new MessageBundle(app == null ? Locale.getDefault() : app.getLocale(),
                                                     "com.inet.report.config.i18n.LanguageResources");
        valueField = new PermissionEditor(btmessages, 1);
        // Loads the initial permission XML, the same string the OK handler restores.
        valueField.setValue(getInitValue());
        LabelEx messageOutputField = new LabelEx(getMessage());
        messageOutputField.setIntepretNewlines(true);
        splitPane.add(messageOutputField);
        splitPane.add(valueField);
        contentPane.add(splitPane);
    }

    @Override
    protected Extent getPaneHeight()
    {
        // Read by the InputDialog constructor to size the window, so it must not depend on fields
        // this class's constructor sets.
        return new Extent(430, Extent.PX);
    }

}
