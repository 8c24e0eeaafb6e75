/*
 * MBusParser.execute with the data parsers registered from configuration, as main() joins them:
 * each parser's records, the messages that queue nothing, and bad configuration entries.
 */
package de.draleto.MeasurementCollector;

import static de.draleto.MeasurementCollector.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class MBusParserTest {

	/**
	 * JUnit makes a new instance for each test method by default, so each test starts with an
	 * empty queue.
	 */
	final DataObjectQueue queue = new DataObjectQueue();

	/**
	 * The one entry reads name, entity and class. Messages whose metadata name is Meter go to that
	 * class, and the rows it builds carry the entity Cellar.
	 */
	MBusParser parser(String className) throws MeasurementCollectorException {
		Properties config = new Properties();
		config.setProperty("mbus.dataparser.1", "Meter,Cellar,de.draleto.MeasurementCollector." + className);
		MBusParser parser = new MBusParser(config, queue);
		parser.registerConfiguredDataParsers();
		return parser;
	}

	/**
	 * A handled message must put exactly one list on the queue. poll() returns that list, which
	 * holds the rows of that one message.
	 */
	List<ADataObject> parse(String className, String records) throws MeasurementCollectorException {
		parser(className).execute(LocalDateTime.now(), message("Meter", telegram(records)));
		assertEquals(1, queue.size());
		return queue.poll();
	}

	@Test
	void onePhaseMeterTakesRecordsZeroAndFour() throws Exception {
		assertEnergyRow(parse("FinderOnePhasePowerMeter", ONE_PHASE_RECORDS), "Cellar", "12345.0", "230.0");
	}

	@Test
	void threePhaseMeterTakesRecordsZeroAndSeventeen() throws Exception {
		// Record 0 comes first, then one filler record for each of 1 to 16, so the record appended
		// last is record 17.
		StringBuilder records = new StringBuilder("04 03 31 D4 00 00");
		for (int i = 1; i <= 16; i++) {
			records.append(String.format(" 01 2B %02X", i));
		}
		records.append(" 04 2B A0 0F 00 00");
		assertEnergyRow(parse("FinderThreePhasePowerMeter", records.toString()), "Cellar", "54321.0", "4000.0");
	}

	@Test
	void thermometerTakesRecordsFiveAndSeven() throws Exception {
		// The eight records are numbered 0 to 7. Only two rows come out, built from records 5 and
		// 7, with Hedge first and House second.
		String records = "02 5A 64 00 02 5A 65 00 02 5A 66 00 02 5A 67 00 02 5A 68 00 02 5A D7 00 02 5A 6A 00 02 5A BB 00";
		List<ADataObject> rows = parse("DraletoFourChannelThermometer", records);
		assertEquals(2, rows.size());
		assertTrue(rows.get(0).toString().startsWith("Temperature [name=Hedge"), rows.get(0).toString());
		assertTrue(rows.get(0).toString().contains("temperature=21.5"));
		assertTrue(rows.get(1).toString().startsWith("Temperature [name=House"), rows.get(1).toString());
		assertTrue(rows.get(1).toString().contains("temperature=18.7"));
	}

	@Test
	void messagesThatCannotBeHandledAreLoggedAndQueueNothing() throws Exception {
		MBusParser parser = parser("FinderOnePhasePowerMeter");
		LogCapture log = LogCapture.attach();
		LocalDateTime now = LocalDateTime.now();

		parser.execute(now, message("Stranger", telegram(ONE_PHASE_RECORDS)));
		// An unknown name is only a warning, so the error count below starts at one with the
		// malformed JSON.
		assertTrue(log.has("WARN unknown name: Stranger"));
		parser.execute(now, "not json");
		assertEquals(1, log.count("ERROR Exception when handling mbus message"));
		// A frame that is not built by telegram() and carries no data records ends in the same
		// logged exception.
		parser.execute(now, message("Meter", "10 5B 01 5C 16"));
		assertEquals(2, log.count("ERROR Exception when handling mbus message"));
		// Only four records: the one-phase meter reads record 4
		parser.execute(now, message("Meter", telegram("04 03 39 30 00 00 01 2B 01 01 2B 02 01 2B 03")));
		assertEquals(3, log.count("ERROR Exception when handling mbus message"));
		// The counts add up across the calls above, and none of the four messages put anything on
		// the queue.
		assertTrue(queue.isEmpty());
	}

	@Test
	void badDataParserEntriesThrow() {
		Properties config = new Properties();
		// The entry gives only two fields, with no entity name.
		config.setProperty("mbus.dataparser.1", "Meter,de.draleto.MeasurementCollector.FinderOnePhasePowerMeter");
		assertThrows(MeasurementCollectorException.class, () -> new MBusParser(config, queue).registerConfiguredDataParsers());
		// The class named here cannot be loaded.
		config.setProperty("mbus.dataparser.1", "Meter,Cellar,de.draleto.MeasurementCollector.NoSuchMeter");
		assertThrows(MeasurementCollectorException.class, () -> new MBusParser(config, queue).registerConfiguredDataParsers());
	}
}
