/*
 * Maps a one-phase meter's decoded records to a single energy object under the configured database
 * name. Record 0 becomes the energy value and record 4 the power value, both as scaled by jmbus.
 */
package de.draleto.MeasurementCollector;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.openmuc.jmbus.DataRecord;

/**
 * Data parser for a one phase power meter
 */
public class FinderOnePhasePowerMeter extends ADataParser {

	/**
	 * @param name name of the entity in the database
	 */
	public FinderOnePhasePowerMeter(String name) {
		super(name);
	}
	
    @Override
    public List<ADataObject> parse(LocalDateTime timestamp, List<DataRecord> dataRecords) {
    	/*
    	 * We have a single DataObject, parse its values.
    	 */
    	List<ADataObject> list = new ArrayList<ADataObject>();
    	
        // A telegram with fewer than five records makes get(4) throw IndexOutOfBoundsException.
        // MBusParser.execute catches and logs it, so nothing is queued for that message.
        ElectricEnergyDataObject tdo = new ElectricEnergyDataObject(timestamp, name,
        														   dataRecords.get(0).getScaledDataValue(),
        														   dataRecords.get(4).getScaledDataValue());
        list.add(tdo);
        
        return list;
    }
}
