/*
 * Checks the alerts plugin's four files (alerts, delivery methods, notification configurations and
 * subscriptions) through command runs and through direct calls of importAdd, importReplace and
 * export. The builders produce each item's XML, and TWO_OF_EACH holds two items of every kind.
 * flat removes whitespace between tags, so exported text can be compared with the builders' output
 * whatever its indentation. Direct calls pass null as the second argument, and exported gives null
 * for a file the plugin did not write.
 */
package com.ibm.ts.deployment.plugins;

import static org.junit.Assert.*;

import com.ibm.ts.deployment.DeploymentTestCase;

import java.io.File;

import org.junit.Test;

public class AlertsPluginTest extends DeploymentTestCase {

    /**
     * Folder of the four files inside a TSAR. dir returns this subfolder of a built folder,
     * because the direct calls take it as their input.
     */
    private static final String DIR = "tscontent/alerts_management/";

    /** Root tag, item tag, then class and enabled flag of each item. */
    private static String list(String root, String tag, String... classFlags) {
        // classFlags alternate class and flag, so list("alerts", "alert", "a.A", "true") gives one
        // alert with class a.A and isEnabled true. An odd count throws
        // ArrayIndexOutOfBoundsException.
        StringBuilder s = new StringBuilder("<" + root + ">");
        for (int i = 0; i < classFlags.length; i += 2)
            s.append("<" + tag + "><class>" + classFlags[i] + "</class><isEnabled>" + classFlags[i + 1] + "</isEnabled></" + tag + ">");
        return s.append("</" + root + ">").toString();
    }

    /**
     * The configuration element carries its own namespace and a name, and subscriptions refer to
     * it by that name.
     */
    private static String nc(String name, String host, String flag) {
        return "<notificationConfiguration><configuration xmlns=\"http://www.vendor.example/rfidic/alerts/notification/configuration\" name=\""
                + name + "\"><host>" + host + "</host></configuration><isEnabled>" + flag + "</isEnabled></notificationConfiguration>";
    }

    private static String params(String name) {
        return "<parameters><parameter><name>" + name + "</name><value>" + name + "-v</value></parameter></parameters>";
    }

    /**
     * A subscription names an alert class and a configuration name, each with one parameter whose
     * value is the parameter name followed by -v.
     */
    private static String sub(String name, String alert, String alertParam, String config, String configParam) {
        return "<subscription><name>" + name + "</name><description>d</description><isEnabled>true</isEnabled>"
                + "<date>03-15-2010 02:07:09 PM</date><subscriber>bob</subscriber><alert><class>" + alert + "</class>"
                + params(alertParam) + "</alert><notificationConfiguration><name>" + config + "</name>"
                + params(configParam) + "</notificationConfiguration></subscription>";
    }

    private static final String[] TWO_OF_EACH = {
            DIR + "alerts.xml", list("alerts", "alert", "a.A", "true", "a.B", "false"),
            DIR + "delivery_methods.xml", list("deliveryMethods", "deliveryMethod", "d.Mail", "true", "d.Sms", "false"),
            DIR + "notification_configurations.xml", "<x>" + nc("mail", "h1", "true") + nc("sms", "h2", "false") + "</x>",
            DIR + "alert_subscriptions.xml", "<x>" + sub("s1", "a.A", "max", "mail", "to") + sub("s2", "a.B", "hours", "sms", "phone") + "</x>" };

    private static String flat(String xml) {
        // Only whitespace between tags is removed, so text content such as a host with spaces
        // stays intact.
        return xml == null ? null : xml.replaceAll(">\\s+<", "><");
    }

    private File dir(String... pathsAndContents) throws Exception {
        return new File(folder(pathsAndContents), DIR);
    }

    private String exported(File dir, String name) throws Exception {
        File file = new File(dir, name);
        return file.exists() ? flat(read(file)) : null;
    }

    @Test
    public void importAddThenExportGivesBackEverySubscriptionParameter() throws Exception {
        assertEquals(0, run("-importAdd", "-file", tsar("3.0.2.0", TWO_OF_EACH).getPath()));
        File out = export();

        assertTrue(flat(entry(out, DIR + "alerts.xml")).contains(list("alerts", "alert", "a.A", "true", "a.B", "false")));
        assertTrue(flat(entry(out, DIR + "delivery_methods.xml")).contains(list("deliveryMethods", "deliveryMethod", "d.Mail", "true", "d.Sms", "false")));
        assertTrue(flat(entry(out, DIR + "notification_configurations.xml")).contains(nc("mail", "h1", "true") + nc("sms", "h2", "false")));
        assertTrue(flat(entry(out, DIR + "alert_subscriptions.xml")).contains(sub("s1", "a.A", "max", "mail", "to") + sub("s2", "a.B", "hours", "sms", "phone")));
    }

    @Test
    public void notificationConfigurationTextSurvivesAPlatformCharsetOtherThanUtf8() throws Exception {
        // The child JVM runs with a non-UTF-8 default charset and the host holds ü and é, so the
        // round trip shows the text does not depend on the platform charset.
        jvmOptions.add("-Dfile.encoding=ISO-8859-1");
        String config = nc("mail", "Z\u00fcrich caf\u00e9", "true");
        assertEquals(output, 0, run("-importAdd", "-file", tsar("3.0.2.0", DIR + "notification_configurations.xml", "<x>" + config + "</x>").getPath()));
        assertTrue(flat(entry(export(), DIR + "notification_configurations.xml")).contains(config));
    }

    @Test
    public void importAddUpdatesKnownOnesAndImportReplaceEmptiesTheTablesFirst() throws Exception {
        // The second importAdd changes the flags of a.A and d.Mail, the host of mail and the
        // references of s1, and leaves the other items alone.
        new AlertsPlugin().importAdd(dir(TWO_OF_EACH), null);
        new AlertsPlugin().importAdd(dir(DIR + "alerts.xml", list("alerts", "alert", "a.A", "false"),
                DIR + "delivery_methods.xml", list("deliveryMethods", "deliveryMethod", "d.Mail", "false"),
                DIR + "notification_configurations.xml", "<x>" + nc("mail", "h3", "false") + "</x>",
                DIR + "alert_subscriptions.xml", "<x>" + sub("s1", "a.B", "min", "sms", "cc") + "</x>"), null);
        File out = temp.newFolder();
        new AlertsPlugin().export(out);

        assertTrue(exported(out, "alerts.xml").contains(list("alerts", "alert", "a.A", "false", "a.B", "false")));
        assertTrue(exported(out, "delivery_methods.xml").contains(list("deliveryMethods", "deliveryMethod", "d.Mail", "false", "d.Sms", "false")));
        assertTrue(exported(out, "notification_configurations.xml").contains(nc("mail", "h3", "false") + nc("sms", "h2", "false")));
        // The updated s1 now comes after s2, while updated alerts, methods and configurations keep
        // their places.
        assertTrue(exported(out, "alert_subscriptions.xml").contains(sub("s2", "a.B", "hours", "sms", "phone") + sub("s1", "a.B", "min", "sms", "cc")));

        // Replace with only alerts.xml leaves the other three tables empty, and export writes no
        // file for an empty table.
        new AlertsPlugin().importReplace(dir(DIR + "alerts.xml", list("alerts", "alert", "a.C", "true")), null);
        out = temp.newFolder();
        new AlertsPlugin().export(out);
        assertTrue(exported(out, "alerts.xml").contains(list("alerts", "alert", "a.C", "true")));
        assertNull(exported(out, "delivery_methods.xml"));
        assertNull(exported(out, "notification_configurations.xml"));
        assertNull(exported(out, "alert_subscriptions.xml"));
    }

    @Test
    public void subscriptionWithUnregisteredAlertOrConfigurationFails97019() throws Exception {
        // One subscription names an unregistered alert class, the other an unknown configuration.
        // Each fails with exit 11 and message 97019 naming s3.
        for (String subscription : new String[] { sub("s3", "a.None", "p", "mail", "q"), sub("s3", "a.A", "p", "none", "q") }) {
            assertEquals(11, run("-importReplace", "-file", tsar("3.0.2.0", DIR + "alerts.xml", list("alerts", "alert", "a.A", "true"),
                    DIR + "notification_configurations.xml", "<x>" + nc("mail", "h1", "true") + "</x>",
                    DIR + "alert_subscriptions.xml", "<x>" + subscription + "</x>").getPath()));
            assertTrue(output, output.contains("97019: The alert subscription s3 could not be imported."));
        }
    }

    @Test
    public void databaseOpenedWithCredentialsRefusesOthers() throws Exception {
        // The first run opens the database with these dba credentials, and a later run with
        // another password is refused with exit 11.
        assertEquals(0, run("-importAdd", "-file", tsar("3.0.2.0", TWO_OF_EACH).getPath(), "-dba_user", "dba", "-dba_password", "pw"));
        assertEquals(11, run("-export", "-file", new File(temp.getRoot(), "x.tsar").getPath(), "-dba_user", "dba", "-dba_password", "other"));
        assertTrue(output, output.contains("Wrong user name or password"));
    }
}
