// Stands in for the browser that embeds the StatusWindow applet in the paging server's web page:
// it gives the applet its code base and the page's <param> values, calls init() and start(),
// and stop() and destroy() when the window is closed. Run on the built classes:
//   java -cp target/classes examples/AppletHost.java http://127.0.0.1/ "Erase=Radera" ...
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import StatusWindow.MainFrame;

public class AppletHost
{
	public static void main(String[] args) throws Exception
	{
		URL codeBase = new URL(args[0]);
		Map<String, String> params = new HashMap<String, String>();
		for (int i = 1; i < args.length; i++)
			params.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));

		MainFrame applet = new MainFrame();
		applet.setStub(new AppletStub()
		{
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return codeBase; }
			public URL getCodeBase() { return codeBase; }
			public String getParameter(String name) { return params.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) {}
		});

		// The login dialog takes this frame as its owner.
		Frame frame = new Frame("StatusWindow");
		frame.add(applet);
		frame.setSize(900, 300);
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				applet.stop();
				applet.destroy();
				System.exit(0);
			}
		});
		applet.init();
		applet.start();
		frame.setVisible(true);
	}
}
