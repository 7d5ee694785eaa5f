package unnamed;

/**
 * What a state shows: its string and icon, its progress, its notify level (0 log only, 1
 * notification, 2 short toast, 3 long toast) and its event flags.
 */
public class StateInfo {
    /**
     * The fields are final, so a state's look cannot change once built. notifyLevel ranges over 0
     * to 3.
     */
    public final int resId, iconResId, progress, notifyLevel, flags;

    public StateInfo(int resId, int iconResId, int progress, int notifyLevel, int flags) {
        this.resId = resId;
        this.iconResId = iconResId;
        this.progress = progress;
        this.notifyLevel = notifyLevel;
        this.flags = flags;
    }
}
