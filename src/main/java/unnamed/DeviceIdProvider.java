package unnamed;

import android.content.Context;
import android.provider.Settings;

/**
 * Keeps book keys bound to this device: a key is stored encrypted with the device's own password
 * and read back from that stored form (the tag).
 */
public class DeviceIdProvider {

    private final Context context;

    public DeviceIdProvider(Context context) {
        this.context = context;
    }

    /**
     * Uses the context passed in, not the one held by this object.
     */
    public String getDevicePassword(Context context) {
        // ANDROID_ID followed by the package name. If either changes, the password changes and
        // stored tags decrypt to "".
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + context.getPackageName();
    }

    public String encrypt(String text, String password) {
        return CryptoUtils.encrypt(text, password);
    }

    public String encrypt(String text) {
        return encrypt(text, getDevicePassword(context));
    }

    /** The book key that HoldBook.encryptBookId stored as the tag; "" for a book without one. */
    public String deriveKey(String tag) {
        // A null or empty tag gives "" without any attempt to decrypt.
        if (tag == null || tag.isEmpty())
            return "";
        return CryptoUtils.decrypt(tag, getDevicePassword(context));
    }

    public String getPdfPassword(String tag) {
        return deriveKey(tag);
    }
}
