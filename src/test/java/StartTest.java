import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
  /**
   * Starts the real MIDlet as the phone's runtime does, headless, on the profile in stubs/.
   */
  static Calculator start() throws InterruptedException
  {
    org.microemu.app.Headless.main(new String[]{"--usesystemclassloader","--device","siemens/device.xml","mk"});
    for(int i=0;i<100 && (mk.display==null || !(mk.display.getCurrent() instanceof Calculator));i++)
      Thread.sleep(20);
    return (Calculator)mk.display.getCurrent();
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
