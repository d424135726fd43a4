package de.galvelio.shoppinglist;

/**
 * One row of the shown list: a category header, an open item, a done item, or the done header,
 * which is a Header row with no Category.
 */
public class ListItem {

	public enum ItemType {
		Header, Item, DismissedItem
	}

	private final String text;
	private final Object object;
	private ItemType type;
	private final String category;
	private final int order;
	private final int color;
	private boolean modified = false;
	private boolean doneHeader = false;

	/**
	 * A category header, holding its Category.
	 */
	public ListItem(String text, Category category) {
		this(text, category, ItemType.Header, category.getName(), category.getOrder(), category.getColor());
	}

	public ListItem(String text, Object object, ItemType type, String category, int order, int color) {
		this.text = text;
		this.object = object;
		this.type = type;
		this.category = category;
		this.order = order;
		this.color = color;
	}

	public String getText() {
		return text;
	}

	public Object getObject() {
		return object;
	}

	public ItemType getType() {
		return type;
	}

	public void setType(ItemType type) {
		this.type = type;
	}

	public String getCategory() {
		return category;
	}

	public int getColor() {
		return color;
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	/**
	 * True for category headers only, not for the done header.
	 */
	public boolean isHeader() {
		return type == ItemType.Header && !doneHeader;
	}

	public boolean isDoneHeader() {
		return doneHeader;
	}

	public void setDoneHeader(boolean doneHeader) {
		this.doneHeader = doneHeader;
	}
}
