import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Drives the real MIDlet in MicroEmulator's headless host as a user would, against the gateway
 * stand-in started in-process on a free loopback port.
 */
public abstract class MidletHarness {
    /**
     * Country code 44 followed by the 7700901 typed in register.
     */
    static final String NUMBER = "447700901";
    /**
     * Static and started only while null, so one stub serves every test class in the JVM.
     */
    static GatewayStub gateway;

    @BeforeClass
    public static void startGateway() throws Exception {
        if (gateway == null) {
            gateway = new GatewayStub(0, null);
            pointAt(gateway);
        }
    }

    static void pointAt(GatewayStub stub) {
        // The stub was created with port 0, so port() gives the free port it bound.
        System.setProperty("smsapi.url", "http://127.0.0.1:" + stub.port() + "/SMSAPI/");
    }

    static SettingsMidlet midlet() {
        return (SettingsMidlet) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the suite in a new host with empty record stores, ending the one before. */
    static SettingsMidlet start() {
        // The running MIDlet quits first so its settings are saved before a new host starts with
        // empty stores.
        if (MIDletBridge.getCurrentMIDlet() instanceof SettingsMidlet) {
            midlet().quit();
        }
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad",
                                    "src/main/resources/META-INF/MANIFEST.MF", "SettingsMidlet"});
        return midlet();
    }

    /** Quits and starts the suite again in the same host, keeping the record stores. */
    static SettingsMidlet restart() throws InterruptedException {
        if (MIDletBridge.getCurrentMIDlet() instanceof SettingsMidlet) {
            midlet().quit();
        }
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // Waits up to 500 × 10 ms = 5 s for the new MIDlet to be current.
        for (int i = 0; i < 500 && !(MIDletBridge.getCurrentMIDlet() instanceof SettingsMidlet); i++) {
            Thread.sleep(10);
        }
        return midlet();
    }

    static Displayable current() {
        return Display.getDisplay(midlet()).getCurrent();
    }

    /** Waits for a screen whose title starts with the given text; null waits for a progress screen. */
    static Displayable waitFor(String title) throws InterruptedException {
        // Up to 750 × 20 ms = 15 s. Progress screens have no title, which is why null matches
        // them.
        for (int i = 0; i < 750; i++) {
            Displayable d = current();
            if (d != null && (title == null ? d.getTitle() == null
                                            : d.getTitle() != null && d.getTitle().startsWith(title))) {
                return d;
            }
            Thread.sleep(20);
        }
        fail("waited for " + title + ", saw " + current().getTitle() + " " + alertText());
        return null;
    }

    static void waitForText() throws Exception {
        for (int i = 0; i < 750 && current() != mainBox(); i++) {
            Thread.sleep(20);
        }
        assertEquals("the text screen", mainBox(), current());
    }

    static String alertText() {
        return current() instanceof Alert ? ((Alert) current()).getString() : null;
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        // Reads private fields, so the names must match the fields of the classes.
        f.setAccessible(true);
        return f.get(owner);
    }

    static SmsController controller() throws Exception {
        return (SmsController) field(midlet(), "controller");
    }

    static ContactStore store() throws Exception {
        return (ContactStore) field(controller(), "contactStore");
    }

    static boolean listed(List list, String name) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** Shows the list with this title (pressing its soft key) and selects the item in it. */
    static void open(String list, String item) throws Exception {
        // Titles must match exactly; the soft key is pressed only if the list isn't already shown.
        if (!list.equals(current().getTitle())) {
            press(list);
            waitFor(list);
        }
        select(item);
    }

    /** Selects the item in the list shown. */
    static void select(String item) {
        List shown = (List) current();
        for (int i = 0; i < shown.size(); i++) {
            if (shown.getString(i).equals(item)) {
                // Selecting does not run a command; the caller presses one afterwards.
                shown.setSelectedIndex(i, true);
                return;
            }
        }
        throw new AssertionError(item + " is not in " + shown.getTitle());
    }

    /** Presses the soft key with this label on the current screen; "" dismisses an alert. */
    static void press(String label) throws Exception {
        Displayable d = current();
        // getCommands and getCommandListener are not public in MicroEmulator's Displayable, so
        // they are reached by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(d)) {
            // && binds tighter than ||. For "" on an Alert, the first command is taken whatever
            // its label.
            if (label.equals("") && d instanceof Alert || ((Command) c).getLabel().equals(label)) {
                ((CommandListener) listener.invoke(d)).commandAction((Command) c, d);
                // After dismissing an alert, waits up to 5 s for the next screen to replace it.
                for (int i = 0; i < 500 && label.equals("") && current() == d; i++) {
                    Thread.sleep(10);
                }
                return;
            }
        }
        fail("no soft key " + label + " on " + d.getTitle());
    }

    static void type(int item, String text) {
        ((TextField) ((Form) current()).get(item)).setString(text);
    }

    static TextBox mainBox() throws Exception {
        return (TextBox) field(controller(), "mainBox");
    }

    /** Fills the registration form of a new start and confirms the number. */
    static void register(String name, String email) throws Exception {
        start();
        waitFor("Welcome!");
        press("");
        waitFor("Your Mobile Information");
        type(0, name);
        type(1, email);
        type(2, "44");
        type(3, "7700901");
        press("OK");
        // The confirmation shows the number before it is sent.
        waitFor("Verify numbers:");
        press("OK");
        waitFor("Password");
    }

    /** Registers, enters the password and returns with the text screen shown. */
    static GatewayStub.Account registered() throws Exception {
        register("Ann", "ann@example.org");
        GatewayStub.Account account = gateway.accounts.get(NUMBER);
        // The stub issues a password for NUMBER on registration.
        type(0, account.password);
        press("OK");
        waitFor("Success!");
        press("");
        waitForText();
        return account;
    }
}
