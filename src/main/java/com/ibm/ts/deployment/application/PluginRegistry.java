package com.ibm.ts.deployment.application;

import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.ts.deployment.exception.TsarExportException;
import com.ibm.ts.deployment.exception.TsarImportException;
import com.ibm.ts.utils.file.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * This class supports a registry of plugins whose artifacts are exported to
 * and imported from the tscontent folder of a TSAR file (jar).
 * 
 * Supporting another plugin is accomplished by editing the
 * <code>pluginMap</code> in the constructor of this class to add the
 * class that provides the validate, export, importAdd and importReplace
 * methods, along with the plugin folder under the tscontent folder in the
 * TSAR file.  The loop in the <code>export</code> method will then iterate
 * over all the registered plugins, and export all these plugins to their
 * directories in the TSAR file (jar).  Similarly for import, the
 * <code>imports</code> method will call the import method on each plugin.
 * 
 * Each Plugin requires a different folder in which the artifacts will be
 * exported to - this folder exists under the tscontent folder. 
 *   
 */
public class PluginRegistry {

	/**
	 * Created lazily by getInstance; the constructor loads and instantiates every registered
	 * plugin class by reflection.
	 */
	private static PluginRegistry pluginRegistry = null;
	
	// Map of class names to plugin folders, kept in registration order.
	private HashMap<String, String> pluginMap = null;
	
	// The name of the folder under the tscontent directory which will
	// contain the metadata artifacts.
	public static final String metadataFolder = "metadata";
	
	// Plugin wrapper objects
	private PluginWrapper[] pluginWrappers = null;
	
	public static PluginRegistry getInstance() throws Exception
	{
		// The null check is unsynchronized, so two threads calling this at the same moment can
		// each build a registry and load every plugin class.
		if (pluginRegistry == null)
			pluginRegistry = new PluginRegistry();
		
		return pluginRegistry;
	}
	
	/**
	 * Private constructor - for singleton model
	 * 
	 * @throws Exception
	 */
	private PluginRegistry() throws Exception {
		// Note, that the order of the plugin imports is important.  The
		// MetadataPlugin must have its import be first.
		pluginMap = new LinkedHashMap<String, String>();
		// Registered first so its import runs first; the registry constructor requires the
		// MetadataPlugin import to come before every other plugin.
		pluginMap.put("com.ibm.ts.deployment.plugins.MetadataPlugin", metadataFolder);
		pluginMap.put("com.ibm.ts.deployment.plugins.CapturePlugin", "capture");
		pluginMap.put("com.ibm.ts.deployment.plugins.SolutionQueriesPlugin", "solution_queries");
		pluginMap.put("com.ibm.ts.deployment.plugins.PointQueriesPlugin", "point_queries");
		// Add query security policies plugin before query events plugin
		pluginMap.put("com.ibm.ts.deployment.plugins.QuerySecurityPoliciesPlugin", 
				"epcis_queries/security_policies");
		// Runs after the security policies plugin registered just above, as that plugin's comment
		// requires.
		pluginMap.put("com.ibm.ts.deployment.plugins.TSEventQueriesPlugin", 
				"epcis_queries/event_queries");
		pluginMap.put("com.ibm.ts.deployment.plugins.AlertsPlugin", "alerts_management");
		pluginMap.put("com.ibm.ts.deployment.plugins.SNMPlugin", "snm");
		pluginMap.put("com.ibm.ts.deployment.plugins.UserPreferencesPlugin", "user_preferences");
		createPluginArray();
	}
	
	/**
	 * Create one plugin wrapper for each registered plugin, in map order.
	 */
	private void createPluginArray() throws Exception {
		// The array is filled in LinkedHashMap insertion order, so export, validate and import all
		// visit plugins in the order they were put into the map.
		pluginWrappers = new PluginWrapper[pluginMap.size()];
		int i = 0;
		for (String className : pluginMap.keySet())
			pluginWrappers[i++] = new PluginWrapper(className, pluginMap.get(className));
	}
	
	public void export(File topArtifactDir) throws TsarExportException {
		String tsContentDirectory = getTsContentDir(topArtifactDir);
		for (PluginWrapper pluginWrapper : pluginWrappers)
		{
			pluginWrapper.export(tsContentDirectory);
		}
	}

	public void validate(File topArtifactDir, TSVersion version) throws TsarImportException
	{
		String tsContentDirectory = getTsContentDir(topArtifactDir);
		for (PluginWrapper pluginWrapper : pluginWrappers)
		{
			pluginWrapper.validate(tsContentDirectory, version);
		}
	}
	
	public void imports(boolean isReplace, File topArtifactDir, TSVersion version, IncrementalImport incrementalImport) throws TsarImportException
	{
		String tsContentDirectory = getTsContentDir(topArtifactDir);
		try {
			for (int i = 0; i < pluginWrappers.length; i++) {
				// A plugin is skipped when its folder is absent under tscontent, or when an
				// incremental import is running and its folder is not in the incremental list.
				if (pluginWrappers[i].shouldBeImported(tsContentDirectory, incrementalImport))
				{
					if (isReplace)
						pluginWrappers[i].importReplace(tsContentDirectory, version);
					else
						pluginWrappers[i].importAdd(tsContentDirectory, version);
				}
			}
		}

		catch (Exception e) {
			String msg = RFIDICMessages.getMessage(97053)
					.getIdAndMessage();
			throw new TsarImportException(msg, e);
		}
	}

	/**
	 * Back up the plug-ins.
	 * 
	 * @param topBackupDir Top directory into which the plug-ins are exported.
	 */
	public void backup(File topBackupDir) throws TsarExportException {
		// A backup is an export of every plugin into the given directory, so the backup has the
		// same tscontent layout as a TSAR.
		export(topBackupDir);
	}

	private String getTsContentDir(File topDirectory)
	{
		return getTsContentDirName(topDirectory.getPath());
	}
	
	private String getTsContentDirName(String topDirName)
	{
		// The name ends with a separator so that a plugin folder can be appended directly, for
		// example "top" becomes "top/tscontent/" and then "top/tscontent/capture".
		return topDirName + DeployHelpers.fs + "tscontent" + DeployHelpers.fs;
	}
	
	/**
	 * Make sub-directories under the <code>topDirectory</code>.  These
	 * subdirectories are:
	 *    - info
	 *    - src
	 *    - bin
	 *    - lib
	 *    - third_party_lib
	 *    - tscontent
	 *      - one directory for each plugin
	 * 
	 * @param topDirectory
	 */
	public void createSubDirectoriesUnder(File topDirectory)
	{
		String tempDirPath = topDirectory.getPath();
		FileUtils.makeDirs(tempDirPath + DeployHelpers.fs + "info");
		FileUtils.makeDirs(tempDirPath + DeployHelpers.fs + "src");
		FileUtils.makeDirs(tempDirPath + DeployHelpers.fs + "bin");
		FileUtils.makeDirs(tempDirPath + DeployHelpers.fs + "lib");
		FileUtils.makeDirs(tempDirPath + DeployHelpers.fs + "third_party_lib");
		// Nested folders such as "epcis_queries/event_queries" are made along with their parent
		// folder.
		for (String key : pluginMap.keySet())
			FileUtils.makeDirs(getTsContentDirName(tempDirPath) + pluginMap.get(key));
	}
	
}
