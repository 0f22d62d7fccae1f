/*
 * Tells the user which ancestor folder defines the permissions that apply to a folder and offers
 * either to copy them or to start new ones. showParentPermission finds that ancestor, stores it in
 * the folder field and fills in the localized message and button texts. The two button listeners
 * then hand either that ancestor's permission object or null to the FolderPermissionsPane.
 */
package com.inet.remote.gui.modules.repositorybrowser;

import com.inet.permissions.url.PermissionUrlObject;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.repositorybrowser.manage.FolderPermissionsPane;
import com.inet.report.repository.CCFolder;

import echopointng.LabelEx;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Column;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.layout.ColumnLayoutData;

public class ParentPermissionPanel extends Column {
  /**
   * Holds the ancestor whose permissions are shown; the copy button reads from it, so
   * showParentPermission has to run before that button is clicked.
   */
  private CCFolder folder = null;
  private final Button    newButton;
  private final Button    copyButton;
  private final LabelEx   messageLabel;


  /**
   * The label sits above a centered row with the copy and new buttons; all three start without
   * text, which showParentPermission supplies.
   */
  public ParentPermissionPanel(final FolderPermissionsPane pane) {
    setInsets(new Insets(0, 35));
    ColumnLayoutData layoutData = new ColumnLayoutData();
    messageLabel = new LabelEx();
    messageLabel.setIntepretNewlines(true);
    messageLabel.setLineWrap(true);
    messageLabel.setLayoutData(layoutData);
    add(messageLabel);

    Row row = new Row();
    row.setInsets(new Insets(20));
    row.setLayoutData(layoutData);
    row.setAlignment(Alignment.ALIGN_CENTER);
    row.setCellSpacing(new Extent(10, Extent.PX));
    add(row);
    copyButton = new Button();
    row.add(copyButton);
    newButton = new Button();
    row.add(newButton);
    copyButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        pane.updatePermissions(folder.getFolderPermissions().getPermissionUrlObject());
      }
    });
    newButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        pane.updatePermissions((PermissionUrlObject)null);
      }
    });

  }

  public void showParentPermission(Msg msg, CCFolder folder) {
    this.folder = folder;
    CCFolder parent = folder;
    // Walks upward from the direct parent and stops at the first ancestor that has its own
    // permission object or is a repository root; if none matches, folder keeps the folder that was
    // passed in.
    while((parent = parent.getParent()) != null) {
      if(parent.getFolderPermissions().getPermissionUrlObject() != null || parent.isRootOfSomeRepository()) {
        this.folder = parent;
        break;
      }
    }
    String relativePath;
    String value = this.folder.getName();
    parent = this.folder;
    // Every ancestor name is prefixed in turn: for ancestor b under a under a root named r, value
    // becomes r/a/b and relativePath /r/a/b.
    while((parent = parent.getParent()) != null) {
      value = parent.getName() + "/" + value;
    }
    relativePath = "/" + value;
    messageLabel.setText(msg.getMsg("permission.right.definedInParent", relativePath));
    copyButton.setText(msg.getMsg("permission.right.definedInParent.copy"));
    newButton.setText(msg.getMsg("permission.right.definedInParent.new"));
  }

}
