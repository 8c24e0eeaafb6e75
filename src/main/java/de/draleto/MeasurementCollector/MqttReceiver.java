/*
 * Owns the Paho MqttClient. The constructor reads broker, client ID and optional credentials from
 * the configuration, and connect() opens the connection with the callback installed.
 * registerParser() stores each parser by topic and subscribes to that topic. The inner callback
 * passes each arriving message to the parser for its topic. On connection loss it calls
 * reconnect(), which retries every ten seconds and subscribes all registered topics again.
 * connect() must run before registerParser(), since subscribing uses the client it creates.
 */
package de.draleto.MeasurementCollector;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Encapsulate everything needed for receiving mqtt messages 
 * with the MqttClient
 */
public class MqttReceiver {
	/*
	 * The rootLogger is used
	 */
	protected final Logger logger = LogManager.getRootLogger();
	
	/*
	 * The property keys for the configuration
	 */
	static final String MQTT_BROKER_PROP = "mqtt.broker";
	static final String MQTT_CLIENTID_PROP = "mqtt.clientid";
	static final String MQTT_USERNAME_PROP = "mqtt.username";
	static final String MQTT_PASSWORD_PROP = "mqtt.password";
	/*
	 * The mqtt broker
	 */
	private final String broker;
	/*
	 * Our mqtt client ID
	 */
	private final String clientId;
	/*
	 * The options needed for connecting to the mqtt broker
	 */
	private final MqttConnectOptions connOpts;
	/*
	 * The mqtt client 
	 */
	private MqttClient client;
	
	/*
	 * The "parsers" map topics to a MessageParser: the HashMap provides the functionality
	 * "Give me the topic we just received a mqtt message for, I'll give
	 * you the parser which handles the message with this topic"
	 */
	private HashMap<String, AMessageParser> parsers;
	
	/*
	 * The callback called by the MqTTv3 API
	 */
	class Callback implements MqttCallbackExtended {
		/*
		 * (non-Javadoc)
		 * @see org.eclipse.paho.client.mqttv3.MqttCallback#messageArrived(java.lang.String, org.eclipse.paho.client.mqttv3.MqttMessage)
		 */
		@Override
		public void messageArrived(String topic, MqttMessage payload) {
			/*
			 * Retrieve the parser handling this topic and delegate to it
			 */
			parsers.get(topic).execute(LocalDateTime.now(), payload.toString());
		}

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.paho.client.mqttv3.MqttCallback#deliveryComplete(org.eclipse.paho.client.mqttv3.IMqttDeliveryToken)
		 */
		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {
			/*
			 * we don't care about anything here
			 */
		}

		/**
		 * Called by Paho once a connection is made; its reconnect argument is true for
		 * reconnections.
		 */
		@Override
		public void connectComplete(boolean reconnect, String serverUri) {
			logger.info("Connection established for "+serverUri);
		}

		@Override
		public void connectionLost(Throwable cause) {
			logger.error("Connection lost, cause: "+cause.toString());
			// reconnect() does not return until a connect succeeds, so this callback blocks until
			// then. Afterwards every topic in the parser map is subscribed again.
			reconnect();
		}
	}
	/*
	 * The callback handler
	 */
	private final Callback callback = new Callback();
	
	/**
	 * Without the configuration keys, the broker defaults to localhost and the client ID to a
	 * fixed name.
	 */
	public MqttReceiver(final Properties config) {
		/*
		 * Extract the configured mqtt specific properties
		 */
		broker = config.getProperty(MQTT_BROKER_PROP, "localhost");
		clientId = config.getProperty(MQTT_CLIENTID_PROP, "MeasurementCollector.MqttReceiver");
		connOpts = new MqttConnectOptions();
		String username = config.getProperty(MQTT_USERNAME_PROP);
		String password = config.getProperty(MQTT_PASSWORD_PROP);
		// Credentials are set only when both keys are present. With just one of them, the
		// connection is made without any.
		if ((username != null) && (password != null)) {
			connOpts.setUserName(username);
			connOpts.setPassword(password.toCharArray());
		}
		
		/*
		 * Initialize Mqtt parser container
		 */
        parsers = new HashMap<String, AMessageParser>();
	}
	
	/**
	 * Connect to the mqtt broker and setup our callbacks
	 * @throws MeasurementCollectorException
	 */
	public void connect() throws MeasurementCollectorException {
		/*
		 * Try to instantiate the MqttClient and connect to the broker
		 */
		try {
			// A new client is created on each connect() call. The client ID must be unique per
			// broker, since MQTT brokers allow one session per ID.
			client = new MqttClient(broker, this.clientId);
			/*
			 * Use our callback handler which is called by the MqTTv3 API
			 * for "business functions" like messageArrived()
			 */
			client.setCallback(callback);
			// The callback is set before connecting, so connectComplete and any early messages
			// already reach it.
			client.connect(connOpts);
			logger.info("Connected");
		}
		catch (MqttException e) {
			// Paho failures are wrapped, so callers see only MeasurementCollectorException.
			throw new MeasurementCollectorException("MqttReceiver.connect", e);
		}
	}

	/**
	 * In some intervals try to reconnect until we
	 * are successfully reconnected to the broker.
	 * Upon reconnect we subscribe all topics again 
	 */
	public void reconnect() {
		logger.error("reconnect called");
		// Reuses the existing client and options. The retry loop runs only when the client reports
		// itself disconnected; otherwise only a log line is written.
		if (!client.isConnected()) {
			while (true) {
				try {
					// On success, every topic currently in the parser map is subscribed again
					// before returning.
					client.connect(connOpts);
					/*
					 * Ensure we re-register to all by now configured topics
					 */
					for (String topic : parsers.keySet()) {
						client.subscribe(topic);
						logger.info("Re-Subscribed: "+topic);
					}
					logger.error("reconnecting successfully completed");
					return;
				}
				catch (MqttException e) {
					logger.error("Exception during reconnection: "+e.toString());
					try {
						// A failed attempt waits 10*1000 ms (ten seconds) before the next try. An
						// interrupt only cuts the wait short, and there is no limit on the number
						// of tries.
						Thread.sleep(10*1000l);
					}
					catch (InterruptedException e1) {
						;
					}
				}
			}
		}
		else {
			logger.error("client is still connected");
		}
	}
	
	/**
	 * The successfully connected MqttClient requires
	 * at least all parsers getting instantiated and
	 * registered via this method
	 * @param parser
	 * @throws MeasurementCollectorException
	 */
	public void registerParser(AMessageParser parser) throws MeasurementCollectorException {
		// The map entry is stored before subscribing, so a message arriving as soon as the
		// subscription is active already finds its parser. A second parser for the same topic
		// replaces the first in the map.
		try {
			/*
			 * The parser handles messages for this topic
			 */
			parsers.put(parser.getTopic(), parser); 
			/*
			 * Subscribe to the same topic on the broker
			 */
			client.subscribe(parser.getTopic());
			logger.info("Subscribed: "+parser.getTopic());
		}
		catch (MqttException e) {
			throw new MeasurementCollectorException("MqttReceiver.registerParser", e);
		}
	}
}
