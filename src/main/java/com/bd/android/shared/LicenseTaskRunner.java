/*
 * Starts LicenseServerTasks for a ProdLicenseActivator one at a time. run waits on manager.lock
 * while busy is set. If a check is required, it then starts a task with its own serials and mode,
 * or with the manager's serials in NEW_SERIAL mode when it has none, and sets busy again.
 */
package com.bd.android.shared;

/**
 * Utility class for running tasks
 * */
final class LicenseTaskRunner implements Runnable
{

    /**
     * Constructor
     *
     * @param manager
     *            manager instance
     * @param serials
     *            list of serials to check
     * @param mode
     *            mode for task
     * */
    LicenseTaskRunner(final ProdLicenseActivator manager, final String[] serials, final TaskMode mode)
    {
        this.manager = manager;
        // force is false for every runner built here, so isCheckRequired alone decides whether a
        // task starts.
        this.force = false;
        this.serials = serials;
        this.callback = null;
        this.mode = mode;
    }

    final boolean force;
    final String[] serials;
    final LicenseCallback callback;
    final TaskMode mode;
    final ProdLicenseActivator manager;

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run()
    {
        synchronized(manager.lock)
        {
            // wait until the running server task has finished
            while(manager.busy)
                try
                {
                    // An interrupt is swallowed and the loop re-checks busy, so the runner keeps
                    // waiting.
                    manager.lock.wait();
                }
                catch (final InterruptedException ignore) {}

            if(force || ProdLicenseActivator.isCheckRequired(manager))
                if(serials == null)
                {
                    if(manager.serials != null)
                    {
                        manager.cache = (LicenseServerTask) new LicenseServerTask(manager,
                            manager.serials, callback).execute(new TaskMode[]{TaskMode.NEW_SERIAL});

                        // busy is set while lock is still held, and onPostExecute needs that lock
                        // to clear it, so it cannot clear busy before this line runs.
                        manager.busy = true;
                    }
                }
                else
                {
                    manager.cache = (LicenseServerTask) new LicenseServerTask(manager,
                        serials, callback).execute(new TaskMode[]{mode});

                    manager.busy = true;
                }
        }
    }

}
