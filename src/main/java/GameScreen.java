/*
 * A full-screen canvas that hands painting and key events to its GameMIDlet and draws up to two
 * soft-key labels or icons along the bottom. Key codes -6 and -7 trigger the left or right command
 * through the game's commandAction; their repeats and releases are dropped. Hide and show
 * notifications pause and resume the game, except one of each announced through setActive. Every
 * callback swallows any Throwable.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas with soft key handling.
 */
public class GameScreen extends Canvas {

    protected GameMIDlet game;
    private boolean ignoreNextShow;
    private boolean ignoreNextHide;
    private Command leftCommand;
    private Command rightCommand;
    private Image leftIcon;
    private Image rightIcon;
    private int textColor;
    private Font font;
    private int leftY;
    private int rightY;

    /**
     * The fields are assigned twice; the second pass also sets text colour -1 and a small bold
     * monospace font for labels.
     */
    public GameScreen() {
        game = null;
        ignoreNextShow = false;
        ignoreNextHide = false;
        leftCommand = null;
        rightCommand = null;
        leftIcon = null;
        rightIcon = null;
        textColor = 0;
        font = null;
        leftY = 0;
        rightY = 0;
        setFullScreenMode(true);
        game = null;
        ignoreNextShow = false;
        ignoreNextHide = false;
        leftCommand = null;
        rightCommand = null;
        leftIcon = null;
        rightIcon = null;
        setTextColor(-1);
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    public void setGame(GameMIDlet g) {
        game = g;
    }

    /**
     * Soft keys are drawn after the game, so they sit on top of whatever paintGame drew.
     */
    public void paint(Graphics g) {
        try {
            game.paintGame(g);
            drawSoftKeys(g);
        } catch (Throwable t) {
        }
    }

    /**
     * The soft key codes fire the command set on that side; with no command set they do nothing,
     * and they never reach onKeyPressed.
     */
    protected void keyPressed(int keyCode) {
        try {
            if (keyCode == -6) {
                if (leftCommand != null) {
                    game.commandAction(leftCommand, this);
                }
            } else if (keyCode == -7) {
                if (rightCommand != null) {
                    game.commandAction(rightCommand, this);
                }
            } else {
                game.onKeyPressed(keyCode);
            }
        } catch (Throwable t) {
        }
    }

    protected void keyRepeated(int keyCode) {
        try {
            if (keyCode != -6 && keyCode != -7) {
                game.onKeyRepeated(keyCode);
            }
        } catch (Throwable t) {
        }
    }

    protected void keyReleased(int keyCode) {
        try {
            if (keyCode != -6 && keyCode != -7) {
                game.onKeyReleased(keyCode);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Skipped once after setActive(false); otherwise it pauses the game.
     */
    protected void hideNotify() {
        try {
            if (ignoreNextHide) {
                ignoreNextHide = false;
            } else {
                game.pauseApp();
            }
        } catch (Throwable t) {
        }
    }

    protected void showNotify() {
        try {
            if (ignoreNextShow) {
                ignoreNextShow = false;
            } else {
                game.resumeFromBreak();
            }
        } catch (Throwable t) {
        }
    }

    /**
     * true makes this canvas current and marks its next show to be ignored; false only marks the
     * next hide.
     */
    public void setActive(boolean active) {
        if (active) {
            ignoreNextShow = true;
            Display.getDisplay(game).setCurrent(this);
        } else {
            ignoreNextHide = true;
        }
    }

    /**
     * Centres the label or icon vertically in an 18 px bar at the bottom. Example: screenHeight
     * 320 and font height 12 give baseY 302 and y = 302 + 3 = 305. OK, SCREEN, HELP and ITEM go
     * left, BACK, CANCEL, STOP and EXIT go right; a new command replaces the one on that side, and
     * other types are ignored.
     */
    public void setSoftKey(Command cmd, Image icon) {
        int baseY = GameMIDlet.screenHeight - 18;
        int y;
        if (icon == null) {
            y = baseY + ((18 - font.getHeight()) >> 1);
        } else {
            y = baseY + ((18 - icon.getHeight()) >> 1);
        }
        switch (cmd.getCommandType()) {
            case Command.SCREEN:
            case Command.OK:
            case Command.HELP:
            case Command.ITEM:
                leftCommand = cmd;
                leftIcon = icon;
                leftY = y;
                break;
            case Command.BACK:
            case Command.CANCEL:
            case Command.STOP:
            case Command.EXIT:
                rightCommand = cmd;
                rightIcon = icon;
                rightY = y;
                break;
        }
    }

    /**
     * Clears whatever command is on the side matching the given type, even if it is a different
     * Command; the stored Y is kept.
     */
    public void removeSoftKey(Command cmd) {
        switch (cmd.getCommandType()) {
            case Command.SCREEN:
            case Command.OK:
            case Command.HELP:
            case Command.ITEM:
                leftCommand = null;
                leftIcon = null;
                break;
            case Command.BACK:
            case Command.CANCEL:
            case Command.STOP:
            case Command.EXIT:
                rightCommand = null;
                rightIcon = null;
                break;
        }
    }

    public void setTextColor(int c) {
        textColor = c;
    }

    /**
     * Clips to the area from 1 px above the higher soft key down to the bottom. A side never set
     * keeps Y 0, so the clip then starts at -1 and spans the whole screen.
     */
    private void drawSoftKeys(Graphics g) {
        int top = Math.min(leftY, rightY) - 1;
        g.setClip(0, top, GameMIDlet.screenWidth, GameMIDlet.screenHeight - top);
        g.setFont(font);
        g.setColor(textColor);
        if (leftCommand != null) {
            if (leftIcon != null) {
                // Icons are drawn 2 px from the screen edge with no outline.
                g.drawImage(leftIcon, 2, leftY, Graphics.TOP | Graphics.LEFT);
            } else {
                int x = 3;
                int y = leftY;
                g.setColor(0);
                // Black copies offset 1 px in four directions outline the white label.
                g.drawString(leftCommand.getLabel(), x - 1, y, Graphics.TOP | Graphics.LEFT);
                g.drawString(leftCommand.getLabel(), x, y - 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(leftCommand.getLabel(), x + 1, y, Graphics.TOP | Graphics.LEFT);
                g.drawString(leftCommand.getLabel(), x, y + 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xFFFFFF);
                g.drawString(leftCommand.getLabel(), x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (rightCommand != null) {
            if (rightIcon != null) {
                g.drawImage(rightIcon, GameMIDlet.screenWidth - 2, rightY, Graphics.TOP | Graphics.RIGHT);
            } else {
                int x = GameMIDlet.screenWidth - 2;
                int y = rightY;
                g.setColor(0);
                g.drawString(rightCommand.getLabel(), x - 1, y, Graphics.TOP | Graphics.RIGHT);
                g.drawString(rightCommand.getLabel(), x, y - 1, Graphics.TOP | Graphics.RIGHT);
                g.drawString(rightCommand.getLabel(), x + 1, y, Graphics.TOP | Graphics.RIGHT);
                g.drawString(rightCommand.getLabel(), x, y + 1, Graphics.TOP | Graphics.RIGHT);
                g.setColor(0xFFFFFF);
                g.drawString(rightCommand.getLabel(), x, y, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }
}
