/*
 * Runs every screen of a feature-phone game. It holds the images and sprites each screen needs and
 * paints the current mode. It turns key presses and releases into menu moves, stage commands or
 * mode changes, and update advances the per-frame logic. The mode number lives in the static
 * GameSession.gameMode, and paint, handleKey, handleKeyRelease and update each switch on it, so a
 * mode must be handled consistently in all four. Every mode change here goes through changeState:
 * it frees the outgoing screen's resources unless the two modes share them, loads the mode's text,
 * calls GameSession.setMode, then loads the incoming screen's resources. init must run first, and
 * stage mode 11 relies on state that update builds during loading mode 7 on frames 3, 6, 9 and 12.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Shared state also lives outside the class. GameSession holds gameMode, nextMode, previousMode
 * and trialMode as statics, and StageScene.pendingEvent picks which stage-input branch handleKey
 * takes. Handlers here write those statics before or around their calls to changeState.
 */
public final class GameScreen {

	/**
	 * Set from paint's argument at the start of each paint. The private draw helpers draw through
	 * it, so they are meant to run inside paint after it is set.
	 */
	public Graphics graphics;
	/**
	 * Set by init. Screens share counters on it such as frameCount, selection, scrollRow, subFrame
	 * and stage. changeState resets frameCount to 0 on every mode change, so per-screen frame
	 * timers restart at each entry.
	 */
	public GameSession game;
	/**
	 * Built on loading frame 6 of mode 7 and set to null when the stage, its pause menu or the
	 * tutorial is freed. handleKey, paint and update read it in the stage and tutorial modes.
	 */
	public StageScene stage;
	/**
	 * Created once in init and kept across stages. Loading frames 6 and 12 reset its floating,
	 * platform, speed and resume flags instead of building a new player.
	 */
	public Player2 player;
	public int cameraX;
	/**
	 * Vertical camera offset in stage mode. update adds scrollSpeed to it on each unlocked frame
	 * until the final entry nears mid-screen. drawGame subtracts it from the hero's y when placing
	 * the score popup.
	 */
	public int offsetY;
	/**
	 * Pixels per frame added to offsetY. Stages whose currentCode equals doneCode start at 4, and
	 * midCode stages start at -3, so the two kinds scroll in opposite directions. In trial mode
	 * the magnitude rises to 5 at highestIndex 100 and to 6 at 150. It also becomes the hero's
	 * vertical speed when the hero falls in event 5.
	 */
	public int scrollSpeed;
	/**
	 * Plays one animation at a time: the logo in mode 21, the tutorial in mode 23, or the word
	 * animation of a season's fourth stage. Each of those loaders replaces it.
	 */
	AnuPlayer anuPlayer;
	private Image heroImage;
	/**
	 * Digit sheet passed to Draw.drawNumber with 16 x 16 cells on the rank screen. Both the menu
	 * loader and loading frame 3 load it.
	 */
	public Image bigNumberImage;
	public Image barImage;
	public Image numberMapTipImage;
	private Image choiceUiImage;
	private Image backImage;
	private Image gameUiImage;
	private Image scoreImage;
	private Image weaponLightImage;
	private SpriteDef weaponLightDef;
	/**
	 * Three sprites sharing the weapon_light definition, each fixed to its own action 0 to 2 on
	 * loading frame 3. drawGame draws them at x 140, 155 and 170, y 15.
	 */
	MoveTrack[] weaponSprites = new MoveTrack[3];
	private MoveTrack choiceSprite;
	private Image uiHeadImage;
	public Image dialogImage;
	private Image titleImage;
	private Image coverUi0Image;
	public Image coverUi1Image;
	private Image coverUi2Image;
	private Image coverUi3Image;
	private Image coverUi4Image;
	/**
	 * Horizontal shift of the tiled cover background drawn by the menu screens. Entering a menu
	 * resets it to 0. In stage mode, update decrements it by 1 per frame and wraps it to 0 once it
	 * is at or below -249.
	 */
	public int scrollX;
	private Image coverButtonImage;
	private Image wordLockImage;
	private Image coverMusicImage;
	private Image helpAboutImage;
	private Image rankScoreImage;
	private Image rankImage;
	private Image loadLeafImage;
	private SpriteDef loadLeafDef;
	/**
	 * Twelve leaves for the loading screen. paint places leaf i at x i*21 along the bottom each
	 * frame and switches it to frame 1 once the moving cursor sprite collides with it. Only new
	 * sprites built by changeState start again at frame 0.
	 */
	private MoveTrack[] loadLeafSprites = new MoveTrack[12];
	/**
	 * Set when the tutorial reaches step 10, its final choice. From then on, fire confirms the
	 * choice and up or down moves the selection, instead of paging text.
	 */
	public boolean teachDone;
	/**
	 * Chosen at the tutorial prompt in mode 22 and by the tutorial's final choice. When
	 * changeState leaves mode 23 with it set, it keeps the tutorial images and animation and
	 * zeroes the tutorial counters instead of freeing them.
	 */
	private boolean teachEnabled;
	private Image bigMapImage;
	/**
	 * False while the big-map cursor picks a season (levelIndex), true while the choice marker
	 * picks a stage (subLevelIndex) inside that season. handleKey and paint in mode 9 branch on
	 * it.
	 */
	private boolean selecting;
	public String[] bigMap = new String[4];
	public String[][] smallMap = new String[4][4];
	public Image pauseImage;
	/**
	 * Recomputed every stage frame as highestIndex * 10 + totalScore. For example, highestIndex 12
	 * and totalScore 35 give 155.
	 */
	public int scoreValue;
	public Image successImage;
	/**
	 * One definition shared by all six stage buttons, built on the dialog image.
	 */
	private SpriteDef buttonDef;
	/**
	 * Six sprites from button.sprite, with sprite i set to action i. Menus and the tutorial build
	 * only index 4, with action 4, and draw it as the blinking prompt under text and on the pause
	 * overlay.
	 */
	public MoveTrack[] buttonSprites = new MoveTrack[6];
	private AnuScript wordAnu;
	private AnuScript logoAnu;
	private AnuScript teachAnu;
	private Image heartImage;
	private SpriteDef uiHeadDef;
	/**
	 * Loading frame 6 fills indices 1 to 3, and changeState clears the same indices. Index 0 is
	 * left untouched here.
	 */
	public MoveTrack[] headSprites = new MoveTrack[4];
	/**
	 * Created on loading frame 3 at action 0, frame 3.
	 */
	public MoveTrack heartSprite;
	private Image directionTipImage;
	public MoveTrack directionTipSprite;
	private Image redFlashImage;
	/**
	 * Setting this starts a 35-frame red edge flash, which drawGame plays and then clears. While
	 * it runs, the top bar also blinks.
	 */
	public boolean flashing = false;
	/**
	 * Frame counter of the flash, running 0 to 34. It is reset to 0 when the flash ends.
	 */
	private int flashFrame;
	/**
	 * How far the two red strips have slid outwards. It grows by 1 per frame from flash frame 7 to
	 * 34 and is reset at frame 0.
	 */
	private int flashOffset;
	private MoveTrack freshPointSprite;
	public Image keyImage;
	public Image uiLifeImage;
	public Image bossImage;
	/**
	 * One sprite reused by several screens: action 0 is the loading-screen runner, action 1 the
	 * menu cursor and action 2 the big-map cursor. changeState sets the action and frame 0 on
	 * entering each of those screens.
	 */
	private MoveTrack cursorSprite;
	/**
	 * Points at one of the four season hero sprites, chosen by menuRow on loading frame 9.
	 * Clearing it on exit drops only this reference; the season sprite built in init stays for the
	 * next stage.
	 */
	public MoveTrack heroSprite;
	private MoveTrack springHeroSprite;
	private MoveTrack summerHeroSprite;
	private MoveTrack autumnHeroSprite;
	private MoveTrack winterHeroSprite;
	private Image buttonSeasonImage;
	// true when the help menu was opened from the main menu rather than the pause menu
	private boolean helpFromMainMenu = true;
	private MoveTrack spareSprite;
	private Image arrowImage;
	private Image moreGamesImage;
	private Image directionNumberImage;
	public MoveTrack directionNumberSprite;
	private Image tanHaoImage;
	public MoveTrack tanHaoSprite;
	private Image logoImage;
	/**
	 * Set by the story-mode pause menu's second entry. While it is set, paint shows a yes/no
	 * question in place of the menu, key -6 goes to the big map (mode 9) and key -7 closes the
	 * question.
	 */
	private boolean inSubDialog;
	/**
	 * Holds the key only while handleKey runs. It is reset to 0 at the end, and a key value of 0
	 * is ignored.
	 */
	private int pendingKey;
	/**
	 * Set by handleKeyRelease. If a release in stage mode was not handled there, update clears
	 * Player2.command and this field on the next stage frame.
	 */
	private int releasedKey;
	/**
	 * While true, paint shows only a resume prompt and update does nothing. handleKey waits for
	 * key 53 or -5, which clears this flag and restarts the music and sound players.
	 */
	public boolean paused;
	private boolean reservedFlag = false;

	/**
	 * Must be called once before paint, handleKey or update. Loads the shared hero image and
	 * builds five sprites from it: the cursor and one hero per season. It then creates the player
	 * and enters mode 1, the logo and sound prompt.
	 */
	public final void init(GameSession game) {
		this.game = game;
		this.heroImage = ImageLoader.load("images/hero");
		this.cursorSprite = new MoveTrack(new SpriteDef("/sprite/hero_cover.sprite", this.heroImage));
		this.springHeroSprite = new MoveTrack(new SpriteDef("/sprite/hero_spring.sprite", this.heroImage));
		this.summerHeroSprite = new MoveTrack(new SpriteDef("/sprite/hero_summer.sprite", this.heroImage));
		this.autumnHeroSprite = new MoveTrack(new SpriteDef("/sprite/hero_autumn.sprite", this.heroImage));
		this.winterHeroSprite = new MoveTrack(new SpriteDef("/sprite/hero_winter.sprite", this.heroImage));
		this.player = new Player2(this, this.game);
		changeState((byte) 1);
	}

	/**
	 * Switches to newState in three phases. First it frees the current mode's resources, then it
	 * loads newState's text and calls setMode, and last it loads newState's images and sound. The
	 * first switch clears freeOld or loadNew for pairs of modes that share resources, such as a
	 * menu and its sub-screens or the stage and its pause menu. GameSession.nextMode is read here,
	 * so callers that depend on it set it before calling.
	 */
	public final void changeState(byte newState) {
		boolean freeOld = true;
		boolean loadNew = true;
		// Per-screen timers such as the logo delay, the loading steps and the title blink count
		// from this reset.
		this.game.frameCount = 0;
		// Decide whether the old screen's resources are released and the new screen's loaded
		switch (GameSession.gameMode) {
		case 3:
			this.game.clearText();
			break;
		// Leaving the main menu keeps its images. Loading still runs only when nextMode is 40 or
		// 7; for other targets, such as the sound or help screens, the cover images already in
		// memory are reused.
		case 5:
			freeOld = false;
			if (GameSession.nextMode != 40 && GameSession.nextMode != 7) {
				loadNew = false;
			}
			break;
		case 7:
			this.game.clearText();
			break;
		case 9:
			if (GameSession.nextMode == 49) {
				freeOld = false;
			}
			break;
		// Leaving the stage saves progress, passing 1 in story mode (trialMode 0) and 11
		// otherwise. These are the same values handleKey passes to loadData when it starts story
		// or trial play. Going to the pause menu (43) keeps the stage loaded.
		case 11:
			if (GameSession.nextMode == 43) {
				freeOld = false;
			}
			if (GameSession.trialMode == 0) {
				this.game.saveData((byte) 1);
			} else {
				this.game.saveData((byte) 11);
			}
			break;
		// When teachEnabled is set, the tutorial resources stay, and its counters go back to step
		// 0 and the top of the text.
		case 23:
			if (this.teachEnabled) {
				freeOld = false;
				this.game.scrollRow = 0;
				this.game.subFrame = 0;
				this.game.stage = 0;
				this.stage.overlayStep = 0;
				this.game.frameTimer = 0;
				this.teachDone = false;
				break;
			}
			freeOld = true;
			this.game.clearText();
			break;
		case 27:
			freeOld = false;
			loadNew = false;
			break;
		case 29:
		case 31:
			freeOld = false;
			loadNew = false;
			this.game.clearText();
			break;
		// Case 39 falls into 37. Leaving help keeps its images and loads nothing, while leaving
		// mode 37 keeps its images but still loads the new screen.
		case 39:
			loadNew = false;
		case 37:
			freeOld = false;
			break;
		case 38:
			if (GameSession.nextMode == 37) {
				freeOld = false;
			}
			if (GameSession.nextMode == 49) {
				freeOld = false;
			}
			break;
		// From the pause menu, going back to the stage, the sound screen, help or the
		// return-to-main-menu question keeps the stage in memory, so play can continue from it.
		case 43:
			if (GameSession.nextMode == 11
					|| GameSession.nextMode == 27
					|| GameSession.nextMode == 39
					|| GameSession.nextMode == 44) {
				freeOld = false;
			}
			break;
		case 49:
			loadNew = false;
			this.game.clearText();
			break;
		default:
			break;
		}

		// Setting references to null lets the garbage collector reclaim the old screen's images
		// before the new ones load. System.gc only requests a collection.
		if (freeOld) {
			switch (GameSession.gameMode) {
			case 1:
				this.logoImage = null;
				break;
			case 5:
				this.bigNumberImage = null;
				this.choiceUiImage = null;
				this.choiceSprite = null;
				break;
			case 7:
				for (int i = 0; i < this.loadLeafSprites.length; i++) {
					this.loadLeafSprites[i] = null;
				}
				this.loadLeafImage = null;
				break;
			case 9:
				this.choiceSprite = null;
				this.dialogImage = null;
				this.bigNumberImage = null;
				this.successImage = null;
				this.heartImage = null;
				this.choiceUiImage = null;
				this.coverButtonImage = null;
				this.wordLockImage = null;
				this.bigMapImage = null;
				break;
			// Case 43 falls through into 11. Leaving the pause menu for a screen not excluded
			// above frees the menu images and then the whole stage.
			case 43:
				this.coverUi2Image = null;
				this.coverUi3Image = null;
				this.coverUi4Image = null;
				this.coverButtonImage = null;
				this.wordLockImage = null;
				this.helpAboutImage = null;
				this.coverMusicImage = null;
				this.buttonSprites[4] = null;
				this.choiceUiImage = null;
				this.choiceSprite = null;
			case 11:
				this.stage = null;
				this.heroSprite = null;
				this.spareSprite = null;
				this.heartSprite = null;
				this.directionTipSprite = null;
				this.freshPointSprite = null;
				// Only indices 1 to 3 were created, on loading frame 6.
				for (int i = 1; i <= 3; i++) {
					this.headSprites[i] = null;
				}
				for (int i = 0; i < this.buttonSprites.length; i++) {
					this.buttonSprites[i] = null;
				}
				this.successImage = null;
				this.dialogImage = null;
				this.heartImage = null;
				this.directionTipImage = null;
				this.redFlashImage = null;
				this.gameUiImage = null;
				this.buttonSeasonImage = null;
				this.barImage = null;
				this.numberMapTipImage = null;
				this.pauseImage = null;
				this.backImage = null;
				this.bossImage = null;
				break;
			case 21:
				this.logoAnu = null;
				this.anuPlayer = null;
				// Session.instance is cleared together with the animation that was loaded with
				// Session.get().
				Session.instance = null;
				break;
			case 23:
				this.stage = null;
				this.buttonSprites[4] = null;
				this.teachAnu = null;
				this.anuPlayer = null;
				Session.instance = null;
				this.arrowImage = null;
				this.dialogImage = null;
				this.pauseImage = null;
				this.backImage = null;
				break;
			case 25:
				this.titleImage = null;
				break;
			case 37:
				this.bigNumberImage = null;
				this.choiceUiImage = null;
				this.choiceSprite = null;
				break;
			case 38:
				this.coverUi0Image = null;
				this.coverUi1Image = null;
				this.coverUi2Image = null;
				this.coverUi3Image = null;
				this.coverUi4Image = null;
				this.coverMusicImage = null;
				this.coverButtonImage = null;
				this.wordLockImage = null;
				this.helpAboutImage = null;
				this.rankScoreImage = null;
				this.bigNumberImage = null;
				this.dialogImage = null;
				this.choiceSprite = null;
				this.choiceUiImage = null;
				break;
			case 42:
				this.moreGamesImage = null;
				break;
			default:
				break;
			}
			System.gc();
		}

		// Second phase: load the text that newState shows. textPlacement 1 places text lower on
		// screen than 0; drawTextPage turns them into a top margin of 105 or 10.
		switch (newState) {
		case 3:
			this.game.loadText(11);
			this.game.textPlacement = 1;
			break;
		case 9:
			this.game.loadText(15);
			break;
		case 11:
			// gameMode still holds the outgoing mode here, because setMode runs below. So
			// returning to the stage from mode 47 or 49 skips the music reload.
			if (GameSession.gameMode == 47 || GameSession.gameMode == 49) {
				loadNew = false;
			}
			this.game.loadText(20);
			this.game.textPlacement = 0;
			break;
		case 23:
			this.game.loadText(12);
			this.game.textPlacement = 1;
			break;
		case 29:
			this.game.loadText(1);
			break;
		case 31:
			this.game.loadText(2);
			break;
		case 33:
			this.game.loadText(21);
			break;
		case 43:
			// Entering the pause menu while nextMode is 11 skips loading its images.
			if (GameSession.nextMode == 11) {
				loadNew = false;
			}
			break;
		case 49:
			this.game.loadText(3);
			break;
		default:
			break;
		}
		// Any check of GameSession.gameMode above this call sees the outgoing mode. The loading
		// phase below depends only on newState.
		this.game.setMode(newState);

		if (loadNew) {
			System.gc();
			switch (newState) {
			// Each case either returns after loading its own resources or breaks to the shared
			// cover-screen block after the switch.
			case -2:
				return;
			case 1:
				this.logoImage = ImageLoader.load("logo/logo_2");
				return;
			case 3:
				return;
			// Cases 5 and 37 reset progress and then fall into 43. The menu music restarts on
			// channel 1 with track 2 only when background music is on and musicTrack is not 2.
			case 5:
			case 37:
				this.game.initProgress();
			case 43:
				if (this.game.bgmEnabled && this.game.musicTrack != 2) {
					this.game.stopSound((byte) 1);
					this.game.loadSound((byte) 1, (byte) 2);
					this.game.playSound((byte) 1);
				}
				this.scrollX = 0;
				break;
			// Loading screen. Both sound channels stop, and the cursor becomes the runner at x 10
			// near the bottom. update then moves it 8 px per frame while it loads the stage in
			// steps.
			case 7:
				this.game.stopSound((byte) 1);
				this.game.stopSound((byte) 2);
				this.cursorSprite.setAction(0);
				this.cursorSprite.setFrame(0);
				this.cursorSprite.setPosition(10, Display.height - 35);
				this.loadLeafImage = ImageLoader.load("images/load_leaf");
				this.loadLeafDef = new SpriteDef("/sprite/load_leaf.sprite", this.loadLeafImage);
				for (int i = 0; i < this.loadLeafSprites.length; i++) {
					this.loadLeafSprites[i] = new MoveTrack(this.loadLeafDef);
					this.loadLeafSprites[i].setAction(0);
					this.loadLeafSprites[i].setFrame(0);
				}
				return;
			// Big map. The cover images were freed, so it loads its own choice marker, buttons,
			// lock marks, map and dialog images, and the cursor switches to action 2.
			case 9:
				if (this.game.bgmEnabled) {
					this.game.stopSound((byte) 1);
					this.game.loadSound((byte) 1, (byte) 2);
					this.game.playSound((byte) 1);
				}
				this.scrollX = 0;
				this.choiceUiImage = ImageLoader.load("images/choice_ui");
				this.choiceSprite = new MoveTrack(new SpriteDef("/sprite/choice_ui.sprite", this.choiceUiImage));
				this.coverButtonImage = ImageLoader.load("images/cover_button");
				this.wordLockImage = ImageLoader.load("images/word_lock");
				this.bigMapImage = ImageLoader.load("images/big_map_00");
				this.cursorSprite.setAction(2);
				this.cursorSprite.setFrame(0);
				this.dialogImage = ImageLoader.load("images/dialog");
				return;
			case 11:
				if (this.game.bgmEnabled) {
					this.game.stopSound((byte) 1);
					this.game.loadSound((byte) 1, (byte) 3);
					this.game.playSound((byte) 1);
				}
				return;
			// Logo animation centred on screen. paint advances it one frame per paint and moves to
			// the title (mode 25) at its last frame. A load exception is caught and printed.
			case 21:
				if (this.game.bgmEnabled) {
					this.game.loadSound((byte) 1, (byte) 5);
					this.game.playSound((byte) 1);
				}
				try {
					this.logoAnu = AnuLoader.load("/anu/logo.anu", false, Session.get());
				} catch (Exception e) {
					System.out.println("teachAnu error!");
				}
				this.anuPlayer = new AnuPlayer(this.logoAnu, Display.width >> 1, Display.height >> 1);
				this.anuPlayer.setLoop(0);
				this.anuPlayer.setStart(0);
				return;
			// Tutorial. It loads the spring background and the animation, placed 50 px above the
			// screen centre, and button 4 becomes the blinking prompt.
			case 23:
				if (this.game.bgmEnabled) {
					this.game.stopSound((byte) 1);
					this.game.loadSound((byte) 1, (byte) 2);
					this.game.playSound((byte) 1);
				}
				this.arrowImage = ImageLoader.load("images/arrow");
				this.dialogImage = ImageLoader.load("images/dialog");
				this.pauseImage = ImageLoader.load("images/pause");
				this.backImage = ImageLoader.load("images/back00_spring");
				this.buttonSprites[4] = new MoveTrack(new SpriteDef("/sprite/button.sprite", this.dialogImage));
				this.buttonSprites[4].setAction(4);
				this.buttonSprites[4].setFrame(0);
				try {
					this.teachAnu = AnuLoader.load("/anu/teach.anu", false, Session.get());
				} catch (Exception e) {
					System.out.println("teachAnu error!");
				}
				this.anuPlayer = new AnuPlayer(this.teachAnu, Display.width >> 1, (Display.height >> 1) - 50);
				this.anuPlayer.setLoop(0);
				this.anuPlayer.setStart(0);
				return;
			case 25:
				if (this.game.bgmEnabled) {
					this.game.stopSound((byte) 1);
					this.game.loadSound((byte) 1, (byte) 2);
					this.game.playSound((byte) 1);
				}
				this.titleImage = ImageLoader.load("images/title");
				return;
			// These menu screens break out of the switch to load the shared cover images below.
			case 27:
			case 29:
			case 31:
			case 35:
			case 39:
				break;
			case 42:
				this.moreGamesImage = ImageLoader.load("logo/exit_back");
				return;
			case 45:
				return;
			default:
				return;
			}
			// Cover screen resources shared by the menu screens
			this.scrollX = 0;
			this.coverUi0Image = ImageLoader.load("images/cover_ui_00");
			this.coverUi1Image = ImageLoader.load("images/cover_ui_01");
			this.coverUi2Image = ImageLoader.load("images/cover_ui_02");
			this.coverUi3Image = ImageLoader.load("images/cover_ui_03");
			this.coverUi4Image = ImageLoader.load("images/cover_ui_04");
			this.coverMusicImage = ImageLoader.load("images/cover_music");
			this.coverButtonImage = ImageLoader.load("images/cover_button");
			this.wordLockImage = ImageLoader.load("images/word_lock");
			this.helpAboutImage = ImageLoader.load("images/help_about");
			this.rankScoreImage = ImageLoader.load("images/rank_score");
			this.rankImage = ImageLoader.load("images/rank");
			this.bigNumberImage = ImageLoader.load("images/big_number");
			// The button sprite is built on the dialog image, so the image is loaded only when no
			// earlier screen left it in memory.
			if (this.dialogImage == null) {
				this.dialogImage = ImageLoader.load("images/dialog");
			}
			this.buttonSprites[4] = new MoveTrack(new SpriteDef("/sprite/button.sprite", this.dialogImage));
			this.buttonSprites[4].setAction(4);
			this.buttonSprites[4].setFrame(0);
			this.choiceUiImage = ImageLoader.load("images/choice_ui");
			this.choiceSprite = new MoveTrack(new SpriteDef("/sprite/choice_ui.sprite", this.choiceUiImage));
			this.cursorSprite.setAction(1);
			this.cursorSprite.setFrame(0);
		}
	}

	/**
	 * Resets the clip to the whole screen and fills it with colour 0. paint calls it before each
	 * mode's drawing, so a mode that draws nothing shows a plain fill.
	 */
	public final void drawBackground() {
		this.graphics.setClip(0, 0, Display.width, Display.height);
		Draw.fillRect(this.graphics, 0, 0, Display.width, Display.height, 0);
	}

	/**
	 * Draws the visible lines of the current text page, clipped to the text area.
	 */
	public final void drawTextPage() {
		// Only text ids 11 and 20 set margins here. Other texts keep whatever marginX, marginY and
		// contentHeight were last set.
		switch (GameSession.textId) {
		case 11:
		case 20:
			switch (this.game.textPlacement) {
			case 0:
				this.game.marginY = 10;
				this.game.contentHeight = 10;
				break;
			case 1:
				this.game.marginY = 105;
				this.game.contentHeight = 105;
				break;
			default:
				break;
			}
			// Both parities give marginX 15, so the margin does not depend on the row.
			switch (this.game.scrollRow % 2) {
			case 0:
				this.game.marginX = 15;
				break;
			case 1:
				this.game.marginX = 15;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		for (int lineIdx = 0; lineIdx < this.game.textLines[this.game.scrollRow].length; lineIdx++) {
			int lineY;
			if ((lineY = this.game.marginY + Display.lineHeight * lineIdx - this.game.subFrame) >= this.game.contentHeight
					&& lineY <= this.game.contentHeight + this.game.contentY - Display.lineHeight) {
				Draw.drawText(this.graphics, this.game.textLines[this.game.scrollRow][lineIdx], this.game.marginX,
						lineY, 12414248, 0);
			}
		}
	}

	/**
	 * Draws the border strip along the top and bottom edges.
	 */
	public final void drawTopStrip() {
		// The tile count is Display.width / tile width + 1, so a partial tile covers the right
		// edge. A 176 px screen with 50 px tiles draws 4 tiles spanning 200 px. Each tile is drawn
		// at y 0 and again at y Display.height with anchor 36.
		for (int i = 0; i < Display.width / this.coverUi0Image.getWidth() + 1; i++) {
			Draw.drawImage(this.graphics, this.coverUi0Image, i * this.coverUi0Image.getWidth(), 0, 20);
			Draw.drawImage(this.graphics, this.coverUi0Image, i * this.coverUi0Image.getWidth(), Display.height, 36);
		}
	}

	/**
	 * Draws stage mode 11 and also advances state from paint: the score popup timer, the flash
	 * counter, the progress ticks, stage.updateBoard, and the intro and respawn updates. These run
	 * once per paint. The last steps hand off to the goal, failure or finish screens.
	 */
	private void drawGame() {
		Draw.drawImage(this.graphics, this.backImage, 0, 0, 20);
		this.stage.drawRows();
		this.player.drawHero();
		// The "+ gain" popup shows for 9 frames above the hero, with a random vertical jitter from
		// ImageLoader.randomInt(10). The tenth frame clears it.
		if (this.stage.scored) {
			this.stage.scoreTimer++;
			if (this.stage.scoreTimer < 10) {
				Draw.drawText(this.graphics, "+ " + this.stage.scoreGain, this.heroSprite.getX(),
						this.heroSprite.getY() - this.offsetY - 56 + ImageLoader.randomInt(10), 16777215, 17);
			} else {
				this.stage.scoreTimer = 0;
				this.stage.scored = false;
			}
		}
		if (this.stage.playing) {
			this.stage.updateBoard();
		}
		if (this.stage.bossFighting) {
			this.stage.drawBossBullets();
		}
		if (this.stage.introRunning) {
			// Stage 0 of a season uses the drop-in intro, matching loading frame 12, which starts
			// that hero falling with action 7 at speed 5. Other stages use the standing intro.
			if (this.game.menuCol == 0) {
				this.game.updateDropInIntro();
			} else {
				this.game.updateIntro();
			}
		}
		Draw.drawRegion(this.graphics, this.buttonSeasonImage, 3, Display.height, 11, 0, 25, 18, (byte) 0, 36);
		Draw.drawRegion(this.graphics, this.buttonSeasonImage, Display.width - 3, Display.height, 34, 0, 25, 18,
				(byte) 0, 40);
		// The top bar is tiled from 6-px slices of the season image. During the first 14 flash
		// frames, on even frames, a 12-px slice of the game UI image is drawn at x i*12 instead,
		// which makes the bar blink.
		for (int i = 0; i < Display.width / 6 + 1; i++) {
			if (this.flashing && this.flashFrame < 14 && this.flashFrame % 2 == 0) {
				Draw.drawRegion(this.graphics, this.gameUiImage, i * 12, 0, 8, 0, 12, 17, 20);
			} else {
				Draw.drawRegion(this.graphics, this.buttonSeasonImage, i * 6, 0, 0, 0, 6, 18, 20);
			}
		}
		this.player.drawHud();
		this.scoreValue = this.stage.highestIndex * 10 + this.stage.totalScore;
		Draw.drawImage(this.graphics, this.scoreImage, 75, 6, 20);
		Draw.drawText(this.graphics, this.scoreValue + "", 115, 3, 0, 17);
		for (int i = 0; i < this.weaponSprites.length; i++) {
			this.weaponSprites[i].draw(this.graphics, 140 + i * 15, 15);
		}
		if (GameSession.trialMode == 0) {
			// Progress bar along the right edge
			Draw.drawRegion(this.graphics, this.buttonSeasonImage, Display.width - 10, 50, 62, 0, 6, 4, 20);
			// Twenty-five 5-px segments run from y 54 to 174, between a top cap at y 50 and a
			// bottom cap at y 174.
			for (int i = 0; i < 25; i++) {
				Draw.drawRegion(this.graphics, this.buttonSeasonImage, Display.width - 10, 54 + i * 5, 62, 5, 6, 5, 20);
			}
			Draw.drawRegion(this.graphics, this.buttonSeasonImage, Display.width - 10, 174, 68, 6, 6, 5, 20);
			// tick is the number of filled segments: highestIndex * 25 / (rowCount - 10). It is
			// recomputed only while below 25 and then pinned at 25. For rowCount 50 and
			// highestIndex 16 it is 16 * 25 / 40 = 10.
			if (this.stage.tick < 25) {
				this.stage.tick = this.stage.highestIndex * 25 / (this.stage.rowCount - 10);
			} else {
				this.stage.tick = 25;
			}
			// doneCode stages fill segments from the top down, with the marker sprite at the
			// bottom end. midCode stages fill from the bottom up, with the marker near the top,
			// matching the opposite scroll directions set on loading frame 12. A small pointer
			// from the game UI image sits at the fill edge.
			if (this.game.currentCode == this.game.doneCode) {
				for (int i = 0; i < this.stage.tick; i++) {
					Draw.drawRegion(this.graphics, this.buttonSeasonImage, Display.width - 10, 54 + i * 5, 68, 0, 6, 5, 20);
				}
				this.freshPointSprite.draw(this.graphics, Display.width - 10 + 4, 182);
				this.freshPointSprite.nextFrame();
				Draw.drawRegion(this.graphics, this.gameUiImage, Display.width - 9, 54 + this.stage.tick * 5 - 9, 0, 0, 8,
						15, 20);
			} else if (this.game.currentCode == this.game.midCode) {
				for (int i = 25 - this.stage.tick; i < 25; i++) {
					Draw.drawRegion(this.graphics, this.buttonSeasonImage, Display.width - 10, 54 + i * 5, 68, 0, 6, 5, 20);
				}
				this.freshPointSprite.draw(this.graphics, Display.width - 10 + 4, 64);
				this.freshPointSprite.nextFrame();
				Draw.drawRegion(this.graphics, this.gameUiImage, Display.width - 9, 54 + (25 - this.stage.tick) * 5 - 15,
						0, 0, 8, 15, 20);
			}
		}
		// Flash timeline: on frames 0 to 6 both red strips are drawn in place, but only on frames
		// 0, 3 and 6. On frames 7 to 34 they are drawn every frame, sliding outwards by
		// flashOffset, and frame 35 ends the flash. Fifteen rows of the strip start at y 17; the
		// left copy uses Graphics anchor 20 (top-left) at x 0, and the right copy is drawn with
		// transform 2 against the right edge.
		if (this.flashing) {
			if (this.flashFrame == 0) {
				this.flashOffset = 0;
			}
			if (this.flashFrame < 7) {
				if (this.flashFrame % 3 == 0) {
					for (int i = 0; i < 15; i++) {
						this.graphics.drawImage(this.redFlashImage, 0, 17 + i * this.redFlashImage.getHeight(), 20);
						Draw.drawRegion(this.graphics, this.redFlashImage, Display.width,
								17 + i * this.redFlashImage.getHeight(), 0, 0, this.redFlashImage.getWidth(),
								this.redFlashImage.getHeight(), (byte) 2, 24);
					}
				}
			} else if (this.flashFrame < 35) {
				for (int i = 0; i < 15; i++) {
					this.graphics.drawImage(this.redFlashImage, -this.flashOffset,
							17 + i * this.redFlashImage.getHeight(), 20);
					Draw.drawRegion(this.graphics, this.redFlashImage, Display.width + this.flashOffset,
							17 + i * this.redFlashImage.getHeight(), 0, 0, this.redFlashImage.getWidth(),
							this.redFlashImage.getHeight(), (byte) 2, 24);
				}
				this.flashOffset++;
			}
			this.flashFrame++;
			if (this.flashFrame >= 35) {
				this.flashFrame = 0;
				this.flashing = false;
			}
		}
		// Respawn, the pause overlay and bullets are drawn after the HUD and flash, so they sit on
		// top of them.
		if (this.stage.respawning) {
			this.game.updateRespawn();
		}
		// The overlay shows only for a pause the player asked for with key -7 in event 1, and
		// stays until fire resumes play in event 4.
		if (this.stage.locked && this.stage.userPaused) {
			Draw.drawRegion(this.graphics, this.pauseImage, Display.width >> 1, Display.height >> 1, 0, 23, 70,
					24, (byte) 0, 17);
			Draw.drawRegion(this.graphics, this.pauseImage, Display.width >> 1, (Display.height >> 1) + 30, 0,
					47, 130, 21, (byte) 0, 17);
			this.buttonSprites[4].draw(this.graphics, (Display.width >> 1) - 15, (Display.height >> 1) + 50);
			this.buttonSprites[4].nextFrame();
		}
		this.stage.drawBullets();
		// The end checks run in this order and each one returns, so a frame that sets goalReached
		// never also shows failure or finish.
		if (this.stage.goalReached) {
			this.game.showGoal();
			return;
		}
		if (this.stage.failed) {
			this.game.showFailure();
			return;
		}
		if (this.stage.finished) {
			this.game.showFinish();
		}
	}

	/**
	 * Rank screen (mode 35). Like the other menus, it draws a background of 3 rows by 5 columns of
	 * the cover tile, 110 px apart, with odd columns raised 33 px and rows 120 px apart, shifted
	 * by scrollX. coverUi3 holds ten equal-height labels stacked vertically. This screen uses
	 * label 1, the same label the main menu shows for its rank entry.
	 */
	private void drawRankScreen() {
		this.graphics.setClip(0, 0, Display.width, Display.height);
		Draw.fillRect(this.graphics, 0, 0, Display.width, Display.height, 15784126);
		for (int i1 = 0; i1 < 3; i1++) {
			for (int i2 = 0; i2 < 5; i2++) {
				Draw.drawImage(this.graphics, this.coverUi1Image, this.scrollX + i2 * 110, i2 % 2 * -33 + i1 * 120, 20);
			}
		}
		drawTopStrip();
		Draw.drawImage(this.graphics, this.coverUi2Image, 0, 0, 20);
		Draw.drawRegion(this.graphics, this.coverUi3Image, 0, 2, 0, this.coverUi3Image.getHeight() / 10,
				this.coverUi3Image.getWidth(), this.coverUi3Image.getHeight() / 10, 20);
		Draw.fillRect(this.graphics, 15, 25, 56, 28, 14460009);
		Draw.fillRect(this.graphics, 18, 28, 50, 22, 16776429);
		Draw.fillRect(this.graphics, 110, 25, 56, 28, 14460009);
		Draw.fillRect(this.graphics, 113, 28, 50, 22, 16776429);
		// The two halves of rankScoreImage are drawn side by side in the two framed boxes.
		Draw.drawRegion(this.graphics, this.rankScoreImage, 28, 31, 0, 0, this.rankScoreImage.getWidth() / 2,
				this.rankScoreImage.getHeight(), 20);
		Draw.drawRegion(this.graphics, this.rankScoreImage, 123, 31, this.rankScoreImage.getWidth() / 2, 0,
				this.rankScoreImage.getWidth() / 2, this.rankScoreImage.getHeight(), 20);
		// Rank numbers 1 to 5 go on the left. The scores from game.highScores are drawn at x
		// Display.width - 10 with anchor 24, one 25-px row each.
		for (int i1 = 0; i1 < 5; i1++) {
			Draw.drawImage(this.graphics, this.rankImage, 15, 60 + i1 * 25, 20);
			Draw.drawNumber(this.graphics, this.bigNumberImage, i1 + 1, 50, 60 + i1 * 25, 16, 16, 0, false, 20);
		}
		for (int i1 = 0; i1 < this.game.highScores.length; i1++) {
			Draw.drawNumber(this.graphics, this.bigNumberImage, this.game.highScores[i1], Display.width - 10,
					60 + i1 * 25, 16, 16, 0, false, 24);
		}
		// Only the lower quarter-region of the button image is drawn, at the bottom right. The
		// rank screen takes only key -7 in handleKey.
		Draw.drawRegion(this.graphics, this.coverButtonImage, Display.width - 5, Display.height, 0,
				this.coverButtonImage.getHeight() / 2, this.coverButtonImage.getWidth() / 2,
				this.coverButtonImage.getHeight() / 2, (byte) 0, 40);
	}

	/**
	 * Sound screen (mode 27), titled with label 2, the label the main menu and the pause menu show
	 * for their sound entries. The cursor marks the box for selection 0 or 1. In handleKey, fire
	 * on 0 turns music and effects on, and fire on 1 turns them off.
	 */
	private void drawSoundScreen() {
		this.graphics.setClip(0, 0, Display.width, Display.height);
		Draw.fillRect(this.graphics, 0, 0, Display.width, Display.height, 15784126);
		for (int i1 = 0; i1 < 3; i1++) {
			for (int i2 = 0; i2 < 5; i2++) {
				Draw.drawImage(this.graphics, this.coverUi1Image, this.scrollX + i2 * 110, i2 % 2 * -33 + i1 * 120, 20);
			}
		}
		drawTopStrip();
		Draw.drawImage(this.graphics, this.coverUi2Image, 0, 0, 20);
		Draw.drawRegion(this.graphics, this.coverUi3Image, 0, 3, 0, this.coverUi3Image.getHeight() / 10 << 1,
				this.coverUi3Image.getWidth(), this.coverUi3Image.getHeight() / 10, 20);
		Draw.drawRegion(this.graphics, this.coverMusicImage, Display.width - 72 >> 1, 35, 0, 0, 72, 19, 20);
		Draw.fillRect(this.graphics, (Display.width - 68) / 2, 80, 68, 28, 14460009);
		Draw.fillRect(this.graphics, (Display.width - 68) / 2 + 3, 83, 62, 22, 16776429);
		Draw.fillRect(this.graphics, (Display.width - 68) / 2, 130, 68, 28, 14460009);
		Draw.fillRect(this.graphics, (Display.width - 68) / 2 + 3, 133, 62, 22, 16776429);
		Draw.drawRegion(this.graphics, this.coverMusicImage, (Display.width - 68) / 2 + 24, 83, 72, 0, 18, 19, 20);
		Draw.drawRegion(this.graphics, this.coverMusicImage, (Display.width - 68) / 2 + 24, 133, 90, 0, 15, 19, 20);
		Draw.drawRegion(this.graphics, this.coverButtonImage, 5, Display.height, 0, 0,
				this.coverButtonImage.getWidth() / 2, this.coverButtonImage.getHeight() / 2, (byte) 0, 36);
		Draw.drawRegion(this.graphics, this.coverButtonImage, Display.width - 5, Display.height, 0,
				this.coverButtonImage.getHeight() / 2, this.coverButtonImage.getWidth() / 2,
				this.coverButtonImage.getHeight() / 2, (byte) 0, 40);
		switch (this.game.selection) {
		case 0:
			this.cursorSprite.draw(this.graphics, 40, 110);
			break;
		case 1:
			this.cursorSprite.draw(this.graphics, 40, 160);
			break;
		default:
			break;
		}
		this.cursorSprite.nextFrame();
	}

	/**
	 * Help menu (mode 39), titled with label 3. Its two entries are the halves of helpAboutImage.
	 * Fire on selection 0 opens mode 29, and on 1 opens mode 31.
	 */
	private void drawHelpMenu() {
		this.graphics.setClip(0, 0, Display.width, Display.height);
		Draw.fillRect(this.graphics, 0, 0, Display.width, Display.height, 15784126);
		for (int i1 = 0; i1 < 3; i1++) {
			for (int i2 = 0; i2 < 5; i2++) {
				Draw.drawImage(this.graphics, this.coverUi1Image, this.scrollX + i2 * 110, i2 % 2 * -33 + i1 * 120, 20);
			}
		}
		drawTopStrip();
		Draw.drawImage(this.graphics, this.coverUi2Image, 0, 0, 20);
		Draw.drawRegion(this.graphics, this.coverUi3Image, 0, 3, 0, this.coverUi3Image.getHeight() / 10 * 3,
				this.coverUi3Image.getWidth(), this.coverUi3Image.getHeight() / 10, 20);
		Draw.drawRegion(this.graphics, this.coverButtonImage, 5, Display.height, 0, 0,
				this.coverButtonImage.getWidth() / 2, this.coverButtonImage.getHeight() / 2, (byte) 0, 36);
		Draw.drawRegion(this.graphics, this.coverButtonImage, Display.width - 5, Display.height, 0,
				this.coverButtonImage.getHeight() / 2, this.coverButtonImage.getWidth() / 2,
				this.coverButtonImage.getHeight() / 2, (byte) 0, 40);
		Draw.drawRegion(this.graphics, this.helpAboutImage, (Display.width - 36) / 2, 80, 0, 0,
				this.helpAboutImage.getWidth() / 2, this.helpAboutImage.getHeight(), 20);
		Draw.drawRegion(this.graphics, this.helpAboutImage, (Display.width - 36) / 2, 130,
				this.helpAboutImage.getWidth() / 2, 0, this.helpAboutImage.getWidth() / 2,
				this.helpAboutImage.getHeight(), 20);
		switch (this.game.selection) {
		case 0:
			this.cursorSprite.draw(this.graphics, 50, 105);
			break;
		case 1:
			this.cursorSprite.draw(this.graphics, 50, 155);
			break;
		default:
			break;
		}
		this.cursorSprite.nextFrame();
	}

	/**
	 * Text screen for mode 31: the menu background, the back button and the current text page. The
	 * blinking prompt stays while subFrame is below the text height minus the window height, the
	 * same limit handleKey checks before paging forward.
	 */
	private void drawTextScreen() {
		this.graphics.setClip(0, 0, Display.width, Display.height);
		Draw.fillRect(this.graphics, 0, 0, Display.width, Display.height, 15784126);
		for (int i1 = 0; i1 < 3; i1++) {
			for (int i2 = 0; i2 < 5; i2++) {
				Draw.drawImage(this.graphics, this.coverUi1Image, this.scrollX + i2 * 110, i2 % 2 * -33 + i1 * 120, 20);
			}
		}
		drawTopStrip();
		Draw.drawRegion(this.graphics, this.coverButtonImage, Display.width - 5, Display.height, 0,
				this.coverButtonImage.getHeight() / 2, this.coverButtonImage.getWidth() / 2,
				this.coverButtonImage.getHeight() / 2, (byte) 0, 40);
		drawTextPage();
		if (this.game.subFrame < this.game.textLines[this.game.scrollRow].length * Display.lineHeight
				- this.game.contentY) {
			this.buttonSprites[4].draw(this.graphics, Display.width / 2, Display.height - 30);
			this.buttonSprites[4].nextFrame();
		}
	}

	/**
	 * SMS dialog (mode 49). smsStage 1 shows the loaded text page, and stage 2 shows a sending
	 * notice. Stage 3 shows a message chosen by smsSender.getStatus(): status 1, which handleKey
	 * treats as the success path, gets one message, and status 2 or 3 gets another.
	 */
	private void drawSendDialog() {
		if (this.game.smsStage == 1) {
			drawTextPage();
		} else {
			// Shows "message X of Y" from sentCount and sendLimit, two lines above the centre.
			Draw.drawText(this.graphics, new StringBuffer("第").append(this.game.sentCount[0]).append("条，共")
					.append(this.game.sendLimit[0]).append("条").toString(), 88, 104 - (Display.lineHeight << 1),
					12414248, 17);
			switch (this.game.smsStage) {
			case 2:
				Draw.drawText(this.graphics, "发送中", 88, 104, 12414248, 17);
				break;
			case 3:
				switch (this.game.smsSender.getStatus()) {
				case 1:
					Draw.drawText(this.graphics, "发送成功", 88, 104, 12414248, 17);
					break;
				case 2:
				case 3:
					Draw.drawText(this.graphics, "发送失败", 88, 104, 12414248, 17);
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
		// The left label switches once sentCount[0] reaches sendLimit[0]. After a successful send,
		// handleKey uses the same test to choose finishSend over requestSend.
		String dotLabel;
		if (this.game.sentCount[0] < this.game.sendLimit[0]) {
			dotLabel = "点播";
		} else {
			dotLabel = "确定";
		}
		Draw.drawText(this.graphics, dotLabel, 8, Display.height - 4, 16777215, 36);
		Draw.drawText(this.graphics, "返回", Display.width - 8, Display.height - 4, 16777215, 40);
	}

	/**
	 * Called once per frame with the screen's Graphics. It stores g in graphics, sets the font
	 * only when it differs, and then draws the current mode. Some modes also advance animations or
	 * change state from here.
	 */
	public final void paint(Graphics g) {
		this.graphics = g;
		if (this.graphics.getFont() != Display.font) {
			this.graphics.setFont(Display.font);
		}
		// The paused screen fills a fixed 176 x 208 area. Because shift binds looser than minus,
		// the text y is (208 - lineHeight) >> 1, for example 96 when lineHeight is 16.
		if (this.paused) {
			Draw.fillRect(this.graphics, 0, 0, 176, 208, 0);
			Draw.drawTextShadow(this.graphics, "5键继续游戏", 88, 208 - Display.lineHeight >> 1, 0, 0, 15856442,
					8599592, 17);
			return;
		}
		drawBackground();
		switch (GameSession.gameMode) {
		case 1:
			// For the first 20 paints after entering mode 1, the logo shows on white. frameCount
			// is counted here, and handleKey ignores the sound answer until it reaches 20.
			if (this.game.frameCount >= 0 && this.game.frameCount < 20) {
				this.game.frameCount++;
				Draw.fillRect(this.graphics, 0, 0, 176, 208, 16777215);
				Draw.drawImage(this.graphics, this.logoImage, 88, 104, 3);
				break;
			}
			Draw.drawText(this.graphics, "是否开启音效", Display.width / 2, Display.height / 3, 16777215, 17);
			Draw.drawText(this.graphics, "是", 8, Display.height - 4, 16777215, 36);
			Draw.drawText(this.graphics, "否", Display.width - 8, Display.height - 4, 16777215, 40);
			break;
		// Main menu. menuBaseY spaces six entries as if there were seven: with screen height 208,
		// strip height 18 and entry height 20, it is (208 - 36 - 140) / 8 + 18 + 9 = 31, and
		// entries are 21 px apart. The labels are coverUi3 rows 0, 9, 1, 2, 3 and 4, matching
		// selections that open modes 37, 7, 35, 27, 39 and 40 in handleKey.
		case 5: {
			this.graphics.setClip(0, 0, Display.width, Display.height);
			Draw.fillRect(this.graphics, 0, 0, Display.width, Display.height, 15784126);
			for (int i1 = 0; i1 < 3; i1++) {
				for (int i2 = 0; i2 < 5; i2++) {
					Draw.drawImage(this.graphics, this.coverUi1Image, this.scrollX + i2 * 110, i2 % 2 * -33 + i1 * 120,
							20);
				}
			}
			drawTopStrip();
			// Shift binds looser than minus, so this is (Display.width - entry width) / 2, which
			// centres the entries.
			int menuX = Display.width - this.coverUi2Image.getWidth() >> 1;
			int menuBaseY = (Display.height - (this.coverUi0Image.getHeight() << 1) - this.coverUi2Image.getHeight() * 7)
					/ 8 + this.coverUi0Image.getHeight() + 9;
			int rectStep = this.coverUi2Image.getHeight() + 1;
			for (int i = 0; i < 6; i++) {
				Draw.drawImage(this.graphics, this.coverUi2Image, menuX, menuBaseY + rectStep * i, 20);
			}
			Draw.drawRegion(this.graphics, this.coverUi3Image, menuX, menuBaseY + 4, 0, 0, this.coverUi3Image.getWidth(),
					this.coverUi3Image.getHeight() / 10, 20);
			Draw.drawRegion(this.graphics, this.coverUi3Image, menuX, menuBaseY + rectStep + 4, 0,
					this.coverUi3Image.getHeight() / 10 * 9, this.coverUi3Image.getWidth(),
					this.coverUi3Image.getHeight() / 10, 20);
			Draw.drawRegion(this.graphics, this.coverUi3Image, menuX, menuBaseY + (rectStep << 1) + 4, 0,
					this.coverUi3Image.getHeight() / 10, this.coverUi3Image.getWidth(),
					this.coverUi3Image.getHeight() / 10, 20);
			Draw.drawRegion(this.graphics, this.coverUi3Image, menuX, menuBaseY + rectStep * 3 + 4, 0,
					this.coverUi3Image.getHeight() / 10 << 1, this.coverUi3Image.getWidth(),
					this.coverUi3Image.getHeight() / 10, 20);
			Draw.drawRegion(this.graphics, this.coverUi3Image, menuX, menuBaseY + (rectStep << 2) + 4, 0,
					this.coverUi3Image.getHeight() / 10 * 3, this.coverUi3Image.getWidth(),
					this.coverUi3Image.getHeight() / 10, 20);
			Draw.drawRegion(this.graphics, this.coverUi3Image, menuX, menuBaseY + rectStep * 5 + 4, 0,
					this.coverUi3Image.getHeight() / 10 << 2, this.coverUi3Image.getWidth(),
					this.coverUi3Image.getHeight() / 10, 20);
			Draw.drawRegion(this.graphics, this.coverButtonImage, 5, Display.height, 0, 0,
					this.coverButtonImage.getWidth() / 2, this.coverButtonImage.getHeight() / 2, (byte) 0, 36);
			// The small extra offsets per row nudge the cursor onto each label.
			switch (this.game.selection) {
			case 0:
				this.cursorSprite.draw(this.graphics, 30, menuBaseY + 20 + 5);
				break;
			case 1:
				this.cursorSprite.draw(this.graphics, 30, menuBaseY + 20 + rectStep + 5);
				break;
			case 2:
				this.cursorSprite.draw(this.graphics, 30, menuBaseY + 20 + (rectStep << 1) + 3);
				break;
			case 3:
				this.cursorSprite.draw(this.graphics, 30, menuBaseY + 20 + rectStep * 3);
				break;
			case 4:
				this.cursorSprite.draw(this.graphics, 30, menuBaseY + 20 + (rectStep << 2) + 4);
				break;
			case 5:
				this.cursorSprite.draw(this.graphics, 30, menuBaseY + 20 + rectStep * 5 + 4);
				break;
			case 6:
				this.cursorSprite.draw(this.graphics, 30, menuBaseY + 20 + rectStep * 6 + 4);
				break;
			default:
				break;
			}
			this.cursorSprite.nextFrame();
			break;
		}
		// Loading screen. The leaves are repositioned every frame, and the runner is drawn
		// wherever update last moved it.
		case 7:
			for (int i = 0; i < this.loadLeafSprites.length; i++) {
				this.loadLeafSprites[i].setPosition(i * 21, Display.height - 30);
				this.loadLeafSprites[i].draw(this.graphics, this.loadLeafSprites[i].getX(), this.loadLeafSprites[i].getY());
				if (GameSession.collides(this.cursorSprite, this.loadLeafSprites[i])) {
					this.loadLeafSprites[i].setFrame(1);
				}
			}
			this.cursorSprite.drawAtPosition(this.graphics);
			this.cursorSprite.nextFrame();
			break;
		// Big map. While a stage is being chosen, lock marks are drawn over the locked stages of
		// the current season at fixed map points. Stage 0 of season 0 has no lock point.
		case 9:
			Draw.fillRect(this.graphics, 0, 0, Display.width, Display.height, 15784126);
			Draw.drawImage(this.graphics, this.bigMapImage, 0, 0, 0);
			if (this.selecting) {
				switch (this.game.levelIndex) {
				case 0:
					for (int k = 0; k < 4; k++) {
						if (this.game.stageLocked[0][k]) {
							switch (k) {
							case 1:
								Draw.drawRegion(this.graphics, this.wordLockImage, 116, 82, 53, 0, 23, 24, (byte) 0, 33);
								break;
							case 2:
								Draw.drawRegion(this.graphics, this.wordLockImage, 94, 97, 53, 0, 23, 24, (byte) 0, 33);
								break;
							case 3:
								Draw.drawRegion(this.graphics, this.wordLockImage, 77, 75, 53, 0, 23, 24, (byte) 0, 33);
								break;
							default:
								break;
							}
						}
					}
					break;
				case 1:
					for (int k = 0; k < 4; k++) {
						if (this.game.stageLocked[1][k]) {
							switch (k) {
							case 0:
								Draw.drawRegion(this.graphics, this.wordLockImage, 136, 120, 53, 0, 23, 24, (byte) 0, 33);
								break;
							case 1:
								Draw.drawRegion(this.graphics, this.wordLockImage, 140, 144, 53, 0, 23, 24, (byte) 0, 33);
								break;
							case 2:
								Draw.drawRegion(this.graphics, this.wordLockImage, 118, 160, 53, 0, 23, 24, (byte) 0, 33);
								break;
							case 3:
								Draw.drawRegion(this.graphics, this.wordLockImage, 113, 132, 53, 0, 23, 24, (byte) 0, 33);
								break;
							default:
								break;
							}
						}
					}
					break;
				case 2:
					for (int k = 0; k < 4; k++) {
						if (this.game.stageLocked[2][k]) {
							switch (k) {
							case 0:
								Draw.drawRegion(this.graphics, this.wordLockImage, 82, 144, 53, 0, 23, 24, (byte) 0, 33);
								break;
							case 1:
								Draw.drawRegion(this.graphics, this.wordLockImage, 95, 174, 53, 0, 23, 24, (byte) 0, 33);
								break;
							case 2:
								Draw.drawRegion(this.graphics, this.wordLockImage, 72, 183, 53, 0, 23, 24, (byte) 0, 33);
								break;
							case 3:
								Draw.drawRegion(this.graphics, this.wordLockImage, 60, 153, 53, 0, 23, 24, (byte) 0, 33);
								break;
							default:
								break;
							}
						}
					}
					break;
				case 3:
					for (int k = 0; k < 4; k++) {
						if (this.game.stageLocked[3][k]) {
							switch (k) {
							case 0:
								Draw.drawRegion(this.graphics, this.wordLockImage, 49, 92, 53, 0, 23, 24, (byte) 0, 33);
								break;
							case 1:
								Draw.drawRegion(this.graphics, this.wordLockImage, 58, 116, 53, 0, 23, 24, (byte) 0, 33);
								break;
							case 2:
								Draw.drawRegion(this.graphics, this.wordLockImage, 40, 128, 53, 0, 23, 24, (byte) 0, 33);
								break;
							case 3:
								Draw.drawRegion(this.graphics, this.wordLockImage, 27, 104, 53, 0, 23, 24, (byte) 0, 33);
								break;
							default:
								break;
							}
						}
					}
					break;
				default:
					break;
				}
			}
			// The choice marker circles the chosen stage. It plays once to its last frame and
			// holds there, and handleKey sets it back to frame 0 whenever the choice moves.
			switch (this.game.levelIndex) {
			case 0:
				if (this.selecting && !this.game.levelLocked[this.game.levelIndex]) {
					switch (this.game.subLevelIndex) {
					case 0:
						this.choiceSprite.draw(this.graphics, 105, 60);
						break;
					case 1:
						this.choiceSprite.draw(this.graphics, 123, 75);
						break;
					case 2:
						this.choiceSprite.draw(this.graphics, 99, 89);
						break;
					case 3:
						this.choiceSprite.draw(this.graphics, 82, 69);
						break;
					default:
						break;
					}
					if (this.choiceSprite.getFrame() < this.choiceSprite.getFrameCount() - 1) {
						this.choiceSprite.nextFrame();
					}
				}
				break;
			case 1:
				if (this.selecting && !this.game.levelLocked[this.game.levelIndex]) {
					switch (this.game.subLevelIndex) {
					case 0:
						this.choiceSprite.draw(this.graphics, 137, 117);
						break;
					case 1:
						this.choiceSprite.draw(this.graphics, 141, 138);
						break;
					case 2:
						this.choiceSprite.draw(this.graphics, 128, 152);
						break;
					case 3:
						this.choiceSprite.draw(this.graphics, 115, 127);
						break;
					default:
						break;
					}
					if (this.choiceSprite.getFrame() < this.choiceSprite.getFrameCount() - 1) {
						this.choiceSprite.nextFrame();
					}
				}
				break;
			case 2:
				if (this.selecting && !this.game.levelLocked[this.game.levelIndex]) {
					switch (this.game.subLevelIndex) {
					case 0:
						this.choiceSprite.draw(this.graphics, 87, 140);
						break;
					case 1:
						this.choiceSprite.draw(this.graphics, 100, 169);
						break;
					case 2:
						this.choiceSprite.draw(this.graphics, 77, 177);
						break;
					case 3:
						this.choiceSprite.draw(this.graphics, 68, 150);
						break;
					default:
						break;
					}
					if (this.choiceSprite.getFrame() < this.choiceSprite.getFrameCount() - 1) {
						this.choiceSprite.nextFrame();
					}
				}
				break;
			case 3:
				if (this.selecting && !this.game.levelLocked[this.game.levelIndex]) {
					switch (this.game.subLevelIndex) {
					case 0:
						this.choiceSprite.draw(this.graphics, 53, 90);
						break;
					case 1:
						this.choiceSprite.draw(this.graphics, 66, 111);
						break;
					case 2:
						this.choiceSprite.draw(this.graphics, 43, 122);
						break;
					case 3:
						this.choiceSprite.draw(this.graphics, 32, 105);
						break;
					default:
						break;
					}
					if (this.choiceSprite.getFrame() < this.choiceSprite.getFrameCount() - 1) {
						this.choiceSprite.nextFrame();
					}
				}
				break;
			default:
				break;
			}
			// Locked seasons get a banner. Season 0 has no banner position, so it is never shown
			// as locked here.
			for (int j = 0; j < 4; j++) {
				if (this.game.levelLocked[j]) {
					switch (j) {
					case 1:
						Draw.drawRegion(this.graphics, this.wordLockImage, 78, 106, 0, 0, 54, 19, (byte) 0, 20);
						break;
					case 2:
						Draw.drawRegion(this.graphics, this.wordLockImage, 30, 145, 0, 0, 54, 19, (byte) 0, 20);
						break;
					case 3:
						Draw.drawRegion(this.graphics, this.wordLockImage, 0, 80, 0, 0, 54, 19, (byte) 0, 20);
						break;
					default:
						break;
					}
				}
			}
			// The map cursor marks the current season.
			switch (this.game.levelIndex) {
			case 0:
				this.cursorSprite.draw(this.graphics, 118, 45);
				break;
			case 1:
				this.cursorSprite.draw(this.graphics, 155, 170);
				break;
			case 2:
				this.cursorSprite.draw(this.graphics, 30, 180);
				break;
			case 3:
				this.cursorSprite.draw(this.graphics, 10, 80);
				break;
			default:
				break;
			}
			this.cursorSprite.nextFrame();
			Draw.drawRegion(this.graphics, this.coverButtonImage, 5, Display.height - 4, 0, 0,
					this.coverButtonImage.getWidth() / 2, this.coverButtonImage.getHeight() / 2, (byte) 0, 36);
			Draw.drawRegion(this.graphics, this.coverButtonImage, Display.width - 5, Display.height - 4, 0,
					this.coverButtonImage.getHeight() / 2, this.coverButtonImage.getWidth() / 2,
					this.coverButtonImage.getHeight() / 2, (byte) 0, 40);
			break;
		case 11:
			drawGame();
			break;
		case 21:
			this.anuPlayer.draw(this.graphics);
			if (this.anuPlayer.getFrame() < this.anuPlayer.getFrameCount() - 1) {
				this.anuPlayer.nextFrame();
				break;
			}
			changeState((byte) 25);
			break;
		case 22:
			Draw.drawText(this.graphics, "是否开启教程", Display.width / 2, 50, 16777215, 17);
			Draw.drawText(this.graphics, "是", 8, Display.height - 4, 16777215, 36);
			Draw.drawText(this.graphics, "否", Display.width - 8, Display.height - 4, 16777215, 40);
			break;
		case 23:
			// Tutorial: each step loops its own frame range of the tutorial animation
			Draw.drawImage(this.graphics, this.backImage, 0, 0, 20);
			this.anuPlayer.draw(this.graphics);
			// game.stage is the tutorial step, and fire in handleKey advances it once the text is
			// paged through. Steps 0 to 7 loop frames 0-4, 5-9, 10-13, 14-27, 28-36, 37-46, 47-61
			// and 62-68, and steps 8 onwards loop 69-85. From step 1 on, a frame outside the
			// step's range jumps to its start; step 0 loops only when already inside 0 to 4.
			switch (this.game.stage) {
			case 0:
				this.game.drawTutorial();
				drawTextPage();
				if (this.anuPlayer.getFrame() >= 0 && this.anuPlayer.getFrame() <= 4) {
					if (this.anuPlayer.getFrame() == 4) {
						this.anuPlayer.jumpTo(0);
					} else {
						this.anuPlayer.nextFrame();
					}
				}
				break;
			case 1:
				this.game.drawTutorial();
				drawTextPage();
				if (this.anuPlayer.getFrame() >= 5 && this.anuPlayer.getFrame() <= 9) {
					if (this.anuPlayer.getFrame() == 9) {
						this.anuPlayer.jumpTo(5);
						break;
					}
					this.anuPlayer.nextFrame();
					break;
				}
				this.anuPlayer.jumpTo(5);
				break;
			case 2:
				this.game.drawTutorial();
				drawTextPage();
				if (this.anuPlayer.getFrame() >= 10 && this.anuPlayer.getFrame() <= 13) {
					if (this.anuPlayer.getFrame() == 13) {
						this.anuPlayer.jumpTo(10);
						break;
					}
					this.anuPlayer.nextFrame();
					break;
				}
				this.anuPlayer.jumpTo(10);
				break;
			case 3:
				this.game.drawTutorial();
				drawTextPage();
				if (this.anuPlayer.getFrame() >= 14 && this.anuPlayer.getFrame() <= 27) {
					if (this.anuPlayer.getFrame() == 27) {
						this.anuPlayer.jumpTo(14);
						break;
					}
					this.anuPlayer.nextFrame();
					break;
				}
				this.anuPlayer.jumpTo(14);
				break;
			case 4:
				this.game.drawTutorial();
				drawTextPage();
				if (this.anuPlayer.getFrame() >= 28 && this.anuPlayer.getFrame() <= 36) {
					if (this.anuPlayer.getFrame() == 36) {
						this.anuPlayer.jumpTo(28);
						break;
					}
					this.anuPlayer.nextFrame();
					break;
				}
				this.anuPlayer.jumpTo(28);
				break;
			case 5:
				this.game.drawTutorial();
				drawTextPage();
				if (this.anuPlayer.getFrame() >= 37 && this.anuPlayer.getFrame() <= 46) {
					if (this.anuPlayer.getFrame() == 46) {
						this.anuPlayer.jumpTo(37);
						break;
					}
					this.anuPlayer.nextFrame();
					break;
				}
				this.anuPlayer.jumpTo(37);
				break;
			case 6:
				this.game.drawTutorial();
				drawTextPage();
				if (this.anuPlayer.getFrame() >= 47 && this.anuPlayer.getFrame() <= 61) {
					if (this.anuPlayer.getFrame() == 61) {
						this.anuPlayer.jumpTo(47);
						break;
					}
					this.anuPlayer.nextFrame();
					break;
				}
				this.anuPlayer.jumpTo(47);
				break;
			case 7:
				this.game.drawTutorial();
				drawTextPage();
				if (this.anuPlayer.getFrame() >= 62 && this.anuPlayer.getFrame() <= 68) {
					if (this.anuPlayer.getFrame() == 68) {
						this.anuPlayer.jumpTo(62);
						break;
					}
					this.anuPlayer.nextFrame();
					break;
				}
				this.anuPlayer.jumpTo(62);
				break;
			case 8:
				this.game.drawTutorial();
				drawTextPage();
				if (this.anuPlayer.getFrame() >= 69 && this.anuPlayer.getFrame() <= 85) {
					if (this.anuPlayer.getFrame() == 85) {
						this.anuPlayer.jumpTo(69);
						break;
					}
					this.anuPlayer.nextFrame();
					break;
				}
				this.anuPlayer.jumpTo(69);
				break;
			case 9:
				this.game.drawTutorial();
				drawTextPage();
				if (this.anuPlayer.getFrame() >= 69 && this.anuPlayer.getFrame() <= 85) {
					if (this.anuPlayer.getFrame() == 85) {
						this.anuPlayer.jumpTo(69);
						break;
					}
					this.anuPlayer.nextFrame();
					break;
				}
				this.anuPlayer.jumpTo(69);
				break;
			// Step 10 is the final choice. It sets teachDone and draws two options, with the arrow
			// beside the one in game.selection.
			case 10:
				this.game.drawTutorial();
				this.teachDone = true;
				Draw.drawText(this.graphics, "听明白了", 50, 130, 5846562, 0);
				Draw.drawText(this.graphics, "再听一次", 50, 150, 5846562, 0);
				if (this.game.selection == 0) {
					Draw.drawImage(this.graphics, this.arrowImage, 15, 130, 20);
				} else {
					Draw.drawImage(this.graphics, this.arrowImage, 15, 150, 20);
				}
				if (this.anuPlayer.getFrame() >= 69 && this.anuPlayer.getFrame() <= 85) {
					if (this.anuPlayer.getFrame() == 85) {
						this.anuPlayer.jumpTo(69);
						break;
					}
					this.anuPlayer.nextFrame();
					break;
				}
				this.anuPlayer.jumpTo(69);
				break;
			case 11:
				this.game.drawTutorial();
				Draw.drawText(this.graphics, "祝您游戏愉快!", 10, 130, 5846562, 0);
				if (this.anuPlayer.getFrame() >= 69 && this.anuPlayer.getFrame() <= 85) {
					if (this.anuPlayer.getFrame() == 85) {
						this.anuPlayer.jumpTo(69);
						break;
					}
					this.anuPlayer.nextFrame();
					break;
				}
				this.anuPlayer.jumpTo(69);
				break;
			// Past step 11 the tutorial ends: the step and the animation reset to 0 and loading
			// mode 7 starts. handleKey gets here when selection 0 is confirmed on step 10 and fire
			// is pressed again on step 11.
			default:
				this.game.drawTutorial();
				Draw.drawText(this.graphics, "祝您游戏愉快!", 10, 130, 5846562, 0);
				if (this.anuPlayer.getFrame() >= 69 && this.anuPlayer.getFrame() <= 85
						&& this.anuPlayer.getFrame() != 85) {
					this.anuPlayer.nextFrame();
				} else {
					this.anuPlayer.jumpTo(69);
				}
				this.game.stage = 0;
				this.anuPlayer.jumpTo(0);
				changeState((byte) 7);
				break;
			}
			break;
		// Title screen. The prompt shows on 3 of every 6 frames, counted by update.
		case 25:
			this.graphics.setClip(0, 0, Display.width, Display.height);
			this.graphics.drawImage(this.titleImage, Display.width / 2, Display.height / 2, 3);
			if (this.game.frameCount % 6 < 3) {
				Draw.drawText(this.graphics, "按任意键继续", Display.width >> 1, Display.height - 35, 11722846, 17);
			}
			break;
		case 27:
			drawSoundScreen();
			break;
		// Help text page (mode 29), laid out like drawTextScreen.
		case 29:
			this.graphics.setClip(0, 0, Display.width, Display.height);
			Draw.fillRect(this.graphics, 0, 0, Display.width, Display.height, 15784126);
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 5; j++) {
					Draw.drawImage(this.graphics, this.coverUi1Image, this.scrollX + j * 110, j % 2 * -33 + i * 120, 20);
				}
			}
			drawTopStrip();
			Draw.drawRegion(this.graphics, this.coverButtonImage, Display.width - 5, Display.height, 0,
					this.coverButtonImage.getHeight() / 2, this.coverButtonImage.getWidth() / 2,
					this.coverButtonImage.getHeight() / 2, (byte) 0, 40);
			drawTextPage();
			if (this.game.subFrame < this.game.textLines[this.game.scrollRow].length * Display.lineHeight
					- this.game.contentY) {
				this.buttonSprites[4].draw(this.graphics, Display.width / 2, Display.height - 30);
				this.buttonSprites[4].nextFrame();
			}
			break;
		case 31:
			drawTextScreen();
			break;
		case 33: {
			// Ending story pages
			// Ending pages 0 to 3 each show one text row. Pages 0 to 2 last 21 frames and page 3
			// lasts 16. Then a "game over / thanks" screen shows for 31 frames and returns to the
			// main menu.
			switch (this.game.stage) {
			case 0:
				for (int k = 0; k < this.game.textLines[this.game.scrollRow].length; k++) {
					int height;
					if ((height = this.game.marginY + Display.lineHeight * k - this.game.subFrame) >= this.game.contentHeight
							&& height <= this.game.contentHeight + this.game.contentY - Display.lineHeight) {
						Draw.drawText(this.graphics, this.game.textLines[this.game.scrollRow][k], this.game.marginX,
								height, 16777215, 0);
					}
				}
				this.game.frameTimer++;
				if (this.game.frameTimer > 20) {
					this.game.scrollRow++;
					this.game.frameTimer = 0;
					this.game.stage++;
				}
				break;
			case 1:
				for (int k = 0; k < this.game.textLines[this.game.scrollRow].length; k++) {
					int height;
					if ((height = this.game.marginY + Display.lineHeight * k - this.game.subFrame) >= this.game.contentHeight
							&& height <= this.game.contentHeight + this.game.contentY - Display.lineHeight) {
						Draw.drawText(this.graphics, this.game.textLines[this.game.scrollRow][k], this.game.marginX,
								height, 16777215, 0);
					}
				}
				this.game.frameTimer++;
				if (this.game.frameTimer > 20) {
					this.game.scrollRow++;
					this.game.frameTimer = 0;
					this.game.stage++;
				}
				break;
			case 2:
				for (int k = 0; k < this.game.textLines[this.game.scrollRow].length; k++) {
					int height;
					if ((height = this.game.marginY + Display.lineHeight * k - this.game.subFrame) >= this.game.contentHeight
							&& height <= this.game.contentHeight + this.game.contentY - Display.lineHeight) {
						Draw.drawText(this.graphics, this.game.textLines[this.game.scrollRow][k], this.game.marginX,
								height, 16777215, 0);
					}
				}
				this.game.frameTimer++;
				if (this.game.frameTimer > 20) {
					this.game.scrollRow++;
					this.game.frameTimer = 0;
					this.game.stage++;
				}
				break;
			case 3:
				for (int k = 0; k < this.game.textLines[this.game.scrollRow].length; k++) {
					int height;
					if ((height = this.game.marginY + Display.lineHeight * k - this.game.subFrame) >= this.game.contentHeight
							&& height <= this.game.contentHeight + this.game.contentY - Display.lineHeight) {
						Draw.drawText(this.graphics, this.game.textLines[this.game.scrollRow][k], this.game.marginX,
								height, 16777215, 0);
					}
				}
				this.game.frameTimer++;
				if (this.game.frameTimer > 15) {
					this.game.scrollRow = 0;
					this.game.frameTimer = 0;
					this.game.stage++;
				}
				break;
			// handleKey has no branch for mode 33, so the ending runs only on these timers. Stage
			// 4 clears the screen again before drawing the closing lines.
			case 4:
				drawBackground();
				Draw.drawText(this.graphics, "游戏结束", Display.width / 2, 145, 16777215, 17);
				Draw.drawText(this.graphics, "谢谢", Display.width / 2, 170, 16777215, 17);
				this.game.frameTimer++;
				if (this.game.frameTimer > 30) {
					this.game.frameTimer = 0;
					this.game.stage = 0;
					changeState((byte) 5);
				}
				break;
			default:
				break;
			}
			break;
		}
		case 35:
			drawRankScreen();
			break;
		// Continue menu (mode 37). With height 208, strip height 18 and coverUi4 height 60,
		// menuBaseY is ((208 - 36 - 60) >> 2) + 18 + 30 = 76, and entries are 60 / 3 + 30 = 50 px
		// apart. The top and bottom halves of coverUi4 form the two entries.
		case 37: {
			this.graphics.setClip(0, 0, Display.width, Display.height);
			Draw.fillRect(this.graphics, 0, 0, Display.width, Display.height, 15784126);
			for (int i1 = 0; i1 < 3; i1++) {
				for (int i2 = 0; i2 < 5; i2++) {
					Draw.drawImage(this.graphics, this.coverUi1Image, this.scrollX + i2 * 110, i2 % 2 * -33 + i1 * 120,
							20);
				}
			}
			drawTopStrip();
			int menuX = Display.width - this.coverUi4Image.getWidth() >> 1;
			int menuBaseY = (Display.height - (this.coverUi0Image.getHeight() << 1) - this.coverUi4Image.getHeight() >> 2)
					+ this.coverUi0Image.getHeight() + 30;
			int rectStep = this.coverUi4Image.getHeight() / 3 + 30;
			Draw.drawRegion(this.graphics, this.coverUi4Image, menuX, menuBaseY, 0, 0, this.coverUi4Image.getWidth(),
					this.coverUi4Image.getHeight() / 2, 20);
			Draw.drawRegion(this.graphics, this.coverUi4Image, menuX, menuBaseY + rectStep, 0,
					this.coverUi4Image.getHeight() / 2, this.coverUi4Image.getWidth(), this.coverUi4Image.getHeight() / 2,
					20);
			// Without the paid unlock, a lock mark covers the second entry and handleKey keeps the
			// selection at 0.
			if (!this.game.paid) {
				Draw.drawImage(this.graphics, this.wordLockImage, 0, menuBaseY + rectStep, 20);
			}
			Draw.drawRegion(this.graphics, this.coverButtonImage, 5, Display.height, 0, 0,
					this.coverButtonImage.getWidth() / 2, this.coverButtonImage.getHeight() / 2, (byte) 0, 36);
			Draw.drawRegion(this.graphics, this.coverButtonImage, Display.width - 5, Display.height, 0,
					this.coverButtonImage.getHeight() / 2, this.coverButtonImage.getWidth() / 2,
					this.coverButtonImage.getHeight() / 2, (byte) 0, 40);
			switch (this.game.selection) {
			case 0:
				this.cursorSprite.draw(this.graphics, 45, menuBaseY + 20);
				break;
			case 1:
				this.cursorSprite.draw(this.graphics, 45, menuBaseY + 20 + rectStep);
				break;
			default:
				break;
			}
			this.cursorSprite.nextFrame();
			break;
		}
		// Restart confirmation. In handleKey, keys -6, -5 and 53 reset progress and start story
		// loading, and -7 returns to previousMode.
		case 38:
			Draw.drawText(this.graphics, "是否重新开始游戏", Display.width / 2, Display.height / 2 - 60, 16777215, 17);
			Draw.drawText(this.graphics, "(重新开始将覆盖原存档)", Display.width / 2, Display.height / 2 - 30,
					16777215, 17);
			Draw.drawText(this.graphics, "是", 8, Display.height - 4, 16777215, 36);
			Draw.drawText(this.graphics, "否", Display.width - 8, Display.height - 4, 16777215, 40);
			break;
		case 39:
			drawHelpMenu();
			break;
		case 40:
			Draw.drawText(this.graphics, "确认退出？", Display.width >> 1, Display.height >> 1, 16777215, 33);
			Draw.drawText(this.graphics, "是", 8, Display.height - 4, 16777215, 36);
			Draw.drawText(this.graphics, "否", Display.width - 8, Display.height - 4, 16777215, 40);
			break;
		case 42:
			Draw.drawImage(this.graphics, this.moreGamesImage, Display.width / 2, Display.height / 2, 3);
			Draw.drawText(this.graphics, "更多精彩游戏", Display.width / 2, 60, 16777215, 17);
			Draw.drawText(this.graphics, "尽在游戏频道", Display.width / 2, 60 + Display.lineHeight + 5, 16777215, 17);
			Draw.drawText(this.graphics, "wap.games.example", Display.width / 2, 60 + (Display.lineHeight + 5 << 1),
					16777215, 17);
			Draw.drawText(this.graphics, "确认", 8, Display.height - 4, 16777215, 36);
			Draw.drawText(this.graphics, "退出", Display.width - 8, Display.height - 4, 16777215, 40);
			break;
		// Pause menu. Story mode lists five entries with coverUi3 labels 5, 6, 2, 3 and 7, for the
		// stage, the map question, sound, help and mode 44; trial mode drops the second. With
		// height 208 and entry height 20, the story layout gives (208 - 38 - 100) / 6 + 19 = 30
		// with 30-px steps. The trial layout gives (208 - 38 - 80) / 5 + 19 = 37 with 37-px steps.
		case 43:
			if (!this.inSubDialog) {
				this.graphics.setClip(0, 0, Display.width, Display.height);
				Draw.fillRect(this.graphics, 0, 0, Display.width, Display.height, 15784126);
				for (int i = 0; i < 3; i++) {
					for (int i1 = 0; i1 < 5; i1++) {
						Draw.drawImage(this.graphics, this.coverUi1Image, this.scrollX + i1 * 110, i1 % 2 * -33 + i * 120,
								20);
					}
				}
				drawTopStrip();
				if (GameSession.trialMode == 0) {
					int menuX = Display.width - this.coverUi2Image.getWidth() >> 1;
					int menuBaseY = (Display.height - 38 - this.coverUi2Image.getHeight() * 5) / 6 + 19;
					int rectStep = this.coverUi2Image.getHeight() + 10;
					for (int i = 0; i < 5; i++) {
						Draw.drawImage(this.graphics, this.coverUi2Image, menuX, menuBaseY + rectStep * i, 20);
					}
					Draw.drawRegion(this.graphics, this.coverUi3Image, menuX, menuBaseY + 3, 0,
							this.coverUi3Image.getHeight() / 10 * 5, this.coverUi3Image.getWidth(),
							this.coverUi3Image.getHeight() / 10, 20);
					Draw.drawRegion(this.graphics, this.coverUi3Image, menuX, menuBaseY + rectStep + 3, 0,
							this.coverUi3Image.getHeight() / 10 * 6, this.coverUi3Image.getWidth(),
							this.coverUi3Image.getHeight() / 10, 20);
					Draw.drawRegion(this.graphics, this.coverUi3Image, menuX, menuBaseY + (rectStep << 1) + 3, 0,
							this.coverUi3Image.getHeight() / 10 << 1, this.coverUi3Image.getWidth(),
							this.coverUi3Image.getHeight() / 10, 20);
					Draw.drawRegion(this.graphics, this.coverUi3Image, menuX, menuBaseY + rectStep * 3 + 3, 0,
							this.coverUi3Image.getHeight() / 10 * 3, this.coverUi3Image.getWidth(),
							this.coverUi3Image.getHeight() / 10, 20);
					Draw.drawRegion(this.graphics, this.coverUi3Image, menuX, menuBaseY + (rectStep << 2) + 3, 0,
							this.coverUi3Image.getHeight() / 10 * 7, this.coverUi3Image.getWidth(),
							this.coverUi3Image.getHeight() / 10, 20);
					switch (this.game.selection) {
					case 0:
						this.cursorSprite.draw(this.graphics, 40, menuBaseY + 24 + 5);
						break;
					case 1:
						this.cursorSprite.draw(this.graphics, 40, menuBaseY + 24 + rectStep + 5);
						break;
					case 2:
						this.cursorSprite.draw(this.graphics, 40, menuBaseY + 24 + (rectStep << 1) + 3);
						break;
					case 3:
						this.cursorSprite.draw(this.graphics, 40, menuBaseY + 24 + rectStep * 3);
						break;
					case 4:
						this.cursorSprite.draw(this.graphics, 40, menuBaseY + 24 + (rectStep << 2));
						break;
					default:
						break;
					}
				} else {
					int menuX = Display.width - this.coverUi2Image.getWidth() >> 1;
					int menuBaseY = (Display.height - 38 - (this.coverUi2Image.getHeight() << 2)) / 5 + 19;
					int rectStep = this.coverUi2Image.getHeight() + 17;
					for (int i = 0; i < 4; i++) {
						Draw.drawImage(this.graphics, this.coverUi2Image, menuX, menuBaseY + rectStep * i, 20);
					}
					Draw.drawRegion(this.graphics, this.coverUi3Image, menuX, menuBaseY + 3, 0,
							this.coverUi3Image.getHeight() / 10 * 5, this.coverUi3Image.getWidth(),
							this.coverUi3Image.getHeight() / 10, 20);
					Draw.drawRegion(this.graphics, this.coverUi3Image, menuX, menuBaseY + rectStep + 3, 0,
							this.coverUi3Image.getHeight() / 10 << 1, this.coverUi3Image.getWidth(),
							this.coverUi3Image.getHeight() / 10, 20);
					Draw.drawRegion(this.graphics, this.coverUi3Image, menuX, menuBaseY + (rectStep << 1) + 3, 0,
							this.coverUi3Image.getHeight() / 10 * 3, this.coverUi3Image.getWidth(),
							this.coverUi3Image.getHeight() / 10, 20);
					Draw.drawRegion(this.graphics, this.coverUi3Image, menuX, menuBaseY + rectStep * 3 + 3, 0,
							this.coverUi3Image.getHeight() / 10 * 7, this.coverUi3Image.getWidth(),
							this.coverUi3Image.getHeight() / 10, 20);
					switch (this.game.selection) {
					case 0:
						this.cursorSprite.draw(this.graphics, 40, menuBaseY + 24 + 5);
						break;
					case 1:
						this.cursorSprite.draw(this.graphics, 40, menuBaseY + 24 + rectStep + 5);
						break;
					case 2:
						this.cursorSprite.draw(this.graphics, 40, menuBaseY + 24 + (rectStep << 1) + 3);
						break;
					case 3:
						this.cursorSprite.draw(this.graphics, 40, menuBaseY + 24 + rectStep * 3 + 3);
						break;
					default:
						break;
					}
				}
				Draw.drawRegion(this.graphics, this.coverButtonImage, 5, Display.height, 0, 0,
						this.coverButtonImage.getWidth() / 2, this.coverButtonImage.getHeight() / 2, (byte) 0, 36);
				this.cursorSprite.nextFrame();
				break;
			}
			// While inSubDialog is set, only this question is drawn, over the plain fill from
			// drawBackground.
			Draw.drawText(this.graphics, "是否返回大地图？", Display.width / 2, 104 - (Display.lineHeight << 1), 16777215,
					17);
			Draw.drawText(this.graphics, "是", 8, Display.height - 4, 16777215, 36);
			Draw.drawText(this.graphics, "否", Display.width - 8, Display.height - 4, 16777215, 40);
			break;
		case 44:
			Draw.drawText(this.graphics, "是否返回主菜单？", Display.width >> 1, Display.height >> 1, 16777215, 33);
			Draw.drawText(this.graphics, "是", 8, Display.height - 4, 16777215, 36);
			Draw.drawText(this.graphics, "否", Display.width - 8, Display.height - 4, 16777215, 40);
			break;
		case 49:
			drawSendDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * Handles one key press. While paused, only the resume keys act. Otherwise the key is routed
	 * by gameMode, and in stage mode also by StageScene.pendingEvent. Digit keys arrive as their
	 * MIDP key codes (50, 52, 53, 54 and 56 for 2, 4, 5, 6 and 8), and each is paired with a
	 * negative code that does the same thing.
	 */
	public final void handleKey(int key) {
		this.pendingKey = key;
		if (this.pendingKey == 0) {
			return;
		}
		if (this.paused) {
			switch (this.pendingKey) {
			case -5:
			case 53:
				this.paused = false;
				try {
					// Any exception from restarting the players is swallowed.
					if (this.game.bgmEnabled && this.game.bgmPlayer != null) {
						this.game.bgmPlayer.start();
					}
					if (this.game.sfxEnabled && this.game.sfxPlayer != null) {
						this.game.sfxPlayer.start();
					}
				} catch (Exception e) {
				}
				break;
			default:
				break;
			}
			return;
		}
		switch (GameSession.gameMode) {
		case 1:
			// The sound prompt is answered only after the logo's 20 frames. Key -7 turns music and
			// effects off and -6 turns them on; both go to the title.
			if (this.game.frameCount >= 20) {
				switch (this.pendingKey) {
				case -7:
					this.game.bgmEnabled = false;
					this.game.sfxEnabled = false;
					changeState((byte) 25);
					break;
				case -6:
					this.game.bgmEnabled = true;
					this.game.sfxEnabled = true;
					changeState((byte) 25);
					break;
				default:
					break;
				}
			}
			break;
		case 5:
			switch (this.pendingKey) {
			case -6:
			case -5:
			case 8:
			case 53:
				// Selection 0 loads data 3 and opens mode 37. Selection 1 starts a new story game:
				// it sets trialMode 0 and nextMode 7, so changeState still loads after leaving the
				// menu, and it loads data 1 and 3. Selection 2 switches to trial mode and data 11
				// before showing ranks.
				switch (this.game.selection) {
				case 0:
					this.game.loadData((byte) 3);
					changeState((byte) 37);
					break;
				case 1:
					GameSession.trialMode = 0;
					GameSession.nextMode = 7;
					this.game.loadData((byte) 1);
					this.game.loadData((byte) 3);
					changeState((byte) 7);
					break;
				case 2:
					GameSession.trialMode = 1;
					this.game.loadData((byte) 11);
					changeState((byte) 35);
					break;
				case 3:
					changeState((byte) 27);
					break;
				case 4:
					changeState((byte) 39);
					break;
				case 5:
					GameSession.nextMode = 40;
					changeState((byte) 40);
					break;
				default:
					break;
				}
				break;
			case -2:
			case 56:
				// The selection wraps at spriteRow: moving down past spriteRow - 1 goes to 0, and
				// moving up past 0 goes to spriteRow - 1.
				if (this.game.selection < this.game.spriteRow - 1) {
					this.game.selection++;
					break;
				}
				this.game.selection = 0;
				break;
			case -1:
			case 50:
				if (this.game.selection > 0) {
					this.game.selection--;
					break;
				}
				this.game.selection = this.game.spriteRow - 1;
				break;
			default:
				break;
			}
			break;
		case 9:
			if (this.selecting) {
				// Stage choice inside an unlocked season. A move happens only if the neighbouring
				// stage is unlocked, with 3 wrapping to 0 and 0 to 3; otherwise the choice stays
				// put.
				if (!this.game.levelLocked[this.game.levelIndex]) {
					switch (this.pendingKey) {
					case -7:
						this.selecting = false;
						this.game.subLevelIndex = 0;
						this.choiceSprite.setFrame(0);
						break;
					case -6:
					case -5:
					case 8:
					case 53:
						if (!this.game.stageLocked[this.game.levelIndex][this.game.subLevelIndex]) {
							// The second spring stage requires the paid unlock
							if (this.game.levelIndex == 0 && this.game.subLevelIndex == 1 && !this.game.paid) {
								GameSession.nextMode = 49;
								changeState((byte) 49);
							} else {
								// A playable stage stores the season in menuRow and the stage in
								// menuCol, which loading frame 9 reads.
								this.selecting = false;
								this.choiceSprite.setFrame(0);
								this.game.menuCol = this.game.subLevelIndex;
								this.game.menuRow = this.game.levelIndex;
								changeState((byte) 7);
							}
						}
						break;
					case -4:
					case -2:
					case 54:
					case 56:
						if (this.game.subLevelIndex < 3) {
							if (!this.game.stageLocked[this.game.levelIndex][this.game.subLevelIndex + 1]) {
								this.game.subLevelIndex++;
							}
						} else if (!this.game.stageLocked[this.game.levelIndex][0]) {
							this.game.subLevelIndex = 0;
						}
						this.choiceSprite.setFrame(0);
						break;
					case -3:
					case -1:
					case 50:
					case 52:
						if (this.game.subLevelIndex > 0) {
							if (!this.game.stageLocked[this.game.levelIndex][this.game.subLevelIndex - 1]) {
								this.game.subLevelIndex--;
							}
						} else if (!this.game.stageLocked[this.game.levelIndex][3]) {
							this.game.subLevelIndex = 3;
						}
						this.choiceSprite.setFrame(0);
						break;
					default:
						break;
					}
					break;
				}
				// In a locked season, only -7 acts, leaving stage selection.
				if (this.pendingKey == -7) {
					this.selecting = false;
					this.game.subLevelIndex = 0;
					this.choiceSprite.setFrame(0);
				}
				break;
			}
			// On the season level, fire enters stage selection and -7 returns to the main menu.
			// Keys -4, -2, 54 and 56 step forward and -3, -1, 50 and 52 step back through seasons
			// 0 to 3, with wraparound.
			switch (this.pendingKey) {
			case -7:
				changeState((byte) 5);
				break;
			case -6:
			case -5:
			case 8:
			case 53:
				this.selecting = true;
				break;
			case -4:
			case -2:
			case 54:
			case 56:
				if (this.game.levelIndex < 3) {
					this.game.levelIndex++;
					break;
				}
				this.game.levelIndex = 0;
				break;
			case -3:
			case -1:
			case 50:
			case 52:
				if (this.game.levelIndex > 0) {
					this.game.levelIndex--;
					break;
				}
				this.game.levelIndex = 3;
				break;
			default:
				break;
			}
			break;
		case 11:
			// Stage input depends on StageScene.pendingEvent: 1 is normal play, 2 a text dialogue,
			// 4 a pause the player asked for and 5 the floating fall. Other values, such as the 3
			// set at the intro, ignore keys.
			switch (StageScene.pendingEvent) {
			case 1:
				switch (this.pendingKey) {
				case -7:
					// Pause is refused while the hero plays action 12 or 8. Otherwise the stage
					// locks and waits for fire in event 4.
					if (this.heroSprite.getAction() != 12 && this.heroSprite.getAction() != 8) {
						this.stage.locked = true;
						this.player.resumePending = true;
						this.stage.userPaused = true;
						this.player.speedX = 0;
						this.player.speedY = 0;
						StageScene.pendingEvent = 4;
					}
					break;
				case -6:
					GameSession.nextMode = 43;
					changeState((byte) 43);
					break;
				case -5:
				case 8:
				case 53:
					// Fire waits for stage.inputReady and clears it, so another shot needs
					// inputReady to be true again.
					if (this.stage.inputReady) {
						this.stage.inputReady = false;
						this.stage.fire();
					}
					break;
				case -4:
				case 54:
					// Keys -4/54 and -3/52 restart the hero on action 4 or 10 only when the hero
					// is not blocked and is in pose 5. Player2.command is set either way, and a
					// key release or update sets it back to 0.
					if (!this.player.blocked && this.player.pose == 5) {
						this.heroSprite.setAction(4);
						this.heroSprite.setFrame(0);
					}
					Player2.command = 4;
					break;
				case -3:
				case 52:
					if (!this.player.blocked && this.player.pose == 5) {
						this.heroSprite.setAction(10);
						this.heroSprite.setFrame(0);
					}
					Player2.command = 3;
					break;
				case -2:
				case 56:
					Player2.command = 2;
					break;
				case -1:
				case 50:
					// This branch needs a midCode stage and a hero that is not moving downward,
					// not blocked, ready and on a platform (platformIndex not -1). It clears
					// ready, sets jumpFrame to 0 and starts action 6 in pose 2.
					if (!this.player.downward && this.game.currentCode == this.game.midCode && !this.player.blocked
							&& this.player.ready && this.player.platformIndex != -1) {
						this.player.ready = false;
						this.player.jumpFrame = 0;
						this.heroSprite.setAction(6);
						this.heroSprite.setFrame(0);
						this.player.pose = 2;
					}
					Player2.command = 1;
					break;
				default:
					break;
				}
				break;
			case 2:
				switch (this.pendingKey) {
				case -6:
				case -5:
				case 8:
				case 53:
					// Fire first pages through the current text, moving one window minus one line
					// so a line overlaps. Then it moves to the next row. After the last row, it
					// marks this action cleared and resumes play. If the hero floats, event 5
					// starts with the hero falling at the scroll speed.
					if (this.game.subFrame < this.game.textLines[this.game.scrollRow].length * Display.lineHeight
							- this.game.contentY) {
						this.game.subFrame += this.game.contentY - Display.lineHeight;
						break;
					}
					if (this.game.scrollRow < this.game.lineCount - 1) {
						this.game.scrollRow++;
					} else {
						// Finishing dialogue event 3 on a season's fourth stage activates the
						// boss. stageFlags marks this event seen for the current season and stage.
						if (this.game.menuCol == 3 && this.stage.eventId == 3) {
							this.stage.bossActive = true;
						}
						this.stage.canAct = true;
						this.game.stageFlags[this.game.menuRow][this.game.menuCol][this.stage.eventId] = true;
						this.stage.locked = false;
						this.player.resumePending = false;
						this.game.scrollRow = 0;
						if (this.player.floating) {
							this.player.speedX = 0;
							this.player.speedY = this.scrollSpeed;
							StageScene.pendingEvent = 5;
						} else {
							StageScene.pendingEvent = 1;
						}
					}
					this.game.subFrame = 0;
					this.stage.overlayStep = 0;
					break;
				default:
					break;
				}
				break;
			case 4:
				switch (this.pendingKey) {
				case -5:
				case 8:
				case 53:
					if (this.stage.locked && this.stage.userPaused) {
						this.stage.locked = false;
						this.player.resumePending = false;
						this.stage.userPaused = false;
						StageScene.pendingEvent = 1;
					}
					break;
				default:
					break;
				}
				break;
			// During the fall, movement keys only set the command and change no animation, and -7
			// does not pause.
			case 5:
				switch (this.pendingKey) {
				case -6:
					GameSession.nextMode = 43;
					changeState((byte) 43);
					break;
				case -5:
				case 8:
				case 53:
					if (this.stage.inputReady) {
						this.stage.inputReady = false;
						this.stage.fire();
					}
					break;
				case -4:
				case 54:
					Player2.command = 4;
					break;
				case -3:
				case 52:
					Player2.command = 3;
					break;
				case -2:
				case 56:
					Player2.command = 2;
					break;
				case -1:
				case 50:
					Player2.command = 1;
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			break;
		// Tutorial prompt. -7 skips to loading, and the fire-type keys open the tutorial.
		case 22:
			switch (this.pendingKey) {
			case -7:
				this.teachEnabled = false;
				changeState((byte) 7);
				break;
			case -6:
			case -5:
			case 8:
			case 53:
				this.teachEnabled = true;
				changeState((byte) 23);
				break;
			default:
				break;
			}
			break;
		case 23:
			switch (this.pendingKey) {
			case -6:
			case -5:
			case 8:
			case 53:
				// After step 10, selection 0 moves on to step 11 and then to the end handled in
				// paint. Any other selection sets teachEnabled, resets the step to 0 and starts
				// loading mode 7; with teachEnabled set, changeState keeps the tutorial resources
				// and zeroes its counters.
				if (this.teachDone) {
					if (this.game.selection == 0) {
						this.teachEnabled = false;
						this.game.stage++;
						this.game.frameTimer = 0;
						break;
					}
					this.teachEnabled = true;
					this.game.stage = 0;
					changeState((byte) 7);
					break;
				}
				// The page limit matches the visible check in drawTextPage. Text can scroll until
				// the last line reaches the window bottom.
				if (this.game.subFrame < this.game.textLines[this.game.scrollRow].length * Display.lineHeight
						- this.game.contentY) {
					this.game.subFrame += this.game.contentY - Display.lineHeight;
					break;
				}
				this.game.scrollRow++;
				this.game.subFrame = 0;
				this.game.stage++;
				this.stage.overlayStep = 0;
				this.game.frameTimer = 0;
				break;
			case -2:
			case 56:
				if (this.teachDone) {
					if (this.game.selection < this.game.spriteRow - 1) {
						this.game.selection++;
					} else {
						this.game.selection = 0;
					}
				}
				break;
			case -1:
			case 50:
				if (this.teachDone) {
					if (this.game.selection > 0) {
						this.game.selection--;
					} else {
						this.game.selection = this.game.spriteRow - 1;
					}
				}
				break;
			default:
				break;
			}
			break;
		// Any key on the title screen opens the main menu.
		case 25:
			changeState((byte) 5);
			break;
		case 27:
			switch (this.pendingKey) {
			// Back sets game.resumePending and returns to previousMode. Fire on selection 0 turns
			// sound on and restarts menu music on channel 1, but only if it was off. Fire on
			// selection 1 turns both off and stops channel 1.
			case -7:
				this.game.resumePending = true;
				changeState(GameSession.previousMode);
				break;
			case -6:
			case -5:
			case 8:
			case 53:
				if (this.game.selection == 0) {
					if (!this.game.bgmEnabled) {
						this.game.bgmEnabled = true;
						this.game.sfxEnabled = true;
						this.game.stopSound((byte) 1);
						this.game.loadSound((byte) 1, (byte) 2);
						this.game.playSound((byte) 1);
					}
					break;
				}
				this.game.bgmEnabled = false;
				this.game.sfxEnabled = false;
				this.game.stopSound((byte) 1);
				break;
			case -2:
			case 56:
				if (this.game.selection < this.game.spriteRow - 1) {
					this.game.selection++;
					break;
				}
				this.game.selection = 0;
				break;
			case -1:
			case 50:
				if (this.game.selection > 0) {
					this.game.selection--;
					break;
				}
				this.game.selection = this.game.spriteRow - 1;
				break;
			default:
				break;
			}
			break;
		case 29:
			// Fire or down moves a page forward while more text lies below. Up moves back by the
			// same step, so pages retrace exactly; with contentY 80 and lineHeight 16 each step is
			// 64. Keys -4/54 and -3/52 change the row and return to its top.
			switch (this.pendingKey) {
			case -7:
				changeState(GameSession.previousMode);
				break;
			case -6:
			case -5:
			case -2:
			case 8:
			case 53:
			case 56:
				if (this.game.subFrame < this.game.textLines[this.game.scrollRow].length * Display.lineHeight
						- this.game.contentY) {
					this.game.subFrame += this.game.contentY - Display.lineHeight;
				}
				break;
			case -4:
			case 54:
				if (this.game.scrollRow < this.game.lineCount - 1) {
					this.game.scrollRow++;
					this.game.subFrame = 0;
				}
				break;
			case -3:
			case 52:
				if (this.game.scrollRow > 0) {
					this.game.scrollRow--;
					this.game.subFrame = 0;
				}
				break;
			case -1:
			case 50:
				if (this.game.subFrame > 0) {
					this.game.subFrame -= this.game.contentY - Display.lineHeight;
				}
				break;
			default:
				break;
			}
			break;
		case 31:
			// Same paging as mode 29, without row changes.
			switch (this.pendingKey) {
			case -7:
				changeState(GameSession.previousMode);
				break;
			case -5:
			case -2:
			case 8:
			case 53:
			case 56:
				if (this.game.subFrame < this.game.textLines[this.game.scrollRow].length * Display.lineHeight
						- this.game.contentY) {
					this.game.subFrame += this.game.contentY - Display.lineHeight;
				}
				break;
			case -1:
			case 50:
				if (this.game.subFrame > 0) {
					this.game.subFrame -= this.game.contentY - Display.lineHeight;
				}
				break;
			default:
				break;
			}
			break;
		case 35:
			switch (this.pendingKey) {
			case -7:
				changeState(GameSession.previousMode);
				break;
			default:
				break;
			}
			break;
		case 37:
			// Without the paid unlock, the selection cannot leave 0. Selection 1 starts trial play
			// on a season and stage picked by ImageLoader.randomInt(4), loading data 11.
			switch (this.pendingKey) {
			case -7:
				changeState((byte) 5);
				break;
			case -6:
			case -5:
			case 8:
			case 53:
				switch (this.game.selection) {
				case 0:
					changeState((byte) 38);
					break;
				case 1:
					this.game.menuRow = ImageLoader.randomInt(4);
					this.game.menuCol = ImageLoader.randomInt(4);
					this.game.loadData((byte) 11);
					GameSession.trialMode = 1;
					changeState((byte) 7);
					break;
				default:
					break;
				}
				break;
			case -2:
			case 56:
				if (this.game.paid) {
					if (this.game.selection < this.game.spriteRow - 1) {
						this.game.selection++;
						break;
					}
					this.game.selection = 0;
					break;
				}
				this.game.selection = 0;
				break;
			case -1:
			case 50:
				if (this.game.paid) {
					if (this.game.selection > 0) {
						this.game.selection--;
						break;
					}
					this.game.selection = this.game.spriteRow - 1;
					break;
				}
				this.game.selection = 0;
				break;
			default:
				break;
			}
			break;
		case 38:
			switch (this.pendingKey) {
			case -7:
				changeState(GameSession.previousMode);
				break;
			case -6:
			case -5:
			case 53:
				this.game.initProgress();
				GameSession.trialMode = 0;
				GameSession.nextMode = 7;
				changeState((byte) 7);
				break;
			default:
				break;
			}
			break;
		case 39:
			// Back returns to the main menu, or to the pause menu when help was opened from there,
			// and resets helpFromMainMenu to true for next time.
			switch (this.pendingKey) {
			case -7:
				if (this.helpFromMainMenu) {
					changeState((byte) 5);
					break;
				}
				this.helpFromMainMenu = true;
				changeState((byte) 43);
				break;
			case -6:
			case -5:
			case 8:
			case 53:
				if (this.game.selection == 0) {
					changeState((byte) 29);
					break;
				}
				changeState((byte) 31);
				break;
			case -2:
			case 56:
				if (this.game.selection < this.game.spriteRow - 1) {
					this.game.selection++;
					break;
				}
				this.game.selection = 0;
				break;
			case -1:
			case 50:
				if (this.game.selection > 0) {
					this.game.selection--;
					break;
				}
				this.game.selection = this.game.spriteRow - 1;
				break;
			default:
				break;
			}
			break;
		case 40:
			// Confirming exit calls destroyApp(true) on the MIDlet, and a
			// MIDletStateChangeException is printed.
			switch (this.pendingKey) {
			case -7:
				changeState(GameSession.previousMode);
				break;
			case -6:
			case -5:
			case 8:
			case 53:
				try {
					_Project.midlet.destroyApp(true);
				} catch (MIDletStateChangeException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
			break;
		case 42:
			// On this screen, -7 exits the app and the confirm keys open a link through
			// GameSession.openUrl.
			switch (this.pendingKey) {
			case -7:
				try {
					_Project.midlet.destroyApp(true);
				} catch (MIDletStateChangeException e) {
					e.printStackTrace();
				}
				break;
			case -6:
			case -5:
			case 8:
			case 53:
				GameSession.openUrl("http://games.example/go");
				break;
			default:
				break;
			}
			break;
		case 43:
			// Pause menu. In story mode the five entries lead to mode 11, the map question, 27, 39
			// and 44; in trial mode the map question is absent and the rest move up by one.
			// Opening help clears helpFromMainMenu, so back from help returns here.
			if (!this.inSubDialog) {
				switch (this.pendingKey) {
				case -6:
				case -5:
				case 8:
				case 53:
					if (GameSession.trialMode == 0) {
						switch (this.game.selection) {
						case 0:
							GameSession.nextMode = 11;
							changeState((byte) 11);
							break;
						case 1:
							this.inSubDialog = true;
							break;
						case 2:
							GameSession.nextMode = 27;
							changeState((byte) 27);
							break;
						case 3:
							this.helpFromMainMenu = false;
							GameSession.nextMode = 39;
							changeState((byte) 39);
							break;
						case 4:
							GameSession.nextMode = 44;
							changeState((byte) 44);
							break;
						default:
							break;
						}
						break;
					}
					switch (this.game.selection) {
					case 0:
						GameSession.nextMode = 11;
						changeState((byte) 11);
						break;
					case 1:
						GameSession.nextMode = 27;
						changeState((byte) 27);
						break;
					case 2:
						this.helpFromMainMenu = false;
						GameSession.nextMode = 39;
						changeState((byte) 39);
						break;
					case 3:
						GameSession.nextMode = 44;
						changeState((byte) 44);
						break;
					default:
						break;
					}
					break;
				case -2:
				case 56:
					if (this.game.selection < this.game.spriteRow - 1) {
						this.game.selection++;
						break;
					}
					this.game.selection = 0;
					break;
				case -1:
				case 50:
					if (this.game.selection > 0) {
						this.game.selection--;
						break;
					}
					this.game.selection = this.game.spriteRow - 1;
					break;
				default:
					break;
				}
				break;
			}
			// With the map question open, -7 closes it and -6 goes to the big map; other keys do
			// nothing.
			if (this.pendingKey == -7) {
				this.inSubDialog = false;
			} else if (this.pendingKey == -6) {
				changeState((byte) 9);
				this.inSubDialog = false;
			}
			break;
		case 44:
			switch (this.pendingKey) {
			case -7:
				changeState(GameSession.previousMode);
				break;
			case -6:
			case -5:
			case 8:
			case 53:
				// changeState frees nothing when leaving mode 44, so the stage reference is
				// dropped here after the switch to the main menu.
				changeState((byte) 5);
				this.stage = null;
				break;
			default:
				break;
			}
			break;
		case 49:
			// In stage 1, -6 requests a send, -7 cancels, and up and down scroll the text. In
			// stage 3, after a successful send, fire finishes once sentCount[0] has reached
			// sendLimit[0] and otherwise requests the next send. -7 finishes only in that reached
			// case and otherwise cancels, and a failed send cancels. The sender status is then
			// reset to 0.
			switch (this.game.smsStage) {
			case 1:
				switch (this.pendingKey) {
				case -7:
					this.game.cancelSend();
					break;
				case -6:
					this.game.requestSend();
					break;
				case -2:
				case 56:
					if (this.game.subFrame < this.game.textLines[this.game.scrollRow].length * Display.lineHeight
							- this.game.contentY) {
						this.game.subFrame += this.game.contentY - Display.lineHeight;
					}
					break;
				case -1:
				case 50:
					if (this.game.subFrame > 0) {
						this.game.subFrame -= this.game.contentY - Display.lineHeight;
					}
					break;
				default:
					break;
				}
				break;
			case 3:
				switch (this.pendingKey) {
				case -7:
					if (this.game.smsSender.getStatus() == 1 && this.game.sentCount[0] >= this.game.sendLimit[0]) {
						this.game.finishSend();
					} else {
						this.game.cancelSend();
					}
					this.game.smsSender.setStatus((byte) 0);
					break;
				case -6:
				case -5:
				case 53:
					if (this.game.smsSender.getStatus() == 1) {
						if (this.game.sentCount[0] >= this.game.sendLimit[0]) {
							this.game.finishSend();
						} else {
							this.game.requestSend();
						}
					} else {
						this.game.cancelSend();
					}
					this.game.smsSender.setStatus((byte) 0);
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		// Clearing pendingKey marks the press as handled.
		this.pendingKey = 0;
	}

	/**
	 * Handles a key release. In stage mode it clears the movement command. In event 5 it
	 * sets the fall speed, or 3 px per frame when the stage is locked and the hero floats. In
	 * event 1 it returns a pose-5 hero to action 9.
	 */
	public final void handleKeyRelease(int key) {
		this.releasedKey = key;
		if (this.releasedKey != 0) {
			switch (GameSession.gameMode) {
			case 11:
				// Any release in stage mode ends the current movement command.
				Player2.command = 0;
				if (StageScene.pendingEvent == 5) {
					switch (this.releasedKey) {
					case -2:
					case 56:
						// While the stage is locked, only a floating hero gets the slow fall speed
						// of 3; otherwise speedY is left as it is.
						if (this.stage.locked) {
							if (this.player.floating) {
								this.player.speedY = 3;
							}
							break;
						}
						this.player.speedY = this.scrollSpeed;
						break;
					case -1:
					case 50:
						if (this.stage.locked) {
							if (this.player.floating) {
								this.player.speedY = 3;
							}
							break;
						}
						this.player.speedY = this.scrollSpeed;
						break;
					default:
						break;
					}
					// releasedKey is cleared here, so update does not clear the command a second
					// time.
					this.releasedKey = 0;
					return;
				}
				if (StageScene.pendingEvent == 1) {
					switch (this.releasedKey) {
					case -4:
					case 54:
						if (this.player.pose == 5) {
							this.heroSprite.setAction(9);
							this.heroSprite.setFrame(0);
						}
						break;
					case -3:
					case 52:
						if (this.player.pose == 5) {
							this.heroSprite.setAction(9);
							this.heroSprite.setFrame(0);
						}
						break;
					default:
						break;
					}
					this.releasedKey = 0;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Advances per-frame logic for the current mode. When GameSession.modeChanged is false, the
	 * call only sets it to true, so that frame's logic is skipped. Nothing runs while paused.
	 */
	public final void update() {
		if (GameSession.modeChanged) {
			if (!this.paused) {
				switch (GameSession.gameMode) {
				case 3:
					return;
				case 7:
					// Resources for the stage are loaded over several frames
					if (this.game.frameCount < 20) {
						// The work is spread over frames 3, 6, 9 and 12 of the 20 loading frames,
						// each step depending on the one before. Frame 6 builds the stage, frame 9
						// configures it for menuRow and menuCol, and frame 12 places the hero and
						// the camera.
						switch (this.game.frameCount) {
						case 3:
							this.keyImage = ImageLoader.load("images/key");
							this.coverUi0Image = ImageLoader.load("images/cover_ui_00");
							this.coverUi1Image = ImageLoader.load("images/cover_ui_01");
							this.coverUi2Image = ImageLoader.load("images/cover_ui_02");
							this.coverUi3Image = ImageLoader.load("images/cover_ui_03");
							this.coverUi4Image = ImageLoader.load("images/cover_ui_04");
							this.uiLifeImage = ImageLoader.load("images/ui_life");
							this.bigNumberImage = ImageLoader.load("images/big_number");
							this.tanHaoImage = ImageLoader.load("images/tan_hao");
							this.tanHaoSprite = new MoveTrack(new SpriteDef("/sprite/tan_hao.sprite", this.tanHaoImage));
							this.directionNumberImage = ImageLoader.load("images/dialog");
							this.directionNumberSprite = new MoveTrack(new SpriteDef("/sprite/direction_number.sprite",
									this.directionNumberImage));
							this.successImage = ImageLoader.load("images/success");
							this.dialogImage = ImageLoader.load("images/dialog");
							this.heartImage = ImageLoader.load("images/heart");
							this.heartSprite = new MoveTrack(new SpriteDef("/sprite/heart.sprite", this.heartImage));
							this.heartSprite.setAction(0);
							this.heartSprite.setFrame(3);
							this.directionTipImage = ImageLoader.load("images/direction_tip");
							this.directionTipSprite = new MoveTrack(new SpriteDef("/sprite/direction_tip.sprite",
									this.directionTipImage));
							this.redFlashImage = ImageLoader.load("images/red_flash");
							this.gameUiImage = ImageLoader.load("images/game_ui_00");
							this.scoreImage = ImageLoader.load("images/score");
							this.weaponLightImage = ImageLoader.load("images/weapon_light");
							this.weaponLightDef = new SpriteDef("/sprite/weapon_light.sprite", this.weaponLightImage);
							for (int i = 0; i < this.weaponSprites.length; i++) {
								this.weaponSprites[i] = new MoveTrack(this.weaponLightDef);
								this.weaponSprites[i].setAction(i);
								this.weaponSprites[i].setFrame(0);
							}
							break;
						case 6:
							this.barImage = ImageLoader.load("images/bar");
							this.numberMapTipImage = ImageLoader.load("images/number_map_tip");
							this.uiHeadImage = ImageLoader.load("images/ui_head");
							this.uiHeadDef = new SpriteDef("/sprite/ui_head.sprite", this.uiHeadImage);
							for (int i = 1; i <= 3; i++) {
								this.headSprites[i] = new MoveTrack(this.uiHeadDef);
							}
							this.freshPointSprite = new MoveTrack(new SpriteDef("/sprite/fresh_point.sprite", this.gameUiImage));
							this.buttonDef = new SpriteDef("/sprite/button.sprite", this.dialogImage);
							for (int i = 0; i < this.buttonSprites.length; i++) {
								this.buttonSprites[i] = new MoveTrack(this.buttonDef);
								this.buttonSprites[i].setAction(i);
								this.buttonSprites[i].setFrame(0);
							}
							this.pauseImage = ImageLoader.load("images/pause");
							// The stage starts with 3 lives and event 3, with the player reset to
							// not floating and on no platform.
							this.stage = new StageScene(this, this.game);
							this.game.lives = 3;
							this.stage.timer = 0;
							StageScene.pendingEvent = 3;
							this.player.floating = false;
							this.player.floatFrames = 0;
							this.stage.canAct = true;
							this.player.platformIndex = -1;
							ImageLoader.load("images/head_hero");
							break;
						case 9:
							// menuRow picks the season with its hero, background and button
							// images, and menuCol picks the stage. Story stages are shorter (50,
							// 60, 100 or 150 entries) than trial ones (100 or 200). The fourth
							// stage has 200 entries in both modes, a boss with 12 life and a word
							// animation at (Display.width / 2, 190). currentCode picks the scroll
							// direction.
							switch (this.game.menuRow) {
							case 0:
								this.game.stageLives = 3;
								this.heroSprite = this.springHeroSprite;
								this.backImage = ImageLoader.load("images/back00_spring");
								this.buttonSeasonImage = ImageLoader.load("images/button_spring");
								switch (this.game.menuCol) {
								case 0:
									if (GameSession.trialMode == 0) {
										this.stage.rowCount = 50;
									} else {
										this.stage.rowCount = 100;
									}
									this.game.currentCode = this.game.doneCode;
									this.stage.loadBoardTypes(new int[] { 4, 3, 6, 2, 0, 8, 9 });
									this.stage.setSpawnTypes(new int[] { 1 });
									this.stage.loadAssets();
									break;
								case 1:
									if (GameSession.trialMode == 0) {
										this.stage.rowCount = 60;
									} else {
										this.stage.rowCount = 100;
									}
									this.game.currentCode = this.game.midCode;
									this.stage.loadBoardTypes(new int[] { 0, 1, 2, 3, 4, 6, 8, 9 });
									this.stage.loadMonsterTypes(new int[] { 1, 2 });
									this.stage.setSpawnTypes(new int[] { 1, 2 });
									this.stage.loadAssets();
									this.stage.goodsBullet.setAction(2);
									this.stage.goodsBullet.setFrame(0);
									break;
								case 2:
									if (GameSession.trialMode == 0) {
										this.stage.rowCount = 150;
									} else {
										this.stage.rowCount = 200;
									}
									this.game.currentCode = this.game.midCode;
									this.stage.loadBoardTypes(new int[] { 0, 1, 2, 3, 4, 6, 8, 9 });
									this.stage.loadMonsterTypes(new int[] { 1, 2 });
									this.stage.setSpawnTypes(new int[] { 1, 2, 3 });
									this.stage.loadAssets();
									break;
								case 3:
									this.stage.rowCount = 200;
									this.game.currentCode = this.game.doneCode;
									this.stage.loadBoardTypes(new int[] { 0, 1, 2, 3, 4, 5, 6, 8, 9 });
									this.stage.setSpawnTypes(new int[] { 1, 3 });
									this.stage.loadAssets();
									this.stage.goodsBullet.setAction(2);
									this.stage.goodsBullet.setFrame(0);
									// bossLife starts full.
									this.stage.bossFullLife = 12;
									this.stage.bossLife = this.stage.bossFullLife;
									try {
										this.wordAnu = AnuLoader.load("/anu/word_spring.anu", false, Session.get());
									} catch (Exception e) {
										System.out.println("wordAnu error!");
									}
									this.anuPlayer = new AnuPlayer(this.wordAnu, Display.width / 2, 190);
									this.anuPlayer.setLoop(0);
									this.anuPlayer.setStart(0);
									break;
								default:
									break;
								}
								break;
							case 1:
								this.game.stageLives = 3;
								this.heroSprite = this.summerHeroSprite;
								this.backImage = ImageLoader.load("images/back00_summer");
								this.buttonSeasonImage = ImageLoader.load("images/button_summer");
								switch (this.game.menuCol) {
								case 0:
									if (GameSession.trialMode == 0) {
										this.stage.rowCount = 50;
									} else {
										this.stage.rowCount = 200;
									}
									this.game.currentCode = this.game.midCode;
									this.stage.loadBoardTypes(new int[] { 0, 1, 6, 8, 9 });
									this.stage.loadMonsterTypes(new int[] { 0 });
									this.stage.setSpawnTypes(new int[] { 1, 2 });
									this.stage.loadAssets();
									break;
								case 1:
									if (GameSession.trialMode == 0) {
										this.stage.rowCount = 100;
									} else {
										this.stage.rowCount = 200;
									}
									this.game.currentCode = this.game.midCode;
									this.stage.loadBoardTypes(new int[] { 0, 2, 6, 8, 9 });
									this.stage.loadMonsterTypes(new int[] { 0, 1 });
									this.stage.setSpawnTypes(new int[] { 1, 2 });
									this.stage.loadAssets();
									break;
								case 2:
									if (GameSession.trialMode == 0) {
										this.stage.rowCount = 150;
									} else {
										this.stage.rowCount = 200;
									}
									this.game.currentCode = this.game.midCode;
									this.stage.loadBoardTypes(new int[] { 0, 2, 6, 8, 9 });
									this.stage.loadMonsterTypes(new int[] { 0, 3 });
									this.stage.setSpawnTypes(new int[] { 1, 2 });
									this.stage.loadAssets();
									this.stage.goodsBullet.setAction(1);
									this.stage.goodsBullet.setFrame(0);
									break;
								case 3:
									this.stage.rowCount = 200;
									this.game.currentCode = this.game.midCode;
									this.stage.loadBoardTypes(new int[] { 0, 1, 2, 3, 4, 6, 8, 9 });
									this.stage.loadMonsterTypes(new int[] { 0, 1 });
									this.stage.setSpawnTypes(new int[] { 1, 2, 3 });
									this.stage.loadAssets();
									this.stage.goodsBullet.setAction(0);
									this.stage.goodsBullet.setFrame(0);
									this.stage.bossFullLife = 12;
									this.stage.bossLife = this.stage.bossFullLife;
									try {
										this.wordAnu = AnuLoader.load("/anu/word_summer.anu", false, Session.get());
									} catch (Exception e) {
										System.out.println("wordAnu error!");
									}
									this.anuPlayer = new AnuPlayer(this.wordAnu, Display.width / 2, 190);
									this.anuPlayer.setLoop(0);
									this.anuPlayer.setStart(0);
									break;
								default:
									break;
								}
								break;
							case 2:
								this.game.stageLives = 3;
								this.heroSprite = this.autumnHeroSprite;
								this.backImage = ImageLoader.load("images/back00_autumn");
								this.buttonSeasonImage = ImageLoader.load("images/button_autumn");
								switch (this.game.menuCol) {
								case 0:
									if (GameSession.trialMode == 0) {
										this.stage.rowCount = 50;
									} else {
										this.stage.rowCount = 200;
									}
									this.game.currentCode = this.game.doneCode;
									this.stage.loadBoardTypes(new int[] { 0, 2, 5, 6, 8, 9 });
									this.stage.loadMonsterTypes(new int[] { 2 });
									this.stage.setSpawnTypes(new int[] { 1, 2 });
									this.stage.loadAssets();
									break;
								case 1:
									if (GameSession.trialMode == 0) {
										this.stage.rowCount = 100;
									} else {
										this.stage.rowCount = 200;
									}
									this.game.currentCode = this.game.doneCode;
									this.stage.loadBoardTypes(new int[] { 0, 1, 2, 3, 4, 5, 6, 8, 9 });
									this.stage.loadMonsterTypes(new int[] { 0, 3 });
									this.stage.setSpawnTypes(new int[] { 1, 2, 3 });
									this.stage.loadAssets();
									break;
								case 2:
									if (GameSession.trialMode == 0) {
										this.stage.rowCount = 150;
									} else {
										this.stage.rowCount = 200;
									}
									this.game.currentCode = this.game.doneCode;
									this.stage.loadBoardTypes(new int[] { 6, 0, 8, 9 });
									this.stage.loadMonsterTypes(new int[] { 3, 2 });
									this.stage.setSpawnTypes(new int[] { 1, 2, 3 });
									this.stage.loadAssets();
									this.stage.goodsBullet.setAction(0);
									this.stage.goodsBullet.setFrame(0);
									break;
								case 3:
									this.stage.rowCount = 200;
									this.game.currentCode = this.game.doneCode;
									this.stage.loadBoardTypes(new int[] { 0, 1, 2, 3, 4, 6, 8, 9 });
									this.stage.loadMonsterTypes(new int[] { 0 });
									this.stage.setSpawnTypes(new int[] { 1, 2, 3 });
									this.stage.loadAssets();
									this.stage.goodsBullet.setAction(1);
									this.stage.goodsBullet.setFrame(0);
									this.stage.bossFullLife = 12;
									this.stage.bossLife = this.stage.bossFullLife;
									try {
										this.wordAnu = AnuLoader.load("/anu/word_autumn.anu", false, Session.get());
									} catch (Exception e) {
										System.out.println("wordAnu error!");
									}
									this.anuPlayer = new AnuPlayer(this.wordAnu, Display.width / 2, 190);
									this.anuPlayer.setLoop(0);
									this.anuPlayer.setStart(0);
									break;
								default:
									break;
								}
								break;
							case 3:
								this.game.stageLives = 3;
								this.heroSprite = this.winterHeroSprite;
								this.backImage = ImageLoader.load("images/back00_winter");
								this.buttonSeasonImage = ImageLoader.load("images/button_winter");
								switch (this.game.menuCol) {
								case 0:
									if (GameSession.trialMode == 0) {
										this.stage.rowCount = 50;
									} else {
										this.stage.rowCount = 200;
									}
									this.game.currentCode = this.game.midCode;
									this.stage.loadBoardTypes(new int[] { 0, 2, 6, 8, 9 });
									this.stage.loadMonsterTypes(new int[] { 0 });
									this.stage.setSpawnTypes(new int[] { 1, 2 });
									this.stage.loadAssets();
									break;
								case 1:
									if (GameSession.trialMode == 0) {
										this.stage.rowCount = 100;
									} else {
										this.stage.rowCount = 200;
									}
									this.game.currentCode = this.game.doneCode;
									this.stage.loadBoardTypes(new int[] { 0, 1, 2, 5, 6, 8, 9 });
									this.stage.loadMonsterTypes(new int[] { 1 });
									this.stage.setSpawnTypes(new int[] { 1, 2, 3 });
									this.stage.loadAssets();
									this.stage.goodsBullet.setAction(2);
									this.stage.goodsBullet.setFrame(0);
									break;
								case 2:
									if (GameSession.trialMode == 0) {
										this.stage.rowCount = 150;
									} else {
										this.stage.rowCount = 200;
									}
									this.game.currentCode = this.game.midCode;
									this.stage.loadBoardTypes(new int[] { 0, 1, 2, 6, 8, 9 });
									this.stage.loadMonsterTypes(new int[] { 2, 3 });
									this.stage.setSpawnTypes(new int[] { 1, 2, 3 });
									this.stage.loadAssets();
									this.stage.goodsBullet.setAction(1);
									this.stage.goodsBullet.setFrame(0);
									break;
								case 3:
									this.stage.rowCount = 200;
									this.game.currentCode = this.game.doneCode;
									this.stage.loadBoardTypes(new int[] { 0, 1, 2, 5, 6, 8, 9 });
									this.stage.loadMonsterTypes(new int[] { 2 });
									this.stage.setSpawnTypes(new int[] { 1, 2, 3 });
									this.stage.loadAssets();
									this.stage.goodsBullet.setAction(0);
									this.stage.goodsBullet.setFrame(0);
									this.stage.bossFullLife = 12;
									this.stage.bossLife = this.stage.bossFullLife;
									try {
										this.wordAnu = AnuLoader.load("/anu/word_winter.anu", false, Session.get());
									} catch (Exception e) {
										System.out.println("wordAnu error!");
									}
									this.anuPlayer = new AnuPlayer(this.wordAnu, Display.width / 2, 190);
									this.anuPlayer.setLoop(0);
									this.anuPlayer.setStart(0);
									break;
								default:
									break;
								}
								break;
							default:
								break;
							}
							break;
						// Frame 12 places the camera and the hero. For doneCode stages the camera
						// starts at offsetY 0 and scrolls by +4. For midCode stages it starts so
						// the last entry of stage.monsters sits 100 px below the top, and scrolls
						// by -3. Stage 0 drops the hero from offsetY + 10 with action 7 at speed
						// 5. Other stages stand it on the starting entry at y = entry y - entry
						// height + 3.
						case 12:
							this.stage.locked = true;
							this.stage.playing = false;
							this.stage.introRunning = true;
							StageScene.pendingEvent = 3;
							if (this.game.currentCode == this.game.doneCode) {
								this.scrollSpeed = 4;
								this.cameraX = 0;
								this.offsetY = 0;
								if (this.game.menuCol == 0) {
									this.heroSprite.setAction(7);
									this.heroSprite.setFrame(0);
									this.heroSprite.setPosition(this.stage.monsters[0].getX(), this.offsetY + 10);
									this.player.speedX = 0;
									this.player.speedY = 5;
								} else {
									this.heroSprite.setAction(9);
									this.heroSprite.setFrame(0);
									this.heroSprite.setPosition(this.stage.monsters[0].getX(),
											this.stage.monsters[0].getY() - this.stage.monsters[0].getHeight() + 3);
									this.player.speedX = 0;
									this.player.speedY = 0;
								}
								this.player.resumePending = true;
								this.directionTipSprite.setAction(0);
								this.directionTipSprite.setFrame(0);
							} else {
								this.scrollSpeed = -3;
								this.cameraX = 0;
								this.offsetY = this.stage.monsters[this.stage.rowCount - 1].getY() - 100;
								if (this.game.menuCol == 0) {
									this.heroSprite.setAction(7);
									this.heroSprite.setFrame(0);
									this.heroSprite.setPosition(this.stage.monsters[0].getX(), this.offsetY + 10);
									this.player.speedX = 0;
									this.player.speedY = 5;
								} else {
									this.heroSprite.setAction(9);
									this.heroSprite.setFrame(0);
									this.heroSprite.setPosition(this.stage.monsters[this.stage.rowCount - 1].getX(),
											this.stage.monsters[this.stage.rowCount - 1].getY()
													- this.stage.monsters[this.stage.rowCount - 1].getHeight() + 3);
									this.player.speedX = 0;
									this.player.speedY = 0;
								}
								this.player.resumePending = true;
								this.directionTipSprite.setAction(1);
								this.directionTipSprite.setFrame(0);
							}
							// downward is false for midCode stages, which lets the -1/50 move in
							// handleKey apply, and true otherwise.
							if (this.game.currentCode == this.game.midCode) {
								this.player.downward = false;
								break;
							}
							this.player.downward = true;
							break;
						default:
							break;
						}
						this.game.frameCount++;
					} else if (this.cursorSprite.getX() > 176) {
						changeState((byte) 11);
					}
					if (this.cursorSprite.getX() < 176) {
						this.cursorSprite.move(8, 0);
					}
					return;
				case 9:
					this.game.frameCount++;
					return;
				case 11:
					// The trial speed-ups test highestIndex for equality, so they take effect on
					// the frame it equals 100 or 150 and then persist.
					if (GameSession.trialMode == 1) {
						if (this.game.currentCode == this.game.doneCode) {
							if (this.stage.highestIndex == 100) {
								this.scrollSpeed = 5;
							} else if (this.stage.highestIndex == 150) {
								this.scrollSpeed = 6;
							}
						} else if (this.game.currentCode == this.game.midCode) {
							if (this.stage.highestIndex == 100) {
								this.scrollSpeed = -5;
							} else if (this.stage.highestIndex == 150) {
								this.scrollSpeed = -6;
							}
						}
					}
					if (this.stage != null) {
						if (!this.stage.locked) {
							// doneCode stages scroll until the last entry, measured from the
							// camera, is above Display.height / 2 + 30. After that, standing on
							// the last platform ends the stage, or on a story-mode fourth stage
							// locks it for the boss.
							if (this.game.currentCode == this.game.doneCode) {
								if (this.stage.monsters[this.stage.rowCount - 1].getY() - this.offsetY < Display.height / 2 + 30) {
									if (this.player.platformIndex == this.stage.rowCount - 1) {
										if (GameSession.trialMode == 0) {
											if (this.game.menuCol == 3) {
												this.stage.locked = true;
											} else {
												this.stage.goalReached = true;
											}
										} else {
											this.stage.goalReached = true;
										}
									}
								} else {
									this.offsetY += this.scrollSpeed;
								}
							} else if (this.game.currentCode == this.game.midCode) {
								// midCode stages stop scrolling once the first entry's top plus
								// offsetY is above Display.height / 2 - 40. Standing on platform 0
								// then ends the stage in the same way.
								if (this.stage.monsters[0].getY() - this.stage.monsters[0].getHeight() + this.offsetY < Display.height / 2 - 40) {
									if (this.player.platformIndex == 0) {
										if (GameSession.trialMode == 0) {
											if (this.game.menuCol == 3) {
												this.stage.locked = true;
											} else {
												this.stage.goalReached = true;
											}
										} else {
											this.stage.goalReached = true;
										}
									}
								} else {
									// Keeps the hero at least 60 px below the camera's top edge.
									// For example, offsetY 400 with the hero at y 430 gives an
									// overshoot of 30, so the camera moves up to 370 instead of
									// scrolling by scrollSpeed.
									int overshoot;
									if ((overshoot = this.offsetY + 60 - this.heroSprite.getY()) > 0) {
										this.offsetY -= overshoot;
									} else {
										this.offsetY += this.scrollSpeed;
									}
								}
							}
						}
						// These run every stage frame, even while locked: the frame count, the
						// entry updates, the player step and the background shift, which wraps
						// from -249 back to 0.
						this.game.frameCount++;
						this.stage.updateMonsters();
						this.player.step();
						this.scrollX = this.scrollX <= -249 ? 0 : this.scrollX - 1;
						if (this.releasedKey != 0) {
							Player2.command = 0;
							this.releasedKey = 0;
						}
					}
					return;
				case 25:
					this.game.frameCount++;
					return;
				case 33:
					this.game.frameCount++;
					return;
				case 49:
					// When the sender is ready and its status is not 4, the dialog moves to stage
					// 3 to show the result. Clearing ready stops this from running again until the
					// sender is ready once more.
					if (this.game.smsSender.isReady() && this.game.smsSender.getStatus() != 4) {
						this.game.smsSender.setReady(false);
						this.game.smsStage = 3;
					}
					break;
				default:
					break;
				}
			}
		} else {
			GameSession.modeChanged = true;
		}
	}
}
