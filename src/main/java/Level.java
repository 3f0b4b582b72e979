/*
 * Builds a timeline of tracks from a binary resource and drives them. load reads a duration and a
 * track count. For each track, a type byte picks the class to create, and that track reads its own
 * data from the same stream, so the stream layout must match each track's load. render paints
 * tracks in array order, setTime and setVisible push the current time to every track, and release
 * frees the tracks and flags the level dirty when it had any.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Level
{
	public int levelIndex;
	Track[] elements;
	int duration;
	int time;
	boolean paused;
	boolean visible;
	public boolean active;
	public boolean dirty;
	public int offsetX;
  public int offsetY;
	
  public Level() {  	
		this.levelIndex = -1;
		this.elements = null;
		this.time = 0;
		this.visible = true; 
		this.paused = false;
		this.active = true;
		this.offsetX = 0;
		this.offsetY = 0;
		this.dirty = false;
	}

  public final void load(final int levelIndex) {
    this.levelIndex = levelIndex;
    // The resource id is the level index plus a fixed base, so consecutive levels read consecutive
    // ids.
    final byte[] arr = Engine.loadResource(levelIndex + 50332122);
    final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(arr);
    final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
    try {
      this.duration = dataInputStream.readInt();
      this.elements = new Track[dataInputStream.readShort()];
      for (int i = 0; i < this.elements.length; ++i) {
        final byte type = dataInputStream.readByte();
        // Type bytes other than 0, 1, 4 and 6 leave the slot null, which render and release skip.
        this.elements[i] = null;
        if (type == 0) {
          this.elements[i] = new AnimatedEntity();
        }
        else if (type == 1) {
          this.elements[i] = new TileLayer();
        }
        else if (type == 4) {
          this.elements[i] = new MeshLayer();
        }
        else if (type == 6) {
          this.elements[i] = new TextTrack();
        }
        if (this.elements[i] != null) {
          this.elements[i].load(this, dataInputStream);
        }
      }
      this.dirty = false;
    }
    catch (IOException ex) {
      return;
    }
  }

  public final void release() {
    for (int i = 0; i < this.elements.length; ++i) {
      if (this.elements[i] != null) {
        this.elements[i].release();
      }
    }
    if (this.elements.length > 0) {
      this.dirty = true;
    }
  }

  public final void render(final Graphics g, final int x, final int y) {
    for (int i = 0; i < this.elements.length; ++i) {
      if (this.elements[i] != null) {
        this.elements[i].paint(g, x, y);
      }
    }
  }

  public final void setTime(final int value) {
    // The time is capped at the duration, e.g. 900 with duration 600 becomes 600; values below
    // zero are not clamped.
    this.time = Math.min(value, this.duration);
    this.paused = false;

    this.updateTracks();
  }

  public final void setVisible(final boolean visible) {
    // Tracks are updated only when visibility actually changes.
    if (this.visible != visible) {
      this.visible = visible;
      this.updateTracks();
    }
  }

  private void updateTracks() {
    for (int i = 0; i < this.elements.length; ++i) {
      this.elements[i].update(this.time);
    }
  }
}
