package org.evmelin.glowworm;

import java.net.BindException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;

import org.evmelin.utils.Looper;

/**
 * Class which controls an entire cluster of computational nodes.
 * The cluster is the manager for all of the server nodes and computation
 * appliances used in a run.
 */
public class Cluster
{

    /**
     * Run states of the Cluster object.
     */
    public enum State {
    	
    	START,
    	READY,
    	RUNNING,
    	STOPPING
    	
    }
    
    
    /**
     * Construct a Cluster.
     * 
     * @param	appVer		The version string of the application.
     * @param	tf			Thread-count factor to assign threads to
     * 						servers, according to how many CPUs the server
     * 						claims to have.  0 means a factor of 1.
     * @param	comp		The comparator used to order work items in
     * 						the work queue.
     */
    public Cluster(String appVer, float tf, Comparator<WorkItem> comp) {
        appVersion = appVer;
        looper = new Looper("Cluster Looper");
        
        // A thread factor of 0 is taken as 1, so callers can pass 0 to mean "use the CPU count the
        // server claims as it stands".
        threadFactor = tf == 0 ? 1 : tf;
        queueComp = comp;

    	serverRegistry = new HashMap<String, ServerInfo>();
    	clusterMonitors = new ArrayList<Monitor>();
        workListeners = new ArrayList<Listener>();
        runningServers = new ArrayList<ServerInfo>();
        
        // The field starts in START, but construction moves it straight to READY, so start() can
        // be called as soon as servers are added.
        clusterState = State.READY;
        clusterError = null;
    }

    
    /**
     * Get the number of configured servers.
     * 
     * @return	The number of servers available.
     */
    public int getNumServers() {
        return serverRegistry.size();
    }

    
    /**
     * Get the number of online servers.
     * 
     * @return	The number of servers available.
     */
    public int getOnlineServers() {
        int ns = 0;
        Set<String> servers = serverRegistry.keySet();
        for (String sn : servers) {
            ServerInfo server = serverRegistry.get(sn);
            if (server.isOnline())
            	++ns;
        }
        return ns;
    }

    
    /**
     * Get the number of threads.
     * 
     * @return	The number of threads available across the cluster.
     */
    public int getOnlineThreads() {
        int nt = 0;
        Set<String> servers = serverRegistry.keySet();
        for (String sn : servers) {
            ServerInfo server = serverRegistry.get(sn);
            if (server.isOnline())
            	nt += server.getThreads();
        }
        return nt;
    }

    
    /**
     * Get a list of information about the known servers.
     * 
     * @return		A list with an entry for each server.
     */
    List<ServerInfo> getServers() {
    	Set<String> servers = serverRegistry.keySet();
    	ArrayList<ServerInfo> sconfs = new ArrayList<ServerInfo>();
        for (String sn : servers) {
            ServerInfo server = serverRegistry.get(sn);
            sconfs.add(server);
        }
        return sconfs;
    }
    
    
    /**
     * Add a listener for work results.
     * 
     * @param	l		The listener to add.
     */
    public void addListener(Listener l) {
    	workListeners.add(l);
    }
    
    
    /**
     * Remove a listener for work results.
     * 
     * @param	l		The listener identifier.
     */
    public void removeListener(Listener l) {
    	workListeners.remove(l);
    }

    
    /**
     * Add a monitor for cluster state.
     * 
     * @param	m		The monitor to add.
     */
    public void addMonitor(Monitor m) {
    	clusterMonitors.add(m);
    }
    
    
    /**
     * Remove a monitor for cluster state.
     * 
     * @param	m		The monitor identifier.
     */
    public void removeMonitor(Monitor m) {
    	clusterMonitors.remove(m);
    }

    
    /**
     * Show the cluster manager display.
     */
    public void showUi() {
        if (clusterUi == null)
            clusterUi = new ClusterMonitor(this, appVersion);
        clusterUi.windowOpen();
     }

    
    /**
     * Add a local server to the cluster.
     * 
     * @param	threads		If non-zero, the number of threads to
     * 						use on the server.
     */
    public void addLocalServer(int threads) throws ClusterException {
        if (localServer != null)
            throw new ClusterException("unable to add local server: already running");

        // Try a range of ports until we find one that is free.
        for (int p = Server.FIRST_INT_PORT; p <= Server.LAST_INT_PORT; p++) {
            try {
                localServer = new Server(appVersion, p);
                addServer("localhost", p, threads);
                return;
            } catch (ClusterException e) {
                // Only a bind failure means "port in use, try the next one"; any other failure
                // ends the search and is rethrown to the caller.
                if (!(e.getCause() instanceof BindException))
                    throw e;
            }
        }
        // Reached only when every port in the range gave a bind failure.
        throw new ClusterException("unable to add local server: no free ports");
    }
    
    
    /**
     * Add a server to the cluster.
     * The server ought to be a listener in ready state.
     * This will cause the cluster to attempt one connection and configuration
     * with the server.  If successful, the server will be added to the
     * cluster.
     * 
     * @param	host		The server's host name.
     * @param	port		The port number on which the server listens.
     * 						If 0, use the default port.
     * @param	threads		If non-zero, the number of threads to
     * 						use on the server.
     */
    public void addServer(final String host, final int port, final int threads) {
    	// The connection work runs on the looper thread, so this call returns before the server is
    	// contacted; failures are reported through listeners and monitors, not thrown.
    	looper.invoke(new Looper.Job("addServer " + host) {
    		public void run() {
    			doAddServer(host, port, threads);
    		}
    	});
    }

    
	/**
	 * Add a server to the cluster.
	 * 
     * @param	host		The server's host name.
     * @param	port		The port number to which to connect.
     * @param	threads		If non-zero, the number of threads to
     * 						use on the server.
     */
    private void doAddServer(String host, int port, int threads) {
    	assert looper.onThread();
    	// The registry key is "host:port", so a host that already holds a colon would build a key
    	// that could clash with another server's.
    	if (host.indexOf(':') >= 0)
    		throw new IllegalArgumentException("Port number in host name");

    	// Force a port number.
    	if (port == 0)
    		port = Server.SERVICE_PORT;

    	// Check whether this server is already known.
    	ServerInfo serverConf = null;
    	ClientIf serverIf = null;
    	Monitor[] mList = null;
    	synchronized (stateLock) {
        	// This "host:port" key is rebuilt the same way in every callback, so a server is found
        	// again only by the exact host string and port it was added with.
        	String key = host + ':' + port;
    		serverConf = serverRegistry.get(key);
    		// Adding a known host and port again reuses its entry rather than creating a second
    		// one.
    		if (serverConf == null) {
    	    	// Add the server.
    			serverConf = new ServerInfo(host, port);
    			serverRegistry.put(key, serverConf);
    		}
    			
    	    // Now try to contact it.
    	    try {
    	    	serverIf = new ClientIf(this, host, port);
    	    } catch (ClusterException e) {
    	    	// The entry stays in the registry, marked closed by reportFail(), so a later add
    	    	// of the same host and port reuses it.
    	    	reportFail(serverConf, "could not connect to \"" + host + "\"", e);
    	    	return;
    	    }
    		
    		// Update the server's state.
    		serverConf.connected(serverIf);

    		// Monitors are copied under the lock and called after it is released, so a monitor may
    		// add or remove monitors, or call back into the cluster, without deadlocking or
    		// changing the list being walked.
    		mList = new Monitor[clusterMonitors.size()];
    		clusterMonitors.toArray(mList);
		}

		for (Monitor m : mList)
			m.serverConnected(serverConf);

		// Tell the server its configuration.
		try {
			// Configuration is requested outside the lock; the server's reply comes back later
			// through configured().
			serverIf.requestConfigure(threadFactor, threads);
		} catch (ClusterException e) {
			reportFail(serverConf, "communication problem with \"" + host + ":" + port + "\"", e);
			return;
		}
	}


	/**
	 * Report that a server could not be used, and mark it closed.
	 * 
	 * @param	conf		The server which failed.
	 * @param	msg			Description of the failure.
	 * @param	cause		The underlying cause.
	 */
	private void reportFail(ServerInfo conf, String msg, Throwable cause) {
		// The failure is wrapped so listeners and monitors always receive a ClusterException with
		// the original cause attached.
		Throwable t = new ClusterException(msg, cause);
		String host = conf.getName();
		conf.closed(t);

		// Listeners are told first with just the host name, then monitors with the full server
		// entry; both lists are copied so callbacks may change them.
		Listener[] lList = new Listener[workListeners.size()];
		workListeners.toArray(lList);
		for (Listener l : lList)
			l.serverFailed(host, t);

		Monitor[] mList = new Monitor[clusterMonitors.size()];
		clusterMonitors.toArray(mList);
		for (Monitor m : mList)
			m.serverClosed(conf, t);
	}


	/**
	 * Handle notification from a server that it has been configured.
	 * 
	 * @param	serverIf	The client interface for the server.
	 * @param	gwVer		The server's Glowworm version.
	 * @param	appVer		The server's application version.
	 * @param	cpus		The number of CPUs on the server.
	 * @param	threads		The number of threads the server will use.
	 */
	void configured(ClientIf serverIf, String gwVer, String appVer, int cpus, int threads) {
		assert looper.onThread();
		Monitor[] mList = null;
		ServerInfo serverConf = null;
		synchronized (stateLock) {
			String host = serverIf.getHostName();
			int port = serverIf.getPortNum();
			String key = host + ':' + port;
			serverConf = serverRegistry.get(key);
			// A configured reply must match a server that doAddServer() registered and left
			// pending; anything else breaks that ordering and is raised as an InternalError.
			if (serverConf == null)
				throw new InternalError("server \"" + key + "\" configured but not known");
			if (!serverConf.isPending())
				throw new InternalError("server \"" + key + "\" configured but not pending");

			// Make sure the server is compatible with us.
			String myGwVer = Version.getNameVersion();
			// Both the framework version and the application version must equal ours exactly; a
			// null version is treated as incompatible and the server is closed.
			if (gwVer == null || !gwVer.equals(myGwVer)) {
				Exception e = new Exception("server " + key + "/" + gwVer +
											" not compatible with " + myGwVer);
				serverClosed(serverIf, e);
				return;
			}
			if (appVer == null || !appVer.equals(appVersion)) {
				Exception e = new Exception("app on server " + key + "/" + appVer +
											" not compatible with " + appVersion);
				serverClosed(serverIf, e);
				return;
			}

			serverConf.configured(host, cpus, threads);

			// If a run is in progress, start the new server right away.
			if (clusterState == State.RUNNING) {
				try {
					// runningServers has its own lock because doStop() waits on it while not
					// holding stateLock.
					synchronized (runningServers) {
						runningServers.add(serverConf);
					}
					serverConf.started();
					serverIf.start(compParams, userServerStats);
				} catch (ClusterException e) {
					serverClosed(serverIf, e);
					return;
				}
			}

			mList = new Monitor[clusterMonitors.size()];
			clusterMonitors.toArray(mList);
		}

		for (Monitor m : mList)
			m.serverConfigured(serverConf);
	}


	/**
	 * Remove a server from the cluster.
	 * 
	 * @param	host		The server to remove.
	 * @param	port		The port number on which the server
	 * 						listens for connections.
	 */
	public void closeServer(final String host, final int port) {
		// Like addServer(), this only queues the work on the looper thread and returns.
		looper.invoke(new Looper.Job("removeServer " + host) {
			public void run() {
				doCloseServer(host, port);
			}
		});
	}
	
	
	/**
	 * Remove a server from the cluster.
	 * If the cluster is currently running, the server will stop any work
	 * it has in progress.
	 * The server ought to be a listener in a state other than initial.
	 * 
	 * @param	host		The server to remove.
     * @param	port		The port number on which the server
     * 						listens for connections.
	 */
	private void doCloseServer(String host, int port) {
		assert looper.onThread();

    	// Check whether this server is already known.
    	ServerInfo serverConf = null;
    	synchronized (stateLock) {
        	String key = host + ':' + port;
    		serverConf = serverRegistry.get(key);
        	// Closing a host and port that was never added, or never connected, does nothing.
        	if (serverConf == null || serverConf.getInterface() == null)
        		return;
		}
    		
	    // Disconnect it.
	    try {
	    	// A failed disconnect request closes the server with that error; it is then closed
	    	// again with no cause, which serverClosed() ignores once the entry is marked closed.
	    	serverConf.getInterface().requestDisconnect();
	    } catch (ClusterException e) {
	    	// We're closing the server now anyway...
	    	serverClosed(serverConf.getInterface(), e);
	    }
	    
	    serverClosed(serverConf.getInterface(), null);
	}

	
	/**
	 * Get the cluster state.
	 * 
	 * @return		The current cluster state.
	 */
	public State getState() {
		return clusterState;
	}

	
	/**
	 * Get the current cluster execution stats.
	 * The returned object may not be up-to the very last instant, but is
	 * neverless rapidly updated with work item results from the servers as
	 * they arrive.
	 * 
	 * @return		The current cluster execution stats.
	 */
	public ClusterStats getCurrentStats() {
		return clusterStats;
	}

	
    /**
     * Start a computation on the cluster.
     * Initially, the cluster is in READY state, with some set of servers
     * available.  When the computation is started, the servers are
     * informed of the job's configuration parameters, then any buffered
     * work items will be sent off to the online servers.  Then the
     * configuration will be sent along to any further servers which
     * connect.
     * It is an error to call this if the cluster is already doing a computation.
     * 
	 * @param	initCap		The event's initial number of work items,
	 * 						for reserving space.  This is not a hard
	 * 						limit, as many more items may be added
	 * 						during the run.
     * @param	params		Configuration parameters to be passed to
     * 						all servers at the start of the computation.
     * @param	cStats		The ClusterStats instance to use for this run.
     * @param	sStats		The ServerStats implementation to use to contain
     * 						server results.  This instance is used as a
     * 						template; it is not added to any working set. 
     */
    public void start(int initCap, Parameters params, ClusterStats cStats, ServerStats sStats)
    	throws ClusterException
    {
    	// Reset the server state, and save the configuration.
    	ArrayList<ServerInfo> servers = new ArrayList<ServerInfo>();
    	synchronized (stateLock) {
    		// start() is allowed only from READY; a second start while running, or a start while
    		// stopping, is raised as an InternalError.
    		if (clusterState == State.RUNNING) {
    			throw new InternalError("computation already running");
    		}
    		if (clusterState != State.READY)
    			throw new InternalError("invalid state: " + clusterState.name());
    		// An empty registry is refused, but servers that are known yet offline are accepted;
    		// such a run begins with no running servers until one configures.
    		if (serverRegistry.isEmpty())
    			throw new ClusterException("no compute nodes available");
    		
    		compParams = params;
    		// doStop() clears workQueue back to null, so a non-null queue here means a previous
    		// run did not finish stopping.
    		assert workQueue == null;

    		// Create a working queue for the work items.
    		// Make it a bit bigger than given otherwise they won't fit.
    		int size = Math.max(1, (int) (initCap * 1.2));
    		workQueue = new PriorityBlockingQueue<WorkItem>(size, queueComp);
    		userServerStats = sStats;

    		clusterStats = cStats;
    		// The stats object is marked running here and marked not running again by doStop().
    		clusterStats.setRunning(true);

    		// Make a list of all currently-online servers.
    		for (String key : serverRegistry.keySet()) {
    			ServerInfo server = serverRegistry.get(key);
    			if (server.isOnline())
    				servers.add(server);
    		}
	    	
	    	// Record the set of open servers for the run.
	    	synchronized (runningServers) {
	    		// The previous run's doStop() clears runningServers, so it must be empty here.
	    		assert runningServers.isEmpty();
	    		runningServers.addAll(servers);
	    	}

    		clusterState = State.RUNNING;
    		clusterError = null;
    		// Wakes any thread blocked in stop() so it sees the new state.
    		stateLock.notifyAll();
    	}

		// Tell all the servers to start, and give them some initial work.
		looper.invoke(new Looper.Job("doStart") {
			public void run() {
				doStart(servers);
			}
		});
    }

    
    /**
     * Start the given set of servers, which have just been notionally started.
     * 
	 * @param	servers		The servers to start.
     */
    private void doStart(ArrayList<ServerInfo> servers) {
    	assert looper.onThread();

    	// Monitors hear the RUNNING state before any per-server start event.
    	Monitor[] mList = new Monitor[clusterMonitors.size()];
		clusterMonitors.toArray(mList);
		for (Monitor m : mList)
			m.clusterState(clusterState);
    	
		// Now we can start the servers.
		for (ServerInfo server : servers) {
			try {
				// The server is marked started before the start request is sent; a failed request
				// closes it, and the monitors are still told it started.
				server.started();
				server.getInterface().start(compParams, userServerStats);
			} catch (ClusterException e) {
				serverClosed(server.getInterface(), e);
			}
			
			for (Monitor m : mList)
				m.serverStarted(server);
		};
    }
    
    
    /**
	 * Add some work items to the cluster work queue.
	 * If the cluster is currently running, the tasks may be immediately
	 * sent off for processing.  Otherwise, they are discarded.
	 *  
     * @param	items		The set of items to be added.
     */
    public void execute(WorkItem[] items) {
        execute(Arrays.asList(items));
    }
    
    
    /**
	 * Add some work items to the cluster work queue.
	 * If the cluster is currently running, the tasks may be immediately
	 * sent off for processing.  Otherwise, they are discarded.
	 *  
     * @param	items		The set of items to be added.
     */
    public void execute(Collection<WorkItem> items) {
    	synchronized (stateLock) {
        	if (clusterState != State.RUNNING)
        		return;
        	
    		workQueue.addAll(items);
    		pushWork();
    	}
    }

    
    /**
	 * Add a single work item to the cluster work queue.
	 * If the cluster is currently running, the task may be immediately
	 * sent off for processing.  Otherwise, it is discarded.
	 *  
     * @param	item		The item to be added.
     */
    public void execute(WorkItem item) {
    	synchronized (stateLock) {
        	if (clusterState != State.RUNNING)
        		return;
        	
        	workQueue.add(item);
	    	pushWork();
    	}
    }
    
    
    /**
     * Do any work we can.
     * This is done when we have new work, or when a server becomes available.
     * Sends items from the work queue to servers, up to the point that each
     * server has as much work pre-buffered as it wants.
     */
    private void pushWork() {
    	assert Thread.holdsLock(stateLock);
    	
    	for (String key : serverRegistry.keySet()) {
    		final ServerInfo conf = serverRegistry.get(key);
    		// Only servers that are online and have asked for work are served; the sending itself
    		// is queued on the looper thread because sendWork() must run there.
    		if (conf.isOnline() && conf.getWorkWanted() > 0) {
    			// DO we really want to do this in a seperate thread? :-/
    			looper.invoke(new Looper.Job("sendWork (X)") {
    				public void run() {
    					sendWork(conf);
    				}
    			});
    		}
    	}
    }
    
    
    /**
     * Handle a request from a server to get some more work.
     *
     * @param	serverIf	The client interface for the server making the
     * 						request.
     * @param	count		The number of jobs the server wants.
     */
    void getWork(ClientIf serverIf, int count) {
    	// Requests that arrive when no run is active, or from unknown or offline servers, are
    	// dropped.
    	synchronized (stateLock) {
	    	// Make sure the cluster is in the right state.
	        if (clusterState != State.RUNNING)
	        	return;
	
	        // Figure out what node this is.
	        String host = serverIf.getHostName();
	        int port = serverIf.getPortNum();
	    	String key = host + ':' + port;
	    	ServerInfo serverConf = serverRegistry.get(key);
	    	if (serverConf == null || !serverConf.isOnline())
	    		return;
	    	
	    	// Note how much work the server wants, then send off what work we can.
	    	serverConf.wantWork(count);
	    	sendWork(serverConf);
    	}
    }
    
    
    /**
     * Send some work to a server.
     * 
     * @param	conf		The server to which to send the work.
     */
    private void sendWork(ServerInfo conf) {
    	assert looper.onThread();
		synchronized (stateLock) {
	    	assert workQueue != null;
	    	
	    	// See how many work packets we have to send this server.
	    	// We'll send either the number the server wants, or the number of
	    	// jobs we have available, whichever is smaller.  Get that many
	    	// from the queue.
	    	int num = Math.min(conf.getWorkWanted(), workQueue.size());
	    	if (num == 0)
	    		return;
	    	WorkItem[] itemsStarted = new WorkItem[num];
	    	// All items are taken off the queue before any is sent, so the highest-priority items
	    	// under queueComp go to this server as a batch.
	    	for (int i = 0; i < num; ++i)
	    		itemsStarted[i] = workQueue.poll();
	    	
	    	for (int i = 0; i < num; ++i) {
	        	WorkItem work = itemsStarted[i];
	    		assert conf.getWorkWanted() > 0;

	    		// Add it to the set of in-progress items.
	    		long id = work.getId();
	    		// The item is entered in inProgress before it is sent, so a workStarted() or
	    		// workDone() reply, which fails hard on an unknown id, always finds it.
	    		inProgress.put(id, work);

	    		// Send it off.
	    		conf.sentWork(work);
	    		try {
		    		conf.getInterface().sendWork(work);
				} catch (ClusterException e) {
					// Put back the items of this batch that were never sent.
					for (int j = i + 1; j < num; ++j)
						workQueue.add(itemsStarted[j]);
					// There's nothing we can do about this, so kill the client.
					serverClosed(conf.getInterface(), e);
					// After a send failure, no more items are sent to this server in this batch.
					break;
				}
	    	}
		}

    }
    
    
    /**
     * Note that a work item has started.
     *
     * @param	serverIf	The client interface for the server making the
     * 						request.
     * @param	id			The ID of the item which has started.
     */
    void workStarted(ClientIf serverIf, long id) {
    	Listener[] lList = null;
    	WorkItem itemStarted = null;
    	ServerInfo serverConf = null;
    	synchronized (stateLock) {
	    	// Make sure the cluster is in the right state.
	        if (clusterState != State.RUNNING)
	        	return;
	
	        // Figure out what node this is.
	        String host = serverIf.getHostName();
	        int port = serverIf.getPortNum();
	    	String key = host + ':' + port;
	    	serverConf = serverRegistry.get(key);
	    	if (serverConf == null || !serverConf.isOnline())
	    		return;
	
	        // A started notice for an id that is not in progress breaks the sendWork() ordering
	        // and is raised as an InternalError.
	        if (inProgress.isEmpty())
	        	throw new InternalError("item started with none working: " + id);
	    	
	    	// Find the item which has started.
	        itemStarted = inProgress.get(id);
	        if (itemStarted == null)
	        	throw new InternalError("non-working item started: " + id);
	
	        // Figure out whom to tell.
	        lList = new Listener[workListeners.size()];
	        workListeners.toArray(lList);
    	}

		// Dispatch it to the listeners.
        for (Listener l : lList)
        	l.workStarted(itemStarted);
    }
    
    
    /**
     * Log some statistics about a server.
     * 
     * @param	serverIf	The client interface for the server making the
     * 						request.
     * @param	stats		The statistics from this server.
     */
    void serverStats(ClientIf serverIf, ServerStats stats) {
    	// Figure out what node this is.
        String host = serverIf.getHostName();
        int port = serverIf.getPortNum();
        
        Listener[] lList = null;
        Monitor[] mList;
        synchronized (stateLock) {
        	String key = host + ':' + port;
        	// Stats from a server that is unknown or offline are ignored.
        	ServerInfo server = serverRegistry.get(key);
	    	if (server == null || !server.isOnline())
	    		return;
	
	    	// FIXME: not accurate!  Could have some work since then!
    		server.setStats(stats);
    		
    		// Recompute the run's overall stats.
    		clusterStats.addCounts(stats);
    		
    		// Update the server's status for the GUI.
    		clusterStats.combineStatus(runningServers);
    		
	        lList = new Listener[workListeners.size()];
	        workListeners.toArray(lList);
	        
			mList = new Monitor[clusterMonitors.size()];
			clusterMonitors.toArray(mList);
        }
        
		// Each monitor gets this server's stats followed by the updated run totals; the calls are
		// made outside the lock.
		for (Monitor m : mList) {
			m.serverStats(host, port, stats);
			m.clusterStats(clusterStats);
		}

		// Dispatch it to the listeners.
        for (Listener l : lList)
        	l.stats(clusterStats);
    }
    
    
    /**
     * Note that a work item has completed.
     * 
     * @param	serverIf	The client interface for the server making the
     * 						request.
     * @param	result		The result of the work item which has completed.
     */
    void workDone(ClientIf serverIf, WorkItem.Result result) {
    	Listener[] lList = null;
    	WorkItem itemDone = null;
    	ServerInfo serverConf = null;
    	synchronized (stateLock) {
	        // Cluster might be stopping early.
	        if (clusterState != State.RUNNING)
	        	return;
	
	        // Figure out what node this is.
	        String host = serverIf.getHostName();
	        int port = serverIf.getPortNum();
	    	String key = host + ':' + port;
	    	serverConf = serverRegistry.get(key);
	    	if (serverConf == null || !serverConf.isOnline())
	    		return;
	    	
	    	// Find the item which has completed.
	        long id = result.getId();
	        if (inProgress.isEmpty())
	        	throw new InternalError("item completed with none working: " + id);
	        // Removing the item means a second result for the same id is raised as an
	        // InternalError.
	        itemDone = inProgress.remove(id);
	        if (itemDone == null)
	        	throw new InternalError("non-working item completed: " + id);
	
	        // Update its result.
	        itemDone.update(result);
	        
	        // The server's count of outstanding work is updated, which is what later lets it ask
	        // for more.
	        serverConf.doneWork(itemDone);
	
	        // See whether any listener wants the run to stop.
	        lList = new Listener[workListeners.size()];
	        workListeners.toArray(lList);
    	}

        boolean done = false;
        // "|=" is used instead of "||" so every listener sees the item, even after an earlier one
        // has asked for the run to stop.
        for (Listener l : lList)
    		done |= l.workDone(itemDone);
        
        // If some listener asked the run to stop, do so -- with a timeout.
        if (done) {
        	try {
        		// The stop runs on the thread that delivered this result, with a fixed 12-second
        		// limit; an interrupt is swallowed.
        		stop(SHUTDOWN_TIMEOUT);
        	} catch (TimeoutException e) {
        		// Yuck.
        		assert false : "thread pool did not shut down cleanly";
        	} catch (InterruptedException e) {
        	}

        	// Inform the listeners -- even if the stop didn't work out.
        	for (Listener l : lList)
        		l.complete(clusterStats);
        }
    }

    
    /**
     * Shut off all the servers; cancel all jobs and running jobs.
     * This call causes any computation to stop; a READY server is left
     * running, but no work will be processed until start() is called
     * again.
     * 
     * @param	timeout		Maximum time to wait for the servers
     * 						to stop, in milliseconds.
     * @return      		true if a stop happened and the cluster
     * 						is now in READY state; false if it
     * 						wasn't running and is still in that state.
     * @throws InterruptedException	Control thread was interrupted.
     * @throws TimeoutException		The cluster did not stop in time.
     */
    public boolean stop(final long timeout)
    		throws InterruptedException, TimeoutException
    {
    	// Don't bother to do anything if we're already stopped.
    	if (clusterState == State.READY)
    		return false;

    	// If we're on the right thread, do the stop immediately.  This can
    	// avoid deadlocks, for example when we're called from an event
    	// handler.  Otherwise, do it asynchronously, then wait for it to
    	// finish.
    	if (looper.onThread()) {
    		doStop(timeout);
    	} else {
    		looper.invoke(new Looper.Job("doStop") {
    			public void run() {
    				doStop(timeout);
    			}
    		});
    	}
		
        // Wait for some other thread to get the job done.
        long start = System.currentTimeMillis();
		// This wait runs in both cases; when doStop() ran directly, the state is normally READY
		// already and the loop ends at once.
		synchronized (stateLock) {
			for (;;) {
				if (clusterState == State.READY)
					break;
				if (clusterState == State.START)
					throw new IllegalStateException("in START state in stop()");
				// doStop() sets clusterError when servers did not confirm the stop in time; that
				// timeout is rethrown here even though the state has already reached READY.
				if (clusterError != null)
					throw clusterError;
				
				// The time left is measured from a single start time, e.g. a 12000 ms limit with
				// 5000 ms gone leaves 7000, so repeated wakeups never extend the total wait.
				long left = (start + timeout) - System.currentTimeMillis();
				if (left <= 0)
		    		throw new TimeoutException("cluster failed to stop (" + clusterState + ")");
				// wait() releases stateLock while blocked, so doStop() can take it to change the
				// state.
				stateLock.wait(left);
			}
		}
		return true;
	}
    
    
    /**
     * Stop the running computation; must be called on the looper thread.
     * 
     * @param	timeout		Maximum time to wait for the servers
     * 						to stop, in milliseconds.
     */
    private void doStop(long timeout) {
    	assert looper.onThread();
    	Monitor[] mList;
    	
        synchronized (stateLock) {
            // doStop() is allowed only in READY or RUNNING; in READY it does nothing, so running
            // it twice is harmless.
            if (clusterState != State.READY && clusterState != State.RUNNING)
                throw new IllegalStateException("in " + clusterState + " state in doStop()");
            if (clusterState == State.READY)
                return;
            assert clusterState == State.RUNNING;
            
            // Tell people that we're stopping.
            clusterState = State.STOPPING;
            clusterError = null;
            stateLock.notifyAll();
            
            // Clear out any work which has not been sent.
            workQueue.clear();
            
	    	mList = new Monitor[clusterMonitors.size()];
	    	clusterMonitors.toArray(mList);
        }

		for (Monitor m : mList)
			m.clusterState(clusterState);
    	
        // Tell all the servers to stop.
        Set<String> servers = serverRegistry.keySet();
        for (String key : servers) {
            ServerInfo conf = serverRegistry.get(key);
            if (!conf.isOnline())
            	continue;

            // Stop the server.  It will be removed from the running set
            // once it acknowledges the stop.
			ClientIf serverIf = conf.getInterface();
			try {
				serverIf.stop();
			} catch (ClusterException e) {
				serverClosed(serverIf, e);
			}
			conf.stopped();
			
			for (Monitor m : mList)
				m.serverStopped(conf);
        }
        
        // Wait for all the servers to signal that they've actually stopped.
        // They are removed from runningServers when they stop.
    	boolean done;
        // Servers leave runningServers through terminated(), called from serverStopped() or
        // serverClosed(), and the last one out calls notify() on this list.
        synchronized (runningServers) {
			try {
				// A single wait of up to "timeout" ms. If the list is still not empty afterwards,
				// the run is counted as timed out, and the list is cleared either way.
				if (!runningServers.isEmpty())
					runningServers.wait(timeout);
	        	done = runningServers.isEmpty();
				runningServers.clear();
				
				// The 200 ms pause happens while the runningServers lock is held, so terminated()
				// calls from late stop replies are held back until it ends.
				Thread.sleep(200L);
			} catch (InterruptedException e) {
				// An interrupt during the wait is turned into an unchecked exception, since this
				// runs as a looper job.
				throw new IllegalStateException("interrupted in doStop()", e);
			}
        }
        
        // Now we can safely update the state and reset everything.
        synchronized (stateLock) {
	        // The reset happens in one locked block, so a thread waiting in stop() sees READY and
	        // clusterError change together.
	        clusterStats.setRunning(false);
	        inProgress.clear();
	        clusterState = State.READY;
	
	        mList = new Monitor[clusterMonitors.size()];
	        clusterMonitors.toArray(mList);
			for (Monitor m : mList)
				m.clusterState(clusterState);
			// clusterError is what makes a stop() caller throw TimeoutException even though the
			// state is READY.
			if (!done)
				clusterError = new TimeoutException("cluster did not stop in time");
			else
				clusterError = null;
	        stateLock.notifyAll();
	        // workQueue goes back to null, which start() asserts; execute() does not touch it
	        // while the state is not RUNNING.
	        workQueue = null;
        }
    }
    
    
    /**
     * Handle notification from a server that it has completed shut-down.
     * 
     * @param	serverIf	The client interface for the server making the
     * 						request.
     * @param	wasRunning	True iff the server was running.
     */
    void serverStopped(ClientIf serverIf, Boolean wasRunning) {
    	assert !looper.onThread();
    	
        // Figure out whom we're talking about.
        synchronized (stateLock) {
	        // Stop acknowledgements count only during STOPPING; in any other state they are
	        // ignored.
	        if (clusterState != State.STOPPING)
	        	return;
	        
	        String host = serverIf.getHostName();
	        int port = serverIf.getPortNum();
	    	String key = host + ':' + port;
	    	ServerInfo serverConf = serverRegistry.get(key);
	    	if (serverConf == null || !serverConf.isOnline())
	    		return;
	
	        serverConf.stopped();
	        terminated(serverConf);
        }
    }
    
    
    /**
     * Handle notification from a server that it has closed.
     * 
     * @param 	serverIf	Client interface to the server in question.
     * @param	cause		If the server was closed unexpectedly, the
     * 						reason.  Otherwise null.
     */
    void serverClosed(final ClientIf serverIf, final Throwable cause) {
    	// Update the state information.
        Monitor[] mList;
    	final ServerInfo conf;
        synchronized (stateLock) {
            String host = serverIf.getHostName();
            int port = serverIf.getPortNum();
        	String key = host + ':' + port;
        	conf = serverRegistry.get(key);
        	// Once a server is marked closed, further close notices for it do nothing, so a server
        	// can be closed from several paths safely.
        	if (conf == null || conf.isClosed())
        		return;
        	
	        switch (clusterState) {
    		// During a run, the server's outstanding items are put back on the queue and handed to
    		// other servers at once, without waiting for the failed server to acknowledge.
    		case RUNNING:
    	    	// The server is no longer part of the run.
    	        terminated(conf);
    	        
		        // Cancel any jobs which are running on the server.  We don't
				// wait for the server's ack, because it might be gone.
		        List<WorkItem> processing = conf.getOutstandingJobs();
		        for (WorkItem t : processing) {
		        	long id = t.getId();
		            inProgress.remove(id);
		            workQueue.add(t);
		        }
		        pushWork();
		        break;
    		case STOPPING:
    	        // During a stop, the closed server counts as having stopped, so doStop() is not
    	        // left waiting for it.
    	        terminated(conf);
    			break;
    		case START:
    		case READY:
    			break;
	        }

	        mList = new Monitor[clusterMonitors.size()];
	        clusterMonitors.toArray(mList);
        };

        // Mark the server as closed, so no new work is sent.
        conf.closed(cause);

        // The interface is closed and monitors are told on the looper thread, because this
        // method may be called on the interface's own network thread, where the close would hang.
        looper.invoke(new Looper.Job("serverClosed") {
        	public void run() {
        		serverIf.close();
	    		for (Monitor m : mList)
	    			m.serverClosed(conf, cause);
        	}
        });
    }
    
    
    /**
     * Record that a server is now in Terminated state.
     * This is used mostly at cluster shut-down; if we're waiting for
     * all servers to tell us they've stopped, and this is the last one
     * out, notify the control thread.
     * 
     * @param	serverConf	The server which is now terminated.
     */
    private void terminated(ServerInfo serverConf) {
    	// Callers must hold stateLock; runningServers is always locked second, after stateLock.
    	assert Thread.holdsLock(stateLock);
    	
        synchronized (runningServers) {
        	// Servers that are not part of the current run are ignored, so each one is counted
        	// once.
        	if (!runningServers.remove(serverConf))
        		return;
        	
            // notify() wakes the single waiter in doStop() only when the last running server has
            // left.
            if (runningServers.isEmpty())
            	runningServers.notify();
        }
	}


	/**
     * Handle shutdown of this object.
     */
    public void shutdown() {
    	// Any stop failure, including a timeout, is ignored so the rest of the shutdown still
    	// happens.
    	try {
        	stop(2000L);
    	} catch (Exception e) {
    		// we're getting out anyway....
    	}
    	
        // Run down any connections from clients.
        Set<String> servers = serverRegistry.keySet();
        for (String key : servers) {
            ServerInfo server = serverRegistry.get(key);
            ClientIf cif = server.getInterface();
            // Servers that never connected have no interface to close.
            if (cif != null)
                cif.close();
        }

        if (localServer != null)
            localServer.shutdown();
        if (clusterUi != null)
            clusterUi.dispose();

        // The looper is shut down last, after any stop work queued on it.
        looper.shutdown();
    }

    
    /**
     * Run an arbitrary job on this Cluster's thread.
     * This method allows an external user of this Cluster to get
     * code executed on the Cluster's work Looper.  This can be helpful
     * in ensuring that such code runs within correct synchronisation.
     * 
     * @param   job     The job to run.  Its run() method will
     * 		 			actually be invoked.
     */
    void invoke(Looper.Job job) {
    	looper.invoke(job);
    }
    
    
    /**
     * Return a string representation of this object.
     * 
     * @return			This object as a string.
     */
    public String toString() {
    	StringBuilder res = new StringBuilder(200);
        Set<String> servers = serverRegistry.keySet();
        boolean first = true;
        for (String key : servers) {
        	// "; " separates servers, with none before the first; an empty registry gives an empty
        	// string.
        	if (first)
        		first = false;
        	else
        		res.append("; ");
            ServerInfo conf = serverRegistry.get(key);
            res.append(conf.getName());
            res.append(", ");
            res.append(conf.getThreads());
            res.append(" threads, ");
            res.append(conf.getState().name());
        }
        return res.toString();
    }


    // ******************************************************************** //
    // Inner Classes.
    // ******************************************************************** //
    
    /**
     * Interface for a class that wants to be informed of new work results.
     * 
     */
    public interface Listener {
    	
    	/**
    	 * Inform the listener that a work item has started.
    	 * 
    	 * @param	item		The WorkItem which has started.
    	 */
    	public void workStarted(WorkItem item);

    	/**
    	 * Pass the listener some stats on the overall run evolution.
    	 * 
    	 * @param	stats		The stats to be sent.
    	 */
    	public void stats(ClusterStats stats);

    	/**
    	 * Inform the listener that a work item has completed.
    	 * 
    	 * @param	item		The WorkItem which has completed.
    	 * @return				true iff the computation should terminate.
    	 */
    	public boolean workDone(WorkItem item);

    	/**
         * Inform the listener that the computation is now complete.
    	 * 
    	 * @param	stats		The final stats for the run.
    	 */
    	public void complete(ClusterStats stats);
    	
    	/**
    	 * Inform the listener that a server has failed.
    	 * The failed server will not be available for work.
    	 * 
    	 * @param	host		The name of the server.
    	 * @param	cause		The reason for the failure.
    	 */
    	public void serverFailed(String host, Throwable cause);
    	
    }
    
    
    /**
     * Interface for a class that wants to monitor the evolution of the
     * cluster.
     * 
     */
    public interface Monitor {
    	
    	/**
    	 * Indicate reported change in Cluster state.
    	 * 
    	 * @param	state		The newly-reported state.
    	 */
    	public void clusterState(Cluster.State state);

    	/**
    	 * Inform the monitor about the overall statistics for the run.
    	 * 
    	 * @param	stats		The stats to report.
    	 */
    	public void clusterStats(ClusterStats stats);

    	/**
    	 * Inform the monitor about a new server added to the cluster.
    	 * The server has been contacted, but has not yet been started
    	 * with the current set of parameters.
    	 * 
    	 * @param	info		The connected server.
    	 */
    	public void serverConnected(ServerInfo info);

    	/**
    	 * Inform the monitor about a new server added to the cluster.
    	 * The server has been configured.
    	 * 
    	 * @param	info		The new server.
    	 */
    	public void serverConfigured(ServerInfo info);

    	/**
    	 * Inform the monitor that a server has been started.
    	 * 
    	 * @param	info		The running server.
    	 */
    	public void serverStarted(ServerInfo info);

    	/**
    	 * Inform the monitor about statistics for a server.
    	 * 
    	 * @param	host		The server's name.
    	 * @param	port		The server's port number.
    	 * @param	stats		The stats to be sent.
    	 */
    	public void serverStats(String host, int port, ServerStats stats);

    	/**
    	 * Inform the monitor that a server has been stopped.
    	 * 
    	 * @param	info		The server.
    	 */
    	public void serverStopped(ServerInfo info);

    	/**
    	 * Inform the monitor that a server has failed.
    	 * 
    	 * @param	info		The failed server.
    	 * @param	cause		If the server was closed unexpectedly, the
    	 * 						reason.  Otherwise null.
    	 */
    	public void serverClosed(ServerInfo info, Throwable cause);
    	
    }


    // ******************************************************************** //
    // Private Data.
    // ******************************************************************** //
    
    /**
     * The application version.
     */
    private final String appVersion;

    /**
     * Looper which runs work in the cluster.
     */
    private final Looper looper;

    /**
     * The currently-available servers.
     */
    private final HashMap<String, ServerInfo> serverRegistry;

    /**
     * Servers in active use by the current run.
     */
    private final ArrayList<ServerInfo> runningServers;
    
    /**
     * The currently-registered cluster monitors.
     */
    private final ArrayList<Monitor> clusterMonitors;
    
    /**
     * The currently-registered work listeners.
     */
    private final ArrayList<Listener> workListeners;

    /**
     * The GUI's window, if open.
     */
    private ClusterMonitor clusterUi = null;
    
    /**
     * The local server, if we're running one.
     */
    private Server localServer = null;

    /**
     * Factor to convert server-claimed CPU count to threads.
     */
    private final float threadFactor;
    
    /**
     * Cluster state.
     */
    private State clusterState = State.START;

    /**
     * Condition state for waiters.
     * If non-null, then this is the exception to which threads waiting
     * to get to a particular cluster state should be aborted.
     */
    private TimeoutException clusterError = null;
    
    /**
     * Lock for state variables.
     */
    private Object stateLock = new Object();

    /**
     * This is the queue of WorkItems to be executed.
     * The order in which queued items are executed is determined by
     * the queueComp value.
     */
    private PriorityBlockingQueue<WorkItem> workQueue = null;
    
    /**
     * The comparator used to order work items in the work queue.
     */
    private final Comparator<WorkItem> queueComp;
	
    /**
     * Statistics for all servers for this run.
     */
    private ClusterStats clusterStats;
    
	/**
	 * User's configuration parameters, set at run start.
	 */
	private Parameters compParams = null;
	
	/**
	 * User's template for per-server result objects.
	 */
	private ServerStats userServerStats;
	
	/**
	 * The set of live WorkItems being actively processed.
	 */
	private final HashMap<Long, WorkItem> inProgress = new HashMap<Long, WorkItem>();

	
    // ******************************************************************** //
    // Class Data.
    // ******************************************************************** //

    /**
     * Maximum shutdown waiting time, in ms.
     */
    private static final long SHUTDOWN_TIMEOUT = 12000;
    

}
