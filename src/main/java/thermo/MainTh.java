/*
 * Parses a typed chemical equation into per-substance atom counts, charges and sides, finds
 * whole-number coefficients that balance it, and shows the balanced equation in a Swing window.
 * CheckEquation fills the shared static Stoff, Seite, Ladung, Atome and NbOfVars, so it must run
 * before TryToSolve, which reads them and writes CoeffInt. Formulas are read by recursive descent
 * over the shared cursor Pos. HTMLFormel and CheckEquation both index EqnInjDlg.StyleFormel's
 * result with the same index as the input, so they rely on it having one style character per input
 * character.
 */
package thermo;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class MainTh extends JFrame {

    /**
     * Message table; callers take field Sprooch + 1 of an entry split at commas, so with Sprooch 0
     * an entry without commas comes back whole.
     */
    public static String[] Satz = new String[30];
    public static int Sprooch = 0;
    public static String EqEntered = "";
    /**
     * Number of substances read by the last CheckEquation; only the first NbOfVars slots of the
     * 20-slot arrays are in use.
     */
    public static int NbOfVars = 0;
    /**
     * Coefficients written by TryToSolve, one per substance, in the order of Stoff.
     */
    public static int[] CoeffInt = new int[20];
    public static int[] EqnK = new int[20];
    // von CheckEquation: Text, Seite (1 links, -1 rechts), Ladung und Atome (Element -> Anzahl je Stoff)
    public static String[] Stoff = new String[20];
    public static int[] Seite = new int[20];
    public static int[] Ladung = new int[20];
    /**
     * Insertion order keeps matrix rows in the order elements first appear; each array holds that
     * element's count per substance.
     */
    public static Map<String, int[]> Atome = new LinkedHashMap<>();
    /**
     * Read cursor into the formula, shared by Formel, Teil and Zahl and reset at the start of each
     * Formel call.
     */
    private static int Pos;
    /**
     * Lines of resources/Stoffe.txt, resolved relative to this class's package; CheckEquation
     * needs each substance text to match one line exactly.
     */
    private static final List<String> Stoffe;

    static {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                MainTh.class.getResourceAsStream("resources/Stoffe.txt"), StandardCharsets.UTF_8))) {
            Stoffe = r.lines().collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static {
        Satz[6] = "This solution was found by trying coefficients";
        Satz[8] = "Example: ";
        Satz[9] = "Enter an equation";
        Satz[10] = "The equation could not be balanced";
        Satz[11] = "<html>\" + \" between substances and > for the arrow<br>"
                + "digits become subscripts: H2O<br>charge after the formula: Cu2+(aq)<br>"
                + "states (s) (l) (g) (aq); hydrate CuSO4.5H2O(s)";
        Satz[12] = "It is one of several solutions";
        Satz[13] = "Write one arrow with substances on both sides";
        Satz[14] = "This formula can't be read:";
        Satz[15] = "This element stands on one side only:";
        Satz[29] = "A substance is not in the table of substances; it is balanced all the same";
    }

    private JButton BvbEqn = new JButton();
    private JLabel jLblEqn = new JLabel();

    public MainTh() {
        // Widths and heights come from font metrics, so the layout follows the font size.
        int dx = 10 * FontWH("Arial", 24, "OOOOOO").x, dy = 2 * FontWH("Arial", 24, "O").y;
        setTitle("Thermo");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // With no layout manager, each component needs the explicit bounds set below.
        getContentPane().setLayout(null);

        BvbEqn.setText(NthField(Satz[9], ",", Sprooch + 1));
        BvbEqn.setFont(new Font("Arial", Font.PLAIN, 15));
        BvbEqn.setBounds(10, 10, FontWH("Arial", 15, BvbEqn.getText() + "OOOO").x, dy);
        getContentPane().add(BvbEqn);

        jLblEqn.setFont(new Font("Arial", Font.PLAIN, 24));
        jLblEqn.setBounds(10, 20 + dy, dx, dy);
        getContentPane().add(jLblEqn);
        setSize(dx + 40, 4 * dy + 40);

        BvbEqn.addActionListener(e -> {
            Arrays.fill(EqnK, 0);          // nur eine gelöste Gleichung anzeigen
            new EqnInjDlg().setVisible(true);
            String g = "";
            // The loop runs only while EqnK[0] is positive, so a still-zeroed EqnK gives an empty
            // formula; coefficient 1 is left out, and the separator is an arrow where Seite
            // changes between neighbours.
            for (int i = 0; i < NbOfVars && EqnK[0] > 0; i++)
                g += (i == 0 ? "" : Seite[i] != Seite[i - 1] ? " \u2192 " : " + ")
                        + (EqnK[i] > 1 ? EqnK[i] + " " : "") + Stoff[i];
            jLblEqn.setText("<html>" + HTMLFormel(g));
        });
    }

    /**
     * Pixel width of the text and line height of the font, measured on a throwaway label.
     */
    public static Point FontWH(String fontName, int size, String text) {
        FontMetrics fm = new JLabel().getFontMetrics(new Font(fontName, Font.PLAIN, size));
        return new Point(fm.stringWidth(text), fm.getHeight());
    }

    /**
     * Splits on the literal separator, keeping empty fields; n counts from 1, and an out-of-range
     * n gives "".
     */
    public static String NthField(String s, String sep, int n) {
        String[] f = s.split(java.util.regex.Pattern.quote(sep), -1);
        return n >= 1 && n <= f.length ? f[n - 1] : "";
    }

    /**
     * True only for a single ASCII digit; Zahl passes one-character substrings.
     */
    public static boolean IsInt(String c) {
        return c.matches("[0-9]");
    }

    /**
     * Wraps each character alone by its style code, '1' as subscript and '2' as superscript; '>'
     * becomes the arrow and '^' is dropped. "H2O" gives "H<sub>2</sub>O", and a subscript "10"
     * would become two separate sub tags.
     */
    public static String HTMLFormel(String Flat) {
        String St = EqnInjDlg.StyleFormel(Flat, "Style"), h = "";
        for (int i = 0; i < Flat.length(); i++) {
            char c = Flat.charAt(i);
            String z = c == '>' || c == '\u2192' ? "\u2192" : c == '^' ? "" : "" + c;
            h += St.charAt(i) == '1' ? "<sub>" + z + "</sub>" : St.charAt(i) == '2' ? "<sup>" + z + "</sup>" : z;
        }
        return h;
    }

    // liest die Gleichung so, wie StyleFormel sie zeigt
    public static String CheckEquation(String Eqn) {
        // Returns "" on success, "not found" when every substance parses but one is missing from
        // Stoffe, or else a Satz message; shared arrays are filled up to any error return. The "0"
        // added to St matches the "+" added to Eqn, which closes the last substance.
        String St = EqnInjDlg.StyleFormel(Eqn, "Style") + "0", F = "", L = "", T = "";
        int Pfeile = 0;
        NbOfVars = 0;
        Atome.clear();
        Eqn += "+";
        for (int i = 0; i < Eqn.length(); i++) {
            char c = Eqn.charAt(i);
            boolean Pfeil = c == '>' || c == '\u2192';
            // A '+' ends a substance only where its style is plain, so the superscript sign in
            // "Ag+" stays in the formula.
            if (Pfeil || (c == '+' && St.charAt(i) == '0')) {   // Ende eines Stoffes
                // An empty substance, as from "" or a leading "+", is reported like a missing
                // arrow.
                if (T.trim().isEmpty()) return NthField(Satz[13], ",", Sprooch + 1);
                int n = NbOfVars++;
                // A leading coefficient is dropped, so "2 H2O" is stored as "H2O"; the state
                // suffix stays in the stored text.
                Stoff[n] = T.trim().replaceFirst("^[0-9]+ *", "");
                // Substances before the first arrow get side 1, all later ones -1.
                Seite[n] = Pfeile == 0 ? 1 : -1;
                try {
                    Formel(F.trim().replaceFirst("^[0-9]+ *", "").replaceFirst("\\((s|l|g|aq)\\)$", ""), n);
                    // L holds the superscript characters: "2+" gives 2, "-" gives -1, "+" gives 1,
                    // none gives 0.
                    Ladung[n] = L.isEmpty() ? 0 : (L.endsWith("-") ? -1 : 1)
                            * (L.length() > 1 ? Integer.parseInt(L.substring(0, L.length() - 1)) : 1);
                } catch (RuntimeException ex) {
                    return NthField(Satz[14], ",", Sprooch + 1) + " " + Stoff[n];
                }
                if (Pfeil) Pfeile++;
                F = L = T = "";
            } else if (c != '^') {
                // Superscript characters other than '.' form the charge; the rest, hydrate dots
                // included, belong to the formula.
                if (St.charAt(i) == '2' && c != '.') L += c; else F += c;
                T += c;
            }
        }
        // Zero arrows or more than one are rejected once the whole text is read.
        if (Pfeile != 1) return NthField(Satz[13], ",", Sprooch + 1);
        for (int i = 0; i < NbOfVars; i++) if (!Stoffe.contains(Stoff[i])) return "not found";
        return "";
    }

    // zählt die Atome der Formel f (Klammern, Hydrat-Punkt) für Stoff n
    private static void Formel(String f, int n) {
        // For "CuSO4.5H2O", Teil stops at the dot with Cu 1, S 1, O 4, then factor 5 times H2O
        // adds H 10 and O 5, giving O 9.
        Pos = 0;
        Map<String, Integer> m = Teil(f);
        while (Pos < f.length() && f.charAt(Pos) == '.') {
            Pos++;
            int z = Zahl(f);
            Teil(f).forEach((k, v) -> m.merge(k, v * z, Integer::sum));
        }
        // Leftover text, such as an unmatched ')', or a formula with no element is unreadable.
        if (Pos < f.length() || m.isEmpty()) throw new IllegalArgumentException(f);
        // Counts are added into the element's array, so repeated calls for substance n accumulate.
        m.forEach((k, v) -> Atome.computeIfAbsent(k, x -> new int[20])[n] += v);
    }

    /**
     * Reads groups up to ')', '.' or the end, each an element or bracketed group with an optional
     * multiplier. "Ca(OH)2" gives Ca 1, then the group O 1 and H 1 times 2, so O 2 and H 2.
     */
    private static Map<String, Integer> Teil(String f) {
        Map<String, Integer> m = new HashMap<>();
        while (Pos < f.length() && f.charAt(Pos) != ')' && f.charAt(Pos) != '.') {
            Map<String, Integer> t;
            char c = f.charAt(Pos++);
            if (c == '(') {
                t = Teil(f);
                // The inner call stops at ')' without consuming it, so the bracket is checked and
                // consumed here.
                if (Pos >= f.length() || f.charAt(Pos++) != ')') throw new IllegalArgumentException(f);
            } else if (c >= 'A' && c <= 'Z') {
                int a = Pos - 1;
                while (Pos < f.length() && f.charAt(Pos) >= 'a' && f.charAt(Pos) <= 'z') Pos++;
                // An element symbol is one capital letter and the lowercase letters after it.
                t = Map.of(f.substring(a, Pos), 1);
            } else throw new IllegalArgumentException(f);
            int z = Zahl(f);
            t.forEach((k, v) -> m.merge(k, v * z, Integer::sum));
        }
        return m;
    }

    /**
     * Reads an optional run of digits at Pos; no digits means a factor of 1.
     */
    private static int Zahl(String f) {
        int a = Pos;
        while (Pos < f.length() && IsInt(f.substring(Pos, Pos + 1))) Pos++;
        return a == Pos ? 1 : Integer.parseInt(f.substring(a, Pos));
    }

    // eine Zeile je Element und eine für die Ladung
    public static String TryToSolve() {
        // Each row holds one element's counts, or the charges, times Seite, so a coefficient
        // vector balances the equation exactly when every row times it gives 0.
        int n = NbOfVars, r = 0;
        long[][] M = new long[Atome.size() + 1][n];
        for (Map.Entry<String, int[]> e : Atome.entrySet()) {
            long Links = 0, Rechts = 0;
            for (int i = 0; i < n; i++) {
                M[r][i] = e.getValue()[i] * Seite[i];
                if (Seite[i] > 0) Links += e.getValue()[i]; else Rechts += e.getValue()[i];
            }
            // An element on one side only can't balance, as H in "H2 > O2".
            if (Links == 0 || Rechts == 0) return NthField(Satz[15], ",", Sprooch + 1) + " " + e.getKey();
            r++;
        }
        for (int i = 0; i < n; i++) M[r][i] = Ladung[i] * Seite[i];

        // Gauss-Elimination in ganzen Zahlen
        int[] PivS = new int[n];
        r = 0;
        // Each pivot column is cleared in all other rows, above and below, so a pivot row keeps
        // nonzeros only in its pivot column and in free columns.
        for (int c = 0; c < n && r < M.length; c++) {
            int p = r;
            while (p < M.length && M[p][c] == 0) p++;
            if (p == M.length) continue;
            long[] h = M[p]; M[p] = M[r]; M[r] = h;
            for (int j = 0; j < M.length; j++) {
                if (j == r || M[j][c] == 0) continue;
                long a = M[j][c], b = M[r][c], g = 0;
                // Cross-multiplying by pivot b and entry a zeroes column c in row j without
                // fractions; g collects the gcd of the new row.
                for (int k = 0; k < n; k++) g = Ggt(g, M[j][k] = M[j][k] * b - M[r][k] * a);
                // Dividing by the row gcd keeps the numbers small and leaves the row's solutions
                // unchanged.
                for (int k = 0; k < n && g > 1; k++) M[j][k] /= g;
            }
            PivS[r++] = c;
        }

        // One free column means one solution up to scaling. For H2 + O2 > H2O the rows are H
        // [2,0,-2] and O [0,2,-1] plus a zero charge row, with pivots in columns 0 and 1 and
        // column 2 free.
        if (n - r == 1) {
            int f = 0;
            // Pivot columns rise with r, so the free column is the first index where PivS[i]
            // differs from i.
            for (int i = 0; i < r && PivS[i] == f; i++) f++;    // die freie Spalte
            long Kgv = 1, g = 0;
            // Kgv is the lcm of the absolute pivot values, so each division below is exact; in the
            // example lcm(2,2) is 2.
            for (int i = 0; i < r; i++) Kgv = Kgv / Ggt(Kgv, M[i][PivS[i]]) * Math.abs(M[i][PivS[i]]);
            long[] x = new long[n];
            x[f] = Kgv;
            // Each pivot row reads M[i][p]*x[p] + M[i][f]*x[f] = 0; in the example x becomes 2, 1,
            // 2.
            for (int i = 0; i < r; i++) x[PivS[i]] = -M[i][f] * Kgv / M[i][PivS[i]];
            // Dividing by the gcd of all values gives the smallest whole solution.
            for (long v : x) g = Ggt(g, v);
            for (int i = 0; i < n; i++) {
                // A zero or negative coefficient, as for C in CO + C > CO2, is reported as
                // unsolved.
                if (x[i] <= 0) return "Sorry, can't resolve yet!";
                CoeffInt[i] = (int) (x[i] / g);
            }
            return "Solved";
        }

        if (n - r > 1) {   // mehrere Lösungen: Koeffizienten durchprobieren
            int[] x = new int[n];
            // Counts through vectors with entries 1 to m like an odometer, first index fastest,
            // then raises m and restarts from all ones; Versuche caps all tries together at
            // 2000000.
            for (int m = 1, Versuche = 0; Versuche < 2000000; m++) {
                Arrays.fill(x, 1);
                do {
                    boolean Null = true;
                    for (long[] Zeile : M) {
                        long s = 0;
                        for (int k = 0; k < n; k++) s += Zeile[k] * x[k];
                        Null &= s == 0;
                    }
                    if (Null) {
                        System.arraycopy(x, 0, CoeffInt, 0, n);
                        return "Solved by BrutForce";
                    }
                    int k = 0;
                    while (k < n && x[k] == m) x[k++] = 1;
                    if (k == n) break;
                    x[k]++;
                } while (++Versuche < 2000000);
            }
        }
        return "Sorry, can't resolve yet!";
    }

    /**
     * Euclid's algorithm; the result is never negative and Ggt(0, v) is |v|, so gcd loops can
     * start from 0.
     */
    private static long Ggt(long a, long b) {
        return b == 0 ? Math.abs(a) : Ggt(b, a % b);
    }
}
