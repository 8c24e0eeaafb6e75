/*
 * Adapts an ITriggerable to a TimerTask, so a java.util.Timer calls its trigger() on each run, on
 * the timer's own thread.
 */
package de.draleto.MeasurementCollector;

import java.util.TimerTask;

/**
 * Trigger something periodically
 */
public class TriggerTimer extends TimerTask {
	private ITriggerable triggerable;

	public TriggerTimer(ITriggerable triggerable) {
		this.triggerable = triggerable;
	}

	@Override
	public void run() {
		triggerable.trigger();
	}
}
