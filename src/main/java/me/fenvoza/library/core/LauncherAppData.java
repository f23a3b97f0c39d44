/*
 * A Parcelable holder for one launcher button: a title resource, title text, drawable, help
 * resource, intent action and package name. writeToParcel and the Parcel constructor must read and
 * write the fields in the same order, and CREATOR rebuilds instances through that constructor.
 */
package me.fenvoza.library.core;

import android.os.Parcel;
import android.os.Parcelable;

public class LauncherAppData implements Parcelable {

	public int btnTitle = 0;
	public String titleString = "";
	public int drawableResId;
	public int btnHelp;
	public String intentAction;
	public String packageName;

	public LauncherAppData(int btnTitle, String titleString, int drawableResId,
			int btnHelp, String intentAction, String packageName) {
		this.btnTitle = btnTitle;
		this.titleString = titleString;
		this.drawableResId = drawableResId;
		this.btnHelp = btnHelp;
		this.intentAction = intentAction;
		this.packageName = packageName;
	}

	/**
	 * The read order must match writeToParcel exactly: action, drawable, help, title, title text,
	 * package. Reordering either side shifts values into the wrong fields.
	 */
	public LauncherAppData(Parcel src) {
		this.intentAction = src.readString();
		this.drawableResId = (src.readInt());
		this.btnHelp = (src.readInt());
		this.btnTitle = src.readInt();
		this.titleString = src.readString();
		this.packageName = src.readString();
	}

	public int getBtnHelp() {
		return btnHelp;
	}

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written into the parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(intentAction);
		parcel.writeInt(drawableResId);
		parcel.writeInt(btnHelp);
		parcel.writeInt(btnTitle);
		parcel.writeString(titleString);
		parcel.writeString(this.packageName);
	}

	public static final Parcelable.Creator<LauncherAppData> CREATOR = new Parcelable.Creator<LauncherAppData>() {
		@Override
		public LauncherAppData createFromParcel(Parcel in) {
			return new LauncherAppData(in);
		}

		@Override
		public LauncherAppData[] newArray(int size) {
			return new LauncherAppData[size];
		}
	};
}
