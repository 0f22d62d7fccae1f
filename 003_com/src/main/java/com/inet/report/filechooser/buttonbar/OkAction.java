/*
 * Runs the check behind the dialog's OK button: the action keeps the dialog context that ButtonBar
 * hands over, and each click passes a new SelectionTask to LockPane.call. That task reads these
 * fields through its owner reference to validate the selection and record the result.
 */
package com.inet.report.filechooser.buttonbar;

import com.inet.guilib.LockPane;
import com.inet.report.filechooser.filter.FileFilterModel;
import com.inet.report.filechooser.state.StateInformation;
import com.inet.report.filechooser.utils.FileChooserUtils;

import java.awt.event.ActionEvent;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

import com.inet.report.filechooser.model.ILocation;

/**
 * Action for OK button
 *
 */
class OkAction extends AbstractAction {

   private static final long serialVersionUID = 1L;

   final StateInformation stateInformation;
   
   final TreeSet<ILocation> locations;
   
   final FileFilterModel filterModel;
   
   /**
    * When true, SelectionTask asks for confirmation before it replaces an existing writable file
    * in save mode.
    */
   final boolean confirmOverwrite;
   
   final JDialog dialog;
   
   final ButtonBar buttonBar;
   
   /**
    * Instantiates a new ok action.
    */
   OkAction(ButtonBar buttonBar, StateInformation stateInformation, TreeSet<ILocation> locations, FileFilterModel filterModel, boolean confirmOverwrite,  JDialog dialog) {
      this.buttonBar = buttonBar;
      this.stateInformation = stateInformation;
      this.locations = locations;
      this.filterModel = filterModel;
      this.confirmOverwrite = confirmOverwrite;
      this.dialog = dialog;
   }
   
   /**
    * (non-Javadoc)
    * 
    * @see javax.swing.AbstractAction#actionPerformed(java.awt.event.ActionEvent)
    */
   public void actionPerformed(ActionEvent e) {
      // The component comes from the event source, and a new task is built on every click, so
      // nothing from an earlier attempt carries over.
      LockPane.call(FileChooserUtils.getComponent(e.getSource()), new SelectionTask(this));
   }
   
}
