/*
 * Declares the POSIX-style operations that each OS implementation provides, named after the C
 * calls they wrap. Every method except getpwnam and getOpenFilesLimit may throw PlatformException.
 * LinuxPlatform returns null from lstat and statvfs on failure rather than throwing.
 */
package com.renrilin.jna;

import com.renrilin.jna.libc.Libc;
import com.renrilin.jna.types.Rlimit;
import com.renrilin.jna.types.Stat;
import com.renrilin.jna.types.Statvfs;
import com.renrilin.jna.types.Utsname;

public interface Platform {
	
	public int getuid() throws PlatformException;
	public int getgid() throws PlatformException;
	public int getpid() throws PlatformException;
	public int chmod(String path, int mode) throws PlatformException;
	public int chown(String path, int owner, int group) throws PlatformException;
    public int lchown(String path, int owner, int group) throws PlatformException;
	public String readlink(String path) throws PlatformException;
	public int symlink(String path1, String path2) throws PlatformException;
    public int unlink(String path) throws PlatformException;
	public Stat lstat(String path) throws PlatformException;
    public Statvfs statvfs(String path) throws PlatformException;
	public Utsname uname() throws PlatformException;
    public double[] getLoadAverages() throws PlatformException;
    public int mkfifo(String path, short mode) throws PlatformException;
    /**
     * OsUserUtility treats a null result as meaning the user was not found and reads pw_name
     * otherwise.
     */
    public Libc.passwd getpwnam(String userName);

    /**
     * The Linux implementation returns null when the limit cannot be read.
     */
    Rlimit getOpenFilesLimit();
}
