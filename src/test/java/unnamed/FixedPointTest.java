/*
 * Checks GameEngine's fixed-point helpers, where one unit is 4096, and its rectangle helpers on
 * {x, y, width, height} arrays, with worked values.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The engine's fixed-point arithmetic (12 fraction bits) and rectangles. */
public class FixedPointTest {
	@Test
	public void fixedPointParsesFormatsMultipliesDividesAndRounds() {
		// 1.5 × 4096 = 6144 and 2 × 4096 = 8192. So 12288 / 8192 is 1.5, which is 6144, and 6144 ×
		// 8192 is 3, which is 12288.
		assertEquals(6144, GameEngine.parseFixed("1.5"));
		assertEquals(-6144, GameEngine.parseFixed("-1.5"));
		assertEquals(8192, GameEngine.parseFixed("2"));
		assertEquals("1.5000", GameEngine.fixedToString(6144));
		assertEquals("-0.2500", GameEngine.fixedToString(-1024));
		assertEquals(6144, GameEngine.fixedDiv(12288, 8192));
		assertEquals(12288, GameEngine.fixedMul(6144, 8192));
		// -10240 is -2.5, and plain conversion cuts it toward zero to -2. Rounding sends an exact
		// half (10240, 2.5) down to 2, and anything past the half away from zero, to 3 or -3.
		assertEquals(-2, GameEngine.fixedToInt(-10240));
		assertEquals(2, GameEngine.fixedToRoundedInt(10240));
		assertEquals(3, GameEngine.fixedToRoundedInt(10241));
		assertEquals(-3, GameEngine.fixedToRoundedInt(-10241));
	}

	@Test
	public void rectanglesTouchingDoNotIntersectButContainTheirEdges() {
		int[] a = { 0, 0, 10, 10 };
		// {9,9,5,5} overlaps the first rectangle from 9 to 10 on both axes, but {10,0,5,5} only
		// meets its edge at x 10. Points on the edge still count, so (10,10) is inside. The union
		// spans x -5 to 10 and y 0 to 12.
		assertTrue(GameEngine.intersects(a, new int[] { 9, 9, 5, 5 }));
		assertFalse(GameEngine.intersects(a, new int[] { 10, 0, 5, 5 }));
		assertTrue(GameEngine.containsPoint(10, 10, a));
		assertFalse(GameEngine.containsPoint(11, 10, a));
		assertArrayEquals(new int[] { -5, 0, 15, 12 }, GameEngine.unionRect(a, new int[] { -5, 2, 5, 10 }));
	}
}
