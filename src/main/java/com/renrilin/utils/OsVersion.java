/*
 * Named operating system releases plus a catch-all Other constant.
 */
package com.renrilin.utils;

public enum OsVersion {
	WindowsXp,
	WindowsNT6_1,
	MacTiger,
	MacCatalina,
	MacBigSur,
	Other
}
