/*
 * Builds a dialog that collects up to four optional entries (name, email, password and account
 * ID), plus an auto-login check box and Privacy, Cancel and Finished buttons. Each entry field is
 * created only when its label argument is non-null, and later code tests the field for null to
 * decide whether to validate it or return it. Finished runs checkForm, which validates the present
 * fields in a fixed order, reports the first failure in a message box and focuses that field. Only
 * when every check passes is canceled cleared before the dialog is disposed. Callers read
 * canceled() and the getters after the dialog closes.
 */
package com.caltavel;

import com.caltavel.ui.VerticalFlowLayout;
import com.caltavel.ui.util.Resources;
import com.caltavel.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.mail.internet.InternetAddress;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;

import org.apache.log4j.Logger;

public class RegistrationDialog extends JDialog implements ActionListener
{
  private static transient Logger LOG = Logger.getLogger(RegistrationDialog.class);

  /**
   * Starts true, so Cancel or closing the window leaves it true; only a Finished press that passes
   * checkForm sets it false.
   */
  private boolean canceled = true;
  private JTextField nameTxtFld;
  private JTextField emailTxtFld;
  private JPasswordField passwordTxtFld;
  private JTextField accountIdTxtFld;  
  private JCheckBox autoLoginCkBox;
  private JButton cancelButton;
  private JButton finishedButton;
  private JButton privacyButton;

  public RegistrationDialog(
    String nameFldLabel, 
    String emailFldLabel, 
    String passFldLabel, 
    String accountIdFldLabel, 
    String loginCkBoxLabel,  
    String msg, 
    String title) 
  {
    JPanel contentPane = new JPanel();
    contentPane.setLayout(new VerticalFlowLayout());
    contentPane.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
    contentPane.add(createMessagePanel(msg));
    contentPane.add(Box.createVerticalStrut(10));

    if (nameFldLabel != null) {
      nameTxtFld = new JTextField(25);
      contentPane.add(createEntryPanel(nameFldLabel, nameTxtFld));
    }

    if (emailFldLabel != null) {
      emailTxtFld = new JTextField(25);
      contentPane.add(createEntryPanel(emailFldLabel, emailTxtFld));

      JLabel lbl = 
        new JLabel("Your email address is used by other Acmeware users to contact you using the Acmeware network.");
      lbl.setFont(new Font(lbl.getFont().getName(), Font.PLAIN, 10));
      lbl.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
      contentPane.add(lbl);
    }
    
    if (passFldLabel != null) {
      passwordTxtFld = new JPasswordField(25);
      contentPane.add(createEntryPanel(passFldLabel, passwordTxtFld));
    }

    if (accountIdFldLabel != null) {
      // The account field overrides paste() with a body that only writes to the log. It maps meta
      // V to the input-map key named by TransferHandler's paste action, and it enables dragging.
      accountIdTxtFld = new JTextField(25) {
        public void paste() {
           LOG.error("PASTE ME");
        }
      };

      accountIdTxtFld.getInputMap().put(
        KeyStroke.getKeyStroke("meta V"), TransferHandler.getPasteAction().getValue(
          "Name"));

      accountIdTxtFld.setDragEnabled(true);      
      contentPane.add(createEntryPanel(accountIdFldLabel, accountIdTxtFld));
    }

    // The check box is always created and starts selected, so getAutoLogin always has a component
    // to read. Without a label it is hidden and stays selected, so auto-login then defaults to
    // true.
    autoLoginCkBox = new JCheckBox(loginCkBoxLabel != null ? loginCkBoxLabel : "");
    autoLoginCkBox.setSelected(true);
    contentPane.add(autoLoginCkBox);
    
    if (loginCkBoxLabel == null) {
      autoLoginCkBox.setSelected(true);
      autoLoginCkBox.setVisible(false);
    }
    contentPane.add(Box.createVerticalStrut(50));

    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

    cancelButton = new JButton( "Cancel");
    cancelButton.setActionCommand("cancel");
    cancelButton.addActionListener(this);

    finishedButton = new JButton( "Finished");
    finishedButton.setActionCommand("finished");
    finishedButton.addActionListener(this);
    
    privacyButton = new JButton( "Privacy Information");
    privacyButton.setActionCommand("privacy");
    privacyButton.addActionListener(this);

    buttonPanel.add(privacyButton);
    buttonPanel.add(Box.createHorizontalGlue());
    buttonPanel.add(cancelButton);
    buttonPanel.add(finishedButton);
    contentPane.add(buttonPanel);
    contentPane.setSize(new Dimension(350, 350));

    setContentPane(contentPane);
    pack();
    setLocationRelativeTo(null);

    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setTitle(title);
    // Making Finished the default button means Enter runs the same validation as clicking it.
    getRootPane().setDefaultButton(finishedButton);

    // Initial focus goes to the name field, or to the account field when there is no name field;
    // the email and password fields never get the first focus here.
    if (nameTxtFld != null)
      nameTxtFld.grabFocus();
    else if (accountIdTxtFld != null) {
      accountIdTxtFld.grabFocus();
    }
  }

  public JButton getFinishedButton() {
    return finishedButton;
  }
  
  public boolean canceled() {
    return canceled;
  }

  /**
   * Returns null when the dialog was built without a name label; the email and password getters
   * follow the same rule.
   */
  public String getName() {
    return (nameTxtFld != null ? nameTxtFld.getText() : null);
  }

  public String getEmail() {
    return (emailTxtFld != null ? emailTxtFld.getText() : null);
  }

  public char[] getPassword() {
    return (passwordTxtFld != null ? passwordTxtFld.getPassword() : null);
  }

  public boolean getAutoLogin() {
    return autoLoginCkBox.isSelected();
  }

  public void setName(String name) {
    if (nameTxtFld == null)
      return;
    nameTxtFld.setText(name);
  }

  public void setEmail(String email) {
	if(emailTxtFld == null)
		return;
    emailTxtFld.setText(email);
  }

  public String getAccountID() {
    return accountIdTxtFld.getText();
  }
 
  /**
   * Checks run in the order name, email, password, account ID and stop at the first failure, so
   * one press shows at most one error message.
   */
  protected boolean checkForm() {

    if (nameTxtFld != null && !checkName(nameTxtFld.getText())) {
      nameTxtFld.grabFocus();
      return false;
    }
    if (emailTxtFld != null && !checkEmail(emailTxtFld.getText())) {
      emailTxtFld.grabFocus();
      return false;
    }
    if (passwordTxtFld != null && !checkPassword(passwordTxtFld.getPassword())) {
      passwordTxtFld.grabFocus();
      return false;
    }
    if (accountIdTxtFld != null && !checkAccountID(accountIdTxtFld.getText())){
      accountIdTxtFld.grabFocus();
      return false;
    }    
    return true;
  }

  protected boolean checkName(String name) {
    if (name.trim().length() == 0) {
      JOptionPane.showMessageDialog(
        this,
        "Please enter a name.",
        "Missing Information",
        JOptionPane.ERROR_MESSAGE,
        Resources.getInstance().getIconResource("caltavel.gif"));
      return false;
    }
    return true;
  }

  protected boolean checkEmail(String email) {
    if (email.trim().length() == 0) {
      JOptionPane.showMessageDialog(
        this,
        "Please enter an email.",
        "Missing Information",
        JOptionPane.ERROR_MESSAGE,
        Resources.getInstance().getIconResource("caltavel.gif"));
      return false;
    }
    if (!isValidEmailAddress(email)) {
      JOptionPane.showMessageDialog(
        this,
        "Email address is incorrectly formatted.",
        "Missing Information",
        JOptionPane.ERROR_MESSAGE,
        Resources.getInstance().getIconResource("caltavel.gif"));
      return false;
    }
    return true;
  }

  /**
   * An empty password fails at once. Otherwise a second dialog asks for the password again. OK
   * with matching text returns true. OK with different text shows an error and repeats the
   * confirmation for the same password. Any other result returns false.
   */
  protected boolean checkPassword(char[] password) {
    if (password.length == 0) {
      JOptionPane.showMessageDialog(
        this,
        "Please enter a password.",
        "Missing Information",
        JOptionPane.ERROR_MESSAGE,
        Resources.getInstance().getIconResource("caltavel.gif"));
      return false;
    }
    JPasswordField passwordFld = new JPasswordField(20);
    JOptionPane optionPane = 
      new JOptionPane(
        new Object[] { "Password", passwordFld },
        JOptionPane.ERROR_MESSAGE,
        JOptionPane.OK_CANCEL_OPTION,
        Resources.getInstance().getIconResource("caltavel.gif"));
    JDialog dilaog = optionPane.createDialog(this, "Confirm Password");
    dilaog.show();
    Object result = optionPane.getValue();
    // The option pane's value is read as an Integer and compared with OK_OPTION; a null value
    // skips straight to returning false.
    if (result != null && ((Integer) result).intValue() == JOptionPane.OK_OPTION) {
      if (Arrays.equals(password, passwordFld.getPassword()))
        return true;
      JOptionPane.showMessageDialog(
        this,
        "Incorrect password.",
        "Incorrect Password",
        JOptionPane.ERROR_MESSAGE,
        Resources.getInstance().getIconResource("caltavel.gif"));
      return checkPassword(password);
    }
    return false;
  }

  protected boolean checkAccountID(String accountid) {

    // The input is reformatted with the ID template before the check, so the raw text passes
    // whenever its formatted form satisfies isCaltavelID.
    if (!Utilities.isCaltavelID(Utilities.formatStringUsingCaltavelIDTemplate(accountid))) {

      JOptionPane.showMessageDialog(
        this,
        "Please enter a valid License Key.",
        "Invalid License Key",
        JOptionPane.ERROR_MESSAGE,
        Resources.getInstance().getIconResource("caltavel.gif"));
      return false;
    }
    
    return true;
  }
  
  /**
   * Dispatches on the action commands set in the constructor. Cancel disposes the dialog without
   * validating, and Finished disposes it only after checkForm succeeds.
   */
  public void actionPerformed(ActionEvent e) {
    String cmd = e.getActionCommand();
    if (cmd.equals("cancel"))
      dispose();
    else if (cmd.equals("finished")) {
      if (checkForm()) {
        canceled = false;
        dispose();
      }
    } else if (cmd.equals("privacy")) {
      showPrivacyStatement();
    }
  }

  protected JPanel createEntryPanel(String label, JTextField field) {
    JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
    JLabel lbl = new JLabel(label);
    // The fixed preferred width of 75 lines up the labels of all entry panels, and BorderLayout
    // stretches the label's height to fit the row.
    lbl.setPreferredSize(new Dimension(75, 0));
    lbl.setFont(new Font(lbl.getFont().getName(), Font.PLAIN, 12));
    panel.add(lbl, BorderLayout.WEST);
    panel.add(field, BorderLayout.CENTER);
    return panel;
  }

  protected JPanel createMessagePanel(String msg) {
    JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
    JLabel flowerLbl = new JLabel(Resources.getInstance().getIconResource("caltavel.gif"));
    flowerLbl.setVerticalAlignment(SwingConstants.TOP);
    panel.add(flowerLbl, BorderLayout.WEST);
    // The text area is made non-focusable, read-only, transparent and word-wrapped, so it reads
    // like a label but still wraps long messages.
    JTextArea msgText = new JTextArea(msg);
    msgText.setFocusable(false);    
    msgText.setAlignmentY(JLabel.CENTER_ALIGNMENT);
    msgText.setOpaque(false);
    msgText.setEditable(false);
    msgText.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
    msgText.setWrapStyleWord(true);
    msgText.setLineWrap(true);
    panel.add(msgText, BorderLayout.CENTER);
    return panel;
  }

  protected void showPrivacyStatement() {
    // Rows and columns of 15 by 30 set the preferred size of the scroll pane. The vertical
    // scrollbar is always shown and horizontal scrolling is off, so the text only wraps.
    JTextArea textArea = new JTextArea(15, 30);
    StringBuffer buff = new StringBuffer();
    buff.append("Personal information provided by users will be used by Acmeware, Inc., ");
    buff.append("the sole owner of any information collected, to improve the application ");
    buff.append("and provide a more personalized experience for the user, but information ");
    buff.append("which identifies a specific individual will not be disclosed ");
    buff.append("to any third-party individuals or organizations without the user's ");
    buff.append("permission unless necessary to provide services which the user has ");
    buff.append("requested, or as required by law.");
    textArea.setText(buff.toString());
    textArea.setEditable(false);
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    textArea.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    JScrollPane sp =
      new JScrollPane(
        textArea,
        JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    JOptionPane.showMessageDialog(this, sp, "Privacy Information", JOptionPane.ERROR_MESSAGE, null);
  }

  /**
   * The address must parse as an InternetAddress without throwing and must then pass
   * hasNameAndDomain. Any exception from either step yields false.
   */
  public static boolean isValidEmailAddress(String address) {
    try {
      new InternetAddress(address);
      if (!hasNameAndDomain(address))
        return false;
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  private static boolean hasNameAndDomain(String address) {
    String[] tokens = address.split("@");
    return tokens.length == 2
      && tokens[0].length() > 0
      && tokens[1].length() > 3
      && tokens[1].lastIndexOf(".") > 0
      && tokens[1].lastIndexOf(".") < tokens[1].length() - 2;
  }
}
