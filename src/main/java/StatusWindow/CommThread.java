/*
 * Runs the client end of the status connection on its own thread: open a socket to the server on
 * port 5891, log the applet in through AppletProtocol, wait for a user login if the server asks
 * for one, then read and parse status messages until the connection ends. Every result for the
 * user interface is packed into a ConnectionStatus or StatusObject and queued with
 * EventQueue.invokeLater, so UI work runs on the event thread while this thread blocks on reads.
 * disconnect(), erase() and sendUserLogin() share the socket, streams and ping timer with run(),
 * and loggedIn gates the two send methods.
 */
package StatusWindow;

import java.awt.EventQueue;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class CommThread extends Thread
{
	MainFrame mainFrame;
	/**
	 * One protocol object per thread; each readMsg overwrites its receive buffer and parseMsg
	 * reads that buffer back, so the two must be called in that order.
	 */
	AppletProtocol appletProt = new AppletProtocol();
	
	Socket sock;	// The Socket to the server.
	
	final static int port = 5891;	// The port to the server.

	String serverIP;
	String clientIP;
	
	boolean loggedIn = false;		// True while logged in to the server.

	/**
	 * Both streams are replaced on every connection attempt; AppletProtocol locks on outBuff for
	 * each write, so sends from here, erase() and sendUserLogin() do not interleave.
	 */
	BufferedInputStream inBuff = null;
	BufferedOutputStream outBuff = null;
	
	// The timer handling the "heart beat" ping to the server.
	PingTimer myPingTimer = null;

	CommThread(MainFrame theFrame, String serverIPIn)
	{
		mainFrame = theFrame;
		serverIP = serverIPIn;
	}
	
	// The thread for the communication.
	public void run()
	{
		// if we are here for the first time we just return if the connection fails.
		// if we have connected before and got another error code we loop and retry
		// after 10 sec
		boolean bFirst = true;
		// This is an infinite loop, run until asked to disconnect (see disconnect())
		while(!interrupted())
		{
			// Each pass of the outer loop is one full connection attempt; the loop ends once
			// disconnect() has interrupted this thread.
			loggedIn = false;
			
			// Try to login to the AppHandler.
			try
			{
				System.out.println("Attempting to login to netpage server");
				
				ConnectionStatus theConnStatus = new ConnectionStatus();
				theConnStatus.m_strError = Language.Translate("Connecting...");
				theConnStatus.m_bConnectStatus = true;
				EventQueue.invokeLater(theConnStatus);
				
				sock = new Socket(serverIP, port);
				inBuff = new BufferedInputStream(sock.getInputStream());
				outBuff = new BufferedOutputStream(sock.getOutputStream());
				
				StringBuffer strError = new StringBuffer();
				boolean[] bUserLoginRequired = new boolean[1];
				
				// Blocks until the server answers the applet login; a refusal ends the thread with
				// no retry, even if earlier passes connected.
				if(!appletProt.login(inBuff, outBuff, strError, bUserLoginRequired))
				{
					System.out.println("login returned false: " + strError);
					
					ConnectionStatus theConnStatus2 = new ConnectionStatus();
					theConnStatus2.m_bConnectStatus = true;
					theConnStatus2.m_strError = strError.toString();
					EventQueue.invokeLater(theConnStatus2);
					disconnect();
					return;
				}
				else
				{
					System.out.println("login returned true");

					this.clientIP = appletProt.GetClientIP();
					ConnectionStatus theConnStatus2 = new ConnectionStatus();
					theConnStatus2.m_bConnectStatus = true;
					theConnStatus2.m_bResult = true;
					theConnStatus2.m_bUserLoginRequired = bUserLoginRequired[0];
					EventQueue.invokeLater(theConnStatus2);
				}
				// Set before the user login loop so sendUserLogin() can write credentials while
				// userLogin below is blocked reading the answer.
				loggedIn = true;
				// Start up the ping thread
				myPingTimer = new PingTimer(outBuff);
				myPingTimer.doPing = true;
				myPingTimer.start();
				
				// Wait until the user login is accepted.
				while(bUserLoginRequired[0])
				{
					// userLogin returns only on a type 6 answer, so each rejected attempt posts a
					// failure status and the loop waits for the next answer.
					if (appletProt.userLogin(inBuff, outBuff, strError))
					{
						System.out.println("user login returned true");
						
						ConnectionStatus theConnStatus3 = new ConnectionStatus();
						theConnStatus3.m_bUserConnectStatus = true;
						theConnStatus3.m_bResult = true;
						EventQueue.invokeLater(theConnStatus3);
						bUserLoginRequired[0] = false;
					}
					else
					{
						System.out.println("user login returned false: " + strError);
						
						ConnectionStatus theConnStatus2 = new ConnectionStatus();
						theConnStatus2.m_bConnectStatus = true;
						theConnStatus2.m_bResult = true;
						theConnStatus2.m_bUserLoginRequired = true;
						theConnStatus2.m_bUserLoginFailed = true;
						EventQueue.invokeLater(theConnStatus2);
					}
				}
				// Only a pass that got fully logged in enables the retry path in the two catch
				// blocks below.
				bFirst = false;
			}
			catch(UnknownHostException hostEx)
			{
				ConnectionStatus theConnStatus = new ConnectionStatus();
				theConnStatus.m_bConnectStatus = true;
				theConnStatus.m_strError = Language.Translate("Failed to establish a connection");
				EventQueue.invokeLater(theConnStatus);
				disconnect();
				// On the first attempt a connection failure is final; later failures post a
				// retrying status, pause and start a new pass.
				if( bFirst )
					return;
				loggedIn = false;
				
				try
				{
					ConnectionStatus theConnStatus2 = new ConnectionStatus();
					theConnStatus2.m_bConnectStatus = true;
					theConnStatus2.m_strError = Language.Translate("Failed to establish a connection, retrying");
					EventQueue.invokeLater(theConnStatus2);
					
					// Any exception from the pause is ignored, so the loop still moves on to the
					// next attempt.
					sleep( 10000 ); // 10 sec
					
				} catch( Exception ex )
				{
				}
				continue;
			}
			catch (IOException ioEx)
			{
				System.out.println("Failed to establish a connection: " + ioEx.getMessage());
				ConnectionStatus theConnStatus = new ConnectionStatus();
				theConnStatus.m_bConnectStatus = true;
				theConnStatus.m_strError = Language.Translate("Failed to establish a connection");
				EventQueue.invokeLater(theConnStatus);
				disconnect();
				if( bFirst )
					return;
				loggedIn = false;
				
				try
				{
					ConnectionStatus theConnStatus2 = new ConnectionStatus();
					theConnStatus2.m_bConnectStatus = true;
					theConnStatus2.m_strError = Language.Translate("Failed to establish a connection, retrying");
					EventQueue.invokeLater(theConnStatus2);
					
					sleep( 10000 );
				} catch( Exception ex )
				{
				}
				
				continue;
			}
			catch (Exception ex)
			{
				System.out.println("General error: " + ex.getMessage());
				ex.printStackTrace();
				
				ConnectionStatus theConnStatus = new ConnectionStatus();
				theConnStatus.m_bConnectStatus = true;
				theConnStatus.m_strError = Language.Translate("General error");
				EventQueue.invokeLater(theConnStatus);
				disconnect();
				// Any other exception, such as a runtime error, ends the thread with no retry.
				return;
			}
			
			// We should be logged in, start reading from the incoming socket!
			while (loggedIn)
			{
				// Try to get a message from the server.
				try
				{
					// readMsg blocks until a null-terminated message arrives; parseMsg then fills
					// a fresh StatusObject, which is queued as a Runnable for the event thread.
					appletProt.readMsg(inBuff);
					StatusObject statusObj = new StatusObject();
					appletProt.parseMsg(statusObj);
					// Hand the status object to the event thread.
					EventQueue.invokeLater(statusObj);
				}
				catch (IOException ioEx)
				{
					// The connection is lost, stop reading and end the thread.
					System.out.println("Could not read new message: " + ioEx.getMessage());
					myPingTimer.doPing = false;
					disconnect();
					loggedIn = false;
					ConnectionStatus theConnStatus = new ConnectionStatus();
					theConnStatus.m_strError = Language.Translate("Connection closed - Message history will not be displayed for sent messages");
					EventQueue.invokeLater(theConnStatus);
					return;
				}
				catch (APException apEx)
				{
					// A malformed message is logged together with the raw buffer and skipped, and
					// the read loop goes on.
					System.out.println("Could not parse message from server: " + apEx.getMessage() + "\n" + appletProt.getMsg());
				}
				catch (APServerErrorException serverEx)
				{
					// Unlike the IOException case this does not return; the inner loop ends
					// through loggedIn and the outer loop through the interrupt that disconnect()
					// sets.
					myPingTimer.doPing = false;
					disconnect();
					loggedIn = false;
					System.out.println(serverEx.getMessage());
					ConnectionStatus theConnStatus = new ConnectionStatus();
					theConnStatus.m_strError = Language.Translate("Connection closed - Message history will not be displayed for sent messages");
					EventQueue.invokeLater(theConnStatus);
				}
			}
		}
	}
	
	/**
	 * Stops the ping timer and waits for it, closes the socket so a read blocked in readMsg fails,
	 * then interrupts this thread to end the outer loop; an exception at any step is only logged
	 * and skips the steps after it.
	 */
	public void disconnect()
	{
		System.out.println("Disconnecting.");
		try
		{
			if( myPingTimer != null )
			{
				myPingTimer.interrupt();
				myPingTimer.join();
			}
			sock.close();
			this.interrupt();
		}
		catch (Exception ioEx)
		{
			System.out.println("Exception at disconnecting: " + ioEx.getMessage());
		}
	}
	
	/**
	 * Sends nothing unless logged in; a write failure is logged, not passed on.
	 */
	public void erase(StatusObject theStObj)
	{
		if (loggedIn)
		{
			System.out.println("Sending erase for callno: " + theStObj.callno + ", ID: " + theStObj.id);

			try
			{
				appletProt.sendErase(theStObj, outBuff);
			}
			catch (IOException ioEx)
			{
				System.out.println("Exception at sendErase: " + ioEx.getMessage());
			}
		}
		else
		{
			System.out.println("Could not send erase, not logged in.");
		}
	}
	
	/**
	 * Returns true only if the message was written; AppletProtocol throws an IOException for a
	 * name or password with a line break or null character, and that ends here as false.
	 */
	public boolean sendUserLogin(String strName, String strPassword)
	{
		if (loggedIn)
		{
			System.out.println("Sending user login");
			
			try
			{
				appletProt.sendUserLogin(strName, strPassword, outBuff);
				return true;
			}
			catch (IOException ioEx)
			{
				System.out.println("Exception at sendUserLogin: " + ioEx.getMessage());
			}
		}
		else
		{
			System.out.println("Could not send user login, not logged in.");
		}
		return false;
	}
	
	public String GetClientIP()
	{
		return clientIP;
	}
}
