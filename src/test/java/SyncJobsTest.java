/*
 * Synchronises the MIDlet's ContactStore with a GatewayStub account and drives the screens built
 * on the synced data. synced registers and runs one Synchronise, after which the account's
 * contacts, stored messages and groups are all in the store. Later steps change both sides, with
 * local edits logged through ContactStore and server edits made on the account, then synchronise
 * again. Other tests use the synced data for contact details, searches, sending to groups, and
 * viewing or inserting stored messages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Synchronising, contact details, search, groups and stored messages. */
public class SyncJobsTest extends MidletHarness {

    /**
     * Synchronise shows a progress screen with no title, and it has finished once the text screen
     * is back.
     */
    static void synchronise() throws Exception {
        press("Synchronise");
        waitFor(null);
        waitForText();
    }

    static GatewayStub.Account synced() throws Exception {
        GatewayStub.Account account = registered();
        synchronise();
        return account;
    }

    @Test
    public void synchroniseBothWays() throws Exception {
        GatewayStub.Account account = synced();
        assertEquals("447700102", store().getValue("Bob Baker"));
        assertTrue(listed(store().getMessages(), "Running late"));
        assertTrue(listed(store().getGroups(), "Friends"));
        assertEquals(7, midlet().getLevel());

        // Nine adds, a rename and a delete make eleven logged entries, more than one batch of ten.
        // Finding the last add on the server shows the second batch was sent too.
        for (int i = 0; i < 9; i++) {
            store().putRecord("New " + i, "44770020" + i, true);
        }
        store().replaceRecord("Alice Archer", "Alice \"Al\" Archer", "447700101", true);
        store().removeRecord("Bob Baker", true);
        // A contact added on the server side arrives in the store on the same Synchronise that
        // sends the local changes.
        account.apply(new String[] {"0", "Dan Dale", "", "447700104"});
        synchronise();
        assertEquals("447700104", store().getValue("Dan Dale"));
        assertEquals("447700208", account.contacts.get("New 8").get("Number"));
        // The server still holds the contact's email after the rename, so a rename does not drop
        // its other fields.
        assertEquals("alice@example.org", account.contacts.get("Alice \"Al\" Archer").get("Email"));
        assertFalse(account.contacts.containsKey("Bob Baker"));
        assertEquals(account.level(), midlet().getLevel());
        assertEquals("", store().getUpdates());

        // The level is set above the server's, and a stored message is deleted without logging.
        // After Synchronise the level matches the account again, the message is back, and the
        // server's contacts are still present.
        midlet().setLevel(99);
        store().applyUpdates("5:\"Running late\":");
        synchronise();
        assertEquals(account.level(), midlet().getLevel());
        assertTrue(listed(store().getMessages(), "Running late"));
        assertTrue(account.contacts.containsKey("Dan Dale"));
    }

    @Test
    public void contactDetailsFromTheWebAddressBook() throws Exception {
        synced();
        // This contact is stored locally without logging, so the server never hears of it and has
        // no details for it.
        store().putRecord("Zed", "447700999", false);
        // An online Details seen before must not keep a contact's Details from going back to its View form
        press("Contacts");
        waitFor("Contacts");
        press("Search");
        waitFor("Search for:");
        type(0, "bak");
        press("Online Search");
        waitFor("Online Contacts");
        press("Details");
        waitFor("Details");
        press("");
        waitFor("Online Contacts");
        press("Back");
        waitFor("Contacts");
        open("Contacts", "Bob Baker");
        press("View");
        waitFor("View");
        press("Details");
        waitFor("Details");
        // The Details text joins the contact's fields held on the server, one "label: value" line
        // for each.
        assertEquals("Name: Bob Baker\nNumber: 447700102\nEmail: bob@example.org\nCity: Leeds", alertText());
        press("");
        waitFor("View");
        press("Back");
        waitFor("Contacts");
        open("Contacts", "Zed");
        press("View");
        waitFor("View");
        press("Details");
        waitFor("View Details Error");
        assertEquals("The requested name was not found on the server.", alertText());
    }

    @Test
    public void searchLocallyAndOnline() throws Exception {
        synced();
        press("Contacts");
        waitFor("Contacts");
        press("Search");
        waitFor("Search for:");
        type(0, "bo");
        press("Local Search");
        waitFor("Contacts");
        // The list may show before the local search has selected its match, so the test waits for
        // the selection to reach index 1.
        for (int i = 0; i < 100 && ((List) current()).getSelectedIndex() != 1; i++) {
            Thread.sleep(20);
        }
        assertEquals("Bob Baker", ((List) current()).getString(((List) current()).getSelectedIndex()));

        press("Search");
        waitFor("Search for:");
        type(0, "car");
        press("Online Search");
        waitFor("Online Contacts");
        assertEquals(1, ((List) current()).size());
        assertEquals("Carol Carter", ((List) current()).getString(0));
        press("Details");
        waitFor("Details");
        assertTrue(alertText().startsWith("Name: Carol Carter\nNumber: 447700103"));
        press("");
        waitFor("Online Contacts");
        // Select on an online result puts its number into the numbers box for the next Send.
        press("Select");
        waitForText();
        press("Send");
        waitFor("Enter number:");
        assertEquals("447700103", ((TextBox) current()).getString());

        press("Contacts");
        waitFor("Contacts");
        press("Search");
        waitFor("Search for:");
        type(0, "nobody");
        press("Online Search");
        // A search with no matches shows a progress screen, then the alert.
        waitFor(null);
        waitFor("Search");
        assertEquals("Unable to find any matches", alertText());
    }

    @Test
    public void sendToASyncedGroup() throws Exception {
        GatewayStub.Account account = synced();
        midlet().setPolling(false);
        account.credit = 2;
        // A received group with an empty member list. Sending to it makes the server report the
        // group as not found, and the send ends on the Retry form.
        store().applyUpdates("6:\"Ghosts\":\"\":");
        mainBox().setString("Film tonight?");
        press("Send");
        waitFor("Enter number:");
        press("Groups");
        open("Groups", "Friends");
        press("Select");
        waitFor("Enter number:");
        // The group's name is what goes into the numbers box. The gateway records one history
        // entry per member, and the second one goes to 447700102.
        assertEquals("Friends", ((TextBox) current()).getString());
        press("Send");
        waitFor("SMS Sent");
        assertEquals(2, account.history.size());
        assertEquals("447700102", account.history.get(1).to);
        press("");

        mainBox().setString("Boo");
        press("Send");
        waitFor("Enter number:");
        press("Groups");
        open("Groups", "Ghosts");
        press("Select");
        waitFor("Enter number:");
        press("Send");
        waitFor("Retry Message");
        assertTrue(((StringItem) ((Form) current()).get(0)).getText().contains("The group 'Ghosts' was not found"));
    }

    @Test
    public void storedMessagesAreViewedSentByNameOrInserted() throws Exception {
        GatewayStub.Account account = synced();
        midlet().setPolling(false);
        account.credit = 1;
        String late = account.messages.get("Running late");
        open("Messages", "Running late");
        press("Select");
        // Select opens View Message, where Yes puts the stored text into the text box, and No
        // sends the stored message by name.
        waitFor("View Message");
        press("Yes");
        waitFor(null);
        waitForText();
        assertEquals(late, mainBox().getString());

        open("Messages", "Call me");
        press("Insert");
        waitFor(null);
        waitForText();
        assertEquals(late + account.messages.get("Call me"), mainBox().getString());
        // Inserted text is cut to the room left in the text box
        mainBox().setString("a".repeat(400));
        open("Messages", "Call me");
        press("Insert");
        waitFor(null);
        waitForText();
        assertEquals("a".repeat(400) + account.messages.get("Call me").substring(0, 50), mainBox().getString());

        open("Messages", "Call me");
        press("Select");
        waitFor("View Message");
        press("No");
        waitFor("Enter number:");
        ((TextBox) current()).setString("447700555");
        press("Send");
        waitFor("SMS Sent");
        // The gateway records the full stored text, even though the text box was never used for
        // this send.
        assertEquals(account.messages.get("Call me"), account.history.get(0).text);
    }
}
