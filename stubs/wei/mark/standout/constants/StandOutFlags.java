/*
 * Stand-in for the StandOut floating-window library (wei.mark.standout), which no registry serves.
 * Written from this project's callers: only the flags they use, one bit each.
 */
package wei.mark.standout.constants;

/**
 * The flags a window returns from StandOutWindow.getFlags. The stand-in acts on SYSTEM (a title
 * bar with the title and the app icon), LOGO_DISABLE and CLOSE_DISABLE (no icon, no close button),
 * BODY_MOVE_ENABLE (the window can be dragged) and EDGE_LIMITS_ENABLE (a drag stops at the display
 * edges). Its title bar has no hide, maximize or resize control, it draws no focus highlight and
 * it does not restack windows on a tap, so the other five flags change nothing.
 */
public class StandOutFlags
{
	public static final int FLAG_DECORATION_SYSTEM = 1;
	public static final int FLAG_DECORATION_CLOSE_DISABLE = 1 << 1;
	public static final int FLAG_DECORATION_RESIZE_DISABLE = 1 << 2;
	public static final int FLAG_DECORATION_MAXIMIZE_DISABLE = 1 << 3;
	public static final int FLAG_DECORATION_LOGO_DISABLE = 1 << 4;
	public static final int FLAG_BODY_MOVE_ENABLE = 1 << 5;
	public static final int FLAG_WINDOW_HIDE_ENABLE = 1 << 6;
	public static final int FLAG_WINDOW_EDGE_LIMITS_ENABLE = 1 << 7;
	public static final int FLAG_WINDOW_BRING_TO_FRONT_ON_TAP = 1 << 8;
	public static final int FLAG_WINDOW_FOCUS_INDICATOR_DISABLE = 1 << 9;
}
