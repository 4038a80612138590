package kr.welvotec.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
  @Test
  public void launcherOpensTheScreen() {
    Screen screen = Screen.open();
    assertEquals("로또 번호 확인", screen.activity().getTitle().toString());
    assertEquals(Screen.HOME, shadowOf(screen.web()).getLastLoadedUrl());
    assertNotNull(screen.client());
  }
}
