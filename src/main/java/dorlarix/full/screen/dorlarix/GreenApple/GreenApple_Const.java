package dorlarix.full.screen.dorlarix.GreenApple;

/**
 * Ad switch and ad unit ids; the ids are placeholders.
 */
public class GreenApple_Const {
    public static final boolean isActive_adMob = true;
    /**
     * These are compile-time constants, so classes that read them keep the value they were built
     * with until they are recompiled.
     */
    public static final String INTRESTITIAL_AD_PUB_ID = "ca-app-pub-0000000000000000/0000000000";
    public static final String BANNER_AD_PUB_ID = "ca-app-pub-0000000000000000/0000000001";
}
