/*
 * Feeds reply bodies straight into SmsController.onServerResponse, and points the controller's
 * SmsSender at other URL schemes by rewriting its private baseUrl, to check how each reply becomes
 * an alert. The third argument marks a transport failure: its text is shown after "HTTP error: ",
 * and a null text gives a fixed message. The flaky and pieces connections let the tests count
 * attempts and choose how a reply arrives, so retries and short reads can be measured.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.cldc.flaky.Connection;

/** How replies reach the user: SmsController's reading of a body and SmsSender's retries. */
public class ReplyRulesTest extends MidletHarness {

    @Test
    public void theBodyStartsAtTheFirstOkOrErrLine() throws Exception {
        start();
        // The notice line comes before the status line and is skipped; the credit figure, 7, is
        // read from the OK line.
        controller().onServerResponse("cred:", "Notice: maintenance tonight\r\nOK: 7", false);
        waitFor("Current Credit:");
        assertTrue(alertText().startsWith("7 SMSs currently available"));
    }

    @Test
    public void errorsAreDescribed() throws Exception {
        start();
        // An ERR code followed by ":name" puts the name into the description, and a body with no
        // OK or ERR line gives the generic server error.
        String[][] replies = {
            {"ERR: 41:Team", "The group 'Team' was not found on the server."},
            {"ERR: 5", "Your account has been frozen. Contact support@textservice.example for more information."},
            {"ERR: 8", "There is insufficient credit to send a SMS."},
            {"no status line", "Error reaching the mobiSMS server. Possible GPRS/IO problems, please try later."},
        };
        for (String[] reply : replies) {
            controller().onServerResponse("cred:", reply[0], false);
            assertEquals(reply[1], alertText());
        }
        controller().onServerResponse("cred:", "Connection refused", true);
        assertEquals("HTTP error: Connection refused", alertText());
        controller().onServerResponse("cred:", null, true);
        assertEquals("HTTP error: Remote server not found.  Please try again later.", alertText());
    }

    static void senderAt(String url) throws Exception {
        Field baseUrl = SmsSender.class.getDeclaredField("baseUrl");
        baseUrl.setAccessible(true);
        // senderAt must run after registered, because it writes into the sender of the controller
        // that is current at that moment.
        baseUrl.set(field(controller(), "sender"), url);
    }

    @Test
    public void onlyAMalformedResponseIsRetried() throws Exception {
        registered();
        senderAt("flaky://malformed/");
        // The counter is reset before each press so it counts only this request: a malformed
        // response is tried ten times in all, a down network only once.
        Connection.attempts = 0;
        press("Credits");
        waitFor("Credit request error");
        assertEquals("HTTP error: malformed response message", alertText());
        assertEquals(10, Connection.attempts);
        press("");
        senderAt("flaky://down/");
        Connection.attempts = 0;
        press("Credits");
        waitFor("Credit request error");
        assertEquals("HTTP error: network down", alertText());
        assertEquals(1, Connection.attempts);
    }

    @Test
    public void aReplyIsReadToItsAnnouncedLengthOrTakenForALostConnection() throws Exception {
        registered().credit = 12;
        senderAt(System.getProperty("smsapi.url").replace("http:", "pieces:"));
        // With extra at 0 the reply is read as normal; with extra at 1 it ends in the
        // lost-connection error, not in a partly read credit figure.
        org.microemu.cldc.pieces.Connection.extra = 0;
        press("Credits");
        waitFor("Current Credit:");
        assertTrue(alertText().startsWith("12 SMSs currently available"));
        press("");
        org.microemu.cldc.pieces.Connection.extra = 1;
        press("Credits");
        waitFor("Credit request error");
        assertEquals("HTTP error: GPRS/IO Error. Connection lost while processing data.", alertText());
    }
}
