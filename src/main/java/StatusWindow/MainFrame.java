/*
 * Applet that shows a scrolling, fixed-width table of message statuses reported over a CommThread
 * connection. init calls jbInit, which builds the header and list, hides them, and calls
 * StartupComm to start a CommThread; that thread reports back through setConnectionStatus, and
 * StatusObject.run calls addStatusObject for each status. statusObjectList and messageListModel
 * are kept in step, so row i of the list shows object i of the vector and every insert or remove
 * touches both. The Login/Logout button restarts the connection with StopComm then StartupComm,
 * and Erase passes the selected object to commThread.erase.
 */
package StatusWindow;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;

public class MainFrame extends Applet {

    /**
     * Row cap: once a row is added and the size reaches this value, addRow drops the oldest row at
     * index 0, so after each add at most 99 rows remain.
     */
    static final int maxNoOfRows = 100;
    /**
     * Column widths in characters; formatString pads or cuts every cell to exactly its width, so
     * header and rows line up in the monospaced font.
     */
    static final int callIdLength = 13;
    static final int messageTextLength = 25;
    static final int absentLength = 10;
    static final int statusLength = 25;
    static final int timeLength = 25;
	

    private boolean isStandalone = false;
	CommThread	commThread;

	/**
	 * Set in the constructor so StatusObject.run can reach the applet without holding a reference
	 * to it.
	 */
	static MainFrame s_TheMainFrame ;

	BorderLayout borderLayout1 = new BorderLayout();
	FlowLayout flowLayout = new FlowLayout(FlowLayout.LEFT);      
	JPanel buttonPanel = new JPanel();
	DefaultListModel messageListModel = new DefaultListModel();
	JList MessageList = new JList(messageListModel);
    JLabel tableHeadLabel = new JLabel();
	JLabel errorLabel = new JLabel();
    JButton eraseButton = new JButton();
    JButton LoginButton = new JButton();

    /**
     * Parallel to messageListModel: element i here is the object rendered as row i there, which
     * the selection handlers rely on when they map a list index back to a StatusObject.
     */
    private Vector<StatusObject> statusObjectList = new Vector<StatusObject>(maxNoOfRows);

    //Get a parameter value
    public String getParameter(String key, String def) {
        // Standalone runs read system properties; otherwise the applet parameter is used, falling
        // back to def when the parameter is absent.
        return isStandalone ? System.getProperty(key, def) :
                (getParameter(key) != null ? getParameter(key) : def);
    }

    //Construct the applet
    public MainFrame() {
        s_TheMainFrame = this;
    }

	public String GetClientIP()
	{
		return commThread.GetClientIP();
	}
    //Initialize the applet
    public void init() {
        
        try  {
            jbInit();
        }
        catch (Exception e)  {
            e.printStackTrace();
        }
    }
    //Destroy the applet
    public void destroy() {
		try
		{
      	commThread.disconnect();


			messageListModel.removeAllElements();
			statusObjectList.removeAllElements();
			
		}
		catch(Exception e){System.out.println(e.getMessage());}
    }

    //Component initialization
    private void jbInit() throws Exception  {
		// Translations must be loaded first, because every label and header built below goes
		// through Language.Translate.
		Language.readTranslations(this);

        tableHeadLabel.setBackground(Color.white);
	    buttonPanel.setBackground(Color.white);
        errorLabel.setBackground(Color.white);
        errorLabel.setForeground(Color.red);
        this.setLayout(borderLayout1);
        tableHeadLabel.setFont(new Font("Monospaced", Font.PLAIN, 11));
    	MessageList.setFont(new Font("Monospaced", Font.PLAIN, 11));
    	MessageList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

       eraseButton.addActionListener(new MainFrame_eraseButton_actionAdapter(this));
       LoginButton.addActionListener(new MainFrame_LoginButton_actionAdapter(this));
       MessageList.addListSelectionListener(new MainFrame_MessageList_listSelectionAdapter(this)); 

        this.add(tableHeadLabel, BorderLayout.NORTH);
        buttonPanel.setLayout(new BorderLayout());
        buttonPanel.add(eraseButton, BorderLayout.NORTH);
        buttonPanel.add(LoginButton, BorderLayout.SOUTH);
        // Erase stays disabled until MessageList_valueChanged selects an eraseable row, and Login
        // stays hidden until a connection status asks for a user login.
        eraseButton.setEnabled(false);
        LoginButton.setVisible(false);
        
        JScrollPane scroller = new JScrollPane(MessageList,ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroller.setBorder(BorderFactory.createLineBorder(Color.black));
        this.add(scroller);
        this.add(errorLabel, BorderLayout.SOUTH);
        this.add(buttonPanel, BorderLayout.EAST);
        
		eraseButton.setLabel(Language.Translate("Erase"));

        // Header cells use the same widths as the rows built in addRow, so the titles sit above
        // their columns.
        StringBuffer sb = new StringBuffer();
		sb.append(formatString(Language.Translate("Call ID"), callIdLength));
        sb.append(formatString(Language.Translate("Message text"), messageTextLength));
		sb.append(formatString(Language.Translate("Absent"), absentLength));
        sb.append(formatString(Language.Translate("Status"), statusLength));
		sb.append(formatString(Language.Translate("Time"), timeLength));

		tableHeadLabel.setText(sb.toString());
        // List and header stay hidden until setConnectionStatus reports a successful connection
        // and doShowList makes them visible.
        MessageList.setVisible(false); 
        tableHeadLabel.setVisible(false); 
        StartupComm();
    }

    private void StartupComm()
    {
        doShowError(Language.Translate("Starting up..."));

        // The server is the host the applet was loaded from; when that host is empty a fixed
        // address is used instead.
        String	ip = getCodeBase().getHost();

		if ("".equals(ip))
			ip = "172.20.9.163";
        // Disabled while connecting; StopComm and doShowList enable it again.
        LoginButton.setEnabled(false);
		commThread = new CommThread(this, ip);
		commThread.start();
    	
    }

	/**
	 * Merges an incoming status into the table, where objects are equal when id and callno match.
	 * An acknowledgement is inserted just after the last matching row, or appended when none
	 * matches. Any other status is appended when new; otherwise it is folded into the existing
	 * object and that row is redrawn in place: absent never goes back to false, status only rises
	 * (old 2 In progress plus new 1 Accepted stays 2), an Erased status makes the row
	 * non-eraseable, and a non-empty redirect address replaces the old one.
	 */
	public void addStatusObject(StatusObject statObject)
	{
		int Idx = -1;
        if (statObject.acknowledge == true) {
            Idx = statusObjectList.lastIndexOf(statObject);
            if (Idx != -1)
                addRow(statObject, Idx + 1);
            else 
                addRow(statObject,-1);
        }
        else 
        {
            Idx = statusObjectList.indexOf(statObject);
            if (Idx == -1) {
                addRow(statObject, -1);
            }
            else
            {
                StatusObject oldObject = statusObjectList.elementAt(Idx);
                if (statObject.absent == true) oldObject.absent = true;
                if (statObject.status > oldObject.status) oldObject.status = statObject.status;
                if (statObject.status == StatusObject.STAT_ERASED) oldObject.isEraseable = false;
                if(statObject.rediraddr != "") oldObject.rediraddr = statObject.rediraddr;

                addRow(oldObject, Idx);
            }
        }

    }

    /**
     * Index -1 appends a row. Otherwise a non-acknowledgement replaces the row at Index, while an
     * acknowledgement is inserted at Index and shifts later rows down. Acknowledgements placed at
     * an index are indented by two spaces and leave the message text column blank.
     */
    private void addRow(StatusObject statObject,int Index)
    { 
        StringBuffer sb = new StringBuffer();
        String addStr = "";
        
        // Example: statusno "123" as an indented acknowledgement with rediraddr "45" gives the
        // call ID cell "  123>45".
        if (statObject.acknowledge == true&&Index!=-1 ) addStr = "  ";
        String statusNoStr = addStr + statObject.statusno;
        
              if (statObject.rediraddr != "") 
                 statusNoStr = statusNoStr + ">" + statObject.rediraddr;

		sb.append(formatString(statusNoStr,callIdLength));
        if (statObject.acknowledge == true&&Index!=-1 )
            sb.append(formatString("", messageTextLength));
        else 
            sb.append(formatString(statObject.text, messageTextLength));

        if (statObject.absent != true)
            sb.append(formatString("", absentLength));
        else
            sb.append(formatString("X", absentLength));

        if (statObject.acknowledge == true&&Index!=-1 )
            sb.append(formatString(addStr + Language.Translate(statObject.getStatusString()), statusLength));
        else
            sb.append(formatString(Language.Translate(statObject.getStatusString()), statusLength));

        if (statObject.acknowledge == true&&Index!=-1 )
            sb.append(formatString(addStr + Language.Translate(statObject.getTimeStamp()), timeLength));
        else
            sb.append(formatString(Language.Translate(statObject.getTimeStamp()), timeLength));

        // Both collections are changed at the same index so they stay parallel.
        if (Index != -1) {
            if (statObject.acknowledge == false) {
                messageListModel.remove(Index);
                statusObjectList.removeElementAt(Index);
            }
            
            messageListModel.add(Index, sb.toString());
            statusObjectList.insertElementAt(statObject, Index);
            MessageList.ensureIndexIsVisible(Index);

		}
        else {
            messageListModel.addElement(sb.toString());
            statusObjectList.addElement(statObject);	
            MessageList.ensureIndexIsVisible(messageListModel.getSize()-1);
            

        }
        
        // Trimming happens after the add, so a newly added row is never the one dropped unless it
        // sits at index 0.
        if (statusObjectList.size() == maxNoOfRows) {
            messageListModel.remove(0);	  
            statusObjectList.removeElementAt(0);
        }

    }

	
	/**
	 * Pads or cuts text to exactly maxLength characters, always ending in at least two spaces.
	 * Text longer than maxLength-2 is cut to maxLength-2 and gets two spaces: "Message text" with
	 * width 10 becomes "Message " plus two spaces. Shorter text is padded: "Absent" with width 10
	 * gets four spaces.
	 */
	private String  formatString(String text,int maxLength)
	{
		String retVal;
		
		if (text.length() >maxLength- 2){
			retVal = text.substring(0,maxLength-2);
			retVal += "  ";
		}
		else{
			retVal = text;
			for(int i = text.length(); i < maxLength;i++)
				retVal += " ";
		}
		return retVal;
	}
	
    /**
     * Switches from the error view to the table once a connection is up, turning the button into
     * Logout.
     */
    private void doShowList() {
        MessageList.setVisible(true); 
        tableHeadLabel.setVisible(true); 
        eraseButton.setVisible(true); 
		errorLabel.setVisible(false);
	    LoginButton.setLabel(Language.Translate("Logout"));
	    LoginButton.setEnabled(true);
		buttonPanel.doLayout();
        doLayout();
        repaint();
    }
    
    /**
     * Clearing both collections together keeps them parallel; the table itself stays visible if it
     * was already shown.
     */
    private void doShowError(String errorText) {
        messageListModel.removeAllElements();
        statusObjectList.removeAllElements();
        errorLabel.setText(errorText);
		errorLabel.setVisible(true);
        LoginButton.setLabel(Language.Translate("Login"));
        doLayout();
        buttonPanel.doLayout();

        repaint();
    }
	
    /**
     * A failure is ignored once StopComm has cleared commThread, and otherwise shown as an error.
     * On success, if a user login is required the LoginDialog is shown and, after setVisible
     * returns, m_bOk decides whether credentials are sent; cancelling or a failed send stops the
     * connection. That branch returns without doShowList, so the table stays hidden until a later
     * status arrives without a login request.
     */
    public void setConnectionStatus(ConnectionStatus connectionStatus)
    {
        

        if (connectionStatus.m_bResult == false) {
			if (commThread ==null)
				return;
            doShowError(connectionStatus.m_strError);
        }
        else { 

            if (connectionStatus.m_bConnectStatus) {
                if (connectionStatus.m_bUserLoginRequired) {
                    LoginButton.setVisible(true);

                    if (connectionStatus.m_bUserLoginFailed) 
                        doShowError(Language.Translate("Invalid user / password"));

                    //Do login
                    LoginDialog dlg = new LoginDialog(GetAppletFrame()); 
                    dlg.setVisible(true);

                    if (dlg.m_bOk) {
                        if (commThread.sendUserLogin(dlg.m_strName,dlg.m_strPassword) ==false) {
                            StopComm();

                            doShowError(Language.Translate("Connection closed - Message history will not be displayed for sent messages"));
                        }

                    }	
                    else {
                        StopComm();
        		        doShowError(Language.Translate("Connection closed - Message history will not be displayed for sent messages")); 
                    }

                    return;
                }
                else {
                    LoginButton.setVisible(false);
                }
            }

            doShowList();
        }
    }

    //Get Applet information
    public String getAppletInfo() {
        return "Netpage status client";
    }

    //Get parameter info
    public String[][] getParameterInfo() {
        return null;
    }

    /**
     * Login and Logout both end the current connection and start a fresh one.
     */
    void LoginButton_actionPerformed(ActionEvent e) {
        StopComm();
        StartupComm();
    }                           


    /**
     * join waits for the thread to end after disconnect; setting commThread to null then makes
     * setConnectionStatus ignore any later failure report.
     */
    void StopComm() {

        LoginButton.setEnabled(true);
 	    if (commThread!=null) {
            commThread.disconnect();
            try {commThread.join();}
            catch(InterruptedException e) {};
	    }

        commThread =null;
    }

    /**
     * Only non-acknowledgement rows are sent for erasing; marking the object non-eraseable keeps
     * Erase disabled when that row is selected again.
     */
    void eraseButton_actionPerformed(ActionEvent e) {
        if (MessageList.getSelectedIndex() != -1)
        {
                   
            StatusObject statObject = statusObjectList.elementAt(MessageList.getSelectedIndex());
            if (statObject.acknowledge == false) {

                commThread.erase(statObject);
                statObject.isEraseable =false;
                eraseButton.setEnabled(false);
            }
        }
    }                           

    /**
     * Erase is enabled only for a selected row that is still eraseable and whose status is not
     * Failed.
     */
    void MessageList_valueChanged(ListSelectionEvent e) {

        int selIndex = MessageList.getMinSelectionIndex();

        if (selIndex != -1) {
            StatusObject statObject = statusObjectList.elementAt(selIndex);
            if (statObject.status != StatusObject.STAT_FAIL)
                eraseButton.setEnabled(statObject.isEraseable);
            else
                eraseButton.setEnabled(false);
        }
        else eraseButton.setEnabled(false);
    }                           

 
   
   	 /**
   	  * Walks up the parent chain from the applet and returns the first Frame found, or null when
   	  * there is none.
   	  */
   	 public Frame GetAppletFrame() {
         
   	     Frame frame = null;
         try {
   	       Container cont = this;

   	       // walk up the parents until the enclosing frame is found
   	       while (cont != null) {
   		       if (cont instanceof Frame) {
               	frame = (Frame)cont;
               	break;
   		       }
   		       cont = cont.getParent();
   	       }
         } catch(Exception e) {}
         
   		return(frame);
   	 }

}
