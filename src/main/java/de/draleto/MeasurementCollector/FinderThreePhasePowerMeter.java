/*
 * Like the one-phase parser, but takes the power value from record 17. Record 0 gives energy, and
 * the result is a one-element list under the configured database name.
 */
package de.draleto.MeasurementCollector;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.openmuc.jmbus.DataRecord;

/**
 * Data parser for a three phase power meter
 */
public class FinderThreePhasePowerMeter extends ADataParser {

	/**
	 * @param name name of the entity in the database
	 */
	public FinderThreePhasePowerMeter(final String name) {
		super(name);
	}
	
    @Override
    public List<ADataObject> parse(LocalDateTime timestamp, List<DataRecord> dataRecords) {
    	/* 
    	 * We have a single DataObject, parse its values.
    	 */
    	List<ADataObject> list = new ArrayList<ADataObject>();
    	
        // Needs at least 18 records. A shorter list throws at get(17), and MBusParser.execute logs
        // it without queuing anything.
        ElectricEnergyDataObject tdo = new ElectricEnergyDataObject(timestamp, name,
        														   dataRecords.get(0).getScaledDataValue(),
        														   dataRecords.get(17).getScaledDataValue());
        list.add(tdo);
        
        return list;
    }
    
}
