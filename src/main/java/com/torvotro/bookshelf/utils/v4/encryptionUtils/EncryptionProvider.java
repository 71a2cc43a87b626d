/*
 * Encrypts and decrypts document HTML files with AES/CBC and keeps one shared instance that holds
 * the derived key. Callers get the instance, call generateSecretKey so that secretKey is set, and
 * then encrypt or decrypt files. On encryption the file is parsed and re-serialized by Jsoup,
 * encrypted, stored as Base64 and swapped into place through a temporary file.
 * decryptHtmlFileContent reads the Base64 text back and reverses it. Caught errors are printed and
 * come back as empty or null results instead of exceptions.
 */
package com.torvotro.bookshelf.utils.v4.encryptionUtils;

import android.util.Base64;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBDocument;
import com.torvotro.bookshelf.settings.AppSettings;
import com.torvotro.bookshelf.utils.v4.encryptionUtils.securestoragelibrary.KeystoreTool;
import com.torvotro.bookshelf.utils.v4.encryptionUtils.securestoragelibrary.SecurePreferences;
import com.torvotro.bookshelf.utils.v4.encryptionUtils.securestoragelibrary.SecureStorageException;
import com.belvinix.bookshelf.BookshelfApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class EncryptionProvider {
    private static EncryptionProvider instance;
    private SecretKey secretKey;
    private String password;
    private boolean useAndrosysSecureStorage;
    /**
     * The alias is the SecurePreferences key under which a password is stored and looked up.
     */
    private final static String BOOKSHELF_KEY_ALIAS = "com.belvinix.bookshelf"; //Key alias to fetch and store keys
    /**
     * Because this is false and getInstance copies it on every call, generateSecretKey takes the
     * keystore branch.
     */
    private static final boolean USE_SECURE_SHARED_PREFERENCES = false;


    /**
     * Creates the instance lazily on first use and resets the storage flag on each call, which
     * overrides any earlier value.
     */
    public static EncryptionProvider getInstance() {
        if (instance == null) {
            instance = new EncryptionProvider();
        }
        instance.useAndrosysSecureStorage = USE_SECURE_SHARED_PREFERENCES; //Do not use the library
        return instance;
    }

    /**
     * Always returns 32 characters. With length 100 and start 40, 100 > 73 gives characters 40 to
     * 71. With length 50, the first 32 are taken. With length 20, twelve '0' characters are
     * appended, and exactly 32 is returned unchanged.
     */
    private String prepareStringForPassword(String password, int startIndex) {
        String generatedPassword;
        if (password.length() > 32) {
            if (password.length() > 33 + startIndex) {
                generatedPassword = password.substring(startIndex, 32 + startIndex);
            } else {
                generatedPassword = password.substring(0, 32);
            }
        } else {
            generatedPassword = StringUtils.rightPad(password, 32, "0");
        }
        return generatedPassword;
    }

    /**
     * For example, an input whose Base64 is 12 characters gets 20 '0' characters appended, and
     * anything longer than 32 is cut to its first 32.
     */
    private String generatePassword() { //derives a 32 character password from the user id and e-mail
        String input = AppSettings.getInstance().getUserId() + AppSettings.mEmail;
        String password;
        password = Base64.encodeToString(input.getBytes(), Base64.NO_WRAP);
        if (password.length() > 32) {
            password = password.substring(0, 32);
        } else {
            password = StringUtils.rightPad(password, 32, "0");
        }
        return password;
    }


    /**
     * A 32-character ASCII password yields 32 bytes, so the key is AES-256; the bytes use the
     * platform default charset.
     */
    private static SecretKey generateKey(String password) {
        return new SecretKeySpec(password.getBytes(), "AES");
    }


    /**
     * Returns the shared instance, not necessarily this, and the password argument is only read in
     * the secure-preferences branch.
     */
    public EncryptionProvider generateSecretKey(String password) {
        if (instance.useAndrosysSecureStorage) {
            this.password = SecurePreferences.getStringValue(BookshelfApp.getAppContext(), BOOKSHELF_KEY_ALIAS, null);
            boolean isPreviousPasswordExists = this.password != null;
            // A password is generated only when nothing is stored and none is passed in.
            if (password == null && this.password == null) {
                this.password = generatePassword();
            }

            // When both a stored and a passed-in password exist, neither branch runs and secretKey
            // keeps its earlier value.
            if (this.password == null && password != null) {
                secretKey = generateKey(password);
            } else if (this.password != null && password == null) {
                secretKey = generateKey(this.password);
            }

            // Only a password that was not stored before is saved, so an existing stored value is
            // never rewritten.
            if (instance.useAndrosysSecureStorage && this.password != null && !isPreviousPasswordExists) {
                try {
                    SecurePreferences.setValue(BookshelfApp.getAppContext(), BOOKSHELF_KEY_ALIAS, this.password);
                } catch (SecureStorageException e) {
                    e.printStackTrace();
                }
            }
        } else {
            //Derive the password from the public key kept in the AndroidKeyStore
            try {
                //Password must be 32 characters long
                this.password = prepareStringForPassword(Base64.encodeToString(KeystoreTool.getBookshelfPublicKey(BookshelfApp.getAppContext()).getEncoded(), Base64.NO_WRAP), 40);
                // The key depends only on the keystore public key's Base64 text, taken from index
                // 40 when that text is long enough; if the keystore call throws, secretKey keeps
                // its earlier value.
                secretKey = generateKey(this.password);
            } catch (SecureStorageException e) {
                e.printStackTrace();
            }

        }

        return instance;
    }

    private static byte[] encryptMsg(String message, SecretKey secret)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException,
            BadPaddingException, UnsupportedEncodingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        try {
            // Encryption and decryption both use the same fixed IV of 16 zero bytes, so no IV is
            // stored with the data, and the two methods must stay in step.
            cipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(new byte[16]));
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        // PKCS5 padding rounds up to the next multiple of 16 bytes, so 20 UTF-8 bytes become 32
        // and 32 bytes become 48.
        byte[] cipherText = cipher.doFinal(message.getBytes(StandardCharsets.UTF_8));
        return cipherText;
    }

    private static String decryptMsg(byte[] cipherText, SecretKey secret)
            throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException, UnsupportedEncodingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        try {
            cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(new byte[16]));
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        // A wrong key or altered data usually fails here with BadPaddingException, which the
        // caller catches.
        String decryptString = new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);

        return decryptString;
    }


    /**
     * A null key falls back to the shared instance's key, and any caught crypto exception leaves
     * the result as the empty string.
     */
    private String encryptString(String text, SecretKey key) {

        String encryptedString = "";
        try {
            if (key != null) {
                encryptedString = Base64.encodeToString(encryptMsg(text, key), Base64.NO_WRAP);
            } else {
                encryptedString = Base64.encodeToString(encryptMsg(text, instance.secretKey), Base64.NO_WRAP);
            }
        } catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException | BadPaddingException | UnsupportedEncodingException | IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return encryptedString;
    }

    /**
     * Mirrors encryptString: it expects NO_WRAP Base64, falls back to the shared key when key is
     * null, and returns "" on a caught crypto exception.
     */
    private String decryptString(String text, SecretKey key) {
        String decryptedString = "";
        try {
            if (key != null) {
                decryptedString = decryptMsg(Base64.decode(text, Base64.NO_WRAP), key);
            } else {
                decryptedString = decryptMsg(Base64.decode(text, Base64.NO_WRAP), instance.secretKey);
            }
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | IllegalBlockSizeException | BadPaddingException | InvalidKeyException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return decryptedString;
    }

    /**
     * The plaintext that gets encrypted is Jsoup's re-serialized HTML rather than the original
     * bytes, and the method returns null if parsing fails.
     */
    private String encryptHtmlFileContent(String filename) {
        String encryptedHtml = null;
        Document document = null;
        File file = new File(filename);
        String htmlString = "";
        try {
            document = Jsoup.parse(file, "UTF-8", "");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (document != null) {
            htmlString = document.html();
            encryptedHtml = encryptString(htmlString, secretKey);
        }


        return encryptedHtml;

    }


    /**
     * readLine drops line breaks, which leaves NO_WRAP Base64 unchanged; an IOException is printed
     * and whatever was read so far is returned.
     */
    private String readWholeFileAsSingleString(String filename) {

        StringBuilder stringBuilder = new StringBuilder("");
        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader(filename));
            String nextLineText;
            while ((nextLineText = bufferedReader.readLine()) != null) {
                stringBuilder.append(nextLineText);
            }
            bufferedReader.close();

        } catch (IOException e) {

            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    /**
     * Returns the decrypted HTML, or the empty string when decryptString catches a crypto
     * exception.
     */
    public String decryptHtmlFileContent(String filename) {
        String decryptedHtml = null;
        String encryptedString = "";
        try {
            encryptedString = readWholeFileAsSingleString(filename);
        } catch (Exception e) {
            e.printStackTrace();
            encryptedString = null;
        }

        if (encryptedString != null) {
            decryptedHtml = decryptString(encryptedString, secretKey);
        }

        return decryptedHtml;
    }

    /**
     * Writes to pathToFile plus "1", or plus "2" when a leftover "1" file cannot be deleted, and
     * then replaces the original with it.
     */
    private void encryptedStringToFile(String encryptedHtml, String pathToFile) {
        File temporaryDocument = new File(pathToFile + "1");
        FileWriter writeToHtmlFileWriter = null;
        try {
            if (temporaryDocument.exists()) {
                if (!temporaryDocument.delete()) {
                    temporaryDocument = new File(pathToFile + "2");
                }
            }
            writeToHtmlFileWriter = new FileWriter(temporaryDocument);
            writeToHtmlFileWriter.write(encryptedHtml);

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            if (writeToHtmlFileWriter != null) {
                try {
                    writeToHtmlFileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The swap in finally runs whether or not the write succeeded, and only when the
            // original still exists; otherwise the temporary file stays beside it.
            if (temporaryDocument.exists()) {
                File existingFile = new File(pathToFile);
                if (existingFile.exists()) {
                    existingFile.delete();
                    File newFileToWrite = new File(pathToFile);

                    temporaryDocument.renameTo(newFileToWrite);
                }
            }
        }
    }


    /**
     * Encrypts the document in place at the path built from the book and document name, using the
     * key set by generateSecretKey.
     */
    public void encryptSingleDocumentHtmlFile(DBBook currentBook, String docName) {
        String documentFullFileName = DBDocument.getDocumentFullFileName(currentBook, docName);
        String encryptedHtml = encryptHtmlFileContent(documentFullFileName);
        encryptedStringToFile(encryptedHtml, documentFullFileName);

    }
}
