/*
 * Tests the equation window end to end and calls the static parsing, solving and HTML methods
 * directly. Solve runs CheckEquation then TryToSolve, as they share static state, and returns the
 * coefficients. The window test builds a real frame and dialog, so it needs a display.
 */
package thermo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ThermoTest {

    /**
     * Returns the first direct child of the given class; nested components are not searched.
     */
    static <T> T Find(Container c, Class<T> k) {
        for (Component x : c.getComponents()) if (k.isInstance(x)) return k.cast(x);
        return null;
    }

    /**
     * Every substance must be in the Stoffe table, since CheckEquation has to return "".
     */
    static int[] Solve(String Eqn, String Result) {
        assertEquals("", MainTh.CheckEquation(Eqn));
        assertEquals(Result, MainTh.TryToSolve());
        return Arrays.copyOf(MainTh.CoeffInt, MainTh.NbOfVars);
    }

    @Test
    void EquationTypedInDialogIsShownBalanced() throws Exception {
        MainTh[] w = new MainTh[1];
        SwingUtilities.invokeAndWait(() -> { w[0] = new MainTh(); w[0].setVisible(true); });
        // The click runs later on the event thread, so this thread stays free to poll for the
        // dialog it opens.
        SwingUtilities.invokeLater(Find(w[0].getContentPane(), JButton.class)::doClick);
        EqnInjDlg d = null;
        // Polls up to 100 times, 100 ms apart, for a showing EqnInjDlg.
        for (int t = 0; d == null && t < 100; t++, Thread.sleep(100))
            for (Window x : Window.getWindows()) if (x instanceof EqnInjDlg && x.isShowing()) d = (EqnInjDlg) x;
        JTextPane p = Find(d.getContentPane(), JTextPane.class);
        JButton Ok = Find(d.getContentPane(), JButton.class);
        SwingUtilities.invokeAndWait(() -> {
            // KEY_TYPED events make the pane's own key handling run; the check below expects '>'
            // shown as the arrow.
            for (char c : "C3H8(g) + O2(g) > CO2(g) + H2O(l)".toCharArray())
                p.dispatchEvent(new KeyEvent(p, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
        });
        assertEquals("C3H8(g) + O2(g) \u2192 CO2(g) + H2O(l)", p.getText());
        SwingUtilities.invokeAndWait(Ok::doClick);
        JLabel l = Find(w[0].getContentPane(), JLabel.class);
        // Waits up to 5 seconds for the label to be filled.
        for (int t = 0; l.getText().isEmpty() && t < 50; t++) Thread.sleep(100);
        // Propane balances as 1, 5, 3, 4, with the 1 not shown.
        assertEquals("<html>C<sub>3</sub>H<sub>8</sub>(g) + 5 O<sub>2</sub>(g) \u2192 3 CO<sub>2</sub>(g)"
                + " + 4 H<sub>2</sub>O(l)", l.getText());
        w[0].dispose();
    }

    @Test
    void CheckEquationResults() {
        // "not found" comes only after parsing succeeds, so these formulas parse but are missing
        // from the table.
        assertEquals("not found", MainTh.CheckEquation("H2 + O2 > H2O"));
        assertEquals(MainTh.Satz[13], MainTh.CheckEquation(""));
        assertEquals(MainTh.Satz[13], MainTh.CheckEquation("H2(g) + O2(g)"));
        // A lowercase start can't be read, and the message names the substance with its state.
        assertEquals(MainTh.Satz[14] + " o2(g)", MainTh.CheckEquation("H2(g) + o2(g) > H2O(l)"));
        // After "(s)" is stripped, "Ca(OH2" has a group without ')'.
        assertEquals(MainTh.Satz[14] + " Ca(OH2(s)", MainTh.CheckEquation("Ca(OH2(s) > CaO(s) + H2O(l)"));
    }

    @Test
    void TryToSolveResults() {
        assertArrayEquals(new int[] {1, 2, 1, 2}, Solve("Cu(s) + Ag+(aq) \u2192 Cu2+(aq) + Ag(s)", "Solved"));
        assertArrayEquals(new int[] {1, 2, 1, 2}, Solve("Ca(OH)2(s) + HCl(aq) > CaCl2(aq) + H2O(l)", "Solved"));
        assertArrayEquals(new int[] {1, 1, 5}, Solve("CuSO4.5H2O(s) > CuSO4(s) + H2O(g)", "Solved"));
        // Two free columns, so the brute-force search returns its first hit.
        assertArrayEquals(new int[] {3, 2, 2, 1}, Solve("H2(g) + O2(g) > H2O(l) + H2O2(l)", "Solved by BrutForce"));
        // The only solution gives C a negative coefficient.
        Solve("CO(g) + C(s) > CO2(g)", "Sorry, can't resolve yet!");
        Solve("H2(g) > O2(g)", MainTh.Satz[15] + " H");
    }

    @Test
    void HTMLFormelOfDialogSample() {
        assertEquals("HCl(g)+H<sub>2</sub>O(l)\u2192H<sub>3</sub>O<sup>+</sup>(aq)+Cl<sup>-</sup>(aq)",
                MainTh.HTMLFormel("HCl(g)+H2O(l)>H3O^+(aq)+Cl^-(aq)"));
    }
}
