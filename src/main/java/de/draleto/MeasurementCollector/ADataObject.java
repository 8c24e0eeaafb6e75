/*
 * Holds what every data object shares: the timestamp of the message it came from, the name of the
 * entity and its named values. The subclasses set the values and name their database table, and
 * toString() shows all of it, since DatabaseEngine logs each object that way.
 */
package de.draleto.MeasurementCollector;

import java.time.LocalDateTime;
import java.util.HashMap;

/**
 * Base class for the data objects which the data parsers
 * create and the DatabaseEngine processes, one object for
 * each row of a database table.
 */
public abstract class ADataObject {
	/*
	 * The timestamp of the message the values were taken from
	 */
	private LocalDateTime timestamp;

	/*
	 * The name of the entity in the database
	 */
	private String name;

	/*
	 * The values of this data object, keyed by their names
	 */
	private HashMap<String,Object> values;

	/**
	 * Default constructor, the values are set by the derived classes.
	 * @param timestamp timestamp of the message
	 * @param name name of the entity in the database
	 */
	public ADataObject(final LocalDateTime timestamp, final String name) {
		this.timestamp = timestamp;
		this.name = name;
		this.values = new HashMap<String,Object>();
	}

	/**
	 * Sets the named values of this data object
	 * @param values values keyed by their names
	 */
	protected void setValues(final HashMap<String,Object> values) {
		this.values = values;
	}

	/**
	 * Provide the name of the database table this data object belongs to
	 * @return table name
	 */
	public abstract String getTableName();

	@Override
	public String toString() {
		return getTableName() + " [name=" + name + ", timestamp=" + timestamp + ", values=" + values + "]";
	}
}
