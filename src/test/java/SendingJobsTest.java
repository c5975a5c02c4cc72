/*
 * Sends texts through the Send screens against the shared GatewayStub, and checks the credit taken
 * and the history entries the account records. The helpers move through the numbers box, the
 * contacts list and the date form. tick sets the controller's private tickCounter, after which a
 * Delivery Report alert appears without a long wait. Each test registers first, so the account and
 * its credit are set before any send.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Date;

import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Sending now and later, retry, delivery reports and history. */
public class SendingJobsTest extends MidletHarness {

    /**
     * Send on the text screen opens the numbers box, and setString replaces whatever it held.
     */
    static void toNumbers(String numbers) throws Exception {
        press("Send");
        waitFor("Enter number:");
        ((TextBox) current()).setString(numbers);
    }

    /**
     * Select returns to the numbers box, so picking two contacts in turn leaves both numbers in
     * it, joined by a comma.
     */
    static void pickContact(String name) throws Exception {
        open("Contacts", name);
        press("Select");
        waitFor("Enter number:");
    }

    /**
     * The due date is set relative to now, so the delay the gateway receives is what the test
     * checks.
     */
    static void sendLater(String number, long delay) throws Exception {
        toNumbers(number);
        press("Send later");
        waitFor("Enter date:");
        ((DateField) ((Form) current()).get(0)).setDate(new Date(System.currentTimeMillis() + delay));
        press("Send");
        waitFor("SMS Sent");
    }

    static void tick() throws Exception {
        Field counter = SmsController.class.getDeclaredField("tickCounter");
        counter.setAccessible(true);
        // Writing the field directly lets the test start a delivery-report poll without waiting
        // for the timer.
        counter.setInt(controller(), 79);
    }

    @Test
    public void sendNowTakesCreditOrOffersARetry() throws Exception {
        GatewayStub.Account account = registered();
        // Polling is switched off so that no Delivery Report alert covers the screens this test
        // waits for.
        midlet().setPolling(false);
        account.credit = 3;
        mainBox().setString("Fish & chips?");
        // The leading 0 is replaced by the registered country code, so the gateway records
        // 447700555.
        toNumbers("07700555");
        press("Send");
        waitFor("SMS Sent");
        assertTrue(alertText().startsWith("Balance: 2 SMS"));
        GatewayStub.Sms sms = account.history.get(0);
        assertEquals("447700555", sms.to);
        assertEquals("Fish & chips?", sms.text);
        // A successful send empties the text box.
        assertEquals("", mainBox().getString());
        press("");

        account.credit = 0;
        mainBox().setString("More fish?");
        toNumbers("447700555");
        press("Send");
        // With no credit left, the send ends on the Retry form; No goes back to the text screen
        // and nothing more is recorded.
        waitFor("Retry Message");
        assertTrue(((StringItem) ((Form) current()).get(0)).getText().contains("insufficient credit"));
        press("No");
        waitForText();
        assertEquals(1, account.history.size());

        // An empty list of numbers is refused before anything is sent.
        toNumbers("");
        press("Send");
        waitFor("Invalid number");
    }

    @Test
    public void unicodeTextCostsMoreParts() throws Exception {
        GatewayStub.Account account = registered();
        account.credit = 2;
        midlet().setUnicode(true);
        // One Cyrillic letter plus 70 letters a makes 71 characters, and with Unicode on this
        // takes both credits.
        mainBox().setString("\u0416" + "a".repeat(70));
        toNumbers("447700555");
        press("Send");
        waitFor("SMS Sent");
        assertEquals(0, account.credit);
    }

    @Test
    public void sendLaterCarriesTheDelay() throws Exception {
        GatewayStub.Account account = registered();
        account.credit = 1;
        mainBox().setString("Later");
        // The target is 30 minutes and 5 seconds ahead, but the gateway records exactly 30
        // minutes, so the extra seconds are not sent.
        sendLater("447700555", 30 * 60000 + 5000);
        GatewayStub.Sms sms = account.history.get(0);
        assertEquals(30 * 60000, sms.due - sms.sent);
    }

    @Test
    public void retryResendsToTheSameNumbers() throws Exception {
        GatewayStub.Account account = registered();
        store().putRecord("Amy", "447700555", false);
        store().putRecord("Bob", "447700556", false);
        mainBox().setString("Party at 8");
        toNumbers("");
        pickContact("Amy");
        pickContact("Bob");
        // The account has no credit yet, so this first send ends on the Retry form; credit is
        // added before Yes is pressed.
        press("Send");
        waitFor("Retry Message");
        account.credit = 5;
        press("Yes");
        waitFor("Enter number:");
        // Yes refills the numbers box with the same two numbers, and the send then makes one
        // history entry per number.
        assertEquals("447700555,447700556", ((TextBox) current()).getString());
        press("Send");
        waitFor("SMS Sent");
        assertEquals(2, account.history.size());
        assertEquals("Party at 8", account.history.get(1).text);
    }

    @Test
    public void deliveryReportsArePolledUntilNoneArePending() throws Exception {
        GatewayStub.Account account = registered();
        account.credit = 2;
        mainBox().setString("Later");
        sendLater("447700555", 30 * 60000);
        press("");
        mainBox().setString("Now");
        toNumbers("447700556");
        press("Send");
        waitFor("SMS Sent");
        tick();
        // The immediate message is reported while the later one is still pending, so polling stays
        // on.
        waitFor("Delivery Report");
        assertEquals("To: 447700556\nStatus: Delivered", alertText());
        assertTrue((Boolean) field(controller(), "pollActive"));
        press("");
        // Setting due to 0 makes the later message report on the next poll, and since none are
        // pending after that, polling stops.
        account.history.get(0).due = 0;
        tick();
        waitFor("Delivery Report");
        assertEquals("To: 447700555\nStatus: Delivered", alertText());
        assertFalse((Boolean) field(controller(), "pollActive"));
    }

    @Test
    public void historyPagesFiveAtATime() throws Exception {
        GatewayStub.Account account = registered();
        // Seven entries: the first page shows the newest five, Next shows entries 6 and 7 after a
        // progress screen, and Previous brings back the same first page.
        for (int i = 1; i <= 7; i++) {
            GatewayStub.Sms sms = new GatewayStub.Sms();
            sms.to = "44770055" + i;
            sms.text = "Text " + i;
            account.history.add(sms);
        }
        press("History");
        waitFor("Reports");
        String first = ((StringItem) ((Form) current()).get(0)).getText();
        assertTrue(first, first.startsWith("To: 447700557\nText: Text 7\nStatus: Delivered\nTo: 447700556"));
        assertEquals(5, first.split("To: ").length - 1);
        press("Next");
        waitFor(null);
        waitFor("Reports");
        String second = ((StringItem) ((Form) current()).get(0)).getText();
        assertTrue(second, second.startsWith("Messages: 6-7 of 7\nTo: 447700552"));
        press("Previous");
        waitFor(null);
        waitFor("Reports");
        assertEquals(first, ((StringItem) ((Form) current()).get(0)).getText());
        press("Back");
        waitForText();
    }
}
