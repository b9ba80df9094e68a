package com.ixdaria.android.util;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.dependencies.DependencyInjector;
import com.galroren.exception.ExceptionHandler;
import com.galroren.util.DateUtil;
import com.galroren.util.Tuple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class scheduling & allowing pausing/resuming of actions.
 */
public class PausableScheduler
{
	/**
	 * Class-specific logger.
	 */
	private static final Logger logger = LoggerFactory.getLogger("PausableScheduler");


	/**
	 * The ExceptionHandler used to log & report exceptions.
	 */
	private ExceptionHandler exceptionHandler;

	/**
	 * The underlying ScheduledExecutorService.
	 */
	private ScheduledExecutorService executorService;

	/**
	 * Task data (action and absolute fire time) keyed by task id. Internal use only.
	 */
	private Map<String, Tuple<Runnable, Long>> dataByTaskId;

	/**
	 * The List of ScheduledFuture instances. Internal use only.
	 */
	private List<ScheduledFuture> futures;

	/**
	 * Object used for internal locking. Internal use only.
	 */
	private Object collectionsLockObject;


	/**
	 * Default constructor. Uses DependencyInjector to register dependencies.
	 */
	public PausableScheduler()
	{
		DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");

		// One worker thread, so fired actions never run at the same time as each other and a slow
		// action delays every later one.
		executorService = Executors.newScheduledThreadPool(1);

		collectionsLockObject = new Object();

		dataByTaskId = new HashMap();
		futures = new ArrayList();
	}


	/**
	 * Schedule a new named task with a specified delay.
	 *
	 * @param id The task identifier.
	 * @param action The task Runnable.
	 * @param delayMs Fireing delay, in milliseconds.
	 * @return The ScheduledFuture instance.
	 */
	public ScheduledFuture scheduleTask(final String id, final Runnable action, final long delayMs)
	{
		logger.trace("Scheduler: Scheduling '{}'", id);

		// Holds only this call's future, so the cleanup below removes just that future from the
		// shared list. The cleanup takes the same lock as the scheduling block, so even with a
		// zero delay it cannot run before the future has been added.
		final List<ScheduledFuture> localFutures = new ArrayList<ScheduledFuture>();
		final Tuple<Runnable, Long> data = new Tuple<Runnable, Long>(action, System.currentTimeMillis() + delayMs);

		// Create runnable that will execute the passed-in Runnable and then cleanup the scheduler
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					logger.trace("Scheduler: Firing '{}'", id);

					action.run();
				}
				catch(Throwable e)
				{
					exceptionHandler.handleException(e);
				}
				finally
				{
					synchronized(collectionsLockObject)
					{
						// Once the entry is removed, a later resumeAll() will not run this task
						// again.
						if(dataByTaskId.get(id) == data)
							dataByTaskId.remove(id);
						futures.removeAll(localFutures);
					}
				}
			}
		};

		synchronized(collectionsLockObject)
		{
			// Store the 'pause' data
			dataByTaskId.put(id, data);

			// A zero or negative delay, which resumeAll() produces for overdue tasks, fires as
			// soon as the worker thread is free.
			ScheduledFuture future = executorService.schedule(r, delayMs, TimeUnit.MILLISECONDS);

			// Keep track of this future
			localFutures.add(future);
			futures.add(future);

			return future;
		}
	}

	/**
	 * Pause all tasks.
	 *
	 * The futures are cancelled but the task data is kept, so the tasks are rescheduled when {@link #resumeAll()} is called.
	 */
	public void pauseAll()
	{
		logger.trace("Scheduler: Pausing {}", describeActiveTasks());

		synchronized(collectionsLockObject)
		{
			for(ScheduledFuture future : futures)
			{
				// cancel(false) lets an action that is already running finish. The task data stays
				// in place so resumeAll() can reschedule it.
				future.cancel(false);
			}

			futures.clear();
		}
	}

	/**
	 * Resume all tasks previously 'paused'.
	 */
	public void resumeAll()
	{
		logger.trace("Scheduler: Resuming {}", describeActiveTasks());

		synchronized(collectionsLockObject)
		{
			// scheduleTask only replaces values under keys already in the map, which is not a
			// structural change, so this iteration continues. The lock is reentrant, so the nested
			// synchronized block does not block.
			for(ScheduledFuture future : futures)
			{
				future.cancel(false);
			}
			futures.clear();

			for(Map.Entry<String, Tuple<Runnable, Long>> task : dataByTaskId.entrySet())
			{
				// Reschedule each task with the time remaining until its original fire time
				scheduleTask(task.getKey(), task.getValue().getItem1(), (task.getValue().getItem2() - System.currentTimeMillis()));
			}
		}
	}

	/**
	 * Cancel all tasks.
	 */
	public void cancelAll()
	{
		synchronized(collectionsLockObject)
		{
			for(ScheduledFuture future : futures)
			{
				future.cancel(false);
			}

			// With the data cleared, a later resumeAll() has nothing to reschedule.
			futures.clear();
			dataByTaskId.clear();
		}
	}

	/**
	 * Describe all currently-active tasks (debug builds only, otherwise null).
	 */
	private String describeActiveTasks()
	{
		// In non-debug builds this returns null, and the trace lines log "null".
		if(!AndroidUtils.isDebugBuild())
			return null;

		List<String> descriptions = new ArrayList<String>();

		synchronized(collectionsLockObject)
		{
			for(Map.Entry<String, Tuple<Runnable, Long>> e : dataByTaskId.entrySet())
			{
				// Overdue tasks give a negative remaining time here.
				String countdown = DateUtil.formatDuration(e.getValue().getItem2() - System.currentTimeMillis());
				descriptions.add(String.format("('%s', %s)", e.getKey(), countdown));
			}
		}

		return descriptions.toString();
	}


	/**
	 * Set the ExceptionHandler used to log & report exceptions.
	 */
	public void setExceptionHandler(ExceptionHandler exceptionHandler)
	{
		this.exceptionHandler = exceptionHandler;
	}
}
