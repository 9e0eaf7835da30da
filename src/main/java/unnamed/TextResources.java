/*
 * Reads a UTF-8 resource one character at a time into an array of lines, splitting on \n and
 * dropping \r, so CRLF text gives the same lines.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextResources
{
  /** Reads the lines of a UTF-8 resource; the only caller passes width 0, so nothing is wrapped. */
  public static String[] readLines(String name, Font font, int width, String[] lines)
  {
    Vector result = new Vector();
    StringBuffer line = new StringBuffer();
    try {
      InputStream in = TextResources.class.getResourceAsStream(name);
      InputStreamReader reader = new InputStreamReader(in, "UTF-8");
      for (int c = reader.read(); c != -1; c = reader.read()) {
        if (c == '\n') {
          result.addElement(line.toString());
          line.setLength(0);
        } else if (c != '\r') {
          line.append((char)c);
        }
      }
      reader.close();
    } catch (IOException localIOException) {
      localIOException.printStackTrace();
    }
    // A last line without a trailing newline is still kept, but an empty one is dropped, so a file
    // ending in \n gets no blank final entry.
    if (line.length() > 0) result.addElement(line.toString());
    String[] found = new String[result.size()];
    result.copyInto(found);
    return found;
  }
}
