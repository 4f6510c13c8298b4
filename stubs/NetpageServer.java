// Stand-in for the paging ("netpage") server that the StatusWindow applet talks to, written from
// the applet's side of the protocol for runs on this machine. It listens on 127.0.0.1:5891.
//   java [-Dmaxusers=N] stubs/NetpageServer.java [name:password ...]
// With names and passwords given, a user login is required. Each line typed on its standard input
// is one status, its fields name=value separated by ';', sent to every logged-in session, e.g.
//   callno=100;id=1;statusno=7;status=acceptance;code=200;text=Hello;log=55
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NetpageServer
{
	static final Map<String, String> users = new HashMap<String, String>();
	static final List<Session> sessions = new ArrayList<Session>();
	static final int maxUsers = Integer.getInteger("maxusers", 10);

	public static void main(String[] args) throws IOException
	{
		for (String arg : args)
			users.put(arg.substring(0, arg.indexOf(':')), arg.substring(arg.indexOf(':') + 1));

		ServerSocket server = new ServerSocket(5891, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("Listening on 127.0.0.1:5891, user login " + (users.isEmpty() ? "not required" : "required"));
		Thread statuses = new Thread(NetpageServer::readStatuses);
		statuses.setDaemon(true);
		statuses.start();
		while (true)
		{
			Session session = new Session(server.accept());
			synchronized (sessions)
			{
				sessions.add(session);
			}
			session.start();
		}
	}

	// Sends each line of standard input as one status message to every logged-in session.
	static void readStatuses()
	{
		try
		{
			BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while ((line = stdin.readLine()) != null)
			{
				if (line.trim().isEmpty())
					continue;
				String msg = "type=1\n" + String.join("\n", line.trim().split("\\s*;\\s*")) + "\n";
				synchronized (sessions)
				{
					for (Session session : sessions)
						if (session.loggedIn())
							session.send(msg);
				}
			}
		}
		catch (IOException e)
		{
			System.out.println("Standard input: " + e.getMessage());
		}
	}

	// Reads one message, lines name=value ended by a NUL byte. Returns null when the peer closed.
	static Map<String, String> read(InputStream in) throws IOException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) > 0)
			buf.write(c);
		if (c < 0)
			return null;
		Map<String, String> msg = new LinkedHashMap<String, String>();
		for (String line : buf.toString(StandardCharsets.UTF_8).split("\n"))
			if (line.indexOf('=') > 0)
				msg.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
		return msg;
	}

	static class Session extends Thread
	{
		final Socket sock;
		final String ip;
		boolean appletLoggedIn = false;
		boolean userLoggedIn = false;

		Session(Socket s)
		{
			sock = s;
			ip = s.getInetAddress().getHostAddress();
		}

		boolean loggedIn()
		{
			return appletLoggedIn && (users.isEmpty() || userLoggedIn);
		}

		synchronized void send(String msg)
		{
			try
			{
				sock.getOutputStream().write((msg + "\0").getBytes(StandardCharsets.UTF_8));
				sock.getOutputStream().flush();
			}
			catch (IOException e)
			{
				System.out.println(ip + ": " + e.getMessage());
			}
		}

		public void run()
		{
			try (Socket s = sock)
			{
				Map<String, String> msg;
				while ((msg = read(s.getInputStream())) != null)
					handle(msg);
			}
			catch (IOException e)
			{
				System.out.println(ip + ": " + e.getMessage());
			}
			synchronized (sessions)
			{
				sessions.remove(this);
			}
			System.out.println(ip + ": session ended");
		}

		void handle(Map<String, String> msg)
		{
			Map<String, String> shown = new LinkedHashMap<String, String>(msg);
			shown.remove("password");
			System.out.println(ip + " sent " + shown);

			switch (msg.getOrDefault("type", ""))
			{
			case "2":	// applet login
				String login = "ok";
				synchronized (sessions)
				{
					if (sessions.stream().anyMatch(o -> o.appletLoggedIn && o.ip.equals(ip)))
						login = "goaway";
					else if (sessions.stream().filter(o -> o.appletLoggedIn).count() >= maxUsers)
						login = "toomanyusers";
					else
						appletLoggedIn = true;
				}
				send("type=3\nlogin=" + login + "\nuserloginreq=" + (users.isEmpty() ? "no" : "yes") + "\nip=" + ip + "\n");
				break;
			case "5":	// user login
				String password = users.get(msg.get("name"));
				userLoggedIn = appletLoggedIn && password != null && password.equals(msg.get("password"));
				send("type=6\nlogin=" + (userLoggedIn ? "ok" : "goaway") + "\n");
				break;
			case "1":	// erase
				if (loggedIn())
					send("type=1\ncallno=" + msg.get("callno") + "\nid=" + msg.get("id") + "\nstatusno=" + msg.get("statusno")
						+ "\nlog=" + msg.get("log") + "\nstatus=erased\ncode=200\n");
				break;
			}
		}
	}
}
