/*
 * Loads timed text keyframes from a stream, then on each update finds the keyframes around the
 * current time and interpolates position and shown character count between them. Paint then draws
 * the chosen string, cut to that count, at the owner's offset. Load must run first, and update
 * before paint, since paint reads the fields update sets.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TextTrack extends Track {

    public final void load(Level owner, DataInputStream in) throws IOException {
        this.owner = owner;
        currentKeyframe = null;

        // Each record holds an int time, two signed short coordinates, an unsigned short length, a
        // flag byte where any non-zero value means true, and a type byte.
        int keyframeCount = in.readUnsignedShort();
        keyframes = new ActorSpec[keyframeCount];
        
        for (int i = 0; i < keyframeCount; i++) {
            keyframes[i] = new ActorSpec();
            keyframes[i].time = in.readInt();
            keyframes[i].x = in.readShort();
            keyframes[i].y = in.readShort();
            keyframes[i].textLength = in.readUnsignedShort();
            keyframes[i].mirrored = in.readUnsignedByte() != 0;
            keyframes[i].type = in.readUnsignedByte();
        }
    }

    public final void release() {
    }

    public final void update(int time) {
        if (!owner.visible) {
            currentKeyframe = null;
            return;
        }
        findKeyframes(time, keyframes);
        ActorSpec a = (ActorSpec) prevKeyframe, b = (ActorSpec) nextKeyframe;
        // A null previous keyframe means the time is at or before the first keyframe, so nothing
        // is shown.
        if (a == null) {
            currentKeyframe = null;
            return;
        }
        currentKeyframe = a;
        int f = interpolationFactor(time, a, b);
        
        mirrored = a.mirrored;
        
        // Coordinates are shifted up ten bits before blending and back down afterwards to keep
        // fractional precision, so 10 and 20 blend as 10240 and 20480.
        x = Utils.lerp(a.x << 10, b.x << 10, f);
        y = Utils.lerp(a.y << 10, b.y << 10, f);
        x = x >> 10;
        y = y >> 10;
        textLength = Utils.lerp(a.textLength << 10, b.textLength << 10, f);
        textLength = textLength >> 10;
    }

    public final void paint(Graphics g, int ox, int oy) {
        if (currentKeyframe == null || !mirrored) {
            return;
        }

        // Types 6 and 8 reuse the strings of types 1 and 3, and other types index directly.
        int stringIndex = currentKeyframe.type;
        switch (currentKeyframe.type) {
            case 6:
                stringIndex = 1;
                break;
            case 8:
                stringIndex = 3;
                break;
        }
        
        String text = Utils.getString(570360123 + stringIndex);
        ox = ox + (owner.offsetX + x);
        oy = oy + (owner.offsetY + y);
        if (textLength >= text.length()) {
            Utils.font.drawString(g, text, ox, oy);
        } else {
            Utils.font.drawChars(g, text.toCharArray(), 0, textLength, ox, oy, 0, 0, Utils.maxWidth, Utils.maxHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    private ActorSpec[] keyframes;
    private ActorSpec currentKeyframe;
    private int x, y, textLength;
    private boolean mirrored;
    
}
