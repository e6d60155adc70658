/*
 * Runs real jobs on the global job manager to check three things: that FocusEventFilter holds back
 * or disables input on a SuppressedTable, that ProgressProviderImpl shows, updates and closes
 * progress dialogs and handles cancelling, and that its domain monitor yields to a waiting
 * transaction. Each job comes from start, which blocks until the job's work is done and then keeps
 * the job running until finish or tearDown counts down the release latch. Filter and provider are
 * set on the shared job manager, so tearDown removes them to keep tests apart.
 */
package app.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.eclipse.core.runtime.AssertionFailedException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.transaction.impl.SimpleEditingDomain;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import app.example.TableExample.SuppressedTable;

/**
 * The input filter and the progress dialogs, with real jobs of the job manager.
 */
class JobsTest {

	/**
	 * Work that may throw, so tests can pass monitor calls and Thread.sleep as lambdas.
	 */
	interface Work {
		void run(IProgressMonitor monitor) throws Exception;
	}

	final JFrame frame = new JFrame();
	final SuppressedTable table = new SuppressedTable();
	final FocusEventFilter filter = new FocusEventFilter(table);
	/**
	 * Counted down once the job's work has run; each test gets a fresh latch, as JUnit builds a
	 * new instance per test.
	 */
	final CountDownLatch running = new CountDownLatch(1);
	/**
	 * Holds each started job inside run until the test or tearDown releases it; one count releases
	 * every job waiting on it.
	 */
	final CountDownLatch release = new CountDownLatch(1);

	@AfterEach
	void tearDown() {
		// Released first, so a job left running by a failed test can end.
		release.countDown();
		Job.getJobManager().removeJobChangeListener(filter);
		// Clearing the global provider keeps later tests from getting progress reporting tied to
		// this disposed frame.
		Job.getJobManager().setProgressProvider(null);
		frame.dispose();
	}

	/** Schedules a job that does the work, then waits until the test releases it. */
	Job start(int priority, boolean system, Work work) throws InterruptedException {
		Job job = new Job("Test job") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					work.run(monitor);
					running.countDown();
					release.await();
				} catch (Exception e) {
					// Work that throws never counts down running, so start fails its ten-second
					// wait.
					return Status.error("work failed", e);
				}
				return Status.OK_STATUS;
			}
		};
		job.setPriority(priority);
		job.setSystem(system);
		job.schedule();
		assertTrue(running.await(10, TimeUnit.SECONDS));
		return job;
	}

	void finish(Job job) throws InterruptedException {
		release.countDown();
		// Effects of the job's end may still lag behind join, so tests check them with eventually.
		job.join();
	}

	/**
	 * Polls every 10 ms and fails after ten seconds.
	 */
	static void eventually(Callable<Boolean> condition) throws Exception {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
		while (!condition.call()) {
			if (System.nanoTime() > end) {
				fail("condition not reached");
			}
			Thread.sleep(10);
		}
	}

	static boolean consumed(Component component) throws Exception {
		// A synthetic press at the component's origin; dispatching it on the event thread and
		// waiting means isConsumed is read only after dispatch has finished.
		MouseEvent event = new MouseEvent(component, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false);
		SwingUtilities.invokeAndWait(() -> component.dispatchEvent(event));
		return event.isConsumed();
	}

	static Component find(Predicate<Component> predicate) throws Exception {
		// An empty task on the event thread first lets pending window changes take effect.
		SwingUtilities.invokeAndWait(() -> { });
		for (Window window : Window.getWindows()) {
			// Only visible windows are searched, so a dialog that has been hidden is not found.
			Component found = window.isVisible() ? find(window, predicate) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static Component find(Container container, Predicate<Component> predicate) {
		for (Component child : container.getComponents()) {
			// A match is returned before its children are searched, giving the first match in
			// depth-first component order.
			Component found = predicate.test(child) ? child
					: child instanceof Container ? find((Container) child, predicate) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	void inputOnSuppressedComponentsIsHeldBackWhileAJobRuns() throws Exception {
		JButton other = new JButton();
		Job.getJobManager().addJobChangeListener(filter);
		// No job runs yet, so the press goes through.
		assertFalse(consumed(table));

		Job job = start(Job.LONG, false, monitor -> { });
		// While a LONG job runs, presses on the table are consumed but those on other components
		// are not, and the table stays enabled.
		assertTrue(consumed(table));
		assertFalse(consumed(other));
		assertTrue(table.isEnabled());

		finish(job);
		eventually(() -> !consumed(table));
	}

	@Test
	void onlyInteractivePriorityJobsDisableTheComponentAndSystemJobsChangeNothing() throws Exception {
		Job.getJobManager().addJobChangeListener(filter);
		Job job = start(Job.INTERACTIVE, false, monitor -> { });
		// An INTERACTIVE job disables the table outright.
		assertFalse(table.isEnabled());
		finish(job);
		eventually(table::isEnabled);

		// A system job, even at INTERACTIVE priority, leaves the table enabled and its input
		// alone.
		Job system = start(Job.INTERACTIVE, true, monitor -> { });
		assertTrue(table.isEnabled());
		assertFalse(consumed(table));
		finish(system);
	}

	@Test
	void aJobGetsAProgressDialogThatFollowsItsWorkAndClosesWhenItEnds() throws Exception {
		Job.getJobManager().setProgressProvider(new ProgressProviderImpl(frame));
		Job job = start(Job.LONG, false, monitor -> {
			monitor.beginTask("Files", 100);
			// past the time a Swing ProgressMonitor takes to decide that it pops up
			Thread.sleep(600);
			monitor.worked(1);
			monitor.worked(40);
			monitor.subTask("second file");
		});

		JProgressBar bar = (JProgressBar) find(JProgressBar.class::isInstance);
		assertNotNull(bar);
		// 41 is the sum of the two worked calls, against the 100 units given to beginTask.
		assertEquals(41, bar.getValue());
		assertEquals(100, bar.getMaximum());
		// The subtask text shows as a label in the dialog.
		assertNotNull(find(c -> c instanceof JLabel && "second file".equals(((JLabel) c).getText())));

		finish(job);
		eventually(() -> find(JProgressBar.class::isInstance) == null);
	}

	@Test
	void workBeforeBeginTaskFailsAndSetCanceledCancelsTheJob() throws Exception {
		Job.getJobManager().setProgressProvider(new ProgressProviderImpl(frame));
		AtomicBoolean assertionFailed = new AtomicBoolean();
		AtomicBoolean canceling = new AtomicBoolean();
		Job job = new Job("Canceled job") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					// Work reported before beginTask is rejected with an assertion failure.
					monitor.worked(1);
				} catch (AssertionFailedException e) {
					assertionFailed.set(true);
				}
				// Setting canceled through the monitor calls the job's canceling hook.
				monitor.setCanceled(true);
				return monitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
			}

			@Override
			protected void canceling() {
				canceling.set(true);
			}
		};
		job.schedule();
		job.join();
		assertTrue(assertionFailed.get());
		assertTrue(canceling.get());
		assertEquals(IStatus.CANCEL, job.getResult().getSeverity());
	}

	@Test
	void aDomainMonitorYieldsOnlyWhileItsThreadHoldsAReadOnlyTransaction() throws Exception {
		SimpleEditingDomain domain = new SimpleEditingDomain();
		// Built directly rather than by scheduling the job, so the test controls the thread and
		// transaction in which yieldIfReadOnly runs.
		ProgressProviderImpl.TransactionProgressMonitor monitor = (ProgressProviderImpl.TransactionProgressMonitor)
				new ProgressProviderImpl(frame).createMonitorForDomain(new Job("Reading") {
					@Override
					protected IStatus run(IProgressMonitor m) {
						return Status.OK_STATUS;
					}
				}, domain);
		AtomicBoolean otherRan = new AtomicBoolean();
		AtomicBoolean ranDuringYield = new AtomicBoolean();
		Thread other = new Thread(() -> {
			try {
				domain.runExclusive(() -> otherRan.set(true));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});

		// Waits past the least time between checks, as the later sleep does, so this call really
		// checks.
		Thread.sleep(20);
		// Outside any transaction there is nothing to yield, so the call returns false.
		assertFalse(monitor.yieldIfReadOnly());
		domain.runExclusive(() -> {
			try {
				other.start();
				// Waits until the other thread is blocked asking for its own transaction, so a
				// yield has a thread to let through.
				while (other.getState() != Thread.State.WAITING) {
					Thread.sleep(1);
				}
				// past the least time between two checks
				Thread.sleep(20);
				// True only if the call yielded and the other thread's transaction ran during it.
				ranDuringYield.set(monitor.yieldIfReadOnly() && otherRan.get());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		assertTrue(ranDuringYield.get());
	}
}
