/*
 * Checks that write and append calls, slices included, add up in call order, with a null String
 * adding nothing through write but "null" through append.
 */
package app.text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringBuilderWriterTest {
  @Test
  public void writesAndAppendsInOrder() throws Exception {
    StringBuilderWriter writer = new StringBuilderWriter(4);
    writer.write("ab");
    writer.write((String) null);
    writer.write(new char[] {'x', 'c', 'd'}, 1, 2);
    writer.append('e').append("fgh", 1, 3).append(null);
    assertEquals("abcdeghnull", writer.toString());
  }
}
