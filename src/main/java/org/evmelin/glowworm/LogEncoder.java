package org.evmelin.glowworm;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.serialization.ObjectEncoder;

import java.io.Serializable;

/**
 * This is a modified version of ObjectEncoder which logs the sizes of the
 * transmitted objects for debugging and tuning.
 */
final class LogEncoder extends ObjectEncoder {

	/**
	 * Create a new LogEncoder for the given client/server thread.
	 */
	LogEncoder(String name) {
		debugName = name;
	}

	
	/*
	 * (@inheritDoc)
	 * 
	 * @see io.netty.handler.codec.serialization.ObjectEncoder#encode(
	 *						io.netty.channel.ChannelHandlerContext,
	 *						java.io.Serializable,
	 *						io.netty.buffer.ByteBuf)
	 */
	@Override
	protected void encode(ChannelHandlerContext ctx, Serializable msg, ByteBuf out)
				throws Exception {
		// The size is the difference between the writer positions, so it counts everything
		// super.encode appended for this message.
		int start = out.writerIndex();
		super.encode(ctx, msg, out);
		int size = out.writerIndex() - start;
		String label;
		if (msg instanceof Message)
			label = ((Message) msg).getCode().name();
		else
			label = msg.getClass().getSimpleName();
		// Printed only after encoding succeeds; if super.encode throws, nothing is logged. The
		// label is padded to 14 columns and the size is grouped in 10.
		System.out.printf("%s: %-14s : %,10d\n", debugName, label, size);
	}
	
	
	/** The name to use for this object when generating log output. */
	private final String debugName;
	
}
