package ludo.objexport;

import java.io.File;
import java.io.PrintWriter;

import processing.core.PApplet;
import processing.core.PGraphics;

/**
 * Raw recorder created by name through beginRaw(): writes the triangles that a 3D renderer hands
 * it to an OBJ file, and the materials the sketch names to an MTL file beside it.
 */
public class objExporter extends PGraphics
{
  float scaleFactor = 1;
  boolean invertY = false;
  float zCorrection = 0;
  boolean manualMaterials = false;
  boolean manualObjects = false;

  PrintWriter obj;
  PrintWriter mtl;
  int vertexNumber = 0;

  public void setPath(String newPath)
  {
    // The MTL path cuts the last four characters off this path, so it must end in .obj.
    path = newPath.endsWith(".obj") ? newPath : newPath + ".obj";
  }

  public void beginDraw()
  {
    obj = PApplet.createWriter(new File(path));
  }

  public void endDraw()
  {
    obj.close();
    if (mtl != null)
    {
      mtl.close();
    }
  }

  public boolean is2D()
  {
    return false;
  }

  public boolean is3D()
  {
    return true;
  }

  public boolean displayable()
  {
    return false;
  }

  public void setMaterials(String mode)
  {
    manualMaterials = mode.equals("manual");
    // This writes to obj, so it must follow beginDraw; the mtllib line then heads the OBJ file.
    if (manualMaterials)
    {
      File mtlFile = new File(path.substring(0, path.length() - 4) + ".mtl");
      mtl = PApplet.createWriter(mtlFile);
      obj.println("mtllib " + mtlFile.getName());
    }
  }

  public void setObjects(String mode)
  {
    manualObjects = mode.equals("manual");
  }

  public void setScaleFactor(float scale)
  {
    scaleFactor = scale;
  }

  public void setInvertY(boolean invert)
  {
    invertY = invert;
  }

  public void setZCorrection(float correction)
  {
    zCorrection = correction;
  }

  public void setObject(String name)
  {
    if (manualObjects)
    {
      // Flushing first writes the triangles the sketch's renderer still holds under the previous
      // name.
      parent.g.flush();
      obj.println("o " + name);
    }
  }

  public void setMaterial(String name)
  {
    if (manualMaterials)
    {
      parent.g.flush();
      obj.println("usemtl " + name);
    }
  }

  /**
   * Defines the material in the MTL file, colour and alpha from 0-255 components, and uses it.
   */
  public void setMaterial(String name, int r, int g, int b, int a)
  {
    if (manualMaterials)
    {
      mtl.println("newmtl " + name);
      // OBJ colours run from 0 to 1: 255 becomes 1.0 and alpha 51 becomes d 0.2.
      mtl.println("Kd " + r / 255f + " " + g / 255f + " " + b / 255f);
      mtl.println("d " + a / 255f);
      setMaterial(name);
    }
  }

  public void vertex(float x, float y, float z)
  {
    // only triangles become faces; three vertices in a row make one
    if (shape != TRIANGLES)
    {
      return;
    }
    // With scale 0.01, inverted Y and Z correction 500, (0, 100, -100) gives v 0.0 -1.0 4.0.
    obj.println("v " + x * scaleFactor + " " + (invertY ? -y : y) * scaleFactor + " "
      + (z + zCorrection) * scaleFactor);
    vertexNumber++;
    if (vertexNumber % 3 == 0)
    {
      // OBJ indices start at 1 and run over the whole file: a second object's first face is f 4 5
      // 6.
      obj.println("f " + (vertexNumber - 2) + " " + (vertexNumber - 1) + " " + vertexNumber);
    }
  }

  public void vertex(float x, float y, float z, float u, float v)
  {
    // Texture coordinates are dropped.
    vertex(x, y, z);
  }
}
