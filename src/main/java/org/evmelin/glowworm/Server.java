package org.evmelin.glowworm;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.serialization.ClassResolver;
import io.netty.handler.codec.serialization.ObjectDecoder;
import io.netty.handler.codec.serialization.ObjectEncoder;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.evmelin.utils.Looper;

public class Server
{

	/**
	 * Default port for the server.
	 */
	public static final int SERVICE_PORT = 51215;
	
	/**
	 * First internal port for server threads.
	 */
	static final int FIRST_INT_PORT = SERVICE_PORT + 100;
	
	/**
	 * Last internal port for server threads.
	 */
	static final int LAST_INT_PORT = FIRST_INT_PORT + 99;
	
	/**
	 * Interval at which we send server stats to the client, in ms.
	 */
	public static final int STATS_INTERVAL = 4000;
	
	
    /**
	 * Create a server.  The server is created in state
	 * {@link ServerInfo.State#START}.  It will stay in this state until a
	 * client connects, in state {@link ServerInfo.State#PENDING}.  Then the
	 * client can send configuration info, which moves us to state
	 * {@link ServerInfo.State#ONLINE}.  Finally the client can send out a
	 * request to start work, moving us to {@link ServerInfo.State#RUNNING}.
	 * <p>
	 * Once the server is started, it will continue to listen for connections
	 * indefinitely.  To close down, call {@link #shutdown}.
	 * 
	 * @param	appVer		Version string for this application.
     * @param	port 		Port on which to listen.
     * @throws	ClusterException
     * 						Unable to bind to the server port.
     */
    public Server(String appVer, int port)
    	throws ClusterException
    {
    	appVersion = appVer;
    	if (port == 0)
    		port = SERVICE_PORT;
    	String guessHost = "<no hostname>";
    	try { guessHost = InetAddress.getLocalHost().getHostName(); }
    	catch (UnknownHostException e) { }
    	serverConf = new ServerInfo(guessHost, port);

    	looper = new Looper("Server-" + port);
    	serverMonitors = new ArrayList<Monitor>();
    	
        // Configure the server.
    	bossGroup = new NioEventLoopGroup();
        workerGroup = new NioEventLoopGroup();
        ServerBootstrap b = new ServerBootstrap();
        b.group(bossGroup, workerGroup);
        b.channel(NioServerSocketChannel.class);
        b.childHandler(new ChannelInitializer<SocketChannel>() {
                @Override
                public void initChannel(SocketChannel ch) throws Exception {
                	ClassLoader cl = getClass().getClassLoader();
                	ClassResolver resolver = 
                		Message.resolver(cl);
                    ObjectEncoder enc = new ObjectEncoder();
					ch.pipeline().addLast(enc, new ObjectDecoder(resolver),
										  new CommsHandler());
                }
            });
        b.option(ChannelOption.SO_BACKLOG, 128);
        b.option(ChannelOption.SO_RCVBUF, 256 * 1024);
        b.option(ChannelOption.SO_SNDBUF, 256 * 1024);
        b.childOption(ChannelOption.SO_KEEPALIVE, true);

        // Bind and start to accept incoming connections.
        ChannelFuture bindFut = b.bind(port);
        Throwable cause = null;
        try {
        	bindFut.sync();
        	if (! bindFut.isSuccess())
        		cause = bindFut.cause();
        } catch (Exception e) { cause = e; }
        if (cause != null) {
        	workerGroup.shutdownGracefully();
        	bossGroup.shutdownGracefully();
            looper.shutdown();
        	throw new ClusterException("unable to bind to network", cause);
        }
    }

    /**
     * Add a monitor to the server.  This monitor will receive callbacks
     * on all server events.  The monitor MUST be removed with
     * {@link #removeMonitor} as soon as it is no longer needed.
     * 
     * @param	m			The monitor to be added.
     */
    void addMonitor(Monitor m) {
        serverMonitors.add(m);
        
        // Catch up its state.
		switch (serverConf.getState()) {
		case START:
		case OFFLINE:
		case FAILED:
			m.initialised(serverConf);
			break;
		case PENDING:
			m.initialised(serverConf);
			m.clientConnected(serverConf);
			break;
		case ONLINE:
			m.initialised(serverConf);
			m.clientConnected(serverConf);
			m.configured(serverConf);
			break;
		case RUNNING:
			m.initialised(serverConf);
			m.clientConnected(serverConf);
			m.configured(serverConf);
			m.started(serverConf);
			break;
		}
    }

    /**
     * Remove a monitor from the server.
     * 
     * @param	s			The monitor to be removed.
     */
    void removeMonitor(Monitor s) {
        serverMonitors.remove(s);
    }
    
    /**
     * Query whether a client is connected here.
     * 
     * @return				True if a client is connected.
     */
    boolean isConnected() {
    	if (clientChannel != null)
    		return true;
    	else
    		return false;
    }
    
    /**
     * Query whether this server is running now.
     * 
     * @return				True if we're running.
     */
    boolean isRunning() {
    	if (threadPool == null || threadPool.isShutdown())
    		return false;
    	else
    		return true;
    }
    
    /**
     * Notification that a client has connected to us.
     * 
     * @param	chan		The newly-connected client.
     */
    private void connected(Channel chan) {
    	Monitor[] mList = null;
    	synchronized (clientLock) {
    		if (clientChannel != null) {
    			chan.close();
    			return;
    		}
    		clientChannel = chan;
	        serverConf.connected(null);
	        mList = new Monitor[serverMonitors.size()];
	        serverMonitors.toArray(mList);
    	}
        for (Monitor m : mList)
        	m.clientConnected(serverConf);
    }
    
    /**
     * Configure the server as soon as we're connected to the client.
     * 
     * @param	name		The server's name.
     * @param	tf			Thread factor.
     * @param	threads		Thread override.
     */
    private void configure(String name, float tf, int threads) {
    	int nCpus = Runtime.getRuntime().availableProcessors();
    	if (threads == 0)
    		threads = Math.round(nCpus * tf);
    	
    	// Pass back information about the system configuration.
    	String gwVer = Version.getNameVersion();
        sendMessage(Message.Code.CONFIG, gwVer, appVersion, nCpus, threads);
        
        // Update our config state.
        serverConf.configured(name, nCpus, threads);
        Monitor[] mList = new Monitor[serverMonitors.size()];
        serverMonitors.toArray(mList);
        for (Monitor m : mList)
        	m.configured(serverConf);
    }

    /**
     * Notification that a client has unexpectedly disconneced from us.
     */
    private void disconnected() {
    	Monitor[] mList = null;
        stopWork(false);
        synchronized (clientLock) {
        	if (clientChannel != null) {
    	        serverConf.closed(null);
    	    	clientChannel = null;
        	}
    	    mList = new Monitor[serverMonitors.size()];
    	    serverMonitors.toArray(mList);
        }
        for (Monitor m : mList)
        	m.clientDisconnected(serverConf);
    }
    
    /**
     * Cleanly disconnect this server from the client.
     */
    void disconnect() {
    	if (clientChannel == null)
    		return;
    	stopWork(false);
    	ChannelFuture closeFut = null;
    	Monitor[] mList = null;
    	synchronized (clientLock) {
    		if (clientChannel == null)
    			return;
	        serverConf.closed(null);
	        sendMessage(Message.Code.CLOSED);
	        closeFut = clientChannel.close();
	        clientChannel = null;
		    mList = new Monitor[serverMonitors.size()];
		    serverMonitors.toArray(mList);
    	}
    	try {
    		closeFut.sync();
            for (Monitor m : mList)
            	m.closed(serverConf);
    	} catch (InterruptedException e) { }
    }

    /**
     * Notifcation that we've had a fatal error.
     * 
     * @param	cause		Error which occurred.
     */
    private void failed(Throwable cause) {
    	// The pool is stopped before clientLock is taken, as in stopWork().
    	boolean wasRunning = stopExecutor();
    	synchronized (clientLock) {
	        serverConf.closed(cause);
    	}
        sendMessage(Message.Code.FAILED, wasRunning, cause);

    	Monitor[] mList = new Monitor[serverMonitors.size()];
        serverMonitors.toArray(mList);
        for (Monitor m : mList)
        	m.closed(serverConf);
    }

    /**
     * Start the work server with a given computation.
     */
    private void startWork(Parameters params, ServerStats stats) {
    	Monitor[] mList = null;
    	synchronized (threadLock) {
    		compParams = params;
    		compParams.prepare();

    		assert(threadPool == null);
	        threadPool = new WorkExecutor(serverConf.getThreads());
	        workRequested = 0;
        	serverConf.started();
	        serverStats = stats;
        	serverStats.setNumCpus(serverConf.getCpus());
        	serverStats.setRunning(true);
    	    mList = new Monitor[serverMonitors.size()];
    	    serverMonitors.toArray(mList);
    	}
        
    	requestWork();
    	
        for (Monitor m : mList)
        	m.started(serverConf);

        looper.kill(statsReporter);
        looper.invoke(statsReporter);
    }
    
    /**
     * Add work to the work server.
     * 
     * @param	item		Work item to add.
     */
    private void addWork(WorkItem item) {
    	synchronized (threadLock) {
	    	if (threadPool == null || threadPool.isShutdown())
	    		return;
	    	
	    	if (workRequested > 0)
	    		--workRequested;
	    	threadPool.execute(new WorkRunner(item));
    	}
    }
    
    /**
     * Notification that we have started calculating work item.
     * 
     * @param	item		Work item started.
     */
    private final void itemStarted(WorkItem item) {
    	assert(looper.onThread());
    	synchronized (threadLock) {
	    	if (threadPool == null || threadPool.isShutdown())
	    		return;
	
	        sendMessage(Message.Code.WORKING, item.getId());
    	}
    }
    
    /**
     * Notification that we have completed calculating a work item.
     * 
     * @param	result		Result of the work item.
     * @param	time		Time taken to calculate this item.
     */
    private final void itemCompleted(WorkItem.Result result, long time) {
    	assert(looper.onThread());
    	synchronized (threadLock) {
	    	if (threadPool == null || threadPool.isShutdown())
	    		return;
	
	        serverStats.itemCompleted(time);
	        sendMessage(Message.Code.DONE, result);
    	}
	    
                // Update stats now.
    	looper.rescheduleAfter(statsReporter, 0L);
                
                // Make another request for work if necessary.
        requestWork();
    }

    /**
     * Stop the work server.
     * 
     * @param	notify		If true, we must be stopped, whether we
     * 						were running before or not.
     */
    private void stopWork(boolean notify) {
    	// The pool is stopped before clientLock is taken, as stopExecutor() takes threadLock, which
    	// itemStarted() and itemCompleted() hold while they take clientLock to send.
    	boolean wasRunning = stopExecutor();
    	synchronized (clientLock) {
    		if (wasRunning) {
		        serverStats.setRunning(false);
	        	serverConf.stopped();
    		}
	        workRequested = 0;
	        
	        if (wasRunning || notify)
	        	sendMessage(Message.Code.STOPPED, wasRunning);
    	}

        if (wasRunning) {
        	Monitor[] mList = new Monitor[serverMonitors.size()];
            serverMonitors.toArray(mList);
            for (Monitor m : mList)
            	m.stopped(serverConf);
    	}
    	
    	// Do a stats update now.
    	looper.rescheduleAfter(statsReporter, 0L);
    }
    
    /**
     * Shut down the worker thread pool.
     * 
     * @return 				True if we were running.
     */
    private boolean stopExecutor() {
    	WorkExecutor pool = null;
    	synchronized (threadLock) {
    		if (threadPool == null || threadPool.isShutdown())
    			return false;
	        pool = threadPool;
    		threadPool = null;
    	}
    	pool.shutdownNow();
        try {
        	boolean done = pool.awaitTermination(5000, TimeUnit.MILLISECONDS);
            assert(done): "thread pool did not shut down cleanly";
        } catch (InterruptedException e) { }
        return true;
    }
    
    /**
     * Request more work.
     */
    private void requestWork() {
    	int want;
    	synchronized (threadLock) {
	    	if (threadPool == null || threadPool.isShutdown())
	    		return;
	    	
        	int nt = serverConf.getThreads();
	    	double it = serverStats.getRollingAvgItemTime();
	    	int n = it == 0.0 ? nt : (int) Math.ceil((QUEUE_TIME / it) * nt);
            if (n < QUEUE_MIN)
            	n = QUEUE_MIN;
            if (n > QUEUE_MAX)
            	n = QUEUE_MAX;
            if (n > QUEUE_MAX_PER_THREAD * nt)
            	n = QUEUE_MAX_PER_THREAD * nt;
            int current = threadPool.getQueue().size();
            int idles = threadPool.getNumThreads() - threadPool.getActiveCount();
            want = n - current + idles - workRequested;
            
            if (want <= 0)
            	return;
            workRequested += want;
    	}
        sendMessage(Message.Code.SEND_WORK, want);
    }
    
    /**
     * Shut the server down.
     */
    public void shutdown() {
        stopExecutor();
        if (clientChannel != null)
        	clientChannel.close();
        if (workerGroup != null)
            workerGroup.shutdownGracefully(0L, 0L, TimeUnit.MILLISECONDS);
        if (bossGroup != null)
        	bossGroup.shutdownGracefully(0L, 0L, TimeUnit.MILLISECONDS);
        looper.shutdown();
    }
    
    /**
     * Inject a server error.
     */
    void injectError() {
    	failed(new Exception("Injected error"));
    }

    /**
     * Send a message to the client.
     * 
     * @param	code		The message code.
     * @param	params		Parameters.
     */
    private void sendMessage(Message.Code code, Serializable ... params) {
        Message msg = new Message(Message.Dir.TO_CLIENT, code, params);
        synchronized (clientLock) {
	        if (clientChannel == null)
	        	return;
	        clientChannel.writeAndFlush(msg);
        }
    }
    
    /**
     * Handle a incoming message from the client.
     * 
     * @param	m			The message.
     */
    private void handleMessage(Message m) {
    	Message.Code code = m.getCode();
    	
        switch (code) {
        
        case GET_CONFIG:
        	// Get and handle the client's config.
        	String name = (String) m.getParam(0);
        	Float tf = (Float) m.getParam(1);
        	Integer threads = (Integer) m.getParam(2);
        	configure(name, tf, threads);
        	break;
        	
        case START:
        	// Start the server.
        	Parameters params = (Parameters) m.getParam(0);
        	ServerStats stats = (ServerStats) m.getParam(1);
        	startWork(params, stats);
        	break;
        	
        case STOP:
        	// Stop the server.
        	stopWork(true);
        	break;
        	
        case WORK:
        	// We've received a new work item.  Do it.
        	WorkItem t = (WorkItem) m.getParam(0);
        	addWork(t);
        	break;
            
        case DISCONNECT:
        	disconnect();
        	break;
        	
        default:
        	System.out.printf("Received unknown message %s\n", code.name());
        	break;
        }
    }

    /**
     * Periodically send stats updates.
     */
    private Looper.Job statsReporter = new Looper.Job("statsReporter") {
		@Override
		public void run() {
			// Get and send a copy of the stats.
			ServerStats statsCopy;
			synchronized (serverStats) {
				if (threadPool != null && ! threadPool.isShutdown()) {
			    	int threads = serverConf.getThreads();
					int queue = threadPool.getQueue().size();
					int active = threadPool.getActiveCount();
	        		serverStats.queueStats(threads, queue, active, workRequested);
				}
		        serverStats.createDelta();
		    	statsCopy = serverStats.deepCopy();
			}
	        sendMessage(Message.Code.STATS, statsCopy);
	        
	        for (Monitor m : serverMonitors.toArray(new Monitor[] { }))
	        	m.serverStats(statsCopy);
			
	        if (Server.this.isRunning())
	        	looper.invokeAfter(this, STATS_INTERVAL);
		}
    };
    
    /**
     * Interface for event watchers.
     */
    interface Monitor {
    	
    	/**
    	 * Notification that the server has been initialised
    	 * and is waiting for a client.  This
    	 * method will always be called, no matter what the
    	 * state.  The other state callbacks will only be called
    	 * if they have conventionally happened.
    	 * 
    	 * @param	info		Current state information
    	 * 						about the server.
    	 */
    	void initialised(ServerInfo info);

    	/**
    	 * Notification that a client has connected to us.
    	 * 
    	 * @param	info		Current state information
    	 * 						about the server.
    	 */
    	void clientConnected(ServerInfo info);

    	/**
    	 * Notification that the server has been configured
    	 * as soon as we're connected to the client.
    	 * 
    	 * @param	info		Current state information
    	 * 						about the server.
    	 */
    	void configured(ServerInfo info);

    	/**
    	 * Notification that the server has been started.
    	 * 
    	 * @param	info		Current state information
    	 * 						about the server.
    	 */
        void started(ServerInfo info);
        
    	/**
    	 * Notification of updated server statistics.
    	 * 
    	 * @param	stats		Current statistics
    	 * 						for the server.
    	 */
        void serverStats(ServerStats stats);

    	/**
    	 * Notification that the server has stopped.
    	 * 
    	 * @param	info		Current state information
    	 * 						about the server.
    	 */
    	void stopped(ServerInfo info);
    	
    	/**
    	 * Notification that the client has disconnected from
    	 * us.  This may happen because of an error or because
    	 * of client-initiated disconnect.
    	 * 
    	 * @param	info		Current state information
    	 * 						about the server.
    	 */
    	void clientDisconnected(ServerInfo info);

    	/**
    	 * Notification that the server has closed, either cleanly
    	 * or due to an error.
    	 * 
    	 * @param	info		Current state information
    	 * 						about the server.
    	 */
        void closed(ServerInfo info);

    }
    
    /**
     * Factory for thread creation.
     */
    private static final class ServerThreadFactory implements ThreadFactory {
    	
        ServerThreadFactory() {
            group = Thread.currentThread().getThreadGroup();
        }
        
        @Override
        public Thread newThread(Runnable r) {
        	String name = "Glowworm-Worker-" + threadNumber.getAndIncrement();
            Thread t = new Thread(group, r, name, 0);
            if (t.isDaemon())
                t.setDaemon(false);
            if (t.getPriority() != Thread.NORM_PRIORITY)
                t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
        
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
    }
    
    /**
     * Thread pool to execute our computations.
     */
    private final class WorkExecutor extends ThreadPoolExecutor {
    	
        private WorkExecutor(int nthreads) {
        	// Semantics are confusing: the thread pool can grow or shrink
        	// between core and max pool size.  This would mean we could
        	// potentially have more threads than cores running
        	// computationally-intensive work.  So we fix both at the
        	// configured number of threads.
			super(nthreads, nthreads,
					0L, TimeUnit.MILLISECONDS,
					new LinkedBlockingQueue<Runnable>());
	        numThreads = nthreads;
            setThreadFactory(new ServerThreadFactory());
		}
        
        /**
         * Get the number of worker threads we have in use.
         * 
         * @return				The number of worker threads.
         */
		private int getNumThreads() {
        	return numThreads;
        }
        
		@Override
		protected void beforeExecute(Thread t, Runnable r) {
			looper.invoke(new Looper.Job("beforeExecute") {
				@Override
				public void run() {
					if (WorkExecutor.this.isShutdown())
						return;
					WorkItem item = ((WorkRunner) r).item;
					itemStarted(item);
				}
			});
			super.beforeExecute(t, r);
		}

		@Override
		protected void afterExecute(Runnable r, Throwable t) {
			super.afterExecute(r, t);
			
			looper.invoke(new Looper.Job("afterExecute") {
				@Override
				public void run() {
					if (WorkExecutor.this.isShutdown())
						return;
					
					// Pull the results out of the work item.
					if (t != null)
						failed(t);
					else {
						WorkRunner runner = (WorkRunner) r;
						itemCompleted(runner.result, runner.time);
					}
				}
			});
		}
        
	    private final int numThreads;
    }
    
    /**
     * Runnable to actually do the work.
     */
    private final class WorkRunner
    	implements Runnable
    {
    	private WorkRunner(WorkItem t) {
    		item = t;
		}

		@Override
		public void run() {
			long start = System.currentTimeMillis();
			result = item.compute(compParams, serverStats);
			time = System.currentTimeMillis() - start;
		}
		
		private final WorkItem item;
        private WorkItem.Result result = null;
        private long time;
        
    }
    
    /**
     * Handler for client communications.
     */
    private class CommsHandler
    	extends ChannelInboundHandlerAdapter
    {
    	
        /*
         * The client opened a connection!
         */
        @Override
        public void channelActive(ChannelHandlerContext ctx) {
        	connected(ctx.channel());
        }

        /*
         * We got an incoming message.
         */
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
        	looper.invoke(new Looper.Job("handleMessage") {
		    	@Override
        		public void run() {
        			handleMessage((Message) msg);
		    	}
			});
        }

        /*
         * Something went wrong with the connection.
         */
        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        	ctx.close();
        }

        /*
         * The client went offline.
         */
        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
        	Channel chan = ctx.channel();
        	if (chan != clientChannel)
        		return;

        	disconnected();
        }
        
    }    

	private static final boolean DEBUG = false;

	// We're trying to keep the local queue length such that it contains
	// enough items that we'll always be busy.
	
	/**
	 * Lowest allowed queue size.
	 */
	private static final int QUEUE_MIN = 2;
	
	/**
	 * Highest allowed queue size.
	 */
	private static final int QUEUE_MAX = 4;

	/**
	 * Highest allowed queue size, in queued items per worker thread.
	 */
	private static final int QUEUE_MAX_PER_THREAD = 8;

	/**
	 * Target load time for our queue, in ms.
	 */
	private static final int QUEUE_TIME = 20000;

    // The application's version.
    private final String appVersion;
    
    // Our local model of the state of this server.
    private final ServerInfo serverConf;
    
    // Our main looper.
    private final Looper looper;
    
    // Boss and worker groups for the Netty server comms.
    private final EventLoopGroup bossGroup;
    private final EventLoopGroup workerGroup;
    
    // This is the channel to the client, if one is connected.
   	private Channel clientChannel;
   	private Object clientLock = new Object();
    
   	// The list of our event monitors.
    private final ArrayList<Monitor> serverMonitors;
    
	// Stuff for the thread pool and stats.
	private WorkExecutor threadPool = null;
	private Object threadLock = new Object();
	private Parameters compParams = null;
	private int workRequested = 0;
    private ServerStats serverStats;
    
}
