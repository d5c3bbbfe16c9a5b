package ru.privemex.utils;

/**
 * Сведения об операционной системе и архитектуре Java-машины
 *
 */
public class Systems {
	public static boolean isWindows() {
		return System.getProperty("os.name").startsWith("Windows");
	}

	public static boolean isLinux() {
		return System.getProperty("os.name").startsWith("Linux");
	}

	public static String getOSVerion() {
		return System.getProperty("os.name") + " " + System.getProperty("os.version");
	}

	public static boolean isX32archJava() {
		return "32".equals(System.getProperty("sun.arch.data.model"));
	}

	public static boolean isX64archJava() {
		return "64".equals(System.getProperty("sun.arch.data.model"));
	}

	/**
	 * "arm" and "aarch64"; false on "amd64".
	 */
	public static boolean isARMarch() {
		String arch = System.getProperty("os.arch");
		return arch.startsWith("arm") || arch.equals("aarch64");
	}

	/**
	 * Each char's low byte as two upper-case hex digits and a space: {'A', '\r'} gives "41 0D ".
	 */
	public static String toHexString(char[] res) {
		StringBuffer buf = new StringBuffer(res.length * 3);
		for (int i = 0; i < res.length; i++) {
			buf.append(String.format("%02X ", 0xFF & res[i]));
		}
		return buf.toString();
	}
}
