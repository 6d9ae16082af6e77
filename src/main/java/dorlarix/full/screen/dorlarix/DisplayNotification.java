/*
 * Runnable that updates a shared visible flag in PersistentFlags and sends a local "send"
 * broadcast when the flag changes. The int constructor sets the flag to true and broadcasts, while
 * the Boolean one only stores its arguments and leaves localflag at 0. run() writes a log line
 * whose tag depends on localflag. cancelNotification sets the flag to false, broadcasts and
 * cancels notification ID 9909.
 */
package dorlarix.full.screen.dorlarix;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class DisplayNotification implements Runnable {
    private static final int NOTIFICATION_ID = 9909;
    private Boolean shouldStartRecording = false;
    NotificationManager mNotificationManager;
    private int localflag;
    Context mContext;

    public DisplayNotification(Context context, int flag) {
        // The flag is set before the broadcast, so a listener reading PersistentFlags on receipt
        // sees the new value.
        PersistentFlags.setNotificatonisvisible(true);
        sendBroadcast();
        mContext = context;
        localflag = flag;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Log.d("peda:","received"+flag);


    }

    public DisplayNotification(Context context, Boolean flag) {
        mContext = context;
        shouldStartRecording = flag;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Log.d("peda:","received"+flag);

    }


    @Override
    public void run() {
        makeNotification(mContext);
    }

    private void makeNotification(Context context) {
       // 0 logs under "SHOW OVERLAY" and any other value under "HIDE OVERLAY"; nothing is posted.
       if (localflag==0){

           Log.d("SHOW OVERLAY",Boolean.toString(false));
       }
       else {

           Log.d("HIDE OVERLAY",Boolean.toString(true));
       }

    }



    /**
     * Same order as the constructor: the flag first, then the broadcast, then the cancel by the
     * fixed ID.
     */
    public static void cancelNotification(Context context) {
        PersistentFlags.setNotificatonisvisible(false);
        sendBroadcast();
        NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifManager.cancel(NOTIFICATION_ID);
    }



    /**
     * Uses the context from myapplication rather than mContext, because the constructor calls this
     * before mContext is assigned.
     */
    private static void sendBroadcast() {
        // notify listeners via a local broadcast
        LocalBroadcastManager.getInstance(myapplication.getContext()).sendBroadcast(new Intent("send"));

    }
}
