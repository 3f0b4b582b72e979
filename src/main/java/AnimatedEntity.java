/*
 * Plays one sprite along a list of timed keyframes read from a level's data stream. load fills the
 * keyframe array and update picks the keyframes around the given time, then places and configures
 * the single FrameAnimator from the earlier one. paint draws the animator only while it is
 * visible. The animator is hidden whenever the owning level is hidden or no visible keyframe
 * applies.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

final class AnimatedEntity extends Track
{
    private FrameAnimator sprite;
    private ActorSpec[] parts;

    public AnimatedEntity()
    {
        this.sprite = new FrameAnimator();
    }

    public final void load( Level owner, DataInputStream data )
            throws IOException
    {
        super.load( owner, data );
        int i;
        // Each keyframe is a fixed-layout record whose count comes first as a signed short.
        this.parts = new ActorSpec[ data.readShort() ];

        for ( i = 0; i < this.parts.length; i++ )
        {
            this.parts[ i ] = new ActorSpec();
            this.parts[ i ].time     = data.readInt();
            this.parts[ i ].x        = data.readShort();
            this.parts[ i ].y        = data.readShort();
            this.parts[ i ].type     = data.readByte();
            this.parts[ i ].subtype  = data.readByte();
            this.parts[ i ].layer    = data.readByte();
            this.parts[ i ].frameIndex   = data.readUnsignedByte();
            // Discarded, but it must still be read so the following fields and records stay
            // aligned in the stream.
            data.readUnsignedShort();
            this.parts[ i ].enabled  = data.readUnsignedByte() != 0;
            this.parts[ i ].visible  = data.readUnsignedByte() != 0;
            data.readInt();
        }

        // Stays hidden until update finds a visible keyframe.
        this.sprite.visible = false;
    }

    public final void release()
    {
        for ( int i = 0; i < this.parts.length; i++ )
        {
            // Releases once per keyframe, so a type and subtype pair shared by several keyframes
            // is released that many times.
            Utils.releaseSprite( this.parts[ i ].type, this.parts[ i ].subtype );
        }
    }

    /**
     * Updates the animated entity each frame. Finds the current keyframes from the parts array,
     * interpolates the sprite position between them, applies the keyframe's animation settings
     * and advances the animation by the time passed since that keyframe.
     */
    public final void update( int time )
    {
        final Level parent = this.owner;

        if ( !parent.visible )
            this.sprite.visible = false;
        else
        {
            Track.findKeyframes( time, this.parts );

            final ActorSpec from = ( ( ActorSpec ) Track.prevKeyframe );
            final ActorSpec to = ( ( ActorSpec ) Track.nextKeyframe );

            if ( from != null && from.visible )
            {
                this.sprite.visible = true;
                final int factor = Track.interpolationFactor( time, from, to );
                final int dx = Utils.lerp( from.x << 10, to.x << 10, factor );
                final int dy = Utils.lerp( from.y << 10, to.y << 10, factor );
                this.sprite.setOffset( parent.offsetX + ( dx >> 10 ), parent.offsetY + ( dy >> 10 ) );
                this.sprite.type  = from.type;
                this.sprite.variant  = from.subtype;
                // The keyframe's layer selects the sequence, its enabled flag sets looping, and
                // transform 0 means no mirroring.
                this.sprite.initSequence( from.layer, from.enabled, 0 );
                this.sprite.clearBounds();
                this.sprite.setLooping( from.enabled );

                final Level level = parent;
                int elapsed = 0;
                // initSequence has just rewound to frame 0, so advance gets the whole span from
                // there. That span is the level's time since the keyframe began plus the start
                // time of the keyframe's frameIndex.
                elapsed += level.time - from.time + this.sprite.getFrameStart( from.frameIndex );
                this.sprite.advance( elapsed );
            }

            else if ( this.sprite.visible )
                this.sprite.visible = false;
        }
    }

    public final void paint( Graphics g, int screenW, int screenH )
    {
        if ( this.sprite.visible )
            this.sprite.paintAt( g, screenW, screenH );
    }
}
