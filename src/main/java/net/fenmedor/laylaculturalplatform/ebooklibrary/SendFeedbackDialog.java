/*
 * A modal dialog holds an e-mail field and a wrapping message area. Send checks the message, POSTs
 * both fields through ConnectionHelper and reads a JSON reply whose success field must be 1. A
 * network or HTTP error, a success other than 1 or a reply that isn't valid JSON is shown in a
 * message box and leaves the dialog open with the text kept for a retry. Only a success thanks the
 * user and closes it. The request runs on the thread that calls send, the event thread for a
 * button click, so the dialog waits for the reply.
 */
package net.fenmedor.laylaculturalplatform.ebooklibrary;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the reader's e-mail address and message to the platform.
 */
public class SendFeedbackDialog extends JDialog {
    /**
     * The page name connectToServer appends to the server's webaccess/ path.
     */
    public static String URL_SEND_FEEDBACK = "send_feedback.php";
    private final JTextField emailField = new JTextField(30);
    private final JTextArea messageArea = new JTextArea(8, 30);

    public SendFeedbackDialog() {
        setModal(true);
        // Long lines wrap at word boundaries instead of scrolling sideways.
        messageArea.setLineWrap(true);
        messageArea.setWrapStyleWord(true);

        JPanel emailPanel = new JPanel(new BorderLayout(5, 5));
        emailPanel.add(new JLabel("Your e-mail address:"), BorderLayout.WEST);
        emailPanel.add(emailField, BorderLayout.CENTER);
        emailPanel.add(new JLabel("Your message:"), BorderLayout.SOUTH);

        JButton sendButton = new JButton("Send");
        sendButton.addActionListener(e -> send());
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(sendButton);
        buttons.add(cancelButton);

        JPanel contentPanel = new JPanel(new BorderLayout(5, 5));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        contentPanel.add(emailPanel, BorderLayout.NORTH);
        contentPanel.add(new JScrollPane(messageArea), BorderLayout.CENTER);
        contentPanel.add(buttons, BorderLayout.SOUTH);
        setContentPane(contentPanel);
    }

    // Refuses an empty message; else posts it and says whether the server took it
    private void send() {
        String message = messageArea.getText().trim();
        // Trimmed first, so a message of only whitespace counts as empty.
        if (message.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please write your message.");
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        // The address is sent as typed, even when empty; only the message is required.
        params.put("email", emailField.getText().trim());
        params.put("message", message);
        // A new helper for each send, so lastError describes this request alone.
        ConnectionHelper connectionHelper = new ConnectionHelper();
        String jsonString = connectionHelper.connectToServer(URL_SEND_FEEDBACK, params, true);
        if (jsonString == null) {
            JOptionPane.showMessageDialog(this, connectionHelper.lastError);
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // getInt throws JSONException when success is missing or not numeric, and the catch
            // below reports that; optString gives "" when the server sends no message.
            if (jsonObject.getInt("success") != 1) {
                JOptionPane.showMessageDialog(this, "Failed to send your feedback (Server message: " + jsonObject.optString("message") + ")");
                return;
            }
        } catch (JSONException e) {
            JOptionPane.showMessageDialog(this, "Error: " + e.getLocalizedMessage());
            return;
        }
        JOptionPane.showMessageDialog(this, "Thank you! Your feedback was sent.");
        dispose();
    }
}
