/*
 * Maps an OS user name to the name the platform records for that account. On Windows the name is
 * looked up to a SID and the SID is resolved back to a name. Both lookups use a two-call pattern:
 * a first call with null buffers reports the needed sizes, and a second call fills buffers of
 * those sizes. Elsewhere, getpwnam supplies pw_name. Windows calls go through the Win32JnaUtility
 * held in jnaUtil, which the second constructor lets callers supply.
 */
package com.renrilin.jna;

import com.renrilin.jna.libc.Libc;
import com.renrilin.jna.pool.ByReferencePool;
import com.renrilin.jna.win32.Win32JnaUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Pair;
import com.renrilin.utils.SystemProperties;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import java.util.Optional;

/**
 * Responsible for turning OS usernames into platform specific representation of that user
 */
public class OsUserUtility {
  private final Win32JnaUtility jnaUtil;
  private final Logger log = LoggerFactory.getLogger(OsUserUtility.class);

  public OsUserUtility() {
    jnaUtil = new Win32JnaUtility();
  }

  public OsUserUtility(final Win32JnaUtility jnaUtil) {
    this.jnaUtil = jnaUtil;
  }

  /**
   * Returns the account's name as the OS records it, or empty when the lookup fails. On Windows, a
   * name that resolves to a SID whose reverse lookup fails yields an Optional holding "", because
   * resolveUsernameFromSID returns an empty string rather than null.
   */
  public Optional<String> getOsUserName(final String userName) {
    String realUserName = null;

    switch (SystemProperties.getOs()) {
      case Windows:
          Optional<WinNT.PSID> sid = lookupAccountName(userName);
          if (sid.isPresent()) {
            realUserName = resolveUsernameFromSID(sid.get());
          }
        break;
      default:
        Platform platform = PlatformFactory.getPlatform();
        Libc.passwd userInfo = platform.getpwnam(userName);

        if (userInfo != null) {
          realUserName = userInfo.pw_name;
        }
      break;
    }
    return Optional.ofNullable(realUserName);
  }

  /**
   * @param sid
   * @return resolved sid, domain\\username on success, otherwise the sid string.
   */
  public String resolveDomainUserFromSid(final WinNT.PSID sid) {
    Optional<Pair<String, String>> userInfo = resolveSID(sid);
    if (userInfo.isPresent()) {
      log.debug("domain={}, user={}", userInfo.get().getOne(), userInfo.get().getTwo());

      // For domain "CORP" and user "svc" this gives CORP\svc; the escaped backslash is a single
      // character in the result.
      return userInfo.get().getOne() + "\\" + userInfo.get().getTwo();
    }

    String sidString = sid.getSidString();
    log.debug("Unable to lookup account, returning unresolved sid={}", sidString);

    return sidString;
  }

  /**
   * @param sid
   * @return resolved username
   *         an empty string returned if the sid cannot be resolved.
   */
  public String resolveUsernameFromSID(final WinNT.PSID sid) {

    Optional<Pair<String, String>> userInfo = resolveSID(sid);
    if (userInfo.isPresent()) {
      return userInfo.get().getTwo();
    }
    return "";
  }

  /**
   * Returns (domain, user) as a Pair, or empty when the sizing call reports nothing or the fill
   * call fails.
   */
  private Optional<Pair<String, String>> resolveSID(final WinNT.PSID sid) {
    String sidString = sid.getSidString();
    log.trace("Attempting to resolve SID={}", sidString);

    IntByReference cchName = new IntByReference();  // number of chars
    IntByReference cchDomainName = new IntByReference();
    // The pooled reference receives the account type from both calls and is closed when the block
    // ends.
    try (ByReferencePool.PointerByReferenceWrapper peUse = ByReferencePool.getPointerByReference()) {
      // Sizing call: with null buffers, the name and domain lengths come back in cchName and
      // cchDomainName, and its boolean result is ignored.
      jnaUtil.LookupAccountSid(null, sid, null, cchName, null, cchDomainName, peUse);
      // Either length being positive is enough to try the fill call. The arrays take exactly the
      // reported sizes, which are then passed back in as the buffer capacities.
      if (cchName.getValue() > 0 || cchDomainName.getValue() > 0) {
        char[] domainName = new char[cchDomainName.getValue()];
        char[] name = new char[cchName.getValue()];
        boolean lookupAccountSidResult = jnaUtil
            .LookupAccountSid(null, sid, name, cchName, domainName, cchDomainName, peUse); 

        if (lookupAccountSidResult) {
          return Optional.of(new Pair<String, String>(Native.toString(domainName),
              Native.toString(name)));
        }
      }
    }

    // Reached both when the sizing call reports zero lengths and when the fill call fails.
    log.debug("Unable to perform LookupAccountSid. lastError={}, sid={}",
        jnaUtil.GetLastError(), sidString);

    return Optional.empty();
  }

  /**
   * @param userName
   * @return PSID
   *         empty if the username cannot be resolved.
   */
  public Optional<WinNT.PSID> lookupAccountName(final String userName) {

    IntByReference cbSid = new IntByReference();
    IntByReference cchReferencedDomainName = new IntByReference();

    try (ByReferencePool.PointerByReferenceWrapper peUse = ByReferencePool.getPointerByReference()) {
      peUse.setValue(new Pointer(1));

      //1st call gets the correct buffer sizes.
      jnaUtil.LookupAccountName(null, userName, null, cbSid, null, cchReferencedDomainName, peUse);

      // cbSid is a byte count used to allocate the PSID, while cchReferencedDomainName counts
      // characters. Only the SID size decides whether the second call is made.
      if (cbSid.getValue() > 0) {
        WinNT.PSID sid = new WinNT.PSID(cbSid.getValue());
        char[] referencedDomainName = new char[cchReferencedDomainName.getValue()];

        // 2nd call retrieves the data
        boolean result = jnaUtil.LookupAccountName(null, userName, sid, cbSid, referencedDomainName,
            cchReferencedDomainName, peUse);
        
        if (result) {
          return Optional.of(sid);
        } else {
          log.warn("LookupAccountName failed: err={}", jnaUtil.GetLastError());
        }
      } else {
        log.warn("LookupAccountName failed: err={}", jnaUtil.GetLastError());
      }
      return Optional.empty();
    }
  }
}
