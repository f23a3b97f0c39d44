/*
 * Plain holder for an app's label, package name, version name, version code and icon; toString
 * joins the label and package name with a colon.
 */
package me.fenvoza.simplephone.library;

import android.graphics.drawable.Drawable;

class InfoObject {
    public String appname = "";
    public String pname = "";
    public String versionName = "";
    public int versionCode = 0;
    public Drawable icon;

    public String getAppname() {
        return appname;
    }

    public Drawable getIcon() {
        return icon;
    }

    @Override
    public String toString() {

        return appname + ":" + pname;
    }
}
