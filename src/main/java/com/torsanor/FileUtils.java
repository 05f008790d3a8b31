/*
 * Provides static helpers for an Android app: building a readable device name, checking
 * connectivity, copying streams into files, and publishing a downloaded file to the shared
 * Downloads collection. The nested EnCryptor and DeCryptor pair encrypts and decrypts text with an
 * AES-GCM key held in the Android Keystore. The ciphertext and IV pass between them through the
 * EnCryptor's fields. Stream copying always goes through write, which closes the output stream but
 * leaves the input stream to its caller.
 */
package com.torsanor;

import static android.content.ContentValues.TAG;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class FileUtils {

    private FileUtils() {
        // utility class
    }

    /**
     * Upper-cases the first letter after the start or after whitespace, leaving other characters
     * unchanged. Example: "samsung galaxy" gives "Samsung Galaxy". Non-letters do not clear the
     * flag, so "1abc" gives "1Abc". Null or empty input is returned as is.
     */
    private static String capitalize(String s) {
        if ( TextUtils.isEmpty(s) ) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;

        StringBuilder phrase = new StringBuilder();
        for ( char c : arr ) {
            // The flag is cleared only once a letter has been upper-cased, so leading digits or
            // punctuation do not use up the capitalisation.
            if ( capitalizeNext && Character.isLetter(c) ) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                // Skips the shared append below so the letter is not added twice.
                continue;
            } else if ( Character.isWhitespace(c) ) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }

    private static final String SAMPLE_ALIAS = "MYALIAS";

    /**
     * Encrypts the password under the fixed alias, then decrypts it again with a key read back
     * from the Keystore. The call order matters: the ciphertext and IV read from enCryptor are
     * only set after its encryptText has run. Checked exceptions are logged and swallowed, so the
     * caller never sees a failure.
     */
    public static void encryptText(@NonNull EnCryptor enCryptor, @NonNull DeCryptor deCryptor, char[] pass) {
        try {
            String pwd = new String(pass);
            enCryptor.encryptText(SAMPLE_ALIAS, pwd);
            // Uses the same alias, so DeCryptor loads the key that getSecretKey has just
            // generated.
            String result = deCryptor.decryptData(SAMPLE_ALIAS, enCryptor.getEncryption(), enCryptor.getIv());
            char[] arPwd = result.toCharArray().clone();
        } catch (UnrecoverableEntryException | NoSuchAlgorithmException | NoSuchProviderException |
            KeyStoreException | IOException | NoSuchPaddingException | InvalidKeyException e) {
            e.printStackTrace();
            Log.e(TAG, "onClick() called with: " + e.getMessage(), e);
        } catch (InvalidAlgorithmParameterException | SignatureException | IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the consumer friendly device name
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix test is case-sensitive. For example, manufacturer "LGE" with model "LGE
        // Nexus" returns "LGE Nexus". Manufacturer "samsung" with model "SM-X" returns "Samsung
        // SM-X".
        if ( model.startsWith(manufacturer) ) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Returns false when the connectivity service is unavailable or there is no active network.
     * Otherwise it returns true for a network that is connected or still connecting.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean ret = false;
        if ( cm != null ) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            ret = (netInfo != null && netInfo.isConnectedOrConnecting());
        }
        return ret;
    }

    /**
     * Copies until read returns -1. A read of 0 bytes writes nothing and the loop goes on. The
     * output stream is flushed and always closed, even on failure. The input stream is not closed
     * here.
     */
    public static void write(OutputStream os, InputStream is) throws IOException {
        byte[] buffer = new byte[512]; // read 512 bytes
        int bytesread;
        try {
            while ((bytesread = is.read(buffer)) > -1) {
                os.write(buffer, 0, bytesread);
            }
            os.flush();
        } finally {
            if ( os != null ) {
                os.close();
            }
        }
    }

    /**
     * Saves the stream to a uniquely named temp file in the app-specific Downloads folder, then
     * copies that file into the shared Downloads area. It returns the temp file, not the public
     * copy. The MIME type is always "application/pdf", whatever the extension.
     */
    public static File writeDownloadFile(String raiz, String extension, InputStream is, Context mContext,
        String mUrl) throws IOException {

        // createTempFile adds a generated part between raiz and the suffix. For example, "report"
        // and "pdf" can give report1234.pdf. The name is therefore unique in the directory.
        File f = File.createTempFile(raiz, "." + extension, mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));
        writeFile(f, is);
        OutputStream output = null;
        File file = null;
        //Copy file from internal to external storage
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
            ContentValues values = new ContentValues();
            // On Q and later the MediaStore entry is named raiz without the extension. Below Q the
            // file is named raiz.extension.
            values.put(MediaStore.Downloads.TITLE, raiz);
            values.put(MediaStore.Downloads.DISPLAY_NAME, raiz);
            values.put(MediaStore.Downloads.MIME_TYPE, "application/pdf");
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            ContentResolver resolver = mContext.getContentResolver();

            Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            output = resolver.openOutputStream(uri);
        } else {
            final File publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // Below Q, writing goes directly into the public Downloads directory. This path is
            // also what registers the file with DownloadManager further down.
            file = new File(publicDir, raiz + "." + extension);
            output = new FileOutputStream(file);
        }
        try (InputStream in = new FileInputStream(f)) {
            // write closes output once the copy ends. The try-with-resources closes the
            // FileInputStream.
            write(output, in);
        }

        // Only the pre-Q branch assigned file, so this block is the only place where it is
        // non-null.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ) {
            DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            if ( downloadManager == null ) {
                throw new IOException(mContext.getString(R.string.result_nok_generic));
            }
            downloadManager.addCompletedDownload(raiz, mUrl, true, "application/pdf", file.getAbsolutePath(),
                file.length(), true);
        }
        return f;
    }

    /**
     * The FileOutputStream created here is closed by write.
     */
    public static void writeFile(File f, InputStream is) throws IOException {
        write(new FileOutputStream(f), is);
    }

    /**
     * The stream is closed in finally when writing fails. Existing content of f is truncated.
     */
    public static void writeFile(File f, byte[] data) throws IOException {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            fos.write(data);
            fos.flush();
            fos.close();
        } finally {
            if ( fos != null ) {
                fos.close();
            }
        }
    }

    /**
     * Writes into the app-specific Downloads folder, first removing any file with the same name.
     * It returns the resulting File.
     */
    public static File writeToSDFile(String sFileName, InputStream is, Context mContext) throws IOException {
        final File root = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(root.getAbsolutePath() + File.separator + sFileName);
        if ( file.exists() ) {
            file.delete();
        }
        writeFile(file, is);
        return file;
    }

    /**
     * Same as the stream overload, but writes the whole byte array in one call.
     */
    public static File writeToSDFile(String sFileName, byte[] data, Context mContext) throws IOException {
        final File root = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(root.getAbsolutePath() + File.separator + sFileName);
        if ( file.exists() ) {
            file.delete();
        }
        writeFile(file, data);
        return file;
    }

    /**
     * This class provides the functionality of cryptographic cipher for text encryption
     */
    public static class EnCryptor {

        private static final String TRANSFORMATION = "AES/GCM/NoPadding";
        private static final String ANDROID_KEY_STORE = "AndroidKeyStore";

        private byte[] encryption;
        private byte[] iv;

        /**
         * Each call generates a new AES key in the Android Keystore under alias. Data encrypted
         * before that call is therefore tied to a key that may no longer be stored under the
         * alias. The key allows GCM without padding, matching TRANSFORMATION.
         */
        @NonNull
        private SecretKey getSecretKey(String alias) throws NoSuchAlgorithmException,
            NoSuchProviderException, InvalidAlgorithmParameterException {
            KeyGenerator keyGenerator;
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
            keyGenerator.init(
                new KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            return keyGenerator.generateKey();
        }

        public byte[] encryptText(String alias, String textToEncrypt) throws
            UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException,
            NoSuchProviderException, NoSuchPaddingException, InvalidKeyException,
            IOException, InvalidAlgorithmParameterException, SignatureException,
            BadPaddingException, IllegalBlockSizeException {

            // The cipher picks its own IV at init. That IV must be stored, because decryption
            // needs it.
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(alias));

            iv = cipher.getIV();

            // Keeps the ciphertext, which includes the GCM tag, in the field as well as returning
            // it. Each call overwrites both encryption and iv.
            return (encryption = cipher.doFinal(textToEncrypt.getBytes(StandardCharsets.UTF_8)));
        }

        /**
         * Null until encryptText has run once.
         */
        public byte[] getEncryption() {
            return encryption;
        }

        public byte[] getIv() {
            return iv;
        }
    }

    /**
     * This class provides the functionality of cryptographic cipher for text decryption
     */
    public static class DeCryptor {

        /**
         * Must match the EnCryptor's TRANSFORMATION, or decryption fails.
         */
        private static final String TRANSFORMATION = "AES/GCM/NoPadding";
        private static final String ANDROID_KEY_STORE = "AndroidKeyStore";

        private KeyStore keyStore;

        /**
         * Reads the key stored by EnCryptor.getSecretKey. Casting to SecretKeyEntry fails if the
         * alias holds a different entry type.
         */
        private SecretKey getSecretKey(String alias) throws NoSuchAlgorithmException,
            UnrecoverableEntryException, KeyStoreException {

            return ((KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null)).getSecretKey();
        }

        public DeCryptor() throws CertificateException, NoSuchAlgorithmException,
            KeyStoreException, IOException {

            initKeyStore();
        }

        private void initKeyStore() throws KeyStoreException, CertificateException,
            NoSuchAlgorithmException, IOException {
            // Loading with null parameters is the way to open the Android Keystore. It happens
            // once per DeCryptor instance.
            keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            keyStore.load(null);
        }

        public String decryptData(String alias, byte[] encryptedData, byte[] encryptionIv) throws
            UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException,
            NoSuchProviderException, NoSuchPaddingException, InvalidKeyException,
            IOException, BadPaddingException, IllegalBlockSizeException,
            InvalidAlgorithmParameterException {

            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // A 128-bit tag length is used. A wrong key, wrong IV or altered data makes doFinal
            // fail the tag check with a BadPaddingException subtype.
            final GCMParameterSpec spec = new GCMParameterSpec(128, encryptionIv);
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(alias), spec);

            byte[] decryption = cipher.doFinal(encryptedData);

            return new String(decryption, StandardCharsets.UTF_8);
        }

    }

}
