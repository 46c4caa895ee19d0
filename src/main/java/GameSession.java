/*
 * Keeps one game session's state and drives its per-frame sequences. setMode switches modes and
 * can restore the menu cursor once. loadText and loadPageText turn .bmt text resources into lines
 * wrapped to the current layout width. The loadSound, playSound and stopSound methods manage one
 * MIDI music player and one effect player. Progress, payment counts and scores are saved to and
 * read from small record stores. The intro, goal, failure, respawn and finish methods are called
 * once per frame and share the stage and frameTimer counters; each sets both back to 0 when its
 * sequence ends so the next sequence starts at phase 0.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameSession
{
    public static int textId;           // text loaded last, for the text layout
    private GameScreen game;            // owning scene, set before loading data
    private String resourcePath;        // text of the loaded .bmt resource
    /**
     * 0 selects regular mode, with a best score per stage, the stage banner and the unlock steps;
     * any other value uses the five-entry highScores table and skips unlocking in showGoal.
     */
    public static int trialMode = 0;
    public String[][] textLines;    // wrapped text lines of current page
    public int lineCount;               // number of text blocks in textLines
    public int marginX;                // left text margin
    public int marginY;                                     // top text margin
    private int contentWidth;                                      // usable text width
    public int contentY;
    public int textPlacement = 1;
    /**
     * First visible wrapped line; clearText and loadPageText set it back to 0.
     */
    public int scrollRow;
    public int contentHeight;
    public int subFrame;
    public int spriteRow;
    public int selection;
    private int savedSelection;            // cursor index restored on the next mode change
    public boolean resumePending;           // true to restore the saved selection on the next mode change
    public int frameTimer;                // generic frame counter for scene updates
    public int stage;                     // current phase of the running sequence
    public int frameCount;
    /**
     * -1 until the first setMode call; previousMode takes this value on that call.
     */
    public static byte gameMode = -1;
    public static byte previousMode;
    /**
     * setMode sets this to -1; finishSend, cancelSend and showFailure set the mode they switch to.
     */
    public static byte nextMode;
    public static boolean modeChanged;
    public int levelIndex;
    public int subLevelIndex;
    public int menuCol;
    public int menuRow;
    public int lives;
    public int stageLives;
    /**
     * Indexed by level 0-3; initProgress leaves only level 0 open.
     */
    public boolean[] levelLocked = new boolean[4];
    /**
     * Indexed [menuRow][menuCol], i.e. [level][stage]; initProgress opens only [0][0], and
     * showUnlockBanner and showFinish open further entries.
     */
    public boolean[][] stageLocked = new boolean[4][4];
    /**
     * Ten flags per stage, saved and restored with the rest of the progress record.
     */
    public boolean[][][] stageFlags = new boolean[4][4][10];
    /**
     * Used only in trial mode; saveData(11) writes all five entries.
     */
    public int[] highScores = new int[5];
    /**
     * Best score per [menuRow][menuCol], kept in regular mode by recordScore and shown by
     * showGoal.
     */
    private int[][] bestScores = new int[4][4];
    /**
     * The intro methods compare currentCode with doneCode and midCode to choose where the hero
     * lands and whether the tip sprite is drawn.
     */
    public int doneCode = 8;
    public int midCode = 2;
    public int currentCode = 0;
    public byte musicTrack;
    public boolean bgmEnabled;
    public boolean sfxEnabled;
    public Player bgmPlayer;
    public Player sfxPlayer;
    private RecordStore recordStore;
    /**
     * 1 while idle; requestSend sets 2, and finishSend and cancelSend set it back to 1.
     */
    public int smsStage = 1;
    public byte payStatus;
    public boolean paid;
    /**
     * Messages per payment item; sendLimit is sendBuffer divided by this value.
     */
    private byte chunkSize;
    private byte arraySize;
    /**
     * Per-item amount that initialize sets to 4; dividing it by chunkSize gives sendLimit.
     */
    private byte[] sendBuffer;
    public byte[] sendLimit;
    /**
     * Messages already sent per item; saveData(3) stores it and loadData(3) restores it.
     */
    public byte[] sentCount;
    public SmsSender smsSender;
    /**
     * Countdown for the tip-sprite phase of both intro methods; it is reset to 3 when that phase
     * ends, so every tip phase lasts four frames.
     */
    private int waitFrames = 3;

    /**
     * Must run once before any other method, because initProgress, the sequences and the loaders
     * all use game; sets up a single payment item that needs 4 / 1 = 4 messages, with none sent
     * yet.
     */
    public final void initialize(GameScreen g)
    {
        game = g;    // store reference to main scene

        // A size of 1 gives each payment array one slot, so every other method uses only index 0.
        arraySize = 1;  // allocate tracking arrays for SMS payment configuration
        payStatus    = 0;
        sendBuffer  = new byte[arraySize];
        sentCount  = new byte[arraySize];
        sendLimit   = new byte[arraySize];

        paid = false;                    // whether user has completed payment

        chunkSize = 1;
        sendBuffer[0] = 4;
        sendLimit[0] = (byte)(sendBuffer[0] / chunkSize);
        for (int j = 0; j < sentCount.length; j++)
        {
            sentCount[j] = 0;
        }

        smsSender = new SmsSender();

        // initProgress writes game.teachDone, so game must be assigned first.
        initProgress();
    }

    /**
     * Resets progress for a new game: 3 lives, level 0 stage 0 selected, and only level 0 and its
     * stage 0 unlocked. Best scores and stage flags are left unchanged.
     */
    public final void initProgress()
    {
        lives = 3;
        levelIndex     = 0;
        subLevelIndex  = 0;
        menuCol       = 0;
        menuRow       = 0;

        game.teachDone     = false;

        // Default unlock state: all stages locked except first
        for (int l = 0; l < 4; l++)
        {
            // Only index 0 stays open; for example, levelLocked becomes {false, true, true, true}.
            if (l == 0) { levelLocked[l] = false; }
            else  { levelLocked[l] = true; }
            for (int s = 0; s < 4; s++)
            {
                if (l == 0 && s == 0) { stageLocked[l][s] = false; }
                else  { stageLocked[l][s] = true; }
            }
        }
    }

    /**
     * Must run on every mode change, because it sets up the cursor and the animation counters for
     * the new mode. spriteRow starts at 0 and then picks a row by target mode, e.g. mode 5 gets
     * row 6, and mode 43 gets row 5 in regular mode and row 4 in trial mode.
     */
    public final void setMode(byte gameState)
    {
        previousMode = gameMode;        // save last state for back navigation
        nextMode = -1;    // no pending target mode

        // resumePending restores the cursor from the previous mode once, then clears itself.
        // Otherwise the cursor of the mode being left is kept for a later resume, and the cursor
        // starts at 0.
        if (resumePending)
        {
            resumePending = false;
            selection = savedSelection;
        }
        else
        {
            savedSelection = selection;
            selection = 0;
        }
        // Animation counters restart for each new mode; modes not listed in the switch keep sprite
        // row 0.
        spriteRow = 0;
        frameCount = 0;
        subFrame = 0;

        switch (gameState)
        {
            case 41: spriteRow = 3; break;
            case 9:  spriteRow = 4; break;
            case 39: spriteRow = 2; break;
            case 27: spriteRow = 2; break;
            case 23: spriteRow = 2; break;
            case 43: if (trialMode == 0) { spriteRow = 5; } else { spriteRow = 4; } break;
            case 37: spriteRow = 2; break;
            case 5:  spriteRow = 6; break;
            default: break;
        }

        gameMode       = gameState;
        // Cleared after gameMode is updated.
        modeChanged  = false;
    }

    /**
     * Sets the text box layout for a screen id, then reads that screen's resource and fills
     * textLines with wrapped blocks. Each block is the text between a tag and the next "!!". Ids
     * not listed still update textId and leave the layout alone. Screen 15 fills the map arrays on
     * game, and screen 20 only keeps the raw text for loadPageText.
     */
    public final void loadText(int screen)
    {
        switch (screen)
        {
            case 1:
                // Help screen
                marginX    = 10;
                marginY    = 20;
                contentHeight    = 20;
                // Subtracting 20 leaves a 10 px margin on each side, matching marginX.
                contentWidth    = Display.width - 20;
                contentY    = Display.height - 60;
                lineCount = 1;
                textLines = new String[lineCount][];
                textLines[0] = ImageLoader.wrapLines(ImageLoader.extractSection(ImageLoader.readText("info/help.bmt"), "[Control]", "!!", 0), Display.font, contentWidth);
                break;

            case 2:
                // About screen
                marginX    = 10;
                marginY    = 20;
                contentHeight    = 20;
                contentWidth    = Display.width - 20;
                contentY    = Display.height - 50;
                lineCount = 1;
                textLines = new String[lineCount][];
                textLines[0] = ImageLoader.wrapLines(ImageLoader.extractSection(ImageLoader.readText("info/about.bmt"), "[About]", "!!", 0), Display.font, contentWidth);
                break;

            case 3:
                // Payment dialog
                marginX    = 20;
                marginY    = 20;
                contentHeight    = marginY;
                // Fixed screen numbers, not Display size: 176 - 2 * 20 = 136 px wide and 208 - 40
                // - 10 = 158 px tall.
                contentWidth    = 176 - (marginX * 2);
                contentY    = 208 - (marginY * 2) - 10;
                lineCount = 1;
                // Reloads sentCount from storage before the message counts are built into the
                // dialog text.
                loadData((byte)3);
                // For example, with a limit of 4 and 1 already sent, remaining is 3.
                int remaining = sendLimit[0] - sentCount[0];
                // The fixed dialog text has the current sent count and remaining count joined into
                // it, and it is wrapped as a single block.
                resourcePath = "\u8fd9\u624d\u662f\u521a\u521a\u5f00\u59cb~\u7cbe\u5f69\u7684CG\uff0c\u723d\u5feb\u7684BOSS\u6218\uff0c\u8d85\u5f3a\u7684\u6b66\u5668\uff0c\u66f4\u591a\u523a\u6fc0\u7684\u5192\u9669\u7b49\u5f85\u7740\u4f60\uff01\u7ee7\u7eed\u6e38\u620f\u9700\u6d88\u8d394\u5143\u9a8c\u8bc1\u6b63\u7248\uff1a\u6c38\u4e45\u5f00\u542f\u6240\u6709\u5173\u5361\uff0c\u5e76\u5f00\u542f\u81ea\u7531\u6a21\u5f0f\u3002\u4fe1\u606f\u8d391\u5143/\u6761\uff0c\u51714\u6761\uff0c\u5408\u8ba14\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff0c\u70b9\u51fb\u201c\u70b9\u64ad\u201d\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\uff0c\u5ba2\u670d\u7535\u8bdd\uff1a0000-00000000\u3002\u60a8\u5c06\u9009\u62e9\u672c\u516c\u53f8\u63d0\u4f9b\u7684\u624b\u673a\u6e38\u620f\u4ea7\u54c1\uff0c\u4fe1\u606f\u8d391\u5143/\u6761\uff0c\u7ee7\u7eed\u70b9\u64ad\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u60a8\u5df2\u7ecf\u53d1\u9001\u4e86"
                        + sentCount[0] + "\u6761\u77ed\u4fe1\uff0c\u8fd8\u9700\u53d1\u9001" + remaining + "\u6761\u77ed\u4fe1\u3002";
                textLines = new String[lineCount][];
                textLines[0] = ImageLoader.wrapLines(resourcePath, Display.font, contentWidth);
                break;

            case 11:
                // CG gallery
                contentWidth = 130;
                contentY = 80;
                lineCount = 5;
                resourcePath = ImageLoader.readText("info/cg.bmt");
                textLines = new String[lineCount][];
                for (int i = 0; i < lineCount; i++)
                {
                    // Builds tags [cg][0] through [cg][4], one block per gallery entry.
                    String cgTag = "[cg][" + i + "]";
                    String cgText = ImageLoader.extractSection(resourcePath, cgTag, "!!", 0);
                    textLines[i] = ImageLoader.wrapLines(cgText, Display.font, contentWidth);
                }
                break;

            case 12:
                // Teach mode
                marginX    = 15;
                marginY    = 110;
                contentHeight    = 110;
                contentWidth    = 145;
                contentY    = 80;
                lineCount    = 10;
                resourcePath = ImageLoader.readText("info/teach.bmt");
                textLines = new String[lineCount][];
                for (int i = 0; i < lineCount; i++)
                {
                    // Tags run from [teach_0][0] to [teach_0][9], giving ten tutorial pages.
                    String teachTag = "[teach_0][" + i + "]";
                    String teachText = ImageLoader.extractSection(resourcePath, teachTag, "!!", 0);
                    textLines[i] = ImageLoader.wrapLines(teachText, Display.font, contentWidth);
                }
                break;

            case 15:
                // Big map preload (all levels and stages)
                resourcePath = ImageLoader.readText("info/big_map.bmt");
                // For each level this stores one big-map section and four small-map sections, so
                // every row of game.smallMap needs at least four slots. textLines is not touched
                // here.
                for (int lv = 0; lv < game.bigMap.length; lv++)
                {
                    String bigKey = "[bigMap][" + lv + "]";
                    game.bigMap[lv] = ImageLoader.extractSection(resourcePath, bigKey, "!!", 0);

                    for (int st = 0; st < 4; st++)
                    {
                        String smallKey = "[smallMap][" + lv + "][" + st + "]";
                        game.smallMap[lv][st] = ImageLoader.extractSection(resourcePath, smallKey, "!!", 0);
                    }
                }
                break;

            case 20:
                // In-game dialog
                contentWidth = 150;
                contentY = 78;
                resourcePath = ImageLoader.readText("info/dialog_game.bmt");
                break;

            case 21:
                // Game end dialog
                marginX = 30;
                marginY = 240;
                contentHeight = marginY;
                // With a 30 px margin on each side, the width is the screen width minus 60.
                contentWidth = Display.width - (marginX * 2);
                contentY = Display.height - contentHeight;
                lineCount = 4;
                resourcePath = ImageLoader.readText("info/game_end.bmt");
                textLines = new String[lineCount][];
                for (int i = 0; i < lineCount; i++)
                {
                    String endTag = "[end][" + i + "]";
                    String endText = ImageLoader.extractSection(resourcePath, endTag, "!!", 0);
                    textLines[i] = ImageLoader.wrapLines(endText, Display.font, contentWidth);
                }
                break;
        }

        // Recorded for every screen id, including ones the switch does not handle.
        textId = screen;    // record which text loaded
    }

    /**
     * Resets the layout fields and drops all loaded text. Each wrapped line is set to null before
     * the outer array is released, and a null textLines is skipped.
     */
    public final void clearText()
    {
        marginX  = 0;
        marginY  = 0;
        contentWidth  = 0;
        contentY  = 0;
        lineCount  = 0;
        scrollRow = 0;
        resourcePath = null;

        if (textLines != null)
        {
            for (int i = 0; i < textLines.length; i++)
            {
                if (textLines[i] != null)
                {
                    for (int j = 0; j < textLines[i].length; j++)
                    {
                        textLines[i][j] = null;
                    }
                }
            }
            textLines = null;
        }
    }

    /**
     * Needs the resource from loadText already in resourcePath, and reads menuRow and menuCol to
     * pick the page, so those must be set before the call.
     */
    public final void loadPageText(int pageNum, int pageCount)
    {
        String tagStart = null;
        String tagEnd   = null;

        // Each page starts scrolled to the top.
        scrollRow = 0;
        // Reset scroll and load the lines of the current stage's page
        this.lineCount = pageCount;

        // Replaces any earlier lines with pageCount new blocks, one for each page index i.
        textLines = new String[this.lineCount][];

        for (int i = 0; i < this.lineCount; i++)
        {
            // Build open and close tags: [row][col][pageNum][page]
            tagStart = "[" + menuRow + "][" + menuCol + "][" + pageNum + "][" + i + "]";
            tagEnd   = "[/" + menuRow + "]["
                              + menuCol + "][" + pageNum
                              + "][" + i + "]";
            // For example, with menuRow 1, menuCol 2, pageNum 0 and i 3, the text is taken from
            // "[1][2][0][3]" up to "[/1][2][0][3]" and wrapped to the width set by loadText, which
            // is 150 for screen 20.
            String pageText = ImageLoader.extractSection(resourcePath, tagStart, tagEnd, 0);
            textLines[i] = ImageLoader.wrapLines(pageText, Display.font, contentWidth);
        }
    }

    /**
     * Channel 1 is music and channel 2 is effects. If a player already exists for the channel, the
     * call keeps it, so a different track needs stopSound first. musicTrack is updated even when
     * no new player is made. Players are prefetched but not started; playSound starts them.
     */
    public final void loadSound(byte channel, byte trackNum)
    {
        switch (channel)
        {
            case 1:
                musicTrack = trackNum;
                try
                {
                    if (bgmPlayer != null) { break; }
                    String midi = null;
                    switch (trackNum)
                    {
                        case 1: midi = "/music/music_cg.mid"; break;
                        case 2: midi = "/music/music_cover.mid"; break;
                        case 3: midi = "/music/music_spring.mid"; break;
                        case 4: midi = "/music/music_battle.mid"; break;
                        case 5: midi = "/music/music_logo.mid"; break;
                    }
                    bgmPlayer = Manager.createPlayer(getClass().getResourceAsStream(midi), "audio/midi");
                    bgmPlayer.prefetch();
                    // Track 5 plays once; the other music tracks loop forever, because -1 means an
                    // endless loop.
                    if (trackNum == 5) { bgmPlayer.setLoopCount(1); }
                    else                  { bgmPlayer.setLoopCount(-1); }
                }
                catch (Exception e) { e.printStackTrace(); }
                break;

            case 2:
                try
                {
                    if (sfxPlayer != null) { break; }
                    String sfx = null;
                    switch (trackNum)
                    {
                        case 2: sfx = "/music/music_success.mid"; break;
                        case 3: sfx = "/music/music_fail.mid"; break;
                    }
                    sfxPlayer = Manager.createPlayer(getClass().getResourceAsStream(sfx), "audio/midi");
                    sfxPlayer.prefetch();
                    // Effects always play once.
                    sfxPlayer.setLoopCount(1);
                }
                catch (Exception e) { e.printStackTrace(); }
                break;
        }
    }

    /**
     * Only starts a player that loadSound has already created and only when its channel is turned
     * on, so loadSound must come before this.
     */
    public final void playSound(byte channel)
    {
        try
        {
            switch (channel)
            {
                case 1:
                    // When a channel is switched off, the player is left as it is, so the enabled
                    // flags decide what is heard.
                    if (bgmEnabled && bgmPlayer != null) { bgmPlayer.start(); }
                    break;
                case 2:
                    if (sfxEnabled && sfxPlayer != null) { sfxPlayer.start(); }
                    break;
            }
        }
        catch (MediaException e)
        {
            e.printStackTrace();
        }
    }

        /**
         * Stops without closing, so playSound can start the same player again.
         */
        private void pauseSound(byte channel)
        {
            try
            {
                switch (channel)
                {
                    case 1:
                        // Stopping also needs the channel's enabled flag.
                        if (bgmEnabled && bgmPlayer != null) { bgmPlayer.stop(); }
                        break;
                    case 2:
                        if (sfxEnabled && sfxPlayer != null) { sfxPlayer.stop(); }
                        break;
                }
            }
            catch (Exception e) { e.printStackTrace(); }
        }

    /**
     * Closes and drops the player so the next loadSound creates a new one; music also resets
     * musicTrack to 0.
     */
    public final void stopSound(byte channel)
    {
        switch (channel)
        {
            case 1:
                if (bgmPlayer != null)
                {
                    bgmPlayer.close();
                    bgmPlayer = null;
                }
                // Resets the track number even if there was no player.
                musicTrack = 0;
                break;

            case 2:
                if (sfxPlayer != null)
                {
                    sfxPlayer.close();
                    sfxPlayer = null;
                }
                break;
        }
    }

    // ===================== Save / Load =====================

    private static RecordStore openRecord(String name)
    {
        RecordStore rs = null;
        // Names longer than 32 characters are refused, as RMS requires. This and any open failure
        // return null, and callers then skip the save or load.
        if (name.length() > 32) { return null; }
        try
        {
            rs = RecordStore.openRecordStore(name, true);
            // A new store gets a single 0xFF byte as record 1, so record 1 exists before the first
            // save; loadData treats a first byte of -1 as nothing saved yet.
            if (rs.getNumRecords() == 0)
            {
                byte[] seed = new byte[1];
                seed[0] = (byte)0xFF;
                rs.addRecord(seed, 0, seed.length);
            }
            return rs;
        }
        catch (Exception e)
        {
            return null;
        }
    }    // open or create a named record store

    /**
     * Sends one payment message if the limit is not reached yet. The count goes up before the
     * sender thread starts, and smsStage becomes 2 until finishSend or cancelSend sets it back.
     */
    public final void requestSend()
    {
        if (sentCount[0] < sendLimit[0])
        {
            smsSender.setNumber("00000000");
            smsSender.setContent("SMS_CONTENT_PLACEHOLDER");
            smsStage = 2;
            sentCount[0]++;
            new Thread(smsSender).start();
        }
    }

    public final void finishSend()
    {
        // Ends a send: moves the running sequence on, opens stage [0][1] and selects it. paid is
        // set only when the count equals the limit, e.g. 4 of 4.
        stage++;
        frameTimer = 0;
        levelIndex = 0;
        subLevelIndex = 1;
        stageLocked[0][1] = false;
        if (sentCount[0] == sendLimit[0]) { paid = true; }
        // Saved before the mode change, so the new count and paid flag are stored even if the next
        // mode reloads them.
        saveData((byte)3);
        nextMode = 9;
        game.changeState((byte)9);
        smsStage = 1;
    }

    public final void cancelSend()
    {
        // Stores the current count without marking anything paid, then goes to mode 9.
        smsStage = 1;
        saveData((byte)3);
        nextMode = 9;
        game.changeState((byte)9);
    }

    /**
     * Writes one category to record 1 of its store, replacing what was there. The progress record
     * (type 1) holds lives, 4 level flags, 16 stage flags, 160 stage flags, 16 best scores, then
     * the level and stage indices: 4 + 4 + 16 + 160 + 64 + 8 = 256 bytes. loadData reads the
     * fields in exactly this order.
     */
    public final void saveData(byte type)
    {
        switch (type)
        {
            case 1:
                recordStore = openRecord("baseDataAlways");
                if (recordStore != null)
                {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(bos);
                    try
                    {
                        dos.writeInt(lives);
                        for (int l = 0; l < 4; l++) { dos.writeBoolean(levelLocked[l]); }
                        for (int l = 0; l < 4; l++)
                        {
                            for (int s = 0; s < 4; s++) { dos.writeBoolean(stageLocked[l][s]); }
                        }
                        for (int l = 0; l < stageFlags.length; l++)
                        {
                            for (int s = 0; s < stageFlags[0].length; s++)
                            {
                                for (int k = 0; k < stageFlags[0][0].length; k++)
                                {
                                    dos.writeBoolean(stageFlags[l][s][k]);
                                }
                            }
                        }
                        for (int l = 0; l < bestScores.length; l++)
                        {
                            for (int s = 0; s < bestScores[0].length; s++)
                            {
                                dos.writeInt(bestScores[l][s]);
                            }
                        }
                        dos.writeInt(levelIndex);
                        dos.writeInt(subLevelIndex);

                        dos.close();
                        byte[] data = bos.toByteArray();
                        recordStore.setRecord(1, data, 0, data.length);
                        recordStore.closeRecordStore();
                    }
                    catch (Exception e) { try { recordStore.closeRecordStore(); } catch (Exception x) { } }
                }
                break;

            case 3:
                recordStore = openRecord("baseDataPay");
                if (recordStore != null)
                {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(bos);
                    try
                    {
                        // Payment record: one boolean byte plus one byte per sentCount slot, so 2
                        // bytes with the single item.
                        dos.writeBoolean(paid);
                        for (int i = 0; i < sentCount.length; i++) { dos.write(sentCount[i]); }

                        dos.close();
                        byte[] data = bos.toByteArray();
                        recordStore.setRecord(1, data, 0, data.length);
                        recordStore.closeRecordStore();
                    }
                    catch (Exception e) { try { recordStore.closeRecordStore(); } catch (Exception x) { } }
                }
                break;

            case 11:
                // The current score is merged into the tables first, so the saved table includes
                // it.
                recordScore();
                recordStore = openRecord("baseDataScore");
                if (recordStore != null)
                {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(bos);
                    try
                    {
                        for (int i = 0; i < highScores.length; i++)
                        {
                            // Five ints, 20 bytes.
                            dos.writeInt(highScores[i]);
                        }
                        dos.close();
                        byte[] data = bos.toByteArray();
                        recordStore.setRecord(1, data, 0, data.length);
                        recordStore.closeRecordStore();
                    }
                    catch (Exception e) { try { recordStore.closeRecordStore(); } catch (Exception x) { } }
                }
                break;
        }
    }

    /**
     * Reads record 1 of one category back into the fields, in the same order saveData wrote them.
     * The store is closed before parsing. A first byte of -1 means only the seed byte is there,
     * and all fields keep their current values.
     */
    public final void loadData(byte type)
    {
        switch (type)
        {
            case 1:
                recordStore = openRecord("baseDataAlways");
                if (recordStore != null)
                {
                    try
                    {
                        byte[] data = recordStore.getRecord(1);
                        recordStore.closeRecordStore();
                        if (data[0] != -1)
                        {
                            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                            lives = dis.readInt();
                            for (int l = 0; l < 4; l++) { levelLocked[l] = dis.readBoolean(); }
                            for (int l = 0; l < 4; l++)
                            {
                                for (int s = 0; s < 4; s++) { stageLocked[l][s] = dis.readBoolean(); }
                            }
                            for (int l = 0; l < stageFlags.length; l++)
                            {
                                for (int s = 0; s < stageFlags[0].length; s++)
                                {
                                    for (int k = 0; k < stageFlags[0][0].length; k++)
                                    {
                                        stageFlags[l][s][k] = dis.readBoolean();
                                    }
                                }
                            }
                            for (int l = 0; l < bestScores.length; l++)
                            {
                                for (int s = 0; s < bestScores[0].length; s++)
                                {
                                    bestScores[l][s] = dis.readInt();
                                }
                            }
                            levelIndex = dis.readInt();
                            subLevelIndex = dis.readInt();
                            dis.close();
                        }
                    }
                    catch (Exception e) { }
                }
                break;

            case 3:
                recordStore = openRecord("baseDataPay");
                if (recordStore != null)
                {
                    try
                    {
                        byte[] data = recordStore.getRecord(1);
                        recordStore.closeRecordStore();
                        if (data[0] != -1)
                        {
                            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                            paid = dis.readBoolean();
                            // readByte matches the single byte that write() stored for each count.
                            for (int i = 0; i < sentCount.length; i++) { sentCount[i] = dis.readByte(); }

                            dis.close();
                        }
                    }
                    catch (Exception e) { }
                }
                break;

            case 11:
                recordStore = openRecord("baseDataScore");
                if (recordStore != null)
                {
                    try
                    {
                        byte[] data = recordStore.getRecord(1);
                        recordStore.closeRecordStore();
                        if (data[0] != -1)
                        {
                            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                            for (int i = 0; i < highScores.length; i++)
                            {
                                highScores[i] = dis.readInt();
                            }
                            dis.close();
                        }
                    }
                    catch (Exception e) { }
                }
                break;
        }
    }

    /**
     * Asks the platform to open the URL and then exits the MIDlet; a failure is printed and the
     * app keeps running.
     */
    public static void openUrl(String url)
    {
        try
        {
            _Project.midlet.platformRequest(url);
            _Project.midlet.exit();
        }
        catch (Exception e) { e.printStackTrace(); }
    }    // open URL in browser and exit

    // ===================== Game Update =====================

    public final void updateDropInIntro()
    {
        // Called every frame during the drop-in intro. Phase 0 drops the hero onto the stage,
        // phase 1 shows the tip sprite, phase 2 shows the stage banner, and phase 3 returns
        // control and sets stage back to 0.
        game.heroSprite.nextFrame();

        // The hero moves by its speed only while the player's resumePending flag is set.
        if (game.player.resumePending)
        {
            game.heroSprite.move(game.player.speedX, game.player.speedY);
        }

        switch (stage)
        {
            case 0:
                // Phase 0: move the hero until it passes mid-screen
                if ((game.heroSprite.getY() + game.player.speedY) > game.offsetY + (Display.height >> 1))
                {
                    // Fires when the next Y would pass the middle of the screen below offsetY,
                    // e.g. 160 px below it on a 320 px screen.
                    game.heroSprite.setAction(9);
                    game.heroSprite.setFrame(0);

                    // When currentCode equals doneCode the hero lands on monsters[0], otherwise on
                    // the last row; its Y becomes that monster's Y minus the monster's height plus
                    // 3.
                    if (currentCode == doneCode)
                    {
                        game.heroSprite.setPosition(game.heroSprite.getX(), (game.stage.monsters[0].getY() - game.stage.monsters[0].getHeight()) + 3);
                    }
                    else
                    {
                        game.heroSprite.setPosition(game.heroSprite.getX(), (game.stage.monsters[game.stage.rowCount - 1].getY() - game.stage.monsters[game.stage.rowCount - 1].getHeight()) + 3);
                    }

                    game.player.speedY = 0;
                    stage++;
                    frameTimer = 0;
                }
                // This runs even on the frame the phase advances, so phase 1 starts with
                // frameTimer at 1.
                frameTimer++;
                break;

            case 1:
                // Phase 1: show the tip sprite for a few frames
                game.directionTipSprite.nextFrame();
                game.directionTipSprite.draw(game.graphics, 100, 65);
                // With waitFrames starting at 3, the tip shows for four frames: three decrements,
                // then the advance.
                if (waitFrames > 0) { waitFrames--; }
                else { stage++; frameTimer = 0; waitFrames = 3; }
                break;

            case 2:
                // Phase 2: stage banner with the stage numbers
                Draw.drawRegion(game.graphics, game.pauseImage, Display.width >> 1, Display.height >> 1, 0, 0, 97, 22, (byte)0, 17);
                // The stage numbers are shown only in regular mode.
                if (trialMode == 0)
                {
                    Draw.drawRegion(game.graphics, game.pauseImage, 70, 130, 0, 69, 20, 20, (byte)0, 17);
                    Draw.drawRegion(game.graphics, game.pauseImage, 170, 130, 106, 67, 24, 22, (byte)0, 17);
                    game.graphics.drawImage(game.barImage, (Display.width / 2) + 2, 140, 17);

                    // Each digit cell is a quarter of the strip's width; menuRow and menuCol are
                    // drawn as raw indices.
                    int numW = game.numberMapTipImage.getWidth() / 4;
                    int numH = game.numberMapTipImage.getHeight();
                    Draw.drawNumber(game.graphics, game.numberMapTipImage, menuRow, 60, 130, numW, numH, 0, false, 20);
                    Draw.drawNumber(game.graphics, game.numberMapTipImage, menuCol, 103, 130, numW, numH, 0, false, 20);
                }
                frameTimer++;
                // The banner stays for 15 frames.
                if (frameTimer >= 15) { stage++; frameTimer = 0; }
                break;

            case 3:
                // Phase 3: hand control back to the player
                game.player.pose = 5;
                // Phase 3 also resets the hero's action, speed and player state, so the next
                // sequence starts from rest.
                StageScene.pendingEvent = 1;
                game.stage.locked = false;
                game.player.resumePending = false;
                game.stage.playing = true;
                game.heroSprite.setAction(8);
                game.heroSprite.setFrame(0);
                game.player.speedX = 0;
                game.player.speedY = 0;
                game.player.reset();
                stage = 0;
                frameTimer = 0;
                game.stage.introRunning = false;
                break;
        }
    }

    /**
     * Same sequence as updateDropInIntro without the hero approach phase, so its stage numbers are one
     * lower.
     */
    public final void updateIntro()
    {
        game.heroSprite.nextFrame();

        switch (stage)
        {
            case 0:
                // doneCode and midCode draw the same tip; any other code draws nothing, but the
                // countdown still runs.
                if (currentCode == doneCode)
                {
                    game.directionTipSprite.draw(game.graphics, 100, 65);
                }
                else if (currentCode == midCode)
                {
                    game.directionTipSprite.draw(game.graphics, 100, 65);
                }

                game.directionTipSprite.nextFrame();
                if (waitFrames > 0) { waitFrames--; }
                else { stage++; frameTimer = 0; waitFrames = 3; }
                break;

            case 1:
                // Stage banner with the stage numbers
                Draw.drawRegion(game.graphics, game.pauseImage, Display.width >> 1, Display.height >> 1, 0, 0, 97, 22, (byte)0, 17);

                if (trialMode == 0)
                {
                    Draw.drawRegion(game.graphics, game.pauseImage, 70, 130, 0, 69, 20, 20, (byte)0, 17);
                    Draw.drawRegion(game.graphics, game.pauseImage, 170, 130, 106, 67, 24, 22, (byte)0, 17);
                    game.graphics.drawImage(game.barImage, (Display.width / 2) + 2, 140, 17);

                    int numW = game.numberMapTipImage.getWidth() / 4;
                    int numH = game.numberMapTipImage.getHeight();
                    Draw.drawNumber(game.graphics, game.numberMapTipImage, menuRow, 60, 130, numW, numH, 0, false, 20);
                    Draw.drawNumber(game.graphics, game.numberMapTipImage, menuCol, 103, 130, numW, numH, 0, false, 20);
                }
                frameTimer++;
                // The banner stays for 15 frames, as in the drop-in intro.
                if (frameTimer >= 15) { stage++; frameTimer = 0; }
                break;

            case 2:
                // Hand control back to the player
                StageScene.pendingEvent = 1;
                game.stage.locked = false;
                game.player.resumePending = false;
                game.stage.playing = true;
                // stage goes back to 0, so the next intro starts from the tip phase.
                game.player.reset();
                stage = 0;
                frameTimer = 0;
                game.stage.introRunning = false;
                break;
        }
    }

    public final void showGoal()
    {
        // Called every frame after a stage is cleared. Phase 0 plays the victory pose for 21
        // frames, phase 1 shows the banner, phase 2 shows the score panel, phase 3 unlocks what
        // comes next, phase 4 redraws the background, and phase 5 returns to mode 9.
        game.heroSprite.nextFrame();

        switch (stage)
        {
            case 0:
                // Phase 0: play victory animation
                if (frameTimer == 0)
                {
                    // Runs only on the first frame of phase 0. It pauses both channels, loads
                    // effect track 2 and plays it, then freezes the stage and the player.
                    if (sfxEnabled) { pauseSound((byte)1); pauseSound((byte)2); loadSound((byte)2, (byte)2); playSound((byte)2); }
                    game.stage.locked = true;
                    game.player.resumePending = true;
                    StageScene.pendingEvent = 3;
                    game.player.speedX = 0;
                    game.player.speedY = 0;
                    game.heroSprite.setAction(1);
                    game.heroSprite.setFrame(0);
                }

                // When the one-shot pose 1 reaches its last frame, the hero switches to action 9.
                if (game.heroSprite.getAction() == 1 &&
                     game.heroSprite.getFrame() == (game.heroSprite.getFrameCount() - 1))
                {
                    game.heroSprite.setAction(9);
                    game.heroSprite.setFrame(0);
                }

                frameTimer++;
                // ">" means the phase lasts 21 frames, counts 0 to 20.
                if (frameTimer > 20) { stage++; frameTimer = 0; }
                break;

            case 1:
                // Phase 1: show level-complete banner
                int dlgW = 120;
                int dlgH = 70;
                // Centres a 120x70 box; for example, a 240 px wide screen gives x = (240 - 120) >>
                // 1 = 60.
                int dlgX = (Display.width - dlgW) >> 1;
                int dlgY = (Display.height - dlgH) >> 1;
                Draw.drawRegion(game.graphics, game.successImage, dlgX, dlgY, 0, 0, dlgW, dlgH, 0);
                Draw.drawRegion(game.graphics, game.successImage, dlgX + 40, dlgY + 20, 70, 70, 71, 31, 0);
                frameTimer++;
                if (frameTimer > 15) { stage++; frameTimer = 0; }
                break;

            case 2:
                // Phase 2: display high score (regular mode) or advance (trial mode)
                if (trialMode == 0)
                {
                    // The best score is updated before it is shown, so a new record is shown as
                    // the best score right away.
                    recordScore();
                    String hiStr  = "\u672c\u5173\u6700\u9ad8\u5206\uff1a" + bestScores[menuRow][menuCol];
                    String curStr = "\u672c\u5173\u5f97\u5206\uff1a" + game.scoreValue;
                    // The panel is 64 px tall and centred; for example, a height of 320 gives a
                    // bottom of 192 and a top of 128.
                    int panBottom = (Display.height / 2) + 32;
                    int panTop = panBottom - 64;
                    Draw.fillRect(game.graphics, 4, panTop + 4, Display.width - 8, 56, 0xF0D8BE);
                    Draw.drawText(game.graphics, hiStr, Display.width / 2, panTop + 12, 0x593622, 17);
                    Draw.drawText(game.graphics, curStr, Display.width / 2, panTop + 32, 0x593622, 17);

                    // The edge tiles are placed 2 px apart from x = 20, and the left and right
                    // strips repeat eight times, 6 px apart.
                    for (int t = 0; t < 100; t++)
                    {
                        Draw.drawRegion(game.graphics, game.dialogImage, 20 + t * 2, panTop, 30, 2, 9, 5, (byte)0, 20);
                        Draw.drawRegion(game.graphics, game.dialogImage, 20 + t * 2, panBottom, 30, 2, 9, 5, (byte)2, 36);
                    }
                    for (int t = 0; t < 8; t++)
                    {
                        Draw.drawRegion(game.graphics, game.dialogImage, 0, panTop + 10 + t * 6, 15, 9, 9, 6, (byte)0, 20);
                        Draw.drawRegion(game.graphics, game.dialogImage, Display.width, panTop + 10 + t * 6, 15, 9, 9, 6, (byte)2, 24);
                    }
                    Draw.drawRegion(game.graphics, game.dialogImage, 0, panTop, 15, 2, 22, 13, (byte)0, 20);
                    Draw.drawRegion(game.graphics, game.dialogImage, Display.width - 22, panTop, 15, 2, 22, 13, (byte)4, 20);
                    Draw.drawRegion(game.graphics, game.dialogImage, 0, panBottom, 15, 2, 22, 13, (byte)6, 36);
                    Draw.drawRegion(game.graphics, game.dialogImage, Display.width, panBottom, 15, 2, 22, 13, (byte)2, 40);

                    frameTimer++;
                    if (frameTimer > 20) { stage++; frameTimer = 0; }
                }
                else
                {
                    stage++;
                    frameTimer = 0;
                }
                break;

            case 3:
                // Phase 3: check for newly unlocked stage/level
                if (trialMode == 0)
                {
                    // Checks the next stage of the same level, or stage 0 of the next level when
                    // menuCol is 3. A locked target hands this phase to showUnlockBanner, which
                    // returns here each frame until it advances stage. Otherwise the indices move
                    // on directly.
                    if (menuCol < 3)
                    {
                        if (stageLocked[menuRow][menuCol + 1])
                        {
                            showUnlockBanner();
                            return;
                        }
                        stage++;
                        frameTimer = 0;
                        // Selects the next stage even when it was already unlocked.
                        subLevelIndex++;
                    }
                    else if (menuRow < 3)
                    {
                        if (stageLocked[menuRow + 1][0])
                        {
                            showUnlockBanner();
                            return;
                        }
                        stage++;
                        frameTimer = 0;
                        subLevelIndex = 0;
                        levelIndex++;
                    }
                }
                else
                {
                    stage++;
                    frameTimer = 0;
                }
                break;

            case 4:
                // Phase 4: redraw the background for a few frames
                game.drawBackground();
                frameTimer++;
                if (frameTimer > 5) { stage++; frameTimer = 0; }
                break;

            case 5:
                // Phase 5: exit scoreboard and return to the big map
                game.drawBackground();
                // Resets the shared counters and stage flags before switching to mode 9, so the
                // next sequence starts clean.
                frameTimer = 0;
                stage = 0;
                game.player.resumePending = false;
                game.stage.locked = false;
                StageScene.pendingEvent = 1;
                game.stage.goalReached = false;
                game.changeState((byte)9);
                break;
        }
    }

    private void showUnlockBanner()
    {
        // Draws the unlock banner for one frame, and after 21 frames opens the next stage and
        // advances the caller's stage. The numbers shown are 1-based: menuRow 0, menuCol 1 shows
        // 1-3, and menuRow 0, menuCol 3 shows 2-1.
        int levNo = 0;
        int stgNo = 0;

        if (menuCol < 3)
        {
            levNo = menuRow + 1;
            stgNo = menuCol + 2;
        }
        else if (menuRow < 3)
        {
            levNo = menuRow + 2;
            stgNo = 1;
        }

        // The label is a fixed text with the two numbers joined in.
        String lbl = "\u7b2c" + levNo + "-" + stgNo + "\u5173\u5df2\u89e3\u9501";
        int bY = (Display.height / 2) + 15;
        int bTop = bY - 30;
        Draw.fillRect(game.graphics, 4, bTop + 4, Display.width - 8, 22, 0xF0D8BE);
        Draw.drawText(game.graphics, lbl, Display.width / 2, bTop + 6, 0x593622, 17);

        for (int b = 0; b < 100; b++)
        {
            Draw.drawRegion(game.graphics, game.dialogImage, 20 + b * 2, bTop, 30, 2, 9, 5, (byte)0, 20);
            Draw.drawRegion(game.graphics, game.dialogImage, 20 + b * 2, bY, 30, 2, 9, 5, (byte)2, 36);
        }
        // Three side tiles fit the 22 px panel, compared with eight for the taller goal panel.
        for (int b = 0; b < 3; b++)
        {
            Draw.drawRegion(game.graphics, game.dialogImage, 0, bTop + 10 + b * 6, 15, 9, 9, 6, (byte)0, 20);
            Draw.drawRegion(game.graphics, game.dialogImage, Display.width, bTop + 10 + b * 6, 15, 9, 9, 6, (byte)2, 24);
        }
        Draw.drawRegion(game.graphics, game.dialogImage, 0, bTop, 15, 2, 22, 13, (byte)0, 20);
        Draw.drawRegion(game.graphics, game.dialogImage, Display.width - 22, bTop, 15, 2, 22, 13, (byte)4, 20);
        Draw.drawRegion(game.graphics, game.dialogImage, 0, bY, 15, 2, 22, 13, (byte)6, 36);
        Draw.drawRegion(game.graphics, game.dialogImage, Display.width, bY, 15, 2, 22, 13, (byte)2, 40);

        frameTimer++;
        if (frameTimer > 20)
        {
            if (menuCol < 3)
            {
                // Same target choice as the label, so the stage that opens is the one the banner
                // named.
                stageLocked[menuRow][menuCol + 1] = false;
                subLevelIndex++;
            }
            else if (menuRow < 3)
            {
                stageLocked[menuRow + 1][0] = false;
                subLevelIndex = 0;
                ++levelIndex;
                // The level flag uses levelIndex after the increment, so the new level opens along
                // with its first stage.
                levelLocked[levelIndex] = false;
            }
            stage++;
            frameTimer = 0;
        }
    }

    public final void showFailure()
    {
        // Freezes the stage and sets event 3 on every frame of the sequence, not only the first.
        game.stage.locked = true;
        StageScene.pendingEvent = 3;

        switch (stage)
        {
            case 0:
                // Phase 0: play the failure jingle and start the hero animation
                if (sfxEnabled) { pauseSound((byte)1); pauseSound((byte)2); loadSound((byte)2, (byte)3); playSound((byte)2); }
                // Phase 0 lasts one frame. If effects are on, it pauses both channels, loads
                // effect track 3 and plays it, then starts the defeat action 3.
                game.heroSprite.setAction(3);
                game.heroSprite.setFrame(0);
                stage++;
                break;

            case 1:
                // Phase 1: finish the hero animation
                frameTimer++;
                // Action 3 plays through once; on its last frame the hero switches to action 9,
                // which then keeps animating.
                if (game.heroSprite.getAction() == 3)
                {
                    if (game.heroSprite.getFrame() < (game.heroSprite.getFrameCount() - 1))
                    {
                        game.heroSprite.nextFrame();
                    }
                    else
                    {
                        game.heroSprite.setAction(9);
                        game.heroSprite.setFrame(0);
                    }
                }
                if (game.heroSprite.getAction() == 9)
                {
                    game.heroSprite.nextFrame();
                }
                // 11 frames, because the test is "> 10".
                if (frameTimer > 10) { stage++; frameTimer = 0; }
                break;

            case 2:
                // Phase 2: result panel
                int dlgW = 120;
                int dlgH = 70;
                int dlgX = (Display.width - dlgW) >> 1;
                int dlgY = (Display.height - dlgH) >> 1;
                Draw.drawRegion(game.graphics, game.successImage, dlgX, dlgY, 0, 0, dlgW, dlgH, 0);
                // Same panel as showGoal, but the inner banner comes from x 0 of the image instead
                // of x 70.
                Draw.drawRegion(game.graphics, game.successImage, dlgX + 40, dlgY + 20, 0, 70, 70, 31, 0);
                frameTimer++;
                if (frameTimer > 10) { stage++; frameTimer = 0; }
                break;

            default:
                // Phase 3+: switch to state 5
                game.drawBackground();
                frameTimer++;
                // After six frames of background, the counters and flags are cleared and the mode
                // becomes 5.
                if (frameTimer > 5)
                {
                    stage = 0;
                    frameTimer = 0;
                    StageScene.pendingEvent = 1;
                    game.stage.failed = false;
                    nextMode = 5;
                    game.changeState((byte)5);
                }
                break;
        }
    }

    public final void updateRespawn()
    {
        // As in the drop-in intro, the hero moves by its speed only while resumePending is set.
        if (game.player.resumePending)
        {
            game.heroSprite.move(game.player.speedX, game.player.speedY);
        }

        switch (stage)
        {
            case 0:
                // Phase 0: clear state and draw transition overlay
                game.player.speedX = 0;
                game.player.speedY = 0;

                // Deactivates every bullet in the first 4 rows of bulletGrid, across all stage
                // columns.
                for (int j = 0; j < 4; j++)
                {
                    for (int k = 0; k < game.stage.columns; k++)
                    {
                        game.stage.bulletGrid[j][k].setActive(false);
                    }
                }

                frameTimer++;
                game.graphics.setClip(0, 0, Display.width, Display.height);

                // The lives screen is shown on frames 5 to 17; the other frames of this phase are
                // filled black.
                if (frameTimer > 4 && frameTimer < 18)
                {
                    game.graphics.setClip(0, 0, Display.width, Display.height);
                    Draw.fillRect(game.graphics, 0, 0, Display.width, Display.height, 0xF0D8BE);

                    for (int r = 0; r < 3; r++)
                    {
                        for (int c = 0; c < 5; c++)
                        {
                            // Columns are 110 px apart from scrollX, rows are 120 px apart, and
                            // odd columns are raised 33 px.
                            Draw.drawImage(game.graphics, game.coverUi1Image, game.scrollX + c * 110,
                                c % 2 * -33 + r * 120, 20);
                        }
                    }

                    game.drawTopStrip();

                    Draw.drawRegion(game.graphics, game.uiLifeImage, Display.width / 2, 54, 0, 0, 119, 33, (byte)0, 17);
                    Draw.drawRegion(game.graphics, game.uiLifeImage, 50, 128, 118, 0, 25, 33, (byte)0, 20);
                    Draw.drawRegion(game.graphics, game.uiLifeImage, 95, 142, 143, 15, 6, 8, (byte)0, 20);

                    Draw.drawNumber(game.graphics, game.bigNumberImage, lives, 120, 140, 16, 16, 0, false, 20);
                }
                else
                {
                    Draw.fillRect(game.graphics, 0, 0, Display.width, Display.height, 0);
                }

                // On frame 22 the hero is placed at the top centre, offsetY + 10, and falls at 3
                // px per frame.
                if (frameTimer >= 22)
                {
                    game.heroSprite.setAction(8);
                    game.heroSprite.setFrame(0);
                    game.heroSprite.setPosition(Display.width / 2, game.offsetY + 10);
                    game.player.speedX = 0;
                    game.player.speedY = 3;

                    stage++;
                    frameTimer = 0;
                }
                break;

            case 1:
                // Phase 1: wait for hero to reach play position
                game.heroSprite.nextFrame();
                // From offsetY + 10, moving 3 px per frame, Y passes offsetY + 80 after 24 moves.
                if (game.heroSprite.getY() > (game.offsetY + 80))
                {
                    game.player.resumePending = false;
                    game.player.floating = true;
                    game.player.floatFrames = 0;
                    // Event 5 is set once the hero is past that point; phase 2 waits on the
                    // stage's canAct.
                    StageScene.pendingEvent = 5;
                    stage++;
                    frameTimer = 0;
                }
                break;

            default:
                // Phase 2: once the hero leaves animation 8, hand control back, after any event
                // that opened as the drop landed has been paged through
                if (game.heroSprite.getAction() != 8 && game.stage.canAct)
                {
                    StageScene.pendingEvent = 1;
                    game.player.reset();
                    game.stage.locked = false;
                    game.player.resumePending = false;
                    stage = 0;
                    frameTimer = 0;
                    // Clearing respawning ends the sequence; stage 0 is ready for the next one.
                    game.stage.respawning = false;
                }
                break;
        }
    }

    public final void showFinish()
    {
        // The hero moves only while resumePending is set; phase 3 sets it for the fly-up.
        if (game.player.resumePending)
        {
            game.heroSprite.move(game.player.speedX, game.player.speedY);
        }

        switch (stage)
        {
            case 0:
                // Phase 0: the dropped key flies to the centre
                StageScene.pendingEvent = 3;
                if (game.stage.keyItem.getY() <= (game.offsetY + 220) &&
                    game.stage.keyItem.getX() >= 108 &&
                    game.stage.keyItem.getX() <= 120)
                {
                    stage++;
                    frameTimer = 0;
                }
                else
                {
                    int bvx = 0;
                    int bvy = 0;
                    // The key moves 2 pixels sideways until its X is between 108 and 120, and
                    // moves up 3 pixels while it is more than 220 below offsetY.
                    if (game.stage.keyItem.getX() < 108)      { bvx = 2; }
                    else if (game.stage.keyItem.getX() > 120) { bvx = -2; }
                    if (game.stage.keyItem.getY() - game.offsetY > 220) { bvy = -3; }
                    // For example, a key at x 100 and 260 px below offsetY moves (+2, -3) each
                    // frame: X reaches 108 after 4 frames, then only Y moves until it is 218 px
                    // below offsetY after 14 frames.
                    game.stage.keyItem.move(bvx, bvy);
                }
                // The key is drawn at its Y minus offsetY, so it is placed in screen coordinates.
                game.stage.keyItem.draw(game.graphics, game.stage.keyItem.getX(), game.stage.keyItem.getY() - game.offsetY);
                break;

            case 1:
                // Phase 1: play the clear animation
                game.anuPlayer.draw(game.graphics);
                // The clear animation stays on its last frame, and the phase lasts 30 frames
                // whatever the animation's length.
                if (game.anuPlayer.getFrame() < (game.anuPlayer.getFrameCount() - 1))
                {
                    game.anuPlayer.nextFrame();
                }
                frameTimer++;
                if (frameTimer >= 30)
                {
                    stage++;
                    frameTimer = 0;
                }
                break;

            case 2:
                // Phase 2: level complete — unlock the next stage/level
                if (menuCol < 3)
                {
                    // Same unlock rule as in showGoal, but it runs in both modes.
                    if (stageLocked[menuRow][menuCol + 1])
                    {
                        showUnlockBanner();
                        return;
                    }
                    stage++;
                    frameTimer = 0;
                    subLevelIndex++;
                }
                else if (menuRow < 3)
                {
                    if (stageLocked[menuRow + 1][0])
                    {
                        showUnlockBanner();
                        return;
                    }
                    stage++;
                    frameTimer = 0;
                    subLevelIndex = 0;
                    levelIndex++;
                }
                else
                {
                    // The last stage of the last level has nothing to unlock and just moves on.
                    stage++;
                    frameTimer = 0;
                }
                break;

            case 3:
                // Phase 3: final stage exit logic
                if (menuRow == 3 && menuCol == 3)
                {
                    // Clearing the final stage, [3][3], goes to mode 33 instead of flying back to
                    // the map.
                    stage = 0;
                    frameTimer = 0;
                    stageLocked[menuRow][menuCol] = false;
                    game.changeState((byte)33);
                    return;
                }
                else
                {
                    // Any other stage starts action 7 once and flies the hero up 4 px per frame.
                    // When its Y is less than offsetY + 30, the current stage is marked open and
                    // the mode becomes 9.
                    if (game.heroSprite.getAction() != 7)
                    {
                        game.heroSprite.setAction(7);
                        game.heroSprite.setFrame(0);
                        game.player.speedX = 0;
                        game.player.speedY = -4;
                        game.player.resumePending = true;
                    }
                    game.heroSprite.nextFrame();
                    if (game.heroSprite.getY() < game.offsetY + 30)
                    {
                        stage = 0;
                        frameTimer = 0;
                        game.stage.finished = false;
                        StageScene.pendingEvent = 1;
                        stageLocked[menuRow][menuCol] = false;
                        game.changeState((byte)9);
                    }
                    break;
                }
        }
    }

    // ===================== UI Overlays =====================

    public final void drawOverlay(int key)
    {
        // game.stage.overlayStep picks the layer and goes up by one on every call, so repeated calls
        // step from layer 0 to 1 and then stay on the panel.
        switch (game.stage.overlayStep)
        {
            case 0:
                // Layer: direction-button highlight rects
                switch (key)
                {
                    // Keys 1, 3, 7 and 9 each highlight one corner box. A 64x32 outer colour is
                    // drawn with a fill inset by 3 px, 58x26. Any other key draws nothing, but the
                    // layer still advances.
                    case 1:
                        game.graphics.setColor(0xBD6D28);
                        game.graphics.fillRoundRect(3, 220, 64, 32, 3, 3);
                        game.graphics.setColor(0xF0D8BE);
                        game.graphics.fillRoundRect(6, 223, 58, 26, 3, 3);
                        break;
                    case 3:
                        game.graphics.setColor(0xBD6D28);
                        game.graphics.fillRoundRect(174, 220, 64, 32, 3, 3);
                        game.graphics.setColor(0xF0D8BE);
                        game.graphics.fillRoundRect(177, 223, 58, 26, 3, 3);
                        break;
                    case 7:
                        game.graphics.setColor(0xBD6D28);
                        game.graphics.fillRoundRect(3, 70, 64, 32, 3, 3);
                        game.graphics.setColor(0xF0D8BE);
                        game.graphics.fillRoundRect(6, 73, 58, 26, 3, 3);
                        break;
                    case 9:
                        game.graphics.setColor(0xBD6D28);
                        game.graphics.fillRoundRect(174, 70, 64, 32, 3, 3);
                        game.graphics.setColor(0xF0D8BE);
                        game.graphics.fillRoundRect(177, 73, 58, 26, 3, 3);
                        break;
                }
                game.stage.overlayStep++;
                break;

            case 1:
                // Layer: extended highlight rects
                switch (key)
                {
                    // The second layer draws larger 130x90 boxes with the same 3 px inset, at the
                    // same left/right positions, 108 or 3.
                    case 1:
                        game.graphics.setColor(0xBD6D28);
                        game.graphics.fillRoundRect(3, 130, 130, 90, 3, 3);
                        game.graphics.setColor(0xF0D8BE);
                        game.graphics.fillRoundRect(6, 133, 124, 84, 3, 3);
                        break;
                    case 3:
                        game.graphics.setColor(0xBD6D28);
                        game.graphics.fillRoundRect(108, 130, 130, 90, 3, 3);
                        game.graphics.setColor(0xF0D8BE);
                        game.graphics.fillRoundRect(111, 133, 124, 84, 3, 3);
                        break;
                    case 7:
                        game.graphics.setColor(0xBD6D28);
                        game.graphics.fillRoundRect(3, 180, 130, 90, 3, 3);
                        game.graphics.setColor(0xF0D8BE);
                        game.graphics.fillRoundRect(6, 183, 124, 84, 3, 3);
                        break;
                    case 9:
                        game.graphics.setColor(0xBD6D28);
                        game.graphics.fillRoundRect(108, 180, 130, 90, 3, 3);
                        game.graphics.setColor(0xF0D8BE);
                        game.graphics.fillRoundRect(111, 183, 124, 84, 3, 3);
                        break;
                }
                game.stage.overlayStep++;
                break;

            default:
                // Default layer: dialog panel at the top or bottom of the screen
                int bY;
                // Keys 1 and 3 put the panel at the top of the screen; every other key puts it 110
                // px above the bottom edge.
                if (key == 1 || key == 3)
                {
                    bY = 0;
                    Draw.fillRect(game.graphics, 4, bY + 4, Display.width - 8, 102, 0xF0D8BE);
                    for (int ti = 0; ti < 5; ti++)
                    {
                        Draw.drawImage(game.graphics, game.coverUi1Image, game.scrollX + ti * 125, bY + 8, 20);
                    }
                    for (int b = 0; b < 100; b++)
                    {
                        Draw.drawRegion(game.graphics, game.dialogImage, 20 + b * 2, bY, 30, 2, 9, 5, (byte)0, 20);
                        Draw.drawRegion(game.graphics, game.dialogImage, 20 + b * 2, bY + 110, 30, 2, 9, 5, (byte)6, 36);
                    }
                    for (int b = 0; b < 15; b++)
                    {
                        Draw.drawRegion(game.graphics, game.dialogImage, 0, bY + 10 + b * 6, 15, 9, 9, 6, (byte)0, 20);
                        Draw.drawRegion(game.graphics, game.dialogImage, Display.width, bY + 10 + b * 6, 15, 9, 9, 6, (byte)2, 24);
                    }
                    Draw.drawRegion(game.graphics, game.dialogImage, 0, bY, 15, 2, 22, 13, (byte)0, 20);
                    Draw.drawRegion(game.graphics, game.dialogImage, Display.width - 22, bY, 15, 2, 22, 13, (byte)4, 20);
                    Draw.drawRegion(game.graphics, game.dialogImage, 0, bY + 110, 15, 2, 22, 13, (byte)6, 36);
                    Draw.drawRegion(game.graphics, game.dialogImage, Display.width, bY + 110, 15, 2, 22, 13, (byte)2, 40);
                    // The top panel draws the button at bY + 100; the bottom panel draws it at 10
                    // px above its lower edge.
                    game.buttonSprites[4].draw(game.graphics, Display.width / 2, bY + 100);
                    game.buttonSprites[4].nextFrame();
                }
                else
                {
                    bY = Display.height - 110;
                    Draw.fillRect(game.graphics, 4, bY + 4, Display.width - 8, 102, 0xF0D8BE);
                    for (int ti = 0; ti < 5; ti++)
                    {
                        Draw.drawImage(game.graphics, game.coverUi1Image, game.scrollX + ti * 125, bY + 8, 20);
                    }
                    for (int b = 0; b < 100; b++)
                    {
                        Draw.drawRegion(game.graphics, game.dialogImage, 20 + b * 2, bY, 30, 2, 9, 5, (byte)0, 20);
                        Draw.drawRegion(game.graphics, game.dialogImage, 20 + b * 2, bY + 110, 30, 2, 9, 5, (byte)2, 36);
                    }
                    for (int b = 0; b < 15; b++)
                    {
                        Draw.drawRegion(game.graphics, game.dialogImage, 0, bY + 10 + b * 6, 15, 9, 9, 6, (byte)0, 20);
                        Draw.drawRegion(game.graphics, game.dialogImage, Display.width, bY + 10 + b * 6, 15, 9, 9, 6, (byte)2, 24);
                    }
                    Draw.drawRegion(game.graphics, game.dialogImage, 0, bY, 15, 2, 22, 13, (byte)0, 20);
                    Draw.drawRegion(game.graphics, game.dialogImage, Display.width - 22, bY, 15, 2, 22, 13, (byte)4, 20);
                    Draw.drawRegion(game.graphics, game.dialogImage, 0, bY + 110, 15, 2, 22, 13, (byte)6, 36);
                    Draw.drawRegion(game.graphics, game.dialogImage, Display.width, bY + 110, 15, 2, 22, 13, (byte)2, 40);
                    game.buttonSprites[4].draw(game.graphics, Display.width / 2, bY + 110 - 10);
                    game.buttonSprites[4].nextFrame();
                }
                game.stage.overlayStep++;
                break;
        }
    }

    public final void drawTutorial()
    {
        // Draws the same 110 px bottom panel as drawOverlay's default layer, but the button sits
        // at Display.height - 8.
        int drawY = Display.height - 110;

        Draw.fillRect(game.graphics, 4, drawY + 4, Display.width - 8, 102, 0xF0D8BE);

        for (int ti = 0; ti < 5; ti++)
        {
            Draw.drawImage(game.graphics, game.coverUi1Image, game.scrollX + ti * 125, drawY + 8, 20);
        }

        // Top and bottom border bars
        for (int b = 0; b < 100; b++)
        {
            Draw.drawRegion(game.graphics, game.dialogImage, 20 + b * 2, drawY, 30, 2, 9, 5, (byte)0, 20);
            Draw.drawRegion(game.graphics, game.dialogImage, 20 + b * 2, drawY + 110, 30, 2, 9, 5, (byte)2, 36);
        }

        // Left and right border bars
        for (int b = 0; b < 15; b++)
        {
            Draw.drawRegion(game.graphics, game.dialogImage, 0, drawY + 10 + b * 6, 15, 9, 9, 6, (byte)0, 20);
            Draw.drawRegion(game.graphics, game.dialogImage, Display.width, drawY + 10 + b * 6, 15, 9, 9, 6, (byte)2, 24);
        }

        Draw.drawRegion(game.graphics, game.dialogImage, 0, drawY, 15, 2, 22, 13, (byte)0, 20);
        Draw.drawRegion(game.graphics, game.dialogImage, Display.width - 22, drawY, 15, 2, 22, 13, (byte)4, 20);
        Draw.drawRegion(game.graphics, game.dialogImage, 0, drawY + 110, 15, 2, 22, 13, (byte)6, 36);
        Draw.drawRegion(game.graphics, game.dialogImage, Display.width, drawY + 110, 15, 2, 22, 13, (byte)2, 40);

        game.buttonSprites[4].draw(game.graphics, Display.width / 2, Display.height - 8);
        game.buttonSprites[4].nextFrame();
    }

    // Record the current score as a high score
    private void recordScore()
    {
        // Trial mode sorts the table, writes the score into the last slot if it beats any entry,
        // and sorts again. Regular mode keeps the larger of the stored and current score per
        // stage, e.g. best 120 with a score of 150 becomes 150.
        if (trialMode != 0)
        {
            ImageLoader.sortScores(highScores);
            for (int i = 0; i < highScores.length; i++)
            {
                if (game.scoreValue > highScores[i])
                {
                    highScores[highScores.length - 1] = game.scoreValue;
                    break;
                }
            }
            ImageLoader.sortScores(highScores);
        }
        else
        {
            if (game.scoreValue > bestScores[menuRow][menuCol])
            {
                bestScores[menuRow][menuCol] = game.scoreValue;
            }
        }
    }

    // ===================== Static Utilities =====================

    public static boolean collides(MoveTrack a, MoveTrack b)
    {
        // Size 0 on either track counts as no collision; otherwise the tracks are tested with no
        // offset.
        if (a.getSize() > 0 && b.getSize() > 0)
        {
            if (a.overlaps(b, 0, 0, true)) { return true; }
        }
        return false;
    }
}
