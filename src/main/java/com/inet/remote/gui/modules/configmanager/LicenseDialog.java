/*
 * Shows a modal dialog in which the user picks the default or the plus trial license and records
 * the choice for the caller. The constructor builds and displays the dialog at once. OK stores 1
 * or 2 from the selected radio button, Cancel stores 0, and both close the window. A caller passes
 * a window listener and reads `getSelectedChoice` when the dialog closes.
 */
package com.inet.remote.gui.modules.configmanager;

import com.inet.remote.gui.i18n.MessageBundle;

import echopointng.LabelEx;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.RadioButton;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.button.ButtonGroup;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.webcontainer.ContainerContext;

/**
 * Dialog to choose at Trial registration Plus or Default licence
 */
public class LicenseDialog {

    /**
     * Stays 0 if the window is closed by its own close control, since only the two buttons assign
     * it.
     */
    private int selectedChoice = 0;

    private ButtonGroup choiceGroup;
    private RadioButton defaultChoice;
    private RadioButton plusChoice;

    /**
     * Constructor for Trialchooser Dialog
     * Force a Trial Choice by not giving a close listener!
     * 
     * @param bundle translations for the dialog texts
     * @param closeListener optional, allow to add Close Listener to this Dialog
     */
    public LicenseDialog(MessageBundle bundle, WindowPaneListener closeListener) {

        // OK and Cancel texts come from the GUI's own resources, separate from the bundle passed
        // in for the dialog texts.
        MessageBundle nativeBundle = new MessageBundle(ApplicationInstance.getActive().getLocale(), "com.inet.remote.gui.i18n.LanguageResources");

        final WindowPane windowpane = new WindowPane(bundle.getText("trialchooser.title"), new Extent(500), new Extent(300));
        windowpane.setModal(true);
        windowpane.setResizable(true);
        windowpane.setDefaultCloseOperation(WindowPane.DISPOSE_ON_CLOSE);
        windowpane.setInsets(new Insets(10));

        // Spans both grid columns; used for the introduction and the button row.
        GridLayoutData longTextInGrid = new GridLayoutData();
        longTextInGrid.setColumnSpan(2);

        GridLayoutData radioButtonLayoutData = new GridLayoutData();
        radioButtonLayoutData.setAlignment(new Alignment(Alignment.LEFT,Alignment.TOP));

        // Two columns: each radio button sits in the first, with its explanation beside it in the
        // second.
        Grid grid = new Grid(2);
        grid.setInsets(new Insets(5));
        grid.setWidth(new Extent(100,Extent.PERCENT));
        grid.setHeight(new Extent(100,Extent.PERCENT));

        // "<br>" markers become newlines, which the label then shows as line breaks.
        LabelEx introduction = new LabelEx(bundle.getText("trialchooser.subtitle").replace("<br>", "\n"));
        introduction.setIntepretNewlines(true);
        introduction.setLayoutData(longTextInGrid);
        grid.add(introduction);

        choiceGroup = new ButtonGroup();
        defaultChoice = new RadioButton(bundle.getText("trialchooser.choice.default"));
        defaultChoice.setLineWrap(false);
        defaultChoice.setLayoutData(radioButtonLayoutData);
        defaultChoice.setGroup(choiceGroup);
        // Preselected, so OK with no change yields the default choice.
        defaultChoice.setSelected(true);
        grid.add(defaultChoice);
        
        // The surrounding "<html>" tags are stripped so the text shows as plain wrapped text.
        LabelEx defaultUseDisclision = new LabelEx(bundle.getText("trialchooser.information.default").replace("<html>", "").replace("</html>", ""));
        defaultUseDisclision.setLineWrap(true);
        defaultUseDisclision.setIntepretNewlines(true);
        grid.add(defaultUseDisclision);

        plusChoice = new RadioButton(bundle.getText("trialchooser.choice.plus"));
        plusChoice.setLineWrap(false);
        plusChoice.setLayoutData(radioButtonLayoutData);
        plusChoice.setGroup(choiceGroup);
        grid.add(plusChoice);

        LabelEx plusUseDisclision = new LabelEx(bundle.getText("trialchooser.information.plus").replace("<html>", "").replace("</html>", ""));
        plusUseDisclision.setLineWrap(true);
        plusUseDisclision.setIntepretNewlines(true);
        grid.add(plusUseDisclision);

        Row buttonRow = new Row();
        buttonRow.setAlignment(Alignment.ALIGN_CENTER);
        buttonRow.setCellSpacing(new Extent(5));
        buttonRow.setLayoutData(longTextInGrid);
        grid.add(buttonRow);

        // Added before the buttons exist; both buttons close via `userClose`, so a registered
        // listener sees the close after `selectedChoice` is set.
        if (closeListener != null) {
            windowpane.addWindowPaneListener(closeListener);
        }

        Button okButton = new Button(nativeBundle.getText("gui.label.ok"));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	selectedChoice = 0;
            	// Because the group keeps one button selected and the default starts selected, OK
            	// normally yields 1 or 2.
            	if( defaultChoice.isSelected() ) selectedChoice = 1;
            	else if( plusChoice.isSelected() ) selectedChoice = 2;
                windowpane.userClose();
            }
        });
        Button cancelButton = new Button(nativeBundle.getText("gui.label.cancel"));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                selectedChoice = 0;
                windowpane.userClose();
            }
        });
        
		ApplicationInstance app = ApplicationInstance.getActive();
		ContainerContext containerContext = (ContainerContext)app.getContextProperty(ContainerContext.CONTEXT_PROPERTY_NAME);
		// Client browser platform string sent to the web container; it decides the button order
		// below.
		String osSignature = containerContext.getClientProperties().getString("navigatorPlatform");
		
		// On Windows clients OK comes first, otherwise Cancel comes first.
		if (osSignature.toLowerCase().startsWith("win")) {
			buttonRow.add(okButton);
			buttonRow.add(cancelButton);
		} else {
			// not for windows
			buttonRow.add(cancelButton);
			buttonRow.add(okButton);
		}

        windowpane.add(grid);

        app = ApplicationInstance.getActive();
        // Added to the content of the application's default window and made visible here, so
        // creating the object is enough to show the dialog.
        app.getDefaultWindow().getContent().add(windowpane);
        app.setFocusedComponent(defaultChoice);
        windowpane.setVisible(true);
    }

    /**
     * Getter for the Selected Choice
     * 
     * @return 0=no Choice, 1=DefaultChoice, 2=PlusChoice
     */
	public int getSelectedChoice() {
		return selectedChoice;
	}
	
}
