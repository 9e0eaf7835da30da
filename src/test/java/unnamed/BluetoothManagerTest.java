/*
 * Drives BluetoothManager end to end on the emulated stack. Each test builds a joining manager in
 * this JVM and, where a peer is needed, spawns this class's main in a child JVM as the host. Tests
 * poll the manager's fields and the static CommandBuffer arrays through await. They compare status
 * with lines of /bt.txt by index.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

import javax.bluetooth.LocalDevice;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs on BlueCove's emulated radio; the other phone is a second JVM running main below. */
public class BluetoothManagerTest
{
  private static final String SERVICE = "0f1e2d3c4b5a69788796a5b4c3d2e1f0";
  /**
   * Lines of /bt.txt by position; indices 6, 7 and 8 are the expected status texts after linking,
   * after finding nothing, and after the link fails.
   */
  private static final String[] MESSAGES = TextResources.readLines("/bt.txt", null, 0, null);
  private Process host;

  /** The other phone: hosts, and sends back what it received. */
  public static void main(String[] args) throws Exception
  {
    BluetoothManager host = new BluetoothManager(SERVICE, CommandBuffer.packet.length, true);
    while (host.running) {
      if (host.state == 6) {
        // Echo: copies the last received packet, type byte included, into the outgoing one, so the
        // joiner gets its own bytes back.
        System.arraycopy(CommandBuffer.received, 0, CommandBuffer.packet, 0, CommandBuffer.packet.length);
        host.flushStatus();
      }
      Thread.sleep(20);
    }
  }

  @BeforeClass
  public static void startRadio() throws Exception
  {
    LocalDevice.getLocalDevice(); // this JVM starts the emulated radio
  }

  @After
  public void stopHost() throws Exception
  {
    if (this.host != null) {
      this.host.destroy();
      // waitFor ensures the child has exited before the next test searches, so no host is left
      // over for a test that expects none.
      this.host.waitFor();
    }
  }

  @Test
  public void searchWithNoOtherPhoneFindsNone() throws Exception
  {
    BluetoothManager joiner = new BluetoothManager(SERVICE, CommandBuffer.packet.length, false);
    await(() -> joiner.state == 11);
    assertEquals(MESSAGES[7], BluetoothManager.status);
    joiner.close();
  }

  @Test
  public void hostAndJoinExchangePackets() throws Exception
  {
    startHost();
    BluetoothManager joiner = join();
    CommandBuffer.packet[1] = 42;
    await(() -> joiner.flushStatus());
    assertEquals(2, CommandBuffer.received[0]);
    // A flushed reply may predate setting byte 1, so flushing repeats until the echo carries 42
    // back.
    await(() -> joiner.flushStatus() && CommandBuffer.received[1] == 42);
    joiner.close();
  }

  @Test
  public void otherPhoneLeavingFailsTheLink() throws Exception
  {
    startHost();
    BluetoothManager joiner = join();
    this.host.destroy();
    await(() -> MESSAGES[8].equals(BluetoothManager.status));
    assertEquals(12, joiner.state);
    assertFalse(joiner.running);
  }

  private static BluetoothManager join() throws Exception
  {
    BluetoothManager joiner = new BluetoothManager(SERVICE, CommandBuffer.packet.length, false);
    await(() -> joiner.state == 10);
    assertEquals(1, joiner.deviceCount);
    assertNotNull(joiner.deviceNames[0]);
    joiner.connectToDevice(0);
    await(() -> joiner.state == 6);
    assertEquals(MESSAGES[6], BluetoothManager.status);
    return joiner;
  }

  /** Starts the other phone and waits until it has begun hosting. */
  private void startHost() throws Exception
  {
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    // Same classpath and the emulator stack, so the child runs main against the radio this JVM
    // started; stderr is merged so the readiness line is seen on either stream.
    this.host = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
        "-Dbluecove.stack=emulator", BluetoothManagerTest.class.getName()).redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(this.host.getInputStream()));
    // Reads the child's output line by line until the service-start line appears, so join searches
    // only after the host is up.
    while (!out.readLine().contains("Starting server service")) {
    }
  }

  private static void await(BooleanSupplier condition) throws InterruptedException
  {
    long deadline = System.currentTimeMillis() + 30000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < deadline);
      Thread.sleep(20);
    }
  }
}
