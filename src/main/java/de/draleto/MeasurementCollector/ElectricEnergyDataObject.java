/*
 * Builds one row for the ElectricEnergy table. The energy and power values are stored in a map
 * under the keys energy and power, and the map is handed to the base class with the timestamp and
 * name.
 */
package de.draleto.MeasurementCollector;

import java.time.LocalDateTime;
import java.util.HashMap;

/**
 * The data set for a single electric energy reading
 */
public class ElectricEnergyDataObject extends ADataObject {
    final static String ENERGY_KEY = "energy";
    final static String POWER_KEY  = "power";
    
    /**
     * Returned by getTableName(). Within that table, the keys above name the two values.
     */
    final static String TABLE_NAME = "ElectricEnergy";
    
    public ElectricEnergyDataObject(LocalDateTime timestamp, String name,
                                    final double energy, final double power) {
        super(timestamp, name);
        
        HashMap<String,Object> values = new HashMap<String,Object>();
        values.put(ENERGY_KEY, energy);
        values.put(POWER_KEY, power);
        setValues(values);
    }
    
    @Override
    public String getTableName() {
        return TABLE_NAME;
    }    
}
