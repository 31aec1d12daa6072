package com.renrilin.utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

/*
 * Note: Java days go from 1-7 *SUNDAY, MONDAY, ... , SATURDAY]* 
 */
public enum Weekday {
  /**
   * Each value equals the matching java.util.Calendar DAY_OF_WEEK constant (SUNDAY = 1 through
   * SATURDAY = 7), so Calendar results can be passed to getDay directly.
   */
  SUNDAY(1), MONDAY(2), TUESDAY(3), WEDNESDAY(4), THURSDAY(5), FRIDAY(6), SATURDAY(7);

  /**
   * WORKDAYS and WEEKEND together cover every day exactly once, so a day is always either a
   * workday or a weekend day.
   */
  public static final EnumSet<Weekday> WORKDAYS = EnumSet.of(MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY);
  public static final EnumSet<Weekday> ALL = EnumSet.allOf(Weekday.class);

  public static final EnumSet<Weekday> WEEKEND = EnumSet.of(SATURDAY, SUNDAY);
  public static final EnumSet<Weekday> NONE = EnumSet.noneOf(Weekday.class);

  private final int value;

  private Weekday(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public final boolean isDay(int day) {
    return value == day;
  }

  public final boolean isDay(Weekday day) {
    return value == day.value;
  }

  public final boolean isWorkday() {
    return WORKDAYS.contains(this);
  }

  public final boolean isWeekend() {
    return WEEKEND.contains(this);
  }

  /**
   * Returns null for any value outside 1..7, so callers passing raw ints must handle a null
   * result.
   */
  public static Weekday getDay(int day) {
    for (Weekday w : Weekday.ALL) {
      if (w.isDay(day)) {
        return w;
      }
    }
    return null;
  }

  public Weekday getTomorrow() {
    // Wraps Saturday back to Sunday: 7 % 7 + 1 = 1, while Monday gives 2 % 7 + 1 = 3 (Tuesday).
    int tomorrow = value % Weekday.ALL.size() + 1;
    return getDay(tomorrow);
  }

  public static Weekday ofToday() {
    return of(Time.getToday());
  }

  public static Weekday of(Date date) {
    int dayOfWeek = Time.getDayOfWeek(date);
    Weekday weekday = getDay(dayOfWeek);
    return weekday;
  }

  /**
   * note that an EnumSet is actually a bit map, so passing the bitmap in should be quite efficient.
   */
  public static boolean isScheduledForToday(EnumSet<Weekday> schedule) {
    // Calendar.getInstance() uses the default time zone, so "today" follows the JVM's zone
    // setting.
    return isScheduledForToday(schedule, Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
  }

  protected static boolean isScheduledForToday(EnumSet<Weekday> schedule, int dayOfWeek) {
    Weekday today = getDay(dayOfWeek);
    // An out-of-range dayOfWeek makes today null, and EnumSet.contains(null) returns false, so the
    // result is false rather than an exception.
    return schedule.contains(today);
  }

  /**
   * @param days
   *          - the days to include
   * @return a string of 7 characters, each _ or one of SMTWHFS. The first day of the week is sunday.
   */
  public static String toWeekString(EnumSet<Weekday> days) {
    // The output is Sunday-first, so WORKDAYS gives "_MTWHF_". Both Sunday and Saturday use 'S',
    // so only the position tells them apart.
    StringBuilder b = new StringBuilder();
    if (days.contains(SUNDAY)) {
      b.append('S');
    } else {
      b.append('_');
    }
    if (days.contains(MONDAY)) {
      b.append('M');
    } else {
      b.append('_');
    }
    if (days.contains(TUESDAY)) {
      b.append('T');
    } else {
      b.append('_');
    }
    if (days.contains(WEDNESDAY)) {
      b.append('W');
    } else {
      b.append('_');
    }
    if (days.contains(THURSDAY)) {
      b.append('H');
    } else {
      b.append('_');
    }
    if (days.contains(FRIDAY)) {
      b.append('F');
    } else {
      b.append('_');
    }
    if (days.contains(SATURDAY)) {
      b.append('S');
    } else {
      b.append('_');
    }
    return b.toString();
  }

  /**
   * @param days
   *          - a string of 7 characters; any character other than _ marks that day as included. The first day of the week is sunday.
   * @return the included days
   */
  public static EnumSet<Weekday> fromWeekString(String days) {
    if (days == null) {
      // A null string gives the shared NONE set instead of throwing.
      return NONE;
    }

    List<Weekday> included = new ArrayList<>();

    // Any other length throws. Only '_' means excluded, so "SMTWHFS" and "xxxxxxx" both parse to
    // all seven days.
    if (LangUtils.length(days) != ALL.size()) {
      throw new RuntimeException("Unable to parse week string, " + days);
    }
    if (days.charAt(0) != '_') {
      included.add(SUNDAY);
    }
    if (days.charAt(1) != '_') {
      included.add(MONDAY);
    }
    if (days.charAt(2) != '_') {
      included.add(TUESDAY);
    }
    if (days.charAt(3) != '_') {
      included.add(WEDNESDAY);
    }
    if (days.charAt(4) != '_') {
      included.add(THURSDAY);
    }
    if (days.charAt(5) != '_') {
      included.add(FRIDAY);
    }
    if (days.charAt(6) != '_') {
      included.add(SATURDAY);
    }
    // EnumSet.copyOf on an empty non-EnumSet collection throws IllegalArgumentException, so the
    // empty case needs its own branch.
    if (included.isEmpty()) {
      return EnumSet.noneOf(Weekday.class);
    } else {
      return EnumSet.copyOf(included);
    }
  }
}
