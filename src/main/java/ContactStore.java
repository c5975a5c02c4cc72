import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Keeps three record stores: names, messages (which also holds groups, stored with a "g=" prefix)
 * and updates, a log of changes. It acts as its own sort comparator and filter for their
 * enumerations. Only one store is "current" at a time, so calls are not reentrant.
 */
public class ContactStore implements RecordComparator, RecordFilter  {
    private SettingsMidlet midlet = null;
    private RecordStore updatesStore = null;
    private RecordEnumeration updatesEnumeration = null;
    private int recordType;
    private String recordName;
    private String recordAlias;
    private String recordNote;
    private long timestamp;
    private String searchKey = null;
    private int searchType = 0;
    private String pendingInput = null;
    private int parsePos = 0;
    private int changeCount = 0;
    private int mode = 1;
    private boolean aliasSearch = false;
    // The store and enumeration currently in use, and the saved
    // ones for the names and messages stores

    private RecordStore currentStore = null;
    private RecordEnumeration currentEnumeration = null;
    private RecordStore namesStore = null;
    private RecordEnumeration namesEnumeration = null;
    private RecordStore messagesStore = null;
    private RecordEnumeration messagesEnumeration = null;

// These three variables record whether a record has been added
// or deleted since the enumeration was built, so that the
// enumeration needs to be rebuilt

    private boolean needsRebuild = false;
    private boolean namesDirty = false;
    private boolean messagesDirty = false;

    private boolean creatingStore = false;

   /**
    * Opens the three stores in turn, using store ids 2 = messages, 1 = names and 4 = updates. Each
    * open is retried once, because openStore deletes a store it cannot read and leaves
    * currentStore null.
    */
   public ContactStore(SettingsMidlet midlet) {
        this.midlet = midlet;
        switchStore(2);
        openStore("messages");
        if (currentStore == null) {
            // RecordStore was discarded, try again
            openStore("messages");
        }
        saveStore(2);
        switchStore(1);
        openStore("names");
    	if (currentStore == null) {
            // RecordStore was discarded, try again
            openStore("names");
        }
        saveStore(1);
        switchStore(4);
        openStore("updates");
        if (currentStore == null) {
        	// RecordStore was discarded, try again
			openStore("updates");
		}
        saveStore(4);
        // Nothing stays current after construction; every public method selects its own store.
        currentStore = null;
        currentEnumeration = null;
    }
    /**
     * Opens the store, creating it with one placeholder record when it does not exist. Leaves the
     * result in currentStore and currentEnumeration. The enumeration is sorted by this class's
     * compare() and kept up to date. If the store is unreadable it is closed and deleted and
     * currentStore is left null, so the caller can try once more.
     */
    private void openStore (String storeName) {
            try {
                try {
					currentStore = RecordStore.openRecordStore(
					                storeName, false);
			    } catch (RecordStoreNotFoundException e) {
			        // Store not found, create it
			        creatingStore = true;
			        currentStore = RecordStore.openRecordStore(
			                storeName, true);	        
			        // Add a placeholder record to the new store
			        if (storeName.equals("updates")) {
			            // Needs different encoding from other stores
			            logUpdate(-1, "_&placeholder53289!", "", "");
			    	} else {
			            // storeRecord checks creatingStore and skips findRecordId, because no
			            // enumeration exists yet for the new store.
			            storeRecord("_&placeholder53289!", "");
					}
			    	creatingStore = false;
				}

	            currentEnumeration = currentStore.enumerateRecords
	                (null, this, true);
		    } catch (RecordStoreException e) { 
			} catch (NullPointerException e) { 
			} catch (ArrayIndexOutOfBoundsException e) { 
				// Close and delete the store so that it can be
				// created again
				try {
        			// RecordStore.deleteRecordStore fails while the store is still open, so it is
        			// closed first.
        			currentStore.closeRecordStore();
					RecordStore.deleteRecordStore(storeName);
		    	} catch (RecordStoreException e1) { }
   				currentStore = null;
    		}
   	}
   /**
    * Orders records by their first UTF string, ignoring case. A record whose first string cannot
    * be read compares as "", so it sorts ahead of every named record.
    */
   public int compare(byte [] aRecord, byte [] bRecord) {
        ByteArrayInputStream aByIn = new ByteArrayInputStream(
                aRecord);
        DataInputStream aDin = new DataInputStream(aByIn);
        ByteArrayInputStream bByIn = new ByteArrayInputStream(
                bRecord);
        DataInputStream bDin = new DataInputStream(bByIn);
        String aString = "";
        String bString = "";
        // Compare only the first item in each record
        try {
            aString = aDin.readUTF();
            bString = bDin.readUTF();
        } catch (EOFException e) {
        } catch (IOException e) { }

        if (aString.toUpperCase().compareTo (
                bString.toUpperCase()) < 0) {
            return -1;
        }

        if (aString.toUpperCase().compareTo (
                bString.toUpperCase()) > 0) {
            return 1;
        }

        // Equal when case is ignored
        return 0;
    }
    /**
     * Filter used only by findRecordByKey on the updates store. It keeps records whose type equals
     * searchType and, when searchKey is set, whose name (or alias, if aliasSearch is set) equals
     * searchKey exactly. parseRecord is called for its side effect: it fills recordType,
     * recordName, recordAlias and recordNote.
     */
    public boolean matches (byte [] record) throws IllegalArgumentException {
        boolean result = false;

        // Pick apart the record to update the local variables to
        // describe its contents more fully
        if (parseRecord (record)) {
            // Check that the type for this record matches
            // the type being searched for
            result = (recordType == searchType);
            if (result && (searchKey != null)) {
                // If it is for an alias search then it will check
                // the alias position only
                if (aliasSearch) {
                    result = searchKey.equals (recordAlias);
                } else {
                    result = searchKey.equals (recordName);
                }
            }
        }
        return result;
    }
    public List getContacts() {
       // Switch to names store
        switchStore(1);

        List result = buildList("Contacts");

        // Save the names store state
        saveStore(1);
        return result;
    }

    public List getMessages() {

        // Switch to messages store
        switchStore(2);

        List result = buildList("Messages");

        // Save the messages store state
        saveStore(2);

        // These fixed entries are added after the stored messages, so they always appear at the
        // end of the list and are never sorted.
        result.append(":-)",null);                
        result.append(":)",null);                
        result.append(":-D",null);
        result.append(":D",null);
        result.append(":O",null);
        result.append(":-O",null);
        result.append(":P",null);
        result.append(":-P",null);
        result.append(";o)",null);
        result.append(";oD",null);
        result.append(";)",null);
        result.append(";-)",null);
        result.append(":-(",null);
        result.append(":(",null);
        result.append(":->",null);
        result.append(":>",null);
        result.append(":s",null);
        result.append(":-s",null);                
        return result;
    }
    public List getGroups() {

        // Switch to messages store
        switchStore(2);
        List result = buildList("Groups");

        // Save the messages store state
        saveStore(2);
        return result;
    }

    /**
     * Lists the first string of each record in the current store, in sorted order, without the
     * placeholder. For "Groups" only "g=" entries are shown, with the prefix removed. Any other
     * heading shows only the entries without the prefix.
     */
    private List buildList(String heading) {
        // Groups uses this list store to hold the group contents as well
        // So 'g=' at the start of the string separates the Group
        // names from the individual

        List list = new List(heading, Choice.IMPLICIT);

        byte [] data = null;

        if (currentEnumeration != null) {
            try {
                if (needsRebuild) {
                    // The store has been changed since the enumeration
                    // was built
                    currentEnumeration.rebuild();
                    needsRebuild = false;
                }
                // Start from the beginning again
                currentEnumeration.reset();

	        } catch (IllegalStateException e) {
                // The enumeration is no longer usable so create a new one
                currentEnumeration = null;
                try {
                    currentEnumeration = currentStore.enumerateRecords
                        (null, this, true);
                } catch (RecordStoreException e1) { }
            }

            while ((currentEnumeration != null) &&
                   (currentEnumeration.hasNextElement())) {
                try {
                    data = currentEnumeration.nextRecord();
                    ByteArrayInputStream byIn = new ByteArrayInputStream(
                        data);
                    DataInputStream din = new DataInputStream(byIn);

                    String nextRecord = din.readUTF();
                    if (!nextRecord.equals("_&placeholder53289!")) {
                        if (heading.equals("Groups") &&
                                nextRecord.startsWith("g=")) {
                            // Show only groups to choose from
                            list.append(nextRecord.substring(
                                "g=".length()), null);
                        } else if (!heading.equals("Groups") &&
                            !nextRecord.startsWith("g=")) {
                            // Show everything but groups
                            list.append(nextRecord, null);
                        }
                        // Otherwise don't include it in the list
                    }
                } catch (RecordStoreException e) { }
      		    catch (EOFException e) { }
      		    catch (IOException e) { }
            }
        }
        return list;
    }

    /**
     * Returns the id of the first record in the current store whose first string matches key,
     * ignoring case. It returns 0 when there is no match or on any read error. RMS record ids
     * start at 1, so 0 never names a real record. The current enumeration must not be null, or 0
     * is returned.
     */
    private int findRecordId(String key) {
        int keyId = 0;

        if (currentEnumeration != null) {
            // And picks up from the beginning normally
            if (needsRebuild) {
                currentEnumeration.rebuild();
                needsRebuild = false;
            }
            currentEnumeration.reset();
            try {
                String compareKey = key.toUpperCase();

                while (currentEnumeration.hasNextElement()) {
                    keyId = currentEnumeration.nextRecordId();
                    ByteArrayInputStream byIn = new ByteArrayInputStream(
                        currentStore.getRecord(keyId));
                    DataInputStream din = new DataInputStream(byIn);

                    String name = din.readUTF();
                    name = name.toUpperCase();
                    // Find the request name in the list
                    if (name.equals(compareKey)) {
                        return keyId;
                    }
                    // Clears the id here so that running off the end of the loop returns 0 rather
                    // than the last id looked at.
                    keyId = 0;
                }
            } catch (RecordStoreException e) { keyId = 0;}
            catch (EOFException e) { keyId = 0; }
            catch (IOException e) { keyId = 0; }
        }

        return keyId;
    }

    // Get the value stored for a name in the names store
    public String getValue(String key) {
        // The lookup runs on the current store, which switchStore has just set to namesStore, so
        // the id is valid for namesStore.
        String value = null;
        switchStore(1);
        int keyId = findRecordId(key);
        if (keyId != 0) {
            try {
                ByteArrayInputStream byIn = new ByteArrayInputStream(
                    namesStore.getRecord(keyId));
                DataInputStream din = new DataInputStream(byIn);

                din.readUTF();
                value = din.readUTF();

            } catch (RecordStoreException e) { }
		    catch (EOFException e) { }
		    catch (IOException e) { }
        }
        saveStore(1);
        return value;
    }

    // Put a name and value into the names store
    public boolean putRecord(String key, String value, boolean updateLog) {
        // Writes to the names store. When updateLog is set, the change is also recorded in the
        // updates log as an add (type 0).
        switchStore(1);
        boolean written = storeRecord(key, value);
        saveStore(1);
        if (updateLog) {
            logUpdate(0, key, "", value);
        }
        return written;
    }

    // Add just a name into the messages store
    public boolean addName(String key)  {
        // Writes a record with no value to the messages store. If the name already exists, nothing
        // is written.
        switchStore(2);
        boolean written = storeRecord(key, null);
        switchStore(2);
        return written;
    }

    /**
     * Stores key, followed by value when value is not null, in the current store. An existing
     * record matching key (ignoring case) is overwritten, so its stored spelling becomes key. A
     * null value on an existing key counts as stored without a write.
     */
    private boolean storeRecord(String key, String value) {
        boolean stored = false;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(out);
        try {
            dout.writeUTF(key);
            if (value != null) {
                dout.writeUTF(value);
            }
        } catch (IOException e) { }
        byte[] data = out.toByteArray();
        // Find if the record being put already exists
        int keyId = 0;
        if (!creatingStore) {
	        keyId = findRecordId(key);
		}
        if (keyId != 0) {
            if (value == null) {
                stored = true;
            } else {
                try {
                    currentStore.setRecord(keyId, data, 0, data.length);
                    stored = true;
                } catch (RecordStoreException e) { }
            }
        } else {
            try {
                // Set before the add so that the next list or lookup rebuilds the enumeration to
                // include the new record.
                needsRebuild = true;
                currentStore.addRecord (data, 0, data.length);
                stored = true;
            } catch (RecordStoreException e) { }
              catch (NullPointerException e) { }
        }
        return stored;
    }

    /**
     * Renames a names-store entry by deleting oldKey and then storing newKey with note. If newKey
     * already exists under a different case, that entry is overwritten.
     */
    public boolean replaceRecord(String oldKey, String newKey, String note,
            boolean updateLog) {

        // Switch to names store
        switchStore(1);
        deleteRecord(oldKey);
        saveStore(1);
        switchStore(1);
        boolean ok = storeRecord(newKey, note);

        saveStore(1);

        if (updateLog) {
            // If the update is already in the log, this will simply
            // modify the change to what the user is specifying
            logUpdate(1, oldKey, newKey, note);
        }
        return ok;
    }

    // Delete a record from the names store
    public boolean removeRecord(String key, boolean updateLog) {
        // Switch to names store
        switchStore(1);
        boolean deleted = deleteRecord(key);
        saveStore(1);

        if (updateLog) {
            logUpdate(2, key, "", "");
        }
        return deleted;
    }

    public boolean removeName(String key) {
        // Switch to messages store
        switchStore(2);
        boolean deleted = deleteRecord(key);
        switchStore(2);
        return deleted;
    }

    private boolean deleteRecord(String key) {
        // Returns true whether or not key was found.
        boolean deleted = true;
        int keyId = findRecordId(key);
        if (keyId != 0) {
            try {
                needsRebuild = true;
                currentStore.deleteRecord(keyId);
            } catch (RecordStoreException e) { }
        }
        return deleted;
    }

    /**
     * Logs a deletion for every entry shown in nameList before the names store is wiped. This is
     * because resetStore itself logs nothing.
     */
    public boolean clearNames(List nameList) {
        boolean deleted;

        if (nameList != null) {
            for (int i = (nameList.size() - 1); i >= 0; i--) {
                logUpdate(2, nameList.getString(i), "", "");
            }
        }

        switchStore(1);
        deleted = resetStore("names");
        saveStore(1);
        return deleted;
    }

    /**
     * Deletes the named store and recreates it empty apart from the placeholder record. The store
     * must be the current one, because it is the one that gets closed first.
     */
    private boolean resetStore(String storeName) {
        boolean result = false;
        try {
            currentStore.closeRecordStore();
            RecordStore.deleteRecordStore(storeName);
            openStore(storeName);
            result = true;
        } catch (RecordStoreException e) { }
        catch (NullPointerException e) { }

        return result;
    }

    /**
     * Appends to the updates log, merging with earlier entries so that each contact has at most
     * one pending change. The types are 0 = add, 1 = replace (name, new name, note) and 2 =
     * delete. For example, adding "A" and then replacing "A" with "B" leaves one add of "B".
     */
    private boolean logUpdate(int updateType, String key, String alias,
            String note) {

        boolean updated = false;
        int keyId = 0;

        if (updateType == 0) {
            // Log that a contact has been added
            updated = addRecord(0, key, alias, note);

        } else if (updateType == 1) {
            // Log that a contact has been replaced
            int addId;
            int replaceId;
            // Look for an existing replace entry whose alias is this name
            aliasSearch = true;
            replaceId = findRecordByKey(1, key);
            aliasSearch = false;
            // A second rename keeps the original name from the first replace entry. The entry then
            // maps the original name straight to the latest one.
            if (replaceId != 0) {
                // Keep the name of the existing entry and update
                // the rest of it
                try {
                    // parseRecord sets recordName, which updateRecord reuses as the entry's name.
                    if (parseRecord(updatesStore.getRecord(replaceId))) {
                        updated = updateRecord(replaceId, 1,
                            recordName, alias, note);
                    }
                } catch (RecordStoreException e) { }
            } else {
                // Look for an add entry with this name
                addId = findRecordByKey(0, key);
                if (addId != 0) {
                    // Turn the add entry into an add of the new name
                    updated = updateRecord(addId, 0, alias, "", note);
                } else {
                    // No, create a new REPLACE record with the name and alias
                    // provided
                    updated = addRecord(1, key, alias, note);
                }
            }
        } else if (updateType == 2) {
            // DELETION of a contact
            int addId;
            int replaceId;
            // Look for a replace entry whose alias is this key
            aliasSearch = true;
            // Looks for a replace entry whose new name (alias) is the key being deleted. The flag
            // must be cleared again at once, or later searches would keep matching on the alias.
            replaceId = findRecordByKey(1, key);
            aliasSearch = false;

            try {
                // When the deleted contact had been renamed, the replace entry is dropped. The
                // deletion is then logged under the name from before the rename, which parseRecord
                // left in recordName.
                if (replaceId != 0) {
                    // Remove the replace entry
                    if (parseRecord(updatesStore.getRecord(replaceId))) {
                        // Get rid of what was there
                        updatesStore.deleteRecord(replaceId);
                    }

                    // Log the deletion under the name from the removed
                    // entry
                    updated = addRecord(2, recordName, "", "");
                } else {
                    // Look for an add entry with this name
                    addId = findRecordByKey(0, key);
                    // A contact that was added and then deleted leaves nothing in the log.
                    if (addId != 0) {
                        // The contact was added since the last update so
                        // just remove the add entry
                        if (parseRecord(updatesStore.getRecord(addId))) {
                            // Get rid of whatever was there on that key
                            updatesStore.deleteRecord(addId);
                        }
                        updated = true;
                    } else {
                        // This is a totally new deletion so log it
                        updated = addRecord(2, key, "", "");
                    }
                }
            } catch (RecordStoreException e) { }
   	        catch (NullPointerException e) { }
       }
        return updated;
    }

    /**
     * Returns the id of the first updates-store record of type searchField whose name (or alias)
     * equals searchKeyword, or 0 if there is none. currentEnumeration is used as scratch space and
     * is left null afterwards.
     */
    private int findRecordByKey(int type, String key) {
        int recordId = 0;

        try {
            searchType = type;
            searchKey = key;
            // Filter the updates store by type and key
            currentEnumeration = updatesStore.enumerateRecords(this, null, false);
            if (currentEnumeration.hasNextElement()) {
                // Take the first matching record
                recordId = currentEnumeration.nextRecordId();
            }
        } catch (RecordStoreException e) { }
        catch (NullPointerException e) { }
        // Cleared so that later filtering with this object does not reuse the old criteria.
        searchType = -1;
        searchKey = null;

        if (currentEnumeration != null) {
            currentEnumeration.destroy();
            currentEnumeration = null;
        }
        return recordId;
    }

    /**
     * Decodes an updates-store record (int type, name, alias, note, long timestamp) into the
     * record* fields and timestamp. It returns false on a short or unreadable record. In that case
     * the strings are set to null and recordType keeps whatever was read before the failure.
     */
    private boolean parseRecord(byte[] record) {
        boolean result = false;
        ByteArrayInputStream byi = new ByteArrayInputStream(record);
        DataInputStream di = new DataInputStream (byi);
         try {
            recordType = di.readInt();
            recordName = di.readUTF();
            recordAlias = di.readUTF();
            recordNote = di.readUTF();
            timestamp = di.readLong();
            result = true;
        } catch (EOFException e) {
            // The record is shorter than expected
            recordName = null;
            recordAlias = null;
            recordNote = null;
            timestamp = 0;
        } catch (IOException e) {
            // The record could not be read
            recordName = null;
            recordAlias = null;
            recordNote = null;
            timestamp = 0;
        }

        return result;
    }

    /**
     * Builds an updates-store record and also stores its timestamp in the timestamp field.
     */
    private byte[] encodeRecord(int type, String name, String alias,
            String note) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(out);
        // Time in seconds, taken relative to midlet.getTimestamp(). For example, a current time of
        // 1,000,000 ms with a midlet value of 400 gives 1000 - 400 = 600.
        timestamp = (new Date().getTime() / 1000) - midlet.getTimestamp();
        try {
            dout.writeInt(type);
            dout.writeUTF(name);
            dout.writeUTF(alias);
            dout.writeUTF(note);
            dout.writeLong(timestamp);
        } catch (IOException ex) { }
        return out.toByteArray();
    }

    private boolean addRecord(int type, String name, String alias, String note) {
        boolean added = false;

        byte[] data = encodeRecord(type, name, alias, note);
        try {
            updatesStore.addRecord (data, 0, data.length);
            added = true;
        } catch (RecordStoreException e) { }
          catch (NullPointerException e) { }

        return added;
    }

    private boolean updateRecord(int id, int type, String name, String alias, String note) {
        boolean done = false;

        byte[] data = encodeRecord(type, name, alias, note);
        try {
            updatesStore.setRecord(id, data, 0, data.length);
            done = true;
        } catch (RecordStoreException e) { }
          catch (NullPointerException e) { }

        return done;
    }

    /**
     * Returns true while the batch enumeration still has a record to read. When the enumeration is
     * exhausted, it is dropped.
     */
    public boolean hasNext() {
        // Whether there are more records left in the batch
        // enumeration
        boolean more = false;
        if (updatesEnumeration != null) {
            // Tests for a next record without consuming it
            if (!updatesEnumeration.hasNextElement()) {
                updatesEnumeration = null;
            }
        }
        if (updatesEnumeration != null) {
            more = true;
        }        
        return more;
    }

    /**
     * Mode 3 makes readBatch use the updates-log record layout. This enumeration has no sort order
     * and is not kept up to date.
     */
    public String getUpdates() {
        // Return the first batch of colon separated records
        // from the updates store
        String result = "";
        
        updatesEnumeration = null;
        changeCount = 0;
        mode = 3;
        try {
            updatesEnumeration = updatesStore.enumerateRecords(null, null, false);
            if (updatesEnumeration != null) {
                result = readBatch ();
            }
        } catch (RecordStoreException e) { }
          catch (NullPointerException e) { }
        return result;
    }

    public String getAllContacts() {
        // Reset the messages store and return the first batch of
        // colon separated records from the names store
        String result = "";
        
        updatesEnumeration = null;
        changeCount = 0;
        // Mode 1 makes readBatch use the name/value layout. The messages store is wiped first, and
        // the batch is then read from the names store.
        mode = 1;
        switchStore(2);
        resetStore("messages");
        saveStore(2);               

        try {
            updatesEnumeration = namesStore.enumerateRecords(
                null, null, false);
            if (updatesEnumeration != null) {
                result = readBatch ();
            }
        } catch (RecordStoreException e) { }
          catch (NullPointerException e) { }
        return result;
    }

    /**
     * Reads up to 10 records, and each call continues where the last one stopped. A record that
     * cannot be decoded clears everything collected so far in this batch.
     */
    public String readBatch() {
        // Return a batch of up to 10 colon separated records
        // from the current enumeration depending on mode
        
        byte[] data;
        StringBuffer result = new StringBuffer("");
        int count = 0;
        try {
            if (updatesEnumeration != null) {
                while ((updatesEnumeration.hasNextElement()) &&
                    (count < 10)) {
                    count++;
                    data = null;
                    try {
                        data = updatesEnumeration.nextRecord();
                    } catch (RecordStoreException e) { }
                    catch (ArrayIndexOutOfBoundsException e) { }

                    if (data != null) {
                        try {
                            ByteArrayInputStream byi =
                                new ByteArrayInputStream(data);
                            DataInputStream di = new DataInputStream(byi);
                            // Each name/value record becomes :0:"name":"value":0, with embedded
                            // quotes doubled.
                            if (mode == 1) {
                                String nextRecord = di.readUTF();
                                if (!nextRecord.equals(
                                    "_&placeholder53289!")) {
                                    // Send a zero as the record type
                                     result.append(":0:\"");
                                    result.append(escapeQuotes(nextRecord));
                                    result.append("\":\"");
                                    nextRecord = escapeQuotes(di.readUTF());
                                    result.append(nextRecord);
                                    result.append("\":0");
                                }
                            } else if (mode == 3) {
                                // Each log record becomes :type:"name": followed by the alias, the
                                // note and the timestamp. The alias is included only for types
                                // where type % 3 == 1, and the note is left out where type % 3 ==
                                // 2. For example, 1 gives :1:"A":"B":"n":600, 2 gives :2:"A":600
                                // and 0 gives :0:"A":"n":600.
                                int updateType = di.readInt();
                                String nextRecord = di.readUTF();
                                // Meeting the placeholder throws away the output already gathered
                                // in this batch.
                                if (nextRecord.equals("_&placeholder53289!")) {
                                    result = new StringBuffer("");
                                } else {
                                    String alias = di.readUTF();
                                    String note = di.readUTF();
                                    long time = di.readLong();                                
                                    result.append(":");
                                    result.append(updateType);
                                    result.append(":\"");
                                    nextRecord = 
                                        escapeQuotes(nextRecord);
                                    result.append(nextRecord);
                                    result.append("\":");
                                    if ((updateType % 3) == 1) {
                                        result.append("\"");
                                        alias = 
                                            escapeQuotes(alias);
                                        result.append(alias);
                                        result.append("\":");
                                    }
                                    if ((updateType % 3) != 2) {
                                        result.append("\"");
                                        note = 
                                            escapeQuotes(note);
                                        result.append(note);
                                        result.append("\":");
                                    }
                                    result.append(time);
                                }
                            }
                        } catch (EOFException e) { result = new StringBuffer(""); }
                        catch (IOException e) { result = new StringBuffer(""); }
                    }
                }    
                // After a short batch the enumeration is dropped, so hasNext() returns false.
                // After a full batch of 10 it is kept, and hasNext() probes it.
                if ((!updatesEnumeration.hasNextElement()) && 
                    (count < 10)) {
                    // This is the end of the store
                    // This also causes hasNext() to return false
                    updatesEnumeration = null;
                }
            }
	   } catch (NullPointerException e) {
	   }	    
        return result.toString();
    }

    public void resetUpdates(boolean deleteTables) {
    	changeCount = 0;
    	if (deleteTables) {
   	        try {
                updatesEnumeration = null;
	            updatesStore.closeRecordStore();
   	        } catch (RecordStoreException e) { 
			} catch (IllegalMonitorStateException e) {	    			
			}
			try {
				RecordStore.deleteRecordStore("updates");
				switchStore(4);
				openStore("updates");
		    	if (currentStore == null) {
		            // RecordStore was discarded, try again
					openStore("updates");
		    	}
		    	saveStore(4);
				currentStore = null;
				currentEnumeration = null;
		    } catch (RecordStoreException e) { }
    	}
    }
    
    public int getChangeCount() {
        return changeCount;
    }

    /**
     * Parses up to five entries from pendingInput and consumes them as it goes. Each entry gives
     * four strings: type, name, alias and note. The input has the form
     * type:"name":["alias":]["note":]. Any malformed entry returns null and discards the entries
     * already parsed in this call.
     */
    private Vector parseFields() {
        Vector stringList = new Vector();
        int count = 0;
        String typeString;
        String field;
        while ((stringList != null) &&
            (pendingInput.length() > 0) &&
            (count < 5)) {
            count++;
            int colonPos = pendingInput.indexOf (":");
            // Returns null when there is no colon, and also when the input starts with one,
            // because an empty type is not accepted.
            if (colonPos <= 0) {
                // There is no colon in the whole of the UpdateString
                // so quit parsing it now
                stringList = null;
            } else {
                typeString = pendingInput.substring(0, colonPos);
                pendingInput = pendingInput.substring(colonPos + 1);
                stringList.addElement (typeString);

                // Now parse the first string in
                field = readField (pendingInput);
                if (field == null) {
                    stringList = null;
                } else {
                    stringList.addElement (field);
                    // parsePos points at the ':' after the closing quote, so this skips past it.
                    pendingInput = pendingInput.substring(parsePos + 1);

                    // Only the replace types 1, 4 and 7 carry an alias. "99" fills the slot for
                    // the others, so that every entry still has four fields.
                    if ((!typeString.equals("1")) &&
                           (!typeString.equals("4")) &&
                           (!typeString.equals("7"))) {
                        // If the event wasn't a replace then the alias
                        // is empty
                        stringList.addElement("99");
                    } else {
                        field = readField (pendingInput);
                        if (field == null) {
                            return null;
                        } else {
                            pendingInput = pendingInput.substring(
                                parsePos + 1);
                            stringList.addElement (field);
                        }
                    }

                    // If the event was a delete then the note
                    // field is empty
                    if ((typeString.equals("2")) ||
                         (typeString.equals("5")) ||
                         (typeString.equals("8"))) {
                        // The delete types 2, 5 and 8 carry no note.
                        stringList.addElement ("99");
                    } else {
                        field = readField (pendingInput);
                        if (field == null) {
                            stringList = null;
                        } else {
                            pendingInput = pendingInput.substring(
                                parsePos + 1);
                            stringList.addElement (field);
                        }
                    }
                }
            }
        }
        return stringList;    
    }
    /**
     * Applies every entry in batch without logging it, so changes received are not sent back. It
     * returns true if at least one group was parsed. Parsing stops at the first malformed group.
     */
    public boolean applyUpdates(String batch) {
        // Parse the batch of updates and apply each one to the
        // names or messages store
        boolean applied = false;

        pendingInput = batch;
      
        Vector allFields = parseFields();

        while (allFields != null) {
            int position = 0;
            // parseFields always adds elements in fours, so this check also guarantees that the
            // fourth element exists.
            while (position + 3 <= allFields.size()) {
                String typeString = (String)allFields.elementAt(position++);
                String nameString = (String)allFields.elementAt(position++);
                String aliasString = (String)allFields.elementAt(position++);
                String noteString = (String)allFields.elementAt(position++);
                // Names and aliases are cut to at most 20 characters. Notes are cut only for
                // names-store entries.
                if (nameString.length() > 20) {
                    nameString = nameString.substring(0, 20);
                }
                if (aliasString.length() > 20) {
                    aliasString = aliasString.substring(0, 20);
                }

                // Types 0 to 2 (add, replace, delete) act on the names store. Types 3 to 5 act on
                // messages, and 6 to 8 act on groups, which are stored with a "g=" prefix.
                if ((typeString.equals("0")) ||
                    (typeString.equals("1")) ||
                    (typeString.equals("2"))) {
                    if (noteString.length() > 20) {
                        noteString = noteString.substring(0, 20);
                    }
                    if (typeString.equals("0")) {
                        // NOTE that the alias field is not used here
                        putRecord(nameString, noteString, false);
                    } else if (typeString.equals("1")) {
                        removeRecord(nameString, false);
                        putRecord(aliasString, noteString, false);
                    } else if (typeString.equals("2")) {
                        // Only the name should be being used here
                        removeRecord(nameString, false);
                    }
                } else if ((typeString.equals("3")) ||
                   (typeString.equals("4")) ||
                   (typeString.equals("5")) ||
                   (typeString.equals("6")) ||
                   (typeString.equals("7")) ||
                   (typeString.equals("8"))) {
                    if ((typeString.equals("6")) ||
                        (typeString.equals("7")) ||
                        (typeString.equals("8"))) {
                        nameString = ("g=").concat(nameString);
                        aliasString = ("g=").concat(aliasString);
                    }
                    if ((typeString.equals("3")) ||
                      (typeString.equals("6"))) {
                        addName(nameString);
                    } else if ((typeString.equals("4")) ||
                      (typeString.equals("7"))) {
                        // A replace is carried out as a remove of the old name followed by an add
                        // of the new one.
                        removeName(nameString);
                        addName(aliasString);
                    } else if ((typeString.equals("5")) ||
                      (typeString.equals("8"))) {
                        removeName(nameString);
                    }
                }
                // Every entry is counted, including entries of an unknown type.
                changeCount++;
            }
            if ((pendingInput.length() > 0) &&
                (allFields != null)) {
                allFields = parseFields();
            } else {
                allFields = null;
            }
            applied = true;
        }
        pendingInput = null;
        return applied;
    }

    /**
     * Makes one of the saved stores current (1 = names, 2 = messages, 4 = updates). Changes to
     * currentEnumeration or needsRebuild are kept only if saveStore is called with the same id.
     */
    private void switchStore(int storeChoice) {
        currentStore = null;
        currentEnumeration = null;

        if (storeChoice == 1) {
            currentStore = namesStore;
            currentEnumeration = namesEnumeration;
        } else if (storeChoice == 2) {
            needsRebuild = messagesDirty;
            currentStore = messagesStore;
            currentEnumeration = messagesEnumeration;
        } else if (storeChoice == 4) {
            currentStore = updatesStore;
            currentEnumeration = updatesEnumeration;
        }
    }

    /**
     * Copies the current store, enumeration and rebuild flag back into the slot for storeChoice.
     */
    private void saveStore(int storeChoice) {
        if (storeChoice == 1) {
            namesDirty = needsRebuild;
            namesStore = currentStore;
            namesEnumeration = currentEnumeration;
        } else if (storeChoice == 2) {
            messagesDirty = needsRebuild;
            messagesStore = currentStore;
            messagesEnumeration = currentEnumeration;
        } else if (storeChoice == 4) {
            updatesStore = currentStore;
            updatesEnumeration = currentEnumeration;
        }
        // Cleared so that no later code works on a store it did not select.
        currentStore = null;
        currentEnumeration = null;
    }

      
	/**
	 * Doubles every quote, so a"b becomes a""b. This is the form that readField undoes.
	 */
	public String escapeQuotes(String record) {
	    StringBuffer modified = new StringBuffer(record);
	    // Double every quotation mark
	    int quotePos = record.indexOf('"');
	    while (quotePos != -1) {
	    	modified.insert(quotePos, '"');    		    
	    	// Searches from quotePos + 2 to step past both the original quote and the inserted
	    	// one.
	    	quotePos = modified.toString().indexOf('"', quotePos + 2);
	    }
	    
	    return modified.toString();    
	}	    

    /**
     * Reads one quoted field. The record must begin with the opening quote, which is skipped. A
     * doubled quote inside the field becomes a single quote. The field ends at a quote followed by
     * ':' or at a quote in the last position. For example, "ab""c":x gives ab"c with parsePos = 7,
     * the colon. The method returns null when there is no terminator or when record is null.
     */
    public String readField(String record) {
        // NOTE that this function returns the read field and also
        // sets the the integer 'parsePos' so that it is known where the
        // terminating " is in the string
        String field = null;

        if (record != null) {
            StringBuffer fieldBuff = new StringBuffer(record.length());
            parsePos = 1;

            while (((parsePos + 1) < record.length()) &&
                (field == null)) {
                if (record.charAt(parsePos) == '"') {
                   if (record.charAt(parsePos + 1) == ':') {
                        field = fieldBuff.toString();
                        // So that we can use 'record.substring(
                        // parsePos + 1);' to go from here
                        parsePos++;
                    } else {
                        // Skip past the quotes because they are just being
                        // escaped
                        parsePos++;
                        fieldBuff.append(record.charAt(parsePos++));
                    }
                } else {
                    fieldBuff.append(record.charAt(parsePos++));
                }
            }

            // The last field may end with a closing quote and nothing after it. parsePos then
            // equals length - 1, so substring(parsePos + 1) gives "".
            if ((parsePos + 1) == record.length()) {
                // The string still needs termination
                if (record.charAt(parsePos) == '"') {
                    field = fieldBuff.toString();
                }
            }
        }
        return field;
    }

    public void closeStores() {
    	try {
    		updatesStore.closeRecordStore();
        } catch (RecordStoreException e) { }
        try {
    		namesStore.closeRecordStore();
        } catch (RecordStoreException e) { }
        try {
    		messagesStore.closeRecordStore();
        } catch (RecordStoreException e) { }
    }

    /**
     * Shows a record laid out as "label":"value":"label":"value"... with one "label: value" pair
     * per line. For example, "Name":"Ann":"Tel":"5" gives "Name: Ann" and "Tel: 5" on two lines.
     */
    public Alert buildDetailsAlert(String record) {        
        String field = "";
        StringBuffer message = new StringBuffer("");
        Alert detailsAlert;

        field = readField(record);
        String postRecord;
        // Each step relies on readField having left parsePos at the separator, or at the last
        // character when the field ends the record. In the second case nothing follows.
        if ((parsePos < 0) || ((parsePos + 1) >= record.length())) {
            postRecord = null;
        } else {
            postRecord = record.substring(parsePos + 1);
        }
        while ((field != null) && (message != null)) {
            message.append(field);
            message.append(": ");
            field = readField(postRecord);
            if (field != null) {
                message.append(field);
                if ((parsePos < 0) || ((parsePos + 1) >= postRecord.length())) {
                    postRecord = null;
                    field = null;
                } else {
                    String preRecord = postRecord.substring(parsePos + 1);
                    // The newline is added before anyone knows whether another pair follows.
                    message.append("\n");
                    field = readField(preRecord);
                    if ((parsePos < 0) || ((parsePos + 1) >= preRecord.length())) {
                        field = null;
                        postRecord = null;
                    } else {
                        postRecord = preRecord.substring(parsePos + 1);
                    }
                }
            }
        }
        String messageString = message.toString();
        if (messageString.equals("")) {
            messageString = "There is no further information on " +
                "this entry.";
        }
        detailsAlert = new Alert("Details");
        // The alert stays on screen until the user dismisses it.
        detailsAlert.setTimeout(Alert.FOREVER);
        detailsAlert.setString(messageString);
        return detailsAlert;
    }

}
