/*
 * Builds one row for the Temperature table. The single double reading goes into a map under the
 * key temperature, which is passed to the base class along with the timestamp and name.
 */
package de.draleto.MeasurementCollector;

import java.time.LocalDateTime;
import java.util.HashMap;

/**
 * The data set for a single temperature reading
 */
public class TemperatureDataObject extends ADataObject {
    final static String TEMPERATURE_KEY = "temperature";
    final static String TABLE_NAME = "Temperature";
    
    /**
     * The data parsers pass in the value already scaled by jmbus.
     */
    public TemperatureDataObject(LocalDateTime timestamp, final String name, final double temperature) {
        super(timestamp, name);
        
        HashMap<String,Object> values = new HashMap<String,Object>();
        values.put(TEMPERATURE_KEY, temperature);
        setValues(values);
    }
    
    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
