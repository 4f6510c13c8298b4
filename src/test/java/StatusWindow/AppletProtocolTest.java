/*
 * Checks AppletProtocol's parsing and user-login sending without a socket. parse feeds one UTF-8
 * message ending in a NUL through readMsg and then parseMsg into a fresh StatusObject, and
 * statusOf adds a status name and code to HEAD's four required fields. The tests map status names
 * and codes to StatusObject fields, expect APException when any required field is missing, and
 * expect sendUserLogin to throw IOException for a name or password holding a line break or NUL.
 */
package StatusWindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class AppletProtocolTest
{
	static final String HEAD = "type=1\ncallno=100\nid=1\nstatusno=7\n";

	StatusObject parse(String msg) throws Exception
	{
		AppletProtocol prot = new AppletProtocol();
		// The appended NUL ends the message, the same framing the server side writes.
		prot.readMsg(new BufferedInputStream(new ByteArrayInputStream((msg + "\0").getBytes("UTF-8"))));
		StatusObject status = new StatusObject();
		prot.parseMsg(status);
		return status;
	}

	int statusOf(String status, String code) throws Exception
	{
		return parse(HEAD + "status=" + status + "\ncode=" + code + "\n").status;
	}

	@Test
	public void statusCodesGiveTheStatus() throws Exception
	{
		assertEquals(StatusObject.STAT_ACCEPT, statusOf("acceptance", "200"));
		assertEquals(StatusObject.STAT_FAIL, statusOf("acceptance", "500"));
		assertEquals(StatusObject.STAT_PROGRESS, statusOf("trying", "200"));
		assertEquals(StatusObject.STAT_FAIL, statusOf("trying", "486"));
		assertEquals(StatusObject.STAT_COMPLETED, statusOf("completion", "200"));
		assertEquals(StatusObject.STAT_FAIL, statusOf("completion", "408"));
		// A refused user acknowledgement counts as STAT_USER_NACK, not as a failure.
		assertEquals(StatusObject.STAT_USER_NACK, statusOf("userack", "603"));

		// Code 400 is the lowest availability code tested that marks the receiver absent; 399 does
		// not.
		assertTrue(parse(HEAD + "status=availability\ncode=400\n").absent);
		assertFalse(parse(HEAD + "status=availability\ncode=399\n").absent);

		StatusObject ack = parse(HEAD + "status=userack\ncode=200\n");
		assertEquals(StatusObject.STAT_USER_ACK, ack.status);
		assertTrue(ack.acknowledge);
		// An accepted user acknowledgement sets acknowledge and leaves the row not eraseable.
		assertFalse(ack.isEraseable);
	}

	@Test
	public void messageWithoutTypeIdCallnoOrStatusnoIsRefused()
	{
		// Each pass removes one of HEAD's lines, and the removed field is the assertion message,
		// so a failure names it.
		for (String field : new String[] {"type=1\n", "callno=100\n", "id=1\n", "statusno=7\n"})
			assertThrows(field, APException.class, () -> parse(HEAD.replace(field, "") + "status=acceptance\ncode=200\n"));
	}

	@Test
	public void userLoginWithALineBreakOrNulIsNotSent()
	{
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		BufferedOutputStream out = new BufferedOutputStream(sent);
		AppletProtocol prot = new AppletProtocol();
		assertThrows(IOException.class, () -> prot.sendUserLogin("anna\nadmin", "secret", out));
		assertThrows(IOException.class, () -> prot.sendUserLogin("anna", "sec\0ret", out));
		assertEquals(0, sent.size());
	}
}
