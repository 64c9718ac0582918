/*
 * Reads the ImageJ block from a TIFF image's metadata and splits it into parts: info text, slice
 * labels, display ranges, channel LUTs, ROI and overlay bytes, plus generic extra entries.
 * extractImageJHeader reads two tag fields, a list of byte counts and the byte block, checks that
 * the counts fit the block, then streams the block through decodeMetaData. The decoder reads a
 * header of (type, count) pairs and walks the block in that order. It hands each run of counts to
 * a get method, which reads its share of bytes from the same stream. Results are stored in the
 * instance fields, which stay null for absent parts.
 */
package uk.co.zentebex.util;

import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.metadata.IIOMetadata;

/**
 * 
 * ImageJ puts some very useful metadata is put into TIFF images. However
 * classes such as TIFFDirectory do not extract this automatically. This class
 * works out how to do this. A lot of the code replicates functions in ImageJ.
 *
 */
public class ImageJTiffMetadataExtractor
{
    private static final String CLASS_NAME = ImageJTiffMetadataExtractor.class
        .getName();
    static final Logger logger = Logger.getLogger(CLASS_NAME);

    private String info = null; // info
    /**
     * One byte array per channel, each holding three equal-length planes that getLUTSize and
     * getLUTEntry index into.
     */
    private byte[][] channelLuts = null; // luts
    public String[] sliceLabels = null; // labels
    public double[] displayRanges = null; // ranges
    public int[] metaDataTypes = null; // properties
    /**
     * Parallel to metaDataTypes: metaData[k] holds the raw bytes of the k-th entry whose type is
     * below 0xffffff, in block order.
     */
    public byte[][] metaData = null; // properties
    public byte[] roi = null; // rois
    public byte[][] overlay = null; // overlays

    /**
     * TIFF tag numbers looked up in the directory: the first lists one byte count per piece of the
     * ImageJ block, the second holds the block itself.
     */
    private static final int META_DATA_BYTE_COUNTS = 50838; // ImageJ metadata
    private static final int META_DATA = 50839; // ImageJ metadata
    private static final int NIH_IMAGE_HDR = 43314;

    /**
     * Compared with ints read from the block: the block must open with MAGIC_NUMBER, and each
     * later type code picks a decoder.
     */
    private static final int MAGIC_NUMBER = 1229605194;
    private static final int INFO = 1768842863;
    private static final int LABELS = 1818321516;
    private static final int RANGES = 1918987879;
    private static final int LUTS = 1819636851;
    private static final int ROI = 1919904032;
    private static final int OVERLAY = 1870030194;

    /**
     * Copied from the byte count tag. Entry 0 is the header size in bytes, and each later entry is
     * the length of one data piece, in the order the header lists them.
     */
    private int[] metaDataCounts = null;

    private ImageJTiffMetadataExtractor()
    {
    }

    /**
     * Returns null when metadata is null, when the byte count tag is absent or when the counts do
     * not fit the byte block. Otherwise it returns an instance, whose fields may still all be null
     * if decodeMetaData rejects the header.
     */
    public static ImageJTiffMetadataExtractor extractImageJHeader(
        IIOMetadata metadata) throws IOException
    {
        logger.severe("extractImageJHeader START");
        if (metadata == null)
        {
            return null;
        }
        TIFFDirectory tiffDirectory = TIFFDirectory.createFromMetadata(metadata);

        logger.severe("extractImageJHeader 0");
        TIFFField tiffField = tiffDirectory
            .getTIFFField(META_DATA_BYTE_COUNTS);
        if (tiffField == null)
        {
            return null;
        }

        logger.severe("extractImageJHeader 1");
        ImageJTiffMetadataExtractor imageJMetadata = new ImageJTiffMetadataExtractor();
        imageJMetadata.metaDataCounts = new int[tiffField.getCount()];
        for (int i = 0; i < tiffField.getCount(); i++)
        {
            imageJMetadata.metaDataCounts[i] = tiffField.getAsInt(i);
        }
        logger.severe("extractImageJHeader 2");
        tiffField = tiffDirectory.getTIFFField(META_DATA);
        byte[] metaDataBytes = tiffField.getAsBytes();
        // Every later read takes its length from these counts, so a total larger than the block
        // would ask the stream for more bytes than it holds.
        if (!imageJMetadata.countsFit(metaDataBytes.length))
        {
            return null;
        }

        boolean littleEndian = false;
        logger.severe("extractImageJHeader 3");
        try (EndianInputStream in = new EndianInputStream(
            new ByteArrayInputStream(metaDataBytes), littleEndian);)
        {
            imageJMetadata.decodeMetaData(in);
        }
        logger.severe("extractImageJHeader END");
        return imageJMetadata;
    }

    /**
     * Sums in a long so that many large counts cannot overflow. Any negative count or an empty
     * list fails. Example: counts {28, 40, 16} need a block of at least 84 bytes.
     */
    private boolean countsFit(int available)
    {
        long total = 0;
        for (int count : metaDataCounts)
        {
            if (count < 0)
            {
                return false;
            }
            total += count;
        }
        return metaDataCounts.length > 0 && total <= available;
    }

    private void decodeMetaData(EndianInputStream in) throws IOException
    {
        logger.severe("decodeMetaData START");
        // Entry 0 is the header length: 4 bytes of magic number plus 8 bytes per (type, count)
        // pair. So 12 allows one pair and 804 allows (804 - 4) / 8 = 100 pairs; a size outside
        // that range returns with nothing decoded.
        int hdrSize = metaDataCounts[0];
        if (hdrSize < 12 || hdrSize > 804)
        {
            return;
        }

        logger.severe("decodeMetaData 0");
        int magicNumber = in.readInt();
        if (magicNumber != MAGIC_NUMBER)
        {
            return;
        }
        logger.severe("decodeMetaData 1");

        int nTypes = (hdrSize - 4) / 8;
        int[] types = new int[nTypes];
        int[] counts = new int[nTypes];
        int extraMetaDataEntries = 0;
        int entryTotal = 0;

        for (int i = 0; i < nTypes; i++)
        {
            types[i] = in.readInt();
            counts[i] = in.readInt();
            // Keeps the running total of counts within metaDataCounts.length - 1, the entries
            // after the header size, so every index from start to start + count - 1 used below
            // stays in range. Example: with 5 entries, counts 2 then 3 fail on the second pair
            // because 3 > 5 - 1 - 2.
            if (counts[i] < 0
                || counts[i] > metaDataCounts.length - 1 - entryTotal)
            {
                return;
            }
            entryTotal += counts[i];
            // Only types below 0xffffff are stored generically. The named constants all exceed
            // that value, so the metaData arrays are sized for the generic entries alone.
            if (types[i] < 0xffffff)
            {
                extraMetaDataEntries += counts[i];
            }
        }

        logger.severe("decodeMetaData 2");
        metaDataTypes = new int[extraMetaDataEntries];
        metaData = new byte[extraMetaDataEntries][];

        // start is the metaDataCounts index of the first piece of the current type. It begins at 1
        // because entry 0 is the header size, and it grows by each count.
        int start = 1;
        int eMDindex = 0;
        // The stream is read in header order, so each type's pieces must be consumed (decoded,
        // stored or skipped) before the next type's bytes line up. An INFO, RANGES or ROI pair
        // with count 0 falls through to skipUnknownType, which then reads nothing.
        for (int i = 0; i < nTypes; i++)
        {
            if (types[i] == INFO && counts[i] > 0)
            {
                getInfoProperty(in, start);
            }
            else if (types[i] == LABELS)
            {
                getSliceLabels(in, start, start + counts[i] - 1);
            }
            else if (types[i] == RANGES && counts[i] > 0)
            {
                getDisplayRanges(in, start);
            }
            else if (types[i] == LUTS)
            {
                getLuts(in, start, start + counts[i] - 1);
            }
            else if (types[i] == ROI && counts[i] > 0)
            {
                getRoi(in, start);
            }
            else if (types[i] == OVERLAY)
            {
                getOverlay(in, start, start + counts[i] - 1);
            }
            else if (types[i] < 0xffffff)
            {
                for (int j = start; j < start + counts[i]; j++)
                {
                    int len = metaDataCounts[j];
                    metaData[eMDindex] = in.readBytes(len);
                    metaDataTypes[eMDindex] = types[i];
                    eMDindex++;
                }
            }
            else
            {
                skipUnknownType(in, start, start + counts[i] - 1);
            }
            start += counts[i];
        }

        logger.log(Level.FINE, "ImageJ header {0}", this);
        logger.severe("decodeMetaData END");

    }

    private void getInfoProperty(EndianInputStream in, int first)
        throws IOException
    {
        int len = metaDataCounts[first];
        // The byte length is halved to give the number of characters passed to readCharsAsString.
        info = in.readCharsAsString(len / 2);
    }

    private void getSliceLabels(EndianInputStream in, int first, int last)
        throws IOException
    {
        sliceLabels = new String[last - first + 1];
        int index = 0;
        for (int i = first; i <= last; i++)
        {
            int len = metaDataCounts[i];
            sliceLabels[index++] = in.readCharsAsString(len / 2);
        }
    }

    private void getDisplayRanges(EndianInputStream in, int first)
        throws IOException
    {
        // Each range value is an 8-byte double, so a 32-byte piece gives 4 values.
        int n = metaDataCounts[first] / 8;
        displayRanges = new double[n];
        for (int i = 0; i < n; i++)
            displayRanges[i] = in.readDouble();
    }

    private void getLuts(EndianInputStream in, int first, int last)
        throws IOException
    {
        // One array per piece from first to last inclusive: with first 3 and last 5 there are 3
        // LUTs.
        channelLuts = new byte[last - first + 1][];
        int index = 0;
        for (int i = first; i <= last; i++)
        {
            int len = metaDataCounts[i];
            channelLuts[index] = in.readBytes(len);
            index++;
        }
    }

    private void getRoi(EndianInputStream in, int first) throws IOException
    {
        int len = metaDataCounts[first];
        roi = in.readBytes(len);
    }

    private void getOverlay(EndianInputStream in, int first, int last)
        throws IOException
    {
        overlay = new byte[last - first + 1][];
        int index = 0;
        for (int i = first; i <= last; i++)
        {
            int len = metaDataCounts[i];
            overlay[index] = in.readBytes(len);
            index++;
        }
    }

    private void skipUnknownType(EndianInputStream in, int first, int last)
        throws IOException
    {
        for (int i = first; i <= last; i++)
        {
            int len = metaDataCounts[i];
            in.skip(len);
        }
    }

    /**
     * The LUT bytes form three planes of equal length, one after another, so 768 bytes give 256
     * entries.
     */
    public int getLUTSize(int imageIndex)
    {
        return channelLuts[imageIndex].length / 3;
    }

    public int getLUTEntry(int imageIndex, int lutIndex)
    {
        int c = 0;
        byte[] lut = channelLuts[imageIndex];
        int lutSize = getLUTSize(imageIndex); 
        // Packs one byte from each plane into an int: the first plane goes to bits 16-23, the
        // second to bits 8-15 and the third to bits 0-7. Masking with 0xff stops sign extension.
        // With size 256 and lutIndex 5, the bytes come from offsets 5, 261 and 517.
        c = (lut[lutSize * 0 + lutIndex] & 0xff) << 16;
        c = c | (lut[lutSize * 1 + lutIndex] & 0xff) << 8;
        c = c | (lut[lutSize * 2 + lutIndex] & 0xff);
        return c;
    }

    
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("ImageJTiffMetadataExtractor [" + 
            "info=" + info + ", channelLuts=" + Arrays.toString(channelLuts) + 
            ", sliceLabels=" + Arrays.toString(sliceLabels) + 
            ", displayRanges=" + Arrays.toString(displayRanges) +
            ", metaDataTypes=" + Arrays.toString(metaDataTypes) + 
            ", metaData=" + Arrays.toString(metaData) + 
            ", roi=" + Arrays.toString(roi) + 
            ", overlay=" + Arrays.toString(overlay) + 
            ", metaDataCounts=" + Arrays.toString(metaDataCounts) + "]");
        // After the one-line summary, each LUT is printed again on its own tab-indented line.
        if (channelLuts != null)
        {
            for (byte[] lut : channelLuts)
            {
                sb.append(String.format("\t%s%n", Arrays.toString(lut)));
            }
        }
        return sb.toString();
    }

}
