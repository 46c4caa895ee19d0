/**
 * The hero controller: draws the hero and the hearts/lives HUD, and every frame walks, jumps,
 * falls and lands the hero on the platform rows, takes the hits StageScene reports, floats it
 * on wings and after a respawn, and loses a life when the hearts run out or the hero leaves the
 * view. It stays passive while resumePending is set, when GameSession's sequences move the hero.
 */
public final class Player2 {

	// 0 none, 1 up, 2 down, 3 left, 4 right
	public static int command;
	// set by StageScene with hurt: 1 loses a heart, 2 (blood board) restores one
	public static int hurtKind;
	private static final int FALL_POSE = 3;
	private static final int WALK = 5;
	// A jump peaks 60 px up. It comes down through the row 25 px higher after 10 frames, having
	// carried the hero 100 px sideways (enough for a row whose centre lies 128 px away), and
	// through the one 50 px higher after 8, a climb well ahead of the 3 px upward scroll.
	private static final int JUMP_WALK = 10;
	private static final int JUMP_SPEED = -20;
	private static final int GRAVITY = 4;
	/**
	 * A falling hero moves at most 12 px a frame; land tests the whole span moved, so no line is
	 * skipped.
	 */
	private static final int MAX_FALL = 12;
	private static final int FLY = 4;
	/**
	 * About 8 s at 80 ms a frame; RESPAWN_FRAMES is about 2.4 s.
	 */
	private static final int WING_FRAMES = 100;
	private static final int RESPAWN_FRAMES = 30;
	/**
	 * Action 8 outside a glide ends after this many frames.
	 */
	private static final int PROTECT_FRAMES = 6;
	private static final int HURT_FRAMES = 10;
	private static final int MAX_HEARTS = 3;
	/**
	 * While gliding, the hero's top is kept at least this many pixels below the top of the view.
	 */
	private static final int STRIP = 18;
	public GameScreen screen;
	private GameSession session;
	public int speedX;
	public int speedY;
	// set while an event, the pause or a GameSession sequence holds the hero
	public boolean resumePending;
	// 2 jumping, 5 standing, FALL_POSE falling
	public int pose;
	public boolean ready;
	// the row stood on, -1 for none
	public int platformIndex = -1;
	// floating on wings or in the respawn drop
	public boolean floating;
	public int floatFrames;
	// jump frame counter
	public int jumpFrame;
	// the hero sprite's action as of the last step
	public int action;
	public boolean blocked;
	public boolean hurt;
	public boolean hitReady = true;
	public boolean downward;
	private int hurtTimer;
	private int protectTimer;
	private int platformX;

	public Player2(GameScreen screen, GameSession session) {
		this.screen = screen;
		this.session = session;
	}

	public final void drawHero() {
		MoveTrack hero = this.screen.heroSprite;
		// World y becomes screen y by subtracting the view's offsetY.
		hero.draw(this.screen.graphics, hero.getX(), hero.getY() - this.screen.offsetY);
		// The animation stays frozen while the hero is held.
		if (!this.resumePending) {
			hero.nextFrame();
		}
	}

	public final void drawHud() {
		// Negative stageLives shows 0 hearts, more than MAX_HEARTS shows 3; the heart sprite's
		// action needs frames 0 to 3.
		int hearts = this.session.stageLives < 0 ? 0 : Math.min(this.session.stageLives, MAX_HEARTS);
		this.screen.heartSprite.setFrame(hearts);
		this.screen.heartSprite.draw(this.screen.graphics, 12, 16);
		// Head sprites are used from index 1, so at most length - 1 lives are shown.
		for (int i = 1; i <= this.session.lives && i < this.screen.headSprites.length; i++) {
			this.screen.headSprites[i].draw(this.screen.graphics, 30 + 12 * (i - 1), 16);
		}
	}

	public final void step() {
		MoveTrack hero = this.screen.heroSprite;
		StageScene stage = this.screen.stage;
		// While held, a reported hurtKind waits here until the hold ends.
		if (hero == null || stage == null || this.resumePending) {
			return;
		}
		// Hits are applied before any movement, so a lethal one ends the step without moving the
		// hero.
		if (hurtKind != 0) {
			if (hurtKind == 1) {
				this.session.stageLives--;
			} else if (this.session.stageLives < MAX_HEARTS) {
				this.session.stageLives++;
			}
			hurtKind = 0;
			// Both kinds start the countdown that later clears hurt; hurt itself is not set in
			// this class.
			this.hurtTimer = HURT_FRAMES;
			if (this.session.stageLives <= 0) {
				loseLife(stage);
				return;
			}
		}
		if (this.hurtTimer > 0 && --this.hurtTimer == 0) {
			this.hurt = false;
			// A hero still in action 0 then returns to its idle action.
			if (hero.getAction() == 0) {
				setAction(hero, idleAction());
			}
		}
		// off a spike or blood board (whose own timer paces it) a hit can come again once the
		// hurt is over, also when the hero leaves such a board after that
		int type = this.platformIndex == -1 ? -1 : stage.spriteTypes[this.platformIndex];
		if (!this.hurt && type != 5 && type != 8) {
			this.hitReady = true;
		}
		if (this.floating) {
			glide(hero, stage);
		} else {
			move(hero, stage);
			if (hero.getAction() == 8 && ++this.protectTimer >= PROTECT_FRAMES) {
				this.protectTimer = 0;
				setAction(hero, idleAction());
			}
		}
		int top = this.screen.offsetY;
		// Lost when the whole sprite is below the view, or, with downward, when the feet are above
		// its top. Example: offsetY 1000, height 320: y - h > 1320.
		if (hero.getY() - hero.getHeight() > top + Display.height || this.downward && hero.getY() < top) {
			loseLife(stage);
			return;
		}
		this.blocked = this.hurt;
		this.action = hero.getAction();
	}

	public final void reset() {
		this.speedX = 0;
		this.speedY = 0;
		command = 0;
		hurtKind = 0;
		this.jumpFrame = 0;
		this.floating = false;
		this.floatFrames = 0;
		this.hurt = false;
		this.hitReady = true;
		this.blocked = false;
		this.hurtTimer = 0;
		this.protectTimer = 0;
		this.platformIndex = -1;
		MoveTrack hero = this.screen.heroSprite;
		// The stage must be set and the hero placed before reset; a row counts when its standing
		// line is within 3 px of the feet.
		MoveTrack[] rows = this.screen.stage.monsters;
		for (int f = 0; f < rows.length; f++) {
			int line = standLine(rows[f]);
			if (over(hero, rows[f]) && Math.abs(hero.getY() - line) <= 3) {
				this.platformIndex = f;
				this.platformX = rows[f].getX();
				break;
			}
		}
		this.ready = this.platformIndex != -1;
		this.pose = this.ready ? 5 : FALL_POSE;
	}

	// Walks by command, keeps a standing hero on its row (carried by a moving one), and runs the
	// jump and the fall with one-way landing on the rows below. The up key replaces the walk
	// command, so while it is held a jump (jumpFrame counts it until the landing) keeps the way it
	// took off in.
	private void move(MoveTrack hero, StageScene stage) {
		boolean jump = this.pose == 2 || this.jumpFrame > 0;
		// With no command the hero stops at once, in the air as well: nothing carries momentum
		// over.
		int way = command == 3 ? -1 : command == 4 ? 1 : command != 1 || !jump ? 0 : this.speedX < 0 ? -1 : this.speedX > 0 ? 1 : 0;
		this.speedX = way * (jump ? JUMP_WALK : WALK);
		if (this.pose == 2) {
			this.platformIndex = -1;
			// Rises at -20, -16, -12, -8, -4; at jumpFrame 5 the speed is 0 and the fall continues
			// under gravity.
			this.speedY = JUMP_SPEED + GRAVITY * this.jumpFrame++;
			if (this.speedY >= 0) {
				this.pose = FALL_POSE;
			}
		} else if (this.platformIndex != -1) {
			MoveTrack row = stage.monsters[this.platformIndex];
			if (stage.spriteTypes[this.platformIndex] == 1) {
				// A type 1 row carries the hero by its move since the last frame; platformX must
				// be updated after this so the next delta is one frame's move.
				hero.move(row.getX() - this.platformX, 0);
			}
			this.platformX = row.getX();
			this.speedY = 0;
			// Tested before this frame's own move, so a hero that walks off a row falls from the
			// next frame.
			if (!over(hero, row)) {
				this.platformIndex = -1;
				this.ready = false;
				this.pose = FALL_POSE;
				int a = hero.getAction();
				// The idle actions (4, 9, 10) switch to action 6 for the fall.
				if (a == 4 || a == 9 || a == 10) {
					setAction(hero, 6);
				}
			} else if (stage.spriteTypes[this.platformIndex] != 6) {
				hero.setPosition(hero.getX(), standLine(row));
			}
		} else {
			this.speedY = Math.min(this.speedY + GRAVITY, MAX_FALL);
		}
		int oldY = hero.getY();
		hero.move(this.speedX, this.speedY);
		clampX(hero);
		// Landing is only tested while falling and off a row, so rising through a row never stops
		// the hero.
		if (this.platformIndex == -1 && this.speedY > 0 && land(hero, stage, oldY)) {
			int a = hero.getAction();
			if (a == 4 || a == 6 || a == 7 || a == 9 || a == 10) {
				setAction(hero, idleAction());
			}
		}
	}

	// Wings (action 12) and the respawn drop (action 8): steered by the commands around the
	// base speed, ended by the timer or, in the drop, by landing on a row.
	private void glide(MoveTrack hero, StageScene stage) {
		int base = stage.locked ? 3 : this.screen.scrollSpeed;
		this.speedX = command == 3 ? -FLY : command == 4 ? FLY : 0;
		// Example with base 3: up gives -1, no landing while it is held; down gives 7.
		this.speedY = command == 1 ? base - FLY : command == 2 ? base + FLY : base;
		int oldY = hero.getY();
		hero.move(this.speedX, this.speedY);
		clampX(hero);
		int top = this.screen.offsetY + STRIP + hero.getHeight();
		int bottom = this.screen.offsetY + Display.height;
		// The clamp keeps the feet inside the view and the head below the strip, so a glide never
		// loses a life by leaving the view.
		hero.setPosition(hero.getX(), Math.max(top, Math.min(bottom, hero.getY())));
		this.floatFrames++;
		boolean drop = hero.getAction() == 8;
		// Only the respawn drop lands; wings pass through rows.
		boolean landed = drop && this.speedY > 0 && land(hero, stage, oldY);
		if (landed || this.floatFrames >= (drop ? RESPAWN_FRAMES : WING_FRAMES)) {
			this.floating = false;
			this.floatFrames = 0;
			this.speedX = 0;
			this.speedY = 0;
			// On timeout the hero falls in action 6 from where it is.
			setAction(hero, landed ? idleAction() : 6);
			if (!landed) {
				this.pose = FALL_POSE;
				this.platformIndex = -1;
			}
			StageScene.pendingEvent = 1;
		}
	}

	// Lands on the first active row whose standing line the hero's feet crossed this frame.
	private boolean land(MoveTrack hero, StageScene stage, int oldY) {
		MoveTrack[] rows = stage.monsters;
		for (int f = 0; f < rows.length; f++) {
			int line = standLine(rows[f]);
			// Both ends are inclusive, and the first match in array order wins, not the nearest
			// row.
			if (line >= oldY && line <= hero.getY() && over(hero, rows[f])) {
				hero.setPosition(hero.getX(), line);
				this.platformIndex = f;
				this.platformX = rows[f].getX();
				this.speedY = 0;
				this.jumpFrame = 0;
				this.pose = 5;
				this.ready = true;
				return true;
			}
		}
		return false;
	}

	private void loseLife(StageScene stage) {
		this.session.lives--;
		this.speedX = 0;
		this.speedY = 0;
		command = 0;
		hurtKind = 0;
		this.hurt = false;
		this.hurtTimer = 0;
		this.floating = false;
		this.floatFrames = 0;
		this.platformIndex = -1;
		this.jumpFrame = 0;
		this.pose = FALL_POSE;
		this.ready = false;
		// Holds step and the hero's animation until resumePending is cleared outside this class.
		this.resumePending = true;
		stage.locked = true;
		StageScene.pendingEvent = 3;
		if (this.session.lives > 0) {
			// Each life starts with full hearts; with no lives left the stage fails.
			this.session.stageLives = MAX_HEARTS;
			stage.respawning = true;
		} else {
			stage.failed = true;
		}
	}

	// the hero's feet stand 3 px into the row, as the stage start places them
	private static int standLine(MoveTrack row) {
		return row.getY() - row.getHeight() + 3;
	}

	private static boolean over(MoveTrack hero, MoveTrack row) {
		// Only the hero's centre is tested, against the row's half width; the hero's own width
		// does not count.
		return row.isActive() && Math.abs(hero.getX() - row.getX()) <= row.getWidth() / 2;
	}

	private static void clampX(MoveTrack hero) {
		int half = hero.getWidth() / 2;
		// Keeps the whole sprite inside the screen width.
		hero.setPosition(Math.max(half, Math.min(Display.width - half, hero.getX())), hero.getY());
	}

	private static int idleAction() {
		// The idle action follows the last command: left 10, right 4, otherwise 9.
		return command == 3 ? 10 : command == 4 ? 4 : 9;
	}

	private static void setAction(MoveTrack hero, int a) {
		// Setting the current action again does not restart its animation.
		if (hero.getAction() != a) {
			hero.setAction(a);
			hero.setFrame(0);
		}
	}
}
