package de.draleto.MeasurementCollector;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Just a convenience derived class from ConcurrentLinkedQueue
 * for List<ADataObject>
 */
public class DataObjectQueue extends ConcurrentLinkedQueue<List<ADataObject>> {
}
