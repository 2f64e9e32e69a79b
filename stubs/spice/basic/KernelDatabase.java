// Stand-in for NAIF JNISpice spice.basic.KernelDatabase: loads SPICE text kernels into a kernel pool.
// It reads the \begindata assignments of text kernels (leap seconds, frames, instrument, body constants,
// spacecraft clock, meta-kernels with KERNELS_TO_LOAD / PATH_SYMBOLS / PATH_VALUES). Binary kernels
// (DAF/DAS: SPK, CK, binary PCK, DSK) cannot be read; in their place the stand-in reads text tables of its
// own, in the same syntax:
//   SPK_<body>_CENTER = <body>        SPK_<body>_EPOCHS = ( t ... )   SPK_<body>_STATES = ( x y z vx vy vz ... )
//   CK_<id>_REFERENCE = '<frame>'     CK_<id>_EPOCHS = ( t ... )      CK_<id>_QUATERNIONS = ( c x y z ... )
// Epochs are TDB seconds past J2000 (or @TDB calendar dates); states are J2000 km and km/s; a quaternion
// gives the matrix that maps reference-frame components to the CK frame's components. See Body and
// ReferenceFrame for how the tables are interpolated.
package spice.basic;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class KernelDatabase {

  /** The merged kernel pool. */
  private static final Map<String, List<Object>> pool = new HashMap<>();
  private static final Map<List<Object>, double[]> numbers = new java.util.IdentityHashMap<>();
  /** Each loaded file's own assignments, in load order. */
  private static final Map<String, Map<String, List<Object>>> files = new LinkedHashMap<>();

  public static synchronized void load(String file) throws SpiceErrorException {
    Path path = Paths.get(file);
    Map<String, List<Object>> vars = read(file);
    String key = path.toAbsolutePath().normalize().toString();
    files.remove(key);
    files.put(key, vars);
    for (Map.Entry<String, List<Object>> e : vars.entrySet())
      pool.put(e.getKey(), e.getValue());
    List<Object> kernels = vars.get("KERNELS_TO_LOAD");
    if (kernels != null) {
      List<Object> symbols = vars.get("PATH_SYMBOLS"), values = vars.get("PATH_VALUES");
      for (Object k : kernels) {
        String name = String.valueOf(k);
        for (int i = 0; symbols != null && values != null && i < symbols.size(); i++)
          name = name.replace("$" + symbols.get(i), String.valueOf(values.get(i)));
        load(name);
      }
    }
  }

  /** Reads one text kernel's assignments without loading them. */
  static Map<String, List<Object>> read(String file) throws SpiceErrorException {
    Path path = Paths.get(file);
    byte[] bytes;
    try {
      bytes = Files.readAllBytes(path);
    } catch (IOException e) {
      throw new SpiceErrorException("SPICE(NOSUCHFILE): cannot read kernel " + file);
    }
    String text = new String(bytes, StandardCharsets.ISO_8859_1);
    if (text.startsWith("DAF/") || text.startsWith("DAS/") || text.startsWith("NAIF/DAF")
        || text.indexOf('\0') >= 0)
      throw new SpiceErrorException("SPICE(BINARYKERNEL): " + file
          + " is a binary kernel, which this SPICE stand-in cannot read; give its data as a text table");
    return parse(text, file);
  }

  /** Pool values of a variable, or null. */
  static synchronized List<Object> get(String name) {
    return pool.get(name);
  }

  static double[] getDoubles(String name) throws SpiceErrorException {
    return toDoubles(get(name), name);
  }

  static String getString(String name) {
    List<Object> v = get(name);
    return v == null || v.isEmpty() ? null : String.valueOf(v.get(0));
  }

  /** The assignments of the most recently loaded file whose table <prefix>EPOCHS spans et, or null. */
  static synchronized Map<String, List<Object>> tableAt(String prefix, double et) throws SpiceErrorException {
    List<Map<String, List<Object>>> list = new ArrayList<>(files.values());
    for (int i = list.size() - 1; i >= 0; i--) {
      double[] epochs = toDoubles(list.get(i).get(prefix + "EPOCHS"), prefix + "EPOCHS");
      if (epochs != null && et >= epochs[0] && et <= epochs[epochs.length - 1])
        return list.get(i);
    }
    return null;
  }

  static double[] toDoubles(List<Object> v, String name) throws SpiceErrorException {
    if (v == null)
      return null;
    // value lists are never changed once read, so their numbers are kept for the next lookup
    synchronized (numbers) {
      double[] d = numbers.get(v);
      if (d != null)
        return d;
    }
    double[] d = new double[v.size()];
    for (int i = 0; i < d.length; i++) {
      if (!(v.get(i) instanceof Double))
        throw new SpiceErrorException("SPICE(TYPEMISMATCH): kernel variable " + name + " is not numeric");
      d[i] = (Double) v.get(i);
    }
    synchronized (numbers) {
      numbers.put(v, d);
    }
    return d;
  }

  /** Reads the \begindata sections of a text kernel. */
  private static Map<String, List<Object>> parse(String text, String file) throws SpiceErrorException {
    Map<String, List<Object>> vars = new LinkedHashMap<>();
    StringBuilder data = new StringBuilder();
    boolean inData = false;
    for (String line : text.split("\r?\n")) {
      String t = line.trim();
      if (t.equals("\\begindata"))
        inData = true;
      else if (t.equals("\\begintext"))
        inData = false;
      else if (inData)
        data.append(line).append('\n');
    }
    List<String> tokens = tokenize(data.toString(), file);
    int i = 0;
    while (i < tokens.size()) {
      String name = tokens.get(i++);
      if (i >= tokens.size() || !(tokens.get(i).equals("=") || tokens.get(i).equals("+=")))
        throw new SpiceErrorException("SPICE(BADVARASSIGN): expected = or += after " + name + " in " + file);
      boolean append = tokens.get(i++).equals("+=");
      List<Object> values = new ArrayList<>();
      if (i < tokens.size() && tokens.get(i).equals("(")) {
        i++;
        while (i < tokens.size() && !tokens.get(i).equals(")"))
          values.add(value(tokens.get(i++), name, file));
        if (i >= tokens.size())
          throw new SpiceErrorException("SPICE(UNBALANCEDPAREN): in the value of " + name + " in " + file);
        i++;
      } else if (i < tokens.size()) {
        values.add(value(tokens.get(i++), name, file));
      }
      if (append) {
        List<Object> old = vars.containsKey(name) ? vars.get(name) : get(name);
        if (old != null) {
          List<Object> joined = new ArrayList<>(old);
          joined.addAll(values);
          values = joined;
        }
      }
      vars.put(name, values);
    }
    return vars;
  }

  private static List<String> tokenize(String s, String file) throws SpiceErrorException {
    List<String> tokens = new ArrayList<>();
    int i = 0, n = s.length();
    while (i < n) {
      char c = s.charAt(i);
      if (Character.isWhitespace(c) || c == ',') {
        i++;
      } else if (c == '(' || c == ')' || c == '=') {
        tokens.add(String.valueOf(c));
        i++;
      } else if (c == '+' && i + 1 < n && s.charAt(i + 1) == '=') {
        tokens.add("+=");
        i += 2;
      } else if (c == '\'') {
        StringBuilder sb = new StringBuilder("'");
        i++;
        while (true) {
          if (i >= n)
            throw new SpiceErrorException("SPICE(UNTERMINATEDSTRING): in " + file);
          if (s.charAt(i) == '\'') {
            if (i + 1 < n && s.charAt(i + 1) == '\'') {
              sb.append('\'');
              i += 2;
              continue;
            }
            i++;
            break;
          }
          sb.append(s.charAt(i++));
        }
        tokens.add(sb.toString());
      } else {
        int j = i;
        while (j < n && !Character.isWhitespace(s.charAt(j)) && "(),='".indexOf(s.charAt(j)) < 0
            && !(s.charAt(j) == '+' && j + 1 < n && s.charAt(j + 1) == '='))
          j++;
        tokens.add(s.substring(i, j));
        i = j;
      }
    }
    return tokens;
  }

  private static Object value(String token, String name, String file) throws SpiceErrorException {
    if (token.startsWith("'"))
      return token.substring(1);
    if (token.startsWith("@"))
      return TDBTime.parseCalendar(token.substring(1), false);
    try {
      return Double.parseDouble(token.replace('D', 'E').replace('d', 'e'));
    } catch (NumberFormatException e) {
      throw new SpiceErrorException("SPICE(BADVALUE): '" + token + "' in the value of " + name + " in " + file);
    }
  }
}
