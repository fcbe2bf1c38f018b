/*
 * MIDlet lifecycle glue. startApp builds the GameCanvas only on the first start, so a resume
 * reuses it; it then shows and starts the canvas. pauseApp pauses it, and destroyApp pauses it and
 * drops the reference.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameAppBase extends MIDlet {
  public GameCanvas canvas;

  protected void pauseApp() {
    this.canvas.pause();
  }

  protected void startApp() {
    if (this.canvas == null) {
      this.canvas = new GameCanvas(this);
    }
    Display.getDisplay(this).setCurrent(this.canvas);
    this.canvas.start();
  }

  protected void destroyApp(boolean unconditional) {
    if (this.canvas != null) {
      this.canvas.pause();
    }
    this.canvas = null;
  }
}
