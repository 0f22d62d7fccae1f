/*
 * Builds the start page, which shows every registered module as a button in a paged row of six,
 * with arrow buttons to page through them and a logout button. getContent creates the layout,
 * keeps the module row and arrow buttons in fields, loads the module IDs and renders the first
 * page through updatePage. The arrow listeners change pageIndex and call updatePage again, which
 * rebuilds only the module row and the arrow states. The page is placed in the application's
 * current template with the header collapsed, and clicking a module expands the header before
 * navigating to that module's path. updatePage relies on fields that only getContent sets, so
 * getContent must run first.
 */
package com.inet.remote.gui.modules.start;

import com.inet.permissions.Permission;
import com.inet.remote.gui.IModule;
import com.inet.remote.gui.MainRemoteApplication;
import com.inet.remote.gui.ModuleManager;
import com.inet.remote.gui.echo2.InetBorderPane;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.template.ContainerFactory;
import com.inet.remote.gui.template.DefaultTemplate;

import echopointng.ContainerEx;

import java.util.ArrayList;
import java.util.Locale;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.ResourceImageReference;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.layout.RowLayoutData;

/**
 * The main module implementation that displays a paged list of all available modules.
 */
public class StartModule implements IModule {

    private int moduleCount;

    /**
     * Number of module buttons per page; paging arithmetic and arrow visibility all derive from
     * it.
     */
    private int pageSize = 6;

    /**
     * Zero-based page number. The arrow listeners change it, and getContent resets it to 0.
     */
    private int pageIndex = 0;

    private Button prevButton;

    private Row moduleRow;

    /**
     * Module IDs as returned by the host; each entry is cast to String when a page is drawn.
     */
    private ArrayList modules;

    private Button nextButton;

    private MessageBundle messages;


    /**
     * Default constructor. Creates a new instance of this class.
     */
    public StartModule() {
        Locale locale = null;
        ApplicationInstance application = ApplicationInstance.getActive();
        // Without an active application instance, for example when constructed outside a request,
        // the JVM default locale is used for the messages.
        if (application == null) {
            locale = Locale.getDefault();
        } else {
            locale = application.getLocale();
        }
        messages = new MessageBundle(locale, "com.inet.remote.gui.modules.start.LanguageResources");
    }

    /**
     * {@inheritDoc}
     */
    public String getDescription() {
        return "";
    }

    /**
     * {@inheritDoc}
     */
    public String getIconUrl() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return "Start";
    }
    
    /**
     * {@inheritDoc}
     */
    public String getPath() {
        return "/start";
    }

    /**
     * {@inheritDoc}
     */
    public boolean isInternal() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public Permission getRequiredPermission() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public TYPE getType() {
        return TYPE.ECHO;
    }

    /**
     * {@inheritDoc}
     */
    public ContentPane getContent(final ModuleManager host) {

        final ApplicationInstance instance = ApplicationInstance.getActive();
        
        // The outer 620x420 block holds the title grid, and the wider 840x150 module selection
        // block is nested inside it; both are centred by the factory.
        ContainerEx maincontainer = ContainerFactory.createCenteredContainer(620, 420);
        
        ContainerEx moduleSelectContainer = ContainerFactory.createCenteredContainer(840, 150);
        
        InetBorderPane borderPane = new InetBorderPane();
        borderPane.setStyleName("start.moduleselect");
        moduleSelectContainer.add(borderPane);

        ContainerEx container2  = new ContainerEx();
        container2.setStyleName("start.moduleselect");
        borderPane.add(container2);

        maincontainer.setStyleName("start.maincontainer");
        maincontainer.add(moduleSelectContainer);
        
        Grid grid1 = new Grid(1);
        grid1.setWidth(new Extent(600));
        grid1.setHeight(new Extent(400));
        grid1.setInsets(new Insets(40, 40));
        maincontainer.add(grid1);
        
        // Two columns: the title on the left and the logo on the right in row 0; the task prompt
        // and the logout row each span both columns below.
        Grid grid2 = new Grid(2);
        GridLayoutData gridLayoutData1 = new GridLayoutData();
        gridLayoutData1.setAlignment(Alignment.ALIGN_TOP);
        grid2.setLayoutData(gridLayoutData1);
        grid2.setInsets(new Insets(0));
        grid2.setWidth(new Extent(520));
        grid2.setRowHeight(0, new Extent(80));
        grid2.setRowHeight(1, new Extent(100));
        grid2.setRowHeight(2, new Extent(140));
        grid1.add(grid2);

        Label label1 = new Label(messages.getText("gui.label.title"));
        GridLayoutData gridLayoutData2 = new GridLayoutData();
        gridLayoutData2.setAlignment(new Alignment(Alignment.LEFT, Alignment.TOP));
        label1.setLayoutData(gridLayoutData2);
        label1.setStyleName("heading1");
        grid2.add(label1);
 
        Label label2 = new Label();
        GridLayoutData gridLayoutData3 = new GridLayoutData();
        gridLayoutData3.setAlignment(new Alignment(Alignment.RIGHT, Alignment.TOP));
        label2.setLayoutData(gridLayoutData3);
        label2.setStyleName("start.logo");
        grid2.add(label2);
        
        Label label3 = new Label(messages.getText("gui.label.selecttask"));
        GridLayoutData gridLayoutData4 = new GridLayoutData();
        gridLayoutData4.setColumnSpan(2);
        gridLayoutData4.setAlignment(new Alignment(Alignment.CENTER, Alignment.TOP));
        label3.setLayoutData(gridLayoutData4);
        grid2.add(label3);
        
        Button button = new Button(messages.getText("gui.label.logout"));
        GridLayoutData gridLayoutData5 = new GridLayoutData();
        gridLayoutData5.setColumnSpan(2);
        gridLayoutData5.setAlignment(new Alignment(Alignment.RIGHT, Alignment.BOTTOM));
        Row buttonrow = new Row();
        buttonrow.setLayoutData(gridLayoutData5);
        buttonrow.add(button);
        grid2.add(buttonrow);
        button.addActionListener(new nextapp.echo2.app.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                host.navigate("/logout");
            }
        });
        
        // Laid out as previous arrow, module row, next arrow; moduleRow is refilled on every page
        // change.
        Row row1 = new Row();
        row1.setAlignment(Alignment.ALIGN_CENTER);
        row1.setCellSpacing(new Extent(0));
        
        prevButton = new Button("<");
        prevButton.setStyleName("start.prevbutton");
        RowLayoutData rowLayoutData1 = new RowLayoutData();
        rowLayoutData1.setWidth(new Extent(25));
        rowLayoutData1.setAlignment(Alignment.ALIGN_LEFT);
        prevButton.setLayoutData(rowLayoutData1);
        prevButton.addActionListener(new nextapp.echo2.app.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // The arrow is disabled at the first page, so the index does not drop below 0
                // through the UI.
                pageIndex--;
                updatePage(host, instance);
            }
        });
        row1.add(prevButton);
        
        moduleRow = new Row();
        RowLayoutData rowLayoutData2 = new RowLayoutData();
        rowLayoutData2.setWidth(new Extent(750));
        moduleRow.setLayoutData(rowLayoutData2);
        row1.add(moduleRow);
        
        nextButton = new Button(">");
        nextButton.setStyleName("start.nextbutton");
        RowLayoutData rowLayoutData3 = new RowLayoutData();
        rowLayoutData3.setWidth(new Extent(25));
        rowLayoutData3.setAlignment(Alignment.ALIGN_RIGHT);
        nextButton.setLayoutData(rowLayoutData3);
        nextButton.addActionListener(new nextapp.echo2.app.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                pageIndex++;
                updatePage(host, instance);
            }
        });
        row1.add(nextButton);

        // Loaded on each getContent call, and paging restarts at page 0; the count is cached for
        // updatePage.
        modules = host.getModuleIds();
        moduleCount = modules.size();
        pageIndex = 0;
        
        // Must come after the arrow buttons and moduleRow exist, because updatePage refills the
        // row and sets the arrow states.
        updatePage(host, instance);
        
        moduleRow.setCellSpacing(new Extent(5));
        moduleRow.setAlignment(new Alignment(Alignment.CENTER, Alignment.CENTER));
        
        container2.add(row1);
        DefaultTemplate view = ((MainRemoteApplication)instance).getTemplateProvider().getCurrentTemplate();
        // The start page uses the collapsed layout. Module buttons switch it back to expanded
        // before navigating away.
        view.setHeaderExpanded(false);
        view.insertContent(maincontainer);
        // Empty description and a null title, so the window title becomes just the fixed prefix
        // set by the template.
        view.setTitle("", null, this);
        return view;
    }

    private void updatePage(final ModuleManager host, final ApplicationInstance instance) { 
        moduleRow.removeAll();
        
        // First module index of the current page; for example, page 1 starts at 6.
        int start = pageSize * pageIndex;

        // With no modules the loop below does not run, so this message is the row's only child.
        if (moduleCount == 0) {
            Label label = new Label(messages.getText("gui.label.nomodules"));
            label.setStyleName("errormessage");
            RowLayoutData data = new RowLayoutData();
            data.setAlignment(new Alignment(Alignment.CENTER, Alignment.CENTER));
            data.setInsets(new Insets(0, 40));
            label.setLayoutData(data);
            moduleRow.add(label);
        }
        
        for (int j = start; j < moduleCount; j++) {

            // Stops at the next page's first index. With 14 modules, page 2 shows indices 12 and
            // 13 and the loop ends by reaching moduleCount instead.
            if (j >= pageSize * (pageIndex + 1)) {
                break;
            }
            
            String key = (String) modules.get(j);
            IModule module = host.getModule(key);
            Button button = new Button();
            button.setStyleName("start.modulebutton");
            // The module ID travels as the action command, so the listener reads the target path
            // back from the event.
            button.setActionCommand(key);
            button.setText(module.getName());
            String icon = module.getIconUrl();
            if(icon != null) {
                button.setIcon(new ResourceImageReference(icon));
                int dot = icon.lastIndexOf('.');
                // Derives the rollover name by inserting "_hover" before the extension, so
                // "/img/report.png" becomes "/img/report_hover.png"; names without a dot, or
                // starting with one, get no rollover. The lookup uses Class.getResource, so a path
                // without a leading slash resolves relative to this class's package.
                if(dot > 0) {
                    // use an "_hover" variant of the icon as rollover image if such a resource exists
                    String hoverIcon = icon.substring(0, dot) + "_hover" + icon.substring(dot);
                    if(getClass().getResource(hoverIcon) != null) {
                        button.setRolloverEnabled(true);
                        button.setRolloverIcon(new ResourceImageReference(hoverIcon));
                    }
                }
            }
            
            ActionListener listener = new nextapp.echo2.app.event.ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    String actionCommand = e.getActionCommand();
                    ((MainRemoteApplication)instance).getTemplateProvider().getCurrentTemplate().setHeaderExpanded(true);
                    host.navigate(actionCommand);
                }
            };
            button.addActionListener(listener);
            button.setToolTipText(module.getDescription());
            moduleRow.add(button);
        }    
        
        // The arrows appear only when there are more than six modules. Previous is enabled after
        // the first page, and next while another page follows; with 14 modules, next is disabled
        // at start 12 because 18 is not less than 14.
        prevButton.setVisible(moduleCount>pageSize);
        prevButton.setEnabled(start > 0);
        nextButton.setVisible(moduleCount>pageSize);
        nextButton.setEnabled(start + pageSize < moduleCount);
        
    }
    
}
