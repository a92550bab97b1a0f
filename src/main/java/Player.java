/**
 * Adds lives and a label to Actor; reset restores health, lives and activity, and restarts the
 * tick time.
 */
public class Player extends Actor {
	public int lives;
	public String label = new String("");
	
	// Public Methods
	public void reset() {
		this.health = 50;
		this.lives = 5;
		this.active = true;
		this.lastTickMillis = System.currentTimeMillis();
	}
}
