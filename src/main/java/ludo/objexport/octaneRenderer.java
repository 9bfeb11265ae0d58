/*
 * Drives an external renderer frame by frame from a Processing sketch. Each frame's geometry is
 * recorded to an OBJ file through beginRaw with objExporter, and a command line built from the
 * stored paths and camera settings then runs the renderer on that file. The registered pre, draw
 * and post hooks share the rendering, starting and running flags. post launches the renderer and
 * advances the frame counter. The next pre blocks until the renderer process has appeared and
 * gone, then begins a new recording, and draw ends that recording after the sketch has drawn.
 */
package ludo.objexport;

import java.io.File;

import processing.core.PApplet;
import processing.core.PVector;

public class octaneRenderer
{
  public objExporter objWriter;	
  PApplet p;
  boolean rendering = false;
  boolean octaneStarting = false;
  boolean octaneRunning = false;
  Process octaneLaunch;

  int framecountSketch = 0;
  int framecount = 0;
  int startframe = 0;
  int frames;
  boolean bwriteObj = false;

  //user settings
  int calculationsPerPixel = 500;
  boolean bOctaneQuietMode = false;
  //Camera Settings
  boolean bsetOctaneCam = false;
  boolean bsetOctaneCamFov = false;
  boolean bsetOctaneCamAperture = false;
  boolean bsetOctaneCamFocaldepth = false;

  /**
   * Index 0 holds the camera position and index 1 the target, both already scaled and Y-flipped
   * like the exported geometry.
   */
  PVector[] octaneCam = new PVector[2];
  float octaneCamAperture = 1;
  float octaneCamFov = 45;
  float octaneCamfocaldepth;
  //Directories
  String octaneExecutableLoctaion =  "C:/OctaneRender/octane.exe";
  String ocsFile;
  String objFileFolder;
  String objFileName = "output";
  String octaneObjName = "output.obj";
  String picOutputFolder;
  String picName = "render";


  /**
   * Constructor for library
   *
   * @param _p A reference to the parent Processing sketch (typically <b>this</b>).
   */
  public octaneRenderer(PApplet _p)
  {
    p = _p;
    this.p.registerPre(this);
    this.p.registerPost(this);
    this.p.registerDraw(this);

    // Default paths are joined with backslashes onto the sketch folder.
    setOCS(this.p.sketchPath + "\\" + "master.ocs");

    setObjFolder(this.p.sketchPath + "\\");

    setPicOutputFolder(this.p.sketchPath + "\\renderings\\");
  }

  public void startRendering(int _frames)
  {
    // enable rendering on sketch
    createFolder(picOutputFolder);
    exportObj();
    rendering = true;
    framecount = 0;
    frames = _frames;
  }
  
  /**
   * Example: startRendering(10, 5) sets framecount to 10 and frames to 15; launches begin once
   * framecountSketch passes 10, and images 10 through 15 are produced before post stops rendering.
   */
  public void startRendering(int _startframe,int _frames)
  {
    // enable rendering on sketch
    createFolder(picOutputFolder);
    exportObj();
    rendering = true;
    startframe = _startframe;
    framecount = startframe;
    frames = _frames+startframe;
  }

  public void setMaterial(String group, int r, int g, int b, int a)
  {
    // objWriter is assigned only in writeObj, so the forwarding setters need exportObj or
    // startRendering to have run first.
    this.objWriter.setMaterial(group, r, g, b, a);
  }

  public void setMaterial(String name)
  {
    this.objWriter.setMaterial(name);
  }

  public void setObject(String name)
  {
    this.objWriter.setObject(name);
  }

  public void setOctaneCam(PVector pos, PVector target)
  {
    bsetOctaneCam = true;
    octaneCam[0] = new PVector();
    octaneCam[0].set(pos);
    octaneCam[1] = new PVector();
    octaneCam[1].set(target);
    // With a scale factor of 0.01 and invertY set, a position (100, 200, 0) becomes (1, -2, 0).
    octaneCam[0].mult(this.objWriter.scaleFactor);
    octaneCam[1].mult(this.objWriter.scaleFactor);
    if (this.objWriter.invertY)
    {
      octaneCam[0].y *= -1;
      octaneCam[1].y *= -1;
    }

    
  }

  public void setOctaneCamFoV(float _fov)
  {
    bsetOctaneCamFov = true;
    octaneCamFov = _fov;
  }

  public void setOctaneCamAperture(float _ap)
  {
    bsetOctaneCamAperture = true;
    octaneCamAperture = _ap;
  }

  public void setOctaneCamFocaldepth(float _fd)
  {
    bsetOctaneCamFocaldepth = true;
    octaneCamfocaldepth = _fd;
  }

  /**
   * Needs setOctaneCam first; for position (0, 0, 3) and target (0, 4, 0) the focal depth is 5.
   */
  public void calculateFocaldepth()
  {
    bsetOctaneCamFocaldepth = true;
    PVector temp1 = new PVector();
    temp1.set(octaneCam[0]);
    temp1.sub(octaneCam[1]);
    octaneCamfocaldepth = temp1.mag();
    
  }
  
  public void exportObj()
  {
    PApplet.println("exporting " + objFileName + ".obj");
    writeObj();
  }

  private void writeObj()
  {

    bwriteObj = true;
    // beginRaw returns a PGraphics, cast here to the exporter class it was asked to create; the
    // recording stays open until draw calls endRaw.
    objWriter = (objExporter)this.p.beginRaw("ludo.objexport.objExporter", objFileFolder + objFileName ); 
    this.objWriter.setMaterials("manual");    
    this.objWriter.setObjects("manual");
    this.objWriter.setScaleFactor(0.01f);
    this.objWriter.setInvertY(true);
    this.objWriter.setZCorrection(500);
  }

  public void setCalculationsPerPixel(int newCpu)
  {
    calculationsPerPixel = newCpu;
  }

  public void setOctaneQuietMode(boolean quiet)
  {
    bOctaneQuietMode = quiet;
  }

  public void setOctaneExecutableLoctaion(String loc)
  {
    octaneExecutableLoctaion = loc;
  }

  public void setPicOutputFolder(String newPath)
  {
    picOutputFolder = newPath;
  }

  public void setObjName(String newName)
  {
    objFileName = newName;
  }

  public void setOCS(String newOcsFile)
  {
    ocsFile = newOcsFile;
  }

  public void setObjFolder(String newObjFolder)
  {
    objFileFolder = newObjFolder;
  }

  public void setOctaneObjName(String newObjName)
  {
    octaneObjName = newObjName;
  }

  public void setPicName(String newPicName)
  {
    picName = newPicName;
  }

  private void runOctane()
  {
    String cmd = createOctaneCommand();
    PApplet.println(cmd);
    octaneLaunch = execute(cmd);
  }

  private String createOctaneCommand()
  {
    String command = octaneExecutableLoctaion;
    command += " -e";
    if (bOctaneQuietMode)
    {
      command += " -q";
    }
    command += " -r " + objFileFolder + objFileName + ".obj";
    command += " -s " + calculationsPerPixel;
    command += " -m " + octaneObjName;
    // The frame number is appended to the picture name, so framecount 12 gives render12.jpg.
    command += " -o " + picOutputFolder + picName + framecount + ".jpg";
    if (bsetOctaneCam)
    {
      command += " --cam-pos-x " + octaneCam[0].x;
      command += " --cam-pos-y " + octaneCam[0].y;
      command += " --cam-pos-z " + octaneCam[0].z;

      command += " --cam-target-x " + octaneCam[1].x;
      command += " --cam-target-y " + octaneCam[1].y;
      command += " --cam-target-z " + octaneCam[1].z;
    }
    if (bsetOctaneCamFov)
    {
      command += " --cam-fov " + octaneCamFov;
    }

    if (bsetOctaneCamAperture)
    {
      command += " --cam-aperture " + octaneCamAperture;
    }

    if (bsetOctaneCamFocaldepth)
    {
      command += " --cam-focaldepth " + octaneCamfocaldepth;
    }

    // The scene file is passed last, after all options.
    command += " " + ocsFile;
    return command;
  }

  public void pre() {
    // Busy-waits on the process list, blocking the sketch thread until octane.exe appears, or
    // until its launch has ended without a poll seeing it (failed, or already done).
    while (rendering && octaneStarting)
    {
      // Sampled before the process-list check, so the wait ends this way only if the launch had
      // already ended and the later check still finds no renderer.
      boolean launchEnded = !octaneLaunch.isAlive();
      if (isOctaneRunning())
      {
        octaneStarting = false;
        octaneRunning = true;
      }
      else if (launchEnded)
      {
        octaneStarting = false;
      }
    }
    // Polls until the renderer leaves the process list, printing on every poll.
    while (rendering && octaneRunning)
    {
      PApplet.println("Octane is rendering frame: " + framecount+ " be patient...");
      if (!isOctaneRunning())
      {
        octaneRunning = false;
      }
    }
    // Starts the next frame's recording only once rendering is past the start frame, matching the
    // condition post uses to launch.
    if(rendering && framecountSketch > startframe)
    {
      writeObj();
    }
  }

  public void post() {
    // Checked before launching, so a frame whose number equals frames is still rendered.
    if (framecount > frames)
    {
      rendering = false;
      PApplet.println("rendering done");
    }

    if (rendering && framecountSketch > startframe)
    {
      // Set before the launch so the next pre waits for the process to appear.
      octaneStarting = true;
      runOctane();
      framecount++;
    }
    // Counts every sketch frame, whether rendering or not.
    framecountSketch++;
  }

  public void draw() {

    
    // The flag makes endRaw run only after a beginRaw, and only once per recording.
    if (bwriteObj)
    {
      PApplet.println("object written");
      p.endRaw();
      bwriteObj = false;
    }
  }

  /**
      Creates a folder at given location.
      @param pathname Path of folder */
  private void createFolder(String pathname)
  {
    File directory = new File(pathname);
    // mkdir creates only the last folder of the path; if it already exists nothing changes.
    directory.mkdir();
  } 

  private boolean isOctaneRunning()
  {
    return VBSUtils.isRunning("octane.exe");
  }

  private static Process execute(String cmdString)
  {
    try
    {
      // Returns the launched Process, whose liveness pre polls while waiting for the renderer to
      // appear.
      return PApplet.open(new String[] { cmdString });
    }
    catch(Exception e) {
      // A launch failure stops the sketch with the error, instead of pre() waiting for Octane.
      throw new RuntimeException("Could not launch Octane: " + cmdString, e);
    }
  }
}
