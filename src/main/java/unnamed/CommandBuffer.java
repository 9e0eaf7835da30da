package unnamed;

/**
 * Shared static buffers. Received takes its size from packet, so both always hold 8 bytes.
 */
public final class CommandBuffer
{
  // byte 0 is the packet type
  public static byte[] packet = new byte[8];
  // the other phone's last packet
  public static byte[] received = new byte[packet.length];
}
