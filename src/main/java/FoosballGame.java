/*
 * Runs a two-sided foosball match on a GameScreen. buildBoard lays out the pitch, two score bars,
 * a cursor and four rows of rods per side, and createBall attaches a Body effect that moves the
 * ball using direction and speed properties. Each frame, update lets the keys move side 0's rows
 * and advanceAi move side 1's rows while gameMode is 0. Each frame, prepare also calls tryKick, so
 * a rod touching the ball can kick or deflect it. When the ball reaches a goal mouth,
 * onSpriteStateChanged gives the defending side one last kick and otherwise calls scoreGoal.
 * Sprite ids reported to onSpriteEvent and onSpriteDone set gameMode (0 playing, 1 goal shown, 2
 * message shown) and drive rounds, level ups and game over, while saveState and loadState persist
 * five counters.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class FoosballGame extends GameScreen {

   // VFX Elements
   private ImageFrame pitchSprite,
                       blueRodSprite,
                       redRodSprite,
                       ballSprite,
                       goalSprite,
                       handleSprite;

   // Sprite Elements
   private Panel puck;
   /**
    * The score bars sit mirrored at scoreBarX and width - scoreBarX, and refreshScores feeds them
    * goalsPlayer and goalsAI.
    */
   private Bar playerScoreBar,
               aiScoreBar;
   /**
    * actorMsg holds the label from the latest showMessage, ball is recreated by createBall each
    * round, and actorCursor marks the selected row of side 0.
    */
   private Sprite actorMsg,
                 pitchActor,
                 ball,
                 actorCursor;


   /**
    * Indexed by side, this holds the rod that last deflected the ball for that side.
    */
   private Sprite[] playerLastRodHit = new Sprite[2];
   /**
    * Counts consecutive deflections by the same rod per side; tryKick skips the deflection once
    * the count passes 2 for side 1 or 3 for side 0, and resets it to 0 when another rod takes
    * over.
    */
   private int[] playerHitRepeat = new int[2];
   /**
    * Each side has four rows built by buildRows; getRows(1) returns playerRodArray and any other
    * value returns aiRodArray, so the keys drive aiRodArray and advanceAi drives playerRodArray.
    */
   private Sprite[][] playerRodArray,
                     aiRodArray;


   /**
    * iSelectedRod is side 0's selected row (0 to 3), rowSelectionIndex is the row side 1 is
    * steering, and gameMode gates both update and onKeyPressed.
    */
   private int iSelectedRod,
               rowSelectionIndex,
               gameMode;

   /**
    * Frame order of one rod swing; it plays once after each selectRod, and onAnimationEnd then
    * reinstalls it.
    */
   private int[] rodAnimFrames = {2, 3, 4, 3, 2, 1, 0, 1};

   /**
    * Physics effect of the current ball; createBall replaces it each round, so any property set on
    * it lasts only for that round.
    */
   private Body pWorld;

   /**
    * True from sendKick until a weak kick is stopped at a rod; while it is false, passive rods do
    * not deflect the ball.
    */
   private boolean tryingToKickBall = false;
   /**
    * nPrevLevel is advanceAi's phase (0 active, 1 resting) and nAITimer counts frames within that
    * phase; nIndexShift counts frames until side 1 picks a new row, and lastWinnerSide keeps the
    * nDir of the latest scoreGoal.
    */
   private int nPrevLevel, nAITimer,
               nIndexShift,
               lastWinnerSide = 1;

   /**
    * roundsPlayed counts level ups and is replayed by loadState; score gains 1 per active kick by
    * side 0, 100 per scoreGoal(0) and 500 on the You Win branch.
    */
   private int roundsPlayed,
               goalsPlayer,
               goalsAI,
               score;
   /**
    * X coordinate of the next aimed shot; aimKick steps it by ballSize across the goal mouth and
    * wraps it back near minRowX.
    */
   private int ballGoalX = minRowX;


   /**
    * AI tuning: nAIRodHitChance is the percent threshold side 1 must draw under to activate a
    * touching row, nAIBlinkFrameDelay and nAIBlinkDelayLimit are the frame lengths of advanceAi's
    * active and resting phases, and nAIRodReselectionThreshold is the number of frames between row
    * choices; advanceDifficulty changes all four.
    */
   private int nPlayerFireHeld = 0,
               nVectorDragFinger = 0,
               nAIFrequency = 1,
               nAIRodHitChance = 50,
               nAIBlinkFrameDelay = 15,
               nAIBlinkDelayLimit = 30,
               nAIRodReselectionThreshold = 10;

   /**
    * Fixed-point x and y that aimKick aims at when it takes an aimed shot.
    */
   public int[] kickTarget = new int[2];

   /**
    * Sound ids filled by loadSounds; they stay -1 until then.
    */
   private static int thwumpSound = -1, winSound = -1,
                      j_fa_sound = -1, j_Ju_sound = -1;


   
   public static final int[] cursorColor = { 255, 255, 128 };

   /**
    * Scaled fixed-point speeds: minBallSpeed is stored on each new Body, a kick slower than
    * weakKickSpeed is stopped at a passive rod, and kickForce is the speed of every active kick.
    */
   public static final int minBallSpeed = GameCanvas.scale( GameCanvas.SPEED_SCALE );
   
   public static final int weakKickSpeed = GameCanvas.scale( GameCanvas.toFixed(3) );

   public static final int kickForce = GameCanvas.scale( GameCanvas.toFixed(5) );

   /**
    * Message ids passed to showMessage; onSpriteEvent switches on them to chain the round, win and
    * game over messages.
    */
   private static final int actorIdSetGoalMsg = 7;
   private static final int actorIdEndSetMsg = 8;
   private static final int actorIdLoseMatchMsg = 4;
   private static final int actorIdNewHighScoreMsg = 9;
   private static final int actorIdGameOverMsg = 11;
   private static final int actorIdWinGameMsg = 5;
   private static final int actorIdRestartGameMsg = 6;

   public static final int ballFriction = GameCanvas.scale( GameCanvas.parseFixed("0.05") );

   public static final int ballColor = GameCanvas.toFixed(18);

   /**
    * Configure for resolution
    **/
   public static int rodSrcX;
   public static int rodSrcY;
   public static int rodWidth;
   public static int rodHeight;
   public static int altRodSrcX;
   public static int altRodSrcY;
   public static int ballSrcX;
   public static int ballSrcY;
   public static int ballSize;
   public static int ballHeight;
   public static int rowSrcX;
   public static int rowSrcY;
   public static int rowWidth;
   public static int rowHeight;
   public static int goalWidth;
   public static int goalHeight;
   public static int scoreBarX;
   public static int scoreBarY;
   public static int keeperRowY;
   public static int rowOffsetY;
   public static int rowOffsetY2;
   public static int rowSpacing;
   public static int rowOffsetY3;
   public static int cursorX;
   public static int ballOffset;
   public static int lowerLimit;
   public static int rowIndexStep;
   public static int minRowX;
   public static int maxRowX;
   public static int rowCount;
   public static int rightLimit;
   public static int leftLimit;
   public static int fieldBottom;
   public static int kickDelta;
   public static int kickBias;
   public static int kickStep;
   public static int minX;
   public static int maxX;
   public static int[] rodBoundsA;
   public static int[] rodBoundsB;
   public static int[] hitBoundsA;
   public static int[] hitBoundsB;

   static {
      // fixed resolution profile
      switch ( 18 ) {
         // The selector is the constant 18, so the case 18 values are the ones loaded; the other
         // profiles and the default apply only if that constant changes.
         case 8:
    		   rodSrcX = 0;
    		   rodSrcY = 0;
    		   rodWidth = 12;
    		   rodHeight = 12;
    		   altRodSrcX = 0;
    		   altRodSrcY = rodWidth;
    		   ballSrcX = rodWidth * 5;//60;
    		   ballSrcY = 0;
    		   ballSize = 5;
    		   ballHeight = 5;
    		   rowSrcX = 0;
    		   rowSrcY = rodHeight * 2;//24;
    		   rowWidth = 6;
    		   rowHeight = 8;
    		   goalWidth = 78;
    		   goalHeight = 45;
    		   scoreBarX = 17;
    		   scoreBarY = 17;
    		   keeperRowY = 6;
    		   rowOffsetY = 21;
    		   rowOffsetY2 = 55;
    		   rowSpacing = 29;
    		   rowOffsetY3 = 89;
    		   cursorX = 7;
    		   ballOffset = -1;
    		   lowerLimit = 115;
    		   rowIndexStep = 1;
    		   minRowX = 47;
    		   maxRowX = 80;
    		   rowCount = 2;
    		   rightLimit = GameCanvas.SCREEN_WIDTH - 2;
    		   leftLimit = 2;
    		   fieldBottom = 126;
    		   kickDelta = 1;
    		   kickBias = 0; 
    		   kickStep = 4;
    		   minX = rowCount - kickDelta + (rodWidth / 2);
    		   maxX = rightLimit + kickDelta - (rodWidth / 2);
    		   rodBoundsA = new int[]{ -5, -3, 6, 6 };
    		   rodBoundsB = new int[]{ -5, -3, 6, 6 };
    		   hitBoundsA = new int[]{ -5, -5, 10, 10 };
    		   hitBoundsB = new int[]{ -5, -5, 10, 10 };
    		   break;
         case 18:
        		rodSrcX = 0;
        		rodSrcY = 0;
        		rodWidth = 27;
        		rodHeight = 27;
        		altRodSrcX = 0;
        		altRodSrcY = rodWidth;
        		ballSrcX = rodWidth * 5;//135;
        		ballSrcY = 0;
        		ballSize = 14;
        		ballHeight = 14;
        		rowSrcX = 0;
        		rowSrcY = rodHeight * 2;//54;
        		rowWidth = 12;
        		rowHeight = 14;
        		goalWidth = 200;
        		goalHeight = 101;
        		scoreBarX = 39;
        		scoreBarY = 37;
        		keeperRowY = 12;
        		rowOffsetY = 49;
        		rowOffsetY2 = 120;
        		rowSpacing = 66;
        		rowOffsetY3 = 192;
        		cursorX = 15;
        		ballOffset = -1;
        		lowerLimit = 210;
        		rowIndexStep = 2;
        		minRowX = 85;
        		maxRowX = 157;
        		rowCount = 4;
        		rightLimit = GameCanvas.SCREEN_WIDTH - 4;
        		leftLimit = 5;
        		fieldBottom = 273;
        		kickDelta = 3;
        		kickBias = -2; 
        		kickStep = 9;
        		// For this profile minX is 4 - 3 + 13 = 14 and maxX is SCREEN_WIDTH - 4 + 3 - 13 =
        		// SCREEN_WIDTH - 14; shiftRow keeps the outer rods of a row inside these limits.
        		minX = rowCount - kickDelta + (rodWidth / 2);
        		maxX = rightLimit + kickDelta - (rodWidth / 2);
        		// The rod bounds are the normal collision boxes set by createRod and
        		// onAnimationEnd; the hit bounds are the larger boxes selectRod applies while a
        		// row is kicking.
        		rodBoundsA = new int[]{ -11, -7, 22, 14 };
        		rodBoundsB = new int[]{ -11, -7, 22, 14 };
        		hitBoundsA = new int[]{ -11, -11, 22, 22 };
        		hitBoundsB = new int[]{ -11, -11, 22, 22 };
        		break;
         case 24:
     		   rodSrcX = 0;
     		   rodSrcY = 0;
     		   rodWidth = 36;
     		   rodHeight = 36;
     		   altRodSrcX = 0;
     		   altRodSrcY = rodWidth;
     		   ballSrcX = rodWidth * 5;//180;
     		   ballSrcY = 0;
     		   ballSize = 20;
     		   ballHeight = 20;
     		   rowSrcX = 0;
     		   rowSrcY = rodHeight * 2;//72;
     		   rowWidth = 18;
     		   rowHeight = 22;
     		   goalWidth = 208;
     		   goalHeight = 128;
     		   scoreBarX = 46;
     		   scoreBarY = 54;
     		   keeperRowY = 20;
     		   rowOffsetY = 74;
     		   rowOffsetY2 = 178;
     		   rowSpacing = 88;
     		   rowOffsetY3 = 284;
     		   cursorX = 20;
     		   ballOffset = -4;
     		   lowerLimit = 312;
     		   rowIndexStep = 4;
     		   minRowX = 130;
     		   maxRowX = 226;
     		   rowCount = 6;
     		   rightLimit = GameCanvas.SCREEN_WIDTH - 6;
     		   leftLimit = 6;
     		   fieldBottom = 402;

     		   kickDelta = 4;
     		   kickBias = 2; 
     		   kickStep = 12;

     		   minX = rowCount - kickDelta + (rodWidth / 2);
     		   maxX = rightLimit + kickDelta - (rodWidth / 2);
     		   rodBoundsA = new int[]{ -14, -10, 28, 20 };
     		   rodBoundsB = new int[]{ -14, -10, 28, 20 };
     		   hitBoundsA = new int[]{ -14, -18, 28, 28 };
     		   hitBoundsB = new int[]{ -14, -18, 28, 28 };



     	   break;
         default:  
   		   rodSrcX = 0;
   		   rodSrcY = 0;
   		   rodWidth = 18;
   		   rodHeight = 18;
   		   altRodSrcX = 0;
   		   altRodSrcY = rodWidth;
   		   ballSrcX = rodWidth * 5;//90;
   		   ballSrcY = 0;
   		   ballSize = 10;
   		   ballHeight = 10;
   		   rowSrcX = 0;
   		   rowSrcY = rodHeight * 2;//36;
   		   rowWidth = 9;
   		   rowHeight = 11;
   		   goalWidth = 128;
   		   goalHeight = 64;
   		   scoreBarX = 23 + screenPad;
   		   scoreBarY = 27;
   		   keeperRowY = 10;
   		   rowOffsetY = 37;
   		   rowOffsetY2 = 89;
   		   rowSpacing = 44;
   		   rowOffsetY3 = 142;
   		   cursorX = 10 + screenPad;
   		   ballOffset = -2;
   		   lowerLimit = 156;
   		   rowIndexStep = 2;
   		   minRowX = 65;
   		   maxRowX = 113;
   		   rowCount = 3;
   		   rightLimit = GameCanvas.SCREEN_WIDTH - 3;
   		   leftLimit = 3;
   		   fieldBottom = 201;
   		   kickDelta = 2;
   		   kickBias = 1;
   		   kickStep = 6;
   		   // Only the default profile folds screenPad into the rod limits and into the score bar
   		   // and cursor x.
   		   minX = rowCount - kickDelta + (rodWidth / 2) + screenPad;
   		   maxX = rightLimit + kickDelta - (rodWidth / 2) - screenPad;
   		   rodBoundsA = new int[]{ -7, -5, 14, 10 };
   		   rodBoundsB = new int[]{ -7, -5, 14, 10 };
   		   hitBoundsA = new int[]{ -7, -4, 14, 14 };
   		   hitBoundsB = new int[]{ -7, -9, 14, 14 };
         break;
      }
   }

   public FoosballGame( GameCanvas engine ) {
      super( engine );
   }

   /**
    * Called each frame; only while playing does it scan both sides for ball contact, side 0 first,
    * and it ignores tryKick's return value.
    */
   public final boolean prepare() {
      if ( gameMode == 0 ) {
         tryKick( 0 );
         tryKick( 1 );
      }
      return true;
   }


   /**
    * Mode 2 stops update from moving rods or the AI until onSpriteEvent resumes play, and it makes
    * the next key press remove the label.
    */
   private void showMessage( String text, short id ) {
      actorMsg = createLabel( text, id, 48 );
      gameMode = 2;
   }

   /**
    * FoosballGame rod scanner for check active kick status
    */
   private final boolean tryKick( int index ) {
      // Scans every rod of one side in row order and handles the first rod the ball collides with,
      // returning true; it returns false when no rod touches the ball, which onSpriteStateChanged
      // treats as a goal.
      Sprite[][] rodArray = getRows( index );
      for ( int i = 0; i < rodArray.length; ++i ) {
        for ( int j = 0; j < rodArray[i].length; ++j ) {
          Sprite rod = rodArray[i][j];
          if ( ball.collidesWith( rod ) ) {
            if ( index == 1 ) {
              // Side 1 activates the whole touching row only when randomInt(100) falls below
              // nAIRodHitChance, so each rise of that field in advanceDifficulty makes activation
              // more frequent.
              int random = GameCanvas.randomInt( 100 );
              if ( random < nAIRodHitChance )
                selectRod( 1, i );
            } else {
              // Side 0 is activated here only while nAIFrequency is 0; otherwise its rows become
              // active only when FIRE calls selectRod.
              if ( nAIFrequency == 0 )
                selectRod( 0, i );
            }

            // Flag 512 is set by selectRod and cleared by onAnimationEnd. An active rod always
            // kicks with kickForce; a passive rod only deflects a kick already in
            // flight.
            if ( rod.hasFlag(512) ) {
               // Active kicks use the fixed kickForce whatever the ball's current speed, and side
               // 0 earns one point for each one.
               aimKick( rodArray, i, j, kickForce );
               engine.playSound( thwumpSound, 1 );
               if ( index == 0 ) {
                  score += 1;
               }
            } else {
               if ( tryingToKickBall ) {
                  // a weak kick stops the ball at the rod
                  if ( pWorld.getProperty( 10220220 ) < weakKickSpeed ) {
                     // With its speed zeroed, the ball is parked 9 pixels in front of the rod:
                     // below a side 1 rod and above a side 0 rod.
                     ballSprite.reset();
                     tryingToKickBall = false;
                     pWorld.setProperty( 10220220, 0 );
                     ball.pos[0] = rod.pos[0];

                     if( index == 1 ) {
                        ball.pos[1] = rod.pos[1] + 9;
                     } else {
                        ball.pos[1] = rod.pos[1] - 9;
                     }
                     // Returns early, so the rod is not marked as touching and can kick
                     // on the next contact.
                     return true;
                  }

                  // Deflections happen only while nVectorDragFinger is 0.
                  if( nVectorDragFinger == 0 ) {
                     // Flag 32768 marks a rod that was already touching the ball on an earlier
                     // scan, so a ball resting against a rod is not re-deflected every frame.
                     if(rod.hasFlag(32768)) {
                        continue;
                     } else {
                        // Repeat guard: a side 1 rod deflects on its first contact and at repeat
                        // counts 1 and 2, and is skipped from count 3 on; a side 0 rod is skipped
                        // from count 4. The count keeps climbing while the rod is skipped, until
                        // another rod of that side deflects.
                        if(rod == this.playerLastRodHit[index]) {
                           this.playerHitRepeat[index]++;
                           if((index == 1 && this.playerHitRepeat[index] > 2) ||
                             (index == 0 && playerHitRepeat[index] > 3))
                              continue;
                        } else {
                           playerLastRodHit[index] = rod;
                           playerHitRepeat[index] = 0;
                        }
                        // A deflection keeps the ball's current speed and only turns it toward the
                        // rod's forward direction.
                        aimKick(rodArray, i, j, pWorld.getProperty( 10220220 ));
                     }
                  }
               }
            } // rod hasFlag
            // The loop stops at the first colliding rod. Only rods scanned before it get flag
            // 32768 cleared by the setFlag( 32768, false ) below.
            rod.setFlag( 32768, true );
            return true;
          } // ball.collidesWith
          rod.setFlag( 32768, false );
        } // rod for
      } // i row for
      return false;
   } // tryKick method

   /**
    * Determines and prepares kick to be sent from selected rod
    *
    * @param rods = rows of the kicking side
    * @param nRowIndex = index of the row
    * @param nIndex = index of the rod within the row
    * @param nForce = Integer value of applied kick
    */
   private final void aimKick( Sprite[][] rods, int nRowIndex, int nIndex, int nForce ) {
      // Positions are converted to fixed point so that GameCanvas.direction works in the same
      // units as the Body properties.
      Sprite thisRod = rods[nRowIndex][nIndex];
      int[] ballPos = { GameCanvas.toFixed( this.ball.pos[0] ),
         GameCanvas.toFixed( this.ball.pos[1] ) };
      int[] rodPos = { GameCanvas.toFixed(thisRod.pos[0]),
         GameCanvas.toFixed(thisRod.pos[1]) };

      // c starts as the direction from the rod to the ball. Its y sign is then forced by the rod
      // id, negative for side 0 and positive otherwise, so the kick heads away from the rod's own
      // end whichever face of the rod the ball hit. d is the y that an aimed shot targets for that
      // rod.
      int[] c = GameCanvas.direction( rodPos, ballPos );

      int d;

      if(thisRod.getId() == 0) {
         c[1] = (0 - Math.abs(c[1]));
         d = leftLimit;
      } else {
         c[1] = Math.abs(c[1]);
         d = fieldBottom;
      }

      // Only active rods can take an aimed shot; rando is the range passed to randomInt, a shot is
      // aimed only on a 0 draw, and smaller values therefore aim more often.
      if(thisRod.hasFlag(512)) {
         int rando = 0;
         // In row 3, rod 0 with the ball at or right of centre, or rod 1 with the ball at or left
         // of centre, uses 2, and any other row 3 contact uses 4. In row 2 only rod 1 gets a
         // chance, with 6, and rows 0 and 1 never aim.
         if(nRowIndex == 3) {
            if((this.ball.pos[0] >= ((this.width/2)))
                      && (nIndex == 0)) {
               rando = 2;
            } else if((this.ball.pos[0] <= ((this.width/2)))
                      && (nIndex == 1)) {
               rando = 2;
            } else {
               rando = 4;
            }
         } else if(nRowIndex == 2) {
            if(nIndex == 1) {
               if(nIndex == 1)
                  rando = 6;
               else
                  rando = 10;
            }
         }

         if(rando > 0) {
            if(GameCanvas.randomInt(rando) == 0) {
               //BallX spacing -- kickpoint
               int speed = ballGoalX;

               // speed holds the current target x. For case 18 the targets run 85, 99, 113, 127,
               // 141; the next step reaches 155, which is at least 157 - 7 = 150, so ballGoalX
               // wraps to 85 + 7 = 92 and continues 92, 106, and so on.
               ballGoalX += ballSize;
               if( ballGoalX >= (maxRowX - (ballSize / 2)) )
                  ballGoalX = (minRowX + (ballSize / 2));

               kickTarget[0] = GameCanvas.toFixed(speed);
               kickTarget[1] = GameCanvas.toFixed(d);
               // The aimed direction replaces the rod-to-ball direction, and the y sign set above
               // is not reapplied, so it now follows from the target y d.
               c = GameCanvas.direction(rodPos, kickTarget);
            }
         }
      }

      // A zero y component would send the ball sideways forever. It gets a random push of at least
      // SPEED_SCALE/8 in the rod's forward direction, and the x component is reduced by the same
      // amount toward zero.
      if(c[1] == 0) {
         int offset = GameCanvas.randomInt(GameCanvas.SPEED_SCALE / 8) + (GameCanvas.SPEED_SCALE / 8);
         if(thisRod.getId() == 0) {
            c[1] = (0 - offset);
         } else {
            c[1] = offset;
         }

         if(c[0] < 0) {
            c[0] += offset;
         } else {
            c[0] -= offset;
         }
      }

      // A zero x component gets a small random sideways jitter centred near 0, drawn with
      // randomInt(SPEED_SCALE/4) and shifted down by SPEED_SCALE/8; the same amount is subtracted
      // from y, so a straight kick does not stay perfectly straight.
      if(c[0] == 0) {
         int jitter = 0 - GameCanvas.SPEED_SCALE/8 + GameCanvas.randomInt(GameCanvas.SPEED_SCALE/4);
         c[0] = jitter;
         c[1] -= jitter;
      }
      
      sendKick( c[0], c[1], nForce );
   }


   /**
    * Stores the direction and speed on the Body under the keys that advanceAi and tryKick read
    * back, and rewinds the ball animation. Key 10220220 holds the speed that tryKick compares with
    * weakKickSpeed and zeroes to stop the ball.
    */
   private final void sendKick( int dirX, int dirY, int nForce ) {
      this.ballSprite.rewind();

      this.pWorld.setProperty( 1105022, dirX );
      this.pWorld.setProperty( 1105023, dirY );
      this.pWorld.setProperty( 10220220, nForce );
      this.tryingToKickBall = true;
   }

   /**
    * Updates users time-related data - called each frame
    */
   public final boolean update() {
      // Only mode 0 moves rods; in modes 1 and 2 input and AI are frozen, although onKeyPressed
      // still handles mode 2.
      switch ( gameMode ) {
         case 0:
            handleInput();
            advanceAi();
            break;
      }
      return true;
   }

   /**
    *  Loop game AI manager
    *  Selects/Shifts rows
    *  Attempts to perform simple ball orients by artificial intelligence
    */
   private final void advanceAi() {

      // Two-phase duty cycle: phase 0 lasts nAIBlinkFrameDelay frames and the AI acts in each of
      // them, including the frame that switches phase; phase 1 lasts nAIBlinkDelayLimit frames
      // with no action. With the starting values 15 and 30, side 1 moves for 15 frames out of
      // every 45.
      ++this.nAITimer;

      switch ( this.nPrevLevel ) {
         case 0:
            if ( this.nAITimer >= this.nAIBlinkFrameDelay ) {
               this.nPrevLevel = 1;
               this.nAITimer = 0;
            }
            break;
         case 1:
            if ( this.nAITimer >= this.nAIBlinkDelayLimit ) {
               this.nPrevLevel = 0;
               this.nAITimer = 0;
            }
            // AI rests during this phase
            return;
      }

      // only follow the ball while a kick is moving it
      if ( this.pWorld.getProperty( 10220220 ) != 0 && this.pWorld.getProperty( 1105023) != 0 ) {
         // rodArray and row both refer to side 1.
         Sprite[][] rodArray = getRows( 1 );

         int row = 1;
         int nBallXPositionLandingSpace;
         int nTempNearestRod;
         int b;

         ++nIndexShift;
         // A new row is chosen only every nAIRodReselectionThreshold frames of active tracking, so
         // side 1 steers one row between picks; the pick is the row nearest the ball in y.
         if ( nIndexShift >= nAIRodReselectionThreshold ) {
            nIndexShift = 0;
            nTempNearestRod = nearestRowIndex( row );
            rowSelectionIndex = nTempNearestRod;
         }
         b = rodY( row, rowSelectionIndex );

         // Predicts the ball's x when it reaches the row's y. The sideways travel is the x
         // velocity (x direction times speed) multiplied by the time needed to cover the vertical
         // gap (gap over y velocity, made absolute). For example, x direction 0.5, y direction 1,
         // speed 5 and a 50-pixel gap give 2.5 × |50 / 5| = 25 pixels right of the ball.
         nBallXPositionLandingSpace = GameCanvas.mul(
                 GameCanvas.mul( pWorld.getProperty( 1105022 ), pWorld.getProperty( 10220220 ) ),
                 Math.abs( GameCanvas.div( GameCanvas.toFixed( ball.pos[1] - b ),
                         GameCanvas.mul( pWorld.getProperty( 1105023 ), pWorld.getProperty( 10220220 ) ) ) )
         );
         b = ball.pos[0] + GameCanvas.toInt( nBallXPositionLandingSpace );

         // Steering targets the rod in that row that is closest to the predicted x.
         int nParam = nearestRodIndex( 1, rowSelectionIndex, b );

         // axis distance x landing point - rod
         int nDistanceBallToNeearestRod = b - rodArray[rowSelectionIndex][nParam].pos[0];

         // the adjusted index is not used further
         if ( nDistanceBallToNeearestRod < 0) {
            if ( rodArray[rowSelectionIndex][0].pos[0] + nDistanceBallToNeearestRod < minX && --nParam < 0 ) {
            }
         } else if ( rodArray[rowSelectionIndex][(rodArray[rowSelectionIndex].length-1)].pos[0] + nDistanceBallToNeearestRod > maxX ) {
            ++nParam;
            if ( nParam == rodArray[rowSelectionIndex].length ) {
            }
         }

         // Each frame moves the row at most kickStep pixels toward the prediction; with kickStep 9
         // a distance of -20 becomes -9, and shiftRow may trim it further at minX or maxX.
         if ( nDistanceBallToNeearestRod < 0) {
            if ( nDistanceBallToNeearestRod <= (0 - kickStep)) {
               nDistanceBallToNeearestRod = 0 - kickStep;
            }
            shiftRow( 1, rowSelectionIndex, nDistanceBallToNeearestRod );
         } else {
            if ( nDistanceBallToNeearestRod >= kickStep) {
               nDistanceBallToNeearestRod = kickStep;
            }
            shiftRow( 1, rowSelectionIndex, nDistanceBallToNeearestRod );
         }

      }
   } // end of advance


   /**
    * Returns index of the rod in a row nearest to a set position
    */
   private final int nearestRodIndex( int nRowIndex, int nIndex, int nPos ) {
      // A linear scan for the smallest x distance; on a tie the earlier rod wins, and an empty row
      // returns -1.
      int k = -1;
      int dist;
      int dist2 = Integer.MAX_VALUE;

      Sprite[][] array = getRows( nRowIndex );
      for ( int i = 0; i < array[nIndex].length; ++i ) {
         dist = Math.abs( array[nIndex][i].pos[0] - nPos );
         if ( dist < dist2 ) {
            dist2 = dist; // newMin
            k = i;
         }
      }
      return k;
   }

   /**
    * Returns y coordinate at where row lives on side in a two dimensional array
    */
   private final int rodY( int key, int row ) {
      // All rods in a row share one y, so the first rod stands for the whole row.
      return getRows( key )[row][0].pos[1];
   }


   /** User input handler - called each frame */
   private void handleInput() {
      // Keys are read as held each frame, and only the first matching key in this order moves a
      // row, by kickStep per frame. Keypad 1, 4, 7 and star move rows 3, 2, 1 and 0 left, keypad
      // 3, 6, 9 and pound move the same rows right, and LEFT and RIGHT move the row under the
      // cursor.
      alignCursor();

      if ( this.engine.isKeyDown( Canvas.KEY_NUM1 ) ) {
         shiftRow( 0, 3, 0 - kickStep );
      } else if ( this.engine.isKeyDown( Canvas.KEY_NUM4 ) ) {
         shiftRow( 0, 2, 0 - kickStep );
      } else if ( this.engine.isKeyDown( Canvas.KEY_NUM7 ) ) {
         shiftRow( 0, 1, 0- kickStep );
      } else if ( this.engine.isKeyDown( Canvas.KEY_STAR ) ) {
         shiftRow( 0, 0, 0 - kickStep );
      } else if ( this.engine.isKeyDown( Canvas.KEY_NUM3 ) ) {
         shiftRow( 0, 3, kickStep );
      } else if ( this.engine.isKeyDown( Canvas.KEY_NUM6 ) ) {
         shiftRow( 0, 2, kickStep );
      } else if ( this.engine.isKeyDown( Canvas.KEY_NUM9 ) ) {
         shiftRow( 0, 1, kickStep  );
      } else if ( this.engine.isKeyDown( Canvas.KEY_POUND ) ) {
         shiftRow( 0, 0, kickStep  );
      } else if ( this.engine.isKeyDown( Canvas.LEFT ) ) {
         shiftRow( 0, iSelectedRod, 0 - kickStep );
      } else if ( this.engine.isKeyDown( Canvas.RIGHT ) ) {
         shiftRow( 0, iSelectedRod, kickStep );
      }
   }

   /**
    * Runs once per press. In mode 2 any key removes the shown message; in mode 0 FIRE activates
    * the selected row of side 0, and the other keys change the selection only while
    * nPlayerFireHeld is 1.
    */
   public final void onKeyPressed( int keyId ) {
      int action = this.engine.getGameAction( keyId );
      switch ( gameMode ) {
         case 2:
            actorMsg.remove();
            break;
         case 0:
            switch( action ) {
               case Canvas.UP:
                  if ( (nPlayerFireHeld == 1) )
                     ++iSelectedRod;
                  // iSelectedRod is clamped to the row indices 0 to 3.
                  if (iSelectedRod > 3) {
                     iSelectedRod = 3;
                  }
                  break;
               case Canvas.FIRE:
                  selectRod( 0, iSelectedRod );
                  break;
               case Canvas.DOWN:
                  if ( (nPlayerFireHeld == 1) )
                     --iSelectedRod;
                  if ( (iSelectedRod < 0) )
                     iSelectedRod = 0;
                  break;
            }

            // Keypad keys select the same rows that handleInput moves with them.
            switch( keyId ) {
               case Canvas.KEY_POUND:
               case Canvas.KEY_STAR:
                  if (nPlayerFireHeld == 1)
                     iSelectedRod = 0;
                  break;
               case Canvas.KEY_NUM1:
               case Canvas.KEY_NUM3:
                  if (nPlayerFireHeld == 1)
                     iSelectedRod = 3;
                  break;
               case Canvas.KEY_NUM4:
               case Canvas.KEY_NUM6:
                  if (nPlayerFireHeld == 1)
                     iSelectedRod = 2;
                  break;
               case Canvas.KEY_NUM7:
               case Canvas.KEY_NUM9:
                  if ( nPlayerFireHeld == 1 )
                     iSelectedRod = 1;
                  break;
            }
            break;
      }
   }

   /**
    * Activates every rod of a row and animates it
    *
    * @param nRow = selected side
    * @param nTier = row index
    */
   public final void selectRod( int nRow, int nTier) {

      // Widens every rod in the row to the hit bounds and flags it as kicking (512).
      // onAnimationEnd reverses both.
      Sprite[][] array = getRows( nRow );
      // Rewinding each rod's frame restarts its one-pass swing, so the row stays flagged until
      // that pass ends.
      for( int i = 0; i < array[nTier].length; i++ ) {
         array[nTier][i].getFrame().rewind();
         array[nTier][i].getFrame().setBounds(nRow == 1 ? hitBoundsB : hitBoundsA);
         array[nTier][i].setFlag( 512, true );
      }
   }

   /**
    * Shifts adjacent rods within row
    *
    * @param nRow = selected side
    * @param nTier = row index
    * @param delta = distance
    */
   public final void shiftRow( int nRow, int nTier, int delta ) {

      // Moves a whole row by one delta, so the spacing between rods never changes. Delta is
      // trimmed so the first rod stays at or right of minX and the last rod at or left of maxX.
      // With minX 14, a first rod at 20 and a delta of -9, delta becomes -6; a rod already beyond
      // a limit gets a delta pointing back toward it.
      Sprite[][] array = getRows( nRow );
      if ( delta < 0) {

         if( (array[nTier][0].pos[0] + delta) < minX )
            delta = minX - array[nTier][0].pos[0];
      } else {
         if ( ((array[nTier][ (array[nTier].length - 1) ].pos[0]) + delta) > maxX )
            delta = maxX - (array[nTier][(array[nTier].length - 1)].pos[0]);
      }

      for (int i = 0; i < array[nTier].length; ++i) {
         array[nTier][i].pos[0] += delta;
      }
   }

    /**
     * Returns array of rows by side
     */
   public final Sprite[][] getRows(int nRow) {
      if(nRow == 1)
         return playerRodArray;

      return aiRodArray;
   }

   /**
    * Returns nearest row on side to a ball
    */
   private final int nearestRowIndex( int nRow ) {
      int dist;
      int dist2 = Integer.MAX_VALUE;
      int i = -1;
      Sprite[][] array = getRows( nRow );
      // Compares the ball's y with each row's first rod, so rows are matched by height only, and a
      // tie goes to the lower index.
      for ( int j = 0; j < array.length; ++j ) {
         dist = Math.abs( ball.pos[1] - array[j][0].pos[1] );
         if ( dist < dist2 ) {
            dist2 = dist; // newMin
            i = j;
         }
      }

      return i;
   }

   // Updates cursor position on ally row
   private void alignCursor() {
     // With nPlayerFireHeld at 0, the selection is reset every frame to the row nearest the ball.
     if (nPlayerFireHeld == 0)
       iSelectedRod = nearestRowIndex( 0 );

     // The cursor moves only vertically, onto row iSelectedRod of aiRodArray (the side the keys
     // drive), so that array must already be built.
     Sprite thisRod = aiRodArray[iSelectedRod][0];
     actorCursor.pos[1] = thisRod.pos[1];
   }

   // Resets table for game state restart
   private final void resetRound(int nSide) {
      // State is saved before each round; a failed save is printed and the round still starts.
      try {
         saveState();
      } catch(Exception e) {
         e.printStackTrace();
      }
      // A fresh ball and Body are made each round at the pitch centre, which discards the last
      // kick's direction and speed.
      createBall();
      // Only x is restored from homePos; rods never move vertically, so y needs no reset.
      for (int i = 0; i < playerRodArray.length; ++i) {
         for (int j = 0; j < playerRodArray[i].length; ++j) {
            Sprite rod = playerRodArray[i][j];
            rod.pos[0] = ((int[])rod.homePos)[0];
         }
      }

      for (int i = 0; i < aiRodArray.length; ++i) {
         for (int j = 0; j < aiRodArray[i].length; ++j) {
            Sprite rod = aiRodArray[i][j];
            rod.pos[0] = ((int[])rod.homePos)[0];
         }
      }
      // The ball starts 10 pixels off centre: up for nSide 1 and down otherwise.
      if(nSide == 1) {
         this.ball.pos[1] -= 10;
      } else {
         this.ball.pos[1] += 10;
      }

      // Row 2 becomes the starting selection for both sides before the cursor is aligned.
      this.rowSelectionIndex = 2;
      this.iSelectedRod = 2;
      alignCursor();
      // Play mode is set here but immediately replaced by mode 2 in showMessage; play resumes when
      // the score message's id 10 reaches onSpriteEvent.
      this.gameMode = 0;
      this.showMessage("Score so far: " + score, (short)10);
   }


   /**
    * Begins a match from zero; the board is built before resetRound because resetRound needs
    * pitchActor, the rods and the cursor.
    */
   public void startGame() {
      roundsPlayed = 0;
      this.score      = 0;
      this.goalsPlayer = 0;
      this.goalsAI       = 0;

      buildBoard();

      resetRound( 0 );
      // This message is posted after the one from resetRound, so it becomes actorMsg, and its id 7
      // returns the game to mode 0 when it reports back.
      showMessage( "First one to five goals wins!", (short)actorIdSetGoalMsg );
   }


   public void buildBoard() {

      // Images must load before any sprite is made; the pitch then fixes the layout that the rods
      // and ball use.
      engine.setGameState( GameCanvas.playScreen );

      loadImages();

      // Pitch
      this.pitchActor = new Sprite( this.pitchSprite );

      this.pitchActor.pos[0] = centerX;
      this.pitchActor.pos[1] = pitchActor.getBounds()[3] / 2;
      this.pitchActor.zOrder = 10;
      this.addSprite( pitchActor );
      // Centres the pitch vertically in the field: with fieldHeight 320 and a pitch 300 high, the
      // screen offset grows by 10.
      this.screenOffset[1] += (GameCanvas.fieldHeight - this.pitchActor.getBounds()[3]) / 2;
      this.playerScoreBar = new Bar( scoreBarX, scoreBarY, 1, this.handleSprite );
      addSprite( this.playerScoreBar );
      this.aiScoreBar = new Bar( this.width - scoreBarX, scoreBarY, 1, this.handleSprite );
      this.addSprite( this.aiScoreBar );
      this.refreshScores();

      // zOrder places the pitch (10) below the ball (200), the cursor (250) and the rods (255).
      Shape dims = new Shape( cursorX, ballOffset, lowerLimit, rowIndexStep  );
      dims.setColor(cursorColor);
      this.actorCursor = new Sprite( new ImageFrame(dims) );
      this.actorCursor.zOrder = 250;
      this.addSprite( this.actorCursor );

      // Side 1 is built before side 0; both read pitchActor's height, so this must come after the
      // pitch is created.
      this.playerRodArray = buildRows( (byte)1 );
      this.aiRodArray = buildRows( (byte)0 );
   }


   private void refreshScores() {
      this.aiScoreBar.setValue( this.goalsAI );
      this.playerScoreBar.setValue( this.goalsPlayer );
   }

   private Sprite[][] buildRows( byte nType ) {
      Sprite[][] array = null;
      Sprite[] dummyRow = null;
      int x, y;
      // Side 1 takes the blue rod cells and any other side takes the red ones.
      ImageFrame anim = nType == 1 ? this.blueRodSprite : this.redRodSprite;

      // Row layout is fixed: 0 keeper (1 rod), 1 and 2 three rods each, 3 two rods. handleInput,
      // onKeyPressed and aimKick all rely on these indices.
      array = new Sprite[4][];
      // Keeper
      x = centerX;
      y = keeperRowY;
      dummyRow = new Sprite[1];
      dummyRow[0] = createRod( x, y, anim, nType );
      array[0] = dummyRow;
      // First row of three
      dummyRow = new Sprite[3];
      // Rows of three sit at centre - rowSpacing, centre and centre + rowSpacing, and the row of
      // two at centre ± rowSpacing/2; with width 240 and rowSpacing 66 that gives 54, 120, 186 and
      // 87, 153.
      x = (width / 2) - rowSpacing;
      y = rowOffsetY;
      for ( int i = 0; i < 3; ++i ) {
         dummyRow[i] = createRod( x, y, anim, nType );
         x += rowSpacing;
      }
      array[1] = dummyRow;
      // Second row of three
      dummyRow = new Sprite[3];
      x = (width / 2) - rowSpacing;
      y = rowOffsetY2;
      for ( int i = 0; i < 3; ++i ) {
         dummyRow[i] = createRod( x, y, anim, nType );
         x += rowSpacing;
      }
      array[2] = dummyRow;
      // Row of two
      dummyRow = new Sprite[2];
      x = (width / 2) - (rowSpacing / 2);
      y = rowOffsetY3;
      for ( int i = 0; i < 2; ++i ) {
         dummyRow[i] = createRod( x, y, anim, nType );
         x += rowSpacing;
      }
      array[3] = dummyRow;

      return array;
   }


   /**
    * Initiate game ball parameters
    */
   private final void createBall() {
      // The ball starts at the pitch centre with id 1, the id that onSpriteStateChanged and
      // onSpriteDone check.
      this.ball = new Sprite( pitchActor.pos[0], pitchActor.pos[1], ballSprite );
      this.ball.zOrder = 200;
      this.ball.listener = this;
      this.ballSprite.reset();
      this.ball.setId( (short)1 );
      this.addSprite( this.ball );
      this.pWorld = new Body( ball );
      // Friction and minimum speed are set on each new Body, followed by four fixed-point limits
      // derived from the layout edges, each inset by ballSize.
      this.pWorld.setProperty( 10220221, ballFriction );
      this.pWorld.setProperty( 1506061, minBallSpeed );
      this.pWorld.setProperty( 1105024, GameCanvas.toFixed( rowCount + ballSize + screenPad ) );
      this.pWorld.setProperty( 1105025, GameCanvas.toFixed( rightLimit - ballSize - screenPad ) );
      this.pWorld.setProperty( 1105026, (GameCanvas.toFixed(leftLimit) + GameCanvas.toFixed(ballSize) ) );
      this.pWorld.setProperty( 1105027, (GameCanvas.toFixed(fieldBottom) - GameCanvas.toFixed( ballSize ) ) );
      this.ball.setEffect( pWorld );
   }


   /**
    * Creates rod actor
    */
   private Sprite createRod( int x, int y, ImageFrame sprite, byte nSide ) {
      // Shares the image of the given sprite between all rods.
      // Gives each rod a separate handled sprite without alloc new graphics memory.
      ImageFrame rodSprite = new ImageFrame( false );
      rodSprite.setCells( sprite.getCells() );
      rodSprite.setSequence( this.rodAnimFrames );

      rodSprite.reset();
      rodSprite.setPeriod( rodSprite );
      // A single loop lets the swing end, so onAnimationEnd can clear the kicking flag.
      rodSprite.setLoopCount( 1 );
      rodSprite.setBounds(nSide == 1 ? this.rodBoundsB : this.rodBoundsA);

      // Side 1 uses y as given, while other sides are mirrored from the pitch bottom and shifted
      // by kickBias: a case 18 keeper at y 12 on a 320-high pitch lands at 320 - 12 - 2 = 306.
      Sprite rod = new Sprite( x, (nSide == 1 ? y : this.pitchActor.getHeight() - y + this.kickBias), rodSprite );
      rod.setId( (short)nSide );
      // Both flags start cleared, so a new rod is neither kicking nor marked as touching.
      rod.setFlag(512, false);
      rod.setFlag(32768, false);
      // homePos keeps the unmirrored y, but resetRound reads only its x.
      rod.homePos = new int[] { x, y };
      rod.zOrder = 255;
      rod.listener = this;
      this.addSprite( rod );

      return rod;
   }


  /**
   * nDir is the side credited: 1 adds to goalsPlayer, and any other value adds to goalsAI and adds
   * 100 to score. Mode 1 freezes play while a goal panel with id 2 plays, and onSpriteDone for
   * that panel calls endRound.
   */
  private final void scoreGoal( int nDir ) {
     this.engine.playSound( winSound, 1 );
     if ( nDir == 1 ) {
        goalsPlayer += 1;
     } else {
        this.score += 100;
        this.goalsAI += 1;
     }
     refreshScores();

     lastWinnerSide = nDir;
     this.gameMode = 1;
     // The ball is removed here, and resetRound creates a new one for the next round.
     ball.remove();

     this.puck = new Panel();
     this.puck.setId( (short)2 );
     this.puck.pos[0] = (this.width / 2);
     this.puck.pos[1] = (this.height / 5) * 2;
     this.puck.listener = this;
     this.puck.play( (short)48, (byte)0 );

     Sprite goal = new Sprite( this.goalSprite );
     this.puck.addSprite( goal );

     addSprite( this.puck );
  }


  /**
   * Five goals on either counter end the match through a message chain; otherwise a new round
   * starts with nSide opposite to lastWinnerSide, so 1 gives resetRound(0) and any other value
   * gives resetRound(1).
   */
  private final void endRound() {
     if ( this.puck != null ) {
        this.puck.remove();
     }

     if ( goalsPlayer >= 5) {
        this.engine.playSound( j_fa_sound, 1 ); // AI wins
        // This branch records a win and leads through ids 4, 8 and 11 to the high score check.
        recordWin();
        showMessage( "I Win!", (short)actorIdLoseMatchMsg );
     } else if ( goalsAI >= 5) {
        // This branch adds 500 to score and leads through ids 5 and 6 to advanceDifficulty and a
        // new round.
        this.score += 500;
        this.engine.playSound( j_Ju_sound, 1 ); // Player wins
        showMessage( "You Win!", (short)actorIdWinGameMsg );
     } else {
        int n = 0;
        if( lastWinnerSide == 1) {
           n = 0;
           resetRound( n);
        } else {
           n= 1;
           resetRound( n );
        }
     }

  }


   /**
    * Increase game speed...
    * AI becomes more aggressive
    */
   private final void advanceDifficulty() {
      // Both goal counters are cleared, so each level is a fresh race to five.
      roundsPlayed++;

      goalsPlayer = 0;
      goalsAI = 0;
      refreshScores();

      // Determine cpu offense frequency
      if ( nAIBlinkFrameDelay < 100) {
         // Each call steps nAIBlinkFrameDelay by +4, nAIRodHitChance by +3, nAIBlinkDelayLimit by
         // -1 down to 10, and nAIRodReselectionThreshold by -1 down to 0; the first call takes 15,
         // 50, 30, 10 to 19, 53, 29, 9.
         nAIBlinkFrameDelay += 4;
      } else {
         nAIBlinkFrameDelay = 100;
      }

      // Determine cpu accuracy rating
      if (nAIRodHitChance < 100) {
         nAIRodHitChance += 3;
      } else {
         nAIRodHitChance = 100;
      }

      // Determine cpu shift frequency
      if ( nAIBlinkDelayLimit > 10) {
         nAIBlinkDelayLimit -= 1;
      } else {
         nAIBlinkDelayLimit = 10;
      }

      // Determine cpu offense
      if (nAIRodReselectionThreshold > 0) {
         // At 0, the threshold makes advanceAi pick a new row on every active frame.
         nAIRodReselectionThreshold -= 1;
      } else {
         nAIRodReselectionThreshold = 0;
      }
   }


   public void loadImages() {
      try {
         // If the goal image fails to load, the exception is swallowed without a report and
         // goalSprite keeps its earlier value.
         this.goalSprite = new ImageFrame( GameCanvas.loadImage("goal.png"), 0, 0, goalWidth, goalHeight, 2, 16, 127);
         this.goalSprite.setPeriod(3);
      } catch (Exception e) { }

      Image field = null;
      try {
         field = GameCanvas.loadImage( "pitch.png" );

      } catch (Exception e) { e.printStackTrace(); }
      // Failures to load the pitch or the sheet are printed, and loading continues with a null
      // image.
      this.pitchSprite = new ImageFrame( field );

      Image table = null;
      try {
         table = GameCanvas.loadImage("foosball.png");
      } catch (Exception e) { e.printStackTrace(); }

      // All rod, ball and handle cells come from one sheet: blue rods at (0, 0), red rods one rod
      // width lower, the ball at x = 5 × rodWidth on the first strip, and the handle cells two rod
      // heights down.
      this.blueRodSprite = new ImageFrame( table, rodSrcX, rodSrcY, rodWidth, rodHeight, 5 );
      this.redRodSprite = new ImageFrame( table, altRodSrcX, altRodSrcY, rodWidth, rodHeight, 5 );

      this.ballSprite = new ImageFrame( table, ballSrcX, ballSrcY, ballSize, ballHeight, 4, 16, 127);
      this.handleSprite = new ImageFrame( table, rowSrcX, rowSrcY, rowWidth, rowHeight, 7 );
   }


   /**
    * The ids go into static fields, so every instance shares the same sounds.
    */
   public void loadSounds() {
      this.thwumpSound = engine.loadSound( "thwump" );
      this.winSound = engine.loadSound( "win" );
      this.j_fa_sound = engine.loadSound( "j_fa" );
      this.j_Ju_sound = engine.loadSound( "j_ju" );
   }



   /**
    * Writes five ints (20 bytes) in the order loadState reads them, and does nothing when the save
    * slot cannot be written.
    */
   public void saveState() throws Exception {
      if ( !engine.canSave( engine.saveSlot ) )
         return;

      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream( buffer );

      data.writeInt( roundsPlayed );
      data.writeInt( goalsPlayer );
      data.writeInt( goalsAI );
      data.writeInt( this.score );
      data.writeInt( lastWinnerSide );

      data.close();

      this.writeData( buffer.toByteArray() );
   }


   /**
    * Rebuilds the board first, then restores the counters in saveState's order.
    */
   public void loadState() throws Exception {

      buildBoard();

      DataInputStream data = this.openInput();

      // The local roundsPlayed shadows the field. Because the field is zeroed, each
      // advanceDifficulty call raises it by 1 until it matches the saved value; a saved 3 runs
      // three steps, starting from the AI values this instance already holds.
      roundsPlayed     = 0;

      int roundsPlayed = data.readInt();
      // replay difficulty increases up to the saved round, before the goals it clears are read
      while ( (roundsPlayed > this.roundsPlayed) ) {
         advanceDifficulty();
      }
      this.goalsPlayer = data.readInt();
      this.goalsAI = data.readInt();
      this.score = data.readInt();
      this.lastWinnerSide = data.readInt();

      data.close();


      refreshScores();

      // Restarts with the side opposite to lastWinnerSide, as endRound does; resetRound saves
      // again before the round starts.
      if (lastWinnerSide == 1) {
         resetRound( 0 );
      }
      else {
         resetRound( 1 );
      }
   }


   public void onPause() {
   }

   /**
    * Both branches set the play state; losing focus also releases held keys and clears the
    * engine's clip area.
    */
   public void onFocusChanged( boolean gotFocus ) {
      if ( gotFocus ) {
         engine.setGameState( GameCanvas.playScreen );
      }
      else {
         engine.setGameState( GameCanvas.playScreen );
         engine.releaseKeys();
         engine.clipArea = null;
      }
   }

   /**
    * Undoes selectRod when a rod's one-pass swing ends: it restores the normal bounds for the
    * rod's side, resets the frame, reinstalls the sequence and clears the kicking flag, so a row
    * kicks only during one pass of rodAnimFrames.
    */
   public void onAnimationEnd( Sprite actor, ImageFrame sprite ) {
      sprite.setBounds(actor.getId() == 1 ? this.rodBoundsB : this.rodBoundsA);
      sprite.reset();
      sprite.setSequence( this.rodAnimFrames );
      actor.setFlag(512, false);
   }



   /**
    * Dispatches on the id of the sprite that reported an event; the message ids form chains, each
    * showing the next message until a case sets mode 0, calls returnToMenu or starts a round.
    */
   public void onSpriteEvent( Sprite caller ) {
      int actorType = caller.getId();
      switch ( actorType ) {
         case 3: // "Ready?" dismissed - launch ball
            this.ball.play( (short)24, (byte)0 );
            break;

         case actorIdLoseMatchMsg: //round defeat
            showMessage( "Game Over", (short)actorIdEndSetMsg );
            break;
         case actorIdWinGameMsg: // round success
            showMessage( "Level Up", (short)actorIdRestartGameMsg );
            break;
         case actorIdRestartGameMsg: // message dismiss for difficulty increase
            advanceDifficulty();
            resetRound( 1 );
            break;
         case actorIdSetGoalMsg: // user elects to start playing
            gameMode = 0;
            break;
         case actorIdEndSetMsg: // user defeated - show score
            showMessage( "Final Score: " + score, (short)actorIdGameOverMsg);
            break;
         case actorIdNewHighScoreMsg: //new highscore dismiss - call to reset game
            returnToMenu();
            break;
         case actorIdGameOverMsg: // user defeated - check if new highscore
            // A score accepted by submitScore shows the high score message before the game returns
            // to the menu.
            if ( engine.submitScore(score) ) {
               showMessage( "New High Score!", (short)actorIdNewHighScoreMsg );
            } else {
               returnToMenu();
            }
            break;
         // The score message leads to Ready? only when lastWinnerSide is 0; otherwise play resumes
         // directly.
         case 10: // score message dismissed
            if (lastWinnerSide == 0) {
               showMessage( "Ready?", (short)3 );
            } else {
               gameMode = 0;
            }
            break;
         case 12:
            endRound();
            break;
      }
   }


   /**
    * Detects if ball has landed in goal, tries kicking ball back
    * Triggers goal scored if the side fails to return ball
    */
   public boolean onSpriteStateChanged(Sprite ball1, int oldState, int newState) {
     // State 8 on the ball, with its left and right edges inside minRowX..maxRowX, counts as
     // reaching a goal mouth; in case 18 a ball spanning 90 to 104 qualifies. The ball's half
     // decides the defender: side 1 above centerY and side 0 otherwise.
     switch(newState) {
       case 8:
         if(ball1.getId() == 1) {
           if((ball1.getLeft() >= minRowX) && (ball1.getRight() <= maxRowX)) {
             if(ball1.pos[1] < centerY) {
               if(!tryKick(1))
                 scoreGoal( 0 );
             } else {
               if(!tryKick(0))
                 scoreGoal( 1 );
             }
             // That case returns false, and every other state or sprite returns true.
             return false;
           }
         }
         break;
     }
     return true;
   }

   /**
    * Detects end event of an animation
    */
   public void onSpriteDone( Sprite caller, int actorId ) {
      // Id 2 is the goal panel from scoreGoal, whose end finishes the round; id 1 is the ball,
      // whose end returns the game to play mode.
      switch(caller.getId()) {
         case 2:
            endRound();
            break;
         case 1:
            gameMode = 0;
            break;
      }
   }
}
