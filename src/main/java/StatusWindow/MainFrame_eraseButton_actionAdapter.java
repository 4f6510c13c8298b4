/*
 * Routes Erase button clicks to MainFrame.eraseButton_actionPerformed, which sends the selected
 * status for erasing.
 */
package StatusWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MainFrame_eraseButton_actionAdapter implements ActionListener {
  MainFrame adaptee;
  MainFrame_eraseButton_actionAdapter(MainFrame adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.eraseButton_actionPerformed(e);
  }
}
