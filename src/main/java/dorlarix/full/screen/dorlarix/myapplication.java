/*
 * Application class with multidex support. At startup it keeps itself in a static field and
 * installs a global Picasso instance that includes the video thumbnail handler. getContext returns
 * the application context and works only after onCreate has run.
 */
package dorlarix.full.screen.dorlarix;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

import com.squareup.picasso.Picasso;

public class myapplication extends MultiDexApplication
{

    private static myapplication sinstance;
    private Picasso picassoInstance;
    VideoRequestHandler videoRequestHandler;
    @Override
    public void onCreate()
    {
        super.onCreate();
        sinstance = this;
        videoRequestHandler = new VideoRequestHandler();
        picassoInstance = new Picasso.Builder(sinstance.getApplicationContext()).addRequestHandler(videoRequestHandler).build();
        // Picasso accepts a singleton only once, and only before its default instance is first
        // used, so this is done in Application.onCreate.
        Picasso.setSingletonInstance(picassoInstance);
    }


    public static myapplication getInstance() {
        return sinstance;
    }

    public static Context getContext(){
        return sinstance.getApplicationContext();
    }
}
