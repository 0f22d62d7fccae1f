/*
 * Builds a Swing test window for the workstation's weighing scale. While laying out the form, it
 * looks up the scale from the workstation settings, opens its port and binds it to the weight
 * field. It also registers a listener that copies each raw message from the scale into the string
 * and bytes fields. The constructor builds the form first and then registers the frame with the
 * application server proxy. Both the Close button and closing the window go through one shutdown
 * path that closes the scale, logs out and exits the process.
 */
import obvatia.comm.PortManager;
import obvatia.comm.WeighingScale;
import obvatia.comm.WeighingScaleAdapter;
import obvatia.comm.WeighingScaleEvent;
import obvatia.comm.WeighingScaleListener;
import obvatia.dal.exceptions.ServerArchipelException;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSWeightTextField;
import obvatia.util.DlgError;
import obvatia.util.ExceptionHandler;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class FrameWS extends JFrame
{
  Application app = null;
  /**
   * Listener that mirrors raw scale messages into the text fields; it is attached to the scale at
   * the end of jbInit.
   */
  WeighingScaleListener wl = null;
  /**
   * Scale found for this workstation in jbInit; it is closed on shutdown when it is not null.
   */
  WeighingScale ws = null;

  JPanel contentPane;
  BorderLayout borderLayout1 = new BorderLayout();

  ABSGridBagPanel panelAll;
  FlowLayout flowAll;
  JLabel lblWorkstation = new JLabel();
  JLabel lblWeight = new JLabel();   
  JLabel lblRawString = new JLabel();
  JLabel lblRawBytes = new JLabel();
  JTextField txtRawString;
  JTextField txtRawBytes;
  JTextField txtWorkstation;
  JABSWeightTextField txtWeight = new JABSWeightTextField();
  JButton btnClose = new JButton();
  JButton btnRequest = new JButton();
  
  public FrameWS(Application app)
  {
    this.app = app;
    ExceptionHandler.setParentFrame(this);
    // Makes sure window events reach the processWindowEvent override, so closing the window runs
    // the shutdown path.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    // A layout failure is only printed, so the frame is still registered with the proxy below.
    try
    {
      jbInit();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    ProxyAppServer.getInstance().setMainFrame(this);
  }
  
  private void jbInit() throws Exception
  {
    Image img =
      Toolkit.getDefaultToolkit().createImage(getClass().getResource("/obvatia/icons/abslogo.gif"));
    setIconImage(img);
    contentPane = (JPanel) this.getContentPane();
    contentPane.setLayout(borderLayout1);
    Dimension lblSize = new Dimension(100, 20);
    Dimension txtSize = new Dimension(450, 20);
    // Combined width is 100 + 450 + 20 = 570, with a height of 200.
    Dimension panelSize = new Dimension((int)(lblSize.getWidth()+txtSize.getWidth()+20),200);
    
    lblWorkstation.setText("Workstation:");
    lblWorkstation.setHorizontalAlignment(SwingConstants.LEFT);
    lblWorkstation.setHorizontalTextPosition(SwingConstants.LEADING);
    lblWorkstation.setPreferredSize(lblSize);
    
    txtWorkstation = new JTextField("");
    txtWorkstation.setMargin(new Insets(0, 1, 0, 0));
    txtWorkstation.setPreferredSize(txtSize);
    txtWorkstation.setHorizontalAlignment(SwingConstants.LEFT);
    // Display-only field, filled with the workstation name and code near the end of jbInit.
    txtWorkstation.setEnabled(false); 

    lblRawString.setText("String received:");
    lblRawString.setHorizontalAlignment(SwingConstants.LEFT);
    lblRawString.setPreferredSize(lblSize);
    
    txtRawString = new JTextField("");
    txtRawString.setMargin(new Insets(0, 1, 0, 0));
    txtRawString.setPreferredSize(txtSize);
    txtRawString.setHorizontalAlignment(SwingConstants.LEFT);
    
    lblRawBytes.setText("Bytes received:");
    lblRawBytes.setHorizontalAlignment(SwingConstants.LEFT);
    lblRawBytes.setPreferredSize(lblSize);     
    
    txtRawBytes = new JTextField("");
    txtRawBytes.setMargin(new Insets(0, 1, 0, 0));
    txtRawBytes.setPreferredSize(txtSize);
    txtRawBytes.setHorizontalAlignment(SwingConstants.LEFT);
    

    lblWeight.setText("Weight received:");
    lblWeight.setHorizontalAlignment(SwingConstants.LEFT);
    lblWeight.setPreferredSize(lblSize);     

    // The tool cannot work without a scale, so any failure to find or open it shows an error
    // dialog, logs out and ends the process.
    try
    {
      PortManager portMgr = new PortManager();
      this.ws = portMgr.searchWeighingScale(ABSSettings.getWorkstationSettings());
      this.ws.openPortWeighing();
      if (this.ws != null)
        this.txtWeight.setWeighingScale(this.ws);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      new DlgError(this, new ServerArchipelException(e.getMessage(), ""));
      ProxyAppServer.getInstance().logout();
      System.exit(0);
    }

    // Sets the weight field to ten characters with a fixed three fraction digits.
    txtWeight.setNoOfChars(10);
    txtWeight.setFractionDigits(3);
    txtWeight.useFixedFractionDigits(true);
    txtWeight.setMargin(new Insets(0, 1, 0, 0));
    txtWeight.setPreferredSize(txtSize);
    txtWeight.setHorizontalAlignment(SwingConstants.RIGHT); 
     

    lblWorkstation.setLabelFor(txtWorkstation);
    lblRawString.setLabelFor(txtRawString);
    lblRawBytes.setLabelFor(txtRawBytes);
    lblWeight.setLabelFor(txtWeight);

    panelAll = new ABSGridBagPanel();
    // These sizes replace the txtSize values set earlier, because the last setPreferredSize call
    // wins.
    txtWorkstation.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    txtRawString.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    txtRawBytes.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    txtWeight.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);

    // Each numbered row pairs a label with its field, and the Weight button shares the weight row.
    panelAll.addComponent(lblWorkstation,1,1);
    panelAll.addFilledComponent(txtWorkstation,1,2,2,1,GridBagConstraints.HORIZONTAL);
    panelAll.addComponent(lblRawString,2,1);
    panelAll.addFilledComponent(txtRawString,2,2,2,1,GridBagConstraints.HORIZONTAL);
    panelAll.addComponent(lblRawBytes,3,1);
    panelAll.addFilledComponent(txtRawBytes,3,2,2,1,GridBagConstraints.HORIZONTAL);
    panelAll.addComponent(lblWeight,4,1);
    panelAll.addComponent(this.txtWeight,4,2);
    this.btnRequest.setText("Weight!");
    this.btnRequest.addActionListener(
    new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        btnRequest_actionPerformed();
      }
    });
    panelAll.addComponent(btnRequest,4,3);

    JPanel panelSouth = new JPanel();
    panelSouth.add(btnClose, null);
    btnClose.setText("Close");
    btnClose.addActionListener(
      new java.awt.event.ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          btnClose_actionPerformed();
        }
      });

    contentPane.add(panelAll, BorderLayout.CENTER);    
    contentPane.add(panelSouth, BorderLayout.SOUTH);
    // Disposing is never the final step here, because processWindowEvent also calls the shutdown
    // path, which exits.
    this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    this.setTitle("Weighing Scale Test Utility");
    String code = ABSSettings.getWorkstationSettings().getCode();
    String desc = ABSSettings.getWorkstationSettings().getDescription();
    // For example, a description "Scale A" and code "WS1" display as "Scale A(WS1)", with no space
    // before the bracket.
    this.txtWorkstation.setText(desc+"("+code+")");
    // Only receiveMessage is overridden; each event updates both the readable string and the
    // formatted byte view.
    wl = new WeighingScaleAdapter()
    {
      public void receiveMessage(WeighingScaleEvent e)
      {
        txtRawString.setText(e.getString());
        txtRawBytes.setText(e.getFormattedString());
        
      } 
    };
    // The listener is attached only when the weight field actually holds a scale.
    if (this.txtWeight.getWeighingScale()!=null)
      this.txtWeight.getWeighingScale().addWeighingScaleListener(wl);
  }

  /**
   * The superclass handles the event first, then a closing event runs the same shutdown as the
   * Close button.
   */
  protected void processWindowEvent(WindowEvent e)
  {
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING)
    {
      btnClose_actionPerformed();
    }
  }

  void btnRequest_actionPerformed()
  {
    // Moving focus away and back makes the weight field request a new reading
    if(txtWeight.hasFocus())
      this.txtRawBytes.requestFocus();
    // When the field did not already have focus, gaining it here is enough to trigger the request.
    this.txtWeight.requestFocus();
  }
  
  /**
   * The scale port is closed before logging out, and System.exit ends the JVM, so nothing runs
   * after it.
   */
  void btnClose_actionPerformed()
  {
    if (ws!=null) this.ws.close();
    ProxyAppServer.getInstance().logout();
    
    System.out.println("logout");   
    System.exit(0);
  }
}
