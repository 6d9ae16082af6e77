/*
 * Wraps one private SharedPreferences file that holds three boolean flags. Each setter writes with
 * apply, which updates the in-memory copy at once and the disk later, so a getter called right
 * afterwards already sees the new value. The preferences are looked up through myapplication's
 * context on every call, never kept in a field.
 */
package dorlarix.full.screen.dorlarix;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The overlay's state flags, kept in SharedPreferences so they outlive the services; each is false
 * until set.
 */
public class PersistentFlags
{
    private static final String PREFS = "persistent_flags";
    private static final String GLOBALFLAG = "globalflag";
    private static final String NOTIFICATONISVISIBLE = "notificatonisvisible";
    private static final String OVERLAYISVISIBLE = "overlayisvisible";

    /**
     * Fetched on each call; the platform hands back the same cached instance for the same file
     * name.
     */
    private static SharedPreferences prefs()
    {
        return myapplication.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void set(String key, boolean value)
    {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void setGlobalflag(boolean globalflag)
    {
        set(GLOBALFLAG, globalflag);
    }

    public static Boolean getGlobalflag()
    {
        return prefs().getBoolean(GLOBALFLAG, false);
    }

    public static void setNotificatonisvisible(boolean notificatonisvisible)
    {
        set(NOTIFICATONISVISIBLE, notificatonisvisible);
    }

    public static Boolean getNotificatonisvisible()
    {
        return prefs().getBoolean(NOTIFICATONISVISIBLE, false);
    }

    public static void setOverlayisvisible(boolean overlayisvisible)
    {
        set(OVERLAYISVISIBLE, overlayisvisible);
    }
}
