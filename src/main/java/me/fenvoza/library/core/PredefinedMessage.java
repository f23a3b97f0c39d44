package me.fenvoza.library.core;

/**
 * One predefined text message; both list() and getData() give its text.
 */
public class PredefinedMessage implements SimpleListable {

	private String text;

	public PredefinedMessage(String text) {
		this.text = text;
	}

	public String getData() {
		return text;
	}

	@Override
	public String list() {
		return text;
	}
}
