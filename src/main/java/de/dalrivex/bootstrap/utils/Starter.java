package de.dalrivex.bootstrap.utils;

import de.dalrivex.bootstrap.loader.AbasURLClassLoader;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Starter {


	/**
	 * Starts the main method of a class that is loaded from the class path given by parameter {@code -cp}
	 * <p>The usage of the Starter is as follows:
	 * <pre><code>Starter [-b basedir for relative paths] [-cp class path file ... -cp class path file] -c main class [main args...]</code></pre>
	 * <p>The short option <code>-b basedir for relative paths</code> denotes an optional base directory for relative paths,
	 * the optional <code>-cp class path file ... -cp class path file</code> gives the class path files; if there are
	 * more than one, the class loader of each one uses the class loader of the previous one as parent.
	 * </p>
	 * The system properties are as follows:
	 * <ul>
	 * <li><code>de.dalrivex.java.working.dir</code> denotes the working directory as absolute or relative path.
	 * If it is not set, the working directory is set automatically as
	 * <code>&lt;m&gt;/java/&lt;appname&gt;/instances/&lt;hostname&gt;.&lt;pid&gt;</code> and by default the
	 * directory is deleted after termination of the application, else by default
	 * the given working directory is not deleted after termination</li>
	 * <li><code>de.dalrivex.java.working.dir.deleteOnExit</code> value of it decides whether the working
	 * directory is deleted or not:
	 * <ul>
	 * <li>if working dir is given manually and <code>de.dalrivex.java.working.dir.deleteOnExit</code>
	 * has the value of <code>true</code>, the working dir is deleted when terminating</li>
	 * <li>if working dir is given manually and <code>de.dalrivex.java.working.dir.deleteOnExit</code>
	 * is not set or has not the value of <code>true</code>, the working dir is not deleted when terminating
	 * </li>
	 * <li>if working dir is set automatically and
	 * <code>de.dalrivex.java.working.dir.deleteOnExit</code> is set to a value other than <code>true</code>, the
	 * working dir is not deleted when terminating</li>
	 * <li>if working dir is set automatically and
	 * <code>de.dalrivex.java.working.dir.deleteOnExit</code> is not set or has the value of <code>true</code>, the
	 * working dir is deleted when terminating</li>
	 * </ul>
	 * </li>
	 * </ul>
	 * @param args command line arguments
	 * @throws Exception thrown if something happens
	 */
	public static void main(String[] args) throws Exception {
		Starter s = new Starter();
		s.start(args);
	}

	/**
	 * @param args the start parameters.
	 * @throws Exception on error.
	 */
	private void start(String[] args) throws Exception {
		JVMTools.loadSystemProperties();
		String mainClassName = null;
		String basedir = null;
		List<String> cpConfigs = new ArrayList<String>();
		String[] mainArgs = new String[0];
		int index = 0;
		try {
			// Parsing stops at the first -c; everything after the class name is passed through
			// unchanged, even tokens like -b or -cp.
			for (int i = 0; i < args.length && mainClassName == null; i++) {
				if (args[i].equals("-c")) {
					// An option given as the last argument has no value, so args[i] throws
					// ArrayIndexOutOfBoundsException, which the catch turns into usage and exit 1.
					++i;
					mainClassName = args[i];
					index = i + 1;
				} else if (args[i].equals("-b")) {
					++i;
					basedir = args[i];
				} else if (args[i].equals("-cp")) {
					++i;
					cpConfigs.add(args[i]);
				}
			}
		} catch (Exception e) {
			usage();
			System.exit(1);
		}
		if (mainClassName == null) {
			usage();
			System.exit(1);
		}
		// With "-c Foo" last, index equals args.length and mainArgs stays the empty array, never
		// null.
		if (args.length > index) {
			mainArgs = new String[args.length - index];
			System.arraycopy(args, index, mainArgs, 0, args.length - index);
		}
		String appName = System.getProperty("de.dalrivex.java.app.name");
		if (appName == null) {
			appName = "java-app";
		}
		String localhostName = System.getProperty("de.dalrivex.java.hostname");
		if (localhostName == null) {
			localhostName = Misc.getMyHostName();
		}
		final File workingDirFile; 
		String workingDir = System.getProperty("de.dalrivex.java.working.dir");
        boolean deleteWorkingDirOnExit = false;
        if (workingDir == null) {
			workingDirFile = new File(Misc.MANDANTDIR, "java/" + appName + "/instances/" + localhostName + "." + JVMTools.getPID());
			// Published as an absolute path so the launched application reads the same directory
			// through this property.
			System.setProperty("de.dalrivex.java.working.dir", workingDirFile.getAbsolutePath());
            // An automatically chosen directory is deleted unless deleteOnExit is explicitly
            // something other than "true"; a given one only when it is "true".
            deleteWorkingDirOnExit = "true".equalsIgnoreCase(System.getProperty("de.dalrivex.java.working.dir.deleteOnExit", "true"));
		} else {
			workingDirFile = new File(workingDir);
            deleteWorkingDirOnExit = "true".equalsIgnoreCase(System.getProperty("de.dalrivex.java.working.dir.deleteOnExit", "false"));
		}
        if (deleteWorkingDirOnExit) {
            // The hook covers exits that bypass the finally block, such as System.exit inside the
            // launched main.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    // Skips a second deletion when the finally block already removed the directory
                    // before its own System.exit.
                    if (!workingDirDeleted) {
                        Misc.deleteDirectory(workingDirFile);
                    }
                }
            });
        }
		// Each -cp file gets its own loader, chained in command-line order, so later files
		// delegate to earlier ones.
		ClassLoader cLoader = getClassLoader(basedir, cpConfigs);
		Class<?> mainClass = Class.forName(mainClassName, true, cLoader);
		try {
			Method mainMethod = mainClass.getMethod("main", new Class[] { String[].class });
			// A static main is invoked with a null receiver; the args array is wrapped so it is
			// not spread as varargs.
			mainMethod.invoke(null, new Object[]{mainArgs});
		} finally {
	        if (deleteWorkingDirOnExit) {
	            try {
	                workingDirDeleted = Misc.deleteDirectory(workingDirFile);
	            } catch (Exception e) {
	                e.printStackTrace(System.err);
	            }
	        }
		}
		// Exits even while non-daemon threads of the launched application are still running; an
		// exception from main leaves start before this line, after the deletion, and ends the JVM
		// with a stack trace and a non-zero exit status.
		System.exit(0);
	}

	private void usage() {
		System.err.println("Starter [-b basedir for relative paths] [-cp class path file ... -cp class path file] -c main class [main args...]");
	}

	private ClassLoader getClassLoader(String basedir, List<String> cpConfigs) {
		ClassLoader parentClassLoader = ClassLoader.getSystemClassLoader();
		for (String cp : cpConfigs) {
			parentClassLoader = getClassLoader(basedir, cp, parentClassLoader);
		}
		return parentClassLoader;
	}

	private ClassLoader getClassLoader(String basedir, String cp, ClassLoader parentClassLoader) {
		return new AbasURLClassLoader(basedir, cp, parentClassLoader);
	}

	/**
	 * Static so the anonymous shutdown hook and start share the flag; set only from the finally
	 * block.
	 */
	static boolean workingDirDeleted = false;
}
