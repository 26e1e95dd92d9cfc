/**
 * Drives one enemy actor on Stage3D through a timed routine. It picks one of up to five enabled
 * slots at random, walks there while stepping posture frames, attacks a random number of times
 * through GameLoop.onHit, then walks to slot 2 and deactivates the actor. Damage that empties endY
 * replaces this with a death animation. Posture frames are derived from the time elapsed since
 * startTime, and phase records the stage: 0 walking in, 1 attacking, 2 walking out, -1 dying.
 * Callers construct it, call start() once, then call update() each frame while isDone() is true.
 */
public final class Mover
{
	private int endY;
	private int startY;
	private final float[] coords = new float[7];
	private final boolean[] flags = new boolean[5];
	private float speed;
	private byte phase;
	private final float[] position = new float[3];
	private final float[] velocity = new float[2];
	private final float[] startPos = new float[2];
	private final float[] endPos = new float[2];
	private int selected;
	private int activeCount;
	private boolean done;
	private int current;
	private int step;
	private int from;
	private int to;
	private int range;
	private int direction;
	private int duration;
	private int repeats;
	private int maxRepeats;
	private long startTime;
	private long delayUntil = 0L;
	private int elapsed;

	public Mover(int level, float[] coordinates, float speed, boolean[] flags) {
		this.done = false;
		// For any level but 0, both values grow with difficulty; with difficulty 2 and levelIndex
		// 4, startY gains 7*2/2 = 7 and endY gains (7+2)*2 = 18. endY then serves as remaining
		// health, and startY as the value passed to onHit.
		this.startY = GameConfig.enemyTypes[level][1];
		this.endY = GameConfig.enemyTypes[level][2];
		if(level != 0) {
			this.startY += 7 * GameConfig.difficulty / 2;
			this.endY += (7 + GameConfig.levelIndex / 2) * GameConfig.difficulty;
		}

		for(int i = 0; i < 7; ++i) {
			this.coords[i] = coordinates[i];
		}

		this.activeCount = 0;

		for(int i = 0; i < 5; ++i) {
			this.flags[i] = flags[i];
			if(this.flags[i]) {
				++this.activeCount;
			}
		}

		this.speed = speed;
	}

	public final void start() {
		// Takes the choice-th enabled slot; with flags {F,T,F,T,T} and choice 1, index 1 is
		// skipped and slot 3 is chosen.
		int choice = MathUtil.randomInt(this.activeCount);

		for(int i = 0; i < 5; ++i) {
			if(this.flags[i]) {
				if(choice == 0) {
					this.selected = i;
					break;
				}

				--choice;
			}
		}

		Stage3D.rotateActor(this.speed);
		Stage3D.setActorActive(true);
		this.position[0] = this.coords[2];
		this.position[1] = this.coords[6];
		this.position[2] = this.coords[3];
		Stage3D.moveActor(this.position[0], this.position[1], this.position[2]);
		// Phase must be 0 before moveTo, so the walk frames play forward rather than reversed.
		this.phase = 0;
		this.moveTo(this.selected);
		this.done = true;
	}

	public final void update() {
		this.elapsed = (int)(System.currentTimeMillis() - this.startTime);
		// Posture frames are not stepped while attacking. For example, with from 10, to 4,
		// duration 3 and elapsed 9, step is 3 and current is 7. Step is capped at range so that
		// advance cannot place the actor past the path.
		if(this.phase != 1 && this.current != this.to) {
			this.step = this.elapsed / this.duration;
			this.current = this.from + this.direction * this.step;
			if(this.step > this.range) {
				this.step = this.range;
			}

			if((this.direction < 0 && this.current < this.to) || (this.direction > 0 && this.current > this.to)) {
				this.current = this.to;
			}

			Stage3D.setActorPosture(this.current);
		}

		switch(this.phase) {
			case -1:
				System.currentTimeMillis();
				if(this.current == this.to) {
					this.stop();
				}
				break;
			case 0:
				this.advance();
				break;
			case 1:
				// Leaves only after more than maxRepeats attacks; phase is set to 2 first, so
				// moveTo plays the walk frames reversed.
				if(this.repeats > this.maxRepeats) {
					this.phase = 2;
					this.moveTo(2);
				} else {
					if(this.startTime > System.currentTimeMillis()) {
						if(this.elapsed < 400) {
							playSound(true);
						} else {
							playSound(false);
						}
						break;
					}

					// Each attack is counted, and the next one is scheduled 600 ms later.
					GameLoop.onHit(this.startY);
					++this.repeats;
					playSound(false);
					this.startTime = System.currentTimeMillis() + 600L;
				}
				break;
			case 2:
				this.advance();
		}

	}

	public final void skip() {
		if(this.startY > 0) {
			// If maxRepeats is 3 and repeats is 1, the next attack raises repeats to 4 and the
			// actor walks out.
			this.repeats = this.maxRepeats;
		}

	}

	public final void takeDamage(int damage) {
		// Damage is ignored once dying. Corner slots 0 and 4 start their death animation from a
		// different frame, and update stops the actor when the last frame is reached.
		if(this.phase != -1) {
			this.endY -= damage;
			if(this.endY <= 0) {
				this.endY = 0;
				boolean corner = this.selected == 0 || this.selected == 4;
				if(corner) {
					this.startMove(GameConfig.deathFrames[0], GameConfig.deathFrames[2], 1);
				} else {
					this.startMove(GameConfig.deathFrames[1], GameConfig.deathFrames[2], 1);
				}

				playSound(false);
				this.startTime = System.currentTimeMillis();
				this.delayUntil = this.startTime + 200L;
				this.phase = -1;
			}

		}
	}

	public final int getSelected() {
		return this.selected;
	}

	public final float[] getEndPos() {
		return this.endPos;
	}

	public final int getEndY() {
		return this.endY;
	}

	public final boolean isDone() {
		return this.done;
	}

	private void stop() {
		this.done = false;
		Stage3D.setActorActive(false);
	}

	private void moveTo(int location) {
		int coordIndex;
		// Slots 0 and 1 share coords[0..1], slot 2 uses coords[2..3], and slots 3 and 4 share
		// coords[4..5].
		switch(location) {
			case 0:
			case 1:
				coordIndex = 0;
				break;
			case 2:
				coordIndex = 2;
				break;
			case 3:
			case 4:
				coordIndex = 4;
				break;
			default:
				coordIndex = 0;
		}

		this.endPos[0] = this.coords[coordIndex];
		this.endPos[1] = this.coords[coordIndex + 1];
		this.startPos[0] = this.position[0];
		this.startPos[1] = this.position[2];
		int offset = location * 2;
		if(this.phase == 2) {
			this.startMove(GameConfig.walkFrames[offset + 1], GameConfig.walkFrames[offset], 3);
		} else {
			this.startMove(GameConfig.walkFrames[offset], GameConfig.walkFrames[offset + 1], 3);
		}

		float dx = this.endPos[0] - this.position[0];
		float dz = this.endPos[1] - this.position[2];
		// Velocity is the distance per posture step; for dx 6 and range 3, the actor moves 2 units
		// each step.
		this.velocity[0] = dx / (float)this.range;
		this.velocity[1] = dz / (float)this.range;
		this.startTime = System.currentTimeMillis();
	}

	/**
	 * The duration is in milliseconds per frame, and direction is -1 when from equals to.
	 */
	private void startMove(int from, int to, int duration) {
		this.from = from;
		this.to = to;
		this.duration = duration;
		this.current = this.from;
		this.range = Math.abs(this.to - this.from);
		if(this.from < this.to) {
			this.direction = 1;
		} else {
			this.direction = -1;
		}

		this.step = 0;
		Stage3D.setActorPosture(this.current);
	}

	private void advance() {
		if(this.current != this.to) {
			this.position[0] = this.startPos[0] + (float)this.step * this.velocity[0];
			this.position[2] = this.startPos[1] + (float)this.step * this.velocity[1];
			Stage3D.moveActor(this.position[0], this.position[1], this.position[2]);
		} else {
			this.position[0] = this.endPos[0];
			this.position[2] = this.endPos[1];
			Stage3D.moveActor(this.position[0], this.position[1], this.position[2]);
			if(this.phase == 0) {
				// On arrival, 1 + randomInt(3) attacks are planned, and the first one comes 600 ms
				// later.
				this.maxRepeats = MathUtil.randomInt(3) + 1;
				this.repeats = 0;
				this.phase = 1;
				this.startTime = System.currentTimeMillis() + 600L;
			} else {
				this.stop();
			}
		}

	}

	/**
	 * Only switches GameLoop auto-aim on or off to match the flag.
	 */
	private static void playSound(boolean flag) {
		if(flag) {
			GameLoop.setAutoAim(true);
		} else {
			GameLoop.setAutoAim(false);
		}

	}
}
