/*
 * Base class for timed level tracks whose subclasses override load, update and paint, with static
 * helpers for finding and blending keyframes.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

class Track {

    public void load(Level owner, DataInputStream in) throws IOException {
        this.owner = owner;
    }
    
    public void release() {
    }
    
    public void update(int delta) {
    }
    
    public void paint(Graphics g, int ox, int oy) {
    }
    
    public static BaseRecord prevKeyframe, nextKeyframe;
    
    protected static void findKeyframes(int time, BaseRecord[] keyframes) {
        // Next is the first keyframe whose time is not below the given time, and prev is the one
        // before it (null at index 0). Past the end, both are the last keyframe.
        prevKeyframe = nextKeyframe = null;
        for (int i = 0; i < keyframes.length; i++) {
            BaseRecord keyframe = keyframes[i];
            if (keyframe.time < time) {
                continue;
            }

            if (i > 0) {
                prevKeyframe = keyframes[i - 1];
            }
            nextKeyframe = keyframe;
            return;
        }
        prevKeyframe = nextKeyframe = keyframes[keyframes.length - 1];
    }
    
    public static int interpolationFactor(int time, BaseRecord left, BaseRecord right) {
        // Equal times, as when both are the last keyframe, give factor 0 instead of dividing by
        // zero.
        int delta = right.time - left.time;
        if (delta == 0) {
            return 0;
        }
        return Utils.ratio(time - left.time, delta);
    }
    
    protected Level owner;
}
