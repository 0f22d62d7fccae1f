/*
 * Shows a titled group of three mutually exclusive radio buttons for servlet versions 2.3, 2.4 and
 * 2.5, and preselects the one matching the version string given to the constructor.
 * getServletVersion reads the choice back as a version string. The constructor stores the frame
 * and the version before building the inner panel, because createServletVersionPanel reads both
 * for the labels and the preselection.
 */
package com.inet.setup.panels.widget;

import com.inet.setup.GUIUtils;
import com.izforge.izpack.installer.InstallerFrame;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * JPanel used to choose the Servlet JSP Versions.
 */

public class ServletVersionPanel extends JPanel
{
  private final InstallerFrame parent;

  /**
   * Initial selection; any value other than "2.3", "2.4" or "2.5", null included, leaves all three
   * buttons unselected.
   */
  private final String servletVersion;

  /**
   * Keeps at most one button selected; getServletVersion asks the group rather than the buttons.
   */
  private ButtonGroup groupServletVersions;

  private JRadioButton radioServlet2_5;

  private JRadioButton radioServlet2_3;

  private JRadioButton radioServlet2_4;


  public ServletVersionPanel( InstallerFrame parent, String servletVersion )
  {
    this.parent = parent;
    this.servletVersion = servletVersion;

    setLayout( new BorderLayout() );
    add( createServletVersionPanel(), BorderLayout.CENTER );
  }

  private JPanel createServletVersionPanel()
  {
    JPanel pnl = new JPanel();
    pnl.setLayout( new GridBagLayout() );
    pnl.setBorder( BorderFactory.createTitledBorder( parent.langpack.getString( "ServletPanel.servletVersion" ) ) );
    radioServlet2_3 = new JRadioButton( parent.langpack.getString( "ServletPanel.servlet2_3" ) );
    radioServlet2_3.setName( "radioServlet2_3" );
    radioServlet2_4 = new JRadioButton( parent.langpack.getString( "ServletPanel.servlet2_4" ) );
    radioServlet2_4.setName( "radioServlet2_4" );
    radioServlet2_5 = new JRadioButton( parent.langpack.getString( "ServletPanel.servlet2_5" ) );
    radioServlet2_5.setName( "radioServlet2_5" );
    groupServletVersions = new ButtonGroup();
    groupServletVersions.add( radioServlet2_3 );
    groupServletVersions.add( radioServlet2_4 );
    groupServletVersions.add( radioServlet2_5 );
    // Each button takes column 0 on its own row (0, 1, 2), stretched horizontally with weight 1.0,
    // so they stack top-down as 2.3, 2.4, 2.5.
    pnl.add( radioServlet2_3, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
        GridBagConstraints.HORIZONTAL, GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 0, 0 ) );
    pnl.add( radioServlet2_4, new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
        GridBagConstraints.HORIZONTAL, GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 0, 0 ) );
    pnl.add( radioServlet2_5, new GridBagConstraints( 0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
        GridBagConstraints.HORIZONTAL, GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 0, 0 ) );
    if( "2.5".equals( servletVersion ) )
    {
      groupServletVersions.setSelected( radioServlet2_5.getModel(), true );
    }
    else if( "2.3".equals( servletVersion ) )
    {
      groupServletVersions.setSelected( radioServlet2_3.getModel(), true );
    }
    else if( "2.4".equals( servletVersion ) )
    {
      groupServletVersions.setSelected( radioServlet2_4.getModel(), true );
    }
    return pnl;
  }

  /**
   * Returns null while no button is selected, which happens when the initial version matched none
   * and the user has not picked one.
   */
  public String getServletVersion()
  {
    if( groupServletVersions.isSelected( radioServlet2_5.getModel() ) )
    {
      return "2.5";
    }
    else if( groupServletVersions.isSelected( radioServlet2_3.getModel() ) )
    {
      return "2.3";
    }
    else if( groupServletVersions.isSelected( radioServlet2_4.getModel() ) )
    {
      return "2.4";
    }
    return null;
  }
}
