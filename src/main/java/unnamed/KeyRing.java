/*
 * Keeps the local RSA key pair and a table of other parties' public keys, and uses them to load,
 * save, sign, verify, export and decrypt key records. The key pair comes from generateKeys or
 * loadKeys, which set keyInfo, serial, ownKey and keyTable. signData, exportKey, padBlock and
 * decryptBlock all read that state, so one of the two must run first. Signing pads a MAC input as
 * 00 01 FF..FF 00 data and runs it through keyInfo's signer, and recoverSignature checks that
 * layout again using a public modulus and exponent. Envelopes are parsed with keyBytes, which is
 * either the MD5 digest of a decoded name or a given byte array.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

public final class KeyRing {
    public static String SEPARATOR = "/";
    /**
     * Starts as a single zero byte, which getKeyData reports as no key.
     */
    public byte keyBytes[] = new byte[1];
    public String secretPrefix = "sk";
    public String publicPrefix = "pk";
    /**
     * Created by the first saveKey call from its name and secretPrefix, then reused, so names
     * passed to later calls are ignored.
     */
    public KeyFile keyWriter = null;
    public KeyFile altKey = null;
    /**
     * Decimal serial of the own key, taken from the primary envelope's sender or set by
     * generateKeys. It is also ownKey's key in keyTable.
     */
    private String serial = null;
    /**
     * Full key material including the private numbers, plus the encoded record cached in
     * publicData.
     */
    private Session keyInfo = null;
    /**
     * Public-only view of the own key: name, metadata, modulus and public exponent.
     */
    private Message ownKey = null;
    /**
     * Maps sender serial strings to Message keys. Hashtable rejects null keys and values.
     */
    public Hashtable keyTable = new Hashtable();

    public KeyRing(String fileName) {
        keyBytes = hashName(fileName);
    }

    public KeyRing(byte keyData[]) {
        keyBytes = keyData;
    }

    public static boolean isPublicName(String name) {
        // Uses the literal prefix pk, which matches publicPrefix's initial value but not any later
        // change to that field.
        return KeyFile.exists(name, "pk");
    }

    public static boolean isSecretName(String name) {
        return KeyFile.exists(name, "sk");
    }

    public final void saveKey(String name) {
        try {
            if (keyWriter == null) {
                keyWriter = new KeyFile(name, secretPrefix);
            }
            if (keyWriter == null)
                throw new IOException("1002");
            byte keyData[];
            // A record that was loaded or built earlier is written back byte for byte. Otherwise a
            // new-message envelope is built from a certificate element of keyInfo followed by a
            // KeyBody of its name.
            if (this.keyInfo.publicData != null) {
                keyData = this.keyInfo.publicData;
            } else {
                SignedCertificateElement newRecord = new SignedCertificateElement(this.keyInfo);
                KeyBody keyRecord = new KeyBody(this.keyInfo.name);
                // The KeyBody's parts are added as one further element at the end of the
                // certificate parts.
                Vector certParts;
                (certParts = newRecord.toParts()).addElement(keyRecord.toParts());
                EncodedPayload payload = new EncodedPayload(ByteUtil.joinAll(certParts));
                String type = SignedEnvelope.typeNewMessage;
                SignedEnvelope signedRecord = new SignedEnvelope(type, this.keyInfo.name, this.serial, null, null,
                        payload, null);
                certParts = signedRecord.toParts();
                keyData = ByteUtil.joinAll(certParts);
                // cache the encoded record for later saves
                this.keyInfo.publicData = keyData;
            }
            this.keyWriter.write(keyData);
        } catch (Throwable ex) {
            // Failures, including checked IOExceptions, escape unchanged.
            throw sneakyThrow(ex);
        }
    }

    public static String encodeName(String fileName) {
        // Produces a Codec-encoded SHA-1 digest of the UTF-8 name, so the same name always gives
        // the same string.
        GeneralDigest hasher = new SHA1Digest();
        byte digestData[] = new byte[hasher.getDigestLength()];
        byte nameBytes[] = null;
        try {
            // Every Java platform must support UTF-8, so this catch is not reached in practice.
            nameBytes = fileName.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        hasher.update(nameBytes, 0, nameBytes.length);
        hasher.doFinal(digestData, 0);
        return Codec.encode(digestData);
    }

    public final void loadKeys(InputStream privateStream, InputStream addressBookStream) throws IOException {
        try {
            // get primary envelope
            InputStream primaryStream = privateStream;
            if (privateStream == null)
                throw new IOException("1003");
            DataInputStream envelopeReader = new DataInputStream(primaryStream);
            // convert to byte buffer
            byte primaryBuffer[] = null;
            // available() is taken as the full length, and the bytes are re-read from memory so
            // that exactly these bytes can be cached in publicData. If it reports 0, the original
            // stream is parsed and publicData ends up null.
            if (envelopeReader.available() > 0) {
                primaryBuffer = new byte[envelopeReader.available()];
                envelopeReader.readFully(primaryBuffer);
                envelopeReader = new DataInputStream(new ByteArrayInputStream(primaryBuffer));
            }
            SignedEnvelope parsedEnvelope;
            // The envelope is parsed with keyBytes and keyTable. A missing certificate record
            // gives 1005, a missing body 1006 and a nameless body 1007.
            SignedCertificateElement certWrapper;
            // get the certificate record
            if ((certWrapper = (parsedEnvelope = new SignedEnvelope(envelopeReader, keyBytes,
                    keyTable)).certificateRecord) == null)
                throw new IOException("1005");
            // set key info from certificate record
            this.keyInfo = certWrapper.body;
            if (this.keyInfo == null)
                throw new IOException("1006");
            if (this.keyInfo.name == null)
                throw new IOException("1007");

            // cache the primary envelope as the keys public data
            this.keyInfo.publicData = primaryBuffer;

            // cache serial number from envelope
            this.serial = parsedEnvelope.sender;
            // check serial number
            try {
                // Example: sender "42" must equal keyInfo.serial 42. The catch rewraps both the
                // 1008 mismatch and a NumberFormatException from a non-decimal sender as an
                // IOException with the same message.
                long parsedSerial = Long.parseLong(this.serial, 10);
                if (this.keyInfo.serial != parsedSerial)
                    throw new IOException("1008");
            } catch (Exception ex) {
                throw new IOException(ex.getMessage());
            }
            // if we have an additional envelope get it
            InputStream dataStream = addressBookStream;
            if (addressBookStream != null) {
                byte dataBuffer[] = null;
                // get the additional data as byte buffer
                DataInputStream dataReader = new DataInputStream(dataStream);
                int bufferOffset = 0;
                int totalLength;
                // totalLength is kept so that each envelope's size can be worked out from how much
                // input remains.
                if ((totalLength = dataReader.available()) > 0) {
                    dataBuffer = new byte[dataReader.available()];
                    dataReader.readFully(dataBuffer);
                    dataReader = new DataInputStream(new ByteArrayInputStream(dataBuffer));
                }
                // iterate through dataReader stream
                do {
                    // Each pass parses one envelope and uses only its encryptedRecord. A missing
                    // record aborts the whole load with 1010.
                    SignedEnvelope signedEnv;
                    CertificateElement certRecord;
                    // get envelope certificate record
                    if ((certRecord = (signedEnv = new SignedEnvelope(dataReader, keyBytes,
                            this.keyTable)).encryptedRecord) == null)
                        throw new IOException("1010");
                    // extract the body element and add to keyTable
                    Message certBody = certRecord.body;
                    // Example: with 500 bytes in total, a first envelope leaving 320 gives 500 - 0
                    // - 320 = 180, and a second leaving 120 gives 500 - 180 - 120 = 200.
                    int payloadLength = totalLength - bufferOffset - dataReader.available();
                    // The body is handed its own encoded slice of the buffer.
                    certBody.copyTrimmed(dataBuffer, bufferOffset, payloadLength);
                    bufferOffset += payloadLength;
                    // A later envelope from the same sender replaces the earlier entry.
                    this.keyTable.put(signedEnv.sender, certBody);
                } while (dataReader.available() >= SignedEnvelope.minimumLength);
                // ownKey is only filled while null, so a key set by an earlier generateKeys or
                // loadKeys call is kept. If the address book lacks the own serial, ownKey is
                // rebuilt from keyInfo below.
                if (this.ownKey == null)
                    this.ownKey = (Message) keyTable.get(this.serial);
            }
            if (this.ownKey != null)
                return;
            // set the session as a message body
            Message keyMessage = this.keyInfo;
            // Only public fields are copied, and modulus and exponent are deep copies. This
            // fallback does not add ownKey to keyTable; resetKeyTable does that.
            Message keyBody = new Message(keyMessage.name);
            keyBody.type = keyMessage.type;
            keyBody.serial = keyMessage.serial;
            keyBody.issued = keyMessage.issued;
            keyBody.status = keyMessage.status;
            keyBody.flags = keyMessage.flags;
            // clone message keys
            keyBody.modulus = keyMessage.modulus.copy();
            keyBody.publicExponent = keyMessage.publicExponent.copy();
            // set key body as local key
            this.ownKey = keyBody;
            return;
        } catch (IOException ex) {
            new StringBuffer("KEY GENERATION EXCEPTION:").append(ex.getMessage());
            throw ex;
        }
    }

    public final boolean checkSignature(DataInputStream messageStream, SignedEnvelope parsedEnvelope) {
        try {
            try {
                // parse fills parsedEnvelope in place from the stream.
                parsedEnvelope.parse(messageStream, keyBytes, keyTable);
                // A wrong type, or a missing signing record or handshake, returns false. An
                // unknown signer or a bad signature throws, so true means verified.
                if (!parsedEnvelope.messageType.equals(SignedEnvelope.typeSignedMessage))
                    return false;
                SignatureRecord signatureRecord;
                if ((signatureRecord = parsedEnvelope.signingRecord) == null)
                    return false;

                Enumeration keysetList = this.keyTable.keys();
                while (keysetList.hasMoreElements()) {
                    String keyName;
                    if ((keyName = (String) keysetList.nextElement()) != null) {
                        this.keyTable.get(keyName);
                    }
                }

                // The sender is passed through ByteUtil.normalize before lookup, the same helper
                // generateKeys uses to build its serial string.
                String senderID = parsedEnvelope.sender;
                Message senderKey;
                // get the sender key from the table
                if ((senderKey = (Message) this.keyTable.get(ByteUtil.normalize(senderID))) == null)
                    throw new IOException("1011 IPriv.checkSignature: Unknown signer " + parsedEnvelope.sender);

                AuthHandshake senderHandshake;
                if ((senderHandshake = signatureRecord.handshake) == null)
                    return false;

                // The signature is checked with the table entry's public modulus and exponent.
                if (recoverSignature(senderHandshake, senderKey.modulus, senderKey.publicExponent) == null)
                    throw new IOException("1012 IPriv.checkSignature: Bad signature");
                return true;

            } catch (IOException ex) {
                // The 1011 and 1012 IOExceptions escape through sneakyThrow even though no throws
                // clause declares them.
                throw ex;
            }
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    private static byte[] recoverSignature(AuthHandshake verificationHandshake, FixedNumber modulus,
            FixedNumber publicExponent) {
        try {
            int macLength;
            // An empty MAC input is rejected with 1013.
            if ((macLength = verificationHandshake.macInput.length) == 0)
                throw new IOException("1013");
            BlockProcessor verifier = new BlockProcessor(modulus.toBigInt(), publicExponent.toBigInt(),
                    false);
            // Passing the value's own size keeps just its significant bytes, without the buffer's
            // leading zeros.
            byte inputBytes[] = verificationHandshake.signature.toPaddedBytes(verificationHandshake.signature.size);
            int padLength;
            byte verificationBuffer[];
            // A shorter signature is left-padded with zeros to exactly one block. For example, 126
            // bytes with a block size of 128 get 2 zeros.
            if ((padLength = verifier.engine.blockSize() - inputBytes.length) > 0) {
                byte key3Buffer[] = new byte[verifier.engine.blockSize()];
                for (int i = 0; i < padLength; ++i)
                    key3Buffer[i] = 0;
                System.arraycopy(inputBytes, 0, key3Buffer, padLength, inputBytes.length);
                verificationBuffer = verifier.processBlocks(key3Buffer, 0, key3Buffer.length);
            } else {
                verificationBuffer = verifier.processBlocks(inputBytes, 0, inputBytes.length);
            }
            // Requires at least macLength + 10 bytes: the type byte, eight 0xFF bytes, the zero
            // separator and the MAC input.
            if (verificationBuffer != null && verificationBuffer.length >= macLength + 10) {
                // the block padBlock signs, less its leading zero: 1, at least 8 times -1, 0, MAC input
                int padEnd = verificationBuffer.length - macLength - 1;
                int i = 1;
                while (i < padEnd && verificationBuffer[i] == -1)
                    ++i;
                // i == padEnd shows the whole run was 0xFF before ByteUtil.matchesTail compares
                // the MAC input with the buffer.
                if (verificationBuffer[0] == 1 && i == padEnd && verificationBuffer[padEnd] == 0
                        && ByteUtil.matchesTail(verificationHandshake.macInput, verificationBuffer)) {
                    return verificationBuffer;
                }
                return null;
            }
            return null;
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    private byte[] padBlock(byte signatureInput[], int dataLength) throws IOException {
        // Reads ownKey's modulus size and keyInfo's signer, so a key must have been generated or
        // loaded first.
        int modulusBytes = this.ownKey.modulus.size;
        // Eleven bytes are reserved for 00, 01, at least eight 0xFF and the zero separator. With a
        // 128-byte modulus, data may be at most 117 bytes.
        if (dataLength + 11 > modulusBytes)
            throw new IOException("1016");
        int padLength;
        // padLength is the index of the zero separator. The buffer is 128 bytes when that index
        // exceeds 64, otherwise 64.
        byte key1Buffer[] = new byte[(padLength = modulusBytes - dataLength - 1) > 64 ? 128 : 64];
        int i = 0;
        key1Buffer[i++] = 0; // leading zero
        key1Buffer[i++] = 1; // block type
        // Example: a 128-byte modulus and 35 data bytes give padLength 92. That puts 0xFF at
        // 2..91, the separator at 92 and the data at 93..127.
        while (i < padLength)
            key1Buffer[i++] = -1;
        key1Buffer[i++] = 0; // end padding
        System.arraycopy(signatureInput, 0, key1Buffer, i, dataLength); // load data
        // Starting at index 1 drops the leading zero, leaving the 127-byte layout that
        // recoverSignature checks.
        byte key1Output[] = this.keyInfo.createSigner(true).processBlocks(key1Buffer, 1, key1Buffer.length - 1);
        for (i = 0; i < key1Buffer.length; ++i) // remove key data from the heap
            key1Buffer[i] = 0;
        return key1Output;
    }

    public final boolean generateKeys(long serialNumber, String keyName) {
        // The name is trimmed and cut to 20 characters, and the issue time is stored in whole
        // seconds.
        String name = keyName.trim();
        long timestamp = System.currentTimeMillis() / 1000L;
        if (name.length() > 20)
            name = name.substring(0, 20);
        this.serial = ByteUtil.normalize(serialNumber);
        // Uses public exponent 17 (0x11), a 1024-bit modulus from two 512-bit primes, and
        // certainty 80 for the primality tests.
        BigInteger base = new BigInteger(new byte[] { 0x11 });
        RandomSource random = new RandomSource();
        // 1024-bit keys: FixedNumber holds at most 128 bytes
        RSAKeyGenerationParameters settings = new RSAKeyGenerationParameters(base, random, 1024, 80);
        int pBits = (settings.getStrength() + 1) / 2;
        int qBits = settings.getStrength() - pBits;
        BigInteger exponent = settings.getPublicExponent();
        // Candidates come from the probable-prime BigInteger constructor with certainty 0, so each
        // one is tested again with isProbablePrime at certainty 80.
        BigInteger primeP;
        // pick p until it is prime and p - 1 is coprime to the exponent
        while ((primeP = new BigInteger(pBits, 0, settings.getRandom())).mod(exponent)
                .equals(BigInteger.ONE) || !primeP.isProbablePrime(settings.getCertainty())
                || !exponent.gcd(primeP.subtract(BigInteger.ONE)).equals(BigInteger.ONE)) {
        }
        while (true) {
            BigInteger primeQ;
            if (!(primeQ = new BigInteger(qBits, 0, settings.getRandom())).equals(primeP)
                    && !primeQ.mod(exponent).equals(BigInteger.ONE)
                    && primeQ.isProbablePrime(settings.getCertainty())
                    && exponent.gcd(primeQ.subtract(BigInteger.ONE)).equals(BigInteger.ONE)) {
                BigInteger modulus;
                // If p times q misses 1024 bits, the larger of p and q is kept as p and a fresh q
                // is drawn.
                if ((modulus = primeP.multiply(primeQ)).bitLength() != settings.getStrength()) {
                    primeP = primeP.compareTo(primeQ) > 0 ? primeP : primeQ;
                    continue;
                }
                // After the swap p is the larger prime, and the coefficient below is q^-1 mod p.
                if (primeP.compareTo(primeQ) < 0) {
                    BigInteger swap = primeP;
                    primeP = primeQ;
                    primeQ = swap;
                }
                BigInteger pMinusOne = primeP.subtract(BigInteger.ONE);
                BigInteger qMinusOne = primeQ.subtract(BigInteger.ONE);
                BigInteger privateExponent;
                // d = e^-1 mod (p-1)(q-1). dP and dQ are d reduced mod p-1 and mod q-1.
                BigInteger exponentP = (privateExponent = exponent.modInverse(pMinusOne.multiply(qMinusOne)))
                        .remainder(pMinusOne);
                BigInteger exponentQ = privateExponent.remainder(qMinusOne);
                BigInteger coefficient = primeQ.modInverse(primeP);
                AsymmetricCipherKeyPair solution;
                RSAPrivateCrtKeyParameters solutions = (RSAPrivateCrtKeyParameters) (solution = new AsymmetricCipherKeyPair(
                        new RSAKeyParameters(false, modulus, exponent), new RSAPrivateCrtKeyParameters(modulus, exponent,
                                privateExponent, primeP, primeQ, exponentP, exponentQ, coefficient))).getPrivate();
                RSAKeyParameters p = (RSAKeyParameters) solution.getPublic();

                // local key
                this.ownKey = new Message(name);
                this.ownKey.issued = timestamp;
                this.ownKey.publicExponent = new FixedNumber(p.getExponent());
                this.ownKey.modulus = new FixedNumber(p.getModulus());
                this.ownKey.type = 3;
                this.ownKey.serial = serialNumber;
                this.ownKey.flags = 1;
                this.ownKey.status = 0;
                // Leaves keyTable holding only serial to ownKey, so serial and ownKey must both be
                // set before this call.
                resetKeyTable(); // load local key into key table

                // local session keys
                this.keyInfo = new Session(name, this.keyBytes);
                ((Message) this.keyInfo).issued = timestamp;
                this.keyInfo.type = 3;
                this.keyInfo.serial = serialNumber;
                ((Message) this.keyInfo).flags = 1;
                this.keyInfo.version = 1;
                this.keyInfo.iv = RandomSource.randomBytes();
                // The private numbers are built with this encrypting cipher, so their bytes stay
                // plain while originalBytes holds the enciphered form. The modulus and public
                // exponent stay unciphered.
                BlockCipher cipher = this.keyInfo.createCipher(true);
                this.keyInfo.encryptedIv = cipher.transform(this.keyInfo.iv);
                this.keyInfo.modulus = new FixedNumber(solutions.getModulus());
                this.keyInfo.publicExponent = new FixedNumber(solutions.getPublicExponent());
                this.keyInfo.privateExponent = new FixedNumber(solutions.getExponent(), cipher);
                this.keyInfo.primeP = new FixedNumber(solutions.getP(), cipher);
                this.keyInfo.primeQ = new FixedNumber(solutions.getQ(), cipher);
                this.keyInfo.crtCoefficient = new FixedNumber(solutions.getQInv(), cipher);
                this.keyInfo.checksum = this.keyInfo.computeChecksum();
                System.gc();
                // This is the only exit: the loop runs until a suitable q is found, so the method
                // never returns false.
                return true;
            }
        }
    }

    public final byte[] signData(byte[] message, int messageLength) throws IOException {
        try {
            if (this.ownKey == null)
                throw new IOException("1014");

            // The handshake takes a millisecond timestamp, the key serial as counter and sequence
            // number 1. The MAC is computed before refreshMacBuf fills macInput.
            AuthHandshake messageHandshake;
            (messageHandshake = new AuthHandshake()).timestamp = System.currentTimeMillis();
            messageHandshake.counter = this.keyInfo.serial;
            messageHandshake.seqNo = 1;
            messageHandshake.computeMac(message, messageLength, null);
            messageHandshake.refreshMacBuf();

            byte macInput[] = messageHandshake.macInput;
            // The padded MAC input, after the private-key step, becomes the signature.
            byte padBuffer[] = this.padBlock(macInput, macInput.length);
            messageHandshake.signature = new FixedNumber(padBuffer);

            // The envelope carries the handshake, the signer's name and serial, and the message.
            SignedEnvelope envelope = new SignedEnvelope(messageHandshake, this.keyInfo.name, this.serial, message,
                    messageLength);
            return ByteUtil.joinAll(envelope.toParts());
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public final byte[] exportKey(Message keyItem) {
        try {
            // A key that already has encoded data is returned without being signed again.
            if (keyItem.data != null)
                return keyItem.data;
            String subjectID = keyItem.name;
            String serialString = Long.toString(keyItem.serial);
            String ownerID = this.keyInfo.name;
            String ownerSerial = this.serial;
            // The certificate element is encoded first, and the MAC covers exactly these bytes
            // plus the decoded subject id. The sequence number is 16 here, where signData uses 1.
            Vector certParts;
            (certParts = new Vector()).addElement(new CertificateElement(keyItem).toParts());
            byte segmentData[] = ByteUtil.joinAll(certParts);
            // This check comes after encoding but before padBlock, which reads ownKey's modulus
            // size.
            if (this.ownKey == null)
                throw new IOException("1019");
            AuthHandshake subHandshake;
            (subHandshake = new AuthHandshake()).counter = this.keyInfo.serial;
            subHandshake.seqNo = 16;
            subHandshake.computeMac(segmentData, segmentData.length, Codec.decode(subjectID));
            subHandshake.refreshMacBuf();
            byte macInput[] = subHandshake.macInput;
            byte padBuffer[] = this.padBlock(macInput, macInput.length);
            subHandshake.signature = new FixedNumber(padBuffer);
            // The new signature is checked against the own public key before anything is emitted,
            // and a failure gives 1022.
            if (recoverSignature(subHandshake, this.keyInfo.modulus, this.keyInfo.publicExponent) == null)
                throw new IOException("1022");
            certParts.addElement(new TagRecord(-121).toParts());
            certParts.addElement(new KeyBody(subjectID).toParts());
            certParts.addElement(new TagRecord(3).toParts());
            Vector signatureValues;
            (signatureValues = new Vector()).addElement(new SignatureRecord(subHandshake).toParts());
            signatureValues.addElement(new TagRecord(-57).toParts());
            byte newData[];
            // The name-signed envelope names the subject and the owner with their serials. It
            // carries the certificate parts and the signature record as two payloads, and the
            // result of keyItem.copyTrimmed on its bytes is returned.
            return keyItem.copyTrimmed(newData = new SignedEnvelope(SignedEnvelope.typeNameSigned, subjectID,
                    serialString, ownerID, ownerSerial,
                    new EncodedPayload(ByteUtil.joinAll(certParts), (byte) 0),
                    new EncodedPayload(ByteUtil.joinAll(signatureValues), (byte) 0)).toBytes(), 0, newData.length);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public final byte[] exportOwnKey() {
        return exportKey(this.ownKey);
    }

    public final byte[] exportAllKeys() {
        // The own key comes first. Each other table entry follows after a CR LF pair, and entries
        // with the own serial are skipped so the own key appears once.
        Vector outputList;
        (outputList = new Vector()).addElement(exportOwnKey());
        Enumeration keyItems = this.keyTable.elements();
        while (keyItems.hasMoreElements()) {
            Message dataBody;
            if ((dataBody = (Message) keyItems.nextElement()).serial != this.ownKey.serial) {
                outputList.addElement(new byte[] { 13, 10 });
                outputList.addElement(exportKey(dataBody));
            }
        }
        return ByteUtil.joinAll(outputList);
    }

    public final void resetKeyTable() {
        this.keyTable.clear();
        // Hashtable.put throws NullPointerException if serial or ownKey is still null.
        this.keyTable.put(this.serial, this.ownKey);
    }

    public static byte[] hashName(String keyName) {
        // The name is decoded with Codec before hashing. The 16-byte MD5 digest becomes the key
        // bytes.
        byte nameBuffer[] = Codec.decode(keyName);
        MD5Digest digestEngine;
        (digestEngine = new MD5Digest()).update(nameBuffer, 0, nameBuffer.length);
        byte digestBuffer[] = new byte[16];
        digestEngine.doFinal(digestBuffer, 0);
        return digestBuffer;
    }

    public final byte[] getKeyData() {
        // Returns null while keyBytes is null or is a one-byte array holding 0, its starting
        // value.
        if (this.keyBytes != null && (this.keyBytes.length != 1 || this.keyBytes[0] != 0))
            return this.keyBytes;
        return null;
    }

    public final byte[] decryptBlock(byte block[]) throws IOException {
        // Uses keyInfo's createSigner(false) on the whole block and expects 02, nonzero padding,
        // 00, then the payload.
        byte recoveredData[];
        if ((recoveredData = this.keyInfo.createSigner(false).processBlocks(block, 0, block.length)) == null)
            throw new IOException("1026");
        // A single leading zero is skipped if present before the 02 type byte is checked.
        int dataOffset = recoveredData[0] == 0 ? 1 : 0;
        if (recoveredData[dataOffset] != 2)
            throw new IOException("1027");
        // skip the padding up to and including its zero terminator
        while (dataOffset < recoveredData.length && recoveredData[dataOffset++] != 0) {
        }
        // Example: 02 05 09 00 68 69 leaves dataOffset at 4, giving a 2-byte payload. The end is
        // reached both when no zero exists and when the zero is the last byte, so an empty payload
        // also gives 1028.
        if (dataOffset == recoveredData.length)
            throw new IOException("1028");
        int payloadLength;
        byte payloadBuffer[] = new byte[payloadLength = recoveredData.length - dataOffset];
        System.arraycopy(recoveredData, dataOffset, payloadBuffer, 0, payloadLength);
        return payloadBuffer;
    }

    public final boolean isCarKey(int keyType) {
        String carPrefix = "car";
        // Only types 1000 and 7000 qualify, and the own key's name must be longer than three
        // characters and start with car. A name of exactly car returns false.
        if (keyType != 1000 && keyType != 7000 || ownKey == null || ownKey.name == null || ownKey.name.length() <= 3)
            return false;
        return ownKey.name.substring(0, 3).startsWith(carPrefix);
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original exception is rethrown unchanged.
        throw (T) thrown;
    }
}
