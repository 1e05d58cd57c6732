/*
 * Runs one play session of a side-scrolling platformer on a Java ME canvas: the world map with its
 * level picker, the levels, the end-of-level tally and the overlay menus. Each update first runs
 * the overlay state machine (state, nextState), which can take the whole frame; otherwise it
 * applies any queued phase (pendingPhase), runs that phase, and during play steps every sprite
 * through the update method for its kind and then resolves contacts in checkInteractions. Sprite
 * logic reports back only through shared fields such as score, energy, lives, weaponLevel,
 * bonusFound, bossMode and the pending phase or state. paint reads the same fields and picks the
 * map, menu, story or level view from phase and state. Progress lives in the GameCanvas byte
 * arrays and is written back with saveData.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Screen {
	// {{ 游戏状态常量
	private static final byte PLAYING = 1;
	private static final byte GAME_MENU = 2;
	private static final byte CONTINUE_PROMPT = 3;
	private static final byte PAUSE_MENU = 4;
	private static final byte LEVEL_SELECT = 5;
	private static final byte LEVEL_GAME_OVER = 6;
	private static final byte LEVEL_DEFEAT = 7;
	private static final byte LOGO_SHOW = 8;
   private static final byte LOGO_OUT = 9;
	// }}
   
	// {{ 屏幕状态变量
	private final int screenWidth = GameCanvas.screenWidth;
	private final int screenHeight = GameCanvas.screenHeight;
	private byte state;           // 当前状态
	/**
	 * -1 means no transition is queued. Starting at 0 makes the first runStateMachine pass enter
	 * state 0, which lets update run the phases.
	 */
	private byte nextState = 0;   // 下一状态
	private byte prevState;       // 上一状态
	// }}

	// {{ 关卡管理
	private int stageCode;
	/**
	 * level is the loaded layout: 8 is the map, and -1 means nothing has loaded yet. stageCode
	 * above holds the layout to load next. Phase 0 calls startLevel while it is -2 or more, and
	 * startLevel then sets it to -10.
	 */
	private int level = -1;              // 当前关卡
	private int cameraX;                 // 相机X偏移
	private int cameraY;                 // 相机Y偏移
	/**
	 * Phases: 0 is level play and loading, 2 the ending story, 3 a talk, 4 a respawn, 5 to 7 the
	 * end-of-level tally, 8 the map unlock animation and 9 the map level picker.
	 */
	private byte phase;              // 当前阶段
	/**
	 * -1 means no change is queued. update applies a queued phase before its phase switch and
	 * resets frameCount.
	 */
	private byte pendingPhase = 0;       // 预备阶段
	private int frameCount;              // 帧计数器
	// }}

	// {{ 游戏对象
	private Sprite player;               // 玩家角色
	/**
	 * Set to 5 by resetStats(true). Each fall below the level or hurt costs one, and the last one
	 * sends the player into mode 6.
	 */
	private int lives;             // 生命数
	/**
	 * Frames left of the hurt blink. A hurt sets it to 25, and checkInteractions ignores player
	 * contact until it is back to 0.
	 */
	private byte blinkTimer;           // 受伤闪烁计时
	/**
	 * Holds -1, 0 or 1. A jump with a direction key sets it, and most mode entries and any facing
	 * change reset it to 0. While fighting it picks the target speed in stepPlayer.
	 */
	private byte direction;              // 移动方向
	/**
	 * While true the companion fires without the fire key.
	 */
	private boolean autoFire = true;
	/**
	 * True while a kind 8 sprite is in mode 0 (updateChaser). Contact then hurts enemies and
	 * collects kinds 9 and 10 instead of hurting the player.
	 */
	private boolean invincible = false;
	private byte weaponLevel = 0;              // 武器等级
	/**
	 * Set by touching a kind 4 pickup. It switches the run and jump animations, flags and speeds.
	 * A hurt, a knockback, loadProgress and a respawn clear it.
	 */
	private boolean fighting;
	// }}

	// {{ 游戏状态
	private int bonus;                   // 累计总分
	private int score;                   // 当前分数
	/**
	 * Set to 1000 in phase 5 when bonusFound is true, then drained into score in phase 6.
	 */
	private int bonusTimer;              // 剩余奖励分
	/**
	 * Counts down one per frame in phase 0 from a full 600 (see resetStats). Reaching 0 sends the
	 * player into mode 6. Pickups add to it, hurts drain it, and phase 5 turns what is left into
	 * score.
	 */
	private int energy;            // 游戏时间
	private boolean bonusFound;
	private boolean levelUnlocked;                
	/**
	 * Set once the boss (kind 28) is removed after its death hop. stepPlayer then runs the player
	 * on to the level end. checkInteractions skips player contact, and a hurt becomes a plain
	 * fall.
	 */
	private boolean bossMode;     
	/**
	 * Set while the boss is awake. It stops both the energy countdown and the energy drain from
	 * hits.
	 */
	private boolean timerPaused;         // 计时暂停
	private int savedX;                  // 保存的X坐标
	private int savedY;                  // 保存的Y坐标
	private int savedScore;              // 保存的分数
	private boolean savedBonusFound;
	/**
	 * Set to 135 when the dead player has fallen far enough. It ticks down once per frame in
	 * CONTINUE_PROMPT, and the prompt shows (continueTimer + 14) / 15.
	 */
	private int continueTimer;              // 续关倒计时
	/**
	 * Status bar anchor (template 31). Its animation points 0 to 3 place the hearts, the energy
	 * bar, the bonus total and the score. It is null outside levels, which hides the bar.
	 */
	private Sprite heartSprite;          // 状态栏精灵
	// }}

	// {{ 图形系统
	private Level world;                 // 关卡
	/**
	 * -1 means nothing is saved. saveCamera fills it and resetCamera consumes it.
	 */
	private int savedCamX = -1;           // 保存的相机X位置
	private int savedCamY;               // 保存的相机Y位置
	// }}

	// {{ 飘浮文字
	private int[][] floatingTexts;       // 飘浮文字数据
	// }}

	// {{ 颜色和图像
	private int[] palette = { 0xff117ad8, 0xff0f8cf0, 0xff0fa9fa,
	                        0xff17c0ff, 0xff49d6ff };          // 颜色表
	/**
	 * Ring spacing of the map background, set in startLevel. paint draws rings of 1 to 4 times
	 * this radius.
	 */
	public int pulseRadius;              // 脉冲半径
	// }}

	// {{ 视图尺寸
	private int viewTilesX;              // 视图图块X数量
	private int viewTilesY;              // 视图图块Y数量
	/**
	 * Camera left edge after the last scroll. The camera never scrolls back past it, and
	 * stepPlayer keeps the player right of it.
	 */
	private int scrollLimit;             // 滚动限制
	// }}

	// {{ 气泡和对话
	private SpeechBubble speechBubble;   // 对话气泡
	/**
	 * Talk entry queued by a talk marker; -1 means none. When it is 0 or more at the end of
	 * update, phase 3 starts and consumes it.
	 */
	private byte talkIndex = -1;         // 对话索引
	/**
	 * Sprite that the talk bubble points at. drawTalkBubble places the bubble above it.
	 */
	private Sprite talker;               // 说话的角色
	private Image[] bubbleImages;        // 气泡图像
	// }}

	// {{ 其他
	private final int[] scratch = { 0 };
	/**
	 * Cleared for one stepPlayer call during a talk (phase 3) or the boss-mode run. stepPlayer
	 * sets it again at its end, so it must be cleared again each frame it should hold.
	 */
	private boolean canAct = true;       // 是否可以行动
	private boolean needsRecheck;             // 需要检查
	private boolean airborne; 
	// }}

	// {{ 菜单
	private Image[] menuImages;          // 菜单图像
	private SpeechBubble menuPanel;      // 菜单面板
	private String[] menuLabels;         // 菜单标签
	/**
	 * Index into the first save array of the counter this menu advances. It equals the menu
	 * number.
	 */
	private int selectedIndex;           // 选中的索引
	/**
	 * Number of confirmed sendMessage steps that complete this menu, never less than 1.
	 */
	private int maxCount;                // 最大数量
	private String menuTemplate;         // 菜单模板
	// }}

	public final void idle() {
	}

	/**
	 * 构造函数
	 */
	public GameScreen() { 
		GameCanvas.loaded = false;
		GameCanvas.suspended = false;
		GameCanvas.showOverlay = true;
		world = new Level();
		// Starts on the map: stageCode 8 together with pendingPhase 0 makes the first phase 0
		// frame call startLevel for level 8.
		stageCode = 8;
		if (stageCode == 0)
			pendingPhase = 1;
		else
			pendingPhase = 0;
	}

	private void saveProgress() {
		// Each level's best score sits at 1 + 4 × level in the second save array. For example,
		// level 3 uses 13, so levels 0 to 7 use offsets 1 to 32.
		int index = 1 + (level << 2);
		int time = GameUtil.getInt(GameCanvas.byteValues[1], index);
		if (score > time) {
			GameUtil.setInt(GameCanvas.byteValues[1], index, score);
			// The running total at offset 34 swaps the old best for the new one. For example,
			// total 2000, old best 500 and score 800 give 2300.
			GameUtil.setInt(
				GameCanvas.byteValues[1], 34,
				GameUtil.getInt(GameCanvas.byteValues[1], 34)
					- time + score
			);
		}
		// Byte 0 is the level selected on the map and byte 38 the furthest unlocked one, both
		// capped at 7. levelUnlocked is set only when this clear unlocks a new level, and then the
		// next map visit plays phase 8 before phase 9.
		int highestLevel = Math.min(level + 1, 7);
		GameCanvas.setSecondByte(0, highestLevel);
		if (highestLevel > GameCanvas.getSecondByte(38)) {
			GameCanvas.setSecondByte(38, highestLevel);
			levelUnlocked = true;
		} else
			levelUnlocked = false;
		// Byte 33 carries the weapon level into the next level. loadProgress reads it back, and a
		// timeout of the continue prompt clears it.
		GameCanvas.setSecondByte(33, weaponLevel);
		GameCanvas.saveData(1);
	}

	private void loadProgress() {
		// Runs at every level start, so fighting is never carried over.
		bonus = GameUtil.getInt(GameCanvas.byteValues[1], 34);
		weaponLevel = GameCanvas.getSecondByte(33);
		fighting = false;
	}

	/**
	 * The checkpoint keeps bonusFound and score, so a respawn drops anything gained after it.
	 */
	private final void saveCheckpoint(int x, int y) {
		savedBonusFound = bonusFound;
		savedX = x;
		savedY = y;
		savedScore = score;
	}

	private final void restoreCheckpoint() {
		bonusFound = savedBonusFound;
		score = savedScore;
	}

	/**
	 * full is true at level start and after death: five lives and 600 energy, the bar's full
	 * value. Score, scroll limit, invincible and the timer pause are cleared in every case.
	 */
	private void resetStats(boolean full) {
		if (full) {
			lives = 5;
			energy = 600;
		}
		score = 0;
		scrollLimit = 0;
		invincible = false;
		timerPaused = false;
	}

	private final void clearWorld() {
		// saveCamera keeps the camera's corner in savedCamX and savedCamY before the level objects
		// are dropped. Floating texts restart empty.
		saveCamera();
		heartSprite = null;
		player = null;
		floatingTexts = new int[0][];
	}

	private final void resetCamera(boolean force) {
		// savedCamX == -1 means no saved camera. Without one, and without force, the level is left
		// as it is. cameraX and cameraY are the player-to-camera offsets, a quarter screen ahead.
		if (savedCamX != -1 || force) {
			world.newCamera();
			world.camera.setViewport(screenWidth, screenHeight);
			cameraX = screenWidth >> 2;
			// For example, a 240-pixel-wide screen gives cameraX 60, and a viewHeight of 320 gives
			// cameraY -64. The camera then aims right of and above the player.
			cameraY = -world.camera.viewHeight / 5;
			world.camera.setOrigin(0, 0);
			world.camera.restoreCamera(savedCamX, savedCamY);
			savedCamX = -1;
		}
	}

	private final void saveCamera() {
		// Keeps the camera's top-left corner and drops the camera. Without a camera this does
		// nothing, so an earlier saved position stays.
		if (world.camera != null) {
			savedCamX = world.camera.left;
			savedCamY = world.camera.top;
			world.dropCamera();
		}
	}

	private final void startLevel() {
		clearWorld();
		// stageCode is consumed here. The value -10 keeps phase 0 from loading again until it is
		// set to 8 or a level number.
		level = stageCode;
		stageCode = -10;
		// Rows are spawn entries in the layout that spawnSprite reads: kind, tile x, tile y, a
		// facing code and flags.
		short[][] tiles = world.loadLayout(level, 0, 100);
		// Level 8 is the map. Nothing is spawned, and the phase chosen depends on levelUnlocked.
		if (level == 8) {
			if (levelUnlocked)
				pendingPhase = 8;
			else
				pendingPhase = 9;
			nextState = 0;
			// The map marker (template 34) sits at the screen centre. Its animation points give
			// each level's position on the map, which phase 9 uses.
			world.templates[34].setPos(
				0 + (screenWidth >> 1), 0 + (screenHeight >> 1)
			);
			// For example, a 240 × 320 screen gives 320 / 4 >> 1 = 40.
			pulseRadius = Math.max(screenWidth, screenHeight) / 4 >> 1;
			return;
		}
		// 找到玩家放置
		for (int i = tiles.length; --i >= 0; ) {
			// The last kind 0 row, scanning from the end, is the player. Only that row is spawned
			// here; the rest come through findNearby below.
			if (tiles[i][0] == 0) {
				world.addSprite(spawnSprite(tiles[i]));
				break;
			}
		}
		// The player is read back from groups[3][1]. Index 0 is the template 1 sprite just added
		// to the front, which updatePlatform puts back on the player's position.
		world.addToFront(3, world.templates[1]);
		player = world.groups[3][1];
		resetStats(true);
		bonusFound = false;
		bossMode = false;
		loadProgress();
		heartSprite = world.templates[31];
		resetCamera(true);
		world.camera.centerOn(
			player.x + cameraX, player.y + cameraY
		);
		// For example, viewWidth 240 and 16-pixel tiles give 240 × 3 / 4 / 16 = 11 tiles.
		viewTilesX
			= world.camera.viewWidth * 3 / 4 / world.tileW;
		viewTilesY = world.viewRows;
		world.loadLayout(
			tiles, (viewTilesX << 1) + 1, (viewTilesY << 1) + 1
		);
		world.retireCell(player.tileX, player.tileY);
		// 搜索可见图块的精灵
		spawnSprites(world.findNearby(world.camera.centerX(),
				world.camera.centerY(), viewTilesX, viewTilesY));
	}

	private Sprite spawnSprite(short[] info) {
		// Copies the template for the row's kind and stands it on the bottom of its tile, centred
		// across it. With 16-pixel tiles, tile (4, 5) gives x 72 and puts the frame-0 bottom at y
		// 96.
		Sprite sprite = world.templates[info[0]].copy();
		sprite.tileX = info[1];
		sprite.tileY = info[2];
		sprite.setPos(info[1] * world.tileW + (world.tileW >> 1),
				(info[2] + 1) * world.tileH - 
				(sprite.anim.yAt(0) + sprite.anim.heightAt(0))
			);
		// Facing code 3 turns the sprite with setFacing(2); other codes keep the template's
		// facing.
		if (info[3] == 3)
			sprite.setFacing(2);
		// The flags byte carries per-sprite settings, such as ranges and variants, that each
		// update method reads.
		sprite.flags = (byte) info[4];
		return sprite;
	}

	private void spawnSprites(short[][] info) {
		for (int i = info.length; --i >= 0; ) {
			world.addSprite(spawnSprite(info[i]));
		}
	}

	private void cullOffscreen() {
		// Both loops count down so removeSprite does not skip entries. Group 3 and sprites with
		// inView set are kept. Others moving right, except kinds 12 to 14, go once past the
		// right edge of the view, and the rest once wholly past its left edge.
		for (int i = world.groups.length; --i >= 0; ) {
			for(int j = world.groups[i].length; --j >= 0; ) {
				Sprite sprite = world.groups[i][j];
				if (sprite.group != 3 && !sprite.inView &&
					!(	sprite.speedX > 0 &&
						sprite.kind != 12 &&
						sprite.kind != 13 &&
						sprite.kind != 14 ?
						(sprite.x + sprite.boundsX <
							world.camera.left + 
							world.camera.viewWidth
						) :
						(sprite.x + sprite.boundsX + sprite.boundsWidth() >=
							world.camera.left)
					)) {
					world.removeSprite(i, j);
				}
			}
		}
	}

	/**
	 * Runs the overlay state machine. nextState == -1 means no transition is queued. A queued one
	 * first runs its entry block (decals, menus, the suspension flag) and then the per-state
	 * logic. The loop repeats until a pass queues nothing, so chained transitions settle within
	 * one frame. Input is read only while initialState is true, on the first pass, so the key that
	 * caused one transition cannot also drive the next state. The result tells update whether to
	 * skip gameplay: false for state 0, PLAYING and LEVEL_SELECT, true for the others and
	 * for the early returns that queue a screen change.
	 */
	private final boolean runStateMachine() {
		boolean initialState = true;
		do {
			if (nextState != -1) {
				prevState = state;
				state = nextState;
				nextState = -1;
				// Keys and decals are cleared on every transition, and each entry block below adds
				// its own buttons.
				GameCanvas.clearKeys();
				GameCanvas.clearSprites();
				switch (state) {
					case PLAYING:
						GameCanvas.addSpriteAt(
							new Decal(3, GameUtil.loadImage("/button.pak", 0)),
							16, 16,
							0, 0, screenWidth, screenHeight, 0x24);
						GameCanvas.addSpriteAt(
							new Decal(4, GameUtil.loadImage("/button.pak", 5)),
							16, 16,
							0, 0, screenWidth, screenHeight, 0x28);
						// Rebuilds the camera only if a menu saved one, so resuming from a menu
						// keeps the same view.
						resetCamera(false);
						GameCanvas.refresh();
						break;
					case GAME_MENU:
						// The level camera is saved and dropped while the game menu shows, and
						// PLAYING restores it.
						saveCamera();
						GameCanvas.enterMenu(1, 0, 100);
						break;
					// The continue prompt and the two unlock menus share the same pair of buttons.
					case CONTINUE_PROMPT: case LEVEL_GAME_OVER: case LEVEL_DEFEAT:
						GameCanvas.addSpriteAt(
							new Decal(1, GameUtil.loadImage("/button.pak", 4)),
							16, 16,
							0, 0, screenWidth, screenHeight, 0x24);
						Decal decal = new Decal(1,
							GameUtil.loadImage("/button.pak", 3));
						GameCanvas.addSpriteAt(decal,
							16, 16,
							0, 0, screenWidth, screenHeight, 0x28);
						break;
					case PAUSE_MENU:
						GameCanvas.addSpriteAt(
							new Decal(5, GameUtil.loadImage("/button.pak", 2)),
							16, 16,
							0, 0, screenWidth, screenHeight, 0x28);
						GameCanvas.suspended = true;
						break;
					case LEVEL_SELECT:
						GameCanvas.addSpriteAt(
							new Decal(3, GameUtil.loadImage("/button.pak", 4)),
							16, 16,
							0, 0, screenWidth, screenHeight, 0x24);
						decal = new Decal(4,
							GameUtil.loadImage("/button.pak", 1));
						GameCanvas.addSpriteAt(decal,
							16, 16,
							0, 0, screenWidth, screenHeight, 0x28);
						break;
				}
				// Only PAUSE_MENU keeps GameCanvas.suspended set; entering any other state clears
				// it. PLAYING and CONTINUE_PROMPT turn a flag set from outside into a pause.
				if (state != PAUSE_MENU)
					GameCanvas.suspended = false;
			}
			switch (state) {
				case 0:
					return false;
				case PLAYING:
					// The || binds last. A suspended canvas therefore pauses on any pass, while
					// the keys count only on the first pass.
					if (initialState && (GameCanvas.isKeyPressed(0x20000) ||
							GameCanvas.canSave()) || GameCanvas.suspended
					) {
						nextState = PAUSE_MENU;
					} else if (initialState && (GameCanvas.isKeyPressed(0x10000)
						|| GameCanvas.canSave()))
						nextState = GAME_MENU;
					break;
				case GAME_MENU:
					// -2 or 7 resumes, 8 leaves through goToScreen(2), and 5 returns to the map.
					// Any other result keeps the menu open.
					int choice = GameCanvas.updateMenu();
					if (initialState && (choice == -2 ||
							choice == 7))
						nextState = PLAYING;
					else if (choice == 8)
						GameCanvas.goToScreen(2);
					else if (choice == 5) {
						stageCode = 8;
						// Only phase 0 loads the map; a talk (phase 3) would wait on its bubble.
						if (phase == 3)
							pendingPhase = 0;
						nextState = 0;
						GameCanvas.queueScreenNow(0);
						return true;
					}
					break;
				case CONTINUE_PROMPT:
					if (GameCanvas.suspended) {
						nextState = PAUSE_MENU;
						break;
					}
					// Counting down here makes the prompt give up after 135 frames without input.
					if (continueTimer > 0)
						continueTimer--;
					if (initialState && (GameCanvas.isKeyPressed(0x20000) ||
							GameCanvas.canSave()) || continueTimer <= 0
					) {
						// Giving up or timing out returns to the map and clears the saved weapon
						// level (byte 33).
						stageCode = 8;
						levelUnlocked = false;
						nextState = 0;
						GameCanvas.setSecondByte(33, 0);
						fighting = false;
						GameCanvas.saveData(1);
						GameCanvas.queueScreenNow(0);
						return true;
					}
					if (initialState && (GameCanvas.isKeyPressed(0x50020)
							|| GameCanvas.canSave())
					) {
						// Continuing needs the counter for menu 1 to be -1; otherwise that menu
						// opens first. continueFromCheckpoint respawns at the checkpoint.
						if (GameCanvas.getFirstByte(1) != -1) {
							saveCamera();
							nextState = LEVEL_DEFEAT;
							setupMenu(1);
							break;
						}
						continueFromCheckpoint();
						return true;
					}
					break;
				case PAUSE_MENU:
					// Resuming re-enters the paused state, which runs its entry block again.
					if (initialState && (GameCanvas.isKeyPressed(0x20000) ||
						GameCanvas.canSave()))
						nextState = prevState;
					break;
				case LEVEL_SELECT:
					if (initialState && (GameCanvas.isKeyPressed(0x20000) ||
						GameCanvas.canSave()))
						GameCanvas.goToScreen(2);
					else if (initialState && (GameCanvas.isKeyPressed(0x50020)
						|| GameCanvas.canSave())) {
						startSelectedLevel();
						return true;
					}
					break;
				// Menu shown when level 0 reaches its stop. 1 means the counter completed, and
				// play resumes with the camera saved at the stop; 2 returns to the map.
				case LEVEL_GAME_OVER:
					if (initialState) {
						int menuAction = handleMenuInput();
						if (menuAction == 1) {
							nextState = PLAYING;
							return true;
						} else if (menuAction == 2) {
							clearMenu();
							stageCode = 8;
							nextState = 0;
							GameCanvas.queueScreenNow(0);
						}
					}
					break;
				// Continue menu opened from the prompt. Completing it respawns the player; backing
				// out returns to the prompt with the camera rebuilt.
				case LEVEL_DEFEAT:
					if (initialState) {
						int menuAction = handleMenuInput();
						if (menuAction == 1) {
							continueFromCheckpoint();
							return true;
						} else if (menuAction == 2) {
							nextState = CONTINUE_PROMPT;
							clearMenu();
							resetCamera(true);
						}
					}
					break;
			}
			initialState = false;
		} while (nextState != -1);
		return (state != PLAYING && state != LEVEL_SELECT);
	}

	private final void startSelectedLevel() {
		// PLAYING with phase 0 and a level in stageCode makes the next phase 0 frame call
		// startLevel for it.
		nextState = PLAYING;
		pendingPhase = 0;
		// Starts the level selected on the map (byte 0). savedCamX = -1 drops the saved camera
		// because a new level loads.
		stageCode = GameCanvas.getSecondByte(0);
		savedCamX = -1;
		GameCanvas.saveData(1);
		GameCanvas.queueScreenNow(0);
	}

	private final void continueFromCheckpoint() {
		// Respawns at the last checkpoint through phase 4 and resumes play in PLAYING.
		pendingPhase = 4;
		nextState = PLAYING;
		GameCanvas.queueScreenNow(0);
	}

	/**
	 * 更新游戏
	 */
	public final void update() {
		// While an overlay takes the frame (menus, prompts, pause), the phases and gameplay are
		// skipped.
		if (runStateMachine())
			return;
		frameCount++; 
		// pendingPhase == -1 means no phase change. A change runs its entry block once, resets
		// frameCount and drops any speech bubble; the phase then runs every frame in the switch
		// below.
		if (pendingPhase != -1) {
			phase = pendingPhase;
			pendingPhase = -1;
			frameCount = 0;
			speechBubble = null;
			clearBubbleImages();
			switch (phase) {
				case 0:
					// Back to play: any unlock menu and the talker are dropped.
					clearMenu();
					talker = null;
					break;
				case 2:
					// The ending story after level 7: a full-screen bubble with talk entry 3 over
					// the menu background images.
					loadBubbleImages();
					speechBubble = new SpeechBubble(2,
						GameCanvas.screenWidth - (world.tileW << 1),
						GameCanvas.screenHeight - (world.tileH << 1),
						0xff602400, 0, 0, 0);
					speechBubble.setText(GameUtil.bytesToString(
						GameUtil.loadPakEntry("/talk.pak", 3)
						));
					break;
				case 3:
					// Talk bubble two-thirds of the screen wide, holding the marker's talk entry.
					// talkIndex is reset so the end of update does not queue phase 3 again.
					speechBubble = new SpeechBubble(1,
							(screenWidth << 1) / 3, screenHeight >> 2,
							0xff602400, 0, 0, 0x03);
					speechBubble.setText(GameUtil.bytesToString(
						GameUtil.loadPakEntry("/talk.pak", talkIndex)
						));
					talkIndex = -1;
					break;
				case 4:
					// Group 3 (the player and companion) is held aside so clearGroups does not
					// drop it. It is put back after the nearby sprites are spawned.
					Sprite[] items = world.groups[3];
					world.clearGroups();
					// A full reset happens only after death (mode 6): lives and energy refill, and
					// the weapon is lost, with a template 2 pickup placed two tiles right of and
					// two tiles above the player. Otherwise only score and the limits are cleared,
					// and restoreCheckpoint brings back the checkpoint score.
					resetStats(player.mode == 6);
					fighting = false;
					player.speedX = 0;
					player.speedY = 0;
					player.nextMode = 1;
					player.setAnim(0);
					player.setPos(savedX, savedY);
					if (player.facing != 2)
						player.setFacing(2);
					world.camera.centerOn(
						player.x + cameraX, player.y + cameraY
					);
					spawnSprites(world.findNearby(world.camera.centerX(),
							world.camera.centerY(), viewTilesX, viewTilesY));
					world.groups[3] = items;
					if (player.mode == 6) {
						weaponLevel = 0;
						Sprite item = world.templates[2].copy();
						item.setPos(player.x + (world.tileW << 1),
							player.y - (world.tileH << 1)
						);
						world.addSprite(item);
					}
					restoreCheckpoint();
					pendingPhase = 0;
					break;
				case 5:
					// A bonus found in the level adds a 1000-point drain in phase 6.
					if (bonusFound)
						bonusTimer = 1000;
					break;
				case 6:
					// Without the bonus, the tally goes straight on to phase 7.
					if (!bonusFound)
						pendingPhase = 7;
					break;
				case 8:
					// The marker shows animation 16 plus the furthest unlocked level, and the
					// player figure is hidden during the unlock animation.
					world.templates[34].setAnim(16 + GameCanvas.getSecondByte(38));
					world.templates[1].visible = false;
					break;
				case 9:
					// Opens the level picker overlay and puts the player figure on the marker's
					// animation point for the selected level.
					nextState = LEVEL_SELECT;
					byte level = GameCanvas.getSecondByte(0);
					world.templates[34].setAnim(16 + GameCanvas.getSecondByte(38));
					world.templates[1].visible = true;
					world.templates[1].setAnim(0);
					world.templates[1]
						.setPos(world.templates[34].x
							+ world.templates[34].anim.xAt(level),
							world.templates[34].y
							+ world.templates[34].anim.yAt(level));
					break;
			}
		}

		switch (phase) {
			case 0:
				// A stageCode of -2 or more asks for a new layout, and the frame ends after
				// loading it.
				if (stageCode >= -2) {
					startLevel();
					return;
				}
				if (!timerPaused && energy > 0) {
					if (--energy <= 0) {
						player.nextMode = 6;
					}
				}
				// Order matters: sprites leaving the view go first, layout cells that just came
				// into view spawn next, and only then does every sprite step and collide.
				updateFloatingTexts();
				cullOffscreen();
				spawnSprites(
					world.scrollWindow(
						world.camera.centerX(), world.camera.centerY()
					)
				);
				updateSprites();
				// Level 0 stops a quarter view before the last full view, e.g. levelWidth 2000 and
				// viewWidth 240 stop at camera.left 1700. The stop is skipped when first byte 0 is
				// -1, the value handleMenuInput stores once its counter is full.
				if (		level == 0
						&& 	world.camera.left >=
							world.levelWidth - world.camera.viewWidth -
							(world.camera.viewWidth >> 2)
					&& GameCanvas.getFirstByte(0) != -1) {
					saveCamera();
					setupMenu(0);
					nextState = LEVEL_GAME_OVER;
					return;
				}
				break;
			case 2:
				// The story ends when its bubble is done or key bit 1 is pressed, and play returns
				// to the map.
				if (speechBubble.isDone() || GameCanvas.isKeyPressed(1)) {
					stageCode = 8;
					pendingPhase = 0;
					GameCanvas.queueScreenNow(0);
				}
				break;
			case 3:
				// During a talk the player cannot steer or jump and stops horizontally, but still
				// falls. Other sprites are frozen because updateSprites is not called.
				canAct = false;
				player.speedX = 0;
				stepPlayer(player);
				stepCompanion(world.templates[1]);
				// The talk ends at once when the bubble has no text. Otherwise it ends once the
				// bubble is done, after at least 5 frames.
				if ((speechBubble.lines == null) ||
					(frameCount > 4 && speechBubble.isDone()))
					pendingPhase = 0;
				break;
			case 5:
				// Skipping pays out what the frame-by-frame drain would. For example, energy 100
				// gives 20 × (114 / 15) = 140, the same as seven frames of -15 and +20.
				if (GameCanvas.isKeyPressed(134479904)) {
					score += 20 * ((energy + 14) / 15);
					energy = 0;
					pendingPhase = 6;
				} else {
					energy -= 15;
					score += 20;
					if (energy <= 0)
						pendingPhase = 6;
				}
				break;
			case 6: 
				if (!bonusFound)
					break;
				if (GameCanvas.isKeyPressed(134479904)) {
					score += bonusTimer;
					bonusTimer = 0;
					pendingPhase = 7;
				} else {
					// The bonus drains 20 per frame into the score. Without bonusFound there is no
					// bonus, and the entry block has already moved on to phase 7.
					bonusTimer -= 20;
					score += 20;
					if (bonusTimer <= 0)
						pendingPhase = 7;
				}
				break;
			case 7: 
				// The tally waits for a key, and saveProgress then records the score. Level 7
				// leads to the ending story; the other levels return to the map.
				if (GameCanvas.isKeyPressed(134479904)) {
					saveProgress();
					if (level == 7) {
						nextState = 0;
						pendingPhase = 2;
					} else {
						stageCode = 8;
						pendingPhase = 0;
					}
					GameCanvas.queueScreenNow(0);
				}
				break;
			case 8:
				// For 30 frames the marker only steps. After that its animation plays once, and
				// the picker opens when tickAnim reports the end.
				if (frameCount < 30) {
					world.templates[34].step();
					break;
				}
				if (world.templates[34].tickAnim())
					pendingPhase = 9;
				break;
			case 9:
				// Here player is the map figure (template 1), not the player field.
				Sprite player = world.templates[1];
				player.step();
				// The choice moves, and the figure is placed again, only when a key in 0xF154 is
				// pressed. The 0x5014 set lowers it, but not below 0; the 0xA140 set raises it,
				// but not above byte 38.
				if (GameCanvas.isKeyPressed(0xF154)) {
					if (GameCanvas.isKeyPressed(0x5014)) {
						GameCanvas.setSecondByte(0, Math.max(
							0, GameCanvas.getSecondByte(0) - 1));
					} else if (GameCanvas.isKeyPressed(0xA140)) {
						GameCanvas.setSecondByte(0, Math.min(
							GameCanvas.getSecondByte(38),
							GameCanvas.getSecondByte(0) + 1));
					}
					byte level = GameCanvas.getSecondByte(0);
					player.setPos(world.templates[34].x
						+ world.templates[34].anim.xAt(level),
						world.templates[34].y
						+ world.templates[34].anim.yAt(level));
				}
				break;
		}

		if ((phase == 3 || phase == 0) &&
			(player != null)
		) {
			int playerScreenX = 0;
			int playerScreenY = 0;
			// One-way scrolling. The target is kept at least half a view right of the previous
			// left edge (scrollLimit), so the camera never moves back left, and stepPlayer stops
			// the player at scrollLimit.
			playerScreenX = Math.max(
				player.x + cameraX,
				scrollLimit + (world.camera.viewWidth >> 1)
			);
			playerScreenY = player.y + cameraY;
			world.camera.scrollTo(
				playerScreenX, playerScreenY,
				25, 25
			);
			scrollLimit = world.camera.left;
		}
		// A talk marker touched this frame starts phase 3 on the next update.
		if (talkIndex >= 0)
			pendingPhase = 3;
	}

	/**
	 * 绘制对话气泡
	 */
	private final void drawTalkBubble(Graphics g) {
		Sprite s = talker;
		// The bubble sits above the talker, starting 12 pixels up from its bottom. Its x is kept
		// at least 4 pixels inside the view's left edge and within its right edge.
		int screenX = world.camera.xAt(s.x);
		int screenY = world.camera.yAt(s.y) + s.height - 12;
		int w = speechBubble.width + 8;
		int h = speechBubble.height + 8;
		int x = GameUtil.clamp(
				screenX - (speechBubble.width >> 1),
				world.camera.originX + 4,
				world.camera.originX + world.camera.viewWidth - w
			);
		int y = screenY - speechBubble.height - 4;
		// 绘制气泡背景
		GameUtil.fillRect(g, x + 1, y + 1, w - 2, h - 2, 0xfff2d57f);
		// The four one-pixel edges stop two pixels short of each corner, and a single pixel is set
		// diagonally inside each corner, which rounds the frame.
		GameUtil.fillRect(g, x + 2, y, w - 4, 1, 0xff30a500);
		GameUtil.fillRect(g, x + 2, y + h - 1, w - 4, 1, 0xff30a500);
		GameUtil.fillRect(g, x, y + 2, 1, h - 4, 0xff30a500);
		GameUtil.fillRect(g, x + w - 1, y + 2, 1, h - 4, 0xff30a500);
		GameUtil.fillRect(g, x + 1, y + 1, 1, 1, 0xff30a500);
		GameUtil.fillRect(g, x + w - 2, y + 1, 1, 1, 0xff30a500);
		GameUtil.fillRect(g, x + 1, y + h - 2, 1, 1, 0xff30a500);
		GameUtil.fillRect(g, x + w - 2, y + h - 2, 1, 1, 0xff30a500);
		speechBubble.draw(g, x + 4, y + 4);
		// 绘制气泡指示器
		Image indicator = getSpriteImage(world.templates[33], 3, 0);
		// The tail under the bubble follows the talker's x but stays one tail width inside the
		// bubble's sides.
		GameUtil.drawImageAligned(g, indicator,
			GameUtil.clamp(screenX, x + indicator.getWidth(), x + w - indicator.getWidth()),
			screenY + 4 - 1,
			0, 0, 0, 0x11
		);
	}

	public final void paint(Graphics g) {
		// Phases 8 and 9 draw the map: a light background, concentric rings round the marker, the
		// marker and the player figure, the total at top-left and the selected level's best score
		// at top-right.
		if (phase >= 8 && phase <= 9) {
			if (state == LOGO_OUT || state == LOGO_SHOW) {
				drawMenu(g);
				return;
			}
			GameCanvas.fillScreen(g, palette[4]);
			int originX = world.templates[34].x;
			int originY = world.templates[34].y;
			int radius = 0;
			int r = 4;
			// Rings are drawn largest first, so each smaller ring covers the middle of the one
			// before. With pulseRadius 40 the radii are 160, 120, 80 and 40, in palette colours 3
			// down to 0.
			while (--r >= 0) {
				radius = pulseRadius * (r + 1);
				g.setColor(palette[r]);
				g.fillArc(
					originX - radius, originY - radius,
					radius << 1, radius << 1,
					0, 360
				);
			}
			world.templates[34].draw(g, 0, 0);
			world.templates[1].draw(g, 0, 0);
			GameUtil.drawText(g, world.templates[32].sheet,
				'0', 0x01, GameUtil.getInt(GameCanvas.byteValues[1], 34) + "",
				4, 4, 0, 0, Graphics.TOP | Graphics.LEFT);
			// Same offset as in saveProgress: 1 + 4 × the selected level.
			GameUtil.drawText(g, world.templates[32].sheet,
				'0', 0x01, GameUtil.getInt(GameCanvas.byteValues[1],
					1 + (GameCanvas.getSecondByte(0) << 2)) + "",
				0 + screenWidth - 4, 4, 0, 0,
				Graphics.TOP | Graphics.RIGHT);
			return;
		} else {
			if (state == LEVEL_DEFEAT || state == LEVEL_GAME_OVER) {
				drawMenu(g);
				return;
			} else if (state == GAME_MENU) {
				GameCanvas.drawMenu(g);
				return;
			} else if (phase == 2) { // 绘制剧情对话
				GameCanvas.fillScreen(g, 0xfff2d57f);
				GameUtil.drawBackground(g, bubbleImages[0], bubbleImages[1],
					0, 0,
					screenWidth,
					screenHeight
				);
				speechBubble.draw(g, 0 + world.tileW, 0 + world.tileH);
				return;
			}
			// Level view: a black background, then the level and floating scores while a camera
			// exists, then the status bar.
			GameCanvas.fillScreen(g, 0xff000000);
			if (world.camera != null) {
				world.drawLevel(g);
				drawFloatingTexts(g);
			}
			if (heartSprite != null) {
				heartSprite.draw(g, 0, 0);
				int heartX = heartSprite.x + heartSprite.anim.xAt(0);
				int heartY = heartSprite.y + heartSprite.anim.yAt(0);
				int heartWidth = heartSprite.anim.widthAt(0);
				Image heartImg = getSpriteImage(heartSprite, 1, 0);
				// One heart per life, placed side by side from point 0.
				for (int i = 0; i < lives; i++) {
					GameUtil.drawImage(g, heartImg, heartX, heartY, 0);
					heartX += heartWidth;
				}
				// The bar image is clipped to energy / 600 of point 1's width. For example, energy
				// 300 on a 60-pixel bar shows 30 pixels.
				GameUtil.drawClipped(g, getSpriteImage(heartSprite, 2, 0),
					0, 0,
					(energy * heartSprite.anim.widthAt(1)) / 600,
					heartSprite.anim.heightAt(1),
					heartSprite.x + heartSprite.anim.xAt(1),
					heartSprite.y + heartSprite.anim.yAt(1)
				);
				GameUtil.drawText(g, world.templates[32].sheet,
					'0', 1, bonus + "",
					heartSprite.x + heartSprite.anim.xAt(2),
					heartSprite.y + heartSprite.anim.yAt(2),
					heartSprite.anim.widthAt(2), 0,
					Graphics.TOP | Graphics.RIGHT
				);
				GameUtil.drawText(g, world.templates[32].sheet,
					'0', 1, score + "",
					heartSprite.x + heartSprite.anim.xAt(3),
					heartSprite.y + heartSprite.anim.yAt(3),
					heartSprite.anim.widthAt(3), 0,
					Graphics.TOP | Graphics.RIGHT
				);
			}

		}
		if (phase == 3 && world.camera != null) {
			drawTalkBubble(g);
		}
		// Tally for phases 5 to 7: the bonus counter with its icon when bonusFound is set, then a
		// caption and the score.
		if (phase >= 5 && level <= 7) {
			if (bonusFound) {
				world.templates[7].draw(g,
					0 + (screenWidth >> 1),
					0 + (screenHeight >> 1) + (world.tileH << 1)
				);
				GameUtil.drawText(g, world.templates[32].sheet, '0', 0,
					"" + bonusTimer, 0,
					0 + (screenHeight >> 1)
					+ ((world.tileH * 7) >> 1),
					screenWidth, 0,
					Graphics.HCENTER | Graphics.BOTTOM
				);
			}
			GameUtil.drawImageAligned(
				g, getSpriteImage(world.templates[33], 1, 0), 
				0, 0 + (screenHeight >> 1) - 2,
				screenWidth, 0,
				0,
				Graphics.HCENTER | Graphics.BOTTOM
			);
			GameUtil.drawText(g, world.templates[32].sheet, '0', 0,
					"" + score, 0,
					0 + (screenHeight >> 1) + 2,
					screenWidth, 0,
					Graphics.TOP | Graphics.HCENTER
				);
		}
		// The continue prompt adds a caption and a countdown of (continueTimer + 14) / 15, so 135
		// shows 9 and 1 shows 1.
		if (state != CONTINUE_PROMPT) return;
		GameUtil.drawImageAligned(g,
				getSpriteImage(world.templates[33], 2, 0), 
				0, 0 + (screenHeight >> 1) - 2,
				screenWidth, 0,
				0,
				Graphics.HCENTER | Graphics.BOTTOM
			);
		GameUtil.drawText(g, world.templates[33].sheet, '0', 0,
			"" + ((continueTimer + 14) / 15), 0,
			0 + (screenHeight >> 1) + 2,
			screenWidth, 0,
			Graphics.TOP | Graphics.HCENTER
		);
	}

	/**
	 * Both input helpers answer false while canAct is off (dialogue, boss run). stepPlayer turns
	 * it back on at the end of each call.
	 */
	private boolean keyPressed(int key) {
		if (!canAct)
			return false;
		return (GameCanvas.isKeyPressed(key));
	}

	private boolean keyHeld(int key) {
		if (!canAct)
			return false;
		return GameCanvas.isKeyAny(key);
	}

	/**
	 * Probes one pixel below the sprite by giving it a downward speed of 256 and asking the level
	 * three ways. Returns true only if all three find nothing there. The y position and the speed
	 * are restored before returning.
	 */
	private boolean probeAirborne(Sprite sprite, int[] ability) {
		int originalY = sprite.y;
		int originalFixY = sprite.fixY;
		int originalSpeedX = sprite.speedX, originalSpeedY = sprite.speedY;
		sprite.setSpeed(0, (1 << 8));
		boolean clear = true;
		if (world.hasTileBelow(
				sprite,
				0,
				originalY, 3,
				true
			)) {
			clear = false;
		}
		if (clear && world.hasPlatformBelow(
				sprite, 0,
				originalY,
				ability, 
				0, 3,
				true
			)) {
			clear = false;
		}
		if (clear && world.blockBelow(sprite) != 0) {
			clear = false;
		}
		sprite.setFixed(sprite.fixX, originalFixY);
		sprite.setSpeed(originalSpeedX, originalSpeedY);
		return clear;
	}

	/**
	 * needsRecheck is raised once per stepPlayer call, so the probe runs at most once per frame
	 * however many branches ask.
	 */
	private boolean isAirborne() {
		if (needsRecheck) {
			airborne = probeAirborne(player, scratch);
			needsRecheck = false;
		}
		return airborne;
	}

	private final void stepCompanion(Sprite sprite) {
		// Copies the player's position and visibility every frame and turns to match, so it draws
		// as part of the player.
		sprite.timer++;
		sprite.setPos(player.x, player.y);
		if (sprite.facing != player.facing)
			sprite.setFacing(2);
		sprite.visible = player.visible;
		do {
			if (sprite.nextMode != -1) {
				sprite.mode = sprite.nextMode;
				sprite.nextMode = -1;
				sprite.timer = 0;
			}
			switch (sprite.mode) {
				case 0:
					// Mode 0 shows the player's own pose and frame.
					sprite.setAnimAt(player.pose, player.animFrame);
					break;
				case 1:
					// Mode 1 is a shot and lasts two frames (timer 0 and 1) while player flag 256
					// holds. The animation is 10 in player mode 1, 12 or 13 while fighting, and 11
					// otherwise. It starts two frames further on at weapon level 2 or more.
					if (!hasFlag(player, 256) || sprite.timer > 1) {
						sprite.nextMode = 0;
						break;
					}
					if (player.mode == 1)
						sprite.setAnimAt(10, sprite.timer + (weaponLevel < 2 ? 0 : 2));
					else if (fighting)
						if (player.pose == 5)
							sprite.setAnimAt(12, sprite.timer + (weaponLevel < 2 ? 0 : 2));
						else
							sprite.setAnimAt(13, sprite.timer + (weaponLevel < 2 ? 0 : 2));
					else
						sprite.setAnimAt(11, sprite.timer + (weaponLevel < 2 ? 0 : 2));
					if (sprite.timer == 1) {
						// At timer 1 a shot is copied from template 2, or template 3 from weapon
						// level 2, placed at point 0 and added to group 4. updateDropper runs it
						// once straight away, so it moves on the frame it appears.
						Sprite shot = world.templates[
							weaponLevel < 2 ? 2 : 3].copy();
						if (shot.facing != sprite.facing)
							shot.setFacing(2);
						shot.setPos(
								sprite.x + sprite.anim.xAt(0),
								sprite.y + sprite.anim.yAt(0)
							);
						shot.nextMode = 1;
						world.addToGroup(4, shot);
						updateDropper(shot, world.groups[4].length - 1);
					}
					break;
			}
			// The companion fires only when all of these hold: weapon level above 0, player flag
			// 256 set, and fewer than two shots in group 4. It also needs the fire key or
			// autoFire. autoFire is toggled by key bit 0x0001 in stepPlayer and keeps it
			// firing without the key.
			if (weaponLevel > 0 && sprite.mode != 1 &&
				hasFlag(player, 256) &&
				world.groups[4].length < 2 && (keyPressed(0x40020) || autoFire)) {
				sprite.nextMode = 1;
			}
		} while (sprite.nextMode != -1);
	}

	private final void stepPlayer(Sprite sprite) {
		sprite.timer++;
		int moveInput = 0;
		// moveInput is -1, 0 or 1, and holding both directions cancels to 0. keyHeld reports
		// nothing while canAct is off.
		if (keyHeld(0x4012))
			moveInput = -1;
		if (keyHeld(0x8048))
			moveInput += 1;
		// Gravity applies only in modes whose flags include 2.
		if (hasFlag(sprite, 2))
			sprite.speedY += 0x1C0;
		int savedSpeedX = sprite.speedX;
		// Clamps this frame's move so the whole-pixel x stays between scrollLimit and levelWidth -
		// 1. speedX is restored after moveSprite so the clamp does not eat the momentum. Speeds
		// carry 8 fractional bits: 256 is one pixel per frame, and gravity 0x1C0 is 1.75.
		int nextX = MathUtil.toWhole(sprite.fixX + sprite.speedX);
		if (nextX < scrollLimit)
			sprite.speedX = (scrollLimit << 8) - sprite.fixX;
		else if (nextX >= world.levelWidth)
			sprite.speedX = ((world.levelWidth - 1) << 8) - sprite.fixX;
		world.moveSprite(sprite, scratch, false, true);
		sprite.speedX = savedSpeedX;
		// Falling below the level costs a life. With lives left, the player respawns through phase
		// 4 and this call ends; on the last life, death (mode 6) starts.
		if (sprite.mode != 6 && (sprite.y + sprite.height) > world.bottom) { // Fell below the level
			lives--;
			if (lives > 0) {
				pendingPhase = 4;
				GameCanvas.queueScreenNow(0);
				return;
			} else {
				sprite.nextMode = 6;
			}
		}
		// During the hurt blink, visible toggles every frame for 25 frames and then stays true.
		if (blinkTimer > 0) {
			blinkTimer--;
			sprite.visible = !sprite.visible;
		} else
			sprite.visible = true;
		// The airborne probe is redone at most once in this call, on its first use.
		needsRecheck = true;
		// Key bit 0x0001 toggles autoFire, which stepCompanion uses to fire without the key.
		if (keyPressed(0x0001))
			autoFire = !autoFire;
		// Entry blocks run when nextMode is set. The loop repeats until a pass sets none, so
		// chained modes settle in one frame.
		do {
			if (sprite.nextMode != -1) {
				sprite.mode = sprite.nextMode;
				sprite.nextMode = -1;
				sprite.timer = 0;
				switch (sprite.mode) {
					case 0:
						// Mode 0 is only a start-up state that passes straight to idle.
						sprite.nextMode = 1;
						break;
					case 1:
						direction = 0;
						sprite.speedX = 0;
						sprite.setAnim(0);
						// 853 = 512 + 256 + 64 + 16 + 4 + 1: contact, companion fire, turning,
						// jumping and the grounded check. There is no gravity, steering or
						// friction while idle.
						setFlags(sprite, 853);
						break;
					case 2:
						direction = 0;
						if (fighting) {
							if (sprite.facing != 2)
								sprite.setFacing(2);
							sprite.setAnim(5);
							// 918 = 512 + 256 + 128 + 16 + 4 + 2 adds gravity and steering but
							// drops turning. 3030 = 2048 + 512 + 256 + 128 + 64 + 16 + 4 + 2 also
							// keeps turning and adds friction.
							setFlags(sprite, 918);
						} else
							setFlags(sprite, 3030);
						break;
					case 3:
						// A jump starts at -3840, fifteen pixels per frame upward. The airborne
						// flags 962 and 906 keep gravity and steering but have no grounded check
						// and no jump. 962 adds turning, and 906 already includes the airborne
						// check 8.
						sprite.speedY = -3840;
						if (fighting) {
							sprite.setAnim(5);
							setFlags(sprite, 906);
						} else {
							sprite.setAnim(3);
							setFlags(sprite, 962);
						}
						break;
					case 4:
						// Falling uses 970, which is 962 plus the airborne check 8.
						if (fighting) {
							sprite.setAnim(5);
							setFlags(sprite, 906);
						} else {
							sprite.setAnim(4);
							setFlags(sprite, 970);
						}
						break;
					case 5:
						// In boss mode a hurt becomes a plain fall, and a hurt on the last life
						// becomes death. continue re-tests the loop, so the new mode's entry runs
						// in this same call.
						if (bossMode) {
							sprite.nextMode = 4;
							continue;
						} else {
							lives--;
							if (lives <= 0) {
								sprite.nextMode = 6;
								continue;
							}
						}
						direction = 0;
						// Knocked back at five pixels per frame opposite to the facing and eleven
						// up. Only gravity and the airborne check remain (10 = 8 + 2).
						setFacingSpeed(sprite, -1280);
						sprite.speedY = -2816;
						sprite.setAnim(8);
						setFlags(sprite, 10);
						blinkTimer = 25;
						if (fighting)
							fighting = false;
						// drainEnergy keeps at least 1 energy, so a hit alone never ends the
						// countdown.
						drainEnergy(75);
						break;
					case 6:
						// Death: the blink stops, only gravity remains, and the body hops up
						// before falling out of the level.
						blinkTimer = 0;
						direction = 0;
						sprite.setAnim(9);
						setFlags(sprite, 2);
						sprite.speedX = 0;
						sprite.speedY = -3840;
						break;
					case 8:
						direction = 0;
						// Mode 8 is a milder knockback that costs no life: four pixels per frame
						// along the facing and eight up, with flags 522 = 512 + 8 + 2.
						setFacingSpeed(sprite, 1024);
						sprite.speedY = -2048;
						sprite.setAnim(7);
						setFlags(sprite, 522);
						if (fighting)
							fighting = false;
						drainEnergy(75);
						break;
				}
			}
			switch (sprite.mode) {
				case 1:
					// IDLE STATE
					if (sprite.timer > 0)
						sprite.step();
					if (moveInput != 0)
						sprite.nextMode = 2;
					break;
				case 2:
					// RUNNING STATE
					if (bossMode) {
						// In boss mode the input is replaced by a forced forward move. At the
						// level's right edge the player hides and the tally (phase 5) starts.
						canAct = false;
						moveInput = 1;
						if (sprite.x >= world.levelWidth - 1) {
							sprite.visible = false;
							pendingPhase = 5;
							return;
						}
					}
					if (fighting) {
						if (moveInput >= 0 && direction >= 0) {
							if (sprite.pose != 5) {
								sprite.setAnim(5);
							}
						} else {
							sprite.setAnim(6);
						}
					} else {
						// Without input and below half a pixel per frame (0x80), the run stops.
						// Pose 1 is used below 4 pixels per frame and pose 2 below 7; above that
						// the pose stays as it is.
						int absSpeed = Math.abs(sprite.speedX);
						if (moveInput == 0 && absSpeed < 0x80) {
							sprite.speedX = 0;
							sprite.nextMode = 1;
						}
						if (absSpeed < 0x400) {
							if (sprite.pose != 1)
								sprite.setAnim(1);
						} else {
							if (absSpeed < 0x700) {
								if (sprite.pose != 2)
									sprite.setAnim(2);
							}
						}
					}
					if (sprite.timer > 0) {
						sprite.step();
					}
					break;
				case 3:
					// JUMPING STATE
					if (sprite.timer == 1) {
						// Flag 8, the airborne landing check, joins the flags only on the frame
						// after takeoff.
						addFlags(sprite, 8);
					}
					if (sprite.timer > 0) {
						sprite.tickAnim();
					}
					// At the top of the jump the mode turns into falling.
					if (sprite.speedY >= 0)
						sprite.nextMode = 4;
					break;
				case 4:
					// FALLING STATE
					if (sprite.timer > 0) {
						sprite.tickAnim();
					}
					break;
				case 6:
					// DEATH STATE
					sprite.step();
					// Once the body is 64 pixels below the level, the continue prompt opens with
					// 135 frames on its timer.
					if (sprite.y > (world.bottom + 64)) {
						nextState = CONTINUE_PROMPT;
						continueTimer = 135;
					}
					break;
				case 8:
					sprite.step();
					break;
			}

			boolean facingMismatch = false;
			// facingMismatch is true when right is pressed while facing is 6, or left is pressed
			// while facing is 2.
			if (moveInput != 0 && (moveInput > 0 ? sprite.facing == 6 : sprite.facing == 2))
				facingMismatch = true;
			if (hasFlag(sprite, 64) && facingMismatch) {
				sprite.setFacing(2);
				direction = 0;
			}
			if (hasFlag(sprite, 128)) {
				if (facingMismatch)
					direction = 0;
				if (fighting) {
					// Fighting target speeds are 1792 when pushing forward, 1024 with no input and
					// 512 when pulling back. The speed moves toward the target by at most 384 per
					// frame; for example, going from 0 to 1792 gains 1536 in four frames and the
					// last 256 in the fifth.
					int targetSpeed = moveInput >= 0 &&
							direction >= 0 ? (moveInput <= 0 &&
							direction <= 0 ? 1024 : 1792) : 512;
					int diff = targetSpeed - sprite.speedX;
					if (diff != 0) {
						sprite.speedX += diff > 0 ? Math.min(diff, 384) : Math.max(diff, -384);
					}
				} else if (moveInput != 0 || direction != 0) {
					// isAirborne() is true when nothing was found below. That case gets the
					// smaller acceleration here and the milder friction below (90 instead of 80
					// percent per frame). Top speed is 1792, seven pixels per frame.
					sprite.speedX += facingSigned(isAirborne() ? 256 : 384);
					if (Math.abs(sprite.speedX) > 1792)
						setFacingSpeed(sprite, 1792);
				}
			}
			if (hasFlag(sprite, 2048)) {
				// For example, speed 1000 becomes 800 in one frame when ground was found below.
				sprite.speedX = sprite.speedX * (isAirborne() ? 90 : 80) / 100;
			}
			// Jump keys act only in modes with flag 16. Holding a key in 0xA also sets a
			// direction: -1 if key bit 2 was pressed this frame, otherwise 1.
			if (hasFlag(sprite, 16) && keyHeld(0x100E)) {
				sprite.nextMode = 3;
				if (keyHeld(0xA)) {
					direction = (byte) (keyPressed(2) ? -1 : 1);
				}
			}
			if (hasFlag(sprite, 12) &&
				(hasFlag(sprite, 4) ? isAirborne() : !isAirborne())) {
				// Flag 4 (grounded modes): when nothing is below, a move up to one tile minus a
				// pixel lower is tried at the current speed, and y is put back afterwards.
				// Standing still, or that move not reporting bit 1, starts a fall. Flag 8
				// (airborne modes): ground below while not rising starts running.
				if (hasFlag(sprite, 4)) {
					int originalY = sprite.fixY;
					if (sprite.speedX == 0 || !GameUtil.testBits(
							world.moveSprite(sprite, scratch, true, 0, (world.tileH - 1) << 8), 1))
						sprite.nextMode = 4;
					sprite.setFixed(sprite.fixX, originalY);
				} else if (sprite.speedY >= 0) {
					sprite.nextMode = 2;
				}
			}
			if (bossMode) {
				// In boss mode the player is kept in the run mode whenever there is ground below.
				if (!isAirborne()) {
					if (sprite.mode != 2)
						sprite.nextMode = 2;
				}
			}
		} while (sprite.nextMode != -1);
		canAct = true;
	}

	/**
	 * Player flag bits as this class tests them: 2 gravity, 4 grounded check, 8 airborne check, 16
	 * may jump, 64 may turn, 128 steering, 256 companion may fire, 512 hazard contact and 2048
	 * friction.
	 */
	private static void setFlags(Sprite sprite, int flags) {
		sprite.flagBits[0] = flags;
	}

	private static void addFlags(Sprite sprite, int flags) {
		sprite.flagBits[0] |= flags;
	}

	private static boolean hasFlag(Sprite sprite, int flag) {
		return GameUtil.testBits(sprite.flagBits[0], flag);
	}

	private final int facingSigned(int speed) {
		// Gives a speed the player's facing: positive for facing 2 and negated otherwise.
		return signedForFacing(player, speed);
	}

	private static int signedForFacing(Sprite sprite, int speed) {
		if (sprite.facing == 2)
			return speed;
		return -speed;
	}

	private static void setFacingSpeed(Sprite sprite, int speed) {
		if (sprite.facing == 2)
			sprite.speedX = speed;
		else
			sprite.speedX = -speed;
	}

	private final void spawnEffect(int kind, int x, int y, int facing, int extra) {
		// Effects are copies of template 30. updateSprites removes kind 30 sprites when their
		// animation ends. A non-positive extra leaves the template's extra byte as it is.
		Sprite effect = world.templates[30].copy();
		effect.setAnim(kind);
		effect.setPos(x, y);
		effect.setFacing(facing);
		if (extra > 0)
			effect.extra = (byte) extra;
		world.addSprite(effect);
	}

	private final void spawnAt(int kind, Sprite sprite, int point, int facing, int extra) {
		// A negative point spawns the effect at the sprite's origin; otherwise it spawns at that
		// animation point.
		if (point < 0)
			spawnEffect(kind, sprite.x, sprite.y, facing, extra);
		else
			spawnEffect(kind, sprite.x + sprite.anim.xAt(point),
				sprite.y + sprite.anim.yAt(point), facing, extra);
	}

	private final void spawnAtOffset(int kind, Sprite sprite, int point, int facing) {
		spawnAt(kind, sprite, point, facing, -1);
	}

	private final void addEnergy(int amount) {
		// Capped at 600, the bar's full value.
		if ((energy += amount) > 600)
			energy = 600;
	}

	private final void drainEnergy(int amount) {
		// While the timer is paused nothing is drained; otherwise energy never drops below 1 here.
		if (!timerPaused) {
			energy -= amount;
			if (energy < 1) {
				energy = 1;
			}
		}
	}

	private final void checkInteractions() {
		// Player contact is skipped during boss mode and while the hurt blink (blinkTimer) runs.
		// While invincible is set (a kind 8 sprite is active, see updateChaser), touching kinds 9
		// and 10 scores and removes them instead of hurting the player.
		if (!bossMode && hasFlag(player, 512) && blinkTimer == 0) {
			// Only the first overlapping item and the first overlapping enemy are handled per
			// frame, because each loop breaks after one.
			for (int i = world.groups[1].length; --i >= 0; ) {
				Sprite item = world.groups[1][i];
				if (!Level.overlaps(item, 1, player, 1, true))
					continue;
				// Kind 9 knocks the player back (mode 8) unless a knockback is already running.
				// Kind 10 hurts (mode 5).
				if (item.kind == 9) {
					if (invincible)
						item.nextMode = 1;
					else {
						if (player.mode != 8)
							player.nextMode = 8;
					}
					break;
				} else if (item.kind == 10) {
					if (invincible)
						item.nextMode = 1;
					else
						player.nextMode = 5;
					break;
				}
			}
			for (int i = world.groups[5].length; --i >= 0; ) {
				Sprite enemy = world.groups[5][i];
				if (!Level.overlaps(enemy, 1, player, 1, true))
					continue;
				// While fighting, contact damages the enemy instead: kind 28 only flinches, since
				// its hit count is handled below, and others die. The player is bounced back
				// unless invincible is set.
				if (fighting) {
					if (enemy.kind == 28)
						enemy.nextMode = 4;
					else
						enemy.nextMode = 5;
					if (!invincible && player.mode != 8) {
						player.nextMode = 8;
					}
				} else {
					// Touching kind 28 or 29 turns the player with setFacing(2) when facing is not
					// 2, before the hurt.
					if ((enemy.kind == 28 || enemy.kind == 29)
						&& player.facing != 2)
						player.setFacing(2);
					if (invincible) {
						enemy.nextMode = 5;
					} else
						player.nextMode = 5;
				}
				break;
			}
		}
		// Every shot checks items first and then enemies, so one shot can be marked in both loops.
		for (int i = world.groups[4].length; --i >= 0; ) {
			Sprite shot = world.groups[4][i];
			for (int j = world.groups[1].length; --j >= 0; ) {
				Sprite item = world.groups[1][j];
				if (!Level.overlaps(item, 1, shot, 1, true))
					continue;

				// Kind 9 deflects a kind 2 shot (mode 3) and is destroyed by any other shot. Kind
				// 10 falls only from weapon level 2, and the loop then goes on, so one shot can
				// clear several.
				if (item.kind == 9) {
					if (shot.kind == 2)
						shot.nextMode = 3;
					else {
						item.nextMode = 1;
						shot.nextMode = 2;
					}
					break;
				} else if (item.kind == 10 && weaponLevel >= 2) {
					item.nextMode = 1;
					shot.nextMode = 2;
					continue;
				} else if (item.kind != 5)
					continue;

				// Kind 5 blocks take hits only in mode 1, and their count starts at 2. The first
				// hit leaves 1 and advances the animation; the second opens the block (mode 4).
				shot.nextMode = 2;
				if (item.mode == 1) {
					item.bytes[0]--;
					if (item.bytes[0] == 1)
						item.tickAnim();
					else
						item.nextMode = 4;
				}
				break;
			}
			for (int j = world.groups[5].length; --j >= 0; ) {
				Sprite enemy = world.groups[5][j];
				if (Level.overlaps(enemy, 1, shot, 1, true)) {
					boolean hit = false;
					// Kind 27 deflects kind 2 shots. Kind 28 is hit only where the shot meets its
					// box 2; elsewhere on box 1 a kind 2 shot is deflected and other shots pass.
					if (enemy.kind == 27 && shot.kind == 2)
						shot.nextMode = 3;
					else if (enemy.kind == 28
						&& !Level.overlaps(shot, 1, enemy, 2, true)) {
						if (Level.overlaps(shot, 1, enemy, 1, true)
							&& shot.kind == 2)
							shot.nextMode = 3;
					} else
						hit = true;

					if (hit) {
						shot.nextMode = 2;
						// Enemies with a hit count flinch (mode 4) until it reaches 0; for
						// example, the boss's count of 10 takes ten hits. Enemies without one die
						// at once (mode 5).
						if (enemy.bytes.length != 0) {
							if (--enemy.bytes[0] > 0) {
								enemy.nextMode = 4;
								break;
							}
						}
						enemy.nextMode = 5;
					}
					break;
				}
			}
		}
	}

	private final void updateSprites() {
		Sprite item = null;
		Sprite despawn = null;
		// Groups run from 9 down to 0, and each from its last sprite, so removing the current
		// sprite leaves those still to visit in place. Contacts are resolved only after every
		// sprite has moved.
		for (int i = 9; i >= 0; i--) {
			Sprite[] sprites = world.groups[i];
			for (int j = sprites.length - 1; j >= 0; j--) {
				item = sprites[j];
				switch (item.kind) {
					case 0:
						stepPlayer(item);
						break;
					case 1:
						stepCompanion(item);
						break;
					case 3: case 2:  case 4:
						updateDropper(item, j);
						break;
                   case 5:
						updateBlock(item, j);
						break;
					case 6:
						updateBouncer(item, j);
						break;
					case 7:
						updateTrigger(item, j);
						break;
					case 8:
						updateChaser(item, j);
						break;
					// Kind 10 animates and then falls through to the kind 9 pickup. Once
					// checkInteractions marks it collected (nextMode 1), it gives 500 points (kind
					// 9 gives 100), is removed and leaves effect 0 at its point 2.
					case 10:
						item.step();
					case 9:
						if (item.nextMode == 1) {
							showFloatingScore(item,
									item.kind == 10 ? 500 : 100
							);
							world.removeSprite(item.group, j);
							spawnAtOffset(0, item, 2, 0);
						}
						break;
					case 11:
						updateSpring(item);
						break;
					case 12:
						case 13: case 14:
						updatePlatform(item, j);
						break;
					case 15:
						updateMarker(item, j);
						break;
					case 16:
						updateFlyer(item, j);
						break;
					case 17:
						updateParticles(item, j);
						break;
					case 18:
						updateWalkerA(item, j);
						break;
					case 19:
						updateWalkerB(item, j);
						break;
					case 20:
						updateShooter(item, j);
						break;
					case 21:
						updateBullet(item);
						break;
					case 22:
						updateFaller(item, j);
						break;
					case 23:
						updateHopper(item, j);
						break;
					case 24:
						updateSwinger(item, j);
						break;
					case 25:
						updateWalker(item, j);
						break;
					case 26:
						updateBird(item, j);
						break;
					case 27:
						updateCart(item, j);
						break;
					case 28:
						updateBoss(item, j);
						break;
					case 29:
						updateSwoop(item, j);
						break;
					case 30:
						if (item.tickAnim())
							world.removeSprite(item.group, j);
						break;
				}
			}
		}
		checkInteractions();
	}

	private static boolean consumeNextState(Sprite sprite) {
		// Applies a queued mode: it copies the mode, clears the queue and restarts the mode timer.
		// The result is true when the new mode's entry block should run.
		if (sprite.nextMode != -1) {
			sprite.mode = sprite.nextMode;
			sprite.nextMode = -1;
			sprite.timer = 0;
			return true;
		}
		return false;
	}

	private final void updateMarker(Sprite item, int index) {
		// Flag bit 128 picks the marker type: a talk marker or a checkpoint.
		item.timer++;
		do {
			if (consumeNextState(item)) {
				switch (item.mode) {
					case 0:
						if (GameUtil.testBits(item.flags, 128)) {
							// A talk marker in a level already passed (byte 38 above this level)
							// is removed and its cell retired, so its talk plays only on the first
							// visit.
							if (GameCanvas.getSecondByte(38) > level) {
								world.removeSprite(item.group, index);
								world.retireCell(item.tileX, item.tileY);
								break;
							}
							item.nextMode = 2;
							item.setAnim(1);
						} else {
							// A checkpoint shows the frame given by the low seven bits of its
							// flags.
							item.animFrame = GameUtil.bits(
								item.flags, 0x7F, 0
							);
							item.nextMode = 1;
						}
						break;
				}
			}
			switch (item.mode) {
				case 1:
					if (player.x > item.x) {
						// A checkpoint one tile past this marker. Respawns through phase 4 return
						// here with bonusFound and score as they were when it was passed. Mode -1
						// makes it fire once.
						saveCheckpoint(
							item.x + world.tileW,
							item.y
						);
						item.mode = -1;
					}
					break;
				case 2:
					if (Level.overlaps(item, 0, player, 0, false)) {
						// Touching a talk marker queues its talk entry from the low seven bits of
						// its flags, and update starts phase 3 from talkIndex.
						talker = item;
						talkIndex = (byte) GameUtil.bits(
							item.flags, 0x7F, 0
						);
						world.retireCell(item.tileX, item.tileY);
						item.mode = -1;
					}
					break;
			}
		} while (item.nextMode != -1);
	}

	private final void updateSpring(Sprite item) {
		item.timer++;
		do {
			if (consumeNextState(item)) {
				switch (item.mode) {
					case 0:
						item.setAnim(0);
						break;
					case 1:
						item.setAnim(1);
						break;
				}
			}
			switch (item.mode) {
				case 0:
					// Mode 0 arms when the player is falling, or on the first frame of a jump, and
					// the player's bottom pixel lies within the rows of box 1. Vertical speed is
					// zeroed for that frame.
					int playerBottom = player.y + player.anim.bottomAt(0) - 1;
					if ((player.speedY >= 0 ||
						(player.mode == 3 && player.timer == 0)) &&
						Level.overlaps(item, 1, player, 0, false) &&
						playerBottom >= item.y + item.anim.yAt(1) &&
						playerBottom < item.y + item.anim.bottomAt(1)) {
						player.speedY = 0;
						item.nextMode = 1;
					}
					break;
				case 1:
					playerBottom = player.y + player.anim.bottomAt(0) - 1;
					if (Level.overlaps(item, 1, player, 0, false) &&
						playerBottom >= item.y + item.anim.yAt(1) &&
						playerBottom < item.y + item.anim.bottomAt(1)) {
						// Mode 1 launches the player at -6400, twenty-five pixels per frame, if
						// the player is still on the spring, and then always rearms. The return
						// keeps mode 0's check from running again in the same call.
						player.speedY = -6400;
						player.nextMode = 4;
					}
					item.nextMode = 0;
					return;
			}
		} while (item.nextMode != -1);
	}

	private final void updateBlock(Sprite item, int index) {
		item.timer++;
		// The move runs before the mode switch, and its result is what mode 3 reads as contact.
		int moved = world.moveSprite(item, scratch, true);
		do {
			if (consumeNextState(item)) {
				switch (item.mode) {
					case 0:
						item.bytes[0] = 2;
						// Flag bit 128 makes a hidden block (mode 2). The bit is then cleared, and
						// the low bits choose the drop in mode 4.
						if (GameUtil.testBits(item.flags, 128)) {
							item.nextMode = 2;
						} else
							item.nextMode = 1;
						item.flags &= 0x7F;
						break;
					case 2:
						item.setAnim(1);
						break;
					case 3:
						item.setAnimAt(2, item.animFrame);
						// A touched block is thrown up at twelve pixels per frame with the
						// player's horizontal speed, and it bursts on the next contact.
						item.speedX = player.speedX;
						item.speedY = -3072;
						break;
					case 4:
						Sprite effect;
						// Drop table: flags 2 gives template 8. Otherwise weapon level 0 gives
						// template 2, and level 1 with flags 0 gives template 3. In the remaining
						// cases, flags 1 when not fighting gives template 4, and everything else
						// gives a template 6 copy with flag 0x80, pose 1 and mode 1 queued.
						if (item.flags == 2) {
							effect = world.templates[8].copy();
							effect.setPos(item.x, item.y);
						} else {
							if (weaponLevel != 0 &&
								(item.flags != 0 || weaponLevel >= 2)) {
								if (!fighting && item.flags == 1)
									effect = world.templates[4].copy();
								else {
									effect = world.templates[6].copy();
									effect.flags = (byte) 0x80;
									effect.pose = 1;
									effect.nextMode = 1;
								}
							} else
								effect = world.templates[2 + weaponLevel].copy();
							effect.setPos(item.x, item.y - 10);
						}
						world.addSprite(effect);
						world.removeSprite(item.group, index);
						break;
					case 5:
						item.setAnim(0);
						break;
				}
			}
			switch (item.mode) {
				case 1:
					if (Level.overlaps(item, 0, player, 0, false))
						item.nextMode = 3;
					break;
				case 3:
					item.speedY += 0x1C0;
					if (moved != 0) {
						item.nextMode = 4;
						return;
					}
					break;
				case 2:
					// A hidden block is revealed (mode 5) when the player touches it while moving
					// up. It becomes a normal block once it no longer overlaps the player's box 1.
					if (player.speedY < 0 &&
						Level.overlaps(item, 0, player, 0, false))
						item.nextMode = 5;
					break;
				case 5:
					if (!Level.overlaps(item, 0, player, 1, false))
						item.nextMode = 1;
					break;
			}
		} while (item.nextMode != -1);
	}

	private final void updateTrigger(Sprite item, int index) {
		// Touching it scores 1000 and sets bonusFound, which the tally turns into 1000 more
		// points. A checkpoint taken after this keeps the flag.
		if (Level.overlaps(item, 0, player, 0, false)) {
			world.removeSprite(item.group, index);
			showFloatingScore(item, 1000);
			bonusFound = true;
		}
	}

	private final void updateBouncer(Sprite item, int index) {
		item.timer++;
		do {
			if (consumeNextState(item)) {
				switch (item.mode) {
					case 0:
						// Starts hidden. Flag 128 picks pose 1; otherwise a random frame of
						// animation 0 is shown.
						if (GameUtil.testBits(item.flags, 128))
							item.pose = 1;
						else
							item.animFrame = GameUtil.randomInt(
								0, item.animations[0].length - 1
							);
						item.visible = false;
						break;
					case 1:
						item.visible = true;
						break;
				}
			}
			switch (item.mode) {
				case 0:
					// Appears once the player is within 64 pixels to its left, or past it.
					if (player.x >= item.x - 64) {
						item.nextMode = 1;
					}
					break;
				case 1:
					// Stays 60 frames and blinks from frame 30 on.
					if (item.timer >= 60) {
						world.removeSprite(item.group, index);
						break;
					} else if (item.timer >= 30)
						item.visible = !item.visible;

					if (Level.overlaps(item, 0, player, 0, false)) {
						world.removeSprite(item.group, index);
						// Flag 128 refills energy fully and scores 100. Other bouncers add 60
						// energy, a tenth of the bar, and score 50 for flags 0 or 100 otherwise.
						if (GameUtil.testBits(item.flags, 128)) {
							showFloatingScore(item, 100);
							addEnergy(600);
						} else {
							showFloatingScore(item,
								item.flags == 0 ? 50 : 100
							);
							addEnergy(60);
						}
					}
					break;
			}
		} while (item.nextMode != -1);
	}

	private final void updateDropper(Sprite item, int index) {
		item.timer++;
		// The move runs before the mode logic, and shots in mode 1 read its result as contact.
		int bounced = world.moveSprite(item, scratch, true, true, true);
		do {
			if (consumeNextState(item)) {
				switch (item.mode) {
					case 1:
						// Mode 1 is a shot travelling along the facing at twelve pixels per frame.
						item.setAnim(1);
						setFacingSpeed(item, 3072);
						break;
					case 2:
						// Shots live in group 4, so removal uses that group.
						world.removeSprite(4, index);
						break;
					case 3:
						item.setAnim(0);
						item.setFacing(2);
						item.speedX = -item.speedX;
						break;
				}
			}
			switch (item.mode) {
				case 0:
					if (Level.overlaps(item, 0, player, 0, false)) {
						switch (item.kind) {
							// Pickups: kind 2 raises the weapon to at least 1 and kind 3 to at
							// least 2. Kind 4 starts fighting and puts the player in the run mode.
							case 2:
								if (weaponLevel < 1)
									weaponLevel = 1;
								break;
							case 3:
								if (weaponLevel < 2)
									weaponLevel = 2;
								break;
							case 4:
								fighting = true;
								player.nextMode = 2;
								break;
						}
						world.removeSprite(item.group, index);
					}
					break;
				// Shots fly at twelve pixels per frame with gravity 0xE0. They are removed when
				// inView clears or the move reports contact.
				case 1:
					item.speedY += 0xE0;
					if (item.timer > 0)
						item.step();
					if (!item.inView || bounced != 0) {
						item.nextMode = 2;
						return;
					}
					break;
				case 3:
					// A deflected shot turns, reverses its speed and falls until it leaves the
					// view.
					item.speedY += 0x1C0;
					if (!item.inView)
						world.removeSprite(4, index);
					else
						break;
			}
		} while (item.nextMode != -1);
	}

	private static void resetMotion(Sprite item, int pose) {
		// Start of a death hop: five pixels per frame up, no horizontal motion and the given pose.
		// handleHit then adds gravity each frame until the sprite leaves the view.
		item.speedY = -1280;
		item.speedX = 0;
		item.setAnim(pose);
	}

	private final boolean handleHit(Sprite sprite, int index) {
		// The result tells the caller that the sprite has been removed.
		sprite.speedY += 0x1C0;
		if (!sprite.inView) {
			world.removeSprite(sprite.group, index);
			return true;
		}
		return false;
	}

	private final void updateFlyer(Sprite sprite, int index) {
		sprite.timer++;
		do {
			if (consumeNextState(sprite)) {
				switch (sprite.mode) {
					case 0:
						sprite.nextMode = 2;
						break;
					case 5:
						showFloatingScore(sprite, 20);
						resetMotion(sprite, 1);
						break;
				}
			}
			switch (sprite.mode) {
				case 2:
					// A 60-frame cycle: on frame 52 it advances one animation frame and gets speed
					// 256 along its facing for that frame only. At 60 the animation and the timer
					// restart.
					if (sprite.timer == 52) {
						sprite.tickAnim();
						setFacingSpeed(sprite, 256);
					} else
						sprite.speedX = 0;
					if (sprite.timer == 60) {
						sprite.animFrame = 0;
						sprite.timer = 0;
					}
					break;
				case 5:
					handleHit(sprite, index);
					break;
			}
		} while (sprite.nextMode != -1);
		sprite.move();
	}

	private final void updateParticles(Sprite particle, int index) {
		particle.timer++;
		do {
			if (consumeNextState(particle)) {
				switch (particle.mode) {
					case 0:
						particle.nextMode = 2;
						// On its first update the spawner queues mode 2 for itself and adds n
						// copies, with n taken from flag bits 5 to 7. Each copy is put straight
						// into mode 2, skipping the entry block, so its speed is set here. Its
						// timer is offset by 30 × n × (flag bits 0 to 2) / 8 - 1 to stagger the
						// wave; for example, n 2 and bits 4 give 14.
						for (int count = GameUtil.bits(particle.flags, 0xE0, 5);
								count > 0;
								count--
						) {
							Sprite clone = particle.copy();
							clone.tileX = particle.tileX;
							clone.tileY = particle.tileY;
							clone.setSpeed(
								((count << 5) << 8), 0
							);
							clone.timer
								= (30 * count * GameUtil.bits(
									particle.flags, 7, 0
								)) / 8 - 1;
							clone.nextMode = -1;
							clone.mode = 2;
							clone.speedX = -512;
							world.addSprite(clone);
						}
						return;
					case 2:
						particle.speedX = -512;
						break;
					case 5:
						showFloatingScore(particle, 50);
						resetMotion(particle, 1);
						break;
				}
			}
			switch (particle.mode) {
				case 2:
					particle.step();
					// Rides a wave around the top of its home row. The amplitude in pixels is 16 +
					// 16 × (flag bits 3 and 4) / 3, so 16, 21, 26 or 32, and the angle term grows
					// by 12 per frame of timer.
					particle.setFixed(
						particle.fixX,
						((particle.tileY * world.tileH) << 8)
							+ (16 + 16 * GameUtil.bits(particle.flags, 3 << 3, 3) / 3)
								* MathUtil.sin((360
								* (particle.timer % 360)) / 30 << 8)
					);
					break;
				case 5:
					handleHit(particle, index);
					break;
			}
		} while (particle.nextMode != -1);
		particle.move();
	}

	private final void updateWalkerA(Sprite sprite, int index) {
		sprite.timer++;
		do {
			if (consumeNextState(sprite)) {
				switch (sprite.mode) {
					case 0:
						sprite.nextMode = 1;
						break;
					case 2:
						sprite.setAnim(0);
						sprite.speedX = -2048;
						sprite.speedY = 0;
						break;
					case 3:
						sprite.setAnim(1);
						sprite.speedX = -256;
						sprite.speedY = 5120;
						break;
					case 5:
						showFloatingScore(sprite, 100);
						resetMotion(sprite, 2);
						break;
				}
			}
			switch (sprite.mode) {
				case 1:
					sprite.step();
					// Within 72 pixels horizontally it drops at twenty pixels per frame with a
					// slight left drift. Once level with the middle of the player, it dashes left
					// at eight pixels per frame.
					if (Math.abs(sprite.x - player.x) <= 72) {
						sprite.nextMode = 3;
					}
					break;
				case 2:
					sprite.step();
					break;
				case 3:
					if (sprite.y >= player.y + player.anim.yAt(0) +
						(player.anim.heightAt(0) >> 1)) {
						sprite.nextMode = 2;
					}
					break;
				case 5:
					handleHit(sprite, index);
					break;
			}
		} while (sprite.nextMode != -1);
		sprite.move();
	}

	private final void updateWalkerB(Sprite sprite, int index) {
		sprite.timer++;
		int moved = world.moveSprite(sprite, scratch, true);
		do {
			if (consumeNextState(sprite)) {
				switch (sprite.mode) {
					case 0:
						sprite.nextMode = 1;
						break;
					case 1:
						sprite.setAnim(0);
						sprite.speedX = 0;
						break;
					case 3:
						sprite.setAnim(1);
						sprite.speedX = -2048;
						sprite.speedY = -3072;
						break;
					case 5:
						showFloatingScore(sprite, 50);
						resetMotion(sprite, 2);
						break;
				}
			}
			switch (sprite.mode) {
				case 1:
					// Rests at least 15 frames, then leaps left and up when the player is within
					// 48 pixels. It lands when the move reports bit 1, and it rests again when the
					// landing animation ends.
					if (sprite.timer >= 15) {
						if (Math.abs(sprite.x - player.x) <= 48) {
							sprite.nextMode = 3;
							break;
						}
					}
					break;
				case 3:
					if (sprite.timer == 1
						|| (sprite.speedY >= 0 && sprite.animFrame < 2))
						sprite.tickAnim();
					if (GameUtil.testBits(moved, 1)) {
						if (sprite.tickAnim())
							sprite.nextMode = 1;
					}
					sprite.speedY += 0x1C0;
					break;
				case 5:
					handleHit(sprite, index);
					break;
			}
		} while (sprite.nextMode != -1);
	}

	private final void updateShooter(Sprite sprite, int index) {
		sprite.timer++;
		do {
			if (consumeNextState(sprite)) {
				switch (sprite.mode) {
					case 0:
						sprite.nextMode = 1;
						break;
					case 1:
						sprite.setAnim(0);
						sprite.speedX = 0;
						break;
					case 3:
						// The bullet leaves from point 2 aimed at the player's middle. atan2 gets
						// both differences in the same fixed-point scale, and cos and sin split a
						// speed of 1024, four pixels per frame.
						Sprite bullet = world.templates[21].copy();
						bullet.setPos( 
							sprite.x + sprite.anim.xAt(2),
							sprite.y + sprite.anim.yAt(2)
						);
						int angle = MathUtil.atan2(
							((player.y + player.anim.midYAt(0)) -
							(sprite.y + sprite.anim.yAt(2))) << 8, 
							player.fixX - sprite.fixX
						);
						bullet.speedX = MathUtil.scale(
							1024, MathUtil.cos(angle)
						);
						bullet.speedY = MathUtil.scale(
							1024, MathUtil.sin(angle)
						);
						world.addSprite(bullet);
						sprite.setAnim(1);
						break;
					case 5:
						showFloatingScore(sprite, 20);
						resetMotion(sprite, 2);
						break;
				}
			}
			switch (sprite.mode) {
				case 1:
					// Fires only at a player to its left within 100 pixels, at least 45 frames
					// after it last began resting. The firing pose holds for 8 frames.
					if (player.fixX < sprite.fixX && sprite.timer >= 45) {
						if (Math.abs(sprite.x - player.x) <= 100) {
							sprite.nextMode = 3;
						}
					}
					break;
				case 3:
					if (sprite.timer >= 8) {
						sprite.nextMode = 1;
					}
					break;
				case 5:
					handleHit(sprite, index);
					break;
			}
		} while (sprite.nextMode != -1);
		sprite.move();
	}

	private final void updateBullet(Sprite sprite) {
		sprite.timer++;
		// Bullets go straight to mode 3 and fly at their set speed. Leaving the view queues mode
		// 5, which adds 10 points and drops the sprite.
		do {
			if (consumeNextState(sprite)) {
				switch (sprite.mode) {
					case 0:
						sprite.nextMode = 3;
						break;
					case 5:
						showFloatingScore(sprite, 10);
						world.dropSprite(sprite);
						break;
				}
			}
			switch (sprite.mode) {
				case 3:
					if (!sprite.inView)
						sprite.nextMode = 5;
					break;
			}
		} while (sprite.nextMode != -1);
		sprite.move();
	}

	private final void updateFaller(Sprite sprite, int index) {
		sprite.timer++;
		do {
			if (consumeNextState(sprite)) {
				switch (sprite.mode) {
					// Waits on the bottom of the level for 30 frames, then jumps at twenty-five
					// pixels per frame. Pose 1 shows from the top of the arc, and it rests again
					// once it is 16 pixels below the bottom.
					case 0:
						sprite.nextMode = 1;
						sprite.setPos(sprite.x, world.bottom - (sprite.height));
						break;
					case 1:
						sprite.setAnim(0);
						sprite.setPos(sprite.x, world.bottom - (sprite.height));
						sprite.speedY = 0;
						break;
					case 3:
						sprite.speedY = -6400;
						break;
					case 5:
						showFloatingScore(sprite, 100);
						resetMotion(sprite, 2);
						break;
				}
			}
			switch (sprite.mode) {
				case 1:
					if (sprite.timer >= 30) {
						sprite.nextMode = 3;
					}
					break;
				case 3:
					sprite.speedY += 0x1C0;
					if (sprite.speedY >= 0 && sprite.pose != 1)
						sprite.setAnim(1);
					else
						sprite.tickAnim();
					if (sprite.speedY > 0 && sprite.y >= world.bottom + 16) {
						sprite.nextMode = 1;
					}
					break;
				case 5:
					handleHit(sprite, index);
					break;
			}
		} while (sprite.nextMode != -1);
		sprite.move();
	}

	private final void updateHopper(Sprite sprite, int index) {
		sprite.timer++;
		do {
			if (consumeNextState(sprite)) {
				switch (sprite.mode) {
					case 0:
						sprite.nextMode = 1;
						sprite.setPos(sprite.x, world.bottom - sprite.height);
						break;
					case 1:
						sprite.setPos(sprite.x, world.bottom - sprite.height);
						sprite.speedY = 0;
						break;
					case 3:
						sprite.speedX = -2048;
						sprite.speedY = -5632;
						break;
					case 5:
						showFloatingScore(sprite, 100);
						resetMotion(sprite, 1);
						break;
				}
			}
			switch (sprite.mode) {
				case 1:
					// When the player is within 120 pixels it leaps left once, eight pixels per
					// frame across and twenty-two up. It is removed after falling 16 pixels past
					// the bottom.
					if (Math.abs(sprite.x - player.x) <= 120) {
						sprite.nextMode = 3;
					}
					break;
				case 3:
					sprite.speedY += 0x1C0;
					if (sprite.speedY > 0 && sprite.y >= world.bottom + 16) {
						world.removeSprite(sprite.group, index);
					}
					break;
				case 5:
					handleHit(sprite, index);
					break;
			}
		} while (sprite.nextMode != -1);
		sprite.move();
	}

	private final void updateSwinger(Sprite sprite, int index) {
		sprite.timer++;
		do {
			if (consumeNextState(sprite)) {
				switch (sprite.mode) {
					case 0:
						sprite.nextMode = 2;
						return;
					case 1:
						sprite.speedY = 0;
						break;
					case 2:
						// Moves vertically between its home row and a row the low six flag bits
						// away, up with flag 64 and down without. The entry picks the direction at
						// two pixels per frame from whether the sprite is still in its home row.
						int tileY = (sprite.y)
							/ world.tileH;
						if (GameUtil.testBits(sprite.flags, 64)) {
							sprite.speedY = (tileY == sprite.tileY) ? -512 : 512;
						} else {
							sprite.speedY = (tileY != sprite.tileY) ? -512 : 512;
						}
						break;
					case 5:
						showFloatingScore(sprite, 10);
						resetMotion(sprite, 1);
						break;
				}
			}
			switch (sprite.mode) {
				case 1:
					if (sprite.timer > 15) {
						if (!GameUtil.testBits(sprite.flags, 128)) {
							sprite.nextMode = 2;
						}
					}
					break;
				case 2:
					// Targets are row bottoms. For example, with home row 5, range 3, flag 64 and
					// 16-pixel tiles, moving up aims at row 2, whose bottom is 48. On arrival it
					// snaps into place and rests 15 frames, or for good when flag 128 is set.
					int targetY;
					if (GameUtil.testBits(sprite.flags, 64) && sprite.speedY < 0) {
						targetY = sprite.tileY - GameUtil.bits(sprite.flags, 63, 0);
					} else if (!GameUtil.testBits(sprite.flags, 64) && sprite.speedY > 0) {
						targetY = sprite.tileY + GameUtil.bits(sprite.flags, 63, 0);
					} else {
						targetY = sprite.tileY;
					}
					targetY = (targetY + 1) * world.tileH;
					if (sprite.speedY < 0 ? (
						sprite.y + sprite.anim.bottomAt(0)) <= targetY :
						sprite.y + sprite.anim.bottomAt(0) >= targetY
					) {
						sprite.setPos(sprite.x, targetY - sprite.anim.bottomAt(0));
						sprite.nextMode = 1;
					}
					break;
				case 5:
					handleHit(sprite, index);
					break;
			}
		} while (sprite.nextMode != -1);
		sprite.move();
	}

	private final void updateWalker(Sprite sprite, int index) {
		// Alternates 30 frames of rest with one play of animation 1.
		sprite.timer++;
		do {
			if (consumeNextState(sprite)) {
				switch (sprite.mode) {
					case 0:
						sprite.nextMode = 1;
						return;
					case 1:
						sprite.setAnim(0);
						break;
					case 3:
						sprite.setAnim(1);
						break;
					case 5:
						showFloatingScore(sprite, 50);
						resetMotion(sprite, 2);
						break;
				}
			}
			switch (sprite.mode) {
				case 1:
					if (sprite.timer >= 30) {
						sprite.nextMode = 3;
					}
					break;
				case 3:
					if (sprite.timer > 0 && sprite.tickAnim()) {
						sprite.nextMode = 1;
					}
					break;
				case 5:
					handleHit(sprite, index);
					break;
			}
		} while (sprite.nextMode != -1);
		sprite.move();
	}

	private final void updateBird(Sprite sprite, int index) {
		sprite.timer++;
		do {
			if (consumeNextState(sprite)) {
				switch (sprite.mode) {
					case 0:
						// The bird placed in the layout is a spawner. Its hit count of 2 is copied
						// into the single bird it sends when the player passes it, and it then
						// goes inert (mode -1).
						sprite.bytes[0] = 2;
						break;
					case 4:
						sprite.speedX = 0;
						sprite.setAnim(2);
						break;
					case 5:
						showFloatingScore(sprite, 200);
						resetMotion(sprite, 3);
						break;
				}
			}
			switch (sprite.mode) {
				case 0:
					if (player.x > sprite.x) {
						Sprite bird = sprite.copy();
						bird.nextMode = 1;
						bird.speedX = 2560;
						world.addSprite(bird);
						sprite.mode = -1;
					}
					break;
				case 1:
					if (sprite.timer >= 15) {
						// After 15 frames the bird is put at the camera's left edge at y 0 and
						// moved down by the level bottom to land. It then runs right at ten pixels
						// per frame under gravity.
						sprite.setPos(world.camera.left - sprite.boundsWidth(), 0);
						sprite.speedX = 0;
						sprite.speedY = (world.bottom << 8);
						sprite.setAnim(1);
						world.moveSprite(sprite, scratch, true);
						sprite.speedX = 2560;
						sprite.nextMode = 3;
					}
					break;
				case 3:
					sprite.speedY += 0x1C0;
					sprite.step();
					world.moveSprite(sprite, scratch, false, true, false);
					break;
				case 4:
					if (sprite.timer >= 8)
						sprite.nextMode = 3;
					break;
				case 5:
					handleHit(sprite, index);
					sprite.move();
					break;
			}
		} while (sprite.nextMode != -1);
	}

	private final void updateCart(Sprite sprite, int index) {
		sprite.timer++;
		do {
			if (consumeNextState(sprite)) {
				switch (sprite.mode) {
					case 0:
						sprite.setAnim(1);
						sprite.visible = false;
						break;
					case 3:
						sprite.speedX = -1536;
						break;
					case 5:
						showFloatingScore(sprite, 50);
						resetMotion(sprite, 1);
						break;
				}
			}
			switch (sprite.mode) {
				case 0:
					// A hidden spawner. While the player is left of it, every 30 frames it drops a
					// visible cart onto the ground just past the view's right edge, running left
					// at six pixels per frame. Once the player passes it, spawning stops.
					if (player.x > sprite.x) {
						sprite.mode = -1;
					} else if (sprite.timer >= 30) {
						Sprite cart = sprite.copy();
						cart.visible = true;
						cart.nextMode = 3;
						cart.setPos(
							world.camera.left + world.camera.viewWidth + cart.boundsWidth(),
							0
						);
						cart.speedY = (world.bottom << 8);
						cart.setAnim(0);
						world.moveSprite(cart, scratch, true);
						world.addSprite(cart);
						sprite.timer = 0;
					}
					break;
				case 3:
					sprite.speedY += 0x1C0;
					sprite.step();
					world.moveSprite(sprite, scratch, false, true, false);
					break;
				case 5:
					handleHit(sprite, index);
					sprite.move();
					break;
			}
		} while (sprite.nextMode != -1);
	}

	private final void updateBoss(Sprite sprite, int index) {
		sprite.timer++;
		do {
			if (consumeNextState(sprite)) {
				switch (sprite.mode) {
					case 0:
						// flags holds the walking direction, -1 or 1, and bytes[0] holds the hit
						// count of 10.
						sprite.flags = -1;
						sprite.bytes[0] = 10;
						break;
					case 1:
						sprite.setAnim(0);
						sprite.speedX = 0;
						break;
					case 2:
						sprite.setAnim(0);
						sprite.speedX = sprite.flags * 256;
						break;
					case 3:
						sprite.setAnim(1);
						sprite.speedX = 0;
						break;
					case 4:
						sprite.setAnim(2);
						sprite.speedX = 0;
						break;
					case 5:
						showFloatingScore(sprite, 1000);
						resetMotion(sprite, 3);
						break;
				}
			}
			switch (sprite.mode) {
				case 0:
					// Waking when it first comes into view also pauses the energy timer until
					// resetStats clears the pause.
					if (sprite.inView) {
						timerPaused = true;
						sprite.nextMode = 2;
					}
					break;
				case 1:
					// Paces between 48 pixels from the view's left edge and 16 from its right edge
					// at one pixel per frame, pausing 15 frames at each turn.
					if (sprite.timer >= 15) {
						if (sprite.x <= world.camera.left + 48) {
							sprite.flags = 1;
						} else {
							sprite.flags = -1;
						}
						sprite.nextMode = 2;
					}
					break;
				case 2:
					sprite.step();
					if (sprite.flags > 0) {
						if (sprite.x >= (world.camera.left + world.camera.viewWidth) - 16) {
							sprite.nextMode = 1;
							break;
						}
					} else if (sprite.x <= world.camera.left + 48) {
						sprite.nextMode = 1;
						break;
					}
					world.moveSprite(sprite, scratch, false, true, false);
					break;
				case 3:
					// The shot: wind-up frames until timer 8, when a template 29 copy leaves from
					// point 3. Walking resumes at 16.
					if (sprite.timer < 8) {
						sprite.setFrameRange(0, 1);
					} else if (sprite.timer == 8) {
						sprite.animFrame = 2;
						Sprite shot = world.templates[29].copy();
						shot.setPos(
							sprite.x + sprite.anim.xAt(3),
							sprite.y + sprite.anim.yAt(3)
						);
						world.addSprite(shot);
					} else if (sprite.timer >= 16) {
						sprite.nextMode = 2;
					}
					break;
				case 4:
					sprite.step();
					if (sprite.timer >= 4)
						sprite.nextMode = 2;
					break;
				// Removal after the death hop sets bossMode, which hands the player to the
				// automatic run to the level end in stepPlayer.
				case 5:
					if (handleHit(sprite, index))
						bossMode = true;
					else
						sprite.move();
					break;
			}
		} while (sprite.nextMode != -1);
		// While pacing, flagBits[0] serves as a fire counter: the boss fires on the 61st frame
		// counted, and the counter restarts.
		if (sprite.mode == 1 || sprite.mode == 2)
			if (sprite.flagBits[0]++ >= 60) {
				sprite.nextMode = 3;
				sprite.flagBits[0] = 0;
			}
	}

	private final void updateSwoop(Sprite sprite, int index) {
		sprite.timer++;
		do {
			if (consumeNextState(sprite)) {
				switch (sprite.mode) {
					case 0:
						// Aims a lob at the player. With launch speed 3840 and gravity 448 (0x1C0,
						// added by handleHit), the terms follow t = (v + √(v² + 2g·dy)) / g for
						// the frames needed to come back down to the player's height. The
						// horizontal speed spreads the gap, taken as at least 64 pixels, over t. A
						// target out of reach, or t ≤ 0, falls back to eight pixels per frame.
						int deltaY = MathUtil.scale(-3840, -3840)
							+ 896 * (player.y + player.anim.yAt(0) - sprite.y);
						if (deltaY < 0) {
							sprite.speedX = -2048;
						} else {
							int time = MathUtil.toWhole(MathUtil.divRound(
								3840 + MathUtil.sqrtOf(deltaY), 448));
							if (time <= 0) {
								sprite.speedX = -2048;
							} else {
								sprite.speedX = -(Math.max(256 << 6,
										Math.abs(sprite.fixX - player.fixX))
										/ time);
							}
						}
						sprite.speedY = -3840;
						sprite.nextMode = 3;
						break;
					case 5:
						// A hit removes it at once, with no score.
						world.removeSprite(sprite.group, index);
						break;
				}
			}
			switch (sprite.mode) {
				case 3:
					handleHit(sprite, index);
					sprite.move();
					sprite.step();
					break;
			}
		} while (sprite.nextMode != -1);
	}

	private final void updateChaser(Sprite sprite, int index) {
		sprite.timer++;
		do {
			if (consumeNextState(sprite)) {
				switch (sprite.mode) {
					case 0:
						// Entering mode 0 grants invincible. Mode 1 takes it away and flies the
						// sprite off up and to the left at eight pixels per frame until it leaves
						// the view.
						invincible = true;
						break;
					case 1:
						invincible = false;
						sprite.speedX = -2048;
						sprite.speedY = -2048;
						break;
				}
			}
			switch (sprite.mode) {
				case 0:
					if (sprite.timer < 150 && player.mode != 6) {
						if (sprite.facing != player.facing)
							sprite.setFacing(2);
						// Homes on the player's point 2 at half the remaining gap per frame,
						// closing a one-pixel gap fully. Speed is capped at eight pixels per frame
						// on each axis, e.g. 10 pixels away moves 5. After 150 frames, or once the
						// player dies, it flies off and invincible is cleared.
						int px = player.x + player.anim.xAt(2) - sprite.x;
						int py = player.y + player.anim.yAt(2) - sprite.y;
						if (px != 0)
							px = GameUtil.clamp(
									(px / Math.min(Math.abs(px), 2)) << 8,
									-2048, 2048);
						if (py != 0)
							py = GameUtil.clamp(
									(py / Math.min(Math.abs(py), 2)) << 8,
									-2048, 2048);
						sprite.setSpeed(px, py);
					} else {
						sprite.nextMode = 1;
					}
					break;
				case 1:
					sprite.move();
					if (!sprite.inView) {
						world.removeSprite(sprite.group, index);
					}
					break;
			}
		} while (sprite.nextMode != -1);
		sprite.step();
	}

	/**
	 * 移动平台并带动站在其上的角色
	 */
	private final void checkPlayerStand(Sprite platform, Sprite rider) {
		int itemOldX = platform.x;
		int itemOldY = platform.y;
		// The platform's whole-pixel position after this frame's move. The rider is carried by
		// these whole-pixel deltas.
		int itemNewX = MathUtil.toWhole(platform.fixX + platform.speedX);
		int itemNewY = MathUtil.toWhole(platform.fixY + platform.speedY);
		int platformTop = platform.y + platform.anim.yAt(0);
		int riderBottom = rider.y + rider.anim.bottomAt(0) - 1;

		// Riding means the rider's bottom row is exactly one pixel above the platform's top. The
		// platform then moves, and the rider is moved through the level by the same delta.
		if (Level.overlaps(rider, 0, platform, 1, true)
			&& riderBottom == platformTop - 1) {
			platform.move();
			world.moveSprite(rider, scratch, false, (itemNewX - itemOldX) << 8, (itemNewY - itemOldY) << 8);
		} else {
			// When not riding, only a rising platform matters. After it moves, a rider whose
			// bottom is above the old top and who now overlaps it is pushed up to stand on the new
			// top.
			if (itemNewY >= itemOldY)
				return;
			platform.move();
			if (platformTop > riderBottom
				&& Level.overlaps(platform, 0, rider, 0, true)) {
				world.moveSprite(rider, scratch, false, 0, ((itemNewY + platform.anim.yAt(0) - 1) - riderBottom) << 8);
			}
		}
		// The platform's move is undone because updatePlatform calls move() right after this, so
		// the platform moves once per frame either way. A platform that is not rising returns
		// early without moving.
		platform.setFixed(platform.fixX - platform.speedX, platform.fixY - platform.speedY);
	}

	private final void updatePlatform(Sprite sprite, int index) {
		sprite.timer++;
		// Carrying is checked only while the platform is in view and the player is alive.
		// groups[3][0] is then put back on the player's position.
		if (sprite.inView && player.mode != 6) {
			checkPlayerStand(sprite, player);
			world.groups[3][0].setPos(player.x, player.y);
		}
		sprite.move();
		do {
			if (sprite.nextMode != -1) {
				sprite.mode = sprite.nextMode;
				sprite.nextMode = -1;
				sprite.timer = 0;
				switch (sprite.mode) {
					case 0:
						// The type comes from flag bits 0 to 3, and type 0 is a plain platform.
						// bytes[0] picks the path: types 3, 5 and 8 get 3; 4, 6 and 9 get 4; 1 and
						// 7 get 1; 2 gets 2. Types 1 to 4 start moving (mode 2), 7 to 10 wait for
						// a rider (mode 1), and 5 and 6 are parked at y 0x7FFF as spawners in mode
						// 0. shorts[0] takes the range from bits 4 to 7.
						int type = GameUtil.bits(sprite.flags, 15, 0);
						if (type == 0) {
							sprite.mode = -1;
							break;
						}
						int typeBit = 1 << type;
						if (GameUtil.testBits(typeBit, 0x128)) {
							sprite.bytes[0] = 3;
						} else if (GameUtil.testBits(typeBit, 0x250)) {
							sprite.bytes[0] = 4;
						} else if (GameUtil.testBits(typeBit, 0x82)) {
							sprite.bytes[0] = 1;
						} else if (GameUtil.testBits(typeBit, 0x4)) {
							sprite.bytes[0] = 2;
						}
						if (GameUtil.testBits(typeBit, 0x1E)) { // 2 + 4 + 8 + 16
							sprite.nextMode = 2;
						} else if (GameUtil.testBits(typeBit, 0x780)) { // 128 + 256 + 512 + 1024
							sprite.nextMode = 1;
						}
						if (GameUtil.testBits(typeBit, 0x60)) {
							sprite.setPos(sprite.x, 0x7FFF);
						}
						sprite.shorts[0] = (short) GameUtil.bits(sprite.flags, 0xF << 4, 4);
						break;
					case 2:
						sprite.speedX = 0;
						sprite.speedY = 0;
						break;
					case 3:
						// Paths 1 and 2 are horizontal, 3 and 4 vertical. When the platform is in
						// its home tile, a leg heads out by the range in tiles (right for 1, left
						// for 2, down for 3, up for 4); otherwise it heads back home. flagBits[0]
						// holds the ±128 acceleration. For example, home tile 10, range 3,
						// 16-pixel tiles and path 1 at home give a target x of 13 × 16 + 8 = 216.
						int pathBit = 1 << sprite.bytes[0];
						if (GameUtil.testBits(pathBit, 0x6)) { // 2 + 4
							int tile = sprite.x / world.tileW;
							sprite.flagBits[0] = (GameUtil.testBits(pathBit, 0x4) ?
								tile == sprite.tileX : tile != sprite.tileX)
								? -128 : 128;
							sprite.shorts[0] = (short) (((GameUtil.testBits(pathBit, 0x4) && sprite.flagBits[0] < 0 ?
									sprite.tileX - GameUtil.bits(sprite.flags, 0xF << 4, 4) :
									(!GameUtil.testBits(pathBit, 0x4) && sprite.flagBits[0] > 0 ?
									sprite.tileX + GameUtil.bits(sprite.flags, 0xF << 4, 4) :
									sprite.tileX))
									* world.tileW) + (world.tileW >> 1));
						} else {
							int tile = sprite.y / world.tileH;
							sprite.flagBits[0] = (GameUtil.testBits(pathBit, 0x10) ?
								tile == sprite.tileY : tile != sprite.tileY)
								? -128 : 128;
							sprite.shorts[0] = (short) ((
								(GameUtil.testBits(pathBit, 0x10) && sprite.flagBits[0] < 0 ?
									sprite.tileY - GameUtil.bits(sprite.flags, 0xF << 4, 4) :
									(!GameUtil.testBits(pathBit, 0x10) && sprite.flagBits[0] > 0 ?
										sprite.tileY + GameUtil.bits(sprite.flags, 0xF << 4, 4) :
										sprite.tileY)) + 1) * world.tileH);
						}
						break;
					case 5:
						if (sprite.bytes[0] == 4) {
							sprite.setPos(sprite.x, world.bottom + 16);
							sprite.speedY = -1024;
						} else {
							sprite.setPos(sprite.x, -16);
							sprite.speedY = 1024;
						}
						break;
				}
			}
			switch (sprite.mode) {
				case 0:
					// Spawner: every 30 frames a copy enters mode 5 at four pixels per frame. It
					// rises from 16 pixels below the level for path 4 and falls from y -16
					// otherwise, and it is removed a tile beyond the far edge.
					if (sprite.timer >= 30) {
						Sprite shell = sprite.copy();
						shell.nextMode = 5;
						world.addSprite(shell);
						sprite.timer = 0;
					}
					break;
				case 1:
					// A waiting platform starts its leg (mode 3) once the player stands exactly on
					// the top of box 1, or falls away (mode 4) when it has no path.
					if (Level.overlaps(sprite, 1, player, 0, false)) {
						if (sprite.y + sprite.anim.yAt(0) == player.y
							+ player.anim.bottomAt(0)) {
							sprite.nextMode = sprite.bytes[0] == 0 ? 4 : 3;
						}
					}
					break;
				case 2:
					if (sprite.timer >= 4)
						sprite.nextMode = 3;
					break;
				case 3:
					int pathBit = 1 << sprite.bytes[0];
					if (GameUtil.testBits(pathBit, 0x6)) { // 2 + 4
						// Within 16 pixels of the target, the acceleration is taken off the speed
						// to brake; farther out, the speed builds up to four pixels per frame. On
						// reaching or passing the target it snaps there and pauses 4 frames in
						// mode 2 before the next leg.
						if (Math.abs(sprite.x - sprite.shorts[0]) <= 16) {
							sprite.speedX -= sprite.flagBits[0];
						} else if (Math.abs(sprite.speedX) < 1024) {
							sprite.speedX = GameUtil.clamp(
								sprite.speedX + sprite.flagBits[0], -1024, 1024);
						}
						if ((sprite.speedX < 0 ? (sprite.x <= sprite.shorts[0])
							: (sprite.x >= sprite.shorts[0]))) {
							sprite.setPos(sprite.shorts[0], sprite.y);
							sprite.nextMode = 2;
						}
					} else {
						if (Math.abs((sprite.y + sprite.anim.bottomAt(0))
							- sprite.shorts[0]) <= 16) {
							sprite.speedY -= sprite.flagBits[0];
						} else if (Math.abs(sprite.speedY) < 1024) {
							sprite.speedY = GameUtil.clamp(
								sprite.speedY + sprite.flagBits[0], -1024, 1024);
						}
						if ((sprite.speedY < 0 ? ((sprite.y + sprite.anim.bottomAt(0))
							<= sprite.shorts[0])
							: ((sprite.y + sprite.anim.bottomAt(0))
							>= sprite.shorts[0]
							))) {
							sprite.setPos(sprite.x,
								sprite.shorts[0] - sprite.anim.bottomAt(0));
							sprite.nextMode = 2;
						}
					}
					break;
				case 4:
					handleHit(sprite, index);
					break;	
				case 5:
					if (sprite.bytes[0] == 4) {
						if (sprite.y < -world.tileH)
							world.removeSprite(sprite.group, index);
					} else if (sprite.y >= world.bottom + world.tileH)
						world.removeSprite(sprite.group, index);
					break;
			}
		} while (sprite.nextMode != -1);
	}

	private final void showFloatingScore(Sprite sprite, int points) {
		// Awards the points and fills index 0, made room for by adjustRows, with a text row: fixed
		// x, fixed y 4 pixels above point 0, the points and a life of 10 frames.
		score += points;
		floatingTexts
			= GameUtil.adjustRows(floatingTexts, 0, 1);
		floatingTexts[0] = new int[] {
			sprite.fixX,
			(sprite.y + sprite.anim.yAt(0) - 4) << 8,
			points,
			10
		};
	}

	private final void updateFloatingTexts() {
		// Each text lives 10 frames and rises two pixels a frame (1 << 9 with the 8-bit fraction).
		// The loop counts down, so removing a row does not skip the next one.
		for (int i = floatingTexts.length; --i >= 0; ) {
			if (--floatingTexts[i][3] <= 0)
				floatingTexts = GameUtil.adjustRows(floatingTexts, i, -1);
			else {
				floatingTexts[i][1] -= 1 << 9;
			}
		}
	}

	private final void drawFloatingTexts(Graphics g) {
		for (int i = floatingTexts.length; --i >= 0; ) {
			GameUtil.drawText(g, world.templates[32].sheet,
				'0', 1, floatingTexts[i][2] + "",
				world.camera.xAt(floatingTexts[i][0] >> 8),
				world.camera.yAt(floatingTexts[i][1] >> 8),
				0, 0, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	/**
	 * Looks up the image for a frame of an animation: the animation index gives a frame index,
	 * whose first image entry is taken from the sheet.
	 */
	private static Image getSpriteImage(Sprite sprite, int anim, int frame) {
		return sprite.sheet.images[sprite.frames[
                sprite.animations[anim][frame]
        ][0]];
	}

	private final void loadBubbleImages() {
		bubbleImages = new Image[] {
			GameUtil.loadImage("/menu.pak", 0x11),
			GameUtil.loadImage("/menu.pak", 0x12)
		};
	}

	private final void clearBubbleImages() {
		bubbleImages = null;
	}

	private final void setupMenu(int index) {
		menuImages = new Image[] {
			GameUtil.loadImage("/menu.pak", 0x11),
			GameUtil.loadImage("/menu.pak", 0x12)
		};
		String[] entries = GameUtil.split(
			GameUtil.loadPakEntry("/s.pak", 0),
			'\n'
		);
		menuPanel = new SpeechBubble(0,
				screenWidth - 24 - 24, screenHeight - 24 - 24,
				0xff602400, 0, 0, 2);

		String[] menuParts = GameUtil.split(entries[3 + index], '|');
		int totalSize = Integer.parseInt(menuParts[0]);
		int chunkSize = Integer.parseInt(menuParts[1]);
		menuLabels = new String[] {menuParts[2], menuParts[3]};
		try {
			byte[] buf = GameUtil.loadFile("/p");
			String p = GameUtil.bytesToString(buf);
			// A four-character /p resource, when present, replaces characters 9 to 12 of the first
			// label. Any failure keeps the labels as they are.
			if (p.length() == 4) {
				menuLabels[0] = menuLabels[0].substring(0, 9) + p +
					menuLabels[0].substring(13, menuLabels[0].length());
			}
		} catch (Exception __) {
		}
		menuParts = null;
		try {
			// Optional overrides: /sms, with each byte transformed before it is split, can set the
			// total, the chunk and a label pair, and a second text resource can also supply the
			// pair. A pair is used only when its second value starts with the characters 106.
			byte[] buf = GameUtil.loadFile("/sms");
			int smsSize = 0;
			int smsChunk = 0;
			if (buf != null) {
				for (int i = buf.length; --i >= 0; ) {
					buf[i] = (byte) (((buf[i] << 5) | (buf[i] >> 3) & 0x1F));
				}
				String msg = GameUtil.split(buf, '\n')[index];
				String[] parts = GameUtil.split(msg, '|');
				smsSize = Integer.parseInt(parts[0]);
				smsChunk = Integer.parseInt(parts[1]);
				menuParts = (parts.length > 2
						? new String[] {parts[2], parts[3]} : null);
			}
			buf = GameUtil.loadFile("/yicha.txt");
			if (buf != null) {
				String content = GameUtil.bytesToString(buf);
				content = content.replace('\r', ' ');
				menuParts = GameUtil.split(GameUtil.split(content, '\n')[index], '|');
			}
			if (menuParts != null) {
				String val = menuParts[1].trim();
				if (val.substring(0, 3).equals("106")) {
					menuLabels[0] = menuParts[0].trim();
					menuLabels[1] = val;
				}
			}
			// The sizes change only when both override values are nonzero.
			if (smsSize != 0 && smsChunk != 0) {
				totalSize = smsSize;
				chunkSize = smsChunk;
			}
		} catch (Exception __) {
		}
		// For example, total 6 and chunk 2 need 3 steps. The text then has {0} replaced by the
		// total, {1} by the step count and {2} by the chunk.
		maxCount = Math.max(1, totalSize / chunkSize);
		String content = entries[0 + index];
		content = replaceToken(content, "{0}", totalSize + "");
		content = replaceToken(content, "{1}", maxCount + "");
		content = replaceToken(content, "{2}", chunkSize + "");
		selectedIndex = 0 + index;
		// With more than one step, a progress line shows how many steps are done ({0}) and how
		// many are left ({1}), read from this menu's counter.
		if (maxCount > 1) {
			menuTemplate = entries[2];
			byte current = GameCanvas.getFirstByte(selectedIndex);
			content += '\n' + replaceToken(
				replaceToken(menuTemplate, "{0}", current + ""),
				"{1}", (maxCount - current) + ""
			);
		}
		menuPanel.setText(content);
	}

	private static String replaceToken(String str,
			String tok, String val) {
		int idx;
		// Replaces every occurrence, searching again from the start after each replacement.
		while ((idx = str.indexOf(tok)) != -1) {
			str = str.substring(0, idx) + val +
				((idx + tok.length() < str.length())
				? str.substring(idx + tok.length()) : "");
		}
		return str;
	}

	private final void clearMenu() {
		menuImages = null;
		menuPanel = null;
		menuLabels = null;
		menuTemplate = null;
	}

	private final int handleMenuInput() {
		// The || binds last, so canSave alone confirms. The result is 1 when the counter
		// completes, 2 on back and 0 otherwise.
		if (menuPanel.isDone() && GameCanvas.isKeyPressed(0x50020)
			|| GameCanvas.canSave()) {
			// The button decals are hidden during sendMessage and put back unless the menu
			// completes.
			Decal[] decals = GameCanvas.sprites;
			GameCanvas.clearSprites();
			// A result of 1 counts a step. Reaching maxCount stores -1, which the callers read as
			// completed, and saves. For example, with maxCount 3 the first two steps update the
			// text and the third returns 1.
			if (GameUtil.sendMessage(menuLabels[0], menuLabels[1]) == 1) {
				GameCanvas.byteValues[0][selectedIndex]++;
				byte count = GameCanvas.byteValues[0][selectedIndex];
				if (count >= maxCount) {
					GameCanvas.byteValues[0][selectedIndex] = -1;
					GameCanvas.saveData(0);
					return 1;
				} else {
					GameCanvas.saveData(0);
					menuPanel.setText(replaceToken(
						replaceToken(menuTemplate, "{0}", count + ""),
						"{1}", (maxCount - count) + ""
					));
					GameCanvas.sprites = decals;
				}
			} else {
				GameCanvas.sprites = decals;
			}
		} else {
			if (GameCanvas.isKeyPressed(0x20000)
				|| GameCanvas.canSave()) {
				return 2;
			}
		}
		return 0;
	}

	private final void drawMenu(Graphics g) {
		GameCanvas.fillScreen(g, 0xfff2d57f);
		GameUtil.drawBackground(g, menuImages[0], menuImages[1],
				0, 0, screenWidth, screenHeight);
		menuPanel.draw(g, 0, 0, screenWidth, screenHeight, 0x03);
	}
}
