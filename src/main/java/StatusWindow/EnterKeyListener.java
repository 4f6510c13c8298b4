package StatusWindow;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

// This class is used to catch the enter and escape keys when entering a user name/password for
// a dialog.
class EnterKeyListener extends KeyAdapter
{
	LoginDialog m_Parent;
	
	public EnterKeyListener(LoginDialog Parent)
	{
		m_Parent = Parent;
	}
	
	public void keyPressed(KeyEvent ev)
	{
		if(ev.getKeyCode() == KeyEvent.VK_ENTER)
		{
			m_Parent.Ok();
		}
		else if(ev.getKeyCode() == KeyEvent.VK_ESCAPE)
		{
			m_Parent.Cancel();
		}
	}
}
