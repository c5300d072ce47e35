/*
 * Reads and writes a text envelope made of a total length, version, type code, three sizes, a name
 * and sender line, a label and key-name line, a BEGIN/END payload block and a BEGIN SIGNATURE/END
 * SIGNATURE block. `parse` consumes those fields in exactly that order from a stream, and
 * `toParts` emits them in the same order, then puts the total length in front. For the NS and NM
 * types the payload is decoded and split into TLV records that must include a certificate element.
 * For the NS and SM types a signature block with a `SignatureRecord` whose handshake verifies the
 * payload is required. Each rejection is an `IOException` whose message is a numeric code,
 * rethrown unchecked.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/*******************************************************************************
 *
 * Signed Envelope (parse and format)
 *
 ******************************************************************************/
public final class SignedEnvelope {

	// Message type codes
	public static String typeSignedMessage = "SM";
	public static String typeNewMessage = "NM";
	public static String typeNameSigned = "NS";

	private static String expectedVersion = "01";
	public static int minimumLength = 140;

	private static int serialWidth = 8;
	private static int versionWidth = 2;
	private static int typeWidth = 2;
	private static int nameWidth = 20;

	private static String beginMarker = "BEGIN";
	private static String endMarker = "END";
	private static String beginSignatureMarker = "BEGIN SIGNATURE";
	private static String endSignatureMarker = "END SIGNATURE";

	private int totalLength = 0;
	private String version = expectedVersion;
	public String messageType = "UN";
	private int payloadLength = 0;
	private int payloadDataLength = 0;
	private EncodedPayload payload = null;
	private int signatureLength = 0;
	private EncodedPayload signature = null;

	private String label = "";
	private String keyName = "";
	private String name = null;
	public String sender = null;

	private Vector payloadRecords = null;
	private Vector signatureRecords = null;
	public SignatureRecord signingRecord = null;
	public SignedCertificateElement certificateRecord = null;
	public CertificateElement encryptedRecord = null;

	// Empty initializer
	public SignedEnvelope() {}

	/***************************************************************************
	 * Parse envelope from stream, and set properties
	 * Throws exception and leaves object partly initialized
	 * if the data is not a valid envelope
	 **************************************************************************/
	public SignedEnvelope(DataInputStream is, byte[] keyMaterial,
			Hashtable objSerialHash) {
		// Parse failures escape this constructor unchecked even though no `throws` clause is
		// declared, and any fields set before the failure keep their values.
		parse(is, keyMaterial, objSerialHash);
	}

	/***************************************************************************
	 * Construct Signed Message envelope from raw data
	 **************************************************************************/
	public SignedEnvelope(AuthHandshake iHandshake, String iName, String iFrom,
			byte[] iData, int iLength)
					throws IOException {
		// Set properties
		messageType = typeSignedMessage;
		// The payload is kept raw: `encodedData` is the same array as `rawData` and `isRaw` is
		// set, so `EncodedPayload.toParts` emits the bytes unchanged and both size fields later
		// equal `iLength`.
		name = iName;
		sender = iFrom;
		payload = new EncodedPayload();
		payload.rawData = new byte[iLength];
		System.arraycopy(iData, 0, payload.rawData, 0, iLength);
		payload.isRaw = true;
		payload.encodedData = payload.rawData;
		payloadDataLength = iLength;

		// Prepare Handshake, add to vector of signatures
		signingRecord = new SignatureRecord(iHandshake);
		signatureRecords = new Vector();
		signatureRecords.addElement(signingRecord);

		// Prepare signature payload data
		if (signingRecord.payload == null) {
			// A signing record without a payload gets one built by joining its own parts and
			// base64-encoding them through the `EncodedPayload` byte-array constructor.
			signingRecord.payload = new EncodedPayload(
					ByteUtil.joinAll(signingRecord.toParts()));
		}
		signature = signingRecord.payload;
	}

	/***************************************************************************
	 * Construct Signed Envelope from properties
	 **************************************************************************/
	public SignedEnvelope(String iMessageType, String iName,
			String iSender, String iLabel,
			String iKeyName, EncodedPayload iPayload,
			EncodedPayload iSignature) {
		messageType = iMessageType;
		name = iName;
		// Only the sender and key name are normalized; a null label or key name leaves the
		// empty-string default in place.
		sender = ByteUtil.normalize(iSender);
		if (iLabel != null) 
		{
			label = iLabel; 
		}
		if (iKeyName != null)
		{
			keyName = ByteUtil.normalize(iKeyName);
		}
		payload = iPayload;
		signature = iSignature;
	}

	/***************************************************************************
	 * Parse Signed Envelope
	 **************************************************************************/
	public final synchronized void parse(DataInputStream is, byte[] keyMaterial,
			Hashtable objSerialHash) {
		try 
		{
			// Check state of input
			if (is == null)
				throw new IOException( Integer.toString(201));
			// Checked before any byte is read; the message carries the byte count, for example
			// "202-57" when only 57 bytes are available against the minimum of 140.
			if (is.available() < minimumLength)
			{
				throw new IOException( Integer.toString(202) 
						+ "-" +  is.available() );
			}

			// Total message length
			totalLength = ByteUtil.readSize(is);
			// The length just read counts only the bytes after it, because `toParts` sums the
			// parts before inserting the length field.
			if (is.available() < totalLength)
				throw new IOException( Integer.toString(203));

			// Version code
			version = ByteUtil.readField(is, versionWidth);
			if ( !version.equals(expectedVersion) )
				throw new IOException( Integer.toString(204));

			// Message type 
			messageType = ByteUtil.readField(is, typeWidth);
			// Only SM, NM and NS are accepted, so the default "UN" can never come back from a
			// successful parse.
			if ( !messageType.equals(typeNewMessage) && 
					!messageType.equals(typeNameSigned) && 
					!messageType.equals(typeSignedMessage) )
				throw new IOException( Integer.toString(205));

			// Payload and signature size
			payloadLength = ByteUtil.readSize(is);
			payloadDataLength = ByteUtil.readSize(is);
			signatureLength = ByteUtil.readSize(is);

			// Name of envelope and sender
			ByteUtil.skipNewline(is);
			// The name is read at width 20 and the sender at width 8, then trimmed; `toParts`
			// writes them back at the same widths, fitting the name and padding the sender with
			// '0'.
			name = ByteUtil.readField(is, nameWidth).trim();
			sender = ByteUtil.readField(is, serialWidth).trim();
			sender = ByteUtil.normalize(sender);

			// Label of payload and signature
			ByteUtil.skipNewline(is);
			label = ByteUtil.readField(is, nameWidth).trim();
			keyName = ByteUtil.readField(is, serialWidth).trim();
			keyName = ByteUtil.normalize(keyName);

			// Begin Message
			ByteUtil.skipNewline(is);
			String line = ByteUtil.readField(is, beginMarker.length());
			if (!line.equals(beginMarker))
			{
				throw new IOException( Integer.toString(206));
			}

			// New Message, parse and check TLV records
			ByteUtil.skipNewline(is);
			if (messageType.equals(typeNameSigned) || messageType
					.equals(typeNewMessage)) {
				// The `EncodedPayload` stream constructor reads exactly `payloadLength` bytes and
				// base64-decodes them; a length of zero leaves `rawData` null, which is then
				// handed to `TlvElement.parseAll`.
				payload = new EncodedPayload(is, payloadLength);
				payloadRecords = TlvElement.parseAll(
						payload.rawData, name, keyMaterial);
				if (payloadRecords == null)
					throw new IOException( Integer.toString(207));

				// Find message signature and certificate records
				Enumeration e = payloadRecords.elements();
				// If several records of one kind are present, the last one wins. After the loop NS
				// requires a `CertificateElement` (code 208) and NM requires a
				// `SignedCertificateElement` (code 209).
				while (e.hasMoreElements()) {
					TlvElement record = (TlvElement) e.nextElement();

					if (record instanceof CertificateElement)
						encryptedRecord = (CertificateElement) record;
					else if (record instanceof SignedCertificateElement) 
					{
						certificateRecord = (SignedCertificateElement) record;
					}
				}

				// Check to see that all records found
				if (messageType.equals(typeNameSigned) && 
						(encryptedRecord == null))
					throw new IOException( Integer.toString(208));
				else if (messageType.equals(typeNewMessage) && 
						(certificateRecord == null))
					throw new IOException( Integer.toString(209));
			}
			// Signed Message, read raw data
			else {
				// A signed message's payload is taken verbatim with no decoding, aliased like the
				// one built by the raw-data constructor, so re-formatting reproduces the same
				// bytes.
				payload = new EncodedPayload();
				payload.rawData = ByteUtil.readBytes(is, payloadLength);
				payload.encodedData = payload.rawData;
				payload.isRaw = true;
			}

			// End Message
			ByteUtil.skipNewline(is);
			line = ByteUtil.readField(is, endMarker.length());
			if (!line.equals(endMarker))
			{
				throw new IOException( Integer.toString(210));
			}

			// Begin Signature
			ByteUtil.skipNewline(is);
			line = ByteUtil.readField(is, beginSignatureMarker.length());
			if (!line.equals(beginSignatureMarker))
			{
				throw new IOException( Integer.toString(211));
			}

			// Parse and check signature records
			ByteUtil.skipNewline(is);
			// A zero signature length skips the whole signature section, which the `else` branch
			// below allows only for NM.
			if (signatureLength > 0) {
				signature = new EncodedPayload(is, signatureLength);
				signatureRecords = TlvElement.parseAll(
						signature.rawData, name, keyMaterial);
				if (signatureRecords == null)
					throw new IOException(Integer.toString(212));

				// Find handshake verification records
				Enumeration e = signatureRecords.elements();
				while (e.hasMoreElements()) {
					TlvElement record = (TlvElement) e.nextElement();

					// As with the payload records, the last `SignatureRecord` found becomes
					// `signingRecord`.
					if (record instanceof SignatureRecord)
					{
						signingRecord = (SignatureRecord) record;
					}
				}

				// Verify signature if message signed
				if (signingRecord == null)
				{
					throw new IOException( Integer.toString(213) );
				}
				if (signingRecord.handshake == null)
				{
					throw new IOException( Integer.toString(214) );
				}

				// Signed Message
				if (messageType.equals(typeSignedMessage)) {
					// For SM the handshake is checked over the payload bytes exactly as carried in
					// the envelope.
					signingRecord.handshake.verify(null, null, 
							payload.encodedData, payload.encodedData.length);
				}
				// Name Signed Message
				else if (messageType.equals(typeNameSigned)) {
					// Look up message by serial
					Message iMessage = encryptedRecord.body;
					String iSerial =  ByteUtil.normalize(
							iMessage.serial);
					// `keyName` holds the serial of the message whose key signed the envelope.
					// When it differs from the enclosed message's normalized serial, that message
					// must instead be found in `objSerialHash` under `keyName`, or the parse fails
					// with 215.
					if (!iSerial.equals( keyName ))
					{
						if (objSerialHash.containsKey(keyName))
						{
							iMessage = (Message) objSerialHash.
									get(keyName);
						} 
						else {
							throw new IOException( Integer.toString(
									215) );
						}
					}

					signingRecord.handshake.verify(iMessage, name, 
							payload.rawData, 
							encryptedRecord.getBody().length + 3);    
				}
			}
			// Only a new message (an own key record) goes unsigned
			else if (!messageType.equals(typeNewMessage))
			{
				// An unsigned SM or NS envelope fails with the same code, 213, as a signature
				// block that lacks a `SignatureRecord`.
				throw new IOException( Integer.toString(213) );
			}

			// End Signature
			ByteUtil.skipNewline(is);
			line = ByteUtil.readField(is, endSignatureMarker.length());
			if (!line.equals(endSignatureMarker))
			{
				throw new IOException( Integer.toString(216));
			}
		}
		// Pass on any failure without declaring it
		catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/***************************************************************************
	 * Format Signed Envelope, return vector of parts
	 **************************************************************************/
	public final Vector toParts() {
		// Prepare payload data
		Vector payloadParts = null;
		if (payload != null) 
		{
			payloadParts = payload.toParts();
			// `payloadLength` counts the bytes actually emitted, while `payloadDataLength` counts
			// the decoded bytes. For a raw 10-byte payload both are 10; for an encoded payload the
			// first also includes the base64 text and its overhead.
			payloadLength = ByteUtil.sumLength(payloadParts);
			if (payload.rawData != null) {
				payloadDataLength = payload.rawData.length;
			}
			else {
				payloadDataLength = payloadLength;
			}
		}

		// Prepare signature payload data
		Vector signatureParts = null;
		if (signature != null) {
			signatureParts = signature.toParts();
			signatureLength = ByteUtil.sumLength(signatureParts);
		}

		// Prepare envelope parts
		Vector parts = new Vector();
		// The version is padded with '0' and the type with '*' to two characters each, matching
		// the fixed widths `parse` reads.
		parts.addElement(ByteUtil.padField(version, versionWidth, (byte) '0'));
		parts.addElement(ByteUtil.padField(messageType, typeWidth, (byte) '*'));
		parts.addElement( ByteUtil.encodeInt(payloadLength, ByteUtil.digits) );
		parts.addElement( ByteUtil.encodeInt(payloadDataLength, 
				ByteUtil.digits) );
		parts.addElement( ByteUtil.encodeInt(signatureLength, ByteUtil.digits));
		parts.addElement( ByteUtil.padField(ByteUtil.separator, 
				ByteUtil.separator.length(), (byte) 0) );

		parts.addElement(ByteUtil.fitField(name, nameWidth));
		parts.addElement( ByteUtil.padField(sender, serialWidth, 
				(byte) '0') );
		parts.addElement(ByteUtil.encodeString(ByteUtil.separator));
		parts.addElement(ByteUtil.fitField(label, nameWidth));
		parts.addElement( ByteUtil.padField(keyName, serialWidth, 
				(byte) '0') );
		parts.addElement( ByteUtil.encodeString(ByteUtil.separator) );

		parts.addElement( ByteUtil.encodeString(beginMarker) );
		parts.addElement( ByteUtil.encodeString(ByteUtil.separator) );
		// The payload parts go in as one nested `Vector` element rather than being spread out, and
		// they are null when no payload is set; the signature parts below are handled the same
		// way.
		parts.addElement(payloadParts);
		parts.addElement( ByteUtil.encodeString(ByteUtil.separator) );
		parts.addElement( ByteUtil.encodeString(endMarker) );
		parts.addElement( ByteUtil.encodeString(ByteUtil.separator) );

		parts.addElement( ByteUtil.encodeString(beginSignatureMarker) );
		parts.addElement( ByteUtil.encodeString(ByteUtil.separator) );
		parts.addElement(signatureParts);
		parts.addElement( ByteUtil.encodeString(ByteUtil.separator) );
		parts.addElement( ByteUtil.encodeString(endSignatureMarker) );

		// Compute length of envelope, prepend
		totalLength = ByteUtil.sumLength(parts);
		parts.insertElementAt(
				ByteUtil.encodeInt(totalLength, ByteUtil.digits), 0);

		return parts;
	}

	/***************************************************************************
	 * Return Signed Envelope as string
	 **************************************************************************/
	public final String toString() {
		try {
			// Unlike `toBytes`, a formatting failure here returns the exception's message instead
			// of propagating the exception.
			return ByteUtil.join(toParts());
		} catch (Exception ex) {
			return ex.getMessage();
		}
	}

	/***************************************************************************
	 * Return Signed Envelope as bytes
	 **************************************************************************/
	public final byte[] toBytes() {
		try {
			return ByteUtil.joinAll(toParts());
		} catch (Exception ex) {
			throw sneakyThrow(ex);
		}
	}

	/***************************************************************************
	 * Return decoded payload data
	 **************************************************************************/
	public final byte[] getPayload() {
		// Returns the decoded bytes for NS and NM envelopes and the verbatim bytes for SM
		// envelopes.
		if (payload != null)
			return payload.rawData;
		else
			return null;
	}

	/***************************************************************************
	 * Throw any throwable without declaring it
	 **************************************************************************/
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T {
		// At each call site `T` is inferred as `RuntimeException`, so the compiler requires no
		// declaration; the cast is erased at runtime, so the original throwable, checked or not,
		// propagates unchanged. The declared return type only lets callers write `throw
		// sneakyThrow(...)`.
		throw (T) thrown;
	}

}
