/*
 * Drives the screenshot overlay from one switch and two recording buttons. Turning the switch on
 * asks the system for screen capture. On approval the result goes to Singelton, threads waiting on
 * its shared lock are woken, the global flag is set and MyJobIntentService is queued. Turning the
 * switch off, and pressing either recording button, each send MyService one boolean extra as a
 * command. While the activity is resumed, the switch mirrors PersistentFlags and is refreshed on
 * every local "send" broadcast.
 */
package dorlarix.full.screen.dorlarix;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Switch;

/**
 * Turns the floating screenshot on (after the screen-capture permission) or off, and starts or
 * stops a screen recording.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * onActivityResult ignores any result that does not carry this code.
     */
    private static final int REQUEST_SCREENSHOT = 1;

    MediaProjectionManager mediaProjectionManager;
    Switch switch_screenshot;

    // The services and DisplayNotification broadcast "send" after each flag change.
    BroadcastReceiver flagsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch_screenshot.setChecked(PersistentFlags.getGlobalflag());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Stores the manager in Singelton so code outside this activity can reach it.
        Singelton.putmanger(mediaProjectionManager);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Storage and microphone permissions are requested at runtime only from Android 6.0
            // on; this class does not read the answer.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 0);
        }

        switch_screenshot = findViewById(R.id.switch_screenshot);
        switch_screenshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isChecked already holds the new state when the click listener runs.
                if (switch_screenshot.isChecked()) {
                    // The switch stays checked while the system dialog is open; onActivityResult
                    // unchecks it if the request is refused.
                    startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), REQUEST_SCREENSHOT);
                } else {
                    // Switching off sends a "destroy" command instead of stopping the service, so
                    // MyService clears its flags and stops itself.
                    startService(new Intent(MainActivity.this, MyService.class).putExtra("destroy", true));
                }
            }
        });
        findViewById(R.id.btn_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startService(new Intent(MainActivity.this, MyService.class).putExtra("startRecording", true));
            }
        });
        findViewById(R.id.btn_stop_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startService(new Intent(MainActivity.this, MyService.class).putExtra("stopRecording", true));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on resume because any broadcast sent while the activity was paused was
        // missed.
        switch_screenshot.setChecked(PersistentFlags.getGlobalflag());
        LocalBroadcastManager.getInstance(this).registerReceiver(flagsReceiver, new IntentFilter("send"));
    }

    @Override
    protected void onPause() {
        // Unregistering here pairs with the registration in onResume, so the receiver never
        // touches the switch while the activity is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(flagsReceiver);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_SCREENSHOT)
            return;
        if (resultCode == RESULT_OK) {
            // The grant is stored before notifyAll, so a thread that wakes up already finds it.
            Singelton.setScreenshotPermission(data);
            // MyJobIntentService waits on this lock for the permission.
            synchronized (Singelton.sharedLock) {
                Singelton.sharedLock.notifyAll();
            }
            PersistentFlags.setGlobalflag(true);
            MyJobIntentService.enqueueWork(this, new Intent());
        } else {
            // A refused or cancelled dialog unchecks the switch, so it does not show the overlay
            // as on.
            switch_screenshot.setChecked(false);
        }
    }
}
