/*
 * Loads the address from the privacy_policy_url string resource into the layout's WebView once,
 * when the activity is created; the page has no other controls.
 */
package dorlarix.full.screen.dorlarix.GreenApple;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import dorlarix.full.screen.dorlarix.R;

/**
 * Shows the privacy policy page.
 */
public class PrivacyPolicy extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        WebView webview = findViewById(R.id.webview);
        webview.loadUrl(getString(R.string.privacy_policy_url));
    }
}
