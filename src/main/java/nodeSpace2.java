/**
 * Animates a cloud of drifting nodes inside a cube and draws one horizontal cross-section of the
 * field they create, with the slice height and colour set by the mouse. setup builds the
 * NodeSpace, fills it with 19 randomly placed nodes and precomputes a 100-entry colour map from a
 * Gradient. Each loop call eases the view rotation and zoom, moves the nodes, draws them, traces
 * the iso-band of the summed potential at the chosen height, and then redraws the same quads flat
 * on the floor as a shadow. renderYSlice must run before renderVertexList, because the shadow
 * reuses the vertex list the slice just filled.
 */
public class nodeSpace2 extends BApplet {

  NodeSpace nodeSpace;
  int NodeCount = 20, spaceUnits = 100, unitOffset = spaceUnits / 2;
  float currScale = 0.01f, maxScale = 3;
  int stepSize = 4;
  float yRotation = 0;
  int[] colourMap;
  BFont font;


	void setup() {
    g.hints[ 2 ] = true;
    size(760, 400);

    nodeSpace = new NodeSpace(spaceUnits, spaceUnits, spaceUnits, NodeCount);
    for (int i = 1; i < NodeCount; i++) {
      nodeSpace.addNode( new Node(random(spaceUnits), random(spaceUnits), random(spaceUnits)) );
    }

    Gradient grad = new Gradient();
    grad.addColor(0, 0x99FFFF);
    grad.addColor((int)(spaceUnits*0.5f), 0x50FF00);
    grad.addColor((int)(spaceUnits*0.75f), 0xFFFF00);
    grad.addColor(spaceUnits, 0xFF6699);
    // Gives one packed RGB value per space unit (100 entries), so any slice height 0..99 can index
    // it directly.
    colourMap = grad.calcGradient(0, spaceUnits);

    font = loadFont("Meta-Bold.vlw.gz");
    textFont(font, 6);
  }


  void loop() {
    background(255);

    translate(width / 2, height / 2, -50);
    // Moves the rotation 10% of the way toward mouseX*0.01 each frame, so the view follows the
    // mouse smoothly instead of jumping.
    yRotation += (mouseX*0.01f - yRotation) * 0.1f;
    rotateX(-radians(45));
    rotateY(yRotation);
    // Zooms in from 0.01 toward 3 by 2.5% of the remaining gap per frame; after the first frame
    // the scale is 0.01 + 2.99*0.025 ≈ 0.085.
    currScale += (maxScale - currScale) * 0.025f;
    scale(currScale);

    lights();
    stroke(255f, 10f);
    fill(255f, 10f);
    box(spaceUnits+2);
    noLights();
    noStroke();

    nodeSpace.updateNodes();
    nodeSpace.showNodes(font, yRotation);
    // With a 400-pixel-high window this maps mouseY 0..399 to 0..99, which is both the slice
    // height in space units and a valid colourMap index.
    int ypos = mouseY/4;
    fill((colourMap[ypos]>>16) & 0xFF, (colourMap[ypos]>>8) & 0xFF, colourMap[ypos] & 0xFF);
	// Curtained cross-section
    nodeSpace.renderYSlice(ypos, stepSize, 2.65f);
	// Black floor shadow of cross-section
	fill(0f, 8	+ ypos/4);
	// Reuses the quads built by renderYSlice but forces every vertex to y = halfHeight, the box
	// face at +50.
	nodeSpace.renderVertexList(nodeSpace.halfHeight);
  }


  class Node {
    float x, y, z;
    float xspeed, yspeed, zspeed;
    String url;
    float potential;

    void init(float X, float Y, float Z) {
      x = X;
      y = Y;
      z = Z;
      xspeed = random(0.5f);
      yspeed = random(1);
      zspeed = random(0.33f);
      potential = random(10, 40);
    }

    /**
     * Speeds are never negative, so coordinates only grow; once any axis passes spaceUnits+40
     * (140) the node respawns up to 50 units outside the low corner with new speeds and strength.
     */
    void update() {
      x += xspeed;
      y += yspeed;
      z += zspeed;
      if (x > spaceUnits+40 || y > spaceUnits+40 || z > spaceUnits+40) {
        init(-random(unitOffset), -random(unitOffset), -random(unitOffset));
      }
    }

    Node(float X, float Y, float Z) {
      init(X, Y, Z);
    }
  }


  class NodeSpace {
    Node[] nodes;
    int numNodes;
    int width, height, depth;
    int halfWidth, halfHeight, halfDepth;
	/**
	 * Fixed room for 4000 vertices, refilled from zero by every renderYSlice call.
	 */
	float[][] vertexList;
	int numVertices;

	void addToVertexList(float x, float y, float z) {
		vertexList[numVertices][0] = x;
		vertexList[numVertices][1] = y;
		vertexList[numVertices++][2] = z;
	}

	/**
	 * Every four consecutive vertices form one quad; the stored y is ignored and the given y is
	 * used instead.
	 */
	void renderVertexList(float y) {
		beginShape(QUADS);
		for (int i = 0; i < numVertices; i++) {
			vertex(vertexList[i][0], y, vertexList[i][2]);
		}
		endShape();
	}

    void addNode(Node n) {
      nodes[numNodes++] = n;
    }

    void updateNodes() {
      for (int i = 0; i < numNodes; i++) {
        nodes[i].update();
      }
    }

    /**
     * Walks diagonals (x+1, z-1 per step) through the slice and marks each run where the potential
     * lies within 0.5 of isoValue (2.15..3.15 for 2.65). Entering a run adds the corners offset by
     * -0.5 and +0.5 on both x and z; leaving adds them in reverse order, so each run becomes one
     * quad about √2 units wide lying across the scan direction.
     */
    void renderYSlice(int ypos, float stepSize, float isoValue) {
      float[] pos = new float[3];
      float o = 0.5f;
      float lo = isoValue - o;
      float hi = isoValue + o;
      float yPos = ypos - halfHeight;
      float hw = halfWidth + o;
      float nhw = halfWidth - o;
      float hd = halfDepth + o;
      float nhd = halfDepth - o;

      numVertices = 0;

	  // Diagonal scans starting on the x = 0 edge
      for (float z = 0; z < depth; z += stepSize) {
        pos[0] = 0;
        pos[1] = ypos;
        pos[2] = z;
        boolean insideIso = false;
        while (pos[0] < width && pos[2] >= 0) {
          float val = calcPotentialAt(pos[0], pos[1], pos[2]);
          if ( val > lo && val < hi ) {
            if (!insideIso) {		// just got inside? add 1st slice vertexes
              addToVertexList(pos[0]-hw, yPos, pos[2]-hd);
              addToVertexList(pos[0]-nhw, yPos, pos[2]-nhd);
              insideIso = true;
            }
          }
          else if (insideIso) {		// just left inside? output end slice vertex
            addToVertexList(pos[0]-nhw, yPos, pos[2]-nhd);
            addToVertexList(pos[0]-hw, yPos, pos[2]-hd);
            insideIso = false;
          }
          pos[0] += 1;
          pos[2] -= 1;
        }
        // Closes a run that is still open where the diagonal exits the square, so vertices stay in
        // groups of four.
        if (insideIso) {
          addToVertexList(pos[0]-nhw, yPos, pos[2]-nhd);
          addToVertexList(pos[0]-hw, yPos, pos[2]-hd);
        }
      }

	  // Diagonal scans starting on the z = depth edge
      for (float x = 0; x < width; x += stepSize) {
        pos[0] = x;
        pos[1] = ypos;
        pos[2] = depth;
        boolean insideIso = false;
        while (pos[0] < width && pos[2] >= 0) {
          float val = calcPotentialAt(pos[0], pos[1], pos[2]);
          if ( val > lo && val < hi ) {
            if (!insideIso) {		// add 1st slice vertexes
              addToVertexList(pos[0]-hw, yPos, pos[2]-hd);
              addToVertexList(pos[0]-nhw, yPos, pos[2]-nhd);
              insideIso = true;
            }
          }
          else if (insideIso) {		// just left inside? output end slice vertex
            addToVertexList(pos[0]-nhw, yPos,  pos[2]-nhd);
            addToVertexList(pos[0]-hw, yPos, pos[2]-hd);
            insideIso = false;
          }
          pos[0] += 1;
          pos[2] -= 1;
        }
        if (insideIso) {
          addToVertexList(pos[0]-nhw, yPos, pos[2]-nhd);
          addToVertexList(pos[0]-hw, yPos, pos[2]-hd);
        }
      }

	  renderVertexList(yPos);
    }

    /**
     * Samples a stepSize grid instead of diagonals and draws one triangle per point in the band,
     * raising its apex by val*4 but never above -halfHeight.
     */
    void renderYSliceAlt(int ypos, float stepSize, float isoValue) {
      float[] pos = new float[3];
      float o = 0.5f;
      float lo = isoValue - o;
      float hi = isoValue + o;
      float yPos = ypos - halfHeight;
      float hw = halfWidth + o;
      float nhw = halfWidth - o;
      float hd = halfDepth + o;
      float nhd = halfDepth - o;

      for (float x = 0; x < width; x += stepSize) {
        for (float z = 0; z < depth; z += stepSize) {
          float val = calcPotentialAt(x, ypos, z);
          if ( val > lo && val < hi ) {
            beginShape(TRIANGLES);
            vertex(x-hw, yPos, z-nhd);
            vertex(x-nhw, yPos, z-hd);
            vertex(x-halfWidth, max(yPos-val*4, -halfHeight), z-halfDepth);
            endShape();
          }
        }
      }
    }    

    /**
     * Sums potential*30 divided by squared distance over all nodes; for example, strength 20 at
     * squared distance 226 adds 600/226 ≈ 2.65. The 0.0001 keeps the divisor non-zero when the
     * point lies exactly on a node.
     */
    float calcPotentialAt(float x, float y, float z) {
      float potential = 0;
      for (int i = 0; i < numNodes; i++) {
        float dx = x - nodes[i].x;
        float dy = y - nodes[i].y;
        float dz = z - nodes[i].z;
        float d = dx * dx + dy * dy + dz * dz + 0.0001f;
        potential += nodes[i].potential * 30 / d;
      }
      return potential;
    }

    /**
     * Only nodes inside the box are drawn, each with three faint axis-parallel guide lines across
     * the whole box and a 1-based label.
     */
    void showNodes(BFont font, float yRotation) {
      float nodeSize = 1.5f;
      for (int i = 0; i < numNodes; i++) {
        if ( nodes[i].x >= 0 && nodes[i].x <= width && 
              nodes[i].y >= 0 && nodes[i].y <= height && 
              nodes[i].z >= 0 && nodes[i].z <= depth ) {
          stroke(0f, 20f);
          line(nodes[i].x-halfWidth, nodes[i].y-halfHeight, -halfDepth, nodes[i].x-halfWidth, nodes[i].y-halfHeight, halfDepth);
          line(-halfWidth, nodes[i].y-halfHeight, nodes[i].z-halfDepth, halfWidth, nodes[i].y-halfHeight, nodes[i].z-halfDepth);
          line(nodes[i].x-halfWidth, -halfHeight, nodes[i].z-halfDepth, nodes[i].x-halfWidth, halfHeight, nodes[i].z-halfDepth);
          noStroke();
          push();
          translate(nodes[i].x-halfWidth, nodes[i].y-halfHeight, nodes[i].z-halfDepth);
          fill(255f, 230f, 0f);
          box(nodeSize);
          fill(0);
          // Undoes the scene's Y rotation so the label faces the viewer about the vertical axis;
          // push/pop keeps this and the translate local to one node.
          rotateY(-yRotation);
          text(i+1, nodeSize, -nodeSize);
          pop();
        }
      }
    }

    NodeSpace(int _width, int _height, int _depth, int _maxNodes) {
      width = _width;
      height = _height;
      depth = _depth;
      halfWidth = width/2;
      halfHeight = height/2;
      halfDepth = depth/2;
      nodes = new Node[_maxNodes];
      numNodes = 0;
	  vertexList = new float[4000][3];
	}
  }


  class Gradient {
    private GradPoint[] gradient;

    private class GradPoint {
      int pos, col;
      GradPoint(int p, int c) {
        pos = p;
        col = c;
      }
    }

    private int numColors = 0;

    /**
     * Keeps stops sorted by position, inserting before the first stop with a larger pos; a
     * repeated pos goes after the existing ones. The array is reallocated on every call.
     */
    public void addColor(int p, int c) {
      if (numColors != 0) {
        int i = 0;
        boolean inserted = false;
        for (; i < numColors; i++) {
          if (p < gradient[i].pos) {
            inserted = true;
            break;
          }
        }
        GradPoint[] newGradient = new GradPoint[++numColors];
        if (inserted) {
          if (i > 0) {
            System.arraycopy(gradient, 0, newGradient, 0, i);
          }
          newGradient[i] = new GradPoint(p, c);
          if (i < numColors-1) {
            System.arraycopy(gradient, i, newGradient, i+1, numColors-i-1);
          }
        }
        else {
          System.arraycopy(gradient, 0, newGradient, 0, numColors-1);
          newGradient[numColors-1] = new GradPoint(p, c);
        }
        gradient = newGradient;
      }
      else {
        gradient = new GradPoint[1];
        gradient[numColors] = new GradPoint(p, c);
        numColors++;
      }
    }

    int mix(int from, int to, float amt) {
      // The result is truncated toward zero, e.g. mix(0x50, 0xFF, 0.4) = 80 + 70 = 150.
      return (int)(from + (to - from)*amt);
    }

    int blend(int rgb1, int rgb2, float amt) {
      // Red is taken by shifting alone, so inputs must have a zero top byte, as every colour added
      // in setup has.
      return mix(rgb1>>16, rgb2>>16, amt)<<16 | mix((rgb1>>8)&0xFF, (rgb2>>8)&0xFF, amt)<<8 | mix(rgb1&0xFF, rgb2&0xFF, amt);
    }

    /**
     * Returns length colours for positions start onward, interpolating between the two stops
     * around each position and holding the last stop's colour past it. With stops at 0, 50, 75 and
     * 100, position 60 uses index 1, width 1/25 and amt 0.4 between 0x50FF00 and 0xFFFF00.
     */
    public int[] calcGradient(int start, int length) {
      int[] colors = new int[length];
      int index = numColors-1;
      int grad = 0;
      int end = start+length;
      if (start > -1) {
        grad = start;
      }
      for (int j = 0; j < numColors; j++) {
        if (gradient[j].pos > grad) {
          index = j-1;
          break;
        }
      }
      float gradWidth = 0;
      if (index < numColors-1) gradWidth = 1 / (float)(gradient[index+1].pos - gradient[index].pos);
      int counter = 0;
      for (; grad < end; grad++) {
        float amt = (grad - gradient[index].pos) * gradWidth;
        // At exactly the next stop amt is 1 and still blends to that stop's colour; one step later
        // (e.g. 51) it moves to the next segment and recomputes amt (1/25).
        if (amt > 1) {
          index++;
          gradWidth = 0;
          if (index < numColors-1) gradWidth = 1 / (float)(gradient[index+1].pos - gradient[index].pos);
          amt = (grad - gradient[index].pos) * gradWidth;
        }
        if (index < numColors-1) {
          colors[counter++] = blend(gradient[index].col, gradient[index+1].col, amt);
        }
        else {
          colors[counter++] = gradient[index].col;
        }
      }
      return colors;
    }
  }
}
