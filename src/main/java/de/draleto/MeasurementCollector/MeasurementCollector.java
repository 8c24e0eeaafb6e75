/*
 * Starts the collector in a fixed order. It loads the properties file from the classpath and
 * connects to the MQTT broker. Then it creates the shared queue, registers the data parsers and
 * subscribes the MBus parser, and finally starts the database engine with its timer. main()
 * returns after that, and the non-daemon timer and engine threads keep the process running.
 */
package de.draleto.MeasurementCollector;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Entry point: wires up mqtt receiver, parsers and database engine
 */
public class MeasurementCollector {
	
	/*
	 * The configuration is in this file
	 */
	final static String PROPS_FILENAME = "measurementCollector.props";
	/*
	 * The rootLogger is used
	 */
	final static Logger logger = LogManager.getRootLogger();
	
	public static void main(String[] args) throws Exception {
		
		/*
		 * Command line arguments are not used
		 */
		logger.info("MeasurementCollector starting");
				
		/*
		 * Configuration is done via properties file
		 */
		Properties config = new Properties();
		// getResourceAsStream returns null when the file is not on the classpath. Properties.load
		// then throws, so startup fails before any connection is made.
		config.load(MeasurementCollector.class.getClassLoader().getResourceAsStream(PROPS_FILENAME));	
		logger.debug("Configuration loaded");

		/*
		 * The MqttReceiver is our connection to the mqtt broker,
		 * which delivers the capability to receive interesting messages
		 */
		MqttReceiver mqttReceiver = new MqttReceiver(config);
		mqttReceiver.connect();
		logger.debug("MqttReceiver started");
		
		/*
		 * The queue used for communication between MBusParser
		 * and DatabaseEngine
		 */
		DataObjectQueue queue = new DataObjectQueue();
		logger.debug("Queue instantiated");

		/*
		 * The mqtt message parsers get registered at the mqtt receiver
		 */
		MBusParser mbusParser = new MBusParser(config, queue);
		/*
		 * The data parsers depend on the source device, which
		 * is unknown here. So we configure them.
		 */
		mbusParser.registerConfiguredDataParsers();
		// Registration subscribes on the broker, so it must come after connect(). The data parsers
		// are registered first so that no telegram is handled before its data parser exists.
		mqttReceiver.registerParser(mbusParser);
		logger.debug("MBusParser started");
		
		/*
		 * The engine which processes the parsed data objects
		 * from the queue.
		 */
		DatabaseEngine databaseEngine = new DatabaseEngine(config, queue);
		// init() schedules the first trigger with no delay, so it may fire before start().
		// triggerFlag keeps it until run() checks it.
		databaseEngine.init();
		databaseEngine.start();
		logger.debug("DatabaseEngine started");
	}
}
