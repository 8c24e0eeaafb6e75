/*
 * Checked exception that wraps setup failures from MQTT and data parser registration, keeping the
 * cause.
 */
package de.draleto.MeasurementCollector;

public class MeasurementCollectorException extends Exception {

	public MeasurementCollectorException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
