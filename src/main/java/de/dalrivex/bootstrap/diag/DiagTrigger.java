package de.dalrivex.bootstrap.diag;

import de.dalrivex.bootstrap.utils.JVMTools;
import de.dalrivex.bootstrap.utils.Misc;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.LogManager;

/**
 * Dieser Fehler hat die Aufgabe eine dem klassischen Progress ähnliche sichtbare Diag zu erstellen.
 */
public final class DiagTrigger {
	
	private static final String MANDANT_SYS_FEHL = "SYS.FEHL";

	/**
	 * Read once at class load; if the property is unset the path starts with "null".
	 */
	private static final String HOMEDIR_SYSFLOG = System.getProperty("de.dalrivex.homedir") + "/sysflog";
	
	private static final String TRENNER = "----------------------------------------";
	
	private static final int MAX_WIDTH = 160;
	
	/**
	 * SimpleDateFormat is not thread-safe, hence formatTime is synchronized.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	
	private static final CharArray CHAR_ARRAY = new CharArray(100000, MAX_WIDTH);
	
	private static final String ERROR_MESSAGE = "Fehlernummer";
	
	/**
	 * Guarded by its own monitor, both for adding and for iterating in callDiagActions.
	 */
	private static final List<DiagAction> diagActions = new LinkedList<DiagAction>();
	
	/**
	 * Registriert eine Aktion, die nach jeder Diag aufgerufen wird.
	 * 
	 * @param diagAction
	 */
	public static void addDiagAction(DiagAction diagAction) {
		// Registration uses the list lock, not the class lock, so it does not wait for a running
		// diag to finish.
		synchronized(diagActions) {
			diagActions.add(diagAction);
		}
	}
	
	/**
	 * Löst einen abas sichtbare Diag aus.
	 * 
	 * @param o Liste von Objekten deren Inhalt protokolliert werden soll.
	 * @throws DiagError Stellt abas Basisklasse für Thread-Abbruch bereit (sollte <code>private</code> sein)
	 */
	public static synchronized void throwDiag(Object ... o) throws DiagError {
		throwDiag(DiagError.DEFAULT_ERROR_NUMBER, null, null, o);
	}

	/**
	 * Löst einen abas sichtbare Diag aus.
	 * 
	 * @param throwable Throwable-Objekt
	 * @param o Liste von Objekten deren Inhalt protokolliert werden soll.
	 * @throws DiagError Stellt abas Basisklasse für Thread-Abbruch bereit (sollte <code>private</code> sein)
	 */
	public static synchronized void throwDiag(Throwable throwable, Object ... o) throws DiagError {
		throwDiag(DiagError.DEFAULT_ERROR_NUMBER, null, throwable, o);
	}

	/**
	 * Löst einen abas sichtbare Diag aus.
	 * 
	 * @param message Nachricht, die mit der Diag protokolliert werden soll.
	 * @param o Liste von Objekten deren Inhalt protokolliert werden soll.
	 * @throws DiagError Stellt abas Basisklasse für Thread-Abbruch bereit (sollte <code>private</code> sein)
	 */
	public static synchronized void throwDiag(String message, Object ... o) throws DiagError {
		throwDiag(DiagError.DEFAULT_ERROR_NUMBER, message, null, o);
	}

	/**
	 * Löst einen abas sichtbare Diag aus.
	 * 
	 * @param message Nachricht, die mit der Diag protokolliert werden soll.
	 * @param throwable Throwable-Objekt
	 * @param o Liste von Objekten deren Inhalt protokolliert werden soll.
	 * @throws DiagError Stellt abas Basisklasse für Thread-Abbruch bereit (sollte <code>private</code> sein)
	 */
	public static synchronized void throwDiag(String message, Throwable throwable, Object ... o) throws DiagError {
		throwDiag(DiagError.DEFAULT_ERROR_NUMBER, message, throwable, o);
	}

	/**
	 * Löst einen Exception mit einer speziellen Fehlernummerr aus.
	 * 
	 * @param errorNumber Fehlernummer
	 * @param o Liste von Objekten deren Inhalt protokolliert werden soll.
	 * @throws DiagError Stellt abas Basisklasse für Thread-Abbruch bereit (sollte <code>private</code> sein)
	 */
	public static synchronized void throwDiag(int errorNumber, Object ... o) throws DiagError {
		throwDiag(errorNumber, null, null, o);
	}

	/**
	 * Löst einen Exception mit einer speziellen Fehlernummerr aus.
	 * 
	 * @param errorNumber Fehlernummer
	 * @param message Nachricht, die mit der Diag protokolliert werden soll.
	 * @param o Liste von Objekten deren Inhalt protokolliert werden soll.
	 * @throws DiagError Stellt abas Basisklasse für Thread-Abbruch bereit (sollte <code>private</code> sein)
	 */
	public static synchronized void throwDiag(int errorNumber, String message, Object ... o) throws DiagError {
		throwDiag(errorNumber, message, null, o);
	}

	/**
	 * Löst einen Exception mit einer speziellen Fehlernummerr aus und stellt einen großen Rucksack 
	 * an Informationen zusammen. 
	 * Always (reliably) throws an exception (de.dalrivex.bootstrap.diag.DiagError).
	 * 
	 * @param errorNumber Fehlernummer
	 * @param message Nachricht, die mit der Diag protokolliert werden soll.
	 * @param throwable Throwable-Objekt
	 * @param o Liste von Objekten deren Inhalt protokolliert werden soll.
	 * @throws DiagError Stellt abas Basisklasse für Thread-Abbruch bereit (sollte <code>private</code> sein)
	 */
	public static synchronized void throwDiag(
			int errorNumber, 
			String message, 
			Throwable throwable, 
			Object ... o) throws DiagError {
		// The error is created before the caller check so its stack trace, captured here, can be
		// scanned for the first frame outside this class, the JDK and Groovy.
		DiagError de = new DiagError(errorNumber, message, throwable);
		if(!isValidCaller(de)){
			// Callers outside "de.dalrivex." get a RuntimeException instead of a DiagError, and
			// nothing is written or passed to the diag actions.
			throw new RuntimeException("Invalid caller!");
		}
		try {
			// The buffer is static and shared; reset is required because every throwDiag overload
			// is synchronized on the class, so only one report is built at a time.
			CHAR_ARRAY.reset();
			System.gc();
			System.gc();
			try {
				println(TRENNER);
				printHead(de);
				println();
				println(TRENNER);
				print("THREAD: ");
				println(Thread.currentThread().toString());
				println();
				println("------ S: Stacktrace ------");
				printStackTrace(de);
				try {LogManager.getRootLogger().fatal("DIAG: " + de.getMessage(), de);}
				catch (Throwable e) {
					// Ist nicht so kritisch 
				}
				println("------ E: Stacktrace ------");
				println();
				printSystemProperties();
				println();
				printRuntimeMX();
				println();
				printThreadMX();
				println();
				printMemoryPoolMX();
				println();
				dumpObjects(o);
				println(TRENNER);
			} finally {
				// Writing sits in finally so whatever was buffered before a failure still reaches
				// the files.
				write(de);
			}
		} 
		catch (Throwable e) {
			// Ist nicht so kritisch 
		} finally {			
			System.gc();
			// Actions run even when building or writing the report failed, and always before the
			// error is thrown.
			callDiagActions(de);
		}
		// Reached on every path past the caller check, since every Throwable above is swallowed.
		throw de;
	}

	/**
	 * Ruft alle registrierten Diag-Aktionen auf.
	 * 
	 * @param de
	 */
	private static void callDiagActions(DiagError de) {
		synchronized(diagActions) {
			for(DiagAction diagAction : diagActions) {
				// One failing action does not stop the remaining ones.
				try {
					diagAction.diag(de);
				} catch (Throwable e) {
					// Ist nicht so kritisch 
				}
			}
		}		
	}

	/**
	 * Schreibt den Puffer in alle verfügbaren Ziele.
	 * 
	 * @param de
	 */
	private static void write(DiagError de) {
		Writer[] writers = getWriters(de);
		if(writers == null) {
			return;
		}
		try {
			for(int i = 0; i < writers.length; i++) {
				if(writers[i] != null) {
					try {CHAR_ARRAY.write(writers[i]);}
					catch (Throwable e) {
						// Ist nicht so kritisch 
					}
				}
			}
		} finally {
			close(writers);					
		}
	}

	/**
	 * 
	 * @param t
	 */
	private static void printStackTrace(Throwable t) {
		if(t == null) {
			return;
		}
        StringWriter sw = new StringWriter();
        PrintWriter s = new PrintWriter(sw);
        t.printStackTrace(s);
        s.close();
        print(sw.getBuffer().toString());
	}

	/**
	 * Dumps all object members.
	 * 
	 * @param o {@link Object}-Objekte deren Inhalt protokolliert werden soll.
	 */
	private static void dumpObjects(Object[] o) {
		if(o == null) {
			return;
		}
		for(Object obj : o) {
			dumpInstanceMembers(obj, true);
			println();
		}
	}

	/**
	 * @return die Writer, oder <code>null</code>, wenn keiner geöffnet werden konnte
	 */
	private static Writer[] getWriters(DiagError de) {
		try {
			Writer[] ps = new Writer[]{
						getMandantWriter(de),
						getHomedirWriter(de)
			};
			// Returns the array if at least one writer opened, so entries may still be null; null
			// means nothing can be written.
			for(int i = 0; i < ps.length; i++) {
				if(ps[i] != null) {
					return ps;
				}
			}
			return null;
		} catch (Throwable t) {
			return null;			
		}
	}

	private static Writer getHomedirWriter(DiagError de) {
		try {
			File file = new File(HOMEDIR_SYSFLOG);
			// Appends to the existing log instead of overwriting earlier diags.
			return new FileWriter(file, true);
		} catch (Throwable t) {
			return null;
		}
	}

	private static Writer getMandantWriter(DiagError de) {
		try {
			File file = new File(MANDANT_SYS_FEHL);
			// Gegebenenfalls Verzeichnis erzeugen
			File dir = file.getParentFile();
			// The directory is only created inside a Mandant; otherwise the Mandant file is
			// skipped and only the homedir log can be used.
			if(dir != null && !dir.exists()) {
				if(!Misc.IS_IN_MANDANT) {
					return null;
				}
				if(!dir.mkdirs()) {
					System.err.println("Could not create directory " + dir.getAbsolutePath() + "!");						
					return null;
				}
			}
			return new FileWriter(file, true);
		} catch (Throwable t) {
			return null;			
		}
	}

	private static void printHead(DiagError diagError) {
		try {
			// Formatiere die Zeitangaben
			print(formatTime(System.currentTimeMillis()));
			print(" # java # ");
			print(String.valueOf(JVMTools.getPID()));
			print(" # ");
			println(formatTime(ManagementFactory.getRuntimeMXBean().getStartTime()));
			print("abas Version ");
			print(System.getProperty("de.dalrivex.version"));
			print(" # ");
			print(System.getProperty("os.name"));
			print(" ");
			print(System.getProperty("os.version"));
			print(" ");
			println(System.getProperty("os.arch"));
			print(System.getProperty("java.vm.vendor"));
			print(" ");
			println(System.getProperty("java.vm.version"));
			print(" # homedir=");
			print(System.getProperty("de.dalrivex.homedir"));
			print(" # ");
			print("manddir=");
			println(System.getProperty("de.dalrivex.mandantdir"));
			print("M=");
			String m = System.getenv("MANDANT");
			if(m == null) {
				m = System.getenv("MANDKENN");
			}
			if(m != null) {
				print(m);
			}
			println(" # Z= # E0  #           - # T=,S=-");
			// With a cause, its top frame locates the failure and the cause text stands in for a
			// missing message; without a cause, the calling frame is used.
			if(diagError.getCause() != null) {
				StackTraceElement[] st = diagError.getCause().getStackTrace();
				if(st != null && st.length > 0) {
					print(String.valueOf(st[0]));
					print(" - ");
				}
				if(diagError.getMessage() != null) {
					print(diagError.getMessage());
				} 
				else {
					print(String.valueOf(diagError.getCause()));
				}
			} else {
				StackTraceElement ste = getCallerStackTraceElement(diagError);
				if(ste != null) {
					print(String.valueOf(ste));
					if(diagError.getMessage() != null) {
						print(" - ");
						print(diagError.getMessage());
					}
				} else {
					print(String.valueOf(diagError));
				}
			}
			println();
			print(ERROR_MESSAGE);
			print(" ");
			println(String.valueOf(diagError.getErrorNumber()));
			println();
		} catch (Throwable t) {
			// Ist nicht so kritisch
		}			
	}

	/**
	 * Nur Aufrufer aus Paketen unterhalb von "de.dalrivex." sind erlaubt.
	 */
	private static boolean isValidCaller(DiagError diagError) {
		StackTraceElement st = getCallerStackTraceElement(diagError);
		// A prefix check on the class name only; it does not look at the code source.
		if(st != null && st.getClassName() != null && st.getClassName().startsWith("de.dalrivex.")) {
			return true;
		}
		return false;
	}

	/**
	 * Liefert den ersten Stackeintrag außerhalb von JDK, Groovy und dieser Klasse.
	 */
	private static StackTraceElement getCallerStackTraceElement(DiagError diagError) {
		StackTraceElement[] st = diagError.getStackTrace();
		if(st == null) {
			return null;
		}
		// The first frame is the DiagError constructor call site in this class, so frames of this
		// class are skipped along with JDK and Groovy dispatch frames.
		for(int i = 0; i < st.length; i++) {
			if(!st[i].getClassName().startsWith("sun.") &&
			   !st[i].getClassName().startsWith("java.") &&
			   !st[i].getClassName().startsWith("org.codehaus.groovy.") &&
			   !st[i].getClassName().startsWith("groovy.") &&
				!st[i].getClassName().equals(DiagTrigger.class.getName())) {
				return st[i];
			}
		}
		return null;
	}

	/**
	 * Uhrzeit formatieren.
	 * 
	 * @param time Zeit im von System.currentTimeMillis() gelieferten Format.
	 * @return Uhrzeit im Format "tt.mm.jjjj hh:mm".
	 */
	private static synchronized String formatTime(long time) {
		Date d = new Date();
		d.setTime(time);
		return DATE_FORMAT.format(d);
	}
	
	/**
	 * Thread-Status ausgeben.
	 */
	private static void printThreadMX() {
		try {
			println("------ S: JVM ThreadMXBean ------");
			ThreadMXBean tMX = ManagementFactory.getThreadMXBean();
			long[] threads = null;
			long[] deadlocked = null;
			try {
				threads = tMX.getAllThreadIds();
				print(String.valueOf(threads.length));
				print(" threads running: ");
				println(Arrays.toString(threads));
			} catch (Exception e) {
				// Ist nicht so kritisch 
			}
			try {
				deadlocked = tMX.findMonitorDeadlockedThreads();
				if(deadlocked != null && deadlocked.length > 0) {
					print(String.valueOf(deadlocked.length));
					print(" deadlocked threads: ");
					println(Arrays.toString(deadlocked));
				}
			} catch (Exception e) {
				// Ist nicht so kritisch 
			}
			println("Threads: ");
			if(threads != null) {
				try {
					ThreadInfo[] info = tMX.getThreadInfo(threads);
					for(int i = 0; i < info.length; i++) {
						if(info[i] != null) {
							try {println(info[i].toString());}
							catch (Throwable e) {
								// Ist nicht so kritisch 
							}
						}
					}
				} catch (Throwable e) {
					// Ist nicht so kritisch 
				}
			}
			println("------ E: JVM ThreadMXBean ------");
		} catch (Throwable e) {
			// Ist nicht so kritisch 
		}
	}
	
	/**
	 * JVM-Eigenschaften.
	 */
	private static void printRuntimeMX() {
		try {
			println("------ S: JVM RuntimeMXBean ------");
			RuntimeMXBean rtMX = ManagementFactory.getRuntimeMXBean();
			try {
				print("bootClassPath: ");
				println(rtMX.getBootClassPath());
			} catch (UnsupportedOperationException e) {}
			try {
				print("classPath: ");
				println(rtMX.getClassPath());
			} catch (UnsupportedOperationException e) {}
			try {
				print("libraryPath: ");
				println(rtMX.getLibraryPath());
			} catch (UnsupportedOperationException e) {}
			try {
				print("managementSpecVersion: ");
				println(rtMX.getManagementSpecVersion());
			} catch (UnsupportedOperationException e) {}
			try {
				print("name: ");
				println(rtMX.getName());
			} catch (UnsupportedOperationException e) {}
			try {
				print("specName: ");
				println(rtMX.getSpecName());
			} catch (UnsupportedOperationException e) {}
			try {
				print("specVendor: ");
				println(rtMX.getSpecVendor());
			} catch (UnsupportedOperationException e) {}
			try {
				print("specVersion: ");
				println(rtMX.getSpecVersion());
			} catch (UnsupportedOperationException e) {}
			try {
				print("startTime: ");
				println(String.valueOf(rtMX.getStartTime()));
			} catch (UnsupportedOperationException e) {}
			try {
				print("uptime: ");
				println(String.valueOf(rtMX.getUptime()));
			} catch (UnsupportedOperationException e) {}
			try {
				print("vmName: ");
				println(rtMX.getVmName());
			} catch (UnsupportedOperationException e) {}
			try {
				print("vmVendor: ");
				println(rtMX.getVmVendor());
			} catch (UnsupportedOperationException e) {}
			try {
				print("vmVersion: ");
				println(rtMX.getVmVersion());
			} catch (UnsupportedOperationException e) {}
			try {
				print("inputArguments: ");
				println(String.valueOf(rtMX.getInputArguments()));
			} catch (UnsupportedOperationException e) {}	
			println("------ E: JVM RuntimeMXBean ------");
		} catch (Throwable e) {
			// Ist nicht so kritisch 
		}
	}
	
	/**
	 * MemoryPoolMXBean
	 */
	private static void printMemoryPoolMX() {
		try {
			println("------ S: JVM MemoryPoolMXBean ------");
			List<MemoryPoolMXBean> l = ManagementFactory.getMemoryPoolMXBeans();
			for(MemoryPoolMXBean m : l) {
				if(m.isValid()) {
					println("--------------------------------------------------------------------------------");
					print("Memory pool \"");
					print(m.getName());		
					print("\" (type: ");
					print(m.getType());
					println(")");
					println("--------------------------------------------------------------------------------");
					println("Usage:");
					printMemoryUsage(m.getUsage());
					println("Collection memory usage:");
					// getCollectionUsage may return null, which prints "n.a.".
					printMemoryUsage(m.getCollectionUsage());	
					println("Peak memory usage:");
					printMemoryUsage(m.getPeakUsage());					
				}
			}
			println("------ E: JVM MemoryPoolMXBean ------");
		} catch (Throwable e) {
			// Ist nicht so kritisch
		}
	}
	
	/**
	 * Statische Speicherpoolinformationen.
	 * 
	 * @param mu
	 */
	private static void printMemoryUsage(MemoryUsage mu) {
		if(mu != null) {
			print("    Committed: ");
			// Integer division by 1024 rounds down; a Max of -1 (undefined) prints as 0.
			print(String.valueOf(mu.getCommitted()/1024));
			println(" kBytes.");
			print("    Initial: ");
			print(String.valueOf(mu.getInit()/1024));
			println(" kBytes.");
			print("    Max: ");
			print(String.valueOf(mu.getMax()/1024));
			println(" kBytes.");
			print("    Used: ");
			print(String.valueOf(mu.getUsed()/1024));
			println(" kBytes.");
		} else {
			println("    n.a.");
		}
		
	}


	/**
	 * Properties protokollieren.
	 */
	private static void printSystemProperties() {
		try {
			println("------ S: JVM System Properties ------");
			Properties p = System.getProperties();
			// Two passes over the properties so the "de.dalrivex." entries come first; keys that are
			// not Strings are never printed.
			for(Map.Entry<Object, Object> entry : p.entrySet()) {
				// Zuerst die abas Properties ausgeben
				if(entry.getKey() instanceof String && ((String)entry.getKey()).startsWith("de.dalrivex.")) {
					print(entry.getKey());
					print("=");
					println(String.valueOf(entry.getValue()));
				}
			}
			for(Map.Entry<Object, Object> entry : p.entrySet()) {
				//  Danach alle anderen
				if(entry.getKey() instanceof String && !((String)entry.getKey()).startsWith("de.dalrivex.")) {
					print(entry.getKey());
					print("=");
					println(String.valueOf(entry.getValue()));
				}
			}
			println("------ E: JVM System Properties ------");
		} catch (Throwable e) {
			// Ist nicht so kritisch 
		}
	}
	
	/**
	 * Dumps all instance variables of an object into the output buffer.
	 * 
	 * @param instance
	 *            to dump all instance variables for.
	 * @param inherited
	 *            If you want to show inherited fields pass true.
	 */
	private static void dumpInstanceMembers(Object instance, boolean inherited) {
		try {
			if (instance == null) {
				return;
			}
			print("--- S: Dump members (");
			print(String.valueOf(instance));
			println(") ---");
			// Get the Class object.
			Class<?> clazz = instance.getClass();
	
			// Get the public fields, if inherited is false only get the
			// ones defined in this Class.
			Field[] fields = null;
			if (inherited) {
				// With inherited set only public fields, including inherited ones, are listed;
				// with none, this falls back to all declared fields of the class itself.
				fields = clazz.getFields();
			} else {
				fields = clazz.getDeclaredFields();
			}
	
			// Without public fields fall back to the declared ones.
			if (fields.length == 0) {
				fields = clazz.getDeclaredFields();
			}
	
			for (int i = 0; i < fields.length; i++) {
				try {
					Field field = fields[i];
					int mods = field.getModifiers();
	
					// If the field is not visible to us make it so.
					field.setAccessible(true);
	
					Object value = null;
					boolean isStatic = Modifier.isStatic(mods);
					if (isStatic) {
						value = field.get(null);
					} else {
						value = field.get(instance);
					}
					print(field.getName());
					print("=");
					// A non-null component type marks an array; its elements are printed one level
					// deep.
					if (value != null && value.getClass().getComponentType() != null) {
						print("{");
						int len = Array.getLength(value);
						for (int j = 0; j < len; j++) {
							if (j > 0) {
								print(", ");
							}
							print(Array.get(value, j));
						}
						print("}");
					} else {
						 print(value);
					}
					boolean br = false;
					if (isStatic) {
						br = true;
						print(" [ STATIC");
					}
					// Marks fields declared in a superclass; the bracket text depends on whether
					// STATIC was already printed.
					if (field.getDeclaringClass() != instance.getClass()) {
						if (!br) {
							print("[ ");
						} else {
							print(", ");
						}
						print("INHERITED FROM ");
						print(field.getDeclaringClass().getName());
						br = true;
					}
					if (br) {
						print(" ]");
					}
					println();
				} 
				catch (Throwable e) {
					// Ist nicht so kritisch 
				}
			}
			print("--- E: Dump members (");
			print(String.valueOf(instance));
			println(") ---");
		} catch (Throwable e) {
			// Ist nicht so kritisch 
		}
	}
	
	/**
	 * Close writers.
	 * 
	 * @param writers
	 */
	private static void close(Writer[] writers) {
		// Only called with a non-null array; individual writers may be null.
		for(int i = 0; i < writers.length; i++) {
			try {
				if(writers[i] != null) {
					writers[i].flush();
					writers[i].close();					
				}
			} catch (Throwable e) {
				// Ist nicht so kritisch
			}
		}
	}
	
	private static void println(String s) {
		print(s);
		println();
	}
	
	private static void println() {
		CHAR_ARRAY.lineFeed();
	}

	private static void print(Object o) {
		print(String.valueOf(o));
	}
	
	private static void print(String s) {
		CHAR_ARRAY.append(s);
	}

	/**
	 * Puffer für die Ausgabe.
	 */
	private static class CharArray {
		
		private static final String LF = String.valueOf('\n');

		// Zeichenpuffer
		private final char[] c;

		// Maximale Breite
		private final int maxWidth;

		// Maximale Position
		private final int maxPos;

		// Aktueller Schreibpunkt
		private int pos = 0;

		// Anzahl der noch verfügbaren Spalten
		private int lremaining;

		// Ist der Überlauf der Instanz erfolgt?
		private boolean overflow = false;

		/**
		 * Konstruktor.
		 * 
		 * @param capacity
		 * @param maxWidth
		 */
		private CharArray(int capacity, int maxWidth) {
			this.maxPos = capacity - 1;
			this.c = new char[capacity];
			this.maxWidth = maxWidth;
			this.lremaining = maxWidth;
		}

		/**
		 * Füge mir wichtige Informationen hinzu.
		 * 
		 * @param s Zu addierender {@link String}
		 */
		@SuppressWarnings("null")
		private void append(String s) {
			if (overflow) {
				return;
			}
			// Turns null into the text "null" so the loop below can run.
			if (s == null) {
				s = String.valueOf(s);
			}
			final int len = s.length();
			for (int i = 0; i < len; i++) {
				if (overflow) {
					return;
				}
				final char ch = s.charAt(i);
				// Zeilenvorschub?
				if (ch == '\n') {
					// One more than the width, because the newline itself is counted by the
					// decrement below, leaving a full maxWidth columns for the next line.
					lremaining = maxWidth + 1;
				} else if (lremaining <= 0) {
					// Zeilenvorschub!
					c[pos] = '\n';
					pos++;
					// maxPos is capacity - 1, so overflow is set once all 100000 chars are used;
					// later text is dropped silently until reset.
					if (pos > maxPos) {
						overflow = true;
					}
					if (overflow) {
						return;
					}
					lremaining = maxWidth;
				}
				c[pos] = ch;
				pos++;
				lremaining--;
				if (pos > maxPos) {
					overflow = true;
				}
			}
		}

		private void lineFeed() {
			append(LF);
		}

		/**
		 * Zurücksetzen.
		 */
		private void reset() {
			this.overflow = false;
			this.pos = 0;
			this.lremaining = maxWidth;
		}

		/**
		 * Schreibe mich in einen {@link Writer}.
		 * 
		 * @param writer Ziel
		 * @throws IOException Schreibproblem aufgrund eines IO-Fehlers 
		 */
		private void write(Writer writer) throws IOException {
			// Only the filled part is written; after an overflow this is the full capacity, cut
			// off mid-line.
			writer.write(c, 0, pos);
		}

		/**
		 * Wandle das Array in einen {@link String} um.
		 */
		@Override
		public String toString() {
			return new String(c, 0, pos);
		}
	}
}
