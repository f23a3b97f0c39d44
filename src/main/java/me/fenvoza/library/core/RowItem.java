package me.fenvoza.library.core;

/**
 * One row of a selection list: an image resource, a title and a description. Only the title is
 * read back.
 */
public class RowItem {

	private String title;

	public RowItem(int imageRes, String title, String desc) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
