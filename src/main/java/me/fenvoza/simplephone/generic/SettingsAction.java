package me.fenvoza.simplephone.generic;

import java.lang.ref.WeakReference;

/**
 * execute receives a boolean state; by default it calls run with the target, held weakly, while
 * the target still exists. Subclasses made without a target override execute. type is
 * TYPE_SINGLE_BUTTON or TYPE_CHECKBOX. The no-argument constructor leaves type 0, title null and
 * state false.
 */
public abstract class SettingsAction<T> {
	public static final int TYPE_SINGLE_BUTTON = 0;
	public static final int TYPE_CHECKBOX = 1;
	private int type;
	private String title;
	private boolean state;
	private WeakReference<T> target = new WeakReference<T>(null);
	public void execute(boolean State){
		T t = target.get();
		if (t != null)
			run(t, State);
	}
	protected void run(T target, boolean state){}
	public SettingsAction(){}
	public SettingsAction(T target, int type, String title, boolean initialState){
		this(type, title, initialState);
		this.target = new WeakReference<T>(target);
	}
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
