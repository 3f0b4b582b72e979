/*
 * Plays frame-timed animations and renders the parts each frame is built from. initSequence loads
 * per-frame durations for the current type and sequence from Utils tables, and advance moves a
 * playback clock through them forward or backward, wrapping or clamping at the ends. renderParts
 * walks the current frame's parts and hands each one to drawPart, which draws it, tests it for
 * overlap, hit-tests it or grows a bounding box, depending on flags. Drawing goes through a static
 * Graphics that the paint methods set just before renderParts and clear right after. type must be
 * set before initSequence, because the duration and part tables are indexed by it.
 */
import javax.microedition.lcdui.Graphics;

public final class FrameAnimator
{
    int type;
    int variant;
    /**
     * Index into the per-type duration and part tables; it changes only through initSequence.
     */
    int sequence;
    /**
     * Bit flags applied by drawPart: 2 mirrors horizontally, 1 mirrors vertically, 4 swaps the
     * axes.
     */
    private int transform;
    /**
     * Origin added to every part position when drawing or testing.
     */
    int offsetX;
    int offsetY;
    /**
     * When true, the overlap test counts only collidable parts and the hit test counts only
     * rectangles whose color is -1.
     */
    boolean collisionMode;
    /**
     * Durations of the current sequence's frames, taken by reference from
     * Utils.frameDurationTable.
     */
    int[] frameDurations;
    private boolean looping;
    /**
     * +1 for forward play, -1 for backward play.
     */
    private int direction;
    /**
     * Playback clock in the same units as frameDurations, counted from the start of the sequence.
     */
    private int elapsed;
    /**
     * Together with frameEnd, brackets the current frame; frameEnd is always the boundary in the
     * direction of play.
     */
    private int prevFrameEnd;
    private int frameEnd;
    private int frameIndex;
    private int frameCount;
    private int totalDuration;
    public boolean finished = false;
    /**
     * Holds minX, minY, maxX and maxY relative to the offset, followed by width and height.
     */
    public int[] bounds;
    public int[] boundsRef;
    public boolean visible = true;
    private static Graphics graphics;
    /**
     * Holds x, y, width and height of the rectangle tested in overlap mode; slot 4 receives the id
     * of an overlapping part.
     */
    private static int[] clipRect = new int[5];

    public FrameAnimator()
    {
        this( 0, 0 );
    }

    private FrameAnimator( int typeId, int variantId )
    {
        this.bounds = new int[ 6 ];
        this.boundsRef = this.bounds;

        // Starts at type 0 and variant 0 and allocates the six-entry bounds array first.
        this.setType( 0, 0 );
    }

    public final void setType( int type, int variant )
    {
        this.type    = type;
        this.variant = variant;
    }

    public final void setOffset( int offsetX, int offsetY )
    {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * Switches sequence but keeps the current looping and transform settings.
     */
    public final void setSequence( int sequence )
    {
        this.initSequence( sequence, this.looping, this.transform );
    }

    /**
     * Restarts sequence 0 as a looping animation and keeps the transform.
     */
    public final void reset()
    {
        this.initSequence( 0, true, this.transform );
    }

    /**
     * Initializes animation state for a new sequence: stores sequence index,
     * computes frame count and total duration from lookup tables, and sets
     * up initial playback position at frame 0 going forward.
     */
    public final void initSequence( int sequence, boolean looping, int transform )
    {
        this.sequence       = sequence;
        this.frameDurations = Utils.frameDurationTable[ this.type ][ this.sequence ];
        this.frameCount     = this.frameDurations.length;

        // Example: durations {100, 50, 150} give frameCount 3 and totalDuration 300.
        this.totalDuration = 0;
        int index = 0;
        int length = this.frameCount;

        while ( index < length )
        {
            this.totalDuration += this.frameDurations[ index ];
            index++;
        }

        this.looping = looping;
        // Must come after the durations and total are set, because resetFrameIndex reads both.
        this.initDirection( 1 );
        this.transform = transform;
    }

    /**
     * Main animation step. Advances elapsed time by delta (multiplied by current direction)
     * and moves through the frames it passes. At the last frame in the playing direction,
     * looping animations subtract totalDuration and wrap to the starting frame; non-looping
     * ones clamp elapsed time and stop.
     * Returns true when a non-looping animation reached its end during this step, else false.
     */
    public final boolean advance( int delta )
    {
        if ( !this.isFinished() && delta != 0 )
        {
            int totalDuration = this.totalDuration;
            int frameCount    = this.frameCount;
            final int step    = this.direction;
            // In reverse play, step is -1, so the clock runs down.
            this.elapsed = this.elapsed + step * delta;

            int state = 1;

            while ( state != 0 )
            {
                checkFrame:
                {
                    // Each pass crosses at most one frame boundary, so the loop repeats for large
                    // deltas. With {100, 50, 150} from the start, advance(170) moves to frame 1
                    // (end 150), then to frame 2 (end 300), and stops.
                    if ( !( step > 0 && this.elapsed >= this.frameEnd || step < 0 && this.elapsed <= this.frameEnd ) )
                    {
                        break checkFrame;
                    }

                    int atEnd = ( step > 0 ) ? ( frameCount - 1 ) : 0;

                    if ( this.frameIndex != atEnd )
                    {
                        this.frameIndex = this.frameIndex + step;
                        this.prevFrameEnd = this.frameEnd;
                        this.frameEnd = this.frameEnd + step * this.frameDurations[ this.frameIndex ];
                    }
                    else if ( this.looping )
                    {
                        // Wraps the overshoot into the next cycle: forward at elapsed 320 with
                        // total 300 gives 20, back at frame 0 with frameEnd 100.
                        this.elapsed = this.elapsed - ( totalDuration * step );
                        this.resetFrameIndex( step );
                    }
                    else
                    {
                        // Clamps the clock to the sequence end in the playing direction, which is
                        // the state isFinished checks for.
                        this.elapsed = ( step > 0 ) ? totalDuration : 0;
                        return true;
                    }

                    continue;
                }

                state = 0;
            }
        }

        // Reached on every path except the clamped early return, including when nothing moved.
        this.finished = true;
        return false;
    }

    /**
     * Sums the durations of the frames before frame, so frame 2 of {100, 50, 150} starts at 150;
     * frame must not exceed frameCount.
     */
    public final int getFrameStart( int frame )
    {
        int start = 0;
        int index = 0;

        while ( index < frame )
        {
            start += this.frameDurations[ index ];
            index++;
        }

        return start;
    }

    public final void paint( Graphics graphics )
    {
        // The static Graphics is only valid during this call and is cleared right after.
        FrameAnimator.graphics = graphics;
        this.renderParts( 1 );
        FrameAnimator.graphics = null;
    }

    /**
     * With isNewSize false it only draws; with it true it draws and rebuilds bounds in the same
     * pass.
     */
    public final void paintBounds( Graphics graphics, boolean isNewSize )
    {
        if ( !isNewSize )
        {
            FrameAnimator.graphics = graphics;
            this.renderParts( 1 );
            FrameAnimator.graphics = null;
            return;
        }
        else
        {
            // Mins start at MAX_VALUE and maxes at MIN_VALUE, so the first part overwrites them.
            this.bounds[ 0 ] = Integer.MAX_VALUE;
            this.bounds[ 1 ] = Integer.MAX_VALUE;
            this.bounds[ 2 ] = Integer.MIN_VALUE;
            this.bounds[ 3 ] = Integer.MIN_VALUE;
            FrameAnimator.graphics = graphics;
            this.renderParts( 1 | 4 );
            FrameAnimator.graphics = null;
            // Stored bounds are relative to the animator origin, not the screen.
            this.bounds[ 0 ] -= this.offsetX;
            this.bounds[ 1 ] -= this.offsetY;
            this.bounds[ 2 ] -= this.offsetX;
            this.bounds[ 3 ] -= this.offsetY;
            this.bounds[ 4 ] = this.bounds[ 2 ] - this.bounds[ 0 ];
            this.bounds[ 5 ] = this.bounds[ 3 ] - this.bounds[ 1 ];
            return;
        }
    }

    /**
     * Shifts the offset by dx and dy only for this draw, then restores it.
     */
    public final void paintAt( Graphics graphics, int dx, int dy )
    {
        this.offsetX += dx;
        this.offsetY += dy;
        this.paint( graphics );
        this.offsetX -= dx;
        this.offsetY -= dy;
    }

    /**
     * Uses bounds mode alone, so no Graphics is needed.
     */
    public final void computeBounds()
    {
        this.bounds[ 0 ] = Integer.MAX_VALUE;
        this.bounds[ 1 ] = Integer.MAX_VALUE;
        this.bounds[ 2 ] = Integer.MIN_VALUE;
        this.bounds[ 3 ] = Integer.MIN_VALUE;
        this.renderParts( 4 );
        this.bounds[ 0 ] -= this.offsetX;
        this.bounds[ 1 ] -= this.offsetY;
        this.bounds[ 2 ] -= this.offsetX;
        this.bounds[ 3 ] -= this.offsetY;
        this.bounds[ 4 ] = this.bounds[ 2 ] - this.bounds[ 0 ];
        this.bounds[ 5 ] = this.bounds[ 3 ] - this.bounds[ 1 ];
    }

    /**
     * The caller sets Utils.hitGroup first; on success the rectangle is left in Utils.hitX, hitY,
     * hitWidth and hitHeight.
     */
    public final boolean hitTest()
    {
        Utils.hitFlag = false;
        this.renderParts( 8 );
        return Utils.hitFlag;
    }

    public final void setLooping( boolean looping )
    {
        this.looping = looping;
    }

    public final void clearBounds()
    {
        this.bounds[ 0 ] = 0;
        this.bounds[ 1 ] = 0;
        this.bounds[ 2 ] = 0;
        this.bounds[ 3 ] = 0;
        this.bounds[ 4 ] = 0;
        this.bounds[ 5 ] = 0;
        this.boundsRef = this.bounds;
        // Also rewinds playback to the starting frame for the current direction.
        this.initDirection( this.direction );
    }

    /**
     * Swapping the boundaries keeps frameEnd as the boundary ahead in the new direction, and
     * elapsed is unchanged, so play continues from the same point.
     */
    public final void reverse()
    {
        final int temp = this.prevFrameEnd;
        this.prevFrameEnd = this.frameEnd;
        this.frameEnd = temp;
        this.direction = -this.direction;
    }

    public final boolean isFinished()
    {
        // The end frame depends on direction: the last frame going forward, frame 0 going
        // backward.
        final int atEnd = ( this.direction > 0 ) ? ( this.frameCount - 1 ) : 0;

        if ( !this.looping && this.frameIndex == atEnd && this.elapsed == this.frameEnd )
            return true;

        return false;
    }

    /**
     * Walks all parts of the current animation frame (with palette swap if needed)
     * and handles each one according to the flags:
     *   1 = draw to the current graphics
     *   2 = record the part overlapping clipRect in clipRect[4]
     *   4 = accumulate the bounding box
     *   8 = find the part of Utils.hitGroup and store its rectangle
     */
    private void renderParts( int flags )
    {
        final int spriteGroup = Utils.partSpriteTable[ this.type ][ this.sequence ][ this.frameIndex ];
        int x  = 0;
        int y  = 0;
        short[] keys   = null;
        short[] values = null;
        final int typeIdx = this.type;
        // A value of -1 means this variant has no palette substitution.
        final int paletteIdx = Utils.paletteTable[ typeIdx ][ this.variant ];

        if ( paletteIdx != -1 )
        {
            keys   = Utils.paletteKeys[ paletteIdx ];
            values = Utils.paletteValues[ paletteIdx ];
        }

        final byte[]      groupCounts  = Utils.groupCounts[ typeIdx ];
        final short[][]   groupSprites = Utils.groupSprites[ typeIdx ];
        final int[][]     groupOffsets = Utils.groupOffsets[ typeIdx ];
        final short[][]   partOrder    = Utils.partOrderTable[ typeIdx ];
        final int[][]     partOffsets  = Utils.partOffsetTable[ typeIdx ];

        // Parts are visited from last to first, so lower-index parts are drawn later and end up on
        // top.
        int i = Utils.partCounts[ typeIdx ][ spriteGroup ];
        i--;

        while ( i >= 0 )
        {
            int gi = partOrder[ spriteGroup ][ i ];
            final int packed = partOffsets[ spriteGroup ][ i ];
            // The upper 16 bits hold signed x and the lower 16 hold signed y; 0x0003FFFE gives x 3
            // and y -2.
            x = packed >> 16;
            y = ( short ) ( packed << 16 >> 16 );

            final short[] gSprites = groupSprites[ gi ];
            final int[]   gOffsets = groupOffsets[ gi ];
            int j;

            if ( paletteIdx == -1 )
            {
                for ( j = groupCounts[ gi ] - 1; j >= 0; --j )
                {
                    final short s0           = gSprites[ j ];
                    final int   packedOffset = gOffsets[ j ];
                    final int   x2 = x + ( packedOffset >> 16 );
                    final int   y2 = y + ( short ) packedOffset;
                    this.drawPart( flags, s0, x2, y2 );
                }
            }
            else
            {
                for ( j = groupCounts[ gi ] - 1; j >= 0; --j )
                {
                    final short s0           = gSprites[ j ];
                    final int   packedOffset = gOffsets[ j ];
                    final int   x2 = x + ( packedOffset >> 16 );
                    final int   y2 = y + ( short ) packedOffset;
                    int    sprite  = s0;
                    int lo = 0;
                    int hi = keys.length - 1;
                    int idx = -1;

                    // binary search for a palette replacement of this part
                    while ( lo <= hi )
                    {
                        // Assumes keys is sorted ascending; values holds the replacement id at the
                        // same index.
                        final int mid = lo + hi >> 1;
                        final short v = keys[ mid ];

                        if ( v == sprite )
                        {
                            idx = mid;
                            break;
                        }

                        if ( sprite < v )
                            hi = mid - 1;
                        else if ( sprite > v )
                            lo = mid + 1;
                    }

                    // A part with no palette entry is drawn with its own id.
                    if ( idx == -1 )
                        this.drawPart( flags, s0, x2, y2 );
                    else
                        this.drawPart( flags, values[ idx ], x2, y2 );
                }
            }

            --i;
        }
    }

    /**
     * Draws (or tests) a single sprite/rect part.
     * Sprite parts are drawn from their sprite (flags & 1); other ids (from 1281 on)
     * are colored filled rectangles.
     * Overlap mode (2): stores the id of a part overlapping clipRect in clipRect[4].
     * Hit-test mode (8): stores the rectangle of the part whose group is Utils.hitGroup.
     * Bounds mode (4): accumulates bounding box min/max coords.
     */
    private void drawPart( int flags, int spriteId, int posX, int posY )
    {
        int width;
        int height;
        final boolean isSprite = Utils.isSprite( spriteId );

        if ( isSprite )
        {
            final Utils srcSprite = Utils.getSprite( spriteId, false );

            // Flag 4 marks a sprite stored rotated, so its width and height are swapped.
            if ( ( Utils.getSpriteFlags( spriteId ) & 4 ) == 0 )
            {
                width  = srcSprite.getWidth();
                height = srcSprite.getHeight();
            }
            else
            {
                width  = srcSprite.getHeight();
                height = srcSprite.getWidth();
            }
        }
        else
        {
            // Ids from 1281 upward index the rectangle tables.
            width  = Utils.rectWidths[ spriteId - 1281 ];
            height = Utils.rectHeights[ spriteId - 1281 ];
        }

        // Mirrors about the origin: a part at x 5 with width 10 moves to x -15.
        if ( ( this.transform & 2 ) != 0 )
            posX = -( posX + width );

        if ( ( this.transform & 1 ) != 0 )
            posY = -( posY + height );

        // The axis swap exchanges both position and size, so it runs after the mirrors.
        if ( ( this.transform & 4 ) != 0 )
        {
            final int tmpX = posX;
            posX = posY;
            posY = tmpX;
            final int tmpW = width;
            width  = height;
            height = tmpW;
        }

        posX = posX + this.offsetX;
        posY = posY + this.offsetY;

        // Only one of the draw, overlap and hit modes runs per part, in that priority; bounds
        // accumulation follows unless hit mode returned early.
        if ( ( flags & 1 ) > 0 )
        {
            if ( isSprite )
            {
                Utils.getSprite( spriteId, false ).draw( FrameAnimator.graphics, posX, posY, Utils.combineFlags( this.transform, Utils.getSpriteFlags( spriteId ) ) );
            }
            else
            {
                final int drawColor = Utils.rectColors[ spriteId - 1281 ];

                // Rectangles with color -1 are not drawn.
                if ( drawColor != -1 )
                {
                    FrameAnimator.graphics.setColor( drawColor );
                    FrameAnimator.graphics.fillRect( posX, posY, width, height );
                }
            }
        }
        else if ( ( flags & 2 ) > 0 )
        {
            if ( !this.collisionMode || Utils.isCollidable( spriteId ) )
            {
                final int clipX = clipRect[ 0 ];
                final int clipY = clipRect[ 1 ];
                final int clipW = clipRect[ 2 ];
                final int clipH = clipRect[ 3 ];

                // A later overlapping part in walk order overwrites an earlier one.
                if ( clipX + clipW > posX && clipX < posX + width && clipY + clipH > posY && clipY < posY + height )
                    clipRect[ 4 ] = spriteId;
            }
        }
        else if ( ( flags & 8 ) > 0 )
        {
            // Sprite ids below 1281 get color 0, so they never match the -1 collision condition.
            final int color = spriteId < 1281 ? 0 : Utils.rectColors[ spriteId - 1281 ];

            if ( !isSprite && ( !this.collisionMode || color == -1 ) && Utils.hitGroup == Utils.rectGroups[ spriteId - 1281 ] )
            {
                // The hit rectangle is stored relative to the animator origin.
                Utils.hitX      = posX - this.offsetX;
                Utils.hitY      = posY - this.offsetY;
                Utils.hitWidth  = width;
                Utils.hitHeight = height;
                Utils.hitFlag = true;
                return;
            }
        }

        if ( ( flags & 4 ) > 0 )
        {
            this.bounds[ 0 ] = posX < this.bounds[ 0 ] ? posX : this.bounds[ 0 ];
            this.bounds[ 2 ] = posX + width < this.bounds[ 2 ] ? this.bounds[ 2 ] : posX + width;
            this.bounds[ 1 ] = posY < this.bounds[ 1 ] ? posY : this.bounds[ 1 ];
            this.bounds[ 3 ] = posY + height < this.bounds[ 3 ] ? this.bounds[ 3 ] : posY + height;
        }

        // Any pass other than pure bounds accumulation clears finished.
        if ( flags != 4 )
            this.finished = false;
    }

    private void initDirection( int direction )
    {
        this.resetFrameIndex( direction );
        // The clock starts at the boundary behind the first frame: 0 going forward, totalDuration
        // going backward.
        this.elapsed   = this.prevFrameEnd;
        this.direction = direction;
    }

    private void resetFrameIndex( int direction )
    {
        // Only 1 starts at frame 0; any other value starts at the last frame. For {100, 50, 150}
        // going backward, that gives frameIndex 2, prevFrameEnd 300 and frameEnd 150.
        if ( direction == 1 )
        {
            this.frameIndex     = 0;
            this.prevFrameEnd = 0;
            this.frameEnd       = this.frameDurations[ 0 ];
        }
        else
        {
            this.frameIndex     = this.frameCount - 1;
            this.prevFrameEnd = this.totalDuration;
            this.frameEnd       = this.totalDuration - this.frameDurations[ this.frameCount - 1 ];
        }
    }

    public final int getTotalDuration()
    {
        return this.totalDuration;
    }

    /**
     * Changes only the total used for wrapping and clamping in advance; frameDurations stays the
     * same.
     */
    public final void setTotalDuration( int totalDuration )
    {
        this.totalDuration = totalDuration;
    }
}
