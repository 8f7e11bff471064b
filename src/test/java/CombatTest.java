/*
 * Covers firing, spotting, grenades, cover and defeat by setting unit fields and positions
 * directly and then watching health change. The helpers read units from the BattleCanvas lists by
 * index and order fire the way the battle screen does. Spare units are parked far away so that
 * they neither fire nor spot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 11 and 12, and the rules they rest on: grenades, cover, defeat. */
public class CombatTest extends PhoneTest {
    static Object allied(int i) throws Exception {
        return BattleTest.unit("alliedUnits", i);
    }

    static Object axis(int i) throws Exception {
        return BattleTest.unit("axisUnits", i);
    }

    static void place(Object unit, int x, int y) throws Exception {
        // setPosition also moves the destination to the new point, so the unit does not walk back
        // to where it was.
        Phone.call(unit, "setPosition", x, y);
    }

    static int health(Object unit) throws Exception {
        return Phone.getInt(unit, "health");
    }

    static boolean destroyed(Object unit) throws Exception {
        return (Boolean) Phone.get(unit, "destroyed");
    }

    /** Orders a unit to fire at another, as BattleCanvas does it. */
    static void fireAt(Object unit, Object target) throws Exception {
        // giveOrder clears the target, so the target has to be set after it.
        Phone.call(unit, "giveOrder", 0, BattleTest.x(target), BattleTest.y(target));
        Phone.set(unit, "target", target);
    }

    /** The damage of the next hit the unit takes. */
    static int nextHit(Object unit) throws Exception {
        // Health only goes down, so the next drop from the starting value is the damage of a
        // single hit.
        int before = health(unit);
        Phone.waitFor("a hit", () -> health(unit) < before);
        return before - health(unit);
    }

    @Test
    public void fireOrderDamagesSpendsAmmunitionAndDestroys() throws Exception {
        BattleTest.startMission(0);
        Object rifles = allied(0), enemy = axis(0);
        place(allied(1), 240, 180);
        place(rifles, 100, 40);
        // Key 1 in the order menu picks FIRE, and the enemy is then placed under the cursor so
        // that 5 targets it.
        Phone.keys("*01");
        place(enemy, (Integer) BattleTest.battle("cursorX"), (Integer) BattleTest.battle("cursorY"));
        Phone.keys("5");
        assertSame(enemy, Phone.get(rifles, "target"));

        Phone.waitFor("a hit", () -> health(enemy) < 100);
        // The rifle squad starts with 60 rounds and spends one each shot.
        assertTrue(Phone.getInt(rifles, "ammo") < 60);
        // Every hit sets underFire to 40.
        assertTrue(Phone.getInt(enemy, "underFire") > 0);
        // the rifles' sound: with no sound device its player is missing, and that is printed
        assertTrue(Phone.log().contains("at Mid.playSound"));
        Phone.waitFor("the enemy destroyed", () -> destroyed(enemy), 30000);
        assertEquals(0, health(enemy));
        // Once the target is destroyed, the next update of the firing unit drops it.
        Phone.waitFor("the rifles to drop the target", () -> null == Phone.get(rifles, "target"));
    }

    @Test
    public void unitsBehindTreesOrFarAwayStayUnspotted() throws Exception {
        BattleTest.startMission(1);
        Object viewer = allied(0), enemy = axis(0);
        place(allied(1), 20, 240);
        place(allied(2), 40, 240);
        place(viewer, 110, 135);
        // The enemy is 90 away, inside the 120 SIGHT, so only the blocked line of sight can hide
        // it.
        place(enemy, 20, 135);
        Phone.set(enemy, "mode", 4);
        Thread.sleep(500);
        assertFalse("hidden in the woods", (Boolean) Phone.get(enemy, "spotted"));
        assertEquals("a black line: blocked", 0,
                Phone.call(Phone.loader().loadClass("BattleCanvas"), "sightCost", viewer, 20, 135));

        // (330, 60) is about 232 from the viewer, well past SIGHT.
        place(enemy, 330, 60);
        Thread.sleep(500);
        assertFalse("too far to see", (Boolean) Phone.get(enemy, "spotted"));

        place(enemy, 110, 70);
        Phone.waitFor("the enemy seen in the open", () -> (Boolean) Phone.get(enemy, "spotted"), 2000);
    }

    @Test
    public void infantryFightsTanksWithGrenadesOnceClose() throws Exception {
        BattleTest.startMission(2);
        Object rifles = allied(0), tank = axis(3);
        for (int i = 1; i < 4; i++) {
            place(allied(i), 20 * i, 240);
        }
        place(tank, 200, 60);
        place(rifles, 200, 110);
        fireAt(rifles, tank);
        int far = nextHit(tank);
        assertTrue((Boolean) Phone.get(rifles, "hasMainWeapon"));

        place(rifles, 200, 80);
        int close = nextHit(tank);
        assertFalse("grenade", (Boolean) Phone.get(rifles, "hasMainWeapon"));
        // The enemy is 20 away, under GRENADE_RANGE 30, so one of the 4 grenades is used.
        assertEquals(3, Phone.getInt(rifles, "grenades"));
        // A rifle hit is antiTank 1 and a grenade is power 8, both multiplied by the same 2 +
        // experience factor, so the grenade is eight times stronger.
        assertTrue(close > 3 * far);
    }

    @Test
    public void buildingsHalveTheDamage() throws Exception {
        BattleTest.startMission(0);
        Object mg = allied(1), enemy = axis(0);
        place(allied(0), 240, 180);
        place(enemy, 24, 150);
        // 50 px apart, inside the machine gun's 90 range.
        place(mg, 24, 100);
        fireAt(mg, enemy);
        int inFarm = nextHit(enemy);

        place(enemy, 60, 100);
        int inOpen = nextHit(enemy);
        // An MG hit is 8 × (2 + experience), always even. With experience 0 it is 16 in the open,
        // and 16 × (100 − 50) / 100 = 8 in the farm's buildings, so halving is exact.
        assertEquals(inOpen, 2 * inFarm);
    }

    @Test
    public void losingEveryAlliedUnitIsADefeat() throws Exception {
        BattleTest.startMission(0);
        Object enemy = axis(0);
        place(enemy, 100, 60);
        for (int i = 0; i < 2; i++) {
            Object unit = allied(i);
            place(unit, 100 + 20 * i, 90);
            Phone.set(unit, "ammo", 0);
            // Zero ammunition keeps them from fighting back, and with 1 health any hit destroys
            // them.
            Phone.set(unit, "health", 1);
        }
        Phone.waitFor("the axis victory", () -> BattleTest.won("axis"), 15000);
        assertTrue(destroyed(allied(0)) && destroyed(allied(1)));
        assertFalse(BattleTest.won("allied"));
    }
}
