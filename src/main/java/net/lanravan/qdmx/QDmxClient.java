/*
 * Drives one connection to the DMX server. The connectToServer overloads open the shared
 * QDmxConnectivity, and each server method then sends one command and checks the reply code
 * against QDMX_REP_OK. fetchUniverses and configureUniverse decode universe records into
 * QDmxClientUniverse objects. These objects share this transport and are reused by uid, so
 * references callers already hold stay current. The lookup methods only search the list built by
 * the last fetch or configure, so fetchUniverses should be called after connecting. The remaining
 * methods locate the qdmxsv executable from the environment, a stored setting or PATH.
 */
package net.lanravan.qdmx;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class QDmxClient implements QDmxConstants {

	/**
	 * Every universe object created for this client, matched by uid in prepareUniverse. Entries
	 * are only added here, so an object is kept even when a later fetch no longer reports it.
	 */
	private List<QDmxClientUniverse> allUniverses 			= new ArrayList<QDmxClientUniverse>();
	/**
	 * Universes reported by the most recent fetchUniverses, plus any added by configureUniverse;
	 * the lookups and getUniverseList read this list.
	 */
	private List<QDmxClientUniverse> universes 		= new ArrayList<QDmxClientUniverse>();
	/**
	 * One connection, shared with every universe object this client creates.
	 */
	private QDmxConnectivity transport 					= new QDmxConnectivity();
	private static final String libVersionInfo = "QDMXLib for Java 0.1 (c) 2009. Under the terms of the LGPL 2.\n";

	/**
	 * Same as connectToServer(): localhost on QDMX_PORT.
	 */
	public void connectAutoLocal() throws IOException {
		connectToServer();
	}
	
	public void connectToServer() throws IOException {
		connectToServer(InetAddress.getByName("localhost"), QDMX_PORT);
	}

	public void connectToServer(InetAddress addr) throws IOException {
		connectToServer(addr, QDMX_PORT);
	}
	
	public void connectToServer(InetAddress addr, int port) throws IOException {
		transport.connectToServer(addr, port);
	}

	public void disconnectFromServer() throws IOException {
		transport.close();
	}
	
	public boolean isConnected() {
		return transport.isConnected();
	}

	/**
	 * Reply layout: an int count, then for each universe an int uid, a string permaId and the
	 * fields read by updateInformations, in that order.
	 */
	public void fetchUniverses() throws IOException {
		transport.sendEmptyCommand(QDMX_CMD_FETCH_UNIVERSES);
		QDmxInputMessage msg = transport.readResponse();

		int code = msg.getCode();
		if (code != QDMX_REP_OK)
			throw new IOException("Bad server response.");
		
		int count = msg.readInt();
		// Cleared only after the reply code is checked, so a rejected fetch keeps the previous
		// list; an IOException while decoding records leaves it partly refilled.
		universes.clear();

		// A count of zero or less leaves the list empty.
		while (count > 0) {
			int uid = msg.readInt();
			String permaId = msg.readQString();
			QDmxClientUniverse obj = prepareUniverse(uid, permaId);
			obj.updateInformations(uid, permaId, msg);
			universes.add(obj);

			--count;
		}
	}

	public void redetectUniverses() throws IOException {
		transport.sendEmptyCommand(QDMX_CMD_REDETECT);
		int code = transport.readEmptyResponse();
		if (code != QDMX_REP_OK)
			throw new IOException("Bad server response.");
		
		// Redetection only returns an acknowledgement; the new list comes from a separate fetch.
		fetchUniverses();
	}

	public void stopServer() throws IOException {
		transport.sendEmptyCommand(QDMX_CMD_STOP);
		int code = transport.readEmptyResponse();
		if (code != QDMX_REP_OK)
			throw new IOException("Bad server response.");
	}

	/**
	 * Returns the round-trip time of one empty command in wall-clock milliseconds, so 0 is
	 * possible on a fast local link.
	 */
	public int ping() throws IOException {
		long t = System.currentTimeMillis();
		
		transport.sendEmptyCommand(QDMX_CMD_PING);
		int code = transport.readEmptyResponse();
		if (code != QDMX_REP_OK)
			throw new IOException("Bad server response.");
		
		return (int) (System.currentTimeMillis() - t);
	}

	public String aboutServer() throws IOException {
		transport.sendEmptyCommand(QDMX_CMD_ABOUT);
		QDmxInputMessage msg = transport.readResponse();

		return msg.readQString();
	}

	public String versionInfo() throws IOException {
		transport.sendEmptyCommand(QDMX_CMD_VERSIONINFO);
		QDmxInputMessage msg = transport.readResponse();

		return libVersionInfo + msg.readQString();
	}

	public Iterable<QDmxClientUniverse> getUniverseList() {
		return universes;
	}

	/**
	 * Linear search; returns null when no listed universe has the uid.
	 */
	public QDmxClientUniverse getUniverseByUid(int uid) {
		for (QDmxClientUniverse s : universes) {
			if (s.getUid() == uid) {
				return s;
			}
		}
		return null;
	}

	public QDmxClientUniverse getUniverseByPermaId(String permaId) {
		for (QDmxClientUniverse s : universes) {
			if (s.getPermaId().equals(permaId)) {
				return s;
			}
		}
		return null;
	}

	/**
	 * The request body is permaId, then the perma flag, then param, in that order. A non-OK reply
	 * returns null instead of throwing, and on success the permaId from the server replaces the
	 * argument.
	 */
	public QDmxClientUniverse configureUniverse(String permaId, String param, boolean perma) throws IOException {
		QDmxOutputMessage msg1 = new QDmxOutputMessage();
		msg1.setCode(QDMX_CMD_CONFIGURE_UNIVERSE);
		msg1.writeQString(permaId);
		msg1.writeBoolean(perma);
		msg1.writeQString(param);
		
		transport.sendCommand(msg1);
		QDmxInputMessage msg2 = transport.readResponse();
		if (msg2.getCode() != QDMX_REP_OK)
			return null;

		int uid = msg2.readInt();
		permaId = msg2.readQString();
		QDmxClientUniverse obj = prepareUniverse(uid, permaId);
		obj.updateInformations(uid, permaId, msg2);
		universes.add(obj);
		
		return obj;
	}
	
	public QDmxClientUniverse getOrConfigureUniverse(String permaId) throws IOException {
		return getOrConfigureUniverse(permaId, null, false);
	}
	
	public QDmxClientUniverse getOrConfigureUniverse(String permaId, String param) throws IOException {
		return getOrConfigureUniverse(permaId, param, false);
	}

	/**
	 * Only the cached list is searched, so without a prior fetchUniverses a universe the server
	 * already has is still passed to configureUniverse.
	 */
	public QDmxClientUniverse getOrConfigureUniverse(String permaId, String param, boolean perma) throws IOException {
		QDmxClientUniverse u = getUniverseByPermaId(permaId);
		if (u != null) {
			return u;
		}
		return configureUniverse(permaId, param, perma);
	}

	/**
	 * Returns the cached object whose uid matches, or creates and records a new one; its fields
	 * stay unset until updateInformations fills them.
	 */
	private QDmxClientUniverse prepareUniverse(int uid, String permaId) {
		QDmxClientUniverse u = null;
		for (QDmxClientUniverse a : allUniverses) {
			if (a.getUid() == uid) {
				u = a;
			}
		}

		if (u == null) {
			u = new QDmxClientUniverse(transport, this);
			allUniverses.add(u);
		}

		return u;
	}
	
	private boolean isMacOsX() {
		return System.getProperty("os.name").equals("Mac OS X");
	}

	private boolean isWindows() {
		return System.getProperty("os.name").startsWith("Windows");
	}

	/**
	 * Returns null when user.home is not set.
	 */
	private File getConfigFile() {
		String home = System.getProperty("user.home");
		if (home == null) {
			return null;
		}

		// Resolved against the user's home directory, e.g. ~/.config/lanravan.net/qdmx.conf.
		return new File(home, ".config/lanravan.net/qdmx.conf");
	}

	/**
	 * On Mac OS X the defaults key is read first, using the first line the defaults tool prints;
	 * launch or wait failures are ignored and fall through. Otherwise the qdmxsv property of the
	 * config file is returned, or null when the file is absent, unreadable or lacks the key.
	 */
	public String settingsQdmxsvPath() {
		if (isMacOsX()) {
			try {
				Process p = Runtime.getRuntime().exec(new String[] { "defaults", "read", "net.lanravan.qdmx", "qdmxsv" });
				BufferedReader i = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String ret = i.readLine();
				p.waitFor();
				// When the defaults key is missing, the config file is consulted.
				if (ret != null) return ret;
			} catch (IOException e) {
			} catch (InterruptedException e) {
			}
		}
		
		File cf = getConfigFile();
		if (cf == null || !cf.exists()) {
			return null;
		}

		try (FileInputStream in = new FileInputStream(cf)) {
			Properties p = new Properties();
			p.load(in);
			return p.getProperty("qdmxsv");
		}
		catch (IOException e) {
			return null;
		}
	}

	/**
	 * Stores the value only on Mac OS X, where null deletes the defaults key; on other systems
	 * nothing is written.
	 */
	public void setSettingsQdmxsvPath(String path) {
		if (isMacOsX()) {
			try {
				if (path == null) {
					Runtime.getRuntime().exec(new String[] { "defaults", "delete", "net.lanravan.qdmx", "qdmxsv" }).waitFor();
				} else {
					Runtime.getRuntime().exec(new String[] { "defaults", "write", "net.lanravan.qdmx", "qdmxsv", path }).waitFor();
				}
			} catch (IOException e) {
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Search order: the QDMXSV environment variable, the stored setting, each PATH directory, then
	 * the working directory. The first existing non-directory wins and its absolute path is
	 * returned; if none is found the result is null.
	 */
	public String findQdmxSv() {
		String driver = "qdmxsv";
		// The .exe suffix applies only to the PATH and working-directory searches; the first two
		// take their path as given.
		if (isWindows()) driver += ".exe";

		{
			String tmp = System.getenv("QDMXSV");
			if (tmp != null) {
				File f = new File(tmp);
				if (f.exists() && !f.isDirectory()) {
					return f.getAbsolutePath();
				}
			}
		}

		{
			String tmp = settingsQdmxsvPath();
			if (tmp != null) {
				File f = new File(tmp);
				if (f.exists() && !f.isDirectory()) {
					return f.getAbsolutePath();
				}
			}
		}

		{
			String tmp = System.getenv("PATH");
			if (tmp != null) {
				for (String p : tmp.split(File.pathSeparator)) {
					File pf = new File(p);
					File f = new File(pf, driver);
					if (f.exists() && !f.isDirectory()) {
						return f.getAbsolutePath();
					}
				}
			}
		}
		{
			File pf = new File(driver);
			if (pf.exists() && !pf.isDirectory())
				return pf.getAbsolutePath();
		}
		
		return null;
	}

	/**
	 * Pings a local server and lists its universes. It then writes a full frame, with 255 and 128
	 * in the first two channels, to "dummy:0" 10000 times and prints the mean time per write.
	 */
	public static void main(String[] args) throws IOException {
		QDmxClient c = new QDmxClient();
		
		c.connectToServer();
		System.out.println("ping=" + c.ping() + "msec");
		System.out.println("qdmxsv=" + c.settingsQdmxsvPath());
		System.out.println("versionInfo=" + c.versionInfo());
		
		c.fetchUniverses();
		for (QDmxClientUniverse i : c.universes) {
			System.out.println("univ: " + i.getName() + " (uid=" + i.getUid() + ", permaId=" + i.getPermaId() + ")"); 
		}
		
		QDmxClientUniverse u = c.getUniverseByPermaId("dummy:0");
		if (u == null) {
			System.out.println("no universe dummy:0");
			c.disconnectFromServer();
			return;
		}
		
		short[] tab = new short[QDMX_MAX_CHANNEL];
		tab[0] = 255;
		tab[1] = 128;
		
		u.setActiveChannelsCount(12);
		long t = System.currentTimeMillis();
		for (int i = 0; i < 10000; ++i) {
			u.setChannels(0, QDMX_MAX_CHANNEL, tab);
		}
		// Total milliseconds divided by 10000; for example, 2500 ms prints 0.25msec per
		// setChannels round trip.
		System.out.println(((System.currentTimeMillis() - t) / 10000.0) + "msec");
		
		c.disconnectFromServer();
	}

}
