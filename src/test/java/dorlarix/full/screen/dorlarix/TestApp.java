package dorlarix.full.screen.dorlarix;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

/**
 * The app as each test starts it. Picasso takes one singleton a process, and Robolectric starts
 * the app anew for every test in one process, so the last test's singleton is let go first.
 */
public class TestApp extends myapplication {
    @Override
    public void onCreate() {
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            // A static field takes no target object; once it is cleared, Picasso's next call
            // builds a fresh singleton.
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        super.onCreate();
    }
}
