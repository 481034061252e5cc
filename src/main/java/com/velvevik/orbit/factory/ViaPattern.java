/*
 * Turns a cut-pattern string into one bitmask per row and answers whether a given row and column
 * should be cut. A pattern alternates hex row counts with row definitions; expand unrolls "R"
 * repeat runs, reverses each row's bit order, and stores the resulting BigInteger once for every
 * row it covers. shouldCut then tests single bits of those stored masks, and the two string
 * methods print them back.
 */
package com.velvevik.orbit.factory;

import com.velvevik.acl.ALog;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

class ViaPattern
{
    /**
     * Parsing problems are logged inside expand, so a malformed pattern still yields an instance,
     * possibly with fewer rows or none at all.
     */
    static ViaPattern newViaPattern(String pattern)
    {
        ViaPattern vp = new ViaPattern();
        vp.expand(pattern);
        return vp;
    }

    static Pattern mDefViaPattern = Pattern.compile("_?([0-9A-Fa-f]+)_(R[0-9A-Fa-f])*([0-9A-Fa-f]+)");
    /**
     * One mask per expanded row, in pattern order; bit n of a row's mask is set when column n is
     * to be cut.
     */
    ArrayList<BigInteger> bitmask = new ArrayList<>();

    private ViaPattern()
    {
    }

    // Maps each hex digit to the digit whose four bits are in reverse order
    static Map<Character, Character> mReverseBits =
            Map.ofEntries(
                Map.entry('0', '0'),
                Map.entry('1', '8'),
                Map.entry('2', '4'),
                Map.entry('3', 'C'),
                Map.entry('4', '2'),
                Map.entry('5', 'A'),
                Map.entry('6', '6'),
                Map.entry('7', 'E'),
                Map.entry('8', '1'),
                Map.entry('9', '9'),
                Map.entry('A', '5'),
                Map.entry('B', 'D'),
                Map.entry('C', '3'),
                Map.entry('D', 'B'),
                Map.entry('E', '7'),
                Map.entry('F', 'F'));

    /**
     * Reverses the whole bit string: digits are read from last to first and each is swapped for
     * its bit-reversed digit, so the leftmost bit of the input becomes bit 0. For "C0" (11000000)
     * the result is "03", value 3, which sets columns 0 and 1.
     */
    private String reverse(String numberInHex)
    {
        // Upper-casing lets lowercase digits match the table's keys.
        numberInHex = numberInHex.toUpperCase();
        StringBuilder rev = new StringBuilder();
        try
        {
            for(int i = numberInHex.length() - 1; i >= 0; i--)
            {
                rev.append(mReverseBits.get(numberInHex.charAt(i)));
            }
        }
        catch(Exception e)
        {
            ALog.logWarn(e, "Unable to reverse hex number string: %s", numberInHex);
            // An empty result makes the BigInteger parse in expand throw, and that failure is
            // logged there.
            rev.setLength(0);
        }
        return rev.toString();
    }

    // Expands "R<count><digit>" sequences into <count> copies of <digit>
    private String getHexDigits(String rowDefinition)
    {
        StringBuilder hexDigits = new StringBuilder();
        for (int index = 0; index < rowDefinition.length(); index++)
        {
            int repeat = 1;
            if(rowDefinition.startsWith("R", index))
            {
                // The repeat count is a single hex digit after an uppercase "R", so one run gives
                // at most 15 copies and a count of 0 drops the digit; "R3F0" expands to "FFF0".
                repeat = Character.digit(rowDefinition.charAt(index + 1), 16);
                // Moving two positions leaves index on the digit to copy; the loop's own increment
                // then steps past it.
                index += 2;
            }
            char hex = rowDefinition.charAt(index);
            for (int i = 0; i < repeat; i++)
            {
                hexDigits.append(hex);
            }
        }
        return hexDigits.toString();
    }

    /**
     * Reads tokens in pairs, a hex row count then a row definition, until tokens run out or an
     * "MC" or "MR" token is met. Example "2_C0_1_R3F": two rows of mask 3, then one row "FFF",
     * which reverses to itself as 0xFFF.
     */
    private void expand(String pattern)
    {
        try
        {
            String[] cutPattern = pattern.split("_");
            for(int i = 0; i < cutPattern.length; i += 2)
            {
                if("MC".equals(cutPattern[i]) || "MR".equals(cutPattern[i]))
                {
                    break;
                }
                int numRows = Integer.parseInt(cutPattern[i], 16);
                String hexDigits = getHexDigits(cutPattern[i+1]);
                hexDigits = reverse(hexDigits);
                BigInteger bi = new BigInteger(hexDigits, 16);
                for(int nr = 0; nr < numRows; nr++)
                {
                    bitmask.add(bi);
                }
            }
        }
        catch(Exception e)
        {
            // A failure stops parsing, but rows added before it stay in bitmask; an odd token
            // count fails this way when cutPattern[i+1] is read.
            ALog.logWarn(e, "Unable to parse pattern: %s in DEF VIA.", pattern);
        }
    }

    /**
     * Tests bit colIndex of the row's mask. An out-of-range rowIndex or a negative colIndex
     * throws, is logged and gives false, and any column above the row's highest set bit also gives
     * false.
     */
    boolean shouldCut(int rowIndex, int colIndex)
    {
        BigInteger bi = BigInteger.ZERO;
        try
        {
            bi = bi.setBit(colIndex);
            BigInteger test = bi.and(bitmask.get(rowIndex));
            return !test.equals(BigInteger.ZERO);
        }
        catch(Exception e)
        {
            ALog.logWarn(e, "Unable to get maskbit for row: %d, column: %d.", rowIndex, colIndex);
        }
        return false;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (BigInteger bm : bitmask)
        {
            // Rows print as hex of the reversed masks, so they differ from the input definitions,
            // and BigInteger drops leading zeros.
            sb.append(bm.toString(16));
            sb.append(System.lineSeparator());
        }
        return sb.toString();
    }

    /**
     * Same digits as toString but with no separator, so rows of differing length run together.
     */
    public String toHexString()
    {
        StringBuilder sb = new StringBuilder();
        for (BigInteger bm : bitmask)
        {
            sb.append(bm.toString(16));
        }
        return sb.toString();
    }
}
