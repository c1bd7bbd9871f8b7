/*
 * Checks Rules.generate directly: the length check on the selection, how role, scope and mode
 * become header lines, rule numbering, the evidence-only plan form and the empty-selection line,
 * and that Rules.main reports a pass. pick builds the selection arrays, and MainActivityTest uses
 * it too to rebuild expected prompts.
 */
package com.fenrenia.promptforge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The rules of Rules.generate that the jobs rest on, and the self-check in Rules.main. */
public class RulesTest {
    /**
     * Makes an array as long as Rules.ITEMS with only the given rows true; pick() with no rows is
     * an all-false selection.
     */
    static boolean[] pick(int... rows) { boolean[] s = new boolean[Rules.ITEMS.length]; for (int r : rows) s[r] = true; return s; }

    @Test public void selfCheckPasses() {
        PrintStream old = System.out; ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out));
        // The finally restores System.out even if main throws, so later tests still print
        // normally.
        try { Rules.main(new String[0]); } finally { System.setOut(old); }
        assertTrue(out.toString().startsWith("PASS: 26 rules, "));
    }

    @Test public void selectionOfWrongLengthThrows() {
        // 25 entries against 26 rules; the length must match exactly.
        assertThrows(IllegalArgumentException.class, () -> Rules.generate("R", "S", "Strict", new boolean[25], false));
    }

    @Test public void scopeAndModeLines() {
        // The role is trimmed, and a blank scope becomes the default scope line.
        assertTrue(Rules.generate(" R ", "  ", "Strict", pick(0), false).startsWith("ROLE: R\nSCOPE: Only the explicitly requested work.\nENFORCEMENT: Strict\nRequire approval before irreversible"));
        assertTrue(Rules.generate("R", " app ", "Advisory", pick(0), false).startsWith("ROLE: R\nSCOPE: app\nENFORCEMENT: Advisory\nUse these as preferred practices;"));
        // Mode matching is case-sensitive: "strict" is echoed as typed but gets a different
        // guidance line from "Strict".
        assertTrue(Rules.generate("R", "S", "strict", pick(0), false).contains("ENFORCEMENT: strict\nProceed with reversible in-scope work;"));
    }

    @Test public void numberingAndEmptySelection() {
        String rules = Rules.generate("R", "S", "Strict", pick(0, 3, 25), false);
        // Rules are numbered by their place in the output, not by row index: rows 0, 3 and 25
        // become 1, 2 and 3.
        assertTrue(rules.contains("\nOPERATING RULES\n1. Merging unrelated projects: " + Rules.ITEMS[0][2] + "\n   Evidence: " + Rules.ITEMS[0][3]
                + "\n2. Global style damage: " + Rules.ITEMS[3][2] + "\n   Evidence: " + Rules.ITEMS[3][3] + "\n3. Confirmation bias: "));
        String plan = Rules.generate("R", "S", "Strict", pick(3), true);
        // In plan form each selected row gives only its evidence text, with no "Evidence:" label.
        assertTrue(plan.contains("\nVALIDATION PLAN\n1. Global style damage: " + Rules.ITEMS[3][3] + "\n\nREPORT: "));
        assertFalse(plan.contains("Evidence:"));
        assertTrue(Rules.generate("R", "S", "Strict", pick(), false).contains("OPERATING RULES\nNo specific habits selected. Verify agreed acceptance criteria.\n\nREPORT: "));
    }
}
