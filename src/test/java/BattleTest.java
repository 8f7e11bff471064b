/*
 * Plays the battle screen through key presses and reads BattleCanvas, MapRenderer and Mid state
 * back. It covers map loading, unit selection, the order menu and target cursor, pause, the exit
 * menu and the debrief. The static helpers here are shared with AxisTest and CombatTest. Each of
 * them, startMission first, expects the main menu to be showing. Two cases also draw the HUD into
 * an offscreen 176 by 220 image and check single pixels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Jobs 8, 9, 10 and 15 to 18: the battle screen, selection, orders, pause, exit menu, debrief. */
public class BattleTest extends PhoneTest {
    /** From the main menu: NEW CAMPAIGN, the mission on the map, the briefing, fire. */
    static void startMission(int mission) throws Exception {
        // The campaign map offers only missions up to the saved level, so the level is raised
        // first; Math.max keeps any higher progress.
        Phone.set("Mid", "level", Math.max(mission, (Integer) Phone.get("Mid", "level")));
        Phone.keys("F");
        // Each R steps the selection by one. This ends only because the level above makes the
        // wanted mission reachable.
        while (mission != (Integer) Phone.get("MenuCanvas", "selectedMission")) {
            Phone.keys("R");
        }
        // The first fire picks the mission on the map; the second fire leaves the briefing and
        // starts the battle.
        Phone.keys("FF");
        Phone.waitFor("the battle", () -> "BattleCanvas".equals(Phone.screenName()));
    }

    /**
     * Reads a static BattleCanvas field, where the battle's state lives.
     */
    static Object battle(String field) throws Exception {
        return Phone.get("BattleCanvas", field);
    }

    /**
     * Both unit lists are Vectors, in the order the mission builds them.
     */
    static Object unit(String list, int i) throws Exception {
        return ((Vector<?>) battle(list)).elementAt(i);
    }

    static int x(Object unit) throws Exception {
        return (Integer) Phone.call(unit, "getX");
    }

    static int y(Object unit) throws Exception {
        return (Integer) Phone.call(unit, "getY");
    }

    /**
     * Reads alliedWin or axisWin, depending on the side given.
     */
    static boolean won(String side) throws Exception {
        return (Boolean) battle(side + "Win");
    }

    /**
     * Compared with the screen numbers defined in MenuTest.
     */
    static int menuScreen() throws Exception {
        return Phone.getInt(Phone.screen(), "screen");
    }

    @Test
    public void battleOpensWithItsMapUnitsAndFlagsAndArrowsScroll() throws Exception {
        startMission(2);
        assertEquals(24, Phone.get("MapRenderer", "mapTilesX"));
        assertEquals(16, Phone.get("MapRenderer", "mapTilesY"));
        assertEquals(4, ((Vector<?>) battle("alliedUnits")).size());
        assertEquals(4, ((Vector<?>) battle("axisUnits")).size());
        // Mission 2 opens with the church allied and the town and suburbs axis-held.
        assertArrayEquals(new int[] {0, 1, 1}, (int[]) battle("victoryOwner"));
        assertArrayEquals(new String[] {"church", "town", "suburbs"}, (String[]) battle("victoryNames"));
        assertEquals(27, ((Image) Phone.get("MapRenderer", "minimap")).getWidth());

        Phone.hold(Canvas.RIGHT, 300);
        Phone.hold(Canvas.DOWN, 300);
        // Scrolling right and down moves the map origin into negative offsets.
        assertTrue((Integer) Phone.get("MapRenderer", "offsetX") < 0);
        assertTrue((Integer) Phone.get("MapRenderer", "offsetY") < 0);
        // Holding left twice as long as right brings offsetX back to exactly 0, so scrolling stops
        // at the map edge.
        Phone.hold(Canvas.LEFT, 600);
        assertEquals(0, Phone.get("MapRenderer", "offsetX"));
    }

    @Test
    public void starCyclesTheAlliedUnitsAndThePanelShowsTheSelected() throws Exception {
        startMission(0);
        Object first = unit("alliedUnits", 0), second = unit("alliedUnits", 1);
        Phone.keys("*");
        assertSame(first, battle("selectedUnit"));
        Object map = battle("map");
        // The camera's target puts the selected unit at the middle of the 176 px wide screen, at x
        // 88.
        assertEquals(88 - x(first), Phone.getInt(map, "targetX"));
        assertEquals(95 - y(first), Phone.getInt(map, "targetY"));
        Phone.keys("*");
        assertSame(second, battle("selectedUnit"));
        // Mission 0 has two allied units, so a third press wraps back to the first.
        Phone.keys("*");
        assertSame(first, battle("selectedUnit"));

        // the panel's anti-tank bar: 3 px a point, from x 66 on the first row of the panel
        Image screen = Image.createImage(176, 220);
        Phone.call(Phone.screen(), "drawUnitPanel", screen.getGraphics(), 0, 190);
        int[] row = new int[40];
        // The panel is drawn at y 190, so its first row is at 193.
        screen.getRGB(row, 0, 40, 66, 193, 40, 1);
        int red = 0;
        for (int p : row) {
            red += (p & 0xffffff) == 0xff0000 ? 1 : 0;
        }
        int[] antiTank = (int[]) Phone.get("Focus", "antiTank");
        // The rifle squad's anti-tank value is 1, so 3 red pixels are expected.
        assertEquals(3 * antiTank[0], red);
    }

    @Test
    public void ordersAreGivenThroughTheMenuAndTheCursor() throws Exception {
        startMission(0);
        Object unit = unit("alliedUnits", 0);
        Phone.keys("*0");
        assertTrue((Boolean) battle("chooseOrder"));
        // the menu lists the orders one under another, 8 px apart, and leaves the origin as it was
        Image screen = Image.createImage(176, 220);
        Graphics g = screen.getGraphics();
        // drawHud must restore the translation it uses for the menu; the next assertion checks
        // that.
        Phone.call(Phone.screen(), "drawHud", g);
        assertEquals(0, g.getTranslateY());
        int[] pixel = new int[1];
        // Y 48 is 4 + 12 plus four 8 px steps, where the fifth entry (DEFEND) is drawn.
        screen.getRGB(pixel, 0, 1, 6, 4 + 12 + 4 * 8, 1, 1);
        assertEquals("the fifth order's text", 0xffffff, pixel[0] & 0xffffff);
        Phone.keys("0");
        assertFalse("0 closes the menu", (Boolean) battle("chooseOrder"));

        // Key 2 picks the second order, MOVE, so pendingOrder becomes 1.
        Phone.keys("02");
        assertTrue((Boolean) battle("chooseTarget"));
        assertEquals(1, battle("pendingOrder"));
        int cursorY = (Integer) battle("cursorY");
        long start = System.currentTimeMillis();
        Phone.hold(Canvas.DOWN, 300);
        int moved = (Integer) battle("cursorY") - cursorY;
        assertTrue("the cursor moves", moved >= 4);
        // At one 4 px step per 50 ms tick, a 300 ms hold moves the cursor at most 4 × (6 + 1) =
        // 28.
        assertTrue("one 4 px step a game tick", moved <= 4 * ((System.currentTimeMillis() - start) / 50 + 1));
        Phone.keys("0");
        assertFalse("0 drops the cursor", (Boolean) battle("chooseTarget"));

        Phone.keys("02");
        int toX = (Integer) battle("cursorX"), toY = (Integer) battle("cursorY");
        Phone.keys("5");
        assertFalse((Boolean) battle("chooseTarget"));
        // 5 confirms the cursor point as the unit's destination.
        assertEquals(1, Phone.getInt(unit, "mode"));
        Phone.waitFor("the unit at its point", () -> x(unit) == toX && y(unit) == toY);

        Phone.keys("05");
        // DEFEND needs no point, so giveOrder fixes the destination where the unit stands.
        assertEquals("5 in the menu defends at once", 4, Phone.getInt(unit, "mode"));
        assertFalse((Boolean) battle("chooseOrder"));

        Phone.keys("02");
        Phone.hold(Canvas.DOWN, 200);
        Phone.keys("5");
        Phone.waitFor("the unit on its way", () -> y(unit) > toY);
        // Order 1 is FIRE; with no unit under the cursor the target stays null, and giveOrder sets
        // the destination to the unit's own position, which stops the move.
        Phone.keys("015");
        assertEquals("fire at no unit", 0, Phone.getInt(unit, "mode"));
        assertEquals(null, Phone.get(unit, "target"));
        int heldY = y(unit);
        Thread.sleep(300);
        assertEquals("the unit holds", heldY, y(unit));
    }

    @Test
    public void poundPausesAndRestartsTheBattle() throws Exception {
        startMission(0);
        Phone.keys("#");
        assertTrue((Boolean) battle("paused"));
        int tick = (Integer) battle("tick");
        Thread.sleep(300);
        // While paused the tick must not advance.
        assertEquals(tick, battle("tick"));
        Phone.keys("#");
        assertFalse((Boolean) battle("paused"));
        Phone.waitFor("the battle to go on", () -> (Integer) battle("tick") > tick);
    }

    @Test
    public void exitMenuSurrendersOrLeavesForTheMainMenu() throws Exception {
        startMission(0);
        Phone.keys("9");
        assertTrue((Boolean) battle("exitGame"));
        // In the exit menu, 1 surrenders, which counts as an axis victory.
        Phone.keys("1");
        assertTrue(won("axis"));
        assertFalse(won("allied"));
        // 5 leaves the debrief for the campaign map.
        Phone.keys("5");
        assertEquals(MenuTest.LEVEL_SELECT, menuScreen());
        assertEquals("a surrender unlocks nothing", 0, Phone.get("Mid", "level"));

        // From the campaign map, two presses of fire start the battle again.
        Phone.keys("FF");
        Phone.waitFor("the battle", () -> "BattleCanvas".equals(Phone.screenName()));
        // Entry 2 of the exit menu leaves for the main menu without a result.
        Phone.keys("92");
        assertEquals("MenuCanvas", Phone.screenName());
        assertEquals(MenuTest.SPLASH, menuScreen());
    }

    @Test
    public void allFlagsAlliedWinTheMissionAndUnlockTheNext() throws Exception {
        startMission(0);
        int[] owners = (int[]) battle("victoryOwner");
        // Flag 1 is made allied through the array read back; with every flag allied, the battle
        // ends in an allied win.
        owners[1] = 0;
        Phone.waitFor("the allied victory", () -> won("allied"));
        // The battle stops running once it is decided.
        assertFalse((Boolean) battle("running"));
        Phone.keys("5");
        assertEquals(MenuTest.LEVEL_SELECT, menuScreen());
        // Winning mission 0 opens mission 1, and the level is stored, so it survives a restart.
        assertEquals(1, Phone.get("Mid", "level"));
        Phone.stop();
        Phone.restart();
        assertEquals("read back from store s", 1, Phone.get("Mid", "level"));
    }

    @Test
    public void orderMenuKeysWinLoseAndUnlockEveryMission() throws Exception {
        startMission(0);
        Phone.keys("*08092FL");
        assertEquals(MenuTest.LEVEL_SELECT, menuScreen());
        // The key run ends on the campaign map with the level at 5, which opens every mission.
        assertEquals(5, Phone.get("Mid", "level"));
        assertEquals(5, Phone.get("MenuCanvas", "selectedMission"));
        // From 5, R wraps to 0 and then steps through 1 to 5, so six missions are open.
        for (int i = 0; i < 6; i++) {
            Phone.keys("R");
            assertEquals(i, Phone.get("MenuCanvas", "selectedMission"));
        }

        Phone.keys("FF");
        Phone.waitFor("the battle", () -> "BattleCanvas".equals(Phone.screenName()));
        // Key 6 in the order menu wins at once.
        Phone.keys("*06");
        assertTrue(won("allied"));
        Phone.keys("5");
        assertEquals("winning mission 1 again keeps the progress", 5, Phone.get("Mid", "level"));
        Phone.keys("FF");
        Phone.waitFor("the battle", () -> "BattleCanvas".equals(Phone.screenName()));
        // Key 7 in the order menu loses at once.
        Phone.keys("*07");
        assertTrue(won("axis"));
        assertFalse(won("allied"));
    }
}
