/*
 * Command-line entry point that exports a TSAR file or imports one, adding to or replacing the
 * current deployment, through Deployment. The process always ends through System.exit with a
 * numeric return code. main trims the arguments, parses them into static fields, then runs ordered
 * checks on the file name, the operation, the import file and the system state. It then either
 * answers a force-prompt question or runs the operation, unless verify mode is on. Problems found
 * by the checks go into the shared warning list in DeployHelpers, which is printed before exiting.
 */
package com.ibm.ts.deployment;

import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.rfidic.utils.messages.providers.ExceptionMessageProvider;
import com.ibm.ts.deployment.application.DeployHelpers;
import com.ibm.ts.deployment.application.Deployment;
import com.ibm.ts.deployment.exception.TsarArgumentException;
import com.ibm.ts.deployment.exception.TsarExportException;
import com.ibm.ts.deployment.exception.TsarImportException;
import com.ibm.ts.utils.exceptions.TSFileException;

import java.io.File;
import java.util.List;

/**
 * Command line tool to export and import TSAR files
 *
 */
public class DeployCommand
{
   //Operations to run
   private static final int opExport = 0;
   private static final int opImportAdd = 1;
   private static final int opImportReplace = 2;
   
   /**
    * -1 means no operation option was seen. If several are given, the last one wins.
    */
   private static int operation = -1;
   
   /**
    * Stays null unless -file or -f is given, and the checks then stop with invalidArguments.
    */
   private static String filename = null;
   
   /**
    * In verify mode every check runs but nothing is exported or imported, so the exit code only
    * tells whether the operation could run.
    */
   private static boolean verify = false;
   
   private static boolean force = false;   
   
   /**
    * In this mode main only answers, through exit code 0 or 15, whether a -force prompt is needed,
    * and never deploys.
    */
   private static boolean isForcePromptRequired = false;
   
   //Return codes for main
   private static final int OK = 0;
   /**
    * Used when the operation finished but the shared warning list is not empty.
    */
   private static final int OK_WITH_WARNINGS = 1;
   
   /**
    * Error codes start at 11 so they stay apart from the success codes 0 and 1.
    */
   private static final int otherError = 11;
   private static final int invalidForOperation = 12;
   private static final int fileNotExist = 13;
   private static final int invalidArguments = 14;   
   private static final int forcePromptIsRequired = 15;
   
   private static String wasRunasUser = null;
   
   /**
    * Main method
    * 
    * @param args      command line arguments
    */
   public static void main(String[] args)
   {
      // Arguments are trimmed so a value such as "-file " still matches an option name exactly.
      String [] trimmedArgs = trimArgumentsForLinux(args);
      
      //Read the command line arguments
      try  
      {
          readArguments(trimmedArgs);
      }
      catch(Exception e)
      {
    	  showErrors(e);
          // A parse error stops the run before any check, with code 14.
          System.exit(invalidArguments);
      }
      
      try
      {
    	  // A failing check puts its reason into the warning list instead of throwing, so the
    	  // warnings are printed rather than an exception.
    	  int rc = verifyParamsAndSystem();
		  if(rc != OK)
		  {
		      showWarnings();
			  System.exit(rc);
		  }
		  
		  if(isForcePromptRequired)
		  {
			  // Example: "-ir -f a.tsar -isForcePromptRequired" exits 15 only if the file would
			  // deploy metadata. Adding -force, or using -ia, exits 0. An exception from the
			  // metadata check lands in the catch below, giving code 11.
			  if(force || (operation != opImportReplace) || !metadataWillBeDeployed())
			  {
				  System.exit(OK);
			  }
			  System.exit(forcePromptIsRequired);
		  }
		  
	      // Export or import happens only here, after every check has returned OK.
	      if(!verify)
	      {
	    	  runDeployCommand();
	      }
      }
      catch(Exception e)
      {
    	  showErrors(e);
    	  System.exit(otherError);
      }
      
      // runDeployCommand clears the list first, so only warnings raised by this run lead to code
      // 1.
      if(warningsToShow())
      {
    	  showWarnings();
    	  System.exit(OK_WITH_WARNINGS);
      }
      else
      {
    	  System.exit(OK);
      }
   }
   
   private static boolean warningsToShow()
   {
	   if(DeployHelpers.getWarnings().size() > 0)
		   return true;
	   return false;
   }
   
   /**
    * The checks run in a fixed order and stop at the first nonzero code. For example, "-e" alone
    * fails on the missing file name with 14 and never reaches the operation check.
    */
   private static int verifyParamsAndSystem()
   {
	   int rc;
	   
	   rc = checkFileNameWasProvided();
	   
	   if(rc == 0)
		   rc = checkOperationWasProvided();
	   
	   if(rc == 0)
		   rc = verifyImportFileExist();

	   if(rc == 0)
		   rc = verifySystemForOperation();

	   return rc;
   }
   
   /**
    * Determine if the system is currently in a state for import.
    * @return
    */
   private static int verifySystemForOperation()
   {
	   // Export and importAdd are refused with code 12 after an import that did not run OK.
	   // importReplace skips this check.
	   if(operation == opImportAdd || operation == opExport)
	   {
		   Deployment deployment = new Deployment();
		   if(!deployment.didLastImportRunOK())
		   {
			   return invalidForOperation;
		   }
	   }
	   return OK;
   }
   
   /**
    * Verify that the TSAR file we need for import exists.
    * 
    * @return Return code that representing the results of verification.
    */
   private static int verifyImportFileExist()
   {
	   // Only imports read the file; export writes to the name, so its absence is not checked.
	   if(operation == opImportAdd || operation == opImportReplace)
	   {
		   File importTsar = new File(filename);
		   if(!importTsar.exists())
		   {
			   String msg = RFIDICMessages.getMessage(97008).getIdAndMessage();
			   DeployHelpers.addWarning(msg);
			   return fileNotExist;
		   }
	   }
	   return OK;
   }
   
   /**
    * Unlike the verify step, a missing import file here throws, which main reports as code 11.
    */
   private static void runDeployCommand() throws TsarExportException, TSFileException, TsarImportException
   {
       Deployment deployment = new Deployment();
       DeployHelpers.clearWarnings();
       
       if (operation == opExport)
       {
           deployment.export(filename);
       }
       else if(operation == opImportAdd || operation == opImportReplace)
       {
           File importTsar = new File(filename);
           
           if(!importTsar.exists())
           {
               String msg = RFIDICMessages.getMessage(97008).getIdAndMessage();
               throw new TsarImportException(msg);
           }
           
           if (operation == opImportAdd)
           {
               deployment.importAdd(importTsar);
           }
           else
           {
               deployment.importReplace(importTsar);
           }
       }
   }
      
   /**
    * Read the arguments provided on command line and set the parameters.
    * 
    * @param args      command line arguments
    * @throws  TsarArgumentException if we're not passed a valid command line
    *           argument
    */
   private static void readArguments(String[] args) throws TsarArgumentException
   {  
       // Options are matched without regard to case, and each has a long and a short form. Options
       // that take a value advance i past the value, so the value is never parsed as an option.
       // Any other argument raises message 97009, which carries that argument.
       for(int i = 0; i < args.length; i++)
       {
           if (args[i].equalsIgnoreCase("-importAdd") || args[i].equalsIgnoreCase("-ia")) //$NON-NLS-1$ //$NON-NLS-2$
           {
               operation = opImportAdd;
           }
           else if (args[i].equalsIgnoreCase("-importReplace") || args[i].equalsIgnoreCase("-ir")) //$NON-NLS-1$ //$NON-NLS-2$
           {
               operation = opImportReplace;
           }
           else if(args[i].equalsIgnoreCase("-export") || args[i].equalsIgnoreCase("-e")) //$NON-NLS-1$ //$NON-NLS-2$
           {         
               operation = opExport;
           }   
           else if(args[i].equalsIgnoreCase("-file") || args[i].equalsIgnoreCase("-f")) //$NON-NLS-1$ //$NON-NLS-2$
           {
               filename = getNextArgument(args, ++i);
           }
           else if(args[i].equalsIgnoreCase("-was_admin_user") || args[i].equalsIgnoreCase("-wu")) //$NON-NLS-1$  //$NON-NLS-2$
           {
        	   // The value is consumed so it is skipped, and it is not stored.
        	   getNextArgument(args, ++i);
           }
           else if(args[i].equalsIgnoreCase("-was_admin_password") || args[i].equalsIgnoreCase("-wp")) //$NON-NLS-1$ //$NON-NLS-2$
           {
        	   getNextArgument(args, ++i);
           }
           else if(args[i].equalsIgnoreCase("-was_runas_user") || args[i].equalsIgnoreCase("-ru")) //$NON-NLS-1$ //$NON-NLS-2$
           {
        	   wasRunasUser = getNextArgument(args, ++i);
           }           
           else if(args[i].equalsIgnoreCase("-dba_user") || args[i].equalsIgnoreCase("-du")) //$NON-NLS-1$ //$NON-NLS-2$
           {
        	   // The DBA credentials are passed on as JVM system properties rather than kept in
        	   // fields.
        	   System.setProperty("TS_DBA_DB_USER", getNextArgument(args, ++i)); //$NON-NLS-1$
           }
           else if(args[i].equalsIgnoreCase("-dba_password") || args[i].equalsIgnoreCase("-dp")) //$NON-NLS-1$ //$NON-NLS-2$
           {
        	   System.setProperty("TS_DBA_DB_PASSWORD", getNextArgument(args, ++i)); //$NON-NLS-1$
           }
           else if(args[i].equalsIgnoreCase("-verify") || args[i].equalsIgnoreCase("-v")) //$NON-NLS-1$ //$NON-NLS-2$
           {
               verify = true;
           }
           else if(args[i].equalsIgnoreCase("-force")) //$NON-NLS-1$
           {
               force = true;
           } 
           else if(args[i].equalsIgnoreCase("-isForcePromptRequired")) //$NON-NLS-1$
           {
        	   isForcePromptRequired = true;
           } 
           else
           {
        	   String msg = RFIDICMessages.getMessage(97009, args[i]).getIdAndMessage();
               throw new TsarArgumentException(msg);
           }
       }
   }
   
   /**
    * Get the argument for an option that requires one, such as the filename
    * for the -file option.
    * 
    * @param args  command line arguments
    * @param index index of the argument in the array to return
    * @return      the argument at the spot requested
    * @throws TsarArgumentException if no argument found
    */
   private static String getNextArgument(String[] args, int index) throws TsarArgumentException
   {
       // Fails when no argument is left, or when the value is exactly one of the listed long
       // option names (a case-sensitive match).
       if (index > (args.length - 1) ||
           args[index].equals("-file") || //$NON-NLS-1$
           args[index].equals("-was_admin_user") || //$NON-NLS-1$
           args[index].equals("-was_admin_password") || //$NON-NLS-1$
           args[index].equals("-was_runas_user") || //$NON-NLS-1$
           args[index].equals("-dba_user") || //$NON-NLS-1$
           args[index].equals("-dba_password") || //$NON-NLS-1$
           args[index].equals("-verify") || //$NON-NLS-1$
           args[index].equals("-force") || //$NON-NLS-1$
           args[index].equals("-isForcePromptRequired")) //$NON-NLS-1$           
       {
    	   String msg = RFIDICMessages.getMessage(97014).getIdAndMessage();
           throw new TsarArgumentException(msg);
       }
       return args[index];
   }   
   
  
   /**
    * Show all the errors to the user
    * 
    * @param e  the exception to list
    */
   private static void showErrors(Exception e)
   {

       ExceptionMessageProvider msgProvider = new ExceptionMessageProvider();
       // Each message the provider derives from the exception is printed on its own line to
       // standard output.
       List<String> messages = msgProvider.getMessageList(e);
       for(String msg: messages)
           System.out.println(msg);
   }
   
   private static void showWarnings()
   {
      List<String> warnings = DeployHelpers.getWarnings();
      // Header message 297048 is printed only when there is at least one warning.
      if(warnings != null && warnings.size() > 0)
      {
         String msg = RFIDICMessages.getMessage(297048).getIdAndMessage();
         System.out.println(msg);
         for(String warning : warnings)
         {
            System.out.println(warning);
         }
      }
   }
   
   private static String[] trimArgumentsForLinux(String[] args)
   {
	   // A new array is filled, leaving the caller's array as it was.
	   String[] trimmedArgs = new String[args.length];
	   
	   for(int i = 0; i <args.length; i++)
	   {
		   trimmedArgs[i] = args[i].trim();   
	   }
	   
	   return trimmedArgs;
   }
   
   private static int checkFileNameWasProvided()
   {
	   // Like the other checks, it records its reason as a warning and returns invalidArguments.
	   if(filename == null)
	   {
		   String msg = RFIDICMessages.getMessage(97011).getIdAndMessage();
		   
		   DeployHelpers.addWarning(msg);
		   
		   return invalidArguments;
	   }
	   	   
	   return OK;
   }
   
   private static int checkOperationWasProvided()
   {
	   if(operation == -1)
	   {
		   String msg = RFIDICMessages.getMessage(97049).getIdAndMessage();
		   
		   DeployHelpers.addWarning(msg);
		   
		   return invalidArguments;
	   }
	   
	   return OK;
   }
   
   private static boolean metadataWillBeDeployed()throws TsarImportException
   {
	   // An export never deploys metadata, so the file is not opened.
	   if(operation == opExport)
		   return false;
	   
	   Deployment deployment = new Deployment();
	   try
	   {
		   return deployment.willMetadataBeDeployed(filename);
	   }
	   catch(Exception e)
       {
           // Any failure while inspecting the file is wrapped in TsarImportException, so main
           // exits with code 11.
           String msg = RFIDICMessages.getMessage(97083).getIdAndMessage();
           throw new TsarImportException(msg, e);
       }
   }
}
