/*
 * Drives the phone-side SMS client. One object is the command listener for the screens it builds
 * and also a timer task that runs every 500 ms. User commands arrive in commandAction, which picks
 * a handler by screen type, then by which field the screen is, and for the shared edit and
 * preference forms by title. Handlers build a tagged request string, shift it (or its header) with
 * applyKeystream and queue it on the sender while a progress gauge runs. Replies return through
 * onServerResponse, which extracts the body, turns failures into readable text and dispatches on
 * the request tag to one result handler. Several forms, fields and Yes/No commands are reused
 * across flows, so each flow clears what it set when it ends.
 */
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

public class SmsController extends java.util.TimerTask implements CommandListener
{

  /**
   * Gauge on the current progress form. run advances it only while it is non-null and
   * responseReceived is false.
   */
  private Gauge progressGauge = null;
  /**
   * Length of the main text at the last tick. run recomputes the title only when the length
   * changes, so starting at 0 forces one pass for saved text.
   */
  private int charCount = 0;
  private SmsSender sender = null;
  /**
   * Password waiting for the server's verdict. onPasswordResult copies it into the app token on
   * success.
   */
  private String password = null;
  /**
   * Country code and full number normalised at registration. getNumber later overwrites fullNumber
   * with the destination typed in the number box, and the retry flow reads it back from there.
   */
  private String countryCode = null;
  private String fullNumber = null;


  /**
   * Request tags. Each one prefixes its request and is passed to the sender with it, and
   * onServerResponse compares the tag handed back with a reply against these to choose the result
   * handler.
   */
  private String authTag = ":auth:";
  private String registerTag = "reg:";
  private String passwordTag = "pswd:";
  private String passwordRequestTag = "req:";
  private String sendTag = "send:";
  private String creditTag = "cred:";
  private String syncTag = "rsync:";
  private String contactRequestTag = "dreq:";
  private String messageRequestTag = "mreq:";
  private String sendMessageTag = "msend:";
  private String reportTag = "rprt:";
  private String pollTag = "poll:";
  private String searchTag = "srch:";

  /**
   * First history entry of the page on show. It moves in steps of 5 and is clamped at 0.
   */
  private int pageOffset = 0;
  /**
   * List index found by a local search. run applies it on its next tick and then sets it back to
   * -1, which means nothing is pending.
   */
  private int pendingIndex = -1;
  /**
   * Counts 500 ms ticks. When it reaches 80, about 40 s, run handles polling and resets it to 0.
   */
  private int tickCounter = 0;
  /**
   * Whether delivery reports are still being polled, and how many polls this series has sent.
   */
  private boolean pollActive = false;
  private int pollAttempts = 0;

  /**
   * Whether a fetched message is added to the end of the main text (true) or replaces it (false).
   */
  private boolean appendingText = false;

  private SettingsMidlet app = null;
  private Display display = null;
  private ContactStore contactStore = null;

  /**
   * Character limit for plain text. run lowers the box limit to 195 while unicode is enabled and
   * the text holds a character above 255.
   */
  private int maxMessageLength = 450;


  /**
   * Whether the last send was a stored message sent by name, so a retry resends the same kind.
   */
  private boolean sentStoredMessage = false;

  /**
   * True when the current sync started from level 0. A level mismatch then ends in an error
   * instead of restarting.
   */
  private boolean initialSync = false;
  /**
   * When true, the next send from the number box treats messageText as a stored message name, not
   * as the text itself.
   */
  private boolean storedMessagePending = false;

  /**
   * Back and OK are shared by most forms. commandAction tells them apart by the screen they arrive
   * on, not by the command.
   */
  private javax.microedition.lcdui.Command backCommand = null;
  private javax.microedition.lcdui.Command okCommand = null;


  /**
   * Interface members.
   */

  private TextBox mainBox = null;

  private javax.microedition.lcdui.Command sendCommand = null;
  private javax.microedition.lcdui.Command sendLaterCommand = null;

  private javax.microedition.lcdui.Command contactsCommand = null;
  private javax.microedition.lcdui.Command groupsCommand = null;
  private javax.microedition.lcdui.Command messagesCommand = null;
  private javax.microedition.lcdui.Command historyCommand = null;
  private javax.microedition.lcdui.Command clearTextCommand = null;
  private javax.microedition.lcdui.Command creditsCommand = null;
  private javax.microedition.lcdui.Command synchroniseCommand = null;
  private javax.microedition.lcdui.Command preferencesCommand = null;
  private javax.microedition.lcdui.Command getPasswordCommand = null;
  private javax.microedition.lcdui.Command helpCommand = null;
  private javax.microedition.lcdui.Command quitCommand = null;

  /**
   * Destination entry box, null when no send is in progress. Several handlers test it to choose
   * between returning to number entry and returning to the main screen.
   */
  private TextBox numberBox = null;

  /** User information. */

  private Form dateForm = null;
  private DateField dateField = null;

  /**
   * infoForm serves three uses: registration, the history report page and the search form.
   * countryCodeField doubles as the search text field.
   */
  private Form infoForm = null;
  private TextField mobileField = null;
  private TextField countryCodeField = null;



  /**
   * Holds either the preferences form or the number check shown before registering. commandAction
   * tells the two apart by title.
   */
  private Form prefsForm = null;

  private Form passwordForm = null;
  private TextField passwordField = null;

  /**
   * Shows contacts, groups or stored messages. localContacts is true only for contacts.
   */
  private List contactList = null;
  private boolean localContacts = true;
  private javax.microedition.lcdui.Command selectCommand = null;
  private javax.microedition.lcdui.Command addCommand = null;
  private javax.microedition.lcdui.Command editCommand = null;
  private javax.microedition.lcdui.Command deleteCommand = null;
  private javax.microedition.lcdui.Command deleteAllCommand = null;
  private javax.microedition.lcdui.Command viewCommand = null;
  /**
   * Shared form for add, edit, delete, view, retry and help. commandAction tells these apart by
   * title prefix, so the titles must keep those prefixes.
   */
  private Form editForm = null;
  /**
   * Hold name and number for contact editing. On the registration form they hold first name and
   * email instead.
   */
  private TextField nameField = null;
  private TextField numberField = null;
  private StringItem infoItem = null;
  /**
   * Recreated for each dialog, with labels such as Yes/No, Next/Previous, or Back on the help
   * form.
   */
  private javax.microedition.lcdui.Command yesCommand = null;
  private javax.microedition.lcdui.Command noCommand = null;
  private javax.microedition.lcdui.Command detailsCommand = null;
  private javax.microedition.lcdui.Command searchCommand = null;
  private javax.microedition.lcdui.Command localSearchCommand = null;
  private javax.microedition.lcdui.Command onlineSearchCommand = null;


  /**
   * Parallel containers: entry i of onlineValues is the value for list item i.
   */
  private List onlineList = null;
  private Vector onlineValues = null;
  private boolean onlineDetails = false;

  private Form progressForm = null;
  /**
   * Screen to return to when the progress form is cancelled. responseReceived stops the gauge once
   * a reply handler runs.
   */
  private Displayable returnScreen = null;
  private boolean responseReceived = false;

  /**
   * syncInProgress stays true until the first reply of a sync has been read for its total change
   * count. multiSync switches the gauge to show that count. cancelled records a Back press on the
   * progress screen.
   */
  private boolean syncInProgress = false;
  private int syncMax = 0;
  private boolean multiSync = false;
  private boolean cancelled = false;

  /**
   * Contact information.
   */

  private String editingName = null;
  /**
   * Comma-separated destinations built from list picks. An empty string means none have been
   * picked.
   */
  private String recipients = "";
  /**
   * Text to send, or the stored message name when storedMessagePending is set.
   */
  private String messageText = null;





  public SmsController(SettingsMidlet app, Display display)
  {
    /** Set up settings. */


    this.app = app;
    this.display = display;


    backCommand = new javax.microedition.lcdui.Command("Back", javax.microedition.lcdui.Command.BACK, 11);
    okCommand = new javax.microedition.lcdui.Command("OK", javax.microedition.lcdui.Command.OK, 8);

    /** Set up the interface. */
    sendCommand = new javax.microedition.lcdui.Command("Send", javax.microedition.lcdui.Command.SCREEN, 1);
    sendLaterCommand = new javax.microedition.lcdui.Command("Send later", javax.microedition.lcdui.Command.SCREEN, 1);
    contactsCommand = new javax.microedition.lcdui.Command("Contacts", javax.microedition.lcdui.Command.SCREEN, 2);
    groupsCommand = new javax.microedition.lcdui.Command("Groups", javax.microedition.lcdui.Command.SCREEN, 3);
    messagesCommand = new javax.microedition.lcdui.Command("Messages", javax.microedition.lcdui.Command.SCREEN, 3);
    historyCommand = new javax.microedition.lcdui.Command("History",javax.microedition.lcdui.Command.SCREEN, 4);
    clearTextCommand = new javax.microedition.lcdui.Command("Clear Text",javax.microedition.lcdui.Command.SCREEN, 5);
    creditsCommand = new javax.microedition.lcdui.Command("Credits",javax.microedition.lcdui.Command.SCREEN, 6);
    synchroniseCommand = new javax.microedition.lcdui.Command("Synchronise",javax.microedition.lcdui.Command.SCREEN, 7);
    preferencesCommand = new javax.microedition.lcdui.Command("Preferences",javax.microedition.lcdui.Command.SCREEN, 8);
    getPasswordCommand = new javax.microedition.lcdui.Command("Get Password",javax.microedition.lcdui.Command.SCREEN, 9);
    helpCommand = new javax.microedition.lcdui.Command("Help", javax.microedition.lcdui.Command.HELP, 10);
    quitCommand = new javax.microedition.lcdui.Command("Quit", javax.microedition.lcdui.Command.EXIT, 11);


    // Same title format that run writes: characters left, then the number of SMS parts. It starts
    // with the values for empty text.
    String name = maxMessageLength + " 1 mobiSMS";

    mainBox = new TextBox(name, app.getSavedText(), maxMessageLength, javax.microedition.lcdui.TextField.ANY);

    /** Add commands. */


    mainBox.addCommand(sendCommand);
    mainBox.addCommand(contactsCommand);
    mainBox.addCommand(messagesCommand);
    mainBox.addCommand(historyCommand);
    mainBox.addCommand(clearTextCommand);
    mainBox.addCommand(creditsCommand);
    mainBox.addCommand(synchroniseCommand);
    mainBox.addCommand(preferencesCommand);
    mainBox.addCommand(getPasswordCommand);
    mainBox.addCommand( helpCommand);
    mainBox.addCommand( quitCommand);
    mainBox.setCommandListener(this);


    // Schedules this task every 500 ms after a first delay of 500 ms. run then keeps the gauge,
    // title and polling up to date.
    java.util.Timer timer = new java.util.Timer();
    timer.schedule(this, 500, 500);

    sender = new SmsSender(this);
    contactStore = new ContactStore(app);


  }




  /**
   * Stops the sender and closes the contact stores before returning the main text. Nothing here
   * restarts them, so this fits only the final call on exit.
   */
  public String getMessageText()
  {
    sender.stop();
    contactStore.closeStores();
    return mainBox.getString();
  }



  /**
   * Any OutOfMemoryError thrown while handling a command replaces the screen with a plain
   * out-of-memory form that has no commands.
   */
  public void commandAction(Command c, Displayable d)
  {

    try
    {
      /** Form commands. */


      if (d instanceof Form)
      {
        Form f = (Form)d;

        /**
         * Information Entry Form.
         */

        if (f == infoForm )
        {

          // The commands here map to infoForm's uses: OK and Quit for registration, Next, Previous
          // and Back for history, and Local or Online Search and Back for search.
          if (c == quitCommand)
          {
          app.quit();
          }

          if (c == okCommand)
          {
          if (isRegistrationValid())
          {
          try
          {
          // Repeats registerAccount's number normalising, only to show the user which number the
          // password SMS will go to.
          long number = Long.parseLong(mobileField.getString());
          long code = Long.parseLong(countryCodeField.getString());

          countryCode = Long.toString(code);
          fullNumber = "" + number;



          // Prepends the country code unless the number already starts with it. Example: code 44
          // with 07700900123 parses to 7700900123 and becomes 447700900123, while 447700900123
          // stays unchanged.
          int ofs = 0;
          for (ofs = 0; ofs < countryCode.length() && ofs < fullNumber.length(); ofs++)
          {
          if (fullNumber.charAt(ofs) != countryCode.charAt(ofs))
          {
          break;
          }
          }
          if (ofs != countryCode.length())
          {
          fullNumber = countryCode + fullNumber;
          }



          }
          catch (NumberFormatException ne)
          {
          // If parsing fails the raw text is shown. isRegistrationValid has already required both
          // fields to parse.
          fullNumber = mobileField.getString();
          }



          StringItem str = new StringItem(null,
          "Note: +" + fullNumber + " will be sent " +
          "the access password via SMS.  Please verify " +
          "that this number is correct now.");


          prefsForm = new Form("Verify numbers:");

          prefsForm.append(str);
          prefsForm.addCommand(okCommand);
          prefsForm.addCommand(backCommand);
          prefsForm.setCommandListener(this);
          display.setCurrent(prefsForm);
          }
          else
          {
          showError(infoForm, "Invalid entry", "Please enter valid entries for all fields.");
          }
          }
          else
          if (c == yesCommand)
          {
          // Next page of history. The request then asks for entries pageOffset to pageOffset + 5.
          pageOffset += 5;
          requestHistory();
          }
          else
          if (c == noCommand)
          {
          pageOffset -= 5;
          if (pageOffset < 0)
          {
          pageOffset = 0;
          }
          requestHistory();
          }
          else
          if (c == backCommand)
          {
          // Leaving history or search drops infoForm and the Next/Previous commands. It returns to
          // the contact list when the search was started from it.
          pageOffset = 0;
          infoForm = null;
          noCommand = null;
          yesCommand = null;

          if (contactList == null)
          {
          showMainScreen();
          }
          else
          {
          display.setCurrent(contactList);
          }
          }
          else
          if (c == localSearchCommand)
          {
          jumpToMatch();
          }
          else
          if (c == onlineSearchCommand)
          {
          searchOnline();
          }




        }


        /**
         * SMS Scheduling form.
         */

        else
        if (f == dateForm)
        {
          if (c == backCommand)
          {
          display.setCurrent(numberBox);
          dateForm = null;
          dateField = null;
          }
          else
          if (c == sendCommand)
          {
          // Turns the chosen time into whole minutes of delay, rounded down. A time in the past
          // gives 0, which sends at once. Example: 90 s ahead is 90000 ms, giving a delay of 1.
          java.util.Date date = dateField.getDate();
          long diff = date.getTime() - System.currentTimeMillis();

          if (diff < 0) diff = 0;

          sendMessage(diff / (1000 * 60));
          }
        }



        /**
         * Preferences Form.
         */

        else
        if (f == prefsForm)
        {

        // The preferences form and the number check form share prefsForm and are told apart by
        // title.
        if (  prefsForm.getTitle().startsWith("Preferences") )
        {
        if (c == okCommand)
        {
        // Items are read by position in the order showPreferences appends them. For unicode and
        // polling, index 0 means Yes. The report index 0-3 goes to setMode in the order the
        // options were inserted.
        app.setUnicode(((ChoiceGroup)prefsForm.get(0)).getSelectedIndex() == 0);
        app.setMode( ((ChoiceGroup)prefsForm.get(1)).getSelectedIndex());
        app.setPolling(((ChoiceGroup)prefsForm.get(2)).getSelectedIndex() == 0);

        prefsForm = null;

        showMainScreen();


        }
        else
        if (c == backCommand)
        {
        prefsForm = null;
        showMainScreen();
        }
        }
        else
        {

        // OK on the number check starts registration. Back returns to the registration form, which
        // still holds its entries.
        if (c == okCommand)
        {
        registerAccount();
        prefsForm = null;
        }
        else
        if (c == backCommand)
        {
        display.setCurrent(infoForm);
        prefsForm = null;
        }

        }


        }

        /**
         * Password Form.
         */

        else
        if (f == passwordForm)
        {
          if (c == okCommand)
          {
          // Queues the check, then shows the gauge. The password is held until the reply decides
          // whether it becomes the token.
          verifyPassword(passwordField.getString().trim());
          showProgress("Verifying password...", passwordForm);
          }
          else
          if (c == getPasswordCommand)
          {
          if (requestPassword())
          {
          showProgress("Requesting Password", passwordForm);
          }
          }
          else
          if (c == backCommand)
          {
          // Back rebuilds the registration form from the saved number, country code, name and
          // email.
          showRegistration(app.getMobileNumber(), app.getCountryCode(), app.getFirstName(), app.getEmail());
          }
        }


        /**
         * Edit Form.
         */

        else
        if (f == editForm)
        {
          if (editForm.getTitle().startsWith("Add"))
        {
        // Both fields must be non-blank. getNameValue and getEnteredNumber show their own alert
        // and return null otherwise, which leaves the form open.
        if (c == okCommand)
        {
        /** Add entry. */

        String name = getNameValue();

        if (name != null)
        {
          String number = getEnteredNumber();

          if (number != null)
          {
          // If putRecord returns false the form keeps its entries, so the user can try again.
          if (contactStore.putRecord(name, number, true))
          {
          showContacts();
          clearEditForm();
          }
          else
          {
          Alert al = createAlert("Unable to add contact",
          "Unable to add contact.", Alert.FOREVER);
          display.setCurrent(al, editForm);
          }


          }
        }
        }
        else
        if (c == backCommand)
        {
        display.setCurrent(contactList);
        clearEditForm();
        }
        }
        else
        if ( editForm.getTitle().startsWith("Edit"))
        {

        if (c == okCommand)
        {
        String name = getNameValue();

        if (name != null)
        {
          String number = getEnteredNumber();

          if (number != null)
          {
            // Writes only when the name or number changed, keyed by the name the form was opened
            // with.
            if (!name.equals(editingName) || !number.equals(contactStore.getValue(editingName)))
            {
            contactStore.replaceRecord(editingName, name, number, true);
            }

          showContacts();
          clearEditForm();
          }
        }
        }
        else
        if (c == backCommand)
        {
        display.setCurrent(contactList);
        clearEditForm();
        }

        }
        else
        if (editForm.getTitle().startsWith("Del"))
        {

        // Matches the single-delete titles. The 'Delete All' title ends with 'All' and is handled
        // below. A single-delete form is cleared on any command.
        if (( editForm.getTitle().endsWith("contact")) || ( editForm.getTitle().endsWith("message")))
        {
        if (c == yesCommand)
        {
        contactStore.removeRecord(editingName, true);

        showContacts();
        }
        else
        if (c == noCommand)
        {
        display.setCurrent(contactList);
        }

        clearEditForm();
        }
        else
        if (( editForm.getTitle().endsWith("All")))
        {
        if (c == yesCommand)
        {
        contactStore.clearNames(contactList);

        showContacts();
        clearEditForm();
        }
        else
        if (c == noCommand)
        {
        display.setCurrent(contactList);
        clearEditForm();
        }
        }

        }
        else
        if (editForm.getTitle().startsWith("View"))
        {

        // The 'View' prefix covers both the contact view (Back, Details) and the 'View Message'
        // prompt (Yes, No). Each uses its own commands.
        if (c == backCommand)
        {
        display.setCurrent(contactList);
        clearEditForm();
        }
        else
        if (c == detailsCommand)
        {
        onlineDetails = false;
        // The store escapes the name before it is sent. With onlineDetails false, the reply
        // returns to this form.
        requestDetails(contactStore.escapeQuotes(editingName));

        showProgress("Requesting details...", editForm);
        }
        else
        if (c == yesCommand) // Fetch message.
        {
        // Yes fetches the selected stored message into the main text. It replaces the text,
        // because appendingText was cleared when the item was selected.
        requestMessage(contactStore.escapeQuotes(contactList.getString(contactList.getSelectedIndex())));
        showProgress("Fetching message", contactList);

        yesCommand = null;
        noCommand = null;
        editForm = null;
        }
        else
        if (c == noCommand)
        {
        // No sends the stored message by name. confirmViewMessage already put the name in
        // messageText, and storedMessagePending makes sendMessage call sendStoredMessage.
        storedMessagePending = true;
        showNumberEntry("");
        yesCommand = null;
        noCommand = null;
        editForm = null;
        }

        }
        else
        if (editForm.getTitle().startsWith("Retry"))
        {
        if (c == yesCommand)
        {
        // Yes reopens number entry with the last destination, which getNumber left in fullNumber.
        // messageText still holds the text, although the main box was cleared on send.
        showNumberEntry(fullNumber);
        }
        else
        if (c == noCommand)
        {
        storedMessagePending = false;
        recipients = "";
        showMainScreen();
        }
        else
        if (c == okCommand)
        {
        storedMessagePending = false;
        showMainScreen();
        }
        clearEditForm();
        }
        else
        if ( editForm.getTitle().startsWith("Help"))
        {
        // Help uses noCommand, labelled Back. The other commands are the main screen's, reused as
        // topic choices that each refill this form.
        if (c == noCommand)
        {
        noCommand = null;
        showMainScreen();
        editForm = null;
        }
        else if (c == sendCommand)
        {
        clearForm(editForm);
        infoItem = new StringItem("Send a SMS:", "To send a message, type the message on the main screen and select ‘Send’.  Enter the number to send the SMS to and select 'Send'.  Alternatively, select 'Send Later' to delay the sending time of the SMS. Contacts or Groups may also be selected as destinations.");
        editForm.append(infoItem);
        infoItem = new StringItem("", "A single SMS is 160 characters or 69 unicode characters.  Long messages of up to 450 characters or 195 unicode characters can be sent.  A message that is longer than 160 characters or 69 unicode characters will span more than one SMS.");
        editForm.append(infoItem);
        display.setCurrent(editForm);
        }
        else if (c == contactsCommand)
        {
        clearForm(editForm);
        infoItem = new StringItem("Contacts: ", "Address book of names and numbers.  This can be synchronised with those entered at http://textservice.example.  Contacts can be added, edited and deleted.  Changes to the names will not be reflected up on the mobiSMS website until a synchronise has occurred.");
        editForm.append(infoItem);
        infoItem = new StringItem("", "Viewing a name will show the name and number.  Selecting Details while viewing the name will obtain the additional details entered up on http://textservice.example for this contact. Selecting search will search for the search string among either the local or online contacts.");
        editForm.append(infoItem);
        display.setCurrent(editForm);
        }
        else if (c == messagesCommand)
        {
        clearForm(editForm);
        infoItem = new StringItem("Messages: ", "This contains a list of predefined messages.  These are stored on http://textservice.example.  Messages can be added, edited and deleted at the mobiSMS website, however they will not appear on the phone until a synchronise has occured.");
        editForm.append(infoItem);
        infoItem = new StringItem("", "On selecting a message, you may either download the message to view and edit it or it can be sent immediately.");
        editForm.append(infoItem);
        display.setCurrent(editForm);
        }
        else if (c == clearTextCommand)
        {
        clearForm(editForm);
        infoItem = new StringItem("Clear Text:", "Clears the SMS text on the main screen.");
        editForm.append(infoItem);
        display.setCurrent(editForm);
        }
        else if (c == creditsCommand)
        {
        clearForm(editForm);
        infoItem = new StringItem("Credits:", "Requests the current SMS balance.  If this reaches zero, or the SMS spans more SMSs than available credit, no more SMSs can be sent.  More SMSs can be bought by logging into http://textservice.example.");
        editForm.append(infoItem);
        display.setCurrent(editForm);
        }
        else if (c == synchroniseCommand)
        {
        clearForm(editForm);
        infoItem = new StringItem("Synchronise:", "Synchronise synchronises the changes that have been made to the names and messages on the mobile phone with those that are on http://textservice.example.");
        editForm.append(infoItem);
        display.setCurrent(editForm);
        }
        else if (c == getPasswordCommand)
        {
        clearForm(editForm);
        infoItem = new StringItem("Get Password: ", "Displays the password for your mobile number.  This can be used to access your account at http://textservice.example.");
        editForm.append(infoItem);
        display.setCurrent(editForm);
        }


        }

        }

        /**
         * Alert Form.
         */

        else
        if (f == progressForm)
        {
          if (c == backCommand)
          {
            // Back on the progress screen cancels the sender and returns to the saved screen. The
            // cancelled flag also makes onSyncResult stop at its next reply.
            cancelled = true;
            sender.cancel();
            display.setCurrent(returnScreen);

            progressForm = null;
            returnScreen = null;
          }
        }


      }

      /**
       * Textbox commands.
       */

      else
      if (d instanceof TextBox)
      {
        TextBox t = (TextBox)d;

        if (t == mainBox)
        {
          if (c == sendCommand)
          {
            // Captures the text now, because sendMessage clears the main box once it queues the
            // send.
            messageText = mainBox.getString();
            showNumberEntry(recipients);
          }

          if (c == clearTextCommand)
          {
            mainBox.setString("");

          }
          else
          if (c == contactsCommand)
          {
            messageText = mainBox.getString();
            showContacts();
          }
          else
          if (c == creditsCommand)
          {
            // Queues the credit request, then shows the gauge. Back on the gauge returns to the
            // main box.
            requestCredit();

            showProgress("Requesting credit",mainBox);
          }
          else
          if (c == messagesCommand)
          {
            showMessages();
          }
          else
          if (c == synchroniseCommand)
          {
          synchronise();
          }
          else
          if (c == preferencesCommand)
          {
            showPreferences();
          }
          else
          if (c == getPasswordCommand)
          {
            // Shows the stored token in an alert that stays until dismissed.
            Alert al = createAlert("Password",
                                   "Your password is: " + app.getToken(),
                                   Alert.FOREVER);

            display.setCurrent(al, mainBox);
          }
          else
          if (c == helpCommand)
          {
            showHelp();
          }
          else
          if (c == quitCommand)
          {
            app.quit();
          }
          else
          if (c == historyCommand)
          {
            requestHistory();
          }

        }

        if (t == numberBox)
        {



          // Send sends at once, and Send later asks for a time first. Contacts and Groups clear
          // recipients, because the picks are appended to the box text when the list returns.
          if (c == sendCommand)
          {
            sendMessage(0);
          }
          else
          if (c == sendLaterCommand)
          {
            showScheduleForm();
          }
          else
          if (c == contactsCommand)
          {
            recipients = "";
            showContacts();
          }
          else
          if (c == groupsCommand)
          {
            recipients = "";
            showGroups();
          }
          else
          if (c == backCommand)
          {
            // Back drops the number box, so the next Send opens a fresh one.
            showMainScreen();
            numberBox = null;
          }

        }



      }

      /**
       * List commands.
       */

      else
      if (d instanceof List)
      {
        List l = (List)d;

        /**
         * Search list.
         */

        if (l == onlineList)
        {
        if ((c == selectCommand) || (c == List.SELECT_COMMAND) )
        {


        // Adds a separating comma only when recipients already holds something. A null value is
        // reset to the empty string.
        if ( (recipients != null) && (recipients.length() > 0))
        {
          recipients = recipients + ",";
        }
        else
        {
        recipients = "";
        }

        // The selected index picks the value for that name from the parallel Vector. Example:
        // recipients '4477' plus a pick valued '4478' gives '4477,4478'.
        recipients = recipients + onlineValues.elementAt(onlineList.getSelectedIndex());

        // Goes to number entry when a send is under way or there is text to send, otherwise back
        // to the main screen.
        if ((numberBox != null) || (mainBox.getString().length() > 0))
        {
        showNumberEntry(recipients);
        }
        else
        {
        showMainScreen();
        }

        onlineList = null;
        onlineValues = null;
        }
        else
        if (c == detailsCommand)
        {

          onlineDetails = true;

          // Sends the raw name without escaping. With onlineDetails true, the reply returns to the
          // online list.
          requestDetails(onlineList.getString(onlineList.getSelectedIndex()) );
          showProgress("Requesting details...", editForm);
        }
        else
        if (c == backCommand)
        {
          onlineList = null;
          onlineValues = null;
          display.setCurrent(contactList);
        }
      }


        /**
         * Contacts list.
         */

        else
        if (l == contactList)
        {

          if ((c == selectCommand) || (c == List.SELECT_COMMAND) )
          {
            appendingText = false;

            // A contacts pick always adds a recipient, and groups or messages add one only when a
            // number box is open. Otherwise the list is the stored message list opened from the
            // main screen.
            if ((localContacts) || (numberBox != null))
            {
              if (contactList.size() > 0)
              {
                if (recipients != null && recipients.length() > 0)
                {
                  recipients = recipients + ",";
                }
                else
                {
                  recipients = "";
                }

              if (localContacts)
              {
                // For contacts, the stored number looked up by name is added. For groups, the
                // group name itself is added.
                recipients = recipients + contactStore.getValue(contactList.getString(contactList.getSelectedIndex()));
              }
              else
              {
                recipients = recipients + contactList.getString(contactList.getSelectedIndex());
              }
              }
              else
              {
                // An empty list clears recipients.
                recipients = "";
              }

           if ((numberBox != null) || (!localContacts) || (mainBox.getString().length() > 0))
           {
           showNumberEntry(recipients);
           }
           else
           {
           showMainScreen();
           }


           clearContactList();
          }
            else
          {
          // The last 18 entries of the message list are inserted straight into the text. Earlier
          // ones go to the view-or-send prompt. Example: in a list of 25, indexes 7 to 24 are
          // inserted.
          if (contactList.getSelectedIndex() >= contactList.size()-18)
          {
          appendText(contactList.getString(contactList.getSelectedIndex()));

          showMainScreen();
          clearContactList();
          }
          else
          {
          confirmViewMessage(contactList.getString(contactList.getSelectedIndex()));
          }

          }


          }
          else
          if (c == backCommand)
          {
            if (numberBox != null)
            {
              if (localContacts)
              {
                // Switches to free text first, since the recipient list contains commas that a
                // numeric box rejects. The box text is then replaced by recipients.
                numberBox.setConstraints(TextField.ANY);
                numberBox.setString(recipients);
              }
              display.setCurrent(numberBox);
            }
            else
            {
              showMainScreen();
            }

            clearContactList();
          }
          else
          if (c == searchCommand)
          {
             showSearchForm();
          }
          else
          if (c == addCommand)
          {
            /** Add an entry. */

            showAddContact();
          }
          else
          if (c == editCommand)
          {
            // Edit, Delete and View need an entry, so they do nothing on an empty list.
            if (contactList.size() > 0)
            {
              showEditContact(contactList.getString( contactList.getSelectedIndex()));
            }
          }
          else
          if (c == deleteCommand)
          {
            if (contactList.size() > 0)
            {
              showDeleteContact(contactList.getString(contactList.getSelectedIndex()));
            }
          }
          else
          if (c == deleteAllCommand)
          {
             showDeleteAll();
          }
          else
          if (c == viewCommand)
          {
            if (localContacts)
            {
              if (contactList.size() > 0)
              {
                showContact(contactList.getString(contactList.getSelectedIndex()));
              }
            }
            else
            {
             // Insert on the message list appends rather than replaces.
             appendingText = true;

            // Same split as in the select branch: the test > size - 19 picks the same entries as
            // >= size - 18. These are appended at once, and the others are fetched from the server
            // before being appended.
            if (contactList.getSelectedIndex() > contactList.size()- 19)
            {

            appendText(contactList.getString(contactList.getSelectedIndex()));

            showMainScreen();
            }
            else
            {
            requestMessage(contactStore.escapeQuotes(contactList.getString(contactList.getSelectedIndex())));
              showProgress("Fetching message", mainBox);
            }

            }
          }





        }


      }
    }
    catch (OutOfMemoryError oe)
    {
    Form f = new Form("Out of memory error");

    StringItem str = new StringItem("Out of memory error: ", "mobiSMS is unable to continue due to a lack of memory." );
    f.append(str);

    display.setCurrent(f);

    }
  }

  public void showMainScreen()
  {
    display.setCurrent(mainBox);
  }

  // Adds text to the end of the main text, cut to the room the text box has
  private void appendText(String text)
  {
    // Example: with a limit of 450, 440 characters present and 20 appended, only the first 10 new
    // characters are kept.
    text = mainBox.getString() + text;
    mainBox.setString(text.substring(0, Math.min(text.length(), mainBox.getMaxSize())));
  }

  public void showPreferences()
  {
  // Builds the three groups from the saved settings. Their order (unicode, report mode, polling)
  // is what the OK handler reads as items 0, 1 and 2.
  prefsForm = new Form("Preferences");


  if (prefsForm != null)
  {
  ChoiceGroup group1 = new ChoiceGroup("Enable Unicode Support", ChoiceGroup.EXCLUSIVE);

  if (group1 != null)
  {
  group1.insert(0, "Yes", null);
  group1.insert(1, "No", null);


  if (app.isUnicode())
  {
  group1.setSelectedIndex(0, true);
  }
  else
  {
  group1.setSelectedIndex(1, true);
  }

  }

  ChoiceGroup group2 = new ChoiceGroup("Delivery Reports", ChoiceGroup.EXCLUSIVE);

  if (group2 != null)
  {
  group2.insert(0, "Email", null);
  group2.insert(1, "SMS", null);
  group2.insert(2, "None", null);
  group2.insert(3, "Server Default", null);


  // A mode other than e, s, n or d makes no explicit selection in this group.
  if (app.getMode().equals("e"))
  {
  group2.setSelectedIndex(0, true);
  }
  else
  if (app.getMode().equals("s"))
  {
  group2.setSelectedIndex(1, true);
  }
  else
  if (app.getMode().equals("n"))
  {
  group2.setSelectedIndex(2, true);
  }
  else
  if (app.getMode().equals("d"))
  {
  group2.setSelectedIndex(3, true);
  }

  }

  ChoiceGroup group3 = new ChoiceGroup("Poll to receive delivery reports", ChoiceGroup.EXCLUSIVE);

  if (group3 != null)
  {
  group3.insert(0, "Yes", null);
  group3.insert(1, "No", null);


  if (app.isPolling())
  {
  group3.setSelectedIndex(0, true);
  }
  else
  {
  group3.setSelectedIndex(1, true);
  }

  }

  prefsForm.append(group1);
  prefsForm.append(group2);
  prefsForm.append(group3);

  prefsForm.addCommand( okCommand);
  prefsForm.addCommand( backCommand);

  prefsForm.setCommandListener(this);

  display.setCurrent(prefsForm);
  }
  }


  public void showRegistration(String mobileNumber, String countryCode,
                               String firstName, String email)
  {
    // Shows the welcome alert, then the registration form. nameField and numberField hold first
    // name and email here, which isRegistrationValid and registerAccount read back.
    Alert al = createAlert("Welcome!",
                           "Example Telecom thanks you for choosing mobiSMS.  " +
                           "mobiSMS brings cheaper SMSs to any GPRS and Java enabled handset.  " +
                           "We hope you enjoy the opportunity to use mobiSMS and look forward " +
                           "to your continued support at textservice.example.  " +
                           "Note: Usage of mobiSMS " + app.getVersion() + " implies agreement " +
                           "with the licensing agreement available on textservice.example.",
                           Alert.FOREVER);




    nameField = new TextField("First Name:", firstName, 40, TextField.ANY);
    numberField = new TextField("Email:", email, 80, TextField.ANY);
    countryCodeField = new TextField("Country dialling code (e.g. 44 for UK):", countryCode, 10, TextField.NUMERIC);
    mobileField = new TextField("Mobile number:", mobileNumber, 30, TextField.NUMERIC);
    infoForm = new Form("Your Mobile Information");
    infoForm.append(nameField);
    infoForm.append(numberField);
    infoForm.append(countryCodeField);
    infoForm.append(mobileField);
    infoForm.addCommand( okCommand);
    infoForm.addCommand( quitCommand);
    infoForm.setCommandListener(this);
    display.setCurrent(al, infoForm);
  }


  private boolean isRegistrationValid()
  {
    // Valid when both numeric fields parse to positive longs, name and email are non-empty, and
    // the first '@' in the email is neither the first nor the last character. Example: 'a@b'
    // passes, while '@b' and 'ab@' fail. A parse failure returns false.
    boolean result = false;
    try
    {
      long mobileNum = Long.parseLong(mobileField.getString());
      long countryNum = Long.parseLong(countryCodeField.getString());

      if (mobileNum > 0 && countryNum > 0 &&
          nameField.getString().length() > 0 && numberField.getString().length() > 0)
      {

        int index = numberField.getString().indexOf('@');
        if (index != -1 && index != 0 && index != numberField.getString().length() - 1)
        {
      result = true;
      }
      }

    }
    catch (NumberFormatException ne)
    {}

    return result;
  }


  private void registerAccount()
  {
    // Builds and queues the registration request. The level is set to 1 and change tracking is
    // reset right after queueing, before any reply arrives. A parse failure ends the method
    // silently.
    try
    {
      long number = Long.parseLong(mobileField.getString());
      long code = Long.parseLong(countryCodeField.getString());
      String email = numberField.getString();
      String name = nameField.getString();

      countryCode = Long.toString(code);
      fullNumber = "" + number;



      int ofs = 0;
      for (ofs = 0; ofs < countryCode.length() && ofs < fullNumber.length(); ofs++)
      {
        if (fullNumber.charAt(ofs) != countryCode.charAt(ofs))
        {
          break;
        }
      }
      if (ofs != countryCode.length())
      {
        fullNumber = countryCode + fullNumber;
      }



      // The whole request is shifted. The key is the first 9 digits of the full number (the length
      // of 'reg:' plus ':pre:'), capped at the number's length so substring stays in range. The
      // shift restarts from offset 4, the tag length.
      String str = registerTag + fullNumber + ":pre:" + countryCode + ":" +
                   app.getFullVersion() + ":n:" + name + ":e:" + email + ":sms";

      int keyLen = (registerTag + ":pre:").length();
      if (keyLen > fullNumber.length())
      {
        keyLen = fullNumber.length();
      }

      str = applyKeystream(str, fullNumber.substring(0, keyLen),
                           registerTag.length(), fullNumber.length());

      try
      {
        // The number and code are stored with a '-' prefix here. On success, onRegisterResult
        // stores them without it.
        app.setMobileNumber("-" + fullNumber, "-" + countryCode);
        app.setNameAndEmail(name, email);


        sender.enqueue(registerTag, str);

      }
      catch (IOException ioe)
      {}



      showProgress("Registering", prefsForm);


      contactStore.resetUpdates(true);


      app.setLevel(1);

    }
    catch (NumberFormatException ne)
    {}

  }

  /**
   * onRegisterResult
   * Obtain the result of the registration process.
   * @param msg String
   * @param err boolean
   */
  private void onRegisterResult(String msg, boolean err)
  {
    // Only a successful reply saves the number as given. An error returns to the registration form
    // with the server text.
    if (!err)
    {
      app.setMobileNumber(fullNumber, countryCode);
    }

    responseReceived = true;


    if (err)
    {

      showError(infoForm, "Error registering.", msg);
    }
    else
    {
      // Moves on to password entry and drops the registration fields. An error keeps them, so the
      // form can be fixed and sent again.
      showPasswordForm(null);

      mobileField = null;
      countryCodeField = null;
      infoForm = null;
    }
  }




  /**
   * showPasswordForm
   * Shows the password entry form.
   */
  public void showPasswordForm(Alert al)
  {
    // Builds a fresh numeric password form each time. The alert, when given, is shown over it
    // first.
    passwordField = new TextField("Enter the password received by SMS", null, 20, TextField.NUMERIC);


    passwordForm = new Form("Password");
    passwordForm.append(passwordField);
    passwordForm.addCommand( okCommand);
    passwordForm.addCommand( getPasswordCommand);


    passwordForm.addCommand( backCommand);
    passwordForm.setCommandListener(this);

    if (al != null)
    {
      display.setCurrent(al, passwordForm);
    }
    else
    {
      display.setCurrent(passwordForm);
    }


  }

  /**
   * verifyPassword
   * Query the server to see if this is the correct password for
   * the account.  If successful, app.setToken is set.
   * @param pswd String   The password entered.
   * @return boolean Indicating success.
   */
  public boolean verifyPassword(String pswd)
  {
    // Returns true even if queueing fails. The real outcome arrives later in onPasswordResult.
    boolean result = true;
    String str = "user:" + app.getMobileNumber() + ":" + passwordTag + pswd + ":sms";

    // The key length is that of 'user::pswd:' (11), capped at the number's length. The shift
    // restarts from offset 5, the length of 'user:'.
    int keyLen = ("user::" + passwordTag).length();
    if (keyLen > app.getMobileNumber().length())
    {
      keyLen = app.getMobileNumber().length();
    }

    str = applyKeystream(str, app.getMobileNumber().substring(0, keyLen),
                         "user:".length(), app.getMobileNumber().length());
    try
    {


    sender.enqueue(passwordTag, str);


     /** Set the password here temporarily, and if validation is successful, then remember it. */
     password = pswd;
    }
    catch (IOException ioe)
    {}

    return result;
  }

  /**
   * onPasswordResult
   * Handles the password response from the server.
   * @param msg String
   * @param err boolean
   */
  private void onPasswordResult(String msg, boolean err)
  {
    // The token is cleared on any error. An error with an empty message is the wrong-password
    // case: onServerResponse passes an empty password reply through as an error, and here it
    // becomes a Failure alert. Other errors show the server text.
    boolean success = false;

    if (!err)
    {
      app.setToken(password);
      success = true;
    }
    else
    {
      /** Unsetting the password. */

      app.setToken("");

      if (msg.equals(""))
      {
        err = false;
      }
    }

    responseReceived = true;

    if (err)
    {
      showError(passwordForm, "Error validating password.", msg);
    }
    else if (success)
    {
      passwordField = null;
      passwordForm = null;

      Alert al = createAlert("Success!", "Congratulations, mobiSMS has been successfully installed.", 3500);
      display.setCurrent(al, mainBox);
    }
    else if (passwordForm != null)
    {
      Alert al = createAlert("Failure!", "Sorry, the password that you entered is not correct.", 3500);
      display.setCurrent(al, passwordForm);
    }
  }


  /**
   * requestPassword
   * Requests the password to be SMSed to the mobile phone.
   * @return boolean
   */
  public boolean requestPassword()
  {
    boolean result = true;
    // The key is at most the first 4 characters of the number (the tag's length), so short numbers
    // still give an in-range substring.
    String str = passwordRequestTag + app.getMobileNumber();



    int keyLen = passwordRequestTag.length();
    if (keyLen > app.getMobileNumber().length())
    {
      keyLen = app.getMobileNumber().length();
    }

    str = applyKeystream(str, app.getMobileNumber().substring(0, keyLen),
                       passwordRequestTag.length(), app.getMobileNumber().length());
    try
    {
    sender.enqueue(passwordRequestTag, str);
    }
    catch (IOException ioe)
    {}

    return result;
  }


  /**
   * onPasswordRequested
   * Handles the password requested event.
   * @param msg String
   * @param err boolean
   */
  private void onPasswordRequested(String msg, boolean err)
  {
    boolean success = false;

    if (!err)
    {
      success = true;
    }

    // This text is what describeError returns for code 8. For a password request it is shown as
    // the request count being exceeded, not as an error.
    if (err && msg.equals("There is insufficient credit to send a SMS."))
    {
      err = false;
    }

    responseReceived = true;

    if (err)
    {
      showError(passwordForm, "Error requesting password.", msg);
    }
    else
    {
      Alert al = null;

      if (success)
      {
       al = createAlert("SMS Status", "The password has been SMSed to your phone.  It should arrive soon.  Note - you may have to leave mobiSMS to read the SMS and hence to enter the password.", 3500);
      }
      else
      {
       al = createAlert("SMS Status", "The SMS password request count has been exceeded. Please contact support@textservice.example for more assistance.", 3500);
      }

      display.setCurrent(al, passwordForm);
    }
  }

  public boolean requestCredit()
  {
    boolean result = true;
    // The token follows the number in the shifted string. The key length is that of 'cred:' plus
    // ':pswd:'.
    String str = creditTag + app.getMobileNumber() + ":pswd:" + app.getToken();

    int keyLen = (creditTag + ":pswd:").length();
    if (keyLen > app.getMobileNumber().length())
    {
      keyLen = app.getMobileNumber().length();
    }

    str = applyKeystream(str, app.getMobileNumber().substring(0, keyLen),
                         creditTag.length(), app.getMobileNumber().length());

    try
    {
    sender.enqueue(creditTag, str);
    }
    catch (IOException ioe)
    {}

    return result;
  }

  /**
   * onCreditResult
   * Handles the credit response from the server.  This displays the ammount
   * of credit left if no error occurred.
   * @param msg String
   * @param err boolean
   */
  private void onCreditResult(String msg, boolean err)
  {
    responseReceived = true;

    if (!err)
    {
      // Accepts only digits, space, '.', '-', '+' and ','. Example: '12.5' is shown as the
      // balance, while '12 SMS' stops at 'S' and shows an error.
      int index = 0;
      for (index = 0; index < msg.length(); index++)
      {
        if (msg.charAt(index) != ' ' && msg.charAt(index) != '.' &&
            msg.charAt(index) != '-' && msg.charAt(index) != '+' &&
            msg.charAt(index) != ',' && (msg.charAt(index) < '0' ||
                                         msg.charAt(index) > '9'))
        {
          break;
        }
      }

      if (index < msg.length())
      {
        showError(mainBox, "Credit request error", "Invalid data received during credit request. ");
        return;
      }

      Alert al = createAlert("Current Credit:", msg + " SMSs currently available. Buy more credits at textservice.example", Alert.FOREVER);
      display.setCurrent(al, mainBox);
    }
    else
    {
      showError(mainBox, "Credit request error", msg);
    }

  }


  private void showNumberEntry(String numbers)
  {
    // A null list is treated as empty.
    if (numbers == null)
    {
      numbers = "";
    }


    // With a box already open and something to add, appends with a comma separator if the box has
    // text. Otherwise it opens a new box.
    if ((numberBox != null) && (numbers.length() > 0))
    {
      numberBox.setConstraints ( TextField.ANY );

      if (numberBox.getString().length() > 0)
      {
        numbers = "," + numbers;
      }


      numberBox.setString(numberBox.getString() + numbers);
    }
    else
    {
      // A new box starts numeric. setString throws IllegalArgumentException for text a numeric box
      // rejects, such as '4477,4478'. The length check then switches to free text and sets the
      // text again.
      numberBox = new TextBox("Enter number:", null, 250, TextField.NUMERIC);

      try
      {
        numberBox.setString(numbers);
      }
      catch (IllegalArgumentException ie)
      {}

      if (numbers.length() != numberBox.getString().length())
      {
        numberBox.setConstraints ( TextField.ANY );
        numberBox.setString(numbers);
      }

    }

    numberBox.addCommand( sendCommand);
    numberBox.addCommand( sendLaterCommand);
    numberBox.addCommand( contactsCommand);
    numberBox.addCommand( groupsCommand);
    numberBox.addCommand( backCommand);

    numberBox.setCommandListener(this);


    display.setCurrent(numberBox);
  }


  /**
   * sendMessage
   * Sends the current entered message.
   * @param timeDelay long
   */
  private void sendMessage(long timeDelay)
  {
    // Sends to whatever the number box holds. storedMessagePending chooses a stored message send
    // and is cleared, while sentStoredMessage keeps that choice for a retry. The main box is
    // cleared at once, and the text survives in messageText.
    String number = getNumber();

    if (number != null && number.length() > 0)
    {
      sentStoredMessage = storedMessagePending;

      if (storedMessagePending)
      {
        storedMessagePending = false;
        sendStoredMessage(number, messageText, timeDelay);
      }
      else
      {
        sendSms(number, messageText, timeDelay);
      }

      showProgress("Sending...", mainBox);
      mainBox.setString("");
    }
    else
    {
      showError(numberBox, "Invalid number", "Please enter a valid destination phone number.");
    }
  }


  /**
   * showScheduleForm
   * Displays the form to enter a time of delivery.
   */
  private void showScheduleForm()
  {
  // getNumber returns null only when no box is open. An empty box passes here and is rejected when
  // sending.
  if (getNumber() != null)
  {
    Date now = new Date();

    dateForm = new Form("Enter date:");
    dateField = new DateField("Time to send:", DateField.DATE_TIME);

    dateField.setDate(now);

    dateForm.append(dateField);

    dateForm.addCommand( sendCommand);
    dateForm.addCommand( backCommand);

    dateForm.setCommandListener(this);

    display.setCurrent(dateForm);
  }
  else
  {

    showError(numberBox, "Invalid number", "Please enter a valid destination phone number.");

  }

  }


  /**
   * sendSms
   * Sends an SMS to the given destination number.
   * @param dest String
   * @param message String
   * @param timeDelay long
   * @return boolean Indicating success.
   */
  public boolean sendSms(String dest, String message, long timeDelay)
  {
    // Always returns true. dest must be non-empty, which sendMessage checks, because its first
    // character is read.
    boolean result = true;

    // A leading 0 is replaced by the saved country code. Example: country 44 with '07700900123'
    // gives '447700900123'. Only the first character of the whole string is checked.
    if (dest.charAt(0) == '0')
    {
      dest = app.getCountryCode() + dest.substring(1);
    }

    String str = sendTag + app.getMobileNumber() + authTag + app.getToken() + ":dest:" + dest;


    // The delay in minutes is added only when positive. A 'p' before the mode letter is added when
    // polling is enabled.
    if (timeDelay > 0)
    {
    str += ":del:" + timeDelay;
    }

    str = str + ":rpt:";

    if (app.isPolling())
    {
    str = str + "p";
    }
    str = str + app.getMode()  + ":msg:";


    // The key length is that of 'send:' plus ':auth:' (11), capped at the number's length.
    int keyLen = (sendTag + authTag).length();
    if (keyLen > app.getMobileNumber().length())
    {
      keyLen = app.getMobileNumber().length();
    }

    str = applyKeystream(str, app.getMobileNumber().substring(0, keyLen),
                         sendTag.length(), app.getMobileNumber().length());
    try
    {
    // The body is added after applyKeystream, so it is not shifted. Each '&' is written as '%26'.
    StringBuffer buf = new StringBuffer(message.length());

    int index = 0;


    for (index = 0; index < message.length(); index++)
    {
      if (message.charAt(index) == '&')
      {
      buf.append("%26");
      }
      else
      {
      buf.append(message.charAt(index));
      }
    }

    message = buf.toString();

    str += message;


    sender.enqueue(sendTag, str);
    }
    catch (IOException ioe)
    {}

    return result;
  }

/**
   * sendStoredMessage
   * Sends the stored message of the given name to the given destination number.
   * @param dest String
   * @param message String The name of the stored message.
   * @param timeDelay long
   * @return boolean Indicating success.
   */
  public boolean sendStoredMessage(String dest, String message, long timeDelay)
  {
    // Same request layout as sendSms, but with the msend: tag, the stored message name as the body
    // and no polling letter before the mode.
    boolean result = true;

    if (dest.charAt(0) == '0')
    {
      dest = app.getCountryCode() + dest.substring(1);
    }

    String str = sendMessageTag + app.getMobileNumber() + authTag + app.getToken() + ":dest:" + dest;


    if (timeDelay > 0)
    {
    str += ":del:" + timeDelay;
    }

    str = str + ":rpt:" + app.getMode()  + ":msg:";


    int keyLen = (sendMessageTag + authTag).length();
    if (keyLen > app.getMobileNumber().length())
    {
      keyLen = app.getMobileNumber().length();
    }

    str = applyKeystream(str, app.getMobileNumber().substring(0, keyLen),
                         sendMessageTag.length(), app.getMobileNumber().length());
    try
    {

    int index = message.indexOf('&');
    while (index != -1)
    {
      message = new StringBuffer(message).deleteCharAt(index).insert(index, "%26").toString();
      index = message.indexOf('&');
    }



    str += message;


    sender.enqueue(sendMessageTag, str);
    }
    catch (IOException ioe)
    {}

    return result;
  }

  /**
   * onSendResult
   * Handles the response to the send instruction.  A dialog is shown
   * on error.
   * @param message String
   * @param err boolean
   */
  public void onSendResult(String message, boolean err)
  {
    // Clears the number box and scheduling state either way. On success the reply text is the
    // balance, and polling starts if enabled. Setting tickCounter to 60 makes the first poll come
    // 20 ticks, about 10 s, later. On error the retry form opens.
    responseReceived = true;

    /** Clear scheduling data. */

    numberBox = null;
    dateForm = null;
    dateField = null;

    if (err)
    {
      retryFormFor(message);
    }
    else
    {
      Alert al = createAlert("SMS Sent", "Balance: " + message + " SMS scheduled for delivery. Buy more credits at textservice.example", Alert.FOREVER);

      display.setCurrent(al, mainBox);

      pollActive = app.isPolling();
      pollAttempts = 0;

      tickCounter = 60;

      recipients = "";
    }
  }


  private String getNumber()
  {
    // Has a side effect: the box text is stored in fullNumber, which the retry flow reads later.
    // Returns null when no box is open.
    fullNumber = null;

    if (numberBox != null)
    {
    fullNumber = numberBox.getString();
    }

    return (fullNumber);
  }


  public void sendPoll(boolean delivered)
  {
  // The key length is that of 'poll:' plus ':auth:'.
  String str = pollTag + app.getMobileNumber() + authTag +
               app.getToken();

  int keyLen = (pollTag + authTag).length();
  if (keyLen > app.getMobileNumber().length())
  {
    keyLen = app.getMobileNumber().length();
  }

  // ':d' is added before shifting. run passes true on the sixth poll of a series.
  if (delivered)
      {
      str = str + ":d";
      }
  str = applyKeystream(str, app.getMobileNumber().substring(0, keyLen),
                       pollTag.length(), app.getMobileNumber().length());

  try
  {
  sender.enqueue(pollTag, str);


  }
  catch (IOException ie)
  {}

  }


  public void onDeliveryReport(String message, boolean err)
  {
  // Errors and empty replies are ignored. The text before the first ':' is the report type, and it
  // is removed before the alert is built.
  if (!err)
  {
  if (message.length() > 0)
  {
  String type = null;

  if (message.indexOf(":") != -1)
  {
  type = message.substring(0, message.indexOf(":"));


  message = message.substring(type.length() + 1);


  /** Any type but "m" stops the polling. */
  if (!type.equals("m") && !type.equals("M"))
  {
  pollActive = false;
  }
  }




  Alert report = contactStore.buildDetailsAlert(message);

  // No alert is shown when the store builds none or only its no-information text.
  if ((report != null) && !(report.getString().equals("There is no further information on this entry.")))
  {
  report.setTitle("Delivery Report");

  Displayable d = display.getCurrent();

  // Display.setCurrent(Alert, Displayable) does not accept an Alert as the next screen, so the
  // main box is used as the return target instead.
  if (d instanceof Alert)
  {
  d = mainBox;
  }

  display.setCurrent(report, d);
  }
  }

  }
  }



  public void requestHistory()
  {
  // Asks for the page that starts at pageOffset. Example: pageOffset 10 sends ':10:15'.
  String str = reportTag + app.getMobileNumber() + authTag +
               app.getToken() + ":" + pageOffset + ":" + (pageOffset + 5);


  int keyLen = (reportTag + authTag).length();
  if (keyLen > app.getMobileNumber().length())
  {
    keyLen = app.getMobileNumber().length();
  }


  str = applyKeystream(str, app.getMobileNumber().substring(0, keyLen),
                       reportTag.length(), app.getMobileNumber().length());
  try
  {
  sender.enqueue(reportTag, str);



  }
  catch (IOException ie)
  {}

  showProgress("Fetching History", mainBox);
  }

  private void onHistoryResult(String message, boolean err)
  {
  // On error the alert returns to editForm, which may be null; showError then falls back to the
  // main box.
  responseReceived = true;

  if (err)
  {
  showError(editForm, "History Error", message);
  }
  else
  {
  Alert report = contactStore.buildDetailsAlert(message);
  infoForm = new Form("Reports");

  if (infoForm != null)
  {
  infoForm.append(report.getString());

  // Next is offered unless the text starts with 'Messages:'. Previous is offered only past the
  // first page.
  if (!(report.getString().startsWith("Messages:")))
  {
  yesCommand = new javax.microedition.lcdui.Command ("Next", javax.microedition.lcdui.Command.SCREEN, 1);
  infoForm.addCommand( yesCommand);
  }

  if (pageOffset > 0)
  {
  noCommand = new javax.microedition.lcdui.Command ("Previous", javax.microedition.lcdui.Command.SCREEN, 2);
  infoForm.addCommand( noCommand);
  }

  infoForm.addCommand( backCommand);
  infoForm.setCommandListener(this);
  display.setCurrent(infoForm);
  }
  else
  {
  showMainScreen();
  }
  }
  }



  private void showSearchForm()
  {
  // Reuses infoForm and countryCodeField for the search screen. From contacts both Local and
  // Online Search are offered; from groups or messages only a local search labelled Search.
  infoForm = new Form("Search for:");

  countryCodeField = new TextField("Search String", null, 20, TextField.ANY);


  infoForm.append(countryCodeField);


  if (localContacts)
  {
  localSearchCommand = new javax.microedition.lcdui.Command ("Local Search", javax.microedition.lcdui.Command.SCREEN, 1);
  onlineSearchCommand = new javax.microedition.lcdui.Command ("Online Search", javax.microedition.lcdui.Command.SCREEN, 2);

  infoForm.addCommand( onlineSearchCommand);
  }
  else
  {
  localSearchCommand = new javax.microedition.lcdui.Command ("Search", javax.microedition.lcdui.Command.SCREEN, 1);
  }


  infoForm.addCommand( localSearchCommand);
  infoForm.addCommand( backCommand);



  infoForm.setCommandListener(this);
  display.setCurrent(infoForm);

  }


  private void jumpToMatch()
  {
  // Scans for the first entry not below the search text, comparing upper-cased strings, and falls
  // back to the last entry. Example: 'b' in Ann, Bob, Cat stops at Bob, index 1. An empty list
  // gives -1, which run ignores.
  if (contactList != null)
  {

  String search = countryCodeField.getString();
  int index = 0;

   search = search.toUpperCase();


  while ((index < contactList.size()) && (search.compareTo(contactList.getString(index).toUpperCase()) > 0))
  {
  index++;
  }


  if (index >= contactList.size())
  {
  index = contactList.size() - 1;
  }


  // The selection is applied by run on its next tick, after the list is shown again.
  pendingIndex = index;


  display.setCurrent(contactList);
  }
  }



  private void searchOnline()
  {
    // The search text is inside the shifted string. The gauge returns to the main box if
    // cancelled.
    String str = searchTag + app.getMobileNumber() + authTag +
                 app.getToken() + ":" + countryCodeField.getString();

    int keyLen = (searchTag + authTag).length();
    if (keyLen > app.getMobileNumber().length())
    {
      keyLen = app.getMobileNumber().length();
    }


    str = applyKeystream(str, app.getMobileNumber().substring(0, keyLen),
                         searchTag.length(), app.getMobileNumber().length());

    try
    {
      sender.enqueue(searchTag, str);
    }
    catch (IOException ie)
    {}

    showProgress("Searching online contacts", mainBox);

  }

  private void onSearchResult(String message, boolean err)
  {

    // Errors and empty results return to the contact list with an alert.
    responseReceived = true;

    if (err)
    {
      showError(contactList, "Search Error", message);
    }
    else
    {
      if (message.trim().length() > 0)
      {
        String name = "";
        String value = "";

        onlineList = new List("Online Contacts", List.IMPLICIT);

        onlineValues = new Vector();

        // Parses alternating name and value fields separated by ':'. Example: 'Ann:4477:Bob:4478'
        // gives Ann and Bob with values 4477 and 4478. A value with no ':' after it takes the rest
        // of the text. A reply with no ':' gives an empty list.
        while (message.indexOf(":") != -1)
        {
          name = message.substring(0, message.indexOf(":"));

          if (name.length() + 1 < message.length())
          {
            message = message.substring(name.length() + 1);
          }
          else
          {
            message = "";
          }


          if (message.indexOf(":") != -1)
          {
            value = message.substring(0, message.indexOf(":"));

            if (value.length() + 1 < message.length())
            {
              message = message.substring(value.length() + 1);
            }
            else
            {
              message = "";
            }

          }
          else
          {
            value = message;
            message = "";
          }

          onlineList.append(name, null);
          onlineValues.addElement(value);
        }


        // Commands are created once and kept, because clearContactList does not null
        // detailsCommand.
        if (selectCommand == null)
        {
          selectCommand = new Command("Select", Command.SCREEN, 1);
        }

        if (detailsCommand == null)
        {
          detailsCommand = new Command("Details",Command.SCREEN, 2);
        }

        onlineList.addCommand( backCommand);
        onlineList.addCommand( detailsCommand);
        onlineList.addCommand( selectCommand);


        onlineList.setCommandListener(this);

        display.setCurrent(onlineList);
      }
      else
      {
        showError(contactList, "Search", "Unable to find any matches");
      }
    }
  }


  /**
   * showContacts
   */
  private void showContacts()
  {
  // Rebuilds the list from the store on every call. Back, Add and Search are always present, and
  // the item commands are added only when the list has entries.
  localContacts = true;
  contactList = contactStore.getContacts();

  if (addCommand == null)
  {
  addCommand = new javax.microedition.lcdui.Command("Add", javax.microedition.lcdui.Command.SCREEN, 5);
  }


  if (searchCommand == null)
  {
  searchCommand = new javax.microedition.lcdui.Command("Search",javax.microedition.lcdui.Command.SCREEN, 3);
  }




  contactList.addCommand(backCommand);
  contactList.addCommand( addCommand);
  contactList.addCommand( searchCommand);



  if (contactList.size() != 0)
  {

  if (selectCommand == null)
  {
  selectCommand = new javax.microedition.lcdui.Command("Select", javax.microedition.lcdui.Command.SCREEN, 1);
  }

  if (viewCommand == null)
  {
  viewCommand = new javax.microedition.lcdui.Command("View",javax.microedition.lcdui.Command.SCREEN, 4);
  }


  if (editCommand == null)
  {
  editCommand = new javax.microedition.lcdui.Command("Edit", javax.microedition.lcdui.Command.SCREEN, 6);
  }


  if (deleteCommand == null)
  {
  deleteCommand = new javax.microedition.lcdui.Command("Delete", javax.microedition.lcdui.Command.SCREEN, 7);
  }


  if (deleteAllCommand == null)
  {
  deleteAllCommand = new javax.microedition.lcdui.Command("Delete All",javax.microedition.lcdui.Command.SCREEN, 8);
  }


  contactList.addCommand( selectCommand);
  contactList.addCommand( viewCommand);
  contactList.addCommand( editCommand);
  contactList.addCommand( deleteCommand);
  contactList.addCommand( deleteAllCommand);
  }

  contactList.setCommandListener(this);
  display.setCurrent(contactList);
  }



  private void clearContactList()
  {
  // Drops the list and its item commands, so the next list creates them again. searchCommand and
  // detailsCommand are kept.
  contactList = null;
  addCommand = null;
  editCommand = null;
  deleteCommand = null;
  deleteAllCommand = null;
  selectCommand = null;
  viewCommand = null;
  }

  private String getNameValue()
  {
  // Trims the name. A blank name shows an alert over editForm and returns null.
  String name = nameField.getString().trim();

  if (name.equals(""))
  {
  Alert al = createAlert("No name", "The name must be a valid name", 3500);
  display.setCurrent(al, editForm);
  name = null;
  }

  return name;
  }

  private String getEnteredNumber()
  {
  // Trims the number. A blank number shows an alert over editForm and returns null.
  String number = numberField.getString().trim();

  if (number.equals(""))
  {
  Alert al = createAlert("No number", "The number must not be blank.", 3500);
  display.setCurrent(al, editForm);
  number = null;
  }

  return number;
  }

  private void showAddContact()
  {
  editForm = new Form("Add contact");

  nameField = new TextField("Name:", null, 20, TextField.ANY);
  numberField = new TextField("Number:", null, 20, TextField.NUMERIC);

  editForm.append(nameField);
  editForm.append(numberField);

  editForm.addCommand( okCommand);
  editForm.addCommand( backCommand);

  editForm.setCommandListener(this);

  display.setCurrent(editForm);
  }





  private void showEditContact(String item)
  {
  // Keeps the original name, so the OK handler can find the record even after the name is edited.
  editingName = item;

  editForm = new Form("Edit contact");

  nameField = new TextField("Name:", item, 20, TextField.ANY);
  numberField = new TextField("Number:", contactStore.getValue(item), 20, TextField.NUMERIC);
  editForm.append(nameField);
  editForm.append(numberField);

  editForm.addCommand( okCommand);
  editForm.addCommand( backCommand);

  editForm.setCommandListener(this);

  display.setCurrent(editForm);
  }

  private void showDeleteContact(String item)
  {
  // Stores the name for the Yes handler, which removes that record.
  editingName = item;

  yesCommand = new javax.microedition.lcdui.Command("Yes", javax.microedition.lcdui.Command.SCREEN, 1);
  noCommand = new javax.microedition.lcdui.Command("No", javax.microedition.lcdui.Command.SCREEN, 2);

  editForm = new Form("Delete contact");
  infoItem = new StringItem(null, "Are you sure you wish to delete " + item + " permanently " +
                            "from the names list?");
  editForm.append(infoItem);

  editForm.addCommand(yesCommand);
  editForm.addCommand( noCommand);

  editForm.setCommandListener(this);
  display.setCurrent(editForm);

  }



  private void showDeleteAll()
  {
  // Yes clears every name through the store, using the list; No returns to the list.
  yesCommand = new javax.microedition.lcdui.Command("Yes", javax.microedition.lcdui.Command.SCREEN, 1);
  noCommand = new javax.microedition.lcdui.Command("No", javax.microedition.lcdui.Command.SCREEN, 2);

  editForm = new Form("Delete All");
  infoItem = new StringItem(null, "Are you sure you wish to delete all entries permanently " +
                            "from the names list?");
  editForm.append(infoItem);

  editForm.addCommand(yesCommand);

  editForm.addCommand( noCommand);

  editForm.setCommandListener(this);
  display.setCurrent(editForm);
  }



  private void showContact(String item)
  {
  // Shows the name and its stored number. Details asks the server for more about this name.
  editingName = item;

  detailsCommand = new javax.microedition.lcdui.Command("Details", javax.microedition.lcdui.Command.SCREEN, 1);


  editForm = new Form("View");

  infoItem = new StringItem(item + ": ", contactStore.getValue(item));

  editForm.append(infoItem);

  editForm.addCommand( backCommand);
  editForm.addCommand( detailsCommand);

  editForm.setCommandListener(this);
  display.setCurrent(editForm);



  }


  private void clearEditForm()
  {
  // Resets every field the shared edit dialogs use. The next dialog then starts fresh, and stale
  // Yes/No commands cannot match.
  editForm = null;
  yesCommand = null;
  noCommand = null;
  infoItem = null;
  nameField = null;
  numberField = null;
  }



  public boolean requestDetails(String name)
  {
  // Returns true only when queueing did not throw. The name goes in double quotes after the
  // shifted header, with each '&' written as '%26'.
  boolean result = false;

  String str = contactRequestTag + app.getMobileNumber() + authTag + app.getToken() + ":contact:";



  int keyLen = (contactRequestTag + authTag).length();
  if (keyLen > app.getMobileNumber().length())
  {
    keyLen = app.getMobileNumber().length();
  }


  str = applyKeystream(str, app.getMobileNumber().substring(0, keyLen),
                       contactRequestTag.length(), app.getMobileNumber().length());
  try
  {

  int index = name.indexOf('&');
  while (index != -1)
  {
  name = new StringBuffer(name).deleteCharAt(index).insert(index, "%26").toString();
  index = name.indexOf('&');
  }

  str += "\"" + name + "\"";

  sender.enqueue(contactRequestTag, str);

  result = true;
  }
  catch (IOException ie)
  {}


  return result;
  }

  /**
   * onDetailsResult
   * Create the details box of information.
    * @param msg String
   * @param err boolean
   */
  private void onDetailsResult(String msg, boolean err)
  {
  // The reply returns to the online list or the contact view, depending on where Details was
  // chosen. If the store builds no alert, the main screen is shown.
  Displayable d = editForm;
  if (onlineDetails)
  {
    d = onlineList;
  }

  responseReceived = true;

  if (err)
  {
  showError(d, "View Details Error", msg);
  }
  else
  {


  Alert al = contactStore.buildDetailsAlert(msg);

  if (al != null)
  {
  display.setCurrent(al, d);
  }
  else
  {
  showMainScreen();
  }
  }
  }


  private void showGroups()
  {
  // Groups are picked by name. The list offers Select and Search only when it has entries, and
  // Back always.
  contactList = contactStore.getGroups();
  localContacts = false;

  contactList.addCommand(backCommand);

  if (contactList.size() != 0)
  {

  if (selectCommand == null)
  {
  selectCommand = new javax.microedition.lcdui.Command("Select", javax.microedition.lcdui.Command.SCREEN, 1);
  }

  if (searchCommand == null)
  {
  searchCommand = new javax.microedition.lcdui.Command("Search",javax.microedition.lcdui.Command.SCREEN, 3);
  }

  contactList.addCommand( selectCommand);

  contactList.addCommand( searchCommand);
  }

  contactList.setCommandListener(this);
  display.setCurrent(contactList);
  }

  private void showMessages()
  {
  // viewCommand is created here with the label Insert when it is null at this point.
  contactList = contactStore.getMessages();
  localContacts = false;

  contactList.addCommand(backCommand);

  if (contactList.size() != 0)
  {

  if (selectCommand == null)
  {
  selectCommand = new javax.microedition.lcdui.Command("Select", javax.microedition.lcdui.Command.SCREEN, 1);
  }

  if (searchCommand == null)
  {
  searchCommand = new javax.microedition.lcdui.Command("Search",javax.microedition.lcdui.Command.SCREEN, 3);
  }

  if (viewCommand == null)
  {
  viewCommand = new javax.microedition.lcdui.Command("Insert",javax.microedition.lcdui.Command.SCREEN, 2);
  }

  contactList.addCommand( selectCommand);
  contactList.addCommand( viewCommand);
  contactList.addCommand( searchCommand);
  }

  contactList.setCommandListener(this);
  display.setCurrent(contactList);
  }



  public void confirmViewMessage(String item)
  {
  // Stores the chosen stored message name, then asks whether to fetch it for viewing (Yes) or send
  // it by name (No).
  messageText = item;

  yesCommand = new javax.microedition.lcdui.Command("Yes", javax.microedition.lcdui.Command.SCREEN, 1);
  noCommand = new javax.microedition.lcdui.Command("No", javax.microedition.lcdui.Command.SCREEN, 2);

  editForm = new Form("View Message");
  infoItem = new StringItem(null, "Do you wish to view the message before sending?");
  editForm.append(infoItem);

  editForm.addCommand(yesCommand);
  editForm.addCommand(noCommand);

  editForm.setCommandListener(this);
  display.setCurrent(editForm);

  }



  /**
   * requestMessage
   * @param name String The name of the predefined SMS to fetch.
   * @return boolean
   */
  public boolean requestMessage(String name)
  {
  boolean result = false;

  // Same layout as requestDetails with the mreq: tag and ':message:' field. The quoted name is not
  // shifted.
  String str = messageRequestTag + app.getMobileNumber() + authTag + app.getToken() + ":message:";



  int keyLen = (messageRequestTag + authTag).length();
  if (keyLen > app.getMobileNumber().length())
  {
    keyLen = app.getMobileNumber().length();
  }


  str = applyKeystream(str, app.getMobileNumber().substring(0, keyLen),
                       messageRequestTag.length(), app.getMobileNumber().length());
  try
  {

  int index = name.indexOf('&');
  while (index != -1)
  {
  name = new StringBuffer(name).deleteCharAt(index).insert(index, "%26").toString();
  index = name.indexOf('&');
  }

  str += "\"" + name + "\"";

  sender.enqueue(messageRequestTag, str);

  result = true;
  }
  catch (IOException ie)
  {}


  return result;
  }

  /**
   * onMessageResult
   * Attempts to shorten the text to the current maximum size.
   * @param msg String
   * @param err boolean
   */
  private void onMessageResult(String msg, boolean err)
  {

  // Cuts the fetched text to the room left. Example: limit 450, 400 characters present and
  // appending, an 80-character message keeps 50. A null body becomes empty. On error any open edit
  // dialog is cleared.
  responseReceived = true;

  if (err)
  {
  showError(contactList, "Unable to fetch message.", msg);

  if (editForm != null)
  {
  clearEditForm();
  }
  }
  else
  {


  if (msg != null)
  {
  int room = mainBox.getMaxSize() - (appendingText ? mainBox.getString().length() : 0);
  if (msg.length() > room)
  {
  msg = msg.substring(0, room);
  }
  }
  else
  {
  msg = "";
  }

  if (appendingText)
  {
  mainBox.setString(mainBox.getString() + msg);
  }
  else
  {
  mainBox.setString(msg);
  }

  showMainScreen();
  }
  }


  /**
   * synchronise
   * Synchronise the phone and server contacts.
   */
  public void synchronise()
  {
  String postData = "";

  // Level 0 sends the whole contact store; any other level sends only the recorded updates.
  int level = app.getLevel();



  syncInProgress = true;
  initialSync = false;

  if (level == 0)
  {
  initialSync = true;
  postData = contactStore.getAllContacts();
  }
  else
  {
  postData = contactStore.getUpdates();
  }

  // Here the change data is part of the shifted string, unlike message bodies in sendSms.
  String str = syncTag + app.getMobileNumber() + authTag + app.getToken() + ":sms:" +
               level + postData;


  int keyLen = (syncTag + authTag).length();
  if (keyLen > app.getMobileNumber().length())
  {
    keyLen = app.getMobileNumber().length();
  }


  str = applyKeystream(str, app.getMobileNumber().substring(0, keyLen),
                       syncTag.length(), app.getMobileNumber().length());



  try
  {
  sender.enqueue(syncTag, str);


  }
  catch (IOException ioe)
  {

  }

  showProgress("Synchronising...", mainBox);

  }

  /**
   * onSyncResult
   * Update the list if necessary.  Display errors.  Update latest level.
   * @param error boolean
   * @param str String
   */
  public void onSyncResult(boolean error, String str)
  {
  // Handles each reply of a sync round and, while it goes on, queues the next request itself.
  String param = null;

  int serverLevel = 0;
  int level = 0;

  if (error)
  {


  responseReceived = true;
  showError(mainBox, "Error during synchronisation.  Please try in a few minutes.", str);
  }
  else
  {

  if (str.startsWith("OK:"))
  {
  /** Successful completion. */

  param = str.substring(4);
  // Completion. The level is read from index 4, one character past 'OK:', so 'OK: 12' gives 12,
  // and an unparseable level gives 0. Tracking is reset and the main screen shown.
  level = 0;

  try
  {
  level = Integer.parseInt(param);
  }
  catch (NumberFormatException ne)
  {}

  contactStore.resetUpdates(true);

  app.setLevel(level);
  showMainScreen();

  multiSync = false;

  }
  else
  {
  // Otherwise the reply begins with the server's level, either as 'level:rest' or as a bare level
  // with nothing after it.
  if (str.indexOf(":") != -1)
  {
  param = str.substring(0, str.indexOf(":"));

  str = str.substring(param.length() + 1);

  try
  {
  serverLevel = Integer.parseInt(param);
  }
  catch (NumberFormatException ne)
  {}
  }
  else
  {
  serverLevel = 0;

  param = str;
  str = "";

  try
  {
  serverLevel = Integer.parseInt(param);
  }
  catch (NumberFormatException ne)
  {}
  }



  // Only the first reply of a sync, when no local batches remain, carries the total change count
  // as its next field. A positive count switches the gauge to counting changes. Example:
  // '3:120:data' gives level 3, total 120 and data 'data'.
  if (syncInProgress && !contactStore.hasNext())
  {

  if (str.indexOf(":") != -1)
  {
  param = str.substring(0, str.indexOf(":"));

  str = str.substring(param.length() + 1);

  syncMax = 0;

  try
  {
  syncMax = Integer.parseInt(param);
  }
  catch (NumberFormatException ne)
  {}

  if (syncMax > 0)
  {
  multiSync = true;
  }
  }

  syncInProgress = false;
  }


  /** Check sync levels. */

  if (serverLevel == app.getLevel())
  {
  // With matching levels, the round continues when applyUpdates accepts the data, or when the
  // reply is empty but local batches remain. Anything else is invalid data.
  if (contactStore.applyUpdates(str) || (str.length() <=0 &&
                                  contactStore.hasNext()))
  {

  /** If cancelled, then finish sync. */
  if (cancelled)
  {
  // A cancel from the progress screen takes effect here, at the next reply. It calls
  // resetUpdates(false) and sends nothing further.
  cancelled = false;
  contactStore.resetUpdates(false);

  multiSync = false;
  }
  else
  {
  String batch = "";

  // The next request carries a local batch only when the reply had no data. It is sent at the
  // server's level.
  if (str.length() <= 0 && contactStore.hasNext())
  {
  batch = contactStore.readBatch();
  }


  // responseReceived stays false, so the gauge keeps moving between rounds.
  str = syncTag + app.getMobileNumber() + authTag + app.getToken() + ":sms:" + serverLevel + batch;


  int keyLen = (syncTag + authTag).length();
  if (keyLen > app.getMobileNumber().length())
  {
  keyLen = app.getMobileNumber().length();
  }



  str = applyKeystream(str, app.getMobileNumber().substring(0, keyLen),
                   syncTag.length(), app.getMobileNumber().length());

  try
  {
  sender.enqueue(syncTag, str);


  }
  catch (IOException ioe)
  {}


  }
  }
  else
  {
  /** Invalid data received. */
  responseReceived = true;
  showError(mainBox, "Error during synchronisation.", "Invalid data received during synchronisation.");

  }
  }
  else
  {
  /** Level mismatch: reset the level. */

  if (initialSync)
  {
  // A sync that began from level 0 gives up with an error. Any other sync restarts as a full sync
  // from level 0, which counts as initial, so a second mismatch ends in the error instead of
  // looping.
  contactStore.resetUpdates(false);
  app.setLevel(0);

  showError(mainBox, "synchronisation Error", "Error during synchronisation.  Please try in a few minutes. " + str);
  }
  else
  {
  app.setLevel(0);
  synchronise();
  }
  }
  }
  }
  }



  private void showHelp()
  {
  // noCommand serves as Back here. The main screen's commands are added as topic choices, and
  // commandAction refills the form for each one.
  editForm = new Form("Help - mobiSMS ");

  noCommand = new javax.microedition.lcdui.Command("Back", javax.microedition.lcdui.Command.SCREEN, 0);

  editForm.addCommand(sendCommand);
  editForm.addCommand( contactsCommand);
  editForm.addCommand( messagesCommand);
  editForm.addCommand( clearTextCommand);
  editForm.addCommand( creditsCommand);
  editForm.addCommand( synchroniseCommand);
  editForm.addCommand( getPasswordCommand);
  editForm.addCommand(noCommand);

  editForm.setCommandListener(this);

  infoItem = new StringItem("mobiSMS version " + app.getVersion() + " provided by Example Telecom: ", "Select one of the options to find help on the topic.");
  editForm.append(infoItem);

  display.setCurrent(editForm);
  }



  private void clearForm(Form f)
  {
  // Deletes items from the last to the first, so indexes stay valid while the form shrinks.
  int size = f.size();

  while (size > 0)
  {
  f.delete(size - 1);
  size--;
  }
  }

  /**
   * Builds the full version followed by the reversed main value.
   */
  public String buildAuthKey()
  {
  // Example: full version V and number '4477' give 'V:7744'.
  StringBuffer str = new StringBuffer(app.getMobileNumber());

  String key = app.getFullVersion() + ":" + str.reverse().toString();

  return key;
  }

  private void onVersionResult(String msg, boolean err)
  {
  // Receives the raw reply body: onServerResponse does not convert 'ver:' replies. A body starting
  // with 'ERR: 51' adds a ticker to the main box.
  if (msg.startsWith("ERR: 51"))
  {
  Ticker t = new Ticker("Note: " +
                        "An upgrade is available to this version of mobiSMS.");
  mainBox.setTicker(t);
  }
  }







  public boolean isUnicodeEnabled()
  {
  // Reads the unicode preference live from the app.
  return app.isUnicode();
  }



  private void showProgress(String title, Displayable returnForm)
  {
    // Starts a new gauge from 0 of 120 and clears responseReceived and cancelled. Reply handlers
    // set responseReceived to stop the gauge. With no screen given, Back returns to the main box.
    progressGauge = new Gauge(title, false, 120, 0);

    progressForm = new Form(null);

    if (returnForm != null)
    {
      returnScreen = returnForm;
    }
    else
    {
      returnScreen = mainBox;
    }

    responseReceived = false;

    progressForm.append(progressGauge);

    progressForm.addCommand(backCommand);

    progressForm.setCommandListener(this);

    progressGauge.setMaxValue(120);
    progressGauge.setValue(0);

    cancelled = false;

    display.setCurrent(progressForm);

  }


  public final void run()
  {
    /** Update progress gauge */

    if (progressGauge != null && !responseReceived)
    {
      // During a multi-part sync the gauge shows the store's change count out of syncMax.
      // Otherwise it steps once per tick and wraps to 0 after 120, a cycle of about a minute.
      if (multiSync)
      {
        if (progressGauge.getMaxValue() != syncMax)
        {
        progressGauge.setMaxValue(syncMax);
        }
        progressGauge.setValue(contactStore.getChangeCount());
      }
      else
      {
        if (progressGauge.getValue() + 1 > progressGauge.getMaxValue())
        {
        progressGauge.setValue(0);
        }
        else
        {
        progressGauge.setValue(progressGauge.getValue() + 1);
        }
      }

    }

    if (mainBox != null)
    {
    int index = 0;
    boolean unicode = false;
    int size = maxMessageLength;

    String str = mainBox.getString();

    if (charCount != str.length())
    {
    charCount = str.length();

    // The text counts as unicode only when the preference is on and some character is above 255.
    if (app.isUnicode())
    {
    for (index = 0; index < charCount; index++)
      {
      if (str.charAt(index) > 255)
      {
      unicode = true;
      break;
      }
      }
    }

    int count;

    // Unicode text allows 195 characters, in 1 part up to 70, 2 up to 132, then 3. Plain text
    // allows 450, in 1 part up to 160, 2 up to 305, then 3.
    if (unicode)
    {
    size = 195;

    if (charCount <= 70)
    {
      count = 1;
    }
    else if (charCount <= 132)
    {
      count = 2;
    }
    else
    {
    count = 3;
    }
    }
    else
    {
      if (charCount <= 160)
      {
        count = 1;
      }
      else if (charCount <= 160 + 145)
      {
        count = 2;
      }
      else
      {
        count = 3;
      }

    }

    // Changing the limit cuts any text beyond the new size, for example when a unicode character
    // pushes the limit down from 450 to 195.
    if (mainBox.getMaxSize() != size)
    {
    mainBox.setMaxSize(size);

    if (charCount > size)
    {
    mainBox.setString(mainBox.getString().substring(0, size));
    }
    }

    // Example: 200 plain characters give limit 450 and 2 parts, so the title starts '250 2'.
    mainBox.setTitle((size - charCount) + " " + count + " mobiSMS");

    }
    }

    // Applies a pending search match once the list exists.
    if (contactList != null && pendingIndex >= 0)
    {
    contactList.setSelectedIndex(pendingIndex, true);
    pendingIndex = -1;
    }

    // Every 80 ticks, if polling is still on, a poll is sent. The sixth poll of a series
    // (pollAttempts 5) carries the delivered flag and ends the series. Turning polling off in
    // preferences stops a series at the next check.
    if (tickCounter >= 80) // 40 sec
    {
    if (!app.isPolling())
    {
    pollActive = false;
    }

    if (pollActive)
    {
    sendPoll(pollAttempts > 4);

      if (pollAttempts > 4)
      {
      pollActive = false;
      pollAttempts = 0;
      }

      pollAttempts++;
    }

    tickCounter = 0;
    }

    tickCounter++;
  }



  /**
   * createAlert
   * @param title String
   * @param message String
   * @param timeout int
   * @return Alert
   */
  private Alert createAlert(String title, String message, int timeout)
  {
  // All alerts are built here, with the given timeout in milliseconds or Alert.FOREVER.
  Alert al = new Alert(title);

  if (al != null)
  {
  al.setString(message);
  al.setTimeout(timeout);
  }

  return al;
  }

  /**
   * showError
   * Shows a modal error dialog.
   * @param title String
   * @param message String
   */
  private void showError(Displayable parent, String title, String message)
  {
  Alert al = null;

  // A null message gets a generic text. A null parent returns to the main box after the alert's
  // 3.5 s timeout.
  if (message == null)
  {
  al = createAlert(title, "An unknown error has occured. Please try later.", 3500);
  }
  else
  {
  al = createAlert(title, message, 3500);
  }

  /** Return to the main screen. */

  if (parent == null)
  {
  display.setCurrent(al, mainBox);
  }
  else
  {
  display.setCurrent(al, parent);
  }
  }

  /**
   * retryFormFor
   * Shows the retry form
   * @param message String
   */
  private void retryFormFor(String message)
  {
  /** Notify user of problem, and ask if the SMS should be resent. */

  storedMessagePending = sentStoredMessage;

  // storedMessagePending was just restored from sentStoredMessage, so Yes resends the same kind of
  // message.
  yesCommand = new javax.microedition.lcdui.Command("Yes", javax.microedition.lcdui.Command.SCREEN, 1);
  noCommand = new javax.microedition.lcdui.Command("No", javax.microedition.lcdui.Command.SCREEN, 2);

  editForm = new Form("Retry Message");
  infoItem = new StringItem(null, "The message was not delivered.    " +
                            message + "    Do you wish to attempt to resend the message?");
  editForm.addCommand(yesCommand);
  editForm.addCommand( noCommand);
  editForm.append(infoItem);

  editForm.setCommandListener(this);

  display.setCurrent(editForm);
  }


  /**
   * describeError
   * @param codeString String The error returned from server.
   * @return String The error description.
   */
  private String describeError(String codeString)
  {
  // Text that does not start with 'ERR:', and unknown or unparseable codes, keep this generic
  // description.
  String description = "An unknown error occur while communicating to the server.  If this persists, please contact support@textservice.example";
  String param = null;
  long code = 0;

  // An empty body means no OK or ERR line reached the client.
  if (codeString.equals(""))
  {
  description = "Error reaching the mobiSMS server. Possible GPRS/IO problems, please try later.";
  }
  else if (codeString.startsWith("ERR:"))
  {
  /** Translate the server error code. */

  codeString = codeString.substring("ERR:".length());
  codeString = codeString.trim();

  // Text after a second ':' is the parameter, used as the group name for code 41. Example: 'ERR:
  // 41:Family' gives the group 'Family' not found. Code 51 is returned as the literal 'ERR: 51'.
  if (codeString.indexOf(":") > -1)
  {
  param = codeString.substring(codeString.indexOf(":") + 1);
  codeString = codeString.substring(0, codeString.indexOf(":"));
  }

  try
  {
  code = Long.parseLong(codeString);
  }
  catch (NumberFormatException ne)
  {}

  if (code == 1)
  {
  description = "An internal error occured while processing the request.";
  }
  else if (code == 2)
  {
  description = "An internal database error occured while processing the request.";
  }
  else if (code == 3)
  {
  description = "An internal HTTP error occured while processing the request.";
  }
  else if (code == 4)
  {
  description = "A communications error occured while talking to the server.";
  }
  else if (code == 5)
  {
  description = "Your account has been frozen. Contact support@textservice.example for more information.";
  }
  else if (code == 6)
  {
  description = "The destination number is not valid.";
  }
  else if (code == 7)
  {
  description = "mobiSMS can not send to the destination number.  Please check the number.";
  }
  else if (code == 8)
  {
  description = "There is insufficient credit to send a SMS.";
  }
  else if (code == 40)
  {
  description = "The requested name was not found on the server.";
  }
  else if (code == 41)
  {
  description = "The group '" + param + "' was not found on the server.";
  }
  else if (code == 50)
  {
  description = "This version of mobiSMS has expired.  Please upgrade to a newer version.";
  }
  else if (code == 51)
  {
  description = "ERR: 51";
  }
  else if (code == 52)
  {
  description = "mobiSMS is currently offline for maintanence.  Please be patient.  We will be available soon.";
  }
  else if (code == 53)
  {
  description = "This feature is only available to users that have purchased mobiSMS credits in the last 6 months.";
  }
  }

  return description;
  }

  /**
   * onServerResponse
   * Passes the response to the delegates.
   * @param request String The request tag.
   * @param msg String The response.
   * @param err boolean True if an error occured.
   */
  public synchronized void onServerResponse(String request, String msg, boolean err)
  {
  // Synchronized on the controller, so replies passed in here are handled one at a time.
  msg = extractBody(msg, err);

  // Replies for every tag except 'ver:' are normalised. A successful body starting with 'OK:'
  // loses that prefix and is trimmed; anything else becomes error text and err is forced true.
  if (!request.equals("ver:"))
  {
  if (!err && msg != null && msg.startsWith("OK:"))
  {
  /** Remove the OK. */

  msg = msg.substring("OK:".length());
  msg = msg.trim();
  }
  else
  {
  // An empty password reply is left empty, which onPasswordResult reads as a wrong password.
  // Otherwise a server body goes through describeError, and a transport error gets an 'HTTP
  // error:' prefix. Example: 'ERR:6' becomes the invalid destination text.
  if (msg == null || !msg.equals("") || !request.equals(passwordTag))
  {
  if (msg == null && !err)
  {
  msg = "";
  }
  if (!err)
  {
  msg = describeError(msg);
  }
  else
  {
  if (msg != null)
  {
  msg = "HTTP error: " + msg;
  }
  else
  {
  msg = "HTTP error: Remote server not found.  Please try again later.";
  }
  }
  }

  err = true;
  }
  }


  /** Dispatch response. */

  if (request.equals(registerTag))
  {
  // Each tag goes to exactly one handler. Both send tags share onSendResult, and an unknown tag is
  // dropped.
  onRegisterResult(msg, err);
  }
  else
  if (request.equals(passwordTag))
  {
  onPasswordResult(msg, err);
  }
  else
  if (request.equals(passwordRequestTag))
  {
  onPasswordRequested(msg, err);
  }
  else
  if (request.equals(sendTag))
  {
  onSendResult(msg, err);
  }
  else
  if (request.equals(sendMessageTag))
  {
  onSendResult(msg, err);
  }
  else
  if (request.equals(creditTag))
  {
  onCreditResult(msg, err);
  }
  else
  if (request.equals(syncTag))
  {
  onSyncResult(err, msg);
  }
  else
  if (request.equals(contactRequestTag))
  {
  onDetailsResult(msg, err);
  }
  else
  if (request.equals(messageRequestTag))
  {
  onMessageResult(msg, err);
  }

  else
  if (request.equals("ver:"))
  {
  onVersionResult(msg, err);
  }
  else if (request.equals(reportTag))
  {
  onHistoryResult(msg, err);
  }
  else if (request.equals(pollTag))
  {
  onDeliveryReport(msg, err);
  }
  else if (request.equals(searchTag))
  {
  onSearchResult(msg, err);
  }
  }



  /**
   * extractBody
   * Return the body only of the server response.
   * @param msg String
   * @return String
   */
  private String extractBody(String msg, boolean err)
  {
  // On error, returns msg as given, possibly null.
  String result = "";

  if (err)
  {
  result = msg;
  }

  // Otherwise drops whole CRLF-ended lines until one starts with 'OK:' or 'ERR:'. If none is
  // found, the result is empty. Example: 'Header: x\r\n\r\nOK:5' gives 'OK:5'.
  while (!err && msg != null && !msg.startsWith("OK:") && !msg.startsWith("ERR:"))
  {
  int index = msg.indexOf("\r\n");

  if (index != -1)
  {
  if (index + "\r\n".length() > msg.length())
  {
  msg = null;
  }
  else
  {
  msg = msg.substring(index + "\r\n".length());
  }
  }
  else
  {
  msg = null;
  }
  }

  if (msg != null)
  {
  result = msg;
  }

  return result;
  }

  /**
   * Adds characters of the reversed keystream to each character of the message.
   */
  private String applyKeystream(String msg, String keystream, int ignoreOffset, int ignoreLength)
  {
  // Shifts every character of msg up by a character of the reversed keystream. char arithmetic
  // wraps past 65535. keystream must not be empty, since key positions are taken modulo its
  // length.
  StringBuffer keys = new StringBuffer(keystream);
  StringBuffer txt = new StringBuffer(msg);

  String result = msg; // return old value if error occurs.

  boolean ignoring = false;
  int ki = 0;
  boolean applyKeys = true;
  StringBuffer reverseKeystream = keys.reverse();

  if ((txt != null) && (reverseKeystream != null))
  {
  int index = 0;


  char key;
  for (index = 0; index < msg.length(); index++)
  {



  // At or after ignoreOffset, a match of keystream starts a count from 0. Until the switch below,
  // the key still follows the position.
  if ( (index >= ignoreOffset) && (msg.substring(index).startsWith(keystream)) && applyKeys)
  {
  ignoring = true;
  ki = 0;
  }


  if (ignoring)
  {
  // When the count reaches both the key length and ignoreLength, the key index restarts at
  // ignoreOffset and then advances one per character. Example: 'cred:447700900123:pswd:...' with
  // key '44770090012' switches at index 17, the ':' after the number, using key index 5 where the
  // position would give 6.
  if ( (ki >= keystream.length()) && (ki >= ignoreLength) && applyKeys)
  {
  ki = ignoreOffset;
  applyKeys = false;
  }

  if (!applyKeys)
  {
  key = reverseKeystream.charAt(ki %
                                keystream.length());
  txt.setCharAt(index, (char) (txt.charAt(index) + key));
  }
  else
  {
  key = reverseKeystream.charAt(index %
                                keystream.length());
  txt.setCharAt(index, (char) (txt.charAt(index) + key));
  }
  }
  else
  {
  key = reverseKeystream.charAt(index % keystream.length());
  txt.setCharAt(index, (char) (txt.charAt(index) + key));
  }

  ki++;
  }

  result = txt.toString();
  }



  return result;
  }

}
