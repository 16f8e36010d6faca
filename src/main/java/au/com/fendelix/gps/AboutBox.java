package au.com.fendelix.gps;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * About box for RaceTracker.
 */
public class AboutBox extends JFrame implements ActionListener {
  protected JButton okButton;
  protected JLabel aboutText;

  /**
   * Default constructor for an <code>AboutBox</code> object.
   */
  public AboutBox() {
    // Set the layout manager
    getContentPane().setLayout(new BorderLayout(15, 15));

    // Set a font for this program
    setFont(new Font("SansSerif", Font.BOLD, 14));

    // Create the label and add it to the frame.
    aboutText = new JLabel("About RaceTracker - 15th January 2007");
    JPanel textPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 15));
    textPanel.add(aboutText);
    getContentPane().add(textPanel, BorderLayout.NORTH);

    // Create the OK button and add it to the frame
    okButton = new JButton("OK");
    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 15));
    buttonPanel.add(okButton);
    okButton.addActionListener(this);
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);

    // Sizes the frame to the preferred sizes of the label and button panels, so no explicit size
    // is needed.
    pack();
  }

  /**
   * Respond to user clicking the OK button.
   *
   * @param newEvent - details about the user's OK click.
   */
  public void actionPerformed(ActionEvent newEvent) {
    // Hides rather than disposes the frame, so the same instance can be shown again with
    // setVisible(true).
    setVisible(false);
  }
}
