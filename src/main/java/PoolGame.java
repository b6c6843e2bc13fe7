import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class implements a pool game.
 */
public class PoolGame
	extends GameScreen
	implements ShotListener
{
	private static int thwumpSound = -1;
	private static int mistakeSound = -1;
	private static int levelUpSound = -1;
	private static int tingSound = -1;
	private static int computerWinSound = -1;
	private static int playerWinSound = -1;
	
	// rack layout: 0 = solid, 1 = stripe, 2 = black
	private static final byte[] ballLayout = { 
			0, 0, 1, 1, 2,
				0, 0, 1, 0, 1,
					1, 1, 0, 1, 0 };
	
	// the following are constants that can be tweaked for different phone dimensions:
	private static int poolOriginX;
	private static int poolOriginY;
	private static int powerScalePercent;
	private static int ballFrame;
	private static int rackX;
	private static int rackY;
	private static int ballWidth;
	private static int ballHeight;
	private static int placementSrcX;
	private static int placementSrcY;
	private static int cueWidth;
	private static int cueHeight;
	private static int cueSrcX;
	private static int cueSrcY;
	private static int markerWidth;
	private static int markerHeight;
	private static int markerSrcX;
	private static int markerSrcY;
	private static int hintWidth;
	private static int hintHeight;
	private static int panelSrcX;
	private static int panelSrcY;
	private static int panelX;
	private static int panelY;
	private static int messageX;
	private static int messageY;
	private static float tableFriction;
	private static int menuWidth;
	private static int menuSpacing;
	
	static {
		// layout variant selected at build time
		switch(18) {
		default:
			poolOriginX = 0;
			poolOriginY = 0;
			powerScalePercent = 56;
			ballFrame = 9;
			rackX = 54;
			rackY = 0;
			ballWidth = 14;
			ballHeight = 14;
			placementSrcX = 0;
			placementSrcY = 18;
			cueWidth = 18;
			cueHeight = 18;
			cueSrcX = cueWidth; 
			cueSrcY = placementSrcY;
			markerWidth = 18;
			markerHeight = 18;
			panelSrcX = 296; 
			panelSrcY = 52;
			markerSrcX = 0;
			markerSrcY = placementSrcY + cueHeight;
			hintWidth = 16;
			hintHeight = 22;
			panelX = 296;
			panelY = 136;
			messageX = 26;
			messageY = 26;
			tableFriction = 2.5F;
			menuWidth = 272;
			menuSpacing = 214;
			break;
			
		// powerScale further down is computed from powerScalePercent during class initialization.
		// It gets the value set here only because this block comes earlier in the source.
		case 18:
			poolOriginX = 0;
			poolOriginY = 0;
			powerScalePercent = 44;
			ballFrame = 10;
			rackX = 54;
			rackY = 0;
			ballWidth = 10;
			ballHeight = 10;
			placementSrcX = 0;
			placementSrcY = 13;
			cueWidth = 18;
			cueHeight = 18;
			cueSrcX = cueWidth; 
			cueSrcY = placementSrcY;
			markerWidth = 18;
			markerHeight = 18;
			panelSrcX = 211; 
			panelSrcY = 38;
			markerSrcX = 0;
			markerSrcY = placementSrcY + cueHeight;
			hintWidth = 12;
			hintHeight = 14;
			panelX = 210;
			panelY = 91;
			messageX = 19;
			messageY = 20;
			tableFriction = 1.865F;
			menuWidth = 190;
			menuSpacing = 155;
			break;
			
		case 12:
			poolOriginX = 0;
			poolOriginY = 0;
			powerScalePercent = 28;
			ballFrame = 9;
			rackX = 54;
			rackY = 0;
			ballWidth = 7;
			ballHeight = 7;
			placementSrcX = 0;
			placementSrcY = 12;
			cueWidth = 18;
			cueHeight = 18;
			cueSrcX = cueWidth; 
			cueSrcY = placementSrcY;
			markerWidth = 18;
			markerHeight = 18;
			panelSrcX = 148 + (2 * screenPad); 
			panelSrcY = 26;
			markerSrcX = 0;
			markerSrcY = placementSrcY + cueHeight;
			hintWidth = 8;
			hintHeight = 11;
			panelX = 148 + (2 * screenPad);
			panelY = 68;
			messageX = 13 + screenPad;
			messageY = 13;
			tableFriction = 1.24F;
			menuWidth = 136 + (2 * screenPad);
			menuSpacing = 107;
			break;
			
		case 8:
			poolOriginX = 0;
			poolOriginY = 0;
			powerScalePercent = 20;
			ballFrame = 9;
			rackX = 54;
			rackY = 0;
			ballWidth = 5;
			ballHeight = 5;
			placementSrcX = 0;
			placementSrcY = 7;
			cueWidth = 9;
			cueHeight = 9;
			cueSrcX = cueWidth; 
			cueSrcY = placementSrcY;
			markerWidth = 9;
			markerHeight = 9;
			panelSrcX = 107; 
			panelSrcY = 17;
			markerSrcX = 0;
			markerSrcY = placementSrcY + cueHeight;
			hintWidth = 6;
			hintHeight = 8;
			panelX = 108;
			panelY = 107;
			messageX = 5;
			messageY = 4;
			tableFriction = 0.83F;
			menuWidth = 98;
			menuSpacing = 77;
			break;
		}
	}
	
	// the following constants relate to internal game states:
	private static final int STATE_PLAYER_TURN = 1;

	private static final int STATE_STROKE = 4;
	private static final int STATE_STRIKE = 5;
	private static final int STATE_FOLLOWTHROUGH = 6;
	private static final int STATE_CUE_POSITION = 7;
	private static final int STATE_BALLS_MOVING = 8;
	private static final int STATE_MESSAGE = 9;
	
	
	// scale from the shot timer percentage to the power gauge width:
	private static final float powerScale =
		(float)powerScalePercent / 100.0F;
	
	private static final int[] cueLineColor = GameCanvas.cueLineRgb;
	private static final int[] ghostLineColor = GameCanvas.ghostLineRgb;

	/** Aiming angle of the cue in degrees. */
	private float cueAngle = 180.0F;

	// actors used to display information to the player:
	private Sprite turnLabel;
	private Sprite powerGauge;
	private Sprite cueMarker;
	private Sprite messageLabel;
	private Sprite turnMarker;
	private Sprite ballsSprite;
	private Bar scoreBar;
	private Sprite background;

	// frame sequence shown while no group is assigned:
	private int[] pocketIndices = {0, 1};

	private ImageFrame tableImage;
	private ImageFrame markerFrames;
	private ImageFrame gaugeImage;

	private ImageFrame solidBallSprite;
	private ImageFrame stripeBallSprite;
	private ImageFrame cueBallSprite;
	private ImageFrame eightBallSprite;
	private ImageFrame placementSprite;
	private ImageFrame digitFrames;

	public static int aiDifficulty = 4;
	public static int playerCount = 1;
	public static float maxSpeed = 1.0F;
	public static float minSpeed = 0.0F;
	public static float speedDecay = 0.1F;
	public static float ballSpeed = maxSpeed;
	
	private int state;
	private int score;
	private int shotTimer;
	private int frameWidth;
	private int frameHeight;
	private int timerStep;
	private float aimX;
	private float aimY;
	private Ball cueBall;
	private Ball eightBall;
	private BilliardTable table;
	/** Balls computer can pocket. */
	private int aiGroup;
	/** Balls human can pocket. */
	private int humanGroup;
	private int foulType;
	private int shotsRemaining;
	private int turnPlayer;
	/** Count of balls pocketed by each player. */
	private int[] ballsPocketedCount;
	/** Counter to determine breaker. */
	private int roundCounter;
	private boolean ballInHand;
	private Ball targetBall;
	private float[] targetPoint;
	
	/**
	 * Constructor.
	 * @param engine the game engine.
	 */
	public PoolGame(GameCanvas engine)
	{
		super(engine);
	}
	
	/**
	 * Add to the current score.
	 * @param points the score to add.
	 */
	public final void addScore(int points)
	{
		score += points;
		scoreBar.setValue(score);
	}
	
	/**
	 * Create game controls.
	 */
	private final void createControls()
	{
		powerGauge = new Sprite(gaugeImage);
		powerGauge.setLeft(menuWidth);
		powerGauge.setTop(menuSpacing);
		addSprite(powerGauge);
		powerGauge.close();
		
		turnMarker = new Sprite(
                panelSrcX,
                panelSrcY,
                markerFrames);
		 addSprite(turnMarker);
		
		scoreBar = new Bar(
                panelX,
                panelY,
                5, digitFrames);
		scoreBar.setAlignment(2);
		scoreBar.setSpacing(-2);
		addSprite(scoreBar);
	}

	/**
	 * Load game image resources into memory.
	 */
	private final void loadImages()
	{
		Image img = null;
		
		try {
			img = GameCanvas.loadImage("table.png");
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		tableImage = new ImageFrame(img);
		
		try {
			img = GameCanvas.loadImage("pool.png");
		} catch(Exception e){
			e.printStackTrace();
		}
	
		gaugeImage = new ImageFrame(
				img, 
				poolOriginX, poolOriginY, 
				powerScalePercent, ballFrame,
				1);
		
		Glyph poolAnim = gaugeImage.getCell();
		frameWidth = poolAnim.getSizes()[0];
		frameHeight = poolAnim.getSizes()[1];
		// Ball sprites sit side by side: solid, stripe, cue and eight. With ballWidth 10 and rackX
		// 54 they start at x = 54, 64, 74 and 84.
		solidBallSprite = new ImageFrame(
				img, 
				rackX, rackY, 
				ballWidth, ballHeight, 
				1);
		
		stripeBallSprite = new ImageFrame(
				img, 
				rackX + ballWidth, rackY, 
				ballWidth, ballHeight, 
				1);
		
		cueBallSprite = new ImageFrame(
				img, 
				rackX + (ballWidth * 2), rackY, 
				ballWidth, ballHeight, 
				1);
		
		eightBallSprite = new ImageFrame(
				img, 
				rackX + (ballWidth * 3), rackY, 
				ballWidth, ballHeight, 
				1);

		markerFrames = new ImageFrame(
				img, 
				cueSrcX, cueSrcY, 
				markerWidth, markerHeight, 
				3);
		
		digitFrames = new ImageFrame(
				img, 
				markerSrcX, markerSrcY, 
				hintWidth, hintHeight, 
				9);
		
		placementSprite = new ImageFrame(
				img, 
				placementSrcX, placementSrcY, 
				cueWidth, cueHeight, 
				1);
	}
	
	/**
	 * Start the game.
	 */
	public void startGame()
	{
		score = 0;
		roundCounter = GameCanvas.randomInt(2) + 1;
		setupTable();
		
		startTurn();
	}
	
	/**
	 * Actions taken at the start of the game.
	 */
	private final void setupTable()
	{
		setBackground(GameCanvas.backgroundColor);
		loadImages();
		
		background = new Sprite(tableImage);
		background.pos[0] = width / 2;
		background.setTop(0);
		addSprite(background);
		
		createControls();
	}
	
	/**
	 * Make the next round harder for the player.
	 */
	private final void raiseDifficulty()
	{
		// aiDifficulty drops by one on every second call and never goes below 1. Example: starting
		// from 4 it reaches 1 after six calls.
		if(++turnCount % 2 == 0)
			aiDifficulty = aiDifficulty > 1 ? aiDifficulty - 1 : 1;
		
		// ballSpeed can end up to one speedDecay step below minSpeed.
		if(ballSpeed > minSpeed)
			ballSpeed -= speedDecay;
	}
	
	private final void startTurn()
	{
		// remove the actor drawing the previous rack
		if(ballsSprite != null)
			ballsSprite.remove();
		
		createBalls();
		
		aiGroup = -1;
		humanGroup = -1;
		shotsRemaining = 1;
		ballsPocketedCount = new int[2];
		showTurnMarker(humanGroup);
		ballInHand = true;
		
		// startGame seeds roundCounter with randomInt(2) + 1. Each rack advances it and wraps 3
		// back to 1, so the breaker alternates between racks.
		++roundCounter;
		if(roundCounter > 2) roundCounter = 1;
		
		if(roundCounter == 1) {
			turnPlayer = 1;
			showMessage("you to break", (short) 20);
		} else {
			turnPlayer = 2;
			showMessage("me to break", (short) 19);
			// When the computer breaks, the cue ball goes straight to its fixed spot. When the
			// human breaks, it is placed through the cue placement flow.
			cueBall = new Ball(table, 0, 0, cueBallSprite, (byte) 3);
			table.addBall(cueBall);
			fixBallPosition(cueBall);
		}
	}
	
	/**
	 * Make the balls for a new game.
	 */
	private final void createBalls()
	{
		table = new BilliardTable(1);
		table.setPixelScale(tableFriction);
		ballsSprite = new Sprite(messageX, messageY, new ImageFrame(table));
		addSprite(ballsSprite);
		
		int index = 0;
		int solidCount = 0;
		int stripeCount = 0;
		int rowSize = 1;
		float rowOffset = 0F;
		float rowX = BilliardTable.upperSpot[0];
		float rowY = BilliardTable.upperSpot[1];
		ImageFrame ballImage;
		
		// Rows of 1, 2, 3, 4 and 5 balls total exactly 15, the length of ballLayout. A layout
		// whose length is not a triangular number would overrun the array inside the row loop.
		while(index < 15) {
			for(int col = 0; col < rowSize; col++) {
				// complete rack
				int ballType;
				switch(ballLayout[index]) {
				case 1:
					ballType = 1;
					ballImage = stripeBallSprite;
					stripeCount++;
					break;
				case 2:
					ballType = 2;
					ballImage = eightBallSprite;
					break;
				default:
					ballType = 0;
					ballImage = solidBallSprite;
					solidCount++;
					break;
				}
				
				// add ball at rack position
				Ball ball = new Ball(table, rowX, rowY, ballImage, (byte) ballType);
				// Index 4 is the middle of the third row and the only 2 in ballLayout. Both must
				// change together.
				if(index == 4) eightBall = ball;
				table.addBall(ball);
				
				// advance rackX position
				rowX += 5.5F;
				++index;
			}
			
			// advance rackY position and row offset
			++rowSize;
			// Each row starts half a ball spacing (2.75) further back and one spacing (5.5)
			// further along y. Example: the third row starts at origin x - 5.5 and origin y - 11.
			rowOffset -= 2.75F;
			rowX = BilliardTable.upperSpot[0] + rowOffset;
			rowY -= 5.5F;
		}
	}

	/**
	 * Start placing the cue ball on the table.
	 */
	private void startPlacingCueBall()
	{
		showTurnMarker(humanGroup);
		aimX = table.tableWidth / 2.0F;
		aimY = table.margin + (table.tableHeight / 2.0F);
		cueMarker = new Sprite(placementSprite);
		addSprite(cueMarker);
		state = STATE_CUE_POSITION;
		moveCueMarker();
	}
	
	/**
	 * Update position of cue marker.
	 */
	private final void moveCueMarker()
	{
		// Clamping first keeps the marker and the later cue ball placement inside the table.
		float[] clamped = table.clampInside(aimX, aimY);
		aimX = clamped[0];
		aimY = clamped[1];
		
		int[] point = table.toScreen(
				table.fromWorld(aimX), 
				table.fromWorld(aimY));
		
		cueMarker.pos[0] = point[0];
		cueMarker.pos[1] = point[1] - screenOffset[1];
	}
	
	/**
	 * Place the cue ball in the chosen position behind the cue marker.
	 */
	private void placeCueBall()
	{
		cueMarker.remove();
		
		cueBall = new Ball(
				table,
				table.fromWorld(aimX),
				table.fromWorld(aimY), 
				cueBallSprite, 
				(byte) 3);
		
		table.addBall(cueBall);
	}
	
	/**
	 * Show correct marker for player/computer turn.
	 * @param frame the frame to show.
	 */
	private final void showTurnMarker(int frame)
	{
		// -1 animates the two frames in pocketIndices. 0 to 2 show one fixed frame. Other values
		// change nothing.
		switch(frame) {
		case -1: // no group assigned yet
			markerFrames.setPeriod(12);
			markerFrames.reset();
			markerFrames.setSequence(pocketIndices);
			break;
		case 0: // solids
		case 1: // stripes
		case 2: // black
			markerFrames.clearSequence();
			markerFrames.select(frame);
			markerFrames.setLoopCount(1);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Shoot the cue at a target ball for the computer player.
	 */
	private void shoot()
	{
		showTurnMarker(aiGroup);
		

		if(ballInHand) {
			aimAtRandomBall();
			return;
		}
		
		// Tries no spin first, then sides 1, 3, 4 and 2. The first side that finds a target is
		// used.
		int side = 0;
		
		if(findShot(0))
			side = 0;
		else if(findShot(1))
			side = 1;
		else if(findShot(3))
			side = 3;
		else if(findShot(4))
			side = 4;
		else if(findShot(2))
			side = 2;
		
		
		if(targetBall != null) {
			float[] mapped = table.getCenter(targetPoint);
			float distance = Ball.length(
					mapped[0] - cueBall.posX,
					mapped[1] - cueBall.posY);
			
			// Example: a target at half of maxDistance gives 3.5, or 5.5 with spin. Anything below
			// 3 is raised to 3.
			float power = 7.0F *
				(distance / table.maxDistance);
			
			if(side != 0)
				power += 2.0F;
			
			if(power < 3.0F)
				power = 3.0F;
			
			table.clearPockets();
			
			table.tryShot(
					side,
					cueBall, 
					targetBall,
					targetPoint[0] + (targetPoint[2] / 2F),
					targetPoint[1] + (targetPoint[3] / 2F),
					power);
			state = STATE_BALLS_MOVING;
		} else {
			// no direct route to target found, just point at a ball
			aimAtNearestBall();
		}
	}
	
	private final boolean findShot(int side)
	{
		float[][] candidates = table.getCushions();
		boolean found = false;
		// The cue ball's coordinates are saved here and written back after every spin and cushion
		// check. The search therefore leaves the cue ball where it started.
		float[] cueXY = new float[] {
			cueBall.posX, cueBall.posY
		};
		
		// Cleared on every call, so when every side fails, shoot sees targetBall as null and falls
		// back to aimAtNearestBall.
		targetBall = null;
		targetPoint = null;
		
		table.reflectBall(cueBall, side);
		
		// sort candidates by distance from cue
		Vector sorted = new Vector();
		// Seeds the insertion sort without a distance check. getCushions must return at least
		// one entry.
		sorted.addElement(candidates[0]);
		for(int i = 1; i < candidates.length; i++) {
			float dist = table.distanceTo(cueBall, candidates[i]);
			boolean inserted = false;
			int index = 0;
			for(Enumeration e = sorted.elements(); e.hasMoreElements(); ) {
					float[] point = (float[])e.nextElement();
					if(dist < table.distanceTo(cueBall, point)) {
						sorted.insertElementAt(candidates[i], index);
						inserted = true;
						break;
					}
					++index;
			}
			
			if(!inserted) {
				sorted.addElement(candidates[i]);
			}
		}
		
		// check all pockets for possible paths
		for(Enumeration e = sorted.elements(); e.hasMoreElements(); ) {
			float[] point = (float[])e.nextElement();
			// find a target group ball which can reach current target pocket
			Vector teePosition = table.findReachableBalls(cueBall, point, aiGroup, 2);
			
			float closest = Float.MAX_VALUE;
			Ball candidate = null;
			
			for(Enumeration balls = teePosition.elements();
				balls.hasMoreElements(); ) {
				Ball ball = (Ball)balls.nextElement();
				
				if(!ball.visible) {
						continue;
				}
				
				if(side != 0) {
					float[] cxy = table.computeCushionPoint(cueBall, ball, side);
					cueBall.posX = cueXY[0];
					cueBall.posY = cueXY[1];
					boolean reachable = table.isPathClear(cueBall, cxy);
					table.reflectBall(cueBall, side);
					if(!reachable)
						continue;
				}
				
				float distance = table.distanceTo(ball, point);
				if(distance < closest) {
					closest = distance;
					candidate = ball;
				}
			}
			
			if(candidate != null) {
				targetBall = candidate;
				targetPoint = point;
				found = true;
				break;
			}
		}
		
		cueBall.posX = cueXY[0];
		cueBall.posY = cueXY[1];
		return found;
	}
	
	/**
	 * Aim at a random ball (used at the start of the game).
	 */
	private final void aimAtRandomBall()
	{
		// find all balls which can be hit
		Vector options = table.findBallsInLane(cueBall, aiGroup, 2);
		Ball target = (Ball)options.elementAt(GameCanvas.randomInt(options.size()));
		
		// aim at random ball in list
		state = STATE_BALLS_MOVING;
		table.clearPockets();
		table.slideBall(cueBall, target.posX, target.posY, 7.0F);
	}
	
	private final float[] checkCuePosition(Ball ball, float x, float y)
	{
		float[] pos = new float[] { x, y };
		
		return table.isPathClear(cueBall, pos) ? pos : null;
	}
	
	/**
	 * Aim at the first ball that is reachable
	 * from the current cue ball position.
	 */
	private final void aimAtNearestBall()
	{
		// find all balls which can be hit
		Vector options = table.findBallsInLane(cueBall, aiGroup, 2);
		
		Enumeration ballEnum = options.elements();
		float[] pos = null;
		
		while(ballEnum.hasMoreElements()) {
			Ball ball = (Ball)ballEnum.nextElement();
			
			// expand aiming points around the ball
			if((pos = checkCuePosition(cueBall, ball.posX, ball.posY)) != null) break;
			// Tries the ball centre, then one ballRadius right, left, down and up. The first
			// reachable point is used.
			if((pos = checkCuePosition(cueBall, ball.posX + table.ballRadius, ball.posY)) != null) break;
			if((pos = checkCuePosition(cueBall, ball.posX - table.ballRadius, ball.posY)) != null) break;
			if((pos = checkCuePosition(cueBall, ball.posX, ball.posY + table.ballRadius)) != null) break;
			if((pos = checkCuePosition(cueBall, ball.posX, ball.posY - table.ballRadius)) != null) break;
			
			pos = null;
		}
		
		// When no point is reachable, spin shots are tried next. Only if those fail is a random
		// ball's centre struck directly.
		if(pos == null) {
			if(canHitAnyBall(options))
				return;
			
			// failed to position the cue in a suitable spot
			// choose a potential ball instead
			Ball ball = (Ball)options.elementAt(GameCanvas.randomInt(options.size()));
			pos = new float[] { ball.posX, ball.posY };
		}
		
		// aim at selected point
		state = STATE_BALLS_MOVING;
		table.clearPockets();
		table.slideBall(cueBall, pos[0], pos[1], 7.0F);
	}
	
	/**
	 * Check if any ball can be struck
	 * by re-examining all balls with each cue direction.
	 * @param balls the balls to examine.
	 * @return true if a ball was struck, otherwise false.
	 */
	private boolean canHitAnyBall(Vector balls)
	{
		// re-examine the balls again to see if cue spin can be used
		Enumeration e = balls.elements();
		while(e.hasMoreElements()) {
			Ball candidate = (Ball)e.nextElement();
			int side = 0;
			// try each direction in turn
			if(tryCueDirection(candidate, 1)) return true;
			if(tryCueDirection(candidate, 3)) return true;
			if(tryCueDirection(candidate, 4)) return true;
			if(tryCueDirection(candidate, 2)) return true;
		}
		
		return false;
	}
	
	/**
	 * Saves and restores the positions of both the contact ball and the cue ball around the spin
	 * checks. It strikes only when both checks pass.
	 */
	private boolean tryCueDirection(Ball ball, int side)
	{
		float[] pos = new float[] { cueBall.posX, cueBall.posY };
		float cx = ball.posX;
		float cy = ball.posY;
		int side2 = 0;
		
		// check contact ball can be reached
		table.reflectBall(ball, side);
		boolean reachable = table.isPathClear(ball, pos);
		ball.posX = cx;
		ball.posY = cy;
		if(!reachable) return false;
		
		// aim at point on ball in required direction
		pos[0] = ball.posX;
		pos[1] = ball.posY;
		cx = cueBall.posX;
		cy = cueBall.posY;
		table.reflectBall(cueBall, side);
		
		// check the spin works and strike
		boolean hit = table.isPathClear(cueBall, pos);
		if(hit) {
			state = STATE_BALLS_MOVING;
			table.clearPockets();
			table.slideBall(cueBall, pos[0], pos[1], 7.0F);
			// After the strike, sides 1 and 2 reverse the vertical velocity and sides 3 and 4
			// reverse the horizontal velocity.
			switch(side) {
			case 1:
			case 2:
				cueBall.velY = 0 - cueBall.velY;
				break;
			case 3:
			case 4:
				cueBall.velX = 0 - cueBall.velX;
				break;
			default:
				break;
			}
		}
		
		cueBall.posX = cx;
		cueBall.posY = cy;
		return hit;
	}
	
	/**
	 * Start the current player's turn.
	 */
	private final void playTurn()
	{
		if(turnPlayer == 2) {
			shoot();
			return;
		}
		
		aimAtPocket(humanGroup);
		showTurnMarker(humanGroup);
		
		turnLabel = new Sprite(new ImageFrame(this));
		
		addSprite(turnLabel);
		state = STATE_PLAYER_TURN;
	}

	/**
	 * Move the turn label off stage.
	 */
	private final void dismissTurnLabel()
	{
		turnLabel.remove();
	}
	
	/**
	 * Turns the cue towards the nearest ball returned by findBallsInLane. If none is returned, cueAngle
	 * is left as it was.
	 */
	private void aimAtPocket(int group)
	{
		Vector pockets = table.findBallsInLane(cueBall, group, 2);
		
		float closest = Float.MAX_VALUE;
		Ball teePosition = null;
		
		for(Enumeration e = pockets.elements(); e.hasMoreElements(); ) {
			Ball ball = (Ball)e.nextElement();
			
			float distance = Ball.length(
					(ball.posX - cueBall.posX),
					(ball.posY - cueBall.posY));
			
			if(distance < closest) {
				closest = distance;
				teePosition = ball;
			}
		}
		
		if(teePosition != null) {
			// When the ball is straight above or below the cue ball the quotient is infinite, and
			// arcTan maps it to ±π/2 through its inversion branch.
			double angle =
				arcTan(
						(teePosition.posY - cueBall.posY) / 
						(teePosition.posX - cueBall.posX));
			
			// arcTan only covers -π/2..π/2. Adding π when the ball lies to the left gives a
			// direction over the full circle.
			if((teePosition.posX - cueBall.posX) < 0)
				angle += Math.PI;
			
			cueAngle = Ball.normalizeAngle(Math.toDegrees(angle));
		}
	}
	
	/**
	 * Start the aiming mode.
	 */
	private void startAiming()
	{
		state = STATE_STRIKE;
		timerStep = 5;
		shotTimer = 0;
		powerGauge.open();
	}
	
	/**
	 * Stop the aiming mode.
	 */
	private void stopAiming()
	{
		powerGauge.close();
	}
	
	/**
	 * Strike the cue ball at the current angle and power.
	 */
	private final void strikeCueBall()
	{
		state = STATE_STROKE;
		engine.playSound(thwumpSound, 1);
		table.clearPockets();
		// Power is shotTimer · 0.07, so a full gauge of 100 gives 7.0, the same base power the
		// computer uses.
		table.kickBall(
				cueBall,  
				(float)Math.cos(Ball.toRadians(cueAngle)),
				(float)Math.sin(Ball.toRadians(cueAngle)),
				(float)shotTimer * 0.07F);
	}
	
	/**
	 * Decrement shot counter.
	 */
	private final void decrementShots()
	{
		shotsRemaining--;
	}
	
	/**
	 * Show shot result.
	 */
	private final void showResult()
	{
		switch(foulType) {
		case 1: // cue ball pocketed
			if(turnPlayer == 2) {
				fixBallPosition(cueBall);
				setGameState(16);
			} else {
				setGameState(18);
			}
			
			break;
		case 2: // wrong contact ball
		case 3: // no contact ball
		case 4: // wrong colour pocketed
			if(turnPlayer == 2) {
				setGameState(16);
			} else {
				setGameState(17);
			}
			
			break;
		case 5: // black pocketed
			if(turnPlayer == 2) {
				recordWin();
				showMessage("I win!", (short) 12);
			} else {
				showMessage("You win!", (short) 11);
			}
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Change states with messages display.
	 * @param newState the new state to move to.
	 */
	private void setGameState(int newState)
	{
		state = newState;
		try {
			// This must run before showMessage, which overwrites state with STATE_MESSAGE. The
			// saved value (16, 17 or 18) is what loadState switches on to show the right message
			// again.
			saveState();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		switch(newState) {
		case 16:
			showMessage("my go", (short) 8);
			break;
			
		case 17:
			showMessage("your go", (short) 1);
			break;
		
		case 18:
			showMessage("position cue ball", (short) 7);
			break;
			
		default:
			break;
		}
	}

	/**
	 * Return a ball to its start position.
	 * @param ball the ball to fix to a set position.
	 */
	private void fixBallPosition(Ball ball)
	{
		// Only the cue ball (type 3) is moved. Other balls are left where they are.
		switch(ball.getId()) {
		case 3: // cue ball
			table.setBallPosition(ball, 38.5F, 117.5F);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Swap players
	 */
	private final void switchPlayer()
	{
		if(turnPlayer == 1)
			turnPlayer = 2;
		else
			turnPlayer = 1;
	}
	
	/**
	 * Resolve shot and assign balls as needed.
	 */
	private final void resolveShot()
	{
		Vector pocketed = table.getPockets();
		boolean foul = false;
		foulType = 0;
		ballInHand = false;
		
		// Taken before groups are assigned, so the wrong-contact-ball check below is skipped on
		// the shot that first assigns the groups.
		int originalGroup;
		
		if(turnPlayer == 1)
			originalGroup = humanGroup;
		else
			originalGroup = aiGroup;
		
		// The first pocketed ball decides the groups. The shooter takes that ball's type and the
		// other player takes the other type. If the first ball is the black, groups stay
		// unassigned.
		if(pocketed.size() > 0 && humanGroup == -1) {
			int firstType = ((Ball)pocketed.elementAt(0)).getId();
			if(turnPlayer == 1) {
				if(firstType == 0) {
					humanGroup = 0;
					aiGroup = 1;
				} else if(firstType == 1) {
					humanGroup = 1;
					aiGroup = 0;
				}
			} else {
				if(firstType == 0) {
					humanGroup = 1;
					aiGroup = 0;
				} else if(firstType == 1) {
					humanGroup = 0;
					aiGroup = 1;
				}
			}
		}
		
		// Read before the group-completion check below, so moving a player on to the black (group
		// 2) only affects later shots.
		int nowGroup;
		
		if(turnPlayer == 1)
			nowGroup = humanGroup;
		else
			nowGroup = aiGroup;
		
		showTurnMarker(nowGroup);
		
		// count pocketed balls, award points and extra shots
		if(pocketed.size() > 0) {
			engine.playSound(levelUpSound, 1);
			
			for(Enumeration e = pocketed.elements(); e.hasMoreElements(); ) {
				Ball ball = (Ball)e.nextElement();
				int type = ball.getId();
				
				// Counts are indexed by ball type (0 solids, 1 stripes), not by who pocketed the
				// ball. The black is not counted.
				if(type == 0 || type == 1)
					ballsPocketedCount[type]++;
				
				// With no group assigned (-1), any ball may be pocketed without a foul. A foul
				// ball earns no points.
				if(nowGroup != -1 && type != nowGroup) {
					foul = true;
					continue;
				}
				
				if(turnPlayer == 1) {
					// Only the human scores: 50 per ball while on the black, 10 otherwise.
					if(humanGroup == 2)
						addScore(50);
					else
						addScore(10);
				}
			}
			
			if(!foul)
				shotsRemaining++;
		}
		
		// check if players have completed their group balls
		if(humanGroup != -1 && humanGroup != 2) {
			// The rack holds 7 of each group, so reaching 7 moves that player on to the black.
			if(ballsPocketedCount[humanGroup] == 7)
				humanGroup = 2;
		}
		
		if(aiGroup != -1 && aiGroup != 2) {
			if(ballsPocketedCount[aiGroup] == 7)
				aiGroup = 2;
		}
		
		// check game win and foul conditions
		if(!eightBall.visible &&
			nowGroup == 2 &&
			cueBall.visible)
		{
				// play win sound and show win screen
				if(turnPlayer == 1) {
					engine.playSound(playerWinSound, 1);
					showMessage("You win!", (short) 11);
				} else {
					engine.playSound(computerWinSound, 1);
					recordWin();
					showMessage("I win!", (short) 12);
				}
				
			// Returns before the shot count update, so the turn is not handed over here.
			return;
		} else if(!eightBall.visible &&
				nowGroup != 2) {
			// Each foul branch sets shotsRemaining to -1, which the update below turns into two
			// shots for the other player.
			showMessage("FOUL - black pocketed", (short) 10);
			foulType = 5;
			shotsRemaining = -1;
		} else if(!cueBall.visible) {
				if(nowGroup == 2 && !eightBall.visible) {
					showMessage("FOUL - cue ball pocketed", (short) 10);
					foulType = 5;
					shotsRemaining = -1;
				} else {
					showMessage("FOUL - cue ball pocketed", (short) 10);
					foulType = 1;
					shotsRemaining = -1;
				}
		} else if(foul) {
				showMessage("FOUL - wrong colour pocketed", (short) 10);
				foulType = 4;
				shotsRemaining = -1;
		} else if(table.getContactBall() == null) {
				showMessage("FOUL - no contact ball", (short) 10);
				foulType = 3;
				shotsRemaining = -1;
		} else if(originalGroup != -1 &&
				table.getContactBall().getId() != nowGroup) {
				showMessage("FOUL - wrong contact ball", (short) 10);
				foulType = 2;
				shotsRemaining = -1;
		}
		
		// update number of shots
		if(shotsRemaining <= 0) {
			// A foul leaves shotsRemaining at -1 and a plain miss leaves it at 0, after the
			// decrement in update. Negating and adding one gives the next player 2 shots after a
			// foul and 1 after a miss. A clean pot (0 raised to 1 above) keeps the turn.
			switchPlayer();
			shotsRemaining = 0 - shotsRemaining;
			shotsRemaining++;
		}
		
		// hand over the turn, or sound the foul
		if(foulType == 0) {
			if(turnPlayer == 1) {
				setGameState(17);
			} else {
				setGameState(16);
			}
		} else {
			engine.playSound(mistakeSound, 1);
		}
	}
	
	/**
	 * Show a message.
	 * @param text the text to show.
	 * @param id the event tag of the message.
	 */
	private void showMessage(String text, short id)
	{
		messageLabel = createLabel(
			text,
            id,
            48);
		
		state = STATE_MESSAGE;
	}
	
	/**
	 * Update method.
	 */
	@Override
	public boolean update()
	{
		switch(state) {
		case STATE_PLAYER_TURN:
			// coarse and fine aiming
			if(((GameCanvas)engine).isKeyDown(2) ||
					((GameCanvas)engine).isKeyDown(52)) {
					cueAngle -= 5;
			} else if(((GameCanvas)engine).isKeyDown(5) ||
					((GameCanvas)engine).isKeyDown(54)) {
					cueAngle += 5;
			} else if(((GameCanvas)engine).isKeyDown(15) ||
					((GameCanvas)engine).isKeyDown(42)) {
					cueAngle -= 0.2F;
			} else if(((GameCanvas)engine).isKeyDown(17) ||
					((GameCanvas)engine).isKeyDown(35)) {
					cueAngle += 0.2F;
			}
			break;
		case STATE_STROKE:
			// allow cue ball to spin
			table.updatePhysics();
			
			if(table.getActiveCount() == 0) {
				decrementShots();
				resolveShot();
			}
			
			break;
		case STATE_STRIKE:
		case STATE_FOLLOWTHROUGH:
			gaugeImage.getCell().
				setShownSize(frameWidth, frameHeight,
							(int)((float)shotTimer * powerScale),
							ballFrame);
			// shotTimer runs 0, 5, … 100 and then back down. Letting it fall to 0 fires the shot
			// automatically at zero power.
			shotTimer += timerStep;
			
			if(shotTimer >= 100) {
				timerStep = 0 - timerStep;
			} else if(shotTimer <= 0) {
				shotTimer = 0;
				stopAiming();
				strikeCueBall();
			}
			
			break;
		case STATE_CUE_POSITION:
			if(((GameCanvas)engine).isKeyDown(2)) {
				aimX -= 1.0F;
			} else if(((GameCanvas)engine).isKeyDown(5)) {
				aimX += 1.0F;
			}
			
			if(((GameCanvas)engine).isKeyDown(1)) {
				aimY -= 1.0F;
			} else if(((GameCanvas)engine).isKeyDown(6)) {
				aimY += 1.0F;
			}
			
			moveCueMarker();
			
			break;
			
		case STATE_BALLS_MOVING:
			table.updatePhysics();
			
			if(table.getActiveCount() == 0) {
				decrementShots();
				resolveShot();
			}
			
			break;
		
		default:
			break;
		}
		
		return true;
	}

	/**
	 * Handle key presses.
	 * @param k the code of the key pressed.
	 */
	public void onKeyPressed(int k)
	{
		int action = ((GameCanvas)engine).getGameAction(k);
		
		switch(state) {
		case STATE_PLAYER_TURN:
			// handle turn confirmation
			switch(action) {
			case Canvas.FIRE:
			case Canvas.KEY_NUM5:
				// start aiming
				dismissTurnLabel();
				startAiming();
				break;
			case Canvas.KEY_NUM1:
				// let the computer take the shot
				dismissTurnLabel();
				shoot();
				break;
			default:
				break;
			}
			
			break;
		
		case STATE_MESSAGE:
			messageLabel.remove();
			break;
		
		case STATE_CUE_POSITION:
			switch(action) {
			case Canvas.FIRE:
				placeCueBall();
				playTurn();
				break;
			default:
				break;
			}
			break;
			
		case STATE_STRIKE:
		case STATE_FOLLOWTHROUGH:
			// strike at the current power
			switch(action) {
			case Canvas.FIRE:
			case Canvas.KEY_NUM5:
				stopAiming();
				strikeCueBall();
				break;
			default:
				break;
			}
			
			break;
		
		default:
			break;
		}
	}
	
	@Override
	public boolean paint(Graphics g, int x, int y)
	{
		float lX = table.fromWorld(cueBall.posX);
		float lY = table.fromWorld(cueBall.posY);
		
		int[] start = table.toScreen(lX, lY);
		// cueAngle is not wrapped in update. % 360 keeps its sign, so a negative angle stays
		// negative here.
		double angleOppositeX = 100F * Math.cos(Ball.toRadians((cueAngle + 180F) % 360F));
		double angleOppositeY = 100F * Math.sin(Ball.toRadians((cueAngle + 180F) % 360F));
		
		int[] end = table.toScreen(
				(int)(angleOppositeX + lX), 
				(int)(angleOppositeY + lY));
	
		g.setColor(cueLineColor[0], cueLineColor[1], cueLineColor[2]);
		g.setStrokeStyle(Graphics.SOLID);
		g.drawLine(start[0], start[1], end[0], end[1]);
		

		// The solid line runs 100 pixels behind the ball and the dotted guide runs 200 pixels
		// ahead along the aim.
		double angleX = 200F * Math.cos(Ball.toRadians(cueAngle % 360F));
		double angleY = 200F * Math.sin(Ball.toRadians(cueAngle % 360F));
		
		end = table.toScreen(
				(int)(angleX + lX), 
				(int)(angleY + lY));
		
		g.setColor(ghostLineColor[0], ghostLineColor[1], ghostLineColor[2]);
		g.setStrokeStyle(Graphics.DOTTED);
		g.drawLine(start[0], start[1], end[0], end[1]);
		
		return true;
	}
	
	/**
	 * @return the absolute position of this actor.
	 */
	@Override
	public final int[] getPosition()
	{
		return super.getPosition();
	}
	
	/**
	 * Function called when game pauses.
	 */
	public void onPause()
	{
	}
	
	/**
	 * Set focus notification function.
	 * @param gained true if component gained focus; otherwise lost focus.
	 */
	public void onFocusChanged(boolean gained)
	{
	}
	
	/**
	 * Save the current game state.
	 * @throws Exception if the state cannot be written.
	 */
	public void saveState() throws Exception
	{
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bs);
		Vector ballsOnTable = table.getActiveBalls();
		Ball ball;
		
		// The count comes first so loadState knows how many 9-byte ball records follow. With 16
		// balls the whole record is 4 + 144 + 44 = 192 bytes.
		os.writeInt(ballsOnTable.size());
		for(Enumeration e = ballsOnTable.elements(); e.hasMoreElements(); ) {
			ball = (Ball)e.nextElement();
			os.writeFloat(table.fromWorld(ball.posX));
			os.writeFloat(table.fromWorld(ball.posY));
			os.writeByte(ball.getId());
		}
		
		os.writeInt(aiGroup);
		os.writeInt(humanGroup);
		os.writeInt(shotsRemaining);
		os.writeInt(turnPlayer);
		os.writeInt(ballsPocketedCount[0]);
		os.writeInt(ballsPocketedCount[1]);
		os.writeInt(state);
		os.writeInt(score);
		os.writeInt(turnCount);
		os.writeInt(aiDifficulty);
		os.writeFloat(ballSpeed);
		
		// Closing flushes the data stream before the bytes are taken.
		os.close();
		writeData(bs.toByteArray());
	}

	/**
	 * Load necessary data for a game.
	 * @throws Exception if the state cannot be read.
	 */
	public void loadState() throws Exception
	{
		// Loads sprites before the balls below use them. The balls come from the saved data, so
		// createBalls is not used.
		setupTable();
		table = new BilliardTable(1);
		table.setPixelScale(tableFriction);
		ballsSprite = new Sprite(messageX, messageY, new ImageFrame(table));
		addSprite(ballsSprite);
		
		DataInputStream ds = openInput();
		
		// Fields must be read in exactly the order saveState writes them.
		int numBalls = ds.readInt();
		Ball ball = null;
		
		for(int i = 0; i < numBalls; i++) {
			float x = ds.readFloat();
			float y = ds.readFloat();
			byte type = ds.readByte();
			ImageFrame ballImage = null;
			
			switch(type) {
			case 0:
				ballImage = solidBallSprite;
				break;
			case 1:
				ballImage = stripeBallSprite;
				break;
			case 2:
				ballImage = eightBallSprite;
				break;
			case 3:
				ballImage = cueBallSprite;
				break;
			default:
				break;
			}
			
			ball = new Ball(table, x, y, ballImage, type);
			table.addBall(ball);
			
			if(type == 3) cueBall = ball;
			else if(type == 2) eightBall = ball;
		}
		
		aiGroup = ds.readInt();
		humanGroup = ds.readInt();
		shotsRemaining = ds.readInt();
		turnPlayer = ds.readInt();
		ballsPocketedCount = new int[2];
		ballsPocketedCount[0] = ds.readInt();
		ballsPocketedCount[1] = ds.readInt();
		state = ds.readInt();
		// Restores by adding, so score must be zero before loading. This also updates scoreBar.
		addScore(ds.readInt());
		turnCount = ds.readInt();
		aiDifficulty = ds.readInt();
		ballSpeed = ds.readFloat();
		
		ds.close();
		
		// show the message for the restored state
		switch(state) {
		case 16:
			showMessage("my go", (short) 8);
			break;
			
		case 17:
			showMessage("your go", (short) 1);
			break;
		
		case 18:
			showMessage("position cue ball", (short) 7);
			break;
			
		default:
			break;
		}
	}

	/**
	 * Load sounds into memory.
	 */
	public void loadSounds()
	{
		thwumpSound	= engine.loadSound("thwump");
		mistakeSound = engine.loadSound("mistake");
		levelUpSound = engine.loadSound("levelup");
		tingSound = engine.loadSound("ting");
		computerWinSound = engine.loadSound("j_fa");
		playerWinSound = engine.loadSound("j_ju");
	}

	/**
	 * Handle events triggered by actions.
	 * @param actor the Sprite that triggered this event.
	 */
	public void onSpriteEvent(Sprite actor)
	{
		// Each case handles the tag passed to showMessage with the matching text.
		switch(actor.getId()) {
		case 8: // "my go"
			shoot();
			break;
		
		case 1: // "your go"
			playTurn();
			break;
		
		case 7: // "position cue ball"
			startPlacingCueBall();
			break;
			
		case 10: // foul
			showResult();
			break;
			
		case 11: // "You win!"
			showMessage("Let's play again...", (short) 13);
			break;
		
		case 12: // "I win!"
			showMessage("Game Over", (short) 14);
			break;
		
		case 14: // "Game Over"
			if(engine.submitScore(score)) {
				showMessage("New High Score!", (short) 15);
			} else {
				returnToMenu();
			}
			break;
		
		case 13: // "Let's play again..."
			raiseDifficulty();
			startTurn();
			break;
		
		case 19: // "me to break"
			shoot();
			break;
		
		case 20: // "you to break"
			showMessage("position cue ball", (short) 7);
			break;
			
		case 15: // "New High Score!"
			returnToMenu();
			break;
			
		default:
			super.onSpriteEvent(actor);
			break;
		}
	}
	
	/**
	 * Approximates the arctangent in radians without Math.atan. Example: arcTan(2) inverts to 0.5.
	 * One range step gives about -0.0600, whose approximation plus π/6 is 0.4636, and π/2 minus
	 * that is 1.1071.
	 */
	public static double arcTan(double x)
	{
		int sign = 0;
		int inv = 0;
		int shift = 0;

		// Use symmetry to reduce argument to 0 <= x <= 1
		if (x < 0.0)
		{
			x = -x;
			sign = 1;
		}

		if (x > 1.0)
		{
			// Uses atan(x) = π/2 - atan(1/x) for x > 0. The result is corrected at the end.
			x = 1.0/x;
			inv = 1;
		}

		// Range reduction
		while (x > 0.2617993877991494)
		{
			shift++;
			// Applies tan(a - π/6) = (x·√3 - 1) / (x + √3), lowering the angle by π/6 per pass.
			// The loop stops once x is at most π/12.
			x = (x * 1.7320508075688772 - 1.0) * (1.0 / (x + 1.7320508075688772));
		}

		// Rational approximation on the reduced range
		double x2 = x * x;
		// This expression is odd in x, so a slightly negative x left by the last step gives a
		// negative r, which the additions below absorb.
		double r = (0.55913709 / (x2 + 1.4087812) + 0.60310579 - x2 * 0.05160454) * x;

		// Restore range reduction
		while (shift > 0)
		{
			// Adds back π/6 for each range step taken above.
			r += 0.5235987755982988;
			shift--;
		}

		// Restore from symmetry
		if (inv == 1)
		{
			r = 1.5707963267948966 - r;
		}

		if (sign == 1)
		{
			r = -r;
		}
		
		return r;
	}
}
