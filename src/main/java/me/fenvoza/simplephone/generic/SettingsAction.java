package me.fenvoza.simplephone.generic;

/**
 * Subclasses implement execute, which receives a boolean state. type is TYPE_SINGLE_BUTTON or
 * TYPE_CHECKBOX. The no-argument constructor leaves type 0, title null and state false.
 */
public abstract class SettingsAction {
	public static final int TYPE_SINGLE_BUTTON = 0;
	public static final int TYPE_CHECKBOX = 1;
	private int type;
	private String title;
	private boolean state;
	public abstract void execute(boolean State);
	public SettingsAction(){}
	public SettingsAction(int type, String title, boolean initialState){
		this.type = type;
		this.title = title;
		this.state = initialState;
	}
	public int getType() {
		return type;
	}
	public String getTitle() {
		return title;
	}
	public boolean getState(){
		return state;
	}
	public void setType(int type) {
		this.type = type;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setState(boolean state) {
		this.state = state;
	}
}
