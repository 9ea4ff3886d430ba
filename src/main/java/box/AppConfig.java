/*
 * Reads the MIDlet's application properties once into static fields that the rest of the program
 * reads directly. Text properties go through Localizer.decode, and a field is set to null when
 * decoding throws. Numbered release entries are collected into two parallel vectors. The
 * configured flag is true only when a short number, a payment text and at least one release are
 * all present. loadAppProperties must run before getReleaseName, getReleaseCode or
 * getReleaseCount, because the vectors are created only there.
 */
package box;

import engine.Localizer;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

final class AppConfig {
    public static String shopUrl;
    public static String releaseId;
    public static String urlPartnerId;
    public static String urlPrefix;
    public static String midletName;
    public static String paymentText;
    public static String paymentTextSound;
    public static String wapLinkName;
    public static String wapLinkCard;
    public static String friendSms;
    public static String code;
    public static String serviceCode;
    public static String shortNumber;
    public static String shortNumberSound;
    public static String partnerPrefix;
    public static boolean configured;
    public static String trurl, trurl2, votk;

    public static final void loadAppProperties(MIDlet midlet) {
        shopUrl = midlet.getAppProperty("Shop-URL");
        releaseId = midlet.getAppProperty("Shop-ReleaseId");

        urlPartnerId = midlet.getAppProperty("Shop-URLPartnerId");
        urlPrefix = midlet.getAppProperty("Shop-URLPrefix");
        midlet.getAppProperty("ProviderID");

        midletName = midlet.getAppProperty("MIDlet-Name");

        try {
            friendSms = Localizer.decode(midlet.getAppProperty("FriendSMS"));
        } catch (Exception e) {
            friendSms = null;
        }

        String s;
        // WapLinkName is read indirectly: its value names a second property, whose value becomes
        // wapLinkName. When WapLinkName is absent, the field keeps whatever it held before.
        if ((s = midlet.getAppProperty("WapLinkName")) != null) {
            wapLinkName = midlet.getAppProperty(s);
        }

        try {
            paymentText = Localizer.decode(midlet.getAppProperty("Payment-Text"));
        } catch (Exception e) {
            paymentText = null;
        }

        try {
            wapLinkCard = Localizer.decode(midlet.getAppProperty("WapLinkCard"));
        } catch (Exception e) {
            wapLinkCard = null;
        }

        code = midlet.getAppProperty("Code");
        shortNumber = midlet.getAppProperty("Short-Number");
        shortNumberSound = midlet.getAppProperty("Short-Number-Sound");
        serviceCode = midlet.getAppProperty("Service-Code");
        partnerPrefix = midlet.getAppProperty("Partner-Prefix");

        // Releases must load before configured is computed, because getReleaseCount reads the
        // vectors that loadReleases creates; paymentTextSound is read afterwards and has no effect
        // on configured.
        loadReleases(midlet);

        configured = (shortNumber != null && paymentText != null &&
                      getReleaseCount() > 0);

        try {
            paymentTextSound = Localizer.decode(midlet.getAppProperty("Payment-Text-Sound"));
        } catch (Exception e) {
            paymentTextSound = null;
        }

        trurl = midlet.getAppProperty("Trurl");
        trurl2 = midlet.getAppProperty("Trurl2");
        votk = midlet.getAppProperty("Votk");
    }

    /**
     * Scans Release-Name-1/Release-Code-1, then -2 and so on, stopping at the first index where
     * either decoded value is null or anything throws. For example, names 1..3 with codes 1..2
     * give two releases. Pairs added before the stop are kept, and fresh vectors mean a repeated
     * load does not duplicate entries.
     */
    private static final void loadReleases(MIDlet midlet) {
        releaseNames = new Vector();
        releaseCodes = new Vector();
        int index = 1;
        try {
            while (true) {
                String releaseName = Localizer.decode(midlet.getAppProperty(
                        "Release-Name-" + String.valueOf(index)));
                String releaseCode = Localizer.decode(midlet.getAppProperty(
                        "Release-Code-" + String.valueOf(index)));
                if (releaseName == null || releaseCode == null) {
                    return;
                }
                releaseNames.addElement(releaseName);
                releaseCodes.addElement(releaseCode);
                ++index;
            }
        } catch (Throwable t) {
        }
    }

    /**
     * The index is zero-based, so descriptor entry Release-Name-N is index N-1; an index outside
     * 0..getReleaseCount()-1 makes Vector throw ArrayIndexOutOfBoundsException.
     */
    public static final String getReleaseName(int index) {
        return (String) releaseNames.elementAt(index);
    }

    public static final String getReleaseCode(int index) {
        return (String) releaseCodes.elementAt(index);
    }

    public static final int getReleaseCount() {
        return releaseNames.size();
    }

    /**
     * Both vectors always grow together in loadReleases, so element i of each belongs to the same
     * release and their sizes match.
     */
    private static Vector releaseNames;
    private static Vector releaseCodes;
}
