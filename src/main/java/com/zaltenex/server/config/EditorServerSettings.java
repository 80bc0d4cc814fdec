/*
 * Extends the server settings with what an editor needs: a designer bound to this instance, the
 * name and file the settings belong to, the child types they may hold, and a fixed tooltip list
 * describing each setting. Most tooltip items name a property key, and some add a formatter that
 * turns the stored value into readable text. The environment lookups are overridden to return the
 * editor environment type. Cloning replaces the copied designer with one built for the clone.
 */
package com.zaltenex.server.config;

import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.tooltip.ITooltipPropList;
import com.zaltenex.prop.tooltip.ITooltipStringFormatter;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.Loggers;
import com.galvedor.prop.Atom;
import com.galvedor.server.prop.ServerSettings;

import java.io.File;
import java.util.List;

public class EditorServerSettings extends ServerSettings implements IPropDesigner, ITooltipPropList
{
  /**
   * Each instance gets its own designer, constructed with the settings object it serves; clone
   * relies on this pairing.
   */
  private ServerConfigDesignerProp designer = new ServerConfigDesignerProp(this);
  /**
   * Set only through setFileName; it is independent of configFile, and nothing here keeps the two
   * in step.
   */
  private String fileName;
  private File configFile;

  /**
   * Static and shared by all instances; getPossibleChildren returns this same array rather than a
   * copy.
   */
  static final Class<?>[] possibleChildren =
  {
    EditorLetsEncryptDomain.class,
    EditorServerConfigEnvProps.class,
    EditorWebServerPortConfig.class,
    EditorMailProps.class
  };
  
  /**
   * Integer division of a millisecond count, so 90000 shows as "90 seconds" and 1500 as "1
   * seconds"; a non-number is shown through String.valueOf, and null shows as "null".
   */
  private static final ITooltipStringFormatter secondsFormatter = (cnr, prop, value) ->
    (value instanceof Number) ? ((((Number)value).longValue()/1000) + " seconds") : String.valueOf(value);

  /**
   * Divides by the milliseconds in a day (1000 × 60 × 60 × 24), so 172800000 shows as "2 days" and
   * anything under one day as "0 days".
   */
  private static final ITooltipStringFormatter daysFormatter = (cnr, prop, value) ->
    (value instanceof Number) ? ((((Number)value).longValue()/86400000L) + " days") : String.valueOf(value);

  /**
   * Never shows the value itself, only whether it is null or empty; it is used for the API key and
   * the download token.
   */
  private static final ITooltipStringFormatter definedFormatter = (cnr, prop, value) ->
    ((value != null) && !value.toString().isEmpty()) ? "(defined)" : "(empty)";

  /**
   * Only a non-zero Integer counts as a redirect: 301 gives "301 (moved permanently)", 302 gives
   * "302 (moved temporarily)", 307 gives just "307", and 0, null or a non-Integer give "no
   * redirection".
   */
  private static final ITooltipStringFormatter redirectFormatter = (cnr, prop, value) ->
    ((value instanceof Integer) && (((Integer)value) != 0)) ?
      value + ((((Integer)value) == 301) ?
                  " (moved permanently)" :
                  ((((Integer)value) == 302) ?
                      " (moved temporarily)" :
                      "")) :
      "no redirection";

  /**
   * Passed to the "$logCompress" item together with its second entry, so changing the order
   * changes which label goes with each stored value.
   */
  private static final String[] compressionOptions = { "none", "gzip (.log.gz)", "xz (.log.xz)" };

  /**
   * List.of makes the list unmodifiable, so the one shared instance handed out by
   * getTooltipPropertyList cannot be altered by callers, and no element may be null.
   */
  private static final List<TooltipItem> tooltipList = List.of(

    TooltipItem.HEADER_IMAGE_DESCR_TYPE,
    TooltipItem.SEPARATOR,
    TooltipItem.newNormal("File name", null, (cnr, prop, value) -> ((EditorServerSettings)cnr).getFileName()),
    TooltipItem.newNormal("Description", Atom.DESCR),
    TooltipItem.newNormal("Default environment", "$defaultConfigEnv"),
    TooltipItem.SPACER_8PX,
    TooltipItem.newNormal("Log file name", "$logFileName"),
    TooltipItem.newNormal("Maximum log file size in MB", "$maxLogFileSize"),
    TooltipItem.newNormal("Log level", "$logLevel", (cnr, prop, value) -> (value instanceof Integer) ?
      Loggers.getLevelString(((Integer)value).intValue()) :
      "UNKNOWN"),
    TooltipItem.newNormal("Log to console", "$logToConsole"),
    TooltipItem.newNormal("Log history size", "$logHistorySize"),
    TooltipItem.newIntIndex("Saved log compression", "$logCompress", compressionOptions, compressionOptions[1]),
    TooltipItem.SPACER_8PX,
    TooltipItem.newNormal("Database auto-create tables", "$dbAutoCreate"),
    TooltipItem.newNormal("Database directory", "$dbDirectory"),
    TooltipItem.newNormal("Database host name", "$dbHost"),
    TooltipItem.newNormal("Database port number", "$dbPort"),
    TooltipItem.newNormal("Database auto-start server", "$dbAutoStart"),
    TooltipItem.newNormal("Database maximum cached files", "$dbMaxFiles"),
    TooltipItem.newNormal("Database maximum cached file age", "$dbMaxFileAge", daysFormatter),
    TooltipItem.SPACER_8PX,
    TooltipItem.newNormal("External server URL", "$extServerURL"),
    TooltipItem.newNormal("Allowed origins", "$allowedOrigins"),
    TooltipItem.newNormal("Root directory", Atom.ROOT),
    TooltipItem.newNormal("Web server logs directory", "$wsLogDir"),
    TooltipItem.newNormal("Time zone for web server logs", "$wsLogTimeZone"),
    TooltipItem.newNormal("Days to retain web server logs", "$wsLogRetainDays"),
    TooltipItem.newNormal("Redirect HTTP to HTTPS with code", "$redirCodeHttp", redirectFormatter),
    TooltipItem.newNormal("Directory listing", "$dirList"),
    TooltipItem.newNormal("Use Gzip", "$gzip"),
    TooltipItem.newNormal("Maximum threads", "$wsMaxThreads"),
    TooltipItem.newNormal("Minimum threads", "$wsMinThreads"),
    TooltipItem.newNormal("Reserved threads", "$wsReservedThreads"),
    TooltipItem.newNormal("Thread idle timeout", "$wsIdle", secondsFormatter),
    TooltipItem.newNormal("File provider root", "$fileProviderRoot"),
    TooltipItem.SPACER_8PX,
    TooltipItem.newNormal("urlbox.io API key", "$urlbox.io.apiKey", definedFormatter),
    TooltipItem.newNormal("Maximum thumbnail requests", "$urlbox.io.maxCount"),
    TooltipItem.SPACER_8PX,
    TooltipItem.newNormal("Allow upload", "$upload.allow"),
    TooltipItem.newNormal("Maximum upload size in MB", "$upload.maxSize"),
    TooltipItem.newNormal("Upload staging directory", "$upload.dir"),
    TooltipItem.newNormal("Upload server quota in MB", "$upload.quota.server"),
    TooltipItem.newNormal("Upload session quota in MB", "$upload.quota.session"),
    TooltipItem.newNormal("Maximum files per upload", "$upload.maxFiles"),
    TooltipItem.newNormal("Upload chunk size in KB", "$upload.chunkSize"),
    TooltipItem.newNormal("Upload idle timeout in seconds", "$upload.idleTimeout"),
    TooltipItem.newNormal("Upload start timeout in seconds", "$upload.startTimeout"),
    TooltipItem.newNormal("Upload maximum pause in seconds", "$upload.maxPause"),
    TooltipItem.newNormal("Permitted upload media types", "$upload.types"),
    TooltipItem.SPACER_8PX,
    TooltipItem.newNormal("Maximum server key age in days", "$maxServerKeyAge"),
    TooltipItem.SPACER_8PX,
    TooltipItem.newNormal("Client idle timeout", "$idleTimeout", secondsFormatter),
    TooltipItem.newNormal("Dormant timeout", "$dormantTimeout", secondsFormatter),
    TooltipItem.newNormal("Heartbeat interval", "$heartBeatInterval", secondsFormatter),
    TooltipItem.SPACER_8PX,
    TooltipItem.newNormal("Maximum location history size", "$maxLocationHistory"),
    TooltipItem.newNormal("Log session geolocation", "$geo.sessionLog"),
    TooltipItem.newNormal("Web location providers", "$geo.webProviders"),
    TooltipItem.newNormal("Trusted proxies", "$geo.trustedProxies"),
    TooltipItem.SPACER_8PX,
    TooltipItem.newNormal("IP2Location enabled", "$ip2location.enabled"),
    TooltipItem.newNormal("IP2Location download token", "$ip2location.token", definedFormatter),
    TooltipItem.newNormal("IP2Location database directory", "$ip2location.dbPath"),
    TooltipItem.newNormal("IP2Location database", "$ip2location.dbName"),
    TooltipItem.newNormal("IP2Location IPv6 database", "$ip2location.enableIPv6"),
    TooltipItem.newNormal("IP2Location memory-mapped files", "$ip2location.memoryMappedFile"),
    TooltipItem.newNormal("IP2Location recovery action", "$ip2location.recoveryAction"),
    TooltipItem.newNormal("IP2Location init failure threshold", "$ip2location.initFailureThreshold"),
    TooltipItem.newNormal("IP2Location lookup error threshold", "$ip2location.lookupErrorThreshold"),
    TooltipItem.newNormal("IP2Location max auto-recovery attempts", "$ip2location.maxAutoRecoveryAttempts"),
    TooltipItem.newNormal("IP2Location recovery cooldown in minutes", "$ip2location.recoveryCooldownMinutes"),
    TooltipItem.newNormal("IP2Location recover on download failure", "$ip2location.recoverOnDownloadFailure"),
    TooltipItem.newNormal("IP2Location recover on corruption", "$ip2location.recoverOnCorruption"),
    TooltipItem.newNormal("IP2Location notify on transient errors", "$ip2location.notifyOnTransientErrors"),
    TooltipItem.SPACER_8PX,
    TooltipItem.newNormal("Web engine grace period in days", "$webEngine.graceDays"),
    TooltipItem.newNormal("Web engine support table file", "$webEngine.dataFile"),
    TooltipItem.newNormal("Web engine online refresh", "$webEngine.refresh"),
    TooltipItem.SPACER_8PX,
    TooltipItem.newNormal("Cache minimum length", "$cache.minLength"),
    TooltipItem.newNormal("Cache maximum length", "$cache.maxLength"),
    TooltipItem.newNormal("Count of LRU cached strings", "$cache.count")
  );

  /**
   * The no-argument constructor leaves parent setup to the base class and leaves fileName and
   * configFile null.
   */
  public EditorServerSettings()
  {}

  public EditorServerSettings(Atom parent)
  {
    super(parent);
  }

  /**
   * Only records the file; nothing is read or written here.
   */
  public void assignConfigFile(File file)
  {
    configFile = file;
  }

  public File getConfigFile()
  {
    return(configFile);
  }


  /**
   * The base class gets editor-typed policy properties through this factory, which creates them
   * under the given parent.
   */
  @Override
  protected EditorPolicyProps createPolicyProps(Atom parent)
  {
    return(new EditorPolicyProps(parent));
  }

  public String getFileName()
  {
    return(fileName);
  }

  public void setFileName(String name)
  {
    fileName = name;
  }

  /**
   * Returns the designer bound to this instance, which after clone is the one built for the clone.
   */
  @Override
  public ServerConfigDesignerProp getDesigner()
  {
    return(designer);
  }

  @Override
  public Class<?>[] getPossibleChildren()
  {
    return(possibleChildren);
  }

  /**
   * The designer holds a reference to its owning settings, so the clone gets a new designer
   * constructed with the clone; otherwise the copied field would keep serving the original object.
   */
  @Override
  public EditorServerSettings clone()
  {
    EditorServerSettings clone = (EditorServerSettings)super.clone();
        clone.designer = new ServerConfigDesignerProp(clone); // new designer!
    return(clone);
  }


  @Override
  public void onServerSettingsChanged()
  {
    super.onServerSettingsChanged(); // first, do the default thing
  } // onServerSettingsChanged()

  /**
   * Get a server configuration environment by name.
   * @param name the server-config-environment name
   * @return the configuration environment
   */
  @Override
  public EditorServerConfigEnvProps getServerConfigEnvironment(final String name)
  {
    // The cast holds only if the base lookup returns the editor environment type, one of the
    // listed possible children; any other type throws ClassCastException.
    return((EditorServerConfigEnvProps)super.getServerConfigEnvironment(name));
  }

  /**
   * Get the list
   * of server configuration environments!
   * @return an array of the server configuration environments
   */
  @Override
  public EditorServerConfigEnvProps[] getServerConfigEnvironments()
  {
    // Collects child properties of the editor environment class; the array cast depends on
    // getProps returning an array of that runtime type.
    return((EditorServerConfigEnvProps[])this.getProps(EditorServerConfigEnvProps.class));
  }


  /**
   * Get server setting tooltips.
   */
  @SuppressWarnings("boxing")
  @Override
  public List<TooltipItem> getTooltipPropertyList()
  {
    // Every instance returns the same static list; the "File name" item has no property key and
    // reads getFileName through a cast of the container to this class.
    return(tooltipList);
  }
}
