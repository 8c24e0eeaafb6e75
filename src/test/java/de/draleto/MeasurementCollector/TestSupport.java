/*
 * Shared by the tests: M-Bus long frames (RSP_UD) built from data records, the JSON message that
 * carries them, an embedded broker, a capture of the root logger and a wait for a condition.
 */
package de.draleto.MeasurementCollector;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;

class TestSupport {

	/*
	 * One-phase meter: energy 12345 Wh (record 0), power 230 W (record 4)
	 */
	static final String ONE_PHASE_RECORDS = "04 03 39 30 00 00 01 2B 01 01 2B 02 01 2B 03 04 2B E6 00 00 00";

	/**
	 * RSP_UD long frame: C field 08, address 01, CI 72, fixed header, the records, checksum, stop.
	 */
	static String telegram(String records) {
		String[] body = ("08 01 72 78 56 34 12 2E 19 01 02 00 00 00 00 " + records).split(" ");
		int checksum = 0;
		for (String octet : body) {
			checksum += Integer.parseInt(octet, 16);
		}
		String length = String.format("%02X", body.length);
		return "68 " + length + " " + length + " 68 " + String.join(" ", body)
				+ String.format(" %02X 16", checksum & 0xff);
	}

	static String message(String name, String telegram) {
		return "{\"metadata\":{\"name\":\"" + name + "\"},\"data\":{\"telegram\":\"" + telegram + "\"}}";
	}

	/**
	 * The list holds one ElectricEnergy row with these values
	 */
	static void assertEnergyRow(List<ADataObject> rows, String name, String energy, String power) {
		assertEquals(1, rows.size());
		String row = rows.get(0).toString();
		assertTrue(row.startsWith("ElectricEnergy [name=" + name + ","), row);
		assertTrue(row.contains("energy=" + energy) && row.contains("power=" + power), row);
	}

	static Properties config(int port, String clientId) {
		Properties config = new Properties();
		config.setProperty("mqtt.broker", "tcp://localhost:" + port);
		config.setProperty("mqtt.clientid", clientId);
		config.setProperty("mbus.dataparser.1", "OnePhaseMeter,Garage,de.draleto.MeasurementCollector.FinderOnePhasePowerMeter");
		return config;
	}

	static Server startBroker(int port) throws Exception {
		Properties props = new Properties();
		props.setProperty("host", "localhost");
		props.setProperty("port", Integer.toString(port));
		props.setProperty("allow_anonymous", "true");
		props.setProperty("persistence_enabled", "false");
		props.setProperty("telemetry_enabled", "false");
		Server server = new Server();
		server.startServer(new MemoryConfig(props));
		return server;
	}

	static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
	}

	/**
	 * Keeps "LEVEL message" of every event on the root logger
	 */
	static class LogCapture extends AbstractAppender {
		final List<String> lines = new CopyOnWriteArrayList<String>();

		LogCapture() {
			// The root logger keeps one appender per name
			super("LogCapture" + System.nanoTime(), null, null, true, null);
		}

		@Override
		public void append(LogEvent event) {
			lines.add(event.getLevel() + " " + event.getMessage().getFormattedMessage());
		}

		boolean has(String text) {
			return lines.stream().anyMatch(line -> line.contains(text));
		}

		long count(String text) {
			return lines.stream().filter(line -> line.contains(text)).count();
		}

		static LogCapture attach() {
			LoggerContext context = (LoggerContext) LogManager.getContext(false);
			LogCapture capture = new LogCapture();
			capture.start();
			context.getConfiguration().getRootLogger().addAppender(capture, null, null);
			context.updateLoggers();
			return capture;
		}
	}
}
