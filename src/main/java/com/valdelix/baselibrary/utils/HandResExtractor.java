/*
 * Unpacks the encrypted files stored under the assets folder "hand_file" into a "hand_res" folder
 * in the app cache, decrypting each file with AES/CBC/PKCS5Padding. It then passes that folder's
 * absolute path to JNIManage.initHandFilePath. extractHandFiles decides whether a copy is needed.
 * copyAssetsDirectory walks the asset tree recursively and writes each file through a
 * CipherOutputStream, and createCipher builds a fresh decrypting cipher for every file.
 */
package com.valdelix.baselibrary.utils;

import android.content.Context;

import com.valdelix.macrochip.sdk.JNIManage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class HandResExtractor {
    /**
     * Both strings are shared by every file, and createCipher turns them into bytes with the
     * platform default charset.
     */
    private static final String aesKey = "AES_KEY_16_BYTES";
    private static final String aesIv = "0102030405060708";

    private static final String cacheDirName = "hand_res";

    //检查手势文件夹
    public static void extractHandFiles(Context context) {
        //检查是否存在手势文件
        File handResDir = new File(context.getCacheDir(), cacheDirName);
        // A full copy runs when the folder is missing, when it is empty or cannot be listed, or
        // when it lacks any top-level asset name. Only top-level names are compared, not the files
        // inside subfolders and not file contents.
        if (handResDir.exists()) {
            File[] subFiles = handResDir.listFiles();
            if (subFiles == null || subFiles.length == 0) {
                copyAssetsDirectory(context, "hand_file", handResDir.getPath());
            } else {
                try {
                    String[] srcSubFiles = context.getResources().getAssets().list("hand_file");

                    for (String srcSubFile : srcSubFiles) {
                        File subFile = new File(handResDir, srcSubFile);
                        if (!subFile.exists()) {
                            // One missing name triggers a copy of the whole tree, which deletes
                            // and rewrites the files already present.
                            copyAssetsDirectory(context, "hand_file", handResDir.getPath());
                            break;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            //执行复制
            copyAssetsDirectory(context, "hand_file", handResDir.getPath());
        }

        // Runs on every call, whether or not the copy succeeded.
        JNIManage.initHandFilePath(handResDir.getAbsolutePath());
    }

    private static void copyAssetsDirectory(Context context, String path, String toPath) {

        String[] assets;
        try {
            // If listing fails, nothing is created or copied for this level.
            assets = context.getResources().getAssets().list(path);
        } catch (IOException e) {
            return;
        }

        File f = new File(toPath);
        if (!f.exists()) {
            f.mkdirs();
        }

        for (String asset : assets) {
            File copiedFile = null;

            try {
                // A name containing a dot is treated as a file, and any other name as a subfolder
                // to recurse into. For example, "model.bin" is decrypted and copied, while "left"
                // becomes hand_res/left.
                if (asset.contains(".")) {
                    copiedFile = new File(f, asset);

                    if (copiedFile.exists()) {
                        copiedFile.delete();
                    }

                    InputStream inputStream;
                    // An empty path means the assets root, where the name is opened without a
                    // leading slash. For example, path "hand_file" with asset "a.dat" opens
                    // "hand_file/a.dat".
                    if (path.length() != 0) {
                        inputStream = context.getAssets().open(path + "/" + asset);
                    } else {
                        inputStream = context.getAssets().open(asset);
                    }

                    //解密并写出
                    Cipher cipher = createCipher(aesKey, Cipher.DECRYPT_MODE);
                    OutputStream outputStream = new FileOutputStream(copiedFile);
                    CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = inputStream.read(buffer)) > 0) {
                        cipherOutputStream.write(buffer, 0, read);
                    }
                    cipherOutputStream.flush();
                    // close processes the final block, removes the padding, and also closes
                    // outputStream underneath.
                    cipherOutputStream.close();
                    inputStream.close();
                    outputStream.close();

                } else {
                    if (path.length() == 0) {
                        copyAssetsDirectory(context, asset, new File(f, asset).getPath());
                    } else {
                        copyAssetsDirectory(context, path + "/" + asset, new File(f, asset).getPath());
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // A partly written file is removed, so the next start copies it again.
                if (copiedFile != null) {
                    copiedFile.delete();
                }
            }
        }
    }

    /**
     * Returns null if any of the four caught exceptions is thrown while the cipher is being built.
     */
    private static Cipher createCipher(String key, int operateType) {
        Cipher cipher = null;
        try {
            IvParameterSpec ivParameterSpec = new IvParameterSpec(aesIv.getBytes());
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), "AES");
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(operateType, secretKeySpec, ivParameterSpec);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return cipher;
    }
}
