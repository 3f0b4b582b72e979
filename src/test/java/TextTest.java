/*
 * Builds a two-glyph bitmap font in memory, writes its table and PNG sheet as numbered .bin files
 * in target/test-classes, and loads it once for all tests. The tests then draw and measure with
 * that font and with Utils.font, and turn wrapText's arrays back into strings for comparison.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** BitmapFont both ways (system font, bitmap font from Utils.openStream/openData), its wrapping, and the string table. */
public class TextTest
{
	/**
	 * Resource ids for the glyph table and the sheet; each becomes the file name id + ".bin".
	 */
	private static final int TABLE = 1000, SHEET = 1001;
	private static BitmapFont bitmap;

	/** A font of 'A' (red) and 'B' (blue), 4 wide with spacing 1, and a 3-wide space. */
	@BeforeClass
	public static void writeBitmapFont() throws IOException
	{
		Emulator.start();
		final ByteArrayOutputStream table = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(table);
		out.write(new byte[] { 0, 0, 0, 0, 6, 9, 1, 0 });
		out.writeShort(2);
		out.writeShort(1);
		out.writeUTF("AB");
		// Glyph entries in the order of "AB": A at sheet column 0, B at column 4, both at row 0.
		for (int x = 0; x < 8; x += 4)
		{
			out.writeShort(x);
			out.writeShort(0);
			out.write(new byte[] { 4, 6, 0, 0, 4, 0 });
		}
		out.writeUTF(" ");
		out.write(new byte[] { 0, 3 });
		write(TABLE, table.toByteArray());
		// Left half red for A, right half blue for B, so a sampled colour shows which glyph was
		// drawn.
		final BufferedImage sheet = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 8; x++)
		{
			for (int y = 0; y < 6; y++)
			{
				sheet.setRGB(x, y, x < 4 ? 0xFF0000 : 0x0000FF);
			}
		}
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(sheet, "png", png);
		write(SHEET, png.toByteArray());
		// The sheet id goes in the high 32 bits and the table id in the low 32 bits.
		bitmap = new BitmapFont((long)SHEET << 32 | TABLE);
	}

	private static void write(int id, byte[] data) throws IOException
	{
		try (FileOutputStream file = new FileOutputStream(new File("target/test-classes", id + ".bin")))
		{
			file.write(data);
		}
	}

	private static String[] lines(char[][] wrapped)
	{
		// wrapText returns chars in [0], line starts in [1] and line lengths in [2].
		final String[] lines = new String[wrapped[1].length];
		for (int i = 0; i < lines.length; i++)
		{
			lines[i] = new String(wrapped[0], wrapped[1][i], wrapped[2][i]);
		}
		return lines;
	}

	@Test
	public void systemFontDrawsTheGameText()
	{
		final Image image = Image.createImage(100, 20);
		final Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 100, 20);
		Utils.font.drawString(g, Utils.getString(Utils.NEW_GAME), 0, 0);
		final int[] pixels = new int[100 * 20];
		image.getRGB(pixels, 0, 100, 0, 0, 100, 20);
		int lit = 0;
		for (int i = 0; i < pixels.length; i++)
		{
			lit += (pixels[i] & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
		}
		assertTrue(lit > 20);
		assertEquals("New game", Utils.getString(Utils.NEW_GAME));
		// An unknown string id gives the empty string.
		assertEquals("", Utils.getString(570360999));
	}

	@Test
	public void bitmapFontDrawsGlyphsFromItsSheetAndRestoresTheClip()
	{
		final Image image = Image.createImage(30, 10);
		final Graphics g = image.getGraphics();
		g.setColor(0x00FF00);
		g.fillRect(0, 0, 30, 10);
		// The clip must still be 25 wide after drawing, which checks that per-glyph clipping is
		// restored.
		g.setClip(0, 0, 25, 10);
		bitmap.drawString(g, "AB A", 0, 0);
		assertEquals(25, g.getClipWidth());
		final int[] row = new int[30];
		image.getRGB(row, 0, 30, 0, 1, 30, 1);
		// Advances are A 4 + 1, B 4 + 1 and space 3, so "AB A" spans 5 + 5 + 3 + 5 = 18. At row 1,
		// x 1 is A, x 6 is B, x 11 is the untouched space, and x 14 is the second A.
		assertEquals(0xFF0000, row[1] & 0xFFFFFF);
		assertEquals(0x0000FF, row[6] & 0xFFFFFF);
		assertEquals(0x00FF00, row[11] & 0xFFFFFF);
		assertEquals(0xFF0000, row[14] & 0xFFFFFF);
		assertEquals(18, bitmap.stringWidth("AB A"));
		assertEquals(9, bitmap.getHeight());
	}

	@Test
	public void wrapBreaksAtSpacesNewlinesAndInsideLongWords()
	{
		// At width 24, "AB AB" is 23 wide and fits; at 16, "AAA" (15) fits but "AAAA" (20) does
		// not, so the word is cut.
		assertArrayEquals(new String[] { "AB AB", "AB" }, lines(bitmap.wrapText("AB AB AB", 24)));
		assertArrayEquals(new String[] { "AAA", "AAA", "A" }, lines(bitmap.wrapText("AAAAAAA", 16)));
		assertArrayEquals(new String[] { "AB", "B" }, lines(bitmap.wrapText("AB\nB", 100)));
		// [3] holds line widths: the second line "AB" is 10, and "AB ABAB" breaks after "AB"
		// because 10 + 3 + 20 exceeds 24.
		assertEquals(10, bitmap.wrapText("AB AB AB", 24)[3][1]);
		assertEquals(10, bitmap.wrapText("AB ABAB", 24)[3][0]);
	}
}
