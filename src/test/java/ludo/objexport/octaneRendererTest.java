/*
 * Tests octaneRenderer against a sketch rooted in a temporary folder. One test feeds triangles and
 * lines straight into the renderer's objWriter and compares the OBJ and MTL text line by line. The
 * other two start rendering and call pre(), draw() and post() as frames, once with the stub Octane
 * executable and once with none, and then check that rendering stops, plus the images and the
 * printed command line.
 */
package ludo.objexport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;

public class octaneRendererTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** A sketch in a temporary folder; a plain PGraphics stands in for P3D, which hands on no geometry itself. */
  octaneRenderer sketch()
  {
    PApplet p = new PApplet();
    p.sketchPath = folder.getRoot().getPath();
    p.g = new PGraphics();
    octaneRenderer renderer = new octaneRenderer(p);
    renderer.setObjFolder(p.sketchPath + "/obj/");
    return renderer;
  }

  void triangle(objExporter raw, float... xyz)
  {
    // TRIANGLES must be the current shape, or objExporter.vertex() writes nothing; the nine floats
    // give three vertices, so one face.
    raw.beginShape(PApplet.TRIANGLES);
    raw.fill(0xffff0000);
    for (int i = 0; i < 9; i += 3)
    {
      raw.vertex(xyz[i], xyz[i + 1], xyz[i + 2]);
    }
    raw.endShape();
  }

  /** The sketch's frames: pre(), draw() and post() as Processing calls them, until rendering ends. */
  void runFrames(octaneRenderer renderer)
  {
    // At most ten frames are run, so a renderer that never clears rendering fails the assertions
    // instead of looping.
    for (int frame = 0; frame < 10 && renderer.rendering; frame++)
    {
      renderer.pre();
      renderer.draw();
      renderer.post();
    }
  }

  @Test
  public void exportsObjectsAndMaterialsOfOneFrame()
  {
    octaneRenderer renderer = sketch();
    renderer.exportObj();
    renderer.setObject("box");
    renderer.setMaterial("red", 255, 0, 0, 51);
    triangle(renderer.objWriter, 0, 0, 0, 100, 0, 0, 0, 100, -100);
    // P3D hands strokes on as lines: they make no vertices or faces
    renderer.objWriter.beginShape(PApplet.LINES);
    renderer.objWriter.vertex(0, 0, 0);
    renderer.objWriter.vertex(100, 100, 100);
    renderer.objWriter.endShape();
    renderer.setObject("lid");
    renderer.setMaterial("red");
    triangle(renderer.objWriter, 0, 0, 100, 200, 0, 100, 0, 200, 100);
    renderer.draw();

    // Coordinates are scaled by 0.01, Y is negated and Z gets 500 added first: for example (0,
    // 100, -100) becomes 0.0 -1.0 4.0. Face indices continue at 4 5 6 across objects because the
    // vertex count is never reset.
    assertArrayEquals(new String[] {"mtllib output.mtl", "o box", "usemtl red",
      "v 0.0 -0.0 5.0", "v 1.0 -0.0 5.0", "v 0.0 -1.0 4.0", "f 1 2 3", "o lid", "usemtl red",
      "v 0.0 -0.0 6.0", "v 2.0 -0.0 6.0", "v 0.0 -2.0 6.0", "f 4 5 6"},
      PApplet.loadStrings(new File(folder.getRoot(), "obj/output.obj")));
    // Only setMaterial with components writes to the MTL file, so reusing red adds no second
    // newmtl; alpha 51 / 255 gives d 0.2.
    assertArrayEquals(new String[] {"newmtl red", "Kd 1.0 0.0 0.0", "d 0.2"},
      PApplet.loadStrings(new File(folder.getRoot(), "obj/output.mtl")));
  }

  @Test(timeout = 60000)
  public void rendersEachFrameWithOctane()
  {
    octaneRenderer renderer = sketch();
    String dir = folder.getRoot().getPath();
    renderer.setOctaneExecutableLoctaion(new File("stubs/octane.exe").getAbsolutePath());
    renderer.setPicOutputFolder(dir + "/renderings/");
    renderer.setOCS(dir + "/master.ocs");
    renderer.setOctaneQuietMode(true);
    renderer.setCalculationsPerPixel(200);
    // The launch command is only observable on standard output, so it is captured here and
    // restored in the finally block even if rendering throws.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try
    {
      renderer.startRendering(1);
      renderer.setOctaneCam(new PVector(0, 100, 300), new PVector(0, 100, 0));
      renderer.calculateFocaldepth();
      runFrames(renderer);
    }
    finally
    {
      System.setOut(out);
    }
    assertFalse(renderer.rendering);
    assertTrue(new File(dir, "renderings/render0.jpg").exists());
    assertTrue(new File(dir, "renderings/render1.jpg").exists());
    // The printed text doubles as the failure message; the camera at (0, 100, 300) looking at (0,
    // 100, 0) gives Y -1.0, Z 3.0 and a focal depth of 3.0, their distance of 300 scaled.
    assertTrue(printed.toString(), printed.toString().contains(" -e -q -r " + dir + "/obj/output.obj -s 200 -m output.obj -o "
      + dir + "/renderings/render1.jpg --cam-pos-x 0.0 --cam-pos-y -1.0 --cam-pos-z 3.0"
      + " --cam-target-x 0.0 --cam-target-y -1.0 --cam-target-z 0.0 --cam-focaldepth 3.0 " + dir + "/master.ocs"));
  }

  @Test(timeout = 60000)
  public void goesOnWhenOctaneEndsBeforeItIsSeenRunning()
  {
    octaneRenderer renderer = sketch();
    String dir = folder.getRoot().getPath();
    // no octane.exe there: its launch ends at once, before any poll can see it running
    renderer.setOctaneExecutableLoctaion(dir + "/octane.exe");
    renderer.setPicOutputFolder(dir + "/renderings/");
    renderer.startRendering(1);
    runFrames(renderer);
    // Rendering still has to end within the ten frames, although Octane is never seen running.
    assertFalse(renderer.rendering);
  }
}
