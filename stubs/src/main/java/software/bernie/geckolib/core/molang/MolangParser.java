// Stand-in for GeckoLib: only what the mod calls.
package software.bernie.geckolib.core.molang;

import com.eliotlash.mclib.math.Constant;
import com.eliotlash.mclib.math.IValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.DoubleSupplier;

/**
 * Holds the Molang variables (query.anim_time and the like) and turns keyframe expressions into
 * values. Expressions: numbers, variables, + - * /, parentheses, unary minus and the math.*
 * functions sin, cos (degrees), abs, sqrt, pow, min, max, clamp, lerp, floor, ceil, round, mod
 * and the constant math.pi. A plain number parses to a {@link Constant}.
 */
public class MolangParser {
    public static final MolangParser INSTANCE = new MolangParser();

    private final Map<String, DoubleSupplier> variables = new ConcurrentHashMap<>();

    protected MolangParser() {
    }

    /** Sets (or replaces) the supplier a variable reads when an expression is evaluated. */
    public void setValue(String name, DoubleSupplier value) {
        this.variables.put(name.toLowerCase(Locale.ROOT), value);
    }

    /** Current value of a variable, 0 when it was never set. */
    private double getValue(String name) {
        DoubleSupplier s = this.variables.get(name.toLowerCase(Locale.ROOT));
        return s == null ? 0 : s.getAsDouble();
    }

    /** Parses an expression; a plain number gives a Constant. */
    public IValue parseExpression(String expression) {
        String text = expression.trim();
        try {
            return new Constant(Double.parseDouble(text));
        } catch (NumberFormatException notNumber) {
            Reader r = new Reader(text);
            IValue v = r.sum();
            r.skip();
            if (r.pos != r.text.length()) throw new IllegalArgumentException("Unexpected '" + text.charAt(r.pos) + "' in " + text);
            return v;
        }
    }

    private final class Reader {
        final String text;
        int pos;

        Reader(String text) {
            this.text = text;
        }

        void skip() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
        }

        boolean eat(char c) {
            skip();
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        /**
         * Only + - * / and unary signs are parsed; GeckoLib's parser, built on mclib, also takes
         * comparisons and the ?: conditional, which throw here.
         */
        IValue sum() {
            IValue v = product();
            while (true) {
                if (eat('+')) { IValue a = v, b = product(); v = () -> a.get() + b.get(); }
                else if (eat('-')) { IValue a = v, b = product(); v = () -> a.get() - b.get(); }
                else return v;
            }
        }

        IValue product() {
            IValue v = unary();
            while (true) {
                if (eat('*')) { IValue a = v, b = unary(); v = () -> a.get() * b.get(); }
                else if (eat('/')) { IValue a = v, b = unary(); v = () -> a.get() / b.get(); }
                else return v;
            }
        }

        IValue unary() {
            if (eat('-')) { IValue a = unary(); return () -> -a.get(); }
            if (eat('+')) return unary();
            return atom();
        }

        IValue atom() {
            skip();
            if (eat('(')) {
                IValue v = sum();
                if (!eat(')')) throw new IllegalArgumentException("Missing ) in " + text);
                return v;
            }
            int start = pos;
            if (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) pos++;
                double d = Double.parseDouble(text.substring(start, pos));
                return () -> d;
            }
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_' || text.charAt(pos) == '.')) pos++;
            if (start == pos) throw new IllegalArgumentException("Unexpected end of " + text);
            String name = text.substring(start, pos).toLowerCase(Locale.ROOT);
            if (eat('(')) {
                List<IValue> args = new ArrayList<>();
                if (!eat(')')) {
                    do args.add(sum()); while (eat(','));
                    if (!eat(')')) throw new IllegalArgumentException("Missing ) in " + text);
                }
                return function(name, args);
            }
            if (name.equals("math.pi")) return () -> Math.PI;
            return () -> getValue(name);
        }

        /**
         * Only these functions and argument counts are known; GeckoLib also offers more math
         * functions, such as math.random, which throw IllegalArgumentException in this stub.
         */
        IValue function(String name, List<IValue> a) {
            int n = a.size();
            switch (name) {
                case "math.sin": if (n == 1) return () -> Math.sin(Math.toRadians(a.get(0).get())); break;
                case "math.cos": if (n == 1) return () -> Math.cos(Math.toRadians(a.get(0).get())); break;
                case "math.abs": if (n == 1) return () -> Math.abs(a.get(0).get()); break;
                case "math.sqrt": if (n == 1) return () -> Math.sqrt(a.get(0).get()); break;
                case "math.floor": if (n == 1) return () -> Math.floor(a.get(0).get()); break;
                case "math.ceil": if (n == 1) return () -> Math.ceil(a.get(0).get()); break;
                case "math.round": if (n == 1) return () -> Math.round(a.get(0).get()); break;
                case "math.pow": if (n == 2) return () -> Math.pow(a.get(0).get(), a.get(1).get()); break;
                case "math.min": if (n == 2) return () -> Math.min(a.get(0).get(), a.get(1).get()); break;
                case "math.max": if (n == 2) return () -> Math.max(a.get(0).get(), a.get(1).get()); break;
                case "math.mod": if (n == 2) return () -> a.get(0).get() % a.get(1).get(); break;
                case "math.clamp": if (n == 3) return () -> Math.max(a.get(1).get(), Math.min(a.get(2).get(), a.get(0).get())); break;
                case "math.lerp": if (n == 3) return () -> a.get(0).get() + (a.get(1).get() - a.get(0).get()) * a.get(2).get(); break;
                default: break;
            }
            throw new IllegalArgumentException("Unknown function " + name + " with " + n + " arguments in " + text);
        }
    }
}
