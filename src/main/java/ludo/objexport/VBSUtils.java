package ludo.objexport;

import java.io.File;

import processing.core.PApplet;

/**
 * Asks Windows through VBScript whether a process runs: a script, written once, queries WMI for the
 * Win32_Process entries with the Name given as its argument and echoes how many there are.
 */
public class VBSUtils
{
  static File script;

  static boolean isRunning(String process)
  {
    try
    {
      // The script is written once per run and reused for every query.
      if (script == null)
      {
        script = File.createTempFile("isrunning", ".vbs");
        script.deleteOnExit();
        PApplet.saveStrings(script, new String[] {
          "Set procs = GetObject(\"winmgmts:\\\\.\\root\\cimv2\").ExecQuery(\"SELECT * FROM Win32_Process WHERE Name = '\" & WScript.Arguments(0) & \"'\")",
          "WScript.Echo procs.Count"
        });
      }
      Process cscript = Runtime.getRuntime().exec(new String[] { "cscript", "//NoLogo", script.getPath(), process });
      String count = PApplet.createReader(cscript.getInputStream()).readLine();
      cscript.waitFor();
      return Integer.parseInt(count.trim()) > 0;
    }
    catch (Exception e)
    {
      // Any failure, such as a missing cscript or output that is no number, reads as not running.
      return false;
    }
  }
}
