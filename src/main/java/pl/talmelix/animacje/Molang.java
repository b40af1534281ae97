/*
 * Compiles an expression string once into a tree of lambdas that are later evaluated against a
 * Kontekst holding animation time and life time. parsuj first tries a plain number and otherwise
 * runs a recursive-descent parser over the lowercased text. Each grammar level calls the next
 * tighter level and wraps the results in closures. The cursor i lives in the instance, so each
 * Molang object parses exactly one string. Any RuntimeException thrown while parsing turns the
 * whole expression into a constant 0.
 */
package pl.talmelix.animacje;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Minimalny interpreter MoLang/Bedrockowy dla warunków animacji,
 * wyrażeń czasu i liczb animator. Obsługuje: liczby, q.anim_time/q.life_time,
 * operatory + - * / (), porównania < > <= >= == !=, && || !, operator ?:,
 * oraz funkcje math.* (sin, cos, abs, sqrt, floor, ceil, round, trunc, pow,
 * exp, ln, min, max, mod, clamp, lerp, atan, atan2, asin, acos).
 * Błędna składnia => wynik 0.
 */
public final class Molang {

    /** Kontekst obliczeń: czas animacji i czas życia bytu. */
    public record Kontekst(double czasAnimacji, double czasZycia) {}

    /** Wyrażenie liczbowe (double). */
    @FunctionalInterface
    public interface Wyrazenie {
        double licz(Kontekst k);
    }

    /**
     * Lowercased copy of the source, so "Q.Anim_Time" and "q.anim_time" parse the same. i is the
     * read position shared by all parser methods.
     */
    private final String t;
    private int i;

    private Molang(String t) { this.t = t.toLowerCase(Locale.ROOT); }

    public static Wyrazenie parsuj(String tekst) {
        // A null or whitespace-only input evaluates to 0 rather than failing.
        if (tekst == null || tekst.isBlank()) return k -> 0;
        String s = tekst.trim();
        // szybka ścieżka dla samej liczby
        try {
            // Java's parser also accepts forms such as "1.5f", "NaN" or "Infinity", so these take
            // the constant path too.
            double d = Double.parseDouble(s);
            return k -> d; // efektywnie finalne
        } catch (NumberFormatException ignored) {}
        try {
            Molang m = new Molang(s);
            // Text left over after a complete expression is not checked. For example, "1 + 2 )x"
            // yields 3.
            return m.warunek();
        } catch (RuntimeException e) {
            return k -> 0; // błędna składnia bezpiecznie => 0
        }
    }

    // --- parser z gramatyki rekurencyjnej ---

    private void spacje() { while (i < t.length() && Character.isWhitespace(t.charAt(i))) i++; }

    private boolean jest(String s) {
        spacje();
        // Skips whitespace, then matches a literal prefix with no word-boundary check, consuming
        // it only on success.
        if (t.startsWith(s, i)) { i += s.length(); return true; }
        return false;
    }

    /** warunek := porównanie ( '?' warunek ( ':' warunek )? )? */
    private Wyrazenie warunek() {
        // Both branches recurse into warunek, so nested ternaries group to the right.
        Wyrazenie w = porownanie();
        if (jest("?")) {
            Wyrazenie a = warunek();
            // Without ':' the false branch is 0. For example, "q.anim_time > 1 ? 5" gives 0 while
            // the time is at most 1.
            if (!jest(":")) return k -> w.licz(k) != 0 ? a.licz(k) : 0;
            Wyrazenie b = warunek();
            return k -> w.licz(k) != 0 ? a.licz(k) : b.licz(k);
        }
        return w;
    }

    private Wyrazenie porownanie() {
        // || binds loosest, then &&, then the comparisons, as in Molang: "a < b && c < d" is
        // ((a<b)&&(c<d)), and "a || b && c" is (a||(b&&c)).
        Wyrazenie a = oraz();
        while (jest("||")) { final Wyrazenie l = a; Wyrazenie b = oraz(); a = k -> (l.licz(k) != 0 || b.licz(k) != 0) ? 1 : 0; }
        return a;
    }

    private Wyrazenie oraz() {
        Wyrazenie a = relacja();
        while (jest("&&")) { final Wyrazenie l = a; Wyrazenie b = relacja(); a = k -> (l.licz(k) != 0 && b.licz(k) != 0) ? 1 : 0; }
        return a;
    }

    private Wyrazenie relacja() {
        Wyrazenie a = suma();
        while (true) {
            final Wyrazenie l = a;
            if (jest("<=")) { Wyrazenie b = suma(); a = k -> l.licz(k) <= b.licz(k) ? 1 : 0; }
            else if (jest(">=")) { Wyrazenie b = suma(); a = k -> l.licz(k) >= b.licz(k) ? 1 : 0; }
            else if (jest("==")) { Wyrazenie b = suma(); a = k -> l.licz(k) == b.licz(k) ? 1 : 0; }
            else if (jest("!=")) { Wyrazenie b = suma(); a = k -> l.licz(k) != b.licz(k) ? 1 : 0; }
            else if (jest("<"))  { Wyrazenie b = suma(); a = k -> l.licz(k) < b.licz(k) ? 1 : 0; }
            else if (jest(">"))  { Wyrazenie b = suma(); a = k -> l.licz(k) > b.licz(k) ? 1 : 0; }
            else return a;
        }
    }

    private Wyrazenie suma() {
        Wyrazenie a = iloczyn();
        while (true) {
            final Wyrazenie l = a;
            if (jest("+")) { Wyrazenie b = iloczyn(); a = k -> l.licz(k) + b.licz(k); }
            else if (jest("-")) { Wyrazenie b = iloczyn(); a = k -> l.licz(k) - b.licz(k); }
            else return a;
        }
    }

    private Wyrazenie iloczyn() {
        Wyrazenie a = jednoargumentowe();
        while (true) {
            final Wyrazenie l = a;
            if (jest("*")) { Wyrazenie b = jednoargumentowe(); a = k -> l.licz(k) * b.licz(k); }
            else if (jest("/")) { Wyrazenie b = jednoargumentowe(); a = k -> { double d = b.licz(k); return d == 0 ? 0 : l.licz(k) / d; }; }
            else return a;
        }
    }

    private Wyrazenie jednoargumentowe() {
        // Unary operators recurse, so "--2" is 2. They bind tighter than * and /, so "-a*b" is
        // (-a)*b.
        if (jest("-")) { Wyrazenie a = jednoargumentowe(); return k -> -a.licz(k); }
        if (jest("+")) return jednoargumentowe();
        if (jest("!")) { Wyrazenie a = jednoargumentowe(); return k -> a.licz(k) == 0 ? 1 : 0; }
        return podstawa();
    }

    private Wyrazenie podstawa() {
        spacje();
        if (jest("(")) {
            Wyrazenie w = warunek();
            // A missing closing parenthesis is tolerated.
            jest(")");
            return w;
        }
        // liczba
        int start = i;
        // Scans digits and dots, so ".5" is valid. "1.2.3" makes parseDouble throw, and parsuj
        // then returns 0 for the whole expression.
        if (i < t.length() && (Character.isDigit(t.charAt(i)) || t.charAt(i) == '.')) {
            while (i < t.length() && (Character.isDigit(t.charAt(i)) || t.charAt(i) == '.')) i++;
            double d = Double.parseDouble(t.substring(start, i));
            // sufiks 'f' (np. 1.0f)
            if (i < t.length() && t.charAt(i) == 'f') i++;
            return k -> d;
        }
        // identyfikator lub wywołanie funkcji
        while (i < t.length() && (Character.isLetterOrDigit(t.charAt(i)) || t.charAt(i) == '_' || t.charAt(i) == '.')) i++;
        String nazwa = t.substring(start, i);
        // Reached when an operand position holds no name, e.g. "*2" or ")". The exception makes
        // the whole expression 0.
        if (nazwa.isEmpty()) throw new IllegalArgumentException("pusto przy " + i);
        if (jest("(")) {
            List<Wyrazenie> arg = new ArrayList<>();
            if (!jest(")")) {
                // Each argument is a full expression, and arguments are separated by commas. As
                // with groups, the closing parenthesis is optional.
                do { arg.add(warunek()); } while (jest(","));
                jest(")");
            }
            return funkcja(nazwa, arg);
        }
        // Only these names are known. Anything else, including "false", is the constant 0.
        return switch (nazwa) {
            case "q.anim_time", "query.anim_time" -> k -> k.czasAnimacji();
            case "q.life_time", "query.life_time" -> k -> k.czasZycia();
            case "math.pi" -> k -> Math.PI;
            case "true" -> k -> 1;
            default -> k -> 0; // nieznane queryja => 0
        };
    }

    private static Wyrazenie funkcja(String nazwa, List<Wyrazenie> a) {
        // Missing arguments default to the constant 0. Extra arguments are ignored.
        Wyrazenie x = a.isEmpty() ? k -> 0 : a.get(0);
        Wyrazenie y = a.size() < 2 ? k -> 0 : a.get(1);
        Wyrazenie z = a.size() < 3 ? k -> 0 : a.get(2);
        // The "math." prefix is optional, so "sin(90)" and "math.sin(90)" are equal.
        String n = nazwa.startsWith("math.") ? nazwa.substring(5) : nazwa;
        return switch (n) {
            // Trigonometric inputs are in degrees: sin(90) = 1.
            case "sin"   -> k -> Math.sin(Math.toRadians(x.licz(k)));
            case "cos"   -> k -> Math.cos(Math.toRadians(x.licz(k)));
            case "abs"   -> k -> Math.abs(x.licz(k));
            // A negative input is clamped to 0, so the result is never NaN.
            case "sqrt"  -> k -> Math.sqrt(Math.max(0, x.licz(k)));
            case "floor" -> k -> Math.floor(x.licz(k));
            case "ceil"  -> k -> Math.ceil(x.licz(k));
            // Math.round returns a long, which widens back to double.
            case "round" -> k -> Math.round(x.licz(k));
            // The cast truncates toward zero: -2.7 becomes -2.
            case "trunc" -> k -> (long) x.licz(k);
            case "pow"   -> k -> Math.pow(x.licz(k), y.licz(k));
            case "exp"   -> k -> Math.exp(x.licz(k));
            case "ln"    -> k -> Math.log(x.licz(k));
            case "min"   -> k -> Math.min(x.licz(k), y.licz(k));
            case "max"   -> k -> Math.max(x.licz(k), y.licz(k));
            // A zero divisor gives 0. Java's % keeps the dividend's sign, so mod(-7, 3) = -1.
            case "mod"   -> k -> { double d = y.licz(k); return d == 0 ? 0 : x.licz(k) % d; };
            // Argument order is clamp(value, min, max). For example, clamp(5, 0, 3): min(3, 5) =
            // 3, then max(0, 3) = 3.
            case "clamp" -> k -> Math.max(y.licz(k), Math.min(z.licz(k), x.licz(k)));
            // lerp(a, b, t) = a + (b - a) * t. For example, lerp(2, 6, 0.25) = 3.
            case "lerp"  -> k -> x.licz(k) + (y.licz(k) - x.licz(k)) * z.licz(k);
            // The inverse functions return degrees, matching sin and cos.
            case "atan"  -> k -> Math.toDegrees(Math.atan(x.licz(k)));
            case "atan2" -> k -> Math.toDegrees(Math.atan2(x.licz(k), y.licz(k)));
            case "asin"  -> k -> Math.toDegrees(Math.asin(x.licz(k)));
            case "acos"  -> k -> Math.toDegrees(Math.acos(x.licz(k)));
            default -> k -> 0; // nieznane funkcje => 0
        };
    }
}
