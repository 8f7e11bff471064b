/*
 * Runs the game as a MIDlet: it loads five sound effect players, shows a MenuCanvas, and swaps in
 * a BattleCanvas for a chosen level and back again. The class keeps shared static state: the
 * display, the sound mode, the unlocked level and the current music player. Sound mode and level
 * progress are saved as one int each in the record stores "o" and "s". showMenu must run before
 * startLevel or playMusic, because both rely on the canvas or display it sets.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Mid extends MIDlet {
    static Display display;
    private static MenuCanvas canvas;
    private static BattleCanvas game;
    /**
     * With 0 both music and effects play, with 2 only music plays, with 3 only effects play, and
     * with any other value neither plays.
     */
    static int soundMode = 0;
    private static Player musicPlayer;
    private static Player[] sfxPlayers;
    /**
     * The highest level unlocked so far; loadLevel reads it and finishLevel raises it.
     */
    static int level = 0;

    public Mid() {
        // Loads the font strip once and turns its glyph widths into x offsets before any text is
        // drawn.
        new TextRenderer(this);
        // The slot index is the soundIndex given to playSound: 0 rifles, 1 bomb, 2 machine gun, 3
        // cannon, 4 missile. If one load throws, that slot and every later slot stay null.
        sfxPlayers = new Player[5];
        try {
            InputStream sfxStream = getClass().getResourceAsStream("/rifles.wav");
            sfxPlayers[0] = Manager.createPlayer(sfxStream, "audio/x-wav");
            sfxStream = getClass().getResourceAsStream("/bomb2.wav");
            sfxPlayers[1] = Manager.createPlayer(sfxStream, "audio/x-wav");
            sfxStream = getClass().getResourceAsStream("/mgun2.wav");
            sfxPlayers[2] = Manager.createPlayer(sfxStream, "audio/x-wav");
            sfxStream = getClass().getResourceAsStream("/cannon.wav");
            sfxPlayers[3] = Manager.createPlayer(sfxStream, "audio/x-wav");
            sfxStream = getClass().getResourceAsStream("/missile.wav");
            sfxPlayers[4] = Manager.createPlayer(sfxStream, "audio/x-wav");
        } catch (Exception e) {
            e.printStackTrace();
        }
        showMenu();
    }

    void showMenu() {
        // The display is fetched here, so playMusic, which loads through display's class, works
        // only after this has run once.
        display = Display.getDisplay(this);
        canvas = new MenuCanvas(this);
        display.setCurrent(canvas);
        canvas.repaint();
    }

    void finishLevel(int level, boolean success, int menuScreen) {
        // The battle images are released and the reference dropped before collecting, so the menu
        // and the battle screen are not both held in memory.
        game.releaseImages();
        showMenu();
        game = null;
        System.gc();
        // Progress advances only on the latest mission won and stops at 5. Finishing level 4 stores 5, and
        // finishing level 5 stores nothing.
        if (success && level >= Mid.level && level < 5) {
            Mid.level = level + 1;
            saveLevel();
        }
        // This is set after showMenu because that call replaced canvas with a new MenuCanvas.
        canvas.screen = menuScreen;
    }

    void startLevel(int level) {
        // The menu and the music are stopped before the BattleCanvas is built, which frees memory
        // first.
        canvas.stop();
        stopMusic();
        System.gc();
        game = new BattleCanvas(this, level);
        game.start();
        display.setCurrent(game);
    }

    public void startApp() {
    }

    public void destroyApp(boolean conditional) {
        stopMusic();
        if (game != null)
            game.stop();
        if (canvas != null)
            canvas.stop();
        canvas = null;
        System.gc();
        notifyDestroyed();
    }

    public void pauseApp() {
    }

    void playSound(int soundIndex, int loopCount) {
        if (0 == soundMode || 3 == soundMode) {
            try {
                sfxPlayers[soundIndex].start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * By the MMAPI rules, a loopCount of -1 repeats the tune without end.
     */
    static void playMusic(String resourceName, int loopCount) {
        if (0 == soundMode || 2 == soundMode) {
            try {
                musicPlayer = Manager.createPlayer(display.getClass().getResourceAsStream(resourceName),
                        "audio/midi");
                musicPlayer.setLoopCount(loopCount);
                musicPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static void stopMusic() {
        // The null check makes repeated calls harmless, and a failed stop is ignored so that
        // deallocate and close still run.
        if (null == musicPlayer)
            return;
        try {
            musicPlayer.stop();
        } catch (MediaException e) {
        }
        musicPlayer.deallocate();
        musicPlayer.close();
        musicPlayer = null;
    }

    static void saveSettings() {
        try {
            byte[] data = null;
            ByteArrayOutputStream baos = null;
            DataOutputStream out = null;
            baos = new ByteArrayOutputStream();
            out = new DataOutputStream(baos);
            out.writeInt(soundMode);
            // Deleting first leaves the store with exactly one record. The first save throws here
            // because there is no store yet, and that is ignored.
            try {
                RecordStore.deleteRecordStore("o");
            } catch (RecordStoreException e) {
            }
            RecordStore rs = RecordStore.openRecordStore("o", true);
            data = baos.toByteArray();
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
            out = null;
            baos = null;
            data = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void loadSettings() {
        try {
            // Passing false makes a missing store throw, which leaves soundMode at its current
            // value, 0 on a first run.
            RecordStore rs = RecordStore.openRecordStore("o", false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
            DataInputStream in = new DataInputStream(bais);
            try {
                soundMode = in.readInt();
            } catch (IOException e) {
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    static void saveLevel() {
        try {
            byte[] data = null;
            ByteArrayOutputStream baos = null;
            DataOutputStream out = null;
            baos = new ByteArrayOutputStream();
            out = new DataOutputStream(baos);
            out.writeInt(level);
            try {
                RecordStore.deleteRecordStore("s");
            } catch (RecordStoreException e) {
            }
            RecordStore rs = RecordStore.openRecordStore("s", true);
            data = baos.toByteArray();
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
            out = null;
            baos = null;
            data = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void loadLevel() {
        try {
            RecordStore rs = RecordStore.openRecordStore("s", false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
            DataInputStream in = new DataInputStream(bais);
            try {
                level = in.readInt();
            } catch (IOException e) {
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            // With no saved progress, only the first level stays open.
            level = 0;
        }
    }
}
