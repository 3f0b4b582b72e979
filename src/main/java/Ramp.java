/**
 * Moves a fixed-point value toward a target at a constant rate per time unit, holds it there for a
 * set time, then hands over to an optional next Ramp, so a chain acts as one ramp. advance passes
 * time down the chain to the first unfinished link, getValue reads that link, and isFinished needs
 * every link done. The static builders link entries of a caller-supplied array into such chains,
 * optionally led by a waiting link.
 */
public final class Ramp {

    public final void setup(int start, int end, int duration, int delay) {
        this.duration = delay;
        elapsed = 0;
        // A non-positive duration swaps the endpoints and uses its magnitude as the rate, so
        // setup(0, 10, -5, 0) runs from 10 down to 0 at rate 5.
        if (duration > 0) {
            this.start = start << 10;
            this.end = end << 10;
        } else {
            this.start = end << 10;
            this.end = start << 10;
            duration = -duration;
        }
        this.step = duration;
        value = this.start;
    }
    
    public final int getValue() {
        return next != null && value == end ? next.getValue() : value >> 10;
    }
    
    public final boolean isFinished() {
        if (value == end && elapsed >= duration) {
            return next != null ? next.isFinished() : true;
        }
        return false;
    }
    
    public final void advance(int dt) {
        // Once at the end, incoming time counts toward the hold; the call that first reaches end
        // does not count toward it.
        if (value == end) {
            if ((elapsed += dt) < duration) {
                return;
            }
        }
        
        if (next != null && value == end) {
            next.advance(dt);
        } else {
            // step is in 1/1024 units, so step 512 with dt 2 moves one whole unit; the result is
            // clamped so it never passes end.
            int delta = step * dt;
            if (value < end) {
                value = value + delta > end ? end : value + delta;
            } else if (value > end) {
                value = value - delta < end ? end : value - delta;
            }
        }
    }
    
    // Positions are fixed point with 10 fractional bits.
    private int value = 0, start = 0, step = 0, elapsed = 0, duration = 0;
    public int end = 0;
    public Ramp next;
    
    public static void buildSegments(Ramp[] ramps, int start, int end, int speed, int startDelay, int pauseDuration) {
        // For 0 to 1000, peak is 20, halved to 10, giving an overshoot to 1010, a dip to 990, then
        // a settle at 1000.
        int peak = (end - start) / 50;
        if (peak > 10 || peak < -10) {
            peak /= 2;
        }
        int tail = end + peak, landing = end - peak;
        int idx = startDelay != 0 ? 1 : 0;
        ramps[idx++].setup(start, tail, speed, 0);
        ramps[idx++].setup(tail, landing, speed / 3, 0);
        ramps[idx++].setup(landing, end, speed / 4, pauseDuration);
        ramps[idx - 3].next = ramps[idx - 2];
        ramps[idx - 2].next = ramps[idx - 1];
        ramps[idx - 1].next = null;
        
        if (startDelay != 0) {
            // A zero-rate link with equal ends is already at its end, so it only waits startDelay
            // before forwarding to ramps[1].
            ramps[0].setup(ramps[1].start, ramps[1].start, 0, 0);
            ramps[0].duration = startDelay;
            ramps[0].next = ramps[1];
        }
    }
    
    public static void buildShortSegments(Ramp[] ramps, int start, int end, int speed, int startDelay, int pauseDuration) {
        // For 0 to 100, peak is 5, so the chain first backs up to -5 at quarter speed before
        // moving to 100.
        int peak = (end - start) / 20;
        if (peak > 10 || peak < -10) {
            peak /= 2;
       }
        int tail = start - peak;
        int idx = startDelay != 0 ? 1 : 0;
        ramps[idx++].setup(start, tail, speed / 4, 0);
        ramps[idx++].setup(tail, end, speed, 0);
        ramps[idx - 2].next = ramps[idx - 1];
        ramps[idx - 1].next = null;
        
        if (startDelay != 0) {
            ramps[0].setup(ramps[1].start, ramps[1].start, 0, 0);
            ramps[0].duration = startDelay;
            ramps[0].next = ramps[1];
        }
    }
}
