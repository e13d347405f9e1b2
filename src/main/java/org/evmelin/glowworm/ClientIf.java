package org.evmelin.glowworm;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.serialization.ClassResolver;
import io.netty.handler.codec.serialization.ObjectDecoder;
import io.netty.handler.codec.serialization.ObjectEncoder;
import io.netty.util.concurrent.Future;

import java.io.Serializable;

import org.evmelin.utils.Looper;

/**
 * A class representing a connection to a Glow.
 */
class ClientIf {

    // ------------------- Basic Operations ----------------

    /**
     * Create an interface to the given Glow and connect to it.
     * 
     * @param   manager     The owning cluster-manager object for
     * 						the cluster we belong to.
     * @param   name		Glow hostname.
     * @param   port        Glow port number.  Must be explicitly
     * 						provided, must be > 0.
     * @throws	ClusterException		If the connection failed.
     */
    ClientIf(Cluster manager, String name, int port)
    					throws ClusterException {
    	if (name.indexOf(':') >= 0)
    		throw new IllegalArgumentException("Port number in host name");
    	if (port <= 0)
    		throw new IllegalArgumentException("Invalid port number " + port);
    	clusterManager = manager;
    	hostName = name;
    	portNum = port;
    	
        // Configure the client.
        workerGroup = new NioEventLoopGroup();
        Bootstrap b = new Bootstrap();
        b.group(workerGroup);
        b.channel(NioSocketChannel.class);
        b.option(ChannelOption.SO_RCVBUF, 0x40000);
        b.option(ChannelOption.SO_SNDBUF, 0x40000);
        b.option(ChannelOption.SO_KEEPALIVE, true);

        b.handler(new ChannelInitializer<SocketChannel>() {
            @Override
            public void initChannel(SocketChannel ch) throws Exception {
                ClassLoader cl = getClass().getClassLoader();
            	ClassResolver resolver =
            					Message.resolver(cl);
                ObjectEncoder enc = new ObjectEncoder();
                ch.pipeline().addLast(
                		enc,
                		new ObjectDecoder(resolver),
                		commsHandler
                );
            }
        });

        // Connect to the host, with everything else already set up.
        ChannelFuture connectFut = b.connect(name, port);
        Throwable cause = null;
        Channel channel = null;
        try {
        	connectFut.sync();
        	if (connectFut.isSuccess()) {
        		channel = connectFut.channel();
        	} else
        		cause = connectFut.cause();
        } catch (Exception e) {
        	cause = e;
        }
        
        if (channel != null)
        	serverChannel = channel;
        else {
        	workerGroup.shutdownGracefully();
            throw new ClusterException("unable to connect to \"" + name + ":" + port
					+ "\"", cause);
        }
    }
    
    /**
     * Close the connection to the server.  Any work that is queued on
     * the server or in progress is lost.
     */
    void close() {
        ChannelFuture closeFut = null;
        synchronized (serverLock) {
        	if (serverChannel != null) {
        		closeFut = serverChannel.close();
        		serverChannel = null;
        	}
	}
        
        try {
        	if (closeFut != null) {
            	if (!closeFut.isVoid())
            		closeFut.sync();
        	}
        	Future<?> shutFut = workerGroup.shutdownGracefully();
        	if (shutFut != null)
        		shutFut.sync();
		} catch (InterruptedException e) {
			// aw, never mind.
		}
    }

    /**
     * Return the host name for this server.
     * 
     * @return				Our host name.
     */
    String getHostName() {
    	return hostName;
    }

    /**
     * Return the port number for this server.
     * 
     * @return				The server's port number.
     */
    int getPortNum() { return portNum; }
    
    
    // ------------------- Communication ----------------

    /**
     * Ask the server for its configuration.  When the configuration is
     * received, the {@link Cluster#configured(ClientIf, String, String,
     * Integer, Integer)} method will be called on the manager.
     * 
     * @param	tf				Time factor for stats over time.
     * @param	threads			Thread count passed to the server.
     * @throws	ClusterException	If the request could not be sent.
     */
    void requestConfigure(float tf, int threads) throws ClusterException {
    	sendMessage(Message.Code.GET_CONFIG, hostName, tf, threads);
    }
    
    /**
     * Ask the server to start processing work.
     * 
     * @param	params			Parameter update object for the work.
     * @param	state			Server state capture.
     * @throws	ClusterException	If the request could not be sent.
     */
    void start(Parameters params, ServerStats state) throws ClusterException {
    	sendMessage(Message.Code.START, params, state);
    }
    
    /**
     * Send a work item to the server.  When the server starts it,
     * {@link Cluster#workStarted(ClientIf, Long)} will be called on
     * the manager.
     * 
     * @param	t				The work item to send.
     * @throws	ClusterException	If the message send failed.
     */
    void sendWork(WorkItem t) throws ClusterException {
    	sendMessage(Message.Code.WORK, t);
    }
    
    /**
     * Ask the server to stop work.  When confirmation is received,
     * the {@link Cluster#serverStopped(ClientIf, Boolean)} method will
     * be called on the manager.
     * 
     * @throws	ClusterException	If the message send failed.
     */
    void stop() throws ClusterException {
    	sendMessage(Message.Code.STOP);
    }
    
    /**
     * Ask the server to disconnect.  It will stop any work currently
     * in progress and close the connection.  When confirmation is
     * received, the {@link Cluster#serverClosed(ClientIf, Throwable)}
     * method will be called on the manager.
     * 
     * @throws	ClusterException	If the request could not be sent.
     */
    void requestDisconnect() throws ClusterException {
    	sendMessage(Message.Code.DISCONNECT);
    }

    
    /**
     * Create a message and send it on the current channel.
     * 
     * @param	code			The message code to send.
     * @param	params			Parameters for the message.
     * @throws	ClusterException	If the message send failed.
     */
    private void sendMessage(Message.Code code, Serializable ... params)
    		throws ClusterException {
        Message msg = new Message(Message.Dir.TO_SERVER, code, params);
        synchronized (serverLock) {
            if (serverChannel == null)
            	throw new ClusterException("unable to send to \"" + hostName
						+ "\": disconnected");
            serverChannel.writeAndFlush(msg);
        }
    }

    /**
     * The communication handler used by this class.  Messages are fed
     * in from the cluster manager.
     */
	private ChannelInboundHandlerAdapter commsHandler =
									new ChannelInboundHandlerAdapter() {
        /**
         * We get a message from the channel.  We process immediate
         * messages here, others we dispatch to the manager for
         * asynchronous processing.
         * 
         * @param	ctx		The channel context.
         * @param	message	The message we've received.
         */
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object message) {
            Message msg = (Message) message;

            // Process this message immediately.
        	if (handleImmediateMessage(msg))
        		return;

        	// Process other messages after switching to the client thread.
            clusterManager.invoke(new Looper.Job("message " + msg.toString()) {
                public void run() {
                	handleDeferredMessage(msg);
                }
            });
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx)
        								throws Exception {
        	synchronized (serverLock) {
        		if (serverChannel == null || ctx.channel() != serverChannel)
        			return;
        		ctx.close();
        		serverChannel = null;
        	}
        	// Report the disconnection to the manager.
        	ClusterException cause =
        			new ClusterException(hostName + " has disconnected");
        	clusterManager.serverClosed(ClientIf.this, cause);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        	synchronized (serverLock) {
        		if (serverChannel == null || ctx.channel() != serverChannel)
        			return;
        		ctx.close();
        		serverChannel = null;
        	}
        	// Report the exception to the manager.
        	clusterManager.serverClosed(ClientIf.this, cause);
        }
    };
    
    /**
     * Handle any message we get that really needs to be handled immediately.
     * If we don't handle it here, we'll queue the message and process it
     * later.
     * 
     * @param 	m		The message we received.
     * @return			True if we handled the message, false if not,
     * 					indicating that we should queue it.
     */
    private boolean handleImmediateMessage(Message m) {
        Message.Code code = m.getCode();
        switch (code) {
        case STOPPED:
        	Boolean wasRunning = (Boolean) m.getParam(0);
        	clusterManager.serverStopped(this, wasRunning);
        	break;
        case CLOSED:
        	clusterManager.serverClosed(this, null);
        	break;
        case FAILED:
        	wasRunning = (Boolean) m.getParam(0);
        	Throwable cause = (Throwable) m.getParam(1);
        	clusterManager.serverClosed(this, cause);
        	break;
        default:
        	return false;
        }
        return true;
    }
   
	/**
	 * Handle any message that can be processed later.
	 * 
	 * @param	msg		The message.
	 */
	private void handleDeferredMessage(Message msg) {
        Message.Code code = msg.getCode();
        switch (code) {
        case CONFIG:
        	String gwVer = (String) msg.getParam(0);
        	String appVer = (String) msg.getParam(1);
        	Integer cpus = (Integer) msg.getParam(2);
        	Integer threads = (Integer) msg.getParam(3);
        	clusterManager.configured(this, gwVer, appVer,
        							  cpus, threads);
        	break;
        case SEND_WORK:
        	// Server needs more work.
        	Integer count = (Integer) msg.getParam(0);
        	clusterManager.getWork(this, count);
        	break;
        case WORKING:
        	// The server has started some work.
        	Long id = (Long) msg.getParam(0);
        	clusterManager.workStarted(this, id);
        	break;
        case STATS:
        	ServerStats stats = (ServerStats) msg.getParam(0);
        	clusterManager.serverStats(this, stats);
        	break;
        case DONE:
        	// The server has returned a work item.
        	WorkItem.Result result = (WorkItem.Result) msg.getParam(0);
        	clusterManager.workDone(this, result);
        	break;
        }
	}
    
	
    // ******************************************************************** //
    // Class Data.
    // ******************************************************************** //
    
    // Debugging.
    private static final boolean DEBUG = false;
    
    
    // ********************************************************************
    // Private Data
    // ********************************************************************

    // Our network details.  "portNum" is the server's port number.
    private final String hostName;
    private final int portNum;

    // Link to the cluster manager that owns us.
    private final Cluster clusterManager;
    
    // The worker group, which takes care of the network connection
    // to the server.
    private final EventLoopGroup workerGroup;

    // The server channel.  The object here synchronizes access to
    // the channel.  It is null if we are not currently connected.
    private Channel serverChannel;
    private Object serverLock = new Object();
}
