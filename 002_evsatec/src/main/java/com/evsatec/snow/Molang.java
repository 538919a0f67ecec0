/*
 * Compiles MoLang-style expression text into a tree of lambdas that are evaluated against a
 * caller-supplied Ctx, which handles variable reads, assignments and randomness. compile trims and
 * lowercases the text, then runs a recursive-descent Parser with one method per precedence level;
 * while parsing it collects the variable names read and flags assignments and random calls as
 * impure. A result with no reads and no impurity is evaluated once against EMPTY and frozen as a
 * constant. Parse errors are not thrown to the caller: the message goes into the problems list and
 * a constant 0 comes back.
 */
package com.evsatec.snow;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Intérprete de expresiones MoLang: compila el texto a un árbol de {@link Expr}.
 */
public final class Molang {
  private Molang() {}

  /**
   * Names reach get and set already normalized, for example "variable.x". The random functions use
   * random() as a fraction that scales the span between their bounds.
   */
  public interface Ctx {
    double get(String name);
    void set(String name, double value);
    /** Lo que pide math.random / die_roll. */
    double random();
  }
  public interface Expr { double eval(Ctx ctx); }

  public static final class Compiled implements Expr {
    public final String source;
    /**
     * When true, eval ignores the context and reads is empty.
     */
    public final boolean constant;
    /** Variables que lee la expresión. */
    public final java.util.Set<String> reads;
    private final Expr root;
    Compiled(String s, Expr e, boolean k, java.util.Set<String> r) {
      source = s; root = e; constant = k; reads = r;
    }
    @Override public double eval(Ctx c) {
      double v = root.eval(c);
      // Un NaN o un infinito se devuelve como 0.
      return Double.isFinite(v) ? v : 0;
    }
  }

  /**
   * The source text is String.valueOf of the number, so constant(0) reports "0.0".
   */
  public static Compiled constant(double v) {
    return new Compiled(String.valueOf(v), c -> v, true, java.util.Set.of());
  }

  /** Lo que no se entiende vale 0 y se apunta en problems. */
  public static Compiled compile(String source, java.util.List<String> problems) {
    // Null, empty and whitespace-only input all yield constant 0 and add nothing to problems.
    String src = source == null ? "" : source.trim();
    if (src.isEmpty()) return constant(0);
    try {
      // Lowercasing lets "Math.Sin" and "V.X" parse like "math.sin" and "v.x". Locale.ROOT avoids
      // locale-specific case rules. The stored source keeps its original case.
      Parser p = new Parser(src.toLowerCase(Locale.ROOT));
      Expr root = p.program();
      // Assignments and random calls set impure, so such an expression is evaluated on every call
      // even when it reads no variables.
      boolean constant = p.reads.isEmpty() && !p.impure;
      if (constant) {
        // Sin lecturas ni efectos: se evalúa una sola vez.
        double v = root.eval(EMPTY);
        return new Compiled(src, c -> v, true, java.util.Set.of());
      }
      return new Compiled(src, root, false, p.reads);
    } catch (RuntimeException e) {
      if (problems != null) problems.add("MoLang no entendido (" + e.getMessage() + "): " + src);
      return constant(0);
    }
  }

  /**
   * For a folded expression there are no reads, assignments or random calls, so these methods are
   * not reached during folding.
   */
  private static final Ctx EMPTY = new Ctx() {
    @Override public double get(String n) { return 0; }
    @Override public void set(String n, double v) {}
    @Override public double random() { return 0.5; }
  };

  /**
   * The cursor i is shared by every method, and each method advances it past what it consumes.
   * reads keeps names in first-seen order.
   */
  private static final class Parser {
    final String s; int i;
    final java.util.Set<String> reads = new java.util.LinkedHashSet<>();
    boolean impure;

    Parser(String s) { this.s = s; }

    /**
     * Statements are separated by ';', and a trailing ';' is accepted. With several statements
     * they run in order and the first one marked return supplies the result. Without return the
     * last value wins: "t.a = 2; t.a * 3" gives 6, while "t.a = 2; return t.a; 5" gives 2.
     */
    Expr program() {
      List<Expr> stmts = new ArrayList<>();
      List<Boolean> returns = new ArrayList<>();
      while (true) {
        ws();
        if (i >= s.length()) break;
        boolean ret = false;
        if (word("return")) ret = true;
        stmts.add(statement());
        returns.add(ret);
        ws();
        if (i < s.length() && s.charAt(i) == ';') i++; else break;
      }
      ws();
      // Text after the last statement fails the parse, and up to 12 characters of it are quoted in
      // the message.
      if (i < s.length()) throw new IllegalArgumentException("sobra \"" + s.substring(i, Math.min(s.length(), i + 12)) + "\"");
      if (stmts.isEmpty()) return c -> 0;
      if (stmts.size() == 1) return stmts.get(0);
      Expr[] arr = stmts.toArray(new Expr[0]);
      boolean[] ret = new boolean[arr.length];
      boolean any = false;
      for (int k = 0; k < arr.length; k++) { ret[k] = returns.get(k); any |= ret[k]; }
      final boolean anyReturn = any;
      return c -> {
        double last = 0;
        for (int k = 0; k < arr.length; k++) {
          last = arr[k].eval(c);
          if (ret[k]) return last;
        }
        return anyReturn ? 0 : last;
      };
    }

    /**
     * An assignment is recognized only as an identifier followed by a single '='. Otherwise i is
     * rewound to save and the text is parsed again as an expression, so "v.x == 1" is a
     * comparison. The assigned name is not added to reads.
     */
    Expr statement() {
      int save = i;
      ws();
      String id = ident();
      if (id != null) {
        ws();
        if (i < s.length() && s.charAt(i) == '=' && (i + 1 >= s.length() || s.charAt(i + 1) != '=')) {
          i++;
          String name = norm(id);
          Expr value = expr();
          impure = true;
          return c -> { double v = value.eval(c); c.set(name, v); return v; };
        }
      }
      i = save;
      return expr();
    }

    Expr expr() {
      Expr cond = nullish();
      ws();
      // '?' followed by '?' belongs to nullish. Both branches recurse into expr, so "a ? b : c ? d
      // : e" nests to the right. With no ':' a false condition yields 0. Only the chosen branch is
      // evaluated.
      if (i < s.length() && s.charAt(i) == '?' && (i + 1 >= s.length() || s.charAt(i + 1) != '?')) {
        i++;
        Expr a = expr();
        ws();
        if (i < s.length() && s.charAt(i) == ':') {
          i++;
          Expr b = expr();
          return c -> cond.eval(c) != 0 ? a.eval(c) : b.eval(c);
        }
        return c -> cond.eval(c) != 0 ? a.eval(c) : 0;
      }
      return cond;
    }
    Expr nullish() {
      Expr a = or();
      // Zero counts as missing here: "0 ?? 5" gives 5 and "3 ?? 5" gives 3.
      while (op("??")) { Expr l = a, r = or(); a = c -> { double v = l.eval(c); return v != 0 ? v : r.eval(c); }; }
      return a;
    }
    Expr or() {
      Expr a = and();
      // Java short-circuiting skips the right side when the left already decides the result. The
      // result is always 0 or 1, so "2 || 0" gives 1.
      while (op("||")) { Expr l = a, r = and(); a = c -> l.eval(c) == 0 && r.eval(c) == 0 ? 0 : 1; }
      return a;
    }
    Expr and() {
      Expr a = eq();
      while (op("&&")) { Expr l = a, r = eq(); a = c -> l.eval(c) != 0 && r.eval(c) != 0 ? 1 : 0; }
      return a;
    }
    Expr eq() {
      Expr a = cmp();
      while (true) {
        // This is exact double equality, with no tolerance.
        if (op("==")) { Expr l = a, r = cmp(); a = c -> l.eval(c) == r.eval(c) ? 1 : 0; }
        else if (op("!=")) { Expr l = a, r = cmp(); a = c -> l.eval(c) != r.eval(c) ? 1 : 0; }
        else return a;
      }
    }
    Expr cmp() {
      Expr a = add();
      while (true) {
        // The two-character operators are tried first. op also refuses a lone '<' or '>' that is
        // followed by '='.
        if (op("<=")) { Expr l = a, r = add(); a = c -> l.eval(c) <= r.eval(c) ? 1 : 0; }
        else if (op(">=")) { Expr l = a, r = add(); a = c -> l.eval(c) >= r.eval(c) ? 1 : 0; }
        else if (op("<")) { Expr l = a, r = add(); a = c -> l.eval(c) < r.eval(c) ? 1 : 0; }
        else if (op(">")) { Expr l = a, r = add(); a = c -> l.eval(c) > r.eval(c) ? 1 : 0; }
        else return a;
      }
    }
    Expr add() {
      Expr a = mul();
      while (true) {
        if (op("+")) { Expr l = a, r = mul(); a = c -> l.eval(c) + r.eval(c); }
        else if (minus()) { Expr l = a, r = mul(); a = c -> l.eval(c) - r.eval(c); }
        else return a;
      }
    }
    Expr mul() {
      Expr a = unary();
      while (true) {
        if (op("*")) { Expr l = a, r = unary(); a = c -> l.eval(c) * r.eval(c); }
        else if (op("/")) {
          Expr l = a, r = unary();
          // A zero divisor yields 0 without evaluating the left side: "5 / 0" gives 0.
          a = c -> { double d = r.eval(c); return d == 0 ? 0 : l.eval(c) / d; };
        } else return a;
      }
    }
    /**
     * Prefix operators recurse, so "--x" and "!!x" work. A '!' followed by '=' is not taken as
     * negation.
     */
    Expr unary() {
      ws();
      if (i < s.length()) {
        char ch = s.charAt(i);
        if (ch == '-') { i++; Expr v = unary(); return c -> -v.eval(c); }
        if (ch == '+') { i++; return unary(); }
        if (ch == '!' && (i + 1 >= s.length() || s.charAt(i + 1) != '=')) {
          i++; Expr v = unary(); return c -> v.eval(c) == 0 ? 1 : 0;
        }
      }
      return primary();
    }
    Expr primary() {
      ws();
      if (i >= s.length()) throw new IllegalArgumentException("termina antes de tiempo");
      char ch = s.charAt(i);
      if (ch == '(') {
        i++;
        Expr v = expr();
        ws();
        expect(')');
        return v;
      }
      if (ch == '\'') {
        // Las cadenas valen 0.
        int end = s.indexOf('\'', i + 1);
        if (end < 0) throw new IllegalArgumentException("texto sin cerrar");
        i = end + 1;
        return c -> 0;
      }
      // The token greedily takes digits and dots. An exponent is read only when 'e' is followed by
      // a digit or '-', so "1.5e-3" consumes "e-" and then "3". Input was lowercased, so 'E' also
      // works here.
      if (Character.isDigit(ch) || ch == '.') {
        int st = i;
        while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) i++;
        if (i < s.length() && s.charAt(i) == 'e' && i + 1 < s.length()
            && (Character.isDigit(s.charAt(i + 1)) || s.charAt(i + 1) == '-')) {
          i += 2;
          while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
        }
        double v = Double.parseDouble(s.substring(st, i));
        // Se admite el sufijo "f": "0.5f".
        if (i < s.length() && s.charAt(i) == 'f') i++;
        return c -> v;
      }
      String id = ident();
      // true and false become literals before any call or variable handling.
      if (id == null) throw new IllegalArgumentException("no se esperaba \"" + ch + "\"");
      if (id.equals("true")) return c -> 1;
      if (id.equals("false")) return c -> 0;
      ws();
      List<Expr> args = null;
      if (i < s.length() && s.charAt(i) == '(') {
        i++;
        args = new ArrayList<>();
        ws();
        if (i < s.length() && s.charAt(i) == ')') { i++; }
        else {
          while (true) {
            args.add(expr());
            ws();
            if (i < s.length() && s.charAt(i) == ',') i++; else break;
          }
          expect(')');
        }
      }
      // A bare name such as "math.pi" has no parentheses, so args is null and it is passed as an
      // empty list.
      if (id.startsWith("math.")) return math(id.substring(5), args == null ? List.of() : args);
      String name = norm(id);
      // The normalized name is recorded, so "v.x" and "variable.x" count as one read.
      reads.add(name);
      return c -> c.get(name);
    }

    /**
     * This first switch holds only the random functions, which mark the parser impure. Every other
     * name falls through to the pure functions, which work in degrees: math.sin(90) gives 1.
     */
    Expr math(String fn, List<Expr> a) {
      switch (fn) {
        case "pi": return c -> Math.PI;
        case "random": {
          impure = true;
          Expr lo = arg(a, 0, 0), hi = arg(a, 1, 1);
          // With bounds 2 and 6 and random() = 0.5, the result is 2 + 4 * 0.5 = 4.
          return c -> { double l = lo.eval(c); return l + (hi.eval(c) - l) * c.random(); };
        }
        case "random_integer": {
          impure = true;
          Expr lo = arg(a, 0, 0), hi = arg(a, 1, 1);
          // The bounds are rounded first. For bounds 1 and 6 with random() = 0.5, the result is 1
          // + floor(6 * 0.5) = 4. The min with h caps the result at h if random() returns 1.
          return c -> { double l = Math.round(lo.eval(c)), h = Math.round(hi.eval(c));
            return Math.min(h, l + Math.floor((h - l + 1) * c.random())); };
        }
        case "die_roll":
        case "die_roll_integer": {
          impure = true;
          boolean whole = fn.endsWith("integer");
          Expr n = arg(a, 0, 1), lo = arg(a, 1, 0), hi = arg(a, 2, 1);
          return c -> {
            double sum = 0, l = lo.eval(c), h = hi.eval(c);
            // The roll count is truncated and clamped to 0..64. Each roll is drawn like random or
            // random_integer and added to the sum, so die_roll(3, 1, 6) sums three draws between 1
            // and 6.
            int rolls = (int) Math.max(0, Math.min(64, n.eval(c)));
            for (int k = 0; k < rolls; k++)
              sum += whole
                  ? Math.min(Math.round(h), Math.round(l) + Math.floor((Math.round(h) - Math.round(l) + 1.0) * c.random()))
                  : l + (h - l) * c.random();
            return sum;
          };
        }
      }
      // Arguments beyond those supplied default to 0, and extra arguments are ignored.
      Expr x = arg(a, 0, 0), y = arg(a, 1, 0), z = arg(a, 2, 0);
      switch (fn) {
        case "sin": return c -> Math.sin(Math.toRadians(x.eval(c)));
        case "cos": return c -> Math.cos(Math.toRadians(x.eval(c)));
        // Clamping the input to [-1, 1] keeps asin and acos from producing NaN.
        case "asin": return c -> Math.toDegrees(Math.asin(clamp(x.eval(c), -1, 1)));
        case "acos": return c -> Math.toDegrees(Math.acos(clamp(x.eval(c), -1, 1)));
        case "atan": return c -> Math.toDegrees(Math.atan(x.eval(c)));
        case "atan2": return c -> Math.toDegrees(Math.atan2(x.eval(c), y.eval(c)));
        case "abs": return c -> Math.abs(x.eval(c));
        // A negative input gives sqrt(0) = 0. For ln, inputs of 0 or below give 0.
        case "sqrt": return c -> Math.sqrt(Math.max(0, x.eval(c)));
        case "exp": return c -> Math.exp(x.eval(c));
        case "ln": return c -> { double v = x.eval(c); return v <= 0 ? 0 : Math.log(v); };
        case "pow": return c -> Math.pow(x.eval(c), y.eval(c));
        case "floor": return c -> Math.floor(x.eval(c));
        case "ceil": return c -> Math.ceil(x.eval(c));
        case "round": return c -> Math.round(x.eval(c));
        // This rounds toward zero: -2.7 gives -2 and 2.7 gives 2.
        case "trunc": return c -> { double v = x.eval(c); return v < 0 ? Math.ceil(v) : Math.floor(v); };
        case "sign": return c -> Math.signum(x.eval(c));
        case "min": return c -> Math.min(x.eval(c), y.eval(c));
        case "max": return c -> Math.max(x.eval(c), y.eval(c));
        case "clamp": return c -> clamp(x.eval(c), y.eval(c), z.eval(c));
        // Java % keeps the sign of the dividend, so mod(-7, 3) gives -1. A zero divisor gives 0.
        case "mod": return c -> { double d = y.eval(c); return d == 0 ? 0 : x.eval(c) % d; };
        case "lerp": return c -> { double l = x.eval(c); return l + (y.eval(c) - l) * z.eval(c); };
        case "lerprotate": return c -> {
          // The difference is wrapped into [-180, 180) so the interpolation takes the short way
          // round. From 350 to 10: (10 - 350) % 360 = -340, then -340 + 540 = 200, 200 % 360 =
          // 200, and 200 - 180 = 20, so the result is 350 + 20 * t.
          double l = x.eval(c), d = (((y.eval(c) - l) % 360) + 540) % 360 - 180;
          return l + d * z.eval(c);
        };
        // For t = 0.5 this gives 0.75 - 0.25 = 0.5.
        case "hermite_blend": return c -> { double t = x.eval(c); return 3 * t * t - 2 * t * t * t; };
        // For 270: (270 + 540) % 360 = 90, and 90 - 180 = -90.
        case "min_angle": return c -> (((x.eval(c) % 360) + 540) % 360) - 180;
        default: throw new IllegalArgumentException("math." + fn + " no existe");
      }
    }

    /**
     * A missing argument becomes a constant lambda, so callers can evaluate every argument the
     * same way.
     */
    static Expr arg(List<Expr> a, int k, double def) {
      return k < a.size() ? a.get(k) : c -> def;
    }
    static double clamp(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }
    /**
     * This expansion makes the short and long prefixes read and write the same context name.
     */
    static String norm(String id) {
      if (id.startsWith("v.")) return "variable." + id.substring(2);
      if (id.startsWith("q.")) return "query." + id.substring(2);
      if (id.startsWith("t.")) return "temp." + id.substring(2);
      if (id.startsWith("c.")) return "context." + id.substring(2);
      return id;
    }

    /**
     * Identifiers may contain dots and may not start with a digit, which leaves numbers to
     * primary. On failure i is restored and null is returned.
     */
    String ident() {
      ws();
      int st = i;
      while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '.')) i++;
      if (i == st || Character.isDigit(s.charAt(st))) { i = st; return null; }
      return s.substring(st, i);
    }
    /**
     * The match must end at a character that cannot continue an identifier, so "returned" stays an
     * identifier.
     */
    boolean word(String w) {
      ws();
      if (s.startsWith(w, i) && (i + w.length() >= s.length()
          || (!Character.isLetterOrDigit(s.charAt(i + w.length())) && s.charAt(i + w.length()) != '_'
              && s.charAt(i + w.length()) != '.'))) {
        i += w.length();
        return true;
      }
      return false;
    }
    boolean op(String o) {
      ws();
      if (!s.startsWith(o, i)) return false;
      // "<" no tiene que comerse la mitad del "<=".
      if (o.length() == 1 && (o.equals("<") || o.equals(">")) && i + 1 < s.length() && s.charAt(i + 1) == '=') return false;
      i += o.length();
      return true;
    }
    boolean minus() {
      ws();
      if (i < s.length() && s.charAt(i) == '-') { i++; return true; }
      return false;
    }
    /**
     * A missing character throws, and the message names the character that was expected.
     */
    void expect(char ch) {
      ws();
      if (i < s.length() && s.charAt(i) == ch) { i++; return; }
      throw new IllegalArgumentException("falta \"" + ch + "\"");
    }
    void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
  }
}
