package com.ibm.rfidic.utils.db;

/**
 * Stand-in for the server's table constants: the ALERTS tables that the deployment writes.
 */
public class DBConstants {

    public static final RFIDICTableMetaData Table_alert =
            new RFIDICTableMetaData("ALERTS.alert", "classname", "enabled");
    public static final RFIDICTableMetaData Table_delivery_method =
            new RFIDICTableMetaData("ALERTS.delivery_method", "classname", "enabled");
    public static final RFIDICTableMetaData Table_notification_configuration =
            new RFIDICTableMetaData("ALERTS.notification_configuration", "content", "enabled");
    public static final RFIDICTableMetaData Table_subscription =
            new RFIDICTableMetaData("ALERTS.subscription", "name", "description", "subscriber", "alert_id",
                    "notification_configuration_id", "enabled", "change_date");
    public static final RFIDICTableMetaData Table_alert_parameter_values =
            new RFIDICTableMetaData("ALERTS.alert_parameter_values", "subscription_id", "name", "value");
    public static final RFIDICTableMetaData Table_notif_config_parameter_values =
            new RFIDICTableMetaData("ALERTS.notif_config_parameter_values", "subscription_id", "name", "value");
}
