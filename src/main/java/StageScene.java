/*
 * Builds and runs one vertical stage: rowCount platforms stacked 25 pixels apart in the monsters
 * array, coin, monster or wing items resting on some of them, the hero's four-way bullet trails
 * and, when the session's menuCol is 3, a boss with its own shots. setSpawnTypes, loadBoardTypes
 * and loadMonsterTypes fill the type lists and sprite slots that loadAssets then reads to lay out
 * the rows. Each frame, updateMonsters advances platforms, items and the boss, and updateBoard
 * moves bullets and opens text-page events through triggerEvent. drawRows, drawBullets and
 * drawBossBullets paint everything shifted up by game.offsetY, and state is shared with the owning
 * screen through game.player, game.heroSprite and the static pendingEvent.
 */
import javax.microedition.lcdui.Image;

public final class StageScene {
    private GameScreen game;
    private GameSession stageInfo;
    public boolean introRunning = true;
    public boolean goalReached;
    public boolean failed;
    public boolean respawning;
    /**
     * Set to true, along with pendingEvent 3, in the frame the boss is defeated.
     */
    public boolean finished;
    /**
     * Compared against 2 in updateBoard: once it is above 2, the text page is drawn over the event
     * overlay.
     */
    public int overlayStep;
    public boolean userPaused;
    /**
     * This class writes 2 when an event page opens, 3 when the boss is beaten and 5 when the wing
     * is picked up; because it is static, the value outlives any single scene.
     */
    public static int pendingEvent = 0;
    /**
     * Set when a coin is collected; scoreGain holds that coin's value.
     */
    public boolean scored;
    public int scoreTimer;
    public int tick;
    /**
     * Recomputed by drawRows each frame as a count of rows already passed; the two layouts count
     * it differently.
     */
    public int highestIndex;
    /**
     * Sizes every per-row array when loadAssets runs; changing it afterwards leaves those arrays
     * at the old length.
     */
    public int rowCount = 30;
    /**
     * Set by triggerEvent while an event page is open. While it is true, updateMonsters freezes
     * platform motion and contact effects but items still update, and several events in
     * updateBoard require it.
     */
    public boolean locked;
    /**
     * Frame counter shared by spike and blood rows: damage re-arms once the counter passes 30, so
     * standing on such a row hurts at most once every 31 frames.
     */
    int timer;
    /**
     * Board type ids for this stage, in the order given to loadBoardTypes; the layout gives the
     * last entry to an end row.
     */
    private int[] boardTypes;
    /**
     * Monster ids from loadMonsterTypes; each row with item type 2 picks one of them at random.
     */
    private int[] monsterTypes;
    /**
     * Item type codes that rollItem chooses from: 1 coin, 2 monster, 3 wing, as updateMonsters
     * handles them.
     */
    private int[] spawnTypes;
    public int scoreGain;
    /**
     * Running sum of coin values; each coin adds 50, 150 or 100 depending on its action.
     */
    public int totalScore;
    /**
     * Per-row horizontal step in pixels; only type 1 rows use it, and its sign flips at the screen
     * edges.
     */
    public int[] horizontalSpeeds;
    /**
     * Board type of each row, 0 to 9; it selects the sprite in placeMonster and the behaviour in
     * updateMonsters.
     */
    public int[] spriteTypes;
    /**
     * Item carried by each row: 0 none, 1 coin, 2 monster, 3 wing.
     */
    private int[] itemTypes;
    /**
     * One track per row, holding that row's platform; row 0 is the highest, and each later row
     * sits 25 pixels lower.
     */
    public MoveTrack[] monsters;
    /**
     * Item sprite above each row, or null when that row's itemTypes entry is 0.
     */
    private MoveTrack[] items;
    /**
     * True while a row plays its break animation after the hero stood on it or was hurt by it.
     */
    private boolean[] dying;
    /**
     * Index into the stage's flag array for the event whose page is open.
     */
    public int eventId;
    /**
     * Cleared by triggerEvent so that no second event can start while one is pending.
     */
    public boolean canAct = true;
    /**
     * Set on every frame the boss logic runs; the boss shot code in updateMonsters is guarded by
     * it.
     */
    public boolean bossFighting;
    private MoveTrack boss;
    /**
     * Horizontal step of the boss per frame; it starts at 10 and becomes 15 or -15 once the boss
     * reaches either edge band.
     */
    private int bossDirection = 10;
    public boolean bossActive;
    /**
     * Frame counter for boss attacks: a respawn delay for the trail boss and the fire boss, and an
     * 81-frame attack cycle for the ice boss.
     */
    private int attackTimer;
    /**
     * Per-shot boss speeds; updateMonsters applies a different sign for each shot index.
     */
    private int[] bossDx = new int[3];
    private int[] bossDy = new int[3];
    public int bossFullLife;
    /**
     * Reduced by player bullet hits in updateBoard; at zero or below, the boss can be defeated.
     */
    public int bossLife;
    /**
     * Gate for boss damage: a damaging hit clears it, a head that misses or a second touching head
     * sets it again, and the end of the row 0 boss hurt animation also sets it.
     */
    private boolean bossHitLatch;
    private boolean markerPending = true;
    public int bossCount;
    /**
     * Length of every bullet trail. It must stay declared above the arrays sized from it, because
     * field initialisers run top to bottom and those arrays would otherwise be sized from 0.
     */
    public int columns = 5;
    private Image bulletChangImage;
    private Image bulletZhuiImage;
    private Image bulletHuImage;
    private Image bulletSanImage;
    private SpriteDef bulletChangSprite;
    private SpriteDef bulletZhuiSprite;
    private SpriteDef bulletHuSprite;
    private SpriteDef bulletSanSprite;
    // player bullets: four directions, each a trail of "columns" pieces
    MoveTrack[][] bulletGrid = new MoveTrack[4][columns];
    MoveTrack[] zhuiBullets = new MoveTrack[4];
    MoveTrack huBullet;
    MoveTrack[] sanBullets = new MoveTrack[8];
    // per-direction velocity of the bulletGrid heads
    private int[] trailDx = new int[8];
    private int[] trailDy = new int[8];
    /**
     * Reset to -1 whenever no player bullet piece is active.
     */
    private int lastBulletRow = -1;
    private Image bossBulletImage;
    private SpriteDef bossBulletSprite;
    /**
     * Single shots for bosses 0, 2 and 3: bosses 0 and 3 use only slot 0, and boss 2 uses all
     * three.
     */
    private MoveTrack[] bossBullets = new MoveTrack[3];
    private SpriteDef huDieBulletSprite;
    /**
     * Three trails of columns pieces fired by boss 1, moving down-left, straight down and
     * down-right.
     */
    private MoveTrack[][] bossBulletGrid = new MoveTrack[3][columns];
    /**
     * Becomes true again once every piece of every player trail is inactive.
     */
    public boolean inputReady = true;
    public boolean playing;
    private Image goodsImage;
    public MoveTrack goodsBullet;
    /**
     * Moved to where the boss stood when the boss is defeated.
     */
    public MoveTrack keyItem;
    /**
     * Only stores the owning screen and session; nothing is allocated until the type setters and
     * loadAssets run.
     */
    public StageScene(GameScreen parent, GameSession session) { game = parent; stageInfo = session; }
    /**
     * Allocates the per-row arrays, loads the bullet sprites, lays out all rows, attaches items,
     * creates the boss when menuCol is 3, and finally builds the key and goods tracks.
     * setSpawnTypes, loadBoardTypes and, when monster items can appear, loadMonsterTypes must run
     * first, because the layout reads spawnTypes, boardTypes and the sprite slots those methods
     * fill. Rows are built only when currentCode equals doneCode or midCode.
     */
    public final void loadAssets() {
        // Creates fresh arrays on every call, so calling loadAssets again discards any previous
        // layout.
        horizontalSpeeds = new int[rowCount]; spriteTypes = new int[rowCount]; itemTypes = new int[rowCount]; monsters = new MoveTrack[rowCount]; items = new MoveTrack[rowCount]; dying = new boolean[rowCount];
        // Every row starts with a step of 4 pixels to the right.
        for (int z = 0; z < horizontalSpeeds.length; z++) horizontalSpeeds[z] = 4;
        bulletChangImage = ImageLoader.load("images/bullet_chang_gui");
        bulletZhuiImage = ImageLoader.load("images/bullet_zhui_zong");
        bulletHuImage = ImageLoader.load("images/bullet_hu_ti");
        bulletSanImage = ImageLoader.load("images/bullet_san_dan");
        bulletChangSprite = new SpriteDef("/sprite/bullet_chang_gui.sprite", bulletChangImage);
        // Each trail's head (piece 0) uses action 0 and its tail pieces use action 1; fire and the
        // boss 1 trails follow the same pattern.
        for (int f = 0; f < 4; f++) {
            for (int g = 0; g < columns; g++) {
                bulletGrid[f][g] = new MoveTrack(bulletChangSprite);
                if (g == 0) { bulletGrid[f][0].setAction(0); bulletGrid[f][0].setFrame(0); }
                else { bulletGrid[f][g].setAction(1); bulletGrid[f][g].setFrame(0); }
            }
        }
        bulletZhuiSprite = new SpriteDef("/sprite/bullet_zhui_zong.sprite", bulletZhuiImage);
        for (int z = 0; z < zhuiBullets.length; z++) {
            zhuiBullets[z] = new MoveTrack(bulletZhuiSprite);
            if (z == 0) { zhuiBullets[0].setAction(0); zhuiBullets[0].setFrame(0); }
            else { zhuiBullets[z].setAction(1); zhuiBullets[z].setFrame(0); }
        }
        bulletHuSprite = new SpriteDef("/sprite/bullet_hu_ti.sprite", bulletHuImage);
        huBullet = new MoveTrack(bulletHuSprite);
        bulletSanSprite = new SpriteDef("/sprite/bullet_san_dan.sprite", bulletSanImage);
        for (int z = 0; z < sanBullets.length; z++) { sanBullets[z] = new MoveTrack(bulletSanSprite); sanBullets[z].setAction(0); sanBullets[z].setFrame(0); }
        // doneCode layout with rowCount 30: rows 0-7, 20 and 23-28 are plain (type 0), row 29
        // takes the last board type, and rows 8-19, 21 and 22 are random. Only random rows that
        // end up plain can get an item through rollItem.
        if (stageInfo.currentCode == stageInfo.doneCode) {
            for (int f = 0; f < rowCount; f++) {
                if (f < 8) { spriteTypes[f] = 0; placeMonster(f); }
                else if (f > rowCount - 8 && f < rowCount - 1) { spriteTypes[f] = 0; placeMonster(f); }
                else if (f == rowCount - 1) { spriteTypes[f] = 0; spriteTypes[f] = boardTypes[boardTypes.length - 1]; placeMonster(f); }
                else if (f == 20) { spriteTypes[f] = 0; placeMonster(f); }
                else {
                    // When the roll passes, a board type is drawn from boardTypes using the bound
                    // boardTypes.length - 1, while the last entry is given to the end row
                    // explicitly; otherwise the row is plain.
                    if (ImageLoader.randomInt(10) > 5) spriteTypes[f] = boardTypes[ImageLoader.randomInt(boardTypes.length - 1)];
                    else spriteTypes[f] = 0;
                    placeMonster(f);
                    rollItem(f);
                }
            }
        } else if (stageInfo.currentCode == stageInfo.midCode) {
            // midCode layout reverses the ends: row 0 gets the last board type, rows 1-7, 10
            // (rowCount - 20) and 23-29 are plain, and rows 8, 9 and 11-22 are random.
            for (int f = 0; f < rowCount; f++) {
                // spriteTypes[0] is rewritten on each of the first eight passes, which keeps row 0
                // on the last board type; on the first pass the override happens before row 0 is
                // placed.
                if (f < 8) { spriteTypes[f] = 0; spriteTypes[0] = boardTypes[boardTypes.length - 1]; placeMonster(f); }
                else if (f > rowCount - 8 && f < rowCount - 1) { spriteTypes[f] = 0; placeMonster(f); }
                else if (f == rowCount - 1) { spriteTypes[f] = 0; placeMonster(f); }
                else if (f == rowCount - 20) { spriteTypes[f] = 0; placeMonster(f); }
                else {
                    if (ImageLoader.randomInt(10) > 5) spriteTypes[f] = boardTypes[ImageLoader.randomInt(boardTypes.length - 1)];
                    else spriteTypes[f] = 0;
                    placeMonster(f);
                    rollItem(f);
                }
            }
        }
        // The marker sprite is put above the first type 8 row; markerPending makes this happen once per
        // scene.
        switch (stageInfo.menuRow) {
            case 0: {
                if (stageInfo.menuCol == 0 && markerPending) {
                    for (int f = 0; f < monsters.length; f++) {
                        if (spriteTypes[f] == 8) {
                            // The marker is placed one platform height above the row's y, in world
                            // coordinates; drawRows subtracts offsetY when painting it.
                            game.tanHaoSprite.setPosition(monsters[f].getX(), monsters[f].getY() - monsters[f].getHeight()); markerPending = false; break;
                        }
                    }
                }
                break;
            }
        }
        // Coin and wing sprites are loaded for every stage, whether or not any row rolled such an
        // item.
        moneyImage = ImageLoader.load("images/money");
        moneySprite = new SpriteDef("/sprite/money.sprite", moneyImage);
        wingImage = ImageLoader.load("images/goods_wing");
        wingSprite = new SpriteDef("/sprite/goods_wing.sprite", wingImage);
        bulletBallImage = ImageLoader.load("images/bullet_ball");
        new SpriteDef("/sprite/bullet_ball.sprite", bulletBallImage);
        // Items are built for each row whose itemTypes entry is set, anchored one platform height
        // above that row's platform.
        for (int f = 0; f < monsters.length; f++) {
            switch (itemTypes[f]) {
                case 1: {
                    // moneyActions holds the even actions 0, 2 and 4; updateMonsters treats the odd
                    // action after each (1, 3, 5) as the pickup animation.
                    items[f] = new MoveTrack(moneySprite); items[f].setAction(moneyActions[ImageLoader.randomInt(3)]); items[f].setFrame(0); items[f].setPosition(game.stage.monsters[f].getX(), game.stage.monsters[f].getY() - game.stage.monsters[f].getHeight());
                    break;
                }
                case 2: {
                    // monsterSprites[monsterId] is only filled for the ids passed to
                    // loadMonsterTypes, so that must run before this.
                    int monsterId = monsterTypes[ImageLoader.randomInt(monsterTypes.length)];
                    items[f] = new MoveTrack(monsterSprites[monsterId]); items[f].setPosition(monsters[f].getX(), monsters[f].getY() - monsters[f].getHeight());
                    break;
                }
                case 3: {
                    items[f] = new MoveTrack(wingSprite); items[f].setPosition(monsters[f].getX(), monsters[f].getY() - monsters[f].getHeight());
                    break;
                }
            }
        }
        // Each menuRow builds a different boss, shot sprite and starting shot speed; boss 1 starts
        // at y 60, and the others are placed relative to the last row.
        if (game.game.menuCol == 3) {
            switch (game.game.menuRow) {
                case 0: {
                    game.bossImage = ImageLoader.load("images/boss_yu"); boss = new MoveTrack(new SpriteDef("/sprite/boss_yu.sprite", game.bossImage));
                    // Boss 0 sits a third of the screen height below the last row. Its single
                    // bubble starts 20 pixels left of and 30 pixels above the boss and moves by
                    // (-4, -6) each frame.
                    boss.setAction(0); boss.setFrame(0); boss.setPosition(Display.width / 2, monsters[rowCount - 1].getY() + Display.height / 3);
                    bossBulletImage = ImageLoader.load("images/boss_bullet_bubble"); bossBulletSprite = new SpriteDef("/sprite/boss_bullet_bubble.sprite", bossBulletImage);
                    bossBullets[0] = new MoveTrack(bossBulletSprite); bossBullets[0].setPosition(boss.getX() - 20, boss.getY() - 30);
                    bossDx[0] = -4; bossDy[0] = -6;
                    break;
                }
                case 1: {
                    game.bossImage = ImageLoader.load("images/boss_hu_die"); boss = new MoveTrack(new SpriteDef("/sprite/boss_hu_die.sprite", game.bossImage));
                    boss.setAction(0); boss.setFrame(0); boss.setPosition(Display.width / 2, 60);
                    bossBulletImage = ImageLoader.load("images/boss_bullet_hu_die"); huDieBulletSprite = new SpriteDef("/sprite/boss_bullet_hu_die.sprite", bossBulletImage);
                    // All fifteen boss 1 trail pieces start stacked at the boss centre (half the
                    // boss's height above its y), with speed 6 on both axes for all three trails.
                    for (int f = 0; f < 3; f++) {
                        for (int g = 0; g < columns; g++) {
                            bossBulletGrid[f][g] = new MoveTrack(huDieBulletSprite);
                            if (g == 0) { bossBulletGrid[f][0].setAction(0); bossBulletGrid[f][0].setFrame(0); }
                            else { bossBulletGrid[f][g].setAction(1); bossBulletGrid[f][g].setFrame(0); }
                            bossBulletGrid[f][g].setPosition(boss.getX(), boss.getY() - boss.getHeight() / 2);
                        }
                        bossDx[f] = 6; bossDy[f] = 6;
                    }
                    break;
                }
                case 2: {
                    game.bossImage = ImageLoader.load("images/boss_shi_zi"); boss = new MoveTrack(new SpriteDef("/sprite/boss_shi_zi.sprite", game.bossImage));
                    // Boss 2 sits 123 pixels below the last row; its three fire shots start 20
                    // pixels left of and 50 pixels above it.
                    boss.setAction(0); boss.setFrame(0); boss.setPosition(Display.width / 2, monsters[rowCount - 1].getY() + 123);
                    bossBulletImage = ImageLoader.load("images/boss_bullet_fire"); bossBulletSprite = new SpriteDef("/sprite/boss_bullet_fire.sprite", bossBulletImage);
                    for (int f = 0; f < 3; f++) {
                        bossBullets[f] = new MoveTrack(bossBulletSprite); bossBullets[f].setPosition(boss.getX() - 20, boss.getY() - 50);
                        bossDx[f] = 6; bossDy[f] = 6;
                    }
                    break;
                }
                case 3: {
                    game.bossImage = ImageLoader.load("images/boss_xue_ren"); boss = new MoveTrack(new SpriteDef("/sprite/boss_xue_ren.sprite", game.bossImage));
                    boss.setAction(0); boss.setFrame(0); boss.setPosition(Display.width / 2, monsters[rowCount - 1].getY() + Display.height / 3);
                    // Boss 3's ice shot falls 18 pixels per frame and gets no start position here;
                    // updateMonsters drops it at the hero's x at the top of the view.
                    bossBulletImage = ImageLoader.load("images/boss_bullet_ice"); bossBullets[0] = new MoveTrack(new SpriteDef("/sprite/boss_bullet_ice.sprite", bossBulletImage));
                    bossDx[0] = 0; bossDy[0] = 18;
                    break;
                }
            }
        }
        // The key track is built here but is positioned only when the boss is defeated.
        keyItem = new MoveTrack(new SpriteDef("/sprite/key.sprite", game.keyImage));
        new MoveTrack(new SpriteDef("/sprite/heart.sprite", null));
        goodsImage = ImageLoader.load("images/bullet_goods");
        goodsBullet = new MoveTrack(new SpriteDef("/sprite/bullet_goods.sprite", goodsImage));
    }
    /**
     * Gives a plain row an item type when a second roll passes, picked from spawnTypes; rows with
     * any other board type never carry items. spawnTypes must be set before loadAssets calls this.
     */
    private void rollItem(int idx){
        if (spriteTypes[idx] == 0 && ImageLoader.randomInt(10) > 6) {
            itemTypes[idx] = spawnTypes[ImageLoader.randomInt(spawnTypes.length)];
        }
    }
    /**
     * Copies the given list, so later changes to the caller's array do not reach the scene.
     */
    public final void setSpawnTypes(int[] types) {
        spawnTypes = new int[types.length];
        for (int z = 0; z < types.length; z++) {
            spawnTypes[z] = types[z];
        }
    }
    /**
     * Loads the image and sprite for each requested board type into the fixed slots that
     * placeMonster reads, and records the list in boardTypes. Sprite slots match the type number,
     * but image slots match it only up to 3, because types 3 and 4 share the board_gun_dong image.
     * Ids outside 0-9 are recorded but load nothing.
     */
    public final void loadBoardTypes(int[] boardInfo) {
        boardTypes = new int[boardInfo.length];
        for (int z = 0; z < boardInfo.length; z++) {
            switch (boardInfo[z]) {
                case 0: {
                    // placeMonster reads slot 0 for every plain row, so that slot is filled only
                    // when 0 is in the list.
                    boardImages[0] = ImageLoader.load("images/board_zheng_chang"); boardSprites[0] = new SpriteDef("/sprite/board_zheng_chang.sprite", boardImages[0]);
                    break;
                }
                case 1: {
                    boardImages[1] = ImageLoader.load("images/board_heng_yi"); boardSprites[1] = new SpriteDef("/sprite/board_heng_yi.sprite", boardImages[1]);
                    break;
                }
                case 2: {
                    boardImages[2] = ImageLoader.load("images/board_yi_duan"); boardSprites[2] = new SpriteDef("/sprite/board_yi_duan.sprite", boardImages[2]);
                    break;
                }
                case 3: {
                    boardImages[3] = ImageLoader.load("images/board_gun_dong"); boardSprites[3] = new SpriteDef("/sprite/board_gun_dong.sprite", boardImages[3]);
                    break;
                }
                case 4: {
                    boardImages[3] = ImageLoader.load("images/board_gun_dong"); boardSprites[4] = new SpriteDef("/sprite/board_gun_dong.sprite", boardImages[3]);
                    break;
                }
                case 5: {
                    boardImages[4] = ImageLoader.load("images/board_ci"); boardSprites[5] = new SpriteDef("/sprite/board_ci.sprite", boardImages[4]);
                    break;
                }
                case 6: {
                    boardImages[5] = ImageLoader.load("images/board_jump"); boardSprites[6] = new SpriteDef("/sprite/board_jump.sprite", boardImages[5]);
                    break;
                }
                case 7: {
                    boardImages[6] = ImageLoader.load("images/board_yun"); boardSprites[7] = new SpriteDef("/sprite/board_yun.sprite", boardImages[6]);
                    break;
                }
                case 8: {
                    boardImages[7] = ImageLoader.load("images/board_blood"); boardSprites[8] = new SpriteDef("/sprite/board_blood.sprite", boardImages[7]);
                    break;
                }
                case 9: {
                    boardImages[8] = ImageLoader.load("images/board_zhong_dian"); boardSprites[9] = new SpriteDef("/sprite/board_zhong_dian.sprite", boardImages[8]);
                    break;
                }
            }
            boardTypes[z] = boardInfo[z];
        }
    }
    /**
     * Creates the platform track for row idx from its type's board sprite and places it. Each
     * row's y is taken from the row before it, so rows must be placed in increasing index order,
     * as loadAssets does.
     */
    private void placeMonster(int idx){
        switch (spriteTypes[idx]) {
            case 0: {
                monsters[idx] = new MoveTrack(boardSprites[0]);
                break;
            }
            case 1: {
                monsters[idx] = new MoveTrack(boardSprites[1]);
                break;
            }
            case 2: {
                monsters[idx] = new MoveTrack(boardSprites[2]);
                break;
            }
            case 3: {
                monsters[idx] = new MoveTrack(boardSprites[3]); monsters[idx].setAction(0); monsters[idx].setFrame(0);
                break;
            }
            case 4: {
                // Types 3 and 4 share a sprite file; type 4 starts on action 1 instead of action
                // 0.
                monsters[idx] = new MoveTrack(boardSprites[4]); monsters[idx].setAction(1); monsters[idx].setFrame(0);
                break;
            }
            case 5: {
                monsters[idx] = new MoveTrack(boardSprites[5]);
                break;
            }
            case 6: {
                monsters[idx] = new MoveTrack(boardSprites[6]);
                break;
            }
            case 7: {
                monsters[idx] = new MoveTrack(boardSprites[7]);
                break;
            }
            case 8: {
                monsters[idx] = new MoveTrack(boardSprites[8]);
                break;
            }
            case 9: {
                monsters[idx] = new MoveTrack(boardSprites[9]);
                break;
            }
        }
        // The end rows, 0 and rowCount - 1, are centred; other rows get a random x offset by half
        // the platform width. Example: a screen width of 240 and a platform width of 60 give x =
        // 30 + randomInt(180).
        if (idx == 0 || idx == rowCount - 1) monsters[idx].setPosition(Display.width / 2, monsters[idx].getY());
        else monsters[idx].setPosition(monsters[idx].getWidth() / 2 + ImageLoader.randomInt(Display.width - monsters[idx].getWidth()), monsters[idx].getY());
        // rows are stacked 25 pixels apart, starting at mid-screen
        if (idx == 0) monsters[0].setPosition(monsters[0].getX(), Display.height >> 1);
        else monsters[idx].setPosition(monsters[idx].getX(), monsters[idx - 1].getY() + 25);
    }
    /**
     * Per-frame update: first the platforms and items of the rows near the view, then, when the
     * boss fight is on, the boss and its shots. Platform motion and contact effects stop while
     * locked, but items keep updating.
     */
    public final void updateMonsters() {
        // only the rows around the visible area are updated
        int startCell = (game.offsetY - monsters[0].getY()) / 25;
        int endCell = startCell + 8 + 2;
        if (startCell < 0) startCell = 0;
        if (endCell >= monsters.length) endCell = monsters.length - 1;
        for (int f = startCell; f <= endCell; f++) {
            if (locked) {
            } else {
                switch (spriteTypes[f]) {
                    case 1: {
                        // A type 1 row reverses whenever its centre is within half its width of
                        // either edge, and then moves. Example: a platform 60 wide reverses when x
                        // is below 30 or at least the screen width minus 30.
                        boolean atLeftEdge = monsters[f].getX() < monsters[f].getWidth() / 2;
                        boolean atRightEdge = monsters[f].getX() >= Display.width - monsters[f].getWidth() / 2;
                        if (atLeftEdge) { horizontalSpeeds[f] = -horizontalSpeeds[f]; }
                        else if (atRightEdge) { horizontalSpeeds[f] = -horizontalSpeeds[f]; }
                        monsters[f].move(horizontalSpeeds[f], 0);
                        break;
                    }
                    // Types 3, 4 and 5 animate continuously, whether or not the hero stands on
                    // them.
                    case 3:
                    case 4:
                    case 5: {
                        monsters[f].nextFrame();
                        break;
                    }
                }
                // Contact effects apply only to the row the hero stands on, and not while the hero
                // is floating after picking up the wing.
                if (game.player.platformIndex == f) {
                    if (game.player.floating) {
                    } else {
                        switch (spriteTypes[game.player.platformIndex]) {
                            // Types 2 and 7 start breaking once stood on; the dying block below
                            // plays their animation and then hides them.
                            case 2:
                            case 7: {
                                if (monsters[f].isActive() && !dying[f]) dying[f] = true;
                                break;
                            }
                            case 5: {
                                // Spikes hurt only when hitReady is set; the shared timer re-arms
                                // hitReady after 31 frames on the row. Meanwhile the hero's y is
                                // held at the row's y minus its height plus 3.
                                if (game.player.hitReady) {
                                    if (game.heroSprite.getAction() != 0) { game.heroSprite.setAction(0); game.heroSprite.setFrame(0); }
                                    game.player.hurt = true; Player2.hurtKind = 1; game.flashing = true; game.player.hitReady = false;
                                }
                                timer++;
                                if (timer > 30) { game.player.hitReady = true; timer = 0; }
                                game.heroSprite.setPosition(game.heroSprite.getX(), game.stage.monsters[f].getY() - game.stage.monsters[f].getHeight() + 3);
                                break;
                            }
                            case 6: {
                                // While stood on, the spring advances one frame per update. On
                                // frames 0 and 1 it holds the hero at the row's y minus its height
                                // plus 5; on reaching frame 2 it switches the hero to action 6 and
                                // pose 2 and clears ready.
                                if (monsters[f].getFrame() < monsters[f].getFrameCount() - 1) {
                                    monsters[f].nextFrame();
                                    if (monsters[f].getFrame() < 2) { game.heroSprite.setPosition(game.heroSprite.getX(), game.stage.monsters[f].getY() - game.stage.monsters[f].getHeight() + 5); }
                                    else if (monsters[f].getFrame() == 2) { game.heroSprite.setAction(6); game.heroSprite.setFrame(1); game.player.pose = 2; game.player.ready = false; game.player.action = 6; game.heroSprite.setPosition(game.heroSprite.getX(), game.stage.monsters[f].getY() - game.stage.monsters[f].getHeight() + 5); }
                                }
                                break;
                            }
                            case 8: {
                                // Blood rows hurt with hurtKind 2 and start their animation;
                                // unlike other rows, they return to frame 0 instead of
                                // disappearing.
                                if (game.player.hitReady) { game.player.hurt = true; Player2.hurtKind = 2; if (monsters[f].isActive() && !dying[f]) dying[f] = true; game.player.hitReady = false; }
                                timer++;
                                if (timer > 30) { game.player.hitReady = true; timer = 0; }
                                break;
                            }
                        }
                    }
                } else {
                    switch (spriteTypes[f]) {
                        case 5: {
                            // Off spike and blood rows the shared damage timer is cleared, so the
                            // next contact hurts at once if hitReady is set.
                            if (game.player.platformIndex == -1 || spriteTypes[game.player.platformIndex] != 5 && spriteTypes[game.player.platformIndex] != 8) timer = 0;
                            break;
                        }
                        case 6: {
                            // A spring the hero has left after frame 2 plays out its remaining
                            // frames; otherwise it resets to frame 0, ready for the next landing.
                            if (monsters[f].getFrame() >= 2 && monsters[f].getFrame() < monsters[f].getFrameCount() - 1) { monsters[f].nextFrame(); }
                            else monsters[f].setFrame(0);
                            break;
                        }
                    }
                }
                // Breaking rows advance one frame per update. On the last frame, blood rows (type
                // 8) reset and stay, while all other rows are hidden and no longer drawn.
                if (dying[f]) {
                    monsters[f].nextFrame();
                    if (monsters[f].getFrame() == monsters[f].getFrameCount() - 1) {
                        if (spriteTypes[f] == 8) monsters[f].setFrame(0);
                        else monsters[f].setActive(false);
                        dying[f] = false;
                    }
                }
            }
            // Items are updated even while locked; rows with no item are skipped.
            if (items[f] == null) continue;
            switch (itemTypes[f]) {
                case 1: {
                    if (items[f].isActive()) {
                        // A coin idles in action 0, 2 or 4; touching the hero moves it to the odd
                        // action after that one and credits 50, 150 or 100. The odd action plays
                        // once to its last frame, and then the coin is hidden.
                        if (items[f].getAction() != 0 && items[f].getAction() != 2 && items[f].getAction() != 4) {
                            if (items[f].getAction() == 1 || items[f].getAction() == 3 || items[f].getAction() == 5) {
                                if (items[f].getFrame() == items[f].getFrameCount() - 1) { items[f].setActive(false); }
                                else { items[f].nextFrame(); }
                            }
                        } else if (GameSession.collides(items[f], game.heroSprite)) {
                            switch (items[f].getAction()) {
                                case 0: { items[f].setAction(1); scoreGain = 50; totalScore += scoreGain; break; }
                                case 2: { items[f].setAction(3); scoreGain = 150; totalScore += scoreGain; break; }
                                case 4: { items[f].setAction(5); scoreGain = 100; totalScore += scoreGain; break; }
                            }
                            scored = true;
                        }
                    }
                    break;
                }
                case 2: {
                    if (items[f].isActive()) {
                        // Action 1 is the monster's death animation, set by a player bullet in
                        // updateBoard; it plays to the end and then the monster is hidden. Other
                        // actions loop.
                        if (items[f].getAction() == 1 && items[f].getFrame() >= items[f].getFrameCount() - 1) { items[f].setActive(false); }
                        else { items[f].nextFrame(); }
                        // A monster hurts only if the hero is not in action 8 or 12, the player
                        // action is not 7, the two overlap, and hitReady is set; hitReady is not
                        // re-armed here.
                        if (game.heroSprite.getAction() != 8 && game.heroSprite.getAction() != 12 && (game.player.action != 7 && GameSession.collides(game.heroSprite, items[f])) && game.player.hitReady) {
                            game.player.hurt = true; Player2.hurtKind = 1; game.flashing = true; game.player.hitReady = false;
                        }
                        // When scrollSpeed is positive, a monster is removed once its row's top
                        // rises above offsetY; when negative, once its row's bottom falls below
                        // the view.
                        if (game.scrollSpeed > 0) {
                            if (game.stage.monsters[f].getY() - game.stage.monsters[f].getHeight() < game.offsetY) items[f].setActive(false);
                        } else if (game.scrollSpeed < 0 && game.stage.monsters[f].getY() + game.stage.monsters[f].getHeight() > Display.height + game.offsetY) { items[f].setActive(false); }
                    }
                    break;
                }
                case 3: {
                    // The wing is picked up under the same hero-state conditions as a monster hit,
                    // but hitReady is not required.
                    if (items[f].isActive() && game.heroSprite.getAction() != 8 && game.heroSprite.getAction() != 12 && (game.player.action != 7 && GameSession.collides(game.heroSprite, items[f]))) {
                        // The wing puts the hero into action 12 and moves it with the scroll
                        // speed; floating is set so platform effects are skipped.
                        items[f].setActive(false); game.heroSprite.setAction(12); game.heroSprite.setFrame(0); game.player.speedX = 0; game.player.speedY = game.scrollSpeed;
                        // floatFrames restarts at 0, and pendingEvent is set to 5 for this pickup.
                        pendingEvent = 5; game.player.floating = true; game.player.floatFrames = 0;
                    }
                    break;
                }
            }
        }
        // Boss logic runs only outside trial mode, on menuCol 3, while the boss track is active
        // and after updateBoard has set bossActive.
        if (GameSession.trialMode == 0 && stageInfo.menuCol == 3 && boss.isActive() && bossActive) {
            bossFighting = true;
            switch (stageInfo.menuRow) {
                case 0: {
                    // For boss 0, action 2 is the hurt animation that a bullet hit in updateBoard
                    // starts; actions 0 and 1 loop as idle.
                    if (boss.getAction() == 2) {
                        if (boss.getFrame() < boss.getFrameCount() - 1) { boss.nextFrame(); }
                        else {
                            // The boss is only killed while lives plus hearts are above 1;
                            // it then drops the key where it stood and raises event 3.
                            if (bossLife <= 0 && stageInfo.lives + stageInfo.stageLives > 1) { keyItem.setPosition(boss.getX(), boss.getY()); boss.setActive(false); bossActive = false; finished = true; pendingEvent = 3; }
                            else { boss.setAction(1); boss.setFrame(0); }
                            bossHitLatch = true;
                        }
                    }
                    if (boss.getAction() == 0 || boss.getAction() == 1) { boss.nextFrame(); }
                    if (bossFighting) {
                        // The bubble reverses horizontally outside x 80 to 160, but only when it
                        // is already heading outward, so it cannot flip back and forth at a limit.
                        if (bossBullets[0].getX() < 80 && bossDx[0] < 0 || bossBullets[0].getX() > 160 && bossDx[0] > 0) { bossDx[0] = -bossDx[0]; }
                        if (bossBullets[0].getFrame() < bossBullets[0].getFrameCount() - 1) bossBullets[0].nextFrame();
                        bossBullets[0].move(bossDx[0], bossDy[0]);
                        // Any frame in which the bubble is not touching the hero re-arms hitReady,
                        // so one pass hurts only once.
                        if (GameSession.collides(bossBullets[0], game.heroSprite)) {
                            if (game.heroSprite.getAction() != 8 && game.heroSprite.getAction() != 12 && game.player.hitReady) {
                                game.player.hurt = true; Player2.hurtKind = 1; game.flashing = true; game.player.hitReady = false;
                            }
                        } else game.player.hitReady = true;
                        // With bossDy at -6 the bubble rises every frame; once it is 30 pixels
                        // above the view, it is put back at the boss.
                        if (bossBullets[0].getY() < game.offsetY - 30) { bossBullets[0].setPosition(boss.getX() - 20, boss.getY() - 30); }
                    }
                    break;
                }
                case 1: {
                    // Boss 1 animates every frame, and its defeat is checked before its shots are
                    // updated.
                    boss.nextFrame();
                    if (bossLife <= 0 && stageInfo.lives + stageInfo.stageLives > 1) { keyItem.setPosition(boss.getX(), boss.getY()); boss.setActive(false); bossActive = false; finished = true; pendingEvent = 3; }
                    if (bossFighting) {
                        for (int f = 0; f < 3; f++) {
                            for (int g = 0; g < columns; g++) {
                                // Pieces outside the screen width or the view's vertical span are
                                // hidden first, so the respawn check below counts them as gone.
                                if (bossBulletGrid[f][g].getX() < 0 || bossBulletGrid[f][g].getX() > Display.width || bossBulletGrid[f][g].getY() < game.offsetY || bossBulletGrid[f][g].getY() > game.offsetY + Display.height) { bossBulletGrid[f][g].setActive(false); }
                            }
                        }
                        boolean anyActive = false;
                        for (int f = 0; f < 3; f++) {
                            for (int g = 0; g < columns; g++) {
                                if (bossBulletGrid[f][g].isActive()) { anyActive = true; break; }
                            }
                        }
                        // Once every piece is gone, attackTimer counts up; on the frame it reaches
                        // 6, all fifteen pieces restart at the boss centre with fresh actions.
                        if (!anyActive) {
                            attackTimer++;
                            if (attackTimer > 5) {
                                for (int f = 0; f < 3; f++) {
                                    for (int g = 0; g < columns; g++) {
                                        bossBulletGrid[f][g].setActive(true); bossBulletGrid[f][g].setPosition(boss.getX(), boss.getY() - boss.getHeight() / 2);
                                        if (g == 0) { bossBulletGrid[f][0].setAction(0); bossBulletGrid[f][0].setFrame(0); }
                                        else { bossBulletGrid[f][g].setAction(1); bossBulletGrid[f][g].setFrame(0); }
                                    }
                                }
                                attackTimer = 0;
                            }
                        }
                        for (int f = 0; f < 3; f++) {
                            // Pieces are updated from the tail forward: each copies the position
                            // and active state its predecessor had before that predecessor moved,
                            // then takes its trail's step. With speed 6, trail 0 moves (-6, 6),
                            // trail 1 moves (0, 6) and trail 2 moves (6, 6).
                            for (int g = columns - 1; g >= 0; g--) {
                                if (g > 0) { bossBulletGrid[f][g].setPosition(bossBulletGrid[f][g - 1].getX(), bossBulletGrid[f][g - 1].getY()); bossBulletGrid[f][g].setActive(bossBulletGrid[f][g - 1].isActive()); }
                                if (f == 0) { bossBulletGrid[f][g].move(-bossDx[f], bossDy[f]); }
                                else if (f == 1) { bossBulletGrid[f][g].move(0, bossDy[f]); }
                                else if (f == 2) { bossBulletGrid[f][g].move(bossDx[f], bossDy[f]); }
                                bossBulletGrid[f][g].nextFrame();
                            }
                            // Only each trail's head is tested against the hero, and a damaging
                            // hit hides that head; a trail whose head misses re-arms hitReady.
                            if (GameSession.collides(bossBulletGrid[f][0], game.heroSprite)) {
                                if (game.heroSprite.getAction() != 8 && game.heroSprite.getAction() != 12 && game.player.hitReady) {
                                    bossBulletGrid[f][0].setActive(false); game.player.hurt = true; Player2.hurtKind = 1; game.player.hitReady = false;
                                }
                            } else game.player.hitReady = true;
                        }
                    }
                    break;
                }
                case 2: {
                    // Boss 2 animates only while in action 0.
                    if (boss.getAction() == 0) { boss.nextFrame(); }
                    if (bossLife <= 0 && stageInfo.lives + stageInfo.stageLives > 1) { keyItem.setPosition(boss.getX(), boss.getY()); boss.setActive(false); bossActive = false; finished = true; pendingEvent = 3; }
                    if (bossFighting) {
                        for (int f = 0; f < 3; f++) {
                            if (bossBullets[f].getX() < 0 || bossBullets[f].getX() > Display.width || bossBullets[f].getY() < game.offsetY || bossBullets[f].getY() > game.offsetY + Display.height) { bossBullets[f].setActive(false); }
                        }
                        boolean anyActive = false;
                        for (int f = 0; f < 3; f++) {
                            if (bossBullets[f].isActive()) { anyActive = true; break; }
                        }
                        if (!anyActive) {
                            attackTimer++;
                            if (attackTimer > 5) {
                                for (int f = 0; f < 3; f++) {
                                    bossBullets[f].setActive(true); bossBullets[f].setPosition(boss.getX(), boss.getY() - boss.getHeight() / 2); bossBullets[f].setAction(0); bossBullets[f].setFrame(0);
                                }
                                attackTimer = 0;
                            }
                        }
                        for (int f = 0; f < 3; f++) {
                            // The three fire shots travel up-left, straight up and up-right, 6
                            // pixels per axis per frame.
                            if (f == 0) { bossBullets[f].move(-bossDx[f], -bossDy[f]); }
                            else if (f == 1) { bossBullets[f].move(0, -bossDy[f]); }
                            else if (f == 2) { bossBullets[f].move(bossDx[f], -bossDy[f]); }
                            bossBullets[f].nextFrame();
                            // hitReady is re-armed only when none of the three shots touches the
                            // hero, so overlapping shots cannot hurt twice in one pass.
                            if (!GameSession.collides(bossBullets[f], game.heroSprite)) {
                                boolean anyTouching = false;
                                for (int g = 0; g < 3; g++) {
                                    if (GameSession.collides(bossBullets[g], game.heroSprite)) { anyTouching = true; break; }
                                }
                                if (!anyTouching) { game.player.hitReady = true; }
                            } else if (game.heroSprite.getAction() != 8 && game.heroSprite.getAction() != 12 && game.player.hitReady) {
                                game.player.hurt = true; Player2.hurtKind = 1; game.player.hitReady = false;
                            }
                        }
                    }
                    break;
                }
                case 3: {
                    if (bossLife <= 0 && stageInfo.lives + stageInfo.stageLives > 1) { keyItem.setPosition(boss.getX(), boss.getY()); boss.setActive(false); bossActive = false; finished = true; pendingEvent = 3; }
                    // Boss 3 runs an 81-frame cycle on attackTimer: at 0, or after 80, it returns
                    // to action 0, plays that once, and then loops action 2.
                    if (attackTimer == 0 || attackTimer > 80) { boss.setAction(0); boss.setFrame(0); attackTimer = 0; }
                    if (boss.getAction() == 0) {
                        if (boss.getFrame() < boss.getFrameCount() - 1) { boss.nextFrame(); }
                        else { boss.setAction(2); boss.setFrame(0); }
                    } else if (boss.getAction() == 2) { boss.nextFrame(); }
                    if (bossFighting) {
                        // Ice drops at attackTimer 0, 20 and 40, each time from the hero's current
                        // x at the top of the view, restarting the same single shot.
                        if (attackTimer <= 40 && attackTimer % 20 == 0) { bossBullets[0].setActive(true); bossBullets[0].setPosition(game.heroSprite.getX(), game.offsetY); bossBullets[0].setAction(0); bossBullets[0].setFrame(0); }
                        // Frame 0 is the falling state: the shot moves down 18 pixels a frame
                        // until it hits the hero (when hitReady and the hero's state allow) or the
                        // last row. The later frames then play where it stopped, and the shot is
                        // hidden after the last one.
                        if (bossBullets[0].getFrame() == 0) {
                            bossBullets[0].move(0, bossDy[0]);
                            if (GameSession.collides(bossBullets[0], game.heroSprite)) {
                                if (game.heroSprite.getAction() != 8 && game.heroSprite.getAction() != 12 && game.player.hitReady) {
                                    bossBullets[0].nextFrame(); game.player.hurt = true; Player2.hurtKind = 1; game.player.hitReady = false;
                                }
                            } else {
                                if (GameSession.collides(bossBullets[0], monsters[rowCount - 1])) { bossBullets[0].nextFrame(); }
                                game.player.hitReady = true;
                            }
                        } else if (bossBullets[0].getFrame() < bossBullets[0].getFrameCount() - 1) { bossBullets[0].nextFrame(); }
                        else { bossBullets[0].setActive(false); }
                        attackTimer++;
                    }
                    break;
                }
            }
            // The boss patrols sideways: below x 50 it steps 15 pixels right, and once its right
            // half passes 35 pixels from the right edge it steps 15 pixels left.
            if (boss.getX() < 50) { bossDirection = 15; }
            else if (boss.getX() + boss.getWidth() / 2 > Display.width - 35) { bossDirection = -15; }
            boss.move(bossDirection, 0);
        }
    }
    /**
     * Loads the image and sprite of each requested monster id (0-3) into the slot of the same
     * number and records the list. loadAssets picks monster items from this list, so this must run
     * first; other ids are recorded but load nothing.
     */
    public final void loadMonsterTypes(int[] monsterInfo) {
        monsterTypes = new int[monsterInfo.length];
        for (int z = 0; z < monsterInfo.length; z++) {
            switch (monsterInfo[z]) {
                case 0: {
                    monsterImages[0] = ImageLoader.load("images/monster_cang_ying"); monsterSprites[0] = new SpriteDef("/sprite/monster_cang_ying.sprite", monsterImages[0]);
                    break;
                }
                case 1: {
                    monsterImages[1] = ImageLoader.load("images/monster_ci_wei"); monsterSprites[1] = new SpriteDef("/sprite/monster_ci_wei.sprite", monsterImages[1]);
                    break;
                }
                case 2: {
                    monsterImages[2] = ImageLoader.load("images/monster_piao_chong"); monsterSprites[2] = new SpriteDef("/sprite/monster_piao_chong.sprite", monsterImages[2]);
                    break;
                }
                case 3: {
                    monsterImages[3] = ImageLoader.load("images/monster_zhi_zhu"); monsterSprites[3] = new SpriteDef("/sprite/monster_zhi_zhu.sprite", monsterImages[3]);
                    break;
                }
            }
            monsterTypes[z] = monsterInfo[z];
        }
    }
    /**
     * Restarts all four trails: every piece becomes active at the hero's centre (half the hero's
     * height above its y), with the head on action 0 and the tail on action 1. updateBoard then
     * moves the trails in their four directions.
     */
    public final void fire() {
        for (int f = 0; f < 4; f++) {
            for (int g = 0; g < columns; g++) {
                bulletGrid[f][g].setActive(true);
                bulletGrid[f][g].setPosition(game.heroSprite.getX(), game.heroSprite.getY() - game.heroSprite.getHeight() / 2);
                if (g == 0) { bulletGrid[f][0].setAction(0); bulletGrid[f][0].setFrame(0); }
                else { bulletGrid[f][g].setAction(1); bulletGrid[f][g].setFrame(0); }
            }
        }
    }
    /**
     * Paints the rows in the same window as updateMonsters, converting world y to screen y by
     * subtracting offsetY, then the marker and then the boss. It also recomputes highestIndex.
     */
    public final void drawRows() {
        int firstIdx = (game.offsetY - monsters[0].getY()) / 25;
        int lastIdx = firstIdx + 8 + 2;
        if (firstIdx < 0) firstIdx = 0;
        if (lastIdx >= monsters.length) lastIdx = monsters.length - 1;
        for (int f = firstIdx; f <= lastIdx; f++) {
            if (monsters[f] == null) continue;
            if (monsters[f].isActive()) monsters[f].draw(game.graphics, monsters[f].getX(), monsters[f].getY() - game.offsetY);
            if (items[f] == null || !items[f].isActive()) continue;
            items[f].draw(game.graphics, items[f].getX(), items[f].getY() - game.offsetY);
        }
        // The marker animates only when it is drawn, on menuCol 0 with menuRow 0, 2 or 3.
        if (game.tanHaoSprite != null && stageInfo.menuCol == 0 && (stageInfo.menuRow == 0 || stageInfo.menuRow == 2 || stageInfo.menuRow == 3) && game.tanHaoSprite.isActive()) {
            game.tanHaoSprite.draw(game.graphics, game.tanHaoSprite.getX(), game.tanHaoSprite.getY() - game.offsetY); game.tanHaoSprite.nextFrame();
        }
        // For doneCode, highestIndex is the largest row index still above the top of the view; for
        // example, if rows 0-11 are above it, the result is 11.
        if (stageInfo.currentCode == stageInfo.doneCode) {
            for (int f = 0; f < monsters.length; f++) {
                if (monsters[f] != null && monsters[f].getY() < game.offsetY) {
                    highestIndex = f;
                }
            }
        } else if (stageInfo.currentCode == stageInfo.midCode) {
            // For midCode the scan runs from bottom to top, so the last assignment comes from the
            // highest row below the view, counted from the end. Example: if rows 25-29 are below,
            // the result is 30 - 25 = 5.
            for (int f = monsters.length - 1; f >= 0; f--) {
                if (monsters[f] != null && monsters[f].getY() > game.offsetY + Display.height) {
                    highestIndex = rowCount - f;
                }
            }
        }
        if (GameSession.trialMode == 0 && stageInfo.menuCol == 3 && boss.isActive()) boss.draw(game.graphics, boss.getX(), boss.getY() - game.offsetY);
    }
    /**
     * Draws every active player trail piece, shifted by offsetY.
     */
    public final void drawBullets() {
        for (int f = 0; f < 4; f++) {
            for (int g = 0; g < columns; g++) {
                if (bulletGrid[f][g].isActive()) bulletGrid[f][g].draw(game.graphics, bulletGrid[f][g].getX(), bulletGrid[f][g].getY() - game.offsetY);
            }
        }
    }
    /**
     * Draws the current boss type's shots while the boss is alive; boss 0's bubble is drawn
     * without an active check.
     */
    public final void drawBossBullets() {
        if (stageInfo.menuCol == 3 && bossActive && boss.isActive()) {
            switch (stageInfo.menuRow) {
                case 0: {
                    bossBullets[0].draw(game.graphics, bossBullets[0].getX(), bossBullets[0].getY() - game.offsetY);
                    break;
                }
                case 1: {
                    for (int f = 0; f < 3; f++) {
                        for (int g = 0; g < columns; g++) {
                            if (bossBulletGrid[f][g].isActive()) {
                                bossBulletGrid[f][g].draw(game.graphics, bossBulletGrid[f][g].getX(), bossBulletGrid[f][g].getY() - game.offsetY);
                            }
                        }
                    }
                    break;
                }
                case 2: {
                    for (int f = 0; f < 3; f++) {
                        if (bossBullets[f].isActive()) bossBullets[f].draw(game.graphics, bossBullets[f].getX(), bossBullets[f].getY() - game.offsetY);
                    }
                    break;
                }
                case 3: {
                    if (bossBullets[0].isActive()) { bossBullets[0].draw(game.graphics, bossBullets[0].getX(), bossBullets[0].getY() - game.offsetY); }
                    break;
                }
            }
        }
    }
    /**
     * Per-frame update of the player's bullet trails, including hits on monster items and the
     * boss. It is followed by the event checks for the current menu position and by the overlay of
     * any pending event.
     */
    public final void updateBoard() {
        // Heads that have not hit anything are given their direction every frame: 25 pixels up,
        // down, left or right. On midCode the upward speed includes scrollSpeed; on doneCode,
        // while not locked, the downward speed does. A head in hit action 2 keeps the speed it was
        // given at impact.
        if (bulletGrid[0][0].getAction() != 2) { trailDx[0] = 0; trailDy[0] = -25; if (stageInfo.currentCode == stageInfo.midCode) trailDy[0] = -25 + game.scrollSpeed; else trailDy[0] = -25; }
        if (bulletGrid[1][0].getAction() != 2) { trailDx[1] = 0; if (!game.stage.locked && stageInfo.currentCode == stageInfo.doneCode) trailDy[1] = 25 + game.scrollSpeed; else trailDy[1] = 25; }
        if (bulletGrid[2][0].getAction() != 2) { trailDx[2] = -25; trailDy[2] = 0; }
        if (bulletGrid[3][0].getAction() != 2) { trailDx[3] = 25; trailDy[3] = 0; }
        for (int f = 0; f < 4; f++) {
            for (int z = 0; z < items.length; z++) {
                // Only a head still in flight (action 0) can hit, and only a monster item that is
                // still alive (action 0) can be hit.
                if (items[z] != null && itemTypes[z] == 2 && items[z].isActive() && items[z].getAction() == 0 && bulletGrid[f][0].getAction() == 0
                        && GameSession.collides(bulletGrid[f][0], items[z])) {
                    // On a hit, the monster starts its death action, and the head switches to
                    // burst action 2 centred on the monster and moves with the scroll. Piece 1 is
                    // hidden so that the tail disappears behind the head.
                    items[z].setAction(1); items[z].setFrame(0); bulletGrid[f][0].setAction(2); bulletGrid[f][0].setFrame(0); bulletGrid[f][1].setActive(false);
                    bulletGrid[f][0].setPosition(items[z].getX(), items[z].getY() - items[z].getHeight() / 2 + bulletGrid[f][0].getHeight() / 2);
                    trailDx[f] = 0; trailDy[f] = game.scrollSpeed;
                }
                // The boss check sits inside the item loop, so it repeats for each item index;
                // once the head bursts, its action is no longer 0, and the boss is not hit again
                // by that head.
                if (boss != null && bulletGrid[f][0].getAction() == 0) {
                    if (GameSession.collides(bulletGrid[f][0], boss)) {
                        bulletGrid[f][0].setAction(2); bulletGrid[f][1].setActive(false); bulletGrid[f][0].setPosition(boss.getX(), boss.getY() - boss.getHeight() / 2 + bulletGrid[f][0].getHeight() / 2);
                        trailDx[f] = 0; trailDy[f] = game.scrollSpeed;
                        // the boss loses at most one life per two consecutive hits
                        if (bossHitLatch) {
                            if (bossLife > 0) {
                                bossLife--;
                                switch (stageInfo.menuRow) {
                                    case 0: {
                                        boss.setAction(2); boss.setFrame(0); break;
                                    }
                                }
                            }
                            bossHitLatch = false;
                        } else bossHitLatch = true;
                    } else bossHitLatch = true;
                }
            }
            // The head moves before the off-screen and animation pass, so a head that leaves the
            // view this frame is hidden at once.
            bulletGrid[f][0].move(trailDx[f], trailDy[f]);
            for (int z = 0; z < columns; z++) {
                if (bulletGrid[f][z].getX() < 0 || bulletGrid[f][z].getX() > Display.width || bulletGrid[f][z].getY() < game.offsetY || bulletGrid[f][z].getY() > game.offsetY + Display.height) { bulletGrid[f][z].setActive(false); }
                bulletGrid[f][z].nextFrame();
                // Burst pieces are hidden when their animation reaches its last frame.
                if (bulletGrid[f][z].getAction() == 2 && bulletGrid[f][z].getFrame() == bulletGrid[f][z].getFrameCount() - 1) bulletGrid[f][z].setActive(false);
            }
            // Tail pieces follow from the back: in flight, each takes the position of the piece
            // ahead, and piece 1 takes the head's new spot. After a hit, piece 1 stays put and
            // hidden while pieces 2 onward copy position and visibility, so the hidden gap moves
            // back one piece per frame.
            for (int z = columns - 1; z >= 0; z--) {
                if (z > 0) {
                    if (bulletGrid[f][0].getAction() != 2) { bulletGrid[f][z].setPosition(bulletGrid[f][z - 1].getX(), bulletGrid[f][z - 1].getY()); }
                    else if (z > 1) { bulletGrid[f][z].setPosition(bulletGrid[f][z - 1].getX(), bulletGrid[f][z - 1].getY()); bulletGrid[f][z].setActive(bulletGrid[f][z - 1].isActive()); }
                }
            }
        }
        boolean anyActive = false;
        for (int f = 0; f < 4; f++) {
            for (int z = 0; z < columns; z++) {
                if (bulletGrid[f][z].isActive()) { anyActive = true; break; }
            }
        }
        if (!anyActive) { inputReady = true; lastBulletRow = -1; }
        // Event checks for the current stage; most are skipped while the hero is in action 8 or
        // 12. Each goes through triggerEvent, which ignores events that are already flagged and
        // any second event while one is open.
        switch (game.game.menuRow) {
            case 0: {
                switch (game.game.menuCol) {
                    case 0: {
                        if (GameSession.trialMode == 0 && game.heroSprite.getAction() != 12 && game.heroSprite.getAction() != 8) {
                            // Standing on row 0 raises event 0, and standing within 3 pixels of
                            // either end of the current platform raises event 1. Example: a
                            // platform 60 wide at x 100 with the hero at x 128 gives 28 > 27, so
                            // event 1 fires.
                            if (game.player.platformIndex == 0) { triggerEvent(0, 0, 4); }
                            if (game.player.platformIndex != -1) {
                                boolean nearLeftEnd = monsters[game.player.platformIndex].getX() - game.heroSprite.getX() > monsters[game.player.platformIndex].getWidth() / 2 - 3;
                                boolean nearRightEnd = game.heroSprite.getX() - monsters[game.player.platformIndex].getX() > monsters[game.player.platformIndex].getWidth() / 2 - 3;
                                if (nearLeftEnd || nearRightEnd) { triggerEvent(1, 1, 1); }
                            }
                        }
                        break;
                    }
                    case 1: {
                        if (GameSession.trialMode == 0) {
                            if (game.heroSprite.getAction() != 12 && game.heroSprite.getAction() != 8) {
                                // On the last row, event 0 fires. If flag 3 is unset, event 3
                                // fires once any monster item is more than 40 pixels below the top
                                // of the view while the hero stands on a platform.
                                if (game.player.platformIndex == rowCount - 1) triggerEvent(0, 0, 1);
                                if (!stageInfo.stageFlags[stageInfo.menuRow][stageInfo.menuCol][3]) {
                                    for (int f = 0; f < rowCount; f++) {
                                        if (itemTypes[f] == 2 && items[f].getY() - game.offsetY > 40 && game.player.platformIndex != -1) {
                                            triggerEvent(3, 3, 1); break;
                                        }
                                    }
                                }
                                // Event 4 requires stageLives below 3, the hero not currently
                                // hurt, and the hero on a platform.
                                if (!stageInfo.stageFlags[stageInfo.menuRow][stageInfo.menuCol][4] && stageInfo.stageLives < 3 && !game.player.hurt && game.player.platformIndex != -1) triggerEvent(4, 4, 1);
                            }
                            if (!stageInfo.stageFlags[stageInfo.menuRow][stageInfo.menuCol][6]) {
                            }
                        }
                        break;
                    }
                    case 2: {
                        if (game.heroSprite.getAction() != 12 && game.heroSprite.getAction() != 8 && !stageInfo.stageFlags[stageInfo.menuRow][stageInfo.menuCol][0]) {
                            for (int f = 0; f < rowCount; f++) {
                                // If flag 0 is unset, event 0 fires once any wing item is more
                                // than 30 pixels below the top of the view while the hero is on a
                                // platform; event 1 below fires while the hero floats after taking
                                // a wing.
                                if (itemTypes[f] == 3 && items[f].getY() - game.offsetY > 30 && game.player.platformIndex != -1) { triggerEvent(0, 0, 1); break; }
                            }
                        }
                        if (game.heroSprite.getAction() != 8 && !stageInfo.stageFlags[stageInfo.menuRow][stageInfo.menuCol][1] && game.player.floating) triggerEvent(1, 1, 1);
                        break;
                    }
                    case 3: {
                        // On the last row, after an event has locked the stage: if flag 3 is
                        // already set, the boss fight starts; otherwise event 3 opens page set 2,
                        // page 3.
                        if (GameSession.trialMode == 0 && game.player.platformIndex == rowCount - 1 && locked) {
                            if (stageInfo.stageFlags[stageInfo.menuRow][stageInfo.menuCol][3]) { bossActive = true; }
                            else triggerEvent(3, 2, 3);
                        }
                        break;
                    }
                }
                break;
            }
            case 1: {
                if (game.heroSprite.getAction() != 12 && game.heroSprite.getAction() != 8) {
                    switch (stageInfo.menuCol) {
                        case 0: {
                            if (GameSession.trialMode == 0 && game.player.platformIndex == rowCount - 1) triggerEvent(0, 0, 3);
                            break;
                        }
                        case 2: {
                            if (GameSession.trialMode == 0 && game.player.platformIndex == rowCount - 1) triggerEvent(0, 0, 6);
                            break;
                        }
                        case 3: {
                            // This case checks for row 0, whereas the other column 3 cases check
                            // for the last row.
                            if (GameSession.trialMode == 0 && game.player.platformIndex == 0 && locked) triggerEvent(3, 0, 4);
                            break;
                        }
                    }
                }
                break;
            }
            case 2: {
                if (game.heroSprite.getAction() != 12 && game.heroSprite.getAction() != 8) {
                    switch (stageInfo.menuCol) {
                        case 0: {
                            if (GameSession.trialMode == 0 && game.player.platformIndex == 0) triggerEvent(0, 0, 4);
                            break;
                        }
                        case 3: {
                            if (GameSession.trialMode == 0 && game.player.platformIndex == rowCount - 1 && locked) triggerEvent(3, 0, 4);
                            break;
                        }
                    }
                }
                break;
            }
            case 3: {
                if (game.heroSprite.getAction() != 12 && game.heroSprite.getAction() != 8) {
                    switch (stageInfo.menuCol) {
                        case 0: {
                            if (GameSession.trialMode == 0) {
                                if (game.player.platformIndex == rowCount - 1) triggerEvent(0, 0, 2);
                                // Once flag 0 is set, standing on any platform other than the last
                                // row raises event 1.
                                if (stageInfo.stageFlags[stageInfo.menuRow][stageInfo.menuCol][0] && game.player.platformIndex != rowCount - 1 && game.player.platformIndex != -1) triggerEvent(1, 1, 2);
                            }
                            break;
                        }
                        case 3: {
                            if (GameSession.trialMode == 0 && game.player.platformIndex == rowCount - 1 && locked) triggerEvent(3, 0, 4);
                            break;
                        }
                    }
                }
                break;
            }
        }
        // While an event is open and its flag is still unset, the overlay is drawn every frame:
        // type 1 when scrollRow is even and type 3 when it is odd. Once overlayStep is past 2, the
        // text page is drawn on top.
        if (GameSession.trialMode == 0 && !canAct && !stageInfo.stageFlags[stageInfo.menuRow][stageInfo.menuCol][eventId]) {
            if (stageInfo.scrollRow % 2 == 0) stageInfo.drawOverlay(1); else stageInfo.drawOverlay(3);
            if (overlayStep > 2) game.drawTextPage();
        }
    }
    /**
     * Opens event ev if its flag for the current menu position is unset and no other event is
     * open. It records the event, blocks further events, loads the given page of text, locks the
     * stage and stops the hero, then sets pendingEvent to 2. A hero on the wing (action 12) keeps
     * its state and only has its speed zeroed; any other hero is reset.
     */
    private void triggerEvent(int ev, int pageId, int pageNo){
        if (!stageInfo.stageFlags[stageInfo.menuRow][stageInfo.menuCol][ev] && canAct) {
            eventId = ev; canAct = false; stageInfo.loadPageText(pageId, pageNo); locked = true; game.player.resumePending = true;
            if (game.heroSprite.getAction() != 12) { game.player.reset(); }
            else { game.player.speedX = 0; game.player.speedY = 0; }
            pendingEvent = 2;
        }
    }
    /**
     * Board sprite slots are indexed by board type as loadBoardTypes fills them, and monster slots
     * by id 0-3; boardSprites has one more slot than boardImages because types 3 and 4 share an
     * image.
     */
    private Image moneyImage; private Image wingImage; private Image bulletBallImage; private Image[] boardImages=new Image[10]; private Image[] monsterImages=new Image[4]; private SpriteDef moneySprite; private SpriteDef wingSprite; private SpriteDef[] boardSprites=new SpriteDef[11]; private SpriteDef[] monsterSprites=new SpriteDef[4];
    private int[] moneyActions = { 0, 2, 4 };
}
