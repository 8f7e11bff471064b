import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * A unit on the battlefield: an infantry squad, an anti-tank team, a tank
 * or a machine gun of either side. It carries out its orders, fires, is
 * spotted or hidden, and draws itself. Axis units also think for themselves.
 *
 **/
final class Focus
{
// tables by type: infantry, anti-tank, tank, machine gun
    static final int ranges[] = { 70, 80, 110, 90 }; // weapon range in m (px)
    /**
     * Power of one shot against a tank, by the shooter's type; fire multiplies it by 2 plus
     * experience.
     */
    static final int antiTank[] = { 1, 9, 8, 2 };
    /**
     * Power of one shot against anything but a tank, scaled the same way.
     */
    static final int antiInfantry[] = { 5, 2, 6, 8 };
    static final int thinkTime[] = { 3, 3, 2, 3 }; // seconds between decisions

    static final String orderNames[] =
    {
        "FIRE", "MOVE", "MOVE FAST", "ASSAULT", "DEFEND"
    };

    /**
     * Indexed by side * 4 + type: the allied names first, then the axis names, each in type order.
     */
    private static final String names[] =
    {
        "Rifle squad", "Bazooka", "Sherman", "MG team",
        "Grenadiers", "Pak team", "Panzer IV", "MG 42"
    };

    /**
     * MOVE FAST doubles these, so a fast Sherman covers 384, one and a half px a tick.
     */
    private static final int speeds[] = { 128, 96, 192, 80 }; // 1/256 px a tick
    /**
     * Fire takes 4 ticks off per experience point: a rifle squad with experience 2 waits 24 - 8 =
     * 16 ticks.
     */
    private static final int reloadTicks[] = { 24, 50, 40, 20 };
    private static final int startAmmo[] = { 60, 12, 40, 150 };
    private static final int startGrenades[] = { 4, 0, 0, 2 };
    private static final int sounds[] = { 0, 4, 3, 2 }; // Mid's sound index

// share of the damage that the terrain class under a unit stops, in %:
// grass, wheat, bushes, buildings, trees
    static final int cover[] = { 0, 20, 30, 50, 40 };

    private static final int SIGHT = 120, // how far a unit spots
            GRENADE_RANGE = 30,
            GRENADE_POWER = 8,
            THREAT_LIMIT = 100; // the threat an axis unit stands before it acts

    /**
     * Side 0 is allied and 1 axis; type, 0 to 3, picks the entry of every table above.
     */
    int type, side, experience;
    int unitWidth, unitHeight;
    int mode = 0; // the order being carried out
    boolean destroyed, spotted, coarseSight;
    boolean hasMainWeapon = true; // false while fighting with grenades
    int underFire; // ticks since a hit, counting down
    int health = 100;
    Focus target;
    int rangeDiameter;
    int ammo, grenades;

    private Image image;
    private int posX, posY; // position in 1/256 px
    private int destX, destY;
    private int reload;
    private int shotTime, shotX, shotY; // the last shot, drawn for a moment

    /*
     * The battle's state is static in BattleCanvas, so the canvas itself is
     * not kept.
     **/
    Focus(int type, Image image, int unitWidth, int unitHeight, int side,
            int experience, BattleCanvas battle)
    {
        this.type = type;
        this.image = image;
        this.unitWidth = unitWidth;
        this.unitHeight = unitHeight;
        this.side = side;
        this.experience = experience;
        // Twice the range, so a tank's is 220.
        rangeDiameter = 2 * ranges[type];
        ammo = startAmmo[type];
        grenades = startGrenades[type];
        // the axis side checks its many lines of sight in coarser steps
        coarseSight = 1 == side;
    }

    void setPosition(int x, int y)
    {
        // Resetting the destination too keeps a placed unit from walking back to where it stood.
        posX = x << 8;
        posY = y << 8;
        destX = x;
        destY = y;
    }

    int getX()
    {
        return posX >> 8;
    }

    int getY()
    {
        return posY >> 8;
    }

    int distanceTo(int x, int y)
    {
        int dx = x - getX(),
                dy = y - getY();
        return BattleCanvas.fixedSqrt(dx * dx + dy * dy);
    }

    String getName()
    {
        return names[side * 4 + type];
    }

    /*
     * 0 FIRE and 4 DEFEND hold where the unit stands, 1 MOVE and 2 MOVE FAST
     * go to the point, 3 ASSAULT closes in on the target (BattleCanvas sets
     * it after this call), or on the point when there is none.
     **/
    void giveOrder(int order, int x, int y)
    {
        mode = order;
        // The target is cleared here, so a caller that wants one sets it after this call, as think
        // does.
        target = null;
        if (1 == order || 2 == order || 3 == order)
        {
            // Keeps the whole unit box on the map: a 12 px wide unit ends up between 6 and
            // mapPixelWidth - 7.
            destX = clamp(x, unitWidth / 2, MapRenderer.mapPixelWidth -
                    unitWidth / 2 - 1);
            destY = clamp(y, unitHeight / 2, MapRenderer.mapPixelHeight -
                    unitHeight / 2 - 1);
        }
        else
        {
            // Holding orders pin the destination to where the unit stands, so it stops.
            destX = getX();
            destY = getY();
        }
    }

    void update(int tick)
    {
        if (underFire > 0)
        {
            --underFire;
        }
        if (reload > 0)
        {
            --reload;
        }
        if (shotTime > 0)
        {
            --shotTime;
        }
        // A destroyed target is dropped before moving and firing, so an assault stops chasing it
        // and combat can pick a new one.
        if (null != target && target.destroyed)
        {
            target = null;
        }
        // Spotting is worked out anew every tick.
        spotted = seenByEnemy();

// movement
        if (3 == mode && null != target)
        {
            // An assault follows its target as it moves.
            destX = target.getX();
            destY = target.getY();
        }
        int d = distanceTo(destX, destY);
        int speed = 2 == mode ? 2 * speeds[type] : speeds[type];
        // An assault on a unit halts 20 px short, inside the 30 px grenade reach; every other move
        // goes all the way.
        if (d > (3 == mode && null != target ? GRENADE_RANGE - 10 : 0))
        {
            // Within one tick's travel the unit snaps onto the point. The compare is in 1/256 px
            // and d is at least 1, so only a step of 256 or more snaps.
            if (d << 8 <= speed)
            {
                posX = destX << 8;
                posY = destY << 8;
            }
            else
            {
                int heading = BattleCanvas.atan2Fixed(destX - getX(),
                        destY - getY());
                // Shift binds looser than minus, so the upper bound is (width - half unit - 1) <<
                // 8: the same box as giveOrder, in 1/256 px.
                posX = clamp(posX + BattleCanvas.scaledCos(heading, speed),
                        unitWidth / 2 << 8, MapRenderer.mapPixelWidth -
                        unitWidth / 2 - 1 << 8);
                posY = clamp(posY + BattleCanvas.scaledSin(heading, speed),
                        unitHeight / 2 << 8, MapRenderer.mapPixelHeight -
                        unitHeight / 2 - 1 << 8);
            }
        }

// combat: moving fast leaves no time to fire
        if (2 != mode && 0 == reload)
        {
            // Without an ordered target the unit fires at whatever bestTarget offers, and does not
            // keep it as its target.
            Focus aim = target;
            if (null == aim)
            {
                aim = BattleCanvas.bestTarget(this, 2 == type);
            }
            if (null != aim && canFireAt(aim))
            {
                fire(aim);
            }
        }
    }

    /*
     * The axis side's decisions: hold in mode 4 until threatened, fall back
     * on an own flag when hurt, fight the most dangerous enemy in sight
     * (anti-tank units hunt tanks), otherwise advance on an allied flag.
     **/
    void think()
    {
        boolean tank = 2 == type;
        int threat = BattleCanvas.totalThreat(this, tank);
        // A defending unit stays put until the threat reaches THREAT_LIMIT.
        if (4 == mode && threat < THREAT_LIMIT)
        {
            return;
        }

        int i;
        // Hurt and pressed, it runs to its nearest flag only while the axis still holds it;
        // otherwise it fights on.
        if (health < 50 && threat >= THREAT_LIMIT)
        {
            i = BattleCanvas.nearestVictoryPoint(1, this);
            if (1 == BattleCanvas.victoryOwner[i])
            {
                giveOrder(2, BattleCanvas.victoryX[i] +
                        BattleCanvas.randomBelow(16), BattleCanvas.victoryY[i] +
                        BattleCanvas.randomBelow(16));
                return;
            }
        }

        Focus t = BattleCanvas.bestTarget(this, tank);
        // Anti-tank teams take the unit findUnit returns over bestTarget's choice when there is
        // one.
        if (1 == type)
        {
            Focus prey = BattleCanvas.findUnit(0, 2, getX(), getY(), true);
            if (null != prey)
            {
                t = prey;
            }
        }
        if (null != t)
        {
            // It fires from where it stands when in range and sight, and closes in otherwise. The
            // target is set after giveOrder, which clears it.
            giveOrder(canFireAt(t) ? 0 : 3, t.getX(), t.getY());
            target = t;
            return;
        }

        // machine guns stay dug in; the others advance on an allied flag
        i = BattleCanvas.nearestVictoryPoint(0, this);
        // Owner 0 means the flag is allied-held.
        if (3 != type && 0 == BattleCanvas.victoryOwner[i])
        {
            // now and then at the double
            giveOrder(0 == BattleCanvas.randomRange(0, 4) ? 2 : 1,
                    BattleCanvas.victoryX[i] + BattleCanvas.randomBelow(16),
                    BattleCanvas.victoryY[i] + BattleCanvas.randomBelow(16));
        }
    }

    private boolean canFireAt(Focus t)
    {
        // The distance must be below the range. A sight cost of 0 means the line is blocked.
        return distanceTo(t.getX(), t.getY()) < ranges[type] &&
                0 != BattleCanvas.sightCost(this, t.getX(), t.getY());
    }

    private boolean seenByEnemy()
    {
        Vector enemies = 0 == side ? BattleCanvas.axisUnits :
                BattleCanvas.alliedUnits;
        for (int i = 0; i < enemies.size(); ++i)
        {
            Focus e = (Focus) enemies.elementAt(i);
            if (!e.destroyed && e.distanceTo(getX(), getY()) < SIGHT &&
                    0 != BattleCanvas.sightCost(e, getX(), getY()))
            {
                return true;
            }
        }
        return false;
    }

    private void fire(Focus t)
    {
        int power;
        // infantry and machine guns use grenades on a tank close by
        hasMainWeapon = !(2 == t.type && (0 == type || 3 == type) &&
                grenades > 0 && distanceTo(t.getX(), t.getY()) < GRENADE_RANGE);
        // The choice stays in hasMainWeapon because drawEffects colours the shot by it. It changes
        // even when no ammunition is left and no shot follows.
        if (hasMainWeapon)
        {
            // Out of ammunition, no reload starts, so the unit tries again next tick and throws
            // grenades once a tank comes close.
            if (0 == ammo)
            {
                return;
            }
            --ammo;
            power = 2 == t.type ? antiTank[type] : antiInfantry[type];
            BattleCanvas.midlet.playSound(sounds[type], 1);
        }
        else
        {
            --grenades;
            power = GRENADE_POWER;
            BattleCanvas.midlet.playSound(1, 1);
        }
        // Reload, shot line and damage are set only when a shot is really fired.
        reload = reloadTicks[type] - 4 * experience;
        shotTime = 4;
        shotX = t.getX();
        shotY = t.getY();
        // Damage is power times 2 plus experience: a Sherman with experience 1 hits a tank for 8 *
        // 3 = 24 before cover.
        t.hit(power * (2 + experience));
    }

    private void hit(int damage)
    {
        int terrain = MapRenderer.terrainColorClass[MapRenderer.tileAt(getX(),
                getY())];
        // Integer division rounds down: 24 in buildings does 24 * 50 / 100 = 12, and 5 in wheat
        // does 4.
        health -= damage * (100 - cover[terrain]) / 100;
        underFire = 40;
        if (health <= 0)
        {
            // Health never goes below 0, and a destroyed unit drops its target.
            health = 0;
            destroyed = true;
            target = null;
        }
    }

    private static int clamp(int v, int min, int max)
    {
        return v < min ? min : (v > max ? max : v);
    }

// drawing, in map coordinates

    /*
     * The sheet holds one frame a column and a row: alive then destroyed,
     * allied row then axis row.
     **/
    void draw(Graphics g)
    {
        // The clip is saved and put back because clipRect only narrows it.
        int cx = g.getClipX(),
                cy = g.getClipY(),
                cw = g.getClipWidth(),
                ch = g.getClipHeight();
        int x = getX() - unitWidth / 2,
                y = getY() - unitHeight / 2;
        g.clipRect(x, y, unitWidth, unitHeight);
        // Shifting the sheet left by one width shows the destroyed column, and up by one height
        // the axis row.
        g.drawImage(image, x - (destroyed ? unitWidth : 0),
                y - side * unitHeight, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    void drawStatus(Graphics g)
    {
        int x = getX() - unitWidth / 2,
                y = getY() - unitHeight / 2 - 3;
        g.setColor(0x000000);
        g.fillRect(x, y, unitWidth, 2);
        g.setColor(0 == side ? 0x0000ff : 0xff0000);
        // Bar width follows health: a 12 px unit at health 50 shows 6 px in its side's colour.
        g.fillRect(x, y, unitWidth * health / 100, 2);
    }

    void drawEffects(Graphics g)
    {
        if (shotTime > 0)
        {
            // Yellow for a main weapon shot, orange with a ring for a grenade.
            g.setColor(hasMainWeapon ? 0xffff00 : 0xff8000);
            g.drawLine(getX(), getY(), shotX, shotY);
            if (!hasMainWeapon)
            {
                g.drawArc(shotX - 4, shotY - 4, 8, 8, 0, 360);
            }
        }
        // the point an allied unit is heading for
        if (0 == side && mode >= 1 && mode <= 3 &&
                (destX != getX() || destY != getY()))
        {
            g.setColor(0xffffff);
            g.drawLine(destX - 2, destY, destX + 2, destY);
            g.drawLine(destX, destY - 2, destX, destY + 2);
        }
    }

    void drawIcon(Graphics g, int x, int y, boolean selected)
    {
        int cx = g.getClipX(),
                cy = g.getClipY(),
                cw = g.getClipWidth(),
                ch = g.getClipHeight();
        g.clipRect(x, y, 12, 12);
        // The icons are 12 px wide, one for each type, and do not change with side.
        g.drawImage(BattleCanvas.unitImg, x - type * 12, y,
                Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
        if (destroyed)
        {
            g.setColor(0xff0000);
            g.drawLine(x, y, x + 11, y + 11);
            g.drawLine(x + 11, y, x, y + 11);
        }
        if (selected)
        {
            g.setColor(0x000000);
            g.drawRect(x, y, 11, 11);
        }
    }
}
