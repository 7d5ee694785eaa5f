package unnamed;

public class ProfileUtil {
    /**
     * Inverse of the name Profile takes: "one" gives "one.ovpn".
     */
    public static String toFilename(String name) {
        return name + ".ovpn";
    }

    // a name ending in .ovpn, in any case, with something before it
    public static boolean isValidFilename(String fn) {
        return fn != null && fn.length() > 5 && fn.toLowerCase().endsWith(".ovpn");
    }
}
