/*
 * Encrypts and decrypts strings with AES in CFB mode, using a single secret "crux" that serves as
 * the cipher key, the HMAC key and an xor mask. Plain text becomes UTF-16 bytes, is encrypted,
 * xored with the crux, and base64-encoded without whitespace; decrypt runs those steps in reverse
 * order. The IV is not stored with the data: both directions recompute it from the field name by
 * HMAC-SHA512 under the crux, cut to 16 bytes. Encrypt and decrypt must therefore use the same
 * crux and field name. Static helpers provide xor, base16/base64 codecs and message digests.
 */
package com.seltavio.mailexpress.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Class to perform AES encryption and decryption using the JCA,
 * and MimeUtility base64 encoding and decoding.
 * <p/>
 * The encrypt and decrypt methods take inputs as Java UTF-16 strings. The
 * encrypted output is a base64-encoded string without whitespace.
 * <p/>
 * A field name is passed into the methods to encrypt and decrypt the data;
 * it is hashed to derive the initialization vector (the empty name works too).
 * <br/>
 * The user can specify the "crux" key in the constructor, which allows
 * CryptHelper objects sharing the same crux to read one another's data. The
 * "crux" is generated randomly by default.
 */
public class CryptHelper
    implements Serializable
    {
    /**
     * The crux is the only instance field, so a serialized instance carries the key and a
     * deserialized copy can read data the original wrote.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Base64 output is pure ASCII, so this charset converts between the encoded bytes and the
     * String form in both directions.
     */
    static final String B64_CHARSET = "US-ASCII";
    static final String B64_ENCODING = "base64";
    /**
     * Chunk size for draining the decoder stream in base64Decode; it bounds one read, not the size
     * of the input.
     */
    static final int B64_BUFFER = 1024;
    /**
     * Java's "UTF-16" charset writes a big-endian byte-order mark when encoding, so both
     * stringBytes overloads must use the same name to round-trip.
     */
    static final String STRING_BYTES_CHARSET = "UTF-16";
    /**
     * Used only by newDigest; encryption and hashing here use HMAC and AES instead.
     */
    static final MessageDigestAlgorithm ENC_DGST;
    static final String ENC_MAC;
    static final String ENC_ALG;
    static final String ENC_ALG_MODE;
    static final int ENC_LEN;
    private static final Logger LOG;

    static
        {
        ENC_DGST = MessageDigestAlgorithm.SHA1;
        ENC_MAC = "HmacSHA512";
        ENC_ALG = "AES";
        // Resolves to "AES/CFB/PKCS5Padding".
        ENC_ALG_MODE = ENC_ALG + "/CFB/PKCS5Padding";
        // Sets both the generated key size and, divided by 8, the 16-byte IV length in prepareIV.
        ENC_LEN = 128;
        LOG = LoggerFactory.getLogger(CryptHelper.class);
        }

    /**
     * Read only through getCruxBytes or base64Encode, so the array itself never leaves the
     * instance and can't be changed by callers.
     */
    private final byte[] crux;


    /**
     * Default constructor initializes the "crux" to a random AES 128-bit key, that is
     * used to prepare the data with a simple xor.
     */
    public CryptHelper()
        {
        // A fresh random key means data from this instance can be decrypted only by holders of
        // getCrux().
        this.crux = initCrux();
        }

    /**
     * Constructor with a given crux to permit encrypted data to be shared by multiple
     * CryptHelper objects.
     *
     * @param pVal The base64-encoded crux value.
     */
    public CryptHelper(String pVal)
        {
        // Accepts the output of getCrux(). A null argument throws NullPointerException in
        // base64Decode; a decoded length AES rejects surfaces only later, as an
        // IllegalStateException from encrypt or decrypt.
        this.crux = base64Decode(pVal);
        }

    public String getCrux()
        { return base64Encode(this.crux); }

    /**
     * Returns a copy so callers can't alter the key in place.
     */
    public byte[] getCruxBytes()
        { return this.crux.clone(); }

    /**
     * Utility to xor two byte arrays. The result has the length of the longer of the two;
     * bytes beyond the shorter array are copied from the longer one.
     *
     * @param pFirst The first byte[].
     * @param pSecond The second byte[].
     * @return The xored data.
     */
    public static byte[] xor(byte[] pFirst, byte[] pSecond)
        {
        // Example: [1,2,3] xor [1] gives _max 3 and _min 1, so the result is [0,2,3].
        final int _max = Math.max(pFirst.length, pSecond.length);
        final int _min = Math.min(pFirst.length, pSecond.length);
        byte[] _data = new byte[_max];

        for(int _i = 0; _i < _min; ++_i)
            { _data[_i] = (byte) (pFirst[_i] ^ pSecond[_i]); }

        // When the lengths differ, the tail of the longer array passes through unmasked.
        if(_min != _max)
            {
            final byte[] _longer = pFirst.length == _max ? pFirst : pSecond;
            System.arraycopy(_longer, _min, _data, _min, (_max - _min));
            }

        return _data;
        }

    /**
     * Utility to xor the data with the noise; the result has the length of the data.
     *
     * @param pData The data byte[].
     * @param pNoise The noise to salt the data.
     * @return The salted data.
     */
    public static byte[] salt(byte[] pData, byte[] pNoise)
        {
        // Applying salt twice with the same noise restores the data, because xor is its own
        // inverse on the overlapping bytes; decrypt relies on this.
        byte[] _scramble = xor(pData, pNoise);

        // When the noise is longer, the xor result carries noise bytes past the data, so it is cut
        // back. Example: 10 cipher bytes and a 16-byte crux give 16 bytes, trimmed to 10; 32
        // cipher bytes keep their last 16 unmasked.
        if(_scramble.length > pData.length)
            {
            byte[] _shorter = new byte[pData.length];
            System.arraycopy(_scramble, 0, _shorter, 0, _shorter.length);
            _scramble = _shorter;
            }

        return _scramble;
        }

    /**
     * Provide consistent byte representations for String data.
     *
     * @param pString The string to convert.
     * @return The binary representation.
     */
    public static byte[] stringBytes(String pString)
        {
        // Null maps to null rather than throwing; the exception is impossible in practice because
        // every JVM must support UTF-16.
        try
            { return (pString == null) ? null : pString.getBytes(STRING_BYTES_CHARSET); }
        catch(UnsupportedEncodingException pExc)
            { throw new IllegalStateException(pExc); }
        }

    /**
     * Provide consistent String representations for byte data.
     *
     * @param pBytes The bytes.
     * @return The string representation of the bytes.
     */
    public static String stringBytes(byte[] pBytes)
        {
        // Unlike the String overload, a null array is not special-cased here.
        try
            { return new String(pBytes, STRING_BYTES_CHARSET); }
        catch(UnsupportedEncodingException pExc)
            { throw new IllegalStateException(pExc); }
        }

    /**
     * Generate a URL-safe base64 encoding: '+' becomes '-', '/' becomes '_',
     * and padding is removed.
     *
     * @param pData The data.
     * @return The encoded data.
     */
    public static String base64EncodeUrl(byte[] pData)
        {
        final StringBuilder _buffer = new StringBuilder(base64Encode(pData));

        // Walking backwards lets '=' be deleted without shifting characters not yet visited.
        // Example: "+/8=" becomes "-_8".
        for(int _i = _buffer.length() - 1; _i >= 0; --_i)
            {
            char _char = _buffer.charAt(_i);

            if(_char == '+')
                { _buffer.setCharAt(_i, '-'); }
            else if(_char == '/')
                { _buffer.setCharAt(_i, '_'); }
            else if(_char == '=')
                { _buffer.deleteCharAt(_i); }
            }

        return _buffer.toString();
        }

    /**
     * Encode the data in base64, with all whitespace removed from the output.
     * Null data is treated as empty.
     *
     * @param pData The data.
     * @return The encoded data.
     */
    public static String base64Encode(byte[] pData)
        {
        // Null becomes an empty array, so the result is an empty string rather than an exception.
        final byte _data[] = (pData == null) ? new byte[0] : pData;

        try
            {
            ByteArrayOutputStream _baos = new ByteArrayOutputStream();
            // The MIME base64 encoder breaks output into lines, which the loop below strips.
            OutputStream _os = MimeUtility.encode(_baos, B64_ENCODING);
            _os.write(_data, 0, _data.length);
            // Closing flushes the final partial group and its '=' padding; reading the buffer
            // before this would lose the tail.
            _os.close();
            StringBuilder _sb = new StringBuilder(new String(_baos.toByteArray(), B64_CHARSET));

            // Iterates from the end so deleteCharAt does not skip the character after a removed
            // one.
            for(int _i = _sb.length() - 1; _i >= 0; --_i)
                {
                final char _char = _sb.charAt(_i);
                if(Character.isWhitespace(_char))
                    { _sb.deleteCharAt(_i); }
                }

            return _sb.toString();
            }
        catch(MessagingException pExc)
            { throw new IllegalStateException(pExc); }
        catch(IOException pExc)
            { throw new IllegalStateException(pExc); }
        }

    /**
     * Encode the data to base 16 using lower-case hex digits.
     *
     * @param pData The data to encode in base 16.
     * @return The base 16 encoding of the supplied data.
     */
    public static String base16Encode(final byte[] pData)
        {
        if(pData == null)
            { return null; }

        final String _hexes = "0123456789abcdef";
        final int _left = 0xf0;
        final int _right = 0x0f;
        StringBuilder _hex = new StringBuilder(2 * pData.length);

        // Each byte yields two characters; masking with 0xf0 after int promotion discards the sign
        // extension, so the shift gives 0..15. Example: byte 0xA7 gives "a7".
        for(byte b : pData)
            { _hex.append(_hexes.charAt((b & _left) >> 4)).append(_hexes.charAt((b & _right))); }

        return _hex.toString();
        }

    /**
     * Decode data from a base64-encoded string.
     *
     * @param pData The encoded data to decode.
     * @return The decoded data.
     */
    public static byte[] base64Decode(String pData)
        {
        try
            {
            // A null argument throws NullPointerException here, before any decoding.
            byte[] _data = pData.getBytes(B64_CHARSET);
            ByteArrayInputStream _bais = new ByteArrayInputStream(_data);
            InputStream _is = MimeUtility.decode(_bais, B64_ENCODING);
            byte[] _buffer = new byte[B64_BUFFER];
            // available() is only an initial capacity hint; the loop below reads until end of
            // stream regardless.
            ByteArrayOutputStream _baos = new ByteArrayOutputStream(_is.available());
            int _available = _is.read(_buffer, 0, _buffer.length);

            while(_available != -1)
                {
                _baos.write(_buffer, 0, _available);
                _available = _is.read(_buffer, 0, _buffer.length);
                }

            _is.close();
            return _baos.toByteArray();
            }
        catch(MessagingException pExc)
            { throw new IllegalStateException(pExc); }
        catch(IOException pExc)
            { throw new IllegalStateException(pExc); }
        }

    /**
     * Encrypts the text and additionally salts the result with the "crux" key, so that
     * other CryptHelper objects initialized with the same crux can decrypt it.
     *
     * @param pPlain The plain text to encrypt.
     * @param pFieldName The field name tag, hashed to derive the IV.
     * @return The encrypted data in base64 encoding, without whitespace.
     */
    public String encrypt(String pPlain, String pFieldName)
        {
        if(pPlain == null)
            { return null; }

        // A null field name is treated as empty, so both null and "" produce the same IV.
        final String _fieldName = (pFieldName == null) ? "" : pFieldName;

        try
            {
            // The salt must be applied after encryption, and decrypt removes it before decryption;
            // swapping either order breaks the round trip.
            byte[] _plain = stringBytes(pPlain);
            final Cipher _crypt = initCrypt(Cipher.ENCRYPT_MODE, _fieldName);
            byte[] _cipher = _crypt.doFinal(_plain);
            _cipher = salt(_cipher, this.crux);
            final String _cipherText = base64Encode(_cipher);
            LOG.debug("*** ENCRYPT({}) = [{}]", _fieldName, _cipherText);
            return _cipherText;
            }
        catch(GeneralSecurityException pExc)
            { throw new IllegalStateException(pExc); }
        }

    /**
     * Removes the "crux" salt from the data and decrypts it. The IV is derived from
     * the field name using the same algorithm as encrypt.
     *
     * @param pCipher The data to decrypt in base64 format.
     * @param pFieldName The field name tag, hashed to derive the IV.
     * @return The decrypted string.
     */
    public String decrypt(String pCipher, String pFieldName)
        {
        if(pCipher == null)
            { return null; }

        final String _fieldName = (pFieldName == null) ? "" : pFieldName;

        try
            {
            byte[] _cipher = base64Decode(pCipher);
            _cipher = salt(_cipher, this.crux);
            // Recomputes the same IV encrypt used from the field name; a different name yields
            // wrong plain text or a padding failure wrapped in IllegalStateException.
            final Cipher _crypt = initCrypt(Cipher.DECRYPT_MODE, _fieldName);
            byte[] _plain = _crypt.doFinal(_cipher);
            final String _plainText = stringBytes(_plain);
            LOG.debug("*** DECRYPT({}, {})", pCipher, _fieldName);
            return _plainText;
            }
        catch(GeneralSecurityException pExc)
            { throw new IllegalStateException(pExc); }
        }

    /**
     * HMAC hash keyed with the crux.  (Not the same as messagedigest hashing!)
     *
     * @param pString The data to hash.
     * @return The hashed data.
     */
    public byte[] hash(String pString)
        {
        try
            {
            // The crux is used as the HMAC key; HmacSHA512 always returns 64 bytes, of which
            // initCrypt keeps only the first 16.
            byte[] _string = stringBytes(pString);
            SecretKeySpec _spec = new SecretKeySpec(getCruxBytes(), ENC_ALG);
            Mac _crypt = Mac.getInstance(ENC_MAC);
            _crypt.init(_spec);
            return _crypt.doFinal(_string);
            }
        catch(GeneralSecurityException pExc)
            { throw new IllegalStateException(pExc); }
        }

    /**
     * Creates a new MessageDigest instance.
     *
     * @return The new instance.
     */
    public static MessageDigest newDigest()
        { return ENC_DGST.newDigest(); }

    /**
     * Base64-encoded HMAC hash of the String.
     *
     * @param pString The String to hash.
     * @return The hashed String.
     */
    public String hashString(String pString)
        {
        // Equal input and crux always produce equal output, so the result can serve as a stable
        // lookup value.
        final byte[] _hash = hash(pString);
        return base64Encode(_hash);
        }

    /**
     * Randomly generated AES crux.
     *
     * @return A new AES crux.
     */
    private static byte[] initCrux()
        {
        try
            {
            KeyGenerator _keyGen = KeyGenerator.getInstance(ENC_ALG);
            // ENC_LEN of 128 yields a 16-byte key.
            _keyGen.init(ENC_LEN);
            SecretKey _key = _keyGen.generateKey();
            byte[] _crux = _key.getEncoded();
            LOG.debug("*** INIT-CRUX");
            return _crux;
            }
        catch(NoSuchAlgorithmException pExc)
            { throw new IllegalStateException(pExc); }
        }

    /**
     * Initializes a cipher (encryption or decryption) given the supplied mode
     * and initialization vector.
     *
     * @param pMode The cipher mode.
     * @param pIV The initialization vector to be hashed with the crux to
     *            specify how plain text is turned into cipher text.
     * @return The new Cipher instance.
     */
    private Cipher initCrypt(int pMode, String pIV)
        {
        try
            {
            // The same crux bytes key the cipher here and the HMAC that derives the IV.
            final SecretKeySpec _spec = new SecretKeySpec(getCruxBytes(), ENC_ALG);
            final Cipher _cipher = Cipher.getInstance(ENC_ALG_MODE);
            // Example: hash("name") gives 64 bytes and prepareIV keeps bytes 0..15.
            final byte[] _iv = prepareIV(hash(pIV));
            _cipher.init(pMode, _spec, new IvParameterSpec(_iv));
            return _cipher;
            }
        catch(GeneralSecurityException pExc)
            { throw new IllegalStateException(pExc); }
        }

    private static byte[] prepareIV(byte[] pSeed)
        {
        // AES needs a 16-byte IV (128 / 8); a shorter seed leaves the remaining bytes zero.
        final byte[] _iv = new byte[ENC_LEN / 8];
        System.arraycopy(pSeed, 0, _iv, 0, Math.min(pSeed.length, _iv.length));
        return _iv;
        }

    /**
     * Maps each constant to its JCA algorithm name; newDigest builds a fresh, unshared
     * MessageDigest each call and rethrows a missing algorithm as IllegalStateException.
     */
    public enum MessageDigestAlgorithm
        {
        MD2("MD2"), MD5("MD5"), SHA1("SHA-1"), SHA256("SHA-256"), SHA384("SHA-384"), SHA512("SHA-512");
        private final String algorithm;

        MessageDigestAlgorithm(String pName)
            { this.algorithm = pName; }

        public String getAlgorithm()
            { return this.algorithm; }

        public MessageDigest newDigest()
            {
            try
                { return MessageDigest.getInstance(getAlgorithm()); }
            catch(NoSuchAlgorithmException pExc)
                { throw new IllegalStateException(pExc); }
            }
        }
    }
