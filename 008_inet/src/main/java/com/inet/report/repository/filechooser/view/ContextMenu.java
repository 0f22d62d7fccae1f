/*
 * Builds a popup menu of four resource actions and keeps their enabled states in step with the
 * selection that the shared ChooserState reports. The constructor creates each action from that
 * state, adds it as a menu item, then registers a FileSelectionListener; each selection change
 * recomputes enablement from the resources' permission bits, and folder changes are ignored.
 */
package com.inet.report.repository.filechooser.view;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.filechooser.ChooserState;
import com.inet.report.repository.filechooser.FileSelectionListener;
import com.inet.report.repository.filechooser.actions.CopyAction;
import com.inet.report.repository.filechooser.actions.DeleteResourceAction;
import com.inet.report.repository.filechooser.actions.MoveAction;
import com.inet.report.repository.filechooser.actions.RenameAction2;

import javax.swing.JPopupMenu;

public class ContextMenu extends JPopupMenu {

	private ChooserState context;
	private RenameAction2 renameAction;
	/**
	 * Holds a CopyAction, as deleteAction holds a MoveAction and createFolderAction a
	 * DeleteResourceAction; the listener enables these three by one rule.
	 */
	private CopyAction moveAction;
	private MoveAction deleteAction;
	private DeleteResourceAction createFolderAction;
	
	/**
	 * A <code>ContextMenu</code> offers the actions for the selected resources.
	 * 
	 * @param context
	 *            the current filechooser state
	 */
	public ContextMenu(ChooserState context) {
		renameAction = new RenameAction2(context);
		add(renameAction);
		moveAction = new CopyAction(context);
		add(moveAction);
		deleteAction = new MoveAction(context);
		add(deleteAction);
		createFolderAction = new DeleteResourceAction(context);
		add(createFolderAction);
		// Must be set before registerListener, which reads this field to attach the listener.
		this.context = context;
		registerListener();
	}

	private void registerListener() {
		context.addFolderListener(new FileSelectionListener() {

			public void onSelectionChanged(DavResource... resources) {
				// A null or empty array, or a null first element, disables all four actions.
				if (resources == null || resources.length == 0 || resources[0] == null) {
					renameAction.setEnabled(false);
					moveAction.setEnabled(false);
					deleteAction.setEnabled(false);
					createFolderAction.setEnabled(false);
				} else {
					// permission bits: 2 = write, 4 = delete
					if(resources.length==1){
						DavResource r = resources[0];
						// Rename needs only the write bit; the other three need write and delete,
						// each also gated by the popup's own enabled state.
						renameAction.setEnabled(isEnabled() && (r.getPermission() & 2)>0);
						moveAction.setEnabled(isEnabled() && (r.getPermission() & 2)>0 && (r.getPermission() & 4) > 0);
						deleteAction.setEnabled(isEnabled() && (r.getPermission() & 2)>0 && (r.getPermission() & 4) > 0);
						createFolderAction.setEnabled(isEnabled() && (r.getPermission() & 2)>0 && (r.getPermission() & 4) > 0);
					}else{
						// Starting from 7 and AND-ing every resource's bits keeps only the
						// permissions all of them share: bits 7 and 3 give 3, so the delete bit is
						// gone and the three actions are disabled.
						int permission=7;
						for (int i = 0; i < resources.length; i++) {
							DavResource r = resources[i];
							permission&=r.getPermission();
						}
						
						// Rename is never offered for more than one resource.
						renameAction.setEnabled(false);
						moveAction.setEnabled(isEnabled() && (permission & 2)>0 && (permission & 4) > 0);
						deleteAction.setEnabled(isEnabled() && (permission & 2)>0 && (permission & 4) > 0);
						createFolderAction.setEnabled(isEnabled() && (permission & 2)>0 && (permission & 4) > 0);
					}
				
				}
			}

			@Override
			public void onFolderChanged(DavFolder folder) {
				
			}
		});
	}

}
