/*
 * Runs a consumer thread that sleeps until TriggerTimer fires every 60 seconds, then drains every
 * list of data objects the parsers have put on the shared queue. Callers must call init() to start
 * the timer and start() for the thread. trigger() and run() share triggerFlag under this object's
 * monitor. Because run() holds the monitor except while waiting, trigger() only gets in while
 * run() waits, and the flag keeps a notify from being missed if it comes before the first wait.
 */
package de.draleto.MeasurementCollector;

import java.util.List;
import java.util.Properties;
import java.util.Timer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The engine which fetches newly received/extracted 
 * data objects from the queue and processes them
 */
public class DatabaseEngine extends Thread implements ITriggerable {
	/*
	 * The rootLogger is used
	 */
	protected final Logger logger = LogManager.getRootLogger();
	
	private Properties config;
	private DataObjectQueue queue;
	/**
	 * Set by requestShutdown(). run() only checks it at the top of each outer loop pass, that is,
	 * after a trigger has been handled.
	 */
	private boolean stop;
	/*
	 * The triggerFlag is necessary to de-couple the trigger() and the run().
	 */
	private boolean triggerFlag;

	/*
	 * The timer is used for periodically running the database engine, every 60 seconds
	 */
	private Timer timer;
	
	/**
	 * Default constructor
	 * @param config
	 * @param queue
	 */
	public DatabaseEngine(final Properties config, final DataObjectQueue queue) {
		super("MeasurementCollector.DatabaseEngine");
		this.config = config;
		this.queue = queue;
		this.stop = false;
		this.triggerFlag = false;
	}

	/**
	 * Request the thread to stop and wait until it has terminated
	 */
	public void requestShutdown() {
		logger.info("Shutdown of database engine requested");
		// Setting the flag does not wake the waiting thread. The join() below returns only once
		// run() has finished the pass for the next trigger and seen the flag.
		stop = true;

		try {
			this.join();
			if (timer != null) {
				timer.cancel();
			}
			logger.info("Database engine is down");
		}
		catch (InterruptedException e) {
			logger.error("Waiting for shutdown of database engine interrupted");
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see de.draleto.MeasurementCollector.ITriggerable#trigger()
	 * Triggers periodically (by some timer) the DatabaseEngine
	 * thread for processing newly arrived data
	 */
	@Override
	synchronized public void trigger() {
		logger.debug("DatabaseEngine triggered");
		triggerFlag = true;
		// Wakes the run() thread blocked in wait(). It is allowed here only because the
		// synchronized method holds this object's monitor.
		this.notify();
	}
	
	/**
	 * We need some initialization aside of the constructor.
	 * Scheduling our trigger timer is to be done here
	 */
	public void init() {
		timer = new Timer("DatabaseEngineTrigger");
		// The first trigger fires with no delay, then every 60000 ms (60 seconds). A Timer made
		// this way runs on a non-daemon thread, which keeps the JVM alive until requestShutdown()
		// cancels it.
		timer.schedule(new TriggerTimer(this), 0l, 60000l);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * We are synchronized for the wait call
	 * in the inner while loop 
	 * 
	 * @see java.lang.Thread#run()
	 */
	@Override
	synchronized public void run() {
		while (!stop) {
			logger.debug("DatabaseEngine is about to wait");
			/*
			 * Wait until we receive a trigger. wait() is only called
			 * if we haven't been triggered already before.
			 */
			while (!triggerFlag) {
				try {
					this.wait();
				}
				catch (InterruptedException e) {
					/*
					 * Covered by while (!triggerFlag) -loop
					 */
					;
				}
			}
			/*
			 * Reset immediately
			 */
			triggerFlag = false;
			/*
			 * New objects arrived: take them from the queue and
			 * handle each of these.
			 */
			logger.debug("DatabaseEngine has received trigger");
			try {
				List<ADataObject> adol;
				/*
				 * Read unprocessed data objects and remove them
				 * from the queue once handled
				 */
				while ((adol = queue.peek()) != null) {
					for (ADataObject ado : adol) {
						/*
						 * TODO - actually do processing for "ado" here
						 */
						logger.debug(ado);
					}
					queue.remove(adol);
				}
			}
			catch (Exception e) {
				// An exception ends the current drain but not the thread. The list being handled
				// was not removed yet, so it and the rest of the queue are tried again on the next
				// trigger.
				logger.error("Exception in outer database engine loop", e);
			}
		}
	}
}
