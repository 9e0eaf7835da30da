/*
 * Shows a host-or-join menu, then builds a BluetoothManager for the chosen role and polls it from
 * a background thread that redraws a status screen. The UI callback and that thread share the
 * manager and the static CommandBuffer arrays. The thread turns manager states into screens and
 * commands and, while linked, swaps answered counts through the packets. The user's picks from the
 * device list or the Search command are passed back to the manager.
 */
package app;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import unnamed.BluetoothManager;
import unnamed.CommandBuffer;

public class GameMIDlet extends MIDlet
  implements CommandListener, Runnable
{
  private static final String SERVICE = "6a1f5c3e8b2d4f7a9c0e1b3d5f7a9c2e";
  public static Font font;
  private Display display;
  private List menu;
  private List games;
  private Form screen = new Form("Game");
  private StringItem text = new StringItem(null, "");
  private Command exit = new Command("Exit", Command.EXIT, 1);
  private Command search = new Command("Search", Command.SCREEN, 1);
  private BluetoothManager manager;
  private int answered;

  protected void startApp()
  {
    font = Font.getDefaultFont();
    this.display = Display.getDisplay(this);
    this.menu = new List("Game", List.IMPLICIT, new String[] { "Host a game", "Join a game" }, null);
    this.menu.addCommand(this.exit);
    this.menu.setCommandListener(this);
    this.screen.append(this.text);
    this.screen.addCommand(this.exit);
    this.screen.setCommandListener(this);
    this.display.setCurrent(this.menu);
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
  }

  public void commandAction(Command command, Displayable displayable)
  {
    if (command == this.exit) {
      if (this.manager != null) this.manager.close();
      notifyDestroyed();
    } else if (command == this.search) {
      // Only offered while state is 11, since run adds Search to the screen only in that state.
      this.manager.clientStartPending = true;
    } else if (displayable == this.menu) {
      // Index 0, "Host a game", passes true for the host role; the thread starts only after the
      // manager exists, because run reads it at once.
      this.manager = new BluetoothManager(SERVICE, CommandBuffer.packet.length, this.menu.getSelectedIndex() == 0);
      this.display.setCurrent(this.screen);
      new Thread(this).start();
    } else {
      // Any other command here comes from the games list's implicit select, so the selected row
      // index picks the device to connect to.
      this.manager.connectToDevice(this.games.getSelectedIndex());
      this.display.setCurrent(this.screen);
    }
  }

  /** One tick every 100 ms while the manager runs, and one more after it stops, to show its last status. */
  public void run()
  {
    // Last state seen, so the games list is built once on entering state 10 and not on every tick.
    int shown = -1;
    for (boolean running = true; running; ) {
      running = this.manager.running;
      try {
        Thread.sleep(100L);
      } catch (InterruptedException localInterruptedException) {
      }
      int state = this.manager.state;
      if ((state == 10) && (shown != 10)) {
        this.games = new List("Games", List.IMPLICIT, this.manager.deviceNames, null);
        this.games.addCommand(this.exit);
        this.games.setCommandListener(this);
        this.display.setCurrent(this.games);
      }
      shown = state;
      if (state == 11) this.screen.addCommand(this.search); else this.screen.removeCommand(this.search);
      StringBuffer line = new StringBuffer().append(BluetoothManager.status);
      if ((this.manager.running) && (state == 6)) {
        // bytes 1 to 4: how many packets this phone has answered
        for (int i = 0; i < 4; i++) CommandBuffer.packet[1 + i] = (byte)(this.answered >> (24 - 8 * i));
        if (this.manager.flushStatus()) this.answered++;
        int other = 0;
        // Rebuilds the other phone's big-endian count; & 0xFF stops sign extension, so a byte of
        // -1 adds 255 and not -1.
        for (int i = 1; i < 5; i++) other = (other << 8) | (CommandBuffer.received[i] & 0xFF);
        line.append("\nAnswered: ").append(this.answered).append("\nOther phone: ").append(other);
      }
      this.text.setText(line.toString());
    }
  }
}
