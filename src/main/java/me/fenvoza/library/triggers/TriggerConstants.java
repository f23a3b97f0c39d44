package me.fenvoza.library.triggers;

/**
 * Extra name suffixes of the Bluetooth trigger pick. Callers put the package name in front, e.g.
 * getPackageName() + EXTRA_DEVICE_NAME.
 */
public class TriggerConstants {
	public static final String EXTRA_DEVICE_NAME = ".EXTRA_DEVICE_NAME";
	public static final String EXTRA_DEVICE_ADDRESS = ".EXTRA_DEVICE_ADDRESS";
}
