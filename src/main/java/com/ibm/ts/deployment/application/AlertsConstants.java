/*
 * Holds string constants whose values are XML-style names for alerts, delivery methods,
 * notification configurations, subscriptions and their parameters.
 */
package com.ibm.ts.deployment.application;

public class AlertsConstants
{
    // alert tags
    public static final String alertsTag = "alerts";
    public static final String dmsTag = "deliveryMethods";
    public static final String notifConfigsTag = "notificationConfigurations";
    public static final String subscriptionsTag = "subscriptions";
    
    /**
     * Singular forms of the four plural names above, one for each listed item.
     */
    public static final String alertTag = "alert";
    public static final String dmTag = "deliveryMethod";
    public static final String notifConfigTag = "notificationConfiguration";
    public static final String subscriptionTag = "subscription";
    
    public static final String nameTag = "name";
    public static final String classTag = "class";
    public static final String descTag = "description";
    public static final String enableTag = "isEnabled";
    
    /**
     * The same plural and singular pairing, used for parameters.
     */
    public static final String parametersTag = "parameters";
    public static final String parameterTag = "parameter";
    public static final String valueTag = "value";
    public static final String typeTag = "type";
    
    /**
     * The values are plain lowercase names, so they match only the exact spelling.
     */
    public static final String dateTag = "date";
    public static final String subscriberTag = "subscriber";
}
