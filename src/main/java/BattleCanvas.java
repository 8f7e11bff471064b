import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/*
 * This is the main game engine. It is responsible for rendering all
 * aspects of the game and processing user input.
 *
 **/
final class BattleCanvas extends GameCanvas implements Runnable
{
    public static final int DEG_TO_RAD =
            fixedDiv(205887, intToFixed(180));
    static Mid midlet;

    static MapRenderer map;
    static volatile boolean running = true; // loop and render if true
    static boolean paused;

    static Random rand = new Random();

    static int tick = 0; // logic frame count
    static int frames = 0; // display frame count

    static int width, // viewport dimensions
            height;

    static int panelWidth;
    private static StringBuffer sb =
            new StringBuffer(10);

    static Image infantryImg,
            antitankImg,
            tankImg,
            machineGunImg,
            cursorImg,
            flagImg,
            unitImg,
            medalImg,
            portraitImg,
            radioguyImg;

    static int levelId;

    static int victoryX[],
            victoryY[],
            victoryOwner[];

    static String victoryNames[];
    private static boolean alliedWin = false, axisWin = false;

    private final static String debriefTxt[] =
    {
        "well done son. you will now take command of the upcoming battles to take our forces from d-day to berlin.",
        "good job. despite our paratroops being scattered all over normandy, we have come out on top thanks to your efforts.",
        "nice work. the path is now open to move into france and liberate paris.",
        "despite your huge efforts at arnhem, operation market garden has proved to be 'a bridge too far'. we must regroup.",
        "brilliant effort commander! good to see you're still alive...the wermacht is a broken force. time to finish the job.",
        "your skills as a commander are unparalleled. allied forces will soon be rolling into berlin thanks to you.",};

    static final String locationNames[] =
    {
        "farm", "hedges", "woods", "crossroads", "road", "church",
        "town", "suburbs", "guard house", "bridge ramp", "treeline", "outcrop",
        "cabins", "fields", "bridge"
    };
    static Vector alliedUnits,
            axisUnits;

    static Focus selectedUnit;

    static int cursorX, cursorY;
    static int cursorFrame = 0;
    static int pendingOrder = -1;
    private static boolean holding = false;
    private static int keyDown;
    private static boolean chooseOrder = false;
    private static boolean chooseTarget = false;
    private static boolean exitGame = false;
    static boolean redraw = true;

    BattleCanvas(Mid midlet, int levelId)
    {
        super(false);
        this.setFullScreenMode(true);

        if (null == infantryImg)
        {
            try
            {
                infantryImg = Image.createImage(
                        "/infantry.png");
                antitankImg = Image.createImage(
                        "/antitank.png");
                tankImg = Image.createImage(
                        "/tank.png");

                machineGunImg = Image.createImage(
                        "/mgun.png");

                cursorImg = Image.createImage("/cursor.png");

                flagImg = Image.createImage("/flags.png");
                unitImg = Image.createImage("/unitIcons.png");

                medalImg = Image.createImage("/m.png");
                portraitImg = Image.createImage("/p.png");

                radioguyImg = Image.createImage("/radioguy.png");

            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }


        this.midlet = midlet;
        this.levelId = levelId;

        width = this.getWidth();
        height = this.getHeight();

        System.out.println("sceensize = " + width + "x" + height);

        alliedUnits = new Vector(2);
        axisUnits = new Vector(2);

        tick = frames = 0;

        map = new MapRenderer(this, levelId);
        this.loadScenario(levelId);
        map.renderMinimap();

        panelWidth = width;

        running = true;
        paused = false;
        tick = frames = 0;
        alliedWin = axisWin = false;
        selectedUnit = null;
        cursorFrame = 0;
        pendingOrder = -1;
        holding = chooseOrder = chooseTarget =
                exitGame = false;
        redraw = true;
    }

    public void releaseImages()
    {
        infantryImg = antitankImg = tankImg = machineGunImg = radioguyImg = null;
    }

    private void loadScenario(int id)
    {
        int x, y;
        Focus u;
        switch (id)
        {
            case 0:
                victoryX = new int[]
                {
                    25, 180
                };
                victoryY = new int[]
                {
                    150, 70
                };
                victoryOwner = new int[]
                {
                    0, 1
                };
                victoryNames = new String[]
                {
                    locationNames[0], locationNames[1]
                };

                u = new Focus(0, infantryImg, 16, 16,
                        0, 1, this);
                x = randomRange(10, 50);
                y = randomRange(100, 150);
                u.setPosition(x, y);
                alliedUnits.addElement(u);

                u = new Focus(3,
                        machineGunImg, 12, 12, 0, 1, this);
                x = randomRange(10, 50);
                y = randomRange(50, 100);
                u.setPosition(x, y);
                alliedUnits.addElement(u);

                u = new Focus(0, infantryImg, 16, 16,
                        1, 0, this);
                x = randomRange(160, 220);
                y = randomRange(50, 100);
                u.setPosition(x, y);
                axisUnits.addElement(u);

                break;

            case 1:
                victoryX = new int[]
                {
                    30, 250, 345
                };
                victoryY = new int[]
                {
                    130, 135, 165
                };
                victoryOwner = new int[]
                {
                    0, 1, 1
                };
                victoryNames = new String[]
                {
                    locationNames[2], locationNames[3], locationNames[4]
                };


                u = new Focus(0, infantryImg, 16, 16,
                        0, 1, this);
                x = randomRange(20, 50);
                y = randomRange(120, 170);
                u.setPosition(x, y);
                alliedUnits.addElement(u);
                u = new Focus(0, infantryImg, 16, 16,
                        0, 2, this);
                x = randomRange(90, 110);
                y = randomRange(30, 45);
                u.setPosition(x, y);
                alliedUnits.addElement(u);
                u = new Focus(3,
                        machineGunImg, 12, 12, 0, 1, this);
                x = randomRange(50, 90);
                y = randomRange(170, 210);
                u.setPosition(x, y);
                alliedUnits.addElement(u);

                u = new Focus(0, infantryImg, 16, 16,
                        1, 2, this);
                x = randomRange(175, 185);
                y = randomRange(140, 225);
                u.setPosition(x, y);
                axisUnits.addElement(u);
                u = new Focus(3,
                        machineGunImg, 12, 12, 1, 1, this);
                u.setPosition(260, 120);
                axisUnits.addElement(u);

                break;

            case 2:
                victoryX = new int[]
                {
                    60, 185, 335
                };
                victoryY = new int[]
                {
                    100, 130, 200
                };
                victoryOwner = new int[]
                {
                    0, 1, 1
                };
                victoryNames = new String[]
                {
                    locationNames[5], locationNames[6], locationNames[7]
                };

                u = new Focus(0, infantryImg, 16, 16,
                        0, 1, this);
                x = randomRange(15, 50);
                y = randomRange(170, 210);
                u.setPosition(x, y);
                alliedUnits.addElement(u);

                u = new Focus(0, infantryImg, 16, 16,
                        0, 1, this);
                x = randomRange(15, 50);
                y = randomRange(60, 110);
                u.setPosition(x, y);
                alliedUnits.addElement(u);

                x = 75;
                y = 90;
                u = new Focus(3,
                        machineGunImg, 12, 12, 0, 1, this);
                u.setPosition(x, y);
                alliedUnits.addElement(u);

                u = new Focus(1, antitankImg, 12, 12,
                        0, 2, this);
                x = randomRange(10, 80);
                y = randomRange(20, 240);
                u.setPosition(x, y);
                alliedUnits.addElement(u);

                x = 135;
                y = 150;
                u = new Focus(0, infantryImg, 16, 16,
                        1, 1, this);
                u.setPosition(x, y);
                axisUnits.addElement(u);

                x = 135;
                y = 100;
                u = new Focus(0, infantryImg, 16, 16,
                        1, 1, this);
                u.setPosition(x, y);
                axisUnits.addElement(u);

                x = 325;
                y = 210;
                u = new Focus(3,
                        machineGunImg, 12, 12, 1, 0, this);
                u.setPosition(x, y);
                axisUnits.addElement(u);

                u = new Focus(2, tankImg, 19, 13,
                        1, 1, this);
                x = randomRange(200, 280);
                y = randomRange(180, 230);
                u.setPosition(x, y);
                u.mode = 4;
                axisUnits.addElement(u);

                break;

            case 3:
                victoryX = new int[]
                {
                    145, 200, 300
                };
                victoryY = new int[]
                {
                    170, 45, 80
                };
                victoryOwner = new int[]
                {
                    0, 1, 1
                };
                victoryNames = new String[]
                {
                    locationNames[1], locationNames[8], locationNames[9]
                };

                u = new Focus(0, infantryImg, 16, 16,
                        0, 2, this);
                x = randomRange(60, 140);
                y = randomRange(30, 220);
                u.setPosition(x, y);
                alliedUnits.addElement(u);
                u = new Focus(0, infantryImg, 16, 16,
                        0, 2, this);
                x = randomRange(60, 140);
                y = randomRange(30, 220);
                u.setPosition(x, y);
                alliedUnits.addElement(u);
                u = new Focus(0, infantryImg, 16, 16,
                        0, 1, this);
                x = randomRange(60, 140);
                y = randomRange(30, 220);
                u.setPosition(x, y);
                alliedUnits.addElement(u);
                u = new Focus(1, antitankImg, 12, 12,
                        0, 1, this);
                x = randomRange(60, 140);
                y = randomRange(30, 220);
                u.setPosition(x, y);
                alliedUnits.addElement(u);

                x = 80;
                y = 85;
                u = new Focus(2, tankImg, 19, 13,
                        0, 1, this);
                u.setPosition(x, y);
                alliedUnits.addElement(u);

                x = 262;
                y = 75;
                u = new Focus(3,
                        machineGunImg, 12, 12, 1, 1, this);
                u.setPosition(x, y);
                axisUnits.addElement(u);

                u = new Focus(2, tankImg, 19, 13,
                        1, 2, this);
                x = randomRange(310, 350);
                y = randomRange(50, 120);
                u.setPosition(x, y);
                u.mode = 4;
                axisUnits.addElement(u);

                u = new Focus(1, antitankImg, 12, 12,
                        1, 0, this);
                x = 260;
                y = randomRange(100, 120);
                u.setPosition(x, y);
                axisUnits.addElement(u);

                x = 260;
                y = 100;
                u = new Focus(0, infantryImg, 16, 16,
                        1, 1, this);
                u.setPosition(x, y);
                axisUnits.addElement(u);

                break;

            case 4:
                victoryX = new int[]
                {
                    90, 200, 290
                };
                victoryY = new int[]
                {
                    135, 65, 195
                };
                victoryOwner = new int[]
                {
                    0, 0, 1
                };
                victoryNames = new String[]
                {
                    locationNames[10], locationNames[11], locationNames[12]
                };

                u = new Focus(0, infantryImg, 16, 16,
                        0, 2, this);
                x = randomRange(60, 220);
                y = randomRange(30, 220);
                u.setPosition(x, y);
                alliedUnits.addElement(u);
                u = new Focus(0, infantryImg, 16, 16,
                        0, 1, this);
                x = randomRange(60, 220);
                y = randomRange(30, 220);
                u.setPosition(x, y);
                alliedUnits.addElement(u);
                u = new Focus(1, antitankImg, 12, 12,
                        0, 2, this);
                x = randomRange(60, 220);
                y = randomRange(30, 220);
                u.setPosition(x, y);
                alliedUnits.addElement(u);
                x = 80;
                y = 85;
                u = new Focus(2, tankImg, 19, 13,
                        0, 1, this);
                u.setPosition(x, y);
                alliedUnits.addElement(u);
                x = 90;
                y = 120;
                u = new Focus(3,
                        machineGunImg, 12, 12, 0, 2, this);
                u.setPosition(x, y);
                alliedUnits.addElement(u);

                u = new Focus(2, tankImg, 19, 13,
                        1, 0, this);
                x = randomRange(300, 360);
                y = randomRange(30, 80);
                u.setPosition(x, y);
                u.mode = 4;
                axisUnits.addElement(u);

                u = new Focus(2, tankImg, 19, 13,
                        1, 0, this);
                x = randomRange(300, 360);
                y = randomRange(30, 80);
                u.setPosition(x, y);
                u.mode = 4;
                axisUnits.addElement(u);

                u = new Focus(0, infantryImg, 16, 16,
                        1, 1, this);
                x = randomRange(260, 340);
                y = randomRange(130, 225);
                u.setPosition(x, y);
                axisUnits.addElement(u);

                u = new Focus(0, infantryImg, 16, 16,
                        1, 1, this);
                x = randomRange(260, 340);
                y = randomRange(130, 225);
                u.setPosition(x, y);
                axisUnits.addElement(u);

                u = new Focus(0, infantryImg, 16, 16,
                        1, 1, this);
                x = randomRange(260, 340);
                y = randomRange(130, 225);
                u.setPosition(x, y);
                axisUnits.addElement(u);

                x = 275;
                y = 195;
                u = new Focus(3,
                        machineGunImg, 12, 12, 1, 1, this);
                u.setPosition(x, y);
                axisUnits.addElement(u);

                break;

            case 5:
                victoryX = new int[]
                {
                    90, 200, 290
                };
                victoryY = new int[]
                {
                    135, 65, 195
                };
                victoryOwner = new int[]
                {
                    0, 1, 1
                };
                victoryNames = new String[]
                {
                    locationNames[13], locationNames[14], locationNames[2]
                };

                u = new Focus(2, tankImg, 19, 13,
                        0, 1, this);
                x = randomRange(60, 140);
                y = randomRange(130, 250);
                u.setPosition(x, y);
                alliedUnits.addElement(u);

                u = new Focus(2, tankImg, 19, 13,
                        0, 1, this);
                x = randomRange(60, 140);
                y = randomRange(130, 250);
                u.setPosition(x, y);
                alliedUnits.addElement(u);

                u = new Focus(2, tankImg, 19, 13,
                        0, 1, this);
                x = randomRange(60, 140);
                y = randomRange(130, 250);
                u.setPosition(x, y);
                alliedUnits.addElement(u);

                u = new Focus(2, tankImg, 19, 13,
                        0, 1, this);
                x = randomRange(60, 140);
                y = randomRange(130, 250);
                u.setPosition(x, y);
                alliedUnits.addElement(u);

                u = new Focus(2, tankImg, 19, 13,
                        1, 2, this);
                x = randomRange(300, 360);
                y = randomRange(80, 300);
                u.setPosition(x, y);
                u.mode = 4;
                axisUnits.addElement(u);

                u = new Focus(2, tankImg, 19, 13,
                        1, 2, this);
                x = randomRange(300, 360);
                y = randomRange(80, 300);
                u.setPosition(x, y);
                u.mode = 4;
                axisUnits.addElement(u);

                u = new Focus(2, tankImg, 19, 13,
                        1, 2, this);
                x = randomRange(300, 360);
                y = randomRange(80, 300);
                u.setPosition(x, y);
                u.mode = 4;
                axisUnits.addElement(u);

                u = new Focus(2, tankImg, 19, 13,
                        1, 2, this);
                x = randomRange(300, 360);
                y = randomRange(80, 300);
                u.setPosition(x, y);
                u.mode = 4;
                axisUnits.addElement(u);

                break;
        }
        u = null;
        System.gc();
    }

    void start()
    {
        running = true;

        this.run();
    }

    private void togglePause()
    {
        paused = !paused;
        if (paused)
        {
            System.gc();
        }
    }

    void stop()
    {
        running = false;
    }

    boolean allAlliedDestroyed()
    {
        for (int i = 0; i < alliedUnits.size(); ++i)
        {
            Focus u = (Focus) alliedUnits.elementAt(i);
            if (!u.destroyed)
            {
                return false;
            }
        }
        return true;
    }

    private void update()
    {
// advance state
        ++tick;

        updateUnits();

        if (0 == tick % 20)
        {
            redraw = true;
        }

        if (tick % 100 == 0)
        {
            updateVictoryPoints();
        } // end scoring

        if (tick % 60 == 0)
        {
            alliedWin = axisWin = true;

            for (int i = 0; i < victoryOwner.length; ++i)
            {
                if (1 == victoryOwner[i])
                {
                    alliedWin = false;
                }
                else
                {
                    axisWin = false;
                }
            }

            if (this.allAlliedDestroyed())
            {
                axisWin = true;
            }
            // if someone has won, go no further

            if (alliedWin || axisWin)
            {
                running = false;
                return;
            }
        } // check for a victor
    }
    // end update()

    private long lastGameLoopTime =
            System.currentTimeMillis();
    private long now;
    private long tickMillis = 50;
    private long lastScrollTime; // a held key scrolls one step per game tick

    public void run()
    {
        try
        {
            if (!paused)
            {
                now = System.currentTimeMillis();

                if (now - lastGameLoopTime > tickMillis)
                {
                    lastGameLoopTime = now;

                    this.update();
                }
            }

            if (chooseTarget)
            {
                // is it worth animating the cursor?
                if (pendingOrder == 0 ||
                        pendingOrder == 3)
                {
                    Focus f = unitAt(1); // firing at live units only
                    if (null != f && f.spotted)
                    {
                        updateOrderRange();
                    }
                    else
                    {
                        cursorFrame = 0;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        this.repaint();// always animating!

        if (!running || alliedWin || axisWin) // should quit?
        {
            System.out.println(this + ".run() exiting run loop");
            if (alliedWin)
            {
                Mid.playMusic("/march.mid", 1);
            }
            if (axisWin)
            {
                Mid.playMusic("/lastpost.mid", 1);
            }
            this.repaint(); // update one last time
            return;
        }
        Mid.display.callSerially(this);
    }
    // end run()

    public void paint(Graphics g)
    {
        try
        {
            ++frames;

            if (holding && System.currentTimeMillis() - lastScrollTime >=
                    tickMillis)
            {
                lastScrollTime = System.currentTimeMillis();
                scrollMap(keyDown);
            }

            if (alliedWin || axisWin)
            {
                g.setClip(0, 0, getWidth(),
                        getHeight());
                drawDebrief(g, alliedWin);
            }
            else
            {
                // draw game
                g.setClip(0, 0, width, height - 30);
                // whole screen above minimap
                map.paint(g);
                // selection, units, targeting, hud
                drawSelection(g);
                drawUnits(g);
                drawTargeting(g);
                drawHud(g);

                int cy = height - 30;
                g.setClip(0, cy, width, 30);
                if (redraw)
                {
                    drawUnitPanel(g, 0, cy);
                }

                if (redraw || 0 == (tick % 8))
                {
                    g.setClip(0, cy, width, 30);
                    drawMinimap(g, width - MapRenderer.minimapWidth - 1,
                            cy + 2);
                }
            }

            redraw = false;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void drawMinimap(Graphics g, int x, int y)
    {
        g.translate(x, y);
        g.drawImage(MapRenderer.minimap, 0, 0, Graphics.TOP |
                Graphics.LEFT);

        // spotted enemy units - red
        g.setColor(0xff0000);
        for (int i = 0; i < axisUnits.size(); ++i)
        {
            Focus u = (Focus) axisUnits.elementAt(i);
            if (u.spotted && !u.destroyed)
            {
                g.fillRect(u.getX() * MapRenderer.minimapWidth /
                        MapRenderer.mapPixelWidth, u.getY() * MapRenderer.minimapSize /
                        MapRenderer.mapPixelHeight, 3, 3);
            }
        }

        // friendly units - blue or white
        for (int i = 0; i < alliedUnits.size(); ++i)
        {
            Focus u = (Focus) alliedUnits.elementAt(i);
            if (u.destroyed)
            {
                continue;
            }

            g.setColor(u.underFire <= 0 || 0 == (tick / 8) % 2 ? 0x0000ff :
                0xffffff);
            g.fillRect(u.getX() * MapRenderer.minimapWidth /
                    MapRenderer.mapPixelWidth, u.getY() * MapRenderer.minimapSize /
                    MapRenderer.mapPixelHeight, 3, 3);
        }

        g.translate(-x, -y);
    }

    private boolean scrollMap(int action)
    {
        if (action == Canvas.LEFT)
        {
            if (chooseTarget && cursorX > 8)
            {
                cursorX -= 4;

                if (cursorX <= (-map.targetX) + 20)
                {
                    map.targetX += 4;
                }
            }
            else if ((-map.targetX) > 0)
            {
                map.targetX += 4;
            }

            return true;
        }

        if (action == Canvas.RIGHT)
        {
            if (chooseTarget && cursorX < MapRenderer.mapPixelWidth - 8)
            {
                cursorX += 4;

                if (cursorX >= (-map.targetX) + (width -
                        20))
                {
                    map.targetX -= 4;
                }
            }
            else if ((-map.targetX) < MapRenderer.mapPixelWidth -
                    width)
            {
                map.targetX -= 4;
            }

            return true;
        }

        if (action == Canvas.UP)
        {
            if (chooseTarget && cursorY > 8)
            {
                cursorY -= 4;

                if (cursorY <= (-map.targetY) + 20)
                {
                    map.targetY += 4;
                }
            }
            else if ((-map.targetY) > 0)
            {
                map.targetY += 4;
            }

            return true;
        }

        if (action == Canvas.DOWN)
        {
            if (chooseTarget && cursorY < MapRenderer.mapPixelHeight -
                    12)
            {
                cursorY += 4;

                if (cursorY >= (-map.targetY) + (height - 30 -
                        20))
                {
                    map.targetY -= 4;
                }
            }
            else if ((-map.targetY) < MapRenderer.mapPixelHeight -
                    (height - 30))
            {
                map.targetY -= 4;
            }

            return true;
        }
        return false;
    }

    public void keyPressed(int key)
    {
        int action = getGameAction(key);

        if ((alliedWin || axisWin) && key == Canvas.KEY_NUM5)
        {
            stop();
            serviceRepaints();
            map.release();
            midlet.finishLevel(levelId, alliedWin, MenuCanvas.LEVEL_SELECT);
            return;
        }

        if (action == Canvas.UP ||
                action == Canvas.DOWN ||
                action == Canvas.LEFT ||
                action == Canvas.RIGHT)
        {
            holding = true;
            keyDown = action;
        }

        if (exitGame && !chooseOrder)
        {
            switch (key)
            {
                case Canvas.KEY_NUM1:
                    exitGame = false;
                    axisWin = true;
                    break;

                case Canvas.KEY_NUM2:
                    exitGame = false;
                    stop();
                    this.serviceRepaints(); // avoid threading problems
                    map.release();
                    midlet.finishLevel(levelId, false, MenuCanvas.SPLASH);
                    break;

                default:
                    exitGame = !exitGame;
                    break;
            }
        }// end switch
        else if (chooseOrder)
        {
            System.out.println(this + ".keyPressed() chooseActionOn=" +
                    chooseOrder);
            switch (key)
            {
                case Canvas.KEY_POUND:
                    togglePause();
                    break;

                case Canvas.KEY_NUM0:
                    chooseOrder = false;
                    break;

                case Canvas.KEY_NUM1:
                    if (selectedUnit.destroyed)
                    {
                        break;
                    }
                    pendingOrder = 0;
                    chooseTarget = true;
                    cursorX = (width / 2) - map.targetX;
                    cursorY = (height / 2) - map.targetY;
                    chooseOrder = !chooseOrder;

                    break;

                case Canvas.KEY_NUM2:
                    if (selectedUnit.destroyed)
                    {
                        break;
                    }
                    pendingOrder = 1;
                    chooseTarget = true;
                    cursorX = (width / 2) - map.targetX;
                    cursorY = (height / 2) - map.targetY;
                    chooseOrder = !chooseOrder;

                    break;

                case Canvas.KEY_NUM3:
                    if (selectedUnit.destroyed)
                    {
                        break;
                    }
                    pendingOrder = 2;
                    chooseTarget = true;
                    cursorX = (width / 2) - map.targetX;
                    cursorY = (height / 2) - map.targetY;
                    chooseOrder = !chooseOrder;

                    break;

                case Canvas.KEY_NUM4:
                    if (selectedUnit.destroyed)
                    {
                        break;
                    }
                    pendingOrder = 3;
                    chooseTarget = true;
                    cursorX = (width / 2) - map.targetX;
                    cursorY = (height / 2) - map.targetY;
                    chooseOrder = !chooseOrder;

                    break;

                case Canvas.KEY_NUM5:
                    if (selectedUnit.destroyed)
                    {
                        break;
                    }
                    pendingOrder = 4;
                    chooseOrder = !chooseOrder;
                    selectedUnit.giveOrder(pendingOrder, cursorX, cursorY);
                    break;

                case Canvas.KEY_NUM6:
                    alliedWin = true;
                    break;

                case Canvas.KEY_NUM7:
                    axisWin = true;
                    break;

                case Canvas.KEY_NUM8:
                    Mid.level = MenuCanvas.missionNames.length - 1;
                    Mid.saveLevel();
                    break;
            }
        }
        else if (chooseTarget)
        {
            if (Canvas.KEY_NUM0 == key)
            {
                chooseTarget = false;
            }
            else if (Canvas.KEY_POUND == key)
            {
                togglePause();
            }
            else if (Canvas.KEY_NUM5 == key || Canvas.FIRE ==
                    action)
            {
                switch (key)
                {
                    case Canvas.KEY_NUM0:
                        chooseTarget = false;
                        break;

                    case Canvas.KEY_POUND:
                        togglePause();
                        break;

                    default:
                    case Canvas.KEY_NUM5:
                        if ((pendingOrder != 0 &&
                                pendingOrder != 3) ||
                                sightCost(selectedUnit, cursorX, cursorY) == 0 ||
                                selectedUnit.distanceTo(cursorX, cursorY) >=
                                Focus.ranges[selectedUnit.type])
                        {
                            if (pendingOrder != 0 &&
                                    pendingOrder != 3)
                            {
                                selectedUnit.giveOrder(pendingOrder,
                                        cursorX, cursorY);
                            }
                        }
                        else
                        {
                            selectedUnit.giveOrder(pendingOrder,
                                    cursorX, cursorY);
                            selectedUnit.target =
                                    unitAt(1);
                        }

                        chooseTarget = false;
                        pendingOrder = -1;
                        break;
                }
            }
        }
        else
        { // normal input for wandering round the battlefield
            switch (key)
            {
                case Canvas.KEY_STAR:
                    selectNextUnit(true);
                    break;
                case Canvas.KEY_NUM0:
                    if (selectedUnit != null)
                    {
                        System.out.println("unit selected");
                        chooseOrder = !chooseOrder;
                        chooseTarget = false;
                    }
                    break;
                case Canvas.KEY_POUND:
                    togglePause();
                    break;
                case Canvas.KEY_NUM9:
                    exitGame = !exitGame;
                    break;
            }
        }
    }

//end keyPressed

    public void keyReleased(int key)
    {
        holding = false;
    }

    private void updateUnits()
    {
// for each unit
// if it exists, process its turn
        for (int i = 0; i < alliedUnits.size(); ++i)
        {
            Focus u = (Focus) alliedUnits.elementAt(i);
            if (u.destroyed)
            {
                continue;
            }
            u.update(tick);
        }

// axis units also think at their own interval
        for (int i = 0; i < axisUnits.size(); ++i)
        {
            Focus u = (Focus) axisUnits.elementAt(i);
            if (u.destroyed)
            {
                continue;
            }

            u.update(tick);
            if (tick % (Focus.thinkTime[u.type] * 20) == 0)
            {
                u.think();
            }
        }
    }

    private void selectNextUnit(boolean forwards)
    {
        if (selectedUnit != null)
        {
// find it in list
            for (Enumeration e = alliedUnits.elements();
                    e.hasMoreElements();)
            {
                if (e.nextElement() == selectedUnit)
                {
                    selectedUnit = (Focus) (e.hasMoreElements()
                            ? e.nextElement() : alliedUnits.elementAt(0));
                }
            }
        }
        else
        {
            selectedUnit = (Focus) alliedUnits.elementAt(0);
        }
        map.centerOn(selectedUnit);
        redraw = true;
    }// end nextUnit

    private Focus unitAt(int side)
    {
        Focus hit = null;
        for (Enumeration e = side == 0 ? alliedUnits.elements() :
                     axisUnits.elements();
                e.hasMoreElements();)
        {
            Focus u = (Focus) e.nextElement();
            if (u.destroyed)
            {
                continue;
            }

            if (cursorX > u.getX() - u.unitWidth / 2 &&
                    cursorX < u.getX() +
                    u.unitWidth / 2 &&
                    cursorY > u.getY() - u.unitHeight / 2 &&
                    cursorY < u.getY() +
                    u.unitHeight / 2)
            {
                hit = u;
                break;
            }
        }
        return hit;
    }
// end unitAt()

    private static boolean lineBlocked = false;

    static int sightCost(Focus u, int endX, int endY)
    {
        int dx, dy,
                sx, sy, length,
                srcTile, dstTile;

        sx = u.getX() + u.unitWidth / 2;
        sy = u.getY() + u.unitHeight / 2;
        dx = endX - sx;
        dy = endY - sy;
        length = fixedSqrt(dx * dx + dy * dy);

// green when clear, darker green if the line climbs onto higher cover
        int lineColor = 0xFF00;

        srcTile = MapRenderer.tileAt(sx, sy);

        lineBlocked = false;
        int step = u.coarseSight ? 16 : 8;
        for (int l = step;
                l < length - 16; l += step)
        {
            dstTile = MapRenderer.tileAt(sx +
                    dx * l / length,
                    sy + dy * l / length);
            // tiles 16 to 20 block the line of sight completely
            if (dstTile >= 16 &&
                    dstTile <= 20)
            {
                lineBlocked = true;
                return 0x0000;
            }

            if (MapRenderer.terrainColorClass[dstTile] -
                    MapRenderer.terrainColorClass[srcTile] > 0)
            {
                lineColor = 0x9900;
            }
        }

        return lineColor;
    }

    private void updateVictoryPoints()
    {
        boolean canChange;
        int range;
// for each point
        for (int i = 0; i < victoryOwner.length; ++i)
        {
            canChange = false;
// an attacker in range can take the point,
// unless a defender is in range as well
            if (victoryOwner[i] == 1)
            {
                for (Enumeration e =
                        alliedUnits.elements(); e.hasMoreElements();)
                {
                    Focus u = (Focus) e.nextElement();

// skip if killed
                    if (u.destroyed)
                    {
                        continue;
                    }

                    range = u.distanceTo(victoryX[i],
                            victoryY[i]);
                    if (range < 40)
                    {
                        canChange = true;

                        for (Enumeration e2 =
                                axisUnits.elements(); e2.hasMoreElements();)
                        {
                            u = (Focus) e2.nextElement();

// skip if killed
                            if (u.destroyed)
                            {
                                continue;
                            }

                            range = u.distanceTo(victoryX[i],
                                    victoryY[i]);
                            if (range < 40)
                            {
                                canChange = false;
                                System.out.println("no change in vic pt " +
                                        i);
                            }
                        }
                    }
                }
            }
            else
            {
                for (Enumeration e =
                        axisUnits.elements(); e.hasMoreElements();)
                {
                    Focus u = (Focus) e.nextElement();

// skip if killed
                    if (u.destroyed)
                    {
                        continue;
                    }

                    range = u.distanceTo(victoryX[i],
                            victoryY[i]);
                    if (range < 40)
                    {
                        canChange = true;

                        for (Enumeration e2 =
                                alliedUnits.elements(); e2.hasMoreElements();)
                        {
                            u = (Focus) e2.nextElement();

// skip if killed
                            if (u.destroyed)
                            {
                                continue;
                            }

                            range = u.distanceTo(victoryX[i],
                                    victoryY[i]);
                            if (range < 40)
                            {
                                canChange = false;
                                System.out.println("---------------->> no change in vic pt " +
                                        i);
                            }
                        }
                    }
                }
            }
            if (canChange)
            {

                if (victoryOwner[i] == 0)
                {
                    victoryOwner[i] = 1;
                    System.out.println("AXIS TOOK A VICTORY PT");
                }
                else
                {
                    victoryOwner[i] = 0;
                }
            }
        } // end scoring
    }

// end updateVictoryPoints

    static int nearestVictoryPoint(int owner, Focus to)
    {
        int nearest = 0;
        int minDist = Integer.MAX_VALUE;
        for (int i = 0; i < victoryOwner.length; ++i)
        {
            if (victoryOwner[i] != owner)
            {
                continue;
            }

            int dist = to.distanceTo(victoryX[i],
                    victoryY[i]);
            if (dist < minDist)
            {
                nearest = i;
                minDist = dist;
            }
        }
        return nearest;
    }

    static int totalThreat(Focus u, boolean fromTank)
    {
        int d, // threat of one enemy unit
                threat = 0;
// threat assessments: for each visible enemy unit:
// make threat = closeness * strength - damage taken
        Focus t;
        for (int i = 0; i < (u.side == 1
                ? alliedUnits.size()
                : axisUnits.size()); ++i)
        {
            t = (Focus) (u.side == 1
                    ? alliedUnits: axisUnits).elementAt(i);

            if (t.spotted && !t.destroyed)
            {
                d = 100 - (100 *
                        u.distanceTo(t.getX(), t.getY())
                        / Focus.ranges[t.type]);

                d = d *
                        (fromTank ? Focus.antiTank[t.type] :
                    Focus.antiInfantry[t.type]) -
                        (100 - t.health);

                // an enemy already targeting this unit counts double
                if (u == t.target)
                {
                    d *= 2;
                }

                threat += d;
            }
        }

        t = null;
        return threat;
    }// end totalThreat()

    static Focus bestTarget(Focus u, boolean fromTank)
    {
        int d, // threat of one enemy unit
                maxThreat = 0;
        Focus threat = null;
// threat assessments: for each visible enemy unit:
// make threat = closeness * strength - damage taken
        Focus t;
        for (int i = 0; i < (u.side == 1
                ? alliedUnits.size()
                : axisUnits.size()); ++i)
        {
            t = (Focus) (u.side == 1
                    ? alliedUnits: axisUnits).elementAt(i);

            if (t.spotted && !t.destroyed)
            {
                d = 100 - (100 * u.distanceTo(t.getX(), t.getY()) /
                        Focus.ranges[t.type]);

                d = d * (fromTank ?
                        Focus.antiTank[t.type] : Focus.antiInfantry[t.type]) -
                        (100 - t.health);

                if (u == t.target)
                {
                    d *= 2;
                }

                if (d > maxThreat)
                {
                    threat = t;
                    maxThreat = d;
                }
            }
        }

        t = null;
        return threat;
    }// end bestTarget()

    private void updateOrderRange()
    {
        int d = selectedUnit.distanceTo(cursorX, cursorY);
        if (d < (2 * Focus.ranges[selectedUnit.type]) / 3)
        {
            cursorFrame = 1;
        }
        else if (d < Focus.ranges[selectedUnit.type])
        {
            cursorFrame = 2;
        }
        else
        {
            cursorFrame = 3;
        }
    }

    private void drawUnits(Graphics g)
    {
        int ox = g.getClipX(),
                oy = g.getClipY();
        int ow = g.getClipWidth(),
                oh = g.getClipHeight();

        g.translate(MapRenderer.offsetX, MapRenderer.offsetY);
// draw spotted axis units
        for (int i = 0; i < axisUnits.size(); ++i)
        {
            Focus u = (Focus) axisUnits.elementAt(i);
            if (MapRenderer.isOnMap(u.getX(), u.getY()) && u.spotted)
            {
                u.draw(g);
                if (!u.destroyed)
                {
                    u.drawStatus(g);
                }
            }
            if (!u.destroyed)
            {
                u.drawEffects(g);
            }
        }
// draw allied units
        for (int i = 0; i < alliedUnits.size(); ++i)
        {
            Focus u = (Focus) alliedUnits.elementAt(i);
            if (MapRenderer.isOnMap(u.getX(), u.getY()))
            {
                u.draw(g);
                if (!u.destroyed)
                {
                    u.drawStatus(g);
                }
            }
            if (!u.destroyed)
            {
                u.drawEffects(g);
            }
        }
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(ox, oy, ow, oh);
    }

    private void drawSelection(Graphics g)
    {
        if (null != selectedUnit)
        {
            int sx = selectedUnit.getX() + MapRenderer.offsetX -
                    selectedUnit.unitWidth / 2,
                    sy = selectedUnit.getY() + MapRenderer.offsetY -
                    selectedUnit.unitHeight / 2;
            if (MapRenderer.isOnMap(selectedUnit.getX(),
                    selectedUnit.getY()))
            {
                g.setColor(0x000000);
                g.drawRect(sx + 1, sy + 1,
                        selectedUnit.unitWidth,
                        selectedUnit.unitHeight);
                g.setColor(0xFFFFFF);
                g.drawRect(sx, sy, selectedUnit.unitWidth,
                        selectedUnit.unitHeight);
            }
        }
    }

    private void drawTargeting(Graphics g)
    {
        int ox = g.getClipX(),
                oy = g.getClipY();
        int ow = g.getClipWidth(),
                oh = g.getClipHeight();

// range
        if (null != selectedUnit)
        {
            int sx = selectedUnit.getX() + MapRenderer.offsetX -
                    selectedUnit.unitWidth / 2,
                    sy = selectedUnit.getY() + MapRenderer.offsetY -
                    selectedUnit.unitHeight / 2;

// weapon range circle
            g.setColor(0xcccc99);
            g.drawArc(sx + selectedUnit.unitWidth / 2 -
                    selectedUnit.rangeDiameter / 2,
                    sy + selectedUnit.unitHeight / 2 -
                    selectedUnit.rangeDiameter / 2,
                    selectedUnit.rangeDiameter,
                    selectedUnit.rangeDiameter,
                    0,
                    360);

// line in direction of target
            if (chooseTarget)
            {
                if (pendingOrder != 0 &&
                        pendingOrder != 3)
                {
                    g.setColor(0xffffff);
                }
                else
                {
                    g.setColor(sightCost(selectedUnit, cursorX, cursorY));
                }

                int d = selectedUnit.distanceTo(cursorX, cursorY);
                g.drawLine(sx + selectedUnit.unitWidth / 2, sy +
                        selectedUnit.unitHeight / 2, cursorX +
                        MapRenderer.offsetX, cursorY + MapRenderer.offsetY);
                TextRenderer.drawText(g,
                        d >= Focus.ranges[selectedUnit.type] &&
                        (3 == pendingOrder || 0 == pendingOrder)
                        ? "too far"
                        : (d + "m"),
                        cursorX + MapRenderer.offsetX, cursorY +
                        MapRenderer.offsetY + 6, 0,
                        Graphics.TOP | Graphics.LEFT, false);// draw range

                if (pendingOrder == 0 ||
                        pendingOrder == 3)
                {
                    // only the map area - clip!
                    g.setClip(ox, oy, ow, oh);
                    g.clipRect(cursorX + MapRenderer.offsetX - 8, cursorY +
                            MapRenderer.offsetY - 8, 16, 16);
                    g.drawImage(cursorImg, (cursorX + MapRenderer.offsetX) -
                            cursorFrame * 16 - 8, (cursorY + MapRenderer.offsetY) -
                            8, Graphics.TOP | Graphics.LEFT);

                    if (lineBlocked)
                    {
                        TextRenderer.drawText(g, "can't see!",
                                cursorX + MapRenderer.offsetX, cursorY +
                                MapRenderer.offsetY + 14, 0, Graphics.TOP |
                                Graphics.LEFT, false);
                    }
                }
// end precision target cursor
            }
// end targeting
        }
        g.setClip(ox, oy, ow, oh);
    }

    private void drawHud(Graphics g)
    {
        int ox = g.getClipX(),
                oy = g.getClipY();
        int ow = g.getClipWidth(),
                oh = g.getClipHeight();

        int i, x,
                y;
        x = 0;
        y = 0;

// VP markers
        for (i = 0; i < victoryOwner.length; ++i)
        {
            if (MapRenderer.isOnMap(victoryX[i], victoryY[i]))
            {
                x = MapRenderer.offsetX + victoryX[i];
                y = MapRenderer.offsetY + victoryY[i];

                g.clipRect(x, y, 12, 12);
                g.drawImage(flagImg, x -
                        victoryOwner[i] * 12, y,
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(ox, oy, ow, oh);
            }
        }

        final int listHeight = 12;
        int cx = 0;
        int cy = height - 30 -1;
        int h = alliedUnits.size() * listHeight;

// allied units list
        g.setColor(0xffffff);
        g.fillRect(cx, cy - h, 14,
                h + 1);
        for (Enumeration e = alliedUnits.elements();
                e.hasMoreElements();)
        {
            Focus u = (Focus) e.nextElement();
            cy -= listHeight;

            u.drawIcon(g, cx, cy, u == selectedUnit);
        }

        if (paused)
        {
            TextRenderer.drawText(g, "PAUSED",
                    this.getWidth() >> 1,
                    this.getHeight() >> 1, 0,
                    Graphics.HCENTER,
                    false);
        }

// key selectables

        final int chooseMenuTop = 4;
        final int chooseMenuLeft = 3;
        final int chooseMenuWidth = 85;
        if (chooseOrder)
        {
            TextRenderer.drawPanel(g,
                    chooseMenuLeft,
                    chooseMenuTop,
                    chooseMenuWidth,
                    52,
                    0xcccccc, radioguyImg);
            TextRenderer.drawText(g, "GIVE ORDER:",
                    chooseMenuLeft + 1, chooseMenuTop + 1,
                    chooseMenuWidth - 30,
                    Graphics.TOP |
                    Graphics.LEFT, true);

            if (!selectedUnit.destroyed)
            {
                for (i = 0; i < Focus.orderNames.length; ++i)
                {
                    TextRenderer.drawText(g, (i + 1) + ". " +
                            Focus.orderNames[i],
                            chooseMenuLeft +
                            2, chooseMenuTop + 12 + i * 8,
                            chooseMenuWidth - 30, Graphics.TOP |
                            Graphics.LEFT, true);
                }
            }
            else
            {
                TextRenderer.drawText(g,
                        "out of action", chooseMenuLeft + 2,
                        chooseMenuTop + 16, chooseMenuWidth - 30, Graphics.TOP |
                        Graphics.LEFT, false);
            }
        }

        if (exitGame)
        {
            TextRenderer.drawPanel(g,
                    chooseMenuLeft,
                    chooseMenuTop,
                    chooseMenuWidth,
                    32,
                    0xcccccc, radioguyImg);
            TextRenderer.drawText(g, "1. SURRENDER",
                    chooseMenuLeft + 2, chooseMenuTop + 1 + 3,
                    chooseMenuWidth - 30, Graphics.TOP |
                    Graphics.LEFT, false);
            TextRenderer.drawText(g, "2. EXIT GAME",
                    chooseMenuLeft + 2, chooseMenuTop + 1 + 3 + 16,
                    chooseMenuWidth - 30, Graphics.TOP |
                    Graphics.LEFT, false);
        }

        g.setClip(ox, oy, ow, oh);
    }

    private void drawUnitPanel(Graphics g, int x, int y)
    {
        int ox = g.getClipX(),
                oy = g.getClipY();
        int ow = g.getClipWidth(),
                oh = g.getClipHeight();

        int left = 0, // current x of the panel contents
                top = 0; // current y of the panel contents
        int w = 0, // cover value under the selected unit
                rowHeight = 7; // height of each stats line

        left = x;
        top = y;

        g.setColor(0x423c00);
        g.fillRect(left, top, panelWidth, 30);
        ++top;
        g.setColor(0xd8d0b7);
        g.drawLine(left, top, left +
                panelWidth, top);
        top += 2;

        if (null != selectedUnit)
        {// image
            g.drawRect(left, top, 29 - 1,
                    30 - 3);

            g.setClip(left + 1, top + 1,
                    29 - 3, 30 - 4);
            g.drawImage(portraitImg, (left + 1) -
                    selectedUnit.type * 26, top + 1,
                    Graphics.TOP | Graphics.LEFT);
            g.setClip(ox, oy, ow, oh);

// stats
            int y2 = top;// y position in screen panel

            left += 25 + 3;
            rowHeight = 7;

            TextRenderer.drawText(g, "anti-tank:",
                    left, top, 29 + 8,
                    Graphics.TOP |
                    Graphics.RIGHT, false);
            top += rowHeight;
            g.setColor(0xff0000);
            g.fillRect(left + 29 + 8 + 1,
                    y2 + (0 * rowHeight),
                    (Focus.antiTank[selectedUnit.type] * 3),
                    rowHeight - 1);

            TextRenderer.drawText(g, "anti-inf:",
                    left, top, 29 + 8,
                    Graphics.TOP |
                    Graphics.RIGHT, false);
            top += rowHeight;
            g.setColor(0xffff00);
            g.fillRect(left + 29 + 8 + 1,
                    y2 + (1 * rowHeight),
                    (Focus.antiInfantry[selectedUnit.type] * 3),
                    rowHeight - 1);

            TextRenderer.drawText(g, "cover:",
                    left, top, 29 + 8,
                    Graphics.TOP |
                    Graphics.RIGHT, false);
            top += rowHeight;

            w = MapRenderer.terrainColorClass[MapRenderer.tileAt(selectedUnit.getX(),
                    selectedUnit.getY())];
            g.setColor(0x209900);
            g.fillRect(left + 29 + 8 + 1,
                    y2 + (2 * rowHeight),
                    5 + w * 6,
                    rowHeight - 1);

            TextRenderer.drawText(g, "weapon:",
                    left, top, 29 + 8,
                    Graphics.TOP |
                    Graphics.RIGHT, false);
            top += rowHeight;
            String s = null;
            if (!selectedUnit.hasMainWeapon)
            {
                s = "grenade";
            }
            else
            {
                if (selectedUnit.type == 0)
                {
                    s = "rifle";
                }
                else if (selectedUnit.type == 1)
                {
                    s = "bazooka";
                }
                else if (selectedUnit.type == 2)
                {
                    s = "80mm cannon";
                }
                else if (selectedUnit.type == 3)
                {
                    s = "0.50 mg";
                }
            }
            TextRenderer.drawText(g, s, left +
                    29 + 11, y2 + (3 * rowHeight),
                    0, Graphics.TOP |
                    Graphics.LEFT, false);

            // ammunition, not shown for tanks
            if (2 != selectedUnit.type)
            {
                TextRenderer.drawText(g,
                        '\u000e' + Integer.toString(selectedUnit.ammo),
                        panelWidth - MapRenderer.minimapWidth - 3,
                        y2 + 2, 0, Graphics.TOP |
                        Graphics.RIGHT, false);
            }
        }// if selectedUnit != none

        else
        {
            TextRenderer.drawText(g,
                    "PRESS '*' to select a unit",
                    left,
                    top, 0, Graphics.TOP |
                    Graphics.LEFT, false);

            TextRenderer.drawText(g,
                    "PRESS '0' to give it an order",
                    left,
                    top + rowHeight, 0, Graphics.TOP |
                    Graphics.LEFT, false);

            TextRenderer.drawText(g,
                    "PRESS '#' to pause game",
                    left,
                    top + rowHeight +
                    rowHeight, 0, Graphics.TOP |
                    Graphics.LEFT, false);

        }

        g.setClip(ox, oy, ow, oh);
    }

    private void drawDebrief(Graphics g, boolean allied)
    {
        int cx = g.getClipX(),
                cy = g.getClipY();
        int cw = g.getClipWidth(),
                ch = g.getClipHeight();

        System.out.println(this + "paintDebrief() start cy=" + cy + " ch=" +
                ch + " ty=" + g.getTranslateY());

        final int padding = 5;
        final int y = 3;
        int x = 2 * padding;

// draw bg
        g.setColor(0x827b00);
        g.fillRect(0, 0, width,
                height);

// top with flags
        int th = y;

        g.setColor(0x403d00);
        g.setClip(x, th, 12, 10);
        g.drawImage(flagImg, x - (allied ? 0 : 12),
                th, Graphics.TOP | Graphics.LEFT);
        g.setClip(width - 11 - 11, th, 12, 10);
        g.drawImage(flagImg, width - 11 - 11 -
                (allied ? 0 : 12), th, Graphics.TOP |
                Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);

        TextRenderer.drawText(g, (allied
                ? "ALLIED VICTORY"
                : "AXIS VICTORY"),
                width / 2, th, 0,
                Graphics.LEFT |
                Graphics.HCENTER, false);
        th += 10;
        th += y;

// medal and description
        int fh = 32;

        g.fillRoundRect(padding, th, width - (padding << 1), fh, 10, 10);

        StringBuffer label = new StringBuffer();
        int i;
        if (allied)
        {
            switch (levelId)
            {
                case 1:
                case 2:
                    i = 1;
                    break;
                case 3:
                case 4:
                    i = 2;
                    break;
                case 5:
                    i = 3;
                    break;
                default:
                    i = -1;
                    break;
            }
            label.append(debriefTxt[levelId]);
        }
        else
        {
            if (this.allAlliedDestroyed())
            {
                label.append("all your units destroyed.\n");
                i = 0;
            }
            else
            {
                label.append("all victory locations lost.\n");
                i = -1;
            }
        }

        if (i >= 0)
        {
            g.setClip(x, th, 19, 29);
            g.drawImage(medalImg, x - i * 19, th, Graphics.TOP |
                    Graphics.LEFT);
            g.setClip(cx, cy, cw, ch);
        }

        TextRenderer.drawWrappedText(g, label.toString(),
                x + 19 + 2,
                th, width - (padding << 1) - 19 - 4,
                4, false);

        th += fh + y;

// victory points with locations and nations still held
        fh = 8 + (flagImg.getHeight() + 2) *
                3;
        int boxTop = th;

        g.fillRoundRect(padding, th, width - (padding << 1), fh, 10, 10);

        TextRenderer.drawText(g, "VICTORY LOCATIONS",
                0, th, width,
                Graphics.HCENTER, false);
        th += 8;
        for (i = 0; i < victoryNames.length; ++i)
        {
            g.setClip(x, th, 12, 10);
            g.drawImage(flagImg, x - 12 *
                    victoryOwner[i], th, Graphics.TOP |
                    Graphics.LEFT);

            g.setClip(cx, cy, cw, ch);
            TextRenderer.drawText(g, " - " +
                    victoryNames[i], x + 12, th +
                    (10) - 7, 0, Graphics.LEFT, false);
            th += flagImg.getHeight() + 2;
        }

        th = boxTop + fh + y;

        fh = 8 + (14 * Math.max(alliedUnits.size(), axisUnits.size()));

        int ty = th;
        System.out.println(this + "paintDebrief() cy=" + cy + " ch=" +
                ch + " ty=" + g.getTranslateY());
        g.setClip(cx, cy, cw, ch);
        g.fillRoundRect(padding, th, width - (padding << 1), fh, 10, 10);

        for (i = 1; i >= 0; --i)
        {
            th = ty;
            TextRenderer.drawText(g, (i == 1 ? "ALLIES" : "AXIS"), x, th, 0,
                    Graphics.LEFT, false);
            th += 8;
            Vector v = (i == 1 ? alliedUnits : axisUnits);
            for (int j = 0; j < v.size(); ++j)
            {
                Focus u = (Focus) v.elementAt(j);
                g.setColor(0xffffff);
                g.fillRect(x, th, 14, 12);

                u.drawIcon(g, x, th, false);

                TextRenderer.drawText(g, " - " + u.getName().
                        toLowerCase(), x + 12, th + 12 - 7, 0,
                        Graphics.LEFT, false);
                th += 14;
            }

            x = 100;
        }

        TextRenderer.drawText(g, "press 5 to continue",
                0, height - 8, width,
                Graphics.HCENTER, false);
    }

    static Focus findUnit(int faction, int typeId, int x, int y,
            boolean visible)
    {
        Focus best = null;
        int dist,
                bestDist = Integer.MAX_VALUE;
        for (Enumeration e = faction == 0 ?
                     alliedUnits.elements() : axisUnits.elements();
                e.hasMoreElements();)
        {
            Focus u = (Focus) e.nextElement();
            dist = u.distanceTo(x, y);
            if (u.type == typeId && dist < bestDist &&
                    !u.destroyed && (!visible || u.spotted))
            {
                best = u;
                bestDist = dist;
            }
        }
        return best;
    }

    static int randomBelow(int max)
    {
        if (0 == max)
        {
            return 0;
        }
        return Math.abs(rand.nextInt() % max);
    }

    static int randomRange(int min, int max)
    {
        if (0 == max)
        {
            return 0;
        }
        return min + Math.abs(
                rand.nextInt() % (max -
                min));
    }

    static int ceilDiv(int a, int b)
    {
        return a / b + (a % b > 0 ? 1 : 0);
    }

    static int fixedToInt(int i)
    {
        return i >> 16;
    }

    static int intToFixed(int i)
    {
        return i << 16;
    }

    static int fixedRound(int i)
    {
        return (i >= 0)
                ? (((i & (1 << 15)) != 0)
                ? (i + (1 << 16)) >> 16
                : i >> 16)
                : -fixedRound(-i);
    }

    static int fixedMul(int a, int b)
    {
        return (int) (((long) a * b) >> 16);
    }

    static int fixedDiv(int a, int b)
    {
        return b == 0 ? Integer.MAX_VALUE
                : (int) ((((long) a << 32) / b) >> 16);
    }

    // integer square root by Newton's iteration
    static int fixedSqrt(int x)
    {
        int t;
        if (x <= 0)
        {
            return 0;
        }
        int n = x,
                n2 = x;
        while (true)
        {
            t = x / n + n;
            n = (t >> 1) + (t & 1);
            if (n2 <= n)
            {
                break;
            }
            n2 = n;
        }
        return n2;
    }

    // angles are 16.16 fixed point radians; 411774 is 2 * pi
    static int wrapAngle(int rad)
    {
        int i = rad % 411774;
        if (i > 205887)
        {
            i -= 411774;
        }
        else if (i < -205887)
        {
            i += 411774;
        }
        return i;
    }

    static int sinFixed(int rad)
    {
        int sign = 1,
                i = rad % 411774;

        if (i < 0)
        {
            i += 411774;
        }
// fold into the first quadrant
        if (i > 102943 && i <= 205887)
        {
            i = 205887 - i;
        }
        else if (i > 205887 &&
                i <= 308830)
        {
            i = i - 205887;
            sign = -1;
        }
        else if (i > 308830)
        {
            i = 411774 - i;
            sign = -1;
        }

        int sq = fixedMul(i, i);
        return sign * fixedMul(
                fixedMul(
                fixedMul(
                498, sq) - 10882, sq) +
                65536, i);
    }

    static int cosFixed(int rad)
    {
        int sign = 1,
                i = rad % 411774;

        if (i < 0)
        {
            i += 411774;
        }
// fold into the first quadrant
        if (i > 102943 && i <= 205887)
        {
            i = 205887 - i;
            sign = -1;
        }
        else if (i > 102943 && i <= 308830)
        {
            i = i - 205887;
            sign = -1;
        }
        else if (i > 308830)
        {
            i = 411774 - i;
        }

        int sq = fixedMul(i, i);
        return (fixedMul(fixedMul(2328, sq) - 32551, sq) + 65536) * sign;
    }

    static int scaledCos(int rad, int r)
    {
        return fixedToInt(fixedMul(cosFixed(rad), intToFixed(r)));
    }

    static int scaledSin(int rad, int r)
    {
        return fixedToInt(fixedMul(sinFixed(rad), intToFixed(r)));
    }

    static int atan2Fixed(int a, int b)
    {
        int tang = 0;
        if (0 == a)
        {
            return (b > 0) ? 102943 : -102944;
        }

        int x = fixedDiv(b, a);// tangent
        if (x > (1 << 16))
        {
            tang = 102943 - atanApprox(fixedDiv(a, b));
        }
        else if (x < -(1 << 16))
        {
            tang = -102943 - atanApprox(fixedDiv(a, b));
        }
        else
        {
            tang = atanApprox(x);
        }

        return a < 0 ? (b < 0 ? tang - 205887 : tang + 205887) : tang;
    }

    static int atanApprox(int i)
    {
        int x = fixedMul(i, i);
        return fixedMul(fixedMul(
                fixedMul(
                fixedMul(
                fixedMul(1365, x) - 5579, x) + 11805, x) - 21646, x) + 65527, i);
    }

    static String readTextResource(String name) throws IOException
    {
        InputStream in =
                rand.getClass().getResourceAsStream(name);
        try
        {
            StringBuffer sb = new StringBuffer(in.available());
            int c;
            while (-1 != (c = in.read()))
            {
                sb.append((char) c);
            }
            return sb.toString();
        }
        finally
        {
            in.close();
        }
    }

    protected void showNotify()
    {
        redraw = true;
    }
}
