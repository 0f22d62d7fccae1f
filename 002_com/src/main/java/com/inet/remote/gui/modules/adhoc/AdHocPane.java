package com.inet.remote.gui.modules.adhoc;

import com.inet.adhoc.base.AHConfigBase;
import com.inet.adhoc.base.AHHelpProvider;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableBoolean;
import com.inet.adhoc.io.IRequestHandlerFactory;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.RequestFactory;
import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.echo2.PreventSelectionSplitPane;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.adhoc.components.PasswordPromptDialog;
import com.inet.remote.gui.style.AdHocStyle;
import com.inet.report.permissions.WebUserInfoFactory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Locale;

import javax.management.ServiceNotFoundException;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * This {@link ContentPane} contains the AdHoc widget.
 */
public class AdHocPane extends ContentPane {
    private AdhocWorkspace viewer;

    private AdHocPreviewPanel navigator;

    private SplitPane splitPane;

    /**
     * Separator position that is restored when the preview area is collapsed and a page change occurs.
     */
    private int defaultSeparatorPosition = 350;

    private final MessageBundle messages;

    /**
     * Creates a new Ad Hoc rendering widget with a navigation preview on the left.<br>
     * A listener on the created Ad Hoc widget is registered to handle ActionEvents. The events ACTION_SHOW and
     * ACTION_FINISH will cause to refresh the navigation preview. If the Ad Hoc widget returns a password needed flag
     * in the response it will create a password dialog
     * @param factory a factory implementation to create IRequestHandler objects
     * @param helpProvider the help provider to access AdHoc help files from
     * @param messages the localized messages object
     */
    public AdHocPane(IRequestHandlerFactory factory, AHHelpProvider helpProvider, MessageBundle messages) {
        this.messages = messages;
        RequestFactory requestFactory = new RequestFactory();
        ApplicationInstance app = ApplicationInstance.getActive(); // can be null
        Locale locale = app == null ? Locale.getDefault() : app.getLocale();
        AHConfigBase base;
        try {
            base =
                    new AHConfigBase(factory.createRequestHandler(locale, WebUserInfoFactory.getSessionWebUserInfo()),
                                     requestFactory);
            base.setHelpProvider(helpProvider);
        } catch (ServiceNotFoundException e) {
            // the AdHoc service is not available
            add(new MessageDialog("Ad Hoc Reporting", "Ad Hoc Reporting is currently disabled on this server",
                                  2));
            return;
        }
        splitPane = new PreventSelectionSplitPane();
        splitPane.setOrientation(6);
        splitPane.setStyleName(AdHocStyle.splitViewer.getName());
        splitPane.setSeparatorPosition(new Extent(0, Extent.PX));
        splitPane.setRenderId("viewerSplitPane");

        viewer = new AdhocWorkspace(base, messages, splitPane);
        viewer.setLocale(locale);
        viewer.getNavigationBar().getLayoutData().setHeightComponent(splitPane); // depends on separator position

        navigator = new AdHocPreviewPanel(messages, splitPane, viewer);
        splitPane.add(navigator);
        splitPane.add(viewer);
        splitPane.setResizable(true);
        add(splitPane);
        addListeners();
    }

    /**
     * @return the viewer
     */
    public AdhocWorkspace getViewer() {
        return viewer;
    }

    private void addListeners() {
        viewer.setExternalListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String actionCommand = e.getActionCommand();
                // server response received
                IResponse response = (IResponse)e.getSource();
                if ("ACTION_SHOW".equals(actionCommand) || "ACTION_FINISH".equals(actionCommand)) {
                    // Report is now visible
                    if (viewer.getPage(PageType.Report).getUserChoices() == null) {
                        return;
                    }
                    HashMap properties = response.getProperties();
                    if (properties != null && properties.containsKey("KEY_PASSWORD_REQUIRED")) {
                        XMLSerializable passwordRequired =
                                (XMLSerializable)properties.get("KEY_PASSWORD_REQUIRED");
                        XMLSerializable dsName =
                                (XMLSerializable)properties.get("KEY_DATASOURCE_NAME");
                        if (passwordRequired instanceof XMLSerializableBoolean) {
                            if (((XMLSerializableBoolean)passwordRequired).getValue()) {
                                String ds = dsName != null ? dsName.toString() : "---";
                                new PasswordPromptDialog(ds, viewer, messages);
                            }
                        }
                    }
                    navigator.refresh();
                }
            }
        });
        viewer.addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                String prop = evt.getPropertyName();
                boolean pageChanged = "PROP_PAGE_CHANGE".equals(prop);
                boolean userDataCleaned =
                        "PROP_USER_DATA_CHANGE".equals(prop) && evt.getOldValue() == PageType.Report;
                if (pageChanged || userDataCleaned) {
                    setTitle(viewer.getTitleText());
                }
                // if the page changed but the preview area is not visible, show the preview again
                if (pageChanged && splitPane.getSeparatorPosition().getValue() <= 50) {
                    splitPane.setSeparatorPosition(new Extent(defaultSeparatorPosition));
                }
            }
        });
    }

    /**
     * Set the title of the default window
     * @param title the new title
     */
    protected void setTitle(String title) {
        ApplicationInstance.getActive().getDefaultWindow().setTitle(title);
    }

    /**
     * Initialize the connection.
     */
    public void connect() {
        if (viewer != null) {
            viewer.sendInitRequest();
        }
    }

}
