import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class StartTest
{
  /**
   * Starts the real MIDlet as the phone's runtime does, headless, on the profile in stubs/.
   */
  static Calculator start() throws InterruptedException
  {
    // Cleared so the wait below sees this run's display, not the previous test's.
    mk.display=null;
    org.microemu.app.Headless.main(new String[]{"--usesystemclassloader","--device","siemens/device.xml","mk"});
    return (Calculator)current(Calculator.class);
  }

  /**
   * The emulator switches screens on its own thread, so this waits for a screen of that type.
   */
  static Displayable current(Class<?> type) throws InterruptedException
  {
    // Waits at most 100 times 20 ms, two seconds, then returns whatever screen is current, of any
    // type.
    for(int i=0;i<100 && (mk.display==null || !type.isInstance(mk.display.getCurrent()));i++)
      Thread.sleep(20);
    return mk.display.getCurrent();
  }

  @Test
  public void startShowsCalculatorHoldingZero() throws InterruptedException
  {
    Calculator calc=start();
    assertEquals(101,calc.getWidth());
    assertEquals(0,calc.value>>6);
    assertTrue(calc.atStart);
  }
}
