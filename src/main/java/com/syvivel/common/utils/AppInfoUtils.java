/*
 * Reads a package's signing certificates and turns one into a lowercase hex digest.
 */
package com.syvivel.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppInfoUtils {

    /**
     * Holds the algorithm name MD5; getSingInfo compares hashType against this value.
     */
    public static final String SHA1 = "MD5";

    public static String getSingInfo(Context context, String packageName, String hashType) {
        Signature[] sigs = getSignatures(context,packageName);
        if (sigs == null) {
            return null;
        }
        // Only the first signature is used, because the loop returns on its first pass; an empty
        // array or any other hashType gives null.
        for (Signature sig : sigs) {
            if (SHA1.equals(hashType)) {
                return getSignatureString(sig,"MD5");
            }
        }
        return null;
    }

    //Get signature
    public static Signature[] getSignatures(Context context,String packageName) {
        // A package name that is not installed gives null instead of an exception.
        try {
            // Get the package info for the package being asked for
            PackageInfo pkgInfo = context.getPackageManager()
                    .getPackageInfo(
                            packageName,
                            PackageManager.GET_SIGNATURES);
            return pkgInfo.signatures;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    // Digest signature
    public static String getSignatureString(Signature sig, String type) {
        byte[] hexBytes = sig.toByteArray();
        try {
            MessageDigest digest = MessageDigest.getInstance(type);
            if (digest != null) {
                byte[] digestBytes = digest.digest(hexBytes);
                StringBuilder hexDigest = new StringBuilder();
                for (byte digestByte : digestBytes) {
                    // OR-ing in 0x100 forces three hex digits so a leading zero survives: byte
                    // 0x0a becomes 0x10a, text "10a", and substring(1,3) keeps "0a".
                    hexDigest.append(Integer.toHexString((digestByte & 0xFF) | 0x100)
                            .substring(1, 3));
                }
                return hexDigest.toString();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when the algorithm is unavailable, returning the literal error! rather than
        // null.
        return "error!";
    }

}
