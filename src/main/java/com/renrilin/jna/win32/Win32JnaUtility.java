/*
 * Thin instance wrappers over JNA's Kernel32, Advapi32, Advapi32Util and Kernel32Util calls, plus
 * helpers for long-path prefixing, allocation granularity and ACL construction. Each wrapper
 * forwards its arguments unchanged and returns the native result. Because these are instance
 * methods, callers reach them through an object, as ReparsePointUtility receives one in its
 * constructor, so a caller can be handed a different instance. The class keeps no state; ownership
 * and ordering rules are those of the underlying Win32 calls, such as closing handles and freeing
 * buffers that Windows allocated.
 */
package com.renrilin.jna.win32;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinBase.OVERLAPPED;
import com.sun.jna.platform.win32.WinBase.SECURITY_ATTRIBUTES;
import com.sun.jna.platform.win32.WinBase.SYSTEM_INFO;
import com.sun.jna.platform.win32.WinBase.WIN32_FIND_DATA;
import com.sun.jna.platform.win32.WinDef.DWORD;
import com.sun.jna.platform.win32.WinNT.ACL;
import com.sun.jna.platform.win32.WinNT.HANDLE;
import com.sun.jna.platform.win32.WinNT.PSID;
import com.sun.jna.platform.win32.WinNT.SECURITY_DESCRIPTOR;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;

public class Win32JnaUtility {

    /**
     * Attribute bits that callers can test against the value returned by GetFileAttributes.
     */
    public final static int FILE_ATTRIBUTE_RECALL_ON_DATA_ACCESS = 0x00400000;
    public final static int FILE_ATTRIBUTE_OFFLINE = 0x00001000;

    /**
     * Releases handles from CreateFile, CreateFileMapping and CreateNamedPipe; find handles go to
     * FindClose instead.
     */
    public boolean CloseHandle(HANDLE hObject) {
        return Kernel32.INSTANCE.CloseHandle(hObject);
    }

    /**
     * On failure Windows returns INVALID_HANDLE_VALUE rather than null, so callers compare against
     * INVALID_HANDLE_VALUE() and then read GetLastError.
     */
    public HANDLE CreateFile(String lpFileName, int dwDesiredAccess, int dwShareMode, SECURITY_ATTRIBUTES lpSecurityAttributes, int dwCreationDisposition, int dwFlagsAndAttributes, HANDLE hTemplateFile) {

        return Kernel32.INSTANCE.CreateFile(lpFileName, dwDesiredAccess, dwShareMode, lpSecurityAttributes, dwCreationDisposition, dwFlagsAndAttributes, hTemplateFile);
    }

    /**
     * Unlike CreateFile, a failed mapping is reported as a null handle; the returned handle is
     * given to MapViewOfFile and later closed with CloseHandle.
     */
    public HANDLE CreateFileMapping(HANDLE hFile, SECURITY_ATTRIBUTES lpAttributes, int flProtect, int dwMaximumSizeHigh, int dwMaximumSizeLow, String lpName) {

        return Kernel32.INSTANCE.CreateFileMapping(hFile, lpAttributes, flProtect, dwMaximumSizeHigh, dwMaximumSizeLow, lpName);
    }

    public boolean DeviceIoControl(HANDLE hDevice, int dwIoControlCode, Pointer lpInBuffer, int nInBufferSize, Pointer lpOutBuffer, int nOutBufferSize, IntByReference lpBytesReturned, Pointer lpOverlapped) {

        return Kernel32.INSTANCE.DeviceIoControl(hDevice, dwIoControlCode, lpInBuffer, nInBufferSize, lpOutBuffer, nOutBufferSize, lpBytesReturned, lpOverlapped);
    }

    public boolean FindClose(HANDLE hFindFile) {

        return Kernel32.INSTANCE.FindClose(hFindFile);
    }

    /**
     * The returned handle must be closed with FindClose; the data pointer can be turned into a
     * structure with pointerToWIN32_FIND_DATA.
     */
    public HANDLE FindFirstFile(String lpFileName, Pointer lpFindFileData) {

        return Kernel32.INSTANCE.FindFirstFile(lpFileName, lpFindFileData);
    }

    /**
     * Frees buffers that Windows allocated for the caller, such as the security descriptor from
     * GetNamedSecurityInfo or the string from ConvertSidToStringSid.
     */
    public void freeLocalMemory(Pointer ptr) {

        Kernel32Util.freeLocalMemory(ptr);
    }

    /**
     * Must run straight after the call whose error is wanted, since later Win32 calls on the same
     * thread can overwrite the value.
     */
    public int GetLastError() {

        return Kernel32.INSTANCE.GetLastError();
    }

    /**
     * The native memory belongs to the returned JNA Memory object and is not something to pass to
     * freeLocalMemory.
     */
    public Memory getMemory(int size) {

        return new Memory(size);
    }

    /**
     * Returns a Win32 error code, zero on success, instead of a boolean; the descriptor written to
     * ppSecurityDescriptor is freed with freeLocalMemory.
     */
    public int GetNamedSecurityInfo(String pObjectName, int ObjectType, int SecurityInfo, PointerByReference ppsidOwner, PointerByReference ppsidGroup, PointerByReference ppDacl, PointerByReference ppSacl, PointerByReference ppSecurityDescriptor) {

        return Advapi32.INSTANCE.GetNamedSecurityInfo(pObjectName, ObjectType, SecurityInfo, ppsidOwner, ppsidGroup, ppDacl, ppSacl, ppSecurityDescriptor);
    }

    public int SetNamedSecurityInfo(String pObjectName, int ObjectType, int SecurityInfo, Pointer ppsidOwner, Pointer ppsidGroup, Pointer ppDacl, Pointer ppSacl) {

        return Advapi32.INSTANCE.SetNamedSecurityInfo(pObjectName, ObjectType, SecurityInfo, ppsidOwner, ppsidGroup, ppDacl, ppSacl);
    }

    public HANDLE INVALID_HANDLE_VALUE() {
        return WinBase.INVALID_HANDLE_VALUE;
    }

    /**
     * Name and domain sizes are counted in characters. If a buffer is too small, the call fails
     * and writes the needed sizes back, so callers can resize and call again.
     */
    public boolean LookupAccountSid(String lpSystemName, PSID Sid, char[] lpName, IntByReference cchName, char[] ReferencedDomainName, IntByReference cchReferencedDomainName, PointerByReference peUse) {
        return Advapi32.INSTANCE.LookupAccountSid(lpSystemName, Sid, lpName, cchName, ReferencedDomainName, cchReferencedDomainName, peUse);
    }

    /**
     * The file offset must be a multiple of GetAllocationGranularity(), and each returned view is
     * released with UnmapViewOfFile.
     */
    public Pointer MapViewOfFile(HANDLE hFileMappingObject, int dwDesiredAccess, int dwFileOffsetHigh, int dwFileOffsetLow, int dwNumberOfBytesToMap) {
        return Kernel32.INSTANCE.MapViewOfFile(hFileMappingObject, dwDesiredAccess, dwFileOffsetHigh, dwFileOffsetLow, dwNumberOfBytesToMap);
    }

    /**
     * On failure the result is INVALID_FILE_ATTRIBUTES, which has every bit set (-1 as a Java
     * int).
     */
    public int GetFileAttributes(String lpFileName) {
        return Kernel32.INSTANCE.GetFileAttributes(lpFileName);
    }

    public boolean GetFileInformationByHandleEx(HANDLE hFile, int FileInformationClass, Pointer lpFileInformation, DWORD dwBufferSize) {
        return Kernel32.INSTANCE.GetFileInformationByHandleEx(hFile, FileInformationClass, lpFileInformation, dwBufferSize);
    }

    public WIN32_FIND_DATA pointerToWIN32_FIND_DATA(Pointer p) {
        WIN32_FIND_DATA rv = new WIN32_FIND_DATA(p);
        return rv;
    }

    public void UnmapViewOfFile(Pointer loadPeer) {
        Kernel32.INSTANCE.UnmapViewOfFile(loadPeer);
    }

    /**
     * Server side of a pipe: after creation, ConnectNamedPipe waits for a client, and ReadFile,
     * WriteFile and PeekNamedPipe exchange data. FlushFileBuffers and DisconnectNamedPipe end the
     * session, and CloseHandle releases the pipe.
     */
    public HANDLE CreateNamedPipe(String lpName, int dwOpenMode, int dwPipeMode, int nMaxInstances, int nOutBufferSize,
            int nInBufferSize, int nDefaultTimeOut, SECURITY_ATTRIBUTES lpSecurityAttributes) {
        return Kernel32.INSTANCE.CreateNamedPipe(lpName, dwOpenMode, dwPipeMode, nMaxInstances, nOutBufferSize, nInBufferSize,
                nDefaultTimeOut, lpSecurityAttributes);
    }

    /**
     * Returns false with GetLastError equal to ERROR_PIPE_CONNECTED when a client connected
     * between creation and this call; that case still counts as connected.
     */
    public boolean ConnectNamedPipe(HANDLE hNamedPipe, OVERLAPPED lpOverlapped) {
        return Kernel32.INSTANCE.ConnectNamedPipe(hNamedPipe, lpOverlapped);
    }

    public boolean ReadFile(HANDLE hFile, byte[] lpBuffer, int nNumberOfBytesToRead, IntByReference lpNumberOfBytesRead,
            OVERLAPPED lpOverlapped) {
        return Kernel32.INSTANCE.ReadFile(hFile, lpBuffer, nNumberOfBytesToRead, lpNumberOfBytesRead, lpOverlapped);
    }

    public boolean WriteFile(HANDLE hFile, byte[] lpBuffer, int nNumberOfBytesToWrite, IntByReference lpNumberOfBytesWritten,
            OVERLAPPED lpOverlapped) {
        return Kernel32.INSTANCE.WriteFile(hFile, lpBuffer, nNumberOfBytesToWrite, lpNumberOfBytesWritten, lpOverlapped);
    }

    public boolean FlushFileBuffers(HANDLE hFile) {
        return Kernel32.INSTANCE.FlushFileBuffers(hFile);
    }

    public boolean DisconnectNamedPipe(HANDLE hNamedPipe) {
        return Kernel32.INSTANCE.DisconnectNamedPipe(hNamedPipe);
    }

    /**
     * cbSid counts bytes while cchReferencedDomainName counts characters; GetLengthSid gives the
     * byte length of a SID for sizing ACLs.
     */
    public boolean LookupAccountName(String lpSystemName, String lpAccountName, PSID Sid, IntByReference cbSid,
            char[] ReferencedDomainName, IntByReference cchReferencedDomainName, PointerByReference peUse) {
        return Advapi32.INSTANCE.LookupAccountName(lpSystemName, lpAccountName, Sid, cbSid, ReferencedDomainName, cchReferencedDomainName, peUse);
    }

    public int GetLengthSid(PSID pSid) {
        return Advapi32.INSTANCE.GetLengthSid(pSid);
    }

    /**
     * nAclLength must cover the ACL header plus every ACE added later, each sized with getAceSize
     * and rounded with alignOnDWORD.
     */
    public boolean InitializeAcl(ACL pAcl, int nAclLength, int dwAclRevision) {
        return Advapi32.INSTANCE.InitializeAcl(pAcl, nAclLength, dwAclRevision);
    }

    public boolean AddAccessAllowedAce(ACL pAcl, int dwAceRevision, int AccessMask, PSID pSid) {
        return Advapi32.INSTANCE.AddAccessAllowedAce(pAcl, dwAceRevision, AccessMask, pSid);
    }

    public boolean InitializeSecurityDescriptor(SECURITY_DESCRIPTOR pSecurityDescriptor, int dwRevision) {
        return Advapi32.INSTANCE.InitializeSecurityDescriptor(pSecurityDescriptor, dwRevision);
    }

    public boolean SetSecurityDescriptorDacl(SECURITY_DESCRIPTOR pSecurityDescriptor, boolean bDaclPresent, ACL pDacl,
            boolean bDaclDefaulted) {
        return Advapi32.INSTANCE.SetSecurityDescriptorDacl(pSecurityDescriptor, bDaclPresent, pDacl, bDaclDefaulted);
    }

    public boolean IsValidSid(PSID pSid) {
        return Advapi32.INSTANCE.IsValidSid(pSid);
    }

    public boolean ConvertSidToStringSid(PSID Sid, PointerByReference StringSid) {
        return Advapi32.INSTANCE.ConvertSidToStringSid(Sid, StringSid);
    }

    public int getAceSize(int sidLength) {
        return Advapi32Util.getAceSize(sidLength);
    }

    /**
     * Rounds up to the next multiple of four, so 13 becomes 16 and 16 stays 16.
     */
    public int alignOnDWORD(int i) {
        return Advapi32Util.alignOnDWORD(i);
    }

    /**
     * Copies available data without removing it from the pipe, so a later ReadFile still sees the
     * same bytes.
     */
    public boolean PeekNamedPipe(HANDLE hNamedPipe, byte[] lpBuffer, int nBufferSize, IntByReference lpBytesRead, IntByReference lpTotalBytesAvail, IntByReference lpBytesLeftThisMessage) {
        return Kernel32.INSTANCE.PeekNamedPipe(hNamedPipe, lpBuffer, nBufferSize, lpBytesRead, lpTotalBytesAvail, lpBytesLeftThisMessage);
    }

    public long GetCurrentProcessId() {
        return Kernel32.INSTANCE.GetCurrentProcessId();
    }

    public boolean SetFileAttributes(String fileName, int fileAttributes) {
        return Kernel32.INSTANCE.SetFileAttributes(fileName, new DWORD(fileAttributes));
    }

    public boolean AddAce(ACL pAcl, int dwAceRevision, int dwStartingAceIndex, Pointer pAceList, int nAceListLength) {
        return Advapi32.INSTANCE.AddAce(pAcl, dwAceRevision, dwStartingAceIndex, pAceList, nAceListLength);
    }

    /**
     * Fills a SYSTEM_INFO structure and returns only its allocation granularity, the unit that
     * MapViewOfFile offsets must align to.
     */
    public int GetAllocationGranularity() {
        SYSTEM_INFO si = new SYSTEM_INFO();
        Kernel32.INSTANCE.GetSystemInfo(si);
        return si.dwAllocationGranularity.intValue();
    }

    /**
     * Adds the \\?\ long-path prefix: C:\a\b becomes \\?\C:\a\b, the UNC path \\srv\share\f
     * becomes \\?\UNC\srv\share\f, and a path already starting with \\?\ is kept. The \\?\ test
     * must come first, because such paths also start with \\ and would otherwise become
     * \\?\UNC\?\...
     */
    public String getPrefixedFilePath(File file) {
        String filePath;
        if (file.getAbsolutePath().startsWith("\\\\?\\")) { //$NON-NLS-1$
            filePath = file.getAbsolutePath();
        } else if (file.getAbsolutePath().startsWith("\\\\")) { //$NON-NLS-1$
            filePath = "\\\\?\\UNC\\" + file.getAbsolutePath().substring(2); //$NON-NLS-1$
        } else {
            filePath = "\\\\?\\" + file.getAbsolutePath(); //$NON-NLS-1$
        }
        return filePath;
    }

    public ACL getACLfromDACLPtr(final PointerByReference ppDacl) {
        // Build the ACL from the pointer the reference holds
        return new ACL(ppDacl.getValue());
    }
}
