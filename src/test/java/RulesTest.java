import static org.junit.Assert.*;

import org.junit.Test;

public class RulesTest {
    @Test
    public void aSecretCodeIsTheLastSixDigitsTyped() {
        int[] codes = {0x139711, 0x139713, 0x139717, 0x139719, 0x139731, 0x139733, 0x139737, 0x139739, 0x139771};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(i, GameConfig.matchMask((0x58 << 24) | codes[i]));
        }
        assertEquals(-1, GameConfig.matchMask(0x139712));
        assertEquals(-1, GameConfig.matchMask(0x1397113));
    }

    @Test
    public void tutorialEntriesAreFoundByFrameTypeAndGroup() {
        int arrival = GameConfig.findPairIndex(14, 0);
        int cleared = GameConfig.findPairIndex(14, 1);
        assertEquals(4, GameConfig.commandTable[arrival + 5]);
        assertEquals(66, GameConfig.commandTable[cleared + 2]);
        assertEquals(-1, GameConfig.findPairIndex(60, 0));
        assertEquals(-1, GameConfig.findPairIndex(10, 1));
    }

    @Test
    public void theHitWindowNarrowsAndTheRecoilWidensWithTheDifficulty() {
        GameConfig.setScreenSize(176, 220);
        int[] window = new int[3];
        int[] recoil = new int[3];
        for (int d = 0; d < 3; d++) {
            GameConfig.difficulty = d;
            GameConfig.computeGridSize();
            window[d] = GameConfig.tileWidth;
            recoil[d] = GameConfig.tileHeight;
        }
        assertTrue(window[0] > window[1] && window[1] > window[2] && window[2] > 0);
        assertTrue(recoil[0] < recoil[1] && recoil[1] < recoil[2]);
    }

    @Test
    public void everyFieldOfTheProgressIsSavedAndLoaded() {
        Phone.start();
        int[] values = {2, 0, 0, 41, 52, 63, 1, 7, 5, 1, 1};
        set(values);
        GameConfig.saveProgress();
        set(new int[11]);
        GameConfig.loadProgress();
        assertArrayEquals(values, new int[] {GameConfig.soundVolume, GameConfig.difficulty, GameConfig.unlockFlags, GameConfig.ammoCount,
            GameConfig.energyCount, GameConfig.fuelCount, GameConfig.speedLevel, GameConfig.weaponLevel, GameConfig.shieldLevel,
            GameConfig.playerState, GameConfig.bonusCount});
        assertTrue("continue with a saved level", GameCanvas.checkCondition(2));
        GameConfig.soundVolume = 0;
        assertFalse(GameCanvas.checkCondition(2));
    }

    private static void set(int[] v) {
        GameConfig.soundVolume = v[0];
        GameConfig.difficulty = v[1];
        GameConfig.unlockFlags = v[2];
        GameConfig.ammoCount = v[3];
        GameConfig.energyCount = v[4];
        GameConfig.fuelCount = v[5];
        GameConfig.speedLevel = v[6];
        GameConfig.weaponLevel = v[7];
        GameConfig.shieldLevel = v[8];
        GameConfig.playerState = v[9];
        GameConfig.bonusCount = v[10];
    }
}
