/**
 * Plain public state holder for an entity's position, health, speed, timing, bounds and flags,
 * with no behaviour.
 */
public class Actor {
	public int x;
	public int y;
	public int health;
	public int speed = 8;
	public long lastTickMillis = -1;
	public long startMillis;
	public int[] bounds = new int[2];
	public int state;
	public boolean active;
	public boolean alive;
	public int moveDelay;
}
