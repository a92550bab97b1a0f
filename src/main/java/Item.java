/**
 * A falling item. The type is also the index of its image: 0 to 2 are presents, 3 is hearts and
 * 4 is the water balloon.
 */
public class Item extends Mover {
	public byte type;
	public int[] direction = new int[2];
	public long lastMoveTime;
	public int moveInterval;
	
	public Item(byte type, int moveInterval, int size) {
		this.type = type;
		this.moveInterval = moveInterval;
		this.size = size;
	}
}
