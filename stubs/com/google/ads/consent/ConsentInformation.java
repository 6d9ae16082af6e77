// Stand-in for the consent SDK's ConsentInformation: there is no consent server, so an update
// answers through the main looper with status UNKNOWN from an unknown location, which counts as the
// EEA. Only a test's own call to the setters changes that.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static ConsentInformation instance;

    private final Context appContext;
    private ConsentStatus consentStatus = ConsentStatus.UNKNOWN;
    private Boolean inEea = null;

    private ConsentInformation(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new ConsentInformation(appContext);
        }
        return instance;
    }

    /**
     * Never calls onFailedToUpdateConsentInfo and ignores the ids, unlike the SDK, which asks its
     * server.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(consentStatus);
            }
        });
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return inEea == null || inEea;
    }

    public void setConsentStatus(ConsentStatus status) {
        consentStatus = status;
    }

    public void setRequestLocationInEea(Boolean inEea) {
        this.inEea = inEea;
    }
}
