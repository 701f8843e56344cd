/*
 * Keeps system messages in memory, keyed by id, and logs them to semicolon-separated files under
 * ./data/logs. The constructor reloads the newest records of messages.log and applies
 * confirmed.log to them, so ids and confirmation state carry over a restart. Creating a message
 * assigns the next id, fires a change event, notifies listeners, appends a line to messages.log
 * and then stores the message. Confirming appends to confirmed.log. Deleting only removes messages
 * from memory and notifies listeners. The writeJson methods export messages through a Jackson
 * generator.
 */
package com.cydalia.foxcore.base;

import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.cydalia.foxcore.listeners.Changes;
import com.cydalia.foxcore.listeners.FoxChangesFactory;
import com.cydalia.foxcore.listeners.IFoxMessageListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.NavigableSet;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.LoggerFactory;

public class FoxMessageManager {
	
	private Logger logger = (Logger) LoggerFactory.getLogger(getClass());
	/**
	 * Applies only when messages.log is reloaded: the newest 1000 parsed records are kept.
	 * createMessage does not trim the map.
	 */
	private static final int MAX_MSG_BUFFER = 1000;
	private List<IFoxMessageListener> msgListeners = new CopyOnWriteArrayList<IFoxMessageListener>();
	/**
	 * Last id handed out. The constructor seeds it with the highest id found in messages.log, so
	 * new ids continue after a restart.
	 */
	private int curId = 0;
	private Object syncObject = new Object();
	/**
	 * Latch that makes a falling disk create one warning, not one warning per message. It is reset
	 * once space rises above 1,000,000 bytes again.
	 */
	private boolean lowDiskSpaceWarning = false;
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own. Writing and parsing use
	 * this same pattern, so logged timestamps read back at millisecond precision.
	 */
	private ThreadLocal<SimpleDateFormat> df = ThreadLocal.withInitial(() -> new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS"));
	/**
	 * Sorted by id, so lastKey, floor and descendingKeySet walk from newest to oldest.
	 */
	private ConcurrentSkipListMap<Integer, FoxMessage> messages = new ConcurrentSkipListMap<Integer, FoxMessage>();
	
	public FoxMessageManager() {
		// The directory must exist before checkAndCreateLogFiles opens or creates files in it.
		new File("./data/logs/").mkdirs();
		curId = checkAndCreateLogFiles();
	}

	/**
	 * Order matters: the event, listeners and file write all happen before the map insert, so
	 * getMessage(id) returns null while listeners run. The node name is resolved once, only for
	 * the listener call.
	 */
	public FoxMessage createMessage(String msg, long duration, int severity, boolean needAck, boolean putOnSyslog, String nodeId){
		FoxMessage fm = new FoxMessage();
		fm.setMsg(msg);
		fm.setDuration(duration);
		fm.setSeverity(severity);
		fm.setNeedAck(needAck);
		fm.setTimestamp(System.currentTimeMillis());
		fm.setNodeId(nodeId);
		int id = getNextId();
		fm.setId(id);
		FoxChangesFactory.getInstance().fireMsgChanged(fm, Changes.TYPE_ADDED);
		
		String nodeName = null;
		if ( nodeId!=null ) {
			FoxNode fn = FoxCoreService.getInstance().getFoxConfiguration().getFoxNode(nodeId);
			if ( fn!=null ) {
				nodeName = fn.getName();
			}
		}
		
		for ( IFoxMessageListener l : this.msgListeners ) {
			l.messageAdded(id, fm.getTimestamp(), severity, msg, needAck, duration, nodeId, nodeName);
		}
		// This may itself create a low-disk warning. That warning gets a higher id but is written
		// before this message's line.
		writeMessageToFile(fm);
		synchronized(this.syncObject) {
			// After getNextId wraps, an id still in the map keeps its older message here.
			this.messages.putIfAbsent(id, fm);
		}
		return fm;
	}
	
	
	public FoxMessage createMessage(String msg, long duration, int severity, boolean needAck, boolean putOnSyslog){
		return createMessage(msg, duration, severity, needAck, putOnSyslog, null);
	}
	
	public FoxMessage createSystemMessage(String msg, int duration, int severity, boolean needAck){
		return createMessage(msg, duration, severity, needAck, true, null);
	}
	
	/**
	 * Returns the highest id across every line of messages.log, or 0 when the file is new.
	 * Example: a file with ids 1 to 1500 leaves 501 to 1500 in the map and returns 1500.
	 */
	private int checkAndCreateLogFiles() {
		int lastId = 0;
		String fileName = "messages.log";
		File file = new File("./data/logs/" + fileName);
		if (file.exists()) {
			FileInputStream fis = null;
			Reader r = null;
			BufferedReader br = null;
			List<FoxMessage> msgLogList = new LinkedList<FoxMessage>();
			try {
				fis = new FileInputStream(file);
				r = new InputStreamReader(fis, "UTF-8");
				br = new BufferedReader(r);
				String s;
				while ((s = readCsvLine(br)) != null) {
					FoxMessage m = parseMessageFromCsvLine(s);
					if (m != null) {
						// Drops the oldest record so that only the last MAX_MSG_BUFFER survive.
						// Removing from the head of a LinkedList is cheap.
						if (msgLogList.size() >= MAX_MSG_BUFFER) {
							msgLogList.remove(0);
						}
						msgLogList.add(m);
						// Counts every parsed line, including ones later dropped from the buffer,
						// so ids are not reused.
						if (m.getId() > lastId) {
							lastId = m.getId();
						}
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (Throwable e) {
					}
				}
				if (r != null) {
					try {
						r.close();
					} catch (Throwable e) {
					}
				}
				if (fis != null) {
					try {
						fis.close();
					} catch (Throwable e) {
					}
				}
			}

			if (!msgLogList.isEmpty()) {
				for (FoxMessage m : msgLogList) {
					this.messages.putIfAbsent(m.getId(), m);
				}
			}
		} else {
			// A missing file gets only its header. Later lines are appended by writeMessageToFile.
			String header = "Id;Timestamp;Severity;Message;NeedAck;ObjectId;ObjectName\n";
			FileOutputStream fos;
			try {
				fos = new FileOutputStream(file, false);
				fos.write(header.getBytes());
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// This must run after messages.log is loaded, because confirmations are applied only to
		// messages already in the map.
		fileName = "confirmed.log";
		file = new File("./data/logs/" + fileName);
		if (file.exists()) {
			FileInputStream fis = null;
			Reader r = null;
			BufferedReader br = null;
			try {
				fis = new FileInputStream(file);
				r = new InputStreamReader(fis, "UTF-8");
				br = new BufferedReader(r);
				String s;
				while ((s = readCsvLine(br)) != null) {
					parseConfirmedFromCsvLine(s);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (Throwable e) {
					}
				}
				if (r != null) {
					try {
						r.close();
					} catch (Throwable e) {
					}
				}
				if (fis != null) {
					try {
						fis.close();
					} catch (Throwable e) {
					}
				}
			}
		} else {
			String header = "Id;Timestamp;Severity;Message;ConfirmedTs;ConfirmedById;ConfirmedByName;ObjectId;ObjectName\n";
			FileOutputStream fos;
			try {
				fos = new FileOutputStream(file, false);
				fos.write(header.getBytes());
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return lastId;
	}
	
	/**
	 * The header line is skipped by its "Id" prefix, and at least five fields are required.
	 * Example: fields 12, a timestamp, WARNING, text, Y and an empty sixth column give severity 2,
	 * needAck true and nodeId null. The node name column is not read.
	 */
	private FoxMessage parseMessageFromCsvLine(String s) {
		FoxMessage m = null;
		if (s!=null && !s.startsWith("Id")) {

			String[] csv = splitCsvLine(s);
			if (csv.length>=5) {
				m = new FoxMessage();
				try {
					// An unparsable id leaves whatever id FoxMessage starts with.
					m.setId(Integer.parseInt(csv[0]));
				} catch (NumberFormatException e) {
				}
				try {
					m.setTimestamp(this.df.get().parse(csv[1]).getTime() );
				} catch (ParseException e) {
					e.printStackTrace();
				}
				m.setSeverity(getSeverityFromText(csv[2]));
				m.setMsg(csv[3]);
				m.setNeedAck("Y".equalsIgnoreCase(csv[4]));
				if (csv.length>5) {
					m.setNodeId( !csv[5].isEmpty() ? csv[5] : null );
				}
			} else {
				logger.debug("Line could not be parsed from messages.log:" + s + ", len=" + csv.length);
			}
		}
		return m;
	}

	/**
	 * Reads columns 0 (id), 4 (ConfirmedTs) and 5 (ConfirmedById) of confirmed.log. It returns
	 * false for the header, whose "Id" fails parseInt, and for ids outside the reloaded window.
	 */
	private boolean parseConfirmedFromCsvLine(String s) {
		boolean ret = false;
		if (s!=null) {
			String[] csv = splitCsvLine(s);
			if (csv.length>=5) {
				try {
					int id = Integer.parseInt(csv[0]);
					FoxMessage m = this.messages.get(id);
					if (m!=null) {
						try {
							m.setConfirmedTs(this.df.get().parse(csv[4]).getTime() );
						} catch (ParseException e) {
							e.printStackTrace();
						}
						if (csv.length>5) {
							m.setConfirmedUserId( !csv[5].isEmpty() ? csv[5] : null );
						}
						ret = true;
					}
				} catch (NumberFormatException e) {
				}
			}
		}
		if (!ret) {
			logger.debug("Line could not be parsed from messages.log:" + s);
		}
		return ret;
	}

	/**
	 * Builds one line in the messages.log header's column order and appends it. A severity outside
	 * 1 to 5 leaves the column empty, which getSeverityFromText reads back as 0. The node id is
	 * written unquoted, and the node name goes through toCsv.
	 */
	private void writeMessageToFile(FoxMessage fm) {
		
		StringBuffer sb = new StringBuffer();
		sb.append(fm.getId()).append(";");
		Date date = new Date(fm.getTimestamp());
		sb.append(this.df.get().format(date)).append(";");
		switch(fm.getSeverity()) {
			case 1:
				sb.append("INFO");
				break;
			case 2:
				sb.append("WARNING");
				break;
			case 3:
				sb.append("ERROR");
				break;
			case 4:
				sb.append("ALARM");
				break;
			case 5:
				sb.append("FATAL");
				break;
		}
		sb.append(";");
		sb.append(toCsv(fm.getMsg())).append(";");
		if (fm.isNeedAck()) {
			sb.append("Y");
		} else {
			sb.append("N");
		}
		sb.append(";");
		if (fm.getNodeId()!=null) {
			sb.append(fm.getNodeId());
		}
		sb.append(";");
		if (fm.getNodeId()!=null) {
			FoxNode fn = FoxCoreService.getInstance().getFoxConfiguration().getFoxNode(fm.getNodeId());
			if ( fn!=null ) {
				sb.append(toCsv(fn.getName()));
			}
		}
		sb.append("\n");
		
		String fileName = "messages.log";
		File file = new File("./data/logs/" + fileName);
		
		long usableSpace = file.getUsableSpace();
		// getUsableSpace returns 0 when the size cannot be determined, so the check is skipped
		// then. Exactly 1,000,000 bytes neither sets nor clears the warning.
		if (usableSpace>0) {
			if (!lowDiskSpaceWarning && usableSpace<1000000) {
				// set before creating the warning, which is itself written to the file
				lowDiskSpaceWarning = true;
				createMessage("Available DiskSpace is < 1M", 0, 2, true, true);
			}
			if (lowDiskSpaceWarning && usableSpace>1000000) {
				lowDiskSpaceWarning = false;
			}
		}

		FileOutputStream fos;
		try {
			// Opened in append mode and closed for each message, so each line is flushed before
			// the next.
			fos = new FileOutputStream(file, true);
			fos.write(sb.toString().getBytes());
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Columns follow the confirmed.log header: id, timestamp, severity text, message, confirmation
	 * time, confirming user id and name, then node id and name.
	 */
	private void writeConfirmationToFile(FoxMessage fm) {
		
		StringBuffer sb = new StringBuffer();
		sb.append(fm.getId()).append(";");
		Date date = new Date(fm.getTimestamp());
		sb.append(this.df.get().format(date)).append(";");
		sb.append(getSeverityText(fm.getSeverity())).append(";");
		sb.append(toCsv(fm.getMsg())).append(";");
		date = new Date(fm.getConfirmedTs());
		sb.append(this.df.get().format(date)).append(";");
		sb.append(fm.getConfirmedUserId()).append(";");
		FoxNode userNode = FoxCoreService.getInstance().getFoxConfiguration().getFoxNode(fm.getConfirmedUserId());
		if (userNode!=null) {
			sb.append(toCsv(userNode.getName()));
		}
		sb.append(";");
		if (fm.getNodeId()!=null) {
			sb.append(fm.getNodeId());
		}
		sb.append(";");
		if (fm.getNodeId()!=null) {
			FoxNode fn = FoxCoreService.getInstance().getFoxConfiguration().getFoxNode(fm.getNodeId());
			if ( fn!=null ) {
				sb.append(toCsv(fn.getName()));
			}
		}
		sb.append("\n");
		
		String fileName = "confirmed.log";
		File file = new File("./data/logs/" + fileName);

		FileOutputStream fos;
		try {
			fos = new FileOutputStream(file, true);
			fos.write(sb.toString().getBytes());
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** A field of the log files: quoted (quotes doubled) when it holds ';', '"' or a line break. */
	private static String toCsv(String field) {
		// Example: say "hi"; ok becomes "say ""hi""; ok". Null and plain text are returned
		// unchanged.
		if (field == null || !(field.contains(";") || field.contains("\"") || field.contains("\n") || field.contains("\r"))) {
			return field;
		}
		return "\"" + field.replace("\"", "\"\"") + "\"";
	}

	/** The fields of a line of the log files, none while a quoted field is still open at its end. */
	private static String[] splitCsvLine(String s) {
		List<String> fields = new LinkedList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		int start = 0;
		// A quote opens a field only at its start, where i == start. Inside a quoted field a
		// doubled quote is one literal quote, and a lone quote closes the field. Example:
		// 1;"a;b";"x""y" gives 1, a;b and x"y. An empty line gives one empty field.
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (quoted && c == '"' && i + 1 < s.length() && s.charAt(i + 1) == '"') {
				field.append(c);
				i++;
			} else if (c == '"' && (quoted || i == start)) {
				quoted = !quoted;
			} else if (c == ';' && !quoted) {
				fields.add(field.toString());
				field.setLength(0);
				start = i + 1;
			} else {
				field.append(c);
			}
		}
		fields.add(field.toString());
		// An empty array signals an open quote, which readCsvLine uses to join the next physical
		// line.
		return quoted ? new String[0] : fields.toArray(new String[0]);
	}

	/** A line of the log files, with the next ones while a quoted field goes on over a line break. */
	private static String readCsvLine(BufferedReader br) throws IOException {
		String s = br.readLine();
		String next;
		// readLine strips line terminators, so a CRLF inside a quoted field comes back as "\n". If
		// the file ends with the quote still open, the joined text is returned and splits to no
		// fields.
		while (s != null && splitCsvLine(s).length == 0 && (next = br.readLine()) != null) {
			s += "\n" + next;
		}
		return s;
	}

	private String getSeverityText(int severity) {
		switch(severity) {
			case 1:
				return "INFO";
			case 2:
				return "WARNING";
			case 3:
				return "ERROR";
			case 4:
				return "ALARM";
			case 5:
				return "FATAL";
		}
		// writeConfirmationToFile puts this text into the severity column for unknown values.
		return "<unkown>";
	}
	
	/**
	 * Inverse of the severity texts. Anything unknown, including an empty column, maps to 0.
	 */
	private int getSeverityFromText(String severity) {
		if ("INFO".equals(severity)) {
			return 1;
		}
		if ("ALARM".equals(severity)) {
			return 4;
		}
		if ("ERROR".equals(severity)) {
			return 3;
		}
		if ("WARNING".equals(severity)) {
			return 2;
		}
		if ("FATAL".equals(severity)) {
			return 5;
		}
		return 0;
	}

	/**
	 * Synchronized on this, not on syncObject. After reaching Integer.MAX_VALUE the counter
	 * restarts at 1, so MAX_VALUE is never issued.
	 */
	private synchronized int getNextId(){
		curId++;
		if ( curId == Integer.MAX_VALUE ) {
			curId = 1;
		}
		return curId;
	}
	
	/**
	 * Acts only on messages that need acknowledgement and have confirmedTs 0, so repeat calls do
	 * nothing. The event, listener calls and file append all happen under the lock.
	 */
	public void confirmMessage(int id, String userId){
		synchronized(this.syncObject) {
			FoxMessage fm = this.messages.get(id);
			if ( fm!=null && fm.isNeedAck() && fm.getConfirmedTs()==0 ){
				long ts = System.currentTimeMillis();
				fm.setConfirmedUserId(userId);
				fm.setConfirmedTs(ts);
				FoxChangesFactory.getInstance().fireMsgChanged(fm, Changes.TYPE_CONFIRMED);
				
				String userName = null;
				FoxNode fn = FoxCoreService.getInstance().getFoxConfiguration().getFoxNode(userId);
				if ( fn!=null ){
					userName = fn.getName();
				}
				for ( IFoxMessageListener l : this.msgListeners ) {
					l.messageConfirmed(id, ts, userId, userName);
				}
				writeConfirmationToFile(fm);
			}
		}
	}
	
	/**
	 * Filters the caller's list in place, so it must be modifiable. remove(Integer) picks the
	 * remove(Object) overload, not removal by index. A null or empty list confirms every message
	 * in the map, and confirmMessage skips those that need no acknowledgement.
	 */
	public void confirmMessages(List<Integer> idsToConfirm, String userId){
		if ( this.messages!=null ) {
			Set<Integer> ids;
			synchronized(this.syncObject) {
				// keySet is a live view of the map, not a copy taken under the lock.
				ids = this.messages.keySet();
			}
			if (idsToConfirm!=null && !idsToConfirm.isEmpty()) {
				List<Integer> notFoundOrConfirmed = new LinkedList<Integer>();
				for (Integer id : idsToConfirm) {
					FoxMessage m = this.messages.get(id);
					if (m==null) {
						notFoundOrConfirmed.add(id);
					} else {
						if (!m.isNeedAck() || m.getConfirmedTs()>0) {
							notFoundOrConfirmed.add(id);
						}
					}
				}
				if (!notFoundOrConfirmed.isEmpty()) {
					for (Integer id : notFoundOrConfirmed) {
						idsToConfirm.remove(id);
					}
				}
				for (Integer id : idsToConfirm) {
					confirmMessage(id, userId);
				}
			} else {
				for (Integer id : ids) {
					confirmMessage(id, userId);
				}
			}
		}
	}
	
	/**
	 * Only the in-memory entry goes away; the log files keep the message. Listeners are called
	 * outside the lock.
	 */
	public void deleteMessage(int id, String userId){
		FoxMessage removedMsg = null;
		synchronized(this.syncObject) {
			removedMsg = this.messages.remove(id);
		}
		if (removedMsg != null) {
			FoxChangesFactory.getInstance().fireMsgChanged(removedMsg, Changes.TYPE_REMOVED);
			long ts = System.currentTimeMillis();
			String userName = null;
			FoxNode fn = FoxCoreService.getInstance().getFoxConfiguration().getFoxNode(userId);
			if ( fn!=null ){
				userName = fn.getName();
			}
			for ( IFoxMessageListener l : this.msgListeners ) {
				l.messageDeleted(id, ts, userId, userName);
			}
		}
	}
	
	/**
	 * As with confirmMessages, ids that are not found are removed from the caller's list by value,
	 * and all listener calls share one timestamp. A null or empty list fires events and listener
	 * calls for every message, then clears the map under the lock.
	 */
	public void deleteMessages(List<Integer> idsToDelete, String userId){
		if ( this.messages!=null ) {
			long ts = System.currentTimeMillis();
			if (idsToDelete!=null && !idsToDelete.isEmpty()) {
				List<Integer> notFound = new LinkedList<Integer>();
				for (Integer id : idsToDelete) {
					FoxMessage removedMsg = this.messages.remove(id);
					if (removedMsg==null) {
						notFound.add(id);
					} else {
						FoxChangesFactory.getInstance().fireMsgChanged(removedMsg, Changes.TYPE_REMOVED);
					}
				}
				if (!notFound.isEmpty()) {
					for (Integer id : notFound) {
						idsToDelete.remove(id);
					}
				}
				String userName = null;
				FoxNode fn = FoxCoreService.getInstance().getFoxConfiguration().getFoxNode(userId);
				if ( fn!=null ){
					userName = fn.getName();
				}
				for ( IFoxMessageListener l : this.msgListeners ) {
					for (Integer id : idsToDelete) {
						l.messageDeleted(id, ts, userId, userName);
					}
				}
			} else {
				synchronized(this.syncObject) {
					Collection<FoxMessage> msgs = this.messages.values();
					for (FoxMessage fm : msgs) {
						FoxChangesFactory.getInstance().fireMsgChanged(fm, Changes.TYPE_REMOVED);
					}
					String userName = null;
					FoxNode fn = FoxCoreService.getInstance().getFoxConfiguration().getFoxNode(userId);
					if ( fn!=null ){
						userName = fn.getName();
					}
					for ( IFoxMessageListener l : this.msgListeners ) {
						for (FoxMessage fm : msgs) {
							l.messageDeleted(fm.getId(), ts, userId, userName);
						}
					}
					this.messages.clear();
				}
			}
		}
	}
	
	public FoxMessage getMessage(int id){
		FoxMessage msg = null;
		synchronized(this.syncObject) {
			msg = this.messages.get(id);
		}
		return msg;
	}

	/**
	 * The copy-on-write list lets notifications iterate a snapshot while listeners are added or
	 * removed.
	 */
	public synchronized void addMessageListener(IFoxMessageListener listener){
		this.msgListeners.add( listener );
	}

	public synchronized void removeMessageListener(IFoxMessageListener listener){
		this.msgListeners.remove( listener );
	}

	/**
	 * Walks keys downward from the newest with floor, writing at most cntMsgs messages, newest
	 * first, with the count capped at numBackMsgs. Example: numBackMsgs 10 and cntMsgs 5 write the
	 * five highest ids. A count of zero or less never reaches the break, so every message is
	 * written.
	 */
	public void writeJson(JsonGenerator jg, int numBackMsgs, int cntMsgs, boolean visuInterface) {
		try {
			jg.writeStartArray();
			synchronized(this.syncObject) {
				if (this.messages!=null && !this.messages.isEmpty()) {
					int lastKey = this.messages.lastKey();
					NavigableSet<Integer> set = this.messages.keySet();
					if (cntMsgs>numBackMsgs) {
						cntMsgs = numBackMsgs;
					}
					int diff = cntMsgs - numBackMsgs;
					Integer id;
					while ((id = set.floor(lastKey))!=null) {
						if (diff>0) {
							diff--;
							continue;
						}
						FoxMessage msg = this.messages.get(id);
						writeMessageToJson(jg, msg, visuInterface);
						cntMsgs--;
						lastKey = id - 1;
						if (cntMsgs==0) {
							break;
						}
					}

				}
			}
			jg.writeEndArray();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes in reverse array order. Ids that are not in the map are skipped by
	 * writeMessageToJson. This read does not take syncObject.
	 */
	public void writeJson(JsonGenerator jg, Integer[] messageIds, boolean visuInterface) {
		try {
			jg.writeStartArray();
			if (messageIds!=null && messageIds.length>0) {
				for (int i=messageIds.length-1; i>=0;) {
					int id = messageIds[i--];
					FoxMessage msg = this.messages.get(id);
					writeMessageToJson(jg, msg, visuInterface);
				}
			}
			jg.writeEndArray();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Without visuInterface, raw ids go out as cuid and oid. With it, the confirming user's name
	 * goes out as cname instead of cuid, alongside oid and the node name as oname.
	 */
	private void writeMessageToJson(JsonGenerator jg, FoxMessage msg, boolean visuInterface) throws IOException {
		if (msg == null) {
			return;		// deleted or never created
		}
		jg.writeStartObject();
		jg.writeNumberField("id", msg.getId());
		jg.writeStringField("msg", msg.getMsg());
		jg.writeNumberField("ts", msg.getTimestamp());
		jg.writeNumberField("dur", msg.getDuration());
		jg.writeNumberField("sev", msg.getSeverity());
		jg.writeNumberField("ack", msg.isNeedAck()?1:0);
		if (!visuInterface) {
			if (msg.getConfirmedUserId()!=null) {
				jg.writeStringField("cuid", msg.getConfirmedUserId());
			}
			if (msg.getConfirmedTs()>0) {
				jg.writeNumberField("cts", msg.getConfirmedTs());
			}
			if (msg.getNodeId()!=null) {
				jg.writeStringField("oid", msg.getNodeId());
			}
		} else {
			if (msg.getConfirmedTs()>0) {
				jg.writeNumberField("cts", msg.getConfirmedTs());
			}
			if (msg.getConfirmedUserId()!=null) {
				FoxNode fn = FoxCoreService.getInstance().getFoxConfiguration().getFoxNode(msg.getConfirmedUserId());
				if ( fn!=null ) {
					jg.writeStringField("cname", fn.getName());
				}
			}
			if (msg.getNodeId()!=null) {
				jg.writeStringField("oid", msg.getNodeId());
				FoxNode fn = FoxCoreService.getInstance().getFoxConfiguration().getFoxNode(msg.getNodeId());
				if ( fn!=null ) {
					jg.writeStringField("oname", fn.getName());
				}
			}
		}
		jg.writeEndObject();
	}

	/**
	 * Returns messages newest first. A numMessages of zero or less never matches cnt after the
	 * first add, so all messages are returned.
	 */
	public List<FoxMessage> getLastMessages(int numMessages) {
		List<FoxMessage> msgs = new LinkedList<FoxMessage>();
		int cnt = 0;
		synchronized(this.syncObject) {
			for (Integer id : this.messages.descendingKeySet()) {
				FoxMessage m = this.messages.get(id);
				if (m!=null) {
					msgs.add(m);
					cnt++;
				}
				if (cnt==numMessages) {
					break;
				}
			}
		}
		return msgs;
	}
	
	public int getNumMessages() {
		return this.messages.size();
	}

}
