package de.draleto.MeasurementCollector;

/**
 *	Interface for ability to trigger some process(ing) 
 */
public interface ITriggerable {

	/**
	 * Process some event, something new happened
	 */
	abstract void trigger();
}
