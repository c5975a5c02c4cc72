/*
 * Drives the account screens end to end through MidletHarness: each test starts the suite with
 * empty record stores, or registers first, then presses soft keys, fills form fields by index and
 * waits for screen titles before checking alert text or what the shared GatewayStub holds. The
 * registration form's fields are 0 name, 1 email, 2 country code and 3 number, so typing 44 and
 * 7700901 creates the account that the gateway keeps under NUMBER, 447700901.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start, register, password, credits, quit, version and cancel. */
public class AccountJobsTest extends MidletHarness {

    @Test
    public void firstStartWelcomesOverTheRegistrationForm() throws Exception {
        start();
        waitFor("Welcome!");
        // The welcome alert must be dismissed before the registration form is shown.
        press("");
        waitFor("Your Mobile Information");
    }

    @Test
    public void registrationRejectsAnEmailWithoutAtAndAnEmptyField() throws Exception {
        start();
        waitFor("Welcome!");
        press("");
        type(0, "Ann");
        type(1, "ann.example.org");
        type(2, "44");
        type(3, "7700901");
        press("OK");
        // An email without '@' is refused, and the alert has to be dismissed before typing again,
        // because type casts the current screen to a Form.
        waitFor("Invalid entry");
        press("");
        type(1, "ann@example.org");
        // With the email now valid, an empty name alone is enough to refuse the form.
        type(0, "");
        press("OK");
        waitFor("Invalid entry");
    }

    @Test
    public void registerThenPasswordWrongAndRight() throws Exception {
        register("Ann", "ann@example.org");
        // The name and email typed into the form are the ones the gateway stored for the number.
        GatewayStub.Account account = gateway.accounts.get(NUMBER);
        assertEquals("Ann", account.name);
        assertEquals("ann@example.org", account.email);
        type(0, "1");
        press("OK");
        // The test never dismisses this alert, so it must lead back to the password form by
        // itself.
        waitFor("Failure!");
        waitFor("Password");
        type(0, account.password);
        press("OK");
        waitFor("Success!");
        // The accepted password is kept as the token, which is what lets startApp skip to the text
        // screen on a later start.
        assertEquals(account.password, midlet().getToken());
    }

    @Test
    public void passwordRequestsUntilTheCountIsExceeded() throws Exception {
        register("Ann", "ann@example.org");
        // The first three requests report that the password was sent, and the fourth reports that
        // the count is exceeded.
        for (int i = 1; i <= 4; i++) {
            press("Get Password");
            waitFor("SMS Status");
            assertTrue(alertText().contains(i < 4 ? "has been SMSed" : "request count has been exceeded"));
            press("");
            waitFor("Password");
        }
    }

    @Test
    public void registeredStartShowsTheTextSavedAtQuit() throws Exception {
        registered();
        mainBox().setString("See you at eight");
        // Quit saves the text through destroyApp, and restart keeps the record stores, so startApp
        // loads the same text again.
        press("Quit");
        restart();
        waitForText();
        assertEquals("See you at eight", mainBox().getString());
        waitFor("434 1 ");
    }

    @Test
    public void creditsAndShowPassword() throws Exception {
        GatewayStub.Account account = registered();
        // The credit is changed on the gateway after login, so the Credits alert shows the value
        // at the time of the request.
        account.credit = 12;
        press("Credits");
        waitFor("Current Credit:");
        assertTrue(alertText().startsWith("12 SMSs currently available"));
        press("");
        press("Get Password");
        waitFor("Password");
        assertEquals("Your password is: " + account.password, alertText());
    }

    @Test
    public void newerGatewayVersionIsAnsweredWithTheUpgradeCode() throws Exception {
        // MicroEmulator 2.0.4's TextBox.setTicker does nothing, so the ticker itself cannot be seen
        // here: this checks that the upgrade answer is handled and registration goes on.
        GatewayStub newer = new GatewayStub(0, "1.0.1");
        // pointAt must run before register starts the suite, so the new host reads the newer
        // gateway's URL; the finally block restores the shared gateway for the tests that follow.
        pointAt(newer);
        try {
            register("Ann", "ann@example.org");
        } finally {
            pointAt(gateway);
            newer.stop();
        }
    }

    @Test
    public void backOnAProgressScreenDropsTheRequest() throws Exception {
        registered();
        press("Credits");
        waitFor("Current Credit:");
        press("");
        // The request is made while this thread holds the shared gateway's monitor, and Back is
        // pressed on the progress screen, which waitFor(null) finds by its missing title.
        synchronized (gateway) {
            press("Credits");
            waitFor(null);
            press("Back");
            waitForText();
        }
        // Once the monitor is released, any late reply has a second to arrive, and the text screen
        // must still be the one shown.
        Thread.sleep(1000);
        assertEquals(mainBox(), current());
    }
}
