package jp.zallalix.android.birthday.iap;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Verifies the signature that the store puts on purchase data.
 */
public class Security {
    private static final String TAG = "IABUtil/Security";

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * The app's public licence key from the store console. It is not part of this source, so every
     * purchase that needs the check is refused.
     */
    public static final String BASE_64_ENCODED_PUBLIC_KEY = "";

    /**
     * True only when signature is a valid signature of signedData made with the key's pair. An
     * empty key, data or signature, or a key that does not parse, gives false.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey)
                || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
                    .generatePublic(new X509EncodedKeySpec(decodedKey));
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }
}
