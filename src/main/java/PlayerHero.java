/*
 * Runs the player-controlled actor. Each tick, updatePlayer reads keys and world flags, moves
 * between numbered states through changeState, and picks animations from AnimIds.ids[state][n].
 * Helper methods handle rope swinging, vine and box climbing, attacks, combos and the camera.
 * Attacks go through attackCheck, which counts hits into static streak fields; settleCombo turns
 * the streak into stats[12] and bonusScore once 16 ticks pass without a hit. Positions and
 * velocities are fixed point with 8 fractional bits, so 256 units make one pixel. The rest keeps
 * items in two Hashtables keyed by item id strings, applies equipment and consumable stats to the
 * stats array, and raises stats from LevelData curves; initLevel builds these tables and
 * equipSlots.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class PlayerHero extends Actor {
    /**
     * Counts ticks in state 2 on which the animation has ended and forward is up. On the eighth
     * such tick returnToIdle runs and the count resets to 0.
     */
    private int idleTicks = 0;
    /**
     * Change of swingAngle per tick while swinging. updateSwing caps its size at maxSwing and sets
     * it to 0 at each reversal.
     */
    private int swingVelocity;
    /**
     * Added to swingVelocity every tick by updateSwing. A push from rest sets it to plus or minus
     * swingStep, and its sign flips when the swing passes angle 64 after a reversal.
     */
    private int swingAccel = 2;
    /**
     * While true, updateSwing returns at once, and the next left or right push in state 24 starts
     * a new swing from fixed values instead of adding to the current velocity.
     */
    boolean swingIdle = true;
    boolean wasHeld;
    boolean isLocked;
    boolean hasAnchor;
    boolean canSteer;
    /**
     * canSwingLeft and canSwingRight allow one push each. A push clears its own flag, and
     * updateSwing sets both again at every reversal and when the swing comes to rest.
     */
    private boolean canSwingLeft;
    private boolean canSwingRight;
    /**
     * Direction of travel that updateSwing tests. The swing reverses once swingVelocity reaches
     * zero or takes the sign opposite to this direction.
     */
    private boolean swingFacingLeft;
    /**
     * Set at each reversal. On the next pass of angle 64 the swing either stops, when the speed is
     * 2 or less, or flips swingAccel and clears this flag.
     */
    private boolean swingTurned;
    private boolean inputBlocked;
    /**
     * Fixed-point position that state 45 moves the actor back to once World.eventId is 11 and
     * isLocked is false.
     */
    int spawnX;
    int spawnY;
    /**
     * Fixed-point pivot of the rope in state 24. The actor is placed at this point plus the cosine
     * and sine of swingAngle scaled by ropeLength.
     */
    int anchorX;
    int anchorY;
    /**
     * Counts ticks between hp regeneration steps in updatePlayer and is reset to 0 after each
     * step.
     */
    private int regenTimer;
    /**
     * Kept between 0 and 128 by updateSwing. Angle 64 is the straight-below pose that
     * changeState(24) sets up.
     */
    int swingAngle;
    /**
     * Ticks since the last landed hit. It grows only while hitRecent is set, and updatePlayer
     * calls settleCombo once it passes 15.
     */
    private static int hitTimer;
    boolean hasSwingPoint;
    /**
     * Hits counted by attackCheck since the last settleCombo, which converts them into stats[12]
     * and bonusScore and then resets the count to 0.
     */
    static int hitStreak;
    /**
     * Ticks left to enter the next combo key. readComboInput counts it down and sets -1 once a row
     * is chosen; handleAttackInput and advanceCombo set it back to 10.
     */
    private int comboWindow;
    /**
     * Id returned by addEffect for the on-screen hit effect. attackCheck replaces it on each hit,
     * and the damage handling and settleCombo remove it.
     */
    private int hitEffectId = 0;
    int ropeLength;
    /**
     * Cap on the size of swingVelocity, in swingAngle units per tick.
     */
    private int maxSwing = 15;
    /**
     * Size of swingAccel at the start of a swing. Its sign depends on the push direction or on the
     * facing when state 24 is entered.
     */
    private int swingStep = 2;
    /**
     * Holding down in state 24 lengthens ropeLength by 5 per tick. Once it reaches this value the
     * actor drops into state 6.
     */
    int maxRopeLength;
    int guardRange;
    /**
     * While hasAnchor is set, checkEnvironment uses this to choose the attached state: 0 gives 19,
     * 1 gives 18, 2 gives 20 and 3 gives 30. State 20 also falls off when it is 4.
     */
    int moveMode;
    /**
     * Fixed-point attach point. posY is pinned to attachY every tick in state 19 and on entering
     * states 19, 20 and 30; attachX is used for states 18 and 20.
     */
    int attachX;
    int attachY;
    /**
     * Facing given to setFacing when moveMode 2 attaches the actor in state 20.
     */
    int facing;
    /**
     * Fixed-point limits. minX and maxX clamp posX when attaching in modes 0 and 3 and while
     * moving in state 19; minY is the lowest posY allowed when attaching in mode 1.
     */
    int minX;
    int maxX;
    int minY;
    int homeX;
    /**
     * With 0, attackCheck tests only primaryEnemy or secondaryEnemy, chosen by facing. With any
     * other value, including the starting 1, it scans every active actor.
     */
    private static int targetMode = 1;
    /**
     * Combo row picked by readComboInput, or -1 for none. advanceCombo uses it and then sets it
     * back to -1.
     */
    private static int chosenRow;
    /**
     * In the clamped camera mode (bit 0x2000000) of scrollView, makes each call end with
     * snapCamera.
     */
    public static boolean cameraLocked = false;
    /**
     * True from a landed hit until settleCombo runs. hitTimer advances only while this is set.
     */
    static boolean hitRecent;
    /**
     * While above zero, hp at or below 0 does not start state 11. The key-16 move can also spend
     * hp down to exactly 0.
     */
    static int comboCount;
    /**
     * Running total of combo bonuses added by settleCombo, which also sets bonusDirty whenever it
     * adds to this.
     */
    static int bonusScore;
    private int idleDelay = 60;
    static int slotCount = 4;
    static int hpPerKill = 1;
    /**
     * Equipment items, keyed by String.valueOf(item.data[3]); data[2] is the stack count. Slots 20
     * to 24 of stats hold the keys of equipped entries.
     */
    public Hashtable itemsById = new Hashtable();
    /**
     * Consumable items with the same keying and counting, added by addReserveItem and used up by
     * useReserveItem.
     */
    public Hashtable reserveItems = new Hashtable();
    /**
     * One type-2 Item per row of LevelData.skillTable, built in initLevel. unlockSkills raises
     * data[2] on a slot and sets its data[1] from the table.
     */
    public Item[] equipSlots;
    static boolean bonusDirty = false;
    /**
     * skillKeys[row][step] is the key that continues that row's combo when comboStep equals step.
     * Both rows have three steps, and every entry is key 16384.
     */
    private static int[][] skillKeys = {
            {16384, 16384, 16384},
            {16384, 16384, 16384}
    };
    /**
     * comboSequences[row][step] is the animation id that advanceCombo plays for that row and step.
     */
    private static int[][] comboSequences = {
            {40, 41, 42},
            {61, 62, 63}
    };
    /**
     * Number of combo rows (2). It also sets how many low bits of pendingSkills are used.
     */
    private static int skillCount = skillKeys.length;
    /**
     * Bitmask of combo rows that may still continue, bit i for row i. handleAttackInput sets only
     * bit 0, and advanceCombo clears a row's bit after its last step.
     */
    private static int pendingSkills;
    /**
     * Index of the next combo step, from 0 to 3. It is reset to 0 when a combo starts in
     * handleAttackInput.
     */
    private static byte comboStep;
    /**
     * Both fields are cleared at the end of every updatePlayer call that gets past the frozen
     * check. They only hold what was set since the last such call.
     */
    Enemy primaryEnemy;
    Enemy secondaryEnemy;

    public final void initLevel() {
        // New tables mean each call starts with an empty inventory. equipSlots is also rebuilt
        // further down.
        itemsById = new Hashtable();
        reserveItems = new Hashtable();
        // typeId indexes every LevelData table used by initLevel, setLevel and unlockSkills.
        int level = typeId;
        // stats[12] starts at 2000 and grows through settleCombo.
        stats[12] = 2000;
        stats[14] = 0;
        // Slots 20 to 24 hold the id of the equipped item of types 0 to 4, or -1 for none.
        // Clearing them first means equipById below has nothing to unequip.
        stats[20] = -1;
        stats[21] = -1;
        stats[22] = -1;
        stats[23] = -1;
        stats[24] = -1;
        // Must run before equipping. equipById refuses an item whose getValue(2) is above
        // stats[19], and setLevel writes stats[19]; it also fills stats[4] from stats[5] and
        // stats[6] from stats[7].
        setLevel(stats[26], true);
        // Each of the five startEquipment columns is -1 for no item. Otherwise a type-0 item is
        // created, added and then equipped, which adds its stats.
        if (LevelData.startEquipment[level][0] != -1) {
            Item item = Item.create((short) 0, LevelData.startEquipment[level][0]);
            addItem(item);
            equip(item);
        }
        if (LevelData.startEquipment[level][1] != -1) {
            Item item = Item.create((short) 0, LevelData.startEquipment[level][1]);
            addItem(item);
            equip(item);
        }
        if (LevelData.startEquipment[level][2] != -1) {
            Item item = Item.create((short) 0, LevelData.startEquipment[level][2]);
            addItem(item);
            equip(item);
        }
        if (LevelData.startEquipment[level][3] != -1) {
            Item item = Item.create((short) 0, LevelData.startEquipment[level][3]);
            addItem(item);
            equip(item);
        }
        if (LevelData.startEquipment[level][4] != -1) {
            Item item = Item.create((short) 0, LevelData.startEquipment[level][4]);
            addItem(item);
            equip(item);
        }
        // startItems holds pairs of item id and count. For each pair one type-1 item is created
        // and passed to addReserveItem count times; for example, the pair 7, 3 makes three calls
        // with item 7.
        for (int i = 0; i < LevelData.startItems[level].length; i += 2) {
            Item item = Item.create((short) 1, LevelData.startItems[level][i]);
            for (int number = 0; number < LevelData.startItems[level][i + 1]; number++) {
                addReserveItem(item);
            }
        }
        // equipSlots must exist before unlockSkills runs, because it reads equipSlots[j] for every
        // matching skill row.
        equipSlots = new Item[LevelData.skillTable.length];
        for (int i = 0; i < LevelData.skillTable.length; i++) {
            equipSlots[i] = Item.create((short) 2, LevelData.skillTable[i][0]);
        }
        unlockSkills();
        stats[28] = 10;
    }

    final void enterLevel() {
        super.enterLevel();
        // Starts in state 0 with the base idle animation. Setting cameraMode to 0 makes scrollView
        // fall back to defaultCamera.
        changeState(0);
        setAnim(AnimIds.ids[0][0]);
        flags |= 0x1000001;
        refresh();
        Actor.sceneLocked = false;
        cameraMode = 0;
    }

    final boolean changeState(int state) {
        // If the base class refuses the change, nothing below runs. Callers such as
        // handleTurnInput and the state 0 input use the return value.
        if (!super.changeState(state)) {
            return false;
        }
        // Bit 1 of flags is set only in states 0 to 4 with no relativeActor, and is recomputed on
        // every change.
        if ((state == 1 || state == 0 || state == 2 || state == 3 || state == 4) && relativeActor == null) {
            flags |= 1;
        } else {
            flags &= ~1;
        }
        // Every change clears flag 1509949440, restores defaultCamera to 1548 and sets GRAVITY.
        // The cases below only override these.
        clearFlag(1509949440);
        defaultCamera = 1548;
        setFlag(Actor.GRAVITY);
        switch (state) {
            // Places the actor straight below the anchor, ropeLength pixels away, at rest angle
            // 64. The initial velocity of 8 and the acceleration of swingStep both take their sign
            // from the facing.
            case 24:
                posX = anchorX;
                posY = anchorY + (ropeLength << 8);
                swingFacingLeft = getFacing() == -1;
                swingAngle = 64;
                swingTurned = true;
                swingIdle = false;
                canSwingLeft = true;
                canSwingRight = true;
                swingVelocity = getFacing() == -1 ? 8 : -8;
                swingAccel = getFacing() == -1 ? swingStep : -swingStep;
                flags &= ~0x1000000;
                flags |= 0x20;
                return true;
            case 16:
                // updateGrab is called on entry as well as every tick from updatePlayer while in
                // state 16.
                updateGrab();
                return true;
            case 19:
                // Traced through scrollView, 1545 has low byte 9 instead of 12. The camera y
                // offset becomes (9-8)*20 = 20 pixels instead of 80; the horizontal byte stays 6.
                defaultCamera = 1545;
                return true;
            // State 28 sets its own camera value and then falls through into the 13/26 case, so it
            // also clears the GRAVITY flag set above.
            case 28:
                defaultCamera = 2056;
            case 13:
            case 26:
                clearFlag(Actor.GRAVITY);
                return true;
        }
        return true;
    }

    public final void scrollView() {
        // Builds the mode. The top byte's bits come from cameraMode. The low byte and the second
        // byte are each taken from cameraMode when nonzero, otherwise from defaultCamera, and bits
        // 16 to 23 are dropped. Example: cameraMode 0 and defaultCamera 1548 (0x060C) give mode
        // 0x060C.
        int mode = cameraMode & ~0xFFFFFF | ((cameraMode & 0xFF) != 0 ? cameraMode : defaultCamera) & 0xFF
                | ((cameraMode & 0xFF00) != 0 ? cameraMode : defaultCamera) & 0xFF00;
        // The vertical offset is the low byte minus 8, times 20 pixels. 0x0C gives (12-8)*20 = 80
        // pixels subtracted from the actor's pixel y; a low byte of 8 gives 0.
        int y = (posY >> 8) - ((mode & 0xFF) - 8) * 20;
        // Subtraction binds before the shift. For second byte 6: (0x600-0x800)>>8 = -2, times 15 =
        // -30, so x is the pixel x plus 30 while facing right. 2056 has second byte 8, which gives
        // 0.
        int baseX = ((mode & 0xFF00) - 2048 >> 8) * 15;
        // The offset is mirrored only when the horizontal byte came from defaultCamera. A byte set
        // explicitly in cameraMode keeps its sign whatever the facing.
        if (getFacing() == -1 && (cameraMode & 0xFF00) == 0) {
            baseX = -baseX;
        }
        int x = (posX >> 8) - baseX;
        // The three high bits are tested in priority order. 0x1000000 fixes x to camTargetX and
        // 0x8000000 fixes y to camTargetY, both snapping the camera. 0x2000000 fixes y and clamps
        // x within camMinX..camMaxX.
        if ((mode & 0x1000000) != 0) {
            x = Actor.camTargetX;
            snapCamera();
        } else if ((mode & 0x8000000) != 0) {
            y = Actor.camTargetY;
            snapCamera();
        } else if ((mode & 0x2000000) != 0) {
            // A range narrower than 240 pixels is replaced by one exactly 240 wide, centred on
            // camTargetX. Otherwise x stays 120 pixels inside either end once the actor passes it.
            // Example: camMinX 0, baseX 0, actor at pixel 50 gives x = 120.
            if (Actor.camMaxX - Actor.camMinX < 240) {
                x = Actor.camTargetX;
                Actor.camMinX = Actor.camTargetX - 120;
                Actor.camMaxX = Actor.camTargetX + 120;
            } else if ((posX >> 8) < Actor.camMinX + 120 + baseX) {
                x = Actor.camMinX + 120;
            } else if ((posX >> 8) > Actor.camMaxX - 120 + baseX) {
                x = Actor.camMaxX - 120;
            }
            y = Actor.camTargetY;
            if (cameraLocked) {
                snapCamera();
            }
        }
        World.setCamera(x, y);
        // With none of the three bits set, cameraMode goes back to 0, so a byte written into it
        // affects one call only. With a bit set, the whole value stays.
        if ((mode & 0x1000000) == 0 && (mode & 0x8000000) == 0 && (mode & 0x2000000) == 0) {
            cameraMode = 0;
        }
    }

    final void updatePlayer() {
        // While frozen, nothing runs unless gameState is 13 or 14, and the enemy fields are not
        // cleared either.
        if (World.gameState != 13 && World.gameState != 14 && isFrozen()) {
            return;
        }
        // Player logic runs when no script is active, or when script value 16399 is neither 0 nor
        // 1.
        if (World.scriptIndex < 0 || World.script.getValue(16399) != 0 && World.script.getValue(16399) != 1) {
            stateTimer++;
            // Contact is probed in the direction of travel, velX in whole pixels. The facing is
            // used instead when the speed is under one pixel per tick.
            int contactDir = velX >> 8;
            if (contactDir == 0) {
                contactDir = getFacing();
            }
            Actor contact = findActorAt(contactDir, -1);
            if (contact != null && contact.stats[4] > 0) {
                // Normally this actor takes the push offset. If pushing is blocked, it is on a
                // ladder, or it is in state 28, 12, 8 or 9, the other actor is offset and this one
                // stops dead.
                if (!Actor.pushBlocked && !Actor.onLadder && state != 28 && state != 12 && state != 8 && state != 9) {
                    pushOffset = contactX(contact) - posX;
                } else {
                    contact.pushOffset = contact.contactX(this) - contact.posX;
                    accelX = 0;
                    velX = 0;
                }
            }
            // Movement and collision run before any state logic, so onGround, canGrabLedge and the
            // other Actor flags describe this tick's position.
            applyMovement();
            updateCollision();
            // Death waits while comboCount is positive. The state 11 check keeps the death
            // animation from restarting every tick.
            if (stats[4] <= 0 && comboCount <= 0 && state != 11) {
                changeState(11);
                playAnim(AnimIds.ids[11][0], -1, 3);
                setFlag(1107296256);
            }
            // Flag 1074790400 is set by takeDamage and handled here once, then cleared at the end
            // of the block. States 19 and 24 keep their state with a hit animation. Other states
            // go to state 10, first given velY 2048 (8 pixels per tick) if airborne.
            if (hasFlag(1074790400)) {
                removeEffect(hitEffectId);
                if (state == 5 || state == 6) {
                    setAnim(AnimIds.ids[5][11]);
                }
                if (state == 19) {
                    setAnim(AnimIds.ids[19][2]);
                } else if (state == 24) {
                    setAnim(AnimIds.ids[24][0]);
                } else {
                    if (state == 4 || state == 38) {
                        setAnim(AnimIds.ids[4][4]);
                    }
                    if (state != 10) {
                        if (!Actor.onGround) {
                            velY = 2048;
                        }
                        changeState(10);
                    }
                }
                clearFlag(1074790400);
            }
            // Runs every tick before the state switch, so a combo key pressed mid-attack is
            // recorded before advanceCombo looks for it at the animation end.
            readComboInput();
            // Falling out of the level sends the actor straight to the second death animation,
            // skipping 11[0].
            if (Actor.fellOut && state != 11) {
                changeState(11);
                setFlag(1107296256);
                setAnim(AnimIds.ids[11][1]);
            }
            // hitTimer goes up only after a hit. Since a hit sets it to 0, settleCombo runs on the
            // 16th tick after the last hit.
            if (hitRecent) {
                hitTimer++;
            }
            if (hitTimer > 15) {
                settleCombo();
            }
            // Post-increment test: regenTimer reads 0 to 11 and the add fires on the read of 11.
            // So stats[4] gains stats[11] once every 12 ticks, and clampStats then keeps it in
            // range.
            if (regenTimer++ > 10) {
                stats[4] += stats[11];
                clampStats();
                regenTimer = 0;
            }
            // Each case reads input and flags for the current state. Most transitions break right
            // after changeState, so the new state's case first runs on the next tick.
            switch (state) {
                case 0:
                    // Leaving the ground in state 0 switches to state 6 before any input is read.
                    if (!Actor.onGround) {
                        changeState(6);
                        setAnim(AnimIds.ids[6][0]);
                        break;
                    }
                    handleAttackInput();
                    checkSkillKeys();
                    // Pressing or holding the back key turns the actor around. All other state 0
                    // handling needs the back key up.
                    if (!Keys.pressed(directionKey(false)) && !Keys.held(directionKey(false))) {
                        if (anim == AnimIds.ids[0][0]) {
                            // Once idleFor(idleDelay) holds, with idleDelay 60, and no key is
                            // down, the idle animation switches to its variant.
                            if (idleFor(idleDelay) && !Keys.anyKey()) {
                                setAnim(AnimIds.ids[0][1]);
                            }
                            // Down tries, in order: climbing down at grabX/grabY, hanging at
                            // hangX/hangY, then state 4. In state 4, stateTimer is set to 5 so its
                            // stateTimer >= 5 check passes at once.
                            if (Keys.pressed(2)) {
                                if (Actor.canClimbDown) {
                                    changeState(28);
                                    posX = Actor.grabX;
                                    posY = Actor.grabY;
                                    setFlag(1241513984);
                                    setAnim(AnimIds.ids[28][2]);
                                } else {
                                    if (Actor.canHang) {
                                        changeState(12);
                                        posX = Actor.hangX;
                                        posY = Actor.hangY;
                                        setFacing(Actor.hangFacing);
                                        setAnim(AnimIds.ids[12][1]);
                                        break;
                                    }
                                    if (changeState(4)) {
                                        setAnim(AnimIds.ids[4][0]);
                                        stateTimer = 5;
                                        break;
                                    }
                                }
                            }
                            // Changing state only happens if changeState accepts state 2; if it
                            // refuses, the remaining checks still run.
                            if (Keys.tapped(directionKey(true)) && changeState(2)) {
                                setAnim(AnimIds.ids[2][0]);
                                clearFlag(1107296256);
                                break;
                            }
                            // With forward up, there are three options. Up held by a climbable box
                            // enters state 27. Up pressed enters state 5 two pixels higher and
                            // releases relativeActor. Otherwise the roll keys are checked. With
                            // forward down, the actor enters state 1.
                            if (!Keys.held(directionKey(true)) && !Keys.pressed(directionKey(true))) {
                                if (Keys.held(1) && canClimbBox()) {
                                    posX = Actor.climbX;
                                    posY = Actor.climbY;
                                    changeState(27);
                                    setFlag(1107296256);
                                    setAnim(AnimIds.ids[27][0]);
                                    break;
                                }
                                if (Keys.pressed(1)) {
                                    changeState(5);
                                    setAnim(AnimIds.ids[5][0]);
                                    setFlag(1107296256);
                                    clearFlag(1073743872);
                                    posY -= 512;
                                    updateTarget(2, relativeActor);
                                    break;
                                }
                                handleTurnInput();
                                break;
                            }
                            changeState(1);
                            setAnim(AnimIds.ids[1][0]);
                            clearFlag(1107296256);
                            break;
                        }
                        // The idle variant started by the idle timer returns to the base idle
                        // animation when it finishes.
                        if (anim == AnimIds.ids[0][1] && hasFlag(Actor.ANIM_END)) {
                            setAnim(AnimIds.ids[0][0]);
                        }
                        break;
                    }
                    turnAround();
                    break;
                case 1:
                    // With an anchor, state 1 attaches as state 30 at attachY. For moveMode 3 this
                    // waits until stateTimer reaches 3.
                    if (hasAnchor && (moveMode != 3 || stateTimer >= 3)) {
                        posY = attachY;
                        changeState(30);
                        setAnim(AnimIds.ids[30][8]);
                        break;
                    }
                    // There is no break after falling, so the attack, run and up checks below
                    // still run on the tick state 6 is entered.
                    if (!Actor.onGround) {
                        changeState(6);
                        setAnim(AnimIds.ids[6][0]);
                    }
                    handleAttackInput();
                    if (Keys.tapped(directionKey(true)) && changeState(2)) {
                        setAnim(AnimIds.ids[2][0]);
                        clearFlag(1107296256);
                        break;
                    }
                    if (Keys.pressed(1)) {
                        changeState(5);
                        setAnim(AnimIds.ids[5][0]);
                        setFlag(1107296256);
                        posY -= 512;
                        updateTarget(2, relativeActor);
                        break;
                    }
                    // Releasing forward returns to state 0 only once stateTimer is past 3, so a
                    // quick release does not end state 1 at once.
                    if (!Keys.held(directionKey(true)) && stateTimer > 3) {
                        changeState(0);
                        setAnim(AnimIds.ids[0][0]);
                    }
                    break;
                case 2:
                    // Key 16384 in state 2 always leads to state 8 with anim 8[5].
                    // handleAttackInput repeats this test for the states that call it.
                    if (Keys.pressed(16384) && state == 2) {
                        changeState(8);
                        setAnim(AnimIds.ids[8][5]);
                        break;
                    }
                    if (!Actor.onGround) {
                        changeState(6);
                        setAnim(AnimIds.ids[6][0]);
                        break;
                    }
                    handleAttackInput();
                    checkSkillKeys();
                    if (Keys.pressed(2)) {
                        changeState(4);
                        setAnim(AnimIds.ids[4][1]);
                        break;
                    }
                    // Up tries anim 5[5] first. If setAnim refuses it, 5[0] is used and flag
                    // 1073743872 is set; at the end of 5[0], state 5 reads that flag to choose
                    // 5[1] over 5[3].
                    if (Keys.pressed(1)) {
                        changeState(5);
                        if (!setAnim(AnimIds.ids[5][5])) {
                            setAnim(AnimIds.ids[5][0]);
                            setFlag(1073743872);
                        }
                        posY -= 512;
                        updateTarget(2, relativeActor);
                        setFlag(1107296256);
                        break;
                    }
                    // Order matters: idleTicks is only incremented when the animation has ended
                    // and forward is up, because && skips the increment otherwise.
                    if (hasFlag(Actor.ANIM_END) && !Keys.held(directionKey(true)) && idleTicks++ > 6) {
                        returnToIdle();
                        idleTicks = 0;
                    }
                    // Near an edge with forward held, state 14 starts with posX set bounds[8]
                    // pixels back from edgeX.
                    if (Actor.nearEdge && Keys.held(directionKey(true))) {
                        changeState(14);
                        posX = Actor.edgeX - (bounds[8] << 8);
                        playAnim(AnimIds.ids[14][0], 8, -1);
                    }
                    break;
                case 3:
                    if (!Actor.onGround) {
                        changeState(6);
                        setAnim(AnimIds.ids[6][0]);
                        break;
                    }
                    if (hasFlag(Actor.ANIM_END)) {
                        changeState(0);
                        setAnim(AnimIds.ids[0][0]);
                    }
                    break;
                case 4:
                    // invincible is cleared every tick here and set only while anim 4[1] plays.
                    // The protection therefore lasts exactly as long as that animation.
                    invincible = 0;
                    if (!Actor.onGround) {
                        changeState(6);
                        // On leaving the ground, the actor turns to face the way velX points,
                        // unless that side is blocked.
                        if (!Actor.blockedLeft && getFacing() == 1 && velX < 0) {
                            turnAround();
                        } else if (!Actor.blockedRight && getFacing() == -1 && velX > 0) {
                            turnAround();
                        }
                        setAnim(AnimIds.ids[6][0]);
                    }
                    if (anim == AnimIds.ids[4][0]) {
                        if (Keys.pressed(directionKey(false))) {
                            turnAround();
                            break;
                        }
                        // In 4[0], the attack key plays 4[3] unless wasHeld is set, in which case
                        // normal attack handling runs. wasHeld is cleared at the end of every
                        // tick.
                        if (Keys.pressed(16384) || Keys.held(16384)) {
                            if (!wasHeld) {
                                setAnim(AnimIds.ids[4][3]);
                            } else {
                                handleAttackInput();
                            }
                        }
                        // A forward tap needs stateTimer above 5. State 0 and returnToIdle enter
                        // this state with stateTimer 5, so the first such tap works from the next
                        // tick.
                        if (Keys.tapped(directionKey(true)) && stateTimer > 5) {
                            setAnim(AnimIds.ids[4][1]);
                            break;
                        }
                        // With forward up: after 5 ticks the roll keys are checked, down with
                        // canHang starts state 12, and up calls returnToIdle, which re-enters
                        // state 4 under a ceiling.
                        if (!Keys.pressed(directionKey(true)) && !Keys.held(directionKey(true))) {
                            if (stateTimer >= 5) {
                                handleTurnInput();
                            }
                            if (Keys.pressed(2) && Actor.canHang) {
                                changeState(12);
                                posX = Actor.hangX;
                                posY = Actor.hangY;
                                setFacing(Actor.hangFacing);
                                setAnim(AnimIds.ids[12][1]);
                                break;
                            }
                            if (Keys.pressed(1)) {
                                returnToIdle();
                            }
                            break;
                        }
                        clearFlag(1107296256);
                        setAnim(AnimIds.ids[4][2]);
                        break;
                    }
                    // Anim 4[3] checks for hits every tick and returns to 4[0] only once it has
                    // ended and the attack key is up.
                    if (anim == AnimIds.ids[4][3]) {
                        attackCheck(17);
                        if (hasFlag(Actor.ANIM_END) && !Keys.pressed(16384) && !Keys.held(16384)) {
                            setAnim(AnimIds.ids[4][0]);
                        }
                        break;
                    }
                    if (anim == AnimIds.ids[4][2]) {
                        if (hasFlag(Actor.ANIM_END) && !Keys.held(directionKey(true))) {
                            setAnim(AnimIds.ids[4][0]);
                            break;
                        }
                        if (Keys.tapped(directionKey(true)) && stateTimer > 5) {
                            setAnim(AnimIds.ids[4][1]);
                        }
                        break;
                    }
                    // Anim 4[1] ends with stateTimer reset to 0. The next forward tap then needs
                    // another 6 ticks.
                    if (anim == AnimIds.ids[4][1]) {
                        invincible = 1;
                        if (hasFlag(Actor.ANIM_END)) {
                            invincible = 0;
                            stateTimer = 0;
                            setAnim(AnimIds.ids[4][0]);
                        }
                    }
                    break;
                case 5:
                    // checkEnvironment runs first. If it attached the actor somewhere, air control
                    // and the animation chain are skipped this tick.
                    if (!checkEnvironment()) {
                        if (Keys.pressed(directionKey(false))) {
                            turnAround();
                        }
                        // Left and right set the horizontal speed to 3072 (12 pixels per tick)
                        // instead of adding to it, so air control takes effect at once.
                        if (Keys.pressed(4)) {
                            velX = -3072;
                        }
                        if (Keys.pressed(8)) {
                            velX = 3072;
                        }
                        // A ledge grab needs velY below fallLimit << 9, which is 2*fallLimit
                        // pixels per tick, and must not come within 5 ticks of leaving state 13.
                        if (Actor.canGrabLedge && (prevState != 13 || stateTimer > 5) && velY < TileMap.fallLimit << 9) {
                            posX = Actor.grabX;
                            posY = Actor.grabY;
                            changeState(13);
                            setAnim(AnimIds.ids[13][0]);
                            break;
                        }
                        // Anim chains: 5[0] to 5[1] to 5[2] with flag 1073743872 set, otherwise
                        // 5[0] to 5[3] to 5[4]; also 5[8] to 5[9] to 5[10]. Flag 1090519040 is
                        // cleared on entering the last link, and 5[4], 5[11] and 5[10] land in
                        // state 7.
                        if (anim == AnimIds.ids[5][0]) {
                            if (hasFlag(Actor.ANIM_END)) {
                                if (hasFlag(1073743872)) {
                                    setAnim(AnimIds.ids[5][1]);
                                } else {
                                    setAnim(AnimIds.ids[5][3]);
                                }
                            }
                        } else if (anim == AnimIds.ids[5][1]) {
                            if (hasFlag(Actor.ANIM_END)) {
                                clearFlag(1090519040);
                                setAnim(AnimIds.ids[5][2]);
                            }
                        } else if (anim == AnimIds.ids[5][3]) {
                            if (hasFlag(Actor.ANIM_END)) {
                                clearFlag(1090519040);
                                setAnim(AnimIds.ids[5][4]);
                            }
                        } else if (anim == AnimIds.ids[5][4] || anim == AnimIds.ids[5][11]) {
                            if (Actor.onGround) {
                                changeState(7);
                                setAnim(AnimIds.ids[7][0]);
                            }
                        } else if (anim == AnimIds.ids[5][8]) {
                            if (hasFlag(Actor.ANIM_END)) {
                                setAnim(AnimIds.ids[5][9]);
                            }
                        } else if (anim == AnimIds.ids[5][9]) {
                            if (hasFlag(Actor.ANIM_END)) {
                                clearFlag(1090519040);
                                setAnim(AnimIds.ids[5][10]);
                            }
                        } else if (anim == AnimIds.ids[5][10] && Actor.onGround) {
                            changeState(7);
                            setAnim(AnimIds.ids[7][0]);
                        }
                        // A second, separate chain: 5[5] to 5[6] to 5[7]. Landing from 5[7] plays
                        // anim 7[1] instead of 7[0].
                        if (anim == AnimIds.ids[5][5]) {
                            if (hasFlag(Actor.ANIM_END)) {
                                setAnim(AnimIds.ids[5][6]);
                            }
                        } else if (anim == AnimIds.ids[5][6]) {
                            if (hasFlag(Actor.ANIM_END)) {
                                clearFlag(1090519040);
                                setAnim(AnimIds.ids[5][7]);
                            }
                        } else if (anim == AnimIds.ids[5][7] && Actor.onGround) {
                            changeState(7);
                            setAnim(AnimIds.ids[7][1]);
                        }
                    }
                    break;
                case 6:
                    // The vine grab raises posY by the box height (bounds[3] minus bounds[1]).
                    // Setting pendingFlags[0] makes updateVineClimb treat its first tick as an
                    // animation end.
                    if (Actor.canGrabClimb) {
                        changeState(28);
                        setFlag(1342177280);
                        pendingFlags[0] = 1;
                        setAnim(AnimIds.ids[28][0]);
                        posX = Actor.grabX;
                        posY = Actor.grabY - (bounds[3] - bounds[1] << 8);
                        break;
                    }
                    if (!checkEnvironment() && Actor.onGround) {
                        changeState(7);
                        setAnim(AnimIds.ids[7][0]);
                    }
                    break;
                case 7:
                    if (!Actor.onGround) {
                        changeState(6);
                        setAnim(AnimIds.ids[6][0]);
                    } else if (hasFlag(Actor.ANIM_END)) {
                        returnToIdle();
                    }
                    break;
                case 8:
                case 9:
                    // The finisher animations 8[7], 8[8] and 8[9] go back to state 0 when they
                    // end.
                    if ((anim == AnimIds.ids[8][7] || anim == AnimIds.ids[8][8] || anim == AnimIds.ids[8][9]) && hasFlag(Actor.ANIM_END)) {
                        changeState(0);
                        setAnim(AnimIds.ids[0][0]);
                    }
                    if (!Actor.onGround && hasFlag(Actor.ANIM_END)) {
                        changeState(6);
                        setAnim(AnimIds.ids[6][0]);
                        break;
                    }
                    // Hits are checked every tick. At the animation end advanceCombo either starts
                    // the next step or the state returns to 0. Clearing flag 1073807360 afterwards
                    // means each later step needs a new hit from attackCheck.
                    attackCheck(17);
                    if (hasFlag(Actor.ANIM_END)) {
                        if (!advanceCombo()) {
                            changeState(0);
                            setAnim(AnimIds.ids[0][0]);
                        }
                        clearFlag(1073807360);
                    }
                    break;
                case 10:
                    // Key 16 costs 20 hp. With comboCount 0, hp must be above 20, so hp 20 is
                    // refused; with comboCount positive, exactly 20 is enough.
                    if (Keys.pressed(16) && (stats[4] >= 20 && comboCount > 0 || stats[4] > 20 && comboCount == 0)) {
                        changeState(8);
                        setAnim(AnimIds.ids[8][8]);
                        stats[4] -= 20;
                        break;
                    }
                    // At the end, the hit reaction returns to state 0 or 4 if that was prevState,
                    // otherwise to returnToIdle.
                    if (hasFlag(Actor.ANIM_END)) {
                        clearFlag(1509949440);
                        if (prevState == 0) {
                            changeState(prevState);
                            setAnim(AnimIds.ids[0][0]);
                            break;
                        }
                        if (prevState == 4) {
                            changeState(prevState);
                            setAnim(AnimIds.ids[4][0]);
                            break;
                        }
                        returnToIdle();
                    }
                    break;
                case 11:
                    // Death plays 11[0], then 11[1]. Only the end of the second animation ends the
                    // level and switches World to GAME_OVER.
                    if (anim == AnimIds.ids[11][0]) {
                        if (hasFlag(Actor.ANIM_END)) {
                            setAnim(AnimIds.ids[11][1]);
                        }
                        break;
                    }
                    if (hasFlag(Actor.ANIM_END)) {
                        World.endLevel();
                        World.gameOverScreen.setActive(false);
                        World.setState(World.GAME_OVER);
                    }
                    break;
                case 12:
                    // Anim 12[1], entered from hanging, leads into state 13. Anim 12[0], the climb
                    // up from state 13, finishes through returnToIdle.
                    if (anim == AnimIds.ids[12][1]) {
                        if (hasFlag(Actor.ANIM_END)) {
                            changeState(13);
                            setFacing(getFacing());
                            setAnim(AnimIds.ids[13][0]);
                        }
                        break;
                    }
                    if (anim == AnimIds.ids[12][0] && hasFlag(Actor.ANIM_END)) {
                        returnToIdle();
                    }
                    break;
                case 13:
                    // While hanging, up climbs (12[0]) and down drops into state 6 with no
                    // horizontal speed. Anim 13[1] also drops after 30 ticks in the state.
                    if (Keys.pressed(1)) {
                        changeState(12);
                        setAnim(AnimIds.ids[12][0]);
                        setFlag(1107296256);
                        break;
                    }
                    if (Keys.pressed(2)) {
                        changeState(6);
                        playAnim(AnimIds.ids[6][0], 8, 1);
                        velX = 0;
                        break;
                    }
                    if (anim == AnimIds.ids[13][3]) {
                        if (hasFlag(Actor.ANIM_END)) {
                            setAnim(AnimIds.ids[13][0]);
                        }
                        break;
                    }
                    if (anim == AnimIds.ids[13][1]) {
                        if (stateTimer >= 30) {
                            changeState(6);
                            playAnim(AnimIds.ids[6][0], 8, 1);
                            velX = 0;
                        }
                        break;
                    }
                    if (anim == AnimIds.ids[13][2] && hasFlag(Actor.ANIM_END)) {
                        setAnim(AnimIds.ids[13][0]);
                    }
                    break;
                case 14:
                    // 14[0]: up enters state 16 and a reachable ledge enters state 13. Holding
                    // forward keeps it playing until its end; otherwise 14[1] follows, which lands
                    // in state 7 or enters state 16 on up.
                    if (anim == AnimIds.ids[14][0]) {
                        if (Keys.pressed(1)) {
                            changeState(16);
                            playAnim(AnimIds.ids[16][0], 8, -1);
                            break;
                        }
                        if (Actor.canGrabLedge) {
                            posX = Actor.grabX;
                            posY = Actor.grabY;
                            changeState(13);
                            setAnim(AnimIds.ids[13][0]);
                            break;
                        }
                        if (Keys.held(directionKey(true)) && !hasFlag(Actor.ANIM_END)) {
                            break;
                        }
                        setFlag(1107296256);
                        setAnim(AnimIds.ids[14][1]);
                        break;
                    }
                    if (anim == AnimIds.ids[14][1]) {
                        if (Keys.pressed(1)) {
                            changeState(16);
                            playAnim(AnimIds.ids[16][0], 8, -1);
                            break;
                        }
                        if (Actor.onGround) {
                            changeState(7);
                            playAnim(AnimIds.ids[7][0], 8, -1);
                        }
                        break;
                    }
                    // When anim 14[2] ends, the actor goes to state 5 and turns around.
                    if (anim == AnimIds.ids[14][2] && hasFlag(Actor.ANIM_END)) {
                        changeState(5);
                        playAnim(AnimIds.ids[5][1], 8, -1);
                        turnAround();
                    }
                    break;
                case 15:
                    changeState(6);
                    setAnim(AnimIds.ids[6][0]);
                    break;
                case 16:
                    updateGrab();
                    break;
                case 19:
                    System.out.println("m_y111111111111111111111111============================" + posY);
                    getBox(1, Actor.tmpBox);
                    // Clamps the box of the next position (posX plus velX) between minX and maxX,
                    // using the left edge tmpBox[0] and the right edge tmpBox[2]. Touching a limit
                    // stops velX.
                    if (posX + velX + (Actor.tmpBox[0] << 8) < minX) {
                        posX = minX - (Actor.tmpBox[0] << 8);
                        velX = 0;
                    } else if (posX + velX + (Actor.tmpBox[2] << 8) > maxX) {
                        posX = maxX - (Actor.tmpBox[2] << 8);
                        velX = 0;
                    }
                    posY = attachY;
                    // Any ending animation falls back to 19[1]. The chain below then picks 19[0]
                    // for movement, 19[3] for an attack, or a drop on down or lost anchor.
                    if (hasFlag(Actor.ANIM_END)) {
                        setAnim(AnimIds.ids[19][1]);
                    }
                    if (anim == AnimIds.ids[19][1]) {
                        if (Keys.pressed(directionKey(true)) || Keys.held(directionKey(true))) {
                            setAnim(AnimIds.ids[19][0]);
                        } else if (Keys.pressed(directionKey(false)) || Keys.held(directionKey(false))) {
                            turnAround();
                            setAnim(AnimIds.ids[19][0]);
                        } else if (Keys.pressed(16384)) {
                            setAnim(AnimIds.ids[19][3]);
                        } else if (Keys.pressed(2) || !hasAnchor) {
                            changeState(6);
                            playAnim(AnimIds.ids[6][0], -1, 1);
                        }
                    } else if (anim == AnimIds.ids[19][0]) {
                        if (!Keys.held(directionKey(true)) && !Keys.held(directionKey(false))) {
                            setAnim(AnimIds.ids[19][1]);
                        } else if (Keys.pressed(16384)) {
                            setAnim(AnimIds.ids[19][3]);
                        }
                    } else if (anim == AnimIds.ids[19][3]) {
                        attackCheck(10);
                        if (hasFlag(Actor.ANIM_END)) {
                            setAnim(AnimIds.ids[19][1]);
                        }
                    } else if (anim == AnimIds.ids[19][2] && hasFlag(Actor.ANIM_END)) {
                        setAnim(AnimIds.ids[19][1]);
                    }
                    break;
                case 20:
                    // While attached in state 20, hits are checked every tick. Up starts state 5
                    // with anim 5[1]; a ladder or moveMode 4 drops into state 6.
                    attackCheck(20);
                    if (Keys.pressed(1)) {
                        changeState(5);
                        playAnim(AnimIds.ids[5][1], 0, 1);
                        setFlag(1107296256);
                    } else if (Actor.onLadder || moveMode == 4) {
                        changeState(6);
                        playAnim(AnimIds.ids[6][0], 8, 3);
                    }
                    break;
                case 23:
                    // Up with a ledge in reach starts the climb (state 12, anim 12[0]) from any
                    // animation of state 23.
                    if (Actor.canGrabLedge && (Keys.pressed(1) || Keys.held(1))) {
                        posX = Actor.grabX;
                        posY = Actor.grabY;
                        changeState(12);
                        setAnim(AnimIds.ids[12][0]);
                        setFlag(1107296256);
                    }
                    if (anim == AnimIds.ids[23][0] && hasFlag(Actor.ANIM_END)) {
                        setAnim(AnimIds.ids[23][1]);
                    }
                    if (anim == AnimIds.ids[23][1]) {
                        if (Keys.pressed(1)) {
                            setAnim(AnimIds.ids[23][2]);
                        }
                        if (Keys.pressed(2)) {
                            setAnim(AnimIds.ids[23][3]);
                        }
                    } else if (anim == AnimIds.ids[23][2]) {
                        // In 23[2], velY is set to 0 while the up key stays held and getAbsBox(1)
                        // reports a negative value at index 3. In 23[3], that value turning
                        // positive drops into state 6.
                        if (!Keys.held(1)) {
                            setAnim(AnimIds.ids[23][1]);
                        } else {
                            getAbsBox(1, Actor.tmpBox);
                            if (Actor.tmpBox[3] < 0) {
                                velY = 0;
                            }
                        }
                    } else if (anim == AnimIds.ids[23][3]) {
                        if (!Keys.held(2)) {
                            setAnim(AnimIds.ids[23][1]);
                        }
                        getAbsBox(1, Actor.tmpBox);
                        if (Actor.tmpBox[3] > 0) {
                            changeState(6);
                            playAnim(AnimIds.ids[6][0], -1, 1);
                        }
                    } else if (anim == 11) {
                        getAbsBox(0, Actor.tmpBox);
                        changeState(8);
                        setAnim(AnimIds.ids[36][1]);
                    }
                    break;
                case 24:
                    // A push or rope animation goes back to 24[0] once it has ended and its own
                    // key is released.
                    if (hasFlag(Actor.ANIM_END) && (anim == AnimIds.ids[24][1] && !Keys.held(4)
                            || anim == AnimIds.ids[24][2] && !Keys.held(8)
                            || anim == AnimIds.ids[24][4] && !Keys.held(2)
                            || anim == AnimIds.ids[24][3] && !Keys.held(1))) {
                        setAnim(AnimIds.ids[24][0]);
                    }
                    // Key 16384 lets go of the rope into state 5. Flag 0x1000000 is set and 0x20
                    // cleared again, the reverse of what changeState(24) does.
                    if (Keys.pressed(16384)) {
                        changeState(5);
                        playAnim(AnimIds.ids[5][1], 0, 1);
                        setFlag(1107296256);
                        flags |= 0x1000000;
                        flags &= ~0x20;
                        break;
                    }
                    // ropeLength is the swing radius in pixels, shifted by 8 before the cos/sin
                    // below. Up shortens it by 2 per tick, down to 5. Down lengthens it by 5 per
                    // tick and drops the actor once it reaches maxRopeLength.
                    if (canSteer && (Keys.pressed(1) || Keys.held(1))) {
                        ropeLength -= 2;
                        if (ropeLength < 5) {
                            ropeLength = 5;
                        }
                        if (anim != AnimIds.ids[24][3]) {
                            setAnim(AnimIds.ids[24][3]);
                            clearFlag(1107296256);
                        }
                    }
                    if (canSteer && (Keys.pressed(2) || Keys.held(2))) {
                        ropeLength += 5;
                        if (anim != AnimIds.ids[24][4]) {
                            setAnim(AnimIds.ids[24][4]);
                            clearFlag(1107296256);
                        }
                        if (ropeLength >= maxRopeLength) {
                            changeState(6);
                            playAnim(AnimIds.ids[6][0], -1, 3);
                            flags |= 0x1000000;
                            flags &= ~0x20;
                            break;
                        }
                    }
                    // A left push from rest starts a swing with velocity 8. During a swing it adds
                    // half the velocity's size in the negative direction when velocity is 0 or
                    // below, otherwise it adds 4. Example: -10 becomes -15 and 6 becomes 10.
                    // Integer division makes -9 become -13.
                    if (Keys.held(4) && canSwingLeft) {
                        if (anim != AnimIds.ids[24][1]) {
                            setAnim(AnimIds.ids[24][1]);
                            setFlag(1107296256);
                        }
                        if (swingIdle) {
                            swingVelocity = 8;
                            swingIdle = false;
                            swingFacingLeft = true;
                            swingTurned = false;
                            swingAccel = -swingStep;
                        } else if (swingVelocity <= 0) {
                            swingVelocity -= Math.abs(swingVelocity / 2);
                        } else {
                            swingVelocity += 4;
                        }
                        canSwingLeft = false;
                    }
                    // A right push mirrors the left one. From rest it starts at -8 with swingAccel
                    // +swingStep. Otherwise it grows a velocity of 0 or above by half its size, or
                    // subtracts 4.
                    if (Keys.held(8) && canSwingRight) {
                        if (anim != AnimIds.ids[24][2]) {
                            setAnim(AnimIds.ids[24][2]);
                            setFlag(1107296256);
                        }
                        if (swingIdle) {
                            swingVelocity = -8;
                            swingIdle = false;
                            swingFacingLeft = false;
                            swingTurned = false;
                            swingAccel = swingStep;
                        } else if (swingVelocity >= 0) {
                            swingVelocity += Math.abs(swingVelocity / 2);
                        } else {
                            swingVelocity -= 4;
                        }
                        canSwingRight = false;
                    }
                    // updateSwing runs first so the new angle is used. At angle 64 this puts the
                    // actor directly below the anchor, ropeLength pixels down, matching the pose
                    // set by changeState(24).
                    updateSwing();
                    int dx = Geometry.cosMul(ropeLength << 8, swingAngle);
                    int dy = Geometry.sinMul(ropeLength << 8, swingAngle);
                    posX = anchorX + dx;
                    posY = anchorY + dy;
                    break;
                case 26:
                    if (!Actor.onGround) {
                        changeState(6);
                        setAnim(AnimIds.ids[6][0]);
                    } else if (anim == AnimIds.ids[26][1]) {
                        // With left and right up: key 16384 or down lets go of the box, and up
                        // climbs onto it if canClimbBox allows.
                        if (!Keys.held(4) && !Keys.held(8)) {
                            if (Keys.pressed(16384) || Keys.pressed(2)) {
                                relativeActor.velX = 0;
                                // Letting go steps 4 pixels away from the box, on the side given
                                // by the FACE_LEFT flag.
                                posX += hasFlag(Actor.FACE_LEFT) ? 1024 : -1024;
                                changeState(0);
                                setAnim(AnimIds.ids[0][0]);
                            } else if (Keys.held(1) && canClimbBox()) {
                                posX = Actor.climbX;
                                posY = Actor.climbY;
                                changeState(27);
                                setFlag(1107296256);
                                setAnim(AnimIds.ids[27][0]);
                            }
                        } else {
                            // Holding the key toward the box side plays 26[2]. Holding the key
                            // away from it plays 26[3], but only when canMoveFreely allows.
                            // followBox then keeps the actor flush and passes velX to the box.
                            boolean leftHeld = Keys.held(4);
                            if (leftHeld && posX > relativeActor.posX || !leftHeld && posX < relativeActor.posX) {
                                setAnim(AnimIds.ids[26][2]);
                            } else {
                                if (!canMoveFreely()) {
                                    break;
                                }
                                setAnim(AnimIds.ids[26][3]);
                            }
                            followBox();
                        }
                    } else if (anim == AnimIds.ids[26][0]) {
                        if (Keys.held(4) || Keys.held(8)) {
                            boolean leftHeld = Keys.held(4);
                            if (leftHeld && posX > relativeActor.posX || !leftHeld && posX < relativeActor.posX) {
                                setAnim(AnimIds.ids[26][2]);
                            } else {
                                if (!canMoveFreely()) {
                                    break;
                                }
                                setAnim(AnimIds.ids[26][3]);
                            }
                            followBox();
                        } else if (Keys.held(1) && canClimbBox()) {
                            posX = Actor.climbX;
                            posY = Actor.climbY;
                            changeState(27);
                            setFlag(1107296256);
                            setAnim(AnimIds.ids[27][0]);
                        }
                    } else if (anim == AnimIds.ids[26][2]) {
                        followBox();
                        // 26[2] stops (anim 26[0], box velX 0) once velX is 0 or the key matching
                        // the facing is released.
                        if (relativeActor != null && (velX == 0
                                || anim == AnimIds.ids[26][2]
                                && (getFacing() == -1 && !Keys.held(4) || getFacing() == 1 && !Keys.held(8)))) {
                            setAnim(AnimIds.ids[26][0]);
                            relativeActor.velX = 0;
                        }
                    } else if (anim == AnimIds.ids[26][3]) {
                        // 26[3] stops (anim 26[1], box velX 0) once the key opposite the facing is
                        // released or pushing becomes blocked.
                        if (anim == AnimIds.ids[26][3] && (getFacing() == 1 && !Keys.held(4) || getFacing() == -1 && !Keys.held(8) || !canMoveFreely())) {
                            setAnim(AnimIds.ids[26][1]);
                            relativeActor.velX = 0;
                        }
                    }
                    break;
                case 27:
                    updateBoxClimb();
                    break;
                case 28:
                    updateVineClimb();
                    break;
                case 29:
                    attackCheck(10);
                    if (hasFlag(Actor.ANIM_END)) {
                        changeState(0);
                        setAnim(AnimIds.ids[0][0]);
                        clearFlag(1073807360);
                    }
                    break;
                case 30:
                    // stateTimer gets elapsedTicks() on top of the per-tick increment at the start
                    // of updatePlayer, so state 30 timings count faster.
                    stateTimer += elapsedTicks();
                    if (anim == AnimIds.ids[30][4]) {
                        // 30[4]: an up tap with no ceiling overhead triggers a World event and
                        // plays 30[5]. Otherwise the actor drops once World reports the event
                        // done.
                        if (Keys.tapped(1) && !Actor.hitCeiling) {
                            setAnim(AnimIds.ids[30][5]);
                            World.triggerEvent();
                            posY = attachY;
                        } else if (World.isEventDone()) {
                            changeState(6);
                            playAnim(AnimIds.ids[6][0], -1, 1);
                        }
                    } else if (anim == AnimIds.ids[30][5]) {
                        if (hasFlag(Actor.ANIM_END)) {
                            setAnim(AnimIds.ids[30][7]);
                        }
                    } else if (anim == AnimIds.ids[30][0]) {
                        if (Keys.pressed(directionKey(true)) || Keys.held(directionKey(true))) {
                            setAnim(AnimIds.ids[30][1]);
                        } else if (Keys.pressed(directionKey(false))) {
                            turnAround();
                        } else if (Keys.pressed(2) || !hasAnchor) {
                            changeState(6);
                            playAnim(AnimIds.ids[6][0], -1, 1);
                        }
                    } else if (anim == AnimIds.ids[30][1]) {
                        if (!hasAnchor) {
                            changeState(6);
                            playAnim(AnimIds.ids[6][0], -1, 1);
                        } else if (!Keys.held(directionKey(true))) {
                            setAnim(AnimIds.ids[30][0]);
                        }
                    } else if (anim == AnimIds.ids[30][6]) {
                        if (hasFlag(Actor.ANIM_END)) {
                            setAnim(AnimIds.ids[30][7]);
                        }
                    } else if (anim == AnimIds.ids[30][7]) {
                        // 30[7]: forward moves along (30[8]), back turns, down plays 30[9] one
                        // pixel lower (attachY + 256), and up jumps into state 5.
                        if (Keys.pressed(directionKey(true)) || Keys.held(directionKey(true))) {
                            setAnim(AnimIds.ids[30][8]);
                        } else if (Keys.pressed(directionKey(false))) {
                            turnAround();
                        } else if (Keys.pressed(2) || Keys.held(2)) {
                            setAnim(AnimIds.ids[30][9]);
                            posY = attachY + 256;
                        } else if (Keys.pressed(1)) {
                            changeState(5);
                            setAnim(AnimIds.ids[5][0]);
                            setFlag(1107296256);
                        }
                    } else if (anim == AnimIds.ids[30][8]) {
                        // While moving in 30[8], anchorReleased returns to state 1 and losing the
                        // anchor drops into state 6.
                        if (Actor.anchorReleased) {
                            changeState(1);
                            setAnim(AnimIds.ids[1][0]);
                            clearFlag(1107296256);
                        } else if (!hasAnchor) {
                            changeState(6);
                            playAnim(AnimIds.ids[6][0], -1, 1);
                        } else if (!Keys.held(directionKey(true))) {
                            setAnim(AnimIds.ids[30][7]);
                        }
                    } else if (anim == AnimIds.ids[30][2]) {
                        if (hasFlag(Actor.ANIM_END)) {
                            setAnim(AnimIds.ids[30][7]);
                        }
                    } else if (anim == AnimIds.ids[30][9]) {
                        if (hasFlag(Actor.ANIM_END)) {
                            setAnim(AnimIds.ids[30][0]);
                        }
                    } else if (anim == AnimIds.ids[30][10]) {
                        if (hasFlag(Actor.ANIM_END)) {
                            setAnim(AnimIds.ids[30][7]);
                        }
                    } else if (anim == AnimIds.ids[30][3] && hasFlag(Actor.ANIM_END)) {
                        setAnim(AnimIds.ids[30][0]);
                    }
                    break;
                case 34:
                    if (anim == AnimIds.ids[34][0] && hasFlag(Actor.ANIM_END)) {
                        setAnim(AnimIds.ids[34][1]);
                    }
                    // State 34 behaves like state 0 with fewer options: up returns to state 0,
                    // forward starts state 1, back turns around.
                    if (!Actor.onGround) {
                        changeState(6);
                        setAnim(AnimIds.ids[6][0]);
                        break;
                    }
                    if (!Keys.pressed(directionKey(false)) && !Keys.held(directionKey(false))) {
                        if (Keys.pressed(1)) {
                            changeState(0);
                            setAnim(AnimIds.ids[0][0]);
                            break;
                        }
                        if (!Keys.held(directionKey(true)) && !Keys.pressed(directionKey(true)) || Actor.onLadder) {
                            // Without up or a left tap, or under a ceiling, the actor stays in
                            // state 34. On a ladder or rope it turns and moves to its current
                            // pixel position before returning to state 0.
                            if (!Keys.pressed(1) && !Keys.tapped(4) || Actor.hitCeiling) {
                                break;
                            }
                            if (Actor.onLadder || Actor.onRope) {
                                turnAround();
                                moveTo(posX >> 8, posY >> 8);
                            }
                            changeState(0);
                            setAnim(AnimIds.ids[0][0]);
                            break;
                        }
                        changeState(1);
                        setAnim(AnimIds.ids[1][0]);
                        clearFlag(1107296256);
                        break;
                    }
                    turnAround();
                    break;
                case 35:
                    // State 35 is invincible on every tick and checks for hits. Both end when anim
                    // 35[0] finishes and state 0 resumes.
                    attackCheck(1000);
                    invincible = 1;
                    if (anim == AnimIds.ids[35][0] && hasFlag(Actor.ANIM_END)) {
                        changeState(0);
                        playAnim(AnimIds.ids[0][0], 8, -1);
                        invincible = 0;
                    }
                    break;
                case 36:
                    if (anim == AnimIds.ids[36][0]) {
                        if (hasFlag(Actor.ANIM_END)) {
                            setAnim(AnimIds.ids[36][1]);
                        }
                    } else if (anim == AnimIds.ids[36][1]) {
                        if (Keys.pressed(2) || Keys.held(2)) {
                            setAnim(AnimIds.ids[36][3]);
                        } else if (Keys.pressed(16384)) {
                        }
                    } else if (anim == AnimIds.ids[36][2]) {
                        if (hasFlag(Actor.ANIM_END)) {
                            setAnim(AnimIds.ids[36][1]);
                        }
                    } else if (anim == AnimIds.ids[36][3] && hasFlag(Actor.ANIM_END)) {
                        changeState(0);
                        setAnim(AnimIds.ids[0][0]);
                    }
                    break;
                case 45:
                    if (anim == AnimIds.ids[45][0] && hasFlag(Actor.ANIM_END)) {
                        setAnim(AnimIds.ids[45][1]);
                    }
                    // Respawn waits for World.eventId 11. If isLocked is set, the game ends;
                    // otherwise the actor is moved to spawnX/spawnY, the camera is re-centred, the
                    // World fades back and unpauses, and anim 45[2] plays.
                    if (World.eventId == 11) {
                        if (isLocked) {
                            World.setState(World.GAME_OVER);
                        } else {
                            posX = spawnX;
                            posY = spawnY;
                            refresh();
                            scrollView();
                            World.setFade(1);
                            World.setPaused(false);
                            World.redraw = true;
                            setAnim(AnimIds.ids[45][2]);
                        }
                    }
                    if (anim == AnimIds.ids[45][2] && hasFlag(Actor.ANIM_END)) {
                        changeState(0);
                        setAnim(AnimIds.ids[0][0]);
                        World.setSwitch(0, 12);
                        World.setSwitch(0, 13);
                    }
                    break;
                case 46:
                    if (anim == AnimIds.ids[46][0] && hasFlag(Actor.ANIM_END)) {
                        changeState(0);
                        setAnim(AnimIds.ids[0][0]);
                    }
                    break;
                case 48:
                    updateSkill();
                    break;
                case 49:
                    if (hasFlag(Actor.ANIM_END)) {
                        changeState(0);
                        setAnim(AnimIds.ids[0][0]);
                    }
                    break;
                default:
                    break;
            }

            // These flags are cleared at the end of each processed tick. A true value only lasts
            // until here and must be set again before the next tick reads it.
            hasAnchor = false;
            hasSwingPoint = false;
            inputBlocked = false;
            wasHeld = false;
        }

        primaryEnemy = null;
        secondaryEnemy = null;
    }

    public final void settleCombo() {
        // Pays the streak in tiers. Example streak 137: +500 leaves 37, the 50 tier is skipped,
        // +10 for 37/20, +7 for 37/5, so 517 in total. A tier is skipped when the remaining streak
        // divides it exactly, so a streak of 40 pays nothing.
        int streak = hitStreak;
        if (streak > 100 && streak % 100 > 0) {
            stats[12] += streak / 100 * 500;
            bonusScore += streak / 100 * 500;
            streak %= 100;
            bonusDirty = true;
        }
        if (streak > 50 && streak % 50 > 0) {
            stats[12] += 100;
            streak %= 50;
            bonusScore += 100;
            bonusDirty = true;
        }
        if (streak > 20 && streak % 20 > 0) {
            stats[12] += streak / 20 * 10;
            bonusScore += streak / 20 * 10;
            bonusDirty = true;
        }
        if (streak > 5 && streak % 5 > 0) {
            stats[12] += streak / 5;
            bonusScore += streak / 5;
            bonusDirty = true;
        }

        // Resets the streak state and removes the hit effect, whether or not anything was paid.
        hitTimer = 0;
        hitStreak = 0;
        hitRecent = false;
        removeEffect(hitEffectId);
        clearFlag(1073807360);
    }

    final boolean takeDamage(int hpAmount) {
        // Refused while invincible or already at 0 hp. hp can go below 0, and the reaction to the
        // flag set here runs in the next updatePlayer.
        if (invincible > 0 || stats[4] <= 0) {
            return false;
        }
        stats[4] -= hpAmount;
        setFlag(1074790400);
        return true;
    }

    private void updateSkill() {
        // Anim 48[1] checks for hits until it ends; any other skill animation just plays to its
        // end. Both return to state 0.
        if (anim == AnimIds.ids[48][1]) {
            if (hasFlag(Actor.ANIM_END)) {
                changeState(0);
                setAnim(AnimIds.ids[0][0]);
            } else {
                attackCheck(17);
            }
        } else if (hasFlag(Actor.ANIM_END)) {
            changeState(0);
            setAnim(AnimIds.ids[0][0]);
        }
    }

    private void checkSkillKeys() {
        // Key 32 wins over key 64 when both are pressed in the same tick.
        if (Keys.pressed(32)) {
            changeState(48);
            setAnim(AnimIds.ids[48][0]);
        } else if (Keys.pressed(64)) {
            changeState(48);
            setAnim(AnimIds.ids[48][1]);
        }
    }

    private boolean isComboHit(Actor target) {
        // A target of kind 10 also counts as hit during anim 8[9] on stateTimer 42 or 84, even
        // without box overlap.
        return target.isKind(10) && anim == AnimIds.ids[8][9] && (stateTimer == 42 || stateTimer == 84);
    }

    private void attackCheck(int ticks) {
        // Box 2 is the attack box. A box with zero width or zero height, or a frame that is not an
        // attack frame, deals no damage.
        getAbsBox(2, Actor.tmpBox);
        SpriteSet sprites = World.spriteSets[spriteId];
        if (Actor.tmpBox[0] == Actor.tmpBox[2]) {
            return;
        }
        if (Actor.tmpBox[1] == Actor.tmpBox[3]) {
            return;
        }
        if (!isAttackFrame()) {
            return;
        }
        // The frame's offset is signed by the facing before updateHitBox uses hitInfo.
        hitInfo[2] = (byte) (sprites.frameOffset(anim, frame) * getFacing());
        updateHitBox();
        if (targetMode == 0) {
            // only the enemy on the facing side can be hit
            Actor hit = hasFlag(Actor.FACE_LEFT) ? primaryEnemy : secondaryEnemy;
            if (!hitsActor(hit)) {
                if (!isComboHit(hit)) {
                    return;
                }
            }
            // Each hit sets flag 1073807360, which advanceCombo needs, adds one to the streak and
            // restarts hitTimer. A target at 0 hp or below afterwards adds one to
            // World.counters[3].
            setFlag(1073807360);
            hitStreak++;
            hitTimer = 0;
            hitRecent = true;
            hit.setFlag(Actor.WAS_HIT);
            dealDamage(hit);
            if (hit.stats[4] <= 0) {
                World.counters[3]++;
            }
            onHitLanded();
            return;
        }
        // Walks the World's active list through nextActive until -1. A target must be in a group
        // with bit 1 set in actorFlags, have hp above 0 and be HITTABLE.
        for (int n = World.firstActive; n != -1; n = World.nextActive[n]) {
            Actor target = World.actors[n];
            if ((World.actorFlags[target.groupId] & 1) != 0 && target.stats[4] > 0 && target.hasFlag(Actor.HITTABLE)) {
                if (hitsActor(target) || isComboHit(target)) {
                    setFlag(1073807360);
                    hitStreak++;
                    hitTimer = 0;
                    hitRecent = true;
                    removeEffect(hitEffectId);
                    // The hit effect is drawn relative to the camera: 190 pixels right of camX, at
                    // camY.
                    hitEffectId = addEffect(World.effectSprites[28], (short) 0, World.camX + 240 - 50, World.camY, 40, 110, true,
                            (byte) 1, 72);
                    target.setFlag(Actor.WAS_HIT);
                    dealDamage(target);
                    if (target.stats[4] <= 0) {
                        World.counters[3]++;
                    }
                    onHitLanded();
                }
            }
        }
    }

    final void updateSwing() {
        if (swingIdle) {
            return;
        }
        // Reversal: once velocity is 0 or points against the travel direction, the direction
        // flips, velocity becomes 0 and both pushes are allowed again.
        if (!swingFacingLeft && swingVelocity >= 0 || swingFacingLeft && swingVelocity <= 0) {
            swingFacingLeft = !swingFacingLeft;
            swingVelocity = 0;
            swingTurned = true;
            canSwingRight = true;
            canSwingLeft = true;
        } else if (swingFacingLeft && swingAngle >= 64 || !swingFacingLeft && swingAngle <= 64) {
            if (swingTurned) {
                if (Math.abs(swingVelocity) <= 2) {
                    swingIdle = true;
                    swingVelocity = 0;
                    if (state == 24) {
                        posX = anchorX;
                    }
                    canSwingRight = true;
                    canSwingLeft = true;
                    return;
                }
                swingAccel = -swingAccel;
                swingTurned = false;
                swingAngle = 64;
            }
        }
        // Example with accel 2 and maxSwing 15: velocity 14 becomes 16, then is clamped to 15.
        swingVelocity += swingAccel;
        if (Math.abs(swingVelocity) >= maxSwing) {
            swingVelocity = swingVelocity > 0 ? maxSwing : -maxSwing;
        }

        swingAngle += swingVelocity;
        // The angle stays between 0 and 128. Hitting 0 also skips the rest of the update.
        if (swingAngle < 0) {
            swingAngle = 0;
            return;
        }
        if (swingAngle > 128) {
            swingAngle = 128;
        }
    }

    /**
     * Checks attachments in a fixed priority: anchor (by moveMode), swing point, ledge, then
     * ladder jump-off. Returns true when it changed state, so the caller skips its own handling.
     * Each check of the form prevState != X || stateTimer > N stops the actor grabbing again,
     * within 3 or 5 ticks, what it just left.
     */
    private boolean checkEnvironment() {
        if (hasAnchor) {
            // Mode 0 enters state 19 with posY on attachY and posX clamped between minX and maxX.
            // This is blocked for 3 ticks after leaving state 19.
            if (moveMode == 0 && (prevState != 19 || stateTimer > 3)) {
                System.out.println("m_y============================" + posY);
                posY = attachY;
                if (posX < minX) {
                    posX = minX;
                } else if (posX > maxX) {
                    posX = maxX;
                }
                changeState(19);
                setAnim(AnimIds.ids[19][1]);
            } else if (moveMode == 2 && (prevState != 20 || stateTimer > 3)) {
                posX = attachX;
                posY = attachY;
                setFacing(facing);
                changeState(20);
                setAnim(AnimIds.ids[20][0]);
            } else if (moveMode == 1 && (prevState != 18 || stateTimer > 3)) {
                posX = attachX;
                changeState(18);
                playAnim(AnimIds.ids[18][1], -1, 1);
                if (posY < minY) {
                    posY = minY;
                }
            } else if (moveMode == 3 && (prevState != 30 || stateTimer > 5)) {
                posY = attachY + 256;
                changeState(30);
                if (posX < minX) {
                    posX = minX;
                } else if (posX > maxX) {
                    posX = maxX;
                }
                if (velY - accelY >= 0) {
                    setAnim(AnimIds.ids[30][4]);
                    World.spawnParticles(false, (posX >> 8) - 30, posY >> 8, 0, 1, 35, 6, 34, 5, 255, 2, 2, 1);
                } else {
                    setAnim(AnimIds.ids[30][0]);
                }
            }
            // Any anchor returns true, even if no mode branch applied, so the caller skips its own
            // handling that tick.
            clearFlag(1107296256);
            return true;
        }

        if (hasSwingPoint && (prevState != 24 || stateTimer > 5)) {
            playAnim(AnimIds.ids[24][0], -1, 1);
            changeState(24);
            clearFlag(1107296256);
            return true;
        }

        // Coming from state 0, the ledge grab plays anim 13[3], which leads into 13[0]; other
        // states start at 13[0].
        if (Actor.canGrabLedge && (prevState != 13 || stateTimer > 5)) {
            posX = Actor.grabX;
            posY = Actor.grabY;
            if (prevState == 0) {
                changeState(13);
                setAnim(AnimIds.ids[13][3]);
            } else {
                changeState(13);
                setAnim(AnimIds.ids[13][0]);
            }
            return true;
        }

        // A ladder stops horizontal motion. Jumping off needs canJumpOff and either up or flag
        // 1074003968. With up, the actor also steps 8 pixels and gets 15 pixels per tick along its
        // facing.
        if (Actor.onLadder) {
            velX = 0;
            if ((Keys.pressed(1) || hasFlag(1074003968)) && Actor.canJumpOff) {
                changeState(16);
                setAnim(AnimIds.ids[16][0]);
                playAnim(34, 8, -1);
                if (Keys.pressed(1)) {
                    if (getFacing() == 1) {
                        posX += 2048;
                    } else {
                        posX -= 2048;
                    }
                    velX = getFacing() == 1 ? 3840 : -3840;
                }
                return true;
            }
        }

        // A ceiling cancels upward speed only, and the method still returns false.
        if (Actor.hitCeiling && velY < 0) {
            velY = 0;
        }
        return false;
    }

    private void updateGrab() {
        // When the grab animation ends, the actor jumps away: state 5, turned around, at 3840 (15
        // pixels per tick) in its new facing.
        if (anim == AnimIds.ids[16][0]) {
            if (hasFlag(Actor.ANIM_END)) {
                changeState(5);
                playAnim(AnimIds.ids[5][1], 8, -1);
                turnAround();
                velX = getFacing() == 1 ? 3840 : -3840;
            }
        }
    }

    private void updateBoxClimb() {
        // syncPosition runs before returning to state 0, so the climb's final position is
        // committed first.
        if (anim == AnimIds.ids[27][0] && hasFlag(Actor.ANIM_END)) {
            clearFlag(1107296256);
            syncPosition();
            changeState(0);
            playAnim(AnimIds.ids[0][0], 8, 3);
            clearFlag(1107296256);
        }
    }

    private void updateVineClimb() {
        if (anim == AnimIds.ids[28][0]) {
            // Pressed or held count alike for all four directions while climbing.
            boolean upHeld = Keys.held(1) | Keys.pressed(1);
            boolean downHeld = Keys.held(2) | Keys.pressed(2);
            boolean leftHeld = Keys.held(4) | Keys.pressed(4);
            boolean rightHeld = Keys.held(8) | Keys.pressed(8);

            // Climbing up past the vine's top snaps posY to the last pixel row of the tile holding
            // the box top, then plays 28[2]. Example: top 37 gives tile 2, row 32+15 = 47, stored
            // as 47 << 8.
            if (velY < 0 && !Actor.canGrabClimb && !Actor.hitCeiling) {
                getAbsBox(1, Actor.tmpBox);
                posY = (Actor.tmpBox[1] / 16 << 4) + 16 - 1 << 8;
                clearFlag(1241513984);
                setAnim(AnimIds.ids[28][2]);
                return;
            } else if (velY > 0 && Actor.onGround) {
                downHeld = true;
                setFlag(Actor.ANIM_END);
            } else {
                // Moving down with no vine to hold drops into state 6.
                if (velY > 0 && !Actor.canGrabClimb) {
                    changeState(6);
                    playAnim(AnimIds.ids[6][0], -1, 1);
                }
            }

            clearFlag(1342177280);
            // A down tap starts the slide 28[4], which checks hits until the ground or the vine's
            // end.
            if (Keys.tapped(2)) {
                clearFlag(1509949440);
                setAnim(AnimIds.ids[28][4]);
                return;
            }

            // The attack key plays 28[3] only when findTarget returns a target with hp above 0.
            if (Keys.pressed(16384)) {
                getBox(1, Actor.tmpBox);
                Actor target;
                if ((target = findTarget(-1, 1, 20, 0, -1)) != null && target.stats[4] > 0) {
                    setAnim(AnimIds.ids[28][3]);
                }
            }

            // Entering 28[0] sets pendingFlags[0]. That carries a set of flag ANIM_END into the
            // first tick here, so input is read at once.
            if (pendingFlags[0] == 1) {
                setFlag(Actor.ANIM_END);
                pendingFlags[0] = 0;
            }

            // Input is acted on only at an animation end, so each climbing step plays out before
            // the next starts.
            if (!hasFlag(Actor.ANIM_END)) {
                return;
            }

            // Up or down starts a step unless velY points the other way. frame 0 clears flag
            // 1207959552 and any other frame sets it; 28[1] and 28[2] read it later. Climbing
            // speed is 1024 (4 pixels per tick).
            if ((upHeld && velY <= 0) || (downHeld && velY >= 0)) {
                if (!upHeld || !Actor.hitCeiling) {
                    if (frame == 0) {
                        setFlag(1107296256);
                        clearFlag(1207959552);
                        setAnim(AnimIds.ids[28][0]);
                    } else {
                        setFlag(1107296256);
                        setFlag(1207959552);
                        setAnim(AnimIds.ids[28][0]);
                    }
                    velY = upHeld ? -1024 : 1024;
                }

                // Down on the ground snaps posY to the last pixel row of the tile under the box
                // bottom and plays 28[1].
                if (downHeld) {
                    if (Actor.onGround) {
                        getAbsBox(1, Actor.tmpBox);
                        posY = (Actor.tmpBox[3] / 16 << 4) + 16 - 1 << 8;
                        clearFlag(1241513984);
                        setFlag(1107296256);
                        setAnim(AnimIds.ids[28][1]);
                        return;
                    }
                } else if (upHeld && !Actor.canGrabClimb && !Actor.hitCeiling) {
                    getAbsBox(1, Actor.tmpBox);
                    posY = (Actor.tmpBox[1] / 16 << 4) + 16 - 1 << 8;
                    clearFlag(1241513984);
                    setAnim(AnimIds.ids[28][2]);
                    return;
                }
            } else {
                // Left or right sets the facing and plays 28[5], which lets go of the vine when it
                // ends.
                if (leftHeld || rightHeld) {
                    if (leftHeld) {
                        setFacing(-1);
                        clearFlag(1509949440);
                        setAnim(AnimIds.ids[28][5]);
                    } else {
                        clearFlag(1509949440);
                        setFacing(1);
                        setAnim(AnimIds.ids[28][5]);
                    }
                    return;
                }
                // With no key held, the actor hangs still: queuedAnim -1 and velY 0.
                queuedAnim = -1;
                velY = 0;
            }
        } else if (anim == AnimIds.ids[28][1]) {
            // After 28[1], a set flag 1207959552 returns to climbing, moved up by bounds[3]+1
            // pixels. Without it the actor goes idle.
            if (hasFlag(Actor.ANIM_END)) {
                clearFlag(1107296256);
                if (hasFlag(1207959552)) {
                    clearFlag(1207959552);
                    setFlag(1342177280);
                    setAnim(AnimIds.ids[28][0]);
                    posY -= bounds[3] + 1 << 8;
                    pendingFlags[0] = 1;
                } else {
                    changeState(0);
                    setAnim(AnimIds.ids[0][0]);
                }
            }
        } else if (anim == AnimIds.ids[28][2]) {
            // After 28[2], a set flag 1207959552 resumes climbing with the same pendingFlags
            // trick. Otherwise the actor goes idle.
            if (hasFlag(1207959552)) {
                if (hasFlag(Actor.ANIM_END)) {
                    setFlag(1342177280);
                    pendingFlags[0] = 1;
                    setAnim(AnimIds.ids[28][0]);
                }
            } else if (hasFlag(Actor.ANIM_END)) {
                changeState(0);
                setAnim(AnimIds.ids[0][0]);
            }
        } else if (anim == AnimIds.ids[28][4]) {
            attackCheck(100);
            if (velY > 0 && !Actor.canGrabClimb) {
                changeState(6);
                playAnim(AnimIds.ids[6][0], -1, 1);
            }

            if (Actor.onGround) {
                getAbsBox(1, Actor.tmpBox);
                posY = (Actor.tmpBox[3] / 16 << 4) + 16 - 1 << 8;
                changeState(0);
                setAnim(AnimIds.ids[0][0]);
            }
        } else if (anim == AnimIds.ids[28][5]) {
            // 28[5] still checks attachments. At its end the actor moves down bounds[3] pixels and
            // plays 5[4] while staying in state 28, which the 5[4] branch below handles.
            checkEnvironment();
            if (hasFlag(Actor.ANIM_END)) {
                posY += bounds[3] << 8;
                setFlag(1107296256);
                setAnim(AnimIds.ids[5][4]);
            }
        } else if (anim == AnimIds.ids[5][4]) {
            // In state 28, 5[4] is a fall that ends in state 6, lands in state 7, or re-grabs a
            // vine exactly as state 6 does.
            checkEnvironment();
            if (hasFlag(Actor.ANIM_END)) {
                changeState(6);
                clearFlag(1090519040);
                playAnim(AnimIds.ids[6][0], -1, 1);
                return;
            } else if (Actor.onGround) {
                clearFlag(1107296256);
                changeState(7);
                setAnim(AnimIds.ids[7][0]);
            }

            if (Actor.canGrabClimb) {
                changeState(28);
                setFlag(1342177280);
                pendingFlags[0] = 1;
                setAnim(AnimIds.ids[28][0]);
                posX = Actor.grabX;
                posY = Actor.grabY - (bounds[3] - bounds[1] << 8);
            }
        } else if (anim == AnimIds.ids[28][6]) {
            if (hasFlag(Actor.ANIM_END)) {
                setAnim(AnimIds.ids[28][0]);
            }
        } else if (anim == AnimIds.ids[28][3]) {
            attackCheck(0);
            if (hasFlag(Actor.ANIM_END)) {
                setAnim(AnimIds.ids[28][0]);
            }
        }
    }

    final void drawSprite(Graphics g) {
        // A negative spriteId draws nothing, not even the overlay.
        if (spriteId < 0) {
            return;
        }

        SpriteSet sprites = World.spriteSets[spriteId];
        // Converts fixed point to screen pixels by dropping the 8 fractional bits and subtracting
        // the camera.
        int drawX = (posX >> 8) - World.camX;
        int drawY = (posY >> 8) - World.camY;
        sprites.draw(g, anim, frame, drawX, drawY, hasFlag(Actor.FACE_LEFT), null);
        drawOverlay(g, drawX, drawY, hasFlag(Actor.FACE_LEFT));
    }

    /**
     * Returns the forward key for true or the back key for false. 8 is right and 4 is left,
     * swapped when the FACE_LEFT flag (also passed as the sprite flip in drawSprite) is set.
     */
    private int directionKey(boolean checkDirection) {
        if (checkDirection ^ hasFlag(Actor.FACE_LEFT)) {
            return 8;
        }
        return 4;
    }

    final void updateTarget(int mode, Actor newTarget) {
        // Mode 1 attaches to and may enter box states; 2 releases and stops the actor; 3 attaches
        // and records climbX for type-4 actors; 4 releases without stopping and applies movement.
        switch (mode) {
            case 1:
                // A different target is taken, and the position synced, unless the animation is
                // 5[0].
                if (relativeActor == null || !relativeActor.equals(newTarget)) {
                    if (anim != AnimIds.ids[5][0]) {
                        relativeActor = newTarget;
                        syncPosition();
                    }
                }

                // Touching a box within 1024 (4 pixels) vertically enters state 26. From states 1
                // and 2 this needs no ladder and no push block, using anim 26[0]. From state 0 it
                // needs key 16384, using anim 26[1].
                if (newTarget != null && touches(newTarget)) {
                    if (state == 1 || state == 2) {
                        if (newTarget.hasType(Enemy.BOX)) {
                            if (Math.abs(posY - newTarget.posY) < 1024) {
                                if (!Actor.onLadder && !Actor.pushBlocked) {
                                    changeState(26);
                                    setAnim(AnimIds.ids[26][0]);
                                    followBox();
                                }
                            }
                        }
                    } else if (state == 0) {
                        if (newTarget.hasType(Enemy.BOX)) {
                            if (Keys.pressed(16384) && Math.abs(posY - newTarget.posY) < 1024) {
                                changeState(26);
                                setAnim(AnimIds.ids[26][1]);
                                followBox();
                                Keys.clear();
                            }
                        }
                    }
                }
                break;

            case 2:
                // Only the current relativeActor is released. Its velX is set to 0, and state 26
                // returns to state 0.
                if (relativeActor != null && relativeActor.equals(newTarget)) {
                    relativeActor.velX = 0;
                    relativeActor = null;
                    if (state == 26) {
                        changeState(0);
                        setAnim(AnimIds.ids[0][0]);
                    }
                }
                break;

            case 3:
                if (relativeActor == null || !relativeActor.equals(newTarget)) {
                    if (anim != AnimIds.ids[5][0]) {
                        relativeActor = newTarget;
                        syncPosition();
                    }
                }
                if (relativeActor != null) {
                    if (relativeActor.hasType(4)) {
                        Actor.climbX = relativeActor.posX;
                    }
                }
                break;

            case 4:
                // Only the current relativeActor is released, without touching its velocity, and
                // applyMovement runs at once.
                if (relativeActor != null && relativeActor.equals(newTarget)) {
                    relativeActor = null;
                    applyMovement();
                }
                break;
        }
    }

    /**
     * Keeps the actor flush with the attached box and gives the box the actor's horizontal speed.
     * With the FACE_LEFT flag set, the actor's left edge meets the box's right edge; otherwise
     * its right edge meets the box's left edge. On a ladder the box is released instead, except
     * during 26[0] and 26[1].
     */
    private void followBox() {
        if (relativeActor == null) {
            // With no box, nothing moves and the call only logs.
            Log.check(false, "relativeActor is null(in followBox())");
            return;
        }

        relativeActor.velX = velX;
        relativeActor.getBox(1, Actor.tmpBox);
        getBox(1, Actor.tmpBox2);

        if (hasFlag(Actor.FACE_LEFT)) {
            if (!Actor.onLadder || anim == AnimIds.ids[26][1] || anim == AnimIds.ids[26][0]) {
                // Example: box box-1 right edge 8 and actor box-1 left edge -6 put posX 14 pixels
                // right of the box's posX.
                posX = relativeActor.posX + (Actor.tmpBox[2] - Actor.tmpBox2[0] << 8);
            } else {
                updateTarget(2, relativeActor);
            }
        } else {
            if (!Actor.onLadder || anim == AnimIds.ids[26][1] || anim == AnimIds.ids[26][0]) {
                posX = relativeActor.posX + (Actor.tmpBox[0] - Actor.tmpBox2[2] << 8);
            } else {
                updateTarget(2, relativeActor);
            }
        }
    }

    private static boolean canMoveFreely() {
        if (!Actor.pushBlocked) {
            return true;
        }
        return false;
    }

    private boolean canClimbBox() {
        // Looks 15 pixels past the box edge on the facing side. Example: facing right at pixel 100
        // with bounds[2] 8 gives tile (100+23)/16 = 7, so the column checked is 6.
        int targetTileX = ((posX >> 8) + (getFacing() == -1 ? bounds[0] - 15 : bounds[2] + 15)) / 16;
        int sourceTileX = targetTileX + (getFacing() == -1 ? 1 : -1);
        int bottomTile = ((posY >> 8) + bounds[3]) / 16;
        int topTile = ((posY >> 8) + bounds[1]) / 16;
        // scan upward by the actor's own height above its top tile
        int startTile = topTile - (bottomTile - topTile);

        for (int tileY = startTile; tileY <= bottomTile; tileY++) {
            if (TileMap.tileAt(sourceTileX, tileY) == TileMap.SOLID) {
                return false;
            }
        }

        if (relativeActor != null && relativeActor.hasType(Enemy.BOX)) {
            relativeActor.getBox(1, Actor.tmpBox);
            short[] box = Actor.tmpBox;
            // The box must stand at the same pixel y and lie on the facing side. climbX becomes
            // its near edge and climbY is one pixel above its top.
            if (posY >> 8 == relativeActor.posY >> 8) {
                if (hasFlag(Actor.FACE_LEFT) && posX > relativeActor.posX) {
                    Actor.climbX = relativeActor.posX + (box[2] << 8);
                    Actor.climbY = relativeActor.posY + (box[1] << 8) - 256;
                    return true;
                }
                if (!hasFlag(Actor.FACE_LEFT) && posX < relativeActor.posX) {
                    Actor.climbX = relativeActor.posX + (box[0] << 8);
                    Actor.climbY = relativeActor.posY + (box[1] << 8) - 256;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs only while comboWindow > 0, counting it down once per tick. pendingSkills is a bitmask
     * of skill rows that can still continue. The first row in index order whose next key
     * (skillKeys[row][comboStep]) is pressed is chosen. Other rows are dropped if their key is not
     * pressed or their sequence is on its last step. Setting comboWindow to -1 closes the window
     * until advanceCombo reopens it.
     */
    private void readComboInput() {
        if (comboWindow <= 0) {
            return;
        }
        comboWindow--;
        for (int i = 0; i < skillCount; i++) {
            // handleAttackInput sets only bit 0, so row 0 is the only candidate there; 1 << i
            // tests row i's bit.
            if ((pendingSkills & 1 << i) != 0 && Keys.pressed(skillKeys[i][comboStep])) {
                chosenRow = i;
                for (int j = 0; j < skillCount; j++) {
                    if (i != j && (pendingSkills & 1 << j) != 0) {
                        if (!Keys.pressed(skillKeys[j][comboStep]) || comboStep >= skillKeys[j].length - 1) {
                            pendingSkills &= ~(1 << j);
                        }
                    }
                }
                comboWindow = -1;
                return;
            }
        }
    }

    private boolean advanceCombo() {
        // Without a chosen row, the combo ends and state 8 returns to 0.
        if (chosenRow < 0) {
            return false;
        }
        // A hit adds 11 to stats[6], capped by stats[7]. Overflowing moves one unit into
        // World.specialStock (up to 2) and resets it to 0, otherwise it is pinned at stats[7].
        // Within range the else adds 11 again, so 40 with a cap of 100 becomes 62.
        if (hasFlag(1073807360)) {
            if ((stats[6] += 11) > stats[7]) {
                if (World.specialStock < 2) {
                    World.specialStock++;
                    stats[6] = 0;
                } else {
                    stats[6] = stats[7];
                }
            } else {
                stats[6] += 11;
            }
        }
        // Without a hit, only step 0 may start. Later steps need flag 1073807360 from attackCheck.
        if (!hasFlag(1073807360) && comboStep != 0) {
            return false;
        }
        // Trace: an attack press picks row 0 and plays anim 40, making comboStep 1. A key within
        // 10 ticks, plus a hit, plays 41, then 42. comboStep then reaches 3 and row 0's bit is
        // cleared, so readComboInput never reads skillKeys past its three entries.
        setAnim(comboSequences[chosenRow][comboStep]);
        comboWindow = 10;
        if (++comboStep >= comboSequences[chosenRow].length) {
            pendingSkills &= ~(1 << chosenRow);
        }
        chosenRow = -1;
        return true;
    }

    private void handleAttackInput() {
        if (Keys.pressed(16384) || Keys.held(16384)) {
            getBox(1, Actor.tmpBox);
            short[] box = Actor.tmpBox;
            // 2 grabs a nearby enemy, 1 starts a combo
            int attackType = Keys.pressed(16384)
                    ? (primaryEnemy != null && !primaryEnemy.touches(this) && primaryEnemy.isInRange(posX, posY, box, 16) && touches(primaryEnemy)
                            || secondaryEnemy != null && !secondaryEnemy.touches(this) && secondaryEnemy.isInRange(posX, posY, box, 16) && touches(secondaryEnemy) ? 2 : 1)
                    : -1;
            // Starts a combo from step 0 with only row 0 allowed. readComboInput then sees the
            // same press and advanceCombo plays the first animation in this tick.
            if (attackType == 1) {
                changeState(8);
                comboWindow = 10;
                chosenRow = -1;
                pendingSkills = 0;
                pendingSkills |= 1;
                comboStep = 0;
                readComboInput();
                advanceCombo();
                // The combo grabs primaryEnemy if set, else secondaryEnemy.
                if (primaryEnemy != null) {
                    primaryEnemy.grabbedBy(this);
                } else if (secondaryEnemy != null) {
                    secondaryEnemy.grabbedBy(this);
                }
            } else if (attackType == 2) {
                changeState(9);
                setAnim(AnimIds.ids[9][0]);
            }
        }

        if (Keys.pressed(16384) && state == 2) {
            changeState(8);
            setAnim(AnimIds.ids[8][5]);
        } else if (Keys.pressed(16) && (stats[4] >= 20 && comboCount > 0 || stats[4] > 20 && comboCount == 0)) {
            changeState(8);
            setAnim(AnimIds.ids[8][8]);
            stats[4] -= 20;
        }
    }

    final void returnToIdle() {
        // Coming from state 12, playAnim runs first with arguments 8 and -1 before the plain
        // setAnim.
        if (state == 12) {
            playAnim(AnimIds.ids[0][0], 8, -1);
        }
        setAnim(AnimIds.ids[0][0]);
        getAbsBox(1, Actor.tmpBox);
        // The actor is snapped to the floor before choosing. A ceiling overhead gives state 4 with
        // stateTimer 5; state 2 ends in state 3; anything else goes to state 0.
        Actor.snapToFloor(Actor.tmpBox, getFacing());
        if (Actor.hitCeiling) {
            changeState(4);
            setAnim(AnimIds.ids[4][0]);
            stateTimer = 5;
        } else if (state == 2) {
            changeState(3);
            setAnim(AnimIds.ids[3][0]);
        } else {
            changeState(0);
            setAnim(AnimIds.ids[0][0]);
        }
    }

    private void handleTurnInput() {
        boolean rollLeft = Keys.pressed(256);
        boolean rollRight = Keys.pressed(512);
        // Needs roll key 256 or 512, and changeState(4) must accept; otherwise nothing changes.
        if (!rollLeft && !rollRight || !changeState(4)) {
            return;
        }
        // Rolling toward the current facing plays 4[1] directly. Toward the other side, the
        // animation is set under the opposite facing, the old facing is restored, and mirror()
        // runs. Both keys together can run both branches.
        if (rollRight && getFacing() == 1) {
            setAnim(AnimIds.ids[4][1]);
            setFacing(1);
        } else if (rollRight && getFacing() == -1) {
            setFacing(1);
            setAnim(AnimIds.ids[4][1]);
            setFacing(-1);
            mirror();
        }
        if (rollLeft && getFacing() == 1) {
            setFacing(-1);
            setAnim(AnimIds.ids[4][1]);
            setFacing(1);
            mirror();
        } else if (rollLeft && getFacing() == -1) {
            setAnim(AnimIds.ids[4][1]);
        }
    }

    public final byte[][] getCollisionMap() {
        return null;
    }

    private int sumItemCounts() {
        // Adds data[2] of every equipment entry and of every reserve entry not of type 1, skipping
        // negative counts. addItem and addReserveItem refuse once the sum is above 5000.
        short total = 0;
        Enumeration keys = itemsById.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Item item = (Item) itemsById.get(key);
            short count = item.data[2];
            if (count >= 0) {
                total += count;
            }
        }
        short reserveTotal = 0;
        Enumeration reserveKeys = reserveItems.keys();
        while (reserveKeys.hasMoreElements()) {
            String key = (String) reserveKeys.nextElement();
            Item item = (Item) reserveItems.get(key);
            if (item.getType() == 1) continue;
            short count = item.data[2];
            if (count >= 0) {
                reserveTotal += count;
            }
        }
        return total + reserveTotal;
    }

    public final short[] getEffectiveStats(Item item) {
        int slot = -1;
        // Item types 0 to 4 map to stat slots 20 to 24. Any other type returns the item's own
        // stats unchanged.
        switch (item.getType()) {
            case 0:
                slot = 20;
                break;
            case 1:
                slot = 21;
                break;
            case 2:
                slot = 22;
                break;
            case 3:
                slot = 23;
                break;
            case 4:
                slot = 24;
                break;
        }
        short[] itemStats = item.getStats();
        if (slot == -1) {
            return itemStats;
        }
        // With nothing equipped in that slot, the item's own stats are returned.
        Item equipped = (Item) itemsById.get(String.valueOf(stats[slot]));
        if (equipped == null) {
            return itemStats;
        }
        short[] equippedStats = equipped.getStats();
        // Returns each stat minus the equipped item's. Example: 12 against an equipped 9 gives 3.
        short[] diff = new short[itemStats.length];
        for (int i = 0; i < equippedStats.length; i++) {
            diff[i] = (short) (itemStats[i] - equippedStats[i]);
        }
        return diff;
    }

    public final boolean equipById(int itemId) {
        Item item = (Item) itemsById.get(String.valueOf(itemId));
        // The item's getValue(2) is its level requirement, compared with stats[19].
        if (stats[19] < item.getValue(2)) {
            return false;
        }
        int slot = -1;
        switch (item.getType()) {
            case 0:
                slot = 20;
                break;
            case 1:
                slot = 21;
                break;
            case 2:
                slot = 22;
                break;
            case 3:
                slot = 23;
                break;
            case 4:
                slot = 24;
                break;
        }
        // The previous item in that slot is unequipped first: its slot is set back to -1, its
        // nonzero stats are subtracted, and clampStats runs.
        if (stats[slot] != -1) {
            short oldItemId = stats[slot];
            Item oldItem = (Item) itemsById.get(String.valueOf(oldItemId));
            int oldSlot = -1;
            switch (oldItem.getType()) {
                case 0:
                    oldSlot = 20;
                    break;
                case 1:
                    oldSlot = 21;
                    break;
                case 2:
                    oldSlot = 22;
                    break;
                case 3:
                    oldSlot = 23;
                    break;
                case 4:
                    oldSlot = 24;
                    break;
            }
            stats[oldSlot] = -1;
            short[] oldStats = oldItem.getStats();
            for (int i = 0; i < oldStats.length; i++) {
                if (oldStats[i] != 0) {
                    stats[i] -= oldStats[i];
                }
            }
            clampStats();
        }
        // The slot records the new id and its nonzero stats are added, then clamped.
        stats[slot] = (short) itemId;
        short[] newStats = item.getStats();
        for (int i = 0; i < newStats.length; i++) {
            if (newStats[i] != 0) {
                stats[i] += newStats[i];
            }
        }
        clampStats();
        return true;
    }

    private boolean equip(Item item) {
        // data[3] is the id used as the itemsById key.
        return equipById(item.data[3]);
    }

    public final boolean addItem(Item item) {
        // The capacity check counts both tables together.
        if (sumItemCounts() > 5000) {
            return false;
        }
        Enumeration keys = itemsById.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Item existing = (Item) itemsById.get(key);
            // An item of the same kind only raises the count of the entry already stored, and the
            // given object is not stored.
            if (Item.sameKind(existing, item)) {
                existing.data[2]++;
                return true;
            }
        }
        // A new entry has its own data[2] raised by one and is stored under its data[3] id.
        item.data[2]++;
        itemsById.put(String.valueOf(item.data[3]), item);
        return true;
    }

    public final Item findItemById(int searchId) {
        // Parses each key as an int and compares it with searchId. Returns null when no key
        // matches.
        Enumeration keys = itemsById.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            int id = Integer.parseInt(key);
            if (id == searchId) {
                return (Item) itemsById.get(key);
            }
        }
        return null;
    }

    public final boolean removeItem(int itemId, int count) {
        if (itemId < 0) {
            return false;
        }
        Item item = (Item) itemsById.get(String.valueOf(itemId));
        if (item == null) {
            return false;
        }
        // Example: a stack of 3 with count 2 leaves 1. A count of 3 or more removes the entry.
        int remaining = item.data[2] - count;
        if (remaining > 0) {
            item.data[2] = (short) remaining;
        } else {
            itemsById.remove(String.valueOf(itemId));
        }
        return true;
    }

    /**
     * Precondition: itemId is a key of reserveItems. Applies the item's stats once and uses up
     * one; the entry is removed at zero.
     */
    public final boolean useReserveItem(int itemId) {
        Item item = (Item) reserveItems.get(String.valueOf(itemId));
        if (item.data[2] > 0) {
            item.data[2] -= 1;
            short[] itemStats = item.getStats();
            // Consumable stats are added permanently, with no slot and no later subtraction,
            // unlike equipment.
            for (int i = 0; i < itemStats.length; i++) {
                if (itemStats[i] != 0) {
                    stats[i] += itemStats[i];
                }
            }
            clampStats();
            if (item.data[2] <= 0) {
                reserveItems.remove(String.valueOf(itemId));
            }
            return true;
        }
        return false;
    }

    public final boolean addReserveItem(Item item) {
        if (sumItemCounts() > 5000) {
            return false;
        }
        // Same stacking and storing rules as addItem, applied to reserveItems.
        Enumeration keys = reserveItems.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Item existing = (Item) reserveItems.get(key);
            if (Item.sameKind(existing, item)) {
                existing.data[2]++;
                return true;
            }
        }
        item.data[2]++;
        reserveItems.put(String.valueOf(item.data[3]), item);
        return true;
    }

    /**
     * Precondition: itemId is a key of reserveItems. Always returns true.
     */
    public final boolean removeReserveItem(int itemId, int count) {
        Item item = (Item) reserveItems.get(String.valueOf(itemId));
        // Same arithmetic as removeItem: the count left, or removal at zero or below.
        int remaining = item.data[2] - count;
        if (remaining > 0) {
            item.data[2] = (short) remaining;
        } else {
            reserveItems.remove(String.valueOf(itemId));
        }
        return true;
    }

    private void unlockSkills() {
        // skillUnlocks holds pairs of skill id and required level. Each pair whose level is
        // reached unlocks every skillTable row whose first entry is that id and whose slot count
        // is 0.
        short[] unlocks = LevelData.skillUnlocks[typeId];
        for (int i = 0; i < unlocks.length; i += 2) {
            if (stats[19] >= unlocks[i + 1]) {
                for (int j = 0; j < LevelData.skillTable.length; j++) {
                    if (LevelData.skillTable[j][0] == unlocks[i] && equipSlots[j].data[2] == 0) {
                        Item slot = equipSlots[j];
                        if (slot.data[2] >= LevelData.skillTable[j].length) {
                            continue;
                        }
                        slot.data[2]++;
                        if (slot.getType() == 2) {
                            short[] oldStats = slot.getStats();
                            // The slot's data[1] becomes the skillTable entry at position count
                            // minus 1, here skillTable[j][0].
                            slot.data[1] = LevelData.skillTable[j][slot.data[2] - 1];
                            short[] newStats = slot.getStats();
                            if (slot.data[2] > 1) {
                                for (int k = 0; k < newStats.length; k++) {
                                    newStats[k] -= oldStats[k];
                                }
                            }
                        } else {
                            slot.data[1] = LevelData.skillTable[j][slot.data[2] - 1];
                        }
                    }
                }
            }
        }
    }

    private void setLevel(short level, boolean init) {
        stats[19] = level;
        // Adds a cubic in the level, divided by 100, to each of the first 12 stats whose curve is
        // not all zero. Example: curve 0, 0, 50, 100 at level 3 adds (150+100)/100 = 2. Calls add
        // to the current values and do not replace them.
        for (int i = 0; i < 12; i++) {
            short[] lvlCurve = LevelData.statCurves[typeId][i];
            if (lvlCurve[0] != 0 || lvlCurve[1] != 0 || lvlCurve[2] != 0 || lvlCurve[3] != 0) {
                stats[i] += (lvlCurve[0] * level * level * level + lvlCurve[1] * level * level + lvlCurve[2] * level + lvlCurve[3]) / 100;
            }
        }
        // Refills stats[4] from stats[5] and stats[6] from stats[7].
        stats[4] = stats[5];
        stats[6] = stats[7];
    }
}
