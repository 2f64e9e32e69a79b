// Stand-in for NAIF JNISpice spice.basic.TDBTime: an epoch as TDB seconds past J2000. UTC strings are
// converted with the leap seconds and DELTET constants of the loaded leap-seconds kernel:
// TAI = UTC + DELTA_AT, TT = TAI + DELTA_T_A, TDB = TT + K sin(E), E = M + EB sin(M), M = M0 + M1 TT.
package spice.basic;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TDBTime {

  private static final long J2000_DAY = LocalDate.of(2000, 1, 1).toEpochDay();
  private static final String[] MONTHS =
      {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};
  private static final Pattern TIME =
      Pattern.compile("(\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}(?:\\.\\d*)?))?$");

  private final double et;

  public TDBTime(double tdbSeconds) {
    et = tdbSeconds;
  }

  public TDBTime(TDBTime t) {
    et = t.et;
  }

  /**
   * A calendar string (e.g. 2019-01-08T17:57:38.191, 2019-008T17:57:38, 2019 JAN 08 17:57:38.191,
   * 2019-MAR-16 11:18:20.5), read as UTC unless it ends in TDB or TDT.
   */
  public TDBTime(String time) throws SpiceException {
    et = parseCalendar(time, true);
  }

  public TDBTime(SCLKTime t) throws SpiceException {
    et = t.getClock().ticksToTDB(t.getTicks());
  }

  public double getTDBSeconds() throws SpiceErrorException {
    return et;
  }

  public TDBTime add(Duration d) throws SpiceException {
    return d.addTo(this, 1);
  }

  public TDBTime sub(Duration d) throws SpiceException {
    return d.addTo(this, -1);
  }

  /**
   * UTC in format "ISOC" (2019-01-08T17:57:38.191), "ISOD" (2019-008T17:57:38.191) or "C"
   * (2019 JAN 08 17:57:38.191), with precision decimals of seconds.
   */
  public String toUTCString(String format, int precision) throws SpiceErrorException {
    if (precision < 0 || precision > 14)
      throw new SpiceErrorException("SPICE(BADPRECISION): " + precision);
    double tai = tdbToTT(et) - constant("DELTET/DELTA_T_A");
    double[] table = leapSeconds();
    int i = 0;
    while (i + 2 < table.length && tai >= table[i + 3] + table[i + 2])
      i += 2;
    double utc = tai - table[i];
    // between the old offset's and the new offset's start of the day lies the leap second itself
    double leap = 0;
    if (i + 2 < table.length && utc >= table[i + 3]) {
      leap = utc - table[i + 3] + 1;
      utc = table[i + 3] - 1;
    }
    // a day that ends in a leap second is 86401 s long
    boolean longDay = i + 2 < table.length && table[i + 2] > table[i]
        && Math.floor((utc + 43200) / 86400) == Math.floor((table[i + 3] + 43200) / 86400) - 1;
    return format(utc, leap, longDay, format, precision);
  }

  /** The epoch as a TDB calendar string. */
  @Override
  public String toString() {
    try {
      return format(et, 0, false, "C", 6) + " TDB";
    } catch (SpiceErrorException e) {
      return et + " TDB";
    }
  }

  private static String format(double formal, double leap, boolean longDay, String format, int precision)
      throws SpiceErrorException {
    double scale = Math.pow(10, precision);
    double sec = formal + 43200;
    long day = (long) Math.floor(sec / 86400);
    long units = Math.round((sec - day * 86400 + leap) * scale);
    long dayUnits = Math.round((longDay ? 86401 : 86400) * scale);
    if (units >= dayUnits) {
      units -= dayUnits;
      day++;
    }
    LocalDate date = LocalDate.ofEpochDay(J2000_DAY + day);
    int h, m;
    long secUnits;
    if (units >= Math.round(86400 * scale)) {
      h = 23;
      m = 59;
      secUnits = units - Math.round(86340 * scale);
    } else {
      long whole = (long) Math.floor(units / scale);
      h = (int) (whole / 3600);
      m = (int) (whole % 3600 / 60);
      secUnits = units - Math.round((h * 3600 + m * 60) * scale);
    }
    String s = String.format(Locale.ROOT, "%02d", (long) Math.floor(secUnits / scale));
    if (precision > 0)
      s += "." + String.format(Locale.ROOT, "%0" + precision + "d", secUnits % Math.round(scale));
    String hms = String.format(Locale.ROOT, "%02d:%02d:", h, m) + s;
    switch (format) {
      case "ISOC":
        return String.format(Locale.ROOT, "%04d-%02d-%02dT", date.getYear(), date.getMonthValue(),
            date.getDayOfMonth()) + hms;
      case "ISOD":
        return String.format(Locale.ROOT, "%04d-%03dT", date.getYear(), date.getDayOfYear()) + hms;
      case "C":
        return String.format(Locale.ROOT, "%04d %s %02d ", date.getYear(),
            MONTHS[date.getMonthValue() - 1], date.getDayOfMonth()) + hms;
      // Formats other than ISOC, ISOD and C throw here, so "D" (day of year) and "J" (Julian date)
      // are rejected, unlike SPICE's et2utc, which accepts both.
      default:
        throw new SpiceErrorException("SPICE(INVALIDTIMEFORMAT): " + format);
    }
  }

  /**
   * Seconds past J2000 of a calendar string. With convert false the calendar is taken formally (no
   * leap seconds), as for @dates in kernels; otherwise the result is TDB.
   */
  static double parseCalendar(String time, boolean convert) throws SpiceErrorException {
    String s = time.trim().toUpperCase(Locale.ROOT).replaceAll("(?<=\\d)T(?=\\d)", " ");
    String system = "UTC";
    Matcher sys = Pattern.compile("\\s*\\b(UTC|TDB|TDT|TT)$").matcher(s);
    if (sys.find()) {
      system = sys.group(1);
      s = s.substring(0, sys.start());
    }
    if (s.endsWith("Z"))
      s = s.substring(0, s.length() - 1);
    int h = 0, m = 0;
    double sec = 0;
    Matcher tm = TIME.matcher(s);
    if (tm.find()) {
      h = Integer.parseInt(tm.group(1));
      m = Integer.parseInt(tm.group(2));
      sec = tm.group(3) == null ? 0 : Double.parseDouble(tm.group(3));
      s = s.substring(0, tm.start());
    }
    List<String> tok = new ArrayList<>();
    Matcher t = Pattern.compile("[A-Z]+|\\d+").matcher(s);
    while (t.find())
      tok.add(t.group());
    LocalDate date;
    try {
      if (tok.size() == 2 && isNum(tok.get(0)) && isNum(tok.get(1)) && tok.get(1).length() == 3) {
        date = LocalDate.ofYearDay(Integer.parseInt(tok.get(0)), Integer.parseInt(tok.get(1)));
      } else if (tok.size() == 3) {
        String a = tok.get(0), b = tok.get(1), c = tok.get(2);
        if (isNum(a) && a.length() >= 3)
          date = LocalDate.of(Integer.parseInt(a), month(b), Integer.parseInt(c));
        else if (isNum(a) && !isNum(b))
          date = LocalDate.of(Integer.parseInt(c), month(b), Integer.parseInt(a));
        else if (!isNum(a))
          date = LocalDate.of(Integer.parseInt(c), month(a), Integer.parseInt(b));
        else
          throw new IllegalArgumentException();
      } else {
        throw new IllegalArgumentException();
      }
    } catch (RuntimeException e) {
      // Only the year-day, year-month-day, day-month-year and month-day-year shapes above are
      // read; any other string, such as a Julian date, throws BADTIMESTRING here, whereas SPICE's
      // str2et accepts many more forms.
      throw new SpiceErrorException("SPICE(BADTIMESTRING): cannot read time '" + time + "'");
    }
    if (h > 23 || m > 59 || sec >= (system.equals("UTC") ? 61 : 60))
      throw new SpiceErrorException("SPICE(BADTIMESTRING): time of day out of range in '" + time + "'");
    double day = (date.toEpochDay() - J2000_DAY) * 86400.0 - 43200;
    double formal = day + h * 3600 + m * 60 + sec;
    if (!convert || system.equals("TDB"))
      return formal;
    if (system.equals("UTC")) {
      double[] table = leapSeconds();
      int i = 0;
      while (i + 2 < table.length && day >= table[i + 3])
        i += 2;
      formal += table[i] + constant("DELTET/DELTA_T_A");
    }
    return ttToTDB(formal);
  }

  private static boolean isNum(String s) {
    return Character.isDigit(s.charAt(0));
  }

  private static int month(String s) {
    if (isNum(s))
      return Integer.parseInt(s);
    for (int i = 0; i < 12; i++)
      if (s.startsWith(MONTHS[i]))
        return i + 1;
    throw new IllegalArgumentException(s);
  }

  /** DELTET/DELTA_AT as (offset, start of day) pairs. */
  private static double[] leapSeconds() throws SpiceErrorException {
    double[] t = KernelDatabase.getDoubles("DELTET/DELTA_AT");
    if (t == null || t.length < 2 || t.length % 2 != 0)
      throw new SpiceErrorException(
          "SPICE(NOLEAPSECONDS): no leap-seconds kernel (DELTET/DELTA_AT) has been loaded");
    return t;
  }

  private static double constant(String name) throws SpiceErrorException {
    double[] v = KernelDatabase.getDoubles(name);
    if (v == null || v.length == 0)
      throw new SpiceErrorException("SPICE(MISSINGTIMEINFO): " + name + " is not in the kernel pool");
    return v[0];
  }

  static double ttToTDB(double tt) throws SpiceErrorException {
    double k = constant("DELTET/K"), eb = constant("DELTET/EB");
    double[] mm = KernelDatabase.getDoubles("DELTET/M");
    if (mm == null || mm.length < 2)
      throw new SpiceErrorException("SPICE(MISSINGTIMEINFO): DELTET/M is not in the kernel pool");
    double m = mm[0] + mm[1] * tt;
    return tt + k * Math.sin(m + eb * Math.sin(m));
  }

  static double tdbToTT(double tdb) throws SpiceErrorException {
    double tt = tdb;
    for (int i = 0; i < 4; i++)
      tt = tdb - (ttToTDB(tt) - tt);
    return tt;
  }
}
