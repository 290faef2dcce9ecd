/*
 * Checks Calculator.evaluate on operator precedence, left-to-right evaluation, unary minus and
 * nested parentheses, and checks that unbalanced or non-numeric input yields 0.
 */
package cyralix.servo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {
    @Test
    public void honoursPrecedenceAndParentheses() {
        assertEquals(7f, Calculator.evaluate("1 + 2 * 3"), 1e-4);
        assertEquals(9f, Calculator.evaluate("6/2*3"), 1e-4);
        // 5-2-1 gives 2 only when subtraction groups to the left, as (5-2)-1; grouping to the
        // right would give 4.
        assertEquals(2f, Calculator.evaluate("5-2-1"), 1e-4);
        assertEquals(5f, Calculator.evaluate("2--3"), 1e-4);
        assertEquals(4f, Calculator.evaluate("2-(1-3)"), 1e-4);
        assertEquals(20f, Calculator.evaluate("2*(3+(1+6))"), 1e-4);
    }

    @Test
    public void malformedInputGivesZero() {
        assertEquals(0f, Calculator.evaluate("2*(3+1"), 0);
        assertEquals(0f, Calculator.evaluate("abc"), 0);
    }
}
