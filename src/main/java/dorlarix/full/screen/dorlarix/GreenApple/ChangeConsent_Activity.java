/*
 * Checks through the ads consent library whether the request location is in the EEA or unknown,
 * and stores an ad consent flag under "ads_const" in the "pref_ads" preferences. Outside the EEA
 * the flag is set to 0 without asking. Inside it, a dialog asks the user; yes stores 0, no stores
 * 1, and either choice closes the activity. If the lookup fails, only the error text is shown and
 * nothing is stored.
 */
package dorlarix.full.screen.dorlarix.GreenApple;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import dorlarix.full.screen.dorlarix.R;

public class ChangeConsent_Activity extends AppCompatActivity {


    TextView txtConcent;
    SharedPreferences spref;
    SharedPreferences.Editor editor;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_consent);

        // The one editor is shared by the update listener and both dialog buttons, so every write
        // goes to the same "pref_ads" file.
        spref = getSharedPreferences("pref_ads",MODE_PRIVATE);
        editor = spref.edit();
        txtConcent = findViewById(R.id.txtConcent);
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {"pub-0000000000000000"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {

                // "OrUnknown" means a location the library cannot place is handled as EEA, so
                // those users also see the dialog.
                boolean inEEA = ConsentInformation.getInstance(getBaseContext()).isRequestLocationInEeaOrUnknown();
                if (inEEA){
                    txtConcent.setText("You are in EEA Country ");
                    showdailog();
                }else {
                    txtConcent.setText("You are not in EEA Country ");
                    // Same value the yes button stores, so users outside the EEA are treated as
                    // having consented; commit writes synchronously before the callback returns.
                    editor.putInt("ads_const", 0);
                    editor.commit();
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // On failure any earlier "ads_const" value stays as it was.
                txtConcent.setText("Could not check your consent status: " + errorDescription);
            }
        });

    }


    private void showdailog() {
        // ask the user for ad consent and store the choice under "ads_const"
        final Dialog dialog = new Dialog(ChangeConsent_Activity.this);
        dialog.setContentView(R.layout.consent_form_greenapple);
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Outside touches no longer dismiss it; a dialog stays cancelable with the back key by
        // default, which closes it without storing a choice.
        dialog.setCanceledOnTouchOutside(false);

        LinearLayout lin_yes = dialog.findViewById(R.id.lin_yes);
        LinearLayout lin_no = dialog.findViewById(R.id.lin_no);
        TextView txt_privacy = dialog.findViewById(R.id.txt_privacy);
        txt_privacy.setText(Html.fromHtml( "<a href='"+"https://privacy.example/policy"+"'>Learn how our partners will collect and use data under our Privacy Policy and Advertiser Privacy Policy" + " ." +"</a>"));

        // Tapping the text opens the in-app PrivacyPolicy screen while the dialog stays open
        // underneath.
        txt_privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChangeConsent_Activity.this, PrivacyPolicy.class);
                // If a PrivacyPolicy screen already sits in the task, the screens above it are
                // cleared instead of stacking another copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        lin_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putInt("ads_const",0);
                editor.commit();
                dialog.dismiss();
                finish();
            }
        });

        lin_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1 marks a refusal, the only path that stores a non-zero value.
                editor.putInt("ads_const",1);
                editor.commit();
                dialog.dismiss();
                finish();

            }
        });
        dialog.show();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
