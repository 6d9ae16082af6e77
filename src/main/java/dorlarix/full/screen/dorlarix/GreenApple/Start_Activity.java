/*
 * Sets up two buttons, each starting another activity without finishing this one, so Back returns
 * here. btn_start opens MainActivity and btn_change_consent opens ChangeConsent_Activity.
 */
package dorlarix.full.screen.dorlarix.GreenApple;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import dorlarix.full.screen.dorlarix.MainActivity;
import dorlarix.full.screen.dorlarix.R;

/**
 * Home after the splash: Start opens the app's main screen, the other button the consent choice.
 */
public class Start_Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Start_Activity.this is the Intent's context, because plain this is the click
                // listener here.
                startActivity(new Intent(Start_Activity.this, MainActivity.class));
            }
        });
        findViewById(R.id.btn_change_consent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Start_Activity.this, ChangeConsent_Activity.class));
            }
        });
    }
}
