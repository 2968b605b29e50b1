package framework.ui.widget;

/**
 * A touch button: an id, its owner and the rectangle that a touch must hit.
 */
public final class Button {

	private final int id;
	private final ButtonOwner owner;
	private int x, y, width, height;

	public Button(int id, ButtonOwner owner) {
		this.id = id;
		this.owner = owner;
	}

	public void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/** The touch area that a screen registers: the button itself. */
	public Button getArea() {
		return this;
	}

	public int getId() {
		return id;
	}

	ButtonOwner getOwner() {
		return owner;
	}

	boolean contains(int px, int py) {
		return px >= x && py >= y && px < x + width && py < y + height;
	}
}
