package unnamed;

public class StringUtil {
    public static StringBuilder builder(String a, String b) {
        return new StringBuilder(a).append(b);
    }
}
