package cybetor.viddownloader;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

/**
 * Listens to the platform fingerprint sensor from start() until release() and passes what it
 * reports to the callback.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHelper {
    private final Activity activity;
    private final FingerprintManager fingerprintManager;
    private final FingerprintListeners.FingerprintCallback callback;
    private CancellationSignal cancellationSignal;

    private FingerprintHelper(Activity activity, FingerprintListeners.FingerprintCallback callback) {
        this.activity = activity;
        this.fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
        this.callback = callback;
    }

    public static FingerprintHelper create(Activity activity, FingerprintListeners.FingerprintCallback callback) {
        return new FingerprintHelper(activity, callback);
    }

    /**
     * True when the device has a sensor and at least one enrolled finger.
     */
    public boolean isAvailable(Context context) {
        FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }

    public void start() {
        if (!isAvailable(activity)) return;
        cancellationSignal = new CancellationSignal();
        callback.onScanStart();
        fingerprintManager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                callback.onSuccess(result.getCryptoObject());
            }

            @Override
            public void onAuthenticationFailed() {
                callback.onFailure();
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) callback.onCancel();
                else callback.onError(errorCode, String.valueOf(errString));
            }
        }, null);
    }

    public void release() {
        if (cancellationSignal != null) cancellationSignal.cancel();
        cancellationSignal = null;
    }
}
