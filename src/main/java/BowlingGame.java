/*
 * Runs a ten-pin bowling game. Each ball walks a chain of control screens: setupBallSprites lets
 * the ball slide, then the power, aim and spin screens each freeze an oscillating marker on FIRE,
 * and onSpriteEvent reads it into powerValue, aimStartX or spinOffset before opening the next,
 * ending in startThrow. While the ball rolls, onSpriteMoved and update knock pins over by distance
 * checks, and the view switches from perspective (state 11) to top-down (state 10).
 * handleRollResult, recordRoll, finishRoll and scoreRoll fill rolls and frameScores and paint the
 * score bar. Queued messages show in a sliding panel whose tagged id picks the next step.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BowlingGame extends GameScreen implements ShotListener {

    /**
     * Background of the 28-pixel score bar panel that buildScoreBar adds to the engine.
     */
    private static final int[] PANEL_BORDER = new int[]{27, 36, 33};
    /**
     * Fills the whole score bar image and the solid shape layered behind it.
     */
    private static final int[] BANNER_COLOR = new int[]{0xF4, 0xD6, 0x67};
    /**
     * Outline colour for the score bar label and the border drawn round each message box.
     */
    private static final int[] OUTLINE_COLOR = GameCanvas.BORDER_COLOR;
    /**
     * Fill of each frame cell in the score bar, and of the strip drawScoreBoard clears before
     * painting a running total over it.
     */
    private static final int[] SCORE_FILL_COLOR = new int[]{0x9E, 0x09, 0x13};
    /**
     * Blue fills the small mark box of each frame; teal outlines it for frames 1 to 9 and outlines
     * the wider total box of frame 10.
     */
    private static final int[] BLUE_COLOR = new int[]{0x15, 0x5f, 0xB5};
    private static final int[] TEAL_COLOR = new int[]{0, 0xBA, 0xC8};

    // sprite sheet offsets
    private static int sheetX1;
    /**
     * With sheetX1 these bound the sheet region cut into ballFrame, the image drawn at each
     * standing pin in the top-down view.
     */
    private static int sheetY1;
    private static int sheetW1;
    private static int sheetH1;

    /**
     * Sheet region cut into pinSpriteSheet, whose frames drawPinMark picks by the third entry of a
     * pinRolls point.
     */
    private static int sheetX3;
    private static int sheetY3;
    private static int sheetW3;
    private static int sheetH3;

    /**
     * Sheet region that setState(11) draws at each standing pin's projected position in the
     * perspective view.
     */
    private static int sheetX2;
    private static int sheetY2;
    private static int sheetW2;
    private static int sheetH2;

    // game sounds
    private static int rollSoundId = -1;
    /**
     * Sound ids start at -1 and are filled by loadSounds; thwumpSoundId also replaces
     * explosionSoundId when the audio layer allows at most one player.
     */
    private static int thwumpSoundId = -1;
    private static int foulSoundId = -1;
    private static int winSoundId = -1;
    private static int explosionSoundId = -1;
    private static int tingSoundId = -1;
    /**
     * knockPinsIn runs in onSpriteMoved only while this is 0; startThrow resets it to 0 for every
     * throw.
     */
    private int rollDelay = 0;

    public static final int[] pinColor = new int[]{0xAE, 0x23, 0xAA};
    /**
     * Also the fill of the message text image and the solid box behind it in showMessage and
     * advanceMessage.
     */
    public static final int[] ballColor = new int[]{0x9E, 0x09, 0x13};
    public static final int[] laneColor = new int[]{0xBB, 0xDB, 0xED};
    public static final int[] markColor = new int[]{0xFE, 0xEA, 0x87};
    public static final int[] scoreColor = new int[]{0xF5, 0xC5, 0x6A};
    public static final int[] highlightColor = new int[]{0xFF, 0xCC, 0x18};
    public static final int[] whiteColor = new int[]{0xFF, 0xFF, 0xFF};

    /**
     * DOT_SIZE and PIN_BOX_WIDTH give the height and width, in lane units before projection, of
     * the box paintLane draws for a standing pin in the perspective view.
     */
    public static final int DOT_SIZE = GameCanvas.toFixed(6);
    /**
     * A pin is hit when its distance from the hitter is at most this plus the extra reach passed
     * to knockPinsIn.
     */
    public static final int PIN_HIT_RADIUS = GameCanvas.toFixed(3);
    public static final int PIN_BOX_WIDTH = GameCanvas.toFixed(6);
    public static final int PIN_BOX_HEIGHT = GameCanvas.toFixed(4);
    public static final int MARGIN = GameCanvas.toFixed(8);
    public static final int TITLE_OFFSET = GameCanvas.toFixed(42);
    /**
     * Far end of the four lane lines paintLane projects in state 11; they run from here back to y
     * 0.
     */
    public static final int LANE_LENGTH = GameCanvas.toFixed(500);
    public static final int SPIN_MARGIN = GameCanvas.toFixed(10);
    /**
     * Limits on the ball's lane x while sliding it in update, and the range of the aim oscillation
     * set up in setupAimScreen.
     */
    public static final int AIM_MIN_X = GameCanvas.toFixed(-21);
    public static final int AIM_MAX_X = GameCanvas.toFixed(21);
    /**
     * Outer lane edges; paintLane draws them as the outermost of its four projected lines.
     */
    public static final int LANE_LEFT_X = GameCanvas.toFixed(-31);
    public static final int LANE_RIGHT_X = GameCanvas.toFixed(31);
    /**
     * Lane y where setupNextFrame places every new ball, converted to whole units for the sprite.
     */
    public static final int BALL_START_Y = GameCanvas.toFixed(80);
    /**
     * Lane y of the aim point: startThrow sends the ball from its position towards (aimStartX,
     * THROW_Y), and the aim markers are projected at this depth.
     */
    public static final int THROW_Y = GameCanvas.toFixed(180);
    /**
     * The ball's extra reach in knockPinsIn, so a rolling ball hits at PIN_HIT_RADIUS plus
     * TOUCH_SLOP; it is also half the ball diameter used for drawing.
     */
    public static final int TOUCH_SLOP = GameCanvas.toFixed(4);
    public static final int BALL_DIAMETER = TOUCH_SLOP * 2;
    /**
     * Screen x of lane x 0 in the top-down view; pinAnchorX adds three pixels per lane unit to it.
     */
    public static final int CENTER_X = GameCanvas.SCREEN_WIDTH / 2;
    public static final int THIRD_HEIGHT = GameCanvas.SCREEN_HEIGHT / 3;
    /**
     * Ball y at which onSpriteMoved switches to the top-down view: pinAnchorY(0, 500 -
     * SCREEN_HEIGHT / 3) is (SCREEN_HEIGHT / 3) * 3, about the screen height, so the ball enters
     * that view at the bottom edge.
     */
    public static final int SCORE_LIMIT_Y = 500 - THIRD_HEIGHT;
    /**
     * MAX_SPIN and MAX_POWER scale the fractions read by readSpinState and readPowerState.
     */
    private static final int MAX_SPIN = GameCanvas.SPEED_SCALE / 10;
    private static final int MAX_POWER = GameCanvas.toFixed(5);
    /**
     * Sideways velocity added on every update of a rolling ball, towards the side of the lane it
     * is already on.
     */
    private static final int THROW_STEP = GameCanvas.SPEED_SCALE / 1000;
    /**
     * Forward velocity added on every update once the ball has hit the gutter edge and carries id
     * 9.
     */
    private static final int SPIN_STEP_UNIT = GameCanvas.SPEED_SCALE / 10;
    /**
     * Amount spinOffset moves towards zero per update; also set as property 10220221 of the ball
     * body.
     */
    private static final int PIN_NUDGE_STEP = GameCanvas.SPEED_SCALE / 700;
    /**
     * Property 10220221 of every pin body made by throwPinsAt.
     */
    private static final int PIN_SETTLE_STEP = GameCanvas.SPEED_SCALE / 2;

    // projection parameters (fixed point)
    public int originX = 356352 + GameCanvas.toFixed((GameCanvas.SCREEN_WIDTH - ((8 * 11) * 2)) / 2);
    /**
     * These projection settings are read by toScreenX, toScreenY and sizeOf to map lane
     * coordinates of the perspective view to screen pixels.
     */
    public int projectionScaleX = 94208;
    public int projectionOffsetY = 593920;
    public int projectionDepth = 3379200;
    public int aimShiftX = 0;
    public int projectionShiftX = -200704;
    // sprite layer
    private Sprite ballSprite;
    /**
     * Drives ballSprite: properties 708031 and 708032 carry its fixed-point lane x and y, and
     * 708033 and 708034 are read back as its velocity before being changed and set again.
     */
    private Body ballBody;
    /**
     * Scratch pairs shared by onSpriteUpdate, onSpriteMoved, knockPinsIn and throwPinsAt; each use
     * overwrites them before reading, so no value survives between calls.
     */
    private int[] ballCoords;
    private int[] ballDelta;
    /**
     * Despite its name this sprite shows the ball: setState and onSpriteUpdate set its frame by
     * projected size and keep it on ballBody, reaching onSpriteUpdate through id 14.
     */
    private Sprite pinSprite;

    // Spin screen state
    private int aimStartX;

    // Power screen state
    private int powerValue;

    // Frame stuff
    private int spinOffset;
    /**
     * 11 selects the perspective lane drawing and 10 the top-down pin deck; separate from
     * screenState, which selects input and update handling.
     */
    private int state;
    /**
     * One-based frame number; finishRoll raises it after scoring, so it reads 11 once the tenth
     * frame is done.
     */
    private int frameIndex;
    /**
     * Ball within the frame, 1 to 3; only frame 10 reaches 3.
     */
    private int rollNumber;
    /**
     * Two slots per frame plus a third for frame 10, at (frame - 1) * 2 + (ball - 1); in frames 1
     * to 9 a 10 in the second slot marks a strike and 11 a spare.
     */
    private int[] rolls;
    /**
     * Points per frame including bonuses; drawScoreBoard sums them to paint running totals.
     */
    private int[] frameScores;
    private int totalScore;
    /**
     * Strikes in a row across frames, picked up by pickStrikeComment; handleRollResult clears it
     * on any ball that does not clear the rack.
     */
    private int consecutiveStrikes;
    private int bonusPending;
    /**
     * Last comment index returned by pickRollComment, so the same line is not picked twice
     * running.
     */
    private int lastRandom;
    /**
     * Cleared by startThrow; the first throwPinsAt of a throw plays the pin sound and sets it.
     */
    private boolean rollStarted;
    private int maxFrames = 10;
    private int ballRadius = 15;
    private int targetHalfWidth = GameCanvas.scale(GameCanvas.toFixed(6));
    private int halfLaneWidth = GameCanvas.scale(GameCanvas.SPEED_SCALE / 2);
    private int fullWidth = GameCanvas.scale(GameCanvas.SPEED_SCALE / 8);
    private Sprite stripSprite1;
    private Sprite stripSprite2;
    private Sprite stripSprite3;
    private Sprite stripSprite4;
    private Sprite leftArrow;
    private Sprite rightArrow;
    private Sprite titleSprite;
    private Sprite startButton;
    private Sprite scoreSprite;
    private Sprite menuButton;
    private Sprite activeSprite;
    private Sprite scoreBarLabel;
    private Sprite scoreBoard;
    /**
     * Top-down sprites of standing pins made by setState(10); throwPinsAt reads their bounds to
     * place the fallen pin and the dirty boxes.
     */
    private Sprite[] pinImages;
    private Sprite leftPanelSprite;
    private Sprite rightPanelSprite;
    private Panel scoreBar;
    /**
     * Lane x and y of each of the ten pins, or null once knocked down; initFrameTables refills all
     * ten.
     */
    private int[][] pinPositions;
    /**
     * Up to four trail points {x, y, frame} per knocked pin: throwPinsAt writes the first, update
     * the next three.
     */
    private int[][][] pinRolls;
    /**
     * Physics body of each knocked pin, stepped by update while the top-down view is active.
     */
    private Body[] pinBodies;
    private boolean isPaused = false;
    /**
     * Union {x, y, width, height} of areas touched by pins this step; onSpriteMoved redraws it
     * into the lane image and clears it.
     */
    private int[] pendingPins;
    /**
     * Off-screen image of everything below the score bar, shown through scoreBoardFrame and the
     * scoreBoard layer.
     */
    private Image laneImage;
    private Graphics laneGraphics;
    /**
     * 165 by 19 off-screen image that recordRoll and drawScoreBoard paint marks and totals into.
     */
    private Image scoreBarImage;
    private Graphics scoreBarGraphics;
    // frames and text
    private static Image bgImage;
    /**
     * Cached sheet images; releaseResources clears all four so later loads fetch them again.
     */
    private static Image bowlingImage;
    private static Image bettyImage;
    private static Image fontImage;
    private ImageFrame rightArrowFrame;
    private ImageFrame titleFrame;
    private ImageFrame startButtonFrame;
    private ImageFrame scoreFrame;
    private ImageFrame menuFrame;
    private ImageFrame scoreBarFrame;
    private ImageFrame markFrame;
    private ImageFrame hitFrame;
    private ImageFrame markSprite;
    private ImageFrame sparkleFrame;
    private ImageFrame scoreBoardFrame;
    private ImageFrame[] pinFrames;
    private ImageFrame laneFrame;
    private ImageFrame ballFrame;
    private ImageFrame frameBadge;
    private ImageFrame pointerFrame;
    private ImageFrame spareFrame;
    private ImageFrame dotFrame;
    private ImageFrame missFrame;
    private ImageFrame happyFace;
    private ImageFrame sadFace;
    private ImageFrame pinSpriteSheet;
    /**
     * Pixel width of each of the 44 glyphs in font sheet order; measureText and drawText advance
     * by width minus one.
     */
    private static byte[] glyphWidths;
    /**
     * 44 glyph frames cut from font.png, selected by the index charToGlyph returns.
     */
    private static ImageFrame pinFont;
    /**
     * Panel of the message on screen; advanceMessage sets it to null after the last message
     * scrolls out.
     */
    private Panel messagePanel;
    private ImageFrame moreArrowFrame;
    private Sprite arrowIcon;
    private Sprite messageText;
    /**
     * Index of the message on show; reset to 0 once the queue is used up.
     */
    private int messageIndex;
    /**
     * Message queue: queueMessage appends, showMessage shows the first, advanceMessage steps
     * through and clears it.
     */
    private String[] messages;
    /**
     * Box and outline around the message text, resized by advanceMessage to fit each new message.
     */
    private Shape messageBorder;
    private Shape messageShadow;

    static {
        // sprite sheet regions per tile size
        switch (12) {
            case 18:
                sheetX1 = 177;
                sheetY1 = 154;
                sheetW1 = 61;
                sheetH1 = 61;

                sheetX2 = 216;
                sheetY2 = 216;
                sheetW2 = 14;
                sheetH2 = 31;

                sheetX3 = 239;
                sheetY3 = 0;
                sheetW3 = 62;
                sheetH3 = 61;
                break;
            // The switch constant 12 matches no case label, so this branch sets the sheet regions
            // in use; the other cases hold alternative regions.
            default:
                sheetX1 = 109;
                sheetY1 = 102;
                sheetW1 = 41;
                sheetH1 = 41;

                sheetX2 = 134;
                sheetY2 = 141;
                sheetW2 = 11;
                sheetH2 = 23;

                sheetX3 = 150;
                sheetY3 = 0;
                sheetW3 = 41;
                sheetH3 = 41;
                break;
            case 8:
                sheetX1 = 72;
                sheetY1 = 68;
                sheetW1 = 28;
                sheetH1 = 28;

                sheetX2 = 86;
                sheetY2 = 95;
                sheetW2 = 6;
                sheetH2 = 14;

                sheetX3 = 100;
                sheetY3 = 0;
                sheetW3 = 28;
                sheetH3 = 27;
                break;
            case 24:
                sheetX1 = 218;
                sheetY1 = 204;
                sheetW1 = 82;
                sheetH1 = 82;

                sheetX2 = 268;
                sheetY2 = 282;
                sheetW2 = 22;
                sheetH2 = 46;

                sheetX3 = 300;
                sheetY3 = 0;
                sheetW3 = 82;
                sheetH3 = 82;
                break;
        }

        // One width per glyph, 44 in all, the same count the loop below cuts from the sheet.
        glyphWidths = new byte[]{8, 8, 8, 8, 8, 8, 8, 8, 4, 5, 8, 4, 10, 8, 8, 8, 8, 7, 8, 7, 8, 8, 11, 8, 8, 8, 8, 4, 4, 10, 10, 12, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8};

        try {
            fontImage = GameCanvas.loadImage("font.png");
        } catch (Exception e) {
        }

        pinFont = new ImageFrame(false);

        // x and y walk the font sheet left to right, 13 pixels per row; each glyph's offset is
        // half its width, centring it on the x given to paint.
        int x = 0, y = 0;
        for (int i = 0; i < 44; i++) {
            Glyph glyph = new Glyph(0, 0, fontImage, new int[]{x, y, glyphWidths[i], 13}, null);
            glyph.setOffset(glyphWidths[i] / 2, 0);
            pinFont.addFrame(glyph);
            x += glyphWidths[i];

            // the font sheet has two rows of glyphs
            if (i == 22) {
                y += 13;
                x = 0;
            }
        }
    }

    /**
     * Loads bowling.png once and keeps it in the static field until releaseResources clears it; a
     * failed load prints the trace and leaves null.
     */
    public static Image loadBowlingImage() {
        if (bowlingImage == null) {
            try {
                bowlingImage = GameCanvas.loadImage("bowling.png");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return bowlingImage;
    }

    /**
     * Loads bg.png while bgImage is null, returning null if loading throws.
     */
    public static Image loadBackgroundImage() {
        if (bgImage == null) {
            try {
                return GameCanvas.loadImage("bg.png");
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        return bgImage;
    }

    public static Image loadBettyImage() {
        if (bettyImage == null) {
            try {
                return GameCanvas.loadImage("betty.png");
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        return bettyImage;
    }

    public BowlingGame(GameCanvas app) {
        super(app);
    }

    /**
     * Moves to screenState 6 and starts animation frameId on s; onSpriteEvent's cases for ids 4,
     * 5, 8, 9 and 12 then read the frozen control and move on.
     */
    private void setActiveSprite(Sprite s, short frameId) {
        activeSprite = s;
        screenState = 6;
        activeSprite.startAnimation(frameId);
    }

    /**
     * Needs readPowerState first, since the aim oscillator is configured from powerValue.
     * leftArrow has no image and swings between lane x -21 and 21; rightArrow is the visible
     * marker, kept at the projected x by onSpriteUpdate through id 4. The repaint area covers the
     * projected aim range plus 12 pixels each side, 14 pixels tall.
     */
    private void setupAimScreen() {
        screenState = 4;
        int aimStartLeftX = toScreenX(AIM_MIN_X, THROW_Y);
        int aimStartRightX = toScreenX(AIM_MAX_X, THROW_Y);
        leftArrow = new Sprite();
        Effect oscillate = new Animator(leftArrow, 15);
        oscillate.setProperty(1, -21);
        oscillate.setProperty(0, 21);
        oscillate.setProperty(10220220, GameCanvas.div(powerValue, 24576));
        leftArrow.setEffect(oscillate);
        addSprite(leftArrow);
        rightArrow = new Sprite(50, 0, rightArrowFrame);
        rightArrow.setBottom(toScreenY(0, THROW_Y));
        rightArrow.setId((short) 4);
        rightArrow.listener = this;
        addSprite(rightArrow);
        GameCanvas.repaintArea[0] = aimStartLeftX - 12;
        GameCanvas.repaintArea[1] = rightArrow.getTop() - 1 + 0;
        GameCanvas.repaintArea[2] = aimStartRightX - aimStartLeftX + 24;
        GameCanvas.repaintArea[3] = 14;
        engine.fullRedraw = false;
        engine.setKeyMode(64);
    }

    /**
     * Keeps leftArrow's lane x, in whole units, as the aim point; startThrow converts it to fixed
     * point.
     */
    private void readAimState() {
        aimStartX = leftArrow.pos[0];
        leftArrow.remove();
        rightArrow.remove();
    }

    public void onFocusChanged(boolean lostFocus) {
    }

    /**
     * titleSprite is the 12 by 108 power bar, 12 pixels from the right edge and centred
     * vertically; startButton oscillates between its bottom and 6 pixels below its top. Only the
     * bar's rectangle is repainted.
     */
    private void setupPowerScreen() {
        screenState = 5;
        titleSprite = new Sprite(titleFrame);
        titleSprite.setRight(width - 12);
        titleSprite.pos[1] = height / 2;
        addSprite(titleSprite);
        startButton = new Sprite(startButtonFrame);
        startButton.setBottom(titleSprite.getBottom());
        startButton.pos[0] = titleSprite.pos[0];
        startButton.setId((short) 5);
        startButton.listener = this;
        Effect oscillate = new Animator(startButton, 16);
        oscillate.setProperty(1, titleSprite.getTop() + 6);
        oscillate.setProperty(0, startButton.pos[1]);
        oscillate.setProperty(10220220, -16384);
        startButton.setSecondaryEffect(oscillate);
        addSprite(startButton);
        GameCanvas.repaintArea[0] = titleSprite.getLeft();
        GameCanvas.repaintArea[1] = titleSprite.getTop() + 0;
        GameCanvas.repaintArea[2] = 12;
        GameCanvas.repaintArea[3] = 108;
        engine.fullRedraw = false;
        engine.setKeyMode(64);
    }

    private void readPowerState() {
        // Power is the fraction of the bar the button had risen when stopped, times MAX_POWER
        // (5): stopping halfway gives 2.5 in fixed point.
        int barHeight = GameCanvas.toFixed(titleSprite.getBottom() - startButton.pos[1]);
        int totalHeight = GameCanvas.toFixed(titleSprite.getBounds()[3]);

        powerValue = GameCanvas.mul(GameCanvas.div(barHeight, totalHeight), MAX_POWER);
        startButton.remove();
        titleSprite.remove();
    }

    /**
     * scoreSprite is the 108 by 12 spin bar, centred with its top at 40; menuButton swings between
     * 6 pixels inside either end, and only the bar's rectangle is repainted.
     */
    private void setupSpinScreen() {
        screenState = 12;
        scoreSprite = new Sprite(scoreFrame);
        scoreSprite.pos[0] = width / 2;
        scoreSprite.setTop(40);
        addSprite(scoreSprite);
        menuButton = new Sprite(menuFrame);
        menuButton.pos[1] = scoreSprite.pos[1];
        menuButton.setLeft(scoreSprite.getLeft());
        menuButton.setId((short) 12);
        menuButton.listener = this;
        Effect oscillate = new Animator(menuButton, 15);
        oscillate.setProperty(1, scoreSprite.getLeft() + 6);
        oscillate.setProperty(0, scoreSprite.getRight() - 6);
        oscillate.setProperty(10220220, -12288);
        menuButton.setEffect(oscillate);
        addSprite(menuButton);
        GameCanvas.repaintArea[0] = scoreSprite.getLeft();
        GameCanvas.repaintArea[1] = scoreSprite.getTop() + 0;
        GameCanvas.repaintArea[2] = 108;
        GameCanvas.repaintArea[3] = 12;
        engine.fullRedraw = false;
        engine.setKeyMode(64);
    }

    /**
     * Spin is the button's offset from the bar's centre as a fraction of half the bar's width,
     * times MAX_SPIN: three quarters of the way to the right gives half of MAX_SPIN, the left side
     * gives negative spin.
     */
    private void readSpinState() {
        int spinStep = GameCanvas.toFixed(menuButton.pos[0] - scoreSprite.pos[0]);
        int totalStep = GameCanvas.toFixed(scoreSprite.getBounds()[2] / 2);

        spinOffset = GameCanvas.mul(GameCanvas.div(spinStep, totalStep), MAX_SPIN);
        menuButton.remove();
        scoreSprite.remove();
    }

    /**
     * Switches the lane drawing; both cases rebuild the lane image, so the image always matches
     * the view.
     */
    private void setState(int st) {
        state = st;

        switch (state) {
            // Top-down view: wipes trails and bodies, repaints below the score bar, makes a sprite
            // for each standing pin, sets the ball image to pinFrameFor(24), which is
            // pinFrames[2], and redraws the whole lane image.
            case 10:
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 10; j++) {
                        pinRolls[j][i] = null;
                        pinBodies[j] = null;
                    }
                }
                setViewport(36);
                for (int i = 0; i < 10; i++) {
                    if (pinPositions[i] == null)
                        continue;

                    if (pinImages[i] != null)
                        pinImages[i].remove();

                    pinImages[i] = new Sprite(ballFrame);
                    pinImages[i].pos[0] = pinAnchorX(pinPositions[i][0], 0);
                    pinImages[i].setBottom(pinAnchorY(0, pinPositions[i][1] - 4));
                }
                pinSprite.setFrame(pinFrameFor(pinSize(8, 0)));
                drawPins(null);
                break;
            // Perspective view: removes the pin sprites, paints the centred background into the
            // lane image, marks each standing pin, then puts the ball image at the ball's
            // projected spot.
            case 11: {
                for (int i = 0; i < 10; i++) {
                    if (pinImages[i] != null)
                        pinImages[i].remove();
                }

                // draw background
                Image bgImage = loadBackgroundImage();
                laneGraphics.setClip(0, 0, 32767, 32767);
                laneGraphics.drawImage(bgImage, 0 + (width - bgImage.getWidth()) / 2, 0, Graphics.TOP | Graphics.LEFT);

                Image markPanel = null;
                System.gc();

                ImageFrame markSet = new ImageFrame(loadBowlingImage(), sheetX2, sheetY2, sheetW2, sheetH2, 1);
                Sprite markSpr = new Sprite(markSet);

                // With the constant 12 the first case applies, so rows step down 2 pixels.
                int markY = 2;
                switch (12) {
                    case 8:
                    case 12:
                        markY = 2;
                        break;
                    case 18:
                        markY = 4;
                        break;
                    default:
                        break;
                }

                // draw static pin marks, row by row
                int y = toScreenY(0, GameCanvas.toFixed(485)) - 28 - markY;
                int goingTerm = 3;
                int x1 = 4;
                for (int i = 0; i < 10; i++) {
                    if (pinPositions[i] != null) {
                        int x = GameCanvas.toFixed(pinPositions[i][0]);
                        int z = GameCanvas.toFixed(pinPositions[i][1] - 3);
                        markSpr.pos[0] = toScreenX(x, z);
                        markSpr.setBottom(y);
                        markSpr.paint(0, 0, laneGraphics);
                    }

                    if (i == goingTerm) {
                        y += markY;
                        x1--;
                        goingTerm += x1;
                    }
                }

                // Fixed-point lane position of the ball; its depth picks the frame size and the
                // projected spot.
                int ballX = ballBody.getProperty(708031);
                int ballY = ballBody.getProperty(708032);

                ImageFrame ballSet = pinFrameFor(sizeOf(BALL_DIAMETER, ballY));

                pinSprite.setFrame(ballSet);
                ballSet.select(0);
                ballSet.refresh();

                pinSprite.pos[0] = toScreenX(ballX, ballY);
                pinSprite.setBottom(toScreenY(0, ballY));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws rows of 4, 3, 2 and 1 pins, back row first, so nearer rows paint over farther ones.
     * Within each row the trail images of fallen pins go down before the standing pins, so
     * standing pins stay on top.
     */
    private void drawPins(int[] iDirtyArea) {

        drawLaneBackground(iDirtyArea);

        Sprite pinSpr = new Sprite(ballFrame);
        int slotNumber = 4;
        int slot = 0;

        for (int i = slotNumber; i > 0; i--) {

            for (int j = 0; j < i; j++) {

                for (int k = 0; k < 4; k++) {
                    if (pinRolls[slot][k] == null)
                        continue;

                    drawPinMark(slot, k);
                }

                slot++;
            }

            // Rewinds to the first slot of the row so the standing pins of the same row are drawn
            // second.
            slot -= i;
            for (int j = 0; j < i; j++) {
                if (pinPositions[slot] != null) {
                    pinSpr.pos[0] = pinAnchorX(pinPositions[slot][0], 0);
                    pinSpr.setBottom(pinAnchorY(0, pinPositions[slot][1] - 4));
                    pinSpr.paint(0, 0, laneGraphics);
                }
                slot++;
            }
        }
    }

    /**
     * Tiles the lane with 30-pixel tiles, then paints a gutter strip against each aim limit. With
     * a dirty area the clip is set to it and tiling starts at the grid line at or before its
     * corner; with null the whole lane image is covered.
     */
    private void drawLaneBackground(int[] iDirtyArea) {
        int startX = 0;
        int startY = 0;
        int endX = width;
        int endY = height;

        int TILE_SIZE = 15;

        int laneRightX = pinAnchorX(31, 0);
        int laneLeftX = pinAnchorX(31, 0);

        if (iDirtyArea != null) {
            laneGraphics.setClip(iDirtyArea[0], iDirtyArea[1], iDirtyArea[2], iDirtyArea[3]);
            endY = iDirtyArea[1] + iDirtyArea[3];
            endX = iDirtyArea[0] + iDirtyArea[2];
            // Snaps to the 30-pixel grid, so a dirty area starting at x 47 starts tiling at 30.
            startX = (iDirtyArea[0] / (TILE_SIZE * 2)) * (TILE_SIZE * 2);
            startY = (iDirtyArea[1] / (TILE_SIZE * 2)) * (TILE_SIZE * 2);
        }

        int x = 0, y = 0;

        ImageFrame laneSet = new ImageFrame(loadBowlingImage(), 120, 12, TILE_SIZE * 2, TILE_SIZE * 2, 1);

        // x runs 15, 45, 75 and so on relative to startX while x - 15 stays within endX, so after
        // the loop x lies beyond endX + 15.
        for (x = startX + TILE_SIZE; x - TILE_SIZE <= endX; x += TILE_SIZE * 2) {
            for (y = startY + TILE_SIZE; y - TILE_SIZE <= endY; y += TILE_SIZE * 2) {
                laneSet.paint(laneGraphics, x, y);
            }
        }
        // left gutter
        if (startX < laneRightX + (TILE_SIZE * 2)) {
            laneSet = new ImageFrame(loadBowlingImage(), 120, 42, TILE_SIZE * 2, TILE_SIZE * 2, 1);
            Sprite tileSpr = new Sprite(laneSet);
            tileSpr.setRight(pinAnchorX(-21, 0));
            for (y = startY; y - TILE_SIZE <= endY; y += TILE_SIZE * 2) {
                tileSpr.setTop(y);
                tileSpr.paint(0, 0, laneGraphics);
            }
        }

        // right gutter
        if (iDirtyArea == null || x + (TILE_SIZE * 2) > laneLeftX - (TILE_SIZE * 2)) {
            laneSet = new ImageFrame(loadBowlingImage(), 120, 72, TILE_SIZE * 2, TILE_SIZE * 2, 1);
            Sprite tileSpr = new Sprite(laneSet);
            tileSpr.setLeft(pinAnchorX(21, 0));
            for (y = startY; y - TILE_SIZE <= endY; y += TILE_SIZE * 2) {
                tileSpr.setTop(y);
                tileSpr.paint(0, 0, laneGraphics);
            }
        }
    }

    /**
     * screenState 7 makes update step the throw, rollStarted false lets the first hit play the pin
     * sound, and id 8 routes the ball to the rolling branches of onSpriteUpdate and onSpriteMoved.
     * Velocity is the direction from the ball to (aimStartX, THROW_Y) multiplied by powerValue, so
     * readPowerState and readAimState must run first.
     */
    private void startThrow() {
        pinFrames[0].reset();

        screenState = 7;
        rollDelay = 0;
        rollStarted = false;

        int[] spinLimits = GameCanvas.direction(new int[]{ballBody.getProperty(708031), ballBody.getProperty(708032)}, new int[]{GameCanvas.toFixed(aimStartX), THROW_Y});
        int[] t = {GameCanvas.mul(powerValue, spinLimits[0]), GameCanvas.mul(powerValue, spinLimits[1])};
        ballBody.setVelocity(t[0], t[1]);

        ballSprite.setId((short) 8);
        ballSprite.listener = this;
        engine.clipArea = new int[]{0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT};
        setViewport(36);
        GameCanvas.playSound(explosionSoundId, 1);
    }

    /**
     * Starts a frame with a full rack: called from startGame and when the end-of-frame message
     * (event 0x16) is dismissed.
     */
    private void resetGame() {
        if (!scoreBoard.hasFlag(4096)) {
            stripSprite1.remove();
            stripSprite2.remove();
            stripSprite3.remove();
            stripSprite4.remove();
            stripSprite1 = null;
            stripSprite2 = null;
            stripSprite3 = null;
            stripSprite4 = null;
            scoreBoard.restore();
            setBackground((int[]) null);
        }
        rollNumber = 1;
        initFrameTables();
        setupNextFrame();
    }

    private void finishRoll() {
        // Counts null pin positions, that is pins knocked down since the last re-rack, which for
        // frames 1 to 9 is the whole frame's count.
        int standing = 0;
        for (int i = 0; i < 10; i++) {
            if (pinPositions[i] == null)
                standing++;
        }
        scoreRoll(standing);
        String str = null;
        // A strike leaves 10 in the frame's second slot; a spare may follow a gutter ball.
        if (standing == 10 && (previousRollScore() < 10) && rolls[(frameIndex - 1) * 2 + 1] != 10) {
            str = "spare";
            GameCanvas.playSound(winSoundId, 1);
        } else if (standing == 10) {
            str = pickStrikeComment();
        } else if (standing < 10) {
            str = standing + " pin" + (standing == 1 ? "" : "s") + " down";
        }

        // Raised after scoreRoll, so scoring and the comment tests above still see the finished
        // frame's number.
        frameIndex++;
        ballSprite.remove();

        if (str != null) {
            queueMessage(str);
        }

        str = pickRollComment(standing);
        queueMessage(str);

        // Frames 1 to 9 end with a message whose event 0x16 starts the next frame; after the tenth
        // the message's event 0xd returns to the menu.
        if (frameIndex < 11) {
            showMessage((short) 22, standing >= 7 ? happyFace : sadFace);
        } else {
            queueMessage("final score " + totalScore + " points.");
            if (engine.submitScore(totalScore)) {
                queueMessage("new high score!" + totalScore);
            }

            queueMessage("game over");
            showMessage((short) 13, happyFace);
        }
    }

    /**
     * Picks a line by pins down, or a split line when the split test matches; called with the
     * count of knocked pins.
     */
    private String pickRollComment(int standing1) {
        // Never repeats the previous pick, so randomInt(6) must be able to return more than one
        // value.
        int pick = GameCanvas.randomInt(6);

        while (pick == lastRandom)
            pick = GameCanvas.randomInt(6);

        lastRandom = pick;

        // a split
        if (rollNumber == 1 && (pinPositions[1] == null || pinPositions[2] == null) && pinPositions[5] == null && pinPositions[9] == null && (pinPositions[0] != null || pinPositions[4] != null || pinPositions[7] != null) && (pinPositions[3] != null || pinPositions[6] != null || pinPositions[8] != null)) {
            switch (pick) {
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
        } else switch (standing1) {
            default:
                // comments for 10 pins down
                switch (pick) {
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
            case 0:
                // comments for 0 pins down
                switch (pick) {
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
                // comments for 1-2 pins down
                switch (pick) {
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
                // comments for 3-4 pins down
                switch (pick) {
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
                // comments for 5-6 pins down
                switch (pick) {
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
                // comments for 7-8 pins down
                switch (pick) {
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
                // comments for 9 pins down
                switch (pick) {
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
        }
    }

    /**
     * consecutiveStrikes counts the strike just made, so 2 means two in a row; handleRollResult
     * raises it before this is called, and any other count falls back to the plain strike line.
     */
    private String pickStrikeComment() {
        String str;
        GameCanvas.playSound(winSoundId, 1);
        switch (consecutiveStrikes) {
            case 2:
                str = "you rolled a double!";
                break;
            case 3:
                str = "you hit a turkey!";
                break;
            case 4:
                str = "four on the floor!";
                break;
            case 5:
                str = "five alive!";
                break;
            case 6:
                str = "sixth sense!";
                break;
            case 7:
                str = "seventh heaven!";
                break;
            case 8:
                str = "hard eight!";
                break;
            case 9:
                str = "cat o nine tails!";
                break;
            case 10:
                str = "ten pins - ten strikes!";
                break;
            case 11:
                str = "one from the top!";
                break;
            case 12:
                str = "a perfect game - wow!";
                break;
            default:
                str = "you bowled a strike!";
        }

        return str;
    }

    // setup
    private void setupBallSprites() {
        // screenState 3 lets update slide the ball with left and right held and lets onKeyPressed
        // take FIRE; the two hint arrows sit 12 pixels either side of the ball image.
        screenState = 3;
        leftPanelSprite = new Sprite(engine.panelFrames[1]);
        leftPanelSprite.pos[1] = pinSprite.pos[1];
        leftPanelSprite.setRight(pinSprite.getLeft() - 12);
        leftPanelSprite.setEffect(EffectPreset.ARROW);
        addSprite(leftPanelSprite);
        rightPanelSprite = new Sprite(engine.panelFrames[3]);
        rightPanelSprite.pos[1] = pinSprite.pos[1];
        rightPanelSprite.setLeft(pinSprite.getRight() + 12);
        rightPanelSprite.setEffect(EffectPreset.ARROW);
        addSprite(rightPanelSprite);
    }

    /**
     * Places a new ball at lane x 0, y BALL_START_Y. The first ball of a frame shows a "frame N"
     * message whose event 34 (0x22) then brings up the ball controls.
     */
    private void setupNextFrame() {
        ballSprite = new Sprite();
        ballSprite.pos[0] = 0;
        ballSprite.pos[1] = GameCanvas.toInt(BALL_START_Y);
        ballCoords = new int[2];
        ballDelta = new int[2];

        // The body carries the same settling property as PIN_NUDGE_STEP before it becomes the
        // ball's effect.
        ballBody = new Body(ballSprite);
        ballBody.setProperty(10220221, PIN_NUDGE_STEP);

        ballSprite.setEffect(ballBody);

        addSprite(ballSprite);
        // Rebuilds the perspective lane, marks and ball image for every new ball.
        setState(11);

        if (rollNumber == 1) {
            queueMessage("frame " + frameIndex);
            showMessage((short) 34, happyFace);
        } else
            setupBallSprites();
    }

    /**
     * Records one ball. Counts knocked pins, handles strikes, spares and open balls with the
     * tenth-frame re-racks, records the result, then ends the frame through finishRoll or readies
     * the next ball.
     */
    private void handleRollResult() {
        leftPanelSprite.remove();
        rightPanelSprite.remove();
        String str = null;
        int standing = 0;
        for (int i = 0; i < 10; i++) {
            if (pinPositions[i] == null)
                standing++;
        }
        ImageFrame textImg = null;
        // Picked before rollNumber changes, so the split test in pickRollComment sees ball 1.
        String msg = pickRollComment(standing);

        // All ten down on a first ball, or on any ball of frame 10: a strike, or a spare when it
        // is ball 2 or 3 after a ball that left pins.
        if (standing == 10 && (rollNumber == 1 || frameIndex == 10)) {
            standing = 10;
            consecutiveStrikes++;

            // In frames 1 to 9 rollNumber becomes 2, so recordRoll writes 10 into the second slot
            // and the frame ends below.
            if (frameIndex < 10)
                rollNumber++;
            else if (rollNumber == 1) {
                // restart 10th frame
                initFrameTables();
                str = pickStrikeComment();
            } else if ((rollNumber != 2 && rollNumber != 3) || consecutiveStrikes <= 1) {
                if (rollNumber != 2 && rollNumber != 3)
                    str = pickStrikeComment();
                else {
                    if (rollNumber == 2) {
                        initFrameTables();
                        str = "spare";
                        GameCanvas.playSound(winSoundId, 1);
                    }
                    consecutiveStrikes = 0;
                }
            } else if (rollNumber == 2) {
                // Ball 2 re-racks for ball 3. A strike on ball 3 needs neither; finishRoll names it.
                initFrameTables();
                str = pickStrikeComment();
            }
        } else if (standing == 10) {
            standing = 11;
            consecutiveStrikes = 0;
        } else {
            consecutiveStrikes = 0;
            // First ball on a fresh rack: ball 1, or a tenth-frame ball after a strike re-racked
            // the pins.
            if (rollNumber == 1 || (frameIndex == 10 && (previousRollScore() == 10))) {
                if (standing == 0) {
                    switch (GameCanvas.randomInt(5)) {
                        case 0:
                            str = "you like it in the gutter!";
                            break;
                        case 1:
                            str = "doh! that was pretty lame!";
                            break;
                        case 2:
                            str = "do that again and i'll sit on you!";
                            break;
                        case 3:
                            str = "you're an embarassment!";
                            break;
                        default:
                            str = "if i didn't laugh i'd cry!";
                    }

                    GameCanvas.playSound(foulSoundId, 1);
                } else if (rollNumber < 3)
                    str = standing + " down";
            } else {
                // must be 2nd or 3rd
                standing = standing - previousRollScore();

                // On a second ball the count became the pins of this ball alone, so 0 means it
                // missed everything standing.
                if (standing == 0) {
                    queueMessage("gutter ball");
                    GameCanvas.playSound(foulSoundId, 1);
                }
            }
        }

        // For open frames 1 to 9 the second slot gets this ball's pins alone, while finishRoll
        // later scores the whole frame's count.
        recordRoll(standing);
        // The frame ends on ball 2 of frames 1 to 9, on ball 2 of frame 10 when neither ball
        // cleared the rack, and on ball 3 of frame 10.
        if (((frameIndex < 10 && rollNumber == 2) || (frameIndex == 10 && standing < 10 && previousRollScore() < 10 && rollNumber == 2) || (frameIndex == 10 && rollNumber == 3))) {
            if (str != null) {
                queueMessage(str);
                finishRoll();
            } else
                finishRoll();
        } else {
            // Next ball of the same frame: with a message queued, its event 0x17 calls
            // setupNextFrame once dismissed; otherwise the ball is set up at once.
            rollNumber++;
            ballSprite.remove();

            if (str != null) {
                queueMessage(str);
                if (msg != null)
                    queueMessage(msg);

                showMessage((short) 23, standing >= 7 ? happyFace : sadFace);
            } else
                setupNextFrame();
        }
    }

    private void initFrameTables() {
        pinPositions = new int[10][2];
        pinRolls = new int[10][4][];
        pinBodies = new Body[10];

        // Rows go back to front: slots 0 to 3 at y 488 with x -15, -5, 5, 15; 4 to 6 at 481 with x
        // -10, 0, 10; 7 and 8 at 474 with x -5, 5; slot 9 at 467 with x 0, the pin nearest the
        // bowler.
        int startX = -15, startY = 488;
        int slot = 0;

        // rows of 4, 3, 2 and 1 pins
        for (int i = 0; i < 4; i++) {
            for (int j = i; j < 4; j++) {
                pinPositions[slot][0] = startX;
                pinPositions[slot][1] = startY;
                startX += 10;
                slot++;
            }
            startY -= 7;
            startX -= (3 - i) * 10 + 5;
        }
    }

    /**
     * Called once per frame from finishRoll. roll is the number of pins down at the end of the
     * frame, because the rack is not reset between balls of a frame. Frames 1-9 add it to their
     * own score and pass it on to a preceding strike, their first ball to the strike before that
     * or a spare.
     * Frame 10 pays the bonuses frames 8 and 9 are owed.
     */
    public void scoreRoll(int roll) {
        // score current roll
        if (frameIndex == 10) {
            // Bonuses owed to frames 8 and 9 are paid first, then frame 10's own points are added.
            totalScore += payTenthFrameBonuses(rolls, frameScores);
            scoreTenthFrame(roll);
            return;
        }

        // single roll update
        totalScore += roll;
        // roll is the frame's total pin count, so an open frame of 4 and 3 adds 7 here.
        frameScores[frameIndex - 1] += roll;

        int realFrame = frameIndex - 1;

        // previous frame gets bonus
        if (realFrame > 0) {
            // previous frame was a strike
            if (rolls[(realFrame - 1) * 2 + 1] == 10) {
                // Strike bonus: the previous frame gets this whole frame's count, both balls.
                totalScore += roll;
                frameScores[realFrame - 1] += roll;
                realFrame--;

                // could be a double!
                if (realFrame > 0 && rolls[(realFrame - 1) * 2 + 1] == 10) {
                    // it takes only this frame's first ball
                    roll = rolls[(frameIndex - 1) * 2 + 1] == 10 ? 10 : rolls[(frameIndex - 1) * 2];
                    totalScore += roll;
                    frameScores[realFrame - 1] += roll;
                }
            } else if (rolls[(realFrame - 1) * 2 + 1] == 11)
            // spare bonus
            {
                // Spare bonus: previousRollScore here reads this frame's first slot; a strike
                // leaves that slot 0, so a strike after a spare passes 10 instead.
                int bonus = roll == 10 && rolls[(frameIndex - 1) * 2 + 1] == 10 ? 10 : previousRollScore();
                totalScore += bonus;
                frameScores[realFrame-- - 1] += bonus;
            }
        }

        drawScoreBoard();
    }

    /**
     * Adds to frames 8 and 9 the bonuses frame 10 pays them and gives their sum. Frame 10's first
     * two balls are the bonus of a strike in frame 9, its first ball that of a spare there or of a
     * strike in frame 8 before one in 9. Slot 19 holds 10 after a spare, as in scoreTenthFrame.
     */
    static int payTenthFrameBonuses(int[] rolls, int[] frameScores) {
        // Example: strikes in frames 8 and 9 and a tenth frame of 7 then 2 give bonus9 = 9 and
        // bonus8 = 7; a spare in frame 9 with a first tenth ball of 7 gives bonus9 = 7.
        int firstBall = rolls[18];
        int firstTwo = rolls[19] == 10 && rolls[18] < 10 ? 10 : rolls[18] + rolls[19];
        int bonus9 = rolls[17] == 10 ? firstTwo : rolls[17] == 11 ? firstBall : 0;
        int bonus8 = rolls[15] == 10 && rolls[17] == 10 ? firstBall : 0;
        frameScores[8] += bonus9;
        frameScores[7] += bonus8;
        return bonus9 + bonus8;
    }

    /**
     * Adds frame 10's three slots. A 10 stored after a slot below 10 is a spare count, so only the
     * difference is added: 6, spare, 5 scores 6 + 4 + 5 = 15, while three strikes score 30.
     */
    private void scoreTenthFrame(int roll) {
        int points = 0;

        for (int i = 18; i < 21; i++) {
            if (i > 18 && rolls[i] == 10 && rolls[i - 1] < 10)
                points += rolls[i] - rolls[i - 1];
            else
                points += rolls[i];
        }

        frameScores[frameIndex - 1] += points;
        totalScore += points;
        drawScoreBoard();
    }

    private void recordRoll(int score) {
        // record score on panel
        engine.clipArea = new int[]{0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT};
        setViewport(36);
        // Ball index within the frame, zero-based, for the mark's x position.
        int roll = rollNumber - 1;
        // Frame 10 stores a spare as 10 here; only the mark drawn below becomes 11.
        rolls[(frameIndex - 1) * 2 + (rollNumber - 1)] = score;

        // spare
        if (frameIndex == 10 && (rollNumber == 2 || rollNumber == 3) && score == 10 && (previousRollScore() < 10))
            score = 11;

        // markFrame is cut with count 12 and score picks index 0 to 11, with 10 for a strike and
        // 11 for a spare.
        markFrame.select(score);

        Sprite markSpr = new Sprite(markFrame);
        // Frames are 16 pixels apart and balls 7, so ball 2 of frame 3 is drawn at x 39.
        markSpr.setLeft((frameIndex - 1) * 16 + roll * 7);
        markSpr.setTop(1);
        markSpr.paint(0, 0, scoreBarGraphics);
        repaint();
    }

    /**
     * Repaints the running total of each frame up to frameIndex; called before frameIndex is
     * raised, so the frame just scored is included.
     */
    private void drawScoreBoard() {
        engine.clipArea = new int[]{0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT};
        setViewport(36);

        Graphics graphics = scoreBarGraphics;

        int total = 0;
        int startX = 1;
        if (startX < 0)
            startX = 0;

        // Bar paints a number with the ten frames of markSprite, aligned by setAlignment(1).
        Bar tlMarks = new Bar(0, 0, 3, markSprite);
        tlMarks.setAlignment(1);

        int frame;
        for (frame = 1; frame <= frameIndex; frame++) {
            total += frameScores[frame - 1];
            // 16 pixels per frame, matching the cell layout of buildScoreBar.
            int x = (frame - 1) * (7 * 2 + 2);
            graphics.setColor(SCORE_FILL_COLOR[0], SCORE_FILL_COLOR[1], SCORE_FILL_COLOR[2]);
            graphics.fillRect(x, 12, frame == 10 ? 21 : 14, 6);

            tlMarks.setLeft(x + startX);
            tlMarks.setTop(13);
            tlMarks.setValue(total);
            tlMarks.paint(0, 0, scoreBarGraphics);
        }
    }

    /**
     * Slot of the ball before the current one: on ball 2 or 3 the same frame's previous slot, on
     * ball 1 the previous frame's second slot, so ball 1 of frame 4 reads rolls[5].
     */
    private int previousRollScore() {
        int frameNum = rollNumber > 1 ? frameIndex : frameIndex - 1;
        int roll = rollNumber > 1 ? rollNumber - 1 : 2;
        return rolls[(frameNum - 1) * 2 + (roll - 1)];
    }

    // user input begins here
    public void onKeyPressed(int keyCode) {
        // Set by onSpriteStateChanged once a message panel settles; any key then steps the
        // messages.
        if (screenState == 18) {
            advanceMessage();
            return;
        }

        // While screenState is 15 no case below matches, so keys do nothing while a message panel
        // is moving.
        int a = engine.getGameAction(keyCode);

        switch (screenState) {
            // Any other key returns before the hint arrows are removed.
            case 3:
                switch (a) {
                    case GameCanvas.LEFT:
                    // Left and right only clear the hint arrows here; the ball itself moves in
                    // update while the key is held.
                    case GameCanvas.RIGHT:
                        break;
                    case GameCanvas.FIRE:
                        GameCanvas.playSound(tingSoundId, 1);
                        setupPowerScreen();
                        break;
                    default:
                        return;
                }
                leftPanelSprite.remove();
                rightPanelSprite.remove();
                break;
            // FIRE freezes the aim marker: its mode changes, the driver leftArrow loses its
            // oscillator, and setActiveSprite moves on to screenState 6.
            case 4:
                switch (a) {
                    case GameCanvas.FIRE:
                        engine.setKeyMode(28);
                        rightArrow.setMode((byte) 1);
                        leftArrow.setEffect((Effect) null);
                        setActiveSprite(rightArrow, (short) 24);
                        GameCanvas.playSound(tingSoundId, 1);
                        break;
                }
                break;
            // FIRE freezes the power button by removing its oscillator, leaving its height for
            // readPowerState.
            case 5:
                switch (a) {
                    case GameCanvas.FIRE:
                        engine.setKeyMode(28);
                        startButton.setMode((byte) 1);
                        startButton.setSecondaryEffect((Effect) null);
                        setActiveSprite(startButton, (short) 24);
                        GameCanvas.playSound(tingSoundId, 1);
                        break;
                }
                break;
            // A key while screenState is 6 removes activeSprite.
            case 6:
                activeSprite.remove();
                break;
            case 12:
                // FIRE freezes the spin button where it is, leaving its offset for readSpinState.
                switch (a) {
                    case GameCanvas.FIRE:
                        engine.setKeyMode(28);
                        menuButton.setMode((byte) 1);
                        menuButton.setEffect((Effect) null);
                        setActiveSprite(menuButton, (short) 24);
                        GameCanvas.playSound(tingSoundId, 1);
                        break;
                }
                break;
        }
    }

    /**
     * Adjusts sprites on every engine update by id; every path returns true.
     */
    public boolean onSpriteUpdate(Sprite sprite) {
        switch (sprite.getId()) {
            case 0x4:
                rightArrow.pos[0] = toScreenX(GameCanvas.toFixed(leftArrow.pos[0]), THROW_Y);
                break;
            // Rolling ball: reads its velocity, adds THROW_STEP away from the centre line (a ball
            // at x 0 goes left) plus the current spin, and sets it back.
            case 0x8:
                ballCoords[0] = ballBody.getProperty(708033);
                ballCoords[1] = ballBody.getProperty(708034);
                if (ballSprite.pos[0] > 0)
                    ballCoords[0] += THROW_STEP;
                else
                    ballCoords[0] -= THROW_STEP;

                // Spin adds its full value on the first update and shrinks by PIN_NUDGE_STEP each
                // update, so spin of three steps acts for three updates.
                ballCoords[0] += spinOffset;

                // spin decays towards zero
                if (spinOffset > 0) {
                    spinOffset -= PIN_NUDGE_STEP;
                    if (spinOffset < 0)
                        spinOffset = 0;
                } else if (spinOffset < 0) {
                    spinOffset += PIN_NUDGE_STEP;
                    if (spinOffset > 0)
                        spinOffset = 0;
                }

                ballBody.setVelocity(ballCoords[0], ballCoords[1]);
                break;
            // A ball that hit the gutter edge keeps 0 sideways speed and gains SPIN_STEP_UNIT
            // forward speed on each update.
            case 0x9:
                ballCoords[0] = ballBody.getProperty(708033);
                ballCoords[1] = ballBody.getProperty(708034);
                ballCoords[1] += SPIN_STEP_UNIT;
                ballBody.setVelocity(ballCoords[0], ballCoords[1]);
                break;
            // Keeps the ball image on the ball: scaled lane units in the top-down view, projected
            // and resized by depth in the perspective view.
            case 0xe:
                switch (state) {
                    case 10:
                        pinSprite.pos[0] = pinAnchorX(ballSprite.pos[0], 0);
                        pinSprite.setBottom(pinAnchorY(0, ballSprite.pos[1]));
                        return true;
                    case 11:
                        int x = ballBody.getProperty(708031);
                        int y = ballBody.getProperty(708032);

                        int size = sizeOf(BALL_DIAMETER, y);
                        pinSprite.setFrame(pinFrameFor(size));

                        pinSprite.pos[0] = toScreenX(x, y);
                        pinSprite.setBottom(toScreenY(0, y));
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
     * Top-down mapping: three pixels per lane unit from CENTER_X, so the back-left pin at x -15
     * lands at CENTER_X - 45.
     */
    public int pinAnchorX(int x, int y) {
        return CENTER_X + x * 3;
    }

    /**
     * Lane y 500 maps to 0 and each unit nearer the bowler adds 3 pixels, so the head pin's base
     * at y 463 lands at 111.
     */
    public int pinAnchorY(int x, int y) {
        return (500 - y + x) * 3;
    }

    /**
     * Top-down sizes scale by 3 at any depth, so size 8 gives 24.
     */
    public int pinSize(int size, int y) {
        return size * 3;
    }

    /**
     * Perspective x: the fixed-point lane x divided by depth plus projectionOffsetY, scaled by
     * projectionDepth and shifted by originX, so lines of constant x converge as y grows.
     */
    public int toScreenX(int x, int y) {
        return GameCanvas.toInt(originX + GameCanvas.mul(GameCanvas.div(x, y + projectionOffsetY), projectionDepth));
    }

    /**
     * Perspective y: the height offset from projectionShiftX divided by the same depth term, so
     * the same lane y gives the same screen row for any x.
     */
    public int toScreenY(int x, int y) {
        return GameCanvas.toInt(projectionScaleX + GameCanvas.mul(GameCanvas.div(x - projectionShiftX, y + projectionOffsetY), projectionDepth));
    }

    /**
     * Projected size of a length d at depth y, with the same divisor as the projection; smaller
     * farther away, and pinFrameFor turns it into a ball frame.
     */
    public int sizeOf(int d, int y) {
        return GameCanvas.toInt(GameCanvas.mul(GameCanvas.div(d - aimShiftX, y + projectionOffsetY), projectionDepth));
    }

    /**
     * 35 repaints the whole screen; 36 marks the area below the 28-pixel score bar for repaint.
     * Both take the full width and turn off fullRedraw.
     */
    private void setViewport(int flags) {
        switch (flags) {
            case 35:
                GameCanvas.repaintArea[1] = 0;
                GameCanvas.repaintArea[3] = GameCanvas.SCREEN_HEIGHT;
                repaint(0, 0, width, GameCanvas.SCREEN_HEIGHT);
                break;
            case 36:
                GameCanvas.repaintArea[1] = 28;
                GameCanvas.repaintArea[3] = height - 28;
                break;
            default:
                break;
        }

        GameCanvas.repaintArea[0] = 0;
        GameCanvas.repaintArea[2] = width;
        engine.fullRedraw = false;
    }

    /**
     * Builds the score bar panel with its off-screen image and draws the empty frame cells;
     * recordRoll and drawScoreBoard later paint into the same image.
     */
    private void buildScoreBar() {
        scoreBarImage = GameCanvas.createImage(165, 19, 0);
        scoreBarGraphics = scoreBarImage.getGraphics();
        scoreBarGraphics.setColor(BANNER_COLOR[0], BANNER_COLOR[1], BANNER_COLOR[2]);
        scoreBarGraphics.fillRect(0, 0, width, scoreBarImage.getHeight());

        scoreBar = new Panel(0, 0, width, 28);
        scoreBar.style = 1;
        scoreBar.setBackground(PANEL_BORDER);
        engine.addPanel(scoreBar);

        scoreBarFrame = new ImageFrame(scoreBarImage);
        scoreBarLabel = new Sprite(scoreBarFrame);
        scoreBarLabel.pos[0] = width / 2;
        scoreBarLabel.setTop(4);
        scoreBar.addSprite(scoreBarLabel);

        // The solid shape and the outline are each 2 pixels larger than the image on every side;
        // the outline is one pixel shorter because drawn rectangles extend one pixel past their
        // size.
        Shape shape = new Shape(scoreBarLabel.getLeft() - 2, scoreBarLabel.getTop() - 2, scoreBarImage.getWidth() + 4, scoreBarImage.getHeight() + 4);
        shape.setColor(BANNER_COLOR);
        scoreBar.addLayer(new Sprite(new ImageFrame(shape)), 0);
        shape = new Shape(scoreBarLabel.getLeft() - 2, scoreBarLabel.getTop() - 2, scoreBarImage.getWidth() + 4 - 1, scoreBarImage.getHeight() + 4 - 1);
        shape.setColor(OUTLINE_COLOR);
        shape.setFilled(false);
        scoreBar.addLayer(new Sprite(new ImageFrame(shape)), 0);

        int x = 0;
        int[] c = TEAL_COLOR;

        // Each frame cell is 16 pixels: a red cell 14 wide (21 for frame 10), a blue 7 by 12 mark
        // box in its second half, then a 2-pixel gap, so the loop ends at x 160.
        for (int i = 0; i < 10; i++) {
            scoreBarGraphics.setColor(SCORE_FILL_COLOR[0], SCORE_FILL_COLOR[1], SCORE_FILL_COLOR[2]);

            // the 10th frame is wider
            scoreBarGraphics.fillRect(x, 0, i == 9 ? 21 : 14, scoreBarImage.getHeight());

            x += 7;
            // frame background
            scoreBarGraphics.setColor(BLUE_COLOR[0], BLUE_COLOR[1], BLUE_COLOR[2]);
            scoreBarGraphics.fillRect(x, 0, 7, 12);

            if (i < 9) {
                scoreBarGraphics.setColor(c[0], c[1], c[2]);
                scoreBarGraphics.drawRect(x, 0, 7, 11);
            }

            x += 7;
            x += 2;
        }

        // fill out final X for marks
        x -= 2;
        // The colour is still blue, set in the last pass where the teal outline is skipped; the
        // box at x 158 is frame 10's third mark slot, ending at the image's width of 165.
        scoreBarGraphics.fillRect(x, 0, 7, 12);

        // fill out total box
        x -= 7;
        // Outlines the two right boxes of frame 10 together, from x 151.
        scoreBarGraphics.setColor(c[0], c[1], c[2]);
        scoreBarGraphics.drawRect(x, 0, 13, 11);
    }

    /**
     * Cuts every frame used by the game from the sheets and creates the lane image; initLevel
     * calls it before buildScoreBar and the sprites that use these frames.
     */
    private void loadFrames() {
        final int titleSize = 25;
        Image image = loadBowlingImage();

        rightArrowFrame = new ImageFrame(image, 0, 0, 12, 12, 1);
        startButtonFrame = new ImageFrame(image, 12, 0, 12, 12, 1);
        titleFrame = new ImageFrame(image, 0, 12, 12, 108, 1);
        menuFrame = new ImageFrame(image, 24, 0, 12, 12, 1);
        scoreFrame = new ImageFrame(image, 12, 12, 108, 12, 1);
        // Frames that recordRoll selects by pins down, strike or spare.
        markFrame = new ImageFrame(image, 36, 0, 7, 8, 12);
        hitFrame = new ImageFrame(image, 12, 24, 9, 11, 10);
        // Ten frames used by the Bar in drawScoreBoard to paint totals.
        markSprite = new ImageFrame(image, 12, 48, 4, 5, 10);
        sparkleFrame = new ImageFrame(image, 12, 36, 36, 12, 1);
        laneFrame = new ImageFrame(image, 150, 0, titleSize, titleSize, 4, 16, 127);

        ballFrame = new ImageFrame(loadBowlingImage(), sheetX1, sheetY1, sheetW1, sheetH1, 1);

        pinSpriteSheet = new ImageFrame(loadBowlingImage(), sheetX3, sheetY3, sheetW3, sheetH3, 4, 16, 127);
        // Lane image below the 28-pixel score bar; drawPins, drawLaneBackground and setState paint
        // into it through laneGraphics.
        laneImage = GameCanvas.createImage(width, height - 28, 0);
        laneGraphics = laneImage.getGraphics();
        scoreBoardFrame = new ImageFrame(laneImage);
        int setX = 12;
        int setY = 53;
        int setSize = 28;

        // Nine ball frames from 28 down to 12 pixels in steps of 2, four on the first sheet row
        // and five on the next, 56 pixels lower.
        pinFrames = new ImageFrame[9];
        for (int i = 0; i < pinFrames.length; i++) {
            pinFrames[i] = new ImageFrame(image, setX, setY, setSize, setSize, 2, 16, 127);
            pinFrames[i].setPeriod(3);
            int[] pinBnds = pinFrames[i].getBounds();
            // Trims one twelfth of width and height from each side, so a 28-wide bounds loses 2
            // pixels per side.
            pinFrames[i].setBounds(new int[]{pinBnds[0] + pinBnds[2] / 12, pinBnds[1] + pinBnds[3] / 12, pinBnds[2] - pinBnds[2] / 12 * 2, pinBnds[3] - pinBnds[3] / 12 * 2});
            setX += setSize;
            setSize -= 2;

            if (i == 3) {
                setX = 12;
                setY += 56;
            }
        }

        engine.loadPanelFrames();
        moreArrowFrame = engine.panelFrames[3];

        frameBadge = new ImageFrame(image, 150, titleSize * 4, 24, 12, 2, 16, 127);
        frameBadge.setPeriod(2);
        spareFrame = new ImageFrame(image, 150, titleSize * 4 + 24, 24, 12, 2, 16, 127);

        pointerFrame = new ImageFrame(image, titleSize * 3 + 9, 36, 12, 12, 3);
        pointerFrame.setPeriod(2);

        dotFrame = new ImageFrame(image, 0, 120, 12, 12, 2, 16, 127);
        missFrame = new ImageFrame(image, titleSize * 5 + 7, 0, 12, 12, 1);

        // If building the faces throws, empty frames are used so showMessage still has a
        // background frame.
        try {
            Image bettyImg = loadBettyImage();
            happyFace = new ImageFrame(bettyImg, 0, 0, 48, 48, 1);
            sadFace = new ImageFrame(bettyImg, 48, 0, 48, 48, 1);
        } catch (Exception ex) {
            happyFace = new ImageFrame();
            sadFace = new ImageFrame();
        }
    }

    /**
     * Maps a projected size to a ball frame: size 20 gives (28 - 20) / 2 = 4, the 20-pixel frame;
     * larger sizes clamp to frame 0 and smaller ones to frame 8.
     */
    private ImageFrame pinFrameFor(int size) {
        int frame = (28 - size) / 2;

        if (frame < 0)
            return pinFrames[0];
        if (frame >= pinFrames.length)
            return pinFrames[pinFrames.length - 1];

        return pinFrames[frame];
    }

    /**
     * Allocates the score tables and image frames, then the ball image with id 14, and adds the
     * lane image as layer 0.
     */
    private void initLevel() {
        repaint(0, 28, width, height - 28);
        rolls = new int[21];
        frameScores = new int[10];
        pinImages = new Sprite[10];
        totalScore = 0;
        bonusPending = 0;
        loadFrames();
        buildScoreBar();
        scoreBoard = new Sprite(scoreBoardFrame);
        scoreBoard.setTop(28);
        scoreBoard.pos[0] = width / 2;

        pinSprite = new Sprite(pinFrames[0]);
        pinSprite.setId((short) 14);
        pinSprite.listener = this;

        addSprite(pinSprite);
        addLayer(scoreBoard, 0);
    }

    /**
     * frameIndex must be 1 before resetGame builds the first frame.
     */
    public void startGame() {
        initLevel();
        setBackground((int[]) null);

        frameIndex = 1;
        resetGame();
    }

    public void onResume() throws Exception {
    }

    /**
     * screenState 0 makes onSpriteEvent ignore events that arrive after release; frames are
     * disposed and the static images cleared so the next game reloads them.
     */
    public void releaseResources() {
        engine.setKeyMode(22);

        screenState = 0;

        super.release();
        scoreBar.release();
        scoreBar.remove();
        scoreBarImage = null;
        scoreBarGraphics = null;

        laneImage = null;
        laneGraphics = null;

        bgImage = null;
        bowlingImage = null;
        bettyImage = null;
        fontImage = null;

        if (messagePanel != null) {
            messagePanel.listener = null;
            messagePanel.remove();
            messagePanel.release();
        }

        rightArrowFrame.dispose();
        titleFrame.dispose();
        startButtonFrame.dispose();
        scoreFrame.dispose();
        menuFrame.dispose();
        scoreBarFrame.dispose();
        markFrame.dispose();
        hitFrame.dispose();
        markSprite.dispose();
        sparkleFrame.dispose();
        scoreBoardFrame.dispose();
        laneFrame.dispose();
        ballFrame.dispose();
        frameBadge.dispose();
        pointerFrame.dispose();
        spareFrame.dispose();
        dotFrame.dispose();
        missFrame.dispose();

        for (int i = 0; i < pinFrames.length; i++) {
            pinFrames[i].dispose();
        }

        happyFace.dispose();
        sadFace.dispose();

        engine.loadPanelFrames();
        setViewport(35);
        System.gc();
    }

    /**
     * Called separately from startGame; until it runs, the sound ids stay -1.
     */
    public void loadSounds() {
        rollSoundId = engine.loadSound("r_ex");
        thwumpSoundId = engine.loadSound("thwump");
        foulSoundId = engine.loadSound("foul");
        winSoundId = engine.loadSound("win");
        explosionSoundId = engine.loadSound("explosion");
        tingSoundId = engine.loadSound("ting");
        if (GameCanvas.audio.getMaxPlayers() <= 1)
            explosionSoundId = thwumpSoundId;
    }

    /**
     * Wireframe drawing of the current view in LINE_COLOR, with fallen-pin trails in MARK_COLOR in
     * the top-down view; returns true.
     */
    public boolean paintLane(Graphics g, int z, int cullX) {
        switch (state) {
            case 10:
                g.setColor(GameCanvas.LINE_COLOR[0], GameCanvas.LINE_COLOR[1], GameCanvas.LINE_COLOR[2]);
                // Vertical lines at CENTER_X plus or minus 93 and 63, the top-down x of lane x 31
                // and 21.
                g.drawLine(CENTER_X - 31 * 3, height, CENTER_X - 31 * 3, 0);
                g.drawLine(CENTER_X - 21 * 3, height, CENTER_X - 21 * 3, 0);
                g.drawLine(CENTER_X + 31 * 3, height, CENTER_X + 31 * 3, 0);
                g.drawLine(CENTER_X + 21 * 3, height, CENTER_X + 21 * 3, 0);

                // Ball outline in top-down units, 24 pixels wide.
                g.drawArc(pinAnchorX(ballSprite.pos[0] - 4, ballSprite.pos[1]), pinAnchorY(-8, ballSprite.pos[1]), 24, 24, 0, 360);

                for (int i = 0; i < 10; i++) {
                    if (pinPositions[i] == null)
                        continue;

                    int left = pinPositions[i][0] - 3;
                    int right = pinPositions[i][0] + 3;

                    int baseLeft = pinPositions[i][0] - 4;
                    int baseRight = pinPositions[i][0] + 4;
                    // Each pin is a head circle, two sides and a base circle, in top-down units.
                    g.drawArc(pinAnchorX(left, pinPositions[i][1]), 28 + pinAnchorY(-6, pinPositions[i][1] + 3), pinSize(6, pinPositions[i][1]), pinSize(6, pinPositions[i][1]), 0, 360);
                    g.drawLine(pinAnchorX(left, pinPositions[i][1]), 28 + pinAnchorY(-6, pinPositions[i][1]), pinAnchorX(baseLeft, pinPositions[i][1]), pinAnchorY(0, pinPositions[i][1]));
                    g.drawLine(pinAnchorX(right, pinPositions[i][1]), 28 + pinAnchorY(-6, pinPositions[i][1]), pinAnchorX(baseRight, pinPositions[i][1]), pinAnchorY(0, pinPositions[i][1]));
                    g.drawArc(pinAnchorX(baseLeft, pinPositions[i][1]), 28 + pinAnchorY(0, pinPositions[i][1] + 4), pinSize(8, pinPositions[i][1]), pinSize(8, pinPositions[i][1]), 0, 360);
                }

                g.setColor(GameCanvas.MARK_COLOR[0], GameCanvas.MARK_COLOR[1], GameCanvas.MARK_COLOR[2]);
                for (int i = 0; i < 10; i++) {

                    if (pinRolls[i][0] == null)
                        continue;

                    for (int j = 0; j < 4; j++) {

                        if (pinRolls[i][j] == null)
                            break;

                        // later positions of a falling pin are drawn smaller
                        int r = 4 - (j * 1);
                        if (r <= 0)
                            r = 1;
                        int d = r * 2;
                        g.drawArc(pinAnchorX(pinRolls[i][j][0] - r, pinRolls[i][j][1] + r), 28 + pinAnchorY(0, pinRolls[i][j][1] + r), pinSize(d, pinRolls[i][j][1]), pinSize(d, pinRolls[i][j][1]), 0, 360);
                    }
                }
                break;
            // Perspective view: the four lane lines, the ball outline and a box per standing pin,
            // all projected from fixed-point lane coordinates.
            case 11: {
                g.setColor(GameCanvas.LINE_COLOR[0], GameCanvas.LINE_COLOR[1], GameCanvas.LINE_COLOR[2]);
                g.drawLine(toScreenX(LANE_LEFT_X, LANE_LENGTH), toScreenY(0, LANE_LENGTH), toScreenX(LANE_LEFT_X, 0), toScreenY(0, 0));
                g.drawLine(toScreenX(AIM_MIN_X, LANE_LENGTH), toScreenY(0, LANE_LENGTH), toScreenX(AIM_MIN_X, 0), toScreenY(0, 0));
                g.drawLine(toScreenX(LANE_RIGHT_X, LANE_LENGTH), toScreenY(0, LANE_LENGTH), toScreenX(LANE_RIGHT_X, 0), toScreenY(0, 0));
                g.drawLine(toScreenX(AIM_MAX_X, LANE_LENGTH), toScreenY(0, LANE_LENGTH), toScreenX(AIM_MAX_X, 0), toScreenY(0, 0));

                int ballX = ballBody.getProperty(708031);
                int ballY = ballBody.getProperty(708032);

                g.drawArc(toScreenX(ballX - TOUCH_SLOP, ballY), toScreenY(0 - BALL_DIAMETER, ballY), sizeOf(BALL_DIAMETER, ballY), sizeOf(BALL_DIAMETER, ballY), 0, 360);

                for (int i = 0; i < 10; i++) {
                    if (pinPositions[i] == null)
                        continue;

                    int x = GameCanvas.toFixed(pinPositions[i][0] - 3);
                    int y = GameCanvas.toFixed(pinPositions[i][1]);

                    g.drawRect(toScreenX(x, y), toScreenY(0 - DOT_SIZE, y), sizeOf(PIN_BOX_WIDTH, y), sizeOf(DOT_SIZE, y));
                }

                break;
            }
            default:
                break;
        }

        return true;
    }

    // dish out events for this sprite
    public void onSpriteEvent(Sprite sprite) {
        // screenState 0 is set by releaseResources, after which events are ignored.
        if (screenState == 0)
            return;

        // Message panels carry their follow-up id with bit 0x800 set; the bit is stripped so the
        // switch below runs the follow-up, and the text frame of the message is disposed.
        if ((sprite.getId() & 0x800) > 0) {
            sprite.setId((short) (sprite.getId() ^ 0x800));
            setFlag(1024, true);
            messageText.getFrame().dispose();
        }

        // 4, 5 and 12 end the aim, power and spin screens; 8 and 9 end a roll; 0x16 and 0x17 come
        // from the frame and ball messages, 0x22 from the frame intro and 0xd from game over.
        switch (sprite.getId()) {
            case 0x4:
                readAimState();
                setupSpinScreen();
                break;
            case 0x5:
                readPowerState();
                setupAimScreen();
                break;
            case 0x8:
            case 0x9:
                handleRollResult();
                break;
            case 0xc:
                readSpinState();
                startThrow();
                break;
            case 0xd:
                returnToMenu();
                break;
            case 0x11:
                resetGame();
                break;
            case 0x14:
                finishRoll();
                break;
            case 0x16:
                resetGame();
                break;
            case 0x17:
                setupNextFrame();
                break;
            case 0x22:
                setupBallSprites();
                break;
            default:
                break;
        }
    }

    /**
     * A tagged message panel entering state 9 puts the screen into state 18, where the next key
     * calls advanceMessage.
     */
    public boolean onSpriteStateChanged(Sprite sprite, int oldState, int newState) {
        if ((sprite.getId() & 0x800) > 0 && newState == 9) {
            screenState = 18;
        }
        return true;
    }

    /**
     * Runs after a sprite moves: hit checks and lane bounds for the ball; every path returns true.
     */
    public boolean onSpriteMoved(Sprite sprite) {
        switch (sprite.getId()) {
            case 0x8:
                // Ball reach is PIN_HIT_RADIUS + TOUCH_SLOP, so a ball at (0, 460) reaches the
                // head pin at (0, 467), 7 units away.
                if (rollDelay == 0)
                    knockPinsIn(ballBody, ballSprite.pos, TOUCH_SLOP);

                // Dirty boxes collected by throwPinsAt are painted into the lane image only in the
                // top-down view.
                if (state == 10 && pendingPins != null) {
                    drawPins(pendingPins);
                    pendingPins = null;
                }

                // bounce off the gutter edges
                boolean bnce = false;
                if (ballSprite.pos[0] < -26) {
                    ballSprite.pos[0] = -26;
                    bnce = !bnce;
                } else if (ballSprite.pos[0] > 26) {
                    ballSprite.pos[0] = 26;
                    bnce = !bnce;
                }

                // After a bounce sideways speed is zeroed and id 9 stops hit checks, so the ball
                // runs on down the gutter.
                if (bnce) {
                    ballCoords[1] = ballBody.getProperty(708034);
                    ballCoords[0] = 0;
                    ballBody.setVelocity(ballCoords[0], ballCoords[1]);
                    ballSprite.setId((short) 9);
                }

            // Falls through from case 8, so a rolling ball also gets the end-of-lane and
            // view-switch checks.
            case 0x9:
                // Past y 504 during a throw the ball stops and setActiveSprite hands it to
                // onSpriteEvent, where ids 8 and 9 call handleRollResult.
                if (ballSprite.pos[1] > 504 && screenState == 7) {
                    sprite.setEffect((Effect) null);
                    setActiveSprite(sprite, (short) 24);
                } else if (ballSprite.pos[1] >= SCORE_LIMIT_Y && state == 11)
                    setState(10);
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Per-tick logic by screenState; every path returns true.
     */
    public boolean update() {
        switch (screenState) {
            case 3:
                // Compares fixed-point x against the limits, so the ball stops one step short of
                // crossing lane x -21 or 21; the body's x is synced from the sprite so the throw
                // starts from the new spot.
                int x = ballBody.getProperty(708031);
                if (engine.isKeyDown(GameCanvas.LEFT) && x > AIM_MIN_X) {
                    ballSprite.pos[0]--;
                    ballBody.setProperty(708031, GameCanvas.toFixed(ballSprite.pos[0]));
                } else if (engine.isKeyDown(GameCanvas.RIGHT) && x < AIM_MAX_X) {
                    ballSprite.pos[0]++;
                    ballBody.setProperty(708031, GameCanvas.toFixed(ballSprite.pos[0]));
                }
                break;
            case 7:
                switch (state) {
                    // Steps every knocked pin and adds one trail point per step until four are
                    // stored, testing each new point for chain hits.
                    case 10:
                        // Dirty boxes are rebuilt each update by throwPinsAt and drawn in
                        // onSpriteMoved.
                        pendingPins = null;
                        for (int i = 0; i < 10; i++) {
                            if (pinBodies[i] == null)
                                continue;

                            pinBodies[i].step();

                            // Slot 0 is always filled by throwPinsAt, so new points land in slots
                            // 1 to 3 with extra reach of 3, 2 and 1 lane units; frame -1 keeps
                            // drawPinMark from painting them.
                            for (int j = 0; j < 4; j++) {
                                if (pinRolls[i][j] == null) {
                                    pinRolls[i][j] = new int[3];
                                    pinRolls[i][j][0] = GameCanvas.toInt(pinBodies[i].getProperty(708031));
                                    pinRolls[i][j][1] = GameCanvas.toInt(pinBodies[i].getProperty(708032));
                                    pinRolls[i][j][2] = -1;
                                    knockPinsIn(pinBodies[i], pinRolls[i][j], GameCanvas.toFixed(4 - (j * 1)) - 0);
                                    break;
                                }
                            }
                        }
                        return true;
                    // Marks the ball image plus a 12-pixel margin on the left and 24 pixels extra
                    // each way for repaint instead of the whole screen.
                    case 11:
                        GameCanvas.repaintArea[0] = pinSprite.getLeft() - 12;
                        GameCanvas.repaintArea[1] = pinSprite.getTop();
                        GameCanvas.repaintArea[2] = pinSprite.getBounds()[2] + 24;
                        GameCanvas.repaintArea[3] = pinSprite.getBounds()[3] + 24;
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

    // knock a pin over, sending it away from the point of contact
    private void throwPinsAt(Body ball, int index, int[] dart) {
        // Sound plays once per throw, on the first pin contact.
        if (!rollStarted) {
            GameCanvas.playSound(thwumpSoundId, 1);
            rollStarted = true;
        }

        // Direction from the hitter's point to the pin, so pins fly away from where they were
        // struck.
        ballCoords[0] = GameCanvas.toFixed(pinPositions[index][0]);
        ballCoords[1] = GameCanvas.toFixed(pinPositions[index][1]);

        ballDelta[0] = GameCanvas.toFixed(dart[0]);
        ballDelta[1] = GameCanvas.toFixed(dart[1]);

        int[] pinCoords = GameCanvas.direction(ballDelta, ballCoords);
        ballDelta[0] = ball.getProperty(708033);
        ballDelta[1] = ball.getProperty(708034);
        // Speed of the hitter, ball or falling pin, which scales the pin's velocity.
        int fps = GameCanvas.length(ballDelta);
        pinCoords[0] = GameCanvas.mul(pinCoords[0], fps);
        pinCoords[1] = GameCanvas.mul(pinCoords[1], fps);

        pinBodies[index] = new Body(new Sprite(pinPositions[index][0], pinPositions[index][1]));
        pinBodies[index].setVelocity(pinCoords[0], pinCoords[1]);
        pinBodies[index].setProperty(10220221, PIN_SETTLE_STEP);

        int[] bounds = pinImages[index].getBounds();

        // Fallen pin image offset: a quarter of the image width plus a random part, so a 40-pixel
        // wide image shifts 10 plus randomInt(10) pixels sideways, to the side the pin moves
        // towards; vertically from minus a quarter of the height plus a random part.
        int startX = 0, startY = 0;
        startX = bounds[2] / 4;
        startX += GameCanvas.randomInt(startX);
        startY = -bounds[3] / 4;
        startY += GameCanvas.randomInt(bounds[3] / 2);

        // A pin with little forward speed takes the next sheet frame.
        final boolean up = Math.abs(pinCoords[1]) < GameCanvas.MIN_SPEED;
        int x;
        if (pinCoords[0] < 0)
            x = -startX;
        else
            x = startX;

        int flip = GameCanvas.randomInt(2) == 0 ? 0 : 1;

        // The first trail point is in top-down pixels, and its frame is 0 to 2 from flip and up;
        // the pin is then marked down.
        pinRolls[index][0] = new int[3];
        pinRolls[index][0][0] = pinAnchorX(pinPositions[index][0], pinPositions[index][1]) + x;
        pinRolls[index][0][1] = pinAnchorY(0, pinPositions[index][1]) - 4 + startY;
        pinRolls[index][0][2] = flip + (up ? 1 : 0);
        pinPositions[index] = null;

        // Two dirty boxes: the pin's old spot, 12 pixels taller, and the fallen image's spot.
        addCollisionBox(bounds[0], bounds[1], bounds[2], bounds[3] + 12);
        addCollisionBox(bounds[0] + x, bounds[1] + startY, bounds[2], bounds[3] + 12);
    }

    /**
     * Widens pendingPins to the union with the new box; the first box becomes pendingPins itself.
     */
    private void addCollisionBox(int x, int y, int width, int height) {
        int[] arr = new int[]{x, y, width, height};

        if (pendingPins == null)
            pendingPins = arr;
        else
            pendingPins = GameCanvas.union(arr, pendingPins);
    }

    /**
     * Paints one trail point of a fallen pin into the lane image with the frame it stores.
     */
    private void drawPinMark(int index, int spot) {
        // -1 marks chain-reaction stops from update, which are not drawn.
        if (pinRolls[index][spot][2] > -1) {
            pinSpriteSheet.select(pinRolls[index][spot][2]);
            pinSpriteSheet.paint(laneGraphics, pinRolls[index][spot][0], pinRolls[index][spot][1]);
        }
    }

    /**
     * Knocks over every standing pin within PIN_HIT_RADIUS + finalPower of coords, given in whole
     * lane units; returns whether any pin was hit.
     */
    private boolean knockPinsIn(Body ballBody, int[] coords, int finalPower) {
        boolean hit = false;
        for (int i = 0; i < 10; i++) {
            if (pinPositions[i] == null)
                continue;

            ballCoords[0] = GameCanvas.toFixed(pinPositions[i][0] - coords[0]);
            ballCoords[1] = GameCanvas.toFixed(pinPositions[i][1] - coords[1]);

            if (GameCanvas.length(ballCoords) <= PIN_HIT_RADIUS + finalPower) {
                throwPinsAt(ballBody, i, coords);
                hit = true;
            }
        }

        return hit;
    }

    /**
     * Splits message into words at single spaces, fills lines greedily up to length pixels, and
     * renders them centred 15 pixels apart into img or a new length by 15-per-line image. The
     * first word is read without checking, so message must not be empty.
     */
    public static Sprite wrapText(int[] lineColor, int length, String message, Image img) {
        Vector words = new Vector();
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int i = 0;

        for (; i < message.length(); i++) {
            // read one word
            StringBuffer word = new StringBuffer();

            // Consecutive spaces produce empty words, which widen the line by a space each.
            for (; i < message.length() && message.charAt(i) != ' '; i++)
                word.append(message.charAt(i));

            // add the word to the list
            words.addElement(word.toString());
        }

        // assemble the lines
        Enumeration e = words.elements();
        String str = e.nextElement().toString();

        while (true) {
            // A line takes at least one word even if that word alone is wider than length.
            while (measureText(line + " " + str) < length || line.length() == 0) {
                if (line.length() > 0) line.append(' ');

                line.append(str);

                if (e.hasMoreElements())
                    str = e.nextElement().toString();
                else {
                    str = null;
                    break;
                }

                // A word that is exactly a newline closes the current line.
                while (str.equals("\n")) {
                    lines.addElement(line.toString());
                    line = new StringBuffer();
                    if (!e.hasMoreElements()) break;
                    str = e.nextElement().toString();
                }

                if (str == null) break;
            }

            lines.addElement(line.toString());
            if (str == null) break;
            line = new StringBuffer();
        }

        int w = length;
        int h = lines.size() * 15;

        if (img == null)
            img = GameCanvas.createImage(length, h, 0);

        Graphics graphics = img.getGraphics();
        graphics.setColor(lineColor[0], lineColor[1], lineColor[2]);
        graphics.fillRect(0, 0, w, img.getHeight());

        // Text starts 6 pixels down; each line is centred using measureText.
        int y = 6;
        for (Enumeration lineEnum = lines.elements(); lineEnum.hasMoreElements(); y += 15) {
            line = new StringBuffer(lineEnum.nextElement().toString());
            drawText(line.toString(), img, (w - measureText(line.toString())) / 2, y);
        }

        return new Sprite(new ImageFrame(img));
    }

    /**
     * Maps a character to a glyph index: a to z give 0 to 25, digits 34 to 43, listed punctuation
     * 27 to 33, space 0x40, and anything else, uppercase included, 0x1A, which is why messages are
     * lowercased first.
     */
    private static char charToGlyph(char c) {
        char letter;

        switch (c) {
            default:
                if (c < 'a' || c > 'z') {
                    if (c >= '0' && c <= '9') {
                        letter = (char) (c - 48 + 0x22);
                    } else {
                        letter = 0x1A;
                    }
                } else {
                    letter = (char) (c - 'a');
                }
                break;
            case ' ':
                letter = 0x40;
                break;
            case '!':
            case '/':
                letter = 0x20;
                break;
            case '#':
            case ',':
                letter = 0x1E;
                break;
            case '?':
            case '*':
                letter = 0x1D;
                break;
            case '\'':
                letter = 0x1C;
                break;
            case '@':
            case ':':
                letter = 0x1F;
                break;
            case '=':
                letter = 0x21;
                break;
            case '.':
                letter = 0x1B;
                break;
        }

        return letter;
    }

    /**
     * Sums glyph widths minus one, so a glyph listed as 8 wide advances 7; only space maps past
     * the 44 glyphs and takes a fixed 5.
     */
    public static int measureText(String text) {
        int length = 0;

        for (int i = 0, term = text.length(); i < term; i++) {
            char glyph = charToGlyph(text.charAt(i));

            if (glyph < 0x2C)
                length += glyphWidths[glyph] - 1;
            else
                length += 5;
        }

        return length;
    }

    /**
     * Paints each glyph at the running x on img and advances the same amounts as measureText, so
     * text centred from measureText fits.
     */
    private static void drawText(String text, Image img, int x, int startY) {
        Graphics g = img.getGraphics();

        for (int i = 0, term = text.length(); i < term; i++) {
            char glyph = charToGlyph(text.charAt(i));

            if (glyph < 0x2C) {
                pinFont.select(glyph);
                pinFont.paint(g, x, startY);
                x += glyphWidths[glyph] - 1;
            } else
                x += 5;
        }
    }

    /**
     * Grows the array by one on each call, so the order of calls is the order shown.
     */
    public void queueMessage(String s) {
        if (messages != null) {
            String[] arr = new String[messages.length + 1];
            System.arraycopy(messages, 0, arr, 0, messages.length);
            arr[messages.length] = s;
            messages = arr;
        } else
            messages = new String[]{s};
    }

    /**
     * Shows messages[0], lowercased, over the given face at the bottom right, then slides the
     * panel in from below. The panel id is spriteID tagged with 0x800, so onSpriteEvent runs
     * spriteID once the queue is dismissed.
     */
    public void showMessage(short spriteID, ImageFrame bg) {
        // scroll in
        String str = messages[0].toLowerCase();

        messagePanel = new Panel();
        messagePanel.pos[0] = 0;
        messagePanel.setId((short) (spriteID | 0x800));
        messagePanel.setBackground((int[]) null);

        // While 15 keys are ignored until onSpriteStateChanged sets state 18.
        screenState = 15;

        Sprite bowler = new Sprite(bg);
        bowler.setBottom(height + 0);
        bowler.setRight(width);
        messagePanel.addLayer(bowler, 10);

        // Text box is 24 pixels narrower than the screen and sits just above the face.
        messageText = wrapText(ballColor, width - 24, str, null);

        messageText.pos[0] = width / 2;
        messageText.setBottom(bowler.getTop() + 3);

        messageBorder = new Shape(messageText.getBounds()[0] - 6, messageText.getBounds()[1] - 6, messageText.getBounds()[2] + 12, messageText.getBounds()[3] + 12);
        messageBorder.setFilled(true);
        messageBorder.setColor(ballColor);
        messagePanel.addLayer(new Sprite(new ImageFrame(messageBorder)), 5);
        messageShadow = new Shape(messageText.getBounds()[0] - 6, messageText.getBounds()[1] - 6, messageText.getBounds()[2] + 12, messageText.getBounds()[3] + 12);
        messageShadow.setFilled(false);
        messageShadow.setColor(OUTLINE_COLOR);
        messagePanel.addLayer(new Sprite(new ImageFrame(messageShadow)), 5);
        messagePanel.addLayer(messageText, 5);

        // more messages follow
        if (messages.length > 1) {
            // Only shown when more messages are queued; advanceMessage removes it before the last.
            arrowIcon = new Sprite(moreArrowFrame);
            arrowIcon.setMode((byte) 5);
            arrowIcon.setRight(messageText.getRight() - 2);
            arrowIcon.setBottom(messageText.getBottom() - 2);
            messagePanel.addLayer(arrowIcon, 2);
        }

        messagePanel.layout();

        // The panel starts below the screen; its target depends on whether the laid-out panel fits
        // within the screen height.
        Effect crawlEffect = new Animator(messagePanel, 16);
        crawlEffect.setProperty(3, -10);

        if (messagePanel.getBounds()[3] < height) crawlEffect.setProperty(1, height + 0 - (messagePanel.getBounds()[1] + messagePanel.getBounds()[3]));
        else crawlEffect.setProperty(1, 5 - messagePanel.getBounds()[1]);

        crawlEffect.setProperty(0, 1024);
        crawlEffect.setProperty(4, 9);
        crawlEffect.setProperty(10220222, 0);
        messagePanel.setTop(height);
        messagePanel.setSecondaryEffect(crawlEffect);
        messagePanel.listener = this;
        addSprite(messagePanel);
    }

    /**
     * Called on a key in state 18: swaps in the next queued text, or after the last one slides the
     * panel out and clears the queue.
     */
    private void advanceMessage() {
        if (messages == null)
            return;

        sendEvent((short) 1, (byte) 0);
        messageIndex++;

        // After the last message the panel is sent out with its tagged id, so onSpriteEvent gets
        // the follow-up.
        if (messageIndex >= messages.length) {
            messages = null;

            // scroll out
            Effect crawlEffect = new Animator(messagePanel, 16);
            crawlEffect.setProperty(3, 10);
            crawlEffect.setProperty(1, 0);
            crawlEffect.setProperty(4, 10);
            crawlEffect.setProperty(10220222, 0);
            messagePanel.setSecondaryEffect(crawlEffect);
            messagePanel.setClip(0, 0, Integer.MAX_VALUE, messagePanel.pos[1] + messageText.getBounds()[3] + 72);

            messagePanel.setFlags((byte) 19);
            messagePanel.sendEvent((short) 0, (byte) 0);
            screenState = 15;
            messagePanel = null;

            messageIndex = 0;

        } else {
            // Keeps the text's bottom edge fixed so a taller message grows upwards, then resizes
            // the box and outline to match.
            int bottomEdge = messageText.getBottom();
            Sprite s = wrapText(ballColor, width - 24, messages[messageIndex].toLowerCase(), null);
            messageText.setFrame(s.getFrame());
            messageText.setBottom(bottomEdge);
            messageBorder.setBounds(messageText.getBounds()[0] - 6, messageText.getBounds()[1] - 6, messageText.getBounds()[2] + 12, messageText.getBounds()[3] + 12);
            messageShadow.setBounds(messageText.getBounds()[0] - 6, messageText.getBounds()[1] - 6, messageText.getBounds()[2] + 12, messageText.getBounds()[3] + 12);

            // On the last message the more-arrow goes away.
            if (messageIndex == messages.length - 1) {
                arrowIcon.remove();
                messagePanel.sendEvent((short) 48, (byte) 16);
            }
        }
    }
}
