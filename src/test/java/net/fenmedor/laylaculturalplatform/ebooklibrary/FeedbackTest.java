/*
 * Tests Help > Submit feedback against the local server. A blank message is refused with a message
 * box and nothing reaches the feedback file. A real message is then delivered, and the file the
 * server writes holds the sender line followed by the text.
 */
package net.fenmedor.laylaculturalplatform.ebooklibrary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class FeedbackTest extends ProgramTest {

    // Writes the feedback in Help > Submit feedback and presses Send
    static void sendFeedback(String email, String message) throws Exception {
        // The dialog stays open between sends, so both calls fill the same window.
        SendFeedbackDialog dialog = window(SendFeedbackDialog.class, d -> true);
        onEdt(() -> {
            find(dialog, JTextField.class, f -> true).setText(email);
            find(dialog, JTextArea.class, a -> true).setText(message);
            // Clicked later, so the message box that Send opens can't block the onEdt call.
            SwingUtilities.invokeLater(find(dialog, JButton.class, b -> b.getText().equals("Send"))::doClick);
            return null;
        });
    }

    @Test
    void feedbackReachesThePlatformAndAnEmptyMessageIsRefused() throws Exception {
        menu(start(), "Help", "Submit feedback");

        sendFeedback("reader@example.org", "  ");
        assertEquals("Please write your message.", answer(JOptionPane.OK_OPTION));
        // The missing file shows that the blank message never reached the server.
        assertFalse(Files.exists(feedbackFile));

        sendFeedback("reader@example.org", "More history books & maps, please.");
        assertEquals("Thank you! Your feedback was sent.", answer(JOptionPane.OK_OPTION));
        String delivered = Files.readString(feedbackFile);
        // The delivered text is passed as the failure message, so a mismatch shows what the server
        // actually wrote.
        assertTrue(delivered.contains("from reader@example.org\nMore history books & maps, please.\n"), delivered);
    }
}
