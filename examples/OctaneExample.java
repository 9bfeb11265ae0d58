import ludo.objexport.octaneRenderer;
import processing.core.PApplet;
import processing.core.PVector;

/**
 * Example sketch: a box and a ball, each its own object and material, moving a little each frame;
 * every frame is written to obj/output.obj and rendered by Octane into renderings/.
 */
public class OctaneExample extends PApplet
{
  octaneRenderer octane;
  int frames = 3;

  public void setup()
  {
    size(640, 360, P3D);
    octane = new octaneRenderer(this);
    octane.setOctaneExecutableLoctaion(sketchPath("stubs/octane.exe"));
    octane.setObjFolder(sketchPath + "/obj/");
    octane.setPicOutputFolder(sketchPath + "/renderings/");
    octane.setOCS(sketchPath + "/master.ocs");
    octane.startRendering(frames);
    // the sketch's own camera: the eye sits at 0 before the Z correction of 500
    octane.setOctaneCam(new PVector(0, 0, 500), new PVector(0, 0, 0));
    // Must follow setOctaneCam: the focal depth is taken from that eye and target.
    octane.calculateFocaldepth();
  }

  public void draw()
  {
    // Octane renders frames 2 to frames + 2; pre() of the next frame waits for the last render
    if (frameCount > frames + 2)
    {
      exit();
    }
    background(0);
    lights();
    noStroke();
    translate(width / 2, height / 2);

    // Each name holds for the triangles drawn after it, so set object and material before drawing.
    octane.setObject("box");
    octane.setMaterial("red", 255, 0, 0, 255);
    // The fill colours only the screen; Octane takes the colour from the material.
    fill(255, 0, 0);
    pushMatrix();
    translate(-100, 0, 0);
    rotateY(frameCount * 0.2f);
    box(80);
    popMatrix();

    octane.setObject("ball");
    octane.setMaterial("blue", 0, 0, 255, 255);
    fill(0, 0, 255);
    // Left unpopped because it is the last shape; the ball drops 10 pixels a frame.
    translate(100, 10 * frameCount, 0);
    sphere(50);
  }

  public static void main(String[] args)
  {
    PApplet.runSketch(new String[] {"OctaneExample"}, new OctaneExample());
  }
}
