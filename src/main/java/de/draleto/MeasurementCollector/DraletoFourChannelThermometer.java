/*
 * Turns one thermometer telegram into two temperature objects. Record 5 becomes the reading named
 * Hedge and record 7 the reading named House.
 */
package de.draleto.MeasurementCollector;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.openmuc.jmbus.DataRecord;

/**
 * Parses MBusMessage and creates data generic data sets
 * to be stored into the database
 */
public class DraletoFourChannelThermometer extends ADataParser {

	public DraletoFourChannelThermometer(String name) {
		super(name);
	}

    @Override
    public List<ADataObject> parse(LocalDateTime timestamp, List<DataRecord> dataRecords) {
    	/*
    	 * We have two interesting DataObjects.
    	 */
    	List<ADataObject> list = new ArrayList<ADataObject>();
    	
        // Both rows get fixed names, so each telegram adds two Temperature rows. With fewer than
        // eight records one of the get calls throws, and neither row is queued.
        TemperatureDataObject tdo = new TemperatureDataObject(timestamp, "Hedge", dataRecords.get(5).getScaledDataValue());
        list.add(tdo);
        
        tdo = new TemperatureDataObject(timestamp, "House", dataRecords.get(7).getScaledDataValue());
        list.add(tdo);
        
        return list;
    }
}
