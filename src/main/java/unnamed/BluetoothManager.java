/*
 * Runs one end of a two-phone Bluetooth serial link. As a server it advertises an RFCOMM service
 * and waits for one connection; as a client it searches for nearby phones and connects to the
 * service on the one the caller picks. The constructor starts a worker thread whose run loop
 * performs one-shot pending steps: server start, device inquiry and, once a connection exists,
 * opening streams and starting a ReaderThread. Discovery callbacks fill devices and deviceNames.
 * The caller then passes an index to connectToDevice, and servicesDiscovered opens the connection
 * and sets connectPending for the loop. Progress is published through the numeric state and the
 * shared static status text; state 12 ends the loop, and close then releases everything.
 */
package unnamed;

import app.GameMIDlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class BluetoothManager
  implements Runnable, DiscoveryListener
{
  private LocalDevice localDevice;
  private StreamConnection connection;
  private StreamConnectionNotifier notifier;
  private boolean serverStartPending;
  public String serviceId;
  public int state;
  public static String status = "";
  public int deviceCount;
  public boolean isServer;
  public boolean isClient;
  public boolean clientStartPending;

  /**
   * Set by ReaderThread when a full packet has been copied to CommandBuffer.received, and cleared
   * by flushStatus.
   */
  public boolean sendPending;
  private boolean connectPending;
  public boolean running;
  private Thread thread;
  /**
   * RemoteDevice entries in discovery order; deviceNames and the index given to connectToDevice
   * both follow this order.
   */
  private Vector devices;
  private InputStream inputStream;
  private OutputStream outputStream;
  private ReaderThread reader;
  private byte[] readBuffer;
  private byte[] writeBuffer;
  public String[] deviceNames;
  /**
   * Status text is picked from this array by fixed indexes 0 to 8, so /bt.txt must yield at least
   * nine lines.
   */
  private String[] messages = TextResources.readLines("/bt.txt", GameMIDlet.font, 0, null);

  /**
   * Exactly one of isServer and isClient is true, and the matching pending flag is set so the
   * first pass of run starts that role. Both buffers get bufferSize bytes, which is also the fixed
   * packet length ReaderThread waits for. If LocalDevice is unavailable, state becomes 12 and the
   * thread, though started, stops at the end of its first pass.
   */
  public BluetoothManager(String serviceId, int bufferSize, boolean serverMode)
  {
    this.serviceId = serviceId;
    this.serverStartPending = serverMode;
    this.isServer = serverMode;
    this.isClient = (this.clientStartPending = !this.isServer);

    this.devices = new Vector();
    this.readBuffer = new byte[bufferSize];
    this.writeBuffer = new byte[bufferSize];
    try {
      this.localDevice = LocalDevice.getLocalDevice();
    } catch (BluetoothStateException localBluetoothStateException) {
      this.state = 12;
      localBluetoothStateException.printStackTrace();
    }

    this.thread = new Thread(this);
    this.running = true;
    this.thread.start();
  }

  public final void run()
  {
    while (this.running)
    {
      // serverStartPending is a one-shot flag: clearing it keeps the blocking server start from running
      // again on later passes.
      if ((this.isServer) && (this.serverStartPending)) {
        System.out.println("Starting server service");

        this.serverStartPending = false;
        status = this.messages[0];
        this.state = 2;
        try {
          // startServer blocks in acceptAndOpen until a client connects, so the loop does nothing
          // else meanwhile. A true result lets the stream-opening step below run on this same
          // pass.
          if (startServer()) this.connectPending = true; 
        }
        catch (Exception localException1)
        {
          this.state = 12;
          localException1.printStackTrace();
        }
      }

      if ((this.isClient) && (this.clientStartPending)) {
        this.clientStartPending = false;
        this.state = 0;
        status = this.messages[2];
        try {
          // The inquiry runs in the background and reports through deviceDiscovered and
          // inquiryCompleted; the return value is not used.
          startDiscovery();
        }
        catch (Exception localException2)
        {
          this.state = 12;
          localException2.printStackTrace();
        }
      }

      // Set either by the server branch above or by servicesDiscovered on a discovery callback
      // thread; the streams are always opened here on the worker thread.
      if (this.connectPending) {
        this.connectPending = false;
        try {
          this.inputStream = this.connection.openInputStream();
          this.outputStream = this.connection.openOutputStream();
          // State 6 is reached only when both streams exist, but the reader is started either way.
          if ((this.inputStream != null) && (this.outputStream != null)) this.state = 6;

          this.reader = new ReaderThread(this, null);
          this.reader.start();
        } catch (IOException localIOException) {
          this.state = 12;
          localIOException.printStackTrace();
        }

      }

      // State 12 marks any failure; leaving the loop here makes close release every connection
      // and stream.
      if (this.state == 12) {
        this.running = false;
        status = this.messages[8];
      }

      try {
        // The 1 ms sleep yields the CPU between polls of the pending flags.
        Thread.sleep(1L);
      } catch (Exception localException3) {
      }
    }
    close();
  }

  private boolean startDiscovery()
    throws BluetoothStateException, IOException
  {
    DiscoveryAgent discoveryAgent = this.localDevice.getDiscoveryAgent();
    discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
    // A client's connection is set only later by servicesDiscovered, so on a first discovery this
    // returns false.
    return this.connection != null;
  }

  private boolean startServer() throws InterruptedException, BluetoothStateException, IOException {
    this.localDevice.setDiscoverable(DiscoveryAgent.GIAC);
    try {
      // serviceId becomes the service UUID in the URL, and connectToDevice parses the same string
      // as a long-form UUID, so both phones must use the same id.
      this.notifier = ((StreamConnectionNotifier)Connector.open(new StringBuffer().append("btspp://localhost:").append(this.serviceId).append(";name=darthvader").append(";authorize=false;authenticate=false;encrypt=false").toString()));
    }
    catch (SecurityException localSecurityException) {
      this.state = 12;
      return false;
    }
    try {
      this.connection = this.notifier.acceptAndOpen();
    } catch (Exception localException) {
      this.state = 12;
      localException.printStackTrace();
    }
    // On failure, state is left at 12 from the catch above.
    if (this.connection != null) {
      this.state = 3;
      status = this.messages[1];
    }

    return this.connection != null;
  }

  /**
   * i indexes devices in the same order as deviceNames, and an index past the end throws from
   * elementAt. The method returns before the service search finishes, so its result reflects only
   * a connection made earlier.
   */
  public final boolean connectToDevice(int i)
  {
    this.state = 4;
    status = this.messages[5];
    DiscoveryAgent discoveryAgent = this.localDevice.getDiscoveryAgent();
    UUID[] uuids = new UUID[1];
    uuids[0] = new UUID(this.serviceId, false);
    try {
      discoveryAgent.searchServices(null, uuids, (RemoteDevice)this.devices.elementAt(i), this);
    }
    catch (BluetoothStateException localBluetoothStateException) {
      this.state = 12;
      localBluetoothStateException.printStackTrace();
    }
    return this.connection != null;
  }

  /**
   * Call only after the streams are open (state 6), when outputStream is set; the whole array is
   * written and then flushed.
   */
  public final void send(byte[] data)
  {
    try {
      this.outputStream.write(data);
      this.outputStream.flush();
    } catch (IOException localIOException) {
      localIOException.printStackTrace();
    }
  }

  /**
   * The server writes a packet whose first byte is 2 on every call, while the client writes one
   * only after a packet has arrived, so it answers each incoming packet once. Returns true, and
   * clears the flag, when a packet arrived since the last call.
   */
  public final boolean flushStatus()
  {
    status = this.messages[0];
    if (this.isServer) {
      CommandBuffer.packet[0] = 2;
      send(CommandBuffer.packet);
    }
    if (this.sendPending) {
      if (this.isClient) { 
      	CommandBuffer.packet[0] = 2;
        send(CommandBuffer.packet);
      }

      this.sendPending = false;
      return true;
    }

    return false;
  }

  public final void inquiryCompleted(int discType) {
    this.state = 1;
    // An IOException ends the name loop early, leaving later entries null, but deviceCount still
    // counts every device found.
    this.deviceNames = new String[this.devices.size()];
    try {
      for (int i = 0; i < this.deviceNames.length; i++) {
        this.deviceNames[i] = ((RemoteDevice)this.devices.elementAt(i)).getFriendlyName(false);
      }
    } catch (IOException localIOException) {
      localIOException.printStackTrace();
    }
    this.deviceCount = this.deviceNames.length;
    if (this.deviceCount == 0) {
      this.state = 11;
      status = this.messages[7];
    } else {
      this.state = 10;
      // With three phones found, this reads messages[3] + " 3 " + messages[4].
      status = new StringBuffer().append(this.messages[3]).append(" ").append(this.deviceCount).append(" ").append(this.messages[4]).toString();
    }
  }

  public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass)
  {
    // only keep devices of the phone major class with the cellular minor class
    if ((deviceClass.getMajorDeviceClass() == 512) && (deviceClass.getMinorDeviceClass() == 4))
      this.devices.addElement(remoteDevice);
  }

  /**
   * Only the first matching record is used, and its URL is opened without authentication or
   * encryption.
   */
  public final void servicesDiscovered(int transID, ServiceRecord[] serviceRecords)
  {
    this.state = 5;
    String connectionURL = serviceRecords[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
    try {
      this.connection = ((StreamConnection)Connector.open(connectionURL));
    } catch (Exception localException) {
      this.state = 12;
      localException.printStackTrace();
    }
    if (this.connection != null) {
      this.connectPending = true;
      status = this.messages[6];
    }
  }

  public final void serviceSearchCompleted(int transID, int respCode)
  {
  }

  /**
   * Nulling reader and clearing running make ReaderThread's loop condition false. Closing the
   * streams also ends a blocked read, whose exception then leaves state unchanged because running
   * is already false.
   */
  public final synchronized void close()
  {
    System.out.println("Close");
    this.reader = null;
    this.thread = null;
    this.running = false;
    try {
      if (this.notifier != null) this.notifier.close();
      if (this.connection != null) this.connection.close();
      if (this.inputStream != null) this.inputStream.close();
      if (this.outputStream != null) this.outputStream.close();
    } catch (Exception localException) {
    }
    this.inputStream = null;
    this.outputStream = null;
  }

  /** Reads the other phone's packets, each as long as readBuffer, and hands them to the game. */
  private static final class ReaderThread extends Thread
  {
    private BluetoothManager manager;

    ReaderThread(BluetoothManager manager, Object unused)
    {
      this.manager = manager;
    }

    public final void run()
    {
      InputStream in = this.manager.inputStream;
      byte[] buffer = this.manager.readBuffer;
      try {
        // The loop ends when running clears or when a newer ReaderThread replaces this one.
        while ((this.manager.running) && (this.manager.reader == this)) {
          // A single read may return fewer bytes than asked, so this repeats until the buffer is
          // full. For example, with a 16-byte buffer, reads of 10 and then 6 bytes complete one
          // packet.
          for (int n = 0; n < buffer.length; ) {
            int read = in.read(buffer, n, buffer.length - n);
            if (read < 0) throw new IOException("stream ended");
            n += read;
          }
          // Fills the shared CommandBuffer.received, then raises sendPending for flushStatus to
          // consume.
          System.arraycopy(buffer, 0, CommandBuffer.received, 0, buffer.length);
          this.manager.sendPending = true;
        }
      } catch (IOException localIOException) {
        // a close that the game asked for has already cleared running
        if (this.manager.running) this.manager.state = 12;
      }
    }
  }
}
