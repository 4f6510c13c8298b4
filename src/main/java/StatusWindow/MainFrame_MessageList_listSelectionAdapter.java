/*
 * Routes list selection changes to MainFrame.MessageList_valueChanged, which enables or disables
 * the Erase button for the selected row.
 */
package StatusWindow;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class MainFrame_MessageList_listSelectionAdapter implements ListSelectionListener {
  MainFrame adaptee;
  MainFrame_MessageList_listSelectionAdapter(MainFrame adaptee) {
    this.adaptee = adaptee;
  }
  public void valueChanged(ListSelectionEvent e) {
    adaptee.MessageList_valueChanged(e);
  }
}
