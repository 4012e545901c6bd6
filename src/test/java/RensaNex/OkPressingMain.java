/*
 * Registers a window listener before calling MainFrame.main, so each dialog the updater opens has
 * its message echoed to standard output and is closed by clicking its buttons, letting the run
 * finish without a user.
 */
package RensaNex;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/** Starts the updater as the main program does; prints each dialog's message, then presses its OK button. */
public class OkPressingMain {
    public static void main(String[] args) {
        Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
            if (e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof JDialog) {
                // Takes the first component of the dialog's content pane to be its JOptionPane.
                JOptionPane pane = (JOptionPane) ((JDialog) e.getSource()).getContentPane().getComponent(0);
                System.out.println(pane.getMessage());
                press(pane);
            }
        }, AWTEvent.WINDOW_EVENT_MASK);
        MainFrame.main(args);
    }

    /**
     * Searches nested containers depth first and clicks every button found.
     */
    private static void press(Container container) {
        for (Component c : container.getComponents()) {
            if (c instanceof JButton) {
                ((JButton) c).doClick();
            } else if (c instanceof Container) {
                press((Container) c);
            }
        }
    }
}
