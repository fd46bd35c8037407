/*
 * Opens the settings from the menu and toggles sound off and on with key 5. It checks setting 9,
 * its third int in the "settings" record, and the reported track, which drops to -1 and returns to
 * 49.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

public class SoundSettingTest {
    @Test
    public void soundToggleIsStoredAndTheMusicFollowsIt() throws Exception {
        Harness.startToMenu();
        Harness.waitFor(() -> Harness.track() == 49, 5000);
        Harness.press(56);
        Harness.press(53); // 设置
        Harness.waitFor(() -> SettingsStore.menuScreen == 4, 5000);
        Harness.press(53); // 声音 关
        Harness.waitFor(() -> SettingsStore.getSetting(9) == 1, 5000);
        DataInputStream record = SettingsStore.openReader("settings", 1);
        // The first two ints hold keys 11 and 10, so the third read is key 9.
        record.readInt();
        record.readInt();
        assertEquals(1, record.readInt());
        Harness.waitFor(() -> Harness.track() == -1, 5000);
        Harness.press(53); // 声音 开
        Harness.waitFor(() -> Harness.track() == 49, 5000);
        assertEquals(0, SettingsStore.getSetting(9));
    }
}
