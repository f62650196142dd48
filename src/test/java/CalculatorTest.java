/*
 * Drives a started Calculator MIDlet by feeding phone key codes through press() and checks its
 * packed value, memory, error flag and pending operation after each step. screen() reads back the
 * painted pixels for comparisons, and StartTest.current waits for help or calculator screens that
 * the emulator switches on its own thread. @Before starts the MIDlet again, so each test begins
 * from zero.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * One test for each job of the calculator, pressing the phone's key codes on the started MIDlet.
 * Values are in Calculator's packed form: mantissa<<6, 0x20 the sign, low 5 bits the decimals.
 */
public class CalculatorTest
{
  Calculator calc;

  @Before
  public void startMidlet() throws InterruptedException
  {
    calc=StartTest.start();
  }

  void press(int... keys)
  {
    for(int key:keys)
      calc.keyPressed(key);
  }

  /**
   * Paints the calculator and returns the pixels of its screen.
   */
  int[] screen()
  {
    // The buffer holds 101 by 80 pixels, the size read back from offscreen.
    int[] rgb=new int[101*80];
    calc.paint(Image.createImage(1,1).getGraphics());
    // The pixels come from calc.offscreen after paint, so the 1x1 image only gives paint a
    // Graphics object.
    calc.offscreen.getRGB(rgb,0,101,0,0,101,80);
    return rgb;
  }

  @Test
  public void numberEntry() throws InterruptedException
  {
    // With help shown, the emulator paints no calculator while the test does.
    new HelpCanvas(calc);
    StartTest.current(HelpCanvas.class);
    press('1');
    int[] entry=screen();
    // After storing to memory, clearing memory and typing 1, the screen must match the first
    // screen of 1 alone.
    press(-11);
    screen();
    press(-6,'1');
    assertArrayEquals(entry,screen());
    press(-12);
    press('1','2','*','5');
    // Keys 1, 2, '*', 5 give mantissa 125 with 1 decimal, which is 12.5.
    assertEquals(125L<<6|1,calc.value);
    press('#');
    assertEquals(125L<<6|0x20|1,calc.value);
    press(-1);
    // After -1, 12.5 becomes 12 with no decimals, and the sign bit stays set.
    assertEquals(12L<<6|0x20,calc.value);
    // Thirteen 1s are pressed but only twelve are kept.
    press(-12,'1','1','1','1','1','1','1','1','1','1','1','1','1');
    assertEquals(111111111111L<<6,calc.value);
  }

  @Test
  public void arithmetic()
  {
    press('1','2',-62,'3',-4);
    assertEquals(15L<<6,calc.value);
    press('7',-61,'9',-4);
    assertEquals(2L<<6|0x20,calc.value);
    press('2','*','5',-60,'4',-4);
    assertEquals(10L<<6,calc.value);
    press('1',-59,'3',-4);
    assertEquals(33333333333L<<6|11,calc.value);
    // The minus key replaces the plus pressed just before it, so 5-3 gives 2.
    press('5',-62,-61,'3',-4);
    assertEquals(2L<<6,calc.value);
    press('5',-62,'2',-4);
    assertEquals(7L<<6,calc.value);
    // Equals repeats the last +2, this time on the new 8.
    press('8',-4);
    assertEquals(10L<<6,calc.value);
    press('2',-62,'3',-4,'1',-59,-4);
    assertEquals(2L<<6|1,calc.value);
    // 12345670000 divided by 0.1234567 gives 10^11 exactly.
    press('1','2','3','4','5','6','7','0','0','0','0',-59,'0','*','1','2','3','4','5','6','7',-4);
    assertEquals(100000000000L<<6,calc.value);
    // 0.33333333333 squared: the operands are rounded until their product fits, so it is near 1/9.
    press('1',-59,'3',-4,-60,-4);
    assertEquals(11,calc.value&0x3f);
    // The tolerance of 50 is in units of the last of the 11 decimals.
    assertEquals(11111111111.0,calc.value>>6,50);
  }

  @Test
  public void percent()
  {
    // Pressing divide twice selects pendingOp 5, so 5 then equals gives 5% of 200, which is 10.
    press('2','0','0',-59,-59);
    assertEquals(5,calc.pendingOp);
    press('5',-4);
    assertEquals(10L<<6,calc.value);
    press('1',-59,'3',-4,-59,-59,-4);
    // 0.33333333333 percent of itself is about 0.00111111111, which is 111111111 with 11 decimals.
    assertEquals(111111111L<<6|11,calc.value);
  }

  @Test
  public void errors()
  {
    press('1','0',-59,'0',-4);
    assertTrue(calc.hasError);
    press('5');
    assertTrue(calc.hasError);
    press(-12);
    assertFalse(calc.hasError);
    press('1',-62,'1',-4);
    assertEquals(2L<<6,calc.value);
    // 999999999999 times 10 overflows, as does its square below.
    press('9','9','9','9','9','9','9','9','9','9','9','9',-60,'1','0',-4);
    assertTrue(calc.hasError);
    press(-12,'9','9','9','9','9','9','9','9','9','9','9','9',-60,'9','9','9','9','9','9','9','9','9','9','9','9',-4);
    assertTrue(calc.hasError);
  }

  @Test
  public void memory()
  {
    press('5',-11);
    assertEquals(5L<<6,calc.memory);
    press('3',-13);
    assertEquals(8L<<6,calc.memory);
    press('2',-14);
    assertEquals(6L<<6,calc.memory);
    press('9',-63);
    assertEquals(6L<<6,calc.value);
    press(-6);
    assertEquals(0,calc.memory);
    // -12 clears the value, and the key codes 4 and -11 store 4 in memory.
    press(-12,'4',-11,'7',-62,-1);
    assertEquals(4L<<6,calc.value);
    calc.keyRepeated(-11);
    assertEquals(4L<<6,calc.memory);
    press(-12);
    calc.keyRepeated(-12);
    assertEquals(0,calc.memory);
  }

  @Test
  public void mode()
  {
    // -4 pressed at the start switches rounding to 2 decimals, so 1/3 shows as 0.33; pressing it
    // again restores 11 decimals.
    press(-4,'1',-59,'3',-4);
    assertEquals(33L<<6|2,calc.value);
    press(-12,-4,'1',-59,'3',-4);
    assertEquals(33333333333L<<6|11,calc.value);
  }

  @Test
  public void clearAndExit()
  {
    press('1','2',-62,'3',-12,'4',-4);
    assertEquals(16L<<6,calc.value);
    press(-12);
    assertTrue(calc.atStart);
    assertEquals(0,calc.pendingOp);
    // A third clear, pressed at the start, ends the MIDlet.
    press(-12);
    assertNull(org.microemu.MIDletBridge.getMIDletContext(mk.instance));
  }

  @Test
  public void help() throws InterruptedException
  {
    press(-1);
    HelpCanvas help=(HelpCanvas)StartTest.current(HelpCanvas.class);
    help.keyPressed(-60);
    // Each scroll step moves 11 pixels, and scrolling up stops at 0.
    assertEquals(11,help.scrollY);
    help.keyPressed(-59);
    help.keyPressed(-59);
    assertEquals(0,help.scrollY);
    help.keyPressed(-4);
    assertSame(calc,StartTest.current(Calculator.class));
    press(-1);
    ((HelpCanvas)StartTest.current(HelpCanvas.class)).keyPressed(-12);
    assertSame(calc,StartTest.current(Calculator.class));
  }
}
