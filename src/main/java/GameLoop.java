/**
 * Runs per-frame player logic from shared static state: position and view angles, weapon rounds
 * and fire timing, health, energy and shield, and a small state value for waiting on a shot, a
 * heal or a dialog. Callers bracket gaps with markFrameStart and accumulateTime, which shift every
 * stored timestamp by the gap, and call updateFrame each frame. That method runs the death
 * sequence, a stepped camera move set up by startMove, the reload intro when rounds reach zero, or
 * steering and firing from GameCanvas.keyState and the touch rectangles built by initLayout.
 * setMode loads per-weapon timings and setVariant loads per-variant table values, sliding the HUD
 * when the side flag flips. setAim and onHit feed target data and damage in, and results reach
 * BookScreen sliders and Stage3D.
 */
public final class GameLoop
{
	//-------------------------------------------------------------------------
	// Player & camera
	//-------------------------------------------------------------------------
	private static final float[] playerPos = new float[3];

	/**
	 * Base view angles; the offsets below are the player's steering on top of them and are folded
	 * into yaw and pitch when a move starts.
	 */
	private static float yaw       = 0.0f;
	private static float pitch     = 0.0f;
	private static float yawOffset = 0.0f;
	private static float pitchOffset = 0.0f;

	/**
	 * Deadline for the next move step; steerByInput also masks it to get a varying aim-assist
	 * factor and resets it to now on the first frame a yaw key is held.
	 */
	private static long  nextMoveTime;
	/**
	 * Reused start stamp: time of the last shot for getRate and updateFireAnim, and start of the
	 * variant slide in setVariant.
	 */
	private static long  totalTime;
	private static int   aimSide = 0; // 0 = aim yaw above the view window, 1 = within 6 degrees, 2 = below

	//-------------------------------------------------------------------------
	// Movement
	//-------------------------------------------------------------------------
	private static final float[] targetPos   = new float[3];
	/**
	 * Per-step motion in x, z, y order: index 1 is added to playerPos[2] and index 2 to
	 * playerPos[1].
	 */
	private static final float[] stepDelta   = new float[3];
	private static int    stepCount  = 0;
	/**
	 * Set only for moves long enough to get a turn slide; left unchanged otherwise.
	 */
	private static int    rangeStart, rangeEnd;
	private static int    stepIndex;
	private static boolean moving    = false;

	// View angles for turns and aim
	private static float targetYaw, yawStep;
	private static float targetPitch, pitchStep;

	// Indices into GameCanvas.keyState
	private static final int KEY_SIDE_TURN = 0, KEY_MENU = 1, KEY_PITCH_UP = 4, KEY_YAW_PLUS = 6;
	private static final int KEY_FIRE = 7, KEY_YAW_MINUS = 8, KEY_PITCH_DOWN = 10, KEY_VARIANT = 12;

	/**
	 * Shared counter: 0 to 21 during the death sequence, and 0 or 5 as the noise level while alive
	 * with low health.
	 */
	private static int phase;
	private static boolean leftHeld, rightHeld;

	// Auto-aim
	private static boolean autoAim = false;

	// Death animation
	private static long deathTime;

	// Fire animation state
	private static boolean busy = false;
	/**
	 * Derived in setMode from duration; for duration 400 they are 100, 300 and 150, giving the
	 * shown, shake and reset points of updateFireAnim.
	 */
	private static int duration, halfDuration, holdDuration, quickDuration;

	//-------------------------------------------------------------------------
	// Weapon: rounds, clip, mode, shot sound, reload and zoom
	//-------------------------------------------------------------------------
	private static int rounds   = 0;
	private static int clipSize = 0;
	private static int mode         = 0;   // mode/combo index
	private static int soundId      = -1;  // sound played on each shot in the current mode

	/**
	 * quarterCycle is the milliseconds per intro unit in runIntro, which divides by it, so
	 * cycleLength must be at least 100; cycleLength 3000 gives halfCycle 1500 and quarterCycle 30.
	 */
	private static int cycleLength, halfCycle, quarterCycle;
	/**
	 * Intro progress: 0 start, up to 60 sliding out, 60 waiting on the dialog, up to 120 sliding
	 * back, 120 refill.
	 */
	private static int introCounter = 0;
	private static boolean inIntro  = false;

	private static int speed;        // base shot power for the current mode
	/**
	 * Recoil window in ms used by getRate; cycleTotal is twice this and is the point where recoil
	 * stops counting.
	 */
	private static int sampleCount;
	private static int cycleTotal;

	private static int variantWeight = 0; // chance out of 25 for a bonus hit
	// Steps at which the side turn starts and ends during a move
	private static int turnOutStep = -1;
	/**
	 * -1 in both means the current move has no turn slide.
	 */
	private static int turnBackStep = -1;
	private static boolean turning = false;
	/**
	 * Set by setVariant from column 1 of the variant's table row; picks slide direction,
	 * projection argument 6 or 8, hit-roll padding and spread base.
	 */
	private static boolean isLeft = true;

	// Current variant slice index and derived params
	private static int variant     = 0; // 0-11 variant index
	private static int variantBase = 0; // rate/base value for this variant
	/**
	 * Base of the variant before the last setVariant call; equals the new base on the first call
	 * so the slide step divisor starts at 1.
	 */
	private static int prevVariantBase = 0;
	/**
	 * Slide units per base step, used by updateAnimation to map slide progress back to a base
	 * value.
	 */
	private static int animStepDelta = 0;

	/**
	 * Distance from table column 2 up to which a shot deals full power; beyond it power scales by
	 * maxSpeed / aimDistance.
	 */
	private static int   maxSpeed = 0;

	//-------------------------------------------------------------------------
	// Level variant sub-selection
	//-------------------------------------------------------------------------
	// Per-variant params: [table row, bonus hit weight]
	private static int[] variantParams;
	private static boolean animating = false;
	/**
	 * Set when the variant was forced back to 0 while targets remained; the next idle frame with
	 * targets restores variant 1.
	 */
	private static boolean returningVariant = false;

	//-------------------------------------------------------------------------
	// Health / energy / shield
	//-------------------------------------------------------------------------
	private static int health;
	private static int energy;
	private static int shield;
	/**
	 * Slide range shared by the variant slide and the turn slide; animDir is plus or minus 3,
	 * meaning one unit per 3 ms in that direction.
	 */
	private static int   animStart;
	private static int   animEnd;
	private static int   animDir;
	private static int   animCurrent;
	private static long  lastPhaseTime;

	/**
	 * Settings toggles: noDamage skips non-turn hits in onHit, endlessEnergy skips subtraction in
	 * consumeEnergy, infiniteShield skips shield costs.
	 */
	public static boolean noDamage       = false;
	public static boolean endlessEnergy  = false;
	public static boolean infiniteShield = false;

	/**
	 * While set, shots always count and use power 120, and updateFrame drains 3 energy every 500
	 * ms.
	 */
	private static boolean trackingMode = false;
	private static boolean firing       = false;

	// Target direction and distance
	private static float  aimPitch;
	private static float  aimYaw;
	private static float  aimDistance;
	/**
	 * healPending keeps updateFrame healing every healTime tick until health reaches 100.
	 */
	private static boolean healPending = false;
	private static long  healTime = 0L;
	/**
	 * Next regen tick for both energy and shield; onHit pushes it back 200 ms per damaging hit.
	 */
	private static long  shieldTime = 0L;
	private static int   rate;
	private static int   ticks;
	private static int   bonusTicks;
	private static long  buttonTime = 0L;
	/**
	 * When set, the next startMove places the camera directly instead of stepping to the target.
	 */
	private static boolean firstFrame = true;
	private static boolean sideTurn = false;
	private static boolean pendingFinish = false;
	/**
	 * Keeps the menu from opening more than once per side turn; cleared in finishSideTurn.
	 */
	private static boolean vibrated = false;
	/**
	 * Holds the markFrameStart time, then briefly the elapsed gap inside accumulateTime.
	 */
	private static long frameStart = 0L;

	public static final void initLayout()
	{
		// Each row of layoutRects is {x, y, width, height}; rows 0 to 2 form a bottom strip one
		// eighth of the screen tall, e.g. 40 px on a 320 px screen.
		Stage3D.stopPlayback();
		int btnH = GameConfig.screenHeight / 8;

		// Bottom row: side turn, variant cycle, menu
		layoutRects[0][0] = 0;                               layoutRects[0][1] = GameConfig.screenHeight - btnH;
		layoutRects[0][2] = GameConfig.quarterWidth;         layoutRects[0][3] = btnH;
		layoutRects[1][0] = GameConfig.quarterWidth;         layoutRects[1][1] = GameConfig.screenHeight - btnH;
		layoutRects[1][2] = GameConfig.halfWidth;            layoutRects[1][3] = btnH;
		layoutRects[2][0] = GameConfig.quarterWidth + GameConfig.halfWidth; layoutRects[2][1] = GameConfig.screenHeight - btnH;
		layoutRects[2][2] = GameConfig.quarterWidth;         layoutRects[2][3] = btnH;

		// Fire button with the direction pad around it
		layoutRects[3][0] = GameConfig.halfWidth - GameConfig.screenWidth / 8;
		  layoutRects[3][1] = GameConfig.halfHeight - btnH;
		layoutRects[3][2] = GameConfig.quarterWidth;
		layoutRects[3][3] = GameConfig.quarterHeight;
		layoutRects[4][0] = layoutRects[3][0];               layoutRects[4][1] = layoutRects[3][1] - btnH;
		layoutRects[4][2] = GameConfig.quarterWidth;         layoutRects[4][3] = GameConfig.quarterHeight;
		layoutRects[5][0] = layoutRects[3][0];               layoutRects[5][1] = layoutRects[3][1] + GameConfig.quarterHeight;
		layoutRects[5][2] = GameConfig.quarterWidth;         layoutRects[5][3] = GameConfig.quarterHeight;
		layoutRects[6][0] = layoutRects[3][0] - GameConfig.quarterWidth; layoutRects[6][1] = layoutRects[3][1];
		layoutRects[6][2] = GameConfig.quarterWidth;         layoutRects[6][3] = GameConfig.quarterHeight;
		layoutRects[7][0] = layoutRects[3][0] + GameConfig.quarterWidth; layoutRects[7][1] = layoutRects[3][1];
		layoutRects[7][2] = GameConfig.quarterWidth;         layoutRects[7][3] = GameConfig.quarterHeight;
	}

	/**
	 * Rows hold -1 until initLayout runs; row order is side turn, variant cycle, menu, fire, pitch
	 * up, pitch down, yaw plus, yaw minus.
	 */
	private static final int[][] layoutRects = {
		{-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1},
		{-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1},
		{-1, -1, -1, -1}, {-1, -1, -1, -1}
	};



	//=========================================================================
	// Game loop
	//=========================================================================

	public static final void resetGame()
	{
		// Starts a fresh run: stats come from GameConfig's saved values, timers and flags clear,
		// and HUD, noise and weapon state on Stage3D and BookScreen reset.
		Stage3D.createCamera();
		frameStart = 0L;
		yaw         = 0.0f;
		pitch       = 0.0f;
		yawOffset   = 0.0f;
		pitchOffset = 0.0f;
		leftHeld    = false;
		rightHeld   = false;
		moving      = false;
		state       = STATE_PLAYING;
		health      = GameConfig.savedHealth;
		energy      = GameConfig.savedEnergy;
		shield      = GameConfig.savedShield;
		mode        = GameConfig.startWeapon;
		rate        = 0;
		isLeft      = true;
		animating   = false;
		rate        = 0;
		ticks       = 0;
		bonusTicks  = 0;
		variant     = 0;
		firstFrame  = true;
		animEnd = 0;
		animCurrent = 0;
		lastPhaseTime = 0L;
		speed = 0;
		noDamage = false;
		endlessEnergy = false;
		infiniteShield = false;
		trackingMode = false;
		firing = false;
		inIntro = false;
		autoAim = false;
		phase = 0;
		prevVariantBase = 0;
		variantBase = 0;
		pendingFinish = false;
		sideTurn = false;
		deathTime   = 0L;
		BookScreen.resetState();
		Stage3D.halt();
		Stage3D.setPlayState(false);
		Stage3D.offsetWeapon(0.0f, 0.0f);
		FontRenderer.setSelection(false, 0, false);
		// Left at -1 so the next setMode call always sees a change and reloads rounds and
		// clipSize.
		mode = -1;
		// Slider 0 is energy, 1 shield, 2 health, as used throughout the class.
		BookScreen.setSlider(0, energy);
		BookScreen.setSlider(1, shield);
		BookScreen.setSlider(2, health);
	}

	public static final void markFrameStart()
	{
		frameStart = System.currentTimeMillis();
	}

	public static final void accumulateTime()
	{
		// Must follow markFrameStart; the gap is added to every stamp so deadlines and elapsed
		// measures skip it, e.g. a 2000 ms gap moves a heal due at t+100 to t+2100. deathTime is
		// shifted only when nonzero, as 0 means no death has started.
		frameStart = System.currentTimeMillis() - frameStart;
		totalTime += frameStart;
		lastPhaseTime += frameStart;
		nextMoveTime += frameStart;
		buttonTime    += frameStart;
		if (deathTime != 0L)	deathTime += frameStart;
		healTime      += frameStart;
		shieldTime    += frameStart;
		frameStart   = 0L;
	}

	private static final int STATE_PLAYING = 0;
	private static final int STATE_WAIT_FIRE = 1;
	private static final int STATE_WAIT_HEAL = 3;
	private static final int STATE_DIALOG = 5;
	/**
	 * Set through setState; WAIT_FIRE is cleared by the next fireShot, WAIT_HEAL by heal, DIALOG
	 * when the dialog closes in updateFrame.
	 */
	private static int state;

	// Per-frame game update
	public static final void updateFrame()
	{
		// --- Death sequence, then switch to screen 18 ---
		if (health <= 0)
		{
			// While noise runs, phase gains one per 50 ms since deathTime, capped at 20, and
			// deathTime resets so leftovers drop: 130 ms adds 2. At 20, or once noise stops, phase
			// 21 starts blink 46; when it ends the fade resets and event 18 is sent. The catch
			// path runs the same steps without querying Stage3D.
			try
			{
				if (phase < 20 && Stage3D.isNoiseActive())
				{
					long now   = System.currentTimeMillis();
					int steps  = (int)(now - deathTime) / 50;
					if (steps > 0)
					{
						phase += steps;
						if (phase > 20) phase = 20;
						deathTime = System.currentTimeMillis();
					}
				}
				else if (phase == 20 || (!Stage3D.isNoiseActive() && phase != 21))
				{
					phase = 21;
					BookScreen.startBlink(46, 1);
				}
				else if (phase == 21 && !BookScreen.isBlinking())
				{
					Stage3D.resetFade();
					GameCanvas.dispatchEvent(18);
				}
			}
			catch (Exception e)
			{
				if (phase < 20) phase = 20;
				if (phase == 20)
				{
					BookScreen.startBlink(46, 1);
					phase = 21;
				}
				else if (phase == 21 && !BookScreen.isBlinking())
				{
					Stage3D.resetFade();
					GameCanvas.dispatchEvent(18);
				}
			}
			return;
		}

		// --- Input handling when idle (not flying a turn animation) ---
		boolean doSteering = true;

		// Only one branch runs per frame, in priority order: side turn playing, variant slide,
		// empty clip, move in progress, variant restore, no targets left, free steering.
		if (state == STATE_PLAYING)
		{
			if (Stage3D.isPlaying())
			{
				// Mid turn / flying — skip steering
			}
			else if (animating)
			{
				updateAnimation();
			}
			else if (rounds == 0)
			{
				// inIntro guards enterIntro so the intro restarts only once per empty clip;
				// runIntro then advances it each frame.
				if (!inIntro)
				{
					setSideTurn(false);
					enterIntro();
				}
				runIntro();
			}
			else if (moving)
			{
				if (stepIndex == turnOutStep)
					startTurn(true);
				else if (stepIndex == turnBackStep)
					startTurn(false);

				// Long moves keep the turn slide advancing every frame alongside the steps.
				if (turnOutStep != -1)
				{
					int flickTime = (int) nextMoveTime & 960;
					if (flickTime <= 960)
					{
						if (flickTime <= 480)
						{
							if (stepIndex > rangeStart && stepIndex < rangeEnd)
							{
							}
						}
						else if (stepIndex > rangeStart && stepIndex < rangeEnd)
						{
						}
					}
					else
					{
						Stage3D.resetWeaponOffset();
					}
					updateTurn();
				}
				// Steps at most once per 60 ms; the camera gets x, y, z order while stepDelta
				// holds x, z, y.
				if (nextMoveTime < System.currentTimeMillis())
				{
					int step = stepIndex;
					if (step < stepCount)
					{
						playerPos[0] += stepDelta[0];
						playerPos[2] += stepDelta[1];
						playerPos[1] += stepDelta[2];
						Stage3D.moveCamera(stepDelta[0], stepDelta[2], stepDelta[1]);
						nextMoveTime = System.currentTimeMillis() + 60L;
						stepIndex = step + 1;
						yaw   += yawStep;
						pitch += pitchStep;
						Stage3D.rotateCameraY(yaw);
						Stage3D.rotateCameraX(pitch, 1, 0, 0);
					}
					else
					{
						// Snap to target
						float[] remaining = new float[3];
						remaining[0] = targetPos[0] - playerPos[0];
						remaining[1] = targetPos[1] - playerPos[1];
						remaining[2] = targetPos[2] - playerPos[2];
						Stage3D.moveCamera(remaining[0], remaining[1], remaining[2]);
						playerPos[0] = targetPos[0];
						playerPos[1] = targetPos[1];
						playerPos[2] = targetPos[2];
						stepIndex = 0;
						moving = false;
						Stage3D.rotateCameraY(targetYaw);
						Stage3D.rotateCameraX(targetPitch, 1, 0, 0);
						yawOffset   = 0.0f;
						pitchOffset = 0.0f;
						yaw   = targetYaw;
						pitch = targetPitch;
						LevelManager.rewindFrame();
					}
				}
			}
			else if (returningVariant && TargetManager.getRemaining() != 0)
			{
				setVariant(1);
				returningVariant = false;
			}
			else if (TargetManager.getRemaining() == 0)
			{
				// With no targets left, the variant returns to 0 first, then an empty clip
				// reloads, and only then does the level finish its frame with steering skipped.
				if (variant != 0)
				{
					setVariant(0);
					returningVariant = true;
				}
				else if (rounds == 0)
				{
					if (!inIntro)
					{
						setSideTurn(false);
						enterIntro();
					}
					runIntro();
				}
				else
				{
					stopFiring();
					LevelManager.finishFrame();
					doSteering = false;
				}
			}
			else
			{
				steerByInput();
				updateFireAnim();
			}
		}
		else if (state == STATE_DIALOG)
		{
			// The dialog choice is applied as damage; state is set to PLAYING first, so takeDamage
			// does not floor health at 5 here.
			if (!BookScreen.isDialogOpen())
			{
				int menuResult = BookScreen.getDialogChoice();
				state = STATE_PLAYING;
				LevelManager.resetStep();
				takeDamage(menuResult);
			}
		}
		else if (!Stage3D.isPlaying())
		{
			if (animating)
				updateAnimation();
			else if (rounds == 0)
			{
				if (!inIntro)
				{
					setSideTurn(false);
					enterIntro();
				}
				runIntro();
			}
			else
			{
				steerByInput();
				updateFireAnim();
			}
		}

		// Gradual health heal tick
		if (healPending && healTime < System.currentTimeMillis())
		{
			// One tick per 100 ms, 200 with autoAim, adding 10 plus twice the difficulty:
			// difficulty 1 gives 12, taking health from 40 to 100 in 5 ticks.
			healTime = System.currentTimeMillis() + 100 * (autoAim ? 2 : 1);
			health += 10 + (GameConfig.difficulty << 1);
			if (health >= 100)
			{
				health = 100;
				healPending = false;
			}
			// Noise level 5 runs while health is 25 or less and is turned off above that; phase
			// only changes when the level changes.
			if (health <= 25)
			{
				if (phase != 5)
				{
					phase = 5;
					Stage3D.startNoise(true, 248, phase);
				}
			}
			else
			{
				if (phase != 0)
				{
					phase = 0;
					Stage3D.startNoise(false, 248, phase);
				}
			}
			BookScreen.setSlider(2, health);
		}

		regenerateEnergy();

		// --- Tracking mode: highlight while on target, drains energy ---
		if (trackingMode)
		{
			// Highlight follows whether the view is on target; every 500 ms 3 energy is spent and
			// tracking ends once consumeEnergy reports energy ran out.
			if (TargetManager.isInRange(yawOffset, pitchOffset + pitch))
			{
				FontRenderer.setSelection(true, 0, false);
			}
			else
			{
				FontRenderer.setSelection(false, 0, false);
			}
			if (buttonTime < System.currentTimeMillis())
			{
				if (consumeEnergy(3))
				{
					trackingMode = false;
					FontRenderer.setSelection(false, 0, false);
				}
				BookScreen.setSlider(0, energy);
				buttonTime = System.currentTimeMillis() + 500L;
			}
		}

		// --- Side turn animation ---
		if (Stage3D.isPlaying())
		{
		// Once Stage3D reports idle during a turn, the menu opens and firing stops, once per turn.
		if (Stage3D.isIdle() && !vibrated)
		{
			BookScreen.openMenu();
			stopFiring();
			vibrated = true;
		}
			updateTurn();
		}
		else if (turning)
		{
			updateTurn();
		}

		if (doSteering)
		{
			// Actions run only when not moving; priority is variant cycle, side turn, then fire.
			// The variant and turn keys are cleared so a press acts once, but the fire key is not,
			// so a held key refires each time busy clears.
			if (!moving && !BookScreen.isBusy())
			{
				// Action keys and touch buttons
				if (GameCanvas.keyState[KEY_VARIANT] && rounds > 0)
				{
					GameCanvas.keyState[KEY_VARIANT] = false;
					if (state != STATE_DIALOG)
						cycleVariant();
				}
				else if (GameCanvas.keyState[KEY_SIDE_TURN])
				{
					GameCanvas.keyState[KEY_SIDE_TURN] = false;
					if (state != STATE_DIALOG)
						setSideTurn(true);
				}
				else
				{
					if (GameCanvas.keyState[KEY_FIRE])
					{
						fireShot();
					}
					else if (GameCanvas.pointerPosition[0] != -1)
					{
						if (MathUtil.isPointInRect(layoutRects[0], GameCanvas.pointerPosition))
						{
							GameCanvas.clearPointer();
							if (state != STATE_DIALOG)
								setSideTurn(true);
						}
						else if (MathUtil.isPointInRect(layoutRects[1], GameCanvas.pointerPosition) && rounds > 0)
						{
							GameCanvas.clearPointer();
							if (state != STATE_DIALOG)
								cycleVariant();
						}
						else if (MathUtil.isPointInRect(layoutRects[3], GameCanvas.pointerPosition))
						{
							GameCanvas.clearPointer();
							fireShot();
						}
					}
				}
			}

			// Menu / back
			if (GameCanvas.keyState[KEY_MENU])
			{
				GameCanvas.keyState[KEY_MENU] = false;
				GameCanvas.dispatchEvent(3);
			}
			else if (GameCanvas.pointerPosition[0] != -1 && MathUtil.isPointInRect(layoutRects[2], GameCanvas.pointerPosition))
			{
				GameCanvas.clearPointer();
				GameCanvas.dispatchEvent(3);
			}
		}
	}

	public static final void regenerateEnergy()
	{
		// Every 1500 ms energy and shield each gain 2, capped at 100, e.g. 99 becomes 100.
		if (shieldTime < System.currentTimeMillis())
		{
			if (energy < 100)
			{
				energy += 2;
				if (energy > 100)
					energy = 100;
				BookScreen.setSlider(0, energy);
			}
			if (shield < 100)
			{
				shield += 2;
				if (shield > 100)
					shield = 100;
				BookScreen.setSlider(1, shield);
			}
			shieldTime = System.currentTimeMillis() + 1500L;
		}
	}

	private static final void steerByInput()
	{
		// Keys take priority over the pitch rectangles; yaw inputs from both sides cancel to zero.
		// The first frame a yaw input is held resets nextMoveTime to now.
		int upDown   = 0;
		int leftRight = 0;

		if (GameCanvas.keyState[KEY_PITCH_UP])
			upDown++;
		else if      (GameCanvas.keyState[KEY_PITCH_DOWN])
			upDown--;
		else if (GameCanvas.pointerPosition[0] != -1)
		{
			if (MathUtil.isPointInRect(layoutRects[4], GameCanvas.pointerPosition))
				upDown++;
			else if (MathUtil.isPointInRect(layoutRects[5], GameCanvas.pointerPosition))
				upDown--;
		}

		if (GameCanvas.keyState[KEY_YAW_PLUS] || MathUtil.isPointInRect(layoutRects[6], GameCanvas.pointerPosition))
		{
			if (!leftHeld)
			{
				leftHeld = true;
				nextMoveTime = System.currentTimeMillis();
			}
			leftRight++;
		}
		else
		{
			leftHeld = false;
		}

		if (GameCanvas.keyState[KEY_YAW_MINUS] || MathUtil.isPointInRect(layoutRects[7], GameCanvas.pointerPosition))
		{
			if (!rightHeld)
			{
				rightHeld = true;
				nextMoveTime = System.currentTimeMillis();
			}
			leftRight--;
		}
		else
		{
			rightHeld = false;
		}

		// Aim assist while targets remain: masking nextMoveTime with 1000 or 1500 gives a factor
		// from base to twice base, e.g. base 1.5 and mask 512 give 2.268. Moving toward a target
		// more than 3 degrees away multiplies the yaw step, so dx 10 gives 5, and pitch jumps
		// toward the aim, dy 5 giving 2.
		if (TargetManager.getRemaining() > 0)
		{
			int speed = mode == 2 ? 1500 : 1000;
			int halfPhase = (int) nextMoveTime & speed;
			float speedMult = 1.5f;
			if (!isLeft) speedMult = 2.0f;
			speedMult = speedMult * (speed + halfPhase) / speed;
			float dx = Math.abs(aimYaw - yawOffset);
			float currentPitch = pitch + pitchOffset;
			float dy = Math.abs(aimPitch - currentPitch);
			if ((leftRight > 0 && yawOffset < aimYaw - 3.0f) || (leftRight < 0 && yawOffset > aimYaw + 3.0f))
			{
				if (dx > 3.0f)
					leftRight *= (int)(dx / speedMult) + 1;
				if (aimPitch > currentPitch)
					upDown = 1 * (int)(dy / speedMult);
				else if (aimPitch < currentPitch)
					upDown = -1 * (int)(dy / speedMult);
			}
			// When only pitch moves and yaw is within 6 degrees, pitch steps grow while more than
			// 2 degrees from the aim pitch.
			if (leftRight == 0 && upDown != 0 && dx < 6.0f)
			{
				if (aimPitch - 2.0f > currentPitch && upDown > 0)
					upDown *= (int)(dy / speedMult + 1.0f) + 1;
				else if (aimPitch + 2.0f < currentPitch && upDown < 0)
					upDown *= (int)(dy / speedMult + 1.0f) + 1;
			}
		}

		// Offsets clamp to plus or minus 40 for pitch and 60 for yaw.
		if (upDown != 0)
		{
			pitchOffset += upDown;
			if (pitchOffset >= 40.0f)
				pitchOffset = 40.0f;
			else if (pitchOffset <= -40.0f)
				pitchOffset = -40.0f;
		}
		if (leftRight != 0)
		{
			yawOffset += leftRight;
			if (yawOffset >= 60.0f)
				yawOffset = 60.0f;
			else if (yawOffset <= -60.0f)
				yawOffset = -60.0f;
		}

		Stage3D.rotateCameraY(yaw + yawOffset);
		Stage3D.rotateCameraX(pitch + pitchOffset, 1, 0, 0);
		applyAimSteer();
	}

	// Start smooth movement to a new node position and look direction
	public static final void startMove(float[] targetCam, float[] targetAngles)
	{
		// First call of a run places the camera at the target with no stepping and tells the level
		// to rewind its frame.
		if (firstFrame)
		{
			playerPos[0] = targetCam[0];
			playerPos[1] = targetCam[1];
			playerPos[2] = targetCam[2];
			yaw          = targetAngles[1];
			pitch        = targetAngles[0];
			Stage3D.translateCamera(playerPos[0], playerPos[1], playerPos[2]);
			Stage3D.rotateCameraY(yaw);
			Stage3D.rotateCameraX(pitch, 1, 0, 0);
			firstFrame = false;
			LevelManager.rewindFrame();
			return;
		}

		targetPos[0] = targetCam[0];
		targetPos[1] = targetCam[1];
		targetPos[2] = targetCam[2];

		float dx = targetPos[0] - playerPos[0];
		float dz = targetPos[2] - playerPos[2];
		float dy = targetPos[1] - playerPos[1];
		// Steps are about 0.23 units: dist 5.0 gives (int)21.7 - 1 = 20 steps of 0.25, 60 ms
		// apart. Distances below 0.46 give a stepCount of zero or less, so the divisions below
		// assume longer moves.
		float dist = (float) Math.sqrt(dx * dx + dz * dz + dy * dy);

		targetYaw   = targetAngles[1];
		targetPitch = targetAngles[0];

		// Steering offsets are folded in so the move starts from the angle currently on screen.
		yaw += yawOffset;  yawOffset   = 0.0f;
		pitch += pitchOffset; pitchOffset = 0.0f;

		stepCount = (int) (dist / 0.23f);
		--stepCount;

		// Takes the short way round: yaw 170 to -170 gives -340, replaced by +20; yaw -170 to 170
		// gives -20, signed by the current yaw.
		float yDelta = targetYaw - yaw;
		if (Math.abs(yDelta) > 180.0f)
			yDelta = (360.0f - Math.abs(yDelta)) * (yaw >= 0.0f ? 1 : -1);
		yawStep   = yDelta / stepCount;
		pitchStep = (targetPitch - pitch) / stepCount;

		stepDelta[0] = dx / stepCount;
		stepDelta[1] = dz / stepCount;
		stepDelta[2] = dy / stepCount;

		stepIndex    = 0;
		nextMoveTime = 0L;
		moving       = true;

		// Moves longer than 1200 ms, i.e. over 20 steps, slide out at step 0 and back at stepCount
		// - 11; 30 steps slide back at step 19.
		int totalSteps = stepCount * 60;
		if (totalSteps > 1200)
		{
			turnOutStep  = 0;
			turnBackStep = stepCount - 11;
			rangeStart   = 20;
			rangeEnd     = turnBackStep;
		}
		else
		{
			turnOutStep = -1;
			turnBackStep = -1;
		}

		stopFiring();

		stopFiring();
		// A move resets the variant to 0 if targets remain, otherwise starts the reload intro if
		// the clip is empty.
		if (variant != 0 && TargetManager.getRemaining() != 0)
		{
			setVariant(0);
			returningVariant = true;
		}
		else if (rounds == 0)
			enterIntro();
	}

	//=========================================================================
	// Firing
	//=========================================================================

	private static final boolean fireShot()
	{
		boolean hit = false;

		// In WAIT_FIRE the press only clears the wait and advances the level step; no round is
		// spent.
		if (state == STATE_WAIT_FIRE)
		{
			GameCanvas.keyState[KEY_FIRE] = false;
			state = STATE_PLAYING;
			LevelManager.resetStep();
		}
		else if (rounds > 0 && !busy)
		{
			// busy blocks further shots until updateFireAnim or stopFiring clears it; the
			// background shows the new round count.
			busy = true;
			BookScreen.loadBackground(--rounds);

			if (mode != 2 || isLeft)
				FontRenderer.setOverlayShown(true);

			SoundPlayer.play(soundId);

			// Hit roll
			int side = Math.abs(rate - GameConfig.crosshairSize) + (isLeft ? 4 : 1);
			if (mode == 2 && isLeft)
				side += 4;

			int hitSide = MathUtil.randomInt(side);

			boolean autoHit = trackingMode || (mode == 2 && !isLeft);
			// Random bonus hit
			if (MathUtil.randomInt(25) < variantWeight)
			{
				if (TargetManager.tryShoot(666, yawOffset, pitch + pitchOffset))
					BookScreen.startBlink(352, 1);
			}
			else if (hitSide <= GameConfig.hitWindow || autoHit)
			{
				// Power drops past maxSpeed: speed 50, maxSpeed 20, aimDistance 40 give 0.5 and
				// power 25; tracking always uses 120.
				float dmgMult = aimDistance < maxSpeed ? 1.0f : maxSpeed / aimDistance;
				int flag = trackingMode ? 120 : (int)(speed * dmgMult);
				TargetManager.tryShoot(flag, yawOffset, pitch + pitchOffset);
			}

			if (mode != 1)
				TargetManager.release();

			// Shot time starts the recoil clock; a shot inside the recoil cycle keeps half the
			// position within the sample window, e.g. sampleCount 200 and ticks 300 give 50, which
			// getRate adds to elapsed ticks.
			totalTime = System.currentTimeMillis();
			if (ticks < cycleTotal)
				bonusTicks = ticks % sampleCount / 2;
			hit = true;
		}
		return hit;
	}

	private static final void updateFireAnim()
	{
		// With duration 400: overlay hides after 100 ms, offset is (1,1) up to 150 ms, (-1,-1) to
		// 300 ms, then resets, and at 400 ms busy clears and an empty clip starts the intro.
		if (!busy)
			return;

		if (System.currentTimeMillis() >= totalTime + duration)
		{
			stopFiring();
			if (rounds == 0)
			{
				BookScreen.loadBackground(0);
				enterIntro();
			}
		}
		else if (System.currentTimeMillis() > totalTime + halfDuration)
			FontRenderer.setOverlayShown(false);

		// Shake the overlay during the shot
		long elapsed = System.currentTimeMillis() - totalTime;
		if (elapsed > halfDuration)
		{
			if (elapsed < holdDuration)
			{
				if (elapsed <= quickDuration)
					FontRenderer.setOffset(1, 1);
				else
					FontRenderer.setOffset(-1, -1);
			}
			else
			{
				FontRenderer.resetOffset();
				FontRenderer.setOverlayShown(false);
			}
		}
	}

	private static void stopFiring()
	{
		// Clears the overlay, the selection only when index 0 is selected, and busy so the next
		// shot may fire.
		FontRenderer.setOverlayShown(false);
		if (FontRenderer.getSelectedIndex() == 0)
			FontRenderer.setSelection(false, 0, false);
		busy = false;
	}

	//=========================================================================
	// Mode & variant setup / animation
	//=========================================================================

	public static final void setMode(int modeIndex)
	{
		// Rounds and clip refill only when the weapon changes; reselecting the same mode keeps the
		// current count.
		if (mode != modeIndex)
		{
			rounds = clipSize = GameConfig.weaponSetting(modeIndex, 0);
			Stage3D.setWeaponShown(false);
		}

		mode       = modeIndex;
		duration    = GameConfig.weaponSetting(modeIndex, 3);
		cycleLength  = GameConfig.weaponSetting(mode, 4);
		soundId   = GameConfig.weaponSetting(mode, 5);
		speed = GameConfig.weaponSetting(mode, 1);
		sampleCount      = GameConfig.weaponSetting(mode, 2);
		cycleTotal   = sampleCount << 1;
		// Backdated by cycleTotal so getRate starts past the recoil window, e.g. cycleTotal 300
		// gives ticks 300 and the base rate.
		totalTime   = System.currentTimeMillis() - cycleTotal;
		halfCycle         = cycleLength / 2;
		quarterCycle  = halfCycle / 50;
		halfDuration = duration / 4;
		holdDuration = duration - halfDuration;
		quickDuration  = holdDuration / 2;
		setSideTurn(false);

		Stage3D.showWeapon(GameConfig.weaponHud[mode], false);
		Stage3D.offsetWeapon(0.0f, 0.0f);
		setVariant(0);
		BookScreen.loadBackground(rounds);
	}

	private static final void setVariant(int index)
	{
		// Row 0 of the params picks the zoom table row and row 1 the bonus weight; the table row
		// gives base, side flag and maxSpeed.
		variant = index;
		variantParams = GameConfig.zoomStepParams(mode, variant);
		variantWeight = variantParams[1];

		int tableRow = variantParams[0];
		boolean wasLeft = isLeft;
		isLeft = GameConfig.zoomValue(tableRow, 1) == 0;

		prevVariantBase = variantBase;
		variantBase = GameConfig.zoomValue(tableRow, 0);
		if (prevVariantBase == 0) prevVariantBase = variantBase;
		maxSpeed = GameConfig.zoomValue(tableRow, 2);

		// A side flip starts a slide between hudSlide[0] and [1]; e.g. a span of 60 and bases 2 to
		// 5 give 60 / 4 = 15 units per base step. Without a flip the projection updates at once.
		if (isLeft != wasLeft)
		{
			if (isLeft)
			{
				animStart = GameConfig.hudSlide[1]; animEnd = GameConfig.hudSlide[0]; animDir = -3;
			}
			else
			{
				animStart = GameConfig.hudSlide[0]; animEnd = GameConfig.hudSlide[1]; animDir = 3;
			}
			animCurrent = animStart;
			animating   = true;
			animStepDelta = (animEnd - animStart) / (variantBase - prevVariantBase + 1);
			totalTime    = System.currentTimeMillis();
		}
		else
		{
			Stage3D.setCameraProjection(1, 20480, isLeft ? 6 : 8);
		}

		Stage3D.hideFlash(false);

		// Mode 2 hides the scene when isLeft, and otherwise uses zoom 3 with the weapon hidden.
		if (isLeft)
		{
			if (mode == 2)
				BookScreen.setDrawScene(false);
			else
				BookScreen.setDrawScene(true);
			BookScreen.setZoom(1);
			Stage3D.setWeaponShown(true);
		}
		else
		{
			if (mode == 2)
			{
				BookScreen.setZoom(3);
				Stage3D.setWeaponShown(false);
			}
			else
			{
				Stage3D.setWeaponShown(true);
			}
			BookScreen.setDrawScene(true);
		}
	}

	private static final void updateAnimation()
	{
		// Progress is one unit per 3 ms signed by animDir: 30 ms gives 10 units.
		long elapsed = System.currentTimeMillis() - totalTime;
		int steps = (int)(elapsed / animDir);
		animCurrent = animStart + steps;
		int tick = prevVariantBase + steps / animStepDelta;

		// A tick above variantBase on a negative slide, or below it on a positive one, puts
		// animCurrent one animDir past animEnd so the end check below finishes the slide now.
		if ((animDir < 0 && tick > variantBase) || (animDir > 0 && tick < variantBase))
			animCurrent = animEnd + animDir;
		else
			Stage3D.setCameraProjection(1, 20480, isLeft ? 6 : 8);

		// At the end the projection is set, a deferred side turn runs, and mode 2 hides the weapon
		// when not isLeft.
		if ((animDir > 0 && animCurrent > animEnd) || (animDir < 0 && animCurrent < animEnd))
		{
			animCurrent = animEnd;
			animating = false;
			Stage3D.setCameraProjection(1, 20480, isLeft ? 6 : 8);
			if (pendingFinish)
				finishSideTurn();
			if (mode == 2 && !isLeft)
				Stage3D.setWeaponShown(false);
		}
	}

	private static final void cycleVariant()
	{
		// Cycles 0, 1, ..., count - 1, back to 0, e.g. 3 slices go 0, 1, 2, 0; with one slice or
		// fewer nothing changes.
		stopFiring();
		int sliceCount = GameConfig.weaponSetting(mode, 7);
		if (sliceCount > 1)
		{
			if (variant < GameConfig.weaponSetting(mode, 7) - 1)
				variant = variant + 1;
			else
				variant = 0;

			setVariant(variant);
		}
	}

	//=========================================================================
	// Intro sequence
	//=========================================================================

	private static final void enterIntro()
	{
		// Rounds are zeroed here and refilled only when runIntro reaches 120.
		stopFiring();
		if (variant != 0)
		{
			setVariant(0);
			returningVariant = true;
		}
		introCounter = 0;
		rounds  = 0;
		inIntro = true;
	}

	private static final void runIntro()
	{
		// Each unit takes quarterCycle ms: with quarterCycle 30, 900 ms out gives introCounter 30
		// and weapon offset -30.
		if (introCounter == 0)
		{
			lastPhaseTime = System.currentTimeMillis();
			Stage3D.hideFlash(false);
			introCounter = introCounter + 1;
		}
		else if (introCounter < 60)
		{
			int pan   = (int)(System.currentTimeMillis() - lastPhaseTime);
			introCounter = pan / quarterCycle;
			if (introCounter >= 60)
			{
				introCounter  = 60;
				lastPhaseTime = System.currentTimeMillis();
				BookScreen.openDialog(58);
			}
			Stage3D.offsetWeapon((float) -introCounter, 0.0f);
		}
		else if (introCounter == 60)
		{
			int elapsed = (int) (System.currentTimeMillis() - lastPhaseTime);
			// Waits for the dialog to close or for getMenuX ms to pass; the choice then costs 5
			// energy per step.
			if (!BookScreen.isDialogOpen() || elapsed > BookScreen.getMenuX())
			{
				if (BookScreen.isDialogOpen())
					BookScreen.closeDialog();
				consumeEnergy(5 * BookScreen.getDialogChoice());
				BookScreen.loadBackground(rounds);
				lastPhaseTime = System.currentTimeMillis();
				introCounter = introCounter + 1;
			}
		}
		else if (introCounter < 120)
		{
			int pan2     = (int)(System.currentTimeMillis() - lastPhaseTime);
			introCounter = 60 + pan2 / quarterCycle;
			if (introCounter >= 120)
				introCounter = 120;
			// Offset runs from -59 back to 0 as introCounter climbs to 120.
			Stage3D.offsetWeapon((float) (introCounter - 120), 0.0f);
		}
		else if (introCounter == 120)
		{
			BookScreen.loadBackground(rounds = clipSize);
			inIntro = false;
		}
	}

	//=========================================================================
	// Weapon-side turn transitions
	//=========================================================================

	private static final void startTurn(boolean forward)
	{
		// Forward slides hudSlide[2] to [3]; back reverses it. updateTurn then advances it.
		if (forward)
		{
			animStart = GameConfig.hudSlide[2];
			animEnd   = GameConfig.hudSlide[3];
			animDir   = 3;
		}
		else
		{
			animStart = GameConfig.hudSlide[3];
			animEnd   = GameConfig.hudSlide[2];
			animDir   = -3;
		}
		animCurrent   = animStart;
		lastPhaseTime = System.currentTimeMillis();
		turning = true;
	}

	private static final void updateTurn()
	{
		// Same 3 ms per unit as updateAnimation: a 60-unit span takes 180 ms.
		if ((animDir > 0 && animCurrent < animEnd) || (animDir < 0 && animCurrent > animEnd))
		{
			int elapsed = (int)(System.currentTimeMillis() - lastPhaseTime);
			animCurrent = animStart + elapsed / animDir;
			if ((animDir > 0 && animCurrent > animEnd) || (animDir < 0 && animCurrent < animEnd))
			{
				animCurrent = animEnd;
				turning = false;
			}
		}
	}

	public static final void setSideTurn(boolean valid)
	{
		// Ignored during the intro. Entering needs shield 30 or more and no turn playing and costs
		// 20 shield; a nonzero variant first returns to 0 and finishSideTurn waits for its slide
		// via pendingFinish. Leaving works only while a turn is playing.
		if (!inIntro)
		{
			if (valid && shield >= 30 && !Stage3D.isPlaying())
			{
				sideTurn = valid;
				if (!infiniteShield) shield -= 20;
				BookScreen.setSlider(1, shield);
				if (variant > 0)
				{
					setVariant(0);
					pendingFinish = true;
					returningVariant = true;
				}
				else
				{
					finishSideTurn();
				}
			}
			else if (!valid && Stage3D.isPlaying())
			{
				sideTurn = valid;
				finishSideTurn();
			}
		}
	}

	private static final void finishSideTurn()
	{
		// Applies sideTurn to Stage3D, starts the matching slide, plays sound 2 and stops firing;
		// clearing vibrated lets the idle menu open for this turn.
		pendingFinish = false;
		vibrated = false;
		Stage3D.setPlayState(sideTurn);
		startTurn(sideTurn);
		SoundPlayer.play(2);
		M.vibrate(200);
		stopFiring();
	}

	//=========================================================================
	// Combat effects
	//=========================================================================

	public static final void onHit(int damage)
	{
		// During a side turn only shield is hit, 4 per hit; at 0 the turn ends and the menu
		// closes.
		if (sideTurn)
		{
			if (!infiniteShield)
			{
				shield -= 4;
				if (shield <= 0)
				{
					shield = 0;
					Stage3D.showWeapon(GameConfig.weaponHud[mode], false);
					setSideTurn(false);
					BookScreen.closeMenu();
				}
				BookScreen.setSlider(1, shield);
			}
		}
		else if (health > 0 && !noDamage)
		{
			// Half chance of being hit
			int chance = MathUtil.randomInt((int) aimDistance);
			// A hit lands when the roll is under half of aimDistance, e.g. 9.7 truncates to 9 and
			// gives threshold 4.
			int threshold = (int) aimDistance / 2;
			if (chance < threshold)
			{
				shieldTime += 200L;
				takeDamage(damage);
			}
		}
	}

	private static final void takeDamage(int damage)
	{
		// In a dialog health floors at 5; otherwise the first death sets phase 20, which sends
		// updateFrame straight to the blink step, and stamps deathTime so later hits do not
		// restart it.
		health -= damage;
		if (health <= 0)
		{
			if (state == STATE_DIALOG)
			{
				health = 5;
			}
			else if (deathTime == 0L)
			{
				phase = 20;
				stopFiring();
				TargetManager.stop();
				SoundPlayer.play(3);
				M.vibrate(300);
				health    = 0;
				deathTime = System.currentTimeMillis();
			}
		}
		BookScreen.setSlider(2, ((health * 100) / 100));
	}

	//=========================================================================
	// Settings toggles
	//=========================================================================

	public static final void setAutoAim(boolean enable)
	{
		autoAim = enable;
		if (autoAim)
			applyAimSteer();
		else
		{
			Stage3D.showAimArrow(false, true);
			Stage3D.showAimArrow(false, false);
		}
	}

	public static final void toggleNoDamage()       { noDamage       = !noDamage;       }
	public static final void toggleEndlessEnergy()  { endlessEnergy  = !endlessEnergy;  }
	public static final void toggleInfiniteShield() { infiniteShield = !infiniteShield; }

	//=========================================================================
	// State queries & mutators
	//=========================================================================

	public static final boolean isMoving() { return moving; }

	public static final boolean isAutoAimOn() { return autoAim; }

	public static final boolean isAlive()     { return health > 0; }

	public static final void heal()
	{
		// Heals 10 at once, capped at 100, and leaves healPending on so updateFrame keeps healing;
		// also ends WAIT_HEAL.
		BookScreen.startBlink(43, 2);
		setSideTurn(false);
		Stage3D.startNoise(false, 248, phase);
		health += 10;
		if (health > 100)
			health = 100;
		healPending = true;
		if (state == STATE_WAIT_HEAL)
		{
			state = STATE_PLAYING;
			LevelManager.resetStep();
		}
	}

	public static final void toggleTracking()
	{
		// Ends any side turn and slides back before flipping tracking.
		BookScreen.startBlink(41, 2);
		setSideTurn(false);
		startTurn(false);
		trackingMode = !trackingMode;
	}

	public static final void cancelTurn()
	{
		setSideTurn(false);
		enterIntro();
	}

	public static final void previewWeapon(int weapon)
	{
		// -1 restores the current weapon's HUD; any other index shows that weapon with the preview
		// flag.
		if (weapon == -1)
			Stage3D.showWeapon(GameConfig.weaponHud[mode], false);
		else
			Stage3D.showWeapon(GameConfig.weaponHud[weapon], true);
	}

	public static final boolean hasTarget()
	{
		// Only checks targets when neither a side turn nor a move is active; otherwise false.
		boolean ok = false;
		if (!sideTurn && !moving)
			ok = TargetManager.isInRange(yawOffset, pitch + pitchOffset);
		return ok;
	}

	public static final int getHealth()  { return health; }
	public static final int getEnergy()  { return energy; }
	public static final int getShield()  { return shield; }
	public static final int getRounds()  { return rounds; }
	public static final int getMode()    { return mode; }

	public static final int getRate()
	{
		// Base is 2 when not isLeft, else 5. Inside sampleCount the full recoilSpread applies; up
		// to cycleTotal it decays, e.g. sampleCount 100, recoilSpread 20, ticks 150, isLeft gives
		// 5 + 50 * 20 / 100 = 15. The result is stored for fireShot.
		rate = !isLeft ? 1 : 0;
		if (rate != 0) rate = 2;
		else rate = 5;
		if (!animating)
		{
			ticks = (int)(System.currentTimeMillis() - totalTime);
			if (bonusTicks > 0)
				ticks += bonusTicks;
			if (ticks < sampleCount)
				rate = GameConfig.recoilSpread;
			else if (ticks < cycleTotal)
				rate += (cycleTotal - ticks) * GameConfig.recoilSpread / sampleCount;
			else if (bonusTicks > 0)
				bonusTicks = 0;
		}
		return rate;
	}

	public static final void setAim(float yawDelta, float pitchDelta, float[] pos)
	{
		// pos[1] is treated as the z coordinate, so aimDistance is the horizontal distance only.
		aimYaw   = yawDelta;
		aimPitch = pitchDelta;
		applyAimSteer();
		float dx = playerPos[0] - pos[0];
		float dz = playerPos[2] - pos[1];
		aimDistance = (float) Math.sqrt(dx * dx + dz * dz);
	}

	private static final void applyAimSteer()
	{
		// A 6 degree window around yawOffset: yawOffset 10 with aimYaw 20 is above 16, so aimSide
		// is 0.
		float right = yawOffset + 6.0f;
		float left  = yawOffset - 6.0f;

		if (aimYaw > right)
			aimSide = 0;
		else if (aimYaw < left)
			aimSide = 2;
		else
			aimSide = 1;

		if (autoAim && !sideTurn)
		{
			switch (aimSide)
			{
				case 2:
					Stage3D.showAimArrow(true, false);
					break;
				case 1:
					Stage3D.showAimArrow(true, true);
					Stage3D.showAimArrow(true, false);
					break;
				case 0:
					Stage3D.showAimArrow(true, true);
					break;
			}
		}
		else
		{
			Stage3D.showAimArrow(false, true);
			Stage3D.showAimArrow(false, false);
		}
	}

	public static final void setState(int s)
	{
		// Entering DIALOG opens dialog 67; updateFrame applies its choice as damage when it
		// closes.
		state = s;
		if (s == STATE_DIALOG)
			BookScreen.openDialog(67);
	}

	public static final int  getState() { return state; }

	// Returns true when energy has run out
	public static final boolean consumeEnergy(int amount)
	{
		// Returns true only when energy went below zero: energy 2 minus 3 clamps to 0 and returns
		// true, while 3 minus 3 leaves 0 and returns false.
		boolean dead = false;
		if (!endlessEnergy)
			energy -= amount;
		if (energy < 0)
		{
			energy = 0;
			dead   = true;
		}
		BookScreen.setSlider(0, energy);
		return dead;
	}
}
