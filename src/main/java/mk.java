/*
 * MIDlet entry point: stores itself and its Display in statics for the canvases, then builds the
 * Calculator; quit ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class mk extends MIDlet
{
  static mk instance;
  static Display display;

  public mk()
  {
    instance=this;
    display=Display.getDisplay(this);
    new Calculator();
  }

  protected void startApp()
  {}

  protected void pauseApp()
  {}

  protected void destroyApp(boolean unconditional)
  {}

  public static void quit()
  {
    instance.notifyDestroyed();
  }
}
