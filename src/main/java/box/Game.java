/*
 * Runs the whole application as the engine screen's scene, with one int state that every key and
 * callback branches on. FormView passes keys to onKey, which picks the next screen for the current
 * state. Every show method calls open first, which records the new state, lets the old view react
 * and builds a fresh view with a title, then adds items and calls show, which adds the scrollbar,
 * soft keys and title and makes the view current. Loads go through network, load and run on a new
 * thread; SMS sends go through send and come back in onSendComplete or onSendError. Both paths
 * hand the screen's scene back to Game before showing the result.
 */
package box;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.Font;
import engine.Listener;
import engine.Localizer;
import engine.TextFit;
import engine.Tileset;
import items.DatePicker;
import items.FrameBorder;
import items.IconButton;
import items.InputField;
import items.ScrollingLabel;
import items.TextLabel;
import items.WrappedText;
import platform.Scrollbar;
import sms.SmsListener;
import sms.SmsSenderWrapper;

/**
 * The controller: the scene of the engine Screen. It holds the state, fills a FormView for each
 * state, runs its keys, and loads from the network on a worker thread.
 */
public final class Game implements Listener, SmsListener, Runnable {
    // States; platform.Screen closes the view on 1, 5, 21, 22 and 25 and snaps on 23 and 26
    public static final int EXIT = 1, MENU = 2, LIST = 3, TEXT = 4, LOADING = 5, FORM = 6,
            PICTURE = 7, MELODY = 8, SHOP = 9, RELEASE = 10, HISTORY = 11, BIRTHDAY = 12,
            PAY = 13, CONSENT = 14, MESSAGE = 15, SENDING = 21, SENT = 22, SMS_LIST = 23,
            NOT_SENT = 25, MESSAGES = 26;

    // Lines of the string table /data/ru
    private static final int T_SHOP = 0, T_HISTORY = 1, T_BIRTHDAY = 2, T_FRIEND = 3, T_EXIT = 4,
            T_SELECT = 5, T_BACK = 6, T_SEND = 7, T_NUMBER = 8, T_TEXT = 9, T_SENDING = 10,
            T_SENT = 11, T_NOT_SENT = 12, T_DELETE = 13, T_SAVE = 14, T_OK = 15, T_YES = 16,
            T_NO = 17, T_CANCELLED = 18, T_LOAD_ERROR = 19, T_CONSENT = 20, T_PAYMENT = 21,
            T_VOLUME = 22, T_PLAY = 23, T_LOADING = 24;

    // Main menu entries after the catalogs
    private static final int A_SHOP = -1, A_HISTORY = -2, A_BIRTHDAY = -3, A_FRIEND = -4,
            A_WAP = -5, A_EXIT = -6;

    /**
     * Set by the constructor; FormView.onKey reaches the controller through it.
     */
    public static Game instance;
    public static AnimatedBar progressBar;

    /**
     * One of the state constants; open, send, load and exit set it, and onKey, back and update
     * branch on it.
     */
    public int state;
    /**
     * Set by onShow; while it is true, each render marks the platform screen for a full redraw
     * before the view paints.
     */
    public boolean repaintPending;
    /**
     * Chooses the sound variants of the payment text and short number in showPayment and pay.
     */
    public boolean formMode;
    public Font font;

    /**
     * Game switches the engine screen's scene back to itself after a load or send, and sets
     * finished on exit.
     */
    private engine.Screen screen;
    /**
     * Loaded in the constructor; icons supplies the entry icon cells 0 to 3, buttons the soft-key
     * background, and the three frame sets the border around a shown SMS text.
     */
    private Tileset icons, buttons, frameTop, frameBottom, frameBody;
    private AnimatedBar sendBar;
    private SmsSenderWrapper sender;
    private TextLabel titleLabel, timeLabel, volumeLabel;
    private InputField numberField, textField;
    private DatePicker datePicker;
    /**
     * Runs parallel to the menu's entries: element i is the action of entry i, either a catalog
     * index (0 or more) or one of the negative A_ codes.
     */
    private Vector menuActions;
    /**
     * The job of the last requested load; run, showError and a refused consent all use it to
     * decide where to go.
     */
    private int netJob;
    /**
     * The state that back receives when a MESSAGE, SENT or NOT_SENT screen is dismissed.
     */
    private int messageReturn;
    /**
     * TEXT, A_FRIEND or PAY; back(FORM) and onSendComplete branch on it.
     */
    private int sendKind;
    /**
     * Kept because the sender's callbacks carry no arguments, and onSendComplete stores these
     * values.
     */
    private String sendNumber, sendText;
    /**
     * Ensures statistics are sent only once for each Game, on the first load.
     */
    private boolean statsSent;

    public Game(engine.Screen screen) {
        instance = this;
        this.screen = screen;
        // The font is made outside the try block, so it exists even when an image fails to load;
        // an IOException is only printed, and later tilesets stay null.
        font = new Font("/font.bin");
        try {
            font.image = Image.createImage("/font.png");
            icons = new Tileset("/icons.png", (byte) 3, (byte) 4);
            buttons = new Tileset("/button.png", (byte) 2, (byte) 1);
            frameTop = new Tileset("/frame_top.png", (byte) 1, (byte) 1);
            frameBottom = new Tileset("/frame_bottom.png", (byte) 1, (byte) 1);
            frameBody = new Tileset("/frame_body.png", (byte) 1, (byte) 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Both bars are 200 by 12 pixels and share one position. One shows load progress and the
        // other shows send progress; they differ in two flags.
        progressBar = new AnimatedBar(200, 12, 2, true, true, 40);
        sendBar = new AnimatedBar(200, 12, 2, false, false, 40);
        progressBar.x = sendBar.x = 20;
        progressBar.y = sendBar.y = 154;
        sender = new SmsSenderWrapper(this);
        // The main list must be loaded before showMenu reads Navigation.mainList.
        Navigation.loadMainList();
        // The trial: from the 4th start only a payment opens the menu
        if (Navigation.releaseId >= 4 && !SmsBox.licensed) showPayment();
        else showMenu();
    }

    // ************* Listener ************** //
    public void update() {
        // The current view handles input first. A playing melody then advances its player, and the
        // time label is rewritten when playback stops or updatePosition returns true.
        FormView.current.update();
        if (state == MELODY && MusicPlayer.state == MusicPlayer.PLAYER_PLAYING) {
            MusicPlayer.updatePlayer();
            if (MusicPlayer.state != MusicPlayer.PLAYER_PLAYING || MusicPlayer.updatePosition()) {
                setText(timeLabel, MusicPlayer.formatTime());
            }
        }
    }

    public void render(Graphics g) {
        // The global flag is set on every frame while repaintPending holds, so the view repaints
        // in full.
        if (repaintPending) platform.Screen.needsRedraw = true;
        FormView.current.render(g);
    }

    public void onShow() {
        repaintPending = true;
    }

    public void onExit() {
    }

    // ************* Keys ************** //
    /**
     * Keys the selected item left: fire or left soft selects, right soft goes back.
     */
    boolean onKey(int keys) {
        // Key bits: 0x3 selects, 0x4 goes back, 0x40 steps -1 and 0x80 steps +1, with 0x40 taking
        // precedence. For example, 0x41 gives select true and step -1.
        boolean select = (keys & 0x3) != 0;
        boolean back = (keys & 0x4) != 0;
        int step = (keys & 0x40) != 0 ? -1 : ((keys & 0x80) != 0 ? 1 : 0);
        FormView view = FormView.current;
        switch (state) {
            case MENU:
                if (select) {
                    // The main menu is the root level: its index is the selected entry
                    Navigation.setTop(view.selectedIndex);
                    // The selected index maps through menuActions. With two catalogs, index 2
                    // yields A_SHOP (-1).
                    menuAction(((Integer) menuActions.elementAt(view.selectedIndex)).intValue());
                }
                // Back does nothing on the main menu, so only a select counts as a handled key.
                return select;
            case LIST:
            case SMS_LIST:
                if (select) {
                    Navigation.setTop(view.selectedIndex);
                    enter(Navigation.goForward());
                } else if (back) {
                    // back(LIST) reaches the default branch: it goes up one level, or to the menu
                    // from the root.
                    back(LIST);
                }
                break;
            case TEXT:
                // The form opens with the text already filled in, and sendKind TEXT makes back
                // return to this text.
                if (select) showForm(TEXT, Navigation.currentMenuEntry().text);
                else if (back) back(TEXT);
                break;
            case FORM:
                if (select) send(numberField.content, textField.content);
                else if (back) back(FORM);
                break;
            case PICTURE:
                // Up or down steps to the neighbouring picture, wrapping at the ends. openPage may
                // show it at once or fetch it.
                if (step != 0) {
                    move(step);
                    openPage();
                    return true;
                }
                if (back) back(PICTURE);
                break;
            case MELODY:
                if (step < 0) MusicPlayer.volumeDown();
                if (step > 0) MusicPlayer.volumeUp();
                // Volume keys return immediately, so in the same call a step is never also treated
                // as select or back.
                if (step != 0) {
                    setText(volumeLabel, volumeText());
                    return true;
                }
                if (select) {
                    if (MusicPlayer.state == MusicPlayer.PLAYER_PLAYING) MusicPlayer.pause();
                    else MusicPlayer.play();
                } else if (back) {
                    back(MELODY);
                }
                break;
            case SHOP:
                if (select) {
                    // The index is remembered so that showShop selects the same item again when
                    // back leaves the release.
                    Navigation.selectedIndex = view.selectedIndex;
                    network(RELEASE);
                } else if (back) {
                    showMenu();
                }
                break;
            case RELEASE:
                if (back) showShop();
                break;
            case HISTORY:
                // An empty history has no selectable item, so the guard stops selectedIndex from
                // being used as an index into smsHistory.
                if (select && view.hasSelectable) {
                    // Each history entry is a Vector whose element 0 is the phone number; the
                    // message record ids follow it.
                    Navigation.currentNumber = (String) ((Vector) Navigation.smsHistory.elementAt(view.selectedIndex)).elementAt(0);
                    showMessages();
                } else if (back) {
                    showMenu();
                }
                break;
            case MESSAGES:
                if (select) deleteMessage(view.selectedIndex);
                else if (back) showHistory();
                break;
            case BIRTHDAY:
                // The date is saved as day, month, year, the order that showBirthday reads it
                // back. Either key then returns to the menu.
                if (select) GameStorage.saveBirthDay(new int[] {datePicker.day, datePicker.month, datePicker.year});
                if (select || back) showMenu();
                break;
            case PAY:
                // The payment screen guards the menu, so back leaves the application instead of
                // going to the menu.
                if (select && view.hasSelectable) pay(view.selectedIndex);
                else if (back) exit();
                break;
            case CONSENT:
                // Yes records access and clears firstRun so that later loads skip this question.
                // No leaves through back(netJob): a SHOP job returns to the menu and a RELEASE job
                // returns to the shop.
                if (select) {
                    Navigation.writeAccessRecord();
                    Navigation.firstRun = false;
                    load();
                } else if (back) {
                    back(netJob);
                }
                break;
            default:
                // MESSAGE, SENT and NOT_SENT
                if (select || back) back(messageReturn);
        }
        // True means the key was consumed. The picture and melody steps return earlier.
        return select || back;
    }

    private void menuAction(int action) {
        if (action >= 0) {
            // A catalog action loads the catalog named by the main list's secondary and primary
            // values at that index, then enters its first level.
            Navigation.loadCatalog(Navigation.mainList.getSecondary(action), Navigation.mainList.getPrimary(action));
            enter(Navigation.goForward());
        } else if (action == A_SHOP) {
            network(SHOP);
        } else if (action == A_HISTORY) {
            showHistory();
        } else if (action == A_BIRTHDAY) {
            showBirthday();
        } else if (action == A_FRIEND) {
            showForm(A_FRIEND, AppConfig.friendSms);
        } else if (action == A_WAP) {
            // A failure is only printed, and the menu stays on screen.
            try {
                SmsBox.instance.platformRequest(AppConfig.wapLinkName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // A_EXIT and any other negative action end up here.
            exit();
        }
    }

    private void exit() {
        // The state is set before the view is notified, so the platform screen sees EXIT (1) and
        // closes the view. The engine screen is then marked finished and the MIDlet quits.
        state = EXIT;
        FormView.current.onStateChange();
        screen.finished = true;
        SmsBox.instance.quit();
    }

    /**
     * Shows what Navigation.goForward reached: 1 a text, 2 a picture, 3 a melody, 0 a new list.
     */
    private void enter(int reached) {
        // Any value other than 1, 2 or 3 is treated as a new list level.
        if (reached == 1) showText();
        else if (reached == 2) openPage();
        else if (reached == 3) openMelody();
        else showLevel();
    }

    /**
     * Leaves the given state, or the job a message or question stood for.
     */
    private void back(int from) {
        switch (from) {
            case FORM:
                // A pay form goes back to the payment screen only while still unlicensed. A friend
                // form, or a pay form after licensing, goes to the menu.
                if (sendKind == TEXT) showText();
                else if (sendKind == PAY && !SmsBox.licensed) showPayment();
                else showMenu();
                break;
            case SHOP:
                showMenu();
                break;
            case RELEASE:
                showShop();
                break;
            case MELODY:
                // back(MELODY) is also reached from a refused consent, where no player was opened;
                // the state check stops the player only when it is in use. The case then falls
                // through on purpose.
                if (state == MELODY) MusicPlayer.stop();
            default:
                // Goes up one level; at the root the main menu is shown instead of a list.
                Navigation.goBack();
                if (Navigation.isRootLevel()) showMenu();
                else showLevel();
        }
    }

    // ************* Views ************** //
    private FormView open(int newState, String title) {
        // The state is set before the old view is notified, because platform.Screen closes or
        // snaps the view according to the state it sees.
        state = newState;
        if (FormView.current != null) FormView.current.onStateChange();
        FormView view = new FormView(screen);
        view.font = font;
        view.backColor = 0xFFFFFF;
        // The item area runs from y 20 to 296, between the 20-pixel title band and the 24-pixel
        // soft-key band that the title label paints.
        view.setBounds(0, 20, 240, 276, 4, 4, 4, 4);
        view.itemOffsetX = 4;
        view.itemWidth = 226;
        view.scrollStep = font.lineHeight * 2;
        view.pageStep = 200;
        // The title is cut to the characters that fit in 232 pixels, so it stays inside the
        // 240-pixel band.
        titleLabel = new TextLabel(view, title.substring(0, TextFit.fitChars(font, title, 232))) {
            // Painted first of the fixed items: the title and soft-key bands over scrolled items
            public void paint(Graphics g) {
                // The clip is reset to the full 240 by 320 screen so the bands can be drawn
                // outside the item area.
                g.setClip(0, 0, 240, 320);
                g.setColor(0xC8D4F0);
                g.fillRect(0, 0, 240, 20);
                g.fillRect(0, 296, 240, 24);
                super.paint(g);
            }
        };
        titleLabel.font = font;
        // The view is not current yet; show must follow once its items are added.
        return view;
    }

    /**
     * Adds the scrollbar, the soft keys (string table lines, -1 for none) and the title, and
     * makes the view the current one.
     */
    private void show(FormView view, int left, int right) {
        Scrollbar bar = new Scrollbar(view) {
            public void paint(Graphics g) {
                g.setColor(0xC8D4F0);
                g.fillRect(x, y, width, height);
                g.setColor(0x304080);
                // The thumb moves over the free track in proportion to the scroll. For example,
                // with height 276, thumb 40, remaining 400 and offset 200, it sits 118 pixels
                // below the top.
                g.fillRect(x, y + scrollOffset * (height - thumbHeight) / remaining, width, thumbHeight);
            }
        };
        bar.x = 234;
        bar.y = view.viewY;
        bar.width = 5;
        bar.height = view.viewHeight;
        view.addFixedItem(bar, -1);
        if (left >= 0) addButton(view, 2, left);
        if (right >= 0) addButton(view, 162, right);
        view.addFixedItem(titleLabel, -1);
        // Centres the title: a label 100 pixels wide gets x 70.
        titleLabel.x = (240 - titleLabel.width) >> 1;
        titleLabel.y = 2;
        // The view becomes current only at the end, so update and render keep using the previous
        // view until this one is complete.
        FormView.current = view;
    }

    private void addButton(FormView view, int x, int label) {
        // Soft keys sit at y 298 inside the bottom band, the left one at x 2 and the right one at
        // x 162.
        IconButton button = new IconButton(view, buttons, 0, 0, false, Localizer.strings[label]);
        button.font = font;
        button.x = x;
        button.y = 298;
        view.addFixedItem(button, -1);
    }

    private void addEntry(FormView view, String text, int icon) {
        // Entries are selectable. The icon cell marks the kind: 0 for a menu item or category, 1
        // for history or payment, 2 for a picture, 3 for a melody.
        view.addItem(new ScrollingLabel(view, text, icons, icon, 0, 4), true, 2, true, -1);
    }

    private void addText(FormView view, String text, boolean selectable) {
        view.addItem(new WrappedText(view, text), selectable, 8, true, -1);
    }

    private void addImage(FormView view, Image image) {
        IconButton picture = new IconButton(view, new Tileset(image), 0, 0, false, null);
        // The image is centred horizontally and is not selectable.
        picture.x = (240 - picture.width) >> 1;
        view.addItem(picture, false, 6, false, -1);
    }

    private void setText(TextLabel label, String text) {
        label.text = text;
        // The label is laid out again so its size matches the new text before the whole screen is
        // redrawn.
        label.layout();
        platform.Screen.needsRedraw = true;
    }

    private void showMenu() {
        FormView view = open(MENU, AppConfig.midletName);
        menuActions = new Vector();
        // Catalogs come first and the fixed entries follow. menuActions grows in the same order,
        // so an entry's index is always its action's index.
        for (int i = 0; i < Navigation.mainList.count(); i++) {
            addMenu(view, Navigation.mainList.getPrimary(i), i);
        }
        addMenu(view, Localizer.strings[T_SHOP], A_SHOP);
        addMenu(view, Localizer.strings[T_HISTORY], A_HISTORY);
        addMenu(view, Localizer.strings[T_BIRTHDAY], A_BIRTHDAY);
        // The friend and WAP entries appear only when they are configured.
        if (AppConfig.friendSms != null) addMenu(view, Localizer.strings[T_FRIEND], A_FRIEND);
        if (AppConfig.wapLinkName != null) addMenu(view, AppConfig.wapLinkCard, A_WAP);
        addMenu(view, Localizer.strings[T_EXIT], A_EXIT);
        // Restores the selection that Navigation holds for the current level.
        view.selectIndex(Navigation.currentIndex());
        show(view, T_SELECT, -1);
    }

    private void addMenu(FormView view, String text, int action) {
        addEntry(view, text, 0);
        menuActions.addElement(new Integer(action));
    }

    /**
     * The current catalog level: categories, pictures and melodies as entries, SMS texts whole.
     */
    private void showLevel() {
        Vector level = Navigation.currentLevel;
        // Items start at element 2 of the level. The first item's type decides whether the level
        // lists SMS texts, which are shown in full and give the SMS_LIST state.
        boolean texts = level.elementAt(2) instanceof MenuEntry;
        FormView view = open(texts ? SMS_LIST : LIST, Navigation.currentTitle());
        for (int i = 2; i < level.size(); i++) {
            Object item = level.elementAt(i);
            if (texts) addText(view, ((MenuEntry) item).text, true);
            else if (item instanceof Vector) addEntry(view, (String) ((Vector) item).elementAt(0), 0);
            else if (item instanceof Page) addEntry(view, ((Page) item).title, 2);
            else addEntry(view, ((ProductInfo) item).title, 3);
        }
        view.selectIndex(Navigation.currentIndex());
        show(view, T_SELECT, T_BACK);
    }

    private void showText() {
        FormView view = open(TEXT, Navigation.currentTitle());
        WrappedText text = new WrappedText(view, Navigation.currentMenuEntry().text);
        text.x = 10;
        text.width = 216;
        text.font = font;
        // The text is laid out first because the frame needs its height, plus 6, before the frame
        // is made.
        text.layout();
        FrameBorder frame = new FrameBorder(view, frameTop, frameBottom, frameBody, text.height + 6);
        frame.x = 4;
        // The text goes inside the frame, below its top cap
        view.addItem(frame, false, -(frameTop.cellHeight + 4), false, -1);
        view.addItem(text, false, 0, false, -1);
        show(view, T_SEND, T_BACK);
    }

    /**
     * The send form; kind is where it returns: TEXT, A_FRIEND or PAY.
     */
    private void showForm(int kind, String text) {
        sendKind = kind;
        FormView view = open(FORM, Localizer.strings[T_SEND]);
        view.addItem(new TextLabel(view, Localizer.strings[T_NUMBER]), false, 2, true, -1);
        // The number field starts with the last number sent to, which onSendComplete stores. Mode
        // 1 is for the number and mode 0 for the text.
        numberField = addField(view, Navigation.selectedNumber, (byte) 1);
        view.addItem(new TextLabel(view, Localizer.strings[T_TEXT]), false, 2, true, -1);
        textField = addField(view, text, (byte) 0);
        show(view, T_SEND, T_BACK);
    }

    private InputField addField(FormView view, String content, byte mode) {
        InputField field = new InputField(view);
        field.content = content;
        field.inputMode = mode;
        field.autoCapitalize = true;
        field.fillColor = 0xFFFFE8;
        field.borderColor = 0x304080;
        view.addItem(field, true, 8, true, -1);
        return field;
    }

    private void showMessage(int newState, String text, int returnTo) {
        FormView view = open(newState, AppConfig.midletName);
        // Remembered so that dismissing the message calls back with this state.
        messageReturn = returnTo;
        addText(view, text, false);
        show(view, T_OK, -1);
    }

    /**
     * Called by Navigation when a load ends early: 1 cancelled, 2 and 3 the previous and next
     * picture, 0 a failed load.
     */
    public void showError(int code) {
        // Codes 2 and 3 only move the current index one step, wrapping; no view is opened here.
        // Code 1 shows a cancel notice, any other code shows a load error, and either one returns
        // to netJob.
        if (code == 2 || code == 3) move(code == 2 ? -1 : 1);
        else showMessage(MESSAGE, Localizer.strings[code == 1 ? T_CANCELLED : T_LOAD_ERROR], netJob);
    }

    // ************* SMS ************** //
    private void send(String number, String text) {
        // Kept for the completion callbacks. Setting SENDING (21) makes the platform screen close
        // the current view.
        sendNumber = number;
        sendText = text;
        state = SENDING;
        FormView.current.onStateChange();
        AnimatedBar.pendingText = Localizer.strings[T_SENDING];
        // The caption sits one line plus 4 pixels above the bar: with bar y 154 and line height
        // 14, it is at y 136.
        AnimatedBar.pendingY = sendBar.y - font.lineHeight - 4;
        sendBar.start();
        sender.send(number, text, false);
    }

    private void pay(int release) {
        // The SMS text is the partner prefix, service code, base code and release code, each
        // prefix only when configured. With code "A", release code "7", service "S" and partner
        // "P", the text is "PSA7".
        String text = AppConfig.code + AppConfig.getReleaseCode(release);
        if (AppConfig.serviceCode != null) text = AppConfig.serviceCode + text;
        if (AppConfig.partnerPrefix != null) text = AppConfig.partnerPrefix + text;
        sendKind = PAY;
        send(formMode ? AppConfig.shortNumberSound : AppConfig.shortNumber, text);
    }

    public void onSendStart() {
    }

    public void onSendComplete() {
        // A payment writes the license record and sets licensed, so the later back(FORM) goes to
        // the menu and not to payment.
        if (sendKind == PAY) {
            SmsBox.writeRecord();
            SmsBox.licensed = true;
        } else {
            GameStorage.saveSelectedNumber(sendNumber);
            Navigation.selectedNumber = sendNumber;
            // Other sends store the text as a type-1 record with the current time, then add its id
            // to the number's history entry. A new number gets a new entry first, and the whole
            // history is saved again.
            int id = GameStorage.appendSms(1, sendText, System.currentTimeMillis());
            Vector entry = historyEntry(sendNumber);
            if (entry == null) {
                entry = new Vector();
                entry.addElement(sendNumber);
                Navigation.smsHistory.addElement(entry);
            }
            entry.addElement(new Integer(id));
            GameStorage.saveSmsInfo(Navigation.smsHistory);
        }
        showMessage(SENT, Localizer.strings[T_SENT], FORM);
        // Runs on the sender's thread; the scene is handed back to Game after the result view is
        // built.
        screen.scene = this;
    }

    public void onSendError() {
        showMessage(NOT_SENT, Localizer.strings[T_NOT_SENT], FORM);
        screen.scene = this;
    }

    private void showPayment() {
        FormView view = open(PAY, Localizer.strings[T_PAYMENT]);
        addText(view, formMode ? AppConfig.paymentTextSound : AppConfig.paymentText, false);
        // Entry i is release i, and pay receives that same index.
        for (int i = 0; i < AppConfig.getReleaseCount(); i++) {
            addEntry(view, AppConfig.getReleaseName(i), 1);
        }
        show(view, T_SELECT, T_EXIT);
    }

    private static Vector historyEntry(String number) {
        for (int i = 0; i < Navigation.smsHistory.size(); i++) {
            Vector entry = (Vector) Navigation.smsHistory.elementAt(i);
            // Exact string match; null when the number has no entry.
            if (((String) entry.elementAt(0)).compareTo(number) == 0) return entry;
        }
        return null;
    }

    private void showHistory() {
        FormView view = open(HISTORY, Localizer.strings[T_HISTORY]);
        for (int i = 0; i < Navigation.smsHistory.size(); i++) {
            addEntry(view, (String) ((Vector) Navigation.smsHistory.elementAt(i)).elementAt(0), 1);
        }
        show(view, T_SELECT, T_BACK);
    }

    /**
     * The messages to Navigation.currentNumber, newest first.
     */
    private void showMessages() {
        FormView view = open(MESSAGES, Navigation.currentNumber);
        // loadMessages fills the parallel arrays messageTexts and messageDates; each item shows
        // the date line above the text.
        Navigation.loadMessages();
        for (int i = 0; i < Navigation.messageTexts.length; i++) {
            addText(view, formatDate(Navigation.messageDates[i]) + "\n" + Navigation.messageTexts[i], true);
        }
        show(view, T_DELETE, T_BACK);
    }

    private void deleteMessage(int index) {
        Vector entry = historyEntry(Navigation.currentNumber);
        // Messages are shown newest first, the entry keeps them oldest first after the number
        int pos = entry.size() - 1 - index;
        GameStorage.deleteSms(((Integer) entry.elementAt(pos)).intValue());
        entry.removeElementAt(pos);
        // Once only the number is left, the entry is dropped from the history and the history list
        // is shown in place of an empty message list.
        if (entry.size() == 1) Navigation.smsHistory.removeElement(entry);
        GameStorage.saveSmsInfo(Navigation.smsHistory);
        if (entry.size() == 1) showHistory();
        else showMessages();
    }

    private static String formatDate(long time) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        // Calendar months count from 0, hence the +1. The result has the form dd.MM.yyyy HH:mm in
        // the default time zone.
        return twoDigits(c.get(Calendar.DAY_OF_MONTH)) + "." + twoDigits(c.get(Calendar.MONTH) + 1) + "."
                + c.get(Calendar.YEAR) + " " + twoDigits(c.get(Calendar.HOUR_OF_DAY)) + ":"
                + twoDigits(c.get(Calendar.MINUTE));
    }

    private static String twoDigits(int n) {
        // For example, 7 gives "07" and 12 gives "12".
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    private void showBirthday() {
        FormView view = open(BIRTHDAY, Localizer.strings[T_BIRTHDAY]);
        datePicker = new DatePicker(view, ".");
        datePicker.highlightColor = 0xFFFFA0;
        datePicker.borderColor = 0x304080;
        // Read in the order day, month, year. With nothing stored, the picker keeps its own
        // initial date.
        int[] day = GameStorage.loadBirthDay();
        if (day != null) {
            datePicker.day = day[0];
            datePicker.month = day[1];
            datePicker.year = day[2];
        }
        view.addItem(datePicker, true, 0, true, -1);
        show(view, T_SAVE, T_BACK);
    }

    // ************* Network ************** //
    /**
     * Runs a load on the worker thread; the first one of a session with firstRun asks first.
     */
    private void network(int job) {
        // The job is recorded before the question, so that both yes (load) and no (back(netJob))
        // know which job it was.
        netJob = job;
        if (Navigation.firstRun) {
            FormView view = open(CONSENT, AppConfig.midletName);
            addText(view, Localizer.strings[T_CONSENT], false);
            show(view, T_YES, T_NO);
        } else {
            load();
        }
    }

    private void load() {
        // LOADING (5) makes the platform screen close the view. The caption is placed above the
        // progress bar before the worker starts.
        state = LOADING;
        FormView.current.onStateChange();
        AnimatedBar.pendingText = Localizer.strings[T_LOADING];
        AnimatedBar.pendingY = progressBar.y - font.lineHeight - 4;
        new Thread(this).start();
    }

    /**
     * The worker: statistics once a session, then the job's load with the progress bar as the
     * scene, which Game takes back at the end.
     */
    public void run() {
        if (!statsSent) {
            statsSent = true;
            Vector log = Navigation.pendingLog;
            // If sendStatistics replaced the pending log, the send is taken as done. A new session
            // id, in seconds, is stored; for example, 90,500 ms gives 90.
            Navigation.sendStatistics();
            if (Navigation.pendingLog != log) {
                Navigation.sessionId = System.currentTimeMillis() / 1000L;
                GameStorage.saveLastSend(Navigation.sessionId);
            }
        }
        // Reset before each fetch, so a code from an earlier load cannot steer this one's outcome.
        Navigation.abortCode = 0;
        Navigation.notPicture = netJob != PICTURE;
        byte[] data = null;
        boolean done;
        if (netJob == PICTURE) {
            Page page = Navigation.currentPage;
            done = (data = Navigation.fetchBytes(AppConfig.trurl + page.resource, page.size, page.id)) != null;
        } else if (netJob == MELODY) {
            ProductInfo track = MusicPlayer.track;
            FormView.current.blobSlot = track.id;
            done = (data = Navigation.fetchBytes(AppConfig.trurl2 + track.id, track.size, track.id)) != null;
        } else {
            // True only for the release job; the shop list and the release page both go through
            // loadShop.
            Navigation.shopMode = netJob == RELEASE;
            done = Navigation.loadShop();
        }
        // The next view is made between two frames: the engine's loop holds its scene through a
        // frame, and a frame of the old view would end by clearing the new one's redraw
        synchronized (this) {
            screen.scene = this;
            // The bytes are kept only when a fetch returned them; showPicture reads them from
            // here.
            if (data != null) Navigation.contentBytes = data;
            // A success shows the job's view, and any job other than PICTURE, MELODY or SHOP shows
            // the release. Code 0 shows a load error, a code above 1 opens the picture at the
            // index showError moved to, and code 1 shows nothing here.
            if (done) {
                if (netJob == PICTURE) showPicture();
                else if (netJob == MELODY) showMelody();
                else if (netJob == SHOP) showShop();
                else showRelease();
            } else if (Navigation.abortCode == 0) {
                showError(0);
            } else if (Navigation.abortCode > 1) {
                openPage();
            }
        }
    }

    private void move(int step) {
        int count = Navigation.itemCount();
        // Wraps at both ends: with count 5, index 4 and step +1 the result is 0, and index 0 with
        // step -1 gives (0 - 1 + 5) % 5 = 4.
        Navigation.setTop((Navigation.currentIndex() + step + count) % count);
    }

    private void openPage() {
        Navigation.currentPage = Navigation.currentPageItem();
        // When loadPageData succeeds without the network, the picture is shown at once; otherwise
        // it is fetched, asking consent first if needed.
        if (Navigation.loadPageData(Navigation.currentPage, true)) showPicture();
        else network(PICTURE);
    }

    private void showPicture() {
        FormView view = open(PICTURE, Navigation.currentPage.title);
        try {
            addImage(view, Image.createImage(Navigation.contentBytes, 0, Navigation.contentBytes.length));
        } catch (Exception e) {
            // A decode failure is printed, and the view is shown without an image.
            e.printStackTrace();
        }
        show(view, -1, T_BACK);
    }

    private void openMelody() {
        MusicPlayer.track = Navigation.currentForm();
        // Same pattern as openPage: a track that loads locally is shown directly, otherwise it is
        // fetched.
        if (MusicPlayer.loadTrack(MusicPlayer.track, true)) showMelody();
        else network(MELODY);
    }

    private void showMelody() {
        FormView view = open(MELODY, MusicPlayer.track.title);
        addText(view, MusicPlayer.track.text, false);
        MusicPlayer.open();
        timeLabel = new TextLabel(view, MusicPlayer.formatTime());
        view.addItem(timeLabel, false, 4, true, -1);
        volumeLabel = new TextLabel(view, volumeText());
        view.addItem(volumeLabel, false, 4, true, -1);
        // The left soft key is select, which toggles between play and pause in onKey.
        show(view, T_PLAY, T_BACK);
    }

    private static String volumeText() {
        return Localizer.strings[T_VOLUME] + MusicPlayer.volume;
    }

    private void showShop() {
        FormView view = open(SHOP, Localizer.strings[T_SHOP]);
        for (int i = 0; i < Navigation.shopItems.size(); i++) {
            addEntry(view, ((NameValuePair) Navigation.shopItems.elementAt(i)).key, 0);
        }
        // Reselects the item picked before a release was opened.
        view.selectIndex(Navigation.selectedIndex);
        show(view, T_SELECT, T_BACK);
    }

    private void showRelease() {
        FormView view = open(RELEASE, Navigation.shopFields[0]);
        addImage(view, Navigation.releaseImage);
        StringBuffer fields = new StringBuffer();
        // Fields 1 to 4 each go on a line of their own under the image; field 0 is the title.
        for (int i = 1; i < 5; i++) {
            fields.append(Navigation.shopFields[i]).append('\n');
        }
        addText(view, fields.toString(), false);
        show(view, -1, T_BACK);
    }
}
