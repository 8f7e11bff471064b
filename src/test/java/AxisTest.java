/*
 * Drives the axis side's decisions in Focus.think and the flag capture rules through a running
 * battle. Each case starts a mission from the main menu, moves units with setPosition and reads
 * BattleCanvas state back. Owners are 0 for allied and 1 for axis, the same side numbers Focus
 * uses. Where a quiet front is needed, units lose their ammunition or are parked far off, so that
 * only the rule under study moves the result.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Jobs 13 and 14: the axis side's own moves, and victory locations. */
public class AxisTest extends PhoneTest {
    /**
     * Reads one flag's owner from BattleCanvas.victoryOwner: 0 when allied-held, 1 when axis-held.
     */
    static int owner(int flag) throws Exception {
        return ((int[]) BattleTest.battle("victoryOwner"))[flag];
    }

    /** Brings the next capture check (every 100 ticks) near, and waits for it. */
    static void nextCaptureCheck() throws Exception {
        // From 95, the check at tick 100 is about five ticks away instead of up to a hundred;
        // waiting until the tick passes 100 makes sure it has run.
        Phone.set("BattleCanvas", "tick", 95);
        Phone.waitFor("the capture check", () -> (Integer) BattleTest.battle("tick") > 100);
    }

    @Test
    public void axisInfantryAdvancesOnTheFarmAndTakesIt() throws Exception {
        BattleTest.startMission(0);
        // Both allied units are parked far off so that none is in sight; with no target,
        // Focus.think sends the axis infantry to the nearest allied-held flag.
        CombatTest.place(CombatTest.allied(0), 240, 180);
        CombatTest.place(CombatTest.allied(1), 230, 20);
        CombatTest.place(CombatTest.axis(0), 130, 100);
        Phone.waitFor("the farm taken", () -> 1 == owner(0), 40000);
        Phone.waitFor("the axis victory", () -> BattleTest.won("axis"));
        // The allied units still stand, so the victory came from the flags alone.
        assertFalse((Boolean) Phone.call(Phone.screen(), "allAlliedDestroyed"));
    }

    @Test
    public void aFlagIsTakenWithin40mWhenNoEnemyIsAsClose() throws Exception {
        BattleTest.startMission(0);
        Object rifles = CombatTest.allied(0), enemy = CombatTest.axis(0);
        CombatTest.place(CombatTest.allied(1), 240, 180);
        // With no ammunition on either side nobody is hurt, and only the distance to the hedges
        // decides.
        Phone.set(rifles, "ammo", 0);
        Phone.set(enemy, "ammo", 0);
        // the hedges at (180, 70) are axis-held
        CombatTest.place(enemy, 180, 55);
        CombatTest.place(rifles, 180, 90);
        nextCaptureCheck();
        // The enemy is 15 from the hedges and the rifles 20, so both are within 40 and the axis
        // keeps the flag.
        assertEquals("both sides near: kept", 1, owner(1));

        CombatTest.place(enemy, 100, 10);
        // In mode 4, think returns early while the threat stays below THREAT_LIMIT, so the enemy
        // stays out of reach.
        Phone.set(enemy, "mode", 4);
        CombatTest.place(rifles, 180, 115);
        nextCaptureCheck();
        // From (180, 115) to (180, 70) is 45, past the 40 limit.
        assertEquals("45 m is too far", 1, owner(1));

        CombatTest.place(rifles, 180, 90);
        nextCaptureCheck();
        assertEquals(0, owner(1));
        Phone.waitFor("the allied victory", () -> BattleTest.won("allied"));
    }

    @Test
    public void axisTanksHoldUntilThreatened() throws Exception {
        BattleTest.startMission(2);
        Object tank = CombatTest.axis(3), bazooka = CombatTest.allied(3);
        for (int i = 0; i < 3; i++) {
            Phone.set(CombatTest.allied(i), "destroyed", true);
        }
        CombatTest.place(bazooka, 20, 240);
        CombatTest.place(tank, 250, 200);
        // A tank decides every two seconds, so 4500 gives it at least two chances to move; the far
        // bazooka keeps the threat low.
        Thread.sleep(4500);
        assertEquals(4, Phone.getInt(tank, "mode"));
        assertEquals(250, BattleTest.x(tank));
        assertEquals(200, BattleTest.y(tank));

        // At 40 px the bazooka is inside the tank's 110 range and its SIGHT, which raises the
        // threat past the limit.
        CombatTest.place(bazooka, 250, 160);
        Phone.waitFor("the tank to act", () -> 4 != Phone.getInt(tank, "mode"), 5000);
        assertSame(bazooka, Phone.get(tank, "target"));
        assertNotEquals(100, Phone.getInt(bazooka, "health"));
    }

    @Test
    public void antiTankTeamsHuntASpottedTankAndHurtUnitsFallBack() throws Exception {
        BattleTest.startMission(3);
        Object pak = CombatTest.axis(2), sherman = CombatTest.allied(4);
        CombatTest.place(pak, 260, 110);
        CombatTest.place(sherman, 160, 110);
        Phone.waitFor("the hunt", () -> sherman == Phone.get(pak, "target"), 5000);
        // At 100 px the target is beyond the Pak team's 80 range, so canFireAt fails and think
        // gives order 3.
        assertEquals("out of range: it closes in", 3, Phone.getInt(pak, "mode"));
        Phone.waitFor("the team closing in", () -> BattleTest.x(pak) < 250);

        Phone.stop();
        Phone.start();
        BattleTest.startMission(0);
        Object enemy = CombatTest.axis(0);
        for (int i = 0; i < 2; i++) {
            Phone.set(CombatTest.allied(i), "ammo", 0);
            CombatTest.place(CombatTest.allied(i), 100 + 10 * i, 90);
        }
        CombatTest.place(enemy, 100, 60);
        // Health under 50 under enough threat makes think order MOVE FAST (mode 2) to the nearest
        // axis-held flag, here the hedges at x 180.
        Phone.set(enemy, "health", 40);
        Phone.waitFor("the retreat", () -> 2 == Phone.getInt(enemy, "mode"), 5000);
        Phone.waitFor("a run for the hedges", () -> BattleTest.x(enemy) > 130, 5000);
    }
}
