/*
 * Builds, for one vacuum run keyed by repository id and port, a log4j logger that writes only to
 * its own rolling file, and later tears that logger down. InitializeLogger must run first, because
 * it sets loggerKey and log4j. GetLoggerObject returns that logger, and CloseAppender uses the key
 * to remove the logger and appender that were added to the shared logging context.
 */
package com.talvovik.VacuumLogger;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.AbstractConfiguration;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

//the vacuum logger object which creates the log file of one vacuum run, log/Vacuum_<repoID>_<port>.log.

public class VacuumLogger
{

  /**
   * Rollover size in bytes is 20*1024*1024 = 20971520, so the file rolls once it grows past 20 MB.
   */
  private static long maxLogFileSize = 20*1024*1024;
  /**
   * This is the highest rollover index kept for each date of the archive pattern.
   */
  private static int maxLogFileCount = 5;
  private Logger log4j = null;
  private RollingFileAppender rfa;
  private String loggerKey;

  public void InitializeLogger(int repoID, int port)
  {
    // The same key names both the appender and the logger. For example, repoID 3 and port 8080
    // give Vacuum_3_8080, which CloseAppender later removes by name.
    loggerKey = "Vacuum_"+repoID+"_"+port;
    String logLoc = "log/"+loggerKey+".log";

    // The appender and logger are added to the live configuration of the shared context, not to a
    // new one.
    LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
    Configuration config = ctx.getConfiguration();

    PatternLayout layout = PatternLayout.newBuilder()
          .withConfiguration(config)
          .withPattern( "[%d{dd-MM-yyyy HH:mm:ss}]%5p %m [%F:%L]%n" )
          .build();

    rfa = RollingFileAppender.newBuilder()
            .setConfiguration(config)
            .setName(loggerKey)
            .setLayout(layout)
            .withFileName(logLoc)
            .withAppend(true)
            .withFilePattern("log/"+loggerKey+"-%d{MM-dd-yy}-%i.log.gz")
            .withPolicy(SizeBasedTriggeringPolicy.createPolicy(String.valueOf(maxLogFileSize)))
            .withStrategy(DefaultRolloverStrategy.newBuilder()
                 .withMax(String.valueOf(maxLogFileCount))
                 .build())
            .build();

    // An appender built in code must be started before events can reach it.
    rfa.start();

    config.addAppender(rfa);
    AppenderRef ref = AppenderRef.createAppenderRef(loggerKey, null, null);
    AppenderRef[] refs = new AppenderRef[] {ref};
    LoggerConfig loggerConfig = LoggerConfig
            .newBuilder()
            .withAdditivity(false)
            .withLevel(Level.INFO)
            .withLoggerName(loggerKey)
            .withIncludeLocation(String.valueOf(true))
            .withConfig(config)
            .withRefs(refs)
            .build();
    loggerConfig.addAppender(rfa, null, null);
    config.addLogger(loggerKey, loggerConfig);
    // Pushes the changed configuration to the loggers, so that getLogger below returns a logger
    // bound to the new appender.
    ctx.updateLoggers();
    log4j = LogManager.getLogger(loggerKey);
  }

  public Logger GetLoggerObject()
  {
    return log4j;
  }

  public void CloseAppender()
  {
    // Removal is by the key set in InitializeLogger. If that method never ran, loggerKey is still
    // null.
    LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
    AbstractConfiguration config = (AbstractConfiguration) ctx.getConfiguration();
    config.removeLogger(loggerKey);
    config.removeAppender(loggerKey);
    ctx.updateLoggers();
  }

}
