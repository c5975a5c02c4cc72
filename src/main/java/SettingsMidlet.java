import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet the host starts. It creates the SmsController, shows the first screen, and keeps the
 * settings and the text saved at the last Quit in a record store of its own, so that they survive
 * a restart.
 */
public class SettingsMidlet extends MIDlet {
    // The Delivery Reports choices in the order of the Preferences form
    private static final String[] MODES = {"e", "s", "n", "d"};

    /**
     * Null until the first startApp. The host may call startApp again after a pause, and the check
     * keeps the screens from being built twice.
     */
    private SmsController controller = null;
    private boolean unicode = false;
    private String mode = "d";
    private boolean polling = true;
    private String mobileNumber = "";
    private String countryCode = "";
    private String firstName = "";
    private String email = "";
    private String token = "";
    private int level = 0;
    private long timestamp = 0;
    private String savedText = "";

    /**
     * Shows the registration form until the gateway has confirmed the number (registerAccount
     * stores it with a leading '-' until then), the password form until a password is kept, and
     * the text screen after that.
     */
    protected void startApp() {
        if (controller == null) {
            load();
            controller = new SmsController(this, Display.getDisplay(this));
            // An empty number means no registration was started. A leading '-' means the gateway
            // has not confirmed the number yet, and the form then shows it without the mark.
            if (mobileNumber.length() == 0 || mobileNumber.startsWith("-")) {
                controller.showRegistration(withoutMark(mobileNumber), withoutMark(countryCode),
                                            firstName, email);
            } else if (token.length() == 0) {
                controller.showPasswordForm(null);
            } else {
                controller.showMainScreen();
            }
        }
    }

    protected void pauseApp() {
    }

    /**
     * Keeps the text of the text screen for the next start. Getting it also stops the sender and
     * closes the contact stores.
     */
    protected void destroyApp(boolean unconditional) {
        if (controller != null) {
            savedText = controller.getMessageText();
            // Clearing the controller turns a repeated call into a no-op.
            controller = null;
            save();
        }
    }

    public void quit() {
        // The host does not call destroyApp after notifyDestroyed, so the text and settings are
        // saved here first.
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Removes only the first '-'; "--5" gives "-5".
     */
    private String withoutMark(String value) {
        return value.startsWith("-") ? value.substring(1) : value;
    }

    /**
     * Fields are read in exactly the order save writes them. With no record, the defaults stay. A
     * failure part way through keeps the fields read before it and the defaults after it.
     */
    private void load() {
        try {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            if (store.getNumRecords() > 0) {
                DataInputStream din = new DataInputStream(
                    new ByteArrayInputStream(store.getRecord(1)));
                unicode = din.readBoolean();
                mode = din.readUTF();
                polling = din.readBoolean();
                mobileNumber = din.readUTF();
                countryCode = din.readUTF();
                firstName = din.readUTF();
                email = din.readUTF();
                token = din.readUTF();
                level = din.readInt();
                timestamp = din.readLong();
                savedText = din.readUTF();
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) { }
          catch (IOException e) { }
    }

    /**
     * Every setter saves the whole record. A new field must be written here and read in load at
     * the same position.
     */
    private void save() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(out);
        try {
            dout.writeBoolean(unicode);
            dout.writeUTF(mode);
            dout.writeBoolean(polling);
            dout.writeUTF(mobileNumber);
            dout.writeUTF(countryCode);
            dout.writeUTF(firstName);
            dout.writeUTF(email);
            dout.writeUTF(token);
            dout.writeInt(level);
            dout.writeLong(timestamp);
            dout.writeUTF(savedText);
            byte[] data = out.toByteArray();
            RecordStore store = RecordStore.openRecordStore("settings", true);
            // The first save creates record 1; later saves overwrite it, so the store holds one
            // record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) { }
          catch (IOException e) { }
    }

    public String getSavedText() {
        return savedText;
    }

    public boolean isUnicode() {
        return unicode;
    }

    public void setUnicode(boolean unicode) {
        this.unicode = unicode;
        save();
    }

    public String getMode() {
        return mode;
    }

    public void setMode(int index) {
        // Index 0 to 3 from the Preferences form; any other index throws before save.
        mode = MODES[index];
        save();
    }

    public boolean isPolling() {
        return polling;
    }

    public void setPolling(boolean polling) {
        this.polling = polling;
        save();
    }

    // The number, country code first
    public String getMobileNumber() {
        return mobileNumber;
    }

    // The country code
    public String getCountryCode() {
        return countryCode;
    }

    public void setMobileNumber(String number, String countryCode) {
        mobileNumber = number;
        this.countryCode = countryCode;
        save();
    }

    // The first name
    public String getFirstName() {
        return firstName;
    }

    // The email address
    public String getEmail() {
        return email;
    }

    public void setNameAndEmail(String name, String email) {
        firstName = name;
        this.email = email;
        save();
    }

    // The password
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
        save();
    }

    // The sync level
    public int getLevel() {
        return level;
    }

    /**
     * Stores the sync level, and the time in seconds that later logged changes are measured from.
     */
    public void setLevel(int level) {
        this.level = level;
        // Milliseconds to whole seconds; 12,345,678 ms gives 12,345.
        timestamp = new Date().getTime() / 1000;
        save();
    }

    public long getTimestamp() {
        return timestamp;
    }

    // The MIDlet-Version attribute of the suite
    public String getFullVersion() {
        String version = getAppProperty("MIDlet-Version");
        // A missing attribute gives "".
        return version == null ? "" : version;
    }

    // The major and minor parts of the suite's version
    public String getVersion() {
        String version = getFullVersion();
        // Cuts at the second dot: "1.0.1" gives "1.0". "2.3" and "7" have no second dot and come
        // back whole.
        int dot = version.indexOf('.', version.indexOf('.') + 1);
        return dot == -1 ? version : version.substring(0, dot);
    }
}
