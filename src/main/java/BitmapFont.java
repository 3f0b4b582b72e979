import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont
{
    private Font font;
    private int color;
    private int ascent;
    private boolean outlined;
    private int offset;
    private int lineHeight;
    private int spacing;
    private Utils sheet;
    private int glyphCount;
    private int[] charCodes;
    private int[] charIndexes;
    private short[] glyphX;
    private short[] glyphY;
    private byte[] glyphWidths;
    private byte[] glyphHeights;
    private byte[] glyphLeft;
    private byte[] glyphTop;
    private byte[] glyphAdvances;
    private byte[] extraCodes;
    private byte[] extraAdvances;

    public BitmapFont( long configKey )
    {
        final int resourceId = ( int ) ( configKey >>> 32 );

        if ( resourceId == -1 )
        {
            final Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
            final int lineSpacing = ( ( int ) ( configKey & 0xf00L ) >> 8 );
            this.font  = font;
            this.color = ( int ) ( ( configKey & 0xffffff0000L ) >> 16 );
            this.offset = ( ( int ) ( configKey & 0xf000L ) >> 12 );
            this.outlined = ( configKey & 0x80L ) != 0L;
            this.lineHeight = font.getHeight() + lineSpacing + this.offset;
            this.ascent = font.getBaselinePosition() + this.offset;
            font.charWidth( 'W' );
        }
        else
        {
            this.loadData( resourceId, ( int ) configKey );
        }
    }

    /**
     * Loads bitmap font data from game resources. Opens the glyph sheet via Utils, reads the
     * glyph tables (sheet position, size, draw offsets, advance widths) and the advance-only
     * entries, and merges both character lists into one code table for binary search.
     */
    private void loadData( int dataResId, int fontIndex )
    {
        try
        {
            this.sheet = new Utils( Utils.openData( dataResId ) );
            final DataInputStream data = new DataInputStream( Utils.openStream( fontIndex ) );
            data.readUnsignedByte();
            data.readUnsignedByte();
            data.readUnsignedByte();
            data.readUnsignedByte();
            this.ascent = data.readUnsignedByte();
            this.lineHeight = data.readUnsignedByte();
            this.spacing = data.readByte();
            data.readByte();
            final int btnCount = data.readUnsignedShort();
            final int glyphCount = data.readUnsignedShort();
            this.glyphCount = btnCount + glyphCount;
            this.charCodes = new int[ this.glyphCount ];
            this.charIndexes = new int[ this.glyphCount ];
            this.glyphX = new short[ btnCount ];
            this.glyphY = new short[ btnCount ];
            this.glyphWidths = new byte[ btnCount ];
            this.glyphHeights = new byte[ btnCount ];
            this.glyphLeft = new byte[ btnCount ];
            this.glyphTop = new byte[ btnCount ];
            this.glyphAdvances = new byte[ btnCount ];
            this.extraCodes = new byte[ glyphCount ];
            this.extraAdvances = new byte[ glyphCount ];
            final char[] glyphChars = data.readUTF().toCharArray();
            int i = 0;

            while ( i < btnCount )
            {
                this.glyphX[ i ] = data.readShort();
                this.glyphY[ i ] = data.readShort();
                this.glyphWidths[ i ] = data.readByte();
                this.glyphHeights[ i ] = data.readByte();
                this.glyphLeft[ i ] = data.readByte();
                this.glyphTop[ i ] = data.readByte();
                this.glyphAdvances[ i ] = data.readByte();
                data.readByte();
                ++i;
            }

            final char[] extraChars = data.readUTF().toCharArray();

            for ( i = 0; i < glyphCount; i++ )
            {
                this.extraCodes[ i ] = data.readByte();
                this.extraAdvances[ i ] = data.readByte();
            }

            data.close();
            i = 0;
            int glyphPos = 0;
            int extraPos = 0;

            // positive index: drawn glyph (index + 1), negative: advance-only entry (-index - 1)
            while ( i < this.glyphCount )
            {
                if ( extraPos == glyphCount || glyphPos < btnCount && glyphChars[ glyphPos ] < extraChars[ extraPos ] )
                {
                    this.charIndexes[ i ] = glyphPos + 1;
                    this.charCodes[ i ] = ( int ) glyphChars[ glyphPos ];
                    ++i;
                    ++glyphPos;
                }
                else
                {
                    this.charIndexes[ i ] = -extraPos - 1;
                    this.charCodes[ i ] = ( int ) extraChars[ extraPos ];
                    ++i;
                    ++extraPos;
                }
            }
        }

        catch ( Exception ex )
        {
        }
    }

    private int findCharIndex( char ch )
    {
        final int chIdx;
        return ( chIdx = Utils.binarySearch( this.charCodes, ch, -1, this.glyphCount - 1 ) ) < 0 ? 0 : this.charIndexes[ chIdx ];
    }

    public final int getHeight()
    {
        return this.lineHeight;
    }

    public final int stringWidth( String str )
    {
        return this.stringWidth( str, 0, str.length() );
    }

    public final int stringWidth( String str, int offset, int numChars )
    {
        if ( this.font != null )
        {
            return this.font.substringWidth( str, offset, numChars );
        }

        int width = 0;

        if ( str != null )
        {
            for ( int end = offset + numChars, i = offset; i < end; ++i )
            {
                width += this.charWidth( str.charAt( i ) );
            }
        }

        return width;
    }

    private int charWidth( char ch )
    {
        if ( this.font != null )
        {
            return this.font.charWidth( ch );
        }

        if ( ch == '\u0001' )
        {
            return 0;
        }

        if ( ch == '\u0002' )
        {
            return 1;
        }

        int n = 0;
        final int findCharIndex = this.findCharIndex( ch );

        if ( findCharIndex > 0 )
        {
            n += this.glyphAdvances[ findCharIndex - 1 ] + this.spacing;
        }
        else if ( findCharIndex < 0 )
        {
            n += this.extraAdvances[ -1 - findCharIndex ];
        }

        return n;
    }

    private int charsWidth( char[] chars, int offset, int length )
    {
        int width = 0;

        for ( int end = offset + length, i = offset; i < end; ++i )
        {
            width += this.charWidth( chars[ i ] );
        }

        return width;
    }

    public final void drawString( Graphics graphics, String str, int x, int y )
    {
        this.drawChars( graphics, str.toCharArray(), 0, str.length(), x, y, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight(), Graphics.TOP | Graphics.LEFT );
    }

    public final void drawString( Graphics graphics, String str, int x, int y, int anchor )
    {
        this.drawChars( graphics, str.toCharArray(), 0, str.length(), x, y, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight(), anchor );
    }

    /**
     * The core text-rendering routine. Computes total width via charsWidth() and applies
     * the anchor: 1 = horizontal center, 8 = right, 32 = bottom, 64 = baseline, 2 = vertical center.
     * A system font draws the text directly (with an optional shadow). A bitmap font draws
     * character by character: each glyph is clipped to the given region and drawn from the sheet.
     */
    public final void drawChars( Graphics g, char[] chars, int charOffset, int charLength, int drawX, int drawY, int regionX, int regionY, int regionWidth, int regionHeight, int anchor )
    {
        Utils.beginDraw( g );
        
        try
        {
            drawY += this.offset;

            if ( this.font != null )
            {
                final int totalWidth = this.charsWidth( chars, charOffset, charLength );
                drawX -= ( ( anchor & 0x1 ) > 0 ? ( totalWidth >> 1 ) : ( ( anchor & 0x8 ) > 0 ? totalWidth : 0 ) );
                drawY -= ( ( anchor & 0x20 ) > 0 ? this.lineHeight : 0 );
                drawY -= ( ( anchor & 0x40 ) > 0 ? this.ascent : ( ( anchor & 0x2 ) > 0 ? ( this.lineHeight >> 1 ) : 0 ) );
                g.setFont( this.font );

                if ( this.outlined )
                {
                    final int color = g.getColor();
                    g.setColor( 0 );
                    g.drawChars( chars, charOffset, charLength, drawX + 1, drawY + 1, Graphics.TOP | Graphics.LEFT );
                    g.setColor( color );
                }
                else if ( this.color != 0x00FFFFFE )
                {
                    g.setColor( this.color );
                }

                if ( Utils.language == 1 )
                {
                    final String str = String.valueOf( chars, charOffset, charLength );

                    if ( str.equals( Utils.getString( 570360074 ) ) )
                        g.setColor( 0x00FF0000 );

                    g.drawString( str, drawX, drawY, Graphics.TOP | Graphics.LEFT );
                }
                else
                {
                    g.drawChars( chars, charOffset, charLength, drawX, drawY, Graphics.TOP | Graphics.LEFT );
                }
            }
            else
            {
                final int totalWidth = this.charsWidth( chars, charOffset, charLength );
                drawX -= ( ( anchor & 0x1 ) != 0x0 ? ( totalWidth >> 1 ) : ( ( anchor & 0x8 ) != 0x0 ? totalWidth : 0 ) );
                drawY -= ( ( anchor & 0x20 ) != 0x0 ? this.lineHeight       : ( ( anchor & 0x40 ) != 0x0 ? this.ascent : ( ( anchor & 0x2 ) > 0 ? ( this.lineHeight >> 1 ) : 0 ) ) );
                final int end = charOffset + charLength;

                for ( int i = charOffset; i < end; ++i )
                {
                    if ( chars[ i ] != '\u0001' )
                    {
                        if ( chars[ i ] == '\u0002' )
                        {
                            ++drawX;
                        }
                        else
                        {
                            final int findCharIndex = this.findCharIndex( chars[ i ] );

                            if ( findCharIndex > 0 )
                            {
                                final int glyph      = findCharIndex - 1;
                                final byte glyphW    = this.glyphWidths[ glyph ];
                                final byte glyphH    = this.glyphHeights[ glyph ];
                                final byte left      = this.glyphLeft[ glyph ];
                                final byte top       = this.glyphTop[ glyph ];
                                final int advance    = this.glyphAdvances[ glyph ];
                                final int finalX     = drawX + left;
                                final int finalY     = drawY + top;
                                final int intersectX = Math.max( finalX, regionX );
                                final int intersectY = Math.max( finalY, regionY );
                                final int intersectW = ( ( regionWidth < 0 ) ? ( finalX + glyphW ) : Math.min( finalX + glyphW, regionX + regionWidth ) ) - intersectX;
                                final int intersectH = ( ( regionHeight < 0 ) ? ( finalY + glyphH ) : Math.min( finalY + glyphH, regionY + regionHeight ) ) - intersectY;

                                if ( intersectW > 0 && intersectH > 0 )
                                {
                                    g.setClip( intersectX, intersectY, intersectW, intersectH );
                                    this.sheet.draw( g, drawX + left - this.glyphX[ glyph ], drawY + top - this.glyphY[ glyph ] );
                                }

                                drawX += advance + this.spacing;
                            }
                            else if ( findCharIndex < 0 )
                            {
                                drawX += this.extraAdvances[ -findCharIndex - 1 ];
                            }
                        }
                    }
                }
            }
        }
        
        catch ( Exception ex )
        {
        }
        
        Utils.endDraw( g );
    }

    /**
     * Splits a string into wrapped lines that fit within the given pixel width. Walks through
     * the text character by character, tracking line widths and break points. '\n' ends a line;
     * when a line reaches maxWidth it wraps at the last space (or control break character), or
     * at the current character if there is none. Returns 4 arrays: char data, line start offsets,
     * line lengths, line pixel widths.
     */
    public final char[][] wrapText( String text, int maxWidth )
    {
        int i = 0;
        int currentLineWidth = 0;
        int currentLineStart = 0;
        int breakPos = 0;
        final int length = text.length();
        final StringBuffer sb = new StringBuffer( 200 );
        final StringBuffer sb2 = new StringBuffer( 200 );
        final StringBuffer sb3 = new StringBuffer( 200 );
        final char[] data = text.toCharArray();

        while ( i < length )
        {
            final char ch = data[ i ];

            switch ( ch )
            {
                case '\u0003':
                case '\u000b':
                case '\f':
                {
                    // skipped at the start of a line, otherwise a break point like a space
                    if ( currentLineWidth == 0 )
                    {
                        ++i;
                        continue;
                    }
                }

                case ' ':
                {
                    breakPos = i;
                    break;
                }

                case '\n':
                {
                    sb.append( ( char ) currentLineStart );
                    sb2.append( ( char ) ( i - currentLineStart ) );
                    sb3.append( ( char ) currentLineWidth );
                    currentLineWidth = 0;
                    ++i;
                    breakPos = i;
                    currentLineStart = i;
                    continue;
                }

                default:
                    break;
            }

            final int lastLineWidth = currentLineWidth;

            if ( ( currentLineWidth += this.charWidth( ch ) ) >= maxWidth )
            {
                sb.append( ( char ) currentLineStart );

                if ( currentLineStart == breakPos )
                {
                    sb3.append( ( char ) lastLineWidth );
                    sb2.append( ( char ) ( i - currentLineStart ) );
                    breakPos = i;
                    currentLineWidth = this.charWidth( ch );
                }
                else
                {
                    sb3.append( ( char ) this.charsWidth( data, currentLineStart, breakPos - currentLineStart ) );
                    sb2.append( ( char ) ( breakPos - currentLineStart ) );

                    if ( data[ breakPos ] == ' ' )
                    {
                        ++breakPos;
                    }

                    currentLineWidth = this.charsWidth( data, breakPos, i + 1 - breakPos );
                }

                currentLineStart = breakPos;
            }

            ++i;
        }

        if ( length - currentLineStart > 0 )
        {
            sb.append( ( char ) currentLineStart );
            sb2.append( ( char ) ( length - currentLineStart ) );
            sb3.append( ( char ) this.charsWidth( data, currentLineStart, length - currentLineStart ) );
        }

        return new char[][] { data, sb.toString().toCharArray(), sb2.toString().toCharArray(), sb3.toString().toCharArray() };
    }

    static
    {
        "\u010d\u010c\u017e\u017d\u016f\u016e\u0159\u0158\u00e9\u00c9\u00e0\u00c0\u00f3\u00d3\u00e7\u00c7\u00e3\u00c3\u00e1\u00c1\u00fa\u00da\u00ed\u00cd\u00f1\u00d1\u00e2\u00c2\u00ea\u00ca\u00ee\u00ce\u00f4\u00d4\u00fb\u00db\u00f6\u00d6\u00e8\u00c8\u00f2\u00d2\u00fc\u00dc\u00e4\u00c4\u00f5\u00d5\u00f9\u00d9\u00ec\u00cc".toCharArray();
    }
}
