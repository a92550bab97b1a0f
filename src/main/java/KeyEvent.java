/**
 * A menu entry and the event it sends to the game screen when chosen: type 0 resumes, 1 starts a
 * new game and 2 opens the help.
 */
public class KeyEvent {
	public int type;
	/**
	 * True while the game is paused; the resume entry is shown only then.
	 */
	public boolean paused;
	public String label;
	
	public KeyEvent(int type, String label) {
		this.type = type;
		this.label = label;
	}
}
