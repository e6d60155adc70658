/*
 * Supplies Core jobs with progress monitors that show a Swing ProgressMonitor dialog over the
 * provider's component or its active descendant window. Each monitor registers itself as a
 * listener on its job, so the dialog is completed when the job ends even if done() is never
 * called. beginTask must come before worked, internalWorked, setTaskName or subTask, which assert
 * that a dialog exists. Dialog updates are routed to the event thread. The transactional variant
 * also yields a read-only transaction held by the reporting thread, at most once every 1/60
 * second.
 */
package app.table;

import java.awt.Component;
import java.awt.Window;
import java.util.concurrent.TimeUnit;

import javax.swing.FocusManager;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import net.astah.jomt.jutil.EventQueueUtil;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.core.runtime.jobs.ProgressProvider;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.InternalTransaction;
import org.eclipse.emf.transaction.impl.InternalTransactionalEditingDomain;

/**
 * プログレスダイアログボックスを表示するジョブのプログレス・プロバイダ実装です。
 *
 * @see javax.swing.ProgressMonitor
 */
public class ProgressProviderImpl extends ProgressProvider {

	private Component component;

	/**
	 * 指定されたコンポーネントのプログレス・プロバイダを作成します。
	 *
	 * @param component プログレスダイアログのコンポーネント
	 */
	public ProgressProviderImpl(Component component) {

		// The component can be replaced later; it is read again each time beginTask chooses a
		// dialog parent.
		this.component = component;
	}

	public Component getComponent() {

		return component;
	}

	public void setComponent(Component component) {

		this.component = component;
	}

	@Override
	public IProgressMonitor createMonitor(Job job) {

		return new JobProgressMonitor(job);
	}

	public IProgressMonitor createMonitorForDomain(Job job, TransactionalEditingDomain domain) {

		// Domains without the internal transaction API get the plain monitor, which never yields.
		if (domain instanceof InternalTransactionalEditingDomain) {
			return new TransactionProgressMonitor(job, (InternalTransactionalEditingDomain) domain);
		} else {
			//それ以外のドメインの場合は単純なモニタ
			return new JobProgressMonitor(job);
		}
	}

	/**
	 * ジョブ実行中に使用されるプログレスモニタアダプタです。
	 * このモニタの{@link #beginTask(String, int)}メソッドは、
	 * プロバイダのコンポーネントを親として{@link ProgressMonitor}を表示します。
	 *
	 * @see IProgressMonitor
	 */
	protected class JobProgressMonitor extends JobChangeAdapter implements IProgressMonitor {

		private final Job job;
		private ProgressMonitor progressMonitor;
		private boolean canceled;
		/**
		 * Sums both integer and fractional work and is truncated only when pushed to the dialog.
		 */
		private double workedTotal;

		/**
		 * progressMonitor別処理とJobの紐づけ
		 * @param job
		 */
		public JobProgressMonitor(Job job) {

			this.job = job;
			// Listening on the job lets done(IJobChangeEvent) close the dialog when the job ends.
			job.addJobChangeListener(this);
		}

		@Override
		public void beginTask(String name, int totalWork) {

			// A repeated beginTask completes the previous dialog by driving it to its maximum,
			// which closes a Swing ProgressMonitor, before opening a new one.
			if (progressMonitor != null) {
				setProgressValue(progressMonitor, progressMonitor.getMaximum());
				progressMonitor = null;
			}

			Component component = getDialogParent();
			// The maximum is at least 1, so IProgressMonitor.UNKNOWN (-1) or 0 still yields a
			// valid range of 0 to 1.
			progressMonitor = new ProgressMonitor(component, job.getName(), name, 0, Math.max(totalWork, 1));

			setProgressValue(progressMonitor, 0);
			workedTotal = 0.0d;
		}

		@Override
		public void done() {

			if (progressMonitor != null) {
				setProgressValue(progressMonitor, progressMonitor.getMaximum());
				progressMonitor = null;
			}
		}

		@Override
		public void internalWorked(double work) {

			checkBegun();

			workedTotal += work;
			updateProgress();
		}

		@Override
		public boolean isCanceled() {

			// Cancellation comes either from setCanceled or from the dialog's Cancel button.
			return canceled || (progressMonitor != null && progressMonitor.isCanceled());
		}

		@Override
		public void setCanceled(boolean value) {

			// A false value is ignored, so once canceled the monitor stays canceled and the job
			// has been asked to cancel.
			if (value) {
				canceled = true;
				job.cancel();
			}
		}

		@Override
		public void setTaskName(String name) {

			checkBegun();
			setProgressNote(progressMonitor, name);
		}

		@Override
		public void subTask(String name) {

			checkBegun();
			setProgressNote(progressMonitor, name);
		}

		@Override
		public void worked(int work) {

			checkBegun();

			workedTotal += work;
			updateProgress();
		}

		@Override
		public void done(IJobChangeEvent event) {

			// Unregistering before done() keeps the job from holding this monitor after it ends.
			job.removeJobChangeListener(this);
			done();
		}

		private void updateProgress() {

			// Negative totals clamp to 0 and fractions are dropped: 2.7 units of work show as 2.
			setProgressValue(progressMonitor, Math.max((int) workedTotal, 0));
		}

		private void checkBegun() {

			Assert.isTrue(progressMonitor != null, "ProgressMonitor has not begun");
		}

		private void setProgressValue(ProgressMonitor monitor, int value) {

			// The lambda captures the monitor argument, so an update already queued still reaches
			// the dialog it was meant for even after beginTask replaces the field.
			runOnEventThread(() -> monitor.setProgress(value));
		}

		private void setProgressNote(ProgressMonitor monitor, String note) {

			runOnEventThread(() -> monitor.setNote(note));
		}

		private Component getDialogParent() {

			Component component = getComponent();

			//プログレスダイアログのコンポーネント
			Window focusedWindow = FocusManager.getCurrentManager().getActiveWindow();
			//アクティブなウィンドウ、なければ表示中の子孫ウィンドウを親にする
			if (focusedWindow != null && SwingUtilities.isDescendingFrom(focusedWindow, component)) {
				component = focusedWindow;
			} else {
				for (Window window : Window.getWindows()) {
					if (window.isVisible() && SwingUtilities.isDescendingFrom(window, component)) {
						component = window;
					}
				}
			}

			return component;
		}

		private void runOnEventThread(final Runnable runnable) {

			// Runs immediately on the event thread; from other threads it is queued without
			// waiting for completion.
			if (EventQueueUtil.isDispatchThread()) {
				runnable.run();
			} else {
				EventQueueUtil.invokeLater(runnable);
			}
		}
	}

	//1/60 秒 (ナノ秒)
	private static final long MIN_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(1) / 60;

	/**
	 * トランザクション編集ドメインで使用される進捗モニタアダプタです。
	 * 進捗の報告時に、読み取り専用トランザクションを保持していれば
	 * 編集ドメインに制御を返します。
	 */
	protected class TransactionProgressMonitor extends JobProgressMonitor {

		protected final InternalTransactionalEditingDomain editingDomain;
		/**
		 * Starts at construction time, so the first yield is possible only after one interval has
		 * passed.
		 */
		protected long lastCheckNanos;

		/**
		 * @param job           このプログレスモニタが進捗を表示するジョブ
		 * @param editingDomain 読み取り専用トランザクション中に制御を返す編集ドメイン
		 */
		public TransactionProgressMonitor(Job job, InternalTransactionalEditingDomain editingDomain) {

			super(job);
			this.editingDomain = editingDomain;
			lastCheckNanos = System.nanoTime();
		}

		@Override
		public void internalWorked(double work) {

			super.internalWorked(work);
			yieldIfReadOnly();
		}

		@Override
		public void worked(int work) {

			super.worked(work);
			yieldIfReadOnly();
		}

		protected boolean yieldIfReadOnly() {

			final long currentNanos = System.nanoTime();

			// The interval is 1/60 s, about 16,666,666 ns: progress reports arriving 5 ms apart
			// trigger a check at most every fourth report.
			if (currentNanos > (lastCheckNanos + MIN_INTERVAL_NANOS)) {
				lastCheckNanos = currentNanos;

				final InternalTransaction activeTransaction = editingDomain.getActiveTransaction();
				// Only a read-only transaction owned by the calling thread is yielded, which lets
				// other threads waiting on the domain proceed.
				if ((activeTransaction != null) && activeTransaction.isReadOnly() && (activeTransaction.getOwner() == Thread.currentThread())) {
					//現在のスレッドが読み取り専用トランザクションを保持している場合に制御返却
					editingDomain.yield();
					// The overriding worked methods ignore this result; it only reports whether a
					// yield happened.
					return true;
				}
			}

			return false;
		}
	}
}
