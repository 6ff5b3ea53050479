/*
 * Keeps a lazily loaded table of 57 images, with a second bank of 57 slots for mirrored copies,
 * alongside integer math helpers for angles, distances, collisions and random numbers.
 * loadImageTable fills the per-image file id, palette id, mirror flag and width arrays from a
 * resource, and getImage reads those arrays when it decides how to build an image. getImage loads
 * a PNG on first request and counts references; release lowers the count and releaseUnused drops
 * both slots of any image whose count has reached zero. Paletted or mirrored images are built by
 * patching PNG bytes in the shared imageData buffer, and then recomputing the changed chunk CRC,
 * and for mirrors the zlib Adler-32 sum, before decoding.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public class ImageCache extends BitmapFont {
  /**
   * Slots 0 to 56 hold the normal image for each id, and slots 57 to 113 hold the mirrored copy of
   * the same id.
   */
  public static final Image[] images;
  public static final byte[] imageIds;
  public static final byte[] paletteIds;
  public static final byte[] mirrorFlags;
  public static final short[] imageWidths;
  /**
   * Raised by every getImage call and lowered by release; releaseUnused frees an id once its count
   * is zero or below.
   */
  public static final byte[] refCounts;

  public static final int[] primes = { 2, 3, 5, 7, 11, 13 };

  static {
    // The first char of the string gives the table size, and the chars after it supply the entries
    // in order. sin and cos index the table from 0 up to 90.
    short[] sinValues = new short["\133\0\4\11\15\22\26\33\37\44\50\54\61\65\72\76\102\107\113\117\123\130\134\140\144\150\154\160\164\170\174\200\204\210\213\217\223\226\232\236\241\245\250\253\257\262\265\270\273\276\301\304\307\312\314\317\322\324\327\331\333\336\340\342\344\346\350\352\354\355\357\361\362\363\365\366\367\370\371\372\373\374\375\376\376\377\377\377\u0100\u0100\u0100\u0100".charAt(0)];
    int i = 0;
    int j = 0;

    // j runs one ahead of i so the leading size char is not copied into the table.
    for (j = 1; i < sinValues.length; j++) {
      sinValues[i] = (short) "\133\0\4\11\15\22\26\33\37\44\50\54\61\65\72\76\102\107\113\117\123\130\134\140\144\150\154\160\164\170\174\200\204\210\213\217\223\226\232\236\241\245\250\253\257\262\265\270\273\276\301\304\307\312\314\317\322\324\327\331\333\336\340\342\344\346\350\352\354\355\357\361\362\363\365\366\367\370\371\372\373\374\375\376\376\377\377\377\u0100\u0100\u0100\u0100".charAt(j);
      i++;
    }

    sinTable = sinValues;
    images = new Image[114]; // maximum number of images
    imageIds = new byte[57]; // maximum number of unique images
    paletteIds = new byte[57];
    mirrorFlags = new byte[57];
    imageWidths = new short[114]; // maximum number of images
    refCounts = new byte[57]; // maximum number of unique images

    // The loader scratch state starts empty; getImage allocates crcTable and imageData only while
    // it builds a patched image.
    crcTable = null;
    idatOffset = -1;
    paletteOffset = -1;
    width = 0;
    height = 0;
    imageLength = 0;
    imageData = null;
  }

  /**
   * Edges are inclusive, so touching rectangles count as overlapping: with px=0, pw=10 and rx=10,
   * the test 10 >= 10 passes.
   */
  public static final boolean rectOverlap(int px, int py, int pw, int ph,
      int rx, int ry, int rw, int rh) {
    return px + pw >= rx && px <= rx + rw && py + ph >= ry && py <= ry + rh;
  }

  /**
   * Returns the crossing point of segment (x1,y1)-(x2,y2) with segment (x3,y3)-(x4,y4), or null.
   * Each product is shifted right by 8, which scales the numerators and the denominator alike, so
   * their ratios keep their meaning.
   */
  public static final int[] lineIntersection(int x1, int y1, int x2, int y2,
      int x3, int y3, int x4, int y4) {
    int[] intersection = new int[2];
    intersection[0] = 0;
    intersection[1] = 0;
    long dx1 = x2 - x1; // ile skal i osi X
    long dy1 = y2 - y1; // ile skal i osi Y
    long dy2 = y4 - y3; // ile skal w osi Y linii 2
    long dx2 = x4 - x3; // ile skal w osi X lunii 2
    long denominator = ((dx2 * dy1) >> 8) - ((dx1 * dy2) >> 8);
    long deltaX = x3 - x1; // odleglosc miedzy x
    long deltaY = y3 - y1; // odleglosc miedzy y
    long numeratorA = ((deltaY * dx2) >> 8) - ((dy2 * deltaX) >> 8);
    long numeratorB = ((dx1 * deltaY) >> 8) - ((dy1 * deltaX) >> 8);

    // Making the denominator non-negative lets the range checks below compare both numerators
    // against it with a single sign.
    if (denominator >= 0) {
    } else {
      numeratorB = -1 * numeratorB;
      numeratorA = -1 * numeratorA;
      denominator = -1 * denominator;
    }

    // czy proste sa rownolegle?
    if (denominator == 0) {
      if (numeratorA != 0 || numeratorB != 0) {
        return null; // proste rownolegle
      }

      // czy proste sa rownolegle, ale nie na tej samej
      int startX1, endX1, startY1, endY1;
      int startX2, endX2, startY2, endY2;

      // Each segment's endpoints are sorted per axis so the box test below compares a minimum
      // against a maximum.
      if (dx1 >= 0) {
        startX1 = x1;
        endX1 = x2;
      } else {
        startX1 = x2;
        endX1 = x1;
      }
      if (dy1 >= 0) {
        startY1 = y1;
        endY1 = y2;
      } else {
        startY1 = y2;
        endY1 = y1;
      }
      if (dx2 >= 0) {
        startX2 = x3;
        endX2 = x4;
      } else {
        startX2 = x4;
        endX2 = x3;
      }
      if (dy2 >= 0) {
        startY2 = y3;
        endY2 = y4;
      } else {
        startY2 = y4;
        endY2 = y3;
      }

      // Rejects the pair only when their bounding boxes are apart on both axes.
      if ((endX1 < startX2 || endX2 < startX1) && (endY1 < startY2 || endY2 < startY1)) {
        return null;
      }
    }

    // czy prosta1 przecina prosta2
    if (numeratorA <= 0 || numeratorA >= denominator) {
      return null; // brak przeciecia
    }

    if (numeratorB <= 0 || numeratorB >= denominator) {
      return null; // brak przeciecia
    }

    // obliczamy przeciecie
    intersection[0] = x1 + (int) ((numeratorA * dx1) / denominator);
    intersection[1] = y1 + (int) ((numeratorA * dy1) / denominator);

    return intersection;
  }

  public static String debugString() {
    return "NO-DEBUG-STRING";
  }

  /**
   * Reads a big-endian int, which is the byte order PNG uses for chunk lengths and CRCs.
   */
  private static int readInt(byte[] data, int off) {
    return ((data[off] << 8 | (data[off + 1] & 255)) << 8 | (data[off + 2] & 255)) << 8
        | (data[off + 3] & 255);
  }

  /**
   * Writes v big-endian, the inverse of readInt.
   */
  private static void writeInt(int v, byte[] data, int off) {
    data[off] = (byte) (v >>> 24);
    data[off + 1] = (byte) (v >>> 16);
    data[off + 2] = (byte) (v >>> 8);
    data[off + 3] = (byte) v;
  }

  /**
   * Table-driven CRC-32 of the kind PNG chunks carry. It depends on crcTable, which getImage fills
   * only for the length of a patched load.
   */
  private static int crc32(byte[] data, int off, int len) {
    int c = 0xffffffff;

    for (int i = off; i < off + len; i++) {
      c = crcTable[(c ^ data[i]) & 0xff] ^ (c >>> 8);
    }

    return c ^ 0xffffffff;
  }

  public static final int abs(int x) {
    return (x < 0) ? -x : x;
  }

  /**
   * Steps a toward b by delta and snaps to b once they are closer than delta. Example: a=10, b=3,
   * delta=4 gives abs(-7) >= 4, the delta becomes -4, and the result is 6.
   */
  public static final int moveTowards(int a, int b, int delta) {
    if (abs(b - a) >= delta) {
      if (b < a) {
        delta = -delta;
      }

      return a + delta;
    } else {
      return b;
    }
  }

  public static final int clamp(int value, int min, int max) {
    if (value < min) {
      return min;
    } else if (value > max) {
      return max;
    } else {
      return value;
    }
  }

  /**
   * Returns the mirrored copy stored 57 slots above the id; the slot stays null unless that id was
   * loaded with its mirror flag set.
   */
  public static final Image getFlippedImage(int id) {
    return images[id + 57];
  }

  /**
   * For last > first the result lies from first to last - 1. Example: randomRange(5, 8) calls
   * nextRandom(3), which gives 0 to 2, so the result is 5 to 7.
   */
  public static final int randomRange(int first, int last) {
    return nextRandom(last - first) + first;
  }

  /**
   * Clears both banks for every id whose count is zero or below; the counts themselves are left as
   * they are.
   */
  public static final void releaseUnused() {
    for (int i = 0; i < 57; i++) {
      if (refCounts[i] <= 0) {
        images[i] = null;
        images[i + 57] = null;
      }
    }

    ScreenConfig.imagesChanged();
  }

  /**
   * Matches either bank and returns the base id, so a mirrored image maps back to its id in 0 to
   * 56.
   */
  public static final int indexOf(Image image) {
    for (int i = 0; i < 57; i++) {
      if (images[i] == image || images[i + 57] == image) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Compares only against the normal bank, so passing a mirrored image changes no count. It
   * returns null in every case, which lets a caller clear its own reference in the same statement.
   */
  public static final Image release(Image image) {
    if (image != null) {
      for (int i = 0; i < 57; i++) {
        if (images[i] == image) {
          refCounts[i]--;

          return null;
        }
      }
    }

    return null;
  }

  public static final Random random = new Random(System.currentTimeMillis());

  /**
   * For n > 0 the result is 0 to n-1, and for n < 0 it is -(|n|-1) to 0, because Java's % takes
   * the sign of the dividend. n = 0 returns 0.
   */
  public static final int nextRandom(int maxValue) {
    if (maxValue != 0) {
      int value = abs(random.nextInt()) % maxValue;
      if (maxValue < 0) {
        return -value;
      } else {
        return (maxValue == 0) ? 0 : value;
      }
    }

    return maxValue;
  }

  public static final short[] sinTable;

  /**
   * Subtracts 90 degrees and then applies the same quadrant folding as sin, so cos(a) equals sin(a
   * - 90).
   */
  public static final int cos(int angle) {
    angle -= 90;

    while (angle < 0) {
      angle += 360;
    }

    int fixedAngle = angle % 360;

    if (fixedAngle >= 0 && fixedAngle < 90) {
      return sinTable[fixedAngle];
    } else if (fixedAngle >= 90 && fixedAngle < 180) {
      return sinTable[-fixedAngle + 180];
    } else if (fixedAngle >= 180 && fixedAngle < 270) {
      return -sinTable[fixedAngle - 180];
    } else {
      return -sinTable[-fixedAngle + 360];
    }
  }

  public static final int sin(int angle) {
    while (angle < 0) {
      angle += 360;
    }

    // Negative angles were raised above; the modulo maps any angle to 0..359 before the quadrant
    // folding.
    int fixedAngle = angle % 360;

    if (fixedAngle >= 0 && fixedAngle < 90) {
      return sinTable[fixedAngle];
    } else if (fixedAngle >= 90 && fixedAngle < 180) {
      // The second quadrant mirrors the first: an angle of 90 reads index 90 and an angle of 179
      // reads index 1. The third and fourth quadrants repeat this with the sign negated.
      return sinTable[-fixedAngle + 180];
    } else if (fixedAngle >= 180 && fixedAngle < 270) {
      return -sinTable[fixedAngle - 180];
    } else {
      return -sinTable[-fixedAngle + 360];
    }
  }

  /**
   * Returns a whole-degree angle in the range 0..359 for the vector (x, y), taking y first.
   * Example: angleOf(10, 10) gives a ratio of 256, atanFast returns 45, and the result is 45;
   * angleOf(-10, 10) gives 360 - 45 = 315.
   */
  public static final int angleOf(int y, int x) {
    if (y == 0 && x == 0) {
      return 0; // kat nie istnieje
    }

    if (y != 0 && x != 0) {
      if (y < 0 && x < 0) {
        // The ratio is built from positive operands as an 8.8 fixed-point value, and the quadrant
        // is then restored by adding to or subtracting from 180 or 360.
        return 180 + atanFast((-y << 8) / -x);
      } else if (y > 0 && x < 0) {
        return 180 - atanFast((y << 8) / -x);
      } else if (y < 0 && x > 0) {
        return 360 - atanFast((-y << 8) / x);
      } else {
        return atanFast((y << 8) / x);
      }
    }

    if (y == 0) {
      if (x > 0) {
        return 0;
      } else {
        return 180;
      }
    }

    // x == 0
    if (y > 0) {
      return 90;
    } else {
      return 270;
    }
  }

  /**
   * Octagonal estimate: the shift terms add up to (246*max + 102*min) >> 8. Example: dx=3, dy=4
   * gives (984 + 306) >> 8 = 5.
   */
  public static final int distance(int dx, int dy) {
    if (dx < 0) {
      dx = -dx;
    }
    if (dy < 0) {
      dy = -dy;
    }

    int min = (dx < dy) ? dx : dy;
    int max = (dx < dy) ? dy : dx;

    return ((max << 8)
        + (max << 3)
        - (max << 4)
        - (max << 1)
        + (min << 7)
        - (min << 5)
        + (min << 3)
        - (min << 1)) >> 8;
  }

  // Approximate arctangent in degrees of an 8.8 fixed-point ratio.
  final private static int atanFast(int x) {
    int magnitude = (x >> 8 > 0) ? x : -x;

    if (magnitude <= 1) {
      return (x * 14668 >> 8) / (256 + (72 * (x * x >> 8) >> 8));
    }

    // Example: x=256 gives 256*14668 / 328 = 11448, and (23040 - 11448) >> 8 = 45. 23040 >> 8 is
    // 90.
    return 23040 - x * 14668 / ((x * x >> 8) + 72) >> 8;
  }

  // Angle of the vector (a, b) on a 256-step circle.
  final public static int slopeAngle(int a, int b) {
    if (a == 0 && b == 0) {
      return 0;
    }

    if (a != 0 && b != 0) {
      // The ratio is taken as an absolute 8.8 value; the signs of a and b choose the quadrant
      // afterwards.
      int ratio = abs((a << 8) / b);
      int ratioSquared = ratio * ratio >> 8;
      int angle;

      if (abs(ratio) <= 256) {
        angle = ratio * 10433 / (256 + (72 * ratioSquared >> 8));
      } else {
        angle = 16383 - ratio * 10433 / (ratioSquared + 72);
      }

      // Drops the fixed-point fraction, leaving a value in 0..63 within the quadrant.
      angle >>= 8;

      // Example: a=b=10 gives a ratio of 256 and angle = 256*10433/328 = 8142, which is 31 after
      // the shift, so the result is 192 + 33 = 225.
      if (a > 0 && b > 0) {
        return 192 + (64 - angle);
      } else if (a > 0 && b < 0) {
        return 128 + angle;
      } else if (a < 0 && b < 0) {
        return 64 + (64 - angle);
      } else {
        return angle;
      }
    }

    // On the axes, b > 0 maps to 0, b < 0 to 128, a > 0 to 192 and a < 0 to 64.
    if (a == 0) {
      if (b > 0) {
        return 0;
      } else {
        return 128;
      }
    }

    // b == 0
    if (a > 0) {
      return 192;
    } else {
      return 64;
    }
  }

  /**
   * Scratch state for loadImage, overwritten by each call.
   */
  public static int idatOffset;
  public static int paletteOffset;
  public static int width;
  public static int height;
  public static int imageLength;
  public static byte[] imageData;
  public static int[] crcTable;

  /**
   * Reads the PNG for imageId into imageData and locates IHDR, the first IDAT and PLTE. It can
   * mirror the pixels in place, swap in a palette, and then decode the result into the matching
   * slot. Every exception is swallowed, leaving the slot unset.
   */
  private static void loadImage(int imageId, boolean flipped, int colorPaletteId) {
    try {
      DataInputStream imageFileDataStream = BitmapFont.openStream(
          "/" + imageIds[imageId] + ".png");

      try {
        // Wczytaj obrazek do pamiêci
        int len = 0;
        byte[] signature = new byte[8];
        byte[] chunkType = new byte[4];

        // Reset so that a file without PLTE or IDAT leaves the offset at -1.
        idatOffset = -1;
        paletteOffset = -1;

        // Reads until read returns 0 or -1; a full 65536-byte buffer asks for 0 bytes and so ends
        // the loop.
        while (true) {
          imageLength = len;

          int l = imageFileDataStream.read(
              imageData,
              imageLength,
              imageData.length - imageLength);

          if (l <= 0) {
            break;
          }

          len = imageLength + l;
        }

        imageFileDataStream.close();

        // Wyszukaj informacje odnoœnie rozmiaru i gdzie s¹ IDAT chunks.
        int off = signature.length;

        System.arraycopy(imageData, 0, signature, 0, signature.length);

        do {
          // Each chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC; off moves
          // past the length and type so it points at the data.
          int chunkLength = readInt(imageData, off);

          System.arraycopy(imageData, off + 4, chunkType, 0, 4);
          off += 8;

          if (chunkType[0] == 'I' && chunkType[1] == 'H') { // IH..
            // IHDR
            // [int:)szerokoœæ][int:wysokoœæ][byte:bpp][byte:typ][byte:metoda_skompresowana_danych][byte:metoda_filtrowania][byte:metoda_interlace]
            width = readInt(imageData, off);
            height = readInt(imageData, off + 4);
          } else if (chunkType[0] == 'I'
              && chunkType[1] == 'D'
              && chunkType[2] == 'A'
              && chunkType[3] == 'T') {
            // IDAT (dane) - zapamietaj jego pozycje - byc moze trzeba bêdzie
            // zmieniæ
            if (idatOffset == -1) {
              // off - 8 points back at the chunk's length field, so later code reads the length
              // there and finds the data 8 bytes on.
              idatOffset = off - 8;
            }
          } else if (chunkType[0] == 'P'
              && chunkType[1] == 'L'
              && chunkType[2] == 'T'
              && chunkType[3] == 'E') {
            if (paletteOffset == -1) {
              paletteOffset = off - 8;
            }
          }

          // Skips the data plus the 4-byte CRC to reach the next chunk.
          off += chunkLength + 4;
        }
        // until last section
        while (chunkType[0] != 'I' || chunkType[1] != 'E');
      } catch (Exception e) {
        e.printStackTrace();
      }

      // Mirroring edits pixel bytes in place. It treats the IDAT zlib stream as stored deflate
      // blocks and each row as one filter byte followed by width bytes.
      if (flipped) {
        // Mirror each row inside the stored deflate blocks and recompute the
        // Adler-32 sums (adlerA and adlerB).
        int rowStart = 1;
        int blockLength = 0; // blok w pamiêci danych
        int blockStart = 0; // aktualna pozycja w pamiêci danych
        int adlerA = 1;
        // idatOffset + 8 reaches the chunk data, and 2 more skip the zlib header, leaving the
        // first block header.
        int blockData = idatOffset + 10;
        int adlerB = 0;

        for (int y = 0; y < height; y++) {
          // Move on to the next block once the row starts beyond the current one.
          if (rowStart >= blockStart + blockLength) {
            blockStart += blockLength; // pozycja+rozmiar danych z poprzedniego epizodu
            blockData += blockLength + 5; // offset + rozmiar danych z poprzedniego
            // epizodu
            blockLength = ((imageData[blockData - 3] & 255) << 8) | (imageData[blockData - 4] & 255);
          }

          // Counts the row's filter byte as zero: the A sum stays the same and B gains A.
          adlerB += adlerA;
          // Flip a row.
          int left = rowStart; // pierwsza kolumna wiersza DO OBRÓCENIA
          int right = rowStart + (width - 1); // ostatnia kolumna wiersza DO
          // OBRÓCENIA

          while (left < right) {
            // Adding 5 skips the next block's header when a column lies past the end of the
            // current block.
            int leftAt = blockData + (left - blockStart) + ((left >= blockStart + blockLength) ? 5 : 0);
            int rightAt = blockData + (right - blockStart) + ((right >= blockStart + blockLength) ? 5 : 0);
            byte b = imageData[leftAt];

            imageData[leftAt] = imageData[rightAt];
            imageData[rightAt] = b;
            // Adler-32 running sums over the new left-half bytes, taken in stream order.
            adlerA += imageData[leftAt] & 255;
            adlerB += adlerA;
            left++;
            right--;
          }

          // Update the checksums over the flipped row.
          for (int i = width / 2; i < width; i++) {
            adlerA += imageData[blockData + (rowStart + i - blockStart) + ((rowStart + i >= blockStart + blockLength) ? 5 : 0)] & 255;
            adlerB += adlerA;
          }

          // 65536 leaves 15 modulo 65521, so this fold keeps the sums small without dividing.
          // Example: 70000 becomes 4464 + 15 = 4479, which equals 70000 - 65521.
          adlerB = (adlerB & 65535) + (adlerB >>> 16) * 15;
          // Moves past width pixel bytes and the next row's filter byte.
          rowStart += width + 1;
          adlerA = (adlerA & 65535) + (adlerA >>> 16) * 15;
        }

        // Compute the index of the checksum data.
        int idatData = idatOffset;
        int idatLength = readInt(imageData, idatData);

        idatData += 8; // idat_offset[int:rozmiar], po opuszczeniu.

        // aktualizacja sumy kontrolnej
        if (adlerA >= 65521) {
          adlerA -= 65521;
        }

        adlerB = (adlerB & 65535) + (adlerB >>> 16) * 15;

        if (adlerB >= 65521) {
          adlerB -= 65521;
        }

        // The mirrored result goes into the second bank, so the index shifts before the image is
        // decoded and stored.
        imageId += 57; // kolejny przesuniêty obrazek wczytany (rozmiar - unikalne
        // obrazki / palety / alphy)
        writeInt((adlerB << 16) | adlerA, imageData, idatData + idatLength - 4);

        // Compute and write the chunk's CRC.
        writeInt(
            crc32(imageData, idatData - 4, idatLength + 4),
            imageData,
            idatData + idatLength);
      }

      // ----

      if (colorPaletteId != -1) {
        // Overwrites the PLTE data with chunkLength bytes from the palette entry and then
        // recomputes that chunk's CRC. Any exception here is ignored and the image is still
        // decoded.
        DataInputStream paletteStream = BitmapFont.findEntry("/palettes.bin", colorPaletteId);
        try {
          int dataOffset = paletteOffset + 8;
          int chunkLength = readInt(imageData, paletteOffset);

          paletteStream.readFully(imageData, dataOffset, chunkLength);
          paletteStream.close();

          writeInt(
              crc32(imageData, dataOffset - 4, chunkLength + 4),
              imageData,
              dataOffset + chunkLength);
        } catch (Exception e) {
        }
      }

      try {
        // Decodes only the imageLength bytes actually read, not the whole buffer.
        images[imageId] = Image.createImage(imageData, 0, imageLength);
      } catch (Exception e) {
        new StringBuffer().append("Trouble creating flipped/paletted image: ").append(
            imageId).append(" ").append(imageIds[imageId])
            .append(" -- ").append(e.toString()).toString();
      }

      imageWidths[imageId] = (short) images[imageId].getWidth();
    } catch (Exception e) {
    }
  }

  /**
   * image.bin holds 57 file ids, 57 palette ids, 57 mirror flags and then the widths, in that
   * order. A failed read is ignored, yet listeners are still notified.
   */
  public static final void loadImageTable() {
    try {
      DataInputStream imageBinStream = BitmapFont.openStream("/image.bin");

      imageBinStream.readFully(imageIds, 0, 57);
      imageBinStream.readFully(paletteIds, 0, 57);
      imageBinStream.readFully(mirrorFlags, 0, 57);

      BitmapFont.readShorts(imageWidths, 0, 57, 1, imageBinStream);
      imageBinStream.close();
    } catch (Exception e) {
    }

    ScreenConfig.imagesChanged();
  }

  /**
   * Decodes the file unmodified, with no CRC table or buffer needed.
   */
  private static void loadPlainImage(int imageId) {
    try {
      images[imageId] = BitmapFont.loadImage("/" + imageIds[imageId] + ".png");
      imageWidths[imageId] = (short) images[imageId].getWidth();
    } catch (Exception e) {
    }
  }

  /**
   * Loads on first request: a plain image when it has no mirror flag and its palette id is -1, and
   * a patched build otherwise.
   */
  public static final Image getImage(int imageId) {
    if (images[imageId] == null) {
      boolean mirrored = (mirrorFlags[imageId] != 0);

      if (!mirrored && paletteIds[imageId] == -1) {
        loadPlainImage(imageId);
      } else {
        // Allocated for each patched load and freed below; the 64 KB buffer caps the PNG size.
        crcTable = new int[256];
        imageData = new byte[65536];

        // Standard reflected CRC-32 table for the polynomial 0xedb88320.
        for (int n = 0; n < 256; n++) {
          int c = n;

          for (int k = 0; k < 8; k++) {
            if ((c & 1) == 0) {
              c = c >>> 1;
            } else {
              c = 0xedb88320 ^ (c >>> 1);
            }
          }
          crcTable[n] = c;
        }

        // With the mirror flag set, this first pass fills slot imageId + 57, so the normal slot is
        // loaded separately below from a fresh read of the file.
        loadImage(imageId, mirrored, paletteIds[imageId]);

        if (mirrored) {
          if (paletteIds[imageId] != -1) {
            loadImage(imageId, false, paletteIds[imageId]);
          } else {
            loadPlainImage(imageId);
          }
        }

        imageData = null;
        crcTable = null;
      }
    }

    // Counted on every call, including hits on an image already cached.
    refCounts[imageId]++;
    ScreenConfig.imagesChanged();

    return images[imageId];
  }
}
