/*
 * Holds one map layer in a role chosen by the constructor: tile map, collision contours or placed
 * objects. Collision contours are polylines in fixed point with 10 fractional bits and one normal
 * per edge. checkCollision and resolveCollision test them against a moving box, and
 * resolveCollision pushes the end position out along edge normals. Tile data is stored either as
 * one bank and tile byte per cell or as runs, and draw walks only the tiles under the engine's
 * view. Object data creates entities and sizes them from their sprite's first type-0 frame.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class MapLayer
{
  protected boolean enabled;
  /**
   * Role of the layer: 0 from the no-argument constructor, 1 tiles, 2 objects, 3 collision; draw
   * renders only mode 1.
   */
  protected int mode;
  /**
   * Number of collision contours read into segments.
   */
  private byte objectCount = 0;

  private Contour[] segments = null;
  /**
   * Entity kind this object layer owns; -1 unless set by the byte constructor.
   */
  private byte layerKind = -1;

  /**
   * Objects actually created by readObjects, excluding entries with a negative kind.
   */
  private int count = 0;
  /**
   * Map size in tiles; tileWidth and tileHeight are the per-tile step used when drawing.
   */
  private int width = 0;
  private int height = 0;
  private int tileWidth = 0;
  private int tileHeight = 0;

  /**
   * Number of cells when uncompressed, otherwise the number of runs; it sizes the index arrays.
   */
  private int runCount = 0;

  /**
   * Per-cell or per-run tile and bank numbers; -1 in either marks an empty tile.
   */
  private byte[] tileIndices = null;
  private byte[] bankIndices = null;
  
  private short[] runLengths = null;

  /**
   * Run cursor set by seekRun and advanced by the run-length drawing loops, shared across calls.
   */
  private int runIndex = 0;
  private int runRemaining = 0;

  /**
   * 0 means one entry per cell; otherwise entries are runs with lengths.
   */
  private byte compression = 0;

  public MapLayer() {
    this.mode = 0;
    this.enabled = true;
  }

  public final boolean isEnabled() {
    return this.enabled;
  }

  public final void setEnabled(boolean flag) {
    this.enabled = flag;
  }

  /**
   * Collision layer: reads contours, then sets the shared margin from the engine's tile width,
   * e.g. width 16 gives (16*16 << 10) >> 1 = 131072, which is 128.0 in fixed point.
   */
  public MapLayer(final DataInputStream dis, final int levelId) {
    this.enabled = true;
    this.mode    = 3;
    this.readCollision(dis);
    margin = 16 * Engine.tileWidth << 10 >> 1;
  }
 
  /**
   * True when the point lies outside the box grown by margin on every side; all values are fixed
   * point.
   */
  private static boolean isOutside(int[] points,int xmin,int xmax,int ymin,int ymax){
    return  (points[0] < xmin - margin || points[0] > xmax + margin || points[1] < ymin - margin || points[1] > ymax + margin);
  }

  /**
   * Returns 1 at the first contour edge that Engine.segmentHitsBox reports against the moving box,
   * else 0; a closed contour also tests its closing edge from the last point back to the first.
   */
  public final int checkCollision(int[] start, int[] end,int[] dim) {
    Contour contour = null;
    for (int contourIndex = 0; contourIndex < this.objectCount; contourIndex++) {
      contour = this.segments[contourIndex];
      for (int i = 1; i < contour.pointCount; i++) {
        if (Engine.segmentHitsBox(contour.points[i - 1], contour.points[i], start, end,dim)) {
          return 1;
        }
      }
      if (contour.closed && Engine.segmentHitsBox(contour.points[contour.pointCount - 1], contour.points[0], start, end, dim)) {
        return 1;
      }
    }
    return 0;
  }

  /**
   * Finds the first edge near the query box that Engine.sweepSegment reports hit and pushes
   * queryPosition out along its normal. It then retries the two neighbouring edges so a push into
   * an adjacent edge is also resolved. Returns 1 when only that edge pushed, 2 when a neighbour
   * also pushed, and 0 when nothing hit; at most one edge and its neighbours are resolved per
   * call.
   */
  public final int resolveCollision(final int[] point, final int[] queryPosition, final int[] dim, final int[] hitInfo) {
    Contour contour = null;
    int[] array3 = null;
    int[] array4 = null;
    for (int i = 0; i < this.objectCount; i++) {
      contour = this.segments[i];
      int j;
      // normals[j - 1] belongs to the edge from point j - 1 to point j; dim gives min x, min y,
      // max x and max y offsets from queryPosition.
      for (j = 1; j < contour.pointCount; j++) {
        /* skip edges far from the query box */
        if(!MapLayer.isOutside(contour.points[j-1],queryPosition[0] + dim[0], queryPosition[0] + dim[2], queryPosition[1] + dim[1], queryPosition[1] + dim[3])
        || !MapLayer.isOutside(contour.points[j]  ,queryPosition[0] + dim[0], queryPosition[0] + dim[2], queryPosition[1] + dim[1], queryPosition[1] + dim[3])){
          array3 = contour.normals[j - 1];
          if (Engine.sweepSegment(contour.points[j - 1], contour.points[j], point, queryPosition, dim, hitInfo, array3)) {
            MapLayer.applyPush(point, queryPosition, array3, hitInfo[0]);
            int testedPoints = 1;
            // The previous edge runs from j - 2 to j - 1, or, for the first edge of a closed
            // contour, is the closing edge from the last point.
            if (j > 1) {
              array3 = contour.normals[j - 2];
              if (Engine.sweepSegment(contour.points[j - 2], contour.points[j - 1], point, queryPosition, dim, hitInfo,array3)) {
                MapLayer.applyPush(point, queryPosition, array3, hitInfo[0]);
                testedPoints = 2;
              }
            } else if (contour.closed) {
              array3 = contour.normals[contour.pointCount - 1];
              if (Engine.sweepSegment(contour.points[contour.pointCount - 1], contour.points[j - 1], point, queryPosition, dim, hitInfo,array3)) {
                MapLayer.applyPush(point, queryPosition, array3, hitInfo[0]);
                testedPoints = 2;
              }
            }
            // The next edge runs from j to j + 1, or, for the last open edge of a closed contour,
            // is the closing edge back to point 0, whose normal is stored at index j.
            if (j < contour.pointCount - 1) {
              array4 = contour.normals[j];
              if (Engine.sweepSegment(contour.points[j], contour.points[j + 1], point, queryPosition, dim, hitInfo,array4)) {
                MapLayer.applyPush(point, queryPosition, array4, hitInfo[0]);
                testedPoints = 2;
              }
            }
            else if (contour.closed) {
              array4 = contour.normals[j];
              if (Engine.sweepSegment(contour.points[j], contour.points[0], point, queryPosition, dim, hitInfo,array4)) {
                MapLayer.applyPush(point, queryPosition, array4, hitInfo[0]);
                testedPoints = 2;
              }
            }
            return testedPoints;
          }
        }
      }
      /* Test the last edge (for closed contours) */
      if (contour.closed && (!MapLayer.isOutside(contour.points[j - 1],queryPosition[0] + dim[0], queryPosition[0] + dim[2], queryPosition[1] + dim[1], queryPosition[1] + dim[3])
      || !MapLayer.isOutside(contour.points[0]  ,queryPosition[0] + dim[0], queryPosition[0] + dim[2], queryPosition[1] + dim[1], queryPosition[1] + dim[3]))){
        
        // Here j equals pointCount, so j - 1 is the last point and normals[j - 1] is the closing
        // edge's normal; its neighbours are the last open edge and the edge from point 0 to 1.
        array3 = contour.normals[j - 1];        
        if (Engine.sweepSegment(contour.points[j - 1], contour.points[0], point, queryPosition, dim, hitInfo, array3)) {
          MapLayer.applyPush(point, queryPosition, array3, hitInfo[0]);
          int testedPoints = 1;
          array3 = contour.normals[j - 2];
          if (Engine.sweepSegment(contour.points[j - 2], contour.points[j - 1], point, queryPosition, dim, hitInfo,array3)) {
            MapLayer.applyPush(point, queryPosition, array3, hitInfo[0]);
            testedPoints = 2;
          }
          array3 = contour.normals[0];
          if (Engine.sweepSegment(contour.points[0], contour.points[1], point, queryPosition, dim, hitInfo,array3)) {
            MapLayer.applyPush(point, queryPosition, array3, hitInfo[0]);
            testedPoints = 2;
          }
          return testedPoints;
        }
      }
    }
    return 0;
  }

  /**
   * Moves end along the normal by the projection of the offset from end to the point at fraction
   * alpha along start to end. alpha is in 1/1024 units and is first reduced by 128, an eighth, so
   * the reference point lies before the reported hit; e.g. 640 becomes 512, the midpoint.
   */
  private static void applyPush(int[] start, int[] end, int[] normal, int alpha) {
    alpha -= 128;   
    final int[] temp = new int[2];
    temp[0] = start[0] + ((end[0] - start[0]) * alpha >> 10) - end[0];
    temp[1] = start[1] + ((end[1] - start[1]) * alpha >> 10) - end[1];
    final int proj = Engine.dot(temp,normal);
    end[0] += normal[0] * proj >> 10;
    end[1] += normal[1] * proj >> 10;
  }

  /**
   * Reads a byte contour count, then for each contour an int point count, a closed flag and short
   * x, y pairs shifted into fixed point. Each edge normal is (-dy, dx) before Engine.normalize,
   * e.g. an edge from (0,0) to (5,0) gives (0, 5120).
   */
  private void readCollision(final DataInputStream dis) {
    try {
      this.objectCount = dis.readByte();
      this.segments = new Contour[this.objectCount];
      Contour contour = null;
      for (int objectIndex = 0; objectIndex < this.objectCount; objectIndex++) {
        final int segmentCount = dis.readInt();
        final boolean closed = dis.readBoolean();
        contour = new Contour(segmentCount, closed);
        for (int vertexIndex = 0; vertexIndex < contour.pointCount; vertexIndex++) {
          contour.points[vertexIndex][0] = dis.readShort() << 10;
          contour.points[vertexIndex][1] = dis.readShort() << 10;
          if (vertexIndex > 0) {
            contour.normals[vertexIndex - 1] = new int[] { 0, 0 };
            contour.normals[vertexIndex - 1][0] = -(contour.points[vertexIndex][1] - contour.points[vertexIndex - 1][1]);
            contour.normals[vertexIndex - 1][1] = contour.points[vertexIndex][0] - contour.points[vertexIndex - 1][0];
            Engine.normalize(contour.normals[vertexIndex - 1], contour.normals[vertexIndex - 1]);
          }
        }
        // A closed contour also stores the normal of its closing edge, from the last point back to
        // point 0, at the last index.
        if (closed) {
          contour.normals[contour.pointCount - 1] = new int[] { 0, 0 };
          contour.normals[contour.pointCount - 1][0] = -(contour.points[0][1] - contour.points[contour.pointCount - 1][1]);
          contour.normals[contour.pointCount - 1][1] = contour.points[0][0] - contour.points[contour.pointCount - 1][0];
          Engine.normalize(contour.normals[contour.pointCount - 1], contour.normals[contour.pointCount - 1]);
        }
        this.segments[objectIndex] = contour;
      }
    }
    catch (IOException ioexception) {
      return;
    }
  }

  /**
   * Object layer for entities of the given kind; no data is read here.
   */
  public MapLayer(final byte kind) {
    this.layerKind = kind;
    this.mode = 2;
    this.enabled = true;
  }

  /**
   * Shows or hides each registered entity whose kind matches layerKind, then records the flag.
   */
  public final void setEnabledForLayer(final boolean flag) {
    /* apply the flag to every entity on this layer */
    for (int i = 0; i < Entity.getCount(); i++) {
      Entity entity = null;
      if ((entity = Entity.getEntity(i)).getKind() == this.layerKind) {
        entity.setVisible(flag);
      }
    }
    this.enabled = flag;
  }

  /**
   * Each record is short x, short y (shifted to fixed point), an int kind and a byte flag; records
   * with a negative kind create nothing. The animator is reused for every object.
   */
  public final void readObjects(final DataInputStream dis) {
    try {
      final FrameAnimator animator = new FrameAnimator();
      final int total = dis.readInt();
      this.count = total;
      short objectType  = -1;
      short sequence = -1;
      short variant  = -1;
      for (int objectIndex = 0; objectIndex < total; objectIndex++) {
        final int posX = dis.readShort() << 10;
        final int posY = dis.readShort() << 10;
        final int objectKind = dis.readInt();
        final byte objectFlag = dis.readByte();
        if (objectKind > -1) {
          final Entity entity = Entity.allocate(objectKind, posX, posY, this.layerKind, objectFlag);
          // Reset for each object so values found for an earlier object are never reused.
          objectType = -1;
          sequence = -1;
          variant = -1;
          /* load bounding box from entity definition */
          final int spriteIndex = Engine.getSpriteIndex(objectKind);
          final int frameStart = Engine.getFirstFrame(spriteIndex);
          final int frameEnd   = (spriteIndex < Engine.getSpriteCount() - 1) ? Engine.getFirstFrame(spriteIndex + 1) : Engine.getFrameCount();
          for (int frameIdx = frameStart; frameIdx < frameEnd; frameIdx++) {
            if (Engine.getFrameType(frameIdx) == 0) {
              final int animStart = Engine.getFirstAction(frameIdx);
              // A frame's actions end at the next frame's first action; when animStart is not
              // below the action count, the range is empty.
              final int animEnd   = (animStart < Engine.getActionCount()) ? Engine.getFirstAction(frameIdx + 1) : animStart;
              for (int actionIndex = animStart; actionIndex < animEnd; actionIndex++) {
                final int animActionType;
                // Action 8 supplies the sequence, and action 19 the type and variant, read from
                // actionData at the action's offset.
                if ((animActionType = Engine.getActionType(actionIndex)) == 8) {
                  sequence = Engine.actionData[Engine.getActionOffset(actionIndex)];
                }
                else if (animActionType == 19) {
                  objectType  = Engine.actionData[Engine.getActionOffset(actionIndex)];
                  variant  = Engine.actionData[Engine.getActionOffset(actionIndex) + 1];
                }
              }
              // Only the first type-0 frame is scanned.
              break;
            }
          }
          // The size is set only when all three values were found; otherwise the entity keeps its
          // defaults.
          if (sequence != -1 && objectType != -1 && variant != -1) {
            animator.setType(objectType, variant);
            animator.setSequence(sequence);
            animator.computeBounds();
            // Each half size is the larger magnitude of a bound pair, e.g. bounds -12 and 20 give
            // 20.
            entity.halfWidth = (short)Math.max(Math.abs(animator.bounds[0]), Math.abs(animator.bounds[2]));
            entity.halfHeight = (short)Math.max(Math.abs(animator.bounds[1]), Math.abs(animator.bounds[3]));
          }
        }
        else {
          this.count--;
        }
      }
    }
    catch (IOException ioexception) {
      return;
    }
  }

  /**
   * Tile layer: reads the tile header and cells from the stream.
   */
  public MapLayer(final DataInputStream dis) {
    this.enabled = true;
    this.mode    = 1;
    this.readTileData(dis);
  }

  public final void setEnabledDirty(final boolean flag) {
    this.enabled = flag;
    Engine.layersDirty = true;
  }

  /**
   * Sums run lengths until the total passes cell tileY*width+tileX; runRemaining is then the cells
   * left in that run, including the target. E.g. with width 10, tile (3,1) is cell 13, and runs 5
   * and 10 reach 15, so runIndex is 1 and runRemaining is 2. If no run reaches the cell, the
   * cursor is left unchanged.
   */
  private void seekRun(final int tileX, final int tileY) {
    int pos = 0;
    final int targetIndex = tileY * this.width + tileX;
    for (int i = 0; i < this.runCount; i++) {
      if ((pos += this.runLengths[i]) > targetIndex) {
        this.runRemaining = pos - targetIndex;
        this.runIndex = i;
        break;
      }
    }
  }

  /**
   * Header is four ints (tile width, tile height, map width, map height) and a compression byte.
   * Compression 0 is followed by width*height bank and tile byte pairs in row-major order;
   * otherwise by an int run count and bank, tile and short length triples.
   */
  private void readTileData(final DataInputStream dis) {
    try {
      this.tileWidth = dis.readInt();
      this.tileHeight = dis.readInt();
      this.width = dis.readInt();
      this.height = dis.readInt();
      this.compression = dis.readByte();
      this.runCount = 0;
      if (this.compression == 0) {
        this.runCount = this.height * this.width;
        this.bankIndices = new byte[this.runCount];
        this.tileIndices = new byte[this.runCount];
        for (int index = 0; index < this.runCount; index++) {
          this.bankIndices[index] = dis.readByte();
          this.tileIndices[index] = dis.readByte();
        }
      }
      else {
        this.runCount = dis.readInt();
        this.runLengths = new short[this.runCount];
        this.bankIndices = new byte[this.runCount];
        this.tileIndices = new byte[this.runCount];
        for (int index = 0; index < this.runCount; index++) {
          this.bankIndices[index] = dis.readByte();
          this.tileIndices[index] = dis.readByte();
          this.runLengths[index] = dis.readShort();
        }
      }
    }
    catch (IOException ioexception) {
      return;
    }
  }

  /**
   * Draws columns from startCol and rows from startRow up to the end values clamped to the map
   * size, with the first tile at screenX, screenY.
   */
  public final void drawRegion(final Graphics g, short screenX, short screenY, int startCol, int startRow, int endCol, int endRow) {
    final int drawEndRow = Math.min(this.height, endRow);
    final int drawEndCol = Math.min(this.width, endCol);
    final short rowStartX = screenX;
    if (this.compression != 1) {
      int tileIndex = startRow * this.width + startCol;
      for (int row = startRow; row < drawEndRow; row++, screenY += this.tileHeight) {
        screenX = rowStartX;
        for (int col = startCol; col < drawEndCol; col++, screenX += this.tileWidth, tileIndex++) {
          if (this.tileIndices[tileIndex] != -1 && this.bankIndices[tileIndex] != -1) {
            Engine.drawTile(g, screenX, screenY, this.bankIndices[tileIndex], this.tileIndices[tileIndex]);
          }
          else {
            // Empty cells are filled with a solid colour at the engine's tile size.
            g.setColor(0x231200);
            g.fillRect(screenX, screenY, Engine.tileWidth, Engine.tileHeight);
          }
        }
        // Skips the undrawn cells to reach startCol on the next row, e.g. width 20 drawing columns
        // 3 to 8 adds 15.
        tileIndex += this.width - (drawEndCol - startCol);
      }
    }
    else {
      for (int row = startRow; row < drawEndRow; row++, screenY += this.tileHeight) {
        screenX = rowStartX;
        // Each row seeks its run again, since the row's first drawn cell can fall in the middle of
        // a run.
        this.seekRun(startCol, row);
        for (int col = startCol; col < drawEndCol; col++, screenX += this.tileWidth) {
          // When the current run is used up, the next run is taken.
          if (this.runRemaining < 1) {
            this.runRemaining = this.runLengths[++this.runIndex];
          }
          if (this.tileIndices[this.runIndex] != -1 && this.bankIndices[this.runIndex] != -1) {
            Engine.drawTile(g, screenX, screenY, this.bankIndices[this.runIndex], this.tileIndices[this.runIndex]);
          }
          else {
            g.setColor(0x231200);
            g.fillRect(screenX, screenY, Engine.tileWidth, Engine.tileHeight);
          }
          this.runRemaining--;
        }
      }
    }
  }

  /* half the width of sixteen tiles in fixed point, set when collision data is read */
  private static int margin;

  public final void draw(final Graphics g) {
      switch (this.mode) {
        case 1: {
          // The visible tile range is widened by one tile on each side of the view and clamped to
          // the map.
          final int cameraX = Math.max(0, Engine.viewLeft / this.tileWidth - 1);
          final int cameraY = Math.max(0, Engine.viewTop / this.tileHeight - 1);
          final int endX = Math.min(Engine.viewRight / this.tileWidth + 1, this.width);
          final int endY = Math.min(Engine.viewBottom / this.tileHeight + 1, this.height);
          // Offset of the first drawn tile, e.g. viewLeft 100 with 16-pixel tiles gives cameraX 5
          // and drawX -(4 + 16) = -20, since tile 5 starts at pixel 80.
          short drawX = (short)((cameraX > 0) ? (-(Engine.viewLeft % this.tileWidth + this.tileWidth)) : (-Engine.viewLeft));
          short drawY = (short)((cameraY > 0) ? (-(Engine.viewTop % this.tileHeight + this.tileHeight)) : (-Engine.viewTop));
          
          final short startDrawX = drawX;
          if (this.compression != 1) {
            int tileIndex = cameraY * this.width + cameraX;
            for (int tileY = cameraY; tileY < endY; tileY++, drawY += this.tileHeight) {
              drawX = startDrawX;
              for (int tileX = cameraX; tileX < endX; tileX++, drawX += this.tileWidth, tileIndex++) {
                if (this.tileIndices[tileIndex] != -1 && this.bankIndices[tileIndex] != -1) {
                  Engine.drawTile(g, drawX, drawY, this.bankIndices[tileIndex], this.tileIndices[tileIndex]);
                }
                else {
                  g.setColor(0x231200);
                  g.fillRect(drawX, drawY, Engine.tileWidth, Engine.tileHeight);
                }
              }
              tileIndex += this.width - (endX - cameraX);
            }
          }
          else {
            for (int row = cameraY; row < endY; row++, drawY += this.tileHeight) {
              drawX = startDrawX;
              this.seekRun(cameraX, row);
              for (int col = cameraX; col < endX; col++, drawX += this.tileWidth) {
                if (this.runRemaining < 1) {
                  this.runRemaining = this.runLengths[++this.runIndex];
                }

                if (this.tileIndices[this.runIndex] != -1 && this.bankIndices[this.runIndex] != -1) {
                  Engine.drawTile(g, drawX, drawY, this.bankIndices[this.runIndex], this.tileIndices[this.runIndex]);
                }
                else {
                  g.setColor(0x231200);
                  g.fillRect(drawX, drawY, Engine.tileWidth, Engine.tileHeight);
                }
                this.runRemaining--;
              }
            }
          }
          return;
        }
        // Other modes draw nothing here.
        default: {
          return;
        }
      }
    }
}
