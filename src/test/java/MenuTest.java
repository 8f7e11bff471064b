/*
 * Walks the menu flow by key presses: start-up, the main menu's four entries, about, sound, exit,
 * the campaign map and the briefing. Progress and the sound mode are saved through Mid and read
 * back after a stop and restart, so the tests confirm that both stores persist. Each case expects
 * to begin on the splash screen with the default settings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1 to 7: start, main menu, about, sound setting, exit, campaign map and briefing. */
public class MenuTest extends PhoneTest {
    /**
     * Values of the screen field on the current menu canvas.
     */
    static final int SPLASH = 1, ABOUT = 4, LEVEL_SELECT = 6, CAMPAIGN_BRIEF = 7;

    static int menu(String field) throws Exception {
        return Phone.getInt(Phone.screen(), field);
    }

    static boolean musicStarted() {
        // with no sound device the player fails to open and says so
        return Phone.log().contains("at Mid.playMusic");
    }

    @Test
    public void startReadsBothStoresAndPlaysTheMenuMusic() throws Exception {
        assertEquals(SPLASH, menu("screen"));
        // A first start has sound mode 0 and only mission 0 open.
        assertEquals(0, Phone.get("Mid", "soundMode"));
        assertEquals(0, Phone.get("Mid", "level"));
        Phone.waitFor("the menu music", MenuTest::musicStarted);

        Phone.set("Mid", "soundMode", 3);
        // saveSettings and saveLevel write separate stores; both are checked after the restart.
        Phone.call(Phone.loader().loadClass("Mid"), "saveSettings");
        Phone.set("Mid", "level", 3);
        Phone.call(Phone.loader().loadClass("Mid"), "saveLevel");
        Phone.stop();
        Phone.restart();
        assertEquals(3, Phone.get("Mid", "soundMode"));
        assertEquals(3, Phone.get("Mid", "level"));
        // This gives the music time to start, if it would.
        Thread.sleep(500);
        assertFalse("no music in FX ONLY", musicStarted());
    }

    @Test
    public void leftAndRightCycleTheEntriesAndFireActivates() throws Exception {
        Phone.keys("R");
        assertEquals(1, menu("selected"));
        Phone.keys("RR");
        assertEquals(3, menu("selected"));
        Phone.keys("R");
        // Four entries: R from the last wraps to 0.
        assertEquals(0, menu("selected"));
        Phone.keys("L");
        assertEquals(3, menu("selected"));
        // From 3, R wraps to 0, NEW CAMPAIGN, and fire opens the campaign map.
        Phone.keys("RF");
        assertEquals(LEVEL_SELECT, menu("screen"));
    }

    @Test
    public void aboutShowsTheCreditsAndLeftGoesBack() throws Exception {
        // Entry 1 is ABOUT.
        Phone.keys("RF");
        assertEquals(ABOUT, menu("screen"));
        // five credit lines 8 px apart from y 50, then the icon at y 100
        Image screen = Image.createImage(176, 220);
        Phone.call(Phone.screen(), "paint", screen.getGraphics());
        int[] pixels = new int[2];
        // The fifth credit line sits at y 50 + 4 × 8 = 82; y 110 lies inside the icon drawn from
        // 100.
        screen.getRGB(pixels, 0, 1, 88, 82, 1, 1);
        screen.getRGB(pixels, 1, 1, 88, 110, 1, 1);
        assertEquals("the fifth line", 0xffffff, pixels[0] & 0xffffff);
        assertEquals("the icon", 0xc8a03c, pixels[1] & 0xffffff);
        Phone.keys("L");
        assertEquals(SPLASH, menu("screen"));
    }

    @Test
    public void soundCyclesItsModesAndIsBackAfterARestart() throws Exception {
        // Entry 2 is the sound setting; each fire steps the mode through 1, 2, 3 and back to 0.
        Phone.keys("RRF");
        assertEquals(1, Phone.get("Mid", "soundMode"));
        Phone.keys("F");
        assertEquals(2, Phone.get("Mid", "soundMode"));
        // Mode 2 restarts the music.
        Phone.waitFor("the music again", () -> Phone.log().contains("at MenuCanvas.activate"));
        Phone.keys("F");
        assertEquals(3, Phone.get("Mid", "soundMode"));
        Phone.keys("F");
        assertEquals(0, Phone.get("Mid", "soundMode"));
        // Two more presses leave the mode at 2, the value expected after the restart.
        Phone.keys("FF");
        Phone.stop();
        Phone.restart();
        assertEquals("MUSIC ONLY read back from store o", 2, Phone.get("Mid", "soundMode"));
        Phone.waitFor("the menu music", MenuTest::musicStarted);
    }

    @Test
    public void exitClosesTheMidlet() throws Exception {
        MIDlet mid = MIDletBridge.getCurrentMIDlet();
        // L from entry 0 wraps to entry 3, EXIT.
        Phone.keys("LF");
        Phone.waitFor("the MIDlet to close", () -> null == MIDletBridge.getMIDletContext(mid));
        assertNotSame(mid, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void campaignMapOffersTheMissionsUpToTheSavedProgress() throws Exception {
        // With only mission 0 open, R and D leave the selection where it was.
        Phone.keys("FRD");
        assertEquals(LEVEL_SELECT, menu("screen"));
        assertEquals("only mission 1 is open", 0, Phone.get("MenuCanvas", "selectedMission"));

        Phone.set("Mid", "level", 2);
        Phone.call(Phone.loader().loadClass("Mid"), "saveLevel");
        Phone.stop();
        Phone.restart();
        // Level 2 opens missions 0 to 2, so two R presses reach the last.
        Phone.keys("FRR");
        assertEquals(2, Phone.get("MenuCanvas", "selectedMission"));
        // R wraps past the last open mission to 0, and L wraps back to 2.
        Phone.keys("R");
        assertEquals(0, Phone.get("MenuCanvas", "selectedMission"));
        Phone.keys("L");
        assertEquals(2, Phone.get("MenuCanvas", "selectedMission"));
        Phone.keys("U");
        assertEquals(1, Phone.get("MenuCanvas", "selectedMission"));
        // Fire on the map opens the briefing for the selected mission.
        Phone.keys("F");
        assertEquals(CAMPAIGN_BRIEF, menu("screen"));
    }

    @Test
    public void briefingHasTwoPagesAndFireStartsTheMission() throws Exception {
        Phone.keys("FF");
        assertEquals(CAMPAIGN_BRIEF, menu("screen"));
        assertEquals(0, menu("briefPage"));
        Phone.keys("R");
        assertEquals(1, menu("briefPage"));
        Phone.keys("L");
        assertEquals(0, menu("briefPage"));
        // Left on the first page leaves the briefing for the splash screen.
        Phone.keys("L");
        assertEquals(SPLASH, menu("screen"));

        // Fire opens the campaign map, fire picks mission 0, and fire leaves the briefing for the
        // battle.
        Phone.keys("FFF");
        Phone.waitFor("the battle", () -> "BattleCanvas".equals(Phone.screenName()));
        assertEquals(0, Phone.get("BattleCanvas", "levelId"));
        assertNull(Phone.get("BattleCanvas", "selectedUnit"));
        assertTrue((Boolean) Phone.get("BattleCanvas", "running"));
    }
}
