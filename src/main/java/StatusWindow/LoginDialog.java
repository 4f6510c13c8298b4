/*
 * Modal AWT dialog that asks for a user ID and password and leaves the result in public fields for
 * the code that showed it. Ok() copies both text fields into m_strName and m_strPassword and sets
 * m_bOk, while Cancel() clears m_bOk. Both only hide the dialog; because it is modal, the caller's
 * setVisible(true) returns at that point and the caller can read the fields. The two buttons and
 * the Enter and Escape keys handled by EnterKeyListener all lead to these two methods.
 */
package StatusWindow;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class LoginDialog extends Dialog implements ActionListener
{
	Panel			m_MainPanel = new Panel();
	Panel			m_NamePanel = new Panel();
	Panel			m_PasswordPanel = new Panel();
	Panel			m_ButtonsPanel = new Panel();
	
	Button			m_OKButton = new Button(Language.Translate("OK"));
	Button			m_CancelButton = new Button(Language.Translate("Cancel"));
	
	TextField		m_NameEdit = new TextField();
	TextField		m_PasswordEdit = new TextField();
	
	public			String m_strName;
	public 			String m_strPassword;
	/**
	 * Stays false unless Ok() ran; after Cancel the name and password fields may still hold values
	 * from an earlier Ok.
	 */
	public 			boolean m_bOk = false;
	
	public LoginDialog(Frame Parent)
	{
		super(Parent, Language.Translate("Login"), true);
		setResizable(false);
		
		// Centres on the screen the parent frame uses rather than on the frame itself, offset 100
		// pixels up and left; on a 1920x1080 screen the dialog's corner lands at (860, 440).
		Rectangle ParentsSize = Parent.getGraphicsConfiguration().getBounds();
		setLocation(ParentsSize.width/2-100, ParentsSize.height/2-100);
		
		GridBagLayout gbl = new GridBagLayout();
		setLayout(gbl);
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(10, 10, 10, 10);
		c.fill = GridBagConstraints.BOTH;
		gbl.setConstraints(m_MainPanel, c);
		add(m_MainPanel);

		GridBagLayout mainPanelgbl = new GridBagLayout();
		m_MainPanel.setLayout(mainPanelgbl);
		
		// name panel
		c.insets = new Insets(0, 5, 5, 5);
		// One constraints object is reused for all three panels; GridBagLayout keeps a copy at
		// each setConstraints, so later changes to c do not affect panels already set.
		c.gridx = 0;
		c.gridy = 0;
		mainPanelgbl.setConstraints(m_NamePanel, c);
		// Password panel
		c.insets = new Insets(5, 5, 5, 5);
		c.gridy = 1;
		mainPanelgbl.setConstraints(m_PasswordPanel, c);
		// Buttons panel
		c.gridy = 2;
		c.insets = new Insets(10, 5, 5, 5);
		mainPanelgbl.setConstraints(m_ButtonsPanel, c);
		
		m_MainPanel.add(m_NamePanel);
		m_MainPanel.add(m_PasswordPanel);
		m_MainPanel.add(m_ButtonsPanel);
		
		// name panel
		m_NamePanel.setLayout(new GridLayout(2,1));
		m_NamePanel.add(new Label(Language.Translate("User ID:"), Label.LEFT));
		m_NamePanel.add(m_NameEdit);
		
		// Password panel
		m_PasswordPanel.setLayout(new GridLayout(2,1));
		m_PasswordPanel.add(new Label(Language.Translate("Password:"), Label.LEFT));
		m_PasswordPanel.add(m_PasswordEdit);
		
		// Buttons panel
		m_ButtonsPanel.setLayout(new GridLayout(1,2,10,0));
		m_ButtonsPanel.add(m_OKButton);
		m_ButtonsPanel.add(m_CancelButton);
		
		// Listner:
		m_OKButton.addActionListener(this);
		m_CancelButton.addActionListener(this);
		
		m_PasswordEdit.setEchoChar('*');
		
		// Make the text box wider:
		m_NameEdit.setColumns(25);
		
		// Runs after setColumns(25) so the preferred size used for packing reflects the wider name
		// field.
		pack();
		
		// One listener is attached to all four focusable components so Enter and Escape work
		// wherever the focus is.
		EnterKeyListener EnterListener = new EnterKeyListener(this);
		m_PasswordEdit.addKeyListener(EnterListener);
		m_NameEdit.addKeyListener(EnterListener);
		m_OKButton.addKeyListener(EnterListener);
		m_CancelButton.addKeyListener(EnterListener);
		
	}
	// we only have 2 buttons so we dont have to do this in a clever way.
	public void actionPerformed(ActionEvent ev)
	{
		if(ev.getSource() == m_OKButton)
		{
			Ok();
		}
		else if(ev.getSource() == m_CancelButton)
		{
			Cancel();
		}
	}
	public void Cancel()
	{
		m_bOk = false;
		setVisible(false);
	}
	
	public void Ok()
	{
		m_strName = m_NameEdit.getText();
		m_strPassword = m_PasswordEdit.getText();
		m_bOk = true;
		setVisible(false);
	}
}
