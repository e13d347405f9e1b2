package org.evmelin.glowworm;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a set of information about a server.
 */
public class ServerInfo {
	
	// ******************************************************************** //
	// Constructor.
	// ******************************************************************** //

	/**
	 * Create a new ServerInfo object for the given host and port number.
	 * 
	 * @param host				Host name or IP for the server to connect to.
	 * @param port				Port # for the server socket.
	 */
	ServerInfo(String host, int port) {
		// The port is passed separately, so any colon in the host is rejected. A null host throws
		// NullPointerException here.
		if (host.indexOf(':') >= 0)
			throw new IllegalArgumentException("Port number in host name");
		// Zero and negative port numbers are rejected.
		if (port <= 0)
			throw new IllegalArgumentException("Invalid port number " + port);
		hostName = host;
		portNum = port;
		currentState = State.START;
		currentError = null;
	}


	// ******************************************************************** //
	// General Info.
	// ******************************************************************** //
	
	/**
	 * Get the current remote interface.
	 * 
	 * @return					The remote interface.
	 */
	ClientIf getInterface() {
		return engineIf;
	}
	
	
	// ******************************************************************** //
	// Server.java Interface.
	// ******************************************************************** //
	
	/**
	 * Set the server's connection info, after it's connected to it.
	 * 
	 * @param engine			The client's interface.
	 */
	void connected(ClientIf engine) {
		// A new connection always returns to PENDING and drops any error left from an earlier
		// FAILED close.
		engineIf = engine;
		currentState = State.PENDING;
		currentError = null;
	}
	
	
	/**
	 * Set the server's configuration, once we've been configured.
	 * 
	 * @param host				The server's host name.
	 * @param cpus				Actual number of CPUs in the server.
	 * @param threads			Number of compute threads in the server.
	 */
	void configured(String host, int cpus, int threads) {
		// The host name is replaced by the one reported at configuration time.
		hostName = host;
		numCpus = cpus;
		numThreads = threads;
		currentState = State.ONLINE;
		currentError = null;
	}
	
	
	/**
	 * Indicate that the server has been closed.
	 * 
	 * @param cause				The error that caused the close, or null
	 * 							for a normal close.
	 */
	void closed(Throwable cause) {
		// stopped() must run first. It clears outstanding work and demand, but it also sets
		// ONLINE, which the next line then overwrites.
		stopped();
		currentState = cause == null ? State.OFFLINE : State.FAILED;
		currentError = cause;
	}
	
	
	// ******************************************************************** //
	// State Classes.
	// ******************************************************************** //
	
	enum State {
		/**
		 * Transitions made here: START, then PENDING on connected, then ONLINE on configured. From
		 * ONLINE, started gives RUNNING and stopped gives ONLINE again. closed gives OFFLINE with
		 * no cause, or FAILED with one.
		 */
		START,
		PENDING,
		ONLINE,
		RUNNING,
		OFFLINE,
		FAILED
	};

	
	// ******************************************************************** //
	// General Inquiry.
	// ******************************************************************** //
	
    /**
     * Get the server's host name.
     * 
     * @return					The server's host name.
     */
    public String getName() {
    	return hostName;
    }

	
    /**
     * Get the port number of the server to connect to.
     * 
     * @return					Port number of the server to connect to.
     */
    public int getPort() {
    	return portNum;
    }

	
    /**
     * Get the online state of the server.
     * 
     * @return					The server's state.
     */
    public State getState() {
    	return currentState;
    }
    
    
    /**
     * Get the number of CPUs being used in the sever.
     * 
     * @return					Number of CPUs.
     */
    public int getCpus() {
    	return numCpus;
    }
    
    
    /**
     * Get the number of compute threads being run on the server.
     * 
     * @return					Number of threads.
     */
    public int getThreads() {
    	return numThreads;
    }
    
    
    /**
     * Return an indication of whether the connection is still pending --
     * that is, we are waiting for the client to accept it.
     * 
     * @return					true iff we have yet to hear from the client.
     */
    public boolean isPending() {
    	if (currentState == State.PENDING)
    		return true;
    	else
    		return false;
    }
    
    
    /**
     * Return an indication that the server is currently online
     * (configured or running).
     * 
     * @return					true iff the server is online.
     */
    public boolean isOnline() {
    	if (currentState == State.ONLINE || currentState == State.RUNNING)
    		return true;
    	else
    		return false;
    }
    
    
    /**
     * Return an indication that the client is currently shut down.
     * 
     * @return					true iff the client is shut down.
     */
    public boolean isClosed() {
    	if (currentState == State.OFFLINE || currentState == State.FAILED)
    		return true;
    	else
    		return false;
    }
    
    
    /**
     * Get the last error the client reported, if the client has
     * failed.
     * 
     * @return					The last error the client reported,
     * 							or null.
     */
    public Throwable getError() {
    	// The stored error is kept after leaving FAILED but is reported only while the state is
    	// FAILED.
    	return currentState == State.FAILED ? currentError : null;
    }
    

	// ******************************************************************** //
    // Computation State Changes.
    // ******************************************************************** //
    
	/**
	 * Indicate that the server has started computing.
	 */
	void started() {
		currentState = State.RUNNING;
	}
	
	
    /**
     * Get the number of additional work units the server wants;
     * zero if the server is not online.
     * 
     * @return					The number of additional work units
     * 							required.
     */
    int getWorkWanted() {
        // Demand is kept while offline but is reported as zero.
        return isOnline() ? workWanted : 0;
    }
    
    
    /**
     * Notify the list that we want work items.
     * 
     * @param	count		Number of work items wanted.
     */
    void wantWork(int count) {
        assert (count > 0);
        // Demand adds up across calls, and each sentWork uses one of it. For example, wantWork(3)
        // followed by three sentWork calls leaves 0.
        workWanted += count;
    }
    
    
    /**
     * Notify the list that we're sending this work item --
     * ie. that some server wants it.
     * 
     * @param	work		The item we're about to send to a client.
     */
	void sentWork(WorkItem work) {
		assert (work != null);
		processing.add(work);
		--workWanted;
	}


	/**
	 * Update the current statistics from the latest client message.
	 * 
	 * @param	stats		New statistics for this server.
	 */
	void setStats(ServerStats stats) {
		currentStats = stats;
	}

    
    /**
     * Return an indication of whether we have statistics for this server.
     * 
     * @return				true iff statistics have been set for
     * 						this server.
     */
    public boolean hasStats() {
        return (currentStats != null);
    }
	
	
	/**
	 * Get the stats for this server.
	 * 
	 * @return				Our current computation stats.
	 */
	public ServerStats getCurrentStats() {
		return currentStats;
	}
	
	
    /**
     * Get the number of work items we've given this client, but for
     * which we've not yet received responses.
     * 
     * @return			The number of outstanding items.
     */
    int outstandingJobs() {
    	return processing.size();
    }


    /**
     * Get the list of work items this server is processing.
     * 
     * @return			The list of oustanding WorkItems.
     */
    List<WorkItem> getOutstandingJobs() {
    	// This returns the live list, not a copy, so changes made by the caller change this
    	// record.
    	return processing;
    }


    /**
     * Notify the list that we received a response to this item from the
     * server, and so it has completed.
     * 
     * @param	work		The item we just got a response for.
     */
	void doneWork(WorkItem work) {
		assert (work != null);
        // An item not in the list is ignored. Otherwise the first equal entry is removed.
        processing.remove(work);
	}
	

	/**
	 * The client has been stopped.
	 */
	void stopped() {
		// Stopping returns to ONLINE and drops all outstanding items and any unmet demand.
		currentState = State.ONLINE;
		processing.clear();
		workWanted = 0;
	}
	

	// ******************************************************************** //
	// Class Methods.
	// ******************************************************************** //

	/**
	 * Get the string representation of this server info.
	 * 
	 * @return				String representation of this object.
	 */
	public String toString() {
		return String.format("%s: %d CPUs, %d threads",
							 hostName, numCpus, numThreads);
	}


	// ******************************************************************** //
	// Private Data.
	// ******************************************************************** //
	
     // The server we monitor.
    private String hostName;
    private int portNum;
    private int numCpus;
    private int numThreads;

    // Our remote interface.
    private ClientIf engineIf;
    
    // Our current state and error info.
    private State currentState;
    private Throwable currentError;
    
    // The work items this server is processing.
    private ArrayList<WorkItem> processing =
    						new ArrayList<WorkItem>();
    
    // How many work items this client wants.
    private int workWanted = 0;
    
    // Current statistics for this server.
    private ServerStats currentStats;
    
}
