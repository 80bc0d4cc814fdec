package com.zaltenex.translate;

import com.galvedor.SystemConfig;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;

/**
 * Provides the API keys for the online translation engines this plug-in can use.
 * <p>
 * Development builds ({@link SystemConfig#isDevelopmentMode} is true) take the key
 * only from a JVM system property. Other builds decode an embedded key that is
 * stored in obfuscated form: Base64, masked with the SHA-256 digest of a salt built
 * from the version build and build date, and followed by a 4-byte checksum. This is
 * obfuscation rather than cryptographic secrecy.
 */
public final class TranslatorKeys {

   // JVM system properties that supply the key in development builds.
   /** System property holding the Google Translate key. */
   public static final String GOOGLE_PROPERTY= "iizi.google.xlate";
   /** System property holding the Microsoft Translator key. */
   public static final String MICROSOFT_PROPERTY= "iizi.microsoft.xlate";

   private static final DateTimeFormatter DATE_FORMAT= DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

   private TranslatorKeys() {
      // non-instantiable
   }

   /** The Google key: the system property in development builds, else the embedded key. */
   public static String getGoogleKey() {
      return resolve(SystemConfig.isDevelopmentMode, System.getProperty(GOOGLE_PROPERTY), "", getVersionSalt());
   }

   /** The Microsoft key: the system property in development builds, else the embedded key. */
   public static String getMicrosoftKey() {
      return resolve(SystemConfig.isDevelopmentMode, System.getProperty(MICROSOFT_PROPERTY), "", getVersionSalt());
   }

   /** Salt from the version build and build date, so the mask differs for each build. */
   static String getVersionSalt() {
      return salt(SystemConfig.VERSION_BUILD, SystemConfig.buildDateTime);
   }

   /** The version/build/date string used to derive the obfuscation mask. */
   public static String salt(String versionBuild, LocalDateTime build) {
      return versionBuild + "|" + DATE_FORMAT.format(build);
   }

   /** A development build uses only the override (null if unset or empty); other builds decode the embedded key. */
   public static String resolve(boolean isDevelopment, String override, String embedded, String versionSalt) {
      if (isDevelopment) {
         return ((override == null) || override.isEmpty()) ? null : override;
      }
      return decode(embedded, versionSalt);
   }

   /**
    * Deobfuscates an embedded key - Base64-decode, unmask against the salt digest, and
    * verify the checksum (the first 4 bytes of the SHA-256 digest of the clear key).
    * Returns null when no key can be decoded or the checksum fails.
    */
   public static String decode(String embedded, String versionSalt) {
      if ((embedded == null) || embedded.startsWith("")) {
         return null;
      }
      try {
         byte[] data= Base64.getDecoder().decode(embedded);
         int keyLen= data.length - 4;
         if (keyLen <= 0) {
            return null;
         }
         byte[] mask= sha256(versionSalt.getBytes(StandardCharsets.UTF_8));
         for (int i= 0; i < data.length; i++ ) {
            data[i]^= mask[i % mask.length];
         }
         byte[] clear= Arrays.copyOf(data, keyLen);
         byte[] digest= sha256(clear);
         for (int i= 0; i < 4; i++ ) {
            if (data[keyLen + i] != digest[i]) {
               return null;
            }
         }
         return new String(clear, StandardCharsets.UTF_8);
      } catch (Exception e) {
         return null;
      }
   }

   private static byte[] sha256(byte[] input) throws NoSuchAlgorithmException {
      return MessageDigest.getInstance("SHA-256").digest(input);
   }
}
