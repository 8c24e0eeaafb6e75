/*
 * Holds what every MQTT message parser shares: the topic it subscribes to, the configuration and
 * the queue it fills. MqttReceiver keys its parser map by getTopic() and calls execute() for each
 * arriving message on that topic. The subclass pushes its results onto the shared queue, which
 * DatabaseEngine drains on its own thread.
 */
package de.draleto.MeasurementCollector;

import java.time.LocalDateTime;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base class for the various message parser for 
 * messages received.
 * The DataObjectQueue is used for handing over 
 * the parsed measurement data to the DatabaseEngine.
 */
public abstract class AMessageParser {
	/*
	 * The rootLogger is used
	 */
	protected final Logger logger = LogManager.getRootLogger();
	
	/*
	 * The topic of the mqtt messages being parsed
	 */
	private String topic;

	/*
	 * The queue of parsed data sets waiting for
	 * final processing
	 */
	protected DataObjectQueue queue;
	
	/*
	 * The configuration properties
	 */
	protected Properties config;
	
	/**
	 * Default constructor, we need a common topic for
	 * the handled messsage and the configuration Properties
	 * @param topic mqtt topic of handled messages
	 * @param config Properties from configuration properties file
	 */
	public AMessageParser(final String topic, final Properties config, final DataObjectQueue queue) {
		// getTopic() hands this value to MqttReceiver, which both subscribes with it and uses it
		// as the dispatch map key, so two parsers with the same topic replace each other there.
		this.topic = topic;
		this.config = config;
		// The same queue instance must also be given to DatabaseEngine, because that is where the
		// enqueued lists are read.
		this.queue = queue;
	}
	
	/**
	 * Provide the topic which the parser is interested in
	 * @return topic
	 */
	public String getTopic() {
		return topic;
	}
	
	/**
	 * Executes necessary parsing of the received mqtt payload
	 * and enqueue the new parsed data objects for later 
	 * processing by the DatabaseEngine
	 * @param now timestamp of the message (not when it was published, but when it was received)
	 * @param msgPayload the mqtt message payload
	 */
	abstract public void execute(LocalDateTime now, String msgPayload);

}
