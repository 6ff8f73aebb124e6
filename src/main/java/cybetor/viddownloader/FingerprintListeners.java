package cybetor.viddownloader;

import android.hardware.fingerprint.FingerprintManager;

public class FingerprintListeners {

    /**
     * Told by FingerprintHelper what the sensor reports.
     */
    public interface FingerprintCallback {
        void onSuccess(FingerprintManager.CryptoObject cryptoObject);

        void onFailure();

        void onCancel();

        void onScanStart();

        void onError(int errMsgId, String subMsg);
    }
}
