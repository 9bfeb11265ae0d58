/*
 * Checks the template library class: the banner its constructor prints, its greeting, its version
 * string and the sum kept by setVariable.
 */
package template.library;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import processing.core.PApplet;

public class HelloLibraryTest
{
  @Test
  public void greetsAndSumsVariable()
  {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // The banner goes to standard output during construction, so it is captured only around the
    // constructor.
    System.setOut(new PrintStream(printed, true));
    HelloLibrary hello;
    try
    {
      hello = new HelloLibrary(new PApplet());
    }
    finally
    {
      System.setOut(out);
    }
    assertEquals("ludo-objexport 1.0.0 by Your Name http://yoururl.com", printed.toString().trim());
    assertEquals("hello library.", hello.sayHello());
    assertEquals("1.0.0", HelloLibrary.version());
    hello.setVariable(2, 3);
    assertEquals(5, hello.getVariable());
  }
}
