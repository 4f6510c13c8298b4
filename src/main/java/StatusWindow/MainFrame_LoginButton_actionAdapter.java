/*
 * Routes Login/Logout button clicks to MainFrame.LoginButton_actionPerformed, which restarts the
 * connection.
 */
package StatusWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MainFrame_LoginButton_actionAdapter implements ActionListener {
  MainFrame adaptee;
  MainFrame_LoginButton_actionAdapter(MainFrame adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.LoginButton_actionPerformed(e);
  }
}
