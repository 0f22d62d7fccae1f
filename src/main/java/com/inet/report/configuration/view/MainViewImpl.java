/*
 * Main frame of the configuration tool: a header panel on top, a ConfigContentPanel in the center
 * and a bar with Close and Help buttons at the bottom. Every MainView call is passed straight to
 * the content panel, which holds the data and the presenter. The constructor builds the components
 * before bind attaches listeners, because bind needs the buttons to exist. showView centers the
 * frame in the screen's usable area, and both closing the window and the Close button end the JVM.
 */
package com.inet.report.configuration.view;

import com.inet.config.Configuration;
import com.inet.lib.swing.LaF;
import com.inet.lib.util.SwingFunctions;
import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.ConfigGroup;
import com.inet.report.configuration.util.GUIUtils;
import com.inet.report.configuration.util.HelpUtils;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Main application
 *
 */
public class MainViewImpl extends JFrame implements MainView {

    private static final long serialVersionUID = 1L;

    private JButton btnClose;

    private ConfigContentPanel configContentPanel;

    private JButton btnHelp;

    /**
     * Passed unchanged to the ConfigContentPanel when it is built.
     */
    private final int visibility;

    public MainViewImpl(int visibility) {
        this.visibility = visibility;
        this.setTitle(MsgAdmin.getInstance().getMsg("mainview.title"));

        setIconImage(GUIUtils.getIconNew("config_16.png").getImage());
        // The fixed size must be set before showView, which reads getWidth and getHeight to center
        // the frame.
        setSize(900, 600);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        initGUI();
        bind();
    }

    private void initGUI() {
        final Container contentPane = getContentPane();
        contentPane.setName("MainViewImpl_contentPane");

        contentPane.setLayout(new BorderLayout());
        createTopBottomPanel(contentPane);

        // Created here, so it exists before setPresenter, setConfigurations or setGroups can
        // forward to it.
        configContentPanel = new ConfigContentPanel(this, visibility);
        contentPane.add(configContentPanel, BorderLayout.CENTER);
    }

    private void createTopBottomPanel(Container pane) {
        ImageIcon icon = GUIUtils.getIconNew("config_48.png");
        final JPanel topPanel = LaF.createNorthPanel(MsgAdmin.getInstance()
                                                            .getMsg("mainview.head"),
                                                     MsgAdmin.getInstance()
                                                             .getMsg("mainview.head.description"),
                                                     icon);
        pane.add(topPanel, BorderLayout.NORTH);

        final JPanel buttonPanel = new JPanel();
        buttonPanel.setName("MainViewImpl_pnlButtonBar");
        // Column 0 fills the spare width and pushes the two buttons to the right edge; columns 1
        // and 2 take each button's preferred width.
        TableLayout layout = new TableLayout(new double[][] {
                                                             {TableLayout.FILL,
                                                              TableLayout.PREFERRED,
                                                              TableLayout.PREFERRED},
                                                             {TableLayout.PREFERRED }});
        layout.setHGap(10);
        layout.setVGap(10);
        buttonPanel.setLayout(layout);
        buttonPanel.setBorder(BorderFactory.createCompoundBorder(LaF.getBorder(1),
                                                                 BorderFactory.createEmptyBorder(10,
                                                                                                 10,
                                                                                                 10,
                                                                                                 10)));
        btnClose = new JButton(MsgAdmin.getInstance().getMsg("close"));
        btnClose.setName("inet.lib.ok");

        btnHelp = new JButton(MsgAdmin.getInstance().getMsg("help"));
        btnHelp.setName("inet.lib.help");

        final List<JButton> buttons = new ArrayList<JButton>();
        buttons.add(btnClose);

        buttons.add(btnHelp);

        JButton[] buttonArray = buttons.toArray(new JButton[buttons.size()]);
        // The buttons are put in the order SwingFunctions decides, and the loop below places them
        // in that order.
        SwingFunctions.sortButtons(buttonArray);

        for (int i = 0; i < buttonArray.length; i++) {
            // The constraint is "column,row", and i + 1 skips the filler column: the first sorted
            // button goes to "1,0", the second to "2,0".
            buttonPanel.add(buttonArray[i], (i + 1) + ",0");
        }

        pane.add(buttonPanel, BorderLayout.SOUTH);
    }

    private void bind() {
        btnClose.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Releases the window before ending the process.
                dispose();
                System.exit(0);
            }
        });

        btnHelp.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                HelpUtils.showHelp("configuration", false, MainViewImpl.this);
            }
        });
    }

    @Override
    public void setPresenter(Presenter presenter) {
        configContentPanel.setPresenter(presenter);
    }

    @Override
    public void setConfigurations(List<Configuration> configurations) {
        configContentPanel.setConfigurations(configurations);
    }

    @Override
    public void setGroups(List<ConfigGroup> list) {
        configContentPanel.initConfigGroups(list);
    }

    @Override
    public void showView() {
        // Usable area is the screen bounds minus the screen insets such as a taskbar.
        Rectangle bounds = getGraphicsConfiguration().getBounds();

        Insets insets = getToolkit().getScreenInsets(getGraphicsConfiguration());

        bounds = new Rectangle(bounds.x + insets.left,
                               bounds.y + insets.top,
                               bounds.width - insets.left - insets.right,
                               bounds.height - insets.top - insets.bottom);

        // For a 1920x1080 screen with a 40 pixel bottom inset and no others, the usable area is
        // 1920x1040. A 900x600 frame is then placed at x = 960 - 450 + 0 = 510 and y = 520 - 300 +
        // 0 = 220.
        setLocation(bounds.width / 2 - getWidth() / 2 + insets.left,
                    bounds.height / 2 - getHeight() / 2 + insets.top);

        setVisible(true);
    }
}
