/*
 * Ties the game canvas to the MIDlet lifecycle: it creates the canvas once, starts its loop and
 * shows it on start, stops the loop on pause, and drops the canvas on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SaintNicholas extends MIDlet
{
  private NicholasGameCanvas m_cvsGame;

  public SaintNicholas()
  {
    m_cvsGame = null;
  }

  /* Public Methods */

  public final void startApp()
  {
    // The canvas survives pauses, so a resume after pauseApp reuses it.
    if (m_cvsGame == null)
      m_cvsGame = new NicholasGameCanvas(this);

    m_cvsGame.startLoop();
    Display.getDisplay(this).setCurrent(m_cvsGame);
  }

  public final void pauseApp()
  {
    m_cvsGame.stopLoop();
  }

  public void destroyApp(boolean unconditional)
  {
    if (m_cvsGame != null)
      m_cvsGame.stopLoop();
    m_cvsGame = null;
  }

  public final void quit()
  {
    // notifyDestroyed does not call destroyApp, so quit stops the loop itself first.
    destroyApp(false);
    notifyDestroyed();
  }

}
