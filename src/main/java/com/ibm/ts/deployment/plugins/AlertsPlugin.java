/*
 * Moves four kinds of alerting artifacts (alerts, delivery methods, notification configurations
 * and subscriptions) between tables in the ALERTS schema and four XML files in an artifact
 * directory, as a deployment plugin. Export reads each table through lazily filled in-memory lists
 * and writes one file per kind, skipping any kind with no rows. Import parses each file that
 * exists and registers every entry by inserting, updating or replacing rows, mirroring each change
 * in the same lists. The kinds are processed in a fixed order because a subscription row stores
 * the ids of its alert and notification configuration, which are found by class name and
 * configuration name in the cached lists. Every database call opens its own connection and commits
 * on its own.
 */
package com.ibm.ts.deployment.plugins;

import com.ibm.rfidic.alerts.notification.configuration.xml.ConfigurationDocument;
import com.ibm.rfidic.alerts.registry.RegistryException;
import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.rfidic.utils.XMLUtils;
import com.ibm.rfidic.utils.db.DBConstants;
import com.ibm.rfidic.utils.db.DatabaseException;
import com.ibm.rfidic.utils.db.DatasourceFactory;
import com.ibm.rfidic.utils.db.ParametrizedQuery;
import com.ibm.rfidic.utils.db.RFIDICDataSource;
import com.ibm.rfidic.utils.db.RFIDICRowProcessor;
import com.ibm.rfidic.utils.db.RFIDICTableMetaData;
import com.ibm.rfidic.utils.logger.Logger;
import com.ibm.ts.deployment.application.DeployHelpers;
import com.ibm.ts.deployment.application.IDeploymentPlugin;
import com.ibm.ts.deployment.application.TSVersion;
import com.ibm.ts.deployment.exception.TsarExportException;
import com.ibm.ts.deployment.exception.TsarImportException;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.apache.xmlbeans.XmlException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AlertsPlugin implements IDeploymentPlugin {

	/**
	 * File names inside the artifact directory; export writes and import reads these same names,
	 * so renaming one stops import from finding files written under the old name.
	 */
	private final String alertsFileName = "alerts.xml";
	private final String dmsFileName = "delivery_methods.xml";
	private final String notifConfigsFileName = "notification_configurations.xml";
	private final String subscrsFileName = "alert_subscriptions.xml";
	
	/**
	 * Table names spliced into the hand-built SQL below; inserts go through the DBConstants table
	 * metadata instead of these names.
	 */
	private final String alertTableName = "ALERTS.alert";
	private final String dmTableName = "ALERTS.delivery_method";
	private final String subscrTableName = "ALERTS.subscription";
	private final String ncTableName = "ALERTS.notification_configuration";
	private final String ncParmValueTableName = "ALERTS.notif_config_parameter_values";
	private final String alParmValueTableName = "ALERTS.alert_parameter_values";
	
	/**
	 * Lazy caches of the rows in the alert, delivery method, notification configuration and
	 * subscription tables; null means not loaded yet. Once loaded they are kept in step by the
	 * insert, update and delete helpers below and set back to null only by clearInfoObjects, so a
	 * write that bypasses those helpers leaves them stale.
	 */
	private List<AlertDMInfo> allAlertInfos = null;
	private List<AlertDMInfo> allDMInfos = null;
	private List<NCInfo> allNCinfos = null;
	private List<SubscriptionInfo> allSubscriptioninfos = null;
	
	/**
	 * Shared pattern for the subscription change date in the XML: month-day-year with a 12-hour
	 * clock and an AM/PM marker (hh and aaa). It formats the date on export and parses it on
	 * import, so both directions use the same text form.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss aaa");
	private static final Logger logger = Logger.getLogger(AlertsPlugin.class);


	@Override
	public void export(File artifactDirectory) throws TsarExportException {
		// Writes one file per kind in turn; if one kind throws, the kinds after it are not
		// written.
		exportAlerts(artifactDirectory);
		exportDeliveryMethods(artifactDirectory);
		exportNotifConfigurations(artifactDirectory);
		exportSubscriptions(artifactDirectory);
	}

	@Override
	public void importAdd(File artifactDirectory, TSVersion version) throws TsarImportException {
		// Adds on top of what is already in the database; the version argument is not used.
		doImportAddFrom(artifactDirectory);
	}


	@Override
	public void importReplace(File artifactDirectory, TSVersion version) throws TsarImportException {
		// Empties all alert tables and the caches first, then imports as importAdd does, so
		// afterwards the database holds only what the archive files contain.
		deleteAllExistingArtifacts();
		doImportAddFrom(artifactDirectory);
	}

	@Override
	public void validate(File artifactDirectory, TSVersion version)
			throws TsarImportException {
		// Delegates to DeployHelpers.validateXMLWellFormed; nothing in this method inspects
		// element content.
		DeployHelpers.validateXMLWellFormed(artifactDirectory);
	}
	
	private void doImportAddFrom(File sourceDirectory) throws TsarImportException{
		// Order matters: subscriptions resolve their alert and notification configuration ids from
		// the caches, so those kinds must be registered before them.
		importAlerts(sourceDirectory);
		importDeliveryMethods(sourceDirectory);
		importNotifConfigurations(sourceDirectory);
		importSubscriptions(sourceDirectory);
	}
		
	
	private void importAlerts(File sourceDirectory) throws TsarImportException {
		File alertsFile = new File(sourceDirectory,alertsFileName);
		// A missing file is not an error; that kind is simply skipped. Parse failures are wrapped
		// with message 97012 by getAlertDMInfosFromFile, and registration failures by
		// registerAlert.
		if(!alertsFile.exists()){
			return;
		}
		List<AlertDMInfo> aInfos = getAlertInfosFromFile(alertsFile);
		for(AlertDMInfo ai:aInfos){
			registerAlert(ai);
		}
	}
	
	private void importDeliveryMethods(File sourceDirectory) throws TsarImportException {
		File dmsFile = new File(sourceDirectory,dmsFileName);
		// Same handling as importAlerts: a missing file skips the kind, and each parsed entry is
		// registered in file order.
		if(!dmsFile.exists()){
			return;
		}
		List<AlertDMInfo> dmInfos = getDMInfosFromFile(dmsFile);
		for(AlertDMInfo dmi:dmInfos){
			registerDeliveryMethod(dmi);
		}
	}

	private void importNotifConfigurations(File sourceDirectory) throws TsarImportException {
		File ncsFile = new File(sourceDirectory,notifConfigsFileName);
		if(!ncsFile.exists()){
			return;
		}

		// Parse and registration errors alike are reported under message 97018 with the file name,
		// so a TsarImportException from registration is wrapped a second time.
		try {
			List<NCInfo> ncInfos = getNCInfosFromFile(ncsFile);
			for(NCInfo nci:ncInfos){
				registerNotificationConfiguration(nci);
			}
		} catch (Exception e) {
			String msg = RFIDICMessages.getMessage(97018, notifConfigsFileName).getIdAndMessage();
			throw new TsarImportException(msg, e);
		}
	}

	private void importSubscriptions(File sourceDirectory) throws TsarImportException {
		File subsFile = new File(sourceDirectory,subscrsFileName);
		if(!subsFile.exists()){
			return;
		}

		// Holds the entry being registered so the error message can name it; it stays null when
		// the failure happens while the file is parsed.
		SubscriptionInfo currSubs = null;
		try {
			List<SubscriptionInfo> subsInfoList = getSubsInfosFromFile(subsFile);
			for(SubscriptionInfo si:subsInfoList){
				currSubs = si;
				registerSubscription(si);
			}
		} catch (Exception e) {
			String msg = RFIDICMessages.getMessage(97019, currSubs != null ? currSubs.getName() : null).getIdAndMessage();
			throw new TsarImportException(msg, e);
		}
	}

	private void deleteAllExistingArtifacts() throws TsarImportException {
		try {
			// Parameter value rows go first, then subscriptions, then the configurations, delivery
			// methods and alerts that subscriptions refer to by id, so no row is removed while
			// rows pointing at it remain.
			deleteTable(ncParmValueTableName);
			deleteTable(alParmValueTableName);
			deleteTable(subscrTableName);
			deleteTable(ncTableName);
			deleteTable(dmTableName);
			deleteTable(alertTableName);
			// Caches are reset only after every delete has succeeded; on next use they reload from
			// the now empty tables.
			clearInfoObjects();
		} catch (Exception e) {
			String msg = RFIDICMessages.getMessage(97022).getIdAndMessage();
			throw new TsarImportException(msg, e);
		}
	}


	private void exportAlerts(File artifactDirectory) throws TsarExportException {
		// Tracks the alert being written so the 97023 message can name its class; it is null if
		// the failure comes before the first one.
		AlertDMInfo currAlert = null;
		try {
			// getAlertsInfoFromDB caches its result, so the second call in the loop header does
			// not query again.
			if(getAlertsInfoFromDB().isEmpty()){
				return;
			}
			Document alertsDoc = DeployHelpers.createNewXMLDocument();
			Element root = alertsDoc.createElement("alerts");
			alertsDoc.appendChild(root);
			
			for(AlertDMInfo a:getAlertsInfoFromDB()){
				currAlert = a;
				Element alertElement = alertsDoc.createElement("alert");
				root.appendChild(alertElement);
				addContentForAlertAndDeliveryMethod(alertElement, a);
			}
			// The file write comes after the loop, so a failure while building elements means no
			// file is written for this kind.
			DeployHelpers.writeXMLDocumentToFile(alertsDoc, new File(artifactDirectory,alertsFileName));
		} catch (Exception e) {
			String msg = RFIDICMessages.getMessage(97023, currAlert != null ? currAlert.getClassName() : null).getIdAndMessage();
			throw new TsarExportException(msg, e);
		}
	}

	private void exportDeliveryMethods(File artifactDirectory) throws TsarExportException {
		// Tracks the delivery method being written so the 97024 message can name its class.
		AlertDMInfo currDM = null;
		try {
			List<AlertDMInfo> allDMs = getDMInfoFromDB();
			if(allDMs.isEmpty()){
				return;
			}
			Document dmsDoc = DeployHelpers.createNewXMLDocument();
			Element root = dmsDoc.createElement("deliveryMethods");
			dmsDoc.appendChild(root);
			
			for(AlertDMInfo dm:allDMs){
				currDM = dm;
				Element dmElement = dmsDoc.createElement("deliveryMethod");
				root.appendChild(dmElement);
				addContentForAlertAndDeliveryMethod(dmElement, dm);
			}
			DeployHelpers.writeXMLDocumentToFile(dmsDoc, new File(artifactDirectory,dmsFileName));
		} catch (Exception e) {
			String msg = RFIDICMessages.getMessage(97024, currDM != null ? currDM.getClassName() : null).getIdAndMessage();
			throw new TsarExportException(msg, e);
		}
	}

	private void exportNotifConfigurations(File artifactDirectory) throws TsarExportException {
		// Tracks the configuration being written so the 97025 message can name it.
		NCInfo currNC = null;
		try {
			if(getNCInfoFromDB().isEmpty()){
				return;
			}
			Document ncsDoc = DeployHelpers.createNewXMLDocument();
			Element root = ncsDoc.createElement("notificationConfigurations");
			ncsDoc.appendChild(root);
			
			for(NCInfo nc:getNCInfoFromDB()){
				currNC = nc;
				Element ncElement = ncsDoc.createElement("notificationConfiguration");
				root.appendChild(ncElement);
				addContentForNotifConfig(ncElement, nc);				
			}
			DeployHelpers.writeXMLDocumentToFile(ncsDoc, new File(artifactDirectory,notifConfigsFileName));
		} catch (Exception e) {
			String msg = RFIDICMessages.getMessage(97025, currNC != null ? currNC.getName() : null).getIdAndMessage();
			throw new TsarExportException(msg, e);
		}
	}

	/**
	 * The stored configuration XML is text; it is parsed into an element of a separate document
	 * and imported into this one, because DOM nodes cannot be appended across documents. An
	 * isEnabled child holding true or false is added after it.
	 */
	private void addContentForNotifConfig(Element ncElement, NCInfo nc) throws SAXException, IOException, ParserConfigurationException {
		Element ncContentElement = DeployHelpers.createXMLElementFromText(nc.getNCContent());
		ncContentElement = (Element) ncElement.getOwnerDocument().importNode(ncContentElement, true);
		ncElement.appendChild(ncContentElement);
		DeployHelpers.addXMLSimpleElement(ncElement, "isEnabled", nc.isEnabled()? "true": "false" );
	}

	/**
	 * Three cases, checked against the cached alert list: same class with the same flag does
	 * nothing; same class with the other flag runs an update; an unknown class is inserted. For
	 * example, with class A cached as enabled, importing A disabled updates its row, and importing
	 * class B inserts a new row.
	 */
	private void registerAlert(AlertDMInfo info) throws TsarImportException {
		String alertClass = info.getClassName();
		boolean enabled = info.isEnabled();
		try {
			if(alertRegistered(alertClass, enabled)){
				return;
			}
			if(alertClassRegistered(alertClass)){
				updateAlertDMTable(alertTableName,alertClass,info.isEnabled());
			}else{
				insertAlertTable(alertClass,info.isEnabled());
			}
		} catch (Exception e) {
			String msg = RFIDICMessages.getMessage(97028, info.getClassName()).getIdAndMessage();
			throw new TsarImportException(msg, e);
		}
	}
	
	/**
	 * Same three-way logic as registerAlert, applied to the delivery method table and its cache.
	 */
	private void registerDeliveryMethod(AlertDMInfo info) throws TsarImportException {
		String dmClass = info.getClassName();
		boolean enabled = info.isEnabled();
		try {
			if(dmRegistered(dmClass, enabled)){
				return;
			}
			if(dmClassRegistered(dmClass)){
				updateAlertDMTable(dmTableName,dmClass,info.isEnabled());
			}else{
				insertDMTable(dmClass,info.isEnabled());
			}
		} catch (Exception e) {
			String msg = RFIDICMessages.getMessage(97027, info.getClassName()).getIdAndMessage();
			throw new TsarImportException(msg, e);
		}
	}

	/**
	 * Matches by configuration name, which NCInfo takes from the content. An existing row keeps
	 * its id and only gets new content and flag, so subscriptions that point at that id still
	 * refer to it.
	 */
	private void registerNotificationConfiguration(NCInfo nci) throws TsarImportException {
		try{
			NCInfo existingNC = getExistingNC(nci.getName());
			if (existingNC != null) {
				updateNCTable(existingNC.getId(), nci.getNCContent(), nci.isEnabled());
			}else{
				insertNCTable(nci);
			}
		} catch (Exception e) {
			String msg = RFIDICMessages.getMessage(97059, nci.getName()).getIdAndMessage();
			throw new TsarImportException(msg, e);
		}
	}

	/**
	 * Subscriptions are replaced rather than updated: an existing one with the same name is
	 * deleted along with its parameter rows, then the file's version is inserted under a newly
	 * generated id.
	 */
	private void registerSubscription(SubscriptionInfo si) throws TsarImportException {
		try{
			SubscriptionInfo existingSubs = getExistingSubsWithName(si.getName());
			if (existingSubs != null) {
				deleteSubscriptionWithId(existingSubs.getId());
			}
			insertSubscriptionTable(si);
		} catch (Exception e) {
			String msg = RFIDICMessages.getMessage(97060, si.getName()).getIdAndMessage();
			throw new TsarImportException(msg, e);
		}
	}

	
	/**
	 * One row of the alert or delivery method table. Entries read from a file keep id -1; the
	 * insert helpers add a fresh object carrying the generated id to the cache instead.
	 */
	class AlertDMInfo{
		int id;
		String className;
		boolean enabled;
		
		public AlertDMInfo(int id,String className, boolean enabled) {
			this.id = id;
			this.className = className;
			this.enabled = enabled;
		}
		
		public AlertDMInfo(String className, boolean enabled) {
			this(-1,className,enabled);
		}
		
		/**
		 * Expects the column order of readRegistryTable (id, classname, enabled). Only an enabled
		 * value of exactly 1 counts as true, so a stored 2 reads as false here while NCInfo would
		 * read it as true.
		 */
		public AlertDMInfo(Object[] rowInfo) {
			id = (Integer)rowInfo[0];
			className = (String)rowInfo[1];
			enabled = ((Integer)rowInfo[2]) == 1;
		}

		public int getId() {
			return id;
		}

		public String getClassName() {
			return className;
		}
		
		public boolean isEnabled() {
			return enabled;
		}

		/**
		 * Used by updateAlertDMTable to mirror an UPDATE in the cached entry.
		 */
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
	}
	
	/**
	 * Notification configuration row. Its name is not a column but is read from the parsed
	 * content, so every constructor parses the XML and throws XmlException on content that does
	 * not parse as a configuration document.
	 */
	class NCInfo{
		private int id = -1;
		private String name;
		private String ncContent;
		private boolean enabled;
		private ConfigurationDocument ncXmlDocument;
		
		public NCInfo(int id, String ncContent,boolean enabled) throws XmlException, IOException {
			this.id = id;
			this.enabled = enabled;
			setNCContent(ncContent);
		}
		
		public NCInfo(String ncContent,boolean enabled) throws XmlException, IOException {
			this(-1,ncContent,enabled);
		}
		
		/**
		 * Column order of readNCRegistryTable (id, content, enabled); any non-zero enabled value
		 * counts as true.
		 */
		public NCInfo(Object[] rowInfo) throws XmlException, IOException {
			this((Integer)rowInfo[0],(String)rowInfo[1],((Integer)rowInfo[2]) != 0);
		}

		public int getId() {
			return id;
		}

		public String getNCContent() {
			return ncContent;
		}

		/**
		 * A name set here is overwritten by the next setNCContent call.
		 */
		public void setName(String name) {
			this.name = name;
		}
		
		/**
		 * Re-parses the content and resets name from its configuration element, so content and
		 * name always change together; updateNCTable relies on this when it refreshes a cached
		 * entry.
		 */
		public void setNCContent(String ncContent) throws XmlException, IOException {
			this.ncContent = ncContent;
			StringReader reader = new StringReader(ncContent);
			ncXmlDocument = ConfigurationDocument.Factory.parse(reader);
			name = ncXmlDocument.getConfiguration().getName();
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public boolean isEnabled() {
			return enabled;
		}
		
		public String getName() {
			return name;
		}
	}
	
	/**
	 * Subscription whose alert and notification configuration are held by class name and
	 * configuration name rather than ids, so it can be written to and read from XML; ids are
	 * looked up again on insert.
	 */
	class SubscriptionInfo{
		
		private int id;
		private String name;
		private String description;
		private String subscriber;
		private String alertClassName;
		private Map<String, String> alertParameters;
		private String ncName;
		private Map<String, String> ncParameters;
		private boolean enabled;
		private Timestamp changeDate;
		
		/**
		 * Reads the layout that addSubscriptionXMLContent writes. Only the text true enables the
		 * subscription; missing or any other text disables it. The date must match sdf, or
		 * ParseException is thrown.
		 */
		public SubscriptionInfo(Element xmlElem) throws ParseException {
			this.id = -1;
			this.name = DeployHelpers.getValueOfChild(xmlElem, "name");
			this.description = DeployHelpers.getValueOfChild(xmlElem, "description");
			this.subscriber = DeployHelpers.getValueOfChild(xmlElem, "subscriber");
			String enabStr = DeployHelpers.getValueOfChild(xmlElem, "isEnabled");
			this.enabled = (enabStr != null && enabStr.equals("true"));
			String dateStr = DeployHelpers.getValueOfChild(xmlElem, "date");
			this.changeDate = new java.sql.Timestamp(sdf.parse(dateStr).getTime());

			// getElementsByTagName searches all descendants, so item(0) is the first alert element
			// in document order at any depth.
			Element alertElem = (Element) xmlElem.getElementsByTagName("alert").item(0); //only one alert in a subscription
			alertClassName = DeployHelpers.getValueOfChild(alertElem, "class");
			alertParameters = null;
			NodeList alertParamsElems = alertElem.getElementsByTagName("parameters");
			// Parameters stay null when there is no parameters element, unlike the database
			// constructor, which always produces a map.
			if(alertParamsElems != null && alertParamsElems.getLength() > 0){
				Element paramsElem = (Element) alertParamsElems.item(0);  //only one parameters element
				alertParameters = getParameters(paramsElem);
			}
			
			Element ncElem = (Element) xmlElem.getElementsByTagName("notificationConfiguration").item(0); //only one notif configuration in a subscription
			ncName = DeployHelpers.getValueOfChild(ncElem, "name");
			ncParameters = null;
			NodeList ncParamsElems = ncElem.getElementsByTagName("parameters");
			if(ncParamsElems != null && ncParamsElems.getLength() > 0){
				Element paramsElem = (Element) ncParamsElems.item(0);  //only one parameters element
				ncParameters = getParameters(paramsElem);
			}
		}

		/**
		 * Column order of readASRegistryTable. Resolving the alert class and configuration name
		 * loads those caches, and each subscription runs two more queries for its parameter rows;
		 * an id missing from a cache yields a null name.
		 */
		public SubscriptionInfo(Object[] subsData) throws DatabaseException, XmlException, IOException {
			id = (Integer)subsData[0];
			name = (String)subsData[1];
			description = (String)subsData[2];
			subscriber = (String)subsData[3];
			alertClassName = getAlertClassNameFromId((Integer)subsData[4]);
			alertParameters = getParamValuesForSubsId(alParmValueTableName,id);
			ncName = getNCNameFromId((Integer)subsData[5]);
			ncParameters = getParamValuesForSubsId(ncParmValueTableName,id);
			// Only exactly 1 counts as enabled, as in AlertDMInfo.
			enabled = ((Integer)subsData[6]) == 1;
			changeDate = (java.sql.Timestamp)subsData[7];
		}
		
		public int getId() {
			return id;
		}
	
		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		public String getSubscriber() {
			return subscriber;
		}

		public String getAlertClassName() {
			return alertClassName;
		}

		public Map<String, String> getAlertParameters() {
			return alertParameters;
		}

		public String getNotifConfigName() {
			return ncName;
		}

		public Map<String, String> getNotifConfigParameters() {
			return ncParameters;
		}

		public boolean isEnabled() {
			return enabled;
		}
		
		public void setId(int id) {
			this.id = id;
		}
	
		/**
		 * Returns the stored Timestamp typed as Date, which is what sdf.format accepts on export.
		 */
		public Date getChangeDate(){
			return changeDate;
		}
		
		/**
		 * Linear search of the cached alert list by id; returns null when no entry has that id.
		 */
		private String getAlertClassNameFromId(int alertId) throws DatabaseException {
			List<AlertDMInfo> alertInfos = getAlertsInfoFromDB();
			for(AlertDMInfo a:alertInfos){
				if(a.id == alertId){
					return a.getClassName();
				}
			}
			return null;
		}
		
		/**
		 * Linear search of the cached configuration list by id; returns null when none matches.
		 */
		private String getNCNameFromId(int ncId) throws DatabaseException, XmlException, IOException {
			List<NCInfo> ncInfos = getNCInfoFromDB();
			for(NCInfo nc:ncInfos){
				if(nc.getId() == ncId){
					return nc.getName();
				}
			}
			return null;
		}
		
		/**
		 * Collects the name and value children of every parameter element below the given one. A
		 * repeated name keeps the last value: parameters (limit, 5) then (limit, 7) give a map
		 * with limit mapped to 7.
		 */
		private Map<String, String> getParameters(Element parametersXmlElement){

			Map<String, String> paramMap = new HashMap<String,String>();
			NodeList paramElements = parametersXmlElement.getElementsByTagName("parameter");
			for(int i=0; i<paramElements.getLength(); i++){
				Element paramElem = (Element) paramElements.item(i);
				String pName = DeployHelpers.getValueOfChild(paramElem,"name");
				String pvalue = DeployHelpers.getValueOfChild(paramElem,"value");
				paramMap.put(pName, pvalue);
			}
			return paramMap;			
		}		
	}
	
	
	private void exportSubscriptions(File artifactDirectory) throws TsarExportException {
		// Tracks the subscription being written so the 97026 message can name it.
		SubscriptionInfo currSubs = null;
		try {
			List<SubscriptionInfo> allSubsInfos = getSubsInfoFromDB();
			if(allSubsInfos.isEmpty()){
				return;
			}
			Document subsDoc = DeployHelpers.createNewXMLDocument();
			Element root = subsDoc.createElement("subscriptions");
			subsDoc.appendChild(root);
			
			for(SubscriptionInfo s:allSubsInfos){
				currSubs = s;
				Element subsElement = subsDoc.createElement("subscription");
				root.appendChild(subsElement);
				addSubscriptionXMLContent(subsElement, s);				
			}
			DeployHelpers.writeXMLDocumentToFile(subsDoc, new File(artifactDirectory,subscrsFileName));
		} catch (Exception e) {
			String msg = RFIDICMessages.getMessage(97026, currSubs != null ? currSubs.getName() : null).getIdAndMessage();
			throw new TsarExportException(msg, e);
		}
	}
	
	/**
	 * Writes the layout that the SubscriptionInfo(Element) constructor reads back: name,
	 * description, isEnabled, date and subscriber, then an alert and a notificationConfiguration
	 * element, each with its parameters.
	 */
	private void addSubscriptionXMLContent(Element subscrElement, SubscriptionInfo s) {
 		DeployHelpers.addXMLSimpleElement(subscrElement, "name", s.getName());
 		DeployHelpers.addXMLSimpleElement(subscrElement, "description", s.getDescription());
 		DeployHelpers.addXMLSimpleElement(subscrElement, "isEnabled", s.isEnabled()? "true": "false");
 		// Formatted with the shared sdf so import parses it with the same pattern.
 		DeployHelpers.addXMLSimpleElement(subscrElement, "date", sdf.format(s.getChangeDate()));
 		DeployHelpers.addXMLSimpleElement(subscrElement, "subscriber", s.getSubscriber());
 		
 		Element alertElem = DeployHelpers.addXMLElementAsChild(subscrElement,"alert"); //add alert and notif configuration
		DeployHelpers.addXMLSimpleElement(alertElem, "class", s.getAlertClassName());
		addParametersElement(alertElem, s.getAlertParameters());
		
		Element ncElem = DeployHelpers.addXMLElementAsChild(subscrElement,"notificationConfiguration");
		DeployHelpers.addXMLSimpleElement(ncElem, "name", s.getNotifConfigName());
		addParametersElement(ncElem, s.getNotifConfigParameters());
	}
	
	/**
	 * Always emits a parameters element, empty when the map is empty; entries come out in the
	 * map's iteration order, which a HashMap does not fix.
	 */
	private void addParametersElement(Element parent, Map<String, String> params){
		Element paramsElem = DeployHelpers.addXMLElementAsChild(parent,"parameters");
		for(String nameKey: params.keySet()){
			Element paramElem = DeployHelpers.addXMLElementAsChild(paramsElem,"parameter");
			DeployHelpers.addXMLSimpleElement(paramElem, "name", nameKey);
			DeployHelpers.addXMLSimpleElement(paramElem, "value", params.get(nameKey));
		}		
	}
	
	/**
	 * Writes the class and isEnabled children that getAlertDMInfosFromFile reads back.
	 */
	private void addContentForAlertAndDeliveryMethod(Element parent, AlertDMInfo a_dm) {
		DeployHelpers.addXMLSimpleElement(parent, "class", a_dm.getClassName());
		DeployHelpers.addXMLSimpleElement(parent, "isEnabled", a_dm.isEnabled()? "true": "false");
	}
	
	/**
	 * Loads the alert table once; later calls return the same list, which the insert and update
	 * helpers keep current.
	 */
	private List<AlertDMInfo> getAlertsInfoFromDB() throws DatabaseException {
		if(allAlertInfos == null){
			allAlertInfos = getAlertDMInfoFromDB(readAlertRegistryTable());
		}
		return allAlertInfos;
	}

	private List<AlertDMInfo> getDMInfoFromDB() throws DatabaseException {
		if(allDMInfos == null){
			allDMInfos = getAlertDMInfoFromDB(readDMRegistryTable());
		}
		return allDMInfos;
	}
	
	/**
	 * rows is the List of Object arrays built by an ArrayListHandler, each array in select column
	 * order.
	 */
	private List<AlertDMInfo> getAlertDMInfoFromDB(Object rows) throws DatabaseException {
		List<AlertDMInfo> alertsInfo = new ArrayList<AlertDMInfo>();
		@SuppressWarnings("unchecked")
		List<Object[]> alertRows = (List<Object[]>)rows;
		for(Object[] rowInfo: alertRows){
			AlertDMInfo aInfo = new AlertDMInfo(rowInfo);
			alertsInfo.add(aInfo);
		}		
		return alertsInfo;
	}

	/**
	 * Each stored content is parsed while loading, so one configuration that fails to parse makes
	 * the whole load throw and leaves the cache holding only the entries before it.
	 */
	private List<NCInfo> getNCInfoFromDB() throws DatabaseException, XmlException, IOException {
		if(allNCinfos == null){
			allNCinfos = new ArrayList<NCInfo>();
			@SuppressWarnings("unchecked")
			List<Object[]> ncRows = (List<Object[]>)readNCRegistryTable();
			for(Object[] rowInfo: ncRows){
				NCInfo nc = new NCInfo(rowInfo);
				allNCinfos.add(nc);	
			}
		}
		return allNCinfos;
	}

	/**
	 * The first call runs one query plus two per subscription for parameters, and also loads the
	 * alert and configuration caches.
	 */
	private List<SubscriptionInfo> getSubsInfoFromDB() throws DatabaseException, XmlException, IOException {
		if(allSubscriptioninfos == null){
			allSubscriptioninfos = new ArrayList<SubscriptionInfo>();
			@SuppressWarnings("unchecked")
			List<Object[]> subsRows = (List<Object[]>)readASRegistryTable();
			for(Object[] rowInfo: subsRows){
				SubscriptionInfo si = new SubscriptionInfo(rowInfo);
				allSubscriptioninfos.add(si);	
			}
		}
		return allSubscriptioninfos;
	}

	//=================================================FILE based=======================================================
	
	private List<AlertDMInfo> getAlertInfosFromFile(File xmlFile) throws TsarImportException {
		return getAlertDMInfosFromFile(xmlFile, "alert");
	}

	private List<AlertDMInfo> getDMInfosFromFile(File xmlFile) throws TsarImportException {
		return getAlertDMInfosFromFile(xmlFile, "deliveryMethod");
	}
	
	/**
	 * tag selects alert or deliveryMethod elements anywhere in the document; for each, the first
	 * class and isEnabled descendants are read from their first child text node. Only the exact
	 * text true enables. Any failure, such as a missing class element, is reported as 97012 with
	 * the file name.
	 */
	private List<AlertDMInfo> getAlertDMInfosFromFile(File xmlFile, String tag) throws TsarImportException {
		List<AlertDMInfo> allObjects = new ArrayList<AlertDMInfo>();
		try {
			Document xmlDoc = DeployHelpers.createXMLDocument(xmlFile);
			NodeList alertElements = xmlDoc.getElementsByTagName(tag);
			for(int i=0; i<alertElements.getLength(); i++){
				Element a = (Element) alertElements.item(i);
				Node classNode = a.getElementsByTagName("class").item(0);
				Node enableNode = a.getElementsByTagName("isEnabled").item(0);
				String className = classNode.getFirstChild().getNodeValue();
				boolean enabled = enableNode.getFirstChild().getNodeValue().equals("true");
				allObjects.add(new AlertDMInfo(className,enabled));
			}		
			return allObjects;
		} catch (Exception e) {
			String msg = RFIDICMessages.getMessage(97012, xmlFile.getName()).getIdAndMessage();
			throw new TsarImportException(msg, e);
		}
	}

	/**
	 * Each notificationConfiguration element wraps the configuration XML plus isEnabled; the inner
	 * element is turned back into text, because NCInfo and the table hold the configuration as a
	 * string.
	 */
	private List<NCInfo> getNCInfosFromFile(File ncsFile) throws ParserConfigurationException, SAXException, IOException, XmlException {
		List<NCInfo> allNCInfos = new ArrayList<NCInfo>();
		Document xmlDoc = DeployHelpers.createXMLDocument(ncsFile);
		NodeList ncElements = xmlDoc.getElementsByTagName("notificationConfiguration");
		for(int i=0; i<ncElements.getLength(); i++){
			Element ncElem = (Element) ncElements.item(i);
			Element ncXmlElement = getNCElement(ncElem);
			String ncContent = XMLUtils.getStringRepresentation(ncXmlElement);
			String enableString = DeployHelpers.getValueOfChild(ncElem, "isEnabled");
			// Only the exact text true enables the configuration.
			boolean enabled = enableString.equals("true");
			allNCInfos.add(new NCInfo(ncContent, enabled));
		}		
		return allNCInfos;
	}
	
	/**
	 * Returns the first direct element child whose node name ends with configuration, which also
	 * accepts a namespace-prefixed name. The match is case-sensitive and looks no deeper than
	 * direct children; null comes back when nothing matches.
	 */
	private Element getNCElement(Element parent){
		NodeList children = parent.getChildNodes();
		for(int i=0;i<children.getLength();i++){
			Node child = children.item(i);
			if(child instanceof Element){
				if (child.getNodeName().endsWith("configuration")){
					return (Element)child;
				}
			}
		}
		return null;
	}

	/**
	 * Builds one SubscriptionInfo per subscription element in document order; a bad date in any of
	 * them aborts the whole list.
	 */
	private List<SubscriptionInfo> getSubsInfosFromFile(File subsFile) throws ParserConfigurationException, SAXException, IOException, ParseException {

		List<SubscriptionInfo> subsInfoList = new ArrayList<SubscriptionInfo>();
		Document subsDoc = DeployHelpers.createXMLDocument(subsFile);
		NodeList allSubscrs = subsDoc.getElementsByTagName("subscription");
		for(int i=0;i<allSubscrs.getLength(); i++){
			Element subsElem = (Element) allSubscrs.item(i);
			subsInfoList.add(new SubscriptionInfo(subsElem));
		}	
		return subsInfoList;
	}

	//=========================================================DATABASE=================================================
	
	private void clearInfoObjects(){
		allAlertInfos = null;
		allDMInfos = null;
		allNCinfos = null;
		allSubscriptioninfos = null;
	}

	private Object readDMRegistryTable() throws DatabaseException {

		return readRegistryTable(dmTableName);
	}
	
	private Object readAlertRegistryTable() throws DatabaseException {

		return readRegistryTable(alertTableName);
	}
	
	/**
	 * Returns what the ArrayListHandler builds: a list with one Object array per row, columns in
	 * select order, which AlertDMInfo(Object[]) depends on.
	 */
	private Object readRegistryTable(String tableName) throws DatabaseException {
		String sql = new StringBuilder("select id, classname, enabled from ")
									  .append(tableName)
									  .toString();
		ArrayListHandler resultSetHandler = new ArrayListHandler(RFIDICRowProcessor.instance());
		return runQuery(sql,null,resultSetHandler);
	}

	/**
	 * Column order here (id, content, enabled) is what NCInfo(Object[]) expects.
	 */
	private Object readNCRegistryTable() throws DatabaseException {
		String sql = new StringBuilder("select id, content, enabled from ")
									   .append(ncTableName)
									   .toString();
		ArrayListHandler resultSetHandler = new ArrayListHandler(RFIDICRowProcessor.instance());
		return runQuery(sql,null,resultSetHandler);
	}

	/**
	 * Column order here is what SubscriptionInfo(Object[]) reads by index, so adding or moving a
	 * column means changing that constructor too.
	 */
	private Object readASRegistryTable() throws DatabaseException {
		String sql = new StringBuilder("select id, name, description, subscriber, alert_id, notification_configuration_id, enabled, change_date from ")
									   .append(subscrTableName)
									   .toString();
		ArrayListHandler resultSetHandler = new ArrayListHandler(RFIDICRowProcessor.instance());
		return runQuery(sql,null,resultSetHandler);
	}

	/**
	 * Builds a name-to-value map from one parameter table for one subscription; the id is an int,
	 * so appending it adds only a number to the SQL. The map is empty when there are no rows, and
	 * a repeated name keeps the last row read.
	 */
	private HashMap<String, String> getParamValuesForSubsId(String tableName, int id) throws DatabaseException {
		HashMap<String, String> pvs = new HashMap<String,String>();
		String sql = new StringBuilder("select name, value from ")
				.append(tableName)
				.append(" where subscription_id = ")
				.append(id)
				.toString();
		ArrayListHandler resultSetHandler = new ArrayListHandler(RFIDICRowProcessor.instance());
		@SuppressWarnings("unchecked")
		List<Object[]> result = (List<Object[]>)runQuery(sql,null,resultSetHandler);
		for(Object[] row: result){
			String name = (String)row[0];
			String value = (String)row[1];
			pvs.put(name, value);
		}
		return pvs;
	}

	
	/**
	 * True only when a cached alert has both the same class name and the same enabled flag.
	 */
	private boolean alertRegistered(String className, boolean enable) throws DatabaseException {
		for(AlertDMInfo a: getAlertsInfoFromDB()){
			if(a.getClassName().equals(className) && a.isEnabled() == enable){
				return true;
			}
		}
		return false;
	}

	/**
	 * True when any cached alert has this class name, whatever its flag.
	 */
	private boolean alertClassRegistered(String className) throws DatabaseException {
		for(AlertDMInfo a: getAlertsInfoFromDB()){
			if(a.getClassName().equals(className)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Delivery method counterpart of alertRegistered.
	 */
	private boolean dmRegistered(String className, boolean enable) throws DatabaseException {
		for(AlertDMInfo a: getDMInfoFromDB()){
			if(a.getClassName().equals(className) && a.isEnabled() == enable){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Delivery method counterpart of alertClassRegistered.
	 */
	private boolean dmClassRegistered(String className) throws DatabaseException {
		for(AlertDMInfo a: getDMInfoFromDB()){
			if(a.getClassName().equals(className)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks up by name in the cached list; the first match wins if several configurations share a
	 * name.
	 */
	private NCInfo getExistingNC(String ncName) throws DatabaseException, XmlException, IOException {
		for(NCInfo nci:getNCInfoFromDB()){
			if(nci.getName().equals(ncName)){
				return nci;
			}
		}
		return null;
	}

	/**
	 * Looks up by name in the cached list; the first match wins if several subscriptions share a
	 * name.
	 */
	private SubscriptionInfo getExistingSubsWithName(String name) throws DatabaseException, XmlException, IOException {
		for(SubscriptionInfo si:getSubsInfoFromDB()){
			if(si.getName().equals(name)){
				return si;
			}
		}
		return null;
	}

	private void deleteTable(String tableName) throws DatabaseException {
		// No condition, so every row of the table is removed.
		String sql = new StringBuilder("delete from ").append(tableName).toString();
		update(sql,null);
	}

	/**
	 * Inserts the class name and a 1 or 0 flag; the id comes from the database, and the new entry
	 * is appended to the cache so later lookups in the same import, such as subscription id
	 * resolution, see it.
	 */
	private void insertAlertTable(String className, boolean enable) throws DatabaseException, RegistryException {
		Object[] values = new Object[]{
				className,
				enable? new Integer(1):new Integer(0)
		};
		int generatedId = insert(DBConstants.Table_alert,values);
		AlertDMInfo iObj = new AlertDMInfo(generatedId,className,enable);
		getAlertsInfoFromDB().add(iObj);
	}

	/**
	 * Same as insertAlertTable for the delivery method table and its cache.
	 */
	private void insertDMTable(String className, boolean enable) throws DatabaseException, RegistryException {
		Object[] values = new Object[]{
				className,
				enable? new Integer(1):new Integer(0)
		};
		int generatedId = insert(DBConstants.Table_delivery_method,values);
		AlertDMInfo iObj = new AlertDMInfo(generatedId,className,enable);
		getDMInfoFromDB().add(iObj);
	}
	
	/**
	 * The cached copy is built anew with the generated id, parsing the content again to set its
	 * name.
	 */
	private void insertNCTable(NCInfo nci) throws DatabaseException, XmlException, IOException, RegistryException {
		Object[] values = new Object[]{
				nci.getNCContent(),
				nci.isEnabled()? new Integer(1):new Integer(0)
		};
		int generatedId = insert(DBConstants.Table_notification_configuration,values);
		NCInfo newNCInfoObject = new NCInfo(generatedId,nci.getNCContent(), nci.isEnabled());
		getNCInfoFromDB().add(newNCInfoObject);
	}

	/**
	 * Alert and configuration are looked up by name in the caches to get their ids, so both must
	 * already be registered. The subscription row and its two parameter tables are written in
	 * separate commits.
	 */
	private void insertSubscriptionTable(SubscriptionInfo si) throws DatabaseException, XmlException, IOException {
		
		AlertDMInfo ai = getAlertWithClassName(si.getAlertClassName());
		NCInfo nci = getNCWithName(si.getNotifConfigName());
		Object[] values = new Object[]{
				si.getName(),
				si.getDescription(),
				si.getSubscriber(),
				ai.getId(),
				nci.getId(),
				si.isEnabled()? new Integer(1):new Integer(0),
				si.getChangeDate()
		};
		int generatedId = insert(DBConstants.Table_subscription,values);
		insertIntoParamTable(DBConstants.Table_alert_parameter_values,generatedId,si.getAlertParameters());
		insertIntoParamTable(DBConstants.Table_notif_config_parameter_values,generatedId,si.getNotifConfigParameters());
		// The id is stored on the same object that goes into the cache, so
		// deleteSubscriptionWithId can later find it by id.
		si.setId(generatedId);
		getSubsInfoFromDB().add(si);
	}
	
	/**
	 * All parameter rows go through one connection and one prepared insert, committed together.
	 */
	private void insertIntoParamTable(RFIDICTableMetaData tableMD, int subscriptionId, Map<String, String> params) throws DatabaseException {
		RFIDICDataSource dataSource = null;
		
		try {
			// One connection for all parameter rows; an abort on failure discards the rows not yet
			// committed.
			dataSource = DatasourceFactory.getConnection();
			ParametrizedQuery insert = dataSource.getPreparedStmtFactory().getInsertStatement(tableMD);

			for(String paramName:params.keySet()){
				String paramValue = params.get(paramName);
				Object[] param = new Object[]{
						new Integer(subscriptionId),
						paramName,
						paramValue
				};
				insert.update(param);
			}
			dataSource.commit();
		} catch (DatabaseException e) {
			handleDatabaseRollback(dataSource);
			throw e;
		}finally{
			handleDatabaseClose(dataSource);
		}
	}
	
	/**
	 * Linear search of the cached configurations by name; returns null when none matches.
	 */
	private NCInfo getNCWithName(String notifConfigName) throws DatabaseException, XmlException, IOException {
		for(NCInfo nci: getNCInfoFromDB()){
			if(nci.getName().equals(notifConfigName)){
				return nci;
			}
		}
		return null;
	}

	/**
	 * Linear search of the cached alerts by class name; returns null when none matches.
	 */
	private AlertDMInfo getAlertWithClassName(String alertClassName) throws DatabaseException {
		for(AlertDMInfo ai: getAlertsInfoFromDB()){
			if(ai.getClassName().equals(alertClassName)){
				return ai;
			}
		}
		return null;
	}

	private void updateAlertDMTable(String tableName, String className, boolean enable) throws DatabaseException, RegistryException {

		// The flag is spliced into the SQL as 1 or 0 and the class name is bound as a parameter;
		// the UPDATE changes every row with that class name, while the loop below changes only the
		// first cached entry with it.
		String sql = new StringBuilder("update ").append(tableName).append(" set enabled = ").append(enable? 1:0)
								.append(" where classname = ?").toString();
		update(sql,new Object[]{className});
		// Any table name other than the alert table selects the delivery method cache.
		List<AlertDMInfo> infoObjs =  tableName.equals(alertTableName)? getAlertsInfoFromDB(): getDMInfoFromDB();
		for(AlertDMInfo infoObj: infoObjs){
			if(infoObj.getClassName().equals(className)){
				infoObj.setEnabled(enable);
				return;
			}
		}
	}

	private void updateNCTable(int id, String content, boolean enabled) throws DatabaseException, XmlException, IOException {
		// The id is appended as a number; content and flag are bound. Every cached entry with that
		// id is then refreshed, and re-parsing the content keeps its name in step.
		String sql = new StringBuilder("update ")
									.append(ncTableName)
									.append(" set content = ?, enabled = ? ")
									.append("where id = ")
									.append(id)
									.toString();
		Object[] values = new Object[]{
				content,
				enabled? new Integer(1):new Integer(0)
		};
		update(sql,values);
		List<NCInfo> allNCInfos = getNCInfoFromDB();
		for(NCInfo infoObj : allNCInfos){
			if(infoObj.getId() == id){
				infoObj.setNCContent(content);
				infoObj.setEnabled(enabled);
			}
		}
	}

	private void deleteSubscriptionWithId(int id) throws DatabaseException, XmlException, IOException {

		// Parameter rows are deleted before the subscription row they refer to.
		deleteParamForSubscription(alParmValueTableName,id);
		deleteParamForSubscription(ncParmValueTableName,id);
		
		String sql = new StringBuilder("delete from ").
					append(subscrTableName).
					append(" where id = ").
					append(id).toString();
		update(sql,null);
		for(SubscriptionInfo si:getSubsInfoFromDB()){
			if(si.getId() == id){
				// Returning right after remove stops the for-each loop from advancing over the
				// changed list, which would throw ConcurrentModificationException.
				getSubsInfoFromDB().remove(si);
				return;
			}
		}
	}

	private void deleteParamForSubscription(String tableName, int subscriptionId) throws DatabaseException {
		String sql = new StringBuilder("delete from ").
				append(tableName).
				append(" where subscription_id = ").
				append(subscriptionId).toString();
		update(sql,null);		
	}

	/**
	 * Opens a connection, runs an insert that returns the generated key, commits and closes; on
	 * DatabaseException the work is aborted and the exception rethrown.
	 */
	private int insert(RFIDICTableMetaData tableMetadata, Object[] values) throws DatabaseException {		
		RFIDICDataSource dataSource = null;
		
		try {
			dataSource = DatasourceFactory.getConnection();
			ParametrizedQuery insert = dataSource.getPreparedStmtFactory().getInsertGeneratedKeyStatement(tableMetadata);

			int generatedId = insert.insertAndReturnGenKey(values);
			dataSource.commit();
			return generatedId;
		} catch (DatabaseException e) {
			handleDatabaseRollback(dataSource);
			throw e;
		}finally{
			handleDatabaseClose(dataSource);
		}
	}
	
	/**
	 * Returns the affected row count, boxed as an Integer.
	 */
	private Object update(String sql,Object[] objAry) throws DatabaseException {		
		RFIDICDataSource dataSource = null;
		
		try {
			dataSource = DatasourceFactory.getConnection();
			int count = dataSource.update(sql,objAry);
			dataSource.commit();
			return count;
		} catch (DatabaseException e) {
			handleDatabaseRollback(dataSource);
			throw e;
		}finally{
			handleDatabaseClose(dataSource);
		}
	}
	
	/**
	 * Commits after reads too, so each query ends its transaction before the connection is closed.
	 */
	private Object runQuery(String sql,Object obj[], ResultSetHandler resultSetHandler) throws DatabaseException {
		RFIDICDataSource dataSource = null;
		
		try {
			dataSource = DatasourceFactory.getConnection();
			Object retObj = dataSource.runQuery(sql,obj,resultSetHandler);
			dataSource.commit();
			return retObj;
		} catch (DatabaseException e) {
			handleDatabaseRollback(dataSource);
			throw e;
		}finally{
			handleDatabaseClose(dataSource);
		}
	}
	
	/**
	 * A failed abort is logged under message 99113 and not rethrown, so the caller still sees the
	 * original DatabaseException.
	 */
	private static void handleDatabaseRollback(RFIDICDataSource dataSource) {
		try {
			if(dataSource != null){
				dataSource.abort();
			}
		} catch (DatabaseException e1) {
			logger.error(RFIDICMessages.getMessage(99113,e1.getMessage()).getIdAndMessage());
		}
	}

	/**
	 * Close failures are only logged; a null data source means no connection was obtained, so
	 * there is nothing to close.
	 */
	private static void handleDatabaseClose(RFIDICDataSource dataSource) {
		try {
			if(dataSource != null){
				dataSource.close();
			}
		} catch (DatabaseException e) {
			logger.error(e);
		}
	}

}
