/*
 * Holds the static paths needed to launch a client JVM: the temp dir, the client jar path, the
 * application directory, the java executable and a ready-made command array. ensureInitialized
 * fills them on the first call and patches javaCommand in place, so callers must call it before
 * reading javaCommand or jarPath.
 */
package aten.CC2000Agent;

import java.io.File;

public class AgentPaths
{
  private static boolean initialized = false;
  public static String tempDir = System.getProperty("java.io.tmpdir");
  public static String configPath = null;
  public static String jarPath = null;
  public static String javaExecutable = null;
  public static String appDir = null;
  public static String modeTag = null;
  /**
   * This array is built at class load, while javaExecutable and jarPath are still null, so entries
   * 0 and 3 stay null until initPaths overwrites them.
   */
  public static String[] javaCommand = { javaExecutable, "-Xmx128M", "-classpath", jarPath };
  public static String[] clientMainClasses = { 
	  "CC2K4140R1Client",
	  "CC2KSNClient",
	  "CC2KIP8000Client",
	  "CC2000Client"
	  };
  private static String jarVersion = "122";
  

  /**
   * Only the first call runs initPaths, and every later call does nothing.
   */
  public static void ensureInitialized() {
	  if (initialized == false) {
		  initPaths();
		  initialized = true;
	  }
  }
  
  private static void initPaths() {
	  // The temp-dir jar path is kept only if locating the code source throws. On success it is
	  // replaced by a .dat file beside the code location, and modeTag becomes "test".
	  jarPath=System.getProperty("java.io.tmpdir") + System.getProperty("file.separator") +"JavaClient"+jarVersion+".jar";
	  try {
		  appDir = new File(CC2000Agent.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile().getAbsolutePath();
		  jarPath = appDir + System.getProperty("file.separator") +"JavaClient"+jarVersion+".dat";
		  modeTag = "test";
	  } catch(Exception e) {
		  e.printStackTrace();
	  }
	  javaExecutable = System.getProperty("java.home") + System.getProperty("file.separator") +"bin" + System.getProperty("file.separator") +"java";
	  javaCommand[0] = javaExecutable;
	  javaCommand[3] = jarPath;
  }


}
