/*
 * The DatabaseEngine drains the queue on a trigger and stops after the trigger that follows a
 * shutdown request, which also cancels the trigger timer.
 */
package de.draleto.MeasurementCollector;

import static de.draleto.MeasurementCollector.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DatabaseEngineTest {

	@Test
	void triggerDrainsTheQueueAndShutdownEndsAfterTheNextTriggerAndStopsTheTimer() throws Exception {
		LocalDateTime now = LocalDateTime.now();
		DataObjectQueue queue = new DataObjectQueue();
		queue.add(List.of(new ElectricEnergyDataObject(now, "Garage", 1.0, 2.0)));
		queue.add(List.of(new TemperatureDataObject(now, "Hedge", 3.5), new TemperatureDataObject(now, "House", 4.5)));
		LogCapture log = LogCapture.attach();
		DatabaseEngine engine = new DatabaseEngine(new Properties(), queue);
		// The threads are noted before init() so that the timer thread it starts can be told apart
		// from any older thread with the same name in this JVM.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		engine.init();
		// If init() started no new thread with this name, get() throws and the test fails here.
		Thread timer = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().equals("DatabaseEngineTrigger") && !before.contains(t)).findFirst().get();
		engine.start();

		engine.trigger();
		// The queue is drained on the engine's own thread. waitFor() returns at the timeout
		// without failing, so the assertion below decides.
		waitFor(queue::isEmpty, 5000);
		assertTrue(queue.isEmpty());
		assertTrue(log.has("ElectricEnergy [name=Garage"));
		assertTrue(log.has("Temperature [name=Hedge"));
		assertTrue(log.has("Temperature [name=House"));

		// requestShutdown() runs on its own thread so that this thread stays free to fire the
		// trigger the engine needs before it ends.
		Thread shutdown = new Thread(engine::requestShutdown);
		shutdown.start();
		shutdown.join(500);
		// Half a second with no trigger must leave the engine running.
		assertTrue(engine.isAlive(), "stops only after the next trigger");
		engine.trigger();
		shutdown.join(5000);
		// The join waits on the shutdown thread, so the engine itself is checked here.
		assertFalse(engine.isAlive());
		// Cancelling the timer can end its thread a little later, so the test waits for that too.
		waitFor(() -> !timer.isAlive(), 5000);
		assertFalse(timer.isAlive(), "shutdown cancels the trigger timer");
	}
}
