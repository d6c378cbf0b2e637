/*
 * Holds the app's global state as public statics that any class reads and writes directly: channel
 * ids, review and tourist flags, device and user ids, media URLs and the VIP flag. Nothing here is
 * synchronised or saved, so every value starts from these defaults when the process starts.
 */
package configs;

import com.zm.module_common.BuildConfig;

/**
 * App-wide values. Java statics, so the Kotlin callers can use isVip both as a field and through
 * isVip()/setVip().
 */
public class Constants {
    /** Distribution channel; not one of FKUtils' trial channels (ww00002/ww00004), so getFKTry is false. */
    public static final String CHANNEL = "ww00001";
    /** Channel id whose last five digits (above 100) let FKUtils.isShowDressTab show the dress tab. */
    public static final String QID = "ww10001";
    /** true = app-store review build. */
    public static boolean DYNC_REVIEW_STATE = false;
    public static boolean IS_PASS_SPLASH = false;
    public static boolean IS_TOURIST = true;
    public static String PACKAGE_NAME = BuildConfig.APPLICATION_ID;
    /** Device id, set by MyApplication. */
    public static String UDI = "";
    public static int UID = 0;
    public static String VERSION = "";
    public static boolean canShow = false;
    public static String coverImgUrl = "";
    public static String videoUrl = "";
    public static boolean currentIsNormalPage = true;
    public static boolean isVip = false;
    public static String vipTime = null;

    /**
     * Both accessors only wrap the public isVip field, so a write through either one is seen at
     * once by the other.
     */
    public static boolean isVip() {
        return isVip;
    }

    public static void setVip(boolean vip) {
        isVip = vip;
    }
}
