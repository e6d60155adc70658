/*
 * Blocks user input while non-system jobs run and disables the component while high-priority ones
 * run, driven by Core job change notifications. aboutToRun and done update two synchronized
 * counters. The first active job registers this object as a toolkit-wide AWT listener and the last
 * one removes it. The first high-priority job disables the component and the last one re-enables
 * it. While registered, eventDispatched consumes any input event whose source is a
 * SuppressedComponent.
 */
package app.table;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.Objects;

import net.astah.jomt.jutil.EventQueueUtil;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filters user interface events in an AWT container while a Core job runs.
 *
 * @see IJobChangeListener
 * @see AWTEventListener
 */
public class FocusEventFilter extends JobChangeAdapter implements AWTEventListener {

	private static final Logger logger = LoggerFactory.getLogger(FocusEventFilter.class);

	/**
	 * Selects keyboard, mouse button, motion, wheel and input method events; focus and window
	 * events are not delivered to this listener.
	 */
	private static final long eventMask = AWTEvent.KEY_EVENT_MASK
			| AWTEvent.MOUSE_EVENT_MASK
			| AWTEvent.MOUSE_MOTION_EVENT_MASK
			| AWTEvent.INPUT_METHOD_EVENT_MASK
			| AWTEvent.MOUSE_WHEEL_EVENT_MASK;

	private final Component component;

	/**
	 * Counts non-system jobs between aboutToRun and done; highPriorityJobCount counts the subset
	 * at INTERACTIVE priority or above.
	 */
	private int activeJobCount;
	private int highPriorityJobCount;
	/**
	 * True only while this filter is the one that disabled the component, so a component disabled
	 * elsewhere is never re-enabled here.
	 */
	private boolean componentDisabledByJob;

	/**
	 * 指定されたコンポーネントのイベントフィルタを生成します。
	 *
	 * @param component ジョブ実行中にイベントを抑制するコンポーネント
	 */
	public FocusEventFilter(Component component) {

		this.component = Objects.requireNonNull(component, "component");
	}

	// EventListener
	@Override
	public void eventDispatched(AWTEvent event) {

		// InputMethodEvent is selected by the mask but is not an InputEvent, so it arrives here
		// and is never consumed.
		if (!(event instanceof InputEvent)) {
			//不要
		} else {
			InputEvent inputEvent = (InputEvent) event;
			if (isSuppressed(inputEvent)) {
				logger.trace("Suppressed event: {}", event);
				inputEvent.consume();
			} else {
				logger.trace("Dispatching event: {}", event);
			}
		}
	}

	@Override
	public void aboutToRun(IJobChangeEvent event) {

		Job job = event.getJob();
		// System jobs are skipped both here and in done, which keeps starts and finishes balanced
		// in the counters.
		if (!job.isSystem()) {
			jobStarted(job);
		}
	}

	@Override
	public void done(IJobChangeEvent event) {

		Job job = event.getJob();
		if (!job.isSystem()) {
			jobFinished(job);
		}
	}

	// Internal
	protected synchronized void jobStarted(Job job) {

		++activeJobCount;
		// Only the 0-to-1 transition registers the listener: with three overlapping jobs it is
		// added once and removed when the third finishes.
		if (activeJobCount == 1) {
			setEventFilter(true);
		}

		if (isHighPriority(job)) {
			++highPriorityJobCount;
			if (highPriorityJobCount == 1) {
				setComponentBusy(true);
			}
		}
	}

	protected synchronized void jobFinished(Job job) {

		// A done without a matching aboutToRun leaves the count at zero instead of making it
		// negative.
		if (activeJobCount > 0) {
			--activeJobCount;
			if (activeJobCount == 0) {
				setEventFilter(false);
			}
		}

		if (isHighPriority(job) && highPriorityJobCount > 0) {
			--highPriorityJobCount;
			if (highPriorityJobCount == 0) {
				setComponentBusy(false);
			}
		}
	}

	/**
	 * Adds or removes an event filter that suppresses user interface events.
	 *
	 * @param enable {@code true} to apply the event filter,
	 *               {@code false} to remove the event filter.
	 */
	private void setEventFilter(final boolean enable) {

		try {
			// The listener change runs on the event thread, and the calling job thread blocks
			// until it has been applied.
			EventQueueUtil.invokeAndWait(() -> {
			    final Toolkit defaultToolkit = Toolkit.getDefaultToolkit();

			    if (enable) {
			      defaultToolkit.addAWTEventListener(FocusEventFilter.this, eventMask);
			    } else {
			      defaultToolkit.removeAWTEventListener(FocusEventFilter.this);
			    }
			});
		} catch (InterruptedException e) {
			logger.debug("Interrupted");
			// Restores the interrupt flag that the blocking wait cleared.
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException e) {
			logger.error("Failed to apply event filter", e.getTargetException());
		}
	}

	/**
	 * ジョブが実行中の場合にコンポーネントを無効にします。
	 * 高優先度のジョブが実行中である場合のみ使用されます。
	 *
	 * @see Job#getPriority()
	 */
	private void setComponentBusy(final boolean busy) {

		try {
			EventQueueUtil.invokeAndWait(() -> {
				// Disables only a currently enabled component that this filter has not already
				// disabled, and re-enables only one it disabled itself. Example: if the component
				// is already disabled when a high-priority job starts, nothing changes and the
				// job's end leaves it disabled.
				if (componentDisabledByJob != busy && (!busy || component.isEnabled())) {
					component.setEnabled(!busy);
					// Reads the state back rather than assuming setEnabled took effect.
					componentDisabledByJob = !component.isEnabled();
				}
			});
		} catch (InterruptedException e) {
			logger.debug("Interrupted");
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException e) {
			logger.error("Failed to apply component status", e.getTargetException());
		}
	}

	private boolean isSuppressed(InputEvent event) {

		// The source component's type is the only test; the job state matters only through whether
		// the listener is registered.
		return event.getComponent() instanceof SuppressedComponent;
	}

	private boolean isHighPriority(Job job) {

		// Lower priority values mean higher priority, and Job.INTERACTIVE is the highest.
		return job.getPriority() <= Job.INTERACTIVE;
	}
}
