/*
 * Handles messages on the MeterbusHub topic. The JSON payload's metadata.name picks a data parser,
 * and data.telegram, a string of hex octets, is decoded by jmbus into data records for that
 * parser. The parsers are created by reflection from configuration entries in
 * registerConfiguredDataParsers(), which must run before messages arrive. Each list they return is
 * added to the shared queue for DatabaseEngine, and any failure while handling one message is
 * logged and that message dropped.
 */
package de.draleto.MeasurementCollector;

import com.json.parsers.JSONParser;
import com.json.parsers.JsonParserFactory;

import java.lang.reflect.Constructor;
import java.time.LocalDateTime;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.openmuc.jmbus.DataRecord;
import org.openmuc.jmbus.MBusMessage;
import org.openmuc.jmbus.VariableDataStructure;

/**
 * Parses mqtt payloads and calls the registered measurement
 * (data) parser for further processing.
 */
public class MBusParser extends AMessageParser {
	/*
	 * The property key for the configuration
	 */
	final static String DATA_PARSER_PROP = "mbus.dataparser";
	/*
	 * The MQTT topic we are looking for in incoming messages
	 */
	final static String TOPIC = "IoT/Measurement/MeterbusHub";

	/*
	 * The JSON parser for handling payloads of mqtt messages
	 */
	private final JSONParser jsonParser;
	
	/*
	 * The HashMap provides the functionality
	 * "Give me the name of the entity we just received a mqtt message
	 * for, I'll give you the data parser which handles this entity"
	 */
	private HashMap<String, ADataParser> dataParsers;
	
	/**
	 * The data parser map starts empty. Until registerConfiguredDataParsers() runs, execute() only
	 * warns about unknown names.
	 */
	public MBusParser(final Properties config, final DataObjectQueue queue) {
		super(TOPIC, config, queue);
		JsonParserFactory jsonParserFactory = JsonParserFactory.getInstance();
		this.jsonParser = jsonParserFactory.newJsonParser();
		this.dataParsers = new HashMap<String, ADataParser>();
	}
	
	/**
	 * Registers the configured data parsers. The caller has to call
	 * this immediately after constructing the instance.
	 * 
	 * We support several MBusDevices which produce data into the
	 * topic "IoT/Measurement/MeterbusHub", but these are
	 * encoded identically, so we have to somehow know of the different
	 * parsing requirements of the different devices for the parsing
	 * of these data payloads. This is accomplished by configuring
	 * different parser classes which offer various parse() functions.
	 * All these functions produce a list of ADataObject, these are the
	 * input for the DatabaseEngine.
	 * The name in the message is contained as part of the payload in
	 * the tag "metadata"; the database name configured for it is
	 * handed to the data parser.
	 * 
	 * @throws MeasurementCollectorException if a configured data parser cannot be registered
	 */
	public void registerConfiguredDataParsers() throws MeasurementCollectorException {
		try {
			/*
			 * Search any configured data parsers we might have to handle
			 * and register these
			 */
			@SuppressWarnings("unchecked")
			Enumeration<String> propNames = (Enumeration<String>)config.propertyNames();
			// Properties enumeration order is unspecified. If two entries share the same name in
			// the message, whichever is seen last replaces the other in the map.
			while (propNames.hasMoreElements()) {
				String propName = propNames.nextElement();
				if (propName.startsWith(DATA_PARSER_PROP)) {
					/*
					 * We have a data parser configuration item. Format is:
					 * <nameInMsg>,<nameInDatabase>,<dataParserClassName>
					 * 
					 * with <nameInMsg> being the name of the entity in the
					 * message, <nameInDatabase> the name which we want to
					 * store in the database, and <dataParserClassName>
					 * being one of the known data parsers which handle
					 * data from this entity
					 */
					String[] parserConfigElements = config.get(propName).toString().split(",");
					// An entry such as
					// meter1,Meter,de.draleto.MeasurementCollector.FinderOnePhasePowerMeter splits
					// into three fields. Fewer fields throw ArrayIndexOutOfBoundsException and
					// extra fields are ignored. Spaces around the commas stay part of the names.
					String nameInMsg = parserConfigElements[0];
					String nameInDatabase = parserConfigElements[1];
					String dataParserClassName = parserConfigElements[2];
					
				    // The class name must be fully qualified. The class needs a public constructor
				    // taking one String and must extend ADataParser, otherwise the cast throws
				    // ClassCastException.
				    Class<?> klass = Class.forName(dataParserClassName);
				    Constructor<?> constructor = klass.getConstructor(String.class);
				    ADataParser dataParser = (ADataParser)constructor.newInstance(nameInDatabase);
					
					dataParsers.put(nameInMsg, dataParser);
					logger.info(dataParserClassName + " registered for "+nameInMsg+", "+nameInDatabase);
				}
			}
		}
		catch (Exception e) {
			// A single failing entry aborts registration of the entries not yet seen. Parsers
			// registered before it stay in the map.
			throw new MeasurementCollectorException("Exception when registering configured data parsers", e);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see de.draleto.MeasurementCollector.AMessageParser#execute(java.time.LocalDateTime, java.lang.String)
	 * 
	 * Handles the specifics of the received MBus data payloads and
	 * enqueue the parsed items for later processing by DatabaseEngine
	 */
	@Override
	public void execute(LocalDateTime now, String msgPayload) {
		// The payload must look like {"metadata":{"name":...},"data":{"telegram":"..."}}. A
		// missing key yields a NullPointerException, which ends up in the catch below.
		try {
			/*
			 * We handle payload as Map
			 */
			Map<?,?> payloadMap = jsonParser.parseJson(msgPayload);
			
			/*
			 * The devices are differentiated by the payload tag "metadata{"name":...}.
			 * The name selects the registered data parser.
			 */
			String name = (String) ((Map<?,?>)payloadMap.get("metadata")).get("name");
			/*
			 * Further decoding of the payload: the telegram consists of
			 * space separated hex octets
			 */
			String mbusMsgTxt = (String)((Map<?,?>)payloadMap.get("data")).get("telegram");
			// Octets must be separated by exactly one space: "68 0A" gives two tokens, parsed as
			// hex 104 and 10. A doubled space makes an empty token and a NumberFormatException.
			String[] octetsTxt = mbusMsgTxt.split(" ");
			byte[] octets = new byte[octetsTxt.length];
			for (int i = 0; i < octetsTxt.length; i++) {
				 // The mask and cast keep only the low eight bits, so FF (255) becomes the byte
				 // -1.
				 octets[i] = (byte)(Integer.parseInt(octetsTxt[i], 16) & 0xff);
			}
	
			/*
			 * Turn the payload into a jMBUS MBusMessage
			 */
			MBusMessage mbusMsg = MBusMessage.decode(octets, octets.length);
			/*
			 * Additional decoding into the list of jMBUS DataRecords
			 */
			VariableDataStructure variableDataStructure = mbusMsg.getVariableDataResponse();
			// The variable data structure is decoded in this separate step, before its data
			// records are read.
			variableDataStructure.decode();
			List<DataRecord> dataRecords = variableDataStructure.getDataRecords();
	
			/*
			 * Now we can invoke the registered parser (if any!) for handling the
			 * given data records. The mapping is done via the name assigned to
			 * the (supposed to be) MBUS device producing the message data payload. 
			 */
			if (dataParsers.containsKey(name)) {
				// The parser's whole list is queued as one element, so DatabaseEngine handles it
				// as a unit. A parser that throws leaves nothing on the queue.
				List<ADataObject> measurementItems = dataParsers.get(name).parse(now, dataRecords);
				/*
				 * We parsed the data records into data objects which can be later
				 * processed.
				 */
				queue.add(measurementItems);
			}
			else {
				// Telegrams from names not in the map are still fully decoded, then dropped with a
				// warning.
				logger.warn("unknown name: "+name);
			}
		}
		catch (Exception e) {
			// Only the exception's toString is logged, without a stack trace. execute() never
			// rethrows, so the exception does not reach MqttReceiver's callback.
			logger.error("Exception when handling mbus message: "+e);
		}
	}
}
