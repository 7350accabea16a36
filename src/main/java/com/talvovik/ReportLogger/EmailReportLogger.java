/*
 * Builds a Log4j 2 rolling-file logger at runtime, in code rather than from a config file, and
 * caches it in a static field. GetLoggerObject returns the cached logger or first calls
 * InitializeLogger to create it. Initialization builds a pattern layout and a size-triggered
 * RollingFileAppender, then registers both on the shared LoggerContext's configuration. It adds a
 * non-additive INFO logger config named EmailReportScheduler and refreshes the loggers.
 * confLogPath, when non-empty, is used as the parent directory of the log folder.
 */
package com.talvovik.ReportLogger;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

//the email report logger object which creates log file required.

public class EmailReportLogger
{

  /**
   * 20*1024*1024 = 20971520 bytes; it is passed as a plain number string to
   * SizeBasedTriggeringPolicy, so the active file rolls over once it reaches this size.
   */
  private static long maxLogFileSize = 20*1024*1024;
  /**
   * Becomes the DefaultRolloverStrategy max, which caps the %i index of the rolled archives at 5.
   */
  private static int maxLogFileCount = 5;
  private static String confLogPath = "";
  private static Logger log4j = null;
  private static RollingFileAppender rfa;

  public static void InitializeLogger()
  {
    String logLoc = "";
    System.out.println("$$$ confLogPath "+confLogPath);
    // With an empty confLogPath the file resolves to "log/EmailReportScheduler.log" relative to
    // the working directory. With "/opt/app" it becomes "/opt/app/log/EmailReportScheduler.log".
    if(!confLogPath.isEmpty())
      logLoc += confLogPath+"/";
    
    System.out.println("$$$ logLoc "+logLoc);
    logLoc += "log/";
    logLoc += "EmailReportScheduler.log";
    String loggerKey = "EmailReportScheduler";

    // Changes are made to the configuration of this shared context, so they affect every logger it
    // serves, not just a private copy.
    LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
    Configuration config = ctx.getConfiguration();
        
    PatternLayout layout = PatternLayout.newBuilder()
          .withConfiguration(config)
          .withPattern( "[%d{dd-MM-yyyy HH:mm:ss}]%5p %m [%F:%L]%n" )
          .build();

    RollingFileAppender appender = RollingFileAppender.newBuilder()
            .setConfiguration(config)
            .setName("RollAppender")
            .setLayout(layout)
            .withFileName(logLoc)
            .withAppend(true)
            .withFilePattern("log/CloudOperations-%d{MM-dd-yy}-%i.log.gz")
            .withPolicy(SizeBasedTriggeringPolicy.createPolicy(String.valueOf(maxLogFileSize)))
            .withStrategy(DefaultRolloverStrategy.newBuilder()
                 .withMax(String.valueOf(maxLogFileCount))
                 .build())
            .build();

     if(appender == null) {
       System.out.println("Appender is Null");
     }

     // An appender must be started before it accepts events; adding it to the configuration does
     // not start it.
     appender.start();

     config.addAppender(appender);
     AppenderRef ref = AppenderRef.createAppenderRef("RollAppender", null, null);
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
     // Attaches the appender object directly in addition to the name reference, so events reach it
     // regardless of how the refs are resolved.
     loggerConfig.addAppender(appender, null, null);
     config.addLogger(loggerKey, loggerConfig);
     // Pushes the modified configuration to existing loggers; without this, getLogger below could
     // return a logger still bound to the old configuration.
     ctx.updateLoggers();
     log4j = LogManager.getLogger(loggerKey);
  }

  public static Logger GetLoggerObject()
  {
    if(log4j != null)
    {
      return log4j;
    }

    InitializeLogger();

    return log4j;
  }

  public static void CloseAppender()
  {
    System.out.println("Closing Log appender");
    // Writes through log4j directly, so GetLoggerObject or InitializeLogger must have run first;
    // otherwise the field is still null here.
    log4j.info("Closing Log appender ");
    System.out.println("After Closing Log appender");
  }
      
}
