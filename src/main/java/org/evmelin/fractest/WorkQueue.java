package org.evmelin.fractest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.swing.SwingUtilities;

import org.evmelin.glowworm.Cluster;
import org.evmelin.glowworm.Counter;

/**
 * It's just a work queue, capisce?
 *
 */
class WorkQueue {

    /**
     * Create the work queue.  A default length of 20 is set up.
     * 
     * @param	app			Calculator to use for calculations.
     * @param	cluster		Currently configured compute cluster.
     */
    WorkQueue(FracTest app, Cluster cluster) {
    	this(app, cluster, 20);
    }


    /**
     * Create the work queue.
     * 
     * @param	app			Calculator to use for calculations.
     * @param	cluster		Currently configured compute cluster.
     * @param	len			Anticipated length: will grow as needed.
     */
    WorkQueue(FracTest app, Cluster cluster, int len) {
    	parentApp = app;
    	computeCluster = cluster;

        // Capacity is a hint only: the list grows past len as jobs are added, and the extra slot
        // leaves room for one more before the first resize.
        workQueue = new ArrayList<Job>(len + 1);
        // Maps a batch UUID to its jobs that have not yet finished; an entry is dropped once its
        // batch completes, aborts or is removed.
        workBatches = new HashMap<UUID, ArrayList<Job>>();

        queueManagers = new ArrayList<Manager>();
    }


    /**
     * Register our progress listener with the parent app.
     */
    public void initialise() {

    	// Until this runs, no progress reports reach the queue, so a started job is never seen to
    	// finish and next() never runs again.
    	parentApp.addListener(progressListener);
    }


    /**
     * Add a queue manager to this work queue.  A queue manager is
     * notified whenever the contents of the queue changes or a job
     * is started running or done.  Note that multiple managers may
     * be present in the queue.
     * 
     * @param	l			The queue manager to add.
     */
    public void addManager(Manager l) {
    	queueManagers.add(l);
    }
    
    
    /**
     * Remove a queue manager from this work queue.
     * 
     * @param	l			The queue manager remove.
     */
    public void removeManager(Manager l) {
    	queueManagers.remove(l);
    }
    
    
    /**
     * Add a job to the work queue.
     * 
     * @param	j		Job descriptor.  The computation will most likely
     * 					happen on some other thread in the future.
     */
    synchronized void add(Job j) {
        workQueue.add(j);
        
        // If this job is part of a batch, file it in the batch.
        if (j.batchId != null) {
        	// The first job seen with a given batch UUID creates that batch's list; later jobs
        	// with the same UUID join it in order of adding.
        	if (!workBatches.containsKey(j.batchId))
        		workBatches.put(j.batchId, new ArrayList<Job>());
        	ArrayList<Job> batch = workBatches.get(j.batchId);
        	batch.add(j);
        }

        // Notify everyone.
        Manager[] mList = new Manager[queueManagers.size()];
        // Managers are copied to an array first, so one that adds or removes a manager from inside
        // its callback does not disturb this loop.
        queueManagers.toArray(mList);
        for (Manager m : mList)
        	m.jobAdded(j);
        
        // If something's not running, run.
        SwingUtilities.invokeLater(()-> next());
    }


    /**
     * Remove a job from the work queue.
     * If the specific job is part of a batch, the whole batch will be
     * removed.
     * 
     * @param	j		Job descriptor. 
     */
    void remove(Job j) {

    	// See if the job and its batch are running now.
    	if (j == currentJob) {
    		// The running job is not taken out here; stopping the calculation makes it end in a
    		// non-DONE state, and finished() then drops the rest of its batch.
    		parentApp.stopCalculation();
    		return;
    	}
    	
    	boolean batchRunning;
    	synchronized (this) {
    		// A job not in the queue has either run already or been removed, so there is nothing
    		// to do and no one is notified.
    		if (!workQueue.remove(j))
    			return;

    		// Notify everyone.
    		Manager[] mList = new Manager[queueManagers.size()];
    		queueManagers.toArray(mList);
    		for (Manager m : mList)
    			m.jobRemoved(j);
    		
    		// If this is part of a batch, remove the whole batch.
    		if (j.batchId == null)
    			return;
    		// The batch list still holds this job until the next line removes it; every other
    		// member left in it is waiting in workQueue, or is the running job.
    		ArrayList<Job> batch = workBatches.get(j.batchId);
    		assert batch != null;

    		// First remove the one we've been asked to remove, then remove
    		// the rest, notifying the listeners.
    		batch.remove(j);
    		for (Job bj : batch) {
    			workQueue.remove(bj);

    			// Notify everyone.
    			mList = new Manager[queueManagers.size()];
    			queueManagers.toArray(mList);
    			for (Manager m : mList)
    				m.jobRemoved(bj);
    		}

    		// The batch listener is told of the abort from the removed job's own listener only;
    		// other jobs' listeners get no call here.
    		workBatches.remove(j.batchId);
    		if (j.listener != null)
    			j.listener.batchDone(j.batchId, false);
    		batchRunning = batch.contains(currentJob);
    	}

    	// A running member of the batch is stopped too, as the running job is above, outside the
    	// lock, since the stop may ask the user and waits for the cluster.
    	if (batchRunning)
    		parentApp.stopCalculation();
    }


    /**
     * When the current calculation finishes, deal with it.
     */
    private void finished(Job job, Calculator.Config conf,
    					  Calculator.Progress prog, Calculator.CompState cstate,
    					  Totals stats) {
    	// Only the job started by next() may finish; any other means the queue and calculator have
    	// fallen out of step.
    	if (job != currentJob)
    		throw new IllegalStateException("Job finished was not running");

    	Calculator.State state = prog.currentState;
    	boolean ok = (state == Calculator.State.DONE);

    	BufferedImage image = null;

    	// If we finished with no error, do any required actions.
    	if (ok) {
    		// The image is taken from the app only on success, so jobDone gets a null image for a
    		// failed or stopped job.
    		image = parentApp.getImage();
    		doActions(job, conf, cstate, stats);
    	}

    	// Notify the job done.
    	Listener l = job.listener;
    	if (l != null) {
    		// The next job is looked up before the batch entry is trimmed below, but this job has
    		// already left workQueue, so it is never returned as its own successor.
    		Job nxt = batchNext(job.batchId);
    		l.jobDone(job, state, nxt, image);
    	}

    	// Notify everyone.
    	Manager[] mList = new Manager[queueManagers.size()];
    	queueManagers.toArray(mList);
    	for (Manager m : mList)
    		m.jobDone(job, state, stats);
    	
    	synchronized (this) {
    		// Cleared before the batch bookkeeping so the next() call that follows in the progress
    		// listener can start another job.
    		currentJob = null;

    		// If this is part of a batch which is finished, or has been aborted,
    		// notify the listener.
    		if (job.batchId != null && workBatches.containsKey(job.batchId)) {
    			ArrayList<Job> batch = workBatches.get(job.batchId);
    			assert batch != null;
    			batch.remove(job);
    			// A batch ends either when its last job has finished, or as soon as any one of its
    			// jobs fails, in which case all its still-queued jobs are dropped.
    			if (batch.isEmpty() || !ok) {
    				if (!ok) {
    					// Remove all jobs from the batch.
    					for (Job bj: batch) {
    						workQueue.remove(bj);

    						// Notify everyone.
    						mList = new Manager[queueManagers.size()];
    						queueManagers.toArray(mList);
    						for (Manager m : mList)
    							m.jobRemoved(bj);
    					}
    				}
    				workBatches.remove(job.batchId);
    				if (l != null) {
    					l.batchDone(job.batchId, ok);
    					// EXIT in a batched job ends the program only when the batch has ended and
    					// a listener was given; a batched job without a listener never exits here.
    					if (job.actions.contains(Action.EXIT))
    						System.exit(0);
    				}
    			}
    		}
    		else {
    			// If this non-batched job asks for an exit, exit now.
    			if (job.actions.contains(Action.EXIT))
    				System.exit(0);
    		}
    	}
    }


    /**
     * Get the next job in the current batch, if any.
     * 
     * @param	id		The ID UUID of the batch we're looking for.
     * @return			the next Job in the batch, or null if there
     * 					are no more pending jobs for this batch.
     */
    private Job batchNext(UUID id) {
    	if (id == null)
    		return null;
    	
    	// Jobs keep their adding order, so the first match is the batch job that will run next.
    	for (Job j : workQueue)
    		if (id.equals(j.batchId))
    			return j;

    	return null;
    }


    /**
     * Actions to be done after a calculation completes successfully.
     * 
     * @param	job		The job that just completed.
     * @param	c		The configuration of the job.
     * @param	cs		The computation state for the job.
     * @param	s		The computation statistics.
     */
    private void doActions(Job job, Calculator.Config c, Calculator.CompState cs, Totals s) {
        for (Action a : job.actions) {
        	switch (a) {
        	
        	case SAVE:
        	case SAVEJPG:
                // Both save actions share one call; only the format name differs, "png" for SAVE
                // and "jpg" for SAVEJPG.
                parentApp.saveImage(job, cs, a == Action.SAVE ? "png" : "jpg");
                break;
                
            case REPORT:
            	System.out.printf("%s\n", Version.getSoftwareId());
            	System.out.printf("    %s\n", Version.getVersionComment());
            	System.out.printf("    %s\n", computeCluster.toString());
            	System.out.printf("    %s / %s\n",
            						org.evmelin.glowworm.Version.getNameVersion(),
            						org.evmelin.glowworm.Version.getVersionComment());
            	ViewData view = job.getView();
            	String title = view.getTitle();
            	// An untitled view prints as an empty pair of quotes rather than the word null.
            	if (title == null)
            		title = "";
            	String cycles = view.getCycleDetect() ? "cycle detection" : "no cycles";
            	String smooth = view.getSmoothing() ? "smoothing" : "no smoothing";
            	double flops = s.getFlopsScore(true);
            	System.out.printf("%s / %s: \"%s\", %s, %s, %s, %s, %s, %s:\n",
            					  view.getFractal().name(), view.getPrecision().getName(), title,
            					  view.getPrecision().getName(), 
            					  view.getImageSize().name(),
            					  view.getProgressive().name(),
            					  view.getAntiAlias().name(),
            					  cycles, smooth);
            	// Elapsed time is in milliseconds and printed as seconds: 12345 becomes "12.3
            	// secs"; the comma flag groups thousands in both numbers.
            	System.out.printf("    %d tiles, %,.1f secs, %,d flops, %s\n",
            					  c.getNumTiles(),
            					  s.getElapsedTime() / 1000.0,
            					  s.getFpopsDone(),
            					  Counter.getFlopsString(flops));
        		break;

            // DISPLAY and EXIT need nothing here: display happened when the job started, and EXIT
            // is handled in finished().
            default:
            	break;
            }
        }
    }
    
    
    /**
     * If we're not running, start up the next thing to run.
     */
    private synchronized void next() {
    	// Only one job runs at a time; further calls while it runs leave the queue untouched.
    	if (currentJob != null)
    		return;
    	if (workQueue.isEmpty())
    		return;
    	
    	// Jobs run in the order added; the running job leaves the queue and is held only in
    	// currentJob.
    	currentJob = workQueue.remove(0);
    	parentApp.displayFractal(currentJob.viewData);
        Manager[] mList = new Manager[queueManagers.size()];
        queueManagers.toArray(mList);
        for (Manager m : mList)
        	m.jobRunning(currentJob);
    }
    

    // ******************************************************************** //
    // Calculation Progress Listener.
    // ******************************************************************** //

    /**
     * Listener to get notified of progress and completion of our
     * calculations.  Note that we will be called on the calculation thread,
     * not on the event thread.
     */
    private Calculator.Listener progressListener = new Calculator.Listener() {
    	
        /**
         * This is called to provide our listener with the calculation
         * configuration.
         * 
         * @param	c			The configuration of the running calculation.
         */
        @Override
        public void configured(Calculator.Config c) {
        	// Kept so that finished() can hand the running calculation's configuration on to the
        	// post-run actions, and so that only this job's own calculation ends it.
        	config = c;
        	configuredJob = currentJob;
        }

        /**
         * Called periodically by the calculator to report progress.
         * 
         * @param	cstate		The state of the computation in progress, or
         * 						null if we are not running.
         * @param	prog		The overall progress of the computation.
         * @param	stats		Other statistics about the computation.
         */
        @Override
        public void progress(Calculator.CompState cstate, Calculator.Progress prog, Totals stats) {
        	// If we just transitioned out of a running state...
        	if (prog.currentState.isTerminal() && currentJob != null && configuredJob == currentJob) {
        		// Deal with the finished job, then start the next one.
        		WorkQueue.this.finished(currentJob, config, prog, cstate, stats);
            	// Called directly on the calculation thread, not through invokeLater, so the next
            	// job starts as soon as this one is handled.
            	next();
        	}
        }

        /**
         * Calculation statistics are being reported.
         * 
         * @param	state		State of the job making the report.
         * @param	num			Reported unique number of the computation
         * 						being reported.
         * @param	s			The computation statistics.
         */
        @Override
        public void statistics(Calculator.State state, int num, Totals s) { }

        /**
         * The calculator is done, rendering is complete and
         * has been reported to the display.
         * 
         * @param	view		Identifies the job that finished.
         * @param	b			The completed fractal image.
         * @param	cs			The state of the completed computation.
         * @param	err			If an exception was caused, it is here.
         */
        @Override
        public void finished(ViewData view, BufferedImage b, Calculator.CompState cs, Throwable err) { }
        
        // The configuration of the running calculation.
        private Calculator.Config config;

        // The job that was current when that calculation was configured.
        private Job configuredJob;
    };


    
    // ******************************************************************** //
    // Private Data.
    // ******************************************************************** //

    public static enum Action {
    	DISPLAY,
    	SAVE,
    	SAVEJPG,
    	REPORT,
    	EXIT
    }

    /**
     * Interface that must be implemented by job finished
     * listeners.
     */
    public interface Listener {

    	/**
    	 * This work queue entry has been processed and the image
    	 * is now available.
    	 * 
    	 * @param	j			The job that was running.
    	 * @param	fs			The final state of the job.
    	 * @param	n			If this job was part of a batch, the
    	 * 						next job in that batch.
    	 * @param	img			The rendered fractal image, if successful.
    	 */
    	public void jobDone(Job j, Calculator.State fs, Job n, BufferedImage img);
    	
    	/**
    	 * This batch of work has been finished -- either completed
    	 * successfully or been aborted.
    	 * 
     	 * @param	batch		UUID of the batch that finished.
    	 * @param	ok			If true, the batch completed successfully;
    	 * 						otherwise, it was aborted by the user
    	 * 						and not completed.
    	 */
    	public void batchDone(UUID batch, boolean ok);
    }


    /**
     * Interface that must be implemented by job queue managers.
     */
    public interface Manager {

    	/**
    	 * This job has been added to the queue.
    	 * 
     	 * @param	j			The job that was added.
     	 */
    	public void jobAdded(Job j);
    	
    	/**
    	 * This job is now running.
    	 * 
     	 * @param	j			The job that is now running.
     	 */
    	public void jobRunning(Job j);

    	/**
    	 * This job has been removed from the queue.
    	 * 
     	 * @param	j			The job that was removed.
     	 */
    	public void jobRemoved(Job j);

    	/**
    	 * This job has finished -- either completed
    	 * successfully or been aborted.
    	 * 
     	 * @param	j			The job that has completed,
     	 * 						successfully or otherwise.
     	 * @param	s			The final job state.
     	 * @param	stats		The computation statistics.
    	 */
    	public void jobDone(Job j, Calculator.State s, Totals stats);
    }


    /**
     * This class represents a job to be done by the work queue.
     * It allows the caller to specify a number of things which
     * will be done when the calculation finishes -- rendering to
     * screen / saving to a file, or doing various reports.
     */
    public static final class Job {

        /**
    	 * Create a job to be queued.  Just displays the fractal.
    	 * It will not be saved, and no reports will be generated.
    	 * 
         * @param	view		Specifies the desired view of the fractal.
    	 */
    	public Job(ViewData view) {
    		// With no batch, no listener and no actions given, the job gets a single DISPLAY
    		// action.
    		this(null, view, null, null, null);
    	}

        /**
    	 * Create a job to be queued.  Just displays the fractal.
    	 * It will not be saved, and no reports will be generated.
    	 * 
    	 * @param	batch		If this job is part of a batch,
    	 * 						specifies the UUID of the batch.
         * @param	view		Specifies the desired view of the fractal.
    	 * @param	l			If non-null, the object to notify
    	 * 						on job completion.
    	 */
    	public Job(UUID batch, ViewData view, Listener l) {
    		this(batch, view, null, null, l);
    	}

        /**
    	 * Create a job to be queued.
    	 * 
         * @param	view		Specifies the desired view of the fractal.
    	 * @param	acts		Specifies the actions to be taken; null
    	 * 						means just display the fractal, and do
    	 * 						nothing else.  If non-null, should always
    	 * 						include DISPLAY unless the image is to
    	 * 						be stored off-screen.
    	 * @param	file		If acts includes SAVE or SAVEJPG, specifies
    	 * 						the image file to save to, or null to get a
    	 * 						generated name.  Ignored otherwise.
    	 * @param	l			If non-null, the object to notify once
    	 * 						all the actions have been completed.
    	 */
    	public Job(ViewData view, ArrayList<Action> acts, File file, Listener l) {
    		this(null, view, acts, file, l);
    	}

        /**
    	 * Create a job to be queued.
    	 * 
    	 * @param	batch		If this job is part of a batch,
    	 * 						specifies the UUID of the batch.
         * @param	view		Specifies the desired view of the fractal.
    	 * @param	acts		Specifies the actions to be taken; null
    	 * 						means just display the fractal, and do
    	 * 						nothing else.  If non-null, should always
    	 * 						include DISPLAY unless the image is to
    	 * 						be stored off-screen.
    	 * @param	file		If acts includes SAVE or SAVEJPG, specifies
    	 * 						the image file to save to, or null to get a
    	 * 						generated name.  Ignored otherwise.
    	 * @param	l			If non-null, the object to notify once
    	 * 						all the actions have been completed.
    	 */
    	public Job(UUID batch, ViewData view, ArrayList<Action> acts, File file, Listener l) {
    		assert view != null;
    		if (acts == null) {
    			// A null action list becomes a new list holding only DISPLAY; a list passed in is
    			// kept as given and not copied.
    			acts = new ArrayList<Action>();
    			acts.add(Action.DISPLAY);
    		}
    		
    		// IDs come from a shared static counter with no locking, counting up from 0 in order
    		// of creation.
    		jobId = nextJobId++;
    		batchId = batch;
    		viewData = view;
    		actions = acts;
    		saveFile = file;
    		listener = l;
    	}

    	/**
    	 * Get the unique identifier assigned to this job.  All
    	 * Jobs have a unique ID.
    	 * 
    	 * @return				the job ID.
    	 */
    	public long getId() {
    		return jobId;
    	}

    	/**
    	 * Get the batch UUID assigned to this job, if any.
    	 * 
    	 * @return				the batch ID, or null if Not Batched.
    	 */
    	public UUID getBatch() {
    		return batchId;
    	}

    	/**
    	 * Get the ViewData for this job.
    	 * 
    	 * @return				the ViewData.
    	 */
    	public ViewData getView() {
    		return viewData;
    	}

    	/**
    	 * Get the actions to be done on completion of this job.
    	 * 
    	 * @return				the list of actions.
    	 */
    	public List<Action> getActions() {
    		// Returns the job's own list, not a copy, so changes by a caller alter what runs on
    		// completion.
    		return actions;
    	}

    	/**
    	 * Get the Save File to be used for this job, it any.
    	 * 
    	 * @return				the Save File.
    	 */
    	public File getSaveFile() {
    		return saveFile;
    	}

    	/**
    	 * Get our string representation.
    	 * 
     	 * @return				String representation.
     	 */
    	@Override
    	public String toString() {
    		return "Job " + jobId+ "/" + saveFile + " --> " + viewData;
    	}

    	/**
    	 * Get our string representation.
    	 * 
    	 * @param	precision	The number of decimal places for the fractal
    	 * 						coordinates.
     	 * @return				String representation.
     	 */
    	public String toString(int precision) {
    		return "Job " + jobId+ "/" + saveFile + " --> " + viewData.toString(precision);
    	}

        // Job-ID allocator.
    	private static long nextJobId = 0;
    	
    	// The unique identifier assigned to this Job.
    	private final long jobId;
    	
    	// If this job is part of a batch, the batch UUID; otherwise null.
    	private final UUID batchId;
    	
    	// The view data for this job.
    	private final ViewData viewData;

    	// Actions to be done on completion of the job.
    	private final List<Action> actions;
    	
    	// Name of the file to save the image to.
    	private final File saveFile;
    	
    	// If non-null, an object to notify when the job completes.
    	private final Listener listener;
    }


    // Parent calculator (and app) for the work queue.
    private final FracTest parentApp;

    // The currently scanned compute cluster.
    private final Cluster computeCluster;

    // List of registered queue managers.
    private final ArrayList<Manager> queueManagers;
    
    // Queue of things we have yet to compute.
    private final ArrayList<Job> workQueue;

    // Special map for batches, allowing rapid batch searching and removal.
    private final HashMap<UUID, ArrayList<Job>> workBatches;

    // When we are not quiescent, this is the current job.
    private Job currentJob = null;
}
