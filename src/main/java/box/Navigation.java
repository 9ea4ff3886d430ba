/*
 * Holds, as static state shared by the whole app, the catalog tree and a cursor into it, plus the
 * download, cache, message and statistics helpers that feed it. loadCatalog builds the tree from a
 * text resource: each level is a Vector whose element 0 is the title, element 1 the parent Vector,
 * and elements from 2 on either child levels or leaf records. goForward and goBack move
 * currentLevel through the tree while indexStack keeps the selected row per depth, and the pending
 * flags make a level of leaf records take one extra step each way, between its list and its view.
 * loadShop and fetchBytes read length-prefixed HTTP bodies byte by byte, advance Game.progressBar
 * and stop once abortCode turns non-zero. fetchBytes and loadPageData share the
 * cacheKeys/cacheValues record cache, and sendStatistics posts pendingLog as cp1251 form text.
 */
package box;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import engine.Localizer;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class Navigation {
    
    /**
     * Depth of the cursor; indexStack[stackTop] is the selected row at that depth, and with nine
     * slots the depth must stay between 0 and 8.
     */
    public static int stackTop;
    public static int savedStackTop;
    
    private static int[] indexStack = new int[9];
    /**
     * Filled by saveStack and emptied by restoreStack; together with savedStackTop and savedLevel
     * it parks one earlier cursor, so a second saveStack before a restore overwrites the first.
     */
    private static int[] savedIndexStack;
        
    static {
        // The cursor starts at row 0 of depth 0; deviceCode starts empty, so sendStatistics sends
        // the platform form until a code arrives.
        indexStack[stackTop = 0] = initialIndex();
        deviceCode = "";
    }
    
    /**
     * Clears pendingPage, pendingForm, pendingText, justReset and flagK and puts a fresh cursor at
     * row 0, depth 0; currentLevel and hasForm are left as they are.
     */
    public static void resetStack() {
        justReset = false;
        flagK = false;
        pendingPage = false;
        pendingForm = false;
        pendingText = false;
        indexStack = new int[9];
        indexStack[stackTop = 0] = initialIndex();
    }

    /**
     * Parks the current cursor and level, then starts a fresh stack; resetStack allocates a new
     * array, so the parked one is not changed by later moves.
     */
    public static void saveStack() {
        savedIndexStack = indexStack;
        savedStackTop = stackTop;
        savedLevel = currentLevel;
        pendingText = false;
        resetStack();
    }
    
    /**
     * Must follow saveStack: without a parked stack indexStack becomes null and the next index
     * access fails. Sets justReset so callers can tell a restore happened.
     */
    public static void restoreStack() {
        justReset = true;
        flagK = false;
        indexStack = savedIndexStack;
        stackTop = savedStackTop;
        currentLevel = savedLevel;
        pendingPage = false;
        pendingForm = false;
        pendingText = false;
        savedIndexStack = null;
        savedStackTop = 0;
        savedLevel = null;
    }
    
    public static Page currentPage;
    public static byte[] contentBytes;
  
    public static PairParser mainList;
    /**
     * Rebuilds mainList from the bundled /data/main.lst resource on every call.
     */
    public static void loadMainList() {
        mainList = new PairParser("/data/main.lst");
    }
    
    public static final boolean isRootLevel() {
        return stackTop == 0;
    }
    
    public static int initialIndex() {
        return 0;
    }
    
    public static final int currentIndex() {
        return indexStack[stackTop];
    }
    
    public static final void setTop(int index) {
        indexStack[stackTop] = index;
    }

    /**
     * Element 0 of every level vector is its title string.
     */
    public static String currentTitle() {
        return (String)currentLevel.elementAt(0);
    }

    /**
     * The +2 skips the title and parent slots; this and the next two casts assume the level's item
     * kind, which goForward reports as 1 (MenuEntry), 2 (Page) or 3 (ProductInfo).
     */
    public static MenuEntry currentMenuEntry() {
        return (MenuEntry)currentLevel.elementAt(currentIndex() + 2);
    }

    public static Page currentPageItem() {
        return (Page)currentLevel.elementAt(currentIndex() + 2);
    }

    public static ProductInfo currentForm() {
        return (ProductInfo)currentLevel.elementAt(currentIndex() + 2);
    }

    // Level vectors hold the title and the parent before their items
    public static int itemCount() {
        return currentLevel.size() - 2;
    }

    /**
     * Undoes goForward in two steps for leaf levels: the first call only sets the level's pending
     * flag, matching the state right after entering it, and the second pops a depth. Row 0 is
     * stored for the depth being left so it starts at the top next time. The level must hold at
     * least one item, since element 2 is read.
     */
    public static void goBack() {
        setTop(0);
        if (currentLevel.elementAt(2) instanceof MenuEntry && !pendingText) {
            pendingText = true;
            return;
        }
        if (currentLevel.elementAt(2) instanceof Page && !pendingPage) {
            pendingPage = true;
            return;
        }
        if (currentLevel.elementAt(2) instanceof ProductInfo && !pendingForm) {
            pendingForm = true;
            return;
        }
        // The row remembered for the parent depth is still in indexStack, so the earlier selection
        // comes back.
        stackTop--;
        if (!isRootLevel()) {
            // Element 1 is the parent set by loadCatalog; at depth 0 currentLevel changes only in
            // rootMode.
            currentLevel = (Vector)currentLevel.elementAt(1);
        } else {
            if (rootMode) {
                currentLevel = rootLevel;
            }
        }
        // Leaving a leaf level also drops its pending flag, so the next goForward descends instead
        // of returning a view code; hasForm is cleared only when a form level is left.
        if (pendingText) {
            pendingText = false;
            return;
        }
        if (pendingPage) {
            pendingPage = false;
            return;
        }
        if (pendingForm) {
            hasForm = false;
            pendingForm = false;
            return;
        }
    }
    
    /**
     * Returns 1, 2 or 3 and clears the flag when a pending text, page or form view is waiting at
     * the current level; otherwise descends one depth, returns 0 and sets the pending flag if the
     * new level holds leaf records, so the following call returns its view code.
     */
    public static byte goForward() {
        if (pendingText) {
            pendingText = false;
            return 1;
        }
        if (pendingPage) {
            pendingPage = false;
            return 2;
        }
        if (pendingForm) {
            pendingForm = false;
            return 3;
        }
        // At depth 0 outside rootMode the step enters rootLevel itself, whatever row is selected.
        if (isRootLevel() && !rootMode) {
            currentLevel = rootLevel;
        } else if (singleLevel) {
            currentLevel = (Vector)currentLevel.elementAt(currentIndex() + 1);
        } else {
            currentLevel = (Vector)currentLevel.elementAt(currentIndex() + 2);
        }
        // The new depth keeps whatever row indexStack already holds there; goBack stores 0 when
        // that depth is left, and resetStack zeroes all depths.
        stackTop++;
        // Only element 2, the first item, decides the level's kind, so a level is expected to hold
        // one kind of item; a level with no items makes this read fail.
        if (currentLevel.elementAt(2) instanceof MenuEntry) {
            pendingText = true;
        } else if (currentLevel.elementAt(2) instanceof Page) {
            pendingPage = true;
        } else if (currentLevel.elementAt(2) instanceof ProductInfo) {
            hasForm = true;
            pendingForm = true;
        }
        return 0;
    }
        
    public static boolean singleLevel;
    public static boolean rootMode;
    public static boolean blockedNav;
    public static boolean dataReady;
    public static boolean flagI;
    
    public static int selectedRow = -1;
    public static int selectedIndex;
    public static int releaseId;
    public static int partnerMode;
    public static String[] shopFields;
    
    /**
     * Two requests share this code: with shopMode off it fetches the release's item list into
     * shopItems, with it on it fetches the selected item's image into releaseImage and its text
     * fields into shopFields. Returns true only when the whole body was read and parsed; otherwise
     * the earlier shop state is kept where the failure came before assignment.
     */
    public static boolean loadShop() {
        boolean temp = false;
        int bufferSize;
        // Only sets how often the progress bar advances: every 1024 bytes in shop mode, every 8
        // otherwise.
        if (shopMode) bufferSize = 1024;
        else bufferSize = 8;
        HttpConnection connection = null;
        DataInputStream inputStream = null;
        try {
            String url;
            // The detail request names the selected item by the value field of its pair; the list
            // request uses the configured release id.
            if (shopMode) url = AppConfig.shopUrl + "?commandId=1&Id_Release="+((NameValuePair)shopItems.elementAt(selectedIndex)).value+"&Shop-URLPrefix="+AppConfig.urlPrefix+"&Shop-URLPartnerId="+AppConfig.urlPartnerId+"&waplink=1";
            else url = AppConfig.shopUrl + "?commandId=0&Shop-ReleaseId="+ AppConfig.releaseId +"&waplink=1";
            connection = (HttpConnection)Connector.open(url);
            // A non-200 answer returns false before any shop state is touched.
            if (connection.getResponseCode() != 200) { connection.close(); return false; }
            inputStream = connection.openDataInputStream();
            // The body starts with a big-endian int length; in shop mode a second int gives the
            // image length, and its 4 bytes are counted in that length, hence len - 4.
            int len = inputStream.readInt();
            int imgLen = 0;
            int n;
            if (shopMode) {
                imgLen = inputStream.readInt();
                n = len - 4;
            } else n = len;
            // One advance per started block plus the final advance: n = 2500 with blocks of 1024
            // advances at bytes 0, 1024 and 2048, then once more after closing.
            Game.progressBar.setSteps(n / bufferSize + 1 + 2, 1); Game.progressBar.start();
            byte[] data = new byte[n];
            // Once abortCode turns non-zero the loop keeps counting but stops reading and
            // advancing.
            for (int i = 0; i < n; i++) {
                if (abortCode == 0) {
                    if (i % bufferSize == 0) Game.progressBar.advance();
                    data[i] = inputStream.readByte();
                }
            }
            // An abort or an empty body shows abortCode and returns false; for an empty body that
            // code is still 0.
            if (abortCode != 0 || n <= 0) {
                Game.instance.showError(abortCode);
                if (inputStream != null) inputStream.close();
                if (connection != null) connection.close(); 
                return false;
            }
            if (shopMode) {
                // The first imgLen bytes are the image; the rest is text whose fields are closed
                // by the char 1.
                releaseImage = Image.createImage(data, 0, imgLen);
                String allFields = decodeCp1251(data, imgLen, data.length - imgLen);
                shopFields = new String[6];
                // Each separator closes the next field in order and the part after the last one
                // goes to field 4, while field 5 is the selected item's value; e.g. a, b, c, d and
                // e joined by char 1 fill fields 0 to 4.
                int infoPos = 0; int infoCounter = 0, infoBegin = 0;
                int sfsLen = allFields.length();
                while (infoPos < sfsLen) {
                    if (allFields.charAt(infoPos) == 1) {
                        shopFields[infoCounter] = allFields.substring(infoBegin, infoPos);
                        infoBegin = infoPos + 1;
                        infoCounter++;
                    }
                    infoPos++;
                }
                shopFields[4] = allFields.substring(infoBegin, infoPos);
                shopFields[5] = ((NameValuePair)shopItems.elementAt(selectedIndex)).value;
            } else {
                // The list text alternates value and key, each closed by char 1 except the final
                // key; e.g. 12, Rock, 34 and Jazz joined by char 1 become pairs (12, Rock) and
                // (34, Jazz). pos can run to len because decodeCp1251 yields one char per byte.
                String itemInfo = decodeCp1251(data, 0, data.length);
                shopItems = new Vector();
                NameValuePair itemProps = null;
                int pos = 0, itemPos = 0; boolean keyMode = true;
                while (pos < len) {
                    if (itemInfo.charAt(pos) == 1) {
                        if (keyMode) {
                            itemProps = new NameValuePair();
                            itemProps.value = itemInfo.substring(itemPos, pos);
                            itemPos = pos + 1; keyMode = false;
                        } else {
                            itemProps.key = itemInfo.substring(itemPos, pos);
                            shopItems.addElement(itemProps);
                            itemPos = pos + 1; keyMode = true;
                        }
                    }
                    pos++;
                }
                // The last key has no trailing separator, so it is closed here; text without any
                // separator leaves itemProps null, and the resulting exception makes the method
                // return false.
                itemProps.key = itemInfo.substring(itemPos, pos);
                shopItems.addElement(itemProps);
            }
            if (inputStream != null) inputStream.close();
            if (connection != null) connection.close();
            Game.progressBar.advance();
            temp = true;
        } catch (Exception e) {
            e.printStackTrace();
            close(inputStream, connection);
        }
        return temp;
    }
    
    public static String[] messageTexts;
    public static int[] messageDirections;
    public static long[] messageDates;
    
    /**
     * Fills messageTexts, messageDirections and messageDates for currentNumber from storage; if no
     * history entry matches, the arrays keep their earlier contents.
     */
    public static void loadMessages() {
        Vector vector;
        int vectorLen = smsHistory.size();
        for (int i = vectorLen - 1; i >= 0; i--) {
            vector = (Vector)smsHistory.elementAt(i);
            // Scans from the end, so the last history entry for currentNumber is the one loaded;
            // element 0 is the number and the rest are storage ids.
            if (((String)vector.elementAt(0)).compareTo(currentNumber) == 0) {
                // size - 1 slots for the ids; they are filled from the last id backwards, so index
                // 0 holds the last id in the vector. The inner loop reuses i, and the return right
                // after keeps the outer scan from continuing with it.
                messageDates = new long[vector.size()-1];
                messageDirections = new int[vector.size()-1];
                messageTexts = new String[vector.size()-1];
                int ix = 0;
                for (i = vector.size() - 1; i >= 1; i--) {
                    GameStorage.loadSms(((Integer)vector.elementAt(i)).intValue(), messageTexts, messageDirections, messageDates, ix);
                    ix++;
                }
                return;
            }
        }
    }
    
    /**
     * Downloads exactly len bytes from url, stores them and records them in the cache under the
     * key record; returns the bytes, or null on a non-200 answer, an abort or any exception.
     */
    public static byte[] fetchBytes(String url, int len, int record) {
        byte[] p;
        HttpConnection connection = null;
        DataInputStream inputStream = null;
        try {
            connection = (HttpConnection)Connector.open(url);
            if (connection.getResponseCode() != 200) { connection.close(); return null; }
            inputStream = connection.openDataInputStream();
            p = new byte[len];
            // Same progress count as loadShop with 1024-byte blocks: len = 3000 gives advances at
            // 0, 1024 and 2048 plus the final one.
            Game.progressBar.setSteps(len / 1024 + 1 + 2, 1); Game.progressBar.start();
            for (int i = 0; i < len; i++) {
                if (abortCode == 0) {
                    if (i % 1024 == 0) Game.progressBar.advance();
                    p[i] = inputStream.readByte();
                }
            }
            // Unlike loadShop, len = 0 is not an error: an empty array is stored and returned.
            if (abortCode != 0) {
                Game.instance.showError(abortCode);
                if (inputStream != null) inputStream.close();
                if (connection != null) connection.close(); 
                return null;
            }
            if (inputStream != null) inputStream.close();
            if (connection != null) connection.close();
            Game.progressBar.advance();
            
            // Keeps at most seven cached downloads
            if (cacheKeys.size() == 7) {
                // The oldest entry, at index 0, is dropped with its storage record before the new
                // one is stored, so this eviction happens even if the store below fails.
                cacheKeys.removeElementAt(0);
                GameStorage.deleteRecord(((Integer)cacheValues.elementAt(0)).intValue());
                cacheValues.removeElementAt(0);
            }
            int recId;
            // Form levels store into the current form view's blob slot, other pages are appended
            // under the record key; a negative recId leaves the download uncached but still
            // returned.
            if (hasForm) recId = GameStorage.appendBlob(p, FormView.current.blobSlot);
            else recId = GameStorage.appendRecord(p, record, len);
            if (recId > -1) {
                cacheKeys.addElement(new Integer(record));
                cacheValues.addElement(new Integer(recId));
            }
            
        } catch (Exception e) {
            p = null;
            e.printStackTrace();
            close(inputStream, connection);
        }
        return p;
    }

    /** Closes a connection and its stream; a failure to close changes nothing. */
    private static void close(DataInputStream inputStream, HttpConnection connection) {
        try {
            if (inputStream != null) inputStream.close();
            if (connection != null) connection.close();
        } catch (IOException e) {}
    }
    
    /**
     * Tells whether a page's content is available without downloading, and with fetch set also
     * loads it into contentBytes.
     */
    public static boolean loadPageData(Page page, boolean fetch) {
        boolean fetched = false;
        // Bundled content is read from the jar resource /<id>_3.png of currentPage, sized by
        // currentPage.size, not from the page argument; a read failure is only printed and true is
        // still returned.
        if (page.bundled) {
            try {
                if (fetch) {
                    contentBytes = new byte[currentPage.size];
                    DataInputStream in = new DataInputStream(new Object().getClass().getResourceAsStream("/"+currentPage.id+"_3.png"));
                    in.readFully(contentBytes);
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        // Otherwise the page counts as available only when its id is a cache key; with duplicate
        // keys the last match's blob ends up in contentBytes.
        int mem = cacheKeys.size();
        for (int i = 0; i < mem; i++) {
            if (page.id == ((Integer)cacheKeys.elementAt(i)).intValue()) {
                if (fetch) {
                    contentBytes = GameStorage.readRawBlob(((Integer)cacheValues.elementAt(i)).intValue());
                }
                fetched = true;
            }
        }
        return fetched;
    }

    /**
     * Returns true when the AccessToHttp store holds no record, and deletes a store that does.
     * After writeAccessRecord the next call returns false and deletes the store, so the call after
     * that returns true again. Any failure returns false.
     */
    public static final boolean checkAccessRecord() {
        boolean temp = false;
        try {
            RecordStore store = RecordStore.openRecordStore("AccessToHttp", true);
            temp = store.getNumRecords() < 1;
            store.closeRecordStore();
            if (!temp) RecordStore.deleteRecordStore("AccessToHttp");
        } catch (Throwable t) {}
        return temp;
    }
    
    /**
     * Adds a one-byte record, so the next checkAccessRecord returns false; failures are ignored.
     */
    public static final void writeAccessRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore("AccessToHttp", true);
            store.addRecord(new byte[1], 0, 1);
            store.closeRecordStore();
        } catch (Throwable t) {}
    }
    
    /**
     * Starts from the default encoding and overwrites the byte at each char index with the cp1251
     * code for Cyrillic letters: 'Б' (1041) becomes 192 + 1 = 193, Ё and ё get their own codes,
     * and other chars keep what getBytes gave.
     */
    private static byte[] toCp1251(String s) {
        byte[] stream = s.getBytes();
        char c;
        for(int i = 0; i < s.length(); i++) {
            c = s.charAt(i);
            switch(c) {
            case 1025:
                stream[i] = (byte)-88;
                break;
            case 1040:
            case 1041:
            case 1042:
            case 1043:
            case 1044:
            case 1045:
            case 1046:
            case 1047:
            case 1048:
            case 1049:
            case 1050:
            case 1051:
            case 1052:
            case 1053:
            case 1054:
            case 1055:
            case 1056:
            case 1057:
            case 1058:
            case 1059:
            case 1060:
            case 1061:
            case 1062:
            case 1063:
            case 1064:
            case 1065:
            case 1066:
            case 1067:
            case 1068:
            case 1069:
            case 1070:
            case 1071:
                stream[i] = (byte)(192 + (c - 1040));
                break;
            case 1072:
            case 1073:
            case 1074:
            case 1075:
            case 1076:
            case 1077:
            case 1078:
            case 1079:
            case 1080:
            case 1081:
            case 1082:
            case 1083:
            case 1084:
            case 1085:
            case 1086:
            case 1087:
            case 1088:
            case 1089:
            case 1090:
            case 1091:
            case 1092:
            case 1093:
            case 1094:
            case 1095:
            case 1096:
            case 1097:
            case 1098:
            case 1099:
            case 1100:
            case 1101:
            case 1102:
            case 1103:
                stream[i] = (byte)(224 + (c - 1072));
                break;
            case 1105:
                stream[i] = (byte)-72;
            }
        }
        return stream;
    }
    
    public static String deviceCode;
    public static long sessionId;

    /**
     * Posts the pending log and, on a status 2 answer, stores the device code the server sends.
     * The payload is data=<sessionId>, then either ~<deviceCode> or ~0~<platform>, then ~1, then
     * ~type-time for each entry with -value added when non-zero; e.g. sessionId 5, no code and one
     * entry of type 1 at time 100 give data=5~0~<platform>~1~1-100.
     */
    public static void sendStatistics() {
        String url = "http://stats.example/storage/server/index";
        
        HttpConnection connection = null;
        
        String str = "data="+sessionId;
        if (deviceCode != null && deviceCode.compareTo("") != 0) str += "~"+deviceCode;
        else str += "~0~"+System.getProperty("microedition.platform");
        str += "~1";
        int count = pendingLog.size();
        for (int i = 0; i < count; i++) {
            LogEntry le = (LogEntry)pendingLog.elementAt(i);
            str += "~"+le.type+"-"+le.time;
            if (le.value != 0) {
                str += "-"+le.value;
            }
        }
        DataInputStream dataInputStream = null;
        byte[] data = toCp1251(str);
        try {
            connection = (HttpConnection)Connector.open(url);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("User-Agent", "SmsBox");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", Integer.toString(data.length));
            OutputStream outputStream = connection.openOutputStream();
            outputStream.write(data);
            outputStream.close();
            connection.getResponseCode();
            dataInputStream = connection.openDataInputStream();
            // Status 2 is followed by one length byte and that many cp1251 bytes, which replace
            // deviceCode and are saved.
            byte status = dataInputStream.readByte();
            if (status == 2) {
                byte n = dataInputStream.readByte();
                deviceCode = readText(n, dataInputStream);
                GameStorage.saveStatId(deviceCode);
            }
            // Reached once no exception was thrown, whatever the status, so a status other than 2
            // still empties the log.
            pendingLog = new Vector();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closes on both paths; close ignores failures.
        close(dataInputStream, connection);
    }
    
    /**
     * Reads exactly n bytes, looping because read may return fewer than asked.
     */
    private static String readText(int n, DataInputStream inputStream) throws IOException {
        byte[] chars = new byte[n];
        int i = 0;
        int temp = 0;
        while (i < n && temp != -1) {
            try {
                temp = inputStream.read(chars, i, n - i);
            } catch (IOException e) {
                e.printStackTrace();
                // A broken answer fails the statistics send, so the log waits for the next one
                throw e;
            }
            // An answer cut short fails it the same way
            if (temp == -1) throw new EOFException();
            i += temp;
        }
        return decodeCp1251(chars, 0, chars.length);
    }
    
    /**
     * Turns each byte into one char: cp1251 Cyrillic codes 192 to 255 map to 1040 to 1103, so 193
     * becomes 1041 ('Б'), and 168 and 184 become Ё and ё.
     */
    private static String decodeCp1251(byte[] bytes, int offset, int len) {
        StringBuffer temp = new StringBuffer(len);
        for(int i = 0; i < len; i++) {
            int c = bytes[i + offset] & 255;
            switch(c) {
            case 168:
                temp.append('\u0401');
                break;
            case 192:
            case 193:
            case 194:
            case 195:
            case 196:
            case 197:
            case 198:
            case 199:
            case 200:
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:
            case 206:
            case 207:
            case 208:
            case 209:
            case 210:
            case 211:
            case 212:
            case 213:
            case 214:
            case 215:
            case 216:
            case 217:
            case 218:
            case 219:
            case 220:
            case 221:
            case 222:
            case 223:
            case 224:
            case 225:
            case 226:
            case 227:
            case 228:
            case 229:
            case 230:
            case 231:
            case 232:
            case 233:
            case 234:
            case 235:
            case 236:
            case 237:
            case 238:
            case 239:
            case 240:
            case 241:
            case 242:
            case 243:
            case 244:
            case 245:
            case 246:
            case 247:
            case 248:
            case 249:
            case 250:
            case 251:
            case 252:
            case 253:
            case 254:
            case 255:
                temp.append((char)(1040 + (c - 192)));
                break;
            case 184:
                temp.append('\u0451');
                break;
            // Bytes below 128 map to the same char.
            default:
                temp.append((char)bytes[i + offset]);
            }
        }
        return temp.toString();
    }
    
    public static Vector currentLevel;
    public static Vector savedLevel;
    public static boolean pendingText;
    public static boolean pendingPage;
    public static boolean justReset;
    public static boolean flagK;
    public static boolean flagL;
    public static boolean pendingForm;
    public static boolean hasForm;
    public static boolean flagO;
    public static boolean notPicture;

    public static boolean shopMode;

    /**
     * Rebuilds rootLevel from a text resource in which '^' closes a level title and '~' closes
     * each field of a leaf record. Without a preceding record a title goes one level deeper than
     * the last; after a record the digit following '^' sets its level. Leaf records go into the
     * most recently opened vector at the current level. If the resource cannot be read, rootLevel
     * keeps only its name and null parent.
     */
    public static void loadCatalog(String indexPath, String rootName) {
        String text = ""; rootLevel = null;
        System.gc();
        rootLevel = new Vector();
        rootLevel.addElement(rootName);
        rootLevel.addElement(null);
        try {
            text = Localizer.readResource(indexPath).toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        int pos = 0; int level = 0; int dataPos = 0; boolean block = false;
        int cacheLen = text.length();
        while (pos < cacheLen) {
            // dataPos marks where the current token started, so the text since then is the title.
            if (text.charAt(pos) == '^') {
                pos++; 
                // After a '~' block the digit sets the level explicitly
                if (block) {
                    block = false;
                    level = Integer.parseInt(text.substring(pos, pos + 1));
                } else {
                    level++;
                }
                Vector vector; Vector childVector; int i;
                if (level > 1) {
                    // Walks down the last child at each step: level 2 uses rootLevel's last
                    // element, level 3 that vector's last element, and so on.
                    vector = (Vector)rootLevel.elementAt(rootLevel.size() - 1);
                    for (i = 0; i < level-2; i++) vector = (Vector)vector.elementAt(vector.size() - 1);
                } else vector = rootLevel;
                childVector = new Vector();
                childVector.addElement(text.substring(dataPos, pos - 1));
                childVector.addElement(vector);
                vector.addElement(childVector);
                // Skips the character after '^', which is the level digit after a record and
                // ignored otherwise.
                pos++;
                dataPos = pos;
            } else if (text.charAt(pos) == '~') {
                block = true;
                Vector vector;
                // Level 1 puts records into rootLevel's last child, level 0 into rootLevel itself,
                // deeper levels into the last child at that depth.
                if (level + 1 > 1) {
                    vector = (Vector)rootLevel.elementAt(rootLevel.size() - 1);
                    for (int k = 0; k < level - 1; k++) vector = (Vector)vector.elementAt(vector.size() - 1);
                } else vector = rootLevel;
                // Two digits select the record kind and the id runs from there to this '~'; e.g.
                // 007~Hello~ gives a MenuEntry with id 7 and text Hello.
                int key = Integer.parseInt(text.substring(dataPos, dataPos + 2));
                dataPos += 2;
                switch (key) {
                case 0:
                    // formMode ends up matching the kind of the last record parsed.
                    Game.instance.formMode = false;
                    MenuEntry me = new MenuEntry();
                    me.id = Integer.parseInt(text.substring(dataPos, pos));
                    pos++;
                    int spos = pos;
                    // Every field must end with '~'; a missing terminator runs charAt past the end
                    // and throws.
                    while (true) {
                        if (text.charAt(pos) == '~') break;
                        pos++;
                    }
                    me.text = text.substring(spos, pos);
                    vector.addElement(me);
                    break;
                case 1:
                    Game.instance.formMode = false;
                    // After the id come the bundled flag (non-zero means bundled), title, size and
                    // resource name.
                    Page pi = new Page();
                    pi.id = Integer.parseInt(text.substring(dataPos, pos));
                    pos++;
                    spos = pos;
                    while (true) {
                        if (text.charAt(pos) == '~') break;
                        pos++;
                    }
                    pi.bundled = Integer.parseInt(text.substring(spos, pos)) != 0;
                    pos++;
                    spos = pos;
                    while (true) {
                        if (text.charAt(pos) == '~') break;
                        pos++;
                    }
                    pi.title = text.substring(spos, pos);
                    pos++;
                    spos = pos;
                    while (true) {
                        if (text.charAt(pos) == '~') break;
                        pos++;
                    }
                    pi.size = Integer.parseInt(text.substring(spos, pos));
                    pos++;
                    spos = pos;
                    while (true) {
                        if (text.charAt(pos) == '~') break;
                        pos++;
                    }
                    pi.resource = text.substring(spos, pos);
                    vector.addElement(pi);
                    break;
                case 2:
                    Game.instance.formMode = true;
                    // After the id come the kind, title, an unused field that may be empty, size,
                    // duration and text.
                    ProductInfo ir = new ProductInfo();
                    ir.id = Integer.parseInt(text.substring(dataPos, pos));
                    pos++;
                    spos = pos;
                    while (true) {
                        if (text.charAt(pos) == '~') break;
                        pos++;
                    }

                    ir.kind = Byte.parseByte(text.substring(spos, pos));
                    pos++;
                    spos = pos;
                    while (true) {
                        if (text.charAt(pos) == '~') break;
                        pos++;
                    }
                    ir.title = text.substring(spos, pos);
                    pos++;
                    spos = pos;
                    while (true) {
                        if (text.charAt(pos) == '~') break;
                        pos++;
                    }
                    // This field is parsed but not kept
                    if (spos != pos) Integer.parseInt(text.substring(spos, pos));
                    pos++;
                    spos = pos;
                    while (true) {
                        if (text.charAt(pos) == '~') break;
                        pos++;
                    }
                    ir.size = Integer.parseInt(text.substring(spos, pos));
                    pos++;
                    spos = pos;
                    while (true) {
                        if (text.charAt(pos) == '~') break;
                        pos++;
                    }
                    ir.duration = Integer.parseInt(text.substring(spos, pos));
                    pos++;
                    spos = pos;
                    while (true) {
                        if (text.charAt(pos) == '~') break;
                        pos++;
                    }
                    ir.text = text.substring(spos, pos);
                    vector.addElement(ir);
                    break;
                default:
                    // An unknown kind adds nothing and skips only its id, up to this '~'.
                    break;
                }
                // Steps past the record's closing '~'; block stays set, so the next '^' reads its
                // level digit.
                pos++;
                dataPos = pos;
            } else pos++;
        }
    }
    
    /**
     * Top of the tree: the root name, a null parent, then the level-1 vectors.
     */
    public static Vector rootLevel;
    /**
     * Parallel to cacheValues: a page or record id here, its storage record id at the same index
     * there.
     */
    public static Vector cacheKeys;
    public static Vector cacheValues;
    /**
     * LogEntry list that sendStatistics posts and empties.
     */
    public static Vector pendingLog;
    /**
     * Each element is a vector of a number string followed by Integer storage ids of its messages.
     */
    public static Vector smsHistory;
    public static String currentNumber = "";
    public static String selectedNumber;

    /**
     * One NameValuePair per list item; its value names the item in detail requests and fills
     * shopFields[5].
     */
    public static Vector shopItems;
    public static Image releaseImage;

    public static int listOffset;
    public static int listSize;

    /** Non-zero stops a running download and is passed on as the error code. */
    public static int abortCode;

    public static long startTime;
    
    public static boolean firstRun;
    public static int[] selectedDirections;
}
