package ee.almefen.android.model;

/**
 * type is "image", "video", "embed" or "link". width and height are -1 when unknown.
 */
public class Media {

	private String type = null;
	private String link = null;
	private String html = null;
	private int width = -1;
	private int height = -1;

	public String getType() {
		return type;
	}
	public String getLink() {
		return link;
	}
	public String getHtml() {
		return html;
	}
	public int getWidth() {
		return width;
	}
	public int getHeight() {
		return height;
	}
}
