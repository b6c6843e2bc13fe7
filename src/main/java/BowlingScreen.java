/*
 * Runs a ten-pin bowling screen. A throw moves through numbered screen states: in the power, aim
 * and spin states FIRE freezes a marker, commitPower blinks it, and onSpriteEvent reads it and
 * builds the next step, ending in startRoll. While the ball rolls, onSpriteUpdate steers its body,
 * onSpriteMoved tests pin hits and swaps the perspective lane view (11) for the top-down view
 * (10), and update steps knocked pins so they can topple others. processBallResult and finishRoll
 * turn pins down into entries in rollScores, frameScores and totalScore, and queue lines that
 * showMessage and advanceMessage show one key press at a time. Static helpers word-wrap and draw
 * text with a bitmap font built in the static block.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BowlingScreen extends GameScreen implements ShotListener {
	/**
	 * RGB triples; each colour here is read as [0], [1], [2] by Graphics.setColor or handed whole
	 * to a Shape or Panel.
	 */
	private static final int[] SHADOW_BLUE = { 0x1B, 0x24, 0x21 };
	private static final int[] WHITE_SOFT = {0xF4,0xD6,0x67};
	private static final int[] SCREEN_BG = GameCanvas.BORDER_COLOR;
	private static final int[] RED_DARK = { 0x9E, 0x09, 0x13 };
	private static final int[] BLUE_MID = { 0x15, 0x5F, 0xB5 };
	private static final int[] GREEN_TEAL = { 0x00, 0xBA, 0xC8 };
	// sprite sheet cells, chosen in the static block below
	private static int pinSheetX;
	private static int pinSheetY;
	private static int pinCellW;
	private static int pinCellH;
	private static int fallenSheetX;
	private static int fallenSheetY;
	private static int fallenCellW;
	private static int fallenCellH;
	private static int farPinSheetX;
	private static int farPinSheetY;
	private static int farPinW;
	private static int farPinH;
	/**
	 * Sound handles stay -1 until loadSounds fills them, and are passed unchanged to
	 * GameCanvas.playSound.
	 */
	private static int soundRex = -1;
	private static int soundStrike = -1;
	private static int soundAmbient = -1;
	private static int soundWin = -1;
	private static int soundExplosion = -1;
	private static int soundTing = -1;
	/**
	 * onSpriteMoved tests the rolling ball against the pins only while this is 0; startRoll sets
	 * it to 0 for each throw.
	 */
	private int throwStarted = 0;
	public static final int[] LANE_LIGHT = { 0xAE, 0x23, 0xAA };
	public static final int[] RED_LINE = { 0x9E, 0x09, 0x13 };
	public static final int[] PALE_BLUE = { 0xBB, 0xDB, 0xED };
	public static final int[] GOLD_TEXT = { 0xFE, 0xEA, 0x87 };
	public static final int[] AMBER = { 0xF5, 0xC5, 0x6A };
	public static final int[] YELLOW_BRIGHT = { 0xFF, 0xCC, 0x18 };
	public static final int[] WHITE = { 0xFF, 0xFF, 0xFF };
	/**
	 * Lengths and bounds in GameCanvas fixed point, made with toFixed so they can go straight into
	 * the perspective maths of toScreenX, toScreenY and toWorld.
	 */
	public static final int SPIN_SIZE_A = GameCanvas.toFixed(6);
	public static final int PIN_HIT_RADIUS = GameCanvas.toFixed(3);
	public static final int MARGIN_SMALL = GameCanvas.toFixed(6);
	public static final int PAD_SMALL = GameCanvas.toFixed(4);
	public static final int GAP_8 = GameCanvas.toFixed(8);
	public static final int PANEL_W = GameCanvas.toFixed(42);
	public static final int PANEL_H = GameCanvas.toFixed(500);
	public static final int BUTTON_GAP = GameCanvas.toFixed(10);
	/**
	 * Plus and minus 21 world units. update keeps the ball's start x in this range, the aim tween
	 * sweeps it, and both overlays draw the inner lane lines here; toPixelX(21, 0) is HALF_W + 42
	 * in the top-down view.
	 */
	public static final int POWER_MIN = GameCanvas.toFixed(-21);
	public static final int POWER_MAX = GameCanvas.toFixed(21);
	/**
	 * Plus and minus 31 world units; only paintOverlay uses them, for the outer lines of the
	 * perspective view.
	 */
	public static final int AIM_MIN = GameCanvas.toFixed(-31);
	public static final int AIM_MAX = GameCanvas.toFixed(31);
	public static final int BALL_START_Y = GameCanvas.toFixed(80);
	/**
	 * Depth of the aim line: startRoll aims the ball at (aimX, PIN_TOP), and the aim marker is
	 * projected at this depth.
	 */
	public static final int PIN_TOP = GameCanvas.toFixed(180);
	public static final int LINE_PAD = GameCanvas.toFixed(4);
	/**
	 * 8 units in fixed point: the ball size that toWorld projects to pick a ball cell and to draw
	 * its outline.
	 */
	public static final int BALL_DIAM = LINE_PAD * 2;
	public static final int HALF_W = GameCanvas.SCREEN_WIDTH / 2;
	public static final int HALF_H = GameCanvas.SCREEN_HEIGHT / 2;
	/**
	 * toPixelY(0, LANE_BOTTOM) is 2 * HALF_H, the screen height when that is even. This is the
	 * depth at which onSpriteMoved switches the ball to the top-down view.
	 */
	public static final int LANE_BOTTOM = 500 - HALF_H;
	/**
	 * Per-update amounts as fractions of GameCanvas.SPEED_SCALE. A full MAX_SPIN decays by
	 * SPIN_STEP each update, so it reaches 0 after about 70 updates. WIND_STEP is added to the
	 * depth speed of a ball that has hit a lane edge.
	 */
	private static final int MAX_SPIN = GameCanvas.SPEED_SCALE / 10;
	private static final int MAX_POWER = GameCanvas.toFixed(5);
	private static final int SPEED_STEP = GameCanvas.SPEED_SCALE / 1000;
	private static final int WIND_STEP = GameCanvas.SPEED_SCALE / 10;
	private static final int SPIN_STEP = GameCanvas.SPEED_SCALE/700;
	private static final int PIN_SETTLE_STEP = GameCanvas.SPEED_SCALE/2;
	/**
	 * Perspective parameters for toScreenX, toScreenY and toWorld, all in fixed point. The second
	 * term of laneOffsetX shifts the lane by half of any screen width beyond 120 px; on a 176-px
	 * screen it adds toFixed(28).
	 */
	public int laneOffsetX = 245760 + GameCanvas.toFixed((GameCanvas.SCREEN_WIDTH - 120) / 2);
	public int laneOffsetY = -28672;
	public int laneScale =  593920;
	public int projectionDepth =  2338816;
	public int pinOffsetX = 0;
	public int pinSkew =  -204800;
	private Sprite ballSprite;
	private Body ballBody;
	/**
	 * Scratch vectors. onSpriteUpdate, checkPinHits and adjustAim each overwrite them, so they do
	 * not keep the ball's position or speed from one call to the next.
	 */
	private int[] ballPosition;
	private int[] ballVelocity;
	private Sprite cueSprite;
	/**
	 * Results of the three panels. aimX is an integer world x taken from the aim tween, while
	 * powerCount and spinValue are fixed point. spinValue also decays while the ball rolls.
	 */
	private int aimX;
	private int powerCount;
	private int spinValue;
	/**
	 * 10 for the top-down pin view, 11 for the perspective lane view; it is set only through
	 * setViewMode.
	 */
	private int viewMode;
	/**
	 * Lets the pin-hit sound play once per roll: adjustAim plays it while this is false and then
	 * sets it, and startRoll clears it.
	 */
	private boolean throwFlag;
	private int aimStartX = 10;
	private int aimStartY = 15;
	private int cursorTicks = GameCanvas.scale(GameCanvas.toFixed(6));
	private int spinPlaceholder = GameCanvas.scale(GameCanvas.SPEED_SCALE / 2);
	private int spinStepSize = GameCanvas.scale(GameCanvas.SPEED_SCALE / 8);

	private Sprite introBackground;
	private Sprite introTitle;
	private Sprite introPrompt;
	private Sprite introFrame;
	private Sprite aimPanel;
	private Sprite powerPanel;
	private Sprite cursorSprite;
	private Sprite shadowSprite;
	private Sprite spinPanel;
	private Sprite spinPanelRoot;
	/**
	 * The sprite commitPower last set blinking; a key press in mode 6 removes it.
	 */
	private Sprite spinSprite;
	private Sprite scoreBarSprite;
	/**
	 * Three-digit counter in the top panel; refreshTotals sets it to the running total.
	 */
	private Bar countCollision;
	private Sprite scoreSprite;
	private Sprite laneSprite;
	/**
	 * Sprites for standing pins in the top-down view. They are not added to the screen, but
	 * adjustAim reads their bounds for dirty rectangles and for the fallen-pin spread.
	 */
	private Sprite[] pinSprites;
	private Sprite textSprite;
	private Sprite pinPanel;

	private Panel panelRoot;

	/**
	 * Integer world position of each pin, or null once it is down. Counting the nulls gives the
	 * pins down in this rack, and only setupPins restores them.
	 */
	private int[][] pinPositions;
	/**
	 * Up to four points per fallen pin, each {x, y, cell}. Slot 0 comes from adjustAim in top-down
	 * pixel coordinates with a fallen-pin cell. Slots 1 to 3 come from update as the pin body's
	 * integer position with cell -1, which drawRollSprite skips.
	 */
	private int[][][] pinHits;
	/**
	 * One Body per pin knocked down since the last switch to the top-down view; update steps them.
	 */
	private Body[] pinBodies;
	private boolean laneDirty = false;
	/**
	 * Union of the rectangles adjustAim marks as changed; onSpriteMoved redraws it in the top-down
	 * view and then clears it.
	 */
	private int[] clipBounds;
	/**
	 * Off-screen lane picture drawn by drawFrame and setViewMode. It is shown through laneSprite,
	 * which sits below the 21-px top panel.
	 */
	private Image laneImage;
	private Graphics laneGraphics;
	/**
	 * 114 by 10 score strip: buildScreen draws the frame boxes, and recordRoll paints each roll
	 * digit into it.
	 */
	private Image scoreImage;
	private Graphics scoreGraphics;
	/**
	 * Shared by every instance; releaseResources sets them to null, so the next load reads the
	 * files again.
	 */
	private static Image bowlingImage, bgImage, bettyImage, fontSheet;

	private ImageFrame aimMarkerImage;
	private ImageFrame powerBarImage;
	private ImageFrame powerMarkerImage;
	private ImageFrame spinBarImage;
	private ImageFrame spinMarkerImage;
	private ImageFrame scoreBarImage;
	private ImageFrame rollDigitsImage;
	private ImageFrame scoreDigitsImage;
	private ImageFrame emptyDigitsImage;
	private ImageFrame scoreLabelImage;
	private ImageFrame laneImageFrames;
	private ImageFrame[] pinCells;
	private ImageFrame spinnerImage;
	private ImageFrame pinImage;
	private ImageFrame softKeyImage;
	private ImageFrame smallBlinkImage;
	private ImageFrame softKeyPressedImage;
	private ImageFrame blinkingImage;
	private ImageFrame dotImage;
	private ImageFrame bettyHappyImage;
	private ImageFrame bettySadImage;
	private ImageFrame fallenPinImage;
	private Panel panelCollisionRoot;
	private ImageFrame moreArrowImage;
	private Sprite moreArrowSprite;

	/**
	 * Loads the sprite sheet on first use and keeps it. If loading throws, the trace is printed,
	 * null is returned and the next call tries again.
	 */
	public static Image loadBowlingImage() {
		if (bowlingImage == null) {
			try {
				bowlingImage = GameCanvas.loadImage("bowling.png");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bowlingImage;
	}

	/**
	 * While bgImage is null, each call loads bg.png afresh and returns it without storing it; a
	 * failed load returns null.
	 */
	public static Image loadBackgroundImage() {
		if (bgImage == null) {
			try {
				return GameCanvas.loadImage("bg.png");
			
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else
			return bgImage;
	}

	/**
	 * Works like loadBackgroundImage, for the portrait sheet that loadSprites cuts into two 32 by
	 * 32 cells.
	 */
	public static Image loadBettyImage() {
		if (bettyImage == null) {
			try {
				return GameCanvas.loadImage("betty.png");

			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else
			return bettyImage;
	}

	public BowlingScreen(GameCanvas engine) {
		super(engine);
	}

	/**
	 * Enters mode 6 and blinks the chosen sprite. onSpriteEvent dispatches on that sprite's state
	 * (4, 5, 8, 9 or 12) to build the next step.
	 */
	private void commitPower(Sprite sprite, short blinkTicks) {
		spinSprite = sprite;
		// In mode 6 onKeyPressed only removes this sprite, so no panel reads keys until
		// onSpriteEvent builds the next step.
		screenState = 6;
		spinSprite.startAnimation(blinkTicks);
	}

	/**
	 * Mode 4, aiming. The hidden aimPanel is tweened between world x -21 and 21, with one tween
	 * property derived from powerCount, so the sweep depends on the power just chosen.
	 * onSpriteUpdate (id 4) projects its x at PIN_TOP to place the visible marker powerPanel on
	 * the aim line.
	 */
	private void buildAimPanel() {
		screenState = 4;
		int startX = toScreenX(POWER_MIN, PIN_TOP);
		int endX = toScreenX(POWER_MAX, PIN_TOP);
		aimPanel = new Sprite();
		Animator aimPanelTween = new Animator(aimPanel, 15);
		aimPanelTween.setProperty(1, -21);
		aimPanelTween.setProperty(0, 21);
		aimPanelTween.setProperty(10220220, GameCanvas.div(powerCount, 24576));
		aimPanel.setEffect(aimPanelTween);
		addSprite(aimPanel);
		powerPanel = new Sprite(50, 0, aimMarkerImage);
		powerPanel.setBottom(toScreenY(0, PIN_TOP));
		powerPanel.setId((short) 4);
		powerPanel.listener = this;
		addSprite(powerPanel);
		// Only a strip around the projected aim line is repainted: 8 px beyond each end, and 10 px
		// tall starting just above the marker.
		GameCanvas.repaintArea[0] = startX - 8;
		GameCanvas.repaintArea[1] = powerPanel.getTop() - 1;
		GameCanvas.repaintArea[2] = endX - startX + 16;
		GameCanvas.repaintArea[3] = 10;
		engine.fullRedraw = false;
		engine.setKeyMode(64);
	}

	/**
	 * Keeps the tween's frozen x as the aim; startRoll aims at (aimX, PIN_TOP).
	 */
	private void releaseAimPanel() {
		aimX = aimPanel.pos[0];
		aimPanel.remove();
		powerPanel.remove();
		
	}

	public void onFocusChanged(boolean incoming) {
	}

	/**
	 * Mode 5, power. The 8 by 72 bar stands at the right edge, centred vertically. The marker
	 * starts at the bar bottom, and its tween runs between 4 px below the bar top and that start.
	 * readPowerState later turns the marker height into powerCount.
	 */
	private void buildPowerPanel() {
		screenState = 5;
		cursorSprite = new Sprite(powerBarImage);
		cursorSprite.setRight(super.width - 8);
		cursorSprite.pos[1] = height / 2;
		addSprite(cursorSprite);
		shadowSprite = new Sprite(powerMarkerImage);
		shadowSprite.setBottom(cursorSprite.getBottom());
		shadowSprite.pos[0] = cursorSprite.pos[0];
		shadowSprite.setId((short) 5);
		shadowSprite.listener = this;
		Animator shadowSpriteTween = new Animator(shadowSprite, 16);
		shadowSpriteTween.setProperty(1, cursorSprite.getTop() + 4);
		shadowSpriteTween.setProperty(0, shadowSprite.pos[1]);
		shadowSpriteTween.setProperty(10220220, -10384);
		shadowSprite.setSecondaryEffect(shadowSpriteTween);
		addSprite(shadowSprite);
		// While the marker moves, only the 8 by 72 bar area is repainted.
		GameCanvas.repaintArea[0] = cursorSprite.getLeft();
		GameCanvas.repaintArea[1] = cursorSprite.getTop();
		GameCanvas.repaintArea[2] = 8;
		GameCanvas.repaintArea[3] = 72;
		engine.fullRedraw = false;
		engine.setKeyMode(64);
	}

	private void readPowerState() {
		// Power is the marker's height above the bar bottom as a share of the bar height, times
		// MAX_POWER (5, fixed point). Example: halfway up the 72-px bar gives 2.5.
		powerCount = GameCanvas.mul(
				GameCanvas.div(GameCanvas.toFixed(cursorSprite.getBottom() - shadowSprite.pos[1]),
						GameCanvas.toFixed(cursorSprite.getBounds()[3])), MAX_POWER);
		shadowSprite.remove();
		cursorSprite.remove();
	}

	/**
	 * Mode 12, spin. The 72 by 8 bar is centred 29 px from the top, and its marker's tween runs
	 * between points 4 px inside each end; commitSpin reads the offset from the bar centre.
	 */
	private void buildSpinPanel() {
		screenState = 12;
		spinPanel = new Sprite(spinBarImage);
		spinPanel.pos[0] = super.width / 2;
		spinPanel.setTop(29);
		addSprite(spinPanel);
		spinPanelRoot = new Sprite(spinMarkerImage);
		spinPanelRoot.pos[1] = spinPanel.pos[1];
		spinPanelRoot.setLeft(spinPanel.getLeft());
		spinPanelRoot.setId((short) 12);
		spinPanelRoot.listener = this;
		Animator spinPanelRootTween = new Animator(spinPanelRoot, 15);
		spinPanelRootTween.setProperty(1, spinPanel.getLeft() + 4);
		spinPanelRootTween.setProperty(0, spinPanel.getRight() - 4);
		spinPanelRootTween.setProperty(10220220, -8288);
		spinPanelRoot.setEffect(spinPanelRootTween);
		addSprite(spinPanelRoot);
		GameCanvas.repaintArea[0] = spinPanel.getLeft();
		GameCanvas.repaintArea[1] = spinPanel.getTop();
		GameCanvas.repaintArea[2] = 72;
		GameCanvas.repaintArea[3] = 8;
		engine.fullRedraw = false;
		engine.setKeyMode(64);
	}

	private void commitSpin() {
		// Spin is the marker's offset from the bar centre over half the bar width, times
		// MAX_SPIN, so roughly -1..1 of it. Example: 18 px right of centre on the 72-px bar
		// gives MAX_SPIN / 2.
		spinValue = GameCanvas.mul(
				GameCanvas.div(GameCanvas.toFixed(spinPanelRoot.pos[0] - spinPanel.pos[0]),
						GameCanvas.toFixed(spinPanel.getBounds()[2] / 2)), MAX_SPIN);
		spinPanelRoot.remove();
		spinPanel.remove();
	}

	/**
	 * Switches between the top-down pin view (10) and the perspective lane view (11).
	 */
	private void setViewMode(int newViewMode) {
		this.viewMode = newViewMode;
		switch (this.viewMode) {
		case 10:
			// Entering the top-down view clears every trail point and pin body, so pins knocked
			// before the switch are neither drawn as fallen nor stepped.
			for (int row = 0; row < 4; row++) {
				for (int pin = 0; pin < 10; pin++) {
					pinHits[pin][row] = null;
					pinBodies[pin] = null;
				}
			}
			setClipRegion(36);
			// Each standing pin gets a new sprite at its top-down place, 4 units forward of its
			// depth: pin depth 488 gives a bottom at toPixelY(0, 484) = 32.
			for (int pin = 0; pin < 10; pin++) {
				if (pinPositions[pin] != null) {
					if (pinSprites[pin] != null) {
						pinSprites[pin].remove();
					}
					pinSprites[pin] = new Sprite(pinImage);
					pinSprites[pin].pos[0] = toPixelX(pinPositions[pin][0], 0);
					pinSprites[pin].setBottom(toPixelY(0, pinPositions[pin][1] - 4));
				}
			}
			// toPixelSize(8, 0) is 16, and pickPinSprite(16) gives cell (20 - 16) / 2 = 2.
			cueSprite.setFrame(pickPinSprite(toPixelSize(8, 0)));
			// A null region makes drawFrame repaint the whole lane picture.
			drawFrame((int[]) null);
			break;
		case 11:
			final int PIN_ROW_GAP = 2;
			for (int pin = 0; pin < 10; pin++) {
				if (pinSprites[pin] != null) {
					pinSprites[pin].remove();
				}
			}
			// The perspective backdrop is drawn once into the lane picture, centred horizontally,
			// with the clip opened up. The reference is then dropped and the collector run to free
			// the image.
			Image bg = loadBackgroundImage();
			laneGraphics.setClip(0, 0, 32767, 32767);
			laneGraphics.drawImage(bg, 0 + (super.width - bg.getWidth()) / 2, 0,
					Graphics.LEFT | Graphics.TOP);
			bg = null;
			System.gc();
			// Far pins are painted into the lane picture row by row in rack order: pins 0–3 at the
			// back, then 4–6, 7–8 and 9. rowEnd steps through 3, 6, 8 and 9, and each nearer row
			// is drawn rowGap px lower, so nearer pins cover farther ones.
			ImageFrame farPins = new ImageFrame(loadBowlingImage(),
					farPinSheetX, farPinSheetY, farPinW, farPinH, 1);
			Sprite farPinSprite = new Sprite(farPins);
			int rowGap = PIN_ROW_GAP;
			// With the value 8, the switch leaves rowGap at 2.
			switch (8) {
			case 8:
			case 12:
				rowGap = 2;
				break;
			case 18:
				rowGap = 4;
				break;
			default:
				break;
			}
			// The back row's bottom is the projected depth 485, less 21 for the top panel above
			// the lane picture, less one gap.
			int rowY = toScreenY(0, GameCanvas.toFixed(485)) - 21 - rowGap;
			int rowEnd = 3;
			int rowLength = 4;
			int wx = 0, wy = 0;
			for (int pin = 0; pin < 10; pin++) {
				if (pinPositions[pin] != null) {
					wx = GameCanvas.toFixed(pinPositions[pin][0]);
					wy = GameCanvas.toFixed(pinPositions[pin][1] - 3);
					farPinSprite.pos[0] = toScreenX(wx, wy);
					farPinSprite.setBottom(rowY);
					farPinSprite.paint(0, 0, laneGraphics);
				}
				if (pin == rowEnd) {
					rowY += rowGap;
					rowLength--;
					rowEnd += rowLength;
				}
			}
			// The ball cell is chosen by the ball's projected size at its current depth, so the
			// ball shrinks as it moves away.
			int ballX = ballBody.getProperty(708031);
			int ballY = ballBody.getProperty(708032);
			ImageFrame cell = pickPinSprite(toWorld(BALL_DIAM, ballY));
			cueSprite.setFrame(cell);
			cell.select(0);
			cell.refresh();
			cueSprite.pos[0] = toScreenX(ballX, ballY);
			cueSprite.setBottom(toScreenY(0, ballY));
			break;
		default:
			break;
		}
	}

	/**
	 * Redraws the lane tiles, then goes through the rack from the 4-pin back row to the front pin.
	 * For each row it first paints the fallen-pin marks, then steps j back by the row length and
	 * paints the standing pins, so standing pins cover fallen ones and nearer rows cover farther
	 * ones.
	 */
	private void drawFrame(int[] region) {
		drawLaneBackground(region);
		Sprite pSprite = new Sprite(pinImage);
		int i = 4;
		int j = 0;
		for (int k = 4; k > 0; k--) {
			for (int m = 0; m < k; m++) {
				for (int n = 0; n < 4; n++) {
					if (pinHits[j][n] != null) {
						drawRollSprite(j, n);
					}
				}
				j++;
			}
			j -= k;
			for (int k2 = 0; k2 < k; k2++) {
				if (pinPositions[j] != null) {
					pSprite.pos[0] = toPixelX(pinPositions[j][0], 0);
					pSprite.setBottom(toPixelY(0, pinPositions[j][1] - 4));
					pSprite.paint(0, 0, laneGraphics);
				}
				j++;
			}
		}
	}

	/**
	 * Tiles the lane with 20-px cells. For a region, the clip is set to it and tiling starts at
	 * its corner rounded down to a multiple of 20 (x 47 starts at 40), so tiles line up with a
	 * full redraw. Column tiles are then drawn with their right edge at toPixelX(-21, 0) and their
	 * left edge at toPixelX(21, 0).
	 */
	private void drawLaneBackground(int[] region) {
		int t = 0;
		int g = 0;
		int c = super.width;
		int s = height;
		int border = 10;
		int xOffset = toPixelX(31, 0);
		int c4 = toPixelX(31, 0);
		if (region != null) {
			laneGraphics.setClip(region[0], region[1], region[2], region[3]);
			s = region[1] + region[3];
			c = region[0] + region[2];
			t = region[0] / 20 * 20;
			g = region[1] / 20 * 20;
		}
		ImageFrame sprite = new ImageFrame(loadBowlingImage(), 80, 8, 20, 20, 1);
		int x;
		for (x = t + border; x - border <= c; x += 20) {
			for (int y = g + border; y - border <= s; y += 20) {
				sprite.paint(laneGraphics, x, y);
			}
		}
		if (t < c4 + 20) {
			sprite = new ImageFrame(loadBowlingImage(), 80, 28, 20, 20, 1);
			Sprite cursor = new Sprite(sprite);
			cursor.setRight(toPixelX(-21, 0));
			for (int y = g; y - border <= s; y += 20) {
				cursor.setTop(y);
				cursor.paint(0, 0, laneGraphics);
			}
		}
		if (region == null || x + 20 > xOffset - 20) {
			sprite = new ImageFrame(loadBowlingImage(), 80, 48, 20, 20, 1);
			Sprite cursor = new Sprite(sprite);
			cursor.setLeft(toPixelX(21, 0));
			for (int y = g; y - border <= s; y += 20) {
				cursor.setTop(y);
				cursor.paint(0, 0, laneGraphics);
			}
		}
	}

	/**
	 * The ball's velocity is the direction from the body's 708031/708032 pair, which update keeps
	 * at the fixed-point ball x, to (aimX, PIN_TOP), scaled by powerCount. Id 8 routes the ball
	 * through the rolling cases of onSpriteUpdate and onSpriteMoved.
	 */
	private void startRoll() {
		pinCells[0].reset();
		screenState = 7;
		throwStarted = 0;
		throwFlag = false;
		int[] velocity = GameCanvas.direction(new int[] {ballBody.getProperty(708031), ballBody.getProperty(708032)},
				new int[] {GameCanvas.toFixed(aimX), PIN_TOP});
		int[] speed = { GameCanvas.mul(powerCount, velocity[0]),
				GameCanvas.mul(powerCount, velocity[1]) };
		ballBody.setVelocity(speed[0], speed[1]);
		ballSprite.setId((short) 8);
		ballSprite.listener = this;
		// While the ball rolls, repainting covers the whole screen below the top panel.
		engine.clipArea = new int[] { 0, 0, GameCanvas.SCREEN_WIDTH,
				GameCanvas.SCREEN_HEIGHT };
		setClipRegion(36);
		GameCanvas.playSound(soundExplosion, 1);
	}

	/**
	 * When laneSprite lacks flag 4096, the intro sprites are removed and the lane is restored.
	 * frameNo is left alone: startGame sets it to 1, and finishRoll has already advanced it when
	 * message state 22 brings control here.
	 */
	private void resetGame() {
		if (!laneSprite.hasFlag(4096)) {
			introBackground.remove();
			introTitle.remove();
			introPrompt.remove();
			introFrame.remove();
			introBackground = null;
			introTitle = null;
			introPrompt = null;
			introFrame = null;
			laneSprite.restore();
			setBackground((int[]) null);
		}
		rollNo = 1;
		setupPins();
		startFrame();
	}

	/**
	 * Runs once a frame is over, with rollNo still at its last roll. It scores the frame, advances
	 * frameNo, then queues and shows the frame's messages.
	 */
	private void finishRoll() {
		int counter = 0;
		int down = 0;
		for (int pin = 0; pin < 10; pin++) {
			if (pinPositions[pin] == null) {
				down++;
			}
		}
		boolean bonus = false;
		addRollScore(down);
		String message = null;
		// previousRollPins here is this frame's first roll because rollNo is still 2. A strike
		// leaves 10 in the frame's second slot; a spare may follow a gutter ball.
		if (down == 10 && previousRollPins() < 10 && rollScores[(frameNo - 1) * 2 + 1] != 10) {
			message = "spare";
			bonus = true;
			GameCanvas.playSound(soundWin, 1);
		} else if (down == 10) {
			message = strikeComment();
			bonus = true;
		} else if (down < 10) {
			message = new StringBuffer().append(down).append(" pin")
					.append(down != 1 ? "s" : "").append(" down").toString();
		}
		// frameNo moves on here. Message state 22 then starts the next frame through resetGame,
		// and after the tenth frame (frameNo 11) state 13 returns to the menu.
		frameNo++;
		ballSprite.remove();
		if (message != null) {
			addMessage(message);
		}
		addMessage(pickComment(down));
		if (frameNo < 11) {
			// The happy portrait shows for 7 or more pins, the sad one otherwise.
			showMessage((short) 22, down >= 7 ? bettyHappyImage : bettySadImage);
		} else {
			addMessage(new StringBuffer().append("final score ")
					.append(totalScore).append(" points.").toString());
			if (engine.submitScore(totalScore)) {
				addMessage(new StringBuffer().append("new high score!")
						.append(totalScore).toString());
			}
			addMessage("game over");
			showMessage((short) 13, bettyHappyImage);
		}

	}

	/**
	 * Picks one of six lines for the pins down. The index is redrawn until it differs from
	 * lastCommentIndex, so two calls in a row never give the same slot.
	 */
	private String pickComment(int pinsDown) {
		int tick;
		for (tick = GameCanvas.randomInt(6); tick == lastCommentIndex;) {
			tick = GameCanvas.randomInt(6);
		}
		lastCommentIndex = tick;
		if (rollNo == 1) {
			// Split test on a first roll, by rack index (0–3 back row, 9 front). It needs pin 1 or
			// 2 down, pins 5 and 9 down, one of 0, 4 or 7 standing, and one of 5, 6 or 8 standing;
			// since pin 5 must be down, that last group means 6 or 8. & binds tighter than &&, so
			// each group is read as written.
			if ((pinPositions[1] == null | pinPositions[2] == null)
					&& pinPositions[5] == null & pinPositions[9] == null
					&& (pinPositions[0] != null | pinPositions[4] != null | pinPositions[7] != null)
					&& (pinPositions[5] != null | pinPositions[6] != null | pinPositions[8] != null)) {
				switch (tick) {
				case 0:
					return "that wasn't very clever was it!";
				case 1:
					return "you've done the splits!";
				case 2:
					return "you're not supposed to do that!";
				case 3:
					return "a tricky split!";
				case 4:
					return "oh dear, right down the middle!";
				default:
					return "that split's gonna get ya!";
				}
			}
		}
		// Groups the lines by count; 10 and anything above it fall to the default lines.
		switch (pinsDown) {
		case 0:
			switch (tick) {
			case 0:
				return "you're supposed to hit the skittles!";
			case 1:
				return "are you trying to be funny?";
			case 2:
				return "barmaid betty could teach you a thing or two!";
			case 3:
				return "i think you need glasses!";
			case 4:
				return "you'd probably do better with your eyes shut!";
			default:
				return "you'd shoot at the sky and miss!";
			}
		case 1:
		case 2:
			switch (tick) {
			case 0:
				return "i kind of feel sorry for you!";
			case 1:
				return "my poodle can bowl better than that!";
			case 2:
				return "perhaps you should break for another pint?";
			case 3:
				return "you might have more luck at bingo!";
			case 4:
				return "this isn't a game for wimps you know!";
			default:
				return "you'll never win me over with that kind of performance!";
			}
		case 3:
		case 4:
			switch (tick) {
			case 0:
				return "there's still plenty of room for improvement!";
			case 1:
				return "maybe you should take up tiddlywinks?";
			case 2:
				return "hardly cause for a celebration!";
			case 3:
				return "don't give up the day job just yet!";
			case 4:
				return "i guess you could have done worse!";
			default:
				return "time to pull your finger out!";
			}
		case 5:
		case 6:
			switch (tick) {
			case 0:
				return "if i was being nice i'd say that wasn't too bad!";
			case 1:
				return "could try harder - see me afterwards!";
			case 2:
				return "you're shaping up ok for a loser!";
			case 3:
				return "wow - that was really average!";
			case 4:
				return "i won't bar you just yet!";
			default:
				return "don't worry - we all have our off days!";
			}
		case 7:
		case 8:
			switch (tick) {
			case 0:
				return "you know, that was actually pretty good!";
			case 1:
				return "i see potential - fancy some private lessons?";
			case 2:
				return "i've seen worse that's for sure!";
			case 3:
				return "let's hope there's more where that came from!";
			case 4:
				return "you could be a rising star!";
			default:
				return "nice - but i know you're capable of so much more!";
			}
		case 9:
			switch (tick) {
			case 0:
				return "just one little lonely one left!";
			case 1:
				return "that was actually quite impressive for you!";
			case 2:
				return "i've obviously taught you well!";
			case 3:
				return "nice shot, but you're supposed to knock them all down!";
			case 4:
				return "i'm beginning to take quite a shine to you!";
			default:
				return "that's pretty good but ten would be better!";
			}
		default:
			switch (tick) {
			case 0:
				return "do you like peroxide blondes?";
			case 1:
				return "well, you can't get much better than that!";
			case 2:
				return "the pie and chips are on me!";
			case 3:
				return "i think we could get along very nicely!";
			case 4:
				return "i couldn't do much better myself!";
			default:
				return "i'm all of a quiver!";
			}
		}
	}

	/**
	 * Plays the win sound and names the run held in strikeStreak, which processBallResult raises
	 * before calling. A run of 1, or anything above 12, gets the plain strike line.
	 */
	private String strikeComment() {
		GameCanvas.playSound(soundWin, 1);
		String msg;
		switch (strikeStreak) {
		case 2:
			msg = "you rolled a double!";
			break;
		case 3:
			msg = "you hit a turkey!";
			break;
		case 4:
			msg = "four on the floor!";
			break;
		case 5:
			msg = "five alive!";
			break;
		case 6:
			msg = "sixth sense!";
			break;
		case 7:
			msg = "seventh heaven!";
			break;
		case 8:
			msg = "hard eight!";
			break;
		case 9:
			msg = "cat o nine tails!";
			break;
		case 10:
			msg = "ten pins - ten strikes!";
			break;
		case 11:
			msg = "one from the top!";
			break;
		case 12:
			msg = "a perfect game - wow!";
			break;
		default:
			msg = "you bowled a strike!";
		}
		return msg;
	}

	/**
	 * Mode 3, placing the ball. Two arrow sprites flank the ball cell 8 px away, at its height.
	 * update moves the ball while LEFT or RIGHT is held, and onKeyPressed removes the arrows on
	 * LEFT, RIGHT or FIRE.
	 */
	private void showScoreDisplays() {
		screenState = 3;
		textSprite = new Sprite(engine.panelFrames[1]);
		textSprite.pos[1] = cueSprite.pos[1];
		textSprite.setRight(cueSprite.getLeft() - 8);
		textSprite.setEffect(EffectPreset.ARROW);
		addSprite(textSprite);
		pinPanel = new Sprite(engine.panelFrames[3]);
		pinPanel.pos[1] = cueSprite.pos[1];
		pinPanel.setLeft(cueSprite.getRight() + 8);
		pinPanel.setEffect(EffectPreset.ARROW);
		addSprite(pinPanel);
	}

	/**
	 * Builds a fresh ball at lane x 0 and redraws the perspective view. A first roll shows the
	 * "frame N" banner, whose state 34 leads to showScoreDisplays; a later roll goes there
	 * directly.
	 */
	private void startFrame() {
		ballSprite = new Sprite();
		ballSprite.pos[0] = 0;
		if (GameCanvas.SCREEN_HEIGHT > 150) {
			// The ball starts at depth BALL_START_Y (80), or 40 units further from the pins on screens
			// taller than 150 px.
			ballSprite.pos[1] = GameCanvas.toInt(BALL_START_Y) - 40;
		} else {
			ballSprite.pos[1] = GameCanvas.toInt(BALL_START_Y);
		}
		ballPosition = new int[2];
		ballVelocity = new int[2];
		ballBody = new Body(ballSprite);
		ballBody.setProperty(10220221, SPIN_STEP);
		ballSprite.setEffect(ballBody);
		addSprite(ballSprite);
		setViewMode(11);
		if (rollNo == 1) {
			addMessage(new StringBuffer().append("frame ").append(frameNo)
					.toString());
			showMessage((short) 34, bettyHappyImage);
		} else {
			showScoreDisplays();
		}
	}

	/**
	 * Scores the roll the ball just ended. i starts as all pins down in the rack and becomes the
	 * value stored by recordRoll: the pins from this roll, 10 for a strike, or 11 for a spare.
	 */
	private void processBallResult() {
		textSprite.remove();
		pinPanel.remove();
		String msg = null;
		int i = 0;
		for (int j = 0; j < 10; j++) {
			if (pinPositions[j] == null) {
				i++;
			}
		}
		String comment = pickComment(i);
		// A clear on a first roll, or any clear in frame 10. In frames 1–9, rollNo moves to 2 so
		// the strike lands in the frame's second slot.
		if (i == 10 && (rollNo == 1 || frameNo == 10)) {
			i = 10;
			strikeStreak++;
			if (frameNo < 10) {
				rollNo++;
			} else if (rollNo == 1) {
				setupPins();
				msg = strikeComment();
			} else if (rollNo != 2 && rollNo != 3 || strikeStreak <= 1) {
				if (rollNo != 2 && rollNo != 3) {
					msg = strikeComment();
				} else {
					if (rollNo == 2) {
						setupPins();
						msg = "spare";
						GameCanvas.playSound(soundWin, 1);
					}
					strikeStreak = 0;
				}
			} else {
				setupPins();
				msg = strikeComment();
			}
		} else if (i == 10) {
			i = 11;
			strikeStreak = 0;
		} else {
			strikeStreak = 0;
			// Except after a tenth-frame strike, a later roll counts only its own pins: 7 down in
			// all after 4 on the first roll stores 3.
			if (rollNo != 1 && (frameNo != 10 || previousRollPins() != 10)) {
				i -= previousRollPins();
				if (i == 0) {
					addMessage("gutter ball");
					GameCanvas.playSound(soundAmbient, 1);
				}
			} else if (i == 0) {
				String gutterMsg = null;
				switch (GameCanvas.randomInt(5)) {
				case 0:
					gutterMsg = "you like it in the gutter!";
					break;
				case 1:
					gutterMsg = "doh! that was pretty lame!";
					break;
				case 2:
					gutterMsg = "do that again and i'll sit on you!";
					break;
				case 3:
					gutterMsg = "you're an embarassment!";
					break;
				default:
					gutterMsg = "if i didn't laugh i'd cry!";
					break;
				}
				msg = gutterMsg;
				GameCanvas.playSound(soundAmbient, 1);
			} else if (rollNo < 3) {
				msg = new StringBuffer().append(i).append(" down")
						.toString();
			}
		}
		recordRoll(i);
		// The frame ends after roll 2 in frames 1–9, where a strike already sits at roll 2. It
		// also ends after an open second roll in frame 10, or after roll 3 in frame 10. Otherwise
		// the next roll starts, after message state 23 when there is a message.
		if (((frameNo < 10) && (rollNo == 2))
				|| ((frameNo == 10 && i < 10 && previousRollPins() < 10) && (rollNo == 2))
				|| ((frameNo == 10) && (rollNo == 3))) {

			if (msg != null) {
				addMessage(msg);
				finishRoll();
			} else {
				finishRoll();
			}
		} else {
			rollNo++;
			ballSprite.remove();
			if (msg != null) {
				addMessage(msg);
				if (comment != null) {
					addMessage(comment);
				}
				showMessage((short) 23, (i >= 7) ? bettyHappyImage : bettySadImage);
			} else {
				startFrame();
			}
		}
	}

	/**
	 * Lays out the rack as integer world points: 4 pins at depth 488 from x -15 to 15 in steps of
	 * 10, then 3 at 481 from -10, 2 at 474 from -5, and pin 9 at 467 with x 0. Trails and bodies
	 * start empty.
	 */
	private void setupPins() {
		pinPositions = new int[10][2];
		pinHits = new int[10][4][];
		pinBodies = new Body[10];
		int wx = -15;
		int wy = 488;
		int index = 0;
		for (int y = 0; y < 4; y++) {
			for (int x = y; x < 4; x++) {
				pinPositions[index][0] = wx;
				pinPositions[index][1] = wy;
				wx += 10;
				index++;
			}
			wy -= 7;
			wx -= (3 - y) * 10 + 5;
		}
	}

	/**
	 * Called from finishRoll before frameNo advances. score is every pin down in the frame, since
	 * pins stay down between rolls. The tenth frame is summed on its own and pays the bonuses
	 * frames 8 and 9 are owed.
	 */
	public void addRollScore(int score) {
		if (frameNo == 10) {
			BowlingGame.payTenthFrameBonuses(rollScores, frameScores);
			addTenthFrameScore(score);
			return;
		}
		totalScore += score;
		frameScores[frameNo - 1] += score;
		int lastFrameIdx = frameNo - 1;
		if (lastFrameIdx > 0) {
			// Frames 1–9 keep a strike as 10 in their second slot, with the first slot left at 0,
			// so this finds a strike in the previous frame. This frame's pin total is added to it,
			// and its first roll to the frame before when that was a strike too. Example: strikes
			// in frames 2 and 3, then 7 and 2 in frame 4, adds 9 to frames 4 and 3, 7 to frame 2.
			if (rollScores[(lastFrameIdx - 1) * 2 + 1] == 10) {
				totalScore += score;
				frameScores[lastFrameIdx - 1] += score;
				if (--lastFrameIdx > 0
						&& rollScores[(lastFrameIdx - 1) * 2 + 1] == 10) {
					score = rollScores[(frameNo - 1) * 2 + 1] == 10 ? 10 : rollScores[(frameNo - 1) * 2];
					totalScore += score;
					frameScores[lastFrameIdx - 1] += score;
				}
			} else if (rollScores[(lastFrameIdx - 1) * 2 + 1] == 11) {
				int adjust = (score == 10 && rollScores[(frameNo - 1) * 2 + 1] == 10) ? 10
						: previousRollPins();
				totalScore += adjust;
				frameScores[lastFrameIdx - 1] += adjust;
			}
		}
		refreshTotals();
	}

	/**
	 * Sums the three tenth-frame slots. A 10 after a value below 10 is a rack total, so only the
	 * pins that roll added are counted: 7, then 10, then 5 gives 7 + 3 + 5 = 15.
	 */
	private void addTenthFrameScore(int score) {
		int roll3 = 0;
		for (int idx = 18; idx < 21; idx++) {
			if (idx > 18) {
				if (rollScores[idx] == 10 && rollScores[idx - 1] < 10) {
					roll3 += rollScores[idx] - rollScores[idx - 1];
					continue;
				}
			}
			roll3 += rollScores[idx];
		}
		frameScores[frameNo - 1] += roll3;
		totalScore += roll3;
		refreshTotals();
	}

	// stores the roll and draws its digit (11 marks a spare) into the score bar
	private void recordRoll(int i) {
		engine.clipArea = new int[] { 0, 0, GameCanvas.SCREEN_WIDTH,
				GameCanvas.SCREEN_HEIGHT };
		setClipRegion(36);
		// The slot is (frameNo - 1) * 2 + (rollNo - 1), so frame 10, roll 3 lands in slot 20, the
		// last of 21. The value is stored before the tenth-frame spare mark below is applied.
		rollScores[(frameNo - 1) * 2 + (rollNo - 1)] = i;
		if (frameNo == 10 && (rollNo == 2 || rollNo == 3) && i == 10
				&& previousRollPins() < 10) {
			i = 11;
		}
		// rollDigitsImage has 12 cells, 0–11. Each frame takes 11 px and each roll 5 px, so frame
		// 3, roll 2 is drawn at x 27.
		rollDigitsImage.select(i);
		Sprite s = new Sprite(rollDigitsImage);
		s.setLeft((frameNo - 1) * 11 + (rollNo - 1) * 5);
		s.setTop(0);
		s.paint(0, 0, scoreGraphics);
		repaint();
	}

	/**
	 * Sums frameScores for frames 1 to frameNo and sets totalScore to that sum, so it overrides
	 * the increments made in addRollScore. The counter shows each partial sum and ends on the
	 * total.
	 */
	private void refreshTotals() {
		engine.clipArea = new int[] { 0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT };
		setClipRegion(36);
		int t = 0;
		int c = 1;
		if (5 < 0) {
			int ignored = 0;
		}
		for (; c <= frameNo; c++) {
			t += frameScores[c - 1];
			countCollision.setValue(t);
			totalScore = t;
		}
	}

	/**
	 * The roll before the current one: the same frame's previous roll when rollNo is above 1,
	 * otherwise the previous frame's second slot. Frame 4, roll 1 reads slot 5.
	 */
	private int previousRollPins() {
		int frame = ((rollNo > 1) ? frameNo : (frameNo - 1));
		int roll = ((rollNo > 1) ? (rollNo - 1) : 2);
		return rollScores[(frame - 1) * 2 + (roll - 1)];
	}

	/**
	 * Mode 18, set by onSpriteStateChanged while a message panel shows, sends every key to advanceMessage
	 * before any game action is read. A throw runs through modes 3 (place the ball), 5 (power), 4
	 * (aim), 12 (spin) and 7 (rolling), with mode 6 after each FIRE.
	 */
	public void onKeyPressed(int i) {
		if (screenState == 18) {
			advanceMessage();
			return;
		}
		int keyCode = engine.getGameAction(i);
		switch (screenState) {
		case 3:
			switch (keyCode) {
			case GameCanvas.LEFT:
			case GameCanvas.RIGHT:
				break;
			case GameCanvas.FIRE:
				GameCanvas.playSound(soundTing, 1);
				buildPowerPanel();
				break;
			default:
				return;
			}
			// LEFT and RIGHT do not move the ball here; update polls them. Any of LEFT, RIGHT or
			// FIRE removes the side arrows.
			textSprite.remove();
			pinPanel.remove();
			return;
		case 4:
			switch (keyCode) {
			case GameCanvas.FIRE:
				// Freezes the marker where it is by dropping its tween, then blinks it. In mode 4
				// the tween sits on the hidden aimPanel, so that is the one cleared.
				engine.setKeyMode(28);
				powerPanel.setMode((byte) 1);
				aimPanel.setEffect((Effect) null);
				commitPower(powerPanel, (short) 24);
				GameCanvas.playSound(soundTing, 1);
				break;
			default:
				return;
			}
			return;
		case 5:
			switch (keyCode) {
			case GameCanvas.FIRE:
				engine.setKeyMode(28);
				shadowSprite.setMode((byte) 1);
				shadowSprite.setSecondaryEffect((Effect) null);
				commitPower(shadowSprite, (short) 24);
				GameCanvas.playSound(soundTing, 1);
				break;
			default:
				return;
			}
			return;
		case 6:
			spinSprite.remove();
			return;
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		default:
			return;
		case 12:
			switch (keyCode) {
			case GameCanvas.FIRE:
				engine.setKeyMode(28);
				spinPanelRoot.setMode((byte) 1);
				spinPanelRoot.setEffect((Effect) null);
				commitPower(spinPanelRoot, (short) 24);
				GameCanvas.playSound(soundTing, 1);
				return;
			default:
				return;
			}
		}
	}

	public boolean onSpriteUpdate(Sprite s) {
		switch (s.getId()) {
		case 4:
			// The aim marker follows the hidden tween, projected onto the aim line.
			powerPanel.pos[0] = toScreenX(GameCanvas.toFixed(aimPanel.pos[0]), PIN_TOP);
			break;
		case 8:
			ballPosition[0] = ballBody.getProperty(708033);
			ballPosition[1] = ballBody.getProperty(708034);
			// A rolling ball drifts SPEED_STEP further from the centre each update, with x 0
			// counting as left. spinValue adds to its sideways speed each update while decaying
			// toward 0 without crossing it, so spin curves the path.
			if (ballSprite.pos[0] > 0) {
				ballPosition[0] += SPEED_STEP;
			} else {
				ballPosition[0] -= SPEED_STEP;
			}
			ballPosition[0] += spinValue;
			if (spinValue > 0) {
				spinValue -= SPIN_STEP;
				if (spinValue < 0) {
					spinValue = 0;
				}
			} else if (spinValue < 0) {
				spinValue += SPIN_STEP;
				if (spinValue > 0) {
					spinValue = 0;
				}
			}
			ballBody.setVelocity(ballPosition[0], ballPosition[1]);
			break;
		case 9:
			ballPosition[0] = ballBody.getProperty(708033);
			ballPosition[1] = ballBody.getProperty(708034);
			// After a stop at a lane edge (id 9), only the depth speed grows, by WIND_STEP each
			// update.
			ballPosition[1] += WIND_STEP;
			ballBody.setVelocity(ballPosition[0], ballPosition[1]);
			break;
		case 14:
			switch (viewMode) {
			case 10:
				// The on-screen ball cell follows the body. In the top-down view it is placed by
				// toPixelX and toPixelY; in perspective its cell is also re-picked by projected
				// size.
				cueSprite.pos[0] = toPixelX(ballSprite.pos[0], 0);
				cueSprite.setBottom(toPixelY(0, ballSprite.pos[1]));
				return true;
			case 11:
				int x = ballBody.getProperty(708031);
				int y = ballBody.getProperty(708032);
				int size = toWorld(BALL_DIAM, y);
				cueSprite.setFrame(pickPinSprite(size));
				cueSprite.pos[0] = toScreenX(x, y);
				cueSprite.setBottom(toScreenY(0, y));
				return true;
			default:
				return true;
			}
		default:
			break;
		}
		return true;
	}

	/**
	 * Knocks down pin position after a hit from ln at the integer point velocity. The pin gets a
	 * Body moving along the direction from that point to the pin's centre, scaled by the length of
	 * ln's 708033/708034 pair, the pair onSpriteUpdate passes to setVelocity.
	 */
	private void adjustAim(Body ln, int position, int[] velocity) {
		if (!throwFlag) {
			GameCanvas.playSound(soundStrike, 1);
			throwFlag = true;
		}
		ballPosition[0] = GameCanvas.toFixed(pinPositions[position][0]);
		ballPosition[1] = GameCanvas.toFixed(pinPositions[position][1]);
		ballVelocity[0] = GameCanvas.toFixed(velocity[0]);
		ballVelocity[1] = GameCanvas.toFixed(velocity[1]);
		int[] newVelocity = GameCanvas.direction(ballVelocity, ballPosition);
		ballVelocity[0] = ln.getProperty(708033);
		ballVelocity[1] = ln.getProperty(708034);
		int sq = GameCanvas.length(ballVelocity);
		newVelocity[0] = GameCanvas.mul(newVelocity[0], sq);
		newVelocity[1] = GameCanvas.mul(newVelocity[1], sq);
		pinBodies[position] = new Body(new Sprite(pinPositions[position][0], pinPositions[position][1]));
		pinBodies[position].setVelocity(newVelocity[0], newVelocity[1]);
		pinBodies[position].setProperty(10220221, PIN_SETTLE_STEP);
		int[] pinSize = pinSprites[position].getBounds();
		int mx = 0;
		int my = 0;
		// The fallen mark is offset sideways by a quarter to half the pin width, in the direction
		// the pin moves, and up or down by up to a quarter of its height. A 28-px pin moves
		// randomInt(7) + 7 px across.
		int spreadX = GameCanvas.randomInt(pinSize[2] / 4) + pinSize[2] / 4;
		int spreadY = GameCanvas.randomInt(pinSize[3] / 2) - pinSize[3] / 4;
		// Cell 1 is chosen when the pin's depth speed is below GameCanvas.MIN_SPEED, and flipV adds 0
		// or 1, so the cell stays within 0–2.
		int flipH = Math.abs(newVelocity[1]) < GameCanvas.MIN_SPEED ? 1 : 0;
		if (newVelocity[0] < 0) {
			spreadX = 0 - spreadX;
		}
		int flipV = GameCanvas.randomInt(2) == 0 ? 0 : 1;
		pinHits[position][0] = new int[3];
		pinHits[position][0][0] = toPixelX(pinPositions[position][0], pinPositions[position][1]) + spreadX;
		pinHits[position][0][1] = toPixelY(0, pinPositions[position][1]) - 4 + spreadY;
		pinHits[position][0][2] = flipV + flipH;
		// From here the pin counts as down and is skipped by every hit test.
		pinPositions[position] = null;
		// Both the old spot and the new one, each 8 px taller, are marked for redraw.
		addDirtyRect(pinSize[0], pinSize[1], pinSize[2], pinSize[3] + 8);
		addDirtyRect(pinSize[0] + spreadX, pinSize[1] + spreadY, pinSize[2], pinSize[3] + 8);
	}

	/**
	 * Grows clipBounds with GameCanvas.union; the first rectangle starts it.
	 */
	private void addDirtyRect(int x, int y, int w, int h) {
		int[] region = new int[] { x, y, w, h };
		if (clipBounds == null) {
			clipBounds = region;
		} else {
			clipBounds = GameCanvas.union(region, clipBounds);
		}
	}

	private void drawRollSprite(int idx, int frame) {
		// Cell -1 marks a trail point from update, which has no picture.
		if (pinHits[idx][frame][2] > -1) {
			fallenPinImage.select(pinHits[idx][frame][2]);
			fallenPinImage.paint(laneGraphics, pinHits[idx][frame][0], pinHits[idx][frame][1]);
		}
	}

	/**
	 * Knocks every standing pin within PIN_HIT_RADIUS + range of the given integer world point and
	 * returns whether any fell. The ball passes LINE_PAD, giving a radius of 3 + 4 = 7 units.
	 */
	private boolean checkPinHits(Body ln, int[] position, int range) {
		boolean flag = false;
		for (int idx = 0; idx < 10; idx++) {
			if (pinPositions[idx] != null) {
				// ballPosition is reused here as the offset from the point to the pin.
				ballPosition[0] = GameCanvas.toFixed(pinPositions[idx][0] - position[0]);
				ballPosition[1] = GameCanvas.toFixed(pinPositions[idx][1] - position[1]);
				if (GameCanvas.length(ballPosition) <= PIN_HIT_RADIUS + range) {
					adjustAim(ln, idx, position);
					flag = true;
				}
			}
		}
		return flag;
	}

	public boolean onSpriteMoved(Sprite s) {
		switch (s.getId()) {
		case 8: {
			// The ball is tested against the pins after each move, with range LINE_PAD.
			if (throwStarted == 0) {
				checkPinHits(ballBody, ballSprite.pos, LINE_PAD);
			}
			if (viewMode == 10 && clipBounds != null) {
				drawFrame(clipBounds);
				clipBounds = null;
			}
			boolean flag = false;
			// The ball may not pass world x ±26. On reaching it, its sideways speed is zeroed and
			// its id becomes 9. onSpriteUpdate then speeds it toward the pins, and since case 9
			// skips this block, it no longer hits pins.
			if (ballSprite.pos[0] < -26) {
				ballSprite.pos[0] = -26;
				flag = true;
			} else if (ballSprite.pos[0] > 26) {
				ballSprite.pos[0] = 26;
				flag = true;
			}
			if (flag) {
				ballPosition[1] = ballBody.getProperty(708034);
				ballPosition[0] = 0;
				ballBody.setVelocity(ballPosition[0], ballPosition[1]);
				ballSprite.setId((short) 9);
			}
		}
		// falls through to the end-of-lane check
		case 9:
			// Beyond depth 504, behind the back row at 488, the roll ends: motion stops and the
			// ball blinks, and its state 8 or 9 makes onSpriteEvent run processBallResult.
			// Otherwise, crossing LANE_BOTTOM in the perspective view switches to top-down.
			if (ballSprite.pos[1] > 504 && screenState == 7) {
				s.setEffect((Effect) null);
				commitPower(s, (short) 24);
			} else if (ballSprite.pos[1] >= LANE_BOTTOM && viewMode == 11) {
				setViewMode(10);
			}
			break;
		default:
			break;
		}
		return true;
	}

	public boolean update() {
		switch (screenState) {
		case 3: {
			// Ball placement: LEFT or RIGHT moves the ball one world unit per update within
			// POWER_MIN to POWER_MAX, and the body's 708031 property follows the fixed-point x.
			// LEFT wins if both are held.
			int aim = ballBody.getProperty(708031);
			if (engine.isKeyDown(GameCanvas.LEFT) && aim > POWER_MIN) {
				ballSprite.pos[0]--;
				ballBody.setProperty(708031, GameCanvas.toFixed(ballSprite.pos[0]));
				break;
			}
			if (engine.isKeyDown(GameCanvas.RIGHT) && aim < POWER_MAX) {
				ballSprite.pos[0]++;
				ballBody.setProperty(708031, GameCanvas.toFixed(ballSprite.pos[0]));
			}
			break;
		}
		case 7:
			switch (viewMode) {
			case 10:
				clipBounds = null;
				// Each knocked pin body steps once. Its next free trail slot then gets its integer
				// position, which is tested against standing pins with range 4 - slot: slots 1, 2
				// and 3 reach 3 + 3, 3 + 2 and 3 + 1 units. Once all four slots are full, a pin
				// stops knocking others.
				for (int pin = 0; pin < 10; pin++) {
					if (pinBodies[pin] != null) {
						pinBodies[pin].step();
						for (int idx2 = 0; idx2 < 4; idx2++) {
							if (pinHits[pin][idx2] == null) {
								pinHits[pin][idx2] = new int[3];
								pinHits[pin][idx2][0] = GameCanvas.toInt(pinBodies[pin]
										.getProperty(708031));
								pinHits[pin][idx2][1] = GameCanvas.toInt(pinBodies[pin]
										.getProperty(708032));
								pinHits[pin][idx2][2] = -1;
								this.checkPinHits(pinBodies[pin], pinHits[pin][idx2],
										GameCanvas.toFixed(4 - idx2));
								break;
							}
						}
					}
				}
				return true;
			case 11:
				// In the perspective view, only the ball's area, 8 px wider on each side and 16 px
				// taller, is repainted.
				GameCanvas.repaintArea[0] = cueSprite.getLeft() - 8;
				GameCanvas.repaintArea[1] = cueSprite.getTop();
				GameCanvas.repaintArea[2] = cueSprite.getBounds()[2] + 16;
				GameCanvas.repaintArea[3] = cueSprite.getBounds()[3] + 16;
				engine.fullRedraw = false;
				return true;
			default:
				return true;
			}
		default:
			break;
		}
		return true;
	}
	

	public int toPixelX(int x, int y) {
		
		// Top-down x: 2 px per world unit from the screen centre; y is ignored. World x -21 gives
		// HALF_W - 42.
		return HALF_W + (x * 2);
	}

	public int toPixelY(int z, int y) {
		
		// Top-down y: depth 500 is row 0, and each unit nearer is 2 px lower. z adds to the
		// offset, so a negative z draws higher. Depth 488 with z 0 gives 24.
		return (500 - y + z) * 2;
	}

	public int toPixelSize(int width, int z) {
		
		// Sizes double like positions; z is ignored.
		return width * 2;
	}

	public int toScreenX(int x, int z) {
		// Perspective x: divides x by z + laneScale, scales by projectionDepth and adds
		// laneOffsetX, all in fixed point, then takes the integer pixel. Larger depths pull points
		// toward laneOffsetX.
		return GameCanvas.toInt(laneOffsetX + GameCanvas.mul(GameCanvas.div(x, z + laneScale),
				projectionDepth));
	}

	public int toScreenY(int y, int z) {
		// The same projection for y, measured from pinSkew and offset by laneOffsetY.
		return GameCanvas.toInt(laneOffsetY
				+ GameCanvas.mul(GameCanvas.div(y - pinSkew, z + laneScale), projectionDepth));
	}

	public int toWorld(int value, int z) {
		// Projects a length at depth z to pixels, less pinOffsetX, with no screen offset; it is
		// used for ball and pin sizes.
		return GameCanvas.toInt(GameCanvas.mul(GameCanvas.div(value - pinOffsetX, z + laneScale), projectionDepth));
	}

	/**
	 * 35 repaints the whole screen and 36 only the part below the 21-px top panel. Both span the
	 * full width and clear fullRedraw.
	 */
	private void setClipRegion(int region) {
		switch (region) {
		case 35:
			GameCanvas.repaintArea[1] = 0;
			GameCanvas.repaintArea[3] = GameCanvas.SCREEN_HEIGHT;
			repaint(0, 0, super.width, GameCanvas.SCREEN_HEIGHT);
			break;
		case 36:
			GameCanvas.repaintArea[1] = 21;
			GameCanvas.repaintArea[3] = height - 21;
			break;
		default:
			break;
		}
		GameCanvas.repaintArea[0] = 0;
		GameCanvas.repaintArea[2] = super.width;
		engine.fullRedraw = false;
	}

	/**
	 * Builds the 21-px top panel. The score strip is centred 2 px from the top, with a filled
	 * border and an outline 1 px around it, and the total counter with its label sits at the
	 * strip's right.
	 */
	private void buildScreen() {
		scoreImage = GameCanvas.createImage(114, 10, 0);
		scoreGraphics = scoreImage.getGraphics();
		scoreGraphics.setColor(RED_DARK[0], RED_DARK[1], RED_DARK[2]);
		scoreGraphics.fillRect(0, 0, super.width, scoreImage.getHeight());
		panelRoot = new Panel(0, 0, super.width, 21);
		panelRoot.style = 1;
		panelRoot.setBackground(SHADOW_BLUE);
		engine.addPanel(panelRoot);
		scoreBarImage = new ImageFrame(scoreImage);
		scoreBarSprite = new Sprite(scoreBarImage);
		scoreBarSprite.pos[0] = super.width / 2;
		scoreBarSprite.setTop(2);
		panelRoot.addSprite(scoreBarSprite);
		Shape le = new Shape(scoreBarSprite.getLeft() - 1,
				scoreBarSprite.getTop() - 1, scoreImage.getWidth() + 1 + 1,
				scoreImage.getHeight() + 1 + 1);
		le.setColor(RED_DARK);
		panelRoot.addLayer(new Sprite(new ImageFrame(le)), 0);
		Shape le2 = new Shape(scoreBarSprite.getLeft() - 1, scoreBarSprite.getTop() - 1,
				(scoreImage.getWidth() + 1 + 1) - 1,
				(scoreImage.getHeight() + 1 + 1) - 1);
		le2.setColor(SCREEN_BG);
		le2.setFilled(false);
		panelRoot.addLayer(new Sprite(new ImageFrame(le2)), 0);
		int xOffset = 0;
		int[] color = GREEN_TEAL;
		// Each frame takes 11 px: 5 px for the first roll, then a 5 by 9 box for the second,
		// outlined in teal for frames 1–9, so 10 frames end at x 110. The last box at 109 and the
		// 9-px outline from 104 hold the tenth frame's second and third rolls, where recordRoll
		// draws them.
		for (int x = 0; x < 10; x++) {
			scoreGraphics.setColor(RED_DARK[0], RED_DARK[1], RED_DARK[2]);
			scoreGraphics.fillRect(xOffset, 0, x == 9 ? 15 : 10, scoreImage.getHeight());
			xOffset = xOffset + 5;
			scoreGraphics.setColor(BLUE_MID[0], BLUE_MID[1], BLUE_MID[2]);
			scoreGraphics.fillRect(xOffset, 0, 5, 9);
			if (x < 9) {
				scoreGraphics.setColor(color[0], color[1], color[2]);
				scoreGraphics.drawRect(xOffset, 0, 5, 8);
			}
			xOffset = xOffset + 5;
			xOffset++;
		}
		xOffset--;
		scoreGraphics.fillRect(xOffset, 0, 5, 9);
		xOffset = xOffset - 5;
		scoreGraphics.setColor(color[0], color[1], color[2]);
		scoreGraphics.drawRect(xOffset, 0, 9, 8);
		// Three digits, overlapping by 1 px, right-aligned with the strip. The label is placed
		// left of the counter under the strip, and the counter is then aligned to the label's
		// bottom.
		countCollision = new Bar(0, 0, 3, scoreDigitsImage);
		countCollision.setSpacing(-1);
		countCollision.setRight(scoreBarSprite.getRight());
		panelRoot.addSprite(countCollision);
		scoreSprite = new Sprite(scoreLabelImage);
		scoreSprite.setRight(countCollision.getLeft());
		scoreSprite.setTop(scoreBarSprite.getBottom());
		panelRoot.addSprite(scoreSprite);
		countCollision.setBottom(scoreSprite.getBottom());
	}

	/**
	 * Cuts the cells from the sprite sheet and creates the lane picture, as wide as the screen and
	 * 21 px shorter.
	 */
	private void loadSprites() {
		int cell = 17;
		Image SHEET = loadBowlingImage();
		aimMarkerImage = new ImageFrame(SHEET, 0, 0, 8, 8, 1);
		powerMarkerImage = new ImageFrame(SHEET, 8, 0, 8, 8, 1);
		powerBarImage = new ImageFrame(SHEET, 0, 8, 8, 72, 1);
		spinMarkerImage = new ImageFrame(SHEET, 16, 0, 8, 8, 1);
		spinBarImage = new ImageFrame(SHEET, 8, 8, 72, 8, 1);
		rollDigitsImage = new ImageFrame(SHEET, 24, 0, 5, 7, 12);
		scoreDigitsImage = new ImageFrame(SHEET, 8, 16, 6, 7, 10);
		emptyDigitsImage = new ImageFrame(SHEET, 8, 32, 0, 0, 10);
		scoreLabelImage = new ImageFrame(SHEET, 8, 24, 24, 8, 1);
		spinnerImage = new ImageFrame(SHEET, 100, 0, cell, cell, 4, 16, 127);
		pinImage = new ImageFrame(loadBowlingImage(), pinSheetX, pinSheetY, pinCellW, pinCellH, 1);
		fallenPinImage = new ImageFrame(loadBowlingImage(), fallenSheetX, fallenSheetY, fallenCellW, fallenCellH, 4, 16,
				127);
		laneImage = GameCanvas.createImage(super.width, height - 21, 0);
		laneGraphics = laneImage.getGraphics();
		laneImageFrames = new ImageFrame(laneImage);
		int x = 8;
		int y = 37;
		int sz = 20;
		// Seven ball cells, each 2 px smaller than the last: 20, 18, 16 and 14 along y 37, then
		// 12, 10 and 8 along y 77 from x 8. Each one's bounds shrink by a twelfth of its size on
		// every side, so a 20-px cell keeps 18 px.
		pinCells = new ImageFrame[7];
		for (int w = 0; w < 7; w++) {
			pinCells[w] = new ImageFrame(SHEET, x, y, sz, sz, 2, 16, 127);
			pinCells[w].setPeriod(3);
			int[] size = pinCells[w].getBounds();
			pinCells[w].setBounds(new int[] { size[0] + size[2] / 12,
					size[1] + size[3] / 12, size[2] - size[2] / 12 * 2,
					size[3] - size[3] / 12 * 2 });
			x += sz;
			sz -= 2;
			if (w == 3) {
				x = 8;
				y += 40;
			}
		}
		engine.loadPanelFrames();
		moreArrowImage = engine.panelFrames[3];
		softKeyImage = new ImageFrame(SHEET, 100, cell * 4, 16, 8, 2, 16, 127);
		softKeyImage.setPeriod(2);
		softKeyPressedImage = new ImageFrame(SHEET, 100, cell * 4 + 16, 16, 8, 2, 16, 127);
		smallBlinkImage = new ImageFrame(SHEET, 56, 24, 8, 8, 3);
		smallBlinkImage.setPeriod(2);
		blinkingImage = new ImageFrame(SHEET, 0, 80, 8, 8, 2, 16, 127);
		dotImage = new ImageFrame(SHEET, 88, 0, 8, 8, 1);
		// If building the portrait cells throws, empty cells stand in so messages and releaseResources
		// still have objects.
		try {
			Image betty = loadBettyImage();
			bettyHappyImage = new ImageFrame(betty, 0, 0, 32, 32, 1);
			bettySadImage = new ImageFrame(betty, 32, 0, 32, 32, 1);
		} catch (Exception e) {
			bettyHappyImage = new ImageFrame();
			bettySadImage = new ImageFrame();
		}
	}

	/**
	 * Maps a projected size to a ball cell by (20 - size) / 2, clamped to 0–6: 16 gives cell 2, 24
	 * gives 0 and 6 gives 6.
	 */
	private ImageFrame pickPinSprite(int score) {
		int idx = (20 - score) / 2;
		if (idx < 0) {
			return pinCells[0];
		}
		if (idx >= pinCells.length) {
			return pinCells[pinCells.length - 1];
		}
		return pinCells[idx];
	}

	/**
	 * loadSprites must run before buildScreen, which uses its digit and label cells. rollScores
	 * gets 21 slots and frameScores 10. The cue sprite's id 14 lets onSpriteUpdate keep it on the
	 * ball.
	 */
	private void initScene() {
		repaint(0, 21, super.width, height - 21);
		rollScores = new int[21];
		frameScores = new int[10];
		pinSprites = new Sprite[10];
		totalScore = 0;
		rollCounter = 0;
		loadSprites();
		buildScreen();
		laneSprite = new Sprite(laneImageFrames);
		laneSprite.setTop(21);
		laneSprite.pos[0] = super.width / 2;
		cueSprite = new Sprite(pinCells[0]);
		cueSprite.setId((short) 14);
		cueSprite.listener = this;
		addSprite(cueSprite);
		addLayer(laneSprite, 0);
	}

	public void startGame() {
		initScene();
		setBackground((int[]) null);
		// frameNo is set here because resetGame does not touch it.
		frameNo = 1;
		resetGame();
	}

	public void onResume() throws Exception {
	}

	public void releaseResources() {
		// Mode 0 makes onSpriteEvent ignore late events. The static images are cleared, the cut
		// cells are disposed and the whole screen is repainted.
		engine.setKeyMode(22);
		this.screenState = 0;
		super.release();
		panelRoot.release();
		panelRoot.remove();
		scoreImage = null;
		scoreGraphics = null;
		laneImage = null;
		laneGraphics = null;
		bgImage = null;
		bowlingImage = null;
		bettyImage = null;
		fontSheet = null;
		if (panelCollisionRoot != null) {
			panelCollisionRoot.listener = null;
			panelCollisionRoot.remove();
			panelCollisionRoot.release();
		}
		aimMarkerImage.dispose();
		powerBarImage.dispose();
		powerMarkerImage.dispose();
		spinBarImage.dispose();
		spinMarkerImage.dispose();
		scoreBarImage.dispose();
		rollDigitsImage.dispose();
		scoreDigitsImage.dispose();
		emptyDigitsImage.dispose();
		scoreLabelImage.dispose();
		laneImageFrames.dispose();
		spinnerImage.dispose();
		pinImage.dispose();
		softKeyImage.dispose();
		smallBlinkImage.dispose();
		softKeyPressedImage.dispose();
		blinkingImage.dispose();
		dotImage.dispose();
		for (int i = 0; i < pinCells.length; i++) {
			pinCells[i].dispose();
		}
		bettyHappyImage.dispose();
		bettySadImage.dispose();
		engine.loadPanelFrames();
		setClipRegion(35);
		System.gc();
	}

	public void loadSounds() {
		soundRex = this.engine.loadSound("r_ex");
		soundStrike = this.engine.loadSound("thwump");
		soundAmbient = this.engine.loadSound("foul");
		soundWin = this.engine.loadSound("win");
		soundExplosion = this.engine.loadSound("explosion");
		soundTing = this.engine.loadSound("ting");
		// With at most one player, the explosion sound reuses the strike handle.
		if (GameCanvas.audio.getMaxPlayers() <= 1) {
			soundExplosion = soundStrike;
		}
	}

	public boolean paintOverlay(Graphics g, int x, int y) {

		// Top-down view: the lines at HALF_W ± 42 and ± 62 are the ±21 and ±31 world lines of
		// toPixelX. The ball, the standing pins and the fallen-pin trail points are outlined, 21
		// px lower to allow for the top panel.
		switch (viewMode) {
		case 10:
			g.setColor(GameCanvas.LINE_COLOR[0], GameCanvas.LINE_COLOR[1], GameCanvas.LINE_COLOR[2]);
			g.drawLine(HALF_W - 62, height, HALF_W - 62, 0);
			g.drawLine(HALF_W - 42, height, HALF_W - 42, 0);
			g.drawLine(HALF_W + 62, height, HALF_W + 62, 0);
			g.drawLine(HALF_W + 42, height, HALF_W + 42, 0);	
			int x1 = toPixelX(ballSprite.pos[0] - 4, ballSprite.pos[1]);
			int y1 = toPixelY(-8, ballSprite.pos[1]);
			g.drawArc(x1, y1, 16, 16, 0, 360);
			for (int pin = 0; pin < 10; pin++) {
				if (pinPositions[pin] != null) {
					int wx = pinPositions[pin][0];
					int x0 = wx - 3;
					int x2 = wx + 3;
					int head = wx - 4;
					int bottom = wx + 4;
					g.drawArc(toPixelX(x0, pinPositions[pin][1]), 
								toPixelY(-6, pinPositions[pin][1] + 3) + 21, toPixelSize(6, pinPositions[pin][1]), 
														toPixelSize(6, pinPositions[pin][1]), 0, 360);
					g.drawLine(toPixelX(x0, pinPositions[pin][1]),
								toPixelY(-6, pinPositions[pin][1]) + 21,
								toPixelX(head, pinPositions[pin][1]), toPixelY(0, pinPositions[pin][1]) + 21);
					g.drawLine(toPixelX(x2, pinPositions[pin][1]), 
								toPixelY(-6, pinPositions[pin][1]) + 21,
								toPixelX(bottom, pinPositions[pin][1]), toPixelY(0, pinPositions[pin][1]) + 21);
					g.drawArc(toPixelX(head, pinPositions[pin][1]), 
								toPixelY(0, pinPositions[pin][1] + 4) + 21, toPixelSize(8, pinPositions[pin][1]),
																 toPixelSize(8, pinPositions[pin][1]), 0, 360);
				}
			}
			g.setColor(GameCanvas.MARK_COLOR[0], GameCanvas.MARK_COLOR[1], GameCanvas.MARK_COLOR[2]);
			for (int pin = 0; pin < 10; pin++) {
				if (pinHits[pin][0] != null) {
					for (int idx2 = 0; idx2 < 4 && pinHits[pin][idx2] != null; idx2++) {
						// Trail circles shrink with the slot: radius 4, 3, 2 and 1 units, so 16,
						// 12, 8 and 4 px across.
						int r = 4 - idx2 * 1;
						if (r <= 0)
							r = 1;
						int d = r * 2;
						g.drawArc(toPixelX(pinHits[pin][idx2][0] - r,
								pinHits[pin][idx2][1] + r) ,
										toPixelY(0, pinHits[pin][idx2][1] + r) + 21, 
										toPixelSize(d, pinHits[pin][idx2][1]), 
										toPixelSize(d, pinHits[pin][idx2][1]), 0,360);
					}
				}
			}

			break;
		case 11:
			// Perspective view: the same four lines projected from depth 500 to 0, the ball
			// circle, and a 6 by 6 unit box for each standing pin.
			g.setColor(GameCanvas.LINE_COLOR[0], GameCanvas.LINE_COLOR[1], GameCanvas.LINE_COLOR[2]);
			g.drawLine(toScreenX(AIM_MIN, PANEL_H), toScreenY(0, PANEL_H),
					toScreenX(AIM_MIN, 0), toScreenY(0, 0));
			g.drawLine(toScreenX(POWER_MIN, PANEL_H), toScreenY(0, PANEL_H),
					toScreenX(POWER_MIN, 0), toScreenY(0, 0));
			g.drawLine(toScreenX(AIM_MAX, PANEL_H), toScreenY(0, PANEL_H),
					toScreenX(AIM_MAX, 0), toScreenY(0, 0));
			g.drawLine(toScreenX(POWER_MAX, PANEL_H), toScreenY(0, PANEL_H),
					toScreenX(POWER_MAX, 0), toScreenY(0, 0));
			int ballX = ballBody.getProperty(708031);
			int ballY = ballBody.getProperty(708032);
			g.drawArc(
					toScreenX(ballX - LINE_PAD, ballY),
					toScreenY(0 - BALL_DIAM, ballY), 
					toWorld(BALL_DIAM, ballY),
					toWorld(BALL_DIAM, ballY), 0, 360);
			for (int pin = 0; pin < 10; pin++) {
				if (pinPositions[pin] != null) {
					int px = GameCanvas.toFixed(pinPositions[pin][0] - 3);
					int py = GameCanvas.toFixed(pinPositions[pin][1]);
					g.drawRect(toScreenX(px, py),
							toScreenY(0 - SPIN_SIZE_A, py), 
							toWorld(MARGIN_SMALL, py),
							toWorld(SPIN_SIZE_A, py));
				}
			}
			break;
		default:
			break;
		}
		return true;
	}

	public void onSpriteEvent(Sprite sprite) {
		if (screenState == 0) {
			return;
		}
		// Message panels carry 0x800 in their state. It is stripped, flag 1024 is set and the
		// banner image is freed, then the plain state is dispatched like any other.
		if ((sprite.getId() & 0x800) > 0) {
			sprite.setId((short) (sprite.getId() ^ 0x800));
			setFlag(1024, true);
			bannerSprite.getFrame().dispose();
		}
		// 13 goes to the menu, 17 and 22 to the next frame, 23 to the next roll and 20 to the end
		// of a frame. 5, 4 and 12 are the panels in throw order, 8 and 9 a finished ball, and 34
		// the frame banner.
		switch (sprite.getId()) {
		case 13:
			returnToMenu();
			break;
		case 17:
			resetGame();
			break;
		case 22:
			resetGame();
			break;
		case 23:
			startFrame();
			break;
		case 20:
			finishRoll();
			break;
		case 5:
			readPowerState();
			buildAimPanel();
			break;
		case 8:
		case 9:
			processBallResult();
			break;
		case 4:
			releaseAimPanel();
			buildSpinPanel();
			break;
		case 12:
			commitSpin();
			startRoll();
			break;
		case 34:
			showScoreDisplays();
			break;
		default:
			break;
		}
	}

	/**
	 * Event 9 from a message panel sets mode 18, after which onKeyPressed hands every key to
	 * advanceMessage.
	 */
	public boolean onSpriteStateChanged(Sprite s, int oldState, int newState) {
		if ((s.getId() & 0x800) > 0) {
			if (newState == 9) {
				screenState = 18;
			}
		}
		return true;
	}
	/**
	 * Word-wraps text into lines narrower than width, measured by measureText, and draws them
	 * centred into image, or into a new image of width by 10 px per line when image is null. Words
	 * split on single spaces, a word that is exactly "\n" ends a line, and a word too wide for an
	 * empty line still gets a line to itself. text must not be empty, as the first nextElement
	 * needs a word.
	 */
	public static Sprite createTextSprite(int[] color, int width, String text, Image image) {
		Vector v = new Vector();
		Vector vector = new Vector();
		StringBuffer line = new StringBuffer();
		for (int idx = 0; idx < text.length(); idx++) {
			StringBuffer word = new StringBuffer();
			for (; idx < text.length() && text.charAt(idx) != ' '; idx++) {
				word.append(text.charAt(idx));
			}
			v.addElement(word.toString());
		}
		Enumeration words = v.elements();
		String word = words.nextElement().toString();
		label0: do {
			do {
				if (measureText(new StringBuffer().append(line).append(" ").append(word).toString()) < width ||
				 line.length() == 0) {
					if (line.length() > 0) {
						line.append(' ');
					}
					line.append(word);
					if (words.hasMoreElements()) {
						for (word = words.nextElement().toString(); word.equals("\n"); word = words.nextElement().toString()) {
							vector.addElement(line.toString());
							line = new StringBuffer();
							if (!words.hasMoreElements()) {
								break;
							}
						}
						if (word != null) {
							continue label0;
						}
					} else {
						word = null;
					}
				}
				vector.addElement(line.toString());
				if (word == null) {
					break label0;
				}
				line = new StringBuffer();
			} while (true);
		} while (true);
		// Each line is 10 px tall; the first line's glyphs are drawn 4 px down.
		int h = vector.size() * 10;
		if (image == null) {
			image = GameCanvas.createImage(width, h, 0);
		}
		Graphics g = image.getGraphics();
		g.setColor(color[0], color[1], color[2]);
		g.fillRect(0, 0, width, image.getHeight());
		Enumeration enumeration = vector.elements();
		int LINE_H = 4;
		for (int style = LINE_H; enumeration.hasMoreElements(); style += 10) {
			String wordObj = enumeration.nextElement().toString();
			drawText(wordObj, image, (width - measureText(wordObj)) / 2, style);
		}
		return new Sprite(new ImageFrame(image));
	}

	/**
	 * Maps a character to a glyph cell: a–z to 0–25, digits to 34–43, some punctuation to shared
	 * cells 27–33, space to 64, and anything else, capitals included, to 26. 64 lies past the 44
	 * glyphs, so callers advance 3 px for it; showMessage and advanceMessage pass lowercased text.
	 */
	private static char toFontIndex(char c) {
		char index;
		switch (c) {
		case '.':
			index = 27;
			break;
		case 44:
		case 35:
			index = 30;
			break;
		case 39:
			index = 28;
			break;
		case 42:
		case 63:
			index = 29;
			break;
		case 47:
		case 33:
			index = 32;
			break;
		case 58:
		case 64:
			index = 31;
			break;
		case 32:
			index = 64;
			break;
		case 61:
			index = 33;
			break;
		default:
			if (c >= 97 && c <= 122) {
				index = (char) (c - 97);
			} else if (c >= 48 && c <= 57) {
				index = (char) (c - 48 + 34);
			} else {
				index = 26;
			}
			break;
		}
		return index;
	}

	public static int measureText(String text) {
		// Width in px: each glyph adds its width less 1, and each cell of 44 or more adds 3. "ab"
		// is 5 + 5 = 10.
		int x = 0;
		int span = text.length();
		for (int c = 0; c < span; c++) {
			char g = toFontIndex(text.charAt(c));
			if (g < 44) {
				x += GLYPH_WIDTHS[g] - 1;
			} else {
				x += 3;
			}
		}
		return x;
	}

	private static void drawText(String text, Image image, int x, int y) {
		// Advances exactly as measureText does, so the centring in createTextSprite matches what
		// is drawn.
		Graphics g = image.getGraphics();
		int span = text.length();
		for (int z = 0; z < span; z++) {
			int index = toFontIndex(text.charAt(z));
			if (index < 44) {
				glyphs.select(index);
				glyphs.paint(g, x, y);
				x += GLYPH_WIDTHS[index] - 1;
			} else {
				x += 3;
			}
		}
	}

	/**
	 * One width per glyph cell, 44 in all, used both to cut the font sheet and to space text.
	 */
	private static final byte[] GLYPH_WIDTHS = { 6, 6, 5, 6, 6, 5, 6, 6, 3, 4,
			6, 3, 7, 6, 6, 6, 6, 5, 6, 5, 6, 6, 7, 5, 6, 6, 6, 3, 3, 7, 7, 7,
			7, 7, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6 };

	/**
	 * Filled with the 44 glyphs by the static block.
	 */
	private static ImageFrame glyphs = new ImageFrame(false);

	static {
		// The switch on 8 takes the first case, which sets the pin, far-pin and fallen-pin cells
		// that loadSprites and setViewMode cut from the sheet.
		switch (8) {
		case 8:
			pinSheetX = 72;
			pinSheetY = 68;
			pinCellW = 28;
			pinCellH = 28;
			farPinSheetX = 86;
			farPinSheetY = 95;
			farPinW = 6;
			farPinH = 14;
			fallenSheetX = 100;
			fallenSheetY = 0;
			fallenCellW = 28;
			fallenCellH = 27;
			break;
		case 18:
			pinSheetX = 177;
			pinSheetY = 154;
			pinCellW = 61;
			pinCellH = 61;
			farPinSheetX = 216;
			farPinSheetY = 216;
			farPinW = 14;
			farPinH = 31;
			fallenSheetX = 239;
			fallenSheetY = 0;
			fallenCellW = 62;
			fallenCellH = 61;
			break;
		case 24:
			pinSheetX = 218;
			pinSheetY = 204;
			pinCellW = 82;
			pinCellH = 82;
			farPinSheetX = 268;
			farPinSheetY = 282;
			farPinW = 22;
			farPinH = 46;
			fallenSheetX = 300;
			fallenSheetY = 0;
			fallenCellW = 82;
			fallenCellH = 82;
			break;
		default:
			pinSheetX = 109;
			pinSheetY = 102;
			pinCellW = 41;
			pinCellH = 41;
			farPinSheetX = 134;
			farPinSheetY = 141;
			farPinW = 11;
			farPinH = 23;
			fallenSheetX = 150;
			fallenSheetY = 0;
			fallenCellW = 41;
			fallenCellH = 41;
			break;
		}
		// If font.png fails to load, fontSheet stays null and the glyphs are still built from it.
		try {
			fontSheet = GameCanvas.loadImage("font.png");
		} catch (Exception e) {
		}
		int sx = 0;
		int sy = 0;
		// Glyphs sit in two rows of 9 px: cells 0–22 on the first and cells from 23 on the second.
		// Each is placed at the sum of the widths before it in its row.
		for (int z = 0; z < 44; z++) {
			Glyph g = new Glyph(0, 0, fontSheet, new int[] { sx, sy,
					GLYPH_WIDTHS[z], 9 }, null);
			g.setOffset(GLYPH_WIDTHS[z] / 2, 0);
			glyphs.addFrame(g);
			sx += GLYPH_WIDTHS[z];
			if (z == 22) {
				sy += 9;
				sx = 0;
			}
		}
	}

private Shape bannerOutline2;

private Shape bannerOutline;

private String[] messages;

/**
 * Appends to the queue by copying into an array one longer; a null queue starts with this line.
 */
public void addMessage(String headUp) {
	if (messages != null) {
		String[] newMessages = new String[messages.length + 1];
		System.arraycopy(messages, 0, newMessages, 0, messages.length);
		newMessages[messages.length] = headUp;
		messages = newMessages;
	} else {
		messages = new String[] { headUp };
	}
}



/**
 * Needs at least one queued message. Builds the portrait and banner panel below the screen and
 * slides it up. The state carries 0x800 so onSpriteEvent can tell the panel apart.
 */
public void showMessage(short state, ImageFrame panel) {
	String bannerMessage = messages[0].toLowerCase();

	panelCollisionRoot = new Panel();
	panelCollisionRoot.pos[0] = 0;
	panelCollisionRoot.setId((short) (state | 0x800));
	panelCollisionRoot.setBackground((int[]) null);

	// Mode 15 ignores keys until onSpriteStateChanged moves the screen to mode 18.
	screenState = 15;
	// The portrait sits in the bottom-right corner. The banner, 16 px narrower than the screen, is
	// centred just above it with a 2-px overlap, and both outlines are 4 px larger on every side.
	Sprite titleSprite = new Sprite(panel);
	titleSprite.setBottom((height + 0));
	titleSprite.setRight(super.width);

	panelCollisionRoot.addLayer(titleSprite, 10);
	bannerSprite = createTextSprite(RED_LINE, super.width - 16,
			bannerMessage, null);
	bannerSprite.pos[0] = super.width / 2;
	bannerSprite.setBottom(titleSprite.getTop() + 2);
	bannerOutline = new Shape(bannerSprite
			.getBounds()[0] - 4, bannerSprite.getBounds()[1] - 4,
			bannerSprite.getBounds()[2] + 8,
			bannerSprite.getBounds()[3] + 8);
	bannerOutline.setFilled(true);
	bannerOutline.setColor(RED_LINE);
	ImageFrame bc = new ImageFrame(bannerOutline);
	panelCollisionRoot.addLayer(new Sprite(bc), 5);
	int[] w = GameCanvas.BORDER_COLOR;
	bannerOutline2 = new Shape(bannerSprite
			.getBounds()[0] - 4, bannerSprite.getBounds()[1] - 4,
			bannerSprite.getBounds()[2] + 8,
			bannerSprite.getBounds()[3] + 8);
	bannerOutline2.setFilled(false);
	bannerOutline2.setColor(w);
	ImageFrame bc2 = new ImageFrame(bannerOutline2);
	panelCollisionRoot.addLayer(new Sprite(bc2), 5);
	panelCollisionRoot.addLayer(bannerSprite, 5);
	// An arrow in the banner's corner shows that more lines are queued.
	if (messages.length > 1) {
		moreArrowSprite = new Sprite(moreArrowImage);
		moreArrowSprite.setMode((byte) 5);
		moreArrowSprite.setRight(bannerSprite.getRight() - 2);
		moreArrowSprite.setBottom(bannerSprite.getBottom() - 2);
		panelCollisionRoot.addLayer(moreArrowSprite, 2);
	}
	panelCollisionRoot.layout();
	Animator slide = new Animator(panelCollisionRoot, 16);
	slide.setProperty(3, -10);
	// The slide's property 1 depends on whether the panel is shorter than the screen: it is the
	// gap between the panel's bottom and the screen bottom, otherwise 5 minus its top. The panel
	// itself starts just below the screen.
	if (panelCollisionRoot.getBounds()[3] < height) {
		slide.setProperty(1, height
				- (panelCollisionRoot.getBounds()[1] + panelCollisionRoot
						.getBounds()[3]));
	} else {
		slide.setProperty(1, 5 - panelCollisionRoot.getBounds()[1]);
	}
	slide.setProperty(0, 1024);
	slide.setProperty(4, 9);
	slide.setProperty(10220222, 0);

	panelCollisionRoot.setTop(height);
	panelCollisionRoot.setSecondaryEffect(slide);
	panelCollisionRoot.listener = this;
	addSprite(panelCollisionRoot);
}
private Sprite bannerSprite;
private int bannerIndex;

/**
 * Each key shows the next queued line in the same banner. After the last one, the queue is
 * cleared, the panel is tweened away and sent event 0, and its reference and bannerIndex are
 * reset, so the next showMessage starts from messages[0].
 */
private void advanceMessage() {
	if (messages == null) {
		return;
	}

	sendEvent((short) 1, (byte) 0);

	bannerIndex++;

	if (bannerIndex >= messages.length) {
		messages = null;
		Animator slide = new Animator(panelCollisionRoot, 16);
		slide.setProperty(3, 10);
		slide.setProperty(1, 0);
		slide.setProperty(4, 10);
		slide.setProperty(10220222, 0);

		panelCollisionRoot.setSecondaryEffect(slide);

		panelCollisionRoot.setClip(0, 0, 2147483647,
				panelCollisionRoot.pos[1] + bannerSprite.getBounds()[3]
						+ 48);

		panelCollisionRoot.setFlags((byte) 19);
		panelCollisionRoot.sendEvent((short) 0, (byte) 0);

		screenState = 15;
		panelCollisionRoot = null;
		bannerIndex = 0;
	} else {
		// The banner keeps its bottom edge, so a longer line grows upward, and both outlines are
		// resized to match it.
		int oldY = bannerSprite.getBottom();
		Sprite bannerTitleSprite = createTextSprite(RED_LINE, super.width - 16,
				messages[bannerIndex].toLowerCase(), null);
		bannerSprite.setFrame(bannerTitleSprite.getFrame());
		bannerSprite.setBottom(oldY);
		bannerOutline.setBounds(bannerSprite.getBounds()[0] - 4,
				bannerSprite.getBounds()[1] - 4,
				bannerSprite.getBounds()[2] + 8,
				bannerSprite.getBounds()[3] + 8);
		bannerOutline2.setBounds(bannerSprite.getBounds()[0] - 4,
				bannerSprite.getBounds()[1] - 4,
				bannerSprite.getBounds()[2] + 8,
				bannerSprite.getBounds()[3] + 8);

		// On the last line, the more arrow is removed and the panel is sent event 48.
		if (bannerIndex == messages.length - 1) {
			moreArrowSprite.remove();
			panelCollisionRoot.sendEvent((short) 48,
					(byte) 16);
		}

	}

}

/**
 * Two slots per frame, plus slot 20 for the tenth frame's third ball. In frames 1–9 a strike is
 * stored as 0 then 10, and a spare keeps 11 in the second slot; in frame 10 the raw values are
 * stored.
 */
private int[] rollScores;
/**
 * rollNo runs 1 to 3 within a frame; frameNo runs 1 to 10, and is 11 once the game is over.
 */
private int rollNo;
private int frameNo;
/**
 * Counts strikes in a row; any roll that does not count as a strike resets it to 0.
 */
private int strikeStreak;
private int[] frameScores;
private int totalScore;
private int rollCounter;
/**
 * The slot pickComment used last, so it can avoid repeating it.
 */
private int lastCommentIndex;

}
