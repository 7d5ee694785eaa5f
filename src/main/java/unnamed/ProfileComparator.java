package unnamed;

import java.util.Comparator;

/**
 * Orders profiles by name, ignoring case.
 */
public class ProfileComparator implements Comparator<Profile> {
    @Override
    public int compare(Profile a, Profile b) {
        // Names differing only in case compare as equal.
        return a.name.compareToIgnoreCase(b.name);
    }
}
