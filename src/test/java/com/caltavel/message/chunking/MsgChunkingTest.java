package com.caltavel.message.chunking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caltavel.message.Message;
import com.caltavel.message.MessageFactory;
import com.caltavel.message.MessagePartFactory;

import java.io.InvalidClassException;
import java.util.Date;

import org.junit.Test;

/**
 * The rules of splitting a message into chunks and joining them again, as the network traffic
 * controller uses them: chunks may come in any order, the unifier tells the first missing one,
 * and big messages are joined in a file instead of in memory.
 */
public class MsgChunkingTest {

	private static final int CHUNK = 200;

	private static Message message(int bodyLength) {
		StringBuffer body = new StringBuffer();
		for (int i = 0; i < bodyLength; i++) {
			body.append((char) ('a' + i % 26));
		}
		return MessageFactory.createMsg("TEXT", "bob@example.org", new String[] { "alice@example.org" }, "subject " + bodyLength,
				body.toString(), null);
	}

	/** A message with an attribute of a class that messages do not carry. */
	private static Message messageWithDate(int bodyLength) {
		Message msg = message(bodyLength);
		msg.addSecurityAttributes(MessagePartFactory.createSecurityAttributes(new Object[] { "sent" }, new Object[] { new Date() }));
		return msg;
	}

	/** Chunk indexes 0, 1, ... of the message. */
	private static int[] inOrder(Message msg) throws Exception {
		MsgSplitter splitter = new MsgSplitter(CHUNK, false);
		splitter.setMsg(msg);
		int[] order = new int[splitter.getChunkCt()];
		splitter.dispose();
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		return order;
	}

	/** Feeds the chunks in the given order and returns the joined message. */
	private static Message rejoin(Message msg, int[] order) throws Exception {
		MsgSplitter splitter = new MsgSplitter(CHUNK, false);
		splitter.setMsg(msg);
		byte[][] chunks = new byte[splitter.getChunkCt()][];
		for (int i = 0; i < chunks.length; i++) {
			chunks[i] = splitter.getChunk(i);
		}
		splitter.dispose();
		assertEquals(order.length, chunks.length);
		MsgUnifier unifier = new MsgUnifier(CHUNK, false, msg.getHeader().getMessageID());
		for (int i = 0; i < order.length; i++) {
			assertFalse(unifier.IsMsgComplete());
			assertNull(unifier.getMsg());
			int n = order[i];
			unifier.addChunk(splitter.getByteCt(), n * CHUNK, chunks[n].length, chunks[n]);
		}
		assertTrue(unifier.IsMsgComplete());
		assertEquals(-1, unifier.NextMissing(0));
		return unifier.getMsg();
	}

	@Test
	public void chunksJoinInAnyOrder() throws Exception {
		Message msg = message(120);
		MsgSplitter splitter = new MsgSplitter(CHUNK, false);
		splitter.setMsg(msg);
		int count = splitter.getChunkCt();
		splitter.dispose();
		// up to five chunks are joined in memory, where their order does not matter
		assertTrue(count > 1 && splitter.getByteCt() <= 5 * CHUNK);
		int[] order = new int[count];
		for (int i = 0; i < count; i++) {
			order[i] = count - 1 - i;
		}
		Message joined = rejoin(msg, order);
		assertEquals(msg.getHeader().getMessageID(), joined.getHeader().getMessageID());
		assertEquals(msg.getHeader().getSubject(), joined.getHeader().getSubject());
		assertEquals(msg.getBody().getContent(), joined.getBody().getContent());
		assertNull(joined.getHeader().getSentDate());
	}

	@Test
	public void bigMessagesAreJoinedInAFile() throws Exception {
		// more than five chunks are joined in a temp file, in the order they arrive
		Message msg = message(3000);
		MsgSplitter splitter = new MsgSplitter(CHUNK, false);
		splitter.setMsg(msg);
		int count = splitter.getChunkCt();
		splitter.dispose();
		assertTrue(count > 5);
		int[] order = new int[count];
		for (int i = 0; i < count; i++) {
			order[i] = i;
		}
		assertEquals(msg.getBody().getContent(), rejoin(msg, order).getBody().getContent());
	}

	@Test
	public void theFirstMissingChunkIsReported() throws Exception {
		Message msg = message(1000);
		MsgSplitter splitter = new MsgSplitter(CHUNK, false);
		splitter.setMsg(msg);
		assertEquals((splitter.getByteCt() + CHUNK - 1) / CHUNK, splitter.getChunkCt());
		MsgUnifier unifier = new MsgUnifier(CHUNK, false);
		for (int i = 0; i < splitter.getChunkCt(); i++) {
			byte[] chunk = splitter.getChunk(i);
			if (i != 3) {
				unifier.addChunk(splitter.getByteCt(), i * CHUNK, chunk.length, chunk);
			}
		}
		assertNull(splitter.getChunk(splitter.getChunkCt()));
		splitter.dispose();
		assertFalse(unifier.IsMsgComplete());
		assertEquals(1, unifier.getChunkCtMissing());
		assertEquals(3, unifier.NextMissing(0));
		assertEquals(3, unifier.NextMissing(5));
	}

	@Test(expected = InvalidClassException.class)
	public void otherClassesAreRefusedInMemory() throws Exception {
		Message msg = messageWithDate(120);
		rejoin(msg, inOrder(msg));
	}

	@Test(expected = InvalidClassException.class)
	public void otherClassesAreRefusedInAFile() throws Exception {
		Message msg = messageWithDate(3000);
		rejoin(msg, inOrder(msg));
	}
}
