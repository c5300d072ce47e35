package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class EncodedPayload {

  // Base64 Data
  private static int overheadLength = 4;

  public byte[] rawData = null;
  private int encodedStatus = -1;
  public byte[] encodedData = null;
  boolean isRaw = false;

  public EncodedPayload() {}

  /**
   * Initialize Encoded Payload from raw data
   */
  public EncodedPayload(byte[] iRawData)
      throws IOException
  {
    encodeBase64(iRawData, iRawData.length);
  }

  /**
   * Initialize Encoded Payload from raw data; the flag is not used
   */
  public EncodedPayload(byte[] iRawData, byte flag)
      throws IOException
  {
    encodeBase64(iRawData, iRawData.length);
  }

  /**
   * Initialize Encoded Payload from encoded data
   */
  public EncodedPayload(DataInputStream is, int encodedLength)
      throws IOException
  {
    if (encodedLength == 0)
    {
      return;
    }

    // Make sure there is room for base64 overhead
    int prefixLength = ByteUtil.prefix.length();
    int separatorLength = ByteUtil.separator.length();
    if (encodedLength - (separatorLength + prefixLength + overheadLength) < 0)
    {
      throw new IOException(Integer.toString(301));
    }

    // Check size of available input data
    if (is.available() < encodedLength)
    {
      throw new IOException(Integer.toString(302));
    }

    // Read encoded data
    encodedData = ByteUtil.readBytes(is, encodedLength);

    // Skip over overhead, allocate buffer for decoded data
    Base64Codec b64Codec = new Base64Codec();
    int skipLength = separatorLength + prefixLength + overheadLength;
    rawData = new byte[ByteUtil.computeOutputLength(encodedData, skipLength)];

    // Decode the data
    encodedStatus = b64Codec.decode(encodedData, rawData);
    if (encodedStatus == -1)
    {
      throw new IOException(Integer.toString(303));
    }
  }

  /***************************************************************************
   * Encode data
   **************************************************************************/
  private byte[] encodeBase64(byte[] iBytes, int iLength)
      throws IOException
  {
    if (iLength == -1)
    {
      iLength = iBytes.length;
    }

    // Copy data to buffer
    rawData = new byte[iLength];
    if (iLength != 0)
    {
      System.arraycopy(iBytes, 0, rawData, 0, iLength);
    }

    // Allocate encoded data buffer
    Base64Codec b64Codec = new Base64Codec();
    int encodedLength = ByteUtil.base64Length(iLength) +
        ByteUtil.separator.length() +
        ByteUtil.prefix.length() +
        overheadLength;
    encodedData = new byte[encodedLength];

    // Format raw data
    byte[] source = rawData;
    byte[] destination = encodedData;
    int leftOver = -1;

    int valueLength = source.length;
    int destLength = destination.length;
    int sourcePos = 0;
    int destPos = 0;
    int lineLength = 0;

    b64Codec.checksum.value = Base64State.INITIAL;

    // Pad encoded data with zeros
    for (int i = 0; i < destLength; i++)
    {
      destination[i] = 0;
    }

    // Read buffer, format blocks of complete data
    for (;;) {
      if (valueLength <= 2)
      {
        // Format leftover data
        if (valueLength > 0)
        {
          lineLength += 4;

          // Encode block
          Base64Codec.encodeBlock(source, sourcePos, valueLength, destination,
              destPos);
          b64Codec.checksum.update(source, sourcePos, valueLength);

          // Adjust encoded buffer indices and sizes
          destPos += 4;
          destLength -= 4;
        }

        // End the last line if it has data
        if (lineLength != 0)
        {
          // Check encoded buffer size
          if (destLength < 2)
          {
            leftOver = -1;
            break;
          }
          destination[destPos++] = (byte) '\r';
          destination[destPos++] = (byte) '\n';
          destLength -= 2;
        }

        // Empty data still gets a newline
        if (source.length == 0)
        {
          destination[destPos++] = (byte) '\r';
          destination[destPos++] = (byte) '\n';
          destLength -= 2;
        }

        // Check encoded buffer size
        if (destLength < 3)
        {
          leftOver = -1;
        }
        else {
          // Add final checksum block to encoded data buffer
          destination[destPos++] = (byte) '=';
          destLength--;
          int checksumValue = b64Codec.checksum.value & 0xFFFFFF;
          Base64Codec.encodeBlock(ByteUtil.intToBytes(checksumValue), 0, 3,
              destination, destPos);
          destLength -= 4;

          // Return amount of encoded data
          leftOver = encodedData.length - destLength;
        }
        break;
      }

      // Check encoded buffer size
      if (destLength < 4)
      {
        leftOver = -1;
        break;
      }

      // Encode block
      Base64Codec.encodeBlock(source, sourcePos, valueLength, destination,
          destPos);

      // Update checksum with source data
      b64Codec.checksum.update(source, sourcePos, 3);

      // Adjust encoded buffer indices and sizes
      sourcePos += 3;
      valueLength -= 3;
      destPos += 4;
      destLength -= 4;
      lineLength += 4;

      // Add newline after 64 bytes
      if (64 == lineLength)
      {
        // Check encoded buffer size
        if (destLength < 2)
        {
          leftOver = -1;
          break;
        }
        destination[destPos++] = (byte) '\r';
        destination[destPos++] = (byte) '\n';

        destLength -= 2;
        lineLength = 0;
      }
    }

    encodedStatus = leftOver;

    if (encodedStatus < 0)
    {
      throw new IOException(Integer.toString(304));
    }

    return encodedData;
  }

  /***************************************************************************
   * Return encoded payload as a vector of byte arrays
   **************************************************************************/
  public final Vector toParts() {
    Vector parts = new Vector();
    if (isRaw)
    {
      parts.addElement(rawData);
    }

    else {
      // Try to encode data
      if (encodedData == null && rawData != null)
      {
        try {
          encodeBase64(rawData, rawData.length);
        }
        catch (Exception ex) {
          return parts;
        }
      }
      parts.addElement(encodedData);
    }
    return parts;
  }

}
