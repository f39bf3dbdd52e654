package com.ibm.ts.deployment.application;

import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.ts.deployment.exception.TsarExportException;
import com.ibm.ts.deployment.exception.TsarImportException;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Represents a single plugin object.
 */
public class PluginWrapper {

	private Class<?> pluginClass = null;
	
	// The folder of this plugin under the tscontent directory, as
	// registered in the PluginRegistry class.  It is appended directly
	// to the tscontent directory name, which ends with a separator.
	private String pluginFolderName = null;
	
	private Object pluginInstance = null;
	private Method validateMethod;
	private Method importAddMethod;
	private Method importReplaceMethod;
	private Method exportMethod;
	
	
	/**
	 * Constructor, which takes the fully qualified class name of the class
	 * which represents the plugin.  The plugin will be imported and exported
	 * to the plugin folder name provided in <code>pluginFolderName</code>.
	 * 
	 * @param className
	 * @param pluginFolderName
	 * 
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 * @throws InstantiationException
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 */
	public PluginWrapper(String className, String pluginFolderName) throws IllegalAccessException, ClassNotFoundException, InstantiationException, SecurityException, NoSuchMethodException
	{
		// An unknown class name or a missing required method fails here, so a bad registry entry
		// fails when the registry singleton is built.
		pluginClass = Class.forName(className);
		this.pluginFolderName = pluginFolderName;
		init();
	}
	
	/**
	 * Set up the validate, import and export methods associated with the
	 * plugin classes.
	 * 
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws NoSuchMethodException
	 */
	private void init() throws IllegalAccessException, InstantiationException, NoSuchMethodException
	{
		// This needs a public no-argument constructor on the plugin class, and one instance is
		// shared by all calls through this wrapper.
		pluginInstance = pluginClass.newInstance();
		// Each plugin must have public methods with exactly these names and parameter types,
		// otherwise NoSuchMethodException is thrown.
		validateMethod = pluginClass.getMethod("validate", File.class, TSVersion.class);
		exportMethod = pluginClass.getMethod("export", File.class);
		importAddMethod = pluginClass.getMethod("importAdd", File.class, TSVersion.class);
		importReplaceMethod = pluginClass.getMethod("importReplace", File.class, TSVersion.class);
	}

	public boolean shouldBeImported(String tsContentDirectory, IncrementalImport incImp) {
		if (!artifactDirExists(tsContentDirectory))
			return false;
		// If no incremental import is running, every plugin whose folder exists is imported.
		if (!incImp.isBeingPerformed())
			return true;
		return incImp.isFolderInIncrementalList(pluginFolderName);
	}
	
	public void validate(String tsContentDirectory, TSVersion version) throws TsarImportException {
		File artifactDirectory = new File(tsContentDirectory + pluginFolderName);
		try {
			this.validateMethod.invoke(pluginInstance, artifactDirectory, version);
		} catch (Exception e) {
			String msg = RFIDICMessages.getMessage(
					97034,
					pluginClass).getIdAndMessage();
			handleImportExceptions(msg, e);
		}
	}

	/**
	 * Export the plugin's artifacts into its folder under the tscontent
	 * directory, creating the folder if needed.
	 * 
	 * @param tsContentDirectory
	 * @throws TsarExportException
	 */
	public void export(String tsContentDirectory) throws TsarExportException
	{
		try {
			File artifactDirectory = new File(tsContentDirectory + pluginFolderName);
			// mkdirs also creates missing parent folders, which nested plugin folders need.
			if (!artifactDirectory.exists())
				artifactDirectory.mkdirs();
			this.exportMethod.invoke(pluginInstance, artifactDirectory);
		} catch (Exception e) {
			String msg = RFIDICMessages.getMessage(
					97035,
					pluginClass).getIdAndMessage();
			// Reflection wraps whatever the plugin throws, so the plugin's own exception is
			// unwrapped to become the cause.
			if (e instanceof InvocationTargetException)
				throw new TsarExportException(msg, ((InvocationTargetException)e).getTargetException());
			throw new TsarExportException(msg, e);
		}
	}

	/**
	 * Check whether the artifacts directory of this plugin exists.
	 * 
	 * @return true if the plugin folder exists under the tscontent directory
	 */
	private boolean artifactDirExists(String tsContentDirectory) {
		File artifactDirectory = new File(tsContentDirectory + pluginFolderName);
		return artifactDirectory.exists();
	}
	
	public void importAdd(String tsContentDirectory, TSVersion version) throws TsarImportException
	{
		File artifactDirectory = new File(tsContentDirectory + pluginFolderName);
		try {
			importAddMethod.invoke(pluginInstance, artifactDirectory, version);
		} catch (Exception e) {
			String msg = RFIDICMessages.getMessage(
					97036,
					pluginClass).getIdAndMessage();
			handleImportExceptions(msg, e);
		}
	}
	
	public void importReplace(String tsContentDirectory, TSVersion version) throws TsarImportException
	{
		File artifactDirectory = new File(tsContentDirectory + pluginFolderName);
		try {
			importReplaceMethod.invoke(pluginInstance, artifactDirectory, version);
		} catch (Exception e) {
			String msg = RFIDICMessages.getMessage(
					97037,
					pluginClass).getIdAndMessage();
			handleImportExceptions(msg, e);
		}
	}
	
	/**
	 * Handle all the invocation target exceptions thrown from the import methods.
	 * 
	 * @param msg
	 * @param e
	 */
	private void handleImportExceptions(String msg, Exception e) throws TsarImportException {
		// The same unwrapping as export, so the reported cause is the plugin's exception and not
		// the reflection wrapper.
		if (e instanceof InvocationTargetException)
			throw new TsarImportException(msg, ((InvocationTargetException)e).getTargetException());
		throw new TsarImportException(msg, e);
	}

}
