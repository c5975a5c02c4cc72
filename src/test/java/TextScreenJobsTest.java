/*
 * Drives the MIDlet through MidletHarness to check the text screen's own features: the counter in
 * the title, preferences that survive a restart, the contacts list with its add, edit, view,
 * select and delete commands, the list of messages and emoticons, and the help screen. Each test
 * calls registered() first. It then alternates press, select or type with waitFor on the next
 * screen's title, or with waitForText, so that each step acts only once the screen it needs is
 * current. Contact changes are also checked in store(), both the numbers kept and the updates left
 * for the next sync.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** The text screen's work that needs no more of the gateway, emoticons included. */
public class TextScreenJobsTest extends MidletHarness {

    /**
     * Puts the text into the main box and waits for the title that should follow, so each call
     * checks one count: the characters still free, then the number of parts.
     */
    static void compose(String text, String title) throws Exception {
        mainBox().setString(text);
        waitFor(title);
    }

    /**
     * The item at that index of the current Form, cast to ChoiceGroup; the tests call it only
     * while the Preferences form is current.
     */
    static ChoiceGroup choice(int item) {
        return (ChoiceGroup) ((Form) current()).get(item);
    }

    @Test
    public void composeCountsDownAndCountsParts() throws Exception {
        registered();
        // Free characters plus text length make 450 in each case: 160 + 290, 161 + 289, 306 + 144;
        // 160 characters still fit one part, and one more makes two.
        compose("a".repeat(160), "290 1 ");
        compose("a".repeat(161), "289 2 ");
        compose("a".repeat(306), "144 3 ");
        press("Preferences");
        waitFor("Preferences");
        // Choosing the first option of the first group changes the counting checked in the next
        // three lines.
        choice(0).setSelectedIndex(0, true);
        press("OK");
        waitForText();
        // With a character above Latin-1 in the text, the sum drops to 195 (70 + 125, 71 + 124,
        // 133 + 62), and 70 characters fit one part where 71 need two.
        compose("\u0416" + "a".repeat(69), "125 1 ");
        compose("\u0416" + "a".repeat(70), "124 2 ");
        compose("\u0416" + "a".repeat(132), "62 3 ");
        // Plain text counts against 450 again (7 + 443) with the same preference set, so the lower
        // limit holds only while such a character is present.
        compose("a".repeat(7), "443 1 ");
    }

    @Test
    public void preferencesAreKeptAcrossARestart() throws Exception {
        registered();
        press("Preferences");
        waitFor("Preferences");
        // A fresh registration starts with the second option of the first group selected.
        assertEquals(1, choice(0).getSelectedIndex());
        choice(0).setSelectedIndex(0, true);
        choice(1).setSelectedIndex(1, true);
        choice(2).setSelectedIndex(1, true);
        press("OK");
        waitForText();
        restart();
        waitForText();
        press("Preferences");
        waitFor("Preferences");
        // The values set before the restart come back, so they must have been stored and not just
        // kept on screen.
        assertEquals(0, choice(0).getSelectedIndex());
        assertEquals(1, choice(1).getSelectedIndex());
        assertEquals(1, choice(2).getSelectedIndex());
        assertEquals("s", midlet().getMode());
        press("Back");
        waitForText();
    }

    @Test
    public void contactsAddEditViewSelectDeleteAndDeleteAll() throws Exception {
        registered();
        press("Contacts");
        waitFor("Contacts");
        press("Add");
        waitFor("Add contact");
        type(1, "123");
        press("OK");
        // A contact with a number but no name is refused with a screen titled "No name"; press("")
        // leaves it before the fields are filled again.
        waitFor("No name");
        press("");
        type(0, "Zed");
        type(1, "");
        press("OK");
        waitFor("No number");
        press("");
        type(1, "123");
        press("OK");
        waitFor("Contacts");
        press("Add");
        waitFor("Add contact");
        type(0, "Amy");
        type(1, "456");
        press("OK");
        waitFor("Contacts");
        // The list is in name order, not in the order the contacts were added: Amy was added
        // second but comes first.
        assertEquals("Amy", ((List) current()).getString(0));
        assertEquals("Zed", ((List) current()).getString(1));

        select("Zed");
        press("Edit");
        waitFor("Edit contact");
        type(0, "Zoe");
        press("OK");
        waitFor("Contacts");
        assertEquals("Zoe", ((List) current()).getString(1));
        // Renaming keeps the number, which the store now holds under the new name.
        assertEquals("123", store().getValue("Zoe"));
        // An Edit adds nothing to the numbers to send to
        press("Back");
        waitForText();
        press("Send");
        waitFor("Enter number:");
        assertEquals("", ((javax.microedition.lcdui.TextBox) current()).getString());
        press("Back");
        waitForText();
        open("Contacts", "Amy");
        press("View");
        waitFor("View");
        assertEquals("456", ((StringItem) ((Form) current()).get(0)).getText());
        press("Back");
        waitFor("Contacts");
        // Select on the contacts list makes Amy's number the one that the Send screen offers, as
        // checked below.
        press("Select");
        waitForText();
        press("Send");
        waitFor("Enter number:");
        // The guard gives null for a screen other than a TextBox, so the assertion fails instead
        // of a ClassCastException being thrown.
        assertEquals("456", current() instanceof javax.microedition.lcdui.TextBox
                ? ((javax.microedition.lcdui.TextBox) current()).getString() : null);
        press("Back");
        waitForText();

        open("Contacts", "Zoe");
        press("Delete");
        waitFor("Delete contact");
        press("Yes");
        waitFor("Contacts");
        // Only Amy is left after Zoe is deleted.
        assertEquals(1, ((List) current()).size());
        press("Delete All");
        waitFor("Delete All");
        press("Yes");
        waitFor("Contacts");
        assertEquals(0, ((List) current()).size());
        // Each add was undone by its delete, so nothing is left to send at the next sync
        assertEquals("", store().getUpdates());
    }

    @Test
    public void emoticonsAreSelectedOrInsertedIntoTheText() throws Exception {
        registered();
        mainBox().setString("Hi ");
        press("Messages");
        waitFor("Messages");
        assertEquals(18, ((List) current()).size());
        select(":-)");
        press("Select");
        waitForText();
        press("Messages");
        waitFor("Messages");
        select(":D");
        press("Insert");
        waitForText();
        // Select and Insert both add the emoticon after the text already there.
        assertEquals("Hi :-):D", mainBox().getString());
        // An emoticon is cut to the room left in the text box
        mainBox().setString("a".repeat(448));
        open("Messages", ":-)");
        press("Select");
        waitForText();
        open("Messages", ":D");
        press("Insert");
        waitForText();
        // 448 characters leave room for 2 of the box's 450, so Select adds only ":-" of ":-)", and
        // Insert then adds nothing of ":D".
        assertEquals("a".repeat(448) + ":-", mainBox().getString());
        press("Clear Text");
        assertEquals("", mainBox().getString());
    }

    @Test
    public void helpShowsATopicAndGoesBack() throws Exception {
        registered();
        press("Help");
        waitFor("Help - ");
        press("Credits");
        // The Credits command opens a Form whose first item has the label "Credits:".
        assertEquals("Credits:", ((StringItem) ((Form) current()).get(0)).getLabel());
        press("Back");
        waitForText();
    }
}
