/*
 * Checks ContactStore's rules on the store held by the running controller, which is reached by
 * reflection after a fresh start. A local edit made with true is logged and read back by
 * getUpdates as colon-separated entries: a type digit, quoted fields with doubled quotes, and a
 * trailing number. Received update strings are applied without being logged, and details strings
 * are turned into Details alerts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Before;
import org.junit.Test;

/** ContactStore's rules, through the store that the MIDlet opens. */
public class ContactStoreRulesTest extends MidletHarness {
    ContactStore store;

    @Before
    public void freshStore() throws Exception {
        // Each test gets a new host with empty record stores, so nothing one test logs is seen by
        // the next.
        start();
        store = store();
    }

    @Test
    public void changeLogMergesEachContactsChanges() {
        // Trace: the add of Al merged with its rename gives one add of Bo "B" with number 2. Cy
        // was stored unlogged, then renamed and removed, which leaves a single delete of Cy. Ed is
        // added and then removed, so it leaves nothing at all.
        store.putRecord("Al", "1", true);
        store.replaceRecord("Al", "Bo \"B\"", "2", true);
        store.putRecord("Cy", "3", false);
        store.replaceRecord("Cy", "Di", "3", true);
        store.removeRecord("Di", true);
        store.putRecord("Ed", "5", true);
        store.removeRecord("Ed", true);
        String batch = store.getUpdates();
        String add = ":0:\"Bo \"\"B\"\"\":\"2\":\\d+";
        String delete = ":2:\"Cy\":\\d+";
        // The add and the delete may come out in either order.
        assertTrue(batch, batch.matches(add + delete) || batch.matches(delete + add));
        assertFalse(store.hasNext());
    }

    @Test
    public void changesAreSentInBatchesOfTen() {
        // Eleven logged adds: getUpdates returns ten, hasNext reports the one left, and readBatch
        // returns it on its own.
        for (int i = 0; i < 11; i++) {
            store.putRecord("N" + i, "" + i, true);
        }
        assertEquals(10, store.getUpdates().split(":0:").length - 1);
        assertTrue(store.hasNext());
        assertTrue(store.readBatch().matches(":0:\"N\\d+\":\"\\d+\":\\d+"));
        assertFalse(store.hasNext());
    }

    @Test
    public void quotedFields() {
        // escapeQuotes doubles every quote. readField ends a field at a single quote, turns each
        // doubled quote back into one, and returns null when the closing quote is missing.
        assertEquals("a\"\"b\"\"\"\"c", store.escapeQuotes("a\"b\"\"c"));
        assertEquals("ab\"c", store.readField("\"ab\"\"c\":x"));
        assertEquals("end", store.readField("\"end\""));
        assertNull(store.readField("\"open"));
        // The fields alternate label and value, and each pair becomes one "label: value" line; an
        // empty string gives the fixed no-information text.
        Alert details = store.buildDetailsAlert("\"Name\":\"Ann \"\"A\"\"\":\"Tel\":\"5\"");
        assertEquals("Details", details.getTitle());
        assertEquals("Name: Ann \"A\"\nTel: 5", details.getString());
        assertEquals("There is no further information on this entry.", store.buildDetailsAlert("").getString());
    }

    @Test
    public void receivedEntriesOfEveryTypeAreAppliedUnlogged() {
        // Received types 0, 3 and 6 add a contact, a stored message and a group. The last contact
        // is cut to a 20-character name and a 20-digit number.
        assertTrue(store.applyUpdates("0:\"Ann\":\"1\":3:\"Late\":\"Running late\":6:\"Team\":\"1,2\":"
                + "0:\"Bob\":\"2\":0:\"Cy\":\"3\":0:\"ABCDEFGHIJKLMNOPQRSTUVWXYZ\":\"123456789012345678901234\":"));
        assertEquals("1", store.getValue("Ann"));
        assertEquals("12345678901234567890", store.getValue("ABCDEFGHIJKLMNOPQRST"));
        assertEquals(6, store.getChangeCount());
        assertTrue(listed(store.getMessages(), "Late"));
        assertTrue(listed(store.getGroups(), "Team"));
        // The group shows in the groups list only, with no g= entry among the messages.
        assertFalse(listed(store.getMessages(), "g=Team"));

        // Types 1, 4 and 7 rename an entry: the old name, the new name and the new value, in that
        // order.
        assertTrue(store.applyUpdates("1:\"Ann\":\"Anne\":\"7\":4:\"Late\":\"Later\":\"x\":7:\"Team\":\"Crew\":\"x\":"));
        assertNull(store.getValue("Ann"));
        assertEquals("7", store.getValue("Anne"));
        assertTrue(listed(store.getMessages(), "Later"));
        assertTrue(listed(store.getGroups(), "Crew"));

        // Types 2, 5 and 8 delete an entry by name, and because none of these received changes are
        // logged, getUpdates stays empty.
        assertTrue(store.applyUpdates("2:\"Anne\":5:\"Later\":8:\"Crew\":"));
        assertNull(store.getValue("Anne"));
        assertEquals(18, store.getMessages().size());
        assertEquals(0, store.getGroups().size());
        assertEquals("", store.getUpdates());

        // Input with no colon, or with an unterminated quote, is refused with false.
        assertFalse(store.applyUpdates("no colon"));
        assertFalse(store.applyUpdates("0:\"unterminated"));
    }

    @Test
    public void initialSyncSendsEveryContactAndEmptiesMessagesAndGroups() {
        // getAllContacts includes the contact that was stored unlogged, with its quote doubled and
        // the trailing number 0, and it also resets the received messages and groups.
        store.applyUpdates("3:\"Late\":\"Running late\":6:\"Team\":\"1\":");
        store.putRecord("A\"x", "1", false);
        assertEquals(":0:\"A\"\"x\":\"1\":0", store.getAllContacts());
        assertEquals(18, store.getMessages().size());
        assertEquals(0, store.getGroups().size());
    }
}
