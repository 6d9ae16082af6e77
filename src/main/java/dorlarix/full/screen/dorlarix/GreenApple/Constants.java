/*
 * Holds default latitude, longitude and city strings as shared constants.
 */
package dorlarix.full.screen.dorlarix.GreenApple;

public class Constants {
    public static final String DEFAULT_LAT = "51.5072";
    public static final String DEFAULT_LON = "0.1275";
    public static final String DEFAULT_CITY = "Surat";
}
