/*
 * Encrypts and decrypts short strings with an RSA key pair held in the Android KeyStore under one
 * fixed alias, and creates, checks and deletes that pair. Encryption uses the public key from the
 * pair's self-signed certificate and decryption uses the private key. Both look the pair up on
 * each call and never generate it, so generateKeyPair or getBookshelfPublicKey must run first.
 * Every KeyStore access goes through getKeyStoreInstance, which obtains and loads a new KeyStore
 * object each time. Failures are rethrown as SecureStorageException with the original as cause:
 * CRYPTO_EXCEPTION from decryption, KEYSTORE_EXCEPTION everywhere else.
 */
package com.torvotro.bookshelf.utils.v4.encryptionUtils.securestoragelibrary;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.view.View;

import com.belvinix.bookshelf.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

public class KeystoreTool {

    private static final String KEY_CIPHER_MARSHMALLOW_PROVIDER = "AndroidKeyStoreBCWorkaround";
    private static final String KEY_CIPHER_JELLYBEAN_PROVIDER = "AndroidOpenSSL";
    /**
     * Single alias shared by every lookup, generation and deletion, so this class handles just one
     * key pair.
     */
    private static final String KEY_ALIAS = "torvotroKeyPair";
    private static final String KEY_KEYSTORE_NAME = "AndroidKeyStore";
    private static final String KEY_X500PRINCIPAL = "CN=SecureDeviceStorage, O=torvotro, C=USA";
    private static final String KEY_CHARSET = "UTF-8";
    private static final String KEY_ENCRYPTION_ALGORITHM = "RSA";
    /**
     * RSA encrypts a single block here, and PKCS#1 v1.5 padding takes 11 bytes of it, so a
     * message's UTF-8 bytes must fit in the modulus size in bytes minus 11.
     */
    private static final String KEY_TRANSFORMATION_ALGORITHM = "RSA/ECB/PKCS1Padding";

    /** ********************  Encryption ******************* **/
    static String encryptMessage(Context context, String message) throws SecureStorageException {

        try {

            // The cipher is requested from the named provider; if that provider is not registered,
            // getInstance throws NoSuchProviderException, which surfaces as KEYSTORE_EXCEPTION.
            Cipher inputCipher = Cipher.getInstance(KEY_TRANSFORMATION_ALGORITHM, KEY_CIPHER_MARSHMALLOW_PROVIDER);
            inputCipher.init(Cipher.ENCRYPT_MODE, getPublicKey(context));

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(
                    outputStream, inputCipher);
            cipherOutputStream.write(message.getBytes(KEY_CHARSET));
            // Closing runs the cipher's final step, and RSA output is produced only then, so
            // without this close the byte array read next would be empty.
            cipherOutputStream.close();

            byte [] vals = outputStream.toByteArray();
            // Base64.DEFAULT inserts line breaks; decryptMessage decodes with the same flag, which
            // accepts them.
            return Base64.encodeToString(vals, Base64.DEFAULT);

        } catch (Exception e){
            throw new SecureStorageException(e.getMessage(), e, SecureStorageException.ExceptionType.KEYSTORE_EXCEPTION);
        }
    }

    static String decryptMessage(Context context, String message) throws SecureStorageException {

        try {
            Cipher cipher = Cipher.getInstance(KEY_TRANSFORMATION_ALGORITHM, KEY_CIPHER_MARSHMALLOW_PROVIDER);
            cipher.init(Cipher.DECRYPT_MODE, getPrivateKey(context));

            // Decodes the Base64 text produced by encryptMessage; malformed input makes
            // Base64.decode throw IllegalArgumentException, which is reported as CRYPTO_EXCEPTION.
            CipherInputStream cipherInputStream = new CipherInputStream(
                    new ByteArrayInputStream(Base64.decode(message, Base64.DEFAULT)), cipher);
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;

            // Reads the plaintext one byte at a time until end of stream, so the list grows to
            // whatever length decryption yields; it is then copied into a primitive array.
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte)nextByte);
            }

            byte[] bytes = new byte[values.size()];
            for(int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i);
            }

            // Reads the bytes as UTF-8, matching the encoding used in encryptMessage.
            return new String(bytes, 0, bytes.length, KEY_CHARSET);

        } catch (Exception e){
            throw new SecureStorageException(e.getMessage(), e, SecureStorageException.ExceptionType.CRYPTO_EXCEPTION);
        }
    }

    /** ******************  Key-pair management ******************* **/
    static boolean keyPairExists() throws SecureStorageException {

        try {
            KeyStore keyStore = getKeyStoreInstance();
            // AndroidKeyStore keys take no password, hence null; a missing alias yields null, so
            // false means no pair rather than an error.
            return keyStore.getKey(KEY_ALIAS, null) != null;
        } catch (Exception e){
            throw new SecureStorageException(e.getMessage(), e, SecureStorageException.ExceptionType.KEYSTORE_EXCEPTION);
        }
    }

    static void generateKeyPair(Context context) throws SecureStorageException {
        // Checks first so an existing pair is reused rather than generated again.
        if(!keyPairExists()){
            generateAsymmetricKeyPair(context);
        }
    }

    static void deleteKeyPair(Context context) throws SecureStorageException {
        // Deletion happens only when the alias is present, so calling this with no pair does
        // nothing.
        if(keyPairExists()){
            try {
                KeyStore keyStore = getKeyStoreInstance();
                keyStore.deleteEntry(KEY_ALIAS);
            } catch (KeyStoreException e) {
                throw new SecureStorageException(e.getMessage(), e, SecureStorageException.ExceptionType.KEYSTORE_EXCEPTION);
            }
        }
    }

    // Returns the public key, generating the key pair first if it doesn't exist yet.
    public static PublicKey getBookshelfPublicKey(Context context) throws SecureStorageException {

        try {
            if(!keyPairExists()) {
                generateKeyPair(context);
            }

            KeyStore keyStore = getKeyStoreInstance();
            // The public half is read from the self-signed certificate created together with the
            // pair.
            Certificate cert = keyStore.getCertificate(KEY_ALIAS);
            return cert.getPublicKey();

        } catch (Exception e) {
            throw new SecureStorageException(e.getMessage(), e, SecureStorageException.ExceptionType.KEYSTORE_EXCEPTION);
        }
    }

    /** *******************  Private key-pair management ********************** **/
    private static PublicKey getPublicKey(Context context) throws SecureStorageException {

        try {

            // Unlike getBookshelfPublicKey, this never creates the pair. The exception thrown here
            // is caught by the catch below and rewrapped, so callers see KEYSTORE_EXCEPTION with
            // the INTERNAL_LIBRARY_EXCEPTION as its cause.
            if(!keyPairExists())
                throw new SecureStorageException(context.getString(R.string.message_keypair_does_not_exist), null, SecureStorageException.ExceptionType.INTERNAL_LIBRARY_EXCEPTION);

            KeyStore keyStore = getKeyStoreInstance();
            Certificate cert = keyStore.getCertificate(KEY_ALIAS);
            return cert.getPublicKey();

        } catch (Exception e) {
            throw new SecureStorageException(e.getMessage(), e, SecureStorageException.ExceptionType.KEYSTORE_EXCEPTION);
        }
    }

    private static PrivateKey getPrivateKey(Context context) throws SecureStorageException {

        try {

            // Same existence check and rewrapping as getPublicKey.
            if(!keyPairExists())
                throw new SecureStorageException(context.getString(R.string.message_keypair_does_not_exist), null, SecureStorageException.ExceptionType.INTERNAL_LIBRARY_EXCEPTION);

            KeyStore keyStore = getKeyStoreInstance();
            // The cast relies on the alias holding the private key of the pair made by
            // generateAsymmetricKeyPair.
            return (PrivateKey) keyStore.getKey(KEY_ALIAS, null);
        } catch (Exception e) {
            throw new SecureStorageException(e.getMessage(), e, SecureStorageException.ExceptionType.KEYSTORE_EXCEPTION);
        }
    }

    // checks if the layout direction is RTL
    private static boolean isRTL(Context context) {
        return context.getResources().getConfiguration()
                .getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    private static void generateAsymmetricKeyPair(Context context) throws SecureStorageException {

        KeyPairGeneratorSpec keyPairGeneratorSpec;

        try {

            // In RTL layouts the process-wide default locale is switched to US before the spec is
            // built; the change stays in effect after this method returns.
            if(isRTL(context)){
                Locale.setDefault(Locale.US);
            }

            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            // Certificate validity runs from now until 99 years ahead.
            end.add(Calendar.YEAR, 99);
            keyPairGeneratorSpec = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(KEY_ALIAS)
                    .setSubject(new X500Principal(KEY_X500PRINCIPAL))
                    .setSerialNumber(BigInteger.TEN)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();

            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KEY_ENCRYPTION_ALGORITHM, KEY_KEYSTORE_NAME);
            keyPairGenerator.initialize(keyPairGeneratorSpec);
            // The returned pair is not kept; generation stores it in the AndroidKeyStore under the
            // alias, where later calls find it.
            keyPairGenerator.generateKeyPair();

        } catch (Exception e) {
            throw new SecureStorageException(e.getMessage(), e, SecureStorageException.ExceptionType.KEYSTORE_EXCEPTION);
        }
    }

    private static KeyStore getKeyStoreInstance() throws SecureStorageException {

        try {
            KeyStore keyStore = KeyStore.getInstance(KEY_KEYSTORE_NAME);
            // A KeyStore must be loaded before use; AndroidKeyStore takes no stream, so null is
            // passed.
            keyStore.load(null);
            return keyStore;

        } catch (Exception e) {
            throw new SecureStorageException(e.getMessage(), e, SecureStorageException.ExceptionType.KEYSTORE_EXCEPTION);
        }
    }
}
