/*
 * Groups KeyEvent elements under an id and name, and keeps a count beside the list.
 */
import java.util.Vector;

public class ItemGroup {
	// Public Fields
	public String name = "";
	public Vector items = new Vector();
	public int id;
	public int selected = 0;
	public BaseScreen parent;
	public int itemCount = 0;
	public int width;
	public int height;
	
	// Constructor
	public ItemGroup(int id, String name) {
		this.id = id;
		this.name = name;
	}
	
	public void addItem(KeyEvent element) {
		this.items.addElement(element);
		// Keeps itemCount equal to the vector's size after each add.
		this.itemCount = this.items.size();
	}
}
