package StatusWindow;

public class ConnectionStatus implements java.lang.Runnable
{
	public boolean		m_bConnectStatus;		// True if it is a connect status call.
	public boolean		m_bUserConnectStatus;
	public boolean		m_bResult;				// True if we got connected (successful login).
	public boolean		m_bUserLoginRequired;	// True if the user needs to log in.
	public boolean		m_bUserLoginFailed;
	
	public String		m_strError;	// A textmessage to describe the error for the user.
	
	public ConnectionStatus()
	{
		m_bConnectStatus = false;
		m_bUserConnectStatus = false;
		m_bResult = false;
		m_bUserLoginRequired = false;
		m_bUserLoginFailed = false;
	}
	
	// For runnable 
	public void run()
	{
		MainFrame.s_TheMainFrame.setConnectionStatus(this);
	}
}
