/*
 * Contract for a screen run by GameMIDlet's loop: onEnter on switching in, prepareFrame then
 * update each frame, render while repainting, plus key and command input.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public interface GameState {
    public void prepareFrame();
    public void onEnter();
    public void update(int dt, int elapsedTime);
    public void render(Graphics g, boolean fullRedraw);
    public void keyPressed(int keyCode, int gameAction);
    public void keyRepeated(int keyCode, int gameAction);
    public void keyReleased(int keyCode, int gameAction);
    public void handleCommand(Command cmd);
}
