/*
 * JNA binding that loads the native library named cpnative when the interface initializes. Two of
 * its methods return native Pointers, and free is declared to take such a Pointer.
 */
package com.renrilin.io.mac;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public interface MacFileUtility extends Library {
	MacFileUtility INSTANCE = Native.load("cpnative", MacFileUtility.class);

	Pointer c42_case_stored_on_disk_for_path(String path);

	Pointer c42_case_stored_on_disk_for_path_and_composition(String path, boolean composition);

	byte c42_move_file(String source, String destination);

	void free(Pointer p);

}
