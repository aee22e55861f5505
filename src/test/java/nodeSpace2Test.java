/*
 * Runs the nodeSpace2 sketch in a real Processing window for FRAMES frames with the mouse held at
 * one point, then checks what it drew; other tests build fresh instances to check Gradient,
 * NodeSpace and Node on their own. The anonymous subclass's loop() records node positions from the
 * first and last frames, copies the cross-section's vertices, and counts pixels in the slice
 * colour, the node yellow and dark tones. run() blocks on the latch that the last frame releases,
 * so every test reads these static fields only after drawing has stopped.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import processing.core.PApplet;
import processing.core.PConstants;

// What the sketch does, as BApplet runs it in a real window; then the rules it rests on.
class nodeSpace2Test {
  /**
   * MOUSE_Y / 4 is 70, which selects the colour map entry and puts the slice at height 70 - 50 =
   * 20.
   */
  static final int FRAMES = 60, MOUSE_X = 300, MOUSE_Y = 280;
  static final CountDownLatch done = new CountDownLatch(1);
  /**
   * 19 slots, matching the node count asserted in the first test.
   */
  static float[] firstX = new float[19], lastX = new float[19];
  static float[][] slice;
  static int sliceColoured, nodeYellow, labelDark, shapeKind;

  static final nodeSpace2 sketch = new nodeSpace2() {
    int frame;

    // Keeps the kind of the most recent shape begun, so the slice test can check it drew quads.
    public void beginShape(int kind) {
      shapeKind = kind;
      super.beginShape(kind);
    }

    void loop() {
      // Set after the host has copied the real mouse into these fields and before the sketch runs,
      // so every frame sees the same point.
      mouseX = MOUSE_X;
      mouseY = MOUSE_Y;
      super.loop();
      // Frame 1 fills firstX; every later frame overwrites lastX, which ends holding frame FRAMES.
      float[] x = ++frame == 1 ? firstX : lastX;
      for (int i = 0; i < x.length; i++) x[i] = nodeSpace.nodes[i].x;
      if (frame < FRAMES) return;
      slice = Arrays.copyOf(nodeSpace.vertexList, nodeSpace.numVertices);
      // Colour map entries carry no alpha, while pixels are opaque, so the alpha byte is set
      // before comparing.
      int sliceColour = 0xFF000000 | colourMap[MOUSE_Y / 4];
      applet.loadPixels();
      for (int p : applet.pixels) {
        if (p == sliceColour) sliceColoured++;
        if (p == 0xFFFFE600) nodeYellow++;
        // Each channel is below 64.
        if ((p & 0xC0C0C0) == 0) labelDark++;
      }
      // Stops further frames so the captured values stay put, then releases run().
      applet.noLoop();
      done.countDown();
    }
  };

  @BeforeAll
  static void run() throws InterruptedException {
    // A fixed seed makes the random node layout the same on every run.
    sketch.applet.randomSeed(3);
    PApplet.runSketch(new String[] { "nodeSpace2" }, sketch.applet);
    assertTrue(done.await(60, TimeUnit.SECONDS), "the sketch drew no frames");
  }

  @Test
  void startOpensTheWindowWithNodesColourMapAndFont() {
    assertEquals(760, sketch.applet.width);
    assertEquals(400, sketch.applet.height);
    assertEquals(19, sketch.nodeSpace.numNodes);
    assertEquals(100, sketch.colourMap.length);
    assertSame(sketch.font.font, sketch.applet.g.textFont);
    assertEquals(6, sketch.applet.g.textSize);
  }

  @Test
  void animationMovesNodesZoomsInAndTurnsWithMouseX() {
    for (int i = 0; i < firstX.length; i++) assertNotEquals(firstX[i], lastX[i]);
    // An ease from 0.01 towards 3 that closes 2.5% of the gap per frame: after 60 frames about 3 -
    // 2.99 * 0.219 = 2.345.
    assertEquals(3 - 2.99 * Math.pow(0.975, FRAMES), sketch.currScale, 0.001);
    assertEquals(MOUSE_X * 0.01 * (1 - Math.pow(0.9, FRAMES)), sketch.yRotation, 0.001);
  }

  @Test
  void nodesAreDrawnAsYellowBoxesWithNumbers() {
    assertTrue(nodeYellow > 0, "no yellow node box on screen");
    assertTrue(labelDark > 0, "no dark label on screen");
  }

  @Test
  void crossSectionLiesAtTheMouseHeightInTheColourMapsColour() {
    assertTrue(slice.length > 0 && slice.length % 4 == 0, slice.length + " vertices");
    assertEquals(PConstants.QUADS, shapeKind);
    for (float[] v : slice) assertEquals(MOUSE_Y / 4 - 50, v[1]);
    assertTrue(sliceColoured > 0, "no pixel of the slice's colour");
  }

  @Test
  void colourMapRunsThroughTheGradientsStops() {
    assertEquals(0x99FFFF, sketch.colourMap[0]);
    assertEquals(0x50FF00, sketch.colourMap[50]);
    assertEquals(0xFFFF00, sketch.colourMap[75]);
  }

  @Test
  void gradientOrdersStopsAddedOutOfOrderAndBlendsBetweenThem() {
    // Gradient is an inner class, so it needs an enclosing sketch instance.
    nodeSpace2.Gradient grad = new nodeSpace2().new Gradient();
    grad.addColor(8, 0x0000FF);
    grad.addColor(0, 0xFF0000);
    grad.addColor(4, 0x00FF00);
    // Entry 1 lies a quarter of the way from red to green: red 0xFF * 3/4 = 0xBF, green 0xFF / 4 =
    // 0x3F.
    assertArrayEquals(new int[] { 0xFF0000, 0xBF3F00, 0x7F7F00, 0x3FBF00, 0x00FF00, 0x00BF3F, 0x007F7F, 0x003FBF, 0x0000FF },
        grad.calcGradient(0, 9));
  }

  @Test
  void potentialOfOneNodeFallsWithTheSquareOfItsDistance() {
    nodeSpace2 s = new nodeSpace2();
    nodeSpace2.NodeSpace space = s.new NodeSpace(100, 100, 100, 1);
    nodeSpace2.Node node = s.new Node(0, 0, 0);
    node.potential = 20;
    space.addNode(node);
    // At (3, 4, 0) the squared distance is 25, so 20 * 30 / 25 = 24.
    assertEquals(20 * 30 / 25f, space.calcPotentialAt(3, 4, 0), 0.001f);
  }

  @Test
  void nodePastTheSpaceRestartsAtNegativeCoordinates() {
    nodeSpace2.Node inside = new nodeSpace2().new Node(100, 100, 100);
    inside.update();
    assertTrue(inside.x >= 100 && inside.y >= 100 && inside.z >= 100);
    nodeSpace2.Node past = new nodeSpace2().new Node(50, 141, 50);
    past.update();
    assertTrue(past.x <= 0 && past.y <= 0 && past.z <= 0, past.x + " " + past.y + " " + past.z);
  }

  @Test
  void sliceAroundOneNodeRunsFromWhereItsPotentialEntersTheIsoBandToWhereItLeaves() {
    nodeSpace2 s = new nodeSpace2();
    // Emptied so the slice can be computed without a window to draw into.
    nodeSpace2.NodeSpace space = s.new NodeSpace(100, 100, 100, 1) {
      void renderVertexList(float y) {
      }
    };
    nodeSpace2.Node node = s.new Node(50, 60, 50);
    node.potential = 30;
    space.addNode(node);
    space.renderYSlice(60, 4, 2.65f);
    assertTrue(space.numVertices > 0 && space.numVertices % 4 == 0);
    for (int q = 0; q < space.numVertices; q += 4) {
      // The node's height 60 less 50.
      assertEquals(10, space.vertexList[q][1]);
      assertTrue(inBand(space.vertexList[q], 0) && !inBand(space.vertexList[q], 1), "quad starts off the band's edge");
      assertTrue(!inBand(space.vertexList[q + 3], 0) && inBand(space.vertexList[q + 3], 1), "quad ends off the band's edge");
    }
  }

  // whether 30 * 30 / d^2 lies within 2.65 +/- 0.5 at the scan's sample, or the sample stepsBack along its diagonal,
  // d being the distance to the node at (50, 50)
  static boolean inBand(float[] vertex, int stepsBack) {
    // Adds 50.5 to recover the sample's centre in space coordinates, then takes the node's 50
    // away.
    float dx = vertex[0] + 50.5f - stepsBack - 50, dz = vertex[2] + 50.5f + stepsBack - 50;
    float d2 = dx * dx + dz * dz;
    // 900 / d^2 between 2.15 and 3.15 means d^2 between about 285.7 and 418.6.
    return d2 > 900 / 3.15f && d2 < 900 / 2.15f;
  }
}
