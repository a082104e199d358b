package ee.almefen.android.model;

/**
 * Fields set to -1 or null mean not set. color is a text Color.parseColor accepts.
 */
public class Channel {

	private int id = -1;
	private String name = null;
	private String description = null;
	private String image = null;
	private String color = null;
	private boolean top = false;
	private boolean cash = false;

	public int getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getDescription() {
		return description;
	}
	public String getImage() {
		return image;
	}
	public String getColor() {
		return color;
	}
	public boolean isTop() {
		return top;
	}
	public boolean isCash() {
		return cash;
	}
}
