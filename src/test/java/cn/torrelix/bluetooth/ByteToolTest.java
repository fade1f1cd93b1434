/*
 * Pins ByteTool's hex conversions. Bytes2Hex gives upper case, while Byte2Hex and printHex give
 * lower case. Hex2Bytes accepts either case, returns null for an empty string and throws on an odd
 * length.
 */
package cn.torrelix.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ByteToolTest {
    @Test
    public void hexBothWays() {
        byte[] bytes = {0x0A, (byte) 0xFF, 0x00, 0x7F};
        assertEquals("0AFF007F", ByteTool.Bytes2Hex(bytes));
        // The arguments 1 and 9 give the hex from index 1 to the array's end, even though 9
        // exceeds its length.
        assertEquals("FF007F", ByteTool.Bytes2Hex(bytes, 1, 9));
        assertEquals("ff", ByteTool.Byte2Hex((byte) -1));
        assertEquals("0aff007f", ByteTool.printHex(bytes));
        assertArrayEquals(bytes, ByteTool.Hex2Bytes("0aFF007f"));
        assertEquals(-1, ByteTool.Hex2Byte("FF"));
        assertNull(ByteTool.Hex2Bytes(""));
    }

    @Test(expected = StringIndexOutOfBoundsException.class)
    public void anOddLengthHexIsRefused() {
        ByteTool.Hex2Bytes("0AF");
    }
}
