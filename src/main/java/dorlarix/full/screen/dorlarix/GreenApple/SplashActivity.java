/*
 * Shows a splash screen that, when the device is online, settles the user's ad consent, loads an
 * interstitial ad and then opens Start_Activity. onCreate asks the consent SDK for the status. For
 * requests in the EEA or from an unknown location, a personalized or non-personalized status is
 * saved in the "pref_ads" preferences as ads_const 0 or 1, and an unknown status opens a consent
 * dialog whose buttons save the same key. Each outcome then reaches ContinueAdsProcess, which
 * starts a timeout and calls LoadAd. Offline devices skip ads and go home after 3 seconds. The
 * load, failure and timeout callbacks share the Ad_Show flag, so whichever navigates first clears
 * it and the rest do nothing.
 */
package dorlarix.full.screen.dorlarix.GreenApple;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import dorlarix.full.screen.dorlarix.R;

public class SplashActivity extends Activity {

    /**
     * Used only to derive the 15000 ms fallback delay in ContinueAdsProcess; nothing waits this
     * long by itself.
     */
    private final int SPLASH_DISPLAY_LENGTH = 5000;
    /**
     * 0 requests personalized ads and 1 non-personalized ones; it mirrors the "ads_const"
     * preference key.
     */
    int ads_const;
    SharedPreferences spref;
    SharedPreferences.Editor editor;
    private Context mContext;
    AdRequest interstitial_adRequest;
    public InterstitialAd interstitialAd;
    ProgressBar progressBar;
    /**
     * True from the start of LoadAd until the first navigation; HomeScreen,
     * HomeScreenWithoutFinish and onAdLoaded clear it, so later timers and callbacks become
     * no-ops.
     */
    boolean Ad_Show = false;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the status bar translucent so the splash layout can draw behind it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.splashactivity);

        spref = getSharedPreferences("pref_ads", Context.MODE_PRIVATE);
        editor = spref.edit();
        mContext = this;
        // Defaults to 0, meaning personalized, when nothing is saved yet; LoadAd reads the key
        // again because the consent flow may change it.
        ads_const = spref.getInt("ads_const", 0);
        progressBar = findViewById(R.id.progBar);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.MULTIPLY);
        if (isOnline()) {
            ConsentInformation consentInformation = ConsentInformation.getInstance(SplashActivity.this);
            String[] publisherIds = {"pub-0000000000000000"};
            consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                    // User's consent status successfully updated.
                    ConsentInformation consentInformation = ConsentInformation.getInstance(SplashActivity.this);
                    // Outside the EEA no choice is saved, so LoadAd uses the last stored
                    // ads_const, or 0 by default.
                    Boolean inEuropeanUnion = consentInformation.isRequestLocationInEeaOrUnknown();
                    if (inEuropeanUnion) {
                        if (consentStatus == ConsentStatus.PERSONALIZED) {
                            editor.putInt("ads_const", 0);
                            // The choice must be stored before ContinueAdsProcess, because LoadAd
                            // reads it back from preferences rather than taking it as a parameter.
                            editor.commit();
                            ContinueAdsProcess();
                        } else if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                            editor.putInt("ads_const", 1);
                            editor.commit();
                            ContinueAdsProcess();
                        } else if (consentStatus == ConsentStatus.UNKNOWN) {
                            // No choice stored yet: ask the user for consent.
                            showdailog();
                        }
                    } else {

                        ContinueAdsProcess();
                    }
                }

                // If the consent lookup fails, ads are still loaded using the last saved
                // ads_const.
                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription) {
                    // User's consent status failed to update.

                    ContinueAdsProcess();
                }
            });
        } else {
            // With no network there is no consent check and no ad.
            ContinueWithoutAdsProcess();
        }


    }


    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network counts as offline; a network that is still connecting counts as
        // online.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    private void showdailog() {

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.consent_form_greenapple);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Neither touching outside nor back can dismiss the dialog, so the flow only continues
        // through the yes or no buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        LinearLayout layout_yes = dialog.findViewById(R.id.lin_yes);
        LinearLayout layout_no = dialog.findViewById(R.id.lin_no);
        TextView txt_privacy = dialog.findViewById(R.id.txt_privacy);

        String privacyPolicyUrl = "https://privacy-policy.example/";

        txt_privacy.setText(Html.fromHtml("<a href='" + privacyPolicyUrl + "'>Learn how our partners will collect and use data under our Privacy Policy and Advertiser Privacy Policy .</a>"));
        // The tap is handled by this listener, which opens the in-app PrivacyPolicy screen.
        txt_privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SplashActivity.this, PrivacyPolicy.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        layout_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Yes stores 0, so LoadAd sends a plain personalized request.
                editor.putInt("ads_const", 0);
                editor.commit();
                dialog.dismiss();
                progressBar.setVisibility(View.VISIBLE);
                ContinueAdsProcess();
            }
        });
        layout_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No stores 1, so LoadAd adds the non-personalized extra.
                editor.putInt("ads_const", 1);
                editor.commit();
                dialog.dismiss();
                progressBar.setVisibility(View.VISIBLE);
                ContinueAdsProcess();
            }
        });
        dialog.show();
    }

    private void LoadAd() {

        ads_const = spref.getInt("ads_const", 0);
        Bundle extras = new Bundle();
        // The AdMob "npa" extra asks for non-personalized ads; it is attached only when ads_const
        // is 1.
        extras.putString("npa", "1");
        if (ads_const == 1) {
            interstitial_adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras).build();

        } else {
            interstitial_adRequest = new AdRequest.Builder()
                    .build();

        }
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(GreenApple_Const.INTRESTITIAL_AD_PUB_ID);
        interstitialAd.loadAd(interstitial_adRequest);
        // Set before the listener is attached; the load runs asynchronously, so the callbacks only
        // fire later.
        Ad_Show = true;
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Start_Activity opens first and the splash is kept, then the ad is shown on top.
                // The splash finishes in onAdClosed, so closing the ad reveals the home screen.
                if (interstitialAd.isLoaded() && Ad_Show) {
                    HomeScreenWithoutFinish();
                    Ad_Show = false;
                    interstitialAd.show();
                    overridePendingTransition(0, 0);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {

                // After a failed load, waits 3000 ms and then goes home unless the timeout has
                // already navigated and cleared Ad_Show.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (Ad_Show) {
                            HomeScreen();
                        }
                    }
                }, 3000);

            }

            @Override
            public void onAdClosed() {

                // Only the splash finishes here; Start_Activity was already started in onAdLoaded.
                SplashActivity.this.finish();


            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();

            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();

            }
        });
    }

    public void ContinueAdsProcess() {


        // Fallback timeout of 20000 - SPLASH_DISPLAY_LENGTH = 15000 ms. If the ad has neither
        // loaded nor failed by then, the user goes home anyway.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (Ad_Show) {
                    HomeScreen();
                }
            }
        }, 20000 - SPLASH_DISPLAY_LENGTH);


        // The timeout is posted before the request starts. If the ad has neither loaded nor failed
        // after 15000 ms, Ad_Show is still true and HomeScreen runs.
        LoadAd();


    }

    public void ContinueWithoutAdsProcess() {


        // Offline path: goes home after a fixed 3000 ms with no flag check, since no ad callbacks
        // exist.
        new Handler().postDelayed(new Runnable() {
            public void run() {

                HomeScreen();
            }
        }, 3000);

    }


    /**
     * Used when an ad is about to cover the screen; the splash stays alive until the ad closes.
     */
    public void HomeScreenWithoutFinish() {
        Ad_Show = false;
        Intent mainIntent = new Intent(SplashActivity.this, Start_Activity.class);
        startActivity(mainIntent);
    }

    /**
     * Used when no ad will be shown; clears Ad_Show so that any pending timer does nothing, then
     * removes the splash.
     */
    public void HomeScreen() {

        Ad_Show = false;
        Intent mainIntent = new Intent(SplashActivity.this, Start_Activity.class);
        startActivity(mainIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back on the splash ends the whole app rather than only this screen.
        ExitApp();
    }

    public void ExitApp() {
        // Sends the task to the background, finishes the splash, then ends the process.
        moveTaskToBack(true);
        finish();
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

}
