/**
 * Loads a numbered level file into static parallel arrays and then runs that level frame by frame.
 * loadLevel parses the file and loads the scene objects, restart resets shared game state and
 * enters the first frame, and update is polled every tick. Each frame places or reuses scene
 * slots, hands its targets to TargetManager and starts a camera move. The public finishFrame and
 * rewindFrame only raise flags that update later acts on, and tutorial entries found for a frame
 * can hold that flow in handleStep until their pages and action complete.
 */
public final class LevelManager
{
	/**
	 * Gates pause and update; it is cleared while a level is parsed and while a frame places its
	 * objects.
	 */
	private static boolean ready;
	/**
	 * Set once every frame is done; from then on update only runs the closing fade or waits to
	 * dispatch the ending event.
	 */
	private static boolean sequenceActive;
	/**
	 * While true, update drives TargetManager on every tick before the game loop.
	 */
	private static boolean pendingNext;
	
	private static boolean needsEffect = false;
	private static int effectIndex = 0;
	/**
	 * Fade alpha for the closing sequence, starting at 30 and rising toward 255 by elapsed
	 * milliseconds divided by ten.
	 */
	private static int fadeLevel = 30;
	private static long lastFadeTime = 0;
	
	/**
	 * Object type read from the header; -1 means restart shows no starting object.
	 */
	private static byte startSlot;
	private static byte currentSlot;
	private static int variant;
	private static int sceneIndex;
	/**
	 * Object type of each scene slot; all slot arrays below share this index, and the float ones
	 * hold x, y, z at slot*3.
	 */
	private static byte slotIds[];
	
	/**
	 * Per-frame cell data indexed [frame][cell], with positions, targets and normals stored as
	 * three floats per cell.
	 */
	private static byte cellCounts[];
	private static byte cellTypes[][];
	private static float cellPositions[][];
	private static float cellTargets[][];
	private static float cellNormals[][];
	private static boolean cellFlags[][];
	private static byte cellModes[][];
	private static float slotPositions[];
	private static float slotTargets[];
	private static boolean slotActive[];
	/**
	 * Marks an active slot that the current frame reuses, so rewindFrame keeps it instead of
	 * releasing it.
	 */
	private static boolean slotHit[];
	private static byte frameCount;
	/**
	 * Type byte of each frame; it is the key for tutorial lookup, and 50 and 60 get special
	 * handling.
	 */
	private static byte frameTimes[];
	private static float framePositions[];
	private static float frameTargets[];
	/**
	 * Starts at -1 so the first advanceFrame enters frame 0.
	 */
	private static byte frameIndex;
	/**
	 * Set by finishFrame and consumed by update; clearPending is set by rewindFrame.
	 */
	private static boolean advancePending = false;
	private static boolean clearPending = false;
	/**
	 * Mode of the active tutorial entry: oneShot for mode 0 runs during clearing, repeatable for
	 * mode 1 runs before advancing.
	 */
	private static boolean oneShot = false;
	private static boolean repeatable = false;
	
	/**
	 * Offset of the active record in GameConfig.tutorialSteps, or -1 when none;
	 * stepIndex..stepLimit is its page range.
	 */
	private static int activeEntry = -1;
	private static int actionCode = -1;
	private static int stepIndex = -1;
	private static int stepLimit = -1;
	
	/**
	 * Target count per frame; each target has seven anchor floats at j*7, five flags at j*5 and
	 * one weight.
	 */
	private static byte frameSlots[];
	private static byte frameSlotIds[][];
	private static float frameAnchors[][];
	private static boolean frameFlags[][];
	private static float frameWeights[][];
	
	public final static void loadLevel(int i)
	{
		StringBuffer buf = new StringBuffer();
		buf.append("/level");
		// Pads the number to two digits, so level 7 opens "/level07" and level 12 opens
		// "/level12".
		if (i < 10) buf.append('0');
		buf.append(i);
		Stage3D.reset();
		ready = false;
		parseLevel(buf.toString());
		GameConfig.computeAimSizes();
		// Needs slotIds, which exist only after parseLevel has run.
		Stage3D.loadObjects(slotIds);
		GameFlow.advance();
		// Reset so the advanceFrame inside restart enters frame 0.
		frameIndex = -1;
	}

	public final static void restart()
	{
		Stage3D.setStage(variant);
		Stage3D.resetFade();
		Stage3D.halt();
		BookScreen.resetState();
		sequenceActive = false;
		pendingNext = false;
		activeEntry = -1;
		actionCode = -1;
		oneShot = false;
		stepIndex = -1;
		stepLimit = -1;
		GameLoop.resetGame();
		// findSlot returns the first inactive slot of the start type.
		if (startSlot != -1)
		{
			currentSlot = findSlot(startSlot);
			// On level index 5 the second argument is -8 instead of 0.
			float column = GameConfig.levelIndex == 5 ? -8.0F : 0.0F;
			Stage3D.addVisible(currentSlot, column);
		}
		BookScreen.setHint(GameConfig.hudHidden == 0);
		// advanceFrame sets ready itself, but ready is set again below after the weapon mode and
		// fade are reset.
		advanceFrame();
		GameLoop.setMode(GameConfig.startWeapon);
		System.gc();
		fadeLevel = 30;
		ready = true;
	}

	public final static void pause()
	{
		if (ready)
		{
			Stage3D.render();
			BookScreen.paint();
		}
	}

	public final static void stop()
	{
		// markFrameStart here and accumulateTime in resume bracket the time the level spends
		// stopped.
		GameLoop.markFrameStart();
		ready = false;
	}

	public final static void resume()
	{
		GameLoop.accumulateTime();
		ready = true;
	}

	public final static boolean isOnLastStep()
	{
		// True only after all frames are finished on the final level.
		if (sequenceActive && GameConfig.levelIndex == GameConfig.levelCount-1)	return true;
		
		return false;
	}
	
	public final static void update()
	{
		if (ready)
		{
			BookScreen.update();
			if (sequenceActive)
			{
				// Final level: the fade rises over several ticks. Example: fadeLevel 30 and 200 ms
				// elapsed gives 30 + 20 = 50, which is applied and the clock restarted; once the
				// sum reaches 255, blink 47 starts and later ticks wait for it to end before
				// clearing ready and dispatching -5.
				if (GameConfig.levelIndex == GameConfig.levelCount-1)
				{
					if (fadeLevel < 255)
					{
						int elapsed = (int)(System.currentTimeMillis() - lastFadeTime);
						fadeLevel += elapsed/10;
						if (fadeLevel < 255)
						{
							Stage3D.setFadeAlpha(fadeLevel);
							lastFadeTime = System.currentTimeMillis();
							return;
						}
						BookScreen.startBlink(47, 2);
					}
					else if (!BookScreen.isBlinking())
					{
						ready = false;
						GameCanvas.dispatchEvent(-5);
						return;
					}
				}
				else if (!BookScreen.isBlinking())	GameCanvas.dispatchEvent(5);
				return;
			}
			if (advancePending)
			{
				// A repeatable tutorial entry runs before the next frame; with no frames left, the
				// closing fade to black starts at alpha 30.
				if (activeEntry != -1 && repeatable)
				{
					handleStep();
					return;
				}
				else if (frameIndex < frameCount-1)
				{
					advanceFrame();
					return;
				}
				advancePending = false;
				fadeLevel = 30;
				Stage3D.setFadeBlack(true, 0);
				Stage3D.setFadeAlpha(fadeLevel);
				sequenceActive = true;
				lastFadeTime = System.currentTimeMillis();
				return;
			}
			if (clearPending)
			{
				// A one-shot entry runs first; otherwise clearing ends at once and target updates
				// begin.
				if (activeEntry != -1 && oneShot)
				{
					handleStep();
					return;
				}
				pendingNext = true;
				clearPending = false;
				return;
			}
			if (pendingNext)
			{
				TargetManager.update();
			}
			GameLoop.updateFrame();
		}
	}

	public final static boolean isReady()
	{
		return ready;
	}

	public final static boolean hasPendingEvents()
	{
		// True while GameLoop reports health above zero.
		if (GameLoop.getHealth() > 0)	return true;
		
		return false;
	}
	
	// Reads a level file: header, scene objects, then the cells and targets of every frame
	private final static void parseLevel(String s)
	{
		try
		{
			DataStore.openResource(s);
			// The first header byte is read and discarded, as is the byte before the slot list.
			DataStore.readByte();
			
			startSlot = DataStore.readByte();
			variant = DataStore.readInt();
			sceneIndex = DataStore.readInt();
			
			DataStore.readByte();
			slotIds = DataStore.readSizedBytes();
			slotActive = new boolean[slotIds.length];
			slotPositions = new float[slotIds.length*3];
			slotTargets = new float[slotIds.length*3];
			slotHit = new boolean[slotIds.length];
			
			frameCount = DataStore.readByte();
			// One reserve per GameFlow.advance call: one per frame here plus the one in loadLevel.
			GameFlow.reserveFrames(frameCount+1);
			
			frameTimes = new byte[frameCount];
			framePositions = new float[frameCount*3];
			frameTargets = new float[frameCount*3];
			
			cellCounts = new byte[frameCount];
			cellTypes = new byte[frameCount][];
			cellFlags = new boolean[frameCount][];
			cellModes = new byte[frameCount][];
			cellPositions = new float[frameCount][];
			cellTargets = new float[frameCount][];
			cellNormals = new float[frameCount][];
			
			frameSlots = new byte[frameCount];
			frameSlotIds = new byte[frameCount][];
			frameAnchors = new float[frameCount][];
			frameFlags = new boolean[frameCount][];
			frameWeights = new float[frameCount][];
			System.gc();
			Thread.yield();
			
			for(int i = 0; i < frameCount; i++)
			{
				frameTimes[i] = DataStore.readByte();
				
				// Positions are stored in hundredths, so 250 becomes 2.5; frame and cell targets
				// are kept as raw integers.
				framePositions[(i*3)] = DataStore.readInt()/100.0F;
				framePositions[(1+i*3)] = DataStore.readInt()/100.0F;
				framePositions[(2+i*3)] = DataStore.readInt()/100.0F;
				
				frameTargets[(i*3)] = DataStore.readInt();
				frameTargets[(1+i*3)] = DataStore.readInt();
				frameTargets[(2+i*3)] = DataStore.readInt();
				
				cellCounts[i] = DataStore.readByte();
				cellTypes[i] = new byte[cellCounts[i]];
				cellPositions[i] = new float[(cellCounts[i]*3)];
				cellTargets[i] = new float[(cellCounts[i]*3)];
				cellNormals[i] = new float[(cellCounts[i]*3)];
				cellFlags[i] = new boolean[cellCounts[i]];
				cellModes[i] = new byte[cellCounts[i]];
				for(int j = 0; j < cellCounts[i]; j++)
				{
					cellTypes[i][j] = DataStore.readByte();
					cellFlags[i][j] = DataStore.readByte() == 1;
					cellModes[i][j] = DataStore.readByte();
					
					cellPositions[i][(j*3)] = DataStore.readInt()/100.0F;
					cellPositions[i][(1+j*3)] = DataStore.readInt()/100.0F;
					cellPositions[i][(2+j*3)] = DataStore.readInt()/100.0F;
					
					cellTargets[i][(j*3)] = DataStore.readInt();
					cellTargets[i][(1+j*3)] = DataStore.readInt();
					cellTargets[i][(2+j*3)] = DataStore.readInt();
					
					cellNormals[i][(j*3)] = DataStore.readInt()/100.0F;
					cellNormals[i][(1+j*3)] = DataStore.readInt()/100.0F;
					cellNormals[i][(2+j*3)] = DataStore.readInt()/100.0F;
				}
				
				frameSlots[i] = DataStore.readByte();
				frameSlotIds[i] = new byte[frameSlots[i]];
				// Each target gets seven anchors and five flags, so target 2's anchors occupy
				// 14..20 and its flags 10..14.
				frameAnchors[i] = new float[(frameSlots[i]*7)];
				frameFlags[i] = new boolean[(5*frameSlots[i])];
				frameWeights[i] = new float[frameSlots[i]];
				
				for(int j = 0; j < frameSlots[i]; j++)
				{
					frameSlotIds[i][j] = DataStore.readByte();
					frameWeights[i][j] = DataStore.readInt();

					frameAnchors[i][(j*7)] = DataStore.readInt()/100.0F;
					frameAnchors[i][(1+j*7)] = DataStore.readInt()/100.0F;
					frameAnchors[i][(2+j*7)] = DataStore.readInt()/100.0F;
					frameAnchors[i][(3+j*7)] = DataStore.readInt()/100.0F;
					frameAnchors[i][(4+j*7)] = DataStore.readInt()/100.0F;
					frameAnchors[i][(5+j*7)] = DataStore.readInt()/100.0F;
					frameAnchors[i][(6+j*7)] = DataStore.readInt()/100.0F;

					frameFlags[i][(j*5)] = DataStore.readByte() == 1;
					frameFlags[i][(1+j*5)] = DataStore.readByte() == 1;
					frameFlags[i][(2+j*5)] = DataStore.readByte() == 1;
					frameFlags[i][(3+j*5)] = DataStore.readByte() == 1;
					frameFlags[i][(4+j*5)] = DataStore.readByte() == 1;
				}
				
				GameFlow.advance();
			}
			DataStore.closeInput();
		}
		catch (Exception ex)	{ex.printStackTrace();}
	}

	private final static byte findSlot(int binding)
	{
		int count = slotIds.length;
		
		byte index = -1;
		for(int i = 0; i < count; i++)
		{
			// The first free slot of the type wins; -1 means every slot of that type is in use or
			// none exists.
			if (slotIds[i] == binding && !slotActive[i])
			{
				index = (byte)i;
				break;
			}
		}

		return index;
	}

	// Finds an active slot of the given type placed at the given position and direction
	private final static int findMatchingSlot(int binding, float position[], float direction[])
	{
		int count = slotIds.length;
		
		int index = -1;
		for(int i = 0; i < count; i++)
		{
			if (slotIds[i] == binding && slotActive[i])
			{
				float actorPosition[] = MathUtil.slice(slotPositions, i*3, 3);
				float actorDirection[] = MathUtil.slice(slotTargets, i*3, 3);
				// Position and direction must both match through MathUtil.sameVector; the first
				// matching slot wins.
				if (MathUtil.sameVector(actorPosition, position) && MathUtil.sameVector(actorDirection, direction))
				{
					index = i;
					break;
				}
			}
		}

		return index;
	}

	private final static float[] getCellPosition(int i, int j)
	{
		return MathUtil.slice(cellPositions[i], j*3, 3);
	}

	private final static float[] getCellTarget(int i, int j)
	{
		return MathUtil.slice(cellTargets[i], j*3, 3);
	}

	// Moves to the next frame: places its objects and sets up its targets and camera move
	private final static void advanceFrame()
	{
		// Cleared so pause and update skip the scene while its objects are being moved.
		ready = false;
		advancePending = false;
		frameIndex++;
		for(int i = 0; i < cellCounts[frameIndex]; i++)
		{
			byte actorBinding = cellTypes[frameIndex][i];
			float actorPosition[] = getCellPosition(frameIndex, i);
			float actorDirection[] = getCellTarget(frameIndex, i);
			
			int slot;
			// Flagged cells reuse an object already placed at the same position and direction;
			// other cells take the next free slot of their type.
			if (cellFlags[frameIndex][i])
			{
				slot = findMatchingSlot(actorBinding, actorPosition, actorDirection);
			}
			else	slot = findSlot(actorBinding);
			
			// Reused or already active slots are only marked hit, so rewindFrame keeps them and
			// they are not placed again.
			if (cellFlags[frameIndex][i] || slotActive[slot])
			{
				slotHit[slot] = true;
				continue;
			}
			// A newly claimed slot is reset, then translated, rotated and scaled, and its position
			// and direction are recorded for later matching.
			slotActive[slot] = true;
			Stage3D.resetObject(slot);
			
			Stage3D.translateObject(slot, actorPosition[0], actorPosition[1], actorPosition[2]);
			slotPositions[(slot*3)] = actorPosition[0];
			slotPositions[(1+slot*3)] = actorPosition[1];
			slotPositions[(2+slot*3)] = actorPosition[2];
			
			Stage3D.rotateObject(slot, actorDirection[0], actorDirection[1], actorDirection[2]);
			slotTargets[(slot*3)] = actorDirection[0];
			slotTargets[(1+slot*3)] = actorDirection[1];
			slotTargets[(2+slot*3)] = actorDirection[2];

			// The cell normals are applied as the object's scale.
			float scale[] = MathUtil.slice(cellNormals[frameIndex], i*3, 3);
			Stage3D.scaleObject(slot, scale[0], scale[1], scale[2]);
		}
		System.gc();
		ready = true;
		float frameOri[] = new float[3];
		frameOri[0] = framePositions[(frameIndex*3)]; 
		frameOri[1] = framePositions[(1+frameIndex*3)];
		frameOri[2] = framePositions[(2+frameIndex*3)];
		float frameDest[] = MathUtil.slice(frameTargets, frameIndex*3, 3);
		// Only the second component of the frame target reaches TargetManager, where it is
		// subtracted from every horizontal aim angle.
		TargetManager.init(frameSlots[frameIndex], frameSlotIds[frameIndex], frameFlags[frameIndex], frameAnchors[frameIndex], frameWeights[frameIndex], frameOri, frameDest[1]);

		GameLoop.startMove(frameOri, frameDest);
		
		// Hides the object shown because the previous frame had type 60.
		if (needsEffect)
		{
			Stage3D.removeVisible(effectIndex);
			needsEffect = false;
		}
		// After a frame of type 60, show the first active object of type 51
		if (frameIndex > 0 && frameTimes[frameIndex-1] == 60)
		{
			int binding = 51;
			int count = slotIds.length;
			int slot = -1;
			for(int i = 0; i < count; i++)
			{
				if (slotIds[i] == binding && slotActive[i])
				{
					slot = i;
					break;
				}
			}
			effectIndex = slot;
			Stage3D.addVisible(effectIndex, 0.0F);
			needsEffect = true;
		}
		
		ready = true;
	}

	public final static int getFrameTime()
	{
		return frameTimes[frameIndex];
	}

	public final static int getFrameNumber()
	{
		return frameIndex+1;
	}

	// Releases the objects of the previous frame that the current frame no longer uses
	public final static void rewindFrame()
	{
		int prev = frameIndex - 1;
		// On frame 0 prev is -1, so nothing is released.
		if (prev >= 0 && prev <= frameCount)
		{
			for(int i = 0; i < cellCounts[prev]; i++)
			{
				int index;
				byte actorBinding = cellTypes[prev][i];
				float actorPosition[] = getCellPosition(prev, i);
				float actorDirection[] = getCellTarget(prev, i);
				// Releases the object only if the current frame did not mark it hit; the hit mark
				// is cleared either way so the next rewind starts fresh.
				if ((index = findMatchingSlot(actorBinding, actorPosition, actorDirection)) != -1 && !slotHit[index])
				{
					Stage3D.resetScale(index);
					slotActive[index] = false;
				}
				if (index != -1)	slotHit[index] = false;
			}
			System.gc();
		}
		// Setting clearPending first makes updateStep look up the clearing group 0.
		clearPending = true;
		updateStep();
	}

	public final static void finishFrame()
	{
		advancePending = true;
		pendingNext = false;
		// updateStep looks up group 1 here unless clearPending is still set.
		updateStep();
	}

	// Looks up the command entry for the current frame and opens its first page
	private final static void updateStep()
	{
		// Group 0 is used while clearing after a rewind, group 1 when advancing.
		int group = clearPending ? 0 : 1;
		if ((activeEntry = GameConfig.findTutorialStep(frameTimes[frameIndex], group)) != -1)
		{
			// Record layout: +1 mode, +2 first page, +3 last page, +4 blink id, +5 action code.
			stepIndex = GameConfig.tutorialSteps[activeEntry+2];
			stepLimit = GameConfig.tutorialSteps[activeEntry+3];
			actionCode = GameConfig.tutorialSteps[activeEntry+5];
			
			int mode = GameConfig.tutorialSteps[activeEntry+1];
			oneShot = mode == 0;
			repeatable = mode == 1;

			// Skipping outside level 0 keeps the entry and action but drops the pages: handleStep
			// then takes its last branch, sets stepIndex to 0, which is above stepLimit -1, and
			// the next call runs the action.
			if (GameConfig.skipTutorial != 0 && GameConfig.levelIndex != 0)
			{
				stepIndex = -1;
				stepLimit = -1;
				return;
			}
			if (stepIndex != -1)
			{
				BookScreen.openPage(stepIndex);
				return;
			}
			// An entry without pages also goes straight to its action through handleStep.
			stepLimit = -1;
			return;
		}
		stepIndex = -1;
		stepLimit = -1;
	}

	// Steps through the pages of the current entry, then runs its action
	private final static void handleStep()
	{
		// Enters when a page is showing, or when the pages are used up and only the action is
		// left.
		if ((BookScreen.isPageActive() || stepIndex > stepLimit) && stepIndex != -1)
		{
			// The action waits until any blink has ended.
			if (stepIndex > stepLimit && !BookScreen.isBlinking())
			{
				switch(actionCode)
				{
				default:
					resetStep();
					break;
				// Actions 1, 3 and 5 set the GameLoop state only if it is 0; the entry is not
				// reset here, so update keeps routing through handleStep and this case keeps the
				// book and game loop running.
				case 1:
				case 3:
				case 5:
					if (GameLoop.getState() == 0)
					{
						GameLoop.setState(actionCode);
					}
					BookScreen.update();
					GameLoop.updateFrame();
					break;
				case 2:
					BookScreen.setHint(true);
					resetStep();
					break;
				// Action 4 starts the puzzle in state 1 and ends the entry once it reports 2;
				// resetStep sets the state back to 1.
				case 4:
					if (BookScreen.getPuzzleState() == 1)
					{
						BookScreen.startPuzzle();
					}
					else if (BookScreen.getPuzzleState() == 2)
					{
						resetStep();
					}
					break;
				}
			}
		}
		else if (stepIndex < stepLimit)
		{
			// Opens the next page and clears key state 7 at once.
			BookScreen.openPage(++stepIndex);
			GameCanvas.keyState[7] = false;
		}
		else
		{
			// After the last page, the optional blink at +4 starts and stepIndex moves past the
			// limit; with pages 3..5, it becomes 6 and the next call runs the action.
			int id = GameConfig.tutorialSteps[activeEntry+4];
			if (id != -1)	BookScreen.startBlink(id, 2);
			stepIndex = stepLimit+1;
		}
		if (stepIndex <= stepLimit)
		{
			// Energy regenerates only while pages remain.
			GameLoop.regenerateEnergy();
		}
	}

	public final static void resetStep()
	{
		activeEntry = -1;
		// activeEntry -1 stops update from routing into handleStep.
		stepIndex = 0;
		stepLimit = -1;
		if (actionCode == 4)
		{
			BookScreen.setPuzzleState(1);
		}
		actionCode = -1;
		// Ending a one-shot entry also ends clearing and starts target updates.
		if (oneShot)
		{
			oneShot = false;
			clearPending = false;
			pendingNext = true;
		}
		else if (repeatable)	repeatable = false;
	}
}
