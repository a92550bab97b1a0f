/**
 * Something that moves on the board. Its position is in 8-unit cells.
 */
public class Mover {
	public int x;
	public int y;
	public int size;
	public int directionIndex;
}
