/*
 * Defines the contract for turning decoded M-Bus data records into data objects. MBusParser builds
 * each subclass by reflection with a single String, the database name, which is stored here. Each
 * parse method picks its records by their position in the list.
 */
package de.draleto.MeasurementCollector;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.openmuc.jmbus.DataRecord;

/**
 * Base class for the various DataParser. These parser scan the
 * previously jmbus-decoded contents of the MBus message and
 * create the data objects for the respective database
 * tables.
 */
public abstract class ADataParser {
	/*
	 * The rootLogger is used
	 */
	protected final Logger logger = LogManager.getRootLogger();

	/*
	 * The name of the entity, this is typically a physical
	 * device in the house (speaking for humans), but this
	 * is just the name which is used for data base keys. 
	 */
	protected String name;

	/**
	 * Default constructor. The name must be provided, other
	 * needed data is coded in the derived classes.
	 * @param name
	 */
	public ADataParser(final String name) {
		// The power meter parsers pass this name to the data objects they create. It comes from
		// the second field of the configuration entry, not from the message.
		this.name = name;
	}

	/**
	 * Turns the decoded data records into data objects
	 * @param now timestamp of the message
	 * @param dataRecords decoded jmbus data records
	 * @return the data objects created from the records
	 */
	public abstract List<ADataObject> parse( LocalDateTime now,
                                             List<DataRecord> dataRecords);

}
