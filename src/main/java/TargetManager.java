/**
 * Runs the targets of one frame. init takes the frame's per-target data, precomputes an aim window
 * for every enabled spot and builds one Mover per target; update, polled by LevelManager, picks a
 * random target, keeps updating it while its isDone returns true, then counts it down if its
 * getEndY is 0 and picks another. pickNext copies the chosen spot's window into the aim fields,
 * which GameLoop.setAim, isInRange and tryShoot share. Spot j of target i is found at i*5+j, its
 * positions at i*7.
 */
public final class TargetManager
{
  private static byte count;
  private static boolean[] flags;
  private static float[] positions;
  private static float[] targets;
  private static int current;
  private static int shotType;
  /**
   * Per-spot aim values at i*5+j: horizontal angle, then the two vertical limits that pickNext
   * copies into aimMaxY and aimMinY.
   */
  private static float[] threshold;
  private static float[] prepareDelay;
  private static float[] actionDelay;
  private static float aimX;
  private static float aimMaxY;
  private static float aimMinY;
  /**
   * Targets not yet finished; update stops when it reaches 0.
   */
  private static byte remaining = 0;
  private static Mover[] shots;
  /**
   * False until update makes the first pick, so the first target starts on an update tick rather
   * than in init.
   */
  private static boolean prepared = false;
  private static boolean active = false;

  public static final void init(byte count, byte[] types, boolean[] flags, float[] positions, float[] targets, float[] origin, float speed)
  {
    active = false;
    remaining = 0;
    TargetManager.count = count;
    // With no targets, active stays false and update does nothing.
    if (count > 0)
    {
      // The old arrays are dropped and collected before the new ones are taken.
      TargetManager.flags = null;
      TargetManager.positions = null;
      TargetManager.targets = null;
      shots = null;
      Runtime.getRuntime().gc();
      TargetManager.flags = flags;
      TargetManager.positions = positions;
      TargetManager.targets = targets;
      float count1 = speed;
      float[] dst = origin;
      int size;
      TargetManager.threshold = new float[size = 5 * TargetManager.count];
      TargetManager.prepareDelay = new float[size];
      TargetManager.actionDelay = new float[size];
      // Precompute the aim window of every enabled spot of every target
      for (byte i = 0; i < TargetManager.count; i++)
      {
        for (byte j = 0; j < 5; j++)
        {
          // Only enabled spots are computed; the others keep 0.
          if (TargetManager.flags[i * 5 + j])
          {
            float src = count1;
            float[] dst1 = dst;
            byte j1 = j;
            byte i1 = i;
            int i1Base = i * 5;
            int j1Base = i1 * 7;
            float x = dst1[0];
            float y = dst1[1];
            float z = dst1[2];
            float x1 = x;
            // Horizontal reference is a point 10 units along -z from the origin; the eye sits 1.6
            // below the origin height.
            float z1 = z - 10.0F;
            float eyeX = x;
            float eyeY = y - 1.6F;
            float eyeZ = z;
            float distance = 1.5999999F;
            // Spots 0 and 4 aim 0.9 above the target base at position index 6, the others 1.6
            // above it.
            if (j1 == 0 || j1 == 4) distance = 0.8999999F;
            float zz = TargetManager.positions[j1Base + 6] + distance;
            float xx;
            float zzz;
            // Spots 0 and 1 use the x/z pair at offsets 0 and 1, spot 2 offsets 2 and 3, spots 3
            // and 4 offsets 4 and 5.
            switch (j1)
            {
              case 0:
              case 1:
                xx = TargetManager.positions[j1Base];
                zzz = TargetManager.positions[j1Base + 1];
                break;
              case 2:
                xx = TargetManager.positions[j1Base + 2];
                zzz = TargetManager.positions[j1Base + 3];
                break;
              case 4:
              case 3:
                xx = TargetManager.positions[j1Base + 4];
                zzz = TargetManager.positions[j1Base + 5];
                break;
              default:
                xx = 0.0F;
                zzz = 0.0F;
                break;
            }
            float[] pos1 = new float[]{x, z};
            float[] pos2 = new float[]{xx, zzz};
            float[] pos3 = new float[]{x1, z1};
            TargetManager.threshold[i1Base + j1] = MathUtil.angleBetween(pos1, pos2, pos3, 0);
            // The angle gets the sign of the side the spot lies on relative to the reference line.
            byte sign = MathUtil.sideOf(MathUtil.vectorBetween(x, z, x1, z1), MathUtil.vectorBetween(x, z, xx, zzz));
            TargetManager.threshold[i1Base + j1] *= sign;
            // Turns -0.0 into 0.0, since -0.0F == 0.0F is true.
            if (TargetManager.threshold[i1Base + j1] == 0.0F) TargetManager.threshold[i1Base + j1] = 0.0F;
            TargetManager.threshold[i1Base + j1] -= src;
            float[] pos4 = new float[]{x, y, z};
            float[] pos5 = new float[]{xx, zz, zzz};
            float[] pos6 = new float[]{xx, TargetManager.positions[j1Base + 6], zzz};
            float[] pos7 = new float[]{eyeX, eyeY, eyeZ};
            // Vertical angles minus 90 to the raised aim point and to the base point feed aimMaxY
            // and aimMinY.
            TargetManager.prepareDelay[i1Base + j1] = MathUtil.angleBetween(pos4, pos5, pos7, 1) - 90.0F;
            TargetManager.actionDelay[i1Base + j1] = MathUtil.angleBetween(pos4, pos6, pos7, 1) - 90.0F;
          }
        }
      }
      TargetManager.remaining = TargetManager.count;
      shots = new Mover[TargetManager.count];
      // These scratch arrays are refilled for each target before its Mover is built.
      float[] positions4 = new float[7];
      boolean[] flags4 = new boolean[5];
      TargetManager.shotType = GameConfig.levelEnemies[GameConfig.levelIndex];
      // A frame of type 50 forces shot type 5 for all its targets.
      if (LevelManager.getFrameTime() == 50) TargetManager.shotType = 5;
      Stage3D.loadActor(GameConfig.enemyTypes[TargetManager.shotType][0]);
      for (int i = 0; i < TargetManager.count; i++)
      {
        int i7 = i * 7;
        for (int j = 0; j < 7; j++)
        {
          positions4[j] = TargetManager.positions[i7 + j];
        }
        int i5 = i * 5;
        for (int j = 0; j < 5; j++)
        {
          flags4[j] = TargetManager.flags[i5 + j];
        }
        TargetManager.shots[i] = new Mover(TargetManager.shotType, positions4, TargetManager.targets[i], flags4);
      }
      TargetManager.prepared = false;
      Runtime.getRuntime().gc();
      active = true;
    }
  }

  public static final void update()
  {
    if (active && remaining > 0)
    {
      if (!prepared && count > 0)
      {
        pickNext();
        prepared = true;
      }
      if (current >= 0 && current < count)
      {
        // While isDone returns true the current target keeps updating and nothing else happens
        // this tick.
        if (TargetManager.shots[TargetManager.current].isDone())
        {
          shots[current].update();
          return;
        }
        // Only a target whose getEndY is 0 counts as finished; the last one clears active.
        if (shots[current].getEndY() == 0) remaining--;
        if (remaining > 0)
        {
          pickNext();
          return;
        }
        active = false;
      }
    }
  }

  public static final boolean isInRange(float x, float z)
  {
    boolean hit = false;
    try
    {
      if (remaining > 0)
      {
        if (shots[current].isDone())
        {
          // Window: x within 3 of aimX and z between aimMinY and aimMaxY + 2; with aimX 10,
          // aimMinY -5 and aimMaxY 4, x 12 and z 5 hits but z 6.5 misses.
          if (x > aimX - 3.0F
            && x < aimX + 3.0F
            && z > aimMinY
            && z < aimMaxY + 2.0F)
          {
            hit = true;
          }
        }
      }
    }
    catch (Exception ex) {}
    return hit;
  }

  public static final void release()
  {
    if (remaining > 0 && current >= 0 && current < count)
    {
      if (shots[current].isDone()) shots[current].skip();
    }
  }

  public static final void stop()
  {
    active = false;
  }

  public static final int getRemaining()
  {
    return remaining;
  }

  public static final void finishAll()
  {
    if (remaining > 0 && prepared)
    {
      // Damages every other target and counts each down.
      for (int i = 0; i < count; i++)
      {
        if (i != current)
        {
          shots[i].takeDamage(666);
          remaining--;
        }
      }
      if (current >= 0 && current < count)
      {
        // The current target is left as the single remaining one, so update counts it down after
        // its own damage.
        remaining = 1;
        shots[current].takeDamage(666);
      }
      // Keeps the count from going negative.
      if (remaining < 0) remaining = 0;
    }
  }

  public static final boolean tryShoot(int damage, float x, float z)
  {
    boolean hit = false;
    if (remaining > 0)
    {
      if (current >= 0 && current < count)
      {
        // A shot counts only while the current target's isDone is true and the point lies in its
        // window.
        if (shots[current].isDone())
        {
          if (isInRange(x, z))
          {
            shots[current].takeDamage(damage);
            hit = true;
          }
        }
      }
    }
    return hit;
  }

  private static final void pickNext()
  {
    current = MathUtil.randomInt(count);
    while (shots[current].getEndY() == 0) current = MathUtil.randomInt(count);
    shots[current].start();
    int v = shots[current].getSelected();
    int k = current * 5 + v;
    TargetManager.aimX = TargetManager.threshold[k];
    TargetManager.aimMaxY = TargetManager.prepareDelay[k];
    TargetManager.aimMinY = TargetManager.actionDelay[k];
    GameLoop.setAim(aimX, aimMaxY, TargetManager.shots[TargetManager.current].getEndPos());
  }

  public static final int getCurrentIndex()
  {
    return TargetManager.current;
  }

  public static final int getCurrentShotType()
  {
    int t = -1;
    // Returns the selected spot of the current target, or -1 when no valid target is current.
    if (current >= 0 && current < count) t = TargetManager.shots[TargetManager.current].getSelected();
    return t;
  }
}
