/*
 * Gives the editor a fixed list of server-setting keys to edit, wrapped once into a single shared
 * PropCnrEditorProperties. The list differs from the tooltip list: it adds the sign-in keys and
 * leaves out the database cache, geolocation and IP2Location keys.
 */
package com.zaltenex.server.config;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * Editor properties of the server settings,
 * declared as a list of property keys.
 */
public class EditorServerSettings0 implements IPropCnrEditorProperties
{
  /**
   * Object rather than String because Atom.ROOT is mixed in with the literal keys; the description
   * entry alone carries an "=" part after its key.
   */
  private static final Object[] propertyKeys =
  {
    "$descr=server_descr",

    "$defaultConfigEnv",

    "$logFileName",
    "$maxLogFileSize",

    "$logLevel",
    "$logToConsole",
    "$logHistorySize",
    "$logCompress",

    "$dbAutoCreate",
    "$dbDirectory",
    "$dbHost",
    "$dbPort",
    "$dbAutoStart",

    "$extServerURL",
    "$allowedOrigins",

    Atom.ROOT,

    "$wsLogDir",
    "$wsLogTimeZone",
    "$wsLogRetainDays",

    "$redirCodeHttp",
    "$dirList",
    "$gzip",
    "$wsMaxThreads",
    "$wsMinThreads",
    "$wsReservedThreads",
    "$wsIdle",

    "$fileProviderRoot",

    "$urlbox.io.apiKey",
    "$urlbox.io.maxCount",

    "$upload.allow",
    "$upload.maxSize",
    "$upload.dir",
    "$upload.quota.server",
    "$upload.quota.session",
    "$upload.maxFiles",
    "$upload.chunkSize",
    "$upload.idleTimeout",
    "$upload.startTimeout",
    "$upload.maxPause",
    "$upload.types",

    "$maxServerKeyAge",

    "$signIn.module",
    "$signIn.selfSignUp",
    "$signIn.secondFactor",
    "$signIn.secondFactorAdministrators",
    "$signIn.methods",
    "$signIn.trustDeviceDays",
    "$signIn.emailVerificationDays",
    "$signIn.privacyURL",
    "$signIn.termsURL",
    "$signIn.support",

    "$idleTimeout",
    "$dormantTimeout",
    "$heartBeatInterval",

    "$maxLocationHistory",

    "$webEngine.graceDays",
    "$webEngine.dataFile",
    "$webEngine.refresh",

    "$cache.minLength",
    "$cache.maxLength",
    "$cache.count"
  };

  /**
   * Built once when the class loads, combining Activator.setupServerConfig with the keys above.
   */
  private static final PropCnrEditorProperties editProperties =
    new PropCnrEditorProperties(
      Activator.setupServerConfig,
      propertyKeys);

  public EditorServerSettings0()
  {}

  /**
   * The propCnr argument is ignored, so every container gets the same shared instance.
   */
  @Override
  public PropCnrEditorProperties getEditProperties(PropCnr propCnr)
  {
    return(editProperties);
  }
}
