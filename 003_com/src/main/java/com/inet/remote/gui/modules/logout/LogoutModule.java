/*
 * Shows a logout page with a heading, a logo and a goodbye message that counts down. It sends the
 * browser on to a URL derived from the current request and ends the session once the countdown is
 * done. createContentPane lays out the grids, queues a JavaScript timeout that redirects after
 * 5000 ms, and starts a task queue polled every 1000 ms. A Runnable on that queue shares the
 * seconds field with createContentPane. It decrements the field, refreshes the label and
 * re-enqueues itself until seconds reaches zero, then removes the queue, disposes the application
 * and invalidates the HTTP session.
 */
package com.inet.remote.gui.modules.logout;

import com.inet.remote.gui.GuiModule;
import com.inet.remote.gui.ModuleAccess;
import com.inet.remote.gui.RemoteApplication;
import com.inet.remote.gui.SessionUtil;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.template.TemplateButtons;
import com.inet.remote.gui.template.TemplateLayout;
import com.inet.report.permissions.PermissionDefinition;

import echopointng.ContainerEx;
import echopointng.LabelEx;
import echopointng.command.JavaScriptEval;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.TaskQueueHandle;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.webcontainer.ContainerContext;
import nextapp.echo2.webrender.Connection;
import nextapp.echo2.webrender.UserInstance;
import nextapp.echo2.webrender.WebRenderServlet;

public class LogoutModule implements GuiModule {

    private MessageBundle messages;

    /**
     * The seconds until the logout is performed.
     */
    private int seconds = 5;

    /**
     * Creates a new instance of LogoutModule
     */
    public LogoutModule() {
        final ApplicationInstance app = ApplicationInstance.getActive();
        // Falls back to the JVM default locale when the constructor runs outside an active
        // application, so construction does not need one.
        messages = new MessageBundle(app == null ? Locale.getDefault() : app.getLocale(), "com.inet.remote.gui.modules.logout.LanguageResources");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return "Module for logging the user out.";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getIconPath() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "Login";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPath() {
        return "/logout";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInternal() {
        return true;
    }

    @Override
    public PermissionDefinition getPermission() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ContentPane createContentPane(ModuleAccess moduleAccess) {
        // Restarts the countdown on every call. Without this, a second logout page would start
        // from the 0 left by the previous run, the first tick would drop it to -1, and the session
        // would end after one second.
        seconds = 5;
        final ApplicationInstance app = ApplicationInstance.getActive();

        // The 620x420 container holds a 600x400 grid whose 40 px insets leave room for the 520 px
        // wide two-column main grid.
        final ContainerEx container = TemplateButtons.createContainer( 620, 420);
        container.setStyleName("login.maincontainer");

        Grid grid = new Grid(1);
        grid.setWidth(new Extent(600));
        grid.setHeight(new Extent(400));
        grid.setInsets(new Insets(40, 40));
        container.add(grid);

        // Create main grid with specific width.
        Grid mainGrid = new Grid(2);
        GridLayoutData gld = new GridLayoutData();
        gld.setAlignment(Alignment.ALIGN_TOP);
        mainGrid.setLayoutData(gld);
        mainGrid.setInsets(new Insets(0));
        mainGrid.setWidth(new Extent(520));
        mainGrid.setRowHeight(0, new Extent(80));
        mainGrid.setRowHeight(1, new Extent(100));
        mainGrid.setRowHeight(2, new Extent(140));

        grid.add(mainGrid);

        // Create logout label.
        final Label logoutLabel = new Label(messages.getMsg("gui.label.userlogout"));
        GridLayoutData gld1 = new GridLayoutData();
        gld1.setAlignment(new Alignment(Alignment.LEFT, Alignment.TOP));
        logoutLabel.setLayoutData(gld1);
        logoutLabel.setStyleName("heading1");
        mainGrid.add(logoutLabel);

        // Create logo label.
        Label logoLabel = new Label();
        GridLayoutData gld2 = new GridLayoutData();
        gld2.setAlignment(new Alignment(Alignment.RIGHT, Alignment.TOP));
        logoLabel.setLayoutData(gld2);
        logoLabel.setStyleName("login.logo");
        mainGrid.add(logoLabel);

        // Create goodbye label.
        final LabelEx goodbyeLabel = new LabelEx(messages.getMsg("gui.label.goodbye", Integer.valueOf(seconds + 1)));
        // Lets line breaks in the translated goodbye text render as separate lines. The count
        // shown is seconds + 1, so the page starts at 6 and the ticks show 5 down to 1.
        goodbyeLabel.setIntepretNewlines(true);
        GridLayoutData gld4 = new GridLayoutData();
        gld4.setColumnSpan(2);
        gld4.setAlignment(new Alignment(Alignment.CENTER, Alignment.CENTER));
        goodbyeLabel.setLayoutData(gld4);
        mainGrid.add(goodbyeLabel);

        String bParam = WebRenderServlet.getActiveConnection().getRequest().getRequestURL().toString();
        if (!bParam.endsWith("/"))
            bParam += "/";
        try {
            URL url = new URL(bParam);
            if (bParam.endsWith("/remote/"))
                url = new URL(url, "../");
            else
                url = new URL(url, "../../");
            bParam = url.toString();
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        }

        // Backslashes are escaped before single quotes so the backslashes added for quotes are not
        // doubled, which keeps the URL inside the single-quoted JavaScript string. The 5000 ms
        // delay is fixed and not tied to the seconds field.
        app.enqueueCommand(new JavaScriptEval("window.setTimeout(function(){window.location.href='" + bParam.replace("\\", "\\\\").replace("'", "\\'") + "';}, 5000);"));

        // A dedicated queue whose 1000 ms callback interval has the client poll about once a
        // second, so the enqueued Runnable runs roughly once per second.
        final TaskQueueHandle taskQueue = app.createTaskQueue();
        ContainerContext context = (ContainerContext) app.getContextProperty(ContainerContext.CONTEXT_PROPERTY_NAME);
        context.setTaskQueueCallbackInterval(taskQueue, 1000);
        app.enqueueTask(taskQueue, new Runnable() {

            @Override
            public void run() {
                // The first tick moves 5 to 4 and shows 5. The fifth tick reaches 0, shows 1 and
                // ends the session about five seconds in, in line with the redirect.
                seconds--;
                ApplicationInstance app1 = ApplicationInstance.getActive();
                goodbyeLabel.setText(messages.getMsg("gui.label.goodbye", Integer.valueOf(seconds + 1)));
                if (seconds > 0) {
                    app1.enqueueTask(taskQueue, this);
                } else {
                    app1.removeTaskQueue(taskQueue);

                    app1.dispose();
                    // Prefers the session that SessionUtil links to the application. When it
                    // returns null, the session of the active request is used through
                    // getSession(), which creates one if none exists, so invalidate below has a
                    // target.
                    HttpSession currentSession = SessionUtil.getSession(app1);
                    if (currentSession == null) {
                        Connection currentConnection = WebRenderServlet.getActiveConnection();
                        currentSession = currentConnection.getRequest().getSession();
                        UserInstance us = currentConnection.getUserInstance();
                        // notify a stored UserInstance of its binding to the session before invalidating it
                        if (us != null) {
                            us.valueBound(new HttpSessionBindingEvent(currentSession, "usersession"));
                        }
                    }
                    currentSession.invalidate();
                }
            }
        });
        TemplateLayout pane = ((RemoteApplication) app).getTemplateManager().getTemplateLayout();
        pane.setHelpVisible(false);
        pane.setContent(container);
        pane.setHeader(messages.getMsg("gui.label.userlogout"), messages.getMsg("gui.label.userlogout"), this);
        return pane;
    }

}
