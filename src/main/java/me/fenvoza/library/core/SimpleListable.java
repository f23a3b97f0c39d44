package me.fenvoza.library.core;

/**
 * An item that can be shown on the buttons of a simple list; list() gives the button label.
 */
public interface SimpleListable {

	public String list();
}
