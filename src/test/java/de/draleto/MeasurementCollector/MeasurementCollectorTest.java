/*
 * Start, receive and reconnect against an embedded broker: main() with the shipped configuration,
 * a message published on the MeterbusHub topic, and a broker that goes away and comes back.
 */
package de.draleto.MeasurementCollector;

import static de.draleto.MeasurementCollector.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import io.moquette.broker.Server;

class MeasurementCollectorTest {

	/**
	 * main() gets no arguments, so its configuration must connect to the broker started on this
	 * port, or it will not log Connected.
	 */
	static final int PORT = 1883;
	/**
	 * The reconnect test stops its broker. A second port keeps the shared broker and the client
	 * from main() untouched.
	 */
	static final int RECONNECT_PORT = 1884;

	@BeforeAll
	static void startBroker() throws Exception {
		// Stays up for the whole run, since the client started by main() keeps its connection
		TestSupport.startBroker(PORT);
	}

	static void publish(int port, String payload) throws Exception {
		// The publisher connects and disconnects on each call. QoS 1 with no retained flag reaches
		// only the clients subscribed at that moment, so each test connects its receiver first.
		MqttClient publisher = new MqttClient("tcp://localhost:" + port, "MeterbusHub", new MemoryPersistence());
		publisher.connect();
		publisher.publish(MBusParser.TOPIC, payload.getBytes(), 1, false);
		publisher.disconnect();
		publisher.close();
	}

	/**
	 * Joins MqttReceiver and MBusParser as main() does
	 */
	static void connectReceiver(int port, String clientId, DataObjectQueue queue) throws Exception {
		// Each call to config() builds a new Properties, with the same entries for receiver and
		// parser.
		MqttReceiver receiver = new MqttReceiver(config(port, clientId));
		receiver.connect();
		MBusParser parser = new MBusParser(config(port, clientId), queue);
		parser.registerConfiguredDataParsers();
		receiver.registerParser(parser);
	}

	@Test
	void mainConnectsRegistersSubscribesAndStartsTheEngine() throws Exception {
		LogCapture log = LogCapture.attach();
		MeasurementCollector.main(new String[0]);
		// waitFor() does not fail on timeout, so the assertions below check the log.
		waitFor(() -> log.has("DatabaseEngine has received trigger"), 5000);
		assertTrue(log.has("Connected"));
		// The capture sees only events logged after it was attached, so these three registrations
		// come from main().
		assertEquals(3, log.count(" registered for "));
		assertTrue(log.has("FinderOnePhasePowerMeter registered for OnePhaseMeter, Garage"));
		assertTrue(log.has("Subscribed: IoT/Measurement/MeterbusHub"));
		assertTrue(log.has("DatabaseEngine has received trigger"));
	}

	@Test
	void publishedTelegramLandsOnTheQueue() throws Exception {
		DataObjectQueue queue = new DataObjectQueue();
		// Each test uses its own client id, since an MQTT broker drops an older connection with
		// the same id.
		connectReceiver(PORT, "MeasurementCollector-Receive", queue);

		publish(PORT, message("OnePhaseMeter", telegram(ONE_PHASE_RECORDS)));
		waitFor(() -> !queue.isEmpty(), 5000);
		assertEnergyRow(queue.poll(), "Garage", "12345.0", "230.0");
	}

	@Test
	void receiverReconnectsAndSubscribesAgain() throws Exception {
		Server broker = TestSupport.startBroker(RECONNECT_PORT);
		DataObjectQueue queue = new DataObjectQueue();
		connectReceiver(RECONNECT_PORT, "MeasurementCollector-Reconnect", queue);
		// The capture is attached after connecting, so it holds only the lines from losing the
		// connection and reconnecting.
		LogCapture log = LogCapture.attach();

		broker.stopServer();
		waitFor(() -> log.has("reconnect called"), 5000);
		assertTrue(log.has("Connection lost"));
		// A new broker starts on the same port. The longer wait below leaves time for the client's
		// reconnect attempts.
		TestSupport.startBroker(RECONNECT_PORT);
		waitFor(() -> log.has("Re-Subscribed: IoT/Measurement/MeterbusHub"), 20000);
		assertTrue(log.has("reconnecting successfully completed"));

		publish(RECONNECT_PORT, message("OnePhaseMeter", telegram(ONE_PHASE_RECORDS)));
		waitFor(() -> !queue.isEmpty(), 5000);
		// Exactly one list shows that after subscribing again the message was handled only once.
		assertEquals(1, queue.size());
	}
}
