package StatusWindow;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

// Class for seeing that the applet gets logged on, keeps the connection and does the parsing of messages.
public class AppletProtocol
{
	byte[] in = new byte[inBufSize];
	
	String clientIP;
	
	final static int inBufSize = 200;
	
	//
	// Defines at type= of the messages.
	
	// Status constants
	final static String AP_ACCEPTANCE_NAME = "acceptance";
	final static String AP_TRYING_NAME = "trying";
	final static String AP_COMPLETION_NAME = "completion";
	final static String AP_REDIR_NAME = "redirection";
	final static String AP_AVAILAB_NAME = "availability";
	final static String AP_DELIVRECEIPT_NAME = "delivreceipt";
	final static String AP_ERASED_NAME = "erased";
	final static String AP_USERACK_NAME = "userack";

	// applogin constants
	final static String AP_PLEASE_NAME = "please";
	final static String AP_OK_NAME = "ok";
	final static String AP_GOAWAY_NAME = "goaway";
	final static String AP_TOMANYUSERS_NAME = "toomanyusers";


	// Common message's constants.
	final static String AP_TYPE_NAME = "type=";

	// Status message's constants
	final static String AP_CALLNO_NAME = "callno=";
	final static String AP_ID_NAME = "id=";
	final static String AP_STATUS_NAME = "status=";
	final static String AP_CODE_NAME = "code=";
	final static String AP_REDIRADDR_NAME = "rediraddr=";
	final static String AP_STATUSNO_NAME = "statusno=";
	final static String AP_TEXT_NAME = "text=";
	final static String AP_LOGIN_NAME = "login=";
	final static String AP_LOGID_NAME = "log=";
	final static String AP_USER_LOGIN_NAME = "userloginreq=";
		
	// userlogin message constants
	final static String AP_NAME_NAME = "name=";
	final static String AP_PASSWORD_NAME = "password=";
	
	final static String AP_IP_NAME = "ip=";

	//
	
	public AppletProtocol()
	{
	}
	
	public String getMsg()
	{
		return new String(in);
	}
	
	//
	// Inits the "connection" by sending the "applogon" message over and checks for the "applogged" response from the server.
	// Returns true if the applet is logged on.
	public boolean login(BufferedInputStream inBuff, BufferedOutputStream outBuff, 
						 StringBuffer strError, boolean[] bUserLoginRequired) throws IOException, APServerErrorException
	{
		byte[] buff;
		String strOutMsg;
		
		// Send applogon message over.
		strOutMsg =  AP_TYPE_NAME + "2\n";
		strOutMsg += AP_LOGIN_NAME + AP_PLEASE_NAME + "\n\0";
		buff = strOutMsg.getBytes();
		synchronized(outBuff)
		{
			outBuff.write(buff, 0, buff.length);
			outBuff.flush();
		}
		readMsg(inBuff);

		// Check for a valid response.
		if (GetDataString(new String(in), AP_TYPE_NAME).equals("3") && GetDataString(new String(in), AP_LOGIN_NAME).equals(AP_OK_NAME))
		{
			if (GetDataString(new String(in), AP_USER_LOGIN_NAME).equals("yes"))
				bUserLoginRequired[0] = true;
			else
				bUserLoginRequired[0] = false;
			clientIP = GetDataString(new String(in), AP_IP_NAME);
			return true;
		}
		// Check for explicit GoAway, set a 'reason'
		else if(GetDataString( new String(in), AP_TYPE_NAME )  .equals("3")
				&& GetDataString( new String(in), AP_LOGIN_NAME )  .equals(AP_GOAWAY_NAME))
		{
			strError.append(Language.Translate("Already logged in from another browser window"));
			clientIP = GetDataString(new String(in), AP_IP_NAME);
			return false;
		}
		else if(GetDataString( new String(in), AP_TYPE_NAME )  .equals("3")
				&& GetDataString( new String(in), AP_LOGIN_NAME )  .equals(AP_TOMANYUSERS_NAME))
		{
			strError.append(Language.Translate("Too many users"));
			clientIP = GetDataString(new String(in), AP_IP_NAME);
			return false;
		}
		else
		{
			strError.append(Language.Translate("Unknown message from server"));
			System.out.println("Unknown message from server: " + new String(in).trim());
			return false;
		}
	}
	
	//
	// Waits for the server's response to the user login.
	// Returns true if the user is logged on.
	public boolean userLogin(BufferedInputStream inBuff, BufferedOutputStream outBuff, StringBuffer strError) throws IOException, APServerErrorException
	{
		while (true)
		{
			readMsg(inBuff);

			if(GetDataString( new String(in), AP_TYPE_NAME )  .equals("6")
				&& GetDataString( new String(in), AP_LOGIN_NAME )  .equals(AP_OK_NAME))
			{
				return true;
			}
			else if(GetDataString( new String(in), AP_TYPE_NAME )  .equals("6")
					&& GetDataString( new String(in), AP_LOGIN_NAME ) .equals(AP_GOAWAY_NAME))
			{
				strError.append(Language.Translate("Invalid user / password"));
				return false;
			}
		}
	}
	
    //
    // Reads a message from the server.
    public synchronized void readMsg(BufferedInputStream inBuff) throws IOException, APServerErrorException
    {
    	in = new byte[inBufSize];
		int i;

		//
	    // Reads a message from the connection, each message is ended with null terminator.
	    for (i = 0; i < inBufSize; i++)
	    {
		    in[i] = (byte)inBuff.read();
		    if (in[i] == -1)
		    {
		    	throw(new APServerErrorException("Connection was closed by server."));
		    }
		    if (in[i] == 0)
		    	break;
	    }
		// A message longer than the buffer is cut off; the rest of it, up to its null terminator, is skipped.
		if (i == inBufSize)
			while (inBuff.read() > 0)
				;
		in[inBufSize-1] = 0;	// Null terminate the string in case of error.
    }
	
    //
    // The messages arrives in string format:
    // 		type=<type>\n\0
    //	each data within the message is delimited by \n and the correct info is found
	// after the '=' in each line.
	// Exemple of a status message:
	//		type=1\n
	// 		callno=2341234\n
	//		id=4\n\0
    public void parseMsg(StatusObject theStatus) throws APException
    {
    	String newMsg;
    	
    	try
    	{
    		newMsg = new String(in, "UTF-8");
    	}
    	catch(Exception ex)
    	{
    		throw(new APException("Failed to create string!"));
    	}

    	// Get type info, use for differentiate messages.
    	String strType = GetDataString(newMsg, AP_TYPE_NAME);
    	if (strType.length() == 0)
    		throw(new APException("No type found."));

		// Set the ID and make sure it is there.
		theStatus.id = GetDataString(newMsg, AP_ID_NAME);
		if (theStatus.id.length() == 0)
			throw(new APException("No id found."));

		// Set the CallNo, used for unique ids.
		theStatus.callno = GetDataString(newMsg, AP_CALLNO_NAME);
		if (theStatus.callno.length() == 0)
			throw(new APException("No callno found."));
		
		// Set status number and make suer it is there.
		theStatus.statusno = GetDataString(newMsg, AP_STATUSNO_NAME);
		if (theStatus.statusno.length() == 0)
			throw(new APException("No statusno found."));
		
		// Log id
		theStatus.strLogId = GetDataString(newMsg, AP_LOGID_NAME);
		theStatus.text = GetDataString(newMsg, AP_TEXT_NAME);

		String strStatus = GetDataString(newMsg, AP_STATUS_NAME);
		String strCode = GetDataString(newMsg, AP_CODE_NAME);


    	// Go through all known message status types
		if (strStatus.length() != 0)
		{
			if (strStatus.equals(AP_ACCEPTANCE_NAME))
			{
				if (strCode.equals("200"))
				{
    				theStatus.status = StatusObject.STAT_ACCEPT;

				}
				else
				{
					theStatus.status = StatusObject.STAT_FAIL;
				}
			}
			else if (strStatus.equals(AP_TRYING_NAME))
			{
				if (strCode.equals("200"))
				{
    				theStatus.status = StatusObject.STAT_PROGRESS;
				}
				else
				{
					theStatus.status = StatusObject.STAT_FAIL;
				}
			}
			else if (strStatus.equals(AP_COMPLETION_NAME))
			{
				if (strCode.equals("200"))
				{
    				theStatus.status = StatusObject.STAT_COMPLETED;
				}
				else
				{
					theStatus.status = StatusObject.STAT_FAIL;
				}
			}
			else if (strStatus.equals(AP_REDIR_NAME))
			{
				theStatus.rediraddr = GetDataString(newMsg, AP_REDIRADDR_NAME); 
			}
			else if (strStatus.equals(AP_AVAILAB_NAME))
			{
				int iCode = Integer.parseInt(strCode);
				if (iCode >= 400)
				{
					theStatus.absent = true;
				}
			}
			else if (strStatus.equals(AP_DELIVRECEIPT_NAME))
			{
				if(strCode.equals("200"))
				{
					theStatus.status = StatusObject.STAT_AUTO_ACK;
					theStatus.acknowledge = true;
					theStatus.isEraseable = false;
				}
			}
			else if (strStatus.equals(AP_ERASED_NAME))
			{
				if(strCode.equals("200"))
				{
					theStatus.status = StatusObject.STAT_ERASED;
				}
			}
			else if (strStatus.equals(AP_USERACK_NAME))
			{
				if(strCode.equals("200"))
				{
					theStatus.status = StatusObject.STAT_USER_ACK;
					theStatus.acknowledge = true;
					theStatus.isEraseable = false;
				}
				else // Not delivered.
				{
					theStatus.status = StatusObject.STAT_USER_NACK;
					theStatus.acknowledge = true;
					theStatus.isEraseable = false;
				}
			}
		}
    }
    
    //
	// Searches for a string and returns the string after the '=' in the line with the searched string.
	// A last line without a line break, as in a cut-off message, runs to the end of the message.
    private String GetDataString(String strSearch, String strInd)
    {
    	// Use the last occurrence of the data name in the message.
    	int iStartPos = strSearch.lastIndexOf(strInd);
    	int iEndPos = -1;
    	
    	if (iStartPos == -1)
    		return "";

    	iStartPos += strInd.length();
    	iEndPos = strSearch.indexOf("\n", iStartPos);
    	if (iEndPos == -1)
    		iEndPos = strSearch.length();
    	strSearch = strSearch.substring(iStartPos, iEndPos);
    	return strSearch.trim();
    }
    
    public void sendErase(StatusObject theStObj, BufferedOutputStream outBuff) throws IOException
	{
		String strBuild;
		byte[] buff;

		strBuild =	AP_TYPE_NAME + "1\n" + 
					AP_CALLNO_NAME + theStObj.callno + "\n" +
					AP_STATUSNO_NAME + theStObj.statusno + "\n" +
					AP_ID_NAME + theStObj.id + "\n" +
					AP_LOGID_NAME + theStObj.strLogId + "\n\0";
		
		buff = strBuild.getBytes();

		synchronized(outBuff)
		{
			outBuff.write(buff, 0, buff.length);
			outBuff.flush();
		}
	}
    
	//
	// Sends login/password to the server when requested.
	public void sendUserLogin(String strName, String strPassword, BufferedOutputStream outBuff) throws IOException
	{
		String strBuild;
		byte[] buff;
		
		if (hasDelimiter(strName) || hasDelimiter(strPassword))
			throw(new IOException("User name or password contains a line break or null character."));
		
		strBuild = 	AP_TYPE_NAME + "5\n" + 
					AP_NAME_NAME + strName + "\n" +
					AP_PASSWORD_NAME + strPassword + "\n\0";
		
		buff = strBuild.getBytes();
		
		synchronized(outBuff)
		{
			outBuff.write(buff, 0, buff.length);
			outBuff.flush();
		}

		// The password is left out of the log.
		System.out.println(AP_TYPE_NAME + "5\n" + AP_NAME_NAME + strName);
	}
	
	//
	// Returns true if the value contains a character that separates fields or messages.
	private static boolean hasDelimiter(String strValue)
	{
		return strValue != null && (strValue.indexOf('\n') != -1 || strValue.indexOf('\r') != -1 || strValue.indexOf('\0') != -1);
	}
	
	public String GetClientIP()
	{
		return clientIP;
	}
}
