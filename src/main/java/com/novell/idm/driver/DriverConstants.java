/*
 * Holds the driver's shared string constants in one package-private class, so only code in
 * com.novell.idm.driver can read them. They fall into three groups: identity strings for the
 * product and tracing, lookup keys for method-name and cache settings, and default values. Every
 * DEFAULT_ constant shares its suffix with one key constant, such as DRIVER_SHUTDOWN_METHOD and
 * DEFAULT_DRIVER_SHUTDOWN_METHOD.
 */
package com.novell.idm.driver;

/**
 * <p>DriverConstants contains useful constants for the driver.</p>
 * 
 */
class DriverConstants
{
    //*****************************************************************
    // Public Constants
    //*****************************************************************

    static final String PRODUCT_NAME = "ComposerDriverShim";
    static final String COMPANY_NAME = "Example Vendor";
    static final String TRACE_ID = "ComposerDriverShim";
    static final String BUILD_DATE = "15Sep2004 17:31";
    static final String VERSION = "Not Officially Released";

    /**
     * These values are names to look up, not settings in themselves; each key from
     * DRIVER_INIT_METHOD down has a same-suffix DEFAULT_ value below.
     */
    static final String COMPOSER_CONTEXT = "ComposerContext";
    static final String DRIVER_INIT_METHOD = "ComposerServiceDriverInitMethodName";
    static final String DRIVER_GET_SCHEMA_METHOD = "ComposerServiceDriverGetSchemaMethodName";
    static final String DRIVER_SHUTDOWN_METHOD = "ComposerServiceDriverShutdownMethodName";
    static final String DRIVER_CACHE_PATH = "ComposerDriverCachePath";
    static final String DRIVER_CACHE_POLICY_MAX = "ComposerDriverCachePolicyMax";
    static final String PUBLISHER_INIT_METHOD = "ComposerServicePublisherInitMethodName";
    static final String PUBLISHER_GET_EVENTS_METHOD = "ComposerServicePublisherGetEventsMethodName";
    static final String SUBSCRIBER_INIT_METHOD = "ComposerServiceSubscriberInitMethodName";
    static final String SUBSCRIBER_EXECUTE_METHOD = "ComposerServiceSubscriberExecuteMethodName";

    static final String DEFAULT_DRIVER_INIT_METHOD = "Initialize";
    static final String DEFAULT_DRIVER_GET_SCHEMA_METHOD = "GetSchema";
    static final String DEFAULT_DRIVER_SHUTDOWN_METHOD = "Shutdown";
    static final String DEFAULT_PUBLISHER_INIT_METHOD = "InitializePublisher";
    static final String DEFAULT_PUBLISHER_GET_EVENTS_METHOD = "GetEvents";
    static final String DEFAULT_SUBSCRIBER_INIT_METHOD = "InitializeSubscriber";
    static final String DEFAULT_SUBSCRIBER_EXECUTE_METHOD = "Execute";
    
    /**
     * A cache path of "." names the current working directory, and the cache maximum is kept as
     * the text "100", so any code needing a number must parse it.
     */
    static final String DEFAULT_DRIVER_CACHE_PATH = ".";
    static final String DEFAULT_DRIVER_CACHE_POLICY_MAX = "100";

    static final String EMPTY_STRING = "";
}
