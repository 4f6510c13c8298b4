package StatusWindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Hosts the applet as a browser would, with code base http://127.0.0.1/, and plays the paging
// server on 127.0.0.1:5891 itself.
public class MainFrameTest
{
	/**
	 * The applet's text for a lost connection, used as the expected error and, in one test, as the
	 * <param> name that translates it.
	 */
	static final String CLOSED = "Connection closed - Message history will not be displayed for sent messages";

	ServerSocket server;
	Socket conn;
	MainFrame applet;
	Frame frame;

	@Before
	public void listen() throws IOException
	{
		server = new ServerSocket();
		// Lets each test bind port 5891 again right after the previous test closed it, while old
		// connections may still linger.
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", 5891));
		// accept gives up after 5 s, so a test fails instead of hanging when the applet never
		// connects.
		server.setSoTimeout(5000);
	}

	@After
	public void close() throws Exception
	{
		stopApplet();
		server.close();
	}

	// Does what the page does when it is left, and lets the statuses that the ending connection
	// posts land before the next applet is made.
	void stopApplet() throws Exception
	{
		// Kept in a local so the join below waits on the thread that was running when stop was
		// called.
		CommThread thread = applet.commThread;
		applet.stop();
		applet.destroy();
		if (thread != null)
			thread.join(5000);
		// Disposes the frame and any LoginDialog, so dialog() in a later test cannot find a
		// leftover visible one.
		for (Window w : Window.getWindows())
			w.dispose();
		// Waiting on an empty task makes every event already posted, such as the statuses from the
		// ending connection, run first.
		EventQueue.invokeAndWait(() -> {});
		if (conn != null)
			conn.close();
	}

	// The page's <param> values come as name, value pairs.
	void start(String... params) throws Exception
	{
		Map<String, String> map = new HashMap<String, String>();
		// Arguments go in name, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
		// the last name.
		for (int i = 0; i < params.length; i += 2)
			map.put(params[i], params[i + 1]);
		URL codeBase = new URL("http://127.0.0.1/");
		applet = new MainFrame();
		applet.setStub(new AppletStub()
		{
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return codeBase; }
			public URL getCodeBase() { return codeBase; }
			public String getParameter(String name) { return map.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) {}
		});
		frame = new Frame();
		frame.add(applet);
		frame.setSize(900, 300);
		// The applet is added to the frame before init and start, as AppletHost does.
		applet.init();
		applet.start();
		frame.setVisible(true);
	}

	// Accepts the applet's connection and answers its applet login.
	void answer(String userLoginReq) throws Exception
	{
		conn = server.accept();
		conn.setSoTimeout(5000);
		// The applet's first message must be exactly this applet login request.
		assertEquals("type=2\nlogin=please\n", read());
		// userLoginReq "yes" makes the applet open a LoginDialog, while "no" goes straight to the
		// message list.
		send("type=3\nlogin=ok\nuserloginreq=" + userLoginReq + "\nip=127.0.0.1\n");
	}

	boolean listShown()
	{
		// Login is complete once the list is visible and no error label covers it.
		return applet.MessageList.isVisible() && !applet.errorLabel.isVisible();
	}

	void login() throws Exception
	{
		start();
		answer("no");
		waitFor(this::listShown);
	}

	// Reads one message from the applet; null when it closed the connection.
	String read() throws IOException
	{
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int c;
		// read stops at the NUL (0) or at end of stream (-1); e.g. the bytes "type=4\n\0" give
		// "type=4\n", and -1 gives null.
		while ((c = in.read()) > 0)
			buf.write(c);
		return c < 0 ? null : buf.toString(StandardCharsets.UTF_8);
	}

	void send(String msg) throws IOException
	{
		conn.getOutputStream().write((msg + "\0").getBytes(StandardCharsets.UTF_8));
		conn.getOutputStream().flush();
	}

	void status(String callno, String id, String fields) throws IOException
	{
		// statusno 7 and log 55 are fixed, so rows start with "7" and erase requests echo log=55.
		send("type=1\ncallno=" + callno + "\nid=" + id + "\nstatusno=7\nlog=55\n" + fields);
	}

	// Evaluates the condition on the event thread until it holds, for at most 5 s.
	void waitFor(Callable<Boolean> condition) throws Exception
	{
		// A one-element array lets the event-thread lambda hand its result back.
		boolean[] holds = new boolean[1];
		// 100 tries of 50 ms give the 5 s limit.
		for (int i = 0; i < 100 && !holds[0]; i++)
		{
			Thread.sleep(50);
			EventQueue.invokeAndWait(() -> {
				try { holds[0] = condition.call(); }
				catch (Exception e) { throw new RuntimeException(e); }
			});
		}
		// The error label's text shows where the applet stopped instead.
		if (!holds[0])
			fail("The applet did not get there; it shows: " + applet.errorLabel.getText());
	}

	void onScreen(Runnable action) throws Exception
	{
		EventQueue.invokeAndWait(action);
	}

	String row(int i)
	{
		return (String)applet.messageListModel.get(i);
	}

	LoginDialog dialog() throws Exception
	{
		LoginDialog[] found = new LoginDialog[1];
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof LoginDialog && w.isVisible())
					found[0] = (LoginDialog)w;
			return found[0] != null;
		});
		return found[0];
	}

	void okWith(LoginDialog dlg, String name, String password) throws Exception
	{
		onScreen(() -> {
			dlg.m_NameEdit.setText(name);
			dlg.m_PasswordEdit.setText(password);
			// Ok is called directly, as pressing the OK button would.
			dlg.Ok();
		});
	}

	@Test
	public void startLogsTheAppletOnAndShowsTheList() throws Exception
	{
		login();
		assertTrue(applet.tableHeadLabel.isVisible());
		assertFalse(applet.errorLabel.isVisible());
		// The client IP is the ip field of the server's login answer.
		assertEquals("127.0.0.1", applet.GetClientIP());
	}

	@Test
	public void refusedAppletLoginShowsTheReason() throws Exception
	{
		// Each pair is the server's login answer and the error text the applet must show for it.
		String[][] answers = {{"goaway", "Already logged in from another browser window"}, {"toomanyusers", "Too many users"}};
		for (String[] answer : answers)
		{
			start();
			conn = server.accept();
			read();
			// No userloginreq field is sent, since the login is refused.
			send("type=3\nlogin=" + answer[0] + "\nip=127.0.0.1\n");
			waitFor(() -> applet.errorLabel.getText().equals(answer[1]));
			assertFalse(applet.MessageList.isVisible());
			// Stopped inside the loop so the next start makes a fresh applet and connection.
			stopApplet();
		}
	}

	@Test
	public void userLoginAsksAgainAfterAWrongPassword() throws Exception
	{
		start();
		answer("yes");
		okWith(dialog(), "anna", "wrong");
		assertEquals("type=5\nname=anna\npassword=wrong\n", read());
		// login=goaway rejects the user login, so the applet shows the error and opens the dialog
		// again.
		send("type=6\nlogin=goaway\n");
		waitFor(() -> applet.errorLabel.getText().equals("Invalid user / password"));
		okWith(dialog(), "anna", "secret");
		assertEquals("type=5\nname=anna\npassword=secret\n", read());
		send("type=6\nlogin=ok\n");
		waitFor(this::listShown);
		assertEquals("Logout", applet.LoginButton.getText());
	}

	@Test
	public void cancelInTheLoginDialogClosesTheConnection() throws Exception
	{
		// The CLOSED parameter translates the connection-closed text, so the translated text must
		// appear.
		start(CLOSED, "Anslutningen stängd");
		answer("yes");
		LoginDialog dlg = dialog();
		onScreen(() -> dlg.Cancel());
		// null means Cancel made the applet close the connection.
		assertEquals(null, read());
		waitFor(() -> applet.errorLabel.getText().equals("Anslutningen stängd"));
	}

	@Test
	public void statusesAddUpdateAndIndentRows() throws Exception
	{
		login();
		status("100", "1", "status=acceptance\ncode=200\ntext=ABCDEFGHIJKLMNOPQRSTUVWXYZ\n");
		waitFor(() -> applet.messageListModel.getSize() == 1);
		// Columns are 13, 25, 10 and 25 wide; the 26-letter text is cut to its first 23 letters.
		assertTrue(row(0), row(0).startsWith(String.format("%-13s%-25s%-10s%-25s", "7", "ABCDEFGHIJKLMNOPQRSTUVW", "", "Accepted")));
		assertEquals(98, row(0).length());

		// Statuses with the same callno and id update row 0: completion sets Completed, the later
		// acceptance leaves it, code 404 adds the X, and only the delivery receipt adds a second
		// row, indented by two spaces.
		status("100", "1", "status=completion\ncode=200\n");
		status("100", "1", "status=acceptance\ncode=200\n");
		status("100", "1", "status=availability\ncode=404\n");
		status("100", "1", "status=delivreceipt\ncode=200\n");
		waitFor(() -> applet.messageListModel.getSize() == 2);
		assertTrue(row(0), row(0).startsWith(String.format("%-13s%-25s%-10s%-25s", "7", "ABCDEFGHIJKLMNOPQRSTUVW", "X", "Completed")));
		assertTrue(row(1), row(1).startsWith(String.format("%-13s%-25s%-10s%-25s", "  7", "", "", "  Delivery receipt")));

		// A status longer than the 200-byte buffer is cut off, and the next status still reads.
		status("101", "2", "status=acceptance\ncode=200\ntext=" + "Long".repeat(60) + "\n");
		status("102", "3", "status=acceptance\ncode=200\ntext=Short\n");
		waitFor(() -> applet.messageListModel.getSize() == 4);
		assertTrue(row(2), row(2).startsWith(String.format("%-13s%-25s%-10s%-25s", "7", "LongLongLongLongLongLon", "", "Accepted")));
		assertTrue(row(3), row(3).startsWith(String.format("%-13s%-25s%-10s%-25s", "7", "Short", "", "Accepted")));
	}

	@Test
	public void eraseSendsTheSelectedRowAndShowsErased() throws Exception
	{
		login();
		status("100", "1", "status=acceptance\ncode=200\n");
		// Code 500 makes row 1 failed, and the receipt for call 100 becomes row 2.
		status("101", "2", "status=acceptance\ncode=500\n");
		status("100", "1", "status=delivreceipt\ncode=200\n");
		waitFor(() -> applet.messageListModel.getSize() == 3);
		for (int i = 1; i <= 2; i++)
		{
			int failedOrAck = i;
			onScreen(() -> applet.MessageList.setSelectedIndex(failedOrAck));
			// Neither the failed row nor the receipt row may be erased.
			assertFalse(applet.eraseButton.isEnabled());
		}
		onScreen(() -> applet.MessageList.setSelectedIndex(0));
		assertTrue(applet.eraseButton.isEnabled());
		onScreen(() -> applet.eraseButton.doClick());
		// The erase request echoes the selected row's callno, statusno, id and log.
		assertEquals("type=1\ncallno=100\nstatusno=7\nid=1\nlog=55\n", read());
		status("100", "1", "status=erased\ncode=200\n");
		waitFor(() -> row(0).contains("Erased"));
		onScreen(() -> {
			// Clearing first makes selecting row 0 again fire a selection event, so the Erase
			// button is rechecked for the erased row.
			applet.MessageList.clearSelection();
			applet.MessageList.setSelectedIndex(0);
		});
		assertFalse(applet.eraseButton.isEnabled());
	}

	@Test
	public void logoutRestartsTheConnectionWithTheRowsCleared() throws Exception
	{
		start();
		answer("yes");
		okWith(dialog(), "anna", "secret");
		read();
		send("type=6\nlogin=ok\n");
		status("100", "1", "status=acceptance\ncode=200\n");
		waitFor(() -> applet.messageListModel.getSize() == 1);

		// Logout makes the applet close the connection and connect again, so answer can accept a
		// new one.
		onScreen(() -> applet.LoginButton.doClick());
		assertEquals(null, read());
		answer("no");
		waitFor(this::listShown);
		assertEquals(0, applet.messageListModel.getSize());
		status("200", "5", "status=acceptance\ncode=200\n");
		waitFor(() -> applet.messageListModel.getSize() == 1);
		onScreen(() -> applet.MessageList.setSelectedIndex(0));
		onScreen(() -> applet.eraseButton.doClick());
		// The erase carries the new row's callno 200 and id 5, not values from before the logout.
		assertEquals("type=1\ncallno=200\nstatusno=7\nid=5\nlog=55\n", read());
	}

	@Test
	public void rowsAreCappedAndTheNewestIsScrolledIntoView() throws Exception
	{
		login();
		for (int i = 1; i <= 100; i++)
			status(String.valueOf(i), "1", "status=acceptance\ncode=200\ntext=Row " + i + "\n");
		// 100 statuses leave 99 rows, so the oldest, Row 1, was dropped.
		waitFor(() -> applet.messageListModel.getSize() == 99 && row(98).contains("Row 100 "));
		assertTrue(row(0), row(0).startsWith(String.format("%-13s%-25s", "7", "Row 2")));
		// The newest row, index 98, must be scrolled into view.
		waitFor(() -> applet.MessageList.getLastVisibleIndex() == 98);
	}

	@Test
	public void pingIsSentWhileLoggedIn() throws Exception
	{
		login();
		// The ping may come later than the 5 s timeout set in answer, so the read waits up to 50
		// s.
		conn.setSoTimeout(50000);
		assertEquals("type=4\n", read());
	}

	@Test
	public void parametersTranslateTheTexts() throws Exception
	{
		// The parameter name is the English text and its value the translation.
		start("Erase", "Radera");
		assertEquals("Radera", applet.eraseButton.getText());
	}

	@Test
	public void lostConnectionShowsConnectionClosed() throws Exception
	{
		login();
		// Closing from the server side must show the connection-closed text.
		conn.close();
		waitFor(() -> applet.errorLabel.getText().equals(CLOSED));
	}

	@Test
	public void noServerShowsFailedToEstablishAConnection() throws Exception
	{
		// With the server socket closed, the applet's connection attempt fails.
		server.close();
		start();
		waitFor(() -> applet.errorLabel.getText().equals("Failed to establish a connection"));
	}
}
