// Stand-in for BApplet, the host class of the Processing alpha that nodeSpace2 was written for,
// with BFont and BGraphics beside it. The alpha is served by no registry: this owns a
// processing.core.PApplet (org.processing:core) and hands each call the sketch makes on to it,
// with the alpha's meaning where the two differ; the sketch takes Processing's constants from it, as
// the alpha's sketches took theirs. Only the members that nodeSpace2 calls are here.
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PFont;

public class BApplet implements PConstants {
  public BGraphics g = new BGraphics();
  public int width, height, mouseX, mouseY;
  BFont pendingFont;
  int pendingSize;

  public final PApplet applet = new PApplet() {
    public void settings() {
      BApplet.this.setup();  // the sketch's setup() calls size() first and draws nothing
    }

    public void setup() {
      hint(DISABLE_DEPTH_MASK);  // the alpha blended translucent fills without writing depth
      if (pendingFont != null) textFont(pendingFont.font, pendingSize);
    }

    public void draw() {
      BApplet.this.mouseX = mouseX;
      BApplet.this.mouseY = mouseY;
      BApplet.this.loop();
    }
  };

  public static void main(String[] args) throws ReflectiveOperationException {
    BApplet sketch = (BApplet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
    PApplet.runSketch(new String[] { args[0] }, sketch.applet);
  }

  void setup() {
  }

  void loop() {
  }

  public void size(int width, int height) {
    this.width = width;
    this.height = height;
    applet.size(width, height, P3D);
  }

  public float random(float high) {
    return applet.random(high);
  }

  public float random(float low, float high) {
    return applet.random(low, high);
  }

  public float radians(float degrees) {
    return PApplet.radians(degrees);
  }

  public float max(float a, float b) {
    return PApplet.max(a, b);
  }

  // Processing 4's loadFont() takes only .vlw names; createInput() un-gzips .gz ones
  public BFont loadFont(String name) {
    try (InputStream input = applet.createInput(name)) {
      return new BFont(new PFont(input));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  // before the window is up, the font waits for it
  public void textFont(BFont font, int size) {
    pendingFont = font;
    pendingSize = size;
    if (applet.g != null) applet.textFont(font.font, size);
  }

  public void background(float gray) {
    applet.background(gray);
  }

  public void translate(float x, float y, float z) {
    applet.translate(x, y, z);
  }

  public void rotateX(float angle) {
    applet.rotateX(angle);
  }

  public void rotateY(float angle) {
    applet.rotateY(angle);
  }

  public void scale(float s) {
    applet.scale(s);
  }

  public void lights() {
    applet.lights();
  }

  public void noLights() {
    applet.noLights();
  }

  public void stroke(float gray, float alpha) {
    applet.stroke(gray, alpha);
  }

  public void noStroke() {
    applet.noStroke();
  }

  public void fill(float gray) {
    applet.fill(gray);
  }

  public void fill(float gray, float alpha) {
    applet.fill(gray, alpha);
  }

  public void fill(float r, float g, float b) {
    applet.fill(r, g, b);
  }

  public void box(float size) {
    applet.box(size);
  }

  public void line(float x1, float y1, float z1, float x2, float y2, float z2) {
    applet.line(x1, y1, z1, x2, y2, z2);
  }

  // the alpha's push() and pop() kept the matrix only
  public void push() {
    applet.pushMatrix();
  }

  public void pop() {
    applet.popMatrix();
  }

  public void text(int num, float x, float y) {
    applet.text(num, x, y);
  }

  public void beginShape(int kind) {
    applet.beginShape(kind);
  }

  public void vertex(float x, float y, float z) {
    applet.vertex(x, y, z);
  }

  public void endShape() {
    applet.endShape();
  }
}

// Stand-in for the alpha's font type: holds the Processing 4 font it was read into.
class BFont {
  final PFont font;

  BFont(PFont font) {
    this.font = font;
  }
}

// Stand-in for the alpha's graphics object g: only its hints remain. The alpha had five;
// hint 2 (NEW_GRAPHICS) chose between its own engines and means nothing to Processing 4.
class BGraphics {
  public boolean[] hints = new boolean[5];
}
