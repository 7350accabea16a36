/*
 * Runs a vacuum pass for one repository, or compares full backups between the database and S3,
 * depending on the first command-line argument. main picks the mode, and StartVac builds a logger
 * for the repository and port, hands it to a VacuumThread, has the thread parse its XML settings
 * and then runs the vacuum. CompareFullBackups follows the same setup with repository 0 before
 * checking backup counts.
 */
package com.talvovik.VacuumProcess;

import com.talvovik.VacuumLogger.VacuumLogger;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.logging.log4j.Logger;

public class StartVacuumProcess {
	Logger log4j;
	public static final int MYSQL_AND_MONGO = 1;
	public static final int POSTGRESQL = 2;

	/*
	 * Start Vacuum for the repo id given as first argument, or compare full
	 * backups when the first argument is "CompareFullBackupDbAndS3"
	 */
	public static void main(String[] args) throws IOException {
		try {
			StartVacuumProcess vacuumProcess = new StartVacuumProcess();
			// A missing argument or a non-numeric repository id throws here, and the catch below
			// prints it instead of letting it escape.
			if (args[0].equals("CompareFullBackupDbAndS3"))
				vacuumProcess.CompareFullBackups();
			else
			vacuumProcess.StartVac(Integer.parseInt(args[0]), "");
		} catch (Throwable e) {
			e.printStackTrace();
			System.out.println("$$$ Error in running vacuum :" + e.getMessage());
		}
	}

	public void StartVac(int repoID, String a_strSubLevelName) {
		// 32010 is the default port, which CompareFullBackups also uses.
		StartVac(repoID, a_strSubLevelName, 32010);
	}

	public void StartVac(int repoID, String a_strSubLevelName, int port) {

		VacuumLogger vacuumLogger = null;
		try {

			Date StartDate = new Date();
			// Working copy, so the clamp below leaves repoID unchanged for the log messages.
			int repID = repoID;
			vacuumLogger = new VacuumLogger();
			vacuumLogger.InitializeLogger(repoID, port);

			/*
			 * Get Logger object instance
			 */
			log4j = vacuumLogger.GetLoggerObject();

			System.out.println("=====================Before Starting Vacuum Thread==============================");
			VacuumThread vacThread = new VacuumThread();

			// Repository ids below 1 are passed to the thread as 1
			if (repID < 1)
				repID = 1;
			vacThread.Initialize(repID, a_strSubLevelName, log4j);

			// Must follow Initialize, which supplies the repository id and logger, and come before
			// DoVacuum.
			vacThread.ParseXMLGetDBNameAndMinDelPer();
			log4j.info("==========================================================================");
			System.out.println("Vacuum Session Start Time =" + new Timestamp(StartDate.getTime()) + ":port:" + port);
			log4j.info("<START> Vacuum Session Started for RepoID : " + repoID + ": SubLevelName :" + a_strSubLevelName);
			vacThread.DoVacuum();

			Date EndDate = new Date();
			log4j.info("<END> Vacuum Session Ended for RepoID : " + repoID + ": SubLevelName :" + a_strSubLevelName);
			System.out.println("Vacuum Session End Time =" + new Timestamp(EndDate.getTime()));
			System.out.println("@@@@@@@@@@@@@@Vacuum Completed@@@@@@@@@@@@@@@@@@@@@");

		} catch (Throwable e) {
			// The error is logged and not rethrown, so the caller returns normally.
			log4j.error("$$$ Exeception thrown while running vacuum for RepoID : " + repoID + ":Message:" + e.getMessage());
			log4j.error("$$$StackTraceof the ERROR: " + e);

		} finally {
			// vacuumLogger is still null if its constructor threw.
			if (null != vacuumLogger)
				vacuumLogger.CloseAppender();
			System.out.println("@@@@@End of Vacuum process in finally block@@@@@ ");
		}
	}
	
	/**
	 * Function to compare full backups between the database and S3
	 */
	public void CompareFullBackups() {
		VacuumLogger vacuumLogger = new VacuumLogger();
		vacuumLogger.InitializeLogger(0, 32010);
		// Get Logger object instance
		log4j = vacuumLogger.GetLoggerObject();
		VacuumThread vacThread = new VacuumThread();
		// Repository id 0 is passed as is, whereas StartVac raises any id below 1 to 1, so a 0
		// there reaches Initialize as 1.
		vacThread.Initialize(0, "", log4j);
		vacThread.ParseXmlForS3DbCheck();
		vacThread.CheckFullBackupCount();
		vacuumLogger.CloseAppender();
	}
}
