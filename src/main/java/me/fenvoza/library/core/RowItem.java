package me.fenvoza.library.core;

/**
 * One row of a selection list: an image resource, a title and a description.
 */
public class RowItem {

	private int imageRes;
	private String title;
	private String desc;

	public RowItem(int imageRes, String title, String desc) {
		this.imageRes = imageRes;
		this.title = title;
		this.desc = desc;
	}

	public String getTitle() {
		return title;
	}
}
